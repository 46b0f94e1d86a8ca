/*
 * Times a plain TCP connect to a node's host and port as its latency, returning VpnNode's failure
 * sentinel for unusable input or any connect error.
 */
package com.pellatec.vps.data;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class NodeLatencyTester {

    private NodeLatencyTester() {
    }

    public static int measureTcpLatency(VpnNode node, int timeoutMs) {
        if (node == null || node.getHost().length() == 0 || node.getPort() <= 0) {
            return VpnNode.LATENCY_FAILED_MS;
        }
        long started = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(node.getHost(), node.getPort()), timeoutMs);
            long elapsedMs = (System.nanoTime() - started) / 1_000_000L;
            // Floors at 1 ms so a sub-millisecond connect never reads as 0.
            return (int) Math.max(1L, elapsedMs);
        } catch (IOException | RuntimeException ignored) {
            return VpnNode.LATENCY_FAILED_MS;
        }
    }
}
