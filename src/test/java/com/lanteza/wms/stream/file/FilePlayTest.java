package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.FasterByteArrayOutputStreamInterleave;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// a connected client creates a stream and plays an MP3 file: the client's response passes carry the file's frames
// to it as RTMP audio messages, written by the file player's playlist player from the file's reader
public class FilePlayTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static AMFDataList command(String name, Object argument)
	{
		AMFDataList command = new AMFDataList();
		command.add(name);
		command.add(0.0);
		command.add(new AMFDataItem());
		if (argument instanceof String)
			command.add((String)argument);
		else if (argument != null)
			command.add(((Number)argument).doubleValue());
		return command;
	}

	// the bodies of the audio messages in an RTMP chunk stream, each behind its 8 byte absolute timecode
	static List<byte[]> audioMessages(byte[] bytes, int chunkSize)
	{
		Map<Integer, int[]> headers = new HashMap<Integer, int[]>();
		Map<Integer, ByteArrayOutputStream> bodies = new HashMap<Integer, ByteArrayOutputStream>();
		List<byte[]> audio = new ArrayList<byte[]>();
		int pos = 0;
		while (pos < bytes.length)
		{
			int fmt = (bytes[pos] & 0xff) >> 6;
			int csid = bytes[pos++] & 0x3f;
			if (csid == 0)
				csid = 64 + (bytes[pos++] & 0xff);
			int[] header = headers.containsKey(csid) ? headers.get(csid) : new int[4];	// timecode, length, type, delta
			if (fmt < 3)
			{
				int tc = ((bytes[pos] & 0xff) << 16) | ((bytes[pos + 1] & 0xff) << 8) | (bytes[pos + 2] & 0xff);
				if (fmt < 2)
				{
					header[1] = ((bytes[pos + 3] & 0xff) << 16) | ((bytes[pos + 4] & 0xff) << 8) | (bytes[pos + 5] & 0xff);
					header[2] = bytes[pos + 6];
				}
				header[3] = fmt == 0 ? 0 : tc;
				header[0] = fmt == 0 ? tc : header[0] + tc;
				pos += fmt == 0 ? 11 : fmt == 1 ? 7 : 3;
			}
			else if (!bodies.containsKey(csid))
				header[0] += header[3];
			headers.put(csid, header);
			ByteArrayOutputStream body = bodies.containsKey(csid) ? bodies.get(csid) : new ByteArrayOutputStream();
			int len = Math.min(chunkSize, header[1] - body.size());
			body.write(bytes, pos, len);
			pos += len;
			bodies.put(csid, body);
			if (body.size() == header[1])
			{
				bodies.remove(csid);
				if (header[2] == 8 && header[1] > 0)
				{
					ByteArrayOutputStream message = new ByteArrayOutputStream();
					message.write(new byte[] {0, 0, 0, 0, (byte)(header[0] >> 24), (byte)(header[0] >> 16), (byte)(header[0] >> 8), (byte)header[0]}, 0, 8);
					message.write(body.toByteArray(), 0, header[1]);
					audio.add(message.toByteArray());
				}
			}
		}
		return audio;
	}

	TestVHost host;

	// a client, as the connect leaves it, of an application that holds the MP3 file s of the given frames
	Client fileClient(int frames) throws Exception
	{
		host = new TestVHost(tmp.newFolder("home"));
		// the stream name's extension separator and default extension are hidden, so a name gives the extension "":
		// the reader list holds the mp3 reader under it
		MediaReaderItem item = new MediaReaderItem("", MediaReaderMP3.class.getName());
		item.setFileExtension("mp3");
		host.mediaReaders.getMediaReaderDefs().put("", item);
		// a stream type that plays files (Streams.xml is read under hidden names)
		host.streamTypes.getStreamDefs().put("file", new StreamItem("file", MediaStreamLive.class.getName(), MediaStreamFilePlay.class.getName()));
		host.vhost.getIOScheduler().init(2);
		ApplicationInstance appInstance = host.newAppInstance("vod");
		MediaReaderMP3Test.giveReaderClass(appInstance);
		try (FileOutputStream file = new FileOutputStream(new File(appInstance.getStreamStoragePath(), "s.mp3")))
		{
			file.write(MediaReaderMP3Test.mp3(frames));
		}
		// with the stream type that the application's settings give
		Client client = new Client(host.vhost, 2);
		client.setAppInstance(appInstance);
		client.setIsConnected(true);
		client.setStreamType("file");
		return client;
	}

	@Test
	public void playedFileReachesClientAsAudioMessages() throws Exception
	{
		Client client = fileClient(10);
		ModuleCore.createStream(client, new RequestFunction(), command("createStream", null));
		RequestFunction onStream = new RequestFunction();
		onStream.setSrc(client.getLastStreamId());
		ModuleCore.play(client, onStream, command("play", "s"));

		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		// the client's send passes, until the reader (on the IO scheduler) has handed on the whole file, 5 s at most
		for (int i = 0; i < 500 && audioMessages(out.toByteArray(), client.getSendChunkSize()).size() < 10; i++)
		{
			client.getPlayResponse();
			client.getRespFunctions().output(out, client.getSendChunkSize());
			client.getRespStreams().output(out, client);
			Thread.sleep(10);
		}
		ModuleCore.closeStream(client, onStream, command("closeStream", null));
		host.vhost.getIOScheduler().terminate();

		List<byte[]> frames = audioMessages(out.toByteArray(), client.getSendChunkSize());
		assertEquals(10, frames.size());
		for (int i = 0; i < frames.size(); i++)
		{
			ByteBuffer frame = ByteBuffer.wrap(frames.get(i));
			assertEquals(i * 1152L * 1000 / 44100, frame.getLong());
			assertEquals(418, frame.remaining());
			byte[] start = new byte[5];
			frame.get(start);
			assertArrayEquals(new byte[] {0x2E, (byte)0xFF, (byte)0xFB, (byte)0x90, (byte)0xC0}, start);
		}
	}

	// played from a start past the longest send window, the first pass fills the buffer from that start: the player's
	// least window (a second, with no buffer time set) of frames
	@Test
	public void playFromLaterStartFillsBuffer() throws Exception
	{
		Client client = fileClient(500);
		// the seek target setting (its name and value are hidden): to the seek's result
		client.getAppInstance().getStreamProperties().setProperty("", "");
		ModuleCore.createStream(client, new RequestFunction(), command("createStream", null));
		RequestFunction onStream = new RequestFunction();
		onStream.setSrc(client.getLastStreamId());
		AMFDataList play = command("play", "s");
		play.add(9000.0);
		ModuleCore.play(client, onStream, play);

		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		for (int i = 0; i < 500 && out.size() == 0; i++)
		{
			client.getPlayResponse();
			client.getRespStreams().output(out, client);
			Thread.sleep(10);
		}
		ModuleCore.closeStream(client, onStream, command("closeStream", null));
		host.vhost.getIOScheduler().terminate();

		assertEquals(40, audioMessages(out.toByteArray(), client.getSendChunkSize()).size());
	}

	// the IO scheduler runs as many reads at once as its pool size, and queues the others
	@Test
	public void ioSchedulerKeepsToItsPoolSize() throws Exception
	{
		IOScheduler scheduler = new IOScheduler();
		scheduler.init(2);
		CountDownLatch release = new CountDownLatch(1);
		for (int i = 0; i < 3; i++)
			scheduler.executeRaw(() -> { try { release.await(); } catch (InterruptedException e) { } });
		assertEquals(1, scheduler.getQueueSize());
		release.countDown();
		scheduler.terminate();
	}

	// a client playing two streams, written out through the interleaving output in two responses, one after the other
	@Test
	public void interleavedOutputTakesASecondResponse() throws Exception
	{
		TestVHost host = new TestVHost(tmp.newFolder("home"));
		host.streamTypes.getStreamDefs().put("file", new StreamItem("file", MediaStreamLive.class.getName(), MediaStreamFilePlay.class.getName()));
		ApplicationInstance appInstance = host.newAppInstance("vod");
		Client client = new Client(host.vhost, 2);
		client.setAppInstance(appInstance);
		client.setIsConnected(true);
		client.setStreamType("file");
		List<IMediaStream> streams = new ArrayList<IMediaStream>();
		for (int i = 0; i < 2; i++)
		{
			ModuleCore.createStream(client, new RequestFunction(), command("createStream", null));
			streams.add(appInstance.getStreams().getStream(client, client.getLastStreamId(), true));
			client.addPlayStreams(streams.get(i));
		}
		FasterByteArrayOutputStreamInterleave out = new FasterByteArrayOutputStreamInterleave();
		ResponseStreams responseStreams = new ResponseStreams();
		for (int response = 0; response < 2; response++)
		{
			for (IMediaStream stream : streams)
				responseStreams.addStreamResponse(stream);
			responseStreams.output(out, client);
		}
	}
}
