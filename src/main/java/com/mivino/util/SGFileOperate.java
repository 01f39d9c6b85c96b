/*
 * Every public method passes its paths through file(), and the write paths go through write(),
 * which opens a FileOutputStream to overwrite or append. On an IOException a method prints the
 * stack trace and returns false instead of throwing.
 */
package com.mivino.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 文件操作：建目录、写文件、连接文件、改名
 *
 * 路径中的反斜杠按本机的分隔符处理。
 */
public final class SGFileOperate
{
	private SGFileOperate()
	{
	}

	public static boolean newFolder(String path)
	{
		final File f = file(path);
		// Returns true if the directory already exists; mkdirs returns false when it cannot create
		// the path, for example when a plain file is already there.
		return f.isDirectory() || f.mkdirs();
	}

	// 新建或覆盖文件，内容为 UTF-8 文本
	public static boolean newFile(String path, String text)
	{
		return write(path, text.getBytes(StandardCharsets.UTF_8), false);
	}

	// 把文件 b 的内容追加到文件 a 之后
	public static boolean concatFile(String a, String b)
	{
		try
		{
			return write(a, Files.readAllBytes(file(b).toPath()), true);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	// 把文件 a 和 b 的内容依次写入 dest
	public static boolean concatNewFile(String a, String b, String dest)
	{
		try
		{
			final byte[] ba = Files.readAllBytes(file(a).toPath());
			final byte[] bb = Files.readAllBytes(file(b).toPath());
			// Both sources are read fully before dest is opened, so dest may also be a or b; the
			// first write truncates dest and the second appends to it.
			return write(dest, ba, false) && write(dest, bb, true);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	// 把目录 dir 下的 oldName 改名为 newName
	public static boolean renameFile(String dir, String oldName, String newName)
	{
		// Both names are resolved inside the same directory, and the result is renameTo's boolean.
		return new File(file(dir), oldName).renameTo(new File(file(dir), newName));
	}

	private static File file(String path)
	{
		return new File(path.replace('\\', File.separatorChar));
	}

	private static boolean write(String path, byte[] b, boolean append)
	{
		try (FileOutputStream os = new FileOutputStream(file(path), append))
		{
			os.write(b);
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
