/*
 * Watches the health of the streams that media casters feed and forces unhealthy casters to reset.
 * onAppStart loads timeout and tolerance settings from the application properties and then
 * registers this module as the caster validator. onValidateMediaCaster runs a per-stream
 * MediaStreamMonitor and queues unhealthy casters in badStreams. onValidateMediaCastersStop drains
 * that queue, so the queued casters are only acted on once it is called after the per-caster
 * checks. Monitors are created on first use and kept in the monitors map until the stream is
 * destroyed or the app stops. Both shared collections are guarded by synchronizing on the
 * collection itself.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{	
	/**
	 * These defaults stay in effect until onAppStart overrides them from properties. Each value is
	 * copied into a MediaStreamMonitor only when that monitor is created, so a change made
	 * afterwards does not reach existing monitors.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	
	/**
	 * Each track kind has an enable flag plus a positive and a negative bound. The negative bounds
	 * default below zero and are passed to the monitor unchanged.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	
	/**
	 * These per-track timeouts default to 0 and are handed to each monitor as they are.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	/**
	 * Chooses how onValidateMediaCastersStop resets. When false, only the flagged casters are
	 * reset. When true, the reset spreads through every stream name group linked to them.
	 */
	protected boolean streamMonitorResetNameGroups = false;
	/**
	 * Also turns on debugLog in every monitor created while it is set.
	 */
	protected boolean streamMonitorDebug = false;

	protected IApplicationInstance appInstance = null;
	/**
	 * Holds one monitor per stream, looked up by the IMediaStream key. Every read and write is
	 * done under synchronized(monitors).
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Holds the casters flagged during the current validation pass. Being a set, a caster flagged
	 * twice is reset once. onValidateMediaCastersStop empties it.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();
	
	
	public void onAppStart(IApplicationInstance appInstance)
	{
        // appInstance is kept for the context string used in later log lines.
        this.appInstance = appInstance;
        getLogger().info(Base64.subSequence("", 5 + 26)+appInstance.getContextStr()+"");
        
		// Each read passes the current field value as the default, so a missing property leaves
		// the default declared above.
		WMSProperties props = appInstance.getProperties();
		streamMonitorStreamStartTimeout = props.getPropertyInt(Base64.subSequence("", 28 + 36), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(Base64.subSequence("", 72 + 86), streamMonitorStreamTimeout);
		streamMonitorVideoStartTimeout = props.getPropertyInt(Base64.subSequence("", 1117 / 222), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(FileChunk.concat(61 * 57, ""), streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = props.getPropertyInt(Base64.subSequence("", 117 - 15), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(Base64.subSequence("", 62 - 4), streamMonitorAudioTimeout);

		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(FileChunk.concat(715 / 217, ""), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(Base64.subSequence("", 255 / 53), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(FileChunk.concat(37 - 48, ""), streamMonitorVideoTCNegTolerance);
		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(Base64.subSequence("", 943 / 176), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(Base64.subSequence("", 52 + 92), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(FileChunk.concat(22 + 29, ""), streamMonitorAudioTCNegTolerance);
		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(Base64.subSequence("", 62 - 40), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(Base64.subSequence("", 61 * 5), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(Base64.subSequence("", -53 + 104), streamMonitorDataTCNegTolerance);
		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(FileChunk.concat(23 * 45, ""), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(FileChunk.concat(31 * 23, ""), streamMonitorAVSyncTolerance);

		streamMonitorResetNameGroups = props.getPropertyBoolean(FileChunk.concat(-63 - 13, ""), streamMonitorResetNameGroups);

		streamMonitorDebug = props.getPropertyBoolean(FileChunk.concat(675 / 120, ""), streamMonitorDebug);

		// With debugging on, every effective setting is logged so the loaded configuration can be
		// checked.
		if (streamMonitorDebug)
		{
			getLogger().info(FileChunk.concat(33 * 49, "")+streamMonitorStreamStartTimeout);
			getLogger().info(FileChunk.concat(11 * 33, "")+streamMonitorStreamTimeout);
			getLogger().info(Base64.subSequence("", 77 - 52)+streamMonitorVideoStartTimeout);
			getLogger().info(FileChunk.concat(101 + 21, "")+streamMonitorVideoTimeout);
			getLogger().info(FileChunk.concat(53 + 118, "")+streamMonitorAudioStartTimeout);
			getLogger().info(FileChunk.concat(3 * 53, "")+streamMonitorAudioTimeout);
		
			getLogger().info(FileChunk.concat(24 + 111, "")+streamMonitorVideoTCToleranceEnable);
			getLogger().info(FileChunk.concat(31 * 13, "")+streamMonitorVideoTCPosTolerance);
			getLogger().info(Base64.subSequence("", 7 * 27)+streamMonitorVideoTCNegTolerance);
			getLogger().info(FileChunk.concat(55 - 48, "")+streamMonitorAudioTCToleranceEnable);
			getLogger().info(FileChunk.concat(822 / 184, "")+streamMonitorAudioTCPosTolerance);
			getLogger().info(Base64.subSequence("", 9 * 21)+streamMonitorAudioTCNegTolerance);
			getLogger().info(FileChunk.concat(-66 - 57, "")+streamMonitorDataTCToleranceEnable);
			getLogger().info(Base64.subSequence("", 49 * 7)+streamMonitorDataTCPosTolerance);
			getLogger().info(Base64.subSequence("", 13 * 57)+streamMonitorDataTCNegTolerance);
			getLogger().info(Base64.subSequence("", -54 - -19)+streamMonitorAVSyncToleranceEnable);
			getLogger().info(FileChunk.concat(2 - -51, "")+streamMonitorAVSyncTolerance);

			getLogger().info(FileChunk.concat(94 + 39, "")+streamMonitorResetNameGroups);
		}
		
		// Registration comes after all settings are loaded, so no validation call sees half-loaded
		// values.
		appInstance.setMediaCasterValidator(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		// The size is taken inside the same lock as the clear, so the logged count matches exactly
		// what was dropped.
		int size;
		synchronized(monitors)
		{
			size = monitors.size();
			monitors.clear();
		}
		
        getLogger().info(Base64.subSequence("", 6 + 81)+appInstance.getContextStr()+Base64.subSequence("", 4 + 47)+size);
	
        // Unregistering stops further validation callbacks from reaching a module whose monitors
        // are gone.
        appInstance.setMediaCasterValidator(null);
	}	
	
	/**
	 * Nothing happens here because monitors are created lazily the first time a stream is
	 * validated.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		// Removing the entry means a stream created later gets a fresh monitor. Removing a stream
		// that never had one leaves the map unchanged.
		synchronized(monitors)
		{
			monitors.remove(stream);
		}
	}

	/**
	 * Private methods
	 */
	
	private final MediaStreamMonitor getStreamMonitor(IMediaStream stream)
	{
		// The lookup and the creation share one lock, so two threads validating the same stream at
		// once cannot create two monitors for it. A new monitor receives every setting and
		// init(stream) before it is stored.
		MediaStreamMonitor streamMonitor = null;
		synchronized(monitors)
		{
			streamMonitor = monitors.get(stream);
			if (streamMonitor == null)
			{
				getLogger().info(FileChunk.concat(31 - -52, "")+appInstance.getContextStr()+FileChunk.concat(35 * 9, "")+stream.getName());
				streamMonitor = new MediaStreamMonitor();
				streamMonitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				streamMonitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				streamMonitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				streamMonitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				streamMonitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				streamMonitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				streamMonitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				streamMonitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				streamMonitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				streamMonitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				streamMonitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				streamMonitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				streamMonitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				streamMonitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				streamMonitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				streamMonitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				streamMonitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				if (streamMonitorDebug)
				{
					streamMonitor.debugLog = true;
				}
				streamMonitor.init(stream);
				
				monitors.put(stream, streamMonitor);
			}
		}
		return streamMonitor;
	}
	
	private final String getCasterName(IMediaCaster mediaCaster)
	{
        // These fallback values are used when the caster has no stream.
        String streamName = FileChunk.concat(-62 - -9, "");
        String streamExt = Base64.subSequence("", 13 + 1);
        IMediaStream stream = mediaCaster.getStream();
        if (stream != null)
        {
        	streamName = stream.getName();
        	streamExt = stream.getExt();
        }
        // The result joins the extension and the name. onValidateMediaCastersStop passes it to
        // getNameGroups, so changing this format changes which groups are found.
        return streamExt+""+streamName;
	}
	
	
	/*
	 * IMediaCasterValidateMediaCaster
	 */

	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
		// nothing to do
	}
	
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		// Casters of type 1 and casters without a stream are never checked and return true.
		boolean res = true;
		
		if (mediaCaster.getMediaCasterType() != 1)
		{
			IMediaStream stream = mediaCaster.getStream();
			if (stream != null)
			{
				MediaStreamMonitor streamMonitor = getStreamMonitor(stream);
				// monitor() updates the monitor's view of the stream before getHealthState reads
				// it, so the state reflects this pass.
				streamMonitor.monitor();
				int streamHealthState = streamMonitor.getHealthState();
				// Any health state other than 0 or 1 logs the state name and queues the caster for
				// reset at the end of the pass.
				if (streamHealthState != 0 && streamHealthState != 1)
				{
					getLogger().info(FileChunk.concat(57 * 3, "")+appInstance.getContextStr()+FileChunk.concat(835 / 168, "")+MediaStreamMonitor.healthStateToName(streamHealthState)+Base64.subSequence("", 119 + 83)+getCasterName(mediaCaster));
					synchronized(badStreams)
					{
						badStreams.add(mediaCaster);
					}
				}
				// Every caster that reached the monitor returns false, whether or not it was
				// queued.
				res = false;
			}	
		}
		
		
		return res;
	}
	
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		// These stay null when nothing qualifies, and the null checks below skip those phases.
		Set<IMediaCaster> badCasters = null; 
		Set<MediaStreamMapGroup> badStreamNameGroups = null;
		Set<String> badStreamNames = null;
		
		MediaStreamMap mediaStreams = appInstance.getStreams();
		int badStreamCount = 0;
		// The queue is copied out and cleared under the lock, while the resets happen outside it.
		// Casters flagged while the resets run therefore land in the next pass and are not lost.
		synchronized(badStreams)
		{
			badStreamCount = badStreams.size();
			if (badStreamCount > 0)
			{
				if (!streamMonitorResetNameGroups)
				{
					badCasters = new HashSet<IMediaCaster>();
					badCasters.addAll(badStreams);
				}
				else
				{					
					for(IMediaCaster mediaCaster : badStreams)
					{
						// In group mode, a caster whose stream has since gone is dropped.
						if (mediaCaster.getStream() == null)
							continue;
						
						Set<MediaStreamMapGroup> streamNameGroups = mediaStreams.getNameGroups(getCasterName(mediaCaster));
						// A caster whose name belongs to no group falls back to a direct reset.
						if (streamNameGroups == null)
						{
							if (badCasters == null)
								badCasters = new HashSet<IMediaCaster>();
							badCasters.add(mediaCaster);
							continue;
						}
						
						for(MediaStreamMapGroup streamNameGroup : streamNameGroups)
						{
							if (badStreamNameGroups == null)
							{
								badStreamNameGroups = new HashSet<MediaStreamMapGroup>();
								badStreamNames = new HashSet<String>();
							}
							badStreamNameGroups.add(streamNameGroup);
							badStreamNames.addAll(streamNameGroup.getNames());
						}
					}
				}
				
				// reset bads
				badStreams.clear();
			}	
		}
		
		// group related stream names
		if (badStreamNames != null)
		{
			// This loop repeats until the name set stops growing, collecting the full closure of
			// linked groups. For example, name a in group G1 {a,b} adds b; b in G2 {b,c} then adds
			// c; a further round adds nothing, so the loop ends with {a,b,c}.
			int lastSize;
			do
			{
				lastSize = badStreamNames.size();
				// iterate over a copy since the set grows inside the loop
				Iterator<String> it = new ArrayList<String>(badStreamNames).iterator();
				while(it.hasNext())
				{
					String streamName = it.next();
					Set<MediaStreamMapGroup> streamNameGroups = mediaStreams.getNameGroups(streamName);
					if (streamNameGroups == null)
						continue;
					for(MediaStreamMapGroup streamNameGroup : streamNameGroups)
					{
						badStreamNameGroups.add(streamNameGroup);
						badStreamNames.addAll(streamNameGroup.getNames());
					}
				}
			}while(badStreamNames.size() != lastSize);
			
			// Each collected name is decoded back into a caster name and extension and looked up
			// among the registered caster streams.
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
	
			Iterator<String> it = badStreamNames.iterator();
			while(it.hasNext())
			{
				// decode the mediaCaster name
				String streamName = it.next();
				String[] streamStrArray = ModuleUtils.decodeStreamExtension(streamName, Base64.subSequence("", -26 - -45));
				String mediaCasterName = streamStrArray[0];
				String mediaCasterExt = streamStrArray[1];
				
				// trim off extra info
				boolean isProxy = mediaCasterName.indexOf(Base64.subSequence("", 1007 / 199)) >= 0;
				int lastSlash = mediaCasterName.indexOf("");
				if (!isProxy && lastSlash >= 0)
					mediaCasterName = mediaCasterName.substring(0, lastSlash);
				
				// locate caster
				MediaCasterStreamItem mediaCasterItem = mediaCasterStreams.getMediaCaster(mediaCasterName);
				// Names with no registered caster, or whose item holds no caster, are skipped.
				if (mediaCasterItem == null)
					continue;
				IMediaCaster mediaCaster = mediaCasterItem.getMediaCaster();
				if (mediaCaster == null)
					continue;
				
				// force the caster to reset b/c the source stream is bad
				getLogger().info(FileChunk.concat(121 - 56, "") + appInstance.getContextStr() + FileChunk.concat(23 * 43, "") + streamName);
				
				// Every caster reached through a linked name is reset, even if it was never
				// flagged itself.
				mediaCaster.forceReset();
			}
		}
		
		// In non-group mode this holds every flagged caster. In group mode it holds only those
		// whose name had no group.
		if (badCasters != null)
		{
			// force the bad casters to reset
			Iterator<IMediaCaster> it = badCasters.iterator();
			while(it.hasNext())
			{
				IMediaCaster mediaCaster = it.next();
				getLogger().info(FileChunk.concat(-1 - 19, "") + appInstance.getContextStr() + FileChunk.concat(1115 / 199, "") + getCasterName(mediaCaster));
				mediaCaster.forceReset();
			}
		}		
	}

	/**
	 * Returns true for every caster, so this module never vetoes a reset.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		// we don't prevent the caster from reseting
		return true;
	}
	
}
