/*
 * Tests the payment card against the stub server: an on-chain order with its address, QR code and
 * restore after a restart, a card order, and the invitee price. The tests mark orders paid or
 * expired themselves, by reaching the stub's Order objects through lastOrder().
 */
package com.pellatec.vps.desktop;

import org.junit.jupiter.api.Test;
import stub.ApiStubServer;

import javax.swing.JRadioButton;

import static com.pellatec.vps.desktop.AppDriver.*;
import static org.junit.jupiter.api.Assertions.*;

class PaymentTest {

    /**
     * orders is a LinkedHashMap filled in creation order, and the match is by identity. The last
     * hit is therefore the account's newest order, or null if the account has none.
     */
    private static ApiStubServer.Order lastOrder(String email) throws Exception {
        ApiStubServer.Order last = null;
        for (ApiStubServer.Order order : stub().orders.values()) {
            if (order.account == stub().account(email)) {
                last = order;
            }
        }
        return last;
    }

    private static boolean radiosEnabled() throws Exception {
        // Five is the stub's two plans plus its three payment currencies, so true means every
        // choice is enabled.
        return onEdt(() -> all(JRadioButton.class, r -> r.isEnabled()).size() == 5);
    }

    @Test
    void onChainOrderShowsWhereToPayLocksChoicesAndComesBack() throws Exception {
        start(newAccount("chain@example.com", "secret1", ""));
        click("开通会员");
        click("创建支付订单");
        waitFor("open order", () -> showing("显示当前订单"));
        String text = area("支付状态");
        // (?s) lets . cross lines. The amount is the price plus 1 to 9999 millionths at scale 6,
        // for example 9.99 + 0.000042 = 9.990042, hence four digits after 9.99.
        assertTrue(text.matches("(?s)未支付订单，请在 .*\n\n网络：BSC\n资产：USDC\n金额：9\\.99\\d{4} USDC\n地址：0x[0-9a-f]{40}\n.*"), text);
        String address = text.replaceAll("(?s).*地址：(\\S+).*", "$1");
        assertTrue(labels().stream().anyMatch(t -> t.startsWith("订单倒计时：")));
        assertEquals(address, qrText(frame()));
        // While an order is open, the plan and currency choices stay locked.
        assertFalse(radiosEnabled());
        assertTrue(showing("获取 USDC"));
        click("复制收款地址");
        assertEquals("收款地址已复制。", dialog("已复制"));
        assertEquals(address, clipboard());

        restart();
        click("开通会员");
        waitFor("open order restored", () -> showing("显示当前订单"));
        // The order is still waiting, 1800 s after creation, so the stub returns it and the text
        // comes back unchanged.
        assertEquals(text, area("支付状态"));
        assertFalse(radiosEnabled());
    }

    @Test
    void cardOrderHandsItsPageToTheBrowserAndUsdcLinkNeedsServerLink() throws Exception {
        // An empty usdcInviteUrl from /app-config hides 获取 USDC. The finally block restores it for
        // later tests.
        stub().usdcInviteUrl = "";
        try {
            start(newAccount("card@example.com", "secret1", ""));
            click("开通会员");
            click("信用卡 / 借记卡");
            click("创建支付订单");
            assertTrue(dialog("打开失败").startsWith("无法打开链接："));
            assertTrue(area("支付状态").contains("\n\n支付方式：信用卡 / 借记卡\n套餐：月度会员\n金额：$9.99\n"), area("支付状态"));
            assertFalse(showing("获取 USDC"));
            assertFalse(showing("复制收款地址"));
        } finally {
            stub().usdcInviteUrl = "https://invite.example/usdc";
        }
    }

    @Test
    void inviteePaysDiscountAndRefreshFollowsPaidThenExpiredOrder() throws Exception {
        newAccount("referrer@example.com", "secret1", "");
        // Having an inviter makes the stub price each plan at inviteAmountUsd, 8.99 instead of
        // 9.99.
        start(newAccount("invitee@example.com", "secret1", stub().account("referrer@example.com").inviteCode));
        click("开通会员");
        click("创建支付订单");
        waitFor("open order", () -> showing("显示当前订单"));
        assertEquals(1, (int) onEdt(() -> all(JRadioButton.class, r -> r.getText().startsWith("月度会员 / 优惠价 $8.99（原价 $9.99） / 30 天")).size()));
        ApiStubServer.Order order = lastOrder("invitee@example.com");
        assertEquals("8.99", order.amountUsd);

        // Paid with paidAt now, the order gives membership until paidAt + 30 × 86400 with 100 GB
        // left, so the stub reports it active.
        order.status = "paid";
        order.paidAt = System.currentTimeMillis() / 1000L;
        click("刷新会员状态");
        dialog("会员已开通");
        assertTrue(area("支付状态").startsWith("订单已支付，会员已开通。\n\n套餐：月度会员\n金额：$8.99\n订单：" + order.id + "\n会员到期时间："), area("支付状态"));
        assertTrue(radiosEnabled());
        click("主页");
        waitFor("member summary", () -> showing("刷新节点"));
        assertTrue(area("会员信息").startsWith("会员状态：已开通\n到期时间："), area("会员信息"));

        click("开通会员");
        // The first order is no longer waiting, so createOrder makes a new one.
        click("创建支付订单");
        waitFor("second order", () -> showing("显示当前订单"));
        ApiStubServer.Order second = lastOrder("invitee@example.com");
        // expiresAt one second in the past makes toJson report expired. The first order's
        // membership stays, hence the same 会员已开通 dialog.
        second.expiresAt = System.currentTimeMillis() / 1000L - 1L;
        click("刷新会员状态");
        dialog("会员已开通");
        assertEquals("订单已过期，请重新创建支付订单。\n\n订单：" + second.id, area("支付状态"));
        assertTrue(radiosEnabled());
    }
}
