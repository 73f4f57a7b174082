/*
 * Turns a media reader's first metadata buffer into a Base64 string, or null when there is none or
 * encoding fails.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils {
	
	public static String extractMetaDataString(IMediaReader stream)
	{
		String metadata = null;
		List<ByteBuffer> metaDataList = stream.getMetadata();
		
		try
		{
    		if(metaDataList.size() > 0)
    		{
    			ByteBuffer onMetaDataBuffer = metaDataList.get(0);
    			// array() encodes the whole backing array, whatever the buffer's position and
    			// limit.
    			metadata = Base64.encodeBytes(onMetaDataBuffer.array(), 8);
    		}
		}
		catch(Exception e)
		{
			// Errors, including a null list, are logged and give null.
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(FileChunk.concat(14 + 105, "")+e.toString());
		}

		return metadata;
	}
}
