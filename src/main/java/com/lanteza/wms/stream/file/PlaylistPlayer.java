/*
 * Plays an ordered list of media nodes from storage onto one client stream, writing a bounded
 * slice of packets on each call to play(). On a node start, play() opens a reader for the current
 * node and applies any queued switch. It then sends the play, seek or unpause notification and an
 * initial buffer fill. Later calls compute a send window from elapsed wall time and client
 * acknowledgements, and write packets up to that timecode. Shared state is guarded by
 * synchronizing on the stream object. seek, pause, reset, startPlay and shutdown only set cursor
 * flags and positions, and the next play() call acts on them.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Most mutable state is read and written inside synchronized(stream) blocks. bufferTime has its
 * own lock, and pendingSwitch is atomic, so switchName needs neither lock. Each packet write is
 * recorded as a PlaylistTracker in a newest-first chain. The client's acknowledgement of those
 * trackers drives the video and audio thinning filters and the lag correction.
 */
public class PlaylistPlayer {

	/**
	 * Seek kinds kept on the cursor. NONE makes the next start of a node seek to the node's own
	 * playStart and send a play-start notification. SEEK and UNPAUSE reuse the position that
	 * seekInternal resolved and send a seek or an unpause notification instead.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;

	
	/**
	 * Records one write burst: its byte count, its first and last timecode and the client buffer
	 * time at that moment. previousTracker links each tracker to the one that was head before it.
	 * The trackers therefore form a singly linked chain with the newest at trackerHead. counted is
	 * true only for trackers created at a node start; countPendingTrackers and the lag check count
	 * only those.
	 */
	class PlaylistTracker
	{
		public PlaylistTracker()
		{
			// Pre-increments the outer counter, so sequences start at 1 and grow with each
			// tracker. A larger sequence always means a later tracker, which the chain walks rely
			// on when they compare against acknowledged sequences.
			sequence = ++trackerSequence;
		}
		long packetCount = 0;
		/**
		 * firstTC and lastTC stay -1 until play() copies them from the write results after a
		 * successful write.
		 */
		long firstTC = -1;
		long lastTC = -1;
		long sequence = 0;
		boolean counted = false;
		int sendBufferTime = 0;
		PlaylistTracker previousTracker = null;
	}
	
	/**
	 * Holds one queued stream switch. switchName stores it and play() consumes it exactly once
	 * through getAndSet(null). play() reads only streamName and streamExt; the other values are
	 * kept with it.
	 */
	class PlaylistSwitch
	{
		public PlaylistSwitch(String streamName, String streamUri, String streamExt, String queryString, double playStart, double playLen, int playReset)
		{
			this.streamName = streamName;
			this.streamUri = streamUri;
			this.streamExt = streamExt;
			this.queryString = queryString;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}

		@Override
		public String toString()
		{
			// Builds a diagnostic string by placing streamName between two fixed text pieces.
			return FileChunk.concat(16 + 111, "") + streamName + Base64.subSequence("", 23 + 33);
		}

		String streamName = null;
		String streamUri = null;
		String streamExt = null;
		String queryString = null;
		double playStart = 0, playLen = 0;
		int playReset = 0;
	}
	
	private Playlist playlist = null;
	private IMediaReader mediaReader = null;
	/**
	 * Per-node playback state shared between play() and the control methods: seek positions and
	 * types, last timecodes, start offset, fill and start flags, and the write control and
	 * results.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	/**
	 * Index of the node being played. stopNode advances it by one. After the last node it is
	 * clamped back to size-1 and endReached is set.
	 */
	private int playlistIndex = 0;
	/**
	 * When true, stopNode returns at once and play() skips the steady-state send-window branch.
	 * reset and each fresh node start clear it.
	 */
	private boolean endReached = false;
	
	/**
	 * Scratch buffer for chunked direct output. ensureChunkBuffer grows it to the client chunk
	 * size and never shrinks it.
	 */
	private byte[] chunkBuffer = null;
	/**
	 * Reused packet header. Slot 0 holds the content type, slot 1 the payload length (0 for the
	 * empty timestamp-only packets) and slot 2 the timestamp truncated to 32 bits.
	 */
	private int[] packetHeader = null;
	private Object bufferTimeLock = null;
	private int bufferTime = 0;
	
	/**
	 * Cleared by shutdown. Every locked checkpoint in play() and in the open paths stops work once
	 * it is false.
	 */
	private boolean running = true;
	/**
	 * Refreshed by startPlay from the stream's player. When false, play() writes a fixed
	 * windowTarget ahead on every call and skips the lag and window-bound checks.
	 */
	private boolean throttled = true;
	/**
	 * Set after a start, seek or unpause notification has been sent. It means a stop notification
	 * is still owed for that node. Whichever path sends the stop clears it, so the stop is sent
	 * only once.
	 */
	private boolean playStopPending = false;
	
	/**
	 * Filter tuning, in milliseconds of send reserve. A reserve above the minimum, medium or high
	 * video threshold selects video filter 3, 1 or 0, and a reserve above audioThreshold turns on
	 * the audio filter. No filter is applied until the cursor's send sequence count reaches
	 * minSeqCountForFilter.
	 */
	private boolean skipFilterCheck = false; 
	private int minVideoThreshold = 1000;
	private int mediumVideoThreshold = 2000;
	private int highVideoThreshold = 3000;
	private int audioThreshold = 3000;
	private int minSeqCountForFilter = 2;
	
	/**
	 * Configured buffer targets. They are copied into windowMin, windowTarget and windowMax when
	 * the player is built and again at every node start, unless the client reports no buffer time.
	 */
	private int minBufferMs = 2000;
	private int maxBufferMs = 2000;
	private int fillTimeMs = 1000;
	
	/**
	 * windowMin is the least lead added to the send window. windowTarget is the smallest window
	 * written on each throttled call. windowMax is how far the window may go negative before a
	 * throttled call writes nothing.
	 */
	private int windowMin = 0;
	private int windowTarget = 0;
	private int windowMax = 0;

	/**
	 * Upper bound, in milliseconds of media, on how far past the current position a single write
	 * may reach. It caps both the initial fill and the steady-state window.
	 */
	private int maxTimecodeWindow = 8000;

	private long trackerSequence = 0;

	/**
	 * Sequence of the tracker created at the latest node start. Acknowledgements older than it
	 * come from a previous start and are not used to measure the reserve directly.
	 */
	private long lastTrackerTime = -1;
	private PlaylistTracker trackerHead = null;
	/**
	 * Last video filter applied. Filter 7 is the value play() uses when no frames are thinned;
	 * reset restores it, and a change in the chosen filter is logged.
	 */
	private int lastVideoFilter = 7;
	private long lastSendTime =0;

	/**
	 * A seek or unpause is refused when more counted trackers than this are still unacknowledged.
	 * A value of 0 or less turns the check off.
	 */
	private int maxTrackers = 4;

	/**
	 * Atomic so that switchName can queue a switch from any thread without taking the stream lock.
	 * A later request replaces an earlier one that play() has not consumed yet.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	
	/**
	 * burstChecked true means the client's burst capability has not been tested yet. play() tests
	 * it once, and only when burstEnabled is true. burstCapable then gates every burst start and
	 * end marker.
	 */
	private boolean burstCapable = false;
	private boolean burstEnabled = true;
	private boolean burstChecked = true;

