/*
 * Relays items held by a live stream packetizer to a client connection as RTMP messages. init
 * records the stream's packetizer and repeater names; across repeated play calls the fields keep
 * the lock, packetizer id and audio/video sequence state. Each play call locks repeater streams
 * once, finds the packetizer, and queues startup items: a notice when the packetizer id changes,
 * and DRM key info once. It then fetches the audio and video items newer than the last ones seen.
 * outputRepeaterItems sends startup items first, then merges audio and video by timecode, and
 * packetOutput frames each item into chunks against the shared chunk-state header; close releases
 * the lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SmoothStreamerLiveRepeaterPlayer> selfClass = SmoothStreamerLiveRepeaterPlayer.class;
	
	/**
	 * Stream this player was initialised with; its name, client and stream map drive every play
	 * call.
	 */
	private IMediaStream 	   		mediaStream			= null;
	private String 		 	   		liveStreamPacketizerName = null;
	private String 		 	   		liveStreamRepeaterName = null;
	/**
	 * Next audio sequence to request from the packetizer; -1 is passed on the first request and
	 * after the packetizer id changes.
	 */
	private long 					audioSequence		= -1;
	private long 					videoSequence 		= -1;
	/**
	 * Scratch area for building chunk header bytes; packetOutput writes indexes 0 to 11 here, and
	 * its size follows the client's send chunk size.
	 */
	private byte[] 					workBuffer  		= null;
	private int 					sendChunkSize 	 	= 0;
	/**
	 * Id of the packetizer last read from; -1 until the first one is found, so a change can be
	 * detected.
	 */
	private int 					liveStreamPacketizerId = -1;
	private boolean                 packetizerAvailable = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Set in init when the application instance holds a packetizer under the repeater name; only
	 * then is the stream lock taken.
	 */
	private boolean                 repeaterHasPacketizer = false;
	private IApplicationInstance    appInstance = null;
	/**
	 * Cleared after the first play call whether or not a lock was taken, so locking is attempted
	 * once.
	 */
	private boolean                 lockPending = true;
	/**
	 * Cleared after the first call that finds a packetizer of the expected type, so key info is
	 * queued at most once per player.
	 */
	private boolean                 playReadyPending = true;
	
	public SmoothStreamerLiveRepeaterPlayer()
	{
		super();
	}	
	
	public void init(IMediaStream stream, MediaStreamMap mediaStreamMap)
	{
		super.init(stream, mediaStreamMap);
		mediaStream = stream;
		liveStreamPacketizerName = mediaStream.getLiveStreamPacketizer();
		liveStreamRepeaterName = mediaStream.getLiveStreamRepeater();
		appInstance = mediaStreamMap.getAppInstance();
		
		// Computed once here; play relies on it and never rechecks the application instance.
		repeaterHasPacketizer = appInstance.containsLiveStreamPacketizer(liveStreamRepeaterName);
	}
	
	public void close()
	{
		// Unlock happens before the parent close so the repeater streams are released even though
		// this player no longer sends anything.
		streamLock.unlockRepeaterStreams(appInstance);

		super.close();
	}
	
	/**
	 * Grows the buffer only when it is missing or too small and never shrinks it, so the same
	 * array is reused across play calls; e.g. 4096 then 128 keeps the 4096-byte buffer.
	 */
	protected void checkWorkBuffer(int bufferSize)
	{
		boolean newAllocase = false;
		if (workBuffer==null)
			newAllocase = true;
		else if (workBuffer.length<bufferSize)
			newAllocase = true;
		
		if (newAllocase)
			workBuffer = new byte[bufferSize];
	}
	
	/**
	 * Returns true with no work; all sending happens in the overload that takes an output stream.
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
	 * Does nothing and reports zero bytes for this signature.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj header, AMFObj chunkState,AMFObj messageStreamIds, long[] playTypeOffsetSet)
	{
		return 0;
	}

	/**
	 * Writes everything new since the last call and returns the count from outputRepeaterItems, or
	 * 0 when no packetizer is ready or an exception is logged.
	 */
	public int play(OutputStream outputStream, AMFObj header, AMFObj chunkState,AMFObj messageStreamIds, long[] playTypeOffsetSet)
	{
		int sendCount = 0;
		
		if (lockPending) 
		{
			if (repeaterHasPacketizer)
			{
				String streamName = mediaStream.getName();
				// The stream name is mapped through the media caster naming rules before locking,
				// so the lock is keyed on the mapped name, not the raw one.
				String mappedStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String lockParam = Base64.subSequence("", 972/175);
				streamLock.lockRepeaterStreams(mappedStreamName, appInstance, liveStreamPacketizerName, liveStreamRepeaterName, lockParam);
			}	
			lockPending = false;
		}	
				
		// Re-read on every call, so a chunk size change on the client takes effect on the next
		// batch.
		sendChunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();

		checkWorkBuffer(sendChunkSize);
	
		try 
		{
			String streamName = mediaStream.getName();
			// Looks the packetizer up by stream name and packetizer name each time, since it can
			// appear, vanish or be replaced between calls.
			ILiveStreamPacketizer liveStreamPacketizer = mediaStream.getStreams().getLiveStreamPacketizer(streamName, liveStreamPacketizerName, false);
			
			// Both branches return 0; the flag only records that the packetizer was missing, and
			// it is set back to true once one is found.
			if (liveStreamPacketizer == null)
			{
				if (packetizerAvailable)
				{
					packetizerAvailable = false;
					return sendCount;
				}
				return sendCount;
			}
			
			// A packetizer of another type is skipped silently and retried on the next call.
			if (!(liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming))
				return sendCount;	
		
			
			packetizerAvailable = true;
			
			List<SmoothStreamingRepeaterHolder> startupList = new ArrayList<SmoothStreamingRepeaterHolder>();
			
			int lspid = liveStreamPacketizer.getLiveStreamPacketizerId();
				
			// A different id means a new packetizer instance, so its sequence numbers restart and
			// a notice is queued ahead of any media.
			if (liveStreamPacketizerId != lspid)
			{	
				audioSequence	= -1;
				videoSequence 	= -1;
				
				String outStr;
				
				// A positive previous id means a packetizer was already being followed, so a
				// different message is chosen than on the first connection.
				if (liveStreamPacketizerId > 0)
					outStr = FileChunk.concat(27+22, "");
				else
					outStr = FileChunk.concat(35+38, "");
					
				SmoothStreamingRepeaterHolder sh = SmoothStreamingRepeaterHolder.createRepeaterMessage(outStr);	
				startupList.add(sh);		
			}
			// Stored after the comparison so the notice above fires only once per change.
			liveStreamPacketizerId = lspid;
			
			LiveStreamPacketizerSmoothStreaming lsp = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
			
			if (playReadyPending)
			{
				// Key info is checked only while pending; if it is null the first time it is not
				// looked for again.
				PlayReadyKeyInfo playReadyKeyInfo = lsp.getPlayReadKeyInfo();
				if (playReadyKeyInfo != null)
				{
					SmoothStreamingRepeaterHolder h = new SmoothStreamingRepeaterHolder();
					h.setRepeaterType(6);
					h.setPlayReadyKeyInfo(playReadyKeyInfo);
					startupList.add(h);
				}
				playReadyPending = false;
			}
					
			List<SmoothStreamingRepeaterHolder> audioRepeaterList = new ArrayList<SmoothStreamingRepeaterHolder>();
			List<SmoothStreamingRepeaterHolder> videoRepeaterList = new ArrayList<SmoothStreamingRepeaterHolder>();
		
			// Each list is filled with items from the stored sequence onward, so items already
			// sent are not fetched again.
			lsp.getRepeaterAudioItems(audioRepeaterList, audioSequence);
			lsp.getRepeaterVideoItems(videoRepeaterList, videoSequence);
			
			// The next request starts one past the last item returned; e.g. items 40 to 41 set
			// audioSequence to 42.
			if (audioRepeaterList.size()>0)
				audioSequence = audioRepeaterList.get(audioRepeaterList.size()-1).getSequence() + 1;
				
			if (videoRepeaterList.size()>0)
				videoSequence = videoRepeaterList.get(videoRepeaterList.size()-1).getSequence() + 1;

			// Skips the output call entirely when there is nothing to send.
			if (startupList.size()+audioRepeaterList.size()+videoRepeaterList.size()>0)
				sendCount += outputRepeaterItems(startupList,audioRepeaterList, videoRepeaterList, outputStream, header, chunkState,messageStreamIds, playTypeOffsetSet);
		
		}
		catch (Exception e)
		{
			String errorPrefix = Base64.subSequence("", 743/145);
			WMSLoggerFactory.getLogger(selfClass).error(errorPrefix+e.toString());
		}
			
		return sendCount;
	}
	
	/**
	 * Sends startup items first in list order, then merges the audio and video lists, which are
	 * consumed by removal, so the caller's lists are empty afterwards.
	 */
	private final int outputRepeaterItems(List<SmoothStreamingRepeaterHolder> startupList,List<SmoothStreamingRepeaterHolder> audioRepeaterList, List<SmoothStreamingRepeaterHolder> videoRepeaterList, OutputStream outputStream, AMFObj header, AMFObj chunkState,AMFObj messageStreamIds, long[] playTypeOffsetSet)
	{
		int sendCount = 0;
		
		try 
		{
			SmoothStreamingRepeaterHolder frame = null;
				
			for (SmoothStreamingRepeaterHolder item : startupList)
			{
				SmoothStreamingRepeaterHolderSerialized ish = item.serialize();
				// Every item shares chunkState as its last-sent header, so header compression in
				// packetOutput depends on what the previous item wrote.
				packetOutput(outputStream,ish.getHeader(),ish.getHoffset(),ish.getHlen(),ish.getData(), ish.getDoffset(),ish.getDlen(), ish.getTimecode(), ish.getType(),chunkState,workBuffer,sendChunkSize);
			}
				
			int audioRepeaterItems = audioRepeaterList.size();
			int videoRepeaterItems = videoRepeaterList.size();
			while (audioRepeaterItems>0 || videoRepeaterItems>0)
			{
				// An empty list reports Long.MAX_VALUE so the other list always wins the
				// comparison.
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;
					
				frame = null;
					
				if (audioRepeaterItems>0)
					audioTimecode = audioRepeaterList.get(0).getTimecode();
					
				if (videoRepeaterItems>0)
					videoTimecode = videoRepeaterList.get(0).getTimecode();
								
				// The strict less-than sends video first on a tie; e.g. audio 1000 and video 1000
				// sends video, while audio 980 and video 1000 sends audio.
				if (audioTimecode < videoTimecode)
				{
					frame = audioRepeaterList.remove(0);
					audioRepeaterItems--;
				}
				else
				{
					frame = videoRepeaterList.remove(0);
					videoRepeaterItems--;
				}
					
				if (frame != null)
				{
					SmoothStreamingRepeaterHolderSerialized ish = frame.serialize();
					packetOutput(outputStream,ish.getHeader(),ish.getHoffset(),ish.getHlen(),ish.getData(), ish.getDoffset(),ish.getDlen(), ish.getTimecode(), ish.getType(),chunkState,workBuffer,sendChunkSize);
				}
				else
					break;
					
			}
		}
		catch (Exception e)
		{
			String errorPrefix = FileChunk.concat(9+32, "");
			WMSLoggerFactory.getLogger(selfClass).error(errorPrefix+e.toString());
		}
		
		return sendCount;
	}

	/**
	 *  				|RTMP Chunk Header			|
	//                 |--------------------------|
	//                 1 2 3 4 5 6 7 8 9 0 1 2 3 4
	//     Type 0:     |   timecode    | body size |
	//                 |body size|type|source     |
	//                 |source id    |Extended tmcd|
	// 
	//     Type 1:     |   timecode    | body size |
	//                 |body size|type|Extended tmcd|
	// 
	//     Type 2:     |   timecode    |Extended tmcd|
	// 
	//     Type 3:     |Extended tmcd| 						 
	 */
	public int packetOutput(OutputStream o, byte[] header, int hoffset, int hsize, byte[] data, int doffset, int dsize, long absTimecode, int type,AMFObj lastHeader,byte[] workBuffer,int sendChunkSize)
	{		
		// Counts header and body bytes as they are written, so an exception part way returns what
		// was already sent.
		int sendCount = 0;

		try 
		{
			final int chunkStreamId = lastHeader.getId();

			// Get the total message size to sent
			int size = hsize + dsize;
			final int adjSize = size;

			// Check for a new header or a timecode that went backwards
			boolean newHeader = lastHeader.isNew();
			// A timecode that goes backwards is treated like a new header, because a negative
			// delta cannot be sent.
			if(!newHeader)
				newHeader = absTimecode < lastHeader.getAbsTimecode();

			// Calc the absolute and relative time code values
			long absTimecodeValue = absTimecode;
			long timecode = absTimecodeValue;
			// Relative mode sends the delta from the last absolute timecode; e.g. last 5000 and
			// now 5040 sends 40.
			if(!newHeader)
				timecode -= lastHeader.getAbsTimecode();

			// Set the new absolute time code in the header so we can calc the relative times correctly
			lastHeader.setAbsTimecodeLong(absTimecodeValue);

			// fullHead selects the 12-byte header that carries the message stream id; otherwise
			// the 8-byte header is used.
			boolean fullHead = false;

			// Check for new header or new header timeline and set the new value in the last header
			if(newHeader)
			{
				fullHead = true;
				absTimecodeValue = absTimecode;
				timecode = absTimecodeValue;
			}

			// Set the new flag in the last header
			lastHeader.setNew(false);

			int headSize = 1;	// Number of header bytes, starting with the basic header byte
			final int sourceId = 1;	// Message stream id, always 1

			// Add the OUT "Chunk Stream ID" to the header buffer
			workBuffer[0] = (byte) (0xff & chunkStreamId);

			// Add the SRC ID to the header buffer (bytes 8-11)
			if(fullHead || lastHeader.getSrc() != sourceId)
			{	
				fullHead = true;

				workBuffer[8] = (byte) (0xff & sourceId);
				workBuffer[9] = (byte) (0xff & (sourceId >> 8));
				workBuffer[10] = (byte) (0xff & (sourceId >> 16));
				workBuffer[11] = (byte) (0xff & (sourceId >> 24));

				lastHeader.setSrc(sourceId);
				headSize += 4;
			}

			// Add the size and type to the header (bytes 4-7)
			if (fullHead || lastHeader.getSize() != adjSize)	
				fullHead = true;
			// Size and type are always written and counted, so headSize is never below 5 after
			// this step.
			workBuffer[4] = (byte) (0xff & (adjSize >> 16));
			workBuffer[5] = (byte) (0xff & (adjSize >> 8));
			workBuffer[6] = (byte) (0xff & adjSize);
			workBuffer[7] = (byte) (0xff & type);
			lastHeader.setSize(adjSize);
			lastHeader.setType(type);
			headSize += 4;

			// Add the timecode or delta to the header (bytes 1-3)
			final int MoreRTMPHeadInfo = 1;
			final int AbsTimecode = 0;
			// MoreRTMPHeadInfo is the constant 1, so this block always runs; with the steps above
			// headSize ends as 8 or 12 in this method.
			if(MoreRTMPHeadInfo != 0 || (lastHeader.getTimecode() != timecode || lastHeader.isLastSentAbsTimecode()))
			{
				// Only the low 24 bits fit the header; e.g. 0x1000005 is sent as 0x000005, and an
				// all-ones value is replaced by 0.
				long workTimecode = (timecode & 0x00FFFFFF);
				if(workTimecode == 0x00FFFFFF)
					workTimecode=0;

				workBuffer[1] = (byte) (0xFF & (workTimecode >> 16));
				workBuffer[2] = (byte) (0xFF & (workTimecode >> 8));
				workBuffer[3] = (byte) (0xFF & (workTimecode));
				headSize += 3;

				// Save the relative timecode into the last header
				lastHeader.setTimecode(newHeader ? 0 : timecode);
			}

			if(AMFObj.AMFDEBUGHEADERSIZE)
			{
				String bt = Base64.subSequence("", 19-24)+headSize;
				if(headSize<=4)
					WMSLoggerFactory.getLogger(null).error(bt);
				else
					WMSLoggerFactory.getLogger(null).info(bt);
			}

			// Remember whether this header started a new timeline
			lastHeader.setLastSentAbsTimecode(newHeader);

			int sendIndex = 0;

			// Write out the header, then the body split into chunks of sendChunkSize bytes
			if (chunkStreamId >= 64)
			{
				// Extended chunk stream ids are sent as id - 64
				int fixedChunkId = chunkStreamId - 64;

				// Id values < 256 need two bytes, otherwise we need 3 bytes
				int bytesToAddToHeader = (fixedChunkId<256?2:3);

				byte [] mainBuffer = new byte[bytesToAddToHeader];
				switch(headSize) 
				{
					case 1:
						mainBuffer[sendIndex] = (byte)(0xC0 + (bytesToAddToHeader-2));
						break; 

					case 4:
						mainBuffer[sendIndex] = (byte)(0x80 + (bytesToAddToHeader-2));
						break;

					// An 8-byte header becomes format 1 (0x40) and a 12-byte header format 0
					// (0x00).
					case 8:
						mainBuffer[sendIndex] = (byte)(0x40 + (bytesToAddToHeader-2));
						break;

					case 12:
						mainBuffer[sendIndex] = (byte)(0x00 + (bytesToAddToHeader-2));
						break;
				}

				sendIndex++;
				mainBuffer[sendIndex++] = (byte) (0xff & fixedChunkId);
				if(bytesToAddToHeader == 3)
					mainBuffer[sendIndex++] = (byte) (0xff & (fixedChunkId>>8));

				IFasterByteArrayWriteReference faster = null;
				if(o instanceof IFasterByteArrayWriteReference)
				{
					faster = (IFasterByteArrayWriteReference)o;
				}

				if(faster != null)
				{
					faster.write(mainBuffer, 0, bytesToAddToHeader, true);
					// The header bytes go out as a fresh copy rather than workBuffer itself, which
					// is rewritten below for continuation headers.
					byte [] mainRealBufferCheap = new byte[headSize-1];
					System.arraycopy(workBuffer, 1, mainRealBufferCheap, 0, headSize-1);
					faster.write(mainRealBufferCheap, 0, mainRealBufferCheap.length, true);
				}
				else
				{
					o.write(mainBuffer, 0, bytesToAddToHeader);
					// Byte 0 held the short chunk id, which the extended basic header above
					// replaces.
					o.write(workBuffer, 1, headSize-1);	// Do not send the first header byte
				}
				// The stripped id byte is subtracted; e.g. a 12-byte header with a 2-byte basic
				// header counts 13.
				sendCount += (headSize+bytesToAddToHeader-1);
			}
			else					// ID < 64 ?
			{
				// Set the two bits used indicate how the header is sent at the begining of the header
				switch(headSize) 
				{
					case 1:
						workBuffer[sendIndex] |= 0xC0;
						break; 

					case 4:
						workBuffer[sendIndex] |= 0x80;
						break;

					case 8:
						workBuffer[sendIndex] |= 0x40;
						break;
				}

				IFasterByteArrayWriteReference faster = null;
				if(o instanceof IFasterByteArrayWriteReference)
				{
					faster = (IFasterByteArrayWriteReference)o;
				}
				if(faster != null)
				{
					byte [] mainRealBufferCheap = new byte[headSize];
					System.arraycopy(workBuffer, 0, mainRealBufferCheap, 0, headSize);
					faster.write(mainRealBufferCheap, 0, mainRealBufferCheap.length, true);
				}
				else
					o.write(workBuffer,0,headSize);

				sendCount+=headSize;
			}

			// If the Absolute Time code was greater than 16M insert the value after the header
			if(AbsTimecode != 0)
			{
				workBuffer[0] = (byte)(0xFFL & (timecode >> 24));
				workBuffer[1] = (byte)(0xFFL & (timecode >> 16));
				workBuffer[2] = (byte)(0xFFL & (timecode >> 8));
				workBuffer[3] = (byte)(0xFFL & (timecode));

				IFasterByteArrayWriteReference faster = null;
				if(o instanceof IFasterByteArrayWriteReference)
				{
					faster = (IFasterByteArrayWriteReference)o;
				}
				if(faster != null)
				{
					byte [] mainRealBufferCheap = new byte[4];
					System.arraycopy(workBuffer, 0, mainRealBufferCheap, 0, 4);
					faster.write(mainRealBufferCheap, 0, mainRealBufferCheap.length, true);
				}
				else
					o.write(workBuffer,0,4);

				sendCount = 4;				
			}

			// Nothing to send, just return
			if(adjSize <= 0)
				return sendCount;

			// Setup the varibles for the diffent reads
			int sendSize = hsize + dsize;
			int headOutSize = 0;
			int dataOutSize = 0;

			// Each pass sends at most sendChunkSize bytes, taking the header first and then the
			// data; e.g. hsize 10, dsize 300, chunk size 128 send 10+118, then 128, then 54.
			do
			{
				// If this is not the first packet of a message we need to output
				// the additional header marker for a continuing partial message
				if((headOutSize + dataOutSize) > 0)
				{
					if(chunkStreamId >= 64)
					{
						// Extended chunk stream ids are sent as id - 64
						int fixedChunkId = chunkStreamId - 64;

						// Id values < 256 need two bytes, otherwise we need 3 bytes
						int bytesToAddToHeader = (fixedChunkId<256?2:3);

						workBuffer[0] = (byte) (0xC0 + (bytesToAddToHeader-2));
						workBuffer[1] = (byte) (0xff & fixedChunkId);
						if(bytesToAddToHeader == 3)
							workBuffer[2] = (byte) (0xff & (fixedChunkId>>8));

						IFasterByteArrayWriteReference faster = null;
						if(o instanceof IFasterByteArrayWriteReference)
						{
							faster = (IFasterByteArrayWriteReference)o;
						}
						if(faster != null)
						{
							byte [] mainRealBufferCheap = new byte[bytesToAddToHeader];
							System.arraycopy(workBuffer, 0, mainRealBufferCheap, 0, bytesToAddToHeader);
							faster.write(mainRealBufferCheap, 0, mainRealBufferCheap.length, true);
						}
						else
							o.write(workBuffer,0,bytesToAddToHeader);

						sendCount += bytesToAddToHeader;
					}
					else
					{
						// The & binds before the |, so this is the low id byte with both format
						// bits set.
						workBuffer[0] = (byte)(0xff & chunkStreamId | 0xC0);
						
						IFasterByteArrayWriteReference faster = null;
						if(o instanceof IFasterByteArrayWriteReference)
						{
							faster = (IFasterByteArrayWriteReference)o;
						}
						if(faster != null)
						{
							byte [] mainRealBufferCheap = new byte[1];
							System.arraycopy(workBuffer, 0, mainRealBufferCheap, 0, 1);
							faster.write(mainRealBufferCheap, 0, mainRealBufferCheap.length, true);
						}
						else
							o.write(workBuffer,0,1);

						sendCount++;
					}

					// Add the absolute timecode to the end of the header for the partial packet
					if(AbsTimecode != 0)
					{
						workBuffer[0] = (byte)(0xFFL & (timecode >> 24));
						workBuffer[1] = (byte)(0xFFL & (timecode >> 16));
						workBuffer[2] = (byte)(0xFFL & (timecode >> 8));
						workBuffer[3] = (byte)(0xFFL & (timecode));

						IFasterByteArrayWriteReference faster = null;
						if(o instanceof IFasterByteArrayWriteReference)
						{
							faster = (IFasterByteArrayWriteReference)o;
						}
						if(faster != null)
						{
							byte [] mainRealBufferCheap = new byte[4];
							System.arraycopy(workBuffer, 0, mainRealBufferCheap, 0, 4);
							faster.write(mainRealBufferCheap, 0, mainRealBufferCheap.length, true);
						}
						else
							o.write(workBuffer,0,4);

						sendCount = 4;
					}
				}

				// This pulls the data out of the source buffer
				// But it can come from the header of data source of the chunk
				int sendBytes = sendChunkSize;
				// Limits the last chunk to the bytes left, so the loop ends exactly at adjSize.
				if(sendBytes > (sendSize - (headOutSize+dataOutSize)))
					sendBytes = sendSize - (headOutSize+dataOutSize);

				// Do the header will fill up the buffer
				if(sendBytes > 0 && headOutSize < hsize)
				{
					int headBytes = sendBytes;

					if(headBytes > (hsize - headOutSize))
						headBytes = hsize - headOutSize;

					IFasterByteArrayWriteReference faster = null;
					if(o instanceof IFasterByteArrayWriteReference)
					{
						faster = (IFasterByteArrayWriteReference)o;
					}
					if(faster != null)
					{
						faster.write(header, hoffset + headOutSize, headBytes, true);
					}
					else
						o.write(header, hoffset + headOutSize, headBytes);

					headOutSize += headBytes;
					sendCount += headBytes;
					sendBytes -= headBytes;
				}
				// Body bytes fill whatever room the header bytes left in this chunk.
				if(sendBytes > 0 && dataOutSize < dsize)
				{
					int bodyBytes = sendBytes;
					if(bodyBytes > (dsize - dataOutSize))
						bodyBytes = dsize - dataOutSize;

					IFasterByteArrayWriteReference faster = null;
					if(o instanceof IFasterByteArrayWriteReference)
					{
						faster = (IFasterByteArrayWriteReference)o;
					}
					if(faster != null)
					{
						faster.write(data, doffset + dataOutSize, bodyBytes, true);
					}
					else
						o.write(data, doffset + dataOutSize, bodyBytes);

					dataOutSize += bodyBytes;
					sendCount += bodyBytes;
					sendBytes -= bodyBytes;
				}
			} while((headOutSize + dataOutSize) < adjSize);
		}
		catch (Exception e) 
		{
			// Errors are logged and the partial count is still returned, so the caller cannot tell
			// a failed write from a short one.
			String errorPrefix = Base64.subSequence("", 17+58);
			WMSLoggerFactory.getLogger(selfClass).error(errorPrefix+e.toString());
			e.printStackTrace();
		}

		return sendCount;
	}
}
