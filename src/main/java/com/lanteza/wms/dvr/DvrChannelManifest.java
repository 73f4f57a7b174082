/*
 * Keeps a per-channel catalogue of DVR manifest entries in two sorted maps, one keyed by entry
 * index and one by start timecode, which putEntry and removeEntry always update together under the
 * object's monitor. purge moves a live window forward by setting minIndex and lowestDvrStart, then
 * drops entries lying more than historyLength indices behind that window. "Recorded" queries see
 * every stored entry, while "live" queries start at the window's lower bound and, when
 * supportsPlaylistShorter is set, also hide the playlistShortenBy newest entries. Time lookups use
 * subMap, headMap and tailMap on the timecode map. The whole manifest can be written to, and
 * restored from, a versioned binary record.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest {
	/**
	 * The class object is the key handed to WMSLoggerFactory by every log call in this class.
	 */
	private static final Class<DvrChannelManifest> logger = DvrChannelManifest.class;
    
    protected static final boolean debugManifest = false;
    
    /**
     * How many indices purge keeps behind the new live lower bound before it removes older
     * entries; the constructor and deserialize overwrite this default.
     */
    private int historyLength = 10;
    /**
     * Number of newest entries hidden from live views and from getLastLiveEntry, but only while
     * supportsPlaylistShorter is true.
     */
    private int playlistShortenBy = 2;
    
    /**
     * Set by putEntry to the stop timecode of the most recently added entry, whatever its position
     * in time order, and can also be set directly through setDvrTime.
     */
    protected long dvrTime = 0;
    protected int type;
    
	protected boolean supportsPlaylistShorter = false;
	/**
	 * Start time of the entry at minIndex; live time queries never return entries starting before
	 * it. It stays 0 until purge or deserialize sets it.
	 */
	private long lowestDvrStart = 0;
	/**
	 * Lowest index of the live window. purge sets it to the purged index plus one, and
	 * getFirstIndex never reports an index below it.
	 */
	private int minIndex = 0;
	
	/**
	 * Free-form text that is added to every log message so that lines from different manifests can
	 * be told apart.
	 */
	protected String contextStr = "";
	
	/**
	 * Holds the same entries as indexMap, keyed by start timecode, so a second entry with an equal
	 * start timecode replaces the first one in this map only.
	 */
	private final TreeMap<Long, DvrManifestEntry> timecodeMap = new TreeMap<Long, DvrManifestEntry>();
	/**
	 * Entries keyed by their index. Ascending key order is the order used by every index range,
	 * purge and tail view.
	 */
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();
	
	/**
	 * Stores the window settings used later by purge (historyLength) and by the live views
	 * (supportsPlaylistShorter and playlistShortenBy).
	 */
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int historyLength, int playlistShortenby) {
		this.type = type;
		this.historyLength = historyLength;
        this.playlistShortenBy = playlistShortenby;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
		if( !this.supportsPlaylistShorter ) {
			int unused = 0;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#setContextStr(java.lang.String)
	 */
	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#addToManifest(com.lanteza.wms.dvr.DvrManifestEntry)
	 */
	public void addToManifest(DvrManifestEntry entry) {
		long startTimecode = entry.getStartTimecode();
		// The entry is filed under its own index and start timecode; putEntry does the locking.
		putEntry(Integer.valueOf(entry.getIndex()), Long.valueOf(startTimecode), entry);
	}

	// all additions of entries to the index and timecode maps go through here so
	// we can synchronize against all write adds
	private final void putEntry(Integer index, Long timecode, DvrManifestEntry entry) {
		// Both puts and the dvrTime update happen under one lock, so a reader holding the monitor
		// never sees the two maps disagree about a newly added entry.
		synchronized (this) {
			indexMap.put(index, entry);
			timecodeMap.put(timecode, entry);
			
			// For example, adding entries with stop times 5000 and then 3000 leaves dvrTime at
			// 3000, because the last call wins.
			dvrTime = entry.getStopTimecode();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#purge(int)
	 */
	public synchronized List<DvrManifestEntry> purge(int index) {
		List<DvrManifestEntry> results = new ArrayList<DvrManifestEntry>();
		// An empty range is the fallback; when any early return or the catch path is taken,
		// nothing is removed.
		DvrManifestEntryRange range = new DvrManifestEntryRange(type);

		try {
			// move the live window past 'index', then remove the entries lying more
			// than historyLength entries before the new lower bound
			int first_key = indexMap.firstKey().intValue();
			// minIndex is advanced before the lookup below, so it stays advanced even when no
			// entry exists at the new bound and the method returns without removing anything.
			minIndex = index + 1;
			DvrManifestEntry min_entry = this.indexMap.get(minIndex);
			if (min_entry != null) {
				lowestDvrStart = min_entry.dvrStart;
			} else
				return results;
			
			// Worked example: purge(20) with historyLength 10 and the first stored index 5 gives
			// minIndex 21 and archive_index 21 - 10 - 1 = 10, so indices 5 to 10 are removed. If
			// the first stored index were 12 instead, 10 < 12 and nothing is removed.
			int archive_index = minIndex - historyLength - 1;
			if (archive_index < 0 || archive_index < first_key)
				return results;
				
			// Once the check above has passed, archive_index is at least first_key, so top equals
			// archive_index and the range runs from the oldest stored index up to it, inclusive.
			int top = Math.max(archive_index, first_key);
			int start = first_key;
			int end = top;
			range = new DvrManifestEntryRange(type, start, end);
			
		} catch (Exception ex) {
			// When indexMap is empty, firstKey throws; this catch logs the error, prints the stack
			// trace and returns the empty list with both maps unchanged.
			WMSLoggerFactory.getLogger(logger).error(String.format(FileChunk.concat(-50 - -18, ""), Base64.subSequence("", 60 - -22), contextStr, Integer.valueOf(type), Integer.valueOf(index), ex.getMessage()),ex);
			ex.printStackTrace();
			return results;
		}
		// Called while this synchronized method still holds the monitor; the nested lock inside
		// remove is simply re-entered.
		return remove(range);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#remove(com.lanteza.wms.dvr.DvrManifestEntryRange)
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range) {
		List<DvrManifestEntry> results = new ArrayList<DvrManifestEntry>();
		// Records only the first index in the range that has no entry, so that a single warning
		// can report where the gap starts.
		int first_out_of_bounds = -1;
		boolean error_on_bounds = false;
		try {
			if (range != null && !range.isEmpty()) {
			    synchronized (this) {
			        // These locals are the range bounds and hide the minIndex field for the rest
			        // of this block.
			        int minIndex = range.getStartIndex();
			        int maxIndex = range.getEndIndex();
			        // Every index from start to end inclusive is probed one by one, so the cost
			        // grows with the width of the range even where indices are missing.
			        for (int i = minIndex; i <= maxIndex; i++) {
			            DvrManifestEntry entry = indexMap.get(i);
			            if (entry != null) {
			                results.add(entry);
			                // removeEntry drops the entry from both maps, so the timecode map
			                // shrinks in step with the index map.
			                removeEntry(entry);
			            } else if (!error_on_bounds) {
			                // the range reaches an index that is not in the map
			                error_on_bounds = true;
			                first_out_of_bounds = i;
			            }
			        }
			        // Missing indices do not stop the loop; every entry present in the range is
			        // still removed, and a single warning names the first gap together with the
			        // bounds.
			        if (error_on_bounds) {
			        
						WMSLoggerFactory.getLogger(logger).warn(String.format(FileChunk.concat(485 / 138, ""), FileChunk.concat(43 * 37, ""), contextStr, Integer.valueOf(first_out_of_bounds), Integer.valueOf(minIndex), Integer.valueOf(maxIndex)));
			        }
			    }
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(logger).error(String.format(Base64.subSequence("", 327 / 90), Base64.subSequence("", 1455 / 225), contextStr, ex.getMessage()),ex);
		}
		return results;
	}

	/**
	 * Removes one entry from both maps, using the entry's own index and start timecode as the
	 * keys. A null entry does nothing.
	 */
	private final void removeEntry(DvrManifestEntry entry) {
		try {
			if (entry == null)
				return;

			synchronized (this) {
			    long startTimecode = entry.getStartTimecode();
                int index = entry.getIndex();
                indexMap.remove(Integer.valueOf(index));
                // The timecode key is removed without checking that it still maps to this entry,
                // so an entry that shares a start timecode with this one is also removed from this
                // map.
                timecodeMap.remove(Long.valueOf(startTimecode));
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(logger).error(String.format(FileChunk.concat(21 * 13, ""), Base64.subSequence("", -33 - -51), contextStr, entry, ex.getMessage()),ex);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#isEmpty()
	 */
	public boolean isEmpty() {
		// Emptiness is judged by the timecode map alone.
		return timecodeMap.isEmpty();
	}
	

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getDvrTime()
	 */
	public long getDvrTime() {
		return dvrTime;
	}
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getType()
	 */
    public int getType() {
        return type;
    }
	
    /* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#setDvrTime(long)
	 */
	public void setDvrTime (long dvrTime) {
		this.dvrTime = dvrTime;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLastRecordedIndex()
	 */
	public int getLastRecordedIndex() {
		// Returns 0 for an empty manifest, so callers cannot tell an empty manifest apart from one
		// whose highest index is 0.
		return indexMap.isEmpty() ? 0 : indexMap.lastKey();
	}

	// returns all entries on record
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntries()
	 */
	public List<DvrManifestEntry> getRecordedEntries() {
		List<DvrManifestEntry> returnmap = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
                // Only entries with non-negative indices are returned (see getRecordedIndexMap),
                // and they come back in ascending index order.
                returnmap.addAll(getRecordedIndexMap().values());
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.subSequence("", -63 - 2), Base64.subSequence("", 666 / 157), contextStr, Integer.valueOf(type), ex.getMessage()),ex);
				ex.printStackTrace();
			}
		}
		return returnmap;
	}

	// returns entries between the first and second input indices, inclusive, on record. end index must be greater than or equal to start index.
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntriesInRange(int, int)
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(int start, int end) {
		List<DvrManifestEntry> returnmap = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
                // Both ends are inclusive. For example, start 3 and end 5 returns the entries at
                // 3, 4 and 5 that exist, and start greater than end returns an empty list.
                returnmap.addAll(getEntriesInIndexRange(start, end).values());
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(FileChunk.concat(-52 - -64, ""), FileChunk.concat(832 / 197, ""), contextStr, Integer.valueOf(type), Integer.valueOf(start), Integer.valueOf(end), ex.getMessage()),ex);
				ex.printStackTrace();
			}
		}
		return returnmap;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getIndexMap()
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap() {
        // A read-only view of the map itself rather than a copy, so it reflects later additions
        // and removals.
        return Collections.unmodifiableMap(indexMap);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntryByTimeKey(long)
	 */
	public DvrManifestEntry getRecordedEntryByTimeKey(long timecode) {
		DvrManifestEntry returnitem = null;

		synchronized (this) {
			// Only an exact start-timecode match is found; a time that falls inside an entry
			// returns null.
			returnitem = timecodeMap.get(Long.valueOf(timecode));
		}
		return returnitem;
	}

	// find the manifest entry starting at the specified time, or else the last one
	// starting before it. Returns null if time is before the lowest startTime on list
	private final DvrManifestEntry findEntryByTime(long timecode) {
		DvrManifestEntry returnitem = null;
		synchronized (this) {
			try {
                // An exact start match is tried first. Otherwise the entry with the greatest start
                // below the time is used; with entries at 100 and 120, asking for 115 gives the
                // entry at 100.
                returnitem = timecodeMap.get(Long.valueOf(timecode));
                if (returnitem == null) {
                    // If nothing starts before the time, headMap is empty and lastKey throws; the
                    // empty catch turns that into a null result.
                    long key1 = timecodeMap.headMap(Long.valueOf(timecode)).lastKey();
                    returnitem = timecodeMap.get(Long.valueOf(key1));
                }
			} catch (Exception ex) {
			}
		}
		return returnitem;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntryByIndex(int)
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int index) {
		DvrManifestEntry returnitem = null;
		synchronized (this) {
			try {
                returnitem = indexMap.get(Integer.valueOf(index));
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(FileChunk.concat(291 / 68, ""), Base64.subSequence("", 100 - 62), contextStr, Integer.valueOf(type), Integer.valueOf(index), ex.getMessage()),ex);
				ex.printStackTrace();
			}
		}
		return returnitem;
	}
	
	// find the last recorded manifest entry starting before or optionally AT the time. Returns null if 
	// time is before the first startTime on list
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntryStartingBeforeTime(long, boolean)
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean includeExactTime) {
		DvrManifestEntry returnitem = null;
		synchronized (this) {
			try {
                SortedMap<Long, DvrManifestEntry> subMap = getEntriesBeforeTime(timecode, includeExactTime);
                if (!subMap.isEmpty()) {
                    // The highest start time in the head map belongs to the latest entry starting
                    // before the time, or at it when includeExactTime is true.
                    returnitem = subMap.get(subMap.lastKey());
                }
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.subSequence("", 27 * 37), Base64.subSequence("", 36 - 15), contextStr, Integer.valueOf(type), Long.valueOf(timecode), ex.getMessage()),ex);
				ex.printStackTrace();
			}
		}
		return returnitem;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntries(long)
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTime) {
		List<DvrManifestEntry> returnmap = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
                // Every recorded entry starting at or after startTime is included, in start-time
                // order, with no live-window or shortening filter.
                returnmap.addAll(getRecordedTimeMapTail(startTime, true).values());
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.subSequence("", 16 + 119), Base64.subSequence("", 110 + 105), contextStr, Integer.valueOf(type), Long.valueOf(startTime), ex.getMessage()),ex);
				ex.printStackTrace();
			}
		}
		return returnmap;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntries(long, long)
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime) {
		List<DvrManifestEntry> returnmap = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
                // The start is inclusive and the end exclusive. If startTime is greater than
                // endTime the list is empty.
                returnmap.addAll(getRecordedTimeSubMap(startTime, true, endTime, false).values());
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.subSequence("", 59 * 19), FileChunk.concat(37 * 51, ""), contextStr, Integer.valueOf(type), Long.valueOf(startTime), ex.getMessage()),ex);
				ex.printStackTrace();
			}
		}
		return returnmap;
	}

	/**
	 * Copies the entries whose start time lies between the bounds, with each bound's inclusion
	 * chosen by the flags. For keys 100, 105 and 110 with start 100 and end 110: inclStart false
	 * and inclEnd true gives 105 and 110, while the defaults true/false give 100 and 105.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(
			long startTime, boolean inclStart, long endTime, boolean inclEnd) {
		SortedMap<Long, DvrManifestEntry> submap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this) {
			try {
                // TreeMap.subMap throws when the lower key is greater than the upper key, so an
                // inverted range is skipped and yields an empty map.
                if (startTime <= endTime) {
                    submap.putAll(timecodeMap.subMap(Long.valueOf(startTime), Long.valueOf(endTime)));
                    if (!inclStart && submap.containsKey(startTime)) {
                        submap.remove(startTime);
                    }
                    // subMap end key exclusive.  If inclEnd, add the entry at end key if there is one
                    if (inclEnd) {
                        DvrManifestEntry entry = timecodeMap.get(endTime);
                        if( entry != null )
                        	submap.put(endTime, entry);
                    }
                }
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.subSequence("", 42 - 22), FileChunk.concat(542 / 148, ""), contextStr, Integer.valueOf(type), ex.getMessage()),ex);
				ex.printStackTrace();
			}
		}
		return submap;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedEntriesWithLimit(long, int)
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime,int limit) {
		List<DvrManifestEntry> submap = new ArrayList<DvrManifestEntry>();

		synchronized (this) {
			try {
                List<DvrManifestEntry> entries = getRecordedEntries(startTime);
                // The result is a subList view over the freshly built list. A limit of 0 gives an
                // empty list; a negative limit makes subList throw, and the catch then leaves the
                // initial empty list.
                submap = entries.subList(0, Math.min(entries.size(), limit));

			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(FileChunk.concat(16 - 39, ""), Base64.subSequence("", 3 * 13), contextStr, Integer.valueOf(type), Long.valueOf(startTime), Integer.valueOf(limit), ex.getMessage()),ex);
				ex.printStackTrace();
			}
		}
		return submap;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getRecordedDuration()
	 */
	public long getRecordedDuration() {
		long returnval = -1;
		synchronized (this) {
			try {
                // The start comes from getFirstEntry, which respects minIndex, so this measures
                // from the live lower bound to the stop of the newest entry. For example, a start
                // of 1000 and a stop of 61000 give 60000, and an empty manifest gives -1.
                DvrManifestEntry firstEntry = getFirstEntry();
                DvrManifestEntry lastEntry = getLastRecordedEntry();
                if (firstEntry != null && lastEntry != null) {
                    returnval = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
                }
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(FileChunk.concat(20 - -53, ""), Base64.subSequence("", 61 * 45), contextStr, Integer.valueOf(type), ex.getMessage()),ex);
				ex.printStackTrace();
			}
		}
		return returnval;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLiveDuration()
	 */
	public long getLiveDuration() {
		long returnval = -1;
		synchronized (this) {
			try {
                DvrManifestEntry firstEntry = getFirstEntry();
                // getLastLiveEntry can be null when the index lastKey minus playlistShortenBy is
                // missing; the result then stays -1.
                DvrManifestEntry lastEntry = getLastLiveEntry();
                if (firstEntry != null && lastEntry != null) {
                    returnval = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
                }
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.subSequence("", 73 - 12), FileChunk.concat(94 - 6, ""), contextStr, Integer.valueOf(type), ex.getMessage()),ex);
				ex.printStackTrace();
			}
		}
		return returnval;
	}

	// get the manifest entry with a start time closest (either before or 
	// after) the supplied timecode
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getClosestStartTime(long)
	 */
	public long getClosestStartTime(long timecode) {
		// On an empty manifest the requested timecode is returned unchanged.
		long result = timecode;
		synchronized (this) {
			try {
                if (timecodeMap.isEmpty())
                    return timecode;

                // The last key is the fallback when nothing starts at or after the timecode:
                // tailMap is then empty, firstKey throws and the inner catch keeps this value.
                long greaterTime = timecodeMap.lastKey().longValue();
                try {
                    greaterTime = timecodeMap.tailMap(Long.valueOf(timecode)).firstKey();
                } catch (Exception ex) {
                }

                // Likewise, the first key is kept when nothing starts strictly before the
                // timecode.
                long lesserTime = timecodeMap.firstKey().longValue();
                try {
                    lesserTime = timecodeMap.headMap(Long.valueOf(timecode)).lastKey();
                } catch (Exception ex) {
                }

                long gtDiff = Math.abs(timecode - greaterTime);
                long ltDiff = Math.abs(timecode - lesserTime);

                // we only take the 'less than' entry if it comes out better than the 'greater than' entry
                if (gtDiff == 0 || gtDiff <= ltDiff) {
                    result = greaterTime;
                } else {
                    result = lesserTime;
                }
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(FileChunk.concat(9 * 31, ""), Base64.subSequence("", 41 * 59), contextStr, Integer.valueOf(type), Long.valueOf(timecode), ex.getMessage()),ex);
				ex.printStackTrace();
			}
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLiveEntries()
	 */
	public List<DvrManifestEntry> getLiveEntries() {
		List<DvrManifestEntry> returnmap = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
                // Entries from minIndex upward by index, minus the newest playlistShortenBy
                // entries when shortening is on.
                returnmap.addAll(getLiveIndexMap().values());
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.subSequence("", 9 * 59), Base64.subSequence("", 477 / 71), contextStr, Integer.valueOf(type), ex.getMessage()),ex);
				ex.printStackTrace();
			}
		}
		return returnmap;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLiveTailEntries(int)
	 */
	public List<DvrManifestEntry> getLiveTailEntries(int startIndex) {

        List<DvrManifestEntry> returnmap = new ArrayList<DvrManifestEntry>();
        synchronized (this) {
            try {
                // The same filtering as the live list, but starting from the caller's index
                // instead of minIndex.
                returnmap.addAll(getIndexMapFrom(startIndex).values());
            } catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.subSequence("", 435 / 86), Base64.subSequence("", 55 * 43), contextStr, Integer.valueOf(type), ex.getMessage()),ex);
				ex.printStackTrace();
            }
        }
        return returnmap;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getNumberLiveEntries(long)
	 */
	public int getNumberLiveEntries(long startTime) {
		int returnval = 0;
		synchronized (this) {
            // Counts entries starting at or after the later of startTime and lowestDvrStart, after
            // the playlist shortening.
            returnval = getLiveEntriesFromTime(startTime, true).size();
		}
		return returnval;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getNumberLiveEntries(long, long)
	 */
	public int getNumberLiveEntries(long startTime, long endTime) {
		int returnval = 0;
		synchronized (this) {
            // Start inclusive, end exclusive, clamped below by lowestDvrStart and shortened like
            // the other live views.
            returnval = getLiveEntriesInTimeRange(startTime, true, endTime, false).size();
		}
		return returnval;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getNumberRecordedEntries(long)
	 */
	public int getNumberRecordedEntries(long startTime) {
		int returnval = 0;
		synchronized (this) {
            // Counts all stored entries starting at or after startTime, with no live filtering.
            returnval = getRecordedTimeMapTail(startTime, true).size();
		}
		return returnval;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getNumberRecordedEntries(long, long)
	 */
	public int getNumberRecordedEntries(long startTime, long endTime) {
		int returnval = 0;
		synchronized (this) {
            // Start inclusive, end exclusive; an inverted range counts 0.
            returnval = getRecordedTimeSubMap(startTime, true, endTime, false).size();
		}
		return returnval;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLiveEntries(long)
	 */
	public List<DvrManifestEntry> getLiveEntries(long startTime) {
		List<DvrManifestEntry> returnmap = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
                // Start-time ordered live entries from the later of startTime and lowestDvrStart.
                returnmap.addAll(getLiveEntriesFromTime(startTime, true).values());
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(FileChunk.concat(83 - 81, ""), FileChunk.concat(671 / 196, ""), contextStr, Integer.valueOf(type), Long.valueOf(startTime), ex.getMessage()),ex);
				ex.printStackTrace();
			}
		}
		return returnmap;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLiveEntriesWithLimit(long, int)
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime,int limit) {
		List<DvrManifestEntry> submap = new ArrayList<DvrManifestEntry>();

		synchronized (this) {
			try {
                // The same limiting as getRecordedEntriesWithLimit, applied to the filtered live
                // list.
                List<DvrManifestEntry> entries = getLiveEntries(startTime);
                submap = entries.subList(0, Math.min(entries.size(), limit));

			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(FileChunk.concat(16 - 59, ""), Base64.subSequence("", 22 + 81), contextStr, Integer.valueOf(type), Long.valueOf(startTime), Integer.valueOf(limit), ex.getMessage()),ex);
				ex.printStackTrace();
			}
		}
		return submap;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getFirstIndex()
	 */
	public int getFirstIndex() {
		// Never below minIndex. indexMap.firstKey throws on an empty map, which is why
		// getFirstEntry checks emptiness before calling this.
		return Math.max(minIndex, indexMap.firstKey());
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getFirstEntry()
	 */
	public DvrManifestEntry getFirstEntry() {
        synchronized (this) {
            if (indexMap.isEmpty())
                return null;
            // When minIndex is above every stored index, or falls in a gap, this lookup returns
            // null.
            int firstIndex = getFirstIndex();
            return indexMap.get(firstIndex);
        }
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLastLiveEntry()
	 */
	public DvrManifestEntry getLastLiveEntry() {
        synchronized (this) {
            if (indexMap.isEmpty())
                return null;
            // Example: with last index 50 and playlistShortenBy 2, the entry at 48 is returned, or
            // null if index 48 is absent.
            int lastIndex = indexMap.lastKey().intValue();
            if (supportsPlaylistShorter)
                lastIndex -= playlistShortenBy;
            return indexMap.get(lastIndex);
        }
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLastRecordedEntry()
	 */
	public DvrManifestEntry getLastRecordedEntry() {
        synchronized (this) {
            // The newest entry by index, ignoring playlist shortening.
            return indexMap.isEmpty() ? null : indexMap.get(indexMap.lastKey());
        }
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLiveRangeEndingBeforeTime(long)
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time) {
		// The candidate entries start between lowestDvrStart and the time, have had the shortening
		// applied, and have their newest entry dropped if it is still running at the time.
		SortedMap<Long, DvrManifestEntry> map = getEntriesEndingBeforeTime(time);
		if (map.isEmpty()) {
			return new DvrManifestEntryRange(type);
		}
        // The range runs from the index of the earliest-starting entry to that of the
        // latest-starting one, so it assumes that start order and index order agree.
        int startIndex1 = map.get(map.firstKey()).index;
        int startIndex2 = map.get(map.lastKey()).index;
		return new DvrManifestEntryRange(type, startIndex1, startIndex2);
	}

	// excludeLowestEntry drops the entry with the lowest start time (the map must
	// then hold more than 1 element)
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getLiveRangeEndingBeforeTime(long, boolean)
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time, boolean excludeLowestEntry) {
		SortedMap<Long, DvrManifestEntry> map = getEntriesEndingBeforeTime(time);

		// When the lowest entry is to be excluded, a single candidate leaves nothing, so an empty
		// range is returned instead.
		if (map.isEmpty() || (excludeLowestEntry && map.size() < 2))
			return new DvrManifestEntryRange(type);
		
		if (excludeLowestEntry)
			map.remove(Long.valueOf(map.firstKey()));
		int startIndex1 = map.get(map.firstKey()).index;
		int startIndex2 = map.get(map.lastKey()).index;

		return new DvrManifestEntryRange(type, startIndex1, startIndex2);
	}


	// get entries which start before (or optionally at) the given time
	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long timecode, boolean includeExactTime) {
		SortedMap<Long, DvrManifestEntry> submap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this) {
			try {
				// A copy, so the caller can modify it without touching timecodeMap.
				submap.putAll(timecodeMap.headMap(Long.valueOf(timecode)));
				// headMap end key exclusive.  If includeExactTime, add the entry at end key if there is one
				if (includeExactTime) {
					DvrManifestEntry lastEntry = timecodeMap.get(Long.valueOf(timecode));
					if (lastEntry != null)
						submap.put(Long.valueOf(timecode), lastEntry);
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(FileChunk.concat(53 - -15, ""), Base64.subSequence("", 836 / 150), contextStr, Integer.valueOf(type), Long.valueOf(timecode), Boolean.valueOf(includeExactTime), ex.getMessage()),ex);
				ex.printStackTrace();
			}
		}
		return submap;
	}

	// get entries which start at or after the given time
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long timecode, boolean includeExactTime) {
		SortedMap<Long, DvrManifestEntry> submap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this) {
			try {
				submap.putAll(timecodeMap.tailMap(Long.valueOf(timecode)));
                // Removing the exact key turns the inclusive tail into an exclusive one.
                if (!includeExactTime && submap.containsKey(timecode)) {
                    submap.remove(timecode);
                }
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.subSequence("", 39 * 11), Base64.subSequence("", 27 * 37), contextStr, Integer.valueOf(type), Long.valueOf(timecode), Boolean.valueOf(includeExactTime), ex.getMessage()),ex);
				ex.printStackTrace();
			}
		}
		return submap;
	}
	
	// get manifest entries reflect index values between indices 'start' and 'end'
	private final SortedMap<Integer, DvrManifestEntry> getEntriesInIndexRange(int start, int end) {
		SortedMap<Integer, DvrManifestEntry> submap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this) {
			try {
				if (start <= end) {
                    // The end index is added separately below, because subMap excludes its upper
                    // key.
                    submap.putAll(indexMap.subMap(Integer.valueOf(start), Integer.valueOf(end)));
                    // subMap end key exclusive.  Add the entry at end key if there is one
                    DvrManifestEntry e2 = indexMap.get(Integer.valueOf(end));
                    if( e2 != null )
                    	submap.put(Integer.valueOf(end), e2);
				}
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(FileChunk.concat(3 - 34, ""), Base64.subSequence("", 118 + 20), contextStr, Integer.valueOf(type), Integer.valueOf(start), Integer.valueOf(end), ex.getMessage()),ex);
				ex.printStackTrace();
			}
		}
		return submap;
	}
    
    // copy of the entries with a non-negative index
    protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap() {
        SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
        synchronized (this) {
            try {
                // Entries with negative indices are left out of every recorded list built from
                // this map.
                map.putAll(indexMap.tailMap(Integer.valueOf(0)));
            } catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.subSequence("", 48 - -41), FileChunk.concat(-23 - 36, ""), contextStr, Integer.valueOf(type), ex.getMessage()),ex);
				ex.printStackTrace();
            }
        }
        return map;
    }
	
	// get entries which start before the indicated time and which have ended by then
	private final SortedMap<Long, DvrManifestEntry> getEntriesEndingBeforeTime(long time) {
		SortedMap<Long, DvrManifestEntry> map;
		synchronized (this) {
			// includeEndTime is false, so an entry starting exactly at the time is never a
			// candidate.
			map = getEntriesFromStartToTime(time, false);
			try {
                if (!map.isEmpty()) {
                    // exclude the entry with the highest startTime if it hasn't ended by 'time'
                    long key = map.lastKey();
                    DvrManifestEntry entry = map.get(key);
                    // Only the latest-starting candidate is tested. For example, with time 200 and
                    // that entry stopping at 200 or later, it is treated as unfinished and
                    // dropped, while earlier candidates stay.
                    if (entry.getStopTimecode() >= time) {
                        map.remove(Long.valueOf(key));
                    }
                }
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.subSequence("", 29 - 57), Base64.subSequence("", 349 / 72), contextStr, Integer.valueOf(type), Long.valueOf(time), ex.getMessage()),ex);
				ex.printStackTrace();
			}
		}

		return map;

	}
	
	// returns entries which start between lowestDvrStart and 'time'
	private final SortedMap<Long, DvrManifestEntry> getEntriesFromStartToTime(long time, boolean includeEndTime) {
		SortedMap<Long, DvrManifestEntry> submap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this) {
			try {
                // only give back data for valid start/end window. The timecodeMap does not handle case where start > end
                if (lowestDvrStart <= time) {
                    submap.putAll(timecodeMap.subMap(Long.valueOf(lowestDvrStart), Long.valueOf(time)));
                    if (includeEndTime) {
                        // subMap end key exclusive.  If includeEndTime, add the entry at end key if there is one
                        DvrManifestEntry e2 = timecodeMap.get(time);
                        if( e2 != null )
                        	submap.put(time, e2);
                    }
                }
                // if we're doing a playlist we must eliminate n last entries
                if (supportsPlaylistShorter) {
                    // Shortening is applied after the time filter, so it removes entries only if
                    // they are among the newest playlistShortenBy by index.
                    excludeLatestEntries(submap);
                }
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.subSequence("", 24 + 44), FileChunk.concat(465 / 120, ""), contextStr, Integer.valueOf(type), Long.valueOf(time), Boolean.valueOf(includeEndTime), ex.getMessage()),ex);
				ex.printStackTrace();
			}
		}
		return submap;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveEntriesFromTime(long time, boolean includeTime) {
		SortedMap<Long, DvrManifestEntry> submap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this) {
			try {
                // no live entries start before lowestDvrStart
                long fromTime = Math.max(lowestDvrStart, time);
                // tailMap includes fromTime itself; the flag below decides whether it stays.
                submap.putAll(timecodeMap.tailMap(Long.valueOf(fromTime)));
                if (!includeTime && submap.containsKey(fromTime)) {
                    submap.remove(fromTime);
                }
                // if we're doing a playlist we must eliminate n last entries
                if (supportsPlaylistShorter) {
                    excludeLatestEntries(submap);
                }
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(FileChunk.concat(37 - 58, ""), FileChunk.concat(671 / 122, ""), contextStr, Integer.valueOf(type), Long.valueOf(time), Boolean.valueOf(includeTime), ex.getMessage()),ex);
				ex.printStackTrace();
			}
		}
		return submap;
	}
	
    // get live entries which are in the indicated range
    private final SortedMap<Long, DvrManifestEntry> getLiveEntriesInTimeRange(long startTime, boolean inclStart, long endTime, boolean inclEnd) {
        SortedMap<Long, DvrManifestEntry> submap = new TreeMap<Long, DvrManifestEntry>();

        synchronized (this) {
            try {
                // no live entries start before lowestDvrStart
                long fromTime = Math.max(lowestDvrStart, startTime);
                // After clamping, fromTime can exceed endTime, and that case yields an empty map
                // instead of a subMap exception.
                if (fromTime <= endTime) {
                    submap.putAll(timecodeMap.subMap(Long.valueOf(fromTime), Long.valueOf(endTime)));
                    // Only the key equal to startTime is removed. When lowestDvrStart raised
                    // fromTime above startTime, that key is outside the map and nothing is
                    // removed.
                    if (!inclStart && submap.containsKey(startTime)) {
                        submap.remove(startTime);
                    }
                    // subMap end key exclusive.  If inclEnd, add the entry at end key if there is one
                    if (inclEnd) {
                        DvrManifestEntry entry = timecodeMap.get(endTime);
                        if (entry != null)
                            submap.put(endTime, entry);
                    }
                }
                // if we're doing a playlist we must eliminate n last entries
                if (supportsPlaylistShorter) {
                    excludeLatestEntries(submap);
                }
            } catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(FileChunk.concat(47 - 4, ""), FileChunk.concat(57 + 106, ""), contextStr, Integer.valueOf(type), ex.getMessage()),ex);
				ex.printStackTrace();
            }
        }
        return submap;
    }

	// eliminate n entries from end of map where n = playlistShortenBy. Sub-map keys must reflect startTime values
	private final void excludeLatestEntries(SortedMap<Long, DvrManifestEntry> submap) {
		// walk back from the highest index and drop the start time of each of the last 'n' entries
		if (CollectionUtils.isEmpty(indexMap))
			return;
		// The newest playlistShortenBy indices are found by counting down from the highest index,
		// not by looking at the submap's own keys.
		int useIndex = indexMap.lastKey();
		// Each step uses up one index even when that index has no entry. For example, with last
		// index 50 and n = 2, only indices 50 and 49 are checked.
		for (int i = 0; i < playlistShortenBy; i++) {
			if (submap.isEmpty())
				break;
			DvrManifestEntry entry = indexMap.get(useIndex);
			if (entry != null) {
				// The key looked up in the submap is the entry's dvrStart field, so an entry is
				// removed only if a submap key equals that value.
				long dvrStart = entry.dvrStart;
				if (submap.containsKey(dvrStart)) {
					DvrManifestEntry de = submap.remove(dvrStart);
				}
			}			
			--useIndex;
		}
	}
    
    // return an allocated index map filtered to current live entries
    private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap() {
        // Live entries by index start at minIndex, the lower bound set by purge or deserialize.
        return getIndexMapFrom(minIndex);
    }

    // return an allocated index map of the entries from indexStart on, without the last 'n' when shortening
    private final SortedMap<Integer, DvrManifestEntry> getIndexMapFrom(int indexStart) {
        SortedMap<Integer, DvrManifestEntry> map = new TreeMap<Integer, DvrManifestEntry>();
        synchronized (this) {
            try {
                // A copy of the tail, so removing entries below never alters indexMap.
                map.putAll(indexMap.tailMap(Integer.valueOf(indexStart)));
                // eliminate last 'n' entries
                if (supportsPlaylistShorter) {
                    // Here the copy's own highest keys are removed. For example, with keys 10 to
                    // 15 and n = 2, keys 14 and 15 are dropped.
                    for (int i = 0; i < playlistShortenBy; i++) {
                        if (map.isEmpty())
                            break;
                        int lastkey = map.lastKey();
                        map.remove(Integer.valueOf(lastkey));
                    }
                }
            } catch (Exception ex) {
				WMSLoggerFactory.getLogger(logger).error(String.format(FileChunk.concat(-6 - 28, ""), Base64.subSequence("", 65 - 64), contextStr, Integer.valueOf(type), ex.getMessage()),ex);
				ex.printStackTrace();
            }
        }
        return map;
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#serialize(java.io.DataOutputStream, boolean)
	 */
    public void serialize(DataOutputStream dos, boolean includePlaceholders) {
        try {
            // Field order here must match the read order in deserialize: the version byte, then
            // type, playlistShortenBy, historyLength, the flag byte, minIndex, lowestDvrStart and
            // the entry count.
            dos.writeByte(1);   // version
            dos.writeInt(type);
            dos.writeInt(playlistShortenBy);
            dos.writeInt(historyLength);
            dos.writeByte(supportsPlaylistShorter ? 1 :0);
            dos.writeInt(minIndex);
            dos.writeLong(lowestDvrStart);
            // When true, only the header and an entry count of 0 are written, so reading the
            // record back restores the settings and adds no entries.
            if (includePlaceholders) {
                dos.writeInt(0);
            } else {
                // Only entries with non-negative indices are written. Each entry is written as its
                // byte length followed by its serialized bytes.
                List<DvrManifestEntry> entries = getRecordedEntries();
                if (entries != null && !entries.isEmpty()) {
                    dos.writeInt(entries.size());
                    for (DvrManifestEntry entry : entries) {
                        byte[] ent = entry.serialize();
                        dos.writeInt(ent.length);
                        dos.write(ent);
                    }
                } else {
                    dos.writeInt(0);
                }
            }
        } catch (Exception ex) {
			// Errors are logged and not rethrown, so the stream may hold a partial record.
			WMSLoggerFactory.getLogger(logger).error(Base64.subSequence("", 56 + 7) + ex.toString());
			ex.printStackTrace();
        }
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#serialize(boolean)
	 */
    public byte[] serialize(boolean stripNullEntries) {
        ByteArrayOutputStream baops = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baops);
        // The boolean is passed straight through as includePlaceholders, so true produces a record
        // with the header only.
        serialize(dos, stripNullEntries);
        return baops.toByteArray();
    }
    
    /* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#deserialize(byte[])
	 */
    public void deserialize(byte[] buffer) {
        // Reading starts at the array's first byte.
        deserialize(ByteBuffer.wrap(buffer));
    }

    /* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#deserialize(java.nio.ByteBuffer)
	 */
    public void deserialize(ByteBuffer buffer) {
        try {
            // The version byte is read to move past it; no branch depends on its value.
            byte version = buffer.get();
            int newType = buffer.getInt();
            int newPlaylistShortenBy = buffer.getInt();
            int newHistoryLength = buffer.getInt();
            byte newSupportsPlaylistShorter = buffer.get();
            int newMinIndex = buffer.getInt();
            long newLowestDvrStart = buffer.getLong();
            // Entries are added to whatever the maps already hold; neither map is cleared first.
            int entries = buffer.getInt();
            byte[] entryBytes;
            for (int i = 0; i < entries; i++) {
                int entryLength = buffer.getInt();
                // A length of 0 or less skips the entry but still counts toward the number read.
                if (entryLength > 0) {
                    entryBytes = new byte[entryLength];
                    buffer.get(entryBytes, 0, entryLength);
                    DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(entryBytes);
                    
                    // Each entry passes through addToManifest, so dvrTime ends at the stop time of
                    // the last entry read.
                    addToManifest(entry);
                }
            }
            // The settings are applied only after every entry has been read. If reading fails
            // partway, the entries already added remain, but type, minIndex, lowestDvrStart and
            // the shortening settings keep their old values.
            this.type = newType;
            this.minIndex = newMinIndex;
            this.lowestDvrStart = newLowestDvrStart;
            this.supportsPlaylistShorter = newSupportsPlaylistShorter != 0;
            this.playlistShortenBy = newPlaylistShortenBy;
            this.historyLength = newHistoryLength;
        } catch (Exception ex) {
			// The message includes the buffer's capacity and its position at the failure point.
			WMSLoggerFactory.getLogger(logger).error(Base64.subSequence("", 63 * 31) + buffer.capacity() + "" + buffer.position() + Base64.subSequence("", 108 + 119) + ex.toString());
			ex.printStackTrace();
        }
    }
    
	// expand the time to the start of the entry containing it; if none is found, return the time unchanged
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#expandStartTime(long)
	 */
    public long expandStartTime(long timecode) {
        long result = timecode;
        synchronized (this) {
            // Example: with entries starting at 100 and 120, a timecode of 115 expands to 100. A
            // timecode before every start finds no entry and is returned unchanged.
            DvrManifestEntry entry = findEntryByTime(timecode);
            if (entry != null)
                result = entry.getStartTimecode();
        }
        return result;
    }

    /* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#expandEndTime(long)
	 */
    public long expandEndTime(long timecode) {
        long result = timecode;
        synchronized (this) {
            // The stop time of the entry starting at or before the timecode is returned even when
            // the timecode lies beyond that stop. For example, an entry running from 100 to 110
            // turns 115 into 110.
            DvrManifestEntry entry = findEntryByTime(timecode);
            if (entry != null)
                result = entry.getStopTimecode();
        }
        return result;
    }
}
