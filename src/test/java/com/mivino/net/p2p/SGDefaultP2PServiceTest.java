/*
 * Runs two SGDefaultP2PService instances against each other in one process, with the test passing
 * net info between them in place of signalling. setUp builds alice and bob through start, which
 * wires a Recorder both ways, starts the service and calls createConnect; tearDown stops both
 * after each test. A test opens a channel with one of the connect helpers (P2PConnect on both
 * sides, then exchange or the relay variant), then waits on the recorders. Callbacks arrive on the
 * services' own threads, so every check polls a recorder against a deadline instead of expecting
 * events at once. A few tests read package fields of SGRemoteUser or raw net-info bytes to see
 * state the public calls do not report.
 */
package com.mivino.net.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivino.ioframe.IOError;
import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGUShort;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;
import com.mivino.net.p2p.structs.SGChannelStatus;
import com.mivino.net.p2p.structs.SGChannelType;
import com.mivino.net.p2p.structs.SGP2PRelayInfo;
import com.mivino.net.p2p.structs.SGP2PSocketType;
import com.mivino.net.p2p.structs.SGP2PStatus;
import com.mivino.net.p2p.structs.SGRudpWorkStatus;
import com.mivino.net.p2p.structs.SGSYN_REQ;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.ProbeServer;
import stubs.TcpRelayServer;
import stubs.UdpRelayServer;

/**
 * The jobs of SGDefaultP2PService with two services, alice and bob, on 127.0.0.1, used as a caller
 * does: both connect, the test hands each side's net info to the other as the application's
 * signalling would, and the callbacks are recorded. The jobs that need servers outside the
 * library (the public-address probe, the UDP relay, the TCP fallbacks) use the stand-ins of stubs/.
 */
public class SGDefaultP2PServiceTest {
	static final int CH = 1;
	/**
	 * Used as a channel id: Recorder treats data on this id as datagrams, and
	 * datagramsOnTheUdpChannel expects a channel with this id to get a P2P_SOCKET_UDP socket.
	 */
	static final int UDP = SGChannelType.CHANNEL_UDP.value();

	/**
	 * Records each callback as text. Reliable data is collected per channel and the receive is
	 * posted again, as a receiver does. sendOnConnect, if set, is sent from the connect callback.
	 */
	static class Recorder implements SGP2PServiceListenter {
		/**
		 * Guarded by the Recorder's own monitor through add and has; code that clears it from
		 * outside locks the recorder first, because callbacks may still be adding.
		 */
		final List<String> events = new ArrayList<String>();
		/**
		 * Reliable bytes from every channel, appended in delivery order, so a comparison of the
		 * whole buffer shows loss, duplicates and misordering at once.
		 */
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		/**
		 * Set by start before the listener is registered, so a connect or receive callback can
		 * always call back into its own service.
		 */
		volatile SGDefaultP2PService service;
		/**
		 * Only ever checked for being above zero, so increments from several callback threads need
		 * no lock.
		 */
		volatile int sends = 0;
		volatile byte[] sendOnConnect;

		synchronized void add(String event) {
			events.add(event);
		}

		synchronized boolean has(String event) {
			return events.contains(event);
		}

		/**
		 * The text "connect <error> <user> <channel> <true|false>" is what bothConnected and the
		 * timeout test match; the send from inside the callback exercises sending before the
		 * channel's socket type is settled.
		 */
		public void onP2PConnect(IOError error, String remoteUser, int channelId, SGP2PSession session) {
			add("connect " + error + " " + remoteUser + " " + channelId + " " + (session != null));
			byte[] first = sendOnConnect;
			if (first != null) {
				service.P2PSend(remoteUser, channelId, first, first.length);
			}
		}

		public void onP2PError(IOError error, String remoteUser, int channelId, SGP2PSession session) {
			add("error " + error + " " + remoteUser + " " + channelId);
		}

		/**
		 * The test posts a single receive up front, so each reliable delivery posts the next one;
		 * without it only the first chunk would reach data.
		 */
		public int onP2PReceive(IOError error, String remoteUser, int channelId, SGP2PSession session, byte[] buffer, int offset, int len) {
			if (channelId == UDP) {
				add("udp " + remoteUser + " " + new String(buffer, offset, len));
				return len;
			}
			synchronized (data) {
				data.write(buffer, offset, len);
			}
			service.P2PPostReceive(remoteUser, channelId, 1);
			return len;
		}

