/*
 * Runs the RUDP leg of a channel. TryConnect creates a session through the service, registers it
 * in the service's m_mapRudpConn so that RUDP callbacks can find this object, and connects to the
 * remote user's RUDP address. OnRudpConnect reports success to both the channel and the service.
 * An error while still connecting becomes a channel failure, and Disconnect undoes the
 * registration and closes the session.
 */
package com.mivino.net.p2p;

import com.mivino.ioframe.IOError;
import com.mivino.lang.SGUByte;
import com.mivino.net.p2p.rudp.SGRudpError;
import com.mivino.net.p2p.rudp.SGRudpSession;
import com.mivino.net.p2p.structs.SGChannelStatus;
import com.mivino.net.p2p.structs.SGP2PSocketType;
import com.mivino.net.p2p.structs.SGUnion;

/**
 * RUDP over the remote user's UDP hole for one channel. Both sides connect; once connected the
 * session is registered as the channel's socket and its events go straight to the listener.
 */
public class SGTransportRudp extends SGStatus {
	public static final String THIS_FILE = "SGTransportRudp";

	public SGChannel m_ChannelRef = null;
	public SGRudpSession m_RudpSession = null;

	public SGTransportRudp(SGChannel Channel) {
		m_ChannelRef = Channel;
	}

	public void TryConnect() {
		SGDefaultP2PService P2PClient = m_ChannelRef.getService();

		SetStatus(THIS_FILE, SGChannelStatus.CHANNEL_CONNECTING);
		m_RudpSession = P2PClient.createRudpSession();
		// The session is registered before connect, so a callback fired during connect can already
		// be mapped back here.
		P2PClient.m_mapRudpConn.put(m_RudpSession, this);

		// The channel id is sent as one unsigned byte; the cast keeps only the low 8 bits, so 260
		// becomes 4.
		if (!m_RudpSession.connect(P2PClient.CreateRudpAddr(m_ChannelRef.m_RemoteUserRef.m_strRemoteUser), new SGUByte((byte) m_ChannelRef.m_nChannelId))) {
			// An immediate failure takes the asynchronous error path. The status is
			// CHANNEL_CONNECTING, so it ends in OnConnectFailed.
			OnRudpConnect(SGRudpError.RUDP_E_UNKNOWN, m_RudpSession, null, 0);
		}
	}

	public void Disconnect() {
		// The null check makes repeated calls harmless.
		if (m_RudpSession == null) {
			return;
		}

		m_ChannelRef.getService().m_mapRudpConn.remove(m_RudpSession);
		m_RudpSession.close();
		m_RudpSession = null;
		SetStatus(THIS_FILE, SGChannelStatus.CHANNEL_DISCONNECTED);
	}

	public void OnRudpConnect(SGRudpError nError, SGRudpSession session, Object oParam, long lParam) {
		if (nError != SGRudpError.RUDP_E_SUCCESS) {
			OnRudpError(nError, session, oParam, lParam);
			return;
		}

		SetStatus(THIS_FILE, SGChannelStatus.CHANNEL_CONNECTED);
		m_ChannelRef.OnConnected(SGP2PSocketType.P2P_SOCKET_RUDP, new SGUnion<SGRudpSession>(session));
		m_ChannelRef.getService().OnP2PConnect(IOError.SUCCESS, m_ChannelRef.m_RemoteUserRef.m_strRemoteUser, (short) m_ChannelRef.m_nChannelId, m_ChannelRef.m_oParam, m_ChannelRef.m_lParam);
	}

	// 连接未完成时的异常即连接失败
	public void OnRudpError(SGRudpError nError, SGRudpSession session, Object oParam, long lParam) {
		if (m_eStatus == SGChannelStatus.CHANNEL_CONNECTING) {
			// The error's ordinal is what is handed to SockErr2IOErr as the socket error code.
			m_ChannelRef.OnConnectFailed(SGP2PCommonMethod.SockErr2IOErr(nError.ordinal()));
		}
	}

	public int OnRudpRecv(SGRudpError nError, SGRudpSession session, byte[] buf, int len, Object oParam, long lParam) {
		// Every received byte is reported as consumed.
		return len;
	}

	public void OnRudpSend(SGRudpError nError, SGRudpSession session, Object oParam, long lParam, long lParam1, long lParam2) {
	}
}
