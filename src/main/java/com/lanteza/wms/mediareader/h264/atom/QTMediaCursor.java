/*
 * Maps sample numbers of one track to timecodes, byte offsets, sizes, key-frame flags, composition
 * offsets and sample-description ids, using tables read once from the track's stbl atom. load
 * copies those tables and builds sparse TreeMap checkpoints into the time-to-sample table.
 * moveToSample, moveNextSample and movePrevSample set cursor.sample and then call updateCursor,
 * which fills the Cursor fields that cursorType selects. Lookups share cached positions
 * (time-to-sample entry, sample-to-chunk run, last file location, ctts entry), so forward access
 * resumes where the previous call stopped instead of rescanning. close drops the tables and resets
 * most caches.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A single current position is held in cursor; the getters read it, so a move must happen before
 * values change.
 */
public class QTMediaCursor
{
	/**
	 * Directions for findKeySample when the sample is not itself a key frame: KEY_UP takes the
	 * earlier sync sample, KEY_DOWN the later one, and any other value takes the nearer one.
	 */
	public static final int KEY_UP = 1;
	public static final int KEY_DOWN = 2;
	public static final int KEY_CLOSESTS = 3;
	/**
	 * Sync sample numbers and description ids in the tables are 1-based; adding or subtracting
	 * this converts to and from the 0-based numbers used here.
	 */
	public static final int KEYOFFSET = 1;
	/**
	 * TYPE_FULL fills every cursor field; TYPE_SIZES fills location, size and description but
	 * leaves timecode, key flag and ctts at their previous values.
	 */
	public static final int TYPE_FULL = 0;
	public static final int TYPE_SIZES = 1;
	/**
	 * TYPE_TIMECODES fills timecode, key flag and ctts and the location only for single-chunk
	 * tracks; sampleSize is not updated.
	 */
	public static final int TYPE_TIMECODES = 2;
	/**
	 * load adds a checkpoint at every multiple of this many time-to-sample entries.
	 */
	public static final int SAMPLEINDEXFREQ = 128;
	
	private QTAtomtrak trak = null;
	private long sampleSize = 0L;		// constant sample size (0 if sizes vary)
	/**
	 * Two columns per row: column 0 is a run length in samples, column 1 the duration of each
	 * sample in that run.
	 */
	private IFastIntBuffer timeToSample = null;	// count, duration
	private long timeToSampleCount = 0L;
	/**
	 * Set only when the table has exactly one row, so every sample has this duration.
	 */
	private int constantDuration = -1;
	private IFastLongBuffer syncSamples = null;	// key frames
	private IFastIntBuffer sampleSizes = null;			// only present if size isn't constant
	private IFastLongBuffer chunkOffsets = null;			// array of file offsets
	/**
	 * Columns: 0 first chunk of the run, 1 samples per chunk, 2 description id; only differences
	 * of column 0 are used, so its base does not matter.
	 */
	private IFastIntBuffer sampleToChunk = null;		// table mapping samples to chunks
	private IFastIntBuffer cttsValues = null;
	private long cttsCount = 0L;
	private long timescale = 0L;
	private long sampleCount = 0L;

	/*
	 * sample/timecode index into the time to sample table (every SAMPLEINDEXFREQ entries or per buffer chunk)
	 */
	private TreeMap<Long, TimeToSampleIndex> timeIndexBySample = new TreeMap<Long, TimeToSampleIndex>();
	/**
	 * The same TimeToSampleIndex objects as timeIndexBySample, keyed by the timecode at which each
	 * checkpointed entry starts.
	 */
	private TreeMap<Long, TimeToSampleIndex> timeIndexByTimecode = new TreeMap<Long, TimeToSampleIndex>();
	/**
	 * Start sample, start timecode and row of the time-to-sample entry last matched by
	 * sampleToTimecode; cachedEntry below 0 means no cache.
	 */
	private long cachedSample = -1L;
	private long cachedTimecode = -1L;
	private int cachedEntry = -1;
	
	/**
	 * Sample range [chunkStart, chunkEnd) of the sample-to-chunk run last found, with its samples
	 * per chunk, description and first 0-based chunk.
	 */
	private long chunkStart = -1;
	private long chunkEnd = -1;
	private int cachedChunkSamples = -1;
	private int cachedChunkDesc = -1;
	private int cachedChunkFirst = -1;

