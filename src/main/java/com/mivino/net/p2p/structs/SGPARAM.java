package com.mivino.net.p2p.structs;

/**
 * Address of the UDP server that tells the service its public address.
 */
public class SGPARAM {
	public String UdpSrvAddr = null;
	public int UdpSrvPort = 0;
}
