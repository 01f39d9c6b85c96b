/*
 * Runs SGFunction's string, byte-array and byte-order helpers on fixed sample values and keeps
 * each result in a local. It prints nothing.
 */
package com.mivino.test;

import com.mivino.util.SGFunction;

public class testFunction
{
	public static void main(String[] args)
	{
        short ts = 0x00001234;
		int ti = 0x12345678;
		long tl = 0x1122334455667788L;
		// A float holds a 24-bit mantissa, so 0x12345678 (305419896) rounds to 305419904 here.
		float tf = (float)(ti);
		// This long exceeds 2^53, so the double is also rounded, and the reversed double starts
		// from an inexact value.
		double td = (double)(tl);
		String str ="可以问一下单位里管计划生育的同志，她们都明白是怎么回事，拿好单位开的证明，双方户口本，身份证";
    	byte[] tb = SGFunction.stringToBytes(str);
        String convert = SGFunction.bytesToString(tb);
    	
        byte[] bytes = SGFunction.bytesReverseOrder(tb);
        
		short s1 = SGFunction.reverseShort(ts);
		int i1 = SGFunction.reverseInt(ti);
		String intString = SGFunction.intToString(ti);
		long l1 = SGFunction.reverseLong(tl);
		float f1 = SGFunction.reverseFloat(tf);
		double d1 = SGFunction.reverseDouble(td);
	}
}