	/**
	 * Run from which locateChunk resumes its walk; runIndex -1 means walk from the first run.
	 */
	private long runSample = -1;
	private int runIndex = -1;
	private int runFirstChunk = -1;
	
	private long cttsCachedSample = -1;
	private int cttsCachedIndex = -1;
	
	// file location and size of the last sample looked up
	private int cachedChunk = -1;
	/**
	 * Offset within the chunk, size and byte location that go with cachedChunk; fileLocAndSize
	 * reuses them for the same or the next sample.
	 */
	private int cachedChunkOffset = -1;
	private int cachedSampleSize = -1;
	private long cachedFileLoc = -1;
	
	// Output cursor type
	private int cursorType = TYPE_FULL;

	// sample description count
	private long sampleDescriptionCount = 0L;
	
	/**
	 * True when the sample count equals the chunk count and the first and last runs share a
	 * description, so each chunk offset is read as one sample's location.
	 */
	private boolean singleChunk = false;
	private int singleSampleDesc = -1;

	/**
	 * A checkpoint into the time-to-sample table: the row index, the timecode at the row's start
	 * (stored in duration) and the first sample of that row.
	 */
	class TimeToSampleIndex
	{
		public int index = -1;
		public long duration = -1L;
		public long sample = -1;
		
		public TimeToSampleIndex(int index, long timecode, long sample)
		{
			super();
			this.index = index;
			// The timecode argument is stored in duration; both lookups read it back as the row's
			// start timecode.
			this.duration = timecode;
			this.sample = sample;
		}
		
	}
	
	/*
	 * output.  could be updated in batch or individually as demand dictates
	 */
	
	Cursor cursor = new Cursor();
	
	/**
	 * Values for the current sample as filled by updateCursor; which fields are current depends on
	 * cursorType.
	 */
	class Cursor
	{
		// like the sample #   
		public long sample = 0L;
		// in timescale units
		public long timecode = 0L;

		/**
		 * Absolute byte position of the sample's data in the file.
		 */
		public long fileLoc = 0L;
		
		// is this a key frame?
		public boolean isKeyFrame = false;

		// presentation time offset
		public int ctts;
		
		public long sampleSize;
	
		// which description matches this sample
		public long sampleDesc = 0L;
		
		/**
		 * Builds a one-line text of sample, timecode, file location and key-frame flag.
		 */
		@Override
		public String toString()
		{
			return FileChunk.concat(91 - 40, "Pagexj#:h&") + this.sample + Base64.subSequence("2gw/", 85 - 67) + this.timecode
					+ Base64.subSequence("7~u ", 39 * 17) + this.fileLoc + FileChunk.concat(119 - 94, "9q~e'") + this.isKeyFrame;
		}
	};
	
	
	
	/**
	 * load has to run first, since moveToSample checks against sampleCount; with zero samples the
	 * move returns false and the cursor keeps its defaults.
	 */
	public QTMediaCursor(QTAtomtrak trak)
	{
		this.trak = trak;
		load();
		moveToSample(0);
	}

	// number of chunks in the given sample-to-chunk run; 0 for the last run
	private final int samplesPerChunkRun(int n)
	{
		// Despite the name, returns the number of chunks in run n, from the first-chunk column of
		// the next run, e.g. runs starting at chunks 1 and 5 give 4; the last run returns 0, which
		// locateChunk treats as an open-ended tail.
		if(n < this.sampleToChunk.length()-1)
		{
			return this.sampleToChunk.get(n+1, 0) - this.sampleToChunk.get(n,0);			
		}
		return 0;
	}

	// file offset of the given chunk; 0 if the chunk is outside the chunk offset table
	private final long chunkOffsetAt(int chunk)
	{
		if(chunk >= 0 && chunk < this.chunkOffsets.length())
			return this.chunkOffsets.get(chunk);
		return 0L;
	}

