/*
 * Each test instance creates two services and stops both in tearDown. Recorder turns every
 * callback into an Object[] whose first element is a text key and whose other elements are the
 * sessions or address involved. Tests assert the exact order of events with next and the absence
 * of events with nothingWithin. Listeners bind port 0, and portOf reads back the port chosen. The
 * cases cover TCP accept, connect and partial consumption, connecting to a closed port, UDP sendTo
 * and connected send, session and service timers, sends resetting the unsend timer, and timers
 * stopping when their session is destroyed.
 */
package com.mivino.ioframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mivino.util.SGMultipleTimerListenter;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs of IOSocketService on 127.0.0.1, reached through IOSocketService.factory as a caller
 * does. Client and server run in separate services, as two programs would.
 */
public class IOSocketServiceTest {
	
	private final IOService service = IOSocketService.factory.getIoService();
	private final IOService peer = IOSocketService.factory.getIoService();
	
	/**
	 * Records each callback as text with its arguments. onAccept asks the new session for data at
	 * once, as a server does, and sends it the greeting if there is one; onReceive consumes at most
	 * consume bytes.
	 */
	static class Recorder extends IOHandlerAdapter {
		/**
		 * Unbounded and thread-safe: IO threads fill it and the test thread drains it.
		 */
		final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
		/**
		 * Volatile because tests set it on their own thread and callbacks read it on IO threads;
		 * MAX_VALUE means every byte is consumed.
		 */
		volatile int consume = Integer.MAX_VALUE;
		volatile String greeting = null;
		
		public void onAccept(IOError error, IOSession session, IOSession acceptSession) {
			// postReceive runs first, and send runs only when a greeting is set; if either fails,
			// the key reads accept SUCCESS false.
			boolean isReady = session.postReceive(1) && ((greeting == null) || send(session, greeting));
			events.add(new Object[] {"accept " + error + " " + isReady, session, acceptSession});
		}
		
		public void onConnect(IOError error, IOSession session) {
			events.add(new Object[] {"connect " + error, session});
		}
		
		public void onError(IOError error, IOSession session) {
			events.add(new Object[] {"error " + error, session});
		}
		
		public int onReceive(IOError error, IOSession session, byte[] buffer, int offset, int len) {
			// Returning less than len leaves the rest buffered; for example, len 10 with consume 5
			// records and returns 5 bytes.
			int used = Math.min(len, consume);
			events.add(new Object[] {"receive " + new String(buffer, offset, used), session});
			return used;
		}
		
		public int onReceiveRudp(IOError error, IOSession session, int cmd, byte[] buffer, int len) {
			events.add(new Object[] {"rudp " + cmd + " " + new String(buffer, 0, len), session});
			return len;
		}
		
		public void onReceiveFrom(IOError error, IOSession session, byte[] buffer, int len, SocketAddress remote) {
			events.add(new Object[] {"from " + new String(buffer, 0, len), session, remote});
		}
		
		public void onSend(IOError error, IOSession session) {
			events.add(new Object[] {"send " + error, session});
		}
		
		public void onTimer(IOSession session, int event, Object data) {
			events.add(new Object[] {"timer " + event + " " + data, session});
		}
		
		public void onUnrecvTimer(IOError error, IOSession session) {
			events.add(new Object[] {"unrecv " + error, session});
		}
		
		public void onUnsendTimer(IOError error, IOSession session) {
			events.add(new Object[] {"unsend " + error, session});
		}
		
		Object[] next(String expected) throws InterruptedException {
			// Waits up to five seconds; a null result means no callback came, and the failure
			// message names the expected key.
			Object[] event = events.poll(5, TimeUnit.SECONDS);
			assertNotNull("no callback, expected " + expected, event);
			assertEquals(expected, event[0]);
			return event;
		}
		
		void nothingWithin(long milliseconds) throws InterruptedException {
			Object[] event = events.poll(milliseconds, TimeUnit.MILLISECONDS);
			// Fails with the unexpected key; with 0 ms it only checks what is already queued.
			assertNull(event == null ? null : "unexpected " + event[0], event);
		}
	}
	
