/*
 * A lazily made singleton whose synchronized counter returns 1, 2, 3 and so on, so callers on any
 * thread get distinct values.
 */
package com.dralatro.screencastpro;

// Hands out ids for views made in code.
public class IdGenerator
{
	private static IdGenerator instance;
	private int lastId = 0;

	public static synchronized IdGenerator getInstance()
	{
		if (instance == null)
		{
			instance = new IdGenerator();
		}
		return instance;
	}

	public synchronized int nextId()
	{
		return ++lastId;
	}
}
