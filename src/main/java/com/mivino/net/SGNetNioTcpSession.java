/*
 * Adapts a SocketChannel to the NIO session base. One constructor opens a new channel for outgoing
 * use and the other wraps a channel it is given, and the overrides cast the shared channel field
 * to SocketChannel for connect, state and peer address.
 */
package com.mivino.net;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

/**
 * NIO TCP会话
 */
class SGNetNioTcpSession extends SGNetNioSession
{
    SGNetNioTcpSession(SGNetNioService service, int id) throws IOException
    {
        this(service, id, SocketChannel.open());
    }

    /**
     * 接受到的连接
     */
    SGNetNioTcpSession(SGNetNioService service, int id, SocketChannel channel)
    {
        super(service, id, channel, 65536);
    }

    /**
     * 非阻塞连接, 由OP_CONNECT完成
     */
    @Override
    boolean connect0(SocketAddress target, long timeout)
    {
        SocketChannel socketChannel = (SocketChannel) channel;
        try
        {
            // Setting non-blocking mode first makes connect return at once. True here means the
            // connect is either done or still pending, and false comes only from an IOException.
            socketChannel.configureBlocking(false);
            return socketChannel.connect(target) || socketChannel.isConnectionPending();
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    boolean disconnect0()
    {
        return false;
    }

    @Override
    public boolean isConnected()
    {
        return ((SocketChannel) channel).isConnected();
    }

    @Override
    public SocketAddress getRemoteAddress()
    {
        return ((SocketChannel) channel).socket().getRemoteSocketAddress();
    }

    @Override
    public SGSocketType getSocketType()
    {
        return SGSocketType.TCP;
    }
}
