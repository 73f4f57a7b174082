package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// RTP packets in, media written to the live stream with timecodes in ms
public class RTPDePacketizerTest
{
	final List<Long> timecodes = new ArrayList<Long>();	// of each audio or video packet written

	RTPTrack newTrack(int timescale) throws Exception
	{
		RTPStream stream = new RTPStream(null, "live");
		new RTPSession("1").addRTSPStream(stream);
		RTPTrack track = new RTPTrack("1");
		stream.addTrack(track);
		track.setTimescale(timescale);
		// place RTP timestamps in time without waiting for a sender report
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		IMediaStream mediaStream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class[]{IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("setAudioTC") || method.getName().equals("setVideoTC"))
					timecodes.add((Long)args[0]);
				else if (method.getName().equals("getProperties"))
					return new WMSProperties();
				Class<?> type = method.getReturnType();
				if (type == boolean.class)
					return Boolean.FALSE;
				if (type == int.class)
					return Integer.valueOf(0);
				return type == long.class ? (Object)Long.valueOf(0) : null;
			}
		});
		TestVHost.setField(stream, RTPStream.class, "stream", mediaStream);
		return track;
	}

	static IRTPDePacketizer start(Class<?> type, RTPTrack track)
	{
		IRTPDePacketizer depacketizer = RTPDePacketizerFactory.createInstance(null, new RTPDePacketizerItem("test", type.getName()));
		depacketizer.startup(track);
		return depacketizer;
	}

	static void send(IRTPDePacketizer depacketizer, RTPTrack track, int sequence, long timestamp, int... payload)
	{
		byte[] packet = new byte[12 + payload.length];
		packet[0] = (byte)0x80;
		packet[2] = (byte)(sequence >> 8);
		packet[3] = (byte)sequence;
		for (int i = 0; i < 4; i++)
			packet[4 + i] = (byte)(timestamp >> (24 - 8 * i));
		for (int i = 0; i < payload.length; i++)
			packet[12 + i] = (byte)payload[i];
		depacketizer.handleRTPPacket(null, track, packet, 0, packet.length);
	}

	@Test
	public void adjustedTimecodeFollowsTheReceivedMedia() throws Exception
	{
		// the screen codec payload header 0x60 starts and ends a frame
		for (Class<?> type : new Class<?>[]{RTPDePacketizerADPCM.class, RTPDePacketizerG711ALaw.class, RTPDePacketizerRFC3106MPEG4.class, RTPDePacketizerScreenCodec.class})
		{
			RTPTrack track = newTrack(90000);
			IRTPDePacketizer depacketizer = start(type, track);
			send(depacketizer, track, 1, 90000, 0x60, 0, 1, 2, 3);
			assertEquals(type.getSimpleName(), 1000, ((IRTPTimecodeProvider)depacketizer).getAdjTimecode(track));
		}
	}

	@Test
	public void h263FramesAreWrittenWhenTheNextFrameStarts() throws Exception
	{
		RTPTrack track = newTrack(90000);
		IRTPDePacketizer depacketizer = start(RTPDePacketizerRFC2190H263.class, track);
		// the first frame may have been joined midway and is dropped
		for (int i = 0; i < 4; i++)
			send(depacketizer, track, i, i * 3000, 0, 0, 1, 2, 3);
		assertEquals(Arrays.asList(33L, 66L), timecodes);
		assertEquals(66, ((IRTPTimecodeProvider)depacketizer).getAdjTimecode(track));
	}

	@Test
	public void aacAccessUnitTimecodeIsTheCTSDeltaFromThePacketTimestamp() throws Exception
	{
		RTPTrack track = newTrack(1000);
		// the fmtp names are read under one key, so every AU header field is 8 bits long and 3 bytes follow the headers
		track.addTrackInfo("", "8");
		IRTPDePacketizer depacketizer = start(RTPDePacketizerMPEG4AAC.class, track);
		// two AUs of 8 bytes; the second one 100 ms after the first by its CTS-delta
		send(depacketizer, track, 1, 1000, 0, 62, 0x08, 0x00, 0x20, 0x01, 0x00, 0x16, 0x40, 0x00, 0, 0, 0,
				1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4, 5, 6, 7, 8);
		assertEquals(Arrays.asList(1000L, 1100L), timecodes);
	}

	@Test
	public void sliceInAnAccessUnitDelimiterIsReadWhereItStands() throws Exception
	{
		// length, delimiter NAL unit, then inside it a start code and a short I slice (first_mb 0, slice_type 7)
		byte[] frame = {0, 0, 0, 9, 0x09, (byte)0xF0, 0x10, 0, 0, 1, 0x41, (byte)0x88, (byte)0x80};
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(frame, 0, frame.length));
		packet.write(newTrack(90000), 0);
		assertEquals(1, packet.getFrameType());
	}
}
