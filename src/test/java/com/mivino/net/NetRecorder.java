/*
 * Records calls to both a service listener and a session handler, for tests that wait on network
 * threads. Event text, accepted sessions and message text each go into their own blocking queue,
 * which tests poll with a 5-second limit. Bytes from stream receives are appended to one
 * ByteArrayOutputStream under its own lock and read back with awaitStream. The listener's
 * onChannel* methods mirror the handler overrides: connect, error and receive produce the same
 * records, and datagrams seen by the listener are not recorded. Two static helpers find a
 * currently unused TCP or UDP port on the machine.
 */
package com.mivino.net;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: records what a service listener or a session handler is told.
 */
class NetRecorder extends SGNetHandlerAdapter implements SGNetServiceListenter
{
	/**
	 * Entries such as "onConnect SUCCESS", built from the callback name and the error's string
	 * form.
	 */
	final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/**
	 * Sessions from onAccept, in accept order.
	 */
	final BlockingQueue<SGNetSession> accepted = new LinkedBlockingQueue<SGNetSession>();
	/** Datagrams and RUDP messages, as "cmd:text" or "from:text". */
	final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
	/**
	 * The buffer reference of each command message, queued in the same order as its text in
	 * messages, so tests poll both queues together.
	 */
	final BlockingQueue<byte[]> rudpData = new LinkedBlockingQueue<byte[]>();
	/**
	 * Every byte from stream receive callbacks; callbacks run on network threads, so all access
	 * locks on this object.
	 */
	final ByteArrayOutputStream stream = new ByteArrayOutputStream();

	/**
	 * Returns null after 5 seconds with no event, so an assertEquals on the result fails instead
	 * of hanging the test.
	 */
	String next() throws InterruptedException
	{
		return events.poll(5, TimeUnit.SECONDS);
	}

	String nextMessage() throws InterruptedException
	{
		return messages.poll(5, TimeUnit.SECONDS);
	}

	SGNetSession nextAccepted() throws InterruptedException
	{
		return accepted.poll(5, TimeUnit.SECONDS);
	}

	/** Waits until the stream holds n bytes and returns them as text. */
	String awaitStream(int n) throws InterruptedException
	{
		// Checks every 10 ms, 500 times (about 5 seconds); on timeout it returns whatever arrived,
		// so the caller's comparison shows the partial text.
		for (int i = 0; i < 500; ++i)
		{
			synchronized (stream)
			{
				if (stream.size() >= n)
					return stream.toString();
			}
			Thread.sleep(10);
		}
		synchronized (stream)
		{
			return stream.toString();
		}
	}

	/**
	 * Returns len, so every receive callback reports all delivered bytes as used.
	 */
	private int append(byte[] buf, int len)
	{
		synchronized (stream)
		{
			stream.write(buf, 0, len);
		}
		return len;
	}

	/**
	 * Lets the system pick a port through port 0, then closes the socket; the port is only likely
	 * to still be free when the test binds it.
	 */
	static int freeTcpPort() throws Exception
	{
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	static int freeUdpPort() throws Exception
	{
		DatagramSocket s = new DatagramSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * Queues the new session but adds no event text.
	 */
	public void onAccept(SGNetError error, SGNetSession acceptor, SGNetSession session)
	{
		accepted.add(session);
	}

	public void onChannelConnect(SGNetError error, SGNetSession session)
	{
		events.add("onChannelConnect " + error);
	}

	public void onChannelError(SGNetError error, SGNetSession session)
	{
		events.add("onChannelError " + error);
	}

	public void onChannelSend(SGNetError error, SGNetSession session)
	{
	}

	public int onChannelRecv(SGNetError error, SGNetSession session, byte[] buf, int len)
	{
		return append(buf, len);
	}

	public void onChannelRecv(SGNetError error, SGNetSession session, int cmd, byte[] buf, int len)
	{
		rudpData.add(buf);
		// Decodes with the platform default charset; the tests send ASCII text only.
		messages.add(cmd + ":" + new String(buf, 0, len));
	}

	/**
	 * Datagrams reported to the listener are ignored; only the handler's onReceiveFrom records
	 * "from:" text.
	 */
	public void onChannelRecvFrom(SGNetError error, SGNetSession session, byte[] buf, int len, SocketAddress remote)
	{
	}

	public void onChannelTimer(SGNetSession session, int event, Object data)
	{
	}

	public void onChannelUnrecvTimer(SGNetError error, SGNetSession session)
	{
	}

	public void onChannelUnsendTimer(SGNetError error, SGNetSession session)
	{
	}

	public void onTimer(int event, Object data)
	{
		events.add("onTimer " + event + " " + data);
	}

	@Override
	public void onConnect(SGNetError error, SGNetSession session)
	{
		events.add("onConnect " + error);
	}

	@Override
	public void onError(SGNetError error, SGNetSession session)
	{
		events.add("onError " + error);
	}

	@Override
	public int onReceive(SGNetError error, SGNetSession session, byte[] buf, int len)
	{
		return append(buf, len);
	}

	@Override
	public void onReceive(SGNetError error, SGNetSession session, int cmd, byte[] buf, int len)
	{
		rudpData.add(buf);
		messages.add(cmd + ":" + new String(buf, 0, len));
	}

	@Override
	public void onReceiveFrom(SGNetError error, SGNetSession session, byte[] buf, int len, SocketAddress remote)
	{
		messages.add("from:" + new String(buf, 0, len));
	}

	@Override
	public void onTimer(SGNetSession session, int event, Object data)
	{
		events.add("onTimer " + event + " " + data);
	}

	@Override
	public void onUnrecvTimer(SGNetError error, SGNetSession session)
	{
		// Includes the session id, so a test can tell which session's idle timer fired.
		events.add("onUnrecvTimer " + session.getId());
	}

	@Override
	public void onUnsendTimer(SGNetError error, SGNetSession session)
	{
		events.add("onUnsendTimer " + session.getId());
	}
}
