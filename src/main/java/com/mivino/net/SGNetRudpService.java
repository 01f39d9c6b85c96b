/*
 * Runs a reliable-UDP session layer on top of a UDP socket service: it creates connector and
 * acceptor sessions, keeps them in per-pool maps guarded by each pool's lock, and drives them with
 * three threads per pool plus one shared timer. NET-layer callbacks such as onHandleData,
 * onConnectSuccess and onConnectError only check the session under the pool lock and post a
 * message to that pool's msgQueue. processWorkThread later turns each message into listenter and
 * handler calls, checking again that the session is active. channelStatus moves from -1 to 0 in
 * connect, 0 to 2 in processPingSession, 2 to 3 in onConnectSuccess, and back to -1 on error or
 * timeout, while acceptor sessions and those from createRudpConnectorSession start at 3. The send
 * thread, the receive thread and the handle-data timer each collect sessions while holding the
 * lock and do the slow work after releasing it.
 */
package com.mivino.net;

import com.mivino.lang.SGPair;
import com.mivino.net.SGAbstractNetRudpSession.ReceiverBuffer;
import com.mivino.util.SGAssert;
import com.mivino.util.SGMsg;
import com.mivino.util.SGMsgQueue;
import com.mivino.util.SGMultipleTimer;
import com.mivino.util.SGMultipleTimerListenter;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/***
 * rudp协议的网络服务，用RUDP去管理UDP的连接
 * 
 */
public final class SGNetRudpService extends SGAbstractNetService {
	// 线程类型标识
	private static final int THREAD_RECVDATA_PROCESS = 100;

	/**
	 * Thread type ids passed to beginOneThread and matched in threadRun; the work thread uses
	 * THREAD_WORK, which must stay distinct from these two.
	 */
	private static final int THREAD_SENDDATA_PROCESS = 101;

	/**
	 * Message kinds posted to a pool's msgQueue by the NET callbacks, the ping check and dispose,
	 * and dispatched in processWorkThread; lParam carries the receive command for
	 * MESSAGE_HANDLEDATA and the dispose flag for MESSAGE_CONNECTERROR.
	 */
	private static final int MESSAGE_HANDLEDATA = 2;
	private static final int MESSAGE_ACCEPTCONNECTOR = 3;
	private static final int MESSAGE_CONNECTERROR = 4;
	private static final int MESSAGE_CONNECTTIMEOUT = 5;
	private static final int MESSAGE_CONNECTSUCCESS = 6;
	private static final int MESSAGE_ONSENDDATA = 7;

	/**
	 * Serves two roles: the period given to each pool's handle-data timer event, and the modulus
	 * in processSendDataThread, where a session is picked once every 50 passes of the loop.
	 */
	private static final int SENDDATA_LOOP_TIME = 50;
	private static final int HANDLEDATA_LOOP_TIME = 50;
	/**
	 * PING_LOOP_TIME is the timing value of the handshake timer and PING_LOOP_TIME_EVENT its event
	 * id; pool indices are also used as event ids on the same timer, so the pool count must stay
	 * below 1000 or a pool's events would be routed to the ping check.
	 */
	private static final int PING_LOOP_TIME = 200;
	private static final int PING_LOOP_TIME_EVENT = 1000;

	/**
	 * True when startNet2 was given a socket service that is already running; stopNet0 then only
	 * drops the reference instead of stopping it.
	 */
	private boolean isUsedExternalService = false;
	/**
	 * The UDP transport on which every rudp session's channels are created, either passed in or an
	 * NIO service that startNet2 creates and starts.
	 */
	private SGNetService netService = null; // SGNetService 的实例

	// 等待握手的session队列
	final ConcurrentLinkedQueue<SGNetRudpConnectorSession> waitPingSession = new ConcurrentLinkedQueue<SGNetRudpConnectorSession>();

	/**
	 * One timer carries both kinds of events: per-pool handle-data events whose id is the pool
	 * index, and the single ping event.
	 */
	private final SGMultipleTimer handleDataTimer = new SGMultipleTimer();

	// 定时器，用来触发处理数据
	private final HandleDataTimerListenter handleDataTimerListenter = new HandleDataTimerListenter();

	/**
	 * Pool entry extended with the rudp queues; the lock and mapSession come from ChannelPoolInfo.
	 * lstRecvBuffer is a concurrent queue so it can be filled while the receive thread polls it,
	 * while handleDataSessionQueue is filled and emptied inside one handleDataTimerEvent call.
	 */
	class RudpChannelPoolInfo extends ChannelPoolInfo {
		final Queue<ReceiverBuffer> lstRecvBuffer = new ConcurrentLinkedQueue<ReceiverBuffer>(); // 收到的数据包
		final Queue<SGAbstractNetRudpSession> handleDataSessionQueue = new LinkedList<SGAbstractNetRudpSession>();
	}

	/**
	 * Private, so instances come only from factory.
	 */
	private SGNetRudpService() {
	}

