/*
 * Watches a media stream's play-packet list and turns it into one health state code on each
 * monitor() call. Each pass walks only the packets added since the previous pass, found from
 * lastSeq and the last packet's sequence number, and records per-type timecodes and the pass time
 * at which each type was last seen. From these it checks the stream start and stall timeouts, then
 * the video and audio start and stall timeouts, then timecode jumps per type and audio/video
 * drift. One lock object guards the per-pass state, counters and settings, and the getters,
 * setters, reset and the packet walk all share it. init supplies the stream and close clears it,
 * after which passes find no packets.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public class MediaStreamMonitor
{
    /**
     * When true, every monitor pass logs a detail line; init sets it only from the logger's debug
     * level and never sets it back to false.
     */
    public boolean debugLog = false;

    /**
     * Stream is ok
     */
    public static final int MONITORSTATE_HEALTHY = 0;

    /**
     * Stream has not started
     */
    public static final int MONITORSTATE_NOTSTARTED = 1;

    /**
     * Time between first monitor pass and first packet has exceeded streamMonitorStreamStartTimeout
     */
    public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;

    /**
     * Time since last new packet received has exceeded streamMonitorStreamTimeout
     */
    public static final int MONITORSTATE_STREAMTIMEOUT = 3;

    /**
     * One or more video packets are out of the negTolerance
     */
    public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;

    /**
     * One or more video packets are out of the posTolerance
     */
    public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;

    /**
     * One or more audio packets are out of the negTolerance
     */
    public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;

    /**
     * One or more audio packets are out of the posTolerance
     */
    public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;

    /**
     * One or more data packets are out of the negTolerance
     */
    public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;

    /**
     * One or more data packets are out of the posTolerance
     */
    public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;

    /**
     * AV Sync is out of tolerance
     */
    public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
    
    /**
     * No video packet received within streamMonitorVideoStartTimeout
     */
    public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;

    /**
     * Time since last video packet has exceeded streamMonitorVideoTimeout
     */
    public static final int MONITORSTATE_VIDEOTIMEOUT = 12;

    /**
     * No audio packet received within streamMonitorAudioStartTimeout
     */
    public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;

    /**
     * Time since last audio packet has exceeded streamMonitorAudioTimeout
     */
    public static final int MONITORSTATE_AUDIOTIMEOUT = 14;

    /**
     * Returned by getLock, so callers can hold it across several getter or setter calls and see
     * one consistent snapshot.
     */
    protected Object lock = new Object();
    
    /**
     * Null before init and after close; monitor then finds no packets, so only the timeout checks
     * can change the state.
     */
    protected IMediaStream stream = null;
    
    /**
     * Starts as NOTSTARTED and moves to HEALTHY only once packets appear with no condition raised.
     * Any other state is kept on later quiet passes until a different condition is raised or reset
     * is called.
     */
    protected int healthState = MONITORSTATE_NOTSTARTED;
    
    /**
     * Sequence number of the last packet examined; -1 makes the next pass walk the whole list from
     * index 0.
     */
    protected long lastSeq = -1;
    /**
     * Last absolute timecode seen for each content type, or -1 if none yet; the next packet of
     * that type is measured against it.
     */
    protected long lastVideoTC = -1;
    protected long lastAudioTC = -1;
    protected long lastDataTC = -1;
    /**
     * Wall-clock time of the pass in which each type was last seen, not the packet's own arrival
     * time; used for the per-type stall timeouts.
     */
    protected long lastVideoRT = -1;
    protected long lastAudioRT = -1;
    protected long lastDataRT = -1;
    /**
     * Time of the last pass that found new packets; the stream timeout is measured from here.
     */
    protected long lastNewPacketsRT = -1;

    /**
     * Time of the first pass since construction or reset; the stream, video and audio start
     * timeouts are measured from it.
     */
    protected long firstMonitorTC = -1;
    /**
     * Time of the previous pass; it only feeds the elapsed figure in the debug line.
     */
    protected long lastMonitorTC = -1;

    protected boolean isStreamStarted = false;
    
    /**
     * Cumulative breach counts since construction or reset; they grow even when the matching
     * enable flag is off.
     */
    protected int audioOutOfToleranceCount = 0;
    protected int videoOutOfToleranceCount = 0;
    protected int dataOutOfToleranceCount = 0;
    protected int avSyncOutOfToleranceCount = 0;

    // Milliseconds from first monitor pass to first packet
    protected int streamMonitorStreamStartTimeout = 20000;

    // Milliseconds without new packets before the stream times out
    protected int streamMonitorStreamTimeout = 12000;
    
	/**
	 * A value of 0, the default, turns off the video start and stall checks, because each is
	 * tested only when greater than zero.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	
	/**
	 * As with video, 0 turns off the audio start and stall checks.
	 */
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
    
    /**
     * The enable flag only decides whether a breach changes the health state. Both limits are
     * always applied to the counters. Example with the defaults: last video timecode 1000, next
     * 4500 gives +3500 > 3000, a positive breach; a next value of 400 gives -600 < -500, a
     * negative breach.
     */
    protected boolean streamMonitorVideoTCToleranceEnable = false;
    protected int streamMonitorVideoTCPosTolerance = 3000;
    protected int streamMonitorVideoTCNegTolerance = -500;

    protected boolean streamMonitorAudioTCToleranceEnable = false;
    protected int streamMonitorAudioTCPosTolerance = 3000;
    protected int streamMonitorAudioTCNegTolerance = -500;

    protected boolean streamMonitorDataTCToleranceEnable = false;
    protected int streamMonitorDataTCPosTolerance = 3000;
    protected int streamMonitorDataTCNegTolerance = -500;

    /**
     * Compared against the absolute gap between the latest video and latest audio timecodes.
     */
    protected boolean streamMonitorAVSyncToleranceEnable = false;
    protected int streamMonitorAVSyncTolerance = 1500;
	
	/**
	 * Sets the stream and the debug flag without taking the lock; call it before the first monitor
	 * pass.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
        if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
        	debugLog = true;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Later passes see no stream, so they find no packets and can raise only the timeout states.
	 */
	public void close()
	{
		stream = null;
	}

	/**
	 * Forgets per-type continuity and the read position but keeps counters, firstMonitorTC and
	 * isStreamStarted. Used by reset and when the packet list has moved on past lastSeq.
	 */
	private final void resetLastValues()
	{
        lastSeq = -1;
        lastVideoTC = -1;
        lastAudioTC = -1;
        lastDataTC = -1;
        lastVideoRT = -1;
        lastAudioRT = -1;
        lastDataRT = -1;
        lastNewPacketsRT = -1;
	}

	/**
	 * Returns the monitor to its initial state so the next pass acts like the first, and the start
	 * timeouts are measured again from that pass. Settings and the stream are left as they are.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(Base64.subSequence("", 11 - 55) + getStreamContext() + "");

		synchronized(lock)
		{
	        healthState = MONITORSTATE_NOTSTARTED;
	        
			resetLastValues();

	        firstMonitorTC = -1;
	        lastMonitorTC = -1;

	        isStreamStarted = false;

	        audioOutOfToleranceCount = 0;
	        videoOutOfToleranceCount = 0;
	        dataOutOfToleranceCount = 0;
	        avSyncOutOfToleranceCount = 0;
		}
	}

	/**
	 * Returns the stream's context string, or a fixed string when the stream is null, so log lines
	 * can be built after close.
	 */
	private final String getStreamContext()
	{
		return stream == null ? Base64.subSequence("", 1172 / 198) : stream.getContextStr();
	}
	
	/**
	 * Runs one pass: it reads new packets, updates tracking, picks a state and optionally logs.
	 * Any exception is caught and logged, so one failed pass does not propagate to the caller.
	 */
	public void monitor()
	{
		try
		{
			long currentTimeMillis = System.currentTimeMillis();
			long elapsedTimeMS = 0;
			// Elapsed time stays 0 on the first pass, when there is no previous pass time.
			if (lastMonitorTC > 0)
				elapsedTimeMS = currentTimeMillis - lastMonitorTC;			
			lastMonitorTC = currentTimeMillis;
	
			// Only the first pass sets this, anchoring all start timeouts.
			if (firstMonitorTC < 0)
				firstMonitorTC = currentTimeMillis;
			
			// -1 means no condition has been raised yet in this pass; each later check runs only
			// while it is still negative.
			int newHealthState = -1;
	        long firstSeq = -1;
	        long currentSeq = -1;
	    	boolean hasPackets = false;
	    	boolean hasNewPackets = false;
	    	boolean audioOutOfPosTolerance = false;
	    	boolean videoOutOfPosTolerance = false;
	    	boolean dataOutOfPosTolerance = false;
	    	boolean avSyncOutOfTolerance = false;
	    	boolean audioOutOfNegTolerance = false;
	    	boolean videoOutOfNegTolerance = false;
	    	boolean dataOutOfNegTolerance = false;
	        long audioTCDiff = 0;
	        long videoTCDiff = 0;
	        long dataTCDiff = 0;
	
	        int newCount = 0;
            int videoCount = 0;
            int audioCount = 0;
            int dataCount = 0;

            // The walk and the state decision run under the lock, so setters cannot change limits
            // part way through a pass.
            synchronized(lock)
	    	{
	    		if (stream != null)
	    		{
	    			List<AMFPacket> monPlayPacketCache = stream.getPlayPackets();
	    			if (monPlayPacketCache != null)
	    			{
	    		        int playCount = monPlayPacketCache.size();
	    		        // An empty or missing list leaves hasPackets false, which blocks the start
	    		        // of the stream and lets only timeouts apply.
	    		        if (playCount > 0)
	    		        {
		    		        hasPackets = true;
	    		        	AMFPacket lastAMFPacket = monPlayPacketCache.get(playCount - 1);
	    		        	// index of the first packet not seen in the previous pass
	    		        	int firstIndex = lastSeq < 0 ? 0 : (int)(playCount - (lastAMFPacket.getSeq() - lastSeq));
	    		                    		        	
	    			        // Example: 10 packets whose last sequence is 110, with lastSeq 105,
	    			        // gives 10 - 5 = 5, so indexes 5 to 9 hold 106 to 110. If nothing is
	    			        // new, the index equals playCount and the loop does nothing. With
	    			        // lastSeq 90 the result is 10 - 20 = -10. More packets left the list
	    			        // than it holds, so per-type state is cleared to avoid measuring
	    			        // deltas across unseen packets, and the walk restarts at 0.
	    			        if (firstIndex < 0)
	    			        {
	    			        	resetLastValues();
	    			        	firstIndex = 0;
	    			        }
	
	    			        for(int i = firstIndex; i < playCount; i++)
	    			        {
	    			            AMFPacket amfPacket = monPlayPacketCache.get(i);
	
	    			        	// Updated for each packet, so the next pass starts after the last
	    			        	// one handled here.
	    			        	lastSeq = amfPacket.getSeq();
	
	    			            newCount++;
	    			            int type = amfPacket.getType();
	    			            long currentTimecode = amfPacket.getAbsTimecode();

	    			            // firstSeq and currentSeq only appear in the debug line.
	    			            if (firstSeq < 0)
	    			            	firstSeq = lastSeq;
	    			            currentSeq = lastSeq;
	
	    			            switch (type)
	    			            {
		    			            case IVHost.CONTENTTYPE_VIDEO: // video
		    	            			// The first video packet has no predecessor, so no delta
		    	            			// is checked. The tests are strict, so a delta exactly
		    	            			// equal to a limit passes. If several breaches occur,
		    	            			// videoTCDiff keeps the last one.
		    	            			if (lastVideoTC >= 0)
		    	            			{
		    	            				if (currentTimecode - lastVideoTC > streamMonitorVideoTCPosTolerance)
		    	            				{
		    	            					videoOutOfPosTolerance = true;
		    	            					videoTCDiff = currentTimecode - lastVideoTC;
		    	            					videoOutOfToleranceCount++;
		    	            				}
		    	            				else if (currentTimecode - lastVideoTC < streamMonitorVideoTCNegTolerance)
		    	            				{
		    	            					videoOutOfNegTolerance = true;
		    	            					videoTCDiff = currentTimecode - lastVideoTC;
		    	            					videoOutOfToleranceCount++;    	            					
		    	            				}
		    	            			}
		    	            			// Stored even after a breach, so the next delta is
		    	            			// measured from the jumped value and a single jump counts
		    	            			// once. Example: 1000, 5000, 5040 counts one breach.
		    	            			lastVideoTC = currentTimecode;
		    	            			lastVideoRT = currentTimeMillis;
		    	            			videoCount++;
		    	            			break;
		    	            			
		    	            		case IVHost.CONTENTTYPE_AUDIO: // audio
		    	            			// Audio uses the same delta rules as video, with its own
		    	            			// limits and counter.
		    	            			if (lastAudioTC >= 0)
		    	            			{
		    	            				if (currentTimecode - lastAudioTC > streamMonitorAudioTCPosTolerance)
		    	            				{
		    	            					audioOutOfPosTolerance = true;
		    	            					audioTCDiff = currentTimecode - lastAudioTC;
		    	            					audioOutOfToleranceCount++;
		    	            				}
		    	            				else if (currentTimecode - lastAudioTC < streamMonitorAudioTCNegTolerance)
		    	            				{
		    	            					audioOutOfNegTolerance = true;
		    	            					audioTCDiff = currentTimecode - lastAudioTC;
		    	            					audioOutOfToleranceCount++;    	            					
		    	            				}
		    	            			}
		    	            			lastAudioTC = currentTimecode;
		    	            			lastAudioRT = currentTimeMillis;
		    	            			audioCount++;
		    	            			break;
	
		    	            		// Both data content types share one set of data timecodes,
		    	            		// limits and counter.
		    	            		case IVHost.CONTENTTYPE_DATA3: // data
		    	            		case IVHost.CONTENTTYPE_DATA:
		    	            			if (lastDataTC >= 0)
		    	            			{
		    	            				if (currentTimecode - lastDataTC > streamMonitorDataTCPosTolerance)
		    	            				{
		    	            					dataOutOfPosTolerance = true;
		    	            					dataTCDiff = currentTimecode - lastDataTC;
		    	            					dataOutOfToleranceCount++;
		    	            				}
		    	            				else if (currentTimecode - lastDataTC < streamMonitorDataTCNegTolerance)
		    	            				{
		    	            					dataOutOfNegTolerance = true;
		    	            					dataTCDiff = currentTimecode - lastDataTC;
		    	            					dataOutOfToleranceCount++;    	            					
		    	            				}
		    	            			}
		    	            			lastDataTC = currentTimecode;
		    	            			lastDataRT = currentTimeMillis;
		    	            			dataCount++;
		    	            			break;
	        	            		// Other packet types still count in newCount and advance
	        	            		// lastSeq, but they keep no per-type state.
	        	            		default:
	        	            			break;
	    			            }
	    			            
	    			            // Checked after every audio or video packet once both have been
	    			            // seen. Persistent drift counts once per such packet: four packets
	    			            // while the gap exceeds the limit add four.
	    			            if (lastVideoTC >= 0 && lastAudioTC >= 0)
	    			            {
	    			            	if (type == IVHost.CONTENTTYPE_VIDEO || type == IVHost.CONTENTTYPE_AUDIO)
	    			            	{
	    			            		if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
	    			            		{
	    			            			avSyncOutOfTolerance = true;
	    			            			avSyncOutOfToleranceCount++;
	    			            		}
	    			            	}
	    			            }
	    			        }
	    			        
	    			        hasNewPackets = newCount > 0;
	    		        }
	    			}   		
	    		}
		        
		        // Any packet in the list, even one from before, marks the stream started, and only
		        // reset clears that. Example with the default 20000: first pass at t=0 and no
		        // packets at t=20001 gives STREAMSTARTUPTIMEOUT. A value of 0 or less turns this
		        // off.
		        if (!isStreamStarted)
		        {
		        	if (hasPackets)
		        		isStreamStarted = true;
		        	else if (currentTimeMillis - firstMonitorTC > this.streamMonitorStreamStartTimeout && this.streamMonitorStreamStartTimeout > 0)
		        		newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
		        }
		            	
		        if (isStreamStarted)
		        {
			        if (newHealthState < 0)
			        {
			        	// Example with the default 12000: if new packets were last seen at t=5000,
			        	// a pass at t=17001 with none raises STREAMTIMEOUT. A value of 0 or less
			        	// turns this off.
			        	if (hasNewPackets)
			        	{
			        		lastNewPacketsRT = currentTimeMillis;
			        	}
			        	else if (currentTimeMillis - lastNewPacketsRT > this.streamMonitorStreamTimeout && this.streamMonitorStreamTimeout > 0)
			        	{
			        		newHealthState = MONITORSTATE_STREAMTIMEOUT;
			        	}
	    	        			        	
	    	            if (newHealthState < 0)
	    	            {
	    	            	// If no video has ever been seen, the start timeout counts from the
	    	            	// first pass. Otherwise, on a pass with no video, the stall timeout
	    	            	// counts from the pass when video was last seen. A pass that has video
	    	            	// skips both checks.
	    	            	if (lastVideoTC < 0)
	    	            	{
	    	            		if (this.streamMonitorVideoStartTimeout > 0 && currentTimeMillis - firstMonitorTC > this.streamMonitorVideoStartTimeout)
	    	            			newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
	    	            	}
	    	            	else if (videoCount <= 0)
	    	            	{
	    	            		if (this.streamMonitorVideoTimeout > 0 && currentTimeMillis - lastVideoRT > this.streamMonitorVideoTimeout)
	    	            			newHealthState = MONITORSTATE_VIDEOTIMEOUT;
	    	            	}
	    	            	
			 				if (newHealthState < 0)
						 	{	            		
	    	            		// Reached only if no video timeout was raised, and it uses the
	    	            		// same start and stall logic for audio.
	    	            		if (lastAudioTC < 0)
	    	            		{
	    	            			if (this.streamMonitorAudioStartTimeout > 0 && currentTimeMillis - firstMonitorTC > this.streamMonitorAudioStartTimeout)
	    	            				newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
	    	            		}
	    	            		else if (audioCount <= 0)
	    	            		{
	    	            			if (this.streamMonitorAudioTimeout > 0 && currentTimeMillis - lastAudioRT > this.streamMonitorAudioTimeout)
	    	            				newHealthState = MONITORSTATE_AUDIOTIMEOUT;
	    	            		}
	
								// These blocks run in the order video, audio, data, AV sync, and
								// each can overwrite the one before. AV sync therefore wins over
								// data, data over audio, and audio over video. Within one type, a
								// negative breach wins over a positive one in the same pass.
								if (newHealthState < 0)
								{
	    	            			if (streamMonitorVideoTCToleranceEnable)
	    	            			{
	    	            				if (videoOutOfNegTolerance)
	    	            					newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
	    	            				else if (videoOutOfPosTolerance)
	    	            					newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
	    	            			}
	    	            			
	    	            			if (streamMonitorAudioTCToleranceEnable)
	    	            			{
	    	            				if (audioOutOfNegTolerance)
	    	            					newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
	    	            				else if (audioOutOfPosTolerance)
	    	            					newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
	    	            			}
	
	    	            			if (streamMonitorDataTCToleranceEnable)
	    	            			{
	    	            				if (dataOutOfNegTolerance)
	    	            					newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
	    	            				else if (dataOutOfPosTolerance)
	    	            					newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
	    	            			}
	
	    	            			if (streamMonitorAVSyncToleranceEnable)
	    	            			{
	    	            				if (avSyncOutOfTolerance)
	    	            					newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
	    	            			}
								}
						 	}
	    	            }
			        }
		        }
		        
		        // A raised state replaces the current one. Otherwise only NOTSTARTED advances, to
		        // HEALTHY, so an earlier timeout or tolerance state stays even after packets flow
		        // normally again.
		        if (newHealthState >= 0)
		        	healthState = newHealthState;
		        else if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
		        	healthState = MONITORSTATE_HEALTHY;
		        
		        // Each append adds one group of values: context, elapsed time, sequence range,
		        // state, per-type packet counts, then counter, flag and last delta for audio,
		        // video and data, and finally the AV sync counter and flag.
		        if (debugLog)
		        {
		        	StringBuffer msg = new StringBuffer();
		        	msg.append(Base64.subSequence("", 127 - 105) + getStreamContext() + Base64.subSequence("", 43 * 43));  
		        	msg.append(Base64.subSequence("", 25 - 34) + elapsedTimeMS);  
		        	msg.append(Base64.subSequence("", -21 - -35) + firstSeq + "" + currentSeq + "" + lastSeq);  
		        	msg.append(FileChunk.concat(1037 / 209, "") + healthState);  
		        	msg.append(FileChunk.concat(-65 - -12, "") + newCount + "" + audioCount + "" + videoCount + "" + dataCount);  
		        	msg.append(FileChunk.concat(39 * 51, "") + audioOutOfToleranceCount + "" + streamMonitorAudioTCToleranceEnable + "" + audioTCDiff);
		        	msg.append(FileChunk.concat(5 * 45, "") + videoOutOfToleranceCount + "" + streamMonitorVideoTCToleranceEnable + "" + videoTCDiff);
		        	msg.append(FileChunk.concat(-31 - -45, "") + dataOutOfToleranceCount + "" + streamMonitorDataTCToleranceEnable + "" + dataTCDiff);  	
		        	msg.append(FileChunk.concat(49 + 75, "") + avSyncOutOfToleranceCount + "" + streamMonitorAVSyncToleranceEnable);  	
		        	WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(msg.toString());  	        	
		        }
	    	}
		}
		catch(Exception e) 
		{
			// The lock is released as the exception leaves the block. Any fields already updated
			// in the failed pass, such as lastSeq, stay as they are.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(FileChunk.concat(39 * 25, "") + e.toString());
	    }

	}
	
	public int getHealthState()
	{
		synchronized(lock)
		{
			return healthState;
		}
	}

	/**
	 * Maps each state code to a display name. Codes with no case keep the name assigned before the
	 * switch.
	 */
	public static String healthStateToName(int healthState)
	{
		String name = Base64.subSequence("", 911 / 233);
		switch(healthState)
		{
			case MediaStreamMonitor.MONITORSTATE_HEALTHY:
				name = Base64.subSequence("", -21 - -54);
				break;
			case MediaStreamMonitor.MONITORSTATE_NOTSTARTED:
				name = FileChunk.concat(13 + 32, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_STREAMSTARTUPTIMEOUT:
				name = Base64.subSequence("", 765 / 219);
				break;
			case MediaStreamMonitor.MONITORSTATE_STREAMTIMEOUT:
				name = Base64.subSequence("", 31 - 49);
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				name = Base64.subSequence("", 864 / 148);
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				name = FileChunk.concat(51 + 5, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				name = FileChunk.concat(125 - 113, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				name = FileChunk.concat(-35 - -10, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				name = Base64.subSequence("", 10 - -43);
				break;
			case MediaStreamMonitor.MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				name = FileChunk.concat(27 * 63, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				name = Base64.subSequence("", 27 * 55);
				break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				name = FileChunk.concat(97 + 65, "");
				break;
			case MONITORSTATE_VIDEOTIMEOUT:
				name = Base64.subSequence("", 395 / 107);
				break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				name = Base64.subSequence("", 49 - -18);
				break;
			case MONITORSTATE_AUDIOTIMEOUT:
				name = FileChunk.concat(75 + 98, "");
				break;
			default:
				break;
		}
		return name;
	}
	/**
	 * Setters store values as given, with no range check. For the stream start and stream
	 * timeouts, 0 or a negative value turns the check off.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}
	public void setStreamMonitorStreamStartTimeout(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorStreamStartTimeout = timeout;
		}
	}
	public int getStreamMonitorStreamTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	}
	public void setStreamMonitorStreamTimeout(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorStreamTimeout = timeout;
		}
	}
	
	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}
	/**
	 * Turning this on only affects the health state; the counters and limits apply either way.
	 */
	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}
	/**
	 * Compared with the delta between consecutive video timecodes, which must be strictly greater
	 * to breach.
	 */
	public void setStreamMonitorVideoTCPosTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorVideoTCPosTolerance = timeout;
		}
	}
	
	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}
	/**
	 * Compared with the same delta, which must be strictly less to breach; the default is
	 * negative, so small backward steps pass.
	 */
	public void setStreamMonitorVideoTCNegTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorVideoTCNegTolerance = timeout;
		}
	}
	
	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}
	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}
	public void setStreamMonitorAudioTCPosTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorAudioTCPosTolerance = timeout;
		}
	}
	
	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}
	public void setStreamMonitorAudioTCNegTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorAudioTCNegTolerance = timeout;
		}
	}
	
	
	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}
	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}
	public void setStreamMonitorDataTCPosTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorDataTCPosTolerance = timeout;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}
	public void setStreamMonitorDataTCNegTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorDataTCNegTolerance = timeout;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}
	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}
	
	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}
	public void setStreamMonitorAVSyncTolerance(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorAVSyncTolerance = timeout;
		}
	}
	
	/**
	 * -1 until the first pass after construction or reset.
	 */
	public long getFirstMonitorTC()
	{
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}

	/**
	 * Cumulative since construction or reset, and not cleared by any pass.
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Swaps the stream under the lock but keeps lastSeq and the other tracking values, so the next
	 * pass works out its start index against the new stream's sequence numbers.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	/**
	 * 0 turns off the video start check, which otherwise fires once this much time passes after
	 * the first pass with no video seen.
	 */
	public void setStreamMonitorVideoStartTimeout(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorVideoStartTimeout = timeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	/**
	 * 0 turns off the video stall check, measured from the pass in which video was last seen.
	 */
	public void setStreamMonitorVideoTimeout(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorVideoTimeout = timeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	/**
	 * 0 turns off the audio start check, measured from the first pass.
	 */
	public void setStreamMonitorAudioStartTimeout(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorAudioStartTimeout = timeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	/**
	 * 0 turns off the audio stall check, measured from the pass in which audio was last seen.
	 */
	public void setStreamMonitorAudioTimeout(int timeout)
	{
		synchronized(lock)
		{
			streamMonitorAudioTimeout = timeout;
		}
	}
}
