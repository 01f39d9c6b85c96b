/*
 * Implements one reliable-UDP session over a single UDP socket: application data is split into
 * sequenced packages, sent, acknowledged, resent and reassembled. Outgoing data from send0 and the
 * handshake helpers is queued in the send list under sendLocker, and udpSend transmits it within a
 * sliding window. The window advances when removePkgFromSendBuffer processes acks. Incoming
 * datagrams arrive through NetHandler, which hands unreliable packets straight to the service and
 * queues the rest. processReceiveBuffer later dispatches those queued datagrams to the ping, ack,
 * handshake or data handlers; data goes into the receive map under recvLocker, and
 * processHasReadyData delivers it in sequence order. The handshake uses cmd 259 (request, keyed by
 * a UUID), 260 (reply carrying conn ids and break time) and an ack of the reply.
 */
package com.mivino.net;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGMemoryStream;
import com.mivino.lang.SGUByte;
import com.mivino.util.SGAssert;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.ListIterator;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * RUDP连接回话
 */
class SGNetRudpConnectorSession extends SGAbstractNetRudpSession
{
    /**
     * 网络回话
     */
    final SGAbstractNetSocketSession udpSession;

    /**
     * 网络处理句柄
     */
    private final NetHandler netHandler = new NetHandler();

    /**
     * 数据发送控制块
     */
    private final SGAbstractNetRudpSession.UdpSendControl sendCtrl =
            new SGAbstractNetRudpSession.UdpSendControl();

    /**
     * 数据接收控制块
     */
    private final SGAbstractNetRudpSession.UdpRecvControl recvCtrl =
            new SGAbstractNetRudpSession.UdpRecvControl();

    /**
     * 数据发送锁
     */
    private final ReentrantLock sendLocker = new ReentrantLock();

    /**
     * 数据接收锁
     */
    private final ReentrantLock recvLocker = new ReentrantLock();

    /**
     * 远端地址
     */
    SocketAddress remoteAddress = null;

    /**
     * 宽带类型
     */
    short channelType;

    /**
     * 连接超时(毫秒为单位)
     */
    long connectTimeout = 0;

    /**
     * 连接包首次发送时间(毫秒为单位)
     */
    long connectFirstSendTime = 0;

    /**
     * 连接包末次发送时间(毫秒为单位)
     */
    long connectLastSendTime = 0;

    /**
     * 三次握手成功后,该值为协议中的断开时间(毫秒为单位)
     */
    long breakTime = 1200 * 15;

    /**
     * 远端的会话ID
     */
    int remoteConnId = 0;

    /**
     * 被会话接受器创建
     */
    boolean isAccpetorSessionCreate = false;

    /**
     * 自身生成的UUID字符串，作为连接请求包的key
     */
    String keyString = UUID.randomUUID().toString().replace("-", "");

    /**
     * 被会话接受器回话
     */
    SGNetRudpAcceptorSession acceptorSession = null;

    /**
     * 构造方法 非会话接受器创建时，udpSession的handler被设置
     */
    public SGNetRudpConnectorSession(SGAbstractNetService service, int id,
                                     SGAbstractNetSocketSession udpSession,
                                     boolean isAccpetorSessionCreate)
    {
        // When the acceptor creates this session it shares the acceptor's UDP socket and replies
        // with sendTo to remoteAddress; otherwise it drives its own connected socket with send.
        super(service, id);
        this.isAccpetorSessionCreate = isAccpetorSessionCreate;
        this.udpSession = udpSession;
        // Only a connector-side session routes the socket's receive callbacks to its own
        // NetHandler; acceptor-created sessions are fed by the acceptor instead.
        if (!this.isAccpetorSessionCreate)
        {
            this.udpSession.setHandler(netHandler);
        }
    }

    /**
     * 关闭会话
     */
    @Override
    boolean close0()
    {
        // The UDP session is disposed only in the same case where the constructor installed this
        // session's handler, so a shared acceptor socket stays open.
        if (!isAccpetorSessionCreate)
        {
            udpSession.getService().dispose(udpSession);
        }

        // Each queue is cleared under its own lock so a concurrent udpSend or processHasReadyData
        // never iterates a list that is being cleared.
        this.sendLocker.lock();
        try
        {
            this.sendCtrl.lstSendBuffer.clear();
        }
        finally
        {
            this.sendLocker.unlock();
        }

        this.recvLocker.lock();
        try
        {
            this.recvCtrl.mapRecvBuffer.clear();
        }
        finally
        {
            this.recvLocker.unlock();
        }

        // A status of -1 marks the channel as closed after both queues are emptied.
        channelStatus = -1;
        return true;
    }

    /**
     * get local address
     */
    @Override
    public SocketAddress getLocalAddress()
    {
        return udpSession.getLocalAddress();
    }

    /**
     * get remote address
     */
    @Override
    public SocketAddress getRemoteAddress()
    {
        return remoteAddress;
    }

    /**
     * SG服务类型
     */
    @Override
    public SGSocketType getSocketType()
    {
        return SGSocketType.RUDP;
    }

    /**
     * 底层数据发送
     */
    boolean send0(int cmd, byte[] buf, int offset, int len, boolean isArrived)
    {
        // Unreliable data is framed and sent at once as a single datagram with no queueing or
        // resend; the return value is the socket send result.
        if (!isArrived)
        {
            // The 64 bytes leave room for the header, so the largest accepted payload is 1983
            // bytes: 1983 + 64 = 2047 passes, while 1984 + 64 = 2048 is rejected.
            if (len + 64 >= 2048)
            {
                // 非可靠发送数据包大小不得大于2048个字节
                return false;
            }

            // Frame layout shared with udpSend and sendAck: 0xFF marker, a total-length slot
            // patched later, the more flag, cmd, payload length, the conn-id flag, both conn ids,
            // pkgId, mask, package count, then the payload.
            SGMemoryStream os = new SGMemoryStream();
            os.init();
            os.writeUByte((short) 0xFF);
            os.writeUShort(0);
            os.writeBool(false);
            os.writeUShort(cmd);
            os.writeUShort(len);
            os.writeBool(true);
            os.writeInt(getId());
            os.writeInt(this.remoteConnId);
            // This pkgId value makes getAck on the receiving side return null, so an unreliable
            // datagram is never acknowledged.
            os.writeUInt(4294967295L);
            // NetHandler.handle treats a mask equal to 6 as the unreliable fast path, so this
            // value must match there.
            os.writeInt(6);
            os.writeUShort(1);
            if (len > 0)
            {
                os.writeBytes(buf, offset, len);
            }
            // The total frame size is known only after the payload is written, so it is patched
            // back into the slot right after the 0xFF marker.
            SGByteStream.writeUShort(os.getData(), os.getOffset() + 1,
                    os.tell());

            boolean ret = false;
            // Acceptor-created sessions share an unconnected socket and must name the peer;
            // connector sessions send on their connected socket.
            if (isAccpetorSessionCreate)
            {
                ret = udpSession
                        .sendTo(remoteAddress, os.getData(), os.getOffset(),
                                os.tell()) != -1;
            }
            else
            {
                ret = udpSession.send(os.getData(), os.getOffset(), os.tell());
            }
            // Byte and time statistics are updated even when the send failed.
            writtenBytes += os.tell();
            lastSendTime = System.currentTimeMillis();

            return ret;
        }

        // Reliable data is only queued here; transmission happens later in udpSend, and this path
        // always reports success.
        this.sendLocker.lock();
        try
        {
            // 可靠发送
            int pkgCount =
                    len % 512 == 0 && len > 0 ? len / 512 : (len / 512 + 1);
            // Payloads are cut into 512-byte packages and an empty payload still yields one
            // package: len 0 gives 1, 512 gives 1, 1024 gives 2, and 1025 gives 3.
            for (int i = 0; i < pkgCount; ++i)
            {
                SGAbstractNetRudpSession.UdpPackage udpPkg =
                        new SGAbstractNetRudpSession.UdpPackage();
                // Reliable packages carry both conn ids; processUdpData on the peer drops packages
                // without them.
                udpPkg.isUsedConnId = true;
                udpPkg.localConnId = this.getId();
                udpPkg.remoteConnId = this.remoteConnId;
                // Bit 1 is required by the peer's getAck before it acknowledges anything; bits 2
                // and 3 tag the head and tail fragment.
                udpPkg.mask = setMask(udpPkg.mask, 1, true);
                udpPkg.mask = setMask(udpPkg.mask, 2, i == 0); // 第一个包就是头包
                udpPkg.mask = setMask(udpPkg.mask, 3,
                        i == pkgCount - 1); // 最后一个包就是尾包
                udpPkg.isMore = false;
                udpPkg.cmd = cmd;
                udpPkg.pkgCount = pkgCount;
                // Each fragment takes the next sequence number, and processHasReadyData relies on
                // the fragments of one message having consecutive ids starting at the head.
                udpPkg.pkgId = this.getPkgSequence();
                // Only the last fragment is shorter; for len 1025 the third buffer holds 1025 -
                // 2*512 = 1 byte.
                udpPkg.buffer = new byte[i == pkgCount - 1 ?
                        len - i * 512 :
                        512];
                System.arraycopy(buf, offset + i * 512, udpPkg.buffer, 0,
                        udpPkg.buffer.length);

                // The list is kept in sequence order, which removePkgFromSendBuffer needs in order
                // to stop scanning early.
                this.sendCtrl.lstSendBuffer.addLast(udpPkg);
            }

            if (pkgCount > 0)
            {
                // isCanSend stays false until the send list drains, when removePkgFromSendBuffer
                // fires onConnectSend.
                this.sendCtrl.isCanSend = false;
            }
        }
        finally
        {
            this.sendLocker.unlock();
        }

        return true;
    }