	/**
	 * Routes by event id: PING_LOOP_TIME_EVENT goes to the handshake check, and any other id is
	 * taken as a channelPool index.
	 */
	private class HandleDataTimerListenter implements SGMultipleTimerListenter {
		@Override
		public void timerEvent(long eventId, Object oParam1, Object oParam2, long lParam) {
			if (eventId == PING_LOOP_TIME_EVENT) {
				processWaitPingSession(eventId, oParam1, oParam2, lParam);
			} else {
				handleDataTimerEvent(eventId, oParam1, oParam2, lParam);
			}
		}
	}

	/**
	 * Each getService call builds a new service that has not been started.
	 */
	public static SGNetServiceFactory factory = new SGNetServiceFactory() {
		@Override
		public SGNetRudpService getService() {
			return new SGNetRudpService();
		}
	};

	/**
	 * Builds slow plus fast pools, so 2 slow and 1 fast give pools 0 to 2, each with its own
	 * msgQueue and its own receive, send and work thread, all getting the pool index as lParam.
	 * Returns false only when the self-owned NIO service fails to start.
	 */
	private boolean startNet2(SGNetService netService) {
		channelPool = new RudpChannelPoolInfo[slowProcessThreadCount + fastProcessThreadCount];

		handleDataTimer.setListenter(this.handleDataTimerListenter);
		handleDataTimer.beginTimer(); // 启动定时器

		// msgQueue is indexed like channelPool, since every post uses the session's pool index.
		this.msgQueue = new SGMsgQueue[channelPool.length];

		for (int i = 0; i < channelPool.length; i++) {
			msgQueue[i] = new SGMsgQueue();
			channelPool[i] = new RudpChannelPoolInfo();

			this.multipleThread.beginOneThread(THREAD_RECVDATA_PROCESS, "SGNetRudpService:THREAD_RECVDATA_PROCESS", null,
					i);
			this.multipleThread.beginOneThread(THREAD_SENDDATA_PROCESS, "SGNetRudpService:THREAD_SENDDATA_PROCESS", null,
					i);
			// The work thread of pool i drains msgQueue[i]; the handle-data timer set next uses i
			// as its event id and (i + 1) * SENDDATA_LOOP_TIME as a timing argument, 50 for pool 0
			// and 150 for pool 2.
			this.multipleThread.beginOneThread(THREAD_WORK, "SGNetRudpService:THREAD_WORK", null, i);

			// 处理数据的定时器
			this.handleDataTimer.setTimer(i, (i + 1) * SENDDATA_LOOP_TIME, SENDDATA_LOOP_TIME, null, null, 0);
		}

		// ping包的
		this.handleDataTimer.setTimer(PING_LOOP_TIME_EVENT, PING_LOOP_TIME, null, null, 0, true);

		// A passed-in transport must already be an active socket service, since this service
		// neither starts nor stops it.
		if (netService != null) {
			SGAssert.isTrue(netService instanceof SGAbstractNetSocketService);
			SGAssert.isTrue(netService.isActive());

			this.isUsedExternalService = true;
			this.netService = netService;
		} else {
			this.isUsedExternalService = false;

			// Reuses a transport kept from an earlier start, else makes a new NIO one; it must not
			// be active yet, because it is started right below.
			if (this.netService == null) {
				this.netService = SGNetNioService.factory.getService();
			}

			SGAssert.isTrue(this.netService != null);
			SGAssert.isFalse(this.netService.isActive());

			// Starts the NIO transport in rudp mode with rudpProcessthreadCount threads.
			if (false == ((SGAbstractNetService) (this.netService)).startNetForRudp(rudpProcessthreadCount)) {
				return false;
			}
			// The count is consumed here; startNet0 refuses to start while it is zero or less.
			rudpProcessthreadCount = 0;
		}

		return true;
	}

	/**
	 * Entry point for running on a socket service owned elsewhere; the two counts size the slow
	 * and fast pools.
	 */
	boolean startUseExternalNetService(SGNetService netService, int slowRudpProcessthreadCount,
			int fastRudpProcessthreadCount) {
		slowProcessThreadCount = slowRudpProcessthreadCount;
		fastProcessThreadCount = fastRudpProcessthreadCount;
		// Set before startNet2 because the threads and timer handlers it starts leave their loops
		// or skip work while isActive() is false; reset when startup fails.
		this.isActive = true;

		if (startNet2(netService)) {
			// The inherited timer, whose entries dispose kills by session id, starts only after a
			// successful startNet2.
			this.timer.beginTimer();
		} else {
			this.isActive = false;
			return false;
		}

		return true;
	}

	/**
	 * Registers a connector over a UDP session supplied by the caller; it starts in status 3 with
	 * no handshake and is never put in waitPingSession.
	 */
	SGNetRudpConnectorSession createRudpConnectorSession(SGAbstractNetSocketSession udpSession, boolean fastProcess) {
		int index = getAppropriateChannelPool(fastProcess ? FASTPROCESSCHANNEL : SLOWPROCESSCHANNEL);
		int sessionId = createSessionId(index);

		SGNetRudpConnectorSession rudpSession = new SGNetRudpConnectorSession(this, sessionId, udpSession, true);

		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) channelPool[index];
		// isActive and status are set under the same lock the NET callbacks take, so no callback
		// sees the session in the map with an earlier status.
		poolInfo.locker.lock(); // 加锁
		try {
			// 创建完成
			rudpSession.isActive = true;
			rudpSession.channelStatus = 3; // 已连接

			poolInfo.mapSession.put(rudpSession.getId(), rudpSession);

		} finally {
			poolInfo.locker.unlock(); // 解锁
		}

