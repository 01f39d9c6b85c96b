/*
 * Base for listeners that care about only a few events: extend it, override those methods and hand
 * the instance to setListenter. Events left alone do nothing.
 */
package com.mivino.net.p2p.rudp;

import com.mivino.lang.SGUByte;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;

/**
 * Ignores every event. Received data counts as consumed; nothing can be sent until sendTo is
 * overridden.
 */
public class SGRudpServiceListenterAdapter implements SGRudpServiceListenter {

	@Override
	public void onRudpAccept(SGRudpError error, SGRudpSession session, SGRudpAddrT remote, SGUByte channel) {
	}

	@Override
	public void onRudpConnect(SGRudpError error, SGRudpSession session) {
	}

	@Override
	public void onRudpError(SGRudpError error, SGRudpSession session) {
	}

	@Override
	public int onRudpRecv(SGRudpError error, SGRudpSession session, byte[] buffer, int len) {
		// Returning len reports all len bytes as taken.
		return len;
	}

	@Override
	public void onRudpSend(SGRudpError error, SGRudpSession session) {
	}

	@Override
	public void onRudpTimer(SGRudpSession session, int event, Object data) {
	}

	@Override
	public void onRudpUnrecvTimer(SGRudpError error, SGRudpSession session) {
	}

	@Override
	public void onRudpUnsendTimer(SGRudpError error, SGRudpSession session) {
	}

	@Override
	public SGRudpResult sendTo(SGRudpAddrT address, byte[] buffer, int offset, int len) {
		// An override places buffer[offset, offset+len) on the wire itself and reports the
		// outcome; this default reports failure for every datagram.
		return SGRudpResult.RUDP_RET_ERROR;
	}
}
