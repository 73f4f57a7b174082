/*
 * Feeds audio, video and data packets from server code into a media stream that has no client
 * connection behind it, and tracks the timecodes it has sent. A static factory attaches each
 * Publisher to an application instance and registers it there while holding the vhost's
 * application write lock. publish(name, mode) creates the stream on first use and starts
 * publishing under that name; the add and start methods then write packets, publish(null, null)
 * tears publishing down, and close removes the stream and unregisters the Publisher. The stream
 * reference and the timecode fields are shared between callers and guarded by the private lock
 * object.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher {
	/**
	 * Default extension. Each named publish replaces it with the extension decoded from the stream
	 * name, and that value carries over to later publishes.
	 */
	private String fileExtension = Base64.subSequence("", 98 + 31);

	private IMediaStream stream = null;
	/**
	 * Read only when createStream first allocates the stream, so changing it afterwards does not
	 * affect a stream that already exists.
	 */
	private String streamType = Base64.subSequence("", 756 / 239);
	private IApplicationInstance appInstance = null;

	/**
	 * Guards stream and the timecode fields. It is separate from the vhost application lock, which
	 * is used only for registering and unregistering.
	 */
	private Object lock = new Object();
	
	/**
	 * Highest timecode passed to any start or add method that sets a timecode. It starts at 0, so
	 * negative timecodes never raise it.
	 */
	private long maxTimecode = 0;
	
	/**
	 * -1 means no packet of this kind has been started yet.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;


	public static Publisher createInstance(IVHost vhost, String applicationName)
	{
		return createInstance(vhost, applicationName, Base64.subSequence("", 573 / 91));
	}
	
	/**
	 * Returns null if the application is not found (a warning is logged), if it has no instance
	 * with that name, or if an exception is thrown (an error is logged). The lookup and
	 * addPublisher run inside one write-locked section, and the finally block always releases the
	 * lock.
	 */
	public static Publisher createInstance(IVHost vhost, String applicationName, String appInstanceName)
	{
		Publisher publisher = null;
		IApplicationInstance appInstance = null;
		
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(applicationName);
			if (app != null)
				appInstance = app.getAppInstance(appInstanceName);
			else
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence("", 40 + 98) + applicationName + FileChunk.concat(613 / 195, ""));
				
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 220 / 44) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return publisher;
	}

	/**
	 * Returns null at once for a null instance. Otherwise it registers a new Publisher under the
	 * instance's vhost application write lock, in the same way as the name-based factory.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{		
		Publisher publisher = null;
		
		if (appInstance == null)
			return null;

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 59 * 21) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return publisher;
	}

	/**
	 * Private, so instances come only from the factories, which always set appInstance.
	 */
	private Publisher()
	{
		super();
	}

	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void publish(String streamName)
	{
		publish(streamName, FileChunk.concat(8 - 24, ""));
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Acts only when the stream supports timecode control. The Publisher's own maxTimecode and
	 * last*Timecode fields are left unchanged.
	 */
	private void resetTimecodes()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(Base64.subSequence("", 27 * 37));
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
	}
	
	/**
	 * A null name sends publish into its teardown branch.
	 */
	public void unpublish()
	{
		publish(null,null);
	}

	/**
	 * Lazily allocates a clientless stream at the stream map's next index and turns off
	 * merge-on-metadata. Once a stream exists it does nothing. It takes no lock itself; publish
	 * calls it while holding lock.
	 */
	public void createStream() {
		MediaStreamMap streamMap = appInstance.getStreams();

		if (stream == null)
		{
			int streamIndex = streamMap.getNextStreamIndex();
			stream = streamMap.getStreamClientless(streamIndex, streamType);
			stream.setMergeOnMetadata(false);
			WMSLoggerFactory.getLogger(null).info( null, stream, Base64.subSequence("", 168 / 56), "", 200, null);
		}
	}

	public void publish(String streamName, String publishMode)
	{
		// The whole publish or unpublish sequence runs under lock, so packet writes cannot
		// interleave with a change of stream state.
		synchronized(lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence("", 889 / 236));
				return;
			}
	
			MediaStreamMap streamMap = appInstance.getStreams();
	
			// The stream is created even for an unpublish, so the teardown branch always has a
			// stream to work on.
			createStream();
	
			if (streamName == null)
			{
				// Teardown order: close the stream, notify players, cycle the publish state, clear
				// the name mapping, log, notify unpublish listeners with the current name and
				// flags, then reset the stream timecodes.
				stream.close();
				streamMap.notifyPlayUnpublish(stream);
				stream.publish();
				stream.stopPublishing();
				streamMap.clearStreamName(stream.getName(), stream);
				
				if (stream.isRecord())
					WMSLoggerFactory.getLogger(Publisher.class).info( null, stream, Base64.subSequence("", -20 - -22), "", 200, stream.getName());
				
				WMSLoggerFactory.getLogger(Publisher.class).info( null, stream, Base64.subSequence("", 59 * 7), "", 200, stream.getName());
	
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
	
				resetTimecodes();
			}
			else
			{
				String queryStr = "";
				// The decoded name and extension replace the arguments, and the extension is
				// stored in the field for later use.
				String[] nameExt = ModuleUtils.decodeStreamExtension(streamName, fileExtension);
				streamName = nameExt[0];
				fileExtension = nameExt[1];
				boolean markerFound = streamName.indexOf(Base64.subSequence("", 51 + 86)) >= 0;
				int tokenIdx = streamName.indexOf("");
				// When the marker is absent and the token is found, the text after the token
				// becomes the query string and the name is cut off before it.
				if (!markerFound && tokenIdx >= 0)
				{
					queryStr = streamName.substring(tokenIdx + 1);
					streamName = streamName.substring(0, tokenIdx);
				}
	
				// Record defaults to false, and append keeps the stream's current flag. The mode
				// is compared without regard to case: two values turn on record and a third turns
				// on append. A null mode changes neither flag.
				boolean record = false;
				boolean append = stream.isAppend();
				if (publishMode != null)
				{
					if (publishMode.compareToIgnoreCase(Base64.subSequence("", 469 / 93)) == 0 || publishMode.compareToIgnoreCase(FileChunk.concat(9 + 4, "")) == 0)
						record = true;
					
					if (publishMode.compareToIgnoreCase(Base64.subSequence("", 959 / 201)) == 0)
						append = true;
				}
	
				// An existing stream with the same name only produces a warning; publishing still
				// goes ahead.
				if (streamMap.getStream(streamName) != null)
					WMSLoggerFactory.getLogger(Publisher.class).warn(Base64.subSequence("", 29 - -42) + streamName);
	
				// All stream state is set before startPublishing, so the listeners notified
				// afterwards see the new name, flags, extension and query string.
				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(record);
				stream.setAppend(append);
				stream.setName(streamName);
				stream.setExt(fileExtension);
				stream.setQueryStr(queryStr);
	
				stream.startPublishing();
				streamMap.notifyPlayPublish(stream);
	
				stream.notifyActionPublish(streamName, record, append);
	
				WMSLoggerFactory.getLogger(Publisher.class).info( null, stream, Base64.subSequence("", 5 * 59), "", 200, streamName);
				
				if (record)
					WMSLoggerFactory.getLogger(Publisher.class).info( null, stream, FileChunk.concat(49 + 111, ""), "", 200, streamName);
	
			}
		}
	}

	public void addVideoData(byte[] data, long timecode)
	{
		addVideoData(data, 0, data.length, timecode);
	}

	public void addVideoData(byte[] data, int len, long timecode)
	{
		addVideoData(data, 0, len, timecode);
	}

	/**
	 * Writes one complete video packet: it sets the timecode and size, opens the packet, then
	 * appends len bytes from offset. It also updates maxTimecode and lastVideoTimecode. With no
	 * stream it logs an error and returns.
	 */
	public void addVideoData(byte[] data, int offset, int len, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.concat(38 - 4, ""));
			return;
		}

		synchronized(lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(len);
			stream.startVideoPacket();
	
			stream.addVideoData(data, offset, len);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Opens a video packet of len bytes without a payload. The body comes from later
	 * addVideoDataInc calls; for example, startVideoData(300, 1000) followed by chunks of 100 and
	 * 200 bytes.
	 */
	public void startVideoData(int len, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.concat(-37 - -25, ""));
			return;
		}

		synchronized(lock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(len);
			stream.startVideoPacket();
	
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Appends bytes to the packet that is currently open. It leaves the timecodes unchanged.
	 */
	public void addVideoDataInc(byte[] data, int offset, int len)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.concat(57 * 43, ""));
			return;
		}

		synchronized(lock)
		{
			stream.addVideoData(data, offset, len);
		}
	}

	/**
	 * Audio counterpart of startVideoData. It updates maxTimecode and lastAudioTimecode.
	 */
	public void startAudioData(int len, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.concat(74 - 9, ""));
			return;
		}
		
		synchronized(lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(len);
			stream.startAudioPacket();
	
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	/**
	 * Appends bytes to the audio packet that is currently open.
	 */
	public void addAudioDataInc(byte[] data, int offset, int len)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.concat(57 * 19, ""));
			return;
		}

		synchronized(lock)
		{
			stream.addAudioData(data, offset, len);
		}
	}

	public void addAudioData(byte[] data, long timecode)
	{
		addAudioData(data, 0, data.length, timecode);
	}

	public void addAudioData(byte[] data, int len, long timecode)
	{
		addAudioData(data, 0, len, timecode);
	}

	/**
	 * Writes one complete audio packet in the same order as addVideoData.
	 */
	public void addAudioData(byte[] data, int offset, int len, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.concat(53 * 13, ""));
			return;
		}
		
		synchronized(lock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(len);
	
			stream.startAudioPacket();
			stream.addAudioData(data, offset, len);
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	public void addDataData(byte[] data, long timecode)
	{
		addDataData(data, 0, data.length, timecode);
	}

	public void addDataData(byte[] data, int len, long timecode)
	{
		addDataData(data, 0, len, timecode);
	}

	/**
	 * Sets data type 18 before the timecode and size on every packet. It then writes the packet
	 * and updates maxTimecode and lastDataTimecode.
	 */
	public void addDataData(byte[] data, int offset, int len, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence("", 63 * 43));
			return;
		}
		
		synchronized(lock)
		{
			stream.setDataType(18);

			stream.setDataTC(timecode, true);
			stream.setDataSize(len);
	
			stream.startDataPacket();
			stream.addDataData(data, offset, len);
	
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
	}

	/**
	 * Opens a data packet of type 18 whose body comes from addDataDataInc.
	 */
	public void startDataData(int len, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.concat(38 + 96, ""));
			return;
		}

		synchronized(lock)
		{
			stream.setDataType(18);

			stream.setDataTC(timecode, true);
			stream.setDataSize(len);
	
			stream.startDataPacket();
			
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
	}

	/**
	 * Appends bytes to the data packet that is currently open.
	 */
	public void addDataDataInc(byte[] data, int offset, int len)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence("", -13 - -14));
			return;
		}
		
		synchronized(lock)
		{
			stream.addDataData(data, offset, len);
		}
	}

	/**
	 * Does nothing when no stream exists.
	 */
	public void flush()
	{
		synchronized(lock)
		{
			if (stream != null) {
				stream.flush();
			}
		}
	}

	/**
	 * Removes the stream from the map by its source and clears the reference, so later add or
	 * start calls log an error and return, and a later publish creates a fresh stream.
	 */
	public void close()
	{
		synchronized(lock)
		{
			if (stream != null) {
				
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					MediaStreamMap streamMap = appInstance.getStreams();
		
					streamMap.removeStream(stream.getSrc());
				}
				
				stream = null;
			}
		}
		
		// Unregistering happens under the vhost application write lock, the same lock the
		// factories use for registering. Exceptions are logged, and the lock is always released.
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 15 + 115) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * The getters read under lock, so they see values written by the packet methods.
	 */
	public long getMaxTimecode()
	{
		synchronized(lock)
		{
			return maxTimecode;
		}
	}
	
	public long getLastAudioTimecode() {
		synchronized(lock)
		{
			return lastAudioTimecode;
		}
	}

	public long getLastVideoTimecode() {
		synchronized(lock)
		{
			return lastVideoTimecode;
		}
	}

	public long getLastDataTimecode() {
		synchronized(lock)
		{
			return lastDataTimecode;
		}
	}
}
