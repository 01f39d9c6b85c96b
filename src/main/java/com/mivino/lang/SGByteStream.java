/*
 * Reads and writes little-endian binary values and serialized objects through a cursor over a
 * slice of a byte array. The stream is in either loading (read) or storing (write) mode, set once
 * by init. Every stream read, write, seek and skip goes through copyBuffer, which checks the move
 * against buflen and advances curpos; out-of-range moves are dropped silently. Strings and sizes
 * use a one-to-five-byte big-endian variable length prefix, while SGStreamObjectEx objects are
 * framed by a 4-byte byte count that lets a reader skip bytes it does not consume. Static helpers
 * encode and decode the same formats directly at an array offset.
 */
package com.mivino.lang;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 二进制数据的字节流
 *
 * 用于二进制数据的读取和写入。
 */
public class SGByteStream
{
	//
	// 构造
	//
	SGByteStream()
	{
	}
	
	/**
	 * Creates a stream over len bytes of b starting at offset; load true means reading. A storing
	 * stream may be given a null b, in which case writes only advance the cursor, so tell()
	 * afterwards gives the serialized size.
	 */
	public SGByteStream(byte[] b, int offset, int len, boolean load)
	{
		init(b, offset, len, load);
	}
	/**
	 * Resets the cursor to 0, so curpos, buflen and seek targets are all relative to offset, not
	 * to the start of b. The assert requires a non-negative length, and a real buffer when
	 * reading.
	 */
	void init(byte[] b, int offset, int len, boolean load)
	{
		assert((len >= 0) && ((b != null) || (!load)));
		streambuf = b;
		streamoff = offset;
		curpos = 0;
		buflen = len;
		this.load = load;
	}

	//
	// 属性
	//

	// 字节流缓冲区
	public final byte[] getData()
	{
		return streambuf;
	}

	// 偏移量
	public final int getOffset()
	{
		return streamoff;
	}

	// 是否读取
	public final boolean isLoading()
	{
		return load;
	}

	// 是否存储
	public final boolean isStoring()
	{
		return (!load);
	}

	// 检查缓冲区
	protected void checkBuffer(int lNewPos, int lSize) throws IOException
	{
		// Accepts a span only if it starts at or after 0 and ends at or before buflen; with buflen
		// 10, position 8 with size 2 passes and size 3 fails. A size of 0 at position buflen
		// passes, which lets seek reach the very end.
		if ((lNewPos >= 0) && (lNewPos + lSize <= buflen))
		{
		}
		else
		{
			throw new IOException( (load ? "ERROR_READ_BUF" : "ERROR_WRITE_BUF") );
		}
	}
	
	// 复制缓冲区
	protected void copyBuffer(int lOffset, int lSize, byte[] b, int offset)
	{
		// lOffset is relative to the current cursor, so seek and skip reuse this path with size 0
		// and a null array to move without copying.
		final int lNewPos = curpos + lOffset;
		// A failed range check is swallowed: the cursor stays put and nothing is copied. The read
		// helpers allocate fresh zeroed arrays, so a value read past the end comes back as 0.
		try{checkBuffer(lNewPos, lSize);}catch(IOException e){return;}

		// The cursor advances even when b is null, which is how seek and skip reposition.
		curpos = lNewPos + lSize;

		if (b == null)
		{
			return;
		}

		if (load)
		{
			System.arraycopy(streambuf, streamoff + lNewPos, b, offset, lSize);
		}
		else
		{
			// With no backing array a storing stream only counts bytes.
			if (streambuf != null)
			{
				System.arraycopy(b, offset, streambuf, streamoff + lNewPos, lSize);
			}
		}
	}

	// 读取字节
	public final void readBytes(byte[] b, int offset, int lSize)
	{
		assert(load && (b != null));
		// A zero-length read returns before the range check and leaves the cursor alone.
		if (lSize == 0)
		{
			return;
		}
		copyBuffer(0, lSize, b, offset);
	}

	// 写入字节
	public final void writeBytes(byte[] b, int offset, int lSize)
	{
		assert((!load) && (b != null));
		if (0 == lSize)
		{
			return;
		}
		copyBuffer(0, lSize, b, offset);
	}

	// 设置读写位置
	public final int seek(int lNewPos)
	{
		// Returns the previous position so a caller can go back to it; a target outside 0..buflen
		// is ignored and the cursor stays where it was.
		final int lOldPos = curpos;
		copyBuffer(lNewPos - curpos, 0, null, 0);
		return lOldPos;
	}

