/*
 * Drives SGDefaultRudpService end to end over loopback: each test builds RudpPeer objects, each
 * with its own DatagramSocket and service, and checks behaviour through the events they record,
 * read back with next(name), where index 1 holds the error code and index 2 the session.
 * connectPair is the shared setup that leaves one connecting and one accepting session, and
 * tearDown closes whatever peers a test created. Some tests reach private state by reflection (a
 * session's last receive time, the service's lock) to force a timeout or a race that ordinary
 * traffic cannot produce within the test's time limit. The last two tests need no socket.
 */
package com.mivino.net.p2p.rudp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import com.mivino.lang.SGMemoryStream;
import com.mivino.lang.SGUByte;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;
import com.mivino.net.p2p.rudp.structs.SGRudpHeader;
import com.mivino.net.p2p.rudp.structs.SGRudpSYN;

/**
 * Two services on 127.0.0.1, each on its own DatagramSocket.
 */
public class SGDefaultRudpServiceTest {

	/**
	 * Created per test, either by connectPair or by the test itself; a test may create only one,
	 * so tearDown checks each for null before closing it.
	 */
	private RudpPeer a;
	private RudpPeer b;

	@After
	public void tearDown() {
		if (a != null) {
			a.close();
		}
		if (b != null) {
			b.close();
		}
	}

	/** B listens on channel 1, A connects; returns {A's session, B's session}. */
	private SGRudpSession[] connectPair() throws Exception {
		a = new RudpPeer();
		b = new RudpPeer();
		// B must be listening on channel 1 before A's SYN arrives, and accept is expected to
		// return true at once, before any peer connects.
		assertTrue(b.svc.createConnect().accept(new SGUByte((byte) 1)));
		SGRudpSession sa = a.connect(b);
		// The connect event must report success and carry, at index 2, the very object connect
		// returned, hence assertSame rather than equality.
		Object[] connect = a.next("connect");
		assertEquals(SGRudpError.RUDP_E_SUCCESS, connect[1]);
		assertSame(sa, connect[2]);
		// The accepting side gets its own new session in the event, with the channel at index 3;
		// it is returned second, so index 0 is the connecting session and index 1 the accepting
		// one.
		Object[] accept = b.next("accept");
		assertEquals(SGRudpError.RUDP_E_SUCCESS, accept[1]);
		assertEquals(1, ((SGUByte) accept[3]).valueOfUByte());
		return new SGRudpSession[] { sa, (SGRudpSession) accept[2] };
	}