		public void onP2PSend(IOError error, String remoteUser, int channelId, SGP2PSession session) {
			sends++;
		}

		public void onP2PTimer(String remoteUser, int channelId, SGP2PSession session, int event, Object data) {
			add("timer " + remoteUser + " " + channelId + " " + event + " " + data);
		}

		public void onP2PUnrecvTimer(IOError error, String remoteUser, int channelId, SGP2PSession session) {
			add("unrecv " + remoteUser + " " + channelId);
		}

		public void onP2PUnsendTimer(IOError error, String remoteUser, int channelId, SGP2PSession session) {
			add("unsend " + remoteUser + " " + channelId);
		}

		public void onProgress(String remoteUser, SGP2PStatus status) {
			add("progress " + remoteUser + " " + status);
		}
	}

	SGDefaultP2PService alice;
	SGDefaultP2PService bob;
	final Recorder aliceEvents = new Recorder();
	final Recorder bobEvents = new Recorder();

	/**
	 * Used for alice, bob and the extra carol of startBindsAndStopEnds; the listener is in place
	 * before start, so no early callback is lost.
	 */
	static SGDefaultP2PService start(String user, Recorder recorder) {
		SGDefaultP2PService service = (SGDefaultP2PService) SGDefaultP2PService.factory.getService();
		recorder.service = service;
		service.setListenter(recorder);
		assertTrue(service.start(null, user, 0, 0));
		service.createConnect();
		return service;
	}

	/**
	 * Polls every 20 ms and returns false at the deadline instead of failing, so callers can
	 * assert that an event did not happen as well as that it did.
	 */
	static boolean waitFor(Recorder recorder, String event, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!recorder.has(event)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	@Before
	public void setUp() {
		alice = start("alice", aliceEvents);
		bob = start("bob", bobEvents);
	}

	@After
	public void tearDown() {
		alice.stop();
		bob.stop();
	}

	// Both sides connect the channel and swap their net info
	void connect(int channelId) {
		assertTrue(alice.P2PConnect("bob", channelId, null, 0, null, 0));
		assertTrue(bob.P2PConnect("alice", channelId, null, 0, null, 0));
		exchange(channelId);
	}

	/**
	 * Each side stores the other's info with SetRemoteNetInfo, then both are told their own info
	 * was delivered; netInfoForAnUnknownPeerIsRefused shows the first step is refused unless that
	 * side called P2PConnect for the peer.
	 */
	void exchange(int channelId) {
		byte[] aliceInfo = alice.getLocalNetInfo("bob", channelId);
		byte[] bobInfo = bob.getLocalNetInfo("alice", channelId);
		assertTrue(bob.SetRemoteNetInfo("alice", channelId, aliceInfo, aliceInfo.length, null, 0));
		assertTrue(alice.SetRemoteNetInfo("bob", channelId, bobInfo, bobInfo.length, null, 0));
		assertTrue(alice.OnLocalNetInfoReceived("bob", channelId));
		assertTrue(bob.OnLocalNetInfoReceived("alice", channelId));
	}

	void connected(int channelId) throws InterruptedException {
		connect(channelId);
		bothConnected(channelId);
	}

	void bothConnected(int channelId) throws InterruptedException {
		// Matches Recorder's connect text for a successful connect that carries a session,
		// allowing 10 s per side.
		assertTrue(waitFor(aliceEvents, "connect SUCCESS bob " + channelId + " true", 10000));
		assertTrue(waitFor(bobEvents, "connect SUCCESS alice " + channelId + " true", 10000));
	}

	@Test(timeout = 10000)
	public void startBindsAndStopEnds() throws Exception {
		// Snapshot of live threads before carol starts; the set difference afterwards is taken as
		// the threads her start created.
		Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		SGDefaultP2PService carol = start("carol", new Recorder());
		started = difference(Thread.getAllStackTraces().keySet(), started);
		int port = ((InetSocketAddress) carol.getUdpSession().getLocalAddress()).getPort();
		assertTrue(port > 0);
		assertFalse(started.isEmpty());

		assertTrue(carol.stop());
		// A second stop reports false because the service is already stopped.
		assertFalse(carol.stop());
		for (Thread thread : started) {
			thread.join(2000);
			assertFalse(thread.getName(), thread.isAlive());
		}
		// Binding the same port again throws if stop left carol's UDP socket open.
		new DatagramSocket(port, InetAddress.getByName("127.0.0.1")).close();
	}

	static Set<Thread> difference(Set<Thread> all, Set<Thread> less) {
		Set<Thread> result = new HashSet<Thread>(all);
		result.removeAll(less);
		return result;
	}

	@Test(timeout = 10000)
	public void connectsDirectlyOverUdp() throws Exception {
		connected(CH);
		assertTrue(waitFor(aliceEvents, "progress bob P2P_STATUS_USE_DIRECT", 1000));
		assertTrue(waitFor(bobEvents, "progress alice P2P_STATUS_USE_DIRECT", 1000));
		assertEquals(SGP2PSocketType.P2P_SOCKET_RUDP, alice.GetP2P_SOCKETType("bob", CH));
	}

	@Test(timeout = 15000)
	public void connectsWhileAnotherUserAddedLaterWaits() throws Exception {
		assertTrue(alice.P2PConnect("bob", CH, null, 0, null, 0));
		assertTrue(alice.P2PConnect("carol", CH, null, 0, null, 0));
		assertTrue(bob.P2PConnect("alice", CH, null, 0, null, 0));
		exchange(CH);
		bothConnected(CH);
		exchangeData();
	}

	@Test(timeout = 20000)
	public void reliableDataArrivesOnceAndInOrder() throws Exception {
		connected(CH);
		assertTrue(alice.P2PPostReceive("bob", CH, 1));
		assertTrue(bob.P2PPostReceive("alice", CH, 1));

		// Byte i holds i mod 256, so any reordered or repeated chunk changes the compared array.
		byte[] big = new byte[5000];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) i;
		}
		assertTrue(alice.P2PSend("bob", CH, big, big.length));
		assertTrue(alice.P2PSend("bob", CH, "end".getBytes(), 3));
		assertTrue(bob.P2PSend("alice", CH, "pong".getBytes(), 4));

