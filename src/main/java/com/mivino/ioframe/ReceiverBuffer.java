package com.mivino.ioframe;

import java.net.InetSocketAddress;

/**
 * A datagram queued for the RUDP receive thread of its session's pool.
 */
final class ReceiverBuffer {
	int idSession; // id of the connector session
	IOSession udpSession;
	InetSocketAddress remoteAddress;
	byte[] buffer; // the whole datagram
	IORudpConnectorSession rudpSession;
}
