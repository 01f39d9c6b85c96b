package com.mivino.net.p2p;

import com.mivino.ioframe.IOError;
import com.mivino.ioframe.IOSession;
import com.mivino.lang.SGMemoryStream;
import com.mivino.net.SGSocketStatus;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;
import com.mivino.net.p2p.structs.SGChannelStatus;
import com.mivino.net.p2p.structs.SGP2PError;
import com.mivino.net.p2p.structs.SGP2PSocketType;
import com.mivino.net.p2p.structs.SGTcpSYN;
import com.mivino.net.p2p.structs.SGUnion;

import java.util.ArrayList;
import java.util.List;

/**
 * TCP for one channel. Each side sends a SYN PDU, [u16 length][TCP_PDU_SYN][SGTcpSYN]: the
 * connecting side once connected, the accepting side in answer to the SYN that the service has
 * checked. The socket is then registered as the channel's socket.
 */
public class SGTransportTcp extends SGStatus {
	public static final String THIS_FILE = "SGTransportTcp";

	public SGChannel m_ChannelRef = null;
	public List<SGRudpAddrT> m_arrPeerPrivate = null;

	public SGTransportTcp(SGChannel Channel) {
		m_ChannelRef = Channel;
		m_arrPeerPrivate = new ArrayList<SGRudpAddrT>();
	}

	public void OnTcpConnect(SGP2PError nError, IOSession session, Object oParam, long lParam) {
		if (nError != SGP2PError.P2P_E_SUCCESS) {
			OnTcpError(nError, session, SGSocketStatus.SS_ERROR, oParam, lParam);
			return;
		}

		SetStatus(THIS_FILE, SGChannelStatus.CHANNEL_CONNECTING);
		session.setTimer(SGP2PConstants.TIMER_TCP_CONNECT, SGP2PConstants.PERIOD_UNRECV, null, true);
		SendSyn(session);
		m_ChannelRef.getService().PostReceive(session, 2);
	}

	public void OnTcpRecv(SGP2PError nError, IOSession session, byte[] buf, int len, Object oParam, long lParam) {
		SGDefaultP2PService P2PClient = m_ChannelRef.getService();

		if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTED) {
			return;
		}

		if (nError != SGP2PError.P2P_E_SUCCESS) {
			OnTcpError(nError, session, SGSocketStatus.SS_ERROR, oParam, lParam);
			return;
		}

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

	public void OnTcpError(SGP2PError nError, IOSession session, SGSocketStatus eStatus, Object oParam, long lParam) {
		SetStatus(THIS_FILE, SGChannelStatus.CHANNEL_DISCONNECTED);
		m_ChannelRef.getService().TcpDisconnect(session);
	}

	// 握手超时
	public void OnTcpTimer(IOSession session, int event, Object data, Object oParam, long lParam) {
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
		os.skip(2);
		os.writeUByte((short) SGP2PConstants.TCP_PDU_SYN.ordinal());
		syn.serializeTo(os);
		SGMemoryStream.writeUShort(os.getData(), 0, os.tell());

		m_ChannelRef.getService().SendPdu(session, os.getData(), os.tell());
	}
}
