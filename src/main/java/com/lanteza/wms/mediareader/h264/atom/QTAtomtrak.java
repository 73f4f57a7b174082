/*
 * Represents one track of a movie file. It holds the track's media, user-data and track-header
 * child atoms, tells video from audio by the media handler type, and turns the media language id
 * into a three-letter code. It also keeps PlayReady per-sample encryption indexes keyed by their
 * first sample number. For a given sample it reads that sample's IV and subsample layout from the
 * file through an IRandomAccessReader. A cursor (currentSample, currentFilePos, currentIndex)
 * persists between calls, so asking for samples one after another in increasing order reads each
 * entry without walking the index again.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	/**
	 * Lookup table for small language ids in getLanguageStr. The id indexes it directly, and an
	 * empty entry gives an empty language string.
	 */
	static String[] languageCodes = new String[]{Base64.subSequence("cio", 1229 / 198), FileChunk.concat(23 * 51, "sdv"), FileChunk.concat(53 * 17, "bcu"), FileChunk.concat(391 / 111, "jpd"), Base64.subSequence("zjt", 31 - 1), Base64.subSequence("!%1", 41 + 73), Base64.subSequence("uwi", 692 / 99), Base64.subSequence("agi", 1141 / 198), FileChunk.concat(49 * 11, "kso"), FileChunk.concat(46 + 65, "!?#"), Base64.subSequence("!/)", 36 - 59), Base64.subSequence("wnq", 111 + 46), Base64.subSequence("7%9", 35 + 83), FileChunk.concat(53 - -25, "(&>"), Base64.subSequence(":,:", 103 + 22), Base64.subSequence("t}z", 9 * 21), Base64.subSequence("\"<%", 61 + 18), Base64.subSequence("ace", 38 - 17), FileChunk.concat(331 / 59, "mt'"), Base64.subSequence(".&&", 31 * 19), Base64.subSequence("04#", 18 + 83), FileChunk.concat(141 / 43, "kmk"), FileChunk.concat(-19 - 23, "\"?9"), FileChunk.concat(33 - 46, "8;'"), Base64.subSequence("d`~", 38 - 30), Base64.subSequence("uik", 172 / 32), Base64.subSequence("\">\"", -43 - 11), FileChunk.concat(89 - 43, "k|d"), Base64.subSequence("oes", 568 / 144), "", FileChunk.concat(35 + 113, "rz6"), "", FileChunk.concat(-2 - -19, "cg`"), FileChunk.concat(-12 - 53, "|(("), "", Base64.subSequence("&\"8", 6 - 23), Base64.subSequence("287", 50 + 33), Base64.subSequence("!;;", 35 + 80), FileChunk.concat(61 * 21, "bgp"), Base64.subSequence("rnh", -11 - -44), FileChunk.concat(24 + 45, "6*1"), FileChunk.concat(837 / 216, "zma"), Base64.subSequence("x~-", 43 * 33), Base64.subSequence("ide", 468 / 108), Base64.subSequence("gsk", 1012 / 172), FileChunk.concat(90 - 31, "nwo"), FileChunk.concat(101 + 74, "mu}"), FileChunk.concat(47 * 61, "fnw"), FileChunk.concat(116 - 86, "u~z"), Base64.subSequence("*6(", 33 * 11), FileChunk.concat(25 * 19, ":&8"), Base64.subSequence(":.0", 61 * 23), Base64.subSequence("z{p", -63 - 36), Base64.subSequence("fca", 25 - 14), Base64.subSequence("mnz", 300 / 44), Base64.subSequence("pbm", 938 / 210), FileChunk.concat(53 * 25, "y{d"), Base64.subSequence("\"??", 31 * 49), "", Base64.subSequence(":>?", 16 - -58), FileChunk.concat(55 + 36, "0)/"), FileChunk.concat(27 * 27, "2;("), FileChunk.concat(1007 / 231, "wkb"), FileChunk.concat(86 - 61, "msy"), FileChunk.concat(111 - 97, "`j`"), Base64.subSequence("uff", 735 / 110), FileChunk.concat(57 * 21, "`o}"), FileChunk.concat(310 / 76, "f`h"), Base64.subSequence(">sl", 59 * 13), Base64.subSequence("arb", 1184 / 196), Base64.subSequence("(8z", -20 - 20), FileChunk.concat(39 - -7, "a}y"), FileChunk.concat(-43 - -4, "4;7"), Base64.subSequence("mff", 90 - 52), FileChunk.concat(103 + 41, "dp\u007f"), Base64.subSequence("wai", 529 / 155), "", FileChunk.concat(63 * 21, "iy\u007f"), FileChunk.concat(-40 - 30, "qsq"), FileChunk.concat(113 + 26, "gmb"), Base64.subSequence("994", -3 - 46), FileChunk.concat(-27 - -48, "|xs"), FileChunk.concat(53 - -32, "!1;"), FileChunk.concat(92 + 35, "2ax"), FileChunk.concat(102 + 98, "%(3"), FileChunk.concat(-50 - 58, "ux~"), FileChunk.concat(6 + 51, "msi"), Base64.subSequence("iue", 1711 / 248), FileChunk.concat(361 / 120, "pkh"), Base64.subSequence("61&", 27 - -42), "", Base64.subSequence("qqk", 140 / 42), "", Base64.subSequence("tv|", -45 + 70), FileChunk.concat(105 + 100, "(> "), "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", FileChunk.concat(3 * 49, "dqy"), FileChunk.concat(933 / 157, "ggv"), FileChunk.concat(121 + 23, "spf"), Base64.subSequence("\".$", -39 - -21), Base64.subSequence(":9(", 116 + 119), FileChunk.concat(37 * 25, "zlq"), Base64.subSequence("(3&", -13 - 10), FileChunk.concat(19 - -9, "h|j"), FileChunk.concat(55 * 31, "|cl"), FileChunk.concat(2 - -21, "sbv"), Base64.subSequence("eqg", 15 + 32)};
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;

	// PlayReady sample indexes keyed by their first sample number
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
    private int trackId = 0;
    private int trackIndex = 0;
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	/**
	 * Cursor for PlayReady reads: the sample number expected next, or -1 when no position is
	 * cached. currentFilePos is that sample's entry offset in the file, and currentIndex is the
	 * index the sample lies in.
	 */
	private long currentSample = -1;
	private long currentFilePos = -1;
    private PlayReadySampleIndex currentIndex = null;

	public QTAtomtrak(String atomName, long atomSize, long startPos, long durationMS)
	{
		super(atomName, atomSize, startPos, durationMS);
	}

	public QTAtomtrak(QTAtom atom)
	{
		// Copies the header fields of an atom that was already parsed as a generic atom, so it can
		// be handled as a trak.
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia trakAtom)
	{
		this.mdiaAtom = trakAtom;
	}

	public void addEditListEntry(QTEditListEntry editListEntry)
	{
		editListEntries.add(editListEntry);
	}

	public String getMinfType()
	{
		if (mdiaAtom != null)
			return mdiaAtom.getMinfType();

		// Used when no media atom is attached, so isVideo and isAudio then compare against this
		// fixed fallback and both return false unless it matches a handler type.
		return FileChunk.concat(13 - 27,"'=?;");
	}
	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udta)
	{
		this.udtaAtom = udta;
	}

	public boolean isVideo()
	{
		// Only the first entry of the video handler type list is compared.
		return getMinfType().equals(QTAtommoov.MINFTYPES_VIDEO[0]);
	}

	public boolean isAudio()
	{
		return getMinfType().equals(QTAtommoov.MINFTYPES_AUDIO[0]);
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	public long getTrackId()
	{
		// The id is taken from the track header. The result is -1 while no header is attached.
		if (tkhdAtom != null)
			return tkhdAtom.getTrackId();

		return -1;
	}

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}
	
    public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int index)
	{
		this.trackIndex = index;
	}

	public void addPlayReadyIndex(long sampleNum, PlayReadySampleIndex index)
	{
		if (this.playReadyIndexes == null)
			this.playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();

		// Registering a second index under the same sample number replaces the first one.
		this.playReadyIndexes.put(new Long(sampleNum), index);
	}

	/**
	 * Drops the cached cursor so the next request searches the index map again.
	 */
	private final void resetSampleState() {
		currentSample = -1;
		currentFilePos = -1;
		currentIndex = null;
	}

	public boolean isPlayReadySampleInfo()
	{
		if (playReadyIndexes == null)
			return false;

		if (playReadyIndexes.size() > 0)
			return true;

		return false;
	}
	
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader rf, long sampleNumber)
	{
		if (this.playReadyIndexes == null)
			return null;

		if (this.playReadyIndexes.size() <= 0)
			return null;


		PlayReadySampleInfo playReadySampleInfo = null;
		try
		{

			byte[] tmp4b = new byte[4];

			// The search and walk are skipped when the request is the sample the cursor already
			// points at, which holds for sequential reads after a successful one.
			if (sampleNumber != currentSample)
			{
				// find appropriate sample index info
				PlayReadySampleIndex index = null;
				Long foundSampleNum = -1L;
				// tailMap holds keys at or above the request, so a first key equal to the request
				// means an index starts exactly at this sample. Otherwise headMap gives keys
				// strictly below it, and its last one is the index the sample falls in. If no key
				// is below, the first index is used.
				SortedMap<?, ?> sMap = playReadyIndexes.tailMap(sampleNumber);
				if (sMap.size() > 0 && sMap.firstKey().equals(sampleNumber))
				{
					// tail match
					foundSampleNum = (Long)sMap.firstKey();
					index = (PlayReadySampleIndex)sMap.get(sMap.firstKey());
				}
				else
				{
					// head match
					sMap = playReadyIndexes.headMap(sampleNumber);
					if (sMap.size() > 0)
					{
						foundSampleNum = (Long)sMap.lastKey();
						index = (PlayReadySampleIndex)sMap.get(sMap.lastKey());
					}
					else
					{
						// first index
						foundSampleNum = playReadyIndexes.firstKey();
						index = playReadyIndexes.get(playReadyIndexes.firstKey());					
					}
				}
				
				if (index != null)
				{

					// track current sample and sample seek position
					currentSample = foundSampleNum;
					currentIndex = index;
					currentFilePos = currentIndex.getFilePos();

					// check flags
					int flags = this.currentIndex.getFlags();

					int ivSize = currentIndex.getIvSize();


					rf.seek(currentFilePos);

					long positionOffset = 0;

					// sample tracking loop
					while (currentSample != sampleNumber)
					{
						// Each entry is the IV, followed, when flag 0x02 is set, by a 2-byte
						// subsample count and 6 bytes per subsample. Example: index at sample 100,
						// ivSize 8, request 102, counts 1 then 2. The offset goes 8+2+6=16, then
						// 16+8+2+12=38, leaving the cursor at sample 102, 38 bytes past the index
						// start.
						positionOffset += ivSize;
						rf.seek(currentFilePos + positionOffset);

						if ((flags & 0x02) == 0x02)
						{
							// read sub samples
							rf.read(tmp4b, 0, 2);
							int subSampleCount = BufferUtils.byteArrayToInt(tmp4b, 0, 2);
							positionOffset += 2 + subSampleCount * 6; // each sub sample is 6 bytes
						}

						rf.seek(currentFilePos + positionOffset);

						// Stops when the next entry would start at or past the index's byte range.
						// The cursor then differs from the request, which sends the call to the
						// out-of-sequence branch.
						if (rf.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
						{
							// increment beyond index scope stop search
							break;
						}

						++currentSample;
					}

					// Turns the relative offset into the absolute file position of the reached
					// entry.
					currentFilePos = currentFilePos + positionOffset;
				}
			}


			if (sampleNumber == currentSample)
			{
				playReadySampleInfo = new PlayReadySampleInfo();
				playReadySampleInfo.algorithmID = currentIndex.getAlgorithmID();
				playReadySampleInfo.isLocalKeyId = currentIndex.isLocalKeyId();
				playReadySampleInfo.ivSize = currentIndex.getIvSize();
				playReadySampleInfo.keyID = currentIndex.getKeyID();
				// The IV length comes from the index, not from the sample entry.
				playReadySampleInfo.iv = new byte[playReadySampleInfo.ivSize];

				rf.seek(currentFilePos);
				rf.read(playReadySampleInfo.iv, 0, playReadySampleInfo.iv.length);

				if ((currentIndex.getFlags() & 0x02) == 0x02)
				{
					// Reading continues right after the IV, so no seek is needed before the count.
					rf.read(tmp4b, 0, 2);
					int subSampleCount = BufferUtils.byteArrayToInt(tmp4b, 0, 2);
					if (subSampleCount > 0)
					{
						playReadySampleInfo.subSample = new PlayReadySubSampleInfo[subSampleCount];
						for (int sIdx=0; sIdx<subSampleCount; sIdx++)
						{
							playReadySampleInfo.subSample[sIdx] = new PlayReadySubSampleInfo();
							rf.read(tmp4b, 0, 2);
							// Each subsample is a 2-byte clear byte count followed by a 4-byte
							// encrypted byte count, matching the 6 bytes per subsample skipped in
							// the walk.
							playReadySampleInfo.subSample[sIdx].bytesClear = BufferUtils.byteArrayToInt(tmp4b, 0, 2);
							rf.read(tmp4b, 0, 4);
							playReadySampleInfo.subSample[sIdx].bytesEncrypted = BufferUtils.byteArrayToInt(tmp4b, 0, 4);
						}
					}
				}

				if (rf.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
				{
					// if pass end of current index scope
					resetSampleState();
				}
				else
				{
					// ready for next sample
					currentFilePos = rf.getFilePointer();
					// Advancing here lets a call for the next sample read straight from this
					// position with no search.
					++currentSample;
				}					
			}
			else
			{
			    // out of sequence access
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.subSequence("QUDqebkbf}^ymfJndp<tqaF{y`H~}ygL!,2/!\f(!'\u0012", 58 - 26) + sampleNumber + Base64.subSequence("@$?S`osh`&n{)gb\u007f~gaw?", 109 - 80));
				// Clearing the cursor makes the next request search the map again rather than
				// reuse a position from another sample.
				resetSampleState();
			}

		}
		catch (Exception e)
		{
			// Exceptions are logged, and the method returns whatever playReadySampleInfo holds at
			// that point.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.subSequence("JH[l~glgmpQtfcMk\u007fm#ijdA~rmGsv|`Izqmrz\t/$,~e", 61 * 55) + e.toString());
			e.printStackTrace();
		}
		return playReadySampleInfo;
	}

	public String getLanguageStr()
	{
		// returns the 3 character language name iso 639-2 language code
		String lang = "";
		int langId = this.getMdiaAtom().getLanguage();
		// Ids above 138 are three 5-bit letters packed high to low, each added to 96. For example,
		// 5575 = 5<<10 | 14<<5 | 7 gives bytes 101, 110, 103, which is "eng".
		if (langId > 138)
		{
			// directly encoded language code
			byte[] la = new byte[3];
			// Fills from the last letter first, taking the low five bits and then shifting them
			// off.
			for (int i = 2; i >= 0; i--)
			{
				la[i] = (byte)((12 * 8) + (langId & 31));
				langId = langId >> 5;
			}
			lang = new String(la);
		}
		else if (langId < languageCodes.length)
		{
			// Ids up to 138 index the table directly. An id at or beyond the table length leaves
			// the result empty.
			lang = languageCodes[langId];
		}
		return lang;
	}

}
