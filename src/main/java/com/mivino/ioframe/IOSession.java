package com.mivino.ioframe;

import java.net.SocketAddress;

public interface IOSession {
	
	int getID();
	
	IOSessionType getType();
	
	/**
	 * Asks for onReceive once noticeLen bytes are there (TCP), or enables onReceiveFrom (UDP).
	 */
	boolean postReceive(int noticeLen);
	
	boolean send(byte[] buf, int offset, int len);
	
	boolean send(byte[] buf, int offset, int len, long delay);
	
	/**
	 * @return the length sent, or -1
	 */
	int sendTo(SocketAddress target, byte[] buf, int offset, int len);
	
	int sendTo(String host, int port, byte[] buf, int offset, int len);
	
	/**
	 * RUDP: sends one message with its command. isArrived false sends a single datagram that is
	 * not resent.
	 */
	boolean sendRudp(int cmd, byte[] buf, int offset, int len, boolean isArrived);
	
	boolean connect(SocketAddress target);
	
	/**
	 * Starts accepting on an IST_ACCEPT_TCP or IST_ACCEPT_RUDP session.
	 */
	boolean listen();
	
	/**
	 * @return the number of chunks (TCP) or packets (RUDP) not yet sent or acknowledged, or -1
	 */
	int getUnSendNum();
	
	boolean setTimer(int event, int milliseconds, Object data, boolean oneShot);
	
	boolean killTimer(int event);
	
	/**
	 * onUnrecvTimer is called every milliseconds while nothing is received.
	 */
	boolean setUnrecvTimer(int milliseconds);
	
	boolean setUnsendTimer(int milliseconds);
	
	boolean killUnrecvTimer();
	
	boolean killUnsendTimer();
	
	SocketAddress getLocalAddress();
	
	SocketAddress getRemoteAddress();
	
	int getReceiveBufferSize();
	
	int getSendBufferSize();
	
	void setReceiveBufferSize(int size);
	
	void setSendBufferSize(int size);
	
	Object getAttribute(String name);
	
	void setAttribute(String name, Object value);
}
