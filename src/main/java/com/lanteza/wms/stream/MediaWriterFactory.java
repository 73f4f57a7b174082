/*
 * Creates a media writer by looking up the writer type, lowercased, in the given list. It creates
 * the definition's class by reflection and attaches the definition and the parent stream. It
 * returns null when no definition matches or when anything throws. A null writerType also throws
 * inside the try, so it is logged and returns null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
    public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String writerType, IMediaStream stream)
    {
		IMediaWriter ret = null;

		try
		{
			MediaWriterItem mediaWriterItem = mediaWriterList.getMediaWriterDef(writerType.toLowerCase());
			if (mediaWriterItem != null)
			{
				ret = (IMediaWriter) Class.forName(mediaWriterItem.getBaseClass()).newInstance();
				if (ret != null)
				{
					ret.setMediaWriterItem(mediaWriterItem);
					ret.setParent(stream);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.subSequence("", 35 * 7)+writerType);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.subSequence("", 33 + 18)+e.toString());
		}

		return ret;
    }
}
