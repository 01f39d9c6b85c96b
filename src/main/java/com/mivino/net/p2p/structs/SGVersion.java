/*
 * Writes two unsigned integers with protocol first and code second, and reads them back in the
 * same order, so the two serialize methods stay symmetric.
 */
package com.mivino.net.p2p.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

/**
 * Protocol and code version carried in the SYNs.
 */
public class SGVersion implements SGStreamObject {
	public long lProtocol = 0;
	public long lCode = 0;

	public void serializeTo(SGByteStream os) {
		os.writeUInt(lProtocol);
		os.writeUInt(lCode);
	}

	public void serializeFrom(SGByteStream is) {
		lProtocol = is.readUInt();
		lCode = is.readUInt();
	}
}
