package com.mivino.net.p2p.structs;

/**
 * Second byte of a udpt_relay_syn datagram; value() is the ordinal.
 */
public enum SGConnectStatus {
	connect_req,
	connect_rsp,
	connect_ack,
	keep_alive_req;

	public int value() {
		return ordinal();
	}
}
