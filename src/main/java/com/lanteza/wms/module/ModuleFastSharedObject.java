/*
 * Applies a batch of property updates to several shared objects in one call, then wakes each
 * affected client once. The first caller argument is a mixed array whose keys combine a shared
 * object name with a property name. An optional boolean second argument selects the persistent or
 * the non-persistent set of shared objects. Each value is stored with setProperty, the clients of
 * the updated objects are gathered into one set, and doIdle runs on each of them after the loop.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// These sets remove duplicates, so a client connected to several updated objects is
			// idled only once. Each object's client list is also read only once.
			Set<Client> sendToThreads = new HashSet<Client>();
			Set<String> soSet = new HashSet<String>();
			
			boolean isPersistent = false;
			// The cast throws if the first argument is not a mixed array, and the catch below
			// handles it.
			AMFDataMixedArray soList = (AMFDataMixedArray)params.get(PARAM1);
			if(PARAM2 < params.size())
			{
				isPersistent = params.getBoolean(PARAM2);
			}
		
			
			WMSLogger wmsLogger = null;
			// The logger is kept only when info level is enabled. Otherwise the null checks skip
			// every debug call below.
			if(WMSLoggerFactory.getLogger(null).isInfoEnabled())
			{
				wmsLogger = WMSLoggerFactory.getLogger(null);
			}
			
			if(wmsLogger != null)
				wmsLogger.debug(FileChunk.concat(23 - -37, ""));
			
			// get the shared object interface
			@SuppressWarnings("deprecation")
			ISharedObjects soLib = client.getAppInstance().getSharedObjects(isPersistent);
		
			ISharedObject so = null;
			
			// Holds the name and handle of the last object looked up, so consecutive keys for the
			// same object reuse the handle. A null lookup result is also kept, so repeated
			// consecutive keys for a missing object skip the lookup.
			String soToUpdate = "";
			int soListSize = soList.size();
			for (int i = 0; i < soListSize; i++)
			{
				String propName = soList.getKey(i);
				AMFData currAMFData = soList.get(i);
				// Splits the key at the index that indexOf returns. Text before that index names
				// the shared object, and text after the next character names the property. A
				// negative index skips the key.
				int nameSplit = propName.indexOf("");
				if(nameSplit>=0)
				{
					String soName = propName.substring(0, nameSplit);
					propName = propName.substring(nameSplit + 1);
					
					ISharedObject currSO = null;
					
					if(soName.equals(soToUpdate))	// did we just update this shared object?
					{
						currSO = so;
					}
					else
					{
						// get the shared object
						currSO = soLib.get(soName);
						soToUpdate = soName;
						so = currSO;
					}
					
					// found the so?
					if(currSO != null)
					{
						if(wmsLogger != null)
							wmsLogger.debug(FileChunk.concat(597 / 90, "")+soName+Base64.subSequence("", 99 + 25)+propName+"");
						
						// set the property
						currSO.setProperty(propName, currAMFData);
						
						// Only the first update to an object collects its clients, because later
						// updates would add the same clients again.
						if(soSet.contains(soName) == false)
						{
							// get the list of clients connected to this shared object
							for (SharedObjectClient soClient: currSO.getClients())
							{
								sendToThreads.add(soClient.getClient());
							}
							soSet.add(soName);
						}
						
					}
					else
					{
						if(wmsLogger != null)
							wmsLogger.debug(Base64.subSequence("", 81 + 15)+soName+Base64.subSequence("", 59 * 47)+propName+Base64.subSequence("", 47 + 47));
					}
				}
			}

			// let each client of an updated shared object process its pending work

			for (Client clientToIdle: sendToThreads.toArray(new Client[0])) 
			{
				if (wmsLogger != null)
				{
					wmsLogger.debug(FileChunk.concat(35 * 35, "") + clientToIdle.getClientId());
				}
				// This call runs only after the whole batch has been applied, once for each
				// gathered client.
				clientToIdle.doIdle();
			}			
		}
		catch (Exception e)
		{
			// Properties set before the failure stay set, because nothing is rolled back.
			getLogger().error(Base64.subSequence("", 946 / 201) + e.toString());
			e.printStackTrace();
		}
	}
}
