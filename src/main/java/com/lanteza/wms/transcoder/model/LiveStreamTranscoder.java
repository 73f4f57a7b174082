/*
 * Runs live transcoding for one source stream inside an application. The constructor checks the
 * server license. init loads a transcoding template into a TranscoderStream and reads tuning
 * properties. After that, packets and metadata pass through handlePacket and handleOnMetadata into
 * a TranscoderSession while the license holder reports valid. The session and stream fields are
 * created with the object and shared by init, resetStream, close, shutdown and the packet paths,
 * and both are initialised only inside init. Registered ILiveStreamTranscoderActionNotify
 * listeners hear about each lifecycle step and about session, codec and stream name group events
 * through the notify methods, each of which works on a snapshot of the listener set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/**
 * <p>
 * The LiveStreamTranscoder class is the instance class for in-application live transcoding.
 * </p>
 *
 * @see LiveStreamTranscoderBase
 * @see LiveStreamTranscoderApplicationContext
 */

public class LiveStreamTranscoder extends LiveStreamTranscoderBase {
    /**
     * Receives the packets, metadata, reset, close and shutdown calls made on this object. It is
     * initialised in init with this object and the stream filled from the template.
     */
    private TranscoderSession transcoderSession = new TranscoderSession();
    /**
     * Filled by TranscoderStreamUtils.loadTemplate during init. isTemplateLoaded judges success by
     * whether it is empty, and close and shutdown run on it before the session.
     */
    private TranscoderStream transcoderStream = new TranscoderStream();

    /**
     * Buffer counts and packet sorting settings. init replaces each one with the matching
     * application property when it is set; otherwise the current value, including one given
     * through a setter before init, is kept.
     */
    private int videoDecodingBuffers = 1;
    private int videoEncodingBuffers = 2;
    private int audioDecodingBuffers = 1;
    private int audioEncodingBuffers = 2;
    /**
     * There is no setter, so only the property read in init can change this from its default.
     */
    private long streamNameGroupDelayStartTimeout = 5000;
    private boolean sortPackets = true;
    private int sortBufferSize = 750;
    private int sortFlushInterval = 75;

    /**
     * Both are overwritten in init from the application transcoder context. templateName may hold
     * several candidate names, and templateDir is stored after variable expansion.
     */
    private String templateName = null;
    private String templateDir = null;

    /**
     * Every access synchronizes on the set itself. Being a HashSet, it keeps one entry for a
     * listener added twice and gives no fixed order of calls.
     */
    private Set<ILiveStreamTranscoderActionNotify> actionNotifyListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
    /**
     * Default frame rates, replaced in init by the matching properties when they are present.
     */
    private double sourceStreamFrameRate = 29.97;
    private double sourceStreamMaxFrameRate = 80;

    /**
     * Gates handlePacket and handleOnMetadata. While isValid returns false, both calls drop their
     * input without passing it on.
     */
    private LicenseHolder licenseHolder = new LicenseHolder();

    /**
     * Set by init to the stream passed there and replaceable through setStream. The packet and
     * lifecycle methods use their own stream argument instead of this field.
     */
    private IMediaStream stream = null;

    /**
     * Defaults to true and is replaced in init by the matching property when one is set.
     */
    private boolean addTranscoderInfoToOnMetadata = true;

    /**
     * LiveStreamTranscoder constructor; throws LicensingException when the server license check fails.
     */
    public LiveStreamTranscoder() throws LicensingException {
        // Reads two values from MediaStreamBase.sinfo and combines them into a key string. The
        // license is accepted only if that key contains both expected substrings; if either check
        // fails, a LicensingException is thrown and the object is never created.
        try {
            String prefix = (String) MediaStreamBase.sinfo.get("");
            // The first entry is cast to String and the second to BigInteger. A missing or
            // mistyped entry raises an exception, which the catch below turns into a
            // LicensingException.
            String lkey = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), prefix);

