/*
 * Runs one reliable-UDP connection to a single peer and channel, keeping TCP-like send and receive
 * sequence state, congestion and flow windows, an RTT estimate and a set of polled timers. The
 * public session API forwards to the owning SGDefaultRudpService by handle, while accept0,
 * connect0, send0, postReceive0 and close0 act on this object's own state. Incoming packets enter
 * DoInPacket, which dispatches on m_eStatus through the handshake, data and closing states; acks
 * go to DoAck and DoSACK, which trim m_lstOutPacket and drive TrySendPacket, and payload goes to
 * DoData and HandleInPacket, which fill m_sbRbuf in order. OnTimer polls retransmit, probe and
 * idle checks keyed to flags in m_arrTM, plus keepalive and receive-timeout checks keyed to the
 * last send and receive times. Every outgoing packet passes through sendto to the service's
 * sendTo, and results reach the user as callback messages handed to PostCallbackMsg.
 */
package com.mivino.net.p2p.rudp;

import static com.mivino.net.p2p.rudp.SGRudpCommonMethod.SEQ_GE;
import static com.mivino.net.p2p.rudp.SGRudpCommonMethod.SEQ_GT;
import static com.mivino.net.p2p.rudp.SGRudpCommonMethod.SEQ_LE;
import static com.mivino.net.p2p.rudp.SGRudpCommonMethod.SEQ_LT;
import static com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_STATUS.*;

import com.mivino.lang.SG3Pair;
import com.mivino.lang.SGInt64;
import com.mivino.lang.SGMemoryStream;
import com.mivino.lang.SGUByte;
import com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_ENENT;
import com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_STATUS;
import com.mivino.net.p2p.rudp.SGRudpTypes.TM_TYPE;
import com.mivino.net.p2p.rudp.SGRudpTypes.VER;
import com.mivino.net.p2p.rudp.SGRudpTypes.WAIT_TYPE;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackAcceptT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackConnectT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackErrorT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackRecvNoticeT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackRecvT;
import com.mivino.net.p2p.rudp.structs.SGRudpCallbackSendT;
import com.mivino.net.p2p.rudp.structs.SGRudpHeader;
import com.mivino.net.p2p.rudp.structs.SGRudpInPacket;
import com.mivino.net.p2p.rudp.structs.SGRudpOutPacket;
import com.mivino.net.p2p.rudp.structs.SGRudpSACK;
import com.mivino.net.p2p.rudp.structs.SGRudpSOCKETBUF;
import com.mivino.net.p2p.rudp.structs.SGRudpSYN;
import com.mivino.net.p2p.rudp.structs.SGRudpTIMER;
import com.mivino.net.p2p.rudp.structs.SGSACK;
import com.mivino.util.SGAssert;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements SGRudpSession in two layers: the lower-case API methods forward to the service by
 * m_hRudp, and the capitalised and *0 methods change this object's protocol state.
 */
public class SGDefaultRudpSession implements SGRudpSession {

	public final static String THIS_FILE = SGDefaultRudpSession.class.getSimpleName();

	/**
	 * Returned by isActive(); no method of this class changes it.
	 */
	volatile boolean isActive = true;
	private SGDefaultRudpService m_RudpMgr = null;

	private SGRudpHandler m_Handler = null;

	private SGRudpCSockAddr m_addrForeign = null;

	private SGUByte m_ChannelId;

	/**
	 * Handle that names this session to the service in every *Imp, timer and callback call; -1
	 * until setId, accept, accept0 or connect0 sets it.
	 */
	private long m_hRudp;

	/**
	 * Connection state that DoInPacket dispatches on; after init it changes only through
	 * SetStatus, which logs each transition.
	 */
	private RUDP_STATUS m_eStatus;
	/**
	 * Holds in-order payload not yet taken by the user; HandleInPacket appends to it and
	 * AsyncDoRecvStep1 hands its contents out.
	 */
	private SGRudpSOCKETBUF m_sbRbuf;

	/**
	 * Byte count the user asked to be told about through postReceive0; 0 means no request is
	 * pending, and only one may be pending at a time.
	 */
	private long m_lNoticeLen;

	/**
	 * True from AsyncDoRecvStep1 until AsyncDoRecvStep2 releases it; while set, HandleInPacket
	 * queues in-order packets in m_lstInPacketToUser instead of touching m_sbRbuf.
	 */
	private boolean m_bRbufLockFlag;
	/**
	 * Set once a receive notice has been posted, so HandleInPacket posts no second one until a
	 * receive step clears it.
	 */
	private boolean m_bNoticed;

	/**
	 * Set when a send is held back by the peer's window; whichever path later finds CanAdd true in
	 * ESTABLISHED clears it and posts OnRudpSend.
	 */
	private boolean m_bOnSend;
	private Object m_oSendParam;
	private Object m_oParam;
	private long m_lParam;

	/**
	 * Wall-clock ms of the last sendto; OnUnsend sends a keepalive after 6000 ms without one.
	 */
	private long m_lLastSendTick;
	/**
	 * Wall-clock ms of the last accepted ack or data; OnUnrecv gives up after 75000 ms without an
	 * update.
	 */
	private long m_lLastRecvTick;

	/**
	 * Ticks of the service's multi-timer; only m_lLastRecvMM is set here, in DoData on each
	 * in-order packet, and both are exposed through their Get and Set accessors.
	 */
	private long m_lLastSendMM;
	private long m_lLastRecvMM;

	private boolean m_bRemoved;

	/**
	 * Send queue in ascending sequence order; the head starts at m_seqUnack, and a packet stays
	 * until a cumulative ack or a SACK removes it, so resends reuse the same object.
	 */
	List<SGRudpOutPacket> m_lstOutPacket = null;

	/**
	 * Sequence after the last byte queued; together the three keep m_seqUnack <= m_seqNextSend <=
	 * m_seqNext.
	 */
	private long m_seqNext;
	/**
	 * Oldest unacknowledged sequence; raised by the handshake branches and DoAck(long).
	 */
	private long m_seqUnack;

	/**
	 * Sequence after the last byte sent at least once; SocketSendPacket raises it only on a
	 * packet's first send at this point.
	 */
	private long m_seqNextSend;

	/**
	 * Bytes sent and not yet acked; first sends add to it, acks and SACKs subtract.
	 */
	private long m_lSend;
	/**
	 * Next queued packet TrySendPacket will consider, null once every queued packet has been
	 * walked past; m_nSendingNextID caches its index.
	 */
	private Object m_oSendingNext;
	private int m_nSendingNextID;
	/**
	 * Bytes counted against m_lCwnd since the last rewind; each packet records its share in
	 * ulSending so the ack that releases it subtracts the same amount, and timeouts and probe
	 * answers reset it to 0.
	 */
	private long m_lSending;

	/**
	 * Largest payload per packet: the MTU less 28 and the header size; init assumes an MTU of 572
	 * and connect0 recomputes it.
	 */
	private int m_nMSS;

	/**
	 * Smoothed RTT and its variance in ms, fed by UpdateRTT; an m_srtt of 0.0 means no sample has
	 * been taken yet.
	 */
	private double m_srtt;
	private double m_rttvar;
	/**
	 * Retransmit timeout in ms, set by ComputeRto and doubled by OnRexmt, capped at 5000 in both
	 * places; m_rtt keeps the last raw sample.
	 */
	private int m_rto;
	private long m_rtt;

	/**
	 * Retransmit timeouts since the last advancing ack; DoAck(long) resets it, and OnRexmt keys
	 * its cwnd and ssthresh cuts to the values 1 and 2.
	 */
	private int m_nRexmtCnt;

	/**
	 * Congestion window in bytes that bounds m_lSending; UpdateCwnd keeps it between 4 * m_nMSS
	 * and m_lSendWnd.
	 */
	private long m_lCwnd;
	/**
	 * Slow-start threshold; Integer.MAX_VALUE marks it as never set, which FastRetransmit and
	 * OnRexmt check before blending in the old value.
	 */
	private long m_lSsthresh;
	/**
	 * Peer's window taken at the handshake; it caps m_lCwnd.
	 */
	private long m_lSendWnd;
	/**
	 * Bytes the peer will still take beyond m_seqUnack, so the send edge is m_seqUnack +
	 * m_lAdvSendWnd; DoAck(long) shrinks it as acks advance and UpdateSendWnd raises it.
	 */
	private long m_lAdvSendWnd;
	/**
	 * Ack sequence that carried the last window raise; DoAck(long) skips its shrink for that ack,
	 * because the new window is already measured from it.
	 */
	private long m_seqUpdateWnd;

	/**
	 * Initial send sequence; SendSyn always resets it to 0.
	 */
	private long m_seqIss;

	/**
	 * Acks and sends counted since the last retransmit timeout; OnRexmt doubles m_rto only when
	 * acks arrived in that period, then zeroes both.
	 */
	private long m_lAcksPerTimeout;
	private long m_lSendPerTimeout;
	/**
	 * m_seqNextSend at the previous timeout; OnRexmt measures what share of the bytes sent since
	 * then has been acked.
	 */
	private long m_seqRexmtSend;

	/**
	 * True outside loss recovery; FastRetransmit and OnRexmt enter recovery, and DoAck(long)
	 * leaves it once the ack reaches m_seqRecover.
	 */
	private boolean m_bNoRecover;

	private long m_seqRecover;

	/**
	 * Out-of-order packets above m_seqRecvNext, sorted by sequence; DoData drains it as gaps fill.
	 */
	List<SGRudpInPacket> m_lstInPacket = null;
	/**
	 * In-order packets held back while m_bRbufLockFlag is set, drained by AsyncDoRecvStep2.
	 */
	List<SGRudpInPacket> m_lstInPacketToUser = null;
	/**
	 * Sorted, disjoint ranges of out-of-order data received, kept by AddInPacket; the lowest eight
	 * go out in each SACK.
	 */
	List<SGSACK> m_lstSACK = null;

	/**
	 * Sequence up to which payload has been moved into the user buffer; OnUserRecv advances it and
	 * GetAwnd measures free space from it.
	 */
	private long m_seqRecvUserNext;
	/**
	 * Next in-order sequence expected from the peer, which is also the cumulative ack sent back.
	 */
	private long m_seqRecvNext;
	/**
	 * Receive window last computed by GetAwnd; CanRecv rejects data at or beyond m_seqRecvNext
	 * plus this.
	 */
	private long m_lAdvRecvWnd;

	/**
	 * Total receive window, set from the buffer size by connect0.
	 */
	private long m_lRecvWnd;
	/**
	 * Peer's initial sequence from its SYN; -1 until one arrives.
	 */
	private long m_seqIrs;


	/**
	 * One timer slot per TM_TYPE below TM_MAX; only bEnable and the start stamp dwTS are used
	 * here, and OnTimer polls them.
	 */
	private SGRudpTIMER[] m_arrTM;
	/**
	 * MTU and buffer size recorded by accept0 and returned by the getters; nothing else here reads
	 * them.
	 */
	private int m_nMTU;
	private int m_nRecvBuf;

	/**
	 * Payload bytes passed to sendto, resends included, and bytes cumulatively acked; GetLossRate
	 * compares the two.
	 */
	private SGInt64 m_i64RealSendTotal;
	private SGInt64 m_i64AckRecvTotal;

	private debug_param m_dbg = null;

	final HashMap<Object, Object> mapAttribute = new HashMap<>();

	class debug_param {
		long lTSLastDump;
		long lTSFirst;
		long LTSLastPack;
		long LastUnackDump;
		long LastNextSendDump;
		long LastUnackPdu;
		long LastNextSendPdu;
	}

	public SGDefaultRudpSession(long hRudp, SGDefaultRudpService SocketMgr) {
		// Allocated here because init fills the slots but does not create the array.
		m_arrTM = new SGRudpTIMER[SGRudpTypes.TM_TYPE.TM_MAX.ordinal()];

		m_RudpMgr = SocketMgr;
		m_hRudp = hRudp;
		init();
	}

	public SGDefaultRudpSession(SGDefaultRudpService SocketMgr) {

		m_arrTM = new SGRudpTIMER[SGRudpTypes.TM_TYPE.TM_MAX.ordinal()];
		m_RudpMgr = SocketMgr;
		m_hRudp = -1;
		init();
	}

	/**
	 * Resets the session to SS_CLOSED with its defaults: an MSS for a 572-byte MTU, RTO 3000 ms,
	 * rttvar 750, a cwnd of four segments, 65536-byte windows and all timers off. It replaces the
	 * buffer, totals and queues with new objects, so calling it again drops anything queued.
	 */
	public void init() {

		m_addrForeign = new SGRudpCSockAddr();

		m_eStatus = RUDP_STATUS.SS_CLOSED;

		m_ChannelId = new SGUByte();

		m_lNoticeLen = 0;
		m_bRbufLockFlag = false;
		m_bNoticed = false;

		m_bOnSend = false;
		m_oSendParam = null;

		m_oParam = null;
		m_lParam = 0;

		m_lLastSendTick = 0;
		m_lLastRecvTick = 0;
		m_lLastSendMM = 0;
		m_lLastRecvMM = 0;

		m_bRemoved = false;


		m_oSendingNext = null;
		m_nSendingNextID = 0;
		m_seqNext = 0;
		m_seqNextSend = 0;
		m_seqUnack = 0;
		// 572 is the same default MTU that accept and connect pass on.
		m_nMSS = 572 - (28 + SGRudpHeader.getSize());

		m_srtt = 0.0;
		m_rttvar = 750;
		m_rto = 3000;
		m_rtt = 3000;

		m_nRexmtCnt = 0;
		m_lCwnd = 4 * m_nMSS;
		m_lSsthresh = Integer.MAX_VALUE;
		m_lSendWnd = 65536;
		m_lAdvSendWnd = 65536;

		m_seqRecvUserNext = 0;
		m_seqRecvNext = 0;
		m_lAdvRecvWnd = 65536;

		m_lRecvWnd = 65536;
		m_seqUpdateWnd = 0;
		for (int index = 0; index < SGRudpTypes.TM_TYPE.TM_MAX.ordinal(); index++) {
			m_arrTM[index] = new SGRudpTIMER();
		}
		for (int i = 0; i < SGRudpTypes.TM_TYPE.TM_MAX.ordinal(); i++) {
			m_arrTM[i].bEnable = false;
		}
		m_lSend = 0;
		m_lSending = 0;

		m_seqIss = 0;
		m_seqIrs = -1;

		m_lAcksPerTimeout = 0;
		m_lSendPerTimeout = 0;
		m_seqRexmtSend = m_seqNextSend;
		m_bNoRecover = true;

		m_nMTU = 0;

		m_nRecvBuf = 0;

		m_i64RealSendTotal = new SGInt64();
		m_i64AckRecvTotal = new SGInt64();
		m_sbRbuf = new SGRudpSOCKETBUF();

		m_dbg = new debug_param();

		m_lstInPacket = new ArrayList<SGRudpInPacket>();
		m_lstInPacketToUser = new ArrayList<SGRudpInPacket>();
		m_lstSACK = new ArrayList<SGSACK>();
		m_lstOutPacket = new ArrayList<SGRudpOutPacket>();
	}

	/**
	 * Empties the four queues; counters, sequences and windows are left as they are.
	 */
	public void uninit() {
		m_lstInPacket.clear();
		m_lstInPacketToUser.clear();
		m_lstSACK.clear();
		m_lstOutPacket.clear();
	}

	@Override
	public boolean accept(SGUByte channel) {
		return accept(channel, 0, 572, 65536);
	}

	@Override
	public boolean accept(SGUByte channel, int backlog, int mtu, int recvBufferSize) {
		// Any result other than -1 from AcceptImp counts as success.
		long nRet = m_RudpMgr.AcceptImp(channel, null, 0, backlog, mtu, recvBufferSize);
		if (nRet != (-1)) {
			return true;
		}
		return false;
	}

