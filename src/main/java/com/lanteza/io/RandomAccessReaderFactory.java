/*
 * Creates a reader from a class name by reflection and initialises it with the given context. When
 * the reader supports performance tracking and a stream is given, it gets the stream's media I/O
 * counter, plus the client's total I/O counter if the stream has a client. Any exception is logged
 * and the method returns whatever reader exists at that point: null if loading or instantiating
 * failed, otherwise the reader, even if init or counter wiring threw.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory 
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String readerClassname, String basePath, String mediaName, String mediaExtension, IMediaStream stream) {
		
		IRandomAccessReader reader = null;
		
		try {
			Class readerClass = Class.forName(readerClassname);	
			// newInstance needs an accessible no-argument constructor; a class that does not
			// implement IRandomAccessReader fails the cast, and the catch below handles that.
			reader = (IRandomAccessReader)readerClass.newInstance();

			if (reader != null) {
				
				reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
				
				if (reader instanceof ITrackRandomAccessReaderPerformance) {
					
					ITrackRandomAccessReaderPerformance performanceTracker = (ITrackRandomAccessReaderPerformance)reader;
					
					// Without a stream, neither counter is set.
					if (stream != null) {

						performanceTracker.setStreamIOTracker(stream.getMediaIOPerformance());
												
						IClient client = stream.getClient();
						if (client != null)
							performanceTracker.setClientIOTracker(client.getTotalIOPerformanceCounter());
						
					}
				}
			}
		}
			catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(FileChunk.concat(7, "") + e.toString());
			e.printStackTrace();
		}

		
		return reader;
	}	
		
}
