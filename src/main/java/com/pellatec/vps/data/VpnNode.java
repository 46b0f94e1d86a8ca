/*
 * Holds one immutable server entry: its connection parameters, the raw URI they came with,
 * optional location labels, a latency reading and a status string. A new latency produces a new
 * instance through withLatencyMs, so lists holding the old instance keep their values. The two
 * negative constants share the int latency field with real millisecond readings, so one field
 * carries the "in progress" and "failed" states too.
 */
package com.pellatec.vps.data;

public final class VpnNode {
    /**
     * Sentinel for a reading not yet finished; the shorter constructor starts every node with it.
     */
    public static final int LATENCY_CHECKING_MS = -1;
    /**
     * Sentinel for an unreachable node; NodeLatencyTester returns it on bad input or connect
     * failure.
     */
    public static final int LATENCY_FAILED_MS = -2;

    private final String id;
    private final String name;
    private final String host;
    private final int port;
    private final String uuid;
    private final String security;
    private final String transport;
    private final String sni;
    private final String hostHeader;
    private final String path;
    private final String flow;
    private final String fingerprint;
    private final boolean allowInsecure;
    private final String rawUri;
    private final String region;
    private final String city;
    private final String countryCode;
    private final int latencyMs;
    private final String status;

    public VpnNode(
            String id,
            String name,
            String host,
            int port,
            String uuid,
            String security,
            String transport,
            String sni,
            String hostHeader,
            String path,
            String flow,
            String fingerprint,
            boolean allowInsecure,
            String rawUri
    ) {
        // Leaves region, city and country code empty, latency at the checking sentinel and status
        // "unknown", so getDisplayLocation falls back to the name.
        this(id, name, host, port, uuid, security, transport, sni, hostHeader, path, flow, fingerprint, allowInsecure, rawUri, "", "", "", LATENCY_CHECKING_MS, "unknown");
    }

    /**
     * Stores every argument as given, with no null checks; hasConnectionConfig and
     * getDisplayLocation call methods on host, uuid, region and city, so those must not be null.
     */
    public VpnNode(
            String id,
            String name,
            String host,
            int port,
            String uuid,
            String security,
            String transport,
            String sni,
            String hostHeader,
            String path,
            String flow,
            String fingerprint,
            boolean allowInsecure,
            String rawUri,
            String region,
            String city,
            String countryCode,
            int latencyMs,
            String status
    ) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.port = port;
        this.uuid = uuid;
        this.security = security;
        this.transport = transport;
        this.sni = sni;
        this.hostHeader = hostHeader;
        this.path = path;
        this.flow = flow;
        this.fingerprint = fingerprint;
        this.allowInsecure = allowInsecure;
        this.rawUri = rawUri;
        this.region = region;
        this.city = city;
        this.countryCode = countryCode;
        this.latencyMs = latencyMs;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUuid() {
        return uuid;
    }

    public String getSecurity() {
        return security;
    }

    public String getTransport() {
        return transport;
    }

    public String getSni() {
        return sni;
    }

    public String getHostHeader() {
        return hostHeader;
    }

    public String getPath() {
        return path;
    }

    public String getFlow() {
        return flow;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public boolean isAllowInsecure() {
        return allowInsecure;
    }

    public String getRawUri() {
        return rawUri;
    }

    public String getRegion() {
        return region;
    }

    public String getCity() {
        return city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getLatencyMs() {
        return latencyMs;
    }

    /**
     * Copies every other field unchanged into a new node and leaves the receiver as it was.
     */
    public VpnNode withLatencyMs(int nextLatencyMs) {
        return new VpnNode(
                id,
                name,
                host,
                port,
                uuid,
                security,
                transport,
                sni,
                hostHeader,
                path,
                flow,
                fingerprint,
                allowInsecure,
                rawUri,
                region,
                city,
                countryCode,
                nextLatencyMs,
                status
        );
    }

    public String getStatus() {
        return status;
    }

    /**
     * True only when host is non-empty, port is positive and uuid is non-empty; port 0, for
     * example, gives false even with host and uuid set.
     */
    public boolean hasConnectionConfig() {
        return host.length() > 0 && port > 0 && uuid.length() > 0;
    }

    /**
     * Empty region yields the name; a city that is empty or equals the region ignoring case yields
     * the region alone; otherwise both are joined by a middle dot. For example, region "Europe"
     * with city "Paris" gives "Europe · Paris", while city "europe" gives just "Europe".
     */
    public String getDisplayLocation() {
        if (region.length() == 0) {
            return name;
        }
        if (city.length() == 0 || city.equalsIgnoreCase(region)) {
            return region;
        }
        return region + " · " + city;
    }
}
