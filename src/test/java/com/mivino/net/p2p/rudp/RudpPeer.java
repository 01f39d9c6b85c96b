/*
 * Drives one SGRudpService over a real loopback socket: the service writes out through sendTo, and
 * a daemon reader thread passes every datagram it receives to onRecvFrom together with the
 * sender's address. Listener and handler callbacks append [name, error, session, extra] arrays to
 * events, which next consumes in order, dropping those of other names, while delivered bytes
 * accumulate in received for awaitReceived. Tests set dropData, held or repost to shape traffic,
 * and call close to stop the service and the socket, which also ends the reader.
 */
package com.mivino.net.p2p.rudp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.mivino.lang.SGUByte;
import com.mivino.lang.SGUShort;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;

/**
 * Test helper: one service on its own DatagramSocket at 127.0.0.1, wired the way a caller wires
 * it (sendTo writes to the socket, a reader thread hands datagrams to onRecvFrom). Records the
 * listener and handler events with the session, keeps receiving whatever arrives by posting a
 * new receive after each delivery, and closes a session that reports an error.
 */
class RudpPeer extends SGRudpServiceListenterAdapter implements SGRudpHandler {

	final DatagramSocket socket;
	final SGRudpService svc = SGDefaultRudpService.factory.getService();
	final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
	final ByteArrayOutputStream received = new ByteArrayOutputStream();
	/** The number of the outgoing data datagram (longer than 100 bytes) to drop; 0 drops none. */
	volatile int dropData = 0;
	/**
	 * Counts only outgoing datagrams longer than 100 bytes and starts at 1 for the first, so
	 * dropData 1 drops the first such datagram.
	 */
	private int dataSent = 0;
	/** Whether a delivery posts the next receive; the number of deliveries. */
	volatile boolean repost = true;
	volatile int deliveries = 0;
	/** While not null, outgoing datagrams wait here until release(). */
	volatile List<DatagramPacket> held = null;

	RudpPeer() throws IOException {
		socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		svc.setListenter(this);
		svc.start();
		Thread reader = new Thread() {
			@Override
			public void run() {
				// One buffer is reused for every datagram, so onRecvFrom has to be finished with
				// the bytes before the next receive overwrites them.
				byte[] buf = new byte[2048];
				while (!socket.isClosed()) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					try {
						socket.receive(p);
					} catch (IOException e) {
						// After close, the receive throws and the loop condition then ends the
						// thread; other receive errors just try again.
						continue;
					}
					svc.onRecvFrom(addr(p.getSocketAddress()), p.getData(), p.getOffset(), p.getLength());
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	static SGRudpAddrT addr(SocketAddress address) {
		SGRudpAddrT ra = new SGRudpAddrT();
		ra.ra_data = address.toString().getBytes();
		ra.ra_type = new SGUShort();
		ra.ra_len = new SGUShort((short) ra.ra_data.length);
		return ra;
	}

	SGRudpAddrT addr() {
		return addr(socket.getLocalSocketAddress());
	}

	SGRudpSession connect(RudpPeer to) {
		SGRudpSession session = svc.createConnect();
		// Every test connection uses channel 1.
		session.connect(to.addr(), new SGUByte((byte) 1));
		return session;
	}

	/** Waits for the next event of that name and returns it: name, error, session, extra. */
	Object[] next(String name) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		Object[] e;
		// A deadline already passed makes poll return null at once, so the wait ends with the
		// AssertionError after about 10 s in total.
		while ((e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (e[0].equals(name)) {
				return e;
			}
		}
		throw new AssertionError("no " + name);
	}

	String awaitReceived(int n) throws InterruptedException {
		// Waits at most 1000 times 10 ms and then returns whatever has arrived, even if it is
		// shorter than n.
		for (int i = 0; i < 1000; i++) {
			synchronized (received) {
				if (received.size() >= n) {
					break;
				}
			}
			Thread.sleep(10);
		}
		synchronized (received) {
			return received.toString();
		}
	}

	void release() throws IOException {
		List<DatagramPacket> h = held;
		// Cleared before the flush so that new sends go straight to the socket while the held ones
		// go out.
		held = null;
		synchronized (h) {
			for (DatagramPacket p : h) {
				socket.send(p);
			}
		}
	}

	void close() {
		svc.stop();
		socket.close();
	}

	private void add(String name, SGRudpError error, SGRudpSession session, Object extra) {
		events.add(new Object[] { name, error, session, extra });
	}

	@Override
	public SGRudpResult sendTo(SGRudpAddrT address, byte[] buffer, int offset, int len) {
		// The dropped datagram still reports success, so the service sees loss on the wire, not a
		// send failure.
		if (len > 100 && ++dataSent == dropData) {
			return SGRudpResult.RUDP_RET_SUCCESS;
		}
		DatagramPacket p = new DatagramPacket(buffer, offset, len, address.getInetAddress(), address.getPort());
		try {
			List<DatagramPacket> h = held;
			if (h == null) {
				socket.send(p);
			} else {
				h.add(p);
			}
		} catch (IOException e) {
			return SGRudpResult.RUDP_RET_ERROR;
		}
		return SGRudpResult.RUDP_RET_SUCCESS;
	}

	@Override
	public void onRudpAccept(SGRudpError error, SGRudpSession session, SGRudpAddrT remote, SGUByte channel) {
		// Posts the first receive on each new session; onRudpRecv posts the later ones while
		// repost is set.
		session.postReceive(1);
		add("accept", error, session, channel);
	}

	@Override
	public void onRudpConnect(SGRudpError error, SGRudpSession session) {
		session.postReceive(1);
		add("connect", error, session, null);
	}

	@Override
	public void onRudpError(SGRudpError error, SGRudpSession session) {
		add("error", error, session, null);
		// Closes every session that reports an error, so tests see the error event followed by the
		// session's end.
		session.close();
	}

	@Override
	public int onRudpRecv(SGRudpError error, SGRudpSession session, byte[] buffer, int len) {
		synchronized (received) {
			received.write(buffer, 0, len);
		}
		deliveries++;
		if (repost) {
			session.postReceive(1);
		}
		return len;
	}

	@Override
	public void onRudpSend(SGRudpError error, SGRudpSession session) {
		add("send", error, session, null);
	}

	@Override
	public void onRudpTimer(SGRudpSession session, int event, Object data) {
		add("listener timer", null, session, event + " " + data);
	}

	@Override
	public void onRudpUnrecvTimer(SGRudpError error, SGRudpSession session) {
		add("unrecv", error, session, null);
	}

	@Override
	public void onRudpUnsendTimer(SGRudpError error, SGRudpSession session) {
		add("unsend", error, session, null);
	}

	@Override
	public void onConnect(SGRudpError error, SGRudpSession session) {
	}

	@Override
	public void onError(SGRudpError error, SGRudpSession session) {
	}

	@Override
	public int onRecv(SGRudpError error, SGRudpSession session, byte[] buffer, int len) {
		return len;
	}

	@Override
	public void onSend(SGRudpError error, SGRudpSession session) {
	}

	@Override
	public void OnTimer(SGRudpSession session, int event, Object data) {
		// Handler timers are recorded as "timer" and listener timers as "listener timer", so a
		// test can tell which path delivered one.
		add("timer", null, session, event + " " + data);
	}
}
