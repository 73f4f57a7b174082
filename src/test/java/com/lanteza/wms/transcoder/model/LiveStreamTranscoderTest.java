package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

// a live stream runs through the transcoder to a rendition: its H.264 and AAC packets are decoded, scaled and encoded
// by the native engine (the stand-in in stubs/native, which hands the frames through), sorted, and handed to the
// rendition's publisher: the codec configs made from the encoders' output, then the frames with their timecodes (the
// rendition's stream then refuses them for want of a licence, LiveReceiver, which the test does not pass)
public class LiveStreamTranscoderTest
{
	// the program finds its native libraries through a list file whose name is a hidden string and skips every line
	// of it (TranscoderSessionNative's static block), so the test loads the engine itself, as that list would
	static
	{
		System.load(new File("target/native/libtranscoderstub.so").getAbsolutePath());
	}

	private static final byte[] AVCC = {1, 0x42, (byte)0xc0, 0x1e, (byte)0xff, (byte)0xe1, 0, 8, 0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xda, 0x05, 0x07, (byte)0xe4, 1, 0, 4, 0x68, (byte)0xce, 0x38, (byte)0x80};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static AMFPacket packet(int type, long timecode, byte[] head, byte[] body)
	{
		AMFPacket packet = new AMFPacket(type, 1, head.length + body.length);
		packet.addData(head, 0, head.length);
		packet.addData(body, 0, body.length);
		packet.setTimecodes(0, timecode);
		return packet;
	}

	private IMediaStream stream = null;
	private LiveStreamTranscoder transcoder = null;

	// a live stream "cam" with a transcoder on it that makes one rendition, H.264 at 320x180 and AAC: its session
	private TranscoderSession startTranscoder() throws Exception
	{
		TestVHost host = new TestVHost(tmp.newFolder("home"));
		StreamItem live = new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName());
		host.streamTypes.getStreamDefs().put("live", live);
		ApplicationInstance appInstance = host.newAppInstance("live");
		host.streamTypes.getStreamDefs().put(appInstance.getStreamType(), live);
		Publisher source = Publisher.createInstance(appInstance);
		source.setStreamType("live");
		source.publish("cam");
		stream = source.getStream();

		// the transcoder's constructor holds the licence check (MediaStreamBase.sinfo), which refuses without a licence:
		// the transcoder begins behind it, made without running its constructor and given the values its fields start with
		transcoder = TestVHost.withoutConstructor(LiveStreamTranscoder.class);
		TestVHost.setField(transcoder, LiveStreamTranscoder.class.getSuperclass(), "properties", new WMSProperties());
		Object[] fields = {"transcoderSession", new TranscoderSession(), "transcoderStream", new TranscoderStream(), "videoDecodingBuffers", 1, "videoEncodingBuffers", 2,
			"audioDecodingBuffers", 1, "audioEncodingBuffers", 2, "streamNameGroupDelayStartTimeout", 5000L, "sortPackets", true, "sortBufferSize", 750, "sortFlushInterval", 75,
			"actionNotifyListeners", new HashSet<ILiveStreamTranscoderActionNotify>(), "sourceStreamFrameRate", 29.97, "sourceStreamMaxFrameRate", 80.0, "addTranscoderInfoToOnMetadata", true};
		for (int i = 0; i < fields.length; i += 2)
			TestVHost.setField(transcoder, LiveStreamTranscoder.class, (String)fields[i], fields[i + 1]);

