/*
 * Fixed settings for the P2P layer: integer switches for debugging and optional features, buffer
 * and MTU sizes, protocol versions, and periods in milliseconds. PERIOD_TICK is the tick length
 * that SGP2PCommonMethod.MS2TICK divides by, so every tick-based timeout there is derived from the
 * millisecond values here.
 */
package com.mivino.net.p2p;

import com.mivino.net.p2p.structs.SGTcpPduType;

public final class SGP2PConstants {
	public static final String LOG_NAME = "P2P";
	
	public static final int LINE_BUFFER_SIZE = 1024;
	// UDP发送缓冲
	public static final int SEND_BUF = 2048;
	
	// 用于调试用户信息
	public static final int DBG_USERINFO = 1;
	public static final int CHECK_USERINFO = 0;
	
	// 调试连接的ID
	public static final int DBG_CID = 1;
	
	public static final int ID_OFFSET = 12;
	
	// 本地ID
	public static final int LID = 1;
	// 对端ID
	public static final int PID = 2; 
	
	// 是否使用选择性确认(SACK)
	public static final int USE_SACK = 0;
	/**
	 * As the comments on these switches suggest, 1 turns a feature on and 0 turns it off.
	 */
	public static final int USE_RECV_THREAD = 0;
	
	// 是否输出日志
	public static final int USE_LOG = 1;
	
	public static final int USE_STATISTIC = 0;
	
	// 是否输出信息
	public static final int DBG_OUTPUT = 1;
	// 是否输出断言
	public static final int DBG_ASSERT = 0;
	
	// 是否输出性能信息
	public static final int DBG_PROFILE = 0;
	// 是否丢失包调试
	public static final int DBG_PACKET_LOST = 0;
	// 是否输出内存信息
	public static final int DBG_MEM_DUMP = 1;
	
	// 用于控制连接方式
	public static final int DBG_UDP_PUBLIC = 1;
	public static final int DBG_UDP_PRIVATE = 1;
	public static final int DBG_UDP_RELAY = 1;
	public static final int DBG_TCP_DIRECT = 1;
	public static final int DBG_TCP_RELAY = 1;
	
	// TCP读取时，跳过2个字节
	public static final int TCP_SKIP_SIZE = 2;
	
	public static final int TYPE_CONNECT = 1;
	public static final int TYPE_UNRECV = 2;
	public static final int TYPE_KEEP_ALIVE = 3;

	/**
	 * Values are milliseconds; PERIOD_UNRECV drives both the unreceived-data and the channel
	 * timeouts, each 750 ticks at the 100 ms tick.
	 */
	public static final int PERIOD_CONNECT = 60000;
	public static final int PERIOD_UNRECV = 75000;
	public static final int PERIOD_KEEP_ALIVE = 15000;
	
	public static final SGTcpPduType TCP_PDU_SYN = SGTcpPduType.TCP_PDU_SYN_REQ;
	
	// 协议版本
	public static final int PROTOCOL_VER = 1;
	// 源版本
	public static final int SRC_VER = 1;
	
	// 时钟周期滴答
	public static final int PERIOD_TICK = 100;

	// 探测公网地址的周期
	public static final int PERIOD_PROBE_PUBLIC_ADDR = 200;
	// 更新公网地址的周期
	public static final int PERIOD_UPDATE_PUBLIC_ADDR = 30*1000;

	public static final int TIMER_TCP_CONNECT = 2; 
	
	// MTU尺寸
	public static final int RUDP_MTU = 768;
}
