package com.mivino.lang;

/**
 * 可序列化对象
 *
 * 通过字节流写入和读取自身。
 */
public interface SGStreamObject
{
	// 写入字节流
	void serializeTo(SGByteStream os);

	// 从字节流读取
	void serializeFrom(SGByteStream is);
}
