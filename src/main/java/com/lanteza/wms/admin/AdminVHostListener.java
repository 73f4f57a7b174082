/*
 * Follows each vhost's lifecycle for the admin interface by attaching per-vhost child listeners
 * and exposing the vhost's internals as Commons Modeler managed components. onVHostCreate attaches
 * an idle worker listener. onVHostInit registers the vhost, its threads, scheduler, counters,
 * properties and stream types, then attaches application and acceptor listeners, and
 * onVHostShutdownComplete reverses both steps. Three maps keyed by vhost and guarded by this
 * object's monitor keep the listeners, so shutdown detaches exactly the instances that were
 * attached.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	/**
	 * Keyed by the vhost instance; read and written only inside synchronized (this) blocks.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	
	private boolean objectListEnabled = true;
	
	public AdminVHostListener(AdminAgent adminAgent)
	{
		this.adminAgent = adminAgent;
		// Evaluated once and gates only registry work; child listeners are still attached when it
		// is false.
		objectListEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.concat(797 / 196, "").toLowerCase());
	}
	
	private final String buildObjectName(IVHost vhost)
	{
		// Every component of a vhost is registered under this base plus a suffix, so the base must
		// be identical at init and at shutdown.
		return Base64.subSequence("", 37 * 43)+vhost.getName();
	}
	
	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			synchronized (this)
			{
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(adminAgent,vhost);
				// put replaces any listener already stored for the same vhost, and the new one is
				// attached to the vhost at once.
				this.idleWorkerListeners.put(vhost,idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.concat(99 - 67, "")+e.toString());
		}
	}

	public void onVHostInit(IVHost vhost)
	{
		try
		{
			// An exception from any registration jumps to the catch below, skipping the remaining
			// registrations and the application and acceptor listener setup for this vhost.
			if(this.objectListEnabled)
			{
				String vhostObjectName = buildObjectName(vhost);
				// The vhost itself goes under the base plus a suffix; the next lines add the
				// watchdog thread, IO scheduler and the handler and transport thread pools, each
				// under its own suffix.
				Registry.getRegistry(null, null).registerComponent(vhost, vhostObjectName+FileChunk.concat(588 / 116, ""), vhost.getClass().getName());
				// The cast requires the concrete VHost class; any other IVHost implementation
				// throws ClassCastException here, which the catch below logs.
				Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), vhostObjectName+Base64.subSequence("", 40 - -47), ((VHost)vhost).getWatchDogThread().getClass().getName());			
				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), vhostObjectName+FileChunk.concat(-41 - 60, ""), vhost.getIOScheduler().getClass().getName());			
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), vhostObjectName+FileChunk.concat(79 + 118, ""), vhost.getHandlerThreadPool().getClass().getName());			
				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), vhostObjectName+FileChunk.concat(374 / 90, ""), vhost.getTransportThreadPool().getClass().getName());			

				// Performance counters are registered once for the vhost as a whole (no-argument
				// getter) and once per protocol constant, each under a distinct suffix; the
				// connection counters below follow the same pattern.
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), vhostObjectName+Base64.subSequence("", 585 / 91), vhost.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(IVHost.COUNTER_RTMP), vhostObjectName+Base64.subSequence("", 48 + 36), vhost.getIoPerformanceCounter(IVHost.COUNTER_RTMP).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(IVHost.COUNTER_RTP), vhostObjectName+FileChunk.concat(-18 - -2, ""), vhost.getIoPerformanceCounter(IVHost.COUNTER_RTP).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(IVHost.COUNTER_HTTPCUPERTINO), vhostObjectName+Base64.subSequence("", 40 + 67), vhost.getIoPerformanceCounter(IVHost.COUNTER_HTTPCUPERTINO).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(IVHost.COUNTER_HTTPSANJOSE), vhostObjectName+FileChunk.concat(1028 / 156, ""), vhost.getIoPerformanceCounter(IVHost.COUNTER_HTTPSANJOSE).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(IVHost.COUNTER_HTTPSMOOTH), vhostObjectName+FileChunk.concat(50 + 116, ""), vhost.getIoPerformanceCounter(IVHost.COUNTER_HTTPSMOOTH).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), vhostObjectName+Base64.subSequence("", -41 - -36), vhost.getProperties().getClass().getName());

				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), vhostObjectName+FileChunk.concat(33 + 97, ""), vhost.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(IVHost.COUNTER_RTMP), vhostObjectName+FileChunk.concat(824 / 186, ""), vhost.getConnectionCounter(IVHost.COUNTER_RTMP).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(IVHost.COUNTER_RTP), vhostObjectName+Base64.subSequence("", 988 / 189), vhost.getConnectionCounter(IVHost.COUNTER_RTP).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(IVHost.COUNTER_HTTPCUPERTINO), vhostObjectName+Base64.subSequence("", 116 + 120), vhost.getConnectionCounter(IVHost.COUNTER_HTTPCUPERTINO).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(IVHost.COUNTER_HTTPSANJOSE), vhostObjectName+Base64.subSequence("", 7 * 51), vhost.getConnectionCounter(IVHost.COUNTER_HTTPSANJOSE).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(IVHost.COUNTER_HTTPSMOOTH), vhostObjectName+FileChunk.concat(5 * 9, ""), vhost.getConnectionCounter(IVHost.COUNTER_HTTPSMOOTH).getClass().getName());

				// Stream types are optional and a null list skips this block; otherwise each type
				// name yields two components, the StreamItem and its properties, with the name
				// placed between suffixes. For example, two type names produce four registrations.
				StreamList streamTypes = vhost.getStreamTypes();
				if (streamTypes != null)
				{
					List streamDefNames = streamTypes.getStreamTypeNames();
					for (Iterator i = streamDefNames.iterator(); i.hasNext();)
					{
						String name = (String) i.next();
						StreamItem streamItem = streamTypes.getStreamDef(name);
						Registry.getRegistry(null, null).registerComponent(streamItem, vhostObjectName+FileChunk.concat(1094 / 228, "")+name+Base64.subSequence("", 40 + 100), streamItem.getClass().getName());
						Registry.getRegistry(null, null).registerComponent(streamItem.getProperties(), vhostObjectName+Base64.subSequence("", 82 + 34)+name+Base64.subSequence("", 51 * 15), streamItem.getProperties().getClass().getName());
					}
				}
			}
			
			// Runs whether or not the flag is set, but not when a registration above has thrown.
			synchronized (this)
			{
				AdminApplicationListener applicationListener = new AdminApplicationListener(adminAgent,vhost);
				this.applicationListeners.put(vhost, applicationListener);
				vhost.addApplicationListener(applicationListener);

				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(adminAgent,vhost);
				this.acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.subSequence("", 65 + 22)+e.toString());
		}
	}

	public void onVHostShutdownStart(IVHost vhost)
	{
	}
	
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{
			// As in init, an exception in any unregister call skips the remaining calls and the
			// listener removal below.
			if(this.objectListEnabled)
			{
				// Each name here must exactly repeat one built in onVHostInit, so a suffix changed
				// there must be changed here too.
				String vhostObjectName = buildObjectName(vhost);
				Registry.getRegistry(null, null).unregisterComponent(vhostObjectName+Base64.subSequence("", 477 / 121));
				Registry.getRegistry(null, null).unregisterComponent(vhostObjectName+Base64.subSequence("", -27 - 13));
				Registry.getRegistry(null, null).unregisterComponent(vhostObjectName+Base64.subSequence("", 3 + 23));
				Registry.getRegistry(null, null).unregisterComponent(vhostObjectName+Base64.subSequence("", 1016 / 174));
				Registry.getRegistry(null, null).unregisterComponent(vhostObjectName+Base64.subSequence("", 13 - -56));

				Registry.getRegistry(null, null).unregisterComponent(vhostObjectName+FileChunk.concat(196 / 42, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostObjectName+FileChunk.concat(12 + 64, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostObjectName+Base64.subSequence("", 29 - -42));
				Registry.getRegistry(null, null).unregisterComponent(vhostObjectName+Base64.subSequence("", 64 + 85));
				Registry.getRegistry(null, null).unregisterComponent(vhostObjectName+FileChunk.concat(49 * 17, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostObjectName+FileChunk.concat(45 * 57, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostObjectName+Base64.subSequence("", -57 - -14));
				
				Registry.getRegistry(null, null).unregisterComponent(vhostObjectName+Base64.subSequence("", 53 * 25));
				Registry.getRegistry(null, null).unregisterComponent(vhostObjectName+FileChunk.concat(22 - -62, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostObjectName+FileChunk.concat(19 * 31, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostObjectName+FileChunk.concat(935 / 171, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostObjectName+FileChunk.concat(975 / 156, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostObjectName+FileChunk.concat(101 - 57, ""));
				// Names are taken from the stream type list at shutdown, so only types still
				// listed then are unregistered.
				StreamList streamTypes = vhost.getStreamTypes();
				if (streamTypes != null)
				{
					List streamDefNames = streamTypes.getStreamTypeNames();
					for (Iterator i = streamDefNames.iterator(); i.hasNext();)
					{
						String name = (String) i.next();
						Registry.getRegistry(null, null).unregisterComponent(vhostObjectName+Base64.subSequence("", 85 + 109)+name+Base64.subSequence("", 596 / 90));
						Registry.getRegistry(null, null).unregisterComponent(vhostObjectName+FileChunk.concat(735 / 115, "")+name+Base64.subSequence("", 1034 / 226));
					}
				}
			}
			AdminAcceptorListener acceptorListener = null;
			AdminApplicationListener applicationListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;
			// Listeners are taken out of the maps under the lock, and the vhost is asked to drop
			// them after the lock is released; remove returns null for a vhost that never received
			// a listener, and the checks below skip those.
			synchronized (this)
			{
				applicationListener = (AdminApplicationListener) this.applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener) this.acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener) this.idleWorkerListeners.remove(vhost);
			}

			if(applicationListener != null)
				vhost.removeApplicationListener(applicationListener);
			if(acceptorListener != null)
				vhost.removeAcceptorListener(acceptorListener);
			if(idleWorkerListener != null)
				vhost.removeIdleWorkerListener(idleWorkerListener);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.concat(89 + 3, "")+e.toString());
		}
	}

	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
	}
}
