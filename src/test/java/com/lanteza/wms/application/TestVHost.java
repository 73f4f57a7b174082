package com.lanteza.wms.application;

import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.ThreadPool;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

// a virtual host for tests: real lists, locks and a handler thread pool, the given home folder, zero or null otherwise
public class TestVHost
{
	public final StreamList streamTypes = new StreamList();
	public final MediaReaderList mediaReaders = new MediaReaderList();
	public final MediaWriterList mediaWriters = new MediaWriterList();
	public final IVHost vhost;

	public TestVHost(final File homeDir)
	{
		final Map<String, Object> made = new HashMap<String, Object>();
		vhost = (IVHost) Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class[] {IVHost.class}, (proxy, method, args) -> {
			String name = method.getName();
			Class<?> type = method.getReturnType();
			if (name.equals("getHomePath"))
				return homeDir.getPath();
			if (name.equals("getName"))
				return "_defaultVHost_";
			if (name.equals("getStreamTypes"))
				return streamTypes;
			if (name.equals("getMediaReaders"))
				return mediaReaders;
			if (name.equals("getMediaWriters"))
				return mediaWriters;
			if (name.equals("toString"))
				return "TestVHost";
			synchronized (made)
			{
				if (made.containsKey(name))
					return made.get(name);
				Object value = null;
				if (type == WMSReadWriteLock.class)
					value = new WMSReentrantReadWriteLock();
				else if (type == ThreadPool.class)
				{
					ThreadPool pool = new ThreadPool((IVHost) proxy, name);
					pool.init(2);
					value = pool;
				}
				else if (!type.isInterface() && !type.isPrimitive() && !type.isArray() && (type.getName().startsWith("com.lanteza") || type.getName().startsWith("edu.emory")))
				{
					try
					{
						value = type.getDeclaredConstructor().newInstance();
					}
					catch (Exception e)
					{
						value = null;
					}
				}
				if (value != null)
				{
					made.put(name, value);
					return value;
				}
			}
			if (type == boolean.class)
				return false;
			if (type == int.class)
				return 0;
			if (type == long.class)
				return 0L;
			if (type == double.class)
				return 0.0;
			return null;
		});
	}

	// an application instance as the application loads it, begun behind the licence check of Application.getAppInstance
	public ApplicationInstance newAppInstance(String appName)
	{
		ApplicationInstance appInstance = new ApplicationInstance("_definst_", new Application(appName, vhost));
		appInstance.init();
		return appInstance;
	}

	// an object made without running its constructor, for tests that begin behind a licence check the constructor holds
	public static <T> T withoutConstructor(Class<T> type) throws Exception
	{
		Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Object unsafe = theUnsafe.get(null);
		return type.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type));
	}

	// sets a field the class declares, whatever its access
	public static void setField(Object object, Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}
}
