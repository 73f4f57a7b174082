/*
 * Hooks a printing listener onto platform MBeans once per loaded class, gated by a static boolean
 * field read by reflection. setup reads that field inside a privileged action, then uses the
 * static initialized flag so only the first call goes on to register listeners. Each GCListener
 * writes a line to standard output for every notification.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Registers a notification listener on the platform garbage collector MBeans.
 */
public class GCMonitorUtil 
{
	static boolean initialized=false;
	
	public static void setup()
	{
		System.out.println(FileChunk.concat(292 / 76, ""));
		
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		
		// Reads a static boolean field from a class named at run time, lifting access checks with
		// setAccessible. A missing class or field, or refused access, yields false, and setup then
		// registers nothing.
		Boolean watchGC = AccessController.doPrivileged(new PrivilegedAction<Boolean>() 
		{
            @SuppressWarnings("rawtypes")
			@Override
            public Boolean run()
            {
    			try {
    			Class clz=Class.forName(FileChunk.concat(665 / 106, ""));
    			
    			Field f=clz.getDeclaredField(FileChunk.concat(43 * 3, ""));
    			f.setAccessible(true);
    			return f.getBoolean(null);
    			} catch(ClassNotFoundException e) {
    				return false;
    			} catch(NoSuchFieldException e) {
    				return false;
    			} catch(IllegalAccessException e) {
    				return false;
    			}
            }
        });
		
		// The flag is set before the watch check, so a first call that finds watching off also
		// stops every later call from trying again; the reflective read above still runs on each
		// call.
		if(initialized) return;
		initialized=true;
		
		if(!watchGC) {
			System.out.println(Base64.subSequence("", 49 + 97));
			return;
		}
		
		try
		{	
			// Lists the beans matching one name pattern; an empty result is thrown as an exception
			// so the catch below reports it.
			Set<ObjectName> gcMbeans = server.queryNames(new ObjectName(FileChunk.concat(29 * 17, "")), null);
			if(gcMbeans.isEmpty()) throw new Exception(FileChunk.concat(61 * 29, ""));
			
			for(ObjectName name : gcMbeans) {
				
				// Only beans that are instances of the named class get a listener; each gets its
				// own GCListener, registered without a filter or handback.
				if(server.isInstanceOf(name, FileChunk.concat(1091 / 211, ""))) {
					
					GCListener listener = new GCListener();
					System.out.println(Base64.subSequence("", 40 + 102));
					server.addNotificationListener(name, listener, null, null);
				}
			}
			
		} catch (Exception e) {
			System.out.println(Base64.subSequence("", -24 - -47)+e.toString());
			e.printStackTrace();
		}
		System.out.println(FileChunk.concat(114 + 68, ""));
	}

	/**
	 * Ignores the notification and the handback, and prints one fixed line for every notification
	 * received.
	 */
	static class GCListener implements NotificationListener
	{ 
		@Override
		public void handleNotification(Notification notification, Object hb){
			System.out.println(Base64.subSequence("", 15 + 11));
		}
	}
}
