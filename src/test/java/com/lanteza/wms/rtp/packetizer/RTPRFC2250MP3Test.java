package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MP3;
import com.lanteza.wms.rtp.model.RTPPacketizerItem;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// RTP over interleaved RTSP for MPEG audio (RFC 2250): what PLAY sends and what RECORD takes in
public class RTPRFC2250MP3Test
{
	/**
	 * 144 × 320000 / 32000 = 1440. Byte 2 (0xe8) gives bitrate index 14, sample rate index 2 and
	 * padding clear.
	 */
	static final int FRAMESIZE = 1440;	// MPEG-1 layer III, 320 kbps, 32 kHz: larger than one RTP packet

	static byte[] mp3Frame()
	{
		byte[] frame = new byte[FRAMESIZE];
		frame[0] = (byte)0xff;
		frame[1] = (byte)0xfb;
		frame[2] = (byte)0xe8;
		for (int i = 4; i < FRAMESIZE; i++)
			frame[i] = (byte)i;
		return frame;
	}

	static RTPTrack newTrack(RTPSession session)
	{
		RTPStream stream = new RTPStream(null, "mp3");
		session.addRTSPStream(stream);
		RTPTrack track = new RTPTrack("1");
		stream.addTrack(track);
		track.setInterleaved(true);
		// Interleaved channel 2 for RTP and 3 for RTCP, checked through the channel byte kept in
		// front of each message.
		track.setRTPOutPortNum(2);
		track.setRTCPOutPortNum(3);
		// 90 kHz RTP clock: timecode 1000 ms gives 90000, and 1045 ms gives 94050.
		track.setTimescale(90000);
		return track;
	}

	// PLAY: the packets written for two MP3 frames of a file, each frame at its timecode in ms
	static List<byte[]> play(RTPTrack track, RTPSession session) throws Exception
	{
		IApplicationInstance appInstance = new Application("live", new VHost("test")).getAppInstance("_definst_");
		IRTPPacketizer packetizer = new RTPPacketizerItem(RTPPacketizerRFC2250MP3.class.getName()).getInstance(appInstance, session);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (long timecode : new long[]{1000, 1045})
		{
			AMFPacket packet = new AMFPacket(8, 1, FRAMESIZE + 1);
			// The FLV audio byte comes first, as in any audio packet; the octet count below shows
			// only the frame after it goes into RTP.
			packet.addData(new byte[]{0x2f}, 0, 1);
			packet.addData(mp3Frame(), 0, FRAMESIZE);
			packetizer.handleAMFPacket(out, null, track, packet, timecode);
		}
		// split the interleaved stream: '$', channel, 16 bit length, message
		List<byte[]> messages = new ArrayList<byte[]>();
		byte[] b = out.toByteArray();
		for (int pos = 0; pos < b.length; )
		{
			assertEquals('$', b[pos]);
			int len = ((b[pos + 2] & 0xff) << 8) + (b[pos + 3] & 0xff);
			// Copying from pos + 3 leaves one spare byte in front for the channel, so RTP byte n
			// sits at message index n + 1.
			byte[] message = Arrays.copyOfRange(b, pos + 3, pos + 4 + len);
			message[0] = b[pos + 1];	// keep the channel in front of the message
			messages.add(message);
			pos += 4 + len;
		}
		return messages;
	}

	static int u16(byte[] b, int pos)
	{
		return ((b[pos] & 0xff) << 8) + (b[pos + 1] & 0xff);
	}

	static long u32(byte[] b, int pos)
	{
		return ((long)u16(b, pos) << 16) + u16(b, pos + 2);
	}

