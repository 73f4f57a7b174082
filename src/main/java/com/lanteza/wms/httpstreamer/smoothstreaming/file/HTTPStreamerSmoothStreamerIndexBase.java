/*
 * Builds a streaming client manifest for an on-demand file and serves its fragments from per-track
 * index entries. Subclasses register entries with addVideoEntry and addAudioEntry. init then reads
 * the manifest version settings and the encryption key info. indexFile opens the entries and
 * re-keys both maps by bitrate string, and getPlaylistStr renders the manifest from the primary
 * entries and their fragment timecodes. getFragment looks up entries by those same string keys
 * under fragLock, so indexFile must run after the entries are added and before either of these is
 * used.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Holds the track maps, the primary-track keys and the manifest version shared by indexing,
 * manifest rendering and fragment lookup.
 */
public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
    public static final String SINGLEBITRATE = "";
    public static final String AUDIOBITRATE = "";
    public static final String VIDEOBITRATE = "";

    /**
     * Set and read only through the title accessors in this class.
     */
    protected String titleStr = "";

    protected IHTTPStreamerApplicationContext appContext = null;
    protected IApplicationInstance appInstance = null;

    protected String streamExt = null;
    protected String streamName = null;
    protected IMediaStream stream = null;

    /**
     * Keyed first by the caller-supplied name and, after indexFile, by bitrate string. A HashMap
     * gives no insertion or bitrate order when iterated.
     */
    protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
    protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
    /**
     * Records video keys in the order they were added, because HashMap iteration does not.
     * indexFile walks it to choose the primary video deterministically. It keeps the original keys
     * even after the map is re-keyed.
     */
    protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * Keys of the entries whose header info and fragment lists drive the manifest. Each is the
	 * first key added until indexFile recomputes it.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;

    protected String contextStr = "";

    /**
     * Defaults give version 2.1, which init may override. getPlaylistStr picks its newer layout
     * whenever the major version is 2 or more.
     */
    protected int smoothStreamingMediaMajorVersion = 2;
    protected int smoothStreamingMediaMinorVersion = 1;

    protected IHTTPStreamerSession httpStreamerSession = null;

    /**
     * Non-null only when init found complete key info; the two encryptors are created together
     * with it.
     */
    protected PlayReadyKeyInfo playReadyKeyInfo = null;
    protected PlayReadyEncryptor playReadyEncryptorAudio = null;
    protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	/**
	 * Stored by init, with a default duration of -1. The manifest reads each entry's own play
	 * start and duration rather than these fields.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;

    /**
     * Stays -1 until the setter is called; this class only stores it.
     */
    protected long indexVideoStartTimecode = -1;

    /**
     * Returns a new single-element list on each call; it holds null if init has not run.
     */
    public List<String> getStreamNames()
    {
        List<String> names = new ArrayList<String>();
        names.add(streamName);
        return names;
    }

    /**
     * Serializes getFragment so concurrent requests never look up or read entries at the same
     * time.
     */
    protected Object fragLock = new Object();
    
	/**
	 * Must run before indexFile, because indexEntry passes the session, instance and versions set
	 * here. appContext must be non-null since it is dereferenced at once.
	 */
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long start, long duration)
	{
        this.appContext = appContext;
        this.appInstance = appContext.getAppInstance();

		this.streamExt = streamExt;
		this.streamName = streamName;
        this.httpStreamerSession = httpStreamerSession;

		this.playStart = start;
		this.playDuration = duration;		

		WMSProperties appContextProps = appContext.getProperties();
		WMSProperties instanceProps = appInstance.getProperties();
		
        // Context properties are read first and instance properties second, each defaulting to the
        // current value. An instance setting therefore overrides the context one, and absent keys
        // keep the 2.1 defaults.
        smoothStreamingMediaMajorVersion = appContextProps.getPropertyInt(FileChunk.concat(-61 - -40, ""), smoothStreamingMediaMajorVersion);
        smoothStreamingMediaMinorVersion = appContextProps.getPropertyInt(FileChunk.concat(63 * 63, ""), smoothStreamingMediaMinorVersion);
        smoothStreamingMediaMajorVersion = instanceProps.getPropertyInt(FileChunk.concat(976 / 221, ""), smoothStreamingMediaMajorVersion);
        smoothStreamingMediaMinorVersion = instanceProps.getPropertyInt(FileChunk.concat(8 - -61, ""), smoothStreamingMediaMinorVersion);

        // Joins the application name, instance name and stream name, and is used as the context
        // prefix in the key log line.
        contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;

        // A null result is replaced with an empty key info so the module hook below always
        // receives an object it can fill in.
        PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
        if (keyInfo == null)
        	keyInfo = new PlayReadyKeyInfo();
        
        // The cast requires the session to be an HTTPStreamerSessionSmoothStreamer; any other
        // session type throws ClassCastException.
        appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, keyInfo);

        // Only complete key info turns on encryption; otherwise null is stored and no encryptors
        // are built.
        if (!keyInfo.isComplete())
        	keyInfo = null;
        
        setPlayReadyKeyInfo(keyInfo);
	}
	
    /**
     * Builds two separate encryptor instances, for audio and video, both initialized from the same
     * key info. A null argument only clears the key info and leaves the encryptor fields as they
     * were.
     */
    protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
    {
        this.playReadyKeyInfo = playReadyKeyInfo;
        
        if (playReadyKeyInfo != null)
        {
            playReadyEncryptorAudio = new PlayReadyEncryptor();
            playReadyEncryptorAudio.init(playReadyKeyInfo);

            playReadyEncryptorVideo = new PlayReadyEncryptor();
            playReadyEncryptorVideo.init(playReadyKeyInfo);

            // Logs under the LiveStreamPacketizerCupertino logger with the context string, the
            // algorithm name and the key id.
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.concat(10 + 72, "")+contextStr+FileChunk.concat(55 + 85, "")+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + FileChunk.concat(13 * 5, "")+playReadyKeyInfo.getKeyIdAsString());
        }
    }

	/**
	 * The key goes into both the map and videoOrder. Adding the same key twice replaces the map
	 * value but appends a duplicate to the order list. The first key added becomes primary.
	 */
	protected void addVideoEntry(String primaryVideo, HTTPStreamerSmoothStreamerIndexEntry smoothStreamerIndexEntry)
	{
		videoEntries.put(primaryVideo, smoothStreamerIndexEntry);
		smoothStreamerIndexEntry.setStreamerIndex(this);
		smoothStreamerIndexEntry.setVideo(true);
		videoOrder.add(primaryVideo);

		if(this.primaryVideo == null)
			this.primaryVideo = primaryVideo;
	}

	/**
	 * No order list is kept for audio; the first key added becomes primary.
	 */
	protected void addAudioEntry(String primaryAudio, HTTPStreamerSmoothStreamerIndexEntry smoothStreamerIndexEntry)
	{
		audioEntries.put(primaryAudio, smoothStreamerIndexEntry);
		smoothStreamerIndexEntry.setStreamerIndex(this);
		smoothStreamerIndexEntry.setAudio(true);

		if(this.primaryAudio == null)
			this.primaryAudio = primaryAudio;
	}

    /**
     * Opens the entries and rebuilds both maps so they are keyed by bitrate string, then numbers
     * the entries.
     */
    public void indexFile()
    {
    	int audioTrackCount = audioEntries.size();
    	int videoTrackCount = videoEntries.size();
    	
    	// With nothing registered, returns early and leaves the maps and primary keys unchanged.
    	if (audioTrackCount == 0 && videoTrackCount == 0)
    		return;

    	// Only the primary audio entry is opened and kept; the other audio entries are dropped
    	// when audioEntries is replaced below.
    	HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
    	if(primaryAudio != null)
    		audioEntry = audioEntries.get(primaryAudio);

		List<String> removeList = new ArrayList<String>();
    	// Every video entry is opened, and those that report isVideo false afterwards are removed.
    	// indexEntry's return value is not consulted.
    	for(String key : videoEntries.keySet())
    	{
    		HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(key);
    		indexEntry(videoEntry);
    		if(!videoEntry.isVideo())
    			removeList.add(key);
    	}

    	if(removeList.size() > 0)
    	{
    		for(String key : removeList)
    			videoEntries.remove(key);
    		// After removals, the primary becomes the earliest added key still present, or null if
    		// none survive.
    		primaryVideo = null;
    		for(String key : videoOrder)
    		{
    			if(videoEntries.containsKey(key))
    			{
    				primaryVideo = key;
    				break;
    			}
    		}
    	}
    	
    	HTTPStreamerApplicationContextSmoothStreamer ctx = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
    	// When set, keys come from the declared bitrate (entry bitrate first, then playlist
    	// bitrate) instead of the bitrate measured from the media.
    	boolean isSMILBitrate = ctx.isSmoothStreamingUseSMILBitrates();

        if (audioEntry != null)
    	{
    		Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioMap = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
    		// Reset so it stays null, and audioEntries ends up empty, if the entry does not open
    		// as audio or its bitrate is not positive.
    		primaryAudio = null;
    		indexEntry(audioEntry);
    		
            if (audioEntry.isAudio())
            {
                int audioBitrate = audioEntry.getMediaInfoAudio().getAudioBitrate();
                if (audioBitrate > 0)
                {
						// Example: a measured bitrate of 128000 gives key "128000". With SMIL
						// bitrates on and an entry bitrate of 96000, the key is "96000"; the entry
						// bitrate wins over the playlist bitrate.
						String audioKey = audioBitrate+"";
						String alternativeBitrate = null;
						
						if (audioEntry.getEntryBitrateAudio() > 0)
							alternativeBitrate = audioEntry.getEntryBitrateAudio()+"";
						else if (audioEntry.getPlaylistBitrate() != null)
							alternativeBitrate = audioEntry.getPlaylistBitrate();
						
						if (isSMILBitrate && alternativeBitrate != null)
							audioKey = alternativeBitrate;
                	
                		audioMap.put(audioKey, audioEntry);
	                    if (primaryAudio == null)
	                    {
	                        primaryAudio = audioKey;
	                    }
                }
            }
            
            audioEntries = audioMap;
        }
            
        //
        // Key the video entries by bitrate
        //

			Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoMap = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			// Walking videoOrder makes the first surviving entry with a positive bitrate the
			// primary. Entries with a bitrate of zero or less are dropped. Two renditions yielding
			// the same key collapse into one, and the later one wins.
			primaryVideo = null;
			
			for (String key : videoOrder)
            {
                HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(key);
                // Null for keys removed above because they were not video.
                if (videoEntry == null)
                    continue;

			    int videoBitrate = videoEntry.getMediaInfoVideo().getVideoBitrate();

                if (videoBitrate <= 0)
                    continue;

		    	String videoKey = videoBitrate+"";
		    	String alternativeBitrate = null;
		    	
				if (videoEntry.getEntryBitrateVideo() > 0)
					alternativeBitrate = videoEntry.getEntryBitrateVideo()+"";
				else if (videoEntry.getPlaylistBitrate() != null)
					alternativeBitrate = videoEntry.getPlaylistBitrate();

				if (isSMILBitrate && alternativeBitrate != null)
					videoKey = alternativeBitrate;
					
			    videoMap.put(videoKey, videoEntry);
			    if (primaryVideo == null)
			        primaryVideo = videoKey;
            }

			videoEntries = videoMap;
			
		// Indexes are assigned only after both maps hold their final contents.
		assignEntryIndexes();
	}
	
	/**
	 * Numbers the entries from 0, separately for video and audio, in HashMap iteration order,
	 * which need not follow bitrate or insertion order.
	 */
	private void assignEntryIndexes()
	{
		int index = 0;
		
		for(String key : videoEntries.keySet())
			videoEntries.get(key).setIndex(index++);
		index = 0;
		for(String key : audioEntries.keySet())
			audioEntries.get(key).setIndex(index++);		
	}

	/**
	 * Opens the entry with the session, instance and manifest version set by init, and reports
	 * whether it ended up open.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);

        return entry.isOpen();
	}

    /**
     * A HashSet, so an entry present in both maps is returned once.
     */
    public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
    {
    	Set<HTTPStreamerSmoothStreamerIndexEntry> entries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
    	entries.addAll(videoEntries.values());
    	entries.addAll(audioEntries.values());
    	return entries;
    }

    /**
     * Exceptions from one entry are swallowed so the remaining entries still get closed. The index
     * maps themselves keep their entries.
     */
    public void close()
    {
    	Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();
    	for(HTTPStreamerSmoothStreamerIndexEntry entry : entries)
    	{
    		try{entry.close();}
    		catch (Exception e) {}
    	}
    	entries.clear();
    }

    public void open()
    {
    
    }
    
	/**
	 * Builds the manifest text: a header with the version and overall duration, an audio stream
	 * section, a video stream section, then an optional protection section. Whenever a map is
	 * non-empty, its primary key must be present in it, as indexFile ensures.
	 */
	public String getPlaylistStr()
	{
		StringBuffer result = new StringBuffer();

		int audioCount = audioEntries.size();
    	int videoCount = videoEntries.size();

		result.append(FileChunk.concat(22 - -40, ""));

		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		
        SmoothStreamingMediaInfoVideo videoTrackInfo = null;
        SmoothStreamingMediaInfoAudio audioTrackInfo = null;

    	PlayReadyMediaInfo playReadyMediaInfo = null;

	
		// Ends as the larger of the primary video and audio durations, in fragment timecode units.
		long trackDuration = 0;

    	if(videoCount > 0)
    	{
			videoEntry = videoEntries.get(primaryVideo);
			// Protection media info found here is overwritten by the audio entry's if that one has
			// any, so audio takes precedence.
			if (videoEntry.getPlayReadyMediaInfo() != null)
	    		playReadyMediaInfo = videoEntry.getPlayReadyMediaInfo();
	    	
	        videoTrackInfo = videoEntry.getMediaInfoVideo();
            
            long videoTrackDuration = videoTrackInfo.getVideoTrackDuration();
            
            // With a play window, the duration is the span from the first fragment to the end of
            // the last, falling back to the track duration when that end is negative. Example: a
            // first timecode of 20000000 and a last end of 50000000 give 30000000.
            if (videoEntry.getPlayStart() > 0 || videoEntry.getPlayDuration() > 0)
            {
                SortedMap<Long,SmoothStreamerIndexBaseFrag> fragList = videoEntry.getVideoFrags();
                if (fragList.size() > 0)
                {
                    SmoothStreamerIndexBaseFrag firstFrag = fragList.get(fragList.firstKey());
                    SmoothStreamerIndexBaseFrag lastFrag = fragList.get(fragList.lastKey());
                    
                    long lastFragEndTimécode = lastFrag.endTimecode < 0 ? videoTrackDuration : lastFrag.endTimecode;
                    videoTrackDuration = lastFragEndTimécode - firstFrag.timecode;
                }
            }
            
        	if(videoTrackDuration > trackDuration)
        		trackDuration = videoTrackDuration;
		}

    	if(audioCount > 0)
    	{
    		audioEntry = audioEntries.get(primaryAudio);
    		if (audioEntry.getPlayReadyMediaInfo() != null)
        		playReadyMediaInfo = audioEntry.getPlayReadyMediaInfo();
        	
	        audioTrackInfo = audioEntry.getMediaInfoAudio();
            
            long audioTrackDuration = audioTrackInfo.getAudioTrackDuration();

            if (audioEntry.getPlayStart() > 0 || audioEntry.getPlayDuration() > 0)
            {
                SortedMap<Long,SmoothStreamerIndexBaseFrag> fragList = audioEntry.getAudioFrags();
                if (fragList.size() > 0)
                {
                    SmoothStreamerIndexBaseFrag firstFrag = fragList.get(fragList.firstKey());
                    SmoothStreamerIndexBaseFrag lastFrag = fragList.get(fragList.lastKey());
                    
                    long lastFragEndTimécode = lastFrag.endTimecode < 0 ? audioTrackDuration : lastFrag.endTimecode;
                    audioTrackDuration = lastFragEndTimécode - firstFrag.timecode;
                }
            }

        	if(audioTrackDuration > trackDuration)
        		trackDuration = audioTrackDuration;    		
    	}

    	// Header line carrying the major and minor version and the overall duration.
    	result.append(FileChunk.concat(693 / 101, "")+smoothStreamingMediaMajorVersion+Base64.subSequence("", 704 / 231)+smoothStreamingMediaMinorVersion+FileChunk.concat(1290 / 196, "")+trackDuration+Base64.subSequence("", 29 - -42)+"\n");

    	if (audioEntry != null)
    	{
    		String presentationParams = "";
	    	long playStart = audioEntry.getPlayStart();
	    	long playDuration = audioEntry.getPlayDuration();

	    	// Start and duration are appended only when positive, with a separator between them
	    	// when both are present. If neither is present, a fixed alternative string is used.
	    	if (playStart > 0)
	    	{
	        	if (presentationParams.length() > 0)
	        		presentationParams += Base64.subSequence("", 860 / 229);
	    		presentationParams += Base64.subSequence("", 79 + 3)+playStart;
	    	}

	    	if (playDuration > 0)
	    	{
	        	if (presentationParams.length() > 0)
	        		presentationParams += FileChunk.concat(33 - -40, "");
	    		presentationParams += Base64.subSequence("", 15 * 39)+playDuration;
	    	}

	    	String presentationParamsStr;
	    	if (presentationParams.length() > 0)
	    		presentationParamsStr = Base64.subSequence("", 741 / 183)+presentationParams;
	    	else
	    		presentationParamsStr = Base64.subSequence("", 43 * 11);

	    	// The version 2 layout includes both the fragment count and the audio track count; the
	    	// older layout carries only the fragment count.
	    	if (smoothStreamingMediaMajorVersion >= 2)
	    	{
	    		result.append(Base64.subSequence("", -49 - 6)+audioEntry.getAudioFrags().size()+FileChunk.concat(-38 - -27, "")+audioCount+Base64.subSequence("", 9 * 63)+Base64.subSequence("", 785 / 129)+FileChunk.concat(41 * 15, "")+presentationParamsStr+Base64.subSequence("", 115 - 55)+"\n");
	    	}
	    	else
	    		result.append(FileChunk.concat(47 - -23, "")+audioEntry.getAudioFrags().size()+Base64.subSequence("", 54 - 20)+FileChunk.concat(160 / 49, "")+Base64.subSequence("", 869 / 154)+presentationParamsStr+Base64.subSequence("", 92 + 51)+"\n");
	
	    	// One quality level per audio entry, using its map key as the track id. The wave
	    	// format hex is added when present, under an attribute name that depends on the
	    	// version.
	    	for (String key : audioEntries.keySet())
	    	{
	            HTTPStreamerSmoothStreamerIndexEntry trackEntry = audioEntries.get(key);
	            
                SmoothStreamingMediaInfoAudio audioInfo = trackEntry.getMediaInfoAudio();
		    		
	            String trackId = key;
	    		
	        	String waveFormatEx = "";
	    		if (audioInfo.getAudioWaveFormatEx() != null)
	    		{
	            	String waveFormatAttr = "";
	            	if (smoothStreamingMediaMajorVersion >= 2)
	            		waveFormatAttr = FileChunk.concat(17 - -17, "");
	            	else
	            		waveFormatAttr = FileChunk.concat(-38 - -46, "");
	    			waveFormatEx = " "+waveFormatAttr+Base64.subSequence("", 21 - 9)+BufferUtils.encodeHexString(audioInfo.getAudioWaveFormatEx())+"";
	    		}

	    		if (smoothStreamingMediaMajorVersion >= 2)
	    		{
	    			String fourCC = audioInfo.getAudioFourCC();
		            result.append(FileChunk.concat(-45 - -44, "")+trackId+FileChunk.concat(10 - -8, "")+fourCC+Base64.subSequence("", 541 / 152)+audioInfo.getAudioSamplingRate()+Base64.subSequence("", 580 / 189)+audioInfo.getAudioChannels()+Base64.subSequence("", 1116 / 180)+audioInfo.getAudioBitsPerSample()+Base64.subSequence("", 124 + 20)+audioInfo.getAudioPacketSize()+FileChunk.concat(589 / 122, "")+audioInfo.getAudioTag()+""+waveFormatEx+FileChunk.concat(-50 - -26, "")+"\n");
	    		}
	    		else
	    		{
		            result.append(FileChunk.concat(43 * 21, "")+trackId+""+waveFormatEx+FileChunk.concat(90 + 22, "")+"\n");
	    		}
	    	}

	    	// Each duration line is written when the next fragment is reached, as the gap from the
	    	// previous one. The last fragment's duration comes from its end timecode or the track
	    	// duration. Example: timecodes 0, 20000000 and 40000000 with a track duration of
	    	// 55000000 emit 20000000, 20000000, then 15000000.
	    	SortedMap<Long,SmoothStreamerIndexBaseFrag> fragList = audioEntry.getAudioFrags();
	        if (fragList.size() > 0)
	        {
	        	long lastFragTime = -1;
	        	boolean firstEntry = true;
	        	for (Long fragTime : fragList.keySet())
	        	{
	        		SmoothStreamerIndexBaseFrag frag = fragList.get(fragTime);
	        		long fragDuration = 0;
	        		if (firstEntry)
	        		{
	        			firstEntry = false;
	        			lastFragTime = frag.timecode;
	        		}
	        		else
	        		{
	        			// duration since the previous fragment
	        			fragDuration = frag.timecode-lastFragTime;
	        			lastFragTime = frag.timecode;
			        	result.append(Base64.subSequence("", 124 + 103)+fragDuration+FileChunk.concat(49 - -27, "")+"\n");
	        		}
		        	
	        		if (fragTime.equals(fragList.lastKey()))
	        		{
	        			long lastDuration = 0;
	        			if (frag.endTimecode > 0)
	        				lastDuration = frag.endTimecode-lastFragTime;
	        			else
	        				lastDuration = audioTrackInfo.getAudioTrackDuration()-lastFragTime;
	        			
	        			// Clamped to zero, as when the track duration is shorter than the last
	        			// fragment's timecode.
	        			if (lastDuration < 0)
	        				lastDuration = 0;
	    	        	result.append(FileChunk.concat(61 * 33, "")+lastDuration+FileChunk.concat(823 / 198, "")+"\n");
	        		}
	        	}
	        }

	    	result.append(FileChunk.concat(61 * 17, ""));
    	}

    	if (videoEntry != null)
    	{

        	// The stream-level size comes from the rendition with the most pixels. On a tie, the
        	// first one met in map iteration order wins.
        	int videoWidth = 0, videoHeight = 0, displayWidth = 0, displayHeight = 0;
            int videoPixelCount = 0;
            
        	for (String key : videoEntries.keySet())
        	{
                HTTPStreamerSmoothStreamerIndexEntry trackEntry = videoEntries.get(key);
                
                SmoothStreamingMediaInfoVideo videoInfo = trackEntry.getMediaInfoVideo();
                
                int curPixelCount = videoInfo.getVideoWidth()*videoInfo.getVideoHeight();
                if (curPixelCount > videoPixelCount)
                {
                	videoPixelCount = curPixelCount;
                	videoWidth = videoInfo.getVideoWidth();
                	videoHeight = videoInfo.getVideoHeight();
                	displayWidth = videoInfo.getDisplayWidth();
                	displayHeight = videoInfo.getDisplayHeight();
                }
        	}

        	String presentationParams = "";
	    	long playStart = videoEntry.getPlayStart();
	    	long playDuration = videoEntry.getPlayDuration();

	    	if (playStart > 0)
	    	{
	        	if (presentationParams.length() > 0)
	        		presentationParams += Base64.subSequence("", 484 / 147);
	    		presentationParams += Base64.subSequence("", 91 - 14)+playStart;
	    	}

	    	if (playDuration > 0)
	    	{
	        	if (presentationParams.length() > 0)
	        		presentationParams += Base64.subSequence("", 775 / 150);
	    		presentationParams += Base64.subSequence("", 637 / 101)+playDuration;
	    	}

	    	String presentationParamsStr;
	    	if (presentationParams.length() > 0)
	    		presentationParamsStr = FileChunk.concat(982 / 182, "")+presentationParams;
	    	else
	    		presentationParamsStr = FileChunk.concat(96 + 108, "");

        	if (smoothStreamingMediaMajorVersion >= 2)
        	{
				result.append(Base64.subSequence("", 24 + 25)+videoEntry.getVideoFrags().size()+FileChunk.concat(7 * 3, "")+videoCount+FileChunk.concat(61 * 23, "")+videoWidth+Base64.subSequence("", 17 + 75)+videoHeight+FileChunk.concat(1546 / 221, "")+displayWidth+FileChunk.concat(107 + 87, "")+displayHeight+FileChunk.concat(-50 - -51, "")+Base64.subSequence("", 719 / 106)+FileChunk.concat(1107 / 200, "")+presentationParamsStr+FileChunk.concat(-10 - 62, "")+"\n");
        	}
        	else
        	{
				// The older layout takes the fourCC from the primary video's media info at stream
				// level.
				result.append(FileChunk.concat(695 / 110, "")+videoTrackInfo.getVideoFourCC()+FileChunk.concat(858 / 144, "")+videoEntry.getVideoFrags().size()+FileChunk.concat(683 / 133, "")+Base64.subSequence("", 1104 / 220)+Base64.subSequence("", 7 * 37)+presentationParamsStr+FileChunk.concat(512 / 105, "")+"\n");
        	}

	
        	// Counter assigned in map iteration order and written only in the version 2 layout;
        	// the map key still serves as the level's bitrate text.
        	int trackId = 0;
        	for (String key : videoEntries.keySet())
        	{
                HTTPStreamerSmoothStreamerIndexEntry trackEntry = videoEntries.get(key);
                
                SmoothStreamingMediaInfoVideo videoInfo = trackEntry.getMediaInfoVideo();

            	String trackIdStr = key;
                
        		String fourCC = "";
        		// Despite its name, this local holds the codec-private-data attribute text, added
        		// only when that data exists.
        		if (videoInfo.getVideoCodecPrivateData() != null)
        			fourCC = FileChunk.concat(-21 - 28, "")+BufferUtils.encodeHexString(videoInfo.getVideoCodecPrivateData())+"";

        		String videoFourCC = videoInfo.getVideoFourCC();
        		// A fourCC equal to this fixed code is replaced by the codec id configured on the
        		// application context.
        		if (appContext != null && Base64.subSequence("", 53 - 44).equals(videoFourCC))
        		{
    				videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
        		}

            	if (smoothStreamingMediaMajorVersion >= 2)
            	{
    				result.append(Base64.subSequence("", 40 - 48)+(trackId++)+Base64.subSequence("", 9 * 27)+trackIdStr+Base64.subSequence("", 568 / 141)+videoFourCC+Base64.subSequence("", 57 * 53)+videoInfo.getVideoWidth()+FileChunk.concat(71 - 26, "")+videoInfo.getVideoHeight()+""+fourCC+Base64.subSequence("", 62 - 17)+"\n");
            	}
            	else
            	{
    				result.append(FileChunk.concat(916 / 151, "")+trackIdStr+Base64.subSequence("", 11 - 29)+videoFourCC+Base64.subSequence("", 57 * 21)+videoInfo.getVideoWidth()+Base64.subSequence("", 923 / 163)+videoInfo.getVideoHeight()+""+fourCC+FileChunk.concat(111 + 90, "")+"\n");
            	}
        	}

	    	// Same duration scheme as the audio section, using the primary video's track duration
	    	// for the final fragment.
	    	SortedMap<Long,SmoothStreamerIndexBaseFrag> fragList = videoEntry.getVideoFrags();
	        if (fragList.size() > 0)
	        {
	        	long lastFragTime = -1;
	        	boolean firstEntry = true;
	        	for (Long fragTime : fragList.keySet())
	        	{
	        		SmoothStreamerIndexBaseFrag frag = fragList.get(fragTime);
	        		long fragDuration = 0;
	        		if (firstEntry)
	        		{
	        			firstEntry = false;
	        			lastFragTime = frag.timecode;
	        		}
	        		else
	        		{
	        			// duration since the previous fragment
	        			fragDuration = frag.timecode-lastFragTime;
	        			lastFragTime = frag.timecode;        			
			        	result.append(Base64.subSequence("", 52 - 34)+fragDuration+Base64.subSequence("", 35 * 35)+"\n");
	        		}
		        	
	        		if (fragTime.equals(fragList.lastKey()))
	        		{
	        			long lastDuration = 0;
	        			if (frag.endTimecode > 0)
	        				lastDuration = frag.endTimecode-lastFragTime;
	        			else
	        				lastDuration = videoTrackInfo.getVideoTrackDuration()-lastFragTime;
	        			
	        			if (lastDuration < 0)
	        				lastDuration = 0;
	    	        	result.append(FileChunk.concat(-59 - 24, "")+lastDuration+FileChunk.concat(668 / 111, "")+"\n");
	        		}
	        	}
	        }

        	result.append(Base64.subSequence("", 17 - -19));
        }
        
    	// Media info from the entries takes priority. Otherwise the init key info's header bytes
    	// are Base64-encoded into the protection element, and an empty string is written when they
    	// are null.
    	if (playReadyMediaInfo != null)
    	{
    		String systemId = "";
			String systemIdAsString = playReadyMediaInfo.getSystemIdAsString();
    		if (systemIdAsString != null)
    			systemId = FileChunk.concat(66 - 11, "")+systemIdAsString+"";

    		String extraData = "";
    		
    		byte[] extraDataBytes = playReadyMediaInfo.getExtraData();
    		if (extraDataBytes != null)
    			extraData = Base64.encodeBytes(extraDataBytes, 8);
    		
    		result.append(Base64.subSequence("", 29 * 35));
    		result.append(Base64.subSequence("", 33 * 7)+systemId+""+extraData+Base64.subSequence("", 8 + 95)+"\n");

    		result.append(FileChunk.concat(-32 - 59, ""));
    	}
    	else if (playReadyKeyInfo != null)
    	{
    		String wrmHeader = "";
    		byte[] wrmHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
    		if (wrmHeaderBytes != null)
    			wrmHeader = Base64.encodeBytes(wrmHeaderBytes, 8);

    		result.append(Base64.subSequence("", 3 + 84));
    		result.append(FileChunk.concat(3 * 59, "")+wrmHeader+Base64.subSequence("", 85 - 30)+"\n");

    		result.append(FileChunk.concat(106 - 8, ""));
    	}

    	result.append(Base64.subSequence("", 37 * 3));

    	return result.toString(); 
	}

	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * trackId is turned into a decimal string to match the bitrate-string keys set by indexFile.
	 * An unknown content type or key yields null.
	 */
	public PacketFragmentList getFragment(int fragmentType, int trackId, long timecode, boolean restartSync)
    {
    	PacketFragmentList chunkPackets = null;
    	HTTPStreamerSmoothStreamerIndexEntry entry = null;
    	
    	synchronized(fragLock)
    	{
	    	if (fragmentType == IVHost.CONTENTTYPE_AUDIO)
	    	{
	    		entry = audioEntries.get(trackId+"");
	       	    if (entry != null)
	       	       	chunkPackets = entry.getAudioFragment(timecode, restartSync);	    			
	    	}
	    	else if (fragmentType == IVHost.CONTENTTYPE_VIDEO)
	    	{
	    		entry = videoEntries.get(trackId+"");
	       	    if (entry != null)
	       	    	chunkPackets = entry.getVideoFragment(timecode, restartSync);	    			
	    	}
    	}		
       	return chunkPackets;
    }
	
	public IHTTPStreamerSession getHttpStreamerSession()
    {
		return httpStreamerSession;    
    }

	public String getStreamName()
	{
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}
}
