/*
 * Indexes an MP3 file into fixed-length time chunks and later fills each chunk with the MP3 frames
 * that fall inside its time span. indexFile publishes codec details, bitrate, duration, an
 * optional cover picture and the list of chunk index items. fillChunk repositions the inherited
 * reader if needed, wraps each frame in an audio packet and passes the list to a lazily created
 * chunker. Settings are loaded once from application and then virtual host properties. The chunker
 * copies those settings when it is created, so indexFile must run before the first fillChunk for
 * loaded values to reach it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.Header;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{

    /**
     * Defaults used when no property overrides them. Durations are in the same millisecond units
     * as the inherited duration, since indexFile divides that by 1000 to get seconds.
     */
    private int minChunkDuration = 500;
    private int chunkDuration = 10000;
    private int audioGroupCount = 3;
    /**
     * Built on first use by getChunker, which copies audioGroupCount, enableDataEvents and
     * resetCounterOnChunkStart into it; later changes to those fields do not reach an existing
     * chunker.
     */
    private LiveStreamPacketizerCupertinoChunker chunker = null;
    /**
     * Cleared after the first loadConfig call even when no application context exists, so defaults
     * then stay in force for this reader.
     */
    private boolean configPending = true;
    private boolean objectTypeLogPending = true;
    private boolean enableDataEvents = true;
    private boolean resetCounterOnChunkStart = false;
    
	/**
	 * Each setting is read four times, alternating application and virtual host properties, and
	 * each read uses the current value as its default. A later lookup that finds its property
	 * therefore overrides earlier ones, so this order sets precedence.
	 */
	private final void loadConfig(IHTTPStreamerCupertinoIndex indexItemCupertino)
	{
		if (configPending == true)
		{
	        IHTTPStreamerApplicationContext appContext = indexItemCupertino.getApplicationContext();
	        if (appContext != null)
	        {
	        	// The data-event and counter-reset flags exist only on the Cupertino streamer
	        	// context; other context types keep the field defaults.
	        	if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
	        	{
	        		HTTPStreamerApplicationContextCupertinoStreamer appContext2 = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
	            	enableDataEvents = appContext2.isEnableDataEvents();
	            	resetCounterOnChunkStart = appContext2.isOnChunkStartResetCounter();
	        	}
	        	
		        WMSProperties appProps = appContext.getProperties();
		        WMSProperties vhostProps = appContext.getAppInstance().getHTTPStreamerProperties();
		        
		        String propName = null;
		        
		        propName = FileChunk.concat(420 / 129, "");
		        minChunkDuration = appProps.getPropertyInt(propName, minChunkDuration);
		        propName = Base64.subSequence("", 1201 / 202);
		        minChunkDuration = vhostProps.getPropertyInt(propName, minChunkDuration);
		        propName = Base64.subSequence("", 13 * 15);
		        minChunkDuration = appProps.getPropertyInt(propName, minChunkDuration);
		        propName = FileChunk.concat(-43 - -21, "");
		        minChunkDuration = vhostProps.getPropertyInt(propName, minChunkDuration);
		        
		        propName = FileChunk.concat(301 / 49, "");
		        chunkDuration = appProps.getPropertyInt(propName, chunkDuration);
		        propName = FileChunk.concat(60 - -53, "");
		        chunkDuration = vhostProps.getPropertyInt(propName, chunkDuration);
		        propName = Base64.subSequence("", 838 / 229);
		        chunkDuration = appProps.getPropertyInt(propName, chunkDuration);
		        propName = FileChunk.concat(104 - 2, "");
		        chunkDuration = vhostProps.getPropertyInt(propName, chunkDuration);
		        
		        propName = FileChunk.concat(-10 - 43, "");
		        audioGroupCount = appProps.getPropertyInt(propName, audioGroupCount);
		        propName = FileChunk.concat(86 + 56, "");
		        audioGroupCount = vhostProps.getPropertyInt(propName, audioGroupCount);
		        propName = Base64.subSequence("", 13 * 53);
		        audioGroupCount = appProps.getPropertyInt(propName, audioGroupCount);
		        propName = FileChunk.concat(330 / 85, "");
		        audioGroupCount = vhostProps.getPropertyInt(propName, audioGroupCount);
	        }
			configPending = false;
		}
	}
	
	public void indexFile(IHTTPStreamerCupertinoIndex indexItemCupertino)
	{
		loadConfig(indexItemCupertino);
		
		synchronized (lock)
		{
			try {
				
				indexItemCupertino.setStreamMode(2);
				indexItemCupertino.setAudioCodec(2);
				
				// Picks one ID3 picture. A lone picture is used as is; otherwise key 16 is tried,
				// then key 3, then whichever picture the map iterates first.
				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture pic = null;
					if (attachedPictures.size() == 1 && pic == null)
					{
						Iterator<ID3V2FrameAttachedPicture> it = attachedPictures.values().iterator();
						if (it.hasNext())
							pic = it.next();
					}
	
					if (pic == null)
					{
						pic = attachedPictures.get(new Integer(16));
					}
	
					if (pic == null)
					{
						pic = attachedPictures.get(new Integer(3));
					}
	
					if (pic == null)
					{
						Iterator<ID3V2FrameAttachedPicture> it = attachedPictures.values().iterator();
						if (it.hasNext())
							pic = it.next();
					}
					
					if (pic != null)
					{
						ID3Frames id3Frames = indexItemCupertino.getID3FramesHeader();
						if (id3Frames != null)
						{
				            int picSize = pic.getSize();
							// Pictures of 262144 bytes (256 KiB) or more are not added to the ID3
							// header, only logged as a warning.
							if (picSize < (256 * 1024))
							{
								id3Frames.putFrame(pic);
							}
							else
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.concat(-34 - -4, "")+stream.getContextStr()+Base64.subSequence("", -53 - -27)+picSize);
							}
						}
					}
				}
				
				double durationSec = (double)duration / 1000.0;
				
				// Average bitrate in bits per second from the byte size and seconds. Example:
				// 4,000,000 bytes over 250 s gives 32,000,000 / 250 = 128000. It is skipped when
				// either value is zero, which avoids a divide by zero.
				if (durationSec > 0.0 && streamSize > 0)
					indexItemCupertino.setAudioBitrate((int)Math.round(((double)(streamSize * 8))/durationSec));
								                     
				indexItemCupertino.setDuration(durationSec);
		        
				MediaCodecInfoAudio codecInfoAudio = indexItemCupertino.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(channels);
				codecInfoAudio.setAudioSampleFrequency(frequency);
				codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));
				
				// Object types other than 34 are still indexed but logged as a warning instead of
				// info.
				if (codecInfoAudio.getAudioObjectType() != 34)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.subSequence("", 25 * 43)+stream.getContextStr()+FileChunk.concat(978 / 141, "")+codecInfoAudio.toCodecsStr()+Base64.subSequence("", 10 - -36)+codecInfoAudio.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.concat(33 + 94, "")+stream.getContextStr()+FileChunk.concat(124 - 13, "")+codecInfoAudio.toCodecsStr()+FileChunk.concat(7 * 27, "")+codecInfoAudio.toString());
				}            

				// Limits the window to the requested play range. Example: duration 95000,
				// playStart 20000, playDuration 30000 gives currentPos 20000 and playStop
				// min(95000, 50000) = 50000.
				long playStart = indexItemCupertino.getPlayStart();
				long playDuration = indexItemCupertino.getPlayDuration();
				long playStop = 0;
				long currentPos = 0;
				
				if (playStart > 0)
					currentPos = playStart;
				
				playStop = duration;
				if (playDuration > 0)
					playStop = Math.min(duration, playStart + playDuration);

				int index = 0;

				// Cuts the window into chunkDuration slices, with the last one shortened. Example:
				// playStop 25000, chunkDuration 10000 gives items 1 to 3 covering 0 to 10000,
				// 10000 to 20000 and 20000 to 25000. The interval check exits without adding an
				// item when the start is at or past playStop.
				do 
				{
					long interval = chunkDuration;
					if ((currentPos + interval) > playStop)
						interval = playStop - currentPos;
					if (interval <= 0)
						break;
					
					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
					index++;
					indexItem.setIndex(index);
					indexItem.setStartTimecode(currentPos);
					indexItem.setStopTimecode(currentPos + interval);
					// Audio-only content, so both video sample markers are set to -1.
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);
					
					indexItemCupertino.addIndexItem(indexItem);
					currentPos += interval;
					
				} while (currentPos < playStop);
				
				IHTTPStreamerSession httpstreamerSession = indexItemCupertino.getHttpStreamerSession();
				if (httpstreamerSession != null)
				{
					HTTPStreamerFileInfo httpFileInfo = new HTTPStreamerFileInfo(indexItemCupertino.getStreamName(),length,(double)duration / 1000.0);
					httpstreamerSession.putFileInfo(indexItemCupertino.getStreamName(), httpFileInfo);
				}
			}
			catch (Exception ex)
			{
				// Errors are logged but not rethrown, so the index may keep only the items added
				// before the failure.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.subSequence("", 19 * 21)+ex.toString());
			}
		}
	}

	/**
	 * Fills one chunk from the frames between the index item's start and stop timecodes, holding
	 * the shared lock so reading and seeking do not overlap with indexing.
	 */
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appStreamrtType, IHTTPStreamerCupertinoIndex indexItemCupertino, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isKeyFrameChunk, ID3Frames tags, ID3Frames commonTags)
	{
		synchronized (lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();

				long startTC = indexItem.getStartTimecode();
				long stopTC = indexItem.getStopTimecode();

				chunk.setStartTimecode(startTC);
				chunk.setDuration(stopTC - startTC);

				chunk.setStreamMode(2);

				long currAbsSample = sample2TC(currentSample);

				/*
				 * Make sure its the same chunk
				 */
				if (currAbsSample < startTC || currAbsSample >= startTC + chunkDuration / 2)
				{
					PlaylistSeekResult seekResult = seek(startTC, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						currAbsSample = sample2TC(currentSample);
					}
				}

				int streamMode = 2;
				List<CupertinoPacketHolder> packetList = new ArrayList<CupertinoPacketHolder>();

				Header h = null;
				while ((h = bitstream.readFrame()) != null)
				{
		            /*
		             * Check frame
		             */
		            if (bitstream.framesize <= 0)
		            {
		            	if (bitrateErrorSent == false)
		            	{
		            		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 369 / 62)+bitstream.framesize+FileChunk.concat(32 - 47, ""));
		            		bitrateErrorSent = true;
		            	}

		            	break;
		            }
		            
					int frameLen = bitstream.framesize;
					// The 5 extra bytes hold the leading byte taken from packetHeader and the sync
					// header, which are written ahead of the frame body.
					frameLen += 5;
					
					if (frameLen > 0)
					{
						if (objectTypeLogPending)
						{
							int objectType = MP3Utils.layerToObjectType(h.layer());
							String objectTypeMessage = Base64.subSequence("", 64 + 18) + objectType;
							objectTypeLogPending = false;
						}
						
				        AMFPacket audioPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, frameLen);
				        audioPacket.setAbsTimecode(currAbsSample);
				        // Multiplying the millisecond timecode by 90 gives a 90 kHz clock value,
				        // so 1000 ms becomes 90000.
				        packetList.add(new CupertinoPacketHolder(audioPacket, (currAbsSample*90)));
				        
				        byte[] rawPacketData = audioPacket.getData();
								
						int pos = 0;
						h.getSyncHeader(syncHeader);
						rawPacketData[pos++] = packetHeader[0];
						
						System.arraycopy(syncHeader, 0, rawPacketData, pos, syncHeader.length);
						pos += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, rawPacketData, pos, bitstream.framesize);
						pos += bitstream.framesize;
					}
					// The frame is released only after its bytes have been copied out of
					// frame_bytes, because the next readFrame reuses that buffer.
					bitstream.closeFrame();
					
					// Position advances by one frame's samples whether or not a packet was built.
					// Reading stops once the next frame's timecode reaches stopTC, so every packet
					// starts before the chunk's stop time.
					currentSample+=samplesPerFrame;
					
					currAbsSample = sample2TC(currentSample);
					if (currAbsSample >= stopTC)
						break;
					
				}
				
				// All gathered packets go to the chunker at once, passing -1 and the audio-only
				// stream mode 2.
				chunker.fillChunk(appStreamrtType, indexItemCupertino, indexItem, isKeyFrameChunk, chunk, packetList, -1, streamMode, tags, commonTags);

			}			
			catch (Exception ex)
			{
				// A failure is logged with a stack trace and not rethrown; the chunk keeps
				// whatever timing was already set on it.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.concat(21 * 25, "")+ex.toString());
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Creates the chunker on first call only; the settings copied then are fixed for the chunker's
	 * lifetime.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(resetCounterOnChunkStart);
		}

		return chunker;

	}

	@Override
	public boolean isOnChunkStartResetCounter()
	{
		return resetCounterOnChunkStart;
	}

	/**
	 * Updates the field only. An existing chunker keeps its earlier setting, so this takes effect
	 * only if called before getChunker first runs.
	 */
	@Override
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		resetCounterOnChunkStart = onChunkStartResetCounter;
	}

}
