package com.mivino.net.p2p.structs;

/**
 * Queued progress callback of a remote user.
 */
public class SGCallbackProgressT {
	public String strRemoteUser = null;
	public SGP2PStatus eStatus = null;
}
