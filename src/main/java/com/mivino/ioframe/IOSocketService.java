/*
 * Runs TCP and UDP sockets over Java NIO. start builds one pool per worker thread, each with its
 * own Selector, a selector thread and a queue of pending registration events, plus a last pool
 * whose sessions a single thread polls for UDP datagrams. Threads other than a pool's selector
 * thread queue a RegisterEvent and wake the selector instead of changing its keys, and
 * registerChannelEvent applies that queue after each select returns. Connect, write, read and
 * accept readiness become handler callbacks, made with the pool lock released. Each pool's locker
 * guards its session map and the sessions' state fields, and RUDP sessions are handed to a
 * separate IORudpService.
 */
package com.mivino.ioframe;

import com.mivino.util.SGAssert;
import com.mivino.util.SGMultipleThread;
import com.mivino.util.SGMultipleTimer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public final class IOSocketService extends IOAbstractService {
	
	/**
	 * Thread type codes passed to beginOneThread and dispatched by threadRun; a selector thread
	 * receives its pool index as lParam.
	 */
	static final int THREAD_SELECTER = 100;
	static final int THREAD_UDP_BLOCK_RECV = 101;
	
	/**
	 * Carries the session and remote address from safeConnect to the ConnectThread that runs
	 * connect0.
	 */
	private class ConnectParam {
		IOTcpSession session;
		SocketAddress target; // 远端ip以及端口
	}
	
	/**
	 * A selector-key change requested off the selector thread; type is one of the constants below,
	 * and registerChannelEvent applies it when the pool's selector wakes.
	 */
	private class RegisterEvent {
		
		static final int REG_CONNECT = 0; // connect
		static final int REG_WRITE = 1; // send
		static final int REG_READ = 2; // recv
		static final int CANCEL_KEY = 3; // close
		static final int REG_ACCEPT = 4; // accept
		
		IONioSession session;
		int type;
	}
	
	/**
	 * Per-pool state for a selector pool. The queue is filled by any thread and drained only by
	 * the selector thread, whose id is stored so safeSend and safePostReceive can tell whether
	 * they may change interestOps directly. The UDP pool leaves these fields unset.
	 */
	private class SocketChannelPoolInfo extends ChannelPoolInfo {
		
		Queue<RegisterEvent> queueWaitRegEvent = null; // 等待注册的事件列表
		/**
		 * 关联的selector
		 */
		Selector selector = null; // selector对象
		
		/**
		 * selector线程id
		 */
		long selectThreadid = 0;
	}
	
	/**
	 * Routes every thread started through multipleThread back to this service's threadRun.
	 */
	private class MultipleThread extends SGMultipleThread {

		@Override
		protected int threadRun(Thread thread, int threadType, Object oParam, long lParam) {
			return IOSocketService.this.threadRun(thread, threadType, oParam, lParam);
		}
		
		@Override
		protected boolean isCanInterruptByEnd(int threadType) {
			// 强制的结束所有工作线程 防止出现连接线程不能很好的处理超时操作
			return true;
		}
	} 
	
	/**
	 * 专门用来处理连接的线程
	 */
	private class ConnectThread extends Thread {
		/**
		 * Set before start(); run passes it to connect0.
		 */
		ConnectParam param = null;
		
		@Override
		public void run() {
			// Registering in lstConnectThread lets stop interrupt a connect still in progress; the
			// entry is removed once connect0 returns.
			lstConnectThread.add(this);
			connect0(param);
			lstConnectThread.remove(this);
		}
	}
	
	// 内部线程状态
	private final MultipleThread multipleThread = new MultipleThread();
	/**
	 * Copy-on-write list, so stop can iterate and interrupt while connect threads add and remove
	 * themselves.
	 */
	private final CopyOnWriteArrayList<ConnectThread> lstConnectThread = new CopyOnWriteArrayList<ConnectThread>(); 
	private IORudpService rudpService = null;
	
	private static Logger log = Logger.getRootLogger();
	
	/**
	 * Factory handed to callers; each call builds a new, unstarted service.
	 */
	public static IOFrameFactory factory = new IOFrameFactory() {
		
		@Override
		public IOService getIoService() {
			return new IOSocketService();
		}
	};
	
	/**
	 * gloabalTimer is created here and later shared with the RUDP service; poolTimer and its
	 * listener come from the base class.
	 */
	public IOSocketService() {
		super();
		gloabalTimer = new SGMultipleTimer();
		gloabalTimer.setListenter(gloabalTimerListenter);
	}
	
	/**
	 * Creates workThreadNums selector pools at indexes 0..n-1 and one UDP pool at index n. For
	 * example, 4 workers give 5 pools and five threads named ChannelMgr_Selector0..3 and
	 * ChannelMgr_UdpReceive. Returns false if the service is already started or a Selector cannot
	 * be opened.
	 */
	@Override
	public boolean start(int workThreadNums, boolean isUseRudp, int rudpWorkThreadNums) {
		if(isStart) {
			return false;
		}
		isStart = true;

		// Asks the JDK not to prefer IPv6 addresses when resolving names.
		System.setProperty("java.net.preferIPv6Addresses", "false");
		
		arChannelPool = null;
		rudpService = null;
		
		// 创建连接池 最后一个用于udp
		arChannelPool = new ChannelPoolInfo[workThreadNums + 1];
		for(int i = 0; i < workThreadNums + 1; ++i) {
			arChannelPool[i] = new SocketChannelPoolInfo();
			// Only the last index (i == workThreadNums) is the UDP pool; it gets no selector or
			// register queue.
			if(i != workThreadNums) {
				((SocketChannelPoolInfo)arChannelPool[i]).queueWaitRegEvent = new ConcurrentLinkedQueue<RegisterEvent>();
				
				try {
					((SocketChannelPoolInfo)arChannelPool[i]).selector = Selector.open();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				
				// The pool index travels as lParam so threadSlector knows which pool it serves.
				multipleThread.beginOneThread(THREAD_SELECTER, "ChannelMgr_Selector" + Integer.toString(i), null, i);
			} else {
				multipleThread.beginOneThread(THREAD_UDP_BLOCK_RECV, "ChannelMgr_UdpReceive", null, 0);
			}
		}
		
		poolTimer.setListenter(poolTimerListenter);
		poolTimer.beginTimer();
		gloabalTimer.beginTimer();
		// RUDP is optional; without it, RUDP create and get calls return null and destroy does
		// nothing.
		if(isUseRudp) {
			rudpService = new IORudpService();
			rudpService.start(rudpWorkThreadNums, this, gloabalTimer);
		}
		
		return isStart;
	}
	
	/**
	 * Shutdown order: RUDP and timers first, then connect threads are interrupted, register queues
	 * drained and selectors woken so their loops see isStart false, then endAllThread, and only
	 * then are all sessions closed and the maps cleared.
	 */
	@Override
	public void stop() {
		if(!isStart) {
			return;
		}
		isStart = false;

		if(rudpService != null) {
			rudpService.stop();
		}
		
		poolTimer.endTimer();
		gloabalTimer.endTimer();
		
		// 唤醒所有的连接线程
		for(ConnectThread t : lstConnectThread) {
			t.interrupt();
		}
		lstConnectThread.clear();
		
		// 唤醒所有的selector线程
		for(int i = 0; i < arChannelPool.length - 1; ++i) {
			SocketChannelPoolInfo poolInfo = (SocketChannelPoolInfo)arChannelPool[i];
			poolInfo.locker.lock();
			try {
				// 清空未处理的注册事件 已移出会话表的通道在此关闭
				RegisterEvent regEvent;
				// CANCEL_KEY events belong to sessions destroyIOSession already removed from the
				// map, so the sweep below would never close them; they are closed here instead.
				// Other pending events are dropped.
				while((regEvent = poolInfo.queueWaitRegEvent.poll()) != null) {
					if(regEvent.type == RegisterEvent.CANCEL_KEY) {
						regEvent.session.close0();
					}
				}
				if(poolInfo.selector != null) {
					// wakeup makes a blocked select return, so the loop can check isStart and
					// exit.
					poolInfo.selector.wakeup();
				}
			} finally {
				poolInfo.locker.unlock();
			}
		}
		multipleThread.endAllThread();
		
		// 断开所有连接
		for(int i = 0; i < arChannelPool.length; ++i) {
			// Covers the UDP pool too; isActive is cleared before each close0.
			ChannelPoolInfo poolInfo = arChannelPool[i];
			
			poolInfo.locker.lock();
			try {
				Set<Map.Entry<Integer, IOAbstractSession>> entries = poolInfo.mapSession.entrySet();
				Iterator<Map.Entry<Integer, IOAbstractSession>> iter = entries.iterator();
				while(iter.hasNext()) {
					Map.Entry<Integer, IOAbstractSession> entry = iter.next();
					IOAbstractSession session = entry.getValue();
					session.isActive = false;
					session.close0();
				}
				poolInfo.mapSession.clear();
			} finally {
				poolInfo.locker.unlock();
			}
		}
	}
	
	/**
	 * Builds a session of the requested type and registers it in a pool's map under an id that
	 * encodes the type ordinal and pool index, then marks it active; it is not yet connected or
	 * listening. Returns null when the service is stopped, no pool is available, construction
	 * throws, or RUDP is requested without a RUDP service.
	 */
	@Override
	public IOSession createIOSession(IOSessionType type, String ipString, int port,
			IOHandler handler, int typeRudpChannel) {
		if(!isStart) {
			return null;
		}
		
		if(type == IOSessionType.IST_TCP) {
			// TCP sessions go to a pool chosen between index 0 and the UDP pool's index; -1 means
			// none is available.
			int index = getAppropriateChannelPool(0, arChannelPool.length - 1);
			if(index == -1) {
				return null;
			}
			
			int idSession = createSessionId(type.ordinal(), index);
			ChannelPoolInfo poolInfo = arChannelPool[index];
			IOTcpSession session = null;
			try {
				session = new IOTcpSession(this, idSession, handler);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			
			poolInfo.locker.lock();
			try {
				poolInfo.mapSession.put(Integer.valueOf(idSession), session);
				session.isActive = true;
				return session;
			} finally {
				poolInfo.locker.unlock();
			}
		} else if(type == IOSessionType.IST_ACCEPT_TCP) {
			// Listening sessions are placed the same way as TCP ones.
			int index = getAppropriateChannelPool(0, arChannelPool.length - 1);
			if(index == -1) {
				return null;
			}
			
			int idSession = createSessionId(type.ordinal(), index);
			ChannelPoolInfo poolInfo = arChannelPool[index];
			IOTcpAcceptSession session = null;
			try {
				// A null ipString binds the wildcard address on the given port.
				if(ipString != null) {
					session = new IOTcpAcceptSession(this, idSession, handler,
							new InetSocketAddress(ipString, port));
				} else {
					session = new IOTcpAcceptSession(this, idSession, handler,
							new InetSocketAddress(port));
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			
			poolInfo.locker.lock();
			try {
				poolInfo.mapSession.put(Integer.valueOf(idSession), session);
				session.isActive = true;
				return session;
			} finally {
				poolInfo.locker.unlock();
			}
		} else if(type == IOSessionType.IST_UDP) {
			// UDP sessions are placed in the last pool, which threadUdpReceive polls.
			int index = arChannelPool.length - 1;
			if(index < 0) {
				return null;
			}
			ChannelPoolInfo poolInfo = arChannelPool[index];
			int idSession = createSessionId(type.ordinal(), index);
			IOUdpSession session = null;
			try {
				if(ipString != null) {
					session = new IOUdpSession(this, idSession, handler,
							new InetSocketAddress(ipString, port));
				} else {
					session = new IOUdpSession(this, idSession, handler,
							new InetSocketAddress(port));
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
			// A SocketException from the constructor leaves session null, so the method returns
			// null.
			if(session == null) {
				return null;
			}
			
			poolInfo.locker.lock();
			try {
				session.channelStatus = 3; // udp 直接设置为已连接状态 外部可以直接发送
				poolInfo.mapSession.put(Integer.valueOf(idSession), session);
				session.isActive = true;
				return session;
			} finally {
				poolInfo.locker.unlock();
			}
		} else if((type == IOSessionType.IST_RUDP) || (type == IOSessionType.IST_ACCEPT_RUDP)) {
			if(rudpService != null) {
				return rudpService.createIOSession(type, ipString, port, handler, typeRudpChannel);
			} else {
				return null;
			}
		} else {
			// Any other session type trips the assertion and falls through to null.
			SGAssert.isFalse(true);
		}
		return null;
	}
	
	/**
	 * Removes a session from its pool and kills its timer under the pool lock. A TCP or accept-TCP
	 * channel is not closed here: a CANCEL_KEY event is queued so the selector thread closes it
	 * and cancels its key on that thread. UDP sessions are closed at once. Unknown ids and a
	 * stopped service are ignored.
	 */
	@Override
	public void destroyIOSession(IOSession session) {
		if(!isStart) {
			return;
		}
		
		if(session == null) {
			return;
		}
		
		IOSessionType type = session.getType();
		if((type == IOSessionType.IST_RUDP) || (type == IOSessionType.IST_ACCEPT_RUDP)) {
			if(rudpService != null) {
				rudpService.destroyIOSession(session);
			}
		} else {
			// getPoolIndex recovers the pool index that createSessionId packed into the id.
			SocketChannelPoolInfo pool = (SocketChannelPoolInfo) arChannelPool[getPoolIndex(session.getID())];
			pool.locker.lock();
			try {
				IOAbstractSession ioSession = pool.mapSession.get(Integer.valueOf(session.getID()));
				if(ioSession != null) {
					ioSession.isActive = false;
					poolTimer.killTimer(session.getID(), false);
					pool.mapSession.remove(Integer.valueOf(session.getID()));
					if((type == IOSessionType.IST_ACCEPT_TCP) || (type == IOSessionType.IST_TCP)) {
						RegisterEvent regEvent = new RegisterEvent();
						
						regEvent.session = (IOTcpSession)ioSession;
						regEvent.type = RegisterEvent.CANCEL_KEY;
						pool.queueWaitRegEvent.add(regEvent);
						
						pool.selector.wakeup();
					} else {
						ioSession.close0();
					}
				}
			} finally {
				pool.locker.unlock();
			}
		}
	}
	
	/**
	 * The type bits of the id decide between the RUDP service and the local pool map; the result
	 * may be null.
	 */
	@Override
	public IOSession getIOSession(int idSession) {
		if(!isStart) {
			return null;
		}
		
		int type = getSessionType(idSession);
		if((type == IOSessionType.IST_RUDP.ordinal()) || (type == IOSessionType.IST_ACCEPT_RUDP.ordinal())) {
			if(rudpService != null) {
				return rudpService.getIOSession(idSession);
			} else {
				return null;
			}
		} else {
			ChannelPoolInfo pool = arChannelPool[getPoolIndex(idSession)];

			pool.locker.lock();
			try {
				return pool.mapSession.get(Integer.valueOf(idSession));
			} finally {
				pool.locker.unlock();
			}
		}
	}

	/**
	 * For TCP, starts a dedicated ConnectThread and returns true before any connect has happened;
	 * the outcome arrives through onConnect. UDP connects in place and returns its result, and
	 * other types return false.
	 */
	@Override
	boolean safeConnect(ChannelPoolInfo pool, IOAbstractSession ioSession, SocketAddress target) {
		if(ioSession.getType() == IOSessionType.IST_TCP) {
			ConnectParam param = new ConnectParam();
			param.session = (IOTcpSession) ioSession;
			param.target = target;
			
			ConnectThread connectThread = new ConnectThread();
			connectThread.param = param;
			connectThread.start();
			
			return true;
		} else if(ioSession.getType() == IOSessionType.IST_UDP) {
			IOUdpSession udpSession = (IOUdpSession) ioSession;
			return udpSession.connect0(target);
		} else {
			return false;
		}
	}

	/**
	 * Marks the listening session connected (3) before queuing REG_ACCEPT, because
	 * registerChannelEvent registers OP_ACCEPT only in that status.
	 */
	@Override
	boolean safeListen(ChannelPoolInfo pool, IOAbstractSession ioSession) {
		if(ioSession.getType() == IOSessionType.IST_ACCEPT_TCP) {
			ioSession.channelStatus = 3; // 已连接
			
			RegisterEvent regEvent = new RegisterEvent();
			regEvent.session = (IOTcpSession) ioSession;
			regEvent.type = RegisterEvent.REG_ACCEPT;
			
			((SocketChannelPoolInfo) pool).queueWaitRegEvent.add(regEvent);
			((SocketChannelPoolInfo) pool).selector.wakeup();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Asks for onReceive once at least noticeLen bytes are buffered. Fails if the session is
	 * missing or not connected, or if an earlier request with noticeLen > 0 is still open. A
	 * noticeLen of 0 only records the value. While processRecvData holds the buffer
	 * (isLockRecvbuf), the value is only stored and that loop picks it up after the callback
	 * returns.
	 */
	@Override
	boolean safePostReceive(int idSession, int noticeLen) {
		if(!isStart) {
			return false;
		}
		ChannelPoolInfo pool = arChannelPool[getPoolIndex(idSession)];
		
		// The lock is released by hand on every return path below, and before processRecvData,
		// which takes it itself.
		pool.locker.lock();
		
		IOAbstractSession ioSession = pool.mapSession.get(idSession);
		if((ioSession == null) || (ioSession.channelStatus != 3)) {
			pool.locker.unlock();
			return false;
		}
		
		if(ioSession instanceof IOTcpSession) {
			IOTcpSession tcpSession = (IOTcpSession) ioSession;
			if(tcpSession.noticeLen > 0) {
				// 上一次的接收请求还没执行完毕
				pool.locker.unlock();
				return false;
			}
			tcpSession.noticeLen = noticeLen;
			if(noticeLen == 0) {
				pool.locker.unlock();
				return true;
			}
			if(tcpSession.isLockRecvbuf) {
				pool.locker.unlock();
				return true;
			}
			// Example: noticeLen 8 with 10 bytes already in recvData skips the selector and calls
			// processRecvData on this thread with no new bytes.
			if(tcpSession.recvlength >= noticeLen) {
				pool.locker.unlock();
				// 直接去处理缓冲区内的数据
				processRecvData(tcpSession, null, 0);
			} else {
				// 注册select 读注册
				if((tcpSession.selectKey != null) && (Thread.currentThread().getId() == ((SocketChannelPoolInfo)pool).selectThreadid)) {
					// On the pool's own selector thread a registered key can be changed directly.
					// Other threads, and an accepted session with no key yet, queue the change for
					// registerChannelEvent.
					tcpSession.selectKey.interestOps(tcpSession.selectKey.interestOps() | SelectionKey.OP_READ);
				} else {
					RegisterEvent regEvent = new RegisterEvent();
					regEvent.session = tcpSession;
					regEvent.type = RegisterEvent.REG_READ;
					((SocketChannelPoolInfo)pool).queueWaitRegEvent.add(regEvent);
					((SocketChannelPoolInfo)pool).selector.wakeup();
				}
				pool.locker.unlock();
			}
			return true;
		} else if(ioSession instanceof IOUdpSession) {
			IOUdpSession udpSession = (IOUdpSession) ioSession;
			// UDP only stores the value and needs no selector registration.
			udpSession.noticeLen = noticeLen;
			pool.locker.unlock();
			return true;
		} else {
			pool.locker.unlock();
			return false;
		}
	}

	/**
	 * TCP data is copied into queueSend, so the caller may reuse buf, and is written later by
	 * processWrite on the selector thread; true means queued, not sent. This needs status 3 and an
	 * open, connected channel. UDP sends at once through send0.
	 */
	@Override
	boolean safeSend(ChannelPoolInfo pool, IOAbstractSession ioSession,
			byte[] buf, int offset, int len) {
		if(ioSession instanceof IOTcpSession) {
			IOTcpSession tcpSession = (IOTcpSession) ioSession;
			
			if(ioSession.channelStatus != 3) {
				return false;
			}
			
			if(tcpSession.isOpen0() && tcpSession.isConnected0()) {
				byte[] sendBuf = new byte[len];
				System.arraycopy(buf, offset, sendBuf, 0, len);
				tcpSession.queueSend.add(sendBuf);
				
				// 如果发送注册不存在 则需要注册写事件
				if((tcpSession.selectKey == null) || ((tcpSession.selectKey.interestOps() & SelectionKey.OP_WRITE) == 0)) {
					// 此处的判断 防止selector线程内部发起的关闭通道 恰好selectKey被重复注销
					// 导致的异常 又防止外部线程关闭服务器后 之前的注册事件继续执行
					if((tcpSession.selectKey == null) || (Thread.currentThread().getId() != ((SocketChannelPoolInfo)pool).selectThreadid)) {
						// Off the selector thread, or for an accepted session with no key yet, the
						// change is queued and the selector is woken to apply it. Otherwise
						// interestOps is set directly.
						RegisterEvent regEvent = new RegisterEvent();
						regEvent.session = tcpSession;
						regEvent.type = RegisterEvent.REG_WRITE;
						((SocketChannelPoolInfo)pool).queueWaitRegEvent.add(regEvent);
						
						((SocketChannelPoolInfo)pool).selector.wakeup();
					} else {
						tcpSession.selectKey.interestOps(tcpSession.selectKey.interestOps() | SelectionKey.OP_WRITE);
					}
				}
				return true;
			} else {
				return false;
			}
		} else if(ioSession instanceof IOUdpSession) {
			IOUdpSession udpSession = (IOUdpSession) ioSession;
			if(udpSession.isOpen0() && udpSession.isConnected0()) {
				return udpSession.send0(buf, offset, len);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * This service returns false for every RUDP send.
	 */
	@Override
	boolean safeSendRudp(ChannelPoolInfo pool, IOAbstractSession ioSession,
			int cmd, byte[] buf, int offset, int len, boolean isArrived) {
		return false;
	}
	
	/**
	 * Only UDP sessions can send to an explicit address; other types get -1.
	 */
	@Override
	int safeSendTo(ChannelPoolInfo pool, IOAbstractSession ioSession,
			SocketAddress target, byte[] buf, int offset, int len) {
		if(!(ioSession instanceof IOUdpSession)) {
			return -1;
		}
		
		IOUdpSession udpSession = (IOUdpSession) ioSession;
		return udpSession.sendTo0(buf, offset, len, target);
	}
	
	/**
	 * Counts the TCP buffers still queued, not counting the one in sendBuffer being written; -1
	 * for null, non-TCP or unconnected sessions.
	 */
	@Override
	int safeGetUnSendNum(ChannelPoolInfo pool, IOAbstractSession ioSession) {
		if(ioSession == null) {
			return -1;
		}
		
		if(!(ioSession instanceof IOTcpSession)) {
			return -1;
		}
		
		IOTcpSession tcpSession = (IOTcpSession) ioSession;
		if(tcpSession.channelStatus == 3) {
			return tcpSession.queueSend.size();
		}
		return -1;
	}
	
	/**
	 * Entry point for every worker thread; returns -1 for an unknown type.
	 */
	public int threadRun(Thread thread, int threadType, Object oParam, long lParam) {
		if(threadType == THREAD_SELECTER) {
			return threadSlector(thread, threadType, oParam, lParam);
		} else if(threadType == THREAD_UDP_BLOCK_RECV) {
			return threadUdpReceive(thread, threadType, oParam, lParam);
		}
		
		return -1;
	}
	
	/**
	 * Each pass copies the UDP pool's sessions into queueTemp under the lock, then calls recv0 on
	 * each with the lock released, dispatching onReceiveFrom or onReceive for active sessions.
	 * Passes are 1 ms apart.
	 */
	private int threadUdpReceive(Thread thread, int threadType, Object oParam, long lParam) {
		SocketChannelPoolInfo pool = (SocketChannelPoolInfo) arChannelPool[arChannelPool.length - 1];
		Queue<IOUdpSession> queueTemp = new LinkedList<IOUdpSession>();
		while(isStart) {
			pool.locker.lock();
			try {
				Set<Map.Entry<Integer, IOAbstractSession>> entries = pool.mapSession.entrySet();
				Iterator<Map.Entry<Integer, IOAbstractSession>> iter = entries.iterator();
				while(iter.hasNext()) {
					Map.Entry<Integer, IOAbstractSession> entry = iter.next();
					IOUdpSession session = (IOUdpSession) entry.getValue();
					queueTemp.add(session);
				}
			} finally {
				pool.locker.unlock();
			}
			
			while((!queueTemp.isEmpty()) && isStart) {
				IOUdpSession session = queueTemp.remove();
				IOUdpSession.UdpRecvInfo recvInfo = session.recv0();
				// isActive is checked again because the session may have been destroyed after the
				// snapshot was taken.
				if((recvInfo != null) && session.isActive) {
					if(recvInfo.isRecvfrom) {
						session.handler.onReceiveFrom(
								IOError.SUCCESS, session, recvInfo.buffer, recvInfo.recvlen, recvInfo.remote);
					} else {
						session.handler.onReceive(IOError.SUCCESS, session, recvInfo.buffer, 0, recvInfo.recvlen);
					}
				}
			}
			
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}
		
		return 0;
	}
	
	/**
	 * lParam must name a selector pool, never the UDP pool. Each wake-up first applies queued
	 * register events, then handles the selected keys. One readiness type is handled per key per
	 * pass, in the order connect, write, read, accept, and any other ready op is reported again by
	 * the next select. The selector is closed when the loop ends.
	 */
	private int threadSlector(Thread thread, int threadType, Object oParam, long lParam) {
		if((lParam < 0) || (lParam >= arChannelPool.length - 1)) {
			return -1;
		}
		
		SocketChannelPoolInfo poolInfo = (SocketChannelPoolInfo) arChannelPool[(int)lParam];
		// Stored so other threads can tell whether they are running on this pool's selector
		// thread.
		poolInfo.selectThreadid = Thread.currentThread().getId();
		while(isStart) {
			// 查询
			int keysNum = 0;
			try {
				keysNum = poolInfo.selector.select();
			} catch (IOException e1) {
				e1.printStackTrace();
				break;
			}

			// Runs even when select returns 0, as it does for a bare wakeup, so queued changes are
			// applied without waiting for I/O.
			registerChannelEvent((int)lParam);
			
			if(keysNum == 0) {
				continue;
			}
			
			Set<SelectionKey> selectedKeys = poolInfo.selector.selectedKeys();
			Iterator<SelectionKey> keyIterator = selectedKeys.iterator();
			while(keyIterator.hasNext() && isStart) {
				SelectionKey key = keyIterator.next();
				if(key.isValid()) {
					if(key.isConnectable()) {
						processConnect(key);
					} else if(key.isWritable()) {
						processWrite(key);
					} else if(key.isReadable()) {
						processRead(key);
					} else if(key.isAcceptable()) {
						processAccept(key);
					}
				}
				// The key must leave the selected set, or it would stay there and be seen again
				// without new readiness.
				keyIterator.remove();
			}
		}

		try {
			poolInfo.selector.close();
		} catch (IOException e1) {
		}
		return 0;
	}
	
	/**
	 * Drains the pool's register queue on the selector thread, where register and interestOps
	 * changes are made. Each event applies only while the session is still in the map and in the
	 * matching status: connect needs 2, while write, read and accept need 3; other events are
	 * dropped. When a key exists but is no longer valid, write and read events do nothing.
	 */
	private void registerChannelEvent(int i) {
		SocketChannelPoolInfo poolInfo = (SocketChannelPoolInfo) arChannelPool[i];
		
		RegisterEvent regEvent;
		while((regEvent = poolInfo.queueWaitRegEvent.poll()) != null) {
			// 判断是否需要一直维持此对象 毕竟没在会话容易内 可能已经被删除
			if(regEvent.type == RegisterEvent.CANCEL_KEY) {
				regEvent.session.close0();
				if((regEvent.session.selectKey != null) && (regEvent.session.selectKey.isValid())) {
					regEvent.session.selectKey.cancel();
				}
				continue;
			}
			
			poolInfo.locker.lock();
			try {
				if(!poolInfo.mapSession.containsKey(regEvent.session.getID())) {
					continue;
				}
				
				// 状态值: 2 连接中, 3 已连接
				if((regEvent.type == RegisterEvent.REG_CONNECT) && (regEvent.session.channelStatus == 2)) {
					// 第一次注册 需要注册connect事件
					regEvent.session.selectKey = regEvent.session.register0(poolInfo.selector, SelectionKey.OP_CONNECT, regEvent.session);
				} else if((regEvent.type == RegisterEvent.REG_WRITE) && (regEvent.session.channelStatus == 3)) {
					if((regEvent.session.selectKey != null) && regEvent.session.selectKey.isValid()) {
						regEvent.session.selectKey.interestOps(regEvent.session.selectKey.interestOps() | SelectionKey.OP_WRITE);
					} else if(regEvent.session.selectKey == null) {
						regEvent.session.selectKey = regEvent.session.register0(poolInfo.selector, SelectionKey.OP_WRITE, regEvent.session);
					}
				} else if((regEvent.type == RegisterEvent.REG_READ) && (regEvent.session.channelStatus == 3)) {
					if((regEvent.session.selectKey != null) && regEvent.session.selectKey.isValid()) {
						regEvent.session.selectKey.interestOps(regEvent.session.selectKey.interestOps() | SelectionKey.OP_READ);
					} else if(regEvent.session.selectKey == null) {
						regEvent.session.selectKey = regEvent.session.register0(poolInfo.selector, SelectionKey.OP_READ, regEvent.session);
					}
				} else if((regEvent.type == RegisterEvent.REG_ACCEPT) && (regEvent.session.channelStatus == 3)) {
					regEvent.session.selectKey = regEvent.session.register0(poolInfo.selector, SelectionKey.OP_ACCEPT, regEvent.session);
				}
			} finally {
				poolInfo.locker.unlock();
			}
		}
	}
	
	/**
	 * Accepts one connection and wraps it as a new TCP session in state 3, in a pool chosen the
	 * same way as createIOSession's, then reports it through the listener's handler. The new
	 * channel has no key yet; the first safePostReceive or safeSend queues a registration for it.
	 * Nothing happens once the listening session is inactive.
	 */
	private void processAccept(SelectionKey key) {
		ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
		IOTcpAcceptSession acceptSession = (IOTcpAcceptSession) key.attachment();
		if(!acceptSession.isActive) {
			return;
		}
		
		try {
			SocketChannel socketChannel = serverSocketChannel.accept();

			int index = getAppropriateChannelPool(0, arChannelPool.length - 1);
			int idSession = createSessionId(IOSessionType.IST_TCP.ordinal(), index);
			SocketChannelPoolInfo poolInfo = (SocketChannelPoolInfo) arChannelPool[index];
			IOTcpSession newSession = null;

			poolInfo.locker.lock();
			try {
				newSession = new IOTcpSession(this, idSession,
								acceptSession.handler, socketChannel);
				newSession.channelStatus = 3; // 已连接
				poolInfo.mapSession.put(Integer.valueOf(idSession), newSession);
			} finally {
				poolInfo.locker.unlock();
			}
			if(newSession != null) {
				newSession.handler.onAccept(IOError.SUCCESS, newSession, acceptSession);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 处理tcp连接事件
	 * @param key
	 */
	private void processConnect(SelectionKey key) { 
		// finishConnect runs only while a connect is pending, and an exception counts as failure.
		// Status 2 becomes 3 or -1; status 4 (timeout) becomes -1 with TIMEOUT. Any other status,
		// or a session no longer in the map, gives no callback.
		SocketChannel socketChannel = (SocketChannel) key.channel();
		IONioSession nioSession = (IONioSession) key.attachment();
		SocketChannelPoolInfo poolInfo = (SocketChannelPoolInfo) arChannelPool[getPoolIndex(nioSession.getID())];
		
		log.error("processConnect sid=" + nioSession.getID() + ", threadid="
				+ Thread.currentThread().getId() + "\r\n");
		
		boolean isConnectSuccess = false;
		if(socketChannel.isConnectionPending()) {
			try {
				isConnectSuccess = socketChannel.finishConnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		boolean isCallback = false;
		IOError error = IOError.FAIL;
		poolInfo.locker.lock();
		try {
			if(!poolInfo.mapSession.containsKey(nioSession.getID())) {
				return;
			}
			if(nioSession.channelStatus == 2) {
				// 连接中: 上抛connect消息 成功为已连接(3) 失败为关闭(-1)
				nioSession.channelStatus = isConnectSuccess ? 3 : -1;
				nioSession.lastRecvTime = nioSession.lastSendTime = System.currentTimeMillis();
				
				isCallback = true;
				if(isConnectSuccess) {
					error = IOError.SUCCESS;
				}
			} else if(nioSession.channelStatus == 4) {
				isCallback = true;
				nioSession.channelStatus = -1;
				error = IOError.TIMEOUT; // 超时
			}
		} finally {
			poolInfo.locker.unlock();
		}
		if(isCallback) {
			nioSession.handler.onConnect(error, nioSession);
		}
		// 取消OP_CONNECT事件
		// TODO  此处是否需要加锁
		if(key.isValid()) {
			// A failed connect's key is cancelled. A successful one keeps its key with OP_CONNECT
			// cleared, so later read and write interest is added to the same key.
			if(!isConnectSuccess) {
				key.cancel();
			} else {
				key.interestOps(key.interestOps() & (~SelectionKey.OP_CONNECT));
			}
		}
	}
	
	/**
	 * 通道可写 发送队列中的数据 全部发送完毕后触发onsend回调
	 * @param key
	 */
	private void processWrite(SelectionKey key) {
		// Writes from one buffer per writable event, wrapping the next queued array only when
		// sendBuffer is drained, so two queued arrays need at least two passes. When sendBuffer
		// and queueSend are both empty, OP_WRITE is cleared and onSend fires. A negative write
		// length marks the channel closed (-1) and raises onError instead.
		IONioSession nioSession = (IONioSession) key.attachment();
		SocketChannelPoolInfo poolInfo = (SocketChannelPoolInfo) arChannelPool[getPoolIndex(nioSession
				.getID())];
		
		boolean isCallback = false;
		boolean isError = false;
		
		poolInfo.locker.lock();
		try {
			if(!poolInfo.mapSession.containsKey(nioSession.getID())) {
				return;
			}
			if(nioSession.channelStatus != 3) {
				// 这种情况不应该发生
				return;
			}
			if(!nioSession.sendBuffer.hasRemaining() && nioSession.queueSend.isEmpty()) {
				isCallback = true;
			} else {
				if(!nioSession.sendBuffer.hasRemaining()) {
					nioSession.sendBuffer = ByteBuffer.wrap(nioSession.queueSend.remove());
				}
				int sendlen = nioSession.write0(nioSession.sendBuffer);
				if(sendlen < 0) {
					// 发送错误 标记通道关闭并通知错误
					System.out.println("Tcp Channel processWrite errorXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
					isError = true;
					nioSession.sendBuffer.clear();
					nioSession.channelStatus = -1;
				} else {
					if(sendlen != 0) {
						nioSession.lastSendTime = System.currentTimeMillis();
					}
					if(!nioSession.sendBuffer.hasRemaining() && nioSession.queueSend.isEmpty()) {
						if(key.isValid()) {
							key.interestOps(key.interestOps() & (~SelectionKey.OP_WRITE));
						}
						isCallback = true;
					}
				}
			}
		} finally {
			poolInfo.locker.unlock();
		}
		
		if(isError) {
			nioSession.handler.onError(IOError.FAIL, nioSession);
		} else if(isCallback) {
			nioSession.handler.onSend(IOError.SUCCESS, nioSession);
		}
	}
	
	/**
	 * 有数据可读
	 * @param key
	 */
	private void processRead(SelectionKey key) {
		// OP_READ is cleared before reading, so no further reads happen until processRecvData asks
		// for more; it is set again only when processRecvData returns true and the session is
		// still connected. Up to 4096 bytes are read, and a result of 0 or less marks the session
		// closed (-1) and reports onError.
		IONioSession nioSession = (IONioSession) key.attachment();
		SocketChannelPoolInfo poolInfo = (SocketChannelPoolInfo) arChannelPool[getPoolIndex(nioSession
				.getID())];

		poolInfo.locker.lock();
		
		if(!poolInfo.mapSession.containsKey(nioSession.getID())) {
			poolInfo.locker.unlock();
			return;
		}
		
		if(nioSession.channelStatus != 3) {
			// 这种情况不应该发生
			poolInfo.locker.unlock();
			return;
		}
		
		// 取消注册
		nioSession.selectKey.interestOps(nioSession.selectKey.interestOps() & (~SelectionKey.OP_READ));
		
		byte[] buffer = new byte[4096];
		ByteBuffer recvByteBuffer = ByteBuffer.wrap(buffer);
		recvByteBuffer.clear();
		int readlen = nioSession.read0(recvByteBuffer);
		if(readlen > 0) {
			nioSession.lastRecvTime = System.currentTimeMillis();
			poolInfo.locker.unlock();
			
			if(processRecvData(nioSession, buffer, readlen)) {
				// 继续进行读注册
				poolInfo.locker.lock();
				try {
					if(poolInfo.mapSession.containsKey(nioSession.getID()) 
							&& (nioSession.channelStatus == 3)) {
						nioSession.selectKey.interestOps(nioSession.selectKey.interestOps() | SelectionKey.OP_READ);
					}
				} finally {
					poolInfo.locker.unlock();
				}
			}
		} else {
			nioSession.channelStatus = -1;
			poolInfo.locker.unlock();
			
			nioSession.handler.onError(IOError.FAIL, nioSession);
		}
	}
	
	/**
	 * 处理接收到的数据 回调到外面
	 * @return true 还需要接着注册读事件 可能是因为可用buffer长度不够 剩下的放到recvbuf内了
	 * false 不需要继续读注册或出错
	 */
	private boolean processRecvData(IONioSession nioSession, byte[] recvByteBuffer, int len) {
		// Merges buffered bytes with len new bytes and calls onReceive once noticeLen is reached.
		// The handler returns how many bytes it consumed and may post a new noticeLen through
		// safePostReceive during the callback. Entered without the lock; takes it and releases it
		// on every path.
		SocketChannelPoolInfo poolInfo = (SocketChannelPoolInfo) arChannelPool[getPoolIndex(nioSession.getID())];
		
		poolInfo.locker.lock();
		if(!poolInfo.mapSession.containsKey(nioSession.getID())) {
			poolInfo.locker.unlock();
			return false;
		}
		
		if(nioSession.channelStatus != 3) {
			// 这种情况不应该发生
			poolInfo.locker.unlock();
			return false;
		}

		// 此时必然nioSession.noticeLen > 0
		SGAssert.isTrue(nioSession.noticeLen > 0);
		int noticeLen = nioSession.noticeLen;
		// 校验反lock
		SGAssert.isFalse(nioSession.isLockRecvbuf);
		SGAssert.isTrue(noticeLen > 0);
		
		int allRecvLen = nioSession.recvlength + len;
		// Not enough yet: for noticeLen 10 with 4 bytes buffered and 3 new, 7 < 10, so a 10-byte
		// buffer gets the 4 old then 3 new bytes, recvlength becomes 7, and the caller sets
		// OP_READ again.
		if(allRecvLen < noticeLen) {
			SGAssert.isTrue((recvByteBuffer != null) && (len > 0));
			
			// 收到的数据长度还不够noticenLen 继续放到缓冲区里等待后续通知
			byte[] newBuffer = new byte[noticeLen];
			if(nioSession.recvlength > 0) {
				System.arraycopy(nioSession.recvData, 0, newBuffer, 0, nioSession.recvlength);
			}
			System.arraycopy(recvByteBuffer, 0, newBuffer, nioSession.recvlength, len);
			
			nioSession.recvData = newBuffer;
			nioSession.bufferSize = noticeLen;
			nioSession.recvlength = allRecvLen;
			poolInfo.locker.unlock();
			
			// 继续进行读注册
			return true;
		}

		// The old buffer is kept in locals and recvlength zeroed, so a safePostReceive made inside
		// onReceive sees isLockRecvbuf set and only records its noticeLen.
		byte[] tempBuffer = nioSession.recvData;
		int tempBufferSize = nioSession.bufferSize;
		int tempRecvLen = nioSession.recvlength;
		// 从哪里开始处理数据 recvByteBuffer
		int offset = 0;
		
		// 循环中很容易被修改
		nioSession.recvlength = 0;
		
		// The lock is held at the top of every iteration, either from entry or from the continue
		// below. noticeLen is cleared before each callback so the handler can post a new request.
		while(true) {
			nioSession.noticeLen = 0;
			
			// 独占recvbuffer
			nioSession.isLockRecvbuf = true;
			poolInfo.locker.unlock();
			
			// Continuing the example, 5 more bytes arrive: allRecvLen is 12, a 12-byte array gets
			// the 7 old and 5 new bytes, and onReceive sees offset 0 and length 12. Only the first
			// iteration merges, since tempRecvLen is zero afterwards.
			if(tempRecvLen > 0) {
				if(len > 0) {
					byte[] newBuffer = new byte[allRecvLen];
					System.arraycopy(tempBuffer, 0, newBuffer, 0, tempRecvLen);
					System.arraycopy(recvByteBuffer, offset, newBuffer, tempRecvLen, len);
					tempBuffer = newBuffer;
					tempBufferSize = allRecvLen;
				}
				recvByteBuffer = tempBuffer;
				len = allRecvLen;
				tempRecvLen = 0; // 此处提前置0
			}
			
			// 回调通知业务层 可读数据 返回业务层已处理的长度
			int hasHandlelen = nioSession.handler.onReceive(IOError.SUCCESS, nioSession, recvByteBuffer, offset, len);
			
			poolInfo.locker.lock();
			if(!poolInfo.mapSession.containsKey(nioSession.getID())) {
				poolInfo.locker.unlock();
				return false;
			}
			
			if(nioSession.channelStatus != 3) {
				poolInfo.locker.unlock();
				return false;
			}

			noticeLen = nioSession.noticeLen;
			
			SGAssert.isTrue(nioSession.recvlength == 0);
			SGAssert.isTrue(nioSession.isLockRecvbuf);
			nioSession.isLockRecvbuf = false;
			
			// Everything was consumed, so recvlength goes back to zero and OP_READ is set again
			// only if the handler posted a new noticeLen.
			if(hasHandlelen >= len) {
				// 所有数据均被处理完毕 恢复循环开始前的缓冲区状态
				nioSession.recvData = tempBuffer;
				nioSession.recvlength = tempRecvLen;
				nioSession.bufferSize = tempBufferSize;
				
				poolInfo.locker.unlock();
				// 有新的接收请求则继续进行读注册
				return (noticeLen > 0);
			} else if(hasHandlelen <= 0) {
				// 一点数据也没处理
				// 放到缓冲区中再次等待读通知
			} else {
				// Partly consumed: if the handler took 10 of 12 bytes and posted noticeLen 2, the
				// remaining 2 bytes already satisfy it, so the loop calls onReceive again with
				// offset 10 and length 2 without a new read.
				len -= hasHandlelen;
				offset += hasHandlelen;
				if((nioSession.noticeLen > 0) && (len >= nioSession.noticeLen)) {
					// 准备新的读取通知
					continue;
				}
			}

			// The unconsumed tail is copied into a fresh recvData sized to the larger of noticeLen
			// and the tail; for example, 2 bytes left with noticeLen 6 give a 6-byte buffer
			// holding 2.
			if(len > 0) {
				nioSession.bufferSize = (noticeLen >= len ? noticeLen : len);
				nioSession.recvData = new byte[ nioSession.bufferSize ];
				System.arraycopy(recvByteBuffer, offset, nioSession.recvData, 0, len);
				nioSession.recvlength = len;
			} else {
				nioSession.recvlength = 0;
			}

			poolInfo.locker.unlock();
			
			return (noticeLen > 0);
		}
	}

	/**
	 * Runs on a ConnectThread. Under the lock the session must still be in the map, open,
	 * unconnected and closed (-1), and it then moves to 1. The channel's connect0 runs without the
	 * lock; if the status is still 1 afterwards, it becomes 2 and a REG_CONNECT event is queued so
	 * the selector finishes the connect. A session already gone from the map returns with no
	 * callback; any other failure reports onConnect at once.
	 */
	private void connect0(ConnectParam param) {
		boolean success = true;
		IOTcpSession ioSession = param.session;
		SocketChannelPoolInfo pool = (SocketChannelPoolInfo)arChannelPool[getPoolIndex(ioSession.getID())];
		
		pool.locker.lock();
		try {
			if(!pool.mapSession.containsKey(ioSession.getID())) {
				return;
			}
			
			// 关闭状态(-1)才允许发起连接 置为创建中(1)
			if(ioSession.isOpen0() && !ioSession.isConnected0()
					&& (ioSession.channelStatus == -1)) {
				ioSession.channelStatus = 1;
			} else {
				success = false;
			}
		} finally {
			pool.locker.unlock();
		}
		
		if(success) {
			success = false;
			if(ioSession.connect0(param.target)) {
				pool.locker.lock();
				try {
					if(pool.mapSession.containsKey(ioSession.getID()) 
							&& (ioSession.channelStatus == 1)) {
						ioSession.channelStatus = 2; // 连接中
						
						RegisterEvent regEvent = new RegisterEvent();
						regEvent.session = ioSession;
						regEvent.type = RegisterEvent.REG_CONNECT;
						
						pool.queueWaitRegEvent.add(regEvent);
						success = true;
						pool.selector.wakeup();
					}
				} finally {
					pool.locker.unlock();
				}
			}
		}
		
		if(!success) {
			// 连接失败 通知上一层回调 (4 为连接超时)
			ioSession.handler.onConnect(
					ioSession.channelStatus == 4 ? IOError.TIMEOUT : IOError.FAIL, ioSession);
		}
	}
}
