/*
 * Runs the shared core of a network service: it owns the session pools, a timer and a set of
 * threads, and leaves socket I/O and thread bodies to subclasses through the abstract methods. A
 * start call records the slow, fast and rudp thread counts and calls startNet0 before starting the
 * timer; stopNet reverses this in a fixed order. Sessions live in per-pool maps guarded by each
 * pool's lock, and a session id carries its pool index in its top byte. Every timer event id packs
 * a session id in its high 32 bits and an event number in its low 32 bits, and timerEvent unpacks
 * it to re-arm idle timers, close timed-out connects, run delayed sends and connects, or call the
 * listeners.
 */
package com.mivino.net;

import com.mivino.util.SGAssert;
import com.mivino.util.SGMsgQueue;
import com.mivino.util.SGMultipleThread;
import com.mivino.util.SGMultipleTimer;
import com.mivino.util.SGMultipleTimerListenter;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

abstract class SGAbstractNetService implements SGNetService
{
	/**
	 * Built-in event numbers have the top bit set, so they never clash with user events, which the
	 * timer setters assert are non-negative.
	 */
	final static int UNRECV_TIME_EVENT = 0x80000000;
	final static int UNSEND_TIME_EVENT = 0x80000001;
	final static int CONNTIMEOUT_TIME_EVENT0 = 0x80000002;
	final static int CONNTIMEOUT_TIME_EVENT = 0x80000003;
	final static int DELAYCONNECT_TIME_EVENT = 0x80000004;
	final static int CUSTOM_BASE_TIME_EVENT = 0x80000063;
	/**
	 * Delayed sends take ids from this range of 0x10000 values, one per pending send, handed out
	 * in turn by baseDelaySendId.
	 */
	final static int DELAY_SEND_MIN_TIME_EVENT = 0x80000063;
	final static int DELAY_SEND_MAX_TIME_EVENT = 0x80010062;
	
    /**
     * Thread type codes passed through MultipleThread to threadRun.
     */
    final static int THREAD_SELECTER = 100;
    final static int THREAD_ACCEPT = 101;
    final static int THREAD_SEND = 102;
    final static int THREAD_RECV = 103;
    final static int THREAD_WORK = 104;
    
	/**
	 * Kinds of pool requested from getAppropriateChannelPool.
	 */
	final static int FASTPROCESSCHANNEL = 0;
	final static int SLOWPROCESSCHANNEL = 1;
	final static int RUDPPROCESSCHANNEL = 2;
	
	static Integer baseDelaySendId = new Integer(DELAY_SEND_MIN_TIME_EVENT); 
	
	/**
	 * Next low 24 bits of a session id, seeded randomly: 1 + random * 0xffffff lies in [1,
	 * 0x1000000), so the cast gives 1..0xffffff and is never zero.
	 */
	static Integer baseConnHandle = new Integer((int)(1+Math.random() * (0x00ffffff-1+1)));
	
	/**
	 * These counts lay out channelPool: slots [0, slow) are slow pools, [slow, slow+fast) are fast
	 * pools and the rest are rudp pools.
	 */
	protected int slowProcessThreadCount = 0;
	protected int fastProcessThreadCount = 0;
	protected int rudpProcessthreadCount = 0; 
	
	protected ChannelPoolInfo []channelPool = null;
    protected SGMsgQueue [] msgQueue = null;
    
    protected SGNetServiceListenter listenter = null;
    
    protected final SGMultipleTimer timer = new SGMultipleTimer();
    protected final MultipleThread multipleThread = new MultipleThread();
    private final MultipleTimerListenter timerListenter = new MultipleTimerListenter();
    
    /**
     * Volatile so that stop and timer threads see a start or stop at once.
     */
    protected volatile boolean isActive = false;
    
    private class MultipleTimerListenter implements SGMultipleTimerListenter
    {
    	public void timerEvent(long eventId, Object oParam1, Object oParam2, long lParam)
    	{
    		SGAbstractNetService.this.timerEvent(eventId, oParam1, oParam2, lParam);
    	}
    }
    
    class MultipleThread extends SGMultipleThread
    {
		/**
		 * Forwards every thread body to the service's abstract threadRun.
		 */
		protected int threadRun(Thread thread, int threadType, Object oParam, long lParam)
		{
			return SGAbstractNetService.this.threadRun(thread, threadType, oParam, lParam);
		}

