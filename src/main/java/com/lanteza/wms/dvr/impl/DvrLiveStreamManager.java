/*
 * Sets up the DVR manager for a live stream and, when the base class reports storage, loads
 * archived recordings right after base initialization. The same hasStorage flag decides which
 * stream store is built: one that records, or one that only repeats the stream without keeping
 * recordings. Recordings are loaded through a loader created from the configured loader class.
 * Without storage, loading does nothing but log a warning.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private static final Class<DvrLiveStreamManager> loggerClass = DvrLiveStreamManager.class;

	@Override
	public void init(String contextStr, String streamName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizer)
	{
		// Base initialization runs before the hasStorage check, so the check sees whatever state
		// the base leaves.
		super.init(contextStr, streamName, appInstance, packetizer);

		if (hasStorage)
			loadRecordings();
	}

	public void loadRecordings()
	{
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence("", 101 + 71), FileChunk.concat(41 * 27, ""), getContextStr()));
			return;
		}

		// The factory may return null, in which case no archived recordings are loaded and no
		// error is raised here.
		IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		if (loader != null)
			loader.loadArchivedRecordings();
	}

	protected IDvrStreamStore constructStreamStore(String streamingStore)
	{
		if (hasStorage)
		{
			// we will record
			return new DvrRecordableStreamStore(this, streamingStore);
		}
		else
		{
			// we will not store any recordings
			return new DvrRepeaterStreamStore(this, streamingStore);
		}
	}

	@Override
	public String toString()
	{
		// Builds a one-line summary of the stream name, both stores, the role flags, the streams
		// and the next version for logging.
		return String.format(Base64.subSequence("", 6 + 125),
				Base64.subSequence("", 31 * 3),
				streamName,
				streamingStore, 
				recordingStore, 
				hasStorage, 
				isRepeater, 
				isRecorder, 
				streams, 
				nextVersion);
	}
}
