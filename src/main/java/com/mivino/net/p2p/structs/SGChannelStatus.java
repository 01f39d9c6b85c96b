package com.mivino.net.p2p.structs;

/**
 * Status of a transport or a channel. The ordinal goes on the wire in the net info and is compared
 * by order, so the order stays as written.
 */
public enum SGChannelStatus {
	CHANNEL_INIT,
	CHANNEL_CONNECT,
	CHANNEL_CONNECTING,
	CHANNEL_CONNECTING_UDP,
	CHANNEL_CONNECTED,
	CHANNEL_DISCONNECTED,
	CHANNEL_NULL
}
