package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// the RTSP connection's messages as the I/O threads hand them to the worker, RTP interleaved on the connection
public class RTPSessionDescriptionDataProviderBasicRTSPWorkerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static ByteBuffer rtpPacket(int channel, int mark)
	{
		return ByteBuffer.wrap(new byte[] {'$', (byte)channel, 0, 2, (byte)mark, (byte)mark});
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aMessageThatArrivesWhileAnotherIsInProcessWaitsForThatThread() throws Exception
	{
		RTPSessionDescriptionDataProviderBasic provider = TestVHost.withoutConstructor(RTPSessionDescriptionDataProviderBasic.class);
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(provider, new TestVHost(tmp.newFolder("home")).newAppInstance("live"));
		TestVHost.setField(worker, RTPSessionDescriptionDataProviderBasicRTSPWorker.class, "transportMode", 1);
		final List<Integer> received = new ArrayList<Integer>();
		IRTPMessageHandler handler = (address, data, offset, length) -> received.add((int)data[offset]);
		Field tracks = RTPSessionDescriptionDataProviderBasicRTSPWorker.class.getDeclaredField("interleavedTracks");
		tracks.setAccessible(true);
		((Map<Integer, Object>)tracks.get(worker)).put(0, worker.new TrackHolder(handler));

		// another I/O thread is still in onMessage with the message before
		TestVHost.setField(worker, RTPSessionDescriptionDataProviderBasicRTSPWorker.class, "messageProcessing", true);
		worker.onMessage(null, rtpPacket(0, 1));
		assertEquals(0, received.size());

		// that thread done, the next message takes the waiting one first, then its own
		TestVHost.setField(worker, RTPSessionDescriptionDataProviderBasicRTSPWorker.class, "messageProcessing", false);
		worker.onMessage(null, rtpPacket(0, 2));
		assertEquals(List.of(1, 2), received);
	}

	// a connection's URL is kept while a connection to it is open, and not after the last one closes or for one never opened
	@Test
	public void sessionsOfAURLAreDroppedWithTheLastOne() throws Exception
	{
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession("rtsp://a", null);
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession("rtsp://a", null);
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession("rtsp://b", null);
		Field sessions = RTPSessionDescriptionDataProviderBasicRTSPSingleton.class.getDeclaredField("sessions");
		sessions.setAccessible(true);
		Map<?, ?> map = (Map<?, ?>)sessions.get(RTPSessionDescriptionDataProviderBasicRTSPSingleton.instance);
		assertFalse(map.containsKey("rtsp://a") || map.containsKey("rtsp://b"));
	}

	// a reconnect that fails with an error (here no data provider could be loaded) leaves later reconnects and the
	// watchdog free to run
	@Test
	public void aReconnectThatFailsIsNoLongerPending() throws Exception
	{
		RTPMediaCaster caster = new RTPMediaCaster();
		TestVHost.setField(caster, MediaCaster.class, "appInstance", new TestVHost(tmp.newFolder("home")).newAppInstance("live"));
		TestVHost.setField(caster, MediaCaster.class, "mediaCasterStreamItem", new MediaCasterStreamItem(1));
		TestVHost.setField(caster, RTPMediaCaster.class, "connectRequested", true);
		TestVHost.setField(caster, RTPMediaCaster.class, "reconnectPending", true);
		caster.new Reconnector(caster).run();
		Field pending = RTPMediaCaster.class.getDeclaredField("reconnectPending");
		pending.setAccessible(true);
		assertFalse((Boolean)pending.get(caster));
	}
}
