package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	// parses the incoming chunk data into messages
	public static void processNextRequest(INetConnection netConnection_p, ByteBuffer inBuffer_p, int dataOffset_p, int length_p, List incomingFunctions_p)
	{
		try
		{			
			int inPtr = 0;
			int inLen = length_p;
			byte[] bufferPtr = null;
			int processBufferOff = 0;
			
			
			byte[] leftOverData = netConnection_p.getLeftOverData();
			netConnection_p.clearLeftOverData();
			
			if (leftOverData != null)
			{
				// if there is data left over from the last process pass then
				// append the new data to the left over data so it can be processed
				inLen = leftOverData.length + length_p;
				bufferPtr = new byte[inLen];
				System.arraycopy(leftOverData, 0, bufferPtr, 0, leftOverData.length);
				// copy the data in last processByteBufferLen==length_p bytes of the byteBuffer to byte array
				inBuffer_p.position(inBuffer_p.limit()-length_p);
				inBuffer_p.get(bufferPtr, leftOverData.length, length_p);
			}
			else
			{
				// copy the data buffer if it isn't empty
				inLen = length_p;

				/*
				 * Reference the backing array of the MINA buffer directly to avoid
				 * copying it into another array.
				 */

				try
				{
					bufferPtr = inBuffer_p.array();
					inPtr = inBuffer_p.limit()-length_p;
					inLen += inPtr;
				}
				catch(Exception ex)
				{
					// not able to avoid copying byte buffer.
				}

				// if we can't avoid copying the byte buffer to a byte array then do so here
				if (bufferPtr == null)
				{
					bufferPtr = new byte[length_p];
					
					// copy the data in last processByteBufferLen==length_p bytes of the byteBuffer to byte array
					inBuffer_p.position(inBuffer_p.limit()-length_p);
					inBuffer_p.get(bufferPtr);
				}
			}

			int inPtrStart = inPtr;
			int bytesAvailable = inLen - inPtr;

			AMFObj reqAmfObj = null;
			IMediaStream mediaStream = null;
			int mediaStreamNumber = -1;
			
			int prevWMSNumber = -1;
			
			Map wmsRequests = new HashMap();
			
			// reload the partial functions from the netconnection context to be continued.
			Map partialFunctions = netConnection_p.getPartialFunctions();
			Iterator iter = partialFunctions.keySet().iterator();
			while(iter.hasNext())
			{
				Integer id = (Integer)iter.next();
				wmsRequests.put(id, partialFunctions.get(id));
				incomingFunctions_p.add(partialFunctions.get(id));
			}
			
			// clear all the partial functions in the netconnection context
			netConnection_p.clearPartialFunctions();
			
			List inAmfObjs = netConnection_p.getReqAMFObjs();
			MediaStreamMap inStreams = netConnection_p.getStreams();
			
			// get the remaining amount of data from the last message if there is any data left over
			int remainingData;

			// set once the connection has been closed because of a parse error
			boolean errorFound = false;

			int inPtrLast;

            // default chunk size
            int receiveChunkSize = netConnection_p.getReceiveChunkSize();
			
			while (true)
			{
				inPtrLast = inPtr;

				int curHeaderLen = 1;

				switch (bufferPtr[inPtr] & 255 & 192)
				{
					case 64 :
						curHeaderLen = 8;
						break;
					case 128 :
						curHeaderLen = 4;
						break;
					case 192 :
						curHeaderLen = 1;
						break;
					case 0 :
						curHeaderLen = 12;
						break;
					default :
						// can not happen
						String hexStr = Integer.toHexString(bufferPtr[inPtr] & 255);
						WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.subSequence("", 1428 / 216) + hexStr + FileChunk.concat(37 * 47, "") + inPtr);
						
						// is this a bad link?
						if (!errorFound)
						{
							errorFound = true;
							netConnection_p.close();
						}
						break;
				}

				int wmsNumberLen = 0;

				int wmsNumber = bufferPtr[inPtr] & 63;
				
				if (wmsNumber <= 1)
				{
					inPtr++;
					wmsNumberLen += wmsNumber + 1;
					if (inPtr + wmsNumberLen > inLen)
					{
						inPtr = inPtrLast;
						break;
					}
					wmsNumber =64 + BufferUtils.byteArrayToInt(bufferPtr, inPtr, wmsNumberLen, true);
					// substract one for the loop
					inPtr += wmsNumberLen - 1;
				}

				// only look up the message object if we're not dealing with the last one
				if (prevWMSNumber != wmsNumber)
				{
					reqAmfObj = wmsNumber < inAmfObjs.size() ? (AMFObj)inAmfObjs.get(wmsNumber) :  null ;
					if (reqAmfObj == null)
					{
						reqAmfObj = new AMFObj(wmsNumber, netConnection_p.getObjectEncoding());
						while(inAmfObjs.size()<=wmsNumber)
							inAmfObjs.add(null);
						inAmfObjs.set(wmsNumber, reqAmfObj);
					}
					prevWMSNumber = wmsNumber;
				}

				if (inPtr + curHeaderLen + wmsNumberLen > inLen)
				{
					inPtr = inPtrLast;					
					break;
				}

				inPtr++;

				long temp = -1;
				if (curHeaderLen >= 4)
				{
					temp = BufferUtils.byteArrayToInt(bufferPtr, inPtr, 3, false);

					// if the timestamp is ffffff, set the longtimecode for this to be true
					// for the next message
					reqAmfObj.setLongTimecode(temp == 16777215L);
					
					inPtr += 3;
				}

				if (curHeaderLen >= 8)
				{

					int len = BufferUtils.byteArrayToInt(bufferPtr, inPtr, 3, false);
					inPtr += 3;
					reqAmfObj.setSize(len);
					reqAmfObj.setType(bufferPtr[inPtr] & 255);
					inPtr++;
				}
				if (curHeaderLen == 12)
				{
					reqAmfObj.setSrc(BufferUtils.byteArrayToInt(bufferPtr, inPtr, 4, true));
					inPtr += 4;
				}
				
				
				// if the longtimecode is set then grab the new timecode
				if (reqAmfObj.isLongTimecode())
				{
					if (inPtr + 4 > inLen)
					{
						inPtr = inPtrLast;					
						break;
					}

					temp = BufferUtils.byteArrayToLong(bufferPtr, inPtr, 4, false);
					reqAmfObj.setTimecode(temp);
					inPtr += 4;
				}
				
				int src = reqAmfObj.getSrc();
				int type = reqAmfObj.getType();
				int chunkSizeAvailable = receiveChunkSize;

				// a non partial header is sent with a new message and needs a
				// clean rx buffer to read the message
				if (curHeaderLen >= 4)
					reqAmfObj.clearByteContainer();

				// get the remaining amount of data from the last message if there is any data left over
				remainingData = reqAmfObj.getSize() - reqAmfObj.getByteContainerLevel();

				if (remainingData < 0)
				{
					WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence("", 3 - 7) + remainingData);
					
					// bad link?
					if (!errorFound)
					{
						errorFound = true;
						netConnection_p.close();
						
						break;
					}
					
					remainingData = 0;
				}

				// if we have more data left to read for the current message that we have in the streams buffer then
				// shrink the remaining data to the currently available amount of data
				if (chunkSizeAvailable > remainingData)
					chunkSizeAvailable = remainingData;

				// if we don't have the minimum amount of data it takes to fill a message then break and wait for more data
				if (inPtr + chunkSizeAvailable > inLen)
				{
					inPtr = inPtrLast;
					break;
				}

				if (temp == -1)
					temp = reqAmfObj.getTimecode();
				else if (curHeaderLen < 12 && !reqAmfObj.isLongTimecode())
					reqAmfObj.setTimecode(temp);
				
				if (reqAmfObj.isByteContainerEmpty())
				{
					long prevTime = reqAmfObj.getAbsTimecode();
					String timecodeInfo = "";
					if (reqAmfObj.isLongTimecode())
					{
						reqAmfObj.setAbsTimecodeLong(temp);
						Base64.subSequence("", 98 + 50);
					}
					else if (curHeaderLen == 12)
					{
						/*
						 * If the previous absolute timecode lies just above a 24-bit boundary and the new
						 * timecode lies just below it, the timecode has wrapped back: keep the upper bits
						 * of the previous timecode, one step lower.
						 */
						long high = prevTime & -16777216L;
						long low = prevTime & (16777216L -1L);

						// case = high > 0 && low <= 0xfa (250) && temp >= 0xffff06
						if (high > 0 && low <= 250 && temp >= (16777216L - 250L))
						{
							long fixTC = high - 16777216L +temp;
							reqAmfObj.setAbsTimecodeLong(fixTC);
							Base64.subSequence("", 20 - 14);
							WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.concat(1236 / 208, "")+high+Base64.subSequence("", 9 - 43)+low+FileChunk.concat(782 / 147, "")+temp+Base64.subSequence("", 902 / 187)+fixTC);
						}
						else
						{
							reqAmfObj.setAbsTimecodeShort(temp);
							if (prevTime == 0)
								reqAmfObj.setTimecode(temp);
							Base64.subSequence("", 5 * 45);
						}
					}
					else
					{
						reqAmfObj.incAbsTimecode(temp);
						Base64.subSequence("", -11 - 43);
					}
				}

				List inChunks = null;
				AMFObjChunk amfImpInfo = null;
				
				reqAmfObj.addChunk(bufferPtr, inPtr, chunkSizeAvailable);

				reqAmfObj.incByteContainerLevel(chunkSizeAvailable);
				
				boolean isByteContainerFull = reqAmfObj.isByteContainerFull();
				if (isByteContainerFull)
				{
					inChunks = reqAmfObj.getChunks();
					int inChunksLen = inChunks.size();
					if(inChunksLen > 0)
					{
						amfImpInfo = (AMFObjChunk)inChunks.get(0);
					}
					
					reqAmfObj.clearByteContainer();
					reqAmfObj.setLongTimecode(false);
				}

				if (isByteContainerFull && (type == IVHost.CONTENTTYPE_AUDIO || type == IVHost.CONTENTTYPE_VIDEO || type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3) && src > 0)
				{
					if (src != mediaStreamNumber)
					{
						IMediaStream targetStream = ((NetConnection)netConnection_p).getTargetStream();
						if (targetStream != null)
							mediaStream = targetStream;
						else
							mediaStream = inStreams.getStream(netConnection_p, src);
					}

					if (mediaStream != null)
					{
						mediaStreamNumber = src;

						int inChunksLen = inChunks.size();
						int dataLen = reqAmfObj.getSize();
						
						if (type == IVHost.CONTENTTYPE_AUDIO)
						{
							mediaStream.setAudioSize(dataLen);
							mediaStream.setAudioTC(reqAmfObj.getAbsTimecode());
							mediaStream.startAudioPacket();
							for(int i=0;i<inChunksLen;i++)
							{
								AMFObjChunk info = (AMFObjChunk)inChunks.get(i);
								mediaStream.addAudioData(info.buffer, info.offset, info.len);
                                ((NetConnection)netConnection_p).incrementMediaInBytes(info.len);
							}
							
						}
						else if (type == IVHost.CONTENTTYPE_VIDEO)
						{
							mediaStream.setVideoSize(dataLen);
							mediaStream.setVideoTC(reqAmfObj.getAbsTimecode());
							mediaStream.startVideoPacket();
							for(int i=0;i<inChunksLen;i++)
							{
								AMFObjChunk info = (AMFObjChunk)inChunks.get(i);
								mediaStream.addVideoData(info.buffer, info.offset, info.len);
                                ((NetConnection)netConnection_p).incrementMediaInBytes(info.len);
							}
						}
						else	// data types 18 and 15
						{
							mediaStream.setDataType(type);
							mediaStream.setDataSize(dataLen);
							mediaStream.setDataTC(reqAmfObj.getAbsTimecode());
							mediaStream.startDataPacket();
							for(int i=0;i<inChunksLen;i++)
							{
								AMFObjChunk info = (AMFObjChunk)inChunks.get(i);
								mediaStream.addDataData(info.buffer, info.offset, info.len);
                                ((NetConnection)netConnection_p).incrementMediaInBytes(info.len);
							}
						}
					}
					else
						mediaStreamNumber = -1;
				}
				// Set chunk size
				if(type == IVHost.CONTENTTYPE_SETCHUNKSIZE && isByteContainerFull)
				{
					if (amfImpInfo != null)
					{
						int newChunkSize = BufferUtils.byteArrayToInt(amfImpInfo.buffer, amfImpInfo.offset);
						// a chunk size must be positive
						if (newChunkSize > 0)
							receiveChunkSize = newChunkSize;
					}
                    netConnection_p.setReceiveChunkSize(receiveChunkSize);
                    WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.concat(328 / 109, "") + receiveChunkSize);
				}
				else if (type == IVHost.CONTENTTYPE_WATCHDOG && isByteContainerFull)
				{
					int value = 0;
					if (amfImpInfo != null)
						value = BufferUtils.byteArrayToInt(amfImpInfo.buffer, amfImpInfo.offset);
				}
				else if (type == IVHost.CONTENTTYPE_BUFFERSIZE && isByteContainerFull)
				{

					int eventType = 0;

					if (amfImpInfo != null)
						eventType = BufferUtils.byteArrayToInt(amfImpInfo.buffer, amfImpInfo.offset, 2);

					if (eventType == 3)
					{
						int val1 = 0;
						int val2 = 0;
						if (amfImpInfo != null)
						{
							val1 = BufferUtils.byteArrayToInt(amfImpInfo.buffer, amfImpInfo.offset + 2, 4);
							val2 = BufferUtils.byteArrayToInt(amfImpInfo.buffer, amfImpInfo.offset + 6, 4);
						}
						AMFDataList list = new AMFDataList();
						list.add(new AMFDataItem(FileChunk.concat(316 / 52, "")));
						list.add(new AMFDataItem(0.0));
						list.add(new AMFDataItem());
						list.add(new AMFDataItem((double) val2));

						byte[] data = list.serialize();
						RequestFunction func = new RequestFunction();
						func.setSize(data.length);
						func.setSrc(val1);
						func.setType(IVHost.CONTENTTYPE_FUNCTION);
						func.setTimecode(reqAmfObj.getAbsTimecode());
						func.setWmsNumber(wmsNumber);
						func.addData(data, 0, data.length);
						
						List localFuncs = new ArrayList();
						localFuncs.add(func);
						NetConnectionProcessFunctions.processFunctions(netConnection_p, localFuncs);
					}
					else if (eventType == 6)
					{
						int val1 = 0;

						if (amfImpInfo != null)
							val1 = BufferUtils.byteArrayToInt(amfImpInfo.buffer, amfImpInfo.offset + 2, 4);

						// ping response: chunk stream 2, user control event 7 with the request's timestamp
						byte[] bytes = new byte[] {0x02, 0, 0, 0, 0, 0, 6, IVHost.CONTENTTYPE_BUFFERSIZE, 0, 0, 0, 0, 0, 7, (byte) (val1 >> 24), (byte) (val1 >> 16), (byte) (val1 >> 8), (byte) val1};
						
						ResponseFunction func = new ResponseFunction(netConnection_p);
						func.addBytes(bytes);
						netConnection_p.getRespFunctions().add(func);
					}
					else if (eventType == 7)
					{
						int val1 = 0;
						if (amfImpInfo != null)
							val1 = BufferUtils.byteArrayToInt(amfImpInfo.buffer, amfImpInfo.offset + 2, 4);
						netConnection_p.handlePingResult(val1, true);
					}
				}
				else if ((type == IVHost.CONTENTTYPE_FUNCTION || type == IVHost.CONTENTTYPE_FUNCTION3 || type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3 || type == IVHost.CONTENTTYPE_SHAREDOBJECTS || type == IVHost.CONTENTTYPE_SHAREDOBJECTS3) && isByteContainerFull)
				{
					RequestFunction func = (RequestFunction)wmsRequests.get(new Integer(wmsNumber));

					if (reqAmfObj.getSize() <= 0)
					{
						WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.subSequence("", 380 / 93)+type+Base64.subSequence("", 41 - -64)+reqAmfObj.getSize());
						if (!errorFound)
						{
							errorFound = true;
							netConnection_p.close();
							break;
						}
					}
					
					boolean newRequest = func == null;
					if (!newRequest)
						newRequest = true;

					if (newRequest)
					{
						func = new RequestFunction();
						func.setSize(reqAmfObj.getSize());
						func.setSrc(reqAmfObj.getSrc());
						func.setType(type);
						func.setTimecode(reqAmfObj.getAbsTimecode());
						func.setWmsNumber(wmsNumber);
						wmsRequests.put(new Integer(wmsNumber), func);

						if (reqAmfObj.getSize() > 0)
							incomingFunctions_p.add(func);
					}
					
					if (func != null)
					{
						int inChunksLen = inChunks.size();
						for(int i=0;i<inChunksLen;i++)
						{
							AMFObjChunk info = (AMFObjChunk)inChunks.get(i);
							func.addData(info.buffer, info.offset, info.len);
						}
						
						if (isByteContainerFull)
						{
							List localFuncs = new ArrayList();
							localFuncs.add(func);
							NetConnectionProcessFunctions.processFunctions(netConnection_p, localFuncs);

							incomingFunctions_p.remove(func);
							wmsRequests.remove(new Integer(wmsNumber));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.subSequence("", 83 + 91));
					}
				}
				
				inPtr += chunkSizeAvailable;
				
				if (inPtr >= inLen)
					break;
			}

			if (inPtr < inLen)
			{				
				netConnection_p.setLeftOverData(bufferPtr, inPtr, inLen - inPtr);
			}
			
			Iterator incomingFuncItr = incomingFunctions_p.iterator();
			while(incomingFuncItr.hasNext())
			{
				RequestFunction func = (RequestFunction)incomingFuncItr.next();
				if (func.isPartial())
				{
					netConnection_p.addPartialFunction(new Integer(func.getWmsNumber()), func);
					incomingFuncItr.remove();
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.subSequence("", 253 / 40) + ex.toString());
			ex.printStackTrace();
		}
		finally
		{
			inBuffer_p.release();
		}
	}
 	
}