		// the template's tag names are hidden strings, so the rendition a template would give is set up here: H.264 at
		// 320x180 and AAC
		TranscoderStream transcoderStream = transcoder.getTranscodingStream();
		TranscoderStreamDestination rendition = new TranscoderStreamDestination();
		rendition.setName("360p");
		rendition.setStreamName("cam_360p");
		transcoderStream.putDestination("360p", rendition);
		TranscoderStreamDestinationVideo video = rendition.addVideo();
		video.setCodec(7);
		video.setFrameSizeWidth(320);
		video.setFrameSizeHeight(180);
		video.setBitrate(300000);
		TranscoderStreamDestinationAudio audio = rendition.addAudio();
		audio.setCodec(10);
		audio.setBitrate(64000);
		transcoderStream.getSource().init(transcoderStream);
		// the source's init adds the deinterlace setting to the decoding parameters, which go through the native parameter
		// table; that table's static block reads type names that are hidden strings and fails (TranscoderNativeParameterInfo
		// line 1312), so the decoder begins behind it, with no decoding parameters
		transcoderStream.getSource().getVideo().getEncodingParameters().clear();

		transcoder.init("cam", stream, "transcoder", appInstance, null);
		// LiveStreamTranscoder.handlePacket hands packets on only with a licence: the packets go to its session behind that check
		return transcoder.getTranscodingSession();
	}

	@Test
	public void liveStreamReachesRendition() throws Exception
	{
		TranscoderSession session = startTranscoder();
		session.handlePacket(stream, packet(9, 0, new byte[] {0x17, 0, 0, 0, 0}, AVCC));
		session.handlePacket(stream, packet(8, 0, new byte[] {(byte)0xaf, 0}, new byte[] {0x12, 0x10}));
		for (int i = 0; i < 10; i++)
		{
			boolean key = i % 5 == 0;
			session.handlePacket(stream, packet(9, i * 100, new byte[] {(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0}, new byte[] {0, 0, 0, 2, (byte)(key ? 0x65 : 0x41), (byte)i}));
			session.handlePacket(stream, packet(8, i * 100, new byte[] {(byte)0xaf, 1}, new byte[] {0x21, 0x10, 0x04, 0x60, (byte)0x8c, (byte)i}));
		}

		Publisher publisher = null;
		for (int i = 0; i < 500; i++)
		{
			publisher = session.getSessionDestination("360p").getPublisher();
			if (publisher != null && publisher.getLastVideoTimecode() >= 900 && publisher.getLastAudioTimecode() >= 900)
				break;
			Thread.sleep(10);
		}
		transcoder.shutdown(stream);

		assertEquals(900, publisher.getLastVideoTimecode());
		assertEquals(900, publisher.getLastAudioTimecode());
		MediaCodecInfoVideo codecInfo = session.getSessionVideo().getEncode("360p").getCodecInfo();
		assertNotNull(codecInfo);
		assertArrayEquals(AVCC, codecInfo.getCodecConfig());
		// the AAC rendition's codec config is read from the encoder's ADTS header: 44.1 kHz stereo, as the source's
		assertEquals(44100, session.getSessionAudio().getEncode("360p").getCodecInfo().getAudioSampleFrequency());
	}

	// a G.711 source is 8 kHz: the decoder tells the session so when it prepares its chain on the first packet
	@Test
	public void g711SourceIs8kHz() throws Exception
	{
		TranscoderSession session = startTranscoder();
		session.handlePacket(stream, packet(8, 0, new byte[] {(byte)0x82}, new byte[] {0x7f, 0x7f, 0x7f, 0x7f}));
		for (int i = 0; i < 500 && session.getSessionAudio().getCodecInfo() == null; i++)
			Thread.sleep(10);
		transcoder.shutdown(stream);

		assertEquals(8000, session.getSessionAudio().getCodecInfo().getAudioSampleFrequency());
	}

	// metadata sent through the data-frame handler has the handler's name ahead of the metadata name: the rendition's
	// changes go into the metadata object behind them (both names are hidden strings, so they stand as empty strings)
	@Test
	public void renditionMetadataBehindHandlerName() throws Exception
	{
		TranscoderSession session = new TranscoderSession();
		TestVHost.setField(session, TranscoderSession.class, "transcoder", TestVHost.withoutConstructor(LiveStreamTranscoder.class));
		TranscoderStreamDestination rendition = new TranscoderStreamDestination();
		rendition.setName("360p");
		rendition.setStreamName("cam_360p");
		rendition.addAudio().setCodec(TranscoderStream.TRANSCODING_PASSTHROUGH);
		TranscoderSessionDestination destination = new TranscoderSessionDestination(session, rendition);
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setCodecId(7);
		video.setVideoWidth(320);
		video.setVideoHeight(180);
		video.setDisplayWidth(320);
		video.setDisplayHeight(180);
		destination.updateEncodeCodecInfoVideo(0, video);
		AMFDataList metadata = new AMFDataList();
		metadata.add("");
		metadata.add("");
		metadata.add(new AMFDataMixedArray());
		destination.updateOnMetadata(packet(18, 0, new byte[0], metadata.serialize()), 0, false);

		Field pending = TranscoderSessionDestination.class.getDeclaredField("pendingOnMetadata");
		pending.setAccessible(true);
		AMFDataList sent = (AMFDataList)pending.get(destination);
		assertEquals(3, sent.size());
		// the rendition's frame size has gone into the source's metadata object (its keys are hidden strings as well, so
		// the last value set stands: the display height, which follows the frame height)
		assertEquals(180, ((AMFDataMixedArray)sent.get(2)).getInt(""));
	}

	// an encoded Vorbis packet may sit in a larger buffer: only its valid bytes go to the sorter, behind the audio header
	@Test
	public void vorbisFrameSendsItsValidBytes() throws Exception
	{
		final TranscoderPacketSorterHolder[] sorted = new TranscoderPacketSorterHolder[1];
		TranscoderSession session = new TranscoderSession();
		TestVHost.setField(session, TranscoderSession.class, "packetSorter", new TranscoderPacketSorterSession(session)
		{
			public void addAudioPacket(String name, TranscoderPacketSorterHolder packetHolder)
			{
				sorted[0] = packetHolder;
			}
		});
		TranscoderWorkerAudioEncoder encoder = new TranscoderWorkerAudioEncoder();
		TestVHost.setField(encoder, TranscoderWorkerBase.class, "transcodingSession", session);
		TestVHost.setField(encoder, TranscoderWorkerAudioEncoder.class, "sampleRate", 44100);
		TranscoderPacket packet = new TranscoderPacket();
		packet.buffer = new byte[] {1, 2, 3, 0, 0, 0};
		packet.len = 3;
		encoder.sendVorbisFrame(packet);

		assertArrayEquals(new byte[] {(byte)0x90, 1, 1, 2, 3}, sorted[0].fragmentList.toByteArray());
	}

	// a decode call that fails and leaves the status empty gives up the packet in process, and the decoder goes on
	@Test
	public void failedVideoDecodeGivesUpThePacket() throws Exception
	{
		final int[] calls = new int[1];
		TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
		sessionVideo.setPacketInProcess(true);
		TranscoderWorkerVideoDecoder decoder = new TranscoderWorkerVideoDecoder();
		TestVHost.setField(decoder, TranscoderWorkerVideoDecoder.class, "sessionVideo", sessionVideo);
		TestVHost.setField(decoder, TranscoderWorkerBase.class, "nativeSession", new TranscoderSessionNative()
		{
			public long videoDecoderDecode(long instanceId, long bufferId, TranscoderLongByReference result)
			{
				if (++calls[0] > 100)
					throw new AssertionError("the decoder keeps calling a decode that fails");
				return 1;
			}
		});
		decoder.run();

		assertEquals(1, calls[0]);
		assertFalse(sessionVideo.isPacketInProcess());
	}

	// an overlay entry that gives no alignment is still put on the video (the property names are hidden strings, so no
	// property of the entry is found and the overlay keeps its defaults)
	@Test
	public void overlayWithoutAlignmentIsAdded() throws Exception
	{
		Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Overlay");
		TranscoderStreamSourceVideo sourceVideo = new TranscoderStreamSourceVideo();
		TranscoderStreamUtils.loadConfigOverlay(element, sourceVideo, new HashSet<Integer>());

		assertEquals(1, sourceVideo.getAndClearPendingOverlays().size());
	}
}