		/**
		 * Only THREAD_WORK threads return false here; stopNet posts quit messages to the queues,
		 * sized by the work-thread count, before it ends the threads.
		 */
		protected boolean isCanInterruptByEnd(int threadType)
		{
			if (threadType != THREAD_WORK)
			{
				return true;
			}
			return false;
		}
    }
    
    public SGAbstractNetService()
    {
    	this.timer.setListenter(timerListenter);
    }
    
    /**
     * Starts with rudp pools only: both plain counts are set to zero and startNet0 is called with
     * zeros and isUsedRudp false.
     */
    boolean startNetForRudp(int rudpProcessthreadCount)
    {
        if (this.isActive)
        {
            return false;
        }
        
        if (rudpProcessthreadCount <= 0)
        {
            return false;
        }
        
        this.slowProcessThreadCount = 0;
        this.fastProcessThreadCount= 0;
        this.rudpProcessthreadCount = rudpProcessthreadCount;

        // Set before startNet0 so a second start call is refused while this one runs; it is
        // cleared again if startNet0 fails.
        this.isActive = true;
        
        if (this.startNet0(this.slowProcessThreadCount, this.fastProcessThreadCount, false))
        {
            this.timer.beginTimer();
            return true;
        }
        
        this.isActive = false;
        return false;
    }

	public boolean startNet()
	{
		return this.startNet(false);
	}
	
	/**
	 * Defaults to one slow thread and no fast thread; rudp, when asked for, gets one thread.
	 */
	public boolean startNet(boolean isUsedRudp)
	{
	    return this.startNet(1, 0, isUsedRudp);
	}
	
	public boolean startNet(int slowProcessthreadCount, int fastProcessthreadCount, boolean isUsedRudp)
	{
		if (this.isActive)
		{
			return false;
		}
		
		// Negative counts fail the assertion, and zero in total returns false before any state
		// changes.
		SGAssert.isTrue((slowProcessthreadCount >= 0 && fastProcessthreadCount >= 0));
		
		if ((slowProcessthreadCount+fastProcessthreadCount) == 0)
		{
			return false;
		}
		
		this.slowProcessThreadCount = slowProcessthreadCount;
		this.fastProcessThreadCount = fastProcessthreadCount;
		if (isUsedRudp)
		{
		    this.rudpProcessthreadCount = 1;
		}
		else
		{
		    this.rudpProcessthreadCount = 0;
		}

		this.isActive = true;
		
		if (this.startNet0(slowProcessthreadCount, fastProcessthreadCount, isUsedRudp))
		{
		    this.timer.beginTimer();
	        return true;
		}
		
		this.isActive = false;
		return false;
	}
	
	/**
	 * startNet0 receives the rudp-specific counts, while the fields keep the plain ones that set
	 * the pool layout. Example (2,1,1,0,3): the slow rudp count 0 falls back to 2, so
	 * startNet0(2,3,true) runs with fields slow=2, fast=1, rudp=1.
	 */
	public boolean startNet(int slowProcessthreadCount, int fastProcessthreadCount, 
			int rudpProcessthreadCount, int slowRudpProcessthreadCount, int fastRudpProcessthreadCount)
	{
		if (this.isActive)
		{
			return false;
		}
		
		SGAssert.isTrue((slowProcessthreadCount >= 0 && fastProcessthreadCount >= 0 
				&& rudpProcessthreadCount >= 0 && slowRudpProcessthreadCount >= 0 && fastRudpProcessthreadCount >= 0));
		
		if (rudpProcessthreadCount == 0)
		{
		    return false;
	    }
       
		if ((slowRudpProcessthreadCount+fastRudpProcessthreadCount) == 0)
		{
			return false;
		}
		
		this.slowProcessThreadCount = slowProcessthreadCount;
		this.fastProcessThreadCount = fastProcessthreadCount;
		if (slowRudpProcessthreadCount == 0)
		{
			slowRudpProcessthreadCount = slowProcessthreadCount;
		}
		if (fastRudpProcessthreadCount == 0)
		{
			fastRudpProcessthreadCount = fastProcessthreadCount;
		}
		this.rudpProcessthreadCount = rudpProcessthreadCount;

		this.isActive = true;
		
		if (this.startNet0(slowRudpProcessthreadCount, fastRudpProcessthreadCount, true))
		{
		    this.timer.beginTimer();
	        return true;
		}
		
		this.isActive = false;
		return false;
	}
	
