package com.mivino.ioframe;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * A bound UDP socket. The UDP receive thread of IOSocketService polls recv0, so a receive waits
 * at most 1 ms.
 */
class IOUdpSession extends IOAbstractSession {
	
	class UdpRecvInfo {
		boolean isRecvfrom; // false when the socket is connected
		byte[] buffer;
		int recvlen;
		SocketAddress remote;
	}
	
	private final DatagramSocket socket;
	private final byte[] recvBuffer = new byte[65536];
	
	/**
	 * Datagrams are read only after postReceive has set this above 0.
	 */
	int noticeLen = 0;
	
	IOUdpSession(IOAbstractService service, int idSession, IOHandler handler, InetSocketAddress local) throws SocketException {
		super(service, idSession, handler);
		socket = new DatagramSocket(local);
		socket.setSoTimeout(1);
	}
	
	/**
	 * @return one datagram in a buffer of its own, or null if none came
	 */
	UdpRecvInfo recv0() {
		if(noticeLen <= 0) {
			return null;
		}
		DatagramPacket packet = new DatagramPacket(recvBuffer, recvBuffer.length);
		try {
			socket.receive(packet);
		} catch (IOException e) {
			return null;
		}
		lastRecvTime = System.currentTimeMillis();
		UdpRecvInfo recvInfo = new UdpRecvInfo();
		recvInfo.isRecvfrom = !socket.isConnected();
		recvInfo.buffer = Arrays.copyOf(recvBuffer, packet.getLength());
		recvInfo.recvlen = packet.getLength();
		recvInfo.remote = packet.getSocketAddress();
		return recvInfo;
	}
	
	boolean isOpen0() {
		return !socket.isClosed();
	}
	
	boolean isConnected0() {
		return socket.isConnected();
	}
	
	boolean connect0(SocketAddress target) {
		try {
			socket.connect(target);
			return true;
		} catch (SocketException e) {
			return false;
		}
	}
	
	boolean send0(byte[] buf, int offset, int len) {
		return sendTo0(buf, offset, len, null) != -1;
	}
	
	/**
	 * @return len, or -1 if it could not be sent (also for a target other than a connected peer)
	 */
	int sendTo0(byte[] buf, int offset, int len, SocketAddress target) {
		try {
			DatagramPacket packet = new DatagramPacket(buf, offset, len);
			if(target != null) {
				packet.setSocketAddress(target);
			}
			socket.send(packet);
			lastSendTime = System.currentTimeMillis();
			return len;
		} catch (IOException | IllegalArgumentException e) {
			return -1;
		}
	}
	
	@Override
	void close0() {
		socket.close();
	}
	
	public SocketAddress getLocalAddress() {
		return socket.getLocalSocketAddress();
	}
	
	public SocketAddress getRemoteAddress() {
		return socket.getRemoteSocketAddress();
	}
	
	public int getReceiveBufferSize() {
		try {
			return socket.getReceiveBufferSize();
		} catch (SocketException e) {
			return 0;
		}
	}
	
	public int getSendBufferSize() {
		try {
			return socket.getSendBufferSize();
		} catch (SocketException e) {
			return 0;
		}
	}
	
	public void setReceiveBufferSize(int size) {
		try {
			socket.setReceiveBufferSize(size);
		} catch (SocketException e) {
		}
	}
	
	public void setSendBufferSize(int size) {
		try {
			socket.setSendBufferSize(size);
		} catch (SocketException e) {
		}
	}
}
