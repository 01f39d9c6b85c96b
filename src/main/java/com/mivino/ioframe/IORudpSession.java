package com.mivino.ioframe;

import com.mivino.lang.SGByteStream;
import com.mivino.net.SGAbstractNetRudpSession;
import com.mivino.net.SGAbstractNetRudpSession.FixedHead;

/**
 * A reliable-UDP session of IORudpService. Package ids run from 255 to 4294967040 and then wrap
 * to 255; 4294967295 marks a package that is not resent.
 */
abstract class IORudpSession extends IOAbstractSession {
	
	private long pkgSequence = 255L;
	
	IORudpSession(IOAbstractService service, int idSession, IOHandler handler) {
		super(service, idSession, handler);
	}
	
	/**
	 * Reads the head that follows the leading 0xFF byte; false if the stream is too short.
	 */
	static boolean readFixedHead(SGByteStream os, FixedHead fixedHead) {
		return SGAbstractNetRudpSession.readFixedHead(os, fixedHead);
	}
	
	synchronized long getPkgSequence() {
		long pkgId = pkgSequence;
		pkgSequence = (pkgSequence == 4294967040L) ? 255L : (pkgSequence + 1);
		return pkgId;
	}
	
	IORudpService getRudpService() {
		return (IORudpService) service;
	}
	
	abstract boolean processHasReadyData();
	
	abstract boolean processReceiveBuffer(ReceiverBuffer recvBuffer);
	
	abstract boolean processSendBuffer();
}
