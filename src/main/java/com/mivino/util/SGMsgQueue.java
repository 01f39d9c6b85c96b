/*
 * A single monitor guards the list: posters append and notifyAll, and getMsg waits while the list
 * is empty. The QUIT sentinel is one shared instance matched by identity, and each copy ends
 * exactly one getter, so postQuitMsg(n) stops n waiting workers.
 */
package com.mivino.util;

import java.util.LinkedList;

/**
 * 消息队列
 *
 * 按投递顺序取出消息；getMsg 在队列为空时等待，取到退出消息时返回 false。
 */
public class SGMsgQueue
{
	private final LinkedList<SGMsg> msgs = new LinkedList<SGMsg>();

	// 退出消息
	private static final SGMsg QUIT = new SGMsg();

	public synchronized boolean postMsg(int message, Object oParam, long lParam)
	{
		final SGMsg msg = new SGMsg();
		msg.message = message;
		msg.oParam = oParam;
		msg.lParam = lParam;
		msgs.add(msg);
		notifyAll();
		return true;
	}

	// 每个工作线程一条退出消息
	public synchronized void postQuitMsg(int count)
	{
		for (int i = 0; i < count; ++i)
		{
			msgs.add(QUIT);
		}
		notifyAll();
	}

	public void postQuitMsg()
	{
		postQuitMsg(1);
	}

	public synchronized boolean getMsg(SGMsg msg)
	{
		while (msgs.isEmpty())
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				// An interrupt also yields false, so a caller cannot tell it from a quit message.
				return false;
			}
		}
		final SGMsg m = msgs.removeFirst();
		if (m == QUIT)
		{
			return false;
		}
		// The fields are copied into the caller's object, so one SGMsg can be reused for every
		// call.
		msg.message = m.message;
		msg.oParam = m.oParam;
		msg.lParam = m.lParam;
		return true;
	}

	public synchronized int getMsgCount()
	{
		return msgs.size();
	}
}
