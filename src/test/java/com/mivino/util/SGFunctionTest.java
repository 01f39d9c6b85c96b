/*
 * Checks SGFunction's string and byte conversions and its byte-order reversal of arrays and of
 * each primitive type, using fixed values whose reversed forms can be read directly.
 */
package com.mivino.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SGFunctionTest
{
	@Test(timeout = 5000)
	public void stringBytesAndByteOrder()
	{
		final String str = "可以问一下单位里管计划生育的同志";
		assertEquals(str, SGFunction.bytesToString(SGFunction.stringToBytes(str)));
		assertEquals("0123abcd", SGFunction.bytesToString("0123abcd".getBytes(StandardCharsets.US_ASCII)));
		assertArrayEquals(new byte[] {3, 2, 1}, SGFunction.bytesReverseOrder(new byte[] {1, 2, 3}));
		assertEquals(0x3412, SGFunction.reverseShort((short)0x1234));
		assertEquals(0x78563412, SGFunction.reverseInt(0x12345678));
		assertEquals(0x8877665544332211L, SGFunction.reverseLong(0x1122334455667788L));
		final float f = 305419896f;
		// Raw bits are compared because the byte-reversed pattern is arbitrary; floatToRawIntBits
		// keeps it exact, whereas floatToIntBits would fold any NaN pattern into a single value.
		assertEquals(Integer.reverseBytes(Float.floatToIntBits(f)), Float.floatToRawIntBits(SGFunction.reverseFloat(f)));
		assertEquals(f, SGFunction.reverseFloat(SGFunction.reverseFloat(f)), 0);
		final double d = 1.5;
		// 1.5 has the bits 0x3FF8000000000000, and reversing the eight bytes gives
		// 0x000000000000F83F.
		assertEquals(0xF83FL, Double.doubleToRawLongBits(SGFunction.reverseDouble(d)));
		assertEquals("305419896", SGFunction.intToString(0x12345678));
	}
}
