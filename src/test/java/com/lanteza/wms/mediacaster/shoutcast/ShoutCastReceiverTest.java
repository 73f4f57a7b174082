package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// a ShoutCast source (an ICY response with MP3 frames) as the receiver gets it from its connection
public class ShoutCastReceiverTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final int FRAMESIZE = 417;	// MPEG-1 layer III, 128 kbps, 44.1 kHz, stereo, no padding

	static byte[] frame(int index)
	{
		byte[] frame = new byte[FRAMESIZE];
		frame[0] = (byte)0xff;
		frame[1] = (byte)0xfb;
		frame[2] = (byte)0x90;
		for (int i = 4; i < FRAMESIZE; i++)
			frame[i] = (byte)(index + i);
		return frame;
	}

	@Test
	public void feedsTheMP3FramesOfTheSourceIntoTheLiveStream() throws Exception
	{
		final List<ByteArrayOutputStream> packets = new ArrayList<ByteArrayOutputStream>();
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class[]{IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("startAudioPacket"))
					packets.add(new ByteArrayOutputStream());
				else if (method.getName().equals("addAudioData"))
					packets.get(packets.size() - 1).write((byte[])args[0], (Integer)args[1], (Integer)args[2]);
				else if (method.getName().equals("getMediaIOPerformance"))
					return new IOPerformanceCounter();
				return method.getReturnType() == boolean.class ? (Object)Boolean.FALSE : null;
			}
		});
		ShoutCastReceiver receiver = new ShoutCastReceiver();
		TestVHost.setField(receiver, MediaCaster.class, "stream", stream);

		ByteArrayOutputStream source = new ByteArrayOutputStream();
		source.write("ICY 200 OK\r\ncontent-type: audio/mpeg\r\n\r\n".getBytes("ISO-8859-1"));
		for (int i = 0; i < 30; i++)
			source.write(frame(i));
		byte[] data = source.toByteArray();
		// the source arrives in network-sized reads
		for (int off = 0; off < data.length; off += 1000)
			receiver.onData(ByteBuffer.wrap(Arrays.copyOfRange(data, off, Math.min(off + 1000, data.length))));

		// 29 frames are complete (the 30th waits for the header after it); they go out four to a packet
		assertEquals(7, packets.size());
		for (int p = 0; p < packets.size(); p++)
		{
			ByteArrayOutputStream expected = new ByteArrayOutputStream();
			expected.write(0x2f);	// MP3, 44 kHz, 16 bit, stereo
			for (int i = 0; i < 4; i++)
				expected.write(frame(4 * p + i));
			assertArrayEquals(expected.toByteArray(), packets.get(p).toByteArray());
		}
	}

	// a receiver whose init fails (its stream type is not defined, so it gets no stream) is not handed out
	@Test
	public void aReceiverWhoseInitFailsIsNotCreated() throws Exception
	{
		MediaCasterItem item = new MediaCasterItem("shoutcast", "nosuchtype", ShoutCastReceiver.class.getName());
		assertNull(MediaCasterFactory.createMediaCaster(new MediaCasterStreamItem(1), item, new TestVHost(tmp.newFolder("home")).newAppInstance("live"), "s.stream", "mp3"));
	}
}
