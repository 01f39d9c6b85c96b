/*
 * Shared base of the NIO and blocking socket services. It starts the transport through startNet2
 * and, when RUDP is requested, gets an RUDP service from its factory and starts it over this
 * service's UDP channels. The many accept, createChannel, createUdpChannel, createRudpChannel and
 * acceptRudp overloads only build a socket address and choose slow or fast processing before
 * passing the call on to one method. RUDP creation and acceptance return null unless the inner
 * RUDP service exists, and dispose sends RUDP sessions to that service and all other sessions to
 * dispose0.
 */
package com.mivino.net;

import com.mivino.util.SGAssert;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Common part of the NIO and blocking services. When RUDP is asked for at start, an inner
 * SGNetRudpService runs over this service's UDP channels and serves the RUDP calls.
 */
abstract class SGAbstractNetSocketService extends SGAbstractNetService
{
	/**
	 * Set by startNet0 when isUsedRudp is true and startNet2 succeeded; cleared by stopNet0.
	 */
	SGNetRudpService rudpService = null;

	abstract boolean startNet2();
	abstract SGNetSession createChannel(int processChannelType);
	abstract SGNetSession createUdpChannel(SocketAddress local, int processChannelType);
	abstract boolean dispose0(SGNetSession session, boolean isCallback);

	@Override
	boolean startNet0(int slowRudpProcessthreadCount, int fastRudpProcessthreadCount, boolean isUsedRudp)
	{
		// The transport has to be running first because the RUDP service runs over this service's
		// UDP channels; if it fails, no RUDP service is created.
		if (!this.startNet2())
		{
			return false;
		}
		if (isUsedRudp)
		{
			this.rudpService = (SGNetRudpService)SGNetRudpService.factory.getService();
			// Passes this service's listenter on before the inner service starts, so its callbacks
			// reach the same listener object.
			this.rudpService.setListenter(this.listenter);
			// The inner start result becomes this method's result; on false the field still holds
			// the inner service, and stopNet0 will stop it.
			return this.rudpService.startUseExternalNetService(this, slowRudpProcessthreadCount, fastRudpProcessthreadCount);
		}
		return true;
	}

	@Override
	void stopNet0()
	{
		// Only the inner RUDP service is stopped here; because the field is then set to null, a
		// second call does nothing.
		if (this.rudpService != null)
		{
			this.rudpService.stopNet();
			this.rudpService = null;
		}
	}

	@Override
	boolean sendRudp(SGNetSession session, int cmd, byte[] buf, int offset, int len, boolean isArrived)
	{
		// RUDP sessions belong to the inner RUDP service.
		SGAssert.isFalse(true);
		return false;
	}

	public SGNetSession accept(int port)
	{
		// Port-only overloads bind the wildcard address, and overloads without fastProcess use
		// slow processing.
		return this.accept(new InetSocketAddress(port), false);
	}

	public SGNetSession accept(int port, boolean fastProcess)
	{
		return this.accept(new InetSocketAddress(port), fastProcess);
	}

	public SGNetSession accept(String localAddr, int port)
	{
		return this.accept(new InetSocketAddress(localAddr, port), false);
	}

	public SGNetSession accept(String localAddr, int port, boolean fastProcess)
	{
		return this.accept(new InetSocketAddress(localAddr, port), fastProcess);
	}

	public SGNetSession accept(SocketAddress address)
	{
		return this.accept(address, false);
	}

	public SGNetSession createChannel()
	{
		return this.createChannel(false);
	}

	public SGNetSession createChannel(boolean fastProcess)
	{
		// fastProcess selects FASTPROCESSCHANNEL, otherwise SLOWPROCESSCHANNEL; the abstract int
		// overload creates the session.
		return this.createChannel(fastProcess ? FASTPROCESSCHANNEL : SLOWPROCESSCHANNEL);
	}

	public SGNetSession createUdpChannel()
	{
		// A null local address is passed to the implementation unchanged; the blocking UDP session
		// binds an ephemeral port for it.
		return this.createUdpChannel((SocketAddress)null, false);
	}

	public SGNetSession createUdpChannel(boolean fastProcess)
	{
		return this.createUdpChannel((SocketAddress)null, fastProcess);
	}

	public SGNetSession createUdpChannel(int localPort)
	{
		return this.createUdpChannel(new InetSocketAddress(localPort), false);
	}

