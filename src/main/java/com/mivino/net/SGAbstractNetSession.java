/*
 * Holds the state common to every session and forwards each public operation to the owning
 * service, passing itself so the service can act on its fields. The service reads and writes
 * isActive, channelStatus, handler, the timestamps and the byte and message counters directly.
 * Subclasses supply close0 and the transport-specific queries.
 */
package com.mivino.net;

import java.net.SocketAddress;

/**
 * Common part of all sessions. The service owns the fields and writes them directly.
 * channelStatus: -1 idle or failed, 0 rudp ping sent, 1 connect started, 2 connecting,
 * 3 connected or usable, 4 connect timed out.
 */
abstract class SGAbstractNetSession implements SGNetSession
{
	final SGAbstractNetService service;
	final int id;
	/**
	 * volatile so a change made on one thread is visible to other threads that test it.
	 */
	volatile boolean isActive = false;
	/**
	 * Starts at -1, the idle state, so a new RUDP session reports isClosed until the service
	 * changes it.
	 */
	volatile int channelStatus = -1;
	SGNetHandler handler = null;
	/**
	 * Idle timers count from these, so they start at the creation time.
	 */
	long lastRecvTime = System.currentTimeMillis();
	/**
	 * Starts equal to lastRecvTime so the receive and send idle timers share one start point.
	 */
	long lastSendTime = lastRecvTime;
	long readBytes = 0;
	long writtenBytes = 0;
	long readMessages = 0;
	long writtenMessages = 0;

	SGAbstractNetSession(SGAbstractNetService service, int id)
	{
		this.service = service;
		this.id = id;
	}

	/**
	 * Transport-specific close, implemented by each session type.
	 */
	abstract boolean close0();

	public int getId()
	{
		return this.id;
	}

	/**
	 * The pool index is kept in the top 8 bits of the id.
	 */
	int getPoolIndex()
	{
		// The unsigned shift keeps the index in 0..255 even when the top bit is set; for example
		// id 0x83000005 gives 131.
		return this.id >>> 24;
	}

	public boolean isActive()
	{
		return this.isActive;
	}

	public SGNetService getService()
	{
		return this.service;
	}

	public SGNetHandler getHandler()
	{
		return this.handler;
	}

	public void setHandler(SGNetHandler handler)
	{
		this.handler = handler;
	}

	public boolean connect(SocketAddress target, int connectTimeoutInMillis)
	{
		return this.service.connect(this, target, connectTimeoutInMillis);
	}

	public boolean connect(SocketAddress target, int connectTimeoutInMillis, long delay)
	{
		// The delayed form goes to a separate service method, delayConnect, with the same target
		// and timeout.
		return this.service.delayConnect(this, target, connectTimeoutInMillis, delay);
	}

	public boolean connectTo(SocketAddress target)
	{
		return this.service.connectTo(this, target);
	}

	public boolean disconnectTo()
	{
		// The service method is spelled DisconnectTo; this is the only caller shown for it.
		return this.service.DisconnectTo(this);
	}

	public boolean send(byte[] buf, int offset, int len)
	{
		return this.service.send(this, buf, offset, len);
	}

	public boolean send(byte[] buf, int offset, int len, long delay)
	{
		return this.service.send(this, buf, offset, len, delay);
	}

	public int sendTo(SocketAddress target, byte[] buf, int offset, int len)
	{
		return this.service.sendTo(this, target, buf, offset, len);
	}

	public boolean sendRudp(int cmd, byte[] buf, int offset, int len, boolean isArrived)
	{
		// isArrived passes through unchanged; the service decides which RUDP implementation
		// handles this session.
		return this.service.sendRudp(this, cmd, buf, offset, len, isArrived);
	}

	public boolean sendRudp(int cmd, byte[] buf, int offset, int len, long delay, boolean isArrived)
	{
		return this.service.sendRudp(this, cmd, buf, offset, len, delay, isArrived);
	}

	public boolean postReceive(int noticeLen)
	{
		return this.service.postReceive(this, noticeLen);
	}

	public boolean setTimer(int event, int milliseconds, Object data, boolean oneShot)
	{
		// Timers are keyed by this session and the event number, and killTimer removes the timer
		// with the same event.
		return this.service.setChannelTimer(this, event, milliseconds, data, oneShot);
	}

	public boolean killTimer(int event)
	{
		return this.service.killChannelTimer(this, event);
	}

	public boolean setUnrecvTimer(int milliseconds)
	{
		// The unrecv and unsend timers are set per session in milliseconds and removed by the
		// matching kill call.
		return this.service.setChannelUnrecvTimer(this, milliseconds);
	}

	public boolean setUnsendTimer(int milliseconds)
	{
		return this.service.setChannelUnsendTimer(this, milliseconds);
	}

	public boolean killUnrecvTimer()
	{
		return this.service.killChannelUnrecvTimer(this);
	}

	public boolean killUnsendTimer()
	{
		return this.service.killChannelUnsendTimer(this);
	}
}
