/*
 * Checks that NodeLatencyTester.measureTcpLatency returns VpnNode.LATENCY_FAILED_MS, not a timing,
 * for a null node, a blank host, port 0, and a host under the reserved .invalid domain.
 */
package com.pellatec.vps.data;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NodeLatencyTesterTest {

    /**
     * Only host and port vary; every other string is empty and the flag is false.
     */
    private static VpnNode node(String host, int port) {
        return new VpnNode("n", "n", host, port, "", "", "", "", "", "", "", "", false, "");
    }

    @Test
    void unusableNodeOrUnknownHostGivesFailureSentinel() {
        assertEquals(VpnNode.LATENCY_FAILED_MS, NodeLatencyTester.measureTcpLatency(null, 500));
        assertEquals(VpnNode.LATENCY_FAILED_MS, NodeLatencyTester.measureTcpLatency(node("", 443), 500));
        assertEquals(VpnNode.LATENCY_FAILED_MS, NodeLatencyTester.measureTcpLatency(node("localhost", 0), 500));
        assertEquals(VpnNode.LATENCY_FAILED_MS, NodeLatencyTester.measureTcpLatency(node("no-such-host.invalid", 443), 500));
    }
}
