/*
 * Static helpers shared by the P2P code: a logger wrapper that numbers each message, trace and
 * assertion pass-throughs, console dumps of socket, relay and RUDP addresses, and printable names
 * for enum and integer codes. It also translates RUDP and socket error codes into P2P and IO
 * codes, encodes connection ids for relay data, and converts milliseconds into timer ticks. The
 * only state is static: the logger installed by setLog and a running message counter that printf
 * advances. Most lookups send unexpected values to SGAssert.isTrue(false); if that returns, the
 * string lookups yield null.
 */
package com.mivino.net.p2p;

import com.mivino.ioframe.IOError;
import com.mivino.lang.SGByteStream;
import com.mivino.net.p2p.rudp.SGRudpError;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;
import com.mivino.net.p2p.structs.SGChannelStatus;
import com.mivino.net.p2p.structs.SGP2PError;
import com.mivino.net.p2p.structs.SGP2PRelayInfo;
import com.mivino.net.p2p.structs.SGRudpWorkStatus;
import com.mivino.util.SGAssert;
import com.mivino.util.SGLogEx;
import com.mivino.util.SGTrace;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;

public class SGP2PCommonMethod
{
	static private SGTrace   sgTrace = new SGTrace();
	/**
	 * Sequence number put in front of each logged message; it starts at 1 and advances only when a
	 * logger is set.
	 */
	static private int       nNum = 1;     // 序号
	static private SGLogEx   logEx = null;
	
	/**
	 * Until this is called with a logger, printf drops every message; passing null turns logging
	 * off again.
	 */
	public static void setLog(SGLogEx logHandle)
	{
		logEx = logHandle;
	}
	
	// 打印日志信息
	static public void printf(long lLevel, String format, Object...args)
	{
		if(logEx==null) return;
		
		// Puts the sequence number in front of the format, so the third logged message starts with
		// "[3] ".
		String strFormat = "[" + nNum + "] " + format;
		logEx.Print(lLevel, strFormat, args);
		nNum++;
	}

	// 断言
	static public void myassert(String expr, String filename, int lineNumber)
	{
		sgTrace.myassert(expr, filename, lineNumber);
	}
	
	// 跟踪
	static public void mytrace(String expr, String filename, int lineNumber)
	{
		sgTrace.mytrace(expr, filename, lineNumber);
	}

	// 打印
	static public void myprintf(String format, Object...argList)
	{
		sgTrace.myprintf(format, argList);
	}
	
	/**
	 * Reads the first nCnt entries, so nCnt must not exceed the list size, and each entry must be
	 * an InetSocketAddress or the cast throws ClassCastException; getHostName may do a reverse
	 * name lookup.
	 */
	static public void OutputSockAddr(String strClass, List<SocketAddress> SALst, int nCnt)
	{
		String strList = "";
		strList += strClass;
		
		String strAddr = null;
		for (int i = 0; i < nCnt; i++)
		{
			InetSocketAddress socketAddress = (InetSocketAddress)SALst.get(i);
			
			// The number,# pattern prints port 8080 as 8080 rather than with a grouping separator.
			strAddr = java.text.MessageFormat.format("OutputSockAddr {0} hostname{1}:{2,number,#}\n", (i + 1), socketAddress.getHostName(), socketAddress.getPort());
			strList += strAddr;
		}
		
		System.out.println(strList);
	}
	
	/**
	 * Array form of the method above, with the same size and element type requirements.
	 */
	static public void OutputSockAddr(String strClass, SocketAddress[] SALst, int nCnt)
	{
		String strList = "";
		strList += strClass;
		
		String strAddr = null;
		for (int i = 0; i < nCnt; i++)
		{
			InetSocketAddress socketAddress = (InetSocketAddress)SALst[i];
			
			strAddr = java.text.MessageFormat.format("OutputSockAddr {0} Address={1}:{2,number,#}\n", (i + 1), socketAddress.getHostName(), socketAddress.getPort());
			strList += strAddr;
		}
		
		System.out.println(strList);
	}
	
	static public void OutputRelayInfo(String strClass, List<SGP2PRelayInfo> RelayInfoLst, int nCnt)
	{
		String strList = "";
		strList += strClass;
		
		String strAddr = null;
		// A zero count prints a single notice in place of an empty list.
		if (nCnt == 0)
		{
			System.out.println(strList + "OutputRelayInfo is empty!");
			return;
		}
		
		for (int i = 0; i < nCnt; i++) {
			strAddr = java.text.MessageFormat.format("[OutputRelayInfo] {0} addr:{1}:{2} {3}", (i + 1), RelayInfoLst.get(i).addrRelay.getHostName(),
					RelayInfoLst.get(i).addrRelay.getPort(), LookupRelayType(RelayInfoLst.get(i).eRelay));
			strList += strAddr;
		}
		
		System.out.println(strList);
	}
	