	// 跳过字段
	public final void skip(int lOffset)
	{
		// Moves without copying, backwards for a negative offset; in storing mode the skipped
		// bytes keep what the array already held, which writeStreamObjectEx uses to reserve room
		// for its count.
		copyBuffer(lOffset, 0, null, 0);
	}

	// 返回当前读写位置
	public final int tell()
	{
		return curpos;
	}

	public final int getUnusedBufSize()
	{
		// Bytes left before the limit; when buflen is Integer.MAX_VALUE, as in the static object
		// helpers, this follows the limit, not the array size.
		return buflen - curpos;
	}

	public String readString(boolean bFixedLen)
	{
		int lLen = 0;
		String str = null;
		try
		{
			// bFixedLen selects a 4-byte little-endian int prefix; otherwise the variable length
			// prefix decoded by readLength is used.
			lLen = bFixedLen ? readInt() : readLength();
			// buflen may exceed the real array, since the static helpers pass Integer.MAX_VALUE,
			// so the length is also checked against the bytes actually left in streambuf before
			// allocating.
			if ((lLen < 0) || ((streambuf != null) && (lLen > streambuf.length - streamoff - curpos)))
			{
				throw new IOException("ERROR_READ_BUF");
			}
			checkBuffer(curpos, lLen);
		}
		catch(IOException e)
		{
			// On a bad or unreadable prefix the string becomes empty; the prefix bytes stay
			// consumed and the payload they announced is not skipped.
			lLen = 0;
		}
		// With lLen 0, readBytes returns at once and the result is the empty string.
		final byte[] buf = new byte[lLen];
		readBytes(buf, 0, lLen);
		try
		{
			str = new String(buf, "UTF8");
		}catch(UnsupportedEncodingException e){}
		return str;
	}
	
	public String readString()
	{
		return readString(false);
	}

	public void writeString(String str, boolean bFixedLen)
	{
		byte[] b = null;
		try
		{
			// The prefix counts UTF-8 bytes, not chars: "é" encodes to 2 bytes, so the prefix
			// holds 2.
			b = str.getBytes("UTF8");
		}catch(UnsupportedEncodingException e){}
		if (bFixedLen)
		{
			writeInt(b.length);
		}
		else
		{
			writeLength(b.length);
		}
		// An empty string writes only its prefix.
		if (b.length != 0)
		{
			writeBytes(b, 0, b.length);
		}
	}
	public void writeString(String str)
	{
		writeString(str, false);
	}
	
	/**
	 * The top bits of the first byte choose how many bytes follow, and the value is stored high
	 * byte first, unlike the little-endian fixed-width fields.
	 */
	public int readLength()
			throws IOException
	{
		final byte[] lenBytes = new byte[5];
		readBytes(lenBytes, 0, 1);
		// Java bytes are signed, so adding 256 maps 0x80..0xFF back to 128..255.
		int len0 = lenBytes[0];
		if (len0 < 0)
		{
			len0 += 256;
		}
		// 0x00..0x7F: the byte is the value itself.
		if (len0 <= 0x7F)
		{
			return len0;
		}
		// 0x80..0xBF: the low 6 bits plus one more byte, 14 bits in all. For example 0x81 0x2C
		// gives (1 << 8) + 44 = 300.
		if (len0 <= 0xBF)
		{
			readBytes(lenBytes, 1, 1);
			int len1 = lenBytes[1];
			if (len1 < 0)
			{
				len1 += 256;
			}
			int len = 0;
			len = len0 & 0x3F;
			len <<= 8;
			len += len1;
			return len;
		}
		// 0xC0..0xDF: the low 5 bits plus two bytes, up to 0x1FFFFF.
		if (len0 <= 0xDF)
		{
			readBytes(lenBytes, 1, 2);
			int len1 = lenBytes[1];
			if (len1 < 0)
			{
				len1 += 256;
			}
			int len2 = lenBytes[2];
			if (len2 < 0)
			{
				len2 += 256;
			}
			int len = 0;
			len = len0 & 0x1F;
			len <<= 8;
			len += len1;
			len <<= 8;
			len += len2;
			return len;
		}
		// 0xE0..0xEF: the low 4 bits plus three bytes, up to 0xFFFFFFF.
		if (len0 <= 0xEF)
		{
			readBytes(lenBytes, 1, 3);
			int len1 = lenBytes[1];
			if (len1 < 0)
			{
				len1 += 256;
			}
			int len2 = lenBytes[2];
			if (len2 < 0)
			{
				len2 += 256;
			}
			int len3 = lenBytes[3];
			if (len3 < 0)
			{
				len3 += 256;
			}
			int len = 0;
			len = len0 & 0xF;
			len <<= 8;
			len += len1;
			len <<= 8;
			len += len2;
			len <<= 8;
			len += len3;
			return len;
		}
		// 0xF0: the first byte carries no value bits and the next four bytes hold the full 32-bit
		// value, which comes out negative if its top bit is set.
		if (len0 == 0xF0)
		{
			readBytes(lenBytes, 1, 4);
			int len1 = lenBytes[1];
			if (len1 < 0)
			{
				len1 += 256;
			}
			int len2 = lenBytes[2];
			if (len2 < 0)
			{
				len2 += 256;
			}
			int len3 = lenBytes[3];
			if (len3 < 0)
			{
				len3 += 256;
			}
			int len4 = lenBytes[4];
			if (len4 < 0)
			{
				len4 += 256;
			}
			int len = len1;
			len <<= 8;
			len += len2;
			len <<= 8;
			len += len3;
			len <<= 8;
			len += len4;
			return len;
		}
		// First bytes 0xF1..0xFF are not a valid prefix and throw; readString turns that into an
		// empty string.
		throw new IOException("ERROR_READ_BUF");
	}

