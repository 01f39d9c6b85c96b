/*
 * Interface giving a session's id and its owning P2P service.
 */
package com.mivino.net.p2p;

/**
 * P2P 会话，随每个回调交给监听者
 */
public interface SGP2PSession {
	public int getId();

	public SGP2PService getService();
}
