package com.lanteza.util;

// a table of long entries held in memory (setData)
public class FastLongDirect extends FastLongBuffer
{
}
