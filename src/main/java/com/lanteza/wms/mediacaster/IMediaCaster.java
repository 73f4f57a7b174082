package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

/**
 * A media caster of an application instance. It is set up by init, keeps the players registered to
 * it, is checked by doWatchdog and stopped by shutdown.
 */
public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	public boolean doWatchdog();
	public void forceReset();
	public void shutdown(boolean flag);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public IVHost getVHost();
	public String getMediaCasterId();
	public MediaCasterItem getMediaCasterDef();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public int getMediaCasterType();
	public IMediaStream getStream();
	public int getIdleTimeout();
}