	/**
	 * Prepares a session for a peer heard on a listening channel: status LISTEN, the channel from
	 * the header, the peer's address, and both ticks set to lTick so OnUnrecv's 75 s limit starts
	 * now. It registers the 50 ms repeating tick timer; the peer's SYN is then taken by
	 * DoInPacket's LISTEN branch.
	 */
	public boolean accept(SGRudpAddrT RemoteAddr, long hRudp, SGRudpHeader hdr, long lTick) {

		SetStatus("RUDP", SGRudpTypes.RUDP_STATUS.SS_LISTEN);
		m_ChannelId = hdr.ucChannelId;

		m_addrForeign.set(RemoteAddr, m_ChannelId);
		m_hRudp = hRudp;
		m_lLastSendTick = lTick;
		m_lLastRecvTick = lTick;
		System.out.println("LastRecvTick=" + m_lLastRecvTick);
		m_RudpMgr.SetSocketPrivateTimer(hRudp, RUDP_ENENT.RUDP_EVENT_TICK.ordinal(), 50, 0, false);
		System.out.println("Accept h=" + hRudp);
		return true;
	}

	@Override
	public boolean close() {
		return m_RudpMgr.CloseImp(m_hRudp);
	}

	@Override
	public boolean connect(SGRudpAddrT remote, SGUByte channel) {
		return connect(remote, channel, 572, 65536);
	}

