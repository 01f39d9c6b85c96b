/*
 * Accepts RUDP connections over one or more UDP sessions. The constructor installs one shared
 * NetHandler on each of them and starts receiving. That handler answers pings, turns a first
 * connect request from a new key into a connector session, and forwards later packets to the
 * connector named in their header. Two concurrent maps hold each connector by request key and by
 * its own session id. closeConnectorSession drops both entries, and close0 disposes the UDP
 * sessions and clears the maps. The acceptor carries no stream of its own, so its buffer hooks do
 * nothing and buffer sizes are read from and written to the first UDP session.
 */
package com.mivino.net;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGUByte;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RUDP会话接受器: 回应ping, 为每个新的连接请求创建连接会话, 并把数据包转给对应的连接会话
 */
class SGNetRudpAcceptorSession extends SGAbstractNetRudpSession
{
    /**
     * 监听的UDP会话
     */
    private final SGNetSession[] udpSessions;

    /**
     * Passed on to each connector session this acceptor creates.
     */
    private final boolean fastProcess;

    /**
     * 连接请求的key与会话ID对应的连接会话
     */
    private final Map<String, SGNetRudpConnectorSession> mapKeySession =
            new ConcurrentHashMap<String, SGNetRudpConnectorSession>();
    /**
     * Used to find a connector by the connection id in a packet header; it is filled, emptied and
     * cleared together with mapKeySession.
     */
    private final Map<Integer, SGNetRudpConnectorSession> mapIdSession =
            new ConcurrentHashMap<Integer, SGNetRudpConnectorSession>();

    SGNetRudpAcceptorSession(SGNetRudpService service, int id,
                             SGNetSession[] udpSessions, boolean fastProcess)
    {
        super(service, id);
        this.udpSessions = udpSessions;
        this.fastProcess = fastProcess;
        NetHandler netHandler = new NetHandler();
        for (SGNetSession udpSession : udpSessions)
        {
            udpSession.setHandler(netHandler);
            // With a notice length of 1, each datagram is handed to the handler as soon as it
            // arrives.
            udpSession.postReceive(1);
        }
    }

    /**
     * 连接会话被释放时调用
     */
    void closeConnectorSession(SGNetRudpConnectorSession connectorSession,
                               SGAbstractNetSocketSession udpSession)
    {
        // Both entries must go. Otherwise a new request with the same key would still be ignored,
        // and packets carrying the old id would still reach this session.
        mapKeySession.remove(connectorSession.keyString);
        mapIdSession.remove(connectorSession.getId());
    }

    @Override
    boolean close0()
    {
        for (SGNetSession udpSession : udpSessions)
        {
            // Each UDP session is disposed through its own service.
            udpSession.getService().dispose(udpSession);
        }
        mapKeySession.clear();
        mapIdSession.clear();
        channelStatus = -1;
        return true;
    }

    /**
     * 接受器没有自己的数据要处理
     */
    @Override
    boolean processReceiveBuffer(ReceiverBuffer recvBuffer)
    {
        return true;
    }

    @Override
    boolean processSendBuffer()
    {
        return true;
    }

    @Override
    boolean processHasReadyData()
    {
        return true;
    }

    @Override
    public SocketAddress getLocalAddress()
    {
        // Only the first UDP session's address is reported; an empty array makes this throw.
        return udpSessions[0].getLocalAddress();
    }

    @Override
    public SocketAddress getRemoteAddress()
    {
        return null;
    }

    @Override
    public SGSocketType getSocketType()
    {
        return SGSocketType.RUDP;
    }

    @Override
    public int getReceiveBufferSize()
    {
        return udpSessions[0].getReceiveBufferSize();
    }

    @Override
    public int getSendBufferSize()
    {
        return udpSessions[0].getSendBufferSize();
    }

    @Override
    public void setReceiveBufferSize(int size)
    {
        udpSessions[0].setReceiveBufferSize(size);
    }

