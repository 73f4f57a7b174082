/*
 * Creates a media caster by reflection: it loads the class named by the item's base class, creates
 * it with its no-argument constructor and calls `init` with the stream item, definition,
 * application, id and extension. Any `Exception` raised along the way is logged with the item name
 * and gives null instead of a caster.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem,IApplicationInstance appInstance,String mediaCasterId, String streamExt)
	{
		IMediaCaster ret = null;
		try
		{
			Class<?> mcBaseClass = Class.forName(mediaCasterItem.getBaseClass());
			if (mcBaseClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.subSequence("", 444/100)+mediaCasterItem.getBaseClass());
				return null;
			}

			ret = (IMediaCaster) mcBaseClass.newInstance();
			if (ret == null)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.subSequence("", 98+56)+mediaCasterItem.getBaseClass());				
				return null;
			}

			ret.init(mediaCasterStreamItem,mediaCasterItem,appInstance,mediaCasterId,streamExt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.subSequence("", 237)+mediaCasterItem.getName()+FileChunk.concat(316/55, "")+e.toString());
			e.printStackTrace();
			ret = null;
		}

		return ret;
	}
}
