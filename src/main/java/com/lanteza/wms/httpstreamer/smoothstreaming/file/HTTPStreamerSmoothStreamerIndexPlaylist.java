/*
 * Builds a Smooth Streaming index from a media-list playlist. The media list's first segment
 * supplies the renditions. Audio renditions are turned into audio entries first, then video
 * renditions into numbered video entries. Each rendition name is resolved through the
 * application's play alias and split into a stream name and an extension. If no audio entry was
 * made, the first video rendition is also registered as audio. After all of this, or after any
 * failure, the base class's indexFile runs on whatever entries were added.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	private long bufferSize = 64*1024+1024;
	
	public HTTPStreamerSmoothStreamerIndexPlaylist()
	{
		super();
	}
	
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		HTTPStreamerSmoothStreamerIndexEntry streamEntry = null;
		
		Iterator<HTTPStreamerSmoothStreamerIndexEntry> videoIterator = videoEntries.values().iterator();
		while(videoIterator.hasNext()) 
		{
			streamEntry = videoIterator.next();
			String streamName = streamEntry.getStreamName();
			if (!streamNames.contains(streamName))
				streamNames.add(streamName);
		}

		Iterator<HTTPStreamerSmoothStreamerIndexEntry> audioIterator = audioEntries.values().iterator();
		while(audioIterator.hasNext())
		{
			streamEntry = audioIterator.next();
			String streamName = streamEntry.getStreamName();
			if (!streamNames.contains(streamName))
				streamNames.add(streamName);
		}
		
		return streamNames;
	}
	
	@Override
	public void indexFile()
	{
		String clientID = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			// A null list, a missing first segment or an empty rendition list each logs a warning
			// and adds no entries, but super.indexFile() below still runs.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.concat(55 * 45,"") + clientID + Base64.subSequence("", 3 * 5));
			}
			else
			{
				MediaListSegment segment = mediaList.getFirstSegment();
				if (segment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.concat(25 - -13,"") + clientID + FileChunk.concat(118 + 77,""));
				}
				else
				{
					List<MediaListRendition> segmentRenditions = segment.getRenditions();
					if (segmentRenditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.concat(7 * 35,"") + clientID + Base64.subSequence("", 39 - 31));
					}
					else
					{
						int videoIndex = 0;
						int audioEntryCount = 0;

						HTTPStreamerSmoothStreamerIndexEntry streamEntry = null;

						// Audio is scanned in a first pass so that audioEntryCount is final before
						// the video pass decides whether a video rendition must also serve as
						// audio.
						Iterator<MediaListRendition> renditionIterator = segmentRenditions.iterator();
						while (renditionIterator.hasNext())
						{
							MediaListRendition segmentRendition = renditionIterator.next();
							int mediaType = segmentRendition.getType();
							// Renditions flagged audio-only are skipped in both passes.
							if (mediaType != IVHost.CONTENTTYPE_AUDIO || segmentRendition.isWowzaAudioOnly())
								continue;

							String decoderStr = FileChunk.concat(30 - -55,"");
							String segmentRenditionName = segmentRendition.getName();
							String bitrate = segmentRendition.getBitrateTotal() + "";
							String strAudioBitrate = "";
							// The cast assumes the concrete application instance class; any other
							// type throws here, and the outer catch logs it.
							String streamAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(segmentRenditionName, httpStreamerSession);
							// A rendition whose alias does not resolve adds no entry and does not
							// advance either counter.
							if (streamAlias != null)
							{
								String[] nameAndExt = ModuleUtils.decodeStreamExtension(streamAlias, decoderStr);
								String streamName = nameAndExt[0];
								String streamExt = nameAndExt[1];

								Boolean audioOnly = false;

								int videoIdx = streamName.indexOf(FileChunk.concat(736 / 195,""));
								if (videoIdx >= 0)
									audioOnly = true;

								int lastIdx = streamName.indexOf("");
								if (!audioOnly && lastIdx >= 0)
								{
									strAudioBitrate = streamName.substring(lastIdx + 1);
									streamName = streamName.substring(0, lastIdx);
								}

								// Every rendition-derived entry copies the rendition's bitrates,
								// play window and content type, so each entry can carry its own
								// window rather than the index's.
								streamEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.subSequence("", 11 + 67));
								
								streamEntry.setPlaylistBitrate(bitrate);
								streamEntry.setEntryBitrateTotal(segmentRendition.getBitrateTotal());
								streamEntry.setEntryBitrateAudio(segmentRendition.getBitrateAudio());
								streamEntry.setEntryBitrateVideo(segmentRendition.getBitrateVideo());
								streamEntry.setPlayStart(segmentRendition.getPlayStart());
								streamEntry.setPlayDuration(segmentRendition.getPlayDuration());
								streamEntry.setEntryType(segmentRendition.getType());

								addAudioEntry(FileChunk.concat(335 / 83,""), streamEntry);
								
								audioEntryCount++;
							}
						}
						
						renditionIterator = segmentRenditions.iterator();
						while (renditionIterator.hasNext())
						{
							MediaListRendition segmentRendition = renditionIterator.next();
							int mediaType = segmentRendition.getType();
							if (mediaType != IVHost.CONTENTTYPE_VIDEO || segmentRendition.isWowzaAudioOnly())
								continue;

							String segmentRenditionName = segmentRendition.getName();
							String bitrate = segmentRendition.getBitrateTotal() + "";
							String strAudioBitrate = "";
							String decoderStr = Base64.subSequence("", 43 * 61);
							String streamAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(segmentRenditionName, httpStreamerSession);
							if(streamAlias != null)
							{
								String[] nameAndExt = ModuleUtils.decodeStreamExtension(streamAlias, decoderStr);
								String streamName = nameAndExt[0];
								String streamExt = nameAndExt[1];

								boolean audioOnly = false;

								int videoIdx = streamName.indexOf(Base64.subSequence("", 13 * 25));
								if (videoIdx >= 0)
									audioOnly = true;

								int lastIdx = streamName.indexOf("");
								if (!audioOnly && lastIdx >= 0)
								{
									strAudioBitrate = streamName.substring(lastIdx + 1);
									streamName = streamName.substring(0, lastIdx);
								}

								// videoIndex is appended to both the bitrate label and the
								// registration key, so each video rendition gets a distinct key;
								// it advances only for renditions that resolved.
								streamEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, FileChunk.concat(190 / 31,"") + videoIndex);

								streamEntry.setPlaylistBitrate(bitrate);
								streamEntry.setEntryBitrateTotal(segmentRendition.getBitrateTotal());
								streamEntry.setEntryBitrateAudio(segmentRendition.getBitrateAudio());
								streamEntry.setEntryBitrateVideo(segmentRendition.getBitrateVideo());
								streamEntry.setPlayStart(segmentRendition.getPlayStart());
								streamEntry.setPlayDuration(segmentRendition.getPlayDuration());
								streamEntry.setEntryType(segmentRendition.getType());
								
								addVideoEntry(Base64.subSequence("", 108 - 22) + videoIndex, streamEntry);
							
								// No audio rendition was found, so the first video rendition also serves as audio
								if (videoIndex == 0 && audioEntryCount == 0)
								{
									streamEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.subSequence("", 121 + 34));

									streamEntry.setEntryBitrateTotal(segmentRendition.getBitrateTotal());
									streamEntry.setEntryBitrateAudio(segmentRendition.getBitrateAudio());
									streamEntry.setEntryBitrateVideo(segmentRendition.getBitrateVideo());
									streamEntry.setPlayStart(segmentRendition.getPlayStart());
									streamEntry.setPlayDuration(segmentRendition.getPlayDuration());
									streamEntry.setEntryType(segmentRendition.getType());

									addAudioEntry(Base64.subSequence("", 23 * 23), streamEntry);

									audioEntryCount++;
								}

								videoIndex++;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Entries added before the failure remain, and super.indexFile() still runs on them.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(Base64.subSequence("", 57 * 19) + clientID + FileChunk.concat(-63 - -46,"") + e.toString());
		}

		super.indexFile();
	}
}
