package com.mivino.net.p2p.rudp.structs;

/**
 * A received range [seqBegin, seqEnd).
 */
public class SGSACK {

	public long seqBegin = 0;
	public long seqEnd = 0;
}
