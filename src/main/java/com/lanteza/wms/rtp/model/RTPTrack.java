/*
 * Holds one media track of an RTP/RTSP stream: its SDP-style attributes, decoded codec
 * configuration, local and remote port numbers, and the UDP ports or interleaved channels it uses
 * to move packets. Attributes go in through addTrackInfo and are turned into codec config, host,
 * TTL and address count by extractCodecConfigFromTrackInfo. During an RTSP exchange, announce
 * picks a depacketizer name, setup parses the client transport and prepares the depacketizer or
 * output mode, and record or play binds the ports. Incoming packets reach the depacketizer through
 * the two inner handlers, and outgoing ones leave through sendRTPMessage and sendRCTPMessage. Most
 * state is guarded by the owning stream's lock, so setStream must be called before most accessors.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class defines the track objects used in an RTP/RTSP stream.
 */
public class RTPTrack {

    /* streaminfo constants */
    public static final String STREAMINFO_SAMPLETYPE = "sample-type";
    public static final String STREAMINFO_TIMESCALE = "timescale";
    public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
    public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
    public static final String STREAMINFO_CLIPRECT = "cliprect";
    public static final String STREAMINFO_CONFIG = "config";
    public static final String STREAMINFO_CONFIGURATION = "configuration";
    public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
    public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
    public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
    public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
    public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
    public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
    public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
    public static final String STREAMINFO_SIZELENGTH = "sizelength";
    public static final String STREAMINFO_INDEXLENGTH = "indexlength";
    public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
    public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
    public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
    public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
    public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";

    /**
     * Default number of samples per frame, used as the initial value of samplesPerFrame.
     */
    public static final int SAMPLES_PERFRAME = 1024;

    /**
     * 14 is the static RTP payload type for MPEG audio; 96 and 97 lie in the dynamic payload-type
     * range.
     */
    public static final int RTPMAPTYPE_MP3 = 14;
    public static final int RTPMAPTYPE_H264 = 96;
    public static final int RTPMAPTYPE_AAC = 97;

    /**
     * The constructor always replaces this initial value with its argument.
     */
    private String trackId = FileChunk.concat(764 / 130, "");
    private RTPStream stream = null;
    /**
     * Attribute map filled by addTrackInfo and read by the extraction methods; every access goes
     * through the stream lock.
     */
    private Map<String, String> trackInfos = new HashMap<String, String>();
    /**
     * Zero marks a stream-level track (see isStreamTrack); otherwise it holds an IVHost content
     * type for audio or video.
     */
    private int trackType = 0;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int displayWidth = 0;
    private int displayHeight = 0;

