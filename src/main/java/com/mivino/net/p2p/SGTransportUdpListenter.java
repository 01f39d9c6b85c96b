package com.mivino.net.p2p;

import com.mivino.net.p2p.structs.SGP2PError;

/**
 * Events of the UDP transport to a remote user.
 */
public interface SGTransportUdpListenter {
	public void OnTransportUdpConnected();

	public void OnTransportUdpDisconnected(SGP2PError err);
}
