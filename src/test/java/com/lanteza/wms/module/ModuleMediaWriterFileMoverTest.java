package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// a finished recording is moved to the module's target path, and is deleted only once its copy is made
public class ModuleMediaWriterFileMoverTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void recordingMovedAndKeptWhenCopyFails() throws Exception
	{
		TestVHost host = new TestVHost(tmp.newFolder("home"));
		MediaReaderItem item = new MediaReaderItem("mp4", MediaReaderH264.class.getName());
		item.setFileExtension("mp4");
		host.mediaReaders.getMediaReaderDefs().put("mp4", item);
		ApplicationInstance appInstance = host.newAppInstance("live");
		ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
		mover.onAppStart(appInstance);
		// the module's properties are read under hidden names: they are set as the application's settings would give them
		File target = new File(tmp.newFolder("moved"), "rec.mp4");
		mover.outputPathPattern = target.getPath();
		mover.versionExisting = false;
		mover.deleteSource = true;

		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName("rec", null, "mp4", "", 0, -1, 1);
		File recording = new File(appInstance.getStreamStoragePath(), "rec.mp4");
		Files.write(recording.toPath(), "recorded".getBytes("US-ASCII"));
		appInstance.notifyMediaWriterOnWriteComplete(stream, recording);
		assertEquals("recorded", new String(Files.readAllBytes(target.toPath()), "US-ASCII"));
		assertFalse(recording.exists());

		// the target is a folder that holds a file: it can't be removed or written, so the recording stays
		File blocked = tmp.newFolder("blocked");
		Files.write(new File(blocked, "other").toPath(), new byte[1]);
		mover.outputPathPattern = blocked.getPath();
		Files.write(recording.toPath(), "recorded".getBytes("US-ASCII"));
		appInstance.notifyMediaWriterOnWriteComplete(stream, recording);
		assertTrue(recording.exists());
	}
}
