package com.mivino.net.p2p.rudp;

public class SGRudpConstants {

	// External timer types start at RUDP_EVENT_BASE and stay below 32 (CloseImp kills up to 31).
	public static final int MAX_EXTERNAL_TIMER_COUNT = 16;
}
