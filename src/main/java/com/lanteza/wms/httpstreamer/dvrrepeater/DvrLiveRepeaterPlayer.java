/*
 * Relays DVR repeater items from a live stream's DVR stream manager to one connected client as
 * RTMP chunked messages. init reads the packetizer and repeater names and DVR properties. Each
 * call to the five-argument play locks the repeater streams once, then pulls new items after the
 * last sequence sent. When the packetizer is replaced it restarts from the initial items, and when
 * the stream is idle it can insert a heartbeat. packetOutput then splits each serialized item into
 * chunks of the client's send chunk size. close releases the repeater stream locks taken on the
 * first play.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{                             										

	private static final Class<DvrLiveRepeaterPlayer> loggerClass = DvrLiveRepeaterPlayer.class;;

	private boolean debugEnabled = false;
	private IMediaStream mediaStream = null;
	
	private String liveStreamPacketizerName = null;
	private String liveStreamRepeaterName = null;

	/**
	 * Sequence to request on the next incremental fetch: one past the last item sent, or -1 when
	 * nothing has been sent for the current packetizer.
	 */
	private long lastSequence = -1;
	/**
	 * Scratch buffer for building chunk headers; it is grown to the client's send chunk size
	 * before each send.
	 */
	private byte workBuffer[] = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer seen on the previous play; a different id makes play start again from
	 * the initial repeater items.
	 */
	private int lastPacketizerId=-1;
	
	/**
	 * Holds the repeater stream locks from the first play until close.
	 */
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();;	
	private boolean hasLiveStreamPacketizer = false;
	private IApplicationInstance appInstance = null;
	/**
	 * Makes the lock step in play run on the first call only.
	 */
	private boolean firstPlay = true;
	
	/**
	 * These two flags make each warning log only once; they are set back to true after a
	 * successful pass through the send path.
	 */
	private boolean warnOnMissingManager = true;
	private boolean warnOnEncryption = true;
	/**
	 * Milliseconds without sending before a heartbeat item is requested; zero or less turns
	 * heartbeats off.
	 */
	private int heartBeatIntervalMs = 4000;
	/**
	 * Time of the last send in milliseconds, or -1 before any send; while negative, no heartbeat
	 * is sent.
	 */
	private long lastSendTime = -1l;
	
	/**
	 * Must run before play, since play reads the names, appInstance and flags set here. The
	 * heartbeat interval and debug flag come from the application's DVR properties, and the
	 * defaults are the field values above.
	 */
	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		this.mediaStream = stream;
		liveStreamPacketizerName = mediaStream.getLiveStreamPacketizer();
		liveStreamRepeaterName = mediaStream.getLiveStreamRepeater();

		appInstance = streamMap.getAppInstance();
			
		WMSProperties dvrProperties = appInstance.getDvrProperties();
		
		heartBeatIntervalMs = dvrProperties.getPropertyInt(FileChunk.concat(191 / 37, ""), heartBeatIntervalMs);
		debugEnabled = dvrProperties.getPropertyBoolean(Base64.subSequence("", 111 + 56), debugEnabled);
		
		// A packetizer registered under the repeater name decides whether the first play takes the
		// repeater stream locks.
		hasLiveStreamPacketizer = appInstance.containsLiveStreamPacketizer(liveStreamRepeaterName);
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence("", -11 + 111), FileChunk.concat(111 - 51, ""), getContextStr(), liveStreamPacketizerName,liveStreamRepeaterName,hasLiveStreamPacketizer));
		
	}

	/**
	 * Releases the locks before the base class closes, so they are dropped even if the stream was
	 * never fully played.
	 */
	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Only grows the buffer: it is replaced when it is missing or shorter than requested, and a
	 * shorter request keeps the larger array. The old contents are not copied.
	 */
	protected void checkWorkBuffer(int reqBufferSize)
	{
		boolean createNewBuffer = false;
		if (workBuffer == null)
			createNewBuffer = true;
		else if (workBuffer.length < reqBufferSize)
			createNewBuffer = true;

		if (createNewBuffer)
			workBuffer = new byte[reqBufferSize];
	}

	/**
	 * This overload sends nothing and always reports zero bytes.
	 */
	public int play(IMediaStream stream, OutputStream outStream, AMFObj msObj, AMFObj invokeObj, AMFObj invokeIdObj, long[] sid)
	{
		return 0;
	}

	/**
	 * Sends any pending repeater items for this stream and returns the value reported by
	 * sendRepeaterItems. Calls that find no packetizer, no playable store, or unusable encryption
	 * settings return zero, and exceptions are logged rather than thrown.
	 */
	public int play(OutputStream outStream, AMFObj invokeObj, AMFObj invokeIdObj, AMFObj metaObj, long[] sid)
	{
		int playBytes = 0;
		
		if (firstPlay)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence("", -50 - 33), FileChunk.concat(27 * 23, ""), getContextStr(),hasLiveStreamPacketizer));
			
			if (hasLiveStreamPacketizer)
			{
				String streamName = mediaStream.getName();
				String uniqueStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String packetizerName = Base64.subSequence("", -23 - -24);
				streamLock.lockRepeaterStreams(uniqueStreamName, appInstance, liveStreamPacketizerName, liveStreamRepeaterName, packetizerName);
			}
			firstPlay=false;
		}				
				
		// The chunk size is read again on every call, so a change made by the client takes effect
		// on the next send.
		sendChunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		try
		{
			String streamName = mediaStream.getName();
			ILiveStreamPacketizer liveStreamPacketizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, liveStreamPacketizerName,true);
			// A missing packetizer only clears the warning flag; nothing is sent.
			if (liveStreamPacketizer == null)
			{
				if (warnOnMissingManager)
				{
					warnOnMissingManager = false;
				}
			}
			else if (liveStreamPacketizer instanceof DvrStreamManagerBase)
			{
				/**
				 * DVRStreamManager is present in stream
				 */
				
				IDvrStreamManager manager = (IDvrStreamManager)liveStreamPacketizer;
				IDvrStreamStore streamStore = manager.getDefaultStreamingStore();
				// With no default store, or one that cannot play, the method returns before any
				// item is fetched and logs the warning once.
				if (streamStore == null || !streamStore.canPlay())
				{
					if (warnOnMissingManager)
					{
						String iName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.concat(182 / 35, ""), FileChunk.concat(923 / 144, ""), iName, streamStore));
						warnOnMissingManager = false;
					}
					
					return playBytes;
				}
				
				String sharedSecret = manager.getEncryptionRepeaterSharedSecret();
				
				// Items are relayed if a repeater shared secret is configured, or if the store is
				// unencrypted. An encrypted store with no secret falls through to the one-time
				// error log.
				if (!StringUtils.isEmpty(sharedSecret) || !streamStore.hasEncryption())
				{
					warnOnMissingManager = true;
					warnOnEncryption = true;
					
					List<DvrRepeaterHolder> itemList = new ArrayList<DvrRepeaterHolder>();
					
					int packetizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
					
					// The first play always takes this branch, because lastPacketizerId starts at
					// -1 and a real id differs from it.
					if (lastPacketizerId != packetizerId)
					{
						if (debugEnabled)
						{
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence("", 127 - 56), Base64.subSequence("", 1167 / 206), mediaStream.getContextStr(), lastPacketizerId, packetizerId));
						}

						
						// Resets the sequence so that the incremental fetch after this one starts
						// from the new packetizer's items. The leading message uses one text when
						// an earlier packetizer id was positive and another text otherwise.
						lastSequence = -1;
						itemList.add(DvrRepeaterHolder.createRepeaterMessage(lastPacketizerId>0?Base64.subSequence("", 31 - 35):Base64.subSequence("", 31 * 3)));
						manager.getInitialRepeaterItems(itemList);
					}
					else
					{
						// Fetches only the items after lastSequence, so items already sent are not
						// sent again.
						manager.getRepeaterItemsDvr(itemList, lastSequence);						
					}
					lastPacketizerId = packetizerId;

					
					// Example: with a 4000 ms interval and a last send at 10000, a call at 14500
					// that found no items is 4500 ms idle. The manager is active, so a heartbeat
					// is added and fetched straight away.
					if (heartBeatIntervalMs > 0 && itemList.size() == 0 && lastSendTime > 0 &&  (System.currentTimeMillis() - lastSendTime) > heartBeatIntervalMs && manager.isActive())
					{
						manager.addRepeaterHeartBeatItem();
						manager.getRepeaterItemsDvr(itemList, lastSequence);
					}
						
					int itemCount = itemList.size();
					if (itemCount > 0)
					{
						playBytes += sendRepeaterItems(itemList, sharedSecret, outStream, invokeObj, invokeIdObj, metaObj, sid);
						// Takes the sequence from the last item in the list, so the next fetch
						// starts right after what was just written.
						lastSequence = itemList.get(itemList.size()-1).getSequence() + 1;
						
						lastSendTime = System.currentTimeMillis();
					}
				}
				else
				{
					if (warnOnEncryption)
					{
						String iName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.concat(33 * 59, ""), Base64.subSequence("", 534 / 135), iName, Base64.subSequence("", 65 + 120)));
						warnOnEncryption = false;
					}
				}
								
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.concat(70 - 38, "")+e.toString());
			e.printStackTrace();
		}
		
		return playBytes;
	}

	/**
	 * Both no-argument play variants report success without doing anything.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	
	public boolean play()
	{
		return true;
	}

    /**
     * Serializes each item with the shared secret, skips items that serialize to null, and writes
     * the rest in list order. invokeIdObj carries the per-chunk-stream header state between items.
     * An exception stops the remaining items and is logged.
     */
    private final int sendRepeaterItems(List<DvrRepeaterHolder> itemList,String sharedSecret,OutputStream outStream, AMFObj invokeObj, AMFObj invokeIdObj, AMFObj metaObj, long[] sid)
    {
    	int sendPosition = 0;
		try
		{
			for(DvrRepeaterHolder sourceItem : itemList)
			{
				DvrRepeaterHolderSerialized h = sourceItem.serialize(sharedSecret);
				if (h == null)
					continue;
								
				packetOutput(outStream, h.getHeader(), h.getHoffset(), h.getHlen(), h.getData(), h.getDoffset(), h.getDlen(), h.getTimecode(), h.getType(), invokeIdObj, workBuffer, sendChunkSize);	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence("", 1102 / 181)+e.toString());
		}
		
		return sendPosition;
    }
	
	/**
	 * Writes one message as an RTMP chunk stream: a first chunk with a type 0 or type 1 header,
	 * then type 3 continuation chunks of at most maxChunkLenth bytes. msgHeader is sent before
	 * msgBody. pktObj keeps the last timecode, size, type and message stream id between calls.
	 * workHeaderBuffer must hold at least 12 bytes, and maxChunkLenth must be positive for the
	 * loop to advance.
	 */
	public int packetOutput(OutputStream outStream, byte[] msgHeader, int msgHeaderoff, int msgheaderLength, byte[] msgBody, int msgBodyoff,int msgBodyLength, long timecode, int msgType, AMFObj pktObj, byte[] workHeaderBuffer,
			int maxChunkLenth)
	{
		int sendPosition = 0;
		try
		{
			int streamId = pktObj.getId();
			int msgStreamId = 1;

			int msgLength = msgheaderLength+msgBodyLength;

			boolean fullHeader = false;

			IFasterByteArrayWriteReference fastOutStream = null;
			
			if (outStream instanceof IFasterByteArrayWriteReference)
				fastOutStream = (IFasterByteArrayWriteReference)outStream;
			
			// A new chunk stream, or a timecode that goes backwards, gets an absolute timecode.
			// Otherwise the delta is sent. Example: previous absolute 1000 and timecode 1040 give
			// 40; timecode 900 gives a full header with 900.
			if (pktObj.isNew() || timecode < pktObj.getAbsTimecode())
			{
				fullHeader = true;
			}

			long sendTimecode = fullHeader?timecode:(timecode-pktObj.getAbsTimecode());

			pktObj.setAbsTimecodeLong(timecode);
			boolean msgStreamIdChanged = fullHeader;
			pktObj.setNew(false);

			int packetHeaderLen = 1;

			// byte 0: chunk stream id
			workHeaderBuffer[0] = (byte) (streamId & 0xff);

			// bytes 8..11: message stream id (little endian)
			if (msgStreamIdChanged || pktObj.getSrc() != msgStreamId)
			{
				// The message stream id is fixed at 1. Its four bytes are written only for a full
				// header or when the stream's stored id differs, and they bring the header length
				// from 1 to 5.
				workHeaderBuffer[8] = (byte) (msgStreamId & 0xff);
				workHeaderBuffer[9] = (byte) (msgStreamId >> 8 & 0xff);
				workHeaderBuffer[10] = (byte) (msgStreamId >> 16 & 0xff);
				workHeaderBuffer[11] = (byte) (msgStreamId >> 24 & 0xff);
				pktObj.setSrc(msgStreamId);
				packetHeaderLen += 4;
				msgStreamIdChanged = true;
			}

			if (!msgStreamIdChanged && pktObj.getSize() == msgLength)
			{
			}

			// bytes 4..6: message length
			workHeaderBuffer[4] = (byte) (msgLength >> 16 & 0xff);
			// The length field is 24 bits wide, so only the low three bytes of msgLength are
			// written.
			workHeaderBuffer[5] = (byte) (msgLength >> 8 & 0xff);
			workHeaderBuffer[6] = (byte) (msgLength & 0xff);

			// byte 7: message type
			workHeaderBuffer[7] = (byte) msgType;

			pktObj.setSize(msgLength);
			pktObj.setType(msgType);
			packetHeaderLen += 4;

			// forceFullHeader is fixed true, so the timecode is always written. With the length
			// and type also always present, packetHeaderLen ends as 8 (type 1) or 12 (type 0).
			boolean forceFullHeader = true;
			boolean writeSendTimecode = false;

			if (forceFullHeader || pktObj.getTimecode() != sendTimecode || pktObj.isLastSentAbsTimecode())
			{
				// bytes 1..3: timecode
				long absTimecode = sendTimecode & 0x00ffffff;
				// An all-ones 24-bit timestamp marks an extended timestamp in RTMP, so that value
				// is replaced by zero.
				if (absTimecode == 0x00ffffff)
				{
					absTimecode = 0x00000000;
				}

				workHeaderBuffer[1] = (byte) (0xff & absTimecode >> 16);
				workHeaderBuffer[2] = (byte) (0xff & absTimecode >> 8);
				workHeaderBuffer[3] = (byte) (0xff & absTimecode);
				pktObj.setTimecode(fullHeader?0:sendTimecode);

				packetHeaderLen += 3;
				boolean timecodeWritten = true;
			}

			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String message = FileChunk.concat(1313 / 214, "") + packetHeaderLen;
				if (packetHeaderLen <= 4)
					WMSLoggerFactory.getLogger(null).error(message);
				else
					WMSLoggerFactory.getLogger(null).info(message);

			}

			int packetIdLength = 0;

			pktObj.setLastSentAbsTimecode(fullHeader);

			// Chunk stream ids from 64 need a 2-byte basic header for ids up to 319, or a 3-byte
			// one above that. The low bits of the first byte say which form is used. Example: id
			// 400 gives 336, so the bytes are 0x01, 0x50, 0x01 for a 12-byte header.
			if (streamId >= 64)
			{
				int tempStreamId = streamId - 64;

				if (tempStreamId > 255)
					packetIdLength = 3;
				else
					packetIdLength = 2;

				byte[] byteStreamHeaderBuffer = new byte[packetIdLength];

				switch (packetHeaderLen)
				{
					case 1:
						byteStreamHeaderBuffer[0] = (byte) (0xC0 + (packetIdLength - 2));
						break;
					case 4:
						byteStreamHeaderBuffer[0] = (byte) (0x80 + (packetIdLength - 2));
						break;
					case 8:
						byteStreamHeaderBuffer[0] = (byte) (0x40 + (packetIdLength - 2));
						break;
					case 12:
						byteStreamHeaderBuffer[0] = (byte) (0x00 + (packetIdLength - 2));
						break;
				}
				byteStreamHeaderBuffer[1] = (byte) (0xff & tempStreamId);
				if (packetIdLength == 3)
					byteStreamHeaderBuffer[2] = (byte) (0xff & tempStreamId >> 8);

				if (fastOutStream != null)
				{
					fastOutStream.write(byteStreamHeaderBuffer, 0, packetIdLength, true);
					
					int outLen = packetHeaderLen;
					int ioff = 1;
					
					// Bytes 1 onward of the work buffer hold the message header fields; byte 0 is
					// replaced by the multi-byte basic header written just before.
					byte outHeader[] = new byte[outLen - 1];
					System.arraycopy(workHeaderBuffer, ioff, outHeader, 0, outLen - 1);
					fastOutStream.write(outHeader,0,outHeader.length,true);
					
				}
				else
				{
					outStream.write(byteStreamHeaderBuffer, 0, packetIdLength);
					outStream.write(workHeaderBuffer, 1, packetHeaderLen - 1);
				}
				sendPosition += (packetHeaderLen + packetIdLength) - 1;
			}
			else
			{
				// Ids below 64 fit in the first byte with the format bits ORed in. A 12-byte
				// header keeps format 0, so it needs no case.
				switch (packetHeaderLen)
				{
					case 1:
						workHeaderBuffer[0] |= 0xC0;
						break;
					case 4:
						workHeaderBuffer[0] |= 0x80;
						break;
					case 8:
						workHeaderBuffer[0] |= 0x40;
						break;
				}

				if (fastOutStream != null)
				{
					byte outHeader[] = new byte[packetHeaderLen];
					System.arraycopy(workHeaderBuffer, 0, outHeader, 0,
							packetHeaderLen);
					fastOutStream.write(outHeader,0,outHeader.length,true);
				}
				else
				{
					outStream.write(workHeaderBuffer, 0, packetHeaderLen);
				}
				sendPosition += packetHeaderLen;
			}

			if (writeSendTimecode)
			{
				long absTimecode = sendTimecode;

				workHeaderBuffer[0] = (byte) (0xff & absTimecode >> 24);
				workHeaderBuffer[1] = (byte) (0xff & absTimecode >> 16);
				workHeaderBuffer[2] = (byte) (0xff & absTimecode >> 8);
				workHeaderBuffer[3] = (byte) (0xff & absTimecode);
				if (fastOutStream != null)
				{
					byte outHeader[] = new byte[4];
					System.arraycopy(workHeaderBuffer, 0, outHeader, 0,4);
					fastOutStream.write(outHeader,0,outHeader.length,true);
				}
				else
				{
					outStream.write(workHeaderBuffer, 0, 4);
				}
				sendPosition = 4;
			}

			// Example: chunk size 128, an 11-byte header and a 300-byte body give 311 bytes. They
			// go out as 11 header bytes plus 117 body bytes, then 128 body bytes, then 55.
			if (msgLength > 0)
			{
				int msgTotalLength = msgheaderLength + msgBodyLength;
				int headerSend = 0;
				int bodySend = 0;
				int send = 0;
				
				do
				{
					// continuation chunks get a type 3 header
					if (headerSend + bodySend > 0)
					{
						if (streamId >= 64)
						{
							int tempStreamId = streamId - 64;

							if (tempStreamId > 255)
								packetIdLength = 3;
							else
								packetIdLength = 2;

							workHeaderBuffer[0] = (byte) (0xC0 + (packetIdLength - 2));
							workHeaderBuffer[1] = (byte) (0xff & tempStreamId);
							if (packetIdLength == 3)
								workHeaderBuffer[2] = (byte) (0xff & tempStreamId >> 8);

							if (fastOutStream != null)
							{
								byte outHeader[] = new byte[packetIdLength];
								System.arraycopy(workHeaderBuffer, 0, outHeader,0, packetIdLength);
								fastOutStream.write(outHeader,0,outHeader.length,true);
							}
							else
							{
								outStream.write(workHeaderBuffer, 0, packetIdLength);
							}
							sendPosition += packetIdLength;
						}
						else
						{
							workHeaderBuffer[0] = (byte) (0xff & streamId | 0xC0);
							if (fastOutStream != null)
							{
								byte outHeader[] = new byte[1];
								System.arraycopy(workHeaderBuffer, 0, outHeader, 0, 1);
								fastOutStream.write(outHeader,0,outHeader.length,true);
							}
							else
							{
								outStream.write(workHeaderBuffer, 0, 1);
							}
							sendPosition++;
						}

						if (writeSendTimecode)
						{
							long absTimecode = sendTimecode;

							workHeaderBuffer[0] = (byte) (0xff & absTimecode >> 24);
							workHeaderBuffer[1] = (byte) (0xff & absTimecode >> 16);
							workHeaderBuffer[2] = (byte) (0xff & absTimecode >> 8);
							workHeaderBuffer[3] = (byte) (0xff & absTimecode);
							if (fastOutStream != null)
							{
								byte outHeader[] = new byte[4];
								System.arraycopy(workHeaderBuffer, 0, outHeader, 0, 4);
								fastOutStream.write(outHeader,0,outHeader.length,true);
							}
							else
							{
								outStream.write(workHeaderBuffer, 0, 4);
							}
							sendPosition = 4;
						}
					}

					// The chunk size caps the payload per chunk; the last chunk carries whatever
					// remains.
					int sendSize = maxChunkLenth;
					if (sendSize > msgTotalLength - (headerSend + bodySend))
					{
						sendSize = msgTotalLength - (headerSend + bodySend);
					}

					// Header bytes come first. Any room left in this chunk is then filled from the
					// body, so one chunk can span both arrays.
					if(sendSize > 0 && headerSend<msgheaderLength)
					{
						int needSendHeader = sendSize;
						if(needSendHeader > (msgheaderLength-headerSend))
						{
							needSendHeader = (msgheaderLength-headerSend);
						}
						
						if (fastOutStream != null)
						{
							fastOutStream.write(msgHeader, msgHeaderoff+headerSend, needSendHeader, true);
						}
						else
						{
							outStream.write(msgHeader, msgHeaderoff+headerSend,needSendHeader);
						}
						
						headerSend += needSendHeader;
						sendPosition += needSendHeader;
						sendSize -= needSendHeader;
					}
					
					if(sendSize > 0 && bodySend<msgBodyLength)
					{
						int needSendHeader = sendSize;
						if(needSendHeader > (msgBodyLength-bodySend))
						{
							needSendHeader = (msgBodyLength-bodySend);
						}
						
						if (fastOutStream != null)
						{
							fastOutStream.write(msgBody, msgBodyoff+bodySend, needSendHeader, true);
						}
						else
						{
							outStream.write(msgBody, msgBodyoff+bodySend,needSendHeader);
						}
						
						bodySend += needSendHeader;
						sendPosition += needSendHeader;
						sendSize -= needSendHeader;
					}
				}
				while ((headerSend + bodySend) < msgTotalLength);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.concat(101 - 19, "")+e.toString());
			e.printStackTrace();
		}
		return sendPosition;
	}	
	
	/**
	 * Builds a label for log lines by joining the application name, instance name and stream name
	 * with no separators. When appInstance is unset, a fixed label is used instead.
	 */
	public String getContextStr()
	{
		String contextStr;
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "";
		else
			contextStr = FileChunk.concat(781 / 170, "");
		if (mediaStream != null)
			contextStr += mediaStream.getName();
		return contextStr;
	}
	


}