		byte[] expected = new byte[big.length + 3];
		System.arraycopy(big, 0, expected, 0, big.length);
		System.arraycopy("end".getBytes(), 0, expected, big.length, 3);
		long end = System.currentTimeMillis() + 10000;
		while (bobEvents.data.size() < expected.length && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// Waits a little longer after the expected length is reached so that a duplicate arriving
		// late is caught by the comparison.
		Thread.sleep(200);
		assertArrayEquals(expected, bobEvents.data.toByteArray());
		assertArrayEquals("pong".getBytes(), aliceEvents.data.toByteArray());
		assertTrue(aliceEvents.sends > 0);
	}

	@Test(timeout = 10000)
	public void datagramsOnTheUdpChannel() throws Exception {
		connected(UDP);
		assertEquals(SGP2PSocketType.P2P_SOCKET_UDP, bob.GetP2P_SOCKETType("alice", UDP));
		assertTrue(alice.P2PSend("bob", UDP, "hello".getBytes(), 5));
		assertTrue(waitFor(bobEvents, "udp alice hello", 2000));
	}

	@Test(timeout = 10000)
	public void socketTimersReachTheListener() throws Exception {
		connected(CH);
		assertTrue(alice.P2PSetSocketTimer("bob", CH, 7, 100, "data", true));
		// A timer with event 7 and data "data" comes back as "timer bob 1 7 data" through
		// onP2PTimer.
		assertTrue(waitFor(aliceEvents, "timer bob " + CH + " 7 data", 2000));

		assertTrue(alice.P2PSetUnrecvTimer("bob", CH, 200));
		assertTrue(alice.P2PSetUnsendTimer("bob", CH, 200));
		assertTrue(waitFor(aliceEvents, "unrecv bob " + CH, 2000));
		assertTrue(waitFor(aliceEvents, "unsend bob " + CH, 2000));

		// Both 300 ms timers are killed at once; sleeping 600 ms, twice their delay, gives a
		// missed kill time to fire.
		assertTrue(bob.P2PSetSocketTimer("alice", CH, 8, 300, "late", true));
		assertTrue(bob.P2PSetUnrecvTimer("alice", CH, 300));
		assertTrue(bob.P2PKillSocketTimer("alice", CH, 8));
		assertTrue(bob.P2PKillUnrecvTimer("alice", CH));
		Thread.sleep(600);
		assertFalse(bobEvents.has("timer alice " + CH + " 8 late"));
		assertFalse(bobEvents.has("unrecv alice " + CH));
	}

