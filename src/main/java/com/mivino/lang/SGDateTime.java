/*
 * Stores a moment as epoch milliseconds, serialized as one long, and reads hour, minute and second
 * from it in the default time zone.
 */
package com.mivino.lang;

import java.util.Calendar;

/**
 * 日期时间（自 1970-01-01 UTC 起的毫秒数，按本地时区取时分秒）
 */
public class SGDateTime implements SGStreamObject
{
	private long time;

	public SGDateTime()
	{
	}

	public SGDateTime(long time)
	{
		this.time = time;
	}

	public static long getNowDateTime()
	{
		return System.currentTimeMillis();
	}

	private int get(int field)
	{
		// A fresh Calendar on each call, so the getters share no state and use the time zone in
		// force then.
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(field);
	}

	public int getHourOfDay()
	{
		return get(Calendar.HOUR_OF_DAY);
	}

	public int getMinute()
	{
		return get(Calendar.MINUTE);
	}

	public int getSecond()
	{
		return get(Calendar.SECOND);
	}

	public void serializeTo(SGByteStream os)
	{
		os.writeLong(time);
	}

	public void serializeFrom(SGByteStream is)
	{
		time = is.readLong();
	}
}
