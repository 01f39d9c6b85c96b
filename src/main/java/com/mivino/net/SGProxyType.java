package com.mivino.net;

/**
 * Proxy kinds, in the order of the proxy type numbers 0..4.
 */
public enum SGProxyType
{
	PT_INVALID,
	PT_SOCKS4,
	PT_SOCKS5,
	PT_HTTPCONNECT,
	PT_HTTPTUNNEL
}
