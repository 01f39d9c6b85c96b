package com.mivino.net.p2p.structs;

import com.mivino.ioframe.IOError;

/**
 * Queued connect or error callback of a channel.
 */
public class SGCallbackErrorT {
	public IOError nError = null;
	public String strRemoteUser = null;
	public int ChannelId = 0;
	public Object oParam = null;
	public long lParam = 0;
}
