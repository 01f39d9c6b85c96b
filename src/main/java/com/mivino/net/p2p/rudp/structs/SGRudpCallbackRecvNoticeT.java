package com.mivino.net.p2p.rudp.structs;

import com.mivino.net.p2p.rudp.SGRudpError;

/**
 * Parameters of a posted onRecvNotice callback.
 */
public class SGRudpCallbackRecvNoticeT {

	public SGRudpError nError = SGRudpError.RUDP_E_SUCCESS;
	public long hRudp = -1;
}
