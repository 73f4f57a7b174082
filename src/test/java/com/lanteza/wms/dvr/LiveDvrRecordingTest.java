package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.dvr.impl.DvrChunkMemoryCache;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.DvrManifestPersister;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.dvr.impl.DvrPurgeController;
import com.lanteza.wms.dvr.impl.DvrRecordableStreamStore;
import com.lanteza.wms.dvr.impl.io.DvrDefaultChunkReader;
import com.lanteza.wms.dvr.impl.io.DvrDefaultChunkWriter;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// a live stream's packets go through the DVR packet handler and the DVR stream manager into a recording store
public class LiveDvrRecordingTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// a DVR manager as the hidden store configuration would set it up: the class names it would read are set from code
	static class ConfiguredDvrManager extends DvrLiveStreamManager
	{
		@Override
		protected void initProperties()
		{
			super.initProperties();
			dvrFileSystemClass = DvrDefaultFileSystem.class.getName();
			chunkReaderClass = DvrDefaultChunkReader.class.getName();
			chunkWriterClass = DvrDefaultChunkWriter.class.getName();
			chunkMemoryCacheClass = DvrChunkMemoryCache.class.getName();
			dvrRecordingsLoaderClass = DvrRecordingsLoader.class.getName();
		}

		@Override
		protected IDvrStreamStore constructStreamStore(String storeName)
		{
			return new DvrRecordableStreamStore(this, storeName)
			{
				@Override
				protected void initProperties()
				{
					super.initProperties();
					chunkMemoryCacheClass = DvrChunkMemoryCache.class.getName();
					manifestPersisterClass = DvrManifestPersister.class.getName();
					purgeControlClass = DvrPurgeController.class.getName();
				}
			};
		}
	}

	// what the licensed recorder does with the handler's chunks: gathers each one and stores it through the DVR manager
	static class ChunkStorer implements IDvrPacketWriter
	{
		IDvrStreamManager manager;
		List<String> chunks = new ArrayList<String>();
		DvrPacketHolder video;
		DvrPacketHolder audio;

		public void startChunk(int chunkId, int videoCodecId, int audioCodecId, long videoTimecode, long audioTimecode)
		{
			video = new DvrPacketHolder();
			video.setType(9);
			video.setCodec(videoCodecId);
			audio = new DvrPacketHolder();
			audio.setType(8);
			audio.setCodec(audioCodecId);
		}

		public void addToChunk(DvrPacketHolder packet)
		{
			DvrPacketHolder holder = packet.getType() == 9 ? video : audio;
			if (holder.getCodecInfo() == null)
				holder.setCodecInfo(packet.getCodecInfo());
			if (packet.isGroup())
				for (Object item : packet.getHolders())
					holder.addHolder((DvrPacketHolder)item);
			else
				holder.addHolder(packet);
		}

		public void endChunk(long videoTimecode, long audioTimecode)
		{
			int videoDuration = (int)(videoTimecode - video.getPacketTimecode());
			chunks.add("video " + video.getPacketTimecode() + "+" + videoDuration + " (" + video.getPacketCount() + "), audio " + audio.getPacketTimecode() + "+" + audio.getDuration() + " (" + audio.getPacketCount() + ")");
			manager.storeChunks(videoDuration, video.getPacketCount() > 0 ? video : null, audio.getDuration(), audio.getPacketCount() > 0 ? audio : null, -1, null);
		}

		public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
		{
			audio.setCodecInfo(codecInfoAudio);
		}

		public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
		{
			video.setCodecInfo(codecInfoVideo);
		}

		public boolean canRecordAudio()
		{
			return true;
		}

		public boolean canRecordVideo()
		{
			return true;
		}

		public boolean canRecordData()
		{
			return false;
		}

		public void sendOnMetadata(long timecode, AMFPacket metadataPacket)
		{
		}
	}

	// keeps the time map record that the store hands on when its time resets
	static class TimeResetListener implements IDvrRecordingListener
	{
		TimeMapRecord record;

		public void recordingStarted(IDvrStreamStore store) {}
		public void recordingPaused(IDvrStreamStore store) {}
		public void recordingResumed(IDvrStreamStore store) {}
		public void recordingReset(IDvrStreamStore store) {}
		public void recordingStopped(IDvrStreamStore store) {}

		public void timeReset(IDvrStreamStore store, long time, long tc, TimeMapRecord timeMapRecord)
		{
			record = timeMapRecord;
		}
	}

	private static final byte[] AVCC = {1, 0x42, (byte)0xc0, 0x1e, (byte)0xff, (byte)0xe1, 0, 8, 0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xda, 0x05, 0x07, (byte)0xe4, 1, 0, 4, 0x68, (byte)0xce, 0x38, (byte)0x80};

	private static DvrAMFPacket packet(int type, long timecode, int duration, byte[] head, byte[] body)
	{
		AMFPacket packet = new AMFPacket(type, 1, head.length + body.length);
		packet.addData(head, 0, head.length);
		packet.addData(body, 0, body.length);
		packet.setTimecodes(duration, timecode);
		return new DvrAMFPacket(packet, 1000000 + timecode);
	}

	private ConfiguredDvrManager startDvr(File storage) throws Exception
	{
		TestVHost host = new TestVHost(tmp.newFolder("home"));
		host.streamTypes.getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		IApplicationInstance appInstance = host.newAppInstance("dvr");
		appInstance.getDvrApplicationContext().setStoreName("dvrstore");
		appInstance.getDvrApplicationContext().setStorageDir(storage.getPath());
		host.vhost.getDvrStoreList().getDvrStoreDefs().put("dvrstore", new DvrStoreItem("dvrstore"));
		appInstance.setDvrRecorderList("dvrrecorder");

		ConfiguredDvrManager manager = new ConfiguredDvrManager();
		manager.init("cam", "dvrstreamingpacketizer", appInstance, new LiveStreamPacketizerItem("dvrstreamingpacketizer", DvrLiveStreamManager.class.getName()));
		return manager;
	}

	// the store's chunks come back as an HTTP streaming playlist; the entries are those storeChunks adds to the manifest once it has made the chunks
	// (the chunks themselves can't be made: their MP4 atom types are hidden strings)
	@Test
	public void recordedStoreIsPlayedBackAsAPlaylist() throws Exception
	{
		ConfiguredDvrManager manager = startDvr(tmp.newFolder("dvr"));
		IDvrStreamStore store = manager.startRecording();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 5000, 100000, new TimeMapRecord(0, 5000, 100000)));
		for (int i = 0; i < 3; i++)
		{
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000, i * 2000 + 2000, 5000 + i * 2000, 100000 + i * 2000, new DvrChunkArtifact("", "", 100)));
			entries.add(new DvrManifestChunkEntry(8, i, i * 2000, i * 2000 + 2000, 5000 + i * 2000, 100000 + i * 2000, new DvrChunkArtifact("", "", 100)));
		}
		store.addManifestEntries(entries);
		manager.stopRecording();

		HTTPStreamerApplicationContextCupertinoStreamer appContext = new HTTPStreamerApplicationContextCupertinoStreamer();
		appContext.init(manager.getApplicationInstance(), null);
		DvrPlayerAdapterCupertino adapter = new DvrPlayerAdapterCupertino();
		DvrPlaylistRequest request = adapter.getDvrPlaylistRequest(appContext, store, new HashMap<String, String>());
		assertTrue(adapter.isPlaylistReady(store, request));
		// the playlist's tags and names are hidden strings, so only its numbers show: version, target duration,
		// first sequence, then each chunk's duration and index
		assertEquals("3\n3\n0\n2\n0\n2\n1\n2\n2\n", new String(adapter.getAbsolutePlaylist(appContext, store, false, request, null), "UTF-8"));
		manager.shutdown();
	}

	// a published live stream's packets (H.264 and AAC with their codec configs) are cut into chunks and stored through the DVR manager
	@Test
	public void liveStreamIsRecordedIntoTheDvrStore() throws Exception
	{
		File storage = tmp.newFolder("dvr");
		ConfiguredDvrManager manager = startDvr(storage);
		Publisher publisher = Publisher.createInstance(manager.getApplicationInstance());
		publisher.setStreamType("live");
		publisher.publish("cam");
		IMediaStream stream = publisher.getStream();
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);

		ChunkStorer storer = new ChunkStorer();
		storer.manager = manager;
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.setChunkWriter(storer);
		handler.initCapabilities(true, true, false);
		handler.startStream(stream);

		handler.handlePacket(stream, packet(9, 0, 0, new byte[] {0x17, 0, 0, 0, 0}, AVCC));
		handler.handlePacket(stream, packet(8, 0, 0, new byte[] {(byte)0xaf, 0}, new byte[] {0x12, 0x10}));
		for (int i = 0, t = 0; t <= 2200; )
		{
			long audioTime = Math.round(i * 1024000.0 / 44100);
			if (audioTime < t)
			{
				handler.handlePacket(stream, packet(8, audioTime, 23, new byte[] {(byte)0xaf, 1}, new byte[] {0x21, 0x10, 0x04, 0x60, (byte)0x8c, 0x1c}));
				i++;
				continue;
			}
			boolean key = t % 2000 == 0;
			handler.handlePacket(stream, packet(9, t, 100, new byte[] {(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0}, new byte[] {0, 0, 0, 2, (byte)(key ? 0x65 : 0x41), (byte)0x88}));
			t += 100;
		}

		// the first chunk runs from the first keyframe to the next one past the minimum chunk duration, with the audio beside it;
		// the store takes it and starts recording, but fails to make its chunk (the MP4 atom types are hidden strings)
		assertEquals("video 0+2000 (20), audio 0+2020 (87)", storer.chunks.get(0));
		assertTrue(manager.getRecordingStreamStore().isRecording());
		publisher.unpublish();
		manager.shutdown();
	}

	// the first chunk that the store takes starts its time map, and the manager's listeners get the new record
	// (the holder has no packets: a chunk with packets can't be made, its MP4 atom types being hidden strings, and this one is dropped once the time map is set)
	@Test
	public void firstStoredChunkHandsOnItsTimeMapRecord() throws Exception
	{
		ConfiguredDvrManager manager = startDvr(tmp.newFolder("dvr"));
		TimeResetListener timeResets = new TimeResetListener();
		manager.addDvrRecordingListener(timeResets);
		DvrPacketHolder video = new DvrPacketHolder();
		video.setType(9);
		video.setPacketTimecode(4000);
		video.setUtcTimecode(1004000);
		manager.storeChunks(2000, video, -1, null, -1, null);
		assertNotNull(timeResets.record);
		assertEquals(4000, timeResets.record.packetTimecode);
		manager.shutdown();
	}

	// a reset stream's data packets are taken again, though their timecodes restart lower
	@Test
	public void dataIsTakenAgainAfterAStreamReset() throws Exception
	{
		ConfiguredDvrManager manager = startDvr(tmp.newFolder("dvr"));
		Publisher publisher = Publisher.createInstance(manager.getApplicationInstance());
		publisher.setStreamType("live");
		publisher.publish("cam");
		IMediaStream stream = publisher.getStream();
		stream.setPublishVideoCodecId(7);

		final List<Long> data = new ArrayList<Long>();
		ChunkStorer storer = new ChunkStorer()
		{
			public void addToChunk(DvrPacketHolder packet)
			{
				if (packet.getType() == 18)
					data.add(packet.getPacketTimecode());
			}

			public boolean canRecordData()
			{
				return true;
			}
		};
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.setChunkWriter(storer);
		handler.initCapabilities(false, true, true);
		handler.startStream(stream);

		handler.handlePacket(stream, packet(9, 5000, 100, new byte[] {0x17, 1, 0, 0, 0}, new byte[] {0, 0, 0, 2, 0x65, (byte)0x88}));
		handler.handlePacket(stream, packet(18, 5000, 0, new byte[] {2, 0, 1}, new byte[] {'x'}));
		handler.resetStream(stream);
		handler.handlePacket(stream, packet(18, 0, 0, new byte[] {2, 0, 1}, new byte[] {'x'}));
		assertEquals("[5000, 0]", data.toString());
		publisher.unpublish();
		manager.shutdown();
	}
}
