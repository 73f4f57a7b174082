/*
 * Parses incoming RTCP compound packets for one RTP track and keeps the mapping from RTP
 * timestamps to wall-clock milliseconds used for audio/video sync. handleRTCPPacket walks each
 * sub-packet in turn. A sender report supplies an NTP time and RTP timestamp pair for
 * setTimeSyncValues, and SDES chunks become key/value maps passed to the registered listeners. A
 * receiver report may then be sent back. Depacketizers call isTimeSyncReady before
 * convertTimeSyncTimecode, because the conversion relies on the stored sync values. Readiness can
 * also come from non-SR sync methods or from a wait timeout.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;
	
	private long syncTime = -1;							// in milliseconds
	private long syncTimecode = -1;						// in timescale units
	private long timecodeOffset = -1;					// in milliseconds
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	
	/**
	 * Wall-clock time when isTimeSyncReady first found no sync point; it stays -1 until then and
	 * is used to time out the wait for a sender report.
	 */
	private long syncWaitStart = -1;
	/**
	 * Smallest timecode seen by isTimeSyncReady; sync methods 2 and 3 start from it.
	 */
	private long firstTimecode = -1;
	
	private long lastReceivedTime = -1;
	private long lastSentTime = -1;
	
	private RTPTrack	track = null;
	
	/**
	 * Holds the 32-bit RTP timestamp from sender reports; its get() value is what
	 * setTimeSyncValues receives.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);
	
	/**
	 * Set to false after the first response is logged, so only one info line is written per
	 * handler.
	 */
	private boolean logRTCPInfo = true;
	private boolean sendRTCPRR = false;
	private boolean receiverReportDisabled = false;
	private IRTPDePacketizer depacketizer = null;
	
	private boolean warnTimescale = true;
	/**
	 * SSRC this handler puts in every response it sends, drawn at construction from a Random
	 * seeded with the current time.
	 */
	private long		ssrc = 0;
	
	public RTCPHandler(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
		this.ssrc = (new Random(System.currentTimeMillis())).nextLong();
	}
	
	private final void sendRTCPResponse(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length, long packetTime)
	{
		try
		{
			// The sender's SSRC from the incoming packet is read only for the log line.
			long ssrc = 0;
			if(length>=8)
				ssrc = BufferUtils.byteArrayToLong(data, offset+4, 4);
			//1b ver, 1b ptyp, 2b packet length, #bytes=(packetlength+1)*4

			RTPPort rtcpPort = track.getRTCPPort();

			byte[] rtcpBuf = new byte[32];

			// 0x80 is version 2 with zero report blocks, and type 201 is a receiver report. A
			// length of 1 means (1+1)*4 = 8 bytes: the header plus this handler's SSRC.
			rtcpBuf[0] = (byte)0x80;						//b0(1b)=ver, b1(1b)=ptyp, b2-3(2b)=packet length, #bytes=(packetlength+1)*4
			rtcpBuf[1] = (byte)201;
			rtcpBuf[2] = 0;	//length
			rtcpBuf[3] = 1;	//length
			BufferUtils.longToByteArray(this.ssrc, rtcpBuf, 4, 4);

			int bufLen = 8;

			boolean hasRR = false;
			if(!this.receiverReportDisabled)
			{
				RTPReceiverReportHandler receiverReportHandler = (depacketizer!=null)?this.depacketizer.getReceiverReportHandler():null;
				if(receiverReportHandler!=null)
					hasRR = receiverReportHandler.fillInRTCP(rtcpBuf, bufLen, packetTime);
			}
			
			if(hasRR)
			{
				// With one report block the count becomes 1 and the length 7, which is (7+1)*4 =
				// 32 bytes, matching bufLen 8+24.
				rtcpBuf[0] = (byte)0x81;
				rtcpBuf[1] = (byte)201;
				rtcpBuf[2] = 0;	//length
				rtcpBuf[3] = 7;	//length
				bufLen += 24;
			}
			
			if(this.logRTCPInfo)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(Base64.subSequence("", -57 - -53)+ssrc + ""+(rtcpPort==null?0:rtcpPort.getInPort()) + ""+socketAddress + "");
				this.logRTCPInfo = false;
			}

			if(rtcpPort!=null)				
				rtcpPort.sendResponse(rtcpBuf, 0, bufLen, socketAddress);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(Base64.subSequence("", 795 / 176)+e.toString());
			e.printStackTrace();
		}
	}
	
	public synchronized void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		long packetTime = -1;
		// On the first packet the handler captures the track and decides whether to answer.
		// Answering is on by default, off for a multicast RTP port, and the depacketizer's
		// properties can override both this and the report-disable flag.
		if (this.track == null)
		{
			this.track = track;
			this.sendRTCPRR = true;
			if (track.getRTPPort() != null && track.getRTPPort().isMulticast())
            {
			    this.sendRTCPRR = false;
	        }
			if(depacketizer!=null)
			{
				WMSProperties props = depacketizer.getProperties();
				this.sendRTCPRR = props.getPropertyBoolean(Base64.subSequence("", -64 - 36), this.sendRTCPRR);
				this.receiverReportDisabled = props.getPropertyBoolean(Base64.subSequence("", 83 + 102), this.receiverReportDisabled);
			}
		}
		try
		{
			track.getRTPStream().touch();
			int ptr = 0;
	
			int rtcpType = 0;
			int packetLengthWords = 0;
			int packetLengthBytes = 0; 
	
			long syncSourceIdentifier = 0;
			int itemCount = 0;
	
			do
			{

				// Each sub-packet needs its 4-byte header; fewer remaining bytes ends parsing.
				if (length-ptr < 4)
					break;
				itemCount = (data[(offset+ptr)+0] & 0x1F);
				rtcpType = (data[(offset+ptr)+1] & 0xFF);
				// The length field counts 32-bit words minus one, so a value of 6 gives (6+1)*4 =
				// 28 bytes, and ptr moves ahead by that at the end of the loop.
				packetLengthWords = ((data[(offset+ptr)+2] & 0xFF) << 8) + ((data[(offset+ptr)+3] & 0xFF));
				packetLengthWords +=  1;								//length is in 32 bit words
				packetLengthBytes = (packetLengthWords<<2);
	
				synchronized(track.getRTPStream())
				{
					if(rtcpType==RTCPPACKETTYPE_SR)
					{
						// A sender report needs 20 bytes: the header, the SSRC, the 8-byte NTP
						// timestamp and the 4-byte RTP timestamp.
						if (length-ptr < 20)
							break;
						// Putting a zero byte before the 8 NTP bytes makes BigInteger read them as
						// an unsigned value.
						byte[] tmp = new byte[9];
						tmp[0] = 0;
						System.arraycopy(data, (offset+ptr+8), tmp, 1, 8);
						// This is the fraction half of the NTP timestamp; it is later handed to
						// the receiver report handler. It stays -1 when no sender report was seen.
						packetTime = BufferUtils.byteArrayToLong(data, (offset+ptr+8)+4, 4);
	
						BigInteger baNTP = new BigInteger(tmp);
	
						// Dividing the 64-bit NTP value by 2^32 gives seconds; for example,
						// seconds 10 with fraction 0x80000000 is 10.5 s, stored as 10500 ms.
						long ntpMilliSeconds = Math.round(new BigDecimal(baNTP).divide(new BigDecimal(4294967296.0)).doubleValue()*1000);
						long rtpTimecode = BufferUtils.byteArrayToLong(data, (offset+ptr+16), 4);
						
						this.timestampRollover.set(rtpTimecode);
						
						// Only sync method 1 takes its sync point from sender reports.
						if(track.getRTPStream().getAVSyncMethod()==1)
							setTimeSyncValues(track, ntpMilliSeconds, timestampRollover.get());
						
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.concat(61 - -19, "")+track.getTrackId() + Base64.subSequence("", 72 - 20)+ntpMilliSeconds + Base64.subSequence("", 57 - -61)+timestampRollover.get());
					}
					else if(rtcpType==RTCPPACKETTYPE_SDES)
					{
						itemCount = (data[(offset+ptr)+0] & 0x1F);
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.subSequence("", 5 * 43) + itemCount);
	
						// sdesChunkItemIndex is relative to ptr, so the bounds checks compare ptr
						// plus the index against length.
						int sdesChunkItemIndex = 4;// skip the 4 byte packet header
						for(int index=0;index<itemCount;index++)
						{
							if (length-(ptr+sdesChunkItemIndex) < 4)
								break;
							syncSourceIdentifier = BufferUtils.byteArrayToLong(data, (offset+ptr)+sdesChunkItemIndex, 4);
							sdesChunkItemIndex += 4; 	//skip past the source

							Map<String, String> sdesMap = new HashMap<String, String>();
							Map<Integer, Integer> sdesCount = new HashMap<Integer, Integer>();
							do
							{
								if ((ptr+sdesChunkItemIndex) >= length)
									break;
								int sdesChunkId = BufferUtils.byteArrayToInt(data, (offset+ptr)+sdesChunkItemIndex, 1);
								sdesChunkItemIndex++;

								// Item id 0 ends the chunk, and the index is padded to the next
								// 32-bit boundary; for example, 13 becomes 16.
								if (sdesChunkId == 0) 
								{	
									if (sdesChunkItemIndex%4 != 0) 
										sdesChunkItemIndex += 4 - sdesChunkItemIndex % 4;//process 32 bit words			
									break;
								}

								String keyString = getSDESItemName(sdesChunkId, sdesCount);
								
								String sdesString = "";
								if ((ptr+sdesChunkItemIndex) >= length)
									break;
								int sdesTypeLen = BufferUtils.byteArrayToInt(data, (offset+ptr)+sdesChunkItemIndex, 1);
								sdesChunkItemIndex++;

								if (sdesTypeLen > 0) 
								{
									// If an item claims more bytes than remain, the index jumps to
									// the end of the data, which ends all further SDES parsing.
									if (sdesTypeLen > length-(ptr+sdesChunkItemIndex))
									{
										sdesChunkItemIndex = length-ptr;
										break;
									}
									sdesString = BufferUtils.byteArrayToString(data, (offset+ptr)+sdesChunkItemIndex, sdesTypeLen);
									sdesChunkItemIndex += sdesTypeLen;
								}
								
								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.concat(51 * 63, "") + keyString + ""+sdesString);
								
								// Repeated item ids in one chunk get distinct keys from
								// getSDESItemName, so they do not overwrite each other.
								sdesMap.put(keyString, sdesString);
							}
							while((ptr+sdesChunkItemIndex) < length);
							
							notifyEventSDES(track, syncSourceIdentifier, sdesMap);
						}
					}
					
				}
				ptr += packetLengthBytes;
			} while (ptr < length);
		} // try
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.subSequence("", -20 - 47) + e.toString());
			e.printStackTrace();
		}

		// The response is built after parsing, even if parsing threw, and only when a source
		// address is known.
		if(this.isSendRTCPRR() && socketAddress!=null)
		{
			this.sendRTCPResponse(socketAddress, track, data, offset, length, packetTime);
		}
	}

	class RTCPTests
	{
		long start  = 0;
		long end = 0;
		public RTCPTests(long start, long end)
		{
			this.start = start;
			this.end = end;
		}
	}
	

	/**
	 * Maps SDES ids 1 to 8 to fixed names and any other id to a prefix plus the number. A repeated
	 * id within one chunk gets a count suffix: the first has none, the second gets 1 and the third
	 * gets 2, counted in currItems.
	 */
	private final String getSDESItemName(int SDESChunkID, Map<Integer, Integer> currItems)
	{
		String keyString = FileChunk.concat(34 - -28, "");
		switch (SDESChunkID)
		{
		case 1:				 // CNAME
			keyString = FileChunk.concat(51 * 47, "");
			break;
		case 2:				 // NAME: user name
			keyString = FileChunk.concat(-5 - -2, "");
			break;
		case 3:				 // EMAIL
			keyString = Base64.subSequence("", 90 + 116);
			break;
		case 4:		 	 	     // PHONE
			keyString = FileChunk.concat(-3 - -22, "");
			break;
		case 5:				 // LOC: geographic user location
			keyString = Base64.subSequence("", 17 - 9);
			break;
		case 6:				 // TOOL: application or tool name
			keyString = Base64.subSequence("", -62 - 12);
			break;
		case 7:				 // NOTE
			keyString = Base64.subSequence("", 1203 / 204);
			break;
		case 8:				 // PRIV application specific
			keyString = Base64.subSequence("", -38 - -20);
			break;
		default:
			keyString = FileChunk.concat(47 - -21, "")+SDESChunkID;
		}
		
		Integer currItem = new Integer(SDESChunkID);
		Integer curr = currItems.get(currItem);
		if (curr != null) 
		{	int currNum = curr.intValue();
			currNum++;
			keyString += "" + currNum + "";
			currItems.put(currItem, currNum);
		} 
		else
			currItems.put(currItem, 0);
		
		return keyString;
	}
	
	public synchronized void setTimeSyncValuesNow(long currTimecode)
	{
		// Ties the current wall clock to the given timecode; timecodeOffset is reset so the next
		// conversion recomputes it.
		this.syncTime = System.currentTimeMillis();
		this.syncTimecode = currTimecode;
		this.timecodeOffset = -1;
    }
	public synchronized void setTimeSyncValuesRTPTimecode(long currTimecode)
	{
		// With all three values at zero, convertTimeSyncTimecode reduces to
		// timecode*1000/timescale.
		this.syncTime = 0;
		this.syncTimecode = 0;
		this.timecodeOffset = 0;
	}

	public synchronized void setTimeSyncValues(RTPTrack track, long syncTime, long syncTimecode)
	{
		// The first sender report always sets the sync point, and later ones replace it only when
		// the stream resyncs on each sender report.
		if(this.syncTime == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			// Keeps only the low 33 bits of the millisecond value.
			this.syncTime = syncTime & 0x1FFFFFFFFL;
			this.syncTimecode = syncTimecode;
			this.timecodeOffset = -1;
		}
	}

	public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode)
	{
		if(this.firstTimecode==-1 || timecode<this.firstTimecode)
			this.firstTimecode = timecode;
		// Non-SR sync methods are ready at once: method 2 syncs to the current wall clock and
		// method 3 to the smallest RTP timecode seen.
		if(track.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = track.getRTPStream().getAVSyncMethod();
			if(this.syncTime == -1)
			{
				if(avSyncMethod==2)
					this.setTimeSyncValuesNow(timecode);
				else if(avSyncMethod==3)
					this.setTimeSyncValuesRTPTimecode(this.firstTimecode);
			}
			return true;
		}
		
		boolean ready = this.syncTime != -1;
		if(ready == false)
		{
			if(this.syncWaitStart==-1)
			{
				this.syncWaitStart = System.currentTimeMillis();
			}
			else
			{
				// A wait time of zero or less waits for a sender report indefinitely; otherwise
				// the stream switches to method 3 once that many milliseconds have passed.
				int waitTime = track.getRTPStream().getMaxRTCPWaitTime();
				if(waitTime>0 && System.currentTimeMillis()-this.syncWaitStart>waitTime)
				{
					WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.subSequence("", -56 - 56));
					track.getRTPStream().setAVSyncMethod(3);
					this.setTimeSyncValuesRTPTimecode(this.firstTimecode);
					ready = true;
				}
			}
		}
		return ready;
	}

	public synchronized long convertTimeSyncTimecode(long timecode, long timescale)
	{
		if(timescale<=0)
		{
			if(this.warnTimescale)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.subSequence("", 33 - 7)+timescale);
				this.warnTimescale = false;
			}
			timescale = 1000;
		}
		if(this.timecodeOffset==-1)
		{
			// The offset is computed once per sync point and cached until a new sync point resets
			// it to -1.
			this.timecodeOffset = Math.round((this.syncTimecode*1000.0)/timescale);
		}
		// Example: syncTime 5000 and syncTimecode 90000 at timescale 90000 give an offset of 1000,
		// so timecode 180000 maps to 5000+2000-1000 = 6000 ms.
		return this.syncTime + ((timecode*1000)/timescale) - this.timecodeOffset;
	}
	
	public void addEventListener(IRTCPEventNotify eventListener)
	{
		synchronized(this.eventListeners)
		{
			this.eventListeners.add(eventListener);
		}
	}
	
	public void removeEventListener(IRTCPEventNotify eventListener)
	{
		synchronized(this.eventListeners)
		{
			this.eventListeners.remove(eventListener);
		}
	}
	
	public void notifyEventSDES(RTPTrack track, long ssrc, Map<String,String> sdesMap)
	{
		ArrayList<IRTCPEventNotify> listeners = null;
		synchronized(this.eventListeners)
		{
			// Listeners are copied under the lock and called outside it, so a callback can add or
			// remove listeners; every listener receives the same map instance.
			listeners = new ArrayList<IRTCPEventNotify>(this.eventListeners);
		}
		for(IRTCPEventNotify listener : listeners)
			listener.onSDES(track, ssrc, sdesMap);
	}
	
	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		this.sendRTCPRR = sendRTCPRR;
	}
}
