/*
 * Holds the owning service and the session id given at construction, and returns them unchanged.
 */
package com.mivino.net.p2p;

public class SGDefaultP2PSession implements SGP2PSession {
	private SGDefaultP2PService m_Service = null;
	private int m_nId = 0;

	public SGDefaultP2PSession(SGDefaultP2PService service, int sessionId) {
		m_Service = service;
		m_nId = sessionId;
	}

	@Override
	public int getId() {
		return m_nId;
	}

	@Override
	public SGP2PService getService() {
		return m_Service;
	}
}
