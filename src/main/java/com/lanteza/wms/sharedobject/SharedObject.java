package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Server-side shared object: a set of named slots that is shared with the
 * clients connected to it and that can optionally be persisted to a storage
 * file.
 */
public class SharedObject implements ISharedObject
{

	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;
	
	private Map slots = new HashMap();
	private int version = 0;
	private boolean persistent = false;
	private String name;
	
	private List slotListeners = new ArrayList();
	
	private List versionLog = new ArrayList();

	private String storageDir = null;
	
	private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();

	// used if this SharedObject is child of SharedObjects
	private ISharedObjects parent = null;
	private Map clients = new HashMap();
	private int refCount = 0;
	private WMSReadWriteLock clientLock = null;

	/**
	 * Create a non-persistent shared object with the specified name.
	 * @param name
	 *            the name of the shared object
	 */
	public SharedObject(String name)
	{
		init(name, false, null);
		clientLock = rwLock;
	}

	/**
	 * Creates a shared object with all parameters specified.
	 * @param name
	 *            the name of the shared object
	 * @param persistent
	 *            indicates if the shared object should be stored so it is
	 *            preserved between sessions
	 * @param storageDir
	 *            the directory where the persistent shared object should be
	 *            stored
	 */
	public SharedObject(String name, boolean persistent, String storageDir)
	{
		init(name, persistent, storageDir);
		clientLock = rwLock;
	}