	/**
	 * Mirror of readLength that picks the shortest form and returns the number of bytes written,
	 * the same count GetLengthSBC gives. For example 300 is above 0x7F and at most 0x3FFF, so it
	 * writes 0x81 then 0x2C.
	 */
	public int writeLength(int len)
	{
		int count = 0;
		final byte[] lenBytes = new byte[5];
		if (len <= 0x7F)
		{
			lenBytes[count++] = (byte)len;
		}
		else if (len <= 0x3FFF)
		{
			// Here len fits in 14 bits, so the high byte is at most 0x3F and adding 0x80 sets the
			// tag without touching value bits.
			lenBytes[count++] = (byte)(((len&0xFF00) >>> 8) + 0x80);
			lenBytes[count++] = (byte)(len&0xFF);
		}
		else if (len <= 0x1FFFFF)
		{
			lenBytes[count++] = (byte)(((len&0xFF0000) >>> 16) + 0xC0);
			lenBytes[count++] = (byte)((len&0xFF00) >>> 8);
			lenBytes[count++] = (byte)(len&0xFF);
		}
		else if (len <= 0xFFFFFFF)
		{
			// len is at most 0xFFFFFFF here, so the top byte is at most 0x0F and adding 0xE0 only
			// sets the tag.
			lenBytes[count++] = (byte)(((len&0xFF000000) >>> 24) + 0xE0);
			lenBytes[count++] = (byte)((len&0xFF0000) >>> 16);
			lenBytes[count++] = (byte)((len&0xFF00) >>> 8);
			lenBytes[count++] = (byte)(len&0xFF);
		}
		else
		{
			// Only values above 0xFFFFFFF reach here; they get a bare 0xF0 tag followed by all
			// four bytes.
			lenBytes[count++] = (byte)0xF0;
			lenBytes[count++] = (byte)((len&0xFF000000) >>> 24);
			lenBytes[count++] = (byte)((len&0xFF0000) >>> 16);
			lenBytes[count++] = (byte)((len&0xFF00) >>> 8);
			lenBytes[count++] = (byte)(len&0xFF);
		}
		// The prefix goes out in one call, so a prefix that does not fit is dropped as a whole
		// rather than half-written.
		writeBytes(lenBytes, 0, count);
		return count;
	}
	
	//
	// 静态函数
	//

