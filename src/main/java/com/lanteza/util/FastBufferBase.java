package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

// a table of fixed size entries of big endian numbers (dataSize bytes each, entrySize bytes an entry), held in memory
// (setData) or read from a random access reader one chunk of bufferSize bytes at a time; the int and long tables build on it
abstract class FastBufferBase
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected byte[] data = null;
	/**
	 * Byte length of the table when it is read through the reader; it is ignored once data is set.
	 */
	protected int totalSize = 0;

	protected int bufferSize = 0;
	protected IRandomAccessReader reader = null;
	protected long readerStartPos = 0;
	protected byte[] chunk = null;
	/**
	 * -1 means no chunk is loaded.
	 */
	protected int chunkIndex = -1;
	protected long[] index = null;

	protected long getValue(int entry, int column)
	{
		// column must stay inside the entry: (column + 1) * dataSize <= entrySize. entrySize 8,
		// dataSize 4, entry 3, column 1 gives pos 28.
		int pos = entry * entrySize + column * dataSize;
		// The in-memory path takes no lock; only the shared chunk needs one.
		if (data != null)
			return BufferUtils.byteArrayToLong(data, pos, dataSize);
		synchronized (this)
		{
			int itemsPerChunk = itemsPerChunk();
			// bufferSize 4096 and entrySize 8 give 512 entries a chunk. Entry 1000 is in chunk 1,
			// at byte 8000 - 4096 = 3904 of it.
			int wanted = entry / itemsPerChunk;
			if (wanted != chunkIndex)
				loadChunk(wanted);
			return BufferUtils.byteArrayToLong(chunk, pos - wanted * itemsPerChunk * entrySize, dataSize);
		}
	}

	private void loadChunk(int chunkNumber)
	{
		if (chunk == null)
			allocateBuffer();
		// Long arithmetic keeps the offset of a late chunk from overflowing int.
		long start = (long)chunkNumber * itemsPerChunk() * entrySize;
		// The last chunk may be short: with totalSize 10000 and a 4096-byte chunk, chunk 2 starts
		// at 8192 and reads 1808 bytes.
		int len = (int)Math.min(chunk.length, totalSize - start);
		// The reader may be shared, so its lock covers the seek and the read, and its file pointer
		// is put back afterwards.
		synchronized (reader)
		{
			long savedPos = reader.getFilePointer();
			reader.seek(readerStartPos + start);
			if (reader.read(chunk, 0, len) < len)
				WMSLoggerFactory.getLogger(FastBufferBase.class).error("FastBufferBase.loadChunk[" + name + "]: short read of chunk " + chunkNumber);
			reader.seek(savedPos);
		}
		chunkIndex = chunkNumber;
	}

	// the index of the entry whose first number is value, else -(insertion point)-1
	protected int binarySearchValue(long value, int startPos)
	{
		// The first column must be sorted ascending.
		int low = startPos;
		int high = length() - 1;
		if (index != null && data == null)
		{
			int perChunk = itemsPerChunk();
			int c = 0;
			// c ends at the last chunk whose first value is <= value: index {0, 100, 200} and
			// value 150 give chunk 1. A value below index[1] stays in chunk 0.
			while (c + 1 < index.length && index[c + 1] <= value)
				c++;
			low = Math.max(low, c * perChunk);
			// The last indexed chunk is searched to the table's end, which covers an index cut
			// short by maxChunks.
			if (c + 1 < index.length)
				high = Math.min(high, (c + 1) * perChunk - 1);
		}
		while (low <= high)
		{
			// The unsigned shift keeps the midpoint right even if low + high overflows int.
			int mid = (low + high) >>> 1;
			long midValue = getValue(mid, 0);
			if (midValue < value)
				low = mid + 1;
			else if (midValue > value)
				high = mid - 1;
			else
				return mid;
		}
		// -1 means value belongs before entry 0; -(n + 1) means after the last of n entries.
		return -(low + 1);
	}

	public void generateIndex()
	{
		generateIndex(chunkCount());
	}

	// keeps the first number of each chunk (up to maxChunks) so that searches read one chunk only
	public void generateIndex(int maxChunks)
	{
		// Only the first entry of each chunk is read, so each chunk is loaded once.
		int count = Math.min(maxChunks, chunkCount());
		long[] newIndex = new long[count];
		for (int i = 0; i < count; i++)
			newIndex[i] = getValue(i * itemsPerChunk(), 0);
		// The index is assigned only when complete, so a search never sees a half-filled one.
		index = newIndex;
	}

	public int length()
	{
		// A partial trailing entry is not counted.
		return (data != null ? data.length : totalSize) / entrySize;
	}

	public int itemsPerChunk()
	{
		// In memory, or with a buffer smaller than one entry, the whole table is one chunk. max(1,
		// ...) keeps an empty table from dividing by zero.
		if (data != null || bufferSize < entrySize)
			return Math.max(1, length());
		return bufferSize / entrySize;
	}

	public int chunkCount()
	{
		int perChunk = itemsPerChunk();
		// Rounds up: 1000 entries at 512 a chunk give 2, and an empty table gives 0.
		return (length() + perChunk - 1) / perChunk;
	}

	public void allocateBuffer()
	{
		// The chunk size is fixed here, so call this again after changing bufferSize or entrySize.
		// chunkIndex -1 forces a reload.
		chunk = new byte[itemsPerChunk() * entrySize];
		chunkIndex = -1;
	}

	public void setBufferSize(int value)
	{
		// An already allocated chunk keeps its size.
		this.bufferSize = value;
	}

	public void setRandomAccessReaderStartPos(long value)
	{
		this.readerStartPos = value;
	}

	public void setRandomAccessReader(IRandomAccessReader value)
	{
		this.reader = value;
	}

	public void setEntrySize(int value)
	{
		this.entrySize = value;
	}

	public void setDataSize(int value)
	{
		this.dataSize = value;
	}

	public void setData(byte[] value)
	{
		// A non-null array switches every lookup to memory and leaves the reader unused.
		this.data = value;
	}

	public void setTotalSize(int value)
	{
		this.totalSize = value;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String value)
	{
		this.name = value;
	}
}