	public SGNetSession createUdpChannel(int localPort, boolean fastProcess)
	{
		return this.createUdpChannel(new InetSocketAddress(localPort), fastProcess);
	}

	public SGNetSession createUdpChannel(String localAddr, int localPort)
	{
		return this.createUdpChannel(new InetSocketAddress(localAddr, localPort), false);
	}

	public SGNetSession createUdpChannel(String localAddr, int localPort, boolean fastProcess)
	{
		return this.createUdpChannel(new InetSocketAddress(localAddr, localPort), fastProcess);
	}

	public SGNetSession createUdpChannel(SocketAddress local)
	{
		return this.createUdpChannel(local, false);
	}

	public SGNetSession createUdpChannel(SocketAddress local, boolean fastProcess)
	{
		// All createUdpChannel overloads end here, mapping fastProcess to the channel type in the
		// same way as createChannel.
		return this.createUdpChannel(local, fastProcess ? FASTPROCESSCHANNEL : SLOWPROCESSCHANNEL);
	}

	public SGNetSession createRudpChannel(int channelType)
	{
		return this.createRudpChannel(channelType, (SocketAddress)null, false);
	}

	public SGNetSession createRudpChannel(int channelType, boolean fastProcess)
	{
		return this.createRudpChannel(channelType, (SocketAddress)null, fastProcess);
	}

	public SGNetSession createRudpChannel(int channelType, int port)
	{
		return this.createRudpChannel(channelType, new InetSocketAddress(port), false);
	}

	public SGNetSession createRudpChannel(int channelType, int port, boolean fastProcess)
	{
		return this.createRudpChannel(channelType, new InetSocketAddress(port), fastProcess);
	}

	public SGNetSession createRudpChannel(int channelType, String ip, int port)
	{
		return this.createRudpChannel(channelType, new InetSocketAddress(ip, port), false);
	}

	public SGNetSession createRudpChannel(int channelType, String ip, int port, boolean fastProcess)
	{
		return this.createRudpChannel(channelType, new InetSocketAddress(ip, port), fastProcess);
	}

	public SGNetSession createRudpChannel(int channelType, SocketAddress address)
	{
		return this.createRudpChannel(channelType, address, false);
	}

	public SGNetSession createRudpChannel(int channelType, SocketAddress address, boolean fastProcess)
	{
		// Without an inner RUDP service, for example when RUDP was not requested at start or after
		// stopNet0, this returns null instead of a session.
		if (this.rudpService == null)
		{
			return null;
		}
		return this.rudpService.createRudpChannel(channelType, address, fastProcess);
	}

	public SGNetSession acceptRudp(SocketAddress[] address)
	{
		return this.acceptRudp(address, false);
	}

	public SGNetSession acceptRudp(SocketAddress[] address, boolean fastProcess)
	{
		// Same null result as createRudpChannel when RUDP is not running.
		if (this.rudpService == null)
		{
			return null;
		}
		return this.rudpService.acceptRudp(address, fastProcess);
	}

	public SGNetSession acceptRudp(int port)
	{
		// Wraps the single address in an array because the inner service accepts on a set of
		// addresses.
		return this.acceptRudp(new SocketAddress[] { new InetSocketAddress(port) }, false);
	}

	public SGNetSession acceptRudp(int port, boolean fastProcess)
	{
		return this.acceptRudp(new SocketAddress[] { new InetSocketAddress(port) }, fastProcess);
	}

	public SGNetSession acceptRudp(String localAddr, int port)
	{
		return this.acceptRudp(new SocketAddress[] { new InetSocketAddress(localAddr, port) }, false);
	}

	public SGNetSession acceptRudp(String localAddr, int port, boolean fastProcess)
	{
		return this.acceptRudp(new SocketAddress[] { new InetSocketAddress(localAddr, port) }, fastProcess);
	}

	public boolean dispose(SGNetSession session)
	{
		return this.dispose(session, false);
	}

	public boolean dispose(SGNetSession session, boolean isCallback)
	{
		// RUDP sessions go to the inner service while it exists; once stopNet0 has cleared the
		// field, an RUDP session falls through to dispose0 like any other.
		if (session instanceof SGAbstractNetRudpSession && this.rudpService != null)
		{
			return this.rudpService.dispose(session, isCallback);
		}
		return this.dispose0(session, isCallback);
	}
}
