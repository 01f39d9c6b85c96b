package com.mivino.net.p2p.rudp.structs;

public class SGRudpTIMER {

	public boolean bEnable = false;
	// when the timer was enabled or last re-based, in ms
	public long dwTS = 0;
}