	/**
	 * Array form; it also prints the raw ra_type and ra_len fields, and with nCnt zero it prints
	 * only strClass.
	 */
	static public void OutputRelayInfo(String strClass, SGP2PRelayInfo[] RelayInfoLst, int nCnt)
	{
		String strList = "";
		strList += strClass;
		
		String strAddr = null;
		
		for (int i = 0; i < nCnt; i++) {
			strAddr = java.text.MessageFormat.format("OutputRelayInfo {0} type={1} len={2} Address={3}:{4} {5}\n", (i + 1), RelayInfoLst[i].addrRelay.ra_type, 
					RelayInfoLst[i].addrRelay.ra_len, RelayInfoLst[i].addrRelay.getHostName(), RelayInfoLst[i].addrRelay.getPort(),
					LookupRelayType(RelayInfoLst[i].eRelay));
			strList += strAddr;
		}
		
		System.out.println(strList);
	}
	
	/**
	 * Writes a one-byte tag followed by the id in as few bytes as that tag allows: an id below
	 * 0x10000 takes the udpt_relay_data1 tag plus two bytes, e.g. 0x1234 becomes the tag and then
	 * writeUShort(0x1234). Ids of 0x1000000 and above fail the assertion and no bytes are written.
	 */
	static public void WriteStream(SGByteStream os, long lConnId)
	{
		if(lConnId<0x10000)
		{
			os.writeUByte((short)SGRudpWorkStatus.udpt_relay_data1.value());
			os.writeUShort((int)lConnId);
		}
		else if(lConnId<0x1000000)
		{
			// Ids from 0x10000 to 0xFFFFFF are marked with udpt_relay_data2 and followed by their
			// three low bytes, low byte first as the unsigned short of udpt_relay_data1.
			os.writeUByte((short)SGRudpWorkStatus.udpt_relay_data2.value());
			// Example: 0x12345 is written as the bytes 0x45, 0x23, 0x01 after the tag.
			os.writeBytes(new byte[] {(byte)lConnId, (byte)(lConnId >> 8), (byte)(lConnId >> 16)}, 0, 3);
		}
		else { SGAssert.isTrue(false); }
	}
	
	static public String LookupBool(boolean b)
	{
		return b ? "true" : "false";
	}
	
	// 查询中继服务器的类型
	static public String LookupRelayType(int type)
	{
		String Str = null;
		
		// Only types 0 and 1 have names; any other value fails the assertion.
		switch (type) {
		case 0:	Str = "rylay_udp"; break;
		case 1:	Str = "rylay_tcp"; break;
		default: SGAssert.isTrue(false); break;
		}
		
		return Str; 
	}
	
	// 查询P2P异常类型
	static public String LookupP2PErr(int nError)
	{
		String Str = null;
		
		// Integer codes 0 to 4 are turned into SGP2PError constants and named through the enum
		// overload, e.g. 3 gives "P2P_E_RETRANSMIT_TIMEOUT".
		switch(nError) {
		case 0:	Str = LookupP2PErr(SGP2PError.P2P_E_SUCCESS); break;
		case 1:	Str = LookupP2PErr(SGP2PError.P2P_E_UNKNOWN); break;
		case 2:	Str = LookupP2PErr(SGP2PError.P2P_E_REMOTE_DISCONNECT); break;
		case 3:	Str = LookupP2PErr(SGP2PError.P2P_E_RETRANSMIT_TIMEOUT); break;
		case 4:	Str = LookupP2PErr(SGP2PError.P2P_E_NET_TIMEOUT); break;
		default: SGAssert.isTrue(false); break;
		}
		
		return Str; 
	}
	
	// 查询异常类型
	static public String LookupP2PErr(SGP2PError error)
	{
		String Str = null;
		
		switch(error) {
		case P2P_E_SUCCESS:	Str = "P2P_E_SUCCESS"; break;
		case P2P_E_UNKNOWN:	Str = "P2P_E_UNKNOWN"; break;
		case P2P_E_REMOTE_DISCONNECT:	Str = "P2P_E_REMOTE_DISCONNECT"; break;
		case P2P_E_RETRANSMIT_TIMEOUT:	Str = "P2P_E_RETRANSMIT_TIMEOUT"; break;
		case P2P_E_NET_TIMEOUT:	Str = "P2P_E_NET_TIMEOUT"; break;
		default: SGAssert.isTrue(false); break;
		}
		
		return Str; 
	}
	
