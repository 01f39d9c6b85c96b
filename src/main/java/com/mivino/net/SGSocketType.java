package com.mivino.net;

/**
 * Transport of a session.
 */
public enum SGSocketType
{
	TCP,
	UDP,
	RUDP
}
