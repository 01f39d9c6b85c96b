/*
 * Immutable holder of three values of independent types, one getter each.
 */
package com.mivino.lang;

/**
 * 三元组
 */
public class SG3Pair<A, B, C>
{
	private final A first;
	private final B second;
	private final C three;

	public SG3Pair(A first, B second, C three)
	{
		this.first = first;
		this.second = second;
		this.three = three;
	}

	public A getFirst()
	{
		return first;
	}

	public B getSecond()
	{
		return second;
	}

	public C getThree()
	{
		return three;
	}
}
