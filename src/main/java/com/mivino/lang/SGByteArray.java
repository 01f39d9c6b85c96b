/*
 * Serializes a byte array as a length followed by its bytes.
 */
package com.mivino.lang;

import java.io.IOException;

/**
 * 字节数组：变长长度加字节
 */
public class SGByteArray implements SGStreamObject
{
	private byte[] data = new byte[0];

	public SGByteArray()
	{
	}

	public void serializeTo(SGByteStream os)
	{
		os.writeLength(data.length);
		os.writeBytes(data, 0, data.length);
	}

	public void serializeFrom(SGByteStream is)
	{
		try
		{
			data = new byte[is.readLength()];
		}
		catch (IOException e)
		{
			// A bad length leaves an empty array, so readBytes then reads nothing.
			data = new byte[0];
		}
		is.readBytes(data, 0, data.length);
	}
}
