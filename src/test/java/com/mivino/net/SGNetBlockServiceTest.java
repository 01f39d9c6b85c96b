/*
 * Runs the blocking service as a client. It exchanges TCP data on loopback with an NIO server,
 * sees a failed connect, and passes datagrams between two UDP channels. Services are kept in
 * fields so tearDown stops them after each test.
 */
package com.mivino.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class SGNetBlockServiceTest
{
	private SGNetService server;
	private SGNetService client;

	/**
	 * Stops whichever services the test started, even if it failed midway; a null field means the
	 * service was not started or is handled by the test.
	 */
	@After
	public void tearDown()
	{
		if (server != null)
			server.stopNet();
		if (client != null)
			client.stopNet();
	}

	/**
	 * The service listener recorder is unused here; channel events go to the handler each test
	 * sets on its channel.
	 */
	private void startClient()
	{
		client = SGNetBlockService.factory.getService();
		client.setListenter(new NetRecorder());
		assertTrue(client.startNet());
	}

	@Test(timeout = 20000)
	public void blockingClientExchangesDataWithNioServer() throws Exception
	{
		NetRecorder serverEvents = new NetRecorder();
		server = SGNetNioService.factory.getService();
		server.setListenter(serverEvents);
		assertTrue(server.startNet());
		int port = NetRecorder.freeTcpPort();
		// A non-null session means the server is listening on the chosen port.
		assertNotNull(server.accept("127.0.0.1", port));

		startClient();
		SGNetSession c = client.createChannel();
		NetRecorder clientEvents = new NetRecorder();
		c.setHandler(clientEvents);
		assertTrue(c.connect(new InetSocketAddress("127.0.0.1", port), 3000));
		// connect returned true at once; the outcome arrives later as the handler's onConnect
		// event.
		assertEquals("onConnect SUCCESS", clientEvents.next());
		// Each side posts a receive before data is sent, so both the server stream and the client
		// stream are recorded.
		assertTrue(c.postReceive(1));

		SGNetSession s = serverEvents.nextAccepted();
		assertTrue(s.postReceive(1));
		assertTrue(c.send("hello".getBytes(), 0, 5));
		assertEquals("hello", serverEvents.awaitStream(5));
		assertTrue(s.send("world".getBytes(), 0, 5));
		assertEquals("world", clientEvents.awaitStream(5));
		// a receive posted for more than the buffer holds waits for all of it
		assertTrue(c.postReceive(300000));
		byte[] big = new byte[300000];
		Arrays.fill(big, (byte)'a');
		assertTrue(s.send(big, 0, big.length));
		// The client stream is cumulative, so it must hold the earlier "world" followed by all
		// 300000 bytes.
		assertEquals("world" + new String(big), clientEvents.awaitStream(5 + big.length));

		// The peer's close is reported once
		assertTrue(server.dispose(s));
		// Disposing the server session reaches the client as onError FAIL, and 100 ms of silence
		// afterwards shows no second report.
		assertEquals("onError FAIL", clientEvents.next());
		Thread.sleep(100);
		assertTrue(clientEvents.events.isEmpty());
		assertTrue(client.dispose(c, true));
		// Disposing the client's own channel with true reports onError CALLBACK to its handler.
		assertEquals("onError CALLBACK", clientEvents.next());
	}

	@Test(timeout = 20000)
	public void connectToClosedPortReportsFailure() throws Exception
	{
		startClient();
		SGNetSession c = client.createChannel();
		NetRecorder clientEvents = new NetRecorder();
		c.setHandler(clientEvents);
		// freeTcpPort closed its socket, so nothing listens; connect still returns true, and the
		// failure arrives as an event.
		assertTrue(c.connect(new InetSocketAddress("127.0.0.1", NetRecorder.freeTcpPort()), 3000));
		assertEquals("onConnect FAIL", clientEvents.next());
	}

	@Test(timeout = 20000)
	public void udpSendToReachesSecondChannel() throws Exception
	{
		startClient();
		int p1 = NetRecorder.freeUdpPort();
		int p2 = NetRecorder.freeUdpPort();
		SGNetSession u1 = client.createUdpChannel("127.0.0.1", p1);
		SGNetSession u2 = client.createUdpChannel("127.0.0.1", p2);
		NetRecorder h1 = new NetRecorder();
		NetRecorder h2 = new NetRecorder();
		u1.setHandler(h1);
		u2.setHandler(h2);
		u1.postReceive(1);
		u2.postReceive(1);
		// sendTo returns the number of bytes sent, here 4.
		assertEquals(4, u1.sendTo(new InetSocketAddress("127.0.0.1", p2), "ping".getBytes(), 0, 4));
		assertEquals("from:ping", h2.nextMessage());
		assertEquals(4, u2.sendTo(new InetSocketAddress("127.0.0.1", p1), "pong".getBytes(), 0, 4));
		assertEquals("from:pong", h1.nextMessage());

		// Once connected to p2, a plain send reaches u2 and is still reported through
		// onReceiveFrom as "from:abc".
		assertTrue(u1.connectTo(new InetSocketAddress("127.0.0.1", p2)));
		assertTrue(u1.send("abc".getBytes(), 0, 3));
		assertEquals("from:abc", h2.nextMessage());
	}
}