	static public String LookupP2PStatus(com.mivino.net.p2p.structs.SGP2PStatus status)
	{
		String str = null;
		
		switch(status)
		{
		case P2P_STATUS_START_TRY_DIRECT_PRIVATE: str = "P2P_STATUS_START_TRY_DIRECT_PRIVATE"; break;
		case P2P_STATUS_START_TRY_DIRECT_PUBLIC: str = "P2P_STATUS_START_TRY_DIRECT_PUBLIC"; break;
		case P2P_STATUS_START_TRY_UDP_RELAY: str = "P2P_STATUS_START_TRY_UDP_RELAY"; break;
		case P2P_STATUS_USE_DIRECT: str = "P2P_STATUS_USE_DIRECT"; break;
		case P2P_STATUS_USE_UDP_RELAY: str = "P2P_STATUS_USE_UDP_RELAY"; break;
		case P2P_STATUS_KEEPALIVE_TIMEOUT: str = "P2P_STATUS_KEEPALIVE_TIMEOUT"; break;
		case P2P_STATUS_CONNECT_FAILED: str = "P2P_STATUS_CONNECT_FAILED"; break;
		default: SGAssert.isTrue(false); break;
		}
		
		return str;
	}
	
	static public String LookupChannelStatus(int iStatus)
	{
		String Str = null;

		// The integer is compared with each constant's ordinal, so reordering SGChannelStatus
		// changes which number gets which name.
		if(iStatus == SGChannelStatus.CHANNEL_INIT.ordinal())           Str = "INIT";
		else if(iStatus == SGChannelStatus.CHANNEL_CONNECT.ordinal())         Str = "CONNECT";
		else if(iStatus == SGChannelStatus.CHANNEL_CONNECTING.ordinal())      Str = "CONNECTING";
		else if(iStatus == SGChannelStatus.CHANNEL_CONNECTING_UDP.ordinal())  Str = "CONNECTING_UDP";
		else if(iStatus == SGChannelStatus.CHANNEL_CONNECTED.ordinal())       Str = "CONNECTED";
		else if(iStatus == SGChannelStatus.CHANNEL_DISCONNECTED.ordinal())    Str = "DISCONNECTED";
		else if(iStatus == SGChannelStatus.CHANNEL_NULL.ordinal())            Str = "NULL";
		else SGAssert.isTrue(false);

		return Str;
	}
	
	// 查询通道状态
	static public String LookupChannelStatus(SGChannelStatus iStatus) {
		
		String Str = null;
		
		switch(iStatus) {
		case CHANNEL_INIT:	Str = "INIT"; break;
		case CHANNEL_CONNECT:	Str = "CONNECT"; break;
		case CHANNEL_CONNECTING:	Str = "CONNECTING"; break;
		case CHANNEL_CONNECTING_UDP:	Str = "CONNECTING_UDP"; break;
		case CHANNEL_CONNECTED:	Str = "CONNECTED"; break;
		case CHANNEL_DISCONNECTED:	Str = "DISCONNECTED"; break;
		case CHANNEL_NULL:	Str = "NULL"; break;
		default: SGAssert.isTrue(false); break;
		}
		
		return Str;
	}
	
	// 查询IO异常类型
	static public String LookupIOErr(IOError ioError) {
		
		String Str = null;
		
		switch(ioError) {
		case SUCCESS:	Str = "SUCCESS"; break;
		case FAIL:	Str = "FAIL"; break;
		case TIMEOUT:	Str = "TIMEOUT"; break;
		default: SGAssert.isTrue(false); break;
		}
		
		return Str;
	}
	
	/**
	 * Converts a numeric IO code; unlike the name lookups, an unknown code such as 7 becomes FAIL
	 * with no assertion.
	 */
	static public IOError LookupIOErr(int code)
	{
		switch(code)
		{
		case 0: return IOError.SUCCESS;
		case 1: return IOError.FAIL;
		case 2: return IOError.TIMEOUT;
		}
		
		return IOError.FAIL;
	}

	// RUDP的错误转换为P2P的错误
	static public int RudpErr2P2PErr(SGRudpError iRudpErr) {
		// Returns the ordinal of the matching SGP2PError, not the constant; an RUDP error with no
		// P2P counterpart fails the assertion and, if that returns, maps to the P2P_E_UNKNOWN
		// ordinal.
		int iErr = 0;
		
		switch(iRudpErr) {
		case RUDP_E_SUCCESS: iErr = SGP2PError.P2P_E_SUCCESS.ordinal(); break;
		case RUDP_E_UNKNOWN: iErr = SGP2PError.P2P_E_UNKNOWN.ordinal(); break;
		case RUDP_E_REMOTE_DISCONNECT: iErr = SGP2PError.P2P_E_REMOTE_DISCONNECT.ordinal(); break;
		case RUDP_E_RETRANSMIT_TIMEOUT: iErr = SGP2PError.P2P_E_RETRANSMIT_TIMEOUT.ordinal(); break;
		default: SGAssert.isTrue(false); iErr = SGP2PError.P2P_E_UNKNOWN.ordinal(); break;
		}
			
		return iErr;
	}
	
