/*
 * Encodes and decodes text as UTF-8 and reverses byte order, using the JDK's reverseBytes for
 * primitive values.
 */
package com.mivino.util;

import java.nio.charset.StandardCharsets;

/**
 * 字符串与字节的转换，字节序反转
 */
public final class SGFunction
{
	private SGFunction()
	{
	}

	public static byte[] stringToBytes(String str)
	{
		return str.getBytes(StandardCharsets.UTF_8);
	}

	public static String bytesToString(byte[] b)
	{
		return new String(b, StandardCharsets.UTF_8);
	}

	public static byte[] bytesReverseOrder(byte[] b)
	{
		final byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; ++i)
		{
			// Fills a new array from the back; for example, {1,2,3} gives {3,2,1}, and the input
			// array is left as it was.
			r[i] = b[b.length - 1 - i];
		}
		return r;
	}

	public static short reverseShort(short s)
	{
		return Short.reverseBytes(s);
	}

	public static int reverseInt(int i)
	{
		return Integer.reverseBytes(i);
	}

	public static long reverseLong(long l)
	{
		return Long.reverseBytes(l);
	}

	public static float reverseFloat(float f)
	{
		// Swaps the raw bit pattern; for example, 1.0f, with bits 0x3F800000, becomes the float
		// whose bits are 0x0000803F.
		return Float.intBitsToFloat(Integer.reverseBytes(Float.floatToRawIntBits(f)));
	}

	public static double reverseDouble(double d)
	{
		return Double.longBitsToDouble(Long.reverseBytes(Double.doubleToRawLongBits(d)));
	}

	public static String intToString(int i)
	{
		return Integer.toString(i);
	}
}
