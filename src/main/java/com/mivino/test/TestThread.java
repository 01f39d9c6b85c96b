/*
 * Starts THREADCOUNT threads through the inherited beginSomeThread; threadRun prints the given
 * thread's name and returns 0, isCanInterruptByEnd returns false for every type, and the endless
 * loop keeps main from returning.
 */
package com.mivino.test;

import com.mivino.util.SGMultipleThread;

public class TestThread extends SGMultipleThread
{
	private static final int THREADCOUNT = 3000;
	public static void main(String[] arg)
	{
		TestThread test = new TestThread();
		test.beginSomeThread(0, THREADCOUNT, "Thread", 0, 0);
		while(true);
	}
	@Override
	protected boolean isCanInterruptByEnd(int threadType)
	{
		return false;
	}

	@Override
	protected int threadRun(Thread thread, int threadType, Object oParam,
			long lParam)
	{
		System.out.println("正在运行 :" + thread.getName());
		return 0;
	}

}
