/*
 * serializeTo and serializeFrom walk the same fields in the same order, ending with tVersion, so a
 * change to one needs the same change to the other.
 */
package com.mivino.net.p2p.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

/**
 * Acknowledgement of a relay connection, sent through the relay to the peer.
 */
public class SGRelaySYN_ACK implements SGStreamObject {
	public String src_user = null;
	public String des_user = null;
	public long src_time = 0;
	/**
	 * Goes on the wire as a u32; the long keeps values above 2^31 positive.
	 */
	public long conn_id = 0;
	public SGVersion tVersion = new SGVersion();

	public void serializeTo(SGByteStream os) {
		os.writeString(src_user);
		os.writeString(des_user);
		os.writeLong(src_time);
		os.writeUInt(conn_id);
		tVersion.serializeTo(os);
	}

	public void serializeFrom(SGByteStream is) {
		src_user = is.readString();
		des_user = is.readString();
		src_time = is.readLong();
		conn_id = is.readUInt();
		tVersion.serializeFrom(is);
	}
}
