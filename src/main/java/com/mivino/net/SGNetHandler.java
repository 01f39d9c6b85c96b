package com.mivino.net;

import java.net.SocketAddress;

/**
 * Callbacks for one session.
 */
public interface SGNetHandler
{
	void onConnect(SGNetError error, SGNetSession session);
	void onError(SGNetError error, SGNetSession session);
	void onSend(SGNetError error, SGNetSession session);
	/**
	 * fromWorkThread is true when the service's work thread calls, false from the selector thread.
	 */
	void onSend(SGNetError error, SGNetSession session, boolean fromWorkThread);
	/**
	 * Stream data; returns the bytes consumed, 0 to wait for more.
	 */
	int onReceive(SGNetError error, SGNetSession session, byte[] buf, int len);
	/**
	 * One whole RUDP message.
	 */
	void onReceive(SGNetError error, SGNetSession session, int cmd, byte[] buf, int len);
	/**
	 * The same message, with the count of messages still queued.
	 */
	void onReceive(SGNetError error, SGNetSession session, int cmd, byte[] buf, int len, int queued);
	void onReceiveFrom(SGNetError error, SGNetSession session, byte[] buf, int len, SocketAddress remote);
	void onTimer(SGNetSession session, int event, Object data);
	void onUnrecvTimer(SGNetError error, SGNetSession session);
	void onUnsendTimer(SGNetError error, SGNetSession session);
}
