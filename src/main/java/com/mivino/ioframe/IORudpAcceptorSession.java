package com.mivino.ioframe;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashSet;

/**
 * Listens for RUDP connects on its UDP sessions. Each accepted connector gets a session of its own;
 * this one only keeps their keys, so that a resent connect request is not accepted twice.
 */
final class IORudpAcceptorSession extends IORudpSession {
	
	private final IOSession[] udpSessions;
	private final HashSet<String> setConnectorKey = new HashSet<String>();
	
	IORudpAcceptorSession(IOAbstractService service, int idSession, IOHandler handler, IOSession[] udpSessions) {
		super(service, idSession, handler);
		this.udpSessions = udpSessions;
		// IORudpService finds this session from a ping or connect request through this attribute.
		for(IOSession udpSession : udpSessions) {
			udpSession.setAttribute("SessionID", Integer.valueOf(idSession));
		}
	}
	
	int getUdpPort() {
		return ((InetSocketAddress) udpSessions[0].getLocalAddress()).getPort();
	}
	
	/**
	 * @return false if a connector with this key is already accepted
	 */
	boolean registerConnectorSession(IORudpConnectorSession connectorSession, IOSession udpSession, String key) {
		return setConnectorKey.add(key);
	}
	
	void unRegisterConnectorSession(IORudpConnectorSession connectorSession, IOSession udpSession) {
		setConnectorKey.remove(connectorSession.keyString);
	}
	
	@Override
	void close0() {
		for(IOSession udpSession : udpSessions) {
			((IOAbstractSession) udpSession).getService().destroyIOSession(udpSession);
		}
	}
	
	@Override
	boolean processHasReadyData() {
		return true;
	}
	
	@Override
	boolean processReceiveBuffer(ReceiverBuffer recvBuffer) {
		return true;
	}
	
	@Override
	boolean processSendBuffer() {
		return true;
	}
	
	public SocketAddress getLocalAddress() {
		return udpSessions[0].getLocalAddress();
	}
	
	public SocketAddress getRemoteAddress() {
		return null;
	}
	
	public int getReceiveBufferSize() {
		return udpSessions[0].getReceiveBufferSize();
	}
	
	public int getSendBufferSize() {
		return udpSessions[0].getSendBufferSize();
	}
	
	public void setReceiveBufferSize(int size) {
		udpSessions[0].setReceiveBufferSize(size);
	}
	
	public void setSendBufferSize(int size) {
		udpSessions[0].setSendBufferSize(size);
	}
}
