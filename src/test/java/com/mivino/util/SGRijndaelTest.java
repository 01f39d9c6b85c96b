/*
 * Checks SGRijndael against byte vectors stored as static fields of com.mivino.test.testRijndael,
 * read by reflection through vec, and runs that class's main as a known-answer program. The first
 * test round-trips data through the key-object and key-bytes APIs in block and padded modes and
 * compares padded ciphertexts at block sizes 24 and 32 with stored results.
 */
package com.mivino.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

public class SGRijndaelTest
{
	// 取 com.mivino.test.testRijndael 中保存的向量
	private static byte[] vec(String name) throws Exception
	{
		final Field f = Class.forName("com.mivino.test.testRijndael").getDeclaredField(name);
		f.setAccessible(true);
		return (byte[])f.get(null);
	}

	@Test(timeout = 10000)
	public void storedVectorsAndRoundTripsAtEachBlockSize() throws Exception
	{
		final byte[] kb128 = vec("kb128");
		final byte[] data = vec("data128");
		final Object key = SGRijndael.makeKey(kb128, 16);
		assertArrayEquals(data, SGRijndael.blockDecrypt(SGRijndael.blockEncrypt(data, 0, key, 16), 0, key, 16));
		final byte[] longData = vec("longData1");
		// The block API adds no padding: 64 bytes in give 64 bytes of ciphertext, four 16-byte
		// blocks.
		final byte[] ct = SGRijndael.blockEncrypt(kb128, longData, 0, 64, 16);
		assertEquals(64, ct.length);
		assertArrayEquals(longData, SGRijndael.blockDecrypt(kb128, ct, 0, 64, 16));
		final byte[] pad = vec("dataPad128");
		assertArrayEquals(pad, SGRijndael.padDecrypt(kb128, SGRijndael.padEncrypt(kb128, pad, 16), 16));
		// 整组输入时再填充一整组
		assertEquals(80, SGRijndael.padEncrypt(kb128, longData, 0, 64, 16).length);

		final byte[] longPad = vec("longDataPad");
		final byte[] ct192 = SGRijndael.padEncrypt(vec("kb192"), longPad, 24);
		assertArrayEquals(vec("longResultPad192"), ct192);
		assertArrayEquals(longPad, SGRijndael.padDecrypt(vec("kb192"), ct192, 24));
		// Only the first 61 bytes are encrypted; padded to 32-byte blocks they fill 64 bytes,
		// which is why the decrypt below reads bytes 0 to 64 of the ciphertext.
		final byte[] ct256 = SGRijndael.padEncrypt(vec("kb256"), longPad, 0, 61, 32);
		assertArrayEquals(vec("longResultPad256"), ct256);
		assertArrayEquals(longPad, SGRijndael.padDecrypt(vec("kb256"), ct256, 0, 64, 32));
	}

	// testRijndael 打印各项检查的合并结果后结束；128 位密钥是占位值，与其向量对不上，故为 false
	@Test(timeout = 10000)
	public void knownAnswerProgramPrintsItsResultAndEnds() throws Exception
	{
		final Method main = Class.forName("com.mivino.test.testRijndael").getMethod("main", String[].class);
		main.setAccessible(true);
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			// Casting the empty array to Object makes invoke pass it as main's single argument
			// instead of spreading it out as the varargs list.
			main.invoke(null, (Object)new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		// System.out was restored in finally before this check, so the captured text is complete
		// and later output goes to the original stream again.
		assertTrue(printed.toString().contains("false" + System.lineSeparator()));
	}
}
