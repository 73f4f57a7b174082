/*
 * Tracks the instances of one application for an admin agent. When an instance is created, it can
 * register the instance, its properties, its connection and I/O performance counters and its media
 * caster stream manager with the Commons Modeler registry. It then builds five admin listeners,
 * stores each in a per-kind map keyed by the instance, and attaches them. When an instance is
 * destroyed, it unregisters names under the same prefix and detaches only the listeners its maps
 * still hold. The maps are guarded by a lock on this object, while registry work runs outside that
 * lock.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener
  implements IApplicationInstanceNotify
{
  public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
  public static final String APPLICATIONINSTANCE_FILTERNAME = "";
  private AdminAgent adminAgent = null;
  private IVHost vhost = null;
  private IApplication application = null;
  /**
   * Each of these maps goes from an instance to the listener built for it in
   * onApplicationInstanceCreate. Entries are removed in onApplicationInstanceDestroy, and both
   * methods touch the maps only inside synchronized (this).
   */
  private Map clientListeners = new HashMap();
  private Map mediaStreamListeners = new HashMap();
  private Map sharedObjectListeners = new HashMap();
  private Map moduleListeners = new HashMap();
  private Map mediaCasterListeners = new HashMap();
  /**
   * When false, neither callback touches the registry, but listeners are still attached and
   * detached as usual.
   */
  private boolean jmxEnabled = true;

  public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application)
  {
    this.adminAgent = adminAgent;
    this.vhost = vhost;
    this.application = application;

    // Computed once per listener object: registry work is on only if the server's admin interface
    // object list holds the lowercased string built here. A later change to that list does not
    // affect an existing listener.
    this.jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.concat(49 - 25, "").toLowerCase());
  }

  /**
   * Builds the prefix shared by every registry name of one instance: fixed pieces around the vhost
   * name, the application name and the instance name. Only the instance name is passed through
   * URLUtils.encodeValue, so the same instance yields the same prefix in create and destroy.
   */
  private final String instanceObjectName(IApplicationInstance instance)
  {
    return FileChunk.concat(-4 - 40, "") + this.vhost.getName() + "" + FileChunk.concat(-41 - 12, "") + this.application.getName() + "" + Base64.subSequence("", 799 / 209) + URLUtils.encodeValue(instance.getName());
  }

  public void onApplicationInstanceCreate(IApplicationInstance instance)
  {
    try
    {
      // Each call pairs a component with the prefix plus its own suffix, and uses that object's
      // runtime class name as the type. If any call throws, the remaining registrations and all
      // listener setup below are skipped, and the exception is only logged.
      if (this.jmxEnabled) {
        Registry.getRegistry(null, null).registerComponent(instance, instanceObjectName(instance) + Base64.subSequence("", 14 + 25), instance.getClass().getName());

        Registry.getRegistry(null, null).registerComponent(instance.getProperties(), instanceObjectName(instance) + FileChunk.concat(49 * 61, ""), instance.getProperties().getClass().getName());

        Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(), instanceObjectName(instance) + FileChunk.concat(45 * 5, ""), instance.getConnectionCounter().getClass().getName());

        // Per-protocol connection counters are fetched by the IVHost counter constants and
        // registered apart from the overall counter above.
        Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(IVHost.COUNTER_RTMP), instanceObjectName(instance) + Base64.subSequence("", 96 - 32), instance.getConnectionCounter(IVHost.COUNTER_RTMP).getClass().getName());

        Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(IVHost.COUNTER_RTP), instanceObjectName(instance) + Base64.subSequence("", 473 / 152), instance.getConnectionCounter(IVHost.COUNTER_RTP).getClass().getName());

        Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(IVHost.COUNTER_HTTPCUPERTINO), instanceObjectName(instance) + Base64.subSequence("", 99 + 60), instance.getConnectionCounter(IVHost.COUNTER_HTTPCUPERTINO).getClass().getName());

        Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(IVHost.COUNTER_HTTPSANJOSE), instanceObjectName(instance) + FileChunk.concat(52 + 64, ""), instance.getConnectionCounter(IVHost.COUNTER_HTTPSANJOSE).getClass().getName());

        Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(IVHost.COUNTER_HTTPSMOOTH), instanceObjectName(instance) + Base64.subSequence("", 42 - 7), instance.getConnectionCounter(IVHost.COUNTER_HTTPSMOOTH).getClass().getName());

        // The no-argument I/O counter is registered, then those for indexes 0 through 4, with
        // index 4 registered before index 3.
        Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(), instanceObjectName(instance) + Base64.subSequence("", 1 - 45), instance.getIOPerformanceCounter().getClass().getName());

        Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(0), instanceObjectName(instance) + Base64.subSequence("", 77 + 44), instance.getIOPerformanceCounter(0).getClass().getName());

        Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(1), instanceObjectName(instance) + Base64.subSequence("", 569 / 180), instance.getIOPerformanceCounter(1).getClass().getName());

        Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(2), instanceObjectName(instance) + Base64.subSequence("", 17 * 9), instance.getIOPerformanceCounter(2).getClass().getName());

        Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(4), instanceObjectName(instance) + FileChunk.concat(87 - 78, ""), instance.getIOPerformanceCounter(4).getClass().getName());

        Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(3), instanceObjectName(instance) + Base64.subSequence("", 8 - 40), instance.getIOPerformanceCounter(3).getClass().getName());

        Registry.getRegistry(null, null).registerComponent(instance.getMediaCasterStreams().getStreamManager(), instanceObjectName(instance) + FileChunk.concat(109 - 32, ""), instance.getMediaCasterStreams().getStreamManager().getClass().getName());
      }

      // The lock spans building, storing and attaching all five listeners, so a concurrent destroy
      // cannot empty the maps partway through this block.
      synchronized (this)
      {
        AdminClientListener clientListener = new AdminClientListener(this.adminAgent, this.vhost, this.application, instance);

        // Each listener is stored before it is attached. On a repeated create for the same
        // instance, put replaces the stored listener, so destroy later detaches only the newest
        // one.
        this.clientListeners.put(instance, clientListener);
        instance.addClientListener(clientListener);

        AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(this.adminAgent, this.vhost, this.application, instance);

        this.mediaStreamListeners.put(instance, mediaStreamListener);
        instance.addMediaStreamListener(mediaStreamListener);

        AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(this.adminAgent, this.vhost, this.application, instance);

        this.sharedObjectListeners.put(instance, sharedObjectListener);
        // One shared object listener is added under both flag values, false and true, and destroy
        // removes it under both.
        instance.addSharedObjectListener(sharedObjectListener, false);
        instance.addSharedObjectListener(sharedObjectListener, true);

        AdminModuleListener moduleListener = new AdminModuleListener(this.adminAgent, this.vhost, this.application, instance);

        this.moduleListeners.put(instance, moduleListener);
        instance.addModuleListener(moduleListener);

        AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(this.adminAgent, this.vhost, this.application, instance);

        this.mediaCasterListeners.put(instance, mediaCasterListener);
        instance.addMediaCasterListener(mediaCasterListener);
      }
    } catch (Exception e) {
      // Exceptions from registration or listener setup end here: they are logged as a fixed text
      // plus e.toString() and never rethrown.
      WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.concat(1562 / 236, "") + e.toString());
    }
  }

  public void onApplicationInstanceDestroy(IApplicationInstance instance) {
    try {
      if (this.jmxEnabled) {
        // Unregisters fifteen names under the instance prefix. An exception from any call skips
        // the rest of these calls and the listener cleanup below.
        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + Base64.subSequence("", 522 / 117));

        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + FileChunk.concat(63 * 15, ""));

        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + Base64.subSequence("", 30 + 111));

        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + Base64.subSequence("", 84 + 66));

        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + Base64.subSequence("", 643 / 138));

        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + Base64.subSequence("", 1601 / 241));

        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + FileChunk.concat(55 + 117, ""));

        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + FileChunk.concat(84 - 43, ""));

        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + FileChunk.concat(-5 + 113, ""));

        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + FileChunk.concat(29 * 25, ""));

        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + FileChunk.concat(28 - 60, ""));

        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + Base64.subSequence("", 31 * 21));

        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + FileChunk.concat(37 * 45, ""));

        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + Base64.subSequence("", 923 / 173));

        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + Base64.subSequence("", 28 - 11));
      }

      AdminClientListener clientListener = null;
      AdminMediaStreamListener mediaStreamListener = null;
      AdminSharedObjectListener sharedObjectListener = null;
      AdminModuleListener moduleListener = null;
      AdminMediaCasterListener mediaCasterListener = null;
      // All five entries are taken out under the lock, and the instance is called only after the
      // lock is released, which keeps the lock short.
      synchronized (this) {
        clientListener = (AdminClientListener)this.clientListeners.remove(instance);
        mediaStreamListener = (AdminMediaStreamListener)this.mediaStreamListeners.remove(instance);
        sharedObjectListener = (AdminSharedObjectListener)this.sharedObjectListeners.remove(instance);
        moduleListener = (AdminModuleListener)this.moduleListeners.remove(instance);
        mediaCasterListener = (AdminMediaCasterListener)this.mediaCasterListeners.remove(instance);
      }
      // Each removal result is null-checked, since map remove returns null for an instance that
      // never finished create or was already destroyed. Detaching is then skipped for that kind.
      if (clientListener != null) {
        instance.removeClientListener(clientListener);
      }
      if (mediaStreamListener != null) {
        instance.removeMediaStreamListener(mediaStreamListener);
      }
      if (moduleListener != null) {
        instance.removeModuleListener(moduleListener);
      }
      if (mediaCasterListener != null) {
        instance.removeMediaCasterListener(mediaCasterListener);
      }

      // Both flag variants are removed, matching the two additions made at create time.
      if (sharedObjectListener != null) {
        instance.removeSharedObjectListener(sharedObjectListener, false);
        instance.removeSharedObjectListener(sharedObjectListener, true);
      }
    } catch (Exception e) {
      // Failures here are logged and swallowed like those in create, so the caller never sees
      // them.
      WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.concat(5 - -41, "") + e.toString());
    }
  }
}
