package com.mivino.net;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IP address helpers.
 */
public class SGNetIPLimit
{
	/**
	 * Converts a literal IPv4 or IPv6 address to its unsigned value, or null when it is not one.
	 */
	public static BigInteger StringToBigInt(String ip)
	{
		try
		{
			return new BigInteger(1, InetAddress.getByName(ip).getAddress());
		}
		catch (UnknownHostException e)
		{
			return null;
		}
	}
}
