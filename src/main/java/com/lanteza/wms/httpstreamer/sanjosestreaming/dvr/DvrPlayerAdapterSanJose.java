/*
 * Turns DVR recordings into San Jose HTTP streaming responses: a binary ABST bootstrap buffer, F4M
 * playlist text for one stream or several bitrates, and media chunks built from stored DVR chunks.
 * The ABST entry points convert the request to the DVR time scale, fetch manifest entries and pass
 * them to buildABST, which shifts them and writes nested boxes whose sizes are patched in
 * afterwards. convertDvrChunks parses DVR chunks into AMF packets and sends each through
 * addPacketHolder, addTSHolder (optional encryption) and appendToChunk, then writes the total size
 * into the first block. The encryptor and the ABST sequence counter are instance state shared by
 * all calls, while settings are re-read from the DVR properties on each request.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;

	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";

	/**
	 * When non-null, every TS holder's bytes are replaced by their encrypted form before being
	 * appended to a chunk; when null, blocks are appended as they are.
	 */
	private SanJoseEncryptor encryptor = null;

	/**
	 * Written into each ABST header and post-incremented, so the first buffer built by this
	 * instance carries 0, the next 1, and so on across all streams served by it.
	 */
	private int sequence = 0;

	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appCtx)
	{
		// Debug is on if the base class reports it; otherwise a boolean application property
		// decides, falling back to the base class's debug field when the property is absent.
		if (super.isDebug(appCtx))
			return true;
		
		return appCtx.getProperties().getPropertyBoolean(FileChunk.concat(23 * 37, ""), super.debug);
	}
	

	/**
	 * Wraps one packet holder as a TS holder and appends it to the chunk. Audio and video holders
	 * flagged as codec config are dropped, while any other type is appended with no config check.
	 * If holderToRTMPBlock returns null, nothing is appended.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder holder)
	{
		SanJoseTSHolder holderTS = null;
		
		// 8: audio
		if (holder.getType() == IVHost.CONTENTTYPE_AUDIO)
		{
			// Holders from createPacketHolder carry config=true for sequence headers and stop
			// here; the holders built by generateAudioConfigHolder and generateVideoConfigHolder
			// pass config=false, so they get through.
			if (!holder.isCodecConfig())
			{
				byte[] packet = SanJoseUtilities.holderToRTMPBlock(holder);				
				if (packet != null)
				{
					holderTS = new SanJoseTSHolder(holder.getType(), holder.getCodec(), packet, 0, packet.length, holder.getTimecode());
					// The data length comes from the packet holder, not from the framed block, so
					// appendToChunk counts payload size rather than the framing or encryption
					// overhead.
					holderTS.setDataLen(holder.getDataLen());
					addTSHolder(chunk, holderTS);				
				}
			}
		}
		// 9: video
		else if (holder.getType() == IVHost.CONTENTTYPE_VIDEO)
		{
			if (!holder.isCodecConfig())
			{
				byte[] packet = SanJoseUtilities.holderToRTMPBlock(holder);				
				if (packet != null)
				{
					holderTS = new SanJoseTSHolder(holder.getType(), holder.getCodec(), packet, 0, packet.length, holder.getTimecode());
					holderTS.setDataLen(holder.getDataLen());
					// The key flag is copied so appendToChunk can count key frames for the chunk.
					if (holder.getType() == IVHost.CONTENTTYPE_VIDEO)
						holderTS.setKey(holder.isKey());
					addTSHolder(chunk, holderTS);				
				}
			}

		}	
		else
		{
			byte[] packet = SanJoseUtilities.holderToRTMPBlock(holder);				
			if (packet != null)
			{
				holderTS = new SanJoseTSHolder(holder.getType(), holder.getCodec(), packet, 0, packet.length, holder.getTimecode());
				holderTS.setDataLen(holder.getDataLen());
				addTSHolder(chunk, holderTS);				
			}
		}
	}

	/**
	 * A null holder is ignored. With an encryptor, the holder's offset..offset+len range is
	 * encrypted; if encryptChunk returns null the original bytes are kept and appended
	 * unencrypted.
	 */
	private final void addTSHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (holder != null)
		{
			// encrypt if needed
			if (encryptor != null)
			{
				byte[] data = holder.getBlock();
				int offset = holder.getOffset();
				int len = holder.getLen();

				byte[] encrypted = encryptor.encryptChunk(data, offset, len, true);
				
				if (encrypted != null)
				{
					holder.setBlock(encrypted);
					// Offset is reset to 0 and length to the encrypted array's length because the
					// new array holds only the encrypted range.
					holder.setOffset(0);
					holder.setLen(encrypted.length);
				}	
			}
		
			appendToChunk(chunk, holder);	
		}
	}
	
	/**
	 * Bumps the chunk's audio, video and video key-frame counters according to the holder type,
	 * then adds the block range and the holder's data length. A null chunk makes this a no-op.
	 */
	private final void appendToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (chunk != null)
		{
			byte[] data = holder.getBlock();
			
			switch (holder.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					chunk.incAudioCount();
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					chunk.incVideoCount();
					if (holder.isKey())
						chunk.incVideoKeyCount();
					break;
				default:
					break;
			}
			
			chunk.addBlock(data, holder.getOffset(), holder.getLen());
			chunk.incDataSize(holder.getDataLen());
		}
	}
	
	/**
	 * Same path as getPlaylistAbst, but it looks up the per-stream alignment entry by stream name
	 * and asks getEntries with false instead of true. No entries or any exception gives null;
	 * exceptions are logged with the store's context string and swallowed.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		try
		{
			DvrPlaylistAlignmentEntry alignment = null;
			if (mbrPlaylistAlignment != null)
				alignment = mbrPlaylistAlignment.get(dvrStore.getStreamName());

			IDvrManifest manifest = dvrStore.getManifest();
		
			// Entry lookup and shifting work on DVR time-scale values, so the request is converted
			// through the manifest's time map first.
			DvrPlaylistRequest requestToUse = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);

			List<DvrManifestEntry> entries = getEntries(dvrStore, requestToUse, false);

			if (entries == null || entries.isEmpty())
				return null;

			return buildABST(appCtx, dvrStore, entries, dvrStore.getStreamName(), requestToUse, alignment);
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 7 * 41), Base64.subSequence("", 27 * 39), dvrStore.getContextStr()), ex);
			ex.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Builds the single-bitrate bootstrap: converts the request to the DVR time scale, fetches
	 * entries, and builds the box with no alignment. Returns null if there are no entries or on
	 * any exception.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest request)
	{
		try
		{
			IDvrManifest manifest = dvrStore.getManifest();
		
			DvrPlaylistRequest requestToUse = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);

			List<DvrManifestEntry> entries = getEntries(dvrStore, requestToUse, true);
			
			if (entries == null || entries.isEmpty())
				return null;

			return buildABST(appCtx, dvrStore, entries, dvrStore.getStreamName(), requestToUse, null);
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 1139 / 217), Base64.subSequence("", -32 - -46), dvrStore.getContextStr()), ex);
			ex.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Writes the bootstrap into a growable buffer: a root box whose header holds version, flags,
	 * sequence, live bits, time scale, duration and strings, then two child boxes. One describes
	 * one track with the entry count; the other holds the run-length fragment table. Each box size
	 * is written as a placeholder and patched once the box is complete, inner boxes before the
	 * root.
	 */
	private final byte[] buildABST(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, List<DvrManifestEntry> entries, String streamName, DvrPlaylistRequest request, DvrPlaylistAlignmentEntry alignment)
	{
		boolean isDebug = isDebug(appCtx);
		
		if (CollectionUtils.isEmpty(entries) || dvrStore == null)
			return null;

		DvrPlayerAdapterContextSanJose ctx = getContextSanJose(appCtx);

		// Converts entry times to the configured time scale: a timeScale of 90000 gives 90.0, so a
		// stop of 2000 becomes 180000; a timeScale of 1000 leaves values unchanged.
		double dscale = 1.0 * ctx.timeScale / 1000.0;

		// With an alignment entry, the shifted entries can be offset to line up across bitrates;
		// an empty result ends the build with null.
		List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appCtx, dvrStore, entries, request, alignment);

		int entryCount = shiftedEntries.size();
		if (entryCount <= 0)
			return null;

		// The bootstrap is flagged live only when both the request and the store are live.
		boolean live = request.isLiveRequest();

		if (dvrStore != null)
			live = live && dvrStore.isLive();

		SanJoseRandomAccessBuffer buffer = null;
		
		ABSTData abstData = null;
		long startTimecode = -1;
		long stopTimecode = -1;
		try
		{
			// Single track; it is both the track count written below and the multiplier for the
			// per-track bytes in the size estimate.
			int vID = 1;

			// The prefix and the three formula strings are each written as bytes followed by a NUL
			// terminator; the formulas are empty, so each takes one byte.
			String mediaUrlPrefix = FileChunk.concat(5 * 45, "");
			String formulaVideo = "";
			String formulaAudio = "";
			String formulaText = "";
			
			DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
			DvrMbrShiftedEntry lastEntry = shiftedEntries.get(entryCount - 1);
			if (isDebug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", 5 - -23), firstEntry));				
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", 53 * 3), lastEntry));				
			}

			// The sum only sets the buffer's starting size; the real box sizes are written later
			// from the positions recorded before each box.
			int headerLength = 0;

			// Scratch arrays reused for every numeric field; when written as a size placeholder
			// their leftover contents are overwritten later by writeAtomSize at that position.
			byte[] int_buff = new byte[4];
			byte[] long_buff = new byte[8];

			headerLength += 8; // box

			headerLength += 4;
			headerLength += 4;
			headerLength += 1;
			headerLength += 4;
			headerLength += 8;
			headerLength += 8;
			headerLength += SanJoseUtilities.getABSTStringLength(streamName);
			headerLength += 1;
			headerLength += 1;
			headerLength += 1;

			headerLength += SanJoseUtilities.getABSTStringLength(mediaUrlPrefix);
			headerLength += SanJoseUtilities.getABSTStringLength(formulaVideo);
			headerLength += SanJoseUtilities.getABSTStringLength(formulaAudio);

			headerLength += 1;
			headerLength += 8;
			headerLength += 4;
			headerLength += 1;
			headerLength += SanJoseUtilities.getABSTStringLength(formulaText);
			headerLength += 4;

			headerLength += 8 * vID;

			headerLength += 1;
			headerLength += 8;
			headerLength += 4;
			headerLength += 4;
			headerLength += 1;
			headerLength += SanJoseUtilities.getABSTStringLength(formulaText);
			headerLength += 4;

			headerLength += entryCount * 16;

			buffer = new SanJoseRandomAccessBuffer(headerLength);

			// Position of the root size slot, patched last so the root size covers both child
			// boxes.
			long abstSizeLoc = buffer.getFilePointer();
			buffer.write(int_buff);

			byte rootBoxName[] = FileChunk.concat(15 - 42, "").getBytes();
			buffer.write(rootBoxName);

			// Version byte 1 followed by three flag bytes of 0.
			BufferUtils.longToByteArray(1, int_buff, 0, 1);
			buffer.write(int_buff, 0, 1);

			BufferUtils.longToByteArray(0, int_buff, 0, 3);
			buffer.write(int_buff, 0, 3);

			// Post-increment: the current counter value is written and the next call sees it plus
			// one.
			BufferUtils.intToByteArray(sequence++, int_buff, 0, 4);
			buffer.write(int_buff);

			int serverAbort = 0;
			boolean liveUpdateEnabled = true;

			// Packs the flags byte: serverAbort shifted left by 6, plus 32 when live, plus 1 for
			// live update. A live stream gives 0 + 32 + 1 = 33; a recorded one gives 1.
			int reserved = (serverAbort << 6) + (live ? 32 : 0) + (liveUpdateEnabled ? 1 : 0);

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.concat(112 + 111, ""), serverAbort, live, liveUpdateEnabled, reserved));

			BufferUtils.intToByteArray(reserved, int_buff, 0, 1);
			buffer.write(int_buff, 0, 1);

			BufferUtils.longToByteArray(ctx.timeScale, long_buff, 0, 4);
			buffer.write(long_buff, 0, 4);

			// Duration is the last shifted entry's stop scaled by dscale and rounded; with dscale
			// 1.0 and stop 120000 the field is 120000.
			long durationInMs = Math.round(dscale * lastEntry.stop);
			BufferUtils.longToByteArray(durationInMs, long_buff, 0, 8);
			buffer.write(long_buff);

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.concat(55 * 11, ""), durationInMs));

			// The current media time field is always written as zero.
			long timeStampInMs = 0;
			BufferUtils.longToByteArray(timeStampInMs, long_buff, 0, 8);
			buffer.write(long_buff);

			// Strings use the platform default charset and a NUL terminator, which the size
			// estimate accounts for through getABSTStringLength.
			buffer.write(streamName.getBytes());
			buffer.write('\0');

			// Fixed single-byte values that do not depend on the input.
			buffer.write('\1');

			buffer.write('\0');

			buffer.write('\1');

			buffer.write(mediaUrlPrefix.getBytes());
			buffer.write('\0');

			buffer.write(formulaVideo.getBytes());
			buffer.write('\0');

			buffer.write(formulaAudio.getBytes());
			buffer.write('\0');

			buffer.write('\1');

			// Start of the first child box. The same variable is reused for the second child, so
			// this box must be closed with writeAtomSize before it is reassigned.
			long mvhdLengthLoc = buffer.getFilePointer();
			buffer.write(int_buff);

			byte movieBoxName[] = FileChunk.concat(11 - 60, "").getBytes();
			buffer.write(movieBoxName);

			BufferUtils.longToByteArray(1, int_buff, 0, 1);
			buffer.write(int_buff, 0, 1);

			// Unlike the root box, whose flags are 0, this child's three flag bytes carry the
			// live-update bit.
			BufferUtils.longToByteArray(liveUpdateEnabled ? 1 : 0, int_buff, 0, 3);
			buffer.write(int_buff, 0, 3);

			buffer.write('\1');

			buffer.write(formulaText.getBytes());
			buffer.write('\0');

			// Each track writes its 1-based id and the shifted entry count, four bytes each,
			// matching the 8 bytes per track in the estimate.
			int trackCount = vID;
			BufferUtils.longToByteArray(trackCount, int_buff, 0, 4);
			buffer.write(int_buff);

			int id = 1;
			if (trackCount > 0)
			{
				for (int i = 0; i < trackCount; i++)
				{
					if (isDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.concat(-24 - -13, ""), i, id, entryCount));

					BufferUtils.longToByteArray(id, int_buff, 0, 4);
					buffer.write(int_buff);

					BufferUtils.longToByteArray(entryCount, int_buff, 0, 4);
					buffer.write(int_buff);

					id += 1;
				}
			}

			// append the data length
			buffer.writeAtomSize(mvhdLengthLoc);

			// The first child is closed at this point, so the next box starts after its patched
			// size.
			buffer.write('\1');

			// Reused for the second child's size slot.
			mvhdLengthLoc = buffer.getFilePointer();
			buffer.write(int_buff);

			byte afraBoxName[] = FileChunk.concat(53 - 14, "").getBytes();
			buffer.write(afraBoxName);

			BufferUtils.longToByteArray(1, int_buff, 0, 1);
			buffer.write(int_buff, 0, 1);

			BufferUtils.longToByteArray(liveUpdateEnabled ? 1 : 0, int_buff, 0, 3);
			buffer.write(int_buff, 0, 3);

			// The fragment table carries the same time scale as the root header, as a 4-byte
			// value.
			BufferUtils.intToByteArray(ctx.timeScale, int_buff, 0, 4);
			buffer.write(int_buff);

			buffer.write('\1');

			buffer.write(formulaText.getBytes());
			buffer.write('\0');

			// Fragments are run-length compressed: a count, then per run a 4-byte id, an 8-byte
			// scaled start and a 4-byte scaled duration.
			FragmentEntries fragmentEntries = buildFragmentEntries(shiftedEntries, ctx.fragmentDurationTolerance);

			BufferUtils.longToByteArray(fragmentEntries.entries.size(), int_buff, 0, 4);
			buffer.write(int_buff);

			for (FragmentEntry fe : fragmentEntries.entries)
			{
				BufferUtils.longToByteArray(fe.id, int_buff, 0, 4);
				buffer.write(int_buff);

				// The variable is reused here for the scaled start time of the run, not a
				// duration.
				durationInMs = Math.round(dscale * (fe.startTime));
				// The scaled duration is rounded and narrowed to int to fit its 4-byte field.
				int durationInMs_buff = (int) Math.round(dscale * (fe.duration));

				if (isDebug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", 3 * 29), fe.id, fe.startTime, durationInMs, fe.duration, durationInMs_buff));

				BufferUtils.longToByteArray(durationInMs, long_buff, 0, 8);
				buffer.write(long_buff);

				BufferUtils.intToByteArray(durationInMs_buff, int_buff, 0, 4);
				buffer.write(int_buff);
			}

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", 49 + 20), fragmentEntries.totalDuration));

			// Inner box size first, then the root, so the root's size includes the completed
			// child.
			buffer.writeAtomSize(mvhdLengthLoc);

			buffer.writeAtomSize(abstSizeLoc);

			buffer.close();

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 70 + 40), FileChunk.concat(47 * 45, ""), streamName), ex);
			ex.printStackTrace();
			return null;
		}

		if (buffer != null)
		{
			abstData = new ABSTData();
			abstData.bytes = buffer.toArray();
			abstData.start = startTimecode;
			abstData.end = stopTimecode;
		}

		// Any exception inside the build already returned null, so this is the finished byte
		// array.
		return buffer.toArray();
	}

	/**
	 * Collapses consecutive entries into runs, opening a new run when an entry's duration differs
	 * from the last opened run by more than offset. With durations 2000, 2000, 2010, 3000 and
	 * offset 20, runs open at the first and fourth entries. Because lastDuration updates only when
	 * a run opens, slow drift is measured against the run's first duration. Empty input gives no
	 * runs and a total of 0.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> entries, int offset)
	{
		FragmentEntries fragmentEntries = new FragmentEntries();

		long totalDuration = 0;
		long lastDuration = -1;

		for (DvrMbrShiftedEntry playlistEntry : entries)
		{
			long entryFrameDuration = playlistEntry.stop - playlistEntry.start;

			// The total sums every entry, including those merged into an earlier run.
			totalDuration += entryFrameDuration;

			// only add an entry when the duration changes by more than the offset
			if (lastDuration == -1 || Math.abs(entryFrameDuration - lastDuration) > offset)
			{
				long start = playlistEntry.start;
				// Run ids are the entry index plus one, so index 0 becomes fragment 1.
				FragmentEntry entry = new FragmentEntry(playlistEntry.index + 1, start, entryFrameDuration);
				fragmentEntries.entries.add(entry);
				lastDuration = entryFrameDuration;
			}
		}

		fragmentEntries.totalDuration = totalDuration;

		return fragmentEntries;
	}

	/**
	 * One fragment run: a 1-based id, and start and duration in entry units before scaling by
	 * dscale.
	 */
	protected class FragmentEntry
	{
		public long id;
		public long startTime;
		public long duration;

		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(FileChunk.concat(246 / 54, ""), this.id, this.startTime, this.duration);
		}
	}

	/**
	 * Runs in playlist order plus the summed duration of all entries, including the merged ones.
	 */
	protected class FragmentEntries
	{
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		public long totalDuration;

		@Override
		public String toString()
		{
			return String.format(FileChunk.concat(8 + 33, ""), this.entries.size(), this.totalDuration);
		}
	}
	
	/**
	 * Builds one media chunk from up to two DVR chunks: startChunk supplies the video packets and
	 * codec info, and stopChunk the audio. Null is returned if the store is null or if neither
	 * entry/chunk pair is complete. The chunk's start is the chosen entry's start plus timeOffset;
	 * for an entry of 10000 to 12000 and an offset of 500, the start is 10500 and the duration
	 * 2000.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, int headerHint, DvrManifestEntry startEntry, DvrChunk startChunk, DvrManifestEntry stopEntry, DvrChunk stopChunk, long timeOffset)
	{
		if (dvrStore == null)
			return null;
		
		boolean isDebug = isDebug(appCtx);

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", 57 + 106), Base64.subSequence("", 3 * 61), dvrStore.getContextStr(), headerHint, startEntry, stopEntry, timeOffset));

		// A pair counts only when both the entry and the chunk are present, yet packets and codec
		// info below are taken from any non-null chunk, even when its entry is null.
		boolean useStart = (startEntry != null && startChunk != null);
		boolean useStop = (stopEntry != null && stopChunk != null);

		if (!useStop && !useStart)
			return null;

		long startTimecode = 0;
		long stopTimecode = 0;

		// Stream mode is always 1 for DVR chunks.
		int streamMode = 1;

		if (useStart)
		{
			if (startEntry != null)
			{
				startTimecode = startEntry.getStartTimecode();
				stopTimecode = startEntry.getStopTimecode();
			}
		}
		else if (useStop)
		{
			if (stopEntry != null)
			{
				startTimecode = stopEntry.getStartTimecode();
				stopTimecode = stopEntry.getStopTimecode();
			}
		}

		LiveStreamPacketizerSanJoseChunk streamChunk = new LiveStreamPacketizerSanJoseChunk(headerHint);

		streamChunk.setStartTimecode(startTimecode + timeOffset);
		streamChunk.setCacheable(false);
		streamChunk.setEncUrl(null);
		streamChunk.setEncRepeaterBytes(null);
		streamChunk.setStreamMode(streamMode);
		streamChunk.setDuration(stopTimecode - startTimecode);

		if (stopChunk != null)
			streamChunk.setCodecInfoAudio(stopChunk.getMediaInfoAudio());

		if (startChunk != null)
			streamChunk.setCodecInfoVideo(startChunk.getMediaInfoVideo());

		// the first four bytes are filled with the chunk size below
		byte[] data = new byte[8];
		// The tag bytes fill positions 4 to 7; arraycopy throws if fewer than four bytes are
		// available.
		byte[] tagBytes = Base64.subSequence("", -56 - -5).getBytes();

		System.arraycopy(tagBytes, 0, data, 4, 4);

		// The header goes in first so it becomes block 0, whose first four bytes receive the total
		// size at the end.
		SanJoseTSHolder headerHolderTS = new SanJoseTSHolder(IVHost.CONTENTTYPE_DATA, -1, data, 0, data.length, startTimecode + timeOffset);

		addTSHolder(streamChunk, headerHolderTS);

		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		if (startChunk != null)
			videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(startChunk, timeOffset);

		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if (stopChunk != null)
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(stopChunk, timeOffset);

		// The first packet of each list is used only as the source for a codec config holder; the
		// loops below start at index 1, so packet 0 itself is never appended.
		SanJosePacketHolder configHolder;
		// The order is video config, audio config, all remaining video packets, then all remaining
		// audio packets; the two lists are not interleaved by time.
		if (videoPackets != null && !videoPackets.isEmpty())
		{
			configHolder = generateVideoConfigHolder(startTimecode + timeOffset, videoPackets.get(0));
			if (configHolder != null)
				addPacketHolder(streamChunk, configHolder);
		}

		if (audioPackets != null && !audioPackets.isEmpty())
		{
			configHolder = generateAudioConfigHolder(startTimecode + timeOffset, audioPackets.get(0));
			if (configHolder != null)
				addPacketHolder(streamChunk, configHolder);
		}

		if (videoPackets != null && !videoPackets.isEmpty())
		{
			for (int i = 1; i < videoPackets.size(); i++)
			{
				// A zero offset keeps each holder's timecode equal to the packet's absolute
				// timecode.
				configHolder = createPacketHolder(videoPackets.get(i), 0);
				addPacketHolder(streamChunk, configHolder);
			}
		}

		if (audioPackets != null && !audioPackets.isEmpty())
		{
			for (int i = 1; i < audioPackets.size(); i++)
			{
				configHolder = createPacketHolder(audioPackets.get(i), 0);
				addPacketHolder(streamChunk, configHolder);
			}
		}

		// Runs after every block has been added, so the size written into the header block covers
		// the whole chunk.
		LiveStreamingSanJoseBlock fb = streamChunk.getBlockList().get(0);
		long chunkSize = streamChunk.getSize();
		BufferUtils.longToByteArray(chunkSize, fb.getBuffer(), fb.getOffset(), 4);

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", 541 / 119), Base64.subSequence("", 39 * 11), dvrStore.getContextStr(), streamChunk.getAudioCount(), streamChunk.getVideoCount(), streamChunk.getBlockCount(), streamChunk.getDataSize()));

		return streamChunk;
	}
	/**
	 * Builds an AVC sequence header holder only when the packet is H.264 and createPacketHolder
	 * found codec info, which happens only for packets it recognized as config. Otherwise it
	 * returns null. The layout is byte 0x17, byte 0, three zero bytes, then the stored config, so
	 * a 40-byte config gives a 45-byte packet.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long offsetMs, AMFPacket packet)
	{
		byte[] data = null;
		SanJosePacketHolder holder = null;

		SanJosePacketHolder videoHolder = createPacketHolder(packet, 0);
		// 7: H.264
		if (videoHolder.getCodec() == 7)
		{
			MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo) videoHolder.getCodecInfo();
			data = codecInfo != null ? codecInfo.getCodecConfig() : null;

			if (data != null)
			{
				int dataLen = data.length;
				int packetLen = dataLen + 5;

				// create the packet
				data = new byte[packetLen];

				data[0] = 0x17; // key frame, AVC
				data[1] = 0; // AVC sequence header

				System.arraycopy(codecInfo.getCodecConfig(), 0, data, 5, dataLen);

				AMFPacket rtmpPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, 0, data.length);
				rtmpPacket.setAbsTimecode(offsetMs);
				rtmpPacket.addData(data, 0, data.length);

				// The config flag is false so addPacketHolder keeps this holder instead of
				// skipping it as codec config.
				holder = new SanJosePacketHolder(rtmpPacket, IVHost.CONTENTTYPE_VIDEO, 7, false, offsetMs);
			}
		}

		return holder;
	}

	/**
	 * Audio counterpart for AAC: the config is preceded by two header bytes, so a 2-byte config
	 * becomes a 4-byte packet. Null is returned unless the packet is AAC codec config with decoded
	 * info.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long offsetMs, AMFPacket packet)
	{
		byte[] data = null;
		SanJosePacketHolder holder = null;

		SanJosePacketHolder audioHolder = createPacketHolder(packet, 0);

		// 10: AAC
		if (audioHolder.getCodec() == 10)
		{
			MediaCodecInfoAudio codecInfo = (MediaCodecInfoAudio) audioHolder.getCodecInfo();
			data = codecInfo != null ? codecInfo.getCodecConfig() : null;

			if (data != null)
			{
				int dataLen = data.length;
				int packetLen = dataLen + 2;

				// create the packet
				data = new byte[packetLen];

				data[0] = (byte) 0xAF; // AAC, 44 kHz, 16 bit, stereo
				data[1] = 0; // AAC sequence header

				System.arraycopy(codecInfo.getCodecConfig(), 0, data, 2, dataLen);

				AMFPacket rtmpPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, data.length);
				rtmpPacket.setAbsTimecode(offsetMs);
				rtmpPacket.addData(data, 0, data.length);
				holder = new SanJosePacketHolder(rtmpPacket, IVHost.CONTENTTYPE_AUDIO, 10, false, offsetMs);

			}

		}

		return holder;
	}


	/**
	 * Classifies an RTMP packet as config or key frame, reads its codec id, and shifts its
	 * timecode by offsetMs. Config packets that decode successfully also get codec info: for H.264
	 * the bytes after the 5-byte header, and for AAC the bytes after the 2-byte header. Packets
	 * that are neither audio nor video keep codec 0.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket rtmpPacket, long offsetMs)
	{
		long timecode = rtmpPacket.getAbsTimecode();

		boolean config = FLVUtils.isAudioCodecConfig(rtmpPacket) || FLVUtils.isVideoCodecConfig(rtmpPacket);
		boolean key = FLVUtils.isVideoKeyFrame(rtmpPacket);
		int type = rtmpPacket.getType();

		int codec = 0;
		if (type == IVHost.CONTENTTYPE_AUDIO)
		{
			codec = FLVUtils.getAudioCodec(rtmpPacket);
		}
		else if (type == IVHost.CONTENTTYPE_VIDEO)
		{
			codec = FLVUtils.getVideoCodec(rtmpPacket);
		}

		SanJosePacketHolder pe = new SanJosePacketHolder(rtmpPacket, type, codec, config, timecode + offsetMs);
		pe.setKey(key);

		if (config)
		{
			if (type == IVHost.CONTENTTYPE_VIDEO && codec == 7)
			{
				H264CodecConfigInfo avcC = null;

				// decode the h264 data
				avcC = rtmpPacket.getSize() > 5 ? H264Utils.decodeAVCC(rtmpPacket.getData(), 5) : null;
				if (avcC != null)
				{
					byte[] extraData = new byte[rtmpPacket.getSize() - 5];
					System.arraycopy(rtmpPacket.getData(), 5, extraData, 0, extraData.length);

					MediaCodecInfoVideo mediaInfoVideo = new MediaCodecInfoVideo();
					mediaInfoVideo.setCodecId(7);
					mediaInfoVideo.setVideoLevel(avcC.levelIDC);
					mediaInfoVideo.setVideoProfile(avcC.profileIDC);
					mediaInfoVideo.setVideoWidth(avcC.width);
					mediaInfoVideo.setVideoHeight(avcC.height);
					mediaInfoVideo.setDisplayWidth(avcC.displayWidth);
					mediaInfoVideo.setDisplayHeight(avcC.displayHeight);
					mediaInfoVideo.setFrameRate(avcC.frameRate);
					mediaInfoVideo.setCodecConfig(extraData);

					pe.setCodecInfo(mediaInfoVideo);
				}
			}
			else if (type == IVHost.CONTENTTYPE_AUDIO)
			{
				if (codec == 10)
				{
					AACFrame frame = null;
					// AAC config decoding needs at least two config bytes after the 2-byte header,
					// hence the minimum size of 4.
					frame = rtmpPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(rtmpPacket.getData(), 2) : null;

					if (frame != null)
					{
						byte[] extraData = new byte[rtmpPacket.getSize() - 2];
						System.arraycopy(rtmpPacket.getData(), 2, extraData, 0, extraData.length);

						MediaCodecInfoAudio mediaInfoAudio = new MediaCodecInfoAudio();
						mediaInfoAudio.setCodecId(10);
						mediaInfoAudio.setAudioObjectType(frame.getProfileObjectType());
						mediaInfoAudio.setAudioSamplesPerFrame(frame.getSampleCount());
						mediaInfoAudio.setAudioChannels(frame.getChannels());
						mediaInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
						mediaInfoAudio.setCodecConfig(extraData);

						pe.setCodecInfo(mediaInfoAudio);
					}
				}
				// 2: MP3
				else if (codec == 2)
				{
					if (rtmpPacket.getSize() >= 5)
					{
						byte[] header = new byte[4];
						MP3HeaderData mp3Header = new MP3HeaderData();
						System.arraycopy(rtmpPacket.getData(), 1, header, 0, 4);
						int magic = MP3BufferedDecoder.syncHeader((byte) 0, header, mp3Header);
						if (magic != 0)
						{
							MP3BufferedDecoder.decodeHeader(magic, 0, mp3Header);
							int n_channels = 2;

							switch (mp3Header.h_mode)
							{
								case 0: // Stereo
									n_channels = 2;
									break;
								case 1: // Joint Stereo
									n_channels = 2;
									break;
								case 2: // Dual Channel
									n_channels = 2;
									break;
								case 3: // Single Channel
									n_channels = 1;
									break;
								default:
									break;
							}

							MediaCodecInfoAudio mediaInfoAudio = new MediaCodecInfoAudio();
							mediaInfoAudio.setCodecId(2);
							mediaInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
							mediaInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
							mediaInfoAudio.setAudioChannels(n_channels);
							mediaInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));

						}
					}
				}
			}
		}

		return pe;
	}

	/**
	 * Fetches entries for the request as given, picks the codec and metadata entries in effect at
	 * the first entry's start, and delegates to the overload that writes the text. No entries
	 * means a warning and null, and any exception is logged and gives null. In debug mode the
	 * result also goes to standard output.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest request)
	{
		if (dvrStore == null)
			return null;
		
		boolean isDebug = isDebug(appCtx);

		try
		{
			List<DvrManifestEntry> entries = getEntries(dvrStore, request, true);
			
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(307 / 47, ""), FileChunk.concat(43 - 8, ""), dvrStore.getContextStr()));
				return null;
			}

			// The first entry's start selects which codec and metadata records describe the
			// playlist.
			long baseTimecode = entries.get(0).getStartTimecode();

			IDvrManifest manifest = dvrStore.getManifest();
			
			DvrManifestCodecEntry tmp1 = null;
			DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(baseTimecode);
			if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
				tmp1 = codecEntry;
			final DvrManifestCodecEntry forBitrate = tmp1;

			DvrManifestOnMetadataEntry tmp2 = null;
			DvrManifestOnMetadataEntry metaEntry = manifest.getMetadataEntryForTime(baseTimecode);
			if (metaEntry != null && metaEntry instanceof DvrManifestOnMetadataEntry)
				tmp2 = metaEntry;
			final DvrManifestOnMetadataEntry forMetadata = tmp2;

			String playlistF4M = getPlaylistF4M(appCtx, dvrStore, dvrStore.getStreamName(), entries, forBitrate, forMetadata, request);

			if (isDebug)
				System.out.println(Base64.subSequence("", 104 - 31) + playlistF4M);

			return playlistF4M;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 62 - 3), FileChunk.concat(14 - 50, ""), dvrStore.getContextStr()), ex);
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Always returns a packet; entry bytes are copied so the packet does not share the entry's
	 * array. Null or empty data leaves the packet with no data buffer set.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry metaEntry)
	{
		AMFPacket amfPacket = null;
		amfPacket = new AMFPacket();
		byte[] metaBytes = metaEntry.getData();
		if (metaBytes != null)
		{
			int size = metaBytes.length;
			if (size > 0)
			{
				byte[] tmpBytes = new byte[size];
				System.arraycopy(metaBytes, 0, tmpBytes, 0, size);
				amfPacket.setDataBuffer(tmpBytes);
			}
		}
		return amfPacket;
	}

	/**
	 * Frames the metadata record as an RTMP data block with the given value as its timecode, then
	 * points at the payload by skipping the 11-byte tag header and the 4-byte trailing size. A
	 * 100-byte block gives a payload at offset 11 of length 85. A null entry gives null.
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry onMetaDataEntry, long duration)
	{
		MetaBlockHolder dvrBlockInfo = new MetaBlockHolder();
		if (onMetaDataEntry == null)
			return null;

		AMFPacket amfPacket = createAMFPacketFromMetadataRecord(onMetaDataEntry);
		if (amfPacket == null)
			return null;

		dvrBlockInfo.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(amfPacket, IVHost.CONTENTTYPE_DATA, -1, false, duration));
		// skip the tag header and the trailing tag size
		dvrBlockInfo.boffset = 11;
		dvrBlockInfo.bsize = dvrBlockInfo.block.length - 15;

		int skip = 0;
		if (dvrBlockInfo.block[dvrBlockInfo.boffset + skip] == 0)
		{
			skip++;
		}

		return dvrBlockInfo;
	}

	/**
	 * Reads width and height from the second AMF item of the metadata payload when it is an object
	 * (type 3) or a mixed array (type 8). A parse failure is swallowed, and missing data leaves
	 * both values at 0.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder metaBlockHolder)
	{
		DimensionHolder dim = new DimensionHolder(0, 0);
		if (metaBlockHolder != null && metaBlockHolder.block != null)
		{
			AMFDataList amfData = null;
			int width = 0;
			int height = 0;
			try
			{
				amfData = new AMFDataList(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize);
			}
			catch (Exception ex)
			{
			}

			if (amfData != null && amfData.size() >= 2)
			{
				int type = amfData.getType(1);
				// 3: object
				if (type == 3)
				{
					AMFDataObj amfObj = (AMFDataObj) amfData.get(1);
					width = amfObj.getInt(FileChunk.concat(-7 - 8, ""));
					height = amfObj.getInt(FileChunk.concat(505 / 120, ""));
				}
				// 8: mixed array
				else if (type == 8)
				{
					AMFDataMixedArray arr = (AMFDataMixedArray) amfData.get(1);
					width = arr.getInt(FileChunk.concat(31 * 25, ""));
					height = arr.getInt(FileChunk.concat(576 / 149, ""));
				}
			}

			dim.width = width;
			dim.height = height;
		}

		return dim;
	}

	/**
	 * Writes the single-bitrate manifest text from the settings, stream name, dimensions, live
	 * buffer time or recorded duration, the media entry with its Base64 metadata, and the segment
	 * entry. An empty list gives null, and any exception is logged and gives null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, String streamName, List<DvrManifestEntry> entries, DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry metaEntry, DvrPlaylistRequest request)
	{
		if (CollectionUtils.isEmpty(entries))
			return null;

		boolean isDebug = false;
		if (appCtx != null)
			isDebug = isDebug(appCtx);

		DvrPlayerAdapterContextSanJose ctx = getContextSanJose(appCtx);

		try
		{
			// The manifest is treated as live only when both the store and the request are live;
			// this also chooses the live or recorded time-shift URL.
			boolean live = dvrStore.isLive() && request.isLiveRequest();
			long offset = request != null ? request.getPlaylistStart() : 0;

			String timeShiftUrl = live ? ctx.liveTimeShiftUrl : ctx.recordedTimeShiftUrl;
			long startTimeMs = 0;
			long stopTimeMs = 0;
			int duration = 0;

			int entryCount = entries.size();
			// Start, stop and duration are computed only with more than one entry, and they stay 0
			// for a single entry. Times are divided by 1000: a first start of 5000000 and last
			// stop of 65000000 give 5000, 65000 and a duration of 60000.
			if (entryCount > 1)
			{
				DvrManifestEntry firstEntry = entries.get(0);
				startTimeMs = (firstEntry.getStartTimecode()) / (1000);

				DvrManifestEntry lastEntry = entries.get(entryCount - 1);
				stopTimeMs = (lastEntry.getStopTimecode()) / (1000);

				duration = (int) ((stopTimeMs) - startTimeMs);

				if (isDebug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", 47 - -52), firstEntry));				
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", 23 * 17), lastEntry));				
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", 37 * 27), startTimeMs, stopTimeMs, duration));
				}			
			}

			StringBuffer sb = new StringBuffer();
			DimensionHolder dim = new DimensionHolder(0, 0);

			String segmentPrefix = FileChunk.concat(37 * 55, "");
			
			// Dimensions from the codec entry take priority, and the metadata is read only if
			// either of them is still non-positive.
			if (codecEntry != null)
			{
				MediaCodecInfoVideo mediaCodecInfoVideo = codecEntry.getVideoCodec();
				if (mediaCodecInfoVideo != null && mediaCodecInfoVideo.isVideo())
				{
					dim.width = mediaCodecInfoVideo.getVideoWidth();
					dim.height = mediaCodecInfoVideo.getVideoHeight();
				}
			}

			// compute new metaEntry to maintain server time
			if (request != null)
			{
				// The metadata block's timecode is the playlist start in the DVR time scale; if
				// conversion returns null, the unconverted start is kept.
				request = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore, request);
				if (request != null)
					offset = request.getPlaylistStart();
			}

			MetaBlockHolder metaBlockHolder = createMetaBlockHolder(metaEntry, offset);

			// get the dimension
			if (dim.height <= 0 || dim.width <= 0)
			{
				if (hasBlock(metaBlockHolder))
					dim = readDimensions(metaBlockHolder);
			}

			// get the onMetadata mediaBytes
			String onMetadata = null;
			if (hasBlock(metaBlockHolder))
				onMetadata = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);

			// create the f4m xml
			sb.append(FileChunk.concat(992 / 241, ""));
			sb.append(FileChunk.concat(17 * 37, "") + ctx.stringSettingThree + Base64.subSequence("", 12 + 41) + "\n");
			if (streamName != null)
				sb.append(FileChunk.concat(4 - -60, "") + passThrough(streamName) + FileChunk.concat(376 / 75, "") + "\n");
			if (dim.width > 0 && dim.height > 0)
			{
				sb.append(FileChunk.concat(106 + 48, "") + dim.width + Base64.subSequence("", 1293 / 240) + "\n");
				sb.append(Base64.subSequence("", 122 + 58) + dim.height + FileChunk.concat(-55 - -49, "") + "\n");
			}
			
			sb.append(Base64.subSequence("", -44 - -3) + ctx.stringSettingFour + FileChunk.concat(7 * 11, "") + "\n");
			sb.append(FileChunk.concat(45 * 17, "") + timeShiftUrl + Base64.subSequence("", 31 * 43) + "\n");
			sb.append(FileChunk.concat(48 - 15, "") + ctx.stringSettingFive + FileChunk.concat(-60 - 20, "") + "\n");
			
			// A fixed buffer-time string is used by default; when stringSettingThree differs from
			// a fixed value it is replaced by the storage window in seconds, with a non-positive
			// window written as -1.
			String bufferTime = Base64.subSequence("", -55 - 59);
			if (!Base64.subSequence("", 77 - 45).equals(ctx.stringSettingThree))
			{
				int storageWindowSeconds = 0;
				storageWindowSeconds = dvrStore.getDvrStorageWindowSeconds();
				if (storageWindowSeconds <= 0)
					storageWindowSeconds = -1;
				
				bufferTime = String.format(Base64.subSequence("", 697 / 149), storageWindowSeconds);
			}
			
			// Live manifests carry the buffer-time line; recorded ones carry the duration computed
			// above.
			if (live)
			{
				sb.append("\t" + bufferTime + "\n");
			}
			else
			{
				sb.append(FileChunk.concat(33 * 23, "") + duration + Base64.subSequence("", 100 + 2) + "\n");
			}

			// The single-bitrate manifest uses a fixed bitrate value of 125000 for its token
			// substitutions.
			int bitrate = 125000;
			String mediaBitrateFormula = "";
			String mediaWidthHeightFormula = "";
			if (dim.width > 0 && dim.height > 0)
			{
				mediaWidthHeightFormula = Base64.subSequence("", 898 / 156) + dim.width + Base64.subSequence("", 23 - -13) + dim.height + FileChunk.concat(898 / 153, "");
			}
			sb.append(Base64.subSequence("", 61 - 23) + mediaWidthHeightFormula + mediaBitrateFormula + FileChunk.concat(829 / 184, "") + replaceTokens(FileChunk.concat(989 / 177, "").replace("", getRandomStringOrEmpty(dvrStore)), bitrate) + Base64.subSequence("", 49 * 43) + "\n");
			if (onMetadata != null)
				sb.append(Base64.subSequence("", 35 * 5) + onMetadata + Base64.subSequence("", 31 - -10) + "\n");
			sb.append(FileChunk.concat(210 / 69, ""));

			sb.append(Base64.subSequence("", 526 / 92) + segmentPrefix + FileChunk.concat(-33 - -25, "") + replaceTimecode(Base64.subSequence("", -2 - -53), startTimeMs, bitrate) + Base64.subSequence("", 25 * 51) + "\n");

			sb.append(FileChunk.concat(48 - -31, ""));

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", 69 + 81), sb.toString()));

			return sb.toString();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.concat(238 / 52, ""), FileChunk.concat(-32 - -24, ""), streamName), ex);
			ex.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Builds a fresh context from the DVR properties on every call, so property changes apply to
	 * the next request and nothing is cached on this adapter.
	 */
	private final DvrPlayerAdapterContextSanJose getContextSanJose(IHTTPStreamerApplicationContext appCtx)
	{
		WMSProperties props = getDvrProperties(appCtx);
		return new DvrPlayerAdapterContextSanJose(props, appCtx);
	}

	/**
	 * Returns baseUrl with one looked-up token replaced by the decimal bitrate; the output depends
	 * only on baseUrl and bitrate.
	 */
	private final String replaceTimecode(String baseUrl, long timecode, long bitrate)
	{
		return (baseUrl.replace(Base64.subSequence("", 126 - 33), "" + bitrate));
	}

	/**
	 * Replaces one token with the decimal bitrate and deletes every occurrence of a second token.
	 */
	private final String replaceTokens(String baseUrl, long bitrate)
	{
		return (baseUrl.replace(Base64.subSequence("", -38 - 14), "" + bitrate).replace(FileChunk.concat(9 * 15, ""), ""));
	}

	/**
	 * Returns its argument unchanged.
	 */
	private final String passThrough(String target)
	{
		return target;
	}

	/**
	 * The constructor takes height before width, the reverse of the usual order.
	 */
	class DimensionHolder
	{
		public int height;
		public int width;

		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
	}

	/**
	 * Holds bootstrap bytes with start and end timecodes, which default to -1.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long start = -1;
		long end = -1;
	}

	/**
	 * Builds one manifest for every rendition in the index. Each name resolves to its recorded DVR
	 * store, and a missing store, no entries or no shifted entries for any rendition makes the
	 * whole result null. Per rendition it appends media tags, tracking the largest dimensions, the
	 * shortest duration and the smallest positive storage window. The header is written after the
	 * loop because it needs these totals. A null request defaults to live.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appCtx, String name, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String streamName, IHTTPStreamerSanJoseIndex stmStore, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		boolean live = request != null ? request.isLiveRequest() : true;

		boolean isDebug = isDebug(appCtx);
		DvrPlayerAdapterContextSanJose ctx = getContextSanJose(appCtx);
		StringBuffer sb = new StringBuffer();
		
		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.concat(15 + 114, ""), Base64.subSequence("", 33 * 7), request, appInstance.getName(), sessionInfo, streamName));

		long duration = -1;

		try
		{
			DimensionHolder dim = new DimensionHolder(0, 0);
			
			List<Long> bitrates = stmStore.getBitrates();
			List<String> streamNames = stmStore.getStreamNames();
			
			int dvrWindowSec = 0;

			StringBuffer mediaTags = new StringBuffer();

			for (int i = 0; i < streamNames.size(); i++)
			{
				DimensionHolder entryDim = new DimensionHolder(0, 0);
			
				String liveStreamName = streamNames.get(i);
				String recordedStreamName = sessionInfo.getStreamVersionName(liveStreamName, true);
				IDvrStreamStore dvrStore = DvrStreamManagerUtils.getDvrStore(appInstance, sessionInfo.getDvrManagerId(), recordedStreamName);

				if (dvrStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(45 * 29, ""), FileChunk.concat(-38 - -44, ""), liveStreamName));
					return null;
				}
				else
				{
					// The non-short-circuit AND evaluates isLive on every store; one non-live
					// rendition makes the whole manifest non-live.
					live = live & dvrStore.isLive();
				}
				DvrPlaylistAlignmentEntry alignment = null;
				if (mbrPlaylistAlignment != null)
				{
					alignment = mbrPlaylistAlignment.get(dvrStore.getStreamName());
				}

				IDvrManifest manifest = dvrStore.getManifest();
				DvrPlaylistRequest request1 = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);

				List<DvrManifestEntry> dvrEntries = getEntries(dvrStore, request1, true);
				
				if (dvrEntries == null || dvrEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.concat(19 * 17, ""), Base64.subSequence("", 23 * 11), dvrStore.getContextStr()));
					return null;
				}

				List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appCtx, dvrStore, dvrEntries, request, alignment);
				if (CollectionUtils.isEmpty(shiftedEntries))
					return null;

				DvrManifestCodecEntry tmp1 = null;
				DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(request1.getPlaylistStart());
				if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
					tmp1 = codecEntry;
				final DvrManifestCodecEntry forBitrate = tmp1;

				DvrManifestOnMetadataEntry tmp2 = null;
				DvrManifestOnMetadataEntry metaEntry = manifest.getMetadataEntryForTime(request1.getPlaylistStart());
				if (metaEntry != null && metaEntry instanceof DvrManifestOnMetadataEntry)
					tmp2 = metaEntry;
				final DvrManifestOnMetadataEntry forMetadata = tmp2;

				String tagPrefix = FileChunk.concat(-32 - -40, "");
				
				if (dvrStore.hasVideo() && forBitrate != null)
				{
					MediaCodecInfoVideo mediaCodecInfoVideo = forBitrate.getVideoCodec();
					if (mediaCodecInfoVideo != null && mediaCodecInfoVideo.isVideo())
					{
						entryDim.width = mediaCodecInfoVideo.getVideoWidth();
						entryDim.height = mediaCodecInfoVideo.getVideoHeight();
					}
				}

				MetaBlockHolder metaBlockHolder = createMetaBlockHolder(forMetadata, request1.getPlaylistStart());

				// get the dimension from the metadata if not from the codec
				if (dvrStore.hasVideo() && (entryDim.width <= 0 || entryDim.height <= 0) && hasBlock(metaBlockHolder))
				{
					DimensionHolder tmpDim = readDimensions(metaBlockHolder);
					if (tmpDim.width > entryDim.width)
					{
						entryDim.width = tmpDim.width;
						entryDim.height = tmpDim.height;
					}
				}

				// get the onMetadata mediaBytes
				String onMetadata = null;
				if (hasBlock(metaBlockHolder))
					onMetadata = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);

				long startTimeMs = 0;
				int entryDuration = 0;
				int size = shiftedEntries.size();
				if (size > 1)
				{
					long start = shiftedEntries.get(0).start;
					long stop = shiftedEntries.get(size - 1).stop;

					// Times are divided by 1000: a first start of 4000000 and last stop of
					// 64000000 give a start of 4000 and a duration of 60000. With one shifted
					// entry both stay 0.
					startTimeMs = Math.round(start) / 1000;
					entryDuration = Math.round((stop - start) / 1000L);
				}

				// The first rendition sets the duration and later ones keep the minimum: 60, 58
				// and 61 give 58. If the first is 0 it stays 0, because the minimum is taken only
				// while the duration is positive.
				if (duration == -1)
				{
					duration = entryDuration;
				}

				if (duration > 0)
				{
					duration = Math.min(duration, entryDuration);
				}
				
				long bitrate = bitrates.get(i);
				
				// Kilobits per second divide by 1024 and are floored at 1: 800000 gives 781, and
				// 500 gives 0, which becomes 1.
				long kbps = bitrate / 1024;
				
				kbps = kbps <= 0 ? 1 : kbps;
				
				String lowBitrateHi = "" + bitrate;
				String lowBitrateLo = "" + kbps;
				String mediaWidthHeightFormula = "";
				if (entryDim.width > 0 && entryDim.height > 0)
				{
					mediaWidthHeightFormula = Base64.subSequence("", 25 * 53) + entryDim.width + Base64.subSequence("", 21 * 21) + entryDim.height + Base64.subSequence("", 17 * 13);

					// update max dim
					if (entryDim.width > dim.width)
						dim.width = entryDim.width;
					
					if (entryDim.height > dim.height)
						dim.height = entryDim.height;
				}
				
				// update window
				int bufferDurationSec = dvrStore.getDvrStorageWindowSeconds();
				
				// Stores with a non-positive window are ignored; with windows of 3600 and 1800 the
				// manifest advertises 1800, and with no positive window it writes -1 below.
				if (bufferDurationSec > 0)
				{
					if (dvrWindowSec == 0)
						dvrWindowSec = bufferDurationSec;
					else
						dvrWindowSec = Math.min(dvrWindowSec, bufferDurationSec);
				}
				
				String bandwidthStr = FileChunk.concat(17 - 12, "") + lowBitrateHi;
				mediaTags.append(Base64.subSequence("", -59 - 29) + bandwidthStr + Base64.subSequence("", 124 - 84) + tagPrefix + FileChunk.concat(310 / 59, "") + replaceTimecode(Base64.subSequence("", -21 - 12), startTimeMs, bitrate) + FileChunk.concat(79 + 87, "") + "\n");

				// The formatted tag gets the bandwidth string, the width/height attributes when
				// known, the kbps value, and the token-substituted template for this rendition's
				// bitrate.
				mediaTags.append(String.format(FileChunk.concat(63 * 51, ""), bandwidthStr, mediaWidthHeightFormula, lowBitrateLo, replaceTokens(FileChunk.concat(669 / 116, "").replace("", getRandomStringOrEmpty(dvrStore)), bitrate)) + "\n");
				if (onMetadata != null)
					mediaTags.append(Base64.subSequence("", 37 * 63) + onMetadata + FileChunk.concat(-17 - -1, "") + "\n");
				mediaTags.append(Base64.subSequence("", 49 - 18));
			}

			sb.append(FileChunk.concat(114 + 104, ""));
			sb.append(FileChunk.concat(39 + 54, "") + ctx.stringSettingThree + Base64.subSequence("", -64 - 20) + "\n");
			if (streamName != null)
				sb.append(Base64.subSequence("", 280 / 51) + passThrough(streamName) + Base64.subSequence("", 57 * 19) + "\n");
			if (dim.width > 0 && dim.height > 0)
			{
				sb.append(FileChunk.concat(14 + 113, "") + dim.width + FileChunk.concat(381 / 85, "") + "\n");
				sb.append(FileChunk.concat(57 + 75, "") + dim.height + FileChunk.concat(116 + 124, "") + "\n");
			}
			
			sb.append(Base64.subSequence("", 1031 / 163) + ctx.stringSettingFour + FileChunk.concat(-59 - 52, "") + "\n");
			String timeShiftUrl = live ? ctx.liveTimeShiftUrl : ctx.recordedTimeShiftUrl;
			sb.append(Base64.subSequence("", 689 / 205) + timeShiftUrl + Base64.subSequence("", 55 * 7) + "\n");
			sb.append(FileChunk.concat(17 * 15, "") + ctx.stringSettingFive + Base64.subSequence("", 745 / 107) + "\n");

			String bufferTime = Base64.subSequence("", 328 / 99);
			if (!Base64.subSequence("", -41 - -37).equals(ctx.stringSettingThree))
			{
				if (dvrWindowSec <= 0)
					dvrWindowSec = -1;
				bufferTime = String.format(Base64.subSequence("", -35 - 58), dvrWindowSec);
			}

			if (live)
			{
				sb.append("\t" + bufferTime + "\n");
			}
			else
			{
				sb.append(Base64.subSequence("", 57 * 35) + duration + FileChunk.concat(100 + 107, "") + "\n");
			}

			sb.append(mediaTags);
			sb.append(FileChunk.concat(111 + 106, ""));

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", -12 - 34), sb.toString()));

			return sb.toString();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 15 * 15), Base64.subSequence("", 72 - 64), name), ex);
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The cast requires the store to extend DvrStreamStoreBase; any other implementation throws
	 * ClassCastException, which both callers catch and turn into a null result.
	 */
	private final String getRandomStringOrEmpty(IDvrStreamStore dvrStore)
	{
		String randomStr = "";

		if (dvrStore != null)
		{
			randomStr = ((DvrStreamStoreBase) dvrStore).getSanJoseRandomString();
		}
		
		return randomStr;
	}

	
	/**
	 * True only for a holder whose block exists and whose payload length is positive.
	 */
	private final boolean hasBlock(MetaBlockHolder metaBlockHolder)
	{
		return metaBlockHolder != null && metaBlockHolder.block != null && metaBlockHolder.bsize > 0;
	}
	
	/**
	 * Block is the whole framed RTMP data block, and boffset/bsize mark the AMF payload inside it.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}
	
}
