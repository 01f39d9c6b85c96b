/*
 * Written and read in field order through SGByteStream; getBytes wraps serializeTo in a fresh
 * 12-byte array.
 */
package com.mivino.net.p2p.rudp.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGMemoryStream;
import com.mivino.lang.SGStreamObject;
import com.mivino.lang.SGUByte;

/**
 * The header in front of every datagram: flags u8, channel u8, winRecv u16, seqSeq u32, seqAck
 * u32 (12 bytes).
 */
public class SGRudpHeader implements SGStreamObject {

	public SGUByte ucFlags = new SGUByte();
	public SGUByte ucChannelId = new SGUByte();
	/**
	 * Receive window in 16-byte units, 0 to 65535 because it travels as a u16.
	 */
	public int winRecv = 0;
	/**
	 * 32-bit sequence numbers are kept in long so that unsigned values stay positive. Compare them
	 * with SEQ_LT and its kin, not with <.
	 */
	public long seqSeq = 0;
	public long seqAck = 0;

	public SGRudpHeader() {
	}

	/**
	 * The two SGUByte fields are shared with hdr, not copied. serializeFrom replaces them with new
	 * objects, so reading into the copy leaves hdr alone.
	 */
	public SGRudpHeader(SGRudpHeader hdr) {
		ucFlags = hdr.ucFlags;
		ucChannelId = hdr.ucChannelId;
		winRecv = hdr.winRecv;
		seqSeq = hdr.seqSeq;
		seqAck = hdr.seqAck;
	}

	public static int getSize() {
		return 12;
	}

	@Override
	public void serializeTo(SGByteStream os) {
		os.writeUByte(ucFlags.valueOfUByte());
		os.writeUByte(ucChannelId.valueOfUByte());
		os.writeUShort(winRecv);
		os.writeUInt(seqSeq);
		os.writeUInt(seqAck);
	}

	@Override
	public void serializeFrom(SGByteStream is) {
		ucFlags = new SGUByte((byte) is.readUByte());
		ucChannelId = new SGUByte((byte) is.readUByte());
		winRecv = is.readUShort();
		seqSeq = is.readUInt();
		seqAck = is.readUInt();
	}

	public byte[] getBytes() {
		SGMemoryStream os = new SGMemoryStream();
		os.init();
		serializeTo(os);
		byte[] buf = new byte[getSize()];
		System.arraycopy(os.getData(), 0, buf, 0, getSize());
		return buf;
	}
}
