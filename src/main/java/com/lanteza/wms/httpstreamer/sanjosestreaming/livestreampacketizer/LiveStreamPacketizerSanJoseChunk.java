/*
 * Collects one media chunk as an ordered list of byte blocks, with a running byte total, and
 * carries its timing, encryption, per-type counts, stream mode, codec info and metadata. Blocks
 * are written in list order, and size grows by each block's length through addBlock and
 * insertBlock. The framing helpers add blocks of their own: addRTMPHeader writes an 11-byte tag
 * header before a payload, and addRTMPFooter writes a 4-byte trailing length after it.
 * addMDATHeader puts an 8-byte header in front whose length covers every block added so far, so it
 * has to come after all other blocks. dataSize is tracked apart from size and changes only through
 * its setters.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;

	/**
	 * setBlockList and setSize replace these values without recomputing each other, so callers
	 * must keep size in step with the blocks themselves.
	 */
	private List<LiveStreamingSanJoseBlock> blocks = new ArrayList<>();
	private int size = 0;
	private int dataSize = 0;
	/**
	 * Starts at -1 until setStartTimecode is called.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}
	
	public void addBlock(byte[] bytes, int offset, int size)
	{
		blocks.add(new LiveStreamingSanJoseBlock(bytes, offset, size));
		this.size = this.size + size;
	}

	/**
	 * Here chunkIndex is the position in the block list; it shadows the field of the same name.
	 */
	public void insertBlock(int chunkIndex, byte[] bytes, int offset, int size)
	{
		blocks.add(chunkIndex, new LiveStreamingSanJoseBlock(bytes, offset, size));
		this.size = this.size + size;
	}
	
	public int getSize()
	{
		return this.size;
	}
	
	public void setSize(int size)
	{
		this.size = size;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public void setStartTimecode(long timecode)
	{
		this.startTimecode = timecode;
	}
	
	public long getDuration()
	{
		return this.duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blocks;
	}
	
	public void setBlockList(List<LiveStreamingSanJoseBlock> blocks)
	{
		this.blocks = blocks;
	}
	
	public boolean isCacheable()
	{
		return cacheable;
	}
	
	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}
	
	public int getBlockCount()
	{
		return blocks.size();
	}
	
	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void incDataSize(int size)
	{
		this.dataSize = this.dataSize + size;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}

	public void incAudioCount()
	{
		audioCount++;
	}
	
	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}
	
	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int count)
	{
		audioCount = count;
	}
	
	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int count)
	{
		videoCount = count;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int count)
	{
		videoKeyCount = count;
	}
	
	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public void addRTMPHeader(int type, int length, long lTimecode)
	{
		int pos = 0;
		int intTimecode = 0;

		byte[] headerBytes = new byte[11];

		// The mask is the int -1 widened to a long, so it keeps every bit; the int cast is what
		// keeps the low 32 bits.
		intTimecode = (int) (lTimecode & 0xFFFFFFFF);

		headerBytes[pos + 0] = (byte) type;
		pos = pos + 1;

		// The length is written as 24 bits, high byte first, e.g. 300 becomes 00 01 2C; any bits
		// above 24 are dropped.
		headerBytes[pos + 0] = (byte) ((length >> 16) & 0xff);
		headerBytes[pos + 1] = (byte) ((length >> 8) & 0xff);
		headerBytes[pos + 2] = (byte) (length & 0xff);
		pos = pos + 3;

		// timecode: lower 24 bits first, then the extended upper byte
		headerBytes[pos + 0] = (byte) ((intTimecode >> 16) & 0xff);
		headerBytes[pos + 1] = (byte) ((intTimecode >> 8) & 0xff);
		headerBytes[pos + 2] = (byte) (intTimecode & 0xff);
		// Example: timecode 0x01020304 is written as 02 03 04 followed by 01.
		headerBytes[pos + 3] = (byte) ((intTimecode >> 24) & 0xff);
		pos = pos + 4;

		// Three zero bytes fill the header out to its 11 bytes.
		headerBytes[pos + 0] = (byte) 0;
		headerBytes[pos + 1] = (byte) 0;
		headerBytes[pos + 2] = (byte) 0;
		pos = pos + 3;

		addBlock(headerBytes, 0, headerBytes.length);
	}
	
	public void addRTMPFooter(int size)
	{
		int pos = 0;
		// The trailing length counts the payload plus the 11-byte header, e.g. size 300 gives 311,
		// written as 00 00 01 37.
		int dataLen = size + 11;
		
		byte[] footerBytes = new byte[4];
		
		footerBytes[pos + 0] = (byte) ((dataLen >> 24) & 0xff);
		footerBytes[pos + 1] = (byte) ((dataLen >> 16) & 0xff);
		footerBytes[pos + 2] = (byte) ((dataLen >> 8) & 0xff);
		footerBytes[pos + 3] = (byte) (dataLen & 0xff);
		
		addBlock(footerBytes, 0, footerBytes.length);
	}

	public void addMDATHeader()
	{
		int headerLen = 8;
		byte[] mdatHeader = new byte[headerLen];
		
		// The length field includes the 8 header bytes, so with 1000 bytes of blocks it reads
		// 1008; insertBlock then raises size to 1008 as well.
		BufferUtils.intToByteArray(size+headerLen, mdatHeader, 0, 4);
		System.arraycopy(FileChunk.concat(-3 - -51, "").getBytes(), 0, mdatHeader, 4, 4);
		
		// Inserting at index 0 places the header before every block added earlier.
		insertBlock(0, mdatHeader, 0, mdatHeader.length);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}

}
