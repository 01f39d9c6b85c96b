/*
 * Declares the network service contract: start and stop, lookup of sessions by id, a service-wide
 * timer, and factories that make and dispose TCP, UDP and RUDP sessions. Every factory family,
 * whether accept, createChannel, createUdpChannel, createRudpChannel or acceptRudp, has forms with
 * and without fastProcess. Addresses may be given as a port, a host string and port, or a
 * SocketAddress.
 */
package com.mivino.net;

import com.mivino.util.SGMultipleTimer;

import java.net.SocketAddress;

/**
 * A network service: it is started with startNet, makes sessions and ends with stopNet.
 * The fastProcess flag puts a session in a fast pool instead of a slow one.
 */
public interface SGNetService
{
	boolean startNet();
	boolean startNet(boolean isUsedRudp);
	/**
	 * The longer startNet forms take thread counts. The five-argument form has separate counts for
	 * RUDP processing in place of the isUsedRudp flag.
	 */
	boolean startNet(int slowProcessthreadCount, int fastProcessthreadCount, boolean isUsedRudp);
	boolean startNet(int slowProcessthreadCount, int fastProcessthreadCount,
			int rudpProcessthreadCount, int slowRudpProcessthreadCount, int fastRudpProcessthreadCount);
	boolean stopNet();
	boolean isActive();
	boolean setListenter(SGNetServiceListenter listenter);
	/**
	 * Looks a session up by the id its getId returns.
	 */
	SGNetSession getSession(int sessionId);

	/**
	 * A service timer; it reaches SGNetServiceListenter.onTimer.
	 */
	boolean setTimer(int event, int milliseconds, Object data, boolean oneShot);
	boolean killTimer(int event);
	SGMultipleTimer getTimer();

	/**
	 * Sessions made by accept report new connections through SGNetServiceListenter.onAccept.
	 */
	SGNetSession accept(int port);
	SGNetSession accept(int port, boolean fastProcess);
	SGNetSession accept(String localAddr, int port);
	SGNetSession accept(String localAddr, int port, boolean fastProcess);
	SGNetSession accept(SocketAddress address);
	SGNetSession accept(SocketAddress address, boolean fastProcess);

	SGNetSession createChannel();
	SGNetSession createChannel(boolean fastProcess);

	SGNetSession createUdpChannel();
	SGNetSession createUdpChannel(boolean fastProcess);
	SGNetSession createUdpChannel(int localPort);
	SGNetSession createUdpChannel(int localPort, boolean fastProcess);
	SGNetSession createUdpChannel(String localAddr, int localPort);
	SGNetSession createUdpChannel(String localAddr, int localPort, boolean fastProcess);
	SGNetSession createUdpChannel(SocketAddress local);
	SGNetSession createUdpChannel(SocketAddress local, boolean fastProcess);

	/**
	 * Every createRudpChannel form takes a channelType first.
	 */
	SGNetSession createRudpChannel(int channelType);
	SGNetSession createRudpChannel(int channelType, boolean fastProcess);
	SGNetSession createRudpChannel(int channelType, int port);
	SGNetSession createRudpChannel(int channelType, int port, boolean fastProcess);
	SGNetSession createRudpChannel(int channelType, String ip, int port);
	SGNetSession createRudpChannel(int channelType, String ip, int port, boolean fastProcess);
	SGNetSession createRudpChannel(int channelType, SocketAddress address);
	SGNetSession createRudpChannel(int channelType, SocketAddress address, boolean fastProcess);

	/**
	 * The array form takes several local addresses for one acceptor session.
	 */
	SGNetSession acceptRudp(SocketAddress[] address);
	SGNetSession acceptRudp(SocketAddress[] address, boolean fastProcess);
	SGNetSession acceptRudp(int port);
	SGNetSession acceptRudp(int port, boolean fastProcess);
	SGNetSession acceptRudp(String localAddr, int port);
	SGNetSession acceptRudp(String localAddr, int port, boolean fastProcess);

	boolean dispose(SGNetSession session);
	/**
	 * dispose also has a form without isCallback.
	 */
	boolean dispose(SGNetSession session, boolean isCallback);
}
