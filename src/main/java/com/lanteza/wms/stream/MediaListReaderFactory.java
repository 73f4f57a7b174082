package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{
	/**
	 * Creates the media list reader (such as SMIL) configured for the file type in MediaReaders.xml.
	 */
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String readerType)
	{
		IMediaListReader ret = null;
		try
		{
			// Types are looked up in lower case, so the map keys must be lower case; a null
			// readerType throws and is logged below.
			MediaReaderItem mediaReaderItem = mediaReaderList.getMediaReaderDef(readerType.toLowerCase());
			if (mediaReaderItem == null)
			{
				WMSLoggerFactory.getLogger(MediaListReaderFactory.class).error("MediaListReaderFactory.getInstance: media list reader not found: " + readerType);
				return null;
			}
			// A missing class, or one that is not an IMediaListReader, is logged below and gives
			// null.
			ret = (IMediaListReader)Class.forName(mediaReaderItem.getBaseClass()).newInstance();
			// Unlike MediaReaderFactory, no reader item is set and the application instance is not
			// told of the new reader.
			ret.setProperties(MediaReaderFactory.getProperties(appInstance, mediaReaderItem));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListReaderFactory.class).error("MediaListReaderFactory.getInstance[" + readerType + "]: " + e.toString());
			ret = null;
		}
		return ret;
	}
}
