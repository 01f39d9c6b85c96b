package com.mivino.net.p2p.structs;

import com.mivino.ioframe.IOError;

/**
 * Queued datagram received on the CHANNEL_UDP channel.
 */
public class SGCallbackUdpRecvT {
	public IOError nError = null;
	public String strRemoteUser = null;
	public byte[] Data = null;
	public long lLen = 0;
}
