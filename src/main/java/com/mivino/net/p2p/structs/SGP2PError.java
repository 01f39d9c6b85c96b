package com.mivino.net.p2p.structs;

/**
 * P2P error codes; value() is the ordinal.
 */
public enum SGP2PError {
	P2P_E_SUCCESS,
	P2P_E_UNKNOWN,
	P2P_E_REMOTE_DISCONNECT,
	P2P_E_RETRANSMIT_TIMEOUT,
	P2P_E_NET_TIMEOUT;

	public int value() {
		return ordinal();
	}
}
