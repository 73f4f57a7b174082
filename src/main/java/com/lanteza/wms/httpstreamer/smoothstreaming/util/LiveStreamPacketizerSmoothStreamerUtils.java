/*
 * Builds a live Smooth Streaming playlist from a parsed media list and loads PlayReady key
 * information for a stream. parseLivePlaylist reads only the first segment of the media list:
 * matching audio renditions set the playlist's audio stream name and bitrate, and each video
 * rendition becomes an entry keyed by its total bitrate as a string. The playlist object is
 * created lazily by whichever rendition first resolves, and that rendition alone sets the
 * playlist-level bitrate and type fields. getEncInfo is independent and returns key info only when
 * a key file exists and parses to complete data.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.List;

/**
 * Has only static members and keeps no state between calls, so each parseLivePlaylist call builds
 * a fresh playlist object.
 */
public class LiveStreamPacketizerSmoothStreamerUtils
{

	public final static String  PROTECTIONHEADER_SYSTEMID="";
	
    /**
     * A complete XML document whose SmoothStreamingMedia root element has no children.
     */
    public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
        + "<SmoothStreamingMedia></SmoothStreamingMedia>";

    public final static String	CRLF_STR				= "\n";

    /**
     * Placeholder tokens written in brace form, kept as literal strings so they can be matched and
     * replaced in text.
     */
    public final static String  PLAYSTARTNAME                   = "{playStartName}";
	public final static String  PLAYDURATIONNAME                = "{playDurationName}";

    public static final String  QUERYSTRPLACHOLDER              = "{query}";
    public static final String  QUERYPRESENTPLACHOLDER          = "{queryPresent}";
    public static final String  SESSIONIDPLACHOLDER             = "{sessionid}";
    public static final String  VIDEOBITRATEPLACHOLDER          = "{videobitrate}";
    public static final String  AUDIOBITRATEPLACHOLDER          = "{audiobitrate}";
    public static final String  QUALITYLEVELSPLACHOLDER         = "{qualitylevels}";

    /**
     * Fixed XML fragments: the declaration line and the closing tags of the StreamIndex and
     * SmoothStreamingMedia elements, each ending in a newline.
     */
    public static final String	XMLHEADER						= "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"; 
    public static final String  STREAMINDEXEND                  = "</StreamIndex>\n";
    public static final String  SMOOTHSTREAMINGMEDIAEND         = "</SmoothStreamingMedia>\n";
    public static final String  QUALITYINDEXPLACHOLDER          = "Index=\"0\"";
    
