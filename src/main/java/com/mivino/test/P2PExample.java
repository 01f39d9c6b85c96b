/*
 * Builds two peers, each owning its own SGDefaultP2PService and acting as that service's listener,
 * then drives the connection by hand from main. Latches hand events from the callback threads to
 * main: onP2PConnect releases one only on SUCCESS, and onP2PReceive releases one on any delivery.
 * Main waits on each latch for at most ten seconds. The calls run in a fixed order: connect, swap
 * net info, report delivery, wait for both connections, post receives, then send and wait for both
 * messages. The finally block stops both services, even when a wait times out.
 */
package com.mivino.test;

import com.mivino.ioframe.IOError;
import com.mivino.net.p2p.SGDefaultP2PService;
import com.mivino.net.p2p.SGP2PServiceListenter;
import com.mivino.net.p2p.SGP2PSession;
import com.mivino.net.p2p.structs.SGP2PStatus;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Example: two P2P services on 127.0.0.1, alice and bob, connect on channel 1 and send each other
 * a message. Each side's net info is handed to the other in-process, as the application's own
 * signalling would.
 */
public class P2PExample {
	static final int CHANNEL = 1;

	static class Peer implements SGP2PServiceListenter {
		final String name;
		final SGDefaultP2PService service = (SGDefaultP2PService) SGDefaultP2PService.factory.getService();
		final CountDownLatch connected = new CountDownLatch(1);
		final CountDownLatch received = new CountDownLatch(1);

		Peer(String name) {
			this.name = name;
			service.setListenter(this);
			// A false return aborts construction with an exception, so main never holds a peer
			// whose service did not start.
			if (!service.start(null, name, 0, 0)) {
				throw new IllegalStateException(name + " did not start");
			}
			service.createConnect();
		}

		public void onP2PConnect(IOError error, String remoteUser, int channelId, SGP2PSession session) {
			System.out.println(name + ": channel " + channelId + " to " + remoteUser + ": " + error);
			// A failed connect is only printed, so main then times out on this latch after ten
			// seconds.
			if (error == IOError.SUCCESS) {
				connected.countDown();
			}
		}

		public int onP2PReceive(IOError error, String remoteUser, int channelId, SGP2PSession session, byte[] buffer, int offset, int len) {
			System.out.println(name + " received from " + remoteUser + ": " + new String(buffer, offset, len));
			// Returning len consumes the whole delivery; the latch opens on the first message, and
			// later messages are only printed.
			received.countDown();
			return len;
		}

		public void onP2PError(IOError error, String remoteUser, int channelId, SGP2PSession session) {
			System.out.println(name + ": error " + error + " on channel " + channelId);
		}

		public void onP2PSend(IOError error, String remoteUser, int channelId, SGP2PSession session) {
		}

		public void onP2PTimer(String remoteUser, int channelId, SGP2PSession session, int event, Object data) {
		}

		public void onP2PUnrecvTimer(IOError error, String remoteUser, int channelId, SGP2PSession session) {
		}

		public void onP2PUnsendTimer(IOError error, String remoteUser, int channelId, SGP2PSession session) {
		}

		public void onProgress(String remoteUser, SGP2PStatus status) {
		}

		void send(String remoteUser, String message) {
			// Sends the message's default-charset bytes on the fixed channel; for example, "hello
			// bob" gives 9 bytes.
			service.P2PSend(remoteUser, CHANNEL, message.getBytes(), message.getBytes().length);
		}
	}

	static void await(CountDownLatch latch) throws InterruptedException {
		// await returns false on timeout, and the exception turns that into an exit from main
		// through the finally block.
		if (!latch.await(10, TimeUnit.SECONDS)) {
			throw new IllegalStateException("timed out");
		}
	}

	public static void main(String[] args) throws InterruptedException {
		Peer alice = new Peer("alice");
		Peer bob = new Peer("bob");
		try {
			// Both sides open channel 1 toward each other before any net info is exchanged.
			alice.service.P2PConnect("bob", CHANNEL, null, 0, null, 0);
			bob.service.P2PConnect("alice", CHANNEL, null, 0, null, 0);
			// Each side's info for this pair is read after its P2PConnect and handed across:
			// alice's goes to bob and bob's goes to alice.
			byte[] aliceInfo = alice.service.getLocalNetInfo("bob", CHANNEL);
			byte[] bobInfo = bob.service.getLocalNetInfo("alice", CHANNEL);
			bob.service.SetRemoteNetInfo("alice", CHANNEL, aliceInfo, aliceInfo.length, null, 0);
			alice.service.SetRemoteNetInfo("bob", CHANNEL, bobInfo, bobInfo.length, null, 0);
			// Only after both SetRemoteNetInfo calls is each side told that its own info was
			// delivered.
			alice.service.OnLocalNetInfoReceived("bob", CHANNEL);
			bob.service.OnLocalNetInfoReceived("alice", CHANNEL);

			await(alice.connected);
			await(bob.connected);
			// Receives are posted only after both connect latches have opened, and before either
			// side sends.
			alice.service.P2PPostReceive("bob", CHANNEL, 1);
			bob.service.P2PPostReceive("alice", CHANNEL, 1);
			alice.send("bob", "hello bob");
			bob.send("alice", "hello alice");
			await(alice.received);
			await(bob.received);
		} finally {
			// Both services are stopped on every path, including a timeout or a failed start of a
			// later step.
			alice.service.stop();
			bob.service.stop();
		}
	}
}
