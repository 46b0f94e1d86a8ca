/*
 * Drives the desktop window through AppDriver against ApiStubServer, starting each test with a
 * newly registered account stored as the session. The first test checks the "我的" page's summary
 * text and labels for a fresh account, then follows each of its buttons to the page it opens. The
 * second walks the referral page from a zero balance, through an invitee's paid order, to one
 * recorded withdrawal.
 */
package com.pellatec.vps.desktop;

import com.pellatec.vps.data.ApiClient;
import org.junit.jupiter.api.Test;
import stub.ApiStubServer;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static com.pellatec.vps.desktop.AppDriver.*;
import static org.junit.jupiter.api.Assertions.*;

class AccountPagesTest {

    @Test
    void accountPageShowsAccountAndReachesEveryPage() throws Exception {
        start(newAccount("mine@example.com", "secret1", ""));
        String inviteCode = stub().account("mine@example.com").inviteCode;
        click("我的");
        waitFor("summary", () -> area("账户概览").contains("邀请码：" + inviteCode));
        assertEquals("免费试用：100MB 或 1 小时\n首次连接后开始计时。\n\n邀请码：" + inviteCode + "\n积分余额：0", area("账户概览"));
        List<String> labels = labels();
        assertTrue(labels.contains("账号：mine") && labels.contains("可连接"), labels.toString());
        // labels() lists texts in layout order, so each value label comes right after its caption.
        assertEquals("0", labels.get(labels.indexOf("当前积分") + 1));
        assertEquals("--", labels.get(labels.indexOf("会员到期") + 1));

        // Each pair is a button on the account page and a button that appears once its target page
        // is showing; the account page is reopened before every hop.
        String[][] routes = {{"拉新赚 USDC", "复制邀请码"}, {"续费会员", "创建支付订单"}, {"修改密码", "保存新密码"}, {"返回主页", "刷新节点"}};
        for (String[] route : routes) {
            click("我的");
            click(route[0]);
            waitFor(route[1], () -> showing(route[1]));
        }
        click("我的");
        click("获取 USDC");
        assertTrue(dialog("打开失败").startsWith("无法打开链接："));
    }

    @Test
    void referralPageCopiesInvitesAndRecordsWithdrawal() throws Exception {
        start(newAccount("earner@example.com", "secret1", ""));
        String code = stub().account("earner@example.com").inviteCode;
        click("拉新赚USDC");
        waitFor("summary", () -> area("邀请概览").startsWith("邀请码：" + code));
        assertEquals("邀请码：" + code + "\n当前积分：0\n累计积分：0\n满 1000 积分可提现", area("邀请概览"));
        assertEquals("提现历史：暂无", area("提现历史"));
        click("复制邀请码");
        assertEquals("邀请码已复制。", dialog("已复制"));
        assertEquals(code, clipboard());
        click("邀请加入");
        assertEquals("https://invite.example/register?invite=" + code, qrText(dialogPane("邀请加入")));
        answer("邀请加入", "关闭");
        click("提现");
        assertEquals("最低 1000 积分（10 USDC）才可以提现。", dialog("提示"));

        // The referrer's balance rises only because the invitee registers with this code and the
        // test marks the invitee's order paid directly in the stub's order map; the window shows
        // the new balance after "刷新".
        ApiClient.AuthResponse invitee = newAccount("friend@example.com", "secret1", code);
        ApiClient.Order order = new ApiClient().createOrder(invitee.getToken(), "yearly", "usdc-bsc");
        ApiStubServer.Order paid = stub().orders.get(order.getId());
        paid.status = "paid";
        paid.paidAt = System.currentTimeMillis() / 1000L;
        click("刷新");
        dialog("已刷新");
        assertEquals("邀请码：" + code + "\n当前积分：1780\n累计积分：1780\n已达到提现门槛", area("邀请概览"));

        click("提现");
        withdrawTo("0x1234");
        assertEquals("请输入正确的 USDC 地址。", dialog("提示"));
        // "0x" plus 40 hex digits, 42 characters in all, is accepted where "0x1234" was rejected.
        String address = "0x" + "ab".repeat(20);
        click("提现");
        withdrawTo(address);
        dialog("申请已提交");
        // 1780 points are shown as 17.80 USDC, the same 100 points per USDC as the 1000-point, 10
        // USDC minimum.
        assertTrue(area("邀请概览").endsWith("\n提现申请处理中：BSC / 17.80 USDC"), area("邀请概览"));
        assertTrue(area("提现历史").startsWith("提现历史\n\n处理中 / BSC / 17.80 USDC（1780 积分）\n地址：" + address + "\n时间："), area("提现历史"));
        // While a withdrawal is pending, the "提现" button stays disabled.
        assertFalse(onEdt(() -> all(JButton.class, b -> "提现".equals(b.getText())).get(0).isEnabled()));
        // Only the valid request was recorded; the below-threshold and bad-address attempts left
        // no entry.
        assertEquals(1, stub().account("earner@example.com").withdrawals.size());
    }

    private static void withdrawTo(String address) throws Exception {
        JOptionPane pane = dialogPane("申请提现");
        onEdt(() -> {
            all(JTextField.class, f -> SwingUtilities.isDescendingFrom(f, pane)).get(0).setText(address);
            return null;
        });
        answer("申请提现", JOptionPane.OK_OPTION);
    }
}
