package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a stream to an RTP session: the packets of the live stream of the same name, or the packets of the
 * session's media file paced in real time, each through the packetizer of its RTP track.
 */
public class RTPPlayer
{
	/**
	 * Milliseconds of file media sent ahead of the paced position. For example, at paced time 5000
	 * every packet up to timecode 6000 is sent.
	 */
	private static final long VOD_SEND_AHEAD = 1000;

	private IMediaStream stream = null;
	/**
	 * Guards all player state. setLock can swap in a shared lock; swap it before other threads use
	 * the player, since a thread holding the old lock would not exclude one taking the new one.
	 */
	private Object lock = new Object();
	/**
	 * Sequence of the last live packet sent. It starts at -1 so the first play sends every packet
	 * buffered.
	 */
	private long lastSeq = -1;

	private PlaylistCursor vodCursor = new PlaylistCursor();
	private List<AMFPacket> vodPackets = new ArrayList<AMFPacket>();
	private long vodReadTC = -1;
	private long vodThrottleTC = -1;
	private long vodThrottleTime = -1;
	private boolean vodEnd = false;

	public RTPPlayer(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public int getNextAudioSequence()
	{
		return getNextSequence(stream.getRTPStream() == null ? null : stream.getRTPStream().getAudioTrack());
	}

	public int getNextVideoSequence()
	{
		return getNextSequence(stream.getRTPStream() == null ? null : stream.getRTPStream().getVideoTrack());
	}

	private int getNextSequence(RTPTrack track)
	{
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		// With no track or no packetizer, the next sequence is reported as 1.
		return packetizer == null ? 1 : packetizer.getNextSequence();
	}

	/**
	 * Reads the session's media file up to durationMS past the playback start and returns the packets read; they
	 * are sent first when playback starts.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int durationMS)
	{
		synchronized(lock)
		{
			// Reads relative to the VOD start: start 10000 with durationMS 500 reads up to 10500.
			// The packets stay queued, and a copy is returned so callers can't change the queue.
			readVOD(rtpStream, rtpStream.getVODStartTimeTC() + durationMS);
			return new ArrayList<AMFPacket>(vodPackets);
		}
	}

	/**
	 * Starts pacing the media file so the packet with the given timecode goes out now.
	 */
	public void resetVODThrottling(long absTimecode)
	{
		synchronized(lock)
		{
			// Pairs a media timecode with the wall clock. Later sends follow sendTC =
			// vodThrottleTC + elapsed milliseconds.
			vodThrottleTC = absTimecode;
			vodThrottleTime = System.currentTimeMillis();
		}
	}

	/**
	 * Starts the live stream over. The file's packets read ahead stay: PLAY reads them before it starts the player,
	 * and a seek resets them through the RTP stream.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			lastSeq = -1;
		}
	}

	private void resetVOD()
	{
		vodCursor = new PlaylistCursor();
		vodPackets.clear();
		vodReadTC = -1;
		vodThrottleTC = -1;
		vodThrottleTime = -1;
		vodEnd = false;
	}

	public int play(OutputStream out)
	{
		RTPStream rtpStream = stream.getRTPStream();
		if (rtpStream == null)
			return 0;

		int bytes = 0;
		synchronized(lock)
		{
			// When the stream is live or has no media reader, packets come from the stream of the
			// same name in this stream's map.
			if (rtpStream.isLive() || rtpStream.getMediaReader() == null)
			{
				IMediaStream source = stream.getStreams().getStream(stream.getName());
				List<AMFPacket> packets = source == null ? null : source.getPlayPackets();
				if (packets == null)
					return 0;
				for (AMFPacket packet : packets)
				{
					// Packets with seq up to lastSeq were sent by an earlier call and are skipped.
					// This relies on seq increasing.
					if (packet.getSeq() <= lastSeq)
						continue;
					lastSeq = packet.getSeq();
					bytes += send(out, rtpStream, packet);
				}
			}
			else
			{
				// a PLAY with a new range has set the file's position
				if (rtpStream.isResetPlayStream())
				{
					// The flag is cleared before the file state is reset, so the reset happens
					// once per new range.
					rtpStream.setResetPlayStream(false);
					resetVOD();
				}
				long now = System.currentTimeMillis();
				// On the first call after a reset, pacing starts at the VOD start timecode as of
				// now.
				if (vodThrottleTime < 0)
					resetVODThrottling(rtpStream.getVODStartTimeTC());
				// Example: throttled at timecode 10000 two seconds ago gives sendTC 12000, so
				// packets up to 13000 go out.
				long sendTC = vodThrottleTC + (now - vodThrottleTime);
				readVOD(rtpStream, sendTC + VOD_SEND_AHEAD);
				// Relies on the queue being in timecode order: sending stops at the first packet
				// still beyond the window.
				while (vodPackets.size() > 0 && vodPackets.get(0).getAbsTimecode() <= sendTC + VOD_SEND_AHEAD)
				{
					AMFPacket packet = vodPackets.remove(0);
					// Records how far into the file has been sent.
					rtpStream.setVODLastTimeTC(packet.getAbsTimecode());
					bytes += send(out, rtpStream, packet);
				}
			}
		}
		return bytes;
	}

	private void readVOD(RTPStream rtpStream, long maxTC)
	{
		IMediaReader reader = rtpStream.getMediaReader();
		long playLen = rtpStream.getVODPlayLen();
		// A positive play length caps the read. For example, play length 30000 with maxTC 31000
		// reads only to 30000.
		if (playLen > 0)
			maxTC = Math.min(maxTC, playLen);
		// Nothing is read when there is no reader, the file has ended, or the file was already
		// read up to maxTC.
		if (reader == null || vodEnd || maxTC <= vodReadTC)
			return;

		PlaylistWriteControl control = vodCursor.getWriteControl();
		control.setMaxTC(maxTC);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		// Continues from vodCursor and collects packets up to maxTC into a fresh list.
		reader.writePackets(packets, vodCursor, control, vodCursor.getWriteResults(), new long[8], null);
		vodReadTC = maxTC;
		// An empty read, or reaching the play length, ends the file; later calls read nothing
		// until resetVOD runs.
		if (packets.size() == 0 || (playLen > 0 && maxTC >= playLen))
			vodEnd = true;
		vodPackets.addAll(packets);
	}

	private int send(OutputStream out, RTPStream rtpStream, AMFPacket packet)
	{
		RTPTrack track = rtpStream.getStreamTrack();
		// With no stream track, audio and video packets go to their own tracks and other packet
		// types are dropped.
		if (track == null)
			track = packet.getType() == IVHost.CONTENTTYPE_AUDIO ? rtpStream.getAudioTrack() : packet.getType() == IVHost.CONTENTTYPE_VIDEO ? rtpStream.getVideoTrack() : null;
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		if (packetizer == null)
			return 0;
		try
		{
			return packetizer.handleAMFPacket(out, stream, track, packet, packet.getAbsTimecode());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.send: " + e.toString());
		}
		return 0;
	}
}