	@After
	public void tearDown() {
		service.stop();
		peer.stop();
	}
	
	static int portOf(IOSession session) {
		return ((InetSocketAddress) session.getLocalAddress()).getPort();
	}
	
	static boolean send(IOSession session, String text) {
		// Sends text.length() bytes of getBytes(), which match for the ASCII texts used here.
		return session.send(text.getBytes(), 0, text.length());
	}
	
	@Test(timeout = 20000)
	public void tcpAcceptConnectAndReceiveBothWays() throws Exception {
		assertTrue(service.start(1, false, 0));
		assertTrue(peer.start(1, false, 0));
		Recorder server = new Recorder();
		Recorder client = new Recorder();
		// The server consumes only 5 bytes per delivery and greets each accepted session with
		// "hi".
		server.consume = 5;
		server.greeting = "hi";
		IOSession acceptor = service.createIOSession(IOSessionType.IST_ACCEPT_TCP, "127.0.0.1", 0, server);
		assertTrue(acceptor.listen());
		
		IOSession session = peer.createIOSession(IOSessionType.IST_TCP, client);
		assertTrue(session.connect(new InetSocketAddress("127.0.0.1", portOf(acceptor))));
		client.next("connect SUCCESS");
		Object[] accept = server.next("accept SUCCESS true");
		IOSession conn = (IOSession) accept[1];
		assertSame(acceptor, accept[2]);
		assertEquals(IOSessionType.IST_TCP, conn.getType());
		assertSame(conn, service.getIOSession(conn.getID()));
		// The completion of the greeting's send on the server side.
		server.next("send SUCCESS");
		
		// The greeting has already arrived, but it is delivered only once the client asks for
		// data.
		assertTrue(session.postReceive(2));
		client.next("receive hi");
		assertTrue(send(session, "helloworld"));
		client.next("send SUCCESS");
		// Only the first five bytes of "helloworld" are consumed.
		server.next("receive hello");
		// the 5 bytes not consumed stay buffered and come with the next request
		assertTrue(conn.postReceive(5));
		server.next("receive world");
		assertTrue(conn.postReceive(3));
		// A second request made before the first is served returns false.
		assertFalse(conn.postReceive(3));
		assertTrue(send(session, "abc"));
		client.next("send SUCCESS");
		server.next("receive abc");
		
		assertTrue(session.postReceive(1));
		// Destroying the server side ends the connection, so the client's pending receive reports
		// error FAIL.
		service.destroyIOSession(conn);
		client.next("error FAIL");
		// The destroyed session refuses further sends.
		assertFalse(send(conn, "x"));
	}
	
	@Test(timeout = 10000)
	public void tcpConnectToClosedPortFails() throws Exception {
		// Binds a loopback socket and closes it at once, to get a port where nothing is listening.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = closed.getLocalPort();
		closed.close();
		assertTrue(service.start(1, false, 0));
		Recorder client = new Recorder();
		IOSession session = service.createIOSession(IOSessionType.IST_TCP, client);
		// connect returns true because it only starts the attempt; the failure arrives later as a
		// callback.
		assertTrue(session.connect(new InetSocketAddress("127.0.0.1", port)));
		client.next("connect FAIL");
		// A session whose connect failed refuses postReceive.
		assertFalse(session.postReceive(1));
	}
	
