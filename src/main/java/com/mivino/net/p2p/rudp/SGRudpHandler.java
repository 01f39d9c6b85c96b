/*
 * A session's handler receives these events, and each call names the session it concerns. onRecv
 * alone answers with an int; the others return nothing.
 */
package com.mivino.net.p2p.rudp;

/**
 * Per-session events, called after the service listener.
 */
public interface SGRudpHandler {

	void onConnect(SGRudpError error, SGRudpSession session);

	void onError(SGRudpError error, SGRudpSession session);

	int onRecv(SGRudpError error, SGRudpSession session, byte[] buffer, int len);

	void onSend(SGRudpError error, SGRudpSession session);

	void OnTimer(SGRudpSession session, int event, Object data);
}
