package com.mivino.ioframe;

import java.net.SocketAddress;

/**
 * Callbacks of a session. They run on the service's threads, never under a pool lock.
 */
public interface IOHandler {
	
	void onAccept(IOError error, IOSession session, IOSession acceptSession);
	
	void onConnect(IOError error, IOSession session);
	
	void onError(IOError error, IOSession session);
	
	/**
	 * @return the number of bytes consumed; the rest stays buffered for the next postReceive
	 */
	int onReceive(IOError error, IOSession session, byte[] buffer, int offset, int len);
	
	int onReceiveRudp(IOError error, IOSession session, int cmd, byte[] buffer, int len);
	
	void onReceiveFrom(IOError error, IOSession session, byte[] buffer, int len, SocketAddress remote);
	
	void onSend(IOError error, IOSession session);
	
	void onTimer(IOSession session, int event, Object data);
	
	void onUnrecvTimer(IOError error, IOSession session);
	
	void onUnsendTimer(IOError error, IOSession session);
}
