/*
 * Extends the UDP transport with a map of channels keyed by channel id, stored as a long, so one
 * UDP connection to a remote user serves all of them. Init sets the two user names and installs a
 * sink. The sink reports progress to the service and passes UDP connect and disconnect events to
 * each channel. OnTick ticks the transport, then each channel. The remaining methods add and
 * remove channels and set or read their params.
 */
package com.mivino.net.p2p;

import com.mivino.net.p2p.structs.SGP2PError;
import com.mivino.net.p2p.structs.SGP2PRelayInfo;
import com.mivino.net.p2p.structs.SGP2PStatus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A remote user: the UDP transport to that user, shared by all of the user's channels.
 */
public class SGRemoteUser extends SGTransportUdp {
	public HashMap<Long, SGChannel> m_mapChannelInfo = null;

	public SGRemoteUser(SGDefaultP2PService P2PClient) {
		super(P2PClient);
		m_mapChannelInfo = new HashMap<Long, SGChannel>();
	}

	public void Init(String strLocalUser, String strRemoteUser) {
		m_strLocalUser = strLocalUser;
		m_strRemoteUser = strRemoteUser;

		SetSink(new SGTransportUdpListenterAdapter() {
			@Override
			public void OnTransportUdpConnected() {
				m_P2PClientRef.OnP2PProgress(m_strRemoteUser, m_bDirect ? SGP2PStatus.P2P_STATUS_USE_DIRECT : SGP2PStatus.P2P_STATUS_USE_UDP_RELAY);
				// A copy of the values is iterated so channel callbacks can add or remove map
				// entries without breaking the loop.
				for (SGChannel Channel : new ArrayList<SGChannel>(m_mapChannelInfo.values())) {
					Channel.OnUdpConnected();
				}
			}

			@Override
			public void OnTransportUdpDisconnected(SGP2PError err) {
				// m_addrRemote is only set once the transport has been connected
				m_P2PClientRef.OnP2PProgress(m_strRemoteUser, m_addrRemote != null ? SGP2PStatus.P2P_STATUS_KEEPALIVE_TIMEOUT : SGP2PStatus.P2P_STATUS_CONNECT_FAILED);
				for (SGChannel Channel : new ArrayList<SGChannel>(m_mapChannelInfo.values())) {
					Channel.OnUdpDisconnected();
				}
			}
		});
	}

	public boolean AddChannelId(int ChannelId, Object oParam, long lParam, SGP2PRelayInfo[] RelayInfo, int nCnt) {
		// An id already present is refused, and the existing channel and its params are kept.
		if (m_mapChannelInfo.containsKey((long) ChannelId)) {
			return false;
		}

		SGChannel Channel = new SGChannel(this, ChannelId, oParam, lParam);
		Channel.AddRelayInfo(RelayInfo, nCnt);
		m_mapChannelInfo.put((long) ChannelId, Channel);
		return true;
	}

	/**
	 * Returns -1 if the channel is unknown, else the number of channels left.
	 */
	public int RemoveChannelId(int ChannelId) {
		SGChannel Channel = m_mapChannelInfo.remove((long) ChannelId);
		if (Channel == null) {
			return -1;
		}

		// The channel is disconnected after it leaves the map; a result of 0 tells the caller no
		// channels remain.
		Channel.Disconnect();
		return m_mapChannelInfo.size();
	}

	public boolean SetSocketOParam(int ChannelId, Object oParam) {
		SGChannel Channel = m_mapChannelInfo.get((long) ChannelId);
		if (Channel == null) {
			return false;
		}

		Channel.m_oParam = oParam;
		return true;
	}

	public boolean SetSocketLParam(int ChannelId, long lParam) {
		SGChannel Channel = m_mapChannelInfo.get((long) ChannelId);
		if (Channel == null) {
			return false;
		}

		Channel.m_lParam = lParam;
		return true;
	}

	/**
	 * The channel's params come back in oParam[0] and lParam[0].
	 */
	public boolean GetSocketParam(int ChannelId, Object[] oParam, long[] lParam) {
		SGChannel Channel = m_mapChannelInfo.get((long) ChannelId);
		if (Channel == null) {
			return false;
		}

		// Both arrays need at least one element; only index 0 is written.
		oParam[0] = Channel.m_oParam;
		lParam[0] = Channel.m_lParam;
		return true;
	}

	@Override
	public void OnTick() {
		// The transport ticks first, so channels see any state change it made in the same tick.
		super.OnTick();

		for (SGChannel Channel : new ArrayList<SGChannel>(m_mapChannelInfo.values())) {
			Channel.OnTick();
		}
	}
}
