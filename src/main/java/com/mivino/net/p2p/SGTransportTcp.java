/*
 * Tries a list of addresses one TCP connect at a time, with at most one attempt held in m_sConn.
 * OnTcpError closes a failed socket and moves on to the next address. When m_lTickRelay reaches
 * zero, the index restarts at 0 on the relay list. A socket that connects gets a one-shot
 * handshake timer and a SYN. The first reply received on it marks this transport connected and
 * registers the socket with the channel and the service.
 */
package com.mivino.net.p2p;

import com.mivino.ioframe.IOError;
import com.mivino.ioframe.IOSession;
import com.mivino.lang.SGMemoryStream;
import com.mivino.net.SGSocketStatus;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;
import com.mivino.net.p2p.structs.SGChannelStatus;
import com.mivino.net.p2p.structs.SGP2PError;
import com.mivino.net.p2p.structs.SGP2PRelayInfo;
import com.mivino.net.p2p.structs.SGP2PSocketType;
import com.mivino.net.p2p.structs.SGTcpSYN;
import com.mivino.net.p2p.structs.SGUnion;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * TCP for one channel. Each side sends a SYN PDU, [u16 length][TCP_PDU_SYN][SGTcpSYN]: the
 * connecting side once connected, the accepting side in answer to the SYN that the service has
 * checked. The socket is then registered as the channel's socket.
 * TryConnect starts with the peer's private TCP addresses, tried one after the other by the side
 * whose user name is smaller while the other accepts; after TICK_PHASE_TCP_RELAY both sides
 * connect to the TCP relays (eRelay 1), which pair the two connections by their SYNs.
 */
public class SGTransportTcp extends SGStatus {
	public static final String THIS_FILE = "SGTransportTcp";

	public SGChannel m_ChannelRef = null;
	public List<SGRudpAddrT> m_arrPeerPrivate = null;
	/**
	 * Filled by SGChannel.AddRelayInfo with entries whose eRelay is 1.
	 */
	public List<SGP2PRelayInfo> m_arrRelayInfo = null;

	// 正在连接或握手的套接字，下一个要连接的地址，以及到中继阶段的滴答数
	public IOSession m_sConn = null;
	/**
	 * Index into m_arrPeerPrivate before the relay phase, and into m_arrRelayInfo after it.
	 */
	public int m_nNext = 0;
	public long m_lTickRelay = 0;

	public SGTransportTcp(SGChannel Channel) {
		m_ChannelRef = Channel;
		m_arrPeerPrivate = new ArrayList<SGRudpAddrT>();
		m_arrRelayInfo = new ArrayList<SGP2PRelayInfo>();
	}

	public synchronized void TryConnect() {
		// Only the first call acts, because after it the status has left CHANNEL_INIT.
		if (m_eStatus != SGChannelStatus.CHANNEL_INIT) {
			return;
		}

		SetStatus(THIS_FILE, SGChannelStatus.CHANNEL_CONNECT);
		m_lTickRelay = SGP2PCommonMethod.TICK_PHASE_TCP_RELAY();
		// compareToIgnoreCase decides which side dials. For example, with local "a" and remote "B"
		// the result is negative, so "a" dials the private addresses and "B" waits.
		if (m_ChannelRef.m_RemoteUserRef.m_strLocalUser.compareToIgnoreCase(m_ChannelRef.m_RemoteUserRef.m_strRemoteUser) < 0) {
			ConnectNext();
		}
	}

	public synchronized void OnTick() {
		// Pre-decrement: the relay phase begins on the tick that brings the count to 0. From then
		// on m_lTickRelay == 0, so ConnectNext reads relay entries, and both sides dial.
		if (m_lTickRelay > 0 && --m_lTickRelay == 0) {
			m_nNext = 0;
			// Relays are dialed only while no handshake is under way; ConnectNext also does
			// nothing while an attempt is held in m_sConn.
			if (m_eStatus == SGChannelStatus.CHANNEL_CONNECT) {
				ConnectNext();
			}
		}
	}

	// 连接下一个地址：中继阶段前是对端的私有地址，之后是TCP中继
	private void ConnectNext() {
		SGDefaultP2PService P2PClient = m_ChannelRef.getService();

		// Loops until one connect is started or the current list runs out. A TcpConnect that fails
		// at once closes its session and moves to the next address.
		while (m_sConn == null) {
			SGRudpAddrT addr = null;
			// While m_lTickRelay > 0 only private addresses are used; after it reaches 0 only
			// relays are used.
			if (m_lTickRelay > 0 && m_nNext < m_arrPeerPrivate.size()) {
				addr = m_arrPeerPrivate.get(m_nNext++);
			}
			else if (m_lTickRelay == 0 && m_nNext < m_arrRelayInfo.size()) {
				addr = m_arrRelayInfo.get(m_nNext++).addrRelay;
			}
			else {
				return;
			}

			IOSession session = P2PClient.CreateTcpSession();
			if (P2PClient.TcpConnect(session, this, new InetSocketAddress(addr.getInetAddress(), addr.getPort()))) {
				m_sConn = session;
			}
			else {
				P2PClient.CloseSocket(session);
			}
		}
	}

