package com.mivino.net;

/**
 * Makes a new, independent service.
 */
public interface SGNetServiceFactory
{
	SGNetService getService();
}
