package com.lanteza.util;

// extends a counter of a fixed bit width (such as a 32 bit RTP timestamp) that wraps around into a long that keeps counting
public class RolloverLong
{
	private long mask;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.mask = bits >= 64 ? -1L : (1L << bits) - 1;
	}

	// takes the next wrapped value: the step from the last one (either way, less than half the range) is added
	public void set(long wrapped)
	{
		wrapped &= mask;
		if (!isSet)
		{
			value = wrapped;
			isSet = true;
			return;
		}
		// The step is taken modulo the range, and steps past half the range count as backward.
		// With 32 bits, value 0xFFFFFFF0 then 0x10 gives +0x20, so the value becomes 0x100000010.
		// Going from 0x10 to 0xFFFFFFF0 gives -0x20.
		long diff = (wrapped - value) & mask;
		if (diff > (mask >>> 1))
			diff -= mask + 1;
		value += diff;
	}

	/**
	 * Sets the extended value directly. Later set calls step from its low bits.
	 */
	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public long get()
	{
		return value;
	}
}
