/*
 * Runs reliable-UDP sessions on top of plain UDP sessions borrowed from another IOService. start
 * builds rudpWorkThreadNums+1 channel pools: each of the first pools gets a message queue, a
 * receive-buffer queue and its own receive, send and work threads, while the last pool only stores
 * acceptor sessions. Datagrams from every UDP session arrive at NetHandler.onReceiveFrom and are
 * dispatched by their first byte and sub-command: pings and connect requests are answered inline,
 * and data is either posted straight to the work queue or queued for the receive thread. Each
 * session id encodes its pool index, and every access to a pool's session map is made under that
 * pool's locker. start must succeed before sessions are created; stop closes every session and the
 * shared UDP socket.
 */
package com.mivino.ioframe;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGMemoryStream;
import com.mivino.lang.SGPair;
import com.mivino.lang.SGUByte;
import com.mivino.net.SGAbstractNetRudpSession.FixedHead;
import com.mivino.util.SGAssert;
import com.mivino.util.SGFunction;
import com.mivino.util.SGMsg;
import com.mivino.util.SGMsgQueue;
import com.mivino.util.SGMultipleThread;
import com.mivino.util.SGMultipleTimer;
import com.mivino.util.SGMultipleTimerListenter;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * isStart, arChannelPool, poolTimer, poolTimerListenter and gloabalTimer are not declared here, so
 * they are inherited from IOAbstractService.
 */
final class IORudpService extends IOAbstractService {

	/**
	 * Routes each started thread back into threadRun. isCanInterruptByEnd returns false only for
	 * work threads, so endAllThread does not interrupt them. They leave their loop only when
	 * getMsg returns false, which is why stop posts quit messages into the worker queues before
	 * calling endAllThread.
	 */
	private class MultipleThread extends SGMultipleThread {
		@Override
		protected int threadRun(Thread thread, int threadType, Object oParam, long lParam) {
			return IORudpService.this.threadRun(thread, threadType, oParam, lParam);
		}

		@Override
		protected boolean isCanInterruptByEnd(int threadType) {
			if (threadType != THREAD_WORK) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Both fields stay null in the last pool, the acceptor pool, so code touching msgQueue or
	 * lstRecvBuffer must use a pool index below arChannelPool.length-1.
	 */
	class RudpChannelPoolInfo extends ChannelPoolInfo {
		SGMsgQueue msgQueue = null;
		Queue<ReceiverBuffer> lstRecvBuffer = null;
	}

	/**
	 * Thread type codes passed to beginOneThread and dispatched in threadRun; the pool index
	 * travels alongside them as lParam.
	 */
	private static final int THREAD_SENDDATA_PROCESS = 100;
	private static final int THREAD_RECVDATA_PROCESS = 101;

	private static final int THREAD_WORK = 102;

	/**
	 * Work-queue message codes. For MESSAGE_HANDLEDATA, lParam carries the packet cmd; for
	 * MESSAGE_CONNECTERROR, lParam 0 means the failure came before the connection was established
	 * and 1 means an established channel failed.
	 */
	private static final int MESSAGE_HANDLEDATA = 2;
	private static final int MESSAGE_ACCEPTCONNECTOR = 3;
	private static final int MESSAGE_CONNECTERROR = 4;
	private static final int MESSAGE_CONNECTSUCCESS = 5;
	private static final int MESSAGE_ONSENDDATA = 6;

	/**
	 * Milliseconds the send thread sleeps between passes over its pool.
	 */
	private static final int SENDDATA_LOOP_TIME = 100;
	/**
	 * Used in two ways: as the number of 1 ms receive-loop iterations between check calls, and as
	 * the minimum milliseconds between ping resends while a connector is still connecting.
	 */
	private static final int CHECK_LOOP_TIME = 300;

	/**
	 * udpSessionPublic is the single UDP socket shared by every outgoing connector session; it is
	 * created lazily on the first IST_RUDP request.
	 */
	private IOService socketService = null;
	private IOSession udpSessionPublic = null;
	private final MultipleThread multipleThread = new MultipleThread();
	/**
	 * Handler registered on every UDP session this service creates, so all incoming datagrams
	 * funnel into onReceiveFrom.
	 */
	private final NetHandler netHandler = new NetHandler();

	/**
	 * Returns false if the service is already started. With rudpWorkThreadNums=2 it creates three
	 * pools: pools 0 and 1 get three threads each (six in total), and pool 2 holds acceptors only.
	 * The pool timer is started before any thread runs.
	 */
	public boolean start(int rudpWorkThreadNums, IOService socketService, SGMultipleTimer gloabalTimer) {
		if (this.isStart) {
			return false;
		}

		this.isStart = true;
		this.socketService = socketService;
		this.gloabalTimer = gloabalTimer;

		arChannelPool = new RudpChannelPoolInfo[rudpWorkThreadNums + 1];
		poolTimer.setListenter(poolTimerListenter);
		poolTimer.beginTimer();

		// the last pool holds acceptor sessions and has no worker threads
		for (int i=0; i<this.arChannelPool.length; i++) {
			this.arChannelPool[i] = new RudpChannelPoolInfo();
			if (i < (this.arChannelPool.length - 1)) {
				((RudpChannelPoolInfo)this.arChannelPool[i]).msgQueue = new SGMsgQueue();

				((RudpChannelPoolInfo)this.arChannelPool[i]).lstRecvBuffer = new ConcurrentLinkedQueue<ReceiverBuffer>();

				this.multipleThread.beginOneThread(THREAD_RECVDATA_PROCESS, "IORudpService:THREAD_RECVDATA_PROCESS", null, i);
				this.multipleThread.beginOneThread(THREAD_SENDDATA_PROCESS, "IORudpService:THREAD_SENDDATA_PROCESS", null, i);
				this.multipleThread.beginOneThread(THREAD_WORK, "IORudpService:THREAD_WORK", null, i);
			}
		}
		return true;
	}

	@Override
	public boolean start(int workThreadNums, boolean isUseRudp, int rudpWorkThreadNums) {
		return false;
	}

	@Override
	public void stop() {
		if (!this.isStart) {
			return;
		}

		this.isStart = false;

		this.poolTimer.endTimer();

		for (int i=0; i<this.arChannelPool.length; i++) {

			RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo)this.arChannelPool[i];
			if (i < (this.arChannelPool.length - 1)) {
				// Posts getThreadCount(THREAD_WORK) quit messages into each worker pool's queue,
				// so that every work thread blocked in getMsg is released.
				poolInfo.msgQueue.postQuitMsg(this.multipleThread.getThreadCount(THREAD_WORK));
			}
		}

		this.multipleThread.endAllThread();

		for (int i=0; i<this.arChannelPool.length; i++) {
			RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo)this.arChannelPool[i];
			poolInfo.locker.lock();
			try {
				Set<Entry<Integer, IOAbstractSession>> entries = poolInfo.mapSession.entrySet();
				Iterator<Entry<Integer, IOAbstractSession>> iter = entries.iterator();
				while(iter.hasNext()) {
					Entry<Integer, IOAbstractSession> entry = iter.next();
					IOAbstractSession session = entry.getValue();
					// isActive is cleared before close0 because queued work-queue messages only
					// invoke handler callbacks for sessions that are still active.
					session.isActive = false;
					session.close0();
				}
				poolInfo.mapSession.clear();
				if (i < (this.arChannelPool.length - 1)) {
					poolInfo.lstRecvBuffer.clear();
				}
			}finally {
				poolInfo.locker.unlock();
			}
		}

