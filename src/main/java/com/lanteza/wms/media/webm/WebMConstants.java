/*
 * Gathers the numeric and string constants for WebM and Matroska data: EBML element IDs, track
 * type codes, pixel crop slot indexes, header version numbers and a size limit. It also provides a
 * lookup that turns an element ID into a display name. IDs are stored as longs with their EBML
 * length-marker bits included, so they compare directly with an ID read whole from a stream.
 * ALLIDS and ALLNAMES are parallel arrays: idToName finds an ID's position in the first and
 * returns the string at that same position in the second. The name strings are built once, during
 * class initialization, by calls to FileChunk and Base64.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Every member is static. Final primitive fields with constant initializers are inlined by the
 * Java compiler into the classes that read them, so changing one of those values means recompiling
 * those classes too.
 */
public class WebMConstants
{
	public static final String DOCTYPE_WEBM = "";
	/**
	 * Integer versions that pair by name with EBML_ID_DOCTYPEVERSION and
	 * EBML_ID_DOCTYPEREADVERSION below; EBML_VERSION further down is declared long instead.
	 */
	public static final int DOCTYPE_VERSION = 2;
	public static final int DOCTYPE_READVERSION = 2;
	/**
	 * Equals 0x00FFFFFFFFFFFFFF, which is 56 set bits. That is the widest value the 56 data bits
	 * of an eight-byte EBML size field can carry, because the first byte of that field spends one
	 * bit on its length marker.
	 */
	public static final long MAXEBMLGROUPSIZE = (1L << 56) - 1;
	
	/**
	 * Nanoseconds in one second, for converting between seconds and nanosecond-based Matroska
	 * ticks. With a timecode scale of 1,000,000 ns per tick, one second is 1,000,000,000 /
	 * 1,000,000 = 1000 ticks.
	 */
	public static final long NANOSECONDS = 1000000000;
	
	/**
	 * Codes for the Matroska TrackType element; 16, 17, 18 and 32 are 0x10, 0x11, 0x12 and 0x20.
	 */
	public static final int TRACKTYPE_UNKNOWN = 0;
	public static final int TRACKTYPE_VIDEO = 1;
	public static final int TRACKTYPE_AUDIO = 2;
	public static final int TRACKTYPE_COMPLEX = 3;
	public static final int TRACKTYPE_LOGO = 16;
	public static final int TRACKTYPE_SUBTITLE = 17;
	public static final int TRACKTYPE_BUTTONS = 18;
	public static final int TRACKTYPE_CONTROL = 32;
	
	public static final String CODECID_VIDEO_VP8 = "";
	public static final String CODECID_AUDIO_VORBIS = "";
	
	public static final String TRACKNAME_VIDEO = "";
	public static final String TRACKNAME_AUDIO = "";
	
	/**
	 * Indexes into a four-slot crop array, with PIXELCROP_TOTAL as its size. The order bottom,
	 * top, left, right follows the VIDEOPIXELCROPB/T/L/R IDs further down, so a loop over 0..3 can
	 * pair each slot with its ID.
	 */
	public static final int PIXELCROP_BOTTOM = 0;
	public static final int PIXELCROP_TOP = 1;
	public static final int PIXELCROP_LEFT = 2;
	public static final int PIXELCROP_RIGHT = 3;
	public static final int PIXELCROP_TOTAL = 4;
	
	public static final long[] LENGTH_DESCRIPTOR = 
	{
	};
	
    public static final long[] VALUE_MASK = 
    {
    };
    
    public static final long EBML_VERSION = 1;

