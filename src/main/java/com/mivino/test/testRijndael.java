/*
 * Known-answer test for SGRijndael. It encrypts fixed inputs with fixed keys, compares each result
 * with a stored expected array, decrypts it and compares the output with the input. The
 * single-block, multi-block and padded calls use a 16-byte block first, then padded calls use 24-
 * and 32-byte blocks. All comparisons are ANDed into one boolean, which is printed at the end. The
 * arrays are filled by the static block before main runs.
 */
package com.mivino.test;

import com.mivino.util.SGRijndael;

import java.security.InvalidKeyException;

class testRijndael {

	static int mBlockSize = 16;	// default block size of Rijndael
	static final byte[] kb128 = new byte[16];		// 128-bit key (placeholder)
	static final byte[] kb192 = new byte[24];		// 192-bit key
	static final byte[] kb256 = new byte[32];		// 256-bit key

    /**
     * Exactly 16 ASCII characters, so a single block at the default size.
     */
    static final byte data128[] = {'C','r','y','p','t','o','g','r','a','p','h','y',' ','a','n','d'};
    /**
     * Expected ciphertext of data128 under kb128 with a 16-byte block, checked by the first
     * comparison in main.
     */
    static final byte result128[] ={-37, 114, 122, -58, 98, 79, 54, -103, -53, -4, 79, 15, -119, 8, 50, -72,};
	/**
	 * 64 bytes, that is four 16-byte blocks, so no padding is involved when it is encrypted whole.
	 */
	static final byte[] longData1 = new byte[64];
	/**
	 * Its first 48 bytes equal those of longResultPad128, since the two inputs match over their
	 * first three 16-byte blocks under the same key.
	 */
	static final byte[] longResult128={-45, -24, 5, 28, 110, 44, -42, -52, -107, 6, -121, -4, -74, 38, 62, -14, -54, -33,
		-13, -13, 3, 95, 75, 33, -5, -11, 118, -35, -61, 60, -35, 87, -49, -21, -100, 61, -114, -82, -82, -16, -127, -61, 115, -76, 4, -38, -31, -37, 86, 17, -56, -1, 66, 12, 87, -114, -111, -116, -55, 3, 19, 60, -95, 54};

  /**
   * 8 bytes, half a block; its expected padded ciphertext is 16 bytes, one full block.
   */
  static final byte[] dataPad128 = new byte[8];
  static final byte[] dataPadResult128={-51, 119, 16, 61, -83, -34, -92, -54, -120, -18, 16, 79, 14, -121, -76, -110};
  /**
   * 61 bytes is not a multiple of any of the three block sizes, so every padded call on it must
   * add bytes.
   */
  static final byte[] longDataPad = new byte[61]; // first 61 bytes of longData1


    /**
     * 64 bytes: 61 input bytes rounded up to four 16-byte blocks.
     */
    static final byte[] longResultPad128 = {
		-45, -24, 5, 28, 110, 44, -42, -52, -107, 6, -121, -4, -74, 38, 62, -14,
		-54, -33, -13, -13, 3, 95, 75, 33, -5, -11, 118, -35, -61, 60, -35, 87,
		-49, -21, -100, 61, -114, -82, -82, -16, -127, -61, 115, -76, 4, -38,
		-31, -37, -28, 88, 46, 42, -27, -24, 25, -19, 119, 18, 61, 7, -103, -18,
		77, -56
	};


	/**
	 * 72 bytes, three 24-byte blocks, for the same 61-byte input.
	 */
	static final byte[] longResultPad192 = {
		22, 0, -13, -98, 87, -102, -84, 39, -9, 3, 119, -33, -41, 5, 95, -3,
		-27, 114, -79, 40, -111, 73, -61, 15, -70, -83, 97, 6, 81, 55, 80, -26,
		-75, -64, -45, -40, -38, 108, 0, 59, -64, -85, -23, 69, 42, 12, -3, 46,
		43, -123, 77, -73, -108, 114, -101, 42, -21, -46, -88, -111, 54, 63,
		101, -127, -120, 123, 79, -52, -125, 109, -37, 63
	};

	/**
	 * 64 bytes, two 32-byte blocks, for the same 61-byte input.
	 */
	static final byte[] longResultPad256 = {
		-40, -62, -66, 28, -100, -116, -9, -126, 115, -71, 29, -9, 102, 127, -80,
		-126, -39, -93, -126, -7, -5, -27, 113, 85, -47, 49, 72, -86, -29, 110,
		21, -65, -111, 111, 86, -99, 58, -122, 28, 86, -75, 44, -55, 67, -12,
		104, 3, 115, 81, 95, 43, -49, -62, 20, -111, 37, -58, -17, 7, 75, -21,
		-24, 126, 18
	};





