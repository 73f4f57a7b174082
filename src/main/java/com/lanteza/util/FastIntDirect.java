package com.lanteza.util;

// a table of int entries held in memory (setData)
public class FastIntDirect extends FastIntBuffer
{
}
