/*
 * Subclasses supply threadRun and isCanInterruptByEnd. beginOneThread wraps each body in a Worker
 * that records its type and carries a volatile stop flag. A separate lock guards the list of
 * workers. endAllThread only sets the flag, interrupts the types allowed and joins, so a thread
 * body ends cooperatively by polling isThreadStop.
 */
package com.mivino.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 多线程管理
 *
 * 按类型启动工作线程，线程体为 threadRun；endAllThread 通知全部线程结束（isThreadStop），中断允许中断的类型，并等待全部线程结束。
 */
public abstract class SGMultipleThread
{
	// 线程及其类型
	private static final class Worker extends Thread
	{
		final int type;
		volatile boolean stop;

		Worker(Runnable r, String name, int type)
		{
			super(r, name);
			this.type = type;
		}
	}

	private final ArrayList<Worker> threads = new ArrayList<Worker>();

	// 线程体
	protected abstract int threadRun(Thread thread, int threadType, Object oParam, long lParam);

	// endAllThread 时是否可以中断该类型的线程
	protected abstract boolean isCanInterruptByEnd(int threadType);

	public boolean beginOneThread(final int type, String name, final Object oParam, final long lParam)
	{
		final Worker w = new Worker(new Runnable()
		{
			public void run()
			{
				// threadRun's return value is discarded.
				threadRun(Thread.currentThread(), type, oParam, lParam);
			}
		}, name, type);
		try
		{
			// A worker is listed only after it starts, so a failed start leaves nothing to count
			// or join.
			w.start();
		}
		catch (Throwable e)
		{
			return false;
		}
		synchronized (threads)
		{
			threads.add(w);
		}
		return true;
	}

	// 返回启动的线程数
	public int beginSomeThread(int type, int count, String namePrefix, Object oParam, long lParam)
	{
		int n = 0;
		for (int i = 0; i < count; ++i)
		{
			if (beginOneThread(type, namePrefix + i, oParam, lParam))
			{
				++n;
			}
		}
		return n;
	}

	// 尚未结束的线程数
	public int getThreadCount(int type)
	{
		return count(type, true);
	}

	public int getThreadCount()
	{
		return count(0, false);
	}

	private int count(int type, boolean byType)
	{
		int n = 0;
		synchronized (threads)
		{
			for (Iterator<Worker> it = threads.iterator(); it.hasNext();)
			{
				final Worker w = it.next();
				// Counting also removes dead workers from the list.
				if (!w.isAlive())
				{
					it.remove();
				}
				else if (!byType || (w.type == type))
				{
					++n;
				}
			}
		}
		return n;
	}

	// endAllThread 已要求该线程结束
	public boolean isThreadStop(Thread thread)
	{
		return (thread instanceof Worker) && ((Worker)thread).stop;
	}

	public void endAllThread()
	{
		final ArrayList<Worker> all;
		synchronized (threads)
		{
			// Copying and clearing under the lock, then signalling and joining outside it, keeps
			// the lock free while the threads wind down.
			all = new ArrayList<Worker>(threads);
			threads.clear();
		}
		for (Worker w : all)
		{
			w.stop = true;
			if (isCanInterruptByEnd(w.type))
			{
				w.interrupt();
			}
		}
		for (Worker w : all)
		{
			// Skips the calling thread, so a worker can call endAllThread without waiting on
			// itself forever.
			if (w == Thread.currentThread())
			{
				continue;
			}
			try
			{
				w.join();
			}
			catch (InterruptedException e)
			{
				// Restores the caller's interrupt flag and gives up joining the remaining workers.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
