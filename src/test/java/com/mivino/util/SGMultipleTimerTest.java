/*
 * Exercises SGMultipleTimer with Events, a listener that stores each fired id, so that tests can
 * count firings per id after sleeping. The timer and listener are fields, so JUnit gives each test
 * a fresh pair; most tests call start, which sets the listener before beginTimer, and the @After
 * method ends the timer whether or not the test already did. The counts use loose bounds because
 * firing times depend on thread scheduling.
 */
package com.mivino.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class SGMultipleTimerTest
{
	static class Events implements SGMultipleTimerListenter
	{
		final List<Long> ids = Collections.synchronizedList(new ArrayList<Long>());

		public void timerEvent(long eventId, Object oParam1, Object oParam2, long lParam)
		{
			ids.add(eventId);
		}

		int count(long id)
		{
			// Counts on a copy: building the ArrayList reads the synchronized list under its lock,
			// while frequency iterates and would otherwise race with the timer thread adding ids.
			return Collections.frequency(new ArrayList<Long>(ids), id);
		}
	}

	private final SGMultipleTimer timer = new SGMultipleTimer();
	private final Events events = new Events();

	private SGMultipleTimer start()
	{
		timer.setListenter(events);
		timer.beginTimer();
		return timer;
	}

	@After
	public void end()
	{
		timer.endTimer();
	}

	@Test(timeout = 10000)
	public void periodicTimersRepeatUntilEndTimer() throws InterruptedException
	{
		start();
		for (int i = 1; i <= 3; ++i)
		{
			timer.setTimer(i, i * 10, Integer.valueOf(0), Integer.valueOf(0), 0, true);
		}
		Thread.sleep(300);
		timer.endTimer();
		final int n = events.ids.size();
		assertTrue(events.count(1) >= 5 && events.count(3) >= 2);
		Thread.sleep(100);
		assertEquals(n, events.ids.size());
	}

	@Test(timeout = 10000)
	public void oneShotFiresOnceKilledStopsAndFlagsFollowEachOverload() throws InterruptedException
	{
		start();
		final Events own = new Events();
		timer.setTimer(1, 10, null, null, 0, false);
		timer.setTimer(2, 10, null, null, 0, true);
		// In the overloads that take a listener the flag reads the other way: the test expects id
		// 3 (true) to fire once and id 4 (false) to repeat, and neither reaches the timer-wide
		// listener.
		timer.setTimer(3, 10, null, null, 0, true, own);
		timer.setTimer(4, 10, null, null, 0, false, own);
		timer.setTimer(5, 10, null, null, 0, true);
		// The test expects nothing by 100 ms and more than two firings by 300 ms, which fits 150
		// ms as the first wait and 10 ms as the period after it.
		timer.setTimer(6, 150, 10, null, null, 0);
		assertTrue(timer.killTimer(5));
		Thread.sleep(100);
		assertEquals(0, events.count(6));
		Thread.sleep(200);
		assertEquals(1, events.count(1));
		assertTrue(events.count(2) > 2);
		assertEquals(1, own.count(3));
		assertTrue(own.count(4) > 2);
		assertEquals(0, events.count(3) + events.count(4) + events.count(5));
		assertTrue(events.count(6) > 2);
	}

	@Test(timeout = 10000)
	public void oneShotReArmedFromItsCallbackAndReplacedBySameId() throws InterruptedException
	{
		timer.setListenter(new SGMultipleTimerListenter()
		{
			public void timerEvent(long eventId, Object oParam1, Object oParam2, long lParam)
			{
				events.timerEvent(eventId, oParam1, oParam2, lParam);
				if (eventId == 1)
				{
					timer.setTimer(1, 10, null, null, 0, false);
				}
				// Throwing on the very first event checks that a listener exception does not stop
				// the timer: id 1, re-armed from this callback, must still fire more than twice.
				if (events.ids.size() == 1)
				{
					throw new IllegalStateException("listener fault");
				}
			}
		});
		timer.beginTimer();
		timer.setTimer(1, 10, null, null, 0, false);
		timer.setTimer(2, 10, null, null, 0, true);
		// Setting id 2 again replaces its 10 ms timer with a 5000 ms one, so it does not fire
		// within the 200 ms wait.
		timer.setTimer(2, 5000, null, null, 0, true);
		Thread.sleep(200);
		assertTrue(events.count(1) > 2);
		assertEquals(0, events.count(2));
	}

	@Test(timeout = 10000)
	public void killBySessionRemovesEverySessionTimerAndRestartWorks() throws InterruptedException
	{
		start();
		final long session = 7;
		timer.setTimer((session << 32) | 1, 10, null, null, 0, true);
		timer.setTimer((session << 32) | 2, 10, null, null, 0, true);
		timer.setTimer((8L << 32) | 1, 10, null, null, 0, true);
		timer.setTimer(9L << 32, 10, null, null, 0, true);
		timer.setTimer(7, 10, null, null, 0, true);
		// Ids carry a session number in the high 32 bits; after these two kills the test expects
		// only 9L << 32 to fire, so the session 7 and session 8 timers and the plain id 7 all
		// stop.
		assertTrue(timer.killTimer((int)session));
		assertTrue(timer.killTimer(8L, false));
		Thread.sleep(100);
		assertEquals(events.count(9L << 32), events.ids.size());
		timer.endTimer();
		assertTrue(timer.beginTimer());
		timer.setTimer(1, 10, null, null, 0, false);
		Thread.sleep(300);
		assertEquals(1, events.count(1));
	}
}