	@Test(timeout = 10000)
	public void udpSendToAndConnectedSendReachBoundSession() throws Exception {
		assertTrue(service.start(1, false, 0));
		Recorder a = new Recorder();
		Recorder b = new Recorder();
		IOSession sa = service.createIOSession(IOSessionType.IST_UDP, "127.0.0.1", 0, a);
		IOSession sb = service.createIOSession(IOSessionType.IST_UDP, "127.0.0.1", 0, b);
		assertTrue(sb.postReceive(1));
		
		// sendTo returns the number of bytes sent, 4 for "ping"; the receiver also gets the
		// sender's bound address.
		assertEquals(4, sa.sendTo("127.0.0.1", portOf(sb), "ping".getBytes(), 0, 4));
		Object[] event = b.next("from ping");
		assertSame(sb, event[1]);
		assertEquals(sa.getLocalAddress(), event[2]);
		
		// a connected session sends with send and receives through onReceive
		assertTrue(sa.postReceive(1));
		// sa's receive is posted before the connect, and each session names the other's bound
		// address.
		assertTrue(sa.connect(sb.getLocalAddress()));
		assertTrue(sb.connect(sa.getLocalAddress()));
		assertTrue(send(sb, "pong"));
		a.next("receive pong");
		
		service.destroyIOSession(sa);
		// sendTo on a destroyed session returns -1.
		assertEquals(-1, sa.sendTo(sb.getLocalAddress(), "x".getBytes(), 0, 1));
	}
	
	@Test(timeout = 10000)
	public void sessionTimerAndIdleTimersFire() throws Exception {
		assertTrue(service.start(1, false, 0));
		Recorder r = new Recorder();
		IOSession session = service.createIOSession(IOSessionType.IST_UDP, "127.0.0.1", 0, r);
		// Timer 7 fires after 50 ms and carries "data".
		assertTrue(session.setTimer(7, 50, "data", true));
		r.next("timer 7 data");
		assertTrue(session.setUnrecvTimer(100));
		// With no traffic, the 100 ms idle timer reports SUCCESS.
		r.next("unrecv SUCCESS");
		assertTrue(session.killUnrecvTimer());
		assertTrue(session.setUnsendTimer(100));
		r.next("unsend SUCCESS");
		assertTrue(session.killUnsendTimer());
		// Silence for 300 ms also shows that timer 7 did not fire again.
		r.nothingWithin(300);
		
		final BlockingQueue<String> fired = new LinkedBlockingQueue<String>();
		// The service-level timer takes its own listener, which receives the eventId and all three
		// parameters.
		assertTrue(service.setTimer(3, 50, "data", "param", 9, true, new SGMultipleTimerListenter() {
			public void timerEvent(long eventId, Object oParam1, Object oParam2, long lParam) {
				fired.add(eventId + " " + oParam1 + " " + oParam2 + " " + lParam);
			}
		}));
		assertEquals("3 data param 9", fired.poll(5, TimeUnit.SECONDS));
	}
	
	@Test(timeout = 10000)
	public void unsendTimerWaitsWhileSendingAndRepeatsWhileIdle() throws Exception {
		assertTrue(service.start(1, false, 0));
		Recorder r = new Recorder();
		IOSession session = service.createIOSession(IOSessionType.IST_UDP, "127.0.0.1", 0, r);
		IOSession sink = service.createIOSession(IOSessionType.IST_UDP, "127.0.0.1", 0, new Recorder());
		// The unsend timer is 500 ms while a send goes out every 50 ms for about 600 ms; it fires
		// only after the sends stop, and then fires again after another idle period.
		assertTrue(session.setUnsendTimer(500));
		for(int i = 0; i < 12; ++i) {
			assertEquals(1, session.sendTo(sink.getLocalAddress(), "x".getBytes(), 0, 1));
			Thread.sleep(50);
		}
		// Each sendTo restarted the idle clock, so nothing fired during the loop.
		assertTrue(r.events.isEmpty());
		r.next("unsend SUCCESS");
		r.next("unsend SUCCESS");
	}
	
	@Test(timeout = 10000)
	public void timersOfDestroyedSessionStop() throws Exception {
		assertTrue(service.start(1, false, 0));
		Recorder r = new Recorder();
		IOSession session = service.createIOSession(IOSessionType.IST_UDP, "127.0.0.1", 0, r);
		// Timer 8 carries no data, so its key reads null.
		assertTrue(session.setTimer(8, 30, null, false));
		r.next("timer 8 null");
		service.destroyIOSession(session);
		// Waits out and discards any event that raced with destroy, then requires 200 ms of
		// silence.
		Thread.sleep(50);
		r.events.clear();
		r.nothingWithin(200);
	}
}
