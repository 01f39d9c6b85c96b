/*
 * Blocking UDP session over a DatagramSocket whose receive times out after 1 ms, so a polling
 * thread can alternate recv0 and send0 without stalling. send0 sends one queued buffer, and only
 * while the socket is connected; it reports errors and an emptied queue to the listener and
 * handler. recv0 reads one datagram into recvBuf when receiving is enabled and picks the callbacks
 * by whether the socket is connected. sendTo0 sends directly to any address and returns the length
 * or -1.
 */
package com.mivino.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Blocking UDP session. The pool's threads poll it, so a receive waits 1 ms at most.
 */
class SGNetBlockUdpSession extends SGNetBlockSession
{
	DatagramSocket socket = null;

	/**
	 * A null local address binds an ephemeral port.
	 */
	public SGNetBlockUdpSession(SGAbstractNetSocketService service, int sessionId, SocketAddress local) throws SocketException
	{
		super(service, sessionId);
		// Constructing the socket binds it at once; a bind failure throws SocketException out of
		// the constructor.
		this.socket = local == null ? new DatagramSocket() : new DatagramSocket(local);
		// A 1 ms timeout makes receive end with SocketTimeoutException when nothing arrives, which
		// recv0 treats as no data.
		this.socket.setSoTimeout(1);
	}

	@Override
	public SocketAddress getLocalAddress()
	{
		return socket.getLocalSocketAddress();
	}

	@Override
	public SocketAddress getRemoteAddress()
	{
		// DatagramSocket returns null here while the socket is not connected.
		return socket.getRemoteSocketAddress();
	}

	@Override
	public SGSocketType getSocketType()
	{
		return SGSocketType.UDP;
	}

	@Override
	public boolean isConnected()
	{
		return socket.isConnected();
	}

	@Override
	public boolean isClosed()
	{
		return socket.isClosed();
	}

	@Override
	boolean connect0(SocketAddress targetAddr, long connectTimeOut)
	{
		try {
			// connect fixes the peer, so send0 can build packets without an address and the socket
			// accepts datagrams only from that peer.
			this.socket.connect(targetAddr);
		} catch (SocketException e) {
			return false;
		}
		return true;
	}

	@Override
	boolean disconnect0()
	{
		// After disconnect, send0 stops sending and recv0 reports datagrams through the
		// receive-from callbacks.
		this.socket.disconnect();
		return true;
	}

	/**
	 * Sends one queued datagram to the connected peer.
	 */
	@Override
	void send0(SGNetServiceListenter listenter)
	{
		// Without a connected peer the packet below would have no destination, so queued buffers
		// stay in the queue.
		if(!this.isConnected())
			return;
		// At most one buffer is sent per call; the polling thread empties the queue over several
		// calls.
		byte[] buffer = this.queueSend.poll();

		if(buffer == null)
			return;

		try
		{
			this.socket.send(new DatagramPacket(buffer, buffer.length));
			this.lastSendTime = System.currentTimeMillis();
			this.writtenBytes += buffer.length;
			this.writtenMessages++;
		}
		catch(IOException e)
		{
			// Errors are reported only while the session is active; the buffer polled above is not
			// put back.
			if(this.isActive)
			{
				if(listenter != null)
					listenter.onChannelError(SGNetError.FAIL, this);
				if(this.handler != null)
					this.handler.onError(SGNetError.FAIL, this);
			}
			return;
		}

		// onSend fires only when the queue is empty after this send, so a run of queued buffers
		// produces a notification after the last one rather than after each.
		if(this.queueSend.isEmpty() && this.isActive)
		{
			if(listenter != null)
				listenter.onChannelSend(SGNetError.SUCCESS, this);
			if(this.handler != null)
				this.handler.onSend(SGNetError.SUCCESS, this);
		}
	}

	/**
	 * Delivers one datagram, through onChannelRecv/onReceive when connected and
	 * onChannelRecvFrom/onReceiveFrom otherwise.
	 */
	@Override
	void recv0(SGNetServiceListenter listenter)
	{
		synchronized (this)
		{
			// noticeLen 0 means receiving is off; the field is read under this session's lock.
			if(this.noticeLen == 0)
				return;
		}

		// Each datagram is written at the start of recvBuf over the previous one, so callbacks
		// must copy what they keep; a datagram longer than recvBuf is cut to recvBuf's length.
		DatagramPacket packet = new DatagramPacket(this.recvBuf, this.recvBuf.length);
		try
		{
			this.socket.receive(packet);
		}
		catch(SocketTimeoutException e)
		{
			// A timeout only means no datagram arrived within 1 ms.
			return;
		}
		catch(PortUnreachableException e)
		{
			// A port-unreachable signal from an earlier send is ignored rather than reported as an
			// error.
			return;
		}
		catch(IOException e)
		{
			if(this.isActive)
			{
				if(listenter != null)
					listenter.onChannelError(SGNetError.FAIL, this);
				if(this.handler != null)
					this.handler.onError(SGNetError.FAIL, this);
			}
			return;
		}

		// getLength is the size actually received, which can be smaller than recvBuf.length.
		int len = packet.getLength();
		this.lastRecvTime = System.currentTimeMillis();
		this.readBytes += len;
		this.readMessages++;

		// A connected socket delivers only from its peer, so no sender address is passed;
		// otherwise the sender's address goes to the callbacks.
		if(this.socket.isConnected())
		{
			if(listenter != null)
				listenter.onChannelRecv(SGNetError.SUCCESS, this, this.recvBuf, len);
			if(this.handler != null)
				this.handler.onReceive(SGNetError.SUCCESS, this, this.recvBuf, len);
		}
		else
		{
			if(listenter != null)
				listenter.onChannelRecvFrom(SGNetError.SUCCESS, this, this.recvBuf, len, packet.getSocketAddress());
			if(this.handler != null)
				this.handler.onReceiveFrom(SGNetError.SUCCESS, this, this.recvBuf, len, packet.getSocketAddress());
		}
	}

	@Override
	int sendTo0(byte[] buf, int offset, int len, SocketAddress target)
	{
		try
		{
			// Unlike send0 this ignores the queue and works whether or not the socket is
			// connected; a connected socket given a different target throws
			// IllegalArgumentException, which becomes -1.
			this.socket.send(new DatagramPacket(buf, offset, len, target));
			this.lastSendTime = System.currentTimeMillis();
			this.writtenBytes += len;
			this.writtenMessages++;
			return len;
		}
		catch(IOException e)
		{
			return -1;
		}
		catch(IllegalArgumentException e)
		{
			return -1;
		}
	}

	@Override
	boolean close0()
	{
		// Closing the socket makes isClosed return true.
		this.socket.close();
		return true;
	}

	@Override
	public int getReceiveBufferSize()
	{
		try {
			return socket.getReceiveBufferSize();
		} catch (SocketException e) {
			// Returns 0 when the option cannot be read, for example after the socket is closed.
			return 0;
		}
	}

	@Override
	public int getSendBufferSize()
	{
		try {
			return socket.getSendBufferSize();
		} catch (SocketException e) {
			return 0;
		}
	}

	@Override
	public void setReceiveBufferSize(int size)
	{
		try {
			socket.setReceiveBufferSize(size);
		} catch (SocketException e) {
			// A failed set only prints the trace; the caller gets no result.
			e.printStackTrace();
		}
	}

	@Override
	public void setSendBufferSize(int size)
	{
		try {
			socket.setSendBufferSize(size);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
}
