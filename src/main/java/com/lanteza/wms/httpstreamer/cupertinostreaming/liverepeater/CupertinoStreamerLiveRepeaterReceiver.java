/*
 * Rebuilds repeater messages that arrive as video data fragments and feeds each one into the
 * Cupertino live stream packetizer registered under this stream's resolved name. init resolves the
 * stream and packetizer names. addVideoData appends fragments to a holder buffer until the
 * declared count is reached, then deserializes a CupertinoRepeaterHolder and dispatches on its
 * repeater type to start, fill or end video and audio chunks, reset the stream, or set codec info.
 * The first video data after init or a reset recreates the packetizer as a repeater edge. Audio
 * and data callbacks only track fill levels and keep no bytes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> CLASS = CupertinoStreamerLiveRepeaterReceiver.class;
	private IMediaStream stream = null;
	private byte[] holderBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int chunkTsCount = 0;
	private int audioChunkTsCount = 0;
	private boolean initPending = true;

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);

		this.stream = stream;
		this.appInstance = stream.getStreams().getAppInstance();

		this.streamName = this.stream.getName();
		// The name is parsed from its id string, and when it contains the marker sequence it is
		// URL-decoded back to a stream name; a null decode keeps the raw stream name.
		String parsedStreamName = MediaCasterItem.parseIdString(this.streamName).getName();
		if (parsedStreamName.indexOf(com.lanteza.util.Base64.subSequence("", (1200 / 248))) >= 0)
		{
			String url = LiveMediaStreamURL.decodeURLToStreamName(parsedStreamName);
			if (url != null)
				this.streamName = url;
		}
		else
		{
			this.streamName = parsedStreamName;
		}

		this.packetizerName = this.stream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		// Joins application name, instance name and resolved stream name for use as a prefix in
		// every log line of this receiver.
		return this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + this.streamName;
	}

	/**
	 * Drops any partly assembled message and zeroes the chunk counters; setting initPending makes
	 * the next addVideoData recreate the packetizer before it dispatches anything.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(CLASS).info(com.lanteza.util.Base64.subSequence("", (808 / 128)) + this.getContextStr() + "" + this.packetizerName);

		this.holderBuffer = null;
		this.chunkTsCount = 0;
		this.audioChunkTsCount = 0;

		this.initPending = true;
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(CLASS)
				.info(com.lanteza.io.FileChunk.concat((39 * 15), "") + this.getContextStr() + "" + this.streamName + "" + this.packetizerName);
		// Removes the packetizer under the same resolved name and packetizer name that
		// addVideoData looks up, so the repeater's packetizer goes away with the receiver.
		this.stream.getStreams().removeLiveStreamPacketizer(this.streamName, this.packetizerName);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Removal and recreation (create flag true) happen under the map's packetizer lock, so no
	 * other thread sees the name without a packetizer between the two calls; the new instance is
	 * flagged as a repeater edge.
	 */
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streams = this.stream.getStreams();
		WMSLoggerFactory.getLogger(CLASS).info(com.lanteza.util.Base64.subSequence("", (1175 / 198)) + this.getContextStr() + "" + this.streamName + "" + this.packetizerName);
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			streams.getLiveStreamPacketizer(streamName, packetizerName, true).setRepeaterEdge(true);
		}
	}

	/**
	 * Gives the bytes still needed to reach maxVal, e.g. maxVal 1000 with audioLevel 300 returns
	 * 700; the data and video variants work the same on their own levels.
	 */
	public int getAudioMissing(int maxVal)
	{
		return maxVal - super.audioLevel;
	}

	public int getDataMissing(int maxVal)
	{
		return maxVal - super.dataLevel;
	}

	public int getVideoMissing(int maxVal)
	{
		return maxVal - super.videoLevel;
	}

	/**
	 * Only advances the level and wraps it to zero once it reaches count, e.g. count 100 with
	 * fragments of 60 and 40 ends at 0; the bytes in buf are not kept.
	 */
	public void addAudioData(byte[] buf, int len, int audioLen, int count, long tcin)
	{
		super.audioLevel += audioLen;
		if (super.audioLevel >= count)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] buf, int len, int dataLen, int count, long tcin)
	{
		super.dataLevel += dataLen;
		if (super.dataLevel >= count)
			super.dataLevel = 0;
	}

	/**
	 * Allocates only when no buffer is held, so the size taken from the first fragment's count is
	 * reused for the rest of that message.
	 */
	private final void allocateVideoBuffer(int length)
	{
		if (holderBuffer == null)
		{
			holderBuffer = new byte[length];
			super.videoLevel = 0;
		}
	}

	/**
	 * Each call copies videoLen bytes from buf, starting at offset len, into the holder buffer at
	 * videoLevel, e.g. count 500 with fragments of 200, 200 and 100 reaches levels 200, 400 and
	 * 500 and dispatches on the third call.
	 */
	public void addVideoData(byte[] buf, int len, int videoLen, int count, long tcin)
	{
		if (this.initPending)
		{
			resetRepeaterEdge();
			this.initPending = false;
		}

		allocateVideoBuffer(count);

		try
		{
			System.arraycopy(buf, len, holderBuffer, super.videoLevel, videoLen);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.io.FileChunk.concat((195 / 64), "") + this.getContextStr() + "" + this.packetizerName + com.lanteza.util.Base64.subSequence("", (29 * 45)) + ex.toString());
		}
		super.videoLevel += videoLen;

		// Stays -1 in the error log when the failure happens before a holder is deserialized.
		int repeaterTypeInFile = -1;

		try
		{
			if (super.videoLevel >= count && holderBuffer != null)
			{
				MediaStreamMap streams = this.stream.getStreams();
				// A packetizer that is not a LiveStreamPacketizerCupertino is skipped, and the
				// completed message is dropped.
				ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
				if (packetizer != null && packetizer instanceof LiveStreamPacketizerCupertino)
				{
					LiveStreamPacketizerCupertino repeaterPacketizer = (LiveStreamPacketizerCupertino) packetizer;
					// Stamps the packetizer with the current time on every completed message.
					repeaterPacketizer.touch(System.currentTimeMillis());

					// The whole buffer is deserialized at once; a null holder drops the message
					// without logging.
					CupertinoRepeaterHolder ch = CupertinoRepeaterHolder.deserialize(holderBuffer, 0, holderBuffer.length);
					if (ch != null)
					{
						repeaterTypeInFile = ch.getRepeaterType();
						switch (repeaterTypeInFile)
						{
							case CupertinoRepeaterHolder.REPEATER_START:
								repeaterPacketizer.startChunkTS(ch.getChunkId(), true, ch.getStreamMode(), ch.getVideoCodec(), ch.getAudioCodec(), ch.getTimecode(), ch.getEncUrl(), ch.getEncRepeaterBytes());
								break;
							case CupertinoRepeaterHolder.REPEATER_END:
								// Counts TS holders within the current video chunk; the count
								// returns to zero when a chunk ends. The audio counter below does
								// the same.
								chunkTsCount = 0;
								repeaterPacketizer.endChunkTS(ch.getTimecode());
								break;
							case CupertinoRepeaterHolder.REPEATER_TS:
								chunkTsCount++;

								repeaterPacketizer.addToChunkTS(ch.getHolder());
								break;

							case CupertinoRepeaterHolder.REPEATER_AUDIOSTART:
								repeaterPacketizer.startChunkAudioTS(ch.getChunkId(), true, ch.getStreamMode(), ch.getVideoCodec(), ch.getAudioCodec(), ch.getTimecode(), ch.getEncUrl(), ch.getEncRepeaterBytes());
								break;
							case CupertinoRepeaterHolder.REPEATER_AUDIOEND:
								audioChunkTsCount = 0;

								repeaterPacketizer.endChunkAudioTS(ch.getTimecode());
								break;
							case CupertinoRepeaterHolder.REPEATER_AUDIOTS:
								audioChunkTsCount++;

								repeaterPacketizer.addToChunkAudioTS(ch.getHolder());
								break;

							case CupertinoRepeaterHolder.REPEATER_RESET:
								repeaterPacketizer.resetStream();
								break;
							case CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
								repeaterPacketizer.setCodecInfoVideo(ch.getCodecInfoVideo());
								break;
							case CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
								repeaterPacketizer.setCodecInfoAudio(ch.getCodecInfoAudio());
								break;

							case CupertinoRepeaterHolder.REPEATER_MSG:
								String messsage = ch.getRepeaterMessage();
								// On this one message the packetizer is recreated as a repeater
								// edge under the lock, the same steps as resetRepeaterEdge; other
								// messages are ignored.
								if (messsage.equals(com.lanteza.io.FileChunk.concat((9 * 13), "")))
								{
									synchronized (streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(this.streamName, this.packetizerName);
										packetizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerName, true);
										packetizer.setRepeaterEdge(true);
										repeaterPacketizer = (LiveStreamPacketizerCupertino) packetizer;
									}
								}
								break;
							default:
								// Unknown repeater types are logged with the type number and
								// context, and the message is dropped.
								WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.Base64.subSequence("", (21 * 7)) + repeaterTypeInFile + "" + this.getContextStr() + "" + this.packetizerName + "");
								break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(com.lanteza.util.Base64.subSequence("", (59 * 33)) + repeaterTypeInFile + "" + this.getContextStr() + "" + this.packetizerName + com.lanteza.io.FileChunk.concat((15 * 35), "") + e.toString());
		}

		// Runs after dispatch whether it succeeded or threw, so the next fragment always starts a
		// fresh message.
		if (super.videoLevel >= count)
		{
			super.videoLevel = 0;
			holderBuffer = null;
		}
	}
}