	// 读取流对象
	public static final int readStreamObject(byte[] b, int offset, SGStreamObject so)
	{
		// The limit is Integer.MAX_VALUE, so only the array length bounds the reads; tell() counts
		// the bytes the object consumed, and the result is the offset just past them.
		SGByteStream is = new SGByteStream(b, offset, Integer.MAX_VALUE, true);
		so.serializeFrom(is);
		offset += is.tell();
		return offset;
	}
	// 读取基本数据结构
	public static final byte readByte(byte[] b, int offset)
	{
		return b[offset];
	}
	public static final short readUByte(byte[] b, int offset)
	{
		return SGUByte.byte2UByte(b[offset]);
	}
	public static final SGUByte readUByteEx(byte[] b, int offset)
	{
		return new SGUByte(b[offset]);
	}
	public static final boolean readBool(byte[] b, int offset)
	{
		return (b[offset] != 0);
	}
	public static final short readShort(byte[] b, int offset)
	{
		// Little-endian, with the byte at offset as the low byte. The high byte stays signed so
		// the short keeps its sign: bytes 0xFE 0xFF give -2.
		return (short)( (b[offset+1]<<8) | (b[offset+0]&0xff) );
	}
	public static final int readUShort(byte[] b, int offset)
	{
		return SGUShort.short2UShort(readShort(b, offset));
	}
	public static final SGUShort readUShortEx(byte[] b, int offset)
	{
		return new SGUShort(readShort(b, offset));
	}
	public static final char readChar(byte[] b, int offset)
	{
		// Same layout as readShort; the cast to char drops the sign-extended upper bits.
		return (char)( (b[offset+1]<<8) | (b[offset+0]&0xff) );
	}
	public static final int readInt(byte[] b, int offset)
	{
		// Each byte is masked to 0..255 before shifting, so sign extension cannot spill into the
		// higher bytes.
		return
			((b[offset+3]&0xff)<<24) |
			((b[offset+2]&0xff)<<16) |
			((b[offset+1]&0xff)<< 8) |
			((b[offset+0]&0xff)<< 0);
	}
	public static final long readUInt(byte[] b, int offset)
	{
		return SGUInt.int2UInt(readInt(b, offset));
	}
	public static final SGUInt readUIntEx(byte[] b, int offset)
	{
		return new SGUInt(readInt(b, offset));
	}
	public static final long readLong(byte[] b, int offset)
	{
		// Each byte is cast to long and masked before shifting, because an int shift by 32 or more
		// would wrap.
		return
			(((long)(b[offset+7])&0xffL)<<56) |
			(((long)(b[offset+6])&0xffL)<<48) |
			(((long)(b[offset+5])&0xffL)<<40) |
			(((long)(b[offset+4])&0xffL)<<32) |
			(((long)(b[offset+3])&0xffL)<<24) |
			(((long)(b[offset+2])&0xffL)<<16) |
			(((long)(b[offset+1])&0xffL)<<8) |
			(((long)(b[offset+0])&0xffL)<<0);
	}
	public static final float readFloat(byte[] b, int offset)
	{
		return Float.intBitsToFloat(readInt(b, offset));
	}
	public static final double readDouble(byte[] b, int offset)
	{
		return Double.longBitsToDouble(readLong(b, offset));
	}
	/**
	 * Same decoding as the instance readLength, but read straight from the array; it returns only
	 * the value, not how many bytes it used, and GetLengthSBC of the result gives that count for
	 * prefixes written by writeLength.
	 */
	public static int readLength(byte[] b, int offset)
	{
		final byte[] length = new byte[5];
		length[0] = b[offset++];
		int len0 = length[0];
		if (len0 < 0)
		{
			len0 += 256;
		}
		if (len0 <= 0x7F)
		{
			return len0;
		}
		if (len0 <= 0xBF)
		{
			length[1] = b[offset++];
			int len1 = length[1];
			if (len1 < 0)
			{
				len1 += 256;
			}
			int len = 0;
			len = len0 & 0x3F;
			len <<= 8;
			len += len1;
			return len;
		}
		if (len0 <= 0xDF)
		{
			length[1] = b[offset++];
			length[2] = b[offset++];
			int len1 = length[1];
			if (len1 < 0)
			{
				len1 += 256;
			}
			int len2 = length[2];
			if (len2 < 0)
			{
				len2 += 256;
			}
			int len = 0;
			len = len0 & 0x1F;
			len <<= 8;
			len += len1;
			len <<= 8;
			len += len2;
			return len;
		}
		if (len0 <= 0xEF)
		{
			length[1] = b[offset++];
			length[2] = b[offset++];
			length[3] = b[offset++];
			int len1 = length[1];
			if (len1 < 0)
			{
				len1 += 256;
			}
			int len2 = length[2];
			if (len2 < 0)
			{
				len2 += 256;
			}
			int len3 = length[3];
			if (len3 < 0)
			{
				len3 += 256;
			}
			int len = 0;
			len = len0 & 0xF;
			len <<= 8;
			len += len1;
			len <<= 8;
			len += len2;
			len <<= 8;
			len += len3;
			return len;
		}
		if (len0 == 0xF0)
		{
			length[1] = b[offset++];
			length[2] = b[offset++];
			length[3] = b[offset++];
			length[4] = b[offset++];
			int len1 = length[1];
			if (len1 < 0)
			{
				len1 += 256;
			}
			int len2 = length[2];
			if (len2 < 0)
			{
				len2 += 256;
			}
			int len3 = length[3];
			if (len3 < 0)
			{
				len3 += 256;
			}
			int len4 = length[4];
			if (len4 < 0)
			{
				len4 += 256;
			}
			int len = len1;
			len <<= 8;
			len += len2;
			len <<= 8;
			len += len3;
			len <<= 8;
			len += len4;
			return len;
		}
		// An unrecognised first byte yields 0 here instead of an exception.
		return 0;
	}

