package com.mivino.net.p2p.rudp.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGMemoryStream;
import com.mivino.lang.SGUByte;

/**
 * A SACK datagram: the header, ucCnt u8, then ucCnt ranges of seqBegin u32, seqEnd u32.
 */
public class SGRudpSACK {

	public SGRudpHeader hdr = null;
	public SGUByte ucCnt = new SGUByte();
	public SGSACK[] Ack = new SGSACK[8];

	public SGRudpSACK() {
		for (int i = 0; i < Ack.length; i++) {
			Ack[i] = new SGSACK();
		}
	}

	/**
	 * Reads ucCnt and the ranges from the bytes after the header.
	 */
	public SGRudpSACK(byte[] buf, int offset, int len) {
		this();
		SGMemoryStream is = new SGMemoryStream(buf, offset, len, true);
		ucCnt = new SGUByte((byte) is.readUByte());
		for (int i = 0; i < ucCnt.valueOfUByte() && i < Ack.length; i++) {
			Ack[i].seqBegin = is.readUInt();
			Ack[i].seqEnd = is.readUInt();
		}
	}

	public void serializeTo(SGByteStream os) {
		hdr.serializeTo(os);
		os.writeUByte(ucCnt.valueOfUByte());
		for (int i = 0; i < ucCnt.valueOfUByte(); i++) {
			os.writeUInt(Ack[i].seqBegin);
			os.writeUInt(Ack[i].seqEnd);
		}
	}
}