    /**
     * 发送UDP Ping事件
     */
    boolean sendUDPPingEvent()
    {
        // Ping frame: marker 162, 0xFF, the UDP session id and this session's id; the peer answers
        // with the 163 frame parsed in processPingResponse.
        SGMemoryStream os = new SGMemoryStream();
        os.init();
        os.writeUByte((short) 162);
        os.writeUByte((short) 0xFF);
        os.writeInt(udpSession.getId());
        os.writeInt(getId());

        // Counted as send activity like any other frame.
        lastSendTime = System.currentTimeMillis();
        writtenBytes += os.tell();

        if (isAccpetorSessionCreate)
        {
            return udpSession
                    .sendTo(remoteAddress, os.getData(), os.getOffset(),
                            os.tell()) != -1;
        }
        return udpSession.send(os.getData(), os.getOffset(), os.tell());
    }

    /**
     * 处理RUDP连接请求
     */
    void processUdpConnectRequest(int mask, long pkgId, int len, byte[] key)
    {
        // Runs only on an acceptor-created session, as the second handshake step answering a 259
        // connect request.
        SGAssert.isTrue(isAccpetorSessionCreate);

        SGAbstractNetRudpSession.UdpPackage udpPkg =
                new SGAbstractNetRudpSession.UdpPackage();
        udpPkg.isUsedConnId = true; // 连接第二次握手可用会话编号
        udpPkg.localConnId = this.getId();
        udpPkg.remoteConnId = this.remoteConnId;
        udpPkg.mask = setMask(udpPkg.mask, 1, true);
        udpPkg.mask = setMask(udpPkg.mask, 2, true);
        udpPkg.mask = setMask(udpPkg.mask, 3, true);
        udpPkg.isMore = false;
        // The 16-byte reply payload holds the peer's id, this id, the constant 2000 and breakTime,
        // in the order processConnectResponse reads them on the other side.
        udpPkg.cmd = 260;
        udpPkg.pkgCount = 1;
        udpPkg.pkgId = this.getPkgSequence();
        udpPkg.buffer = new byte[16];
        // The peer's id goes first because the receiver checks that the first int equals its own
        // id.
        SGByteStream.writeInt(udpPkg.buffer, 0, this.remoteConnId);
        SGByteStream.writeInt(udpPkg.buffer, 4, this.getId());
        SGByteStream.writeInt(udpPkg.buffer, 8, 2000);
        SGByteStream.writeInt(udpPkg.buffer, 12, (int) breakTime);

        this.sendLocker.lock();
        try
        {
            // The reply is queued like data, so it is resent by udpSend until acked.
            this.sendCtrl.lstSendBuffer.addLast(udpPkg);
        }
        finally
        {
            this.sendLocker.unlock();
        }

        this.recvLocker.lock();
        try
        {
            // The request's sequence number is treated as processed, so it is never delivered as
            // data and duplicates fall below last_preocess_id.
            if (recvCtrl.last_preocess_id < pkgId)
            {
                recvCtrl.last_preocess_id = pkgId;
            }
            recvCtrl.last_inorder_id = recvCtrl.last_preocess_id;

            // The request carries no conn ids yet, so the ack echoes the request key instead, with
            // isUsedConnId false.
            this.sendAck(259, mask, pkgId, len, 1, false, key,
                    false);
        }
        finally
        {
            this.recvLocker.unlock();
        }
    }

    /**
     * 获取网络处理句柄
     */
    SGNetHandler getNetHandler()
    {
        return netHandler;
    }

    /**
     * 处理RUDP连接缓冲区
     */
    @Override
    boolean processReceiveBuffer(
            SGAbstractNetRudpSession.ReceiverBuffer recvBuffer)
    {
        // Dispatches a queued datagram by its first byte: 163 is a ping reply, and 0xFF frames are
        // split by the cmd field at byte offset 4.
        SGUByte cmd = new SGUByte(recvBuffer.buffer[0]);
        switch (cmd.valueOfUByte())
        {
            case 163:
                return this.processPingResponse(recvBuffer);
            case 0xFF:
                // Six bytes is the minimum that contains the cmd field at offsets 4 and 5.
                if (recvBuffer.buffer.length < 6)
                    return false;
                int subcmd = SGByteStream.readUShort(recvBuffer.buffer, 4);
                switch (subcmd)
                {
                    // cmd 256 is an ack frame as built by sendAck.
                    case 256: // RUDP回应
                        return this.processPkgheadResponse(recvBuffer);

                    case 260: // 第二次握手返回
                        return this.processConnectResponse(recvBuffer);

                    default: // UDP普通数据包
                        return this.processUdpData(recvBuffer);

                }
            default:
                // Any other first byte trips the assertion, and when assertions do not stop
                // execution the datagram is rejected.
                SGAssert.isFalse(true);
                return false;
        }
    }

    /**
     * 处理成功连接缓冲区
     */
    @Override
    boolean processSendBuffer()
    {
        // Runs one udpSend pass under sendLocker; false means a queued package outlived breakTime.
        this.sendLocker.lock();
        try
        {
            return this.udpSend() != -1;
        }
        finally
        {
            this.sendLocker.unlock();
        }
    }

