/*
 * isFalse hands the negation to isTrue, so both checks report the same way.
 */
package com.mivino.util;

/**
 * 断言
 *
 * 检查失败时把调用位置打印到标准错误，然后继续运行。
 */
public final class SGAssert
{
	private SGAssert()
	{
	}

	public static void isTrue(boolean b)
	{
		if (!b)
		{
			// The Throwable is created but not thrown, so its trace shows the caller's frames.
			new Throwable("ASSERT failed").printStackTrace();
		}
	}

	public static void isFalse(boolean b)
	{
		isTrue(!b);
	}
}
