/*
 * Checks that values written through SGMemoryStream read back unchanged through SGByteStream,
 * which wraps a byte range of the writer's array. Each writer comes from newStream, and each
 * reader covers bytes 0 to tell() of that writer's data. The tests cover scalars, strings, packed
 * flags and lists of stream objects. They also cover growth past the first buffer, the byte count
 * of each length code, and objects whose length prefix lets a reader skip or stop short of fields.
 * The last test loads a second copy of the stream class with assertions on.
 */
package com.mivino.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class SGMemoryStreamTest
{
	/**
	 * One int per element: the smallest stream object SGSerializableList can hold, so a list round
	 * trip can be checked by value.
	 */
	public static class Item implements SGStreamObject
	{
		int v;

		public void serializeTo(SGByteStream os)
		{
			os.writeInt(v);
		}

		public void serializeFrom(SGByteStream is)
		{
			v = is.readInt();
		}
	}

	// 写入两个字段，读取方只认第一个
	static class Versioned implements SGStreamObjectEx
	{
		int a;
		int b;
		/**
		 * Chooses whether serializeFrom reads b, so one class can act as an older reader (false)
		 * or a newer one (true) of the same two-int data.
		 */
		boolean readB;

		public void serializeTo(SGByteStream os)
		{
			os.writeInt(a);
			os.writeInt(b);
		}

		public void serializeFrom(SGByteStream is)
		{
			a = is.readInt();
			if (readB)
			{
				b = is.readInt();
			}
		}
	}

	/**
	 * init() runs before any write on every writer in these tests.
	 */
	private static SGMemoryStream newStream()
	{
		final SGMemoryStream os = new SGMemoryStream();
		os.init();
		return os;
	}

	@Test(timeout = 5000)
	public void valuesStringsObjectsAndListsReadBackEqual() throws IOException
	{
		final SGMemoryStream os = newStream();
		os.writeInt(0x01020304);
		os.writeUByte((short)200);
		os.writeUShortEx(new SGUShort((short)0xFFFF));
		os.writeUInt(0xF0000000L);
		os.writeLong(-2L);
		os.writeBool(true);
		os.writeDouble(1.5);
		os.writeString("可以 abc");
		os.writeString("fixed", true);
		os.writeUByteEx(new SGUByte((byte)0xFF));
		os.WriteBoolArray(true, false, true, false, false, false, false, false);
		final SGSerializableList<Item> list = new SGSerializableList<Item>(Item.class);
		for (int i = 1; i <= 2; ++i)
		{
			final Item it = new Item();
			it.v = i * 7;
			list.add(it);
		}
		os.writeStreamObject(list);

		final byte[] b = os.getData();
		// 0x01020304 begins with 0x04 and has 0x01 at index 3, so ints are stored low byte first.
		assertEquals(4, b[0]);
		assertEquals(1, b[3]);
		// The reader covers exactly the tell() bytes written; every reader here passes true as the
		// last argument, while the writer at the end of this class passes false.
		final SGByteStream is = new SGByteStream(b, 0, os.tell(), true);
		assertEquals(0x01020304, is.readInt());
		assertEquals(200, is.readUByte());
		assertEquals(65535, is.readUShort());
		// readUIntEx yields the 32 bits as a signed int, so masking with 0xFFFFFFFFL turns
		// -268435456 back into 0xF0000000.
		assertEquals(0xF0000000L, is.readUIntEx().valueOfInt() & 0xFFFFFFFFL);
		assertEquals(-2L, is.readLong());
		assertTrue(is.readBool());
		assertEquals(1.5, is.readDouble(), 0);
		assertEquals("可以 abc", is.readString());
		assertEquals("fixed", is.readString(true));
		assertEquals(255, is.readUByteEx().valueOfUByte());
		// Each holder starts opposite to the flag written (true, false, true), so the assertion
		// shows all three were overwritten from the packed flags.
		final boolean[] f0 = {false}, f1 = {true}, f2 = {false};
		is.readBool(f0, f1, f2);
		assertTrue(f0[0] && !f1[0] && f2[0]);
		final SGSerializableList<Item> back = new SGSerializableList<Item>(Item.class);
		is.readStreamObject(back);
		assertEquals(2, back.size());
		assertEquals(14, back.get(1).v);
		// Zero unused bytes shows the reads used up every byte that was written, with nothing left
		// over.
		assertEquals(0, is.getUnusedBufSize());
	}

	@Test(timeout = 5000)
	public void growsPastItsFirstBufferAndKeepsAReservedHeader()
	{
		final SGMemoryStream os = newStream();
		// Reserves two bytes at the front, filled at the next step with the total length 2 + 5000
		// = 5002 once it is known.
		os.skip(2);
		// 5000 bytes is more than the first buffer holds, so the write must grow it; the 9 in the
		// last byte shows the tail survived the growth.
		final byte[] payload = new byte[5000];
		payload[4999] = 9;
		os.writeBytes(payload, 0, payload.length);
		SGMemoryStream.writeUShort(os.getData(), 0, os.tell());

		final SGMemoryStream is = new SGMemoryStream(os.getData(), 0, os.tell(), true);
		assertEquals(5002, is.readUShort());
		final byte[] back = new byte[5000];
		is.readBytes(back, 0, back.length);
		assertEquals(9, back[4999]);
	}

	@Test(timeout = 5000)
	public void lengthCodeSizesAndBadFirstByte()
	{
		// Each pair is the largest value of one code size and the smallest of the next, so size
		// rises by one byte per 7 bits: 0x7F needs 7 bits (1 byte), 0x80 needs 8 (2), and
		// 0x10000000 needs 29 (5).
		final int[] lens = {0x7F, 0x80, 0x3FFF, 0x4000, 0x1FFFFF, 0x200000, 0xFFFFFFF, 0x10000000};
		final int[] sizes = {1, 2, 2, 3, 3, 4, 4, 5};
		for (int i = 0; i < lens.length; ++i)
		{
			final SGMemoryStream os = newStream();
			os.writeLength(lens[i]);
			assertEquals(sizes[i], os.tell());
			try
			{
				assertEquals(lens[i], new SGByteStream(os.getData(), 0, os.tell(), true).readLength());
			}
			catch (IOException e)
			{
				fail(e.toString());
			}
		}
		try
		{
			// A first byte of 0xF1 is rejected with an IOException even though four more bytes
			// follow.
			new SGByteStream(new byte[] {(byte)0xF1, 0, 0, 0, 0}, 0, 5, true).readLength();
			fail();
		}
		catch (IOException e)
		{
		}
	}

	@Test(timeout = 5000)
	public void extendedObjectCarriesItsLengthAndSkipsUnreadFields()
	{
		final Versioned v = new Versioned();
		v.a = 1;
		v.b = 2;
		final SGMemoryStream os = newStream();
		os.writeStreamObject(v);
		os.writeInt(3);
		// The object starts with a 4-byte length that counts itself: 4 + a (4) + b (4) = 12.
		assertEquals(12, SGByteStream.readInt(os.getData(), 0));

		final SGByteStream is = new SGByteStream(os.getData(), 0, os.tell(), true);
		final Versioned old = new Versioned();
		// This reader takes only a, and readStreamObject skips the rest using the length, so the
		// next readInt gets the 3 written after the object.
		is.readStreamObject(old);
		assertEquals(1, old.a);
		assertEquals(3, is.readInt());

		// 新版读取方多读的字段止于对象的长度: 得 0，后面的数据不受影响
		final SGMemoryStream older = newStream();
		// Hand-built data from an older writer: a length of 8 covers only itself and a, and the 3
		// after it is separate data.
		older.writeUInt(8);
		older.writeInt(1);
		older.writeInt(3);
		final SGByteStream in = new SGByteStream(older.getData(), 0, older.tell(), true);
		final Versioned newer = new Versioned();
		newer.readB = true;
		in.readStreamObject(newer);
		assertEquals(0, newer.b);
		assertEquals(3, in.readInt());
		// Reading past the end gives 0, and tell() stays at 12 (object 8 + int 4), so the
		// over-read does not move the position.
		assertEquals(0, in.readInt());
		assertEquals(12, in.tell());
	}

	// 开启断言时，读、写两种流都能创建和使用
	@Test(timeout = 5000)
	public void bothKindsOfStreamWorkWithAssertionsOn() throws Exception
	{
		// A null parent makes this loader load its own copy of SGByteStream from the same
		// location, so its default assertion status applies; that copy is a different class from
		// the compiled one, so it is used by reflection.
		final ClassLoader loader = new URLClassLoader(new URL[] {SGByteStream.class.getProtectionDomain().getCodeSource().getLocation()}, null);
		loader.setDefaultAssertionStatus(true);
		final Class<?> c = loader.loadClass(SGByteStream.class.getName());
		// A writer over a 4-byte array (last argument false); the reader below wraps the same data
		// with true and must give back 7.
		final Object os = c.getConstructor(byte[].class, int.class, int.class, boolean.class).newInstance(new byte[4], 0, 4, false);
		c.getMethod("writeInt", int.class).invoke(os, 7);
		final Object is = c.getConstructor(byte[].class, int.class, int.class, boolean.class).newInstance(c.getMethod("getData").invoke(os), 0, 4, true);
		assertEquals(7, c.getMethod("readInt").invoke(is));
	}
}
