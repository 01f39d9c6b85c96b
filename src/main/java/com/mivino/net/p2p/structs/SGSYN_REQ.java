/*
 * Writes the two user names and then the version, and reads them back in that same fixed order, so
 * one side's serializeFrom decodes exactly what the other's serializeTo encoded.
 */
package com.mivino.net.p2p.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

/**
 * Body of a direct SYN, keep-alive and UDP notify datagram.
 */
public class SGSYN_REQ implements SGStreamObject {
	public String src_user = null;
	public String des_user = null;
	/**
	 * Created up front so that serializeFrom can fill it in place.
	 */
	public SGVersion tVersion = new SGVersion();

	public void serializeTo(SGByteStream os) {
		os.writeString(src_user);
		os.writeString(des_user);
		tVersion.serializeTo(os);
	}

	public void serializeFrom(SGByteStream is) {
		src_user = is.readString();
		des_user = is.readString();
		tVersion.serializeFrom(is);
	}
}
