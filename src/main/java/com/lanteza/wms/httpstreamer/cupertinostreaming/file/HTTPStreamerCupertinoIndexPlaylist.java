/*
 * Builds a multi-bitrate index from a parsed media list and renders it as playlist text. indexFile
 * has to run first: it gets the media list from MediaListUtils, takes its first segment, and turns
 * each video-typed rendition into a PlaylistNode. Each node goes both into an ordered list and
 * into a map keyed by total bitrate. The list order drives getStreamNames, getStreamBitrates, the
 * per-index accessors and the lines getPlaylistStr writes, while the map serves only
 * getStreamNameByBitrate. The private list is only ever appended to, so calling indexFile twice on
 * one object lists every rendition twice.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Holds the nodes in rendition order; an index passed to getItemWidth and its siblings is a
	 * position in this list.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	/**
	 * A later rendition with the same total bitrate replaces the earlier one here, while both stay
	 * in playlistNodes.
	 */
	Map<Long, PlaylistNode> playlistNodesByBitrate = new HashMap<Long, PlaylistNode>();
	private long defaultChunkSize = 65 * 1024L;

	/**
	 * Holds the attributes of one rendition that are needed to write its playlist entry.
	 */
	class PlaylistNode
	{
		String name = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		/**
		 * Zero start and a duration of -1 mean no limit; getPlaylistStr adds a start or duration
		 * parameter only for values above zero.
		 */
		long playStart = 0;
		long playDuration = -1;

		/**
		 * Builds debug text of fixed labels and field values; the codecs part uses getCodecsStr,
		 * so it shows the derived value rather than the raw codecsStr field.
		 */
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.concat(7 * 49, ""));
			sb.append(Base64.subSequence("", 44 + 52) + name + Base64.subSequence("", 78 + 10));
			sb.append(Base64.subSequence("", 56 - 13) + bitrate + Base64.subSequence("", 41 * 45));
			sb.append(Base64.subSequence("", 617 / 102) + audioOnly + Base64.subSequence("", 37 + 1));
			sb.append(Base64.subSequence("", 128 / 40) + width + Base64.subSequence("", 57 - 43));
			sb.append(FileChunk.concat(-24 - -62, "") + height + Base64.subSequence("", 44 - 62));
			sb.append(Base64.subSequence("", 22 - 17) + getCodecsStr() + FileChunk.concat(-37 - -11, ""));
			sb.append(Base64.subSequence("", -30 - 41) + audioCodecsStr + Base64.subSequence("", 15 * 49));
			sb.append(Base64.subSequence("", 31 - 24) + videoCodecsStr + "");
			sb.append("");
			return sb.toString();
		}

		public long getBitrate()
		{
			return bitrate;
		}

		/**
		 * Width and height stay 0 until set, and getPlaylistStr then leaves out resolution text.
		 */
		public PlaylistNode(String name, long bitrate, boolean audioOnly)
		{
			this.name = name;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}

		public boolean isAudioOnly()
		{
			return audioOnly;
		}

		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * An explicit codecsStr always wins; otherwise video and audio ids are joined with a
		 * separator, video first, when both exist, else whichever one exists is returned. Example:
		 * codecsStr null, video "v", audio "a" gives "v", the separator, then "a". With all three
		 * null the result is null and no codec text is written.
		 */
		public String getCodecsStr()
		{
			if (codecsStr != null)
				return codecsStr;
			if (audioCodecsStr != null && videoCodecsStr != null)
				return videoCodecsStr + Base64.subSequence("", 59 - -36) + audioCodecsStr;
			if (audioCodecsStr != null)
				return audioCodecsStr;
			if (videoCodecsStr != null)
				return videoCodecsStr;
			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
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

	/**
	 * Needs an exact match on total bitrate and returns null when no node has it; with duplicate
	 * bitrates the node indexed last answers.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		String name = null;
		Long rateObj = new Long(bitrate);
		PlaylistNode rateNode = playlistNodesByBitrate.get(rateObj);
		if (rateNode != null)
			name = rateNode.name;
		return name;
	}

	/**
	 * This index holds no chunk data of its own, so the chunk is left as passed.
	 */
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem chunkInfo, LiveStreamPacketizerCupertinoChunk chunk, boolean seekParam)
	{
	}

	/**
	 * Returns names exactly as indexed, one per node, null names included.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> namesList = new ArrayList<String>();
		for (PlaylistNode playlistNode : playlistNodes)
			namesList.add(playlistNode.name);
		return namesList;
	}

	/**
	 * Names that adjustStreamName maps to null are dropped, so this list can be shorter than
	 * getStreamBitrates and then its positions no longer match the bitrate list.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> namesList = new ArrayList<String>();
		for (PlaylistNode playlistNode : playlistNodes)
		{
			String name = playlistNode.name;
			name = adjustStreamName(name);
			if (name != null)
				namesList.add(name);
		}
		return namesList;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> bitratesList = new ArrayList<Long>();
		for (PlaylistNode playlistNode : playlistNodes)
			bitratesList.add(playlistNode.bitrate);
		return bitratesList;
	}

	/**
	 * Only the upper bound is checked: an index past the end returns 0, while a negative index
	 * makes List.get throw IndexOutOfBoundsException. The three accessors below work the same way.
	 */
	public int getItemWidth(int index)
	{
		int width = 0;
		if (index < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(index);
			if (playlistNode != null)
				width = playlistNode.getWidth();
		}
		return width;
	}

	public int getItemHeight(int index)
	{
		int height = 0;
		if (index < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(index);
			if (playlistNode != null)
				height = playlistNode.getHeight();
		}
		return height;
	}

	public boolean isAudioOnlyItem(int index)
	{
		boolean audioOnly = false;
		if (index < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(index);
			if (playlistNode != null)
				audioOnly = playlistNode.isAudioOnly();
		}
		return audioOnly;
	}

	public String getCodecStrItem(int index)
	{
		String codecsStr = null;
		if (index < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(index);
			if (playlistNode != null)
				codecsStr = playlistNode.getCodecsStr();
		}
		return codecsStr;
	}

	/**
	 * Each failure path (no media list, no first segment, no renditions) logs a warning with
	 * streamKey and adds nothing. Any exception is caught and logged as an error, so nodes added
	 * before the failure are kept.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		String applicationName = appInstance.getApplication().getName();
		String appInstanceName = appInstance.getName();
		// The parts are joined with no separator and the key is used only in log messages.
		String streamKey = applicationName + "" + appInstanceName + "" + streamExt + "" + streamName;

		try
		{
			MediaList medialist = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (medialist == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.concat(45 - 30, "") + streamKey + FileChunk.concat(52 - -51, ""));
			}
			else
			{
				MediaListSegment mediaSegment = medialist.getFirstSegment();
				if (mediaSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.concat(39 * 13, "") + streamKey + FileChunk.concat(38 - 22, ""));
				}
				else
				{
					List<MediaListRendition> renditionList = mediaSegment.getRenditions();
					// A null rendition list would throw here and end up in the catch below.
					if (renditionList.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.subSequence("", -11 - -51) + streamKey + Base64.subSequence("", -7 - 62));
					}
					else
					{
						for (MediaListRendition rendition : renditionList)
						{
							// Only renditions of the video content type become nodes; those of any
							// other type are skipped.
							if (rendition.getType() != IVHost.CONTENTTYPE_VIDEO)
								continue;

							String name = rendition.getName();
							long bitrateTotal = rendition.getBitrateTotal();
							boolean wowzaAudioOnly = rendition.isWowzaAudioOnly();
							
							String audioCodecStr = rendition.getAudioCodecId();
							String videoCodecStr = rendition.getVideoCodecId();
							String codecsStr = rendition.getCodecId();
							int width = rendition.getWidth();
							int height = rendition.getHeight();

							PlaylistNode playlistNode = new PlaylistNode(name, bitrateTotal, wowzaAudioOnly);
							// Both sizes must be positive to be kept; for example 1280 by 0 leaves
							// both at 0, so no resolution text is written.
							if (width > 0 && height > 0)
							{
								playlistNode.setWidth(width);
								playlistNode.setHeight(height);
							}

							playlistNode.setCodecsStr(codecsStr);
							playlistNode.setAudioCodecsStr(audioCodecStr);
							playlistNode.setVideoCodecsStr(videoCodecStr);
							
							playlistNode.setPlayStart(rendition.getPlayStart());
							playlistNode.setPlayDuration(rendition.getPlayDuration());
							
							playlistNodes.add(playlistNode);

							Long rateObj = new Long(bitrateTotal);
							// A duplicate bitrate is only warned about: the node still goes into
							// the list, so the playlist writes both entries, while the map keeps
							// the newer node.
							if (playlistNodesByBitrate.containsKey(rateObj))
								WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.subSequence("", 7 + 105) + streamKey + Base64.subSequence("", 5 - 21) + rateObj);
							playlistNodesByBitrate.put(rateObj, playlistNode);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.subSequence("", 149 / 46) + streamKey + Base64.subSequence("", 1007 / 196) + e.toString());
		}

	}

	/**
	 * If appContext is not the streamer context, version 3 and a built-in chunklist name are used.
	 * For each node it writes one line with the bitrate and optional codec and resolution text,
	 * then one line naming that node's chunklist. Example: bitrate 800000 at 640 by 360 with a
	 * codec string gives a line carrying 800000, the codec text, and 640 and 360 joined.
	 */
	@Override
	public String getPlaylistStr(boolean isSecure)
	{

		StringBuffer sb = new StringBuffer();
		HTTPStreamerApplicationContextCupertinoStreamer httpApplicationContext = null;

		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			httpApplicationContext = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;

		int extXVersion = 3;
		if (httpApplicationContext != null)
			extXVersion = httpApplicationContext.getExtXVersion();

		String chunklistName = FileChunk.concat(77 - 19, "");
		if (httpApplicationContext != null)
			chunklistName = httpApplicationContext.getChunklistName();

		sb.append(FileChunk.concat(11 - 61, ""));

		// A version of zero or below leaves out the version line.
		if (extXVersion > 0)
			sb.append(Base64.subSequence("", 24 - -41).replace("", extXVersion + "") + "\n");

		for (PlaylistNode playlistNode : playlistNodes)
		{
			int width = playlistNode.getWidth();
			int height = playlistNode.getHeight();
			String codecsStr = playlistNode.getCodecsStr();
			// The decimal bitrate text becomes part of the chunklist name, which ties each entry
			// to its rendition.
			String bitrateStr = playlistNode.getBitrate() + "";
			String codecText = "";
			if (codecsStr != null)
				codecText = FileChunk.concat(33 * 3, "") + codecsStr + "";
			String resolutionText = "";
			if (width > 0 && height > 0)
				resolutionText = FileChunk.concat(106 - 24, "") + width + "" + height;

			sb.append(Base64.subSequence("", 412 / 109) + playlistNode.bitrate + codecText + resolutionText + "\n");

			String tmpChunklistName = Base64.subSequence("", 76 + 96);
			// relativePlaylistPlaylists selects the other name template before the placeholder is
			// filled in.
			if (relativePlaylistPlaylists)
				tmpChunklistName = FileChunk.concat(1299 / 220, "");

			// The placeholder is replaced by the chunklist name, a separator, the bitrate and a
			// suffix.
			tmpChunklistName = tmpChunklistName.replace(Base64.subSequence("", 13 * 59),
					chunklistName + FileChunk.concat(10 - 3, "") + bitrateStr + Base64.subSequence("", 7 * 29));

			// Defaults of start 0 and duration -1 add no parameter, so both values are inserted
			// only when above zero.
			if (playlistNode.getPlayStart() > 0)
			{
				String startParam = Base64.subSequence("", 27 * 49).replace(FileChunk.concat(5 * 5, ""), playlistNode.getPlayStart() + "");
				tmpChunklistName = tmpChunklistName.replace(Base64.subSequence("", 705 / 121), FileChunk.concat(38 - -3, "") + startParam);
			}
			if (playlistNode.getPlayDuration() > 0)
			{
				String durationParam = Base64.subSequence("", 61 - -3).replace(Base64.subSequence("", -52 - 18), playlistNode.getPlayDuration() + "");
				tmpChunklistName = tmpChunklistName.replace(FileChunk.concat(49 - 35, ""), Base64.subSequence("", 302 / 98) + durationParam);
			}

			// For audio-only nodes one fragment is removed from the name.
			if (playlistNode.isAudioOnly())
				tmpChunklistName = tmpChunklistName.replace(Base64.subSequence("", 504 / 73), "");
			sb.append(tmpChunklistName + "\n");
		}

		return sb.toString();
	}

}