	public synchronized void OnTcpConnect(SGP2PError nError, IOSession session, Object oParam, long lParam) {
		// A failed connect goes through OnTcpError, and so does a socket that completes after the
		// channel is already connected; for that extra socket OnTcpError only closes it.
		if (nError != SGP2PError.P2P_E_SUCCESS || m_eStatus == SGChannelStatus.CHANNEL_CONNECTED) {
			OnTcpError(nError, session, SGSocketStatus.SS_ERROR, oParam, lParam);
			return;
		}

		SetStatus(THIS_FILE, SGChannelStatus.CHANNEL_CONNECTING);
		// If the peer's SYN does not come back within PERIOD_UNRECV, OnTcpTimer treats it as an
		// error.
		session.setTimer(SGP2PConstants.TIMER_TCP_CONNECT, SGP2PConstants.PERIOD_UNRECV, null, true);
		SendSyn(session);
		// 2 is the size of the u16 length field that opens each PDU.
		m_ChannelRef.getService().PostReceive(session, 2);
	}

	public void OnTcpRecv(SGP2PError nError, IOSession session, byte[] buf, int len, Object oParam, long lParam) {
		SGDefaultP2PService P2PClient = m_ChannelRef.getService();

		// Data arriving after connection is not part of this handshake and is ignored here.
		if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED) {
			return;
		}

		if (nError != SGP2PError.P2P_E_SUCCESS) {
			OnTcpError(nError, session, SGSocketStatus.SS_ERROR, oParam, lParam);
			return;
		}

		// A status other than CHANNEL_CONNECTING means OnTcpConnect never ran, so this side did
		// not dial the socket. It is registered in m_mapTcpConn and answered with a SYN.
		if (m_eStatus != SGChannelStatus.CHANNEL_CONNECTING) {
			P2PClient.m_mapTcpConn.put(session, this);
			SendSyn(session);
		}

		session.killTimer(SGP2PConstants.TIMER_TCP_CONNECT);
		SetStatus(THIS_FILE, SGChannelStatus.CHANNEL_CONNECTED);
		m_ChannelRef.OnConnected(SGP2PSocketType.P2P_SOCKET_TCP_SEND, new SGUnion<IOSession>(session));
		P2PClient.OnP2PConnectTcp(IOError.SUCCESS, m_ChannelRef.m_RemoteUserRef.m_strRemoteUser, (short) m_ChannelRef.m_nChannelId, m_ChannelRef.m_oParam, m_ChannelRef.m_lParam);
	}

	public void OnTcpSend(SGP2PError nError, IOSession session, Object oParam, long lParam, long lParam1, long lParam2) {
	}

	// 连接或握手失败时换下一个地址
	public synchronized void OnTcpError(SGP2PError nError, IOSession session, SGSocketStatus eStatus, Object oParam, long lParam) {
		// The socket is always disconnected. Only a failure of the current attempt, before
		// connection, moves on to the next address.
		m_ChannelRef.getService().TcpDisconnect(session);
		if (session != m_sConn || m_eStatus == SGChannelStatus.CHANNEL_CONNECTED) {
			return;
		}

		m_sConn = null;
		SetStatus(THIS_FILE, SGChannelStatus.CHANNEL_CONNECT);
		ConnectNext();
	}

	// 握手超时
	public void OnTcpTimer(IOSession session, int event, Object data, Object oParam, long lParam) {
		// Only the handshake timer counts, and only before connection.
		if (event == SGP2PConstants.TIMER_TCP_CONNECT && m_eStatus != SGChannelStatus.CHANNEL_CONNECTED) {
			OnTcpError(SGP2PError.P2P_E_NET_TIMEOUT, session, SGSocketStatus.SS_ERROR, oParam, lParam);
		}
	}

	private void SendSyn(IOSession session) {
		SGTcpSYN syn = new SGTcpSYN();
		syn.src_user = m_ChannelRef.m_RemoteUserRef.m_strLocalUser;
		syn.des_user = m_ChannelRef.m_RemoteUserRef.m_strRemoteUser;
		syn.lChannelId = m_ChannelRef.m_nChannelId;

		SGMemoryStream os = new SGMemoryStream();
		os.init();
		// Two bytes are reserved and later set to os.tell(), the whole PDU length including them.
		// For example, 1 type byte plus a 40-byte SYN gives 43.
		os.skip(2);
		// The PDU type byte is the enum constant's ordinal.
		os.writeUByte((short) SGP2PConstants.TCP_PDU_SYN.ordinal());
		syn.serializeTo(os);
		SGMemoryStream.writeUShort(os.getData(), 0, os.tell());

		m_ChannelRef.getService().SendPdu(session, os.getData(), os.tell());
	}
}
