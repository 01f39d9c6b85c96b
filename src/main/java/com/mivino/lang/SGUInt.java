/*
 * Wraps an int read as unsigned 32-bit; int2UInt widens it to a long, so -1 becomes 4294967295,
 * while serialization keeps the raw int.
 */
package com.mivino.lang;

/**
 * 无符号 32 位整数
 */
public final class SGUInt implements SGStreamObject
{
	private int value;

	public SGUInt(int i)
	{
		value = i;
	}

	public static long int2UInt(int i)
	{
		return i & 0xFFFFFFFFL;
	}

	public int valueOfInt()
	{
		return value;
	}

	public void serializeTo(SGByteStream os)
	{
		os.writeInt(value);
	}

	public void serializeFrom(SGByteStream is)
	{
		value = is.readInt();
	}
}
