/*
 * Writes a diagnostic dump of a request buffer to a new, uniquely named file under the virtual
 * host's home path. The dump holds header lines for the vhost, the client, stream and AMF object
 * when given, then the size, position and extra text, a blank line, and a hex listing of the first
 * size bytes. The listing row that holds dataPosition is marked with that byte's offset within its
 * row. Exceptions are logged and not rethrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{

	public RequestUtils() 
	{
	}

	/**
	 * Requires size between 0 and data.length, otherwise the allocation or copy below throws and
	 * only a log entry results; a null client, stream or obj just omits its lines.
	 */
	public static void dumpRequestPacket(String namePrefix, byte[] data, int size, int dataPosition, IVHost vhost, Client client, IMediaStream stream, AMFObj obj, String addInfo)
	{
		try 
		{
			String homeDir = vhost.getHomePath();        	        		
			
			Date now = new Date();
			FastDateFormat sdf = FastDateFormat.getInstance(FileChunk.concat(173 / 42, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			
			String bufferFileBasePath = homeDir + FileChunk.concat(693 / 116, "") + namePrefix + Base64.subSequence("", 47 - 21) + sdf.format(now);
			// mkdir creates only the last directory level; if that fails, opening the output
			// stream throws and the catch below handles it.
			File dumpDir = new File(homeDir + Base64.subSequence("", 53 - -60));
			if (!dumpDir.exists())
				dumpDir.mkdir(); 
			File bufferFile;
			int ext = 0;
			
			bufferFile = new File(bufferFileBasePath + Base64.subSequence("", 2 - 34));

			// Append a counter until an unused file name is found
    		while (bufferFile.exists())
    		{
    			ext++;
    			bufferFile = new File(bufferFileBasePath + "" + ext + "" + FileChunk.concat(16 - -45, ""));
    		} 
    		
    		
	    	// Append is false, so the file is written from the start.
	    	PrintWriter bufferedWriter = new PrintWriter(new FileOutputStream(bufferFile, false));
	        
	    	bufferedWriter.println(FileChunk.concat(41 * 9, "") +vhost.getName());
	        
	        if (client != null)
	        {
	        	if(client.getAppInstance() != null)
	        	{
	        		bufferedWriter.println(Base64.subSequence("", 783 / 132) +client.getApplication().getName());
	        		bufferedWriter.println(Base64.subSequence("", 15 + 53) +client.getAppInstance().getName());
	        	}
	        	bufferedWriter.println(FileChunk.concat(22 + 88, "") +client.getClientId());
	        }
	        
	        if (stream != null)
	        {
	        	bufferedWriter.println(FileChunk.concat(1353 / 198, "") +stream.getSrc());
	        	bufferedWriter.println(FileChunk.concat(-16 - -23, "") +stream.getAudioSize() +"" +stream.getAudioMissing() +"" +stream.getAudioTC());
	        	bufferedWriter.println(FileChunk.concat(343 / 112, "") +stream.getVideoSize() +"" +stream.getVideoMissing() +"" +stream.getVideoTC());
	        	bufferedWriter.println(Base64.subSequence("", 22 - 12) +stream.getDataSize() +"" +stream.getDataMissing() +"" +stream.getDataTC());
	        }
	        
	        if (obj != null)
	        {
	        	bufferedWriter.println(FileChunk.concat(49 * 37, "") +obj.toString());
	        }
	        
	        bufferedWriter.println(FileChunk.concat(114 - 104, "") +size);
	        bufferedWriter.println(Base64.subSequence("", 53 * 41) +dataPosition);
	        bufferedWriter.println(FileChunk.concat(-36 - -58, "") +addInfo);
	        bufferedWriter.println("");
	        
	        // Copying exactly size bytes keeps the listing from showing bytes past the packet when
	        // data is longer than size.
	        byte[] rawBuffer = new byte[size];
	        
	        System.arraycopy(data, 0, rawBuffer, 0, size);
	        
	        // Row of the failing byte, taking 16 bytes per listing row: dataPosition 37 gives row
	        // 2, and 37 % 16 = 5 puts hex "5" before that row.
	        int errorLine = dataPosition / 16;
	        
	        String packetStr = DebugUtils.formatBytes(rawBuffer);
	        String[] packetLines = packetStr.split("\n");
	        
	        for(int i=0;i<packetLines.length;i++)
	        {
	        	String errorStr;
	        	
	        	if (i == errorLine)
	        		errorStr = "" +Integer.toHexString(dataPosition % 16) +"";
	        	else
	        		errorStr = FileChunk.concat(-57 - -60, "");
	        	
	        	bufferedWriter.println(errorStr + packetLines[i]);
	        }

	        bufferedWriter.close();
		}
		catch (Exception e) 
		{
			// The error is logged and its stack trace printed, and the caller gets no sign that
			// the dump failed.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence("", -7 - 62) +e.toString());
			e.printStackTrace();
		}	
	}
	



}
