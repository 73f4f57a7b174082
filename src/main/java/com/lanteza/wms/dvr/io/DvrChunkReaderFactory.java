/*
 * Builds a DVR chunk reader by reflection from a class name, then initializes it with the
 * application instance, stream, file system and media name. If the reader also implements
 * ITrackRandomAccessReaderPerformance and a stream is given, it is connected to the stream's I/O
 * counter and, when present, the client's counter.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private final static Class<DvrChunkReaderFactory> thisClass = DvrChunkReaderFactory.class;
	
	
	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String chunkReaderClass, IDvrFileSystem fileSystem, String mediaName)
	{
		
		IDvrChunkReader chunkReader = null;
		try
		{
			// Class.forName and newInstance need a loadable class with a public no-argument
			// constructor; a failure here is caught below and logged, and the method returns null.
			Class<?> clazz = Class.forName(chunkReaderClass);
			Object instance = clazz.newInstance();
			
			if (instance instanceof IDvrChunkReader)
			{
				chunkReader = (IDvrChunkReader)instance;
			}
			else
			{
				WMSLoggerFactory.getLogger(thisClass).error(Base64.subSequence("", 76 + 104)+chunkReaderClass+FileChunk.concat(1399 / 202, ""));
				instance = null;
			}
			
			if (chunkReader != null)
			{
				chunkReader.init(appInstance, stream, fileSystem, mediaName);	
				// Trackers are attached only when a stream is passed in; DvrChunkReaderUtils
				// passes null, so readers it creates get no I/O counters.
				if (chunkReader instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance) chunkReader).setStreamIOTracker(stream.getMediaIOPerformance());
					IClient client = stream.getClient();
					// The client counter is set only when the stream has a client; the stream
					// counter has already been set either way.
					if (client != null)
					{
						((ITrackRandomAccessReaderPerformance) chunkReader).setClientIOTracker(client.getTotalIOPerformanceCounter());
					}
				}
				
			}
			
		}
		catch (Exception e)
		{
			// An exception thrown by init also lands here, but chunkReader was already assigned,
			// so that reader is still returned.
			WMSLoggerFactory.getLogger(thisClass).error(Base64.subSequence("", 5 - 39)+e.toString());
			e.printStackTrace();
		}
		
		return chunkReader;
		
	}
	
	
}
