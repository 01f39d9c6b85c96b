/*
 * Checks SGFileOperate's folder, file, concatenation and rename helpers inside a JUnit temporary
 * folder, passing every path with backslash separators and reading the results back through
 * java.io.File.
 */
package com.mivino.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SGFileOperateTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test(timeout = 5000)
	public void createConcatenateAndRenameWithBackslashPaths() throws Exception
	{
		final String dir = tmp.getRoot().getPath() + "\\foderTest";
		SGFileOperate.newFolder(dir);
		SGFileOperate.newFile(dir + "\\a.txt", "第一步");
		SGFileOperate.newFile(dir + "\\b.txt", "证明");
		SGFileOperate.newFile(dir + "\\c.txt", "旧");
		// concatFile appends b.txt to a.txt, giving 第一步证明; concatNewFile then writes b.txt
		// followed by the updated a.txt into c.txt, so 旧 is replaced by 证明第一步证明.
		SGFileOperate.concatFile(dir + "\\a.txt", dir + "\\b.txt");
		SGFileOperate.concatNewFile(dir + "\\b.txt", dir + "\\a.txt", dir + "\\c.txt");
		assertTrue(SGFileOperate.renameFile(dir, "a.txt", "aNew.txt"));

		final File folder = new File(tmp.getRoot(), "foderTest");
		assertEquals("第一步证明", read(new File(folder, "aNew.txt")));
		assertEquals("证明第一步证明", read(new File(folder, "c.txt")));
		assertFalse(new File(folder, "a.txt").exists());
	}
}
