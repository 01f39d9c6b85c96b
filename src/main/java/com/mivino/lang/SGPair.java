/*
 * Holds two values of any types, set once in the constructor and read back through two getters.
 */
package com.mivino.lang;

/**
 * 二元组
 */
public class SGPair<A, B>
{
	private final A first;
	private final B second;

	public SGPair(A first, B second)
	{
		this.first = first;
		this.second = second;
	}

	public A getFirst()
	{
		return first;
	}

	public B getSecond()
	{
		return second;
	}
}
