package com.mivino.net.p2p.structs;

import java.util.Objects;

/**
 * A channel of a remote user. Fresh keys are used to look one up, so equality is by value.
 */
public class SGP2PSocketKey {
	public String strRemoteUser = null;
	public int ChannelId = 0;

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SGP2PSocketKey)) {
			return false;
		}
		SGP2PSocketKey other = (SGP2PSocketKey) obj;
		return ChannelId == other.ChannelId && Objects.equals(strRemoteUser, other.strRemoteUser);
	}

	@Override
	public int hashCode() {
		return Objects.hash(strRemoteUser, ChannelId);
	}
}