	// 写入流对象
	public static final int writeStreamObject(byte[] b, int offset, SGStreamObject so)
	{
		// Writes at offset with no limit but the array itself; unlike readStreamObject it returns
		// the number of bytes written, not the new offset.
		SGByteStream os = new SGByteStream(b, offset, Integer.MAX_VALUE, false);
		so.serializeTo(os);
		return os.tell();
	}
	// 写入基本数据结构
	public final void writeDate(SGDate d)
	{
		d.serializeTo(this);
	}
	public final void writeTime(SGTime t)
	{
		t.serializeTo(this);
	}
	public final void writeDateTime(SGDateTime dt)
	{
		dt.serializeTo(this);
	}
	public final void writeUserID(SGUserID id)
	{
		id.serializeTo(this);
	}
	public final void writeByteArray(SGByteArray ar)
	{
		ar.serializeTo(this);
	}
	public final void writeByte(byte b)
	{
		byte[] buf = new byte[1];
		buf[0] = b;
		writeBytes(buf, 0, 1);
	}
	public final void writeUByte(short b)
	{
		// Keeps only the low 8 bits of b.
		writeByte((byte)b);
	}
	public final void writeUByteEx(SGUByte b)
	{
		b.serializeTo(this);
	}
	public final void writeChar(char ch)
	{
		final byte[] b = new byte[2];
		writeChar(b, 0, ch);
		writeBytes(b, 0, 2);
	}
	public final void writeBool(boolean b)
	{
		byte bb = b ? (byte)1 : (byte)0;
		writeByte(bb);
	}
	/**
	 * Packs eight flags into one byte, b0 as bit 0 through b7 as bit 7; the readBool overloads
	 * that take arrays unpack them in the same order.
	 */
	public final void WriteBoolArray(boolean b0, boolean b1, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6, boolean b7)
	{
		byte bb = (byte)
			( (b0 ? 1 : 0) |
			  (b1 ? 2 : 0) |
			  (b2 ? 4 : 0) |
			  (b3 ? 8 : 0) |
			  (b4 ? 16 : 0) |
			  (b5 ? 32 : 0) |
			  (b6 ? 64 : 0) |
			  (b7 ? 128 : 0) );
		writeByte(bb);
	}
	public final void writeShort(short s)
	{
		final byte[] b = new byte[2];
		writeShort(b, 0, s);
		writeBytes(b, 0, 2);
	}
	public final void writeUShort(int s)
	{
		// Keeps only the low 16 bits of s.
		writeShort((short)s);
	}
	public final void writeUShortEx(SGUShort s)
	{
		s.serializeTo(this);
	}
	public final void writeInt(int i)
	{
		final byte[] b = new byte[4];
		writeInt(b, 0, i);
		writeBytes(b, 0, 4);
	}
	public final void writeUInt(long i)
	{
		// Keeps only the low 32 bits of i.
		writeInt((int)i);
	}
	public final void writeUIntEx(SGUInt i)
	{
		i.serializeTo(this);
	}
	public final void writeLong(long l)
	{
		final byte[] b = new byte[8];
		writeLong(b, 0, l);
		writeBytes(b, 0, 8);
	}
	public final void writeFloat(float f)
	{
		final byte[] b = new byte[4];
		writeFloat(b, 0, f);
		writeBytes(b, 0, 4);
	}
	public final void writeDouble(double d)
	{
		final byte[] b = new byte[8];
		writeDouble(b, 0, d);
		writeBytes(b, 0, 8);
	}

	// 假如是扩展序列化方式，会写入字节计数值
	public final void writeStreamObject(SGStreamObject ob)
	{
		// SGStreamObjectEx objects get a byte count in front of them; other objects write their
		// fields directly with no framing.
		if (ob instanceof SGStreamObjectEx)
		{
			writeStreamObjectEx((SGStreamObjectEx)ob);
		}
		else
		{
			ob.serializeTo(this);
		}
	}
	
