package com.mivino.net.p2p.structs;

import java.util.Objects;

/**
 * The socket of a connected channel: its kind and the object that carries it. Fresh handles are
 * used to look one up, so equality is by value.
 */
public class SGP2PSocketHandle {
	public SGP2PSocketType eType = SGP2PSocketType.P2P_SOCKET_NONE;
	public SGUnion<?> union = null;

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SGP2PSocketHandle)) {
			return false;
		}
		SGP2PSocketHandle other = (SGP2PSocketHandle) obj;
		return eType == other.eType && Objects.equals(union, other.union);
	}

	@Override
	public int hashCode() {
		return Objects.hash(eType, union);
	}
}