	@Test(timeout = 20000)
	public void closeAndOffline() throws Exception {
		connected(CH);
		exchangeData();

		PrintStream err = System.err;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		// The library's diagnostics are captured so the test can fail on an "ASSERT failed" line
		// printed while closing and going offline.
		System.setErr(new PrintStream(trace, true));
		try {
			assertTrue(alice.P2PClose("bob", CH));
			// The channel is already closed, so a second close is refused.
			assertFalse(alice.P2PClose("bob", CH));
			assertEquals(SGP2PSocketType.P2P_SOCKET_NONE, alice.GetP2P_SOCKETType("bob", CH));

			// After bob drops alice, her net info is refused as from an unknown peer and sends to
			// her fail until P2PConnect is called again.
			bob.remoteUserOffline("alice");
			byte[] info = alice.getLocalNetInfo("bob", CH);
			assertFalse(bob.SetRemoteNetInfo("alice", CH, info, info.length, null, 0));
			assertEquals(SGP2PSocketType.P2P_SOCKET_NONE, bob.GetP2P_SOCKETType("alice", CH));
			assertFalse(bob.P2PSend("alice", CH, "x".getBytes(), 1));

			// alice comes back: the same channel connects again and carries data
			synchronized (aliceEvents) {
				aliceEvents.events.clear();
			}
			synchronized (bobEvents) {
				bobEvents.events.clear();
			}
			// Only events were cleared, so bob's data still holds "ping" from exchangeData; "ping"
			// plus "again" is the 9 bytes the loop waits for.
			connected(CH);
			assertTrue(bob.P2PPostReceive("alice", CH, 1));
			assertTrue(alice.P2PSend("bob", CH, "again".getBytes(), 5));
			long end = System.currentTimeMillis() + 5000;
			while (bobEvents.data.size() < 9 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		} finally {
			System.setErr(err);
		}
		assertEquals("pingagain", bobEvents.data.toString());
		assertFalse(trace.toString(), trace.toString().contains("ASSERT failed"));
	}

	@Test(timeout = 10000)
	public void netInfoForAnUnknownPeerIsRefused() throws Exception {
		// bob never called P2PConnect for alice, so both of his calls are refused and neither
		// recorder gets any callback within the 500 ms.
		assertTrue(alice.P2PConnect("bob", CH, null, 0, null, 0));
		byte[] info = alice.getLocalNetInfo("bob", CH);
		assertFalse(bob.SetRemoteNetInfo("alice", CH, info, info.length, null, 0));
		assertFalse(bob.OnLocalNetInfoReceived("alice", CH));
		Thread.sleep(500);
		assertTrue(aliceEvents.events.isEmpty());
		assertTrue(bobEvents.events.isEmpty());
	}
	// The last eight bytes of the net info: the UDP transport's and the channel's status
	static SGChannelStatus[] statuses(SGDefaultP2PService service, String remoteUser) {
		byte[] info = service.getLocalNetInfo(remoteUser, CH);
		// The last 8 bytes are read as two unsigned ints, and each is used as an ordinal of
		// SGChannelStatus, so a value outside the enum throws ArrayIndexOutOfBoundsException.
		SGByteStream is = new SGByteStream(info, info.length - 8, 8, true);
		return new SGChannelStatus[] {SGChannelStatus.values()[(int) is.readUInt()], SGChannelStatus.values()[(int) is.readUInt()]};
	}

	@Test(timeout = 10000)
	public void channelStatusFollowsTheConnect() throws Exception {
		assertArrayEquals(new SGChannelStatus[] {SGChannelStatus.CHANNEL_NULL, SGChannelStatus.CHANNEL_NULL}, statuses(alice, "bob"));
		assertTrue(alice.P2PConnect("bob", CH, null, 0, null, 0));
		// A second connect to the same user and channel is refused.
		assertFalse(alice.P2PConnect("bob", CH, null, 0, null, 0));
		assertArrayEquals(new SGChannelStatus[] {SGChannelStatus.CHANNEL_INIT, SGChannelStatus.CHANNEL_INIT}, statuses(alice, "bob"));

		assertTrue(bob.P2PConnect("alice", CH, null, 0, null, 0));
		byte[] bobInfo = bob.getLocalNetInfo("alice", CH);
		assertTrue(alice.SetRemoteNetInfo("bob", CH, bobInfo, bobInfo.length, null, 0));
		// Storing bob's info alone leaves the channel in CHANNEL_INIT; it moves on only after
		// OnLocalNetInfoReceived in exchange.
		assertEquals(SGChannelStatus.CHANNEL_INIT, statuses(alice, "bob")[1]);
		exchange(CH);
		assertTrue(waitFor(aliceEvents, "connect SUCCESS bob " + CH + " true", 5000));
		assertArrayEquals(new SGChannelStatus[] {SGChannelStatus.CHANNEL_CONNECTED, SGChannelStatus.CHANNEL_CONNECTED}, statuses(alice, "bob"));

		assertTrue(alice.P2PClose("bob", CH));
		// Closing the channel resets only the channel's status; the UDP transport's status stays
		// CHANNEL_CONNECTED.
		assertArrayEquals(new SGChannelStatus[] {SGChannelStatus.CHANNEL_CONNECTED, SGChannelStatus.CHANNEL_NULL}, statuses(alice, "bob"));
	}

	@Test(timeout = 10000)
	public void aChannelThatDoesNotConnectTimesOut() throws Exception {
		assertTrue(alice.P2PConnect("bob", CH, null, 0, null, 0));
		// bob never connects, so after 300 ms the connect callback reports TIMEOUT, still with a
		// session, and sends on the channel fail.
		assertTrue(alice.P2PSetChannelTimeout("bob", CH, 300));
		assertTrue(waitFor(aliceEvents, "connect TIMEOUT bob " + CH + " true", 3000));
		assertFalse(alice.P2PSend("bob", CH, "x".getBytes(), 1));
	}

	@Test(timeout = 20000)
	public void theTickGoesOnWhileUsersAreAdded() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		System.setErr(new PrintStream(trace, true));
		try {
			// Adds 20000 users from the test thread while the service's tick runs on its own; any
			// exception printed to stderr fails the test.
			for (int i = 0; i < 20000; i++) {
				assertTrue(alice.P2PConnect("user" + i, CH, null, 0, null, 0));
			}
		} finally {
			System.setErr(err);
		}
		assertFalse(trace.toString(), trace.toString().contains("Exception"));
	}

