package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Decoding state of the source audio of a transcoder session, shared with its encoders.
 */
public class TranscoderSessionAudio
{
	/**
	 * Guards every field below; getLock lets callers hold it across several calls.
	 */
	private Object lock = new Object();

	/**
	 * Number of encodes that need the decoded source audio, and of those that pass it through
	 */
	private int encoderCount = 0;
	private int passThroughCount = 0;

	private MediaCodecInfoAudio codecInfo = null;

	/**
	 * List of packets waiting to be decoded
	 */
	private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();

	/**
	 * The oldest decoded frame still in use, the number of frames decoded and the number of
	 * decoded frames that may be pending at once
	 */
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	/**
	 * Starts at 1, so until it is set only one decoded frame may be pending at a time.
	 */
	private long decoderTotalFrames = 1;

	/**
	 * Indicates how to filter the source packets being decoded (0xFF: none)
	 */
	private int decoderFilter = 0;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	/**
	 * Number of encoders still encoding each decoded frame
	 */
	private Map<Long,Integer> encoderFrameCounters = new HashMap<Long,Integer>();
	/**
	 * Keyed by encode name.
	 */
	private Map<String,TranscoderSessionAudioEncode> encodeSessions = new HashMap<String,TranscoderSessionAudioEncode>();

	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		TranscoderSessionAudioEncode session = new TranscoderSessionAudioEncode(name);
		// The session is built outside the lock. Adding a name that is already present replaces
		// the old session.
		synchronized (lock)
		{
			encodeSessions.put(name, session);
		}
		return session;
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized (lock)
		{
			return encodeSessions.get(name);
		}
	}

	public Object getLock()
	{
		return lock;
	}

	public void addPacket(TranscoderAMFPacketHolder packet)
	{
		synchronized (lock)
		{
			packets.add(packet);
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized (lock)
		{
			// Leaves the packet queued, unlike popPacket.
			return packets.size() > 0 ? packets.get(0) : null;
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized (lock)
		{
			return packets.size() > 0 ? packets.remove(0) : null;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			// Pending frames are sent minus current. With 5 sent, 3 current and a total of 2,
			// nothing more may be decoded until an encoder frees a frame.
			return packets.size() > 0 && decoderSentFrames - decoderCurrentFrame < decoderTotalFrames;
		}
	}

	/**
	 * Return the next frame number to decode, or -1 if too many decoded frames are still waiting for the encoders.
	 */
	public long getDecoderNextFrame()
	{
		synchronized (lock)
		{
			// Does not reserve the frame: the caller must call incDecoderSentFrames once the frame
			// is sent, or the next call returns the same number.
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;
			return decoderSentFrames;
		}
	}

	public long incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			return ++decoderCurrentFrame;
		}
	}

	public long incDecoderSentFrames()
	{
		synchronized (lock)
		{
			return ++decoderSentFrames;
		}
	}

	/**
	 * Add a frame to count before allowing the decoder to reuse its buffer.
	 */
	public void addEncoderFrameCounter(long onFrame, int encoderCount)
	{
		synchronized (lock)
		{
			// Replaces any earlier count for the same frame.
			encoderFrameCounters.put(Long.valueOf(onFrame), Integer.valueOf(encoderCount));
		}
	}

	/**
	 * Indicate an encoder has finished the frame; the last one frees the decoded frame.
	 */
	public void markEncoderFrameDone(long onFrame)
	{
		Long key = Long.valueOf(onFrame);
		synchronized (lock)
		{
			Integer pending = encoderFrameCounters.get(key);
			// A frame that was never counted, or was already freed, is ignored.
			if (pending == null)
				return;
			// A count of 1 or less means this is the last encoder. The entry is removed and the
			// oldest frame in use advances by one, which lets the decoder take another frame.
			if (pending.intValue() <= 1)
			{
				encoderFrameCounters.remove(key);
				decoderCurrentFrame++;
			}
			else
				encoderFrameCounters.put(key, Integer.valueOf(pending.intValue() - 1));
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			// Advances the oldest frame in use without touching the per-frame counters.
			decoderCurrentFrame++;
		}
	}

	public long getDecoderTotalFrames()
	{
		synchronized (lock)
		{
			return decoderTotalFrames;
		}
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized (lock)
		{
			this.decoderTotalFrames = decoderTotalFrames;
		}
	}

	public int getEncoderCount()
	{
		synchronized (lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized (lock)
		{
			this.encoderCount = encoderCount;
		}
	}

	public int getPassThroughCount()
	{
		synchronized (lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized (lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	public int getDecoderFilter()
	{
		synchronized (lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized (lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized (lock)
		{
			this.decoderChannels = channels;
			this.decoderSampleRate = sampleRate;
		}
	}

	public int getDecoderChannels()
	{
		synchronized (lock)
		{
			return decoderChannels;
		}
	}

	public int getDecoderSampleRate()
	{
		synchronized (lock)
		{
			return decoderSampleRate;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}
}
