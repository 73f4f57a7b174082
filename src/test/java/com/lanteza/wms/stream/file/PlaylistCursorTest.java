package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.live.MediaStreamLive;

import org.junit.Test;

// the rules a file stream's write passes rest on: interrupting a pass, the video frame filter, fast play timecodes,
// codec configurations, the seek index, seeks
public class PlaylistCursorTest
{
	@Test
	public void interruptStopsOnlyTheRunningPass()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.setInterruptPlay();
		assertFalse(cursor.isBreakLoop());

		cursor.enterReader();
		cursor.setInterruptPlay();
		assertTrue(cursor.isBreakLoop());
		cursor.leaveReader();
		assertFalse(cursor.isBreakLoop());

		cursor.setSeeking(true);
		assertTrue(cursor.isBreakLoop());
		cursor.setSeeking(false);
		assertFalse(cursor.isBreakLoop());
	}

	@Test
	public void videoFilterPassesTheAllowedFrameTypes()
	{
		PlaylistWriteControl control = new PlaylistWriteControl();
		assertTrue(control.testVideoFrame(0x27));
		control.setVideoFilter(1);
		assertTrue(control.testVideoFrame(0x17));
		assertFalse(control.testVideoFrame(0x27));
		assertFalse(control.testVideoFrame(0x37));
		control.setVideoFilter(3);
		assertTrue(control.testVideoFrame(0x27));
		assertFalse(control.testVideoFrame(0x37));
		control.reset();
		assertTrue(control.testVideoFrame(0x37));
	}

	@Test
	public void fastPlayScalesTimecodesFromItsStart()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.setLastTC(5000);
		assertEquals(5000, cursor.getLastTCAdj());

		FastPlaySettings settings = new FastPlaySettings(4.0, 1, 10);
		settings.setStartTC(1000);
		cursor.setFastPlaySettings(settings);
		assertEquals(2000, cursor.getLastTCAdj());
		assertEquals(1000, cursor.calcTCAdj(1000));
	}

	@Test
	public void codecConfigIsResentOnlyWhenItChanges()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2}));
		assertTrue(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2}));
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 3}));
		cursor.reset();
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 3}));
	}

	// a copy of the seek index holds the entries set, not the room grown for them
	@Test
	public void indexCopyKeepsItsEntries()
	{
		MediaStreamIndex index = new MediaStreamIndex();
		index.indexFileSet(0, 100);
		index.indexFileSet(1, 200);
		MediaStreamIndex copy = index.clone();
		assertEquals(200, copy.indexFileLast());
		assertEquals(200, copy.indexFileGet(5000));
	}

	// a seek asked for while the seeker still runs an earlier one is the one the cursor ends with
	@Test
	public void newerSeekRestartsTheSeeker()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		final PlaylistSeeker[] seeker = new PlaylistSeeker[1];
		seeker[0] = new PlaylistSeeker(new MediaStreamLive(), new MediaReaderMP3()
		{
			@Override
			public PlaylistSeekResult seek(long seekTime, int seekDir)
			{
				if (seekTime == 1000)
					seeker[0].seek(5000, 2);
				PlaylistSeekResult result = new PlaylistSeekResult(seekTime);
				result.setResultTimecode(seekTime);
				return result;
			}
		}, cursor);
		seeker[0].seek(1000, 2);
		seeker[0].run();
		assertEquals(5000, cursor.getSeekReqLocation());
		assertEquals(5000, cursor.getSeekResLocation());
	}
}
