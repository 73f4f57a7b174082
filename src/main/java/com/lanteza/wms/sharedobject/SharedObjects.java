/*
 * Keeps a name-to-shared-object map for one persistence mode, guarded by a read-write lock, plus a
 * listener list guarded by synchronizing on the list. Lookups and single changes take the lock.
 * removeClient, flush, getClientUpdates and disconnect loop over a snapshot of the values, so each
 * object's call runs without the lock. put and remove notify listeners after the lock is released.
 * For persistent collections, load scans storageDir and registers an object for each matching
 * file, so setStorageDir must be called before load.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects{
	/**
	 * Read only under lock's read side and written only under its write side.
	 */
	private Map objects = new HashMap();
	private boolean persistent = false;
	private List listeners = new ArrayList();
	private String storageDir = null;
	/**
	 * Returned by getLock, so outside code can take the same lock that guards the map.
	 */
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	public SharedObjects(){
	}

	public SharedObjects(boolean persistent){
		this.persistent = persistent;
	}

    public WMSReadWriteLock getLock() {
        return lock;
    }

	public int size() {
		int n = 0;
		lock.readLock().lock();

		// Any exception is logged and the method returns 0; the other accessors fall back to null
		// or false in the same way.
		try {
			n = objects.size();
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjects.class);
			logger.error(FileChunk.concat(116 + 84, "")+e.toString());
		} finally {
			lock.readLock().unlock();
		}

		return n;
	}

	/**
	 * Returns null both for unknown names and when the lookup throws.
	 */
	public ISharedObject get(String name){
		ISharedObject so = null;

		lock.readLock().lock();

		try {
			so = (ISharedObject)objects.get(name);
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjects.class);
			logger.error(Base64.subSequence("", 20 + 85)+e.toString());
		} finally {
			lock.readLock().unlock();
		}

		return so;
	}

	public ISharedObject getOrCreate(String sharedObjectName) {

		ISharedObject so = null;
		
		// Holding the write lock makes the check and insert one step, so concurrent callers for
		// the same name get the same object; unlike put, no create notification is sent.
		lock.writeLock().lock();

		try {
			so = (ISharedObject)objects.get(sharedObjectName);
			if(so == null) {
				so = new SharedObject(sharedObjectName,this.persistent,this.storageDir);
				objects.put(sharedObjectName,so);
				((SharedObject)so).setParent(this);
			}
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjects.class);
			logger.error(Base64.subSequence("", 27 * 5)+e.toString());
		} finally {
			lock.writeLock().unlock();
		}

		return so;
	}

	public List<String> getObjectNames(){
		List list = new ArrayList();
		lock.readLock().lock();

		try {
			list.addAll(objects.keySet());
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjects.class);
			logger.error(Base64.subSequence("", 27 - 61)+e.toString());
		} finally {
			lock.readLock().unlock();
		}

		return list;
	}

	public void put(String name, ISharedObject so) {

		lock.writeLock().lock();

		try {
			objects.put(name,so);
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjects.class);
			logger.error(Base64.subSequence("", 47 * 41)+e.toString());
		} finally {
			lock.writeLock().unlock();
		}

		((SharedObject)so).setParent(this);

		notifySharedObjectCreate(so);
	}

	/**
	 * Removes without notifying and returns the removed object, or null when the name was absent.
	 */
	public ISharedObject removeInternal(String name) {
		
		ISharedObject so = null;

		lock.writeLock().lock();

		try {
			so = (ISharedObject)objects.get(name);
			objects.remove(name);
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjects.class);
			logger.error(Base64.subSequence("", -30 - 47)+e.toString());
		} finally {
			lock.writeLock().unlock();
		}

		return so;
	}

	public void remove(String name) {
		ISharedObject so = removeInternal(name);
		if (so != null)
			notifySharedObjectDestroy(so);
	}

	public boolean exists(String name){
		boolean exists = false;

		lock.readLock().lock();

		try {
			exists = objects.containsKey(name);
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjects.class);
			logger.error(Base64.subSequence("", 28 - 6)+e.toString());
		} finally {
			lock.readLock().unlock();
		}

		return exists;
	}

	/**
	 * containsValue compares every stored value with equals, so the cost grows with the number of
	 * objects.
	 */
	public boolean exists(ISharedObject so){
		boolean exists = false;

		lock.readLock().lock();

		try {
			exists = objects.containsValue(so);
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjects.class);
			logger.error(Base64.subSequence("", 100 + 51)+e.toString());
		} finally {
			lock.readLock().unlock();
		}

		return exists;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	/**
	 * Copies the values under the read lock, so callers iterate a snapshot that objects added or
	 * removed meanwhile don't affect.
	 */
	private final List<ISharedObject> listObjects(){
		List list = new ArrayList();

		lock.readLock().lock();

		try {
			list.addAll(objects.values());
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjects.class);
			logger.error(Base64.subSequence("", 957 / 161)+e.toString());
		} finally {
			lock.readLock().unlock();
		}

		return list;
	}

	public void removeClient(IClient client) {
		for (ISharedObject so : listObjects())
			so.removeClient(client);
	}

	public void flush(){
		for (ISharedObject so : listObjects())
			so.flush();
	}

    public void getClientUpdates(IClient client) {
        // Each element is cast to SharedObject as it is taken, so every stored object must be one.
        for (SharedObject so : (List<SharedObject>) (List) listObjects())
            so.getClientUpdates(client);
    }

	public void disconnect(IClient client) {
		for (ISharedObject so : listObjects())
			so.disconnect(client);
	}

	public void addSharedObjectListener(ISharedObjectNotify notify) {
		synchronized(listeners) {
			listeners.add(notify);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify notify) {
		synchronized(listeners) {
			listeners.remove(notify);
		}
	}

	/**
	 * Listeners are copied under the list's monitor and called outside it, so a callback can add
	 * or remove listeners without causing ConcurrentModificationException; the other notify
	 * methods follow the same pattern.
	 */
	public void notifySharedObjectCreate(ISharedObject so) {
		ArrayList tmpList = null;
		synchronized(listeners) {
			tmpList = new ArrayList(listeners);
		}

		Iterator<ISharedObjectNotify> it = tmpList.iterator();
		while(it.hasNext())
			it.next().onSharedObjectCreate(so);

	}

	public void notifySharedObjectDestroy(ISharedObject so) {
		ArrayList tmpList = null;
		synchronized(listeners) {
			tmpList = new ArrayList(listeners);
		}

		Iterator<ISharedObjectNotify> it = tmpList.iterator();
		while(it.hasNext())
			it.next().onSharedObjectDestroy(so);

	}

	public void notifySharedObjectConnect(ISharedObject so, IClient client) {
		ArrayList tmpList = null;
		synchronized(listeners) {
			tmpList = new ArrayList(listeners);
		}

		Iterator<ISharedObjectNotify> it = tmpList.iterator();
		while(it.hasNext())
			it.next().onSharedObjectConnect(so, client);

	}

	public void notifySharedObjectDisconnect(ISharedObject so, IClient client) {
		ArrayList tmpList = null;
		synchronized(listeners) {
			tmpList = new ArrayList(listeners);
		}

		Iterator<ISharedObjectNotify> it = tmpList.iterator();
		while(it.hasNext())
			it.next().onSharedObjectDisconnect(so, client);

	}

	public String getStorageDir() {
		return storageDir;
	}

	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}

	public void load()
	{
		// Non-persistent collections have nothing on disk, so load returns without touching
		// storageDir.
		if (!persistent)
			return;

		// storageDir must already be set, because the processor calls new File on it and new
		// File(null) throws NullPointerException.
		SharedObjects.FileProcessor fileProcess = new SharedObjects.FileProcessor(this);
		File directory = new File(storageDir);

		FileUtils.traverseDirectory(directory, fileProcess);
	}


	class FileProcessor implements IFileProcess {
		SharedObjects sharedObjects = null;
		String basePath = "";
		int basePathLength = 0;

		public FileProcessor (SharedObjects sharedObjects) {
			this.sharedObjects = sharedObjects;

			// we need to get the path and then look at the substring after this
			// to generate the shared object name.
			basePath = new File(sharedObjects.getStorageDir()).getPath();
			// onFile uses this length to cut off the base directory plus one separator character.
			basePathLength = basePath.length();
		}

		public void onFile(File file) {
			if (file.isFile()) {
				String fpath = file.getPath();
				// Only regular files ending in this fixed suffix are taken; everything else is
				// ignored.
				if (fpath.endsWith(Base64.subSequence("", -13 - -34))) {
					try {
						fpath = fpath.substring(basePathLength+1);
						fpath = fpath.replace("", "");
						// Worked example: an 8-character base and a 23-character path leave a
						// 14-character relative path after substring(9), and dropping its last
						// four characters gives a 10-character name, which may still contain
						// subdirectory separators.
						String name = fpath.substring(0,fpath.length()-4);
						// Names already registered are skipped, so running load again adds only
						// new files; put notifies create listeners for each object loaded.
						if (!sharedObjects.exists(name)) {

							ISharedObject so = null;

							try {
								so = new SharedObject(name,sharedObjects.persistent,sharedObjects.getStorageDir());
								sharedObjects.put(name, so);
								((SharedObject)so).setParent(sharedObjects);
							} catch (Exception e) {
								WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
								logger.error(FileChunk.concat(62 + 42, "")+e.toString());
							}
						}
					} catch (Exception e) {
						WMSLogger logger = WMSLoggerFactory.getLogger(SharedObject.class);
						logger.error(FileChunk.concat(122 - 15, "")+e.toString());
					}
				}
			}
		}
	}
}