	public final void writeStreamObjectEx(SGStreamObjectEx ob)
	{
		// The layout is a 4-byte count followed by the object's bytes. The count includes its own
		// 4 bytes, so an object that writes 10 bytes gets a count of 14.
		final int startpos = tell();
		// Reserves room for the count, which is not known until the object has been serialized.
		skip(4);
		ob.serializeTo(this);
		final int curpos = tell();
		// Goes back to patch the count, then returns to the end so that later writes land after
		// the object. With a null streambuf the same steps only move the cursor.
		seek(startpos);
		writeUInt(curpos - startpos);
		seek(curpos);
	}
	
	public final byte readByte()
	{
		byte[] b = new byte[1];
		readBytes(b, 0, 1);
		return b[0];
	}
	public final short readUByte()
	{
		return SGUByte.byte2UByte(readByte());
	}
	public final SGUByte readUByteEx()
	{
		return new SGUByte(readByte());
	}
	public final boolean readBool()
	{
		byte[] b = new byte[1];
		readBytes(b, 0, 1);
		// Only a byte value of 1 reads as true here, while the static readBool treats any non-zero
		// byte as true.
		return (b[0] == 1);
	}
	// 多位读取: 每个参数是长度为 1 的数组，取回对应的标志位
	public final void readBool(boolean[] b0, boolean[] b1)
	{
		byte b = readByte();
		b0[0] = (b & 0x1) != 0;
		b1[0] = (b & 0x2) != 0;
	}
	public final void readBool(boolean[] b0, boolean[] b1, boolean[] b2)
	{
		byte b = readByte();

		b0[0] = (b & 0x1) != 0;
		b1[0] = (b & 0x2) != 0;
		b2[0] = (b & 0x4) != 0;
	}
	public final void readBool(boolean[] b0, boolean[] b1, boolean[] b2, boolean[] b3)
	{
		byte b = readByte();

		b0[0] = (b & 0x1) != 0;
		b1[0] = (b & 0x2) != 0;
		b2[0] = (b & 0x4) != 0;
		b3[0] = (b & 0x8) != 0;
	}
	public final void readBool(boolean[] b0, boolean[] b1, boolean[] b2, boolean[] b3, boolean[] b4)
	{
		byte b = readByte();

		b0[0] = (b & 0x1) != 0;
		b1[0] = (b & 0x2) != 0;
		b2[0] = (b & 0x4) != 0;
		b3[0] = (b & 0x8) != 0;
		b4[0] = (b & 0x10) != 0;
	}
	public final void readBool(boolean[] b0, boolean[] b1, boolean[] b2, boolean[] b3, boolean[] b4, boolean[] b5)
	{
		byte b = readByte();

		b0[0] = (b & 0x1) != 0;
		b1[0] = (b & 0x2) != 0;
		b2[0] = (b & 0x4) != 0;
		b3[0] = (b & 0x8) != 0;
		b4[0] = (b & 0x10) != 0;
		b5[0] = (b & 0x20) != 0;
	}
	public final void readBool(boolean[] b0, boolean[] b1, boolean[] b2, boolean[] b3, boolean[] b4, boolean[] b5, boolean[] b6)
	{
		byte b = readByte();

		b0[0] = (b & 0x1) != 0;
		b1[0] = (b & 0x2) != 0;
		b2[0] = (b & 0x4) != 0;
		b3[0] = (b & 0x8) != 0;
		b4[0] = (b & 0x10) != 0;
		b5[0] = (b & 0x20) != 0;
		b6[0] = (b & 0x40) != 0;
	}
	public final void readBool(boolean[] b0, boolean[] b1, boolean[] b2, boolean[] b3, boolean[] b4, boolean[] b5, boolean[] b6, boolean[] b7)
	{
		byte b = readByte();

		b0[0] = (b & 0x1) != 0;
		b1[0] = (b & 0x2) != 0;
		b2[0] = (b & 0x4) != 0;
		b3[0] = (b & 0x8) != 0;
		b4[0] = (b & 0x10) != 0;
		b5[0] = (b & 0x20) != 0;
		b6[0] = (b & 0x40) != 0;
		b7[0] = (b & 0x80) != 0;
	}
	public final char readChar()
	{
		final byte[] b = new byte[2];
		readBytes(b, 0, 2);
		return readChar(b, 0);
	}
	public final short readShort()
	{
		final byte[] b = new byte[2];
		readBytes(b, 0, 2);
		return readShort(b, 0);
	}
	public final int readUShort()
	{
		return SGUShort.short2UShort(readShort());
	}
	public final SGUShort readUShortEx()
	{
		return new SGUShort(readShort());
	}
	public final int readInt()
	{
		final byte[] b = new byte[4];
		readBytes(b, 0, 4);
		return readInt(b, 0);
	}
	public final long readUInt()
	{
		return SGUInt.int2UInt(readInt());
	}
	public final SGUInt readUIntEx()
	{
		return new SGUInt(readInt());
	}
	public final long readLong()
	{
		final byte[] b = new byte[8];
		readBytes(b, 0, 8);
		return readLong(b, 0);
	}
	public final float readFloat()
	{
		final byte[] b = new byte[4];
		readBytes(b, 0, 4);
		return readFloat(b, 0);
	}
	public final double readDouble()
	{
		final byte[] b = new byte[8];
		readBytes(b, 0, 8);
		return readDouble(b, 0);
	}