	/**
	 * Stores the playlist and stream and allocates the header and lock objects. It then overrides
	 * each tuning field from the stream's properties, keeping the field's default when a property
	 * is absent.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;

		packetHeader = new int[5];
		bufferTimeLock = new Object();
		
		// Index and cursor are set under the stream lock, the same lock play() and the control
		// methods use. A play() already running on another thread then sees a consistent start
		// state.
		synchronized(this.stream)
		{
			playlistIndex = 0;
			endReached = false;
			cursor.setFirstStream(true);
		}
		
		// The logger is kept only when debug logging is on, so the debug lines below are skipped
		// otherwise.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		if (this.stream != null)
		{
			WMSProperties streamProps = this.stream.getProperties();
			String seekTarget = streamProps.getPropertyStr(Base64.subSequence("", 27 + 32), null);
			String seekVideoTarget = streamProps.getPropertyStr(Base64.subSequence("", 106 + 33), null);
			skipFilterCheck = streamProps.getPropertyBoolean(FileChunk.concat(49 * 37, ""), skipFilterCheck);
			minVideoThreshold = streamProps.getPropertyInt(Base64.subSequence("", 27 * 13), minVideoThreshold);
			mediumVideoThreshold = streamProps.getPropertyInt(Base64.subSequence("", -27 - 30), mediumVideoThreshold);

			highVideoThreshold = streamProps.getPropertyInt(Base64.subSequence("", 37 - -20), highVideoThreshold);
			// audioThreshold falls back to the already resolved highVideoThreshold, so audio is
			// filtered at the same reserve as the strongest video filter unless it has its own
			// setting.
			audioThreshold = highVideoThreshold;
			audioThreshold = streamProps.getPropertyInt(FileChunk.concat(41 * 41, ""), audioThreshold);
			
			minSeqCountForFilter = streamProps.getPropertyInt(FileChunk.concat(37 * 13, ""), minSeqCountForFilter);
			maxTrackers = streamProps.getPropertyInt(Base64.subSequence("", 13 * 7), maxTrackers);
			
			minBufferMs = streamProps.getPropertyInt(Base64.subSequence("", 126 - 27), this.minBufferMs);
			maxBufferMs = streamProps.getPropertyInt(Base64.subSequence("", 59 * 33), this.maxBufferMs);
			fillTimeMs = streamProps.getPropertyInt(FileChunk.concat(51 + 57, ""), this.fillTimeMs);
			maxTimecodeWindow = streamProps.getPropertyInt(Base64.subSequence("", 201 / 33), maxTimecodeWindow);

			burstEnabled = streamProps.getPropertyBoolean(FileChunk.concat(80 + 70, ""), burstEnabled); 
			
			// The window values start from the configured buffer values. play() copies them again
			// at each node start, because a client without buffer time there uses fixed values.
			windowMin = minBufferMs;
			windowTarget = maxBufferMs;
			windowMax = fillTimeMs;
				
			if (logger != null)
			{
				logger.debug(FileChunk.concat(1488 / 246, "") + skipFilterCheck);
				logger.debug(FileChunk.concat(1139 / 217, "") + minVideoThreshold);
				logger.debug(Base64.subSequence("", 55 * 35) + mediumVideoThreshold);
				logger.debug(Base64.subSequence("", 1070 / 171) + highVideoThreshold);
				logger.debug(FileChunk.concat(55 - -18, "") + audioThreshold);
				logger.debug(FileChunk.concat(954 / 158, "") + minSeqCountForFilter);
				logger.debug(FileChunk.concat(88 + 121, "") + maxTrackers);
				logger.debug(FileChunk.concat(43 - -9, "") + minBufferMs);
				logger.debug(FileChunk.concat(61 * 51, "") + maxBufferMs);
				logger.debug(FileChunk.concat(33 * 59, "") + fillTimeMs);
				logger.debug(Base64.subSequence("", 11 + 75) + maxTimecodeWindow);
			}
			
			
			// Each recognised seek-target text sets a pair of cursor targets: (1,3), (3,2) or
			// (4,1). An unrecognised value is logged as an error and the cursor keeps its own
			// defaults.
			if (seekTarget != null)
			{
				if (seekTarget.trim().equalsIgnoreCase(FileChunk.concat(127 - 14, "")))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (seekTarget.trim().equalsIgnoreCase(Base64.subSequence("", 546 / 81)))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (seekTarget.trim().equalsIgnoreCase(FileChunk.concat(-40 - 48, "")))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.concat(59 * 25, "")+seekTarget);
				}

				if (logger != null)
					logger.debug(FileChunk.concat(23 * 17, "") + seekTarget);
			}

			// The separate video-target setting is applied after the seek-target pair, so it
			// overrides the video target that the pair chose.
			if (seekVideoTarget != null)
			{
				if (seekVideoTarget.equalsIgnoreCase(Base64.subSequence("", 354 / 95)))
				{
					cursor.setSeekVideoTarget(3);
				}
				else if (seekVideoTarget.equalsIgnoreCase(FileChunk.concat(940 / 215, "")))
				{
					cursor.setSeekVideoTarget(1);
				}
				else if (seekVideoTarget.equalsIgnoreCase(FileChunk.concat(-63 - 36, "")))
				{
					cursor.setSeekVideoTarget(2);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.subSequence("", 775 / 128)+seekVideoTarget);
				}

				if (logger != null)
					logger.debug(Base64.subSequence("", 42 - 10) + seekVideoTarget);
			}
		}
	}
	
	/**
	 * Returns true only when the stream has a client and that client's version test with an empty
	 * array returns a non-negative value.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			int fpv = client.testFlashVersion(new int[]{});
			if (fpv>=0)
				return true;
		}
		return false;
	}
	
	/**
	 * Writes the stream's burst-start bytes when the client was found burst capable. A failed
	 * write is caught and ignored, so the packet writes that follow still run.
	 */
	protected void sendBurstStart(OutputStream outStream, IMediaStream stream)
	{
		if (!burstCapable)
			return;
		byte[] burstBytes = stream.getBurstStartStop(true);
		try 
		{
			outStream.write(burstBytes);
		}
		catch(Exception e)
		{}
	}

	
	/**
	 * Same as sendBurstStart, with the burst-stop bytes. play() calls it after each burst it
	 * opened, so start and stop markers pair up within one call.
	 */
	protected void sendBurstEnd(OutputStream outStream, IMediaStream stream)
	{
		if (!burstCapable)
			return;
		byte[] burstBytes = stream.getBurstStartStop(false);
		try 
		{
			outStream.write(burstBytes);
		}
		catch(Exception e)
		{}
	}

	
	/**
	 * Only queues the request. The next play() call picks it up, and a later call to this method
	 * before then replaces it.
	 */
	public void switchName(String streamName, String streamUri, String streamExt, String queryString, double playStart, double playLen, int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(streamName, streamUri, streamExt, queryString, playStart, playLen, playReset));
	}
	
	/**
	 * The node is placed in a global log value so that logger calls made between putLogNode and
	 * removeLogNode can read it. Every caller brackets one info call this way.
	 */
	private final void putLogNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(63 * 53, ""), node);
	}

	private final PlaylistNode getLogNode()
	{
		return (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(FileChunk.concat(884 / 209, ""));	
	}

	private final void removeLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", -60 - 62));	
	}


	/**
	 * Allocates only when the buffer is missing or shorter than size. For example, an existing
	 * 4096-byte buffer is kept for a request of 128.
	 */
	private final void ensureChunkBuffer(int size)
	{
		boolean makeBuffer = false;
		if (chunkBuffer == null)
			makeBuffer = true;
		else if (chunkBuffer.length < size)
			makeBuffer = true;
		
		if (makeBuffer)
			chunkBuffer = new byte[size];
	}
	
	/**
	 * Under the stream lock it interrupts the cursor, clears running and closes the reader. A
	 * concurrent play() stops at its next locked checkpoint instead of using the closed reader.
	 */
	public void shutdown()
	{
		synchronized(stream)
		{
			cursor.setInterruptPlay();
			running = false;
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
	}
	
	/**
	 * With resetPlaylist it rewinds to the first node, drops the reader and the tracker chain, and
	 * restores the default filter. It also sets playlistReset so the next start sends a reset
	 * notification. endReached is cleared in both cases, so playback can resume.
	 */
	public void reset(boolean resetPlaylist)
	{
		synchronized(stream)
		{
			if (resetPlaylist)
			{
				playlistIndex = 0;
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				lastTrackerTime = -1;
				trackerHead = null;
				lastVideoFilter = 7;
			}
			endReached = false;
		}
	}
	
	/**
	 * Flags the cursor so the next play() call runs the start and initial-fill path.
	 */
	public void playStart()
	{
		synchronized(stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}

	
	/**
	 * Returns 0 when no reader is open. Otherwise it first writes a data message built through
	 * ResponseFunction at timestamp ts. It then writes each metadata buffer as a raw data packet,
	 * adding bytes to writeTotals[4] and the packet count to writeTotals[5]. The return value is
	 * the total number of bytes written.
	 */
	public int sendMetadata(OutputStream outStream, long[] writeTotals, AMFObj rtmpDataOut, long ts)
	{
		int sendCount = 0;
		
		if (mediaReader == null)
			return sendCount;
			
		List<ByteBuffer> metaBufferList = mediaReader.getMetadata();
		if (metaBufferList != null)
		{
			int dataSize = cursor.getWriteControl().getChunkSize();
			ensureChunkBuffer(dataSize);
			
			ByteBuffer metaBuffer = null;
			byte[] metaBytes = null;
			
			ResponseFunction metaResponse = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			metaResponse.createSeekMessage(FileChunk.concat(15 * 17, ""));
			metaResponse.setSrc(stream.getSrc());
			metaResponse.setType(IVHost.CONTENTTYPE_DATA);   // AMF0 Data
			metaResponse.setTimecode(ts);
			AMFDataObj data2 = new AMFDataObj();
			data2.put(Base64.subSequence("", 886 / 210), new AMFDataItem(Base64.subSequence("", 63 * 51)));
			metaResponse.addBody(data2);
			int packetSize = metaResponse.write(outStream, true, dataSize);
			sendCount += packetSize;
				
			Iterator<ByteBuffer> m = metaBufferList.iterator();
			while(m.hasNext())
			{
				metaBuffer = m.next();
				metaBytes = metaBuffer.array();
				
				packetHeader[0] = IVHost.CONTENTTYPE_DATA;   // AMF0 Data
				packetHeader[1] = metaBytes.length;
				// The timestamp is masked to 32 bits before narrowing to int, matching the width
				// of the packet header slot.
				packetHeader[2] = (int)(ts & 0x0FFFFFFFFL);
				
				packetSize = StreamUtils.directOutput(metaBytes, packetHeader, true, stream.getSrc(), outStream, rtmpDataOut, chunkBuffer, dataSize);
				sendCount += packetSize;
				writeTotals[4]+= packetSize;
				writeTotals[5]++;
			}
		}
		return sendCount;
	}
	
	/**
	 * Ends the current node and advances to the next one, through the sendStop path of stopNode.
	 */
	private final int finishNode(OutputStream outStream, PlaylistNode node)
	{
		return stopNode(outStream, node, true);
	}
	
	/**
	 * With sendStop it logs the stop event once and advances playlistIndex. After the last node it
	 * sends an empty audio packet at lastTC plus the start offset, sends status 2 and the stop if
	 * one is pending, and sets endReached. Before the last node it sends the empty packet and
	 * status 1, closes the reader and resets the cursor, so the next play() opens the next node.
	 * Without sendStop it only sends a pending stop and resets the cursor.
	 */
	private final int stopNode(OutputStream outStream, PlaylistNode node, boolean sendStop)
	{
		int sendCount = 0;
		
		String src = node.getName();
		// Once the end has been reached, repeated calls write nothing, so the closing packets are
		// not sent twice.
		if (endReached)
			return sendCount;
			
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);	
		if (!logger.isDebugEnabled())
			logger = null;

		if (sendStop)
		{
			if (stream.isSendPlayStopLogEvent())
			{
				putLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 146 / 41), "", 200, src);			
				removeLogNode();
				
				stream.notifyActionStop();
				stream.setSendPlayStopLogEvent(false);
			}

			int dataSize = cursor.getWriteControl().getChunkSize();
			ensureChunkBuffer(dataSize);
			
			playlistIndex++;
			if (playlistIndex>=playlist.size())
			{
				// The timestamp is playlist-wide. For example, a lastTC of 5000 in a node whose
				// start offset is 12000 gives 17000.
				long ts = cursor.getLastTC() + cursor.getStartTCOffset();
				boolean wasPlayStopPending = playStopPending;
				playStopPending = false;
				if (logger != null)
					logger.debug(FileChunk.concat(649 / 121, "")+cursor.getLastTC()+FileChunk.concat(101 - 37, "")+ts);
				packetHeader[0] = IVHost.CONTENTTYPE_AUDIO;   // MESG_AUDIO_TAG
				packetHeader[1] = 0;
				packetHeader[2] = (int)(ts & 0x0FFFFFFFFL);
				sendCount += StreamUtils.directOutput((byte[])null, packetHeader, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), chunkBuffer, dataSize);
				if (wasPlayStopPending)
				{
					sendCount += stream.sendPlayStatus(outStream, ts, 2, 0, 0);

					if (logger != null)
						logger.debug(FileChunk.concat(567 / 126, "")+cursor.getLastTC()+FileChunk.concat(51 * 11, "")+ts);
					sendCount += stream.sendPlayStop(outStream, ts, src);
				}
				
				// The index is clamped back to the last node, so methods that read
				// playlist.get(playlistIndex) still find a node after the end.
				playlistIndex = playlist.size()-1;
				endReached = true;
			}
			else
			{
				long ts = cursor.getLastTC() + cursor.getStartTCOffset();
				playStopPending = false;
				if (logger != null)
					logger.debug(FileChunk.concat(115 + 113, "")+cursor.getLastTC()+FileChunk.concat(53 * 7, "")+ts);
	
				packetHeader[0] = IVHost.CONTENTTYPE_AUDIO;   // MESG_AUDIO_TAG
				packetHeader[1] = 0;
				packetHeader[2] = (int)(ts & 0x0FFFFFFFFL);
				sendCount += StreamUtils.directOutput((byte[])null, packetHeader, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), chunkBuffer, dataSize);
	
				sendCount += stream.sendPlayStatus(outStream, ts, 1, 0, 0);
	
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
				// The cursor is reset with absolute timecodes requested, so the next node's first
				// packets restart the client's timeline.
				cursor.reset();
				cursor.setStartPlaying(true);
				cursor.setSendAbsAudioTC(true);
				cursor.setSendAbsVideoTC(true);
				cursor.setSendAbsBroadcastTC(true);
			}
		}
		else
		{
			long ts = cursor.getLastTC() + cursor.getStartTCOffset();
			boolean wasPlayStopPending = playStopPending;
			playStopPending = false;
			if (wasPlayStopPending)
			{
				if (logger != null)
					logger.debug(Base64.subSequence("", -4 - -53)+cursor.getLastTC()+FileChunk.concat(45 * 35, "")+ts);
				sendCount += stream.sendPlayStop(outStream, ts, src);
			}
			cursor.reset();
		}
		
		return sendCount;
	}
	
	/**
	 * Creates a reader without opening it. play(), seekInternal and the query methods open it
	 * later, under the stream lock, and handle a failed open there.
	 */
	private final IMediaReader openReader(PlaylistNode node)
	{
		return createReader(node, false);
	}
	
	/**
	 * The extension is lowercased only for the factory lookup; init receives it unchanged. The
	 * result is null when no reader matches the extension, and the reader is opened only when open
	 * is true.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean open)
	{
		IMediaReader mr = null;
		
		String streamExt = node.getStreamExt().toLowerCase();
		mr = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), streamExt);
		if (mr != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String streamStoragePath = appInstance.getStreamStoragePath();
			mr.init(appInstance, stream, node.getStreamExt(), streamStoragePath, node.getName());
			if (open)
				mr.open(streamStoragePath, node.getName());
		}
		
		return mr;
	}
	
	/**
	 * Computes a node's length in media time and caches the start and stop on the node, so each is
	 * resolved once. The start comes from a type-1 seek to playStart, or is 0. The stop comes from
	 * a type-4 seek to playStart plus playLen, or is the reader's full duration when playLen is
	 * not positive. A temporary reader is opened and closed for each lookup.
	 */
	private final long getNodeDuration(PlaylistNode node)
	{
		long stopTC = 0;
		long startTC = 0;
		IMediaReader tmpReader = null;
		
		if (!node.isStartTCValid())
		{
			startTC = 0;
			// A playStart of zero or less means the node starts at 0 with no seek.
			if(node.getPlayStart() > 0)
			{
				startTC = Math.round(node.getPlayStart());
				if (tmpReader == null)
					tmpReader = createReader(node, true);
				
				PlaylistSeekResult psr = tmpReader.seek(startTC, 1);
				if (psr != null)
					startTC = psr.getResultTimecode();
				
				if (tmpReader != null)
					tmpReader.close();
				tmpReader = null;
			}
			node.setStartTC(startTC);
		}
			
		if (!node.isStopTCValid())
		{
			stopTC = 0;
			if(node.getPlayLen() > 0)
			{
				stopTC = 0;
				if(node.getPlayStart() > 0) 
					stopTC = Math.round(node.getPlayStart());
					
				// For example, playStart 10000 and playLen 30000 seek to 40000. If the seeks land
				// at 9800 and 40200, the cached duration is 30400.
				stopTC = stopTC + Math.round(node.getPlayLen());
				if (tmpReader == null)
					tmpReader = createReader(node, true);

				PlaylistSeekResult psr = tmpReader.seek(stopTC, 4);
				if (psr != null)
					stopTC = psr.getResultTimecode();
				if (tmpReader != null)
					tmpReader.close();
				tmpReader = null;
			}
			else
			{
				stream.getStreams().getAppInstance().getStreamStoragePath();
				if (tmpReader == null)
					tmpReader = createReader(node, true);
				stopTC = tmpReader.getDuration();
				if (tmpReader != null)
					tmpReader.close();
				tmpReader = null;
			}

			node.setStopTC(stopTC);
		}
		
		long duration = node.getStopTC()-node.getStartTC();
		// A stop before the start yields 0, so offsets built from these durations never go
		// backwards.
		if (duration < 0)
			duration = 0;
		return duration;
	}
	
	/**
	 * Adds up the durations of all earlier nodes and subtracts this node's own startTC. The result
	 * maps the node's timecodes onto the playlist's timeline. For example, earlier durations of
	 * 60000 and 30000 and a startTC of 5000 give 85000, so a local 5000 is sent as 90000.
	 */
	public long getNodeOffset(Playlist owner, int nodeIdx)
	{
		long seekAdj = 0;
		
		for(int i=0; i<nodeIdx; i++)
		{
			PlaylistNode tmpNode = playlist.get(i);
			seekAdj += getNodeDuration(tmpNode);
		}
		seekAdj = seekAdj-playlist.get(nodeIdx).getStartTC();
		return seekAdj;
	}

	/**
	 * Keeps an existing tracker. A new one gets counted set to empty, so only trackers created at
	 * a node start count toward pending totals.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker info, boolean empty)
	{
		if (info == null)
		{
			info = new PlaylistTracker();
			info.counted=empty;
		}
		return info;
	}
	
	/**
	 * Finds the sequence of the last tracker the client acknowledged for this stream. It then
	 * walks back from the tracker just before the head, counting counted trackers whose sequence
	 * is at or above that one. With no acknowledgement the sequence stays -1 and the whole chain
	 * is counted. An exception is logged and the count reached so far is returned.
	 */
	private final int countPendingTrackers(IMediaStream stream) 
	{
		long sequence = -1;
		
		int count = 0; 
		try
		{
			if (stream != null)
			{
				String trackingKey = FileChunk.concat(-42 - 63, "") + stream.getSrc();
				Client client = (Client)stream.getClient();
				if (client != null)
				{
					ClientWriteListener wl = client.getWriteListener();
					if (wl != null)
					{
						ClientResponseTracker t = wl.getLastTracker();
						if (t != null)
						{
							PlaylistTracker info = (PlaylistTracker)t.getInfo(trackingKey);
							if (info != null)
								sequence = info.sequence;
						}
					}
				}
			}
			
			if (trackerHead != null)
			{
				PlaylistTracker tail = trackerHead.previousTracker;
				while(tail != null && tail.sequence >= sequence)
				{
					if (tail.counted)
						count++;
					tail = tail.previousTracker;
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.concat(-17 - -37, "") + ex.toString());
		}
		
		return count;
	}
	
	/**
	 * Writes one slice of the current node and returns the bytes sent. A start-playing cursor gets
	 * notifications and an initial fill. Otherwise the call writes up to a send window derived
	 * from elapsed time and acknowledged trackers. Every exit after enterReader passes through
	 * leaveReader, and the final step records what was written as a new tracker.
	 */
	public int play(IMediaStream stream, OutputStream outStream, AMFObj rtmpFileInfo, AMFObj rtmpEvent, AMFObj rtmpDataOut, long[] writeTotals)
	{
		int sendCount = 0;

		// A missing or empty playlist returns 0 before the cursor is entered, so leaveReader is
		// not owed.
		if (playlist == null)
			return sendCount;
		
		if (playlist.size() <= 0)
			return sendCount;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);	
		if (!logger.isDebugEnabled())
			logger = null;

		
		// This check and enterReader are paired with leaveReader at the end. A stop or break
		// request seen here returns before entering the reader.
		synchronized(this.stream)
		{
			if (cursor.isBreakLoop() || !running)
				return sendCount;
			
			cursor.enterReader();
		}
		
		Client client = (Client)stream.getClient();
		// The chunk size is refreshed from the client on each call, so later size changes apply to
		// the next write.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());

		// values reported in the debug log
		int sendFilter = -1;
		long sendDelay = -1;
		long sendLast = -1;
		long sendSeqCount = -1;
		// Created at a node start or when something was sent, and pushed onto the tracker chain at
		// the end of the call.
		PlaylistTracker info = null;
		PlaylistReaderWriteResults pl_write_results = null;
		
		ClientWriteListener wl = client.getWriteListener();
		// The key includes the stream source, so several streams on one client keep separate
		// tracker info in the same write listener.
		String trackingKey = FileChunk.concat(51 + 55, "") + stream.getSrc();
		PlaylistNode node= playlist.get(playlistIndex);
		// Each break out of this block skips the rest of the write work but still reaches
		// leaveReader and the tracker bookkeeping.
		playNode:
		{
			if (node != null)
			{
				if (mediaReader == null)
					mediaReader = openReader(node);

				if (mediaReader != null)
				{
					// The open runs under the lock and is re-checked against stop requests.
					// Stream-not-found is sent at most once per node. If the reader still fails to
					// open, finishNode moves on to the next node.
					if (!mediaReader.isOpen())
					{
						synchronized(this.stream)
						{
							if (cursor.isBreakLoop() || !running)
								break playNode;
							cursor.reset();
							String streamStoragePath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
							try 
							{
								mediaReader.open(streamStoragePath, node.getName());
								cursor.setStartPlaying(true);
								if (!mediaReader.isOpen() && !node.isSentStreamNotFound())
								{
									sendCount += this.stream.sendStreamNotFound(node.getName());
									node.setSentStreamNotFound(true);
								}
							} 
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.subSequence("", 59 + 115) + streamStoragePath + "" + node.getName() + FileChunk.concat(13 - -63, "") + e.toString());
								e.printStackTrace();
							}
							if (!mediaReader.isOpen())
							{
								sendCount += finishNode(outStream, node);
								break playNode;
							}
						}
					}
					
					PlaylistWriteControl write_control = cursor.getWriteControl();
					write_control.reset();
					pl_write_results = cursor.getWriteResults();
					
					FastPlaySettings fastSettings = this.stream.getFastPlaySettings();
					boolean fastPlay = fastSettings != null;
					// A playReset above 1 asks the reader to generate an end of metadata.
					boolean generateMetaDataEnd = node.getPlayReset() > 1;

					boolean flashPlayer = this.stream.getClient().getProtocol() == 1;

					// Burst capability is tested once per player, and only when bursts are
					// enabled.
					if (burstChecked)
					{
						if (burstEnabled)
							burstCapable = isBurstCapable(this.stream);
						burstChecked = false;
					}
					
					// The switch is taken atomically, so a request is applied once even if
					// switchName races with this call.
					PlaylistSwitch switchTo = pendingSwitch.getAndSet(null);
					if (switchTo != null)
					{
						PlaylistNode switchNode = null;
						IMediaReader switchReader = null;
						switchNode = new PlaylistNode();
						switchNode.setName(switchTo.streamName);
						switchNode.setStreamExt(switchTo.streamExt);
						switchReader = createReader(switchNode, true);
						if (switchReader != null)
						{
							long switchAudioTimecode = cursor.getLastTC();
							long switchVideoTimecode = cursor.getLastVideoTC();
							
							// Before any timecode has been sent, the node is renamed and the new
							// reader simply replaces the old one.
							if (switchAudioTimecode <= 0)
							{
								// just switch right at the beginning if no timecode found
								node.setName(switchTo.streamName);
								node.setStreamExt(switchTo.streamExt);
								if (mediaReader != null)
									mediaReader.close();
								mediaReader = switchReader;
								switchReader = null;
							}
							else
							{
								
								boolean audioOnly = false;
								
								// A stream with audio timecodes but no video timecode is not
								// switched here; the new reader is closed further down.
								if (switchAudioTimecode > 0 && switchVideoTimecode <= 0)
									audioOnly = true;
									
								if (!audioOnly)
								{
									if (logger != null)
										logger.debug(FileChunk.concat(75 + 65, "")+ switchVideoTimecode);
		
									// find the section to switch over 
									PlaylistSeekResult switchPSR = switchReader.seek(switchVideoTimecode, 2);
									// The new file is sought to the last sent video timecode. The
									// old reader then writes up to the resulting keyframe
									// timecode, so the client gets a continuous timeline before
									// the new reader takes over from that keyframe.
									if (switchPSR != null)
									{
										IMediaReaderStreamPosition switchVideoStreamPos = switchPSR.getVideoStreamPos();
										if (switchVideoStreamPos != null)
										{
											long resultVideoTimecode = switchPSR.getResultVideoTimecode();
				
											if (logger != null)
												logger.debug(FileChunk.concat(182 / 42, "")+switchVideoTimecode+""+resultVideoTimecode);
											
											write_control.setMaxTC(resultVideoTimecode);
											sendCount +=mediaReader.writePackets(stream, outStream, rtmpFileInfo, rtmpEvent, rtmpDataOut, cursor, write_control, pl_write_results, writeTotals, fastSettings, generateMetaDataEnd);
											cursor.incSendSeqCount();
											
											// Any thinning filter other than 7 makes the next
											// video start wait for a keyframe.
											if (write_control.getVideoFilter() != 7)
												cursor.setWaitForKeyFrame(true);
											
											if (cursor.isDelayedFillBuffer())
												cursor.setDelayedFillBuffer(false);
		
											if (logger != null)
												logger.debug(Base64.subSequence("", 368 / 77));
		
											// we're done with the old stream
											node.setName(switchTo.streamName);
											node.setStreamExt(switchTo.streamExt);
											if (mediaReader != null)
												mediaReader.close();
											mediaReader = switchReader;
											switchReader = null;
		
											// setup new stream where the old stream left off
											mediaReader.setStreamPosition(switchVideoStreamPos);
											// The client is told the new name and the timecode
											// where the switch happened, and the sample
											// descriptions are cleared so the new file's codec
											// data is sent again.
											this.stream.sendVODPlaySwitch(outStream, switchTo.streamName, resultVideoTimecode);
											cursor.resetSampleDesc();
										}
									}
								}
							}
						}
						// A new reader that was not adopted is closed here, so each switch attempt
						// leaves at most one open reader.
						if (switchReader != null)
							switchReader.close();
					}

					boolean sentData = false;
					boolean hasData = false;
					boolean noDuration = false;
					IMediaReaderStreamPosition limitStreamPos = null;
					// The start and initial-fill path, run once after playStart, startPlay, seek,
					// unpause or a node change.
					if (cursor.isStartPlaying())
					{
						synchronized(this.stream)
						{
							if (cursor.isBreakLoop() || !running)
								break playNode;
							
							cursor.setFastPlaySettings(fastSettings);
							
							// A reset requested by reset(true) is sent once, ahead of the play
							// notification.
							if (cursor.isPlaylistReset())
							{
								sendCount += this.stream.sendPlayReset(outStream, node.getName());
								cursor.setPlaylistReset(false);
							}
							
							long startTC = 0;
							long endTC = -1;

							int seekType = cursor.getSeekType();
							switch(seekType)
							{
								// Resumes from the position seekInternal resolved, clamped so that
								// neither the local nor the absolute timecode is negative. For
								// example, with an offset of -5000 a local 2000 becomes 5000, so
								// the absolute time is 0.
								case SEEKTYPE_SEEK:
									startTC = cursor.getSeekResLocation();
									limitStreamPos = cursor.getSeekVideoStreamPos();
									if (startTC < 0)
										startTC = 0;
									
									if (startTC+cursor.getStartTCOffset() < 0)
										startTC = -cursor.getStartTCOffset();
	
									long absTC = startTC+cursor.getStartTCOffset();
									if (fastSettings != null)
									{
										fastSettings.setStartTC(startTC);
										fastSettings.setStartTCOffset(cursor.getStartTCOffset());
									}
		
									sendCount += this.stream.sendPlaySeek(outStream, cursor.getSeekReqLocation(), absTC, node.getName(), cursor.getSeekTypes());
									// After a seek notification, a stop is owed when this node
									// ends.
									playStopPending = true;
									break;
								case SEEKTYPE_UNPAUSE:
									startTC = cursor.getSeekResLocation();
									limitStreamPos = cursor.getSeekVideoStreamPos();
									if (startTC < 0)
										startTC = 0;
									
									if (startTC+cursor.getStartTCOffset() < 0)
										startTC = -cursor.getStartTCOffset();
	
									absTC = startTC+cursor.getStartTCOffset();
									if (fastSettings != null)
									{
										fastSettings.setStartTC(startTC);
										fastSettings.setStartTCOffset(cursor.getStartTCOffset());
									}
		
									// Sends the unpause notification at the absolute timecode
									// instead of a seek notification; the clamping above is the
									// same as for SEEK.
									sendCount += this.stream.sendUnpauseNotify(outStream, absTC, node.getName(), cursor.getSeekTypes());
									playStopPending = true;
									break;
								case SEEKTYPE_NONE:
	
									// A fresh start seeks to the node's playStart when it is
									// positive or when the node reports a zero duration. If the
									// seek fails, the reader is rewound and playback starts at 0.
									if (node.getPlayStart() > 0 || node.getDuration() == 0)
									{
										startTC = Math.round(node.getPlayStart());
										long startTime = System.currentTimeMillis();
										PlaylistSeekResult psr = mediaReader.seek(startTC, 1);
										long endTime = System.currentTimeMillis();
										if (psr == null)
										{
											startTC = 0;
											mediaReader.rewind();
										}
										else
										{
											limitStreamPos = null;
											// Target 1 starts at the video keyframe when its
											// position is valid, and otherwise at the general
											// position. Its keyframe limit is used only for nodes
											// with playLen 0. Targets 3 and 4 start at the general
											// position and keep the video position as the keyframe
											// limit.
											switch(cursor.getSeekTarget())
											{
												case 1:
													IMediaReaderStreamPosition videoStreamPos = psr.getVideoStreamPos();
													if (videoStreamPos == null || !videoStreamPos.isValid())
													{
														startTC = psr.getResultTimecode();
														mediaReader.setStreamPosition(psr.getStreamPos());
													}
													else
													{
														startTC = psr.getResultVideoTimecode();
														mediaReader.setStreamPosition(psr.getVideoStreamPos());
													}
													
													if (node.getPlayLen() == 0)
														limitStreamPos = videoStreamPos;
													
													break;
												case 3:
													startTC = psr.getResultTimecode();
													limitStreamPos = psr.getVideoStreamPos();
													mediaReader.setStreamPosition(psr.getStreamPos());
													break;
												case 4:
													startTC = psr.getResultTimecode();
													limitStreamPos = psr.getVideoStreamPos();
													mediaReader.setStreamPosition(psr.getStreamPos());
													break;
											}
										}
										if (logger != null)
											logger.debug(FileChunk.concat(9 * 5, "")+(endTime-startTime)+FileChunk.concat(205 / 58, "")+startTC);
										// The requested and resolved locations both become the
										// actual start, so later logging and offsets match what
										// was played.
										cursor.setSeekReqLocation(startTC);
										cursor.setSeekResLocation(startTC);
									}
									
									if (startTC+cursor.getStartTCOffset() < 0)
										startTC = -cursor.getStartTCOffset();
									
									// The start is cached on the node, which getNodeDuration and
									// getNodeOffset read instead of seeking again.
									cursor.setFillBuffer(true);
									node.setStartTC(startTC);
		
									endTC = -1;
									cursor.setEndTC(endTC);
									// A positive playLen seeks for the end timecode, in the same
									// way as getNodeDuration, and caches it. A playLen of exactly
									// 0 marks noDuration, meaning only a first frame is sent
									// before the node ends. A negative playLen leaves endTC at -1,
									// meaning play to the end of the file.
									if (node.getPlayLen() > 0)
									{
										endTC = 0;
										if (node.getPlayStart() > 0)
											endTC = Math.round(node.getPlayStart());
											
										endTC = endTC + Math.round(node.getPlayLen());
																				
										PlaylistSeekResult psr = mediaReader.seek(endTC, 4);
			
										if (psr != null)
											endTC = psr.getResultTimecode();
										
										cursor.setEndTC(endTC);
										node.setStopTC(endTC);
									}
									else if (node.getPlayLen() == 0)
										noDuration = true;

									cursor.setSendAbsVideoTC(true);
									cursor.setSendAbsBroadcastTC(true);
									cursor.setSendAbsAudioTC(true);
									// The offset depends on the durations of all earlier nodes and
									// may open temporary readers to learn them.
									cursor.setStartTCOffset(getNodeOffset(playlist, playlistIndex));
									
									if (fastSettings != null)
									{
										fastSettings.setStartTC(startTC);
										fastSettings.setStartTCOffset(cursor.getStartTCOffset());
									}
		
									// A stop still owed by the previous node is sent before this
									// node's start, with timestamp -1, together with its stop log
									// event.
									if (playStopPending)
									{
										PlaylistNode streamNode = cursor.getNode();
										if (streamNode != null)
										{
											sendCount += this.stream.sendPlayStop(outStream, -1, streamNode.getName());
											putLogNode(streamNode);
											WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.concat(116 - 106, ""), "", 200, streamNode.getName());			
											removeLogNode();
											stream.notifyActionStop();
										}
										playStopPending = false;
									}
									
									// The play-start notification carries the absolute timecode.
									// It is marked as a continuation for every node but the first.
									long ts = startTC + cursor.getStartTCOffset();
									sendCount += this.stream.sendPlayStart(outStream, node.getName(), !cursor.isFirstStream(), ts, cursor.getSeekTypes());
									playStopPending = true;
									break;
								default:
									break;
							}
							
							List<Integer> cursorSeekTypes = cursor.getSeekTypes();
							// The play event is logged only for fresh starts: when no seek types
							// were recorded or when NONE is among them. Pure seeks and unpauses do
							// not log a new play.
							if (cursorSeekTypes.size() == 0 || cursorSeekTypes.contains(new Integer(SEEKTYPE_NONE)))
							{
								stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
								stream.setSendPlayStopLogEvent(true);
								WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", -25 - 11), new Long(startTC));
								putLogNode(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.concat(4 - -19, ""), "", 200, node.getName());			
								removeLogNode();
							}

							// A disconnected client ends the call here, before the cursor is reset
							// for the new node.
							if (!client.isConnected())
								break playNode;
							
							windowMin = this.minBufferMs;
							windowTarget = this.maxBufferMs;
							windowMax = this.fillTimeMs;
							
							// A client with no buffer time gets a fixed window of 1000, 1000 and
							// 500 ms instead of the configured values.
							if (getBufferTime()<=0)
							{
								windowMin = 1000;
								windowTarget = 1000;
								windowMax = 500;
								WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.subSequence("", 15 - 46));
							}
							
							// Every per-node timecode starts from startTC, and the flags from the
							// previous node or seek are cleared, so the window arithmetic below
							// starts fresh.
							cursor.setLastAudioWasZero(false);
							cursor.resetPacketCounts();
							cursor.setNode(node);
							cursor.setLastAudioTC(startTC);
							cursor.setLastVideoTC(startTC);
							cursor.setLastBroadcastTC(startTC);
							cursor.setLastVideoFastTC(startTC);
							cursor.setLastTC(startTC);
							cursor.setStartTC(startTC);
							cursor.setFirstStream(false);
							cursor.setSeekType(SEEKTYPE_NONE);
							cursor.clearSeekTypes();
							cursor.setDelayedFillBuffer(false);
							cursor.setWaitForKeyFrame(false);
							cursor.setForceVideoTC(-1);
							cursor.setLastSendBufferTime(0);
							cursor.setSendSeqCount(0);
							cursor.setAudioSampleDesc(-1);
							cursor.setVideoSampleDesc(-1);
							cursor.setLastAudioCodecConfig(null);
							cursor.setLastVideoCodecConfig(null);
							endReached = false;
							
							// The tracker for this start is counted. Its sequence becomes
							// lastTrackerTime, so acknowledgements from before this start are
							// measured against it rather than trusted directly.
							info = getOrCreateTracker(info, true);
							
							lastTrackerTime = info.sequence;
							mediaReader.startPlayback();

							// An empty audio packet at the absolute start timecode, clamped to 0,
							// fixes the client's audio clock. It is skipped in fast play or when
							// the stream does not receive audio, but the flag is cleared in both
							// cases.
							if (cursor.isSendAbsAudioTC())
							{
								if (!fastPlay && this.stream.isReceiveAudio())
								{
									int dataSize = cursor.getWriteControl().getChunkSize();
									ensureChunkBuffer(dataSize);
									
									packetHeader[0] = IVHost.CONTENTTYPE_AUDIO; // MESG_AUDIO_TAG
									packetHeader[1] = 0;
									packetHeader[2] = (int)(startTC & 0x0FFFFFFFFL);
									// The offset is added after masking, so the header holds the
									// playlist-wide timecode.
									packetHeader[2] += cursor.getStartTCOffset();
									if (packetHeader[2] < 0)
										packetHeader[2] = 0;
									
									sendCount += StreamUtils.directOutput((byte[])null, packetHeader, true, stream.getSrc(), outStream, rtmpFileInfo, chunkBuffer, dataSize);
									pl_write_results.incAudioPackets();
								}
								cursor.setLastAudioTC(startTC);
								cursor.setSendAbsAudioTC(false);
							}
							
							// Metadata is sent at the same absolute, non-negative timestamp,
							// except in fast play.
							if (!fastPlay)
							{
								long metaTS = startTC;
								metaTS += cursor.getStartTCOffset();
								if (metaTS < 0)
									metaTS = 0;
								sendCount += sendMetadata(outStream, writeTotals, rtmpDataOut, metaTS);
							}
							
							int sendBufferTime = 0;
							
							// Get client buffer time
							synchronized(bufferTimeLock)
							{
								// The client buffer time is capped by the client's maximum set
								// buffer time when one is given. It is stored on the cursor so
								// later calls can detect growth.
								sendBufferTime = getBufferTime();
								int maxBufferTime = client.getMaximumSetBufferTime();
								if (maxBufferTime > 0 && sendBufferTime > maxBufferTime)
									sendBufferTime = maxBufferTime;
								cursor.setLastSendBufferTime(sendBufferTime);
							
							}
							
							if (cursor.isFillBuffer())
							{
								// The initial fill sends every frame and all audio.
								write_control.setVideoFilter(7);
								write_control.setAudioFilter(false);
								
								if (this.stream.isPlaying() && !noDuration)
								{
									// The fill reaches the larger of the buffer time and windowMin
									// past the start, capped one millisecond before endTC and at
									// maxTimecodeWindow. For example, a start of 10000, buffer
									// 3000 and windowMin 2000 give 13000; an endTC of 12000 lowers
									// it to 11999.
									long sendTC = startTC + Math.max(sendBufferTime,windowMin);
									if (cursor.getEndTC() >= 0 && sendTC > cursor.getEndTC())
									{
										sendTC = cursor.getEndTC();
										if (sendTC > 0)
											sendTC--;
									}
									if (sendTC > startTC + maxTimecodeWindow)
										sendTC = startTC + maxTimecodeWindow;
									write_control.setMaxTC(sendTC);
								}
								else
								{
									// send the first keyframe because the stream is paused or has no length
									write_control.setMaxTC(0);
									// A maxTC of 0 with audio skipped writes only the first
									// keyframe.
									write_control.setSkipAudio(true);
								}
								
								// A seek while playing sends only the keyframe now and marks a
								// delayed fill. The client is set to go idle at once, and the rest
								// arrives through the send-window path on later calls.
								if (seekType == SEEKTYPE_SEEK)
								{
									if (this.stream.isPlaying())
									{
										write_control.setMaxTC(0);
										write_control.setSkipAudio(true);
										cursor.setDelayedFillBuffer(true);
										Client rtmpClient = (Client)this.stream.getClient();
										rtmpClient.setImmediateIdle(true);
									}
								}
							}
							
							// Data is written below only when this start requested a fill.
							hasData = cursor.isFillBuffer();
						}
					}

					boolean burst = false;
									
					if (hasData)
					{
						// remember the real start of the stream for the send window calculations
						cursor.setRealStartTC(cursor.getStartTC());
						// The window is measured from this moment and timecode. The lag correction
						// later moves the start time forward.
						cursor.setRealStartTime(System.currentTimeMillis());
							
						sendFilter = write_control.getVideoFilter();
						sendDelay = 0;
						sendSeqCount = cursor.getSendSeqCount();
						long endTime = write_control.getMaxTC();
	
						// The current position is saved so the reader can return to it after
						// writing the generated keyframe.
						IMediaReaderStreamPosition streamPos = mediaReader.getStreamPosition();
						boolean keyframeSent = false;
						// A valid keyframe limit produces a generated keyframe at that video
						// position. Reading then returns to the saved position with the fill limit
						// restored. The client waits for a real keyframe next unless the seek
						// target is 4.
						boolean limitStreamPosSet = (limitStreamPos==null)?false:limitStreamPos.isValid();
						if (limitStreamPosSet)
						{
							if (!burst)
							{
								sendBurstStart(outStream, stream);
								burst = true;
							}
							mediaReader.setStreamPosition(limitStreamPos);
							write_control.setMaxTC(0);
							cursor.setForceVideoTC(cursor.getStartTC());
							cursor.setSeekStartStreamPos(streamPos);
							sendCount += mediaReader.writeGeneratedKeyFrame(stream, outStream, rtmpFileInfo, rtmpEvent, rtmpDataOut, cursor, write_control, pl_write_results, writeTotals, fastSettings, generateMetaDataEnd);
							write_control.setSkipAudio(false);
							cursor.setSeekStartStreamPos(null);
							mediaReader.setStreamPosition(streamPos);
							write_control.setMaxTC(endTime);
							cursor.setWaitForKeyFrame(!(cursor.getSeekTarget() == 4));
							keyframeSent = true;
						}
	
						// Packets are written unless a keyframe was generated and the fill limit
						// is 0, meaning paused or a delayed seek fill.
						if (!keyframeSent || (keyframeSent && endTime > 0))
						{
							if (!burst)
							{
								sendBurstStart(outStream, stream);
								burst = true;
							}
							sendCount += mediaReader.writePackets(stream, outStream, rtmpFileInfo, rtmpEvent, rtmpDataOut, cursor, write_control, pl_write_results, writeTotals, fastSettings, generateMetaDataEnd);
							write_control.setSkipAudio(false);
						}
						else if (keyframeSent && noDuration)
						{
							if (!burst)
							{
								sendBurstStart(outStream, stream);
								burst = true;
							}							
							// A zero-length node that only got its generated keyframe still
							// receives an empty type-9 packet.
							sendCount += mediaReader.sendZeroLengthPacket(9, 0, false, stream, outStream, rtmpEvent, cursor, write_control, pl_write_results, writeTotals, false);
						}
						
						// A delayed fill does not count as a send sequence, so the filters stay
						// off until the real fill has gone out.
						if (!cursor.isDelayedFillBuffer())
							cursor.incSendSeqCount();
						
						sentData = true;
					}
						
					if (cursor.isStartPlaying())
					{
						synchronized(this.stream)
						{
							if (cursor.isBreakLoop() || !running)
								break playNode;
								
							// When a paused or zero-length start sent exactly one audio packet,
							// empty audio and video packets follow. When paused, control bytes of
							// type 1 follow as well.
							if (sentData && pl_write_results.getAudioPackets() == 1 && (!this.stream.isPlaying() || noDuration))
							{
								int dataSize = cursor.getWriteControl().getChunkSize();
								ensureChunkBuffer(dataSize);
								
								if (!fastPlay && this.stream.isReceiveAudio())
								{
									packetHeader[0] = IVHost.CONTENTTYPE_AUDIO; // MESG_AUDIO_TAG
									packetHeader[1] = 0;
									packetHeader[2] = 0;
									sendCount += StreamUtils.directOutput((byte[])null, packetHeader, false, stream.getSrc(), outStream, rtmpFileInfo, chunkBuffer, dataSize);
								}
								
								if (pl_write_results.getVideoPackets() > 0 && this.stream.isReceiveVideo())
								{
									sendCount += mediaReader.sendZeroLengthPacket(9, 0, false, stream, outStream, rtmpEvent, cursor, write_control, pl_write_results, writeTotals, false);
								}
								
								if (!this.stream.isPlaying())
									sendCount += stream.sendControlBytes(1, outStream);
							}
							
							// Clearing both flags sends later calls to the send-window path.
							cursor.setFillBuffer(false);
							cursor.setStartPlaying(false);
							
							// A zero-length node ends right after its first frame. The stop log
							// event and notifications go out once, and endReached stops further
							// writes.
							if (noDuration)
							{
								boolean wasPlayStopPending = playStopPending;
								playStopPending = false;
								long ts = cursor.getLastTC() + cursor.getStartTCOffset();
								
								if (stream.isSendPlayStopLogEvent())
								{
									putLogNode(node);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.concat(438 / 98, ""), "", 200, node.getName());
									removeLogNode();
									stream.setSendPlayStopLogEvent(false);	
									stream.notifyActionStop();
								}
								
								if (wasPlayStopPending)
									sendCount += this.stream.sendPlayStatus(outStream, ts, 2, 0, 0) + this.stream.sendPlayStop(outStream, ts, node.getName());
	
								cursor.reset();
								endReached = true;
							}
							else if (pl_write_results.isHitEnd()) // end of stream
							{
								// A fill that reached the end of the file or endTC finishes the
								// node and advances to the next one.
								sendCount += finishNode(outStream, node);
							}
						}
					}

					if (sentData)
					{
						// Closes the burst opened during the initial fill.
						if (burst)
						{
							sendBurstEnd(outStream, stream);
							burst = false;
						}
					}
					else if (!endReached)
					{
						// Steady state: decide how much media time to send now from elapsed wall
						// time, client buffer and acknowledgements.
						long sendWindow;
						synchronized(this.stream)
						{
							if (cursor.isBreakLoop() || !running)
								break playNode;
							
							// A paused stream writes nothing.
							if (!this.stream.isPlaying())
								break playNode;
							
							int sendBufferTime = 0;
							int lastSendBufferTime = 0;
							synchronized(bufferTimeLock)
							{
								sendBufferTime = getBufferTime();
								int maxBufferTime = client.getMaximumSetBufferTime();
								if (maxBufferTime > 0 && sendBufferTime > maxBufferTime)
									sendBufferTime = maxBufferTime;
								lastSendBufferTime = cursor.getLastSendBufferTime();
								cursor.setLastSendBufferTime(sendBufferTime);
							}
							
							long curTime = System.currentTimeMillis();
							int minWindow = Math.max(windowMin, sendBufferTime);
							
							// A delayed fill or a growing client buffer restarts the send sequence
							// count, which keeps filters off for the next minSeqCountForFilter
							// writes.
							if (cursor.isDelayedFillBuffer() || sendBufferTime > lastSendBufferTime)
								cursor.setSendSeqCount(0);
						
							// The window is elapsed wall time minus media already sent, plus
							// minWindow. For example, 10000 ms after the real start, with 9000 ms
							// of media sent and a minWindow of 3000, the window is 4000 and the
							// lag is 1000.
							long timeAdj = curTime-cursor.getRealStartTime();
							long startTCAdj = cursor.getLastTCAdj()-cursor.getStartTC();
							
							sendWindow = timeAdj-startTCAdj+minWindow;
							long sendLag = sendWindow-minWindow;
							long sendReserve = 0;
							int maxSendBufferTime = 0;
							int curWriteFilter = 7; 
							boolean curAudioFilter = false;
							boolean fixLag = false;
							
							// The reserve is measured only when the client has acknowledged a
							// tracker carrying this stream's key.
							ClientResponseTracker tmpTracker = wl.getLastTracker();
							if (tmpTracker != null)
							{
								PlaylistTracker ackedInfo = (PlaylistTracker)tmpTracker.getInfo(trackingKey);
								if (ackedInfo != null)
								{
									// The largest buffer time among unacknowledged trackers is
									// subtracted from the reserve, so a buffer change in flight
									// does not read as lag.
									maxSendBufferTime = trackerHead.sendBufferTime;
									PlaylistTracker lastTracker = trackerHead.previousTracker;
									PlaylistTracker matchTracker = null;
									int pendingCount = 0;
									// Walking back from the head, the first tracker older than the
									// acknowledged one is cut off, which keeps the chain short.
									// When the acknowledgement predates this node's start, the
									// node's first tracker is remembered and progress is measured
									// against it.
									boolean strictCheck = ackedInfo.sequence < lastTrackerTime;
									// walk back to the last acknowledged tracker and drop the older ones
									while(lastTracker != null)
									{
										if (lastTracker.sendBufferTime > maxSendBufferTime)
											maxSendBufferTime = lastTracker.sendBufferTime;
										if (lastTracker.sequence < ackedInfo.sequence)
										{
											lastTracker.previousTracker = null;
											break;
										}
										else if(strictCheck && lastTracker.sequence == lastTrackerTime)
										{
											matchTracker = lastTracker;
										}
										if (lastTracker.counted)
											pendingCount++;
										lastTracker = lastTracker.previousTracker;
									}

									if(matchTracker != null)
										ackedInfo = matchTracker;
									
									if (ackedInfo.sequence >= lastTrackerTime)
									{
										// The acknowledged tracker's timecode range is
										// interpolated by the fraction of its bytes already sent.
										// For example, firstTC 10000, lastTC 12000 and 500 of 1000
										// bytes sent give 11000.
										long tmpSent = tmpTracker.getSent();
										long tmpSize = tmpTracker.getSize();
										long trackerRangeTC = ackedInfo.lastTC - ackedInfo.firstTC;
										long msgSentTC = ackedInfo.firstTC+((trackerRangeTC * tmpSent) / tmpSize);
										
										// The reserve is how far the newest write runs ahead of
										// the client, minus buffer time and windowTarget. For
										// example, a head lastTC of 20000, a sent point of 11000,
										// a buffer of 3000 and a target of 2000 give 4000.
										sendReserve = trackerHead.lastTC - msgSentTC;
										sendReserve -= maxSendBufferTime;
										sendReserve -= windowTarget;
										
										// Two or more unacknowledged counted trackers, or a
										// reserve above both audio and high video thresholds,
										// trigger lag correction instead of a write.
										if (pendingCount >= 2 || sendReserve > Math.max(audioThreshold, highVideoThreshold))
											fixLag = true;
										
										if (cursor.getSendSeqCount() > 1)
										{
											if (sendReserve > audioThreshold)
												curAudioFilter = true;
											
											// With default thresholds, a reserve of 4000 selects
											// filter 0, 2500 selects 1 and 1500 selects 3; 1000 or
											// less keeps 7.
											if (sendReserve > highVideoThreshold)
												curWriteFilter = 0;
											else if (sendReserve > mediumVideoThreshold)
												curWriteFilter = 1;
											else if (sendReserve > minVideoThreshold)
												curWriteFilter = 3;
										}
									}
								}
							}
							
							// A change in the filter is logged with the reserve and buffer time
							// that caused it.
							if (lastVideoFilter != curWriteFilter)
							{
								WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.subSequence("", 86 + 68) + trackingKey + Base64.subSequence("", -21 - -10) + lastVideoFilter + "" + curWriteFilter + Base64.subSequence("", 102 + 46) + sendReserve + Base64.subSequence("", 344 / 50) + maxSendBufferTime);
							}

							// Fast play, the skip setting or too few send sequences force full
							// frames and all audio.
							if (fastPlay || skipFilterCheck || cursor.getSendSeqCount() < minSeqCountForFilter)
							{
								curWriteFilter = 7;
								curAudioFilter = false;
							}
									
							// aggressive client downscaling
							int receiveVideoFPS = this.stream.getReceiveVideoFPS();
							
							// A receive rate of -2 thins unfiltered video to 3. A rate of -3 thins
							// 7 or 3 to 1 and makes the client wait for a keyframe.
							if (receiveVideoFPS < -1)
							{
								if (receiveVideoFPS == -2 && curWriteFilter == 7)
									curWriteFilter = 3;
								else if (receiveVideoFPS == -3 && (curWriteFilter == 7 || curWriteFilter == 3))
								{
									curWriteFilter = 1;
									cursor.setWaitForKeyFrame(true);
								}
							}
							write_control.setVideoFilter(curWriteFilter);
							write_control.setAudioFilter(curAudioFilter);
							
							// The applied filter is remembered so the next change can be detected.
							lastVideoFilter = curWriteFilter;
							
							sendFilter = write_control.getVideoFilter();
							sendDelay = sendLag;
							sendSeqCount = cursor.getSendSeqCount();
							sendLast = sendWindow;
							
							if (cursor.isBreakLoop() || !running)
								break playNode;

							// Throttled windows are bounded. Far behind means nothing is written
							// now, and a small window is raised to windowTarget. Lag correction
							// moves the start time so the next window begins near zero, and a
							// large window is cut to maxTimecodeWindow.
							if (throttled)
							{
								if (sendWindow < -windowMax)
									break playNode;
								
								if (sendWindow < windowTarget)
									sendWindow = windowTarget;
								
								if (fixLag)
								{
									// Setting the start time to now minus sent media plus
									// minWindow makes later windows measure only wall time that
									// passes from here on, so writes pause until the client
									// catches up.
									cursor.setRealStartTime(curTime - startTCAdj + minWindow);
									break playNode;
								}
								
								if (sendWindow > maxTimecodeWindow)
									sendWindow = maxTimecodeWindow;
							}
							else
							{
								// Unthrottled playback always writes windowTarget past the last
								// timecode.
								sendWindow = windowTarget;
							}
						}
						
						// limit the write to the send window
						long maxTC = cursor.getLastTCAdj() + sendWindow;
						// The write stops one millisecond before endTC when the window passes it,
						// and that counts as reaching the end.
						boolean hitEnd = false;
						if (cursor.getEndTC() >= 0 && maxTC > cursor.getEndTC())
						{
							maxTC = cursor.getEndTC();
							if (maxTC > 0)
								maxTC--;
							hitEnd = true;
						}
						write_control.setMaxTC(maxTC);

						if (!burst)
						{
							sendBurstStart(outStream, stream);
							burst = true;
						}
						long sendInter = mediaReader.writePackets(stream, outStream, rtmpFileInfo, rtmpEvent, rtmpDataOut, cursor, write_control, pl_write_results, writeTotals, fastSettings, generateMetaDataEnd);
						if (burst)
						{
							sendBurstEnd(outStream, stream);
							burst = false;
						}
						
						sendCount +=(int)sendInter;
						// Each steady-state write advances the sequence count that gates the
						// filters.
						cursor.incSendSeqCount();
						
						// Thinned video needs a keyframe before normal frames resume.
						if (write_control.getVideoFilter() != 7)
							cursor.setWaitForKeyFrame(true);
						
						if (cursor.isDelayedFillBuffer())
							cursor.setDelayedFillBuffer(false);
						
						synchronized(this.stream)
						{
							if (cursor.isBreakLoop() || !running)
								break playNode;

							if(hitEnd)
								pl_write_results.setHitEnd(true);
							
							// hit the end before buffer limit
							if (pl_write_results.isHitEnd())
							{
								// If the node's stop was never resolved, the last written timecode
								// becomes its stop, so later offsets use the length actually
								// played.
								if (write_control.getMaxTC() != 0 && !node.isStopTCValid())
								{
									long stopTC = cursor.getLastTC();
									node.setStopTC(stopTC);
								}
								sendCount += finishNode(outStream, node);
							}
						}
					}
				}
			}
		}

		synchronized(this.stream)
		{
			// Always paired with the enterReader at the start, including after each break.
			cursor.leaveReader();
		}
		
		// Debug summary of the filter, window, lag and sequence values used in this call.
		if (sendCount > 0 && logger != null)
		{
			String msg = "" + FileChunk.concat(7 + 59, "") + sendFilter;
			msg += FileChunk.concat(109 + 36, "") + sendLast;
			msg += Base64.subSequence("", -35 - -49) + sendDelay + "" + minVideoThreshold + "" + mediumVideoThreshold + "" + highVideoThreshold + "" + audioThreshold + "";
			msg += Base64.subSequence("", 508 / 168) + sendSeqCount + "" + minSeqCountForFilter + "";
			logger.debug(Base64.subSequence("", 1093 / 178) + sendCount + FileChunk.concat(39 * 33, "") + cursor.getLastTC() + FileChunk.concat(-19 - 53, "") + (cursor.getLastTC() + cursor.getStartTCOffset()));
			logger.debug(msg);
		}
		
		// remember what was written so the send window can be measured once the client acknowledges it
		if(pl_write_results != null && sendCount > 0)
		{
			
			// Only a call that sent bytes adds a tracker. It reuses the start tracker if one was
			// made, and otherwise creates an uncounted one.
			info = getOrCreateTracker(info, false);
			info.packetCount = sendCount;
			info.firstTC = pl_write_results.getFirstTC();
			info.lastTC = pl_write_results.getLastTC();
			info.sendBufferTime = cursor.getLastSendBufferTime();
			
			// The tracker is pushed as the new head and registered with the client's pending
			// tracker under this stream's key. Its acknowledgement later comes back through
			// getLastTracker.
			info.previousTracker = trackerHead;
			trackerHead = info;
			wl.getPendingTracker().putInfo(trackingKey, info);
		}
		
		return sendCount;
	}

	/**
	 * Checks the unacknowledged-tracker limit, maps a playlist-wide position to a node and a local
	 * timecode, and seeks that node's reader. The result is stored on the cursor for the next
	 * play() call. Nothing is written to the client here.
	 */
	private final void seekInternal(long seekPosition, int seekType)
	{
		if (playlist == null)
			return;

		if (playlist.size() <= 0)
			return;
		
		PlaylistNode node= playlist.get(playlistIndex);
		if (node != null)
		{
			synchronized(stream)
			{
				// Seeks and unpauses are refused while more counted trackers than maxTrackers are
				// unacknowledged, so the client is not flooded while it is behind.
				if ((seekType==PlaylistPlayer.SEEKTYPE_SEEK || seekType==PlaylistPlayer.SEEKTYPE_UNPAUSE) && maxTrackers > 0)
				{
					int pendingTrackers = countPendingTrackers(stream);
					if (pendingTrackers > maxTrackers)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence("", 49 + 13) + pendingTrackers + "" + maxTrackers + "", stream, Base64.subSequence("", 21 * 63), "", 500, node.getName());
						return;
					}
				}
				
				long seekRes = seekPosition;
				int plsize = playlist.size(); 
				// With several nodes, cumulative durations pick the node. Positions past the end
				// go to the last node. For example, durations 60000 and 30000 with position 75000
				// select the second node at local 15000.
				if (plsize > 1)
				{
					long startTC = 0;
					long stopTC = 0;
					int newPlSelector = -1;
					for (int i=0; i<plsize; i++)
					{
						PlaylistNode tn = playlist.get(i);
						stopTC = getNodeDuration(tn);
						
						if (seekPosition <= startTC + stopTC || i == plsize-1)
						{
							seekRes = seekRes - startTC;
							newPlSelector = i;
							break;
						}
						
						startTC += stopTC;
					}
					
					// Changing node closes the old reader so the new node's reader is opened
					// below.
					if (playlistIndex != newPlSelector)
					{
						if (mediaReader != null)
							mediaReader.close();
						mediaReader = null;
						playlistIndex = newPlSelector;
						node= playlist.get(playlistIndex);
					}
				}
				
				if (mediaReader == null)
					mediaReader = openReader(node);
				
				if (mediaReader != null)
				{
					if (!mediaReader.isOpen())
					{
						String streamStoragePath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							mediaReader.open(streamStoragePath, node.getName());
							cursor.setStartPlaying(true);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.subSequence("", 13 + 3) + streamStoragePath + "" + node.getName() + Base64.subSequence("", 946 / 172) + e.toString());
							
						}
					}
					
					// Nothing is set when the reader cannot be opened, so the cursor keeps its
					// previous plan.
					if (mediaReader.isOpen())
					{
						long seekReq = 0;
						cursor.setSeeking(true);
						cursor.setInterruptPlay();
						
						// Computing the duration caches the node's startTC, which the next line
						// adds to the local position.
						if (!node.isStartTCValid())
						{
							long tmpduration = getNodeDuration(node);
						}
						
						seekReq = seekRes+node.getStartTC();
						seekRes = seekReq;
						
						// locate the seek spot
						long startTime = System.currentTimeMillis();
						PlaylistSeekResult psr = null;
						IMediaReaderStreamPosition videoStreamPos = null;
						int videoSeekTarget = cursor.getSeekVideoTarget();
						// Unpausing with seek target 1 seeks with video target 1, whatever the
						// configured video target.
						if (cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
							videoSeekTarget = 1;
						psr = mediaReader.seek(seekReq, videoSeekTarget);
						long endTime = System.currentTimeMillis();
						
						if (psr == null)
						{
							seekRes = 0;
							mediaReader.rewind();
						}
						else
						{
							// Same target rules as a fresh start. Target 1 uses the video keyframe
							// when valid, and 3 and 4 keep the video position as the keyframe
							// limit for play().
							switch(cursor.getSeekTarget())
							{
								case 1:
									if (psr.getVideoStreamPos() == null?false:psr.getVideoStreamPos().isValid())
									{
										seekRes = psr.getResultVideoTimecode();
										mediaReader.setStreamPosition(psr.getVideoStreamPos());
										videoStreamPos = psr.getVideoStreamPos();
									}
									else
									{
										seekRes = psr.getResultTimecode();
										mediaReader.setStreamPosition(psr.getStreamPos());
									}
									break;
								case 3:
									seekRes = psr.getResultTimecode();
									videoStreamPos = psr.getVideoStreamPos();
									mediaReader.setStreamPosition(psr.getStreamPos());
									break;
								case 4:
									seekRes = psr.getResultTimecode();
									videoStreamPos = psr.getVideoStreamPos();
									mediaReader.setStreamPosition(psr.getStreamPos());
									break;
							}
						}
					
						// set the cursor
						cursor.setSeekType(seekType);
						// The seek type is recorded both as the current type and in the type list,
						// which play() checks to decide whether to log a new play event.
						cursor.addSeekType(seekType);
						cursor.setSeekReqLocation(seekReq);
						cursor.setSeekResLocation(seekRes);
						cursor.setSeekVideoStreamPos(videoStreamPos);
						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);
						cursor.setStartPlaying(true);
						cursor.setFillBuffer(true);
						
						long endTC = -1;
						if (node.getPlayLen() > 0)
						{
							// A stopTC of -1 means the end has not been resolved yet, so it is
							// sought and cached on the node.
							if (node.getStopTC() == -1)
							{
								endTC = 0;
								if (node.getPlayStart() > 0)
									endTC = Math.round(node.getPlayStart());
								endTC = endTC + Math.round(node.getPlayLen());
								
								PlaylistSeekResult r = mediaReader.seek(endTC, 4);
								if (r != null)
									endTC = r.getResultTimecode();
								node.setStopTC(endTC);
							}
							else
								endTC = node.getStopTC();
						}
						
						cursor.setEndTC(endTC);
						// The offset is recomputed because the seek may have moved to another
						// node.
						cursor.setStartTCOffset(getNodeOffset(playlist, playlistIndex));
						cursor.setSeeking(false);

						long logPlayStart = seekRes;
						WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(919 / 171, ""), new Long(logPlayStart));
						// An unpause logs a resume event and marks a stop event as owed; a seek
						// logs a seek event.
						if (seekType == SEEKTYPE_UNPAUSE)
						{
							stream.setSendPlayStopLogEvent(true);
							putLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.concat(49 * 47, ""), "", 200, node.getName());			
							removeLogNode();
						}
						else
						{
							putLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 48 - -18), "", 200, node.getName());			
							removeLogNode();
						}
					}
				}
			}
		}
	}
	
	public void seek(long seekPosition)
	{
		seekInternal(seekPosition, SEEKTYPE_SEEK);
	}

	public void pauseRaw(int state, long pos)
	{
		
	}
	
	/**
	 * State -1 toggles, pausing only if the stream is playing. State 1 always pauses, and any
	 * other value unpauses. Unpausing resumes through seekInternal at pos with the unpause type;
	 * the lock is re-entered there.
	 */
	public void pause(int state, long pos)
	{
		int SEEKTYPE_TOGGLE = -1;
		
		synchronized(stream)
		{
			boolean doPause = false;
			if (state == SEEKTYPE_TOGGLE)
				doPause = stream.isPlaying();
			else if (state == SEEKTYPE_SEEK)
				doPause = true;

			// The playing flag changes before the notification, so a concurrent play() sees the
			// pause at its next check.
			stream.setIsPlaying(!doPause);
			
			if (doPause)
			{
				PlaylistNode node= playlist.get(playlistIndex);

				// The pause notification and log event use the node name, or the stream name when
				// there is no current node.
				stream.sendPauseNotify(pos, (node == null) ? stream.getName() : node.getName());

				if (node != null)
					putLogNode(node);
				
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 1355 / 206), "", 200, (node == null) ? stream.getName() : node.getName());			

				if (node != null)
					removeLogNode();
			}
			else
			{
				seekInternal(pos, SEEKTYPE_UNPAUSE);
			}
		}
	}

	/**
	 * Returns whether the playlist has at least one node to play.
	 */
	public boolean play()
	{
		return playlist.size() > 0;
	}

	public void setBufferTime(int bufferTime)
	{
		synchronized(bufferTimeLock)
		{
			this.bufferTime = bufferTime;
		}
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	/**
	 * Returns the stored buffer time read under bufferTimeLock.
	 */
	public int getBufferTime(boolean compact)
	{
		int bf = 0;
		synchronized(bufferTimeLock)
		{
			bf = bufferTime;
		}
		return bf;
	}

	/**
	 * Sets the cursor's interrupt under the stream lock. play() reads it through isBreakLoop at
	 * its checkpoints.
	 */
	public void interruptPlay()
	{
		synchronized(stream)
		{
			cursor.setInterruptPlay();
		}
	}

	/**
	 * Marks a fresh start of the current node. It also refreshes the throttled setting from the
	 * stream's player, so each start follows the player's current mode.
	 */
	public void startPlay()
	{
		synchronized(stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			throttled = ((MediaStreamFilePlay)(Object)stream.getPlayer()).isThrottled();
		}
	}

	public void switchPlay()
	{
	}
	
	/**
	 * Returns the current node's duration in seconds, opening its reader if needed. The result is
	 * 0 when the open fails or when playback has been stopped.
	 */
	public double length()
	{
		double r = 0;
		PlaylistNode node= playlist.get(playlistIndex);
		if (node != null)
		{
			if (mediaReader == null)
				mediaReader = openReader(node);
			
			if (mediaReader != null)
			{
				if (!mediaReader.isOpen())
				{
					synchronized(this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							return r;
						String streamStoragePath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							mediaReader.open(streamStoragePath, node.getName());
						}
						catch(Exception e)
						{
						} 
					}
				}
				if (mediaReader.isOpen())
				{
					this.stream.getStreams().getAppInstance().getStreamStoragePath();
					r = mediaReader.getDuration()/1000.0;
				}
			}
		}
		return r;
	}
	
	/**
	 * Returns the reader's reported length for the current node, opening it if needed, and 0 when
	 * it cannot be opened or playback is stopped.
	 */
	public long size()
	{
		long r = 0;
		PlaylistNode node= playlist.get(playlistIndex);
		if (node != null)
		{
			if (mediaReader == null)
				mediaReader = openReader(node);
			
			if (mediaReader != null)
			{
				if (!mediaReader.isOpen())
				{
					synchronized(stream)
					{
						if (cursor.isBreakLoop() || !running)
							return r;
						String streamStoragePath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							mediaReader.open(streamStoragePath, node.getName());
						}
						catch(Exception e)
						{
						} 
					}
				}
				if (mediaReader.isOpen())
				{
					stream.getStreams().getAppInstance().getStreamStoragePath();
					r = mediaReader.getLength();
				}
			}
		}
		return r;
	}
	

	/**
	 * Fills the global log values from the node placed by putLogNode, or from the current node
	 * when none is placed. These include path, extension, length, duration in seconds and names. A
	 * query string is added to the full stream name when present; otherwise its log values are
	 * removed.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getLogNode();
		if (node == null)
			node= playlist.get(playlistIndex);
		
		if (node != null)
		{
			if (mediaReader == null)
				mediaReader = openReader(node);
			if (mediaReader != null)
			{
				if (!mediaReader.isOpen())
				{
					synchronized(this.stream)
					{
						if (cursor.isBreakLoop() || !running)
							return;
						
						String streamStoragePath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try 
						{
							mediaReader.open(streamStoragePath, node.getName());
						}
						catch(Exception e)
						{} 
					}
				}

				if (mediaReader.isOpen())
				{
					this.stream.getStreams().getAppInstance().getStreamStoragePath();

					WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(78 + 7, ""), mediaReader.getPath());
					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 571 / 181), mediaReader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(-54 - -21, ""), new Long(mediaReader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(763 / 117, ""), new Double(mediaReader.getDuration()/1000.0));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(96 - 69, ""), node.getName());
					
					if (WMSLoggerFactory.getGlobalLogValue(Base64.subSequence("", -11 - -30)) != null)
						WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(61 * 5, ""), WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(-24 - -29, ""), node.getName());
					
					if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.concat(12 - 18, "")))
						WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(55 * 39, ""),new Long(cursor.getLastTC()));
					
					String fullStreamName = stream.getClient().getUri();
					fullStreamName+=""+node.getName();
					fullStreamName+=""+mediaReader.getMediaExtension();
					
					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 59 * 13), fullStreamName);
					
					String queryStr = node.getQueryStr();
					if (queryStr.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(1037 / 164, ""), queryStr);
						WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 65 + 57), queryStr);
						fullStreamName+=""+queryStr;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 3 * 7));
						WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", -57 - 23));
					}
					WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(-17 - 8, ""), fullStreamName);
				}
			}
		}
	}
	
	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}
	
	/**
	 * Closes any reader still held when the player is collected. Errors from closing are ignored
	 * so that super.finalize still runs.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			
			mediaReader = null;
		}
		catch (Exception e) {}
		super.finalize();
	}
}
