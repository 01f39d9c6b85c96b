/*
 * Base for NIO sessions wrapping a selectable channel that the subclass opens. It registers the
 * channel in non-blocking mode with a selector, and wraps read, write, socket options and close so
 * that I/O errors become return codes instead of exceptions. A fixed receive array is allocated at
 * construction and recvBuffer wraps it, while outgoing byte arrays wait in a concurrent queue next
 * to the buffer currently being written. receive0 and send0 default to no datagram and -1 for
 * sessions without datagram support.
 */
package com.mivino.net;

import java.io.IOException;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.NetworkChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * NIO会话基类, 通道由子类打开
 */
abstract class SGNetNioSession extends SGAbstractNetSocketSession
{
    final SelectableChannel channel;

    /**
     * 注册前为null
     */
    SelectionKey selectKey = null;

    /**
     * 正在发送的缓冲区, 开始时为空
     */
    ByteBuffer sendBuffer = ByteBuffer.allocate(0);

    /**
     * A thread-safe queue, so buffers can be added from any thread without locking.
     */
    final Queue<byte[]> queueSend = new ConcurrentLinkedQueue<byte[]>();

    /**
     * recvBuffer始终包装recvData
     */
    byte[] recvData;
    ByteBuffer recvBuffer;

    boolean isLockRecvbuf = false;

    SGNetNioSession(SGNetNioService service, int id, SelectableChannel channel, int recvSize)
    {
        super(service, id);
        this.channel = channel;
        // recvSize fixes the receive capacity; recvBuffer shares recvData, so bytes read through
        // the buffer appear in the array.
        this.recvData = new byte[recvSize];
        this.recvBuffer = ByteBuffer.wrap(this.recvData);
    }

    boolean isOpen0()
    {
        return channel.isOpen();
    }

    /**
     * 注册到选择器, 通道关闭时返回null
     */
    SelectionKey register0(Selector selector, int ops, Object att)
    {
        try
        {
            // A channel must be non-blocking before register, which otherwise throws
            // IllegalBlockingModeException.
            channel.configureBlocking(false);
            return channel.register(selector, ops, att);
        }
        catch (IOException e)
        {
            // An IOException, such as ClosedChannelException for a closed channel, gives null.
            return null;
        }
    }

    /**
     * 返回负数表示出错
     */
    int write0(ByteBuffer buffer)
    {
        try
        {
            // A non-blocking write may take fewer bytes than remain, even 0; the buffer's position
            // shows how far it got.
            return ((ByteChannel) channel).write(buffer);
        }
        catch (IOException e)
        {
            return -1;
        }
    }

    /**
     * 返回-1表示连接断开或出错; UDP收到的端口不可达不算出错
     */
    int read0(ByteBuffer buffer)
    {
        try
        {
            // read returns -1 at end of stream when the peer has closed, the same code used for
            // errors.
            return ((ByteChannel) channel).read(buffer);
        }
        catch (PortUnreachableException e)
        {
            // A port-unreachable signal on a connected datagram channel counts as 0 bytes read.
            return 0;
        }
        catch (IOException e)
        {
            return -1;
        }
    }

    /**
     * 没有数据报时返回null
     */
    SocketAddress receive0(ByteBuffer buffer) throws IOException
    {
        // Default for sessions without datagrams: no sender, nothing read.
        return null;
    }

    int send0(ByteBuffer buffer, SocketAddress target)
    {
        return -1;
    }

    @Override
    boolean close0()
    {
        try
        {
            channel.close();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    public boolean isClosed()
    {
        // Closed means the channel is no longer open, whether close0 closed it or the channel was
        // closed some other way.
        return !channel.isOpen();
    }

    @Override
    public SocketAddress getLocalAddress()
    {
        try
        {
            return ((NetworkChannel) channel).getLocalAddress();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    @Override
    public int getReceiveBufferSize()
    {
        // Returns 0 when the option cannot be read, like the blocking UDP session.
        return getOption(StandardSocketOptions.SO_RCVBUF);
    }

    @Override
    public int getSendBufferSize()
    {
        return getOption(StandardSocketOptions.SO_SNDBUF);
    }

    @Override
    public void setReceiveBufferSize(int size)
    {
        setOption(StandardSocketOptions.SO_RCVBUF, size);
    }

    @Override
    public void setSendBufferSize(int size)
    {
        setOption(StandardSocketOptions.SO_SNDBUF, size);
    }

    private int getOption(SocketOption<Integer> option)
    {
        try
        {
            return ((NetworkChannel) channel).getOption(option);
        }
        catch (Exception e)
        {
            // Catching Exception also covers UnsupportedOperationException when the channel type
            // does not support the option.
            return 0;
        }
    }

    private void setOption(SocketOption<Integer> option, int size)
    {
        try
        {
            ((NetworkChannel) channel).setOption(option, size);
        }
        catch (Exception e)
        {
            // A failed set only prints the trace; the caller gets no result.
            e.printStackTrace();
        }
    }
}
