package com.mivino.net;

import java.net.SocketAddress;

/**
 * A session of a service. Its calls go to the service that made it.
 */
public interface SGNetSession
{
	int getId();
	boolean isActive();
	boolean isConnected();
	boolean isClosed();
	SGNetService getService();
	SGNetHandler getHandler();
	void setHandler(SGNetHandler handler);
	SocketAddress getLocalAddress();
	SocketAddress getRemoteAddress();
	SGSocketType getSocketType();
	int getReceiveBufferSize();
	int getSendBufferSize();
	void setReceiveBufferSize(int size);
	void setSendBufferSize(int size);

	boolean connect(SocketAddress target, int connectTimeoutInMillis);
	boolean connect(SocketAddress target, int connectTimeoutInMillis, long delay);
	/**
	 * Connects a UDP session to one peer; disconnectTo undoes it.
	 */
	boolean connectTo(SocketAddress target);
	boolean disconnectTo();
	boolean send(byte[] buf, int offset, int len);
	boolean send(byte[] buf, int offset, int len, long delay);
	/**
	 * Returns the bytes sent, or -1.
	 */
	int sendTo(SocketAddress target, byte[] buf, int offset, int len);
	boolean sendRudp(int cmd, byte[] buf, int offset, int len, boolean isArrived);
	boolean sendRudp(int cmd, byte[] buf, int offset, int len, long delay, boolean isArrived);
	/**
	 * Data is handed on once noticeLen bytes are buffered; 0 stops receiving.
	 */
	boolean postReceive(int noticeLen);

	boolean setTimer(int event, int milliseconds, Object data, boolean oneShot);
	boolean killTimer(int event);
	boolean setUnrecvTimer(int milliseconds);
	boolean setUnsendTimer(int milliseconds);
	boolean killUnrecvTimer();
	boolean killUnsendTimer();
}
