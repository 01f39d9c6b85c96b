package com.mivino.net.p2p.rudp.structs;

/**
 * A received datagram: data is the whole datagram, header included, and nDataLen the bytes after
 * the header.
 */
public class SGRudpInPacket {

	public SGRudpHeader hdr = null;
	public byte[] data = null;
	public int nLen = 0;
	public int nDataLen = 0;
}