	@Override
	public boolean connect(SGRudpAddrT remote, SGUByte channel, int mtu, int recvBufferSize) {
		// Any result other than -1 from ConnectImp counts as success.
		long nRet = m_RudpMgr.ConnectImp(remote, channel, null, 0, mtu, recvBufferSize);
		if (nRet != (-1)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean send(byte[] buffer, int offset, int len, Object oSendParam) {
		return send(buffer, offset, len, true, oSendParam);
	}

	@Override
	public boolean send(byte[] buffer, int offset, int len, boolean push, Object oSendParam) {
		return m_RudpMgr.SendImp(m_hRudp, buffer, offset, len, push, oSendParam);

	}

	@Override
	public boolean containsAttribute(Object key) {
		return false;
	}

	@Override
	public Object getAttribute(Object key) {
		return null;
	}

	@Override
	public boolean setHandler(SGRudpHandler h) {
		m_Handler = h;
		return false;
	}

	@Override
	public SGRudpHandler getHandler() {
		return m_Handler;
	}

	public void setId(long hRudp) {
		m_hRudp = hRudp;
	}

	@Override
	public int getId() {
		return (int) m_hRudp;
	}

	@Override
	public SGRudpService getService() {
		return m_RudpMgr;
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	@Override
	public boolean isClosed() {
		return false;
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public boolean setTimer(int event, int milliseconds, Object data, boolean oneShot) {
		return m_RudpMgr.SetTime(this, event, milliseconds, data, oneShot);
	}

	@Override
	public boolean setUnrecvTimer(int milliseconds) {
		return m_RudpMgr.SetUnrecvTimerImp(m_hRudp, milliseconds);
	}

	@Override
	public boolean setUnsendTimer(int milliseconds) {
		return m_RudpMgr.SetUnsendTimerImp(m_hRudp, milliseconds);
	}

	@Override
	public boolean killTimer(int event) {
		return m_RudpMgr.KillTimer(m_hRudp, event);
	}

	@Override
	public boolean killUnrecvTimer() {
		return m_RudpMgr.KillUnrecvTimerImp(m_hRudp);
	}

	@Override
	public boolean killUnsendTimer() {
		return m_RudpMgr.KillUnsendTimerImp(m_hRudp);
	}

	@Override
	public boolean postReceive(int noticeLen) {
		return m_RudpMgr.PostReceiveImp(m_hRudp, noticeLen);
	}

	@Override
	public Object removeAttribute(Object key) {
		return null;
	}

	@Override
	public Object setAttribute(Object key, Object value) {
		return null;
	}


	public int GetMTU() {
		return m_nMTU;
	}

	public int GetRecvBuf() {
		return m_nRecvBuf;
	}

	public void SetOParam(Object oParam) {
		m_oParam = oParam;
	}

	public void SetLParam(long lParam) {
		m_lParam = lParam;
	}

	/**
	 * Copies the two user parameters into element 0 of the caller's arrays, which must each hold
	 * at least one element.
	 */
	public void GetParam(Object[] oParam, long[] lParam) {

		oParam[0] = m_oParam;
		lParam[0] = m_lParam;
	}

	public SGRudpTypes.RUDP_STATUS GetStatus() {
		return m_eStatus;
	}

	public Object GetSendParam() {
		return m_oSendParam;
	}

	public long GetLastSendMM() {
		return m_lLastSendMM;
	}

	public void SetLastSendMM(long lVal) {
		m_lLastSendMM = lVal;
	}

	public long GetLastRecvMM() {
		return m_lLastRecvMM;
	}

	public void SetLastRecvMM(long lVal) {
		m_lLastRecvMM = lVal;
	}

	public boolean IsRemoved() {
		return m_bRemoved;
	}

	public void SetRemoved(boolean bRemoved) {
		m_bRemoved = bRemoved;
	}

	public SGRudpCSockAddr GetForeignAddr() {
		return m_addrForeign;
	}

	/**
	 * Turns the sent and acked payload totals into a loss fraction through integer division: 1000
	 * sent and 900 acked give 1000 / 100 = 10 and a rate of 0.1. It returns 0 when the sent total
	 * does not exceed the acked total.
	 */
	public float GetLossRate() {

		if (m_i64RealSendTotal.valueOfInt64() > m_i64AckRecvTotal.valueOfInt64()) {
			long lUnAck = m_i64RealSendTotal.valueOfInt64()
					/ (m_i64RealSendTotal.valueOfInt64() - m_i64AckRecvTotal.valueOfInt64());

			return 1.0f / lUnAck;
		}

		return 0;
	}

	/**
	 * Runs the retransmit, probe and idle checks, then the receive-timeout and keepalive checks;
	 * each tests its own flag or elapsed time before acting.
	 */
	public void OnTimer() {
		OnRexmt();
		OnWinProbe();
		OnIdle();

		OnUnrecv();
		OnUnsend();

	}

	/**
	 * Handles one incoming packet according to m_eStatus. In ESTABLISHED and FIN_WAIT_1 it updates
	 * the send window, then the ack, then the payload; the handshake states check SYN, version and
	 * ack numbers; the closing states still take data, FIN and acks. A header-only FIN in
	 * ESTABLISHED or FIN_WAIT_1 reaches the block at the end.
	 */
	public void DoInPacket(SGRudpInPacket PacketRef) {

		SGRudpHeader hdr = PacketRef.hdr;

		{
			// The tests in this block only log the handshake and close flags; they change no
			// state.
			if ((hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_SYN.value()) > 0) {
				if ((hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_ACK.value()) > 0) {
					System.out.println("SYN|ACK");
				} else {
					System.out.println("SYN");
				}
			} else if ((hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_FIN.value()) > 0) {
				if ((hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_ACK.value()) > 0) {
					System.out.println("FIN|ACK");
				} else {
					System.out.println("FIN");
				}
			}

		}


		// UpdateSendWnd must run before DoAck: it records the ack that carried a window raise in
		// m_seqUpdateWnd, which keeps DoAck(long) from shrinking the new window. This branch does
		// not return, so the later branches test m_eStatus again after DoAck or DoData may have
		// changed it.
		if (m_eStatus == SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED
				|| m_eStatus == SGRudpTypes.RUDP_STATUS.SS_FIN_WAIT_1) {
			UpdateSendWnd(hdr);

			if ((hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_ACK.value()) > 0) {
				// A packet with no payload counts as a pure ack, which DoAck may treat as a
				// duplicate.
				DoAck(PacketRef, PacketRef.nLen == SGRudpHeader.getSize());
			}

			// SACK packets carry SACK blocks rather than user data; a header-only FIN skips this
			// and is taken by the block at the end.
			if ((hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_SACK.value()) == 0
					&& PacketRef.nLen > SGRudpHeader.getSize()) {
				DoData(hdr, PacketRef);
				if (PacketRef == null) {
					return;
				}
			}
		}

		// Only a SYN carrying a VER_1 SYN record opens the connection; anything else is dropped
		// and traced.
		if (m_eStatus == SGRudpTypes.RUDP_STATUS.SS_LISTEN) {
			if ((hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_SYN.value()) == 0) {
				m_RudpMgr.trace_failed();
				System.out.println("trace_failed=1");
				return;
			}

			if (!CheckVer(PacketRef)) {
				m_RudpMgr.trace_failed();
				System.out.println("trace_failed=2");
				return;
			}

			m_seqIrs = hdr.seqSeq;
			// The peer's SYN record takes SGRudpSYN.getSize() sequence numbers, so its in-order
			// data starts right after it.
			m_seqRecvNext = m_seqIrs + SGRudpSYN.getSize();
			m_seqRecvUserNext = m_seqRecvNext;

			m_lAdvSendWnd = SGRudpCommonMethod.RUDP_WIN_TO_BYTE(hdr.winRecv);

			// The SYN's window sets both the current send limit and the m_lSendWnd cap on m_lCwnd.
			m_seqUpdateWnd = m_seqIrs;
			m_lSendWnd = m_lAdvSendWnd;

			SetStatus("RUDP", SGRudpTypes.RUDP_STATUS.SS_SYN_RCVD_PASSIVE);
			// SendSyn queues the SYN|ACK in m_lstOutPacket, where the ack that ends the handshake
			// removes it.
			SendSyn(true);

			return;
		}

		// An active open needs a SYN; if it also carries ACK, the ack must cover exactly our SYN,
		// which ends at m_seqNextSend.
		if (m_eStatus == SGRudpTypes.RUDP_STATUS.SS_SYN_SENT) {
			if ((hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_SYN.value()) == 0) {
				m_RudpMgr.trace_failed();
				System.out.println("trace_failed=3");
				return;
			}

			if (!CheckVer(PacketRef)) {
				m_RudpMgr.trace_failed();
				System.out.println("trace_failed=4");
				return;
			}

			if ((hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_ACK.value()) > 0) {
				if (hdr.seqAck != m_seqNextSend) {
					m_RudpMgr.trace_failed();
					System.out.println("trace_failed=5");
					return;
				}
			}

			m_seqIrs = hdr.seqSeq;
			m_seqRecvNext = m_seqIrs + SGRudpSYN.getSize();
			m_seqRecvUserNext = m_seqRecvNext;

			m_lAdvSendWnd = SGRudpCommonMethod.RUDP_WIN_TO_BYTE(hdr.winRecv);
			m_seqUpdateWnd = m_seqIrs;
			m_lSendWnd = m_lAdvSendWnd;

			// A SYN without ACK means both sides opened at once: our queued SYN becomes SYN|ACK
			// with the new ack and is resent, and the peer's ACK finishes the handshake in the
			// SYN_RCVD branch.
			if ((hdr.ucFlags.valueOfUByte() & (SGRudpTypes.RUDPControlFlags.CF_SYN.value()
					| SGRudpTypes.RUDPControlFlags.CF_ACK.value())) == SGRudpTypes.RUDPControlFlags.CF_SYN.value()) {
				SetStatus("RUDP", SGRudpTypes.RUDP_STATUS.SS_SYN_RCVD_ACTIVE);
				m_lstOutPacket.get(0).hdr.ucFlags = new SGUByte(((byte) (m_lstOutPacket.get(0).hdr.ucFlags
						.valueOfUByte() | SGRudpTypes.RUDPControlFlags.CF_ACK.value())));
				m_lstOutPacket.get(0).hdr.seqAck = m_seqRecvNext;
				SGAssert.isTrue(m_lstOutPacket.size() == 1);
				SocketSendPacket(m_lstOutPacket.get(0));
				return;
			} else {
				// A SYN|ACK for our SYN: the SYN leaves the queue and m_seqUnack moves past its
				// record, while the asserts check that it was the only packet and nothing else is
				// in flight.
				SetStatus("RUDP", SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED);

				SGRudpOutPacket Packet = m_lstOutPacket.remove(0);
				SGAssert.isTrue((Packet.hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_SYN
						.value()) > 0);
				SGAssert.isTrue(Packet.ulDataLen == SGRudpSYN.getSize());
				SGAssert.isTrue(Packet.hdr.seqSeq == m_seqUnack);
				SGAssert.isTrue(m_lstOutPacket.size() == 0);

				// SocketSendPacket added the SYN's length to m_lSend on its first send; removing
				// it brings the count back to 0.
				m_lSend -= Packet.ulDataLen;
				SGAssert.isTrue(m_lSending == 0);
				SGAssert.isTrue(m_lSend == 0);

				m_nRexmtCnt = 0;
				m_seqUnack += Packet.ulDataLen;
				Packet = null;

				if (m_seqUnack == m_seqNextSend) {
					DisableTimer(TM_TYPE.TM_REXMT.ordinal());
					System.out.println("trace_failed=6 " + " TM_REXMT is Disabled");
				}

				// This ACK is not queued; if it is lost, the peer's repeated SYN|ACK is taken as
				// old data in ESTABLISHED and DoData acks it again.
				SocketSendACK();
				OnRudpConnect(SGRudpError.RUDP_E_SUCCESS);
				return;
			}
		}

		// The handshake's last step, both for the answering side and for the simultaneous-open
		// side.
		if (m_eStatus == SGRudpTypes.RUDP_STATUS.SS_SYN_RCVD_PASSIVE
				|| m_eStatus == SGRudpTypes.RUDP_STATUS.SS_SYN_RCVD_ACTIVE) {
			if ((hdr.ucFlags.valueOfUByte() & (SGRudpTypes.RUDPControlFlags.CF_SYN.value()
					| SGRudpTypes.RUDPControlFlags.CF_ACK.value())) == SGRudpTypes.RUDPControlFlags.CF_SYN.value()) {
				// A plain SYN repeating the peer's initial sequence means our SYN|ACK was lost, so
				// the queued one is resent; any other SYN is ignored.
				if (!CheckVer(PacketRef)) {
					m_RudpMgr.trace_failed();
					System.out.println("trace_failed=7");
					return;
				}

				SGAssert.isTrue(PacketRef.nDataLen == SGRudpSYN.getSize());

				if (hdr.seqSeq == m_seqIrs) {
					SGAssert.isTrue(m_lstOutPacket.size() == 1);
					SocketSendPacket(m_lstOutPacket.get(0));
					m_RudpMgr.trace_failed();
					System.out.println("trace_failed=8");
				}
				return;
			}

			// Accepts a packet that acks exactly our SYN or SYN|ACK; if it carries SYN its
			// sequence must be the peer's initial one, otherwise it must be the next expected data
			// sequence, which with m_seqIrs 0 is 0 + SGRudpSYN.getSize().
			if ((hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_ACK.value()) != 0
					&& hdr.seqAck == m_seqNextSend && ((hdr.ucFlags.valueOfUByte()
							& SGRudpTypes.RUDPControlFlags.CF_SYN.value()) <= 0 || hdr.seqSeq == m_seqIrs)
					&& ((hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_SYN.value()) > 0
							|| hdr.seqSeq == m_seqRecvNext)) {
				SGRudpOutPacket Packet = m_lstOutPacket.remove(0);
				SGAssert.isTrue(Packet.hdr.seqSeq == m_seqUnack);
				SGAssert.isTrue(Packet.ulDataLen == SGRudpSYN.getSize());
				SGAssert.isTrue(Packet.hdr.seqSeq == m_seqUnack);
				SGAssert.isTrue(m_lstOutPacket.size() == 0);

				m_lSend -= Packet.ulDataLen;
				SGAssert.isTrue(m_lSend == 0);

				SGAssert.isTrue(m_lSending == 0);

				m_seqUnack += Packet.ulDataLen;
				m_nRexmtCnt = 0;
				Packet = null;

				if (m_seqUnack == m_seqNextSend) {
					DisableTimer(TM_TYPE.TM_REXMT.ordinal());
					System.out.println("trace_failed=10 TM_REXMT is Disabled");
				}

				// SYN_RCVD_ACTIVE comes from an active open and reports a connect;
				// SYN_RCVD_PASSIVE comes from LISTEN and reports an accept.
				if (m_eStatus == SGRudpTypes.RUDP_STATUS.SS_SYN_RCVD_ACTIVE) {
					OnRudpConnect(SGRudpError.RUDP_E_SUCCESS);
				} else if (m_eStatus == SGRudpTypes.RUDP_STATUS.SS_SYN_RCVD_PASSIVE) {
					OnRudpAccept(SGRudpError.RUDP_E_SUCCESS);
				} else {
					SGAssert.isTrue(false);
				}

				SetStatus("RUDP", SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED);
				return;
			}

			// Any other packet during the handshake is dropped and traced.
			m_RudpMgr.trace_failed();
			System.out.println("trace_failed=9");
			return;
		}

		// Our FIN has been acked, so only the peer's data and FIN matter; acks are not processed
		// here.
		if (m_eStatus == SGRudpTypes.RUDP_STATUS.SS_FIN_WAIT_2) {
			UpdateSendWnd(hdr);

			if (PacketRef.nLen - SGRudpHeader.getSize() > 0
					|| (PacketRef.hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_FIN.value()) > 0) {
				DoData(hdr, PacketRef);
				if (PacketRef == null) {
					return;
				}
			}
			return;
		}

		// Data and FIN go first, then the ack, whose DoAck(long) moves CLOSING to TIME_WAIT once
		// the queue empties.
		if (m_eStatus == SGRudpTypes.RUDP_STATUS.SS_CLOSING) {
			UpdateSendWnd(hdr);

			if (PacketRef.nLen - SGRudpHeader.getSize() > 0
					|| (PacketRef.hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_FIN.value()) > 0) {
				DoData(hdr, PacketRef);
				if (PacketRef == null) {
					return;
				}
			}

			if ((hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_ACK.value()) > 0) {
				DoAck(PacketRef, PacketRef.nLen == SGRudpHeader.getSize());
			}
			return;
		}

		// Every packet in TIME_WAIT is acked, so a peer that resends its FIN gets our ack again.
		if (m_eStatus == SGRudpTypes.RUDP_STATUS.SS_TIME_WAIT) {
			UpdateSendWnd(hdr);

			if (PacketRef.nLen - SGRudpHeader.getSize() > 0
					|| (PacketRef.hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_FIN.value()) > 0) {
				DoData(hdr, PacketRef);
				if (PacketRef == null) {
					return;
				}
			}

			SocketSendACK();
			return;
		}

		// A late payload or FIN is still taken before the ack is checked.
		if (m_eStatus == SGRudpTypes.RUDP_STATUS.SS_LAST_ACK) {
			UpdateSendWnd(hdr);

			if (PacketRef.nLen - SGRudpHeader.getSize() > 0
					|| (PacketRef.hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_FIN.value()) > 0) {
				DoData(hdr, PacketRef);
				if (PacketRef == null) {
					return;
				}
			}

			if ((hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_ACK.value()) > 0) {
				DoAck(PacketRef, PacketRef.nLen == SGRudpHeader.getSize());
				// Our FIN takes no sequence space, so an ack of everything sent is its ack.
				if (hdr.seqAck == m_seqNextSend) {
					SetStatus("RUDP", SGRudpTypes.RUDP_STATUS.SS_TIME_WAIT);
					SetTimeWait(SGRudpTypes.WAIT_TYPE.WAIT_REMOVE);
				}
			}
			return;
		}

		{
			// Handles a header-only FIN that exactly matches both sequence points. In ESTABLISHED
			// it is acked and reported as a remote disconnect, like a FIN with a payload in DoData.
			// In FIN_WAIT_1 it is the peer's FIN after ours: it is acked and this side is removed.
			if ((PacketRef.hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_FIN.value()) > 0) {
				UpdateSendWnd(hdr);

				if (m_eStatus == SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED && hdr.seqSeq == m_seqRecvNext
						&& hdr.seqAck == m_seqNextSend) {
					HandleInPacket(PacketRef);
					return;
				}
				if (m_eStatus == SGRudpTypes.RUDP_STATUS.SS_FIN_WAIT_1 && hdr.seqSeq == m_seqRecvNext) {
					SocketSendACK();
					SetStatus("RUDP", SGRudpTypes.RUDP_STATUS.SS_TIME_WAIT);
					SetTimeWait(SGRudpTypes.WAIT_TYPE.WAIT_REMOVE);
					return;
				}
			}
			return;

		}
	}

	/**
	 * Marks a packet's payload as moved to the user buffer and may send a window update. A bare
	 * ACK goes out when the last advertised window fell below a quarter of m_lRecvWnd and
	 * unconsumed plus advertised bytes are at most half of it: with 65536, 10000 advertised and
	 * 5000 unconsumed, 15000 <= 32768 and the ack is sent.
	 */
	public void OnUserRecv(SGRudpInPacket Packet) {
		m_seqRecvUserNext += Packet.nDataLen;
		SGAssert.isTrue(SEQ_LE(m_seqRecvUserNext, m_seqRecvNext));
		Packet = null;

		if (m_lAdvRecvWnd < m_lRecvWnd / 4) {
			if (m_seqRecvNext - m_seqRecvUserNext + m_lAdvRecvWnd <= m_lRecvWnd / 2) {
				SocketSendACK();
			}
		}
	}

	/**
	 * First half of a user read. It requires a pending notice; if m_sbRbuf holds fewer bytes, it
	 * clears m_bNoticed and returns null. Otherwise it copies the buffer descriptor into sbRbuf,
	 * empties m_sbRbuf, clears the notice, locks the buffer and returns (sbRbuf, 0, bytes held).
	 * The Long arguments are local copies, so results come back only in the returned triple.
	 */
	public SG3Pair<SGRudpSOCKETBUF, Long, Long> AsyncDoRecvStep1(SGRudpSOCKETBUF sbRbuf, Long lOffset, Long lRecv) {

		SGAssert.isTrue(m_lNoticeLen > 0);
		if (m_lNoticeLen > m_sbRbuf.lDataLen) {
			m_bNoticed = false;
			return null;
		}
		sbRbuf.operatorEquals(m_sbRbuf);
		m_lNoticeLen = 0;
		lOffset = 0l;
		lRecv = m_sbRbuf.lDataLen;
		m_sbRbuf.lDataLen = 0;
		m_bRbufLockFlag = true;
		SG3Pair<SGRudpSOCKETBUF, Long, Long> pParam = new SG3Pair<SGRudpSOCKETBUF, Long, Long>(sbRbuf, lOffset, lRecv);
		return pParam;

	}

	/**
	 * Second half of a user read: lRecv is how many bytes the user took from sbRbuf starting at
	 * lOffset. Taking all empties m_sbRbuf; taking part keeps the rest. It returns a new triple
	 * when a pending notice can be met at once, and otherwise releases the lock and returns null.
	 */
	public SG3Pair<SGRudpSOCKETBUF, Long, Long> AsyncDoRecvStep2(SGRudpSOCKETBUF sbRbuf, Long lOffset, Long lRecv) {
		boolean bRestart = false;
		long lLeft = sbRbuf.lDataLen - lOffset;
		SG3Pair<SGRudpSOCKETBUF, Long, Long> pParam = null;
		if (lRecv == lLeft) {
			m_sbRbuf.lDataLen = 0;
			if (m_lNoticeLen == 0 && m_lstInPacketToUser.size() == 0)
			{
				m_bNoticed = false;
				m_bRbufLockFlag = false;
				return pParam;
			}
			bRestart = true;
		} else if (lRecv < lLeft) {
			lOffset += lRecv;
			lRecv = sbRbuf.lDataLen - lOffset;

			if (m_lNoticeLen > 0 && lRecv >= m_lNoticeLen) {
				m_lNoticeLen = 0;
				pParam = new SG3Pair<SGRudpSOCKETBUF, Long, Long>(sbRbuf, lOffset, lRecv);
				return pParam;
			}

			// Otherwise m_sbRbuf is rebuilt by my_realloc from the remaining bytes, sized to at
			// least the pending notice, with its length set to them and offset 0.
			m_sbRbuf.lBufLen = (int) SGRudpCommonMethod.max(m_lNoticeLen, lRecv);
			m_sbRbuf.Buf = SGRudpCommonMethod.my_realloc((int) m_sbRbuf.lBufLen, m_sbRbuf.Buf, 0, 0,
					m_sbRbuf.Buf, (int) lOffset.longValue(), (int) lRecv.longValue());
			m_sbRbuf.lDataLen = (int) lRecv.longValue();
			m_sbRbuf.lOffset = 0;
			if (m_lNoticeLen > 0 || m_lstInPacketToUser.size() > 0)
			{
				bRestart = true;
			}
		} else {
			SGAssert.isTrue(false);
		}


		// While the buffer was locked, arriving data went to m_lstInPacketToUser. That data is now
		// drained in order until the notice length is met. If the queue runs dry first, the lock
		// is released and null is returned. With no notice pending, all of it is drained into the
		// buffer, where the next postReceive finds it.
		if (bRestart) {
			while (true) {
				if (m_lstInPacketToUser.size() <= 0) {
					m_bNoticed = false;
					m_bRbufLockFlag = false;
					return pParam;
				}

				SGRudpInPacket Packet = m_lstInPacketToUser.remove(0);

				byte[] recvbuf = Packet.data;
				int recvlen = Packet.nLen - SGRudpHeader.getSize();

				long lNoticeLen = m_lNoticeLen;
				long lAllRecvLen = m_sbRbuf.lDataLen + recvlen;

				SGAssert.isTrue(recvbuf != null && recvlen > 0);

				m_sbRbuf.Buf = SGRudpCommonMethod.my_realloc((int) lNoticeLen, m_sbRbuf.Buf, 0,
						(int) m_sbRbuf.lDataLen, recvbuf, SGRudpHeader.getSize(), recvlen);

				m_sbRbuf.lBufLen = (int) SGRudpCommonMethod.max(lNoticeLen, lAllRecvLen);
				m_sbRbuf.lDataLen = (int) lAllRecvLen;
				m_sbRbuf.lOffset = 0;
				OnUserRecv(Packet);
				// Draining stops once the notice is met; later packets stay queued for the next
				// round.
				if (lNoticeLen > 0 && lAllRecvLen >= lNoticeLen) {
					break;
				}
			}
			// The refilled buffer goes back as a fresh triple with the notice cleared and the lock
			// still held.
			sbRbuf.operatorEquals(m_sbRbuf);
			lOffset = 0l;
			lRecv = m_sbRbuf.lDataLen;
			m_lNoticeLen = 0;

			pParam = new SG3Pair<SGRudpSOCKETBUF, Long, Long>(sbRbuf, lOffset, lRecv);
			return pParam;
		}
		// Reached after a partial take with no notice or queued data left: the lock is released
		// and no triple is returned.
		m_bNoticed = false;
		m_bRbufLockFlag = false;
		return pParam;
	}

	/**
	 * Validates the SYN record that follows the header: the payload must be exactly
	 * SGRudpSYN.getSize() bytes and carry version VER_1. Callers must pass a packet with CF_SYN
	 * set, as the assert checks; the record is read from offset nLen - nDataLen.
	 */
	public static boolean CheckVer(SGRudpInPacket Packet) {
		SGAssert.isTrue((Packet.hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_SYN
				.value()) == SGRudpTypes.RUDPControlFlags.CF_SYN.value());
		if (Packet.nDataLen != SGRudpSYN.getSize()) {
			return false;
		}
		SGRudpSYN Syn = new SGRudpSYN(Packet.data, Packet.nLen - Packet.nDataLen, Packet.nDataLen);
		System.out.println("Version " + Syn.nVer + " " + Syn.lCodeVer);
		if (Syn.nVer == SGRudpTypes.VER.VER_1.value()) {
			return true;
		}
		return false;
	}

	/**
	 * True while queued-but-unacked bytes stay below the peer's window. The test is made before
	 * bytes are added, so with a 65536 window and 60000 queued a further 10000-byte send is still
	 * taken whole.
	 */
	private boolean CanAdd() {
		boolean bRet = false;
		SGAssert.isTrue(SEQ_GE(m_seqNext, m_seqUnack));
		long lSended = m_seqNext - m_seqUnack;
		if (lSended < m_lAdvSendWnd) {
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Accepts a sequence below the right edge of the last advertised receive window; DoData acks
	 * and drops data at or past it.
	 */
	private boolean CanRecv(long lSeq) {
		if (SGRudpCommonMethod.SEQ_LT(lSeq, m_seqRecvNext + m_lAdvRecvWnd)) {
			return true;
		} else {
			System.out.println("> Upper " + m_seqRecvNext + m_lAdvRecvWnd);
		}
		return false;
	}

	/**
	 * Limits each call to two segments' worth of bytes.
	 */
	private boolean SendPacket() {
		return TrySendPacket(2 * m_nMSS);
	}

	/**
	 * Walks the queue from m_oSendingNext, sending packets while each fits inside the peer's
	 * window edge and within the smaller of the free congestion window and lBurst. Packets resent
	 * less than one RTO ago are stepped over without sending or using the allowance. It stops
	 * early when the queue is empty, m_lCwnd is used up or a probe runs; each return after the
	 * walk starts posts OnRudpSend if a send waits and CanAdd allows it. It returns false when it
	 * stops early or on a packet that does not fit or fails to send.
	 */
	private boolean TrySendPacket(long lBurst) {
		SGAssert.isTrue(m_oSendingNext != null);
		int nCnt = m_lstOutPacket.size();
		if (nCnt <= 0) {
			return false;
		}

		if (m_lSending >= m_lCwnd) {
			return false;
		}

		if (m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].bEnable) {
			return false;
		}

		// With m_lCwnd 4000, 1000 in flight and a burst of 1000, lCanSend is 1000, so two 500-byte
		// packets go and a third ends the walk.
		long lCanSend = SGRudpCommonMethod.min(m_lCwnd - m_lSending, lBurst);
		SGRudpOutPacket Packet = null;
		if (m_oSendingNext instanceof SGRudpOutPacket) {
			Packet = (SGRudpOutPacket) m_oSendingNext;
		}
		SGAssert.isTrue(m_seqUnack == m_lstOutPacket.get(0).hdr.seqSeq);
		SGAssert.isTrue(SEQ_LE(m_seqUnack, Packet.hdr.seqSeq));

		long seqRightEdge = m_seqUnack + m_lAdvSendWnd;
		boolean bRet = true;
		int nSendCnt = 0;
		long Cur = System.currentTimeMillis();

		while (m_oSendingNext != null) {
			if (m_oSendingNext instanceof SGRudpOutPacket) {
				Packet = (SGRudpOutPacket) m_oSendingNext;
			}

			if (Packet.nCnt == 0) {
				SGAssert.isTrue(Packet.hdr.seqSeq == m_seqNextSend);
			} else {
				SGAssert.isTrue(SEQ_LE(Packet.hdr.seqSeq + Packet.ulDataLen, m_seqNextSend));
			}

			// A packet that would cross seqRightEdge is held whole, never split.
			if (SEQ_GT(Packet.hdr.seqSeq + Packet.ulDataLen, seqRightEdge)) {
				bRet = false;
				if (m_bOnSend && CanAdd() && m_eStatus == SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED) {
					m_bOnSend = false;
					OnRudpSend(SGRudpError.RUDP_E_SUCCESS);
				}
				System.out.println("send cnt: " + nSendCnt);
				return bRet;
			}

			// A packet larger than the remaining allowance ends the burst.
			if (Packet.ulDataLen > lCanSend) {
				bRet = false;
				if (m_bOnSend && CanAdd() && m_eStatus == SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED) {
					m_bOnSend = false;
					OnRudpSend(SGRudpError.RUDP_E_SUCCESS);
				}
				System.out.println("send cnt: " + nSendCnt);
				return bRet;
			}

			Cur = System.currentTimeMillis();
			// A packet already sent and resent less than m_rto ago is still in flight, so it is
			// passed over.
			if (Packet.nCnt > 0 && Cur - Packet.ulLastTS < m_rto) {
				int nCurrSendingID = 0;
				nCurrSendingID = m_lstOutPacket.indexOf(m_oSendingNext);
				if (nCurrSendingID + 1 < m_lstOutPacket.size()) {
					m_nSendingNextID = nCurrSendingID + 1;
					m_oSendingNext = m_lstOutPacket.get(m_nSendingNextID);
				} else {
					m_oSendingNext = null;
				}
				continue;
			} else {
				if (!SocketSendPacket(Packet)) {
					bRet = false;
					if (m_bOnSend && CanAdd() && m_eStatus == SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED) {
						m_bOnSend = false;
						OnRudpSend(SGRudpError.RUDP_E_SUCCESS);
					}
					System.out.println("send cnt: " + nSendCnt);
					return bRet;
				}
			}

			// ulSending records the amount counted against m_lCwnd so that the ack or SACK
			// releasing the packet subtracts the same.
			m_lSending += Packet.ulDataLen;
			Packet.ulSending = Packet.ulDataLen;
			lCanSend -= Packet.ulDataLen;
			nSendCnt++;
			int nCurrSendingID = 0;
			// Stepping is by position in m_lstOutPacket, so m_oSendingNext must be an element of
			// it.
			nCurrSendingID = m_lstOutPacket.indexOf(m_oSendingNext);
			if (nCurrSendingID + 1 < m_lstOutPacket.size()) {
				m_nSendingNextID = nCurrSendingID + 1;
				m_oSendingNext = m_lstOutPacket.get(m_nSendingNextID);
			} else {
				m_oSendingNext = null;
			}
		}

		if (m_bOnSend && CanAdd() && m_eStatus == SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED) {
			m_bOnSend = false;
			OnRudpSend(SGRudpError.RUDP_E_SUCCESS);
		}
		System.out.println("send cnt: " + nSendCnt);
		return bRet;
	}

	/**
	 * Queues one packet of at most m_nMSS bytes with a copy of the payload and the given flags at
	 * sequence m_seqNext, then advances m_seqNext by its length, so a zero-length packet such as a
	 * FIN takes no sequence space. Nothing is sent here; if no packet was waiting to be walked,
	 * this one becomes m_oSendingNext and must start at m_seqNextSend.
	 */
	private boolean AddOutPacket(long lFlags, byte[] Data, int noffset, int nLen) {
		SGAssert.isTrue(nLen >= 0 && nLen <= m_nMSS);
		long lSeq = m_seqNext;

		SGRudpOutPacket OutPacket = new SGRudpOutPacket();

		OutPacket.ulDataLen = nLen;
		OutPacket.nCnt = 0;
		OutPacket.ulDupAcks = 0;
		OutPacket.seqRecover = 0;
		OutPacket.ulSending = 0;
		OutPacket.ulFirstTS = 0;
		OutPacket.hdr = new SGRudpHeader();
		OutPacket.hdr.ucFlags = new SGUByte((byte) (OutPacket.hdr.ucFlags.valueOfUByte() | lFlags));
		OutPacket.hdr.seqSeq = lSeq;
		OutPacket.hdr.ucChannelId = new SGUByte(m_ChannelId.valueOfByte());
		if (nLen > 0) {
			OutPacket.data = new byte[nLen];
			System.arraycopy(Data, noffset, OutPacket.data, 0, nLen);
		}
		m_seqNext += nLen;

		m_lstOutPacket.add(OutPacket);

		if (m_oSendingNext == null ) {
			m_oSendingNext = OutPacket;
			SGAssert.isTrue(OutPacket.hdr.seqSeq == m_seqNextSend);
		}
		return true;
	}

	/**
	 * Fills the current cumulative ack and receive window into an outgoing header that has ACK
	 * set, so every send and resend carries fresh values; GetAwnd also refreshes m_lAdvRecvWnd.
	 */
	private void UpdateIfHasAckFlag(SGRudpHeader hdr) {
		if ((hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_ACK.value()) == 0) {
			return;
		}

		hdr.seqAck = m_seqRecvNext;
		hdr.winRecv = (short) GetAwnd();
	}

	/**
	 * Called once per piece of duplicate-ack or SACK evidence against a packet. The first two only
	 * count; the third resends it and, outside recovery, starts recovery with ssthresh at three
	 * quarters of the larger of m_lCwnd and m_lSend, averaged 1:3 with an earlier ssthresh and
	 * floored at two segments. Cwnd 8000, flight 6000 and an earlier 10000 give 6000, then (6000 +
	 * 30000) / 4 = 9000. Later it is resent only when a full RTO has passed since its last send or
	 * its sequence has reached its recorded recovery point.
	 */
	private void FastRetransmit(SGRudpOutPacket Packet) {
		SGAssert.isTrue(SEQ_LT(Packet.hdr.seqSeq, m_seqNextSend));

		// ulDupAcks climbs 0, 1, 2 through the last branch; a failed resend here leaves it at 2,
		// so the next call tries again.
		if (Packet.ulDupAcks + 1 == 3L) {
			if (SocketSendPacket(Packet)) {
				if (m_bNoRecover) {
					m_bNoRecover = false;
					m_seqRecover = m_seqNextSend;
					long lSsthresh = (3 * SGRudpCommonMethod.max(m_lCwnd, m_lSend)) / 4;
					if (m_lSsthresh != Integer.MAX_VALUE)
					{
						lSsthresh = (lSsthresh + 3 * m_lSsthresh) / 4;
					}
					m_lSsthresh = SGRudpCommonMethod.max(lSsthresh, 2 * m_nMSS);
				} else if (SEQ_GT(m_seqNextSend, m_seqRecover)) {
					m_seqRecover = m_seqNextSend;
				}
				// When the head is resent, the retransmit timer restarts from that send so OnRexmt
				// does not fire on top of it.
				if (Packet.hdr.seqSeq == m_seqUnack) {
					m_arrTM[TM_TYPE.TM_REXMT.ordinal()].dwTS = Packet.ulLastTS;
				}
				Packet.ulDupAcks += 1;
				Packet.seqRecover = m_seqNextSend;
				System.out.println("Fast Transmit 1: " + Packet.hdr.seqSeq);
			}
		} else if (Packet.ulDupAcks >= 3L) {
			if ( SEQ_GE(Packet.hdr.seqSeq, Packet.seqRecover)
					|| System.currentTimeMillis() - Packet.ulLastTS >= m_rto) {
				if (SocketSendPacket(Packet)) {
					Packet.seqRecover = m_seqNextSend;
					System.out.println("Fast Transmit 2: " + Packet.hdr.seqSeq);
				}
			}
		} else {
			Packet.ulDupAcks += 1;
		}
	}

	/**
	 * Resets the send sequence to 0 and queues a SYN, or SYN|ACK when bAck is set, carrying a
	 * VER_1 SGRudpSYN record and our receive window, then sends it at once outside TrySendPacket's
	 * window checks. Unlike a FIN, the record takes SGRudpSYN.getSize() sequence numbers, which
	 * the peer's ack must cover.
	 */
	private boolean SendSyn(boolean bAck) {
		long lFlags = SGRudpTypes.RUDPControlFlags.CF_SYN.value();
		if (bAck) {
			lFlags |= SGRudpTypes.RUDPControlFlags.CF_ACK.value();
		}

		m_seqIss = 0;
		m_seqNext = m_seqIss;
		m_seqUnack = m_seqIss;
		m_seqNextSend = m_seqIss;

		SGRudpOutPacket OutPacket = new SGRudpOutPacket();
		OutPacket.hdr = new SGRudpHeader();
		OutPacket.hdr.ucFlags = new SGUByte((byte) (OutPacket.hdr.ucFlags.valueOfUByte() | lFlags));
		OutPacket.hdr.seqSeq = m_seqNext;
		OutPacket.hdr.ucChannelId = new SGUByte(m_ChannelId.valueOfByte());
		OutPacket.hdr.winRecv = (int) SGRudpCommonMethod.RUDP_BYTE_TO_WIN(m_lAdvRecvWnd);

		OutPacket.ulDataLen = SGRudpSYN.getSize();

		OutPacket.data = new byte[SGRudpSYN.getSize()];
		SGRudpSYN Syn = new SGRudpSYN();
		Syn.nVer = (short) VER.VER_1.value();
		Syn.lCodeVer = 0;
		System.arraycopy(Syn.getBytes(), 0, OutPacket.data, 0, SGRudpSYN.getSize());

		m_seqNext += SGRudpSYN.getSize();
		m_lstOutPacket.add(OutPacket);

		SocketSendPacket(OutPacket);
		return true;
	}

	/**
	 * The idle and probe timers stop before the retransmit timer starts, since EnableTimer asserts
	 * that retransmit never runs with either. The FIN|ACK is queued behind any data and goes
	 * through the normal send path, so a full window delays it.
	 */
	private boolean SendFin() {
		if (m_arrTM[TM_TYPE.TM_IDLE.ordinal()].bEnable) {
			DisableTimer(TM_TYPE.TM_IDLE.ordinal());
		}
		if (m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].bEnable) {
			DisableTimer(TM_TYPE.TM_WINPROBE.ordinal());
		}
		if (!m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable) {
			EnableTimer(TM_TYPE.TM_REXMT.ordinal());
		}

		AddOutPacket(SGRudpTypes.RUDPControlFlags.CF_FIN.value()
				| SGRudpTypes.RUDPControlFlags.CF_ACK.value(), null, 0, 0);

		SendPacket();

		return true;
	}

	/**
	 * Serializes one queued packet with a fresh ack and window, sends it and updates its
	 * bookkeeping: nCnt counts sends, ulFirstTS is stamped on the first and ulLastTS on every one.
	 * Only a first send at m_seqNextSend raises m_seqNextSend and m_lSend; a FIN adds 0, so it can
	 * go out again at the same point. It starts the retransmit timer if it is off, stopping the
	 * idle timer first, and returns false when sendto reports 0 bytes.
	 */
	private boolean SocketSendPacket(SGRudpOutPacket Packet) {
		if (Packet.nCnt == 0) {
			SGAssert.isTrue(Packet.hdr.seqSeq == m_seqNextSend);
		} else {
			SGAssert.isTrue(SEQ_LE(Packet.hdr.seqSeq + Packet.ulDataLen, m_seqNextSend));
		}

		// Nothing is sent while a window probe runs; TrySendPacket checks the same flag before
		// calling here.
		SGAssert.isTrue(!m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].bEnable);

		UpdateIfHasAckFlag(Packet.hdr);

		int nLen = SGRudpHeader.getSize() + (int) Packet.ulDataLen;
		SGMemoryStream os = new SGMemoryStream();
		os.init();
		Packet.hdr.serializeTo(os);
		os.writeBytes(Packet.data, 0, (int) Packet.ulDataLen);
		if (sendto(os.getData(), os.tell()) == 0) {
			m_RudpMgr.trace_failed();
			return false;
		}
		m_lSendPerTimeout += 1;

		System.out.println("***** SocketSendPacket " + "len=" + nLen + " sendcount=" + m_lSendPerTimeout + " time="
				+ System.currentTimeMillis());

		if (Packet.nCnt == 0) {
			Packet.ulFirstTS = System.currentTimeMillis();
			Packet.ulLastTS = Packet.ulFirstTS;
			// Dumps the queue when a first send is out of order, before the assert below stops on
			// it.
			if (Packet.hdr.seqSeq != m_seqNextSend) {
				int i = 0;
				for (int index = 0; index < m_lstOutPacket.size(); index++) {
					SGRudpOutPacket p = m_lstOutPacket.get(index);
					String strMsg = MessageFormat.format("{0} seq={1} len={2} cnt={3}", ++i, p.hdr.seqSeq, p.ulDataLen,
							p.nCnt);
					System.out.println(strMsg);
				}
				String strMsg = MessageFormat.format("failed {0} seq={1} ns={2}", "SocketSendPacket",
						Packet.hdr.seqSeq, m_seqNextSend);
				System.out.println(strMsg);
			}
			SGAssert.isTrue(Packet.hdr.seqSeq == m_seqNextSend);
		} else {
			Packet.ulLastTS = System.currentTimeMillis();
			long seqLast = Packet.hdr.seqSeq + Packet.ulDataLen;

			SGAssert.isTrue(SEQ_LE(seqLast, m_seqNextSend));
		}
		Packet.nCnt++;

		if (!m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable) {
			if (m_arrTM[TM_TYPE.TM_IDLE.ordinal()].bEnable) {
				DisableTimer(TM_TYPE.TM_IDLE.ordinal());
			}
			EnableTimer(TM_TYPE.TM_REXMT.ordinal());
		} else {
			SGAssert.isTrue(!m_arrTM[TM_TYPE.TM_IDLE.ordinal()].bEnable);
		}

		if (Packet.hdr.seqSeq == m_seqNextSend) {
			m_seqNextSend += Packet.ulDataLen;
			m_lSend += Packet.ulDataLen;
		}
		SGAssert.isTrue(SEQ_LE(Packet.hdr.seqSeq + Packet.ulDataLen, m_seqNextSend));

		return true;
	}

	/**
	 * Sends a header-only ACK with sequence m_seqNextSend; it is not queued and never resent.
	 */
	private boolean SocketSendACK() {
		SGRudpHeader hdr = new SGRudpHeader();
		hdr.ucFlags = new SGUByte(((byte) SGRudpTypes.RUDPControlFlags.CF_ACK.value()));
		hdr.ucChannelId = m_ChannelId;
		hdr.seqSeq = m_seqNextSend;

		UpdateIfHasAckFlag(hdr);
		SGMemoryStream os = new SGMemoryStream();
		os.init();
		hdr.serializeTo(os);
		if (sendto(os.getData(), os.tell()) == 0) {
			m_RudpMgr.trace_failed();
			return false;
		}

		return true;
	}

	/**
	 * Sends an ACK|SACK listing up to eight of the lowest ranges in m_lstSACK, which must not be
	 * empty; the asserts check that each range starts above m_seqRecvNext and less than 65536 past
	 * it.
	 */
	private boolean SocketSendSACK() {
		SGRudpSACK rudpsack = new SGRudpSACK();

		rudpsack.hdr = new SGRudpHeader();
		rudpsack.hdr.ucFlags = new SGUByte(((byte) (SGRudpTypes.RUDPControlFlags.CF_ACK.value() | SGRudpTypes.RUDPControlFlags.CF_SACK
				.value())));
		rudpsack.hdr.ucChannelId = new SGUByte(m_ChannelId.valueOfByte());
		rudpsack.hdr.seqSeq = m_seqNextSend;
		UpdateIfHasAckFlag(rudpsack.hdr);

		int nCnt = (int) SGRudpCommonMethod.min(8l, m_lstSACK.size());
		SGAssert.isTrue(nCnt > 0);

		rudpsack.ucCnt = new SGUByte((byte) nCnt);
		SGAssert.isTrue(SEQ_GE(rudpsack.hdr.seqAck, m_seqRecvNext));

		int index = 0;
		int i = 0;
		for (i = 0; i < nCnt; i++) {
			rudpsack.Ack[i] = m_lstSACK.get(index++);
			SGAssert.isTrue(SEQ_LT(m_seqRecvNext, rudpsack.Ack[i].seqBegin));
			SGAssert.isTrue(SEQ_LT(rudpsack.Ack[i].seqBegin, m_seqRecvNext + 65536));
		}
		SGAssert.isTrue(rudpsack.Ack[i - 1].seqBegin != 0xfdfdfdfd);
		SGAssert.isTrue(rudpsack.Ack[i - 1].seqEnd != 0xfdfdfdfd);
		SGMemoryStream os = new SGMemoryStream();
		os.init();
		rudpsack.serializeTo(os);
		if (sendto(os.getData(), os.tell()) == 0) {
			m_RudpMgr.trace_failed();
			return false;
		}
		return true;
	}

	/**
	 * Window probe: a header-only ACK|PROBE; the peer's DoAck answers with ACK|PROBEACK carrying
	 * its window, and that answer may end probing here.
	 */
	private boolean SocketSendWinProbe() {
		SGRudpHeader hdr = new SGRudpHeader();
		hdr.ucFlags = new SGUByte(((byte) (SGRudpTypes.RUDPControlFlags.CF_ACK.value() | SGRudpTypes.RUDPControlFlags.CF_PROBE
				.value())));
		hdr.ucChannelId = new SGUByte(m_ChannelId.valueOfByte());
		hdr.seqSeq = m_seqNextSend;
		hdr.seqAck = m_seqRecvNext;
		hdr.winRecv = (short) GetAwnd();
		if (sendto(hdr.getBytes(), SGRudpHeader.getSize()) == 0) {
			m_RudpMgr.trace_failed();
			return false;
		}
		m_RudpMgr.MyTrack("SocketSendWinProbe", "send WinProbe");
		return true;
	}

	/**
	 * Answer to a window probe, carrying our current receive window.
	 */
	private boolean SocketSendWinProbeAck() {
		SGRudpHeader hdr = new SGRudpHeader();
		hdr.ucFlags = new SGUByte(((byte) (SGRudpTypes.RUDPControlFlags.CF_ACK.value() | SGRudpTypes.RUDPControlFlags.CF_PROBEACK
				.value())));
		hdr.ucChannelId = new SGUByte(m_ChannelId.valueOfByte());
		hdr.seqSeq = m_seqNextSend;
		hdr.seqAck = m_seqRecvNext;
		hdr.winRecv = (short) GetAwnd();
		if (sendto(hdr.getBytes(), SGRudpHeader.getSize()) == 0) {
			m_RudpMgr.trace_failed();
			return false;
		}
		return true;
	}

	/**
	 * Keepalive, which the peer's DoAck answers with KAs; both count as received traffic, since
	 * DoAck refreshes m_lLastRecvTick before it checks their flags.
	 */
	private boolean SocketSendKA() {
		SGRudpHeader hdr = new SGRudpHeader();
		hdr.ucFlags = new SGUByte(((byte) (SGRudpTypes.RUDPControlFlags.CF_ACK.value() | SGRudpTypes.RUDPControlFlags.CF_KA
				.value())));
		hdr.ucChannelId = new SGUByte(m_ChannelId.valueOfByte());
		hdr.seqSeq = m_seqNextSend;
		hdr.seqAck = m_seqRecvNext;
		hdr.winRecv = (short) GetAwnd();
		if (sendto(hdr.getBytes(), SGRudpHeader.getSize()) == 0) {
			m_RudpMgr.trace_failed();
			return false;
		}

		m_RudpMgr.MyTrack("SocketSendKA", "send ka");
		return true;
	}

	/**
	 * Keepalive answer; DoAck only logs it on receipt.
	 */
	private boolean SocketSendKAs() {
		SGRudpHeader hdr = new SGRudpHeader();
		hdr.ucFlags = new SGUByte(((byte) (SGRudpTypes.RUDPControlFlags.CF_ACK.value() | SGRudpTypes.RUDPControlFlags.CF_KAS
				.value())));
		hdr.ucChannelId = new SGUByte(m_ChannelId.valueOfByte());
		hdr.seqSeq = m_seqNextSend;
		hdr.seqAck = m_seqRecvNext;
		hdr.winRecv = (short) GetAwnd();
		if (sendto(hdr.getBytes(), SGRudpHeader.getSize()) == 0) {
			m_RudpMgr.trace_failed();
			return false;
		}

		m_RudpMgr.MyTrack("SocketSendKAs", "send kas");
		return true;
	}

	/**
	 * Polled retransmit check. From the ESTABLISHED ordinal upward, once m_rto has passed since
	 * the timer's stamp, it counts the timeout, cuts the windows, rewinds m_oSendingNext to the
	 * queue head with in-flight counts cleared, and resends a burst. Below that ordinal only a
	 * lone SYN or FIN is resent.
	 */
	private boolean OnRexmt() {
		if (!m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable) {
			return true;
		}

		// Everything sent is acked; only a FIN, which takes no sequence space, can still be queued.
		if (m_seqUnack == m_seqNextSend) {
			m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable = false;
			return true;
		}

		long now = System.currentTimeMillis();

		if (m_eStatus.ordinal() >= RUDP_STATUS.SS_ESTABLISHED.ordinal()) {
			if ( now - m_arrTM[TM_TYPE.TM_REXMT.ordinal()].dwTS < m_rto) {
				return true;
			}

			SGAssert.isTrue(!m_arrTM[TM_TYPE.TM_IDLE.ordinal()].bEnable);
			SGAssert.isTrue(!m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].bEnable);

			m_nRexmtCnt++;

			float dRateSend = 0.0f;

			// The share of bytes sent since the last timeout that are now acked: with
			// m_seqRexmtSend 1000, m_seqUnack 1900 and m_seqNextSend 2000 it is 900 / 1000 = 0.9.
			if (m_seqRexmtSend < m_seqNextSend && m_seqRexmtSend < m_seqUnack) {
				dRateSend = (float) (m_seqUnack - m_seqRexmtSend) / (m_seqNextSend - m_seqRexmtSend);
			}

			m_seqRexmtSend = m_seqNextSend;

			// The second straight timeout enters recovery. ssthresh becomes three quarters of
			// max(m_lSend, m_lCwnd) when over 0.9 was acked and half when over 0.5, floored at
			// four segments, so a ratio of exactly 0.9 takes the half. An earlier ssthresh is
			// blended 1:3 with this; with none and a ratio up to 0.5 the max is used as is.
			if (m_nRexmtCnt == 2 && m_bNoRecover) {
				m_bNoRecover = false;
				m_seqRecover = m_seqNextSend;
				long lSsthresh = SGRudpCommonMethod.max(m_lSend, m_lCwnd);

				if (m_lSsthresh != Integer.MAX_VALUE) {
					if (dRateSend > 0.9) {
						lSsthresh = SGRudpCommonMethod.max((lSsthresh * 3) / 4, 4 * m_nMSS);
					} else if (dRateSend > 0.5) {
						lSsthresh = SGRudpCommonMethod.max((lSsthresh) / 2, 4 * m_nMSS);
					}
					m_lSsthresh = (lSsthresh + (3 * m_lSsthresh)) / 4;
				} else {
					if (dRateSend > 0.9) {
						m_lSsthresh = SGRudpCommonMethod.max((lSsthresh * 3) / 4, 4 * m_nMSS);
					} else if (dRateSend > 0.5) {
						m_lSsthresh = SGRudpCommonMethod.max(lSsthresh / 2, 4 * m_nMSS);
					} else {
						m_lSsthresh = lSsthresh;
					}
				}
			}

			// The first timeout halves m_lCwnd, floored at four segments.
			if (m_nRexmtCnt == 1) {
				m_lCwnd = SGRudpCommonMethod.max((m_lCwnd / 2), 4 * m_nMSS);
			}

			m_oSendingNext = m_lstOutPacket.get(0);
			if (m_oSendingNext == null) {
				SGAssert.isTrue(false);
				m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable = false;
				return true;
			}

			SGRudpOutPacket Packet = (SGRudpOutPacket) m_oSendingNext;

			SGAssert.isTrue(Packet.hdr.seqSeq == m_seqUnack);

			// Clearing m_lSending and each sent packet's ulSending lets the whole window be
			// resent; packets from m_seqNextSend on were never sent and already hold 0.
			m_lSending = 0;
			for (int index = 0; index < m_lstOutPacket.size(); index++) {
				SGRudpOutPacket Pack = m_lstOutPacket.get(index);
				if (Pack.hdr.seqSeq == m_seqNextSend) {
					SGAssert.isTrue(Pack.ulSending == 0);
					break;
				}
				SGAssert.isTrue(SEQ_LT(Pack.hdr.seqSeq, m_seqNextSend));
				Pack.ulSending = 0;
			}

			// From the third timeout on, each resend burst shrinks from four to two segments.
			if ( m_nRexmtCnt >= 3) {
				TrySendPacket(2 * m_nMSS);
			} else {
				TrySendPacket(4 * m_nMSS);
			}

			// The timer restarts from the head's last send, and the head's duplicate count is
			// cleared.
			SGRudpOutPacket Head = m_lstOutPacket.get(0);
			m_arrTM[TM_TYPE.TM_REXMT.ordinal()].dwTS = Head.ulLastTS;
			Head.ulDupAcks = 0;
			// m_rto doubles, up to 5000 ms, only when acks came in during the period; the
			// per-timeout counters then restart.
			if (m_lAcksPerTimeout > 0) {
				m_rto = m_rto << 1;
				if (m_rto >= 5000) {
					m_rto = 5000;
				}
			}
			m_lAcksPerTimeout = 0;
			m_lSendPerTimeout = 0;

			String strMsg = MessageFormat
					.format("rxmt seq={0} cnt={1} retry={2} cwnd={3} ssthresh={4} flight={5} sending={6} radio={7} rtt={8} rto={9} srtt={10} rttvar={11}",
							Packet.hdr.seqSeq, Packet.nCnt, m_nRexmtCnt, m_lCwnd, m_lSsthresh, m_lSending, m_lSend,
							dRateSend, m_rtt, m_rto, m_srtt, m_rttvar);
			System.out.println(strMsg);
			return true;
		}
		SGRudpOutPacket Packet = m_lstOutPacket.get(0);

		// With no data to carry, a lone SYN or FIN is resent at a fixed 200 ms rather than m_rto.
		if (m_lstOutPacket.size() == 1
				&& (Packet.hdr.ucFlags.valueOfUByte() & (SGRudpTypes.RUDPControlFlags.CF_SYN.value() | SGRudpTypes.RUDPControlFlags.CF_FIN
						.value())) > 0 && now - m_arrTM[TM_TYPE.TM_REXMT.ordinal()].dwTS >= 200) {
			m_nRexmtCnt++;
			m_arrTM[TM_TYPE.TM_REXMT.ordinal()].dwTS = System.currentTimeMillis();
			m_oSendingNext = null;
			SocketSendPacket(Packet);

			return true;
		}
		return true;
	}

	/**
	 * While probing, sends a probe once more than twice m_rto has passed since the last one.
	 */
	private boolean OnWinProbe() {
		long now = System.currentTimeMillis();
		if (m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].bEnable
				&& now - m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].dwTS > 2 * m_rto) {
			SGAssert.isTrue(!m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable);
			SocketSendWinProbe();
			m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].dwTS = now;
		}
		return true;
	}

	/**
	 * After more than 16 RTOs with the idle timer running, m_lCwnd falls back to four segments;
	 * with m_rto 300 that happens after 4800 ms.
	 */
	private void OnIdle() {
		long Cur = System.currentTimeMillis();
		if ( m_arrTM[TM_TYPE.TM_IDLE.ordinal()].bEnable
				&& Cur - m_arrTM[TM_TYPE.TM_IDLE.ordinal()].dwTS > 16 * (long) m_rto) {
			SGAssert.isTrue(!m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable
					&& !m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].bEnable);
			System.out.println("Idle");
			m_lCwnd = 4 * m_nMSS;
			DisableTimer(TM_TYPE.TM_IDLE.ordinal());
		}
	}

	/**
	 * Sends a keepalive when nothing has gone out for over 6 s in ESTABLISHED with an empty queue;
	 * sendto resets m_lLastSendTick, so this repeats about every 6 s.
	 */
	private void OnUnsend() {
		long Cur = System.currentTimeMillis();
		if ( Cur - m_lLastSendTick > 6000 && m_eStatus == RUDP_STATUS.SS_ESTABLISHED
				&& m_lstOutPacket.size() == 0) {
			SocketSendKA();
		}
		return;
	}

	private void OnUnrecv() {
		long Cur = System.currentTimeMillis();
		// After 75 s without receiving, the session gives up. Established sessions report an
		// error, a connect still in its handshake reports a failed connect, and any other state
		// (an accept still in its handshake too) is removed.
		if ( Cur - m_lLastRecvTick > 75000 && m_eStatus != SS_LISTEN) {
			System.out.println("OnUnrecv");
			if (m_eStatus == SS_ESTABLISHED) {
				SetStatus("RUDP", SS_ABORTED);
				OnRudpError(SGRudpError.RUDP_E_RETRANSMIT_TIMEOUT);
			} else if (m_eStatus == SS_SYN_RCVD_ACTIVE || m_eStatus == SS_SYN_SENT) {
				SetStatus("RUDP", SS_ABORTED);
				OnRudpConnect(SGRudpError.RUDP_E_RETRANSMIT_TIMEOUT);
			} else {
				SetStatus("RUDP", SS_CLOSED);
				SetTimeWait(WAIT_TYPE.WAIT_REMOVE);
			}

			DisableTimer(TM_TYPE.TM_REXMT.ordinal());
		}
	}

	/**
	 * A SACK goes out while any out-of-order packet is held, otherwise a plain ACK.
	 */
	private void OnSendAck() {
		if (m_lstInPacket.size() == 0) {
			SocketSendACK();
		} else {
			SocketSendSACK();
		}
	}

	/**
	 * Takes a sample from the packet's last send; callers use it only for packets sent once. m_rtt
	 * keeps the raw value and the estimate uses it capped at 5000. The first sample sets srtt to
	 * it and rttvar to half; later ones move rttvar a quarter toward |srtt - sample|, then srtt an
	 * eighth toward the sample. Samples 200 then 100 give srtt 200, rttvar 100, rto 600, then
	 * rttvar 100, srtt 187.5, rto 587.
	 */
	private void UpdateRTT(SGRudpOutPacket Packet) {

		long nRTT = System.currentTimeMillis() - Packet.ulLastTS;

		m_rtt = nRTT;

		double srtt = m_srtt;
		double rttvar = m_rttvar;

		if (nRTT > 5000) {
			nRTT = 5000;
		}

		if (m_srtt == 0.0) {
			srtt = nRTT;
			rttvar = nRTT / 2.0;
		} else {
			double alpha = 0.125;
			double beta = 0.25;
			// rttvar must use the old srtt, so it is updated first.
			rttvar = (1.0 - beta) * rttvar + beta * Math.abs(srtt - nRTT);
			srtt = (1.0 - alpha) * srtt + alpha * nRTT;
		}
		m_srtt = srtt;
		m_rttvar = rttvar;

		m_rto = ComputeRto();
		if (m_rto >= 5000) {
			m_rto = 5000;
		}
	}

	/**
	 * Grows m_lCwnd for lAcked newly acked bytes: by the full amount while at or below ssthresh,
	 * otherwise by 3 * lAcked * m_nMSS / m_lCwnd, then clamps it to [4 * m_nMSS, m_lSendWnd]. With
	 * MSS 500, cwnd 10000 above ssthresh and 500 acked it grows by 75.
	 */
	private void UpdateCwnd(long lAcked) {
		if (lAcked == 0) {
			return;
		}

		if (m_lCwnd <= m_lSsthresh) {
			m_lCwnd = m_lCwnd + lAcked;
		} else {
			m_lCwnd = m_lCwnd + (3 * lAcked * m_nMSS) / m_lCwnd;
		}

		if (m_lCwnd < 4 * m_nMSS) {
			m_lCwnd = 4 * m_nMSS;
		} else if (m_lCwnd > m_lSendWnd) {
			m_lCwnd = m_lSendWnd;
		}

		String strMsg = MessageFormat
				.format("update acked={0} cwnd={1} ssthresh={2} flight={3} sending={4} advsend={5}", lAcked, m_lCwnd,
						m_lSsthresh, m_lSending, m_lSend, m_lAdvSendWnd);
		System.out.println(strMsg);
	}

	/**
	 * Takes a larger window only from an ACK that is not stale: its sequence must not be below
	 * m_seqRecvNext nor its ack below m_seqUnack. Smaller windows are ignored here; the window
	 * shrinks only in DoAck(long) as acks advance. With m_seqUnack 1000 and window 4000 (edge
	 * 5000), ack 2000 with window 2000 is ignored and DoAck leaves 3000; ack 2000 with window 5000
	 * sets 5000, which DoAck keeps because 2000 equals m_seqUpdateWnd.
	 */
	private void UpdateSendWnd(SGRudpHeader hdr) {
		if ((hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_ACK.value()) == 0) {
			return;
		}
		if (SGRudpCommonMethod.SEQ_LT(hdr.seqSeq, m_seqRecvNext)) {
			return;
		}
		if (SGRudpCommonMethod.SEQ_LT(hdr.seqAck, m_seqUnack)) {
			return;
		}

		long lNew = SGRudpCommonMethod.RUDP_WIN_TO_BYTE(hdr.winRecv);


		if (lNew <= m_lAdvSendWnd) {
			return;
		}


		m_lAdvSendWnd = lNew;
		m_seqUpdateWnd = hdr.seqAck;


		// The probe timer stops before the retransmit timer may start, as EnableTimer requires.
		if (m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].bEnable) {
			DisableTimer(TM_TYPE.TM_WINPROBE.ordinal());
			System.out.println("Disable WinProbe");
		}

		if (!m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable && m_seqUnack != m_seqNextSend) {
			EnableTimer(TM_TYPE.TM_REXMT.ordinal());
		}

		if (m_oSendingNext != null) {
			SendPacket();
		}

		if (m_eStatus == RUDP_STATUS.SS_ESTABLISHED) {
			if (m_bOnSend && CanAdd()) {
				m_bOnSend = false;
				OnRudpSend(SGRudpError.RUDP_E_SUCCESS);
			}
		}
		return;
	}

	/**
	 * After sending what is pending, posts OnRudpSend if a send waits and the window has room.
	 */
	private void TrySendPacket() {
		if (m_oSendingNext != null) {
			SendPacket();
		}
		if (m_bOnSend && CanAdd() && m_eStatus == SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED) {
			m_bOnSend = false;
			OnRudpSend(SGRudpError.RUDP_E_SUCCESS);
		}
	}

	/**
	 * With srtt 200 and rttvar 10 the result is 200 + max(40, 50) = 250.
	 */
	private int ComputeRto() {
		return (int) (m_srtt + SGRudpCommonMethod.max((long) (4.0 * m_rttvar), 50L));
	}

	/**
	 * Schedules a one-shot TIME_WAIT event with the service, 60000 ms away for WAIT_2MSL and 1 ms
	 * for WAIT_REMOVE, passing the wait type's ordinal as its data.
	 */
	private void SetTimeWait(SGRudpTypes.WAIT_TYPE eType) {
		if (eType == SGRudpTypes.WAIT_TYPE.WAIT_2MSL) {
			m_RudpMgr.SetSocketPrivateTimer(m_hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TIME_WAIT.ordinal(), 60000,
					eType.ordinal(), true);
		} else if (eType == SGRudpTypes.WAIT_TYPE.WAIT_REMOVE) {
			m_RudpMgr.SetSocketPrivateTimer(m_hRudp, SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TIME_WAIT.ordinal(), 1,
					eType.ordinal(), true);
		} else {
			SGAssert.isTrue(false);
		}
	}

	/**
	 * Records an out-of-order packet. Its range is merged into m_lstSACK, scanning from the
	 * highest range down: past a range's end it becomes a new range after it, at its end it
	 * extends it, inside it is a duplicate, and just before its start it extends it downward,
	 * joining the lower range if that closes the gap. With no fit it becomes the first range. Then
	 * it is inserted into m_lstInPacket in sequence order. Returns false for a duplicate.
	 */
	private boolean AddInPacket(SGRudpInPacket Packet) {
		int prev = 0;
		int cur = 0;
		int cur1 = 0;
		prev = m_lstSACK.size();
		while (prev > 0) {
			cur = prev;
			SGSACK sack = m_lstSACK.get(prev - 1);
			prev--;
			if (SGRudpCommonMethod.SEQ_GT(Packet.hdr.seqSeq, sack.seqEnd)) {
				SGSACK sackNew = new SGSACK();
				sackNew.seqBegin = Packet.hdr.seqSeq;
				sackNew.seqEnd = Packet.hdr.seqSeq + Packet.nDataLen;
				m_lstSACK.add(cur, sackNew);
				cur1 = cur + 1;
				break;
			} else if (Packet.hdr.seqSeq == sack.seqEnd) {
				sack.seqEnd += Packet.nDataLen;
				cur1 = cur;
				break;
			} else if (SGRudpCommonMethod.SEQ_GE(Packet.hdr.seqSeq, sack.seqBegin)) {
				SGAssert.isTrue(SGRudpCommonMethod.SEQ_LE(Packet.hdr.seqSeq + Packet.nDataLen, sack.seqEnd));
				return false;
			} else if (Packet.hdr.seqSeq + Packet.nDataLen == sack.seqBegin) {
				if (prev > 0) {
					SGSACK sackPrev = m_lstSACK.get(prev - 1);
					if (sackPrev.seqEnd == Packet.hdr.seqSeq) {
						sackPrev.seqEnd = sack.seqEnd;
						m_lstSACK.remove(cur - 1);
						cur1 = prev;
					} else {
						cur1 = cur;
						sack.seqBegin = Packet.hdr.seqSeq;
					}
				} else {
					cur1 = cur;
					sack.seqBegin = Packet.hdr.seqSeq;
				}
				break;
			}
		}

		if (cur1 == 0) {
			SGSACK sackNew = new SGSACK();
			sackNew.seqBegin = Packet.hdr.seqSeq;
			sackNew.seqEnd = Packet.hdr.seqSeq + Packet.nDataLen;
			m_lstSACK.add(0, sackNew);
		}

		SGRudpInPacket node = null;
		prev = m_lstInPacket.size();
		cur = 0;
		cur1 = 0;
		while (prev > 0) {
			cur1 = prev;
			node = m_lstInPacket.get(prev - 1);
			prev--;
			if (SGRudpCommonMethod.SEQ_LE(node.hdr.seqSeq, Packet.hdr.seqSeq)) {
				cur = cur1;
				break;
			}
		}
		// The packet goes after the last held packet whose sequence is at most its own; an equal
		// sequence is a duplicate.
		if (cur == 0) {
			m_lstInPacket.add(0, Packet);
			return true;
		} else if (Packet.hdr.seqSeq == node.hdr.seqSeq) {
			return false;
		}

		m_lstInPacket.add(cur, Packet);
		return true;
	}

	/**
	 * Free receive space: m_lRecvWnd less the bytes received but not yet moved to the user, stored
	 * in m_lAdvRecvWnd and returned in wire units from RUDP_BYTE_TO_WIN. With 65536, m_seqRecvNext
	 * 10000 and m_seqRecvUserNext 4000 it is 59536. When full it returns 0 and leaves
	 * m_lAdvRecvWnd unchanged.
	 */
	private int GetAwnd() {
		SGAssert.isTrue(SEQ_GE(m_seqRecvNext, m_seqRecvUserNext));
		if (SEQ_LE(m_lRecvWnd + m_seqRecvUserNext, m_seqRecvNext)) {
			return 0;
		}

		m_lAdvRecvWnd = m_lRecvWnd + m_seqRecvUserNext - m_seqRecvNext;
		SGAssert.isTrue(m_lAdvRecvWnd <= m_lRecvWnd);

		return (int) SGRudpCommonMethod.RUDP_BYTE_TO_WIN(m_lAdvRecvWnd);
	}

	/**
	 * Removes every queued packet that starts inside a SACK block, walking queue and blocks
	 * together in ascending order and consuming each block from its start. A removed head packet
	 * is settled after the walk through DoAck(long), so cumulative-ack handling runs once. Other
	 * removed packets leave the flight counts, give an RTT sample if sent once and grow m_lCwnd.
	 * Returns the number removed, which DoAck uses as duplicate-ack credit; SACKs reaching past
	 * m_seqNextSend are ignored.
	 */
	private int DoSACK(SGRudpSACK sack) {
		int nDeletedRet = 0;
		int index = 0;
		SGRudpOutPacket Packet = null;
		if (m_lstOutPacket.size() == 0) {
			return nDeletedRet;
		}
		SGRudpOutPacket outPacket = m_lstOutPacket.get(index);
		SGRudpOutPacket nextOutPack;
		SGRudpOutPacket curOutPack;
		SGRudpOutPacket eachOutPack;
		if (outPacket == null) {
			SGAssert.isTrue(m_lstOutPacket.size() == 0);
			return nDeletedRet;
		}

		// A block count of zero or beyond the array ends the call before any block is read.
		if (sack.Ack == null || sack.ucCnt.valueOfUByte() <= 0 || sack.ucCnt.valueOfUByte() > sack.Ack.length) {
			return nDeletedRet;
		}

		if (SEQ_GT(sack.Ack[sack.ucCnt.valueOfUByte() - 1].seqEnd, m_seqNextSend)) {
			System.out.println("sack > next send " + sack.Ack[sack.ucCnt.valueOfUByte() - 1].seqEnd + " "
					+ m_seqNextSend);
			return nDeletedRet;
		}

		boolean bIsUnack = false;
		long seqUnack = 0xffffffff;
		long lAcked = 0;

		SGAssert.isTrue(sack.Ack[sack.ucCnt.valueOfUByte() - 1].seqBegin != 0xfdfdfdfd);
		SGAssert.isTrue(sack.Ack[sack.ucCnt.valueOfUByte() - 1].seqEnd != 0xfdfdfdfd);

		for (int i = 0; i < sack.ucCnt.valueOfUByte() && index < m_lstOutPacket.size();) {
			if (SEQ_GE(sack.hdr.seqAck, sack.Ack[i].seqBegin)) {
				SGAssert.isTrue(false);
			}

			if (SEQ_LT(sack.hdr.seqAck + 65536, sack.Ack[i].seqBegin)) {
				SGAssert.isTrue(false);
			}

			if (SEQ_LT(sack.Ack[i].seqBegin, m_seqUnack - 65536)) {
				SGAssert.isTrue(false);
			}

			Packet = m_lstOutPacket.get(index);
			// A packet ending before the block is a hole the peer lacks; it stays, and the walk
			// moves on.
			if (SEQ_LT(Packet.hdr.seqSeq, sack.Ack[i].seqBegin)) {
				SGAssert.isTrue(SEQ_LE(Packet.hdr.seqSeq + Packet.ulDataLen, sack.Ack[i].seqBegin));
				index++;
				continue;
			}

			if (SEQ_GE(Packet.hdr.seqSeq, sack.Ack[i].seqEnd)) {
				i++;
				continue;
			}


			int cur = index;
			index++;
			// The following packet is taken before removal so m_oSendingNext can move to it and
			// the resend loop below knows where to stop.
			nextOutPack = index < m_lstOutPacket.size() ? m_lstOutPacket.get(index) : null;
			curOutPack = m_lstOutPacket.remove(cur);
			nDeletedRet++;
			index = cur;
			if (m_oSendingNext instanceof SGRudpOutPacket
					&& curOutPack.equals(m_oSendingNext)) {
				m_oSendingNext = nextOutPack;
			}

			SGAssert.isTrue(SEQ_LE(Packet.hdr.seqSeq + Packet.ulDataLen, m_seqNextSend));
			SGAssert.isTrue(Packet.hdr.seqSeq + Packet.ulDataLen <= sack.Ack[i].seqEnd);

			sack.Ack[i].seqBegin += Packet.ulDataLen;

			if (sack.Ack[i].seqBegin == sack.Ack[i].seqEnd) {
				i++;
			}

			if (Packet.hdr.seqSeq == m_seqUnack) {
				SGAssert.isTrue(SEQ_LE(m_seqUnack + Packet.ulDataLen, m_seqNextSend));

				bIsUnack = true;
				seqUnack = m_seqUnack + Packet.ulDataLen;
				continue;
			} else {
				SGAssert.isTrue(SEQ_GT(Packet.hdr.seqSeq, m_seqUnack));
				SGAssert.isTrue(SEQ_LT(Packet.hdr.seqSeq, m_seqNextSend));
				SGAssert.isTrue(Packet.nCnt > 0);
				m_lSend -= Packet.ulDataLen;
				lAcked += Packet.ulDataLen;
				SGAssert.isTrue(m_lSending >= Packet.ulSending);
				m_lSending -= Packet.ulSending;

				if (Packet.nCnt == 1) {
					UpdateRTT(Packet);
				}
				UpdateCwnd(Packet.ulDataLen);
			}

			// fast-retransmit every packet ahead of the one following the sacked packet
			int eachIndex = 0;
			// Each sacked packet adds one duplicate to every earlier queued packet: with 500-byte
			// packets at 0, 500, 1000, 1500 and block [1000,2000), packets 0 and 500 each reach
			// two, so the next evidence against them resends them.
			while (eachIndex < m_lstOutPacket.size()) {
				eachOutPack = m_lstOutPacket.get(eachIndex);
				if (eachOutPack.equals(nextOutPack) || SEQ_GE(eachOutPack.hdr.seqSeq, m_seqNextSend))
					break;
				FastRetransmit(eachOutPack);
				eachIndex++;
			}

			Packet = null;
		}
		if (bIsUnack) {
			SGAssert.isTrue(m_lstOutPacket.size() > 0);
			DoAck(seqUnack);
		}

		TrySendPacket();

		if (nDeletedRet > 3) {
			System.out.println("sacked cnt=" + nDeletedRet + " len=" + lAcked);
		}
		return nDeletedRet;
	}

	/**
	 * Processes the ack part of an incoming packet. Acks beyond m_seqNextSend are dropped;
	 * otherwise the receive tick is refreshed, SACK blocks are applied, probes and keepalives are
	 * answered and end the call, and the cumulative ack is handled: an advance goes to
	 * DoAck(long), a repeat counts as a duplicate only for a packet without payload, and an older
	 * ack with nothing sacked grows m_lCwnd by one segment.
	 */
	private void DoAck(SGRudpInPacket PacketRef, boolean bAckOnly) {
		SGRudpHeader hdr = PacketRef.hdr;
		m_lAcksPerTimeout += 1;

		if (SEQ_GT(hdr.seqAck, m_seqNextSend)) {
			System.out.println("failed:ack=" + hdr.seqAck + " ns=" + m_seqNextSend);
			return;
		}

		m_lLastRecvTick = System.currentTimeMillis();
		System.out.println("LastRecvTick=" + m_lLastRecvTick);
		int nSackDrop = 0;
		if ((hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_SACK.value()) > 0) {
			SGRudpSACK sack = new SGRudpSACK(PacketRef.data, PacketRef.nLen - PacketRef.nDataLen, PacketRef.nDataLen);
			sack.hdr = new SGRudpHeader(hdr);
			nSackDrop = DoSACK(sack);
		}

		if ((hdr.ucFlags.valueOfUByte() & (SGRudpTypes.RUDPControlFlags.CF_PROBE.value() | SGRudpTypes.RUDPControlFlags.CF_PROBEACK
				.value())) > 0) {
			if ((hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_PROBE.value()) > 0) {
				System.out.println("WinProbe");
				SocketSendWinProbeAck();
			} else if (m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].bEnable ) {
				System.out.println("WinProbe Ack");
				if (m_lAdvSendWnd >= m_nMSS) {
					DisableTimer(TM_TYPE.TM_WINPROBE.ordinal());
					if (m_seqUnack != m_seqNextSend) {
						EnableTimer(TM_TYPE.TM_REXMT.ordinal());
					}
					m_lSending = 0;
					int index = 0;
					SGRudpOutPacket nextPack = m_lstOutPacket.size() > 0 ? m_lstOutPacket.get(index) : null;

					m_oSendingNext = nextPack;

					SGRudpOutPacket Packet;
					while (index < m_lstOutPacket.size()) {
						Packet = m_lstOutPacket.get(index++);
						if (Packet.hdr.seqSeq == m_seqNextSend) {
							break;
						}
						SGAssert.isTrue(SEQ_LT(Packet.hdr.seqSeq, m_seqNextSend));
						Packet.ulSending = 0;
						Packet.ulDupAcks = 0;
					}
					TrySendPacket();
					return;
				}
			}
			return;
		} else if ((hdr.ucFlags.valueOfUByte() & (SGRudpTypes.RUDPControlFlags.CF_KA.value() | SGRudpTypes.RUDPControlFlags.CF_KAS
				.value())) > 0) {
			if ((hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_KA.value()) > 0) {
				System.out.println("KA");
				SocketSendKAs();
			} else {
				System.out.println("KAs");
			}
			return;
		}

		if (SEQ_GT(hdr.seqAck, m_seqUnack)) {
			DoAck(hdr.seqAck);
		} else if (hdr.seqAck == m_seqUnack) {
			// A data packet repeating the ack is only piggybacking it, not signalling a loss.
			if (!bAckOnly) {
				return;
			}

			// A lone FIN takes no sequence space and sits at m_seqNextSend, so it is not resent.
			if (m_lstOutPacket.size() > 0 && SEQ_LT(m_lstOutPacket.get(0).hdr.seqSeq, m_seqNextSend))
			{
				SGRudpOutPacket Packet = m_lstOutPacket.get(0);
				FastRetransmit(Packet);
			}
			// Each packet the SACK removed grows m_lCwnd by one segment.
			UpdateCwnd(nSackDrop * m_nMSS);

			TrySendPacket();
		} else if (nSackDrop == 0) {
			System.out.println("Ack < m_ulUnaSeq: seq=" + hdr.seqSeq + " ack=" + hdr.seqAck + " unack="
					+ m_seqUnack);
			UpdateCwnd(m_nMSS);
			TrySendPacket();
		}
		return;
	}

	/**
	 * Settles a cumulative ack: every queued packet ending at or before seqAck is dropped, with an
	 * RTT sample from those sent once and its ulSending released. Totals, flight and window are
	 * then updated. An empty queue stops the timers and moves FIN_WAIT_1, CLOSING and LAST_ACK on,
	 * returning at once. Otherwise recovery may end, m_lCwnd grows, m_seqUnack advances and more
	 * is sent; then the retransmit, probe or idle timer is set for what remains.
	 */
	private void DoAck(long seqAck) {
		m_nRexmtCnt = 0;

		SGAssert.isTrue(SEQ_LE(seqAck, m_seqNextSend));
		SGAssert.isTrue(m_lstOutPacket.size() > 0);
		SGRudpOutPacket Packet = null, nextPacket, curPacket;
		long lAcked = 0;
		int nHead;

		if (m_oSendingNext instanceof SGRudpOutPacket) {
			Packet = (SGRudpOutPacket) m_oSendingNext;
		}

		while (m_lstOutPacket.size() > 0) {
			nHead = 0;
			curPacket = null;
			nextPacket = null;
			Packet = m_lstOutPacket.get(nHead++);
			// The next packet is taken before removal so m_oSendingNext can move off a removed
			// one.
			if (nHead < m_lstOutPacket.size()) {
				nextPacket = m_lstOutPacket.get(nHead);
			}
			curPacket = Packet;
			// A FIN at seqAck takes no sequence space, so this ack does not cover it and it stays
			// queued.
			if (SEQ_GE(Packet.hdr.seqSeq, seqAck)) {
				break;
			}
			SGAssert.isTrue(SEQ_LE(Packet.hdr.seqSeq + Packet.ulDataLen, seqAck));
			m_lstOutPacket.remove(0);

			SGAssert.isTrue(SEQ_LT(Packet.hdr.seqSeq, m_seqNextSend));
			SGAssert.isTrue(Packet.nCnt > 0);

			if (Packet.nCnt == 1) {
				UpdateRTT(Packet);
			}

			lAcked += Packet.ulDataLen;
			SGAssert.isTrue(m_lSending >= Packet.ulSending);
			m_lSending -= Packet.ulSending;
			Packet = null;

			if (m_oSendingNext instanceof SGRudpOutPacket
					&& m_oSendingNext.equals(curPacket)) {
				m_oSendingNext = nextPacket;
			}
		}
		m_i64AckRecvTotal = new SGInt64(m_i64AckRecvTotal.valueOfInt64() + lAcked);

		m_lSend -= lAcked;

		// Acked bytes shrink the window unless this ack brought the window itself, which
		// UpdateSendWnd already measured from seqAck.
		if (seqAck != m_seqUpdateWnd)
		{
			long lLen = seqAck - m_seqUnack;
			if (lLen < m_lAdvSendWnd) {
				m_lAdvSendWnd -= lLen;
			} else {
				m_lAdvSendWnd = 0;
			}
		}

		if (m_lstOutPacket.size() == 0) {
			SGAssert.isTrue(m_lSend == 0);
			SGAssert.isTrue(m_lSendWnd >= m_lAdvSendWnd);
		} else {
			SGAssert.isTrue(m_lstOutPacket.get(0).hdr.seqSeq == seqAck);
		}

		if (m_lstOutPacket.size() == 0) {
			if (m_arrTM[TM_TYPE.TM_REXMT.ordinal()].bEnable) {
				DisableTimer(TM_TYPE.TM_REXMT.ordinal());
			}
			if (m_arrTM[TM_TYPE.TM_WINPROBE.ordinal()].bEnable) {
				DisableTimer(TM_TYPE.TM_WINPROBE.ordinal());
			}
			// With the queue empty, FIN_WAIT_1 waits for the peer's FIN, CLOSING waits 2MSL and
			// LAST_ACK schedules WAIT_REMOVE.
			if (m_eStatus == SGRudpTypes.RUDP_STATUS.SS_FIN_WAIT_1) {
				SetStatus("RUDP", SGRudpTypes.RUDP_STATUS.SS_FIN_WAIT_2);
				return;
			} else if (m_eStatus == SGRudpTypes.RUDP_STATUS.SS_CLOSING) {
				SetStatus("RUDP", SGRudpTypes.RUDP_STATUS.SS_TIME_WAIT);
				SetTimeWait(SGRudpTypes.WAIT_TYPE.WAIT_2MSL);
				return;
			} else if (m_eStatus == SGRudpTypes.RUDP_STATUS.SS_LAST_ACK) {
				SetStatus("RUDP", SGRudpTypes.RUDP_STATUS.SS_TIME_WAIT);
				SetTimeWait(SGRudpTypes.WAIT_TYPE.WAIT_REMOVE);
				return;
			}
		}

		// Recovery ends once the ack reaches the point recorded when it began.
		if (!m_bNoRecover && SEQ_GE(seqAck, m_seqRecover)) {
			m_bNoRecover = true;
		}
		UpdateCwnd(lAcked);
		m_seqUnack = seqAck;

		if (m_oSendingNext != null) {
			SGAssert.isTrue(m_lstOutPacket.size() > 0);
		}

		TrySendPacket();

		if (m_bOnSend && CanAdd()
				&& m_eStatus == SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED) {
			m_bOnSend = false;
			OnRudpSend(SGRudpError.RUDP_E_SUCCESS);

		}

		// Everything sent is acked: the retransmit timer stops, and a window under one segment
		// starts probing, or else an empty queue starts the idle timer.
		if (m_seqUnack == m_seqNextSend) {
			SGAssert.isTrue(m_lSend == 0);
			SGAssert.isTrue(m_lSending == 0);

			if (CanAdd()) {
				if (m_eStatus == SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED) {
					m_bOnSend = false;
					OnRudpSend(SGRudpError.RUDP_E_SUCCESS);
				}

			} else {
				if (m_lAdvSendWnd >= m_nMSS) {
					SGAssert.isTrue(m_bOnSend);
					SGAssert.isTrue(m_seqUnack != m_seqNext);
					SGAssert.isTrue(m_lstOutPacket.size() > 0);
				}
			}

			DisableTimer(SGRudpTypes.TM_TYPE.TM_REXMT.ordinal());

			if (m_lstOutPacket.size() == 0) {
				SGAssert.isTrue(m_oSendingNext == null);
			} else {
				SGAssert.isTrue(m_oSendingNext != null);
			}
			if (m_lAdvSendWnd < m_nMSS) {
				EnableTimer(SGRudpTypes.TM_TYPE.TM_WINPROBE.ordinal());
			} else if (m_lstOutPacket.size() == 0) {
				SGAssert.isTrue(m_lAdvSendWnd <= m_lSendWnd);
				EnableTimer(SGRudpTypes.TM_TYPE.TM_IDLE.ordinal());
			}
		} else if (m_lstOutPacket.size() > 0) {
			// Data is still outstanding: the head is resent if older than m_rto, and the
			// retransmit timer restarts from its last send.
			Packet = m_lstOutPacket.get(0);
			if (SEQ_LT(Packet.hdr.seqSeq, m_seqNextSend)
					&& System.currentTimeMillis() - Packet.ulLastTS >= m_rto) {
				SocketSendPacket(Packet);
			}
			m_arrTM[SGRudpTypes.TM_TYPE.TM_REXMT.ordinal()].dwTS = Packet.ulLastTS;
			if (m_bOnSend && CanAdd()
					&& m_eStatus == SGRudpTypes.RUDP_STATUS.SS_ESTABLISHED) {
				m_bOnSend = false;
				OnRudpSend(SGRudpError.RUDP_E_SUCCESS);
			}
		}
		return;
	}

	/**
	 * Handles a payload or FIN. Data below m_seqRecvNext was seen before and only prompts another
	 * ack; data beyond the advertised window is acked and dropped. In-order data advances
	 * m_seqRecvNext, is delivered, and pulls in any held packets that now follow on; out-of-order
	 * data is held by AddInPacket and answered with a SACK.
	 */
	private void DoData(SGRudpHeader hdr, SGRudpInPacket PacketRef) {
		SGRudpInPacket Packet;
		int nHead;
		boolean isDuplicatedPacket = SEQ_LT(hdr.seqSeq, m_seqRecvNext);
		m_lLastRecvTick = System.currentTimeMillis();
		System.out.println("LastRecvTick=" + m_lLastRecvTick);
		if(isDuplicatedPacket)
		{
			System.out.println("Packet Received: " + hdr.seqSeq);
			OnSendAck();
			return;
		}
		if(!CanRecv(hdr.seqSeq))
		{
			OnSendAck();
			return;
		}
		Packet=PacketRef;

		if (hdr.seqSeq == m_seqRecvNext)
		{
			m_lLastRecvMM = m_RudpMgr.m_multiTimer.GetCurrTick();

			PacketRef=null;
			// A FIN carries no payload, so m_seqRecvNext stays where it is and HandleInPacket acts
			// on the FIN.
			m_seqRecvNext += Packet.nDataLen;

			if (m_lstInPacket.size() > 0) {
				System.out.println("recv seq delayed " + hdr.seqSeq);
			}

			HandleInPacket(Packet);

			if (m_lstInPacket.size() != 0)
			{
				while (m_lstInPacket.size() > 0) {
					nHead = 0;
					Packet = m_lstInPacket.get(nHead);
					SGAssert.isTrue(Packet != null);
					SGAssert.isTrue(SEQ_GE(Packet.hdr.seqSeq, m_seqRecvNext));
					if (Packet.hdr.seqSeq != m_seqRecvNext) {
						break;
					}

					Packet = m_lstInPacket.remove(nHead);
					m_seqRecvNext += Packet.nDataLen;
					HandleInPacket(Packet);
				}
				// Draining consumes the first SACK range exactly, so it is dropped and SACKs
				// report only gaps above m_seqRecvNext.
				if (m_lstSACK.size() > 0) {
					SGSACK sack = m_lstSACK.get(0);
					if (sack.seqEnd <= m_seqRecvNext) {
						SGAssert.isTrue(sack.seqEnd == m_seqRecvNext);
						m_lstSACK.remove(0);
					}
				}

				// Sends a SACK if gaps remain, otherwise a plain ACK.
				OnSendAck();
				return;
			} else {
				SocketSendACK();
			}

		} else {
			if (!AddInPacket(Packet))
			{
				System.out.println("DuplicatedPacket: " + hdr.seqSeq);
			} else {
				PacketRef=null;
				System.out.println("May Lose Data: " + m_seqRecvNext + " Ahead: "
						+ hdr.seqSeq);
			}
			SocketSendSACK();
		}
		return;
	}

	/**
	 * Delivers one in-order packet. A FIN is acked and moves ESTABLISHED to CLOSE_WAIT with a
	 * remote-disconnect error, FIN_WAIT_1 to CLOSING, and FIN_WAIT_2 to TIME_WAIT for 2MSL.
	 * Payload is queued while the user holds the buffer; otherwise it is appended to m_sbRbuf and
	 * counted as consumed, and a notice is posted once when the buffered bytes reach a pending
	 * notice length.
	 */
	private void HandleInPacket(SGRudpInPacket Packet) {
		if ((Packet.hdr.ucFlags.valueOfUByte() & SGRudpTypes.RUDPControlFlags.CF_FIN.value()) != 0) {
			SocketSendACK();

			if (m_eStatus == RUDP_STATUS.SS_ESTABLISHED) {
				SetStatus("RUDP", SS_CLOSE_WAIT);
				Packet = null;
				OnRudpError(SGRudpError.RUDP_E_REMOTE_DISCONNECT);

			} else if (m_eStatus == RUDP_STATUS.SS_FIN_WAIT_1) {
				SetStatus("RUDP", SS_CLOSING);
				Packet = null;
			} else if (m_eStatus == RUDP_STATUS.SS_FIN_WAIT_2) {
				SetStatus("RUDP", SS_TIME_WAIT);
				SetTimeWait(WAIT_TYPE.WAIT_2MSL);
				Packet = null;
			} else {
				SGAssert.isTrue(false);
			}
			return;
		}

		SGAssert.isTrue(Packet.nLen - SGRudpHeader.getSize() > 0);

		if (m_bRbufLockFlag) {
			m_lstInPacketToUser.add(Packet);
			return;
		}

		byte[] recvbuf = Packet.data;
		int recvlen = Packet.nLen - SGRudpHeader.getSize();
		long lAllRecvLen = m_sbRbuf.lDataLen + recvlen;

		SGAssert.isTrue(recvbuf != null && recvlen > 0);

		// The payload follows the header in Packet.data, hence the source offset
		// SGRudpHeader.getSize().
		m_sbRbuf.Buf = SGRudpCommonMethod.my_realloc((int) m_lNoticeLen, m_sbRbuf.Buf, (int) m_sbRbuf.lOffset,
				(int) m_sbRbuf.lDataLen, recvbuf, SGRudpHeader.getSize(), recvlen);


		m_sbRbuf.lBufLen = SGRudpCommonMethod.max(m_lNoticeLen, lAllRecvLen);
		m_sbRbuf.lDataLen = lAllRecvLen;
		m_sbRbuf.lOffset = 0;

		OnUserRecv(Packet);
		if (m_lNoticeLen == 0) {
			return;
		}
		if (!m_bNoticed && lAllRecvLen >= m_lNoticeLen) {
			m_bNoticed = true;
			OnRudpRecvNotice(SGRudpError.RUDP_E_SUCCESS);
		}

		return;
	}

	/**
	 * Starts a timer from now, so re-enabling a running one moves its stamp. The asserts keep the
	 * retransmit timer apart from the idle and probe timers, and the index strictly between
	 * TM_COUNTER_START and TM_MAX and not TM_TIMER_START.
	 */
	private void EnableTimer(int nTimer) {
		SGAssert.isTrue(nTimer > SGRudpTypes.TM_TYPE.TM_COUNTER_START.ordinal()
				&& nTimer < SGRudpTypes.TM_TYPE.TM_MAX.ordinal() && nTimer != SGRudpTypes.TM_TYPE.TM_TIMER_START.ordinal());
		if (nTimer == SGRudpTypes.TM_TYPE.TM_WINPROBE.ordinal()) {
			SGAssert.isTrue(!m_arrTM[SGRudpTypes.TM_TYPE.TM_REXMT.ordinal()].bEnable);
		} else if (nTimer == SGRudpTypes.TM_TYPE.TM_IDLE.ordinal()) {
			SGAssert.isTrue(!m_arrTM[SGRudpTypes.TM_TYPE.TM_REXMT.ordinal()].bEnable);
		} else if (nTimer == SGRudpTypes.TM_TYPE.TM_REXMT.ordinal()) {
			SGAssert.isTrue((!m_arrTM[SGRudpTypes.TM_TYPE.TM_IDLE.ordinal()].bEnable));
			SGAssert.isTrue((!m_arrTM[SGRudpTypes.TM_TYPE.TM_WINPROBE.ordinal()].bEnable));
		}
		m_arrTM[nTimer].bEnable = true;
		m_arrTM[nTimer].dwTS = System.currentTimeMillis();
	}

	/**
	 * Clears only the flag; the stamp stays until the next EnableTimer.
	 */
	private void DisableTimer(int nTimer) {

		if (!m_arrTM[SGRudpTypes.TM_TYPE.TM_REXMT.ordinal()].bEnable
				&& !m_arrTM[SGRudpTypes.TM_TYPE.TM_WINPROBE.ordinal()].bEnable) {
			SGAssert.isTrue(m_seqNextSend == m_seqUnack);
		}
		SGAssert.isTrue(nTimer > SGRudpTypes.TM_TYPE.TM_COUNTER_START.ordinal()
				&& nTimer < SGRudpTypes.TM_TYPE.TM_MAX.ordinal() && nTimer != SGRudpTypes.TM_TYPE.TM_TIMER_START.ordinal());
		m_arrTM[nTimer].bEnable = false;
	}

	/**
	 * Every outgoing packet ends here. The header is parsed back from the bytes to assert its
	 * sequence lies in [m_seqUnack, m_seqUnack + 65536) and not past m_seqNextSend. It stamps
	 * m_lLastSendTick, adds the payload bytes (0 for header-only packets) to the sent total and
	 * passes the bytes to the service's sendTo for the foreign address. Returns nLen.
	 */
	private int sendto(byte[] Buf, int nLen) {
		SGRudpHeader Hdr = new SGRudpHeader();
		SGMemoryStream is = new SGMemoryStream(Buf, 0, nLen, true);
		Hdr.serializeFrom(is);
		SGAssert.isTrue(SEQ_GE(Hdr.seqSeq, m_seqUnack));
		SGAssert.isTrue(SEQ_LT(Hdr.seqSeq, m_seqUnack + 65536));
		SGAssert.isTrue(SEQ_LE(Hdr.seqSeq, m_seqNextSend));

		m_lLastSendTick = System.currentTimeMillis();

		m_i64RealSendTotal = new SGInt64(
				m_i64RealSendTotal.valueOfInt64() + (nLen - SGRudpHeader.getSize()));
		m_RudpMgr.sendTo(m_addrForeign.GetAddr(), Buf, 0, nLen);
		return nLen;
	}

	/**
	 * Logs the old and new status through OutputRudpStatus before switching.
	 */
	private void SetStatus(String strFormat, RUDP_STATUS eStatus) {
		SGRudpCommonMethod.OutputRudpStatus(strFormat, m_eStatus, eStatus);
		m_eStatus = eStatus;
	}

	/**
	 * Each OnRudp* method fills a callback struct with this handle and the error, plus the user
	 * parameters where the struct has them, and hands it to the service's PostCallbackMsg; the
	 * accept struct also carries the peer address.
	 */
	protected void OnRudpAccept(SGRudpError nError) {
		System.out.println("OnRudpAccept h=" + m_hRudp + " e=" + nError + "(" + SGRudpCommonMethod.LookupErr(nError) + ")");
		SGRudpCallbackAcceptT Param = new SGRudpCallbackAcceptT();
		Param.nError = nError;
		Param.hRudp = m_hRudp;
		Param.oParam = m_oParam;
		Param.lParam = m_lParam;
		Param.addr = m_addrForeign;
		m_RudpMgr.PostCallbackMsg(SGRudpTypes.CALLBACK_TYPE.Callback_OnAccept.value(), Param, 0);
	}

	protected void OnRudpConnect(SGRudpError nError) {
		System.out.println("OnRudpConnect h=" + m_hRudp + " e=" + nError + "(" + SGRudpCommonMethod.LookupErr(nError) + ")");

		SGRudpCallbackConnectT Param = new SGRudpCallbackConnectT();
		Param.nError = nError;
		Param.hRudp = m_hRudp;
		Param.oParam = m_oParam;
		Param.lParam = m_lParam;
		m_RudpMgr.PostCallbackMsg(SGRudpTypes.CALLBACK_TYPE.Callback_OnConnect.value(), Param, 0);
	}

	protected void OnRudpRecv(SGRudpError nError, SGRudpInPacket Packet) {
		if (nError != SGRudpError.RUDP_E_SUCCESS) {
			System.out.println("OnRudpRecv h=" + m_hRudp + " e=" + nError + "(" + SGRudpCommonMethod.LookupErr(nError)
					+ ")");
		}
		SGAssert.isTrue(Packet != null && Packet.nLen - SGRudpHeader.getSize() > 0);

		SGRudpCallbackRecvT Param = new SGRudpCallbackRecvT();
		Param.nError = nError;
		Param.hRudp = m_hRudp;
		Param.Data = Packet;
		Param.oParam = m_oParam;
		Param.lParam = m_lParam;
		m_RudpMgr.PostCallbackMsg(SGRudpTypes.CALLBACK_TYPE.Callback_OnRecv.value(), Param, 0);
	}

	/**
	 * Carries only the error and handle, without the user parameters.
	 */
	protected void OnRudpRecvNotice(SGRudpError nError) {
		if (nError != SGRudpError.RUDP_E_SUCCESS) {
			System.out.println("OnRudpRecvNotice h=" + m_hRudp + " e=" + nError + "("
					+ SGRudpCommonMethod.LookupErr(nError) + ")");
		}

		SGRudpCallbackRecvNoticeT Param = new SGRudpCallbackRecvNoticeT();
		Param.nError = nError;
		Param.hRudp = m_hRudp;
		m_RudpMgr.PostCallbackMsg(SGRudpTypes.CALLBACK_TYPE.Callback_OnRecvNotice.value(), Param, 0);
	}

	/**
	 * Also reports m_oSendParam, the parameter of the most recent accepted send0.
	 */
	protected void OnRudpSend(SGRudpError nError) {
		if (nError != SGRudpError.RUDP_E_SUCCESS) {
			System.out.println("OnRudpSend h=" + m_hRudp + " e=" + nError + "(" + SGRudpCommonMethod.LookupErr(nError)
					+ ")");
		}

		SGRudpCallbackSendT Param = new SGRudpCallbackSendT();
		Param.nError = nError;
		Param.hRudp = m_hRudp;
		Param.oParam = m_oParam;
		Param.lParam = m_lParam;
		Param.oSendParam = m_oSendParam;
		m_RudpMgr.PostCallbackMsg(SGRudpTypes.CALLBACK_TYPE.Callback_OnSend.value(), Param, 0);
	}

	protected void OnRudpError(SGRudpError nError) {
		System.out.println("OnRudpError h=" + m_hRudp + " e=" + nError + "(" + SGRudpCommonMethod.LookupErr(nError)
				+ ")");

		SGRudpCallbackErrorT Param = new SGRudpCallbackErrorT();
		Param.nError = nError;
		Param.hRudp = m_hRudp;
		Param.oParam = m_oParam;
		Param.lParam = m_lParam;
		m_RudpMgr.PostCallbackMsg(SGRudpTypes.CALLBACK_TYPE.Callback_OnError.value(), Param, 0);
	}

	/**
	 * Makes this session listen on a channel: the foreign address gets an SGRudpAddrT with null
	 * type and length, the handle, MTU and buffer size are stored, both ticks start now and the 50
	 * ms repeating tick timer is registered. Unlike connect0 it leaves m_nMSS and the receive
	 * windows at their init values.
	 */
	public boolean accept0(SGUByte channel, long hRudp, int backlog, int mtu,
			int recvBufferSize) {
		SGRudpAddrT ra = new SGRudpAddrT();
		ra.ra_type = null;
		ra.ra_len = null;
		m_addrForeign.set(ra, channel);
		m_ChannelId = channel;
		m_hRudp = hRudp;
		m_nMTU = mtu;
		m_nRecvBuf = recvBufferSize;


		m_lLastSendTick = m_lLastRecvTick = System.currentTimeMillis();
		System.out.println("LastRecvTick=" + m_lLastRecvTick);
		SetStatus("RUDP", RUDP_STATUS.SS_LISTEN);
		m_RudpMgr.SetSocketPrivateTimer(hRudp,
				SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TICK.ordinal(),
				50,
				0,
				false);
		return true;
	}

	/**
	 * Starts an active open. The buffer must exceed both 4 * mtu and 1024 bytes. MSS becomes mtu
	 * less 28 and the header, and both receive windows take the buffer size, so the SYN advertises
	 * it. After the ticks and the 50 ms tick timer are set, the status moves to SYN_SENT and the
	 * SYN is sent.
	 */
	public boolean connect0(SGRudpAddrT remote, SGUByte channel, long hRudp,
			int mtu, int recvBufferSize) {
		SGAssert.isTrue(recvBufferSize > 4 * mtu);
		SGAssert.isTrue(recvBufferSize > 1024);
		m_addrForeign.set(remote, channel);
		m_ChannelId = channel;
		m_hRudp = hRudp;
		m_nMSS = mtu
				- 28 - SGRudpHeader.getSize();
		m_lRecvWnd = recvBufferSize;
		m_lAdvRecvWnd = recvBufferSize;
		m_lLastSendTick = m_lLastRecvTick = System.currentTimeMillis();
		System.out.println("LastRecvTick=" + m_lLastRecvTick);
		m_RudpMgr.SetSocketPrivateTimer(hRudp,
				SGRudpTypes.RUDP_ENENT.RUDP_EVENT_TICK.ordinal(),
				50,
				0,
				false);
		SetStatus("RUDP", RUDP_STATUS.SS_SYN_SENT);

		SendSyn(false);
		System.out.println("Connect ch=" + channel + "h=" + hRudp + "mtu="
				+ mtu + "rb=" + recvBufferSize);
		return true;
	}

	/**
	 * Queues user data. Without push and with the window full it takes nothing, sets m_bOnSend for
	 * a later OnRudpSend and returns false. Otherwise all bytes are queued in MSS-sized packets,
	 * even past the window, a burst is sent, and OnRudpSend is posted at once if room remains,
	 * else m_bOnSend waits for acks. With MSS 500, 1200 bytes make packets of 500, 500 and 200.
	 */
	public boolean send0(byte[] buffer, int offset, int len, boolean push,
			Object oSendParam) {
		SGAssert.isTrue(buffer != null && len > 0);
		if (!CanAdd() && push == false) {
			m_bOnSend = true;
			return false;
		}

		// Replaced on each accepted call; OnRudpSend reports the latest value.
		m_oSendParam = oSendParam;
		int nOff = offset;
		int nCurLen ;
		while (len > 0) {
			nCurLen = m_nMSS > len ? len : m_nMSS;
			AddOutPacket(SGRudpTypes.RUDPControlFlags.CF_ACK.value(),
					buffer,
					nOff,
					nCurLen);
			nOff += nCurLen;
			len -= nCurLen;
		}
		if (m_lstOutPacket.size() > 0) {
			SGAssert.isTrue(m_lstOutPacket.get(0).hdr.seqSeq == m_seqUnack);
		}

		if (m_oSendingNext != null ) {
			SendPacket();
		}

		if (CanAdd()) {
			m_bOnSend = false;
			OnRudpSend(SGRudpError.RUDP_E_SUCCESS);
		} else {
			assert (m_seqUnack != m_seqNextSend);
			m_bOnSend = true;
		}
		return true;
	}

	/**
	 * Registers how many buffered bytes should trigger a receive notice; only one request may be
	 * pending. Zero is stored and traced but returns true. While the user holds the buffer the
	 * request waits for AsyncDoRecvStep2; otherwise the notice is posted now if enough is
	 * buffered, else HandleInPacket posts it when data arrives.
	 */
	public boolean postReceive0(int noticeLen) {
		long lOldNoticeLen = m_lNoticeLen;
		if (lOldNoticeLen > 0) {
			m_RudpMgr.trace_failed();
			return false;
		}

		m_lNoticeLen = noticeLen;
		if (noticeLen == 0) {
			m_RudpMgr.trace_failed();
			return true;
		}

		if (m_bRbufLockFlag) {
			return true;
		}

		if (m_sbRbuf.lDataLen >= noticeLen) {
			m_bNoticed = true;
			OnRudpRecvNotice(SGRudpError.RUDP_E_SUCCESS);
		}


		return true;
	}

	/**
	 * Closes according to status: LISTEN and the handshake states close at once and schedule
	 * WAIT_REMOVE; ESTABLISHED queues a FIN and enters FIN_WAIT_1; CLOSE_WAIT queues a FIN and
	 * enters LAST_ACK; ABORTED schedules WAIT_REMOVE; SS_CLOSED and any other status return false.
	 */
	public boolean close0() {
		if (m_eStatus == SS_CLOSED) {
			m_RudpMgr.trace_failed();
			return false;
		} else if (m_eStatus == SS_LISTEN || m_eStatus == SS_SYN_SENT
				|| m_eStatus == SS_SYN_RCVD_PASSIVE
				|| m_eStatus == SS_SYN_RCVD_ACTIVE) {
			SetStatus("RUDP", SS_CLOSED);
			SetTimeWait(SGRudpTypes.WAIT_TYPE.WAIT_REMOVE);
			return true;
		} else if (m_eStatus == SS_ESTABLISHED) {
			SendFin();
			SetStatus("RUDP", SS_FIN_WAIT_1);
			return true;
		} else if (m_eStatus == SS_CLOSE_WAIT) {

			SendFin();
			SetStatus("RUDP", SS_LAST_ACK);
			return true;
		} else if (m_eStatus == SS_ABORTED) {

			SetStatus("RUDP", SS_CLOSED);
			SetTimeWait(WAIT_TYPE.WAIT_REMOVE);
			return true;
		} else {
			m_RudpMgr.trace_failed();
			return false;
		}
	}

}
