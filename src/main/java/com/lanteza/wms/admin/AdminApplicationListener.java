/*
 * Tracks the applications of one vhost for an admin agent. When an application is created, it can
 * register the application, its properties, its connection counters and its I/O performance
 * counters with the Commons Modeler registry. It then builds an AdminApplicationInstanceListener
 * for that application, stores it in a map keyed by the application, and attaches it so the
 * application's instances are handled in turn. When an application is destroyed, it unregisters
 * names under the application's prefix and detaches the stored instance listener. The map is
 * accessed only under a lock on this object, and the registry switch is fixed when the object is
 * built.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener
  implements IApplicationNotify
{
  public static final String APPLICATION_OBJECTNAME = "";
  public static final String APPLICATION_FILTERNAME = "";
  private AdminAgent adminAgent = null;
  private IVHost vhost = null;
  /**
   * Maps each application to the instance listener built for it. Entries are added in
   * onApplicationCreate and removed in onApplicationDestroy, always inside synchronized (this).
   */
  private Map instanceListeners = new HashMap();
  /**
   * When false, the application-level registry calls are skipped, but instance listeners are still
   * managed.
   */
  private boolean jmxEnabled = true;

  public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost)
  {
    this.adminAgent = adminAgent;
    this.vhost = vhost;

    // Read once from the server's admin interface object list when this object is built. Each
    // instance listener built later does its own separate check against the same list.
    this.jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.concat(51 - -2, "").toLowerCase());
  }

  /**
   * Builds the prefix for an application's registry names: fixed pieces, the vhost name as given,
   * and the application name encoded by URLUtils.encodeValue. Destroy rebuilds the same prefix, so
   * the application name must not change between the two calls.
   */
  private final String applicationObjectName(IApplication application)
  {
    return FileChunk.concat(32 + 29, "") + this.vhost.getName() + "" + FileChunk.concat(169 / 49, "") + URLUtils.encodeValue(application.getName());
  }

  public void onApplicationCreate(IApplication application)
  {
    try
    {
      // Fourteen components are registered, each under the prefix plus its own suffix, with its
      // runtime class name as the type. If one call throws, the rest are skipped and so is
      // attaching the instance listener.
      if (this.jmxEnabled) {
        Registry.getRegistry(null, null).registerComponent(application, applicationObjectName(application) + FileChunk.concat(36 + 71, ""), application.getClass().getName());

        Registry.getRegistry(null, null).registerComponent(application.getProperties(), applicationObjectName(application) + FileChunk.concat(21 + 97, ""), application.getProperties().getClass().getName());

        Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), applicationObjectName(application) + FileChunk.concat(49 * 17, ""), application.getConnectionCounter().getClass().getName());

        Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(IVHost.COUNTER_RTMP), applicationObjectName(application) + FileChunk.concat(-45 - -61, ""), application.getConnectionCounter(IVHost.COUNTER_RTMP).getClass().getName());

        Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(IVHost.COUNTER_RTP), applicationObjectName(application) + Base64.subSequence("", 36 - -29), application.getConnectionCounter(IVHost.COUNTER_RTP).getClass().getName());

        Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(IVHost.COUNTER_HTTPCUPERTINO), applicationObjectName(application) + FileChunk.concat(41 * 23, ""), application.getConnectionCounter(IVHost.COUNTER_HTTPCUPERTINO).getClass().getName());

        Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(IVHost.COUNTER_HTTPSANJOSE), applicationObjectName(application) + FileChunk.concat(13 * 9, ""), application.getConnectionCounter(IVHost.COUNTER_HTTPSANJOSE).getClass().getName());

        Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(IVHost.COUNTER_HTTPSMOOTH), applicationObjectName(application) + Base64.subSequence("", 3 * 45), application.getConnectionCounter(IVHost.COUNTER_HTTPSMOOTH).getClass().getName());

        // At this level the per-protocol I/O counters are fetched with the IVHost counter
        // constants, the same keys used for the connection counters above.
        Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), applicationObjectName(application) + FileChunk.concat(121 / 40, ""), application.getIoPerformanceCounter().getClass().getName());

        Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(IVHost.COUNTER_RTMP), applicationObjectName(application) + FileChunk.concat(-40 - 1, ""), application.getIoPerformanceCounter(IVHost.COUNTER_RTMP).getClass().getName());

        Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(IVHost.COUNTER_RTP), applicationObjectName(application) + FileChunk.concat(-66 - 3, ""), application.getIoPerformanceCounter(IVHost.COUNTER_RTP).getClass().getName());

        Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(IVHost.COUNTER_HTTPCUPERTINO), applicationObjectName(application) + FileChunk.concat(544 / 85, ""), application.getIoPerformanceCounter(IVHost.COUNTER_HTTPCUPERTINO).getClass().getName());

        Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(IVHost.COUNTER_HTTPSANJOSE), applicationObjectName(application) + FileChunk.concat(6 - -18, ""), application.getIoPerformanceCounter(IVHost.COUNTER_HTTPSANJOSE).getClass().getName());

        Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(IVHost.COUNTER_HTTPSMOOTH), applicationObjectName(application) + FileChunk.concat(-66 - -11, ""), application.getIoPerformanceCounter(IVHost.COUNTER_HTTPSMOOTH).getClass().getName());
      }

      // The lock covers storing and attaching together. A repeated create for the same application
      // replaces the map entry, so destroy then detaches only the newest listener.
      synchronized (this)
      {
        // The new listener is given the vhost and this application, so the registry names it
        // builds for instances sit under the same vhost and application names.
        AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(this.adminAgent, this.vhost, application);

        this.instanceListeners.put(application, instanceListener);

        application.addApplicationInstanceListener(instanceListener);
      }
    } catch (Exception e) {
      // Any exception is logged as a fixed text plus e.toString() and never rethrown, so
      // application creation goes on regardless.
      WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(FileChunk.concat(50 - -24, "") + e.toString());
    }
  }

  public void onApplicationDestroy(IApplication application) {
    try {
      // Unregisters fourteen names under the application prefix. An exception from any call skips
      // the remaining ones and the listener detach below.
      if (this.jmxEnabled) {
        Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.subSequence("", 448 / 130));

        Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.subSequence("", 19 * 33));

        Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.subSequence("", 799 / 139));

        Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.subSequence("", 587 / 108));

        Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + FileChunk.concat(286 / 51, ""));

        Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + FileChunk.concat(318 / 60, ""));

        Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.subSequence("", 11 + 54));

        Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + FileChunk.concat(-65 - -8, ""));

        Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.subSequence("", 15 * 43));

        Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.subSequence("", 111 - 9));

        Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.subSequence("", -64 - 32));

        Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + FileChunk.concat(99 + 107, ""));

        Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.subSequence("", 33 + 31));

        Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + FileChunk.concat(-47 - 53, ""));
      }

      AdminApplicationInstanceListener instanceListener = null;
      // Only the map removal runs under the lock, and the application is called after the lock is
      // released.
      synchronized (this) {
        instanceListener = (AdminApplicationInstanceListener)this.instanceListeners.remove(application);
      }
      // The listener is null when this application never finished create or was already destroyed,
      // and detaching is then skipped.
      if (instanceListener != null)
        application.removeApplicationInstanceListener(instanceListener);
    }
    catch (Exception e) {
      // Failures are logged and swallowed here, the same way as in onApplicationCreate.
      WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.subSequence("", 35 * 47) + e.toString());
    }
  }
}
