package com.mivino.net.p2p.structs;

/**
 * Progress of the connection to a remote user, reported through onProgress.
 */
public enum SGP2PStatus {
	P2P_STATUS_START_TRY_DIRECT_PRIVATE,
	P2P_STATUS_START_TRY_DIRECT_PUBLIC,
	P2P_STATUS_START_TRY_UDP_RELAY,
	P2P_STATUS_USE_DIRECT,
	P2P_STATUS_USE_UDP_RELAY,
	P2P_STATUS_KEEPALIVE_TIMEOUT,
	P2P_STATUS_CONNECT_FAILED
}
