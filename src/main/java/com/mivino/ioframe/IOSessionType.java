package com.mivino.ioframe;

/**
 * Session kinds. The ordinal is stored in every session id (IOAbstractService.createSessionId).
 */
public enum IOSessionType {
	IST_TCP,
	IST_ACCEPT_TCP,
	IST_UDP,
	IST_RUDP,
	IST_ACCEPT_RUDP
}