		// The shared UDP session is destroyed through the service that created it, which is
		// reached via getService rather than through this service.
		if (this.udpSessionPublic != null) {
			((IOAbstractSession)this.udpSessionPublic).getService().destroyIOSession(this.udpSessionPublic);
		}
		this.udpSessionPublic = null;
	}

	@Override
	public IOSession createIOSession(IOSessionType type, String ipString, int port, IOHandler handler, int typeRudpChannel) {
		if (!this.isStart) {
			return null;
		}

		if (type == IOSessionType.IST_RUDP) {
			if (this.udpSessionPublic == null) {
				this.udpSessionPublic = this.socketService.createIOSession(IOSessionType.IST_UDP, null, 0, this.netHandler, typeRudpChannel);
				if (this.udpSessionPublic != null) {
					// Starts receiving on the shared socket so that replies to outgoing connectors
					// reach onReceiveFrom.
					this.udpSessionPublic.postReceive(1);
				}
			}

			if (this.udpSessionPublic == null) {
				return null;
			}

			// The upper bound length-1 excludes the acceptor pool; a result of -1 means no pool
			// was chosen, and null is returned.
			int index = getAppropriateChannelPool(0, this.arChannelPool.length - 1);
			if (index == -1) {
				return null;
			}
			// The id embeds the pool index, which getPoolIndex later recovers, so every later
			// lookup goes to the pool the session was placed in.
			int sessionId = createSessionId(type.ordinal(), index);
			System.out.println("session id:" + sessionId);

			// false marks a locally initiated connector; processConnectRequest creates accept-side
			// connectors with true, and later code branches on isAccpetorSessionCreate.
			IORudpConnectorSession rudpSession = new IORudpConnectorSession(this, sessionId, handler, this.udpSessionPublic, false);
			rudpSession.channelType = (short)typeRudpChannel;

			RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo)this.arChannelPool[index];
			poolInfo.locker.lock();
			try {
				poolInfo.mapSession.put(rudpSession.getID(), rudpSession);
				rudpSession.isActive = true;
			}finally {
				poolInfo.locker.unlock();
			}

			return rudpSession;

		} else  if (type == IOSessionType.IST_ACCEPT_RUDP) {
			// Acceptors always live in the last pool, which has no threads, so their onAccept
			// callbacks run on the work thread of the new connector's pool.
			int index = this.arChannelPool.length - 1;
			if (index == -1) {
				return null;
			}
			int sessionId = createSessionId(type.ordinal(), index);
			System.out.println("session id:" + sessionId);

			// Each acceptor owns its own UDP socket bound to the requested address, unlike
			// connectors, which share udpSessionPublic.
			IOSession udpSession = this.socketService.createIOSession(IOSessionType.IST_UDP, ipString, port, this.netHandler, typeRudpChannel);
			if (udpSession == null) {
				return null;
			}

			udpSession.postReceive(1);

			IOSession[] udpSessions = new IOSession[1];
			udpSessions[0] = udpSession;
			IORudpAcceptorSession rudpSession = new IORudpAcceptorSession(this, sessionId, handler, udpSessions);

			RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo)this.arChannelPool[index];
			poolInfo.locker.lock();
			try {
				poolInfo.mapSession.put(rudpSession.getID(), rudpSession);
				rudpSession.isActive = true;
			}finally {
				poolInfo.locker.unlock();
			}