    /**
     * One handler each for RTP and RTCP. Both forward into this track's current dePacketizer
     * field, so replacing the depacketizer changes where later packets go.
     */
    private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
    private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);

    private IRTPDePacketizer dePacketizer = null;
    private String dePacketizerName = null;
    private int timescale = 0;
    private int channelCount = 1;
    private String sampleType = "";
    private String announceData = "";
    private boolean interleaved = false;
    private boolean interleaveAutoAllocated = false;
    /**
     * Raw codec configuration. For H.264 the sps and pps fields are derived from it in
     * setCodecConfig, or filled directly by extractCodecConfigFromTrackInfo.
     */
    private byte[] codecConfig = null;
    private byte[] sps = null;
    private List<byte[]> pps = null;

    private int samplesPerFrame = SAMPLES_PERFRAME;
    /**
     * Exposed to depacketizers; setup sets it to true only for non-interleaved publishing onto a
     * multicast bind address.
     */
    private boolean waitForFirstEnd = true;

    private String host = null;
    private String outHost = null;

    /**
     * Drawn from the shared SSRC generator in the constructor, so each new track gets the
     * generator's next value.
     */
    private long ssrc = 0;
    private int maxPacketSize = 1438;

    private int rtpMapType = -1;
    private int mMapType = -1;

    private int bitrate = -1;

    /**
     * True means the next send failure will be logged. The first failure clears it, so later
     * failures stay silent until bind sets it back to true.
     */
    private boolean rtpSendErrorReported = true;
    private boolean rtcpSendErrorReported = true;

    private RTPPort rtpPort = null;
    private RTPPort rtcpPort = null;

    /**
     * -1 means not assigned. The out numbers hold the client's ports from the transport header or,
     * when interleaved, the channel numbers. The in numbers are the local port pair taken from the
     * RTP context.
     */
    private int rtpOutPortNum = -1;
    private int rtcpOutPortNum = -1;
    private int rtpInPortNum = -1;
    private int rtcpInPortNum = -1;
    /**
     * Default TTL, replaced by a TTL from the connection data or from the transport header.
     */
    private int rtpTTL = 63;
    private int rtcpTTL = 63;
    private int rtpAddressCount = 1;
    private int rtcpAddressCount = 1;

    /**
     * Turned off when the transport gives only one port or channel, so no RTCP port is bound and
     * no RTCP channel is advertised.
     */
    private boolean rtcp = true;
    private boolean rtpWrapped = true;
    /**
     * Set in setup when the stream's configured destination matches the requested multicast mode;
     * bind then leaves the ports alone.
     */
    private boolean useDestination = false;

    private String rtspSetupUrl = null;

    /**
     * Filled lazily by getRTPOutAddress and getRTCPOutAddress, and never rebuilt once set.
     */
    private InetSocketAddress rtpOutAddress = null;
    private InetSocketAddress rtcpOutAddress = null;

    private IRTPPacketizer rtpPacketizer = null;

    /**
     * A new SSRC is taken from the singleton generator for every track that is built.
     */
    public RTPTrack(String trackId) {
        this.trackId = trackId;
        this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public RTPStream getStream() {
        return stream;
    }

    public void setStream(RTPStream stream) {
        this.stream = stream;
    }

    /**
     * The track's own value wins; when it is null, the owning stream's out host is used, so the
     * stream must already be set.
     */
    public String getOutHost() {
        return this.outHost == null ? this.stream.getOutHost() : this.outHost;
    }

    public void setOutHost(String outHost) {
        this.outHost = outHost;
    }

    /**
     * Same fallback as getOutHost. The track-level host may be set by the connection-data parsing
     * in extractCodecConfigFromTrackInfo.
     */
    public String getHost() {
        return this.host == null ? this.stream.getHost() : this.host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * These type checks lock the stream's lock, so calling them before setStream throws
     * NullPointerException.
     */
    public boolean isStreamTrack() {
        synchronized (this.stream.getStreamLock()) {
            return trackType == 0;
        }
    }

    public boolean isAudio() {
        synchronized (this.stream.getStreamLock()) {
            return trackType == IVHost.CONTENTTYPE_AUDIO;
        }
    }

    public boolean isVideo() {
        synchronized (this.stream.getStreamLock()) {
            return trackType == IVHost.CONTENTTYPE_VIDEO;
        }
    }

    public int getTrackType() {
        synchronized (this.stream.getStreamLock()) {
            return trackType;
        }
    }

    public void setTrackType(int trackType) {
        synchronized (this.stream.getStreamLock()) {
            this.trackType = trackType;
        }
    }

    /**
     * Returns a new list copied under the lock, so callers can iterate it while other threads add
     * attributes.
     */
    public List<String> getTrackInfoKeys() {
        List<String> trackInfoKeys = new ArrayList<String>();
        synchronized (this.stream.getStreamLock()) {
            trackInfoKeys.addAll(trackInfos.keySet());
        }
        return trackInfoKeys;
    }

    public void addTrackInfo(String infoKey, String infoValue) {
        synchronized (this.stream.getStreamLock()) {
            trackInfos.put(infoKey, infoValue);
        }
    }

    public String getTrackInfo(String infoKey) {
        String infoValue = null;
        synchronized (this.stream.getStreamLock()) {
            infoValue = trackInfos.get(infoKey);
        }
        return infoValue;
    }

    /**
     * Returns -1 when the RTP stream has no media stream attached yet.
     */
    public int getVideoCodecId() {
        int videoCodecId = -1;
        IMediaStream stream = this.stream.getStream();
        if (stream != null)
            videoCodecId = stream.getPublishVideoCodecId();
        return videoCodecId;
    }

    public int getAudioCodecId() {
        int audioCodecId = -1;
        IMediaStream stream = this.stream.getStream();
        if (stream != null)
            audioCodecId = stream.getPublishAudioCodecId();
        return audioCodecId;
    }

    /**
     * Parses the stored codec config with the media stream's video codec id and copies all four
     * dimensions under the stream lock. The getters call it while already holding that lock, which
     * works because Java monitors are reentrant. Nothing changes for non-video tracks, a null
     * config, or a parse that returns null.
     */
    final private void updateVideoDimensions() {
        if (isVideo()) {
            byte[] codecConfig = this.codecConfig;
            if (codecConfig != null) {
                ICodecConfigInfoVideo video = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
                if (video != null) {
                    synchronized (this.stream.getStreamLock()) {
                        this.frameWidth = video.getFrameWidth();
                        this.frameHeight = video.getFrameHeight();
                        this.displayWidth = video.getDisplayWidth();
                        this.displayHeight = video.getDisplayHeight();
                    }
                }
            }
        }
    }

    /**
     * A width of zero or less triggers a parse of the codec config. If there is still no display
     * width, the frame width is returned instead: display 0 with frame 1280 gives 1280.
     */
    public int getDisplayWidth() {
        synchronized (this.stream.getStreamLock()) {
            if (displayWidth <= 0)
                updateVideoDimensions();
            return displayWidth > 0 ? displayWidth : this.frameWidth;
        }
    }

    /**
     * A parse is attempted only while the stored width is zero or less. A width set through
     * setFrameWidth is never overwritten here.
     */
    public int getFrameWidth() {
        synchronized (this.stream.getStreamLock()) {
            if (frameWidth <= 0)
                updateVideoDimensions();
            return frameWidth;
        }
    }

    public void setFrameWidth(int width) {
        synchronized (this.stream.getStreamLock()) {
            frameWidth = width;
        }
    }

    public void setDisplayWidth(int width) {
        synchronized (this.stream.getStreamLock()) {
            displayWidth = width;
        }
    }

    /**
     * Same fallback as getDisplayWidth: display height 0 with frame height 720 returns 720.
     */
    public int getDisplayHeight() {
        synchronized (this.stream.getStreamLock()) {
            if (displayHeight <= 0)
                updateVideoDimensions();
            return displayHeight > 0 ? displayHeight : this.frameHeight;
        }
    }

    /**
     * As with getFrameWidth, a parse runs only when the height is not yet positive.
     */
    public int getFrameHeight() {
        synchronized (this.stream.getStreamLock()) {
            if (frameHeight <= 0)
                updateVideoDimensions();
            return frameHeight;
        }
    }

    public void setDisplayHeight(int height) {
        synchronized (this.stream.getStreamLock()) {
            this.displayHeight = height;
        }
    }

    public void setFrameHeight(int height) {
        synchronized (this.stream.getStreamLock()) {
            this.frameHeight = height;
        }
    }

    /**
     * True once any codec config has been stored, whether or not SPS/PPS could be extracted from
     * it.
     */
    public boolean isCodecConfig() {
        synchronized (this.stream.getStreamLock()) {
            return (codecConfig != null);
        }
    }

    /**
     * Returns the stored array itself under the lock, without making a copy.
     */
    public byte[] getSPS() {
        synchronized (this.stream.getStreamLock()) {
            return sps;
        }
    }

    public List<byte[]> getPPS() {
        synchronized (this.stream.getStreamLock()) {
            return pps;
        }
    }

    public byte[] getCodecConfig() {
        synchronized (this.stream.getStreamLock()) {
            return codecConfig;
        }
    }

    /**
     * SPS and PPS are cleared first, so they always match the new config. When the bytes cannot be
     * split as an AVCC record, or when the config is null, both stay null.
     */
    public void setCodecConfig(byte[] codecConfig) {
        synchronized (this.stream.getStreamLock()) {
            this.codecConfig = codecConfig;
            this.pps = null;
            this.sps = null;
            if (this.codecConfig != null) {
                H264CodecConfigParts configParts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
                if (configParts != null) {
                    this.pps = configParts.ppss;
                    this.sps = configParts.sps;
                }
            }
        }
    }

    /**
     * Hex-decodes one track-info attribute. Returns null when that attribute is absent.
     */
    public byte[] getConfigBytes() {
        byte[] configBytes = null;
        String configInfo = this.getTrackInfo(FileChunk.concat(-15 - -2, "0;;0>?"));
        if (configInfo != null) {
            configBytes = BufferUtils.decodeHexString(configInfo);
        }
        return configBytes;
    }

    /**
     * Dots and commas are removed before hex decoding, so a value of "42.e0,1f" becomes "42e01f"
     * and then the three bytes 0x42 0xE0 0x1F. A decode error gives null instead of an exception.
     */
    public byte[] getProfileLevelIdBytes() {
        byte[] profileLevelIdBytes = null;
        String profileLevelId = this.getTrackInfo(Base64.subSequence("", -25 - 47));
        RTPStream rtpStream = this.getStream();
        // A stream set to ignore the profile level id always yields null here. A missing stream
        // counts as not ignoring it.
        if (!(rtpStream == null ? false : rtpStream.isRTPIgnoreProfileLevelId())) {
            if (profileLevelId != null) {
                try {
                    profileLevelIdBytes = BufferUtils.decodeHexString(profileLevelId.replace(".", "").replace(",", ""));
                } catch (Exception e) {
                    profileLevelIdBytes = null;
                }
            }
        }
        return profileLevelIdBytes;
    }

    /**
     * Builds codec configuration from the track attributes. For video it collects SPS/PPS
     * parameter sets. For audio it decodes a config attribute, and a hex attribute checked
     * afterwards wins when both are present. It then reads connection data from the track, or else
     * from the stream, to set host, TTL and address count.
     */
    public void extractCodecConfigFromTrackInfo() {

        byte[] codecConfig = null;
        byte[] sps = null;
        List<byte[]> pps = null;

        if (isVideo()) {
            if (codecConfig == null) {
                String sPPS = this.getTrackInfo(Base64.subSequence("", 268 / 44));
                if (sPPS != null) {
                    // Each non-blank entry of the attribute list is trimmed and Base64-decoded
                    // into one parameter set. Entries that decode to null are skipped.
                    String[] parmSets = sPPS.split(Base64.subSequence("_)[", 760 / 156));

                    int nPPS = 0;
                    for (int i = 0; i < parmSets.length; i++) {
                        if (parmSets[i].trim().length() > 0) {
                            byte[] parmSet = Base64.decode(parmSets[i].trim());
                            if (parmSet != null) {
                                // NAL unit type: 7 = SPS, 8 = PPS
                                int nt = parmSet[0] & 0x1f;
                                if (nt == 7) {
                                    // A later SPS replaces an earlier one, while every PPS is kept
                                    // in order of appearance.
                                    sps = parmSet;
                                } else if (nt == 8) {
                                    if (pps == null)
                                        pps = new ArrayList<byte[]>();
                                    pps.add(parmSet);
                                    nPPS++;
                                }
                            }
                        }
                    }
                    // The config is formatted only when there is an SPS and at least one PPS. The
                    // profile-level bytes are passed along and may be null. A formatting exception
                    // is logged and leaves the config null.
                    if (sps != null && nPPS > 0) {
                        try {
                            byte[] idBytes = this.getProfileLevelIdBytes();
                            codecConfig = RTPUtils.formatH264CodecConfig(sps, pps, idBytes);
                        } catch (Exception e1) {
                            WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence("", 105 - 69) + e1.toString());
                        }
                    } else {
                        // With an SPS but no PPS, only the PPS warning is logged. With no SPS, the
                        // SPS warning is logged, plus the PPS one if the list is also absent.
                        if (sps == null)
                            WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.concat(23 * 7, ""));
                        if (pps == null)
                            WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence("", 41 - 8));
                        else if (pps.size() == 0)
                            WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence("", 13 * 41));
                    }
                }
            }
        } else if (isAudio()) {
            // The config attribute is Base64-decoded only when the format attribute matches the
            // expected value, ignoring case.
            String parmSetFormat = this.getTrackInfo(Base64.subSequence("", 58 - 55));
            if (parmSetFormat != null && parmSetFormat.equalsIgnoreCase(FileChunk.concat(736 / 122, ""))) {
                String parmSetConfig = this.getTrackInfo(FileChunk.concat(-37 - 39, ""));
                if (parmSetConfig != null)
                    codecConfig = Base64.decode(parmSetConfig);
            }

            // When present, this hex-encoded attribute overrides a config decoded just above.
            String parmSetCodecConfig = this.getTrackInfo(Base64.subSequence("3><5=2", 80 + 32));
            if (parmSetCodecConfig != null)
                codecConfig = BufferUtils.decodeHexString(parmSetCodecConfig);
        }

        // An existing config is kept when nothing new was found. For video, sps and pps are
        // replaced even with null, and they are assigned directly instead of through
        // setCodecConfig, so no AVCC re-parse happens.
        if (codecConfig != null) {
            this.codecConfig = codecConfig;
        }
        if (isVideo()) {
            this.sps = sps;
            this.pps = pps;
        }

        // Track-level connection data takes priority over the stream's. Only its third field, the
        // address, is used.
        String connectionData = this.getTrackInfo(FileChunk.concat(12 + 46, "ytrs{|4(-- $2&"));
        if (connectionData == null)
            connectionData = this.getStream().getStreamInfo(FileChunk.concat(-40 - 43, ""));
        if (connectionData != null) {
            String[] parts = connectionData.split(Base64.subSequence("", 620 / 90));
            if (parts.length >= 3) {
                String addressInfo = parts[2];

                int ttl = -1;
                int numOfAddresses = -1;

                if (addressInfo.indexOf("/") >= 0) {
                    String[] addressInfoParts = addressInfo.split("/");
                    if (addressInfoParts.length > 0)
                        this.host = addressInfoParts[0];
                    if (addressInfoParts.length > 1) {
                        try {
                            ttl = Integer.parseInt(addressInfoParts[1]);
                        } catch (Exception e) {
                            ttl = -1;
                        }
                    }
                    if (addressInfoParts.length > 2) {
                        try {
                            numOfAddresses = Integer.parseInt(addressInfoParts[2]);
                        } catch (Exception e) {
                            numOfAddresses = -1;
                        }
                    }
                } else {
                    this.host = addressInfo;
                }

                // A missing or unparsable TTL or count stays at -1 and leaves the current values
                // for both RTP and RTCP unchanged.
                if (ttl >= 0) {
                    this.rtpTTL = ttl;
                    this.rtcpTTL = ttl;
                }
                if (numOfAddresses >= 0) {
                    this.rtpAddressCount = numOfAddresses;
                    this.rtcpAddressCount = numOfAddresses;
                }
            }
        }
    }

    /**
     * These out-port accessors lock the track object itself, not the stream lock that guards most
     * other fields.
     */
    public synchronized int getRTPOutPortNum() {
        return rtpOutPortNum;
    }

    public synchronized void setRTPOutPortNum(int rtpOutPortNum) {
        this.rtpOutPortNum = rtpOutPortNum;
    }

    public synchronized int getRTCPOutPortNum() {
        return rtcpOutPortNum;
    }

    public synchronized void setRTCPOutPortNum(int rtcpOutPortNum) {
        this.rtcpOutPortNum = rtcpOutPortNum;
    }

    public IVHost getVHost() {
        return this.stream.getVHost();
    }

    /**
     * Returns null when the stream has no virtual host. bind, addPorts and unbind call methods on
     * the result without checking for null.
     */
    public RTPContext getRTPContext() {
        RTPContext rtpContext = null;
        IVHost vhost = this.stream.getVHost();
        if (vhost != null)
            rtpContext = vhost.getRTPContext();
        return rtpContext;
    }

    /**
     * Pushes the wrap setting to the packetizer and then, unless a configured destination or
     * interleaving is in use, creates or reuses the RTP and RTCP ports and binds them. In every
     * case it ends by re-arming the one-time send-error logging.
     */
    public void bind() {

        IRTPPacketizer packetizer = this.getRTPPacketizer();
        if (packetizer != null) {
            packetizer.setRTPWrapped(this.rtpWrapped);
        }

        if (!useDestination) {
            if (!interleaved) {
                String bindHost = this.getBindAddress();
                String outHost = this.getOutHost();
                if (outHost == null)
                    outHost = this.getRTPStream().getOutHost();

                boolean multicast = false;
                // Publishing receives on the bind address, so that address decides whether the
                // session is multicast. Playback sends to the out host, so the out host decides.
                if (this.getRTPStream().isModePublish())
                    multicast = NetworkUtils.isAddressMulticast(bindHost);
                else
                    multicast = NetworkUtils.isAddressMulticast(outHost);

                // Only unicast takes a local port pair, and only when the RTP in port is still
                // negative. RTCP always gets the next number, so a pair starting at 6970 gives
                // 6970 and 6971.
                if (!multicast) {
                    if (rtpInPortNum < 0) {
                        rtpInPortNum = getRTPContext().acquireUDPPortPair();
                        rtcpInPortNum = rtpInPortNum + 1;
                    }
                }

                // publishing binds the ports for input, playback for output
                int mode = this.getRTPStream().isModePublish() ? 1 : 2;

                // A port object is created once and reused by later binds. Handler, TTL and
                // address count are applied again on every bind before binding.
                if (this.rtpPort == null) {
                    this.rtpPort = new RTPPort(bindHost, this.rtpInPortNum, outHost, this.rtpOutPortNum, multicast);
                    this.rtpPort.setTrack(this);
                }
                if (this.rtpPort != null) {
                    this.rtpPort.setHandler(this.rtpMessageHandler);
                    this.rtpPort.setTTL(this.rtpTTL);
                    this.rtpPort.setAddressCount(this.rtpAddressCount);
                    this.rtpPort.bind(mode);
                }

                // The RTCP port is bound only when RTCP is still enabled. A single-port transport
                // in setup turns it off.
                if (this.isRTCP()) {
                    if (this.rtcpPort == null) {
                        this.rtcpPort = new RTPPort(bindHost, this.rtcpInPortNum, outHost, this.rtcpOutPortNum, multicast);
                        this.rtcpPort.setTrack(this);
                    }
                    if (this.rtcpPort != null) {
                        this.rtcpPort.setHandler(this.rtcpMessageHandler);
                        this.rtcpPort.setTTL(this.rtcpTTL);
                        this.rtcpPort.setAddressCount(this.rtcpAddressCount);
                        this.rtcpPort.bind(mode);
                    }
                }
            }
        }

        rtpSendErrorReported = true;
        rtcpSendErrorReported = true;
    }

    /**
     * Shuts down and drops both ports, then returns the local port numbers to the context and
     * resets them to -1.
     */
    public void unbind() {
        if (this.rtpPort != null) {
            this.rtpPort.shutdown();
        }
        this.rtpPort = null;

        if (this.rtcpPort != null) {
            this.rtcpPort.shutdown();
        }
        this.rtcpPort = null;

        // An even RTP port followed directly by its RTCP port is released as one pair: 6970/6971
        // is one call. Any other layout, such as 6971/6973, releases each number on its own.
        if (rtpInPortNum > 0) {
            RTPContext rtpContext = this.getRTPContext();
            if ((rtpInPortNum % 2) == 0 && (rtpInPortNum + 1) == rtcpInPortNum)
                rtpContext.releaseUDPPortPair(rtpInPortNum);
            else {
                rtpContext.releaseUDPPortPair(rtpInPortNum);
                rtpContext.releaseUDPPortPair(rtcpInPortNum);
            }
        }
        rtpInPortNum = -1;
        rtcpInPortNum = -1;
    }

    /**
     * Releases the ports before the depacketizer is shut down and removed, so no new packets reach
     * it through this track's ports.
     */
    public void shutdown(RTPRequestStatus gcs) {
        unbind();
        if (this.dePacketizer != null) {
            this.dePacketizer.shutdown(this);
        }
        this.dePacketizer = null;
    }

    /**
     * A multicast host is bound directly. Otherwise an RTSP stream binds its configured RTSP
     * address, and a non-RTSP stream binds the track or stream host.
     */
    final private String getBindAddress() {
        String customBindHost = null;
        boolean multicast = false;
        String host = this.getHost();
        if (host != null && host.length() > 0)
            multicast = NetworkUtils.isAddressMulticast(host);
        if (!multicast && this.stream.isRTSP())
            customBindHost = this.stream.getRTSPBindIpAddress();
        else
            customBindHost = this.getHost();
        return customBindHost;
    }

    /**
     * A new pair is taken only when both numbers are unset (zero or less). setup relies on this
     * after resetting them to 0.
     */
    public void addPorts() {
        if (rtpInPortNum <= 0 && rtcpInPortNum <= 0) {
            rtpInPortNum = getRTPContext().acquireUDPPortPair();
            rtcpInPortNum = rtpInPortNum + 1;
        }
    }

    public void setRTPInPortNum(int rtpInPortNum) {
        this.rtpInPortNum = rtpInPortNum;
    }

    public void setRTCPInPortNum(int rtcpInPortNum) {
        this.rtcpInPortNum = rtcpInPortNum;
    }

    public int getRTPInPortNum() {
        return this.rtpInPortNum;
    }

    public int getRTCPInPortNum() {
        return this.rtcpInPortNum;
    }

    public RTPPort getRTPPort() {
        return this.rtpPort;
    }

    public RTPPort getRTCPPort() {
        return this.rtcpPort;
    }

    /**
     * For interleaved sessions, the out-port fields hold channel numbers, and the session routes
     * frames on those channels to this track's handlers.
     */
    public void attachToWMSSession(RtmpSessionInfo clientSession) {
        if (interleaved) {
            clientSession.addRTPInterleaveHandler(this.rtpOutPortNum, this.rtpMessageHandler);
            clientSession.addRTPInterleaveHandler(this.rtcpOutPortNum, this.rtcpMessageHandler);
        }
    }

    /**
     * Clears every interleave handler on the session, not just the two this track registered.
     */
    public void detachFromWMSSession(RtmpSessionInfo clientSession) {
        clientSession.clearRTPInterleaveHandler();
    }

    /**
     * record and play behave the same: ports are bound unless the caller keeps the existing
     * connection open.
     */
    public void record(RTPRequestStatus grs, boolean leaveConnectionOpen) {
        if (!leaveConnectionOpen) {
            bind();
        }
    }

    public void play(RTPRequestStatus grs, boolean leaveConnectionOpen) {
        if (!leaveConnectionOpen) {
            bind();
        }
    }

    /**
     * Takes no action; ports and depacketizer stay as they are.
     */
    public void pause(RTPRequestStatus grs) {

    }

    public int getTimescale() {
        synchronized (this.stream.getStreamLock()) {
            return timescale;
        }
    }

    public void setTimescale(int timescale) {
        synchronized (this.stream.getStreamLock()) {
            this.timescale = timescale;
        }
    }

    public int getChannelCount() {
        synchronized (this.stream.getStreamLock()) {
            return channelCount;
        }
    }

    public void setChannelCount(int channelCount) {
        synchronized (this.stream.getStreamLock()) {
            this.channelCount = channelCount;
        }
    }

    public String getSampleType() {
        synchronized (this.stream.getStreamLock()) {
            return sampleType;
        }
    }

    public void setSampleType(String sampleType) {
        synchronized (this.stream.getStreamLock()) {
            this.sampleType = sampleType;
        }
    }

    public RTPStream getRTPStream() {
        return this.stream;
    }

    /**
     * Drops the port references without shutting them down. The in-port numbers are kept, so a
     * later unbind still releases them.
     */
    public void clearPorts() {
        synchronized (this.stream.getStreamLock()) {
            this.rtpPort = null;
            this.rtcpPort = null;
        }
    }

    /**
     * Reads the client transport header into multicast, port, TTL and interleave settings. Under
     * the stream lock, it then either creates and starts a depacketizer when publishing, or
     * chooses the output mode when playing. Finally it makes sure a local port pair exists when
     * neither a destination nor interleaving is in use.
     */
    public void setup(RTPRequestStatus grs, String transport) {
        try {
            String bestMatch = null;
            boolean multicast = false;
            if (transport != null) {
                String transports = getRTPStream().transportFindBestMatch(transport);
                // The best-matching transport is split into parameters. The first non-blank one is
                // kept as bestMatch for the playback checks below.
                String[] transportParts = transports.split(Base64.subSequence("", 498 / 163));
                for (int i = 0; i < transportParts.length; i++) {
                    String transportPart = transportParts[i];
                    transportPart = transportPart.trim();
                    if (transportPart.length() > 0) {
                        if (i == 0)
                            bestMatch = transportPart;
                        // Two delivery-mode parameters set or clear the multicast flag. When both
                        // appear, the last one wins.
                        if (transportPart.startsWith(Base64.subSequence("", 43 * 55)))
                            multicast = true;
                        else if (transportPart.startsWith(FileChunk.concat(44 - 42, "")))
                            multicast = false;
                        else if (transportPart.startsWith(Base64.subSequence("", 482 / 105))) {
                            int etPos = transportPart.indexOf(",");
                            if (etPos >= 0)
                                transportPart = transportPart.substring(0, etPos);
                            etPos = transportPart.indexOf("=");
                            if (etPos < 0)
                                etPos = transportPart.indexOf(":");
                            if (etPos >= 0) {
                                String ports = transportPart.substring(etPos + 1);
                                String portsSP[] = ports.split(FileChunk.concat(281 / 49, ""));
                                if (portsSP.length >= 2) {
                                    // Parse errors are ignored. If the first number parses and the
                                    // second does not, the RTP port is already updated and the
                                    // RTCP port keeps its old value.
                                    try {
                                        rtpOutPortNum = Integer.parseInt(portsSP[0]);
                                        rtcpOutPortNum = Integer.parseInt(portsSP[1]);
                                    } catch (Exception e) {
                                    }
                                } else if (portsSP.length >= 1) {
                                    try {
                                        rtpOutPortNum = Integer.parseInt(portsSP[0]);
                                        setRTCP(false);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else if (transportPart.startsWith(Base64.subSequence("", 1210 / 183))) {
                            int etPos = transportPart.indexOf("=");
                            if (etPos >= 0) {
                                String ttl = transportPart.substring(etPos + 1);
                                int intTTL = -1;
                                try {
                                    intTTL = Integer.parseInt(ttl);
                                } catch (Exception e) {
                                }
                                if (intTTL > 0) {
                                    this.rtpTTL = intTTL;
                                    this.rtcpTTL = intTTL;
                                }
                            }
                        } else if (transportPart.startsWith(Base64.subSequence("", -65 - -47))) {
                            interleaved = true;
                            int etPos = transportPart.indexOf("=");
                            if (etPos < 0)
                                etPos = transportPart.indexOf(":");
                            if (etPos >= 0) {
                                String ports = transportPart.substring(etPos + 1);
                                String portsSP[] = ports.split(FileChunk.concat(18 + 10, ""));
                                if (portsSP.length >= 2) {
                                    try {
                                        rtpOutPortNum = Integer.parseInt(portsSP[0]);
                                        rtcpOutPortNum = Integer.parseInt(portsSP[1]);
                                    } catch (Exception e) {
                                    }
                                } else if (portsSP.length >= 1) {
                                    try {
                                        rtpOutPortNum = Integer.parseInt(portsSP[0]);
                                        setRTCP(false);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                }
            }

            RTPContext conf = getRTPStream().getRTPContext();

            try {
                synchronized (this.stream.getStreamLock()) {
                    // When publishing, the depacketizer is looked up by the name chosen in
                    // announce. For RTSP and RTSP pull streams, waiting for the first end is
                    // turned on only for non-interleaved multicast binding.
                    if (getRTPStream().isModePublish()) {
                        RTPDePacketizerItem depacItem = conf.getDePacketizerList().getDePacketizerItem(this.dePacketizerName);
                        IApplicationInstance appInstance = getRTPStream().getAppInstance();

                        if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull()) {
                            boolean bindMulticast = false;
                            String customBindHost = getBindAddress();
                            if (customBindHost != null) {
                                bindMulticast = NetworkUtils.isAddressMulticast(customBindHost);
                            }
                            setWaitForFirstEnd(!isInterleaved() && bindMulticast);
                        }

                        // When no configured item matches the name, a warning that includes the
                        // sample type is logged and no new depacketizer is created.
                        if (depacItem != null) {
                            this.dePacketizer = RTPDePacketizerFactory.createInstance(conf, depacItem, appInstance);
                        } else
                            WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.concat(540 / 124, "") + this.getSampleType() + ")");
                        if (dePacketizer != null) {
                            dePacketizer.startup(this);
                        }
                    } else {

                        // When playing, a configured stream destination is used only if its
                        // multicast mode equals the requested one. On a mismatch it is removed
                        // from the stream.
                        if (bestMatch != null) {
                            RTPStream si = this.getRTPStream();
                            RTPDestination rtpDestination = si.getRTPDestination();
                            if (rtpDestination != null) {
                                if (multicast == rtpDestination.isMulticast()) {
                                    useDestination = true;
                                    if (rtpDestination.isMulticast()) {
                                        this.getRTPPort().setTTL(rtpDestination.getTTL());
                                        this.getRTCPPort().setTTL(rtpDestination.getTTL());
                                    }
                                } else
                                    si.setRTPDestination(null);
                            }

                            if (!useDestination) {
                                // For MPEG-TS output, the start of the best-matching transport
                                // decides whether packets go out RTP-wrapped or raw. Other
                                // transports keep the current setting.
                                if (si.isMPEGTSOut()) {
                                    if (bestMatch.startsWith(FileChunk.concat(81 + 50, ""))) {
                                        this.rtpWrapped = false;
                                    } else if (bestMatch.startsWith(FileChunk.concat(179 / 52, ""))) {
                                        this.rtpWrapped = true;
                                    }
                                }

                                // When the transport ends with a matching suffix and no channels
                                // were given, a channel pair is allocated: a base of 4 gives RTP
                                // channel 4 and RTCP channel 5.
                                if (bestMatch.endsWith(FileChunk.concat(63 * 15, "")) && !interleaved) {
                                    int alloc = this.getRTPStream().getAutoAllocateInterleavePorts();
                                    interleaved = true;
                                    interleaveAutoAllocated = true;
                                    rtpOutPortNum = alloc;
                                    rtcpOutPortNum = alloc + 1;
                                }
                            }
                        }
                    }

                    // When no destination or interleaving is used, local ports are needed. For a
                    // non-multicast RTSP track that does not always use SDP ports, the numbers are
                    // reset to 0 so addPorts takes a fresh pair. Otherwise positive numbers, for
                    // example from an SDP, are kept.
                    if (!useDestination && !interleaved) {

                        boolean bindMulticast = false;
                        String customBindHost = this.getHost();
                        if (customBindHost != null && customBindHost.length() > 0) {
                            bindMulticast = NetworkUtils.isAddressMulticast(customBindHost);
                        }
                        if (!bindMulticast) {
                            if (this.stream.isRTSP() && !this.stream.isRTSPAlwaysUseSDPPorts()) {
                                this.rtpInPortNum = 0;
                                this.rtcpInPortNum = 0;
                            }
                        }
                        addPorts();
                    }
                }
            } catch (Exception e) {
            }
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("", 27 * 31) + ex.toString());
            ex.printStackTrace();
        }
    }

    public String getAnnounceData() {
        return announceData;
    }

    public void setAnnounceData(String announceData) {
        this.announceData = announceData;
    }

    public IRTPDePacketizer getRTPDePacketizer() {
        synchronized (this.stream.getStreamLock()) {
            return dePacketizer;
        }
    }

    public String getRTPDePacketizerName() {
        synchronized (this.stream.getStreamLock()) {
            return dePacketizerName;
        }
    }

    /**
     * Only stores the name. announce fills it from the context when it is still null.
     */
    public void setRTPDePacketizerName(String rtpDeUalaw) {
        this.dePacketizerName = rtpDeUalaw;
    }

    /**
     * Asks the RTP context for a depacketizer name that fits this track when none was set. If none
     * is found, the request gets RTSP status 461. Exceptions are logged and not passed on.
     */
    public void announce(RTPRequestStatus grs) {
        try {

            if (dePacketizerName == null) {
                dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
            }
            if (dePacketizerName == null)
                RTSPStatics.setStatus(grs, 461, FileChunk.concat(36 - 52, ""));

        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("", 284 / 50) + ex.toString());
        }
    }

    /**
     * Builds the reply transport from the best match and appends destination, interleave or
     * local-port details. In stream mode 1, the SSRC is appended as eight upper-case hex digits:
     * 0x1a2b becomes 00001A2B.
     */
    public String getTransportStr(String transportIn) {
        RTPStream rtpStream = this.getRTPStream();
        String transport = rtpStream.transportFindBestMatch(transportIn);
        String requestTransportSSRC = "";
        int sessionMode = rtpStream.getMode();
        if (sessionMode == 1) {
            String cname = Long.toHexString(this.getSSRC());
            while (cname.length() < 8)
                cname = "0" + cname;
            cname = cname.toUpperCase();
            requestTransportSSRC = FileChunk.concat(432 / 66, "") + cname;
        }

        // A stream-level destination gives one host and port. Otherwise the video or audio host
        // and port are used. The advertised range is port and port+1, so 5000 gives 5000-5001,
        // followed by the destination TTL.
        if (useDestination) {
            RTPDestination rtpDestination = rtpStream.getRTPDestination();
            if (rtpDestination != null) {
                String host = null;
                int port = 0;
                if (rtpDestination.isStream()) {
                    host = rtpDestination.getHost();
                    port = rtpDestination.getStreamPort();
                } else {
                    if (this.isVideo()) {
                        host = rtpDestination.getVideoHost();
                        port = rtpDestination.getVideoPort();
                    } else {
                        host = rtpDestination.getAudioHost();
                        port = rtpDestination.getAudioPort();
                    }
                }
                transport = transport + FileChunk.concat(567 / 100, ">bb{}cemyg`~,") + host + FileChunk.concat(-22 - -26, "") + port + "-" + (port + 1) + Base64.subSequence("", 9 - -41) + rtpDestination.getTTL() + requestTransportSSRC;
            }
        } else if (interleaveAutoAllocated) {
            transport = transport + Base64.subSequence("", 14 - -1) + this.rtpOutPortNum + (isRTCP() ? ("-" + this.rtcpOutPortNum) : "") + requestTransportSSRC;
        } else if (!interleaved) {
            String host = this.getStream().getRTSPConnectionIpAddress();
            if (host == null) {
                host = this.getHost();
            } else if (host.equals(Base64.subSequence("", 17 * 15))) {
                host = this.getHost();
            }

            transport = transport + Base64.subSequence("", -57 - -53) + host + Base64.subSequence("", 608 / 120) + this.getRTPInPortNum() + (isRTCP() ? ("-" + this.getRTCPInPortNum()) : "") + requestTransportSSRC;
        }

        // Logs the transport string at debug level on every call.
        WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.concat(-55 - 58, "") + transport);

        return transport;
    }

    public void setInterleaved(boolean interleaved) {
        synchronized (this.stream.getStreamLock()) {
            this.interleaved = interleaved;
        }
    }

    public boolean isInterleaved() {
        synchronized (this.stream.getStreamLock()) {
            return interleaved;
        }
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    public void setSamplesPerFrame(int samplesPerFrame) {
        this.samplesPerFrame = samplesPerFrame;
    }

    public boolean isWaitForFirstEnd() {
        return waitForFirstEnd;
    }

    public void setWaitForFirstEnd(boolean waitForFirstEnd) {
        this.waitForFirstEnd = waitForFirstEnd;
    }

    public void checkSendMetadata(long startTimecode) {
        stream.checkSendMetadata(startTimecode, this);
    }

    public long getSSRC() {
        return ssrc;
    }

    public void setSSRC(long ssrc) {
        this.ssrc = ssrc;
    }

    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    public void setMaxPacketSize(int maxPacketSize) {
        this.maxPacketSize = maxPacketSize;
    }

    public IRTPPacketizer getRTPPacketizer() {
        return rtpPacketizer;
    }

    public void setRTPPacketizer(IRTPPacketizer rtpPacketizer) {
        this.rtpPacketizer = rtpPacketizer;
    }

    public int getRTPMapType() {
        return rtpMapType;
    }

    public void setRTPMapType(int rtpMapType) {
        this.rtpMapType = rtpMapType;
    }

    public int getMMapType() {
        return mMapType;
    }

    public void setMMapType(int mMapType) {
        this.mMapType = mMapType;
    }

    /**
     * The stored bitrate is returned unless the stream reports a positive MPEG-TS bitrate for this
     * track's media type.
     */
    public int getBitrate() {
        int bitrate = this.bitrate;
        RTPStream rtpStream = this.getRTPStream();
        if (rtpStream != null) {
            if (this.isAudio()) {
                int audioBitrate = rtpStream.getMPEGTSAudioBitrate();
                if (audioBitrate > 0)
                    bitrate = audioBitrate;
            } else if (this.isVideo()) {
                int videoBitrate = rtpStream.getMPEGTSVideoBitrate();
                if (videoBitrate > 0)
                    bitrate = videoBitrate;
            }
        }
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * Built once from the stream's out host and the RTP out port, and only when that port is
     * positive. Until then it returns null. Later port changes do not affect the cached address.
     */
    public InetSocketAddress getRTPOutAddress() {
        if (rtpOutAddress == null) {
            String outHost = this.getRTPStream().getOutHost();
            int rtpOutPort = this.getRTPOutPortNum();
            if (rtpOutPort > 0)
                rtpOutAddress = new InetSocketAddress(outHost, rtpOutPort);
        }
        return rtpOutAddress;
    }

    public InetSocketAddress getRTCPOutAddress() {
        if (rtcpOutAddress == null) {
            String outHost = this.getRTPStream().getOutHost();
            int rtcpOutPort = this.getRTCPOutPortNum();
            if (rtcpOutPort > 0)
                rtcpOutAddress = new InetSocketAddress(outHost, rtcpOutPort);

        }
        return rtcpOutAddress;
    }

    /**
     * When interleaved, each packet is framed with a four-byte header: '$', the channel masked to
     * seven bits (130 becomes 2), and the packet length written into two bytes. It then goes out
     * on the given stream.
     */
    public void sendRTPMessage(OutputStream out, byte[] msg, int msgOffset, int msgLength) {
        if (interleaved) {
            try {
                byte[] sbuffer = new byte[4];
                sbuffer[0] = (byte) '$';
                sbuffer[1] = (byte) (0x7f & rtpOutPortNum);
                BufferUtils.intToByteArray(msgLength, sbuffer, 2, 2);
                out.write(sbuffer, 0, sbuffer.length);
                out.write(msg, msgOffset, msgLength);

            } catch (Exception e) {
                // Only the first failure since the last bind is logged.
                if (rtpSendErrorReported)
                    WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.subSequence("", 81 + 34) + e.toString());
                rtpSendErrorReported = false;
            }
        } else {
            // Over UDP, nothing is sent while no out address can be built, that is, while the out
            // port is not positive.
            InetSocketAddress outAddress = this.getRTPOutAddress();
            if (outAddress != null)
                this.getRTPPort().sendResponse(msg, msgOffset, msgLength, outAddress);
        }
        // The session and media counters are always incremented by the payload length, even when
        // the send failed or was skipped. The four-byte header is not counted.
        stream.getSession().getIOPerformanceCounter().incrementMessagesOut(msgLength, 1);

        IMediaStream normalStream = stream.getStream();
        if (normalStream != null)
            normalStream.getMediaIOPerformance().incrementMessagesOut(msgLength, 1);
    }

    /**
     * Same framing as sendRTPMessage, on the RTCP channel. Only a successful interleaved write
     * returns a non-zero result: header plus payload, so a 52-byte report returns 56. The UDP path
     * and failures return 0.
     */
    public int sendRCTPMessage(OutputStream out, byte[] msg, int msgOffset, int msgLength) {
        int sendResult = 0;
        if (interleaved) {
            try {
                byte[] sbuffer = new byte[4];
                sbuffer[0] = (byte) '$';
                sbuffer[1] = (byte) (0x7f & rtcpOutPortNum);
                BufferUtils.intToByteArray(msgLength, sbuffer, 2, 2);
                out.write(sbuffer, 0, sbuffer.length);
                out.write(msg, msgOffset, msgLength);

                sendResult += sbuffer.length + msgLength;
            } catch (Exception e) {
                if (rtcpSendErrorReported)
                    WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.concat(71 - 8, "") + e.toString());
                rtcpSendErrorReported = false;
            }
        } else {
            InetSocketAddress outAddress = this.getRTCPOutAddress();
            if (outAddress != null)
                this.getRTCPPort().sendResponse(msg, msgOffset, msgLength, outAddress);
        }
        stream.getSession().getIOPerformanceCounter().incrementMessagesOut(msgLength, 1);

        IMediaStream normalStream = stream.getStream();
        if (normalStream != null)
            normalStream.getMediaIOPerformance().incrementMessagesOut(msgLength, 1);

        return sendResult;
    }

    public IRTPMessageHandler getRTPMessageHandler() {
        return this.rtpMessageHandler;
    }

    public IRTPMessageHandler getRTCPMessageHandler() {
        return this.rtcpMessageHandler;
    }

    public boolean isRTCP() {
        return rtcp;
    }

    public void setRTCP(boolean rtcp) {
        this.rtcp = rtcp;
    }

    public boolean isRTPWrapped() {
        return rtpWrapped;
    }

    public void setRTPWrapped(boolean rtpWrapped) {
        this.rtpWrapped = rtpWrapped;
    }

    /**
     * Does nothing when there is no RTP stream or media stream to forward the codec id to.
     */
    public void setPublishVideoCodecId(int videoCodecId) {
        RTPStream rtpStream = this.getRTPStream();
        if (rtpStream != null) {
            IMediaStream normalStream = rtpStream.getStream();
            if (normalStream != null) {
                normalStream.setPublishVideoCodecId(videoCodecId);
            }
        }
    }

    public void setPublishAudioCodecId(int audioCodecId) {
        RTPStream rtpStream = this.getRTPStream();
        if (rtpStream != null) {
            IMediaStream normalStream = rtpStream.getStream();
            if (normalStream != null) {
                normalStream.setPublishAudioCodecId(audioCodecId);
            }
        }
    }

    public int getRTPTTL() {
        return this.rtpTTL;
    }

    public void setRTPTTL(int ttl) {
        this.rtpTTL = ttl;
    }

    public int getRTCPTTL() {
        return this.rtcpTTL;
    }

    public void setRTCPTTL(int ttl) {
        this.rtcpTTL = ttl;
    }

    public String getRTSPSetupURL() {
        return this.rtspSetupUrl;
    }

    public void setRTSPSetupURL(String rtspSetupUrl) {
        this.rtspSetupUrl = rtspSetupUrl;
    }

    /**
     * Handles RTCP packets from the RTCP port or interleaved channel. Touching the stream and
     * passing the packet to the depacketizer both happen under the stream lock. The performance
     * counters are updated outside it.
     */
    class HandleRTCPMessage implements IRTPMessageHandler {
        RTPTrack track = null;

        public HandleRTCPMessage(RTPTrack track) {
            this.track = track;
        }

        @Override
        public void handleMessage(SocketAddress address, byte[] data, int offset, int length) {
            RTPStream rtpStream = this.track.getRTPStream();
            Object streamLock = rtpStream.getStreamLock();
            synchronized (streamLock) {
                rtpStream.touch();

                if (dePacketizer != null) {
                    dePacketizer.handleRTCPPacket(address, this.track, data, offset, length);
                }
            }

            rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
            IMediaStream normalStream = rtpStream.getStream();
            if (normalStream != null) {
                normalStream.getMediaIOPerformance().incrementMessagesIn(length, 1);
                // Assumes the media stream is a MediaStream. Pending direct messages are processed
                // under the stream lock, after the packet itself.
                if (((MediaStream) normalStream).isSendDirectMessages()) {
                    synchronized (streamLock) {
                        ((MediaStream) normalStream).processSendDirectMessages();
                    }
                }
            }
        }
    }

    /**
     * Handles RTP media packets in the same way as the RTCP handler. Each packet refreshes the
     * stream and goes to the track's current depacketizer, if one is set.
     */
    class HandleRTPMessage implements IRTPMessageHandler {
        private RTPTrack track = null;

        public HandleRTPMessage(RTPTrack track) {
            this.track = track;
        }

        @Override
        public void handleMessage(SocketAddress address, byte[] dgmBytes, int offset, int length) {

            RTPStream rtpStream = this.track.getRTPStream();
            Object streamLock = rtpStream.getStreamLock();
            synchronized (streamLock) {

                rtpStream.touch();

                if (dePacketizer != null) {
                    dePacketizer.handleRTPPacket(address, this.track, dgmBytes, offset, length);
                }
            }

            rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
            IMediaStream normalStream = rtpStream.getStream();
            if (normalStream != null) {
                normalStream.getMediaIOPerformance().incrementMessagesIn(length, 1);
                // Direct messages are processed after every RTP packet while the media stream is
                // in send-direct mode.
                if (((MediaStream) normalStream).isSendDirectMessages()) {
                    synchronized (streamLock) {
                        ((MediaStream) normalStream).processSendDirectMessages();
                    }
                }
            }
        }
    }
}
