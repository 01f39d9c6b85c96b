package com.mivino.ioframe;

import com.mivino.util.SGMultipleTimer;
import com.mivino.util.SGMultipleTimerListenter;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Pools of sessions, session ids, the session verbs and both timers. A session verb locks the
 * session's pool, checks that the session is still there and calls the subclass hook.
 */
abstract class IOAbstractService implements IOService {
	
	/**
	 * Reserved session events have the top bit set, so they cannot clash with user events >= 0.
	 * Delayed sends use DELAY_SEND_TIME_EVENT and the 0xffff ids after it.
	 */
	static final int UNRECV_TIME_EVENT = 0x80000000;
	static final int UNSEND_TIME_EVENT = 0x80000001;
	static final int DELAY_SEND_TIME_EVENT = 0x80000002;
	
	/**
	 * A session id is [type:4][pool:8][counter:20]. The counter is shared by all services and
	 * never 0, so no id is 0.
	 */
	private static final AtomicInteger baseSessionId = new AtomicInteger(0);
	private static final AtomicInteger baseDelaySendId = new AtomicInteger(0);
	
	class ChannelPoolInfo {
		final HashMap<Integer, IOAbstractSession> mapSession = new HashMap<Integer, IOAbstractSession>();
		final ReentrantLock locker = new ReentrantLock();
	}
	
	volatile boolean isStart = false;
	ChannelPoolInfo[] arChannelPool = null;
	
	/**
	 * Service timers. Each one is set with the caller's listener, so the default listener of this
	 * timer receives nothing.
	 */
	SGMultipleTimer gloabalTimer = null;
	final SGMultipleTimerListenter gloabalTimerListenter = new SGMultipleTimerListenter() {
		public void timerEvent(long eventId, Object oParam1, Object oParam2, long lParam) {
		}
	};
	
	/**
	 * Session timers: the event id is (session id << 32) | event, and oParam1 is the session.
	 */
	final SGMultipleTimer poolTimer = new SGMultipleTimer();
	final SGMultipleTimerListenter poolTimerListenter = new SGMultipleTimerListenter() {
		public void timerEvent(long eventId, Object oParam1, Object oParam2, long lParam) {
			sessionTimerEvent(eventId, (IOAbstractSession) oParam1, oParam2, lParam);
		}
	};
	
	abstract boolean safeConnect(ChannelPoolInfo pool, IOAbstractSession ioSession, SocketAddress target);
	
	abstract boolean safeListen(ChannelPoolInfo pool, IOAbstractSession ioSession);
	
	/**
	 * Called without the pool lock: the hook takes it and may call the handler after releasing it.
	 */
	abstract boolean safePostReceive(int idSession, int noticeLen);
	
	abstract boolean safeSend(ChannelPoolInfo pool, IOAbstractSession ioSession, byte[] buf, int offset, int len);
	
	abstract boolean safeSendRudp(ChannelPoolInfo pool, IOAbstractSession ioSession, int cmd, byte[] buf, int offset, int len, boolean isArrived);
	
	abstract int safeSendTo(ChannelPoolInfo pool, IOAbstractSession ioSession, SocketAddress target, byte[] buf, int offset, int len);
	
	abstract int safeGetUnSendNum(ChannelPoolInfo pool, IOAbstractSession ioSession);
	
	public IOSession createIOSession(IOSessionType type, String ipString, int port, IOHandler handler) {
		return createIOSession(type, ipString, port, handler, 0);
	}
	
	public IOSession createIOSession(IOSessionType type, IOHandler handler) {
		return createIOSession(type, null, 0, handler, 0);
	}
	
	public boolean setTimer(int event, int milliseconds, Object data, Object oParam, long lParam, boolean oneShot, SGMultipleTimerListenter listenter) {
		return gloabalTimer.setTimer(event, milliseconds, data, oParam, lParam, oneShot, listenter);
	}
	
	public boolean killTimer(int event) {
		return gloabalTimer.killTimer((long) event);
	}
	
	static int createSessionId(int typeOrdinal, int poolIndex) {
		int counter = baseSessionId.incrementAndGet() & 0xfffff;
		if(counter == 0) {
			counter = baseSessionId.incrementAndGet() & 0xfffff;
		}
		return (typeOrdinal << 28) | (poolIndex << 20) | counter;
	}
	
	static int getPoolIndex(int idSession) {
		return (idSession >>> 20) & 0xff;
	}
	
	static int getSessionType(int idSession) {
		return idSession >>> 28;
	}
	
	/**
	 * The least-loaded pool in [startPos, endPos), ties to the lowest index; -1 for an empty range.
	 */
	int getAppropriateChannelPool(int startPos, int endPos) {
		int index = -1;
		int minSize = Integer.MAX_VALUE;
		for(int i = startPos; i < endPos; ++i) {
			ChannelPoolInfo pool = arChannelPool[i];
			pool.locker.lock();
			try {
				if(pool.mapSession.size() < minSize) {
					minSize = pool.mapSession.size();
					index = i;
				}
			} finally {
				pool.locker.unlock();
			}
		}
		return index;
	}
	
