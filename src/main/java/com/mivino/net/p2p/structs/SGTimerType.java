package com.mivino.net.p2p.structs;

/**
 * Timers of the service; the ordinal is the timer id.
 */
public enum SGTimerType {
	TIMER_TICK,
	TIMER_PROBE_PUBLIC_ADDR,
	TIMER_UPDATE_PUBLIC_ADDR
}
