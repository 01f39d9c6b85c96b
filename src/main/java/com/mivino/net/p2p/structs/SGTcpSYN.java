package com.mivino.net.p2p.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

/**
 * Body of the first TCP PDU: who connects to whom, on which channel.
 */
public class SGTcpSYN implements SGStreamObject {
	public String src_user = null;
	public String des_user = null;
	public long lChannelId = 0;

	public void serializeTo(SGByteStream os) {
		os.writeString(src_user);
		os.writeString(des_user);
		os.writeUInt(lChannelId);
	}

	public void serializeFrom(SGByteStream is) {
		src_user = is.readString();
		des_user = is.readString();
		lChannelId = is.readUInt();
	}
}
