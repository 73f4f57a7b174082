package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * Shared objects by name, with their storage directory and the listeners told of their creation
 * and destruction.
 */
public interface ISharedObjects
{
	public ISharedObject get(String name);

	public void put(String name, ISharedObject so);

	public void removeClient(IClient client);

	public void addSharedObjectListener(ISharedObjectNotify notify);

	public void removeSharedObjectListener(ISharedObjectNotify notify);

	public String getStorageDir();

	public void setStorageDir(String storageDir);

	public void load();
}
