/*
 * Invoked on an SGMultipleTimer dispatcher thread with the eventId and the three parameters that
 * were given to setTimer.
 */
package com.mivino.util;

/**
 * 定时器事件接收者
 */
public interface SGMultipleTimerListenter
{
	void timerEvent(long eventId, Object oParam1, Object oParam2, long lParam);
}