	@Test(timeout = 10000)
	public void sessionIdsTakenAtOnceDiffer() throws Exception {
		// 8 threads take 200000 ids each; after sorting, any two equal ids sit next to each other,
		// so comparing neighbours finds every duplicate.
		final int[] ids = new int[8 * 200000];
		Thread[] threads = new Thread[8];
		for (int t = 0; t < threads.length; t++) {
			final int from = t * 200000;
			threads[t] = new Thread() {
				public void run() {
					for (int i = from; i < from + 200000; i++) {
						ids[i] = SGDefaultP2PService.createSessionId(0);
					}
				}
			};
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		Arrays.sort(ids);
		for (int i = 1; i < ids.length; i++) {
			assertTrue(ids[i - 1] != ids[i]);
		}
	}

	@Test(timeout = 10000)
	public void netInfoIsReadBackAsWritten() {
		int port = ((InetSocketAddress) alice.getUdpSession().getLocalAddress()).getPort();
		assertTrue(bob.P2PConnect("alice", CH, null, 0, null, 0));
		byte[] info = alice.getLocalNetInfo("bob", CH);
		assertTrue(bob.SetRemoteNetInfo("alice", CH, info, info.length, null, 0));

		SGRemoteUser user = bob.FindRemoteUser("alice");
		// No probe gateway is set, so alice has no public address to send;
		// theProbeGivesThePublicAddress shows that one appears only after a probe.
		assertTrue(user.m_arrPeerPublic.isEmpty());
		assertFalse(user.m_arrPeerPrivate.isEmpty());
		for (SGRudpAddrT addr : user.m_arrPeerPrivate) {
			assertEquals(port, addr.getPort());
		}
	}

	/**
	 * A SYN request that carries only the two user names, which is all the direct handlers here
	 * are given.
	 */
	static SGSYN_REQ syn(String from, String to) {
		SGSYN_REQ req = new SGSYN_REQ();
		req.src_user = from;
		req.des_user = to;
		return req;
	}

	@Test(timeout = 10000)
	public void theSmallerNameCompletesADirectConnect() throws Exception {
		// The socket is only a bound loopback address to pass as the sender; the test sends
		// nothing through it.
		DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		try {
			InetSocketAddress from = (InetSocketAddress) peer.getLocalSocketAddress();
			assertTrue(alice.P2PConnect("bob", CH, null, 0, null, 0));
			assertTrue(bob.P2PConnect("alice", CH, null, 0, null, 0));
			SGRemoteUser aliceSide = alice.FindRemoteUser("bob");
			SGRemoteUser bobSide = bob.FindRemoteUser("alice");
			for (SGRemoteUser user : new SGRemoteUser[] {aliceSide, bobSide}) {
				// No net info is swapped in this test, so both records are forced into
				// CHANNEL_CONNECT and TryConnect is called directly.
				user.SetStatus("test", SGChannelStatus.CHANNEL_CONNECT);
				user.TryConnect();
			}

			// alice sorts before bob: on her side a SYN alone completes the connect and marks it
			// direct.
			aliceSide.OnDirectRecvSynReq(syn("bob", "alice"), from);
			assertEquals(SGChannelStatus.CHANNEL_CONNECTED, aliceSide.m_eStatus);
			assertTrue(aliceSide.m_bDirect);
			assertTrue(waitFor(aliceEvents, "progress bob P2P_STATUS_USE_DIRECT", 1000));

			// On bob's side the same SYN leaves the channel CHANNEL_CONNECTING until an alive
			// request arrives, and that request sets the remote address to its sender.
			bobSide.OnDirectRecvSynReq(syn("alice", "bob"), from);
			assertEquals(SGChannelStatus.CHANNEL_CONNECTING, bobSide.m_eStatus);
			bobSide.OnDirectRecvAliveReq(syn("alice", "bob"), from);
			assertEquals(SGChannelStatus.CHANNEL_CONNECTED, bobSide.m_eStatus);
			assertEquals(from, bobSide.m_addrRemote);
		} finally {
			peer.close();
		}
	}

	/**
	 * eRelay 0 selects the UDP relay and 1 the TCP relay in these tests; the address is stored in
	 * the "/host:port" text form that SocketAddress.toString gives, with ra_len set to its byte
	 * count.
	 */
	static SGP2PRelayInfo relay(int eRelay, int port) {
		SGP2PRelayInfo relay = new SGP2PRelayInfo();
		relay.eRelay = eRelay;
		relay.addrRelay = new SGRudpAddrT();
		relay.addrRelay.ra_data = ("/127.0.0.1:" + port).getBytes();
		relay.addrRelay.ra_type = new SGUShort();
		relay.addrRelay.ra_len = new SGUShort((short) relay.addrRelay.ra_data.length);
		relay.szSrcAuth = "";
		relay.szDesAuth = "";
		return relay;
	}

	/**
	 * Binds an ephemeral port and frees it again, leaving a port number where, barring reuse by
	 * another socket, nothing listens.
	 */
	static int deadPort() throws Exception {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		socket.close();
		return socket.getLocalPort();
	}

	// The net info with no UDP address, as from a peer that UDP cannot reach; with deadPort above
	// 0 its TCP address points to a port where nothing listens
	static byte[] withoutUdp(byte[] info, int deadPort) {
		// The info starts with two lists, each a count byte followed by that many 7-byte entries;
		// with counts 1 and 2, for example, at goes 1+7=8 and then 8+1+14=23.
		int at = 1 + 7 * info[0];
		at += 1 + 7 * info[at];
		// The first two bytes of the result stay 0, the two lists now empty, and the remaining
		// bytes follow unchanged.
		byte[] result = new byte[2 + info.length - at];
		System.arraycopy(info, at, result, 2, info.length - at);
		assertEquals(1, result[2]);
		if (deadPort > 0) {
			// The rest begins with a count of 1, so its single entry occupies bytes 3 to 9, and
			// bytes 8 and 9 hold its port high byte first; 50000 would be written as 0xC3, 0x50.
			result[8] = (byte) (deadPort >> 8);
			result[9] = (byte) deadPort;
		}
		return result;
	}

	// Both sides connect the channel with these relays and swap their net info stripped of the UDP addresses
	void connect(int channelId, SGP2PRelayInfo[] relays, int deadPort) {
		// Relays go to both P2PConnect and SetRemoteNetInfo; with no relays and deadPort 0 the TCP
		// address is left as it is, so only direct TCP remains.
		int n = relays == null ? 0 : relays.length;
		assertTrue(alice.P2PConnect("bob", channelId, relays, n, null, 0));
		assertTrue(bob.P2PConnect("alice", channelId, relays, n, null, 0));
		byte[] aliceInfo = withoutUdp(alice.getLocalNetInfo("bob", channelId), deadPort);
		byte[] bobInfo = withoutUdp(bob.getLocalNetInfo("alice", channelId), deadPort);
		assertTrue(bob.SetRemoteNetInfo("alice", channelId, aliceInfo, aliceInfo.length, relays, n));
		assertTrue(alice.SetRemoteNetInfo("bob", channelId, bobInfo, bobInfo.length, relays, n));
		assertTrue(alice.OnLocalNetInfoReceived("bob", channelId));
		assertTrue(bob.OnLocalNetInfoReceived("alice", channelId));
	}

	// Reliable data both ways on CH
	void exchangeData() throws InterruptedException {
		// Both buffers must be empty beforehand, since the assertions compare the whole buffer
		// with "ping" and "pong".
		assertTrue(alice.P2PPostReceive("bob", CH, 1));
		assertTrue(bob.P2PPostReceive("alice", CH, 1));
		assertTrue(alice.P2PSend("bob", CH, "ping".getBytes(), 4));
		assertTrue(bob.P2PSend("alice", CH, "pong".getBytes(), 4));
		long end = System.currentTimeMillis() + 5000;
		while ((bobEvents.data.size() < 4 || aliceEvents.data.size() < 4) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals("ping", bobEvents.data.toString());
		assertEquals("pong", aliceEvents.data.toString());
	}

	@Test(timeout = 10000)
	public void theProbeGivesThePublicAddress() throws Exception {
		ProbeServer probe = new ProbeServer(0);
		probe.start();
		try {
			assertTrue(alice.setProbeGatewayAddressParam("127.0.0.1", probe.getPort()));
			assertEquals(new InetSocketAddress("127.0.0.1", probe.getPort()), alice.getGatewayAddress());
			byte[] info = alice.getLocalNetInfo("bob", CH);
			// Polls until the first count byte, the number of public entries, is no longer 0,
			// which happens only once the probe server has answered.
			while (info[0] == 0) {
				Thread.sleep(20);
				info = alice.getLocalNetInfo("bob", CH);
			}

			int port = ((InetSocketAddress) alice.getUdpSession().getLocalAddress()).getPort();
			assertEquals(1, info[0]);
			assertEquals(127, info[1]);
			assertEquals(1, info[4]);
			// The public entry's port, read high byte first from bytes 6 and 7, must equal alice's
			// own UDP port, since the probe sees her at 127.0.0.1.
			assertEquals(port, ((info[6] & 0xFF) << 8) | (info[7] & 0xFF));
			assertEquals(InetAddress.getByName("127.0.0.1").getHostName(), alice.GetPublicAddr());
		} finally {
			probe.close();
		}
	}

	@Test(timeout = 15000)
	public void connectsThroughTheUdpRelay() throws Exception {
		UdpRelayServer server = new UdpRelayServer(0);
		server.start();
		try {
			SGP2PRelayInfo[] relays = {relay(0, server.getPort())};
			int deadPort = deadPort();
			connect(CH, relays, deadPort);
			// Both the reliable channel and the UDP channel go through the relay; UDP addresses
			// are stripped and TCP points to a dead port, so the relay is the only path left.
			connect(UDP, relays, deadPort);
			bothConnected(CH);
			bothConnected(UDP);
			assertTrue(waitFor(aliceEvents, "progress bob P2P_STATUS_USE_UDP_RELAY", 1000));
			assertTrue(waitFor(bobEvents, "progress alice P2P_STATUS_USE_UDP_RELAY", 1000));
			assertTrue(!alice.FindRemoteUser("bob").m_bDirect);

			exchangeData();
			assertTrue(alice.P2PSend("bob", UDP, "hi".getBytes(), 2));
			assertTrue(bob.P2PSend("alice", UDP, "ho".getBytes(), 2));
			assertTrue(waitFor(bobEvents, "udp alice hi", 2000));
			assertTrue(waitFor(aliceEvents, "udp bob ho", 2000));
		} finally {
			server.close();
		}
	}

	@Test(timeout = 15000)
	public void connectsThroughTheUdpRelayWithAThreeByteConnId() throws Exception {
		// The second argument, 0x12344, is above 0xFFFF and so does not fit in two bytes.
		UdpRelayServer server = new UdpRelayServer(0, 0x12344);
		server.start();
		try {
			connect(CH, new SGP2PRelayInfo[] {relay(0, server.getPort())}, deadPort());
			bothConnected(CH);
			exchangeData();
		} finally {
			server.close();
		}
	}

	static int udpPort(SGDefaultP2PService service) {
		return ((InetSocketAddress) service.getUdpSession().getLocalAddress()).getPort();
	}

	// Through a UDP relay that passes the pair's RUDP datagrams on in another form, unwrapped as if
	// the relay sent them itself or under the next conn id, the reliable channel does not connect
	void rudpInAnotherFormIsDropped(final boolean unwrapped) throws Exception {
		final int[] ports = {udpPort(alice), udpPort(bob)};
		UdpRelayServer server = new UdpRelayServer(0) {
			protected void OnRecvFrom(byte[] buf, int len, InetSocketAddress from) throws IOException {
				// Anything that is not a relay_data1 datagram carrying p2p_rudp in byte 3 is
				// relayed normally, so the relay handshake still succeeds and the relay status is
				// reported.
				if (buf[0] != SGRudpWorkStatus.udpt_relay_data1.value() || buf[3] != SGRudpWorkStatus.udpt_p2p_rudp.value()) {
					super.OnRecvFrom(buf, len, from);
					return;
				}
				// Byte 1 is changed in both modes; when unwrapped, the first three bytes, byte 1
				// included, are cut off before sending anyway.
				buf[1]++;
				int at = unwrapped ? 3 : 0;
				// The datagram goes straight to the other peer's UDP port, chosen by comparing the
				// sender's port with alice's.
				int to = from.getPort() == ports[0] ? ports[1] : ports[0];
				m_socket.send(new DatagramPacket(buf, at, len - at, new InetSocketAddress(from.getAddress(), to)));
			}
		};
		server.start();
		try {
			connect(CH, new SGP2PRelayInfo[] {relay(0, server.getPort())}, deadPort());
			assertTrue(waitFor(aliceEvents, "progress bob P2P_STATUS_USE_UDP_RELAY", 5000));
			// Only the reliable connect is checked; 2 s without success counts as the altered
			// datagrams having been dropped.
			assertFalse(waitFor(aliceEvents, "connect SUCCESS bob " + CH + " true", 2000));
		} finally {
			server.close();
		}
	}

	@Test(timeout = 15000)
	public void rudpFromTheRelayWithoutItsConnIdIsDropped() throws Exception {
		rudpInAnotherFormIsDropped(true);
	}

	@Test(timeout = 15000)
	public void rudpFromTheRelayUnderAnotherConnIdIsDropped() throws Exception {
		rudpInAnotherFormIsDropped(false);
	}

	void connectedOverTcp() throws InterruptedException {
		bothConnected(CH);
		long end = System.currentTimeMillis() + 2000;
		// The connect callback can come before the socket type reads P2P_SOCKET_TCP, so the type
		// is polled for up to 2 s before the assertions.
		while ((alice.GetP2P_SOCKETType("bob", CH) != SGP2PSocketType.P2P_SOCKET_TCP
				|| bob.GetP2P_SOCKETType("alice", CH) != SGP2PSocketType.P2P_SOCKET_TCP) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(SGP2PSocketType.P2P_SOCKET_TCP, alice.GetP2P_SOCKETType("bob", CH));
		assertEquals(SGP2PSocketType.P2P_SOCKET_TCP, bob.GetP2P_SOCKETType("alice", CH));
	}

	@Test(timeout = 15000)
	public void fallsBackToDirectTcp() throws Exception {
		// With no relays and the real TCP address kept, the only path left after stripping UDP is
		// direct TCP; the timer check shows socket timers also work on that path.
		connect(CH, null, 0);
		connectedOverTcp();
		exchangeData();
		assertTrue(alice.P2PSetSocketTimer("bob", CH, 7, 100, "data", true));
		assertTrue(waitFor(aliceEvents, "timer bob " + CH + " 7 data", 2000));
	}

	// Data sent from the connect callback, before the socket's kind is settled, arrives
	@Test(timeout = 15000)
	public void sendsFromTheTcpConnectCallback() throws Exception {
		aliceEvents.sendOnConnect = "hi".getBytes();
		connect(CH, null, 0);
		connectedOverTcp();
		assertTrue(bob.P2PPostReceive("alice", CH, 1));
		long end = System.currentTimeMillis() + 2000;
		while (bobEvents.data.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals("hi", bobEvents.data.toString());
	}

	@Test(timeout = 15000)
	public void fallsBackToTheTcpRelay() throws Exception {
		TcpRelayServer server = new TcpRelayServer(0);
		server.start();
		try {
			// eRelay 1 points at the TCP relay stub, and the dead TCP port rules out direct TCP,
			// so the channel must go through the relay.
			connect(CH, new SGP2PRelayInfo[] {relay(1, server.getPort())}, deadPort());
			connectedOverTcp();
			exchangeData();
		} finally {
			server.close();
		}
	}
}
