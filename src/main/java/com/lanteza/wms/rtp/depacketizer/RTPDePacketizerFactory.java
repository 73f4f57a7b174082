/*
 * Builds a depacketizer for an item by merging the item's and the application instance's RTP
 * properties, instantiating the item's class by name, and optionally wrapping it in a wrapper
 * class named by a property. It then applies the properties and calls init. Failures are logged
 * and yield null instead of throwing.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		return RTPDePacketizerFactory.createInstance(rtpContext, item, null);
	}
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem item, IApplicationInstance appInstance)
	{
		IRTPDePacketizer depacketizer = null;
		try
		{
			WMSProperties props = new WMSProperties();
			if (item != null)
				props.putAll(item.getProperties());
			
			// Application instance properties go in after the item's, so they win when both define
			// the same key.
			if (appInstance != null)
				props.putAll(appInstance.getRTPProperties());
			
			IRTPDePacketizerWrapper wrapper = null;
			String depacketizerWrapperName = props.getPropertyStr(FileChunk.concat(36 + 7, ""));		
			if (depacketizerWrapperName != null)
			{
				// A wrapper that fails to load is dropped, and the depacketizer is still created
				// unwrapped.
				try
				{
					Class<?> depacketizerClass = Class.forName(depacketizerWrapperName);
					wrapper = (IRTPDePacketizerWrapper)depacketizerClass.newInstance();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.concat(44 - 54, "") + depacketizerWrapperName + Base64.subSequence("", 365 / 61) + e.toString());
					e.printStackTrace();
					wrapper = null;
				}
			}
			
			String baseClass = item.getBaseClass();
			try
			{
				Class<?> dclass = Class.forName(baseClass);
				if (dclass == null)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.subSequence("", 86 + 27) + depacketizerWrapperName + "");
				}
				else
				{
					depacketizer = (IRTPDePacketizer)dclass.newInstance(); 
				}
			}
			catch(Exception e)
			{
				// A LicensingException is swallowed without logging, leaving the result null.
				if (e instanceof LicensingException)
				{
					;
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.subSequence("", 37 * 3) + baseClass + FileChunk.concat(38 - -44, "") + e.toString());
					e.printStackTrace();
				}
			}
						
			// With a wrapper, the wrapper holds the inner depacketizer and takes its place, so
			// properties and init go to the wrapper. setProperties precedes init because
			// RTPDePacketizerBase.init reads its properties.
			if (depacketizer != null)
			{
				if (wrapper != null)
				{
					wrapper.setDePacketizer(depacketizer);
					depacketizer = wrapper;
				}
				
				depacketizer.setProperties(props);
				depacketizer.init(rtpContext, item);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.concat(644 / 153, "") + e.toString());
			e.printStackTrace();
		}
		
		return depacketizer;
	}

}