    /**
     * 处理有接收结果的缓冲区
     */
    @Override
    boolean processHasReadyData()
    {
        // Delivers received data strictly in sequence order starting at last_preocess_id + 1,
        // removing each delivered package from the map.
        boolean ret = true;

        this.recvLocker.lock();
        try
        {
            // Inactive sessions keep their buffered data and report success.
            if (!this.isActive)
            {
                return true;
            }

            int count = recvCtrl.mapRecvBuffer.size();
            while (count > 0)
            {
                // The next expected id is read from the map; a gap stops delivery until the
                // missing package arrives.
                long waitingprocessPkgId = recvCtrl.last_preocess_id + 1;

                SGAssert.isTrue(waitingprocessPkgId <= MAX_PKG_SEQUENCE);

                SGAbstractNetRudpSession.UdpPackage udpPkg =
                        recvCtrl.mapRecvBuffer.get(waitingprocessPkgId);
                if (udpPkg == null)
                {
                    return ret;
                }

                int cmd = udpPkg.cmd;
                int i = 0;
                int pkgCount = udpPkg.pkgCount;
                long key = 0;
                // Single-package messages are delivered directly and the processed pointer
                // advances by one.
                if (pkgCount == 1)
                {
                    // At the top of the sequence range the pointer is reset to MIN_PKG_SEQUENCE -
                    // 1, so the next expected id is MIN_PKG_SEQUENCE.
                    if (recvCtrl.last_preocess_id == MAX_PKG_SEQUENCE)
                    {
                        recvCtrl.last_preocess_id = MIN_PKG_SEQUENCE - 1;
                    }
                    else
                    {
                        recvCtrl.last_preocess_id = waitingprocessPkgId;
                    }
                    count--;
                    recvCtrl.mapRecvBuffer.remove(waitingprocessPkgId);
                    // onHandleData runs while recvLocker is still held.
                    this.getRudpService().onHandleData(this, cmd,
                            udpPkg.buffer);
                    continue;
                }
                boolean dataReady = true;
                long minPkgId = waitingprocessPkgId;
                int len = 0;
                // The wait timer starts at the first attempt to assemble a multi-package message
                // and is cleared once it completes.
                if (recvCtrl.waiting_exec_time == 0)
                {
                    recvCtrl.waiting_exec_time =
                            System.currentTimeMillis();
                }
                // First pass only checks that every fragment is present and sums their sizes, so
                // nothing is removed from the map if one is missing.
                for (i = 0; i < pkgCount; ++i)
                {
                    // Ids wrap past the top of the range: with minPkgId at MAX_PKG_SEQUENCE,
                    // fragment i = 1 maps to MIN_PKG_SEQUENCE.
                    key = minPkgId + i > MAX_PKG_SEQUENCE ?
                            minPkgId + i - MAX_PKG_SEQUENCE - 1 + MIN_PKG_SEQUENCE :
                            minPkgId + i;

                    udpPkg = recvCtrl.mapRecvBuffer.get(key);
                    if (udpPkg == null)
                    {
                        dataReady = false;
                        break;
                    }
                    len += udpPkg.buffer.length;
                }

                if (!dataReady)
                {
                    // If fragments stay incomplete for 20000 ms or more, false is returned; the
                    // caller decides what that means for the session.
                    if (recvCtrl.waiting_exec_time != 0 &&
                            System.currentTimeMillis() -
                                    recvCtrl.waiting_exec_time >=
                                    20000L)
                    {
                        ret = false;
                    }
                    return ret;
                }

                // Reset here so the next multi-package message gets its own 20-second window.
                recvCtrl.waiting_exec_time = 0;

                byte[] buffer = new byte[len];

                len = 0;
                for (i = 0; i < pkgCount; ++i)
                {
                    key = minPkgId + i > MAX_PKG_SEQUENCE ?
                            minPkgId + i - MAX_PKG_SEQUENCE - 1 + MIN_PKG_SEQUENCE :
                            minPkgId + i;

                    // Second pass removes the fragments in order and concatenates them into one
                    // buffer.
                    udpPkg = recvCtrl.mapRecvBuffer.remove(key);
                    System.arraycopy(udpPkg.buffer, 0, buffer, len,
                            udpPkg.buffer.length);

                    len += udpPkg.buffer.length;

                    count--;
                }
                // key now holds the last fragment's id, so the processed pointer jumps past the
                // whole message, again wrapping at the top.
                recvCtrl.last_preocess_id =
                        (key == MAX_PKG_SEQUENCE) ? MIN_PKG_SEQUENCE - 1 : key;

                this.getRudpService().onHandleData(this, cmd, buffer);
            }
        }
        finally
        {
            this.recvLocker.unlock();
        }
        return ret;
    }

    /**
     * 处理Ping回应
     */
    private boolean processPingResponse(
            SGAbstractNetRudpSession.ReceiverBuffer recvBuffer)
    {
        // Ping reply: marker 163, 0xFF, UDP session id, session id and a port, which is 1 + 1 + 4
        // + 4 + 2 = 12 bytes, hence the exact length check.
        SGByteStream os = new SGByteStream(recvBuffer.buffer, 1,
                recvBuffer.buffer.length - 1, true);
        short marker = os.readUByte();
        if (recvBuffer.buffer.length != 12 || marker != 0xFF)
        {
            return false;
        }

        int udpSessionId = os.readInt();
        int rudpSessionId = os.readInt();
        int port = os.readUShort();

        // The reply is rejected only when both ids differ from this session's.
        if (udpSessionId != udpSession.getId() && rudpSessionId != id)
        {
            return false;
        }

        // Only when the service accepts the ping does the handshake start by queuing a connect
        // request.
        if (this.getRudpService().processPingSession(this))
        {
            // 端口与先前不一致时，使用ping回来的端口重新连接
            if (port != ((InetSocketAddress) remoteAddress).getPort())
            {
                String ip =
                        ((InetSocketAddress) remoteAddress).getAddress().getHostAddress();
                remoteAddress = new InetSocketAddress(ip, port);
                // The connected socket is re-targeted to the same host at the port reported by the
                // peer before the request is queued.
                udpSession.disconnect0();
                udpSession.connect0(remoteAddress, 0L);
            }
            this.sendUdpConnectRequest(remoteAddress);
        }

        return true;
    }

    /**
     * 处理RUDP数据回应
     */
    private boolean processPkgheadResponse(
            SGAbstractNetRudpSession.ReceiverBuffer recvBuffer)
    {
        // Handles an ack frame: parses the echoed header and the ack section, then clears
        // acknowledged packages from the send list.
        SGByteStream os = new SGByteStream(recvBuffer.buffer, 1,
                recvBuffer.buffer.length - 1, true);

        // 固定头信息
        SGAbstractNetRudpSession.FixedHead fixedHead =
                new SGAbstractNetRudpSession.FixedHead();
        if (!this.readFixedHead(os, fixedHead))
        {
            return false;
        }
        // 包的长度与接收长度不符
        if (fixedHead.pdulen != recvBuffer.buffer.length)
        {
            // pdulen must equal the datagram size exactly, so truncated or padded frames are
            // dropped.
            return false;
        }
        // 远端ID号与本地与会话存储的信息不符
        if (fixedHead.isUsedConnId && this.remoteConnId != 0)
        {
            // Once the peer's id is known, an ack naming a different session trips the assertion.
            SGAssert.isTrue(fixedHead.localConnId == this.remoteConnId);
        }

        // The default lastProcessId of 4294967295 means the frame carries no ack list, and only
        // the echoed pkgId is acknowledged.
        AckInfo ack = new AckInfo();

        // 长度
        os.readUShort();

        // 读取ACK
        ack.lastProcessId = os.readUInt();
        if (ack.lastProcessId != 4294967295L)
        {
            // The peer chooses between an explicit id list and a bitmap, as decided in its getAck.
            ack.storeByBits = os.readBool(); // 是否按位来存储
            // 如果没有使用位存储
            if (!ack.storeByBits)
            {
                // Counts larger than the 17-entry array reject the frame instead of overflowing
                // it.
                ack.pkgArraySize = os.readUShort(); // 数组的大小
                if (ack.pkgArraySize > ack.recvPkgIdArray.length)
                {
                    return false;
                }
                for (int i = 0; i < ack.pkgArraySize; ++i)
                {
                    ack.recvPkgIdArray[i] = os.readUInt();
                }
            }
            else
            {
                // A zero minPkgId means the bitmap part is empty and no size field follows.
                ack.minPkgId = os.readUInt(); // 第一个值
                if (ack.minPkgId != 0)
                {
                    ack.bitsArraySize = os.readUShort(); // 位数组的大小
                    // More than 68 bitmap bytes are rejected for the same reason.
                    if (ack.bitsArraySize > ack.bitsArray.length)
                    {
                        return false;
                    }
                    if (ack.bitsArraySize > 0)
                    {
                        for (int i = 0; i < ack.bitsArraySize; ++i)
                        {
                            ack.bitsArray[i] = os.readByte();
                        }
                    }
                }
                // The bitmap is expanded back into recvPkgIdArray so removal handles both
                // encodings the same way.
                this.bits2Array(ack);
            }
        }

        this.sendLocker.lock();
        try
        {
            // Removal also triggers the next udpSend pass and the completion or error callbacks.
            this.removePkgFromSendBuffer(fixedHead.localConnId,
                    fixedHead.pkgId, ack);
        }
        finally
        {
            this.sendLocker.unlock();
        }

        return true;
    }