	/**
	 * In EBML the count of leading zero bits in an ID's first byte, plus one, gives its length in
	 * bytes. 0xEC (1110 1100) is one byte, 0x4286 (0100 ...) two, 0x2AD7B1 (0010 ...) three, and
	 * 0x1A45DFA3 (0001 ...) four.
	 */
	public static final long EBML_ID_HEADER = 0x1A45DFA3L;
	public static final long EBML_ID_EBMLVERSION = 0x4286L;
	public static final long EBML_ID_EBMLREADVERSION = 0x42F7L;
	public static final long EBML_ID_EBMLMAXIDLENGTH = 0x42F2L;
	public static final long EBML_ID_EBMLMAXSIZELENGTH = 0x42F3L;
	public static final long EBML_ID_DOCTYPE = 0x4282L;
	public static final long EBML_ID_DOCTYPEVERSION = 0x4287L;
	public static final long EBML_ID_DOCTYPEREADVERSION = 0x4285L;
    
	/**
	 * Global EBML elements that may appear inside any master element: in the EBML standard, Void
	 * holds padding to be skipped and CRC-32 holds a checksum of its parent's data.
	 */
	public static final long EBML_ID_VOID = 0xECL;
	public static final long EBML_ID_CRC32 = 0xBFL;
	
	/**
	 * The Segment is the single top-level Matroska element that follows the EBML header; every ID
	 * below belongs somewhere inside it.
	 */
	public static final long MATROSKA_ID_SEGMENT = 0x18538067L;
	
	/**
	 * Direct children of the Segment, each with a four-byte ID.
	 */
	public static final long MATROSKA_ID_INFO = 0x1549A966L;
	public static final long MATROSKA_ID_TRACKS = 0x1654AE6BL;
	public static final long MATROSKA_ID_CUES = 0x1C53BB6BL;
	public static final long MATROSKA_ID_TAGS = 0x1254C367L;
	public static final long MATROSKA_ID_SEEKHEAD = 0x114D9B74L;
	public static final long MATROSKA_ID_ATTACHMENTS = 0x1941A469L;
	public static final long MATROSKA_ID_CLUSTER = 0x1F43B675L;
	public static final long MATROSKA_ID_CHAPTERS = 0x1043A770L;
	
	/**
	 * Children of Info. In Matroska, TimecodeScale gives nanoseconds per timecode tick, so a
	 * Duration in ticks times this scale, divided by NANOSECONDS, yields seconds.
	 */
	public static final long MATROSKA_ID_TIMECODESCALE = 0x2AD7B1L;
	public static final long MATROSKA_ID_DURATION = 0x4489L;
	public static final long MATROSKA_ID_TITLE = 0x7BA9L;
	public static final long MATROSKA_ID_WRITINGAPP = 0x5741L;
	public static final long MATROSKA_ID_MUXINGAPP = 0x4D80L;
	public static final long MATROSKA_ID_DATEUTC = 0x4461L;
	public static final long MATROSKA_ID_SEGMENTUID = 0x73A4L;
	
	/**
	 * Children of a TrackEntry inside Tracks; TRACKVIDEO and TRACKAUDIO are master elements whose
	 * own children follow in the next two groups.
	 */
	public static final long MATROSKA_ID_TRACKENTRY = 0xAEL;
	public static final long MATROSKA_ID_TRACKNUMBER = 0xD7L;
	public static final long MATROSKA_ID_TRACKUID = 0x73C5L;
	public static final long MATROSKA_ID_TRACKTYPE = 0x83L;
	public static final long MATROSKA_ID_TRACKAUDIO = 0xE1L;
	public static final long MATROSKA_ID_TRACKVIDEO = 0xE0L;
	public static final long MATROSKA_ID_CODECID = 0x86L;
	public static final long MATROSKA_ID_CODECPRIVATE = 0x63A2L;
	public static final long MATROSKA_ID_CODECNAME = 0x258688L;
	public static final long MATROSKA_ID_CODECINFOURL = 0x3B4040L;
	public static final long MATROSKA_ID_CODECDOWNLOADURL = 0x26B240L;
	public static final long MATROSKA_ID_CODECDECODEALL = 0xAAL;
	public static final long MATROSKA_ID_TRACKNAME = 0x536EL;
	public static final long MATROSKA_ID_TRACKLANGUAGE = 0x22B59CL;
	public static final long MATROSKA_ID_TRACKFLAGENABLED = 0xB9L;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 0x88L;
	public static final long MATROSKA_ID_TRACKFLAGFORCED = 0x55AAL;
	public static final long MATROSKA_ID_TRACKFLAGLACING = 0x9CL;
	public static final long MATROSKA_ID_TRACKMINCACHE = 0x6DE7L;
	public static final long MATROSKA_ID_TRACKMAXCACHE = 0x6DF8L;
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 0x23E383L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6D80L;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING = 0x6240L;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE = 0x23314FL;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID = 0x55EEL;
	
