package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// an MP3 file, opened as the program opens a file's reader, gives one audio packet a frame, timed by its samples
public class MediaReaderMP3Test
{
	// MPEG-1 Layer III, 128 kbit/s, 44100 Hz, mono: 417 bytes a frame, 1152 samples
	static final byte[] FRAME_HEADER = {(byte)0xFF, (byte)0xFB, (byte)0x90, (byte)0xC0};
	static final int FRAME_SIZE = 417;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// an ID3v2 tag holding only padding, then the frames with zeroed side info and main data
	public static byte[] mp3(int frames)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 16}, 0, 10);
		out.write(new byte[16], 0, 16);
		for (int i = 0; i < frames; i++)
		{
			out.write(FRAME_HEADER, 0, 4);
			out.write(new byte[FRAME_SIZE - 4], 0, FRAME_SIZE - 4);
		}
		return out.toByteArray();
	}

	// the reader's random access class comes from its hidden-named property: it is given here when the reader is made
	public static void giveReaderClass(ApplicationInstance appInstance)
	{
		appInstance.addMediaReaderListener(new IMediaReaderActionNotify()
		{
			public void onMediaReaderCreate(IMediaReader mediaReader)
			{
				((MediaReaderMP3)mediaReader).randomAccessReaderClass = DirectRandomAccessReader.class.getName();
			}

			public void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
			{
			}

			public void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
			{
			}

			public void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
			{
			}

			public void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
			{
			}
		});
	}

	TestVHost host;

	// the reader of a file of ten frames, opened as the program opens a file's reader outside playback
	IMediaReader openReader() throws Exception
	{
		host = new TestVHost(tmp.newFolder("home"));
		// what MediaReaders.xml gives the mp3 reader
		MediaReaderItem item = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		item.setFileExtension("mp3");
		host.mediaReaders.getMediaReaderDefs().put("mp3", item);
		host.vhost.getIOScheduler().init(2);
		ApplicationInstance appInstance = host.newAppInstance("vod");
		giveReaderClass(appInstance);
		try (FileOutputStream file = new FileOutputStream(new File(appInstance.getStreamStoragePath(), "s.mp3")))
		{
			file.write(mp3(10));
		}

		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, host.vhost.getMediaReaders(), "mp3");
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName("s", null, "mp3", "", 0, -1, 1);
		reader.init(appInstance, stream, "mp3", appInstance.getStreamStoragePath(), "s");
		reader.open(appInstance.getStreamStoragePath(), "s");
		return reader;
	}

	static List<AMFPacket> readAll(IMediaReader reader, PlaylistReaderWriteResults results, long[] counters)
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.getWriteControl().setMaxTC(10000);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		reader.writePackets(packets, cursor, cursor.getWriteControl(), results, counters, null);
		return packets;
	}

	@After
	public void stop()
	{
		if (host != null)
			host.vhost.getIOScheduler().terminate();
	}

	@Test
	public void readsFramesAsTimedAudioPackets() throws Exception
	{
		IMediaReader reader = openReader();
		try
		{
			assertTrue(reader.isOpen());
			assertEquals(261, reader.getDuration());

			PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
			long[] counters = new long[8];
			List<AMFPacket> packets = readAll(reader, results, counters);

			assertTrue(results.isHitEnd());
			assertEquals(10, packets.size());
			// the bytes and packets handed on are counted once
			assertEquals(10 * (1 + FRAME_SIZE), counters[0]);
			assertEquals(10, counters[1]);
			for (int i = 0; i < packets.size(); i++)
			{
				AMFPacket packet = packets.get(i);
				assertEquals(8, packet.getType());
				assertEquals(1 + FRAME_SIZE, packet.getSize());
				assertEquals(i * 1152L * 1000 / 44100, packet.getAbsTimecode());
				byte[] data = packet.getData();
				// FLV audio tag: MP3, 44 kHz, 16 bit, mono; then the frame from its header
				assertEquals(0x2E, data[0] & 0xff);
				assertArrayEquals(FRAME_HEADER, new byte[] {data[1], data[2], data[3], data[4]});
			}
		}
		finally
		{
			reader.close();
		}
	}

	// a seek lands on the next whole frame at the time's share of the stream, and play goes on from there
	@Test
	public void seekResumesAtAFrame() throws Exception
	{
		IMediaReader reader = openReader();
		try
		{
			PlaylistSeekResult seek = reader.seek(100, 3);
			assertEquals(100, seek.getResultTimecode());
			reader.setStreamPosition(seek.getStreamPos());

			List<AMFPacket> packets = readAll(reader, new PlaylistReaderWriteResults(), new long[8]);
			assertEquals(7, packets.size());
			// frames 3 to 9, timed on from the seek time's share of the samples
			long sample = 10 * 1152 * 100 / 261;
			assertEquals(100, packets.get(0).getAbsTimecode());
			assertEquals((sample + 6 * 1152) * 1000 / 44100, packets.get(6).getAbsTimecode());
			byte[] data = packets.get(0).getData();
			assertArrayEquals(FRAME_HEADER, new byte[] {data[1], data[2], data[3], data[4]});
		}
		finally
		{
			reader.close();
		}
	}
}
