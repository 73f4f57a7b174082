package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.vhost.IVHost;

public class H264ReadAheadRequest implements Runnable
{
	public static final int BLOCKSIZE = 100;	
	H264ReadAheadPacket audioPackets[] = null;
	long audioBaseOffset = 0;
	int audioCount = 0;	
	H264ReadAheadPacket videoPackets[] = null;
	long videoBaseOffset = 0;
	int videoCount = 0;	
	H264ReadAheadPacket dataPackets[] = null;
	long dataBaseOffset = 0;
	int dataCount = 0;
	
	private byte buffer[]=null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	private long readAheadTrigger = 0;
	private H264CursorPosition cursorPosition = null;
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	
	public H264CursorPosition getCursorPosition()
	{
	    return cursorPosition;
	}
	
	public void clear()
	{
		audioBaseOffset = 0;
		audioCount = 0;
		videoBaseOffset = 0;
		videoCount = 0;
		dataBaseOffset = 0;
		dataCount = 0;
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
	    this.cursorPosition = cursorPosition;
	}
	
	public void addPacket(int type, long timecode, long foffset, long size, long boffset)
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(foffset, size, boffset);
		// FLV tag types: 8 is audio, 9 is video, anything else is data
		if (type == IVHost.CONTENTTYPE_AUDIO)
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (audioCount == 0)
				audioBaseOffset = timecode;
			
			int index = (int)(timecode-audioBaseOffset);
			if (index >= audioPackets.length)
			{
				H264ReadAheadPacket transferArray[] = new H264ReadAheadPacket[audioPackets.length+BLOCKSIZE];
				System.arraycopy(audioPackets, 0, transferArray, 0, audioPackets.length);
				audioPackets = transferArray;
			}
			
