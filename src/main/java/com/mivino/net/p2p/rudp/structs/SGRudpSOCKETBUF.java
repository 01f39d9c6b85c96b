package com.mivino.net.p2p.rudp.structs;

/**
 * A session's receive buffer: lDataLen bytes from lOffset of Buf, which holds lBufLen.
 */
public class SGRudpSOCKETBUF {

	public byte[] Buf = null;
	public long lBufLen = 0;
	public long lDataLen = 0;
	public long lOffset = 0;

	public void operatorEquals(SGRudpSOCKETBUF buf) {
		Buf = buf.Buf;
		lBufLen = buf.lBufLen;
		lDataLen = buf.lDataLen;
		lOffset = buf.lOffset;
	}
}
