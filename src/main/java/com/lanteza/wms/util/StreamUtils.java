/*
 * Utility routines for media streams: they measure a stored stream's length and bitrate by opening
 * a media reader on it, write messages as chunked output with compact headers, and load stream
 * definitions from an XML file into a StreamList. The length and bitrate helpers share one
 * pattern: get a reader for the extension from MediaReaderFactory, init it against the storage
 * path, read duration and size, and close it. The two writers fill a caller-supplied header buffer
 * and update the AMFObj's remembered stream id, size, type and timecode, so the next call can
 * compare against them. They then emit the header, an optional extended timecode, and the payload
 * split into blocks of at most maxChunkSize bytes. Exceptions are caught and logged rather than
 * thrown, so callers see zero or a partial count.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has only static methods and no fields, so calls share nothing except the AMFObj and buffers the
 * caller passes in.
 */
public class StreamUtils
{
	/**
	 * Returns the reader's duration for the file behind a live IMediaStream, divided by 1000 (a
	 * reader duration of 90500 yields 90.5). Returns 0 when no reader matches the stream's
	 * extension or any step throws.
	 */
	public static double getStreamLength(IMediaStream stream)
	{
		double streamLength = 0;
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		try
		{
			// The reader is chosen by the stream's extension from the virtual host's list of media
			// readers; a null result means no reader handles it, and 0 is returned.
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{
                String path = appInstance.getStreamStoragePath();
				// Duration and length are read only after init has opened the named stream under
				// the application's storage path.
				mediaReader.init(appInstance,stream,stream.getExt(), path,stream.getName());
				streamLength = mediaReader.getDuration() / 1000.0;
				// Each call opens and closes its own reader, so nothing is held between calls.
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			// The failure is logged with the application instance and stream name; streamLength
			// stays 0 if the failure came before it was set.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.concat(27 * 37, "") + appInstance + "" + streamName + FileChunk.concat(-19 - -48, "") + e.toString());
		}
		return streamLength;
	}
	
	/**
	 * Returns reader length times 8 over duration in seconds; for example, a getLength of 1000000
	 * and a duration of 8000 give 8000000 / 8.0 = 1000000.
	 */
	public static double getStreamBitrate(IMediaStream stream)
	{
		double streamBitrate = 0;
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{
                String path = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance,stream,stream.getExt(),path,stream.getName());
				double streamLength = mediaReader.getDuration() / 1000.0;
				long streamSize = mediaReader.getLength();
				// A zero duration leaves the result at 0 instead of dividing by zero, which for
				// doubles would give Infinity or NaN.
				if (streamLength != 0)
					streamBitrate = (streamSize * 8.0) / streamLength;
						
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.subSequence("", 17 * 31) + appInstance + "" + streamName + FileChunk.concat(18 - 34, "") + e.toString());
		}
		return streamBitrate;
	}
	
	
	/**
	 * Same measurement as the IMediaStream overload, but starting from a name string: the name is
	 * split into base name and extension, and a disconnected stream object is built for the reader
	 * to init against.
	 */
	public static double getStreamLength(IApplicationInstance appInstance, String stream)
	{
		double streamLength = 0;
		
		String p = FileChunk.concat(798 / 186, "");
		String queryStr = "";
	   
		String srcStreamName = null;
		// decodeStreamExtension returns the base name at index 0 and the extension at index 1; the
		// extension selects the reader below.
		String[] streamNames = ModuleUtils.decodeStreamExtension(stream,p);
		srcStreamName = streamNames[0];
		String streamExtension = streamNames[1];

		// keepWholeName is true when the name contains the marker string; then no query part is
		// split off.
		boolean keepWholeName = srcStreamName.indexOf(FileChunk.concat(116 + 36, "")) >= 0;
		int qsidx = srcStreamName.indexOf("");
		// Otherwise the name is cut at qsidx. Characters after it become queryStr, which is passed
		// on through setName; those before it stay in srcStreamName, the name the reader opens.
		if (!keepWholeName && qsidx>=0)
		{
			queryStr = srcStreamName.substring(qsidx+1);
			srcStreamName = srcStreamName.substring(0,qsidx);
		}

        try
        {
        	IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExtension);
        	if (mediaReader != null)
        	{
        		MediaStreamMap streams = appInstance.getStreams();
        		// A MediaStreamDisconnected is initialised on the application's stream map with id
        		// 0 and empty properties. It is then named with the base name, extension and query
        		// string, so the reader's init gets a stream object without any live stream.
        		IMediaStream mediaStream = new MediaStreamDisconnected();
        		mediaStream.init(streams,0,new WMSProperties());
        		mediaStream.setName(srcStreamName,null,streamExtension,queryStr,0,-1,1);
        		
        		mediaReader.init(appInstance,mediaStream,streamExtension, appInstance.getStreamStoragePath(),srcStreamName);
				// As in the other overload, the reader's duration is divided by 1000 and the
				// reader is closed.
				streamLength = mediaReader.getDuration()/1000.0;
				mediaReader.close();
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.concat(1340 / 209, "") + appInstance + "" + srcStreamName + FileChunk.concat(3 - 44, "") + e.toString());
        }
		
		return streamLength;
	}
	
	/**
	 * String-name form of getStreamBitrate: the name is parsed and a disconnected stream built as
	 * in getStreamLength(IApplicationInstance, String). Then length times 8 is divided by duration
	 * in seconds.
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance, String stream)
	{
		double streamBitrate = 0;
		
		String p = FileChunk.concat(28 + 119, "");
		String queryStr = "";
	   
		String srcStreamName = null;
		String[] streamNames = ModuleUtils.decodeStreamExtension(stream,p);
		srcStreamName = streamNames[0];
		String streamExtension = streamNames[1];

		boolean keepWholeName = srcStreamName.indexOf(FileChunk.concat(-48 - -13, "")) >= 0;
		int qsidx = srcStreamName.indexOf("");
		if (!keepWholeName && qsidx>=0)
		{
			queryStr = srcStreamName.substring(qsidx+1);
			srcStreamName = srcStreamName.substring(0,qsidx);
		}

        try
        {
        	IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExtension);
        	if (mediaReader != null)
        	{
        		MediaStreamMap streams = appInstance.getStreams();
        		IMediaStream mediaStream = new MediaStreamDisconnected();
        		mediaStream.init(streams,0,new WMSProperties());
        		mediaStream.setName(srcStreamName,null,streamExtension,queryStr,0,-1,1);
        		
        		mediaReader.init(appInstance,mediaStream,streamExtension, appInstance.getStreamStoragePath(),srcStreamName);
				double streamLength = mediaReader.getDuration() / 1000.0;
				long streamSize = mediaReader.getLength();
				// A zero duration returns 0 rather than an infinite or undefined bitrate.
				if (streamLength != 0)
					streamBitrate = (streamSize * 8.0) / streamLength;
						
				mediaReader.close();
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.concat(110 + 94, "") + appInstance + "" + srcStreamName + Base64.subSequence("", 63 * 35) + e.toString());
        }
		
		return streamBitrate;
	}
	
	
	
	
    
    /**
     * Writes one message to os as chunks and returns the bytes written. header holds message type
     * at 0, payload size at 1 and timecode at 2. bytesRaw is scratch space of at least 12 bytes:
     * basic header byte, 3 timecode bytes, 3 size bytes big-endian, type byte, then 4 stream id
     * bytes little-endian. amfObj carries the chunk stream id and the last sent stream id, size,
     * type and timecode, and is updated here.
     */
    public static int directOutput(byte[] data,int[] header,boolean forceNewTimecode,int streamId,OutputStream os,AMFObj amfObj,byte[] bytesRaw,int maxChunkSize) 
    {
        boolean newTimecode;
        int bytesOut = 0;
        
        try
        {
	        // The mask reads the int as unsigned, so -1 becomes 4294967295 rather than a negative
	        // long.
	        long timecode = header[2]&0xffffffffL;
	        int dataSize = header[1];
	        int messageType = header[0];      
	        int chunkStreamId = amfObj.getId();
	        // A new AMFObj forces the stream id into the header once; setNew(false) lets later
	        // calls on the same object leave it out.
	        newTimecode = forceNewTimecode || amfObj.isNew();
	    	amfObj.setNew(false);
	    	int headerLength = 1;//bytes
	    	
		    bytesRaw[0] = (byte)(0xff & (chunkStreamId));

	        // The stream id is added only when the timecode is new or the id differs from the one
	        // last sent on this chunk stream. It goes in little-endian order, so id 1 becomes 01
	        // 00 00 00.
	        if(newTimecode || amfObj.getSrc() != streamId)
	        {
		        bytesRaw[8] = (byte)(0xff & (streamId));
		        bytesRaw[9] = (byte)(0xff & (streamId >> 8));
		        bytesRaw[10] = (byte)(0xff & (streamId >> 16));
		        bytesRaw[11] = (byte)(0xff & (streamId >> 24));
		        amfObj.setSrc(streamId);
		        headerLength += 4;
		        newTimecode = true;
	        }
	        // message size and type are always sent
	        bytesRaw[4] = (byte)(0xff & (dataSize >> 16));
	        bytesRaw[5] = (byte)(0xff & (dataSize >> 8));
	        bytesRaw[6] = (byte)(0xff & (dataSize));
	        bytesRaw[7] = (byte)(messageType);
	        amfObj.setSize(dataSize);
	        amfObj.setType(messageType);
	        headerLength += 4;
	        // newTimecode is set true whatever came before, so the timecode block below always
	        // runs and headerLength ends at 1 + 4 + 3 = 8, or 12 when the stream id was added.
	        newTimecode = true;
	        boolean useExtTimecode = false;
	        if(newTimecode || amfObj.getTimecode() != timecode)
	        {
	        	// timecodes that don't fit in 24 bits are sent in the extended timecode field
	        	if (timecode >= 0xffffffL)
	        	{
		        	// The all-ones 24-bit value signals that the real timecode follows the header.
		        	// For timecode 0x01000000 the field is ff ff ff, and 01 00 00 00 is written
		        	// after the header.
		        	bytesRaw[1] = (byte)0xff;
		        	bytesRaw[2] = (byte)0xff;
		        	bytesRaw[3] = (byte)0xff;
		        	useExtTimecode = true;
	        	}
	        	else
	        	{
		        	bytesRaw[1] = (byte)(0xffL & (timecode >> 16));
		        	bytesRaw[2] = (byte)(0xffL & (timecode >> 8));
		        	bytesRaw[3] = (byte)(0xffL & (timecode));
	        	}
	        	amfObj.setTimecode(timecode);
	        	headerLength += 3;
	        }
	        
        	// When header-size debugging is on, headers of 4 bytes or less are logged at error
        	// level and longer ones at info.
        	if ( AMFObj.AMFDEBUGHEADERSIZE )
        	{
        		String debugStr = FileChunk.concat(-3 - -18, "")+headerLength;
        		if (headerLength <=4)
        			WMSLoggerFactory.getLogger(null).error(debugStr);
        		else
        			WMSLoggerFactory.getLogger(null).info(debugStr);
        	}
        	
	        	
        	// Chunk stream ids of 64 and up need a 2-byte basic header: the first byte carries
        	// only the format bits and the second holds id minus 64, so id 100 is sent as a format
        	// byte then 36.
        	if (chunkStreamId >= 64)
        	{
        		byte[] multibyteoutput = new byte[2];
        		// The top two format bits follow from the header length: 1 gives 0xc0, 4 gives
        		// 0x80, 8 gives 0x40 and 12 gives 0x00.
        		switch (headerLength)
        		{
        			case 1:
		        		multibyteoutput[0] = (byte)(0xc0 | 0x00);
		        		break;
        			case 4:
		        		multibyteoutput[0] = (byte)(0x80 | 0x00);
		        		break;
        			case 8:
		        		multibyteoutput[0] = (byte)(0x40 | 0x00);
		        		break;
        			case 12:
		        		multibyteoutput[0] = (byte)(0x00 | 0x00);
	        			break;
        		}
	    		multibyteoutput[1] = (byte)((chunkStreamId-64)&0xff);
	    		os.write(multibyteoutput,0,2);
		    	// bytesRaw[0] is skipped because the 2-byte basic header replaced it, so the count
		    	// is headerLength - 1 + 2 = headerLength + 1.
		    	os.write(bytesRaw,1, headerLength - 1);
		        bytesOut += headerLength+1;
        	}
		    else
        	{
        		
		        // For ids below 64 the id and format bits share byte 0; a 12-byte header needs no
		        // case because its format bits are 00.
		        switch(headerLength)
		        {
		            case 1:
		                bytesRaw[0] |= (byte)(0xc0 | 0x00);
		                break;
		            case 4:
		                bytesRaw[0] |= (byte)(0x80 | 0x00);
		                break;
		            case 8:
		                bytesRaw[0] |= (byte)(0x40 | 0x00);
		        	break;
		        }
		        os.write(bytesRaw,0, headerLength);
		        bytesOut += headerLength;
        	}
	        // The full 32-bit timecode follows the message header when the 24-bit field held ff ff
	        // ff. bytesRaw can be reused because the header is already written.
	        if(useExtTimecode)
	        {
	        	bytesRaw[0] = (byte)(0xffL & (timecode >> 24));
	        	bytesRaw[1] = (byte)(0xffL & (timecode >> 16));
	        	bytesRaw[2] = (byte)(0xffL & (timecode >> 8));
	        	bytesRaw[3] = (byte)(0xffL & (timecode));
	        	os.write(bytesRaw,0,4);
	        	bytesOut += 4;
	        }


	        // The payload is split into blocks of at most maxChunkSize, which must be positive for
	        // offset to advance. With dataSize 300 and maxChunkSize 128, the blocks are 128, 128
	        // and 44 bytes.
	        if(dataSize > 0)
	        {
	            int datalen = dataSize;
	            int offset = 0;
	            int blockSize = 0;
		        do
		        {
		            // Every block after the first is led by a continuation header with format bits
		            // 0xc0 and only the chunk stream id. It is two bytes when the id is 64 or
		            // more, and the extended timecode is repeated after it when used.
		            if(offset > 0)
		            {
			        	if (chunkStreamId >= 64)
			        	{
		        			bytesRaw[0] = (byte)(0xc0 | 0);
			        		bytesRaw[1] = (byte)((chunkStreamId-64)&0xff);
		    	    		os.write(bytesRaw,0,2);
		        	        bytesOut += 2;
			        	}
			        	else
	                    {
	                        bytesRaw[0] = (byte)(0xff & (chunkStreamId) | 0xc0);
	                        os.write(bytesRaw, 0, 1);
	                        bytesOut += 1;
	                    }
			        	if(useExtTimecode)
				        {
				        	bytesRaw[0] = (byte)(0xffL & (timecode >> 24));
				        	bytesRaw[1] = (byte)(0xffL & (timecode >> 16));
				        	bytesRaw[2] = (byte)(0xffL & (timecode >> 8));
				        	bytesRaw[3] = (byte)(0xffL & (timecode));
				        	os.write(bytesRaw,0,4);
				        	bytesOut += 4;
				        }
		            }
		
		            blockSize = maxChunkSize;
		            if(blockSize > datalen - offset)
		            {
		                blockSize = datalen - offset;
		            }
		
		            // data must hold at least dataSize bytes; only the first dataSize are sent.
		            os.write(data, offset,blockSize);
		            bytesOut += blockSize;
		
		            offset += blockSize;
		        } while(offset != datalen);
	        }
        }
        catch (Exception e) 
        {
        	// The error is logged and the bytes counted so far are returned, so a partial write
        	// reports a short count.
        	WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.subSequence("", 37 * 63)+e.toString());
        	e.printStackTrace();
		}

        return bytesOut;
    }
    
    /*
	return the number of bytes written
	*/
    public static int packetOutput(OutputStream stream,IMediaStream mediaStream,AMFPacket amfPacket, long newTimecode,AMFObj amfObj,byte[] header,int maxChunkSize)
    {
    	// Delegates with allowReference true, so a stream implementing
    	// IFasterByteArrayWriteReference is written through its flagged write method.
    	return packetOutput(stream, mediaStream, amfPacket, newTimecode, amfObj, header, maxChunkSize, true);
    }
    /**
     * Writes an AMFPacket as chunks, with its timecode sent as a delta from the previous packet on
     * the same AMFObj where possible. The payload comes from amfPacket.getData() and the stream id
     * from mediaStream.getSrc(). header is reused scratch space of at least 12 bytes, laid out as
     * in directOutput. A null payload counts as length 0, so only the header is sent.
     */
    public static int packetOutput(OutputStream stream,IMediaStream mediaStream,AMFPacket amfPacket, long newTimecode,AMFObj amfObj,byte[] header,int maxChunkSize, boolean allowReference)
    {
        int bytesOut = 0;
        
        try
        {
	        byte[] data = amfPacket.getData();
			int chunkId = amfObj.getId();		
			int streamId = mediaStream.getSrc();
			int dataLength = data!=null?data.length:0;
			int messageType = amfPacket.getType();
	        boolean newTimeBase = amfObj.isNew();
	        IFasterByteArrayWriteReference fastByteStream = null;
	        
	        int headerLength = 0;//bytes
	        
	        // With allowReference set and a stream of that type, every write goes through its
	        // write with a true flag instead of the plain OutputStream methods.
	        if (allowReference && stream instanceof IFasterByteArrayWriteReference)
	        	fastByteStream = (IFasterByteArrayWriteReference)stream;
	        
	        // A timecode earlier than the last absolute one cannot be sent as a delta, so it also
	        // starts a new time base. Example: after 1000, a packet at 1040 is sent as delta 40,
	        // while one at 900 is sent as absolute 900.
	        if (!newTimeBase)
	        	newTimeBase = newTimecode < amfObj.getAbsTimecode();
	        long absTimecode = newTimecode;
	        long currTimecode = newTimeBase?newTimecode:newTimecode-amfObj.getAbsTimecode();
	        // The absolute timecode is stored before the header is built, so the next call
	        // measures its delta from this packet.
	        amfObj.setAbsTimecodeLong(absTimecode);
	        boolean fullHeader = newTimeBase;
	        amfObj.setNew(false);
	        
	        headerLength = 1;
	    	header[0] = (byte) (0xff & chunkId);
	    	
	        if(fullHeader || amfObj.getSrc() != streamId)
	        {
	        	header[8] = (byte) (0xff & streamId);
		        header[9] = (byte) (0xff & (streamId >> 8));
		        header[10] = (byte) (0xff & (streamId >> 16));
		        header[11] = (byte) (0xff & (streamId >> 24));
	            amfObj.setSrc(streamId);
	            headerLength += 4;
	            fullHeader = true;
	        }
	        // message size and type are always sent
	        header[4] = (byte) (0xff & (dataLength >> 16));
	        header[5] = (byte) (0xff & (dataLength >> 8));
	        header[6] = (byte) (0xff & (dataLength));
	        header[7] = (byte)messageType;
	        amfObj.setSize(dataLength);
	        amfObj.setType(messageType);
	        headerLength += 4;
	        // fullHeader is forced true here, so the timecode branch always runs and headerLength
	        // ends at 8, or 12 with the stream id.
	        fullHeader = true;
	        boolean useExtTimecode = false;
	        if(fullHeader || amfObj.getTimecode() != currTimecode || amfObj.isLastSentAbsTimecode())
	        {
        		// Only the low 24 bits go into the header, and ff ff ff is replaced by 0, so this
        		// field never holds the extended-timecode marker. Example: 0x1000005 is sent as
        		// 0x000005.
        		long currTimecodeTime = currTimecode&0xffffff;
        		if (currTimecodeTime == 0xffffff)
        			currTimecodeTime = 0;
	        	header[1] = (byte)(0xffL & (currTimecodeTime >> 16));
	        	header[2] = (byte)(0xffL & (currTimecodeTime >> 8));
	        	header[3] = (byte)(0xffL & (currTimecodeTime));
	        	// After a new time base the stored timecode is 0, since the value just sent was
	        	// absolute rather than a delta.
	        	amfObj.setTimecode(newTimeBase? 0 : currTimecode);
	        	headerLength += 3;
	        }
	        
	    	if ( AMFObj.AMFDEBUGHEADERSIZE )
	    	{
	    		String debugStr = FileChunk.concat(81 + 59, "")+headerLength;
	    		if (headerLength <=4)
	    			WMSLoggerFactory.getLogger(null).error(debugStr);
	    		else
	    			WMSLoggerFactory.getLogger(null).info(debugStr);
	    	}
	    	// Whether this packet carried an absolute timecode is remembered, and the timecode
	    	// check above reads it on the next call.
	    	amfObj.setLastSentAbsTimecode(newTimeBase); 	
	    	
	        // Ids of 64 and up use a multi-byte basic header: two bytes while id minus 64 fits in
	        // one byte, three otherwise. The low bits of the first byte are set to 0 or 1 to mark
	        // which. Example: chunk id 400 gives 336, sent as format|1, 0x50, 0x01, low byte
	        // first.
	        if (chunkId >= 64)
	        {
	        	int chunkIdLen = chunkId-64;
	        	int headerMBSizePos = chunkIdLen>255?3:2;
	        	byte[] multibyteoutput = new byte[headerMBSizePos];
	        	switch (headerLength)
	        	{
	        		case 1:
	        			multibyteoutput[0] = (byte)(0xc0 | (headerMBSizePos-2));
	        			break;
	        		case 4:
	        			multibyteoutput[0] = (byte)(0x80 | (headerMBSizePos-2));
	        			break;
	        		case 8:
	        			multibyteoutput[0] = (byte)(0x40 | (headerMBSizePos-2));
	        			break;
	        		case 12:
	        			multibyteoutput[0] = (byte)(0x00 | (headerMBSizePos-2));
	        			break;
	        	}
	    		multibyteoutput[1] = (byte)(chunkIdLen&0xff);
	    		if (headerMBSizePos == 3)
	    			multibyteoutput[2] = (byte)((chunkIdLen>>8)&0xff);
	    		
	    		// Header slices are copied into new arrays before going to the reference writer,
	    		// so it never receives the header buffer that is overwritten later in this call.
	    		if (fastByteStream != null)
	    		{
	    			fastByteStream.write(multibyteoutput,0,headerMBSizePos,true);
	    			multibyteoutput = new byte[headerLength-1];
	    			System.arraycopy(header,1,multibyteoutput,0,headerLength-1);
	    			fastByteStream.write(multibyteoutput,0,multibyteoutput.length,true);
	    		}
	    		else
	    		{
		    		stream.write(multibyteoutput,0,headerMBSizePos);
		    		stream.write(header,1,headerLength - 1);
	    		}
		        // The single-byte basic header in header[0] is replaced by headerMBSizePos bytes,
		        // hence headerLength - 1 + headerMBSizePos.
		        bytesOut += headerLength+headerMBSizePos-1;
	        }
        	else
	        {
				// Below 64 the format bits are ORed into header[0]; length 12 needs no case
				// because its format bits are 00.
				switch (headerLength)
	            {
	                case 1:
	                    header[0] |= (byte) (0xc0 | 0x00);
	                    break;
	                case 4:
	                    header[0] |= (byte) (0x80 | 0x00);
	                    break;
	                case 8:
	                    header[0] |= (byte) (0x40 | 0x00);
	                    break;
	            }
				if (fastByteStream != null)
				{
					byte b[] = new byte[headerLength];
					System.arraycopy(header,0,b,0,headerLength);
					fastByteStream.write(b,0,b.length,true);
				}
				else
				{
					stream.write(header, 0, headerLength);
				}
	            bytesOut += headerLength;
	        }
	        if(useExtTimecode)
	        {
	        	header[0] = (byte)(0xffL & (currTimecode >> 24));
	        	header[1] = (byte)(0xffL & (currTimecode >> 16));
	        	header[2] = (byte)(0xffL & (currTimecode >> 8));
	        	header[3] = (byte)(0xffL & (currTimecode));
				if (fastByteStream != null)
				{
					byte b[] = new byte[4];
					System.arraycopy(header,0,b,0,4);
					fastByteStream.write(b,0,b.length,true);
				}
				else
		        {
		        	stream.write(header,0,4);
		        }
	        	bytesOut = 4;
	        }

	        if(dataLength > 0)
	        {
	            // A payload no longer than maxChunkSize goes out in one write with no continuation
	            // header.
	            if (dataLength <= maxChunkSize)
	            {
					if (fastByteStream != null)
					{
						fastByteStream.write(data,0,dataLength,true);
					}
					else
					{
						stream.write(data, 0, dataLength);
					}
					bytesOut += dataLength;
	            }
	            else
	            {
		            int datalen = data.length;
		            int offset = 0;
		            int blockSize = 0;
		            // Larger payloads are split into blocks of maxChunkSize. For 300 bytes and
		            // maxChunkSize 128, the writes are 128, 128 and 44 bytes, each after the first
		            // preceded by a 0xc0 continuation header of 1, 2 or 3 bytes depending on the
		            // chunk id.
		            do
		            {
		                if(offset > 0)
		                {
		                    if (chunkId >= 64)
		                    {
		                    	int chunkIdLen = chunkId-64;
		        	        	int headerMBSizePos = chunkIdLen>255?3:2;
		                        header[0] = (byte) (0xc0 | (headerMBSizePos-2));
		                        header[1] = (byte) (chunkIdLen & 0xff);
		    		    		if (headerMBSizePos == 3)
		    		        		header[2] = (byte)((chunkIdLen>>8)&0xff);
	        					if (fastByteStream != null)
	        					{
	        						byte b[] = new byte[headerMBSizePos];
	        						System.arraycopy(header,0,b,0,headerMBSizePos);
	        						fastByteStream.write(b,0,b.length,true);
	        					}
	        					else
	        					{
		    		    		stream.write(header, 0, headerMBSizePos);
	        					}
	                            bytesOut += headerMBSizePos;
		                    }
		                    else
		                    {
		                        header[0] = (byte) (0xff & (chunkId) | 0xc0);
	        					if (fastByteStream != null)
	        					{
	        						byte b[] = new byte[1];
	        						System.arraycopy(header,0,b,0,1);
	        						fastByteStream.write(b,0,b.length,true);
	        					}
	        					else
	        					{
		                        	stream.write(header, 0, 1);
	        					}
		                        bytesOut += 1;
		                    }
		                    if(useExtTimecode)
					        {
					        	header[0] = (byte)(0xffL & (currTimecode >> 24));
					        	header[1] = (byte)(0xffL & (currTimecode >> 16));
					        	header[2] = (byte)(0xffL & (currTimecode >> 8));
					        	header[3] = (byte)(0xffL & (currTimecode));
	        					if (fastByteStream != null)
	        					{
	        						byte b[] = new byte[4];
	        						System.arraycopy(header,0,b,0,4);
	        						fastByteStream.write(b,0,b.length,true);
	        					}
	        					else
	        					{
					        		stream.write(header,0,4);
	        					}
					        	bytesOut = 4;
					        }
		                }
	
		                blockSize = maxChunkSize;
		                if(blockSize > datalen - offset)
		                {
		                    blockSize = datalen - offset;
		                }
		                
    					if (fastByteStream != null)
    					{
    						fastByteStream.write(data,offset,blockSize,true);
    					}
    					else
    					{
    						stream.write(data, offset,blockSize);
    					}
		                bytesOut += blockSize;
	
		                offset += blockSize;
		            } while(offset != datalen);
		        }
	        }
        }
        catch (Exception e) 
        {
            // The error is logged with a stack trace, and the count reached so far is returned.
            WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.concat(6 + 99, "")+e.toString());
        	e.printStackTrace();
		}	
		
        return bytesOut;
    }	
    
	/**
	 * Reads an XML file of stream definitions and adds one StreamItem per complete entry to
	 * streams.getStreamDefs(), keyed by its key text.
	 */
	public static void loadConfigFile(StreamList streams,String filePath) 
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence("", 80 + 88)+filePath);
		try
		{
	        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	        // external entities are not resolved
	        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        dbFactory.setExpandEntityReferences(false);
	        DocumentBuilder builder = dbFactory.newDocumentBuilder();
	        // parse takes the path as a URI string; a parse or I/O failure lands in the catch
	        // below before any entry is added.
	        Document document = builder.parse(filePath);
	
	        // Two XPath expressions are compiled once and reused: one selects stream entries under
	        // the root, the other selects property nodes relative to each entry.
	        XPath xpath = XMLUtils.newXPathFactory().newXPath();

	        String xpExpStreamItemNode  = Base64.subSequence("", 96 - 21);
	        String xpExpProperties      = FileChunk.concat(19 * 45, "");
	
	        if (document != null)
	        {
	        	Element rootNode = document.getDocumentElement();
	    	    
                XPathExpression xpExpStreamItems = xpath.compile(xpExpStreamItemNode);
                XPathExpression xpExpStreamItemProperities = xpath.compile(xpExpProperties);
	            NodeList streamListItems = (NodeList)xpExpStreamItems.evaluate(rootNode,XPathConstants.NODESET);
	            if (streamListItems != null)
	            {
		            for (int c=0;c<streamListItems.getLength();c++)
		            {
		            	Node streamNode = streamListItems.item(c);
		                Element streamElement = (Element)streamNode;
		            	Node keyNode = XMLUtils.getNodeByTagName(streamElement, Base64.subSequence("", -31 - -64));
		            	Node valueNode = XMLUtils.getNodeByTagName(streamElement, FileChunk.concat(87 + 53, ""));
		            	Node optionalNode = XMLUtils.getNodeByTagName(streamElement, Base64.subSequence("", 41 - 52));
		            	// An entry is used only when all three child tags are present; entries
		            	// missing any of them are skipped without a log message.
		            	if (keyNode != null && valueNode != null && optionalNode != null)
		            	{
		            		String streamKey = XMLUtils.getNodeValue(keyNode);
		            		String nodeValue = XMLUtils.getNodeValue(valueNode);
		            		String optionalValue = XMLUtils.getNodeValue(optionalNode);
		            		// When the optional text equals the marker string, ignoring case, the
		            		// item is given null for that value.
		            		if (optionalValue.compareToIgnoreCase(FileChunk.concat(35 * 61, "")) == 0)
		            			optionalValue = null;
		            		
		            		StreamItem streamPropStreamItem = new StreamItem(streamKey,nodeValue,optionalValue);
		            		// The item is added to the map before its description and properties
		            		// are set; both are then set on that same object.
		            		streams.getStreamDefs().put(streamKey, streamPropStreamItem);
		            		Element descriptionElement = (Element)XMLUtils.getNodeByTagName(streamElement, Base64.subSequence("", 21 * 55));
		            		if (descriptionElement != null)
		            		{
		            			streamPropStreamItem.setDescription(XMLUtils.getNodeValue(descriptionElement));
		            		}
		            		WMSProperties propertiesTable = streamPropStreamItem.getProperties();
		            		
			            	// check to see if there's a properties node 
		        			NodeList propertyNodes = (NodeList)xpExpStreamItemProperities.evaluate(streamNode,XPathConstants.NODESET);
		        			// Properties found under the entry are loaded into the item's own
		        			// WMSProperties table.
		        			if (propertyNodes != null)
		        				XMLUtils.loadConfigProperies(propertyNodes, propertiesTable);
		        			
		            		WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamPropStreamItem.toString());
		            	}
		            }
	            }
	            else
	            {
	            	// A null node set is logged as an error naming the file and the expression
	            	// used.
	            	WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.concat(16 - -24, "")+filePath+FileChunk.concat(1750 / 254, "")+xpExpStreamItemNode+FileChunk.concat(724 / 136, ""));
	            }    	    
	        }    	
		}
		catch (Exception e)
		{
        	// An exception stops the loop, but items added before it stay in streams.
        	WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.subSequence("", -12 - -32)+filePath+FileChunk.concat(-8 - -15, "")+e.toString());
        	e.printStackTrace();
		}
	}
}
