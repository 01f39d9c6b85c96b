package com.mivino.net.p2p.rudp;

import com.mivino.net.p2p.rudp.SGRudpTypes.RUDP_STATUS;
import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;

public final class SGRudpCommonMethod {

	private SGRudpCommonMethod() {
	}

	// Sequence numbers travel as 32 bits, so they are compared by their 32-bit difference, which
	// stays right across the wrap from 0xFFFFFFFF to 0.
	public static boolean SEQ_LT(long a, long b) {
		return (int) (a - b) < 0;
	}

	public static boolean SEQ_LE(long a, long b) {
		return (int) (a - b) <= 0;
	}

	public static boolean SEQ_GT(long a, long b) {
		return (int) (a - b) > 0;
	}

	public static boolean SEQ_GE(long a, long b) {
		return (int) (a - b) >= 0;
	}

	public static long max(long a, long b) {
		return a > b ? a : b;
	}

	public static long min(long a, long b) {
		return a < b ? a : b;
	}

	// The window travels in the 16-bit winRecv field in units of 16 bytes, so 64 KB fits.
	public static long RUDP_BYTE_TO_WIN(long bytes) {
		return bytes >> 4;
	}

	public static long RUDP_WIN_TO_BYTE(long win) {
		return win << 4;
	}

	/**
	 * A new array of at least nMinSize bytes holding old[oldOffset..+oldLen) followed by
	 * add[addOffset..+addLen). old and add may be the same array.
	 */
	public static byte[] my_realloc(int nMinSize, byte[] old, int oldOffset, int oldLen, byte[] add, int addOffset,
			int addLen) {
		byte[] buf = new byte[(int) max(nMinSize, oldLen + addLen)];
		if (oldLen > 0) {
			System.arraycopy(old, oldOffset, buf, 0, oldLen);
		}
		if (addLen > 0) {
			System.arraycopy(add, addOffset, buf, oldLen, addLen);
		}
		return buf;
	}

	public static SGRudpAddrT CreateRudpAddr(SGRudpAddrT addr) {
		return new SGRudpAddrT(addr);
	}

	public static void OutputRudpStatus(String str, RUDP_STATUS from, RUDP_STATUS to) {
		System.out.println(str + " " + from + " -> " + to);
	}

	public static String LookupErr(SGRudpError error) {
		switch (error) {
		case RUDP_E_SUCCESS:
			return "success";
		case RUDP_E_REMOTE_DISCONNECT:
			return "remote disconnect";
		case RUDP_E_RETRANSMIT_TIMEOUT:
			return "retransmit timeout";
		default:
			return "unknown error";
		}
	}
}
