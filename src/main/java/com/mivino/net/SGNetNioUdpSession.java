/*
 * Adapts a DatagramChannel to the NIO session base. The channel can be bound and then used
 * unconnected through receive0 and send0 with explicit peer addresses, or tied to one peer with
 * connect0 and released with disconnect0. Each override casts the shared channel field to
 * DatagramChannel. IOExceptions become false or -1, except in receive0, which lets them propagate.
 */
package com.mivino.net;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * NIO UDP会话: 未连接时用receive0/send0, 连接后用read0/write0
 */
class SGNetNioUdpSession extends SGNetNioSession
{
    SGNetNioUdpSession(SGNetNioService service, int id) throws IOException
    {
        super(service, id, DatagramChannel.open(), 65536);
    }

    boolean bind(SocketAddress local)
    {
        try
        {
            ((DatagramChannel) channel).bind(local);
            return true;
        }
        catch (IOException e)
        {
            // A failed bind closes the session itself, so when false comes back the session is
            // already closed.
            close0();
            return false;
        }
    }

    @Override
    SocketAddress receive0(ByteBuffer buffer) throws IOException
    {
        // Following DatagramChannel.receive, the result is the sender's address, or null when a
        // non-blocking channel has no datagram waiting.
        return ((DatagramChannel) channel).receive(buffer);
    }

    @Override
    int send0(ByteBuffer buffer, SocketAddress target)
    {
        try
        {
            // DatagramChannel.send either writes all of the buffer's remaining bytes or, on a
            // non-blocking channel without room, writes none; -1 here stands only for an
            // IOException.
            return ((DatagramChannel) channel).send(buffer, target);
        }
        catch (IOException e)
        {
            return -1;
        }
    }

    @Override
    boolean connect0(SocketAddress target, long timeout)
    {
        try
        {
            ((DatagramChannel) channel).connect(target);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    boolean disconnect0()
    {
        try
        {
            ((DatagramChannel) channel).disconnect();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    public boolean isConnected()
    {
        return ((DatagramChannel) channel).isConnected();
    }

    @Override
    public SocketAddress getRemoteAddress()
    {
        return ((DatagramChannel) channel).socket().getRemoteSocketAddress();
    }

    @Override
    public SGSocketType getSocketType()
    {
        return SGSocketType.UDP;
    }
}
