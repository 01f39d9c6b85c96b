/*
 * serializeFrom reads the fields in the order serializeTo writes them: year as a short, then month
 * and day as bytes.
 */
package com.mivino.lang;

/**
 * 日期：年、月、日
 */
public class SGDate implements SGStreamObject
{
	private short year;
	private byte month;
	private byte day;

	public SGDate()
	{
	}

	public void serializeTo(SGByteStream os)
	{
		os.writeShort(year);
		os.writeByte(month);
		os.writeByte(day);
	}

	public void serializeFrom(SGByteStream is)
	{
		year = is.readShort();
		month = is.readByte();
		day = is.readByte();
	}
}
