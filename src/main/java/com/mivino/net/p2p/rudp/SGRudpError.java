package com.mivino.net.p2p.rudp;

/**
 * RUDP_E_SUCCESS stays first: callers treat ordinal 0 as success.
 */
public enum SGRudpError {
	RUDP_E_SUCCESS,
	RUDP_E_UNKNOWN,
	RUDP_E_REMOTE_DISCONNECT,
	RUDP_E_RETRANSMIT_TIMEOUT
}
