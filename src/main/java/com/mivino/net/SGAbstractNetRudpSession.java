/*
 * Base for RUDP sessions that keeps each session's packet sequence counter, together with the
 * static helpers and plain data holders the RUDP code shares. These are the mask-bit helpers, a
 * parser for the fixed packet header, and records for the header, a received datagram, a queued
 * packet and the send and receive control blocks. Subclasses supply the handling of received
 * buffers, pending sends and ready data. Connection state is read from the inherited
 * channelStatus, where 3 means connected and -1 closed.
 */
package com.mivino.net;

import com.mivino.lang.SGByteStream;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * RUDP会话基类, 以及RUDP包头、收发控制块 (ioframe的RUDP也使用这些类)
 */
public abstract class SGAbstractNetRudpSession extends SGAbstractNetSession
{
    /**
     * 最小包序号, 序号用完后回到这里
     */
    static final long MIN_PKG_SEQUENCE = 255L;

    /**
     * 最大包序号
     */
    static final long MAX_PKG_SEQUENCE = 4294967040L;

    /**
     * 下一个包序号
     */
    private long pkgSequence = MIN_PKG_SEQUENCE;

    SGAbstractNetRudpSession(SGAbstractNetService service, int id)
    {
        super(service, id);
    }

    abstract boolean processReceiveBuffer(ReceiverBuffer recvBuffer);

    abstract boolean processSendBuffer();

    abstract boolean processHasReadyData();

    /**
     * The cast assumes the owning service is an SGNetRudpService.
     */
    SGNetRudpService getRudpService()
    {
        return (SGNetRudpService) service;
    }

    SGNetRudpService.RudpChannelPoolInfo getPoolInfo()
    {
        // Looks up the pool slot by the index stored in the top 8 bits of the id, so the service's
        // pool must hold RUDP pool info at that index.
        return (SGNetRudpService.RudpChannelPoolInfo) service.channelPool[getPoolIndex()];
    }

    /**
     * 取包序号: 从255到4294967040依次加1, 然后回到255
     */
    synchronized long getPkgSequence()
    {
        long sequence = pkgSequence;
        // Wraps after the maximum: a call that returns MAX_PKG_SEQUENCE sets the next result to
        // 255; synchronized so two concurrent callers never read the same counter value before it
        // advances.
        pkgSequence = sequence == MAX_PKG_SEQUENCE ? MIN_PKG_SEQUENCE : sequence + 1;
        return sequence;
    }

    /**
     * 设置掩码的第bit位 (从1开始): 1 需要回应, 2 头包, 3 尾包, 4 立即回应
     */
    public static int setMask(int mask, int bit, boolean on)
    {
        // bit is 1-based: setMask(0, 3, true) gives 1 << 2 = 4, and setMask(5, 1, false) clears
        // the lowest bit of 101 binary, giving 4.
        return on ? (mask | (1 << (bit - 1))) : (mask & ~(1 << (bit - 1)));
    }

    public static boolean getMask(int mask, int bit)
    {
        return (mask & (1 << (bit - 1))) != 0;
    }

    /**
     * 从0xFF之后读取固定头; 应答包的len是被应答包的长度, 所以不与剩余长度比较
     */
    public static boolean readFixedHead(SGByteStream os, FixedHead fixedHead)
    {
        // Returns false when fewer than 8 bytes remain; a false from the later check comes after
        // the first five fields have already been read into fixedHead.
        if (os.getUnusedBufSize() < 8)
        {
            return false;
        }
        fixedHead.pdulen = os.readUShort();
        fixedHead.isMore = os.readBool();
        fixedHead.cmd = os.readUShort();
        fixedHead.len = os.readUShort();
        fixedHead.isUsedConnId = os.readBool();
        // The remaining size depends on the form: 8 for the two connection ids or 32 for the key,
        // plus 10 for the fields that follow, so the key form needs at least 42 bytes.
        if (os.getUnusedBufSize() < (fixedHead.isUsedConnId ? 8 : 32) + 10)
        {
            return false;
        }
        if (fixedHead.isUsedConnId)
        {
            fixedHead.localConnId = os.readInt();
            fixedHead.remoteConnId = os.readInt();
        }
        else
        {
            // Fills the whole key array of the header object, which FixedHead allocates at 32
            // bytes.
            os.readBytes(fixedHead.key, 0, fixedHead.key.length);
        }
        fixedHead.pkgId = os.readUInt();
        fixedHead.mask = os.readInt();
        fixedHead.pkgCnt = os.readUShort();
        return true;
    }