    @Override
    public void setSendBufferSize(int size)
    {
        udpSessions[0].setSendBufferSize(size);
    }

    /**
     * 处理连接请求(259); 重发的请求被忽略
     */
    private void processConnectRequest(SGNetSession udpSession, FixedHead fixedHead,
                                       SGByteStream os, SocketAddress remote)
    {
        // Only command 259 sent as a single packet, with at least 20 unread bytes, is taken. The
        // body starts with the peer's connection id as an int and the channel type as a short.
        if (fixedHead.cmd != 259 || fixedHead.pkgCnt != 1 || os.getUnusedBufSize() < 20)
        {
            return;
        }
        // The key becomes a String so it can serve as a map key, because byte arrays compare by
        // identity.
        String key = new String(fixedHead.key, StandardCharsets.US_ASCII);
        if (mapKeySession.containsKey(key))
        {
            return;
        }
        SGNetRudpConnectorSession connectorSession = getRudpService().createRudpConnectorSession(
                (SGAbstractNetSocketSession) udpSession, fastProcess);
        connectorSession.acceptorSession = this;
        connectorSession.remoteConnId = os.readInt();
        connectorSession.channelType = os.readShort();
        connectorSession.remoteAddress = remote;
        connectorSession.keyString = key;
        // Both maps are filled before onAcceptConnecter runs and before the reply, so from here on
        // the connector can be found by key and by id.
        mapKeySession.put(key, connectorSession);
        mapIdSession.put(connectorSession.getId(), connectorSession);

        getRudpService().onAcceptConnecter(this, connectorSession);
        // The header fields are passed on so that the connector answers the request itself.
        connectorSession.processUdpConnectRequest(fixedHead.mask, fixedHead.pkgId,
                fixedHead.len, fixedHead.key);
    }

    class NetHandler extends SGNetHandlerAdapter
    {
        @Override
        public void onReceiveFrom(SGNetError error, SGNetSession session,
                                  byte[] buffer, int len, SocketAddress remote)
        {
            // Datagrams shorter than 6 bytes, and any that arrive while the acceptor is inactive,
            // are dropped.
            if (!isActive || len < 6)
            {
                return;
            }
            int kind = SGUByte.byte2UByte(buffer[0]);
            // A 10-byte packet whose first byte is 162 is a ping. The reply copies it, sets byte 0
            // to 163 and writes the receiving session's port as an unsigned short into bytes 10
            // and 11.
            if (kind == 162 && len == 10)
            {
                // ping回应: 原包加上客户端要使用的端口
                byte[] reply = new byte[12];
                System.arraycopy(buffer, 0, reply, 0, 10);
                reply[0] = (byte) 163;
                SGByteStream.writeUShort(reply, 10,
                        ((InetSocketAddress) session.getLocalAddress()).getPort());
                session.sendTo(remote, reply, 0, reply.length);
                return;
            }
            // Any other datagram must start with 0xFF to be parsed as RUDP.
            if (kind != 0xFF)
            {
                return;
            }
            // The stream skips the marker byte and so covers len - 1 bytes, but pdulen must still
            // equal the full datagram length with the marker included.
            SGByteStream os = new SGByteStream(buffer, 1, len - 1, true);
            FixedHead fixedHead = new FixedHead();
            if (!readFixedHead(os, fixedHead) || fixedHead.pdulen != len)
            {
                return;
            }
            // Packets without a connection id can only be connect requests. Packets with one go to
            // the connector of that id, and unknown ids are dropped.
            if (!fixedHead.isUsedConnId)
            {
                processConnectRequest(session, fixedHead, os, remote);
                return;
            }
            SGNetRudpConnectorSession connectorSession = mapIdSession.get(fixedHead.remoteConnId);
            if (connectorSession != null)
            {
                // The whole datagram, marker byte included, is passed on unchanged.
                connectorSession.getNetHandler().onReceiveFrom(error, session, buffer, len, remote);
            }
        }
    }
}
