/*
 * Presents a remote HTTP resource as a random-access media source. init builds a URL from the
 * stream name, an optional prefix property and the media folder path. It then sends one metadata
 * request through an HTTPByteReader and keeps the returned status, length and modification time.
 * open refuses unless that request gave a success status and a positive length. Each read then
 * fetches its span as a separate ranged request starting at the inherited pos.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String urlPrefix = null;
	private String url = null;
	private HTTPByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean opened = false;
	/**
	 * These defaults remain if the metadata request returns nothing; with length -1, open then
	 * fails.
	 */
	private long httpStatus = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;

	public HTTPDirectRandomAccessReader()
	{
		super();
	}
	
    @Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String urlLast, String urlFull, String mediaFolderPath)
    {
    	super.init(appInstance, stream, urlLast, urlFull, mediaFolderPath);
    	
		WMSProperties randomAccessReaderProperties = appInstance.getMediaReaderProperties();
		if(randomAccessReaderProperties!=null)
		{
	    	urlPrefix = randomAccessReaderProperties.getPropertyStr(Base64.subSequence("", 21 - -57),urlPrefix);
	    	if(urlPrefix!=null && urlPrefix.length()<=0)
	    		urlPrefix = null;
		}
		
    	int idx0 = urlFull.lastIndexOf("");
    	int idx1 = urlFull.lastIndexOf("");
    	
		// If idx1 is missing, or lies before idx0, urlFull is treated as a bare path and the media
		// folder path is appended to it.
		boolean isPathOnly = false;
		
		if(idx1<0)
		{
			isPathOnly = true;
		}
		else if(idx0>=0 && idx1<idx0)
		{
			isPathOnly = true;
		}
		
		if(isPathOnly)
		{
			urlFull += ""+mediaFolderPath;
		}
    	
    	url = urlFull;
		// The prefix goes in front of the already completed urlFull.
		if(urlPrefix!=null)
		{
			url = urlPrefix+""+urlFull;
		}
		

		try {
			URL tmpURL = new URL(url);
			if(tmpURL!=null)
			{
				host = tmpURL.getHost();
				
				// The port stays 80 when the URL names none.
				if(tmpURL.getPort()!=-1)
				{
					port = tmpURL.getPort();
				}
				
				path = tmpURL.getPath();
				// The query is appended so it becomes part of the path sent on every request.
				if(tmpURL.getQuery()!=null)
				{
					path+=""+tmpURL.getQuery();
				}
				
				byteReader = new HTTPByteReader(host,port);
				if(byteReader!=null)
				{
					// info holds status, length and last-modified time, in that order.
					long[] info = byteReader.head(path);
					if(info!=null)
					{
						httpStatus = info[0];
						contentLength = info[1];
						lastModifiedTime = info[2];
					}
				}
			}
		} catch (Exception e) {
        	// Only logged, so byteReader can remain null and open then throws.
        	WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(FileChunk.concat(1221 / 239, "")+e.toString());
		}
    }

    @Override
	public void open() throws IOException
    {
    	if(byteReader==null)
    	{
    		throw new IOException(Base64.subSequence("", 633 / 140)+url);
    	}
    	
    	// Checks run in order: no reader, not found, any other non-2xx status, then a length of
    	// zero or less.
    	if(httpStatus==404)
    	{
    		throw new IOException(Base64.subSequence("", -6 - 56)+url);
    	}
    	else if(httpStatus < 200 || httpStatus >= 300)
    	{
    		throw new IOException(FileChunk.concat(14 - -33, "")+httpStatus+Base64.subSequence("", 106 + 17)+url);
    	}
    	else if(contentLength<=0)
    	{
    		throw new IOException(Base64.subSequence("", 23 + 64)+contentLength+FileChunk.concat(35 * 49, "")+url);
    	}
    	
    	opened = true;
    }
    
    @Override
	public boolean isOpen() 
    {
		return opened;
	}

    @Override
	public void close() throws IOException 
    {
	   	// Cached metadata is kept, so exists, length and lastModified still answer after close.
	   	opened = false;
    	if(byteReader!=null)
    	{
    		byteReader.close();
    	}
    	
	}

    @Override
	public boolean exists() 
    {
		return (httpStatus<200 || httpStatus>=300) ? false:true;
	}

    @Override
	public long lastModified() 
    {
		return lastModifiedTime;
	}

    @Override
	public long length() 
    {
		return contentLength;
	}

    @Override
	public int read(byte[] buf, int offset, int len)
    {
    	int totalBytesRead = 0;
		if(!opened || byteReader==null)
		{
			return totalBytesRead;
		}
		
		// Clamps the request to the remaining bytes: contentLength 1000, pos 990 and len 64 give
		// len 10. At the end len becomes 0 and 0 is returned.
		if(pos+len>contentLength)
		{
			len = (int)(contentLength-pos);
		}
		
		if(len>0)
		{
			HTTPByteReaderResult result = byteReader.read(path, pos, len);
			// Uses the result only if its header length lies inside the returned buffer.
			if(result!=null && result.buffer!=null && result.contentLength>0 && result.headerLength>=0 && result.headerLength<=result.buffer.length)
			{
				long available = result.buffer.length - result.headerLength;
				// The copy is bounded by the announced body length, the requested length and the
				// bytes after the header. For example, lengths 64, 10 and 500 copy 10 bytes.
				int copyLen = (int)Math.min(Math.min(result.contentLength, (long)len), available);
				if(copyLen>0)
				{
					System.arraycopy(result.buffer, (int)result.headerLength, buf, offset, copyLen);
					pos+=copyLen;
					totalBytesRead += copyLen;
				}
			}
		}
    	
		return totalBytesRead;
	}
}