    /**
     * 处理UDP连接回应
     */
    private boolean processConnectResponse(
            SGAbstractNetRudpSession.ReceiverBuffer recvBuffer)
    {
        // Handles the 260 handshake reply on the connector side, taking the peer's conn id and
        // break time and sending the third-step ack.
        SGByteStream os = new SGByteStream(recvBuffer.buffer, 1,
                recvBuffer.buffer.length - 1, true);

        // 固定头信息
        SGAbstractNetRudpSession.FixedHead fixedHead =
                new SGAbstractNetRudpSession.FixedHead();
        if (!this.readFixedHead(os, fixedHead))
        {
            return false;
        }
        // 包的长度与接收长度不符
        if (fixedHead.pdulen != recvBuffer.buffer.length)
        {
            return false;
        }
        // The handshake reply is always a single package.
        SGAssert.isTrue(fixedHead.pkgCnt == 1); // 数据包个数固定为1
        // The payload must hold the four 4-byte fields written by processUdpConnectRequest.
        if (os.getUnusedBufSize() < 16)
        {
            return false;
        }

        // The first int must be this session's own id, and the second is the peer's id used in all
        // later frames.
        int localConnId = os.readInt();
        this.remoteConnId = os.readInt();
        SGAssert.isTrue(this.getId() == localConnId);
        os.readUInt(); // 保留
        // breakTime from the peer replaces the 18000 ms default and governs resend timeouts from
        // now on.
        this.breakTime = os.readUInt();

        // 发送连接已实现回应 (第三次握手),由于第三次握手时，没有新的seq，所以使用了第二次握手时的seq
        this.recvLocker.lock();
        try
        {
            // The reply's sequence number is marked processed, as for the request on the acceptor
            // side.
            if (this.recvCtrl.last_preocess_id < fixedHead.pkgId)
            {
                this.recvCtrl.last_preocess_id = fixedHead.pkgId;
            }
            this.recvCtrl.last_inorder_id = this.recvCtrl.last_preocess_id;

            // The ack echoes the reply's own header and uses conn ids; it acts as the third
            // handshake step.
            this.sendAck(fixedHead.cmd, fixedHead.mask, fixedHead.pkgId,
                    fixedHead.len, fixedHead.pkgCnt, true, null, false);
        }
        finally
        {
            this.recvLocker.unlock();
        }

        // The service is told the connection is up only after the ack has been sent.
        this.getRudpService().onConnectSuccess(this);

        return true;
    }

    /**
     * 处理UDP正常数据
     */
    private boolean processUdpData(
            SGAbstractNetRudpSession.ReceiverBuffer recvBuffer)
    {
        // Handles a reliable data package: validates it, caches it by pkgId if new, updates the
        // out-of-order id set and answers with an ack.
        SGByteStream os = new SGByteStream(recvBuffer.buffer, 1,
                recvBuffer.buffer.length - 1, true);

        // 固定头信息
        SGAbstractNetRudpSession.FixedHead fixedHead =
                new SGAbstractNetRudpSession.FixedHead();
        if (!this.readFixedHead(os, fixedHead))
        {
            return false;
        }
        // 包的长度与接收长度不符
        if (fixedHead.pdulen != recvBuffer.buffer.length)
        {
            return false;
        }

        // Data frames must carry conn ids; key-based frames are only valid during the handshake.
        if (!fixedHead.isUsedConnId)
        {
            return false;
        }

        // The sender's local id must match the stored peer id, otherwise the assertion trips.
        SGAssert.isTrue(fixedHead.localConnId == this.remoteConnId);

        // 设置或缓存数据包
        SGAbstractNetRudpSession.UdpPackage udpPkg = null;
        this.recvLocker.lock();
        try
        {
            // Records whether modifyPkgIdArray already ran, so getAck does not apply the same id
            // twice.
            boolean haveModifyPkgId = false;
            // 未处理且尚未缓存的包
            if (recvCtrl.last_preocess_id < fixedHead.pkgId
                    && !recvCtrl.mapRecvBuffer.containsKey(fixedHead.pkgId))
            {
                // Accepted only if newer than the processed pointer and not yet cached; older or
                // repeated ids count as duplicates.
                udpPkg = new SGAbstractNetRudpSession.UdpPackage();
                udpPkg.cmd = fixedHead.cmd;
                udpPkg.pkgId = fixedHead.pkgId;
                udpPkg.mask = fixedHead.mask;
                udpPkg.pkgCount = fixedHead.pkgCnt;
                udpPkg.sendCount = 0;
                udpPkg.lastSendTime = 0;
                udpPkg.firstSendTime = 0;
                udpPkg.buffer = new byte[fixedHead.len];
                // The payload is copied out, so the cached package does not depend on the received
                // datagram array.
                os.readBytes(udpPkg.buffer, 0, udpPkg.buffer.length); // 数据内容

                recvCtrl.mapRecvBuffer.put(fixedHead.pkgId, udpPkg);

                // recv_diff_count counts distinct new packages and recv_same_count counts
                // duplicates.
                ++recvCtrl.recv_diff_count;

                // 修改接收到的pkgId
                this.modifyPkgIdArray(fixedHead.pkgId);
                haveModifyPkgId = true;
            }
            else
            {
                // Duplicates are still acked below, since the peer may have missed an earlier ack.
                ++recvCtrl.recv_same_count;
            }

            // Passing !haveModifyPkgId lets getAck update the id set for duplicates, which were
            // not recorded above.
            this.sendAck(fixedHead.cmd, fixedHead.mask, fixedHead.pkgId,
                    fixedHead.len, fixedHead.pkgCnt, fixedHead.isUsedConnId,
                    fixedHead.key, !haveModifyPkgId);
        }
        finally
        {
            this.recvLocker.unlock();
        }

        return true;
    }

