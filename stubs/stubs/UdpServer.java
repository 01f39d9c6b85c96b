package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * The part that the UDP stand-ins (ProbeServer, UdpRelayServer) share: one socket on 127.0.0.1
 * and a thread that hands each datagram to OnRecvFrom.
 */
public abstract class UdpServer extends Thread {
	protected final DatagramSocket m_socket;

	protected UdpServer(int port) throws IOException {
		m_socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		setDaemon(true);
	}

	public int getPort() {
		return m_socket.getLocalPort();
	}

	public void close() {
		m_socket.close();
	}

	protected abstract void OnRecvFrom(byte[] buf, int len, InetSocketAddress from) throws IOException;

	public void run() {
		byte[] buf = new byte[65536];
		while (!m_socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				m_socket.receive(packet);
				OnRecvFrom(buf, packet.getLength(), (InetSocketAddress) packet.getSocketAddress());
			} catch (SocketException e) {
				break;
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
