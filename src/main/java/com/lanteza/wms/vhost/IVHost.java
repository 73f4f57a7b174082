/*
 * Declares the contract for one virtual host. It defines shared integer and byte codes for license
 * counters, per-protocol counters, codecs, file formats and content types. Its methods manage
 * clients, applications, thread pools, host ports, timeouts, streaming subsystems, DVR lists and
 * startup streams. It holds only constants and abstract methods, so all behaviour comes from
 * implementing classes. ThreadPool takes an IVHost and passes it to each VHostWorkerThread it
 * builds, and the three pool getters here carry the same NoMBean marker that ThreadPool puts on
 * its control methods.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost
{
	public static final String VHOST_DEFAULT = "_defaultVHost_";
	/**
	 * License counter indexes run densely from 0 to 19, so an array of length LICENSECOUNTER_TOTAL
	 * holds one slot per counter; a new counter needs the next free index and TOTAL raised by one.
	 */
	public static final int LICENSECOUNTER_PUBLISHER = 0;
	public static final int LICENSECOUNTER_TRANSCODE_DECODE = 1;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODE = 2;
	public static final int LICENSECOUNTER_NDVR = 3;
	public static final int LICENSECOUNTER_DRM_EZDRM_LIVE = 4;
	public static final int LICENSECOUNTER_DRM_EZDRM_VOD = 5;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_LIVE = 6;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_VOD = 7;
	public static final int LICENSECOUNTER_PUBLISHERTRANSCODER = 8;
	public static final int LICENSECOUNTER_DRM_BUYDRM_LIVE = 9;
	public static final int LICENSECOUNTER_DRM_BUYDRM_VOD = 10;
	public static final int LICENSECOUNTER_TRANSCODE_DECODEPOLLING = 11;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODEPOLLING = 12;
	public static final int LICENSECOUNTER_TRANSCODE_STREAMNAMES = 13;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIO = 14;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTVIDEO = 15;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIOVIDEO = 16;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIO = 17;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTVIDEO = 18;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIOVIDEO = 19;
	/**
	 * This is the number of license counter indexes above (0 through 19 gives 20) and is not
	 * itself a counter.
	 */
	public static final int LICENSECOUNTER_TOTAL = 20;

	/**
	 * Protocol counter indexes are dense from 0, so COUNTER_TOTAL is both the count and the first
	 * out-of-range index.
	 */
	public static final int COUNTER_RTMP = 0;
	public static final int COUNTER_RTP = 1;
	public static final int COUNTER_HTTPCUPERTINO = 2;
	public static final int COUNTER_HTTPSMOOTH = 3;
	public static final int COUNTER_HTTPSANJOSE = 4;
	public static final int COUNTER_HTTPWEBM = 5;
	public static final int COUNTER_HTTPMPEGDASH = 6;
	public static final int COUNTER_HTTPDVRCHUNKS = 7;
	public static final int COUNTER_TOTAL = 8;	// must always be last

	/**
	 * Video codec ids use -1 for unknown and leave 0 and 1 unassigned, so a lookup must not assume
	 * every value in range has a name.
	 */
	public static final int CODEC_VIDEO_UNKNOWN = -1;
	public static final int CODEC_VIDEO_SPARK = 2;
	public static final int CODEC_VIDEO_SCREEN = 3;
	public static final int CODEC_VIDEO_VP6 = 4;
	public static final int CODEC_VIDEO_VP6A = 5;
	public static final int CODEC_VIDEO_SCREEN2 = 6;
	public static final int CODEC_VIDEO_H264 = 7;
	public static final int CODEC_VIDEO_VP8 = 8;
	public static final int CODEC_VIDEO_H263 = 9;
	public static final int CODEC_VIDEO_MPEG4 = 10;
	public static final int CODEC_VIDEO_MPEG2 = 11;

	/**
	 * Audio codec ids use -1 for unknown; 12 to 14 are unassigned and MP3_8 sits apart at 15.
	 */
	public static final int CODEC_AUDIO_UNKNOWN                 = -1;
	public static final int CODEC_AUDIO_PCM_BE                  = 0;                //flv/raw on bigend platforms
	public static final int CODEC_AUDIO_PCM_SWF                 = 1;                //flv/raw for SWF format
	public static final int CODEC_AUDIO_MP3                     = 2;
	public static final int CODEC_AUDIO_PCM_LE                  = 3;                //flv/raw on littleend platforms
	public static final int CODEC_AUDIO_NELLYMOSER_16MONO       = 4;                //flv/nellymoser, 16kHz mono
	public static final int CODEC_AUDIO_NELLYMOSER_8MONO        = 5;                //flv/nellymoser, 8kHz mono
	public static final int CODEC_AUDIO_NELLYMOSER              = 6;                //flv/nellymoser
	public static final int CODEC_AUDIO_G711_ALAW               = 7;                //G.711 A-law PCM
	public static final int CODEC_AUDIO_G711_MULAW              = 8;                //G.711 mu-law PCM
	public static final int CODEC_AUDIO_RESERVED                = 9;                //Reserved
	/**
	 * This has the same value as CODEC_AUDIO_RESERVED, so a codec value of 9 cannot tell the two
	 * names apart, and a switch cannot list both as separate cases.
	 */
	public static final int CODEC_AUDIO_VORBIS                  = 9;
	public static final int CODEC_AUDIO_AAC                     = 10;
	public static final int CODEC_AUDIO_SPEEX                   = 11;

	public static final int CODEC_AUDIO_MP3_8                   = 15;

	/**
	 * Stream-level codec ids are a separate numbering from the audio and video ids, so 0 here does
	 * not mean CODEC_AUDIO_PCM_BE.
	 */
	public static final int CODEC_STREAM_UNKNOWN = -1;
	public static final int CODEC_STREAM_MP2T = 0;

	/**
	 * File format ids start at 1, leaving 0 unused, with -1 for an unknown format.
	 */
	public static final int FILEFORMAT_UNKNOWN = -1;
	public static final int FILEFORMAT_FLV = 1;
	public static final int FILEFORMAT_MP4 = 2;
	
	/**
	 * These are one-byte content type codes. The 0-suffixed names repeat the values of the
	 * unsuffixed ones (DATA and DATA0 are both 0x12, FUNCTION and FUNCTION0 both 0x14), so either
	 * name matches the same byte.
	 */
	public static final byte CONTENTTYPE_UKNOWN = (byte) 0;
	public static final byte CONTENTTYPE_SETCHUNKSIZE = (byte) 0x01;
	public static final byte CONTENTTYPE_WATCHDOG = (byte) 0x03;
	public static final byte CONTENTTYPE_BUFFERSIZE = (byte) 0x04;
	public static final byte CONTENTTYPE_ACKBANDWIDTH = (byte) 0x05;
	public static final byte CONTENTTYPE_SETBANDWIDTH = (byte) 0x06;
	public static final byte CONTENTTYPE_AUDIO = (byte) 0x08;
	public static final byte CONTENTTYPE_VIDEO = (byte) 0x09;
	public static final byte CONTENTTYPE_DATA = (byte) 0x12;
	public static final byte CONTENTTYPE_DATA0 = (byte) 0x12;
	public static final byte CONTENTTYPE_DATA3 = (byte) 0x0F;
	public static final byte CONTENTTYPE_SHAREDOBJECTS = (byte) 0x13;
	public static final byte CONTENTTYPE_SHAREDOBJECTS0 = (byte) 0x13;
	public static final byte CONTENTTYPE_SHAREDOBJECTS3 = (byte) 0x10;
	public static final byte CONTENTTYPE_FUNCTION = (byte) 0x14;
	public static final byte CONTENTTYPE_FUNCTION0 = (byte) 0x14;
	public static final byte CONTENTTYPE_MEDIACHUNK = (byte) 0x16;
	public static final byte CONTENTTYPE_FUNCTION3 = (byte) 0x11;
	public static final byte CONTENTTYPE_PLAYCALLBACK = (byte) 0x7F;
	
	public static final String ACCEPTORS_ACCEPTOR = "acceptor";
	public static final String ACCEPTORS_HANDLERADAPTER = "handlerAdapter";
	
	/**
	 * init takes a name string and shutdown takes no argument; isShuttingDown, setShuttingDown and
	 * isSuspended further down expose boolean state around that lifecycle.
	 */
	public void init(String appName);
	public void shutdown();
	public StreamList getStreamTypes();
	public String getProperty(String key);
	public int getClientTimeout();
	public int getNextNetConnectionId();
	/**
	 * Clients are looked up by an int id, and the second overload adds a createClasses flag;
	 * removeClient and killClient take the same kind of id.
	 */
	public IClient getClient(int clientId);
	public IClient getClient(int clientId, boolean createClasses);
	public void removeClient(int clientId);
	public void killClient(int clientId);
	public void killRTSPSession(String sessionId);
	public IApplication getApplication(String applicationName);
	public boolean isApplicationLoaded(String applicationName);
	public String getHomePath();
	public WMSProperties getProperties();
	/**
	 * Each of the three pool sizes has an int getter and setter pair, beside the three ThreadPool
	 * getters below.
	 */
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int corePoolSize);
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int corePoolSize);
	public int getFileIOPoolSize();
	public void setFileIOPoolSize(int corePoolSize);
	public void setClientTimeout(int clientTimeout);
	public HostPortList getHostPortsList();

	@NoMBean
	public ThreadPool getThreadPool();
	
	@NoMBean
	public ThreadPool getTransportThreadPool();
	
	@NoMBean
	public ThreadPool getHandlerThreadPool();
	
	public String getName();
	public void setAdminInterfaceHostPort(HostPort adminHostPort);
	public int getClientCount();
	public int getNetConnectionProcessorCount();
	public void setNetConnectionProcessorCount(int value);
	public void addApplicationListener(IApplicationNotify listener);
	public void removeApplicationListener(IApplicationNotify listener);
	public void addAcceptorListener(IAcceptorNotify listener);
	public void removeAcceptorListener(IAcceptorNotify listener);
    public IOScheduler getIOScheduler();
	public IOPerformanceCounter getIoPerformanceCounter();
	/**
	 * Both counter getters are overloaded with an int counterType next to a no-argument form. The
	 * int form of getConnectionCounter returns the narrower ConnectionCounterSimple type.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int counterType);
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int counterType);
	/**
	 * The start date and running time come back as strings, while getTimeRunningSeconds gives the
	 * running time as a double.
	 */
	public String getDateStarted();
	public String getTimeRunning();
    public double getTimeRunningSeconds();
	public int getConnectionLimit();
	public MediaReaderList getMediaReaders();
	public MediaWriterList getMediaWriters();
	public Map getMp3TagMap();
	public void updateLoggingDuration();
	public int getApplicationTimeout();
	public void setApplicationTimeout(int applicationTimeout);
	public int getPingTimeout();
	public void setPingTimeout(int pingTimeout);
	public int getValidationFrequency();
	public void setValidationFrequency(int validationFrequency);
	public int getMaximumPendingWriteBytes();
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);
	public int getMaximumPendingReadBytes();
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes);
	public int getMaximumSetBufferTime();
	public void setMaximumSetBufferTime(int maximumSetBufferTime);
	/**
	 * This hands out a shared read-write lock rather than wrapping locked operations, so callers
	 * must acquire and release it in matching pairs themselves.
	 */
	public WMSReadWriteLock getApplicationLock();
	public int getClientIdleFrequency();
	public void setClientIdleFrequency(int clientIdleFrequency);
	public int getRTPIdleFrequency();
	public void setRTPIdleFrequency(int rtpIdleFrequency);
	public int getNetConnectionIdleFrequency();
	public void setNetConnectionIdleFrequency(int connectionIdleFrequency);
	public int getIdleCheckFrequency();
	public void setIdleCheckFrequency(int idleCheckFrequency);
	public int getIdleWorkerCount();
	public void setIdleWorkerCount(int idleWorkerCount);
	public int getKeepAliveTimeout();
	public void setKeepAliveTimeout(int keepAliveTimeout);
	/**
	 * Idle worker, application and acceptor listeners each come as an add and remove pair taking
	 * the same listener object.
	 */
	public void addIdleWorkerListener(IIdleWorkerNotify notify);
	public void removeIdleWorkerListener(IIdleWorkerNotify notify);
	public HostPortConfig getNetConnectionHostPortConfig();
	public MediaCasterSettings getMediaCasterSettings();
	public MediaCasterList getMediaCasterList();
	public List getApplicationNames();
	public List getApplicationFolderNames();
	public boolean applicationExists(String appName);
	public RTPContext getRTPContext();
	public HTTPStreamerContext getHTTPStreamerContext();
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();
	public AuthenticationList getAuthenticationList();
	public int getIdleMinimumWaitTime();
	public void setIdleMinimumWaitTime(int idleMinimumWaitTime);
	public IdleWorkersUtil getIdleWorkers();
	public boolean isShuttingDown();
	public void setShuttingDown(boolean value);
	public void reparentClient(IClient client);
	public Properties getDynamicLogProperties();
	public void setDynamicLogProperties(Properties value);
	public void shutdownApplication(String appName);
	public void unbindAllHostPorts();
	public void suspendAllHostPorts();
	public void closeHostPort(HostPort hostPort, boolean bCloseListeningSocket);
	public boolean isSuspended();
	/**
	 * touch and start each come in a one-argument form and a form that also names an instance; all
	 * four report their outcome as a boolean.
	 */
	public boolean touchApplicationInstance(String appName);
	public boolean touchApplicationInstance(String appName, String instanceName);
	public boolean startApplicationInstance(String appName);
	public boolean startApplicationInstance(String appName, String instanceName);
	public UDPTransportManager getUDPTransportManager();
	public HTTPStreamerList getHTTPStreamerList();
	
	/**
	 * HTTP streamer adapters are stored and fetched by a string name, and
	 * getHTTPStreamerAdapterIDs returns those names as a list of strings.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterName);
	public void putHTTPStreamerAdapter(String adapterName, IHTTPStreamerAdapter adapter);
	public List<String> getHTTPStreamerAdapterIDs();
	
	public LiveStreamPacketizerList getLiveStreamPacketizerList();
	public LiveStreamTranscoderList getLiveStreamTranscoderList();
	
	/**
	 * Startup streams are StartupStream beans, each holding an application name, a media caster
	 * type and a stream name. addStartupStream adds one, and the start and stop methods act on the
	 * whole set, beside the boolean exposed by isStartStarupStreams and setStartStarupStreams.
	 */
	public List<StartupStream> getStartupStreams();
	public void addStartupStream(StartupStream startupStream);
	public boolean isStartStarupStreams();
	public void setStartStarupStreams(boolean isStartStarupStreams);
	public void startStartupStreams();
	public void stopStartupStreams();
	
	/**
	 * Creating and removing an application both report their outcome as a boolean.
	 */
	public boolean createApplication(String appName,String appType, String appDescription);
	public boolean removeApplication(String appName);
	/**
	 * Config text is read from a named file as a string, and XML text is written back under a file
	 * name with a boolean result.
	 */
	public String readVHostConfig(String filename);
	public boolean writeVHostConfig(String filename, String xmlData);

	public DvrRecorderList getDvrRecorderList();
	public DvrStoreList getDvrStoreList();

	/**
	 * Maps a play type string to an int content type.
	 */
	public int getMediaReaderContentType(String playType);
	/**
	 * Nothing is returned: the caller passes in a boolean array and the results are written into
	 * it, so the array must already be allocated.
	 */
	public void getProtocolUsage(boolean[] protocolUsage);
}
