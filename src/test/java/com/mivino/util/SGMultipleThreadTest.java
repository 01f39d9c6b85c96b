/*
 * Checks SGMultipleThread through a subclass whose threadRun acts by thread type: NAMED records
 * the thread's name, WORK drains the shared SGMsgQueue until getMsg returns false, and SLEEP naps
 * until isThreadStop reports the stop. isCanInterruptByEnd lets endAllThread interrupt only SLEEP
 * threads, so the tests post quit messages, one per worker, before calling endAllThread, which
 * joins all threads.
 */
package com.mivino.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class SGMultipleThreadTest
{
	static final int NAMED = 0;
	static final int WORK = 1;		// 消息队列线程，不可中断
	static final int SLEEP = 2;		// 可中断，轮询 isThreadStop

	static class Threads extends SGMultipleThread
	{
		final SGMsgQueue queue = new SGMsgQueue();
		final Set<String> names = Collections.synchronizedSet(new HashSet<String>());
		final List<Integer> got = Collections.synchronizedList(new ArrayList<Integer>());
		volatile boolean workInterrupted;
		volatile boolean sleepInterrupted;

		@Override
		protected boolean isCanInterruptByEnd(int threadType)
		{
			return threadType == SLEEP;
		}

		@Override
		protected int threadRun(Thread thread, int threadType, Object oParam, long lParam)
		{
			if (threadType == NAMED)
			{
				names.add(thread.getName());
			}
			else if (threadType == WORK)
			{
				final SGMsg msg = new SGMsg();
				while (queue.getMsg(msg))
				{
					got.add(msg.message);
				}
				// Records whether the worker's interrupt flag is set when its loop ends; the third
				// test expects it is not.
				workInterrupted |= thread.isInterrupted();
			}
			else
			{
				// An interrupt only breaks the long sleep; the loop then asks isThreadStop and
				// leaves only once the stop is reported, otherwise it sleeps again.
				while (!isThreadStop(thread))
				{
					try
					{
						Thread.sleep(60000);
					}
					catch (InterruptedException e)
					{
						sleepInterrupted = true;
					}
				}
			}
			return 0;
		}
	}

	@Test(timeout = 10000)
	public void startsEachThreadWithItsName()
	{
		final Threads t = new Threads();
		// The expected names are the prefix plus the index, Thread0 to Thread49; endAllThread
		// joins them all, so the set is complete when it returns.
		assertEquals(50, t.beginSomeThread(NAMED, 50, "Thread", 0, 0));
		t.endAllThread();
		assertEquals(50, t.names.size());
		assertTrue(t.names.contains("Thread0") && t.names.contains("Thread49"));
		assertEquals(0, t.getThreadCount());
	}

	@Test(timeout = 10000)
	public void workerGetsMessagesInPostOrderUntilQuit()
	{
		final Threads t = new Threads();
		t.beginOneThread(WORK, "Work", null, 0);
		for (int i = 2; i <= 7; ++i)
		{
			t.queue.postMsg(i, null, 0);
		}
		t.queue.postQuitMsg(t.getThreadCount(WORK));
		t.endAllThread();
		assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7), t.got);
	}

	@Test(timeout = 10000)
	public void endAllThreadInterruptsOnlyTypesThatAllowItAndJoinsAll() throws InterruptedException
	{
		final Threads t = new Threads();
		t.beginSomeThread(WORK, 2, "Work", null, 0);
		t.beginOneThread(SLEEP, "Sleep", null, 0);
		assertEquals(2, t.getThreadCount(WORK));
		assertEquals(3, t.getThreadCount());
		// Without an interrupt, the SLEEP thread's 60 s nap would outlast the 10 s limit, so this
		// test times out if endAllThread does not interrupt it.
		Thread.sleep(100);
		t.queue.postQuitMsg(2);
		t.endAllThread();
		assertEquals(0, t.getThreadCount());
		assertTrue(t.sleepInterrupted);
		assertFalse(t.workInterrupted);
		assertEquals(0, t.queue.getMsgCount());
	}
}
