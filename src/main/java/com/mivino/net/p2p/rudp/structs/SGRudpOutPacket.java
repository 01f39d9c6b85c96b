package com.mivino.net.p2p.rudp.structs;

/**
 * A queued outgoing segment; data is the payload only (null for a FIN). Times are in ms.
 */
public class SGRudpOutPacket {

	public SGRudpHeader hdr = null;
	public byte[] data = null;
	public long ulDataLen = 0;
	public int nCnt = 0;
	public long ulDupAcks = 0;
	public long seqRecover = 0;
	public long ulSending = 0;
	public long ulFirstTS = 0;
	public long ulLastTS = 0;
}
