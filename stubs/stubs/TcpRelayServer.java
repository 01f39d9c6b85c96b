package stubs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGMemoryStream;
import com.mivino.net.p2p.structs.SGTcpPduType;
import com.mivino.net.p2p.structs.SGTcpSYN;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the TCP relay server named by an SGP2PRelayInfo with eRelay 1. Loopback only.
 * Each connection first sends a SYN PDU, [u16 LE length, these 2 bytes included]
 * [TCP_PDU_SYN_REQ][SGTcpSYN]. Two connections whose SYNs name each other (src_user and des_user
 * swapped, same lChannelId) are paired: each gets the other's SYN PDU, and from then on the bytes
 * of one are piped to the other both ways. A SYN that is not answered waits until its partner comes.
 */
public class TcpRelayServer extends Thread {
	private static class Waiting {
		Socket socket;
		byte[] pdu;
	}

	private final ServerSocket m_server;
	// "src\ndes\nchannel" -> the connection that sent that SYN and waits for its partner
	private final Map<String, Waiting> m_mapWaiting = new HashMap<String, Waiting>();

	public TcpRelayServer(int port) throws IOException {
		m_server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
	}

	public int getPort() {
		return m_server.getLocalPort();
	}

	public void close() throws IOException {
		m_server.close();
	}

	public void run() {
		while (!m_server.isClosed()) {
			try {
				final Socket socket = m_server.accept();
				Start(new Runnable() {
					public void run() {
						OnAccept(socket);
					}
				});
			} catch (SocketException e) {
				break;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void OnAccept(Socket socket) {
		Waiting mine = new Waiting();
		mine.socket = socket;
		Waiting peer = null;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int nLen = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
			if (nLen < 3) {
				throw new IOException("short PDU");
			}
			mine.pdu = new byte[nLen];
			SGMemoryStream.writeUShort(mine.pdu, 0, nLen);
			in.readFully(mine.pdu, 2, nLen - 2);
			if (SGByteStream.readUByte(mine.pdu, 2) != SGTcpPduType.TCP_PDU_SYN_REQ.ordinal()) {
				throw new IOException("first PDU is not a SYN");
			}
			SGTcpSYN syn = new SGTcpSYN();
			syn.serializeFrom(new SGMemoryStream(mine.pdu, 3, nLen - 3, true));

			synchronized (m_mapWaiting) {
				peer = m_mapWaiting.remove(syn.des_user + "\n" + syn.src_user + "\n" + syn.lChannelId);
				if (peer == null) {
					Waiting old = m_mapWaiting.put(syn.src_user + "\n" + syn.des_user + "\n" + syn.lChannelId, mine);
					if (old != null) {
						old.socket.close();
					}
					return;
				}
			}
			peer.socket.getOutputStream().write(mine.pdu);
			socket.getOutputStream().write(peer.pdu);
		} catch (IOException | RuntimeException e) {
			Close(socket, peer == null ? null : peer.socket);
			return;
		}
		Pipe(socket, peer.socket);
		Pipe(peer.socket, socket);
	}

	private static void Pipe(final Socket from, final Socket to) {
		Start(new Runnable() {
			public void run() {
				byte[] buf = new byte[8192];
				try {
					InputStream in = from.getInputStream();
					OutputStream out = to.getOutputStream();
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
				} catch (IOException e) {
				}
				Close(from, to);
			}
		});
	}

	private static void Close(Socket a, Socket b) {
		for (Socket s : new Socket[] { a, b }) {
			try {
				if (s != null) {
					s.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private static void Start(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws IOException {
		TcpRelayServer server = new TcpRelayServer(Integer.parseInt(args[0]));
		System.out.println("TcpRelayServer on 127.0.0.1:" + server.getPort());
		server.run();
	}
}
