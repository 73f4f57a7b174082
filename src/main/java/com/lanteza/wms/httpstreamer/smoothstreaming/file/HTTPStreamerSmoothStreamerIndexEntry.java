/*
 * Describes one track source in a Smooth Streaming index and reads fragments from it. Each entry
 * records a stream name, extension, bitrate labels and playback window, plus media info and
 * fragment maps that other classes fill in. open() builds a disconnected stream, finds a media
 * reader for the extension and hands this entry to it. getAudioFragment and getVideoFragment then
 * ask that reader for data by timecode, and close() releases the reader. isOpen() reports true
 * only between a successful open() and close().
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry 
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	/**
	 * Default entry type; the playlist index overwrites it with the rendition's content type.
	 */
	protected int entryType = 9;

	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected SortedMap videoFrags = null;
	protected SortedMap audioFrags = null;
	/**
	 * The reader returned by the factory; close() closes this one, because mediaReader is only a
	 * typed view of the same object.
	 */
	protected IMediaReader baseReader = null;
	protected IMediaStream stream = null;
	/**
	 * Non-null only when the factory returned a Smooth Streaming reader and open() has set it up;
	 * every fragment call and isOpen() test this field.
	 */
	protected IMediaReaderSmoothStreamer mediaReader = null;
	protected int index = 0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	
	protected long playStart = 0;
	/**
	 * Default play window: start 0 and duration -1, until an index copies its own window or a
	 * rendition's window in through the setters.
	 */
	protected long playDuration = -1;
	
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}
	
	/**
	 * Two entries match when both the name and the extension are equal. A null name or extension
	 * on this entry gives false, and the entry passed in must not be null, because its fields are
	 * dereferenced.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if (streamName == null)
			return false;
		
		if (streamExt == null)
			return false;
		
		if (streamName.equals(entry.streamName) && streamExt.equals(entry.streamExt))
			return true;
		
		return false;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}
	
	public IMediaReaderSmoothStreamer getMediaReader()
	{
		return mediaReader;
	}

	public void setMediaReader(IMediaReaderSmoothStreamer mediaReader)
	{
		this.mediaReader = mediaReader;
	}

	public SortedMap getVideoFrags() 
	{
		return videoFrags;
	}

	public void setVideoFrags(SortedMap videoFrags) 
	{
		this.videoFrags = videoFrags;
	}

	public SortedMap getAudioFrags() 
	{
		return audioFrags;
	}

	public void setAudioFrags(SortedMap audioFrags) 
	{
		this.audioFrags = audioFrags;
	}

	/**
	 * Errors from closing the reader are swallowed so both reader fields are still cleared,
	 * leaving isOpen() false afterwards.
	 */
	public void close()
	{
		try
		{
			if (baseReader != null)
			{
				try
				{
					baseReader.close();
				}
				catch (Exception e) {}
			}
			baseReader = null;
			mediaReader = null;
		}
		catch (Exception e)
		{
			// Logs under the index base class's logger, not this class's.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(FileChunk.concat(27 - -29,"") + e.toString());
			e.printStackTrace();
		}		
	}

	public boolean isOpen()
	{
		return (mediaReader != null);
	}
	
	/**
	 * If the lookup or setup fails, either through an exception or because the reader is not a
	 * Smooth Streaming reader, the error is logged and mediaReader stays null, so later fragment
	 * calls return null.
	 */
	public void open(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, int smoothStreamingMajorVersion, int smoothStreamingMinorVersion)
	{
		try
		{
			String streamName = getStreamName();
			String streamExt = getStreamExt();
			MediaStreamMap streamMap = appInstance.getStreams();
			// A disconnected stream is created only to carry the name, extension and session into
			// the reader factory and the reader's init.
			stream = new MediaStreamDisconnected();
			stream.init(streamMap, 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
			stream.setHTTPStreamerSession(httpStreamerSession);
			
			// The reader is looked up by the stream extension with a fixed suffix appended, so
			// each extension maps to its own registered reader.
			String mediaReaderName = this.streamExt + FileChunk.concat(43 * 43,"");
			baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), mediaReaderName);
			// A reader of any other type is kept in baseReader for close() but never used for
			// fragments.
			if (baseReader != null && baseReader instanceof IMediaReaderSmoothStreamer)
			{
				String storageDir = appInstance.getStreamStoragePath(); 
				mediaReader = (IMediaReaderSmoothStreamer)baseReader;
				// The flags and version numbers are set before init and open so the reader knows
				// which tracks and which format version to produce when it opens the file.
				mediaReader.setSmoothVideo(isVideo);
				mediaReader.setSmoothAudio(isAudio);
				mediaReader.setSmoothStreamingMediaMajorVersion(smoothStreamingMajorVersion);
				mediaReader.setSmoothStreamingMediaMinorVersion(smoothStreamingMinorVersion);
				mediaReader.setHttpStreamerSession(httpStreamerSession);
				mediaReader.init(appInstance, stream, mediaReaderName, storageDir, streamName);
				mediaReader.open(storageDir, streamName);
				// Registering this entry last lets the reader fill this entry's state from a file
				// that is already open.
				mediaReader.indexEntry(this);
			}
			
			// Without a usable reader, the entry is marked as carrying neither track.
			if (mediaReader == null)
			{
				setVideo(false);
				setAudio(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(FileChunk.concat(62 - -30,"") + e.toString());
			e.printStackTrace();
		}		
	}
	
	// Keeps only the first box (the moof) of the first fragment, without the mdat that follows it
	private final PacketFragmentList trimFirstFragment(PacketFragmentList fragmentList)
	{
		PacketFragmentList updatedFragList = new PacketFragmentList();
				
		List<IPacketFragment> fragments = fragmentList.getFragments();
		// An empty list, or a first fragment of 8 bytes or fewer, gives an empty list, and every
		// fragment after the first is dropped.
		if (fragments.size() > 0)
		{
			IPacketFragment fragment = fragments.get(0);
			if (fragment.getLen() > 8)
				updatedFragList.addPacketFragment(new PacketFragment(fragment.getBuffer(), fragment.getOffset(), BufferUtils.byteArrayToInt(fragment.getBuffer(), fragment.getOffset(), 4)));
		}
		return updatedFragList;
	}
	
	/**
	 * Returns null when the entry is not open or the reader has nothing for this timecode;
	 * trimming applies only to a non-null result.
	 */
	public PacketFragmentList getAudioFragment(long timecode, boolean trimFirstBoxHeader)
	{
		PacketFragmentList fragmentList = null;
		
		if (mediaReader != null)
		{
			fragmentList = mediaReader.getAudioFragment(this, timecode);
			if (trimFirstBoxHeader && fragmentList != null)
			{
				fragmentList = trimFirstFragment(fragmentList);
			}
		}
		
		return fragmentList;
	}
	
	/**
	 * Same path as getAudioFragment, but through the reader's video lookup.
	 */
	public PacketFragmentList getVideoFragment(long timecode, boolean trimFirstBoxHeader)
	{
		PacketFragmentList fragmentList = null;
		
		if (mediaReader != null)
		{
			fragmentList = mediaReader.getVideoFragment(this, timecode);
			if (trimFirstBoxHeader && fragmentList != null)
			{
				fragmentList = trimFirstFragment(fragmentList);
			}
		}
		
		return fragmentList;
	}
	
	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so callers only need to test for null.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if (playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}
	
	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

}
