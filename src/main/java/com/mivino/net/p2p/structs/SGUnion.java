package com.mivino.net.p2p.structs;

/**
 * Holds the socket object behind a channel (an RUDP session, an IO session or the UDP transport);
 * two unions are equal when they hold the same object.
 */
public class SGUnion<T> {
	private T m_Handle = null;

	public SGUnion(T Handle) {
		m_Handle = Handle;
	}

	public T getClassHandle() {
		return m_Handle;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SGUnion && ((SGUnion<?>) obj).m_Handle == m_Handle;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(m_Handle);
	}
}
