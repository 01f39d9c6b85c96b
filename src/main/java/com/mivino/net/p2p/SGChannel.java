/*
 * Drives one channel's connect state machine. Connect runs once both info flags are set and the
 * status is still CHANNEL_INIT. It then waits on the remote user's shared UDP transport, and
 * starts that transport if it is neither connected nor connecting. Once UDP is up, the UDP channel
 * finishes through a notify request and response exchange, while other channels hand off to their
 * SGTransportRudp. The transports call back OnConnected or OnConnectFailed. OnTick, driven by the
 * remote user, counts down three tick fields: the TCP start, the notify resend and the overall
 * timeout.
 */
package com.mivino.net.p2p;

import com.mivino.ioframe.IOError;
import com.mivino.net.p2p.structs.SGChannelStatus;
import com.mivino.net.p2p.structs.SGChannelType;
import com.mivino.net.p2p.structs.SGP2PRelayInfo;
import com.mivino.net.p2p.structs.SGP2PSocketHandle;
import com.mivino.net.p2p.structs.SGP2PSocketType;
import com.mivino.net.p2p.structs.SGUnion;

/**
 * A channel to a remote user. It connects once both sides have the other's net info and the
 * remote user's UDP transport is up: CHANNEL_UDP by the UDP notify exchange, the other channels
 * by RUDP over the same UDP hole. If UDP is not up TICK_PHASE_TCP_RELAY after the connect starts,
 * TCP is tried too (SGTransportTcp).
 */
public class SGChannel extends SGStatus {
	public static final String THIS_FILE = "SGChannel";

	public SGRemoteUser m_RemoteUserRef = null;
	public int m_nChannelId = 0;
	public Object m_oParam = null;
	public long m_lParam = 0;

	public SGTransportRudp m_TransportRudp = null;
	public SGTransportTcp m_TransportTcp = null;

	public boolean m_bPeerInfo = false;
	/**
	 * Set by OnPeerInfoRecevied and OnLocalInfoRecevied in either order; the second of the two
	 * calls is the one that starts Connect.
	 */
	public boolean m_bLocalInfo = false;

	// 连接超时和UDP通知的滴答数
	public long m_lTickTimeout = SGP2PCommonMethod.TICK_CHANNEL_TIMEOUT();
	public long m_lTickNotify = 0;
	/**
	 * Ticks left before TCP is tried; 0 means not armed or already fired.
	 */
	public long m_lTickTcp = 0;

	public SGChannel(SGRemoteUser RemoteUser, int ChannelId, Object oParam, long lParam) {
		m_RemoteUserRef = RemoteUser;
		m_nChannelId = ChannelId;
		m_oParam = oParam;
		m_lParam = lParam;
		m_TransportRudp = new SGTransportRudp(this);
		m_TransportTcp = new SGTransportTcp(this);
	}

	public SGDefaultP2PService getService() {
		return m_RemoteUserRef.m_P2PClientRef;
	}

	public void AddRelayInfo(SGP2PRelayInfo[] RelayInfo, int nCnt) {
		m_RemoteUserRef.AddRelayInfo(RelayInfo, nCnt);
		for (int i = 0; i < nCnt; i++) {
			// Only entries with eRelay 1 are copied to the TCP transport, skipping those already
			// in its list by equals. The remote user gets every entry.
			if (RelayInfo[i].eRelay == 1 && !m_TransportTcp.m_arrRelayInfo.contains(RelayInfo[i])) {
				m_TransportTcp.m_arrRelayInfo.add(RelayInfo[i]);
			}
		}
	}

	public void OnPeerInfoRecevied(int nPeerChannelStatus) {
		m_bPeerInfo = true;
		Connect();
	}

	public void OnLocalInfoRecevied() {
		m_bLocalInfo = true;
		Connect();
	}

	public void SetTimeout(long lMilliseconds) {
		// Replaces the remaining count, so a call made after connecting has started restarts the
		// countdown.
		m_lTickTimeout = SGP2PCommonMethod.MS2TICK(lMilliseconds);
	}

	// 双方都拿到对方的网络信息后开始连接
	private void Connect() {
		// The status check turns any repeat call into a no-op once connecting has begun.
		if (!m_bPeerInfo || !m_bLocalInfo || m_eStatus != SGChannelStatus.CHANNEL_INIT) {
			return;
		}

		SetStatus(THIS_FILE, SGChannelStatus.CHANNEL_CONNECT);
		m_lTickTcp = SGP2PCommonMethod.TICK_PHASE_TCP_RELAY();

		// If the transport is still connecting, OnTransportUdpConnected will call OnUdpConnected
		// on this channel later.
		if (m_RemoteUserRef.m_eStatus == SGChannelStatus.CHANNEL_CONNECTED) {
			OnUdpConnected();
		}
		else if (m_RemoteUserRef.m_eStatus != SGChannelStatus.CHANNEL_CONNECTING) {
			m_RemoteUserRef.SetStatus("TransportUdp", SGChannelStatus.CHANNEL_CONNECT);
			m_RemoteUserRef.TryConnect();
		}
	}

