/*
 * Gives access to the IOService that creates and runs sessions.
 */
package com.mivino.ioframe;

public interface IOFrameFactory {
	
	IOService getIoService();
}
