/*
 * Exercises the NIO service over loopback. The TCP tests cover large sends and partly consumed
 * reads, and reads that go on while a large send backlog drains. Other tests cover failed and
 * timed-out connects, UDP sendTo and connected pairs, service and idle timers, and restart after
 * stop. Started services are kept in fields so tearDown stops them. Each test waits on NetRecorder
 * queues or streams rather than fixed delays where it can.
 */
package com.mivino.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class SGNetNioServiceTest
{
	private SGNetService server;
	private SGNetService client;

	@After
	public void tearDown()
	{
		if (server != null)
			server.stopNet();
		if (client != null)
			client.stopNet();
	}

	/**
	 * Creates an NIO service that reports to the given listener and asserts that it started.
	 */
	private static SGNetService start(NetRecorder listenter)
	{
		SGNetService service = SGNetNioService.factory.getService();
		service.setListenter(listenter);
		assertTrue(service.startNet());
		return service;
	}

	// A server accepting on a free port and a client channel connected to it
	private SGNetSession connectedClient(NetRecorder serverEvents, NetRecorder clientEvents) throws Exception
	{
		// Stores both services in fields so tearDown stops them; the client service gets a
		// throwaway recorder, and the channel's own events go to clientEvents.
		server = start(serverEvents);
		int port = NetRecorder.freeTcpPort();
		server.accept("127.0.0.1", port);
		client = start(new NetRecorder());
		SGNetSession c = client.createChannel();
		c.setHandler(clientEvents);
		// The connect result is not checked here; the onConnect SUCCESS assertion covers it.
		c.connect(new InetSocketAddress("127.0.0.1", port), 3000);
		assertEquals("onConnect SUCCESS", clientEvents.next());
		return c;
	}

	@Test(timeout = 20000)
	public void tcpServerAndClientExchangeDataAndStop() throws Exception
	{
		NetRecorder serverEvents = new NetRecorder();
		server = start(serverEvents);
		int port = NetRecorder.freeTcpPort();
		assertNotNull(server.accept("127.0.0.1", port));

		client = start(new NetRecorder());
		SGNetSession c = client.createChannel();
		NetRecorder clientEvents = new NetRecorder();
		c.setHandler(clientEvents);
		assertTrue(c.connect(new InetSocketAddress("127.0.0.1", port), 3000));
		assertEquals("onConnect SUCCESS", clientEvents.next());

		SGNetSession s = serverEvents.nextAccepted();
		assertNotNull(s);
		assertTrue(s.postReceive(1));
		assertTrue(c.postReceive(1));

		byte[] big = new byte[300000];
		Arrays.fill(big, (byte)'a');
		// A single send of 300000 bytes must reach the server stream whole and in order.
		assertTrue(c.send(big, 0, big.length));
		assertEquals(new String(big), serverEvents.awaitStream(big.length));
		assertTrue(s.send("world".getBytes(), 0, 5));
		assertEquals("world", clientEvents.awaitStream(5));

		assertTrue(client.dispose(c, true));
		assertEquals("onError CALLBACK", clientEvents.next());
		// After dispose the channel refuses to send.
		assertFalse(c.send("x".getBytes(), 0, 1));
		assertTrue(client.stopNet());
		// The first stopNet returns true and a second returns false; clearing client stops
		// tearDown from calling it again.
		assertFalse(client.stopNet());
		client = null;
	}

	@Test(timeout = 20000)
	public void acceptedSessionSendsBeforeItReceives() throws Exception
	{
		NetRecorder serverEvents = new NetRecorder();
		NetRecorder clientEvents = new NetRecorder();
		SGNetSession c = connectedClient(serverEvents, clientEvents);
		// Only the client posts a receive, so the accepted session sends without ever having
		// posted one.
		c.postReceive(1);

		SGNetSession s = serverEvents.nextAccepted();
		assertTrue(s.send("hello".getBytes(), 0, 5));
		assertEquals("hello", clientEvents.awaitStream(5));
	}

	@Test(timeout = 20000)
	public void readsGoOnWhileASendBacklogDrains() throws Exception
	{
		// A plain peer with backlog 1. Its reader thread drains everything, sums the bytes under
		// the drained lock, and writes "hello" once, on the read that crosses 1 MiB. For example,
		// a total going from 1048000 to 1049000 passes 1048576, while the previous total 1048000
		// is below it.
		final ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final long[] drained = new long[1];
		Thread reader = new Thread()
		{
			public void run()
			{
				try
				{
					Socket k = peer.accept();
					byte[] buf = new byte[65536];
					for (int n; (n = k.getInputStream().read(buf)) > 0;)
					{
						synchronized (drained)
						{
							drained[0] += n;
						}
						if (drained[0] >= 1 << 20 && drained[0] - n < 1 << 20)
							k.getOutputStream().write("hello".getBytes());
					}
					k.close();
				}
				catch (Exception e)
				{
				}
			}
		};
		reader.start();
		client = start(new NetRecorder());
		SGNetSession c = client.createChannel();
		final long[] drainedAtHello = new long[1];
		// Each receive overwrites drainedAtHello with the peer's total at that moment, so it holds
		// the peer's progress when the hello arrives.
		NetRecorder events = new NetRecorder()
		{
			@Override
			public int onReceive(SGNetError error, SGNetSession session, byte[] buf, int len)
			{
				synchronized (drained)
				{
					drainedAtHello[0] = drained[0];
				}
				return super.onReceive(error, session, buf, len);
			}
		};
		c.setHandler(events);
		c.connect(peer.getLocalSocketAddress(), 3000);
		assertEquals("onConnect SUCCESS", events.next());
		assertTrue(c.postReceive(1));
		// Gives the posted receive time to be registered before the send loop starts.
		Thread.sleep(100);
		byte[] chunk = new byte[4096];
		// Queues 16384 × 4096 bytes = 64 MiB; send results are ignored because only read progress
		// matters here.
		for (int i = 0; i < 16384; ++i)
			c.send(chunk, 0, chunk.length);
		assertEquals("hello", events.awaitStream(5));
		// The hello was handled before the peer had drained 4 MiB of the 64 MiB, so reads were
		// served while most of the backlog was still waiting.
		assertTrue(drainedAtHello[0] < 4 << 20);
		peer.close();
	}

	@Test(timeout = 20000)
	public void connectToClosedPortFails() throws Exception
	{
		client = start(new NetRecorder());
		SGNetSession c = client.createChannel();
		NetRecorder clientEvents = new NetRecorder();
		c.setHandler(clientEvents);
		assertTrue(c.connect(new InetSocketAddress("127.0.0.1", NetRecorder.freeTcpPort()), 3000));
		assertEquals("onConnect FAIL", clientEvents.next());
		// A channel whose connect failed refuses to send.
		assertFalse(c.send("x".getBytes(), 0, 1));
	}

	@Test(timeout = 20000)
	public void udpSendToAndConnectedPair() throws Exception
	{
		client = start(new NetRecorder());
		int p1 = NetRecorder.freeUdpPort();
		int p2 = NetRecorder.freeUdpPort();
		SGNetSession u1 = client.createUdpChannel("127.0.0.1", p1);
		SGNetSession u2 = client.createUdpChannel("127.0.0.1", p2);
		NetRecorder h1 = new NetRecorder();
		NetRecorder h2 = new NetRecorder();
		u1.setHandler(h1);
		u2.setHandler(h2);
		assertTrue(u1.postReceive(1));
		assertTrue(u2.postReceive(1));

		InetSocketAddress a1 = new InetSocketAddress("127.0.0.1", p1);
		InetSocketAddress a2 = new InetSocketAddress("127.0.0.1", p2);
		assertEquals(4, u1.sendTo(a2, "ping".getBytes(), 0, 4));
		assertEquals("from:ping", h2.nextMessage());

		assertTrue(u1.connectTo(a2));
		assertTrue(u2.connectTo(a1));
		// Once u1 is connected, sendTo returns -1, even for the address it is connected to.
		assertEquals(-1, u1.sendTo(a2, "no".getBytes(), 0, 2));
		assertTrue(u1.send("abc".getBytes(), 0, 3));
		// Connected UDP data comes through the stream receive callback, so it is read with
		// awaitStream, not as "from:" text.
		assertEquals("abc", h2.awaitStream(3));
		assertTrue(u2.send("def".getBytes(), 0, 3));
		assertEquals("def", h1.awaitStream(3));
	}

	@Test(timeout = 20000)
	public void bindingABusyUdpPortGivesNull() throws Exception
	{
		client = start(new NetRecorder());
		int p = NetRecorder.freeUdpPort();
		assertNotNull(client.createUdpChannel("127.0.0.1", p));
		// Binding the same UDP port twice returns null rather than throwing.
		assertNull(client.createUdpChannel("127.0.0.1", p));
	}

	@Test(timeout = 20000)
	public void serviceTimerReachesListenerAndStopsWhenKilled() throws Exception
	{
		NetRecorder events = new NetRecorder();
		client = start(events);
		assertTrue(client.setTimer(7, 30, "data", false));
		// The service timer reaches the listener's onTimer(event, data) with id 7 and data "data".
		assertEquals("onTimer 7 data", events.next());
		assertTrue(client.killTimer(7));
		// Waits 100 ms so a tick already in progress can land before clearing, then needs 200 ms
		// of silence to show the timer stopped.
		Thread.sleep(100);
		events.events.clear();
		Thread.sleep(200);
		assertTrue(events.events.isEmpty());
	}

	@Test(timeout = 20000)
	public void idleTimersFireForIdleSessionOnly() throws Exception
	{
		client = start(new NetRecorder());
		int p1 = NetRecorder.freeUdpPort();
		int p2 = NetRecorder.freeUdpPort();
		SGNetSession sender = client.createUdpChannel("127.0.0.1", p1);
		SGNetSession receiver = client.createUdpChannel("127.0.0.1", p2);
		NetRecorder senderEvents = new NetRecorder();
		NetRecorder receiverEvents = new NetRecorder();
		sender.setHandler(senderEvents);
		receiver.setHandler(receiverEvents);
		receiver.postReceive(1);
		assertTrue(sender.connectTo(new InetSocketAddress("127.0.0.1", p2)));
		// Both sessions get 300 idle timers in both directions; the sender sends every 20 ms for
		// about 900 ms and never receives, while the receiver never sends.
		for (SGNetSession s : new SGNetSession[] { sender, receiver })
		{
			assertTrue(s.setUnrecvTimer(300));
			assertTrue(s.setUnsendTimer(300));
		}
		for (int i = 0; i < 45; ++i)
		{
			sender.send("x".getBytes(), 0, 1);
			Thread.sleep(20);
		}
		// Stops the two timers expected to fire so no more events are added; each had several 300
		// ms periods in which to fire at least once.
		sender.killUnrecvTimer();
		receiver.killUnsendTimer();
		assertEquals("onUnrecvTimer " + sender.getId(), senderEvents.events.poll());
		assertEquals("onUnsendTimer " + receiver.getId(), receiverEvents.events.poll());
		// Any further events must be the same kind, which shows the sender's unsend timer and the
		// receiver's unrecv timer never fired while traffic flowed.
		for (String event : senderEvents.events)
			assertEquals("onUnrecvTimer " + sender.getId(), event);
		for (String event : receiverEvents.events)
			assertEquals("onUnsendTimer " + receiver.getId(), event);
	}

	@Test(timeout = 20000)
	public void stoppedServiceRestarts() throws Exception
	{
		client = start(new NetRecorder());
		assertTrue(client.stopNet());
		assertFalse(client.isActive());
		// The same service object starts again after stopNet and can both accept and connect.
		assertTrue(client.startNet());
		int port = NetRecorder.freeTcpPort();
		assertNotNull(client.accept("127.0.0.1", port));
		SGNetSession c = client.createChannel();
		NetRecorder events = new NetRecorder();
		c.setHandler(events);
		c.connect(new InetSocketAddress("127.0.0.1", port), 3000);
		assertEquals("onConnect SUCCESS", events.next());
	}

	@Test(timeout = 20000)
	public void partlyConsumedReadsKeepTheRest() throws Exception
	{
		// The receiver takes each whole length-prefixed message and asks for the rest of a long one
		NetRecorder serverEvents = new NetRecorder()
		{
			// Returns 0, so no bytes are taken at the listener level.
			public int onChannelRecv(SGNetError error, SGNetSession session, byte[] buf, int len)
			{
				return 0;
			}
		};
		NetRecorder clientEvents = new NetRecorder();
		SGNetSession c = connectedClient(serverEvents, clientEvents);
		// Each message is a 4-byte big-endian length followed by n bytes equal to (byte)n; five of
		// them use 20 + 170011 = 170031 bytes of the 200000 buffer.
		int[] sizes = { 1, 150000, 3, 20000, 7 };
		ByteBuffer out = ByteBuffer.allocate(200000);
		for (int size : sizes)
		{
			out.putInt(size);
			for (int i = 0; i < size; ++i)
				out.put((byte)size);
		}
		assertTrue(c.send(out.array(), 0, out.position()));
		// Lets all the data reach the server before the session's handler is set and a receive is
		// posted.
		Thread.sleep(200);

		final List<Integer> got = new ArrayList<Integer>();
		SGNetSession s = serverEvents.nextAccepted();
		s.setHandler(new SGNetHandlerAdapter()
		{
			@Override
			public int onReceive(SGNetError error, SGNetSession session, byte[] buf, int len)
			{
				int used = 0;
				// Takes only whole messages. For example, if a call held 65536 bytes, it would
				// take the first 5-byte message, find the header saying 150000 with only 65527
				// bytes after it, stop, and post a receive for 150004.
				while (len - used >= 4)
				{
					// ByteBuffer reads big-endian by default, matching putInt on the sending side.
					int n = ByteBuffer.wrap(buf, used, 4).getInt();
					if (len - used - 4 < n)
						break;
					int wrong = 0;
					for (int i = 0; i < n; ++i)
						if (buf[used + 4 + i] != (byte)n)
							wrong++;
					synchronized (got)
					{
						// A message with any byte not equal to (byte)n is recorded as -n, so the
						// list shows corruption as well as loss.
						got.add(wrong == 0 ? n : -n);
					}
					used += 4 + n;
				}
				// Asks for 4 bytes when no whole header remains, otherwise for the header plus the
				// next message's full length; returning used keeps the unconsumed tail for the
				// next call.
				session.postReceive(len - used < 4 ? 4 : 4 + ByteBuffer.wrap(buf, used, 4).getInt());
				return used;
			}
		});
		assertTrue(s.postReceive(1));
		for (int i = 0; i < 500 && got.size() < sizes.length; ++i)
			Thread.sleep(10);
		synchronized (got)
		{
			// Sizes in order, all positive, show that partial consumption lost, repeated and
			// reordered nothing.
			assertEquals(Arrays.asList(1, 150000, 3, 20000, 7), got);
		}
	}

	@Test(timeout = 20000)
	public void eachSessionKeepsItsOwnConnectTimers() throws Exception
	{
		NetRecorder serviceEvents = new NetRecorder();
		client = start(serviceEvents);
		// A listener whose accept queue is full drops new SYNs, so a connect to it stays pending
		ServerSocket full = new ServerSocket();
		// A backlog of 1; up to 8 plain sockets then connect with a 300 ms limit until one times
		// out, which fills the queue, and the sockets are kept open until finally.
		full.bind(new InetSocketAddress("127.0.0.1", 0), 1);
		List<Socket> queued = new ArrayList<Socket>();
		try
		{
			for (int i = 0; i < 8; ++i)
			{
				Socket k = new Socket();
				queued.add(k);
				k.connect(full.getLocalSocketAddress(), 300);
			}
		}
		catch (SocketTimeoutException e)
		{
		}
		int port = NetRecorder.freeTcpPort();
		assertNotNull(client.accept("127.0.0.1", port));
		try
		{
			NetRecorder[] events = new NetRecorder[4];
			for (int i = 0; i < 4; ++i)
			{
				SGNetSession c = client.createChannel();
				c.setHandler(events[i] = new NetRecorder());
				// Sessions 0 and 1 wait on the full listener with 500 and 900 ms timeouts;
				// sessions 2 and 3 connect to this service's own acceptor with an extra argument
				// of 600 and 900.
				if (i < 2)
					assertTrue(c.connect(full.getLocalSocketAddress(), 500 + 400 * i));
				else
					assertTrue(c.connect(new InetSocketAddress("127.0.0.1", port), 3000, 300 * i));
			}
			// The two pending connects time out as onError TIMEOUT, while the other two still
			// succeed, so one session's timers do not end another's connect.
			assertEquals("onError TIMEOUT", events[0].next());
			assertEquals("onError TIMEOUT", events[1].next());
			assertEquals("onConnect SUCCESS", events[2].next());
			assertEquals("onConnect SUCCESS", events[3].next());
			// The service listener hears onChannelError TIMEOUT exactly once per timed-out
			// session.
			assertEquals(2, Collections.frequency(serviceEvents.events, "onChannelError TIMEOUT"));
		}
		finally
		{
			for (Socket k : queued)
				k.close();
			full.close();
		}
	}
}
