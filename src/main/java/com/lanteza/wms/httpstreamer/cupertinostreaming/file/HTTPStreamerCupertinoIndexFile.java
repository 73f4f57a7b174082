/*
 * Indexes a stored media file for HLS on-demand playback and fills single chunks from it on
 * request. init builds an unregistered stream and reads encryption settings from properties. open
 * gets a media reader from the factory by file extension. indexFile lets that reader build the
 * index, chooses one encryption setting and gives each index item its encryption info. fillChunk
 * has the reader write media and ID3 header and footer frames into a chunk, then encrypts it when
 * the item carries encryption info. The reader exists only after open succeeds; without it
 * indexFile and fillChunk skip the reading step.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

/**
 * HTTPStreamerCupertinoIndexFile
 * 
 * Using this class will allow the Apple HTTP Live Streaming (HLS) protocol to utilize files as source media. These files contain the actual media
 * this class just indexes them so they can be accessed by the HTTPStreamer Apple VOD module.
 * 
 */
public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set only by open, and only when the factory's reader can fill Cupertino chunks; while null,
	 * indexFile and fillChunk do no reading.
	 */
	private IMediaReaderCupertino mediaReader = null;

	/**
	 * Read from properties in init; when non-null and encryptionEnabled is false, indexFile builds
	 * an internal key URL from encUrlBase.
	 */
	private String encUrlBase = null;
	private String encKeyBase = null;

	/**
	 * Used by fillChunk and getID3Bitrate when hasVideo is false.
	 */
	private ID3Frames id3Header = new ID3Frames();
	private ID3Frames id3Footer = new ID3Frames();

	/**
	 * Used by fillChunk and getID3Bitrate when hasVideo is true.
	 */
	private ID3Frames id3HeaderAudio = new ID3Frames();
	private ID3Frames id3FooterAudio = new ID3Frames();
	/**
	 * When true, indexFile and fillChunk ask the module functions for keys.
	 */
	private boolean encryptionEnabled = false;
	private String streamPath = null;

	/**
	 * HTTPStreamerCupertinoIndexFile class constructor.
	 */
	public HTTPStreamerCupertinoIndexFile()
	{
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem chunkItem, LiveStreamPacketizerCupertinoChunk fillChunk, boolean hasVideo)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer) appContext).notifyVODListenerOnFillChunkStart(this, chunkItem, fillChunk, hasVideo);

		// getID3Bitrate makes the same choice, so its estimate matches the frames written here.
		ID3Frames header = hasVideo ? id3HeaderAudio : id3Header;
		ID3Frames footer = hasVideo ? id3FooterAudio : id3Footer;

		if (mediaReader != null)
			mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer) appContext, this, chunkItem, fillChunk, hasVideo, header, footer);

		// Set on each item by indexFile; an item with null info is sent unencrypted.
		CupertinoEncInfo encInfo = chunkItem.getEncInfo();
		if (encInfo != null)
		{
			// Lets the module functions adjust encInfo for this chunk index before encryptChunk
			// uses it.
			if (encryptionEnabled)
			{
				long encChunkIndex = fillChunk.getChunkIndex();
				appInstance.getModFunctions()
						.onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino) httpStreamerSession, this, encInfo, encChunkIndex, 3);
			}
			LiveStreamPacketizerCupertinoUtils.encryptChunk(fillChunk, encInfo);
		}

		((HTTPStreamerApplicationContextCupertinoStreamer) appContext).notifyVODListenerOnFillChunkEnd(this, chunkItem, fillChunk, hasVideo);
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamPath, String streamName,
			String streamExt, long chunkDurationTarget, long chunkByteRangeTarget)
	{
		super.init(appContext, httpStreamerSession, streamPath, streamName, streamExt, chunkDurationTarget, chunkByteRangeTarget);

		MediaStreamMap streams = appInstance.getStreams();

		// don't register the stream
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamExt, null, streamName, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);
		// Kept for the key URL in indexFile, where it is URL-encoded.
		this.streamPath = streamPath;

		WMSProperties contextProps = appContext.getProperties();
		WMSProperties props = appInstance.getProperties();

		// Each setting is read from the streamer context properties, then from the application
		// instance properties, so an application value overrides a context value, which overrides
		// the field's current value.
		encUrlBase = contextProps.getPropertyStr(FileChunk.concat(85 + 20, ""), encUrlBase);
		encUrlBase = props.getPropertyStr(FileChunk.concat(27 * 17, ""), encUrlBase);

		encKeyBase = contextProps.getPropertyStr(Base64.subSequence("", 71 - 1), encKeyBase);
		encKeyBase = props.getPropertyStr(FileChunk.concat(51 - -16, ""), encKeyBase);

		encryptionEnabled = contextProps.getPropertyBoolean(Base64.subSequence("", 5 * 7), encryptionEnabled);
		encryptionEnabled = props.getPropertyBoolean(FileChunk.concat(-61 - -55, ""), encryptionEnabled);
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		if (mediaReader != null)
			mediaReader.indexFile(this);

		// Used only in the log lines below.
		String streamInfo = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		// Encryption info is chosen in priority order: module-supplied info when
		// encryptionEnabled, else an internally created key when a URL base is set, else what
		// LiveStreamPacketizerCupertinoUtils holds for the stream.
		if (encryptionEnabled)
		{
			CupertinoEncInfo testEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino) httpSession,
					this, testEncInfo, -1, 1);
			// An invalid result leaves the inherited encInfo unchanged.
			if (testEncInfo.isValid())
				encInfo = testEncInfo;
		}
		else if (encUrlBase != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			// Without a key, encInfo keeps its earlier value.
			if (encKey != null)
			{
				if (httpSession != null)
				{
					appInstance.getModFunctions()
							.onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino) httpSession, encKey);
				}

				String encUrl = encUrlBase;
				if (!encUrl.endsWith(""))
					encUrl += "";
				encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamPath)
						+ Base64.subSequence("", 72 - 22);

				// The key is kept both as a hex string and as raw bytes; setInternal marks it as
				// created here.
				encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
				encInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		}

		if (encInfo != null)
		{
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
						FileChunk.concat(-62 - -57, "") + streamInfo + Base64.subSequence("", 37 - -26) + encInfo.getEncKey().substring(28));

			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
						FileChunk.concat(371 / 86, "") + streamInfo + FileChunk.concat(-11 - 35, "") + encInfo.getEncUrl());
		}

		Iterator<IHTTPStreamerCupertinoIndexItem> indexIterator = items.iterator();
		CupertinoEncInfo lastEncInfo = encInfo;
		// chunkIndex counts items from 1 and is passed to the module so it can give a key per
		// chunk. A valid result that differs from the last one becomes current and stays in effect
		// for later items: if item 1 gets a new key and items 2 to 4 return invalid or equal info,
		// items 1 to 4 all share item 1's info.
		long chunkIndex = 0;
		while (indexIterator.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = indexIterator.next();

			if (encryptionEnabled)
			{
				CupertinoEncInfo testEncInfo = null;
				// Each call gets a new object or a clone, so the module works on a copy rather
				// than encInfo itself.
				if (encInfo == null)
					testEncInfo = new CupertinoEncInfo();
				else
					testEncInfo = encInfo.clone();

				chunkIndex++;
				appInstance.getModFunctions()
						.onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino) httpSession, this, testEncInfo, chunkIndex, 2);
				if (testEncInfo.isValid() && !testEncInfo.equals(lastEncInfo))
					lastEncInfo = testEncInfo;
			}
			// Without encryptionEnabled every item gets the same encInfo, which may be null.
			indexItem.setEncInfo(lastEncInfo);
		}
	}

	@Override
	public void close()
	{
		super.close();
		// Errors from the reader are logged, not rethrown.
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.concat(111 + 49, "") + e.toString());
		}
	}

	@Override
	public void open()
	{
		super.open();
		// Any reader left from an earlier open is closed first through close.
		if (mediaReader != null)
			close();
		mediaReader = null;
		try
		{
			// The factory picks the reader type from streamExt plus a fixed suffix.
			String streamFileExt = streamExt + Base64.subSequence("", 199 / 42);

			IMediaReader tempReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost()
					.getMediaReaders(), streamFileExt);
			if (tempReader != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				// The file is looked up by streamName inside the application instance's stream
				// storage path.
				String streamFolderPath = appInstance.getStreamStoragePath();
				tempReader.init(appInstance, stream, streamFileExt, streamFolderPath, streamName);
				tempReader.open(streamFolderPath, streamName);
				// Only an IMediaReaderCupertino can fill chunks; any other reader is closed and
				// logged, and mediaReader stays null.
				if (tempReader instanceof IMediaReaderCupertino)
					mediaReader = (IMediaReaderCupertino) tempReader;
				else
				{
					tempReader.close();
					String streamInfo = streamExt + "" + streamName;
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.concat(41 + 88, "") + streamInfo);
				}
			}
		}
		catch (Exception e)
		{
			// A failure is logged and leaves mediaReader null.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.subSequence("", 13 + 74) + e.toString());
		}
	}

	@Override
	public int getID3Bitrate(boolean hasVideo)
	{
		int size = 0;

		ID3Frames header = hasVideo ? id3HeaderAudio : id3Header;
		ID3Frames footer = hasVideo ? id3FooterAudio : id3Footer;

		// Turns the bytes the ID3 frames add to each chunk into bits times 1000 per unit of
		// chunkDurationTarget: a 125-byte header and a 250-byte footer with a target of 10000 give
		// 100 + 200 = 300. Each term is truncated on its own, and a target of zero or less yields
		// 0.
		if (chunkDurationTarget > 0)
		{
			size += (header.getSize() * 8L * 1000L) / chunkDurationTarget;
			size += (footer.getSize() * 8L * 1000L) / chunkDurationTarget;
		}
		return size;
	}

	public IMediaReaderCupertino getMediaReader()
	{
		return mediaReader;
	}

	@Override
	public ID3Frames getID3FramesHeader()
	{
		return id3Header;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3Footer;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3HeaderAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FooterAudio;
	}
}
