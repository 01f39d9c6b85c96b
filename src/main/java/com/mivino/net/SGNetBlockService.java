/*
 * Runs blocking-socket sessions by polling. Each channel pool keeps its sessions in mapSession,
 * guarded by the pool's locker. The pool's send and receive threads take a snapshot of that map on
 * each pass, call send0 or recv0 on every session still registered, then sleep 10 ms. A TCP
 * connect does not run on the caller's thread: it is posted as message 2 to the single queue, and
 * the work thread calls connect0 and reports the result. dispose0 may post message 3 so the error
 * callback also runs there. Session operations first check, under the lock, that the session is
 * still in its pool's map, so calls on a disposed session return false or -1.
 */
package com.mivino.net;

import com.mivino.util.SGMsg;
import com.mivino.util.SGMsgQueue;

import java.net.SocketAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public final class SGNetBlockService extends SGAbstractNetSocketService
{
	/**
	 * The constructor is private, so instances come only through this factory, and each getService
	 * call builds a new service.
	 */
	public static SGNetServiceFactory factory = new SGNetServiceFactory() {
		
		@Override
		public SGNetService getService() {
			return new SGNetBlockService();
		}
	};
	
	private SGNetBlockService()
	{
		
	}

	private class BlockChannelPoolInfo extends SGAbstractNetService.ChannelPoolInfo
	{
		
	}

	/**
	 * Builds one channel pool per processing thread (slow + fast + rudp). Each pool gets its own
	 * send thread and receive thread, and the pool index is passed as the thread's lParam. One
	 * shared message queue and a single work thread serve every pool. With 2 slow, 1 fast and 0
	 * rudp threads there are 3 pools and 7 threads.
	 */
	@Override
	boolean startNet2()
	{
		// The array length equals the total thread count, and each index is the pool index passed
		// as lParam, which threadSend and threadRecv cast back to int to find their pool.
		this.channelPool = new BlockChannelPoolInfo[
		                this.slowProcessThreadCount + this.fastProcessThreadCount + this.rudpProcessthreadCount];
		for(int i = 0; i < this.slowProcessThreadCount + this.fastProcessThreadCount + this.rudpProcessthreadCount; i++)
		{
			this.channelPool[i] = new BlockChannelPoolInfo();
			
			this.multipleThread.beginOneThread(
					THREAD_SEND, //发送线程
					"ChannelMgr_Send" + i,
					null, i);
			
			this.multipleThread.beginOneThread(
					THREAD_RECV, //接收线程
					"ChannelMgr_Recv" + i,
					null, i);
		}
		
		this.msgQueue = new SGMsgQueue[1];
		this.msgQueue[0] = new SGMsgQueue();
		
		// threadWork ignores its lParam, so the 0 passed here carries no meaning.
		this.multipleThread.beginOneThread(
				THREAD_WORK, //消息处理线程
				"ChannelMgr_Work",
				null, 0L);
		
		return true;
	}

	@Override
	public SGNetSession accept(SocketAddress receiveLocalAddr,
			boolean isFastProcess)
	{
		return null;
	}

	@Override
	SGNetSession createChannel(int processChannelType)
	{
		int index = this.getAppropriateChannelPool(processChannelType);
		int sessionid = this.createSessionId(index);
		SGNetBlockTcpSession session = new SGNetBlockTcpSession(this, sessionid);
		
		// The session becomes visible to the pool's send and receive threads only once it is put
		// in the map, under the same lock they hold while taking their snapshot.
		this.channelPool[index].locker.lock();
		try {
			this.channelPool[index].mapSession.put(session.getId(), session);
			session.isActive = true;
		} finally {
			this.channelPool[index].locker.unlock();
		}
		
		return session;
		
	}
	
	@Override
	SGNetSession createUdpChannel(SocketAddress receiveLocalAddr,
			int processChannelType) {
		int index = this.getAppropriateChannelPool(processChannelType);
		int sessionid = this.createSessionId(index);
		SGNetBlockUdpSession session = null;
		 
		try {
			// If the UDP socket cannot be created, nothing is registered and the caller gets null.
			session = new SGNetBlockUdpSession(this, sessionid, receiveLocalAddr);
		} catch (SocketException e) {
			e.printStackTrace();
			return null;
		}
		
		this.channelPool[index].locker.lock();
		try {
			this.channelPool[index].mapSession.put(session.getId(), session);
			session.isActive = true;
			// A UDP session needs no connect step, so it starts at status 3, which sendTo
			// requires.
			session.channelStatus = 3;
		} finally {
			this.channelPool[index].locker.unlock();
		}
		
		
		return session;
	}

	@Override
	boolean connect(SGNetSession session, SocketAddress targetSocketAddr,
			int connectTimeout)
	{
		if(session == null)
			return false;
		if(!(session instanceof SGNetBlockTcpSession)) //非法用户，BlockService不允许处理UdpChannel
			return false;
		
		SGNetBlockSession channel = (SGNetBlockSession)session;
		
		BlockChannelPoolInfo poolinfo = (BlockChannelPoolInfo)(this.channelPool[channel.getPoolIndex()]);
		
		poolinfo.locker.lock();
		try {
			if(!(poolinfo.mapSession.containsKey(channel.getId())))
				return false;
			
			// A connect goes ahead only while channelStatus is -1; this call sets it to 2, so a
			// second call while the request is queued or connected returns false.
			if(channel.channelStatus != -1)
				return false;
			
			ConnectParam param = new ConnectParam();
			param.target = targetSocketAddr;
			param.session = (SGNetBlockTcpSession)channel;
			param.timeout = connectTimeout;
			
			channel.channelStatus = 2;
			
			// The result only says whether the request was queued; the connect itself runs later
			// on the work thread, which reports success or failure through onChannelConnect and
			// onConnect.
			return this.msgQueue[0].postMsg(
					2, param, 0L);
		} finally {
			poolinfo.locker.unlock();
		}
		
	}
	
	/**
	 * Carries a TCP connect request from connect to threadWork; the 60000 ms default timeout is
	 * always overwritten by connect.
	 */
	private class ConnectParam
	{
		SGNetBlockTcpSession session = null;
		SocketAddress target = null;
		int timeout = 1*60*1000;
	}

	@Override
	boolean connectTo(SGNetSession session, SocketAddress targetSocketAddr) 
	{
		if(session == null)
			return false;
		if(!(session instanceof SGNetBlockUdpSession)) //非法用户，BlockService不允许处理TCP Channel
			return false;
		
		SGNetBlockSession channel = (SGNetBlockSession)session;
		
		BlockChannelPoolInfo poolinfo = (BlockChannelPoolInfo)(this.channelPool[channel.getPoolIndex()]);
		
		boolean bRet = false;
		
		poolinfo.locker.lock();
		try {
			if((poolinfo.mapSession.containsKey(channel.getId())))
			{
				// Unlike the TCP path, the UDP connect runs at once on the caller's thread, while
				// the pool lock is held, with a timeout of 0.
				bRet = channel.connect0(targetSocketAddr, 0);
			}
		} finally {
			poolinfo.locker.unlock();
		}
		
		return bRet;
	}
	
	@Override
	boolean DisconnectTo(SGNetSession session) {
		if(session == null)
			return false;
		if(!(session instanceof SGNetBlockUdpSession))
			return false;
		
		SGNetBlockSession channel = (SGNetBlockSession)session;
		
		BlockChannelPoolInfo poolinfo = (BlockChannelPoolInfo)(this.channelPool[channel.getPoolIndex()]);
		
		poolinfo.locker.lock();
		try {
			if(!(poolinfo.mapSession.containsKey(channel.getId())))
				return false;
			
			return channel.disconnect0();
		} finally {
			poolinfo.locker.unlock();
		}
		
	}	

	@Override
	boolean dispose0(SGNetSession session, boolean isCallback)
	{
		if(session == null)
			return false;
		if(!(session instanceof SGNetBlockSession))
			return false;
		
		SGNetBlockSession channel = (SGNetBlockSession)session;
		
		BlockChannelPoolInfo poolinfo = (BlockChannelPoolInfo)(this.channelPool[channel.getPoolIndex()]);
		
		poolinfo.locker.lock();
		try {
			if(!(poolinfo.mapSession.containsKey(channel.getId())))
				return false;
			
			// The timer is keyed by session id; after the entry is removed, the send and receive
			// threads skip this session at their next per-session check.
			this.timer.killTimer(channel.getId());
			channel.close0();
			channel.isActive = false;
			poolinfo.mapSession.remove(channel.getId());
			
			// The post happens inside the lock, but the CALLBACK error notification runs later on
			// the work thread.
			if(isCallback)
			{
				this.msgQueue[0].postMsg(3, 
						channel, 0L);
			}
		} finally {
			poolinfo.locker.unlock();
		}
		
		return true;
	}

	@Override
	boolean send(SGNetSession session, byte[] buf, int offset, int len) 
	{
		if(session == null)
			return false;
		if(!(session instanceof SGNetBlockSession))
			return false;
		
		SGNetBlockSession channel = (SGNetBlockSession)session;
		
		BlockChannelPoolInfo poolinfo = (BlockChannelPoolInfo)(this.channelPool[channel.getPoolIndex()]);
		
		poolinfo.locker.lock();
		try {
			if(!(poolinfo.mapSession.containsKey(channel.getId())))
				return false;
			
			// Only a copy is queued; the pool's send thread writes it later, so true means queued,
			// not sent.
			channel.put(buf, offset, len);
		} finally {
			poolinfo.locker.unlock();
		}
		
		return true;
	}
	
	@Override
	int sendTo(SGNetSession session, SocketAddress targetSocketAddr, 
			byte[] buf, int offset, int len) {
		if(session == null)
			return -1;
		if(!(session instanceof SGNetBlockUdpSession))
			return -1;
		
		SGNetBlockSession channel = (SGNetBlockSession)session;
		
		// A connected UDP session is refused. -1 is also returned when the session is unregistered
		// or its status is not 3.
		if(channel.isConnected())
			return -1;
		
		BlockChannelPoolInfo poolinfo = (BlockChannelPoolInfo)(this.channelPool[channel.getPoolIndex()]);
		
		poolinfo.locker.lock();
		try {
			if(!(poolinfo.mapSession.containsKey(channel.getId())))
				return -1;
			if(channel.channelStatus != 3)
				return -1;
			return channel.sendTo0(buf, offset, len, targetSocketAddr);
		} finally {
			poolinfo.locker.unlock();
		}
		
	}
	

	@Override
	boolean postReceive(SGNetSession session, int noticeLen)
	{
		if(session == null)
			return false;
		if(!(session instanceof SGNetBlockSession))
			return false;
		
		SGNetBlockSession channel = (SGNetBlockSession)session;
		
		BlockChannelPoolInfo poolinfo = (BlockChannelPoolInfo)(this.channelPool[channel.getPoolIndex()]);
		
		poolinfo.locker.lock();
		try {
			if(!(poolinfo.mapSession.containsKey(channel.getId())))
				return false;
			
			// recv0 hands data on only once at least noticeLen bytes are buffered; 0 stops
			// reading.
			return channel.setNoticeLen(noticeLen);
		} finally {
			poolinfo.locker.unlock();
		}
	}

	@Override
	void cleanChannelPool(int poolIdx) {

	}

	@Override
	int threadRun(Thread threadInstance, int threadType, Object param,
			long lParam) {
		// Dispatches on the thread type; the return value is always 0.
		if(threadType == THREAD_SEND)
		{
			threadSend(threadInstance, param, lParam);
		}
		else if(threadType == THREAD_RECV)
		{
			threadRecv(threadInstance, param, lParam);
		}
		
		else if(threadType == THREAD_WORK)
		{
			threadWork(threadInstance, param, lParam);
		}
		
		return 0;
	}
	
	private void threadSend(Thread threadInstance, Object param,
			long poolIndex) {
		// The snapshot is taken under the lock, but send0's blocking I/O runs outside it. Each
		// session is rechecked just before its turn, so one disposed after the snapshot is
		// skipped.
		Queue<SGNetBlockSession> queueTemp = new LinkedList<SGNetBlockSession>();
		HashMap<Integer, SGAbstractNetSession> mapSession = 
				this.channelPool[(int)poolIndex].mapSession;
		
		while(true)
		{
			if(this.multipleThread.isThreadStop(threadInstance))
			{
				return ;
			}
			
			channelPool[(int)poolIndex].locker.lock();
			try {
				Set<Map.Entry<Integer, SGAbstractNetSession>> entries = mapSession.entrySet();
				Iterator<Map.Entry<Integer, SGAbstractNetSession>> iter = entries.iterator();
				while(iter.hasNext())
				{
					Map.Entry<Integer, SGAbstractNetSession> entry = iter.next();
					SGNetBlockSession session = (SGNetBlockSession)entry.getValue();
					
					queueTemp.add(session);
				}
			} finally {
				channelPool[(int)poolIndex].locker.unlock();
			}
			
			boolean bExit = false;
			
			while(!(queueTemp.isEmpty()))
			{
				SGNetBlockSession session = queueTemp.remove();
				channelPool[(int)poolIndex].locker.lock();
				try {
					if(channelPool[(int)poolIndex].isStop)
					{
						bExit = true;
						break;
					}
					
					if(!mapSession.containsKey(session.getId()))
					{
						continue;
					}
				} finally {
					channelPool[(int)poolIndex].locker.unlock();
				}
				// send0 writes at most one queued buffer per call. A session holding 5 buffers
				// therefore needs 5 passes, with at least four 10 ms sleeps between them.
				session.send0(listenter);
			}
			
			if(bExit)
			{
				return;
			}
			
			try {
				// An interrupt only cuts this pause short; the thread stops through isThreadStop
				// or the pool's isStop.
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	private void threadRecv(Thread threadInstance, Object param,
			long poolIndex) {
		// Same snapshot-then-recheck scheme as threadSend, so recv0 also runs without the pool
		// lock held.
		Queue<SGNetBlockSession> queueTemp = new LinkedList<SGNetBlockSession>();
		HashMap<Integer, SGAbstractNetSession> mapSession = 
				this.channelPool[(int)poolIndex].mapSession;
		
		while(true)
		{
			if(this.multipleThread.isThreadStop(threadInstance))
				return ;
			
			channelPool[(int)poolIndex].locker.lock();
			try {
				Set<Map.Entry<Integer, SGAbstractNetSession>> entries = mapSession.entrySet();
				Iterator<Map.Entry<Integer, SGAbstractNetSession>> iter = entries.iterator();
				while(iter.hasNext())
				{
					Map.Entry<Integer, SGAbstractNetSession> entry = iter.next();
					SGNetBlockSession session = (SGNetBlockSession)entry.getValue();
					
					queueTemp.add(session);
				}
			} finally {
				channelPool[(int)poolIndex].locker.unlock();
			}
			
			boolean bExit = false;
			while(!(queueTemp.isEmpty()))
			{
				SGNetBlockSession session = queueTemp.remove();
				channelPool[(int)poolIndex].locker.lock();
				try {
					if(channelPool[(int)poolIndex].isStop)
					{
						bExit = true;
						break;
					}
					
					if(!mapSession.containsKey(session.getId()))
						continue;
				} finally {
					channelPool[(int)poolIndex].locker.unlock();
				}
				session.recv0(listenter);
			}
			
			if(bExit)
				return;
			
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	private void threadWork(Thread threadInstance, 
					Object param, long lParam)
	{
		
		SGMsg msg = new SGMsg();
		// One SGMsg is reused for every message, and the loop ends when getMsg returns false.
		while(this.msgQueue[0].getMsg(msg))
		{
			if(msg.message == 2) //连接请求
			{
				ConnectParam connParam = (ConnectParam)msg.oParam;
				boolean isSuccess = false;
				BlockChannelPoolInfo	poolInfo = 
					(BlockChannelPoolInfo)(this.channelPool[connParam.session.getPoolIndex()]);
				
				// Checked both before and after connect0, because the session can be disposed
				// while connect0 blocks for up to the timeout. If it was disposed, no connect
				// callback fires; if the pool is stopping, the thread ends.
				poolInfo.locker.lock();
				try {
					if(poolInfo.isStop)
						return;
					if(!(poolInfo.mapSession.containsKey(connParam.session.getId())))
						continue;
				} finally {
					poolInfo.locker.unlock();
				}
				
				isSuccess = connParam.session.connect0(connParam.target, connParam.timeout);
				if(isSuccess)
				{
					// On failure the status stays 2, so a later connect call on this session
					// returns false.
					connParam.session.channelStatus = 3;
				}
				
				poolInfo.locker.lock();
				try {
					if(poolInfo.isStop)
						return;
					if(!(poolInfo.mapSession.containsKey(connParam.session.getId())))
						continue;
				} finally {
					poolInfo.locker.unlock();
				}
				
				// The listener and then the handler each receive the same result.
				if(listenter != null)
					listenter.onChannelConnect(isSuccess?SGNetError.SUCCESS:SGNetError.FAIL, connParam.session);
				if(connParam.session.handler != null)
					connParam.session.handler.onConnect(isSuccess?SGNetError.SUCCESS:SGNetError.FAIL, connParam.session);
			}
			else if(msg.message == 3) //连接释放回调
			{
				// Message 3 comes from dispose0, which has already removed the session, so no
				// registration check is made.
				SGNetBlockSession blsession = (SGNetBlockSession)msg.oParam;
				
				
				if(listenter != null)
					listenter.onChannelError(SGNetError.CALLBACK, blsession);
				if(blsession.handler != null)
					blsession.handler.onError(SGNetError.CALLBACK, blsession);
			}
		}
	}
	
}
