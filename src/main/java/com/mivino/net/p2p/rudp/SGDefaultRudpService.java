/*
 * Runs a reliable-UDP endpoint over a datagram transport that the listener supplies. Sessions are
 * kept in two maps, one keyed by remote address plus channel and one by a handle below 65536, and
 * each map access and session call is made under m_MyLock. Incoming datagrams go from onRecvFrom
 * through OnRecvFromImp into lstRecvBuffer, and the receive thread routes each one to its session
 * in OnRecvEntry, creating a session from a listening one when a SYN arrives. Outgoing datagrams
 * are copied by sendTo into lstSendBuffer and handed to the listener by the send thread, while
 * events posted with PostCallbackMsg reach the listener and handlers on the callback thread
 * through DispatchMsg. All per-session timers share one SGMultipleTimer whose ids pack the handle
 * and an event type; setListenter must come before start, and createConnect before ConnectImp.
 */
package com.mivino.net.p2p.rudp;

import com.mivino.lang.SG3Pair;
import com.mivino.lang.SGMemoryStream;
import com.mivino.lang.SGUByte;
import com.mivino.net.SGNetError;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;
import com.mivino.net.p2p.rudp.structs.SGRudpCRecvEntry;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackAcceptT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackConnectT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackErrorT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackRecvNoticeT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackRecvT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackSendT;
import com.mivino.net.p2p.rudp.structs.SGRudpHeader;
import com.mivino.net.p2p.rudp.structs.SGRudpInPacket;
import com.mivino.net.p2p.rudp.structs.SGRudpSOCKETBUF;
import com.mivino.util.SGAssert;
import com.mivino.util.SGMsg;
import com.mivino.util.SGMsgQueue;
import com.mivino.util.SGMultipleThread;
import com.mivino.util.SGMultipleTimer;
import com.mivino.util.SGMultipleTimerListenter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Three worker threads and one timer feed into the same session maps, so any code that touches a
 * map or a session must hold m_MyLock, as every method below does.
 */
public class SGDefaultRudpService implements SGRudpService {

	public static final int MSG_CALLBACK_QUEUE = 0;
	public static final int MSG_RECV_QUEUE = 1;

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//// data member
	//////////////////////////////////////////////////////////////////////////////////////////////////
	protected SGRudpServiceListenter m_listenter = null;
	/**
	 * Set by createConnect and consumed by ConnectImp, which gives it a handle and registers it; a
	 * second createConnect before ConnectImp replaces the first session.
	 */
	protected SGDefaultRudpSession m_session = null;
	/**
	 * Start point for the next handle scan in AllocRudpHandle, which keeps it in the range 0 to
	 * 65535 after each allocation.
	 */
	protected long m_NextUSocket = 0;
	protected SGMsgQueue m_recvMsgQueue = null;
	/**
	 * Filled by PostCallbackMsg from any thread and drained only by ThreadCallback; Cleanup posts
	 * a quit message to it.
	 */
	protected SGMsgQueue m_callbackMsgQueue = null;
	protected MultipleThreadManager m_multiThread = null;
	protected SGMultipleTimer m_multiTimer = null;
	protected MultipleTimeListenter m_timeListenter = null;
	// Init them to false
	protected volatile boolean m_bRunning = false;
	/**
	 * One reentrant lock for both maps and all session calls, so a callback run under it on the
	 * same thread may call back into CloseImp or dispose without blocking.
	 */
	private ReentrantLock m_MyLock = null;

	/**
	 * One datagram waiting for the send thread; Buf holds its own copy of the bytes and nLen how
	 * many of them to send.
	 */
	public class OUT_BUF {
		SGRudpAddrT addrRemote;
		int nLen;
		byte[] Buf;

		public OUT_BUF() {
		}

		public OUT_BUF(int nLen) {
			Buf = new byte[nLen];
		}
	};

	/**
	 * Hands out a new, unstarted service on each call; the caller still has to set a listener and
	 * call start.
	 */
	public static SGRudpServiceFactory factory = new SGRudpServiceFactory() {
		@Override
		public SGRudpService getService() {
			return new SGDefaultRudpService();
		}

	};

	/**
	 * Concurrent queue because sendTo can be called from any thread while only the send thread
	 * polls it.
	 */
	private Queue<OUT_BUF> lstSendBuffer = null;
	/**
	 * Filled by OnRecvFromImp on the caller's thread and polled only by the receive thread.
	 */
	private Queue<SGRudpCRecvEntry> lstRecvBuffer = null;
	/**
	 * Connected sessions are keyed by the peer's address plus channel, and listening sessions from
	 * AcceptImp by an empty address plus channel, which OnRecvEntry relies on to find the listener
	 * for a SYN.
	 */
	private HashMap<SGRudpCSockAddr, SGDefaultRudpSession> m_mapRudpSockAddr2RudpSocket = null;

	/**
	 * Same sessions keyed by handle; the long handles are narrowed to int for the key, which is
	 * lossless because AllocRudpHandle stays below 65536.
	 */
	private HashMap<Integer, SGDefaultRudpSession> m_mapHandle2RudpSocket = null;

	/**
	 * 多线程调度管理类
	 * 
	 */
	class MultipleThreadManager extends SGMultipleThread {
		@Override
		protected int threadRun(Thread thread, int threadType, Object oParam, long lParam) {

			// Each thread started by StartImp passes its TT_TYPE here and runs the matching loop
			// until that loop returns.
			if (threadType == SGRudpTypes.TT_TYPE.TT_SEND.value()) {
				SGDefaultRudpService.this.ThreadSend(thread, threadType, oParam, lParam);
			} else if (threadType == SGRudpTypes.TT_TYPE.TT_RECEIVE.value()) {
				SGDefaultRudpService.this.ThreadReceive(thread, threadType, oParam, lParam);
			} else if (threadType == SGRudpTypes.TT_TYPE.TT_CALLBACK.value()) {
				SGDefaultRudpService.this.ThreadCallback(thread, threadType, oParam, lParam);
			}
			return 0;
		}

		@Override
		protected boolean isCanInterruptByEnd(int threadType) {
			return false;
		}
	}

