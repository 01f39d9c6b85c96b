/*
 * Holds a signed 64-bit long, set at construction and read back unchanged.
 */
package com.mivino.lang;

/**
 * 有符号 64 位整数
 */
public final class SGInt64
{
	private long value;

	public SGInt64()
	{
	}

	public SGInt64(long l)
	{
		value = l;
	}

	public long valueOfInt64()
	{
		return value;
	}
}
