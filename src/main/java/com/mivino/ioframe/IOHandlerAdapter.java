/*
 * Lets a handler override only the callbacks it needs; the others do nothing.
 */
package com.mivino.ioframe;

import java.net.SocketAddress;

/**
 * Empty callbacks. The receive methods consume everything they are given.
 */
public class IOHandlerAdapter implements IOHandler {

	public void onAccept(IOError error, IOSession session, IOSession acceptSession) {
	}

	public void onConnect(IOError error, IOSession session) {
	}

	public void onError(IOError error, IOSession session) {
	}

	/**
	 * Returning len consumes every byte, so nothing stays buffered; a handler that keeps partial
	 * messages must return less.
	 */
	public int onReceive(IOError error, IOSession session, byte[] buffer, int offset, int len) {
		return len;
	}

	public int onReceiveRudp(IOError error, IOSession session, int cmd, byte[] buffer, int len) {
		return len;
	}

	public void onReceiveFrom(IOError error, IOSession session, byte[] buffer, int len, SocketAddress remote) {
	}

	public void onSend(IOError error, IOSession session) {
	}

	public void onTimer(IOSession session, int event, Object data) {
	}

	public void onUnrecvTimer(IOError error, IOSession session) {
	}

	public void onUnsendTimer(IOError error, IOSession session) {
	}
}
