/*
 * Builds Smooth Streaming client manifests and media fragments from recorded DVR chunks. The two
 * playlist methods pick the manifest entries for a request and shift them into a common timeline.
 * They turn the shifted lists into stream index, quality level and chunk time blocks between a
 * header and a closing piece, and add a protection header when the first entry carries PlayReady
 * key info. The fragment methods each fetch one stored chunk. They encrypt its packets with
 * PlayReady when the manifest entry holds key info, then rewrite its atoms. The rewrite covers the
 * chunk index, the time offset and the read-ahead list of the chunks that follow, and the result
 * is returned as one PacketFragment. Times are kept in milliseconds internally and multiplied by
 * 10000 into the 100 ns units of the 10,000,000 timescale that is written out.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	/**
	 * Class handed to WMSLoggerFactory for every log call in this adapter.
	 */
	private static final Class<DvrPlayerAdapterSmoothStreaming> thisClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Prefix passed as the first format argument of every log message here.
	 */
	private static final Object logPrefix = Base64.subSequence("", 55 * 19); 

	/**
	 * Passed to PlayReadyUtils.encryptVideo with every video packet when a chunk is PlayReady
	 * encrypted; it is protected so subclasses can change the value.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;
	/**
	 * Tolerance handed to getDvrChunkNearTime, so a time request can match a chunk whose time is
	 * close to, but not exactly, the requested value.
	 */
	private long nearTimeTolerance = 50;
	
	/**
	 * Debug is on when the base class says so; otherwise a boolean property of the streamer
	 * context decides, defaulting to the inherited debug flag when the property is absent.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContextDvr)
	{
		if(super.isDebug(httpContextDvr))
			return true;
		
		WMSProperties properties = httpContextDvr.getProperties();
		
		boolean debug = properties.getPropertyBoolean(Base64.subSequence("", -15 - -34), super.debug);
		
		return debug;
	}
	
	/**
	 * Builds a single-bitrate manifest for one store: a header, a video stream index, an optional
	 * audio stream index, an optional protection block and a closing piece. Returns null when the
	 * store is null, has no video, yields no video entries or shifted entries, or when any
	 * exception is thrown (which is logged).
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContextDvr, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest request)
	{
		if(dvrStreamStore == null)
			return null;
		
		boolean debug = isDebug(httpContextDvr);
		if(debug)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(FileChunk.concat(11 * 45, ""), logPrefix, request, dvrStreamStore.getContextStr()));
		
		DvrPlayerAdapterContextSmooth cFlags = createContextSmooth(httpContextDvr);
				
		try
		{
			long playlistStart = 0;
			boolean isLiveRequest = true;
			if(request != null)
			{
				// Only the playlist start is taken from the converted request; it selects which
				// codec entry describes the video and audio parameters.
				DvrPlaylistRequest tmpRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, request);
				if(tmpRequest != null)
					playlistStart = tmpRequest.getPlaylistStart();
			
				isLiveRequest = request.isLiveRequest();
			}
			
			// A playlist is treated as live only when both the request and the store are live; a
			// null request counts as a live request.
			boolean isLive = isLiveRequest && dvrStreamStore.isLive();
			// Its value minus one is written into the live header and matches
			// getLastAvailableChunkIndex further down.
			int minIndex = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();
				
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.concat(125 - 52, "")).append("\n");
			
			if(!dvrStreamStore.hasVideo())
			{
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence("", 47 * 15), logPrefix, dvrStreamStore));
				return null;
			}
			
			// 9: video
			List<DvrManifestEntry>dvrEntries = getEntries(IVHost.CONTENTTYPE_VIDEO, dvrStreamStore, request, true);					
			if(dvrEntries == null || dvrEntries.isEmpty())
				return null;
			
			IDvrManifest dvrManifest = dvrStreamStore.getManifest();
			// The instanceof test adds nothing beyond the null check here, so vce is null exactly
			// when no codec entry covers playlistStart.
			DvrManifestCodecEntry tmpCodecEntry = dvrManifest.getCodecEntryForTime(playlistStart);
			DvrManifestCodecEntry vce = null;
			if(tmpCodecEntry != null && tmpCodecEntry instanceof DvrManifestCodecEntry)
				vce = tmpCodecEntry;
			
			// Entries are shifted with no alignment entry, because a single store needs no
			// alignment against other bitrates.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpContextDvr, dvrStreamStore, dvrEntries, request, null);
			if(CollectionUtils.isEmpty(shiftedEntries))
				return null;
			long duration = calculateDuration(shiftedEntries);
			// The window is computed while both values are still in milliseconds; the conversion
			// to 100 ns happens only afterwards.
			long windowDuration = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds(), duration);
			
			duration = duration*10000L;           // duration to 100ns scale
			windowDuration = windowDuration*10000L;  // windowDuration to 100ns scale
			// Ten million ticks per second, matching the 100 ns units; a 2000 ms chunk is
			// therefore written as 20,000,000.
			long timeScale = 10000000;
			
			// The live header carries fragment counts, timescale and two track flags from cFlags,
			// followed by a line with minIndex - 1 and the window length; the on-demand header
			// carries seek and clip flags instead.
			if(isLive)
			{
				String audioTrack = Base64.subSequence("", -30 - 13);
				if(cFlags.useVideoTrack)
					audioTrack = FileChunk.concat(533 / 84, "");
				
				String videoTrack = FileChunk.concat(1127 / 187, "");
				if(cFlags.useAudioTrack)
					videoTrack = Base64.subSequence("", 1158 / 174);
				sb.append(String.format(FileChunk.concat(61 + 57, ""), cFlags.maxFragmentCount, cFlags.minFragmentCount, timeScale, audioTrack, videoTrack));
				sb.append(String.format(Base64.subSequence("", 33 * 27), minIndex - 1, windowDuration));
			}
			else
			{
				String canSeek = Base64.subSequence("", 42 - 29);
				if(cFlags.allowSeek)
					canSeek = FileChunk.concat(255 / 37, "");
				
				String canClip = FileChunk.concat(59 - 52, "");
				if(cFlags.allowRewind)
					canClip = Base64.subSequence("", 51 + 76);
				sb.append(String.format(Base64.subSequence("", -22 - -29), cFlags.maxFragmentCount, cFlags.minFragmentCount, timeScale, canSeek, canClip));
				// The duration is written only when cFlags.allowLive is set; otherwise 0 is
				// written.
				sb.append(String.format(Base64.subSequence("", 47 * 3), cFlags.allowLive?duration:0L));
			}
			sb.append("\n");
			
			// A bitrate of zero or less from the inherited calcBitrate falls back to 400000 for
			// video; the audio branch below uses 12500.
			int bitrate = calcBitrate(dvrEntries);
			if(bitrate <= 0)
				bitrate = 400000;
			
			String s = buildVideoStreamIndex(dvrStreamStore, cFlags, shiftedEntries, vce, bitrate, null);
			sb.append(s);
		
			// shiftedEntries is reassigned here, so the protection header below reads the audio
			// list when audio exists and the video list otherwise.
			if(dvrStreamStore.hasAudio())
			{
				// 8: audio
				dvrEntries = getEntries(IVHost.CONTENTTYPE_AUDIO, dvrStreamStore, request, true);
				shiftedEntries = dvrEntriesToShiftedEntries(httpContextDvr, dvrStreamStore, dvrEntries, request, null);
				
				bitrate = calcBitrate(dvrEntries);
				if(bitrate <= 0)
					bitrate = 12500;
								
				s = buildStreamIndex(dvrStreamStore, cFlags, shiftedEntries, vce, bitrate, null);
				sb.append(s);
			}
			
			s = buildProtectionHeaderLine(httpContextDvr, dvrStreamStore, shiftedEntries);
			if(!StringUtils.isEmpty(s))
				sb.append(s);
			
			sb.append(FileChunk.concat(721 / 212, ""));
			
			if(debug)
				WMSLoggerFactory.getLogger(thisClass).info(String.format(FileChunk.concat(31 - 14, ""), logPrefix, dvrStreamStore.getContextStr(), sb.toString()));
			
			// getBytes() without an argument encodes the manifest with the platform default
			// charset.
			return sb.toString().getBytes();
		}
		catch (Exception e)
		{
			// Any failure while building is logged with the stream context, and the method falls
			// through to return null.
			WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.subSequence("", 109 + 33), logPrefix, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}
				
		return null;
	}

	/**
	 * Returns an empty string unless the store has an encryption delegate, the list is non-empty
	 * and the first entry's key info of kind 2 is a PlayReadyKeyInfo. In that case the result is
	 * three appended pieces with the Base64 protection header bytes in the middle.
	 */
	private final String buildProtectionHeaderLine(IHTTPStreamerApplicationContext httpContextDvr, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> dvrEntries)
	{
		StringBuffer sb = new StringBuffer();

		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStreamStore);
		if(encryptionDelegate != null)
		{
			if(!dvrEntries.isEmpty())
			{
				DvrMbrShiftedEntry shiftedEntry  = dvrEntries.get(0);
				DvrManifestEntry dvrManifestEntry = shiftedEntry.entry;
				// Only the first entry is consulted, so the header written describes the key info
				// in effect at the start of the list.
				IDvrEncryptionInfo encryptionInfo = encryptionDelegate.getEncryptionInfo(2, dvrManifestEntry.getIndex(), dvrManifestEntry, httpContextDvr, dvrStreamStore);
			
				// Key info of any other class is logged and then dropped, which leaves the
				// returned string empty.
				if(encryptionInfo != null && !(encryptionInfo instanceof PlayReadyKeyInfo))
				{
					WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence("", -20 - -64), logPrefix, encryptionInfo));
					encryptionInfo = null;
				}
			
				if(encryptionInfo != null)
				{
					PlayReadyKeyInfo prki = (PlayReadyKeyInfo)encryptionInfo;
					if(prki != null)
					{
						String playReadyHeader = "";
						byte[] b = prki.getProtectionHeaderBytes();
						if(b != null)
							playReadyHeader = Base64.encodeBytes(b, 8);

						sb.append(Base64.subSequence("", 88 - 73));
						sb.append(FileChunk.concat(787 / 161, "")+ playReadyHeader +FileChunk.concat(89 - 40, "")+ "\n");
						sb.append(FileChunk.concat(42 - -61, ""));
					}
				}
			}
		}	
		
		return sb.toString();
	}

	/**
	 * Returns 0 when the storage window is zero or negative. For example, a 60 second window with
	 * a 90,000 ms duration gives min(90000, 60000) = 60,000.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds, long duration)
	{
		long maxDuration = 0;

		// use the smaller of the dvr window setting (seconds * 1000) and the actual duration
		if(dvrStorageWindowSeconds > 0)
			maxDuration = Math.min(duration, dvrStorageWindowSeconds * 1000);

		return maxDuration;
	}
	
	/**
	 * Builds a multi-bitrate manifest from a playlist of bitrate entries, each of which can be
	 * backed by its own stream store. The order is: pick an audio stream, resolve a store per
	 * bitrate, build the audio block, and build the video block with every quality level. The
	 * header is written last in code but placed first in the output. Returns an empty string if
	 * anything throws.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext	httpContextDvr, Map<String, String> queryStr, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String baseStreamName, boolean blockingSend, 
										  SmoothStreamingLivePlaylist playlist, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment alignment)
	{
		try
		{
			StringBuffer sb = new StringBuffer();
			boolean debug = isDebug(httpContextDvr);
			if(debug)
				WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence("", 143 / 33), logPrefix, request, appInstance.getName(), dvrSessionInfo, baseStreamName));

			// Determine the DvrStreamStore to use for the audio block (prefer the playlist's audio stream)
			String dvrManagerId = dvrSessionInfo.getDvrManagerId();
			int minIndex = -1;
			DvrPlayerAdapterContextSmooth cFlags = createContextSmooth(httpContextDvr);
			
			// first loop through and pick the audio stream name
			String intlAudioStreamName  = null;
			String anyAudioStreamName = null;
			int bitrateForBackUp = 12500;
			String audioStreamName = playlist.getAudioStreamName();
			
			// The first entry with a stream name becomes the fallback audio stream, and its
			// bitrate becomes the fallback audio bitrate. An entry whose name equals the
			// playlist's audio stream name is preferred over it.
			for (String bitrateStr : playlist.getBitrates())
			{
				int bitrate = Integer.parseInt(bitrateStr);
				SmoothStreamingLivePlaylistEntry entry = playlist.get(bitrateStr);
				String streamName = entry.getStreamName();
				if (streamName == null)
				{
					continue;
				}
				if (anyAudioStreamName == null)
				{
					anyAudioStreamName = streamName;
					bitrateForBackUp = bitrate;
				}
				if (streamName.equals(audioStreamName))
				{
					// preferred audio stream found
					intlAudioStreamName = streamName;
				}
			}
			
			// No name matched the playlist's audio stream, so the first named entry is used; this
			// stays null when no entry has a name.
			if (intlAudioStreamName == null)
			{
				intlAudioStreamName = anyAudioStreamName;
			}

			IDvrStreamStore audioEntryStream = null;
			IDvrStreamManager intlAudioManager = null;
			// A missing manager or store is only logged; audioEntryStream stays null and may be
			// filled from the bitrate stores in the next loop.
			intlAudioManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, intlAudioStreamName, true);
			if (intlAudioManager == null)
			{
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.concat(-18 - 9, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), intlAudioStreamName));
			}
			else
			{
				String streamType = this.determineStreamVersion(intlAudioManager, intlAudioStreamName);
				audioEntryStream = intlAudioManager.getStreamStore(streamType);
				if (audioEntryStream == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence("", 72 + 120), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), intlAudioStreamName,streamType));
				}
			}

			// next for each stream name lookup the stream manager and store
			// store a map that lets us easily look up the stream store by bitrate
			Map<String, IDvrStreamStore> uniqueDvrStreamStore = new HashMap<String, IDvrStreamStore>();

			// Starts true and becomes false as soon as any resolved store is not live, so one
			// recorded store turns the whole manifest into on-demand.
			boolean live = true;
			
			List<String> bitrateList = playlist.getBitrates();		
			
			// Bitrates whose store cannot be found are left out of uniqueDvrStreamStore, and later
			// loops skip them by looking the bitrate up in this map.
			for (String bitrateStr : bitrateList)
			{
			 	SmoothStreamingLivePlaylistEntry entry = playlist.get(bitrateStr);
			 	IDvrStreamStore store = null;
				String streamName = entry.getStreamName();
				
				IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamName, true);
				if (streamManager == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.concat(25 * 57, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName));
				}
				else
				{
					String streamType = this.determineStreamVersion(streamManager, streamName);
					store = streamManager.getStreamStore(streamType);
					if (store == null)
					{
						WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.concat(15 * 53, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamName, streamType));
						continue;
					}
					uniqueDvrStreamStore.put(bitrateStr, store);
					if (!store.isLive())
					{
						live = false;
					}
					// When the chosen audio stream gave no store, the first bitrate store that has
					// audio provides the audio block.
					if (audioEntryStream == null && store.hasAudio())
					{
						audioEntryStream = store;
					}
				}
			}
			
			// A null request leaves live as decided by the stores alone.
			if (request != null)
			{
				live = live && request.isLiveRequest();
			}

			
			String audioBlock = "";
			String protectionBlock = "";
			long durationOfStream = 0;
			long windowOfStream = 0;
			long timeScale = 10000000;

			// The audio block stays empty when no store with audio was found.
			if((audioEntryStream != null) && (audioEntryStream.hasAudio()))
			{
				IDvrStreamStore intlStreamEntry = audioEntryStream;
				
				IDvrManifest manifest = intlStreamEntry.getManifest();
			
				// The request is converted with this store's own time map, because each store may
				// keep its own time scale.
				DvrPlaylistRequest tmpRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
				
				DvrManifestCodecEntry tmpCodecEntry = manifest.getCodecEntryForTime(tmpRequest.getPlaylistStart());
				DvrManifestCodecEntry vce = null;
				if(tmpCodecEntry != null && tmpCodecEntry instanceof DvrManifestCodecEntry)
					vce = tmpCodecEntry;
								
				// minIndex is taken from the first store that reaches this point: the audio store
				// here, or else the first video store in the loop below.
				if(minIndex == -1)
					minIndex = intlStreamEntry.getDvrManager().getMinimumAvailableChunks();
				
				// video entries (9) when there are video stores, else audio entries (8)
				int mediaType = 9;
				if (uniqueDvrStreamStore.isEmpty())
				{
					mediaType = 8;
				}
				
				List<DvrManifestEntry> dvrEntries = getEntries(mediaType, intlStreamEntry, tmpRequest, false);
				if (dvrEntries != null && !dvrEntries.isEmpty())
				{
					// For non-blocking sends the bitrate comes from the playlist: its entry audio
					// bitrate when positive, else its parsed audio bitrate string, else the
					// fallback from the first loop.
					if (!blockingSend) 
					{
						if (playlist.getEntryBitrateAudio() > 0)
							bitrateForBackUp = playlist.getEntryBitrateAudio();
						else if (playlist.getAudioBitrate() != null)
						{
							bitrateForBackUp = Integer.parseInt(playlist.getAudioBitrate());
						}
					}
						
					DvrPlaylistAlignmentEntry entry = null;
					if (alignment != null)
					{
						entry = alignment.get(intlStreamEntry.getStreamName());
					}
					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpContextDvr, intlStreamEntry, dvrEntries, request, entry);
					
					int bitrate = bitrateForBackUp;
					// Blocking sends measure the bitrate from the entries and use the fallback
					// only when the measurement is zero or less.
					if (blockingSend)
					{
						bitrate = calcBitrate(dvrEntries);
						if (bitrate <= 0)
						{
							bitrate = bitrateForBackUp;
						}
					}
						
					String s = buildStreamIndex(intlStreamEntry, cFlags, shiftedEntries, vce, bitrate, entry);
					audioBlock = s;
				}
				else
				{
					WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.concat(-55 - 41, ""), logPrefix, intlStreamEntry.getContextStr()));
				}
			}
								
			// Collects the video stream info line, one quality level per bitrate and the shared
			// chunk times.
			StringBuffer sbQuality = new StringBuffer();
			
			String commonChunkTimes = "";
			boolean firstPass = true;
			
			long startIndex = -1;

			// Counts only bitrates that have entries, so quality level indexes stay consecutive
			// from 0 even when a store is skipped.
			int bitrateIdx = 0;
			for (String bitrateStr : bitrateList)
			{
				int bitrate = Integer.parseInt(bitrateStr);
				IDvrStreamStore store = uniqueDvrStreamStore.get(bitrateStr);
				if (store == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.concat(-8 - -51, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), bitrateStr));
					continue;
				}
				
				if(minIndex == -1)
					minIndex = store.getDvrManager().getMinimumAvailableChunks();
				
				IDvrManifest manifest = store.getManifest();
				
				DvrPlaylistRequest tmpRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
				List<DvrManifestEntry> dvrEntries = getEntries(IVHost.CONTENTTYPE_VIDEO, store, tmpRequest, false);
				
				DvrManifestCodecEntry tmpCodecEntry = manifest.getCodecEntryForTime(tmpRequest.getPlaylistStart());
				DvrManifestCodecEntry vce = null;
				if(tmpCodecEntry != null && tmpCodecEntry instanceof DvrManifestCodecEntry)
					vce = tmpCodecEntry;
				
				if(dvrEntries.size() > 0)
				{
					DvrPlaylistAlignmentEntry entry = null;
					if (alignment != null)
					{
						entry = alignment.get(store.getStreamName());
					}
					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpContextDvr, store, dvrEntries, request, entry);
					
					// remember the first chunk index of the first bitrate with entries
					if (startIndex == -1 && !CollectionUtils.isEmpty(shiftedEntries))
					{
						// The first chunk index is stored in the session, where it can be read
						// back after this call returns.
						startIndex = getFirstChunkIndex(shiftedEntries);
						dvrSessionInfo.setFirstChunkIndex(startIndex);
					}
					
					// The protection block, stream info, duration, window and chunk times all come
					// from the first bitrate that has entries. Every other bitrate shares those
					// chunk times and adds only its own quality level.
					if(firstPass)
					{
						protectionBlock = buildProtectionHeaderLine(httpContextDvr, store, shiftedEntries);
						sbQuality.append(buildVideoStreamInfo(store, uniqueDvrStreamStore.size(), shiftedEntries, vce));
						sbQuality.append("\n");
						durationOfStream = calculateDuration(shiftedEntries);
						windowOfStream = determineDvrWindowDuration(store.getDvrStorageWindowSeconds(), durationOfStream);
						// A single chunk-time list is emitted after all quality levels, so every
						// bitrate is assumed to follow the first bitrate's chunk boundaries.
						commonChunkTimes = buildChunkTimes(cFlags, shiftedEntries);
						firstPass = false;
					}

					String s = buildVideoQualityLevel(cFlags, bitrateIdx++, shiftedEntries, vce, bitrate);
					sbQuality.append(s);
					sbQuality.append("\n");
				}
			}
					
			// When no bitrate had entries, this still appends the empty chunk times and the
			// closing piece.
			sbQuality.append(commonChunkTimes);
			sbQuality.append(FileChunk.concat(-61 - 51, ""));
			sbQuality.append("\n");
			
			// Both values are milliseconds until here; for example 120,000 ms becomes
			// 1,200,000,000 in 100 ns units.
			durationOfStream = durationOfStream*10000L;                  // scale to 100ns for param settings
			windowOfStream = windowOfStream*10000L;                  // scale to 100ns for param settings
						
			// The header and the flags are chosen the same way as in getAbsolutePlaylist.
			if(live)
			{
				String ecFlag = Base64.subSequence("", 15 * 39);
				if(cFlags.useVideoTrack)
					ecFlag = Base64.subSequence("", 49 + 37);
				
				String mfrFlag = FileChunk.concat(23 * 55, "");
				if(cFlags.useAudioTrack)
					mfrFlag = FileChunk.concat(60 - -35, "");
				sb.append(String.format(Base64.subSequence("", 483 / 95), cFlags.maxFragmentCount, cFlags.minFragmentCount, timeScale, ecFlag, mfrFlag));				
				sb.append(String.format(Base64.subSequence("", 920 / 249), minIndex - 1, windowOfStream));
			}
			else
			{
				String canSeek = FileChunk.concat(80 + 9, "");
				if(cFlags.allowSeek)
					canSeek = Base64.subSequence("", 1039 / 161);
				
				String canClip = Base64.subSequence("", 48 - 18);
				if(cFlags.allowRewind)
					canClip = FileChunk.concat(87 + 42, "");
				sb.append(String.format(FileChunk.concat(870 / 225, ""), cFlags.maxFragmentCount, cFlags.minFragmentCount, timeScale, canSeek, canClip));
				sb.append(String.format(Base64.subSequence("", -34 - 55), cFlags.allowLive?durationOfStream:0L));
			}
			sb.append("\n");
						
			// The output order is header, audio block, video block, protection block and closing
			// piece, even though the header was built last.
			sb.append(audioBlock);
			sb.append(sbQuality);
			
			// protection block is taken from the first video store
			if(!StringUtils.isEmpty(protectionBlock))
				sb.append(protectionBlock);
			sb.append(Base64.subSequence("", 63 * 9));
			if(debug)
				WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence("", 779 / 192), logPrefix, sb.toString()));
			
			return sb.toString();
		}
		catch (Exception e)
		{
			// On failure the error is logged with the base stream name, and the method falls
			// through to return an empty string.
			WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.subSequence("", 9 * 31), logPrefix, baseStreamName), e);
			e.printStackTrace();
		}
		
		return "";
	}
		
	
	/**
	 * Writes the audio stream index: a header formatted with the chunk count, one quality level
	 * and a URL pattern, then a single audio quality level at index 0 and the chunk times. Returns
	 * an empty string for an empty list; vce must not be null when entries exist, because
	 * buildAudioQualityLevel reads its audio codec.
	 */
	private final String buildStreamIndex(IDvrStreamStore store, DvrPlayerAdapterContextSmooth cFlags, List<DvrMbrShiftedEntry> dvrEntries, DvrManifestCodecEntry vce, int bitrate, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer sb = new StringBuffer();
		int entriesSize = dvrEntries.size();
		String streamId = getStoreRandomString(store);

		if(entriesSize > 0)
		{
			int chunkCount = entriesSize;
			int mediaCount = 1;
			
			String type = Base64.subSequence("", -9 - -31);
			// The URL pattern embeds the store's random string between a type prefix and a suffix.
			String url = type + streamId + FileChunk.concat(35 * 63, "");  
			sb.append(String.format(Base64.subSequence("", -42 - 50), chunkCount, mediaCount, url)).append("\n");
			
			
			// Index 0 is used because an audio stream index here always carries exactly one
			// quality level.
			String s = buildAudioQualityLevel(cFlags, 0, dvrEntries, vce, bitrate);
			
			sb.append(s);
			sb.append("\n");
			sb.append(buildChunkTimes(cFlags, dvrEntries));
			sb.append(FileChunk.concat(8 - -9, "")).append("\n");
		}
				
		return sb.toString();
	}
	
	/**
	 * Reads the index of the first shifted entry; callers must pass a non-empty list.
	 */
	private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		DvrMbrShiftedEntry entry = shiftedEntries.get(0);
		return entry.index;
	}

	/**
	 * Formats one audio quality level from the codec entry's audio codec: index, bitrate, a fourCC
	 * and wave format string, sample frequency, channel count and the codec config bytes as hex.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth cFlags, int index, List<DvrMbrShiftedEntry> dvrEntries, DvrManifestCodecEntry vce, int bitrate)
	{
		String s = "";
		
		MediaCodecInfoAudio mci = vce.getAudioCodec();
		
		int audioCodecId = mci.getCodecId();
		int audioSampleFrequency = mci.getAudioSampleFrequency();		
		String codecDataHex = BufferUtils.encodeHexString(mci.getCodecConfig());

		String fourCC = Base64.subSequence("", 61 - 46);
		String waveFormatEx = Base64.subSequence("", 40 - -2);
		
		// Codec ids 10 and 2 each select their own fourCC and wave format strings; any other id
		// keeps the defaults set just above.
		if (audioCodecId == 10)
		{
			fourCC = Base64.subSequence("", -37 - 57);
			waveFormatEx = Base64.subSequence("", 23 * 9);
		}
		else if (audioCodecId == 2)
		{
			fourCC = Base64.subSequence("", 23 * 53);
			waveFormatEx = FileChunk.concat(-58 - 21, "");
		}
		
		String all = String.format(Base64.subSequence("", 39 * 35), index, bitrate, fourCC, audioSampleFrequency, mci.getAudioChannels(), waveFormatEx, codecDataHex);

		s = all + Base64.subSequence("", 57 * 21);
		
		return s;		
	}

	/**
	 * Writes the single-bitrate video stream index. The header is formatted with the entry count,
	 * one quality level, the display width and height (each given twice) and the URL, followed by
	 * one quality level at index 0, the chunk times and a closing piece. Returns an empty string
	 * for an empty list.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore store, DvrPlayerAdapterContextSmooth cFlags, List<DvrMbrShiftedEntry> dvrEntries, DvrManifestCodecEntry vce, int bitrate, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer sb = new StringBuffer();
		int entriesSize = dvrEntries.size();
		String streamId = getStoreRandomString(store);

		if(entriesSize > 0)
		{
			MediaCodecInfoVideo mcv = vce.getVideoCodec();
		
			int displayHeight = mcv.getDisplayHeight();
			int displayWidth = mcv.getDisplayWidth();

			String type = FileChunk.concat(71 + 117, "");
			String url = type + streamId + FileChunk.concat(479 / 96, "");  
			// The literal 1 is the quality level count, since this path always has a single video
			// bitrate.
			sb.append(String.format(FileChunk.concat(30 - -21, ""), dvrEntries.size(), 1, displayWidth, displayHeight, displayWidth, displayHeight, url)).append("\n");
		
			String s = buildVideoQualityLevel(cFlags, 0, dvrEntries, vce, bitrate);
			sb.append(s);
			sb.append("\n");
			sb.append(buildChunkTimes(cFlags, dvrEntries));
			sb.append(Base64.subSequence("", 29 * 29)).append("\n");
		}
				
		return sb.toString();
	}

	/**
	 * Formats only the header line of the multi-bitrate video stream index, which takes the number
	 * of bitrates in place of a fixed count. Returns an empty string for an empty list.
	 */
	private final String buildVideoStreamInfo(IDvrStreamStore store, int bitratesCount, List<DvrMbrShiftedEntry> dvrEntries, DvrManifestCodecEntry vce)
	{
		String s = "";
		int entriesSize = dvrEntries.size();
		String streamId = getStoreRandomString(store);

		if(entriesSize > 0)
		{
			MediaCodecInfoVideo mcv = vce.getVideoCodec();
		
			int displayHeight = mcv.getDisplayHeight();
			int displayWidth = mcv.getDisplayWidth();
			
			int chunkCount = entriesSize;
			String type = FileChunk.concat(50 - 24, "");
			String url = type + streamId + FileChunk.concat(76 - 44, "");  
			// The chunk count comes from the first bitrate's entries; the other bitrates are
			// expected to have the same count.
			s = String.format(FileChunk.concat(25 * 31, ""), chunkCount, bitratesCount, displayWidth, displayHeight, displayWidth, displayHeight, url);
		}
				
		return s;
	}

	/**
	 * Formats one video quality level: index, bitrate, the fourCC from cFlags, display size and
	 * hex codec private data. Returns an empty string for a null or empty list.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth cFlags, int index, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry vce, int bitrate)
	{
		String s = "";
		if(CollectionUtils.isEmpty(shiftedEntries))
			return s;
		
		if(shiftedEntries.size() > 0)
		{
			MediaCodecInfoVideo mcv = vce.getVideoCodec();
		
			int displayHeight = mcv.getDisplayHeight();
			int displayWidth = mcv.getDisplayWidth();
			byte[] codecConfigBytes = mcv.getCodecConfig();
			String codecPrivateDataHex = "";
			
			// The AVCC config is split into its parts and converted to the private data form; when
			// splitting fails the private data hex stays empty, but the level is still written.
			H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfigBytes, 0, codecConfigBytes.length);
			if(configParts != null)
			{
				byte[] privateData = H264Utils.configPartsToSmoothPrivateData(configParts);
				codecPrivateDataHex = Base64.subSequence("", 49 - -15)+BufferUtils.encodeHexString(privateData)+"";
			}
			
			// The fourCC comes from the context properties, not from the codec info.
			String fourCC = cFlags.h264CodecId;
			String c = String.format(FileChunk.concat(793 / 158, ""), index, bitrate, fourCC, displayWidth, displayHeight, codecPrivateDataHex);
			StringBuffer sb = new StringBuffer();
			sb.append(c);
			sb.append(FileChunk.concat(1032 / 241, ""));
		
			s = sb.toString();
		}
		
		return s;
	}

	/**
	 * Writes one line per shifted entry with its start converted to 100 ns units and an optional
	 * duration.
	 */
	private final String buildChunkTimes(DvrPlayerAdapterContextSmooth cFlags, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < shiftedEntries.size(); i++)
		{
			DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(i);
			// duration is always added to the last chunk
			
			String duration = "";
			// Durations are written for every entry when cFlags.debugEnabled is set. For example,
			// a last entry with start 4000 and stop 6000 gives start 40,000,000 and duration
			// 20,000,000.
			if(cFlags.debugEnabled || i+1 == shiftedEntries.size())
			{
				long tempDuration = shiftedEntry.stop - shiftedEntry.start;
				duration = String.format(FileChunk.concat(111 - 88, ""), tempDuration * 10000L);
			}

			String N = "";				
			
			long tmpStart = shiftedEntry.start;
			tmpStart = tmpStart * 10000L;
			
			sb.append(String.format(FileChunk.concat(35 * 39, ""), tmpStart, duration)).append("\n");
		}
		
		return sb.toString();
	}

    /**
     * A new context is built from the DVR properties on each call, so property changes take effect
     * on the next request.
     */
    private final DvrPlayerAdapterContextSmooth createContextSmooth(IHTTPStreamerApplicationContext httpContextDvr)
    {
		WMSProperties dvrStreamProps = getDvrProperties(httpContextDvr);
    	return new DvrPlayerAdapterContextSmooth(dvrStreamProps, httpContextDvr);
    }
		   
	/**
	 * Returns the fragment for a multi-bitrate playlist index. The alignment maps the index to the
	 * store that actually holds the chunk, its index there and a time delta, and the chunk is then
	 * encrypted and rewritten as needed. Returns null when the store is null, the index cannot be
	 * aligned or the chunk or its manifest entry is missing; alignment must not be null.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpContextDvr, IDvrStreamStore dvrStreamStore, int mediaType, long index, IDvrMbrPlaylistAlignment alignment)
	{
		if(dvrStreamStore == null)
			return null;
		
		boolean debug = isDebug(httpContextDvr);
		if(debug)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence("", 48 - 47), logPrefix, dvrStreamStore.getContextStr(), mediaType, index, alignment));
		
		PacketFragmentList fragList = null;
		long tempDelta = 0;
			
		// The aligned entry can point to a different store than dvrStreamStore, and all data is
		// read from that actual store.
		DvrMbrAlignedEntry alignedEntry = alignment.getAlignedEntryByIndex(dvrStreamStore, index);
		if(alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence("", 15 * 39), logPrefix, index, dvrStreamStore.getStreamName()));
			return fragList;
		}
		
		// An aligned entry without a store is logged and treated the same as a missing entry.
		if(alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence("", -66 - -35), logPrefix, index, dvrStreamStore.getStreamName(), alignedEntry.actualStore));
			return fragList;				
		}
		
		// Minimum available chunks minus one; it sets how many following chunks go into the
		// read-ahead list, and 0 or less skips the read-ahead rewrite.
		int storeMinIndex = getLastAvailableChunkIndex(dvrStreamStore);
		
		// The chunk and the manifest entry are both looked up by the actual store's own index, not
		// by the playlist index.
		DvrChunk chunk = alignedEntry.actualStore.getDvrChunkByIndex(mediaType, (int)alignedEntry.actualStoreIndex);
		DvrManifestEntry dvrEntry = alignedEntry.actualStore.getManifest().getRecordedEntryByIndex(mediaType, (int)alignedEntry.actualStoreIndex);
				
		tempDelta = alignedEntry.delta;
		if(debug)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence("", 3 * 39), logPrefix, dvrStreamStore.getContextStr(), dvrEntry, chunk));
						
		if(chunk != null && dvrEntry != null)
		{
			// older chunks still carry codec config packets
			if(getChunkHeader(chunk).version < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);

			DvrEncryptionInfoHolder eih = null;
			if(dvrEntry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)dvrEntry;
				eih = chunkEntry.getEncryptions();
			}		
			PlayReadyEncryptor encryptor = null;
			// Only encryption info of kind 2 that is a PlayReadyKeyInfo leads to encryption; any
			// other chunk is served as stored.
			if(eih != null && !eih.isEmpty())
			{
				IDvrEncryptionInfo eInfo = eih.getEncryption(2);
				if(eInfo != null && eInfo instanceof PlayReadyKeyInfo)
				{
					encryptor = new PlayReadyEncryptor();
					PlayReadyKeyInfo prki = (PlayReadyKeyInfo)eInfo;
					encryptor.init(prki);
				}
			}
			
			// Each raw packet is encrypted by media type, and the encrypted fragments are
			// collected in order. The sample data collects the per-packet results that later form
			// the PlayReady track atom.
			if(encryptor != null)
			{
				PlayReadySampleData prdata = new PlayReadySampleData();
				fragList = new PacketFragmentList();
				List<byte[]> rawPackets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk);
				for(byte[] rawPacket : rawPackets)
				{
					PlayReadyEncryptionResult result = null; 
					int size = rawPacket.length;
					if(mediaType == IVHost.CONTENTTYPE_AUDIO)
						result = PlayReadyUtils.encryptAudio(encryptor, rawPacket, 0, size);
					else if(mediaType == IVHost.CONTENTTYPE_VIDEO)
						result = PlayReadyUtils.encryptVideo(encryptor, rawPacket, 0, size, dvrSmoothPlayReadyH264ClearSize);
					
					if(result != null)
					{
						fragList.addPacketFragments(result.getFragments());
						prdata.add(result);
					}
				}
				
				// The collected sample data is flushed before it is turned into an atom.
				prdata.flush();
				// fragList holds the encrypted media bytes at this point; they replace the chunk's
				// data atom inside injectPlayReadyAtom.
				chunk = injectPlayReadyAtom(chunk, encryptor.getKeyInfo(), prdata, fragList);
			}
			
			// add read-ahead info for the following chunks
			if(chunk != null && storeMinIndex > 0)
			{
				// For a storeMinIndex of 2 this gathers the entries at index + 1 and index + 2,
				// skipping any index that has no aligned entry or store.
				List<DvrStartDuration> readAhead = new ArrayList<DvrStartDuration>();
				for (int i = 1; i <= storeMinIndex; i++)
				{
					long tempIndex = index + i;
					DvrMbrAlignedEntry tempAlignedEntry = alignment.getAlignedEntryByIndex(dvrStreamStore, tempIndex);
					if (tempAlignedEntry == null)
					{
						WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.concat(63 * 57, ""), logPrefix, dvrStreamStore.getContextStr(), tempIndex));
						continue;
					}
					if (tempAlignedEntry.actualStore == null)
					{
						continue;
					}

					// Each following entry is read from its own aligned store, since neighbouring
					// indexes may resolve to different stores.
					DvrManifestChunkEntry nextEntry = (DvrManifestChunkEntry)tempAlignedEntry.actualStore.getRecordedEntryByIndex(mediaType, (int)tempAlignedEntry.actualStoreIndex);
					if(nextEntry != null)
					{
						long start = nextEntry.getStartTimecode();
						long end = nextEntry.getStopTimecode();
						long duration = end - start;
						// The start is shifted by the neighbour's own delta, and the duration is
						// kept as stored, so read-ahead times match the aligned timeline.
						start = start + tempAlignedEntry.delta;
						readAhead.add(new DvrStartDuration(start, duration));
					}
				}

				// This rewrite also writes the playlist index and the delta into the chunk; when
				// storeMinIndex is 0 or less the chunk keeps its stored index and times.
				chunk = applyAlignedChunkAtoms(mediaType, dvrStreamStore.isLive(), (int)index, chunk, tempDelta, readAhead);
			}
			
			if(chunk != null)
			{
				// Whatever fragments were built during encryption are replaced by a single
				// fragment holding the final chunk bytes.
				byte[] data = chunk.getBytes();
				fragList = new PacketFragmentList();
				fragList.addPacketFragment(new PacketFragment(data));
				
			}
		}	
		
		if(debug)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.subSequence("", 1473 / 238), logPrefix, dvrStreamStore.getContextStr(), (fragList == null) ? -1 : fragList.size(), chunk));
		
		return fragList;
	}

	
	/**
	 * Returns the fragment whose chunk lies near a time in a single store, with no alignment, so
	 * neither the index nor the start time is rewritten. Returns null when the store is null or no
	 * chunk is found.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpContextDvr, IDvrStreamStore dvrStreamStore, int mediaType, long time)
	{		
		if(dvrStreamStore == null)
			return null;
		
		boolean debug = isDebug(httpContextDvr);
		if(debug)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(FileChunk.concat(61 * 21, ""), logPrefix, dvrStreamStore.getContextStr(), mediaType, time));
		
		PacketFragmentList fragList = null;
		
		DvrChunk chunk = null;
		long originalMinIndex = 0;
		
		if (dvrStreamStore != null)
		{
			originalMinIndex = getLastAvailableChunkIndex(dvrStreamStore);
			// Both the chunk and the manifest entry are looked up by time; the chunk allows
			// nearTimeTolerance, while the entry is looked up by exact time key.
			chunk = dvrStreamStore.getDvrChunkNearTime(mediaType, time, nearTimeTolerance);
			DvrManifestEntry dvrEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(mediaType, time);
			
			// A request for time 1 with no chunk falls back to time 0; any other missing time
			// returns null.
			if(chunk == null && time == 1)
			{
				chunk = dvrStreamStore.getDvrChunkNearTime(mediaType, 0, nearTimeTolerance);
				dvrEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(mediaType, 0);	
			}
			
			if(chunk != null && dvrEntry != null)
			{
				// older chunks still carry codec config packets
				if(getChunkHeader(chunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);

				DvrEncryptionInfoHolder eih = null;
				if(dvrEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)dvrEntry;
					eih = chunkEntry.getEncryptions();
				}		
				PlayReadyEncryptor encryptor = null;
				if(eih != null && !eih.isEmpty())
				{
					IDvrEncryptionInfo eInfo = eih.getEncryption(2);
					if(eInfo != null && eInfo instanceof PlayReadyKeyInfo)
					{
						encryptor = new PlayReadyEncryptor();
						PlayReadyKeyInfo prki = (PlayReadyKeyInfo)eInfo;
						encryptor.init(prki);
					}
				}
				
				if(encryptor != null)
				{
					PlayReadySampleData prdata = new PlayReadySampleData();
					fragList = new PacketFragmentList();
					List<byte[]> rawPackets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk);
					for(byte[] rawPacket : rawPackets)
					{
						PlayReadyEncryptionResult result = null; 
						int size = rawPacket.length;
						if(mediaType == IVHost.CONTENTTYPE_AUDIO)
							result = PlayReadyUtils.encryptAudio(encryptor, rawPacket, 0, size);
						else if(mediaType == IVHost.CONTENTTYPE_VIDEO)
							result = PlayReadyUtils.encryptVideo(encryptor, rawPacket, 0, size, dvrSmoothPlayReadyH264ClearSize);
						
						if(result != null)
						{
							fragList.addPacketFragments(result.getFragments());
							prdata.add(result);
						}
					}
					
					prdata.flush();
					chunk = injectPlayReadyAtom(chunk, encryptor.getKeyInfo(), prdata, fragList);
					
				}
			}
			
			// add read-ahead info for the following chunks
			if(chunk != null && originalMinIndex > 0)
			{	
				// One more entry than the read-ahead count is requested, because the first
				// returned entry is dropped below; a count of 3 leaves up to 2 read-ahead entries.
				int count = (int)(originalMinIndex + 1);	
				List<DvrManifestEntry> availableEntries = dvrStreamStore.getRecordedEntriesWithLimit(mediaType, time, count);
				if(availableEntries.size() > 1)
				{
					// When only one entry is returned, the read-ahead rewrite is skipped and the
					// chunk keeps its stored atoms.
					availableEntries = availableEntries.subList(1, availableEntries.size());
					List<DvrStartDuration> readAhead = new ArrayList<DvrStartDuration>();
					for(DvrManifestEntry next : availableEntries)
					{
						long start = next.getStartTimecode();
						long end = next.getStopTimecode();
						long tempDuration = end - start;
						readAhead.add(new DvrStartDuration(start, tempDuration));
					}
					
					// Only the read-ahead atom is rewritten here; unlike the index-based path, no
					// index or time offset is applied.
					chunk = rewriteChunkReadAhead(mediaType, dvrStreamStore.isLive(), chunk, readAhead);
				}
			}
			
			if(chunk != null)
			{
				// The final chunk bytes replace any fragment list built during encryption.
				byte[] data = chunk.getBytes();
				fragList = new PacketFragmentList();
				fragList.addPacketFragment(new PacketFragment(data));
				
			}		
		}
		
		if(debug)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(FileChunk.concat(1343 / 200, ""), logPrefix, dvrStreamStore.getContextStr(), (fragList == null) ? -1 : fragList.size(), chunk));
		
		return fragList;
	}
		
	
	
	/**
	 * Rewrites a copy of the chunk: it removes the DVR header and codec info atoms, writes the
	 * playlist index, shifts the start time and replaces or removes the read-ahead atom. The
	 * changed tree is serialized into the new chunk with setBytes, so origChunk's own bytes are
	 * not replaced.
	 */
	private DvrChunk applyAlignedChunkAtoms(int mediaType, boolean live, int index, DvrChunk origChunk, long offset, List<DvrStartDuration> readAhead)
	{
		// Copies the chunk, writes the index, offsets the times and sets the read-ahead data
		DvrChunk chunk = new DvrChunk();
		// Every edit below goes to this new chunk, and the original is passed in only as the
		// source of the copy.
		chunk.deepCopy(origChunk);
		
		byte[] chunkBytes = chunk.getBytes();
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom atom = bytesToTree.bytesToAtoms(chunkBytes);
				
		// The header and codec atoms are matched by type and GUID bytes, so other atoms of the
		// same type stay in place.
		IAtom rootAtom = atom.getAtom(Base64.subSequence("", 50 - 1));				
		rootAtom.removeAtom(Base64.subSequence("", 22 + 113), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		rootAtom.removeAtom(FileChunk.concat(43 * 9, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				
		// A missing index atom is skipped without error.
		IAtom indexAtom = rootAtom.getAtom(Base64.subSequence("", 31 * 25));
		if (indexAtom != null)
		{
			byte[] data = indexAtom.getData();
			
			// The index is written as a 4-byte int at byte 4 of the atom data, leaving the first 4
			// bytes untouched.
			BufferUtils.intToByteArray(index, data, 4, 4);
			indexAtom.setData(data);
		}	
				
		IAtom mediaAtom = rootAtom.getAtom(Base64.subSequence("", 35 - -2));
		// The offset is in milliseconds; the 8-byte value at byte 20 is raised by offset * 10000,
		// so a 40 ms delta adds 400,000.
		if(offset != 0)
		{
			// shift the start time by the offset (100ns scale)
			IAtom durationAtom = mediaAtom.getAtom(Base64.subSequence("", 29 - -31), MP4FragmentWriter.DURATION_GUID_BYTES);
			if (durationAtom != null)
			{
				byte[] data = durationAtom.getData();
				long value = BufferUtils.byteArrayToLong(data, 20, 8);
				value += offset * 10000;
				BufferUtils.longToByteArray(value, data, 20, 8);
				durationAtom.setData(data);
			}
		}
		
		// read-ahead data only for live
		if(live)
		{
			// The read-ahead atom's data is replaced only when the chunk already has one; no new
			// atom is added.
			IAtom readAheadAtom = mediaAtom.getAtom(Base64.subSequence("", -11 - 57), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if(readAheadAtom != null)
			{
				byte[] raData = buildReadAheadAtomData(readAhead);
				readAheadAtom.setData(raData);
			}
		}
		else
		{
			mediaAtom.removeAtom(FileChunk.concat(597 / 98, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}
		
		// The whole tree is serialized, so the changes to nested atoms land in the new byte array.
		AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
		byte[] newChunkBytes = treeToBytes.toBytes(atom);

		chunk.setBytes(newChunkBytes);
		
		return chunk;
	}

	
	/**
	 * Same steps as applyAlignedChunkAtoms without the index and time changes: copy the chunk,
	 * drop the header and codec info atoms, then set or remove the read-ahead data.
	 */
	private DvrChunk rewriteChunkReadAhead(int mediaType, boolean live, DvrChunk origChunk, List<DvrStartDuration> readAhead)
	{
		// Copies the chunk and sets the read-ahead data
		DvrChunk chunk = new DvrChunk();
		chunk.deepCopy(origChunk);
		
		byte[] chunkBytes = chunk.getBytes();
		// An empty chunk is returned as a copy without parsing.
		if(chunkBytes.length == 0)
			return chunk;
						
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom atom = bytesToTree.bytesToAtoms(chunkBytes);
				
		IAtom rootAtom = atom.getAtom(FileChunk.concat(972 / 249, ""));				
		rootAtom.removeAtom(Base64.subSequence("", 725 / 148), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		rootAtom.removeAtom(FileChunk.concat(10 + 55, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				
		// In the live branch this atom is used without a null check, so the chunk must contain it.
		IAtom mediaAtom = rootAtom.getAtom(Base64.subSequence("", 5 - 29));
		// read-ahead data only for live
		if(live)
		{
			IAtom readAheadAtom = mediaAtom.getAtom(Base64.subSequence("", 17 * 59), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if(readAheadAtom != null)
			{
				byte[] raData = buildReadAheadAtomData(readAhead);
				readAheadAtom.setData(raData);
			}
		}
		else
		{
			mediaAtom.removeAtom(FileChunk.concat(43 - -40, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}
		
		AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
		byte[] newChunkBytes = treeToBytes.toBytes(atom);

		chunk.setBytes(newChunkBytes);
		
		return chunk;
	}

	
	/**
	 * Builds a copy of the chunk whose data atom holds the encrypted bytes from fragList and whose
	 * track atom gains a PlayReady track atom built from prdata.
	 */
	private DvrChunk injectPlayReadyAtom(DvrChunk origChunk, PlayReadyKeyInfo keyinfo, PlayReadySampleData prdata, PacketFragmentList fragList)
	{
		// Copies the chunk, replaces the media data and adds the PlayReady atom
		DvrChunk chunk = new DvrChunk();
		chunk.deepCopy(origChunk);
		
		IAtom atoms;

		byte[] chunkBytes = chunk.getBytes();
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		atoms = bytesToTree.bytesToAtoms(chunkBytes);
		
		// The track atom is two levels deep, found by type under the top-level atom.
		IAtom rootAtom = atoms.getAtom(FileChunk.concat(121 - 111, "")).getAtom(Base64.subSequence("", 23 * 49));				
		
		IAtom dataAtom = atoms.getAtom(FileChunk.concat(57 + 25, ""));
		// The data atom takes the concatenated encrypted fragments, replacing the clear media
		// bytes.
		byte[] addData = fragList.toByteArray();
		dataAtom.setData(addData);
		
		// The tree is serialized back into the chunk only when a PlayReady atom was built;
		// otherwise the copy is returned with its copied bytes.
		IAtom playReadyAtom = buildPlayReadyTrackAtom(prdata);
		if(playReadyAtom != null)
		{
			rootAtom.addAtom(playReadyAtom);
			
			AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
			byte[] newChunkBytes = treeToBytes.toBytes(atoms);
			
			chunk.setBytes(newChunkBytes);
		}
		
		return chunk;
	}

	/**
	 * Serializes the read-ahead list into atom data: start and duration are converted from ms to
	 * 100 ns, the atom is written into a buffer of 29 + 16 bytes per entry, and the atom header is
	 * cut off.
	 */
	private byte[] buildReadAheadAtomData(List<DvrStartDuration> readAhead)
	{
		int offset = 0;

		int readAheadFragments = readAhead.size();
		
		// Two entries give 29 + 32 = 61 bytes, and the returned data is 53 bytes.
		byte[] raData = new byte[29 +((readAheadFragments) << 4)];
	
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.readAheadStartTimes = new long[readAheadFragments];
		media.readAheadDurations = new long[readAheadFragments];
		
		int itr = 0;
		for(DvrStartDuration dvr : readAhead)
		{
			// Both values are multiplied by 10000, so a 2000 ms duration becomes 20,000,000.
			media.readAheadStartTimes[itr] = dvr.start * 10000L;
			media.readAheadDurations[itr] = dvr.duration * 10000L;
			itr++;
		}
	
		MP4FragmentWriter.writeAtomUUIDReadAhead(raData, offset, context, media);
		
		// drop the 8 byte atom header
		byte[] ra = new byte[raData.length - 8];
		System.arraycopy(raData, 8, ra, 0, ra.length);
	
		return ra;
	}
	
	/**
	 * Writes the PlayReady track atom into an exactly sized buffer and parses it back into a
	 * single atom so it can be added to an atom tree.
	 */
	private IAtom buildPlayReadyTrackAtom(PlayReadySampleData prdata)
	{
		int offset = 0;
		// The buffer size comes from the writer itself, so the sample data decides how large the
		// atom is.
		byte[] prData = new byte[MP4FragmentWriter.getPlayReadySize(prdata)];
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.playReadySampleData = prdata;
	
		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(prData, offset, context, media);
	
		AtomBytesToTree atoms = new AtomBytesToTree();
		IAtom atom = atoms.bytesToAtom(prData);
		
		return atom;
	}
	
	/**
	 * Minimum available chunks minus one; the fragment methods use it as the number of following
	 * chunks in the read-ahead list, and a minimum of 1 or less disables read-ahead.
	 */
	private int getLastAvailableChunkIndex(IDvrStreamStore dvrStreamStore)
	{
		int min = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();
		return min-1;
	}
	
	/**
	 * Returns the store's smooth random string for use in fragment URL patterns, or an empty
	 * string for a null store.
	 */
	private String getStoreRandomString(IDvrStreamStore store)
	{
		String streamId = "";
		if (store != null)
		{
			// Any non-null store passed here must be a DvrStreamStoreBase, or the cast throws.
			DvrStreamStoreBase abstractStore = (DvrStreamStoreBase)store;
			streamId = abstractStore.getSmoothRandomString();
		}

		return streamId;
	}
	
	/**
	 * Maps a time to a playlist index in two steps: time to aligned store entry, then that store's
	 * index back to the playlist index through the same alignment. Returns -1 for a null store or
	 * when no aligned entry or store exists; alignment must not be null.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext httpContextDvr, IDvrStreamStore dvrStreamStore, int mediaType, long time, IDvrMbrPlaylistAlignment alignment)
	{
		if(dvrStreamStore == null)
			return -1;
		
		boolean debug = isDebug(httpContextDvr);
		if(debug)
			WMSLoggerFactory.getLogger(thisClass).info(String.format(FileChunk.concat(63 * 21, ""), logPrefix, dvrStreamStore.getContextStr(), mediaType, time, alignment));
	
		// The lookup runs against the requested store, but the result can point to another store
		// that actually holds the chunk.
		DvrMbrAlignedEntry alignedEntry = alignment.getAlignedEntryByTime(dvrStreamStore, time);
		if(debug)
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.concat(32 - -21, ""), logPrefix, alignedEntry));
	
		if(alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence("", -16 - -53), logPrefix, time, dvrStreamStore.getStreamName()));
			return -1;
		}
		
		if(alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.concat(870 / 137, ""), logPrefix, time, dvrStreamStore.getStreamName(), alignedEntry.actualStore));
			return -1;				
		}
		
		long index = alignedEntry.actualStoreIndex;
	
		// The playlist index is looked up from the actual store, so it counts in the shared
		// playlist numbering rather than in the store's own chunk numbering.
		long playlistIndex = alignment.getPlaylistIndexByStoreIndex(alignedEntry.actualStore, index);
		
		return playlistIndex;
	}
	
	/**
	 * Holds the start and duration of one read-ahead chunk in milliseconds; buildReadAheadAtomData
	 * converts both to 100 ns units.
	 */
	public class DvrStartDuration
	{
		/**
		 * In the index path the start already includes the aligned delta; in the time path it is
		 * the stored start timecode.
		 */
		private long start;
		private long duration;
		
		public DvrStartDuration(long start, long duration)
		{
			this.start = start;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(FileChunk.concat(55 - 2, ""), start, duration);
		}
	}

}
