/*
 * Serves recorded DVR content as segmented playlists and as transport-stream or audio-only chunks.
 * The playlist path converts a request to the DVR time scale, picks manifest entries, shifts them
 * into DvrMbrShiftedEntry objects and renders header lines, optional key tags and one duration and
 * URI pair per segment. The chunk path, convertDvrChunks, merges one video chunk and one audio
 * chunk by time and retimes the audio. It groups the audio into batches and packetizes everything
 * through tsPacketizer. Every block goes through a one-slot queue that may encrypt it before it is
 * added to a LiveStreamPacketizerCupertinoChunk. tsPacketizer, encryptor and pendingHolder are
 * instance state shared by these steps, so one adapter converts one chunk at a time.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterCupertino> loggerClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Passed as the first format argument of every log message in this class.
	 */
	private static final Object logPrefix = Base64.subSequence("", -23 - 49);

	/**
	 * Created once in the constructor, so its counters and ingested video codec config carry over
	 * between chunks converted by the same adapter, unless buildChunkHeader resets the counters.
	 */
	private CupertinoTSPacketizer tsPacketizer = null;
	/**
	 * Replaced or cleared at the start of each convertDvrChunks call; while it is null,
	 * queueHolder adds blocks unencrypted.
	 */
	private CupertinoEncryptor encryptor;
	/**
	 * One-holder delay slot used by queueHolder, so the encryptor can be told which block is the
	 * final one of a chunk.
	 */
	private CupertinoTSHolder pendingHolder = null;
	
	public DvrPlayerAdapterCupertino()
	{
		tsPacketizer = new CupertinoTSPacketizer();
	}
	
	/**
	 * Debug is on when the base class says so; otherwise a property is read, with the inherited
	 * debug field as its default.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext hsac)
	{
		if (super.isDebug(hsac))
			return true;
		
		return hsac.getProperties().getPropertyBoolean(Base64.subSequence("", 63 * 57), super.debug);
	}
	
	/**
	 * Returns null when the store or the request is null, when no entries match, or when rendering
	 * throws. Request times are first mapped onto the store's DVR time scale via the manifest time
	 * map, and entries are fetched with the flag true.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext hsac, IDvrStreamStore store, boolean shared, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignment)
	{
		if (store == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence("", 90 + 52), logPrefix, store));
			return null;
		}
		
		if (isDebug(hsac))
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.concat(-44 - 47, ""), logPrefix, store.getContextStr(), request));

		if (request == null)
			return null;

		request = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
		
		try
		{

			List<DvrManifestEntry> entries = getEntries(store, request, true);
			if (entries == null || entries.isEmpty())
				return null;
			
			return getAbsolutePlaylist(hsac, store, shared, entries, request, alignment);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence("", 5 * 19), logPrefix, store.getContextStr()), e);
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Unlike getAbsolutePlaylist, this does not check for a null request before converting it.
	 * Both branches fetch entries with the flag false; the shared branch uses the getEntries
	 * overload that takes an extra integer first argument.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext hsac, IDvrStreamStore store, boolean shared, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignment)
	{
		if (store == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.concat(33 * 11, ""), logPrefix, store));
			return null;
		}

		if (isDebug(hsac))
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.concat(13 - 49, ""), logPrefix, store.getContextStr(), request));
		
		request = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), request);

		try
		{
			
			if (shared)
			{
				List<DvrManifestEntry> entries = getEntries(-63+71, store, request, false);
				if (entries == null || entries.isEmpty())
					return null;

				return getAbsolutePlaylist(hsac, store, shared, entries, request, alignment);
			}
			else
			{
				List<DvrManifestEntry> entries = getEntries(store, request, false);
				if (entries == null || entries.isEmpty())
					return null;

				return getAbsolutePlaylist(hsac, store, shared, entries, request, alignment);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.concat(61 - 38, ""), logPrefix, store.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Renders the playlist text and returns its bytes in the platform default charset, or null on
	 * empty entries, a null request, no shifted entries or any exception.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext hsac, IDvrStreamStore store, boolean shared, List<DvrManifestEntry> entries, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignment)
	{
		try
		{
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.concat(23 * 7, ""), logPrefix));
				return null;
			}
			
			if (request == null)
				return null;
	
			boolean isLivePlaylist = request.isLiveRequest();
			DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
			if (store != null)
			{
				// A playlist counts as live only when both the request and the store are live. The
				// context flags below then override this, and forceLivePlaylist is checked first,
				// so it wins when both are set.
				isLivePlaylist = isLivePlaylist && store.isLive();
				if(alignment != null)
					playlistAlignmentEntry = alignment.get(store.getStreamName());
			}
			
			DvrPlayerAdapterContextCupertino dvrAdapterContext = getDvrAdapterContext(hsac);
			
			if (dvrAdapterContext.forceLivePlaylist)
				isLivePlaylist = true;
			else if (dvrAdapterContext.forceNonLivePlaylist)
				isLivePlaylist = false;
			
			// Version 3 is used unless the context is the Cupertino streamer context, which
			// supplies its own value; a value of zero or less leaves the version line out.
			int extVersion = 3;
			if (hsac != null && hsac instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				extVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) hsac).getExtXVersion();
			
			// Shifting applies the store's alignment entry, if any, so that segment indexes and
			// times line up across bitrates.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(hsac, store, entries, request, playlistAlignmentEntry);
			if(CollectionUtils.isEmpty(shiftedEntries))
				return null;
			
			// The media sequence is the first shifted entry's index, narrowed to int.
			int firstSequence = 0;
			DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
			if(firstEntry != null)
				firstSequence = (int)firstEntry.index;
			
			int targetDuration = maxDurationSeconds(shiftedEntries);
			
			StringBuffer strbuf = new StringBuffer();
			strbuf.append(FileChunk.concat(15 + 67, ""));
			if (extVersion > 0)
				strbuf.append(Base64.subSequence("", 21 * 3).replace("", extVersion+"")+"\n");
			strbuf.append(Base64.subSequence("", 37 * 11));
			strbuf.append(FileChunk.concat(-54 - 41, "")+targetDuration+"\n");
			strbuf.append(Base64.subSequence("", 57 * 31)+firstSequence+"\n");
			// This extra line is appended only for non-live playlists.
			if (!isLivePlaylist)
				strbuf.append(Base64.subSequence("", 49 + 29));
			
			String defaultExtStr = Base64.subSequence("", 7 * 43);
			// Shared playlists choose the segment extension from the audio codec in effect at the
			// playlist start. Codec id 2 switches to the alternative extension, and any other
			// codec, or a missing store, manifest or codec entry, keeps the first one.
			if (shared)
			{
				String tsExt = FileChunk.concat(59 - -6, "");
				if (store != null)
				{
					IDvrManifest manifest = store.getManifest();
					if (manifest != null)
					{
						DvrManifestCodecEntry dvrManifestCodecEntry = manifest.getCodecEntryForTime(request.getPlaylistStart());
						if (dvrManifestCodecEntry != null && dvrManifestCodecEntry instanceof DvrManifestCodecEntry)
						{
							if (dvrManifestCodecEntry.getAudioCodec().getCodecId() == 2)
								tsExt = FileChunk.concat(3 * 47, "");
						}
					}
				}
				strbuf.append(buildSegmentList(tsExt, hsac, store, shiftedEntries, playlistAlignmentEntry));
			}
			else
				strbuf.append(buildSegmentList(defaultExtStr, hsac, store, shiftedEntries, playlistAlignmentEntry));
			
			if (isDebug(hsac))
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence("", 51 * 37), logPrefix, store == null ? FileChunk.concat(61 * 49, "") : store.getContextStr(), strbuf.toString()));
			return strbuf.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.concat(504 / 133, ""), logPrefix, store == null ? FileChunk.concat(18 - -6, "") : store.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the target duration in whole seconds, treating stop minus start as milliseconds. An
	 * empty list gives 2.
	 */
	private final int maxDurationSeconds(List<DvrMbrShiftedEntry> entries)
	{
		if (entries.isEmpty())
			return 2;
		
		long maxDurationMillis = 0;
		
		for(DvrMbrShiftedEntry e:entries)
		{
			long duration = e.stop - e.start;
			if(duration > maxDurationMillis)
				maxDurationMillis = duration;
		}
		
		// Adding 0.5 before rounding yields floor(seconds) + 1. For example, 4200 ms gives 4.7 and
		// rounds to 5, and exactly 4000 ms gives 4.5 and also rounds to 5.
		return (int)Math.round((((double)maxDurationMillis) / 1000d) + 0.5d);
	}
	
	/**
	 * Converts one packet holder into packetized bytes and queues them. Audio is batched by the
	 * caller and turned into MP3 for stream mode 2, AAC for mode 3, and TS otherwise. Video is
	 * turned into TS, carrying its key flag.
	 */
	private final void ingestPacketHolder(LiveStreamPacketizerCupertinoChunk cc, CupertinoPacketHolder packetHolder, int streamMode)
	{
		CupertinoTSHolder holder = null;

		if (packetHolder.getType() == IVHost.CONTENTTYPE_AUDIO)
		{
			byte[] packet = null;
			if (streamMode == 2)
				packet = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
			else if (streamMode == 3)
				packet = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
			else 
				packet = tsPacketizer.audioPacketsToTS(packetHolder.getHolders());
			// The data length kept on the new holder is that of the source packets, not the
			// packetized block, and it feeds the chunk's data size.
			if (packet != null)
			{
				holder = new CupertinoTSHolder(IVHost.CONTENTTYPE_AUDIO, packetHolder.getCodec(), packet, 0, packet.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
				holder.setDataLen(packetHolder.getDataLen());
			}
			// queueHolder is called even when packetizing returned null. A null holder still
			// pushes out the pending one.
			queueHolder(cc, holder, false);
		}
		else if (packetHolder.getType() == IVHost.CONTENTTYPE_VIDEO)
		{
			// Codec config packets only prime the packetizer and produce no block of their own.
			if (packetHolder.isCodecConfig())
			{
				tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else
			{
				byte[] packet = tsPacketizer.videoPacketToTS(packetHolder);
				if (packet != null)
				{
					holder = new CupertinoTSHolder(IVHost.CONTENTTYPE_VIDEO, packetHolder.getCodec(), packet, 0, packet.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					holder.setDataLen(packetHolder.getDataLen());
					holder.setKey(packetHolder.isKey());
				}
				queueHolder(cc, holder, false);
			}
		}
		else if (packetHolder.getType() == IVHost.CONTENTTYPE_DATA)
		{
		}
	}
	
	/**
	 * Emits one duration line and one URI line per shifted entry, plus a key tag wherever the
	 * encryption URL changes.
	 */
	private final String buildSegmentList(String ext, IHTTPStreamerApplicationContext hsac, IDvrStreamStore store, List<DvrMbrShiftedEntry> dvrEntryList, DvrPlaylistAlignmentEntry playlistAlignmentEntry)
	{
		StringBuffer strbuf = new StringBuffer();
		String lastEncUrl = "";
		int ixStart = 0;
		int streamCount = dvrEntryList.size();
		// The media name must come from a DvrStreamStoreBase, because getStoreMediaName casts to
		// it.
		String mediaName = getStoreMediaName(store);

		DvrBaseEncryptionInfoDelegate encInfoDelegate = getChunkEncryptionDelegate(store);
		
		if (streamCount > 0)
		{
			for (int x = ixStart; x < streamCount; x++)
			{
				DvrMbrShiftedEntry shiftedEntry = dvrEntryList.get(x);
				DvrManifestEntry manifestEntry = shiftedEntry.entry;
				long chunkDuration = shiftedEntry.stop - shiftedEntry.start;
				
				String encUrl = null;
				long chunkIndex = manifestEntry.getIndex();
				
				if (encInfoDelegate != null)
				{
					// Encryption info is looked up only for chunk entries. Info of any type other
					// than CupertinoEncInfo is logged and ignored, so that segment gets no key
					// tag.
					if (manifestEntry instanceof DvrManifestChunkEntry)
					{
						IDvrEncryptionInfo encInfo = encInfoDelegate.getEncryptionInfo(1, (int)chunkIndex, manifestEntry, hsac, store);
						if (encInfo != null && !(encInfo instanceof CupertinoEncInfo))
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence("", -20 - 42), logPrefix, encInfo));
							encInfo = null;
						}
						
						if (encInfo != null)
							encUrl = ((CupertinoEncInfo)encInfo).getEncUrl();
					}
				}

				// The key tag is written only when the URL is non-empty and differs, ignoring
				// case, from the last one written. Consecutive segments that share a key therefore
				// get a single tag.
				if (encUrl != null && encUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(encUrl))
				{
					String encUrlTag = Base64.subSequence("", 89 + 101).replace("", Base64.subSequence("", 713 / 214));
					
					String iv = "";
					if (encUrl.indexOf("") >= 0)
						iv = "";

					encUrlTag = encUrlTag.replace(FileChunk.concat(356 / 58, ""), encUrl+iv+FileChunk.concat(25 * 11, ""));
					strbuf.append(encUrlTag+"\n");
					lastEncUrl = encUrl;
				}
				// The segment's duration comes from its shifted stop minus start, formatted by
				// millisToSecondsDuration.
				strbuf.append(Base64.subSequence("", 80 + 66)+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunkDuration)+""+"\n");
				// The URI is built from a template filled in with the media name, the shifted
				// index (not the manifest index) and the chosen extension.
				String uri = Base64.subSequence("", 887 / 237).replace("", mediaName).replace(Base64.subSequence("", 112 - 81), ""+shiftedEntry.index).replace(Base64.subSequence("", 697 / 209), ext);
				strbuf.append(String.format(Base64.subSequence("", 687 / 113), FileChunk.concat(818 / 133, ""), FileChunk.concat(62 + 96, "")).replace(FileChunk.concat(-46 - 47, ""), uri)).append("\n");

			}
		}
		
		return strbuf.toString();
	}
		
	/**
	 * Falls back to a fixed name when there is no store.
	 */
	private final String getStoreMediaName(IDvrStreamStore store)
	{
		String mediaName = FileChunk.concat(75 - 29, "");
		
		if (store != null)
			mediaName = ((DvrStreamStoreBase)store).getCupertinoMediaName();
				
		return mediaName;
	}

	/**
	 * Builds one output chunk from a stored video and audio chunk pair, or returns null when there
	 * is nothing to stream or an exception occurs.
	 */
	@SuppressWarnings("unused")
	public Object convertDvrChunks(IHTTPStreamerApplicationContext hsac, IDvrStreamStore store, int streamMode, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, long playlistStartTimecodeMillis)
	{
		try
		{
			boolean isDebug = isDebug(hsac);
			if (isDebug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.concat(-20 - 38, ""), logPrefix, store.getContextStr(), streamMode, videoEntry, audioEntry, playlistStartTimecodeMillis));
			// Video is used only when both its entry and its chunk are present and the stream mode
			// is 1. Audio is used whenever both its entry and its chunk are present.
			boolean streamVideo = videoEntry != null && videoChunk != null ? true : false;
			streamVideo = streamVideo && streamMode == 1;
			
			boolean streamAudio = audioEntry != null && audioChunk != null ? true : false;

			if (!streamVideo && !streamAudio)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.concat(9 * 35, ""), logPrefix, store.getContextStr(), audioEntry, videoEntry));
				return null;
			}
			
			DvrPlayerAdapterContextCupertino dvrAdapterContext = getDvrAdapterContext(hsac);
			
			// Sets how many audio packets are grouped into one packetizer call. The default is 3,
			// and a store property can override it.
			int concatTSFilesCount = 3;
			if (store != null)
				concatTSFilesCount = store.getProperties().getPropertyInt(Base64.subSequence("", 1461 / 249), concatTSFilesCount);

			long videoTimecode = 0;
			long timecode = 0;
			int audioChunkIndex = 0;

			// The chunk's timing and index come from the video entry when video is streamed,
			// otherwise from the audio entry. videoTimecode then holds that entry's start,
			// timecode its stop, and audioChunkIndex its index.
			if (streamVideo)
			{
				if (videoEntry != null)
				{
					videoTimecode = videoEntry.getStartTimecode();
					timecode = videoEntry.getStopTimecode();
					audioChunkIndex = videoEntry.getIndex(); 
				}
			}
			else
			{
				if (audioEntry != null)
				{
					videoTimecode = audioEntry.getStartTimecode();
					timecode = audioEntry.getStopTimecode();
					audioChunkIndex = audioEntry.getIndex();
				}
			}

			// The start is shifted by the playlist start. For example, an entry start of 10000
			// plus a playlist start of 5000 gives 15000, and 1350000 after multiplying by 90
			// below.
			long abstimecode = videoTimecode + playlistStartTimecodeMillis;


			int audioCodecId = -1;
			int videoCodecId = -1;
			
			int audioSampleRate = -1;
			int audioSampleCount = -1;
			
			// read audio codec info from the audio chunk
			MediaCodecInfoAudio audioInfo = null;
			if (streamAudio)
			{
				// The codec ids 10 and 7 are used as defaults when the chunk carries no codec
				// info.
				audioCodecId = 10;
				
				audioInfo = audioChunk.getMediaInfoAudio();
				if (audioInfo != null)
				{
					audioCodecId = audioInfo.getCodecId();
					audioSampleRate = audioInfo.getAudioSampleFrequency();
					audioSampleCount = audioInfo.getAudioSamplesPerFrame();
				}
			}
			
			MediaCodecInfoVideo videoInfo = null;
			if (streamVideo)
			{
				videoCodecId = 7;
				
				videoInfo = videoChunk.getMediaInfoVideo();
				if (videoInfo != null)
				{
					videoCodecId = videoInfo.getCodecId();
				}
			}
			
			long timecode90 = abstimecode * 90;
			
			// The encryptor is cleared for every chunk, so a previous chunk's key never leaks into
			// this one. When the video entry qualifies, it is preferred over the audio entry as
			// the source of encryption info.
			encryptor = null;
			String encUrl = null;
			byte[] encRepeaterBytes = null;
			DvrBaseEncryptionInfoDelegate encInfoDelegate = getChunkEncryptionDelegate(store);
			if (encInfoDelegate != null)
			{
				IDvrEncryptionInfo encInfo = null;
				if (streamVideo && videoEntry instanceof DvrManifestChunkEntry)
				{
					encInfo = encInfoDelegate.getEncryptionInfo(1, audioChunkIndex, videoEntry, hsac, store);
				}
				else if (streamAudio && audioEntry instanceof DvrManifestChunkEntry)
				{
					encInfo = encInfoDelegate.getEncryptionInfo(1, audioChunkIndex, audioEntry, hsac, store);
				}
				
				if (encInfo != null && !(encInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.concat(280 / 82, ""), logPrefix, encInfo));
					encInfo = null;
				}
				
				if (encInfo != null && encInfo instanceof CupertinoEncInfo)
				{
					encryptor = new CupertinoEncryptor();
					encryptor.init((CupertinoEncInfo)encInfo, audioChunkIndex);
					encUrl = ((CupertinoEncInfo)encInfo).getEncUrl();
					encRepeaterBytes = ((CupertinoEncInfo)encInfo).getEncRepeaterBytes();
				}
			}

			// The chunk is marked non-cacheable, and its duration is the chosen entry's stop minus
			// start.
			LiveStreamPacketizerCupertinoChunk cc = new LiveStreamPacketizerCupertinoChunk(audioChunkIndex);
			cc.setStartTimecode(abstimecode);
			cc.setCacheable(false);
			cc.setEncUrl(encUrl);
			cc.setEncRepeaterBytes(encRepeaterBytes);
			cc.setStreamMode(streamMode);
			cc.setDuration(timecode - videoTimecode);
			
			if (streamAudio)
				cc.setCodecInfoAudio(audioInfo);
			if (streamVideo)
				cc.setCodecInfoVideo(videoInfo);

			// The header is queued before any media so that it becomes the chunk's first block.
			// Stream modes other than 1, 2 and 3 yield no header.
			byte[] header = buildChunkHeader(dvrAdapterContext, streamMode, videoCodecId, audioCodecId, abstimecode);
			if (header != null)
			{
				CupertinoTSHolder holder = new CupertinoTSHolder(IVHost.CONTENTTYPE_DATA, -1, header, 0, header.length, abstimecode, abstimecode * 90l);
				queueHolder(cc, holder, false);
			}

			DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();
			
			
			List<AMFPacket> videoPacketList = null;
			if (streamVideo)
				videoPacketList = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, playlistStartTimecodeMillis);
				
			// create audio packet list and calculate timecode rebase offset
			long audioRebaseOffset = 0;
			List<AMFPacket> audioPacketList = null;
			if (streamAudio)
			{
				audioPacketList = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, playlistStartTimecodeMillis);
				
				UUIDDvrHeaderData dvrHeaderData = parser.extractHeaderInfo(audioChunk);
				if (dvrHeaderData != null)
				{
					// The offset is the header's 90 kHz start minus its start times 90, and it is
					// kept only within 180 ticks. For example, 90150 against 1000 gives 150, which
					// is kept; 90300 gives 300, which is reset to 0.
					audioRebaseOffset = dvrHeaderData.packetStart90-dvrHeaderData.packetStart*90L;
					if (Math.abs(audioRebaseOffset) > 180)
						audioRebaseOffset = 0;
				}
			}
			
			// fetch codec info from audio packet if needed
			if (streamAudio && audioPacketList != null && (audioSampleRate == -1 || audioSampleCount == -1))
			{
				MediaCodecInfoAudio audioInfoFromPacket = extractAudioInfoFromPacket(audioCodecId, audioPacketList.get(0));
				if (audioInfoFromPacket != null)
				{
					audioSampleRate = audioInfoFromPacket.getAudioSampleFrequency();
					audioSampleCount = audioInfoFromPacket.getAudioSamplesPerFrame();
				}
			}
			
			// drop the first audio packet for audio codec id 2
			
			List<AMFPacket> mergedPacketList = new ArrayList<AMFPacket>();
			
			if (streamAudio && audioPacketList != null && !audioPacketList.isEmpty())
			{
				// This removes the same first packet that the fallback above may already have
				// read.
				if (audioCodecId == 2)
				{
					AMFPacket droppedPacket = audioPacketList.remove(0);
				}
				
				mergedPacketList.addAll(audioPacketList);
			}
			
			if (streamVideo && videoPacketList != null && !videoPacketList.isEmpty())
			{
				mergedPacketList.addAll(videoPacketList);
			}
			
			// Collections.sort is stable, so packets with equal timecodes keep their
			// audio-before-video order from the merge.
			Collections.sort(mergedPacketList, new PacketTimeComparator());
			
			CupertinoPacketHolder audioConcatHolder = null;
			
			long packetTimecode;
			
			int chunkAudioCount = 0;

			int prevSampleRate = -1;
			long prevPacketTimecodeInSampleRateMillis = 0;
			
			for (AMFPacket packet : mergedPacketList)
			{
				// update timecodes based on sample rate
				int packetType = packet.getType();
				CupertinoPacketHolder holder = packetToHolder(packet);
				packet.setAbsTimecode(holder.getTimecode());
				
				// Audio packets are collected only when both the sample rate and the samples per
				// frame are known; otherwise they match neither branch and are left out of the
				// chunk.
				if (packetType == IVHost.CONTENTTYPE_AUDIO && audioSampleRate > 0 && audioSampleCount > 0)
				{
					packetTimecode = holder.getTimecode();
					timecode90 = packetTimecode * 90L + audioRebaseOffset;
					
					// For codec ids 2 and 10, timestamps follow a running sample count, in a
					// variable that despite its name holds samples, not milliseconds. Other audio
					// codecs keep packetTimecode * 90 plus the offset.
					if (audioCodecId == 2 || audioCodecId == 10)
					{
						// timecodes counted in samples at the current sample rate
						long packetTimecodeInSampleRateMillis;
						long packetTimecodeInSampleRate;
						// On the first packet or a rate change, the count is anchored from the
						// real time. For example, 1000 ms at 44100 Hz gives 90000 ticks, which is
						// 44100 samples.
						if (prevSampleRate == -1 || prevSampleRate != audioSampleRate)
						{
							prevSampleRate = audioSampleRate;
							packetTimecodeInSampleRate = Math.round((packetTimecode * 90L + audioRebaseOffset) * (double)prevSampleRate / 90000d);
							packetTimecodeInSampleRateMillis = packetTimecodeInSampleRate;
							timecode90 = packetTimecode * 90L + audioRebaseOffset;
						}
						else
						{
							// The expected position is the previous count plus one frame. If it
							// lies more than 1 ms from the packet time, the count is re-anchored.
							// For example, 44100 + 1024 = 45124 samples is 1023.2 ms; against 1023
							// the delta rounds to 0, so timecode90 becomes round(45124 * 90000 /
							// 44100) = 92090.
							long expectedPacketTimecodeInSampleRateMillis = prevPacketTimecodeInSampleRateMillis + audioSampleCount;
							long calculatedTimecodeDelta = (int)(Math.abs(Math.round((expectedPacketTimecodeInSampleRateMillis * 1000d / (double)prevSampleRate) - packetTimecode)));
							if (calculatedTimecodeDelta > 1)
							{
								packetTimecodeInSampleRate = Math.round((packetTimecode * 90L + audioRebaseOffset) * (double)prevSampleRate / 90000d);
								packetTimecodeInSampleRateMillis = packetTimecodeInSampleRate;
								timecode90 = packetTimecode * 90L + audioRebaseOffset;
							}
							else
							{
								packetTimecodeInSampleRateMillis = expectedPacketTimecodeInSampleRateMillis;
								packetTimecodeInSampleRate = Math.round((double)(expectedPacketTimecodeInSampleRateMillis * 90000L) / (double)prevSampleRate);
								timecode90 = packetTimecodeInSampleRate;
							}
						}
						
						prevPacketTimecodeInSampleRateMillis = packetTimecodeInSampleRateMillis;
					}
					
					holder.setTimecode90(timecode90);
					
					// A batch takes its timecodes from its first packet, is packetized once it
					// holds concatTSFilesCount holders, and then restarts. Each batch counts as
					// one audio unit.
					if (audioConcatHolder == null)
					{
						audioConcatHolder = new CupertinoPacketHolder();
						audioConcatHolder.setType(IVHost.CONTENTTYPE_AUDIO);
						audioConcatHolder.setCodecInfo(audioInfo);
						audioConcatHolder.setTimecode(packetTimecode);
						audioConcatHolder.setTimecode90(timecode90);
					}
					
					audioConcatHolder.addHolder(holder);
					if (audioConcatHolder.getHolders().size() == concatTSFilesCount)
					{
						ingestPacketHolder(cc, audioConcatHolder, streamMode);
						chunkAudioCount++;
						audioConcatHolder = null;
					}
				}
				else if (packetType == IVHost.CONTENTTYPE_VIDEO)
				{
					// Video packets are packetized one at a time, tagged with the chunk's video
					// codec info.
					holder.setCodecInfo(videoInfo);
					ingestPacketHolder(cc, holder, streamMode);
				}
			}
			
			// A partial final batch is still packetized and counted.
			if (audioConcatHolder != null)
			{
				ingestPacketHolder(cc, audioConcatHolder, streamMode);
				chunkAudioCount++;
			}
			
			cc.setAudioCount(chunkAudioCount);
			// Queuing null with isLast flushes the last pending block, encrypting it as the final
			// block.
			queueHolder(cc, null, true);
			
			if (isDebug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence("", 11 * 15), logPrefix, store == null ? Base64.subSequence("", 1563 / 234) : store.getContextStr(), cc.getAudioCount(), cc.getVideoCount(), cc.getBlockCount(), cc.getDataSize()));
			return cc;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence("", -3 - 40), logPrefix, store == null ? FileChunk.concat(-27 - -24, "") : store.getContextStr()), e);
			e.printStackTrace();
		}
	
		return null;

	}
	
	/**
	 * Rebuilds audio codec info from a packet's payload, or returns null for other codecs or
	 * payloads that are too short.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket amfPacket)
	{
		MediaCodecInfoAudio audioInfo = null;
		if (audioCodecId == 10)
		{
			// For AAC, the codec config is decoded from byte offset 2 only when the payload has at
			// least 4 bytes. The config bytes kept are everything after the first two bytes.
			AACFrame aacFrame = amfPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2) : null;
			if (aacFrame != null)
			{
				byte[] codecConfig = new byte[amfPacket.getSize()-2];
				System.arraycopy(amfPacket.getData(), 2, codecConfig, 0, codecConfig.length);
				audioInfo = new MediaCodecInfoAudio();
				audioInfo.setCodecId(10);
				audioInfo.setAudioObjectType(aacFrame.getProfileObjectType());
				audioInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				audioInfo.setAudioChannels(aacFrame.getChannels());
				audioInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
				audioInfo.setCodecConfig(codecConfig);
			}
		}
		else if (audioCodecId == 2 && amfPacket.getSize() >= 5)
		{
			byte[] mp3Header = new byte[4];
			MP3HeaderData headerData = new MP3HeaderData();
			// For MP3, four bytes from offset 1 are treated as a frame header. A zero sync result
			// means no header was found and null is returned.
			System.arraycopy(amfPacket.getData(), 1, mp3Header, 0, 4);
			int mp3Sync = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, headerData);
			if (mp3Sync != 0)
			{
				MP3BufferedDecoder.decodeHeader(mp3Sync, 0, headerData);
				int channels = 2;
				// Mode 3 gives one channel; every other mode, including unexpected values, gives
				// two.
				switch (headerData.h_mode)
				{
					case 0:
						channels = 2;
						break;
					case 1:
						channels = 2;
						break;
					case 2:
						channels = 2;
						break;
					case 3:
						channels = 1;
						break;
					default:
						break;
				}

				audioInfo = new MediaCodecInfoAudio();
				audioInfo.setCodecId(2);
				audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
				audioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
				audioInfo.setAudioChannels(channels);
				audioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
			}
		}
		
		return audioInfo;
	}
	
	/**
	 * Wraps a packet using its absolute timecode, with a 90 kHz copy at times 90. Codec id stays 0
	 * for types other than audio and video, and the key flag is set only for video.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long timecode = packet.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		int type = packet.getType();

		int codecId = 0;
		
		if (type == IVHost.CONTENTTYPE_AUDIO)
			codecId = FLVUtils.getAudioCodec(packet);
		else if (type == IVHost.CONTENTTYPE_VIDEO)
			codecId = FLVUtils.getVideoCodec(packet);
		
		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, type, codecId, isCodecConfig, timecode, timecode * 90L);
		if (type == IVHost.CONTENTTYPE_VIDEO)
		{
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));
		}
		return holder;
	}

	/**
	 * Stream mode 1 gets a TS table header for the given codecs, optionally after resetting the
	 * packetizer counters. Modes 2 and 3 get an audio tag header stamped at the 90 kHz timecode,
	 * and other modes get null.
	 */
	private final byte[] buildChunkHeader(DvrPlayerAdapterContextCupertino dvrAdapterContext, int streamMode, int videoCodecId, int audioCodecId, long timecode)
	{
		byte[] tsPatPmtHeader = null;
		
		if (streamMode == 1)
		{
			if (dvrAdapterContext.onChunkStartResetCounter)
				tsPacketizer.resetCounters();
			tsPatPmtHeader = tsPacketizer.getTSHeader(videoCodecId, audioCodecId);
		}
		else if (streamMode == 3 || streamMode == 2)
		{
			long timecode90 = timecode * 90;
			tsPatPmtHeader = tsPacketizer.getAudioID3TagHeader(timecode90);
		}
		
		return tsPatPmtHeader;
	}
	
	/**
	 * Holds one holder back, so that each block is added only when the next call arrives. For
	 * calls A, B and null, A is added when B arrives (not final) and B is added on the null call
	 * (final). Encryption replaces the block only when the encryptor returns data.
	 */
	private final void queueHolder(LiveStreamPacketizerCupertinoChunk lspcc, CupertinoTSHolder packetHolder, boolean isLast)
	{
		if (pendingHolder != null)
		{
			if (encryptor != null)
			{
				byte[] block = pendingHolder.getBlock();
				int offset = pendingHolder.getOffset();
				int len = pendingHolder.getLen();
				byte[] tmpBlock = encryptor.encryptChunk(block, offset, len, packetHolder == null);

				if (tmpBlock != null)
				{
					pendingHolder.setBlock(tmpBlock);
					pendingHolder.setOffset(0);
					pendingHolder.setLen(tmpBlock.length);
				}
			}
			
			addHolderToChunk(lspcc, pendingHolder);
			pendingHolder = null;
		}
		
		pendingHolder = packetHolder;
	}
	
	/**
	 * Updates the audio, video and key counts by holder type, appends the block's bytes, and grows
	 * the data size by the holder's source data length. A null chunk leaves everything unchanged.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerCupertinoChunk lspcc, CupertinoTSHolder tsHolder)
	{
		if (lspcc != null)
		{
			byte[] buf = tsHolder.getBlock();
			
			switch (tsHolder.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
						lspcc.incAudioCount();
					break;
				case IVHost.CONTENTTYPE_VIDEO:
						lspcc.incVideoCount();
					if (tsHolder.isKey())
						lspcc.incVideoKeyCount();
					break;
				default:
					break;
			}
			
			lspcc.addBlock(buf, tsHolder.getOffset(), tsHolder.getLen());
			lspcc.incDataSize(tsHolder.getDataLen());
		}
	}
	
	/**
	 * Orders packets by absolute timecode, using the sign of the difference.
	 */
	private final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		public int compare(AMFPacket p1, AMFPacket p2)
		{
			long offset = p1.getAbsTimecode() - p2.getAbsTimecode();
			
			if (offset < 0)
				return -1;
			else if (offset > 0)
				return 1;
			else
				return 0;
		}
	}
	
	/**
	 * Builds a fresh context from the DVR properties on every call, so its flags reflect the
	 * current properties each time.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext hsac)
	{
		WMSProperties props = getDvrProperties(hsac);
		return new DvrPlayerAdapterContextCupertino(props, hsac);
	}
}