	// 读取需要序列化的对象
	public final void readStreamObject(SGStreamObject ob)
	{
		// Mirrors writeStreamObject: an SGStreamObjectEx object is read through its byte count,
		// any other object directly.
		if (ob instanceof SGStreamObjectEx)
		{
			readStreamObjectEx((SGStreamObjectEx)ob);
		}
		else
		{
			ob.serializeFrom(this);
		}
	}
	public final void readStreamObjectEx(SGStreamObjectEx ob)
	{
		final int posStart = tell();
		// The count was measured from posStart, so it includes the 4 count bytes themselves.
		final long len = readUInt();
		try
		{
			// The count is compared as a long because it is unsigned and can exceed int range,
			// which would wrap in the later (int) casts.
			if (len > (long)buflen - posStart)
			{
				throw new IOException("ERROR_READ_BUF");
			}
			checkBuffer(posStart, (int)len);
		}
		catch(IOException e)
		{
			// On a bad count the object is left unread, with the cursor just after the 4-byte
			// count.
			e.printStackTrace();
			return;
		}
		
		// 暂时修改缓冲区长度以保证序列化对象读取的数据不会越界
		final int templen = buflen;
		// With posStart 20 and a count of 14 the limit becomes 34, so the object can read only the
		// ten bytes at 24..33.
		buflen = posStart + (int)len;
		ob.serializeFrom(this);
		// The limit has to be restored before the seek, since seek also checks against buflen; the
		// seek then skips any trailing bytes the object did not read.
		buflen = templen;
		
		// 给定跳过位置
		seek(posStart + (int)len);
	}
	
