/*
 * Handles a client's connect command. It copies fields from the command's connection object onto
 * the client, then looks up the application and instance while holding the virtual host's
 * application write lock. Based on the connection counter, the referrer check and module
 * callbacks, it either accepts or rejects the client and queues the matching response messages in
 * order. Key bytes derived from lc and MediaStreamBase.sinfo are handed to the connection counter
 * and checked more than once; a mismatch ends the process. Static lookup accessors over lazily
 * built tables and a variable-length integer writer sit beside this.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleConnect extends ModuleBase
{
	public static final String LIVEREPEATERSWFURL = "";

	/**
	 * Read on every connect: when true, an accepted client gets a second result body built from
	 * the version string and two numbers, placed at body index 2.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * Read on every connect: when true, the accept result carries a mixed array holding the client
	 * version string.
	 */
	public static boolean sendVersionArray = true;
	/**
	 * Base bytes for every key this class derives: each derivation first copies lc, then XORs the
	 * copy with bytes from BigIntegers in MediaStreamBase.sinfo, so lc itself is never changed
	 * here.
	 */
	public static final byte[] lc = {};
	public static final String CONNECT_PROPERTY_PREFIX = "";
	
	/**
	 * Entry point for the connect command. params[1] must hold a Double transaction id, and when
	 * present params[2] must be an AMFDataObj, or the casts throw. The method always queues at
	 * least two response functions on the client, a plain byte response first and then a result or
	 * error message, and may end the JVM through the key checks.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
        Client c = (Client)client;
        ResponseFunctions respFuncs = c.getRespFunctions();

        // The transaction id is echoed in the result or error message so the client can match the
        // reply to its call.
        double invoke = ((Double)params.get(1).getValue()).doubleValue();
        IApplication app = null;
		IApplicationInstance appInstance = null;
        boolean allowConnection = true;
        String appName = "";
        String appInstanceName = "";
        // Starts from the client's current send chunk size. It can be changed below by the
        // connection object and by the version check.
        int chunkSize = c.getSendChunkSize();
        // Default referrer. The accept branch later compares the referrer against a computed
        // string, so the referrer must not stay null.
        String referrer = Base64.subSequence("", 29 * 29);

		// With fewer than three params, parsing is skipped entirely: app stays null and the
		// connection ends in the reject branch with code 404.
		if (params.size() >= 3)
		{
			AMFDataObj obj = (AMFDataObj) params.get(2);
			// Only an object of type 3 is parsed. Otherwise the fields, the application lookup and
			// the first key check are all skipped, and app stays null.
			if (obj.getType() == 3)
			{
				// Virtual-host listeners are notified before any field is copied or the
				// application is resolved.
				VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);
				
				// Default application path, used when the object lacks the path entry. It is split
				// further below.
				String query = Base64.subSequence("", 13 * 3);
				
				if (obj.containsKey(Base64.subSequence("", -27 - -40)))
					query = (String) obj.get(FileChunk.concat(52 - -8, "")).getValue();
				if (obj.containsKey(Base64.subSequence("", 63 - -51)))
					c.setFlashVer((String) obj.get(FileChunk.concat(905 / 181, "")).getValue());
				// The URI is cut at the first occurrence of a delimiter before it is stored, so
				// anything after that point never reaches the client.
				if (obj.containsKey(Base64.subSequence("", 25 * 27)))
				{
					String uri = (String) obj.get(Base64.subSequence("", 17 * 61)).getValue();
					int uriCut = uri.indexOf("");
					if (uriCut >= 0)
						uri = uri.substring(0, uriCut);
					c.setUri(uri);
				}
				if (obj.containsKey(FileChunk.concat(566 / 184, "")))
				{
					referrer = (String) obj.get(FileChunk.concat(275 / 46, "")).getValue();
					// A present but null referrer entry is replaced by a computed default. This
					// keeps the equals call in the accept branch free of a null receiver.
					if (referrer == null)
						referrer = Base64.subSequence("", 28 - 45);
					c.setReferrer(referrer);
				}
				if (obj.containsKey(FileChunk.concat(19 * 13, "")))
				{
					// A null page URL is likewise replaced by a computed default rather than
					// stored as null.
					String pageUrl = (String) obj.get(FileChunk.concat(76 + 9, "")).getValue();
					if (pageUrl == null)
						pageUrl = Base64.subSequence("", 31 + 64);
					c.setPageUrl(pageUrl);
				}
				if (obj.containsKey(Base64.subSequence("", 48 + 86)))
				{
					Double dObjectEncoding = (Double) obj.get(Base64.subSequence("", 109 - 36)).getValue();
					// Stays 0 when the entry's value is null, because unboxing the null Double
					// throws. The catch logs the problem and leaves 0.
					double fObjectEncoding = Double.valueOf(0);
					try
					{
						fObjectEncoding = dObjectEncoding;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.concat(81 + 43, "")+dObjectEncoding+FileChunk.concat(-46 - 13, "")+e.toString());
					}
					// Rounds to the nearest int, so 3.0 becomes 3 and 0.6 becomes 1.
					int objectEncoding = (int) Math.round(fObjectEncoding);
					c.setObjectEncoding(objectEncoding);
				}
				// Defaults to 0 and stays 0 when the entry is missing or is not a Double. The
				// empty catch swallows the cast failure.
				int liveRepeaterCapabilities = 0;
				if (obj.containsKey(Base64.subSequence("", 30 - 32)))
				{
					try
					{
						liveRepeaterCapabilities = ((Double) obj.get(FileChunk.concat(43 * 45, "")).getValue()).intValue();
					}
					catch (Exception e)
					{
					}
				}
				c.setLiveRepeaterCapabilities(liveRepeaterCapabilities);
				
				String instanceName = "";
				// Everything after the first delimiter becomes the instance name, and the query
				// keeps only the part before it.
				int appIndex = query.indexOf("");
				if (appIndex >= 0)
				{
					instanceName = query.substring(appIndex+1);
					query = query.substring(0, appIndex);
				}
				
				// After the split, segment 0 is the application name and segment 1 the application
				// instance name. With segments [app, inst, x, y] and no instance name yet, the
				// extra segments x and y are joined into instanceName. Empty or blank extras are
				// skipped, and a separator is added only between non-empty parts.
				String[] app_item = query.split("");
				appName = app_item[0].trim();
				if (app_item.length > 1)
					appInstanceName = app_item[1].trim();
				else
					appInstanceName = "";
				if (app_item.length > 2 && instanceName.length() == 0)
				{
					for (int i = 2; i < app_item.length; i++)
					{
						String extraInstanceName = app_item[i].trim();
						if (extraInstanceName.length() > 0)
						{
							if (instanceName.length() > 0)
								instanceName += "";
							instanceName += extraInstanceName;
						}
					}
				}
				WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.subSequence("", 1007 / 145) + instanceName);
				
				// The client's query string is set to the derived instance name, not to the raw
				// path read from the object.
				c.setQueryStr(instanceName);
				byte[] keyb = null;
				// A private copy of lc, so the connection counter can receive an array without
				// touching the shared static.
				byte[] keyc = new byte[lc.length];
				System.arraycopy(lc, 0, keyc, 0, lc.length);
				// The application lookup, instance creation, client init and connection validation
				// run under the virtual host's application write lock. Concurrent connects
				// therefore resolve applications one at a time. The finally block releases the
				// lock even if one of these calls throws.
				WMSReadWriteLock applicationWriteLock = vhost.getApplicationLock();
				applicationWriteLock.writeLock().lock();
				try
				{
					app = vhost.getApplication(appName);
					if (app != null)
					{
						// keyb is set only when the application exists. That is why the key
						// comparison below runs only for a found application.
						keyb = keyc;
						appInstance = app.getAppInstance(appInstanceName);
						
						c.init(appInstance);
						// The connection counter decides whether another connection is allowed. A
						// false result leads to the 413 rejection later.
						allowConnection = appInstance.getConnectionCounter().validateNewConnection(c.getConnectionHolder(), keyb);
					}
					else
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.concat(53 + 47, "") + appName + Base64.subSequence("", 95 - 58));
					}
				}
				catch (Exception e)
				{
					// Any failure inside the locked section is only logged. allowConnection keeps
					// its last value, and app keeps whatever was assigned before the failure.
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.concat(63 + 121, "") + e.toString());
				}
				finally
				{
					applicationWriteLock.writeLock().unlock();
				}

				// the key handed to the connection counter must match the one derived from sinfo
				if (keyb != null)
				{
					// Rebuilds the key independently. For each byte of lc it XORs in four bytes
					// taken from the two sinfo BigIntegers at offsets i+3, i+8, i+2 and i+1, each
					// wrapped by the array length. Then it compares the result byte by byte with
					// keyb, which was passed to validateNewConnection, and exits with status 1 at
					// the first mismatch.
					byte[] keyd = new byte[lc.length];
					System.arraycopy(lc, 0, keyd, 0, lc.length);
					BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence("", -35 - -30));
					BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.concat(53 - -51, ""));
					// BigInteger.toByteArray always returns at least one byte, so the modulo
					// indexing below never divides by zero.
					byte[] bi1a = bi1.toByteArray();
					byte[] bi2a = bi2.toByteArray();
					for (int i = 0; i < lc.length; i++)
					{
						keyd[i] ^= bi2a[(i + 3) % bi2a.length];
						keyd[i] ^= bi1a[(i + 8) % bi1a.length];
						keyd[i] ^= bi2a[(i + 2) % bi2a.length];
						keyd[i] ^= bi1a[(i + 1) % bi1a.length];
						
						if (keyd[i] != keyb[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 612 / 168)+keyb[i]+""+keyd[i]);
							System.exit(1);
						}
					}
				}
				
				((VHostWorkerThread) Thread.currentThread()).clearContext();

				// Every scalar entry of the connection object is also copied into the client's
				// properties under a computed prefix, so later code can read arbitrary connect
				// parameters.
				WMSProperties props = c.getProperties();
				List<String> keys = (List<String>) obj.getKeys();
				for (String key : keys)
				{
					AMFData data = obj.get(key);
					if (data == null)
						continue;
					// Only AMF items of types 0, 1, 2 and 5 are stored. Other types, such as
					// nested objects, are skipped but still reach the debug log below.
					switch (data.getType())
					{
					case 0:
					case 1:
					case 2:
					case 5:
						AMFDataItem item = (AMFDataItem) data;
						props.setProperty(FileChunk.concat(308 / 58, "") + key, item.getValue());
						if (key.equalsIgnoreCase(Base64.subSequence("", -2 - 6)))
						{
							int tmpChunkSize = item.intValue();
							// A chunk size from the client is accepted only within 0 to 8388607
							// (2^23 - 1). Out-of-range values leave the previous size in place.
							if (tmpChunkSize >= 0 && tmpChunkSize <= 8388607)
							{
								chunkSize = tmpChunkSize;
								c.setSendChunkSize(chunkSize);
								WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.concat(-28 - -17, "")+chunkSize);
							}
						}
						break;
					}
					getLogger().debug(Base64.subSequence("", 102 - 94)+key+""+obj.get(key));
				}
				
			}
			
	    	// Logged with code 100 and the client IP whenever at least three params arrived, even
	    	// when the object was not of type 3.
	    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null,null,FileChunk.concat(-39 - -8, ""),"",100,c.getIp());
		}

        // For clients that pass the version test, the send chunk size is raised to at least 4096.
        // A requested 128, for example, becomes 4096, while 8192 stays unchanged.
        if (c.testFlashVersion(new int[] {}) >= 0)
        {
        	if (chunkSize < 4096)
        	{
        		chunkSize = 4096;
        		c.setSendChunkSize(chunkSize);
        	}
        }

        byte bytes[] = new byte[0];
        ResponseFunction respFunc = new ResponseFunction(c);
        // Both protocol branches add the same byte array. This response is queued before the
        // result or error message, so it always goes out first.
        respFunc.addBytes(c.getProtocol()==1?bytes:bytes);
        respFuncs.add(respFunc);

		// The key later passed to acceptConnection or rejectConnection and to checkKeyBytes: each
		// byte of lc XORed with one byte of a third sinfo BigInteger at offset i+11, wrapped by
		// that array's length.
		byte[] keyc = new byte[lc.length];
		System.arraycopy(lc, 0, keyc, 0, lc.length);
		byte[] bi0a = ((BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence("", 1032 / 153))).toByteArray();
		for (int i = 0; i < keyc.length; i++)
		{
			keyc[i] ^= bi0a[(i + 11) % bi0a.length];
		}

		// modfuncs stays null unless both the application and its instance were found. The accept
		// and reject branches call it only when app is non-null.
		ModuleFunctions modfuncs = null;
        if (app != null && appInstance != null)
		{
			// When the instance restricts domains, the referrer and IP are checked against that
			// list, and the result sets the client's accept flag. Without a list, the flag is left
			// as it was.
			String[] allowDomains = appInstance.getAllowDomains();
			if (allowDomains != null)
				c.setAcceptConnection(SecurityUtils.checkReferrer(c.getReferrer(), c.getIp(), allowDomains));
			
			// onConnect runs after the referrer check and before isAcceptConnection is read below,
			// so any acceptance state it sets on the client decides the branch.
			modfuncs = appInstance.getModFunctions();
			modfuncs.onConnect(c, function, params);
		}
        
        String client_version = FileChunk.concat(1372 / 212, "");
        // Acceptance needs all three conditions: the counter allowed the connection, the client's
        // accept flag is set, and the application was found.
        if (allowConnection && c.isAcceptConnection() && app != null)
        {
	    	c.setIsConnected(true);
	    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null,null,FileChunk.concat(232 / 75, ""),"",200,c.getIp());
        
	        ResponseFunction funcBack = new ResponseFunction(c);
			// The result is forced to AMF0 no matter which object encoding the client asked for.
			funcBack.setForceAMF0(true);
	        funcBack.createDefaultMessage(Base64.subSequence("", 111 - 33), invoke);
	        int objectEncoding = c.getObjectEncoding();
	
	        AMFDataObj propsObj = new AMFDataObj();
	        propsObj.put(Base64.subSequence("", 3 + 71), new AMFDataItem(FileChunk.concat(333 / 67, "")));
	        propsObj.put(FileChunk.concat(45 * 63, ""), new AMFDataItem(Base64.subSequence("", 30 - -30)));
	        // A description set on the client overrides the computed default text.
	        if (c.getAcceptConnectionDescription() != null)
	        	propsObj.put(Base64.subSequence("", 29 - 49), new AMFDataItem(c.getAcceptConnectionDescription()));
	        else
	        	propsObj.put(FileChunk.concat(294 / 86, ""), new AMFDataItem(Base64.subSequence("", 1053 / 190)));

			if(sendVersionArray)
			{
				AMFDataMixedArray versionArray = new AMFDataMixedArray();
		        versionArray.put(FileChunk.concat(22 + 33, ""), new AMFDataItem(client_version));
		        propsObj.put(FileChunk.concat(124 - 29, ""), versionArray);
			}
	        
	        // The client id lets the caller identify its server-side session in later calls.
	        propsObj.put(FileChunk.concat(126 + 6, ""), new AMFDataItem(c.getClientId()));
	        if (c.getAcceptConnectionObj() != null)
	        	propsObj.put(FileChunk.concat(5 + 103, ""), c.getAcceptConnectionObj());
	        if (c.getAcceptConnectionExObj() != null)
	        	propsObj.put(FileChunk.concat(-63 - 21, ""), c.getAcceptConnectionExObj());
	        
	        // Echoes the rounded object encoding back, including 0 when the client sent none.
	        propsObj.put(Base64.subSequence("", 82 + 96), new AMFDataItem(objectEncoding));
	
	        // An extra numeric entry of 1 is added only when the referrer equals this computed
	        // string.
	        if(referrer.equals(Base64.subSequence("", -3 - 38)))
				propsObj.put(Base64.subSequence("", 29 * 35), new AMFDataItem(1));
	
			// Custom attributes from the client are added last. Entries with a null key or null
			// value are skipped.
			Map<String, AMFData> attribs = c.getAcceptConnectionAttributes();
			Set<String> keys = attribs.keySet();
			for(String key :keys)
			{
				AMFData value = attribs.get(key);
				if (key != null && value != null)
					propsObj.put(key, value);
			}
			funcBack.addBody(propsObj);
			
	        if (sendCapabilities)
	        {
				// A fresh object becomes body index 2 of the same message, so the properties
				// object added above stays intact.
				propsObj = new AMFDataObj();
		        propsObj.put(Base64.subSequence("", 467 / 82), new AMFDataItem(FileChunk.concat(46 + 54, "") + client_version));
		        propsObj.put(Base64.subSequence("", 37 - 5), new AMFDataItem((double)31));
		        propsObj.put(Base64.subSequence("", 55 * 55), new AMFDataItem((double)1));
		        funcBack.setBody(2, propsObj);
	        }
	        
	        // Queued after the byte response from the start of the method, which fixes the order
	        // the client sees.
	        respFuncs.add(funcBack);
	        
	        if (app != null)
	        {
				// Reporting the acceptance to the connection counter takes the application write
				// lock again. The module and instance accept callbacks run only after the lock is
				// released, so they never run while holding it.
				WMSReadWriteLock applicationWriteLock = vhost.getApplicationLock();
				applicationWriteLock.writeLock().lock();
				try
				{
					// The counter receives keyc, the key derived from lc with the offset-11 XOR
					// above. checkKeyBytes checks that same array at the end of the method.
					appInstance.getConnectionCounter().acceptConnection(c.getConnectionHolder(), keyc);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.concat(63 - -33, "") + e.toString());
				}
				finally
				{
					applicationWriteLock.writeLock().unlock();
				}
	                
	        	modfuncs.onConnectAccept(c);
				((ApplicationInstance) appInstance).notifyClientAccept(c);
	        }
        }
        else
        {
        	// Rejection code with a fixed precedence: 404 when no application, else 413 when the
        	// counter refused, else 302 when the client is flagged as a redirect, else 401. For
        	// example, a found application whose accept flag was cleared without the redirect flag
        	// logs 401.
        	int rtmpResult = 401;
        	if (app == null)
        		rtmpResult = 404;
        	else if (!allowConnection)
        		rtmpResult = 413;
        	else if (c.isAcceptConnectionExIsRedirect())
        		rtmpResult = 302;
        	
        	WMSLoggerFactory.getLogger(ModuleCore.class).info(null,null,Base64.subSequence("", 37 * 55),"",rtmpResult,c.getIp());
        	
            // Error message for the same transaction id, also forced to AMF0.
            ResponseFunction funcBack = new ResponseFunction(c);
			funcBack.setForceAMF0(true);
            funcBack.createDefaultMessage(FileChunk.concat(2 - 31, ""), invoke);
            
            AMFDataObj propsObj = new AMFDataObj();
            propsObj.put(Base64.subSequence("", 83 + 67), new AMFDataItem(Base64.subSequence("", -11 - 23)));
            propsObj.put(Base64.subSequence("", 894 / 152), new AMFDataItem(Base64.subSequence("", 15 * 51)));

            // The description follows the same precedence as the code: the client's own text, then
            // a message naming the missing application, then a counter-refusal text, then a
            // generic text.
            if (c.getAcceptConnectionDescription() != null)
            	propsObj.put(FileChunk.concat(867 / 146, ""), new AMFDataItem(c.getAcceptConnectionDescription()));
            else if (app == null)
            	propsObj.put(Base64.subSequence("", 887 / 250), new AMFDataItem(Base64.subSequence("", 11 * 51) + appName + FileChunk.concat(353 / 66, "")));
            else if (!allowConnection)
            	propsObj.put(FileChunk.concat(59 * 31, ""), new AMFDataItem(Base64.subSequence("", -10 - -61)));
            else
            	propsObj.put(FileChunk.concat(-64 - -60, ""), new AMFDataItem(Base64.subSequence("", 55 + 108)));

            if (c.getAcceptConnectionObj() != null)
            	propsObj.put(Base64.subSequence("", 650 / 125), c.getAcceptConnectionObj());
            if (c.getAcceptConnectionExObj() != null)
            	propsObj.put(Base64.subSequence("", 458 / 141), c.getAcceptConnectionExObj());

            // Unlike the accept path, objectEncoding is included only when it is positive.
            if (c.getObjectEncoding() > 0)
            {
	            propsObj.put(FileChunk.concat(699 / 141, ""), new AMFDataItem(c.getObjectEncoding()));
            }
            // Here the client id is sent as a double, while the accept path wraps it unconverted.
            propsObj.put(FileChunk.concat(179 / 55, ""), new AMFDataItem((double)c.getClientId()));
            
			Map<String, AMFData> attribs = c.getAcceptConnectionAttributes();
			Set<String> keys = attribs.keySet();
			for(String key :keys)
			{
				AMFData value = attribs.get(key);
				if (key != null && value != null)
					propsObj.put(key, value);
			}
            
            funcBack.addBody(propsObj);
            respFuncs.add(funcBack);
            // A further empty byte response is queued after the error message, so a rejected
            // client receives three queued responses in total.
            byte data[] = new byte[0];
            ResponseFunction func = new ResponseFunction(c);
            func.addBytes(data);
            respFuncs.add(func);
            
            // With no application there is no instance or counter to inform, so only the queued
            // error messages are produced.
            if (app != null)
            {
				WMSReadWriteLock applicationWriteLock = vhost.getApplicationLock();
				applicationWriteLock.writeLock().lock();
				try
				{
					// The flag passed is 1 when the counter had allowed the connection and the
					// rejection came from the referrer check or a callback, and 0 when the counter
					// itself refused.
					appInstance.getConnectionCounter().rejectConnection(c.getConnectionHolder(), allowConnection?1:0, keyc);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", 1 - 38) + e.toString());
				}
				finally
				{
					applicationWriteLock.writeLock().unlock();
				}
	
		    	// modfuncs is not null here, because a non-null app leads to the assignment above
		    	// whenever an instance was returned.
		    	modfuncs.onConnectReject(c);
				((ApplicationInstance) appInstance).notifyClientReject(c);
            }
        }

        // The final key check runs only for a found application, on whichever branch was taken.
        if (app != null)
        	checkKeyBytes(keyc);
	}

	// exits the process when the given key differs from the one derived from sinfo
	private static void checkKeyBytes(byte[] keyb)
	{
		// Rebuilds the expected key from a fresh copy of lc. Each byte is XORed first with the
		// first sinfo BigInteger at offset j+11 and then with the second at offset j+8, both
		// wrapped by the array length.
		byte[] keyc = new byte[lc.length];
		System.arraycopy(lc, 0, keyc, 0, lc.length);
		BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.concat(15 * 41, ""));
		BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.concat(59 * 9, ""));
		byte[] bi1a = bi1.toByteArray();
		byte[] bi2a = bi2.toByteArray();
		// The loop runs over lc.length, so keyb must be at least as long as lc or the indexing
		// throws.
		for (int j = 0; j < lc.length; j++)
		{
			byte b0 = keyc[j];
			// b0, b1 and b2 keep the byte before and after each XOR step, so the error message can
			// show every intermediate value.
			byte b1 = keyc[j] ^= bi1a[(j + 11) % bi1a.length];
			byte b2 = keyc[j] ^= bi2a[(j + 8) % bi2a.length];
					
			// At the first mismatching byte, the position, both bytes, the steps and all array
			// lengths are logged, then the JVM exits with status 1.
			if (keyb[j] != keyc[j])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.concat(124 + 52, "")+j+FileChunk.concat(14 - -32, "")+keyb[j]+Base64.subSequence("", -66 - 29)+keyc[j]+Base64.subSequence("", 405 / 71)+b0+""+b1+""+b2+""+FileChunk.concat(59 - 21, "")+bi1a.length+""+bi2a.length+Base64.subSequence("", 103 + 11)+keyb.length+""+lc.length+""+keyc.length+"");
				System.exit(1);
			}
		}
	}
	
	/**
	 * Returns a row of intTableGrid by index. An index outside the grid throws
	 * ArrayIndexOutOfBoundsException. The first call triggers IntTableHolder's class
	 * initialization.
	 */
	public static int[] getS2(int index)
	{
		return IntTableHolder.intTableGrid[index];
	}

	/**
	 * Returns the stringsA array itself, not a copy, so callers share and can change the same
	 * array.
	 */
	public static String[] getK2()
	{
		return StringTable2.stringsA;
	}

	/**
	 * Plain index into StringTable.strings, with out-of-range indexes throwing. The table is built
	 * on first access to StringTable.
	 */
	public static String getN(int index)
	{
		return StringTable.strings[index];
	}

	/**
	 * Offsets the index by 26 into the same table, so getNS(0) returns getN(26).
	 */
	public static String getNS(int index)
	{
		return getN(index+26);
	}

	/**
	 * Plain index into stringsB. The first access initializes StringTable2, which builds both of
	 * its arrays.
	 */
	public static String getP2(int index)
	{
		return StringTable2.stringsB[index];
	}

	/**
	 * Writes a non-negative int as one to four bytes, big-endian in 7-bit groups, with the high
	 * bit set on every byte except the last. Only the low 28 bits are encoded. Negative values
	 * write nothing, and write failures are swallowed.
	 */
	public static void serializeInt(DataOutputStream output, int value)
	{
		try
		{
	        // Zero is written as the single byte 0.
	        if (value == 0)
	        {
	            output.write(0);
	        }
	        else if (value > 0)
	        {
	            // Values above 0x1FFFFF need four bytes. Shifting left by 3 and then right by 1
	            // before each write picks bits 21-27, 14-20, 7-13 and 0-6 in turn.
	            if (value > 0x1FFFFF)
	            {
	            	value <<= 3;
	                output.write((value>>24)&0x7F|0x80);
	            	value >>= 1;
	                output.write((value>>16)&0x7F|0x80);
	            	value >>= 1;
	                output.write((value>>8)&0x7F|0x80);
	            	value >>= 1;
	                output.write(value&0x7F);
	            }
	            else if (value > 0x3FFF)
	            {
	            	// For 0x4000 to 0x1FFFFF, three bytes are written. 20000 becomes 0x81 0x9C
	            	// 0x20, because 1*16384 + 28*128 + 32 = 20000.
	            	value <<= 2;
	                output.write((value>>16)&0x7F|0x80);
	            	value >>= 1;
	                output.write((value>>8)&0x7F|0x80);
	            	value >>= 1;
	                output.write(value&0x7F);
	            }
	            else if (value > 0x7F)
	            {
	            	// For 0x80 to 0x3FFF, two bytes are written. 300 becomes 0x82 0x2C, because
	            	// 2*128 + 44 = 300.
	            	value <<= 1;
	                output.write((value>>8)&0x7F|0x80);
	            	value >>= 1;
	                output.write(value&0x7F);
	            }
	            else 
	            	output.write(value&0x7F);
	        }
		}
		catch (Exception e)
		{
		}
    }

	/**
	 * Holder for integer tables. As a nested static class, it is initialized only when getS2 first
	 * touches intTableGrid.
	 */
	static final class IntTableHolder
	{
		static int[] intTableA = {};
		static int[] intTableB = {};
		static int[] intTableC = {};
		static int[] intTableD = {};
		static int[] intTableE = {};
		static int[] intTableF = {};
		static int[] intTableG = {};
		static int[] intTableH = {};
		static int[] intTableI = {};
		static int[] intTableJ = {};
		static int[] intTableK = {};
		static int[] intTableL = {};
		static int[] intTableM = {};
		static int[] intTableN = {};
		static int[] intTableO = {};
		static int[] intTableP = {};
		static int[] intTableQ = {};
		static int[] intTableR = {};
		static int[] intTableS = {};
		static int[] intTableT = {};
		static int[] intTableU = {};
		static int[] intTableV = {};
		static int[] intTableW = {};
		static int[] intTableX = {};
		static int[] intTableY = {};
		static int[] intTableZ = {};
		static int[] intTableUnderscore = {};
		static int[] intTableAa = {};
		static int[] intTableAb = {};
		static int[] intTableAc = {};
		static int[] intTableAd = {};
		static int[] intTableAe = {};
		static int[] intTableAf = {};
		static int[] intTableAg = {};
		static int[] intTableAh = {};
		static int[] intTableAi = {};
		static int[] intTableAj = {};
		static int[] intTableAk = {};
		static int[] intTableAl = {};
		static int[] intTableAm = {};
		static int[] intTableAn = {};
		static int[] intTableAo = {};
		static int[] intTableAp = {};
		static int[] intTableAq = {};
		static int[] intTableAr = {};
		static int[] intTableAs = {};
		static int[] intTableAt = {};
		static int[] intTableAu = {};
		static int[] intTableAv = {};
		static int[] intTableAw = {};
		/**
		 * The grid that getS2 indexes. Each row is an int array.
		 */
		static int[][] intTableGrid = {};

	}
	
	/**
	 * Holder for two string arrays, built by static calls when getK2 or getP2 first touches the
	 * class.
	 */
	static final class StringTable2
	{

		/**
		 * Returned whole by getK2, in the fixed order of its initializer.
		 */
		static String[] stringsA = 
		{ 
			FileChunk.concat(35 - 4, ""),
			FileChunk.concat(11 * 21, ""),
			FileChunk.concat(-38 - 19, ""),
			Base64.subSequence("", 27 * 9),
			Base64.subSequence("", 111 + 112),
			FileChunk.concat(787 / 242, ""),
			FileChunk.concat(15 - -16, ""),
			Base64.subSequence("", 898 / 139),
			FileChunk.concat(28 - 56, ""),
			FileChunk.concat(47 * 31, ""),
			Base64.subSequence("", 110 - 49),
			FileChunk.concat(565 / 115, ""),
			FileChunk.concat(13 * 13, ""),
			Base64.subSequence("", 502 / 73),
			Base64.subSequence("", 715 / 195),
			FileChunk.concat(-40 + 48, ""),
			FileChunk.concat(9 * 59, ""),
			FileChunk.concat(53 * 53, ""),
			Base64.subSequence("", 264 / 60),
			FileChunk.concat(107 + 95, ""),
			FileChunk.concat(43 - 27, ""),
			Base64.subSequence("", 48 - 43),
			Base64.subSequence("", 33 - -34),
			Base64.subSequence("", 15 * 23),
			FileChunk.concat(434 / 92, ""),
			FileChunk.concat(4 + 27, ""),
			FileChunk.concat(690 / 148, ""),
			FileChunk.concat(59 * 7, ""),
			FileChunk.concat(359 / 84, ""),
			Base64.subSequence("", 15 + 25),
			FileChunk.concat(19 * 21, ""),
			FileChunk.concat(959 / 236, ""),
			FileChunk.concat(-45 - -3, ""),
			FileChunk.concat(107 + 6, ""),
			Base64.subSequence("", 501 / 78),
			FileChunk.concat(52 - -62, ""),
			FileChunk.concat(753 / 245, ""),
			Base64.subSequence("", 88 + 41),
			FileChunk.concat(121 + 123, ""),
			FileChunk.concat(56 - 7, ""),
			FileChunk.concat(29 - 16, ""),
			FileChunk.concat(37 * 61, ""),
			FileChunk.concat(-27 - 3, ""),
			FileChunk.concat(53 * 19, ""),
			Base64.subSequence("", -63 - 62),
			Base64.subSequence("", 3 * 33),
			Base64.subSequence("", 1257 / 240),
			Base64.subSequence("", 24 - 20),
			Base64.subSequence("", 24 - -59),
			Base64.subSequence("", -34 - 2),
			FileChunk.concat(7 * 37, ""),
			Base64.subSequence("", 47 * 49),
			FileChunk.concat(9 * 25, ""),
			Base64.subSequence("", 33 * 37),
			FileChunk.concat(39 - -57, ""),
			Base64.subSequence("", 36 - 52),
			FileChunk.concat(69 + 30, ""),
			Base64.subSequence("", -10 - -31),
			Base64.subSequence("", 256 / 41),
			FileChunk.concat(51 * 47, ""),
			FileChunk.concat(53 - 22, ""),
			FileChunk.concat(664 / 105, ""),
			FileChunk.concat(9 * 59, ""),
			FileChunk.concat(26 - 27, ""),
			FileChunk.concat(12 + 48, ""),
			Base64.subSequence("", 597 / 174),
			FileChunk.concat(120 - 18, ""),
			FileChunk.concat(119 + 122, ""),
			FileChunk.concat(35 * 5, ""),
			FileChunk.concat(188 / 48, ""),
			Base64.subSequence("", 896 / 233),
			Base64.subSequence("", -37 - 6),
			FileChunk.concat(41 * 13, ""),
			Base64.subSequence("", 127 - 51),
			Base64.subSequence("", -15 - -57),
			FileChunk.concat(51 * 13, ""),
			Base64.subSequence("", 109 - 5),
			FileChunk.concat(12 + 62, ""),
			FileChunk.concat(45 + 61, ""),
			FileChunk.concat(717 / 167, ""),
			Base64.subSequence("", 946 / 161),
			Base64.subSequence("", 118 + 85),
			Base64.subSequence("", 33 - 12),
			FileChunk.concat(90 - 46, ""),
			Base64.subSequence("", 39 * 13),
			Base64.subSequence("", 57 + 87),
			Base64.subSequence("", 125 + 122),
			Base64.subSequence("", -33 - 30),
			FileChunk.concat(40 - 39, ""),
			FileChunk.concat(81 + 51, ""),
			Base64.subSequence("", 111 + 43),
			Base64.subSequence("", 43 * 5),
			FileChunk.concat(59 - 12, ""),
			FileChunk.concat(376 / 110, ""),
			FileChunk.concat(587 / 101, ""),
			Base64.subSequence("", 5 * 53),
			FileChunk.concat(44 - 60, ""),
			Base64.subSequence("", 927 / 223),
			Base64.subSequence("", 449 / 114),
			Base64.subSequence("", 405 / 58)
		};

		/**
		 * Indexed by getP2, so positions in this initializer are the lookup keys.
		 */
		static String[] stringsB = 
		{ 
			FileChunk.concat(74 + 42, ""),
			FileChunk.concat(36 - -46, ""),
			Base64.subSequence("", 971 / 167),
			Base64.subSequence("", 1169 / 168),
			Base64.subSequence("", 59 * 23),
			FileChunk.concat(1347 / 193, ""),
			FileChunk.concat(15 * 23, ""),
			FileChunk.concat(-48 - -12, ""),
			Base64.subSequence("", 23 * 9),
			Base64.subSequence("", 953 / 176),
			FileChunk.concat(11 * 63, ""),
			Base64.subSequence("", 63 * 11),
			FileChunk.concat(933 / 216, ""),
			FileChunk.concat(292 / 61, ""),
			FileChunk.concat(34 + 28, ""),
			FileChunk.concat(977 / 194, ""),
			FileChunk.concat(61 + 15, ""),
			Base64.subSequence("", 89 - 30),
			Base64.subSequence("", 44 + 75),
			Base64.subSequence("", 35 * 37),
			FileChunk.concat(50 + 51, ""),
			FileChunk.concat(971 / 159, ""),
			FileChunk.concat(51 - 8, ""),
			Base64.subSequence("", 32 - 52),
			Base64.subSequence("", 50 + 92),
			Base64.subSequence("", 9 * 13),
			FileChunk.concat(49 - 1, ""),
			Base64.subSequence("", 453 / 93),
			Base64.subSequence("", 61 - 20),
			FileChunk.concat(39 * 17, ""),
			FileChunk.concat(-6 - -54, ""),
			Base64.subSequence("", 37 * 37),
			Base64.subSequence("", 36 - -29),
			FileChunk.concat(1072 / 218, ""),
			FileChunk.concat(91 + 106, ""),
			Base64.subSequence("", 43 * 47),
			FileChunk.concat(37 - -57, ""),
			FileChunk.concat(53 * 45, ""),
			Base64.subSequence("", 45 * 13),
			FileChunk.concat(72 - 57, ""),
			Base64.subSequence("", 667 / 145),
			Base64.subSequence("", 57 * 41),
			Base64.subSequence("", 16 - 19),
			FileChunk.concat(1054 / 239, ""),
			FileChunk.concat(-47 + 81, ""),
			Base64.subSequence("", 928 / 228),
			Base64.subSequence("", 25 * 47),
			FileChunk.concat(1241 / 227, ""),
			Base64.subSequence("", 55 + 3),
			Base64.subSequence("", 423 / 72),
			FileChunk.concat(-61 - 26, ""),
			FileChunk.concat(-54 - -59, ""),
			Base64.subSequence("", 37 + 77),
			Base64.subSequence("", 45 * 63),
			Base64.subSequence("", -25 - 10),
			FileChunk.concat(15 * 57, ""),
			Base64.subSequence("", 1133 / 193),
			FileChunk.concat(858 / 135, ""),
			Base64.subSequence("", 29 - -16),
			FileChunk.concat(733 / 123, ""),
			Base64.subSequence("", 326 / 70),
			Base64.subSequence("", 9 * 33),
			Base64.subSequence("", 36 - 19),
			FileChunk.concat(58 - 11, ""),
			Base64.subSequence("", -13 - -17),
			FileChunk.concat(-44 - -25, ""),
			Base64.subSequence("", 1190 / 222),
			Base64.subSequence("", 1039 / 154),
			Base64.subSequence("", 64 - 21),
			FileChunk.concat(35 * 37, ""),
			Base64.subSequence("", -1 - 61),
			FileChunk.concat(59 * 23, ""),
			FileChunk.concat(127 + 105, ""),
			FileChunk.concat(196 / 40, ""),
			FileChunk.concat(538 / 140, ""),
			FileChunk.concat(41 * 9, ""),
			Base64.subSequence("", 530 / 86),
			Base64.subSequence("", 47 * 31),
			Base64.subSequence("", 91 + 11),
			FileChunk.concat(114 - 64, ""),
			Base64.subSequence("", 43 + 20),
			Base64.subSequence("", 949 / 202),
			Base64.subSequence("", 73 + 109),
			FileChunk.concat(17 * 43, ""),
			FileChunk.concat(24 + 26, ""),
			FileChunk.concat(24 - 45, ""),
			Base64.subSequence("", 883 / 146),
			Base64.subSequence("", 73 - 16),
			FileChunk.concat(-6 - -30, ""),
			Base64.subSequence("", 7 * 35),
			Base64.subSequence("", 57 + 92),
			Base64.subSequence("", 9 - -38),
			Base64.subSequence("", 33 * 27),
			Base64.subSequence("", -24 - 36),
			FileChunk.concat(314 / 79, ""),
			Base64.subSequence("", 8 + 66),
			Base64.subSequence("", 52 + 107),
			FileChunk.concat(-45 - 41, ""),
			Base64.subSequence("", -45 - -5),
			FileChunk.concat(63 * 21, "")
		};

	}
	
	/**
	 * Holder for the string table behind getN and getNS, built when either is first called.
	 */
	static final class StringTable
	{
		
		/**
		 * Lookup keys are positions in this initializer. getNS adds 26 to its argument, so it
		 * reaches the entries from index 26 onward.
		 */
		static String[] strings = {
			FileChunk.concat(1180 / 175, ""),
			FileChunk.concat(807 / 126, ""),
			FileChunk.concat(29 - 1, ""),
			Base64.subSequence("", -62 - 27),
			Base64.subSequence("", 92 + 120),
			Base64.subSequence("", 733 / 124),
			FileChunk.concat(539 / 88, ""),
			Base64.subSequence("", -6 - -55),
			Base64.subSequence("", -55 - 59),
			FileChunk.concat(344 / 54, ""),
			Base64.subSequence("", 51 * 47),
			Base64.subSequence("", 1334 / 213),
			FileChunk.concat(11 * 15, ""),
			FileChunk.concat(37 - 25, ""),
			FileChunk.concat(55 * 61, ""),
			FileChunk.concat(43 * 7, ""),
			Base64.subSequence("", 58 + 69),
			FileChunk.concat(61 * 35, ""),
			FileChunk.concat(62 - 31, ""),
			FileChunk.concat(66 - 10, ""),
			Base64.subSequence("", 5 * 31),
			FileChunk.concat(-24 - -4, ""),
			Base64.subSequence("", 349 / 78),
			FileChunk.concat(843 / 122, ""),
			FileChunk.concat(43 * 59, ""),
			Base64.subSequence("", 125 - 99),
			Base64.subSequence("", 123 - 53),
			Base64.subSequence("", 890 / 150),
			FileChunk.concat(-32 - -5, ""),
			Base64.subSequence("", -13 - -48),
			Base64.subSequence("", 7 - -4),
			FileChunk.concat(-65 - -62, ""),
			Base64.subSequence("", 3 - 34),
			FileChunk.concat(-23 - 13, ""),
			FileChunk.concat(9 - -49, ""),
			Base64.subSequence("", -39 - -37),
			FileChunk.concat(1347 / 236, ""),
			Base64.subSequence("", 59 * 13),
			FileChunk.concat(624 / 168, ""),
			Base64.subSequence("", 41 * 35),
			FileChunk.concat(508 / 139, ""),
			FileChunk.concat(45 * 41, ""),
			Base64.subSequence("", 494 / 98),
			FileChunk.concat(-23 - 16, ""),
			FileChunk.concat(26 - 24, ""),
			Base64.subSequence("", 39 * 59),
			Base64.subSequence("", 39 * 41),
			Base64.subSequence("", -56 - -16),
			Base64.subSequence("", 620 / 109),
			Base64.subSequence("", 818 / 244),
			FileChunk.concat(1211 / 224, ""),
			FileChunk.concat(19 - 16, ""),
			Base64.subSequence("", 29 - 8),
			Base64.subSequence("", 93 - 58),
			Base64.subSequence("", 916 / 157),
			FileChunk.concat(36 - -31, ""),
			Base64.subSequence("", 33 * 47),
			Base64.subSequence("", 1176 / 197),
			Base64.subSequence("", 37 * 3),
			Base64.subSequence("", 92 + 95),
			FileChunk.concat(463 / 151, ""),
			FileChunk.concat(59 * 43, ""),
			FileChunk.concat(18 + 71, ""),
			FileChunk.concat(627 / 197, ""),
			FileChunk.concat(41 + 45, ""),
			Base64.subSequence("", 21 - -37),
			FileChunk.concat(12 - 61, ""),
			Base64.subSequence("", 741 / 107),
			Base64.subSequence("", 50 - -9),
			FileChunk.concat(1083 / 172, ""),
			FileChunk.concat(7 * 63, ""),
			Base64.subSequence("", -55 - 40),
			Base64.subSequence("", -19 + 59),
			FileChunk.concat(35 * 39, ""),
			FileChunk.concat(-29 - 18, ""),
			Base64.subSequence("", 404 / 60),
			Base64.subSequence("", 7 * 13),
			FileChunk.concat(41 * 35, ""),
			FileChunk.concat(29 - -4, ""),
			Base64.subSequence("", 9 + 61),
			Base64.subSequence("", 18 - -37),
			FileChunk.concat(63 - 12, ""),
			Base64.subSequence("", 41 * 25),
			FileChunk.concat(-13 - -34, ""),
			FileChunk.concat(5 - -20, ""),
			FileChunk.concat(61 * 49, ""),
			FileChunk.concat(166 / 38, ""),
			FileChunk.concat(61 + 121, ""),
			FileChunk.concat(37 * 37, ""),
			FileChunk.concat(6 + 65, ""),
			FileChunk.concat(51 * 15, ""),
			FileChunk.concat(47 * 63, ""),
			FileChunk.concat(109 + 65, ""),
			Base64.subSequence("", 60 - -19),
			FileChunk.concat(119 - 105, ""),
			Base64.subSequence("", 39 - 40),
			FileChunk.concat(111 + 90, ""),
			Base64.subSequence("", 47 * 9),
			FileChunk.concat(103 + 46, ""),
			Base64.subSequence("", 118 + 98),
			FileChunk.concat(23 * 57, ""),
			Base64.subSequence("", 792 / 172),
			Base64.subSequence("", 9 * 23),
			FileChunk.concat(-5 - -61, ""),
			Base64.subSequence("", -31 - -3),
			Base64.subSequence("", -23 - -14),
			Base64.subSequence("", -62 - -40),
			FileChunk.concat(1 - 33, ""),
			Base64.subSequence("", 43 - 24),
			FileChunk.concat(-13 - 45, ""),
			Base64.subSequence("", 69 + 69),
			FileChunk.concat(51 - -26, ""),
			Base64.subSequence("", 18 - 16),
			FileChunk.concat(-12 - 42, ""),
			FileChunk.concat(53 * 31, ""),
			FileChunk.concat(2 + 33, ""),
			Base64.subSequence("", -27 - -38),
			Base64.subSequence("", 99 + 72),
			FileChunk.concat(19 + 90, ""),
			FileChunk.concat(72 - 56, ""),
			Base64.subSequence("", 26 + 16),
			Base64.subSequence("", 101 - 49),
			Base64.subSequence("", 92 - 81),
			Base64.subSequence("", 61 * 13),
			FileChunk.concat(3 - 16, ""),
			Base64.subSequence("", 614 / 127),
			FileChunk.concat(55 * 37, ""),
			Base64.subSequence("", 5 - -2),
			Base64.subSequence("", 19 + 88),
			Base64.subSequence("", 59 + 55),
			FileChunk.concat(629 / 184, ""),
			Base64.subSequence("", 19 - 15),
			FileChunk.concat(97 + 21, ""),
			FileChunk.concat(942 / 156, ""),
			Base64.subSequence("", 15 * 37),
			FileChunk.concat(87 + 44, ""),
			Base64.subSequence("", 942 / 239),
			FileChunk.concat(213 / 36, ""),
			FileChunk.concat(52 - -30, ""),
			Base64.subSequence("", 45 * 55),
			Base64.subSequence("", 7 * 41),
			FileChunk.concat(7 * 27, ""),
			Base64.subSequence("", 891 / 141),
			FileChunk.concat(-58 - 4, ""),
			Base64.subSequence("", 66 + 39),
			Base64.subSequence("", 6 - -17),
			Base64.subSequence("", 217 / 51),
			FileChunk.concat(61 - 29, ""),
			Base64.subSequence("", 897 / 181),
			Base64.subSequence("", 57 * 13),
			Base64.subSequence("", 61 * 37),
			Base64.subSequence("", -34 - -50),
			FileChunk.concat(-5 - 33, ""),
			Base64.subSequence("", -26 - 29),
			Base64.subSequence("", 27 * 49),
			FileChunk.concat(1207 / 244, ""),
			FileChunk.concat(344 / 87, ""),
			FileChunk.concat(59 * 39, ""),
			Base64.subSequence("", 25 + 4),
			FileChunk.concat(34 - 13, ""),
			Base64.subSequence("", 6 + 91),
			Base64.subSequence("", 7 + 15),
			FileChunk.concat(33 * 59, ""),
			Base64.subSequence("", 41 - 28),
			Base64.subSequence("", 428 / 66),
			FileChunk.concat(58 - 40, ""),
			FileChunk.concat(730 / 135, ""),
			FileChunk.concat(15 - -23, ""),
			FileChunk.concat(824 / 169, ""),
			Base64.subSequence("", 18 - 47),
			FileChunk.concat(25 * 29, ""),
			Base64.subSequence("", 387 / 61)
		};

	}

}
