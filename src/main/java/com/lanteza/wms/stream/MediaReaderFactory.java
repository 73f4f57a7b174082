package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	/**
	 * Creates the media reader configured for the file type (MediaReaders.xml), with the reader's properties and
	 * the application's MediaReader properties.
	 */
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String readerType)
	{
		IMediaReader ret = null;
		try
		{
			// Types are looked up in lower case, so the map keys must be lower case; a null
			// readerType throws and is logged below.
			MediaReaderItem mediaReaderItem = mediaReaderList.getMediaReaderDef(readerType.toLowerCase());
			if (mediaReaderItem == null)
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance: media reader not found: " + readerType);
				return null;
			}
			ret = (IMediaReader)Class.forName(mediaReaderItem.getBaseClass()).newInstance();
			// Item and properties are set before notifying, so listeners see a configured reader.
			ret.setMediaReaderItem(mediaReaderItem);
			ret.setProperties(getProperties(appInstance, mediaReaderItem));
			// With no application instance the reader is still returned, just without a
			// notification.
			if (appInstance != null)
				appInstance.notifyMediaReaderCreate(ret);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance[" + readerType + "]: " + e.toString());
			// A listener that throws during notification also lands here, and the reader already
			// created is dropped.
			ret = null;
		}
		return ret;
	}

	static WMSProperties getProperties(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem)
	{
		WMSProperties props = new WMSProperties();
		WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
		return props;
	}
}