	public final SGDate readDate()
	{
		// Each of these readers builds a fresh object and fills it from the current position.
		SGDate d = new SGDate();
		d.serializeFrom(this);
		return d;
	}
	public final SGTime readTime()
	{
		SGTime t = new SGTime();
		t.serializeFrom(this);
		return t;
	}
	public final SGDateTime readDateTime()
	{
		SGDateTime dt = new SGDateTime();
		dt.serializeFrom(this);
		return dt;
	}
	public final SGUserID readUserID()
	{
		SGUserID idUser = new SGUserID();
		idUser.serializeFrom(this);
		return idUser;
	}
	public final SGByteArray readByteArray()
	{
		SGByteArray byteArray = new SGByteArray();
		byteArray.serializeFrom(this);
		return byteArray;
	}
	public static final int writeByte(byte[] buf, int offset, byte b)
	{
		// The static writers return the number of bytes written, so callers can advance their own
		// offset.
		buf[offset] = b;
		return 1;
	}
	public static final int writeUByte(byte[] buf, int offset, short b)
	{
		return writeByte(buf, offset, (byte)b);
	}
	public static final int writeUByteEx(byte[] buf, int offset, SGUByte b)
	{
		return writeByte(buf, offset, b.valueOfByte());
	}
	public static final int writeBool(byte[] buf, int offset, boolean b)
	{
		buf[offset] = (byte)(b ? 1 : 0);
		return 1;
	}
	public static final int writeChar(byte[] buf, int offset, char c)
	{
		// Low byte first, matching readChar.
		buf[offset+1] = (byte)(c>>>8);
		buf[offset+0] = (byte)(c>>>0);
		return 2;
	}
	public static final int writeShort(byte[] buf, int offset, short s)
	{
		buf[offset+1] = (byte)(s>>>8);
		buf[offset+0] = (byte)(s>>>0);
		return 2;
	}
	public static final int writeUShort(byte[] buf, int offset, int s)
	{
		return writeShort(buf, offset, (short)s);
	}
	public static final int writeUShortEx(byte[] buf, int offset, SGUShort s)
	{
		return writeShort(buf, offset, s.valueOfShort());
	}
	public static final int writeInt(byte[] buf, int offset, int i)
	{
		// Little-endian, the inverse of the static readInt: 0x01020304 is stored as 04 03 02 01.
		buf[offset+3] = (byte)(i>>>24);
		buf[offset+2] = (byte)(i>>>16);
		buf[offset+1] = (byte)(i>>>8);
		buf[offset+0] = (byte)(i>>>0);
		return 4;
	}
	public static final int writeUInt(byte[] buf, int offset, long i)
	{
		return writeInt(buf, offset, (int)i);
	}
	public static final int writeUIntEx(byte[] buf, int offset, SGUInt i)
	{
		return writeInt(buf, offset, i.valueOfInt());
	}
	public static final int writeLong(byte[] buf, int offset, long l)
	{
		// An arithmetic shift is fine here, because the cast to byte keeps only the low 8 bits.
		buf[offset+7] = (byte)(l>>56);
		buf[offset+6] = (byte)(l>>48);
		buf[offset+5] = (byte)(l>>40);
		buf[offset+4] = (byte)(l>>32);
		buf[offset+3] = (byte)(l>>24);
		buf[offset+2] = (byte)(l>>16);
		buf[offset+1] = (byte)(l>>8);
		buf[offset+0] = (byte)(l>>0);
		return 8;
	}
	public static final int writeFloat(byte[] buf, int offset, float f)
	{
		// The float is stored as its IEEE-754 bit pattern, in the same little-endian order as
		// writeInt.
		final int i = Float.floatToIntBits(f);
		writeInt(buf, offset, i);
		return 4;
	}
	public static final int writeDouble(byte[] buf, int offset, double d)
	{
		final long l = Double.doubleToLongBits(d);
		writeLong(buf, offset, l);
		return 8;
	}
	/**
	 * Same encoding as the instance writeLength, returning the byte count; buf needs room for up
	 * to 5 bytes at offset.
	 */
	public static int writeLength(byte[] buf, int offset, int len)
	{
		if (len <= 0x7F)
		{
			buf[offset] = (byte)len;
			return 1;
		}
		else if (len <= 0x3FFF)
		{
			buf[offset+0] = (byte)(((len&0xFF00) >>> 8) + 0x80);
			buf[offset+1] = (byte)(len&0xFF);
			return 2;
		}
		else if (len <= 0x1FFFFF)
		{
			buf[offset+0] = (byte)(((len&0xFF0000) >>> 16) + 0xC0);
			buf[offset+1] = (byte)((len&0xFF00) >>> 8);
			buf[offset+2] = (byte)(len&0xFF);
			return 3;
		}
		else if (len <= 0xFFFFFFF)
		{
			buf[offset+0] = (byte)(((len&0xFF000000) >>> 24) + 0xE0);
			buf[offset+1] = (byte)((len&0xFF0000) >>> 16);
			buf[offset+2] = (byte)((len&0xFF00) >>> 8);
			buf[offset+3] = (byte)(len&0xFF);
			return 4;
		}
		else
		{
			buf[offset+0] = (byte)0xF0;
			buf[offset+1] = (byte)((len&0xFF000000) >>> 24);
			buf[offset+2] = (byte)((len&0xFF0000) >>> 16);
			buf[offset+3] = (byte)((len&0xFF00) >>> 8);
			buf[offset+4] = (byte)(len&0xFF);
			return 5;
		}
	}
	/**
	 * Size in bytes of the prefix that writeLength would emit for len, using the same thresholds.
	 */
	public static final int GetLengthSBC(int len)
	{
		if (len <= 0x7F)
		{
			return 1;
		}
		else if (len <= 0x3FFF)
		{
			return 2;
		}
		else if (len <= 0x1FFFFF)
		{
			return 3;
		}
		else if (len <= 0xFFFFFFF)
		{
			return 4;
		}
		else
		{
			return 5;
		}
		
	}

	/**
	 * Total size of str as writeString would write it: 4 plus its UTF-8 bytes for a fixed prefix,
	 * otherwise the variable prefix plus the bytes, so "abc" gives 3 + 1 = 4.
	 */
	public static final int GetStringSBC(String str, boolean bFixedLen)
	{
		byte[] b = null;
		try
		{
			b = str.getBytes("UTF8");
		}catch(UnsupportedEncodingException e){}
		int nStringLen = b.length;
		return bFixedLen ? (nStringLen + 4) : (nStringLen + GetLengthSBC(nStringLen));
	}

	//
	// 数据成员
	//
	
	// 字节流缓冲区
	protected byte[] streambuf = null;
	
	// 偏移量
	protected int streamoff = 0;
	
	// 当前位置
	protected int curpos = 0;

	// 缓冲区长度
	protected int buflen = 0;

	// 是否读取
	protected boolean load = false;
}
