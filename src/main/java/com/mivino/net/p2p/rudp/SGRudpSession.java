/*
 * Sessions come from SGRudpService.createConnect. A session listens on a channel through accept or
 * opens one to a remote address through connect, then moves data with send and carries its own
 * user attributes, handler and timers.
 */
package com.mivino.net.p2p.rudp;

import com.mivino.lang.SGUByte;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;

/**
 * One reliable-UDP connection of a service.
 */
public interface SGRudpSession {

	boolean accept(SGUByte channel);

	/**
	 * Takes the backlog, MTU and receive-buffer size that accept(channel) leaves out.
	 */
	boolean accept(SGUByte channel, int backlog, int mtu, int recvBufferSize);

	boolean close();

	boolean connect(SGRudpAddrT remote, SGUByte channel);

	/**
	 * Takes the MTU and receive-buffer size that the shorter connect leaves out.
	 */
	boolean connect(SGRudpAddrT remote, SGUByte channel, int mtu, int recvBufferSize);

	boolean send(byte[] buffer, int offset, int len, Object oSendParam);

	/**
	 * Adds the push flag that the shorter send leaves out.
	 */
	boolean send(byte[] buffer, int offset, int len, boolean push, Object oSendParam);

	boolean containsAttribute(Object key);

	Object getAttribute(Object key);

	Object setAttribute(Object key, Object value);

	Object removeAttribute(Object key);

	boolean setHandler(SGRudpHandler h);

	SGRudpHandler getHandler();

	int getId();

	SGRudpService getService();

	boolean isActive();

	boolean isClosed();

	boolean isConnected();

	boolean setTimer(int event, int milliseconds, Object data, boolean oneShot);

	boolean setUnrecvTimer(int milliseconds);

	boolean setUnsendTimer(int milliseconds);

	boolean killTimer(int event);

	boolean killUnrecvTimer();

	boolean killUnsendTimer();

	boolean postReceive(int noticeLen);
}
