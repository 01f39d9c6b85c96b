package com.mivino.ioframe;

/**
 * Result passed to the IOHandler callbacks. The ordinals 0, 1 and 2 are read back as error codes
 * elsewhere, so the order is fixed.
 */
public enum IOError {
	SUCCESS,
	FAIL,
	TIMEOUT
}
