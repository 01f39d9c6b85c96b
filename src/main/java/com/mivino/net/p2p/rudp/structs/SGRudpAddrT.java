package com.mivino.net.p2p.rudp.structs;

import java.net.InetAddress;
import java.net.UnknownHostException;

import com.mivino.lang.SGUShort;

/**
 * A remote address. ra_data holds the text of InetSocketAddress.toString(), "/127.0.0.1:5000" or
 * "localhost/127.0.0.1:5000", and ra_len its length.
 */
public class SGRudpAddrT {

	public SGUShort ra_type = null;
	public SGUShort ra_len = null;
	public byte[] ra_data = null;

	public SGRudpAddrT() {
	}

	public SGRudpAddrT(SGRudpAddrT addr) {
		operatorEquals(addr);
	}

	public void operatorEquals(SGRudpAddrT addr) {
		ra_type = addr.ra_type;
		ra_len = addr.ra_len;
		ra_data = (addr.ra_data == null) ? null : addr.ra_data.clone();
	}

	private String getText() {
		return (ra_data == null) ? "" : new String(ra_data);
	}

	/**
	 * The host name before '/', or the IP after it when there is no name.
	 */
	public String getHostName() {
		String str = getText();
		int nSlash = str.indexOf('/');
		if (nSlash > 0) {
			return str.substring(0, nSlash);
		}
		return str.substring(nSlash + 1, str.lastIndexOf(':'));
	}

	public int getPort() {
		String str = getText();
		return Integer.parseInt(str.substring(str.lastIndexOf(':') + 1));
	}

	public InetAddress getInetAddress() {
		String str = getText();
		try {
			return InetAddress.getByName(str.substring(str.indexOf('/') + 1, str.lastIndexOf(':')));
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
