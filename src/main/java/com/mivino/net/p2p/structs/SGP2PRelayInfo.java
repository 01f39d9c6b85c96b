package com.mivino.net.p2p.structs;

import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;

/**
 * A relay server given by the application: eRelay is 0 for a UDP relay and 1 for a TCP relay.
 * The two auth strings go to the relay in the relay SYN.
 */
public class SGP2PRelayInfo {
	public int eRelay = 0;
	public SGRudpAddrT addrRelay = null;
	public String szSrcAuth = null;
	public String szDesAuth = null;
}