	private final void load()
	{
		QTAtomtrak atomTrak = this.trak;
		// Every table comes from this stbl atom; the timescale comes from the mdia atom.
		QTAtomstbl stbl = atomTrak.getMdiaAtom().getMinfAtom().getStblAtom();
		
		this.sampleSize = stbl.getSampleSize();
		
		this.timeToSample = stbl.getTimeToSample();		
		this.timeToSampleCount = (this.timeToSample == null) ? 0 : this.timeToSample.length();
		// A single row enables the multiply-only paths in sampleToTimecode and timecodeToSample.
		if(this.timeToSampleCount == 1)
			this.constantDuration = this.timeToSample.get(0, 1);
		
		this.syncSamples = stbl.getSyncSamples();
		
		this.sampleToChunk = stbl.getSampleToChunk();
		this.sampleSizes = stbl.getSampleSizes();
		this.chunkOffsets = stbl.getChunkOffsets();
		
		this.timescale = atomTrak.getMdiaAtom().getTimescale();
	
		this.cttsValues = stbl.getCttsValues();
		this.cttsCount = (this.cttsValues == null) ? 0 : this.cttsValues.length();
		
		this.sampleDescriptionCount = stbl.getSampleDescriptionCount();
		
		long totalSamples = 0L;
		long totalTimecode = 0L;
		
		if (timeToSample != null)
		{

			// index time to sample entries
			
			int timeToSampleFreq = (int)timeToSampleCount;
			// The checkpoint spacing is the smaller of the row count and the buffer's items per
			// chunk.
			if(timeToSample.itemsPerChunk() < timeToSampleCount)
				timeToSampleFreq = timeToSample.itemsPerChunk();

			// The loop condition reads the field; inside the body a local int of the same name
			// shadows it with the row's sample count.
			for (int n = 0; n < timeToSampleCount; n++)
			{
				int timeToSampleCount = timeToSample.get(n, 0);
				int timeToSampleDuration = timeToSample.get(n, 1);
				
				// Row 0 gets no checkpoint, since lookups start from row 0 when no checkpoint
				// precedes them.
				if(n > 0)
				{
					// E.g. 300 rows with itemsPerChunk of at least 300 give spacing 300, so
					// checkpoints land only at rows 128 and 256.
					if(n % timeToSampleFreq == 0 || n % SAMPLEINDEXFREQ == 0)
					{
						TimeToSampleIndex e = new TimeToSampleIndex(n, totalTimecode, totalSamples);
						timeIndexBySample.put(totalSamples, e);
						timeIndexByTimecode.put(totalTimecode, e);
					}
				}

				totalSamples += timeToSampleCount;
				// The cast to long keeps count times duration from overflowing int.
				totalTimecode += ((long)timeToSampleCount * timeToSampleDuration);			
			}	
		}
		
		// When sizes vary, the size table's length replaces the sample total summed from
		// time-to-sample.
		if (sampleSize <= 0 && sampleSizes != null)
		{
			totalSamples = sampleSizes.length();
		}
		
		if(chunkOffsets != null && sampleToChunk != null)
		{
			int len = sampleToChunk.length();
			if(len > 0 && totalSamples == chunkOffsets.length() && sampleToChunk.get(0,2) == sampleToChunk.get((len-1), 2))
			{
				this.singleSampleDesc = sampleToChunk.get(0,2);
				this.singleChunk = true;
			}
		}
		
		// sampleCount bounds moveToSample, moveNextSample and isSampleValid.
		this.sampleCount = totalSamples;
	}
	
	/**
	 * Get the total size of the track's media data in bytes
	 * NOTE: This could be slow since it sums up all sample sizes when they vary.
	 * 
	 * @return Size, in bytes
	 */
	public long getTotalTrackSize()
	{
		long size = 0;
		if (this.sampleSize > 0)
		{
			// Constant-size tracks need no table walk: size times count.
			size = this.sampleSize * this.sampleCount;
		}
		else if (this.sampleSizes != null)
		{
			int len = this.sampleSizes.length();
			for (int i=0; i<len; i++)
			{
				size += this.sampleSizes.get(i);
			}
		}
		return size;
	}

	private final boolean isSyncSample(long sample)
	{
		if (syncSamples != null) 
		{
			// The sync table is sorted and 1-based, so sample+1 is searched; with no table every
			// sample counts as a key frame.
			int result = syncSamples.binarySearch(sample + KEYOFFSET);
			return (result >= 0);
		}
		return true;
	}
	
	public int getCTTS()
	{
		return cursor.ctts;
	}
	
	public int getCTTSMillis()
	{
		// Both absolute times are rounded before subtracting, so the result agrees with
		// getTimeMillis; e.g. timescale 90000, timecode 3000, ctts 3000 gives 67 - 33 = 34.
		long currentTime = Math.round(cursor.timecode * 1000.0 / timescale);
		long nextTime = Math.round((cursor.timecode+cursor.ctts) * 1000.0 / timescale);
		return (int)(nextTime - currentTime);
	}
	
