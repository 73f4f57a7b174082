/*
 * Publishes a stored media file through a Publisher at real-time pace. The constructor splits the
 * stream name into file and extension, gets a media reader for that extension from the virtual
 * host's reader list, then initializes it and opens it from the application's stream storage path.
 * Each play call has the reader write packets up to seekTime plus the wall-clock time since the
 * first call. Timecodes are made relative to seekTime and shifted by timeOffset, with the reader's
 * metadata sent once first. seek moves the reader and sets seekTime; close releases the reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String streamName = FileChunk.concat(-17 - 21, "");
	private String streamExtension = FileChunk.concat(94 - 27, "");
	private long timeOffset = 0;
	/**
	 * Wall-clock time of the first play call, -1 until then; setRealTimeStartTime replaces it.
	 */
	private long startTimeMillis = -1;

	// publisher 
	private Publisher publisher = null;
	
	// stream info
	private long seekTime = 0;
	/**
	 * Scratch array handed to the reader's writePackets on every play call.
	 */
	private long[] timecodes;
	private IMediaReader mediaReader = null;
	private PlaylistCursor playlistCursor = null;
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;
	
	public PublishingProviderMediaReader(Publisher stream, long timeOffset, String streamName)
	{
    	this.publisher = stream;
    	this.timeOffset = timeOffset;
		try
		{
	    	String streamFile = "";
	    	// Element 0 is the file name and element 1 the extension.
	    	String[] streamFileParts = ModuleUtils.decodeStreamExtension(streamName, FileChunk.concat(351 / 85, ""));
	
	    	streamFile = streamFileParts[0];
    		String streamExt = streamFileParts[1];
	    		     	
	    	boolean isNumber = streamFile.indexOf(FileChunk.concat(-15 - -8, "")) >= 0;
	    	int colonIdx = streamFile.indexOf("");
	    	if (!isNumber && colonIdx >= 0)
	    	{
	    		streamFile.substring(colonIdx + 1);
	    		streamFile = streamFile.substring(0, colonIdx);
	    	}
	    	
			this.streamName = streamFile;
			streamExtension = streamExt;
	    	
			// The name and extension fields must be set first, because createMediaReader reads
			// both.
			mediaReader = createMediaReader(publisher.getAppInstance());
			playlistCursor = new PlaylistCursor();
			timecodes = new long[8];
			
			this.debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.concat(39 * 13, "") + e.toString());
		}
	}
	
	/**
	 * Returns null when the factory has no reader for the lower-cased extension; otherwise init
	 * runs before open.
	 */
	private final IMediaReader createMediaReader(IApplicationInstance appInstance)
    {
    	String fileLowerCase = streamExtension.toLowerCase();

		IMediaReader mediaReader = null;
		mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), fileLowerCase);
		if (mediaReader != null)
		{
			String streamStoragePath = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, publisher.getStream(), streamExtension, streamStoragePath, streamName);
			mediaReader.open(streamStoragePath, this.streamName);
		}
		
		return mediaReader;
    }	
	
	public boolean seek(long seekTC)
	{
		// Uses seek type 3.
		return seek(seekTC, 3);
	}

	public boolean seek(long timecode, int seekType)
	{
		boolean ret = false;
		if (mediaReader.isOpen())
		{
			PlaylistSeekResult seekResult = mediaReader.seek(timecode, seekType);
			if (seekResult != null)
			{
				long resultTC = 0;
				switch (1)
				{
				case 1:
					// A valid video position takes priority, so the reader resumes at that
					// position and seekTime takes the video timecode. Otherwise the general result
					// is used.
					if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
					{
						resultTC = seekResult.getResultVideoTimecode();
						mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
						break;
					}
					resultTC = seekResult.getResultTimecode();
					mediaReader.setStreamPosition(seekResult.getStreamPos());
					break;
				case 3:
					resultTC = seekResult.getResultTimecode();
					mediaReader.setStreamPosition(seekResult.getStreamPos());
					break;
				case 4:
					resultTC = seekResult.getResultTimecode();
					mediaReader.setStreamPosition(seekResult.getStreamPos());
					break;
				}
				// startTimeMillis is not reset here, so later play calls still add all time
				// elapsed since the first call to the new seekTime.
				seekTime = resultTC;
			}
		}
		return ret;
    }

	public boolean play(Publisher playlistStream)
	{
		boolean isHitEnd = true;

		if (startTimeMillis == -1)
			startTimeMillis = System.currentTimeMillis();

		try
		{
			long playTime = System.currentTimeMillis();
			// Example: seekTime 30000 and 2500 ms since the first call make the reader write
			// packets up to 32500.
			long requestedTC = seekTime + (playTime - startTimeMillis);

			if (mediaReader.isOpen())
			{
				PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
				PlaylistReaderWriteResults results = playlistCursor.getWriteResults();
				writeControl.setMaxTC(requestedTC);
				List<AMFPacket> playPackets = new ArrayList<AMFPacket>();
				mediaReader.writePackets(playPackets, playlistCursor, writeControl, results, timecodes, null);
				
				// True while the reader has not reached the end of the file, so the caller keeps
				// calling play.
				isHitEnd= !(results.isHitEnd());
				for(AMFPacket playPacket : playPackets)
				{
					// Example: with seekTime 30000, a packet at 29980 is skipped and one at 30500
					// goes out at 500 plus timeOffset.
					long deltaTime = playPacket.getAbsTimecode() - seekTime;
					if (deltaTime < 0)
						continue;
					
					// Returns at once, so the rest of this batch is not sent.
					if (duration > 0 && deltaTime > duration)
						return false;
					
					deltaTime += this.timeOffset;
					
					if (metadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metaDataBuffers = mediaReader.getMetadata();
								for(ByteBuffer metaDataBuffer : metaDataBuffers)
								{
									// ByteBuffer.array() gives the whole backing array regardless
									// of position and limit, and throws for buffers without an
									// accessible array; that case is caught below.
									byte[] metaDataBuf = metaDataBuffer.array();
									if (metaDataBuf == null)
										continue;
									
									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.subSequence("", 23 * 57)+deltaTime);
		                            playlistStream.addDataData(metaDataBuf, metaDataBuf.length, deltaTime);
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.concat(74 + 38, "") + e.toString());
								e.printStackTrace();
							}
						}
						metadataPending = false;
					}
		
					// Packet types other than audio, video and the two data types are not sent.
					switch (playPacket.getType())
					{
						case IVHost.CONTENTTYPE_AUDIO:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.subSequence("", 1267 / 250)+deltaTime);
		                    playlistStream.addAudioData(playPacket.getData(), playPacket.getSize(), deltaTime);
							break;
						case IVHost.CONTENTTYPE_VIDEO:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.concat(16 - 61, "")+(FLVUtils.isVideoKeyFrame(playPacket)?"":"")+""+deltaTime);
		                    playlistStream.addVideoData(playPacket.getData(), playPacket.getSize(), deltaTime);
							break;
						case IVHost.CONTENTTYPE_DATA3:
						case IVHost.CONTENTTYPE_DATA:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.concat(17 + 107, "")+deltaTime);
		                    playlistStream.addDataData(playPacket.getData(), playPacket.getSize(), deltaTime);
							break;
					}
				}
			}
			else
			{
				// A reader that is not open makes play return false.
				isHitEnd = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.subSequence("", 15 * 47) + e.toString());
			e.printStackTrace();
		}

		return isHitEnd;
	}

	/**
	 * Closes and drops the reader; failures are logged, not thrown.
	 */
	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.concat(53 + 70, "") + e.toString());
		}
	}

	public long getDuration()
	{
		return this.duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.startTimeMillis = realTimeStartTime;
	}
}
