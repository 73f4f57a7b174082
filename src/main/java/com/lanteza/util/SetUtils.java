package com.lanteza.util;

import java.util.HashSet;
import java.util.Set;

public class SetUtils
{
	public static <T> Set<T> intersection(Set<T> set1, Set<T> set2)
	{
		// Builds a new set, so neither argument is changed.
		Set<T> ret = new HashSet<T>(set1);
		ret.retainAll(set2);
		return ret;
	}
}