            // The matching branch is empty, so a successful first check simply moves on to the
            // second check.
            if (lkey.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.concat(74 - 51, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137))) >= 0) {
            } else {
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            }

            // The second check has the same form as the first, and both must pass.
            if (lkey.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.subSequence("", 1 - 54)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143))) >= 0) {
            } else {
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            }
        } catch (Exception e) {
            // Any exception raised while checking is rethrown as a LicensingException built the
            // same way as the two above, so callers see only one exception type.
            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
    }

    /**
     * Use the following on the server to determine if the Wowza Transcoder libraries are available
     *
     * @see com.lanteza.wms.transcoder.model.LiveStreamTranscoder#isTranscoderAvailable(boolean)
     */
    public static boolean isTranscoderAvailable() {
        // Convenience form that logs a warning when the libraries are reported unavailable.
        return isTranscoderAvailable(true);
    }

    /**
     * Use the following on the server to determine if the Wowza Transcoder libraries are available
     */
    public static boolean isTranscoderAvailable(boolean logError) {
        // Stays false unless every condition in the test below holds.
        boolean isTranscoderAvailable = false;

        // Two system properties drive the check. When the second one is unset, it is derived below
        // from the running operating system.
        String env = System.getProperty(Base64.subSequence("", 41 + 6));
        String wowzaOS = System.getProperty(Base64.subSequence("", 1515 / 224));

        // Only Windows, Linux and Mac OS X get a fallback value. On any other system the value
        // stays null, and the test below then yields false.
        if (wowzaOS == null) {
            if (SystemUtils.IS_OS_WINDOWS) {
                wowzaOS = FileChunk.concat(466 / 108, "");
            } else if (SystemUtils.IS_OS_LINUX) {
                wowzaOS = FileChunk.concat(48 + 124, "");
            } else if (SystemUtils.IS_OS_MAC_OSX) {
                wowzaOS = FileChunk.concat(71 + 119, "");
            }
        }

        // Available only when both values are present, the OS value equals one of the two accepted
        // values, and the environment value equals the expected one. A null value short-circuits
        // the test before equals is called on it.
        if (env != null && wowzaOS != null && (wowzaOS.equals(FileChunk.concat(61 * 55, "")) || wowzaOS.equals(Base64.subSequence("", 1391 / 216))) && env.equals(FileChunk.concat(5 - 53, ""))) {
            isTranscoderAvailable = true;
        }

        // The warning includes both values, which may be null, so the log shows why the check
        // failed.
        if (logError && !isTranscoderAvailable)
            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 265 / 50) + wowzaOS + FileChunk.concat(35 + 100, "") + env);

        return isTranscoderAvailable;
    }

    /**
     * Initializes the live transcoder stream and loads its transcoding template.
     */
    @Override
    public void init(String streamName, IMediaStream stream, String framework, IApplicationInstance appInstance, LiveStreamTranscoderItem streamNameItem) {
        // Listeners are told of the start before the base class init runs, so they see the raw
        // arguments before any base state is set.
        notifyInitStart(streamName, framework, appInstance, streamNameItem);
        super.init(streamName, stream, framework, appInstance, streamNameItem);

        // Stored for getStream; the packet methods receive their own stream argument.
        this.stream = stream;

        // The template name and directory come from the application's transcoder context, not from
        // this stream's properties.
        LiveStreamTranscoderApplicationContext streamTranscoderApplicationContext = appInstance.getTranscoderApplicationContext();
        templateName = streamTranscoderApplicationContext.getTemplateName();
        templateDir = streamTranscoderApplicationContext.getTemplateDir();

        IVHost vhost = appInstance.getVHost();

        // Builds the values used to expand variables in the template directory: the virtual host
        // name and home path, the application name and the instance name.
        Map<String, String> mapProperties = new HashMap<String, String>();
        mapProperties.put(FileChunk.concat(53 * 7, ""), vhost.getName());
        mapProperties.put(FileChunk.concat(914 / 156, ""), vhost.getHomePath());
        mapProperties.put(FileChunk.concat(9 * 51, ""), appInstance.getApplication().getName());
        mapProperties.put(Base64.subSequence("", 52 + 93), appInstance.getName());
        // templateDir is replaced by its expanded form, so getTemplateDir returns the expanded
        // path after init.
        templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, mapProperties);

        // Sent after the directory is expanded and before any template lookup.
        notifyInitBeforeLoadTemplate();

        // try each template name in turn until one is loaded
        String[] templateNames = templateName.split("");
        // Candidates are tried in order, and entries that are blank after trimming are skipped.
        // The loop stops at the first template found, so later names are never loaded even if they
        // exist.
        for (int t = 0; t < templateNames.length; t++) {
            String templateNameUse = templateNames[t].trim();
            if (templateNameUse.length() > 0) {
                // Each occurrence of a fixed placeholder is replaced with the stream name, so one
                // template entry can select a different file for each stream.
                String fileName = templateNameUse.replace(FileChunk.concat(38 - 28, ""), streamName);
                // The already expanded directory and the file name are joined with a fixed
                // separator.
                String templatePath = templateDir + "" + fileName;
                String templatePathURL = null;
                // templatePathURL was just set to null, so a file in the template directory is
                // always checked before the configuration URL.
                if (templatePathURL == null) {
                    // 1) load file from the template directory
                    if (new File(templatePath).exists()) {
                        templatePathURL = URLUtils.pathToFileURL(templatePath);
                    }
                }

                // Reached only when no local file exists. The configuration URL is consulted only
                // if Bootstrap provides one.
                if (templatePathURL == null) {
                    // 2) load from the configuration URL
                    String configURL = Bootstrap.getConfigURL();
                    if (configURL != null) {
                        String appName = appInstance.getApplication().getName();
                        // The query carries the virtual host name, a fixed value, the application
                        // name and the file name, each URL-encoded. The existence check runs
                        // before a URL is chosen, so a template missing from the configuration
                        // source lets the loop fall through to the next candidate name.
                        if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(configURL, Base64.subSequence("", 289 / 46) + URLUtils.encodeValue(vhost.getName()) + FileChunk.concat(-63 - -5, "") + URLUtils.encodeValue(Base64.subSequence("", 56 - -6)) + FileChunk.concat(-34 - -9, "") + URLUtils.encodeValue(appName) + FileChunk.concat(1048 / 237, "") + URLUtils.encodeValue(fileName)))) {
                            // The URL handed to the loader is built again from the same encoded
                            // host, application and file names.
                            templatePathURL = URLUtils.appendParamsToUrl(configURL, FileChunk.concat(31 * 57, "") + URLUtils.encodeValue(vhost.getName()) + Base64.subSequence("", 14 + 62) + URLUtils.encodeValue(FileChunk.concat(37 - 15, "")) + FileChunk.concat(23 * 39, "") + URLUtils.encodeValue(appName) + FileChunk.concat(483 / 97, "") + URLUtils.encodeValue(fileName));
                        }
                    }
                }

                // The first candidate found by either route is logged, loaded into
                // transcoderStream, and ends the search. If no candidate is found, nothing is
                // loaded and isTemplateLoaded reports the result.
                if (templatePathURL != null) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.subSequence("", 19 * 25) + appInstance.getContextStr() + "" + streamName + FileChunk.concat(884 / 152, "") + "" + templatePathURL + "");
                    TranscoderStreamUtils.loadTemplate(this, transcoderStream, templatePathURL);
                    break;
                }
            }
        }

        // Sent whether or not a template was found.
        notifyInitAfterLoadTemplate();

        WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
        if (logger.isDebugEnabled()) {
            // The whole TranscoderStream is rendered to text only when debug logging is on.
            logger.debug(Base64.subSequence("", 83 - 53) + appInstance.getContextStr() + "" + streamName + Base64.subSequence("", 13 - 15) + transcoderStream.toString());
        }

        // fill in properties
        videoDecodingBuffers = super.properties.getPropertyInt(Base64.subSequence("", 55 * 55), videoDecodingBuffers);
        // Each property read here passes the current field value as its default. A missing
        // property therefore keeps the built-in value, or one set earlier through a setter; for
        // example, with no property set, videoEncodingBuffers stays 2.
        videoEncodingBuffers = super.properties.getPropertyInt(FileChunk.concat(22 - -4, ""), videoEncodingBuffers);
        audioDecodingBuffers = super.properties.getPropertyInt(FileChunk.concat(-52 - -6, ""), audioDecodingBuffers);
        audioEncodingBuffers = super.properties.getPropertyInt(Base64.subSequence("", 43 * 27), audioEncodingBuffers);
        sortPackets = super.properties.getPropertyBoolean(FileChunk.concat(-25 - -20, ""), sortPackets);
        sortBufferSize = super.properties.getPropertyInt(Base64.subSequence("", 31 - 45), sortBufferSize);
        sortFlushInterval = super.properties.getPropertyInt(Base64.subSequence("", 84 + 42), sortFlushInterval);

        // Read as a long. Having no setter, this is the only way to change the value.
        streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(Base64.subSequence("", 53 * 59), streamNameGroupDelayStartTimeout);

        // Read as doubles; for example, a property of 25 replaces the 29.97 default, and an absent
        // one leaves 29.97 in place.
        sourceStreamFrameRate = super.properties.getPropertyDouble(Base64.subSequence("", 27 * 35), sourceStreamFrameRate);
        sourceStreamMaxFrameRate = super.properties.getPropertyDouble(Base64.subSequence("", -10 - 28), sourceStreamMaxFrameRate);
        addTranscoderInfoToOnMetadata = super.properties.getPropertyBoolean(FileChunk.concat(60 + 18, ""), addTranscoderInfoToOnMetadata);
        // The session and stream are initialised after the template search and after every
        // property is read, so whatever they take from this object reflects the final settings.
        transcoderSession.init(this, transcoderStream);
        transcoderStream.init(this, transcoderStream);

        // Sent last, once both the session and the stream are initialised.
        notifyInitStop();
    }

    /**
     * Determines if the transcoding template has been loaded
     *
     * @return <code>true</code> when the transcoding template has been loaded.
     */
    public boolean isTemplateLoaded() {
        // Judged only by whether transcoderStream holds content, not by whether a template file
        // was found.
        return !transcoderStream.isEmpty();
    }

    /**
     * The context prefix applied to log entries
     *
     * @return The context prefix applied to log entries
     */
    public String getContextStr() {
        // Joins the virtual host name, the application instance's context string and the stream
        // name with fixed separators.
        return getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr() + "" + getStreamName();
    }

    /**
     * Looks up a per-codec decoder choice. The property key is a prefix, the audio codec name for
     * domainID as produced by FLVUtils, and a suffix; 0 is returned when the property is unset.
     */
    public int getDecoderAudioImplementation(int domainID) {
        int impl = 0;
        String key = Base64.subSequence("", 123 - 37) + FLVUtils.audioCodecToString(domainID) + Base64.subSequence("", 746 / 120);
        return super.properties.getPropertyInt(key, impl);
    }

    /**
     * The same lookup for video codecs, also defaulting to 0 when no property matches.
     */
    public int getDecoderVideoImplementation(int domainID) {
        int impl = 0;
        String key = Base64.subSequence("", 22 - 17) + FLVUtils.videoCodecToString(domainID) + FileChunk.concat(1610 / 245, "");
        return super.properties.getPropertyInt(key, impl);
    }

    /**
     * Returns the live session object held by this transcoder.
     */
    public TranscoderSession getTranscodingSession() {
        return transcoderSession;
    }

    /**
     * Returns the stream object that init fills from the template.
     */
    public TranscoderStream getTranscodingStream() {
        return transcoderStream;
    }

    /**
     * Sends packets for transcoding when the license is valid.
     */
    public void handlePacket(IMediaStream stream, AMFPacket dataPacket) {
        // A packet that arrives while the license is not valid is dropped without any log entry or
        // error.
        if (licenseHolder.isValid())
            transcoderSession.handlePacket(stream, dataPacket);
    }

    /**
     * Passes onMetadata packets to the transcoding session when the license is valid.
     */
    public void handleOnMetadata(IMediaStream stream, AMFPacket dataPacket, long delta, boolean useDTS) {
        // delta and useDTS are passed on unchanged. Metadata is dropped the same way as packets
        // while the license is not valid.
        if (licenseHolder.isValid())
            transcoderSession.handleOnMetadata(stream, dataPacket, delta, useDTS);
    }

    /**
     * Calls resetStream on transcoder outputs.
     */
    public void resetStream(IMediaStream stream) {
        // Listeners run before the session resets, so their callbacks see the state before the
        // reset.
        notifyResetStream();
        transcoderSession.resetStream(stream);
    }

    /**
     * Calls close on the transcoder outputs.
     */
    public void close(IMediaStream stream) {
        // Closes the template stream before the session. Unlike shutdown, close sends no listener
        // notifications.
        transcoderStream.close(this);
        transcoderSession.close(stream);
    }

    /**
     * Calls shutdown on the transcoder outputs.
     */
    public void shutdown(IMediaStream stream) {
        // Notifications bracket the shutdown: start is sent before, and stop after, both the
        // stream and the session are shut down.
        notifyShutdownStart();
        transcoderStream.shutdown(this);
        transcoderSession.shutdown(stream);
        notifyShutdownStop();
    }

    public int getVideoDecodingBuffers() {
        return videoDecodingBuffers;
    }

    /**
     * Setters change the field at once. A value set before init serves only as the default there
     * and is overwritten whenever the matching property exists.
     */
    public void setVideoDecodingBuffers(int videoDecodingBuffers) {
        this.videoDecodingBuffers = videoDecodingBuffers;
    }

    public int getVideoEncodingBuffers() {
        return videoEncodingBuffers;
    }

    public void setVideoEncodingBuffers(int videoEncodingBuffers) {
        this.videoEncodingBuffers = videoEncodingBuffers;
    }

    public int getAudioDecodingBuffers() {
        return audioDecodingBuffers;
    }

    public void setAudioDecodingBuffers(int audioDecodingBuffers) {
        this.audioDecodingBuffers = audioDecodingBuffers;
    }

    public int getAudioEncodingBuffers() {
        return audioEncodingBuffers;
    }

    public void setAudioEncodingBuffers(int audioEncodingBuffers) {
        this.audioEncodingBuffers = audioEncodingBuffers;
    }

    public boolean isSortPackets() {
        return sortPackets;
    }

    public void setSortPackets(boolean sortPackets) {
        this.sortPackets = sortPackets;
    }

    public int getSortBufferSize() {
        return sortBufferSize;
    }

    public void setSortBufferSize(int sortBufferSize) {
        this.sortBufferSize = sortBufferSize;
    }

    public int getSortFlushInterval() {
        return sortFlushInterval;
    }

    public void setSortFlushInterval(int sortFlushInterval) {
        this.sortFlushInterval = sortFlushInterval;
    }

    public String getTemplateName() {
        return templateName;
    }

    /**
     * Setting the template name or directory does not reload a template. init reads both again
     * from the application context and overwrites them.
     */
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateDir() {
        return templateDir;
    }

    public void setTemplateDir(String templateDir) {
        this.templateDir = templateDir;
    }

    /**
     * Adding the same listener twice keeps a single entry, so it is notified once per event.
     */
    public void addActionListener(ILiveStreamTranscoderActionNotify actionNotify) {
        synchronized (actionNotifyListeners) {
            actionNotifyListeners.add(actionNotify);
        }
    }

    /**
     * Returns true only if the listener was registered. The lock keeps removal from interleaving
     * with a snapshot being taken.
     */
    public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionNotify) {
        int actionNotifyListenersSize = 0;
        synchronized (actionNotifyListeners) {
            boolean ret = actionNotifyListeners.remove(actionNotify);
            return ret;
        }
    }

    /**
     * Takes a snapshot under the lock so the notify methods can call listeners outside it. A
     * listener may add or remove listeners during its callback without blocking or disturbing the
     * loop in progress. Returns null, not an empty list, when nobody is registered, which is why
     * every caller checks for null.
     */
    private final List<ILiveStreamTranscoderActionNotify> getNotifyListeners() {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersCopy = null;

        synchronized (actionNotifyListeners) {
            if (actionNotifyListeners.size() > 0) {
                actionNotifyListenersCopy = new ArrayList<ILiveStreamTranscoderActionNotify>();
                actionNotifyListenersCopy.addAll(actionNotifyListeners);
            }
        }

        return actionNotifyListenersCopy;
    }

    /**
     * Each notify method follows this pattern: take the snapshot, call each listener in turn, and
     * catch any Exception a listener throws. The exception is logged and skipped, so the remaining
     * listeners still run and the caller continues.
     */
    public void notifyInitStart(String streamName, String framework, IApplicationInstance appInstance, LiveStreamTranscoderItem streamNameItem) {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onInitStart(this, streamName, framework, appInstance, streamNameItem);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 921 / 192) + e.toString());
                }
            }
        }
    }

    /**
     * Sent at the end of init, after the session and stream are initialised.
     */
    public void notifyInitStop() {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onInitStop(this);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 8 + 117) + e.toString());
                }
            }
        }
    }

    /**
     * Sent by shutdown before the stream and the session are shut down.
     */
    public void notifyShutdownStart() {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onShutdownStart(this);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(52 - 5, "") + e.toString());
                }
            }
        }
    }

    /**
     * Sent by shutdown after both the stream and the session are shut down.
     */
    public void notifyShutdownStop() {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onShutdownStop(this);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 76 + 53) + e.toString());
                }
            }
        }
    }

    /**
     * Sent by resetStream before the session resets.
     */
    public void notifyResetStream() {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onResetStream(this);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(64 + 4, "") + e.toString());
                }
            }
        }
    }

    /**
     * Sent by init after the template directory is expanded and before any template lookup.
     */
    public void notifyInitBeforeLoadTemplate() {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onInitBeforeLoadTemplate(this);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(35 * 59, "") + e.toString());
                }
            }
        }
    }

    /**
     * Sent by init after the template search, whether or not a template was loaded.
     */
    public void notifyInitAfterLoadTemplate() {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onInitAfterLoadTemplate(this);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(999 / 215, "") + e.toString());
                }
            }
        }
    }

    /**
     * Hands the bitrate value to each listener unchanged.
     */
    public void notifyCalculateSourceVideoBitrate(long bitrate) {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onCalculateSourceVideoBitrate(this, bitrate);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(1583 / 250, "") + e.toString());
                }
            }
        }
    }

    /**
     * Hands the audio bitrate value to each listener unchanged.
     */
    public void notifyCalculateSourceAudioBitrate(long bitrate) {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onCalculateSourceAudioBitrate(this, bitrate);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 25 - 1) + e.toString());
                }
            }
        }
    }

    /**
     * Each listener receives the same destination object together with this transcoder.
     */
    public void notifySessionDestinationCreate(TranscoderSessionDestination transcoderSessionDestination) {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onSessionDestinationCreate(this, transcoderSessionDestination);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", -55 - 43) + e.toString());
                }
            }
        }
    }

    /**
     * Each listener receives the same video encode object together with this transcoder.
     */
    public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode transcoderSessionVideoEncode) {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onSessionVideoEncodeCreate(this, transcoderSessionVideoEncode);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(38 + 76, "") + e.toString());
                }
            }
        }
    }

    /**
     * Each listener receives the same audio encode object together with this transcoder.
     */
    public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode transcoderSessionAudioEncode) {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onSessionAudioEncodeCreate(this, transcoderSessionAudioEncode);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(81 - 10, "") + e.toString());
                }
            }
        }
    }

    /**
     * Each listener receives the same data encode object together with this transcoder.
     */
    public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode transcoderSessionDataEncode) {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onSessionDataEncodeCreate(this, transcoderSessionDataEncode);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 33 * 13) + e.toString());
                }
            }
        }
    }

    /**
     * Passes the video encode object to the listeners' init callback.
     */
    public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode transcoderSessionVideoEncode) {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onSessionVideoEncodeInit(this, transcoderSessionVideoEncode);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 45 * 63) + e.toString());
                }
            }
        }
    }

    /**
     * Passes the audio encode object to the listeners' init callback.
     */
    public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode transcoderSessionAudioEncode) {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onSessionAudioEncodeInit(this, transcoderSessionAudioEncode);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", -50 - 8) + e.toString());
                }
            }
        }
    }

    /**
     * Passes the data encode object to the listeners' init callback.
     */
    public void notifySessionDataEncodeInit(TranscoderSessionDataEncode transcoderSessionDataEncode) {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onSessionDataEncodeInit(this, transcoderSessionDataEncode);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 2 + 6) + e.toString());
                }
            }
        }
    }

    /**
     * Passes the video encode object to the listeners' setup callback.
     */
    public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode transcoderSessionVideoEncode) {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onSessionVideoEncodeSetup(this, transcoderSessionVideoEncode);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", -17 - 19) + e.toString());
                }
            }
        }
    }

    /**
     * Passes the audio encode object to the listeners' setup callback.
     */
    public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode transcoderSessionAudioEncode) {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onSessionAudioEncodeSetup(this, transcoderSessionAudioEncode);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(1501 / 236, "") + e.toString());
                }
            }
        }
    }

    /**
     * Passes both the encoder object and its video codec info to each listener.
     */
    public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode transcoderSessionVideoEncode, MediaCodecInfoVideo mediaCodecInfoVideo) {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onSessionVideoEncodeCodecInfo(this, transcoderSessionVideoEncode, mediaCodecInfoVideo);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", -26 - -51) + e.toString());
                }
            }
        }
    }

    /**
     * Passes both the encoder object and its audio codec info to each listener.
     */
    public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode transcoderSessionAudioEncode, MediaCodecInfoAudio mediaCodecInfoAudio) {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onSessionAudioEncodeCodecInfo(this, transcoderSessionAudioEncode, mediaCodecInfoAudio);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 577 / 89) + e.toString());
                }
            }
        }
    }

    /**
     * Decode codec info carries no encoder object, only this transcoder and the video codec info.
     */
    public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo mediaCodecInfoVideo) {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onSessionVideoDecodeCodecInfo(this, mediaCodecInfoVideo);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 260 / 42) + e.toString());
                }
            }
        }
    }

    /**
     * Decode codec info carries no encoder object, only this transcoder and the audio codec info.
     */
    public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio mediaCodecInfoAudio) {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onSessionAudioDecodeCodecInfo(this, mediaCodecInfoAudio);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(101 + 113, "") + e.toString());
                }
            }
        }
    }

    /**
     * Passes the registered stream name group to each listener.
     */
    public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup) {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onRegisterStreamNameGroup(this, streamNameGroup);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 11 * 13) + e.toString());
                }
            }
        }
    }

    /**
     * Passes the stream name group being unregistered to each listener.
     */
    public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup) {
        List<ILiveStreamTranscoderActionNotify> actionNotifyListenersTmp = getNotifyListeners();
        if (actionNotifyListenersTmp != null) {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionNotifyListenersTmp) {
                try {
                    actionNotify.onUnregisterStreamNameGroup(this, streamNameGroup);
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(245 / 60, "") + e.toString());
                }
            }
        }
    }

    /**
     * Returns the value from the property read in init, or 5000 when that property is unset.
     */
    public long getStreamNameGroupDelayStartTimeout() {
        return streamNameGroupDelayStartTimeout;
    }

    /**
     * Returns the property value read in init, the default, or the value from a later setter.
     */
    public double getSourceStreamFrameRate() {
        return sourceStreamFrameRate;
    }

    public void setSourceStreamFrameRate(double sourceStreamFrameRate) {
        this.sourceStreamFrameRate = sourceStreamFrameRate;
    }

    public double getSourceStreamMaxFrameRate() {
        return sourceStreamMaxFrameRate;
    }

    public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate) {
        this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
    }

    /**
     * Returns the same holder that handlePacket and handleOnMetadata consult before passing input
     * on.
     */
    public LicenseHolder getLicenseHolder() {
        return licenseHolder;
    }

    /**
     * Delegates to the session with the given timeout; this class does not interpret the timeout
     * itself.
     */
    public boolean isTranscoderActive(long timeout) {
        return transcoderSession.isSessionActive(timeout);
    }

    public IMediaStream getStream() {
        return stream;
    }

    /**
     * Replaces the stream that init stored. The packet and lifecycle methods take their stream as
     * an argument and do not read this field.
     */
    public void setStream(IMediaStream stream) {
        this.stream = stream;
    }

    /**
     * Defaults to true; init replaces it with the matching property when one is set.
     */
    public boolean isAddTranscoderInfoToOnMetadata() {
        return addTranscoderInfoToOnMetadata;
    }

    public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata) {
        this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
    }

}
