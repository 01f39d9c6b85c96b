package com.mivino.net.p2p.rudp;

public class SGRudpTypes {

	/**
	 * Compared by order: the handshake states come before SS_ESTABLISHED, the closing states
	 * after it.
	 */
	public enum RUDP_STATUS {
		SS_CLOSED,
		SS_LISTEN,
		SS_SYN_SENT,
		SS_SYN_RCVD_PASSIVE,
		SS_SYN_RCVD_ACTIVE,
		SS_ESTABLISHED,
		SS_FIN_WAIT_1,
		SS_FIN_WAIT_2,
		SS_CLOSING,
		SS_TIME_WAIT,
		SS_CLOSE_WAIT,
		SS_LAST_ACK,
		SS_ABORTED
	}

	/**
	 * The ordinal is the timer type in bits 24 and up of a timer id. The private events stay below
	 * RUDP_EVENT_BASE; external timer types start at it.
	 */
	public enum RUDP_ENENT {
		RUDP_EVENT_TICK,
		RUDP_EVENT_UNSEND,
		RUDP_EVENT_UNRECV,
		RUDP_EVENT_TIME_WAIT,
		RUDP_EVENT_USER_CUSTOM,
		RUDP_EVENT_BASE
	}

	/**
	 * Indexes of a session's timer array; TM_COUNTER_START and TM_TIMER_START are not timers.
	 */
	public enum TM_TYPE {
		TM_COUNTER_START,
		TM_TIMER_START,
		TM_REXMT,
		TM_WINPROBE,
		TM_IDLE,
		TM_MAX
	}

	public enum TT_TYPE {
		TT_SEND,
		TT_RECEIVE,
		TT_CALLBACK;

		public int value() {
			return ordinal();
		}
	}

	/**
	 * value() is the version number, counted from 1.
	 */
	public enum VER {
		VER_1;

		public int value() {
			return ordinal() + 1;
		}
	}

	public enum WAIT_TYPE {
		WAIT_2MSL,
		WAIT_REMOVE
	}

	public enum CALLBACK_TYPE {
		Callback_OnError,
		Callback_OnAccept,
		Callback_OnConnect,
		Callback_OnSend,
		Callback_OnRecv,
		Callback_OnRecvNotice;

		public int value() {
			return ordinal();
		}
	}

	/**
	 * Bits of the header's flag byte.
	 */
	public enum RUDPControlFlags {
		CF_SYN,
		CF_ACK,
		CF_FIN,
		CF_SACK,
		CF_PROBE,
		CF_PROBEACK,
		CF_KA,
		CF_KAS;

		public int value() {
			return 1 << ordinal();
		}
	}
}
