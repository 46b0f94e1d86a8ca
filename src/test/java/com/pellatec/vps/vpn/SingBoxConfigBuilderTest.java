package com.pellatec.vps.vpn;

import com.pellatec.vps.data.VpnNode;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SingBoxConfigBuilderTest {

    private static JSONObject proxyOutbound(String security, String transport, String path, String hostHeader, String flow, String sni) {
        VpnNode node = new VpnNode("n1", "Node", "vpn.invite.example", 443, "uuid-1", security, transport, sni, hostHeader, path, flow, "", true, "");
        JSONObject config = new JSONObject(SingBoxConfigBuilder.build(node));
        assertEquals("proxy", config.getJSONObject("route").getString("final"));
        JSONObject outbound = config.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("vless", outbound.getString("type"));
        assertEquals("proxy", outbound.getString("tag"));
        return outbound;
    }

    @Test
    void tlsOnlyForTlsSecurityInAnyCase() {
        JSONObject tls = proxyOutbound("TLS", "tcp", "", "", "", "sni.invite.example").getJSONObject("tls");
        assertEquals("sni.invite.example", tls.getString("server_name"));
        assertTrue(tls.getBoolean("insecure"));
        assertFalse(tls.has("utls"), "no fingerprint, no utls");
        assertFalse(proxyOutbound("reality", "tcp", "", "", "", "").has("tls"));
        assertFalse(proxyOutbound("none", "tcp", "", "", "", "").has("transport"));
    }

    @Test
    void webSocketPathDefaultsToRootAndCarriesHostHeader() {
        JSONObject transport = proxyOutbound("none", "ws", "", "cdn.invite.example", "", "").getJSONObject("transport");
        assertEquals("/", transport.getString("path"));
        assertEquals("cdn.invite.example", transport.getJSONObject("headers").getString("Host"));
        assertFalse(proxyOutbound("none", "WS", "/ray", "", "", "").getJSONObject("transport").has("headers"));
    }

    @Test
    void flowLeftOutWhenEmptyAndStringsEscaped() {
        assertFalse(proxyOutbound("none", "tcp", "", "", "", "").has("flow"));
        assertEquals("xtls-rprx-vision", proxyOutbound("none", "tcp", "", "", "xtls-rprx-vision", "").getString("flow"));
        String odd = "a\"b\\c\n\u0001";
        assertEquals(odd, proxyOutbound("none", "ws", odd, "", "", "").getJSONObject("transport").getString("path"));
    }
}
