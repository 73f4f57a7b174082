/*
 * Adapts a media stream for recording by forwarding incoming audio, video and data payloads,
 * packet starts, publish control and codec ids to a RecordReceiver made in the constructor. Each
 * add and missing-count method copies the track's timecode and size fields under the inherited
 * lock, then calls the receiver outside the lock. init configures the receiver's file versioning
 * and key-frame waiting from the stream properties and then initialises it. length and size report
 * the receiver's figures unless the stream is in play mode.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	private RecordReceiver recordReceiver = null;

	public MediaStreamRecord()
	{
		super();
		// The receiver is bound to this stream at construction, so it already exists when init
		// configures it.
		recordReceiver = new RecordReceiver(this);
	}

	@Override
	public void init(MediaStreamMap streams, int id, WMSProperties appProperties)
	{
		super.init(streams, id, appProperties);

		// Both flags come from the stream properties, with false when the property is absent, and
		// they are applied before recordReceiver.init is called.
		boolean versionFiles = getProperties().getPropertyBoolean(FileChunk.concat(104 + 19, ""), false);
		boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(Base64.subSequence("", 726 / 175), false);

		recordReceiver.setVersionFile(versionFiles);
		recordReceiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);

		recordReceiver.init();
	}

	public void resetRecord()
	{
		recordReceiver.resetRecord();
	}

	public void resetNoLookup()
	{
	}

	@Override
	public void reset()
	{
	}

	public void addVideoData(byte[] blk, int off, int len)
	{
		long timecode = 0;
		int flags = 0;
		// The timecode and size are read together under the lock so the pair comes from one
		// update, and the receiver is called only after the lock is released.
		synchronized(lock)
		{
			timecode = videoTC;
			flags = videoSize;
		}

		recordReceiver.addVideoData(blk, off, len, flags, timecode);
	}

	public void addDataData(byte[] blk, int off, int len)
	{
		long timecode = 0;
		int flags = 0;
		synchronized(lock)
		{
			flags = dataSize;
			timecode = dataTC;
		}

		recordReceiver.addDataData(blk, off, len, flags, timecode);
	}

	public void addAudioData(byte[] blk, int off, int len)
	{
		long timecode = 0;
		int flags = 0;
		synchronized(lock)
		{
			timecode = audioTC;
			flags = audioSize;
		}

		recordReceiver.addAudioData(blk, off, len, flags, timecode);
	}

	public int getAudioMissing()
	{
		int missing = 0;
		synchronized(lock)
		{
			// Only the current audio size is copied under the lock, and the receiver returns the
			// missing count from it.
			missing = audioSize;
		}

		return recordReceiver.getAudioMissing(missing);
	}

	public int getVideoMissing()
	{
		int missing = 0;
		synchronized(lock)
		{
			missing = videoSize;
		}

		return recordReceiver.getVideoMissing(missing);
	}

	public int getDataMissing()
	{
		int missing = 0;
		synchronized(lock)
		{
			missing = dataSize;
		}

		return recordReceiver.getDataMissing(missing);
	}

	public void trim()
	{
	}

	public void publish()
	{
		// The receiver publishes first, then the base stream is reset; this class's own reset
		// override is empty, so only super.reset clears state here.
		recordReceiver.publish();
		super.reset();
	}


	public boolean play()
	{
		return false;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Receiver logging values are refreshed only outside play mode, the same split that length
		// and size use.
		if (!isPlay())
			recordReceiver.updateLoggingValues();
	}

	@Override
	public double length()
	{
		return isPlay() ? super.length() : recordReceiver.length();
	}

	@Override
	public long size()
	{
		return isPlay() ? super.size() : recordReceiver.size();
	}

	public void startPublishing()
	{
		recordReceiver.startPublishing();
	}

	public void stopPublishing()
	{
		recordReceiver.stopPublishing();
	}

	public void setVersionFile(boolean versionFile)
	{
		recordReceiver.setVersionFile(versionFile);
	}

	public void startAudioPacket()
	{
		recordReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		recordReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		recordReceiver.startDataPacket();
	}

	public int getPublishVideoCodecId()
	{
		return recordReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return recordReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int codecId)
	{
		recordReceiver.setVideoCodecId(codecId);
	}

	public void setPublishAudioCodecId(int codecId)
	{
		recordReceiver.setAudioCodecId(codecId);
	}
}
