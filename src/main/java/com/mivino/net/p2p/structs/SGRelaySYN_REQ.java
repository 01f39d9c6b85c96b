/*
 * serializeTo and serializeFrom walk the same five fields in the same order. Unlike the relay's
 * answer in SGRelaySYN_RSP, a request carries no conn_id.
 */
package com.mivino.net.p2p.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

/**
 * Connect request to a UDP relay.
 */
public class SGRelaySYN_REQ implements SGStreamObject {
	public String src_user = null;
	public String des_user = null;
	public long src_time = 0;
	public String src_auth = null;
	public String des_auth = null;

	public void serializeTo(SGByteStream os) {
		os.writeString(src_user);
		os.writeString(des_user);
		os.writeLong(src_time);
		os.writeString(src_auth);
		os.writeString(des_auth);
	}

	public void serializeFrom(SGByteStream is) {
		src_user = is.readString();
		des_user = is.readString();
		src_time = is.readLong();
		src_auth = is.readString();
		des_auth = is.readString();
	}
}