	public long getTimeMillis()
	{
		return Math.round(cursor.timecode * 1000.0 / timescale);
	}
	
	public long getTimeSL()
	{
		// Units of 100 nanoseconds (10,000,000 per second), truncated by integer division.
		return cursor.timecode * 10000000L / timescale;
	}
	
	/**
	 * Get the timecode scaled to the parameter
	 * @param scale time base
	 * @return timecode
	 */
	public long getTimeScaled(int scale)
	{
		// The product is taken in long before the cast to double, so only the division is rounded.
		return Math.round( (double)(cursor.timecode * scale) / timescale);
	}

	public long timeMillisToTimecode(long millis)
	{
		return Math.round((double)millis * timescale / 1000.0);
	}
	
	public long timecodeToTimeMillis(long timecode)
	{
		return Math.round(timecode * 1000.0 / timescale);
	}

	public long timecodeToTimeSL(long timecode)
	{
		// Rounds to whole milliseconds first, so the result is always a multiple of 10000.
		return Math.round(timecode * 1000.0 / timescale) * 10000;
	}

	
	public int getKeyFrameCount()
	{
		if(syncSamples == null)
			return 0;
		
		return syncSamples.length();
	}
	
	public long getKeyFrameSample(int keyframe)
	{
		if(syncSamples == null)
			return -1;

		return syncSamples.get(keyframe) - KEYOFFSET;
	}
	
	/**
	 * Get the closest key frame to the actual
	 */
	public long findKeySample(long sample, int direction)
	{
		long keysample = sample;
		
		if (syncSamples == null)
		{
			return keysample;
		}
		
		// A direct hit means the sample is itself a key frame and is returned unchanged.
		int index = syncSamples.binarySearch(sample + KEYOFFSET);
		
		if (index < 0)
		{
			int syncCount = syncSamples.length();
			// E.g. sync table {1, 31, 61} and sample 40: the search for 41 gives insertion point
			// 2; KEY_UP returns 30, KEY_DOWN 60, closest compares 10 with 20 and returns 30.
			int insertIndex = (-index - 1);
			if (insertIndex == 0)
			{
				// Before the first sync entry the result is sample 0, whether or not 0 is listed.
				keysample = 0;
			}
			else if (insertIndex >= syncCount)
			{
				keysample = syncSamples.get(syncCount-1) - KEYOFFSET;
			}
			else if (direction == KEY_UP)
			{
				keysample = syncSamples.get(insertIndex-1) - KEYOFFSET;
			}
			else if (direction == KEY_DOWN)
			{
				keysample = syncSamples.get(insertIndex) - KEYOFFSET;
			}
			else
			{
				//up
				long upSample = syncSamples.get(insertIndex-1) - KEYOFFSET;
				//down
				long downSample = syncSamples.get(insertIndex) - KEYOFFSET;
				long upDiff = Math.abs(sample-upSample);
				long downDiff = Math.abs(sample-downSample);
				// A tie goes to the earlier key frame.
				if (upDiff <= downDiff)
				{
					keysample = upSample;
				}
				else
				{
					keysample = downSample;
				}
			}
		}
		
		return keysample;
	}

    public int sampleToCTTS(long sample)
    {
    	int ctts = 0;
    	
		if (cttsCount > 0)
		{
			long entrySample = 0;
			int entryIndex = 0;
			
			// Resume from the cached entry only when moving forward; a backward request rescans
			// from row 0.
			if(cttsCachedSample != -1)
			{
				if(sample >= cttsCachedSample)
				{				
					entrySample = cttsCachedSample;
					entryIndex = cttsCachedIndex;
				}
			}
			
			do
			{
				int count = cttsValues.get(entryIndex, 0);
				if (sample < entrySample + count)
				{
					ctts = cttsValues.get(entryIndex, 1);
					cttsCachedIndex = entryIndex;
					cttsCachedSample = entrySample;
					break;
				}
				entrySample += count;				
				entryIndex++;
			}			
			while (entryIndex < cttsCount);
		}	
		
		// Samples past the table's end, or a track without ctts, give 0.
		return ctts;
    }
    
