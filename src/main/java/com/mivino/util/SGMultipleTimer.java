/*
 * Each timer is held twice under the object's monitor: in a map keyed by eventId, used to replace
 * and kill timers, and in a priority queue ordered by due time and then creation sequence.
 * Dispatcher threads wait on the monitor until the head of the queue is due, then poll it. A
 * periodic timer is rescheduled from the current time, and the listener is called outside the
 * lock. A generation counter lets beginTimer and endTimer retire old dispatcher threads without
 * joining them.
 */
package com.mivino.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * 多定时器
 *
 * 以 eventId 区分定时器，到期后在定时器线程（守护线程）上调用接收者；同一 eventId 再次设置时替换原定时器。
 */
public class SGMultipleTimer
{
	// 定时器
	private static final class Timer implements Comparable<Timer>
	{
		long eventId;
		long due;
		long period;	// 0 表示只触发一次
		/**
		 * Breaks ties between equal due times, so a timer that was set earlier fires first.
		 */
		long seq;
		Object oParam1;
		Object oParam2;
		long lParam;
		SGMultipleTimerListenter listenter;

		public int compareTo(Timer t)
		{
			if (due != t.due)
			{
				return (due < t.due) ? -1 : 1;
			}
			return Long.compare(seq, t.seq);
		}
	}

	private final HashMap<Long, Timer> timers = new HashMap<Long, Timer>();
	private final PriorityQueue<Timer> queue = new PriorityQueue<Timer>();
	private SGMultipleTimerListenter listenter;
	private long seq;
	// 每次启动或停止加一，旧的定时器线程随之退出
	private int generation;
	private boolean running;

	public synchronized void setListenter(SGMultipleTimerListenter l)
	{
		listenter = l;
	}

	public boolean beginTimer()
	{
		return beginTimer(1);
	}

	// 启动 nThread 个定时器线程
	public synchronized boolean beginTimer(int nThread)
	{
		if (running)
		{
			return true;
		}
		running = true;
		final int gen = ++generation;
		for (int i = 0; i < nThread; ++i)
		{
			final Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					dispatch(gen);
				}
			}, "SGMultipleTimer");
			t.setDaemon(true);
			t.start();
		}
		// Returns false when nThread is zero or negative.
		return nThread > 0;
	}

	// 停止并清除所有定时器，不等待正在执行的回调
	public synchronized void endTimer()
	{
		if (running)
		{
			running = false;
			++generation;
			// Waking every waiter lets threads of the old generation see the changed counter and
			// return.
			notifyAll();
		}
		timers.clear();
		queue.clear();
	}

	// isLoop 为 true 时周期触发
	public boolean setTimer(long eventId, long elapse, Object oParam1, Object oParam2, long lParam, boolean isLoop)
	{
		// A looping timer repeats every elapse; for example, elapse 50 fires about 50, 100 and 150
		// ms after it is set.
		return add(eventId, elapse, isLoop ? elapse : 0, oParam1, oParam2, lParam, null);
	}

	// oneShot 为 true 时只触发一次；listenter 代替默认接收者
	public boolean setTimer(long eventId, long elapse, Object oParam1, Object oParam2, long lParam, boolean oneShot,
			SGMultipleTimerListenter listenter)
	{
		// The flag here has the opposite sense to the overload above: oneShot true gives period 0.
		return add(eventId, elapse, oneShot ? 0 : elapse, oParam1, oParam2, lParam, listenter);
	}

	// 首次 firstDelay 后触发，之后每隔 period 触发
	public boolean setTimer(long eventId, long firstDelay, long period, Object oParam1, Object oParam2, long lParam)
	{
		return add(eventId, firstDelay, period, oParam1, oParam2, lParam, null);
	}

	private synchronized boolean add(long eventId, long delay, long period, Object oParam1, Object oParam2, long lParam,
			SGMultipleTimerListenter l)
	{
		final Timer t = new Timer();
		t.eventId = eventId;
		t.due = GetCurrTick() + delay;
		t.period = period;
		t.seq = ++seq;
		t.oParam1 = oParam1;
		t.oParam2 = oParam2;
		t.lParam = lParam;
		t.listenter = l;
		// When an eventId is reused, the old entry is also taken out of the queue, so it never
		// fires.
		final Timer old = timers.put(eventId, t);
		if (old != null)
		{
			queue.remove(old);
		}
		queue.add(t);
		// Wakes the dispatchers so that a new, earlier timer shortens their current wait.
		notifyAll();
		return true;
	}

	public synchronized boolean killTimer(long eventId)
	{
		final Timer t = timers.remove(eventId);
		if (t == null)
		{
			return false;
		}
		queue.remove(t);
		return true;
	}

	// 删除该 id 的定时器，以及高 32 位为该会话 id 的全部定时器
	public synchronized boolean killTimer(int id)
	{
		final boolean b = killTimer(id, false);
		// b is computed first, so both kills always run and the result is true if either removed
		// something.
		return killTimer((long)id) || b;
	}

	// bEvent 为 true 时按 eventId 删除，否则删除高 32 位为该会话 id 的全部定时器
	public synchronized boolean killTimer(long id, boolean bEvent)
	{
		if (bEvent)
		{
			return killTimer(id);
		}
		boolean b = false;
		for (Iterator<Timer> it = timers.values().iterator(); it.hasNext();)
		{
			final Timer t = it.next();
			// Matches on the unsigned high 32 bits; for example, id 5 matches eventId (5L << 32) |
			// 7.
			if ((t.eventId >>> 32) == id)
			{
				it.remove();
				queue.remove(t);
				b = true;
			}
		}
		return b;
	}

	// 当前时间（毫秒）
	public long GetCurrTick()
	{
		return System.currentTimeMillis();
	}

	private void dispatch(int gen)
	{
		while (true)
		{
			final Timer t;
			final SGMultipleTimerListenter l;
			synchronized (this)
			{
				if (gen != generation)
				{
					return;
				}
				final Timer first = queue.peek();
				// wait(0) blocks until notified, so an empty queue sleeps until add or endTimer
				// wakes it.
				final long wait = (first == null) ? 0 : first.due - GetCurrTick();
				if ((first == null) || (wait > 0))
				{
					try
					{
						wait(wait);
					}
					catch (InterruptedException e)
					{
						return;
					}
					continue;
				}
				t = queue.poll();
				if (t.period > 0)
				{
					// The next due time counts from now, not from the previous due time, so a late
					// dispatch pushes later firings back.
					t.due = GetCurrTick() + t.period;
					queue.add(t);
				}
				else
				{
					timers.remove(t.eventId);
				}
				// The per-timer listener takes precedence over the default, and both are read
				// while the lock is held.
				l = (t.listenter != null) ? t.listenter : listenter;
			}
			try
			{
				if (l != null)
				{
					// Runs outside the lock, so a callback may set or kill timers; a throwing
					// listener is logged and the thread goes on dispatching.
					l.timerEvent(t.eventId, t.oParam1, t.oParam2, t.lParam);
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}
}