	/**
	 * 定时器事件监听
	 * 
	 */
	class MultipleTimeListenter implements SGMultipleTimerListenter {
		/**
		 * Decodes an id built by SetSocketPrivateTimer or SetSocketTimerImp: handle 7 with event 2
		 * is 7 + (2 << 24) = 33554439, giving hRudp 7 and lType 2. lParam is the timer's data
		 * value, which for the unsend and unrecv timers is their period.
		 */
		@Override
		public void timerEvent(long eventId, Object oParam1, Object oParam2, long lParam) {
			SGDefaultRudpSession Rudp = null;
			// low 24 bits: handle, high bits: event type
			int hRudp = (int) (eventId & 0xFFFFFF);
			int lType = (int) (eventId >> 24);

			m_MyLock.lock();

			LocalLock("__timerEvent__");
			try {
				// A timer can fire after its session was removed from the maps, so such late
				// events are only logged.
				if (!m_mapHandle2RudpSocket.containsKey(hRudp)) {
					System.out.println("TPRE h=" + hRudp + " ev=" + lType + " da=" + lParam);
					return;
				}

				Rudp = m_mapHandle2RudpSocket.get(hRudp);

				// The time-wait event ends the session: it is dropped from both maps and its tick
				// timer is killed so nothing refers to the handle again.
				if (lType == SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TIME_WAIT.ordinal()) {
					SGRudpCSockAddr addr = Rudp.GetForeignAddr();
					m_mapRudpSockAddr2RudpSocket.remove(addr);
					m_mapHandle2RudpSocket.remove(Integer.valueOf(hRudp));

					KillSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TICK.ordinal());

					System.out.println("hRudp " + Rudp.getId() + " is deleted");
					return;
				}

				Object[] op = new Object[1];
				long[] lp = new long[1];
				Rudp.GetParam(op, lp);

				long lGo = 0;
				// The unsend timer is one-shot and rearms itself. With a 1000 ms period and a send
				// 400 ms ago, lGo is 400, so it rearms for 600 ms and stays silent; after 1000 ms
				// or more of silence it resets the last-send tick, rearms for the full period and
				// notifies the listener.
				if (lType == SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNSEND.ordinal()) {
					lGo = m_multiTimer.GetCurrTick() - Rudp.GetLastSendMM();

					if (lGo >= lParam) {
						Rudp.SetLastSendMM(m_multiTimer.GetCurrTick());
						lGo = lParam;
					} else {
						// The period has not fully elapsed, so the timer is set again for the time
						// left and the listener is not notified.
						lGo = lParam - lGo;
						SetSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNSEND.ordinal(), lGo, lParam, true);
						return;
					}

					SetSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNSEND.ordinal(), lGo, lParam, true);
					System.out.println("RUDP_EVENT_UNSEND h=" + hRudp);
					m_listenter.onRudpUnsendTimer(SGRudpError.RUDP_E_SUCCESS, Rudp);
				} else if (lType == SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNRECV.ordinal()) {
					// Same scheme as the unsend branch, measured from the last received packet.
					lGo = m_multiTimer.GetCurrTick() - Rudp.GetLastRecvMM();

					if (lGo >= lParam) {
						Rudp.SetLastRecvMM(m_multiTimer.GetCurrTick());
						lGo = lParam;
					} else {
						lGo = lParam - lGo;
						SetSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNRECV.ordinal(), lGo, lParam, true);
						return;
					}

					SetSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNRECV.ordinal(), lGo, lParam, true);
					System.out.println("RUDP_EVENT_UNRECV h=" + hRudp);
					m_listenter.onRudpUnrecvTimer(SGRudpError.RUDP_E_SUCCESS, Rudp);
				} else if (lType == SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TICK.ordinal()) {
					// The tick event drives the session's own protocol timing.
					Rudp.OnTimer();
				} else {
					if (m_listenter != null) {
						// Event types at or above RUDP_EVENT_BASE come from SetSocketTimerImp, so
						// subtracting the base gives back the caller's event index, for example
						// type BASE+3 reports 3.
						m_listenter.onRudpTimer(Rudp, lType - SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal(), lParam);
					}
				}
			} finally {
				m_MyLock.unlock();
				LocalUnLock("__timerEvent__");
			}
		}
	}

	/**
	 * 构造
	 */
	public SGDefaultRudpService() {
		// Only the objects are built here; the timer and threads do not run until StartImp.
		m_recvMsgQueue = new SGMsgQueue();
		m_callbackMsgQueue = new SGMsgQueue();
		m_multiThread = new MultipleThreadManager();
		m_multiTimer = new SGMultipleTimer();
		m_timeListenter = new MultipleTimeListenter();
		m_MyLock = new ReentrantLock();

		lstSendBuffer = new ConcurrentLinkedQueue<OUT_BUF>();
		lstRecvBuffer = new ConcurrentLinkedQueue<SGRudpCRecvEntry>();

		m_mapRudpSockAddr2RudpSocket = new HashMap<SGRudpCSockAddr, SGDefaultRudpSession>();
		m_mapHandle2RudpSocket = new HashMap<Integer, SGDefaultRudpSession>();

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//// Interface
	//////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 启动服务
	 * @return true if success, otherwise return false
	 */
	@Override
	public boolean start() {
		// StartImp asserts that the listener is not null, so setListenter has to be called before
		// start.
		return StartImp(m_listenter);
	}

	/**
	 * 停止服务
	 * @return true if success, otherwise return false
	 */
	@Override
	public boolean stop() {
		return StopImp();
	}

	/**
	 * 创建连接
	 * @return the new session
	 */
	@Override
	public SGRudpSession createConnect() {

		// The session is not in either map and has no handle until ConnectImp registers it.
		m_session = new SGDefaultRudpSession(this);
		return m_session;
	}

	/**
	 * 停止连接
	 * @param session
	 */
	@Override
	public boolean dispose(SGRudpSession session) {
		// Only the map entries and the tick timer are removed here; close0 is not called. It
		// returns false when the handle is not registered.
		SGAssert.isTrue(session != null);
		m_MyLock.lock();
		try {
			if (m_mapHandle2RudpSocket.containsKey(session.getId())) {
				// The address key is taken from the session removed from the handle map, so both
				// maps drop the same session.
				m_mapRudpSockAddr2RudpSocket.remove(m_mapHandle2RudpSocket.remove(session.getId()).GetForeignAddr());
				KillSocketPrivateTimer(session.getId(), SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TICK.ordinal());
				return true;
			}
		} finally {
			m_MyLock.unlock();
		}
		return false;
	}

	/**
	 * 接收Udp发来的数据包
	 * @param address
	 * @param buffer
	 * @param offset
	 * @param len
	 */
	@Override
	public void onRecvFrom(SGRudpAddrT address, byte[] buffer, int offset, int len) {
		OnRecvFrom(address, buffer, offset, len);
	}

	/**
	 * 设置监听接口
	 */
	@Override
	public boolean setListenter(SGRudpServiceListenter listenter) {
		m_listenter = listenter;
		return true;
	}

	public SGRudpServiceListenter getListenter() {
		return m_listenter;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//// Rudp socket operation.
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public boolean SetSocketPrivateTimer(long hRudp, long event, long lMilliseconds, long data, boolean bOneShot) {
		// Private events must stay below RUDP_EVENT_BASE so they never share an id with the
		// external timers that SetSocketTimerImp places at BASE and above.
		if (event >= SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal()) {
			SGAssert.isTrue(false);
			return false;
		}

		// The event type goes above bit 24 and the handle, always below 65536, fits in the low 24
		// bits, so the sum matches what the timer listener decodes.
		event <<= 24;
		return m_multiTimer.setTimer(hRudp + event, lMilliseconds, null, null, data, bOneShot, m_timeListenter);
	}

	/**
	 * Builds the same id as SetSocketPrivateTimer, so only a timer set with the same handle and
	 * event is killed.
	 */
	public boolean KillSocketPrivateTimer(long hRudp, long event) {
		if (event >= SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal()) {
			SGAssert.isTrue(false);
			return false;
		}
		event <<= 24;
		return m_multiTimer.killTimer(hRudp + event);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//// internal methods
	//////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 
	 * @param RemoteAddr
	 * @param Buf
	 * @param offset
	 * @param nLen
	 */
	public void OnRecvFrom(SGRudpAddrT RemoteAddr, byte[] Buf, int offset, int nLen) {
		OnRecvFromImp(RemoteAddr, Buf, offset, nLen);
	}

	/**
	 * 发送UDP包
	 * @param RemoteAddr
	 * @param Buf
	 * @param noffset
	 * @param nLen
	 */
	public void sendTo(SGRudpAddrT RemoteAddr, byte[] Buf, int noffset, int nLen) {
		// The slice is copied so the caller can reuse Buf as soon as this returns; the datagram
		// goes out later on the send thread, in queue order.
		OUT_BUF outBuf = new OUT_BUF(nLen);
		System.arraycopy(Buf, noffset, outBuf.Buf, 0, nLen);
		outBuf.nLen = nLen;
		outBuf.addrRemote = SGRudpCommonMethod.CreateRudpAddr(RemoteAddr);
		lstSendBuffer.offer(outBuf);
	}

	public void PostCallbackMsg(long lMsg, Object oParam, long lParam) {
		// The message code is narrowed to int for the queue.
		m_callbackMsgQueue.postMsg((int) lMsg, oParam, lParam);
	}

	/**
	 * Refuses a second start while running or while threads remain. m_bRunning is set before any
	 * thread begins so the send and receive loops do not exit at once. Each step must start
	 * exactly one thread, in the order timer, callback, receive, send, and any failure runs
	 * Cleanup, which also clears m_bRunning.
	 */
	public boolean StartImp(SGRudpServiceListenter Sink) {
		if (m_bRunning) {
			trace_failed();
			return false;
		}

		if (m_multiThread.getThreadCount() > 0) {
			trace_failed();
			return false;
		}

		SGAssert.isTrue(Sink != null);
		m_listenter = Sink;

		int nThreadCount = 0;
		m_bRunning = true;

		m_multiTimer.setListenter(m_timeListenter);
		if (!m_multiTimer.beginTimer(1)) {
			trace_failed();
			Cleanup();
			return false;
		}

		//Begin Callback thread
		nThreadCount = m_multiThread.beginSomeThread(SGRudpTypes.TT_TYPE.TT_CALLBACK.value(), 1, "CALLBACK_THREAD", null, 0);
		if (nThreadCount != 1) {
			trace_failed();
			Cleanup();
			return false;
		}

		//Begin Receiver thread
		nThreadCount = m_multiThread.beginSomeThread(SGRudpTypes.TT_TYPE.TT_RECEIVE.value(), 1, "RECV_THREAD", null, 0);
		if (nThreadCount != 1) {
			trace_failed();
			Cleanup();
			return false;
		}

		//Begin Send thread
		nThreadCount = m_multiThread.beginSomeThread(SGRudpTypes.TT_TYPE.TT_SEND.value(), 1, "SEND_THREAD", null, 0);
		if (nThreadCount != 1) {
			trace_failed();
			Cleanup();
			return false;
		}

		return true;
	}

	public boolean StopImp() {
		// Stopping a service that is not running is reported as false and changes nothing.
		if (!m_bRunning) {
			return false;
		}

		Cleanup();
		return true;
	}

	/**
	 * Registers a listening session for ChannelId under an empty address, then returns its new
	 * handle, or -1 if that channel already has one. Last-send and last-receive ticks start at the
	 * current tick so the unsend and unrecv timers measure from the accept.
	 */
	public long AcceptImp(SGUByte ChannelId, Object oParam, long lParam, int nBacklog, int nMTU, int nRecvBuf) {
		long hRet = -1;
		SGDefaultRudpSession Rudp = null;

		m_MyLock.lock();

		LocalLock("__AcceptImp__");
		try {
			SGRudpCSockAddr addr = new SGRudpCSockAddr();
			SGRudpAddrT ra = new SGRudpAddrT();
			ra.ra_type = null;
			ra.ra_len = null;
			// The address part has its type and length set to null, so the key depends only on the
			// channel; OnRecvEntry looks up the listener for a SYN with an empty address and the
			// channel from the header.
			addr.set(ra, ChannelId);
			if (m_mapRudpSockAddr2RudpSocket.containsKey(addr)) {
				trace_failed();
				return -1;
			}

			Rudp = new SGDefaultRudpSession(this);

			if (Rudp == null) {
				trace_failed();
				return -1;
			}

			//SetRudpHandle
			hRet = AllocRudpHandle();

			Rudp = new SGDefaultRudpSession(this);
			// The session is given its handle and settings before it is stored in both maps, so no
			// other thread can see it half set up.
			Rudp.accept0(ChannelId, hRet, nBacklog, nMTU, nRecvBuf);
			long lTick = m_multiTimer.GetCurrTick();
			Rudp.SetLastRecvMM(lTick);
			Rudp.SetLastSendMM(lTick);

			m_mapRudpSockAddr2RudpSocket.put(addr, Rudp);
			m_mapHandle2RudpSocket.put((int) hRet, Rudp);
			Rudp.setId(hRet);
		} finally {
			m_MyLock.unlock();
			LocalUnLock("__AcceptImp__");

		}
		return hRet;
	}

	/**
	 * Registers the session made by createConnect for RemoteAddr and ChannelId and returns its
	 * handle, or -1 on failure.
	 */
	public long ConnectImp(SGRudpAddrT RemoteAddr, SGUByte ChannelId, Object oParam, long lParam, int nMTU, int nRecvBuf) {
		long hRudp = -1;
		boolean bRet = false;
		SGDefaultRudpSession Rudp = null;

		SGAssert.isTrue(RemoteAddr.ra_len.valueOfUShort() > 0);

		m_MyLock.lock();

		LocalLock("__ConnectImp__");
		try {
			SGRudpCSockAddr addr = new SGRudpCSockAddr();
			addr.set(RemoteAddr, ChannelId);
			// An existing session for the same address and channel blocks the connect unless it
			// has been closed. A closed one whose status comes after SS_ESTABLISHED in the enum is
			// dropped, with its tick timer, so the new session can take the key; this comparison
			// depends on the enum's declaration order.
			if (m_mapRudpSockAddr2RudpSocket.containsKey(addr)) {
				Rudp = m_mapRudpSockAddr2RudpSocket.get(addr);
				if (!Rudp.IsRemoved()) {
					trace_failed();
					return -1;
				}
				if (Rudp.GetStatus().ordinal() > SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED.ordinal()) {
					System.out.println("TPRE Abort Connection");
					SGRudpCSockAddr sockaddr = Rudp.GetForeignAddr();
					int hRudp_ = Rudp.getId();

					KillSocketPrivateTimer(hRudp_, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TICK.ordinal());

					m_mapRudpSockAddr2RudpSocket.remove(sockaddr);
					m_mapHandle2RudpSocket.remove(Integer.valueOf(hRudp_));
				}
			}

			hRudp = AllocRudpHandle();

			// m_session must have been set by createConnect, since it is used without a null
			// check.
			Rudp = m_session;
			m_session.setId(hRudp);

			// If connect0 fails, the handle has already been set on the session but nothing was
			// put into the maps.
			bRet = Rudp.connect0(RemoteAddr, ChannelId, hRudp, nMTU, nRecvBuf);
			if (!bRet) {
				trace_failed();
				return -1;
			}

			// Seeding both ticks with the current tick keeps the unsend and unrecv timers from
			// firing at once for the new session.
			long lTick = m_multiTimer.GetCurrTick();
			Rudp.SetLastRecvMM(lTick);
			Rudp.SetLastSendMM(lTick);
			m_mapRudpSockAddr2RudpSocket.put(addr, Rudp);
			m_mapHandle2RudpSocket.put((int) hRudp, Rudp);
		} finally {
			m_MyLock.unlock();
			LocalUnLock("__ConnectImp__");
		}
		return hRudp;
	}

	/**
	 * Accepts data only in SS_ESTABLISHED or SS_CLOSE_WAIT, so the local side can still send after
	 * the peer has closed its side. len is narrowed to int before reaching send0.
	 */
	public boolean SendImp(long hRudp, byte[] buf, int offset, long len, boolean bPush, Object oSendParam) {
		boolean bRet = false;
		SGDefaultRudpSession Rudp = null;

		if (buf == null) {
			SGAssert.isTrue(false);
			return false;
		}

		if (len == 0) {
			SGAssert.isTrue(false);
			return false;
		}

		m_MyLock.lock();

		LocalLock("__SendImp__");
		try {
			if (!m_mapHandle2RudpSocket.containsKey((int) hRudp)) {
				trace_failed();
				return false;
			}

			Rudp = m_mapHandle2RudpSocket.get((int) hRudp);
			SGRudpTypes.RUDP_STATUS eStatus = Rudp.GetStatus();
			if (eStatus.ordinal() != SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED.ordinal()) {
				if (eStatus.ordinal() != SGRudpTypes.RUDP_STATUS.SS_CLOSE_WAIT.ordinal()) {
					trace_failed();
					return false;
				}
			}

			// The last-send tick is updated even when send0 returns false.
			bRet = Rudp.send0(buf, offset, (int) len, bPush, oSendParam);
			Rudp.SetLastSendMM(m_multiTimer.GetCurrTick());

			// A pushed send is expected to succeed, and that is asserted here.
			if (bPush) {
				SGAssert.isTrue(bRet);
			}
		} finally {
			m_MyLock.unlock();
			LocalUnLock("__SendImp__");

		}
		return bRet;
	}

	/**
	 * Passes the notice length on to the session's postReceive0 and returns its result. An unknown
	 * handle returns false without a trace, and any status past SS_ESTABLISHED is refused.
	 */
	public boolean PostReceiveImp(long hRudp, int iNoticeLen) {
		boolean bRet = false;
		SGDefaultRudpSession Rudp = null;

		m_MyLock.lock();

		LocalLock("__PostReceiveImp__");
		try {
			if (!m_mapHandle2RudpSocket.containsKey((int) hRudp)) {
				return false;
			}

			Rudp = m_mapHandle2RudpSocket.get((int) hRudp);

			if (Rudp.GetStatus().ordinal() > SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED.ordinal()) {
				trace_failed();
				return false;
			}

			bRet = Rudp.postReceive0(iNoticeLen);
		} finally {
			m_MyLock.unlock();
			LocalUnLock("__PostReceiveImp__");
		}
		return bRet;
	}

	/**
	 * The session is marked removed first, so a second close on the same handle fails. Its private
	 * and external timers are then killed, and it is removed from the maps at once only if close0
	 * leaves it in SS_CLOSED.
	 */
	public boolean CloseImp(long hRudp) {
		boolean bRet = false;
		SGDefaultRudpSession Rudp = null;

		m_MyLock.lock();

		LocalLock("__CloseImp__");
		try {
			if (!m_mapHandle2RudpSocket.containsKey((int) hRudp)) {
				trace_failed();
				return false;
			}

			Rudp = m_mapHandle2RudpSocket.get((int) hRudp);

			if (Rudp.IsRemoved()) {
				trace_failed();
				return false;
			}

			Rudp.SetRemoved(true) ;

			//remove all timer( do not send callback msg )
			KillSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNSEND.ordinal());
			KillSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNRECV.ordinal());
			KillSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TIME_WAIT.ordinal());

			// Kills every external timer slot from RUDP_EVENT_BASE to 31 for this handle, whether
			// set or not. User timers from SetTime stop themselves once the session is removed.
			for (int i = SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal(); i < 32; i++) {
				long event = i;
				event <<= 24;
				m_multiTimer.killTimer(hRudp + event);
			}

			// The return value is close0's result, not whether the session left the maps.
			bRet = Rudp.close0();

			// If the session is still closing, it stays in both maps with its tick timer running;
			// the time-wait branch of the timer listener and dispose are the ways it leaves them
			// later.
			if (Rudp.GetStatus().ordinal() == SGRudpTypes.RUDP_STATUS.SS_CLOSED.ordinal()) {
				SGRudpCSockAddr addr = Rudp.GetForeignAddr();
				m_mapRudpSockAddr2RudpSocket.remove(addr);
				Rudp = m_mapHandle2RudpSocket.remove((int) hRudp);

				//remove all timer ( do not send any callback msg )
				KillSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TICK.ordinal());
				System.out.println("hRudp " + Rudp.getId() + " is deleted");
			} else {
				trace_failed();
			}

		} finally {
			m_MyLock.unlock();

			LocalUnLock("__CloseImp__");
		}
		return bRet;
	}

	//RUDP_EVENT_USER_CUSTOM to invoke ctm's OnTimer
	public boolean SetTime(SGDefaultRudpSession session, int eventID, int milliseconds, Object data, boolean oneShot) {
		// The session and data ride along as the timer's two object parameters, and the period is
		// also passed as the timer's long value.
		int event = SGRudpTypes.RUDP_ENENT.RUDP_EVENT_USER_CUSTOM.ordinal();
		event <<= 24;
		// The id is eventID + RUDP_EVENT_BASE in the low 24 bits, USER_CUSTOM above them and the
		// session handle in the high 32 bits, so each session keeps its own timers. eventID must
		// stay below 2^24 - RUDP_EVENT_BASE, or it spills into the type bits. KillTimer must build
		// the same id.
		return m_multiTimer.setTimer(((long) session.getId() << 32) + eventID + event + SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal(), milliseconds, session, data,
				milliseconds, oneShot, new SGMultipleTimerListenter() {
					@Override
					public void timerEvent(long eventId, Object oParam1, Object oParam2, long lParam) {

						SGDefaultRudpSession session = null;

						long lEvent = eventId & 0xFFFFFF;
						long lType = (eventId >> 24) & 0xFF;

						// Only ids built by SetTime carry USER_CUSTOM in bits 24 to 31; anything
						// else is traced and ignored.
						if (lType != SGRudpTypes.RUDP_ENENT.RUDP_EVENT_USER_CUSTOM.ordinal()) {
							trace_failed();
							return;
						}

						// The session travels as oParam1, so this listener does not look it up in
						// the handle map. CloseImp does not kill the id, so a closed session's timer
						// is killed here instead.
						if (oParam1 instanceof SGDefaultRudpSession) {
							session = (SGDefaultRudpSession) oParam1;
							if (session.IsRemoved()) {
								m_multiTimer.killTimer(eventId);
								return;
							}
							// The listener hears the event first, then the session's own handler,
							// both with the same event number and data.
							if (m_listenter != null) {
								m_listenter.onRudpTimer(session,
										(int) (lEvent - SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal()), oParam2);
							}
							if (session.getHandler() != null) {
								session.getHandler().OnTimer(session,
										(int) (lEvent - SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal()),
										oParam2);
							}
						}

					}
				});

	}

	/**
	 * The timer is one-shot with its data set to the period; the listener rearms it on every
	 * firing, so it repeats until KillUnsendTimerImp or CloseImp kills it.
	 */
	public boolean SetUnsendTimerImp(long hRudp, long lMilliseconds) {
		if (hRudp == -1) {
			trace_failed();
			return false;
		}

		return SetSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNSEND.ordinal(), lMilliseconds, lMilliseconds, true);
	}

	/**
	 * Same scheme as SetUnsendTimerImp, for the receive-silence timer.
	 */
	public boolean SetUnrecvTimerImp(long hRudp, long lMilliseconds) {
		if (hRudp == -1) {
			SGAssert.isTrue(false);
			return false;
		}

		return SetSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNRECV.ordinal(), lMilliseconds, lMilliseconds, true);
	}

	/**
	 * The id must match the one SetTime builds from the same handle and eventID, or no timer is
	 * killed.
	 */
	public boolean KillTimer(long hRudp, int eventID) {
		if (eventID == -1) {
			SGAssert.isTrue(false);
			return false;
		}

		int event = SGRudpTypes.RUDP_ENENT.RUDP_EVENT_USER_CUSTOM.ordinal();
		event <<= 24;
		return m_multiTimer.killTimer((hRudp << 32) + eventID + event + SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal());
	}

	public boolean KillUnsendTimerImp(long hRudp) {
		if (hRudp == -1) {
			SGAssert.isTrue(false);
			return false;
		}

		return KillSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNSEND.ordinal());
	}

	public boolean KillUnrecvTimerImp(long hRudp) {
		if (hRudp == -1) {
			SGAssert.isTrue(false);
			return false;
		}

		return KillSocketPrivateTimer(hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_UNRECV.ordinal());
	}

	/**
	 * event is an index from 0 to MAX_EXTERNAL_TIMER_COUNT - 1, moved up by RUDP_EVENT_BASE so it
	 * cannot collide with the private events; index 2 becomes type BASE + 2, and the timer
	 * listener reports it back as 2.
	 */
	public boolean SetSocketTimerImp(long hRudp, long event, long lMilliseconds, long data, boolean bOneShot) {
		if (hRudp == -1) {
			SGAssert.isTrue(false);
			return false;
		}

		if (event >= SGRudpConstants.MAX_EXTERNAL_TIMER_COUNT) {
			SGAssert.isTrue(false);
			return false;
		}

		event += SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal();
		event <<= 24;
		return m_multiTimer.setTimer(hRudp + event, lMilliseconds, null, null, data, bOneShot, m_timeListenter);
	}

	/**
	 * Builds the same id as SetSocketTimerImp for the same handle and index.
	 */
	public boolean KillSocketTimerImp(long hRudp, long event) {
		if (hRudp == -1) {
			SGAssert.isTrue(false);
			return false;
		}

		if (event >= SGRudpConstants.MAX_EXTERNAL_TIMER_COUNT) {
			SGAssert.isTrue(false);
			return false;
		}

		event += SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal();
		event <<= 24;
		return m_multiTimer.killTimer(hRudp + event);
	}

	/**
	 * An unknown handle triggers an assert and returns false.
	 */
	public boolean SetSocketOParamImp(long hRudp, Object oParam) {
		SGDefaultRudpSession Rudp = null;
		m_MyLock.lock();

		LocalLock("__SetSocketOParamImp__");
		try {
			if (m_mapHandle2RudpSocket.containsKey((int) hRudp)) {
				Rudp = m_mapHandle2RudpSocket.get((int) hRudp);
				Rudp.SetOParam(oParam);
				return true;
			} else {
				SGAssert.isTrue(false);
			}
		} finally {
			m_MyLock.unlock();
			LocalUnLock("__SetSocketOParamImp__");

		}
		return false;
	}

	/**
	 * Same as SetSocketOParamImp, for the long parameter.
	 */
	public boolean SetSocketLParamImp(long hRudp, long lParam) {
		SGDefaultRudpSession Rudp = null;

		m_MyLock.lock();

		LocalLock("__SetSocketLParamImp__");
		try {
			if (m_mapHandle2RudpSocket.containsKey((int) hRudp)) {
				Rudp = m_mapHandle2RudpSocket.get((int) hRudp);
				Rudp.SetLParam(lParam);
				return true;
			} else {
				SGAssert.isTrue(false);
			}
		} finally {
			m_MyLock.unlock();
			LocalUnLock("__SetSocketLParamImp__");
		}
		return false;
	}

	/**
	 * oParam and lParam are one-element arrays that the session fills.
	 */
	public boolean GetSocketParamImp(long hRudp, Object[] oParam, long[] lParam) {
		SGDefaultRudpSession Rudp = null;

		m_MyLock.lock();

		LocalLock("__GetSocketParamImp__");
		try {
			if (m_mapHandle2RudpSocket.containsKey((int) hRudp)) {
				Rudp = m_mapHandle2RudpSocket.get((int) hRudp);
				Rudp.GetParam(oParam, lParam);
				return true;
			} else {
				SGAssert.isTrue(false);
			}

		} finally {
			m_MyLock.unlock();
			LocalUnLock("__GetSocketParamImp__");
		}
		return false;
	}

	/**
	 * Copies the session's foreign address into the caller's SGRudpAddrT with operatorEquals. It
	 * returns false if the handle is unknown, the session has no address, or RemoteAddr is not an
	 * SGRudpAddrT.
	 */
	public boolean GetSocketAddrImp(long hRudp, Object RemoteAddr, int nLen) {
		SGDefaultRudpSession Rudp = null;
		m_MyLock.lock();

		LocalLock("__GetSocketAddrImp__");
		try {
			boolean bOk = false;

			if (m_mapHandle2RudpSocket.containsKey((int) hRudp)) {
				Rudp = m_mapHandle2RudpSocket.get((int) hRudp);
				SGRudpCSockAddr addr = Rudp.GetForeignAddr();

				SGRudpAddrT Addr = addr.GetAddr();
				if (Addr != null && RemoteAddr instanceof SGRudpAddrT) {
					((SGRudpAddrT) RemoteAddr).operatorEquals(Addr);
					bOk = true;
				}
			} else {
				SGAssert.isTrue(false);
			}
			return bOk;
		} finally {
			m_MyLock.unlock();
			LocalUnLock("__GetSocketAddrImp__");
		}
	}

	/**
	 * Returns 0 for an unknown handle after the assert, so a zero rate does not prove the session
	 * exists.
	 */
	public float GetLossRateImp(long hRudp, Object RemoteAddr) {
		SGDefaultRudpSession Rudp = null;
		m_MyLock.lock();

		LocalLock("__GetLossRateImp__");
		try {
			float fLossRate = 0;

			if (m_mapHandle2RudpSocket.containsKey((int) hRudp)) {
				Rudp = m_mapHandle2RudpSocket.get((int) hRudp);
				fLossRate = Rudp.GetLossRate();
			} else {
				SGAssert.isTrue(false);
			}
			return fLossRate;
		} finally {
			m_MyLock.unlock();
			LocalUnLock("__GetLossRateImp__");

		}
	}

	/**
	 * Runs on the transport's thread, so it only parses and queues. The header is read first so
	 * its channel id can complete the session key, and the packet keeps the whole datagram, header
	 * included.
	 */
	public void OnRecvFromImp(SGRudpAddrT RemoteAddr, byte[] Buf, int offset, int nRecvlen) {
		SGAssert.isTrue(RemoteAddr.ra_len.valueOfUShort() > 0);
		SGAssert.isTrue(Buf != null && nRecvlen > 0);

		//Init SGRudpHeader
		SGRudpHeader hdr = new SGRudpHeader();
		SGMemoryStream is = new SGMemoryStream(Buf, offset, nRecvlen, true) ;
		hdr.serializeFrom(is);

		SGRudpCRecvEntry RecvEntry = null;

		if (nRecvlen >= 0) {
			RecvEntry = new SGRudpCRecvEntry();
			RecvEntry.nError = SGNetError.SUCCESS.ordinal();
			RecvEntry.Packet = new SGRudpInPacket();

			RecvEntry.Packet.nLen = nRecvlen;
			// Everything the header read did not consume counts as payload, which gives nDataLen.
			RecvEntry.Packet.nDataLen = nRecvlen - is.tell();
			RecvEntry.Packet.hdr = hdr;

			RecvEntry.Packet.data = new byte[RecvEntry.Packet.nLen];

			System.arraycopy(Buf, offset, RecvEntry.Packet.data, 0, nRecvlen);
			RecvEntry.addrFrom = new SGRudpCSockAddr();
			// The sender's address is used through a new SGRudpAddrT built from it, so the queued
			// key is not tied to the caller's object.
			SGRudpAddrT addr = new SGRudpAddrT(RemoteAddr);
			RecvEntry.addrFrom.set(addr, RecvEntry.Packet.hdr.ucChannelId);

		} else if (nRecvlen == SGNetError.FAIL.ordinal()) {
			//Post a message to tell error occurs
			RecvEntry = new SGRudpCRecvEntry();
			RecvEntry.Packet = null;
			RecvEntry.nError = SGNetError.FAIL.ordinal();
			System.out.println("wgle " + RecvEntry.nError);
		} else {
			trace_failed();
			return;
		}

		// The receive thread picks the entry up in ThreadReceive and handles it in OnRecvEntry.
		lstRecvBuffer.offer(RecvEntry);
	}

	/**
	 * 
	 * @param nError
	 * @param hRudp
	 * @param Packet
	 * @param oParam
	 * @param lParam
	 */
	protected void HandleUserRecvData(SGRudpError nError, long hRudp, SGRudpInPacket Packet, Object oParam, long lParam) {
		SGDefaultRudpSession Rudp = null;
		long lRecvLen = 0;

		m_MyLock.lock();

		LocalLock("__HandleUserRecvData__");
		try {
			if (!m_mapHandle2RudpSocket.containsKey((int) hRudp)) {
				return;
			}

			//Overwrite its oParam

			Rudp = m_mapHandle2RudpSocket.get((int) hRudp);
			Rudp.SetOParam(oParam);
			Rudp.SetLParam(lParam);

			// Packet.data is the whole datagram, so the payload after the fixed header is copied
			// out for the callbacks.
			lRecvLen = (Packet.nLen - SGRudpHeader.getSize());
			byte[] data = new byte[(int) lRecvLen];
			System.arraycopy(Packet.data, SGRudpHeader.getSize(), data, 0, (int) lRecvLen);

			if (m_listenter != null) {
				//callback
				m_listenter.onRudpRecv(nError, Rudp, data, (int) lRecvLen);
			}

			if (Rudp.getHandler() != null) {
				//callback
				Rudp.getHandler().onRecv(nError, Rudp, data, (int) lRecvLen);
			}

			//To Deal with its Rudp Buffer
			Rudp.OnUserRecv(Packet);
		} finally {
			m_MyLock.unlock();

			LocalUnLock("__HandleUserRecvData__");

		}

	}

	/**
	 * Delivers buffered data in chunks while holding m_MyLock. AsyncDoRecvStep1 returns buffer,
	 * offset and length, and each chunk's slice is copied and passed to the listener and then the
	 * handler. The count they report as consumed goes to AsyncDoRecvStep2, which gives the next
	 * chunk or null to stop.
	 */
	protected void HandleUserRecvNotice(SGRudpError nError, long hRudp) {
		SGDefaultRudpSession Rudp = null;
		m_MyLock.lock();

		LocalLock("__HandleUserRecvNotice__");
		try {
			if (!m_mapHandle2RudpSocket.containsKey((int) hRudp)) {
				trace_failed();
				return;
			}

			Rudp = m_mapHandle2RudpSocket.get((int) hRudp);

			SGRudpSOCKETBUF sbRbuf = new SGRudpSOCKETBUF();
			Long lRecv = new Long(0);
			Long lOffset = new Long(0);
			SG3Pair<SGRudpSOCKETBUF, Long, Long> pParam = null;
			int nRecvLen;
			if ((pParam = Rudp.AsyncDoRecvStep1(sbRbuf, lOffset, lRecv)) == null) {
				trace_failed();
				return;
			}

			Object[] oParam = new Object[1];
			long[] lParam = new long[1];

			Rudp.GetParam(oParam, lParam);
			boolean bStop = false;

			while (!bStop) {
				SGAssert.isTrue(pParam.getFirst().Buf != null);

				byte[] data = new byte[pParam.getThree().intValue()];
				System.arraycopy(pParam.getFirst().Buf, pParam.getSecond().intValue(), data, 0, pParam.getThree().intValue());

				nRecvLen = 0;

				// If there is a handler, its count replaces the listener's; with neither, lRecv
				// stays at its initial zero and Step2 is told nothing was consumed.
				if (m_listenter != null) {
					nRecvLen = m_listenter.onRudpRecv(nError, Rudp, data, pParam.getThree().intValue());
					lRecv = (long) nRecvLen;
				}

				if (Rudp.getHandler() != null) {
					nRecvLen = Rudp.getHandler().onRecv(nError, Rudp, data, pParam.getThree().intValue());
					lRecv = (long) nRecvLen;
				}

				// Because the lock is reentrant, a callback on this thread can close or dispose
				// the session. The loop then drops the buffer reference and stops instead of
				// calling Step2 on a session that has left the maps.
				if (!m_mapHandle2RudpSocket.containsKey((int) hRudp)) {
					pParam.getFirst().Buf = null;

					trace_failed();
					bStop = true;
				} else {
					if ((pParam = Rudp.AsyncDoRecvStep2(pParam.getFirst(), pParam.getSecond(), lRecv)) == null) {
						bStop = true;
					}
				}
			}
		} finally {
			m_MyLock.unlock();

			LocalUnLock("__HandleUserRecvNotice__");
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//// multi process procedure
	//////////////////////////////////////////////////////////////////////////////////////////////////
	protected void ThreadSend(Thread thread, int threadType, Object oParam, long lParam) {
		OUT_BUF OutBuf;
		while (m_bRunning) {
			OutBuf = null;
			while (m_bRunning && (OutBuf = lstSendBuffer.poll()) != null) {
				if (m_listenter != null) {
					m_listenter.sendTo(OutBuf.addrRemote, OutBuf.Buf, 0, OutBuf.nLen);
				}
			}
			try {
				thread.sleep(1);
				continue;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			break;
		}

	}

	/**
	 * Same polling scheme as ThreadSend; each entry is handled in OnRecvEntry under the lock, one
	 * at a time and in arrival order.
	 */
	protected void ThreadReceive(Thread thread, int threadType, Object oParam, long lParam) {
		SGRudpCRecvEntry RecvEntry;
		while (m_bRunning) {
			RecvEntry = null;

			while (m_bRunning && (RecvEntry = lstRecvBuffer.poll()) != null) {
				OnRecvEntry(RecvEntry);
			}
			try {
				thread.sleep(1);
				continue;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * One SGMsg is reused for every message, and the loop ends when getMsg returns false; Cleanup
	 * posts a quit message to this queue.
	 */
	protected void ThreadCallback(Thread thread, int threadType, Object oParam, long lParam) {
		SGMsg msg = new SGMsg();

		while (m_callbackMsgQueue.getMsg(msg)) {
			DispatchMsg(msg);
		}
	}

	/**
	 * For error, accept, connect and send messages, the session is looked up under the lock and
	 * the lock is released before calling out, so those callbacks run unlocked. Receive and
	 * receive-notice messages call out while holding it, and accept events reach only the
	 * listener, not the session handler.
	 */
	protected void DispatchMsg(SGMsg msg) {
		if (msg.message == SGRudpTypes.CALLBACK_TYPE.Callback_OnError.value()) {
			if (msg.oParam instanceof SGRudpCallbackErrorT) {

				SGRudpCallbackErrorT Param = (SGRudpCallbackErrorT) msg.oParam;
				SGDefaultRudpSession session = null;
				m_MyLock.lock();

				LocalLock("__DispatchMsg__");

				//Protect Sockset(m_mapHandle2RudpSocket) only in this code block
				if (m_mapHandle2RudpSocket.containsKey((int) Param.hRudp)) {
					session = m_mapHandle2RudpSocket.get((int) Param.hRudp);
					m_MyLock.unlock();
					LocalUnLock("__DispatchMsg__");
					{
						if (m_listenter != null) {
							m_listenter.onRudpError(Param.nError, session);
						}
						if (session.getHandler() != null) {
							session.getHandler().onError(Param.nError, session);
						}
					}
				} else {
					m_MyLock.unlock();
					LocalUnLock("__DispatchMsg__");
				}
			}
		} else if (msg.message == SGRudpTypes.CALLBACK_TYPE.Callback_OnAccept.value()) {
			if (msg.oParam instanceof SGRudpCallbackAcceptT) {

				SGRudpCallbackAcceptT Param = (SGRudpCallbackAcceptT) msg.oParam;
				SGDefaultRudpSession session = null;
				{
					m_MyLock.lock();

					LocalLock("__DispatchMsg__");

					//Protect Sockset(m_mapHandle2RudpSocket) only in this code block
					if (m_mapHandle2RudpSocket.containsKey((int) Param.hRudp)) {
						session = m_mapHandle2RudpSocket.get((int) Param.hRudp);
						m_MyLock.unlock();
						LocalUnLock("__DispatchMsg__");
						{
							if (m_listenter != null) {
								m_listenter.onRudpAccept(Param.nError, session,
										(Param.addr.m_pAddr.RudpAddr), Param.addr.m_pAddr.ChannelId);
							}
						}
					} else {
						m_MyLock.unlock();
						LocalUnLock("__DispatchMsg__");
					}
				}
			}
		} else if (msg.message == SGRudpTypes.CALLBACK_TYPE.Callback_OnConnect.value()) {
			if (msg.oParam instanceof SGRudpCallbackConnectT) {

				SGRudpCallbackConnectT Param = (SGRudpCallbackConnectT) msg.oParam;
				SGDefaultRudpSession session = null;
				{
					m_MyLock.lock();

					LocalLock("__DispatchMsg__");

					//Protect Sockset(m_mapHandle2RudpSocket) only in this code block
					if (m_mapHandle2RudpSocket.containsKey((int) Param.hRudp)) {
						session = m_mapHandle2RudpSocket.get((int) Param.hRudp);
						m_MyLock.unlock();
						LocalUnLock("__DispatchMsg__");
						{
							if (m_listenter != null) {
								m_listenter.onRudpConnect(Param.nError, session);
							}
							if (session.getHandler() != null) {
								session.getHandler().onConnect(Param.nError, session);
							}
						}
					} else {
						m_MyLock.unlock();
						LocalUnLock("__DispatchMsg__");
					}
				}
			}
		} else if (msg.message == SGRudpTypes.CALLBACK_TYPE.Callback_OnSend.value()) {
			if (msg.oParam instanceof SGRudpCallbackSendT) {

				SGRudpCallbackSendT Param = (SGRudpCallbackSendT) msg.oParam;
				SGDefaultRudpSession session = null;
				{
					m_MyLock.lock();

					LocalLock("__DispatchMsg__");

					//Protect Sockset(m_mapHandle2RudpSocket) only in this code block
					if (m_mapHandle2RudpSocket.containsKey((int) Param.hRudp)) {
						session = m_mapHandle2RudpSocket.get((int) Param.hRudp);
						m_MyLock.unlock();
						LocalUnLock("__DispatchMsg__");
						{
							if (m_listenter != null) {
								m_listenter.onRudpSend(Param.nError, session);
							}
							if (session.getHandler() != null) {
								session.getHandler().onSend(Param.nError, session);
							}

						}
					} else {
						m_MyLock.unlock();
						LocalUnLock("__DispatchMsg__");
					}
				}
			}
		} else if (msg.message == SGRudpTypes.CALLBACK_TYPE.Callback_OnRecv.value()) {
			if (msg.oParam instanceof SGRudpCallbackRecvT) {

				SGRudpCallbackRecvT Param = (SGRudpCallbackRecvT) msg.oParam;

				HandleUserRecvData(Param.nError, Param.hRudp, Param.Data, Param.oParam, Param.lParam);
			}
		} else if (msg.message == SGRudpTypes.CALLBACK_TYPE.Callback_OnRecvNotice.value()) {
			if (msg.oParam instanceof SGRudpCallbackRecvNoticeT) {

				SGRudpCallbackRecvNoticeT Param = (SGRudpCallbackRecvNoticeT) msg.oParam;
				HandleUserRecvNotice(Param.nError, Param.hRudp);
			}
		} else {
			// Any other message code triggers an assert.
			SGAssert.isTrue(false);
		}

	}

	// clean up callback queue and recv queue
	protected void Cleanup() {
		// The running flag is cleared before anything else so the send and receive loops leave at
		// their next check.
		m_bRunning = false;
		m_recvMsgQueue.postQuitMsg();
		m_callbackMsgQueue.postQuitMsg();

		//Stop timerthread before deleting all sockets. The threads end before the lock is taken,
		// because a pending callback waits for it.
		m_multiTimer.endTimer();
		m_multiThread.endAllThread();

		m_MyLock.lock();

		LocalLock("__Cleanup__");
		try {
			// The handle map is emptied entry by entry and then cleared, and the address map and
			// both packet queues are cleared as well.
			Iterator<Map.Entry<Integer, SGDefaultRudpSession>> iter = m_mapHandle2RudpSocket.entrySet().iterator();
			while (iter.hasNext()) {
				iter.next();
				iter.remove();
			}

			m_mapHandle2RudpSocket.clear();
			m_mapRudpSockAddr2RudpSocket.clear();
			lstSendBuffer.clear();
			lstRecvBuffer.clear();
		} finally {
			m_MyLock.unlock();
			LocalUnLock("__Cleanup__");
		}
	}

	/**
	 * 
	 * @param RecvEntry
	 */
	private void OnRecvEntry(SGRudpCRecvEntry RecvEntry) {
		SGDefaultRudpSession Rudp = null;
		m_MyLock.lock();

		LocalLock("__OnRecvEntry__");
		try {
			if (!m_mapRudpSockAddr2RudpSocket.containsKey(RecvEntry.addrFrom)) {
				SGRudpHeader hdr = RecvEntry.Packet.hdr;

				/*
				/ This Rudp connection is not exists
				/ So I have to ignore the packet except the syn request packet
				*/
				if ((hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_SYN.value()) == 0
						|| !SGDefaultRudpSession.CheckVer(RecvEntry.Packet)) {
					trace_failed();
					return;
				}

				{
					{
						/*
						/ if no listening socket exists for this channel
						/ Ignore it
						*/
						SGRudpCSockAddr addr = new SGRudpCSockAddr();
						SGRudpAddrT ra = new SGRudpAddrT();
						// The lookup key has an empty address and the packet's channel, which
						// matches how AcceptImp stores listeners.
						addr.set(ra, hdr.ucChannelId);

						SGDefaultRudpSession AcceptedRudp = null;

						if (m_mapRudpSockAddr2RudpSocket.size() == 0 || !m_mapRudpSockAddr2RudpSocket.containsKey(addr)) {
							trace_failed();
							return;
						}

						AcceptedRudp = m_mapRudpSockAddr2RudpSocket.get(addr);
						{
							/*
							/ Make sure that the status of the listen socket
							/ should be SS_LISTEN
							*/
							SGAssert.isTrue(AcceptedRudp.GetStatus() == SGRudpTypes.RUDP_STATUS.SS_LISTEN);
						}

						Rudp = new SGDefaultRudpSession(this);

						if (Rudp == null) {
							trace_failed();
							return;
						}

						//SetRudpHandle
						long hRudp = AllocRudpHandle();

						// A -1 handle means all 65536 values are in use, so the SYN is dropped.
						if (hRudp == -1) {
							trace_failed();
							return;
						}

						/*
						/ Accept a connection for remote addr
						/ reset the status
						*/
						if (Rudp.accept(RecvEntry.addrFrom.GetAddr(), hRudp, hdr, m_multiTimer.GetCurrTick())) {
							//Add to socket set
							m_mapRudpSockAddr2RudpSocket.put(RecvEntry.addrFrom, Rudp);
							m_mapHandle2RudpSocket.put((int) hRudp, Rudp);
						} else {
							Rudp = null;
							return;
						}
					}
				}
			}
			// the packet is handled under the lock, like the timer and user calls on the session
			Rudp = m_mapRudpSockAddr2RudpSocket.get(RecvEntry.addrFrom);
			Rudp.DoInPacket(RecvEntry.Packet);
		} finally {
			m_MyLock.unlock();

			LocalUnLock("__OnRecvEntry__");
		}
	}

	/**
	 * Scans upward from m_NextUSocket for a value not in the handle map, wrapping at 65536. If
	 * next is 5 and handles 5 and 6 are taken, it returns 7 and next becomes 8. After a full cycle
	 * with no free value, it returns -1.
	 */
	private long AllocRudpHandle() {
		long RudpSocketOld = ((m_NextUSocket - 1) % 65536);

		long hRudp = -1;
		do {
			m_NextUSocket %= 65536;
			if (m_NextUSocket == -1) {
				if (m_NextUSocket == RudpSocketOld) {
					return -1;
				}
				m_NextUSocket += 1;
				m_NextUSocket %= 65536;
			}

			if (!m_mapHandle2RudpSocket.containsKey((int) m_NextUSocket)) {
				hRudp = m_NextUSocket++;
				m_NextUSocket %= 65536;
				break;
			}
		} while (RudpSocketOld != m_NextUSocket++);

		// all handles may have been used up
		SGAssert.isTrue(hRudp != -1);

		return hRudp;

	}

	/**
	 * Takes no lock; it only logs the name, bracketing each m_MyLock section in the output.
	 */
	public void LocalLock(String str) {
		System.out.println(str + " is LocalLock!");
	}

	/**
	 * Logs the end of a section opened with LocalLock, again without locking.
	 */
	public void LocalUnLock(String str) {
		System.out.println(str + " is LocalUnLock!");
	}

	public void SessionLock(String str) {
	}

	public void SessionUnLock(String str) {
	}

	/**
	 * In a normal stack trace, element 2 is the method that called trace_failed, so the log names
	 * the failing method.
	 */
	public void trace_failed() {
		String strMethodName = Thread.currentThread().getStackTrace()[2].getMethodName();
		MyTrack(strMethodName, "Fail!");
	}

	public void MyTrack(String strMethodName, String strMsg) {
		System.out.println("[__" + strMethodName + "__] " + strMsg);
	}

	@Override
	public boolean isActive() {		
		return m_bRunning;
	}

}