	/**
	 * Builds counting text cut to exactly n characters, so every stretch differs and a lost,
	 * repeated or reordered piece changes the result; for n = 5 the loop stops at "0,1,2," (six
	 * characters) and returns "0,1,2".
	 */
	private static String text(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; sb.length() < n; i++) {
			sb.append(i).append(',');
		}
		return sb.substring(0, n);
	}

	@Test(timeout = 10000)
	public void startsStopsAndStartsAgain() throws Exception {
		// start returns false while the service is already active and stop returns false once it
		// is stopped; the last start and stop show that a stopped service can be started again.
		SGRudpService svc = SGDefaultRudpService.factory.getService();
		svc.setListenter(new SGRudpServiceListenterAdapter());
		assertTrue(svc.start());
		assertTrue(svc.isActive());
		assertFalse(svc.start());
		assertTrue(svc.stop());
		assertFalse(svc.isActive());
		assertFalse(svc.stop());
		assertTrue(svc.start());
		assertTrue(svc.stop());
	}

	@Test(timeout = 20000)
	public void connectsToAListener() throws Exception {
		connectPair();
	}

	@Test(timeout = 20000)
	public void connectWithNoAnswerReportsAnError() throws Exception {
		a = new RudpPeer();
		// Port 0 binds any free loopback port; this socket never answers, so A's SYNs go
		// unanswered.
		DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		try {
			SGRudpSession sa = a.svc.createConnect();
			// connect returns true although nobody will answer: the failure arrives later as a
			// connect event.
			assertTrue(sa.connect(RudpPeer.addr(silent.getLocalSocketAddress()), new SGUByte((byte) 1)));
			// the session gives up after 75 s without an answer; move its last receive back that far
			java.lang.reflect.Field f = SGDefaultRudpSession.class.getDeclaredField("m_lLastRecvTick");
			f.setAccessible(true);
			// 76000 ms puts the last receive one second past the 75 s limit, so the session's next
			// check finds it expired without the test waiting over a minute.
			f.setLong(sa, System.currentTimeMillis() - 76000);
			assertEquals(SGRudpError.RUDP_E_RETRANSMIT_TIMEOUT, a.next("connect")[1]);
			// a connect on channel 2 that crosses a SYN from the silent side, which then says nothing
			SGDefaultRudpSession sb = (SGDefaultRudpSession) a.svc.createConnect();
			assertTrue(sb.connect(RudpPeer.addr(silent.getLocalSocketAddress()), new SGUByte((byte) 2)));
			// Builds the silent side's own SYN by hand: a header carrying the SYN flag on channel
			// 2, then an SGRudpSYN with version VER_1, sent to A's socket so that it crosses the
			// SYN A already sent.
			SGMemoryStream os = new SGMemoryStream();
			os.init();
			SGRudpHeader hdr = new SGRudpHeader();
			hdr.ucFlags = new SGUByte((byte) SGRudpTypes.RUDPControlFlags.CF_SYN.value());
			hdr.ucChannelId = new SGUByte((byte) 2);
			hdr.serializeTo(os);
			SGRudpSYN syn = new SGRudpSYN();
			syn.nVer = (short) SGRudpTypes.VER.VER_1.value();
			os.writeBytes(syn.getBytes(), 0, SGRudpSYN.getSize());
			silent.send(new DatagramPacket(os.getData(), os.tell(), a.socket.getLocalSocketAddress()));
			// Polls until the crossing SYN has moved the session to SS_SYN_RCVD_ACTIVE, so the
			// ageing below hits that state and not the one before it.
			while (sb.GetStatus() != SGRudpTypes.RUDP_STATUS.SS_SYN_RCVD_ACTIVE) {
				Thread.sleep(10);
			}
			f.setLong(sb, System.currentTimeMillis() - 76000);
			Object[] connect = a.next("connect");
			// The test expects the same timeout error from this state, reported for the second
			// session.
			assertEquals(SGRudpError.RUDP_E_RETRANSMIT_TIMEOUT, connect[1]);
			assertSame(sb, connect[2]);
		} finally {
			silent.close();
		}
	}

	@Test(timeout = 20000)
	public void bothSidesConnectAtOnce() throws Exception {
		a = new RudpPeer();
		b = new RudpPeer();
		// each SYN is held until both sides have sent theirs, so the two SYNs cross
		a.held = Collections.synchronizedList(new ArrayList<DatagramPacket>());
		b.held = Collections.synchronizedList(new ArrayList<DatagramPacket>());
		SGRudpSession sa = a.connect(b);
		SGRudpSession sb = b.connect(a);
		// Gives both connect calls time to put their SYNs into the held lists; release then lets
		// them go, so each side gets the other's SYN after sending its own.
		Thread.sleep(20);
		a.release();
		b.release();
		assertEquals(SGRudpError.RUDP_E_SUCCESS, a.next("connect")[1]);
		assertEquals(SGRudpError.RUDP_E_SUCCESS, b.next("connect")[1]);
		// Data in both directions shows that both sessions really work after the crossed open,
		// beyond the success events.
		assertTrue(sa.send("ping".getBytes(), 0, 4, null));
		assertEquals("ping", b.awaitReceived(4));
		assertTrue(sb.send("pong".getBytes(), 0, 4, null));
		assertEquals("pong", a.awaitReceived(4));
	}

	@Test(timeout = 30000)
	public void sendsReliablyBothWays() throws Exception {
		SGRudpSession[] s = connectPair();
		// 40 * 572 = 22880 characters; the two leading x's in buf make the send start at offset 2,
		// so the receiver must get big exactly, without the prefix.
		String big = text(40 * 572);
		byte[] buf = ("xx" + big).getBytes();
		assertTrue(s[0].send(buf, 2, big.length(), null));
		assertEquals(SGRudpError.RUDP_E_SUCCESS, a.next("send")[1]);
		assertTrue(s[1].send("reply".getBytes(), 0, 5, null));
		assertTrue(b.awaitReceived(big.length()).equals(big));
		assertEquals("reply", a.awaitReceived(5));
		// Another 200 ms later the size of what B received still equals the text length, so no
		// duplicate or extra data turns up late.
		Thread.sleep(200);
		assertEquals(big.length(), b.received.size());
	}

	@Test(timeout = 20000)
	public void aPostedReceiveIsNoticedOnce() throws Exception {
		SGRudpSession[] s = connectPair();
		b.repost = false;
		assertTrue(s[0].send("a".getBytes(), 0, 1, null));
		assertEquals("a", b.awaitReceived(1));
		assertTrue(s[0].send("b".getBytes(), 0, 1, null));
		Thread.sleep(300);
		// "c" arrives after the receive that "b" meets is posted and before its notice is handled
		java.lang.reflect.Field f = SGDefaultRudpService.class.getDeclaredField("m_MyLock");
		f.setAccessible(true);
		java.util.concurrent.locks.ReentrantLock lock = (java.util.concurrent.locks.ReentrantLock) f.get(b.svc);
		// Holding the service's private lock from the test thread keeps the service from handling
		// the notice while c arrives and the receive is posted; unlock sits in finally so that a
		// failed assertion does not leave the service waiting on the lock.
		lock.lock();
		try {
			assertTrue(s[0].send("c".getBytes(), 0, 1, null));
			Thread.sleep(300);
			assertTrue(s[1].postReceive(1));
			Thread.sleep(300);
		} finally {
			lock.unlock();
		}
		assertEquals("abc", b.awaitReceived(3));
		Thread.sleep(300);
		// Three datagrams but two deliveries: the test expects the receive posted under the lock
		// to be reported once, even though c arrived while it was pending.
		assertEquals(2, b.deliveries);
	}

	@Test(timeout = 30000)
	public void recoversALostDatagram() throws Exception {
		SGRudpSession[] s = connectPair();
		a.dropData = 5;
		String big = text(20 * 572);
		PrintStream err = System.err;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		// Standard error goes into trace, with autoflush so that each printed line lands at once,
		// and is restored in finally; the check below fails, showing the whole trace, if any
		// "ASSERT failed" line was printed.
		System.setErr(new PrintStream(trace, true));
		try {
			assertTrue(s[0].send(big.getBytes(), 0, big.length(), null));
			assertTrue(b.awaitReceived(big.length()).equals(big));
		} finally {
			System.setErr(err);
		}
		// the SACKs that answer the data after the gap are read as sent
		assertFalse(trace.toString(), trace.toString().contains("ASSERT failed"));
	}

	@Test(timeout = 20000)
	public void sessionTimersReachTheirHandlerAndListener() throws Exception {
		SGRudpSession s = connectPair()[0];
		// With A also set as the session's handler, each session timer gives two events, one
		// through the service listener and one through the handler, both carrying the event number
		// and data, as in "7 data".
		s.setHandler(a);
		assertTrue(s.setTimer(7, 30, "data", true));
		assertEquals("7 data", a.next("listener timer")[3]);
		assertEquals("7 data", a.next("timer")[3]);
		// The idle timers fire after 100 ms without traffic and carry the session at index 2; each
		// is killed right away so that it adds no later events.
		assertTrue(s.setUnrecvTimer(100));
		assertSame(s, a.next("unrecv")[2]);
		assertTrue(s.killUnrecvTimer());
		assertTrue(s.setUnsendTimer(100));
		assertSame(s, a.next("unsend")[2]);
		assertTrue(s.killUnsendTimer());
		// Killed before its 30 ms have passed, timer 8 should never fire, which the empty queue at
		// the end confirms.
		assertTrue(s.setTimer(8, 30, "never", true));
		assertTrue(s.killTimer(8));
		// another session's timer with the same event number is its own
		SGRudpSession other = a.svc.createConnect();
		assertTrue(s.setTimer(9, 30, "mine", true));
		assertTrue(other.setTimer(9, 30, "other's", true));
		assertTrue(other.killTimer(9));
		assertEquals("9 mine", a.next("listener timer")[3]);
		assertEquals("9 mine", a.next("timer")[3]);
		// After clearing, 300 ms without events: the test expects the killed timers to stay silent
		// and timers 7 and 9, set with true, to fire only once.
		a.events.clear();
		Thread.sleep(300);
		assertNull(a.events.poll());
	}

	@Test(timeout = 30000)
	public void idleTimersComeBackAfterTraffic() throws Exception {
		SGRudpSession[] s = connectPair();
		assertTrue(s[0].setUnrecvTimer(200));
		assertTrue(s[0].setUnsendTimer(200));
		Thread.sleep(100);
		// traffic part-way through the period: the timers wait for the rest of it
		assertTrue(s[0].send("ping".getBytes(), 0, 4, null));
		assertTrue(s[1].send("pong".getBytes(), 0, 4, null));
		assertEquals("pong", a.awaitReceived(4));
		// Clearing first means next can only be satisfied by firings after the traffic, so the
		// timers were restarted by the traffic rather than cancelled by it.
		a.events.clear();
		a.next("unrecv");
		a.next("unsend");
	}

	@Test(timeout = 20000)
	public void closeReachesThePeerAndBothSessionsGoAway() throws Exception {
		SGRudpSession[] s = connectPair();
		s[0].setHandler(a);
		// Waiting for one firing of timer 5 shows that it is running before the close, so the
		// quiet period below tests that closing stops it.
		assertTrue(s[0].setTimer(5, 20, "t", false));
		a.next("timer");
		PrintStream err = System.err;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		System.setErr(new PrintStream(trace, true));
		try {
			assertTrue(s[0].close());
			Object[] error = b.next("error");
			assertEquals(SGRudpError.RUDP_E_REMOTE_DISCONNECT, error[1]);
			assertSame(s[1], error[2]);
			// After 300 ms the close has settled; clearing and then 200 ms with no events shows
			// that nothing, timer 5 included, fires for A's closed session.
			Thread.sleep(300);
			a.events.clear();
			Thread.sleep(200);
		} finally {
			System.setErr(err);
		}
		assertNull(a.events.poll());
		assertFalse(trace.toString(), trace.toString().contains("ASSERT failed"));
		// Both services return false from dispose, because the close has already freed the session
		// on each side.
		assertFalse(a.svc.dispose(s[0]));
		assertFalse(b.svc.dispose(s[1]));
	}

	@Test(timeout = 20000)
	public void givesASessionsAddressAndParams() throws Exception {
		SGRudpSession s = connectPair()[0];
		SGDefaultRudpService svc = (SGDefaultRudpService) a.svc;
		SGRudpAddrT remote = new SGRudpAddrT();
		assertTrue(svc.GetSocketAddrImp(s.getId(), remote, 0));
		assertEquals(b.socket.getLocalPort(), remote.getPort());
		assertTrue(svc.SetSocketOParamImp(s.getId(), "o"));
		assertTrue(svc.SetSocketLParamImp(s.getId(), 5));
		// One-element arrays serve as out parameters, which GetSocketParamImp fills with the
		// values set above.
		Object[] oParam = new Object[1];
		long[] lParam = new long[1];
		assertTrue(svc.GetSocketParamImp(s.getId(), oParam, lParam));
		assertEquals("o", oParam[0]);
		assertEquals(5, lParam[0]);
		// the session still sends to its peer
		assertTrue(s.send("x".getBytes(), 0, 1, null));
		assertEquals("x", b.awaitReceived(1));
	}

	@Test(timeout = 20000)
	public void disposeFreesASession() throws Exception {
		SGRudpSession[] s = connectPair();
		// A disposed session refuses to send, and disposing it a second time returns false.
		assertTrue(a.svc.dispose(s[0]));
		assertFalse(s[0].send("x".getBytes(), 0, 1, null));
		assertFalse(a.svc.dispose(s[0]));
	}

	@Test
	public void comparesSequencesAcrossTheWrap() {
		// From 0xFFFFFFF0 to 0x10 is 32 steps forward modulo 2^32, so the test expects the
		// numerically larger value to count as the earlier one.
		assertTrue(SGRudpCommonMethod.SEQ_LT(0xFFFFFFF0L, 0x10L));
		assertTrue(SGRudpCommonMethod.SEQ_GT(0x10L, 0xFFFFFFF0L));
		assertTrue(SGRudpCommonMethod.SEQ_LE(5, 5) && SGRudpCommonMethod.SEQ_GE(5, 5));
		assertFalse(SGRudpCommonMethod.SEQ_LT(5, 5));
		assertTrue(SGRudpCommonMethod.SEQ_LT(-65536, 10));
	}

	@Test
	public void oneAddressInTwoSpellingsIsOnePeer() {
		SGRudpCSockAddr x = new SGRudpCSockAddr();
		SGRudpCSockAddr y = new SGRudpCSockAddr();
		SGRudpAddrT ra = new SGRudpAddrT();
		// The two strings are the two forms in which InetSocketAddress prints an address, without
		// and with a host name; sharing IP, port and channel, they must be equal and hash alike.
		ra.ra_data = "/127.0.0.1:5000".getBytes();
		x.set(ra, new SGUByte((byte) 1));
		ra.ra_data = "localhost/127.0.0.1:5000".getBytes();
		y.set(ra, new SGUByte((byte) 1));
		assertEquals(x, y);
		assertEquals(x.hashCode(), y.hashCode());
		// Only the channel changes, and that alone makes the addresses unequal.
		y.set(ra, new SGUByte((byte) 2));
		assertFalse(x.equals(y));
		assertEquals("localhost", ra.getHostName());
		assertEquals(5000, ra.getPort());
	}
}
