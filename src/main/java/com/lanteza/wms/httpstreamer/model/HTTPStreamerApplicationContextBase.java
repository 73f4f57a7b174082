package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

public abstract class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	protected IApplicationInstance appInstance = null;
	protected HTTPStreamerItem httpStreamerItem = null;
	protected WMSProperties properties = new WMSProperties();
	protected boolean httpOriginOn = false;
	protected boolean streamDomainProtectionActive = true;

	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;
		// Item properties go in first and application properties after, so an application value
		// overrides the item's for the same key.
		if (httpStreamerItem != null)
			properties.putAll(httpStreamerItem.getProperties());
		if (appInstance != null)
			properties.putAll(appInstance.getHTTPStreamerProperties());
		// Only "on", in any letter case, turns origin mode on; any other value, or none, leaves it
		// off.
		String httpOriginMode = properties.getPropertyStr("httpOriginMode", "off");
		httpOriginOn = httpOriginMode != null && httpOriginMode.equalsIgnoreCase("on");
		// Unless the property says otherwise, protection is active exactly when origin mode is
		// off.
		streamDomainProtectionActive = properties.getPropertyBoolean("httpStreamerStreamDomainProtection", !httpOriginOn);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * The media caster that repeats this application's streams: the one its stream type names in its mediaCasterType property.
	 */
	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		if (appInstance == null)
			return null;
		IVHost vhost = appInstance.getVHost();
		StreamItem streamItem = vhost.getStreamTypes().getStreamDef(appInstance.getStreamType());
		// Returns null rather than throwing when the stream type has no definition, no properties
		// or no mediaCasterType.
		if (streamItem == null || streamItem.getProperties() == null)
			return null;
		String mediaCasterType = streamItem.getProperties().getPropertyStr("mediaCasterType", null);
		return mediaCasterType == null ? null : vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
	}

	public String getStreamTypeStr()
	{
		return appInstance == null ? null : appInstance.getStreamType();
	}

	public boolean isHTTPOriginOn()
	{
		return httpOriginOn;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}
}
