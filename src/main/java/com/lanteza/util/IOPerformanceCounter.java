package com.lanteza.util;

// counts the messages and bytes that go in, out and get lost, with their rates per second
public class IOPerformanceCounter implements Cloneable
{
	/**
	 * Rates are refreshed at most this often, in milliseconds.
	 */
	private static final long RATE_INTERVAL = 1000;

	private long messagesInCount = 0;
	private long messagesInBytes = 0;
	private long messagesOutCount = 0;
	private long messagesOutBytes = 0;
	private long messagesLossCount = 0;
	private long messagesLossBytes = 0;
	private long fileInBytes = 0;

	private long rateTime = System.currentTimeMillis();
	/**
	 * Only in count, in bytes, out count and out bytes have rates, in that order; the loss and
	 * file counters have none.
	 */
	private long[] rateBase = new long[4];
	private double[] rates = new double[4];

	public synchronized long incrementMessagesIn(long bytes)
	{
		return incrementMessagesIn(bytes, 1);
	}

	public synchronized long incrementMessagesIn(long bytes, long count)
	{
		messagesInCount += count;
		messagesInBytes += bytes;
		// Returns the running byte total, not the count.
		return messagesInBytes;
	}

	public synchronized long incrementMessagesOut(long bytes)
	{
		return incrementMessagesOut(bytes, 1);
	}

	public synchronized long incrementMessagesOut(long bytes, long count)
	{
		messagesOutCount += count;
		messagesOutBytes += bytes;
		return messagesOutBytes;
	}

	public synchronized long incrementMessagesLoss(long bytes, long count)
	{
		messagesLossCount += count;
		messagesLossBytes += bytes;
		return messagesLossBytes;
	}

	public synchronized void incrementFileIn(int bytes)
	{
		fileInBytes += bytes;
	}

	// adds what current counted beyond last (all of current when there is no last)
	public synchronized void addDifference(IOPerformanceCounter current, IOPerformanceCounter last)
	{
		// If current has 150 bytes in and last has 100, this adds 50. A last larger than current
		// subtracts.
		messagesInCount += current.messagesInCount - (last == null ? 0 : last.messagesInCount);
		messagesInBytes += current.messagesInBytes - (last == null ? 0 : last.messagesInBytes);
		messagesOutCount += current.messagesOutCount - (last == null ? 0 : last.messagesOutCount);
		messagesOutBytes += current.messagesOutBytes - (last == null ? 0 : last.messagesOutBytes);
		messagesLossCount += current.messagesLossCount - (last == null ? 0 : last.messagesLossCount);
		messagesLossBytes += current.messagesLossBytes - (last == null ? 0 : last.messagesLossBytes);
		fileInBytes += current.fileInBytes - (last == null ? 0 : last.fileInBytes);
	}

	public synchronized IOPerformanceCounter clone()
	{
		try
		{
			IOPerformanceCounter ret = (IOPerformanceCounter)super.clone();
			// super.clone copies the counters but shares the arrays, so the rate arrays are cloned
			// to keep the copy's rates apart.
			ret.rateBase = rateBase.clone();
			ret.rates = rates.clone();
			return ret;
		}
		catch (CloneNotSupportedException e)
		{
			// This cannot happen, as the class is Cloneable.
			throw new RuntimeException(e);
		}
	}

	// rates are taken over the time since they were last taken, once a second at most
	private synchronized double getRate(int index)
	{
		long now = System.currentTimeMillis();
		// Until a second has passed every rate reads 0. The span runs from the last refresh by any
		// rate getter, so a rarely read rate averages over the whole gap. The gap is at least 1000
		// ms, so there is no division by zero.
		if (now - rateTime >= RATE_INTERVAL)
		{
			long[] values = {messagesInCount, messagesInBytes, messagesOutCount, messagesOutBytes};
			for (int i = 0; i < values.length; i++)
			{
				// 5000 more bytes over 2000 ms gives 2500.0 a second.
				rates[i] = (values[i] - rateBase[i]) * 1000.0 / (now - rateTime);
				rateBase[i] = values[i];
			}
			rateTime = now;
		}
		return rates[index];
	}

	public synchronized long getMessagesInCount()
	{
		return messagesInCount;
	}

	public long getMessagesInCountRate()
	{
		// The cast drops the fraction: 2.9 messages a second reads as 2.
		return (long)getRate(0);
	}

	public synchronized long getMessagesInBytes()
	{
		return messagesInBytes;
	}

	public double getMessagesInBytesRate()
	{
		return getRate(1);
	}

	public synchronized long getMessagesOutCount()
	{
		return messagesOutCount;
	}

	public long getMessagesOutCountRate()
	{
		return (long)getRate(2);
	}

	public synchronized long getMessagesOutBytes()
	{
		return messagesOutBytes;
	}

	public double getMessagesOutBytesRate()
	{
		return getRate(3);
	}
}
