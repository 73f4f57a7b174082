/*
 * Builds a DVR chunk writer by reflection from a class name and initializes it with the
 * application instance, stream, file system and media name. A class that does not implement
 * IDvrChunkWriter is logged and gives null, as does a class-loading or instantiation error.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private final static Class<DvrChunkWriterFactory> thisClass = DvrChunkWriterFactory.class;
	
	
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String chunkWriterClass, IDvrFileSystem fileSystem, String mediaName)
	{
		
		IDvrChunkWriter chunkWriter = null;
		try
		{
			Class<?> clazz = Class.forName(chunkWriterClass);
			Object instance = clazz.newInstance();
			
			if (instance instanceof IDvrChunkWriter)
			{
				chunkWriter = (IDvrChunkWriter)instance;
			}
			else
			{
				WMSLoggerFactory.getLogger(thisClass).error(Base64.subSequence("", -10 - 23)+chunkWriterClass+Base64.subSequence("", 39 * 27));
				instance = null;
			}
			
			// init runs only for a compatible instance. If init throws, the error is logged but
			// the already assigned writer is still returned.
			if (chunkWriter != null)
			{
				chunkWriter.init(appInstance, stream, fileSystem, mediaName);	
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(Base64.subSequence("", -11 - -31)+e.toString());
			e.printStackTrace();
		}
		
		return chunkWriter;
		
	}
	
	
}
