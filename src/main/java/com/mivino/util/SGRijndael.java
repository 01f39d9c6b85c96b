/*
 * makeKey checks the key length and wraps the key in a KeyParameter, which the single-block calls
 * take as their session key. ecb creates a fresh RijndaelEngine with a block size of blockSize*8
 * bits and processes each block independently. pad uses PaddedBufferedBlockCipher with PKCS#7, so
 * encrypted output is rounded up to whole blocks. The overloads that take raw key bytes wrap the
 * key directly, without makeKey's length check.
 */
package com.mivino.util;

import java.security.InvalidKeyException;
import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.RijndaelEngine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Rijndael 加密（ECB），分组为 16、24 或 32 字节，密钥为 16、24 或 32 字节
 *
 * block* 不填充，输入须为整组；pad* 用 PKCS#7 填充。算法由 Bouncy Castle 的 RijndaelEngine 提供。
 */
public final class SGRijndael
{
	private SGRijndael()
	{
	}

	// 由密钥生成会话密钥
	public static Object makeKey(byte[] key, int blockSize) throws InvalidKeyException
	{
		// Only 16, 24 or 32 bytes pass; any other length, or null, throws.
		if ((key == null) || ((key.length != 16) && (key.length != 24) && (key.length != 32)))
		{
			throw new InvalidKeyException("Incorrect key length");
		}
		return new KeyParameter(key);
	}

	private static byte[] ecb(Object sessionKey, byte[] in, int off, int len, int blockSize, boolean encrypt)
	{
		final RijndaelEngine e = new RijndaelEngine(blockSize * 8);
		e.init(encrypt, (KeyParameter)sessionKey);
		final byte[] out = new byte[len];
		// Walks whole blocks; for example, len 48 with blockSize 16 processes offsets 0, 16 and 32
		// into the same positions of out.
		for (int i = 0; i < len; i += blockSize)
		{
			e.processBlock(in, off + i, out, i);
		}
		return out;
	}

	// 加密一组
	public static byte[] blockEncrypt(byte[] in, int inOff, Object sessionKey, int blockSize)
	{
		// Exactly one block, because len is passed as blockSize.
		return ecb(sessionKey, in, inOff, blockSize, blockSize, true);
	}

	// 解密一组
	public static byte[] blockDecrypt(byte[] in, int inOff, Object sessionKey, int blockSize)
	{
		return ecb(sessionKey, in, inOff, blockSize, blockSize, false);
	}

	// 加密多组，len 须为 blockSize 的整数倍
	public static byte[] blockEncrypt(byte[] key, byte[] in, int off, int len, int blockSize)
	{
		return ecb(new KeyParameter(key), in, off, len, blockSize, true);
	}

	public static byte[] blockDecrypt(byte[] key, byte[] in, int off, int len, int blockSize)
	{
		return ecb(new KeyParameter(key), in, off, len, blockSize, false);
	}

	public static byte[] padEncrypt(byte[] key, byte[] in, int blockSize)
	{
		return padEncrypt(key, in, 0, in.length, blockSize);
	}

	public static byte[] padDecrypt(byte[] key, byte[] in, int blockSize)
	{
		return padDecrypt(key, in, 0, in.length, blockSize);
	}

	public static byte[] padEncrypt(byte[] key, byte[] in, int off, int len, int blockSize)
	{
		return pad(key, in, off, len, blockSize, true);
	}

	// 解密并去掉填充；密文无效时返回 null
	public static byte[] padDecrypt(byte[] key, byte[] in, int off, int len, int blockSize)
	{
		return pad(key, in, off, len, blockSize, false);
	}

	private static byte[] pad(byte[] key, byte[] in, int off, int len, int blockSize, boolean encrypt)
	{
		final PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new RijndaelEngine(blockSize * 8), new PKCS7Padding());
		c.init(encrypt, new KeyParameter(key));
		// getOutputSize is an upper bound; for example, 20 bytes encrypted with 16-byte blocks
		// gives 32, and a decrypted result is shorter than the buffer, so it is trimmed to n.
		final byte[] out = new byte[c.getOutputSize(len)];
		try
		{
			int n = c.processBytes(in, off, len, out, 0);
			// When encrypting, doFinal writes the padded last block; when decrypting, it checks
			// and strips the padding.
			n += c.doFinal(out, n);
			return Arrays.copyOf(out, n);
		}
		catch (InvalidCipherTextException e)
		{
			// Bad padding during decryption lands here and is returned as null.
			return null;
		}
	}
}
