/*
 * Relays packets from another live stream in the same application instance into a Publisher by
 * polling that stream's play-packet buffer on each play call. lastSeq records the sequence number
 * of the last forwarded packet, and each call forwards only newer packets. lastTimecode is the
 * zero point that sendPacket subtracts from every timecode before adding timeOffset. On the first
 * play call the start point is the newest packet plus the stream's last key frame, or, with
 * startOnPreviousKeyFrame, a recent key frame, with that much trailing video held back afterwards.
 * Video is skipped until a key frame passes, and metadata and codec config packets go out once
 * before the first media.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every outgoing delta, so the relayed timeline can begin at a nonzero time.
	 */
	private long timeOffset = 0;
	private String streamName = null;
	
	private boolean firstPlay = true;
	/**
	 * Sequence number of the last packet forwarded, or -1 until known; lastTimecode below is
	 * subtracted from each packet's absolute timecode in sendPacket.
	 */
	private long lastSeq = -1;
	private long lastTimecode = -1;
	
	private long realTimeStartTime = -1;
	/**
	 * While true, video packets other than key frames are not sent, so the output starts
	 * decodable; it is set true again when packets were missed between calls.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	/**
	 * Milliseconds since the first play call after which play returns false; zero or less means no
	 * limit.
	 */
	private long duration = 0;
	private boolean playing = true;
	private long startTime = -1;
	
	private boolean metadataPending = true;

	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Milliseconds of video that the first play call may look back for a key frame.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Span of video from the chosen earlier key frame to the buffer's newest video packet; play
	 * withholds that much of the newest video on every call.
	 */
	private long previousKeyFrameOffset = 0;
	
	
	public PublishingProviderLive(Publisher playlistStream, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;
		
		IMediaStream stream = playlistStream.getAppInstance().getStreams().getStream(this.streamName);
		if (stream == null)
			return;

		List<AMFPacket> playPackets = stream.getPlayPackets();
		int psize = playPackets.size();
		if (psize == 0)
			return;
		
		// Starting from the newest buffered packet means packets already buffered at construction
		// are not relayed unless the first play call resets the start point.
		AMFPacket lastPacket = playPackets.get(psize - 1);
		lastSeq = lastPacket.getSeq(); 
		lastTimecode = lastPacket.getAbsTimecode();
		
		this.debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}
	
	public void close()
	{
	}

	public boolean play(Publisher playlistStream)
	{
		MediaStreamMap streams = playlistStream.getAppInstance().getStreams();

		long runtime = System.currentTimeMillis();
		// Example: with duration 60000, every call made 60 s or more after the first returns
		// false.
		if (startTime < 0)
			startTime = runtime;

		if (duration > 0 && runtime-startTime >= duration)
		{
			playing = false;
			return playing;
		}
		
		IMediaStream stream = streams.getStream(streamName);
		// A missing source stream does not end playback; the current playing flag is returned so
		// the caller keeps polling.
		if (stream == null)
			return playing;
		
		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets.size() > 0)
		{
			if (realTimeStartTime < 0)
				realTimeStartTime = runtime;
			
			if (firstPlay)
			{
				// Default start point is the newest packet, with the stream's last key frame sent
				// first so video can decode at once.
				AMFPacket reset = playPackets.get(playPackets.size() - 1);
				AMFPacket reset2 = stream.getLastKeyFrame();
				
				if (startOnPreviousKeyFrame)
				{
					long lastTC = -1;
					long bufferTime = 0;
					// Walks backward over video only, summing gaps between timecodes, with
					// negative gaps counted as 0 and gaps over 1500 ms as 33. The newest key frame
					// found before the sum reaches startOnPreviousBufferTime becomes the start.
					// Example: at 33 ms gaps and 4100 ms the search stops after 125 gaps, about
					// 4.1 s back.
					for (int i = playPackets.size() - 1; i >= 0; i--)
					{
						AMFPacket curResetPacket = playPackets.get(i);
						if (curResetPacket == null || curResetPacket.getType() != IVHost.CONTENTTYPE_VIDEO)
							continue;
						
						long curTC = curResetPacket.getAbsTimecode();

						if (lastTC >= 0)
						{		
							// gaps over 1500ms count as a single nominal frame
							long delta = lastTC-curTC;
							if (delta < 0)
								delta = 0;
							if (delta > 1500)
								delta = 33;
							bufferTime += delta;
							if (bufferTime >= startOnPreviousBufferTime)
								break;
						}

						lastTC = curTC;
						
						if (FLVUtils.isVideoKeyFrame(curResetPacket))
						{
							reset = curResetPacket;
							reset2 = null;
							
							long keyFrameTC = curResetPacket.getAbsTimecode();
							long totalTime = keyFrameTC;
							long prevTC = keyFrameTC;
							// Sums the clamped gaps from the key frame forward to the newest video
							// packet, so previousKeyFrameOffset is that span, not the raw timecode
							// difference.
							for (int j = i + 1; j < playPackets.size(); j++)
							{
								AMFPacket curPacket = playPackets.get(j);
								if (curPacket == null || curPacket.getType() != IVHost.CONTENTTYPE_VIDEO)
									continue;

								long curAbsTC = curPacket.getAbsTimecode();
								
								long delta = curAbsTC-prevTC;
								if (delta < 0)
									delta = 0;
								if (delta > 1500)
									delta = 33;

								totalTime += delta;
								prevTC = curAbsTC;
							}
							long keyFrameEndTC = totalTime;
							
							this.previousKeyFrameOffset = keyFrameEndTC-keyFrameTC;
							break;
						}
					}
					
				}
				
				if (reset != null)
				{
					// One less than the start packet's sequence, so the forwarding loop below
					// sends the start packet itself; its timecode becomes time zero.
					lastSeq = reset.getSeq() - 1;
					lastTimecode = reset.getAbsTimecode();
				}

				if (reset2 != null)
				{
					// The null packet is stamped at lastTimecode, so metadata and an empty audio
					// frame go out at delta 0 before the key frame, which is stamped at delta 0 as
					// well.
					sendPacket(stream, playlistStream, null, this.lastTimecode);
					sendPacket(stream, playlistStream, reset2, this.lastTimecode);
				}
				
				firstPlay = false;
			}
			
			AMFPacket lastPacket = playPackets.get(playPackets.size() - 1);
			if (lastPacket.getSeq() != lastSeq)
			{
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.concat(57 * 29, "") + playPackets.size() + "" + lastPacket.getSeq() + "" + lastSeq);
				
				// Assumes buffered sequence numbers are contiguous. Example: size 100, newest seq
				// 500, lastSeq 497 gives index 97, so packets 97 to 99 are sent. A negative index
				// means more packets arrived than the buffer holds, so sending restarts at 0 and
				// waits for a key frame.
				int startPacketIndex = (int) (playPackets.size() - (lastPacket.getSeq() - lastSeq));
				if (startPacketIndex < 0)
				{
					startPacketIndex = 0;
					waitingForKeyFrame = true;
				}
				
				int endPacketIndex = playPackets.size();
	
				long lastTCOffset = 0;
				// Moves endPacketIndex back from the newest video until previousKeyFrameOffset is
				// covered. If it falls at or below startPacketIndex nothing is sent, and lastSeq
				// keeps the withheld packets for later calls.
				if (previousKeyFrameOffset > 0)
				{
					long lastTC = -1;
					for (int i = playPackets.size() - 1; i >= 0; i--)
					{
						AMFPacket curResetPacket = playPackets.get(i);
						if (curResetPacket == null || curResetPacket.getType() != IVHost.CONTENTTYPE_VIDEO)
							continue;
						
						long curTC = curResetPacket.getAbsTimecode();

						if (lastTC >= 0)
						{		
							long delta = lastTC-curTC;
							if (delta < 0)
								delta = 0;
							if (delta > 1500)
								delta = 33;
							lastTCOffset += delta;
							if (lastTCOffset >= (previousKeyFrameOffset-1))
								break;
							
							endPacketIndex = i+1;
						}

						lastTC = curTC;
					}
				}
				
				for (int i = startPacketIndex; i < endPacketIndex; i++)
				{
					AMFPacket curPacket = playPackets.get(i);
					if (waitingForKeyFrame && curPacket.getType() == IVHost.CONTENTTYPE_VIDEO && FLVUtils.isVideoKeyFrame(curPacket))
						waitingForKeyFrame = false;
					else if (waitingForKeyFrame && curPacket.getType() == IVHost.CONTENTTYPE_VIDEO)
						continue;
					
					sendPacket(stream, playlistStream, curPacket, -1);
					
					// Skipped video packets leave lastSeq unchanged, so a call ending on skipped
					// packets looks at them again next time.
					lastSeq = curPacket.getSeq();
				}
			}
		}
		
		return playing;
	}

	/**
	 * Uses absTC when it is zero or more, otherwise the packet's own timecode. Example:
	 * lastTimecode 10000, packet at 10250 and timeOffset 5000 give 5250. Packets earlier than
	 * lastTimecode are dropped before anything is sent.
	 */
	private final void sendPacket(IMediaStream sourceStream, Publisher playlistStream, AMFPacket packet, long absTC)
	{
		long timecode = absTC >= 0?absTC:packet.getAbsTimecode();
		long deltaTime = timecode - lastTimecode; 
		if (deltaTime < 0)
			return;
		
		deltaTime += this.timeOffset;
		
		// Runs on the first packet that passes the timecode check. The flag is cleared even when
		// the provider fails or sendOnMetadata is off, so metadata is never retried.
		if (metadataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = sourceStream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
				    	metaDataProvider.onStreamStart(metaDataPackets, absTC);
						
						for(AMFPacket metaDataPacket : metaDataPackets)
						{
							if (metaDataPacket == null || metaDataPacket.getSize() <= 0)
								continue;
							
							byte[] metaDataBuf = metaDataPacket.getData();
							if (metaDataBuf == null)
								continue;
							
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.subSequence("", 48 - -43)+deltaTime);
							playlistStream.addDataData(metaDataBuf, metaDataBuf.length, deltaTime);
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.subSequence("", 220 / 35)+e.toString());
					e.printStackTrace();
				}
			}
			metadataPending = false;
		}
	
		if (packet == null)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.subSequence("", -3 - -37)+deltaTime+FileChunk.concat(945 / 243, "")); 
			// A null packet becomes an empty audio frame, which marks the start time on the
			// output.
			playlistStream.addAudioData(new byte[0], 0, deltaTime);
		}
		else
		{
			switch (packet.getType())
			{
				case IVHost.CONTENTTYPE_AUDIO:
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.concat(43 - 6, "")+deltaTime+""+packet.getSeq()); 
					// The codec config matching this first audio packet's timecode is sent once,
					// before the packet.
					if (audioConfigPending)
					{
						AMFPacket audioConfig = sourceStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
						if (audioConfig != null)
							playlistStream.addAudioData(audioConfig.getData(), audioConfig.getSize(), deltaTime);
						audioConfigPending = false;
					}
					
					playlistStream.addAudioData(packet.getData(), packet.getSize(), deltaTime);
					break;
				case IVHost.CONTENTTYPE_VIDEO:
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.subSequence("", 496 / 97)+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+deltaTime+""+packet.getSeq()); 
					// Same one-time step for video, so decoders get the config before the first
					// video frame.
					if (videoConfigPending)
					{
						AMFPacket videoConfig = sourceStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
						if (videoConfig != null)
							playlistStream.addVideoData(videoConfig.getData(), videoConfig.getSize(), deltaTime);
						videoConfigPending = false;
					}
					
					playlistStream.addVideoData(packet.getData(), packet.getSize(), deltaTime);
					break;
				case IVHost.CONTENTTYPE_DATA3:
				case IVHost.CONTENTTYPE_DATA:
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.concat(116 - 56, "")+deltaTime+""+packet.getSeq()); 
					playlistStream.addDataData(packet.getData(), packet.getSize(), deltaTime);
					break;
			}
		}
	}
	
	public boolean seek(long timecode)
	{
		// Live relay cannot seek; both overloads return false.
		return false;
	}

	public boolean seek(long timecode, int seekType)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.realTimeStartTime = realTimeStartTime;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}
	
	
}
