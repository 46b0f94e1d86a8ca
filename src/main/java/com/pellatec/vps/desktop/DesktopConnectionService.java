/*
 * Defines what the desktop UI needs from a connection engine: availability, connect, disconnect
 * and status queries.
 */
package com.pellatec.vps.desktop;

import com.pellatec.vps.data.VpnNode;

public interface DesktopConnectionService {

    boolean isConnected();

    String getStatusMessage();

    String getActiveNodeId();

    boolean isAvailable();

    String getAvailabilityMessage();

    void connect(VpnNode node) throws Exception;

    void disconnect();
}
