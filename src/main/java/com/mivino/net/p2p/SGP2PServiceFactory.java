/*
 * Interface for getting an SGP2PService.
 */
package com.mivino.net.p2p;

/**
 * P2P 服务工厂
 */
public interface SGP2PServiceFactory {
	public SGP2PService getService();
}
