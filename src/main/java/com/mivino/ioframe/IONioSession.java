package com.mivino.ioframe;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.LinkedList;
import java.util.Queue;

/**
 * A session on a non-blocking channel that a selector thread of IOSocketService serves. The
 * fields below are used under the pool lock.
 */
abstract class IONioSession extends IOAbstractSession {
	
	final SelectableChannel channel;
	SelectionKey selectKey = null;
	
	/**
	 * The chunk being written, then the chunks waiting.
	 */
	ByteBuffer sendBuffer = ByteBuffer.allocate(0);
	final Queue<byte[]> queueSend = new LinkedList<byte[]>();
	
	/**
	 * Bytes asked for by postReceive, and the bytes received but not yet consumed.
	 */
	int noticeLen = 0;
	boolean isLockRecvbuf = false;
	byte[] recvData = null;
	int recvlength = 0;
	int bufferSize = 0;
	
	IONioSession(IOAbstractService service, int idSession, IOHandler handler, SelectableChannel channel) throws IOException {
		super(service, idSession, handler);
		this.channel = channel;
		channel.configureBlocking(false);
	}
	
	/**
	 * @return the key, or null if the channel is closed
	 */
	SelectionKey register0(Selector selector, int ops, Object attachment) {
		try {
			return channel.register(selector, ops, attachment);
		} catch (ClosedChannelException e) {
			return null;
		}
	}
	
	/**
	 * @return the bytes read; 0 or less when the channel is closed or broken
	 */
	abstract int read0(ByteBuffer buffer);
	
	/**
	 * @return the bytes written, or -1 on error
	 */
	abstract int write0(ByteBuffer buffer);
	
	@Override
	void close0() {
		try {
			channel.close();
		} catch (IOException e) {
		}
	}
}
