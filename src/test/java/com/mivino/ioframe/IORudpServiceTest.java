/*
 * Each test instance takes two services from the factory and stops both afterwards. The first test
 * listens on an ephemeral port in one service and connects from the other. It checks in-order
 * delivery of small, large and empty commands, a reply, and a send without isArrived. It then
 * stops the server to show that a full send window still goes out with no acks, and checks that
 * sends fail before connect and after destroy. The second test shows that a RUDP connector cannot
 * be created when the third start argument is 0, while an acceptor still can be.
 */
package com.mivino.ioframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mivino.ioframe.IOSocketServiceTest.Recorder;
import com.mivino.net.SGAbstractNetRudpSession.UdpPackage;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Reliable UDP, started by IOSocketService.start(n, true, m), between two services on 127.0.0.1.
 */
public class IORudpServiceTest {
	
	private final IOService service = IOSocketService.factory.getIoService();
	private final IOService peer = IOSocketService.factory.getIoService();
	
	@After
	public void tearDown() {
		service.stop();
		peer.stop();
	}
	
	static boolean sendRudp(IOSession session, int cmd, String text, boolean isArrived) {
		// Sends text.length() bytes of getBytes(), which match for the texts used here.
		return session.sendRudp(cmd, text.getBytes(), 0, text.length(), isArrived);
	}
	
	@Test(timeout = 30000)
	public void rudpConnectAndSendBothWaysInOrder() throws Exception {
		assertTrue(service.start(1, true, 1));
		assertTrue(peer.start(1, true, 1));
		Recorder server = new Recorder();
		Recorder client = new Recorder();
		// Port 0 binds an ephemeral port, which the test reads back through portOf.
		IOSession acceptor = service.createIOSession(IOSessionType.IST_ACCEPT_RUDP, "127.0.0.1", 0, server, 0);
		assertTrue(acceptor.listen());
		IOSession session = peer.createIOSession(IOSessionType.IST_RUDP, null, 0, client, 0);
		// A session that is not connected refuses to send.
		assertFalse(sendRudp(session, 100, "early", true));
		
		assertTrue(session.connect(new InetSocketAddress("127.0.0.1", IOSocketServiceTest.portOf(acceptor))));
		// The key "true" means that Recorder's postReceive on the new RUDP session succeeded.
		Object[] accept = server.next("accept SUCCESS true");
		IOSession conn = (IOSession) accept[1];
		assertSame(acceptor, accept[2]);
		assertEquals(IOSessionType.IST_RUDP, conn.getType());
		assertSame(conn, service.getIOSession(conn.getID()));
		client.next("connect SUCCESS");
		
		// A 3000-byte payload sent after five small ones must still arrive whole, as one callback,
		// and in order.
		char[] large = new char[3000];
		Arrays.fill(large, 'x');
		String big = new String(large);
		for(int i = 0; i < 5; ++i) {
			assertTrue(sendRudp(session, 100 + i, "m" + i, true));
		}
		assertTrue(sendRudp(session, 110, big, true));
		for(int i = 0; i < 5; ++i) {
			assertSame(conn, server.next("rudp " + (100 + i) + " m" + i)[1]);
		}
		server.next("rudp 110 " + big);
		// An empty command is still delivered, with only its cmd.
		assertTrue(sendRudp(session, 111, "", true));
		server.next("rudp 111 ");
		
		assertTrue(sendRudp(conn, 200, "reply", true));
		assertSame(session, client.next("rudp 200 reply")[1]);
		// Even with isArrived false, this one arrives over loopback, and nothingWithin then shows
		// it arrives only once.
		assertTrue(sendRudp(session, 300, "once", false));
		server.next("rudp 300 once");
		server.nothingWithin(500);
		client.nothingWithin(0);
		
		// with no acks coming back, one pass of the send thread still sends a window of 30 packages
		service.stop();
		// Gives the stopped service time to close, so no acks come back.
		Thread.sleep(200);
		// 30 × 512 = 15360 bytes are queued in one call.
		assertTrue(sendRudp(session, 120, new String(new char[30 * 512]), true));
		UdpPackage last = ((IORudpConnectorSession) session).sendCtrl.lstSendBuffer.getLast();
		// Polls for up to about a second until the last queued package has been sent at least
		// once.
		for(int i = 0; (i < 100) && (last.sendCount == 0); ++i) {
			Thread.sleep(10);
		}
		assertTrue(last.sendCount > 0);
		
		// Once the session is destroyed it refuses sends.
		peer.destroyIOSession(session);
		assertFalse(sendRudp(session, 100, "late", true));
	}
	
	@Test(timeout = 10000)
	public void rudpConnectorNeedsAWorkerPool() throws Exception {
		assertTrue(service.start(1, true, 0));
		Recorder handler = new Recorder();
		// With 0 as the third start argument, createIOSession returns null for a connector, while
		// the acceptor still listens.
		assertNull(service.createIOSession(IOSessionType.IST_RUDP, null, 0, handler, 0));
		assertTrue(service.createIOSession(IOSessionType.IST_ACCEPT_RUDP, "127.0.0.1", 0, handler, 0).listen());
	}
}