    /**
     * 发包
     */
    private int udpSend()
    {
        // Serious congestion means unacked new packages reach four times the window size; then
        // only resends from the head are done.
        boolean bserioussend =
                sendCtrl.diff_wait_count >= 4 * sendCtrl.avg_send_count;

        long curTime = System.currentTimeMillis();
        SGAssert.isFalse(sendCtrl.last_send_pos < -1);
        // A stale position after removals is reset so the iterator starts from the head.
        if (sendCtrl.last_send_pos >= sendCtrl.lstSendBuffer.size())
        {
            sendCtrl.last_send_pos = -1;
        }
        // 如果情况严重,则从头开始发送
        if (bserioussend ||
                (curTime - sendCtrl.last_send_head_pkg_time >= 500))
        {
            // Besides congestion, the scan restarts from the head at least every 500 ms so early
            // packages get checked for resend.
            sendCtrl.last_send_pos = -1;
            sendCtrl.last_send_head_pkg_time = curTime;
        }

        if (sendCtrl.lstSendBuffer.size() == 0)
        {
            return 0;
        }

        // Resend wait is clamped: with breakTime 18000 the cap is 2250, so 3000 gives 2250, 2100
        // gives 2000, and 50 gives 100.
        long maxWaitTime = sendCtrl.resend_wait_time; // 根据平均等待时间来设定
        if (maxWaitTime > breakTime / 8)
        {
            maxWaitTime = breakTime / 8;
        }
        else if (maxWaitTime > 2000)
        {
            maxWaitTime = 2000;
        }
        else if (maxWaitTime < 100)
        {
            maxWaitTime = 100;
        }


        // sended counts frames put on the wire in this pass; waitingAckSended counts in-flight
        // packages skipped because they were sent too recently.
        int sended = 0; // 已发数目
        int waitingAckSended = 0; // 已发未得到ack数目
        // Resumes just after the last position sent in the previous pass.
        ListIterator<SGAbstractNetRudpSession.UdpPackage> iterSend =
                sendCtrl.lstSendBuffer.listIterator(sendCtrl.last_send_pos + 1);
        SGAbstractNetRudpSession.UdpPackage udpPkg = null;
        while (iterSend.hasNext())
        {
            udpPkg = iterSend.next();
            sendCtrl.last_send_pos++;

            // A package with sendCount 0 has never been sent.
            if (udpPkg.sendCount == 0)
            {
                // In serious mode new packages are not started; the position is stepped back so
                // the next pass sees this package again.
                if (bserioussend)
                {
                    --sendCtrl.last_send_pos;
                    break;
                }

                // diff_wait_count grows with each first send and shrinks with each acked package
                // in removePkgFromSendBuffer.
                sendCtrl.diff_wait_count++;

                udpPkg.firstSendTime = curTime;
                udpPkg.lastSendTime = udpPkg.firstSendTime;
            }
            else
            {
                //超时了
                if (curTime - udpPkg.firstSendTime > breakTime)
                {
                    // A package still unacked breakTime after its first send returns -1, which
                    // callers turn into a connection error.
                    return -1;
                }
                else if (waitingAckSended + sended > sendCtrl.avg_send_count)
                {
                    //前面的包的ack还没回来
                    break;
                }
                // Packages resent within maxWaitTime are left alone but still count against the
                // window.
                if (curTime - udpPkg.lastSendTime <= maxWaitTime)
                {
                    ++waitingAckSended;
                    continue;
                }

                // Each resend nudges the resend wait up by 1 ms; acks of single-send packages pull
                // it back toward measured round trips.
                sendCtrl.resend_wait_time += 1;
                udpPkg.lastSendTime = curTime;
            }

            // Builds the same frame layout as send0, but with either conn ids or the 32-byte
            // handshake key after the flag.
            SGMemoryStream os = new SGMemoryStream();
            os.init();
            os.writeUByte((short) 0xFF);
            os.writeUShort(0);
            os.writeBool(udpPkg.isMore);
            os.writeUShort(udpPkg.cmd);
            os.writeUShort(udpPkg.buffer.length);
            os.writeBool(udpPkg.isUsedConnId);
            if (udpPkg.isUsedConnId)
            {
                os.writeInt(udpPkg.localConnId);
                os.writeInt(udpPkg.remoteConnId);
            }
            else
            {
                os.writeBytes(udpPkg.key, 0, udpPkg.key.length);
            }
            os.writeUInt(udpPkg.pkgId);
            // Only the last frame sent in a pass sets mask bit 4, which asks the receiver for an
            // ack even before the session is active.
            if (!iterSend.hasNext())
            {  // 最后一个包须带上要求回应的标志，接收端必须回一个ack响应包
                os.writeInt(setMask(udpPkg.mask, 4, true));
            }
            else
                os.writeInt(udpPkg.mask);
            os.writeUShort(udpPkg.pkgCount);
            if (udpPkg.buffer.length > 0)
            {
                os.writeBytes(udpPkg.buffer, 0, udpPkg.buffer.length);
            }
            SGByteStream.writeUShort(os.getData(), os.getOffset() + 1,
                    os.tell());
            // The send result is not checked here; unacked packages are simply resent on a later
            // pass.
            if (isAccpetorSessionCreate)
            {
                udpSession
                        .sendTo(remoteAddress, os.getData(), os.getOffset(),
                                os.tell());
            }
            else
            {
                udpSession
                        .send(os.getData(), os.getOffset(), os.tell());
            }
            writtenBytes += os.tell();
            lastSendTime = System.currentTimeMillis();

            // sendAllCount stamps the package with a global send counter value, and sendCount
            // drives the first-send and resend logic above.
            sendCtrl.pkg_send_all_count++;
            udpPkg.sendCount++;
            udpPkg.sendAllCount = sendCtrl.pkg_send_all_count;
            ++sended;

            // Stops once the window of avg_send_count packages is exceeded, so a pass sends at
            // most one frame beyond it.
            if (waitingAckSended + sended > sendCtrl.avg_send_count)
            {
                break;
            }
        }
        return sended;
    }

    /**
     * 从发包缓冲区中删除相应的包
     */
    private void removePkgFromSendBuffer(int localConnId, long pkgId,
                                         SGNetRudpConnectorSession.AckInfo ack)
    {
        // Removes acked packages and keeps last_send_pos pointing at the same element, then
        // updates the round-trip estimates and drives the next send pass.
        if (sendCtrl.lstSendBuffer.size() == 0)
        {
            return;
        }

        int deletePkgCount = 0;

        ListIterator<SGAbstractNetRudpSession.UdpPackage> iter =
                sendCtrl.lstSendBuffer.listIterator();
        SGAbstractNetRudpSession.UdpPackage udpPkg = null;
        // With an ack list, everything up to lastProcessId is removed first, then each id listed
        // as received out of order.
        if (ack.lastProcessId != 4294967295L)
        {
            while (iter.hasNext())
            {
                udpPkg = iter.next();
                // The list is in sequence order, so the first package above lastProcessId ends the
                // cumulative part.
                if (udpPkg.pkgId <= ack.lastProcessId)
                {
                    // nextIndex() - 1 is the index just returned; removing at or before
                    // last_send_pos shifts every later element down by one.
                    if (sendCtrl.last_send_pos >= iter.nextIndex() - 1)
                    {
                        --sendCtrl.last_send_pos;
                    }
                    deletePkgCount++;
                    iter.remove();
                    // Only Calc First Send Package Time
                    if (udpPkg.firstSendTime == udpPkg.lastSendTime)
                    {
                        // Round-trip estimate is a moving average over packages sent only once:
                        // old 200 and sample 120 give (1400 + 120) / 8 = 190.
                        sendCtrl.resend_wait_time =
                                (7 * sendCtrl.resend_wait_time +
                                        (System.currentTimeMillis() -
                                                udpPkg.firstSendTime)) / 8;
                    }
                }
                else
                {
                    // The package above the cumulative point is stepped back over, so the
                    // selective scan below examines it first.
                    iter.previous();
                    break;
                }
            }
            // recvPkgIdArray is ascending, so a single forward pass over the list handles all
            // listed ids.
            for (int i = 0; i < ack.pkgArraySize; ++i)
            {
                while (iter.hasNext())
                {
                    udpPkg = iter.next();
                    // Packages below the listed id stay queued, and the scan moves on until it
                    // reaches or passes that id.
                    if (udpPkg.pkgId <= ack.recvPkgIdArray[i])
                    {
                        if (udpPkg.pkgId == ack.recvPkgIdArray[i])
                        {
                            if (sendCtrl.last_send_pos >= iter.nextIndex() - 1)
                            {
                                --sendCtrl.last_send_pos;
                            }
                            iter.remove();
                            ++deletePkgCount;

                            this.calcDelaytime(udpPkg);

                            // Only Calc First Send Package Time
                            if (udpPkg.firstSendTime == udpPkg.lastSendTime)
                            {
                                sendCtrl.resend_wait_time =
                                        (7 * sendCtrl.resend_wait_time +
                                                (System.currentTimeMillis() -
                                                        udpPkg.firstSendTime)) /
                                                8;
                            }
                            break;
                        }
                    }
                    else
                    {
                        // Passing the listed id without finding it means it is not queued, so the
                        // package is stepped back over for the next id.
                        iter.previous();
                        break;
                    }
                }
            }
        }
        else
        {
            // Without an ack list, only the exact package named by the echoed pkgId is removed.
            while (iter.hasNext())
            {
                udpPkg = iter.next();
                if (udpPkg.pkgId <= pkgId)
                {
                    if (udpPkg.pkgId == pkgId)
                    {
                        if (sendCtrl.last_send_pos >= iter.nextIndex() - 1)
                        {
                            --sendCtrl.last_send_pos;
                        }
                        ++deletePkgCount;

                        iter.remove();

                        this.calcDelaytime(udpPkg);

                        // Only Calc First Send Package Time
                        if (udpPkg.firstSendTime == udpPkg.lastSendTime)
                        {
                            sendCtrl.resend_wait_time =
                                    (7 * sendCtrl.resend_wait_time +
                                            (System.currentTimeMillis() -
                                                    udpPkg.firstSendTime)) / 8;
                        }
                        break;
                    }
                }
                else
                {
                    break;
                }
            }
        }
        // Acked packages no longer count as waiting, which can lift udpSend out of serious mode.
        sendCtrl.pkg_recv_all_count += deletePkgCount;
        sendCtrl.diff_wait_count -= deletePkgCount;

        // Send and receive counters are reset about every 2000 ms.
        if (sendCtrl.last_adjust_time == 0)
        {
            sendCtrl.last_adjust_time = System.currentTimeMillis();
        }
        else if (System.currentTimeMillis() -
                sendCtrl.last_adjust_time > 2000)
        {
            sendCtrl.pkg_recv_all_count = 0;
            sendCtrl.pkg_send_all_count = 0;
            sendCtrl.pkg_send_all_count1 = 0;
            sendCtrl.last_adjust_time = System.currentTimeMillis();
        }

        // Each ack immediately drives another send pass with sendLocker still held; the lock is
        // reentrant.
        if (this.udpSend() == -1)
        {
            this.getRudpService().onConnectError(this);
        }
        else if (sendCtrl.lstSendBuffer.isEmpty() && !sendCtrl.isCanSend)
        {
            // The send-ready callback fires once per drained batch, as isCanSend is cleared again
            // only by send0.
            sendCtrl.isCanSend = true;

            this.getRudpService().onConnectSend(this);
        }
    }

