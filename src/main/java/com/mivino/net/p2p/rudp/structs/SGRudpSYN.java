package com.mivino.net.p2p.rudp.structs;

import com.mivino.lang.SGMemoryStream;

/**
 * The payload of a SYN: nVer u16, lCodeVer u32 (6 bytes, also the sequence space a SYN takes).
 */
public class SGRudpSYN {

	public short nVer = 0;
	public long lCodeVer = 0;

	public SGRudpSYN() {
	}

	public SGRudpSYN(byte[] buf, int offset, int len) {
		SGMemoryStream is = new SGMemoryStream(buf, offset, len, true);
		nVer = is.readShort();
		lCodeVer = is.readUInt();
	}

	public static int getSize() {
		return 6;
	}

	public byte[] getBytes() {
		SGMemoryStream os = new SGMemoryStream();
		os.init();
		os.writeShort(nVer);
		os.writeUInt(lCodeVer);
		byte[] buf = new byte[getSize()];
		System.arraycopy(os.getData(), 0, buf, 0, getSize());
		return buf;
	}
}
