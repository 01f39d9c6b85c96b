/*
 * Base for blocking sessions. put copies the caller's bytes into a thread-safe queue that the send
 * thread drains, and setNoticeLen sets, under the session's monitor, the threshold that recv0
 * reads.
 */
package com.mivino.net;

import java.net.SocketAddress;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

abstract class SGNetBlockSession extends SGAbstractNetSocketSession
{
	final Queue<byte[]> queueSend = new ConcurrentLinkedQueue<byte[]>();
	byte[] recvBuf = new byte[131072];
	int recvBuflen = 131072;
	int startpos = 0;
	
	public SGNetBlockSession(SGAbstractNetSocketService service, int sessionId)
	{
		super(service, sessionId);
	}
	
	public void put(byte[] buf, int offset, int len)
	{
		// The copy lets the caller reuse buf as soon as send returns.
		byte[] buffer = new byte[len];
		System.arraycopy(buf, offset, buffer, 0, len);
		queueSend.add(buffer);
	}
	
	boolean setNoticeLen(int len)
	{
		synchronized (this)
		{
			this.noticeLen = len;
		}
		return true;
	}
	
	abstract void send0(SGNetServiceListenter listenter);
	abstract void recv0(SGNetServiceListenter listenter);
	
	abstract int sendTo0(byte[] buf, int offset, int len, SocketAddress target);

	
	
}
