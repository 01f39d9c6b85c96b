package com.mivino.net;

/**
 * Socket status reported with a socket error.
 */
public enum SGSocketStatus
{
	SS_ERROR
}
