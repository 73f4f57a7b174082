/*
 * Holds the per-application settings of this streamer and sends VOD lifecycle and chunk-fill
 * events to registered listeners. init first runs the base initialisation, then reads each setting
 * from the application properties and keeps the field's current value when a property is absent;
 * finally it derives calculatePlaylistBitrates from the two use-calculated flags. Listeners live
 * in a set guarded by its own monitor. Each notify method takes a snapshot of that set under the
 * lock, then calls every listener outside it, catching and logging each listener's exception so
 * the rest still run. The data-packet event only reaches listeners that implement the second
 * notify interface.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Initial value of extXVersion, which stays in effect when no property overrides it in init.
	 */
	public static final int EXTXVERSIONDEFAULT = 3;
	
	private boolean autoCreateMultibitratePlaylist = false;
	/**
	 * Together with useCalculatedAudioBitrate this decides calculatePlaylistBitrates at the end of
	 * init.
	 */
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	private boolean calculatePlaylistBitrates = true;
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	private boolean relativePlaylistPlaylists = true;
	private int extXVersion = EXTXVERSIONDEFAULT;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	
	/**
	 * Defaults used until init reads the matching properties; init passes these values back as the
	 * fallback.
	 */
	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	/**
	 * Read as an int property in init; this class only stores and returns it.
	 */
	private int bitrateAdjustmentFactor = 110;
	/**
	 * Null until a property supplies a value, since init uses the current null as its fallback.
	 */
	private String playlistHostDomain=null;
	private String playlistHostProtocol=FileChunk.concat(26 - 62, "");
	
	/**
	 * Three cache-control strings, one each for playlists, encryption keys and media chunks, each
	 * replaceable by a property in init.
	 */
	private String cacheControlPlaylist=Base64.subSequence("", 19*61);
	private String cacheControlEncKey=Base64.subSequence("", 252/43);
	private String cacheControlMediaChunk=FileChunk.concat(313 / 45, "");
	private String chunklistName=Base64.subSequence("", 89 + 113);
	/**
	 * Off unless the property turns it on.
	 */
	private boolean enableOnEncKey = false;

	/**
	 * A HashSet, so registering the same listener twice keeps one entry, and the order in which
	 * listeners are called is not defined.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();;
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		// The base initialisation runs before any property is read here.
		super.init(appInstance, httpStreamerItem);
		
		WMSProperties props = getProperties();
		
		// Every lookup passes the field's current value as its default, so an absent property
		// keeps the value set above; a second init call falls back to the first call's results
		// rather than the declared defaults.
		defaultVideoBitrate = props.getPropertyInt(FileChunk.concat(8 - -42, ""), defaultVideoBitrate);
		maxCalulatedVideoBitrate = props.getPropertyInt(FileChunk.concat(5 * 27, ""), maxCalulatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(FileChunk.concat(1077 / 160, ""), defaultAudioBitrate);
		maxCalulatedAudioBitrate = props.getPropertyInt(Base64.subSequence("", 50 + 2), maxCalulatedAudioBitrate);
		bitrateAdjustmentFactor = props.getPropertyInt(FileChunk.concat(127 - 53, ""), bitrateAdjustmentFactor);

		autoCreateMultibitratePlaylist = props.getPropertyBoolean(FileChunk.concat(-45 - -44, ""), autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(Base64.subSequence("", 55 * 43), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(Base64.subSequence("", 56 + 9), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = props.getPropertyBoolean(FileChunk.concat(228 / 51, ""), relativePlaylistPlaylists);
		enableOnEncKey = props.getPropertyBoolean(FileChunk.concat(32 - 25, ""), enableOnEncKey);
		enableDataEvents = props.getPropertyBoolean(FileChunk.concat(41 - -10, ""), enableDataEvents);
		onChunkStartResetCounter = props.getPropertyBoolean(Base64.subSequence("", -42 - 59), onChunkStartResetCounter);

		calculateCodecs = props.getPropertyBoolean(Base64.subSequence("", 51 * 49), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(Base64.subSequence("", 532 / 88), calculateResolution);
		playlistHostDomain = props.getPropertyStr(FileChunk.concat(682 / 177, ""), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(FileChunk.concat(-19 - -21, ""), playlistHostProtocol);
		cacheControlPlaylist = props.getPropertyStr(Base64.subSequence("", 24-55), cacheControlPlaylist);
		cacheControlEncKey = props.getPropertyStr(Base64.subSequence("", 35 * 23), cacheControlEncKey);
		cacheControlMediaChunk = props.getPropertyStr(Base64.subSequence("", 1512 / 246), cacheControlMediaChunk);
		chunklistName = props.getPropertyStr(FileChunk.concat(7 * 9, ""), chunklistName);
		extXVersion = props.getPropertyInt(Base64.subSequence("", 22 + 45), extXVersion);

		// Derived once, here; later calls to setUseCalculatedVideoBitrate or
		// setUseCalculatedAudioBitrate do not update it.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
	}
	
	/**
	 * Locks the set so registration cannot interleave with a snapshot taken by
	 * copyVODActionListeners.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodActionListener)
	{
		synchronized(vodActionListeners)
		{
			vodActionListeners.add(vodActionListener);
		}
	}

	/**
	 * Returns true only when the listener was registered; removal during a notification does not
	 * affect the snapshot already being walked.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodActionListener)
	{
		synchronized(vodActionListeners)
		{
			return vodActionListeners.remove(vodActionListener);
		}
	}
	
	/**
	 * Returns null, not an empty list, when no listener is registered, so every caller checks for
	 * null. Iterating a copy means a listener may add or remove listeners from inside a callback
	 * without a ConcurrentModificationException, and the lock is not held while listener code
	 * runs.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> copyVODActionListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> activeActionNotify = null;
		synchronized(vodActionListeners)
		{
			if (vodActionListeners.size() > 0)
			{
				activeActionNotify = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
			}
		}
	
		return activeActionNotify;
	}
	
	/**
	 * Sends the create event with the index, context, session, scheme, file path and scope name;
	 * an exception from one listener is logged and the loop goes on.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String scheme, String filePath, String scopeName)
	{

		List<IHTTPStreamerCupertinoVODActionNotify> activeActionNotify = copyVODActionListeners();
		if (activeActionNotify != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : activeActionNotify)
			{
				try
				{
					vodActionListener.onCreate(index, appContext, httpSession, scheme, filePath, scopeName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.subSequence("", 69 + 13) + e.toString());
				}
			}
		}
	}

	/**
	 * Same snapshot-and-call pattern for the init event, with the same arguments as the create
	 * event.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String scheme, String filePath, String scopeName)
	{

		List<IHTTPStreamerCupertinoVODActionNotify> activeActionNotify = copyVODActionListeners();
		if (activeActionNotify != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : activeActionNotify)
			{

				try
				{
					vodActionListener.onInit(index, appContext, httpSession, scheme, filePath, scopeName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.subSequence("", 19*31) + e.toString());
				}
			}
		}
	}

	/**
	 * Sends the open event; as in the other notifications, a failing listener does not stop the
	 * remaining ones.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String scheme, String filePath, String scopeName)
	{

		List<IHTTPStreamerCupertinoVODActionNotify> activeActionNotify = copyVODActionListeners();
		if (activeActionNotify != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : activeActionNotify)
			{

				try
				{
					vodActionListener.onOpen(index, appContext, httpSession, scheme, filePath, scopeName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.concat(33*57, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Sends the index event with the same six arguments as create, init and open.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String scheme, String filePath, String scopeName)
	{

		List<IHTTPStreamerCupertinoVODActionNotify> activeActionNotify = copyVODActionListeners();
		if (activeActionNotify != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : activeActionNotify)
			{

				try
				{
					vodActionListener.onIndex(index, appContext, httpSession, scheme, filePath, scopeName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.subSequence("", 352 / 89) + e.toString());
				}
			}
		}
	}

	/**
	 * Sends the chunk-fill start event for one index item and chunk; includeHeaderData is passed
	 * through unchanged.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean includeHeaderData)
	{

		List<IHTTPStreamerCupertinoVODActionNotify> activeActionNotify = copyVODActionListeners();
		if (activeActionNotify != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : activeActionNotify)
			{

				try
				{
					vodActionListener.onFillChunkStart(index, indexItem, chunk, includeHeaderData);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.subSequence("", 756 / 243) + e.toString());
				}
			}
		}
	}

	/**
	 * Counterpart of notifyVODListenerOnFillChunkStart, sent with the same four arguments.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean includeHeaderData)
	{

		List<IHTTPStreamerCupertinoVODActionNotify> activeActionNotify = copyVODActionListeners();
		if (activeActionNotify != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : activeActionNotify)
			{

				try
				{
					vodActionListener.onFillChunkEnd(index, indexItem, chunk, includeHeaderData);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.subSequence("", 24 + 95) + e.toString());
				}
			}
		}
	}

	/**
	 * Listeners that implement only the first interface are skipped without error, because the
	 * call happens only after the instanceof check succeeds.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean includeHeaderData, AMFPacket amf, ID3Frames id3Frames)
	{

		List<IHTTPStreamerCupertinoVODActionNotify> activeActionNotify = copyVODActionListeners();
		if (activeActionNotify != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : activeActionNotify)
			{
				try
				{
					if (vodActionListener instanceof IHTTPStreamerCupertinoVODActionNotify2)
					{
						IHTTPStreamerCupertinoVODActionNotify2 vodActionListener2 = (IHTTPStreamerCupertinoVODActionNotify2)vodActionListener;
						vodActionListener2.onFillChunkDataPacket(index, indexItem, chunk, includeHeaderData, amf, id3Frames);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.concat(27*47, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Sends the destroy event with only the index; each listener's exception is logged separately.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex index)
	{

		List<IHTTPStreamerCupertinoVODActionNotify> activeActionNotify = copyVODActionListeners();
		if (activeActionNotify != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : activeActionNotify)
			{
				try
				{
					vodActionListener.onDestroy(index);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.concat(23*19, "") + e.toString());
				}
			}
		}
	}

	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}
	
	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}
	
	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}
	
	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}
	
	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}
	
	/**
	 * Holds the value derived in init unless setCalculatePlaylistBitrates has changed it since.
	 */
	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * Overrides the derived value; the next init call derives it again from the two use-calculated
	 * flags.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}
	
	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}
	
	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}
	
	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}
	
	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}
	
	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}
	
	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}
	
	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}
	
	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}
	
	/**
	 * Starts at EXTXVERSIONDEFAULT and may be replaced by a property in init or by the setter.
	 */
	public int getExtXVersion()
	{
		return extXVersion;
	}
	
	public void setExtXVersion(int extXVersion)
	{
		this.extXVersion = extXVersion;
	}
	
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}
	
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
	
	/**
	 * Read from a property in init, with the value set at declaration as its fallback.
	 */
	public String getChunklistName()
	{
		return chunklistName;
	}

	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}

	public boolean isEnableOnEncKey() {
		return enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnEncKey) {
		this.enableOnEncKey = enableOnEncKey;
	}

	/**
	 * Off by default and read from a property in init; this class only stores and returns it.
	 */
	public boolean isOnChunkStartResetCounter() {
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter) {
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
