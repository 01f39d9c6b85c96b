package stubs;

import com.mivino.lang.SGMemoryStream;
import com.mivino.net.p2p.structs.SGUdp_T_NPF;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;

/**
 * Stand-in for the public-address probe (gateway) server that SGDefaultP2PService asks through
 * setProbeGatewayAddressParam. Loopback only. It answers each request
 * [UDP_T_NPF_UP][i32 private IP][i32 private port] with the address the datagram came from:
 * [UDP_T_NPF_DOWN][4 bytes IPv4][u16 LE port], sent back to that address.
 */
public class ProbeServer extends UdpServer {
	public ProbeServer(int port) throws IOException {
		super(port);
	}

	protected void OnRecvFrom(byte[] buf, int len, InetSocketAddress from) throws IOException {
		byte[] ip = from.getAddress().getAddress();
		if (len < 9 || buf[0] != SGUdp_T_NPF.UDP_T_NPF_UP.value() || ip.length != 4) {
			return;
		}
		SGMemoryStream os = new SGMemoryStream();
		os.init();
		os.writeUByte((short) SGUdp_T_NPF.UDP_T_NPF_DOWN.value());
		os.writeBytes(ip, 0, 4);
		os.writeUShort(from.getPort());
		m_socket.send(new DatagramPacket(os.getData(), os.tell(), from));
	}

	public static void main(String[] args) throws IOException {
		ProbeServer server = new ProbeServer(Integer.parseInt(args[0]));
		System.out.println("ProbeServer on 127.0.0.1:" + server.getPort());
		server.run();
	}
}
