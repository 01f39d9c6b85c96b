package com.mivino.net;

import java.net.SocketAddress;

/**
 * A TCP or UDP socket session of a socket service.
 */
abstract class SGAbstractNetSocketSession extends SGAbstractNetSession
{
	/**
	 * Receive threshold in bytes; 0 means not receiving.
	 */
	int noticeLen = 0;

	SGAbstractNetSocketSession(SGAbstractNetSocketService service, int id)
	{
		super(service, id);
	}

	abstract boolean connect0(SocketAddress target, long timeout);

	abstract boolean disconnect0();
}