	/**
	 * The order matters: sessions are taken out of the maps first so timer events and getSession
	 * no longer find them, then the subclass stops, the timer ends, work queues get quit messages,
	 * pools are marked stopped and cleaned, threads end, and only then is each session closed
	 * outside any pool lock.
	 */
	public boolean stopNet()
	{
		if (!this.isActive)
		{
			return false;
		}
			
		this.isActive = false;
		
		ArrayList<SGAbstractNetSession> arSession = new ArrayList<SGAbstractNetSession>();
		for (int i = 0; i < this.channelPool.length; ++i)
		{	
			ChannelPoolInfo poolInfo = this.channelPool[i];
			poolInfo.locker.lock();
			try
			{
				Set<Map.Entry<Integer, SGAbstractNetSession>> entries = poolInfo.mapSession.entrySet();
				Iterator<Map.Entry<Integer, SGAbstractNetSession>> iter = entries.iterator();
				while (iter.hasNext()) 
				{			
					Map.Entry<Integer, SGAbstractNetSession> entry = iter.next();
					SGAbstractNetSession session = entry.getValue();
					arSession.add(session);
					// Clearing each session's flag under its pool lock means code that checks it
					// under the same lock sees the stop.
					session.isActive = false;
				}
				poolInfo.mapSession.clear();
			}
			finally
			{
				poolInfo.locker.unlock();
			}
		}
		
		stopNet0();
		timer.endTimer();
		
		if (msgQueue != null)
		{
			for (int i = 0; i < msgQueue.length; ++i)
			{
				// Posts as many quit messages as there are work threads on every queue.
				this.msgQueue[i].postQuitMsg(multipleThread.getThreadCount(THREAD_WORK));
			}
		}
	
		for (int i = 0; i < this.channelPool.length; ++i)
		{
			ChannelPoolInfo poolInfo = this.channelPool[i];
			poolInfo.locker.lock();
			try
			{
				poolInfo.isStop = true;
				cleanChannelPool(i);
			}
			finally
			{
				poolInfo.locker.unlock();
			}
		}
		
		this.multipleThread.endAllThread();
		
		for (int i = 0; i < arSession.size(); ++i)
		{
			arSession.get(i).close0();
		}
		arSession.clear();
		arSession = null;
		// Dropping the pool array means startNet0 must build a new one on the next start.
		this.channelPool = null;

		return true;
	}
	
	public boolean setListenter(SGNetServiceListenter listenter)
	{
		this.listenter = listenter;
		return true;
	}
	
	public boolean isActive()
	{
		return this.isActive;
	}
	
	/**
	 * Per-pool state; locker guards mapSession and isStop, which are read and written by the stop,
	 * timer and pool-choice code.
	 */
	class ChannelPoolInfo
	{
		final HashMap<Integer, SGAbstractNetSession> mapSession = new HashMap<Integer, SGAbstractNetSession>();
		
		final ReentrantLock locker = new ReentrantLock();

		boolean isStop = false;
		
		boolean fastProcess = false;
	}
	
	/**
	 * The pool index is the top byte of the id; for example id 0x03000005 is looked up in pool 3.
	 * Returns null if no session has that id.
	 */
	public SGNetSession getSession(int sessionId)
	{
		int poolIndex = (sessionId >>> 24);
		this.channelPool[poolIndex].locker.lock();
		try
		{
			return this.channelPool[poolIndex].mapSession.get(sessionId);
		}
		finally
		{
			this.channelPool[poolIndex].locker.unlock();
		}
	}