	@Test
	public void playSendsFragmentedRTPPacketsAndASenderReport() throws Exception
	{
		RTPSession session = new RTPSession("1");
		RTPTrack track = newTrack(session);
		List<byte[]> messages = play(track, session);

		// frame 1: two fragments; frame 2: the sender report first, then two fragments
		assertEquals(5, messages.size());
		int[] channels = {2, 2, 3, 2, 2};
		// The sender report has no sequence number, so its entry goes unused.
		int[] sequences = {1, 2, 0, 3, 4};
		long[] timestamps = {90000, 90000, 0, 94050, 94050};
		for (int i = 0; i < 5; i++)
		{
			byte[] m = messages.get(i);
			assertEquals(channels[i], m[0]);
			if (i == 2)
				continue;
			// RTP version 2, with no padding, extension or CSRC.
			assertEquals(0x80, m[1] & 0xff);
			boolean last = i == 1 || i == 4;
			// Payload type 14 is MPEG audio; the marker bit is expected only on a frame's last
			// fragment.
			assertEquals((last ? 0x80 : 0) + 14, m[2] & 0xff);
			assertEquals(sequences[i], u16(m, 3));
			assertEquals(timestamps[i], u32(m, 5));
			assertEquals(track.getSSRC(), u32(m, 9));
			// RFC 2250 header: the fragment offset of the payload in the frame
			assertEquals(last ? 1356 : 0, u16(m, 15));
		}
		byte[] sr = messages.get(2);
		// RTCP packet type 200 is a sender report.
		assertEquals(200, sr[2] & 0xff);
		assertEquals(track.getSSRC(), u32(sr, 5));
		// it maps the current timecode and counts what was sent before it: two packets, the payload octets of frame 1
		assertEquals(94050, u32(sr, 17));
		assertEquals(2, u32(sr, 21));
		// The payload octets of frame 1: 1440 frame bytes plus a 4-byte RFC 2250 header in each of
		// its two packets.
		assertEquals(FRAMESIZE + 2 * 4, u32(sr, 25));
	}

	@Test
	public void recordDepacketizesTheRTPPacketsIntoTheLiveStream() throws Exception
	{
		RTPSession playSession = new RTPSession("1");
		List<byte[]> messages = play(newTrack(playSession), playSession);

		final ByteArrayOutputStream audio = new ByteArrayOutputStream();
		final List<Long> timecodes = new ArrayList<Long>();
		IMediaStream mediaStream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class[]{IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("addAudioData"))
					audio.write((byte[])args[0], (Integer)args[1], (Integer)args[2]);
				else if (method.getName().equals("setAudioTC"))
					timecodes.add((Long)args[0]);
				else if (method.getName().equals("getProperties"))
					return new WMSProperties();
				// Zero values for primitive results, since a null would make the proxy throw
				// NullPointerException.
				Class<?> type = method.getReturnType();
				if (type == boolean.class)
					return Boolean.FALSE;
				if (type == int.class)
					return Integer.valueOf(0);
				return type == long.class ? (Object)Long.valueOf(0) : null;
			}
		});
		RTPTrack track = newTrack(new RTPSession("2"));
		// The depacketizer writes into RTPStream's stream field, so the proxy is put there by
		// reflection.
		TestVHost.setField(track.getRTPStream(), RTPStream.class, "stream", mediaStream);

		IRTPDePacketizer depacketizer = RTPDePacketizerFactory.createInstance(null, new RTPDePacketizerItem("mp3", RTPDePacketizerRFC2250MP3.class.getName()));
		depacketizer.startup(track);
		// the publisher's sender report comes first so that the RTP timestamps can be placed in time
		byte[] sr = messages.get(2);
		// Offset 1 skips the channel byte kept in front.
		depacketizer.handleRTCPPacket(null, track, sr, 1, sr.length - 1);
		// Only frame 2's two fragments follow the report; they must come out as one frame with one
		// timecode.
		for (int i : new int[]{3, 4})
			depacketizer.handleRTPPacket(null, track, messages.get(i), 1, messages.get(i).length - 1);

		byte[] written = audio.toByteArray();
		assertEquals(1, timecodes.size());
		// The 0x2f FLV byte sits back in front of the reassembled 1440-byte frame.
		assertEquals(1 + FRAMESIZE, written.length);
		assertEquals(0x2f, written[0] & 0xff);
		assertArrayEquals(mp3Frame(), Arrays.copyOfRange(written, 1, written.length));
	}
}
