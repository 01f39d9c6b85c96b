package com.mivino.net.p2p.rudp.structs;

import com.mivino.net.p2p.rudp.SGRudpCSockAddr;

/**
 * A received datagram waiting for the receive thread.
 */
public class SGRudpCRecvEntry {

	public int nError = 0;
	public SGRudpInPacket Packet = null;
	public SGRudpCSockAddr addrFrom = null;
}