	/**
	 * The timer calls this for every event. A zero high half means a service timer, passed only to
	 * listenter.onTimer. Otherwise the session from oParam1 is handled in two phases: state
	 * changes under its pool lock, then callbacks after the lock is released, so listener code
	 * never runs while holding the pool lock.
	 */
	void timerEvent(long eventId, Object oParam1, Object oParam2, long lParam)
	{
		int channelId = (int)(eventId>>>32);
		// The cast keeps the sign, so built-in ids with the top bit set compare equal to their
		// negative int constants.
		int event = (int)(eventId & 0x00000000FFFFFFFFL);
		if (channelId != 0)
		{
		    SGAbstractNetSession session = (SGAbstractNetSession)oParam1;
		    boolean isCallback = false;
			ChannelPoolInfo poolInfo = this.channelPool[session.getPoolIndex()];
			poolInfo.locker.lock();
			try
			{
				// Sessions already removed from the map, for example by stopNet, get no action and
				// no callback, and their idle timers are not re-armed.
				if (poolInfo.mapSession.containsKey(session.getId()))
				{
					// Idle timers are one-shot and re-arm themselves with lParam as the period.
					// Example: period 5000 with the last receive 3000 ms ago re-arms for 2000 ms
					// and stays silent; at 5000 ms or more it resets lastRecvTime, re-arms for a
					// full 5000 and fires.
					if (event == UNRECV_TIME_EVENT)
					{
					    int nextDelay = 0;
					    long curTime = System.currentTimeMillis();
					    nextDelay = (int)(curTime - session.lastRecvTime);
				        
					    if (nextDelay >= lParam)
				        {
				            session.lastRecvTime = curTime;
				            nextDelay = (int)lParam;
				            isCallback = true;  
				        }
				        else
				        {
				            nextDelay = (int)(lParam - nextDelay);
				        }
				        
					    this.timer.setTimer(eventId, nextDelay, oParam1, null, lParam, false);
					}
					else if (event == UNSEND_TIME_EVENT)
					{
					    int nextDelay = 0;
                        long curTime = System.currentTimeMillis();
                        nextDelay = (int)(curTime - session.lastSendTime);
                        
                        if (nextDelay >= lParam)
                        {
                            session.lastSendTime = curTime;
                            nextDelay = (int)lParam;
                            isCallback = true;  
                        }
                        else
                        {
                            nextDelay = (int)(lParam - nextDelay);
                        }
                        
					    this.timer.setTimer(eventId, nextDelay, oParam1, null, lParam, false);
					}
					else if (event == DELAYCONNECT_TIME_EVENT)
					{
					    isCallback = true;
					}
					else if (event == CONNTIMEOUT_TIME_EVENT0)
					{
					    if (session.channelStatus == 1)
					    {
					        session.channelStatus = 4;
					        session.close0();
					    }
					}
					else if (event == CONNTIMEOUT_TIME_EVENT)
					{
					    if (session.channelStatus == 2)
					    {
					        session.channelStatus = 4;
					        session.close0();
					        isCallback = true;
					    }
					}
					else if (event >= DELAY_SEND_MIN_TIME_EVENT && event <= DELAY_SEND_MAX_TIME_EVENT)
					{
					    isCallback = true;
					}
					else if (event <= Integer.MAX_VALUE)
					{
					    isCallback = true;  
					}
				}
			}
			finally
			{
				poolInfo.locker.unlock();
			}
	    	
	    	if (isCallback)
	    	{
	    		if (event == UNRECV_TIME_EVENT)
				{
				    if (listenter != null)
				    {
					    listenter.onChannelUnrecvTimer(SGNetError.SUCCESS, session);
				    }
				    
				    if (session.handler != null) {
				    	session.handler.onUnrecvTimer(SGNetError.SUCCESS, session);
					}
				}
				else if (event == UNSEND_TIME_EVENT)
				{
				    if (listenter != null)
				    {
					    listenter.onChannelUnsendTimer(SGNetError.SUCCESS, session);
				    }
				    
				    if (session.handler != null) {
				    	session.handler.onUnsendTimer(SGNetError.SUCCESS, session);
					}
				}
				else if (event == DELAYCONNECT_TIME_EVENT)
				{				    
				    // Uses the target and connect timeout that delayConnect stored as oParam2 and
				    // lParam.
				    session.connect((SocketAddress)oParam2, (int)lParam);
				}
				else if (event == CONNTIMEOUT_TIME_EVENT)
				{
				    if (listenter != null)
				    {
					    listenter.onChannelError(SGNetError.TIMEOUT, session);
				    }
				    
				    if (session.handler != null) {
				    	session.handler.onError(SGNetError.TIMEOUT, session);
					}
				}
				else if (event >= DELAY_SEND_MIN_TIME_EVENT && event <= DELAY_SEND_MAX_TIME_EVENT)
				{
				    // high 32 bits of lParam: 0 = plain send, 1 = rudp arrived, 2 = rudp not arrived; low 32 bits: cmd
				    byte[] buffer = (byte[])oParam2;
				    if (lParam>>>32 == 0)
				    {
				        send(session, buffer, 0, buffer.length);
				    }
				    else if (lParam>>>32 == 1)
				    {
				        sendRudp(session, (int)(lParam & 0xffffffffL), buffer, 0, buffer.length, true);
				    }
				    else if (lParam>>>32 == 2)
                    {
                        sendRudp(session, (int)(lParam & 0xffffffffL), buffer, 0, buffer.length, false);
                    }
				}
				else if (event <= Integer.MAX_VALUE)
				{
				    if (listenter != null)
				    {
					    listenter.onChannelTimer(session, event, oParam2);
					}
				    if (session.handler != null) {
				    	session.handler.onTimer(session, event, oParam2);
					}
				}
	    	}
		}
		else
		{
		    if (listenter != null)
		    {
			    listenter.onTimer(event, oParam1);
		    }
		}
	}
	
