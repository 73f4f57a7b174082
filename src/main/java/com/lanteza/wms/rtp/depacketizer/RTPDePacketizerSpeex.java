/*
 * Turns each RTP packet of a matching audio track into one audio packet with codec id 11 and
 * writes it once RTCP time sync is ready. Each RTP packet first updates receiver-report
 * statistics, then passes an SSRC check, padding removal, sequence tracking and timestamp capture.
 * The payload after the header and extensions, minus up to two trailing marker bytes, becomes the
 * only fragment of a new RTPPacket. When processing ends without an exception, the packet and
 * fragment count are cleared, so each RTP packet starts fresh. startup registers this object as
 * the timecode provider for RTCP events.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider {

	private RTCPEventHandlerGeneric	rtcpEventHandler		= new RTCPEventHandlerGeneric();
	private RTPSequence				sequence				= new RTPSequence();
	private long					timecode				= -1;
	private RolloverLong			timestamp				= new RolloverLong(32);
	/**
	 * Built in handleRTPPacket when null and cleared again after each packet completes.
	 */
	private RTPPacket				packet					= null;
	private int						fragmentCount			= 0;
	/**
	 * Ensures the timescale warning is logged at most once per instance.
	 */
	private boolean timescaleWarnPending = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(269 / 66,""));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			// The match is on the lowercased sample type of audio tracks only, and a null sample
			// type returns false.
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.concat(45 * 51,"")))
				return true;
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] dataBuffer, int off, int len)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(35 + 73,"")+rtpTrack.getTrackId()+""+len+FileChunk.concat(98 + 73,"")+DebugUtils.formatBytesShort(dataBuffer, off, Math.min(len,16))+"");
		if (checkRTCPSSRC(remoteAddress, rtpTrack, dataBuffer, off, len) == false)
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, dataBuffer, off, len);
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] dataBuffer, int off, int len)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("",709 / 113)+rtpTrack.getTrackId()+""+len+Base64.subSequence("",63 * 25)+DebugUtils.formatBytesShort(dataBuffer, off, Math.min(len,16))+"");

		receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, dataBuffer, off, len);

		if (checkRTPSSRC(remoteAddress, rtpTrack, dataBuffer, off, len) == false)
			return;

		int plen = removeRTPPadding(dataBuffer, off, len);

		sequence.handleRTPPacket(rtpTrack, dataBuffer, off, plen);

		long rtpTimecode = BufferUtils.byteArrayToLong(dataBuffer, off + 4, 4);

		timestamp.set(rtpTimecode);

		int timescale = rtpTrack.getTimescale();
		int channels = rtpTrack.getChannelCount();

		setAudioCodecId(rtpTrack, 11);

		try
		{
			int rtpHeaderLen = 12;
			int index = skipRTPExtensions(dataBuffer, off, plen, rtpHeaderLen);
			int audioHeaderLen = 0;
			int tail = 0;

			if (this.packet == null)
			{
				this.packet = new RTPPacket();
				this.packet.setType(IVHost.CONTENTTYPE_AUDIO);
				this.packet.setCodec(11);

				// The frame type follows the channel count: mono gives 2 and stereo gives 3.
				int type = 2 + (channels-1);
				if(timescale != 16000 && timescaleWarnPending)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("",8 - 7));
					timescaleWarnPending = false;
				}

				this.packet.setFrameType(type);
				// The raw RTP timestamp is stored and used below to test whether time sync is
				// ready.
				this.packet.setTimecode(timestamp.get());
			}

			// Scans at most the last two payload bytes from the end, counting 0xFF or 0x7F into
			// tail and stopping after a 0x7F or any other byte; for example ending 0x7F 0xFF gives
			// tail 2, while ending 0xFF 0x7F gives tail 1.
			for (int i = 1; i < 3; i++)
			{
				if (dataBuffer[off + plen - i] == (byte)0xFF || dataBuffer[off + plen - i] == (byte)0x7F)
				{
					tail++;
					if(dataBuffer[off + plen - i] == (byte)0x7F)
						break;
				}
				else
					break;
			}

			// The fragment drops the header and the counted tail bytes; for example plen 60, index
			// 12 and tail 1 give 47 bytes starting at off+12.
			PacketFragment packetFragment = new PacketFragment(dataBuffer, off + index + audioHeaderLen, plen - (index + audioHeaderLen + tail));

			this.packet.addFragment(packetFragment);

			fragmentCount++;

			// The sync test uses the packet timecode, while the conversion uses timestamp.get();
			// both hold the same value here because the packet was just created.
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, this.packet.getTimecode());
			if (isTimeSyncReady == true)
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);

				if (debugLog)
					packet.setDebugLog(true);
				packet.write(rtpTrack,adjTimecode);
			}
			else if (isTimeSyncReady == false)
			{
				// Without RTCP sync the packet is not written; the warning check runs instead and
				// the packet is discarded below.
				checkRTCPMissingWarning();
			}

			this.packet = null;
			fragmentCount = 0;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("",43 - 19)+ex.toString());
		}

	}

	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 until a timecode is set and RTCP has made time sync ready for it; after that it
	 * converts with the track timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// return -1 until there's a RTCP SR packet for this track
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, timecode))
		{
			int timescale = rtpTrack.getTimescale();
			return rtcpHandler.convertTimeSyncTimecode(timecode, timescale);
		}
		return -1;
	}

}