	/**
	 * Same mapping as RudpErr2P2PErr, but it returns the SGP2PError constant itself.
	 */
	static public SGP2PError RudpErr2P2PErrT(SGRudpError iRudpErr) {
		SGP2PError iErr = SGP2PError.P2P_E_SUCCESS;
		
		switch(iRudpErr) {
		case RUDP_E_SUCCESS: iErr = SGP2PError.P2P_E_SUCCESS; break;
		case RUDP_E_UNKNOWN: iErr = SGP2PError.P2P_E_UNKNOWN; break;
		case RUDP_E_REMOTE_DISCONNECT: iErr = SGP2PError.P2P_E_REMOTE_DISCONNECT; break;
		case RUDP_E_RETRANSMIT_TIMEOUT: iErr = SGP2PError.P2P_E_RETRANSMIT_TIMEOUT; break;
		default: SGAssert.isTrue(false); iErr = SGP2PError.P2P_E_UNKNOWN; break;
		}
			
		return iErr;
	}
	
	/**
	 * Only 0 passes through as 0; any other socket code, e.g. -1, becomes the P2P_E_UNKNOWN
	 * ordinal.
	 */
	static public int SockErr2P2PErr(int iErr) {
		int iRes = 0;
		
		switch(iErr) {
		case 0: iRes = 0; break;
		default: iRes = SGP2PError.P2P_E_UNKNOWN.ordinal(); break;
		}
			
		return iRes;
	}
	
	/**
	 * Enum form: 0 gives P2P_E_SUCCESS and any other code P2P_E_UNKNOWN.
	 */
	static public SGP2PError SockErr2P2PErr0(int iErr) {
		SGP2PError iRes = SGP2PError.P2P_E_SUCCESS;
		
		switch(iErr) {
		case 0: iRes = SGP2PError.P2P_E_SUCCESS; break;
		default: iRes = SGP2PError.P2P_E_UNKNOWN; break;
		}
			
		return iRes;
	}
	
	/**
	 * 0 gives SUCCESS and any other code FAIL; TIMEOUT is never returned.
	 */
	static public IOError SockErr2IOErr(int iErr) {
		IOError iRes = IOError.SUCCESS;
		
		switch(iErr) {
		case 0: iRes = IOError.SUCCESS; break;
		default: iRes = IOError.FAIL; break;
		}
			
		return iRes;
	}
	
	// 打印地址
	static public void OutputRudpAddr(SGRudpAddrT RemoteAddr) {
		// Prints the address type and length as unsigned shorts via valueOfUShort.
		String strMsg = java.text.MessageFormat.format("RudpAddr type: {0}, len: {1} HostName: {2} Port: {3}\n", RemoteAddr.ra_type.valueOfUShort(), 
				RemoteAddr.ra_len.valueOfUShort(), RemoteAddr.getHostName(), RemoteAddr.getPort());
		System.out.println(strMsg);
	}
	
	// 毫秒数转换为时钟滴答数（向上取整）
	static public long MS2TICK(long ms) {
		// Rounds up by adding PERIOD_TICK - 1 before the integer division: with a 100 ms tick, 400
		// gives 4, 450 gives 5 and 0 gives 0.
		return	(ms+SGP2PConstants.PERIOD_TICK-1)/SGP2PConstants.PERIOD_TICK;
	}
	
	static public long TICK_SYN() {
		// 400 ms is 4 ticks.
		return MS2TICK(400);
	}
	
	static public long TICK_PHASE_UDP_RELAY() {
		return MS2TICK(400);
	}
	
	static public long TICK_PHASE_TCP_RELAY() {
		// 2000 ms is 20 ticks.
		return MS2TICK(2*1000);
	}
	
	// 保持活动周期
	static public long TICK_KEEP_ALIVE_PERIOD() {
		// 6000 ms is 60 ticks; PERIOD_KEEP_ALIVE is not used here.
		return MS2TICK(6000);
	}
	
	// 接收超时
	static public long TICK_UNRECV_UDP() {
		// PERIOD_UNRECV of 75000 ms is 750 ticks; TICK_CHANNEL_TIMEOUT uses the same period.
		return MS2TICK(SGP2PConstants.PERIOD_UNRECV);
	}
	
	// 通知周期
	static public long TICK_UDP_NOFITY() {
		// 500 ms is 5 ticks.
		return MS2TICK(500);
	}
	
	// 通道超时
	static public long TICK_CHANNEL_TIMEOUT() {
		return MS2TICK(SGP2PConstants.PERIOD_UNRECV);
	}
}