	/**
	 * Only the listed indexes are set; all others keep Java's default of 0, for example index 0 of
	 * each array and longData1[32] and longDataPad[32].
	 */
	static
	{
		kb192[1] = 1;
		kb192[2] = 2;
		kb192[3] = 3;
		kb192[4] = 4;
		kb192[5] = 5;
		kb192[6] = 6;
		kb192[7] = 7;
		kb192[8] = 8;
		kb192[9] = 9;
		kb192[10] = 10;
		kb192[11] = 11;
		kb192[12] = 12;
		kb192[13] = 13;
		kb192[14] = 14;
		kb192[15] = 15;
		kb192[16] = 16;
		kb192[17] = 32;
		kb192[18] = 48;
		kb192[19] = 64;
		kb192[20] = 80;
		kb192[21] = 96;
		kb192[22] = 112;
		// The byte cast wraps values above 127: 128 is stored as -128, and 240 further down is
		// stored as -16.
		kb192[23] =(byte)( 128);

		kb256[1] = 1;
		kb256[2] = 2;
		kb256[3] = 3;
		kb256[4] = 4;
		kb256[5] = 5;
		kb256[6] = 6;
		kb256[7] = 7;
		kb256[8] = 8;
		kb256[9] = 9;
		kb256[10] = 10;
		kb256[11] = 11;
		kb256[12] = 12;
		kb256[13] = 13;
		kb256[14] = 14;
		kb256[15] = 15;
		kb256[16] = 17;
		kb256[17] = 16;
		kb256[18] = 32;
		kb256[19] = 48;
		kb256[20] = 64;
		kb256[21] = 80;
		kb256[22] = 96;
		kb256[23] = 112;
		kb256[24] = (byte)( 128);
		kb256[25] = (byte)( 144);
		kb256[26] = (byte)( 160);
		kb256[27] = (byte)( 176);
		kb256[28] = (byte)( 192);
		kb256[29] = (byte)( 208);
		kb256[30] = (byte)( 224);
		kb256[31] =(byte)( 240);


    longData1[1] = 1;
    longData1[2] = 2;
    longData1[3] = 3;
    longData1[4] = 4;
    longData1[5] = 5;
    longData1[6] = 6;
    longData1[7] =(byte)( 112);
    longData1[8] =(byte)( 128);
    longData1[9] =(byte)( 144);
    longData1[10] =(byte)( 160);
    longData1[11] =(byte)( 176);
    longData1[12] =(byte)( 192);
    longData1[13] =(byte)( 208);
    longData1[14] = 14;
    longData1[15] = 15;
    longData1[16] = 105;
    longData1[17] =(byte)( 196);
    longData1[18] =(byte)( 224);
    longData1[19] =(byte)( 216);
    longData1[20] = 106;
    longData1[21] = 123;
    longData1[22] = 4;
    longData1[23] = 48;
    longData1[24] =(byte)( 216);
    longData1[25] =(byte)( 205);
    longData1[26] =(byte)( 183);
    longData1[27] =(byte)( 128);
    longData1[28] = 112;
    longData1[29] =(byte)( 180);
    longData1[30] =(byte)( 197);
    longData1[31] = 90;
    longData1[33] = 17;
    longData1[34] = 34;
    longData1[35] = 51;
    longData1[36] = 68;
    longData1[37] = 85;
    longData1[38] = 102;
    longData1[39] = 119;
    longData1[40] =(byte)( 136);
    longData1[41] =(byte)( 153);
    longData1[42] =(byte)( 170);
    longData1[43] =(byte)( 187);
    longData1[44] =(byte)( 204);
    longData1[45] =(byte)( 221);
    longData1[46] =(byte)( 238);
    longData1[47] =(byte)( 255);
    longData1[48] =(byte)( 238);
    longData1[49] = 54;
    longData1[50] =(byte)( 247);
    longData1[51] =(byte)( 207);
    longData1[52] = 55;
    longData1[53] =(byte)( 211);
    longData1[54] = 125;
    longData1[55] = 3;
    longData1[56] = 105;
    longData1[57] = 47;
    longData1[58] = 127;
    longData1[59] = 3;
    longData1[60] = (byte)( 153);
    longData1[61] =(byte)( 231);
    longData1[62] =(byte)( 148);
    longData1[63] =(byte)( 154);

    dataPad128[1] = 1;
    dataPad128[2] = 2;
    dataPad128[3] = 3;
    dataPad128[4] = 4;
    dataPad128[5] = 5;
    dataPad128[6] = 6;
    dataPad128[7] = 7;


    // These values must stay equal to longData1 at the same indexes, because the expected padded
    // results were produced from that shared prefix.
    longDataPad[1] = 1;
    longDataPad[2] = 2;
    longDataPad[3] = 3;
    longDataPad[4] = 4;
    longDataPad[5] = 5;
    longDataPad[6] = 6;
    longDataPad[7] =(byte)( 112);
    longDataPad[8] =(byte)( 128);
    longDataPad[9] =(byte)( 144);
    longDataPad[10] =(byte)( 160);
    longDataPad[11] =(byte)( 176);
    longDataPad[12] =(byte)( 192);
    longDataPad[13] =(byte)( 208);
    longDataPad[14] = 14;
    longDataPad[15] = 15;
    longDataPad[16] = 105;
    longDataPad[17] =(byte)( 196);
    longDataPad[18] =(byte)( 224);
    longDataPad[19] =(byte)( 216);
    longDataPad[20] = 106;
    longDataPad[21] = 123;
    longDataPad[22] = 4;
    longDataPad[23] = 48;
    longDataPad[24] =(byte)( 216);
    longDataPad[25] =(byte)( 205);
    longDataPad[26] =(byte)( 183);
    longDataPad[27] =(byte)( 128);
    longDataPad[28] = 112;
    longDataPad[29] =(byte)( 180);
    longDataPad[30] =(byte)( 197);
    longDataPad[31] = 90;
    longDataPad[33] = 17;
    longDataPad[34] = 34;
    longDataPad[35] = 51;
    longDataPad[36] = 68;
    longDataPad[37] = 85;
    longDataPad[38] = 102;
    longDataPad[39] = 119;
    longDataPad[40] =(byte)( 136);
    longDataPad[41] =(byte)( 153);
    longDataPad[42] =(byte)( 170);
    longDataPad[43] =(byte)( 187);
    longDataPad[44] =(byte)( 204);
    longDataPad[45] =(byte)( 221);
    longDataPad[46] =(byte)( 238);
    longDataPad[47] =(byte)( 255);
    longDataPad[48] =(byte)( 238);
    longDataPad[49] = 54;
    longDataPad[50] =(byte)( 247);
    longDataPad[51] =(byte)( 207);
    longDataPad[52] = 55;
    longDataPad[53] =(byte)( 211);
    longDataPad[54] = 125;
    longDataPad[55] = 3;
    longDataPad[56] = 105;
    longDataPad[57] = 47;
    longDataPad[58] = 127;
    longDataPad[59] = 3;
    longDataPad[60] =(byte)( 153);

	}
	/**
	 * The & operator does not short-circuit, so every check runs even after an earlier one fails,
	 * and any failure makes the printed value false.
	 */
	public static void main(String[] args) throws InvalidKeyException
	{
		boolean result = true;

		// This key object is used only by the two single-block calls; the other calls take the raw
		// key bytes directly.
		Object key = SGRijndael.makeKey(kb128, mBlockSize);

		byte ct1[] = SGRijndael.blockEncrypt(data128, 0, key, mBlockSize);
		result = result & equalResult(ct1, result128);

		byte cpt1[] = SGRijndael.blockDecrypt(ct1, 0, key, mBlockSize);
		result = result & equalResult(cpt1, data128);

		// Offset 0 and the full length cover all four blocks of longData1.
		byte longCt1[] = SGRijndael.blockEncrypt(kb128, longData1, 0, longData1.length, mBlockSize);
		result = result & equalResult(longCt1, longResult128);
		byte longCpt1[] = SGRijndael.blockDecrypt(kb128, longCt1, 0, longCt1.length, mBlockSize);
		result = result & equalResult(longCpt1, longData1);


		byte ctpad128[] = SGRijndael.padEncrypt(kb128, dataPad128, mBlockSize);
		result = result & equalResult(ctpad128, dataPadResult128);
		byte ptpad128[] = SGRijndael.padDecrypt(kb128, ctpad128, mBlockSize);
		// equalResult is symmetric, so the swapped argument order here does not change the
		// outcome.
		result = result & equalResult(dataPad128, ptpad128);

		byte longCTPad128[] = SGRijndael.padEncrypt(kb128, longDataPad, 0, longDataPad.length, mBlockSize);
		result = result & equalResult(longResultPad128, longCTPad128);
		byte longPTPad128[] = SGRijndael.padDecrypt(kb128, longCTPad128, 0, longCTPad128.length, mBlockSize);
		result = result & equalResult(longDataPad, longPTPad128);

		// 192-bit block
		mBlockSize = 24;
		// mBlockSize is a static field changed in place, so these calls depend on the assignment
		// just above running first.
		byte ctpad192[] = SGRijndael.padEncrypt(kb192, longDataPad, mBlockSize);
		result = result & equalResult(ctpad192, longResultPad192);

		byte ptpad192[] = SGRijndael.padDecrypt(kb192, ctpad192, mBlockSize);
		result = result & equalResult(longDataPad, ptpad192);

		// 256-bit block
		mBlockSize = 32;
		// This is the last block-size change; any check added below it would also use 32-byte
		// blocks unless mBlockSize is reset.
		byte ctpad256[] = SGRijndael.padEncrypt(kb256, longDataPad, mBlockSize);
		result = result & equalResult(ctpad256, longResultPad256);

		byte ptpad256[] = SGRijndael.padDecrypt(kb256, ctpad256, mBlockSize);
		result = result & equalResult(longDataPad, ptpad256);
		
		System.out.println(result);
	}

	
	/**
	 * Compares the lengths first, then bytes in index order, and stops at the first difference.
	 * Two empty arrays compare as equal, and a null argument throws NullPointerException when its
	 * length is read.
	 */
	public static boolean equalResult(byte data1[], byte data2[])
	{
		if( data1.length != data2.length )
			return false;
		for( int i = 0; i < data1.length; ++i)
		{
			if( data1[i] != data2[i] )
				return false;
		}
		return true;
	}

}
