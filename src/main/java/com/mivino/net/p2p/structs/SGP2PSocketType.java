package com.mivino.net.p2p.structs;

/**
 * What carries a connected channel. TCP_SEND is a TCP channel whose connect callback is pending.
 */
public enum SGP2PSocketType {
	P2P_SOCKET_NONE,
	P2P_SOCKET_RUDP,
	P2P_SOCKET_UDP,
	P2P_SOCKET_TCP_SEND,
	P2P_SOCKET_TCP
}