    /**
     * 计算包延迟时间
     */
    private void calcDelaytime(SGAbstractNetRudpSession.UdpPackage udpPkg)
    {
        // Keeps a moving average of first-send to ack delay, weighted 7:1 toward the old value,
        // plus a minimum and maximum.
        int delaytime = (int) (System.currentTimeMillis() -
                udpPkg.firstSendTime);
        sendCtrl.avg_delay_time = (7 * sendCtrl.avg_delay_time + delaytime) / 8;
        // A sample updates either the minimum or the maximum, not both in one call.
        if (sendCtrl.min_delay_time > delaytime)
        {
            sendCtrl.min_delay_time = delaytime;
        }
        else if (sendCtrl.max_delay_time < delaytime)
        {
            sendCtrl.max_delay_time = delaytime;
        }
    }

    /**
     * 将UDP连接请求包加入发送缓冲区
     */
    private void sendUdpConnectRequest(SocketAddress remoteAddress)
    {
        // Queues the 259 connect request; no conn id exists yet, so the frame carries the session
        // key instead.
        SGAbstractNetRudpSession.UdpPackage udpPkg =
                new SGAbstractNetRudpSession.UdpPackage();
        // With isUsedConnId false, udpSend writes the key in place of the conn ids.
        udpPkg.isUsedConnId = false;
        udpPkg.mask = setMask(udpPkg.mask, 1, true);
        udpPkg.mask = setMask(udpPkg.mask, 2, true);
        udpPkg.mask = setMask(udpPkg.mask, 3, true);
        udpPkg.isMore = false;
        udpPkg.cmd = 259;
        udpPkg.pkgCount = 1;
        udpPkg.pkgId = this.getPkgSequence();
        // Payload is 20 bytes: this id at offset 0 and channelType at offset 4, with the rest left
        // zero by array initialization.
        udpPkg.buffer = new byte[20];
        SGByteStream.writeInt(udpPkg.buffer, 0, this.getId());
        SGByteStream.writeShort(udpPkg.buffer, 4, this.channelType);
        try
        {
            // The hyphen-free UUID string has 32 characters, matching the 32 key bytes sendAck
            // echoes back.
            udpPkg.key = this.keyString.getBytes("ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        this.sendLocker.lock();
        try
        {
            // Transmitted and resent by udpSend like any other reliable package.
            this.sendCtrl.lstSendBuffer.addLast(udpPkg);
        }
        finally
        {
            this.sendLocker.unlock();
        }
    }

    /**
     * Encodes the out-of-order ids as a bitmap relative to the first one: ids 100, 101, 105 and
     * 109 give minPkgId 100 and bytes 0x88, 0x80.
     */
    private void array2Bits(
            SGNetRudpConnectorSession.AckInfo ack)
    {
        int arraySize = recvCtrl.large_pkg_count;
        long[] storeArray = recvCtrl.large_pkg_array;

        // With one id, only minPkgId is sent; with none, minPkgId 0 tells the peer the bitmap is
        // empty.
        if (arraySize <= 1)
        {
            ack.bitsArraySize = 0;
            if (arraySize <= 0)
            {
                ack.minPkgId = 0;
            }
            else
            {
                ack.minPkgId = storeArray[0];
            }
            return;
        }

        ack.minPkgId = storeArray[0];
        // Size is the span rounded up to whole bytes: (109 - 100 + 7) / 8 = 2.
        ack.bitsArraySize = (int) ((storeArray[arraySize - 1] -
                storeArray[0] + 8 - 1) / 8);

        Arrays.fill(ack.bitsArray, 0, ack.bitsArraySize, (byte) 0);

        int delta;
        int arIndex;

        for (int index = 1; index < arraySize; ++index)
        {
            delta = (int) (storeArray[index] - storeArray[0]);
            arIndex = ((delta - 1) / 8);
            // Id minPkgId + delta sets bit 7 - (delta - 1) % 8 of byte (delta - 1) / 8, most
            // significant bit first, so delta 1 is 0x80 of byte 0.
            ack.bitsArray[arIndex] |= (1 << (8 - ((delta - 1) % 8) - 1));
        }
    }

    /**
     * Inverse of array2Bits: rebuilds the ascending id list from minPkgId and the bitmap into
     * recvPkgIdArray.
     */
    private void bits2Array(
            SGNetRudpConnectorSession.AckInfo ack)
    {
        ack.pkgArraySize = 0;

        // A zero minPkgId or empty bitmap leaves an empty list; a lone minPkgId with no bitmap is
        // not listed.
        if (ack.minPkgId == 0 || ack.bitsArraySize == 0)
        {
            return;
        }

        ack.recvPkgIdArray[ack.pkgArraySize++] = ack.minPkgId;

        for (int index = 0; index < ack.bitsArraySize; ++index)
        {
            for (int k = 7; k >= 0; --k)
            {
                if (((ack.bitsArray[index] & (1 << k)) >>> k) == 1)
                {
                    // Stops at 17 ids so a dense bitmap cannot overflow recvPkgIdArray.
                    if (ack.pkgArraySize >= ack.recvPkgIdArray.length)
                    {
                        return;
                    }
                    // Bit k of byte index maps back to minPkgId + 8*index + (8 - k), so bit 7 of
                    // byte 1 gives minPkgId + 9.
                    ack.recvPkgIdArray[ack.pkgArraySize++] = ack.minPkgId +
                            8 * index + (8 - k);
                }
            }
        }
    }

    /**
     * 最大限度的接收对方发来的包Id
     */
    private void modifyPkgIdArray(long newPkgId)
    {
        // 移除第一个重复度超过上限的包Id
        int deleteElemIndex;
        // Maintains the sorted set of ids received beyond last_inorder_id in large_pkg_array slots
        // 0 to count-1, with each id's age in the slot 17 places later.
        int index = 0;
        for (deleteElemIndex = 0; deleteElemIndex < recvCtrl.large_pkg_count;
             ++deleteElemIndex)
        {
            // Entries whose age exceeds 16 are considered stale; only the first such entry is
            // removed per call.
            if (recvCtrl.large_pkg_array[deleteElemIndex + 17] > 16L)
            {
                break;
            }
        }
        for (index = deleteElemIndex; index < recvCtrl.large_pkg_count - 1;
             ++index)
        {
            recvCtrl.large_pkg_array[index] = recvCtrl.large_pkg_array[index +
                    1];
            recvCtrl.large_pkg_array[index + 17] =
                    recvCtrl.large_pkg_array[index + 1 + 17];
        }
        // The count drops only when a stale entry was actually found.
        if (deleteElemIndex < recvCtrl.large_pkg_count)
        {
            recvCtrl.large_pkg_count--;
        }

        // 当没有本次对比项时，往下走
        int removeCount = 0;
        boolean isFindFromPkgIdArray;
        long newInorderId = 0;
        while (true)
        {
            // Advances the in-order pointer while the next id is in the set, is the new id itself,
            // or is already cached, wrapping at the top of the range.
            newInorderId = recvCtrl.last_inorder_id + 1;
            if (newInorderId > MAX_PKG_SEQUENCE)
            {
                newInorderId = MIN_PKG_SEQUENCE;
            }
            isFindFromPkgIdArray = removeCount < recvCtrl.large_pkg_count &&
                    recvCtrl.large_pkg_array[removeCount] == newInorderId;
            // Example: pointer 10, set {12}, new id 11 moves the pointer to 11 and then 12,
            // consuming 12 from the set.
            if (isFindFromPkgIdArray ||
                    newPkgId == newInorderId ||
                    recvCtrl.mapRecvBuffer.containsKey(newInorderId))
            {
                if (isFindFromPkgIdArray)
                {
                    removeCount++;
                }
                recvCtrl.last_inorder_id = newInorderId;
                continue;
            }
            else
            {
                break;
            }
        }

        // 移除小的ID
        if (removeCount > 0)
        {
            // Ids now covered by the in-order pointer are shifted out of the front together with
            // their ages.
            for (index = removeCount; index < recvCtrl.large_pkg_count; ++index)
            {
                recvCtrl.large_pkg_array[index -
                        removeCount] = recvCtrl.large_pkg_array[index];
                recvCtrl.large_pkg_array[index - removeCount + 17] =
                        recvCtrl.large_pkg_array[index + 17];
            }
            recvCtrl.large_pkg_count -= removeCount;
        }

        // 重复度加1
        for (index = 0; index < recvCtrl.large_pkg_count; ++index)
        {
            // Every remaining entry ages by one per call, which the stale check above relies on.
            recvCtrl.large_pkg_array[index + 17]++;
        }

        // 如果新加入的包的Id比第一个大
        if (newPkgId > recvCtrl.last_inorder_id)
        {
            // Only ids beyond the in-order pointer are recorded, inserted in ascending order with
            // age 1.
            int insertIndex = 0;

            for (index = recvCtrl.large_pkg_count - 1; index >= 0; --index)
            {
                // An id already in the set is not inserted twice.
                if (newPkgId == recvCtrl.large_pkg_array[index])
                {
                    return;
                }
                else if (newPkgId > recvCtrl.large_pkg_array[index])
                {
                    insertIndex = index + 1;
                    break;
                }
            }
            for (index = recvCtrl.large_pkg_count; index > insertIndex; --index)
            {
                recvCtrl.large_pkg_array[index] = recvCtrl.large_pkg_array[index -
                        1];
                recvCtrl.large_pkg_array[index + 17] =
                        recvCtrl.large_pkg_array[index - 1 + 17];
            }
            // Example: pointer 10, set {13}, new id 12 cannot advance the pointer, so the set
            // becomes {12, 13}.
            recvCtrl.large_pkg_array[insertIndex] = newPkgId;
            recvCtrl.large_pkg_array[insertIndex + 17] = 1;
            recvCtrl.large_pkg_count++;
        }
    }

    /**
     * 获取回应包的发送信息
     */
    private SGNetRudpConnectorSession.AckInfo getAck(int cmd, int mask,
                                                     long pkgId,
                                                     boolean hasModifyPkgId)
    {
        // Ack frames are never acked themselves, which prevents ack loops.
        if (cmd == 256)
        {
            return null; // 忽略回应包
        }

        // 无需回应包
        if (!getMask(mask, 1))
        {
            return null;
        }

        // The unreliable marker id is never acked.
        if (pkgId == 4294967295L)
        {
            return null;
        }

        if (isActive)
        {
            SGNetRudpConnectorSession.AckInfo ack =
                    new SGNetRudpConnectorSession.AckInfo();

            // On an active session every accepted package gets an ack frame, but the ack list is
            // filled only on every fourth ack or after 400 ms.
            ++recvCtrl.ack_count;
            if (!hasModifyPkgId)
            {
                this.modifyPkgIdArray(pkgId);
            }

            // Between those points the AckInfo keeps lastProcessId 4294967295, so the frame acks
            // just the echoed pkgId.
            if (recvCtrl.ack_count % 4 == 0 ||  //每接受到四个包ack一个最新的
                    (System.currentTimeMillis() -
                            recvCtrl.last_send_ack_time >= 400))
            {
                ack.lastProcessId = recvCtrl.last_inorder_id;
                // A bitmap is used only for two or more ids spanning under 543, which fits the
                // 68-byte bitmap of 544 bits.
                ack.storeByBits =
                        recvCtrl.large_pkg_count > 1;

                if (ack.storeByBits)
                {
                    long firstPkgId = recvCtrl.large_pkg_array[0];
                    long lastPkgId = recvCtrl.large_pkg_array[recvCtrl.large_pkg_count -
                            1];
                    if (!(lastPkgId > firstPkgId &&
                            ((lastPkgId - firstPkgId) < 543)))
                    {
                        ack.storeByBits = false;
                    }
                }

                if (ack.storeByBits)
                {
                    this.array2Bits(ack);
                }
                else
                {
                    // Otherwise the raw ids are copied into the list.
                    ack.pkgArraySize = recvCtrl.large_pkg_count;
                    System.arraycopy(recvCtrl.large_pkg_array, 0,
                            ack.recvPkgIdArray, 0, recvCtrl.large_pkg_count);
                }

                recvCtrl.last_send_ack_time = System.currentTimeMillis();
            }

            return ack;
        }
        else
        {
            // 未激活时只回应连接相关的请求
            if (cmd > 260)
            {
                // Before activation only handshake commands up to 260 are answered.
                return null;
            }
            // Those are acked only when mask bit 4 asks for it, with an empty AckInfo so just the
            // echoed pkgId is acknowledged.
            if (getMask(mask, 4))
            {
                return new SGNetRudpConnectorSession.AckInfo();
            }
            else
            {
                return null;
            }
        }


    }

    /**
     * 发送回应包
     */
    private void sendAck(int cmd, int mask, long pkgId, int recvlen,
                         int pkgCnt, boolean isUsedConnId, byte[] key,
                         boolean hasModifyPkgId)
    {
        // Builds and sends the 256 ack frame that processPkgheadResponse parses; getAck decides
        // whether to answer and what list to include.
        SGNetRudpConnectorSession.AckInfo ack =
                this.getAck(cmd, mask, pkgId, hasModifyPkgId);
        if (ack == null)
        {
            return;
        }

        SGMemoryStream os = new SGMemoryStream();
        os.init();
        os.writeUByte((short) 0xFF);
        // Two bytes are reserved for the total length, patched after the ack section is written.
        os.skip(2);
        os.writeBool(false); // NO_MORE_DATA
        // cmd 256 makes the receiving getAck ignore this frame.
        os.writeUShort(256);
        os.writeUShort(recvlen);
        if (isUsedConnId)
        {
            os.writeBool(true);
            os.writeInt(this.getId());
            os.writeInt(this.remoteConnId);
        }
        else
        {
            os.writeBool(false);
            // Handshake requests are acked by echoing the first 32 bytes of their key, since no
            // conn ids exist yet.
            os.writeBytes(key, 0, 32);
        }
        // The original pkgId, mask, package count and cmd are echoed so the sender can identify
        // the acked package.
        os.writeUInt(pkgId);
        os.writeInt(mask);
        os.writeUShort(pkgCnt);
        os.writeUShort(cmd);
        // The ack section follows only when lastProcessId is not the no-ack marker.
        os.writeUInt(ack.lastProcessId);
        if (ack.lastProcessId != 4294967295L)
        {
            os.writeBool(ack.storeByBits);
            if (!ack.storeByBits)
            {
                os.writeUShort(ack.pkgArraySize);
                for (int i = 0; i < ack.pkgArraySize; ++i)
                {
                    os.writeUInt(ack.recvPkgIdArray[i]);
                }
            }
            else
            {
                os.writeUInt(ack.minPkgId);
                if (ack.minPkgId != 0)
                {
                    os.writeUShort(ack.bitsArraySize);
                    os.writeBytes(ack.bitsArray, 0, ack.bitsArraySize);
                }
            }
        }
        // Total length is written into the slot right after the 0xFF marker, as in every frame.
        SGByteStream.writeUShort(os.getData(), os.getOffset() + 1,
                os.tell());

        if (isAccpetorSessionCreate)
        {
            udpSession
                    .sendTo(remoteAddress, os.getData(), os.getOffset(),
                            os.tell());
        }
        else
        {
            udpSession
                    .send(os.getData(), os.getOffset(), os.tell());
        }
        writtenBytes += os.tell();
        lastSendTime = System.currentTimeMillis();
    }

    /**
     * Receives datagrams from the UDP socket: unreliable data goes straight to the service,
     * everything else is queued for later processing.
     */
    class NetHandler extends SGNetHandlerAdapter
    {
        @Override
        public int onReceive(SGNetError error, SGNetSession session,
                             byte[] buffer, int len)
        {
            // Reports the whole datagram as consumed.
            this.handle(error, session, buffer, len, null);
            return len;
        }

        @Override
        public void onReceiveFrom(SGNetError error, SGNetSession session,
                                  byte[] buffer, int len, SocketAddress remote)
        {
            this.handle(error, session, buffer, len, remote);
        }

        private void handle(SGNetError error, SGNetSession session,
                            byte[] buffer, int len, SocketAddress remote)
        {
            // Datagrams for an inactive session are dropped before any statistics are updated.
            if (!isActive())
            {
                return;
            }
            lastRecvTime = System.currentTimeMillis();

            readBytes += len;

            if (SGUByte.byte2UByte(buffer[0]) == 0xFF)
            {
                if (len < 6)
                    return;
                int subcmd = SGByteStream.readUShort(buffer, 4);
                // Frames that are neither acks nor handshake replies are parsed here to catch the
                // unreliable fast path.
                if (subcmd != 256 &&
                        subcmd != 260)
                {
                    SGByteStream os =
                            new SGByteStream(buffer, 1, len - 1, true);
                    // 固定头信息
                    FixedHead fixedHead = new FixedHead();
                    // A frame with mask 6, a matching length and conn ids is delivered to
                    // onHandleData at once, bypassing the receive queue and sequence ordering.
                    if (!readFixedHead(os, fixedHead))
                    {
                        return;
                    }

                    // 非可靠数据包直接处理
                    if (fixedHead.mask == 6)
                    {
                        // 包的长度与接收长度不符
                        if (fixedHead.pdulen != len)
                        {
                            return;
                        }
                        if (!fixedHead.isUsedConnId)
                        {
                            return;
                        }

                        SGAssert.isTrue(
                                fixedHead.localConnId == remoteConnId);

                        byte[] recvData = new byte[fixedHead.len];
                        // 数据内容
                        os.readBytes(recvData, 0, fixedHead.len);

                        // Delivery runs on the receiving thread and without recvLocker.
                        getRudpService()
                                .onHandleData(SGNetRudpConnectorSession.this,
                                        fixedHead.cmd, recvData);

                        return;
                    }
                }
            }

            // All other frames are wrapped with their session and sender and queued for
            // processReceiveBuffer.
            SGAbstractNetRudpSession.ReceiverBuffer recvBuffer =
                    new SGAbstractNetRudpSession.ReceiverBuffer();
            recvBuffer.session = SGNetRudpConnectorSession.this;
            recvBuffer.udpSession =
                    (SGAbstractNetSocketSession) session;
            recvBuffer.remoteAddress = (InetSocketAddress) remote;
            // Only the first len bytes are copied, so the queued entry owns its own array.
            recvBuffer.buffer = new byte[len];
            System.arraycopy(buffer, 0, recvBuffer.buffer, 0, len);

            // The datagram joins the shared pool receive list rather than this session's own
            // state.
            getPoolInfo().lstRecvBuffer.offer(recvBuffer);
        }
    }

    /**
     * Ack contents exchanged between getAck, sendAck and processPkgheadResponse.
     */
    class AckInfo
    {
        // start 给发送端的回应包
        long lastProcessId = 4294967295L; // 收包指针之前都已顺序收齐（可设）
        /**
         * When true, minPkgId plus bitsArray replace the explicit id list on the wire.
         */
        boolean storeByBits = false;
        long minPkgId = 0; // 如果存储在位数组中，该数的值为位数据中的最小值，并且不存储在内
        int bitsArraySize = 0; // 位数组的大小
        int pkgArraySize = 0; // 数组中存储的顺序包Id的大小(顺序),主要用来跳过这些包的重复发送
        /**
         * Holds up to 17 out-of-order ids, the bound checked both when reading and when expanding
         * a bitmap.
         */
        long[] recvPkgIdArray = new long[17]; // 剩余数据包Id的值
        /**
         * 68 bytes give 544 bits, matching the span limit of 543 in getAck.
         */
        byte[] bitsArray = new byte[68];
        // end   给发送端的回应包

    }

    @Override
    public int getReceiveBufferSize()
    {
        // Buffer size queries and settings pass through to the UDP session and fall back to 0 or
        // no action without one.
        if (udpSession != null)
        {
            return udpSession.getReceiveBufferSize();
        }
        return 0;
    }

    /**
     * Get send buffer size
     */
    @Override
    public int getSendBufferSize()
    {
        if (udpSession != null)
        {
            return udpSession.getSendBufferSize();
        }
        return 0;
    }

    /**
     * Set receive buffer size
     */
    @Override
    public void setReceiveBufferSize(int size)
    {
        if (udpSession != null)
        {
            udpSession.setReceiveBufferSize(size);
        }
    }

    /**
     * Set send buffer size
     */
    @Override
    public void setSendBufferSize(int size)
    {
        if (udpSession != null)
        {
            udpSession.setSendBufferSize(size);
        }
    }
}
