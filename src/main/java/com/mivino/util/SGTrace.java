/*
 * Prints assert and trace lines to standard output, tagged with file and line. myprintf uses
 * MessageFormat, so its placeholders are {0}, {1} and so on, and it adds no newline.
 */
package com.mivino.util;

import java.text.MessageFormat;

/**
 * 跟踪输出到标准输出
 */
public class SGTrace
{
	public void myassert(String expr, String file, int line)
	{
		System.out.println("assert " + expr + " @" + file + ":" + line);
	}

	public void mytrace(String expr, String file, int line)
	{
		System.out.println("trace " + expr + " @" + file + ":" + line);
	}

	public void myprintf(String format, Object... args)
	{
		System.out.print(MessageFormat.format(format, args));
	}
}