			return rudpSession;
		}

		return null;
	}

	@Override
	public void destroyIOSession(IOSession session) {
		if (!this.isStart) {
			return;
		}

		if (session == null) {
			return;
		}
		if (!(session instanceof IORudpSession)) {
			return;
		}
		IORudpSession rudpSession = (IORudpSession)session;

		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo)this.arChannelPool[getPoolIndex(rudpSession.getID())];
		poolInfo.locker.lock();
		try {
			if (poolInfo.mapSession.containsKey(rudpSession.getID())) {
				this.gloabalTimer.killTimer(rudpSession.getID(), false);
				poolInfo.mapSession.remove(rudpSession.getID());
				rudpSession.close0();
				rudpSession.isActive = false;
				// Status -1 is also the value safeConnect and safeListen require, and the value
				// the send, receive and check passes skip.
				rudpSession.channelStatus = -1;
			}
		}finally {
			poolInfo.locker.unlock();
		}

		if (rudpSession instanceof IORudpConnectorSession) {
			IORudpConnectorSession connectorSession = (IORudpConnectorSession)rudpSession;
			if (connectorSession.isAccpetorSessionCreate) {
				SGAssert.isTrue(connectorSession.acceptorSession != null);

				RudpChannelPoolInfo poolInfo2 = (RudpChannelPoolInfo)this.arChannelPool[getPoolIndex(connectorSession.acceptorSession.getID())];
				poolInfo2.locker.lock();
				try {
					connectorSession.acceptorSession.unRegisterConnectorSession(connectorSession, connectorSession.udpSession);
				}finally {
					poolInfo2.locker.unlock();
				}
			}
		}
	}

	@Override
	public IOSession getIOSession(int idSession) {
		if (!this.isStart) {
			return null;
		}
		ChannelPoolInfo pool = this.arChannelPool[getPoolIndex(idSession)];

		pool.locker.lock();
		try {
			return pool.mapSession.get(idSession);
		}finally {
			pool.locker.unlock();
		}
	}

	/**
	 * Timers are not offered by this service; both timer calls return false.
	 */
	@Override
	public boolean setTimer(int event, int milliseconds, Object data, Object oParam, long lParam, boolean oneShot, SGMultipleTimerListenter listenter) {
		return false;
	}

	@Override
	public boolean killTimer(int event) {
		return false;
	}

	@Override
	boolean safeConnect(ChannelPoolInfo pool, IOAbstractSession ioSession, SocketAddress target) {
		if (ioSession == null) {
			return false;
		}
		if (!(ioSession instanceof IORudpConnectorSession)) {
			return false;
		}
		IORudpConnectorSession rudpSession = (IORudpConnectorSession)ioSession;
		if (rudpSession.channelStatus == -1) {
			rudpSession.channelStatus = 0;
			rudpSession.connectTimeout = 60000L;
			rudpSession.remoteAddress = target;
			rudpSession.connectFirstSendTime = rudpSession.connectLastSendTime = System.currentTimeMillis();
			rudpSession.sendUdpPingRequest();
			
			return true;
		}

		return false;
	}
	
	@Override
	boolean safeListen(ChannelPoolInfo pool, IOAbstractSession ioSession) {
		if (ioSession == null) {
			return false;
		}
		if (!(ioSession instanceof IORudpAcceptorSession)) {
			return false;
		}
		IORudpAcceptorSession rudpSession = (IORudpAcceptorSession)ioSession;
		if (rudpSession.channelStatus == -1) {
			rudpSession.channelStatus = 3;
			return true;
		}

		return false;
	}

	@Override
	boolean safePostReceive(int idSession, int noticeLen) {
		if (!this.isStart) {
			return false;
		}

		ChannelPoolInfo pool = this.arChannelPool[getPoolIndex(idSession)];

		pool.locker.lock();
		try {
			IOAbstractSession ioSession = pool.mapSession.get(idSession);
			if (ioSession == null) {
				return false;
			}
			if (ioSession.channelStatus != 3) {
				return false;
			}
		} finally {
			pool.locker.unlock();
		}
		return true;
	}

	@Override
	boolean safeSend(ChannelPoolInfo pool, IOAbstractSession ioSession, byte[] buf, int offset, int len) {
		SGAssert.isFalse(true);

		return false;
	}

	@Override
	int safeSendTo(ChannelPoolInfo pool, IOAbstractSession ioSession, SocketAddress target, byte[] buf, int offset, int len) {
		SGAssert.isFalse(true);

		return -1;
	}

	@Override
	boolean safeSendRudp(ChannelPoolInfo pool, IOAbstractSession ioSession, int cmd, byte[] buf, int offset, int len, boolean isArrived) {
		if (ioSession == null) {
			return false;
		}
		if (!(ioSession instanceof IORudpConnectorSession)) {
			return false;
		}
		IORudpConnectorSession rudpSession = (IORudpConnectorSession)ioSession;
		if (rudpSession.channelStatus == 3) {
			return rudpSession.send0(cmd, buf, offset, len, isArrived);
		}
		return false;
	}

	@Override
	int safeGetUnSendNum(ChannelPoolInfo pool, IOAbstractSession ioSession) {
		if (ioSession == null) {
			return -1;
		}
		if (!(ioSession instanceof IORudpConnectorSession)) {
			return -1;
		}
		IORudpConnectorSession rudpSession = (IORudpConnectorSession)ioSession;
		if (rudpSession.channelStatus == 3) {
			return rudpSession.sendCtrl.lstSendBuffer.size();
		}
		return -1;
	}

	/**
	 * lParam is the pool index that start passed to beginOneThread, and each thread body uses it
	 * to select its pool.
	 */
	public int threadRun(Thread thread, int threadType, Object oParam, long lParam) {
		if (threadType == THREAD_RECVDATA_PROCESS) {
			return this.processReceiveDataThread(thread, oParam, lParam);
		} else if (threadType == THREAD_SENDDATA_PROCESS) {
			return this.processSendDataThread(thread, oParam, lParam);
		} else if (threadType == THREAD_WORK) {
			return this.processWorkThread(thread, oParam, lParam);
		}

		return 0;
	}

	class NetHandler extends IOHandlerAdapter {
		@Override
		public void onReceiveFrom(IOError error, IOSession session, byte[] buffer, int len, SocketAddress remote) {
			IORudpService.this.onReceiveFrom(error, session, buffer, len, remote);
		}
	}
	
	/**
	 * Dispatches on the unsigned first byte. 162 goes to processPingRequest. 163 must be exactly
	 * 12 bytes long, with the session id read at offset 6. 255 needs at least 6 bytes, and its
	 * ushort at offset 4 selects connect requests, connect responses or data. All other first
	 * bytes are dropped.
	 */
	public void onReceiveFrom(IOError error, IOSession session, byte[] buffer, int len, SocketAddress remote) {
		if (!this.isStart) {
			return;
		}

		SGUByte cmd = new SGUByte(buffer[0]);
		if (cmd.valueOfUByte() == 162) {
			// For ping and connect requests, the target session id comes from the receiving UDP
			// session's "SessionID" attribute, not from the packet.
			int idSession = (Integer)session.getAttribute("SessionID");
			processPingRequest(idSession, session, buffer, len, remote);

		} else if (cmd.valueOfUByte() == 163) {
			System.out.println("IORudpSession.UDP_T_PING_RESPONSE");
			if (len != 12) {
				return;
			}

			int idSession = SGByteStream.readInt(buffer, 6);
			processPingResponse(idSession, session, buffer, len, remote);

		} else if (cmd.valueOfUByte() == 255) {
			if (len < 6) {
				return;
			}

			int subcmd = SGByteStream.readUShort(buffer, 4);
			if (subcmd == 259) {
				int idSession = (Integer)session.getAttribute("SessionID");
				processConnectRequest(idSession, session, buffer, len, remote);

			} else if (subcmd == 260) {
				System.out.println("IORudpSession.PDU_CONNECT_RESPONSE");
				// Parses from offset 1, skipping the command byte. After the fixed head at least
				// 16 bytes must remain, and the first int is the id of the local session the
				// response is for.
				SGByteStream os = new SGByteStream(buffer, 1, len - 1, true);
				FixedHead fixedHead = new FixedHead();
				if (!IORudpSession.readFixedHead(os, fixedHead)) {
					return;
				}

				if (os.getUnusedBufSize() < 16) {
					return;
				}
				
				int idSession = os.readInt();
				processRecvData(idSession, session, buffer, len, remote);
			} else {
				// The bool at offset 8 tells whether the packet carries a connection id; without
				// one, the session has to be found by the key in its fixed head.
				boolean isUseConnId = SGByteStream.readBool(buffer, 8);
				if (isUseConnId == false) {
					// no connection id in the packet: find the connector session by its key
					SGByteStream os = new SGByteStream(buffer, 1, len - 1, true);
					FixedHead fixedHead = new FixedHead();
					if (!IORudpSession.readFixedHead(os, fixedHead)) {
						return;
					}

					String keyString = SGFunction.bytesToString(fixedHead.key);
					int idSession = 0;
					boolean isFound = false;
					// Scans every pool, locking each in turn. Only locally initiated connectors
					// not in status -1 whose keyString equals the packet key match, and the first
					// match found wins. The acceptor pool is scanned too, but the instanceof test
					// skips its entries.
					for (int i=0; i<this.arChannelPool.length; i++) {
						RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo)this.arChannelPool[i];
						poolInfo.locker.lock();
						try {
							Set<Entry<Integer, IOAbstractSession>> entries = poolInfo.mapSession.entrySet();
							Iterator<Entry<Integer, IOAbstractSession>> iter = entries.iterator();
							while(iter.hasNext()) {
								Entry<Integer, IOAbstractSession> entry = iter.next();
								IORudpSession rudpSession = (IORudpSession)entry.getValue();
								if (rudpSession instanceof IORudpConnectorSession) {
									IORudpConnectorSession connectorSession = (IORudpConnectorSession)rudpSession;
									if (!connectorSession.isAccpetorSessionCreate 
										&& connectorSession.channelStatus != -1 
										&& connectorSession.keyString.equals(keyString)) {
										idSession = rudpSession.getID();
										isFound = true;
										break;
									}
								}
							}
						}finally {
							poolInfo.locker.unlock();
						}
						if (isFound) {
							break;
						}
					}

					if (isFound) {
						processRecvData(idSession, session, buffer, len, remote);
					}
					return;
				}

				// With a connection id, the session id is the int at offset 13, so at least 17
				// bytes (13+4) are needed.
				if (len < 17) {
					return;
				}

				int idSession = SGByteStream.readInt(buffer, 13);
				processRecvData(idSession, session, buffer, len, remote);

			}	
		}
	}

	/**
	 * Only an acceptor in status 3 answers. The reply echoes the whole request with its first byte
	 * rewritten in the caller's buffer and the acceptor's UDP port appended, so a 10-byte request
	 * yields a 12-byte reply. The reply is sent back on the socket that received the request.
	 */
	private void processPingRequest(int idSession, IOSession udpSession, byte[] buffer, int len, SocketAddress remote) {
		System.out.println("processPingRequest" + remote);
		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo)this.arChannelPool[getPoolIndex(idSession)];
		poolInfo.locker.lock();
		try {
			IOAbstractSession ioSession = poolInfo.mapSession.get(idSession);
			if (ioSession == null) {
				return;
			}
			if (ioSession.channelStatus != 3) {
				return;
			}

			SGAssert.isTrue(ioSession instanceof IORudpAcceptorSession);
			IORudpAcceptorSession acceptorSession = (IORudpAcceptorSession)ioSession;
			SGMemoryStream os = new SGMemoryStream();
			os.init();
			// answer with the ping response command (0xA3) followed by the acceptor's udp port
			buffer[0] = -93;
			os.writeBytes(buffer, 0, len);
			os.writeUShort(acceptorSession.getUdpPort());
			udpSession.sendTo(remote, os.getData(), os.getOffset(), os.tell());

		}finally {
			poolInfo.locker.unlock();
		}
	}

	/**
	 * Only a connector still in status 0 consumes a ping response; accept-side connectors are
	 * asserted never to reach this path.
	 */
	private void processPingResponse(int idSession, IOSession udpSession, byte[] buffer, int len, SocketAddress remote) {
		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo)this.arChannelPool[getPoolIndex(idSession)];
		poolInfo.locker.lock();
		try {
			IOAbstractSession ioSession = poolInfo.mapSession.get(idSession);
			if (ioSession == null) {
				return;
			}
			if (ioSession.channelStatus != 0) {
				return;
			}

			SGAssert.isTrue(ioSession instanceof IORudpConnectorSession);
			IORudpConnectorSession connectorSession = (IORudpConnectorSession)ioSession;
			SGAssert.isFalse(connectorSession.isAccpetorSessionCreate);

			connectorSession.processPingResponse(udpSession, buffer, len, remote);

		}finally {
			poolInfo.locker.unlock();
		}
	}

	/**
	 * The acceptor must be in status 3, and the fixed head's pdulen must equal the datagram
	 * length. A new accept-side connector is placed in a worker pool, shares the acceptor's UDP
	 * socket and handler, and is activated only if the acceptor registers it. The acceptor pool's
	 * lock stays held while the worker pool's lock is taken.
	 */
	private void processConnectRequest(int idSession, IOSession udpSession, byte[] buffer, int len, SocketAddress remote) {
		System.out.println("processConnectRequest" + remote);
		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo)this.arChannelPool[getPoolIndex(idSession)];
		poolInfo.locker.lock();
		try {
			IOAbstractSession ioSession = poolInfo.mapSession.get(idSession);
			if (ioSession == null) {
				return;
			}
			if (ioSession.channelStatus != 3) {
				return;
			}

			int index = -1;
			String keyString;
			IORudpAcceptorSession acceptorSession = (IORudpAcceptorSession)ioSession;
			int remoteConnId;
			SGByteStream os = new SGByteStream(buffer, 1, len - 1, true);
			FixedHead fixedHead = new FixedHead();
			if (!IORudpSession.readFixedHead(os, fixedHead)) {
				return;
			}
			if (fixedHead.pdulen != len) {
				return;
			}
			SGAssert.isTrue(!fixedHead.isUsedConnId);
			SGAssert.isTrue(fixedHead.pkgCnt == 1);
			// Twenty bytes cover the fields read next: int 4, ushort 2, ushort 2, long 8 and uint
			// 4. Only the first, the peer's connection id, is kept.
			if (os.getUnusedBufSize() < 20) {
				return;
			}

			remoteConnId = os.readInt();
			os.readUShort();
			os.readUShort();
			os.readLong();
			os.readUInt();
			
			keyString = SGFunction.bytesToString(fixedHead.key);
			index = getAppropriateChannelPool(0, arChannelPool.length-1);
			if (index != -1) {

				int sessionId = createSessionId(IOSessionType.IST_RUDP.ordinal(), index);

				IORudpConnectorSession ioRudpConnectorSession = new IORudpConnectorSession(this, sessionId, acceptorSession.getHandler(), udpSession, true);
				ioRudpConnectorSession.acceptorSession = acceptorSession;
				ioRudpConnectorSession.remoteConnId = remoteConnId;
				ioRudpConnectorSession.keyString = keyString;
				ioRudpConnectorSession.remoteAddress = remote;

				if (acceptorSession.registerConnectorSession(ioRudpConnectorSession, udpSession, keyString)) {
					RudpChannelPoolInfo poolInfo2 = (RudpChannelPoolInfo)this.arChannelPool[index];
					poolInfo2.locker.lock();
					try {
						// The connector enters status 3 and joins the map before
						// processConnectRequest runs, and the accept notification is queued while
						// the pool lock is still held, so the work thread sees the session already
						// registered.
						ioRudpConnectorSession.channelStatus = 3;
						ioRudpConnectorSession.isActive = true;
						poolInfo2.mapSession.put(sessionId, ioRudpConnectorSession);

						ioRudpConnectorSession.processConnectRequest(fixedHead.mask, fixedHead.pkgId, fixedHead.len, fixedHead.key);

						SGPair<IORudpAcceptorSession, IORudpConnectorSession> pair = new SGPair<IORudpAcceptorSession, IORudpConnectorSession>(acceptorSession, ioRudpConnectorSession);
						poolInfo2.msgQueue.postMsg(MESSAGE_ACCEPTCONNECTOR, pair, 0);
					}finally {
						poolInfo2.locker.unlock();
					}
				}
			}

		}finally {
			poolInfo.locker.unlock();
		}
	}

	/**
	 * Sub-commands 256 and 260 always go to the receive thread. For any other sub-command, a
	 * packet with mask 6 that passes the checks has its payload copied and posted straight to the
	 * work queue as MESSAGE_HANDLEDATA with its cmd. Every remaining packet is copied into a
	 * ReceiverBuffer and queued without locking for the pool's receive thread.
	 */
	private void processRecvData(int idSession, IOSession udpSession, byte[] buffer, int len, SocketAddress remote) {
		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo)this.arChannelPool[getPoolIndex(idSession)];
		
		// packets with mask 6 go straight to the work queue; everything else is queued for the receive thread
		int subcmd = SGByteStream.readUShort(buffer, 4);
		if (subcmd != 256 && subcmd != 260) {
			SGByteStream os = new SGByteStream(buffer, 1, len - 1, true);
			FixedHead fixedHead = new FixedHead();
			if (!IORudpSession.readFixedHead(os, fixedHead)) {
				return;
			}

			if (fixedHead.mask == 6) {
				if (fixedHead.pdulen != len) {
					return;
				}
				if (!fixedHead.isUsedConnId) {
					return;
				}
				// Rejects a negative length or one larger than the bytes left after the head,
				// before the array is allocated and read.
				if (fixedHead.len < 0 || fixedHead.len > os.getUnusedBufSize()) {
					return;
				}
				
				byte[] recvData = new byte[fixedHead.len];
				os.readBytes(recvData, 0, fixedHead.len);
				poolInfo.locker.lock();
				try {
					IORudpConnectorSession ioRudpConnectorSession = (IORudpConnectorSession)poolInfo.mapSession.get(idSession);
					if (ioRudpConnectorSession == null) {
						return;
					}
					if (ioRudpConnectorSession.channelStatus != 3) {
						return;
					}

					ioRudpConnectorSession.lastRecvTime = System.currentTimeMillis();
					SGPair<IORudpConnectorSession, byte[]> pair = new SGPair<IORudpConnectorSession, byte[]>(ioRudpConnectorSession, recvData);
					poolInfo.msgQueue.postMsg(MESSAGE_HANDLEDATA, pair, fixedHead.cmd);

				} finally {
					poolInfo.locker.unlock();
				}
				return;
			}
		}

		// The copy detaches the queued data from the caller's buffer, because another thread reads
		// it later.
		ReceiverBuffer recvBuffer = new ReceiverBuffer();
		recvBuffer.idSession = idSession;
		recvBuffer.udpSession = udpSession;
		// The cast requires remote to be an InetSocketAddress.
		recvBuffer.remoteAddress = (InetSocketAddress)remote;
		recvBuffer.buffer = new byte[len];
		System.arraycopy(buffer, 0, recvBuffer.buffer, 0, len);
		poolInfo.lstRecvBuffer.offer(recvBuffer);
	}

	/**
	 * Acts only when the connector is in status 2: it moves to 3 and one MESSAGE_CONNECTSUCCESS is
	 * posted. A repeated call finds status 3 and posts nothing.
	 */
	public void onConnectSuccess(IORudpConnectorSession ioRudpConnectorSession) {
		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo)this.arChannelPool[getPoolIndex(ioRudpConnectorSession.getID())];
		if (ioRudpConnectorSession.channelStatus == 2) {
			ioRudpConnectorSession.channelStatus = 3;
			poolInfo.msgQueue.postMsg(MESSAGE_CONNECTSUCCESS, ioRudpConnectorSession, 0);
		}
	}

	/**
	 * Status 0 or 2 posts lParam 0, which the work thread turns into onConnect with TIMEOUT;
	 * status 3 posts lParam 1, which becomes onError with FAIL. The status is then forced to -1,
	 * so a repeated call, or a call on an idle session, posts nothing.
	 */
	public void onConnectError(IORudpConnectorSession ioRudpConnectorSession) {
		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo)this.arChannelPool[getPoolIndex(ioRudpConnectorSession.getID())];

		if (ioRudpConnectorSession.channelStatus == 0) {
			poolInfo.msgQueue.postMsg(MESSAGE_CONNECTERROR, ioRudpConnectorSession, 0);
		}

		if (ioRudpConnectorSession.channelStatus == 2) {
			poolInfo.msgQueue.postMsg(MESSAGE_CONNECTERROR, ioRudpConnectorSession, 0);
		} else if (ioRudpConnectorSession.channelStatus == 3) {
			poolInfo.msgQueue.postMsg(MESSAGE_CONNECTERROR, ioRudpConnectorSession, 1);
		}

		ioRudpConnectorSession.channelStatus = -1;
	}

	public void onConnectSend(IORudpConnectorSession ioRudpConnectorSession) {
		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo)this.arChannelPool[getPoolIndex(ioRudpConnectorSession.getID())];
		poolInfo.msgQueue.postMsg(MESSAGE_ONSENDDATA, ioRudpConnectorSession, 0);
	}

	/**
	 * Queues reassembled payload for the handler; cmd travels as lParam, exactly as on the direct
	 * mask-6 path in processRecvData.
	 */
	public void onHandleData(IORudpConnectorSession ioRudpConnectorSession, int cmd, byte[] buffer) {
		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo)this.arChannelPool[getPoolIndex(ioRudpConnectorSession.getID())];
		SGPair<IORudpConnectorSession, byte[]> pair = new SGPair<IORudpConnectorSession, byte[]>(ioRudpConnectorSession, buffer);
		poolInfo.msgQueue.postMsg(MESSAGE_HANDLEDATA, pair, cmd);
	}

	/**
	 * Every 100 ms, under the pool lock, runs processSendBuffer for each session not in status -1
	 * and treats a false result as a connection error. Worker pools only ever hold connectors,
	 * which makes the cast hold. Creating or destroying a session in this pool waits while a pass
	 * is running.
	 */
	private int processSendDataThread(Thread thread, Object oParam, long lParam) {
		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo)this.arChannelPool[(int)lParam];

		while (this.isStart) {
			poolInfo.locker.lock();
			try {
				Set<Entry<Integer, IOAbstractSession>> entries = poolInfo.mapSession.entrySet();
				Iterator<Entry<Integer, IOAbstractSession>> iter = entries.iterator();
				while(iter.hasNext()) {
					Entry<Integer, IOAbstractSession> entry = iter.next();
					IORudpConnectorSession ioRudpConnectorSession = (IORudpConnectorSession)entry.getValue();

					if (ioRudpConnectorSession.channelStatus != -1) {
						if (!ioRudpConnectorSession.processSendBuffer()) {
							onConnectError(ioRudpConnectorSession);
						}
					}

				}
			}finally {
				poolInfo.locker.unlock();
			}

			try {
				Thread.sleep(SENDDATA_LOOP_TIME);
			} catch (InterruptedException e) {
				// An interrupt from endAllThread ends the loop; this thread type allows
				// interruption, unlike the work thread.
				break;
			}
		}
	
		return 0;
	}
	/**
	 * Drains the pool's buffer queue, handling each buffer under the lock. Buffers for unknown
	 * sessions or sessions in status -1 are dropped. check runs when times is 0, 300, 600 and so
	 * on; with the 1 ms sleep these calls are at least about 300 ms apart.
	 */
	private int processReceiveDataThread(Thread thread, Object oParam, long lParam) {
		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo)this.arChannelPool[(int)lParam];
		long times = 0;

		while (this.isStart) {
			ReceiverBuffer recvBuffer = null;
			while (this.isStart && (recvBuffer = poolInfo.lstRecvBuffer.poll()) != null) {

				poolInfo.locker.lock();
				try {
					IORudpConnectorSession ioRudpConnectorSession = (IORudpConnectorSession)poolInfo.mapSession.get(recvBuffer.idSession);
					if (ioRudpConnectorSession != null) {
						if (ioRudpConnectorSession.channelStatus != -1) {
							ioRudpConnectorSession.lastRecvTime = System.currentTimeMillis();
							recvBuffer.rudpSession = ioRudpConnectorSession;
							if (!ioRudpConnectorSession.processReceiveBuffer(recvBuffer)) {
								onConnectError(ioRudpConnectorSession);
							}
						}
					}
				}finally {
					poolInfo.locker.unlock();
				}
			}

			if ((times % CHECK_LOOP_TIME) == 0) {
				check(poolInfo);
			}
			times++;

			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				break;
			}
		}
		return 0;
	}

	/**
	 * Connectors in status 3 are tested with processHasReadyData. Connectors in status 0 are
	 * timed: after connecting at t=0, a pass at t=350 resends the ping because 350>300, while a
	 * pass at t=60001 exceeds the 60000 ms timeout and reports an error, which reaches the handler
	 * as onConnect with TIMEOUT.
	 */
	private void check(RudpChannelPoolInfo poolInfo) {
		poolInfo.locker.lock();
		try {
			Set<Entry<Integer, IOAbstractSession>> entries = poolInfo.mapSession.entrySet();
			Iterator<Entry<Integer, IOAbstractSession>> iter = entries.iterator();
			while(iter.hasNext() && this.isStart) {
				Entry<Integer, IOAbstractSession> entry = iter.next();
				IORudpConnectorSession ioRudpConnectorSession = (IORudpConnectorSession)entry.getValue();

				if (ioRudpConnectorSession.channelStatus == 3) {
					if (!ioRudpConnectorSession.processHasReadyData()) {
						onConnectError(ioRudpConnectorSession);
					}
				} else if (ioRudpConnectorSession.channelStatus == 0) {
					// still connecting: give up after the timeout, otherwise resend the ping periodically
					long currentTime = System.currentTimeMillis();
					if ((currentTime - ioRudpConnectorSession.connectFirstSendTime) > ioRudpConnectorSession.connectTimeout) {

						onConnectError(ioRudpConnectorSession);
					} else if ((currentTime - ioRudpConnectorSession.connectLastSendTime) > CHECK_LOOP_TIME) {
						ioRudpConnectorSession.connectLastSendTime = currentTime;

						ioRudpConnectorSession.sendUdpPingRequest();
					}
				}
			}
		}finally {
			poolInfo.locker.unlock();
		}
	}

	/**
	 * The single consumer of its pool's queue. Handler callbacks run here, outside any pool lock,
	 * and only for sessions whose isActive flag is still set. The loop ends when getMsg returns
	 * false after stop posts quit messages.
	 */
	private int processWorkThread(Thread thread, Object oParam, long lParam) {
		RudpChannelPoolInfo poolInfo = (RudpChannelPoolInfo)this.arChannelPool[(int)lParam];

		SGMsg msg = new SGMsg();
		while (poolInfo.msgQueue.getMsg(msg)) {
			if (msg.message == MESSAGE_HANDLEDATA) {
				SGPair<IORudpConnectorSession, byte[]> pair = (SGPair<IORudpConnectorSession, byte[]>)msg.oParam;
				IORudpConnectorSession ioRudpConnectorSession = pair.getFirst();
				byte[] buffer = pair.getSecond();
				if (ioRudpConnectorSession.isActive) {
					// lParam carries the packet cmd that was posted with the data.
					ioRudpConnectorSession.handler.onReceiveRudp(IOError.SUCCESS, ioRudpConnectorSession, (int)msg.lParam, buffer, buffer.length);
				}
			} else if (msg.message == MESSAGE_ACCEPTCONNECTOR) {
				SGPair<IORudpAcceptorSession, IORudpConnectorSession> pair = (SGPair<IORudpAcceptorSession, IORudpConnectorSession>)msg.oParam;
				IORudpAcceptorSession ioRudpAcceptorSession = pair.getFirst();
				IORudpConnectorSession ioRudpConnectorSession = pair.getSecond();
				if (ioRudpAcceptorSession.isActive) {
					// onAccept receives the new connector first and the acceptor second, but fires
					// only while the acceptor is active.
					ioRudpAcceptorSession.handler.onAccept(IOError.SUCCESS, ioRudpConnectorSession, ioRudpAcceptorSession);
				}
			} else if (msg.message == MESSAGE_CONNECTERROR) {
				IORudpConnectorSession ioRudpConnectorSession = (IORudpConnectorSession)msg.oParam;
				if (ioRudpConnectorSession.isActive) {
					// 0 comes from statuses 0 and 2 in onConnectError and means the connection
					// never completed; any other value means an established channel failed.
					if (msg.lParam == 0) {
						ioRudpConnectorSession.handler.onConnect(IOError.TIMEOUT, ioRudpConnectorSession);
					} else {
						ioRudpConnectorSession.handler.onError(IOError.FAIL, ioRudpConnectorSession);
					}
				}
			} else if (msg.message == MESSAGE_CONNECTSUCCESS) {
				IORudpConnectorSession ioRudpConnectorSession = (IORudpConnectorSession)msg.oParam;
				if (ioRudpConnectorSession.isActive) {
					ioRudpConnectorSession.handler.onConnect(IOError.SUCCESS, ioRudpConnectorSession);
				}
			} else if (msg.message == MESSAGE_ONSENDDATA) {
				IORudpConnectorSession ioRudpConnectorSession = (IORudpConnectorSession)msg.oParam;
				if (ioRudpConnectorSession.isActive) {
					ioRudpConnectorSession.handler.onSend(IOError.SUCCESS, ioRudpConnectorSession);
				}
			}
		}
		
		return 0;
	}
}