	/**
	 * Subclasses supply the body for each thread type; its int result is returned to
	 * SGMultipleThread.
	 */
	abstract int threadRun(Thread thread, int threadType, Object oParam, long lParam);
	
	/**
	 * A service-level timer: the high half stays zero, so timerEvent sends it to listenter.onTimer
	 * with data as oParam1. It repeats unless oneShot is set.
	 */
	public boolean setTimer(int event, int milliseconds, Object data, boolean oneShot)
	{
		SGAssert.isTrue((event >= 0 && event <= Integer.MAX_VALUE));
		long eventId = 0;
		eventId<<=32;
		eventId|=(long)event;
		return this.timer.setTimer(eventId, milliseconds, data, null, 0, !oneShot);
	}
	
	public boolean killTimer(int event)
	{
		SGAssert.isTrue((event >= 0 && event <= Integer.MAX_VALUE));
		long eventId = 0;
		eventId<<=32;
		eventId|=(long)event;
		return this.timer.killTimer(eventId);
	}
	
	public SGMultipleTimer getTimer()
	{
		return this.timer;
	}
	
	/**
	 * The session goes in oParam1 and data in oParam2, so the handler receives both; the event
	 * number must be non-negative, so it needs no mask.
	 */
	boolean setChannelTimer(SGNetSession session, int event, int milliseconds, Object data, boolean oneShot)
	{
		SGAssert.isTrue((event >= 0 && event <= Integer.MAX_VALUE));
		long eventId = session.getId();
		eventId<<=32;
		eventId|=(long)event;
		if (this.timer.setTimer(eventId, milliseconds, session, data, 0, !oneShot))
		{		
			return true;
		}
		
		return false;
	}
	
	/**
	 * lParam carries the period that timerEvent uses to re-arm, and the timer is one-shot since
	 * timerEvent re-arms it itself.
	 */
	boolean setChannelUnrecvTimer(SGNetSession session, int milliseconds)
	{
		long eventId = session.getId();
		eventId<<=32;
		// The mask stops sign extension of the negative constant, which would otherwise set all 32
		// high bits and overwrite the session id.
		eventId|=UNRECV_TIME_EVENT & 0xFFFFFFFFL;
		if (this.timer.setTimer(eventId, milliseconds, session, null, milliseconds, false))
		{		
			return true;
		}
		
		return false;
	}
	
