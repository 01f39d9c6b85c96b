/*
 * Holds a user identifier as a single long, written with writeLong and read back with readLong.
 */
package com.mivino.lang;

/**
 * 用户标识
 */
public class SGUserID implements SGStreamObject
{
	private long id;

	public SGUserID()
	{
	}

	public void serializeTo(SGByteStream os)
	{
		os.writeLong(id);
	}

	public void serializeFrom(SGByteStream is)
	{
		id = is.readLong();
	}
}