	/**
	 * Children of the Video master element.
	 */
	public static final long MATROSKA_ID_VIDEOFRAMERATE = 0x2383E3L;
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 0x54B0L;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 0x54BAL;
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 0xB0L;
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 0xBAL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPB = 0x54AAL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT = 0x54BBL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL = 0x54CCL;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR = 0x54DDL;
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 0x54B2L;
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9AL;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE = 0x53B9L;
	public static final long MATROSKA_ID_VIDEOASPECTRATIO = 0x54B3L;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE = 0x2EB524L;
	
	/**
	 * Children of the Audio master element.
	 */
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 0xB5L;
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78B5L;
	public static final long MATROSKA_ID_AUDIOBITDEPTH = 0x6264L;
	public static final long MATROSKA_ID_AUDIOCHANNELS = 0x9FL;
	
	/**
	 * Children of a ContentEncoding entry under ContentEncodings.
	 */
	public static final long MATROSKA_ID_ENCODINGORDER = 0x5031L;
	public static final long MATROSKA_ID_ENCODINGSCOPE = 0x5032L;
	public static final long MATROSKA_ID_ENCODINGTYPE = 0x5033L;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 0x5034L;
	public static final long MATROSKA_ID_ENCODINGCOMPALGO = 0x4254L;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 0x4255L;
	
	/**
	 * POINTENTRY is a CuePoint in Cues: it holds a CueTime and CueTrackPosition masters, each
	 * naming a track and the position of the cluster that holds the cue.
	 */
	public static final long MATROSKA_ID_POINTENTRY = 0xBBL;
	public static final long MATROSKA_ID_CUETIME = 0xB3L;
	public static final long MATROSKA_ID_CUETRACKPOSITION = 0xB7L;
	public static final long MATROSKA_ID_CUETRACK = 0xF7L;
	public static final long MATROSKA_ID_CUECLUSTERPOSITION = 0xF1L;
	public static final long MATROSKA_ID_CUEBLOCKNUMBER = 0x5378L;
	
	/**
	 * Tag, its SimpleTag name, value and language fields, and the Targets master that says which
	 * track, chapter or attachment UID a tag applies to.
	 */
	public static final long MATROSKA_ID_TAG = 0x7373L;
	public static final long MATROSKA_ID_SIMPLETAG = 0x67C8L;
	public static final long MATROSKA_ID_TAGNAME = 0x45A3L;
	public static final long MATROSKA_ID_TAGSTRING = 0x4487L;
	public static final long MATROSKA_ID_TAGLANG = 0x447AL;
	public static final long MATROSKA_ID_TAGDEFAULT = 0x44B4L;
	public static final long MATROSKA_ID_TAGTARGETS = 0x63C0L;
	public static final long MATROSKA_ID_TAGTARGETS_TYPE = 0x63CAL;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 0x68CAL;
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 0x63C5L;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 0x63C4L;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 0x63C6L;
	
	/**
	 * A SeekEntry inside SeekHead pairs a SeekID, the ID of a top-level element, with a
	 * SeekPosition; in Matroska that position is counted from the start of the Segment's data.
	 */
	public static final long MATROSKA_ID_SEEKENTRY = 0x4DBBL;
	public static final long MATROSKA_ID_SEEKID = 0x53ABL;
	public static final long MATROSKA_ID_SEEKPOSITION = 0x53ACL;
	
	/**
	 * Children of a Cluster. In Matroska, block timecodes are signed offsets from the cluster's
	 * timecode.
	 */
	public static final long MATROSKA_ID_CLUSTERTIMECODE = 0xE7L;
	public static final long MATROSKA_ID_CLUSTERPOSITION = 0xA7L;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE = 0xABL;
	