    @Override
    public boolean isConnected()
    {
        return channelStatus == 3;
    }

    @Override
    public boolean isClosed()
    {
        return channelStatus == -1;
    }

    /**
     * 固定包头
     */
    public static class FixedHead
    {
        /**
         * Filled by readFixedHead in field order; only one of the id pair or key is read, chosen
         * by isUsedConnId, and the other keeps its previous contents.
         */
        public int pdulen;
        public boolean isMore;
        public int cmd;
        public int len;
        public boolean isUsedConnId;
        public int localConnId; // 发送方的会话ID
        public int remoteConnId; // 接收方的会话ID
        public byte[] key = new byte[32];
        public long pkgId;
        public int mask;
        public int pkgCnt;
    }

    /**
     * 收到的数据报
     */
    static class ReceiverBuffer
    {
        /**
         * One incoming datagram, together with the session it belongs to, the UDP session it
         * arrived on and the sender's address; this is the argument to processReceiveBuffer.
         */
        SGAbstractNetRudpSession session;
        SGAbstractNetSocketSession udpSession;
        InetSocketAddress remoteAddress;
        byte[] buffer;
    }

    /**
     * 数据包
     */
    public static class UdpPackage
    {
        /**
         * Header fields of one packet together with its payload and send bookkeeping: sendCount,
         * first and last send times and sendAllCount.
         */
        public boolean isUsedConnId;
        public int localConnId;
        public int remoteConnId;
        public byte[] key;
        public int mask;
        public boolean isMore;
        public int cmd;
        public int pkgCount;
        public long pkgId;
        public byte[] buffer;
        public int sendCount;
        public long firstSendTime;
        public long lastSendTime;
        public long sendAllCount;
    }

    /**
     * 发送控制块
     */
    public static class UdpSendControl
    {
        /**
         * Final list shared by all users of this control block; its contents change but the list
         * object does not.
         */
        public final LinkedList<UdpPackage> lstSendBuffer = new LinkedList<UdpPackage>();
        public boolean isCanSend = true;
        public int last_send_pos = -1;
        public long last_send_head_pkg_time;
        public int diff_wait_count;
        public int avg_send_count = 32; // 未得到回应时最多可发的包数
        public long resend_wait_time = 200;
        public int pkg_send_all_count;
        public int pkg_send_all_count1;
        public int pkg_recv_all_count;
        public long last_adjust_time;
        public int avg_delay_time;
        /**
         * Starts at Integer.MAX_VALUE so any measured delay compared against it is smaller.
         */
        public int min_delay_time = Integer.MAX_VALUE;
        public int max_delay_time;
    }

    /**
     * 接收控制块
     */
    public static class UdpRecvControl
    {
        /**
         * Packets keyed by their long packet id, matching the type of pkgId.
         */
        public final Map<Long, UdpPackage> mapRecvBuffer = new HashMap<Long, UdpPackage>();
        public long last_preocess_id;
        public long last_inorder_id;
        public long waiting_exec_time;
        public long last_send_ack_time;
        public int recv_diff_count;
        public int recv_same_count;
        public int ack_count;
        public int large_pkg_count;
        public long[] large_pkg_array = new long[34]; // [0..16] 包ID, [17..33] 重复度
    }
}