	public long sampleToTimecode(long sample)
	{		
		long timecode = 0;
		
		// Sample 0 and negative samples give timecode 0.
		if (sample > 0)
		{
			if (timeToSampleCount == 1)
			{
				timecode = sample * constantDuration;
			}
			else
			{
				long entrySample = 0;
				int entryIndex = 0;
				
				if(cachedEntry >= 0)
				{
					// only reuse the cached entry when the sample is close after it
					if(sample >= cachedSample && (sample-cachedSample) < 200)
					{				
						entrySample = cachedSample;
						timecode = cachedTimecode;
						entryIndex = cachedEntry;
					}
					else
					{
						cachedEntry = -1;
					}
				}
				
				if(cachedEntry < 0)
				{
					// headMap(sample + 1) keeps checkpoints starting at or before sample; the last
					// one is the nearest.
					SortedMap<Long, TimeToSampleIndex> head = timeIndexBySample.headMap(sample + 1);
					if(head.size() > 0)
					{
						TimeToSampleIndex sti = head.get(head.lastKey());
						entrySample = sti.sample;
						entryIndex = sti.index;
						timecode = sti.duration;
					}
				}
				
				// Cleared so that when no row matches (sample past the end) the cache stays
				// invalid and the result is the total duration.
				cachedEntry = -1;
				do
				{
					int count = timeToSample.get(entryIndex, 0);
					int entryDuration = timeToSample.get(entryIndex, 1);

					if (sample < entrySample + count)
					{
						cachedSample = entrySample;
						cachedTimecode = timecode;
						cachedEntry = entryIndex;
						// E.g. rows (10, 100) and (5, 200), sample 12: row 0 is passed with
						// timecode 1000, row 1 matches, giving 1000 + 2 * 200 = 1400.
						timecode = timecode + (sample - entrySample) * entryDuration;					
						break;
					}
					
					entrySample += count;
					timecode += (long)count * entryDuration;
					entryIndex++;
				}
				while (entryIndex < timeToSampleCount);
			}
		}
		return timecode;
	}
	
	/**
	 * Get the sample number for a given timecode.  Note: could return sample outside of range of samples
	 * @param timecode 
	 * @return number
	 */
	public long timecodeToSample(long timecode)
	{
		long sample = 0;
		
		if (timecode > 0)
		{
			if (timeToSampleCount == 1)
			{
				// A non-positive duration leaves the sample at 0.
				if(constantDuration > 0)
					sample = timecode / constantDuration;
			}
			else
			{
				long entryTimecode = 0;
				int entryIndex = 0;
				
				// headMap excludes a checkpoint starting exactly at timecode; the loop still
				// reaches that row from the previous one.
				SortedMap<Long, TimeToSampleIndex> head = timeIndexByTimecode.headMap(timecode);
				if(head.size() > 0)
				{
					TimeToSampleIndex sti = head.get(head.lastKey());
					sample = sti.sample;
					entryIndex = sti.index;
					entryTimecode = sti.duration;
				}				
			
				do
				{
					int count = timeToSample.get(entryIndex,0);
					int entryDuration = timeToSample.get(entryIndex,1);
					long entryTime = (long)count * entryDuration;
					// Zero-duration rows cannot hold the timecode and only add their sample count.
					if (entryDuration != 0 && timecode < entryTimecode + entryTime)
					{
						// Integer division rounds down to the sample already started, e.g. rows
						// (10, 100), (5, 200) and timecode 1450 give 10 + 450 / 200 = 12.
						sample = sample + (timecode - entryTimecode) / entryDuration;
						break;
					}
					
					sample += count;
					entryTimecode += (long)count * entryDuration;
					entryIndex++;
				}
				while (entryIndex < timeToSampleCount);
			}
		}
		
		return sample;
	}
	
