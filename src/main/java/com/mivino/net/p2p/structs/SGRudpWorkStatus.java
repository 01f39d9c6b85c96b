package com.mivino.net.p2p.structs;

/**
 * First byte of every P2P datagram. 1 and 2 are the probe request and reply (SGUdp_T_NPF), so
 * these values keep clear of them.
 */
public enum SGRudpWorkStatus {
	udpt_p2p_syn(0x10),
	udpt_p2p_keepalive(0x11),
	udpt_p2p_rudp(0x12),
	udpt_p2p_udp(0x13),
	udpt_p2p_udp_notify_req(0x14),
	udpt_p2p_udp_notify_rsp(0x15),
	udpt_relay_syn(0x16),
	udpt_relay_data1(0x17),
	udpt_relay_data2(0x18);

	private final int value;

	SGRudpWorkStatus(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