	/**
	 * Locks the session's pool and returns it, or returns null (unlocked) if the service is stopped
	 * or the session was destroyed.
	 */
	private ChannelPoolInfo lockSessionPool(IOAbstractSession ioSession) {
		if(!isStart) {
			return null;
		}
		ChannelPoolInfo pool = arChannelPool[getPoolIndex(ioSession.getID())];
		pool.locker.lock();
		if(pool.mapSession.containsKey(ioSession.getID())) {
			return pool;
		}
		pool.locker.unlock();
		return null;
	}
	
	boolean connect(IOAbstractSession ioSession, SocketAddress target) {
		ChannelPoolInfo pool = lockSessionPool(ioSession);
		if(pool == null) {
			return false;
		}
		try {
			return safeConnect(pool, ioSession, target);
		} finally {
			pool.locker.unlock();
		}
	}
	
	boolean listen(IOAbstractSession ioSession) {
		ChannelPoolInfo pool = lockSessionPool(ioSession);
		if(pool == null) {
			return false;
		}
		try {
			return safeListen(pool, ioSession);
		} finally {
			pool.locker.unlock();
		}
	}
	
	boolean send(IOAbstractSession ioSession, byte[] buf, int offset, int len) {
		ChannelPoolInfo pool = lockSessionPool(ioSession);
		if(pool == null) {
			return false;
		}
		try {
			return safeSend(pool, ioSession, buf, offset, len);
		} finally {
			pool.locker.unlock();
		}
	}
	
	/**
	 * A delayed send copies the bytes and sends them from the session timer.
	 */
	boolean send(IOAbstractSession ioSession, byte[] buf, int offset, int len, long delay) {
		if(delay <= 0) {
			return send(ioSession, buf, offset, len);
		}
		byte[] buffer = new byte[len];
		System.arraycopy(buf, offset, buffer, 0, len);
		int event = DELAY_SEND_TIME_EVENT + (baseDelaySendId.getAndIncrement() & 0xffff);
		return setSessionTimer(ioSession, event, delay, buffer, 0, false);
	}
	
	boolean sendRudp(IOAbstractSession ioSession, int cmd, byte[] buf, int offset, int len, boolean isArrived) {
		ChannelPoolInfo pool = lockSessionPool(ioSession);
		if(pool == null) {
			return false;
		}
		try {
			return safeSendRudp(pool, ioSession, cmd, buf, offset, len, isArrived);
		} finally {
			pool.locker.unlock();
		}
	}
	
	int sendTo(IOAbstractSession ioSession, SocketAddress target, byte[] buf, int offset, int len) {
		ChannelPoolInfo pool = lockSessionPool(ioSession);
		if(pool == null) {
			return -1;
		}
		try {
			return safeSendTo(pool, ioSession, target, buf, offset, len);
		} finally {
			pool.locker.unlock();
		}
	}
	
	int getUnSendNum(IOAbstractSession ioSession) {
		ChannelPoolInfo pool = lockSessionPool(ioSession);
		if(pool == null) {
			return -1;
		}
		try {
			return safeGetUnSendNum(pool, ioSession);
		} finally {
			pool.locker.unlock();
		}
	}
	
	boolean setSessionTimer(IOAbstractSession ioSession, int event, long milliseconds, Object data, long lParam, boolean isLoop) {
		return poolTimer.setTimer(sessionEventId(ioSession, event), milliseconds, ioSession, data, lParam, isLoop);
	}
	
	boolean killSessionTimer(IOAbstractSession ioSession, int event) {
		return poolTimer.killTimer(sessionEventId(ioSession, event));
	}
	
	private static long sessionEventId(IOAbstractSession ioSession, int event) {
		return ((long) ioSession.getID() << 32) | (event & 0xffffffffL);
	}
	
	/**
	 * The idle timers are one-shot and rearmed here: for the rest of the interval while something
	 * was received (sent) lately, or for a whole interval after the callback. lParam is the interval.
	 */
	private void sessionTimerEvent(long eventId, IOAbstractSession ioSession, Object data, long lParam) {
		int event = (int) eventId;
		boolean isCallback = true;
		ChannelPoolInfo pool = arChannelPool[getPoolIndex(ioSession.getID())];
		pool.locker.lock();
		try {
			if(!isStart || !pool.mapSession.containsKey(ioSession.getID())) {
				poolTimer.killTimer(eventId);
				return;
			}
			if((event == UNRECV_TIME_EVENT) || (event == UNSEND_TIME_EVENT)) {
				long lastTime = (event == UNRECV_TIME_EVENT) ? ioSession.lastRecvTime : ioSession.lastSendTime;
				long idleTime = System.currentTimeMillis() - lastTime;
				isCallback = (idleTime >= lParam);
				poolTimer.setTimer(eventId, isCallback ? lParam : (lParam - idleTime), ioSession, null, lParam, false);
			}
		} finally {
			pool.locker.unlock();
		}
		
		if(!isCallback) {
			return;
		}
		if(event == UNRECV_TIME_EVENT) {
			ioSession.handler.onUnrecvTimer(IOError.SUCCESS, ioSession);
		} else if(event == UNSEND_TIME_EVENT) {
			ioSession.handler.onUnsendTimer(IOError.SUCCESS, ioSession);
		} else if(event < 0) {
			byte[] buffer = (byte[]) data;
			send(ioSession, buffer, 0, buffer.length);
		} else {
			ioSession.handler.onTimer(ioSession, event, data);
		}
	}
}
