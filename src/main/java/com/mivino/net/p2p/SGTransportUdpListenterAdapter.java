/*
 * Both UDP transport events have empty bodies, so a subclass overrides only the one it needs.
 */
package com.mivino.net.p2p;

import com.mivino.net.p2p.structs.SGP2PError;

public class SGTransportUdpListenterAdapter implements SGTransportUdpListenter {
	@Override
	public void OnTransportUdpConnected() {
	}

	@Override
	public void OnTransportUdpDisconnected(SGP2PError err) {
	}
}