	/**
	 * entry is locateChunk's result: 0-based chunk, position within the chunk and description id;
	 * returns {byte location, size}.
	 */
	private final long[] fileLocAndSize(long sample, int[] entry)
	{
		long[] ret = new long[2];
		
		long fileLoc = 0L;
		long size = 0L;
		
		if (this.sampleSize > 0)
		{
			size = this.sampleSize;
			// Fixed-size samples sit back to back in the chunk, so location is the chunk offset
			// plus size times position.
			fileLoc = chunkOffsetAt(entry[0]) + this.sampleSize * entry[1];
		}
		else if (this.sampleSizes != null)
		{
			// Same chunk and position as the last call: reuse its result.
			if (this.cachedChunk == entry[0] && entry[1] == this.cachedChunkOffset && this.cachedSampleSize > 0)
			{
				// use the cached fileLoc;

				fileLoc = this.cachedFileLoc;
				size = this.cachedSampleSize;
			}
			else if(this.cachedChunk == entry[0] && entry[1] > 0 && ((this.cachedChunkOffset == entry[1] - 1) && this.cachedSampleSize > 0))
			{
				// same chunk, one sample after the cached one.  avoids summing up the sizes
				// start with the last fileLoc

				fileLoc = this.cachedFileLoc + this.cachedSampleSize;
				size = (sample >= 0 && sample < this.sampleSizes.length()) ? this.sampleSizes.get((int)sample) : 0;
			}
			else
			{
				fileLoc = chunkOffsetAt(entry[0]);

				// first sample within chunk
				int firstSample = (int)(sample - entry[1]);

				// sum up all the sizes up to the entry[1]
				long s = 0;
				// E.g. earlier samples in the chunk of 500 and 300 bytes put sample 2 at chunk
				// offset + 800.
				for (int n = 0; n < entry[1]; n++)
				{
					int index = firstSample + n;
					if (index >= 0 && index < this.sampleSizes.length())
						s += this.sampleSizes.get(index);
				}

				fileLoc += s;
				size = (sample >= 0 && sample < this.sampleSizes.length()) ? this.sampleSizes.get((int)sample) : 0;
			}

			// update the cached fileLoc

			this.cachedChunk = entry[0];
			this.cachedChunkOffset = entry[1];
			this.cachedSampleSize = (int) size;
			this.cachedFileLoc = fileLoc;
		}

		ret[0] = fileLoc;
		ret[1] = size;
		
		return ret;
	}
	
	private final int[] locateChunk(long sample)
	{
		// returns [chunk #, offset within chunk, description id]
		int chunk = 0;
		int chunkOffset = 0;
		// Default description id 1 (1-based) when there is no sample-to-chunk table.
		int chunkDesc = 1;
		
		if(this.sampleToChunk == null || this.sampleToChunk.length() == 0)
			return new int[] { chunk, chunkOffset, chunkDesc };
		
		// walk the sample-to-chunk runs unless the sample is within the cached run
		if(sample < this.chunkStart || sample >= this.chunkEnd)
		{
			long firstSample = 0;
			int chunkRun = 0;
			int fromChunk = 0;
			
			if(this.runIndex >= 0)
			{
				// A saved run is reused only when the sample is at or after its start; otherwise
				// the walk starts at run 0.
				if(sample >= this.runSample)
				{
					chunkRun = this.runIndex;
					firstSample = this.runSample;
					fromChunk = this.runFirstChunk;
				}
			}
			
			this.runIndex = -1;
			
			while(true)
			{
				int runChunks = samplesPerChunkRun(chunkRun);
				int chunkSamples = this.sampleToChunk.get(chunkRun, 1);
				int runDesc = this.sampleToChunk.get(chunkRun, 2);
				if(runChunks == 0)
				{
					// last run
					this.chunkStart = firstSample;
					// runChunks is 0 here, so chunkEnd equals chunkStart and the cached range is
					// empty; runIndex stays -1.
					this.chunkEnd = firstSample + runChunks * chunkSamples;
					this.cachedChunkSamples = chunkSamples;
					this.cachedChunkDesc = runDesc;
					this.cachedChunkFirst = fromChunk;
					// E.g. runs at chunks 1 and 3 with 4 and 2 samples per chunk, sample 10: run 0
					// spans chunks 0-1 and samples 0-7, then the last run gives chunk 2 + 2 / 2 =
					// 3, offset 0.
					chunk = (chunkSamples > 0) ? (int)(fromChunk + ((sample - firstSample) / chunkSamples)) : fromChunk;
					chunkOffset = (chunkSamples > 0) ? (int)(((sample - firstSample) % chunkSamples)) : 0;	
					chunkDesc = this.cachedChunkDesc; 
					break;
				}
				
				if(chunkSamples > 0 && sample < (firstSample + runChunks * chunkSamples))
				{
					this.chunkStart = firstSample;
					this.chunkEnd = firstSample + runChunks * chunkSamples;
					this.cachedChunkSamples = chunkSamples;
					this.cachedChunkDesc = runDesc;
					this.cachedChunkFirst = fromChunk;
					this.runIndex = chunkRun;
					this.runSample = firstSample;
					this.runFirstChunk = fromChunk;
					chunk = (int)(fromChunk + ((sample - firstSample) / chunkSamples));
					chunkOffset = (int)(((sample - firstSample) % chunkSamples));	
					chunkDesc = this.cachedChunkDesc; 
					break;
				}
				
				firstSample += (runChunks * chunkSamples);
				fromChunk += runChunks;
				chunkRun++;
			}			
		}
		else
		{
			// Inside the cached run the chunk follows by division alone.
			chunk = (int)(this.cachedChunkFirst + ((sample - this.chunkStart) / this.cachedChunkSamples));
			chunkOffset = (int)(((sample - this.chunkStart) % this.cachedChunkSamples));
			chunkDesc = this.cachedChunkDesc;
		}

		return new int[] { chunk, chunkOffset, chunkDesc };
	}
	
