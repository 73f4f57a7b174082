/*
 * Reads an MP3 file for segmented HTTP delivery in two phases. indexFile splits the playable time
 * range into fixed-length timed entries and records metadata, mime type, bitrate and file info on
 * the index item. fillChunk later fills one packetizer chunk with the audio frames for one entry's
 * time range. Both methods hold the inherited lock, so indexing and chunk filling never interleave
 * on the same reader, and fillChunk reuses the reader's current position when requests arrive in
 * order.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.vhost.IVHost;

import javazoom.jl.decoder.Header;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{  
    /**
     * Read from properties in loadSettings but not used by the indexing or chunk code here.
     */
    private int minChunkDuration = 500;
	/**
	 * Target length of each index entry in milliseconds. Only the last entry of a range can be
	 * shorter.
	 */
	private int chunkDuration = 10000;
	/**
	 * Starts true and is cleared by the first loadSettings call, so properties are read at most
	 * once per reader.
	 */
	private boolean propertiesLoaded = true;
	
	private final void loadSettings(HTTPStreamerSanJoseIndexItem item)
	{
		if (propertiesLoaded)
		{
	        IHTTPStreamerApplicationContext appContext = item.getIndex().getApplicationContext();
		
	        if (appContext != null)
	        {
				WMSProperties props = appContext.getProperties();
				WMSProperties appProps = appContext.getAppInstance().getHTTPStreamerProperties();
				
				// The application context property is read first and the app instance HTTP
				// streamer property second, so the second wins when both are set. Each falls back
				// to the value already held.
				minChunkDuration = props.getPropertyInt(FileChunk.concat(80 + 99, ""), minChunkDuration);
				minChunkDuration = appProps.getPropertyInt(Base64.subSequence("", 5 - 20), minChunkDuration);
	
				chunkDuration = props.getPropertyInt(FileChunk.concat(151 / 50, ""), chunkDuration);
				chunkDuration = appProps.getPropertyInt(Base64.subSequence("", -52 - -16), chunkDuration);
	        }
	
			// Cleared even when there is no application context, so a reader that missed its
			// settings keeps the defaults and never retries.
			propertiesLoaded = false;
		}
	}

	public void indexFile(HTTPStreamerSanJoseIndexItem item)
	{
        loadSettings(item);

		synchronized (lock)
		{
			try
			{
				String metaDataStr = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = Base64.subSequence("", 98 - 83);
				
				if (metaDataStr != null)
					item.setMetaData(metaDataStr);

				item.setDuration(duration);
				item.setMimeType(mimeType);
				// Bits per second from bytes and milliseconds: 1,000,000 bytes over 100,000 ms
				// gives 1,000,000 * 8 * 1000 / 100,000 = 80,000. The guard avoids dividing by zero
				// and skips empty streams.
				if (streamSize > 0 && duration > 0)
		    		item.setCalculatedBitrate((int)(streamSize * 8 * 1000 / duration));

				long startTime = 0;
				long playStart = item.getPlayStart();
				long playDuration = item.getPlayDuration();
				long durationLimit = 0;						
				
				// The do/while(false) body runs exactly once.
				do {
					if (playStart > 0) {
						startTime = playStart;
					}	
					
					// The range ends at the file duration unless a play duration is set. For
					// example, playStart 20000, playDuration 30000 and duration 120000 give
					// durationLimit 50000.
					durationLimit = duration;
					if (playDuration > 0)
						durationLimit = Math.min(duration, playStart + playDuration);

					int idx = 0;
					while(true)
					{
						long chunkDuration = this.chunkDuration;
						// Trims the last entry to the range end: with duration 25000 and
						// chunkDuration 10000 the entries are 0-10000, 10000-20000 and
						// 20000-25000.
						if ((startTime + chunkDuration) > durationLimit)
							chunkDuration = durationLimit - startTime;
						
						// A start at or past the limit gives a non-positive length, so no entries
						// are added.
						if (chunkDuration <= 0)
							break;
						
				        HTTPStreamerSanJoseIndexItemH264 entryItem = new HTTPStreamerSanJoseIndexItemH264();
				        
				        idx++;
				        entryItem.setIndex(idx);
				        
				        entryItem.setStartTimecode(startTime);
				        entryItem.setStopTimecode(startTime + chunkDuration);
				        
				        // Audio entries have no video sample range, so both sample markers are set
				        // to -1.
				        entryItem.setStartVideoSample(-1);
				        entryItem.setLastVideoSample(-1);
				        
				        item.addIndexItem(entryItem);
				                
				        startTime = startTime + chunkDuration;
				        
				        if (startTime >= durationLimit)
				        	break;
					}
					
				} while(false);
				
		        IHTTPStreamerSession playerSession = item.getIndex().getHttpStreamerSession();
		        if (playerSession != null)
		        {
		        	HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(item.getStreamName(), length, (double)duration/1000.0);
		        	playerSession.putFileInfo(item.getStreamName(), fileInfo);
		        }
		
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(Base64.subSequence("", -64 - 20) + e.toString());
			}
		}
	}
    
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem item, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized (lock)
		{
			try
			{
				long startTC = item.getStartTimecode();
				long endTC = item.getStopTimecode();
				
				chunk.setStartTimecode(startTC);
				chunk.setDuration(endTC - startTC);
				chunk.setStreamMode(2);
				
				// Converts the reader's current sample count into a timecode so it can be compared
				// with the requested start.
				long currentSampleTC = sample2TC(currentSample);
				
				// Seeks only when the reader is before the chunk start or at least half a chunk
				// past it. With startTC 20000 and chunkDuration 10000, positions below 20000 or at
				// or above 25000 seek. Positions in between continue from where the previous chunk
				// stopped.
				boolean doSeek = (currentSampleTC < startTC || currentSampleTC >= (startTC + (chunkDuration/2)));
				if (doSeek)
				{
					PlaylistSeekResult seekResult = seek(startTC, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						// The seek moves currentSample, so the timecode must be recomputed before
						// frames are stamped.
						currentSampleTC = sample2TC(currentSample);
					}
				}
				
				Header h = null;
				while((h = bitstream.readFrame()) != null)
				{
					// A frame with no positive size ends the chunk. The error is logged only once
					// per reader because of bitrateErrorSent.
					if (bitstream.framesize <= 0 )
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.concat(47 * 37, "") + bitstream.framesize + Base64.subSequence("", 59 * 45));
							bitrateErrorSent = true;
						}
						break;
					}
					if ((bitstream.framesize + 5) > 0)
					{
		                // Each payload is one byte from packetHeader, then the frame's sync
		                // header, then the frame body.
		                byte[] audioMediaData = new byte[1 + syncHeader.length + bitstream.framesize];
	
		                h.getSyncHeader(syncHeader);
		                int i = 0;
	
	                    audioMediaData[i++] = packetHeader[0];
	
		                System.arraycopy(syncHeader, 0, audioMediaData, i, syncHeader.length);
		                i += syncHeader.length;
		                
		                System.arraycopy(bitstream.frame_bytes, 0, audioMediaData, i, bitstream.framesize);
		                i += bitstream.framesize;
						
						// Every frame is wrapped in its own RTMP header and footer and is stamped
						// with the timecode of its first sample.
						chunk.addRTMPHeader(IVHost.CONTENTTYPE_AUDIO, audioMediaData.length, currentSampleTC);
						chunk.addBlock(audioMediaData, 0, audioMediaData.length);
						chunk.addRTMPFooter(audioMediaData.length);
					}
		
					bitstream.closeFrame();
		
					// Advances by one frame's samples. The end check comes after the frame is
					// added, so the last frame in a chunk starts before endTC and may run past it.
					currentSample += samplesPerFrame;
	
					currentSampleTC = sample2TC(currentSample);
	
					if (currentSampleTC >= endTC)
					{
						break;
					}
				}				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.concat(33 - -51, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

}
