package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Every field below is per-stream state that persists between handleRTPPacket calls, so one
 * instance serves exactly one transport stream and the order in which packets arrive matters: PAT
 * before PMT, PMT before any elementary payload is accepted, and PES starts before their
 * continuation packets.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";
	
	/**
	 * Fixed transport packet size; handleRTPPacketInner steps through the buffer in units of this
	 * and every payload length is computed as this minus the header and adaptation bytes consumed
	 * so far.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Length of a fixed RTP header; handleRTPPacket checks whether the sync byte appears at this
	 * offset to detect a second RTP header left in front of the TS data.
	 */
	public static final int TS_RTPHEADER = 12; 
	/**
	 * 0x47, the MPEG-TS sync byte that must open each 188-byte packet; a packet without it is
	 * skipped whole.
	 */
	public static final int TS_SYNCBYTE = 71;
	public static final int TS_CONTINUITYOFFSET = 3;
	
	/**
	 * SCTE-35 splice command type values; only SPLICECOMMANDTYPE_SPLICEINSERT is decoded, any
	 * other type is logged as a warning and the descriptor loop after it is not read.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 4;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 5;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 6;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 7;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 255;

	public static final int STREAMTYPE_VIDEO_H264 = 0x1b;
	public static final int STREAMTYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;
	/**
	 * Rows read by streamTypeToVideoCodec as pairs: column 0 is a PMT stream type and column 1 the
	 * codec id assigned to the video track; a stream type without a row is not treated as video.
	 */
	public static final int[][] STREAMTYPES_VIDEO = {};
	
	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0F;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;
	/**
	 * Rows read by streamTypeToAudioCodec in the same stream type to codec id form; parsePMT
	 * consults this table before the video one.
	 */
	public static final int[][] STREAMTYPES_AUDIO = {};

	private RTPSequence rtpSequence = new RTPSequence();
    /**
     * Registered with the RTCP handler in startup with this object as its timecode provider, which
     * ties getAdjTimecode to RTCP time sync.
     */
    private RTCPEventHandlerGeneric genericRtcpHandler = new RTCPEventHandlerGeneric();
    
	/**
	 * -1 means no time sync reference is held; getAdjTimecode returns -1 until this holds another
	 * value.
	 */
	private long timeSyncTimecode = -1;
	private long syncBaseTimecode = -1;
	private boolean waitForFirstEnd = true;

	private int parsedPacketCount = 0;
	/**
	 * PID listed under program number 0 in the PAT; packets on it are recognised but only printed
	 * when dumpPackets is set.
	 */
	private int patPid = -1;
	/**
	 * PIDs listed in the PAT under non-zero program numbers; packets on these PIDs are parsed as
	 * PMT sections, and a PID listed twice is stored once.
	 */
	private Set<Integer> pmtPids = new HashSet<Integer>();
	/**
	 * Elementary PIDs chosen by parsePMT; -1 until a PMT selects one, and only packets on these
	 * two PIDs reach PES parsing.
	 */
	private int videoPid = -1;
	private int audioPid = -1;
	/**
	 * Values from the RTP stream configuration loaded in startup; a value of 0 or more forces
	 * parsePMT to select exactly that PID instead of the first one found.
	 */
	private int configVideoPid = -1;
	private int configAudioPid = -1;
	/**
	 * When set and no audio PID is configured, parsePMT selects the audio PID whose ISO 639
	 * descriptor carries this code, compared in lower case.
	 */
	private String audioLanguage = null;
	/**
	 * When 0 or more, parsePMT only considers PMT sections whose program number equals this value
	 * and also lets a later matching PID replace an already chosen one.
	 */
	private int programId = -1;
	/**
	 * Debug switch: when true, header fields of every parsed TS packet, section and PES are
	 * printed to standard output.
	 */
	private boolean dumpPackets = false;
	private boolean pendingFlag = false;
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;
	/**
	 * Tracks the PTS that opened the current video packet; a new PES whose PTS equals it is merged
	 * into the same packet instead of starting another one.
	 */
	private long lastVideoSyncTimecode = -1;
	/**
	 * Latest PTS seen on the video PID; only updated when the PES header carried a PTS, so a PES
	 * without one compares equal to the previous value.
	 */
	private long videoSyncTimecode = -1;
	/**
	 * Codec id chosen by parsePMT; flushAudioFrame and appendAudioPayload take their AAC branch
	 * for 10 and their MP3 branch for 2.
	 */
	private int audioCodec = -1;
	/**
	 * Byte count announced by the current audio PES header and bytes appended so far; -1 means no
	 * audio PES is open, in which case appendAudioPayload discards data, and audio is only written
	 * when the two counts are equal.
	 */
	private int expectedPayloadLength = -1;
	private int payloadLength = 0;
	/**
	 * For AAC, audio is held back until the audio track has codec config; flushAudioFrame clears
	 * this once that is true, and for other codecs it clears on the first complete PES.
	 */
	private boolean awaitingFirstConfig = true;
	/**
	 * Timestamp of the current audio PES as a 33-bit rolling counter, taken from DTS when present
	 * and converted to milliseconds with the track timescale.
	 */
	private RolloverLong audioTimestamp = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * ADTS header bytes still to drop from the front of the current AAC payload; the count
	 * survives across TS packets so a header split over two packets is still removed.
	 */
	private int headerBytesToSkip = 0;
	/**
	 * AAC sample rate and channel indexes for which codec config was last built; -1 forces config
	 * to be built from the first frame seen.
	 */
	private int sampleRateIndex = -1;
	private int channelIndex = -1;
	/**
	 * Set when a new AAC codec config has been stored on the track; flushAudioFrame writes that
	 * config ahead of the next audio and clears the flag.
	 */
	private boolean codecConfigPending = false;
	/**
	 * Decides how appendAudioPayload stores the current PES: 0 undecided, 1 the PES holds more
	 * than one frame and is copied whole into audioBuffer for splitting on flush, -1 it holds one
	 * frame and is added as fragments directly.
	 */
	private int payloadSizeState = 0;
	/**
	 * Property-controlled; when false, appendAudioPayload copies each PES into audioBuffer and
	 * flushAudioFrame finds frames by scanning for sync words, carrying an incomplete tail over in
	 * audioRemainder.
	 */
	private boolean parseAudioFrames = true;
	/**
	 * Property-controlled choice between two video assembly modes: true starts video packets at
	 * PES boundaries, false buffers two TS payloads and starts the packet at the first start code
	 * found in them.
	 */
	private boolean alignVideoTimecodes = true;
	/**
	 * Counts consecutive PES starts with an unchanged PTS merged into one video packet. With the
	 * default limit of 30, a packet opens with count 0, each repeated PTS merges while the count
	 * is at most 30, so 31 repeats merge and the 32nd opens a new packet.
	 */
	private int syncRepeatCount = 0;
	private int syncRepeatLimit = 30;
	/**
	 * False until the first video PES has been started, so the first PES start does not flush an
	 * empty packet.
	 */
	private boolean videoStarted = false; 
	/**
	 * Used only when alignVideoTimecodes is false: collects the payload of the PES-start packet
	 * and the next one, at most 184 bytes each, so a start code can be located before the packet
	 * begins.
	 */
	private byte[] videoBuffer = null;
	private int videoBufferLength = 0;
	private int videoBufferCount = 0;
	/**
	 * PTS and DTS of the PES whose payload is being collected in videoBuffer; startVideoPes
	 * receives them once the start code search runs.
	 */
	private long pendingPts = 0;
	private long pendingDts = 0;
	private int pendingStartOffset = 0;
	/**
	 * audioBuffer holds a whole audio PES payload, preceded by room for audioRemainder, the
	 * partial frame bytes left over from the previous PES in the unparsed mode; maxFrameLength is
	 * the largest frame seen and bounds how much remainder is kept.
	 */
	private byte[] audioBuffer = null;
	private byte[] audioRemainder = null;
	private int maxFrameLength = -1;
	/**
	 * Ensures the nested RTP header message is logged only once per instance.
	 */
	private boolean loggedDiscontinuity = false;
	/**
	 * Audio continuity tracking: lastContinuityCounter holds the expected next counter without
	 * wrapping, and continuityValid turns false on the first mismatch within a PES; both reset
	 * after each flush.
	 */
	private int lastContinuityCounter = -1;
	private boolean continuityValid = true;
	/**
	 * Same tracking for video; flushVideoPacket drops the packet when warnOnDiscontinuity is set
	 * and this flag turned false.
	 */
	private int pesContinuityCounter = -1;
	private boolean pesContinuityValid = true;
	/**
	 * When true, a video packet with a continuity gap is discarded instead of written.
	 */
	private boolean warnOnDiscontinuity = false;
	/**
	 * When true, flushVideoPacket logs a warning for every video packet it discards.
	 */
	private boolean logWarnings = false;

	private int videoCodec = -1;
	/**
	 * Byte count announced by the current video PES, grown by merged PES, and bytes appended so
	 * far; a value of 0 or less skips the size check in flushVideoPacket, which happens for PES
	 * with length 0 and in the buffered mode.
	 */
	private int pesExpectedLength = -1;
	private int pesBytesReceived = 0;
	/**
	 * Video packets are not written while this is true; flushVideoPacket clears it once codec
	 * config has been obtained and never sets it again.
	 */
	private boolean needCodecConfig = true;
	/**
	 * pesTimestamp is DTS, else PTS, of the current video packet and keeps its previous value when
	 * a PES has neither; pesPtsStamp and pesDtsStamp with their has flags let flushVideoPacket
	 * derive a composition offset.
	 */
	private RolloverLong pesTimestamp = new RolloverLong(33);
	private RolloverLong pesPtsStamp = new RolloverLong(33);
	private boolean hasPts = false;
	private RolloverLong pesDtsStamp = new RolloverLong(33);
	private boolean hasDts = false;
	/**
	 * Collects the fragments of the video access unit being assembled; flushVideoPacket writes it
	 * and clears it.
	 */
	private RTPPacket pesPacket = new RTPPacket();
	private int pesFragmentCount = 0;
	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment pendingLastFragment = null;
	private int pendingCount = 0;
	private boolean pendingStarted = false;
	private Set<Integer> loggedPids = new HashSet<Integer>();
	private Set<Integer> loggedPatPids = new HashSet<Integer>();
	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkCount = 0;

	private ITranscode transcoder = null;
	private int unusedOffset = -1;
	private int packetOffset = -1;
	
	private byte[] currentBuffer = null;
	private int currentBufferOffset = 0;
	private long unusedTimestamp1 = -1, unusedTimestamp2 = -1;
	/**
	 * Property-controlled for H.264: reorderPacket holds one written-late packet so its timecode
	 * can be corrected against the next one, and reorderTimecode is the largest timecode already
	 * emitted that way.
	 */
	private boolean reorderBFrames = false;
	private RTPPacket reorderPacket = null;
	private long reorderTimecode = -1;
	/**
	 * Property-controlled; PMT entries with stream type 0x86 are only picked as the SCTE-35 PID
	 * when this is true.
	 */
	private boolean scte35Enabled = false;
	private RolloverLong rolloverTimestamp = new RolloverLong(33);
	private byte[] unusedBuffer = null;
	private int unusedInt1 = -1;
	private int unusedInt2 = 0;
	/**
	 * First PID found with stream type 0x86 while SCTE-35 is enabled; later ones are ignored.
	 */
	private int scte35Pid = -1;
	/**
	 * Limits how often repeated warnings and errors reach the log.
	 */
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	/**
	 * Allocated on first MP3 use and reused: mp3Buffer is the 4-byte window copied from the audio
	 * data and handed to the decoder's header sync.
	 */
	private MP3HeaderData mp3Header = null;
	private byte[] mp3Buffer = null;

    class PendingFragment
    {
    	public byte[] bytes = null;
    	public int offset = 0;
    	public int len = 0;
    	public int i = 0;
    	
    	public void clear()
    	{
    		bytes = null;
    		offset = 0;
    		len = 0;
    		i = 0;
    	}
    }
    
    class TempChunk
    {
    	public byte bytes[] = null;
    	public int offset = 0;
    	public int len = 0;
    	
    	public TempChunk(byte[] bytes, int offset, int len)
    	{
    		this.bytes = bytes;
    		this.offset = offset;
    		this.len = len;
    	}
    	
    }
    
    /**
     * Scans the table linearly and returns column 1 of the first row whose column 0 equals the
     * stream type, or -1 when no row matches; parsePMT uses -1 to mean the stream is not audio.
     */
    protected int streamTypeToAudioCodec(int streamType)
    {
    	for (int i=0; i<STREAMTYPES_AUDIO.length; i++)
    	{
    		if (streamType == STREAMTYPES_AUDIO[i][0])
    			return STREAMTYPES_AUDIO[i][1];
    	}
    	
    	return -1;
    }
    
    /**
     * Same linear lookup against the video table, returning -1 for a stream type that has no row.
     */
    protected int streamTypeToVideoCodec(int streamType)
    {
    	for (int i=0; i<STREAMTYPES_VIDEO.length; i++)
    	{
    		if (streamType == STREAMTYPES_VIDEO[i][0])
    			return STREAMTYPES_VIDEO[i][1];
    	}
    	
    	return -1;
    }

    /**
     * Runs before startup: sets the fixed content type and default codec of the reusable audio and
     * video packets and reads each option from properties. Each option is read under two keys, the
     * second lookup using the first result as its default, so the second key wins when both are
     * set. Only options set away from their defaults are logged.
     */
    @Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
    {
    	super.init(rtpContext, rtpDePacketizerItem);
    	
    	if (debugLog)
    		WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 68 + 57));

    	// Codec 10 is the AAC default until parsePMT sets the codec from the PMT.
    	audioPacket.setType(IVHost.CONTENTTYPE_AUDIO);
    	audioPacket.setCodec(10);
    	audioPacket.setFrameType(0x0F);
    	audioPacket.setDebugLog(debugLog);

    	// Codec 7 is the default for video until parsePMT sets the codec of the selected video
    	// PID.
    	pesPacket.setType(IVHost.CONTENTTYPE_VIDEO);
    	pesPacket.setCodec(7);
    	pesPacket.setDebugLog(debugLog);

    	parseAudioFrames = properties.getPropertyBoolean(Base64.subSequence("", 1163 / 185), parseAudioFrames);
    	parseAudioFrames = properties.getPropertyBoolean(FileChunk.concat(21 * 31, ""), parseAudioFrames);
    	alignVideoTimecodes = properties.getPropertyBoolean(Base64.subSequence("", 37 * 51), alignVideoTimecodes);
    	alignVideoTimecodes = properties.getPropertyBoolean(FileChunk.concat(-40 - -22, ""), alignVideoTimecodes);
    	reorderBFrames = properties.getPropertyBoolean(FileChunk.concat(45 * 29, ""), reorderBFrames);
    	reorderBFrames = properties.getPropertyBoolean(FileChunk.concat(207 / 56, ""), reorderBFrames);
    	scte35Enabled = properties.getPropertyBoolean(FileChunk.concat(988 / 177, ""), scte35Enabled);
    	warnOnDiscontinuity = properties.getPropertyBoolean(FileChunk.concat(125 - 93, ""), warnOnDiscontinuity);
    	logWarnings = properties.getPropertyBoolean(Base64.subSequence("", 23 * 21), logWarnings);
    	// Upper bound for syncRepeatCount; a larger value lets more PES with the same PTS be
    	// merged into one video packet.
    	syncRepeatLimit = properties.getPropertyInt(FileChunk.concat(63 - -31, ""), syncRepeatLimit);
    	
    	if (!parseAudioFrames)
    		WMSLoggerFactory.getLogger(null).info(FileChunk.concat(35 * 29, "") + parseAudioFrames);
    	if (!alignVideoTimecodes)
    		WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", -12 - 34) + alignVideoTimecodes);
    	if (reorderBFrames)
    		WMSLoggerFactory.getLogger(null).info(FileChunk.concat(1310 / 249, "") + reorderBFrames);
    	if (warnOnDiscontinuity)
    		WMSLoggerFactory.getLogger(null).info(FileChunk.concat(617 / 125, ""));
    	if (logWarnings)
    		WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 14 + 17));
    }
    
    /**
     * Accepts a track when its sample type, lower-cased, starts with either of two names; a null
     * sample type is rejected.
     */
    public boolean canHandle(RTPTrack rtpDePacketizerTrackHandler)
    {
    	String sampleType = rtpDePacketizerTrackHandler.getSampleType();
    	if (sampleType != null && 	
    			(sampleType.toLowerCase().startsWith(Base64.subSequence("", 239 / 53)) || 
    			sampleType.toLowerCase().startsWith(Base64.subSequence("", 45 * 47))))
    		return true;
    	
    	return false;
    }


	/**
	 * Returns -1 unless a time sync timecode is held and the RTCP handler reports time sync ready
	 * for the track, in which case the handler converts it using the track timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpDePacketizerTrackHandler)
    {
    	if (timeSyncTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpDePacketizerTrackHandler, timeSyncTimecode))
    		return rtcpHandler.convertTimeSyncTimecode(timeSyncTimecode, rtpDePacketizerTrackHandler.getTimescale());
    	
    	return -1;
    }


	/**
	 * RTCP packets for this track are accepted and ignored by this class.
	 */
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpDePacketizerTrackHandler, byte[] data, int offset, int len)
    {
    }

	public void shutdown(RTPTrack rtpDePacketizerTrackHandler)
    {
    	
    }

	/**
	 * Copies the wait-for-first-end flag, wires the generic RTCP listener to this object, and
	 * loads the configured audio PID, video PID, program id and audio language that parsePMT uses
	 * when choosing streams; without configuration those stay -1 or null and the first PIDs found
	 * are used.
	 */
	public void startup(RTPTrack rtpDePacketizerTrackHandler)
    {
    	waitForFirstEnd = rtpDePacketizerTrackHandler.isWaitForFirstEnd();
    	genericRtcpHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(genericRtcpHandler);
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpDePacketizerTrackHandler);
        
    	RTPStream rtpStream = rtpDePacketizerTrackHandler.getRTPStream();
    	configAudioPid = rtpStream.getMPEGTSAudioPID();
    	configVideoPid = rtpStream.getMPEGTSVideoPID();
    	programId = rtpStream.getMPEGTSProgramID();
    	audioLanguage = rtpStream.getMPEGTSAudioLanguage();
    }
    
    /**
     * Reads the PAT program loop, where each entry is 4 bytes: a 16-bit program number and a PID
     * in the low 13 bits of the next 16. The caller passes the section length minus 9, for example
     * 13 minus 9 gives 4 bytes and one entry; stray bytes beyond a multiple of 4 are ignored.
     * Program 0 goes to patPid, others go to pmtPids, and an exception is logged with entries read
     * so far kept.
     */
    public void parsePAT(RTPTrack rtpDePacketizerTrackHandler, byte[] data, int offset, int len)
    {
    	try
    	{
    		int o = 0;
    		
    		int numProgs = len / 4;
    		for(int i=0; i<numProgs; i++)
        	{
        		int progId = BufferUtils.byteArrayToInt(data, offset+o, 2);
        		o += 2;
        		
        		// Masking with 0x1fff drops the three reserved bits above the 13-bit PID.
        		int progPid = BufferUtils.byteArrayToInt(data, offset+o, 2) & 0x1fff;
        		o += 2;
        		
        		if (progId == 0)
        			patPid = progPid;
        		else
        			pmtPids.add(new Integer(progPid));
        		
        		if (dumpPackets)
        		{
	        		System.out.println(FileChunk.concat(-37 - 22, "") + progId);
	        		System.out.println(FileChunk.concat(1566 / 224, "") + Integer.toHexString(progPid));
        		}
        	}
    		
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 29 * 61) + ex.toString());
    	}
    }

    /**
     * Walks the ES loop of a PMT section: data starts right after program_info_length, o starts at
     * pi to step over the program descriptors, and each entry is stream type, 13-bit PID, 10-bit
     * ES info length and its descriptors. The pmtPid argument receives the program number read by
     * the caller, which is what programId is matched against. Selection per entry: a configured
     * PID wins, else a configured language, else the first audio or video PID of this call;
     * audioPidNone and videoPidNone are locals, so first means first within one section. The loop
     * runs until o reaches len.
     */
    public void parsePMT(RTPTrack rtpDePacketizerTrackHandler, int pmtPid, byte[] data, int offset, int len, int pi) 
    {
    	try
    	{
    		int o = 0+pi;
    		
    		int audioPidNone = -1;
    		int videoPidNone = -1;
    		
    		do
        	{
        		int streamType = data[offset+o] & 0xff;
        		o += 1;
        		
        		int pid = BufferUtils.byteArrayToInt(data, offset+o, 2) & 0x1fff;
        		o += 2;
        		
        		// 10-bit ES info length, the byte count of descriptors following this entry.
        		int esInfoLen = BufferUtils.byteArrayToInt(data, offset+o, 2) & 0x03ff;
        		o += 2;
        		
        		Set<String> langSet = new HashSet<String>();
        		String language = "";
        		
        		if (esInfoLen > 0)
        		{
                    int i = 0;
                    // Each descriptor is a tag byte and a length byte followed by its body; the
                    // loop needs 2 bytes for the next tag and length and stops once i reaches the
                    // ES info length.
                    while (i + 2 <= esInfoLen)
                    {
	            		int tag = data[offset+o+i] & 0xff;
	                    i += 1;
	                    
	                    int desclen = data[offset+o+i] & 0xff;
	                    i += 1;

	                    // ISO 639 language descriptor
	                    if (tag == 10 && desclen >= 3)
	                    {
	            			String lang = null;
	            			// The three bytes after the tag and length are taken as the language
	            			// code; if building the string throws, lang stays null and the
	            			// descriptor is skipped.
	            			try {lang = new String(data, offset+o+i, 3);} catch(Exception e) {}
	            			if (lang != null)
	            			{
	            				lang = lang.toLowerCase();
	            				// langSet drives selection against audioLanguage, while the joined
	            				// language string is only used in log lines.
	            				langSet.add(lang);
	            				
	            				if (language.length() > 0)
	            					language += "";
	            				language += lang;
	            			}
	                    }

	                    i += desclen;
	                    
	                    if (i >= esInfoLen)
	                    	break;
                    }
                    
        			// o advances by the full ES info length regardless of where the descriptor
        			// loop stopped, keeping entry alignment even for malformed descriptors.
        			o += esInfoLen;
        		}
        		
        		if (language.length() <= 0)
        			language = FileChunk.concat(30 + 88, "");

                if (debugLog)
                	WMSLoggerFactory.getLogger(null).info(FileChunk.concat(21 * 13, "") + Integer.toHexString(pid) + FileChunk.concat(103 + 113, "") + Integer.toHexString(streamType) + Base64.subSequence("", 720 / 115) + language);
                
                // With no program configured every PMT matches; otherwise only the section whose
                // program number equals programId.
                boolean match = programId < 0 || programId == pmtPid;
                
        		Integer pmtPidInt = new Integer(pmtPid);
        		Integer pidInt = new Integer(pid);
        		// Logs once per program number whether it matched, using loggedPatPids to suppress
        		// repeats of the periodically resent PMT.
        		if (!loggedPatPids.contains(pmtPidInt))
        		{
	        		WMSLoggerFactory.getLogger(null).info(FileChunk.concat(25 * 19, "") + (match ? FileChunk.concat(1251 / 249, "") : Base64.subSequence("", 27 - -46)) + Base64.subSequence("", 667 / 103) + Integer.toHexString(pmtPid) + FileChunk.concat(-9 + 18, "")  + (programId >= 0 ? Base64.subSequence("", -50 - -16) + Integer.toHexString(programId) : Base64.subSequence("", -41 - 20)) + "");
	        		loggedPatPids.add(pmtPidInt);
        		}
                
        		// Inside the do-while, continue jumps to the loop condition with o already past
        		// this entry, so non-matching programs still advance to their next entry.
        		if (!match)
        			continue;
        		
        		int audioCodec = streamTypeToAudioCodec(streamType);
        		int videoCodec = streamTypeToVideoCodec(streamType);
        		
        		// Audio is tested first, so a stream type present in both tables is handled as
        		// audio.
        		if (audioCodec >= 0)
        		{
        			boolean audioOK = false;
        			if (configAudioPid >= 0)
        			{
        				// PID to select specified
        				if (configAudioPid == pid)
        					audioOK = true;
        			}
        			else if (audioLanguage != null)
        			{
        				// Language to select specified
        				if (langSet.contains(audioLanguage.toLowerCase()))
        					audioOK = true;
        			}
        			else if (audioPidNone < 0)
        			{
        				// Default - select first audio PID found
        				audioOK = true;
        				audioPidNone = pid;
        			}
        			
        			if (audioOK)
        			{
        				// With a program pinned and a different PID now qualifying, audioPid is
        				// switched to the new PID; the track, codec and packet setup from the
        				// first selection are kept.
        				if (programId >= 0 && audioPid >= 0 && audioPid != pid)
        				{
        					WMSLoggerFactory.getLogger(null).info(FileChunk.concat(39 * 41, "") + Integer.toHexString(pmtPid) + Base64.subSequence("", -39 - 55) + Integer.toHexString(pid) + Base64.subSequence("", 1450 / 211) + (configAudioPid >= 0 ? Base64.subSequence("", 51 * 15) + Integer.toHexString(configAudioPid) : audioLanguage != null ? FileChunk.concat(22 + 55, "") + audioLanguage : FileChunk.concat(51 - -60, "")) + FileChunk.concat(528 / 123, "") + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + Base64.subSequence("", 21 - 26) + language);
        					
        					rtpDePacketizerTrackHandler.getStream().setMPEGTSAudioPID(audioPid);
        					audioPid = pid;
        				}
        				else if (audioPid == -1)
        				{
        					// First audio selection: the PID is put into loggedPids here so the
        					// generic per-PID log line below is not repeated for it.
        					loggedPids.add(pidInt);
                			WMSLoggerFactory.getLogger(null).info(FileChunk.concat(59 - -37, "") + Integer.toHexString(pmtPid) + Base64.subSequence("", -9 - -48) + Integer.toHexString(pid) + FileChunk.concat(33 + 48, "") + (configAudioPid >= 0 ? FileChunk.concat(23 * 19, "") + Integer.toHexString(configAudioPid) : audioLanguage != null ? FileChunk.concat(23 - -53, "") + audioLanguage : Base64.subSequence("", 96 - 51)) + FileChunk.concat(-64 - -32, "") + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + Base64.subSequence("", -47 - 32) + language);

        					// The field audioCodec is set from the local of the same name; the
        					// audio track is created once, and later PMT repeats skip this branch
        					// because audioPid is no longer -1.
        					this.audioCodec = audioCodec;
	        				rtpDePacketizerTrackHandler.getStream().setMPEGTSAudioPID(audioPid);
        					audioPid = pid;
        					
        					// Create audio track
        					audioTrack = new RTPTrack(Base64.subSequence("", 1163 / 217));
                        	rtpDePacketizerTrackHandler.getStream().addTrackInternal(audioTrack);
                        	audioTrack.setStream(rtpDePacketizerTrackHandler.getStream());
                        	audioTrack.setTrackType(IVHost.CONTENTTYPE_AUDIO);

                        	setAudioCodecId(rtpDePacketizerTrackHandler, this.audioCodec);
                        	audioPacket.setCodec(this.audioCodec);
        	                
        	                // If the stream already holds a track under this name, its track info
        	                // entries are copied onto the new audio track and the track is asked
        	                // to extract codec config from that info.
        	                RTPTrack customTrack = rtpDePacketizerTrackHandler.getStream().getTrack(Base64.subSequence("", 55 * 3));
        	                if (customTrack != null)
        	                {
        		    			for(String key : customTrack.getTrackInfoKeys())
        		    			{
        		    				String value = customTrack.getTrackInfo(key);
        		                    audioTrack.addTrackInfo(key, value);
        		    			}
        		    			
        		    			audioTrack.extractCodecConfigFromTrackInfo();
        	                }
        				}
        			}

        			// Logs every other audio PID of the PMT once, so repeated PMT sections do not
        			// flood the log.
        			if (!loggedPids.contains(pidInt))
        			{
                		WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 1146 / 225) + Integer.toHexString(pmtPid) + FileChunk.concat(228 / 64, "") + Integer.toHexString(pid) + Base64.subSequence("", 23 * 51) + (configAudioPid >= 0 ? FileChunk.concat(1422 / 240, "") + Integer.toHexString(configAudioPid) : audioLanguage != null ? FileChunk.concat(951 / 149, "") + audioLanguage : Base64.subSequence("", 695 / 107)) + Base64.subSequence("", 39 - 40) + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + FileChunk.concat(-55 - 38, "") + language);
                		loggedPids.add(pidInt);
        			}
        		}
        		else if (videoCodec >= 0)
        		{
        			boolean videoOK = false;
        			if (configVideoPid >= 0)
        			{
        				// PID to select specified
        				if (configVideoPid == pid)
        					videoOK = true;
        			}
        			else if (videoPidNone < 0)
        			{
        				// Default - select first video PID found
        				videoOK = true;
        				videoPidNone = pid;
        			}
        			
        			if (videoOK)
        			{
        				// Same replacement rule as audio: only with a pinned program does a
        				// different qualifying PID replace the chosen video PID, keeping the
        				// existing track.
        				if (programId >= 0 && (videoPid >= 0 && videoPid != pid))
        				{
        					WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 48 - 44) + Integer.toHexString(pmtPid) + FileChunk.concat(453 / 145, "") + Integer.toHexString(pid) + Base64.subSequence("", 375 / 107) + (configVideoPid >= 0 ? Base64.subSequence("", 23 - -23) + Integer.toHexString(configVideoPid) : FileChunk.concat(15 * 49, "")) + Base64.subSequence("", -63 - -42) + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
        					
	        				rtpDePacketizerTrackHandler.getStream().setMPEGTSVideoPID(videoPid);
	        				videoPid = pid;
        				}
        				else if (videoPid == -1)
        				{
        					WMSLoggerFactory.getLogger(null).info(FileChunk.concat(-12 - -2, "") + Integer.toHexString(pmtPid) + Base64.subSequence("", 376 / 70) + Integer.toHexString(pid) + Base64.subSequence("", 54 + 13) + (configVideoPid >= 0 ? FileChunk.concat(1058 / 153, "") + Integer.toHexString(configVideoPid) : Base64.subSequence("", 53 * 39)) + Base64.subSequence("", 105 - 82) + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);

	        				// First video selection, recorded in loggedPids so the generic video
	        				// log line does not repeat it; the video track is created once here.
	        				loggedPids.add(pidInt);
	        				
	        				this.videoCodec = videoCodec;
	        				rtpDePacketizerTrackHandler.getStream().setMPEGTSVideoPID(videoPid);
            				videoPid = pid;

	        				// Create video track
                	    	videoTrack = new RTPTrack(Base64.subSequence("", -51 - 6));
                        	rtpDePacketizerTrackHandler.getStream().addTrackInternal(videoTrack);
                        	videoTrack.setStream(rtpDePacketizerTrackHandler.getStream());
                        	videoTrack.setTrackType(IVHost.CONTENTTYPE_VIDEO);

                        	setVideoCodecId(rtpDePacketizerTrackHandler, this.videoCodec);
                        	pesPacket.setCodec(this.videoCodec);
        	                
        	                // Track info of a matching named track is copied onto the new video
        	                // track before codec config extraction, as for audio.
        	                RTPTrack customTrack = rtpDePacketizerTrackHandler.getStream().getTrack(FileChunk.concat(199 / 62, ""));
        	                if (customTrack != null)
        	                {
        		    			for(String key : customTrack.getTrackInfoKeys())
        		    			{
        		    				String value = customTrack.getTrackInfo(key);
        		                    videoTrack.addTrackInfo(key, value);
        		    			}
        		    			
        		    			videoTrack.extractCodecConfigFromTrackInfo();
        	                }
        				}
        			}
        			
        			if (!loggedPids.contains(pidInt))
        			{
                		WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 1010 / 159) + Integer.toHexString(pmtPid) + Base64.subSequence("", 49 * 51) + Integer.toHexString(pid) + Base64.subSequence("", 47 * 3) + (configVideoPid >= 0 ? FileChunk.concat(41 * 27, "") + Integer.toHexString(configVideoPid) : FileChunk.concat(-50 - -48, "")) + FileChunk.concat(778 / 148, "") + FLVUtils.videoCodecToString(videoCodec) + "" + streamType);
                		loggedPids.add(pidInt);
        			}
       			}
                else if (scte35Enabled && streamType == 0x86)
                {
        			if (!loggedPids.contains(pidInt))
        			{
                		WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 37 - 48) + Integer.toHexString(pmtPid) + FileChunk.concat(1070 / 207, "") + Integer.toHexString(pid) + Base64.subSequence("", 59 - -61) + streamType);
                		loggedPids.add(pidInt);
					}
        			
        			if (scte35Pid == -1)
        				scte35Pid = pid;
                }
        		else
        		{
        			// Streams that are neither audio, video nor SCTE-35 are logged once per PID
        			// and otherwise ignored.
        			if (!loggedPids.contains(pidInt))
        			{
                		WMSLoggerFactory.getLogger(null).info(FileChunk.concat(53 + 101, "") + Integer.toHexString(pmtPid) + Base64.subSequence("", 114 + 40) + Integer.toHexString(pid) + FileChunk.concat(37 * 57, "") + streamType);
                		loggedPids.add(pidInt);
        			}
        		}
        	}
    		while(o < len);
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 21 * 33) + ex.toString());
    	}
    }
    
	/**
	 * Detects TS payload still wrapped in an RTP header: the first byte is not the sync byte, the
	 * buffer holds at least 200 bytes and the sync byte sits at offset 12. For a 1328-byte buffer
	 * that is 12 header bytes plus 7 TS packets. The helper results are used as the length after
	 * removing padding and the header length including extensions, and the buffer window is
	 * narrowed to the TS data.
	 */
	public void handleRTPPacket(SocketAddress address, RTPTrack rtpDePacketizerTrackHandler, byte[] data, int offset, int len) 
    {
   		if (data[offset] != TS_SYNCBYTE && len >= 200 && data[offset+TS_RTPHEADER] == TS_SYNCBYTE)
   		{
   			// TS payload still carries an RTP header: skip its extensions and padding
   			int unpaddedLen = removeRTPPadding(data, offset, len);
   			int headerLen = skipRTPExtensions(data, offset, unpaddedLen, TS_RTPHEADER);
   			offset += headerLen;
   			len = unpaddedLen - headerLen;
   			
   			if (!loggedDiscontinuity)
   			{
   				WMSLoggerFactory.getLogger(null).info(FileChunk.concat(115 + 124, ""));
   				loggedDiscontinuity = true;
   			}
   		}
   		
    	// Every buffer, stripped or not, is parsed as consecutive 188-byte TS packets.
    	handleRTPPacketInner(address, rtpDePacketizerTrackHandler, data, offset, len);
   }

    
    /**
     * Result of splice_time: byteCount is the number of bytes consumed, 5 when a time is present
     * and 1 when not, so callers advance their offset by it.
     */
    class SpliceTime
    {
    	boolean hasTime = false;
    	long ptsValue = 0;
    	int byteCount = 0;
    	
    	@Override
    	public String toString()
    	{
    		return Base64.subSequence("", 14 - 8) + ptsValue;
    	}
    }
    
    /**
     * Result of splice_descriptor; totalLength is bytes consumed, 6 for tag, length and identifier
     * plus the payload.
     */
    class SpliceDescriptor
    {
    	int tag = 0;
    	int length = 0;
    	long identifier = 0;
    	byte[] payload = null;
    	int totalLength = 0;
    	
    	@Override
    	public String toString()
    	{
    		return FileChunk.concat(15 * 9, "") + tag + FileChunk.concat(50 - 44, "") + length + Base64.subSequence("", -66 - -7) + identifier + FileChunk.concat(33 * 33, "") + (payload == null ? FileChunk.concat(48 - 40, "") : DebugUtils.formatBytesShort(payload));
    	}
    }
    
    /**
     * Reads an SCTE-35 splice_time: when the top bit is set, the low bit of the first byte is bit
     * 32 of a 33-bit PTS followed by four bytes. For bytes FF 00 00 00 01 the value is 1 shifted
     * left 32 plus 1, that is 4294967297, consuming 5 bytes; without the flag one reserved byte is
     * consumed.
     */
    protected SpliceTime splice_time(byte[] buffer, int offset)
    {
       	SpliceTime spliceTime = new SpliceTime();
    	int o = 0;
    	
    	boolean hasTime = (((buffer[offset+o] & 0x80) == 0x80) ? true : false);
    	if (hasTime)
    	{
    		spliceTime.ptsValue = (buffer[offset+o] & 0x01);
    		o += 1;
    		spliceTime.ptsValue <<= 8;
    		spliceTime.ptsValue += (buffer[offset+o] & 0xff);
    		o += 1;
    		spliceTime.ptsValue <<= 8;
    		spliceTime.ptsValue += (buffer[offset+o] & 0xff);
    		o += 1;
    		spliceTime.ptsValue <<= 8;
    		spliceTime.ptsValue += (buffer[offset+o] & 0xff);
    		o += 1;
    		spliceTime.ptsValue <<= 8;
    		spliceTime.ptsValue += (buffer[offset+o] & 0xff);
    		o += 1;
    	}
    	else
    	{
    		// reserved
    		o += 1;
    	}
    	
    	spliceTime.byteCount = o;
    	return spliceTime;
    }
    
    /**
     * Reads tag, length and a 32-bit identifier; length counts identifier plus payload, so length
     * 10 gives a 6-byte payload and totalLength 12. With length 4 or less no payload is read and
     * totalLength stays 6; a failed copy leaves the payload zero-filled.
     */
    protected SpliceDescriptor splice_descriptor(byte[] buffer, int offset)
    {
       	SpliceDescriptor spliceDescriptor = new SpliceDescriptor();
    	int o = 0;
   
    	spliceDescriptor.tag = buffer[offset+o] & 0xff;
		o += 1;
	
		spliceDescriptor.length = buffer[offset+o] & 0xff;
		o += 1;
	
		spliceDescriptor.identifier = buffer[offset+o] & 0xff;
		o += 1;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += (buffer[offset+o] & 0xff);
		o += 1;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += (buffer[offset+o] & 0xff);
		o += 1;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += (buffer[offset+o] & 0xff);
		o += 1;
		
    	if (spliceDescriptor.length > 4)
    	{
    		spliceDescriptor.payload = new byte[spliceDescriptor.length-4];
    		try{System.arraycopy(buffer, offset+o, spliceDescriptor.payload, 0, spliceDescriptor.length-4);} catch (Exception ex) {};
    		o += (spliceDescriptor.length-4);
    	}
    	
    	spliceDescriptor.totalLength = o;
    	return spliceDescriptor;
    }
    
    class H222Descriptor
    {
    	public int descriptorTag;
    	public int descriptorLen;
    	public int systemId;
    	public int pid;
    	public byte[] data;
    	public int totalLen;

    	@Override
    	public String toString()
    	{
    		return Base64.subSequence("", 51 - 60) + descriptorTag + FileChunk.concat(5 * 61, "") + descriptorLen + Base64.subSequence("", 37 * 35) + systemId + Base64.subSequence("", 17 * 17) + Integer.toHexString(pid) + FileChunk.concat(41 + 106, "") + (data == null ? FileChunk.concat(-56 - 37, "") : "" + data.length + Base64.subSequence("", -37 - -42) + DebugUtils.formatBytesShort(data));
    	}
    }
    
    /**
     * Reassembly buffer for a PAT program loop longer than one packet: bytes is sized to the loop,
     * filled counts bytes copied and nextCounter is the continuity counter the next piece must
     * carry.
     */
    class PATHolder
    {
    	private byte[] bytes = null;
    	private int filled = 0;
    	private int nextCounter = -1;
    }
    
    /**
     * Reassembly buffer for a PMT section body spanning packets; programNumber and
     * programInfoLength are kept from the first packet because parsePMT needs them once the body
     * is complete.
     */
    class PMTHolder
    {
    	private byte[] bytes = null;
    	private int filled = 0;
    	private int nextCounter = -1;
    	private int programNumber = 0;
    	private int programInfoLength = 0;
    }
    
    /**
     * Keyed by PMT PID so sections of several programs can be reassembled at the same time; an
     * entry is removed once parsed or once a gap breaks it.
     */
    private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
    private PATHolder patHolder = null;
    
    /**
     * Handles each 188-byte packet in turn: header, optional adaptation field, then the payload
     * routed by PID to PAT, PMT, SCTE-35 or elementary handling. The loop returns as soon as the
     * offset lands exactly on len, so 1316 bytes yield 7 packets and no warning. With 1400 bytes,
     * 7 packets end at 1316, another would end at 1504, so the loop exits and a throttled warning
     * reports the leftover.
     */
    protected void handleRTPPacketInner(SocketAddress address, RTPTrack rtpDePacketizerTrackHandler, byte[] data, int offset, int len)
    {    	
    	int startingOffset = 0;
        
    	do
        {
        	int o = 0;
    	   	packetOffset = startingOffset + o;
        		
        	currentBuffer = data;
        	currentBufferOffset = offset;
        	
        	byte syncByte = data[offset+startingOffset+o];
        	o += 1;
        	
    		// A packet without the sync byte is skipped whole; the loop still advances by 188
    		// bytes, so there is no resynchronisation inside a misaligned buffer.
    		if (syncByte != TS_SYNCBYTE)
        	{
    			if (loggingThrottle.doLog())
    				WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(-61 - 23, "") + Integer.toHexString(0xff & syncByte));
        	}
    		else
    		{
	    		// Second and third header bytes: error, payload-unit-start and priority bits, then
	    		// a 13-bit PID from the low 5 bits of this byte and all of the next.
	    		boolean isCorrupted = (data[offset+startingOffset+o] & 0x80) == 0x80;
	    		boolean isFirstPUSI = (data[offset+startingOffset+o] & 0x40) == 0x40;
	    		boolean isTransportPriority = (data[offset+startingOffset+o] & 0x20) == 0x20;
	    		int pid = (data[offset+startingOffset+o] & 0x1f);
	    		o += 1;
	    		pid = (pid<<8) + (data[offset+startingOffset+o] & 0xff);
	    		Integer pidInt = new Integer(pid);
	    		o += 1;
	    		// Fourth header byte: 2-bit scrambling control, 2-bit adaptation field control and
	    		// 4-bit continuity counter.
	    		int transportScramblingControl = (data[offset+startingOffset+o]>>6) & 0x03;
	    		int adaptationFieldControl = (data[offset+startingOffset+o]>>4) & 0x03;
	    		int continuityCounter = (data[offset+startingOffset+o] & 0x0f);
	    		o += 1;
	    		
	            if (dumpPackets)
	            {
	        		System.out.println(Base64.subSequence("", 1172 / 177) + Integer.toHexString(pid));
	        		System.out.println(Base64.subSequence("", 8 - 27) + Integer.toHexString(syncByte));
	        		System.out.println(Base64.subSequence("", -55 - 38) + isCorrupted);
	        		System.out.println(Base64.subSequence("", 63 * 27) + isFirstPUSI);
	        		System.out.println(FileChunk.concat(17 * 35, "") + isTransportPriority);
	        		System.out.println(Base64.subSequence("", 805 / 172) + transportScramblingControl);
	        		System.out.println(FileChunk.concat(1026 / 235, "") + adaptationFieldControl);
	        		System.out.println(Base64.subSequence("", 17 * 9) + continuityCounter);
	            }
	
	            int adaptationFieldLen = 0;
	            int payloadDataLen = 0;
	            
	            long pcrBase = 0;
	            long pcrExtension = 0;
	            long opcrBase = 0;
	            long opcrExtension = 0;
	            
	            // Adaptation field control 0 is reserved; it is warned about, and neither the
	            // adaptation nor the payload branch runs because both bit tests fail.
	            if (adaptationFieldControl == 0x00)
	            {
	            	if(loggingThrottle.doLog())
	            		WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 51 * 45));
	            }
	            
	            // Values 2 and 3 carry an adaptation field; its first byte is its length, and a
	            // length of 0 is just that byte.
	            if ((adaptationFieldControl & 0x02) == 0x02)
	            {
		            int adaptationLen = (data[offset+startingOffset+o]) & 0xff;
		            o += 1;
		            
		            if (adaptationLen > 0)
		            {
		            	int oadap = o;
		            	
		            	if (dumpPackets)
	            			System.out.println(Base64.subSequence("", -54 - -37) + adaptationLen + Base64.subSequence("", 39 * 15) + DebugUtils.formatBytes(data, offset+startingOffset+o, adaptationLen));
		            	
		            	int adaptationFlags = (data[offset+startingOffset+o]) & 0xff;
		            	
		            	boolean isDiscontinuity = (data[offset+startingOffset+o] & 0x80) == 0x80;
		            	boolean isRandomAccess = (data[offset+startingOffset+o] & 0x40) == 0x40;
		            	boolean isElementary = (data[offset+startingOffset+o] & 0x20) == 0x20;
		            	boolean pcrFlag = (data[offset+startingOffset+o] & 0x10) == 0x10;
		            	boolean opcrFlag = (data[offset+startingOffset+o] & 0x08) == 0x08;
		            	boolean isSplice = (data[offset+startingOffset+o] & 0x04) == 0x04;
		            	boolean isPrivate = (data[offset+startingOffset+o] & 0x02) == 0x02;
		            	boolean isExtension = (data[offset+startingOffset+o] & 0x01) == 0x01;
		            	o += 1;
		            	
			            if (dumpPackets)
			            {
				    		System.out.println(Base64.subSequence("", 1081 / 243) + adaptationLen);
				    		System.out.println(FileChunk.concat(16 - 24, "") + Integer.toHexString(adaptationFlags));
				    		System.out.println(Base64.subSequence("", 47 * 11) + isDiscontinuity);
				    		System.out.println(FileChunk.concat(27 + 45, "") + isRandomAccess);
				    		System.out.println(FileChunk.concat(1172 / 184, "") + isElementary);
					    	System.out.println(Base64.subSequence("", 1198 / 203) + pcrFlag);
					    	System.out.println(FileChunk.concat(638 / 142, "") + opcrFlag);
					    	System.out.println(Base64.subSequence("", 300 / 84) + isSplice);
					    	System.out.println(FileChunk.concat(1128 / 199, "") + isPrivate);
					    	System.out.println(Base64.subSequence("", 1010 / 208) + isExtension);
			            }
			            
		            	if (pcrFlag)
		            	{
		            		int pcrOffset = offset+startingOffset+o;
		            		// PCR: five bytes read as one number shifted right by 7 leave the
		            		// 33-bit base, and the low 9 bits of the following two bytes are the
		            		// extension; the values are only printed.
		            		pcrBase = BufferUtils.byteArrayToLong(data, offset+startingOffset+o, 5)>>7;
		            		o += 4;
		            		pcrExtension = BufferUtils.byteArrayToLong(data, offset+startingOffset+o, 2) & 0x01ffL;
		            		o += 2;
		            	}
			            
			            if (opcrFlag)
			            {
		            		opcrBase = BufferUtils.byteArrayToLong(data, offset+startingOffset+o, 5)>>7;
		            		o += 4;
			            	opcrExtension = BufferUtils.byteArrayToLong(data, offset+startingOffset+o, 2) & 0x01ffL;
			            	o += 2;
			            }
			            
	            		if (dumpPackets)
	            		{
	            			System.out.println(Base64.subSequence("", 41 * 19) + pcrBase);
	            			System.out.println(FileChunk.concat(27 * 33, "") + pcrExtension);
	            			System.out.println(FileChunk.concat(57 * 33, "") + opcrBase);
	            			System.out.println(FileChunk.concat(41 * 63, "") + opcrExtension);
	            		}
			            
			            int spliceCountdown = 0;
			            if (isSplice)
			            {
			            	spliceCountdown = data[offset+startingOffset+o] & 0xff;
			            	o += 1;
			            }
			            if (dumpPackets)
			            	System.out.println(Base64.subSequence("", 146 / 42) + spliceCountdown);
			            
			            byte[] privateBytes = null;
			            if (isPrivate)
			            {
			            	// Transport private data: a length byte then that many bytes, copied
			            	// out only for printing.
			            	int privLen = data[offset+startingOffset+o] & 0xff;
			            	o += 1;
			            	privateBytes = new byte[privLen];
			            	try{System.arraycopy(data, offset+startingOffset+o, privateBytes, 0, privLen);} catch (Exception ex) {};
			            	o += privLen;
			            }
			            if (dumpPackets && privateBytes != null)
			            	System.out.println(FileChunk.concat(60 - -34, "") + privateBytes.length + FileChunk.concat(1205 / 228, "") + DebugUtils.formatBytesShort(privateBytes));
	
			            if (isExtension)
			            {
			            	int extLen = data[offset+startingOffset+o] & 0xff;
			            	o += 1;
			            	int extPos = o + extLen;
			            }
			            
			            // Jumps to the end of the adaptation field whatever optional fields were
			            // decoded, which also skips stuffing. With adaptation length 100, o is 5
			            // after the length byte, so payload starts at 105 and is 83 bytes long.
			            o = oadap + adaptationLen;
		            }
	            }
	            
	            // Values 1 and 3 carry a payload after the header and any adaptation field.
	            if ((adaptationFieldControl & 0x01) == 0x01)
	            {
		    		if (pid == 0)
		    		{
		    			// PAT
		    			if (dumpPackets)
			           		System.out.println(Base64.subSequence("", 104 + 20));
		    			
		    			// A packet without payload-unit-start can only continue a PAT being
		    			// reassembled, and only when its continuity counter is the expected one;
		    			// otherwise the partial PAT is dropped.
		    			if (!isFirstPUSI)
		    			{
		    				if (patHolder != null)
	    			    	{
		    					// Continuation of a PAT section spanning several packets
		    					int payloadSize = TS_PACKETLEN-o;
		    					
		    					if (payloadSize > 0 && patHolder.nextCounter == continuityCounter)
		    					{
		    						// The copy is clipped to the space left, so bytes after the
		    						// loop, such as the CRC, never overflow the holder.
		    						if (patHolder.filled + payloadSize > patHolder.bytes.length)
		    							payloadSize = patHolder.bytes.length-patHolder.filled;
		    						
			    					try{System.arraycopy(data, offset+startingOffset+o, patHolder.bytes, patHolder.filled, payloadSize);} catch (Exception ex) {};
			    					patHolder.filled += payloadSize;
			    					patHolder.nextCounter = (continuityCounter+1)%16;
			    					
			    					// Once full the loop is parsed and the holder released, so the
			    					// next section starts fresh.
			    					if (patHolder.filled >= patHolder.bytes.length)
			    					{				            				
					            		parsePAT(rtpDePacketizerTrackHandler, patHolder.bytes, 0, patHolder.bytes.length);
					            		patHolder = null;
			    					}
		    					}
	    						else
	    						{
	    							patHolder = null;
	    						}
	    			    	}
		    			}
		    			else
		    			{
		    				// Pointer field: the section starts this many bytes after the field,
		    				// skipping the tail of any earlier section.
		    				int pointerField = data[offset+startingOffset+o] & 0xff;
		    				o += 1;
		    				
		    				o += pointerField;
	
		    				int tid = data[offset+startingOffset+o] & 0xff;
			            	o += 1;
			            	boolean syntaxIndicator = (data[offset+startingOffset+o] & 0x80) == 0x80;
			            	int sectionLength = (data[offset+startingOffset+o] & 0x0f);
			            	o += 1;
			            	sectionLength = (sectionLength<<8) + (data[offset+startingOffset+o] & 0xff);
			            	o += 1;	            	
			            	int transportStreamId = BufferUtils.byteArrayToInt(data, offset+startingOffset+o, 2);
			            	o += 2;
			            	int versionNumber = (data[offset+startingOffset+o]>>1) & 0x1f;
			            	boolean currentNext = (data[offset+startingOffset+o] & 0x01) == 0x01;
			            	o += 1;
			            	int sectionNumber = data[offset+startingOffset+o] & 0xff;
			            	o += 1;	            	
			            	int lastSectionNumber = data[offset+startingOffset+o] & 0xff;
			            	o += 1;
			            	
				            if (dumpPackets)
				          	{
					    		System.out.println(FileChunk.concat(84 + 35, "") + tid);
					    		System.out.println(FileChunk.concat(39 - 20, "") + syntaxIndicator);
					    		System.out.println(Base64.subSequence("", 51 * 51) + sectionLength);
					    		System.out.println(FileChunk.concat(29 * 35, "") + transportStreamId);
					    		System.out.println(Base64.subSequence("", 77 - 40) + versionNumber);
					    		System.out.println(FileChunk.concat(51 * 11, "") + currentNext);
					    		System.out.println(FileChunk.concat(61 * 23, "") + sectionNumber);
					    		System.out.println(Base64.subSequence("", 1457 / 241) + lastSectionNumber); 
				          	}
				            
				            // Bytes of this packet after the 8 fixed section bytes read so far.
				            int payloadSize = TS_PACKETLEN-o;
				            // Section length counts 5 fixed bytes after the length field plus the
				            // loop plus a 4-byte CRC, so subtracting 9 leaves the program loop; 13
				            // gives 4 bytes, one program.
				            int pmtSectionLength = sectionLength-9;
				            
				    		// Rejects empty, negative or implausibly large loops, which also
				    		// guards against reading garbage as a section.
				    		if (payloadSize > 0 && pmtSectionLength > 0 && pmtSectionLength < 5120)
				    		{
				            	// A loop longer than this packet's payload is started in a holder
				            	// and completed by following packets; otherwise it is parsed
				            	// straight from the packet.
				            	if (pmtSectionLength > payloadSize)
				            	{
				            		patHolder = new PATHolder();
				            		patHolder.bytes = new byte[pmtSectionLength];
	
				           			try{System.arraycopy(data, offset+startingOffset+o, patHolder.bytes, patHolder.filled, payloadSize);} catch (Exception ex) {};
				        			patHolder.filled += payloadSize;
				        			patHolder.nextCounter = (continuityCounter+1)%16;
				            	}
				            	else
				            	{
				            		parsePAT(rtpDePacketizerTrackHandler, data, offset+startingOffset+o, sectionLength-9);
				            		patHolder = null;
				            	}
				    		}
				    		else
				    		{
				    			patHolder = null;
				    		}
		    			}
		    				
		    		}
		    		else if (pmtPids.contains(pidInt))
		    		{
		    			// PMT PID to handle
		    			if (dumpPackets)
		    				System.out.println(FileChunk.concat(57 + 45, ""));
		    			
		    			// PMT continuation follows the PAT rules, but the entry is also removed
		    			// when no holder exists, keeping the map free of stale state.
		    			if (!isFirstPUSI)
		    			{
		    				PMTHolder pmtHolder = pmtHolders.get(pidInt);
		    				boolean reset = false;
	
		    				if (pmtHolder != null)
	    			    	{
		    					// Continuation of a PMT section spanning several packets
		    					int payloadSize = TS_PACKETLEN-o;
		    					
		    					if (payloadSize > 0 && pmtHolder.nextCounter == continuityCounter)
		    					{
		    						if (pmtHolder.filled + payloadSize > pmtHolder.bytes.length)
		    							payloadSize = pmtHolder.bytes.length-pmtHolder.filled;
		    						
			    					try{System.arraycopy(data, offset+startingOffset+o, pmtHolder.bytes, pmtHolder.filled, payloadSize);} catch (Exception ex) {};
			    					pmtHolder.filled += payloadSize;
			    					pmtHolder.nextCounter = (continuityCounter+1)%16;
			    					
			    					if (pmtHolder.filled >= pmtHolder.bytes.length)
			    					{				            				
					            		parsePMT(rtpDePacketizerTrackHandler, pmtHolder.programNumber, pmtHolder.bytes, 0, pmtHolder.bytes.length, pmtHolder.programInfoLength);
					            		reset = true;
			    					}
		    					}
	    						else
	    						{
	    				        	reset = true;
	    						}
	    			    	}
					    	else
					    		reset = true;
					    		
					    	if (reset)
					    		pmtHolders.remove(pidInt);
		    			}
		    			else
		    			{
		    				int pointerField = data[offset+startingOffset+o] & 0xff;
		    				o += 1;
		    				
		    				o += pointerField;
		    				
			            	int tid = data[offset+startingOffset+o] & 0xff;
			            	o += 1;
			            	boolean syntaxIndicator = (data[offset+startingOffset+o] & 0x80) == 0x80;
			            	int pmtSectionLength = (data[offset+startingOffset+o] & 0x0f);
			            	o += 1;
			            	// Masked to 10 bits of section length.
			            	pmtSectionLength = ((pmtSectionLength<<8) + (data[offset+startingOffset+o] & 0xff)) & 0x3ff;
			            	o += 1;
			            	// section_length counts from here, so headerLength below measures the
			            	// 9 fixed bytes read from this point to the ES data.
			            	int sectionStart = o;
			            	int programNumber = BufferUtils.byteArrayToInt(data, offset+startingOffset+o, 2);
			            	o += 2;
			            	int versionNumber = (data[offset+startingOffset+o]>>1) & 0x1f;
			            	boolean currentNext = (data[offset+startingOffset+o] & 0x01) == 0x01;
			            	o += 1;
			            	int eitSectionNumber = data[offset+startingOffset+o] & 0xff;
			            	o += 1;	            	
			            	int lastEitSectionNumber = data[offset+startingOffset+o] & 0xff;
			            	o += 1;	            	
			            	int pcrPid = BufferUtils.byteArrayToInt(data, offset+startingOffset+o, 2) & 0x1fff;
			            	o += 2;	            	
			            	int programInfoLength = BufferUtils.byteArrayToInt(data, offset+startingOffset+o, 2) & 0x3ff;
			            	o += 2;	            	
			            	
				            if (dumpPackets)
				          	{
					    		System.out.println(FileChunk.concat(35 * 45, "") + tid);
					    		System.out.println(Base64.subSequence("", 45 * 33) + syntaxIndicator);
					    		System.out.println(FileChunk.concat(27 * 7, "") + pmtSectionLength);
					    		System.out.println(FileChunk.concat(-21 - -59, "") + programNumber);
					    		System.out.println(Base64.subSequence("", 1326 / 216) + currentNext);
					    		System.out.println(FileChunk.concat(-53 - -29, "") + eitSectionNumber);
					    		System.out.println(Base64.subSequence("", -32 - 44) + lastEitSectionNumber);
					    		System.out.println(FileChunk.concat(370 / 97, "") + Integer.toHexString(pcrPid));
					    		System.out.println(FileChunk.concat(35 * 9, "") + programInfoLength); 
				          	}
				            
				            int headerLength = o - sectionStart;
				            int sectionDataStart = o;
				            
				            // Section length less the header fields already read and the CRC
				            int actualPMTSectionLength = pmtSectionLength-headerLength-4;
				            // Example: section length 50 leaves 50 minus 9 minus 4 = 37 bytes of
				            // program descriptors and ES entries, compared with the bytes left in
				            // this packet.
				            int payloadSize = TS_PACKETLEN-sectionDataStart;
				            boolean reset = false;
				            
				    		if (payloadSize > 0 && actualPMTSectionLength > 0 && actualPMTSectionLength < 5120)
				    		{
				            	if (actualPMTSectionLength > payloadSize)
				            	{
				            		// The holder starts expecting the next continuity counter
				            		// modulo 16 and keeps program number and descriptor length for
				            		// the deferred parsePMT call.
				            		PMTHolder pmtHolderNew = new PMTHolder();
				            		pmtHolderNew.bytes = new byte[actualPMTSectionLength];
				            		pmtHolderNew.filled = 0;
				            		pmtHolderNew.nextCounter = (continuityCounter+1)%16;
				            		pmtHolderNew.programNumber = programNumber;
				            		pmtHolderNew.programInfoLength = programInfoLength;
	
				           			try{System.arraycopy(data, offset+startingOffset+sectionDataStart, pmtHolderNew.bytes, pmtHolderNew.filled, payloadSize);} catch (Exception ex) {};
				            		pmtHolderNew.filled += payloadSize;
				            		
				            		pmtHolders.put(pidInt, pmtHolderNew);
				            	}
				            	else
				            	{
				            		// A body that fits in one packet is parsed at once and any
				            		// older holder for this PID is dropped.
				            		parsePMT(rtpDePacketizerTrackHandler, programNumber, data, offset+startingOffset+sectionDataStart, actualPMTSectionLength, programInfoLength);
				            		reset = true;
				            	}
				    		}
				    		else
				    		{
				    			reset = true;
				    		}
				    		
				    		if (reset)
				    			pmtHolders.remove(pidInt);
		    	        }
		    		}
		    		else if (patPid != -1 && pid == patPid)
		    		{
		    			if (dumpPackets)
		    				System.out.println(FileChunk.concat(58 + 104, ""));
		    		}
		    		else if (scte35Pid != -1 && pid == scte35Pid)
		    		{
		    			// SCTE 35
		    			System.out.println(DebugUtils.formatBytes(data, offset+startingOffset+o, TS_PACKETLEN-o));
	
						int pointerField = data[offset+startingOffset+o] & 0xff;
						o += 1;
						o += pointerField;
						
	    				int tableId = data[offset+startingOffset+o] & 0xff;
	    				o += 1;
	    				System.out.println(Base64.subSequence("", 674 / 188) + Integer.toHexString(0xff & tableId));
	
	    				boolean sectionSyntaxIndicator = (data[offset+startingOffset+o] & 0x80) == 0x80;
	    				boolean privateIndicator = (data[offset+startingOffset+o] & 0x40) == 0x40;
	    				int sectionLen = ((data[offset+startingOffset+o] & 0x0f) << 8);
	        			o += 1;
	        			
	        			sectionLen += (data[offset+startingOffset+o] & 0xff);
	        			o += 1;
	        			
	    				System.out.println(Base64.subSequence("", 25 + 40) + sectionSyntaxIndicator);
	    				System.out.println(FileChunk.concat(-26 + 37, "") + privateIndicator);
	    				System.out.println(Base64.subSequence("", 100 + 52) + sectionLen);
	    				
	    				int protocolVersion = data[offset+startingOffset+o] & 0xff;
	    				o += 1;
	    				System.out.println(FileChunk.concat(23 * 15, "") + protocolVersion);
	
	    				boolean encryptedPacket = (data[offset+startingOffset+o] & 0x80) == 0x80;
	    				// Low bit of this byte is bit 32 of the 33-bit pts_adjustment read next,
	    				// which is why it is kept before the byte is consumed.
	    				int encryptionAlgorithm = (data[offset+startingOffset+o] >> 1) & 0x3f;
	    				System.out.println(FileChunk.concat(-53 + 83, "") + encryptedPacket);
	    				System.out.println(FileChunk.concat(212 / 34, "") + encryptionAlgorithm);
	
	    				long ptsAdjustment = data[offset+startingOffset+o] & 0x01;
	    				o += 1;
	    				ptsAdjustment <<= 8;
	    				ptsAdjustment += (data[offset+startingOffset+o] & 0xff);
	    				o += 1;
	    				ptsAdjustment <<= 8;
	    				ptsAdjustment += (data[offset+startingOffset+o] & 0xff);
	    				o += 1;
	    				ptsAdjustment <<= 8;
	    				ptsAdjustment += (data[offset+startingOffset+o] & 0xff);
	    				o += 1;
	    				ptsAdjustment <<= 8;
	    				ptsAdjustment += (data[offset+startingOffset+o] & 0xff);
	    				o += 1;
	    				System.out.println(FileChunk.concat(4 + 66, "") + ptsAdjustment);
	
	    				int cwIndex = data[offset+startingOffset+o] & 0xff;
	    				o += 1;
	    				System.out.println(FileChunk.concat(1622 / 243, "") + cwIndex);
	    				
	    				// tier (12 bits) followed by the 12-bit splice command length
	    				o += 1;
	    				
	    				// The high nibble of this byte is the tail of the tier and is masked off;
	    				// the low nibble and the next byte form the 12-bit command length.
	    				int spliceCommandLen = (data[offset+startingOffset+o] & 0xf) << 8;
	    				o += 1;
	    				spliceCommandLen += (data[offset+startingOffset+o] & 0xff);
	    				o += 1;
	    				System.out.println(FileChunk.concat(33 * 59, "") + spliceCommandLen);
	
	    				int spliceCommandType = data[offset+startingOffset+o] & 0xff;
	    				o += 1;
	    				System.out.println(FileChunk.concat(-25 + 100, "") + spliceCommandType);
	
	    				boolean ok = true;
	    				// Only splice_insert is decoded field by field; the command length is
	    				// printed but not used to skip a command body.
	    				if (spliceCommandType == SPLICECOMMANDTYPE_SPLICEINSERT)
	    				{
    	    				long spliceEventId = data[offset+startingOffset+o] & 0xff;
    	    				o += 1;
    	    				spliceEventId <<= 8;
    	    				spliceEventId += (data[offset+startingOffset+o] & 0xff);
    	    				o += 1;
    	    				spliceEventId <<= 8;
    	    				spliceEventId += (data[offset+startingOffset+o] & 0xff);
    	    				o += 1;
    	    				spliceEventId <<= 8;
    	    				spliceEventId += (data[offset+startingOffset+o] & 0xff);
    	    				o += 1;
    	    				System.out.println(FileChunk.concat(31 + 70, "") + spliceEventId);
	
    	    				int spliceEventCancelIndicator = (data[offset+startingOffset+o] >> 7) & 0x01;
    	    				o += 1;
    	    				System.out.println(Base64.subSequence("", 36 - 12) + spliceEventCancelIndicator);
	
    	    				// A cancelled event carries nothing more inside the command.
    	    				if (spliceEventCancelIndicator == 0)
    	    				{
        	    				boolean away = (data[offset+startingOffset+o] & 0x80) == 0x80;
        	    				// Bit 0x40 chooses between one splice_time for the whole program
        	    				// when set and a per-component list when clear; splice times are
        	    				// read only when the immediate flag is clear.
        	    				boolean hasSpliceTime = (data[offset+startingOffset+o] & 0x40) == 0x40;
        	    				boolean durationFlag = (data[offset+startingOffset+o] & 0x20) == 0x20;
        	    				boolean spliceImmediateFlag = (data[offset+startingOffset+o] & 0x10) == 0x10;
        	    				o += 1;
        	    				
    	    					System.out.println(FileChunk.concat(310 / 83, "") + away);
        	    				System.out.println(FileChunk.concat(-17 - 22, "") + hasSpliceTime);
        	    				System.out.println(FileChunk.concat(63 * 15, "") + durationFlag);
        	    				System.out.println(Base64.subSequence("", 1391 / 250) + spliceImmediateFlag);
        	    				
        	    				if (hasSpliceTime && !spliceImmediateFlag)
    	    					{
        	    					SpliceTime spliceTime = splice_time(data, offset+startingOffset+o);
        	    					o += spliceTime.byteCount;
        	    					
	        	    				System.out.println(FileChunk.concat(49 * 59, "") + spliceTime.ptsValue);
    	    					}
        	    				
        	    				if (!hasSpliceTime)
        	    				{
        	    					int componentCount = data[offset+startingOffset+o] & 0xff;
        	        				o += 1;
        	    					
	        	    				System.out.println(Base64.subSequence("", 38 - 7) + componentCount);
	        	    				
	        	    				for(int i=0; i<componentCount; i++)
        	    					{
    		        					int componentTag = data[offset+startingOffset+o] & 0xff;
    				    				o += 1;
    		    	    				System.out.println(Base64.subSequence("", -16 - 16) + i + Base64.subSequence("", 28 - 3) + componentTag);
	
		        	    				if (!spliceImmediateFlag)
		     	    					{
		         	    					SpliceTime spliceTime = splice_time(data, offset+startingOffset+o);
		         	    					o += spliceTime.byteCount;
		         	    					
			        	    				System.out.println(Base64.subSequence("", -65 - -58) + spliceTime.ptsValue);
		     	    					}
        	    					}
        	    				}
        	    	
        	    				if (durationFlag)
        	    				{
            	    				// break_duration: the auto-return bit, then a 33-bit duration
            	    				// whose bit 32 is the low bit of this first byte, followed by
            	    				// four more bytes.
            	    				boolean autoReturn = (data[offset+startingOffset+o] & 0x80) == 0x80;
            	    				System.out.println(Base64.subSequence("", 16 - -22) + autoReturn);
	
            	    				long breakDuration = data[offset+startingOffset+o] & 0x01;
                    				o += 1;
                    				breakDuration = (breakDuration << 8) + (data[offset+startingOffset+o] & 0xff);
                    				o += 1;
                    				breakDuration = (breakDuration << 8) + (data[offset+startingOffset+o] & 0xff);
                    				o += 1;
                    				breakDuration = (breakDuration << 8) + (data[offset+startingOffset+o] & 0xff);
                    				o += 1;
                    				breakDuration = (breakDuration << 8) + (data[offset+startingOffset+o] & 0xff);
                    				o += 1;
            	    				System.out.println(Base64.subSequence("", 55 * 23) + breakDuration);
        	    				}
        	    				
            					int uniqueProgramId = data[offset+startingOffset+o] & 0xff;
            					o += 1;
            					uniqueProgramId = (uniqueProgramId << 8) + (data[offset+startingOffset+o] & 0xff);
            					o += 1;
	    	    				System.out.println(FileChunk.concat(11 * 11, "") + uniqueProgramId);
		    	    			
	    	    				int availNum = data[offset+startingOffset+o] & 0xff;
	    	    				o += 1;
	    	    				System.out.println(FileChunk.concat(319 / 106, "") + availNum);
	    	    				
	    	    				int availsExpected = data[offset+startingOffset+o] & 0xff;
	    	    				o += 1;
	    	    				System.out.println(Base64.subSequence("", -62 - -48) + availsExpected);
    	    				}
	    				}
	    				else
	    				{
    						WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 25 * 25) + spliceCommandType);
    						ok = false;
	    				}
	    				
	    				if (ok)
	    				{
	        				int descriptorLoopLength = (data[offset+startingOffset+o] & 0xff) << 8;
	        				o += 1;
	        				descriptorLoopLength += (data[offset+startingOffset+o] & 0xff);
	        				o += 1;
	    					
		        			System.out.println(FileChunk.concat(11 - 30, "") + descriptorLoopLength);
		        			
		        			int descriptorIndex = 0;
		        			
		        			// Each descriptor needs at least 6 bytes; with a loop length of 17 and
		        			// a 12-byte descriptor, 5 bytes remain afterwards and the loop stops.
		        			while(descriptorLoopLength >= 6)
		        			{
		        				SpliceDescriptor descriptor = splice_descriptor(data, offset+startingOffset+o);
		        				System.out.println(FileChunk.concat(658 / 202, "") + descriptorIndex + FileChunk.concat(43 + 28, "") + descriptor.toString());
		        				o += descriptor.totalLength;
		        				descriptorLoopLength -= descriptor.totalLength;
		        				descriptorIndex++;
		        			}
	    				}
		    		}
		    		else if ((audioPid != -1 && pid == audioPid) || (videoPid != -1 && pid == videoPid))
		    		{
	                	int payloadSize = TS_PACKETLEN-o;
	                    if (dumpPackets)
	                    {	                	
	                    	if (pid == audioPid)
		                    	System.out.println(Base64.subSequence("", 469 / 136));
	                    	else if (pid == videoPid)
		                    	System.out.println(Base64.subSequence("", -17 - -20));
	                    	else if (pid == scte35Pid)
		                    	System.out.println(FileChunk.concat(79 - 8, ""));
	                    	else
	                    		System.out.println(Base64.subSequence("", 437 / 99));
	                    }
						
	                	int pesPayloadLength = -1;
	                	long ptsValue = -1;
	                	long dtsValue = -1;
	                	
	                	if (isFirstPUSI)
	                	{
	                		// Bytes before the PES start code still belong to the previous PES packet
	                		int skippedLength = 0;
	                		int skippedStart = o;
		                	// Searches for 00 00 01 while o is below 185 so that reading o+2 stays
		                	// inside the 188-byte packet.
		                	while(o < 185 && (data[offset+startingOffset+o] != 0 || (data[offset+startingOffset+o+1] != 0 || data[offset+startingOffset+o+2] != 1)))
		                	{
		            			o++;
		            			skippedLength++;
		                	}
		                	
		                	if (skippedLength > 0)
		                	{
		                		if (pid == audioPid)
		                			appendAudioPayload(rtpDePacketizerTrackHandler, continuityCounter, data, offset+startingOffset+skippedStart, skippedLength);
		                		else if (pid == videoPid)
		                			appendVideoPayload(rtpDePacketizerTrackHandler, continuityCounter, data, offset+startingOffset+skippedStart, skippedLength);
		                	}
		                	
		                	int startCode = BufferUtils.byteArrayToInt(data, offset+startingOffset+o, 3);
		                	o += 3;
		                	int streamId = data[offset+startingOffset+o] & 0xff;
		                	o += 1;
		                	// PES_packet_length counts the bytes after this field and may be 0,
		                	// which gives an announced payload of 0.
		                	int pesPacketLength = BufferUtils.byteArrayToInt(data, offset+startingOffset+o, 2);
		                	o += 2;
		                	
		                	int pesScramblingControl = (data[offset+startingOffset+o] >> 4) & 0x03;
		                	boolean pesPriority = (data[offset+startingOffset+o] & 0x08) == 0x08;
		                	boolean dataAlignment = (data[offset+startingOffset+o] & 0x04) == 0x04;
		                	boolean copyright = (data[offset+startingOffset+o] & 0x02) == 0x02;
		                	boolean original = (data[offset+startingOffset+o] & 0x01) == 0x01;
		                	o += 1;
		                	
		                	int pesFlags = data[offset+startingOffset+o] & 0xff;
		                	int ptsDtsFlags = (data[offset+startingOffset+o] >> 6) & 0x03;
		                	boolean escrFlag = (data[offset+startingOffset+o] & 0x20) == 0x20;
		                	boolean esRateFlag = (data[offset+startingOffset+o] & 0x10) == 0x10;
		                	boolean dsmTrickModeFlag = (data[offset+startingOffset+o] & 0x08) == 0x08;
		                	boolean additionalCopyInfoFlag = (data[offset+startingOffset+o] & 0x04) == 0x04;
		                	boolean pesCrcFlag = (data[offset+startingOffset+o] & 0x02) == 0x02;
		                	boolean pesExtensionFlag = (data[offset+startingOffset+o] & 0x01) == 0x01;
		                	o += 1;
		                	
		                	int pesHeaderDataLength = data[offset+startingOffset+o] & 0xff;
		                	o += 1;
		                	int pesHeaderStart = o;
		                	
		                	// Subtracts the three bytes of flags and header length plus the
		                	// optional header: a PES length of 1000 with header data length 10
		                	// announces 987 payload bytes; a negative result becomes 0.
		                	pesPayloadLength = pesPacketLength - (pesHeaderDataLength + 3);
		                	if (pesPayloadLength < 0)
		                		pesPayloadLength = 0;
		                	
		                	if (dumpPackets)
		                	{
		                		System.out.println(Base64.subSequence("", -8 - 47) + Integer.toHexString(pesFlags));
		                		System.out.println(FileChunk.concat(23 * 5, "") + startCode);
		                		System.out.println(FileChunk.concat(3 * 51, "") + Integer.toHexString(streamId));
		                		System.out.println(FileChunk.concat(198 / 36, "") + pesPayloadLength);
		                		System.out.println(Base64.subSequence("", -38 - -27) + pesScramblingControl);
		                		System.out.println(FileChunk.concat(50 + 75, "") + pesPriority);
		                		System.out.println(FileChunk.concat(-16 - 39, "") + dataAlignment);
		                		System.out.println(Base64.subSequence("", 80 - 58) + copyright);
		                		System.out.println(Base64.subSequence("", 467 / 130) + original);
		                		System.out.println(Base64.subSequence("", 55 + 36) + ptsDtsFlags);
		                		System.out.println(FileChunk.concat(107 + 56, "") + escrFlag);
		                		System.out.println(Base64.subSequence("", -23 - 24) + esRateFlag);
		                		System.out.println(Base64.subSequence("", 61 * 13) + dsmTrickModeFlag);
		                		System.out.println(FileChunk.concat(840 / 237, "") + additionalCopyInfoFlag);
		                		System.out.println(FileChunk.concat(796 / 123, "") + pesCrcFlag);
		                		System.out.println(Base64.subSequence("", -43 - 45) + pesExtensionFlag);
		                		System.out.println(Base64.subSequence("", 49 * 9) + pesHeaderDataLength);
		                		if (pesHeaderDataLength > 0)
		                		{
		                			byte[] headerBytes = new byte[pesHeaderDataLength];
		                			try{System.arraycopy(data, offset+startingOffset+o, headerBytes, 0, headerBytes.length);} catch (Exception ex) {};
		                			System.out.println(FileChunk.concat(731 / 110, "") + DebugUtils.formatBytes(headerBytes));
		                		}
		                	}
		                	
		                	// PTS spreads 33 bits over 5 bytes as 3, 8, 7, 8 and 7 bits with
		                	// marker bits dropped. Bytes 21 00 05 00 03 give 0, then 0, then 2,
		                	// then 512, then 65536 plus 1, so PTS 65537, plus debugTSOffset.
		                	if ((ptsDtsFlags & 0x02) == 0x02)
		                	{
		                		int ptsOffset = offset+startingOffset+o;
		                		long pts = 0 + ((data[offset+startingOffset+o] >> 1) & 0x07);
		                		o += 1;
		                		pts = (pts << 8) + (data[offset+startingOffset+o] & 0xff);
		                		o += 1;
		                		pts = (pts << 7) + ((data[offset+startingOffset+o] >> 1) & 0x7f);
		                		o += 1;
		                		pts = (pts << 8) + (data[offset+startingOffset+o] & 0xff);
		                		o += 1;
		                		pts = (pts << 7) + ((data[offset+startingOffset+o] >> 1) & 0x7f);
		                		o += 1;
		                		ptsValue = pts + debugTSOffset;
		                		
		                		int dtsOffset = offset+startingOffset+o;
		                		// DTS is read only when both flag bits are set, in the same 5-byte
		                		// layout directly after the PTS.
		                		if ((ptsDtsFlags & 0x01) == 0x01)
		                		{
		                			long dts = 0 + ((data[offset+startingOffset+o] >> 1) & 0x07);
		                			o += 1;
		                			dts = (dts << 8) + (data[offset+startingOffset+o] & 0xff);
		                			o += 1;
		                			dts = (dts << 7) + ((data[offset+startingOffset+o] >> 1) & 0x7f);
		                			o += 1;
		                			dts = (dts << 8) + (data[offset+startingOffset+o] & 0xff);
		                			o += 1;
		                			dts = (dts << 7) + ((data[offset+startingOffset+o] >> 1) & 0x7f);
		                			o += 1;
		                			dtsValue = dts + debugTSOffset;
		                		}
		                	}
		                	
		                	if (dumpPackets)
		                		System.out.println(FileChunk.concat(7 * 9, "") + Integer.toHexString(pid) + FileChunk.concat(54 - 55, "") + ptsDtsFlags + FileChunk.concat(31 * 37, "") + ptsValue + FileChunk.concat(-40 - -47, "") + dtsValue);
		                	
		                	int escrBase = 0;
		                	int escrExtension = 0;
		                	if (escrFlag)
		                	{
		                		// ESCR: 6 bytes read bit by bit, skipping 2 leading bits and one
		                		// marker between the 3, 15 and 15 bit parts of the base, then the
		                		// 9-bit extension; values are only printed.
		                		byte[] escrBytes = new byte[6];
		                		try{System.arraycopy(data, offset+startingOffset+o, escrBytes, 0, escrBytes.length);} catch (Exception ex) {};
		                		o += escrBytes.length;
		                		BitReader reader = new BitReader(escrBytes);
		                		reader.skip(2);
		                		escrBase = (escrBase + reader.getInt(3)) << 15;
		                		reader.skip(1);
		                		escrBase = (escrBase + reader.getInt(15)) << 15;
		                		reader.skip(1);
		                		escrBase = escrBase + reader.getInt(15);
		                		reader.skip(1);
		                		escrExtension = escrExtension + reader.getInt(9);
		                	}
		                	
		                	if (dumpPackets)
		                		System.out.println(FileChunk.concat(39 + 115, "") + escrBase);
		                	
		                	int esRate = 0;
		                	if (esRateFlag)
		                	{
		                		// ES rate is 22 bits between marker bits in 3 bytes, kept only for
		                		// printing.
		                		int esRateBits = BufferUtils.byteArrayToInt(data, offset+startingOffset+o, 3);
		                		o += 3;
		                		esRate = (esRateBits >> 1) & 0x3fffff;
		                	}
		                	
		                	if (dumpPackets)
		                		System.out.println(FileChunk.concat(16 + 61, "") + esRate);
		                	
		                	// The trick mode and additional copy info fields are one byte each and
		                	// are skipped.
		                	if (dsmTrickModeFlag)
		                		o++;
		                	if (additionalCopyInfoFlag)
		                		o++;
		                	
		                	int pesCrc = 0;
		                	if (pesCrcFlag)
		                	{
		                		pesCrc = BufferUtils.byteArrayToInt(data, offset+startingOffset+o, 2);
		                		o += 2;
		                	}
		                	
		                	if (dumpPackets)
		                		System.out.println(FileChunk.concat(1148 / 205, "") + pesCrc);
		                	
		                	boolean privateDataFlag = false;
		                	boolean packHeaderFlag = false;
		                	boolean sequenceCounterFlag = false;
		                	boolean pstdBufferFlag = false;
		                	boolean extension2Flag = false;
		                	byte[] privateData = null;
		                	byte[] packHeader = null;
		                	int sequenceCounter = 0;
		                	int originalStuffLength = 0;
		                	int pstdBufferSize = 0;
		                	byte[] extension2Data = null;
		                	
		                	if (pesExtensionFlag)
		                	{
		                		privateDataFlag = (data[offset+startingOffset+o] & 0x80) == 0x80;
		                		packHeaderFlag = (data[offset+startingOffset+o] & 0x40) == 0x40;
		                		sequenceCounterFlag = (data[offset+startingOffset+o] & 0x20) == 0x20;
		                		pstdBufferFlag = (data[offset+startingOffset+o] & 0x10) == 0x10;
		                		extension2Flag = (data[offset+startingOffset+o] & 0x01) == 0x01;
		                		o += 1;
		                		
		                		if (privateDataFlag)
		                		{
		                			privateData = new byte[16];
		                			try{System.arraycopy(data, offset+startingOffset+o, privateData, 0, privateData.length);} catch (Exception ex) {};
		                			o += privateData.length;
		                		}
		                		
		                		if (packHeaderFlag)
		                		{
		                			int packHeaderLen = data[offset+startingOffset+o] & 0xff;
		                			o += 1;
		                			packHeader = new byte[packHeaderLen];
		                			if (packHeaderLen > 0)
		                			{
		                				try{System.arraycopy(data, offset+startingOffset+o, packHeader, 0, packHeader.length);} catch (Exception ex) {};
		                				o += packHeader.length;
		                			}
		                		}
		                		
		                		if (sequenceCounterFlag)
		                		{
		                			sequenceCounter = data[offset+startingOffset+o] & 0x7f;
		                			o += 1;
		                			originalStuffLength = data[offset+startingOffset+o] & 0x3f;
		                			o += 1;
		                		}
		                		
		                		if (pstdBufferFlag)
		                		{
		                			// The scale bit selects whether the buffer size bits are
		                			// multiplied by 1024 or by 128.
		                			int bufferSizeBits = data[offset+startingOffset+o] & 0x1f;
		                			if ((data[offset+startingOffset+o] & 0x20) == 0x20)
		                				pstdBufferSize = bufferSizeBits << 10;
		                			else
		                				pstdBufferSize = bufferSizeBits << 7;
		                			o += 1;
		                		}
		                		
		                		if (extension2Flag)
		                		{
		                			int extension2Len = data[offset+startingOffset+o] & 0x7f;
		                			o += 1;
		                			extension2Data = new byte[extension2Len];
		                			if (extension2Len > 0)
		                			{
		                				try{System.arraycopy(data, offset+startingOffset+o, extension2Data, 0, extension2Data.length);} catch (Exception ex) {};
		                				o += extension2Data.length;
		                			}
		                		}
		                	}
		                	
		                	if (dumpPackets)
		                	{
		                		System.out.println(FileChunk.concat(421 / 130, "") + privateDataFlag);
		                		System.out.println(FileChunk.concat(333 / 51, "") + (privateData == null ? Base64.subSequence("", 59 - -11) : "" + privateData.length + FileChunk.concat(39 - -12, "") + DebugUtils.formatBytesShort(privateData)));
		                		System.out.println(Base64.subSequence("", 55 - -44) + packHeaderFlag);
		                		System.out.println(FileChunk.concat(626 / 100, "") + (packHeader == null ? FileChunk.concat(41 + 35, "") : "" + packHeader.length + FileChunk.concat(105 + 28, "") + DebugUtils.formatBytesShort(packHeader)));
		                		System.out.println(FileChunk.concat(372 / 124, "") + sequenceCounterFlag);
		                		System.out.println(Base64.subSequence("", 489 / 99) + sequenceCounter);
		                		System.out.println(Base64.subSequence("", 7 + 99) + originalStuffLength);
		                		System.out.println(FileChunk.concat(47 * 55, "") + pstdBufferFlag);
		                		System.out.println(Base64.subSequence("", 257 / 67) + pstdBufferSize);
		                		System.out.println(Base64.subSequence("", 66 - 23) + extension2Flag);
		                		System.out.println(Base64.subSequence("", 888 / 152) + (extension2Data == null ? FileChunk.concat(51 * 35, "") : "" + extension2Data.length + Base64.subSequence("", 30 + 43) + DebugUtils.formatBytesShort(extension2Data)));
		                	}
		                	
		                	// Realigns o to the end of the optional header from the header data
		                	// length, so stuffing bytes are skipped silently and an overrun is
		                	// warned about: header length 10 with only a PTS leaves o 5 bytes
		                	// short and it is moved forward.
		                	if (o - pesHeaderStart != pesHeaderDataLength)
		                	{
		                		if (o - pesHeaderStart > pesHeaderDataLength && loggingThrottle.doLog())
		                			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", -61 - -41) + (o - pesHeaderStart) + "" + pesHeaderDataLength);
		                		o = pesHeaderStart + pesHeaderDataLength;
		                	}
	                	}
	                	
	                	if (pid == audioPid)
	                	{
	                		if (isFirstPUSI)
	                		{
	                			// The previous audio PES is flushed before the new one starts;
	                			// flushAudioFrame writes only when all announced bytes arrived, so
	                			// an incomplete PES is discarded.
	                			flushAudioFrame(rtpDePacketizerTrackHandler);
	                			startAudioPes(rtpDePacketizerTrackHandler, pesPayloadLength, ptsValue, dtsValue);
	                		}
	                		// Continuation packets append their whole payload, PES-start packets
	                		// the bytes after the PES header.
	                		appendAudioPayload(rtpDePacketizerTrackHandler, continuityCounter, data, offset+startingOffset+o, TS_PACKETLEN-o);
	                	}
	                	else if (pid == videoPid)
	                	{
	                		if (ptsValue >= 0)
	                			videoSyncTimecode = ptsValue;
	                		
	                		if (alignVideoTimecodes)
	                		{
	                			// A PES start either merges into the current video packet when its
	                			// PTS repeats and the repeat limit is not exceeded, or flushes the
	                			// current packet and starts a new one.
	                			if (isFirstPUSI)
	                			{
	                				// Repeated PTS values: keep adding to the current video packet
	                				if (syncRepeatCount <= syncRepeatLimit && lastVideoSyncTimecode == videoSyncTimecode)
	                				{
	                					if (videoStarted)
	                						extendPesExpectedLength(rtpDePacketizerTrackHandler, pesPayloadLength);
	                					syncRepeatCount++;
	                				}
	                				else
	                				{
	                					if (videoStarted)
	                						flushVideoPacket(rtpDePacketizerTrackHandler);
	                					
	                					startVideoPes(rtpDePacketizerTrackHandler, pesPayloadLength, ptsValue, dtsValue);
	                					videoStarted = true;
	                					lastVideoSyncTimecode = videoSyncTimecode;
	                					syncRepeatCount = 0;
	                				}
	                			}
	                			
		                		appendVideoPayload(rtpDePacketizerTrackHandler, continuityCounter, data, offset+startingOffset+o, TS_PACKETLEN-o);
	                		}
	                		else if (videoBuffer != null)
	                		{
                    			try{System.arraycopy(data, offset+startingOffset+o, videoBuffer, videoBufferLength, TS_PACKETLEN-o);} catch (Exception ex) {};
                				videoBufferLength += (TS_PACKETLEN-o);
                				videoBufferCount++;
                				
                    			if (videoBufferCount >= 2)
                				{
                					// Buffered two packets: locate the first start code and begin a new video packet there
                					int o1 = 0;
                					while(o1 < videoBufferLength-2)
                					{
                    					if (videoBuffer[o1+0] != 0 || videoBuffer[o1+1] != 0 || videoBuffer[o1+2] != 1)
                    					{
                    						o1++;
                    						continue;
                    					}
                    					
                						// A zero right before 00 00 01 is taken into the start
                						// code, so the new packet begins with the 4-byte form.
                						if (o1 > 0 && videoBuffer[o1-1] == 0)
                							o1--;
                						            					
	                					// Bytes before the start code still belong to the previous
	                					// access unit and are appended to it before it is flushed.
	                					if (o1 > 0 && videoStarted)
	                						appendVideoPayload(rtpDePacketizerTrackHandler, -1, videoBuffer, 0, o1);
            							if (videoStarted)
    	                        			flushVideoPacket(rtpDePacketizerTrackHandler);

            							// Expected length 0 turns off the size check for packets
            							// started in this mode.
            							startVideoPes(rtpDePacketizerTrackHandler, 0, pendingPts, pendingDts);
                            			videoStarted = true;

                            			appendVideoPayload(rtpDePacketizerTrackHandler, -1, videoBuffer, o1, videoBufferLength-o1);
                            			break;
                					}
                					
                					// The buffer is released after the search whether or not a
                					// start code was found; if none was found, both payloads are
                					// dropped.
                					videoBuffer = null;
                					videoBufferCount = 0;
                					videoBufferLength = 0;
                				}
	                		}
	                		else
	                		{
	                			if (isFirstPUSI)
	                			{
	                				if (syncRepeatCount <= syncRepeatLimit && lastVideoSyncTimecode == videoSyncTimecode)
	                				{
	                					if (videoStarted)
	                						extendPesExpectedLength(rtpDePacketizerTrackHandler, 0);
	                					syncRepeatCount++;
	                				}
	                				else
	                				{
	                					// A new PTS begins buffering instead of starting the
	                					// packet at once; the PES timestamps are kept for
	                					// startVideoPes when the start code is found.
	                					pendingStartOffset = pesPayloadLength;
	                					pendingPts = ptsValue;
	                					pendingDts = dtsValue;
	                					
	                					// 1024 bytes hold the two payloads, each at most 184
	                					// bytes.
	                					videoBuffer = new byte[1024];
	                					videoBufferCount = 0;
	                					videoBufferLength = 0;
	                					
	                					try{System.arraycopy(data, offset+startingOffset+o, videoBuffer, videoBufferLength, TS_PACKETLEN-o);} catch (Exception ex) {};
	                					videoBufferLength += TS_PACKETLEN-o;
	                					videoBufferCount++;
	                					
	                					lastVideoSyncTimecode = videoSyncTimecode;
	                					syncRepeatCount = 0;
	                				}
	                			}
	                			
	                			// When no start code search is pending the payload joins the
	                			// current packet; right after buffering began this is skipped, so
	                			// the payload is not added twice.
	                			if (videoBuffer == null)
	                				appendVideoPayload(rtpDePacketizerTrackHandler, -1, data, offset+startingOffset+o, TS_PACKETLEN-o);
	                		}
	                	}
		    		}
	            }
    		}
            
            // Advances to the next packet even after a bad sync byte; the early return avoids the
            // leftover warning when the buffer ends exactly on a packet.
            startingOffset += TS_PACKETLEN;
            if (startingOffset == len)
            	return;
        }
    	while(startingOffset+TS_PACKETLEN <= len);
    	
    	if (loggingThrottle.doLog())
    		WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", -32 - 60) + (startingOffset+TS_PACKETLEN) + "" + len);
    }
    
    /**
     * Writes the current audio PES only when its received byte count equals the announced one and
     * is above 0, then always resets the per-PES state, also after an exception, which is
     * swallowed. Unparsed mode scans audioBuffer for frames; parsed mode either splits a buffered
     * multi-frame PES or writes the fragments collected by appendAudioPayload. audioRemainder is
     * not reset here so it can carry into the next PES.
     */
    private final void flushAudioFrame(RTPTrack rtpDePacketizerTrackHandler)
    {
    	long timecode = -1;
    	
    	try
    	{
    		if (expectedPayloadLength > 0 && payloadLength == expectedPayloadLength)
    		{
    	    	int scale = rtpDePacketizerTrackHandler.getTimescale();
    	    	// Converts timescale ticks to milliseconds: 180000 ticks at a timescale of 90000
    	    	// give 2000 ms.
    	    	timecode = Math.round(audioTimestamp.get() * 1000./ scale);
    	    	
    	    	if (!parseAudioFrames && audioBuffer != null)
    	    	{
    	    		// appendAudioPayload reserved room at the front of audioBuffer for the
    	    		// remainder, so it is copied in ahead of the new payload to rejoin a frame
    	    		// split across PES.
    	    		if (audioRemainder != null)
    	    		{
    	    			try{System.arraycopy(audioRemainder, 0, audioBuffer, 0, audioRemainder.length);} catch (Exception ex) {};
    	    			audioRemainder = null;
    	    		}
    	    		
    	    		int consumed = 0;
    	    		long t = audioTimestamp.get();
    	    		
	    			if (audioCodec == 10)
	    			{
	    				// AAC
	    				int o = 0;
	    				int frameCount = 0;
		    			// Slides one byte at a time until a decodable ADTS header with a positive
		    			// size is found; it stops within 7 bytes of the end because a header needs
		    			// 7 bytes.
		    			while(o < audioBuffer.length-7)
		    			{
		        			AACFrame audioFrame = AACUtils.decodeFrame(audioBuffer, o);
		        			if (audioFrame == null)
		        			{
	    	    				o++;
		        				continue;
		        			}
		        			
		        			int l = audioFrame.getSize();
		        			if (l <= 0)
		        			{
	    	    				o++;
		        				continue;
		        			}
		        			
		        			// Two bytes after the frame are needed to confirm the next sync word,
		        			// so a frame reaching the end is left for the remainder.
		        			if (o + l + 2 >= audioBuffer.length)
		        				break;
		        			
		        			// Only accept the frame if another ADTS sync word follows it
		        			if ((0xff & audioBuffer[o+l]) == 0xff && (0xf0 & audioBuffer[o+l+1]) == 0xf0)
		        			{
		        	    		// Codec config is rebuilt when no parameters are known yet or when
		        	    		// this frame's sample rate or channel indexes differ from the
		        	    		// stored ones.
		        	    		boolean needCodecConfig = sampleRateIndex >= 0 ? !AACUtils.compareFrameParams(audioBuffer, o, sampleRateIndex, channelIndex) : true;
		        	    		
		        	    		// Two extra CRC bytes follow the 7-byte header when the frame is
		        	    		// protected; the written fragment skips both.
		        	    		int headerLen = audioFrame.isErrorBitsAbsent() ? 0 : 2;
		        	    		
		        	    		if (needCodecConfig)
		        	    		{
			    	    			// Codec config changed
			    	    			sampleRateIndex = audioFrame.getRateIndex();
			    	    			channelIndex = audioFrame.getChannelIndex();
			    	    			
			    	    			byte[] codecConfig = new byte[2];
			    	    			AACUtils.encodeAACCodecConfig(audioFrame, codecConfig, 0);
			        	    		
			        	    		audioTrack.setCodecConfig(codecConfig);
			        	    		rtpDePacketizerTrackHandler.getStream().resetSentMetadataFlag();

			        	    		codecConfigPending = true;
		        	    		}
		        	    		
		            	    	timecode = Math.round(t * 1000./ scale);
		            	    	
		            	    	if (codecConfigPending)
		                	    {
		        					if (audioCodec == 10)
		        					{
	            						byte[] codecConfig2 = audioTrack.getCodecConfig();
	            						if (debugLog)
	            							WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(17 - 52, "") + DebugUtils.formatBytesShort(codecConfig2));

	            						RTPUtils.writeCodecConfig(audioTrack, timecode, codecConfig2);
		        					}
		    	    			
		        	        		codecConfigPending = false;
		                	    }
		            	    	
		            	    	audioPacket.clearFragments();
		            			audioPacket.setTimecode(timecode);

		                    	PacketFragment pf = new PacketFragment(audioBuffer, o+(7+headerLen), l-(7+headerLen));
		                    	audioPacket.addFragment(pf);
	                    		audioPacket.write(audioTrack, timecode);
		            			
	    	                	int sampleRate = audioFrame.getSampleRate();
	    	                	// Advances by the frame's samples in timescale units: 1024 samples
	    	                	// at 48000 Hz with a timescale of 90000 add 1920 ticks; without a
	    	                	// sample rate the sample count is added as is.
	    	                	t += sampleRate > 0 ? audioFrame.getSampleCount()*scale / sampleRate : audioFrame.getSampleCount();
	    	                	
		                    	o+=l;
		                    	consumed = o;
		                    	maxFrameLength = Math.max(maxFrameLength, l);
		                    	frameCount++;
		        			}
		        			else
		        			{
	    	    				o++;
		        			}
		        			
		        			if (o >= audioBuffer.length-7)
		        				break;
		    			}
	    			}
	    			else if (audioCodec == 2)
	    			{
	    				// MP3
	    				int o = 0;
	    				int frameCount = 0;
		    			while(o+4 < audioBuffer.length)
		    			{
		    				if (mp3Header == null)
		    				{
		    					mp3Header = new MP3HeaderData();
		    					mp3Buffer = new byte[4];
		    				}
		    				
		    				try{System.arraycopy(audioBuffer, o, mp3Buffer, 0, mp3Buffer.length);} catch (Exception ex) {};

		    				// A return of 0 is treated as no MP3 header at this byte, so the scan
		    				// moves on by one.
		    				int value = MP3BufferedDecoder.syncHeader((byte)0, mp3Buffer, mp3Header);
		    				if (value == 0)
		    				{
	    	    				o++;
		    					continue;
		    				}
		    				
		    				MP3BufferedDecoder.decodeHeader(value, 0, mp3Header);
		    				
		    				// The code treats a frame as spanning the 4 header bytes plus this
		    				// calculated size.
		    				int frameLength = MP3BufferedDecoder.calculateFrameSize(mp3Header);
		    				if (frameLength <= 0)
		    				{
	    	    				o++;
		    					continue;
		    				}
		    				
		    				// A frame that runs past the buffer ends the scan once at least one
		    				// frame has been written; before that, the scan keeps sliding in case
		    				// the match was false.
		    				if (o + frameLength + 4 > audioBuffer.length)
		    				{
			    				if (frameCount > 0)
			    					break;
			    				
	    	    				o++;
		    				}
		    				else
		    				{
		    	    			timecode = Math.round(t * 1000./ scale);
			        			
			        			audioPacket.clearFragments();
		                   		audioPacket.setTimecode(timecode);
	
			                	PacketFragment pf = new PacketFragment(audioBuffer, o, frameLength+4);
			                	audioPacket.addFragment(pf);
		                   		audioPacket.write(audioTrack, timecode);
		                	    	
		    	                	int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
		    	                	int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
		    	                	t += sampleRate > 0 ? samplesPerFrame*scale / sampleRate : samplesPerFrame;
		    	                	
			                    	o+=frameLength+4;
			                    	consumed = o;
			                    	maxFrameLength = Math.max(maxFrameLength, frameLength);
			                    	frameCount++;
		    				}
		    			}
	    			}
	    			
	    			// Save remaining partial frame(s) in buffer for next time
	    			int remainderLength = audioBuffer.length-consumed;
    				// The tail is kept only when no frame length is known yet or it is at most
    				// three times the largest frame seen; with a largest frame of 400 bytes up to
    				// 1200 bytes carry over and a longer tail is dropped.
    				if (remainderLength > 0 && (maxFrameLength <= 0 || remainderLength <= maxFrameLength*3))
    				{
    					audioRemainder = new byte[remainderLength];
    	    			try{System.arraycopy(audioBuffer, consumed, audioRemainder, 0, audioRemainder.length);} catch (Exception ex) {};
    				}
    				
    				audioBuffer = null;
    	    	}

    			if (awaitingFirstConfig)
				{
				    // Wait for AAC codec config before transmitting any audio
					if (audioCodec != 10 || audioTrack.isCodecConfig())
						awaitingFirstConfig = false;
				}

    			// Codec config found during this flush is written at this timecode ahead of the
    			// audio it describes.
    			if (codecConfigPending)
    			{
					if (audioCodec == 10)
					{
						byte[] codecConfig = audioTrack.getCodecConfig();
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 823 / 152) + DebugUtils.formatBytesShort(codecConfig));

						RTPUtils.writeCodecConfig(audioTrack, timecode, codecConfig);
					}
		    		codecConfigPending = false;
    			}
    			
                // In parsed mode a non-null audioBuffer means appendAudioPayload judged the PES to
                // hold several frames and copied it whole for splitting here.
                if (!awaitingFirstConfig && parseAudioFrames)
    			{
                	if (audioBuffer != null)
                	{
                		long t = audioTimestamp.get();
	                	int o = 0;
	                	int l = payloadLength;
	                	
    	    			if (audioCodec == 10)
    	    			{
	    	                // Each AAC frame is a 7-byte header plus body; the loop continues
	    	                // while more than a header remains and stops on an undecodable header
	    	                // or a truncated body.
	    	                while(l > 7)
	    	            	{
	    	                	long frameTimecode = Math.round(t * 1000./ scale);
	    	            		
		            			AACFrame audioFrame = AACUtils.decodeFrame(audioBuffer, o);
		            			if (audioFrame == null)
		            				break;
		            			
		            			l -= 7;
		            			o += 7;
	    	            		
		            			int frameSize = audioFrame.getSize();
		            			// The frame size includes the 7 header bytes already consumed,
		            			// hence the comparisons against frameSize minus 7.
		            			if (frameSize <= 7 || l < frameSize - 7)
		            				break;
		            			
						    	if (debugLog)
							    	WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 24 + 42) + frameTimecode);

					    		int headerLen = audioFrame.isErrorBitsAbsent() ? 0 : 2;
			                    
		                        audioPacket.clearFragments();
			        			audioPacket.setTimecode(frameTimecode);
			        			
			                    // The header has been passed already; the fragment also skips the
			                    // 2 CRC bytes when present.
			                    PacketFragment pf = new PacketFragment(audioBuffer, o+headerLen, frameSize-7-headerLen);
			                    audioPacket.addFragment(pf);
			                    audioPacket.write(audioTrack, frameTimecode);

			                    l -= frameSize - 7;
			                    o += frameSize - 7;
			                    
			                    if (l <= 0)
			                    	break;
			                    
	                	    	int sampleRate = audioFrame.getSampleRate();
	                	    	t += sampleRate > 0 ? audioFrame.getSampleCount()*scale / sampleRate : audioFrame.getSampleCount();
	    	            	}
    	    			}
    	    			else if (audioCodec == 2)
	    				{
	    	                // MP3 frames are split the same way, each spanning its 4 header bytes
	    	                // plus the calculated size, stopping on a missing header or a
	    	                // truncated frame.
	    	                do
	    	            	{
	    	                	if (o+4 >= audioBuffer.length)
	    	        				break;
	    	                	
	    	                	if (mp3Header == null)
	    	    				{
	    	    					mp3Header = new MP3HeaderData();
	    	    					mp3Buffer = new byte[4];
	    	    				}
	    	    				
	    	    				try{System.arraycopy(audioBuffer, o, mp3Buffer, 0, mp3Buffer.length);} catch (Exception ex) {};

	    	    				int value = MP3BufferedDecoder.syncHeader((byte)0, mp3Buffer, mp3Header);
	    	    				if (value == 0)
	    	    					break;
	    	    				
	    	    				MP3BufferedDecoder.decodeHeader(value, 0, mp3Header);
	    	    				
	    	    				int frameLength = MP3BufferedDecoder.calculateFrameSize(mp3Header);
	    	    				if (frameLength <= 0 || o + frameLength + 4 > audioBuffer.length)
	    	    					break;

	    	    				long frameTimecode = Math.round(t * 1000./ scale);
	    	                	audioPacket.clearFragments();
	    	                	audioPacket.setTimecode(frameTimecode);
	    	                	
	    	                	PacketFragment pf = new PacketFragment(audioBuffer, o, frameLength+4);
	    	                	audioPacket.addFragment(pf);
	    	                	audioPacket.write(audioTrack, frameTimecode);

	    	                	int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
	    	                	int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
	    	                	t += sampleRate > 0 ? samplesPerFrame*scale / sampleRate : samplesPerFrame;

	    	    				l-=frameLength+4;
		    	    			o+=frameLength+4;
	    	            	}
	    	                while(l > 0);
	    				}
                	}
                	else
                	{
                		if (debugLog)
                			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 25 * 49) + timecode);

                        // Single-frame PES: the fragments appendAudioPayload added, with the ADTS
                        // header already stripped, are written as one packet at the PES timecode.
                        audioPacket.setTimecode(timecode);
                        audioPacket.write(audioTrack, timecode);
                	}
    			}
    		}
    	}
    	catch (Exception ex)
    	{
    	}
    	
        // Reset in every case so the next PES begins clean; this also means a later PUSI finds
        // expectedPayloadLength at -1 after a completion flush and writes nothing twice.
        expectedPayloadLength = -1;
        payloadLength = 0;
        audioPacket.clearFragments();
        payloadSizeState = 0;
        audioBuffer = null;
        lastContinuityCounter = -1;
        continuityValid = true;
    }

    /**
     * Writes the assembled video access unit unless its size differs from a known expected length
     * or continuity broke while warnOnDiscontinuity is set. Timecode is DTS when both stamps
     * exist, with PTS minus DTS as offset. Packets are only written once codec config exists, and
     * all per-packet state is reset afterwards, even after a throttled-logged exception.
     */
    private final void flushVideoPacket(RTPTrack rtpDePacketizerTrackHandler)
    {
    	try
    	{
            if ((pesExpectedLength > 0 && pesBytesReceived != pesExpectedLength) || (warnOnDiscontinuity && !pesContinuityValid ))
            {
                if (logWarnings)
    				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", -60 - 33) + pesBytesReceived + "" + pesExpectedLength + "" + pesContinuityValid + Base64.subSequence("", 37 + 89) + pesTimestamp.get());
            }
            else
            {
            	int scale = rtpDePacketizerTrackHandler.getTimescale();
		    	long timecode = Math.round(pesTimestamp.get() * 1000./ scale);
		    	long timeoffset = 0;
		    	
		    	// Example at a timescale of 90000: PTS 183003 and DTS 180000 give 2033 ms and 2000
		    	// ms, so the packet is stamped 2000 with offset 33.
		    	if (hasPts && hasDts)
		    	{
	    	    	long pts = Math.round(pesPtsStamp.get() * 1000./ scale);
	    	    	long dts = Math.round(pesDtsStamp.get() * 1000./ scale);
		    		timecode = dts;
		    		timeoffset = pts-dts;
		    	}
		    	
		    	// H.264 packets get their start codes replaced by lengths before codec config
		    	// extraction and writing.
		    	if (videoCodec == 7)
		    		fixStartCodes(pesPacket);
		    	
		    	int videoCodecId = videoCodec; 
		    	
		    	// For codec 7 a config already on the track is reused, else one is built from SPS
		    	// and PPS found in this packet; codecs 10 and 11 extract config bytes from the
		    	// packet. Packets before a config is found are discarded.
		    	if (needCodecConfig)
		    	{
		    	    byte[] codecConfig = null;
		    		
					switch(videoCodecId)
					{
						case 7:
				    		codecConfig = videoTrack.getCodecConfig();
				    		if (codecConfig == null)
				    		{
				        		RTPPacketCodecConfigInfo codecConfigInfo2 = pesPacket.getH264CodecConfigInfo(videoTrack);
				        	    if (codecConfigInfo2 != null)
				        	    {
				            		byte[] profileLevelID3 = rtpDePacketizerTrackHandler.getProfileLevelIdBytes();
				            		
				            		codecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo2.sps, codecConfigInfo2.ppss, profileLevelID3);
				            		if (debugLog)
				    					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 1 - -34) + DebugUtils.formatBytesShort(codecConfig));
				        	    }
				    		}
				    		break;

						case 10:
				    		codecConfig = MPEG4Utils.extractCodecBytes(pesPacket);
				    		break;

						case 11:
				    		codecConfig = MPEG2Utils.extractCodecBytes(pesPacket);
				    		break;
				    		
						default:
							break;
					}
		
					if (codecConfig != null)
					{
						videoTrack.setCodecConfig(codecConfig);
						rtpDePacketizerTrackHandler.getStream().resetSentMetadataFlag();

						RTPUtils.writeCodecConfig(videoTrack, videoCodecId, timecode, codecConfig);
						
						needCodecConfig = false;
					}
		    	}

				if  (!needCodecConfig)
				{
	                if (debugLog)
	                	WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", -29 - 33) + timecode);
	                
	                pesPacket.setTimecode(timecode);
	                pesPacket.setTimeoffset(timeoffset);

					// H.264 reordering holds one packet back. If the new timecode is earlier than
					// the held one, the held packet moves to the midpoint of the new timecode and
					// the largest emitted one: held 1000, largest 966, new 933 give (933 + 966) /
					// 2 = 949 with offset 51, and 966 stays the largest.
					if  (videoCodec == 7 && reorderBFrames)
					{
						// Hold back one packet so its timecode can be corrected against the next one
						if (reorderPacket != null)
						{
							long origOffset = reorderPacket.getTimecode();
							if (timecode < origOffset)
							{
								long newOffset = (timecode + reorderTimecode) / 2;
								long offset = origOffset - newOffset;
								reorderPacket.setTimecode(newOffset);
								reorderPacket.setTimeoffset(offset);
							}

							reorderTimecode = Math.max(reorderTimecode, reorderPacket.getTimecode());
		                	reorderPacket.write(videoTrack, reorderPacket.getTimecode());
						}
						// A clone is held because pesPacket is cleared and refilled after this
						// call returns.
						reorderPacket = pesPacket.clone();
					}
					else
					{
                        boolean process = true;
                        pesPacket.setTimecodeMillis(timecode);
                        
						List<RTPPacket> rustedBinPackets = null;
	                    
	                    switch(videoCodecId)
	                    {
	                        // For codec 10 the formatter decides whether the packet is written;
	                        // for codec 11 the packet may be split into several packets, and none
	                        // written when the list is empty.
	                        case 10:                                
	                            process = MPEG4Utils.formatPacket(pesPacket, null);
	                            break;
	                            
	                        case 11:                                
	                            rustedBinPackets = MPEG2Utils.formatPacket(pesPacket, timecode);
	                            process = rustedBinPackets.size() > 0;
	                            break;
	                            
	                        default:
	                            break;
	                    }
	                    
	                    if (process)
	                    {
		                    if (rustedBinPackets != null)
		                    {
		                    	for(RTPPacket rustedBinPacket : rustedBinPackets)
		                    	{
		                    		rustedBinPacket.setFixH264WrappingProblems(false);
		                    		rustedBinPacket.write(videoTrack, rustedBinPacket.getTimecodeMillis());
		                    	}
		                    }
		                    else
		                    {
		                    	pesPacket.setFixH264WrappingProblems(false);
		                    	pesPacket.write(videoTrack, pesPacket.getTimecodeMillis());
		                    }
	                    }
					}
				}
            }

    	}
        catch(Exception ex)
        {
	        if (loggingThrottle.doLog())
	        {
				WMSLoggerFactory.getLogger(null).error(FileChunk.concat(3 * 47, "") + rtpDePacketizerTrackHandler.getTrackId() + FileChunk.concat(-57 - 29, "") + ex.toString());
				ex.printStackTrace();
	        }
        }
        
        // Reset runs after success, drop or exception, so one bad packet does not leak fragments
        // or counters into the next one.
        pesExpectedLength = -1;
        pesBytesReceived = 0;
        pesFragmentCount = 0;
        pesPacket.clearFragments();
        pendingFragment.clear();
        pendingLastFragment = null;
        pendingStarted = false;
        pendingCount = 0;
        tempChunks.clear();
        tempChunkCount = 0;
        pesContinuityCounter = -1;
        pesContinuityValid = true;
    }

    /**
     * Opens an audio PES: stores the announced payload length, resets the received count and
     * fragments, and takes the timestamp from DTS when present, otherwise from PTS as given.
     */
    private final void startAudioPes(RTPTrack rtpDePacketizerTrackHandler, int expectedPayloadLength, long ptsStamp, long dtsStamp)
    {
    	this.expectedPayloadLength = expectedPayloadLength;
        payloadLength = 0;
        
        // AAC payloads start with a 7-byte ADTS header
        headerBytesToSkip = audioCodec == 10 ? 7 : 0;
        
        audioPacket.clearFragments();

        audioTimestamp.set(dtsStamp >= 0 ? dtsStamp : ptsStamp);
        
        payloadSizeState = 0;
        audioBuffer = null;
    }

    /**
     * Adds the payload length of a merged PES to the expected total; a delta of 0 leaves the check
     * unchanged.
     */
    private final void extendPesExpectedLength(RTPTrack rtpDePacketizerTrackHandler, int delta)
    {
        pesExpectedLength += delta;
    }
    
    /**
     * Opens a video packet; pesTimestamp is only replaced when the PES carries a PTS or DTS, so a
     * PES without timestamps keeps the previous time, while the has flags always reflect this PES.
     */
    private final void startVideoPes(RTPTrack rtpDePacketizerTrackHandler, int expectedPayloadLength, long ptsStamp, long dtsStamp)
    {
        pesExpectedLength = expectedPayloadLength;
        pesBytesReceived = 0;
        pesPacket.clearFragments();
        pesFragmentCount = 0;
        
        if (dtsStamp >= 0 || ptsStamp >= 0)
        	pesTimestamp.set(dtsStamp >= 0 ? dtsStamp : ptsStamp);
        
        hasPts = false;
    	if (ptsStamp >= 0)
    	{
    		pesPtsStamp.set(ptsStamp);
        	hasPts = true;
    	}
        
        hasDts = false;
    	if (dtsStamp >= 0)
    	{
    		pesDtsStamp.set(dtsStamp);
    		hasDts = true;
    	}
        
        pendingFragment.clear();
        pendingLastFragment = null;
        pendingStarted = false;
        pendingCount = 0;
        
        tempChunks.clear();
        tempChunkCount = 0;
    }
    
    /**
     * Tracks continuity, then stores the payload either as fragments or in audioBuffer and flushes
     * once the announced length is reached. A continuity counter of -1 skips tracking. The stored
     * expected value does not wrap: after counter 15 it holds 16, and 16 modulo 16 matches an
     * incoming 0.
     */
    private final void appendAudioPayload(RTPTrack rtpDePacketizerTrackHandler, int continuityCounter, byte[] data, int offset, int len)
    {
    	if (continuityCounter >= 0)
    	{
    		if (lastContinuityCounter >= 0)
    		{
    			if (lastContinuityCounter % 16 != continuityCounter)
    				continuityValid = false;
        		lastContinuityCounter++;
    		}
    		else
    		{
        		lastContinuityCounter = continuityCounter+1;
        		continuityValid = true;
    		}
    	}

        // Data is dropped while no audio track exists, no PES is open, or the bytes would pass the
        // announced length, so payloadLength can never exceed expectedPayloadLength.
        if (audioTrack == null || expectedPayloadLength < 0 || (payloadLength + len) > expectedPayloadLength)
            return;
        
    	int o = offset;
    	int l = len;
    	
    	if (this.parseAudioFrames)
    	{
	    	if (audioCodec == 10)
	    	{
		    	boolean needCodecConfig = false;
		    	AACFrame audioFrame = null;
		    	
	    		// Only the first packet of a PES, holding at least a full ADTS header, decides
	    		// header skipping, storage mode and codec config changes.
	    		if (payloadLength == 0 && l >= 7)
	    		{
			    	audioFrame = AACUtils.decodeFrame(data, o);
			    	needCodecConfig = sampleRateIndex >= 0 ? !AACUtils.compareFrameParams(data, o, sampleRateIndex, channelIndex) : true;
			    	
	                headerBytesToSkip = 7;
	                if (audioFrame != null)
	                	headerBytesToSkip += audioFrame.isErrorBitsAbsent() ? 0 : 2;
	    		}
	    		
                // A PES payload longer than one frame is buffered and split into frames on flush
                if (payloadSizeState == 0 && audioFrame != null)
                	payloadSizeState = expectedPayloadLength > audioFrame.getSize() ? 1 : -1;

		    	if (needCodecConfig && audioFrame != null)
		    	{
	    			// Codec config changed
	    			sampleRateIndex = audioFrame.getRateIndex();
	    			channelIndex = audioFrame.getChannelIndex();
	    			
	    			byte[] codecConfig = new byte[2];
	    			AACUtils.encodeAACCodecConfig(audioFrame, codecConfig, 0);
	        		
	        		audioTrack.setCodecConfig(codecConfig);
	        		rtpDePacketizerTrackHandler.getStream().resetSentMetadataFlag();
	        		
	        		codecConfigPending = true;
		    	}
	    	}
	    	else if (audioCodec == 2 && (payloadLength == 0 && l >= 4))
	    	{
    			if (mp3Header == null)
				{
					mp3Header = new MP3HeaderData();
					mp3Buffer = new byte[4];
				}
				
				try{System.arraycopy(data, o, mp3Buffer, 0, mp3Buffer.length);} catch (Exception ex) {};

				int value = MP3BufferedDecoder.syncHeader((byte)0, mp3Buffer, mp3Header);
				if (value != 0)
				{
    				MP3BufferedDecoder.decodeHeader(value, 0, mp3Header);
    				
    				int frameLength = MP3BufferedDecoder.calculateFrameSize(mp3Header);
    				
                    payloadSizeState = expectedPayloadLength > (frameLength+4) ? 1 : -1;
				}
	    	}
    	}
    	
        if (parseAudioFrames && payloadSizeState <= 0)
        {
        	// The header may straddle packets: with 7 bytes to skip and 4 bytes in this piece, 4
        	// are skipped and 3 remain for the next piece.
        	if (headerBytesToSkip > 0)
    		{
        		// Discard AAC ADTS header
        		if (headerBytesToSkip <= l)
        		{
        			l -=  headerBytesToSkip;
        			o +=  headerBytesToSkip;
        			headerBytesToSkip = 0;
        		}
        		else
        		{
        			headerBytesToSkip -= l;
        			o +=  l;
        			l = 0;
        		}
    		}
            
            if (l > 0)
            {
            	PacketFragment pf = new PacketFragment(data, o, l);
            	audioPacket.addFragment(pf);
            }
        }
        else
        {
        	// Buffered mode copies into audioBuffer after room for the remainder that
        	// flushAudioFrame copies in later; the buffer is sized on the first piece from the
        	// announced length.
        	int prefixLen = audioRemainder != null ? audioRemainder.length : 0;
        	if (audioBuffer == null)
        		audioBuffer = new byte[expectedPayloadLength + prefixLen];
        	try{System.arraycopy(data, offset, audioBuffer, prefixLen+payloadLength, len);} catch (Exception ex) {};
        }
        
        // The full input length is counted, including skipped header bytes, because the announced
        // length covers them too.
        payloadLength += len;
        if (payloadLength == expectedPayloadLength)
            flushAudioFrame(rtpDePacketizerTrackHandler);
    }
    
    private final void appendVideoPayload(RTPTrack rtpDePacketizerTrackHandler, int continuityCounter, byte[] data, int offset, int len)
    {
    	appendPesPayload(rtpDePacketizerTrackHandler, continuityCounter, data, offset, len, false);
    }
    
    // Replaces Annex B start codes with 4-byte NAL unit lengths
    private final void fixStartCodes(RTPPacket pesPacket)
    {
    	// Walks all fragments, probing every third byte for a value of 0 or 1, since any 00 00 01
    	// contains one at such a position, then steps back up to two bytes to find the code. A
    	// code with a zero before it is used as its 4-byte slot; a 3-byte code gets a zero
    	// inserted by copying the fragment one byte longer. When the next code is found, the
    	// previous slot gets the distance minus 4: codes at 0 and 20 give 16. packetSize spans
    	// fragments, and the last slot is filled from the total size.
    	int packetSize = 0;
    	
    	int prevOffset = -1;
    	int prevFragmentPos = -1;
    	int prevDataOffset = -1;
    	byte[] prevData = null;

    	List<IPacketFragment> pesFragments = pesPacket.getFragments();
    	for(IPacketFragment pesFragment : pesFragments)
    	{
        	byte[] data = pesFragment.getBuffer();
        	int offset = pesFragment.getOffset();
        	int len = pesFragment.getLen();
        	
        	boolean changed = false;
            for(int i=0; i<len; i+=3)
            {
            	if ((0xff & data[offset+i]) <= 1)
            	{
            		boolean gotStart = false;
            		boolean gotZ = false;
            		int j = 0;
            		int ii = i;
            		while((0xff & data[offset+i]) <= 1)
            		{
            			if (i < len-2 && data[offset+i+0] == 0 && data[offset+i+1] == 0 && data[offset+i+2] == 1)
        				{
            				gotStart = true;
        					break;
        				}
            			
            			j++;
            			if (j > 2 || i <= 0)
            				break;
            			
            			i--;
            		}
					if (!gotStart)
					{
						i = ii;
					}
					else 
					{
						// A zero before 00 00 01 makes a 4-byte start code that can hold the
						// length in place.
						if (i > 0 && data[offset+i-1] == 0)
						{
							i--;
                			gotZ = true;
						}

                		// The previous slot's length is computed from positions in the whole
                		// packet, so a NAL unit spanning fragments gets its full length.
                		if (prevOffset >= 0)
                			BufferUtils.intToByteArray(packetSize + i - (prevOffset + prevFragmentPos) - 4, prevData, prevDataOffset+prevFragmentPos, 4);
                		
                		if (!gotZ)
                		{
                			// Three-byte start code: insert a zero so there is room for the length
                    		byte newData[] = new byte[len+1];
                    		int idx = 0;
                    		if (i > 0)
                    		{
                    			try{System.arraycopy(data, offset, newData, idx, i);} catch (Exception ex) {}
                    			idx+=i;
                    		}
	                		newData[idx] = 0;
                    		idx++;
                    		try{System.arraycopy(data, offset+i, newData, idx, len-i);} catch (Exception ex) {}
                    		idx+=len-i;
                    		
                			data = newData;
                			offset = 0;
                			len = newData.length;
                			changed = true;
                    	}

                		// Remembers the slot so its length is written once the next start code or
                		// the end of the packet is known.
                		prevOffset = packetSize;
                		prevFragmentPos = i;
                		prevDataOffset = offset;
                		prevData = data;

	            		// Together with the loop's step of 3 this jumps past the start code just
	            		// handled.
	            		i += 2;
					}
            	}
            }
            
            // Only a fragment that received an inserted zero gets its buffer, offset and length
            // replaced.
            if (changed)
            {
            	pesFragment.setBuffer(data);
            	pesFragment.setOffset(offset);
            	pesFragment.setLen(len);
            }
            
            packetSize += len;
    	}
    	
		if (prevOffset >= 0)
			BufferUtils.intToByteArray(packetSize - (prevOffset + prevFragmentPos) - 4, prevData, prevDataOffset+prevFragmentPos, 4);
	
    	// The packet size becomes the total after insertions, matching the written lengths.
    	pesPacket.setSize(packetSize);
    }
    
    /**
     * Tracks video continuity the same way as audio, then adds the bytes to pesPacket. When the
     * last fragment ends in a byte of 0 or 1, which could begin a start code, both are copied into
     * one new buffer so fixStartCodes never sees a start code split across fragments.
     */
    private final void appendPesPayload(RTPTrack rtpDePacketizerTrackHandler, int continuityCounter, byte[] data, int offset, int len, boolean isAppend)
    {
    	if (continuityCounter >= 0)
    	{
    		if (pesContinuityCounter >= 0)
    		{
    			if (pesContinuityCounter % 16 != continuityCounter)
    				pesContinuityValid = false;
        		pesContinuityCounter++;
    		}
    		else
    		{
        		pesContinuityCounter = continuityCounter+1;
        		pesContinuityValid = true;
    		}
    	}
    	
    	IPacketFragment f = pesPacket.getLastFragment();
    	if (f != null)
    	{
	    	byte[] fragmentData = f.getBuffer();
	    	int fragmentDataLen = f.getLen();
	    	int fragmentDataOff = f.getOffset();
	
	    	// A possible start code split across fragments: merge with the previous fragment
	    	if (fragmentDataLen > 0 && (0xff & fragmentData[fragmentDataOff+fragmentDataLen-1]) <= 1)
	    	{
	    		byte bytes3[] = new byte[fragmentDataLen+len];
	    		int idx = 0;
	    		try{System.arraycopy(fragmentData, fragmentDataOff, bytes3, idx, fragmentDataLen);} catch (Exception ex) {}
	    		idx+=fragmentDataLen;
	    		try{System.arraycopy(data, offset, bytes3, idx, len);} catch (Exception ex) {}
	    		idx+=len;
	    		
	    		f.setBuffer(bytes3);
	    		f.setOffset(0);
	    		f.setLen(idx);
	    		pesBytesReceived += len;
	    		// The packet size is increased by hand because bytes were merged into an existing
	    		// fragment rather than added as a new one.
	    		pesPacket.incSize(len);
	            return;
	    	}
    	}

    	pesPacket.addFragment(new PacketFragment(data, offset, len));
    	// pesBytesReceived counts payload bytes only, which flushVideoPacket compares with the
    	// expected length.
    	pesBytesReceived += len;
    }

    /**
     * Added to every PTS and DTS parsed from PES headers; static, so the shift applies to every
     * instance in the process.
     */
    public static long debugTSOffset = 0;
    
    /**
     * Prints the new offset to standard output and stores it for all instances; PES headers parsed
     * afterwards use it.
     */
    public static void setDebugTSOffset(long debugTSOffset)
    {
        System.out.println(FileChunk.concat(18 + 82, "") + debugTSOffset);
        RTPDePacketizerMPEGTS.debugTSOffset = debugTSOffset;
    }
}