	/*
	 * Get audio sample time (8000 * 4 per second)
	 */

	public long getAudioTime()
	{
		return (cursor.timecode * 8000L * 4L / this.timescale);
	}

	/*
	 * Get time in a 90K clock
	 */

	public long get90HzTime()
	{
		return Math.round(cursor.timecode * 90000.0 / timescale);
	}
	
	/*
	 * Get a video seek point
	 */
	
	public double getSeekPoint()
	{
		return (double)cursor.timecode / timescale;
	}
	
	public long getFileLoc()
	{
		return cursor.fileLoc;
	}

	public long getSample()
	{
		return cursor.sample;
	}
	
	public long getSampleDesc()
	{
		// Values of 1 or more are table ids and become 0-based.
		if(cursor.sampleDesc >= KEYOFFSET)
		{
			return cursor.sampleDesc - KEYOFFSET;
		}
		else
		{
			// Other values (the initial 0, or -1 from TYPE_TIMECODES) need no lookup when there is
			// at most one description.
			if (this.sampleDescriptionCount <= 1)
				return 0;
		}
		
		// get actual sample
		
		if(this.singleChunk)
			return this.singleSampleDesc;
		
		int entry[] = locateChunk(cursor.sample);
		return entry[2] - KEYOFFSET;
	}
	
	public boolean isKeyFrame()
	{
		return cursor.isKeyFrame;
	}
	
	public long getSize()
	{
		return cursor.sampleSize;
	}
	
