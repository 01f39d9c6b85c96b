/*
 * An ArrayList that writes its size followed by each element as a stream object, and rebuilds
 * itself on read by creating every element with the element class's no-argument constructor.
 */
package com.mivino.lang;

import java.util.ArrayList;

/**
 * 可序列化列表
 *
 * 写入元素个数和各元素；读取时用元素类的无参构造创建元素。
 */
public class SGSerializableList<T> extends ArrayList<T> implements SGStreamObject
{
	private static final long serialVersionUID = 1L;

	private final Class<T> cls;

	public SGSerializableList(Class<T> cls)
	{
		this.cls = cls;
	}

	public void serializeTo(SGByteStream os)
	{
		os.writeLength(size());
		for (T e : this)
		{
			os.writeStreamObject((SGStreamObject)e);
		}
	}

	public void serializeFrom(SGByteStream is)
	{
		clear();
		try
		{
			for (int n = is.readLength(); n > 0; --n)
			{
				// cls needs an accessible no-argument constructor and must implement
				// SGStreamObject; any exception ends the loop, prints the trace and keeps the
				// elements added so far.
				final T e = cls.getDeclaredConstructor().newInstance();
				is.readStreamObject((SGStreamObject)e);
				add(e);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
