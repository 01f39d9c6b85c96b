/*
 * Runs a peer-to-peer transport over one shared IO service. start opens a UDP socket, an outgoing
 * TCP session, a TCP listener and an RUDP session, and the P2P* methods route connect, send,
 * receive and timer requests for each remote user and channel to RUDP, plain UDP or TCP. Per-user
 * state sits in SGRemoteUser objects keyed by user name, and two mirror maps tie each
 * user-and-channel key to its socket handle and back, so IO callbacks can find their owner.
 * Incoming datagrams are dispatched on their first byte. Some events reach the listener directly;
 * others are queued for one callback thread.
 */
package com.mivino.net.p2p;

import com.mivino.ioframe.IOError;
import com.mivino.ioframe.IOHandlerAdapter;
import com.mivino.ioframe.IOService;
import com.mivino.ioframe.IOSession;
import com.mivino.ioframe.IOSessionType;
import com.mivino.ioframe.IOSocketService;
import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGDateTime;
import com.mivino.lang.SGMemoryStream;
import com.mivino.lang.SGSerializableList;
import com.mivino.lang.SGUByte;
import com.mivino.lang.SGUShort;
import com.mivino.net.SGNetIPLimit;
import com.mivino.net.SGProxyType;
import com.mivino.net.SGSocketStatus;
import com.mivino.net.p2p.rudp.SGDefaultRudpService;
import com.mivino.net.p2p.rudp.SGRudpError;
import com.mivino.net.p2p.rudp.SGRudpResult;
import com.mivino.net.p2p.rudp.SGRudpService;
import com.mivino.net.p2p.rudp.SGRudpServiceListenterAdapter;
import com.mivino.net.p2p.rudp.SGRudpSession;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;
import com.mivino.net.p2p.structs.SGCallbackErrorT;
import com.mivino.net.p2p.structs.SGCallbackProgressT;
import com.mivino.net.p2p.structs.SGCallbackResponseType;
import com.mivino.net.p2p.structs.SGCallbackUdpConnectT;
import com.mivino.net.p2p.structs.SGCallbackUdpRecvT;
import com.mivino.net.p2p.structs.SGChannelStatus;
import com.mivino.net.p2p.structs.SGChannelType;
import com.mivino.net.p2p.structs.SGConnectStatus;
import com.mivino.net.p2p.structs.SGP2PError;
import com.mivino.net.p2p.structs.SGP2PRelayInfo;
import com.mivino.net.p2p.structs.SGP2PSocketHandle;
import com.mivino.net.p2p.structs.SGP2PSocketKey;
import com.mivino.net.p2p.structs.SGP2PSocketType;
import com.mivino.net.p2p.structs.SGP2PStatus;
import com.mivino.net.p2p.structs.SGPARAM;
import com.mivino.net.p2p.structs.SGProxyInfo;
import com.mivino.net.p2p.structs.SGRelaySYN_ACK;
import com.mivino.net.p2p.structs.SGRelaySYN_RSP;
import com.mivino.net.p2p.structs.SGRudpWorkStatus;
import com.mivino.net.p2p.structs.SGSYN_REQ;
import com.mivino.net.p2p.structs.SGTcpPduType;
import com.mivino.net.p2p.structs.SGTcpSYN;
import com.mivino.net.p2p.structs.SGTimerType;
import com.mivino.net.p2p.structs.SGUdp_T_NPF;
import com.mivino.net.p2p.structs.SGUnion;
import com.mivino.util.SGAssert;
import com.mivino.util.SGMsg;
import com.mivino.util.SGMultipleThread;
import com.mivino.util.SGMultipleTimer;
import com.mivino.util.SGMultipleTimerListenter;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

public class SGDefaultP2PService implements SGP2PService {
	
	/**
	 * Post-incremented by createConnect and passed to createSessionId as the pool index. The shift
	 * by 24 there keeps only its low 8 bits in the id, so index 256 contributes 0 again.
	 */
	volatile int index = 0; // 会话号计数器
	
	// 最多允许16777215个会话同时建立
	// 保持计数器在1 - 16777215这范围内轮换
	static Integer baseConnHandle = new Integer((int) (1.0 + Math.random() * ((1 << 24) - 1)));
	
	public static final String THIS_FILE = "SGDefaultP2PService";
	
	public static final int RUDP_PDU_KEEP_ALIVE = 1;
	
	public static final byte UDP_T_NPF_UP = 1;
	public static final byte UDP_T_NPF_DOWN = 2;

	/**
	 * Thread type handed to beginSomeThread in start and matched in MultipleThread.threadRun to
	 * run ThreadCallback.
	 */
	public static final int TT_CALLBACK = 0;
	
	/**
	 * Next key for MapRecvTimer; addRecvNode stores the new record under it and then increments
	 * it.
	 */
	public int ID = 0;//异步编号
	public static int Num = 0;//异步编号

	/**
	 * Timing records for received plain-UDP datagrams, keyed by ID. After each addRecvNode call it
	 * holds at most one record, the newest, because adding a record removes the one under ID - 1.
	 */
	private HashMap<Integer, RecvNode>  MapRecvTimer = new HashMap<Integer,RecvNode>();	
	
	/**
	 * Millisecond timestamps for one datagram: StartTime is its arrival, LastRecvTime the previous
	 * datagram's arrival, and EndTime and PassEndTime are stamped later by removeRecvNode and
	 * removePassTime.
	 */
	class RecvNode  
	{
		long StartTime;
		long EndTime;
		long PassEndTime;
		long LastRecvTime;	
		RecvNode() {
			StartTime = 0L;
			EndTime = 0L;
			PassEndTime = 0L;
			LastRecvTime = 0L;
		}
	}		

	/**
	 * Creates the record for the datagram being handled, taking its arrival time from lstTimer at
	 * the given index, which onReceiveFrom fills with exactly one value before dispatch. The first
	 * call (ID 0) uses the arrival as its own LastRecvTime; later calls move the previous record's
	 * StartTime into LastRecvTime and drop that record. Example: arrivals at 1000 and 1050 give
	 * record 1 with StartTime 1050 and LastRecvTime 1000. Returns the key used, or 0 when the slot
	 * at ID is already taken.
	 */
	private int addRecvNode(int index) {
		int currID = 0;
		if (ID == 0) {
			RecvNode node = new RecvNode();
			node.StartTime = lstTimer.get(index);
			node.LastRecvTime = node.StartTime;
			MapRecvTimer.put(ID, node);
			currID = ID;
			ID++;
			return currID;
		}
		if (!MapRecvTimer.containsKey(ID)) {
			RecvNode node = new RecvNode();
			node.StartTime = lstTimer.get(index);
			if (MapRecvTimer.containsKey(ID - 1)) {
				RecvNode LstNode = MapRecvTimer.remove(ID - 1);
				node.LastRecvTime = LstNode.StartTime;	
			}			
			MapRecvTimer.put(ID, node);
			currID = ID;
			ID++;
		}
		return currID;
	}

	/**
	 * Keeps the record and only stamps EndTime with the current time; an unknown ID is ignored.
	 */
	private void removeRecvNode(int ID) {
		RecvNode node = null;
		if (MapRecvTimer.containsKey(ID)) {
			node = MapRecvTimer.get(ID);
			node.EndTime = System.currentTimeMillis();	
		}
	}
	
	/**
	 * Stamps PassEndTime on a known record and prints it; an unknown ID prints nothing.
	 */
	private void removePassTime(int ID) {
		RecvNode node = null;
		if (MapRecvTimer.containsKey(ID)) {
			node = MapRecvTimer.get(ID);
			node.PassEndTime = System.currentTimeMillis();
            PrintLog(ID,node);
		}
	}	
	
	private void removeAllNode() {
		MapRecvTimer.clear();		
	}

	
	/**
	 * ParseTime is StartTime - EndTime, RecvTime is StartTime - LastRecvTime (50 for arrivals at
	 * 1000 and 1050) and PassTime is EndTime - PassEndTime. MessageFormat prints the long values
	 * with grouping separators.
	 */
	private void PrintLog(int Num,RecvNode node)
	{
		 	
	    String strMsg = MessageFormat.format("P2PService RecvTime [{0}] RECVTIMER Begin:{1} End:{2} Last:{3} ParseTime:{4} RecvTime:{5}-- PassEndTime:{6} PassTime{7}\n",
   			 Num,node.StartTime,node.EndTime,node.LastRecvTime,node.StartTime - node.EndTime ,node.StartTime - node.LastRecvTime,node.PassEndTime,node.EndTime - node.PassEndTime);
	    System.out.print(strMsg);  	
	}	
	
    //接收包时间
    private List<Long> lstTimer = new ArrayList<Long>();
    /**
     * Counts datagrams seen by onReceiveFrom. The lstTimer list above is cleared and refilled with
     * one arrival time per datagram, so readers use index 0.
     */
    public  long Index = 0;
	
	
	/**
	 * Each getService call builds a new, unstarted service.
	 */
	public static SGP2PServiceFactory factory = new SGP2PServiceFactory() {
		
		public SGP2PService getService() {
			return new SGDefaultP2PService();
		}
	};

	/**
	 * Guards the user, socket, TCP and RUDP maps through LOCK and UNLOCK. Being reentrant, it lets
	 * remoteUserOffline call P2PClose, which locks again, while already holding it.
	 */
	private ReentrantLock m_Lock = null;
	/**
	 * True only after start has finished every step. start refuses to run while it is set, stop
	 * does nothing unless it is set, and cleanUp clears it.
	 */
	private boolean isStarting = false;
	/**
	 * Set when start is given a caller's IOService; cleanUp then leaves that service running and
	 * only destroys the sessions it created.
	 */
	private boolean isExternalNetService;
	/**
	 * Loop condition of ThreadCallback. start sets it before launching the callback thread, and
	 * cleanUp clears it so the thread leaves its loop.
	 */
	private boolean m_bRunning = false;
	private IOService m_IoService = null;
	private SGRudpService m_rudpService = null;
	private String m_strLocalUser = null;
	private String m_strRemoteUser = null;
	private int m_nLocalUdpPort = 0;
	private int m_nLocalTcpPort = 0;
	private int m_iDelayConnCount = 0;
	private SGMultipleTimer m_Timer = null;
	private SGMultipleTimerListener m_TimerListener = null;
	private MultipleThread m_MultipleThread = null;
	private IOHandlerListenter m_IoHandlerListenter = null;
	private RudpServiceListenter m_RudpServiceListenter = null;
	private SGP2PServiceListenter m_P2PServicelistenter = null;
	private IOSession m_udpSession = null;
	private IOSession m_tcpSession = null;
	private IOSession m_tcpAcceptSession = null;
	/**
	 * Current RUDP session. Every RUDP send, receive post and timer call goes to this field, not
	 * to the session held in the socket handle, and createRudpSession replaces it.
	 */
	private SGRudpSession rudpSession = null;
	/**
	 * Latest session from createConnect; it is the session object passed to every listener
	 * callback.
	 */
	private SGP2PSession m_session = null;
	private SocketAddress probeGatewaySrvAddr = null;
	private SocketAddress RemoteUserAddr = null;
	/**
	 * Last public address reported by the server; null until the first UDP_T_NPF_DOWN reply, which
	 * GetPublicAddr checks.
	 */
	private SocketAddress m_addrPublicLast = null;
	/**
	 * Server that the probe datagrams go to, set by SetParam.
	 */
	private SocketAddress m_addrUdpSrv = null;
	private Object m_khproxy = null;
	/**
	 * Holds at most one proxy entry, because SetProxyInfo empties it before adding; start reads
	 * only entry 0.
	 */
	private SGSerializableList<SGProxyInfo> m_arrProxyInfo = null;
	/**
	 * Local addresses advertised to peers by WriteLocalNetInfo, in this order: public UDP (from
	 * the server's reply), then private UDP and private TCP (from InitLocalInfo).
	 */
	private List<SocketAddress> m_arrPublicAddrUdp = null;
	private List<SocketAddress> m_arrPrivateAddrUdp = null;
	private List<SocketAddress> m_arrPrivateAddrTcp = null;
	/**
	 * Remote user name to SGRemoteUser; each user's channels live in its m_mapChannelInfo, keyed
	 * by the channel id as a Long.
	 */
	private HashMap<String, SGRemoteUser> m_mapUser2Channel;
	/**
	 * Forward and reverse halves of one relation between a (user, channel) key and the socket
	 * handle serving it; P2PSocketAdd, P2PSocketUpdate and P2PSocketRemove change both together.
	 * IO callbacks build a new handle from the session and look it up, so a hit depends on
	 * SGP2PSocketHandle equality rather than identity.
	 */
	private HashMap<SGP2PSocketKey, SGP2PSocketHandle> m_mapP2PSocket2Handle = null;
	private HashMap<SGP2PSocketHandle, SGP2PSocketKey> m_mapP2PHandle2Socket = null;
	/**
	 * Thread-safe queue of pending listener events, filled by the OnP2P* methods, ConnectUdp and
	 * DoChannelUdpRecv and drained by ThreadCallback.
	 */
	private Queue<SGMsg> m_CallBackMsg = null;
	/**
	 * Maps an RUDP session to its transport while no socket handle is registered for it; the RUDP
	 * listener falls back to this map for such sessions.
	 */
	public HashMap<SGRudpSession, SGTransportRudp> m_mapRudpConn = null;
	/**
	 * Maps a TCP session to its transport. TcpConnect enters outgoing sessions before connecting.
	 * OnTcpAccept enters accepted sessions with a null value, which OnTcpRecv treats as a session
	 * still awaiting its SYN request.
	 */
	public HashMap<IOSession, SGTransportTcp> m_mapTcpConn = null;
	
	public class Data {
		public byte[] RecvData = null;
		public long lRecvLen = 0;	
	}

	/**
	 * Builds the timer, callback thread, listeners, queue and maps but opens no sockets; the IO
	 * and RUDP services stay null so start can create or adopt them.
	 */
	public SGDefaultP2PService() {
		this.m_Lock = new ReentrantLock();
		this.isExternalNetService = false;
		this.m_IoService = null;
		this.m_rudpService = null;
		this.m_IoHandlerListenter = new IOHandlerListenter();
		this.m_RudpServiceListenter = new RudpServiceListenter();
		this.m_CallBackMsg = new ConcurrentLinkedQueue<SGMsg>();
		this.m_udpSession = null;
		this.m_tcpSession = null;
		this.rudpSession = null;
		this.m_session = null;
		this.probeGatewaySrvAddr = null;
		this.m_Timer = null;
		this.m_TimerListener = new SGMultipleTimerListener();
		this.m_Timer = new SGMultipleTimer();
		this.m_MultipleThread = new MultipleThread();
		this.m_arrProxyInfo = new SGSerializableList<SGProxyInfo>(SGProxyInfo.class);
		this.m_arrPublicAddrUdp = new ArrayList<SocketAddress>();
		this.m_arrPrivateAddrUdp = new ArrayList<SocketAddress>();
		this.m_arrPrivateAddrTcp = new ArrayList<SocketAddress>();
		this.m_mapUser2Channel = new HashMap<String, SGRemoteUser>();
		this.m_mapP2PSocket2Handle = new HashMap<SGP2PSocketKey, SGP2PSocketHandle>();
		this.m_mapP2PHandle2Socket = new HashMap<SGP2PSocketHandle, SGP2PSocketKey>();
		this.m_mapRudpConn = new HashMap<SGRudpSession, SGTransportRudp>();
		this.m_mapTcpConn = new HashMap<IOSession, SGTransportTcp>();
	}
	
	/**
	 * Appends a random number of random bytes, so the stream ends between its current length and
	 * 96 bytes. Example: at 40 bytes there are 56 to spare, nextInt(57) picks 0 to 56 more, and
	 * the result is 40 to 96 long. A stream already over 96 is left as is, and the byte cast keeps
	 * the low 8 bits of each random int.
	 */
	public static void Randomize(SGByteStream os) {
		int nLen = os.tell();
		if (nLen > 96) {
			return;
		}

		nLen = 96 - nLen;
		
		Random rand = new Random();
		nLen = rand.nextInt(nLen + 1);
		for (int i = 0; i < nLen; i++) {
			os.writeByte((byte) rand.nextInt());
		}
	}

	public  static String getAddress(byte[] IPAddr)
	{
		String address=new String();
		for(int i=0;i<4;i++)
		{
			if(i==3)
			{
				address+=(IPAddr[i]&0xff);
				break;
			}
			address+=(IPAddr[i]&0xff)+".";
		}
		return address;
	}	

