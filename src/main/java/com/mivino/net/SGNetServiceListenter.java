package com.mivino.net;

import java.net.SocketAddress;

/**
 * Callbacks for every session of a service; each is called before the session's handler.
 */
public interface SGNetServiceListenter
{
	/**
	 * A new session from an acceptor. Without a listener, NIO closes accepted sockets.
	 */
	void onAccept(SGNetError error, SGNetSession acceptor, SGNetSession session);
	void onChannelConnect(SGNetError error, SGNetSession session);
	void onChannelError(SGNetError error, SGNetSession session);
	void onChannelSend(SGNetError error, SGNetSession session);
	/**
	 * Stream data; returns the bytes consumed, 0 to wait for more.
	 */
	int onChannelRecv(SGNetError error, SGNetSession session, byte[] buf, int len);
	/**
	 * One whole RUDP message.
	 */
	void onChannelRecv(SGNetError error, SGNetSession session, int cmd, byte[] buf, int len);
	void onChannelRecvFrom(SGNetError error, SGNetSession session, byte[] buf, int len, SocketAddress remote);
	void onChannelTimer(SGNetSession session, int event, Object data);
	void onChannelUnrecvTimer(SGNetError error, SGNetSession session);
	void onChannelUnsendTimer(SGNetError error, SGNetSession session);
	void onTimer(int event, Object data);
}