    /**
     * Returns null in three cases: the key file is absent, parsing yields null, or the parsed info
     * reports itself incomplete; callers therefore need only one null check.
     */
    public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName)
    {
        PlayReadyKeyInfo encInfo = null;
        String keyDirectory = appInstance.getStreamKeyPath();
        // The path is the key directory, a slash, the stream name, then a suffix from
        // Base64.subSequence; for directory "/keys" and stream "cam1" the file name starts
        // "/keys/cam1".
        File keyFile = new File(keyDirectory + "/" +streamName+Base64.subSequence("", 52 + 105));
        // Checking existence first means parseKeyFile is only called on a file that is present.
        if (keyFile.exists())
        {
            encInfo = PlayReadyUtils.parseKeyFile(keyFile, Base64.subSequence("", 25 - 49));
        }
        // Incomplete key info is discarded rather than returned, so callers never receive partial
        // key data.
        if (encInfo != null)
        {
            if (!encInfo.isComplete())
            {
                encInfo = null;
            }
        }
        return encInfo;
    }

    /**
     * Returns null when the media list is missing, has no first segment or no renditions, or when
     * no audio or video rendition resolves through the play-alias lookup.
     */
    public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appContext, String listName, String listDir,
            IHTTPStreamerSession httpSession)
    {
        SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = null;
        IApplicationInstance appInstance = appContext.getAppInstance();
        // Used only in log messages; application "live", instance "_definst_", listDir "smil" and
        // listName "abr" give "live/_definst_/smil:abr".
        String smFullPath = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+listDir+":"+listName;
        try
        {
            MediaList mediaList = MediaListUtils.parseMediaList(appInstance, listName, listDir, httpSession);
            if (mediaList == null)
            {
                // These first three warnings go to the logger of the Cupertino playlist class,
                // while later messages use this class's logger.
                WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.concat(14 - -23, "")+smFullPath+FileChunk.concat(-101 + 107, ""));
            }
            else
            {
                // Only the first segment's renditions are used; any later segments are ignored.
                MediaListSegment mediaListSegment = mediaList.getFirstSegment();
                if (mediaListSegment == null)
                {
                    WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.concat(93 - 2, "")+smFullPath+FileChunk.concat(1104 / 164, ""));
                }
                else
                {
                    List<MediaListRendition> renditionList = mediaListSegment.getRenditions();
                    // An empty rendition list leaves the playlist null.
                    if (renditionList.size() <= 0)
                    {
                    	WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.concat(1312 / 226, "")+smFullPath+Base64.subSequence("", 508 / 95));
                    }
                    else
                    {
                        MediaListRendition audioRendition = null;
                        // audio renditions (type 8) that are not Wowza audio-only streams
                        for (MediaListRendition rendition : renditionList)
                        {
                            // Takes audio renditions but skips those flagged audio-only; when
                            // several qualify, each overwrites the audio name and bitrate, so the
                            // last one wins.
                            if (rendition.getType() == IVHost.CONTENTTYPE_AUDIO && !rendition.isWowzaAudioOnly())
                            {
                            	String streamExtSeparator = Base64.subSequence("", 45 * 31);
                            	String streamName = rendition.getName();
                            	String bitrate = ""+rendition.getBitrateTotal();
    			                // The cast assumes the concrete instance type; a
    			                // ClassCastException lands in the outer catch.
    			                ApplicationInstance appInstanceAPI = (ApplicationInstance)appInstance;
    			                // A rendition whose alias resolves to null is skipped entirely and
    			                // never creates the playlist.
    			                String decodedPlayString = appInstanceAPI.internalResolvePlayAlias(streamName);
    			                if (decodedPlayString != null)
    			                {
    			                	// Splits the resolved play string into a name part and an
    			                	// extension part around the given separator.
    			                	String parts[] = ModuleUtils.decodeStreamExtension(decodedPlayString, streamExtSeparator);
    			    				String streamNamePart = parts[0];
    			    				String streamExtPart = parts[1];
    	                            String queryStr = "";
    		    					int streamExtIndex = streamNamePart.indexOf(Base64.subSequence("", 116 - 10));
    		    					boolean isExtPresent = streamExtIndex >= 0;
    		    					
    		    					// The query text after the first '?' is cut from the name only
    		    					// when the marker above is absent, e.g. "cam1?t=5" becomes
    		    					// "cam1".
    		    					int queryIndex = streamNamePart.indexOf("?");
    		    					if (!isExtPresent && queryIndex >= 0)
    		    					{
    		    						queryStr = streamNamePart.substring(queryIndex+1);
    		    						streamNamePart = streamNamePart.substring(0, queryIndex);
    		    					}
    	                            
                                    boolean isNew = false;
                                    // The playlist is created on first use, so a list with no
                                    // usable rendition returns null rather than an empty playlist.
                                    if (smoothStreamingLivePlaylist == null)
                                    {
                                        isNew = true;
                                        smoothStreamingLivePlaylist = new SmoothStreamingLivePlaylist();
                                    }
                                    
                                    smoothStreamingLivePlaylist.setAudioStreamName(streamNamePart);
                                    smoothStreamingLivePlaylist.setAudioBitrate(bitrate);

                                    // Playlist-level bitrate and type come only from the rendition
                                    // that created the playlist, which is the first resolved audio
                                    // rendition if there is one.
                                    if (isNew)
                                    {
                                    	smoothStreamingLivePlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
                                    	smoothStreamingLivePlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
                                    	smoothStreamingLivePlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
                                    	smoothStreamingLivePlaylist.setEntryType(rendition.getType());
                                    }
                                
                                }
                            }
                        }
                        
                        // video renditions (type 9), one playlist entry per bitrate
                        for (MediaListRendition rendition : renditionList)
                        {
                            // Video renditions each become a separate entry; unlike the audio
                            // loop, no audio-only flag is checked.
                            if (rendition.getType() == IVHost.CONTENTTYPE_VIDEO)
                            {
                            	String streamExtSeparator = FileChunk.concat(-48 - 15, "'.5");
                            	String streamName = rendition.getName();
                            	String bitrate = ""+rendition.getBitrateTotal();
                            	// The numeric bitrate stays 0 when the string does not parse as an
                            	// int; 800000 gives "800000" and then 800000.
                            	int bitrateNum = 0;
                            	try
                            	{
                            		bitrateNum = Integer.parseInt(bitrate);
                            	}
                            	catch(Exception e)
                            	{}
                                String queryStr = "";
	                            
			                    ApplicationInstance appInstanceAPI = (ApplicationInstance)appInstance;
	                            String decodedPlayString = appInstanceAPI.internalResolvePlayAlias(streamName);
	    	                    // Unresolved aliases are skipped, so they add no entry and cannot
	    	                    // create the playlist.
	    	                    if (decodedPlayString != null)
	    	                    {
	    	                    	String parts[] = ModuleUtils.decodeStreamExtension(decodedPlayString, streamExtSeparator);
	    	                        String streamNameResolved = parts[0];
	    	                        String streamExtStr = parts[1];
	    	                        
	    		    				String streamNamePart = streamNameResolved;
	    		    					
	    	                        // Same query-stripping rule as the audio loop, but with a
	    	                        // different marker string.
	    	                        int streamExtIndex = streamNamePart.indexOf(Base64.subSequence(",87", -43 - 31));
	    	                        boolean isExtPresent = streamExtIndex >= 0;

	    	                        int queryIndex = streamNamePart.indexOf("?");
	    	                        if (!isExtPresent && queryIndex >= 0)
	    	                        {
	    	                            queryStr = streamNamePart.substring(queryIndex + 1);
	    	                            streamNamePart = streamNamePart.substring(0, queryIndex);
	    	                        }
	    	                        
                                    boolean isNew = false;	
	                                if (smoothStreamingLivePlaylist == null)
			                        {
			                        	isNew = true;
			                        	smoothStreamingLivePlaylist = new SmoothStreamingLivePlaylist();
			                        }
	                                
	                                // Entries are keyed by the bitrate string, so the first
	                                // rendition at a bitrate wins; a second rendition at 800000 is
	                                // logged and skipped.
	                                if (smoothStreamingLivePlaylist.contains(bitrate))
	                                {
	                                	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.subSequence("", 13 * 49)+smFullPath+FileChunk.concat(53 * 31, "")+bitrate);
	                                    continue;
	                                }
	                                
	                                // Each entry stores the bitrate both as a string and as the
	                                // parsed number, plus the rendition's own total, audio and
	                                // video bitrates and its type.
	                                SmoothStreamingLivePlaylistEntry smoothStreamingPlaylistEntry = new SmoothStreamingLivePlaylistEntry();
	                                
	                                smoothStreamingPlaylistEntry.setBitrate(bitrate);
	                                smoothStreamingPlaylistEntry.setPlaylistBitrate(bitrate);
	                                
								    smoothStreamingPlaylistEntry.setStreamName(streamNamePart);
								    smoothStreamingPlaylistEntry.setStreamExt(streamExtStr);
	                                
								    smoothStreamingPlaylistEntry.setBitrateNum(bitrateNum);
								    
								    smoothStreamingPlaylistEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
								    smoothStreamingPlaylistEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
								    smoothStreamingPlaylistEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
								    smoothStreamingPlaylistEntry.setEntryType(rendition.getType());
				                        
	                                // Only when this video rendition created the playlist, meaning
	                                // no audio rendition resolved first, does it set the
	                                // playlist-level fields.
	                                if (isNew)
	                                {
	                                	smoothStreamingLivePlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
	                                	smoothStreamingLivePlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
	                                	smoothStreamingLivePlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
	                                	smoothStreamingLivePlaylist.setEntryType(rendition.getType());
		                            }

	                            	// Stored under the same bitrate key that the contains check
	                            	// above tests.
	                            	smoothStreamingLivePlaylist.put(bitrate, smoothStreamingPlaylistEntry);
	    	                    }
	                        }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The exception is logged by its toString and not rethrown, so the playlist built so
            // far, possibly partial or null, is still returned.
            WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.subSequence("", 110 + 98)+smFullPath+FileChunk.concat(73 + 71, "")+e.toString());
        }

        return smoothStreamingLivePlaylist;
    }
}
