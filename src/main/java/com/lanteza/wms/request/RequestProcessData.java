/*
 * Reassembles RTMP-style chunked messages from one client's read buffer and hands each completed
 * message to the code that acts on it. processNextRequest first joins any bytes left over from the
 * previous read to the new data. It then walks the chunk headers and gathers payload into
 * per-chunk-stream AMFObj state held in the client's list. When a message is complete, it routes
 * audio, video or data to the client's media stream, handles set-chunk-size and ping control
 * messages, and turns function, data and shared-object messages into RequestFunction entries in
 * responses. A cut-off trailing chunk is stored back on the client, and functions that are still
 * partial are moved from responses back to the client for the next call.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * Window used to detect 24-bit timecode rollover on full headers: the stored low 24 bits must
	 * be at most 250 and the new timecode above 0xFFFFFF minus 250, which is 16776965.
	 */
	public static final long TIMEROLLOVERSLOP = 250L;

	/**
	 * Logs an error even when either argument is null, and returns without acting in that case.
	 * Any exception from closing the session is swallowed, so the client is still removed from the
	 * vhost.
	 */
	private static void disconnectClient(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence("", 59 * 51));

		if (vhost == null || client == null)
			return;
		IoSession session = client.getIoSession();
		if (session != null)
		{
			try
			{
				session.close();
			}
			catch (Exception e)
			{
			}
		}
		vhost.removeClient(client.getClientId());
	}

	/**
	 * Parses dataLen bytes starting at index in rb's backing array and appends RequestFunction
	 * objects to responses. rb is released in the finally block, so the caller must not use it
	 * afterwards. Exceptions are logged and not rethrown.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer rb, int index, int dataLen, List responses)
	{
		boolean addErrorInfo = false;
		try
		{
			byte[] leftOverData = client.getLeftOverData();
			// Number of payload bytes that were still missing from the chunk cut off at the end of
			// the previous read, or zero or less when the cut fell inside a header.
			int nextFrameAt = client.getLeftOverMissing();
			// Cleared before parsing so that only the remainder from this call is stored
			// afterwards.
			client.clearLeftOverData();
			rb.position(0);
			byte[] myData = rb.array();
			int myDataLen = dataLen;
			int myDataOffset = index;

			ContentChunk[] chunks = null;
			if (leftOverData != null)
			{
				// When the missing count is unknown or larger than the new data, all leftover and
				// new bytes are copied into one array and parsing restarts at the saved header.
				// For example, 10 leftover bytes plus 50 new bytes give a 60-byte chunk.
				if (nextFrameAt <= 0 || nextFrameAt > dataLen)
				{
					chunks = new ContentChunk[1];
					chunks[0] = new ContentChunk();
					chunks[0].myDataLen = leftOverData.length + dataLen;
					chunks[0].myData = new byte[chunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, chunks[0].myData, 0, leftOverData.length);
					System.arraycopy(myData, myDataOffset, chunks[0].myData, leftOverData.length, dataLen);
				}
				else
				{
					// Otherwise the first chunk is the leftover bytes plus exactly nextFrameAt new
					// bytes, so it ends on a chunk boundary, and the rest is parsed in place. For
					// example, 20 leftover bytes, nextFrameAt 30 and dataLen 100 give a 50-byte
					// copy and a second chunk that starts at offset+30. When nextFrameAt equals
					// dataLen, only one chunk is needed.
					chunks = new ContentChunk[nextFrameAt < dataLen ? 2 : 1];
					chunks[0] = new ContentChunk();
					chunks[0].myDataLen = leftOverData.length + nextFrameAt;
					chunks[0].myData = new byte[chunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, chunks[0].myData, 0, leftOverData.length);
					System.arraycopy(myData, myDataOffset, chunks[0].myData, leftOverData.length, nextFrameAt);
					if (chunks.length > 1)
					{
						chunks[1] = new ContentChunk();
						// For in-place chunks myDataLen is an end position in the shared array,
						// not a length, because parsing starts at a nonzero index.
						chunks[1].myDataLen = myDataOffset + myDataLen;
						chunks[1].myData = myData;
						chunks[1].index = myDataOffset + nextFrameAt;
					}
				}
			}
			else
			{
				chunks = new ContentChunk[1];
				chunks[0] = new ContentChunk();
				chunks[0].myDataLen = myDataOffset + myDataLen;
				chunks[0].myData = myData;
				chunks[0].index = myDataOffset;
			}

			// Carried-over partial functions are keyed by chunk stream id and re-added to
			// responses. The final loop then either leaves them there as complete or moves them
			// back to the client.
			Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
			Map<Integer, RequestFunction> clientPartialFunctions = client.getPartialFunctions();
			for (Integer partialFunctionsKey : clientPartialFunctions.keySet())
			{
				partialFunctions.put(partialFunctionsKey, clientPartialFunctions.get(partialFunctionsKey));
				responses.add(clientPartialFunctions.get(partialFunctionsKey));
			}
			client.clearPartialFunctions();

			// Per-chunk-stream state indexed by stream id. It persists across calls, so shorter
			// headers reuse the size, type, source and timecode stored by earlier ones.
			List reqAMFObjs = client.getReqAMFObjs();
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap mediaStreamMap = null;
			if (appInstance != null)
				mediaStreamMap = appInstance.getStreams();

			// Local copy that a set-chunk-size message updates, so later chunks in the same buffer
			// use the new size.
			int receiveChunkSize = client.getReceiveChunkSize();
			IMediaStream mediaStream = null;
			// Source id of the last stream looked up, so consecutive messages for the same source
			// skip the map lookup.
			int mediaStreamSrcIndex = -1;

			AMFObj amfObj = null;
			int amfObjIdx = -1;

			int audioActualCount = -1;
			int videoActualCount = 0;

			for (int i = 0; i < chunks.length; i++)
			{
				// Copied chunks start at index 0; in-place chunks start at their offset into the
				// original array.
				index = chunks[i].index;
				int cl = 0;
				myData = chunks[i].myData;
				myDataLen = chunks[i].myDataLen;
				while (true)
				{
					int beginPart = index;
					nextFrameAt = 0;
					// The top two bits of the first byte select the header form: 12 bytes for a
					// full header, 8 without stream id, 4 with timestamp only, 1 with basic byte
					// only. For example, 0x43 masks to 0x40, giving an 8-byte header on chunk
					// stream 3.
					switch (myData[index] & 0xC0)
					{
						case 0x0:
							cl = 12;
							break;
						case 0x40:
							cl = 8;
							break;
						case 0x80:
							cl = 4;
							break;
						case 0xC0:
							cl = 1;
							break;
						default:
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.subSequence("", 64 + 34);
							String readBufferHexByte = "";
							if (beginPart >= 0)
							{
								int len = 128;
								if (len > myDataLen - beginPart)
									len = myDataLen - beginPart;
								if (len > 0)
									readBufferHexByte = BufferUtils.encodeHexString(myData, beginPart, len);
							}

							WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.concat(41 - 49, "") + client.getClientId() + "" + flashVer + Base64.subSequence("", 19 * 13)
							 + (myData[index] & 0xC0) + FileChunk.concat(713 / 113, "") + readBufferHexByte);

							if (addErrorInfo == false)
								addErrorInfo = true;
							disconnectClient(vhost, client);
							break;
					}
					int fmsFirstByteLen = 0;
					// The low six bits are the chunk stream id. The values 0 and 1 mean that one
					// or two more id bytes follow, offset by 64; for example, 0x00 followed by
					// 0x05 gives id 69.
					int objId = myData[index] & 0x3F;
					if (objId <= 0x01)
					{
						index++;
						fmsFirstByteLen += objId + 1;
						// If the extra id bytes have not all arrived, parsing rewinds to the
						// header start so the whole header is reread with the next data.
						if (index + fmsFirstByteLen > myDataLen)
						{
							index = beginPart;
							break;
						}
						objId = 64 + BufferUtils.byteArrayToInt(myData, index, fmsFirstByteLen, true);
						// Leaves index on the last id byte, so the shared index++ below steps past
						// it just as it steps past a one-byte basic header.
						index += fmsFirstByteLen - 1;
					}
					// The cached AMFObj is reused while consecutive chunks share an id. The list
					// is padded with nulls so that set(objId) is in range.
					if (amfObjIdx != objId)
					{
						amfObj = null;
						if (objId < reqAMFObjs.size())
							amfObj = (AMFObj) reqAMFObjs.get(objId);
						if (amfObj == null)
						{
							amfObj = new AMFObj(objId, client.getObjectEncoding());
							while (reqAMFObjs.size() <= objId)
								reqAMFObjs.add(null);
							reqAMFObjs.set(objId, amfObj);
						}
						amfObjIdx = objId;
					}
					// Rewinds when the rest of the header is not yet in the buffer.
					if (index + cl + fmsFirstByteLen > myDataLen)
					{
						index = beginPart;
						break;
					}
					index++;
					long longTimecode = -1L;

					// A 3-byte timestamp that is absolute in 12-byte headers and a delta
					// otherwise. The value 0xFFFFFF flags a 4-byte extended timestamp after the
					// header.
					if (cl >= 4)
					{
						longTimecode = BufferUtils.byteArrayToInt(myData, index, 3, false);
						amfObj.setLongTimecode(longTimecode == 0x00FFFFFF);
						index += 3;
					}
					if (cl >= 8)
					{
						// A 3-byte message length followed by a 1-byte message type.
						int s = BufferUtils.byteArrayToInt(myData, index, 3, false);
						index += 3;
						amfObj.setSize(s);
						amfObj.setType(0xff & myData[index]);
						index += 1;
					}
					if (cl == 12)
					{
						// The 4-byte message stream id is read with the opposite byte-order flag
						// from the other header fields.
						amfObj.setSrc(BufferUtils.byteArrayToInt(myData, index, 4, true));
						index += 4;
					}
					// The extended timestamp is also read on 1-byte headers while the stream's
					// flag is set from an earlier header.
					if (amfObj.isLongTimecode())
					{
						if (index + 4 > myDataLen)
						{
							index = beginPart;
							break;
						}
						longTimecode = BufferUtils.byteArrayToLong(myData, index, 4, false);
						index += 4;
					}

					int src = amfObj.getSrc();
					int type = amfObj.getType();
					int chunkSize = receiveChunkSize;

					// Any header that carries a timestamp starts a new message, so a partly filled
					// container is discarded.
					if (cl >= 4)
						amfObj.clearByteContainer();
					// Negative when a new declared size is below the bytes already gathered. This
					// is treated as a protocol error: the client is disconnected and the chunk is
					// given no payload.
					int remainingData = amfObj.getSize() - amfObj.getByteContainerLevel();
					if (remainingData < 0)
					{
						String flashVer = client.getFlashVer();
						if (flashVer == null)
							flashVer = FileChunk.concat(817 / 129, "");
						String readBufferHexByte = "";
						if (beginPart >= 0)
						{
							int len = 128;
							if (len > myDataLen - beginPart)
								len = myDataLen - beginPart;
							if (len > 0)
								readBufferHexByte = BufferUtils.encodeHexString(myData, beginPart, len);
						}

						WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.concat(877 / 217, "") + client.getClientId() + "" + flashVer + FileChunk.concat(22 - 31, "") + cl + ""
						 + amfObj.getByteContainerLevel() + "" + readBufferHexByte);

						if (addErrorInfo == false)
							addErrorInfo = true;
						disconnectClient(vhost, client);
						remainingData = 0;
					}
					// Payload of this chunk is the smaller of the chunk size and what the message
					// still needs. For example, size 300, chunk size 128 and 256 bytes gathered
					// leave 44.
					if (chunkSize > remainingData)
						chunkSize = remainingData;
					if (index + chunkSize > myDataLen)
					{
						// Records how many payload bytes are missing and rewinds to the header.
						// For example, chunkSize 128 with 100 bytes left gives 28, so the next
						// call's first chunk ends exactly at this chunk's end.
						nextFrameAt = chunkSize - (myDataLen - index);
						index = beginPart;
						break;
					}
					// Headers without a timestamp reuse the stored one. 4- and 8-byte headers
					// store their delta unless an extended timestamp is in use.
					if (longTimecode == -1)
						longTimecode = amfObj.getTimecode();
					else if (cl < 12 && !amfObj.isLongTimecode())
						amfObj.setTimecode(longTimecode);
					// The absolute timecode is only updated on the first chunk of a message.
					if (amfObj.isByteContainerEmpty())
					{
						long at = amfObj.getAbsTimecode();
						String tcType = "";
						if (amfObj.isLongTimecode())
						{
							amfObj.setAbsTimecodeLong(longTimecode);
							tcType = FileChunk.concat(27 - 60, "");
						}
						else if (cl == 12)
						{
							long msw = amfObj.getAbsTimecode();
							long upperbits = msw & 0xFF000000;
							long lowerbits = msw & 0x00FFFFFF;
							// a small absolute timecode right after a near-maximum 24-bit one means the timecode rolled over
							if (upperbits > 0 && lowerbits <= TIMEROLLOVERSLOP && longTimecode > (0x00FFFFFF - TIMEROLLOVERSLOP))
							{
								// Keeps the timecode in the previous 24-bit period. For example,
								// upper bits 0x02000000, lower bits 100 and a new value 0xFFFFA0
								// give 0x01FFFFA0.
								long adjustedTimecode = upperbits - 0x01000000 + longTimecode;
								amfObj.setAbsTimecodeLong(adjustedTimecode);
								tcType = FileChunk.concat(3 * 3, "");
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.concat(88 + 60, "")
								 + upperbits + Base64.subSequence("", 43 * 15)
								 + lowerbits + Base64.subSequence("", 32 - 25)
								 + longTimecode + FileChunk.concat(96 + 97, "")
								 + adjustedTimecode);
							}
							else
							{
								amfObj.setAbsTimecodeShort(longTimecode);
								tcType = Base64.subSequence("", 26 + 27);
								// When the previous absolute timecode was 0, the full timestamp is
								// also stored as the delta.
								if (at == 0)
									amfObj.setTimecode(longTimecode);
							}
						}
						else
						{
							// Delta headers add their delta to the running absolute timecode.
							amfObj.incAbsTimecode(longTimecode);
							tcType = FileChunk.concat(1051 / 180, "");
						}
					}

					List<AMFObjChunk> byteContainer = null;
					// Per-client count that goes up by one for each chunk. It serves as an age
					// clock for the pending-bytes check.
					long chunkCounter = client.incAndGetLastReqChunkCounter();
					AMFObjChunk afc = null;
					amfObj.addChunk(myData, index, chunkSize);
					amfObj.incByteContainerLevel(chunkSize);
					amfObj.setChunkCounter(chunkCounter);
					boolean isByteContainerFull = amfObj.isByteContainerFull();
					// When the message is complete, its chunk list is taken and the first chunk is
					// kept for reading control fields. The container is then reset, including the
					// extended-timestamp flag, for the next message.
					if (isByteContainerFull == true)
					{
						byteContainer = amfObj.getChunks();
						if (byteContainer.size() > 0)
						{
							afc = byteContainer.get(0);
						}
						amfObj.clearByteContainer();
						amfObj.setLongTimecode(false);
					}

					// check if we need to close the connection due to too many pending read bytes
					
					if (chunkCounter % 100 == 0)
					{
						// Every 100th chunk sums the bytes held by incomplete messages. Streams
						// touched by this chunk are skipped, and only ids above 0x3F count toward
						// partialPendingReadBytes.
						long totalPendingReadBytes = 0;
						long partialPendingReadBytes = 0;
						long oldestChunkAgeMillis = 0;
						for (Iterator<AMFObj> i1 = reqAMFObjs.iterator(); i1.hasNext();)
						{
							AMFObj o = i1.next();
							if (o == null)
								continue;
							long pendingReadBytes = o.getByteContainerLevel();
							if (pendingReadBytes <= 0)
								continue;
							totalPendingReadBytes += pendingReadBytes;
							// exclude chunks received on this reading cycle
							if (o.getChunkCounter() == chunkCounter)
								continue;
							if (o.getId() > 0x3F)
							{
								long chunkAgeMillis = chunkCounter - o.getChunkCounter();
								if (chunkAgeMillis > oldestChunkAgeMillis)
									oldestChunkAgeMillis = chunkAgeMillis;
								partialPendingReadBytes += pendingReadBytes;
							}
						}
						// check pending read bytes
						long maximumPendingReadBytes = client.getMaximumPendingReadBytes();
						// A limit of zero or less disables the check. After a disconnect, parsing
						// of the current buffer still continues.
						if (maximumPendingReadBytes > 0 && partialPendingReadBytes > maximumPendingReadBytes)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = FileChunk.concat(-5 - 32, "");
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.concat(47 * 59, "") + client.getClientId() + "" + flashVer + FileChunk.concat(43 + 61, "") + type
							 + FileChunk.concat(619 / 194, "") + amfObj.getSize() + Base64.subSequence("", 21 - -23) + partialPendingReadBytes + ""
							 + maximumPendingReadBytes);
							disconnectClient(vhost, client);
						}
					}
					
					if (isByteContainerFull == true)
					{
						String flashVer = null;
						if (type == IVHost.CONTENTTYPE_AUDIO || type == IVHost.CONTENTTYPE_VIDEO || ((type == IVHost.CONTENTTYPE_DATA) || (type == IVHost.CONTENTTYPE_DATA3)))
						{
							// Only messages with a nonzero stream id reach a media stream. A
							// stream whose client is a different client is ignored and clears the
							// cached source.
							if (src > 0)
							{
								if (src != mediaStreamSrcIndex)
									mediaStream = mediaStreamMap.getStream(client, src);
								if (mediaStream != null)
								{
									IClient msc = mediaStream.getClient();
									if (msc != null && msc.getClientId() != client.getClientId())
									{
										mediaStream = null;
									}
								}
								if (mediaStream != null)
								{
									mediaStreamSrcIndex = src;
									int byteCount = amfObj.getSize();
									if (type == IVHost.CONTENTTYPE_AUDIO)
									{
										mediaStream.setAudioSize(byteCount);
										mediaStream.setAudioTC(amfObj.getAbsTimecode());
										mediaStream.setHeaderSize(cl);
										mediaStream.startAudioPacket();
										for (Iterator<AMFObjChunk> i1 = byteContainer.iterator(); i1.hasNext();)
										{
											AMFObjChunk acur = i1.next();
											mediaStream.addAudioData(acur.buffer, acur.offset, acur.len);
										}
									}
									else if (type == IVHost.CONTENTTYPE_VIDEO)
									{
										mediaStream.setVideoSize(byteCount);
										mediaStream.setVideoTC(amfObj.getAbsTimecode());
										mediaStream.setHeaderSize(cl);
										mediaStream.startVideoPacket();
										for (Iterator<AMFObjChunk> i1 = byteContainer.iterator(); i1.hasNext();)
										{
											AMFObjChunk acur = i1.next();
											mediaStream.addVideoData(acur.buffer, acur.offset, acur.len);
										}
									}
									else if (type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3)
									{
										mediaStream.setDataType(type);
										mediaStream.setDataSize(byteCount);
										mediaStream.setDataTC(amfObj.getAbsTimecode());
										mediaStream.setHeaderSize(cl);
										mediaStream.startDataPacket();
										for (Iterator<AMFObjChunk> i1 = byteContainer.iterator(); i1.hasNext();)
										{
											AMFObjChunk acur = i1.next();
											mediaStream.addDataData(acur.buffer, acur.offset, acur.len);
										}
									}
									// Counts the payload, the header and one byte per continuation
									// chunk. For example, 300 bytes with a 12-byte header and
									// chunk size 128 count 300 + 12 + 2 = 314.
									int incBytes = byteCount + cl + (byteCount / receiveChunkSize);
									client.incrementMediaInBytes(incBytes);
									mediaStream.incrementMediaInBytes(incBytes);
								}
								else
									mediaStreamSrcIndex = -1;
							}
						}
						if (type != IVHost.CONTENTTYPE_AUDIO && type != IVHost.CONTENTTYPE_VIDEO)
						{
							if (type == IVHost.CONTENTTYPE_SETCHUNKSIZE) // receive chunk size
							{
								int rcs = 0;
								if (afc != null)
								{
									// The first four payload bytes give the new size. Values of
									// zero or less are ignored, and the size is stored on the
									// client so it persists to later reads.
									rcs = BufferUtils.byteArrayToInt(afc.buffer, afc.offset);
									if (rcs > 0)
										receiveChunkSize = rcs;
								}
								client.setReceiveChunkSize(receiveChunkSize);
							}
							else if (type == 0x03)
							{
								int sid = 0;
								if (afc != null)
								{
									sid = BufferUtils.byteArrayToInt(afc.buffer, afc.offset);
								}
							}
							else if (type == 0x04) // ping
							{
								// The first two payload bytes are the event type. For event 3, a
								// 4-byte stream id and a 4-byte buffer time follow.
								int cmd = 0;
								if (afc != null)
									cmd = BufferUtils.byteArrayToInt(afc.buffer, afc.offset, 2);
								if (cmd == 3)
								{
									int streamId = 0;
									int bufferTime = 0;
									if (afc != null)
									{
										streamId = BufferUtils.byteArrayToInt(afc.buffer, afc.offset + 2, 4);
										bufferTime = BufferUtils.byteArrayToInt(afc.buffer, afc.offset + 6, 4);
									}
									if (streamId == 0)
									{
										// Stream id 0 sets the client-wide buffer time. Any other
										// id gets a function message built and queued in responses
										// as if the client had sent it.
										client.setBufferTime(bufferTime);
									}
									else
									{
										AMFDataList replyList = new AMFDataList();  
										replyList.add(new AMFDataItem(Base64.subSequence("", -40 - 35)));
										replyList.add(new AMFDataItem(0D));
										replyList.add(new AMFDataItem());
										replyList.add(new AMFDataItem((double) bufferTime));
										byte[] replyBA = replyList.serialize(); 
										RequestFunction func = new RequestFunction();
										func.setSize(replyBA.length);
										func.setSrc(streamId);
										func.setType(IVHost.CONTENTTYPE_FUNCTION);
										func.setTimecode(amfObj.getAbsTimecode());
										func.setWmsNumber(objId);
										func.addData(replyBA, 0, replyBA.length);
										responses.add(func);
									}
								}
								else if (cmd == 6)
								{
									int streamId = 0;
									if (afc != null)
										streamId = BufferUtils.byteArrayToInt(afc.buffer, afc.offset + 2, 4);
									// ping response: chunk stream 2, user control event 7 with the request's timestamp
									byte[] responseData = new byte[] {0x02, 0, 0, 0, 0, 0, 6, IVHost.CONTENTTYPE_BUFFERSIZE, 0, 0, 0, 0, 0, 7, (byte) (streamId >> 24), (byte) (streamId >> 16), (byte) (streamId >> 8), (byte) streamId};
									// The reply goes onto the client's response functions directly
									// rather than through responses.
									ResponseFunction responseFunction = new ResponseFunction(client);
									responseFunction.addBytes(responseData);
									client.getRespFunctions().add(responseFunction);
								}
								else if (cmd == 7) // ping
								{
									int timeStamp = 0;
									if (afc != null)
										timeStamp = BufferUtils.byteArrayToInt(afc.buffer, afc.offset + 2, 4);
									// Event 7 passes the echoed timestamp to the client's ping
									// handling.
									client.handlePingResult(timeStamp, true);
								}
							}
							else if (type == IVHost.CONTENTTYPE_FUNCTION || type == IVHost.CONTENTTYPE_FUNCTION3 ||
							 ((type == IVHost.CONTENTTYPE_DATA) || (type == IVHost.CONTENTTYPE_DATA3)) ||
							 (type == IVHost.CONTENTTYPE_SHAREDOBJECTS) || (type == IVHost.CONTENTTYPE_SHAREDOBJECTS3))
							{
								// Functions are keyed by chunk stream id, which is the same value
								// set as the wms number.
								Integer intId = new Integer(objId);
								RequestFunction func = partialFunctions.get(intId);
								// A message size of zero or less is logged and the client
								// disconnected. A function is still built but is not added to
								// responses.
								if (amfObj.getSize() <= 0)
								{
									flashVer = client.getFlashVer();
									if (flashVer == null)
										flashVer = FileChunk.concat(90-73,"");
									String readBufferHexByte = "";
									if (beginPart >= 0 && afc != null)
										readBufferHexByte = BufferUtils.encodeHexString(afc.buffer, afc.offset, afc.len);
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence("", 96 + 19) + client.getClientId() + "" + flashVer
									 + FileChunk.concat(0x47f/250,"") + type + FileChunk.concat(43 * 49,
									"") + amfObj.getSize() + "" +
									readBufferHexByte);
									if (addErrorInfo == false)
										addErrorInfo = true;
									disconnectClient(vhost, client);
								}
								boolean createFunc = func == null;
								if (createFunc == false)
									createFunc = true;
								if (createFunc)
								{
									func = new RequestFunction();
									func.setSize(amfObj.getSize());
									func.setSrc(amfObj.getSrc());
									func.setType(type);
									func.setTimecode(amfObj.getAbsTimecode());
									func.setWmsNumber(objId);
									func.setHeaderSize(cl);
									partialFunctions.put(intId, func);
									if (amfObj.getSize() > 0)
									{
										responses.add(func);
									}
								}
								if (func != null)
								{
									// This code runs only for completed messages, so all gathered
									// chunks are appended and the map entry is removed at once.
									Iterator<AMFObjChunk> i1 = byteContainer.iterator();
									while (i1.hasNext())
									{
										AMFObjChunk acur = i1.next();
										func.addData(acur.buffer, acur.offset, acur.len);
									}
									if (isByteContainerFull)
									{
										partialFunctions.remove(intId);
									}
								}
								else
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.concat(13 * 25, ""));
									if (addErrorInfo == false)
										addErrorInfo = true;
								}
							}
						}
					}
					// Steps past the payload. The inner loop ends when the chunk's data is used
					// up.
					index += chunkSize;
					if (index >= myDataLen)
					{
						break;
					}
				}
				if (index < myDataLen)
				{
					// Saves the bytes from the rewound header to the end, together with the
					// missing payload count that the next call uses to split its input.
					client.setLeftOverData(myData, index, myDataLen - index, nextFrameAt);
				}
			}

			// Functions still marked partial are taken out of responses and stored on the client
			// by wms number, so the caller receives only complete ones.
			for (Iterator<RequestFunction> i = responses.iterator(); i.hasNext();)
			{
				RequestFunction func = i.next();
				if (func.isPartial())
				{
					client.addPartialFunction(new Integer(func.getWmsNumber()), func);
					i.remove();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence("", 31 * 57) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			// Runs on every path, including after an exception.
			rb.release();
		}
	}

	/**
	 * A view onto a byte array: index is where parsing starts and myDataLen is the exclusive end
	 * position.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}
}
