package com.lanteza.util;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

// hands out random positive ids that are unique until they are released
public class RandomIdGenerator
{
	private Random random = new Random();
	private Set<Integer> usedIds = new HashSet<Integer>();

	public synchronized int getNextId()
	{
		int id;
		do
		{
			// Range is 1 to Integer.MAX_VALUE - 1. It draws again until it gets an id that is not
			// in use.
			id = random.nextInt(Integer.MAX_VALUE - 1) + 1;
		}
		while (!usedIds.add(id));
		return id;
	}

	public synchronized void releaseId(int id)
	{
		usedIds.remove(id);
	}
}