	private final void init(String name, boolean persistent, String storageDir)
	{
		rwLock.writeLock().lock();
		try
		{
			this.name = name;
			this.persistent = persistent;
			this.storageDir = storageDir;
			if(this.persistent)
				load();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence("", 55 - 59) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Gets the number of slots in the shared object that are not deleted
	 */
	public int size()
	{
		int ret = 0;

		rwLock.readLock().lock();
		try
		{
			Set keys = slots.keySet();
			Iterator it = keys.iterator();
			while (it.hasNext())
			{
				String name = (String) it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
				if (slot.getLastOperation() == 3)
					ret++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.concat(19 - 62, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Purges old shared object slot versions.  Call the purge with the oldest
	 * version you need to preserve
	 */
	public int purge(int theversion)
	{
		int ret = 0;

		rwLock.writeLock().lock();
		try
		{
			List deleteme = new ArrayList();
			Set keys = slots.keySet();
			Iterator it = keys.iterator();
			while (it.hasNext())
			{
				String name = (String) it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
				if (slot.getSoVersion() < theversion && slot.getLastOperation() == 10)
					deleteme.add(name);
			}
			if (deleteme.size() > 0)
			{
				it = deleteme.iterator();
				while (it.hasNext())
				{
					slots.remove((String) it.next());
					ret += 1;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.concat(360 / 82, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
		return ret;
	}

	/**
	 * This method deletes all slots currently on the shared object.
	 */
	public void clear()
	{
		rwLock.writeLock().lock();
		try
		{
			Set keys = slots.keySet();
			Iterator it = keys.iterator();
			while (it.hasNext())
			{
				String name = (String) it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
				if (slot.getLastOperation() == 3)
				{
					version += 1;
					slot.setLastOperation(10);
					slot.setLastClientId(0);
					slot.incSlotVersion();
					slot.setSoVersion(version);
					slot.setData((byte[])null);
					notifySlotDelete(slot);
				}
			}
			version += 1;
			versionLog.add(version);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence("", 37 * 39) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}	
	/**
	 * Returns a list of all the ISharedObjectSlot items on the shared object.
	 */
	public List<ISharedObjectSlot> getSlots()
	{
		List ret = new ArrayList();

		rwLock.readLock().lock();
		try
		{
			Set keys = slots.keySet();
			Iterator it = keys.iterator();
			while (it.hasNext())
			{
				String name = (String) it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
				if (slot.getLastOperation() == 3)
					ret.add(slot);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.concat(45 * 17, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Returns a list of the names of all slots on the shared object that are
	 * not deleted.
	 */
	public List<String> getSlotNames()
	{
		List ret = new ArrayList();

		rwLock.readLock().lock();
		try
		{
			Set keys = slots.keySet();
			Iterator it = keys.iterator();
			while (it.hasNext())
			{
				String name = (String) it.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
				if (slot.getLastOperation() == 3)
					ret.add(name);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence("", 30 + 75) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Returns the ISharedObjectSlot, given the name passed in, or null if not
	 * present
	 */
	public ISharedObjectSlot getSlot(String name)
	{
		ISharedObjectSlot ret = null;

		rwLock.readLock().lock();
		try
		{
			ret = (ISharedObjectSlot) slots.get(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence("", 785 / 139) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Add a ISharedObjectSlot to the shared object.  SharedObjectSlot holds the data for the object, version, etc.
	 * 
	 * @param slotname
	 *            the name of the slot
	 * @param slotdata
	 *            the shared object slot to add
	 */
	public void putSlot(String slotname, ISharedObjectSlot slotdata)
	{
		rwLock.writeLock().lock();
		try
		{
			slots.put(slotname, slotdata);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.concat(50 - 46, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Return the list of clients that use this shared object
	 */
	public List<SharedObjectClient> getClients()
	{
		List ret = new ArrayList();

		WMSReadWriteLock l = clientLock;
		l.readLock().lock();
		try
		{
			ret.addAll(clients.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence("", -53 - 17) + e.toString());
		}
		finally
		{
			l.readLock().unlock();
		}
		
		return ret;
	}
	
	/**
	 * Return true if the specified client is a user of this shared object
	 */
	public boolean isClient(IClient inclient)
	{
		boolean ret = false;

		WMSReadWriteLock l = clientLock;
		l.readLock().lock();
		try
		{
			Integer clientId = new Integer(inclient.getClientId());
			ret = clients.containsKey(clientId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.concat(768 / 127, "") + e.toString());
		}
		finally
		{
			l.readLock().unlock();
		}
		
		return ret;
	}
	
	/**
	 * Add the specified client to the list of clients that use this shared object
	 */
	public void addClient(IClient inclient)
	{
		boolean isConnect = false;
		WMSReadWriteLock l = clientLock;
		l.writeLock().lock();
		try
		{
			Integer clientId = new Integer(inclient.getClientId());
			if(!clients.containsKey(clientId))
			{
				clients.put(clientId, new SharedObjectClient(inclient));
				refCount++;
				isConnect = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence("", 504 / 82) + e.toString());
		}
		finally
		{
			l.writeLock().unlock();
		}
		
		if(isConnect)
			((Client)inclient).registerSharedObject(this);

		if(isConnect && parent != null)
			((SharedObjects)parent).notifySharedObjectConnect(this, inclient);

	}
	
	/**
	 * Remove the specified client from the list of clients that use this shared object
	 */
	public void removeClient(IClient inclient)
	{
		boolean isDisconnect = false;
		boolean isDestroy = false;
		
		WMSReadWriteLock l = clientLock;
		l.writeLock().lock();
		try
		{
			Integer clientId = new Integer(inclient.getClientId());
			if(clients.containsKey(clientId))
			{
				clients.remove(new Integer(inclient.getClientId()));
				refCount--;
				isDisconnect = true;
				if(refCount == 0 && persistent)
					flush();
				if(refCount == 0)
				{
					isDestroy = true;
					if(parent != null)
						((SharedObjects)parent).removeInternal(getName());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence("", -38 - 54) + e.toString());
		}
		finally
		{
			l.writeLock().unlock();
		}
		
		if(isDisconnect)
			((Client)inclient).unregisterSharedObject(this);

		if(isDisconnect && parent != null)
			((SharedObjects)parent).notifySharedObjectDisconnect(this, inclient);

		if(isDestroy && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}
	
	/**
	 * Increment the reference count.
	 */
	public void acquire()
	{
		WMSReadWriteLock l = clientLock;
		l.writeLock().lock();
		try
		{
			refCount++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.concat(17 + 9, "") + e.toString());
		}
		finally
		{
			l.writeLock().unlock();
		}
	}

	/**
	 * Decrement the reference count; when it reaches zero the shared object is
	 * flushed (if persistent) and removed from its parent.
	 */
	public void release()
	{
		boolean isDestroy = false;
		
		WMSReadWriteLock l = clientLock;
		l.writeLock().lock();
		try
		{
			refCount--;
			if(refCount == 0 && persistent)
				flush();
			if(refCount == 0)
			{
				isDestroy = true;
				if(parent != null)
					((SharedObjects)parent).removeInternal(getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence("", 41 + 37) + e.toString());
		}
		finally
		{
			l.writeLock().unlock();
		}

		if(isDestroy && parent != null)
			((SharedObjects)parent).notifySharedObjectDestroy(this);
	}
	
	/**
	 * Get ref count of shared object
	 * @return ref count
	 */
	public int getRefCount()
	{
		int ret = 0;
		
		WMSReadWriteLock l = clientLock;
		l.readLock().lock();
		try
		{
			ret = refCount;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.concat(7 * 9, "") + e.toString());
		}
		finally
		{
			l.readLock().unlock();
		}
		
		return ret;
	}
	
	/**
	 * Indicates whether the shared object is persistent or session-based.
	 * 
	 * @return true or false indicating whether the shared object is persistent
	 *         or session-based
	 */
	public boolean isPersistent()
	{
		boolean ret = false;

		rwLock.readLock().lock();
		try
		{
			ret = persistent;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence("", 88 - 73) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Sets the persistence of the shared object.
	 * 
	 * @param persistent
	 *            indicates whether the shared object is persistent or
	 *            session-based
	 */
	public void setPersistent(boolean persistent)
	{
		rwLock.writeLock().lock();
		try
		{
			this.persistent = persistent;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.concat(17 * 9, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns this shared object version
	 */
	public int getVersion()
	{
		int ret = 0;

		rwLock.readLock().lock();
		try
		{
			ret = version;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.concat(764 / 225, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Sets the version of the shared object. The version number gets
	 * incremented every time the an operation is performed on the shared
	 * object.
	 * 
	 * @param version
	 *            the new version number
	 */
	public void setVersion(int version)
	{
		rwLock.writeLock().lock();
		try
		{
			this.version = version;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence("", 63 * 63) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Remove a slot from the shared object.
	 * 
	 * @param name
	 *            name of the slot to remove
	 */
	public void deleteSlot(String name)
	{
		deleteSlot(null, name);
	}

	/**
	 * Tests if the shared object contains the named slot.
	 * 
	 * @param name
	 *            name of the slot in question
	 * @return true or false if the shared object contains the slot
	 */
	public boolean containsProperty(String name)
	{
		return containsSlot(name);
	}

	/**
	 * Tests if the shared object contains the named slot.
	 * 
	 * @param name
	 *            name of the slot in question
	 * @return true or false if the shared object contains the slot
	 */
	public boolean containsSlot(String name)
	{
		boolean ret = false;

		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
			if(slot != null && slot.getLastOperation() == 3)
				ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence("", -61 - -57) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Remove a slot from the shared object and call notifySlotDelete.
	 */	
	public void deleteSlot(IClient inclient, String name)
	{
		rwLock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(name);
			if (slot != null)
			{
				version += 1;
				slot.setLastOperation(10);
				slot.setLastClientId(inclient == null ? 0 : inclient.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[])null);
				notifySlotDelete(slot);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.concat(42 - 6, "") + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Return the shared object property with the specified name as an AMFData object, or null if not found
	 */	
	public AMFData getProperty(String name)
	{
		AMFData ret = null;

		rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(name);
			if (slot != null)
			{
				ret = slot.getData();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.concat(38 - 49, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return ret;
	}	
	
	/**
	 * Change the value (and version) of a property.
	 * 
	 * @param name name of the slot to create or change
	 * @param value value of the slot to set
	 */
	public void setProperty(String name, boolean value)
	{
		setProperty(name, new AMFDataItem(value));
	}
	
	/**
	 * Change the value (and version) of a property.
	 * 
	 * @param name name of the slot to create or change
	 * @param value value of the slot to set
	 */
	public void setProperty(String name, Date value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	/**
	 * Change the value (and version) of a property.
	 * 
	 * @param name name of the slot to create or change
	 * @param value value of the slot to set
	 */
	public void setProperty(String name, double value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	/**
	 * Change the value (and version) of a property.
	 * 
	 * @param name name of the slot to create or change
	 * @param value value of the slot to set
	 */
	public void setProperty(String name, long value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	/**
	 * Change the value (and version) of a property.
	 * 
	 * @param name name of the slot to create or change
	 * @param value value of the slot to set
	 */
	public void setProperty(String name, int value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	/**
	 * Change the value (and version) of a property.
	 * 
	 * @param name name of the slot to create or change
	 * @param value value of the slot to set
	 */
	public void setProperty(String name, String value)
	{
		setProperty(name, new AMFDataItem(value));
	}

	/**
	 * Change the value (and version) of a property.
	 * 
	 * @param name name of the slot to create or change
	 * @param value value of the slot to set
	 */
	public void setProperty(String name, AMFData value)
	{
		setSlotValue(null, name, value);
	}

	/**
	 * Change the value (and version) of a property.
	 * 
	 * @param inclient client doing the change
	 * @param name name of the slot to create or change
	 * @param value value of the slot to set
	 */
	public void setSlotValue(IClient inclient, String name, AMFData value)
	{
		setSlotValue(inclient, name, null, value, null);
	}
	
	/**
	 * Change the value (and version) of a property.
	 * 
	 * @param inclient client doing the change
	 * @param name name of the slot to create or change
	 * @param namedata serialized value of the slot to set
	 */
	public void setSlotValue(IClient inclient, String name, byte[] namedata)
	{
		setSlotValue(inclient, name, namedata, null, null);
	}
	
	public void setSlotValue(IClient inclient, String name, byte[] namedata, AMFDataContextDeserialize context)
	{
		setSlotValue(inclient, name, namedata, null, context);
	}
	
	public void setSlotValue(IClient inclient, String name, byte[] namedata, AMFData value)
	{
		setSlotValue(inclient, name, namedata, value, null);
	}

	public void setSlotValue(IClient inclient, String name, byte[] namedata, AMFData value, AMFDataContextDeserialize context)
	{
		rwLock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(name);
			if (slot == null)
			{
				slot = new SharedObjectSlot(name);
				putSlot(name, slot);
			}
			if (slot != null)
			{
				version += 1;
				slot.setLastOperation(3);
				slot.setLastClientId(inclient != null ? inclient.getClientId() : 0);
				slot.incSlotVersion();
				slot.setSoVersion(version);
				if(namedata != null)
					slot.setData(namedata, context);
				else
					slot.setData(value);
				notifySlotSetValue(slot);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence("", 755 / 208) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Write an error from RTMP, used internally
	 */

	public static void writeError(IClient inclient, String name, boolean persistent, String errmsg, boolean deleteme)
	{
		ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutput);
		String SL = Base64.subSequence("", 220 / 55);
		int objectEncoding = inclient.getObjectEncoding();
		
		try
		{
			if(objectEncoding > 0)
				dataOutputStream.write(0);

			dataOutputStream.writeUTF(name);
			dataOutputStream.writeInt(0);
			int so_persist = 0;
			if(deleteme)
				so_persist = so_persist + 16 + 4;
			if(persistent)
				so_persist = so_persist + 2;
			dataOutputStream.writeInt(so_persist);
			dataOutputStream.writeInt(0);
			
			int payloadlen = 2 + errmsg.length() + 2 + SL.length();
			dataOutputStream.writeByte(7); // event (type + body len + payload)
			dataOutputStream.writeInt(payloadlen);
			dataOutputStream.writeUTF(errmsg);
			dataOutputStream.writeUTF(SL);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.concat(114 + 47, "") + errmsg);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.concat(41 * 23, "") + e.toString());
		}

		byte outputBuffer[] = byteArrayOutput.toByteArray();

		ResponseFunction response = new ResponseFunction(inclient);
		response.createSOMessage(outputBuffer, objectEncoding);
		((Client)inclient).getRespFunctions().add(response);
	}		

	/**
	 * Write an error from a set slot value, used internally
	 */

	public void writeSetValueError(IClient inclient, String name, boolean persistent, String slotname, String errmsg)
	{
		ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutput);

		String SL = FileChunk.concat(71 + 26, "");
		int objectEncoding = inclient.getObjectEncoding();
		
		rwLock.readLock().lock();
		try
		{
			if(objectEncoding > 0)
				dataOutputStream.write(0);

			dataOutputStream.writeUTF(name);
			dataOutputStream.writeInt(version);
			if(this.persistent)
				dataOutputStream.writeInt(2);
			else
				dataOutputStream.writeInt(0);
			dataOutputStream.writeInt(0);

			// use
			dataOutputStream.writeByte(9);
			dataOutputStream.writeInt(2 + slotname.length());
			dataOutputStream.writeUTF(slotname);
			
			// status
			int errpayloadlen = 2 + errmsg.length() + 2 + SL.length();
			dataOutputStream.writeByte(7); // event (type + name/value pairs)
			dataOutputStream.writeInt(errpayloadlen);
			dataOutputStream.writeUTF(errmsg);
			dataOutputStream.writeUTF(SL);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.subSequence("", 82 + 12) + errmsg);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.concat(127 + 94, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		byte outputBuffer[] = byteArrayOutput.toByteArray();

		ResponseFunction response = new ResponseFunction(inclient);
		response.createSOMessage(outputBuffer, objectEncoding);
		((Client)inclient).getRespFunctions().add(response);
	}

	/**
	 * Write an error from a delete slot value, used internally
	 */
	public void writeDeleteError(IClient inclient, String name, boolean persistent, String slotname, String errmsg)
	{
		ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutput);

		String SL = FileChunk.concat(10 + 42, "");
		int objectEncoding = inclient.getObjectEncoding();
		
		rwLock.readLock().lock();
		try
		{
			if(objectEncoding > 0)
				dataOutputStream.write(0);

			dataOutputStream.writeUTF(name);
			dataOutputStream.writeInt(version);
			if(this.persistent)
				dataOutputStream.writeInt(2);
			else
				dataOutputStream.writeInt(0);
			dataOutputStream.writeInt(0);
			
			// delete (with property data original)
			int payloadlen = 0;
			ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotname);
			if (slot != null)
			{
				byte[] slotdata = null; 
				AMFData data = slot.getData();
				if(data != null)
				{
					slotdata = serializeData(data, objectEncoding);
				}				
				payloadlen = 	payloadlen
								+ 2
								+ slotname.length()
								+ (slotdata != null ? slotdata.length : 0)
				   				;
				
				dataOutputStream.writeByte(4); // delete slot
				dataOutputStream.writeInt(payloadlen);
				dataOutputStream.writeUTF(slotname);
				if(slotdata != null)
					dataOutputStream.write(slotdata);
			}
			
			// status
			int errpayloadlen = 2 + errmsg.length() + 2 + SL.length();
			dataOutputStream.writeByte(7); // event (type + name/value pairs)
			dataOutputStream.writeInt(errpayloadlen);
			dataOutputStream.writeUTF(errmsg);
			dataOutputStream.writeUTF(SL);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.subSequence("", 25 * 29) + errmsg);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.concat(95 + 126, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		byte outputBuffer[] = byteArrayOutput.toByteArray();

		ResponseFunction response = new ResponseFunction(inclient);
		response.createSOMessage(outputBuffer, objectEncoding);
		((Client)inclient).getRespFunctions().add(response);
	}

	/**
	 * Synchronize the input client with the slots data, used internally
	 */

	public void getClientUpdates(IClient inclient)
	{
		boolean success = false;
		SharedObjectClient sobj = null;
		ByteArrayOutputStream byteArrayOutput = null;
		int objectEncoding = inclient.getObjectEncoding();
		
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(objectEncoding);
		
		WMSReadWriteLock l = clientLock;
		l.readLock().lock();
		try
		{
			sobj = (SharedObjectClient) clients.get(new Integer(inclient.getClientId()));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.concat(26 - 63, "") + e.toString());
		}
		finally
		{
			l.readLock().unlock();
		}

		rwLock.readLock().lock();
		try
		{	
			if(!getAccess(inclient, name)[READACCESS])
				return;
			
			if (version != sobj.getVersion())
			{
				int clientversion = sobj.getVersion();
				int clientid = inclient.getClientId();

				int lastsoversion = -1;
				int versionlogsize = versionLog.size();
				if (versionlogsize > 0)
					lastsoversion = ((Integer) versionLog.get(versionlogsize - 1)).intValue();

				boolean clientnew = false;
				if (clientversion == -1)
					clientnew = true;
					
				// If a clear happened after the client's version, flush the client
				// and only send the slots changed since that clear.
				boolean fromclear = false;
				if(!clientnew && lastsoversion > clientversion)
				{
					clientversion = lastsoversion;
					fromclear = true;
				}

				byteArrayOutput = new ByteArrayOutputStream();
				DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutput);
				if(!success)
				{
					// header
					if(objectEncoding > 0)
						dataOutputStream.write(0);

					dataOutputStream.writeUTF(name);
					dataOutputStream.writeInt(version);

					if(clientnew)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.concat(39 * 19, ""));
						int headerlen = 32;
						if(persistent)
							headerlen = headerlen + 2;
						dataOutputStream.writeInt(headerlen);
						dataOutputStream.writeInt(0);
						dataOutputStream.writeByte(0x0b); // initial data
						dataOutputStream.writeInt(0);
						if(!persistent)
						{
							dataOutputStream.writeByte(0x08); // flush
							dataOutputStream.writeInt(0);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.concat(1300 / 207, ""));
						if(persistent)
							dataOutputStream.writeInt(2);
						else
							dataOutputStream.writeInt(0);
						dataOutputStream.writeInt(0);						
					}
					success = true;
				}
				if(fromclear)
				{
					// flush on this very special case
					dataOutputStream.writeByte(0x08);
					dataOutputStream.writeInt(0);  // just "flush"
				}

				Set keys = slots.keySet();
				Iterator it = keys.iterator();
				while (it.hasNext())
				{
					String name = (String) it.next();
					ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
					if (slot.getSoVersion() > clientversion)
					{
						// modify the event type to state my intention
						int eventType = 4;
						switch (slot.getLastOperation())
						{
						case 3:
							if (slot.getLastClientId() == clientid)
								eventType = 5;
							break;
						case 10:
							eventType = 9;
							break;
						}

						int slotlen = 2 + name.length();
						byte[] slotdata = null;
						if (eventType == 4)
						{
							AMFData data = slot.getData();
							if(data != null)
								slotdata = serializeData(data, objectEncoding, context);
							slotlen += (slotdata != null ? slotdata.length : 0);
						}
						if(!clientnew || eventType != 9)
						{
							dataOutputStream.writeByte(eventType);
							dataOutputStream.writeInt(slotlen);
							dataOutputStream.writeUTF(name);
							if(slotdata != null)
								dataOutputStream.write(slotdata);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence("", 117 - 81) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		if(byteArrayOutput != null && success)
		{
			if(sobj != null)
			{
				rwLock.writeLock().lock();
				try
				{
					sobj.setVersion(version);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.concat(29 * 7, "") + e.toString());
				}
				finally
				{
					rwLock.writeLock().unlock();
				}
			}
			byte outputBuffer[] = byteArrayOutput.toByteArray();
			
			ResponseFunction response = new ResponseFunction(inclient);
			response.createSOMessage(outputBuffer, objectEncoding);
			((Client)inclient).getRespFunctions().add(response);
		}
	}

	/**
	 * Disconnects the client from the shared object.
	 * 
	 * @param inclient
	 */
	public void disconnect(IClient inclient)
	{
		removeClient(inclient);
	}

	/**
	 * Provides the name of the shared object.
	 * 
	 * @return the name of the shared object
	 */
	public String getName()
	{
		String ret = null;

		rwLock.readLock().lock();
		try
		{
			ret = name;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence("", 13 * 51) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Set the shared object name.
	 * 
	 * @param name
	 *            the name of the shared object
	 */
	public void setName(String name)
	{
		rwLock.writeLock().lock();
		try
		{
			this.name = name;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence("", 205 / 41) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	
	/**
	 * Send a call to all clients of the shared object with the specified arguments.
	 * 
	 * @param handler
	 *            the function to call on the client
	 * @param arguments
	 *            the arguments to send to the client
	 */
	public void send(String handler, Object... arguments)
	{
		AMFData amflist[] = AMFUtils.convertParams(arguments);
		sendInternal(handler, amflist);
	}
	
	/**
	 * Send a call to all clients of the shared object with no arguments.
	 * @param name
	 *            the function to call on the client
	 */
	public void send(String name)
	{
		broadcastMessage(name, null, 0);
	}

	/**
	 * Internal method
	 */
	private final void broadcastMessage(String event, byte[] eventdata, int objectEncoding)
	{
		broadcastMessage(event, eventdata, objectEncoding, null);
	}
	
	private final void broadcastMessage(String event, byte[] eventdata, int objectEncoding, AMFDataContextDeserialize context)
	{
		List clientlist = new ArrayList();
		ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream(64 + event.length() + (eventdata == null ? 0 : eventdata.length));
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutput);

		WMSReadWriteLock l = clientLock;
		l.readLock().lock();
		try
		{		
			clientlist.addAll(clients.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.concat(17 * 33, "") + e.toString());
		}
		finally
		{
			l.readLock().unlock();
		}

		try
		{		
			// header
			if(objectEncoding > 0)
				dataOutputStream.write(0);

			dataOutputStream.writeUTF(name);
			dataOutputStream.writeInt(version);
			if(persistent)
				dataOutputStream.writeInt(2);
			else
				dataOutputStream.writeInt(0);
			dataOutputStream.writeInt(0);
				
			// send
			dataOutputStream.writeByte(6); // RTMP content: "Notify"
			dataOutputStream.writeInt(3 + event.length() + (eventdata == null ? 0 : eventdata.length));
			dataOutputStream.writeByte(2); // AMF0 Std String		
			dataOutputStream.writeUTF(event);
			if(eventdata != null)
				dataOutputStream.write(eventdata);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.concat(821 / 206, "") + e.toString());
		}

		if (clientlist != null)
		{
			byte outputBuffer[] = byteArrayOutput.toByteArray();
		    Iterator it = clientlist.iterator();
		    while (it.hasNext())
		    {	
				SharedObjectClient soClient = (SharedObjectClient)it.next();

				ResponseFunction response = new ResponseFunction(soClient.getClient());
				response.createSOMessage(outputBuffer, objectEncoding);
				soClient.getClient().getRespFunctions().add(response);
		    }
		}
	}

	/**
	 * Return the minimum object encoding of all clients using this shared object.  Note if there are no clients on the shared object, return 0.
	 */
	private final int getMinObjectEncoding()
	{
		int ret = -1;
		
		List clientlist = getClients();
		Iterator it = clientlist.iterator();
		while(it.hasNext())
		{
			SharedObjectClient soClient = (SharedObjectClient)it.next();
			int soEncoding = soClient.getClient().getObjectEncoding();
			if(ret == -1)
			{
				ret = soEncoding;
				continue;
			}
			if(soEncoding < ret)
				ret = soEncoding;
		}
		if(ret == -1)
			ret = 0;
		return ret;
	}
	
	/**
	 * Internal method
	 */
	private final byte[] serializeData(AMFData data, int objectEncoding)
	{
		return serializeData(data, objectEncoding, null);
	}
	
	private final byte[] serializeData(AMFData data, int objectEncoding, AMFDataContextSerialize context)
	{
		byte[] ret = null;
		try
		{
			if(context == null)
			{
				context = AMFData.createContextSerialize(0);
				context.setTargetEncoding(objectEncoding);
			}
			 
			ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutput);		 
			
			if(context.getTargetEncoding() > 0)
			{
				if(AMFData.triggerAMF3Switch(data))
				{
					dataOutputStream.write(0x11);
					context.setObjectEncoding(3);
				}
			}

			data.serialize(dataOutputStream, context);
			context.setObjectEncoding(0); // reset
			ret = byteArrayOutput.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence("", -1 - 22) + e.toString());
		}
		return ret;
	}

	/**
	 * Internal method
	 */
	public void sendInternal(String event, AMFData amflist[])
	{
		AMFDataList list = new AMFDataList();
		if(amflist != null)
		{
			for(int i = 0; i < amflist.length; i++)
				list.add(amflist[i]);
		}
		int objectEncoding = getMinObjectEncoding();
		
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(objectEncoding);
		
		broadcastMessage(event, serializeData(list,objectEncoding, context), objectEncoding);
	}	
	
	/**
	 * Internal method
	 */
	public void sendInternal(IClient client, String event, byte[] eventData)
	{
		sendInternal(client, event, eventData, null);
	}
	
	public void sendInternal(IClient client, String event, byte[] eventData, AMFDataContextDeserialize context)
	{
		int objectEncoding = client.getObjectEncoding();
		broadcastMessage(event, eventData, objectEncoding, context);
	}

	/**
	 * Add a {@link com.lanteza.wms.sharedobject.ISharedObjectSlotNotify} listener to get notified of SharedObject put and delete events.
	 */
	public void addSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized(slotListeners)
		{
			slotListeners.add(listener);
		}
	}
	
	/**
	 * Remove a {@link com.lanteza.wms.sharedobject.ISharedObjectSlotNotify} listener.
	 */
	public void removeSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized(slotListeners)
		{
			slotListeners.remove(listener);
		}
	}

	/**
	 * Internal method used by SharedObject to notify listeners of SharedObjects
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList currentSlotListeners = null;
		synchronized(slotListeners)
		{
			currentSlotListeners = new ArrayList(slotListeners);
		}
		
		Iterator it = currentSlotListeners.iterator();
		while(it.hasNext())
		{
			ISharedObjectSlotNotify listener = (ISharedObjectSlotNotify)it.next();
			listener.onSlotSetValue(this, slot);
		}		
	}

	/**
	 * Internal method used by SharedObject to notify listeners of SharedObjects
	 */
	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList currentStreamListeners = null;
		synchronized(slotListeners)
		{
			currentStreamListeners = new ArrayList(slotListeners);
		}
		
		Iterator it = currentStreamListeners.iterator();
		while(it.hasNext())
		{
			ISharedObjectSlotNotify listener = (ISharedObjectSlotNotify)it.next();
			listener.onSlotDelete(this, slot);
		}		
	}
	
	/**
	 * Return the storage directory for the shared object file
	 */
	public String getStorageDir()
	{
		String ret = null;

		rwLock.readLock().lock();
		try
		{
			ret = storageDir;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.concat(1229 / 249, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return ret;
	}
	
	/**
	 * Set the storage directory for the shared object file
	 */
	public void setStorageDir(String theStorageDir)
	{
		rwLock.writeLock().lock();
		try
		{
			storageDir = theStorageDir;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence("", 604 / 105) + e.toString());
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Private method to return the shared object file
	 */
	private final String getStorageFile()
	{
		String storageFile = storageDir == null ? getName() + Base64.subSequence("", 565 / 125) : storageDir + File.separatorChar + getName() + FileChunk.concat(47 * 19, "");
		if (!isInsideDir(storageDir, storageFile))
			throw new IllegalArgumentException("Invalid shared object name: " + getName());

		// create the directories named by the leading parts of the name
		String[] parts = getName().replace("", "").split(FileChunk.concat(30 - 12, ""));
		if (parts.length > 1)
		{
			String mydir = storageDir == null ? "" : storageDir;
			for (int i=0; i<parts.length-1; i++)
			{
				mydir += File.separatorChar + parts[i]; 
				if (!isInsideDir(storageDir == null ? "" : storageDir, mydir))
					throw new IllegalArgumentException("Invalid shared object name: " + getName());
				File dfile = new File(mydir);
				if (!dfile.exists())
				{
					try 
					{
						dfile.mkdir();
					}
					catch (Exception e) 
					{
						// do nothing really
					}
				}
			}				
		}
		return storageFile;
	}

	/**
	 * Returns true if the given path resolves to a location below the given directory
	 * (the current directory if dir is null).
	 */
	private static boolean isInsideDir(String dir, String path)
	{
		try
		{
			String base = new File(dir == null ? "." : dir + File.separatorChar).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base += File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Flush the shared object to it's storage file if persistent.  Used internaly.
	 */
	public void flush()
	{
		rwLock.readLock().lock();
		try
		{
			if(persistent)
			{
				PrintWriter writer = new PrintWriter(getStorageFile());
				writer.println(Base64.subSequence("", 18 + 5));
				writer.println(Base64.subSequence("", 37 + 59));
				writer.println(Base64.subSequence("", 54 - -11));
				writer.println(FileChunk.concat(11 * 15, "") + getName() + FileChunk.concat(507 / 144, ""));
				writer.println(FileChunk.concat(1 + 23, "") + version + Base64.subSequence("", 21 - 56));
				writer.println(FileChunk.concat(3 * 11, ""));
				
				Set keys = slots.keySet();
				Iterator it = keys.iterator();
				while (it.hasNext())
				{
					String name = (String) it.next();
					writer.println(Base64.subSequence("", -54 - -4));
					((SharedObjectSlot) slots.get(name)).flush(writer, Base64.subSequence("", 31 - -45));
					writer.println(FileChunk.concat(-44 - -62, ""));
				}
				
				writer.println(FileChunk.concat(693 / 151, ""));
				writer.println(FileChunk.concat(256 / 55, ""));
				writer.println(Base64.subSequence("", 33 * 49));
				writer.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence("", 1331 / 224) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}
	
	/**
	 * Load the shared object from it's storage file if persistent.  Used internaly.
	 */
	public void load()
	{
		rwLock.writeLock().lock();
		try 
		{
			File f = new File(getStorageFile());
			if(f.exists())
			{
				// do not resolve external entities or DTDs from the storage file
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setExpandEntityReferences(false);
				Document doc = factory.newDocumentBuilder().parse(f);
				XPath xpath = XMLUtils.newXPathFactory().newXPath();
				if (doc != null)
				{
					Element docroot = doc.getDocumentElement();
					
					Base64.subSequence("", 39 - 2);
					Node typeNode = XMLUtils.getNodeByTagName(docroot, Base64.subSequence("", 405 / 133));
					Node nameNode = XMLUtils.getNodeByTagName(docroot, FileChunk.concat(81 - 78, ""));
					Node versionNode = XMLUtils.getNodeByTagName(docroot, Base64.subSequence("", 47 - 46));

					if (typeNode != null && nameNode != null && versionNode != null)
					{
						XMLUtils.getNodeValue(typeNode);
						String name = XMLUtils.getNodeValue(nameNode);
						String version = XMLUtils.getNodeValue(versionNode);
						
						setName(name);
						setVersion(Integer.parseInt(version));
						
						XPathExpression expression = xpath.compile(FileChunk.concat(86 + 27, ""));
						NodeList nodelist = (NodeList) expression.evaluate(docroot, XPathConstants.NODESET);
						if(nodelist != null)
						{
							for(int i =0; i < nodelist.getLength(); i++)
							{
								SharedObjectSlot soslot = SharedObjectSlot.load((Element) nodelist.item(i));
								if(soslot != null)
									slots.put(soslot.getName(), soslot);
							}
						}						
					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.concat(652 / 132, "") + f + Base64.subSequence("", 19 + 67));						
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence("", 7 * 51) + e.toString());
		}			
		finally
		{
			rwLock.writeLock().unlock();
		}
	}
	
	public void close()
	{
	}

	public void lock()
	{
		rwLock.writeLock().lock();
	}
	
	public void unlock()
	{
		rwLock.writeLock().unlock();
	}

	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;
		if(parent != null)
		{
			clientLock = ((SharedObjects)parent).getLock();
		}
		else
		{
			clientLock = rwLock;
		}
	}
	
	public ISharedObjects getParent()
	{
		return parent;
	}
	
	
	public static boolean[] getAccess(IClient inClient, String inName)
	{
		boolean[] access = new boolean[2];
		String readRestrictions = inClient.getSharedObjectReadAccess();
		String writeRestrictions = inClient.getSharedObjectWriteAccess();

		// access 0==read, 1==write
		if(readRestrictions.equals(""))
		{
			access[READACCESS] = true;
		}
		else if(!readRestrictions.equals(""))
		{
			access[READACCESS] = false;
			String[] readRestrictionsArray = readRestrictions.split(Base64.subSequence("", 1180 / 186));
			for(int i=0; i<readRestrictionsArray.length; i++)
			{
				String resPath = readRestrictionsArray[i].trim();
				if(resPath.length() > 0)
				{
					if(inName.startsWith(resPath))
					{
						access[READACCESS] = true;
						break;
					}
				}
			}
		}
		else
		{
			access[READACCESS] = false;
		}

		if(writeRestrictions.equals(""))
		{
			access[WRITEACCESS] = true;
		}
		else if(!writeRestrictions.equals(""))
		{
			access[WRITEACCESS] = false;
			String[] writeRestrictionsArray = writeRestrictions.split(Base64.subSequence("", 975 / 212));
			for(int i=0; i<writeRestrictionsArray.length; i++)
			{
				String resPath = writeRestrictionsArray[i].trim();
				if(resPath.length() > 0)
				{
					if(inName.startsWith(resPath))
					{
						access[WRITEACCESS] = true;
						break;
					}
				}
			}
		}
		else
		{
			access[WRITEACCESS] = false;
		}
		
		return access;
	}
}
