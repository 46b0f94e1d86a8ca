/*
 * Drives the desktop main screen through the static AppDriver helpers and checks it against the
 * state of the server that stub() returns. It covers the node list with latency results, the
 * membership summary and its cache across a restart, connecting through the sing-box engine, and
 * the cases where the server or the engine refuses. Each test calls start() with an account made
 * by newAccount(). Several tests then change that account in stub(), such as its trial start time,
 * so that the server's next answer changes.
 */
package com.pellatec.vps.desktop;

import com.pellatec.vps.data.ApiClient;
import com.pellatec.vps.data.VpnNode;
import org.junit.jupiter.api.Test;
import stub.ApiStubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;

import static com.pellatec.vps.desktop.AppDriver.*;
import static org.junit.jupiter.api.Assertions.*;

class MainScreenTest {

    /** The node rows as the list draws them, without markup, then the selected index. */
    @SuppressWarnings("unchecked")
    private static List<String> renderedNodes() {
        // Relies on the node list being the first JList that all() finds; get(0) throws when there
        // is none.
        JList<VpnNode> list = all(JList.class, l -> true).get(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            // Each row is rendered with isSelected and cellHasFocus false, so the text does not
            // depend on the selection. The cast needs the renderer to return a JLabel, or it
            // throws ClassCastException.
            JLabel row = (JLabel) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false);
            // Every tag becomes a space and whitespace runs collapse: "<html>东京
            // 01<br>Japan</html>" gives " 东京 01 Japan " and then, after trim, "东京 01 Japan".
            rows.add(row.getText().replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
        }
        // The selection goes last, so two nodes give three entries.
        rows.add("selected " + list.getSelectedIndex());
        return rows;
    }

    @Test
    void nodesLoadWithLatencyAndRefreshCountsOnlineOnes() throws Exception {
        start(newAccount("nodes@example.com", "secret1", ""));
        // Three entries means both nodes are listed. Waiting until no row shows 测速中 lets every
        // latency probe finish before the rows are read.
        waitFor("latency results", () -> renderedNodes().size() == 3 && !String.join("", renderedNodes()).contains("测速中"));
        List<String> rows = onEdt(MainScreenTest::renderedNodes);
        assertTrue(rows.get(0).matches("东京 01 Japan · Tokyo / \\d+ ms / online"), rows.get(0));
        assertEquals("洛杉矶 01 United States · Los Angeles / 测速失败 / online", rows.get(1));
        assertEquals("selected 0", rows.get(2));
        click("刷新延迟");
        // Both rows read online, yet only one node counts after the refresh, so the count follows
        // the probe result.
        assertEquals("在线节点：1 / 2", dialog("测速完成"));
    }

    @Test
    void membershipSummaryFollowsServerStateAndIsCachedAcrossRestart() throws Exception {
        ApiClient.AuthResponse auth = newAccount("summary@example.com", "secret1", "");
        start(auth);
        assertEquals("会员信息暂未加载。", area("会员信息"));
        click("刷新会员");
        dialog("会员状态已刷新");
        // A new account has trialStartedAt 0, so the stub reports trialAvailable.
        assertEquals("免费试用：100MB 或 1 小时\n首次连接后开始计时。", area("会员信息"));

        // With this token, nodeDetail on the stub sets trialStartedAt, because a trial is still
        // available.
        new ApiClient().fetchNodeDetail(auth.getToken(), "us-la-1");
        restart();
        // The text from before the trial started survives the restart, so it comes from the cache
        // and not from the server.
        assertEquals("免费试用：100MB 或 1 小时\n首次连接后开始计时。", area("会员信息"), "cached copy");
        click("刷新会员");
        dialog("会员状态已刷新");
        // 100 MB is TRIAL_BYTES (100 × 1024 × 1024) less usedBytes, which stays 0.
        assertTrue(area("会员信息").startsWith("免费试用：使用中\n剩余流量：100 MB\n到期时间："), area("会员信息"));

        // Moving the start back by TRIAL_SECONDS puts now at or past trialStartedAt + 3600, so the
        // trial has both started and expired.
        stub().account("summary@example.com").trialStartedAt -= ApiStubServer.TRIAL_SECONDS;
        click("刷新会员");
        dialog("会员状态已刷新");
        assertEquals("免费试用：时间已结束\n请开通会员继续使用。", area("会员信息"));
        assertFalse(onEdt(() -> all(JButton.class, b -> "连接".equals(b.getText())).get(0).isEnabled()));
        click("开通会员");
        waitFor("payment card", () -> showing("创建支付订单"));
    }

    @Test
    void connectRunsEngineAndReportsThenDisconnects() throws Exception {
        start(newAccount("connect@example.com", "secret1", ""));
        click("刷新会员");
        dialog("会员状态已刷新");
        click("连接");
        waitFor("connected", () -> showing("断开连接"));
        assertEquals("已连接：Japan · Tokyo\nConnected (desktop core running)", area("连接状态"));
        Path config = Paths.get(System.getProperty("user.home"), ".dogevps-desktop", "sing-box-active.json");
        // The stub gives any node with port 0 in its data file the stub's own port, so the node
        // accepts the connection.
        assertTrue(Files.readString(config).contains("\"tag\":\"proxy\",\"server\":\"localhost\""));
        ApiStubServer.Account account = stub().account("connect@example.com");
        // The stub stores each report as status, node id and node name joined by single spaces.
        waitFor("connected report", () -> account.connectionReports.contains("connected jp-tokyo-1 东京 01"));
        assertTrue(area("会员信息").startsWith("免费试用：使用中"), "the trial starts at the first node detail");

        click("断开连接");
        waitFor("disconnected report", () -> account.connectionReports.contains("disconnected jp-tokyo-1 东京 01"));
        waitFor("connect button", () -> showing("连接"));
        assertEquals("当前未连接\n已选择：Japan · Tokyo", area("连接状态"));
    }

    @Test
    void refusedNodeDetailLeadsToPayment() throws Exception {
        start(newAccount("refused@example.com", "secret1", ""));
        click("刷新会员");
        dialog("会员状态已刷新");
        ApiStubServer.Account account = stub().account("refused@example.com");
        // This start makes the trial started and expired at once, so nodeDetail finds nothing it
        // can grant and answers 402 with 请先开通会员。
        account.trialStartedAt = System.currentTimeMillis() / 1000L - ApiStubServer.TRIAL_SECONDS;
        click("连接");
        assertEquals("请先开通会员。", dialog("需要会员"));
        waitFor("payment card", () -> showing("创建支付订单"));
    }

    @Test
    void missingOrExitingEngineFailsTheConnection() throws Exception {
        start(newAccount("noengine@example.com", "secret1", ""));
        click("刷新会员");
        dialog("会员状态已刷新");
        engine(false);
        try {
            click("连接");
            assertTrue(dialog("连接失败").startsWith("sing-box.exe not found."));
            // Replaces the engine at the DOGEVPS_SING_BOX path with a /bin/sh script that prints
            // one line and exits 1. The expected dialog holds the exit code, a blank line, then
            // that output.
            Path exiting = Files.writeString(Paths.get(System.getenv("DOGEVPS_SING_BOX")), "#!/bin/sh\necho FATAL tun busy\nexit 1\n");
            assertTrue(exiting.toFile().setExecutable(true));
            click("连接");
            assertEquals("sing-box start failed with exit code 1\n\nFATAL tun busy", dialog("连接失败"));
            waitFor("connect button", () -> showing("连接"));
        } finally {
            engine(true);
        }
    }
}
