/*
 * Builds a sing-box JSON configuration as one string by appending text by hand, with no JSON
 * library. build writes the log, DNS, TUN inbound, outbounds and route sections in that order and
 * puts the commas between them. Each helper writes exactly one key and its value, with no comma
 * before or after. Sections refer to each other by tag: "proxy", "bootstrap-dns" and "tun-in".
 * Renaming a tag means updating every place that uses it. Only the outbound section reads the
 * node, and every string from the node passes through quote.
 */
package com.pellatec.vps.vpn;

import com.pellatec.vps.data.VpnNode;

public final class SingBoxConfigBuilder {
    private SingBoxConfigBuilder() {
    }

    /**
     * The node must be non-null, because appendVlessOutbound calls its getters directly.
     */
    public static String build(VpnNode node) {
        StringBuilder json = new StringBuilder();
        json.append("{");
        appendLog(json);
        json.append(",");
        appendDns(json);
        json.append(",");
        appendTunInbound(json);
        json.append(",");
        appendOutbounds(json, node);
        json.append(",");
        appendRoute(json);
        json.append("}");
        return json.toString();
    }

    private static void appendLog(StringBuilder json) {
        json.append("\"log\":{")
                .append("\"level\":\"info\",")
                .append("\"timestamp\":true")
                .append("}");
    }

    private static void appendDns(StringBuilder json) {
        json.append("\"dns\":{")
                .append("\"servers\":[")
                .append("{\"type\":\"udp\",\"tag\":\"bootstrap-dns\",\"server\":\"223.5.5.5\",\"server_port\":53},")
                .append("{\"type\":\"https\",\"tag\":\"remote-dns\",\"server\":\"1.1.1.1\",\"server_port\":443,\"path\":\"/dns-query\",\"detour\":\"proxy\"}")
                .append("],")
                .append("\"final\":\"remote-dns\",")
                .append("\"strategy\":\"prefer_ipv4\"")
                .append("}");
    }

    private static void appendTunInbound(StringBuilder json) {
        json.append("\"inbounds\":[{")
                .append("\"type\":\"tun\",")
                .append("\"tag\":\"tun-in\",")
                .append("\"address\":[\"172.19.0.1/30\",\"fdfe:dcba:9876::1/126\"],")
                .append("\"auto_route\":true,")
                .append("\"strict_route\":true,")
                .append("\"stack\":\"mixed\"")
                .append("}]");
    }

    private static void appendOutbounds(StringBuilder json, VpnNode node) {
        json.append("\"outbounds\":[");
        appendVlessOutbound(json, node);
        // These fixed entries start with a comma because the VLESS object before them ends without
        // one.
        json.append(",{\"type\":\"direct\",\"tag\":\"direct\"}");
        json.append(",{\"type\":\"block\",\"tag\":\"block\"}");
        json.append("]");
    }

    private static void appendVlessOutbound(StringBuilder json, VpnNode node) {
        json.append("{")
                .append("\"type\":\"vless\",")
                .append("\"tag\":\"proxy\",")
                .append("\"server\":").append(quote(node.getHost())).append(",")
                .append("\"server_port\":").append(node.getPort()).append(",")
                .append("\"uuid\":").append(quote(node.getUuid()))
                .append(",\"domain_resolver\":{")
                .append("\"server\":\"bootstrap-dns\",")
                .append("\"strategy\":\"prefer_ipv4\"")
                .append("}");

        // An empty flow leaves the key out. Optional keys start with a comma because uuid or the
        // resolver object has already been written.
        if (node.getFlow().length() > 0) {
            json.append(",\"flow\":").append(quote(node.getFlow()));
        }
        // The match ignores case, so "TLS" counts. Any other value, or null, leaves the tls block
        // out.
        if ("tls".equalsIgnoreCase(node.getSecurity())) {
            appendTls(json, node);
        }
        if ("ws".equalsIgnoreCase(node.getTransport())) {
            appendWebSocketTransport(json, node);
        }
        json.append("}");
    }

    private static void appendTls(StringBuilder json, VpnNode node) {
        json.append(",\"tls\":{")
                .append("\"enabled\":true,")
                .append("\"server_name\":").append(quote(node.getSni())).append(",")
                .append("\"insecure\":").append(node.isAllowInsecure());
        if (node.getFingerprint().length() > 0) {
            json.append(",\"utls\":{")
                    .append("\"enabled\":true,")
                    .append("\"fingerprint\":").append(quote(node.getFingerprint()))
                    .append("}");
        }
        json.append("}");
    }

    private static void appendWebSocketTransport(StringBuilder json, VpnNode node) {
        json.append(",\"transport\":{")
                .append("\"type\":\"ws\",")
                .append("\"path\":").append(quote(node.getPath().length() == 0 ? "/" : node.getPath()));
        if (node.getHostHeader().length() > 0) {
            json.append(",\"headers\":{\"Host\":").append(quote(node.getHostHeader())).append("}");
        }
        json.append("}");
    }

    private static void appendRoute(StringBuilder json) {
        json.append("\"route\":{")
                .append("\"auto_detect_interface\":true,")
                .append("\"default_domain_resolver\":{\"server\":\"bootstrap-dns\",\"strategy\":\"prefer_ipv4\"},")
                .append("\"rules\":[")
                .append("{\"inbound\":[\"tun-in\"],\"action\":\"sniff\"},")
                .append("{\"protocol\":\"dns\",\"action\":\"hijack-dns\"}")
                .append("],")
                .append("\"final\":\"proxy\"")
                .append("}");
    }

    // Wraps the value in quotes as a JSON string literal, escaping special and control characters.
    private static String quote(String value) {
        StringBuilder escaped = new StringBuilder("\"");
        // A null value throws NullPointerException here, so callers need non-null strings, even
        // for empty fields.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\b':
                    escaped.append("\\b");
                    break;
                case '\f':
                    escaped.append("\\f");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                case '\t':
                    escaped.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        escaped.append(String.format("\\u%04x", (int) c));
                    } else {
                        escaped.append(c);
                    }
                    break;
            }
        }
        escaped.append('"');
        return escaped.toString();
    }
}