	public void OnUdpConnected() {
		// The remote user calls this for each of its channels; only one waiting in CHANNEL_CONNECT
		// reacts.
		if (m_eStatus != SGChannelStatus.CHANNEL_CONNECT) {
			return;
		}

		if (m_nChannelId == SGChannelType.CHANNEL_UDP.value()) {
			SetStatus(THIS_FILE, SGChannelStatus.CHANNEL_CONNECTING_UDP);
			m_lTickNotify = SGP2PCommonMethod.TICK_UDP_NOFITY();
			m_RemoteUserRef.SendUdpNotifyReq();
		}
		else {
			SetStatus(THIS_FILE, SGChannelStatus.CHANNEL_CONNECTING);
			m_TransportRudp.TryConnect();
		}
	}

	public void OnUdpDisconnected() {
		// Relies on enum order: any state after CHANNEL_INIT but before CHANNEL_CONNECTED counts
		// as a failed connect.
		if (m_eStatus != SGChannelStatus.CHANNEL_INIT && m_eStatus.ordinal() < SGChannelStatus.CHANNEL_CONNECTED.ordinal()) {
			OnConnectFailed(IOError.FAIL);
		}
	}

	// 对端的请求也说明UDP通道已通
	public void OnUdpNotifyReq() {
		// Answers the peer first, then takes the same path as a received response.
		m_RemoteUserRef.SendUdpNotifyRsp();
		OnUdpNotifyRsp();
	}

	public void OnUdpNotifyRsp() {
		if (m_eStatus != SGChannelStatus.CHANNEL_CONNECTING_UDP) {
			return;
		}

		SetStatus(THIS_FILE, SGChannelStatus.CHANNEL_CONNECTED);
		// Zero stops OnTick from resending the notify request.
		m_lTickNotify = 0;
		getService().ConnectUdp(m_RemoteUserRef, m_oParam, m_lParam);
	}

	// 通道已连通，登记它的套接字
	public void OnConnected(SGP2PSocketType eType, SGUnion<?> union) {
		SetStatus(THIS_FILE, SGChannelStatus.CHANNEL_CONNECTED);

		SGP2PSocketHandle handle = new SGP2PSocketHandle();
		handle.eType = eType;
		handle.union = union;
		getService().P2PSocketAdd(m_RemoteUserRef.m_strRemoteUser, m_nChannelId, handle);
	}

	public void OnConnectFailed(IOError nError) {
		// The channel's RUDP session is closed before the service reports the failure.
		Disconnect();
		getService().OnP2PConnect(nError, m_RemoteUserRef.m_strRemoteUser, (short) m_nChannelId, m_oParam, m_lParam);
	}

	public void Disconnect() {
		m_TransportRudp.Disconnect();
		SetStatus(THIS_FILE, SGChannelStatus.CHANNEL_DISCONNECTED);
	}

	public void OnTick() {
		// Pre-decrement: with m_lTickTcp at 3, TCP starts on the third tick, and only if UDP has
		// not moved the channel past CHANNEL_CONNECT. The TCP transport is ticked on every call.
		if (m_lTickTcp > 0 && --m_lTickTcp == 0 && m_eStatus == SGChannelStatus.CHANNEL_CONNECT) {
			m_TransportTcp.TryConnect();
		}
		m_TransportTcp.OnTick();

		// While still waiting for a response, the notify request is resent every TICK_UDP_NOFITY
		// ticks.
		if (m_lTickNotify > 0 && --m_lTickNotify == 0 && m_eStatus == SGChannelStatus.CHANNEL_CONNECTING_UDP) {
			m_lTickNotify = SGP2PCommonMethod.TICK_UDP_NOFITY();
			m_RemoteUserRef.SendUdpNotifyReq();
		}

		// The timeout counts down only before connection. Once it reaches 0 it is not decremented
		// again, so it fires once.
		if (m_eStatus.ordinal() < SGChannelStatus.CHANNEL_CONNECTED.ordinal() && m_lTickTimeout > 0 && --m_lTickTimeout == 0) {
			OnConnectFailed(IOError.TIMEOUT);
		}
	}
}
