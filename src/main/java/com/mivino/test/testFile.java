/*
 * Exercises SGFileOperate against fixed Windows paths on drive D. It creates three folders and
 * writes the same fixed Chinese text into one file in each. It then concatenates files and renames
 * the first file. Later calls name paths created by earlier ones, so the order of the calls
 * matters.
 */
package com.mivino.test;

import com.mivino.util.SGFileOperate;

public class testFile
{

	public static void main(String[] arg)
	{
		SGFileOperate.newFolder("D:\\foderTest");
		SGFileOperate.newFile("D:\\foderTest\\fileTest.txt", "第一步：夫妻双方单位开证明，可以问一下单位里管计划生育的同志，她们都明白是怎么回事，拿好单位开的证明，双方户口本，身份证，结婚证、医院开具的姙娠证明去女方户 口所在地的社区开证明，事先打听");
		SGFileOperate.newFolder("D:\\foderTest2");
		SGFileOperate.newFile("D:\\foderTest2\\fileTest2.txt", "第一步：夫妻双方单位开证明，可以问一下单位里管计划生育的同志，她们都明白是怎么回事，拿好单位开的证明，双方户口本，身份证，结婚证、医院开具的姙娠证明去女方户 口所在地的社区开证明，事先打听");
		SGFileOperate.newFolder("D:\\foderTest3");
		SGFileOperate.newFile("D:\\foderTest3\\fileTest3.txt", "第一步：夫妻双方单位开证明，可以问一下单位里管计划生育的同志，她们都明白是怎么回事，拿好单位开的证明，双方户口本，身份证，结婚证、医院开具的姙娠证明去女方户 口所在地的社区开证明，事先打听");
		// Both paths refer to files written in the steps above.
		SGFileOperate.concatFile("D:\\foderTest\\fileTest.txt", "D:\\foderTest2\\fileTest2.txt");
		SGFileOperate.concatNewFile("D:\\foderTest2\\fileTest2.txt", "D:\\foderTest\\fileTest.txt", "D:\\foderTest3\\fileTest3.txt");
		// Unlike the other calls, this one takes the folder and the old and new file names as
		// separate arguments.
		SGFileOperate.renameFile("D:\\foderTest", "fileTest.txt", "fileTestNew.txt");
	}
}
