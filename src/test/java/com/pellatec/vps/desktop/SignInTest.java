/*
 * Walks through sign-in, registration, password reset and change, logout, and a login from another
 * device, with accounts made on the stub server. Results are checked through stub() and
 * DesktopSessionStore. Mailed codes are read from the stub's registerCodes and resetCodes maps.
 */
package com.pellatec.vps.desktop;

import com.pellatec.vps.data.ApiClient;
import org.junit.jupiter.api.Test;
import stub.ApiStubServer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import static com.pellatec.vps.desktop.AppDriver.*;
import static org.junit.jupiter.api.Assertions.*;

class SignInTest {

    @Test
    void loginChecksFieldsThenServerPasswordAndStoresSession() throws Exception {
        newAccount("login@example.com", "secret1", "");
        start(null);
        click("登录");
        assertEquals("请输入邮箱和密码。", dialog("提示"));
        type("邮箱", "login@example");
        type("密码", "secret1");
        click("登录");
        // The stub's login makes no format check and would answer 邮箱或密码错误, so this message comes
        // from the app.
        assertEquals("请输入正确的邮箱地址。", dialog("提示"));
        type("邮箱", "login@example.com");
        type("密码", "wrong-password");
        click("登录");
        assertEquals("邮箱或密码错误。", dialog("登录失败"));

        type("密码", "secret1");
        click("登录");
        waitFor("main card", () -> showing("刷新节点"));
        ApiStubServer.Account account = stub().account("login@example.com");
        DesktopSessionStore session = new DesktopSessionStore();
        assertEquals(account.token, session.getToken());
        assertEquals(account.id, session.getUserId());
        // The stub takes the username as the part of the email before @.
        assertEquals("login", session.getUsername());
    }

    @Test
    void registerNeedsTheMailedCodeAndLinksTheInviter() throws Exception {
        newAccount("taken@example.com", "secret1", "");
        start(null);
        click("注册账号");
        type("邮箱", "taken@example.com");
        // The stub mails a code even to a taken email, and it checks the email before the code, so
        // the right code still meets 409 该邮箱已注册。
        click("发送验证码");
        dialog("验证码已发送");
        type("验证码", stub().registerCodes.get("taken@example.com"));
        type("密码", "secret1");
        click("注册");
        assertEquals("该邮箱已注册。", dialog("注册失败"));

        newAccount("inviter@example.com", "secret1", "");
        String inviteCode = stub().account("inviter@example.com").inviteCode;
        start(null);
        click("注册账号");
        type("邮箱", "new@example.com");
        click("发送验证码");
        dialog("验证码已发送");
        waitFor("cooldown", () -> !all(AbstractButton.class, b -> b.getText().endsWith("秒后重新发送") && !b.isEnabled()).isEmpty());
        // Stub codes are 100000 plus a number below 900000, so 000000 never matches.
        type("验证码", "000000");
        type("密码", "secret1");
        type("邀请码（可选）", inviteCode);
        click("注册");
        assertEquals("验证码错误或已失效。", dialog("注册失败"));
        type("验证码", stub().registerCodes.get("new@example.com"));
        click("注册");
        waitFor("main card", () -> showing("刷新节点"));
        // register stores the Account whose invite code matched, so identity holds.
        assertSame(stub().account("inviter@example.com"), stub().account("new@example.com").inviter);
        assertEquals(stub().account("new@example.com").token, new DesktopSessionStore().getToken());
        click("我的");
        click("退出登录");
        click("注册账号");
        waitFor("register card", () -> showing("返回登录"));
        // After logout, the register form offers exactly one enabled 注册 button.
        assertEquals(1, (int) onEdt(() -> all(AbstractButton.class, b -> "注册".equals(b.getText()) && b.isEnabled()).size()));
    }

    @Test
    void resetPasswordReplacesTheOldOne() throws Exception {
        newAccount("reset@example.com", "secret1", "");
        start(null);
        click("忘记密码");
        type("邮箱", "reset@example.com");
        click("发送验证码");
        dialog("验证码已发送");
        type("验证码", stub().resetCodes.get("reset@example.com"));
        type("新密码", "secret2");
        type("确认新密码", "secret2");
        click("重置密码");
        dialog("密码已重置");
        waitFor("login card", () -> showing("登录"));
        ApiClient api = new ApiClient();
        assertFalse(api.login("reset@example.com", "secret2", "d").getToken().isEmpty());
        // The old password must now fail. The stub's login answers 400, which ApiClient surfaces
        // as ApiException.
        assertThrows(ApiClient.ApiException.class, () -> api.login("reset@example.com", "secret1", "d"));
    }

    @Test
    void changePasswordChecksCurrentOneAndEndsSession() throws Exception {
        start(newAccount("change@example.com", "secret1", ""));
        click("刷新会员");
        dialog("会员状态已刷新");
        // Connects first, so the end of the test can check that the password change also stops
        // sing-box.
        click("连接");
        waitFor("connected", () -> showing("断开连接"));
        click("我的");
        click("修改密码");
        type("当前密码", "not-mine");
        type("新密码", "secret2");
        type("确认新密码", "secret2");
        click("保存新密码");
        assertEquals("当前密码错误。", dialog("修改失败"));
        type("当前密码", "secret2");
        click("保存新密码");
        // Here the stub would answer 当前密码错误, so this message shows that the app compares the two
        // passwords before calling it.
        assertEquals("新密码不能和当前密码相同。", dialog("提示"));
        type("当前密码", "secret1");
        click("保存新密码");
        dialog("密码已修改");
        waitFor("login card", () -> showing("登录"));
        assertFalse(new DesktopSessionStore().isLoggedIn());
        // change-password on the stub also drops the token, which ends the session checked above.
        assertEquals("secret2", stub().account("change@example.com").password);
        // Searches the child processes of the test JVM for a command line naming sing-box.
        assertTrue(ProcessHandle.current().descendants().noneMatch(p -> p.info().commandLine().orElse("").contains("sing-box")), "the tunnel stops");
    }

    @Test
    void logoutClearsSessionAndCacheWithoutDialog() throws Exception {
        ApiClient.AuthResponse auth = newAccount("logout@example.com", "secret1", "");
        start(auth);
        click("我的");
        // Waits until a cache entry exists, so logout has one to clear.
        waitFor("cached subscription", () -> new DesktopSubscriptionCacheStore().isFresh(auth.getUserId(), 120000L));
        click("退出登录");
        waitFor("login card", () -> showing("登录"));
        assertTrue(onEdt(() -> all(JDialog.class, d -> true).isEmpty()));
        assertFalse(new DesktopSessionStore().isLoggedIn());
        assertFalse(new DesktopSubscriptionCacheStore().isFresh(auth.getUserId(), 120000L));
    }

    @Test
    void loginElsewhereEndsThisSession() throws Exception {
        start(newAccount("twice@example.com", "secret1", ""));
        waitFor("main card", () -> showing("刷新节点"));
        // A new login replaces the account's token on the stub, so this session's next call gets
        // 401.
        new ApiClient().login("twice@example.com", "secret1", "other-device");
        click("刷新会员");
        assertEquals("账号已在其他设备登录，请重新登录。", dialog("会话已失效"));
        waitFor("login card", () -> showing("登录"));
        assertFalse(new DesktopSessionStore().isLoggedIn());
    }
}
