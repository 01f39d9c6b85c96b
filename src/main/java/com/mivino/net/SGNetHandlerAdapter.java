/*
 * Implements every SGNetHandler callback with an empty body, so a subclass overrides only the
 * events it needs.
 */
package com.mivino.net;

import java.net.SocketAddress;

/**
 * A handler that does nothing; stream data is taken as consumed.
 */
public class SGNetHandlerAdapter implements SGNetHandler
{
	public void onConnect(SGNetError error, SGNetSession session)
	{
	}

	public void onError(SGNetError error, SGNetSession session)
	{
	}

	public void onSend(SGNetError error, SGNetSession session)
	{
	}

	public void onSend(SGNetError error, SGNetSession session, boolean fromWorkThread)
	{
	}

	public int onReceive(SGNetError error, SGNetSession session, byte[] buf, int len)
	{
		// Returning len reports the whole buffer as consumed; a subclass that parses stream data
		// must override this to return 0 when it needs more bytes.
		return len;
	}

	public void onReceive(SGNetError error, SGNetSession session, int cmd, byte[] buf, int len)
	{
	}

	public void onReceive(SGNetError error, SGNetSession session, int cmd, byte[] buf, int len, int queued)
	{
	}

	public void onReceiveFrom(SGNetError error, SGNetSession session, byte[] buf, int len, SocketAddress remote)
	{
	}

	public void onTimer(SGNetSession session, int event, Object data)
	{
	}

	public void onUnrecvTimer(SGNetError error, SGNetSession session)
	{
	}

	public void onUnsendTimer(SGNetError error, SGNetSession session)
	{
	}
}