	private final void updateCursor(Cursor cursor)
	{
		int[] loc = null;
		long[] locsz = null;
		
		switch(this.cursorType)
		{
			case TYPE_SIZES:
			{
				if(this.singleChunk)
				{
					// In single-chunk mode the sample number indexes the chunk offset table
					// directly.
					this.cursor.fileLoc = (this.cursor.sample >= 0 && this.cursor.sample < this.chunkOffsets.length()) ? this.chunkOffsets.get((int)this.cursor.sample) : 0L;
					this.cursor.sampleDesc = this.singleSampleDesc;
					this.cursor.sampleSize = (this.sampleSize > 0) ? this.sampleSize : ((this.sampleSizes == null) ? 0 : this.sampleSizes.get((int)this.cursor.sample));
				}
				else
				{
					loc = locateChunk(this.cursor.sample);
					locsz = fileLocAndSize(this.cursor.sample, loc);			
					this.cursor.fileLoc = locsz[0];
					this.cursor.sampleSize = locsz[1];
					this.cursor.sampleDesc = loc[2];
				}
				break;
			}
			case TYPE_TIMECODES:
			{
				this.cursor.timecode = this.sampleToTimecode(this.cursor.sample);
				if(this.singleChunk)
				{
					this.cursor.fileLoc = (this.cursor.sample >= 0 && this.cursor.sample < this.chunkOffsets.length()) ? this.chunkOffsets.get((int)this.cursor.sample) : 0L;
					this.cursor.sampleDesc = -1;
				}
				else
				{
					loc = locateChunk(this.cursor.sample);			
					// -1 marks the description as not filled, so getSampleDesc looks it up on
					// demand.
					this.cursor.sampleDesc = -1L;					
				}
				this.cursor.isKeyFrame = isSyncSample(this.cursor.sample);
				this.cursor.ctts = sampleToCTTS(this.cursor.sample);
				break;
			}
			case TYPE_FULL:
			{
				this.cursor.timecode = this.sampleToTimecode(this.cursor.sample);
				if(this.singleChunk)
				{
					this.cursor.fileLoc = (this.cursor.sample >= 0 && this.cursor.sample < this.chunkOffsets.length()) ? this.chunkOffsets.get((int)this.cursor.sample) : 0L;
					this.cursor.sampleDesc = this.singleSampleDesc;
					this.cursor.sampleSize = (this.sampleSize > 0) ? this.sampleSize : ((this.sampleSizes == null) ? 0 : this.sampleSizes.get((int)this.cursor.sample));
				}
				else
				{
					loc = locateChunk(this.cursor.sample);
					locsz = fileLocAndSize(this.cursor.sample, loc);			
					this.cursor.fileLoc = locsz[0];
					this.cursor.sampleSize = locsz[1];
					this.cursor.sampleDesc = loc[2];
				}
				this.cursor.isKeyFrame = isSyncSample(this.cursor.sample);
				this.cursor.ctts = sampleToCTTS(this.cursor.sample);
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * The new type applies from the next move; the fields now in cursor are not refreshed.
	 */
	public void setCursorType(int cursortype)
	{
		// which elements of the cursor are valid
		
		this.cursorType = cursortype;
	}
	
	public boolean isSampleValid(long sample)
	{
		return (sample >= 0 && sample < sampleCount);
	}

	public boolean moveToSample(long sample)
	{
		// Out-of-range requests return false and leave the cursor where it was.
		if (sample < 0 || sample >= sampleCount)
			return false;

		this.cursor.sample = sample;
		updateCursor(this.cursor);
		
		return true;
	}

	public boolean movePrevSample()
	{
		boolean eos = false;
	
		if (this.cursor.sample <= 0)
		{
			eos = true;
		}
		else
		{
			this.cursor.sample -= 1;
			updateCursor(this.cursor);
		}
		
		return !eos;
	}

	public boolean moveNextSample()
	{
		boolean eos = false;
	
		// At the last sample, returns false without moving.
		if (this.cursor.sample >= sampleCount - 1)
		{
			eos = true;
		}
		else
		{
			this.cursor.sample += 1;
			updateCursor(this.cursor);
		}
		
		return !eos;
	}

	public long getSampleCount()
	{
		return this.sampleCount;
	}
	
	public long[] getKeyFrameTimecodes()
	{
		// Returns null, not an empty array, when the track has no sync table.
		long[] timecodes = null;
		if(syncSamples != null)
		{
			int len = syncSamples.length();
			timecodes = new long[len];
	
			for(int i=0;i<len;i++)
			{
				long sample = syncSamples.get(i) - KEYOFFSET;		
				timecodes[i] = this.sampleToTimecode(sample);
			}
		}
		return timecodes;		
	}
	
	public long[] getKeyFrameTimesMillis()
	{
		long[] times = null;
		
		if(syncSamples != null)
		{
			int len = syncSamples.length();
			times = new long[len];

			for(int i=0;i<len;i++)
			{
				long sample = syncSamples.get(i) - KEYOFFSET;
				// Rounded the same way as getTimeMillis, so values match the times reported when
				// moving to those samples.
				long t = Math.round(this.sampleToTimecode(sample) * 1000.0 / timescale);
				times[i] = t;
			}
		}
		
		return times;		
	}

	public long getTimescale()
	{
		return this.timescale;
	}
	
	/**
	 * Drops table references and resets the chunk, ctts and file-location caches; the checkpoint
	 * maps and the time-to-sample cache are left as they are.
	 */
	public void close()
	{
		this.trak = null;
		
		this.sampleSize = 0L;
		this.timeToSample = null;
		this.timeToSampleCount = 0L;
		this.constantDuration = -1;
		this.syncSamples = null;
		this.sampleSizes = null;
		this.chunkOffsets = null;
		this.sampleToChunk = null;
		this.cttsValues = null;
		this.cttsCount = 0L;
		this.timescale = 0L;
		this.sampleCount = 0L;
		this.chunkStart = -1;
		this.chunkEnd = -1;
		this.cachedChunkSamples = -1;
		this.cachedChunkDesc = -1;
		this.cachedChunkFirst = -1;
		this.cttsCachedIndex = -1;
		this.cttsCachedSample = -1;
		this.cachedChunk = -1;
		this.cachedChunkOffset = -1;
		this.cachedSampleSize = -1;
		this.cachedFileLoc = -1;
		
	}
	
	
}
