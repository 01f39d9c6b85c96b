package com.mivino.net.p2p.structs;

/**
 * Reserved channel numbers. A channel number goes into an unsigned byte; user channels lie
 * outside the reserved range.
 */
public enum SGChannelType {
	CHANNEL_UDP(0xFF),
	MIN_CHANNEL_RESERVED(0xF0),
	MAX_CHANNEL_RESERVED(0xFF);

	private final int value;

	SGChannelType(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