	/**
	 * A SimpleBlock carries frame data directly, whereas a Block sits inside a BlockGroup
	 * alongside optional duration and reference elements.
	 */
	public static final long MATROSKA_ID_BLOCKGROUP = 0xA0L;
	public static final long MATROSKA_ID_SIMPLEBLOCK = 0xA3L;
	public static final long MATROSKA_ID_BLOCK = 0xA1L;
	public static final long MATROSKA_ID_BLOCKDURATION = 0x9BL;
	public static final long MATROSKA_ID_BLOCKREFERENCE = 0xFBL;
	
	/**
	 * Children of AttachedFile under Attachments.
	 */
	public static final long MATROSKA_ID_ATTACHEDFILE = 0x61A7L;
	public static final long MATROSKA_ID_FILEDESC = 0x467EL;
	public static final long MATROSKA_ID_FILENAME = 0x466EL;
	public static final long MATROSKA_ID_FILEMIMETYPE = 0x4660L;
	public static final long MATROSKA_ID_FILEDATA = 0x465CL;
	public static final long MATROSKA_ID_FILEUID = 0x46AEL;
	
	/**
	 * Edition and chapter atom elements under Chapters; CHAPTERDISPLAY holds the CHAPSTRING and
	 * CHAPLANG pair.
	 */
	public static final long MATROSKA_ID_EDITIONENTRY = 0x45B9L;
	public static final long MATROSKA_ID_CHAPTERATOM = 0xB6L;
	public static final long MATROSKA_ID_CHAPTERTIMESTART = 0x91L;
	public static final long MATROSKA_ID_CHAPTERTIMEEND = 0x92L;
	public static final long MATROSKA_ID_CHAPTERDISPLAY = 0x80L;
	public static final long MATROSKA_ID_CHAPSTRING = 0x85L;
	public static final long MATROSKA_ID_CHAPLANG = 0x437CL;
	public static final long MATROSKA_ID_EDITIONUID = 0x45BCL;
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 0x45BDL;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 0x45DBL;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED = 0x45DDL;
	public static final long MATROSKA_ID_CHAPTERUID = 0x73C4L;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 0x98L;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 0x4598L;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 0x63C3L;
	
    /**
     * Lookup keys for idToName; entry i must name the same element as ALLNAMES[i].
     */
    public static final long[] ALLIDS =
    {
    };
    
