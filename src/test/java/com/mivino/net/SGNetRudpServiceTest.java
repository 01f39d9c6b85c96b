/*
 * Tests reliable UDP sessions, first between two RUDP services and then between two NIO services
 * started with RUDP arguments. connectAndExchange connects a channel to an acceptor. It then
 * checks reliable messages in order, including a slice and an empty one, and an unreliable message
 * that is passed on without ordering. Other tests check that a window of packets goes out before
 * any acknowledgement, and that a connect with no acceptor fails. The last test shows that RUDP is
 * only available when it is enabled at start.
 */
package com.mivino.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class SGNetRudpServiceTest
{
	private SGNetService server;
	private SGNetService client;

	/**
	 * Stops the client before the server.
	 */
	@After
	public void tearDown()
	{
		if (client != null)
			client.stopNet();
		if (server != null)
			server.stopNet();
	}

	private static SGNetService startRudp(NetRecorder listenter)
	{
		SGNetService service = SGNetRudpService.factory.getService();
		service.setListenter(listenter);
		// The true flag is needed: rudpNeedsRudpAtStart shows plain startNet() returns false for
		// this service.
		assertTrue(service.startNet(true));
		return service;
	}

	/** Connects a client to an acceptor and checks ordered delivery both ways. */
	private void connectAndExchange(NetRecorder serverEvents) throws Exception
	{
		int port = NetRecorder.freeUdpPort();
		assertNotNull(server.acceptRudp("127.0.0.1", port));
		SGNetSession c = client.createRudpChannel(0);
		NetRecorder clientEvents = new NetRecorder();
		c.setHandler(clientEvents);
		// Sending before connect is refused.
		assertFalse(c.sendRudp(1, "early".getBytes(), 0, 5, true));
		assertTrue(c.connect(new InetSocketAddress("127.0.0.1", port), 5000));
		assertEquals("onConnect SUCCESS", clientEvents.next());
		SGNetSession s = serverEvents.nextAccepted();
		assertNotNull(s);

		byte[] big = new byte[3000];
		// Bytes follow i modulo 256, so a wrong offset or order changes the data.
		for (int i = 0; i < big.length; ++i)
			big[i] = (byte)i;
		assertTrue(c.sendRudp(1, "one".getBytes(), 0, 3, true));
		assertTrue(c.sendRudp(2, big, 0, big.length, true));
		// Sends the 1500-byte slice starting at offset 1000 of big.
		assertTrue(c.sendRudp(3, big, 1000, 1500, true));
		assertEquals("1:one", serverEvents.nextMessage());
		// Discards message 1's buffer so rudpData stays in step with messages.
		serverEvents.rudpData.poll();
		// Only the command is compared from the text, since binary data is checked through
		// rudpData.
		assertEquals("2", serverEvents.nextMessage().split(":")[0]);
		assertArrayEquals(big, serverEvents.rudpData.poll());
		assertEquals("3", serverEvents.nextMessage().split(":")[0]);
		byte[] part = new byte[1500];
		System.arraycopy(big, 1000, part, 0, 1500);
		assertArrayEquals(part, serverEvents.rudpData.poll());
		assertTrue(c.sendRudp(4, big, 0, 0, true));
		// A zero-length message is still delivered, as "4:" with an empty buffer.
		assertEquals("4:", serverEvents.nextMessage());
		assertEquals(0, serverEvents.rudpData.poll().length);
		Thread.sleep(300);
		// 300 ms with nothing more shows no message was delivered twice.
		assertTrue(serverEvents.messages.isEmpty());

		assertTrue(s.sendRudp(9, "back".getBytes(), 0, 4, true));
		// Offset 2 and length 4 of "->fast" give "fast"; false marks the unreliable message.
		assertTrue(s.sendRudp(10, "->fast".getBytes(), 2, 4, false));
		// the unreliable message is handed on at once, without ordering
		Set<String> back = new HashSet<String>();
		back.add(clientEvents.nextMessage());
		back.add(clientEvents.nextMessage());
		assertEquals(new HashSet<String>(Arrays.asList("9:back", "10:fast")), back);

		assertTrue(client.dispose(c, true));
		// Disposing the client channel reports onError FAIL to its handler.
		assertEquals("onError FAIL", clientEvents.next());
	}

	@Test(timeout = 30000)
	public void rudpConnectAcceptAndOrderedDelivery() throws Exception
	{
		NetRecorder serverEvents = new NetRecorder();
		server = startRudp(serverEvents);
		client = startRudp(new NetRecorder());
		connectAndExchange(serverEvents);
	}

	@Test(timeout = 30000)
	public void rudpHostedByNioService() throws Exception
	{
		NetRecorder serverEvents = new NetRecorder();
		server = SGNetNioService.factory.getService();
		server.setListenter(serverEvents);
		// An NIO service started with these argument lists hosts RUDP, so the same exchange must
		// pass.
		assertTrue(server.startNet(1, 0, true));
		client = SGNetNioService.factory.getService();
		client.setListenter(new NetRecorder());
		assertTrue(client.startNet(1, 0, 1, 0, 1));
		connectAndExchange(serverEvents);
	}

	@Test(timeout = 30000)
	public void rudpSendsAWholeWindowBeforeAnAck() throws Exception
	{
		server = startRudp(new NetRecorder());
		client = startRudp(new NetRecorder());
		int port = NetRecorder.freeUdpPort();
		server.acceptRudp("127.0.0.1", port);
		SGNetSession c = client.createRudpChannel(0);
		NetRecorder clientEvents = new NetRecorder();
		c.setHandler(clientEvents);
		assertTrue(c.connect(new InetSocketAddress("127.0.0.1", port), 5000));
		assertEquals("onConnect SUCCESS", clientEvents.next());
		// The server stops (its socket closes on its own thread); a plain socket on its port, once
		// free, counts what arrives and answers nothing
		server.stopNet();
		server = null;
		DatagramSocket quiet = null;
		for (long free = System.currentTimeMillis() + 2000; quiet == null;)
		{
			try
			{
				quiet = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
			}
			catch (BindException e)
			{
				// Gives up after 2 seconds and rethrows the BindException.
				if (System.currentTimeMillis() > free)
					throw e;
				Thread.sleep(10);
			}
		}
		try
		{
			quiet.setSoTimeout(200);
			// 65536 bytes must be split into many packets, which the plain socket receives but
			// never acknowledges.
			assertTrue(c.sendRudp(1, new byte[65536], 0, 65536, true));
			long end = System.currentTimeMillis() + 200;
			int n = 0;
			try
			{
				// Counts datagrams until the 200 ms window ends or 200 ms pass with none arriving.
				for (; System.currentTimeMillis() < end; ++n)
					quiet.receive(new DatagramPacket(new byte[2048], 2048));
			}
			catch (SocketTimeoutException e)
			{
			}
			// 128 packets wait: a window of them goes out at once, not one per 50 ms tick
			assertTrue(n > 20);
		}
		finally
		{
			quiet.close();
		}
	}

	@Test(timeout = 30000)
	public void rudpConnectWithoutAcceptorFails() throws Exception
	{
		client = startRudp(new NetRecorder());
		SGNetSession c = client.createRudpChannel(0);
		NetRecorder clientEvents = new NetRecorder();
		c.setHandler(clientEvents);
		// Nothing listens on the port, so the 500 ms connect ends as onConnect FAIL.
		assertTrue(c.connect(new InetSocketAddress("127.0.0.1", NetRecorder.freeUdpPort()), 500));
		assertEquals("onConnect FAIL", clientEvents.next());
	}

	@Test(timeout = 30000)
	public void rudpNeedsRudpAtStart() throws Exception
	{
		client = SGNetRudpService.factory.getService();
		assertFalse(client.startNet());
		SGNetService nio = SGNetNioService.factory.getService();
		assertTrue(nio.startNet());
		// An NIO service started without RUDP returns null for an RUDP channel; it is not kept in
		// a field, so it is stopped here.
		assertEquals(null, nio.createRudpChannel(0));
		nio.stopNet();
	}
}