	/**
	 * Shared teardown for stop and for every failure in start, so it must cope with a half-started
	 * service. Each step checks for null and nulls what it releases, which makes a second call
	 * harmless. The IO service is stopped only when this object created it.
	 */
	private void cleanUp() {// 清理
		this.m_bRunning = false;
		
		if (this.m_Timer != null) {
			this.m_Timer.endTimer();
		}

		if (this.m_IoService != null) {
			if (this.m_tcpSession != null) {
				this.m_IoService.destroyIOSession(this.m_tcpSession);
				this.m_tcpSession = null;
			}

			if (this.m_udpSession != null) {
				this.m_IoService.destroyIOSession(this.m_udpSession);
				this.m_udpSession = null;
			}
			if (this.m_tcpAcceptSession != null) {
				this.m_IoService.destroyIOSession(this.m_tcpAcceptSession);
				this.m_tcpAcceptSession = null;
			}
			if (this.rudpSession != null) {
				this.m_rudpService.dispose(rudpSession);
				this.rudpSession = null;
			}

			if (!this.isExternalNetService) {
				this.m_IoService.stop();
			}
		}

		this.isStarting = false;
	}	
	
	/**
	 * Brings the service up in a fixed order and calls cleanUp and returns false at the first
	 * failure: timer, callback thread, IO service, UDP session, TCP session, TCP listener, local
	 * addresses, RUDP service and session, then the tick timer. A second call while started
	 * returns false without changing anything.
	 */
	@Override
	public boolean start(IOService IoService, String localUser, int LocalUdpPort, int LocalTcpPort) {
		if (this.isStarting) {
			return false;
		}
		
		this.m_nLocalUdpPort = LocalUdpPort;
		this.m_nLocalTcpPort = LocalTcpPort;
		
		SGProxyInfo Proxy = new SGProxyInfo();
		SGProxyType eProxyType = SGProxyType.PT_INVALID;
		
		this.m_Timer.setListenter(this.m_TimerListener);
		
		// The timer is started here, ahead of the setTimer calls below and the later ones in
		// SetParam and OnUDP_T_NPF_DOWN.
		if (!this.m_Timer.beginTimer(1)) {
			cleanUp();
			return false;
		}

		// Set before the thread starts, because ThreadCallback loops only while this is true; with
		// the flag still cleared, the thread would end at once.
		this.m_bRunning = true;
		int nCnt = this.m_MultipleThread.beginSomeThread(SGDefaultP2PService.TT_CALLBACK, 1,
				"TT_CALLBACK", null, 0);
		if (nCnt < 1) {
			cleanUp();
			return false;
		}
		
		// With no service given, this object creates one, or reuses the one kept from a previous
		// start, and owns it, so cleanUp will stop it.
		if (IoService == null) {
			this.isExternalNetService = false;//宿主服务
			if (this.m_IoService == null) {
				this.m_IoService = IOSocketService.factory.getIoService();
			}
			
			if (!this.m_IoService.start(1, false, 0)) {
				cleanUp();
				return false;
			}
		}
		else {
			this.isExternalNetService = true;//通过外部接口设置使用其他网管库
			this.m_IoService = IoService;
		}
		
		// Proxy type codes 1 to 4 map to SOCKS4, SOCKS5, HTTP CONNECT and HTTP tunnel. Code 0
		// means no proxy, and any other code trips the assertion.
		if (this.m_arrProxyInfo.size() > 0) {//代理处理
			SGAssert.isTrue(this.m_arrProxyInfo.size() == 1);
			Proxy = this.m_arrProxyInfo.get(0);
			switch (Proxy.eType) {
			case 0:
				Proxy = null;
				break;
			case 1:
				eProxyType = SGProxyType.PT_SOCKS4;
				break;
			case 2:
				eProxyType = SGProxyType.PT_SOCKS5;
				break;
			case 3:
				eProxyType = SGProxyType.PT_HTTPCONNECT;
				break;
			case 4:
				eProxyType = SGProxyType.PT_HTTPTUNNEL;
				break;
			default:
				Proxy = null;
				SGAssert.isTrue(false);
				break;
			}
		}
		

		// Bound to LocalUdpPort, this session carries every datagram kind handled in OnUdpRecvFrom
		// and every RUDP datagram sent by RudpServiceListenter.sendTo.
		this.m_udpSession = this.m_IoService.createIOSession(IOSessionType.IST_UDP, null, LocalUdpPort, this.m_IoHandlerListenter);
		if (this.m_udpSession == null) {
			cleanUp();
			return false;
		}

		if (!this.m_udpSession.postReceive(1)) {
			cleanUp();
			return false;
		}

		// Reads back the port the session is bound to, which InitLocalInfo then pairs with every
		// local address.
		this.m_nLocalUdpPort = ((InetSocketAddress) this.m_udpSession.getLocalAddress()).getPort();
		
		this.m_tcpSession = this.m_IoService.createIOSession(IOSessionType.IST_TCP, this.m_IoHandlerListenter);
		if (this.m_tcpSession == null) {
			cleanUp();
			return false;
		}
		
		// 监听本地TCP端口，对端经它直连(OnTcpAccept)
		this.m_tcpAcceptSession = this.m_IoService.createIOSession(IOSessionType.IST_ACCEPT_TCP, null, LocalTcpPort, this.m_IoHandlerListenter);
		if (this.m_tcpAcceptSession == null || !this.m_tcpAcceptSession.listen()) {
			cleanUp();
			return false;
		}
		
		// As with UDP, the bound port is read back for InitLocalInfo.
		this.m_nLocalTcpPort = ((InetSocketAddress) this.m_tcpAcceptSession.getLocalAddress()).getPort();
		
		//获取本地和其他本地信息
		if (InitLocalInfo() == false) {
			cleanUp();
			return false;
		}
		
		// rudp
		if (this.m_rudpService == null) {
			// A fresh RUDP service is made on the first start and after each stop, which nulls it;
			// a service kept from before must still be active.
			this.m_rudpService = SGDefaultRudpService.factory.getService();
			this.m_rudpService.setListenter(this.m_RudpServiceListenter);
			if (!this.m_rudpService.start()) {
				cleanUp();
				return false;
			}
		} else {
			SGAssert.isTrue(this.m_rudpService.isActive());
			if (!this.m_rudpService.isActive()) {
				cleanUp();
				return false;
			}
		}

		// Initial RUDP session, later replaced by createRudpSession.
		this.rudpSession = this.m_rudpService.createConnect();
		if (this.rudpSession == null) {
			cleanUp();
			return false;
		}		
		
		// The periodic tick drives SGRemoteUser.OnTick for every user through
		// SGMultipleTimerListener.
		this.m_Timer.setTimer(SGTimerType.TIMER_TICK.ordinal(), SGP2PConstants.PERIOD_TICK, null, null, 0, true);
		
		// The local name and isStarting are set last, so a failed start leaves the service marked
		// as not started.
		this.m_strLocalUser = localUser;
		this.isStarting = true;

		return true;
	}

	/**
	 * Fails when the service is not started. Nulling the RUDP service makes the next start build a
	 * new one. Queued callbacks are dropped, and the callback thread, whose loop ended when
	 * cleanUp cleared m_bRunning, is then ended through endAllThread.
	 */
	@Override
	public boolean stop() {
		if (!this.isStarting) {
			return false;
		}
		
		// RUDP first: its send thread writes to the UDP session that cleanUp destroys
		this.m_rudpService.stop();
		cleanUp();
		this.m_rudpService = null;
		this.m_CallBackMsg.clear();
		this.m_MultipleThread.endAllThread();
		return true;
	}

	/**
	 * Each call creates a new session and overwrites m_session, which all later callbacks report.
	 * Example: with index 0 and baseConnHandle 5 the id is 5, and the next call gives (1 << 24) |
	 * 6.
	 */
	@Override
	public SGP2PSession createConnect() {
		int sessionid = createSessionId(index++);
		m_session = new SGDefaultP2PSession(this, sessionid);
		return m_session;
	}

	@Override
	public boolean dispose(SGP2PSession obj) {
		return false;
	}

	@Override
	public SocketAddress getGatewayAddress() {
		return this.probeGatewaySrvAddr;
	}

	/**
	 * The assertion accepts an empty user name only together with a negative channel id;
	 * GetLocalNetInfo does the work.
	 */
	@Override
	public byte[] getLocalNetInfo(String RemoteUser, int ChannelId) {
		SGAssert.isTrue(!RemoteUser.isEmpty() || ChannelId < 0);
		return GetLocalNetInfo(RemoteUser, ChannelId);
	}

	/**
	 * Closes each of the user's channels through P2PClose, iterating over a copy of the key set
	 * because P2PClose removes entries from that map. P2PClose may itself drop the user when the
	 * last channel goes and the user is not connected, hence the second lookup before
	 * RemoveRemoteUser, which asserts on an unknown user.
	 */
	@Override
	public void remoteUserOffline(String remoteUser) {
		LOCK();
		try {
			SGRemoteUser pRemoteUser = FindRemoteUser(remoteUser);
			if (pRemoteUser == null) {
				return;
			}
			// The user's channels are closed as P2PClose closes them, so that a later P2PConnect
			// to the same user and channel starts afresh.
			for (Long ChannelId : new ArrayList<Long>(pRemoteUser.m_mapChannelInfo.keySet())) {
				P2PClose(remoteUser, ChannelId.intValue());
			}
			if (FindRemoteUser(remoteUser) != null) {
				RemoveRemoteUser(remoteUser);
			}
		} finally {
			UNLOCK();
		}
	}

	@Override
	public boolean setListenter(SGP2PServiceListenter listenter) {
		this.m_P2PServicelistenter = listenter;
		return true;
	}

	/**
	 * Takes the host name and port from the address, which must be an InetSocketAddress.
	 */
	@Override
	public boolean setProbeGatewayAddressParam(SocketAddress serverAddress) {
		InetSocketAddress address = (InetSocketAddress)serverAddress;
		return setProbeGatewayAddressParam(address.getHostName(), address.getPort());
	}

	/**
	 * Resolves the name first, so an unknown host returns false before anything changes.
	 * probeGatewaySrvAddr is stored before SetParam because SendProbePublicAddr, which SetParam
	 * calls, sends nothing while it is null.
	 */
	@Override
	public boolean setProbeGatewayAddressParam(String serverIp, int udpPort) {
		
		InetAddress addr = null;
		
		try {
			addr = InetAddress.getByName(serverIp);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		}

		InetSocketAddress address = new InetSocketAddress(addr,udpPort);		
		
		this.probeGatewaySrvAddr = address;
		SGPARAM param = new SGPARAM();
		param.UdpSrvAddr = serverIp;
		param.UdpSrvPort = udpPort;
		SetParam(param);		
		return true;
	}	
	
	public IOSession getUdpSession() {
		return this.m_udpSession;
	}

	public IOSession getTcpSession() {
		return this.m_tcpSession;
	}
	
	public SGRudpSession getRudpSession() {
		return this.rudpSession;
	}

	// Each reliable connect takes a new session: the RUDP service connects the one created last.
	public SGRudpSession createRudpSession() {
		this.rudpSession = this.m_rudpService.createConnect();
		return this.rudpSession;
	}
	
	public IOService getIoService() {
		return this.m_IoService;
	}	
	
	public SGRudpService getRudpService() {
		return this.m_rudpService;
	}	
	
	public void setRemoteUserAddr(SocketAddress socketAddress) {
		RemoteUserAddr = socketAddress;
	}

	public SocketAddress getRemoteUserAddr() {
		return RemoteUserAddr;
	}

	/**
	 * Points probing at a server. When host name and port both match the current server, it
	 * returns true without restarting the probe. Otherwise it stores the address, starts the
	 * periodic TIMER_PROBE_PUBLIC_ADDR and sends one probe at once.
	 */
	public boolean SetParam(SGPARAM Param) {
		boolean bRet = false;
		
		SGAssert.isTrue(Param.UdpSrvPort > 0);
		
		LOCK();
		
		try {
			InetAddress addr = null;
			
			try {
				addr = InetAddress.getByName(Param.UdpSrvAddr);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			
			InetSocketAddress address = new InetSocketAddress(Param.UdpSrvAddr,Param.UdpSrvPort);

			if ((this.m_addrUdpSrv != null) && address.getHostName().equals(((InetSocketAddress)this.m_addrUdpSrv).getHostName()) && address.getPort() == ((InetSocketAddress)this.m_addrUdpSrv).getPort()) {
				bRet = true;
				return bRet;
			}
			
			this.m_addrUdpSrv = address;
			
			this.m_Timer.setTimer(SGTimerType.TIMER_PROBE_PUBLIC_ADDR.ordinal(), SGP2PConstants.PERIOD_PROBE_PUBLIC_ADDR, null, null, 0, true);
			SendProbePublicAddr();
			bRet = true;
			
			String strMsg = MessageFormat.format("SetParam srv={0}:{1} ret={2}\n",Param.UdpSrvAddr,Param.UdpSrvPort,SGP2PCommonMethod.LookupBool(bRet));     
			System.out.println(strMsg);	
		} finally {
			UNLOCK();
		}

		return bRet;

	}
	
    /**
     * A null argument is ignored. Otherwise the list is emptied and given this one entry, keeping
     * the single-proxy rule that start asserts.
     */
    public void SetProxyInfo(SGProxyInfo ProxyInfo){
		LOCK();
		try {
			if (ProxyInfo == null) {
				return;
			}

			this.m_arrProxyInfo.removeAll(this.m_arrProxyInfo);
			this.m_arrProxyInfo.add(ProxyInfo);
		} finally {
			UNLOCK();
		}
	}	
	
    /**
     * With a null name, removes every user that has no channels left and returns 0. With a name,
     * returns -1 for an unknown user and otherwise 0, removing the user only when it has no
     * channels. Iterator.remove lets the map shrink during the sweep.
     */
    public int OnUserOffline(String RemoteUser)
    {
		int nRet = 0;
		LOCK();
		
		try {
			if (RemoteUser == null) {
				Iterator<Map.Entry<String, SGRemoteUser>> iter = this.m_mapUser2Channel.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, SGRemoteUser> temp = iter.next();
					SGRemoteUser pRemoteUser = temp.getValue();
					if (pRemoteUser.m_mapChannelInfo.size() == 0) {
						iter.remove();
						pRemoteUser = null;
					}
				}

				return 0;
			}
			// 指定远端用户下线处理
			SGRemoteUser pRemoteUser = this.m_mapUser2Channel.get(RemoteUser);
			
			if (!this.m_mapUser2Channel.containsKey(RemoteUser)) {
				nRet = -1;
				return nRet;
			}

			if (pRemoteUser.m_mapChannelInfo.size() == 0) {
				this.m_mapUser2Channel.remove(RemoteUser);
				pRemoteUser = null;
			}
		} finally {
			UNLOCK();
		}
    	return nRet;
	}

