package com.mivino.net.p2p.structs;

import com.mivino.ioframe.IOError;

/**
 * Queued connect callback of the CHANNEL_UDP channel.
 */
public class SGCallbackUdpConnectT {
	public IOError nError = null;
	public String strRemoteUser = null;
	public Object oParam = null;
	public long lParam = 0;
}
