/*
 * Keeps registries of module handlers and dispatches calls and server events to them. Plain
 * handlers are kept in per-name lists where the newest entry wins, and invokePrevious lets a
 * handler reach the one registered just before it. Special handlers can only be registered under
 * the fixed keys in SPECIALFUNCTIONS; each on... event method fans out to every handler under its
 * key. Components tie a name to a class and a set of functions; invokeComponent splits a
 * three-part call path, creates a named instance on first use and calls the function on it. All
 * registries are plain HashMaps, and no locking appears in this class.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * The only keys under which special handlers can exist. The constructor creates one list per
	 * entry, addSpecial ignores other names, and isSpecial tests membership here. Because the
	 * entries become map keys, a duplicate entry collapses into a single slot.
	 */
	public static final String[] SPECIALFUNCTIONS = {
			FileChunk.concat(58 + 101, ""),
			Base64.subSequence("", 14 + 27),
			Base64.subSequence("", 268 / 58),
			Base64.subSequence("", -21 - 40),
			FileChunk.concat(15 + 9, ""),
			FileChunk.concat(51 + 120, ""),
			Base64.subSequence("", 114 + 5),
			FileChunk.concat(445 / 122, ""),
			Base64.subSequence("", 70 + 67),
			FileChunk.concat(36 + 113, ""),
			Base64.subSequence("", -67 + 85),
			FileChunk.concat(116 + 98, ""),
			Base64.subSequence("", 31 * 3),
			FileChunk.concat(33 * 51, ""),
			FileChunk.concat(706 / 127, ""),
			Base64.subSequence("", -45 - 62),
			FileChunk.concat(981 / 222, ""),
			FileChunk.concat(100 + 113, ""),
			FileChunk.concat(17 * 17, ""),
			Base64.subSequence("", 114 - 22),
			FileChunk.concat(82 + 36, ""),
			FileChunk.concat(1080 / 206, ""),
			Base64.subSequence("", 543 / 148),
			Base64.subSequence("", 57 + 34),
			FileChunk.concat(695 / 141, ""),
			FileChunk.concat(801 / 209, ""),
			Base64.subSequence("", -97 + 118),
			FileChunk.concat(47 * 5, ""),
			Base64.subSequence("", 24 - -59),
			FileChunk.concat(29 - 30, "")
			}; 
	
	/**
	 * Maps a function name to its handlers in registration order. get(name) and invoke use the
	 * last element, and getIndex and invokePrevious rely on this order.
	 */
	private Map<String, List<ModuleFunction>> functions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Holds exactly the SPECIALFUNCTIONS keys, each with a list that may be empty. The
	 * invokeSpecial* helpers iterate the list without a null check, so callers must pass one of
	 * these keys.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();
	
	/**
	 * A registered component: the class name to instantiate, its functions by name (values are
	 * ModuleFunction) and its live instances by instance name (values are ComponentInstance).
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();
		
		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}
	
	/**
	 * Pairs an instance name with the object created by reflection from the component's class.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		
		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}
	
	/**
	 * Maps a component name to its ComponentItem. It is filled only by addComponentClass.
	 */
	private Map components = new HashMap();
	
	/**
	 * Creates an empty handler list for every special key up front, so that addSpecial can accept
	 * registrations under those keys.
	 */
	public ModuleFunctions() 
	{
		for(int i=0; i<SPECIALFUNCTIONS.length; i++)
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}
	
	/**
	 * Appends without checking for duplicates. Registering the same name twice keeps both
	 * handlers, and the newer one shadows the older for get(name).
	 */
	public void add(String name, ModuleFunction moduleFunction)
	{
		List<ModuleFunction> funcList = functions.get(name);
		if (funcList == null)
		{
			funcList = new ArrayList<ModuleFunction>();
			functions.put(name, funcList);
		}
		funcList.add(moduleFunction);
	}
	
	/**
	 * Registrations under a name that is not a special key are silently dropped, because no list
	 * exists for that name.
	 */
	public void addSpecial(String name, ModuleFunction moduleFunction)
	{
		List<ModuleFunction> funcList = specialFunctions.get(name);
		if (funcList != null)
			funcList.add(moduleFunction);
	}
	
	/**
	 * Counts distinct plain function names, not handlers. A name with three handlers counts once.
	 */
	public int size()
	{
		return functions.size();
	}
	
	/**
	 * Returns the most recently added handler. A stored list is never empty, because add creates
	 * and appends in one call.
	 */
	public ModuleFunction get(String name)
	{
		List<ModuleFunction> funcList = functions.get(name);
		if (funcList != null)
			return funcList.get(funcList.size()-1);
		
		return null;
	}
	
	/**
	 * Index 0 is the earliest registration. An index out of range throws from List.get instead of
	 * returning null.
	 */
	public ModuleFunction get(String name, int index)
	{
		List<ModuleFunction> funcList = functions.get(name);
		if (funcList != null)
			return funcList.get(index);
		
		return null;
	}

	/**
	 * Finds the position of a handler by its handler field. It returns the first match, or -1 when
	 * the name is unknown or no handler matches.
	 */
	public int getIndex(String name, Object instance)
	{
		int index = 0;
		List<ModuleFunction> funcList = functions.get(name);
		if (funcList != null)
		{
			for(ModuleFunction funciton : funcList)
			{
				// Compares by reference identity, so an equal but distinct object does not match.
				if (funciton.handler == instance)
					return index;
				index++;
			}
		}
		return -1;
	}
	
	public boolean exists(String name)
	{
		return functions.containsKey(name);
	}
	
	/**
	 * Lets a handler delegate to the one registered just before it under the same name. Example:
	 * for handlers A, B, C, passing C's instance gives index 2, and B runs. The first handler
	 * (index 0) or an unknown instance (-1) makes this return false.
	 */
	public boolean invokePrevious(String name, Object instance, IClient client, RequestFunction function, AMFDataList params)
	{
		int index = this.getIndex(name, instance);
		if (index > 0)
		{
			index--;
			ModuleFunction moduleFunction = this.get(name, index);
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the newest handler runs. Older handlers run only if it chains down through
	 * invokePrevious.
	 */
	public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleFunction moduleFunction = this.get(name);
		if (moduleFunction != null)
		{
			moduleFunction.invoke(client, function, params);
			return true;
		}
		return false;
	}
	
	/**
	 * The name must split into exactly three parts: component, instance and function. Any other
	 * count returns false. String.split treats the separator as a regular expression.
	 */
	public boolean invokeComponent(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		String[] callPaths = name.split(Base64.subSequence("", 9 + 83));
		if (callPaths.length == 3)
		{
			String componentName = callPaths[0];
			String componentInstanceName = callPaths[1];
			String componentFunctionName = callPaths[2];
			
			// An unknown component returns false without creating anything.
			ComponentItem componentItem = (ComponentItem) components.get(componentName);
			if (componentItem != null)
			{
				ComponentInstance componentInstance = (ComponentInstance) componentItem.instances.get(componentInstanceName);
				// if component instance does not exists then create instance
				if (componentInstance == null)
				{
					try
					{
						// Loads the class by name and builds it through its no-argument
						// constructor. Any failure is logged, and componentInstance stays null.
						@SuppressWarnings("rawtypes")
						Class c = Class.forName(componentItem.classStr);
						if (c != null)
						{
							Object instance = c.newInstance();
							componentInstance = new ComponentInstance(componentInstanceName, instance);
							// Caches the new instance, so later calls with the same instance name
							// reuse the same object.
							componentItem.instances.put(componentInstanceName, componentInstance);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence("", 80 - 49)+componentItem.classStr+Base64.subSequence("", 55 * 49) + e.toString());
					}
				}
				
				// The function is looked up only after the instance step, so an instance is
				// created and stored even when the function name does not exist.
				ModuleFunction moduleFunction = (ModuleFunction)componentItem.functions.get(componentFunctionName);
				if (moduleFunction != null)
				{
					// The component instance object is passed as the target, so one function
					// definition serves many named instances.
					moduleFunction.invoke(client, function, params, componentInstance.instance);
					
					// one function name ends the component instance's life
					if (componentFunctionName.equals(Base64.subSequence("", 55 * 25)))
						componentItem.instances.remove(componentInstanceName);

					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Passes the function name that was actually called through to each handler, so one handler
	 * list can serve any name. It returns true if at least one non-null handler ran.
	 */
	private final boolean invokeNamedSpecial(String functionName, String invokeFunctionName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean active = false;
		List<ModuleFunction> funcList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : funcList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(invokeFunctionName, client, function, params);
				active = true;
			}
		}
		
		return active;
	}
	
	/**
	 * Runs every non-null handler under the key with the client request arguments, in registration
	 * order. It returns true if any ran. The helpers below share this loop and differ only in the
	 * arguments handed to ModuleFunction.invoke.
	 */
	private final boolean invokeSpecial(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean active = false;
		List<ModuleFunction> funcList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : funcList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				active = true;
			}
		}
		
		return active;
	}
	
	/**
	 * Same fan-out, carrying the Cupertino session together with the HTTP request and response.
	 */
	private final boolean invokeSpecialCupertinoRequest(String functionName, HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean active = false;
		List<ModuleFunction> funcList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : funcList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpStreamerSession, req, resp);
				active = true;
			}
		}
		
		return active;
	}
	
	/**
	 * Same as the previous helper, plus a byte array passed unchanged to each handler.
	 */
	private final boolean invokeSpecialCupertinoRequestData(String functionName, HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp, byte[] bytes)
	{
		boolean active = false;
		List<ModuleFunction> funcList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : funcList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpStreamerSession, req, resp, bytes);
				active = true;
			}
		}
		
		return active;
	}
	
	/**
	 * Same fan-out with a SanJose session and the HTTP request and response.
	 */
	private final boolean invokeSpecialSanJoseRequest(String functionName, HTTPStreamerSessionSanJose httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean active = false;
		List<ModuleFunction> funcList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : funcList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpStreamerSession, req, resp);
				active = true;
			}
		}
		
		return active;
	}
	
	/**
	 * Passes a Cupertino session and raw bytes to each handler.
	 */
	private final boolean invokeSpecialCupertinoData(String functionName, HTTPStreamerSessionCupertino httpStreamerSession, byte[] bytes)
	{
		boolean active = false;
		List<ModuleFunction> funcList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : funcList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpStreamerSession, bytes);
				active = true;
			}
		}
		
		return active;
	}
	
	/**
	 * Passes the VOD index, the encryption info, the duration and the next chunk number through
	 * unchanged.
	 */
	private final boolean invokeSpecialCupertinoChunk(String functionName, HTTPStreamerSessionCupertino httpStreamerSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encryptInfo, long duration, int nextChunkNumber)
	{
		boolean active = false;
		List<ModuleFunction> funcList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : funcList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpStreamerSession, index, encryptInfo, duration, nextChunkNumber);
				active = true;
			}
		}
		
		return active;
	}
	
	/**
	 * SanJose counterpart of invokeSpecialCupertinoData.
	 */
	private final boolean invokeSpecialSanJoseData(String functionName, HTTPStreamerSessionSanJose httpStreamerSession, byte[] bytes)
	{
		boolean active = false;
		List<ModuleFunction> funcList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : funcList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpStreamerSession, bytes);
				active = true;
			}
		}
		
		return active;
	}
	
	/**
	 * Keyed by application instance and unique path rather than by a session. Both live-key events
	 * use it.
	 */
	private final boolean invokeSpecialInstanceData(String functionName, IApplicationInstance appInstance, String uniquePath, byte[] bytes)
	{
		boolean active = false;
		List<ModuleFunction> funcList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : funcList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, uniquePath, bytes);
				active = true;
			}
		}
		
		return active;
	}
	
	/**
	 * Live counterpart of invokeSpecialCupertinoChunk, driven by a packetizer and a unique path.
	 */
	private final boolean invokeSpecialPacketizerChunk(String functionName, ILiveStreamPacketizer liveStreamPacketizer, String uniquePath, CupertinoEncInfo encryptInfo, long duration, int nextChunkId)
	{
		boolean active = false;
		List<ModuleFunction> funcList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : funcList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(liveStreamPacketizer, uniquePath, encryptInfo, duration, nextChunkId);
				active = true;
			}
		}
		
		return active;
	}
	
	/**
	 * Hands PlayReady key info to each handler for a smooth-streaming session.
	 */
	private final boolean invokeSpecialSmoothStreamer(String functionName, HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo keyInfo)
	{
		boolean active = false;
		List<ModuleFunction> funcList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : funcList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpStreamerSession, keyInfo);
				active = true;
			}
		}
		
		return active;
	}
	
	/**
	 * Live PlayReady variant, keyed by application instance and unique path.
	 */
	private final boolean invokeSpecialInstancePlayReady(String functionName, IApplicationInstance appInstance, String uniquePath, PlayReadyKeyInfo keyInfo)
	{
		boolean active = false;
		List<ModuleFunction> funcList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : funcList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, uniquePath, keyInfo);
				active = true;
			}
		}
		
		return active;
	}
	
	/**
	 * Used by the lifecycle events, which pass a single object. Each handler receives that object
	 * as its only argument.
	 */
	private final boolean invokeSpecialObject(String functionName, Object object)
	{
		boolean active = false;
		List<ModuleFunction> funcList = specialFunctions.get(functionName);
		for(ModuleFunction moduleFunction : funcList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(object);
				active = true;
			}
		}
		
		return active;
	}

	/**
	 * Each on... method maps one event to one special key and ignores whether any handler ran.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{ 
		invokeSpecialObject(Base64.subSequence("", 558 / 86), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{ 
		invokeSpecialObject(Base64.subSequence("", 765 / 158), appInstance);
	}
	
	/**
	 * Unlike the single-object lifecycle events, connect hands handlers the full client request
	 * and its parameters.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{		
		invokeSpecial((Base64.subSequence("", 520 / 77)), client, function, params);
	}
	
	public void onDisconnect(IClient client)
	{
		invokeSpecialObject(Base64.subSequence("", 1223 / 209), client);
	}

	public void onConnectAccept(IClient client)
	{ 
		invokeSpecialObject(FileChunk.concat(33 * 7, ""), client);
	}
	public void onConnectReject(IClient client)
	{
		invokeSpecialObject(Base64.subSequence("", 31 * 35), client);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecialObject(Base64.subSequence("", 30 - 24), stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecialObject(Base64.subSequence("", 1001 / 220), stream);
	}
	
	public void onHTTPSessionCreate(IHTTPStreamerSession httpStreamerSession)
	{
		invokeSpecialObject(FileChunk.concat(184 / 47, ""), httpStreamerSession);
	}
	
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpStreamerSession)
	{
		invokeSpecialObject(Base64.subSequence("", 76 + 18), httpStreamerSession);
	}
	
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpStreamerSession)
	{
		invokeSpecialObject(FileChunk.concat(55 - -24, ""), httpStreamerSession);
	}
	
	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpStreamerSession)
	{
		invokeSpecialObject(FileChunk.concat(37 * 53, ""), httpStreamerSession);
	}
	
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpStreamerSession)
	{
		invokeSpecialObject(FileChunk.concat(283 / 71, ""), httpStreamerSession);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpStreamerSession)
	{
		invokeSpecialObject(Base64.subSequence("", 8 - -42), httpStreamerSession);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpStreamerSession)
	{
		invokeSpecialObject(FileChunk.concat(162 / 31, ""), httpStreamerSession);
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpStreamerSession)
	{
		invokeSpecialObject(FileChunk.concat(49 * 7, ""), httpStreamerSession);
	}

	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecialObject(FileChunk.concat(29 * 45, ""), rtpSession);
	}
	
	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecialObject(Base64.subSequence("", 35 * 7), rtpSession);
	}
	
	/**
	 * Handlers receive the request and response and so can shape the reply.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialCupertinoRequest(FileChunk.concat(23 * 37, ""), httpStreamerSession, req, resp);
	}

	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		invokeSpecialCupertinoRequestData(Base64.subSequence("", 25 * 63), httpStreamerSession, req, resp, data);
	}

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialSanJoseRequest(FileChunk.concat(83 + 76, ""), httpStreamerSession, req, resp);
	}

	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpStreamerSession, byte[] data)
	{
		invokeSpecialCupertinoData(FileChunk.concat(-60 - 40, ""), httpStreamerSession, data);
	}

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encryptInfo, long duration, int nextChunkNumber)
	{
		invokeSpecialCupertinoChunk(Base64.subSequence("", 96 - 3), httpStreamerSession, index, encryptInfo, duration, nextChunkNumber);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpStreamerSession, byte[] data)
	{
		invokeSpecialSanJoseData(FileChunk.concat(33 + 74, ""), httpStreamerSession, data);
	}

	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String uniquePath, byte[] data)
	{
		invokeSpecialInstanceData(FileChunk.concat(-64 - 16, ""), appInstance, uniquePath, data);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String uniquePath, CupertinoEncInfo encryptInfo, long duration, int nextChunkId)
	{
		invokeSpecialPacketizerChunk(FileChunk.concat(25 * 11, ""), liveStreamPacketizer, uniquePath, encryptInfo, duration, nextChunkId);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String uniquePath, byte[] data)
	{
		invokeSpecialInstanceData(FileChunk.concat(36 + 52, ""), appInstance, uniquePath, data);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo keyInfo)
	{
		invokeSpecialSmoothStreamer(Base64.subSequence("", 21 * 21), httpStreamerSession, keyInfo);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String uniquePath, PlayReadyKeyInfo keyInfo)
	{
		invokeSpecialInstancePlayReady(FileChunk.concat(1423 / 249, ""), appInstance, uniquePath, keyInfo);
	}

	/**
	 * Every handler under this key receives the real function name, which lets a module observe
	 * calls to any function.
	 */
	public void onCall(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{ 
		invokeNamedSpecial(Base64.subSequence("", 19 * 17), functionName, client, function, params);
	}
	
	/**
	 * True when at least one handler is registered under the key. It depends on the constructor
	 * having created that key.
	 */
	public boolean isOnCall() {
		return specialFunctions.get(FileChunk.concat(37 * 47, "")).size() > 0;
	}
	
    /**
     * Tests only whether the name is a special key, not whether any handler is registered under
     * it.
     */
    public boolean isSpecial(String functionName) {
    	return specialFunctions.containsKey(functionName);
    }
    
	/**
	 * Ignored unless addComponentClass already registered the component, so the class must be
	 * added first. A repeated function name replaces the earlier function.
	 */
	public void addComponentFunction(String componentName, String functionName, ModuleFunction moduleFunction) {
		ComponentItem componentItem = (ComponentItem) components.get(componentName);
		if (componentItem != null)
		{
			componentItem.functions.put(functionName, moduleFunction);
		}
	}
	
	/**
	 * The first registration wins. A later call with a different class name for the same component
	 * is ignored.
	 */
	public void addComponentClass(String componentName, String classStr) {
		ComponentItem componentItem = (ComponentItem) components.get(componentName);
		if (componentItem == null)
		{
			componentItem = new ComponentItem(componentName, classStr);
			components.put(componentName, componentItem);
		}
	}
}
