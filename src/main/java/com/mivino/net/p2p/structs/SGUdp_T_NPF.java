package com.mivino.net.p2p.structs;

/**
 * Public address probe: UP is the request to the probe server, DOWN its reply.
 */
public enum SGUdp_T_NPF {
	UDP_T_NPF_UP(1),
	UDP_T_NPF_DOWN(2);

	private final int value;

	SGUdp_T_NPF(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
