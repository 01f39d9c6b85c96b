/*
 * A service owns no socket, so these callbacks are its only link to the application. sendTo
 * carries every outgoing datagram, and the rest report accepts, connects, errors, data, completed
 * sends and timers for a given session.
 */
package com.mivino.net.p2p.rudp;

import com.mivino.lang.SGUByte;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;

/**
 * Service events. sendTo must put the datagram on the wire; onRudpRecv returns the bytes it
 * consumed.
 */
public interface SGRudpServiceListenter {

	/**
	 * remote and channel give where the accepted session came from.
	 */
	void onRudpAccept(SGRudpError error, SGRudpSession session, SGRudpAddrT remote, SGUByte channel);

	void onRudpConnect(SGRudpError error, SGRudpSession session);

	void onRudpError(SGRudpError error, SGRudpSession session);

	int onRudpRecv(SGRudpError error, SGRudpSession session, byte[] buffer, int len);

	void onRudpSend(SGRudpError error, SGRudpSession session);

	void onRudpTimer(SGRudpSession session, int event, Object data);

	void onRudpUnrecvTimer(SGRudpError error, SGRudpSession session);

	void onRudpUnsendTimer(SGRudpError error, SGRudpSession session);

	/**
	 * Only the bytes of buffer from offset, len long, form the datagram.
	 */
	SGRudpResult sendTo(SGRudpAddrT address, byte[] buffer, int offset, int len);
}
