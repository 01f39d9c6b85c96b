/*
 * Wraps a non-blocking SocketChannel, or a ServerSocketChannel for accept sessions, behind the
 * read, write, connect, address and buffer-size calls the selector code uses. Every channel error
 * becomes a return value (-1, false, null or 0) instead of an exception.
 */
package com.mivino.ioframe;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.NetworkChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;

/**
 * A TCP connection, made by connect0 or handed over by an accept.
 */
class IOTcpSession extends IONioSession {
	
	IOTcpSession(IOAbstractService service, int idSession, IOHandler handler) throws IOException {
		// Opens an unconnected socket channel; the superclass makes it non-blocking.
		this(service, idSession, handler, SocketChannel.open());
	}
	
	IOTcpSession(IOAbstractService service, int idSession, IOHandler handler, SelectableChannel channel) throws IOException {
		super(service, idSession, handler, channel);
	}
	
	boolean isOpen0() {
		return channel.isOpen();
	}
	
	boolean isConnected0() {
		// False for a ServerSocketChannel, which never connects.
		return (channel instanceof SocketChannel) && ((SocketChannel) channel).isConnected();
	}
	
	/**
	 * Starts a non-blocking connect; processConnect finishes it when OP_CONNECT fires.
	 */
	boolean connect0(SocketAddress target) {
		try {
			((SocketChannel) channel).connect(target);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	int read0(ByteBuffer buffer) {
		try {
			// Gives -1 at end of stream as well as on an IOException, and 0 when no data is ready
			// yet.
			return ((SocketChannel) channel).read(buffer);
		} catch (IOException e) {
			return -1;
		}
	}
	
	@Override
	int write0(ByteBuffer buffer) {
		try {
			// May write fewer bytes than remain; the buffer's position moves past what was
			// written.
			return ((SocketChannel) channel).write(buffer);
		} catch (IOException e) {
			return -1;
		}
	}
	
	public SocketAddress getLocalAddress() {
		try {
			return ((NetworkChannel) channel).getLocalAddress();
		} catch (IOException e) {
			return null;
		}
	}
	
	public SocketAddress getRemoteAddress() {
		try {
			// A listening channel has no peer, so null.
			return (channel instanceof SocketChannel) ? ((SocketChannel) channel).getRemoteAddress() : null;
		} catch (IOException e) {
			return null;
		}
	}
	
	public int getReceiveBufferSize() {
		return getOption(StandardSocketOptions.SO_RCVBUF);
	}
	
	public int getSendBufferSize() {
		return getOption(StandardSocketOptions.SO_SNDBUF);
	}
	
	public void setReceiveBufferSize(int size) {
		setOption(StandardSocketOptions.SO_RCVBUF, size);
	}
	
	public void setSendBufferSize(int size) {
		setOption(StandardSocketOptions.SO_SNDBUF, size);
	}
	
	private int getOption(SocketOption<Integer> name) {
		try {
			// Read through NetworkChannel so both channel kinds work; a closed channel or an
			// unsupported option gives 0.
			return ((NetworkChannel) channel).getOption(name);
		} catch (IOException | UnsupportedOperationException e) {
			return 0;
		}
	}
	
	private void setOption(SocketOption<Integer> name, int size) {
		try {
			((NetworkChannel) channel).setOption(name, size);
		} catch (IOException | UnsupportedOperationException e) {
		}
	}
}
