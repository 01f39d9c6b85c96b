/*
 * Extends the byte stream so that a stream set up by init() owns a growable buffer: checkBuffer
 * enlarges the array when a request runs past buflen, then leaves the remaining checks to the base
 * class.
 */
package com.mivino.lang;

import java.io.IOException;

/**
 * 内存字节流
 *
 * init() 之后写入自有缓冲区（偏移量为 0），缓冲区按需增长。
 */
public class SGMemoryStream extends SGByteStream
{
	private static final int INIT_SIZE = 2048;

	public SGMemoryStream()
	{
	}

	public SGMemoryStream(byte[] b, int offset, int len, boolean load)
	{
		super(b, offset, len, load);
	}

	// 初始化为可写的自有缓冲区
	public void init()
	{
		init(new byte[INIT_SIZE], 0, INIT_SIZE, false);
	}

	// 写入时扩大缓冲区
	@Override
	protected void checkBuffer(int lNewPos, int lSize) throws IOException
	{
		if (!load && (lNewPos >= 0) && (lNewPos + lSize > buflen))
		{
			// Grows to at least double the size: with buflen 2048 and a request of 100 bytes at
			// position 2000, len becomes max(4096, 2100) = 4096.
			final int len = Math.max(buflen * 2, lNewPos + lSize);
			final byte[] b = new byte[streamoff + len];
			// The copy includes the streamoff prefix before the data, so content ahead of the
			// stream offset survives the resize.
			System.arraycopy(streambuf, 0, b, 0, streamoff + buflen);
			streambuf = b;
			buflen = len;
		}
		super.checkBuffer(lNewPos, lSize);
	}
}
