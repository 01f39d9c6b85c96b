package stubs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGMemoryStream;
import com.mivino.net.p2p.structs.SGConnectStatus;
import com.mivino.net.p2p.structs.SGRelaySYN_ACK;
import com.mivino.net.p2p.structs.SGRelaySYN_REQ;
import com.mivino.net.p2p.structs.SGRelaySYN_RSP;
import com.mivino.net.p2p.structs.SGRudpWorkStatus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the UDP relay server named by an SGP2PRelayInfo with eRelay 0. Loopback only, one
 * socket. When user A has asked for B ([udpt_relay_syn][connect_req][SGRelaySYN_REQ]) and B for A,
 * the pair gets the next conn_id in 1..0xFFFFFF and each side gets [udpt_relay_syn][connect_rsp]
 * [SGRelaySYN_RSP] naming the other. connect_ack, keep_alive_req, udpt_relay_data1 (ids below
 * 0x10000) and udpt_relay_data2 (three id bytes) datagrams of a pair are passed on unchanged to
 * the other member, never back to the sender.
 */
public class UdpRelayServer extends UdpServer {
	private static class Request {
		InetSocketAddress addr;
		long src_time;
	}

	private static class Pair {
		long conn_id;
		InetSocketAddress[] addr = new InetSocketAddress[2];
	}

	// "src\ndes" -> the last connect_req from src to des
	private final Map<String, Request> m_mapRequest = new HashMap<String, Request>();
	// "src\ndes" of the first requester -> pair
	private final Map<String, Pair> m_mapPair = new HashMap<String, Pair>();
	private final Map<Long, Pair> m_mapConn = new HashMap<Long, Pair>();
	private long m_lLastConnId = 0;

	public UdpRelayServer(int port) throws IOException {
		this(port, 0);
	}

	// The first pair gets lastConnId + 1
	public UdpRelayServer(int port, long lastConnId) throws IOException {
		super(port);
		m_lLastConnId = lastConnId;
	}

	protected void OnRecvFrom(byte[] buf, int len, InetSocketAddress from) throws IOException {
		if (len < 3) {
			return;
		}
		int nType = SGByteStream.readUByte(buf, 0);
		if (nType == SGRudpWorkStatus.udpt_relay_data1.value()) {
			Forward(SGByteStream.readUShort(buf, 1), buf, len, from);
		} else if (nType == SGRudpWorkStatus.udpt_relay_data2.value()) {
			Forward(SGByteStream.readUShort(buf, 1) | SGByteStream.readUByte(buf, 3) << 16, buf, len, from);
		} else if (nType == SGRudpWorkStatus.udpt_relay_syn.value()) {
			SGMemoryStream is = new SGMemoryStream(buf, 2, len - 2, true);
			int nStatus = SGByteStream.readUByte(buf, 1);
			if (nStatus == SGConnectStatus.connect_req.value()) {
				SGRelaySYN_REQ req = new SGRelaySYN_REQ();
				req.serializeFrom(is);
				OnConnectReq(req, from);
			} else if (nStatus == SGConnectStatus.connect_ack.value()) {
				SGRelaySYN_ACK ack = new SGRelaySYN_ACK();
				ack.serializeFrom(is);
				Forward(ack.conn_id, buf, len, from);
			} else if (nStatus == SGConnectStatus.keep_alive_req.value()) {
				SGRelaySYN_RSP rsp = new SGRelaySYN_RSP();
				rsp.serializeFrom(is);
				Forward(rsp.conn_id, buf, len, from);
			}
		}
	}

	private void OnConnectReq(SGRelaySYN_REQ req, InetSocketAddress from) throws IOException {
		Request mine = new Request();
		mine.addr = from;
		mine.src_time = req.src_time;
		m_mapRequest.put(req.src_user + "\n" + req.des_user, mine);

		Request peer = m_mapRequest.get(req.des_user + "\n" + req.src_user);
		if (peer == null) {
			return;
		}

		Pair pair = m_mapPair.get(req.src_user + "\n" + req.des_user);
		int me = 0;
		if (pair == null) {
			pair = m_mapPair.get(req.des_user + "\n" + req.src_user);
			me = 1;
		}
		if (pair == null) {
			pair = new Pair();
			pair.conn_id = NewConnId();
			m_mapPair.put(req.src_user + "\n" + req.des_user, pair);
			m_mapConn.put(pair.conn_id, pair);
			me = 0;
		}
		pair.addr[me] = mine.addr;
		pair.addr[1 - me] = peer.addr;

		SendRsp(req.des_user, req.src_user, peer.src_time, pair.conn_id, mine.addr);
		SendRsp(req.src_user, req.des_user, mine.src_time, pair.conn_id, peer.addr);
	}

	private long NewConnId() {
		do {
			m_lLastConnId = m_lLastConnId % 0xFFFFFF + 1;
		} while (m_mapConn.containsKey(m_lLastConnId));
		return m_lLastConnId;
	}

	private void SendRsp(String src, String des, long time, long conn_id, InetSocketAddress to) throws IOException {
		SGRelaySYN_RSP rsp = new SGRelaySYN_RSP();
		rsp.src_user = src;
		rsp.des_user = des;
		rsp.src_time = time;
		rsp.conn_id = conn_id;

		SGMemoryStream os = new SGMemoryStream();
		os.init();
		os.writeUByte((short) SGRudpWorkStatus.udpt_relay_syn.value());
		os.writeUByte((short) SGConnectStatus.connect_rsp.value());
		rsp.serializeTo(os);
		m_socket.send(new DatagramPacket(os.getData(), os.tell(), to));
	}

	private void Forward(long conn_id, byte[] buf, int len, InetSocketAddress from) throws IOException {
		Pair pair = m_mapConn.get(conn_id);
		if (pair == null) {
			return;
		}
		for (int i = 0; i < 2; i++) {
			if (from.equals(pair.addr[i])) {
				m_socket.send(new DatagramPacket(buf, len, pair.addr[1 - i]));
				return;
			}
		}
	}

	public static void main(String[] args) throws IOException {
		UdpRelayServer server = new UdpRelayServer(Integer.parseInt(args[0]));
		System.out.println("UdpRelayServer on 127.0.0.1:" + server.getPort());
		server.run();
	}
}
