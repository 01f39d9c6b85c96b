/*
 * Each call carries a numeric level, a format string and its arguments.
 */
package com.mivino.util;

/**
 * 日志输出，由使用者提供
 */
public interface SGLogEx
{
	void Print(long level, String format, Object... args);
}
