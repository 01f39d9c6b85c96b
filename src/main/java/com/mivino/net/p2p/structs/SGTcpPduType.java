package com.mivino.net.p2p.structs;

/**
 * Type byte of a TCP PDU; the ordinal goes on the wire.
 */
public enum SGTcpPduType {
	TCP_PDU_SYN_REQ,
	TCP_PDU_DATA,
	TCP_PDU_KEEPALIVE
}
