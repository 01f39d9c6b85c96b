/*
 * Data holds the whole received datagram, header included; hRudp starts at -1 until the poster
 * sets it.
 */
package com.mivino.net.p2p.rudp.structs;

import com.mivino.net.p2p.rudp.SGRudpError;

/**
 * Parameters of a posted onRecv callback.
 */
public class SGRudpCallbackRecvT {

	public SGRudpError nError = SGRudpError.RUDP_E_SUCCESS;
	public long hRudp = -1;
	public SGRudpInPacket Data = null;
	public Object oParam = null;
	public long lParam = 0;
}
