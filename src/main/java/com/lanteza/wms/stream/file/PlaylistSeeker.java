/*
 * Performs a seek on a media reader from a Runnable and then passes the result to the
 * PlaylistCursor. seek() records the target and marks the cursor as seeking. run() reads the
 * target and seeks the reader. If another seek() arrived while it was working, run() loops to the
 * newer target instead of reporting. Only when no newer request is waiting does it update the
 * cursor, and the shared fields are guarded by this object's monitor.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{

	private boolean running = false;
	private boolean seekPending = false;
	private long seekTC;
	private boolean seekRestart = false;
	
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	
	private int seekType = 0;
	private IMediaStream stream = null;

	public PlaylistSeeker(IMediaStream stream, IMediaReader reader, PlaylistCursor cursor)
	{
		this.stream = stream;
		this.reader = reader;
		this.cursor = cursor;
	}

	public void run()
	{
		long seekReqLocation = 0;
		synchronized(this)
		{
			running = true;
			// The target is read under the lock, so a concurrent seek() cannot change it halfway
			// through being read.
			seekReqLocation  = seekTC;
			seekRestart = false;
		}
		
		do
		{
			long reqTC = seekReqLocation;
			long resTC = 0;
			// seekType 2 is passed to the reader as 1, and every other type is passed as 3.
			PlaylistSeekResult seekResult = reader.seek(seekReqLocation, seekType==2 ? 1 : 3);
			if (seekResult == null)
			{
				resTC = 0;
				seekReqLocation = 0;
				reader.rewind();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.subSequence("", 6));
			}
			else
			{
				resTC = seekResult.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(FileChunk.concat(184, "") + seekResult.getResultTimecode());				
			}

			synchronized(this)
			{
				// a newer seek request arrived meanwhile: seek again to its location
				if (seekRestart)
				{
					seekReqLocation = seekTC;
					seekRestart = false;
				}
				else
				{
					running = false;
					seekPending = false;
					// The cursor is updated while holding the stream lock inside the seeker lock,
					// so code that takes both locks should take them in that order.
					synchronized(stream)
					{
						cursor.setSeeking(false);
						cursor.setInterruptPlay();
						cursor.setSeekType(seekType);
						cursor.addSeekType(seekType);
						cursor.setSeekReqLocation(reqTC);
						cursor.setSeekResLocation(resTC);
						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);
						cursor.setStartPlaying(true);
						cursor.setFillBuffer(true);								
					}
					break;
				}
			}
		}
		while(true);
	}

	/**
	 * A call before run sets running needs no restart, because run reads seekTC when it starts. A
	 * call while running sets seekRestart, so run seeks again before reporting.
	 */
	public synchronized void seek(long timecode, int seekType) 
	{
		cursor.setSeeking(true);
		seekTC = timecode;
		this.seekType = seekType;
		if (running)
			seekRestart = true;
	}
}
