/*
 * Returned by a service listener's sendTo; the adapter's default answers RUDP_RET_ERROR.
 */
package com.mivino.net.p2p.rudp;

public enum SGRudpResult {
	RUDP_RET_SUCCESS,
	RUDP_RET_ERROR
}
