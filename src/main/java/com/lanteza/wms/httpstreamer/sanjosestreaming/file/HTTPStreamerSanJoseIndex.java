/*
 * Indexes an HTTP stream as one or more renditions and answers HTTP streaming requests from that
 * index: the bootstrap (ABST) box bytes, the manifest text and media chunks. init decides whether
 * the source is a multi-rendition playlist or a single file and fills the rendition list.
 * indexFile, open and close then run over every rendition in list order. The bootstrap, manifest
 * and chunk methods pick a rendition either as the only one or by its bitrate string.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Renditions keyed by their bitrate as a decimal string, filled only by indexPlaylist. Two
	 * renditions with the same bitrate share one key, so the later one replaces the earlier here
	 * while both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Every rendition in the order it was indexed; it sets manifest order and stream numbering. A
	 * single-file source has exactly one entry here and none in items, so lookups rely on the
	 * size-one shortcut in getABSTData and getChunk.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamDomainStr, String streamExt, String streamName, long playStart, long playDuration)
	{
		// The base init must run first because appInstance, streamName, streamExt and the play
		// range read below come from it.
		super.init(appContext, httpStreamerSession, streamDomainStr, streamExt, streamName, playStart, playDuration);

		MediaStreamMap streams = appInstance.getStreams();
		// A stream object that is not connected to a live source, registered with the
		// application's stream map and tied to this HTTP session so later reads can run against
		// it.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		// The content type reported for the extension selects the branch below; any value other
		// than 2 is indexed as a single file.
		int contentType = appInstance.getMediaReaderContentType(streamExt);

		// content type 2 is a playlist of renditions, anything else is a single file
		if (contentType == 2)
		{
			indexPlaylist();
		}
		else
		{
			HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
			// The stream name is the extension joined directly to the name. No bitrate is set and
			// the item is not added to items, so it is reached only through order.
			indexItem.setStreamName(streamExt + "" + streamName);
			indexItem.setPlayStart(getPlayStart());
			indexItem.setPlayDuration(getPlayDuration());
			// Mutations of items and order are made while holding the items lock.
			synchronized (items)
			{
				order.add(indexItem);
			}
		}
	}

	/**
	 * Returns the stored names exactly as indexed, in rendition order, with no adjustment.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseIndexItem item : order)
			streamNames.add(item.getStreamName());
		return streamNames;
	}

	/**
	 * Like getStreamNamesRaw, but each name goes through adjustStreamName and any name it maps to
	 * null is dropped. The result can therefore be shorter than order.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseIndexItem item : order)
		{
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	/**
	 * One entry per rendition in order. Single-file items report whatever bitrate they hold
	 * without setBitrate having been called.
	 */
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for (HTTPStreamerSanJoseIndexItem item : order)
			bitrates.add(new Long(item.getBitrate()));
		return bitrates;
	}

	/**
	 * Looks up only the items map, so it returns null for a single-file source or an unknown
	 * bitrate string, and also when adjustStreamName yields null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseIndexItem indexItem = items.get(bitrateStr);
		if (indexItem != null)
		{
			streamName = adjustStreamName(indexItem.getStreamName());
		}
		return streamName;
	}

	public void indexPlaylist()
	{
		// Application name, instance name, extension and stream name joined with no separator. It
		// is used only in log messages.
		String streamNameStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class)
						.warn(FileChunk.concat(-9 - 47, "") + streamNameStr + FileChunk.concat(272 / 45, ""));
				return;
			}

			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class)
						.warn(FileChunk.concat(29 - 21, "") + streamNameStr + Base64.subSequence("", 1344 / 213));
				return;
			}

			List<MediaListRendition> configMap = segment.getRenditions();
			if (configMap.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class)
						.warn(Base64.subSequence("", 601 / 128) + streamNameStr + Base64.subSequence("", 31 + 34));
				return;
			}

			// Only video renditions that are not flagged audio-only become index items. Each one
			// keeps its own play start and duration and resolves play aliases.
			for (MediaListRendition playEntry : configMap)
			{
				if (playEntry.getType() != IVHost.CONTENTTYPE_VIDEO)
					continue;
				if (playEntry.isWowzaAudioOnly())
					continue;
				String streamName = playEntry.getName();
				long bitrate = playEntry.getBitrateTotal();

				HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
				indexItem.setStreamName(streamName);
				indexItem.setBitrate(bitrate);
				indexItem.setResolvePlayAlias(true);
				indexItem.setPlayStart(playEntry.getPlayStart());
				indexItem.setPlayDuration(playEntry.getPlayDuration());

				synchronized (items)
				{
					// The key is the total bitrate as text; for example 800000 becomes "800000",
					// which is the form getABSTData and getChunk look up.
					items.put(bitrate + "", indexItem);
					order.add(indexItem);
				}
			}

		}
		catch (Exception e)
		{
			// If an exception stops the loop, the renditions added before it stay indexed and the
			// rest are skipped.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.concat(19 * 47, "") + streamNameStr + Base64.subSequence("", 928 / 164) + e.toString());
		}
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Each rendition is indexed in its own try block, so one failure is logged and the
		// remaining renditions are still indexed.
		for (HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			String streamNameStr = appInstance.getContextStr() + "" + indexItem.getStreamName();
			try
			{
				indexItem.indexFile(httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class)
						.error(Base64.subSequence("", 394 / 77) + streamNameStr + Base64.subSequence("", -12 - -27) + e.toString());
			}
		}

	}

	public void close()
	{
		// Closes every rendition; a failure on one is logged and does not stop the others.
		for (HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			String streamNameStr = appInstance.getContextStr() + "" + indexItem.getStreamName();
			try
			{
				indexItem.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class)
						.error(FileChunk.concat(61 - 28, "") + streamNameStr + FileChunk.concat(-51 - 30, "") + e.toString());
			}
		}
	}

	public void open()
	{
		// Opens every rendition; a failure on one is logged and does not stop the others.
		for (HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			String streamNameStr = appInstance.getContextStr() + "" + indexItem.getStreamName();
			try
			{
				indexItem.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class)
						.error(FileChunk.concat(357 / 83, "") + streamNameStr + Base64.subSequence("", 51 * 57) + e.toString());
			}
		}
	}

	/**
	 * The no-argument init here is a separate base method from the one at the top, called before
	 * the renditions are read. With one rendition the bitrate string is ignored. With several, a
	 * null or unknown string gives null.
	 */
	public byte[] getABSTData(String bitrateStr)
	{
		init();

		byte[] abstData = null;

		HTTPStreamerSanJoseIndexItem item = null;

		if (order.size() == 1)
			item = order.get(0);
		else if (bitrateStr != null && order.size() > 1)
			item = items.get(bitrateStr);

		if (item != null)
			abstData = getABSTData(item);

		return abstData;
	}

	/**
	 * Builds a complete bootstrap box for one rendition, or returns null when the item is null,
	 * has no index entries, or an exception occurs. It uses a single segment and one fragment per
	 * index entry, with timestamps in milliseconds because the time scale is 1000.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
	{
		init();

		byte abstData[] = null;

		if (item != null)
		{
			int abstSize = 0;
			try
			{
				int count = item.getIndexCount();

				if (count > 0)
				{
					int segmentRunEntryCount = 1;
					String movieIdentifier = "";
					String qualityEntry = "";
					String drmData = "";
					String metaData = "";
					String segmentRunQuality = "";
					String fragmentRunQuality = "";
					// One fragment run entry per index entry.
					int fragmentRunEntryCount = count;

					int profile = 0;
					boolean live = false;
					boolean update = false;
					long timeScale = 1000;

					// Get Atom Length / Size
					abstSize += 8; // length and atom type
					abstSize += 4; // version and flags
					abstSize += 4; // bootstrap version
					abstSize += 1; // profile and flags
					abstSize += 4; // time scale
					abstSize += 8; // current media time
					abstSize += 8; // time code offset
					abstSize += SanJoseUtilities.getABSTStringLength(movieIdentifier);
					abstSize += 1; // server entry count
					abstSize += 1; // empty server entry
					abstSize += 1; // quality entry count
					abstSize += SanJoseUtilities.getABSTStringLength(qualityEntry);
					abstSize += SanJoseUtilities.getABSTStringLength(drmData);
					abstSize += SanJoseUtilities.getABSTStringLength(metaData);
					abstSize += 1; // segment run table count

					// segment run table
					abstSize += 8; // length and atom type
					abstSize += 4; // version and flags
					abstSize += 1; // quality entry count
					abstSize += SanJoseUtilities.getABSTStringLength(segmentRunQuality);
					abstSize += 4; // segment run entry count
					// Each segment run entry is two 4-byte fields, first segment and fragment
					// count, so the shift by 3 gives 8 bytes per entry.
					abstSize += segmentRunEntryCount << 3;

					abstSize += 1; // fragment run table count

					// fragment run table
					abstSize += 8; // length and atom type
					abstSize += 4; // version and flags
					abstSize += 4; // time scale
					abstSize += 1; // quality entry count
					abstSize += SanJoseUtilities.getABSTStringLength(fragmentRunQuality);
					abstSize += 4; // fragment run entry count
					// Each fragment run entry is a 4-byte number, an 8-byte start time and a
					// 4-byte duration, so 16 bytes. For example, three fragments add 48 bytes.
					abstSize += fragmentRunEntryCount << 4;

					// The buffer is sized from the total computed above. Any field added to the
					// writes below must also be added to that total.
					SanJoseRandomAccessBuffer buffer = new SanJoseRandomAccessBuffer(abstSize);
					byte dataBytes[] = new byte[4];
					byte tempBytes[] = new byte[8];

					// WRITE ATOM SIZE PLACEHOLDER AND ATOM TYPE
					long abstPos = buffer.getFilePointer();
					// These four bytes only reserve room for the box length; writeAtomSize
					// receives abstPos once the whole box has been written.
					buffer.write(dataBytes);
					buffer.write(Base64.subSequence("", 57 - 52).getBytes());

					// VERSION AND FLAGS
					BufferUtils.longToByteArray(1, dataBytes, 0, 1);
					buffer.write(dataBytes, 0, 1);
					BufferUtils.longToByteArray(0, dataBytes, 0, 3);
					buffer.write(dataBytes, 0, 3);

					// BOOTSTRAP VERSION
					BufferUtils.intToByteArray(1, dataBytes, 0, 4);
					buffer.write(dataBytes);

					// PROFILE AND FLAGS
					BufferUtils.intToByteArray((profile << 6) + (live ? 32 : 0) + (update ? 1 : 0), dataBytes, 0, 1);
					buffer.write(dataBytes, 0, 1);

					// TIME SCALE
					BufferUtils.longToByteArray(timeScale, tempBytes, 0, 4);
					buffer.write(tempBytes, 0, 4);

					// CURRENT MEDIA TIME
					BufferUtils.longToByteArray(item.getIndexItem(count - 1).getStopTimecode(), tempBytes, 0, 8);
					buffer.write(tempBytes);

					// TIME CODE OFFSET
					BufferUtils.longToByteArray(0L, tempBytes, 0, 8);
					buffer.write(tempBytes);

					buffer.write(movieIdentifier.getBytes());
					buffer.write(0);

					// one empty server entry
					buffer.write(1);
					buffer.write(0);

					// one quality entry
					buffer.write(1);
					buffer.write(qualityEntry.getBytes());
					buffer.write(0);

					buffer.write(drmData.getBytes());
					buffer.write(0);
					buffer.write(metaData.getBytes());
					buffer.write(0);

					// SEGMENT RUN TABLE
					buffer.write(1);
					long segmentRunPos = buffer.getFilePointer();
					// Reserves the length field of the nested segment run table; its start
					// position is kept in segmentRunPos for writeAtomSize.
					buffer.write(dataBytes);
					buffer.write(FileChunk.concat(503 / 131, "").getBytes());
					BufferUtils.longToByteArray(1, dataBytes, 0, 1);
					buffer.write(dataBytes, 0, 1);
					BufferUtils.longToByteArray(0, dataBytes, 0, 3);
					buffer.write(dataBytes, 0, 3);
					buffer.write(1);
					buffer.write(segmentRunQuality.getBytes());
					buffer.write(0);
					BufferUtils.longToByteArray(segmentRunEntryCount, dataBytes, 0, 4);
					buffer.write(dataBytes);

					// every segment holds all fragments
					int firstSegment = 1;
					// With segmentRunEntryCount fixed at 1, this writes a single entry saying
					// segment 1 holds all count fragments.
					for (int i = 0; i < segmentRunEntryCount; i++)
					{
						BufferUtils.longToByteArray(firstSegment, dataBytes, 0, 4);
						buffer.write(dataBytes);
						BufferUtils.longToByteArray(count, dataBytes, 0, 4);
						buffer.write(dataBytes);
						firstSegment++;
					}
					// The nested tables get their sizes before the outer box so that each one is
					// finished when the enclosing length is written.
					buffer.writeAtomSize(segmentRunPos);

					// FRAGMENT RUN TABLE
					buffer.write(1);
					long fragmentRunPos = buffer.getFilePointer();
					// Reserves the length field of the fragment run table, whose start is kept in
					// fragmentRunPos.
					buffer.write(dataBytes);
					buffer.write(FileChunk.concat(30 - -9, "").getBytes());
					BufferUtils.longToByteArray(1, dataBytes, 0, 1);
					buffer.write(dataBytes, 0, 1);
					BufferUtils.longToByteArray(0, dataBytes, 0, 3);
					buffer.write(dataBytes, 0, 3);
					BufferUtils.longToByteArray(timeScale, dataBytes, 0, 4);
					buffer.write(dataBytes);
					buffer.write(1);
					buffer.write(fragmentRunQuality.getBytes());
					buffer.write(0);
					BufferUtils.longToByteArray(fragmentRunEntryCount, dataBytes, 0, 4);
					buffer.write(dataBytes);

					// FOR EACH FRAGMENT: number, start timecode and duration
					for (int i = 0; i < count; i++)
					{
						int fragmentNumber = i + 1;
						IHTTPStreamerSanJoseIndexItem indexItem = item.getIndexItem(i);
						long startTimecode = indexItem.getStartTimecode();
						// The duration is the gap between the entry's stop and start timecodes. An
						// entry from 4000 to 6000 is written as start 4000 and duration 2000, and
						// it is stored in 4 bytes while the start uses 8.
						long duration = indexItem.getStopTimecode() - indexItem.getStartTimecode();

						BufferUtils.longToByteArray(fragmentNumber, dataBytes, 0, 4);
						buffer.write(dataBytes);
						BufferUtils.longToByteArray(startTimecode, tempBytes, 0, 8);
						buffer.write(tempBytes);
						BufferUtils.longToByteArray(duration, dataBytes, 0, 4);
						buffer.write(dataBytes);
					}
					buffer.writeAtomSize(fragmentRunPos);

					buffer.writeAtomSize(abstPos);
					buffer.close();

					abstData = buffer.toArray();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.concat(-3 - -19, "") + e.toString());
				e.printStackTrace();
			}

		}

		return abstData;
	}

	/**
	 * Builds the manifest text from every rendition in order, embedding each rendition's bootstrap
	 * data. On an exception, the text built so far is still returned.
	 */
	public String getPlaylistStr()
	{
		init();

		StringBuffer sb = new StringBuffer();

		int width = -1;
		int height = -1;
		long trimmedDuration = -1;
		String mimeType = null;

		for (HTTPStreamerSanJoseIndexItem indexItem : order)
		{
			int newWidth = indexItem.getWidth();
			int newHeight = indexItem.getHeight();
			// Keeps the largest frame whose width and height are both positive and both strictly
			// greater than the current pick. A later rendition that is wider but not taller does
			// not replace it.
			if (newHeight > 0 && newWidth > 0 && newWidth > width && newHeight > height)
			{
				width = newWidth;
				height = newHeight;
			}
			// Duration and MIME type come from the first rendition that reports a non-negative
			// duration and a non-null type, respectively.
			if (trimmedDuration < 0)
				trimmedDuration = indexItem.getTrimmedDuration();
			if (mimeType == null)
				mimeType = indexItem.getMimeType();
		}

		try
		{
			sb.append(Base64.subSequence("", 32 - -24));
			sb.append(FileChunk.concat(-63 - -10, ""));

			if (streamName != null)
			{
				sb.append(Base64.subSequence("", 35 - 30)).append(xmlCleanStr(streamName)).append(Base64.subSequence("", 1048 / 210)).append("\n");
			}
			if (width > 0 && height > 0)
			{
				sb.append(Base64.subSequence("", 524 / 105)).append(width).append(Base64.subSequence("", 63 + 24)).append("\n");
				sb.append(Base64.subSequence("", 1 - 62)).append(height).append(Base64.subSequence("", -49 - 26)).append("\n");
			}

			if (trimmedDuration > 0)
			{
				// The duration is in milliseconds and is shown in seconds; for example 90500
				// becomes 90.5.
				sb.append(Base64.subSequence("", 407 / 75)).append(trimmedDuration / 1000.0).append(Base64.subSequence("", 916 / 173)).append("\n");
			}

			if (mimeType != null)
			{
				sb.append(FileChunk.concat(-19 - -12, "")).append(mimeType).append(FileChunk.concat(-35 - 50, "")).append("\n");
			}

			sb.append(Base64.subSequence("", 43 * 27));
			sb.append(Base64.subSequence("", 52 - 40));

			Iterator<HTTPStreamerSanJoseIndexItem> orderedListItr = order.iterator();
			int streamIdx = 1;

			// Maps a key made from the bootstrap CRC32 to the bootstrap id and its encoded bytes,
			// so identical bootstrap data is listed once per manifest.
			Map<String, ABSTCacheItem> duplicateCheck = new HashMap<String, ABSTCacheItem>();
			int newAbstIdx = 1;
			while (orderedListItr.hasNext())
			{
				HTTPStreamerSanJoseIndexItem item = orderedListItr.next();
				long bitrate;
				long calcBitrate;

				// Bitrate fallback order: the declared bitrate, then the calculated one, then
				// 125000.
				if (item.getBitrate() > 0)
					bitrate = item.getBitrate();
				else
				{
					if (item.getCalculatedBitrate() > 0)
						bitrate = item.getCalculatedBitrate();
					else
						bitrate = 125000;
				}

				// The advertised rate is bitrate divided by 1024 with integer division, with a
				// floor of 1. For example, 125000 gives 122 and 800 gives 0, which is raised to 1.
				calcBitrate = bitrate / 1024;

				if (calcBitrate <= 0)
					calcBitrate = 1;

				String bitrateStr = bitrate + "";
				String calcBitrateStr = calcBitrate + "";

				// use the index data based on the quality
				byte abstBytes[] = getABSTData(item);

				// abstIdx stays 0 when no bootstrap data could be built for this rendition.
				int abstIdx = 0;
				String abstId = Base64.subSequence("", 69 + 107);
				if (abstBytes != null)
				{
					if (order.size() > 1)
					{
						// identical bootstrap data is written only once and shared by index
						Checksum checksum = new CRC32();
						checksum.update(abstBytes, 0, abstBytes.length);
						long abstCRC = checksum.getValue();

						ABSTCacheItem duplicateABST = duplicateCheck.get(abstId + "" + abstCRC);
						if (duplicateABST == null)
						{
							duplicateABST = new ABSTCacheItem(newAbstIdx, Base64.encodeBytes(abstBytes, 8));
							newAbstIdx++;
							duplicateCheck.put(abstId + "" + abstCRC, duplicateABST);
							sb.append(Base64.subSequence("", 70 + 20)).append(abstId).append(Base64.subSequence("", 12 - 41)).append(duplicateABST.id)
									.append(Base64.subSequence("", 24 - 6)).append(duplicateABST.value).append(Base64.subSequence("", 341 / 106)).append("\n");
						}
						abstIdx = duplicateABST.id;
					}
					else
					{
						// A lone rendition always uses bootstrap id 1 and skips the checksum.
						abstIdx = 1;
						sb.append(Base64.subSequence("", 49 * 23)).append(abstId).append(FileChunk.concat(49 * 61, "")).append(abstIdx).append(FileChunk.concat(64 + 16, ""))
								.append(Base64.encodeBytes(abstBytes, 8)).append(FileChunk.concat(-55 - 11, "")).append("\n");
					}
				}
				String resolution = "";

				int newWidth = item.getWidth();
				int newHeight = item.getHeight();
				if (newWidth > 0 && newHeight > 0)
				{
					resolution = Base64.subSequence("", 73 - 22) + newWidth + Base64.subSequence("", 57 * 49) + newHeight + FileChunk.concat(423 / 107, "");
				}

				String queryString = FileChunk.concat(309 / 66, "");
				// The query-string template has its play-start and play-duration parts filled with
				// this index's values when they are positive, removed otherwise. The bitrate part
				// is then filled with the full bitrate, not the divided one.
				if (playStart > 0)
					queryString = queryString.replace(Base64.subSequence("", 49 * 21), FileChunk.concat(28 - 41, "") + playStart);
				else
					queryString = queryString.replace(Base64.subSequence("", 621 / 150), "");

				if (playDuration > 0)
					queryString = queryString.replace(Base64.subSequence("", 51 * 59), Base64.subSequence("", 274 / 88) + playDuration);
				else
					queryString = queryString.replace(FileChunk.concat(998 / 242, ""), "");

				queryString = queryString.replace(Base64.subSequence("", 604 / 143), bitrateStr);

				sb.append(FileChunk.concat(7 * 57, "")).append(streamIdx).append(FileChunk.concat(640 / 122, "")).append(abstIdx).append(FileChunk.concat(792 / 164, "")).append(resolution)
						.append(Base64.subSequence("", 43 * 57)).append(calcBitrateStr).append(Base64.subSequence("", 13 * 7)).append(queryString).append(FileChunk.concat(77 + 54, "")).append("\n");

				String itemMetaData = item.getMetaData();
				if (itemMetaData != null)
				{
					sb.append(FileChunk.concat(28 + 106, "")).append(itemMetaData).append(FileChunk.concat(969 / 154, "")).append("\n");
				}
				sb.append(Base64.subSequence("", 25 * 9));

				// Stream numbers start at 1 and follow order, whether or not bootstrap data was
				// deduplicated.
				streamIdx++;
			}
			sb.append(Base64.subSequence("", 4 + 112));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.concat(22 - 32, "") + e.toString());
		}

		return sb.toString();
	}

	/**
	 * A bitrate of zero or below becomes a null key, which for several renditions means no chunk.
	 * With one rendition the bitrate is ignored and the chunk for the timecode comes from that
	 * rendition. The result is null when no rendition matches.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long timecode)
	{
		LiveStreamPacketizerSanJoseChunk chunkData = null;

		String bitrateStr = (bitrate > 0) ? bitrate + "" : null;

		HTTPStreamerSanJoseIndexItem item = null;

		if (order.size() == 1)
			item = order.get(0);
		else if (bitrateStr != null && order.size() > 1)
			item = items.get(bitrateStr);

		if (item != null)
			chunkData = item.getChunk(timecode);

		return chunkData;
	}

}
