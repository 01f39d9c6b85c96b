package com.mivino.net.p2p.structs;

/**
 * Proxy setting: eType is 0 none, 1 SOCKS4, 2 SOCKS5, 3 HTTP CONNECT, 4 HTTP tunnel.
 */
public class SGProxyInfo {
	public int eType = 0;
}