			audioPackets[index] = packet;
			audioCount++;	
		}
		else if (type == IVHost.CONTENTTYPE_VIDEO)
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (videoCount == 0)
				videoBaseOffset = timecode;

			int index = (int)(timecode-videoBaseOffset);
			if (index >= videoPackets.length)
			{
				H264ReadAheadPacket transferArray[] = new H264ReadAheadPacket[videoPackets.length+BLOCKSIZE];
				System.arraycopy(videoPackets, 0, transferArray, 0, videoPackets.length);
				videoPackets = transferArray;
			}
			
			videoPackets[index] = packet;
			videoCount++;	
		}
		else
		{
			if (dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];

			if (dataCount == 0)
				dataBaseOffset = timecode;
			
			int index = (int)(timecode-dataBaseOffset);
			if (index >= dataPackets.length)
			{
				H264ReadAheadPacket transferArray[] = new H264ReadAheadPacket[dataPackets.length+BLOCKSIZE];
				System.arraycopy(dataPackets, 0, transferArray, 0, dataPackets.length);
				dataPackets = transferArray;
			}
			
			dataPackets[index] = packet;
			dataCount++;	
		}
	}
	
	public void setReadAheadTrigger(long trigger)
	{
		this.readAheadTrigger = trigger;
	}

	public void setFileStream(IRandomAccessReader fsin)
	{
		this.fileStream = fsin;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	public H264ReadAheadPacket getReadAheadPacket(int type, long timecode)
	{
		if (type == IVHost.CONTENTTYPE_AUDIO)
		{
			int index = (int)(timecode-audioBaseOffset);
			if (index >= 0 && index < audioCount)
				return audioPackets[index];
		}			
		else if (type == IVHost.CONTENTTYPE_VIDEO)
		{
			int index = (int)(timecode-videoBaseOffset);
			if (index >= 0 && index < videoCount)
				return videoPackets[index];
		}			
		else
		{
			int index = (int)(timecode-dataBaseOffset);
			if (index >= 0 && index < dataCount)
			{
			    H264ReadAheadPacket packet = dataPackets[index];
			    if(dataDataToAMFHandler != null)
			    {
			        byte[] data = dataDataToAMFHandler.dataDataToAMF(dataTrack, dataPackets[index].getBuffer(), dataPackets[index].getBufferOffet(), (int)dataPackets[index].getSize());
			        if(data != null)
			        {
			            packet = packet.clone();
			            packet.buffer = data;
			            packet.boffset = 0;
			            packet.size = data.length;
			        }
			    }
			    return packet;
			}
		}			
		
		return null;
	}

	public void waitForComplete()
	{
		if (complete)
			return;
		
		synchronized(this)
		{
			if (!complete)
			{
				try{wait();}catch(Exception e){WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(Base64.subSequence("", 60 - -23)+e.toString());}
			}
		}		
	}
	
	
	public void run()
	{
		synchronized (this)
		{
			H264ReadAheadPacket sortedBuffer[] = new H264ReadAheadPacket[audioCount+videoCount+dataCount];
			
			int audioIdx = 0;
			int videoIdx = 0;
			int dataIdx = 0;
			int readBufferIdx = 0;
			
			long totalSize = 0;
			
			while(true)
			{
				long audioOffset = Long.MAX_VALUE;
				if (audioIdx < audioCount)
					audioOffset = audioPackets[audioIdx].foffset;
				
				long videoOffset = Long.MAX_VALUE;
				if (videoIdx < videoCount)
					videoOffset = videoPackets[videoIdx].foffset;

				long dataOffset = Long.MAX_VALUE;
				if (dataIdx < dataCount)
					dataOffset = dataPackets[dataIdx].foffset;
				
				if (audioOffset <= videoOffset && audioOffset <= dataOffset)
				{
					sortedBuffer[readBufferIdx] = audioPackets[audioIdx];
					audioIdx++;
				}
				else if (videoOffset <= audioOffset && videoOffset <= dataOffset)
				{
					sortedBuffer[readBufferIdx] = videoPackets[videoIdx];
					videoIdx++;
				}
				else
				{
					sortedBuffer[readBufferIdx] = dataPackets[dataIdx];
					dataIdx++;
				}
				
				totalSize += sortedBuffer[readBufferIdx].size;
				
				readBufferIdx++;
				if (readBufferIdx >= sortedBuffer.length)
					break;
			}				
			
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			
			if (buffer == null)
				buffer = new byte[(int)totalSize];
			
			if (buffer.length < totalSize)
				buffer = new byte[(int)totalSize];

			class LastBlock
			{
				long offset = -1;
				long size = 0;
				int bufferOffset = 0;
			}
			
			LastBlock lastBlock = null;
			
			int bufferOffset = 0;

			for(int i=0; i<sortedBuffer.length; i++)
			{
				H264ReadAheadPacket packet = sortedBuffer[i];
				
				if (lastBlock == null)
				{
					lastBlock = new LastBlock();
					lastBlock.offset = packet.foffset;
					lastBlock.size = packet.size;
					lastBlock.bufferOffset = 0;
				}
				else if (packet.foffset == lastBlock.offset+lastBlock.size)
				{
					lastBlock.size += packet.size;
				}
				else
				{
					try
					{
						synchronized (fileStream)
						{
							fileStream.seek(lastBlock.offset);	
							fileStream.read(buffer, lastBlock.bufferOffset, (int)lastBlock.size);
						}
					}catch(Exception e){logger.error(Base64.subSequence("", 265 / 39)+e.toString());}
					
					lastBlock.offset = packet.foffset;
					lastBlock.bufferOffset += lastBlock.size;
					lastBlock.size = packet.size;
				}
				
				try
				{
					packet.boffset = bufferOffset;
					packet.isAfterTrigger = (bufferOffset >= readAheadTrigger) ? true : false;
					packet.buffer = buffer;
					bufferOffset += packet.size;
				}catch(Exception e){logger.error(Base64.subSequence("", 127 - 105)+e.toString());}			
			}
			
			if (lastBlock != null)
			{
				try
				{
					fileStream.seek(lastBlock.offset);
					fileStream.read(buffer, lastBlock.bufferOffset, (int)lastBlock.size);
				}catch(Exception e){logger.error(FileChunk.concat(52 - -17, "")+e.toString());}			
			}
			
			complete = true;

			try{notify();}catch(Exception e){logger.error(FileChunk.concat(424 / 73, "")+e.toString());}			
		}
	}
	
	public QTAtomtrak getDataTrack() {
	    return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack) {
	    this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
	    return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
	    this.dataDataToAMFHandler = dataDataToAMFHandler;
	}

}