    /**
     * Builds the blob a peer passes to SetRemoteNetInfo: the address lists from WriteLocalNetInfo,
     * then the user's transport status and the channel's status as unsigned ints. Each status is
     * CHANNEL_NULL's ordinal when the user or channel is unknown. No lock is taken while the maps
     * are read.
     */
    public byte[] GetLocalNetInfo(String RemoteUser, int ChannelId){
    	SGMemoryStream os = new SGMemoryStream();
    	os.init();
		WriteLocalNetInfo(os);
		
		// 写入用户及通道状态
		long lUdpTransportStatus = 0;
		long lChannelStatus = 0;
		
		lUdpTransportStatus = SGChannelStatus.CHANNEL_NULL.ordinal();
		lChannelStatus = SGChannelStatus.CHANNEL_NULL.ordinal();

		SGRemoteUser pRemoteUser = null;
		if (this.m_mapUser2Channel.containsKey(RemoteUser)) {
			pRemoteUser = this.m_mapUser2Channel.get(RemoteUser);
			lUdpTransportStatus = pRemoteUser.m_eStatus.ordinal();
			SGChannel pInfo = null;
			if (pRemoteUser.m_mapChannelInfo.containsKey(new Long(ChannelId))){
				pInfo = pRemoteUser.m_mapChannelInfo.get(new Long(ChannelId));			
				lChannelStatus = pInfo.m_eStatus.ordinal();
			}
		}
		
		os.writeUInt(lUdpTransportStatus);
		os.writeUInt(lChannelStatus);

		int nRet = os.tell();
		byte[] LocalNetInfo = new byte[nRet];
		System.arraycopy(os.getData(), 0, LocalNetInfo, 0, nRet);
		return LocalNetInfo;
	}	
    
    
    /**
     * Parses a peer's blob in the GetLocalNetInfo layout; an unknown user returns false. The
     * user's public and private UDP lists are replaced and its status synced from the peer's
     * transport status. If the channel exists, its peer TCP list is replaced, relay info added and
     * the peer's channel status passed on. An unknown channel still returns true after the
     * user-level update.
     */
    public boolean SetRemoteNetInfo(String RemoteUser, int ChannelId, byte[] RemoteNetInfo, int nLen, SGP2PRelayInfo[] RelayInfo, int nCnt){
		boolean nRet = false;
		SGAssert.isTrue(RemoteUser != null && RemoteNetInfo != null && nLen > 0);
		
		SGRemoteUser pRemoteUser = null;
		
		LOCK();
		
		try {
			if (!this.m_mapUser2Channel.containsKey(RemoteUser)) {
				return nRet;
			}
			
			pRemoteUser = this.m_mapUser2Channel.get(RemoteUser);
			
			long lPeerUdpTransportStatus = 0;
			long lPeerChannelStatus = 0;
			
			SGByteStream is = new SGByteStream(RemoteNetInfo, 0, nLen,true);
			List<SGRudpAddrT>arrPrivateAddrTcp = ReadRemoteNetInfo(is, pRemoteUser);
			
			lPeerUdpTransportStatus = is.readUInt();
			lPeerChannelStatus = is.readUInt();
			
			// 远端用户是否已经连接上服务器
			pRemoteUser.SyncStatus((int) lPeerUdpTransportStatus);
			
			SGChannel Channel = null;
			if (pRemoteUser.m_mapChannelInfo.containsKey(new Long(ChannelId))) {
				Channel = pRemoteUser.m_mapChannelInfo.get(new Long(ChannelId));
				
				int nCount = arrPrivateAddrTcp.size();
				
				Channel.m_TransportTcp.m_arrPeerPrivate.clear();
				for (int i = 0;i < nCount;i++) {
					Channel.m_TransportTcp.m_arrPeerPrivate.add(arrPrivateAddrTcp.get(i));
				}
				Channel.AddRelayInfo(RelayInfo, nCnt);
				
				Channel.OnPeerInfoRecevied((int) lPeerChannelStatus);
				
				nRet = true;
				
				return nRet;
			}
			
			nRet = true;
			return nRet;	
		} finally {
			UNLOCK();
		}
	}
    
    // 通知有必要的连接试图扫描通道列表,并连接,其它连接将在收到本地网络信息后执行    
    public boolean OnLocalNetInfoReceived(String RemoteUser,int ChannelId){
		// Unlike its neighbours, takes no lock. Returns false for an unknown user or channel;
		// otherwise tells the channel that the local info has arrived.
		boolean nRet = false;
		SGAssert.isTrue(RemoteUser != null);
		
		SGRemoteUser pRemoteUser = null;
		if (!this.m_mapUser2Channel.containsKey(RemoteUser)) {
			return nRet;
		}
		
		pRemoteUser = this.m_mapUser2Channel.get(RemoteUser);
		SGChannel pChannel = null;
		if (!pRemoteUser.m_mapChannelInfo.containsKey(new Long(ChannelId))) {
			return nRet;
		}
		
		pChannel = pRemoteUser.m_mapChannelInfo.get(new Long(ChannelId));
		pChannel.OnLocalInfoRecevied();
		
		nRet = true;
		return nRet;
    }
    
     /**
      * Registers the intent to connect; no socket is opened here. It fails when a socket already
      * exists for the pair or when AddChannelId refuses the channel. A new user is created,
      * initialised with both names and added to the map before its channel is added.
      */
     public boolean P2PConnect(String RemoteUser, int ChannelId, SGP2PRelayInfo[] RelayInfo, int nCnt, Object oParam, long lParam)
     {
			boolean bRet = false;
			// The assertion admits the UDP channel id and any id outside the reserved range.
			SGAssert.isTrue(RemoteUser != null && (ChannelId == SGChannelType.CHANNEL_UDP.value() || ChannelId < SGChannelType.MIN_CHANNEL_RESERVED.value() || ChannelId > SGChannelType.MAX_CHANNEL_RESERVED.value()));
			
			LOCK();
			
			try {
				SGP2PSocketHandle P2PSocket = P2PSocketFind(RemoteUser, ChannelId);
				if (P2PSocket != null) {
					return bRet;
				}
				
				SGRemoteUser pRemoteUser = FindRemoteUser(RemoteUser);
				if (pRemoteUser != null) {
					if (!pRemoteUser.AddChannelId(ChannelId, oParam, lParam, RelayInfo, nCnt)) {
						return bRet;
					}
				}
				else {
					pRemoteUser = new SGRemoteUser(this);
					if (pRemoteUser == null) {
						return bRet;
					}
					
					pRemoteUser.Init(this.m_strLocalUser, RemoteUser);
					
					if (!AddRemoteUser(RemoteUser, pRemoteUser)) {
						pRemoteUser = null;
						return bRet;
					}
					
					if (!pRemoteUser.AddChannelId(ChannelId, oParam, lParam, RelayInfo, nCnt)) {
						return bRet;
					}
				}
				
				bRet = true;
				return bRet;
			} finally {
				UNLOCK();
			}
     }
     
     
     /**
      * The lock covers only the handle lookup and is released before sending. RUDP data goes out
      * on the current rudpSession, and plain UDP through the channel's SGTransportUdp. On its
      * first send, a TCP_SEND handle is switched to TCP and re-registered, then falls through to
      * the TCP case.
      */
     public boolean P2PSend(String RemoteUser, int ChannelId, byte [] buf,int len) {
			//传输开始
		    boolean bRet = false;
			LOCK();
			SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);
			if (pHandle == null) {
				UNLOCK();
				return bRet;
			}	
			
			UNLOCK();
			bRet = true;
			
			switch (pHandle.eType) {
			case P2P_SOCKET_NONE:
				bRet = false;
				break;
			case P2P_SOCKET_RUDP:
				bRet = this.rudpSession.send(buf, 0, len, 0);
				break;
			case P2P_SOCKET_UDP:
				if (pHandle.union.getClassHandle() instanceof SGTransportUdp) {
					bRet = ((SGTransportUdp)pHandle.union.getClassHandle()).Send(buf, len);
				}
				break;
			case P2P_SOCKET_TCP_SEND:
				if (pHandle != null) {//pHandle == null 异常处理
					pHandle.eType = SGP2PSocketType.P2P_SOCKET_TCP;
					// P2P_SOCKET_TCP，且RemoteUser、ChannelId对应一样
					LOCK();
					P2PSocketUpdate(RemoteUser, ChannelId, pHandle);
					UNLOCK();
				}
				// the data goes out on the TCP socket as below
			case P2P_SOCKET_TCP:
				// Non-UDP channels send raw bytes. For CHANNEL_UDP carried over TCP, each message
				// is framed as a two-byte length, one type byte and the payload, with the length
				// counting the header. Example: 100 bytes give a 103-byte frame whose length field
				// is 103; skip(2) reserves the field, which is filled in after the payload is
				// written.
				if (ChannelId != SGChannelType.CHANNEL_UDP.value()) {
					bRet = ((IOSession) pHandle.union.getClassHandle()).send(buf, 0, len);
				}
				else {
					SGMemoryStream os = new SGMemoryStream();
					os.init();
					
					os.skip(2);//跳过前两个字节，标识长度 
					os.writeUByte((short) SGTcpPduType.TCP_PDU_DATA.ordinal());//且标识为TCP_PDU_DATA协议类型 
					os.writeBytes(buf, 0, len);
					SGMemoryStream.writeUShort(os.getData(), 0, len + 2 + 1);
					bRet = ((IOSession) pHandle.union.getClassHandle()).send(os.getData(), 0, os.tell());
				}
				break;
			default:
				SGAssert.isTrue(false);
				return false;	
			}
		    	
