/*
 * Wraps one byte read as unsigned: it is stored and serialized as the raw byte, but returned and
 * printed as a short in 0..255.
 */
package com.mivino.lang;

/**
 * 无符号 8 位整数
 */
public final class SGUByte implements SGStreamObject
{
	private byte value;

	public SGUByte()
	{
	}

	public SGUByte(byte b)
	{
		value = b;
	}

	public static short byte2UByte(byte b)
	{
		// Masking with 0xFF maps byte -1 to 255 and -128 to 128.
		return (short)(b & 0xFF);
	}

	public short valueOfUByte()
	{
		return byte2UByte(value);
	}

	public byte valueOfByte()
	{
		return value;
	}

	public void serializeTo(SGByteStream os)
	{
		os.writeByte(value);
	}

	public void serializeFrom(SGByteStream is)
	{
		value = is.readByte();
	}

	@Override
	public String toString()
	{
		return String.valueOf(valueOfUByte());
	}
}
