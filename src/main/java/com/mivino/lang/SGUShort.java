/*
 * Wraps a short read as unsigned 16-bit: stored and serialized as the raw short, returned and
 * printed as an int in 0..65535.
 */
package com.mivino.lang;

/**
 * 无符号 16 位整数
 */
public final class SGUShort implements SGStreamObject
{
	private short value;

	public SGUShort()
	{
	}

	public SGUShort(short s)
	{
		value = s;
	}

	public static int short2UShort(short s)
	{
		// Masking with 0xFFFF maps -1 to 65535 and -32768 to 32768.
		return s & 0xFFFF;
	}

	public int valueOfUShort()
	{
		return short2UShort(value);
	}

	public short valueOfShort()
	{
		return value;
	}

	public void serializeTo(SGByteStream os)
	{
		os.writeShort(value);
	}

	public void serializeFrom(SGByteStream is)
	{
		value = is.readShort();
	}

	@Override
	public String toString()
	{
		return String.valueOf(valueOfUShort());
	}
}
