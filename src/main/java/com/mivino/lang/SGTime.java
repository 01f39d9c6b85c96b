/*
 * Holds a time as hour, minute and second bytes plus a millisecond short; serializeTo and
 * serializeFrom use the same field order, so they must change together.
 */
package com.mivino.lang;

/**
 * 时间：时、分、秒、毫秒
 */
public class SGTime implements SGStreamObject
{
	private byte hour;
	private byte minute;
	private byte second;
	private short millisecond;

	public SGTime()
	{
	}

	public void serializeTo(SGByteStream os)
	{
		os.writeByte(hour);
		os.writeByte(minute);
		os.writeByte(second);
		os.writeShort(millisecond);
	}

	public void serializeFrom(SGByteStream is)
	{
		hour = is.readByte();
		minute = is.readByte();
		second = is.readByte();
		millisecond = is.readShort();
	}
}
