package com.mivino.ioframe;

import com.mivino.util.SGMultipleTimerListenter;

public interface IOService {
	
	/**
	 * Starts workThreadNums TCP selector threads and the UDP receive thread; with isUseRudp also a
	 * reliable-UDP service with rudpWorkThreadNums worker pools (at least 1 for RUDP sessions).
	 */
	boolean start(int workThreadNums, boolean isUseRudp, int rudpWorkThreadNums);
	
	void stop();
	
	/**
	 * A null ipString binds the wildcard address. typeRudpChannel is sent with an RUDP connect.
	 */
	IOSession createIOSession(IOSessionType type, String ipString, int port, IOHandler handler, int typeRudpChannel);
	
	IOSession createIOSession(IOSessionType type, String ipString, int port, IOHandler handler);
	
	IOSession createIOSession(IOSessionType type, IOHandler handler);
	
	void destroyIOSession(IOSession session);
	
	IOSession getIOSession(int idSession);
	
	/**
	 * A service timer: listenter.timerEvent(event, data, oParam, lParam) is called after
	 * milliseconds, once or every milliseconds.
	 */
	boolean setTimer(int event, int milliseconds, Object data, Object oParam, long lParam, boolean oneShot, SGMultipleTimerListenter listenter);
	
	boolean killTimer(int event);
}
