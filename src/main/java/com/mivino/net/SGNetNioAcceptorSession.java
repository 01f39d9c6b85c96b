/*
 * TCP listening session: it opens a server socket channel, binds it during construction and
 * records the fast-processing choice for the connections it accepts. Connect, disconnect,
 * connection state and remote address have no meaning for a listener, so they return false or
 * null.
 */
package com.mivino.net;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;

/**
 * NIO TCP监听会话, 接受的连接交给服务的监听器
 */
class SGNetNioAcceptorSession extends SGNetNioSession
{
    private final boolean fastProcess;

    SGNetNioAcceptorSession(SGNetNioService service, int id, SocketAddress address,
                            boolean fastProcess) throws IOException
    {
        // Receive size 0 gives an empty receive array, because the listener reads no stream data
        // itself.
        super(service, id, ServerSocketChannel.open(), 0);
        this.fastProcess = fastProcess;
        try
        {
            ((ServerSocketChannel) channel).bind(address);
        }
        catch (IOException e)
        {
            // Closes the new channel before rethrowing, so a failed bind leaves no open socket
            // behind.
            channel.close();
            throw e;
        }
    }

    boolean isFastProcess()
    {
        // Read by the service when it handles a connection accepted by this listener.
        return fastProcess;
    }

    @Override
    boolean connect0(SocketAddress target, long timeout)
    {
        return false;
    }

    @Override
    boolean disconnect0()
    {
        return false;
    }

    @Override
    public boolean isConnected()
    {
        return false;
    }

    @Override
    public SocketAddress getRemoteAddress()
    {
        return null;
    }

    @Override
    public SGSocketType getSocketType()
    {
        return SGSocketType.TCP;
    }
}