		    return bRet;
     }
     
     /**
      * RUDP posts on the current rudpSession. Plain UDP returns true without posting, since its
      * datagrams arrive on the shared UDP session. For CHANNEL_UDP over TCP nothing is posted
      * here, because OnTcpRecv re-arms its own two-byte header reads.
      */
     public boolean P2PPostReceive(String RemoteUser, int ChannelId, int nNoticeLen){
			boolean bRet = false;
			
			LOCK();
			
			try {
				SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);
				if (pHandle == null) {
					return false;
				}
				
				bRet = true;
				
				switch (pHandle.eType) {
				case P2P_SOCKET_NONE:
					bRet = false;
					break;
				case P2P_SOCKET_RUDP:
					bRet = this.rudpSession.postReceive(nNoticeLen);
					break;
				case P2P_SOCKET_UDP:
					bRet = true;
					break;
				case P2P_SOCKET_TCP_SEND:
				case P2P_SOCKET_TCP:
					if (ChannelId != SGChannelType.CHANNEL_UDP.value()) {
						bRet = ((IOSession) pHandle.union.getClassHandle()).postReceive(nNoticeLen);
					}
					break;
				default:
					SGAssert.isTrue(false);
					return false;
				}
				
				return bRet;
			} finally {
				UNLOCK();
			}
     }
     
    
    /**
     * Removes the socket registration first, then the channel. A RemoveChannelId result of 0 also
     * drops the user unless it is CHANNEL_CONNECTED, -1 returns false, and any other value keeps
     * the user and returns true. An unknown user returns false even if a socket entry was removed.
     */
    public boolean P2PClose(String RemoteUser, int ChannelId){
			boolean bRet = true;
			
			LOCK();
			
			try {
				SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);
				if (pHandle != null) {
					P2PSocketRemove(RemoteUser, ChannelId);
				}
				
				
				SGRemoteUser pRemoteUser = FindRemoteUser(RemoteUser);
				if (pRemoteUser == null) {
					return false;
				}
				
				int nRet = pRemoteUser.RemoveChannelId(ChannelId);
				if (nRet == 0) {
					if (pRemoteUser.m_eStatus != SGChannelStatus.CHANNEL_CONNECTED) {
						RemoveRemoteUser(RemoteUser);
						pRemoteUser = null;
					}
				}
				else if (nRet == -1) {
					return false;
				}
				
				return bRet;
			} finally {
				UNLOCK();
			}
     }
     
    
    /**
     * Works on the channel record, not the socket, so it applies even before a socket exists for
     * the pair.
     */
    public boolean P2PSetChannelTimeout(String RemoteUser, int ChannelId, long lMilliseconds){
		boolean bRet = false;
		
		LOCK();
		
		try {
			SGRemoteUser pRemoteUser = FindRemoteUser(RemoteUser);
			if (pRemoteUser == null) {
				return false;
			}
			
			SGChannel pChannel = null;
			if (!pRemoteUser.m_mapChannelInfo.containsKey(new Long(ChannelId))) {
				return false;
			}
			
			pChannel = pRemoteUser.m_mapChannelInfo.get(new Long(ChannelId));
			pChannel.SetTimeout(lMilliseconds);
			
			bRet = true;
			return bRet;	
		} finally {
			UNLOCK();
		}
    }
    
    /**
     * The RUDP case acts on the current rudpSession, and TCP sessions on the IOSession in the
     * handle. Plain UDP and CHANNEL_UDP over TCP have no such timer and return false. The
     * milliseconds are narrowed to int, so only values up to 2147483647 pass unchanged.
     */
    public boolean P2PSetUnsendTimer(String RemoteUser, int ChannelId, long lMilliseconds){
		boolean bRet = false;
		LOCK();
		
		try {
			SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);
			if (pHandle == null) {
				return false;
			}
			
			bRet = true;
			
			switch (pHandle.eType) {
			case P2P_SOCKET_NONE:
				bRet = false;
				break;
			case P2P_SOCKET_RUDP:
				bRet = this.rudpSession.setUnsendTimer((int) lMilliseconds);
				break;
			case P2P_SOCKET_UDP:
				bRet = false;
				break;
			case P2P_SOCKET_TCP_SEND:
			case P2P_SOCKET_TCP:
				if (ChannelId != SGChannelType.CHANNEL_UDP.value()) {
					bRet = ((IOSession) pHandle.union.getClassHandle()).setUnsendTimer((int) lMilliseconds);
				}
				else {
					bRet = false;
				}
				break;
			default:
				SGAssert.isTrue(false);
				break;
			}
			
			return bRet;
		} finally {
			UNLOCK();
		}
     }
    
    
    /**
     * Same dispatch as P2PSetUnsendTimer, for the receive-idle timer.
     */
    public boolean P2PSetUnrecvTimer(String RemoteUser, int ChannelId, long lMilliseconds){
		boolean bRet = false;
		
		LOCK();
		
		try {
			SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);
			if (pHandle == null) {
				return false;
			}
			
			bRet = true;
			
			switch (pHandle.eType) {
			case P2P_SOCKET_NONE:
				bRet = false;
				break;
			case P2P_SOCKET_RUDP:
				bRet = this.rudpSession.setUnrecvTimer((int) lMilliseconds);
				break;
			case P2P_SOCKET_UDP:
				bRet = false;
				break;
			case P2P_SOCKET_TCP_SEND:
			case P2P_SOCKET_TCP:
				if (ChannelId != SGChannelType.CHANNEL_UDP.value()) {
					bRet = ((IOSession) pHandle.union.getClassHandle()).setUnrecvTimer((int) lMilliseconds);
				}
				else {
					bRet = false;
				}
				break;
			default:
				SGAssert.isTrue(false);
				break;
			}
			
			return bRet;
		} finally {
			UNLOCK();
		}
     }
    
    /**
     * Cancels the timer set by P2PSetUnsendTimer; returns false when no socket exists or the
     * socket kind has no such timer.
     */
    public boolean P2PKillUnsendTimer(String RemoteUser, int ChannelId){
		boolean bRet = false;
		
		LOCK();
		
		try {
			SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);
			if (pHandle == null) {
				return false;
			}
			
			bRet = true;
			
			switch (pHandle.eType) {
			case P2P_SOCKET_NONE:
				bRet = false;
				break;
			case P2P_SOCKET_RUDP:
				bRet = this.rudpSession.killUnsendTimer();
				break;
			case P2P_SOCKET_UDP:
				bRet = false;
				break;
			case P2P_SOCKET_TCP_SEND:
			case P2P_SOCKET_TCP:
				if (ChannelId != SGChannelType.CHANNEL_UDP.value()) {
					bRet = ((IOSession) pHandle.union.getClassHandle()).killUnsendTimer();
				}
				else {
					bRet = false;
				}
				break;
			default:
				SGAssert.isTrue(false);
				break;
			}
			
			return bRet;
		} finally {
			UNLOCK();
		}
    }
    
    
    
    /**
     * Cancels the timer set by P2PSetUnrecvTimer, with the same per-kind rules.
     */
    public boolean P2PKillUnrecvTimer(String RemoteUser, int ChannelId){
		boolean bRet = false;
		
		LOCK();
		
		try {
			SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);
			if (pHandle == null) {
				return false;
			}
			
			bRet = true;
			
			switch (pHandle.eType) {
			case P2P_SOCKET_NONE:
				bRet = false;
				break;
			case P2P_SOCKET_RUDP:
				bRet = this.rudpSession.killUnrecvTimer();
				break;
			case P2P_SOCKET_UDP:
				bRet = false;
				break;
			case P2P_SOCKET_TCP_SEND:
			case P2P_SOCKET_TCP:
				if (ChannelId != SGChannelType.CHANNEL_UDP.value()) {
					bRet = ((IOSession) pHandle.union.getClassHandle()).killUnrecvTimer();
				}
				else {
					bRet = false;
				}
				break;
			default:
				SGAssert.isTrue(false);
				break;
			}
			
			return bRet;
		} finally {
			UNLOCK();
		}
    }
    
    
   /**
    * Sets an application timer whose firing comes back to the listener's onP2PTimer, through
    * onRudpTimer or OnTcpTimer, for registered sockets. Both event and milliseconds are narrowed
    * to int.
    */
   public boolean P2PSetSocketTimer(String RemoteUser, int ChannelId, long event, long lMilliseconds, Object data, boolean bOneShot){
		boolean bRet = false;
		
		LOCK();
		
		try {
			SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);
			if (pHandle == null) {
				return false;
			}
			
			bRet = true;
			
			switch (pHandle.eType) {
			case P2P_SOCKET_NONE:
				bRet = false;
				break;
			case P2P_SOCKET_RUDP:
				bRet = this.rudpSession.setTimer((int) event, (int) lMilliseconds, data, bOneShot);
				break;
			case P2P_SOCKET_UDP:
				bRet = false;
				break;
			case P2P_SOCKET_TCP_SEND:
			case P2P_SOCKET_TCP:
				if (ChannelId != SGChannelType.CHANNEL_UDP.value()) {
					bRet = ((IOSession) pHandle.union.getClassHandle()).setTimer((int) event, (int) lMilliseconds, data, bOneShot);
				}
				else {
					bRet = false;
				}
				break;
			default:
				SGAssert.isTrue(false);
				break;
			}
			
			return bRet;
		} finally {
			UNLOCK();
		}
    }

    
    /**
     * Cancels the application timer numbered event on the pair's socket.
     */
    public boolean P2PKillSocketTimer(String RemoteUser, int ChannelId, long event){
		boolean bRet = false;
		
		LOCK();
		
			try {
			SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);
			if (pHandle == null) {
				return false;
			}
			
			bRet = true;
			
			switch (pHandle.eType) {
			case P2P_SOCKET_NONE:
				bRet = false;
				break;
			case P2P_SOCKET_RUDP:
				bRet = this.rudpSession.killTimer((int) event);
				break;
			case P2P_SOCKET_UDP:
				bRet = false;
				break;
			case P2P_SOCKET_TCP_SEND:
			case P2P_SOCKET_TCP:
				if (ChannelId != SGChannelType.CHANNEL_UDP.value()) {
					bRet = ((IOSession) pHandle.union.getClassHandle()).killTimer((int) event);
				}
				else {
					bRet = false;
				}
				break;
			default:
				SGAssert.isTrue(false);
				break;
			}
			
			return bRet;
		} finally {
			UNLOCK();
		}
     }
 	
 	/**
 	 * The switch only checks that a registered handle has a known type; every known type
 	 * continues. The value is stored on the user's channel through SetSocketOParam, so it works
 	 * without a socket; an unknown user returns false.
 	 */
 	public boolean P2PSetSocketOParam(String RemoteUser, int ChannelId, Object oParam){
 		boolean bRet = true;
 		
 		LOCK();
 		
	    try {
		SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);
			if (pHandle != null) {
				switch (pHandle.eType) {
				case P2P_SOCKET_NONE:
				case P2P_SOCKET_RUDP:
				case P2P_SOCKET_UDP:
					break;
				case P2P_SOCKET_TCP_SEND:
				case P2P_SOCKET_TCP:
					break;
				default:
					SGAssert.isTrue(false);
					return false;
				}
			}
			
			if (bRet) {//根据通道号和远端用户进行查询
				SGRemoteUser pRemoteUser = null;
				if (this.m_mapUser2Channel.containsKey(RemoteUser)) {
					pRemoteUser = this.m_mapUser2Channel.get(RemoteUser);
					if (!pRemoteUser.SetSocketOParam(ChannelId, oParam)) {
						bRet = false;
					}
				}
				else {
					bRet = false;
				}
			}
			
			return bRet;
		} finally {
			UNLOCK();
		}
    }
    
    
   /**
    * Same rules as P2PSetSocketOParam, for the long parameter.
    */
   public boolean P2PSetSocketLParam(String RemoteUser, int ChannelId, long lParam){
		boolean bRet = true;
		
		LOCK();
		
		try {
			SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);
			if (pHandle != null) {
				switch (pHandle.eType) {
				case P2P_SOCKET_NONE:
				case P2P_SOCKET_RUDP:
				case P2P_SOCKET_UDP:
					break;
				case P2P_SOCKET_TCP_SEND:
				case P2P_SOCKET_TCP:
					break;
				default:
					SGAssert.isTrue(false);
					return false;
				}
			}
			
			if (bRet) {
				SGRemoteUser pRemoteUser = null;
				if (this.m_mapUser2Channel.containsKey(RemoteUser)) {
					pRemoteUser = this.m_mapUser2Channel.get(RemoteUser);
					if (!pRemoteUser.SetSocketLParam(ChannelId, lParam)) {
						bRet = false;
					}
				}
				else {
					bRet = false;
				}
			}
			
			return bRet;
		} finally {
			UNLOCK();
		}
    }
    
    
    /**
     * bRet starts false, so the lookup below always runs after the type check. Results come back
     * through the caller's oParam and lParam arrays, filled by the user's GetSocketParam. Returns
     * false for an unknown user or when that call fails.
     */
    public boolean P2PGetSocketParam(String RemoteUser, int ChannelId, Object[] oParam, long[] lParam){
    	boolean bRet = false;
		
		LOCK();
		
		try {
			SGP2PSocketHandle pHandle = P2PSocketFind(RemoteUser, ChannelId);
			if (pHandle != null) {
				
				switch (pHandle.eType) {
				case P2P_SOCKET_NONE:
				case P2P_SOCKET_RUDP:
				case P2P_SOCKET_UDP:
					break;
				case P2P_SOCKET_TCP_SEND:
				case P2P_SOCKET_TCP:
					break;
				default:
					SGAssert.isTrue(false);
					return false;
				}
			}	
			
			if (!bRet) {
				SGRemoteUser pRemoteUser = null;
				if (this.m_mapUser2Channel.containsKey(RemoteUser)) {
					pRemoteUser = this.m_mapUser2Channel.get(RemoteUser);
					if (pRemoteUser.GetSocketParam(ChannelId, oParam, lParam)) {
						bRet = true;
					}
				}
			}
			return bRet;	
		} finally {
			UNLOCK();
		}
    }
    
    
    /**
     * Returns P2P_SOCKET_NONE when no socket is registered for the pair.
     */
    public SGP2PSocketType GetP2P_SOCKETType(String RemoteUser, int ChannelId){
    	SGP2PSocketType nRet = SGP2PSocketType.P2P_SOCKET_NONE;
    	
    	LOCK();
    	
    	try {
			SGP2PSocketHandle pP2PSocket = P2PSocketFind(RemoteUser, ChannelId);
			if (pP2PSocket == null) {
				return nRet;
			}
			nRet = pP2PSocket.eType;
			return nRet;
    	} finally {
    		UNLOCK();
    	}
    }    
    
    /**
     * InetSocketAddress.getHostName may do a reverse name lookup, and it runs here with the lock
     * held.
     */
    public String GetPublicAddr(){
    	LOCK();
    	
    	try {
    		if (this.m_addrPublicLast == null) {// the probe has not answered yet
    			return null;
    		}
    		String HostName = ((InetSocketAddress)this.m_addrPublicLast).getHostName();
    		return HostName;
    	} finally {
    		UNLOCK();
    	}
    }
    
    /**
     * Queues the connect result for ThreadCallback instead of calling the listener on the caller's
     * thread. The caller's lParam travels inside the parameter object; the message's own lParam is
     * 0.
     */
    public void OnP2PConnect(IOError nError,String RemoteUser,short ChannelId,Object oParam,long lParam) {
    	SGCallbackErrorT pParam = new SGCallbackErrorT();
		pParam.nError = nError;
		pParam.strRemoteUser = RemoteUser;
		pParam.ChannelId = ChannelId;
		pParam.oParam = oParam;
		pParam.lParam = lParam;
		
		SGMsg msg = new SGMsg();
		msg.message = SGCallbackResponseType.Callback_OnConnect.value();
		
		msg.oParam = pParam;
		msg.lParam = 0;
		
		this.m_CallBackMsg.offer(msg);
    }
    
    
    /**
     * Queued like OnP2PConnect. When it is delivered, ThreadCallback also switches a TCP_SEND
     * handle for the pair to TCP.
     */
    public void OnP2PConnectTcp(IOError nError,String RemoteUser,short ChannelId,Object oParam,long lParam) { 
		SGCallbackErrorT pParam = new SGCallbackErrorT();
		pParam.nError = nError;
		pParam.strRemoteUser = RemoteUser;
		pParam.ChannelId = ChannelId;
		pParam.oParam = oParam;
		pParam.lParam = lParam;
		
		SGMsg msg = new SGMsg();
		msg.message = SGCallbackResponseType.Callback_OnConnectTcp.value();
		
		msg.oParam = pParam;
		msg.lParam = 0;
		
		this.m_CallBackMsg.offer(msg);
    }
    
    
    /**
     * Queues an error event. The channel id is narrowed to short, so ids above 32767 do not
     * survive unchanged.
     */
    public void OnP2PError(IOError nError,String RemoteUser,int ChannelId,Object oParam,long lParam) {
		SGCallbackErrorT pParam = new SGCallbackErrorT();
		pParam.nError = nError;
		pParam.strRemoteUser = RemoteUser;
		pParam.ChannelId = (short) ChannelId;
		pParam.oParam = oParam;
		pParam.lParam = lParam;
		
		SGMsg msg = new SGMsg();
		msg.message = SGCallbackResponseType.Callback_OnError.value();
		
		msg.oParam = pParam;
		msg.lParam = 0;
		
		this.m_CallBackMsg.offer(msg);	
    }
    
    
    /**
     * The three START_TRY statuses are dropped; every other status is queued for onProgress.
     */
    public void OnP2PProgress(String RemoteUser,SGP2PStatus eStatus) {
		if (eStatus == SGP2PStatus.P2P_STATUS_START_TRY_DIRECT_PRIVATE || eStatus == SGP2PStatus.P2P_STATUS_START_TRY_DIRECT_PUBLIC || eStatus == SGP2PStatus.P2P_STATUS_START_TRY_UDP_RELAY) {
			return;
		}
		
		SGCallbackProgressT pParam = new SGCallbackProgressT();
		pParam.strRemoteUser = RemoteUser;
		pParam.eStatus = eStatus;
		
		SGMsg msg = new SGMsg();
		msg.message = SGCallbackResponseType.Callback_OnProcess.value();
		
		msg.oParam = pParam;
		msg.lParam = 0;
		
		this.m_CallBackMsg.offer(msg);
    }
    
    /**
     * Swaps the two bytes of a 16-bit value and returns it unsigned, so applying it twice restores
     * the input. Example: 8080 is 0x1F90 and becomes 0x901F, 36895. The & 0xFF after >> 8 discards
     * the sign bits of a negative short.
     */
    public int Net2Addr(short nPort){
 	   	int nIpHeader_Port = nPort;
 		return SGUShort.short2UShort((short) ((((nIpHeader_Port & 0xFF) << 8) | (nIpHeader_Port >> 8) & 0xFF)));
    }  
    
    
    private void OnTimerEventProc(long lTimerId, long event) {
		
	}
    
    /**
     * Handles the relay handshake, where the byte after the datagram type is a connect status.
     * Responses, acknowledgements and keep-alive requests are parsed, keep-alives with the
     * response structure, and passed with the sender's address to the user named by src_user,
     * under the lock. Unknown users are ignored, a body of one byte or less is dropped, and an
     * unknown status trips the assertion.
     */
    private void DoUdpRecvFromRelay(IOError iError,byte[] RecvData,int offset,int RecvLen,SocketAddress socketAddress){
    	if (RecvLen <= 1) {
			return;
		}
		
		SGMemoryStream is = new SGMemoryStream(RecvData,offset,RecvLen,true);
		
		short ConnectStatus = is.readUByte();
		
		if (ConnectStatus == SGConnectStatus.connect_rsp.value()) {
			SGRelaySYN_RSP rsp = new SGRelaySYN_RSP();
			rsp.serializeFrom(is);
			
			SGRemoteUser pRemoteUser = null;
			
			LOCK();
			
			if (this.m_mapUser2Channel.containsKey(rsp.src_user)) {
				pRemoteUser = this.m_mapUser2Channel.get(rsp.src_user);
				pRemoteUser.OnRelayRecvRsp(rsp, socketAddress);
			}
			
			UNLOCK();
		}
		else if (ConnectStatus == SGConnectStatus.connect_ack.value()) {
			SGRelaySYN_ACK ack = new SGRelaySYN_ACK();
			ack.serializeFrom(is);
			
			SGRemoteUser pRemoteUser = null;
			
			LOCK();
			
			if (this.m_mapUser2Channel.containsKey(ack.src_user)) {
				pRemoteUser = this.m_mapUser2Channel.get(ack.src_user);
				pRemoteUser.OnRelayRecvAck(ack, socketAddress);
			}
			
			UNLOCK();
		} else if (ConnectStatus == SGConnectStatus.keep_alive_req.value()) {
			SGRelaySYN_RSP req = new SGRelaySYN_RSP();
			req.serializeFrom(is);
			
			SGRemoteUser pRemoteUser = null;
			
			LOCK();
			
			if (this.m_mapUser2Channel.containsKey(req.src_user)) {
				pRemoteUser = this.m_mapUser2Channel.get(req.src_user);
				pRemoteUser.OnRelayRecvAliveReq(req, socketAddress);
			}
			
			UNLOCK();
		}
		else {
			SGAssert.isTrue(false);
		}	
    }
		
	/**
	 * Plain-UDP layout after the type byte: source name, destination name, payload length as an
	 * unsigned int, then the payload. The datagram is dropped on error, when empty, when not
	 * addressed to the local user, when the length is 0 or exceeds RecvLen, or when the sender has
	 * no registered UDP channel socket. The payload is copied into its own array for the queued
	 * OnUdpRecv event.
	 */
	private void DoChannelUdpRecv(IOError iError,byte[] RecvData,int offset, int RecvLen, SocketAddress socketAddress,int Num){
		if (iError != IOError.SUCCESS) {
			return;
		}
		if (RecvLen == 0) {
			return;
		}
		
		SGMemoryStream is = new SGMemoryStream(RecvData,offset,RecvLen,true);
		
		String strSrc = null;
		String strDst = null;
		long lLen = 0;
		
		strSrc = is.readString();
		strDst = is.readString();
		
		lLen = is.readUInt();
		
		if (!strDst.equals(this.m_strLocalUser)) {
			return;
		}
		
		if(lLen == 0) {
			return;
		}
		
		if (lLen > RecvLen) {
			return;
		}
		
		LOCK();
		
		SGP2PSocketHandle pHandle = P2PSocketFind(strSrc, SGChannelType.CHANNEL_UDP.value());
		if (pHandle == null) {
			UNLOCK();
			return;
		}
		
		UNLOCK();
		
		SGCallbackUdpRecvT pParam = new SGCallbackUdpRecvT();
		pParam.nError = iError;
		pParam.strRemoteUser = strSrc;
		
		pParam.Data = new byte[(int) lLen];
		is.readBytes(pParam.Data, 0, (int) lLen);
		pParam.lLen = lLen;
		
		SGMsg msg = new SGMsg();
		msg.message = SGCallbackResponseType.Callback_OnUdpRecv.value();
		
		msg.oParam = pParam;
		msg.lParam = 0;
		this.m_CallBackMsg.offer(msg);
		
	}
	
	/**
	 * Parses a notify request and hands it to the sender's CHANNEL_UDP channel; a wrong recipient,
	 * an unknown user or a missing UDP channel drops it.
	 */
	private void DoUdpNotifyReq(IOError iError,byte[] RecvData,int offset, int RecvLen, SocketAddress socketAddress){
		if (iError != IOError.SUCCESS) {
			return;
		}
		
		if (RecvLen == 0) {
			return;
		}
		
	    SGSYN_REQ UdpNotifyReq = new SGSYN_REQ();
		SGMemoryStream is = new SGMemoryStream(RecvData,offset,RecvLen,true);
		UdpNotifyReq.serializeFrom(is);
		
		if (!UdpNotifyReq.des_user.equals(this.m_strLocalUser)) {
			return;
		}		
		
		LOCK();
		SGRemoteUser pRemoteUser = FindRemoteUser(UdpNotifyReq.src_user);			
		if (pRemoteUser == null) {
			UNLOCK();
			return;
		}
				
		SGChannel pChannel = null;			
		if (!pRemoteUser.m_mapChannelInfo.containsKey(new Long(SGChannelType.CHANNEL_UDP.value()))) {
			UNLOCK();
			return;
		}
		
		pChannel = pRemoteUser.m_mapChannelInfo.get(new Long(SGChannelType.CHANNEL_UDP.value()));
		pChannel.OnUdpNotifyReq();
		UNLOCK();		
	}
	
	/**
	 * Counterpart of DoUdpNotifyReq for the notify response, ending in OnUdpNotifyRsp.
	 */
	private void DoUdpNotifyRsp(IOError iError,byte[] RecvData,int offset, int RecvLen, SocketAddress socketAddress){
		if (iError != IOError.SUCCESS) {
			return;
		}
		
		if (RecvLen == 0) {
			return;
		}
		
	    SGSYN_REQ UdpNotifyRsp = new SGSYN_REQ();
		SGMemoryStream is = new SGMemoryStream(RecvData,offset,RecvLen,true);
		UdpNotifyRsp.serializeFrom(is);
		
		if (!UdpNotifyRsp.des_user.equals(this.m_strLocalUser)) {
			return;
		}	
		

		LOCK();
		SGRemoteUser pRemoteUser = FindRemoteUser(UdpNotifyRsp.src_user);					
		if (pRemoteUser == null) {
			UNLOCK();
			return;
		}		
				
		SGChannel pChannel = null;			
		if (!pRemoteUser.m_mapChannelInfo.containsKey(new Long(SGChannelType.CHANNEL_UDP.value()))) {
			UNLOCK();
			return;
		}	
				
		pChannel = pRemoteUser.m_mapChannelInfo.get(new Long(SGChannelType.CHANNEL_UDP.value()));			
		pChannel.OnUdpNotifyRsp();
		UNLOCK();
	}	
	
	/**
	 * An accepted session gets a TIMER_TCP_CONNECT timer and a two-byte receive for the frame
	 * length. It is then recorded with a null transport, which OnTcpRecv reads as awaiting its SYN
	 * request. A failed receive post closes it before it is recorded.
	 */
	private void OnTcpAccept(IOError errCode,IOSession acceptSession,IOSession session) {
     	session.setTimer(SGP2PConstants.TIMER_TCP_CONNECT, SGP2PConstants.PERIOD_UNRECV, 0, true);
		if (!session.postReceive(2)) {
			CloseSocket(session);
			return;
		}
		
		LOCK();
		this.m_mapTcpConn.put(session, null);
		UNLOCK();
    }
     
    /**
     * A session missing from m_mapTcpConn is closed. TcpConnect enters outgoing sessions before
     * connecting, so an early callback still finds them. The IO error is converted to a P2P error
     * for the transport.
     */
    private void OnTcpConnect(IOError errCode,IOSession session) {
		// P2P
		SGTransportTcp pChannelTcp = null;
		
		// 是否允许连接
		LOCK();
		if (!this.m_mapTcpConn.containsKey(session)) {
			UNLOCK();
			CloseSocket(session);
			return;
		}
		
		UNLOCK();
		
		pChannelTcp = this.m_mapTcpConn.get(session);
		pChannelTcp.OnTcpConnect(SGP2PCommonMethod.SockErr2P2PErr0(errCode.ordinal()), session, null, 0);
   }

    /**
     * Every TCP receive starts with a two-byte frame length and a one-byte PDU type. A session
     * with no registered socket takes the handshake path, and unknown sessions are closed. A
     * session recorded with a null transport must first deliver a complete SYN request that names
     * the local user as destination and a known user and channel as source, or it is disconnected.
     */
    private int OnTcpRecv(IOError errCode,IOSession session,byte [] buf,int offset,int len) {
		SGP2PSocketHandle handle = new SGP2PSocketHandle();
		handle.eType = SGP2PSocketType.P2P_SOCKET_TCP;
		handle.union =  new SGUnion<IOSession>(session);
		
		SGMemoryStream is = new SGMemoryStream(buf, offset, len, true);
		int nLen = is.readUShort();
		int nTcpPduType = is.readUByte();
		SGP2PSocketKey key = null;			
		LOCK();
		
		if (!this.m_mapP2PHandle2Socket.containsKey(handle) && (handle.eType != SGP2PSocketType.P2P_SOCKET_TCP_SEND)) {
			UNLOCK();
			
			SGTransportTcp pChannelTcp = null;
			
			if (!this.m_mapTcpConn.containsKey(session)) {
				CloseSocket(session);
				return len;
			}
			
			pChannelTcp = this.m_mapTcpConn.get(session);
			if (pChannelTcp == null) {
				// Example: the header says 40 but only 3 bytes arrived, so a 40-byte receive is
				// posted and 0 is returned.
				if (nLen > len) {
					if (!session.postReceive(nLen)) {
						CloseSocket(session);
						return len;
					}
					
					len = 0;
					return len;
				}
				
				SGByteStream pduStream = new SGByteStream(buf,SGP2PConstants.TCP_SKIP_SIZE,nLen - SGP2PConstants.TCP_SKIP_SIZE,true);
				System.out.println("try");		
				
				SGUByte ucPdu = new SGUByte();
				SGTcpSYN syn = new SGTcpSYN();
				
				ucPdu.serializeFrom(pduStream);
				// Any first PDU other than a SYN request ends the session.
				if (ucPdu.valueOfUByte() != SGTcpPduType.TCP_PDU_SYN_REQ.ordinal()) {
					TcpDisconnect(session);
					return len;
				}
				syn.serializeFrom(pduStream);
				if (syn.des_user.compareToIgnoreCase(this.m_strLocalUser) != 0) {
					TcpDisconnect(session);
					return len;
				}
				
				SGRemoteUser pRemoteUser = null;
				if (!this.m_mapUser2Channel.containsKey(syn.src_user)) {
					TcpDisconnect(session);
					return len;
				}
				
				pRemoteUser = this.m_mapUser2Channel.get(syn.src_user);
				SGChannel pChannel = null;
				if (!pRemoteUser.m_mapChannelInfo.containsKey(new Long(syn.lChannelId))) {
					TcpDisconnect(session);
					return len;
				}
				
				// From here the channel's TCP transport handles this session's frame.
				pChannel = pRemoteUser.m_mapChannelInfo.get(new Long(syn.lChannelId));
				pChannelTcp = pChannel.m_TransportTcp;
			}
			
			pChannelTcp.OnTcpRecv(SGP2PCommonMethod.SockErr2P2PErr0(errCode.ordinal()), session, buf, len,null, 0); 
			return len;
		}
		
		//根据session找到key，用key找到用户名以及ChannelId对应通道连接
		key = this.m_mapP2PHandle2Socket.get(handle);
		UNLOCK();
		
		// For a registered socket, errors become queued error events. Non-UDP channels get the
		// whole buffer as received.
		if (errCode != IOError.SUCCESS) {
			OnP2PError(errCode, key.strRemoteUser, key.ChannelId, null, 0);
			return len;
		}
		
		if (key.ChannelId != SGChannelType.CHANNEL_UDP.value()) {
			this.m_P2PServicelistenter.onP2PReceive(errCode, key.strRemoteUser, key.ChannelId, m_session, buf, offset, len);
		}
		else {
			// For CHANNEL_UDP over TCP, a frame longer than the data received is completed by
			// posting a receive of its full length and returning 0.
			if (nLen > len) {
				if (!session.postReceive(nLen)) {
					this.m_P2PServicelistenter.onP2PError(errCode, key.strRemoteUser,key.ChannelId, this.m_session);
					return len;
				}
				
				len = 0;
				return len;
			}
			

			// A data frame carries nLen - 3 payload bytes starting at index 3, so a 103-byte frame
			// yields 100. Keep-alive frames deliver nothing. Either way nLen is returned and a
			// fresh two-byte receive is posted for the next header.
			if (nTcpPduType == SGTcpPduType.TCP_PDU_DATA.ordinal()) {
				long nRef = (nLen - 2 - 1);
				if (nRef >= 0) {
					byte [] buffer = new byte[(int) nRef];
					System.arraycopy(buf, 3, buffer, 0, (int)nRef);

					this.m_P2PServicelistenter.onP2PReceive(errCode, key.strRemoteUser,key.ChannelId, this.m_session, buffer, 0, (int)nRef);
				}
			}
			else {
				SGAssert.isTrue(nTcpPduType == SGTcpPduType.TCP_PDU_KEEPALIVE.ordinal());
			}
			
			len = nLen;
			
			if (!session.postReceive(2)) {
				OnP2PError(errCode, key.strRemoteUser, key.ChannelId, null, 0);
				return len;
			}
		}
		
		return len;
	}
    
    private int OnTcpRecv(IOError errCode,IOSession session, int cmd, byte[] buf,int len) {
    	return 0;
    }
    
    
    /**
     * Dispatches each datagram on its first byte. RUDP data, direct or relayed, reaches the RUDP
     * service only from a connected user whose address matches, and relayed data must also match
     * the connection id. Plain UDP, notify, handshake and server datagrams go to the Do* and On*
     * helpers with the type and relay bytes stripped. Error results and datagrams of one byte or
     * less are dropped.
     */
    private void OnUdpRecvFrom(IOError errCode,IOSession session,byte [] buf,int len,SocketAddress remote,int index) {
    	InetSocketAddress SockAddress = (InetSocketAddress) remote;
    	
		if (errCode != IOError.SUCCESS) {
			return;
		}
    	
		if (len <= 1) {
			return;
		}
		
		int nType = SGByteStream.readUByte(buf, 0);
		long lConnId = 0;
		// Direct RUDP: the matching user must be connected, direct and at the sender's address,
		// and the RUDP payload starts after the type byte.
		if (nType == SGRudpWorkStatus.udpt_p2p_rudp.value()) {//UDPT_P2P_RUDP
			SGRemoteUser pRemoteUser = null;
			
			LOCK();
			
			Iterator<Map.Entry<String, SGRemoteUser>> iter = this.m_mapUser2Channel.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, SGRemoteUser> temp = iter.next();
				pRemoteUser = temp.getValue();
				if ((pRemoteUser.m_eStatus == SGChannelStatus.CHANNEL_CONNECTED) && pRemoteUser.m_addrRemote.equals(SockAddress) && pRemoteUser.m_bDirect) {
					break;
				}
				pRemoteUser = null;
			}
			
			if (pRemoteUser == null) {
				UNLOCK();
				return;
			}
			
			int nLen = SockAddress.toString().length();
			SGRudpAddrT pRudpAddr = new SGRudpAddrT();
			pRudpAddr.ra_type = new SGUShort();
			pRudpAddr.ra_len = new SGUShort((short) nLen);
			pRudpAddr.ra_data = new byte[nLen];

			System.arraycopy(SockAddress.toString().getBytes(),0,pRudpAddr.ra_data,0,nLen);
			UNLOCK();
			int offset = 0;
			int DataLen = 0;
			{
				offset = 1;
				DataLen = len  - offset;
			}
			
			this.m_rudpService.onRecvFrom(pRudpAddr, buf, offset, DataLen);
		}
		else if (nType == SGRudpWorkStatus.udpt_p2p_udp.value()) {
			// Plain UDP data is timed through addRecvNode before it is parsed.
			int Num = addRecvNode(index);
			DoChannelUdpRecv(errCode, buf, 1, len - 1, SockAddress,Num);
		}
		else if (nType == SGRudpWorkStatus.udpt_p2p_udp_notify_req.value()) {
			DoUdpNotifyReq(errCode, buf, 1, len - 1, SockAddress);
		}
		else if (nType == SGRudpWorkStatus.udpt_p2p_udp_notify_rsp.value()) {
			DoUdpNotifyRsp(errCode, buf, 1, len - 1, SockAddress);
		}
		else if (nType == SGRudpWorkStatus.udpt_relay_syn.value()) {
			DoUdpRecvFromRelay(errCode, buf, 1, len - 1, SockAddress);
		}
		else if (nType == SGRudpWorkStatus.udpt_relay_data1.value()) {
			//需要先去掉nUdptType
			if (len > 4) {
				// Relay frame layout: type byte, two-byte connection id, then the inner type byte
				// at index 3. The inner payload therefore starts at offset 4, and at least five
				// bytes are needed.
				lConnId = SGByteStream.readUShort(buf, 1);
				System.out.println("udpt_relay_data1");
				int nUdptType = SGByteStream.readUByte(buf, 3);
				if (nUdptType == SGRudpWorkStatus.udpt_p2p_rudp.value()) {
					SGRemoteUser pRemoteUser = null;
					
					LOCK();
					
					Iterator<Map.Entry<String, SGRemoteUser>> iter = this.m_mapUser2Channel.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, SGRemoteUser> temp = iter.next();
						pRemoteUser = temp.getValue();			
						if (SockAddress.equals(pRemoteUser.m_addrRemote) && (pRemoteUser.m_lConnId == lConnId) && !pRemoteUser.m_bDirect && pRemoteUser.m_eStatus == SGChannelStatus.CHANNEL_CONNECTED) {
							break;
						}
						pRemoteUser = null;
					}
					
					if (pRemoteUser == null) {
						UNLOCK();
						return;
					}
					
					int nLen = SockAddress.toString().length();
					SGRudpAddrT pRudpAddr = new SGRudpAddrT();
					pRudpAddr.ra_type = new SGUShort();
					pRudpAddr.ra_len = new SGUShort((short) nLen);
					pRudpAddr.ra_data = new byte[nLen];
					System.arraycopy(SockAddress.toString().getBytes(),0,pRudpAddr.ra_data ,0,nLen);
					UNLOCK();
					
					int offset = 0;
					int DataLen = 0;
					{
						offset = 1 + 3;
						DataLen = len - offset;
					}
					
					this.m_rudpService.onRecvFrom(pRudpAddr, buf, offset, DataLen);
				}
				else if (nUdptType == SGRudpWorkStatus.udpt_p2p_udp.value()) {//udpt_p2p_udp
					System.out.println("udpt_p2p_udp");
					DoChannelUdpRecv(errCode, buf, 1 + 3, len - 1 - 3, SockAddress,0);
				}
				else if (nUdptType == SGRudpWorkStatus.udpt_p2p_udp_notify_req.value()) {
					DoUdpNotifyReq(errCode, buf, 1 + 3, len - 1 - 3, SockAddress);
				}
				else if (nUdptType == SGRudpWorkStatus.udpt_p2p_udp_notify_rsp.value()) {
					DoUdpNotifyRsp(errCode, buf, 1 + 3, len - 1 - 3, SockAddress);
				}
				else {
					SGAssert.isTrue(false);
				}
			}
		}
		else if (nType == SGRudpWorkStatus.udpt_relay_data2.value()) {
			//需要先去掉nUdptType
			if (len > 5) {
				// Second relay form, with a three-byte connection id read low byte first: bytes 01
				// 02 00 give 0x000201, which is 513. The inner type is at index 4 and the payload
				// at offset 5.
				byte [] b = new byte[3];			
				SGByteStream is = new SGByteStream(buf,1,len - 1,true);
				is.readBytes(b, 0, 3);
				lConnId = (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16;
				System.out.println("udpt_relay_data2");	
				int nUdptType = is.readUByte();
				if (nUdptType == SGRudpWorkStatus.udpt_p2p_rudp.value()) {
					SGRemoteUser pRemoteUser = null;
					
					LOCK();
					
					Iterator<Map.Entry<String, SGRemoteUser>> iter = this.m_mapUser2Channel.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, SGRemoteUser> temp = iter.next();
						pRemoteUser = temp.getValue();			
						if (SockAddress.equals(pRemoteUser.m_addrRemote) && (pRemoteUser.m_lConnId == lConnId) && !pRemoteUser.m_bDirect && pRemoteUser.m_eStatus == SGChannelStatus.CHANNEL_CONNECTED) {
							break;
						}
						pRemoteUser = null;
					}
					
					if (pRemoteUser == null) {
						UNLOCK();
						return;
					}
					
					int nLen = SockAddress.toString().length();
					SGRudpAddrT pRudpAddr = new SGRudpAddrT();
					pRudpAddr.ra_type = new SGUShort();
					pRudpAddr.ra_len = new SGUShort((short) nLen);
					pRudpAddr.ra_data = new byte[nLen];
					System.arraycopy(SockAddress.toString().getBytes(),0,pRudpAddr.ra_data ,0,nLen);
					UNLOCK();
					
					int offset = 0;
					int DataLen = 0;
					{
						offset = 1 + 4;
						DataLen = len - offset;
					}
					
					this.m_rudpService.onRecvFrom(pRudpAddr, buf, offset, DataLen);
				}
				else if (nUdptType == SGRudpWorkStatus.udpt_p2p_udp.value()) {
					System.out.println("udpt_p2p_udp");
					DoChannelUdpRecv(errCode, buf, 1 + 4, len - 1 - 4, SockAddress,0);
				}
				else if (nUdptType == SGRudpWorkStatus.udpt_p2p_udp_notify_req.value()) {
					DoUdpNotifyReq(errCode, buf, 1 + 4, len - 1 - 4, SockAddress);
				}
				else if (nUdptType == SGRudpWorkStatus.udpt_p2p_udp_notify_rsp.value()) {
					DoUdpNotifyRsp(errCode, buf, 1 + 4, len - 1 - 4, SockAddress);
				}
				else {
					SGAssert.isTrue(false);
				}
			}
		}
		else if (nType == SGRudpWorkStatus.udpt_p2p_syn.value()) {
			// Direct handshake: the SYN request goes, with the sender's address, to the user it
			// names as source; unknown users are ignored.
			SGByteStream is = new SGByteStream(buf,1,len - 1,true);
			SGSYN_REQ req = new SGSYN_REQ();
			req.serializeFrom(is);
			
			SGRemoteUser pRemoteUser = null;
			LOCK();
			
			if (this.m_mapUser2Channel.containsKey(req.src_user)) {
				pRemoteUser = this.m_mapUser2Channel.get(req.src_user);
				pRemoteUser.OnDirectRecvSynReq(req, SockAddress);
			}
			
			UNLOCK();
		}
		else if (nType == SGRudpWorkStatus.udpt_p2p_keepalive.value()) {
			// Direct keep-alive, routed the same way to OnDirectRecvAliveReq.
			SGByteStream is = new SGByteStream(buf,1,len - 1,true);
			SGSYN_REQ req = new SGSYN_REQ();
			req.serializeFrom(is);
			
			SGRemoteUser pRemoteUser = null;
			
			LOCK();
			
			if (this.m_mapUser2Channel.containsKey(req.src_user)) {
				pRemoteUser = this.m_mapUser2Channel.get(req.src_user);
				pRemoteUser.OnDirectRecvAliveReq(req, SockAddress);
			}
			
			UNLOCK();
		}
		else if (nType == SGUdp_T_NPF.UDP_T_NPF_DOWN.value()) {//确定外网地址
			// Server reply carrying this host's public address.
			SGByteStream is = new SGByteStream(buf,1,len - 1,true);
			OnUDP_T_NPF_DOWN(is);
		}
		else {
			SGAssert.isTrue(false);
		}
    }
    
     /**
      * For a registered TCP socket, errors are queued, and on success only non-UDP channels get
      * onP2PSend; CHANNEL_UDP frame sends are not reported. Otherwise the session is looked up
      * again as a TCP_SEND handle, and if that is registered nothing more is done. Remaining
      * sessions must be in m_mapTcpConn, whose transport gets the event; any others are closed.
      */
     private void OnTcpSend(IOError errCode,IOSession session) {
		SGP2PSocketHandle handle = new SGP2PSocketHandle();
		handle.eType = SGP2PSocketType.P2P_SOCKET_TCP;
		handle.union =  new SGUnion<IOSession>(session);
		
		SGP2PSocketKey key = null;
		
		LOCK();
		
		if (this.m_mapP2PHandle2Socket.containsKey(handle)) {
			key = this.m_mapP2PHandle2Socket.get(handle);
			UNLOCK();
			if (errCode != IOError.SUCCESS) {
				OnP2PError(errCode, key.strRemoteUser,key.ChannelId, null, 0);
				return;
			}
			
			if (key.ChannelId != SGChannelType.CHANNEL_UDP.value()) {
				this.m_P2PServicelistenter.onP2PSend(errCode, key.strRemoteUser, key.ChannelId, this.m_session);
			}
			return;
		}
		
		handle.eType = SGP2PSocketType.P2P_SOCKET_TCP_SEND;
		
		if (this.m_mapP2PHandle2Socket.containsKey(handle)) {
			UNLOCK();
			return;
		}
		
		SGTransportTcp pChannelTcp = null;		
		if (!this.m_mapTcpConn.containsKey(session)) {
			UNLOCK();
			CloseSocket(session);
			return;
		}
		UNLOCK();
		
		pChannelTcp = this.m_mapTcpConn.get(session);
		pChannelTcp.OnTcpSend(SGP2PCommonMethod.SockErr2P2PErr0(errCode.ordinal()), session, null, 0, 0, 0);
    }
    
    /**
     * Registered sockets report a queued error. Unregistered sessions are closed, and removed
     * first when they were accepted but never tied to a transport. Otherwise the transport gets
     * the error with status SS_ERROR.
     */
    private void OnTcpError(IOError errCode,IOSession session) {
		SGP2PSocketHandle handle  = new SGP2PSocketHandle();
		handle.eType = SGP2PSocketType.P2P_SOCKET_TCP;
		handle.union =  new SGUnion<IOSession>(session);
		
		SGP2PSocketKey key = null;
		LOCK();
		
		if (this.m_mapP2PHandle2Socket.containsKey(handle)) {
			key = this.m_mapP2PHandle2Socket.get(handle);
			UNLOCK();
			
			OnP2PError(errCode, key.strRemoteUser, key.ChannelId, null, 0);
			return;
		}
		
		SGTransportTcp pChannelTcp = null;
		if (!this.m_mapTcpConn.containsKey(session)) {
			UNLOCK();
			CloseSocket(session);
			return;
		}
		
		pChannelTcp = this.m_mapTcpConn.get(session);
		
		if (pChannelTcp == null) {
			this.m_mapTcpConn.remove(session);
			UNLOCK();
			CloseSocket(session);
			return;
		}
		
		UNLOCK();
		
		SGP2PError nError = SGP2PCommonMethod.SockErr2P2PErr0(errCode.ordinal());
		pChannelTcp.OnTcpError(nError, session, SGSocketStatus.SS_ERROR, null, 0);
    }
    
    
    /**
     * Unregistered sessions route the timer to their transport, which covers the TIMER_TCP_CONNECT
     * set by OnTcpAccept. An accepted session still recorded with a null transport is removed and
     * closed when a timer fires. Registered sockets pass the timer to the listener.
     */
    private void OnTcpTimer(IOSession session,int event,Object data) {
	  	SGP2PSocketHandle handle  = new SGP2PSocketHandle();
		handle.eType = SGP2PSocketType.P2P_SOCKET_TCP;
		handle.union =  new SGUnion<IOSession>(session);
		
		SGP2PSocketKey key = null;
		LOCK();
		
		if (!this.m_mapP2PHandle2Socket.containsKey(handle) && (handle.eType != SGP2PSocketType.P2P_SOCKET_TCP_SEND)) {
			SGTransportTcp pChannelTcp = null;
			if (!this.m_mapTcpConn.containsKey(session)) {
				UNLOCK();
				CloseSocket(session);
				return;
			}
			
			pChannelTcp = this.m_mapTcpConn.get(session);
			
			if (pChannelTcp == null) {
				this.m_mapTcpConn.remove(session);
				UNLOCK();
				CloseSocket(session);
				return;
			}
			
			UNLOCK();
			pChannelTcp.OnTcpTimer(session, event, data, null, 0);
			return;
		}
		
		key = this.m_mapP2PHandle2Socket.get(handle);
		UNLOCK();
		
		this.m_P2PServicelistenter.onP2PTimer(key.strRemoteUser, key.ChannelId, this.m_session, event, data);
    }
    
    
    /**
     * Unregistered sessions are ignored. For CHANNEL_UDP carried over TCP, a receive timeout is
     * reported as a queued connect result with the given error instead of onP2PUnrecvTimer.
     */
    private void OnTcpUnrecvTimer(IOError errCode,IOSession session) {
	  	SGP2PSocketHandle handle  = new SGP2PSocketHandle();
		handle.eType = SGP2PSocketType.P2P_SOCKET_TCP;
		handle.union =  new SGUnion<IOSession>(session);
		
		SGP2PSocketKey key = null;
		LOCK();
		
		if (!this.m_mapP2PHandle2Socket.containsKey(handle) && (handle.eType != SGP2PSocketType.P2P_SOCKET_TCP_SEND)) {
			UNLOCK();
			return;
		}
		
		key = this.m_mapP2PHandle2Socket.get(handle);
		UNLOCK();
		
		if (key.ChannelId != SGChannelType.CHANNEL_UDP.value()) {
			this.m_P2PServicelistenter.onP2PUnrecvTimer(errCode, key.strRemoteUser, key.ChannelId, this.m_session);
		}
		else {
			OnP2PConnect(errCode, key.strRemoteUser,(short)key.ChannelId, null, 0);
		}
	}
    
    
   /**
    * For CHANNEL_UDP over TCP, an idle send period produces a three-byte keep-alive frame with
    * length field 3 and the KEEPALIVE type, framed as in P2PSend. Other channels notify the
    * listener.
    */
   private void OnTcpUnsendTimer(IOError errCode,IOSession session){
	  	SGP2PSocketHandle handle  = new SGP2PSocketHandle();
		handle.eType = SGP2PSocketType.P2P_SOCKET_TCP;
		handle.union =  new SGUnion<IOSession>(session);

		SGP2PSocketKey key = null;
		LOCK();

		if (!this.m_mapP2PHandle2Socket.containsKey(handle) && (handle.eType != SGP2PSocketType.P2P_SOCKET_TCP_SEND)) {
			UNLOCK();
			return;
		}
		
		key = this.m_mapP2PHandle2Socket.get(handle);
		UNLOCK();
		
		if (key.ChannelId != SGChannelType.CHANNEL_UDP.value()) {
			this.m_P2PServicelistenter.onP2PUnsendTimer(errCode, key.strRemoteUser, key.ChannelId, this.m_session);
		}
		else {// 发送保活包
			SGMemoryStream os = new SGMemoryStream();
			os.init();

			os.skip(2);
			os.writeUByte((short) SGTcpPduType.TCP_PDU_KEEPALIVE.ordinal());

			int nLen = os.tell();
			SGMemoryStream.writeUShort(os.getData(), 0, nLen);

			SendPdu(session, os.getData(), nLen);
		}
	}   
    
    /**
     * Sends nothing until a private UDP address exists and a probe gateway is set. The datagram
     * holds NPF_UP, the first local IP as a 32-bit int from probeGatewayAddress and the UDP port
     * as an int, and goes to m_addrUdpSrv. intValue keeps the low 32 bits of the BigInteger.
     */
    private void SendProbePublicAddr() {
		SGMemoryStream os = new SGMemoryStream();
		os.init();
		if (this.m_arrPrivateAddrUdp.size() <= 0) {
			return;
		}
		
		InetSocketAddress address = (InetSocketAddress)this.m_arrPrivateAddrUdp.get(0);
		BigInteger g_addrServerInner = probeGatewayAddress(address);
		if (g_addrServerInner == null) {// no probe gateway set yet
			return;
		}
        
 		os.writeUByte((short) SGUdp_T_NPF.UDP_T_NPF_UP.value());
 		os.writeInt(g_addrServerInner.intValue());
		os.writeInt(((InetSocketAddress)this.m_arrPrivateAddrUdp.get(0)).getPort());

		SendTo(this.m_addrUdpSrv, os.getData(), os.tell());
	}
    
    /**
     * The update timer sends the same datagram as the probe.
     */
    private void SendUpdatePublicAddr() {
		SendProbePublicAddr();
    }
   
    /**
     * Reads four address bytes and a port and replaces the public UDP list with that one address.
     * It then swaps the probe timer for the periodic update timer and logs the address when it
     * differs from the last one. The port is used as read, without Net2Addr.
     */
    private void OnUDP_T_NPF_DOWN(SGByteStream is) {
		LOCK();
		
		try {
			byte [] IPAddr = new byte[4];
			int nPort = 0;
			is.readBytes(IPAddr, 0, IPAddr.length);
			nPort = is.readUShort();
			
			InetAddress addr = null;
			
			try {
				addr = InetAddress.getByName(getAddress(IPAddr));
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			
			InetSocketAddress address = new InetSocketAddress(addr,nPort);	    
			this.m_arrPublicAddrUdp.clear();
			this.m_arrPublicAddrUdp.add(address);
			
			// 停止自动探测外网地址

			this.m_Timer.killTimer(SGTimerType.TIMER_PROBE_PUBLIC_ADDR.ordinal());   
			this.m_Timer.setTimer(SGTimerType.TIMER_UPDATE_PUBLIC_ADDR.ordinal(), SGP2PConstants.PERIOD_UPDATE_PUBLIC_ADDR, null, null, 0, true);			
			
			if (this.m_addrPublicLast == null || !this.m_addrPublicLast.equals(address)) {//注意更新外网端口
				this.m_addrPublicLast = address;
				System.out.println("local public addr " + getAddress(address.getAddress().getAddress()) + ":" + address.getPort());
			}		
		}finally {
			UNLOCK();
		}
	}
	
	private List<SGRudpAddrT> ReadRemoteNetInfo(SGByteStream is,SGRemoteUser pRemoteUser)  {
		pRemoteUser.m_arrPeerPrivate.clear();
		pRemoteUser.m_arrPeerPublic.clear();
		int publicAddrUdpSize = is.readUByte();
		
		for (int loop = 0; loop < publicAddrUdpSize; loop++) {
			byte[] IPAddr = new byte[4];
			is.readBytes(IPAddr, 0, 4);
			InetAddress addr = null;
			
			try {
				addr = InetAddress.getByName(getAddress(IPAddr));
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			
			is.readUByte();
			int nPort = is.readUShort();//nPort -> 对端公网端口
			nPort = Net2Addr((short)nPort);//对端网络端口网络序变成主机序
			
			InetSocketAddress address = new InetSocketAddress(addr,nPort);
			
			SGRudpAddrT sockaddr = new SGRudpAddrT();
			sockaddr.ra_type = new SGUShort();
			sockaddr.ra_len = new SGUShort((short) address.toString().length());
			sockaddr.ra_data = new byte[sockaddr.ra_len.valueOfUShort()];
			System.arraycopy(address.toString().getBytes(),0,sockaddr.ra_data,0,sockaddr.ra_len.valueOfUShort());
			pRemoteUser.m_arrPeerPublic.add(sockaddr);
		}
		
		 
		int privateAddrUdpSize = is.readUByte();
		for (int loop = 0; loop < privateAddrUdpSize; loop++) {
			byte[] IPAddr = new byte[4];
			is.readBytes(IPAddr, 0, 4);
			InetAddress addr = null;
			
			try {
				addr = InetAddress.getByName(getAddress(IPAddr));
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			
			is.readUByte();
			int nPort = is.readUShort();//nPort -> 对端私有网路端口
			nPort = Net2Addr((short)nPort);//nPort->对端私有网路端口-网络序主机序
			InetSocketAddress address = new InetSocketAddress(addr,nPort);
			SGRudpAddrT sockaddr = new SGRudpAddrT();
			sockaddr.ra_type = new SGUShort();
			sockaddr.ra_len = new SGUShort((short) address.toString().length());
			sockaddr.ra_data = new byte[sockaddr.ra_len.valueOfUShort()];
			System.arraycopy(address.toString().getBytes(),0,sockaddr.ra_data,0,sockaddr.ra_len.valueOfUShort());
			pRemoteUser.m_arrPeerPrivate.add(sockaddr);
		}
		
		List<SGRudpAddrT>arrPrivateAddrTcp = new ArrayList<SGRudpAddrT>();
		arrPrivateAddrTcp.clear();
		int privateAddrTcpSize = is.readUByte();
		for (int loop = 0; loop < privateAddrTcpSize; loop++) {
			byte[] IPAddr = new byte[4];
			is.readBytes(IPAddr, 0, 4);
			InetAddress addr = null;
			
			try {
				addr = InetAddress.getByName(getAddress(IPAddr));
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			
			is.readByte();
			int nPort = is.readUShort();//nPort -> 对端私有网路端口
			nPort = Net2Addr((short)nPort);//nPort->对端私有网路端口-网络序主机序
			InetSocketAddress address = new InetSocketAddress(addr,nPort);
			SGRudpAddrT sockaddr = new SGRudpAddrT();
			sockaddr.ra_type = new SGUShort();
			sockaddr.ra_len = new SGUShort((short) address.toString().length());
			sockaddr.ra_data = new byte[sockaddr.ra_len.valueOfUShort()];
			System.arraycopy(address.toString().getBytes(),0,sockaddr.ra_data,0,sockaddr.ra_len.valueOfUShort());
			arrPrivateAddrTcp.add(sockaddr);			
		}
		
		return arrPrivateAddrTcp;
	}
	
	
	/**
	 * Each list is a count byte followed by seven-byte entries: four address bytes, the byte 0xEE
	 * and the port byte-swapped by Net2Addr. Example: one public, two private UDP and two private
	 * TCP addresses take 3 + 5 * 7 = 38 bytes. Exactly four address bytes are written per entry.
	 */
	private void WriteLocalNetInfo(SGByteStream os)  {			
		os.writeUByte((byte)this.m_arrPublicAddrUdp.size());
		
		for (int loop = 0; loop < this.m_arrPublicAddrUdp.size(); loop++) {
			os.writeBytes(((InetSocketAddress) this.m_arrPublicAddrUdp.get(loop)).getAddress().getAddress(), 0, 4);
			os.writeByte((byte) 0xEE);
			os.writeUShort(Net2Addr((short) ((InetSocketAddress) this.m_arrPublicAddrUdp.get(loop)).getPort()));
		}

		os.writeUByte((byte) this.m_arrPrivateAddrUdp.size());
		for (int loop = 0; loop < this.m_arrPrivateAddrUdp.size(); loop++) {
			os.writeBytes( ((InetSocketAddress) this.m_arrPrivateAddrUdp.get(loop)).getAddress().getAddress(), 0, 4);
			os.writeByte((byte) 0xEE);
			os.writeUShort(Net2Addr((short) ((InetSocketAddress) this.m_arrPrivateAddrUdp.get(loop)).getPort()));
		}
		
		os.writeUByte((byte) this.m_arrPrivateAddrTcp.size());
		for (int loop = 0; loop < this.m_arrPrivateAddrTcp.size(); loop++) {
			os.writeBytes( ((InetSocketAddress) this.m_arrPrivateAddrTcp.get(loop)).getAddress().getAddress(), 0, 4);
			os.writeByte((byte) 0xEE);
			os.writeUShort(Net2Addr((short) ((InetSocketAddress) this.m_arrPrivateAddrTcp.get(loop)).getPort()));
		}
		
	}		
    
	/**
	 * Resolves the local host name to all its addresses and pairs each with the bound UDP port and
	 * with the bound TCP port, replacing both private lists. The TCP loop overwrites localAddr, so
	 * the logged addresses carry the TCP port. Fails when the host or its addresses cannot be
	 * resolved.
	 */
	public boolean InitLocalInfo() {
		InetAddress address = null;

		try {
			address = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		}
		
		String strHostName = address.getHostName();

		if (strHostName == null) {
			return false;
		}

		InetAddress[] AllAddress = null;
		
		try {
		 	AllAddress = InetAddress.getAllByName(strHostName);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
				
		if (AllAddress == null) {
			return false;
		}
		
	    SocketAddress[] localAddr = new SocketAddress[AllAddress.length];

		this.m_arrPrivateAddrUdp.clear();	    
	    for (int i = 0; i < AllAddress.length; i++) {
	    	InetAddress addr = null;
	    	addr = AllAddress[i];
 	
	    	if (addr != null) {
	    		InetSocketAddress socketAddress = new InetSocketAddress(addr,this.m_nLocalUdpPort);
	    		this.m_arrPrivateAddrUdp.add(socketAddress);
	    		localAddr[i] = socketAddress;
	    	}	    	
	    }

	    this.m_arrPrivateAddrTcp.clear();	
		for (int j = 0;j < AllAddress.length; j++) {
	    	InetAddress addr = null;
	    	addr = AllAddress[j];
 	
	    	if (addr != null) {
	    		InetSocketAddress socketAddress = new InetSocketAddress(addr,this.m_nLocalTcpPort);
	    		this.m_arrPrivateAddrTcp.add(socketAddress);
	    		localAddr[j] = socketAddress;
	    	}
		}
		
		SGP2PCommonMethod.OutputSockAddr("Local Addr For Tcp\n",localAddr,AllAddress.length);

		return true;
	} 
    
   /**
    * Sends a datagram through the shared UDP session, starting at offset 0.
    */
   public int SendTo(SocketAddress target,byte [] buf,int len) {
	   return this.m_udpSession.sendTo(target, buf, 0, len);
   }
   
   public boolean SendPdu(IOSession sSession,byte [] buf,int len) {
	   return sSession.send(buf,0,len,0);
   }
   
   public boolean PostReceive(IOSession sSession,long len) {
	   return sSession.postReceive((int) len);
   }
   
   /**
    * Destroys the session only; m_mapTcpConn is left unchanged.
    */
   public void CloseSocket(IOSession sSession) {
	   this.m_IoService.destroyIOSession(sSession);
   }

   //同步Map对应表-按远端用户和通道号查找
    public SGP2PSocketHandle P2PSocketFind(String RemoteUser, int ChannelId) {
   	    // Builds a key and looks it up by value, so a match depends on SGP2PSocketKey equality.
   	    // Takes no lock itself.
   	    SGP2PSocketKey key  = new SGP2PSocketKey();
   	    key.strRemoteUser = RemoteUser;
   	    key.ChannelId = ChannelId;
   	   
   	    SGP2PSocketHandle pP2PSocket = null;
		if (this.m_mapP2PSocket2Handle.containsKey(key)) {
			pP2PSocket = this.m_mapP2PSocket2Handle.get(key);			
			return pP2PSocket;
		}
		return null;
    }
    
 
   /**
    * Refuses a pair that already has a handle; otherwise records both directions.
    */
   public boolean P2PSocketAdd(String RemoteUser, int ChannelId, SGP2PSocketHandle info) {
	   if (P2PSocketFind(RemoteUser, ChannelId) != null) {
		   return false;
	   }
	   
	   SGP2PSocketKey key = new SGP2PSocketKey();
	   key.strRemoteUser = RemoteUser;
	   key.ChannelId = ChannelId;

	   this.m_mapP2PSocket2Handle.put(key, info);
	   this.m_mapP2PHandle2Socket.put(info, key);
		   
	   return true;
   }
   
  
  /**
   * Fails for an unregistered pair. The old handle's reverse entry is removed first, so no stale
   * handle keeps pointing at the key.
   */
  public boolean P2PSocketUpdate(String RemoteUser, int ChannelId, SGP2PSocketHandle info) {
	  if (P2PSocketFind(RemoteUser, ChannelId) == null) {
		   return false;
	  }
	  
	  SGP2PSocketKey key = new SGP2PSocketKey();
	  key.strRemoteUser = RemoteUser;
	  key.ChannelId = ChannelId;

	  this.m_mapP2PHandle2Socket.remove(this.m_mapP2PSocket2Handle.get(key));
	  this.m_mapP2PSocket2Handle.put(key, info);
	  this.m_mapP2PHandle2Socket.put(info, key);
	    
	  return true;
  }
  
   
  /**
   * Clears both directions for the pair; returns false when nothing was registered.
   */
  public boolean P2PSocketRemove(String RemoteUser, int ChannelId) {
	  if (P2PSocketFind(RemoteUser, ChannelId) == null) {
			return false;
	  }

	  SGP2PSocketKey key = new SGP2PSocketKey();
	  key.strRemoteUser = RemoteUser;
	  key.ChannelId = ChannelId;

	  SGP2PSocketHandle pHandle = this.m_mapP2PSocket2Handle.get(key);
	  this.m_mapP2PSocket2Handle.remove(key);	
	  this.m_mapP2PHandle2Socket.remove(pHandle);
	  pHandle = null;
	  return true;
  }	
   
  public SGRemoteUser FindRemoteUser(String RemoteUser) {
	  SGRemoteUser pRemoteUser = null;
	  
	  if (this.m_mapUser2Channel.containsKey(RemoteUser)) {
		  pRemoteUser = this.m_mapUser2Channel.get(RemoteUser);		
		  return pRemoteUser;
	  }
	
	  return null;  
  }

  /**
   * A duplicate name asserts and returns false. m_strRemoteUser keeps the name added most
   * recently.
   */
  public boolean AddRemoteUser(String RemoteUser, SGRemoteUser pRemoteUser){
	  if (FindRemoteUser(RemoteUser) != null) {
		  SGAssert.isTrue(false);
		  return false;
	  }

	  this.m_mapUser2Channel.put(RemoteUser, pRemoteUser);
	  this.m_strRemoteUser = RemoteUser;
	  return true;    
  }
  
   /**
    * Returns the removed user, or null after asserting when it was unknown.
    */
   public SGRemoteUser RemoveRemoteUser(String RemoteUser)  {
	   SGRemoteUser pRemoteUser = FindRemoteUser(RemoteUser);
	   if (pRemoteUser == null) {
		   SGAssert.isTrue(false);
		   return null;
	   }
	
	   this.m_mapUser2Channel.remove(RemoteUser);
	   return pRemoteUser;
   }
  
   public boolean TcpConnect(IOSession sConn,SGTransportTcp Channel,InetSocketAddress addrTcpRelay){
	   SGAssert.isTrue(Channel != null);
	   //用新的远程TCP地址连接，先登记，OnTcpConnect可能在connect返回前到达
		SGAssert.isTrue(!this.m_mapTcpConn.containsKey(sConn));
		// Undone when connect fails at once, so a failed attempt leaves no entry.
		this.m_mapTcpConn.put(sConn, Channel);
		if (sConn.connect(addrTcpRelay)) {
	        return true;
		}
		
		this.m_mapTcpConn.remove(sConn);
		return false;	   
   }
   
   
   /**
    * Uses the service's IO listener, so the session's events reach the OnTcp* methods.
    */
   public IOSession CreateTcpSession() {
	   return this.m_IoService.createIOSession(IOSessionType.IST_TCP, this.m_IoHandlerListenter);
   }
   
   /**
    * Unregisters the session before closing it; the session must be registered.
    */
   public void TcpDisconnect(IOSession sConn) {
	   SGAssert.isTrue(this.m_mapTcpConn.containsKey(sConn));
	   this.m_mapTcpConn.remove(sConn);
	   CloseSocket(sConn);
   }
   
   public void TcpRemove(Socket sConn) {
	   SGAssert.isTrue(this.m_mapTcpConn.containsKey(sConn));
	   this.m_mapTcpConn.remove(sConn);
   }
   
   
  
   public Object GetProxy() {
	  return this.m_khproxy;
   }

   public int GetTcpDelayConnCount() {
	   return this.m_iDelayConnCount;
   }
   
   public SGP2PSession getP2PSession() {
	   return this.m_session;
   }
   
   
   /**
    * Registers a plain-UDP handle for the channel's user under CHANNEL_UDP and queues a successful
    * OnUdpConnect event carrying the caller's parameters.
    */
   public boolean ConnectUdp(SGTransportUdp Channel,Object oParam,long lParam) {  
	   // 直接创建一个一一对应的SGP2PSocketHandle即可
	   SGP2PSocketHandle handle = new SGP2PSocketHandle();
	   handle.eType = SGP2PSocketType.P2P_SOCKET_UDP;
	   handle.union =  new SGUnion<SGTransportUdp>(Channel);
	   
	   P2PSocketAdd(Channel.getRemoteUser(), SGChannelType.CHANNEL_UDP.value(), handle);
	   
	   SGCallbackUdpConnectT pParam = new SGCallbackUdpConnectT();
	   pParam.nError = IOError.SUCCESS;
	   pParam.strRemoteUser = Channel.getRemoteUser();
	   pParam.oParam = oParam;
	   pParam.lParam = lParam;
	   
	   SGMsg msg = new SGMsg();
	   msg.message = SGCallbackResponseType.Callback_OnUdpConnect.value();
	   
	   msg.oParam = pParam;
	   msg.lParam = 0;
	   
	   this.m_CallBackMsg.offer(msg);
	   
	   return true;
   }
   
   
   /**
    * Returns the user's remote address as text in an SGRudpAddrT, like those built in
    * OnUdpRecvFrom, or null for an unknown user; no lock is taken.
    */
   public SGRudpAddrT CreateRudpAddr(String strRemoteUser) {
	   SGAssert.isTrue(strRemoteUser.length() > 0);
		
		if (!this.m_mapUser2Channel.containsKey(strRemoteUser)) {
			return null;
		}
	   
		InetSocketAddress sockAddress = (InetSocketAddress)m_mapUser2Channel.get(strRemoteUser).m_addrRemote;

		int nLen = sockAddress.toString().length();
		
		SGRudpAddrT RudpAddr = new SGRudpAddrT();
		RudpAddr.ra_type = new SGUShort();
		RudpAddr.ra_len = new SGUShort((short) nLen);
		RudpAddr.ra_data = new byte[nLen];
		
		System.arraycopy(sockAddress.toString().getBytes(),0,RudpAddr.ra_data ,0,nLen);

		return RudpAddr;
	}
   
   
   public void DestroyRudpAddr(SGRudpAddrT RudpAddr) {
   }
   
   
   /**
    * Drops the payload or parameter references held by a queued message; kinds not listed trip the
    * assertion.
    */
   public void DeleteQueueMsg(SGMsg Msg) {
	  if (Msg.message == SGCallbackResponseType.Callback_OnUdpRecv.value()) {
			SGCallbackUdpRecvT Param = (SGCallbackUdpRecvT)Msg.oParam;
			
			if (Param.Data != null) {
				Param.Data = null;
			}
		}
		else if ((Msg.message == SGCallbackResponseType.Callback_OnError.value()) || (Msg.message == SGCallbackResponseType.Callback_OnConnect.value()) || (Msg.message == SGCallbackResponseType.Callback_OnUdpConnect.value()) || (Msg.message == SGCallbackResponseType.Callback_OnProcess.value())) {	
			Msg.oParam = null;
		}
		else {
			SGAssert.isTrue(false);
		}
   }
   
   
   private void LOCK() {
	   m_Lock.lock();
   }
   
   private void TRYLOCK() {
	   m_Lock.tryLock();
   }
   
   private void UNLOCK() {
	  m_Lock.unlock();
   }
   
   
	/**
	 * The outer loop repeats while the service runs, and the inner one drains the queue and calls
	 * the listener for each message. The lock is taken only in the TCP connect case, to
	 * re-register a TCP_SEND handle as TCP. UDP data with an error is skipped, and an unknown kind
	 * asserts and leaves the inner loop. Clearing m_bRunning stops both loops, leaving unread
	 * messages for stop to clear.
	 */
	private void ThreadCallback(Thread thread, int threadType, Object oParam, long lParam) {
		while (this.m_bRunning) {
			SGMsg msg = null;
			
			while ((this.m_bRunning) && ((msg = this.m_CallBackMsg.poll()) != null)) {//msg == null退出循环
				System.out.println("CallBackMsg Size:" + this.m_CallBackMsg.size());	
				
				if (msg.message == SGCallbackResponseType.Callback_OnError.value()) {
					SGCallbackErrorT Param = (SGCallbackErrorT)msg.oParam;
				    this.m_P2PServicelistenter.onP2PError(Param.nError, Param.strRemoteUser, Param.ChannelId, m_session);
				}
				else if (msg.message == SGCallbackResponseType.Callback_OnProcess.value()) {
					SGCallbackProgressT Param = (SGCallbackProgressT)msg.oParam;
					this.m_P2PServicelistenter.onProgress(Param.strRemoteUser, Param.eStatus);
				}
				else if (msg.message == SGCallbackResponseType.Callback_OnConnect.value()) {
					SGCallbackErrorT Param = (SGCallbackErrorT)msg.oParam;
					this.m_P2PServicelistenter.onP2PConnect(Param.nError, Param.strRemoteUser, Param.ChannelId, m_session);
				}
				else if (msg.message == SGCallbackResponseType.Callback_OnConnectTcp.value()) {
					SGCallbackErrorT Param = (SGCallbackErrorT)msg.oParam;
					this.m_P2PServicelistenter.onP2PConnect(Param.nError, Param.strRemoteUser, Param.ChannelId, m_session);
					// 修正socket模式
					LOCK();
					SGP2PSocketHandle Handle = P2PSocketFind(Param.strRemoteUser, Param.ChannelId);

					if ((Handle != null) && (Handle.eType == SGP2PSocketType.P2P_SOCKET_TCP_SEND)) {
						Handle.eType = SGP2PSocketType.P2P_SOCKET_TCP;
				    	
				    	P2PSocketUpdate(Param.strRemoteUser, Param.ChannelId, Handle);
					}
					UNLOCK();
				}
				else if (msg.message == SGCallbackResponseType.Callback_OnUdpConnect.value()) {
					SGCallbackUdpConnectT Param = (SGCallbackUdpConnectT)msg.oParam;
					this.m_P2PServicelistenter.onP2PConnect(Param.nError, Param.strRemoteUser, SGChannelType.CHANNEL_UDP.value(), m_session);
				}
				else if (msg.message == SGCallbackResponseType.Callback_OnUdpRecv.value()) {
					SGCallbackUdpRecvT Param = (SGCallbackUdpRecvT)msg.oParam;
					if (Param.nError != IOError.SUCCESS) {
						continue;
					}
	                this.m_P2PServicelistenter.onP2PReceive(Param.nError, Param.strRemoteUser, SGChannelType.CHANNEL_UDP.value(), m_session, Param.Data, 0,(int)Param.lLen);
				}
				else {
					SGAssert.isTrue(false);
					break;
				}			
				
				msg.lParam = 0;
			}
		}
	}   

	/**
	 * Returns null while no gateway is set; otherwise converts the given local address's IP text
	 * with SGNetIPLimit. The gateway address itself serves only as the guard.
	 */
	private BigInteger probeGatewayAddress(SocketAddress localAddress) {
		if (this.probeGatewaySrvAddr == null) {
			return null;
		}
		
		SGAssert.isTrue(this.m_udpSession != null);

		String localIp = ((InetSocketAddress)localAddress).getAddress().getHostAddress();

		BigInteger netBytes = SGNetIPLimit.StringToBigInt(localIp);
		return netBytes;
	}
	
	private int CheckData(byte [] RecvData,int offset ,int RecvLen, SGRemoteUser pRemoteUser, SocketAddress socketAddress){
			SGByteStream is = new SGByteStream(RecvData,offset,RecvLen,true);

			String strSrc = null;
			String strDst = null;

			strSrc = is.readString();
			strDst = is.readString();
			
			if (strSrc.equals(pRemoteUser.m_strRemoteUser) && strDst.equals(this.m_strLocalUser)) {
				is.skip(10);
			}
			else {
				long timeCreate = 0;
				long timeSend = 0;
				int nMillisecond = 0;
				
				timeCreate = is.readLong();
				timeSend = is.readLong();
				nMillisecond = is.readUShort();
			
				
				String strCreate = null;
				String strSend = null;
				String strRecv = null;
				
				
				SGDateTime tmCreate = new SGDateTime(timeCreate);
				strCreate = MessageFormat.format("{0}:{1}:{2}", tmCreate.getHourOfDay(),tmCreate.getMinute(),tmCreate.getSecond());
				
				SGDateTime tmSend = new SGDateTime(timeSend);
				strSend = MessageFormat.format("{0}:{1}:{2}", tmSend.getHourOfDay(),tmSend.getMinute(),tmSend.getSecond());
				
				SGDateTime tmRecv = new SGDateTime(SGDateTime.getNowDateTime());
				strRecv = MessageFormat.format("{0}:{1}:{2}", tmRecv.getHourOfDay(),tmRecv.getMinute(),tmRecv.getSecond());
				
				SGAssert.isTrue(pRemoteUser.m_strLocalUser.equals(this.m_strLocalUser));
				InetSocketAddress sockaddr = (InetSocketAddress) socketAddress;
			}
			return is.tell();
		}
	
		/**
		 * Takes the shared counter, advances it and wraps it back to 1 after 16777215, so the low
		 * 24 bits are never 0; the pool index fills the top 8 bits. Example: counter 16777215 and
		 * pool index 2 give 0x02FFFFFF, and the counter becomes 1.
		 */
		protected static int createSessionId(int poolIndex) {

			int sessionid;
			synchronized (SGDefaultP2PService.class) {
				sessionid = baseConnHandle;
				baseConnHandle += 1;
				if (baseConnHandle < 1 || baseConnHandle > ((1 << 24) - 1))
					baseConnHandle = 1;

				sessionid = poolIndex << 24 | sessionid;
			}
			return sessionid;
	
	}

	class SGMultipleTimerListener implements SGMultipleTimerListenter {
		
		/**
		 * The probe and update timers both send the public-address probe. The tick visits every
		 * user under the lock and calls OnTick, and any other id asserts.
		 */
		@Override
		public void timerEvent(long eventId, Object oParam1, Object oParam2, long lParam) {
			if (eventId == SGTimerType.TIMER_PROBE_PUBLIC_ADDR
					.ordinal()) {
				SendProbePublicAddr();
			} else if (eventId == SGTimerType.TIMER_UPDATE_PUBLIC_ADDR
					.ordinal()) {
					SendUpdatePublicAddr();
				} else {
					if (eventId == SGTimerType.TIMER_TICK.ordinal()) {
						LOCK();
						try {
							Iterator<Map.Entry<String, SGRemoteUser>> iter = m_mapUser2Channel.entrySet().iterator();
							while (iter.hasNext()) {
								Map.Entry<String, SGRemoteUser> temp = iter.next();
								SGRemoteUser pRemoteUser = temp.getValue();
								pRemoteUser.OnTick();
							}
						} finally {
							UNLOCK();
						}
					}
					else {
						SGAssert.isTrue(false);
					}
				}
		}		
	}

	class MultipleThread extends SGMultipleThread {
	
		
		@Override
		protected boolean isCanInterruptByEnd(int threadType) {
			return false;
		}

		/**
		 * Only TT_CALLBACK threads are started, and each runs ThreadCallback until m_bRunning is
		 * cleared.
		 */
		@Override
		protected int threadRun(Thread thread, int threadType, Object oParam,
				long lParam) {				
			switch (threadType) {
			case TT_CALLBACK:
				ThreadCallback(thread,threadType,oParam,lParam);
				break;
			default:
				SGAssert.isTrue(false);
				break;
			}
			
			return 0;
		}
	}	
   
	/**
	 * Forwards IO events to the service: TCP events to the OnTcp* methods and datagrams to
	 * OnUdpRecvFrom.
	 */
	class IOHandlerListenter extends IOHandlerAdapter {
		
		public void onAccept(IOError error, IOSession session, IOSession acceptSession) {
			OnTcpAccept(error,acceptSession,session);
		}

		public void onConnect(IOError error, IOSession session) {
			OnTcpConnect(error,session);
		}

		public void onError(IOError error, IOSession session) {
			OnTcpError(error,session);
		}

		public int onReceive(IOError error, IOSession session, byte[] buffer, int offset, int len) {
			return OnTcpRecv(error,session,buffer,offset,len);		
		}

		public int onReceiveRudp(IOError error, IOSession session, int cmd, byte[] buffer, int len) {
			return super.onReceiveRudp(error, session, cmd, buffer, len);
		}
		
		public void onReceiveFrom(IOError error, IOSession session, byte[] buffer, int len, SocketAddress remote) {		
			// The arrival time is stored before dispatch so that addRecvNode can read it at index
			// 0, and the index passed on is always 0.
			long CurrTime = System.currentTimeMillis();
			lstTimer.clear();// only this datagram's time is kept
			lstTimer.add(CurrTime);			
			Index++; 			
			OnUdpRecvFrom(error,session,buffer,len,remote, 0);
		}

		public void onSend(IOError error, IOSession session) {
			OnTcpSend(error,session);
		}

		public void onTimer(IOSession session, int event, Object data) {
			OnTcpTimer(session, event, data);
		}

		public void onUnrecvTimer(IOError error, IOSession session) {
			OnTcpUnrecvTimer(error,session);
		}

		public void onUnsendTimer(IOError error, IOSession session) {
			OnTcpUnsendTimer(error,session);
		}
		
	}
	
	/**
	 * Routes RUDP events: sessions registered as a P2P socket go to the application listener, and
	 * others go to their transport in m_mapRudpConn while connecting.
	 */
	class RudpServiceListenter extends SGRudpServiceListenterAdapter {

		/**
		 * Incoming RUDP accepts are not expected and trip the assertion.
		 */
		@Override
		public void onRudpAccept(SGRudpError error, SGRudpSession session, SGRudpAddrT remote, SGUByte channel) {
			SGAssert.isTrue(false);
		}
		
		/**
		 * Sessions not in m_mapRudpConn are ignored, and the transport must still be
		 * CHANNEL_CONNECTING.
		 */
		@Override
		public void onRudpConnect(SGRudpError error, SGRudpSession session) {
			SGTransportRudp pRudp = null;
			
			LOCK();
			
			if (!m_mapRudpConn.containsKey(session)) {
				UNLOCK();
				return;
			}
			
			pRudp = m_mapRudpConn.get(session);
			UNLOCK();
			
			SGAssert.isTrue(pRudp.m_eStatus == SGChannelStatus.CHANNEL_CONNECTING);
			
			pRudp.OnRudpConnect(error, session, null, 0);
		}
		
		/**
		 * Registered sockets report the error to the listener, unregistered ones in m_mapRudpConn
		 * pass it to their transport, and others are dropped.
		 */
		public void onRudpError(SGRudpError error, SGRudpSession session){
			SGP2PSocketHandle handle = new SGP2PSocketHandle();
			handle.eType = SGP2PSocketType.P2P_SOCKET_RUDP;
			handle.union =  new SGUnion<SGRudpSession>(session);
			
			SGP2PSocketKey key = null;
			
			LOCK();
			
			if (m_mapP2PHandle2Socket.containsKey(handle)) {
				key = m_mapP2PHandle2Socket.get(handle);
								
				UNLOCK();
				
				m_P2PServicelistenter.onP2PError(SGP2PCommonMethod.SockErr2IOErr(error.ordinal()), key.strRemoteUser, key.ChannelId, m_session);
				return;
			}
			
			SGTransportRudp pRudp = null;
			if (!m_mapRudpConn.containsKey(session)) {
				UNLOCK();
				return;
			}

			UNLOCK();
			pRudp = m_mapRudpConn.get(session);
			pRudp.OnRudpError(error, session, null, 0);
		}
	
		
		/**
		 * The listener's or the transport's return value is passed back; an unknown session
		 * returns len.
		 */
		public int onRudpRecv(SGRudpError error, SGRudpSession session, byte[] buffer, int len) {
			SGP2PSocketHandle handle = new SGP2PSocketHandle();
			handle.eType = SGP2PSocketType.P2P_SOCKET_RUDP;
			handle.union =  new SGUnion<SGRudpSession>(session);
			
			SGP2PSocketKey key = null;
			
			LOCK();
			
			if (m_mapP2PHandle2Socket.containsKey(handle)) {
				key = m_mapP2PHandle2Socket.get(handle);
				
				UNLOCK();
				
				return m_P2PServicelistenter.onP2PReceive(SGP2PCommonMethod.SockErr2IOErr(error.ordinal()), key.strRemoteUser, key.ChannelId, m_session, buffer, 0, len);
		    }
			
			SGTransportRudp pRudp = null;			
			if (!m_mapRudpConn.containsKey(session)) {
				UNLOCK();
				return len;
			}
			
			UNLOCK();		
			pRudp = m_mapRudpConn.get(session);
			return pRudp.OnRudpRecv(error, session, buffer, len, null, 0);
		}
		
		/**
		 * Same routing as onRudpError, for send completions.
		 */
		public void onRudpSend(SGRudpError error, SGRudpSession session) {
			SGP2PSocketHandle handle = new SGP2PSocketHandle();
			handle.eType = SGP2PSocketType.P2P_SOCKET_RUDP;
			handle.union =  new SGUnion<SGRudpSession>(session);
			
			SGP2PSocketKey key = null;
			
			LOCK();
			
			if (m_mapP2PHandle2Socket.containsKey(handle)) {
			
				key = m_mapP2PHandle2Socket.get(handle);
				
				UNLOCK();			

				m_P2PServicelistenter.onP2PSend(SGP2PCommonMethod.SockErr2IOErr(error.ordinal()), key.strRemoteUser, key.ChannelId, m_session);
			    return;
			 }
			
			SGTransportRudp pRudp = null;
					
			if (!m_mapRudpConn.containsKey(session)) {
				UNLOCK();
				return;
			}
			
			UNLOCK();		
			pRudp = m_mapRudpConn.get(session);
			pRudp.OnRudpSend(error, session, null, 0, 0, 0);			
		}
		
		/**
		 * Only registered sockets get timer events; others are dropped after unlocking.
		 */
		public void onRudpTimer(SGRudpSession session,int event, Object data) {
			SGP2PSocketHandle handle = new SGP2PSocketHandle();
			handle.eType = SGP2PSocketType.P2P_SOCKET_RUDP;
			handle.union =  new SGUnion<SGRudpSession>(session);
			
			SGP2PSocketKey key = null;
			
			LOCK();
			
			if (m_mapP2PHandle2Socket.containsKey(handle)) {
				key = m_mapP2PHandle2Socket.get(handle);
				UNLOCK();
				
				m_P2PServicelistenter.onP2PTimer(key.strRemoteUser, key.ChannelId, m_session, event, data);
			} else {			
				UNLOCK();
			}
		}
		
		/**
		 * Idle-timer events reach the listener only for registered sockets; the same holds for
		 * onRudpUnsendTimer below.
		 */
		public void onRudpUnrecvTimer(SGRudpError error, SGRudpSession session) {
			SGP2PSocketHandle handle = new SGP2PSocketHandle();
			handle.eType = SGP2PSocketType.P2P_SOCKET_RUDP;
			handle.union =  new SGUnion<SGRudpSession>(session);
			
			SGP2PSocketKey key = null;
			
			LOCK();
			
			if (m_mapP2PHandle2Socket.containsKey(handle)) {
				key = m_mapP2PHandle2Socket.get(handle);
				UNLOCK();
				
			   m_P2PServicelistenter.onP2PUnrecvTimer(SGP2PCommonMethod.SockErr2IOErr(error.ordinal()), key.strRemoteUser, key.ChannelId, m_session);
			} else {			
				UNLOCK();
			}
		}
	
	
		public void onRudpUnsendTimer(SGRudpError error, SGRudpSession session ) {
			SGP2PSocketHandle handle = new SGP2PSocketHandle();
			handle.eType = SGP2PSocketType.P2P_SOCKET_RUDP;
			handle.union =  new SGUnion<SGRudpSession>(session);
			
			SGP2PSocketKey key = null;
			
			LOCK();
			
			if (m_mapP2PHandle2Socket.containsKey(handle)) {
				key = m_mapP2PHandle2Socket.get(handle);
				UNLOCK();
				
				m_P2PServicelistenter.onP2PUnsendTimer(SGP2PCommonMethod.SockErr2IOErr(error.ordinal()), key.strRemoteUser, key.ChannelId, m_session);
			} else {			
				UNLOCK();
			}
		}		
		
	    // UDP发送rudp数据包，非直连时先写入中转连接号
		public SGRudpResult sendTo(SGRudpAddrT address, byte[] buffer, int offset, int len) {
			// Finds the user at the destination address, preferring a connected one. No user gives
			// an error, while a user not yet connected gets nothing sent but a success result. For
			// relayed users, WriteStream puts the connection id ahead of the udpt_p2p_rudp type
			// byte; direct users get the type byte alone. A negative sendTo result is an error.
			SGAssert.isTrue(len < SGP2PConstants.SEND_BUF);

			SocketAddress addr = null;
			
			byte[] buf = new byte[SGP2PConstants.SEND_BUF];
			
			SGByteStream os = new SGByteStream(buf, 0, SGP2PConstants.SEND_BUF, false);

			
			SGRemoteUser pRemoteUser = null;
			InetSocketAddress addrTo = new InetSocketAddress(address.getInetAddress(), address.getPort());
			
			LOCK();
			
			// the user that the datagram goes to, a connected one first
			for (SGRemoteUser user : m_mapUser2Channel.values()) {
				// Example: a pending user and then a connected one at the same address yields the
				// connected one; with two connected ones, the last in iteration order wins.
				if (addrTo.equals(user.m_addrRemote) && (pRemoteUser == null || user.m_eStatus == SGChannelStatus.CHANNEL_CONNECTED)) {
					pRemoteUser = user;
				}
			}
			
			if (pRemoteUser == null){
				UNLOCK();
				return SGRudpResult.RUDP_RET_ERROR;
			}
			
			if (pRemoteUser.m_eStatus != SGChannelStatus.CHANNEL_CONNECTED) {
				UNLOCK();
				return SGRudpResult.RUDP_RET_SUCCESS;
			}

			addr = pRemoteUser.m_addrRemote;					
			if (!pRemoteUser.m_bDirect) {
				SGP2PCommonMethod.WriteStream(os, pRemoteUser.m_lConnId);
			}
			
			os.writeUByte((short) SGRudpWorkStatus.udpt_p2p_rudp.value());
			os.writeBytes(buffer, offset, len);
			
			UNLOCK();
			
			int nRet = m_udpSession.sendTo(address.getHostName(), address.getPort(), os.getData(), 0, os.tell());
			
			if (nRet >= 0) {
				return SGRudpResult.RUDP_RET_SUCCESS;
			}
			else {
				return SGRudpResult.RUDP_RET_ERROR;
			}
		}
	}
}
