package com.mivino.net.p2p.rudp;

import com.mivino.lang.SGUByte;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;

/**
 * A session key: remote address and channel. Addresses are compared by IP and port, so
 * "/127.0.0.1:5000" and "localhost/127.0.0.1:5000" are one peer; a listener has no address.
 */
public class SGRudpCSockAddr {

	public static class SockAddr {
		public SGRudpAddrT RudpAddr = null;
		public SGUByte ChannelId = null;
	}

	public SockAddr m_pAddr = new SockAddr();

	public void set(SGRudpAddrT addr, SGUByte channel) {
		m_pAddr.RudpAddr = new SGRudpAddrT(addr);
		m_pAddr.ChannelId = channel;
	}

	public SGRudpAddrT GetAddr() {
		return m_pAddr.RudpAddr;
	}

	private String key() {
		String str = (m_pAddr.RudpAddr == null || m_pAddr.RudpAddr.ra_data == null) ? ""
				: new String(m_pAddr.RudpAddr.ra_data);
		str = str.substring(str.indexOf('/') + 1);
		return str + "#" + (m_pAddr.ChannelId == null ? 0 : m_pAddr.ChannelId.valueOfUByte());
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof SGRudpCSockAddr) && key().equals(((SGRudpCSockAddr) o).key());
	}

	@Override
	public int hashCode() {
		return key().hashCode();
	}
}