    /**
     * Display names parallel to ALLIDS, in the same order. Each entry is computed by a static call
     * during class initialization, so all of these calls run once, when the class is first used.
     */
    public static final String[] ALLNAMES =
    {
    	Base64.subSequence("", 2), FileChunk.concat(5, ""), FileChunk.concat(-52, ""), Base64.subSequence("", -28), FileChunk.concat(40, ""), FileChunk.concat(138, ""), FileChunk.concat(6, ""), Base64.subSequence("", 13), FileChunk.concat(55, ""), FileChunk.concat(147, ""), 
    	FileChunk.concat(-49, ""), Base64.subSequence("", 141), Base64.subSequence("", 945), FileChunk.concat(3, ""), FileChunk.concat(6, ""), FileChunk.concat(245, ""), FileChunk.concat(133, ""), FileChunk.concat(4, ""), FileChunk.concat(24, ""), FileChunk.concat(63, ""), 
    	FileChunk.concat(2079, ""), Base64.subSequence("", 583), Base64.subSequence("", 96), Base64.subSequence("", 4), FileChunk.concat(-57, ""), FileChunk.concat(106, ""), Base64.subSequence("", 134), Base64.subSequence("", 11), Base64.subSequence("", 81), Base64.subSequence("", 2), 
    	Base64.subSequence("", 4), FileChunk.concat(-2, ""), Base64.subSequence("", 689), FileChunk.concat(6, ""), Base64.subSequence("", 221), FileChunk.concat(1365, ""), Base64.subSequence("", 169), Base64.subSequence("", 5), FileChunk.concat(90, ""), Base64.subSequence("", 2279), 
    	Base64.subSequence("", 6), Base64.subSequence("", 51), Base64.subSequence("", 1677), FileChunk.concat(20, ""), Base64.subSequence("", 173), FileChunk.concat(2135, ""), Base64.subSequence("", 6), Base64.subSequence("", 473), Base64.subSequence("", 159), FileChunk.concat(205, ""), 
    	FileChunk.concat(23, ""), Base64.subSequence("", 19), Base64.subSequence("", 7), Base64.subSequence("", 4), FileChunk.concat(5, ""), Base64.subSequence("", 32), FileChunk.concat(3, ""), FileChunk.concat(1311, ""), Base64.subSequence("", 1), Base64.subSequence("", 861), 
    	Base64.subSequence("", 96), FileChunk.concat(-31, ""), FileChunk.concat(-41, ""), Base64.subSequence("", 4), FileChunk.concat(2583, ""), FileChunk.concat(5, ""), FileChunk.concat(18, ""), Base64.subSequence("", 2419), Base64.subSequence("", 67), FileChunk.concat(-17, ""), 
    	FileChunk.concat(6, ""), Base64.subSequence("", 15), Base64.subSequence("", 107), FileChunk.concat(126, ""), FileChunk.concat(375, ""), Base64.subSequence("", 2), FileChunk.concat(86, ""), Base64.subSequence("", 3), FileChunk.concat(1221, ""), FileChunk.concat(90, ""), 
    	Base64.subSequence("", 38), Base64.subSequence("", -69), FileChunk.concat(136, ""), FileChunk.concat(3127, ""), FileChunk.concat(8, ""), FileChunk.concat(1, ""), Base64.subSequence("", 33), Base64.subSequence("", 6), FileChunk.concat(125, ""), FileChunk.concat(-61, ""), 
    	Base64.subSequence("", 5), FileChunk.concat(70, ""), Base64.subSequence("", 799), FileChunk.concat(21, ""), Base64.subSequence("", 341), Base64.subSequence("", 27), Base64.subSequence("", 1435), Base64.subSequence("", 85), FileChunk.concat(102, ""), FileChunk.concat(105, ""), 
    	Base64.subSequence("", 104), Base64.subSequence("", 3), FileChunk.concat(145, ""), FileChunk.concat(4, ""), Base64.subSequence("", 74), FileChunk.concat(5, ""), Base64.subSequence("", 1537), FileChunk.concat(5, ""), Base64.subSequence("", 6), FileChunk.concat(1365, ""), 
    	Base64.subSequence("", 30), FileChunk.concat(6, ""), FileChunk.concat(6, ""), FileChunk.concat(3, ""), FileChunk.concat(111, ""), FileChunk.concat(21, ""), FileChunk.concat(67, ""), FileChunk.concat(279, ""), FileChunk.concat(-64, ""), FileChunk.concat(16, ""), 
    	FileChunk.concat(21, ""), FileChunk.concat(76, ""), Base64.subSequence("", 531), Base64.subSequence("", 4), Base64.subSequence("", 94) 
    };

    /**
     * Maps an element ID to its display name with a linear search, so lookup cost grows with the
     * table size; the method never throws and always returns some string.
     */
    public static String idToName(long id)
    {
        // Result when no name is chosen below.
        String name = FileChunk.concat(176, ""); 
        
        // Stops at the first matching ID, so if an ID appears twice the earlier position wins.
        // When the ID is absent, i ends equal to ALLIDS.length.
        int i=0;
        while(i<ALLIDS.length && ALLIDS[i] != id) i++;
        
        // Guards the read against ALLNAMES being shorter than ALLIDS. For an absent ID this
        // selects ALLNAMES[ALLIDS.length] when ALLNAMES has an entry there; otherwise the default
        // from above is returned.
        if(i < ALLNAMES.length)
            name = ALLNAMES[i];
        
        return name;
    }    
}
