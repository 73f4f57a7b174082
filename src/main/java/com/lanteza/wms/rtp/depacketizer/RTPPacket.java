/*
 * Turns an RTP-reassembled media frame, held as a list of buffer slices, into a media-stream
 * packet with a codec header. For H.264 video (codec 7) it repairs certain malformed NAL framings
 * and walks the 4-byte length-prefixed NAL units. From that walk it sets the frame type, collects
 * SPS/PPS into codec config, optionally drops NAL types and trims an incomplete tail. write is the
 * main entry point: it loads per-stream settings once, runs this parsing, updates the track's
 * stored codec config, then hands header and fragments to the stream. The start-code helpers and
 * getH264CodecConfigInfo share the same fragments/size state and rewrite it in place.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTPPacket
{
	/**
	 * Ordered slices of byte buffers that together form the payload; size must equal the sum of
	 * their lengths, which addFragment and clearFragments keep in step.
	 */
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	protected long seq = 0;
	protected long timecode = 0;
	protected long timecodeMillis = 0;
	protected long timeoffset = 0;
	/**
	 * Running total of fragment lengths; write and toArray rely on it, so any code mutating the
	 * list from getFragments must adjust it too.
	 */
	protected int size = 0;
	protected int type = IVHost.CONTENTTYPE_VIDEO;
	/**
	 * Default codec value; 7 is the value that write parses as H.264, and it is also placed in the
	 * low nibble of the video header byte.
	 */
	protected int codec = 7;
	/**
	 * Placed in the high nibble of the video header byte (low nibble for audio); the H.264 path
	 * sets 1 for IDR/key frames, 2 for inter frames and 3 for B slices.
	 */
	protected int frameType = 0;
	protected boolean debugLog = false;
	protected boolean isRTPPacketDebug = false;
	/**
	 * Keeps only NAL units whose type is below this value when positive; -1 here, and 0 after
	 * properties load if unset, both leave filtering off.
	 */
	protected int nalUnitFilter = -1;
	protected boolean isISliceKey = true;
	protected boolean isAllISliceKey = false;
	/**
	 * One-shot flag: loadStreamProperties reads stream properties only while this is true and then
	 * clears it.
	 */
	protected boolean getProperties = true;
	protected boolean fixH264WrappingProblems = true;
	/**
	 * When false, a changed codec config is stored on the track but sent to the stream only the
	 * first time, when the track has none yet.
	 */
	protected boolean sendCodecConfigChanges = false;

	public RTPPacket()
	{
	}

	@Override
	public RTPPacket clone()
	{
		// The new list holds the same fragment objects, so buffer changes made through one
		// packet's fragments are visible through the other.
		RTPPacket packet = new RTPPacket();
		packet.seq = seq;
		packet.timecode = timecode;
		packet.timecodeMillis = timecodeMillis;
		packet.timeoffset = timeoffset;
		packet.size = size;
		packet.type = type;
		packet.codec = codec;
		packet.frameType = frameType;
		packet.debugLog = debugLog;
		packet.isRTPPacketDebug = isRTPPacketDebug;
		packet.nalUnitFilter = nalUnitFilter;
		packet.isISliceKey = isISliceKey;
		packet.isAllISliceKey = isAllISliceKey;
		packet.getProperties = getProperties;
		packet.fixH264WrappingProblems = fixH264WrappingProblems;
		packet.fragments.addAll(fragments);
		return packet;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}
	
    public void setDebugLog(boolean debugLog)
    {
		this.debugLog = debugLog;
	}

	public RTPPacket(long seq, long timecode)
	{
		this.seq = seq;
		this.timecode = timecode;
	}
	
	/**
	 * The live list is returned; adding or removing through it does not update size.
	 */
	public List<IPacketFragment> getFragments() 
	{
		return fragments;
	}
	
	public IPacketFragment getFirstFragment()
	{
		if (fragments.size() > 0)
			return fragments.get(0);
		return null;
	}
	
	public IPacketFragment getLastFragment()
	{
		int c = fragments.size();
		if (c > 0)
			return fragments.get(c-1);
		return null;
	}
	
	public long getSeq() 
	{
		return seq;
	}
	
	public void setSeq(long seq) 
	{
		this.seq = seq;
	}
	
	public long getTimecode() 
	{
		return timecode;
	}
	
	public void setTimecode(long timecode) 
	{
		this.timecode = timecode;
	}
	
	public int getSize() 
	{
		return size;
	}
	
	public void setSize(int size) 
	{
		this.size = size;
	}
	
	public void incSize(int v) 
	{
		this.size += v;
	}
	
	public int getType() 
	{
		return type;
	}
	
	public void setType(int type) 
	{
		this.type = type;
	}

	public int getCodec() 
	{
		return codec;
	}
	
	public void setCodec(int codec) 
	{
		this.codec = codec;
	}

	public int getFrameType() 
	{
		return frameType;
	}
	
	public void setFrameType(int frameType) 
	{
		this.frameType = frameType;
	}
	
	/**
	 * Both overloads add the fragment length to size so toArray and write see the right total.
	 */
	public void addFragment(PacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addFragment(int pos, PacketFragment fragment)
	{
		fragments.add(pos, fragment);
		size += fragment.getLen();
	}
	
	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}
	
	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	public void write(RTPTrack rtpTrack, long timecode)
	{
		write(rtpTrack, timecode, false);
	}

	/**
	 * A single fragment starting at offset 0 is used through its own buffer without allocating;
	 * otherwise all fragments are copied end to end into a size-byte array, e.g. lengths 3 and 5
	 * give an 8-byte array. Returns null when there are no fragments.
	 */
	public byte[] toArray()
	{
		int c = fragments.size();
		if (c <= 0)
			return null;
		byte[] array = null;
		if (c == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			if (fragment.getOffset() == 0)
				array = fragment.getBuffer();
		}
		if (array == null)
		{
			array = new byte[size];
			int o = 0;
			for (IPacketFragment fragment : fragments)
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), array, o, fragment.getLen());
				o += fragment.getLen();
			}
		}
		return array;
	}

	/**
	 * Detects two malformed layouts and rewrites 4-byte start codes (00 00 00 01) into big-endian
	 * lengths, replacing fragments and size with one merged buffer. It consumes 8 bytes of
	 * frReader, so callers must rebuild the reader afterwards. Any exception stops the repair and
	 * returns whatever was flagged so far.
	 */
	private final boolean fixH264WrappingProblem(RTPTrack rtpTrack, PacketFragmentListReader frReader)
	{
		boolean modified = false;
		
		byte[] testNALULenBuf = new byte[5];
		int size1 = getSize();

		if (frReader.remaining() > 8)
		{
			try
			{
				//test for multiple NAL units wrapped in one length-prefixed NAL unit
				frReader.get(testNALULenBuf, 0, 4);
				int nalu_length1 = BufferUtils.byteArrayToInt(testNALULenBuf, 0, 4);
				frReader.get(testNALULenBuf, 0, 4);
				
				// Case one: the first length covers the whole rest of the packet, yet the next
				// four bytes are a start code, i.e. several start-coded NAL units sit inside one
				// length-prefixed unit.
				if ((nalu_length1 == (size1 - 4)) && (testNALULenBuf[0] == 0) && (testNALULenBuf[1] == 0) && (testNALULenBuf[2] == 0) && (testNALULenBuf[3] == 1))
				{
					byte[] buff = toArray();

					int lastStartPos = -1;
					// Each start code is overwritten by the distance to the next one. Example:
					// size 20 with start codes at 4 and 12 writes 12-4-4=4 at offset 4, and after
					// the loop 20-12-4=4 at offset 12.
					for(int i=4; i<buff.length-4; i++)
					{
						if ((buff[i] == 0) && (buff[i+1] == 0) && (buff[i+2] == 0) && (buff[i+3] == 1))
						{
							if (lastStartPos>=0)
								BufferUtils.intToByteArray(i-lastStartPos-4, buff, lastStartPos, 4);
							lastStartPos = i;
						}
					}
					if (lastStartPos>=0)
						BufferUtils.intToByteArray(buff.length-lastStartPos-4, buff, lastStartPos, 4);
					fragments.clear();
					// Offset 4 drops the outer length field, so the 16 bytes left are two properly
					// length-prefixed units.
					fragments.add(new PacketFragment(buff, 4, buff.length - 4));
					size = (buff.length-4);
					modified = true;
				}
				
				// The type is taken from the first byte after the first length field; both values
				// still refer to the packet as it was before any case-one rewrite.
				int nalUnitType = (testNALULenBuf[0] & 0x1F);
				// A missing track-info value is treated the same as an empty one.
				String trackInfo = rtpTrack.getTrackInfo(Base64.subSequence("", 21 - 20));
				if (trackInfo == null)
					trackInfo = "";

				//track info is empty and the first length spans the whole packet
				if (trackInfo.equals(""))
				{
					//if nal is not a slice or an IDR slice
					if ((nalu_length1 == (size1-4)) && (nalUnitType != 1) && (nalUnitType != 5))
					{
						// Case two: with empty track info, a whole-packet first length and a
						// leading unit that is not a slice (type 1) or IDR slice (type 5), start
						// codes are rewritten over the full buffer, keeping all bytes from offset
						// 0.
						byte[] buff = toArray();
						int lastStartPos = 0;
						for(int i=4; i<buff.length-4; i++)
						{
							if ((buff[i] == 0) && (buff[i+1] == 0) && (buff[i+2] == 0) && (buff[i+3] == 1))
							{
								if (lastStartPos>=0)
									BufferUtils.intToByteArray(i-lastStartPos-4, buff, lastStartPos, 4);
								lastStartPos = i;
							}
						}
						if (lastStartPos>=0)
							BufferUtils.intToByteArray(buff.length-lastStartPos-4, buff, lastStartPos, 4);
						fragments.clear();
						fragments.add(new PacketFragment(buff, 0, buff.length));
						size = buff.length;
						modified = true;
					}
				}

				
			}
			catch(Exception e)
			{}
		}
		
		return modified;
	}
	
	
	/**
	 * Scans the length-prefixed NAL units for SPS (type 7), PPS (type 8) and access unit
	 * delimiters (type 9) without writing anything. As a side effect it may set frameType to 1.
	 * Returns config only when both SPS and PPS end up known.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack rtpTrack)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;
		byte[] testNALULenBuf = new byte[5];
		int size1 = getSize();
		
		PacketFragmentListReader frReader = new PacketFragmentListReader(fragments, size1);

		// The repair consumes reader bytes and may swap the fragments, so size and reader are
		// refreshed from the new state.
		if (fixH264WrappingProblems)
		{
			fixH264WrappingProblem(rtpTrack, frReader);
			size1 = getSize();
			frReader = new PacketFragmentListReader(fragments, size1);
		}

		// Each step reads 5 bytes: the 4-byte length and the NAL header byte, so nalu_length-1
		// body bytes remain to read or skip.
		while (frReader.remaining() >= 5)
		{
			frReader.get(testNALULenBuf);
			int nalu_length = BufferUtils.byteArrayToInt(testNALULenBuf, 0, 4);
			int NALUnitType = testNALULenBuf[4] & 0x1F;
			// A negative length, or one longer than the data left, ends the scan rather than
			// reading past the packet.
			if (nalu_length < 0 || nalu_length-1 > frReader.remaining())
				break;
			int readCount = 0;
			if ( nalu_length > 1 && (NALUnitType==7 || NALUnitType==8))
			{
				if (frReader.remaining()>=nalu_length-1-readCount)
				{
					byte[] nal = new byte[nalu_length];
					nal[0] = testNALULenBuf[4];
					readCount = nalu_length-1;
					frReader.get(nal, 1, readCount);
					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();
					if (NALUnitType==7)
						codecConfigInfo.sps = nal;
					else if (NALUnitType==8)
					{
						if (codecConfigInfo.ppss == null)
							codecConfigInfo.ppss = new ArrayList<byte[]>();
						codecConfigInfo.ppss.add(nal);
					}
				}
			}
			else if ( nalu_length > 1 && (NALUnitType==9))
			{
				if (frReader.remaining()>=nalu_length-1-readCount)
				{
					byte[] buff = new byte[nalu_length];
					buff[0] = testNALULenBuf[4];
					readCount += nalu_length-1;
					frReader.get(buff, 1, readCount);
					// Start-code-delimited NAL units embedded after the delimiter are decoded from
					// the fourth byte on; a key slice or SPS/PPS found there overrides what was
					// collected so far.
					AudDecode audDecode = decodeAud(buff, 3, buff.length-3);
					if (audDecode.isKeyFrame)
						frameType = 1;
					if (audDecode.codecConfigInfo != null)
						codecConfigInfo = audDecode.codecConfigInfo;
				}
			}
			
			// readCount is what the branch above already consumed, so only the rest of the unit is
			// skipped; a short tail ends the scan.
			if (frReader.remaining()>=nalu_length-1-readCount)
			{
				frReader.skip(nalu_length-1-readCount);
				if (frReader.remaining()==0)
					break;
			}
			else
				break;
		}
		
		// Missing SPS or PPS is taken from the track; if either is still absent no config is
		// returned.
		if (codecConfigInfo != null)
		{
			if (codecConfigInfo.sps == null)
				if (rtpTrack != null)
					codecConfigInfo.sps = rtpTrack.getSPS();
			if (codecConfigInfo.ppss == null)
				if (rtpTrack != null)
					codecConfigInfo.ppss = rtpTrack.getPPS();
			if (codecConfigInfo.sps == null || codecConfigInfo.ppss == null)
			{
				codecConfigInfo = null;
			}
		}
		
		return codecConfigInfo;
	}

	
	/**
	 * Result of decoding an access unit delimiter: whether a keyframe was found and any codec config found in it.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}

	/**
	 * Classifies one NAL unit found inside a delimiter: type 5 marks a key frame, types 7 and 8
	 * are copied into codecConfigInfo, and type 1 is parsed for slice_type. An empty unit is
	 * ignored.
	 */
	public void decodeAudNALUnit(AudDecode audDecode, byte[] nal, int pos, int len)
	{
		if (len < 1)
			return;
		
		int NALUnitType = nal[pos] & 0x1F;
		if ( NALUnitType==5 )
		{
			audDecode.isKeyFrame = true;
		}
		else if ( NALUnitType==7 || NALUnitType==8)
		{
			if (audDecode.codecConfigInfo == null)
				audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();
			byte[] nalu = new byte[len];
			System.arraycopy(nal, pos, nalu, 0, len);
			if (NALUnitType==7)
				audDecode.codecConfigInfo.sps = nalu;
			else if (NALUnitType==8)
			{
				if (audDecode.codecConfigInfo.ppss == null)
					audDecode.codecConfigInfo.ppss = new ArrayList<byte[]>();
				audDecode.codecConfigInfo.ppss.add(nalu);
			}
		}
		else if ( NALUnitType==1)
		{
			// At most 20 bytes after the header byte are unescaped by dropping the 03 in each 00
			// 00 03. That is enough to read the two leading exp-Golomb fields, first_mb_in_slice
			// and slice_type.
			byte[] rbsp = new byte[20];
			int rbspPos = 0;
			for(int i=1; i<rbsp.length+1 && i<len; i++)
			{
				if ((i>=2) && nal[pos+i] == 3 && nal[pos+i-1] == 0 && nal[pos+i-2] == 0) 
				{
					// skip emulation prevention byte
				} 
				else 
				{
					rbsp[rbspPos] = nal[pos+i]; 
					rbspPos++;
				}
			}

			BitReader br = new BitReader(rbsp, rbspPos);
			br.readExpGolomb();  //first_mb_in_slice
			int sliceType = br.readExpGolomb();
			if (sliceType==2 || sliceType==7)
				audDecode.isKeyFrame = true;
		}
	}
	
	/**
	 * Splits inbuf[pos, pos+len) on 3-byte start codes 00 00 01 and passes each unit to
	 * decodeAudNALUnit; bytes before the first start code are ignored. Example: 00 00 01 65 ...
	 * sets lastNALUSeek to 3, and the unit from offset 3 has type 0x65&0x1F=5, giving a key frame.
	 */
	public AudDecode decodeAud(byte[] inbuf, int pos, int len)
	{
		AudDecode audDecode = new AudDecode();

		int startcode = 0;
		int lastNALUSeek = -1;
		for (int i = 0; i < (len - 3); i++)
		{
			if (inbuf[pos+i] == 0 && inbuf[pos+i + 1] == 0 && inbuf[pos+i + 2] == 1) 
			{
				if (lastNALUSeek>=0)
				{
					startcode++;
					decodeAudNALUnit(audDecode, inbuf, pos + lastNALUSeek, i - lastNALUSeek);
				}
				lastNALUSeek = i+3;
			}
		}

		// The last unit has no following start code, so it runs to the end of the range.
		if (lastNALUSeek>0)
		{
			startcode++;
			decodeAudNALUnit(audDecode, inbuf, pos + lastNALUSeek, len - lastNALUSeek);
		}
		
		return audDecode;
	}
	
	/**
	 * Reads the per-stream settings from the stream properties once.
	 */
	private final void loadStreamProperties(IMediaStream stream)
	{
		// Five stream properties override the filter and keyframe rules, codec-config sending and
		// packet debugging. Because getProperties is then cleared and clone copies it, a packet
		// cloned after loading keeps these values without reloading.
		if (getProperties && stream != null)
		{
			// An absent property gives 0 here, which leaves filtering off because write filters
			// only when the value is positive.
			nalUnitFilter = stream.getProperties().getPropertyInt(FileChunk.concat(15 - 3, ""), 0);
			isISliceKey = stream.getProperties().getPropertyBoolean(FileChunk.concat(2 + 3, ""), isISliceKey);
			isAllISliceKey = stream.getProperties().getPropertyBoolean(Base64.subSequence("", 663 / 101), isAllISliceKey);
			sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(Base64.subSequence("", 846 / 231), sendCodecConfigChanges);
			isRTPPacketDebug = stream.getProperties().getPropertyBoolean(Base64.subSequence("", 23 * 37), isRTPPacketDebug);
			if (isRTPPacketDebug) // packet debugging also turns on debug logging
				debugLog = true;
			getProperties = false;
		}
	}

	/**
	 * Flattens the fragments and converts Annex B start codes into 4-byte length prefixes. The
	 * prefix style is chosen by the first bytes, and data shorter than 4 bytes or without a
	 * leading start code is left unchanged.
	 */
	public void h264StartCodesToLengths()
	{
		int size1 = getSize();
		byte[] buff = new byte[size1];
		int p = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buff, p, fragment.getLen());
			p += fragment.getLen();
		}
		
		//replace start code with length
		if (size1 >= 4)
		{
			// A 4-byte start code and a 4-byte length take the same space, so the lengths are
			// written in place and the buffer keeps its size.
			if (buff[0] == 0 && buff[1] == 0 && buff[2] == 0 && buff[3] == 1) //4 byte start codes
			{
				int lastStartPos = 0;
				for(int i=4; i<buff.length-4; i++)
				{
					if ((buff[i] == 0) && (buff[i+1] == 0) && (buff[i+2] == 0) && (buff[i+3] == 1))
					{
						if (lastStartPos>=0)
							BufferUtils.intToByteArray(i-lastStartPos-4, buff, lastStartPos, 4);
						lastStartPos = i;
					}
				}
				
				if (lastStartPos>=0)
					BufferUtils.intToByteArray(buff.length-lastStartPos-4, buff, lastStartPos, 4);
				
				fragments.clear();
				fragments.add(new PacketFragment(buff, 0, buff.length));
				size = buff.length;
			} 
			else if (buff[0] == 0 && buff[1] == 0 && buff[2] == 1) //3 byte start codes
			{	
				// A 3-byte start code cannot hold a 4-byte length, so the list is rebuilt as
				// alternating new length arrays and slices of buff, and size grows by one byte per
				// unit.
				fragments.clear();
				size = 0;
				int lastStartPos = 0;
				for(int i=3; i<buff.length-3; i++)
				{
					if ((buff[i] == 0) && (buff[i+1] == 0) && (buff[i+2] == 1))
					{
						if(lastStartPos>=0)
						{
							// Example: 00 00 01 AA BB 00 00 01 CC finds the second start at 5,
							// giving [00 00 00 02][AA BB]; the tail gives 9-5-3=1, so [00 00 00
							// 01][CC], and size becomes 11.
							int nalUnitLen = i-lastStartPos-3;
							byte[] naluLenBytes = BufferUtils.intToByteArray(nalUnitLen, 4);
							fragments.add(new PacketFragment(naluLenBytes, 0, naluLenBytes.length));
							fragments.add(new PacketFragment(buff, lastStartPos+3, nalUnitLen));
							size += naluLenBytes.length+nalUnitLen;
						}
						lastStartPos = i;
					}
				}
				if (lastStartPos>=0)
				{
					int nalUnitLen = buff.length-lastStartPos-3;
					byte[] naluLenBytes = BufferUtils.intToByteArray(nalUnitLen, 4);
					fragments.add(new PacketFragment(naluLenBytes, 0, naluLenBytes.length));
					fragments.add(new PacketFragment(buff, lastStartPos+3, nalUnitLen));
					size += naluLenBytes.length+nalUnitLen;
				}
			}
		}
	}
	
	/**
	 * Builds the codec header for video or audio and sends header plus fragments to the track's
	 * stream, using the given timecode rather than the field. H.264 packets are parsed first and
	 * may be trimmed, filtered, or not written at all. Exceptions are logged and end the write.
	 */
	public void write(RTPTrack rtpTrack, long timecode, boolean metadataOnly)
	{
		if (metadataOnly)
			return;

		try
		{
			byte[] header = null;

			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			boolean writeData = true;
			// get dynamic properties setting for this RTP stream
			loadStreamProperties(stream);
			
			if (type == IVHost.CONTENTTYPE_VIDEO)
			{
				if (codec == 7)
				{
					// Starts as an inter frame; only IDR units, key delimiters or qualifying
					// slices raise it to 1, and B slices set 3.
					frameType = 2; // inter frame
					byte[] naluLen = new byte[5];
					byte[] sliceDataBuff = new byte[20];
					byte[] nalUnitBuff = new byte[20];
					int size1 = getSize();
					
					PacketFragmentListReader frReader = new PacketFragmentListReader(fragments, size1);

					// The repair consumes reader bytes and may swap the fragments, so size and
					// reader are refreshed from the new state.
					if (fixH264WrappingProblems)
					{
						fixH264WrappingProblem(rtpTrack, frReader);
						size1 = getSize();
						frReader = new PacketFragmentListReader(fragments, size1);
					}

					RTPPacketCodecConfigInfo codecConfigInfo = null;

					List<IPacketFragment> nalUnitsFiltered = null;
					boolean nalUnitsChanged = false;
					
					if (nalUnitFilter > 0)
						nalUnitsFiltered = new ArrayList<IPacketFragment>();

					// Only slice, IDR, delimiter or other types up to 6 make the packet writable.
					// A packet holding only SPS/PPS or types above 9 still updates codec config
					// but sends no media data.
					writeData = false;
					do
					{
						// Fewer than 5 bytes cannot hold a length and header byte, so the packet
						// is cut at the end of the last complete unit read so far.
						if (frReader.remaining() < 5)
						{
							// trim the incomplete remainder
							int stopPos = frReader.count();
							if (stopPos < 0)
								stopPos = 0;
							if (stopPos > 0)
								PacketFragmentListReader.trim(fragments, stopPos);
							size = stopPos;
							if (!metadataOnly)
							{
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(FileChunk.concat(388 / 110, ""));
							}
							break;
						}

						// Position of this unit's length prefix, recorded so the filter can
						// reference the whole unit later.
						int nalStartPos = frReader.count();
						frReader.get(naluLen);
						int nalu_length = BufferUtils.byteArrayToInt(naluLen, 0, 4);
						int nalUnitTypeByte = naluLen[4];
						int NALUnitType = nalUnitTypeByte & 0x1F;
						if (nalu_length-1 > frReader.remaining() || nalu_length < 0)
							break;
						// Unit length plus its 4-byte prefix, the span a kept unit occupies in the
						// merged buffer.
						int nalLen = nalu_length+4;
						if (debugLog)
						{
							String message=FileChunk.concat(275 / 60, "")+Integer.toHexString(nalUnitTypeByte & 0xFF)+FileChunk.concat(38 + 69, "")+nalu_length+""+size1+Base64.subSequence("", 51 * 41)+H264Utils.nalUnitTypeToStr(NALUnitType);
							if (isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(message);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(message);
						}

						int readCount = 0;
						if ( NALUnitType==5 )
						{
							frameType = 1;
							writeData = true;
						}
						else if ( NALUnitType==9)
						{
							writeData = true;
							if (frReader.remaining()>=nalu_length-1-readCount)
							{
								byte[] buff = new byte[nalu_length];
								buff[0] = naluLen[4];
								readCount += nalu_length-1;
								frReader.get(buff, 1, readCount);
								AudDecode audDecode = decodeAud(buff, 3, buff.length-3);
								if (audDecode.isKeyFrame)
									frameType = 1;
								if (audDecode.codecConfigInfo != null)
									codecConfigInfo = audDecode.codecConfigInfo;
							}
						}
						else if ( NALUnitType==7 || NALUnitType==8)
						{
							if (frReader.remaining()>=nalu_length-1-readCount)
							{
								readCount += nalu_length-1;
								byte[] nal = new byte[nalu_length];
								nal[0] = naluLen[4];
								frReader.get(nal, 1, nalu_length-1);
								readCount = nalu_length-1;
								if (codecConfigInfo == null)
								{
									codecConfigInfo = new RTPPacketCodecConfigInfo();
								}
								if (NALUnitType==7)
								{
									codecConfigInfo.sps = nal;
								}
								else if (NALUnitType==8)
								{
									if (codecConfigInfo.ppss == null)
										codecConfigInfo.ppss = new ArrayList<byte[]>();
									codecConfigInfo.ppss.add(nal);
								}
							}
						}
						else if ( NALUnitType==1)
						{
							writeData = true;
							// Reads at most 20 bytes, clamped to what is left in the reader and in
							// this unit, then strips emulation bytes before reading slice_type.
							readCount = sliceDataBuff.length; // only the start of the slice header is read
			                if (readCount > frReader.remaining())
			                	readCount = frReader.remaining();
			                if (readCount > nalu_length-1)
			                	readCount = nalu_length-1;
			                
							frReader.get(sliceDataBuff, 0, readCount);
							{
								int rbspPos = 0;
								for(int i=0; i<readCount; i++)
								{
									if ((i>=2) && sliceDataBuff[i] == 3 && sliceDataBuff[i-1] == 0 && sliceDataBuff[i-2] == 0) 
									{
										// skip emulation prevention byte
									} 
									else 
									{
										nalUnitBuff[rbspPos] = sliceDataBuff[i]; 
										rbspPos++;
									}
								}
								
								BitReader br = new BitReader(nalUnitBuff, rbspPos);
								
								br.readExpGolomb();  //first_mb_in_slice
								int sliceType = br.readExpGolomb();
								if (sliceType==2 || sliceType==7)
									frameType = isISliceKey ? 1 : 2;
								else if (sliceType==1 || sliceType==6)
									frameType = 3;
								
								if (isAllISliceKey)
									frameType = 1;
								
								if (debugLog)
								{
									String message=Base64.subSequence("", 49 * 29)+sliceType+Base64.subSequence("", 35 * 25)+frameType+""+FLVUtils.frameTypeToString(frameType)+Base64.subSequence("", 59 - -5)+isISliceKey+FileChunk.concat(39 * 21, "")+isAllISliceKey;
									if (isRTPPacketDebug)
										WMSLoggerFactory.getLogger(RTPPacket.class).info(message);
									else
										WMSLoggerFactory.getLogger(RTPPacket.class).debug(message);
								}
							}
						}
						else if (NALUnitType <= 6)
						{
							// Remaining types up to 6 (those other than 1 and 5) are passed
							// through as data without changing the frame type.
							writeData = true;
						}
						
						// Kept units are stored as placeholders with a null buffer and an offset
						// into the packet; the buffer is filled in once the merged copy exists.
						if (nalUnitsFiltered != null)
						{
							if (NALUnitType < nalUnitFilter)
								nalUnitsFiltered.add(new PacketFragment(null, nalStartPos, nalLen));
							else
								nalUnitsChanged = true;
						}
						
						// A unit whose body runs past the data is cut off: subtracting the 5
						// header bytes and what was read moves stopPos back to this unit's prefix.
						if (frReader.remaining() < nalu_length-1-readCount)
						{
							// trim to the end of the last complete NAL unit
							int stopPos = frReader.count();
							stopPos = stopPos - 5 - readCount; // subtract the 5 header bytes and the bytes read
							if (stopPos < 0)
								stopPos = 0;
							if (stopPos > 0)
								PacketFragmentListReader.trim(fragments, stopPos);
							size = stopPos;
							if (!metadataOnly)
							{
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(FileChunk.concat(1 + 17, ""));
							}
							break;
						}
						frReader.skip(nalu_length-1-readCount);
					}
					while (frReader.remaining() != 0);
					
					// Only when a unit was dropped are the fragments merged into one buffer and
					// replaced by the kept placeholders pointing into it. Example: with filter 6,
					// a type-7 unit is dropped and a type-1 unit kept.
					if ((nalUnitsFiltered != null) && nalUnitsChanged)
					{
						if (getSize() >= 0)
						{
							// merge fragments
							byte[] buff = new byte[getSize()];
							int o = 0;
							for (IPacketFragment fragment : fragments)
							{
								int l = fragment.getLen();
								System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buff, o, l);
								o += l;
							}
							
							size = 0;
							for (IPacketFragment fragment : nalUnitsFiltered)
							{
								fragment.setBuffer(buff);
								size += fragment.getLen();
							}

							fragments = nalUnitsFiltered;
						}
					}
					
					// Unlike getH264CodecConfigInfo, no SPS/PPS fallback from the track is used;
					// config missing either is ignored.
					if (codecConfigInfo != null)
					{
						boolean codecInfoChanged = false;
						boolean sendCodecInfoChanges = false;
						byte[] h264CodecConfig = null;
						if (codecConfigInfo.sps != null && codecConfigInfo.ppss != null)
						{
							byte[] profileLevelIdBytes = rtpTrack.getProfileLevelIdBytes();
							
							h264CodecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes);
							
							if (h264CodecConfig != null)
							{
								byte[] storedCodecConfig = rtpTrack.getCodecConfig();
								// A track with no stored config always gets the new one stored and
								// written to the stream at this timecode.
								if (storedCodecConfig == null)
								{
									sendCodecInfoChanges = true;
									codecInfoChanged = true;
								}
								else
								{
									if (isRTPPacketDebug)
									{
										H264CodecConfigInfo sd = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(codecConfigInfo));
										H264CodecConfigParts cp = H264Utils.breakApartAVCC(h264CodecConfig, 0, h264CodecConfig.length); 		
										String codecConfinInfoMsg = "";
										if (cp != null)
										{
											String profileLevelIdStr = cp.getProfileLevelIdStr();
											if (profileLevelIdStr.length() > 0)
												codecConfinInfoMsg += Base64.subSequence("", 46 - 30)+profileLevelIdStr.toUpperCase();
											String spropParams = cp.getSpropParameterSetsStr();
											if (spropParams.length() > 0)
												codecConfinInfoMsg += Base64.subSequence("", 29 - 48)+spropParams;
										}
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.subSequence("", 59 * 23)+codecConfinInfoMsg);
										WMSLoggerFactory.getLogger(RTPPacket.class).info(FileChunk.concat(58 - 16, "")+BufferUtils.encodeHexString(codecConfigInfo.sps));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(FileChunk.concat(-13 - 17, "")+BufferUtils.encodeHexString(codecConfigInfo.ppss.get(0)));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(FileChunk.concat(1164 / 182, "")+sd.toString());
									}
									
									// Any byte difference replaces the stored config; it is
									// written to the stream only when sendCodecConfigChanges is
									// set.
									codecInfoChanged = !Arrays.equals(storedCodecConfig, h264CodecConfig);
									if (sendCodecConfigChanges)
										sendCodecInfoChanges = !Arrays.equals(storedCodecConfig, h264CodecConfig);
								}
							}
						}
						
						if (codecInfoChanged)
							rtpTrack.setCodecConfig(h264CodecConfig);
						
						if (sendCodecInfoChanges)
							RTPUtils.writeCodecConfig(rtpTrack, timecode, h264CodecConfig);
					}
					
					
				}

				// Codecs 7, 8, 10 and 11 get a 5-byte header: the type byte, 0x01, then the low 24
				// bits of timeoffset big-endian; other video codecs get only the type byte.
				switch (codec)
				{
					case 7:
					case 8:
					case 10:
					case 11:
						header = new byte[5];
						// Example: codec 7 with frameType 1 gives 7 + (1 << 4) = 0x17; timeoffset
						// 0x012345 gives bytes 01 23 45.
						header[0] = (byte) (codec + (frameType << 4));
						header[1] = 0x01;
						header[2] = (byte) ((timeoffset >> 16) & 0xff);
						header[3] = (byte) ((timeoffset >> 8) & 0xff);
						header[4] = (byte) ((timeoffset) & 0xff);
						break;
					default:
						header = new byte[1];
						header[0] = (byte) (codec + (frameType << 4));
						break;
				}
			}
			else if (type == IVHost.CONTENTTYPE_AUDIO)
			{
				// Audio puts the codec in the high nibble and frameType in the low nibble; codec
				// 10 adds a second byte 0x01.
				switch (codec)
				{
					case 10:
						header = new byte[2];
						header[0] = (byte) ((codec << 4) + frameType);
						header[1] = 0x01;
						break;
					default:
						header = new byte[1];
						header[0] = (byte) ((codec << 4) + frameType);
						break;
				}
			}

			// Empty packets, including ones trimmed to nothing, and H.264 packets without writable
			// units are dropped here.
			if (!writeData || getSize() <= 0)
				return;

			// Data types get no header, so their size counts only the payload.
			int packetDataSize = getSize() + (header == null ? 0 : header.length);

			if (stream != null)
			{
				// Metadata is checked before every packet, and nothing is sent when the stream is
				// null.
				rtpTrack.checkSendMetadata(timecode);

				if (debugLog)
				{
					String message=Base64.subSequence("", 54 - 13)+(type == 9 ? FileChunk.concat(61 * 27, "") : Base64.subSequence("", 347 / 91))+
					FileChunk.concat(11 * 49, "") + packetDataSize + Base64.subSequence("", -47 - 40) +timecode+""+ this.timecode
					+ "" + System.currentTimeMillis() + ""+this.timeoffset
					+ (type == 9 ? (Base64.subSequence("", 371 / 60) + (frameType == 1)) : "");
					
					if (isRTPPacketDebug)
						WMSLoggerFactory.getLogger(RTPPacket.class).info(message);
					else
						WMSLoggerFactory.getLogger(RTPPacket.class).debug(message);
				}

				byte[] sizeBytes = null;
				int p = 0;
				// For each media type, the timecode and the total size including the header are
				// set before the packet is started and its header appended.
				if (type == IVHost.CONTENTTYPE_VIDEO)
				{
					int size = header.length;
					for (IPacketFragment fragment : fragments)
					{
						size += fragment.getLen();
					}

					stream.setVideoTC(timecode, true);
					stream.setVideoSize(packetDataSize);
					stream.startVideoPacket();
					stream.addVideoData(header, 0, header.length);
				}
				else if (type == IVHost.CONTENTTYPE_AUDIO)
				{
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(packetDataSize);
					stream.startAudioPacket();
					stream.addAudioData(header, 0, header.length);
				}
				else if (type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3)
				{
					stream.setDataType(type);
					stream.setDataTC(timecode, true);
					stream.setDataSize(packetDataSize);
					stream.startDataPacket();

					if (header != null)
						stream.addDataData(header, 0, header.length);
				}
				
				// Fragments are appended in list order, skipping empty ones, so the stream
				// receives exactly the bytes counted in packetDataSize.
				for (IPacketFragment fragment : fragments)
				{
					if (fragment.getLen() <= 0)
						continue;
					
					if (type == IVHost.CONTENTTYPE_VIDEO)
					{
						// get data
						if (sizeBytes != null)
						{
							System.arraycopy(fragment.getBuffer(), fragment.getOffset(), sizeBytes, p, fragment.getLen());
							p += fragment.getLen();
						}
						// add packet
						stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
					else if (type == IVHost.CONTENTTYPE_AUDIO)
					{
						// add packet
						stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
				
				if (sizeBytes != null)
				{
					int naluCount = 0;
					int p1 = 0;
					int maxtid = 0;
					while (sizeBytes.length - p1 >= 5)
					{
						int nalu_length = BufferUtils.byteArrayToInt(sizeBytes, p1, 4);
						int nalUnitTypeByte = sizeBytes[p1+4];
						int NALUnitType = nalUnitTypeByte & 0x1F;
						int nal_tid = (nalUnitTypeByte >> 5) & 0x07;
						if (nal_tid > maxtid)
							maxtid = nal_tid;
						p1 += nalu_length+4;
						naluCount++;
						if (p1 >= sizeBytes.length)
							break;
					}
					if (p1 != sizeBytes.length)
					{
						return;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged with the exception text and a stack trace and are not rethrown, so
			// callers cannot tell from the return whether a packet was sent.
			WMSLoggerFactory.getLogger(RTPPacket.class).error(Base64.subSequence("", 22 + 58)+e.toString());
			e.printStackTrace();
		}
	}

	public boolean isFixH264WrappingProblems()
	{
		return fixH264WrappingProblems;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}

}
