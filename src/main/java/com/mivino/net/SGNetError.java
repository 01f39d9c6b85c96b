package com.mivino.net;

/**
 * Result of a network operation, handed to the listener and handler callbacks.
 * SUCCESS must stay first: callers compare the ordinal with 0.
 */
public enum SGNetError
{
	SUCCESS,
	FAIL,
	TIMEOUT,
	CALLBACK
}