	boolean setChannelUnsendTimer(SGNetSession session, int milliseconds)
	{
		long eventId = session.getId();
		eventId<<=32;
		eventId|=UNSEND_TIME_EVENT & 0xFFFFFFFFL;
		if (this.timer.setTimer(eventId, milliseconds, session, null, milliseconds, false))
		{		
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true whatever killTimer reports.
	 */
	boolean killChannelTimer(SGNetSession session, int event)
	{
		SGAssert.isTrue((event >= 0 && event <= Integer.MAX_VALUE));
		long eventId = session.getId();
		eventId<<=32;
		eventId|=(long)event;
		timer.killTimer(eventId);
		
		return true;
	}
	
	boolean killChannelUnrecvTimer(SGNetSession session)
	{
		long eventId = session.getId();
		eventId<<=32;
		eventId|=UNRECV_TIME_EVENT & 0xFFFFFFFFL;
		timer.killTimer(eventId);
		return true;
	}
	
	boolean killChannelUnsendTimer(SGNetSession session)
	{
		long eventId = session.getId();
		eventId<<=32;
		eventId|=UNSEND_TIME_EVENT & 0xFFFFFFFFL;
		timer.killTimer(eventId);
		return true;
	}

	abstract void cleanChannelPool(int index);
	
	abstract boolean startNet0(int slowProcessthreadCount, int fastProcessthreadCount, boolean isUsedRudp);
	abstract void stopNet0();
	abstract boolean connect(SGNetSession session, SocketAddress target, int connectTimeoutInMillis);
	abstract boolean connectTo(SGNetSession session, SocketAddress target);
	abstract boolean DisconnectTo(SGNetSession session);
	abstract boolean send(SGNetSession session, byte[] buf, int offset, int len);
	abstract boolean sendRudp(SGNetSession session, int id, byte[] buf, int offset, int len, boolean isCheck);
	abstract int sendTo(SGNetSession session, SocketAddress receiver, byte[] buf, int offset, int len);
	abstract boolean postReceive(SGNetSession session, int offset); 
	
	/**
	 * Shared across all service instances, so it locks on the class. After 0xffffff is handed out
	 * the counter wraps to 1, so the low 24 bits are never zero. Example: handle 5 in pool 3 gives
	 * 0x03000005.
	 */
	protected static int createSessionId(int poolIndex)
	{
		synchronized (SGAbstractNetService.class)
		{
			int sessionid = SGAbstractNetService.baseConnHandle;
			++SGAbstractNetService.baseConnHandle;
			if (SGAbstractNetService.baseConnHandle < 1 || SGAbstractNetService.baseConnHandle > 0x00ffffff)
			{
				SGAbstractNetService.baseConnHandle = 1;
			}
			return sessionid|(poolIndex<<24);
		}
	}
	
	/**
	 * Returns the pool in [startPos, endpos) with the fewest sessions, stopping at the first empty
	 * one; ties go to the lowest index. Example sizes [3,1,1] give the middle slot. An empty range
	 * returns 0. Locking on the array serializes concurrent choices, while each map size is read
	 * under its own lock.
	 */
	private int __getAppropriateChannelPool(int startPos, int endpos)
	{
		int index = 0;
		synchronized(this.channelPool)
		{
			int minSessionCount = Integer.MAX_VALUE;
			for (int i = startPos; i < endpos; ++i)
			{
				ChannelPoolInfo poolInfo = this.channelPool[i];
				HashMap<Integer, SGAbstractNetSession> mapSession = poolInfo.mapSession;
				poolInfo.locker.lock();
				try
				{
				    if (mapSession.size() == 0)
				    {
				        index = i;
				        break;
				    }
					if (mapSession.size() < minSessionCount)
					{
						minSessionCount = mapSession.size();
						index = i;
					}
				}
				finally
				{
					poolInfo.locker.unlock();
				}
			}			
			
			return index;
		}
	}
	
	/**
	 * Prefers pools of the asked kind, then falls back to other kinds. A fallback range starting
	 * at 0 is correct only because the earlier counts are zero then: when slow is 0, the fast
	 * pools begin at slot 0, and when slow and fast are both 0, the rudp pools do.
	 */
	protected int getAppropriateChannelPool(int processChannelType)
	{
	    if (processChannelType == FASTPROCESSCHANNEL)
        {
	        if (this.fastProcessThreadCount != 0)
	        {
	            return __getAppropriateChannelPool(this.slowProcessThreadCount, this.slowProcessThreadCount+this.fastProcessThreadCount);
	        }
	        if (this.slowProcessThreadCount != 0)
	        {
	            return __getAppropriateChannelPool(0, this.slowProcessThreadCount);
	        }
	        
	        if (this.rudpProcessthreadCount != 0)
	        {
	            return __getAppropriateChannelPool(0, this.rudpProcessthreadCount);
	        }
	        SGAssert.isFalse(true);
	        
            return 0;
        }
	    else if (processChannelType == SLOWPROCESSCHANNEL)
        {   
            if (this.slowProcessThreadCount != 0)
            {
                return __getAppropriateChannelPool(0, this.slowProcessThreadCount);
            }
            if (this.fastProcessThreadCount != 0)
            {
                return __getAppropriateChannelPool(0, this.fastProcessThreadCount);
            }
            if (this.rudpProcessthreadCount != 0)
            {
                return __getAppropriateChannelPool(0, this.rudpProcessthreadCount);
            }
            
            SGAssert.isFalse(true);
            
            return 0;
        }
	    else if (processChannelType == RUDPPROCESSCHANNEL)
        {   
            if (this.rudpProcessthreadCount != 0)
            {
                return __getAppropriateChannelPool(this.slowProcessThreadCount+this.fastProcessThreadCount, this.channelPool.length);
            }
            if (this.fastProcessThreadCount != 0)
            {
                return __getAppropriateChannelPool(this.slowProcessThreadCount, this.slowProcessThreadCount+this.fastProcessThreadCount);
            }
            if (this.slowProcessThreadCount != 0)
            {
                return __getAppropriateChannelPool(0, this.slowProcessThreadCount);
            }
            
            SGAssert.isFalse(true);
            
            return 0;
        }
	    
        SGAssert.isFalse(true);
        
        return 0;
	}
	
	/**
	 * A positive delay copies the bytes so the caller may reuse buf at once; the copy rides in
	 * oParam2 with lParam high half 0, meaning a plain send. Each call takes its own id from the
	 * delay-send range, so pending sends on one session use distinct event ids.
	 */
	boolean send(SGNetSession session, byte[] buf, int offset, int len, long delay)
	{
	    if (delay <= 0)
	    {
	        return send(session, buf, offset, len);
	    }
	    
	    int id = DELAY_SEND_MIN_TIME_EVENT;
	    synchronized (SGAbstractNetService.class)
        {
	        id = SGAbstractNetService.baseDelaySendId;
	        // The id wraps: after DELAY_SEND_MAX_TIME_EVENT is handed out, id+1 leaves the range
	        // and the counter returns to the minimum.
	        if (id+1>=DELAY_SEND_MIN_TIME_EVENT && id+1<=DELAY_SEND_MAX_TIME_EVENT)
	        {
	            SGAbstractNetService.baseDelaySendId = id+1;
	        }
	        else
	        {
	            SGAbstractNetService.baseDelaySendId = DELAY_SEND_MIN_TIME_EVENT;
	        }
        }
	    
	    byte []buffer = new byte[len];
	    System.arraycopy(buf, offset, buffer, 0, len);

        long eventId = session.getId();
        eventId<<=32;
        eventId|=id & 0xFFFFFFFFL;
	    return this.timer.setTimer(eventId, delay, session, buffer, 0, false);
	}
	
	boolean sendRudp(SGNetSession session, int cmd, byte[] buf, int offset, int len, long delay, boolean isArrived)
	{
	    if (delay <= 0)
        {
            return sendRudp(session, cmd, buf, offset, len, isArrived);
        }
	    
	    int id = DELAY_SEND_MIN_TIME_EVENT;
	    synchronized (SGAbstractNetService.class)
        {
            id = SGAbstractNetService.baseDelaySendId;
            if (id+1>=DELAY_SEND_MIN_TIME_EVENT && id+1<=DELAY_SEND_MAX_TIME_EVENT)
            {
                SGAbstractNetService.baseDelaySendId = id+1;
            }
            else
            {
                SGAbstractNetService.baseDelaySendId = DELAY_SEND_MIN_TIME_EVENT;
            }
        }
        
        byte []buffer = new byte[len];
        System.arraycopy(buf, offset, buffer, 0, len);

        long eventId = session.getId();
        eventId<<=32;
        eventId|=id & 0xFFFFFFFFL;
        // lParam packs 1 or 2 in the high half for isArrived true or false, and the command in the
        // low half; timerEvent unpacks both to call sendRudp.
        return this.timer.setTimer(eventId, delay, session, buffer, ((long)(isArrived?1:2)<<32)|(cmd & 0xffffffffL), false);
	}
	
	/**
	 * A non-positive delay connects at once; otherwise a one-shot DELAYCONNECT timer carries the
	 * target and timeout to timerEvent, which calls session.connect.
	 */
	boolean delayConnect(SGNetSession session, SocketAddress target, int connectTimeoutInMillis, long delay)
    {  
        if (delay <= 0)
        {
            return connect(session, target, connectTimeoutInMillis);
		}
        
        long eventId = session.getId();
        eventId<<=32;
        eventId|=DELAYCONNECT_TIME_EVENT & 0xFFFFFFFFL;
		if (this.timer.setTimer(eventId, delay, session, target, connectTimeoutInMillis, false))
		{		
			return true;
		}
		
		return false;
    }
}
