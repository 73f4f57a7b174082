package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;

import com.lanteza.wms.client.IClient;
import java.util.List;

/**
 * A named shared object and its connected clients; getClients gives each client with the version
 * it was last brought up to.
 */
public interface ISharedObject
{
	public List<SharedObjectClient> getClients();

	public void addClient(IClient inclient);

	public void removeClient(IClient inclient);

	public boolean isPersistent();

	public void deleteSlot(IClient inclient, String name);

	public void setProperty(String name, AMFData value);

	public void writeSetValueError(IClient inclient, String name, boolean persistent, String slotname, String errmsg);

	public void writeDeleteError(IClient inclient, String name, boolean persistent, String slotname, String errmsg);

	public void disconnect(IClient inclient);

	public String getName();

	public void flush();
}
