package com.mivino.net.p2p.rudp;

/**
 * Makes a new, independent service.
 */
public interface SGRudpServiceFactory {

	SGRudpService getService();
}
