/*
 * Starts as success with hRudp -1 and every object field null until the code posting the callback
 * fills it.
 */
package com.mivino.net.p2p.rudp.structs;

import com.mivino.net.p2p.rudp.SGRudpError;

/**
 * Parameters of a posted onSend callback.
 */
public class SGRudpCallbackSendT {

	public SGRudpError nError = SGRudpError.RUDP_E_SUCCESS;
	public long hRudp = -1;
	public Object oParam = null;
	public long lParam = 0;
	public Object oSendParam = null;
}
