/*
 * Console harness for SGMultipleTimer. main registers a listener that prints each event id with no
 * separator, starts the timer, and adds 9999 timers. It then reads numbers from standard input and
 * calls endTimer each time 3 is entered. The listener is set before beginTimer, and beginTimer
 * runs before any setTimer call.
 */
package com.mivino.test;

import com.mivino.util.SGMultipleTimer;
import com.mivino.util.SGMultipleTimerListenter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class TestTimer 
{
	
	private SGMultipleTimer timer;
	private MultipleTimerListenter mTimerListenter;
	private final int TIMER_COUNT = 10000;
	
	public TestTimer()
	{
		timer = new SGMultipleTimer();
		mTimerListenter = null;
	}
	
	private static class MultipleTimerListenter implements SGMultipleTimerListenter
	{
		@Override
		public void timerEvent(long eventId, Object oParam1, Object oParam2, long lParam)
		{
			System.out.print(eventId);
		}
	}
	
    /**
     * Delegates to the wrapped timer and returns its result unchanged.
     */
    public boolean	beginTimer()
    {
    	return timer.beginTimer();
    }
    
	public void	endTimer()
    {
    	timer.endTimer();
    }
	
	/**
	 * Passes the listener straight to the wrapped timer; the mTimerListenter field is not changed.
	 */
	public void SetListenter(MultipleTimerListenter timerListenter)
	{
		timer.setListenter(timerListenter);
	}
	
	/**
	 * The loop runs for i = 1 to TIMER_COUNT - 1, so 9999 timers. Because id is reset to 0 each
	 * pass, the second argument is i*10, for example 10 for i = 1 and 99990 for i = 9999.
	 */
	public void SetTimer()
	{
		int i = 0;
		int id = 0;
		for( i = 1; i < TIMER_COUNT; ++i)
		{
			id = 0;// 没有重复的
			timer.setTimer(i, id+i*10, Integer.valueOf(0), Integer.valueOf(0), 0, true);
		}
	}
	
	public static void main(String[] args) throws IOException
	{
		TestTimer test = new TestTimer();
		MultipleTimerListenter timerListenter = new MultipleTimerListenter();
		test.SetListenter(timerListenter);
		test.beginTimer();
		test.SetTimer();
		BufferedReader br;
		String		str ;
		int choice = 0;
		
		br = new BufferedReader(new InputStreamReader(System.in));
		str = br.readLine();
		// Input that is not a number, or end of input, throws NumberFormatException here or in the
		// loop, and main exits.
		choice = Integer.parseInt(str);
		// The loop has no exit; only an exception from parseInt ends it. Entering 3 again calls
		// endTimer again.
		while(true)
		{
			if( choice ==3 )
			{
				test.endTimer();
			}
			choice = Integer.parseInt(br.readLine());
		}
		
	}
}
