/*
 * Holds what every session shares: the owning service, the id, the handler, status, the idle-time
 * stamps and the attributes. Each IOSession verb is forwarded to the service, which checks under
 * the pool lock that the session still exists before it acts. The type is not stored; it is read
 * back from the top four bits of the id.
 */
package com.mivino.ioframe;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A session routes every verb to the service that created it. Channel status values: -1 closed,
 * 0 RUDP ping, 1 TCP connect starting, 2 connecting, 3 connected or listening, 4 timed out.
 */
abstract class IOAbstractSession implements IOSession {
	
	final IOAbstractService service;
	final int idIoSession;
	IOHandler handler;
	volatile boolean isActive = false;
	volatile int channelStatus = -1;
	/**
	 * The service's idle timers compare these against System.currentTimeMillis.
	 */
	long lastRecvTime;
	long lastSendTime;
	/**
	 * ConcurrentHashMap rejects null keys and values, so setAttribute with a null throws
	 * NullPointerException.
	 */
	private final Map<String, Object> mapAttribute = new ConcurrentHashMap<String, Object>();
	
	IOAbstractSession(IOAbstractService service, int idSession, IOHandler handler) {
		this.service = service;
		this.idIoSession = idSession;
		this.handler = handler;
		// Both stamps start at construction, so an idle timer set at once measures a full interval
		// from creation.
		this.lastRecvTime = this.lastSendTime = System.currentTimeMillis();
	}
	
	/**
	 * Closes the socket; the caller has already removed the session from its pool.
	 */
	abstract void close0();
	
	IOAbstractService getService() {
		return service;
	}
	
	IOHandler getHandler() {
		return handler;
	}
	
	public int getID() {
		return idIoSession;
	}
	
	public IOSessionType getType() {
		// The ordinal is id >>> 28: an id made for IST_UDP (ordinal 2) carries 0x2 in its top four
		// bits, which indexes values() back to IST_UDP.
		return IOSessionType.values()[IOAbstractService.getSessionType(idIoSession)];
	}
	
	public boolean postReceive(int noticeLen) {
		// Goes straight to the hook with only the id, since safePostReceive takes the pool lock
		// itself.
		return service.safePostReceive(idIoSession, noticeLen);
	}
	
	public boolean send(byte[] buf, int offset, int len) {
		return service.send(this, buf, offset, len);
	}
	
	public boolean send(byte[] buf, int offset, int len, long delay) {
		// A delay of 0 or less sends at once; otherwise the bytes are copied now, so buf may be
		// reused after the call.
		return service.send(this, buf, offset, len, delay);
	}
	
	public int sendTo(SocketAddress target, byte[] buf, int offset, int len) {
		return service.sendTo(this, target, buf, offset, len);
	}
	
	public int sendTo(String host, int port, byte[] buf, int offset, int len) {
		// Builds a new address, resolving host, on each call.
		return sendTo(new InetSocketAddress(host, port), buf, offset, len);
	}
	
	public boolean sendRudp(int cmd, byte[] buf, int offset, int len, boolean isArrived) {
		return service.sendRudp(this, cmd, buf, offset, len, isArrived);
	}
	
	public boolean connect(SocketAddress target) {
		return service.connect(this, target);
	}
	
	public boolean listen() {
		return service.listen(this);
	}
	
	public int getUnSendNum() {
		return service.getUnSendNum(this);
	}
	
	public boolean setTimer(int event, int milliseconds, Object data, boolean oneShot) {
		// oneShot is inverted into the service's isLoop flag; lParam is 0 because only the idle
		// timers read it.
		return service.setSessionTimer(this, event, milliseconds, data, 0, !oneShot);
	}
	
	public boolean killTimer(int event) {
		return service.killSessionTimer(this, event);
	}
	
	public boolean setUnrecvTimer(int milliseconds) {
		// The interval is both the first delay and lParam, which sessionTimerEvent reads to rearm
		// this one-shot timer.
		return service.setSessionTimer(this, IOAbstractService.UNRECV_TIME_EVENT, milliseconds, null, milliseconds, false);
	}
	
	public boolean setUnsendTimer(int milliseconds) {
		return service.setSessionTimer(this, IOAbstractService.UNSEND_TIME_EVENT, milliseconds, null, milliseconds, false);
	}
	
	public boolean killUnrecvTimer() {
		return service.killSessionTimer(this, IOAbstractService.UNRECV_TIME_EVENT);
	}
	
	public boolean killUnsendTimer() {
		return service.killSessionTimer(this, IOAbstractService.UNSEND_TIME_EVENT);
	}
	
	public Object getAttribute(String name) {
		return mapAttribute.get(name);
	}
	
	public void setAttribute(String name, Object value) {
		mapAttribute.put(name, value);
	}
}
