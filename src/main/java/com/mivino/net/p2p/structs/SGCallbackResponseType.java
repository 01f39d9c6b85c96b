package com.mivino.net.p2p.structs;

/**
 * Kinds of message on the service's callback queue; value() goes into SGMsg.message.
 */
public enum SGCallbackResponseType {
	Callback_OnConnect,
	Callback_OnConnectTcp,
	Callback_OnError,
	Callback_OnProcess,
	Callback_OnUdpConnect,
	Callback_OnUdpRecv;

	public int value() {
		return ordinal();
	}
}