		return rudpSession;
	}

	// 函数是在NET层线程回调的
	void onHandleData(SGNetRudpConnectorSession session, int cmd, byte[] buffer) {
		// Only data for a session still mapped and connected is queued; cmd travels in lParam and
		// the work thread checks isActive again before delivering it.
		ChannelPoolInfo poolInfo = channelPool[session.getPoolIndex()];
		poolInfo.locker.lock(); // 加锁
		try {
			if (poolInfo.mapSession.containsKey(session.getId())
					&& session.channelStatus == 3) {
				// 为了防止状态被立即修改，这里保持了session的指针，加入到消息队列稍后处理数据的时候，
				// 通过检查对应poolInfo中的映射表判断状态是否被修改了
				SGPair<SGNetRudpConnectorSession, byte[]> pair = new SGPair<SGNetRudpConnectorSession, byte[]>(session,
						buffer);
				msgQueue[session.getPoolIndex()].postMsg(MESSAGE_HANDLEDATA, pair, cmd);
			}
		} finally {
			poolInfo.locker.unlock(); // 解锁
		}
	}

	// 函数是在NET层线程回调的
	void onAcceptConnecter(SGNetRudpAcceptorSession acceptSession, SGNetRudpConnectorSession connectorSession) {
		// The check uses the acceptor's pool and lock, but the message goes to the connector's
		// pool queue, so onAccept runs on the work thread of the connector's pool.
		ChannelPoolInfo poolInfo = channelPool[acceptSession.getPoolIndex()];
		poolInfo.locker.lock();
		try {
			if (poolInfo.mapSession.containsKey(acceptSession.getId())
					&& acceptSession.channelStatus == 3) {
				SGPair<SGNetRudpAcceptorSession, SGNetRudpConnectorSession> pair = new SGPair<SGNetRudpAcceptorSession, SGNetRudpConnectorSession>(
						acceptSession, connectorSession);
				msgQueue[connectorSession.getPoolIndex()].postMsg(MESSAGE_ACCEPTCONNECTOR, pair, 0);
			}
		} finally {
			poolInfo.locker.unlock();
		}
	}

	// 函数是在NET层线程回调的
	void onConnectSuccess(SGNetRudpConnectorSession connectorSession) {		
		// Requiring status 2 means success is reported once per handshake: the first call moves
		// the session to 3 and later calls fail the check.
		ChannelPoolInfo poolInfo = channelPool[connectorSession.getPoolIndex()];
		poolInfo.locker.lock();
		try {
			if (poolInfo.mapSession.containsKey(connectorSession.getId())
					&& connectorSession.channelStatus == 2) {
				
				System.out.println("onConnectSuccess " + connectorSession);
				
				connectorSession.channelStatus = 3;
				msgQueue[connectorSession.getPoolIndex()].postMsg(MESSAGE_CONNECTSUCCESS, connectorSession, 0);
			}
		} finally {
			poolInfo.locker.unlock();
		}
	}

	// 函数是在NET层线程回调的
	// 这个函数会被重复的回调多次。
	void onConnectError(SGNetRudpConnectorSession connectorSession) {
		// Status 2, answered but not yet connected, is reported as a failed connect through
		// MESSAGE_CONNECTTIMEOUT; any other status but -1 becomes MESSAGE_CONNECTERROR; status -1
		// means it was already reported, so repeated calls post nothing.
		ChannelPoolInfo poolInfo = channelPool[connectorSession.getPoolIndex()];
		poolInfo.locker.lock();
		try {
			if (poolInfo.mapSession.containsKey(connectorSession.getId())) {
				if (connectorSession.channelStatus == 2) {
					connectorSession.channelStatus = -1;
					msgQueue[connectorSession.getPoolIndex()].postMsg(MESSAGE_CONNECTTIMEOUT, connectorSession, 0);
				} else if (connectorSession.channelStatus != -1) {
					connectorSession.channelStatus = -1;
					// rudp 会在一定的时间之后回调这个函数，所以要判断一下，这个通知在之前是否已经上报过了
					msgQueue[connectorSession.getPoolIndex()].postMsg(MESSAGE_CONNECTERROR, connectorSession, 0);
				}
			}
		} finally {
			poolInfo.locker.unlock();
		}
	}

	// 函数是在NET层线程回调的
	void onConnectSend(SGNetRudpConnectorSession connectorSession) {
		// Send completion is reported only for sessions still mapped and connected.
		ChannelPoolInfo poolInfo = channelPool[connectorSession.getPoolIndex()];
		poolInfo.locker.lock();
		try {
			if (poolInfo.mapSession.containsKey(connectorSession.getId())
					&& connectorSession.channelStatus == 3) {
				msgQueue[connectorSession.getPoolIndex()].postMsg(MESSAGE_ONSENDDATA, connectorSession, 0);
			}
		} finally {
			poolInfo.locker.unlock();
		}
	}

	// 收到握手回应后，把session从等待握手队列移出并转为连接中
	boolean processPingSession(SGNetRudpConnectorSession connectorSession) {
		// The lock makes the check and the move from 0 to 2 atomic against processWaitPingSession,
		// which may time the session out at the same moment; false means the session was disposed
		// or is no longer waiting for the handshake.
		SGAssert.isFalse(connectorSession.isAccpetorSessionCreate);
		ChannelPoolInfo poolInfo = channelPool[connectorSession.getPoolIndex()];
		poolInfo.locker.lock();
		try {
			if (!poolInfo.mapSession.containsKey(connectorSession.getId()) || connectorSession.channelStatus != 0) {
				return false;
			}
			this.waitPingSession.remove(connectorSession);
			connectorSession.channelStatus = 2;
		} finally {
			poolInfo.locker.unlock();
		}
		return true;
	}

	/**
	 * Each pass picks, under the lock, the sessions not in status -1 whose id modulo 50 equals the
	 * pass counter modulo 50, then sends their buffers without the lock. A session with id 123 is
	 * picked on passes 23, 73, 123 and so on, so each session is served about once per 50 passes,
	 * each pass ending with a 1 ms sleep.
	 */
	private int processSendDataThread(Thread thread, Object oParam, long lParam) {
		Queue<SGAbstractNetRudpSession> tempQueue = new LinkedList<SGAbstractNetRudpSession>();
		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) channelPool[(int) lParam];
		long times = 0;
		while ((multipleThread.isThreadStop(thread) == false) && isActive()) {
			poolInfo.locker.lock();
			try {
				// Iterating mapSession needs the lock, since other threads and the NET callbacks
				// add and remove entries under it.
				final Set<Map.Entry<Integer, SGAbstractNetSession>> entries = poolInfo.mapSession.entrySet();
				final Iterator<Map.Entry<Integer, SGAbstractNetSession>> iter = entries.iterator();
				while (iter.hasNext()) {
					final Map.Entry<Integer, SGAbstractNetSession> entry = iter.next();
					final SGAbstractNetRudpSession session = (SGAbstractNetRudpSession) entry.getValue();
					if (session.channelStatus != -1) {
						if ((session.getId() % SENDDATA_LOOP_TIME) == (times % SENDDATA_LOOP_TIME)) {
							tempQueue.add(session);
						}
					}
				}
			} finally {
				poolInfo.locker.unlock();
			}

			// tempQueue lives across passes; polling empties it each time, except when the loop
			// breaks because the service stopped.
			SGAbstractNetRudpSession session = null;

			// 把发送队列中的数据发下去
			while ((session = tempQueue.poll()) != null) {
				if (isActive() == false) {// 停止网络服务
					break;
				}
				// A false result is treated as a connection error; onConnectError takes the pool
				// lock on its own.
				if (!session.processSendBuffer()) {
					onConnectError((SGNetRudpConnectorSession) session);
				}
			}

			try {
				// Interruption ends the thread.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				break;
			}
			times++;
		}

		return 0;
	}

	/**
	 * Drains the pool's lstRecvBuffer; for each buffer the lock is held only to confirm the
	 * session is still mapped and not in status -1, then processReceiveBuffer runs without the
	 * lock. Buffers of disposed or failed sessions are dropped.
	 */
	private int processReceiveDataThread(Thread thread, Object oParam, long lParam) {
		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) channelPool[(int) lParam];
		while ((multipleThread.isThreadStop(thread) == false) && isActive()) {
			ReceiverBuffer recvBuffer = null;
			while ((multipleThread.isThreadStop(thread) == false)
					&& (recvBuffer = poolInfo.lstRecvBuffer.poll()) != null) {
				// A buffer must be queued to the pool of its own session.
				SGAssert.isTrue((int) lParam == recvBuffer.session.getPoolIndex());
				boolean isCall = false;
				poolInfo.locker.lock();
				try {
					if (poolInfo.mapSession.containsKey(recvBuffer.session.getId())
							&& recvBuffer.session.channelStatus != -1) {
						isCall = true;
					}
				} finally {
					poolInfo.locker.unlock();
				}

				if (isCall) {
					if (!recvBuffer.session.processReceiveBuffer(recvBuffer)) {
						onConnectError((SGNetRudpConnectorSession) recvBuffer.session);
					}
				}
			}

			// Sleeps 1 ms only once the queue is empty, so a burst of buffers is handled without
			// pauses.
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				break;
			}
		}

		return 0;
	}

	/**
	 * Runs on the handle-data timer with the pool index as eventId: collects connected sessions
	 * under the lock, then calls processHasReadyData on each after unlocking, treating false as a
	 * connection error.
	 */
	private void handleDataTimerEvent(long eventId, Object oParam1, Object oParam2, long lParam) {
		if (isActive() == false) {// 停止网络服务
			return;
		}

		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) channelPool[(int) eventId];
		poolInfo.locker.lock();
		try {
			final Set<Map.Entry<Integer, SGAbstractNetSession>> entries = poolInfo.mapSession.entrySet();
			final Iterator<Map.Entry<Integer, SGAbstractNetSession>> iter = entries.iterator();
			while (iter.hasNext()) {
				final Map.Entry<Integer, SGAbstractNetSession> entry = iter.next();
				final SGAbstractNetRudpSession session = (SGAbstractNetRudpSession) entry.getValue();
				if (session.channelStatus == 3) {
					poolInfo.handleDataSessionQueue.add(session);
				}
			}
		} finally {
			poolInfo.locker.unlock();
		}

		SGAbstractNetRudpSession session = null;

		while ((session = poolInfo.handleDataSessionQueue.poll()) != null) {
			if (!session.processHasReadyData()) {
				onConnectError((SGNetRudpConnectorSession) session);
			}
		}
	}

	/**
	 * Runs on each ping event; waitPingSession is a concurrent queue, so connect may add sessions
	 * during this iteration and iter.remove is allowed.
	 */
	private void processWaitPingSession(long eventId, Object oParam1, Object oParam2, long lParam) {
		if (this.isActive() == false) {// 停止网络服务
			return;
		}

		Iterator<SGNetRudpConnectorSession> iter = this.waitPingSession.iterator();
		while (iter.hasNext()) {
			SGNetRudpConnectorSession rudpSession = iter.next();
			ChannelPoolInfo poolInfo = channelPool[rudpSession.getPoolIndex()];
			poolInfo.locker.lock();
			try {
				if (poolInfo.mapSession.containsKey(rudpSession.getId())
						&& rudpSession.channelStatus == 0) {
					// With connectTimeout 5000 and the first ping at 0 ms, a check at 400 ms
					// resends (400 > 300) and stores 400, and a check at 5200 ms posts
					// MESSAGE_CONNECTTIMEOUT and drops the session. Sessions no longer mapped or
					// past status 0 are dropped by the else branch.
					long currentTime = System.currentTimeMillis();
					if ((currentTime - rudpSession.connectFirstSendTime) > rudpSession.connectTimeout) {
						rudpSession.channelStatus = -1;
						msgQueue[rudpSession.getPoolIndex()].postMsg(MESSAGE_CONNECTTIMEOUT,
								rudpSession, 0);
						iter.remove();
					} else if ((currentTime - rudpSession.connectLastSendTime) > 300) {
						rudpSession.connectLastSendTime = currentTime;
						rudpSession.sendUDPPingEvent();
					}
				} else {
					iter.remove();
				}
			} finally {
				poolInfo.locker.unlock();
			}
		}
	}

	/**
	 * Drains msgQueue of its pool while the service is active and getMsg returns true; the one
	 * SGMsg is refilled by each getMsg, and each message becomes a call on the service listenter,
	 * then on the session handler, each when present.
	 */
	private int processWorkThread(Thread thread, Object oParam, long lParam) {
		SGMsg msg = new SGMsg();

		while (this.isActive() && msgQueue[(int) lParam].getMsg(msg)) {
			if (msg.message == MESSAGE_HANDLEDATA) {
				@SuppressWarnings("unchecked")
				SGPair<SGNetRudpConnectorSession, byte[]> pair = (SGPair<SGNetRudpConnectorSession, byte[]>) msg.oParam;
				// A session disposed after the data was posted has isActive false, so its data is
				// dropped.
				if (pair.getFirst().isActive) {
					if (listenter != null) {

						listenter.onChannelRecv(SGNetError.SUCCESS, pair.getFirst(), (int) msg.lParam, pair.getSecond(),
								pair.getSecond().length);
					}

					// The handler gets both onReceive forms, the second also given the current
					// message count of this pool's queue.
					if (pair.getFirst().handler != null) {
						pair.getFirst().handler.onReceive(SGNetError.SUCCESS, pair.getFirst(), (int) msg.lParam,
								pair.getSecond(), pair.getSecond().length);
						pair.getFirst().handler.onReceive(SGNetError.SUCCESS, pair.getFirst(), (int) msg.lParam,
								pair.getSecond(), pair.getSecond().length, msgQueue[(int) lParam].getMsgCount());
					}
				}
			} else if (msg.message == MESSAGE_ACCEPTCONNECTOR) {// 接收到主动链接的数据
				@SuppressWarnings("unchecked")
				SGPair<SGNetRudpAcceptorSession, SGNetRudpConnectorSession> pair = (SGPair<SGNetRudpAcceptorSession, SGNetRudpConnectorSession>) msg.oParam;
				if (pair.getFirst().isActive) {
					if (listenter != null) {
						listenter.onAccept(SGNetError.SUCCESS, pair.getFirst(), pair.getSecond());
					}
				}
			} else if (msg.message == MESSAGE_CONNECTERROR) {
				SGAbstractNetRudpSession session = (SGAbstractNetRudpSession) msg.oParam;
				// Ordinary errors are dropped once the session is inactive; only the dispose
				// callback, marked by lParam 1, still goes through.
				if (session.isActive() || msg.lParam == 1) {
					if (listenter != null) {
						listenter.onChannelError(SGNetError.FAIL, session);
					}

					if (session.handler != null) {
						session.handler.onError(SGNetError.FAIL, session);
					}
				}
			} else if (msg.message == MESSAGE_CONNECTTIMEOUT) {
				// A handshake timeout and a failure in status 2 both reach listeners as onConnect
				// with FAIL.
				SGNetRudpConnectorSession session = (SGNetRudpConnectorSession) msg.oParam;
				if (session.isActive) {
					if (listenter != null) {
						listenter.onChannelConnect(SGNetError.FAIL, session);
					}
					if (session.handler != null) {
						session.handler.onConnect(SGNetError.FAIL, session);
					}
				}
			} else if (msg.message == MESSAGE_CONNECTSUCCESS) {
				SGNetRudpConnectorSession session = (SGNetRudpConnectorSession) msg.oParam;
				if (session.isActive()) {
					if (listenter != null) {
						listenter.onChannelConnect(SGNetError.SUCCESS, session);
					}

					if (session.handler != null) {
						session.handler.onConnect(SGNetError.SUCCESS, session);
					}
				}
			} else if (msg.message == MESSAGE_ONSENDDATA) {
				SGNetRudpConnectorSession session = (SGNetRudpConnectorSession) msg.oParam;
				if (session.isActive()) {
					if (listenter != null) {
						listenter.onChannelSend(SGNetError.SUCCESS, session);
					}

					if (session.handler != null) {
						session.handler.onSend(SGNetError.SUCCESS, session);
					}
				}
			}
		}

		return 0;
	}

	// 所有的连接将不断开,一般在程序的退出时调用此函数
	@Override
	public void stopNet0() {
		// Ends the handle-data and ping timer, then either detaches a borrowed transport or stops
		// the owned one.
		this.handleDataTimer.endTimer();

		if (isUsedExternalService) {
			this.netService = null;
		} else {
			netService.stopNet();
		}

		this.waitPingSession.clear();
	}

	/**
	 * The plain socket methods are not supported here: each fails SGAssert.isFalse(true) and
	 * returns null or false; rudp sessions come from createRudpChannel and acceptRudp.
	 */
	@Override
	public SGNetSession accept(int port) {
		SGAssert.isFalse(true);

		return null;
	}

	@Override
	public SGNetSession accept(int port, boolean fastProcess) {
		SGAssert.isFalse(true);

		return null;
	}

	@Override
	public SGNetSession accept(String localAddr, int port) {
		SGAssert.isFalse(true);

		return null;
	}

	@Override
	public SGNetSession accept(String localAddr, int port, boolean fastProcess) {
		SGAssert.isFalse(true);

		return null;
	}

	@Override
	public SGNetSession accept(SocketAddress address) {
		SGAssert.isFalse(true);

		return null;
	}

	@Override
	public SGNetSession accept(SocketAddress address, boolean fastProcess) {
		SGAssert.isFalse(true);

		return null;
	}

	@Override
	public SGNetSession createChannel() {
		// Forwards to the overload below, which is unsupported as well.
		return this.createChannel(false);
	}

	@Override
	public SGNetSession createChannel(boolean fastProcess) {
		SGAssert.isFalse(true);

		return null;
	}

	@Override
	public SGNetSession createUdpChannel() {
		SGAssert.isFalse(true);

		return null;
	}

	@Override
	public SGNetSession createUdpChannel(boolean fastProcess) {
		SGAssert.isFalse(true);

		return null;
	}

	@Override
	public SGNetSession createUdpChannel(int localPort) {
		SGAssert.isFalse(true);

		return null;
	}

	@Override
	public SGNetSession createUdpChannel(int localPort, boolean fastProcess) {
		SGAssert.isFalse(true);

		return null;
	}

	@Override
	public SGNetSession createUdpChannel(String localAddr, int localPort) {
		SGAssert.isFalse(true);

		return null;
	}

	@Override
	public SGNetSession createUdpChannel(String localAddr, int localPort, boolean fastProcess) {
		SGAssert.isFalse(true);

		return null;
	}

	@Override
	public SGNetSession createUdpChannel(SocketAddress local) {
		SGAssert.isFalse(true);

		return null;
	}

	@Override
	public SGNetSession createUdpChannel(SocketAddress local, boolean fastProcess) {
		SGAssert.isFalse(true);

		return null;
	}

	@Override
	public SGNetSession createRudpChannel(int channelType) {
		// These overloads build the local address, null when none is given, and default
		// fastProcess to false.
		return this.createRudpChannel(channelType, null);
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, boolean fastProcess) {
		return this.createRudpChannel(channelType, null, fastProcess);
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, int port) {
		return this.createRudpChannel(channelType, new InetSocketAddress(port));
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, int port, boolean fastProcess) {
		return this.createRudpChannel(channelType, new InetSocketAddress(port), fastProcess);
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, String ip, int port) {
		return this.createRudpChannel(channelType, new InetSocketAddress(ip, port));
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, String ip, int port, boolean fastProcess) {
		return this.createRudpChannel(channelType, new InetSocketAddress(ip, port), fastProcess);
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, SocketAddress address) {
		return createRudpChannel(channelType, address, false);
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, SocketAddress address, boolean fastProcess) {
		// The UDP channel is made first, so a failure returns null before a session id is taken.
		// The new session is marked active but its channelStatus is not set here; connect must
		// follow before it can send.
		SGNetSession udpSession = ((SGAbstractNetSocketService) this.netService).createUdpChannel(address, RUDPPROCESSCHANNEL);
		if (udpSession == null) {
			return null;
		}

		int index = getAppropriateChannelPool(fastProcess ? FASTPROCESSCHANNEL : SLOWPROCESSCHANNEL);
		int sessionId = createSessionId(index);

		SGNetRudpConnectorSession rudpSession = new SGNetRudpConnectorSession(this, sessionId,
				(SGAbstractNetSocketSession)udpSession, false);
		rudpSession.channelType = (short) channelType;

		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) channelPool[index];
		poolInfo.locker.lock(); // 加锁
		try {
			// 创建完成
			poolInfo.mapSession.put(rudpSession.getId(), rudpSession);
			rudpSession.isActive = true;
		} finally {
			poolInfo.locker.unlock(); // 解锁
		}

		return rudpSession;
	}

	@Override
	boolean connect(SGNetSession session, SocketAddress target, int connectTimeoutInMillis) {
		if (session == null) {
			return false;
		}

		if (!(session instanceof SGNetRudpConnectorSession)) {
			return false;
		}

		SGNetRudpConnectorSession rudpSession = (SGNetRudpConnectorSession) session;

		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) channelPool[rudpSession.getPoolIndex()];

		poolInfo.locker.lock(); // 加锁
		try {
			if (poolInfo.mapSession.containsKey(rudpSession.getId())
					&& (rudpSession.channelStatus == -1)) {

				rudpSession.udpSession.connect0(target, 0);
				rudpSession.channelStatus = 0; // 等待握手
				rudpSession.connectTimeout = connectTimeoutInMillis;
				rudpSession.remoteAddress = target;
				// Both times start equal; processWaitPingSession measures the timeout from the
				// first and the 300 ms resend gap from the last.
				rudpSession.connectFirstSendTime = rudpSession.connectLastSendTime = System.currentTimeMillis();

				rudpSession.udpSession.postReceive(1);
				rudpSession.sendUDPPingEvent();

				this.waitPingSession.add(rudpSession);
			} else {
				return false;
			}
		} finally {
			poolInfo.locker.unlock(); // 解锁
		}
		return true;
	}

	@Override
	public SGNetSession acceptRudp(SocketAddress[] address) {
		return acceptRudp(address, false);
	}

	@Override
	public SGNetSession acceptRudp(SocketAddress[] address, boolean fastProcess) {
		// Returns null as soon as one address cannot get a UDP channel, after disposing those made
		// for the earlier addresses.
		SGNetSession[] udpSessions = new SGNetSession[address.length];
		for (int i = 0; i < udpSessions.length; i++) {
			udpSessions[i] = ((SGAbstractNetSocketService) this.netService).createUdpChannel(address[i], RUDPPROCESSCHANNEL);
			if (udpSessions[i] == null) {
				for (int j = 0; j < i; j++) {
					this.netService.dispose(udpSessions[j]);
				}
				return null;
			}
		}

		// The session id is taken only after all UDP channels exist, so the early return above
		// wastes none.
		int index = getAppropriateChannelPool(fastProcess ? FASTPROCESSCHANNEL : SLOWPROCESSCHANNEL);
		int sessionId = createSessionId(index);

		SGNetRudpAcceptorSession rudpSession = new SGNetRudpAcceptorSession(this, sessionId, udpSessions, fastProcess);

		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) channelPool[index];
		poolInfo.locker.lock(); // 加锁
		try {
			// 创建完成
			rudpSession.isActive = true;
			rudpSession.channelStatus = 3; // 相对与UDP
											// 一直是支持连接状态，所以状态完成

			poolInfo.mapSession.put(rudpSession.getId(), rudpSession);
		} finally {
			poolInfo.locker.unlock(); // 解锁
		}

		return rudpSession;
	}

	@Override
	public SGNetSession acceptRudp(int port) {
		// The single-address forms wrap their address in a one-element array.
		SocketAddress[] addr = new SocketAddress[1];
		addr[0] = new InetSocketAddress(port);

		return acceptRudp(addr);
	}

	@Override
	public SGNetSession acceptRudp(int port, boolean fastProcess) {
		SocketAddress[] addr = new SocketAddress[1];
		addr[0] = new InetSocketAddress(port);

		return acceptRudp(addr, fastProcess);
	}

	@Override
	public SGNetSession acceptRudp(String localAddr, int port) {
		SocketAddress[] addr = new SocketAddress[1];
		addr[0] = new InetSocketAddress(localAddr, port);

		return acceptRudp(addr);
	}

	@Override
	public SGNetSession acceptRudp(String localAddr, int port, boolean fastProcess) {
		SocketAddress[] addr = new SocketAddress[1];
		addr[0] = new InetSocketAddress(localAddr, port);

		return acceptRudp(addr, fastProcess);
	}

	@Override
	public boolean dispose(SGNetSession session) {
		return this.dispose(session, false);
	}

	@Override
	public boolean dispose(SGNetSession session, boolean isCallback) {
		// Returns false for null, non-rudp or unmapped sessions; a session is disposed at most
		// once, since the second call fails the map check.
		if (session == null) {
			return false;
		}

		if (!(session instanceof SGAbstractNetRudpSession)) {
			return false;
		}

		SGAbstractNetRudpSession rudpSession = (SGAbstractNetRudpSession) session;

		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) channelPool[rudpSession.getPoolIndex()];
		poolInfo.locker.lock();
		try {
			// Once the session leaves mapSession under the lock, NET callbacks, queued buffers and
			// send or handle passes all drop it, since each checks containsKey first.
			if (poolInfo.mapSession.containsKey(rudpSession.getId())) {
				this.timer.killTimer(rudpSession.getId());

				rudpSession.isActive = false;
				poolInfo.mapSession.remove(rudpSession.getId());
				rudpSession.close0();
				// Only a session in status 0 can still be in waitPingSession; processPingSession
				// removes it on the move to 2.
				if (rudpSession.channelStatus == 0) {
					this.waitPingSession.remove(rudpSession);
				}

				if (rudpSession instanceof SGNetRudpConnectorSession) {
					SGNetRudpConnectorSession connectorSession = (SGNetRudpConnectorSession) rudpSession;
					if (connectorSession.isAccpetorSessionCreate) { // 数据归还
						// A connector flagged isAccpetorSessionCreate hands its udpSession back
						// through its acceptorSession.
						SGAssert.isTrue(connectorSession.acceptorSession != null);
						connectorSession.acceptorSession.closeConnectorSession(connectorSession,
								connectorSession.udpSession);
					}
				}

				if (isCallback) {
					// lParam 1 marks the dispose callback, which the work thread delivers though the
					// session is inactive.
					msgQueue[rudpSession.getPoolIndex()].postMsg(MESSAGE_CONNECTERROR, session, 1);
				}
			} else {
				return false;
			}
		} finally {
			poolInfo.locker.unlock();
		}

		return true;
	}

	@Override
	boolean connectTo(SGNetSession session, SocketAddress target) {
		SGAssert.isFalse(true);

		return false;
	}

	@Override
	boolean DisconnectTo(SGNetSession session) {
		SGAssert.isFalse(true);

		return false;
	}

	@Override
	boolean send(SGNetSession session, byte[] buf, int offset, int len) {
		SGAssert.isFalse(true);

		return false;
	}

	@Override
	boolean sendRudp(SGNetSession session, int cmd, byte[] buf, int offset, int len, boolean isArrived) {
		// Returns false for null, non-connector or unconnected sessions.
		if (session == null) {
			return false;
		}

		if (!(session instanceof SGNetRudpConnectorSession)) {
			return false;
		}

		SGNetRudpConnectorSession rudpSession = (SGNetRudpConnectorSession) session;

		if (!rudpSession.isConnected()) { // 正在连接或未连接,并且会自动连接，所以不能发包
			return false;
		}

		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) channelPool[rudpSession.getPoolIndex()];
		poolInfo.locker.lock();
		try {
			// Membership is checked again and send0 runs while holding the lock, so dispose cannot
			// close the session during the send.
			if (poolInfo.mapSession.containsKey(rudpSession.getId()) == false) {
				return false;
			}

			return rudpSession.send0(cmd, buf, offset, len, isArrived);
		} finally {
			poolInfo.locker.unlock();
		}
	}

	@Override
	int sendTo(SGNetSession session, SocketAddress target, byte[] buf, int offset, int len) {
		SGAssert.isFalse(true);

		return -1;
	}

	@Override
	boolean postReceive(SGNetSession session, int noticeLen) {
		// Rudp sessions need no receive request from callers; this always succeeds.
		return true;
	}

	@Override
	void cleanChannelPool(int index) {
		for (int i = 0; i < channelPool.length; i++) {
			RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo) channelPool[i];

			poolInfo.lstRecvBuffer.clear();
			poolInfo.handleDataSessionQueue.clear();
		}
	}

	@Override
	int threadRun(Thread thread, int threadType, Object oParam, long lParam) {
		// lParam is the pool index given to beginOneThread; an unknown type returns 0 at once.
		if (threadType == THREAD_RECVDATA_PROCESS) {
			return processReceiveDataThread(thread, oParam, lParam);
		} else if (threadType == THREAD_SENDDATA_PROCESS) {
			return processSendDataThread(thread, oParam, lParam);
		} else if (threadType == THREAD_WORK) {
			return processWorkThread(thread, oParam, lParam);
		}

		return 0;
	}

	@Override
	boolean startNetForRudp(int rudpProcessthreadCount) {
		// Only socket transports are started in rudp mode, so this service rejects the call.
		SGAssert.isFalse(true);
		return true;
	}

	@Override
	public boolean startNet0(int slowRudpProcessthreadCount, int fastRudpProcessthreadCount, boolean isUsedRudp) {
		// Starts on a self-owned NIO transport; rudpProcessthreadCount is the thread count
		// startNet2 hands to it.
		if (rudpProcessthreadCount <= 0) { // 不使用rudp
			return false;
		}

		slowProcessThreadCount = slowRudpProcessthreadCount;
		fastProcessThreadCount = fastRudpProcessthreadCount;

		return startNet2(null);
	}
}
