package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// a server-side stream plays an MP3 file item: the file's reader feeds its frames to the stream's publisher in
// real time, and the item stops at the end of the file (the live stream behind the publisher then refuses the
// packets for want of a licence, which the test does not pass)
public class StreamFilePlayTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileItemFeedsPublisherToItsEnd() throws Exception
	{
		TestVHost host = new TestVHost(tmp.newFolder("home"));
		StreamItem live = new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName());
		host.streamTypes.getStreamDefs().put("live", live);
		// the stream name's extension separator and default extension are hidden, so a name gives the extension "":
		// the reader list holds the mp3 reader under it
		MediaReaderItem item = new MediaReaderItem("", MediaReaderMP3.class.getName());
		item.setFileExtension("mp3");
		host.mediaReaders.getMediaReaderDefs().put("", item);
		// The file's reader runs on the IO scheduler, which needs its threads before the item
		// plays and is stopped at the end.
		host.vhost.getIOScheduler().init(2);
		ApplicationInstance appInstance = host.newAppInstance("live");
		// A Stream's publisher starts with its own stream type, and mapping that type to the live
		// one lets the publisher's stream be created.
		host.streamTypes.getStreamDefs().put(Publisher.createInstance(appInstance).getStreamType(), live);
		MediaReaderMP3Test.giveReaderClass(appInstance);
		try (FileOutputStream file = new FileOutputStream(new File(appInstance.getStreamStoragePath(), "s.mp3")))
		{
			file.write(MediaReaderMP3Test.mp3(10));
		}

		Stream channel = Stream.createInstance(appInstance, "channel");
		final List<String> events = new ArrayList<String>();
		// The test thread polls this list while the stream adds to it, so every access holds its
		// lock.
		channel.addListener(new IStreamActionNotify()
		{
			public void onPlaylistItemStart(Stream stream, PlaylistItem item)
			{
				synchronized (events)
				{
					events.add("start " + item.getName());
				}
			}

			public void onPlaylistItemStop(Stream stream, PlaylistItem item)
			{
				synchronized (events)
				{
					events.add("stop " + item.getName());
				}
			}
		});
		channel.setRepeat(false);
		channel.setPollingInterval(10);
		// The publisher is kept so its last timecode can be read after close.
		Publisher publisher = channel.getPublisher();
		channel.play("s", 0, -1, true);

		// Waits up to 300 × 10 ms for start and stop; the ten frames play in real time in about
		// 261 ms.
		for (int i = 0; i < 300; i++)
		{
			synchronized (events)
			{
				if (events.size() >= 2)
					break;
			}
			Thread.sleep(10);
		}
		channel.close();
		host.vhost.getIOScheduler().terminate();

		synchronized (events)
		{
			assertEquals(Arrays.asList("start s", "stop s"), events);
		}
		// the timecode of the tenth frame
		assertEquals(9 * 1152 * 1000 / 44100, publisher.getMaxTimecode());
	}
}
