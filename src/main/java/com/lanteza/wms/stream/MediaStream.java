/*
 * An abstract base for a server-side media stream that holds the state shared by publishing and
 * playback: the stream name and play parameters, per-channel packet sizes and timecodes, flags,
 * properties, listeners, and per-stream maps of transcoders and DVR recorders. Many calls are
 * forwarded to an attached IMediaStreamPlay player when one is set. The send* methods build AMF
 * status messages with ResponseFunction. When the OutputStream argument is null they queue the
 * message on the client's ResponseFunctions; otherwise they write it to the stream and add up the
 * bytes written. Direct messages are serialized and queued under sendDirectLock, then fed into the
 * data channel by processSendDirectMessages, but only between data packets. init must run before
 * any method that uses parent, and subclasses supply publish and trim.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MediaStream implements IMediaStream 
{
	public static final String		BASE_STREAM_EXT = "";
	public static final String 		MP3_STREAM_EXT	= "";
	public static final String 		ID3_STREAM_EXT	= "";
	public static final String 		MP4_STREAM_EXT	= "";
	public static final String 		SMIL_STREAM_EXT	= "";

	public static final int			SEND_CONTROL0 = 0;
	public static final int			SEND_CONTROL1 = 1;
	public static final int			SEND_CONTROL3 = 3;
	public static final int			SEND_CONTROL4 = 4;
	
	public static final String 		STREAM_DEFAULTNAME = "";

	/**
	 * Stream id set by init or setSrc. Every response built here is stamped with it through
	 * setSrc, and it is part of getUniqueStreamIdStr.
	 */
	protected int				src				= 0;
	protected String			name			= "";

	/**
	 * Expected byte length of the packet currently arriving on each channel. These are read and
	 * written under lock, and getAudioMissing, getVideoMissing and getDataMissing compare them
	 * with the running counters audioBytes, videoBytes and dataBytes.
	 */
	protected int				audioSize		= 0;
	protected int				videoSize		= 0;
	protected int				dataSize		= 0;

	/**
	 * Per-channel timecodes, guarded by lock. The two-argument setters either replace the value or
	 * add a delta to it, and processSendDirectMessages stamps queued messages with the larger of
	 * the audio and video values.
	 */
	protected long				audioTC			= 0;
	protected long				videoTC			= 0;
	protected long 				dataTC			= 0;

	/**
	 * The initial value 0x12 is 18, the same type processSendDirectMessages sets for messages
	 * whose encoding is 0; it sets 15 when the encoding is above zero.
	 */
	protected int				dataType = 0x12;

	protected MediaStreamMap	parent			= null;
	protected IClient			client			= null;
	protected INetConnection	netConnection	= null;

	/**
	 * isPlay decides whether the stream takes part in the parent's name registration. setName and
	 * shutdown call parent.setStreamName and parent.clearStreamName only when it is false.
	 */
	protected boolean			isRecord		= false;
	protected boolean			isAppend		= false;
	protected boolean			isPlay			= false;
	protected boolean			isClustered		= false;

	/**
	 * Play parameters. setName overwrites them together under lock, and the short setName
	 * overloads pass -2.0 for the start and -1.0 for the length.
	 */
	protected double			playStart		= 0.0;
	protected double			playLen			= -1.0;
	protected String			ext				= Base64.subSequence("", 112 - 26);
	protected int				playTransition	= 0;

	/**
	 * isPlaying starts true and changes only through setIsPlaying. isOpen starts false, is raised
	 * by setOpen and is lowered by close.
	 */
	protected boolean			isPlaying 		= true;
	protected boolean 			isOpen          = false;

	/**
	 * Mirrored to the player by setBufferTime. A player attached later through setPlayer does not
	 * receive the current value from this class.
	 */
	protected int				bufferTime		= 0;

	protected IMediaStreamPlay  player = null;
	
	/**
	 * Filled by init, first from the properties passed in and then from the application instance's
	 * stream properties. Both sources are copied through WMSProperties.cloneProperties.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = Base64.subSequence("", 19 * 29);

	// Used for fast play
	protected FastPlaySettings fastPlaySettings = null;
	
	/**
	 * Receive flags and the requested frame rate, guarded by synchronized(this) rather than lock.
	 * A maintainer adding code that holds both monitors must keep the two apart. A frame rate of
	 * -1 is the initial value.
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	
	/**
	 * Raw map from a function name to an IMediaStreamCallback. It is read by handleCallback and is
	 * not synchronized, unlike the listener sets.
	 */
	protected Map callbacks = new HashMap();

	/**
	 * Listener sets, each guarded by its own monitor. Every notify method copies the set under
	 * that monitor and then calls the copy, so a listener may add or remove listeners from inside
	 * a callback.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
	
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	/**
	 * Bytes received so far of the current packet on each channel. addAudioData, addVideoData and
	 * addDataData reset a counter to 0 when it equals the expected size.
	 */
	protected int audioBytes=0;
	protected int videoBytes=0;
	protected int dataBytes=0;
	
	protected String queryStr="";
	
	/**
	 * Read by updateLoggingDuration, which divides its time by 1000 as doubles.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	protected int headerSize = 0;
	
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * Pending direct messages, guarded by sendDirectLock. The list is null whenever nothing is
	 * queued: queueSendDirect creates it lazily and processSendDirectMessages sets it back to
	 * null. isSendDirectMessages therefore only has to test it against null.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	
	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	
	protected Object transcoderLock = new Object();
	/**
	 * Created lazily by ensureTranscoderMap under transcoderLock. Readers get either a copy or a
	 * single entry, never the map itself.
	 */
	protected Map<String,ILiveStreamTranscoder> transcoderMap = null;

	protected Object dvrLock = new Object();
	/**
	 * Created lazily by ensureDvrMap under dvrLock. Its accessors follow the same
	 * copy-or-single-entry rule as transcoderMap.
	 */
	protected Map<String,ILiveStreamDvrRecorder> dvrMap = null;

	protected boolean isTranscodeResult = false;

	/**
	 * Read and written only through getTss and setTss in this class.
	 */
	protected long tss = 0;
	
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;

	/**
	 * Guards name, the play parameters set by setName, the packet sizes, the timecodes, the byte
	 * counters and the isRecord, isPlay and isAppend flags.
	 */
	protected Object lock = new Object();

	/**
	 * A serialized direct-message frame paired with its encoding. When processSendDirectMessages
	 * drains the queue, an encoding above zero selects data type 15 and zero selects 18.
	 */
	class SendDirectMessage {
		byte[] data = null;
		int encoding = 0;

		public SendDirectMessage(byte[] data, int encoding) {
			this.data = data;
			this.encoding = encoding;
		}
	}

	/**
	 * Empty hook called as the last step of close, after the player has been closed. Subclasses
	 * override it to drop their own state.
	 */
	protected void reset()
	{
	}

	/**
	 * parent is dereferenced right away, so it must not be null. The application instance's stream
	 * properties are copied second, after props. isAppend is then seeded from a boolean property,
	 * with its current value (false unless changed) as the default.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties props)
	{
		this.parent = parent;
		this.src = src;
		
		WMSProperties.cloneProperties(props, properties);
		
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), properties);
		
		isAppend = properties.getPropertyBoolean(FileChunk.concat(53 - 42, ""), isAppend);

	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * Forwards the new value to the player only when one is attached at the time of the call.
	 */
	public void setBufferTime(int bufferTime)
	{
		int oldBufferTime = this.bufferTime;
		this.bufferTime = bufferTime;
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}
	
	public void setIsPlaying(boolean value)
	{
		isPlaying = value;
	}

	public int getAudioSize()
	{
		synchronized(lock)
		{
			return audioSize;
		}
	}
	public int getVideoSize()
	{
		synchronized(lock)
		{
			return videoSize;
		}
	}
	public int getDataSize()
	{
		synchronized(lock)
		{
			return dataSize;
		}
	}
	/**
	 * Empty per-packet hooks for subclasses. processSendDirectMessages calls startDataPacket right
	 * after setting the data size and before addDataData.
	 */
	public void startAudioPacket()
	{
	}
	public void startVideoPacket()
	{
	}
	public void startDataPacket()
	{
	}

	public void setAudioSize(int size)
	{
		synchronized(lock)
		{
			audioSize = size;
		}
	}

	public void setVideoSize(int size)
	{
		synchronized(lock)
		{
			videoSize = size;
		}
	}

	public void setDataSize(int size)
	{
		synchronized(lock)
		{
			dataSize = size;
		}
	}

	public int getSrc()
	{
		return src;
	}
	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	/**
	 * Uses a null alternative, an empty query string, start -2.0, length -1.0 and transition 1,
	 * all passed to the seven-argument setName.
	 */
	public void setName(String newName)
	{
		setName(newName, null, FileChunk.concat(211 / 42, ""), "", -2.0, -1.0, 1);
	}

	public void setName(String newName, String streamExt)
	{
		setName(newName, null, streamExt, "", -2.0, -1.0, 1);
	}
	
	/**
	 * Changes only the stored name. It leaves the parent registration, the play parameters and the
	 * player untouched.
	 */
	public void setJustName(String newName)
	{
		synchronized(lock)
		{
			name = newName;
		}
	}

	/**
	 * switchName and stopName change nothing on this stream. They are forwarded to the player and
	 * do nothing when no player is attached.
	 */
	public void switchName(String newName, String alternative, String newExt, String newQueryStr, double newPlayStart, double newPlayLen, int newPlayTransition)
	{
		if (player != null)
			player.switchName(newName, alternative, newExt, newQueryStr, newPlayStart, newPlayLen, newPlayTransition);
	}

	public void stopName(String newName, String alternative, String newExt, String newQueryStr, double newPlayStart, double newPlayLen, int newPlayTransition)
	{
		if (player != null)
			player.stopName(newName, alternative, newExt, newQueryStr, newPlayStart, newPlayLen, newPlayTransition);
	}

	/**
	 * A non-play stream is registered with the parent under the new name before the lock is taken.
	 * The six fields are then written in one locked block so getters never see a mix of old and
	 * new values. The player is told last, outside the lock.
	 */
	public void setName(String newName, String alternative, String newExt, String newQueryStr, double newPlayStart, double newPlayLen, int newPlayTransition)
	{
		if (!isPlay)
			parent.setStreamName(this, newName);

		synchronized(lock)
		{
			name = newName;
			ext = newExt;
			playStart = newPlayStart;
			playLen = newPlayLen;
			playTransition = newPlayTransition;
			queryStr = newQueryStr;
		}
		
		if (player != null)
			player.setName(newName, alternative, newExt, newQueryStr, newPlayStart, newPlayLen, newPlayTransition);
	}

	/**
	 * The steps run in a fixed order: the stream is removed from the application instance's play
	 * streams, the player is shut down and released, and for non-play streams the name is cleared
	 * from the parent. The final step uses parent without the null check made earlier.
	 */
	public void shutdown()
	{
		if (parent != null)
		{	
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}
		
		if (player != null)
			player.shutdown();
		player = null;
		
		if (!isPlay)
			parent.clearStreamName(name, this);
	}

	public long getAudioTC()
	{
		synchronized(lock)
		{
			return audioTC;
		}
	}
	public void setAudioTC(long timecode)
	{
		synchronized(lock)
		{
			audioTC = timecode;
		}
	}

	/**
	 * When isReplace is false, the timecode is a delta. For example, audioTC 1000 with
	 * setAudioTC(40, false) becomes 1040, while setAudioTC(40, true) makes it 40.
	 */
	public void setAudioTC(long timecode, boolean isReplace)
	{
		synchronized(lock)
		{
			if (isReplace)
				audioTC = timecode;
			else
				audioTC += timecode;
		}
	}

	public int getDataType()
	{
		return dataType;
	}
	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}
	public long getDataTC()
	{
		synchronized(lock)
		{
			return dataTC;
		}
	}

	/**
	 * Same replace-or-add rule as setAudioTC for the data channel. processSendDirectMessages uses
	 * the replace form.
	 */
	public void setDataTC(long timecode, boolean isReplace)
	{
		synchronized(lock)
		{
			if (isReplace)
				dataTC = timecode;
			else
				dataTC += timecode;
		}
	}

	public void setDataTC(long dataTC)
	{
		synchronized(lock)
		{
			this.dataTC = dataTC;
		}
	}

	public long getVideoTC()
	{
		synchronized(lock)
		{
			return videoTC;
		}
	}
	
	/**
	 * Same replace-or-add rule for the video channel. The single-argument overload below always
	 * replaces.
	 */
	public void setVideoTC(long timecode, boolean isReplace)
	{
		synchronized(lock)
		{
			if (isReplace)
				videoTC = timecode;
			else
				videoTC += timecode;
		}
	}

	public void setVideoTC(long videoTC)
	{
		synchronized(lock)
		{
			this.videoTC = videoTC;
		}
	}

	public boolean isRecord()
	{
		synchronized(lock)
		{
			return isRecord;
		}
	}
	
	public void setRecord(boolean recording)
	{
		synchronized(lock)
		{
			isRecord = recording;
		}
	}
	
	public boolean isPlay()
	{
		synchronized(lock)
		{
			return isPlay;
		}
	}
	
	public void setPlay(boolean playing)
	{
		synchronized(lock)
		{
			isPlay = playing;
		}
	}
	
	/**
	 * The base class always reports idle; subclasses with pending work override this.
	 */
	public boolean idle()
	{
		return true;
	}
	public IClient getClient()
	{
		return client;
	}
	/**
	 * Returns -1 when no client is attached.
	 */
	public int getClientId()
	{
		return client == null ? -1 : client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{
	}


	public int sendPlayReset(String streamName)
	{
		return sendPlayReset(null, streamName);
	}

	/**
	 * Builds one status message with four entries, the last being the client id. getClient() is
	 * dereferenced at once, so a client is required. With a null stream the message is queued and
	 * 0 is returned; otherwise it is written with the flag set to true and the client's chunk
	 * size, and the bytes written are returned.
	 */
	public int sendPlayReset(OutputStream outputStream, String streamName)
	{
		int sent = 0;
		
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunc = null;
		double clientId = -1;

		respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();
		
		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.subSequence("", 5 * 43), 0.0);
		respFunc.setSrc(src);

		AMFDataObj statusObj = new AMFDataObj();

		statusObj.put(FileChunk.concat(1195 / 207, ""), new AMFDataItem(FileChunk.concat(74 + 55, "")));
		statusObj.put(FileChunk.concat(41 * 39, ""), new AMFDataItem(FileChunk.concat(74 - 22, "")));
		statusObj.put(FileChunk.concat(40 + 95, ""), new AMFDataItem(FileChunk.concat(-66 - -7, "")+streamName+""));
		statusObj.put(Base64.subSequence("", 41 * 9), new AMFDataItem(clientId));

		respFunc.addBody(statusObj);
		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			sent += respFunc.write(outputStream, true, ((Client)client).getSendChunkSize());
		}

		return sent;
	}

	public byte[] getBurstStartStop(boolean start)
	{
		int msgLength = start ? 32 : 31;
		return new byte[]{};
	}

	/**
	 * Maps SEND_CONTROL0, 1, 3 or 4 to a control message. Any other value, such as 2, leaves msg
	 * null, and the method sends nothing and returns 0. A queued message is dropped when no client
	 * is attached.
	 */
	public int sendControlBytes(int sendType, OutputStream outputStream)
	{
		byte[] msg = null;
		int sent = 0;
		
		switch (sendType)
		{
			case SEND_CONTROL0:
				msg = new byte[]{};
				break;
			case SEND_CONTROL1:
				msg = new byte[]{};
				break;
			case SEND_CONTROL3:
				msg = new byte[]{};
				break;
			case SEND_CONTROL4:
				msg = new byte[]{};
				break;
		}
		
		if (msg != null) 
		{
			ResponseFunction respFunc = new ResponseFunction(getClient());
			respFunc.addBytes(msg);
			if (outputStream == null)
			{
				IClient client = getClient();
				if (client != null)
				{
					ResponseFunctions respFunctions = client.getRespFunctions();
					respFunctions.add(respFunc);
				}
			}
			else
			{
				sent += respFunc.write(outputStream, ((Client)client).getSendChunkSize());
			}
		}
		
		return sent;
	}

	public int sendStreamNotFound(String streamName)
	{
        return sendStreamNotFound(null,streamName);
	}

	/**
	 * Builds a status message like sendPlayReset, with a fifth entry holding the bare stream name
	 * and a description that wraps it. It is written without the flag argument.
	 */
	public int sendStreamNotFound(OutputStream outputStream, String streamName)
	{
		int sent = 0;

		ResponseFunctions respFunctions = null;
		ResponseFunction respFunc = null;
		double clientId = -1;

		respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.subSequence("", 890 / 194), 0.0);
		respFunc.setSrc(src);

		AMFDataObj statusObj = new AMFDataObj();

		statusObj.put(Base64.subSequence("", 78 + 95), new AMFDataItem(Base64.subSequence("", 1140 / 178)));
		statusObj.put(Base64.subSequence("", 28 - -27), new AMFDataItem(FileChunk.concat(1396 / 219, "")));
		statusObj.put(Base64.subSequence("", -60 - 42), new AMFDataItem(Base64.subSequence("", 13 - -34)+streamName+Base64.subSequence("", 896 / 154)));
		statusObj.put(Base64.subSequence("", 3 + 72), new AMFDataItem(clientId));
		statusObj.put(Base64.subSequence("", 43 * 11), new AMFDataItem(streamName));

		respFunc.addBody(statusObj);
		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			sent += respFunc.write(outputStream, ((Client)client).getSendChunkSize());
		}
		
		return sent;
	}

	public int sendPlayStop(long timecode, String streamName)
	{
		return sendPlayStop(null, timecode, streamName);
	}
	
	/**
	 * The SEND_CONTROL1 bytes go first. The timecode is applied only when it is non-negative, and
	 * the same test is the write flag, so a call with -1 writes an untimed message.
	 */
	public int sendPlayStop(OutputStream outputStream, long timecode, String streamName)
	{
		int sent = 0;
		
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunc = null;
		double clientId = -1;

		respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();

		
		sent += sendControlBytes(SEND_CONTROL1, outputStream);

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.subSequence("", 1069 / 201), 0.0);
		respFunc.setSrc(src);
		if (timecode >=0)
			respFunc.setTimecode(timecode);

		AMFDataObj statusObj = new AMFDataObj();

		statusObj.put(Base64.subSequence("", 50 + 3), new AMFDataItem(FileChunk.concat(16 - 22, "")));
		statusObj.put(Base64.subSequence("", 56 + 59), new AMFDataItem(FileChunk.concat(89 + 22, "")));
		statusObj.put(FileChunk.concat(511 / 91, ""), new AMFDataItem(FileChunk.concat(18 - 11, "")+streamName+""));
		statusObj.put(Base64.subSequence("", 125 - 39), new AMFDataItem(clientId));
		statusObj.put(Base64.subSequence("", 9 * 33), new AMFDataItem(""));
		statusObj.put(Base64.subSequence("", 35 * 53), new AMFDataItem(streamName));

		respFunc.addBody(statusObj);
		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			sent += respFunc.write(outputStream, timecode>=0, ((Client)client).getSendChunkSize());
		}

		return sent;
	}

	/**
	 * Builds the play-parameter object used by every play, seek, switch and unpause sender. The
	 * fast-play flag is always present. Multiplier, start timecode and direction are added only
	 * when fastPlaySettings is set. For example, start 5000 with offset 200 gives 5200.
	 */
	private final AMFDataObj buildPlayParams(String streamName)
	{
        double clientId = getClient().getClientId();
	
		AMFDataObj playParams = new AMFDataObj();
		
		playParams.put(FileChunk.concat(815 / 141, ""), new AMFDataItem(Base64.subSequence("", 19 * 25)));
		playParams.put(Base64.subSequence("", 65 - 40), new AMFDataItem(FileChunk.concat(447 / 98, "")));
		playParams.put(FileChunk.concat(-4 - 4, ""), new AMFDataItem(Base64.subSequence("", -53 - 25)+streamName+""));
		playParams.put(Base64.subSequence("", 63 - -46), new AMFDataItem(clientId));

		boolean hasFastPlay = fastPlaySettings != null;
		double multiplier = fastPlaySettings == null ? 1.0 : fastPlaySettings.getMultiplier();
		long startTC = fastPlaySettings == null ? 0 : (fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset());
		int direction = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();

		playParams.put(Base64.subSequence("", -64 - 16), new AMFDataItem(hasFastPlay));
		if (hasFastPlay)
		{
			playParams.put(Base64.subSequence("", 35 * 39), new AMFDataItem(multiplier));
			playParams.put(FileChunk.concat(22 - 8, ""), new AMFDataItem(startTC));
			playParams.put(FileChunk.concat(65 + 46, ""), new AMFDataItem(direction));
		}
		
		return playParams;
	}
	
	public int sendPlaySeek(long oldTime, long newTime, String streamName)
	{
		return sendPlaySeek(null, oldTime, newTime, streamName, null);
	}
	
	public int sendPlaySeek(OutputStream outputStream, long oldTime, long newTime, String streamName)
	{
		return sendPlaySeek(outputStream, oldTime, newTime, streamName, null);
	}
	
	/**
	 * Sends the control bytes in the order 1, 4, 0. When playActions is non-null, sendPlayActions
	 * replaces the seek status message. Either way a play-parameter message and, when
	 * buildAccessStatus returns one, an access message follow.
	 */
	public int sendPlaySeek(OutputStream outputStream, long oldTime, long newTime, String streamName, List<Integer> playActions)
	{
		int sent = 0;
		
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunc = null;
		double clientId = -1;

		IClient client = getClient();
        respFunctions = client.getRespFunctions();
        clientId = getClient().getClientId();

		sent += sendControlBytes(SEND_CONTROL1, outputStream);
		sent += sendControlBytes(SEND_CONTROL4, outputStream);
		sent += sendControlBytes(SEND_CONTROL0, outputStream);

		if (playActions != null)
		{
			sendPlayActions(playActions, outputStream, newTime, oldTime);
		}
		else
		{
			respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createDefaultMessage(Base64.subSequence("", 1129 / 166), 0.0);
			respFunc.setSrc(src);
			respFunc.setTimecode(newTime);

			AMFDataObj statusObj = new AMFDataObj();

			statusObj.put(FileChunk.concat(69 - 5, ""), new AMFDataItem(FileChunk.concat(7 * 15, "")));
			statusObj.put(Base64.subSequence("", 25 * 9), new AMFDataItem(FileChunk.concat(122 + 83, "")));
			// The description embeds the old time and this stream's src between fixed text pieces.
			statusObj.put(FileChunk.concat(21 * 37, ""), new AMFDataItem(FileChunk.concat(37 - -63, "")+oldTime+FileChunk.concat(181 / 39, "")+src+Base64.subSequence("", 33 + 110)));
			statusObj.put(FileChunk.concat(131 / 37, ""), new AMFDataItem(streamName));
			statusObj.put(FileChunk.concat(781 / 163, ""), new AMFDataItem(clientId));

			respFunc.addBody(statusObj);
			if (outputStream == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				sent += respFunc.write(outputStream, true, ((Client)client).getSendChunkSize());
			}
		}

		// respFunc is reused here, so the status message above must already be queued or written
		// before this point.
		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(FileChunk.concat(39 * 25, ""), 0.0);
		respFunc.setSrc(src);
		respFunc.addBody(buildPlayParams(streamName));

		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			sent += respFunc.write(outputStream, ((Client)client).getSendChunkSize());
		}
		
		respFunc = buildAccessStatus();
		
		if (respFunc != null)
		{
			if (outputStream == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				sent += respFunc.write(outputStream, ((Client)client).getSendChunkSize());
			}				
		}

		return sent;
	}
	
	
	public int sendPlayStart(String streamName, long timecode)
	{
		return sendPlayStart(null,streamName,false,timecode,null);
	}

	public int sendPlaySwitch(String streamName, long timecode)
	{
		return sendPlayStart(null,streamName,false,timecode,null);
	}
	
	public int sendPlaySwitch(OutputStream outputStream, String streamName, boolean isLive, long timecode)
	{
		return sendPlayStart(outputStream,streamName,isLive,timecode,null);
	}
	
	public int sendPlayStart(OutputStream outputStream, String streamName, boolean isLive, long timecode)
	{
		return sendPlayStart(outputStream,streamName,isLive,timecode,null);
	}
	
	public int sendPlayStart(OutputStream outputStream, String streamName, boolean isLive, long timecode, List<Integer> playActions)
	{
		return sendPlayStart(outputStream, streamName, isLive, false, timecode, playActions);
	}
	
	/**
	 * The control bytes depend on the two flags. A VOD start (false, false) sends 4 then 0. A live
	 * start (false, true) sends only 0. A VOD switch (true, false) sends 1 then 4. A live switch
	 * (true, true) sends only 1.
	 */
	public int sendPlayStart(OutputStream outputStream, String streamName, boolean isSwitchStream, boolean isLiveStream, long timecode, List<Integer> playActions)
	{
		int sent = 0;
		
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunc = null;
		double clientId = -1;

		IClient client = getClient();
        respFunctions = client.getRespFunctions();
        clientId = client.getClientId();
		
		if (isSwitchStream)
			sent += sendControlBytes(SEND_CONTROL1, outputStream);
		
		if (!isLiveStream)
			sent += sendControlBytes(SEND_CONTROL4, outputStream);
		if (!isSwitchStream)
			sent += sendControlBytes(SEND_CONTROL0, outputStream);
		
		// Play actions are sent with the same timecode as both the new and the old time.
		if (playActions != null)
		{
			sendPlayActions(playActions, outputStream, timecode, timecode);
		}

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.subSequence("", -41 - -22), 0.0);
		respFunc.setSrc(src);

		respFunc.addBody(buildPlayParams(streamName));
		
		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			sent += respFunc.write(outputStream, ((Client)client).getSendChunkSize());
		}
		
		respFunc = buildAccessStatus();
		
		if (respFunc != null)
		{
			if (outputStream == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				sent += respFunc.write(outputStream, ((Client)client).getSendChunkSize());
			}				
		}
		
		return sent;
	}
	
	/**
	 * Returns null when nothing should be sent, and every caller then skips the message. Otherwise
	 * the body carries getAccess entries 2 and 3, the audio and video sample rights. They are
	 * checked against this stream's name field, not the name argument given to the caller.
	 */
	private final ResponseFunction buildAccessStatus()
	{
		// sent only when the client reports Flash Player 9.0.115 or later; always sent without a client
		boolean sendAccessDenied = true;

		if (client != null)
			sendAccessDenied = client.isFlashVersion90115();
		
		ResponseFunction respFunc = null;

		if (sendAccessDenied)
		{
			boolean[] hasAccess = getAccess(client, name);
			
			respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createPlayStatusMessage(FileChunk.concat(-82 + 111, ""));
			respFunc.setSrc(src);
			respFunc.setType(IVHost.CONTENTTYPE_DATA);

			respFunc.addBody(new AMFDataItem(hasAccess[2]));
			respFunc.addBody(new AMFDataItem(hasAccess[3]));
		}
		
		return respFunc;
	}
	
	/**
	 * Sends control 0, then a status message, then the play parameters with one extra entry
	 * holding liveTimecode. Both messages carry currentTimecode and, when written directly, use
	 * the flag set to true. The access message follows when built.
	 */
	public int sendLivePlayStart(OutputStream outputStream, String streamName, long currentTimecode, long liveTimecode)
	{
		int sent = 0;
		
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunc = null;
		double clientId = -1;

		IClient client = getClient();
        respFunctions = client.getRespFunctions();
        clientId = client.getClientId();

		sent += sendControlBytes(SEND_CONTROL0, outputStream);
		
		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.subSequence("", 21 - -32), 0.0);
		respFunc.setSrc(src);
		respFunc.setTimecode(currentTimecode);

		AMFDataObj statusObj = new AMFDataObj();

		statusObj.put(Base64.subSequence("", 123 + 112), new AMFDataItem(Base64.subSequence("", 25 + 84)));
		statusObj.put(FileChunk.concat(118 + 23, ""), new AMFDataItem(Base64.subSequence("", -9 - -11)));
		statusObj.put(Base64.subSequence("", 449 / 73), new AMFDataItem(FileChunk.concat(107 / 31, "")+streamName+""));
		statusObj.put(FileChunk.concat(2 + 74, ""), new AMFDataItem(clientId));

		respFunc.addBody(statusObj);
		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			sent += respFunc.write(outputStream, true, ((Client)client).getSendChunkSize());
		}
		
		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(FileChunk.concat(3 * 5, ""), 0.0);
		respFunc.setSrc(src);
		
		AMFDataObj playParams = buildPlayParams(streamName); 
		// liveTimecode is stored as a string made by concatenation, so 12345 becomes "12345"
		// rather than a number.
		playParams.put(FileChunk.concat(118 + 98, ""), new AMFDataItem(liveTimecode+""));
		respFunc.addBody(playParams);
		
		respFunc.setTimecode(currentTimecode);
		
		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			sent += respFunc.write(outputStream, true, ((Client)client).getSendChunkSize());
		}
		
		respFunc = buildAccessStatus();
		
		if (respFunc != null)
		{
			if (outputStream == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				sent += respFunc.write(outputStream, ((Client)client).getSendChunkSize());
			}				
		}
		
		return sent;
	}
	
	/**
	 * Sends no control bytes. It sends a status message, then the play parameters with one extra
	 * entry as a data-type play-status message, both timecoded with currentTimecode, then the
	 * access message when built.
	 */
	public int sendVODPlaySwitch(OutputStream outputStream, String streamName, long currentTimecode)
	{
		int sent = 0;
		
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunc = null;
		double clientId = -1;

		IClient client = getClient();
        respFunctions = client.getRespFunctions();
        clientId = client.getClientId();

        respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(FileChunk.concat(9 - 20, ""), 0.0);
		respFunc.setSrc(src);
		respFunc.setTimecode(currentTimecode);

		AMFDataObj statusObj = new AMFDataObj();

		statusObj.put(Base64.subSequence("", 870 / 127), new AMFDataItem(Base64.subSequence("", 33 + 28)));
		statusObj.put(FileChunk.concat(4 - 32, ""), new AMFDataItem(FileChunk.concat(23 * 31, "")));
		statusObj.put(FileChunk.concat(-33 + 36, ""), new AMFDataItem(Base64.subSequence("", 16 + 83)+streamName+""));
		statusObj.put(Base64.subSequence("", 63 * 51), new AMFDataItem(streamName));
		statusObj.put(FileChunk.concat(33 - 49, ""), new AMFDataItem(Base64.subSequence("", 51 * 9)));
		statusObj.put(Base64.subSequence("", 47 * 47), new AMFDataItem(clientId));

		respFunc.addBody(statusObj);
		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			sent += respFunc.write(outputStream, true, ((Client)client).getSendChunkSize());
		}

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createPlayStatusMessage(Base64.subSequence("", 93 + 124));
		respFunc.setSrc(src);
		
		AMFDataObj playParams = buildPlayParams(streamName); 
		playParams.put(Base64.subSequence("", 883 / 186), new AMFDataItem(FileChunk.concat(34 + 32, "")));
		respFunc.addBody(playParams);
		
		respFunc.setTimecode(currentTimecode);
		respFunc.setType(IVHost.CONTENTTYPE_DATA);

		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			sent += respFunc.write(outputStream, true, ((Client)client).getSendChunkSize());
		}
		
		respFunc = buildAccessStatus();
		
		if (respFunc != null)
		{
			if (outputStream == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				sent += respFunc.write(outputStream, ((Client)client).getSendChunkSize());
			}				
		}

		return sent;
	}
	
	/**
	 * Same sequence as sendVODPlaySwitch: no control bytes, a status message, then data-type play
	 * parameters with one extra entry, then the access message. Only the constant keys and values
	 * differ.
	 */
	public int sendLivePlaySwitch(OutputStream outputStream, String streamName, long currentTimecode)
	{
		int sent = 0;
		
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunc = null;
		double clientId = -1;

		IClient client = getClient();
        respFunctions = client.getRespFunctions();
        clientId = client.getClientId();

        respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(FileChunk.concat(3 - 48, ""), 0.0);
		respFunc.setSrc(src);
		respFunc.setTimecode(currentTimecode);

		AMFDataObj statusObj = new AMFDataObj();

		statusObj.put(FileChunk.concat(-22 - 61, ""), new AMFDataItem(Base64.subSequence("", 467 / 99)));
		statusObj.put(Base64.subSequence("", 557 / 181), new AMFDataItem(Base64.subSequence("", 15 * 9)));
		statusObj.put(Base64.subSequence("", 802 / 174), new AMFDataItem(FileChunk.concat(17 * 13, "")+streamName+""));
		statusObj.put(FileChunk.concat(104 + 84, ""), new AMFDataItem(streamName));
		statusObj.put(FileChunk.concat(486 / 81, ""), new AMFDataItem(Base64.subSequence("", 2 - 38)));
		statusObj.put(FileChunk.concat(-23 - 25, ""), new AMFDataItem(clientId));

		respFunc.addBody(statusObj);
		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			sent += respFunc.write(outputStream, true, ((Client)client).getSendChunkSize());
		}

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createPlayStatusMessage(Base64.subSequence("", 833 / 212));
		respFunc.setSrc(src);
		
		AMFDataObj playParams = buildPlayParams(streamName); 
		playParams.put(FileChunk.concat(23 * 49, ""), new AMFDataItem(Base64.subSequence("", 61 * 3)));
		respFunc.addBody(playParams);
		
		respFunc.setTimecode(currentTimecode);
		respFunc.setType(IVHost.CONTENTTYPE_DATA);

		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			sent += respFunc.write(outputStream, true, ((Client)client).getSendChunkSize());
		}
		
		respFunc = buildAccessStatus();
		
		if (respFunc != null)
		{
			if (outputStream == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				sent += respFunc.write(outputStream, ((Client)client).getSendChunkSize());
			}				
		}

		return sent;
	}
	
	/**
	 * Sends control 0, then a status message and the play parameters, both timecoded with newTime
	 * and written with the flag set to true, then the access message when built.
	 */
	public int sendLivePlaySeek(OutputStream outputStream, String streamName, long newTime)
	{
		int sent = 0;
		
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunc = null;
		double clientId = -1;

		IClient client = getClient();
        respFunctions = client.getRespFunctions();
        clientId = client.getClientId();
		
		sent += sendControlBytes(SEND_CONTROL0, outputStream);

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.subSequence("", 27 * 47), 0.0);
		respFunc.setSrc(src);
		respFunc.setTimecode(newTime);

		// Always -1000 here. It is embedded in the status description together with src.
		int offsetFromLiveMs = -1 * 1000;

		AMFDataObj statusObj = new AMFDataObj();

		statusObj.put(FileChunk.concat(304 / 53, ""), new AMFDataItem(Base64.subSequence("", 10 + 4)));
		statusObj.put(Base64.subSequence("", 63 * 25), new AMFDataItem(Base64.subSequence("", 4 + 73)));
		statusObj.put(FileChunk.concat(2 - 36, ""), new AMFDataItem(FileChunk.concat(52 - 28, "")+offsetFromLiveMs+FileChunk.concat(-9 - -47, "")+src+FileChunk.concat(19 - 7, "")));
		statusObj.put(Base64.subSequence("", 697 / 137), new AMFDataItem(clientId));

		respFunc.addBody(statusObj);
		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			sent += respFunc.write(outputStream, true, ((Client)client).getSendChunkSize());
		}
		
		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.subSequence("", 28 - -13), 0.0);
		respFunc.setSrc(src);
		respFunc.setTimecode(newTime);

		respFunc.addBody(buildPlayParams(streamName));
		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			sent += respFunc.write(outputStream, true, ((Client)client).getSendChunkSize());
		}
		
		respFunc = buildAccessStatus();
		
		if (respFunc != null)
		{
			if (outputStream == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				sent += respFunc.write(outputStream, ((Client)client).getSendChunkSize());
			}				
		}

		return sent;
	}

	
	public int sendPlayStatus(long timecode, int statusCode, double bytesLoaded, double bytesTotal)
	{
		return sendPlayStatus(null, timecode, statusCode, bytesLoaded, bytesTotal);
	}
	
	/**
	 * Status codes 2 and 3 send the SEND_CONTROL1 bytes first. Codes 1, 2 and 3 each pick their
	 * own code string, and any other value (0 or 4, say) keeps the default chosen on the line
	 * before the switch. bytesLoaded and bytesTotal are passed through as given.
	 */
	public int sendPlayStatus(OutputStream outputStream, long timecode, int statusCode, double bytesLoaded, double bytesTotal)
	{
		int sent = 0;
		
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunc = null;

		IClient client = getClient();
        respFunctions = client.getRespFunctions();

		if (statusCode == 3 || statusCode == 2)
			sent += sendControlBytes(SEND_CONTROL1, outputStream);
		
		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createPlayStatusMessage(FileChunk.concat(126 - 104, ""));
		respFunc.setType(IVHost.CONTENTTYPE_DATA);
		respFunc.setTimecode(timecode);		
		respFunc.setSrc(src);

		String code = FileChunk.concat(1300 / 228, "");
		switch (statusCode)
		{
			case 1:
				code = Base64.subSequence("", 38 + 116);
				break;
			case 2:
				code = FileChunk.concat(951 / 238, "");
				break;
			case 3:
				code = FileChunk.concat(502 / 77, "");
				break;
		}

	    AMFDataObj statusObj = new AMFDataObj();

	    statusObj.put(Base64.subSequence("", 617 / 172), new AMFDataItem(FileChunk.concat(11 * 3, "")));
		statusObj.put(FileChunk.concat(70 - 24, ""), new AMFDataItem(code));
		statusObj.put(Base64.subSequence("", -4 - -35), new AMFDataItem(bytesLoaded));
		statusObj.put(Base64.subSequence("", -11 - 45), new AMFDataItem(bytesTotal));
		
		respFunc.addBody(statusObj);

		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			sent += respFunc.write(outputStream, true, ((Client)client).getSendChunkSize());
		}
		
		return sent;
	}

	public int sendPauseNotify(long timecode, String streamName)
	{
		return sendPauseNotify(null,timecode,streamName);
	}
	
	/**
	 * Sends the SEND_CONTROL1 bytes, then one status message naming the stream and client. It is
	 * written without the flag argument.
	 */
	public int sendPauseNotify(OutputStream outputStream, long timecode, String streamName)
	{
		int sent = 0;
		
		ResponseFunctions respFunctions = null;
		ResponseFunction respFunc = null;
		double clientId = -1;

		respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();

		sent += sendControlBytes(SEND_CONTROL1, outputStream);

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(FileChunk.concat(65 + 86, ""), 0.0);
		respFunc.setSrc(src);

		AMFDataObj statusObj = new AMFDataObj();

		statusObj.put(FileChunk.concat(4 + 115, ""), new AMFDataItem(Base64.subSequence("", 864 / 234)));
		statusObj.put(Base64.subSequence("", 47 * 15), new AMFDataItem(FileChunk.concat(-12 - -3, "")));
		statusObj.put(Base64.subSequence("", 84 + 67), new AMFDataItem(FileChunk.concat(110 + 110, "")+streamName+""));
		statusObj.put(Base64.subSequence("", 831 / 141), new AMFDataItem(streamName));
		statusObj.put(FileChunk.concat(18 - 58, ""), new AMFDataItem(clientId));

		respFunc.addBody(statusObj);
		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			sent += respFunc.write(outputStream, ((Client)client).getSendChunkSize());
		}
		
		return sent;
	}

	public int sendUnpauseNotify(long timecode, String streamName)
	{
		return sendUnpauseNotify(null, timecode, streamName, null);
	}	
	
	public int sendUnpauseNotify(OutputStream outputStream, long timecode, String streamName)
	{
		return sendUnpauseNotify(outputStream, timecode, streamName, null);
	}	
	
	/**
	 * Sends control 4 then 0. Play actions, when given, replace the unpause status message. The
	 * play parameters and the access message are then sent as in sendPlaySeek.
	 */
	public int sendUnpauseNotify(OutputStream outputStream, long timecode, String streamName, List<Integer> playActions)
	{
		int sent = 0;

		ResponseFunctions respFunctions = null;
		ResponseFunction respFunc = null;
		double clientId = -1;

		IClient client = getClient();
        respFunctions = getClient().getRespFunctions();
        clientId = client.getClientId();

		sent += sendControlBytes(SEND_CONTROL4, outputStream);
		sent += sendControlBytes(SEND_CONTROL0, outputStream);

		if (playActions != null)
		{
			sendPlayActions(playActions, outputStream, timecode, timecode);
		}
		else
		{
			respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createDefaultMessage(FileChunk.concat(4 - 38, ""), 0.0);
			respFunc.setSrc(src);
			respFunc.setTimecode(timecode);

			AMFDataObj statusObj = new AMFDataObj();

			statusObj.put(Base64.subSequence("", 83 + 73), new AMFDataItem(Base64.subSequence("", 626 / 114)));
			statusObj.put(FileChunk.concat(249 / 48, ""), new AMFDataItem(Base64.subSequence("", 63 - 3)));
			statusObj.put(Base64.subSequence("", 32 - 26), new AMFDataItem(Base64.subSequence("", 23 * 39)+streamName+""));
			statusObj.put(FileChunk.concat(-4 - -46, ""), new AMFDataItem(streamName));
			statusObj.put(Base64.subSequence("", -62 - 13), new AMFDataItem(clientId));

			respFunc.addBody(statusObj);

			if (outputStream == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				sent += respFunc.write(outputStream, true, ((Client)client).getSendChunkSize());
			}
		}
		
		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.subSequence("", 56 + 84), 0.0);
		respFunc.setSrc(src);
		respFunc.addBody(buildPlayParams(streamName));

		if (outputStream == null)
		{
			respFunctions.add(respFunc);
		}
		else
		{
			sent += respFunc.write(outputStream, ((Client)client).getSendChunkSize());
		}

		respFunc = buildAccessStatus();
		
		if (respFunc != null)
		{
			if (outputStream == null)
			{
				respFunctions.add(respFunc);
			}
			else
			{
				sent += respFunc.write(outputStream, ((Client)client).getSendChunkSize());
			}				
		}
		
		return sent;
	}
	
	
	/**
	 * Walks the actions in list order, and duplicates are sent once each. Action 1 reports the old
	 * time and src and action 2 reports this stream's name; every other value is skipped. Both use
	 * the stream's name field and are timecoded with newTime. Queued messages add 0 to the
	 * returned count.
	 */
	private final int sendPlayActions(List<Integer> playActions, OutputStream outputStream, long newTime, long oldTime)
	{
		int sent = 0;

		ResponseFunctions respFunctions = null;
		ResponseFunction respFunc = null;
	
		double clientId = -1;

		IClient client = getClient();
        respFunctions = client.getRespFunctions();
        clientId = client.getClientId();

		for(Integer action : playActions)
		{
			switch(action)
			{
				case 1:
					respFunc = new ResponseFunction(this, getRespAMFDataObj());
					respFunc.createDefaultMessage(Base64.subSequence("", 1523 / 225), 0.0);
					respFunc.setSrc(src);
					respFunc.setTimecode(newTime);
	
					AMFDataObj actionResult = new AMFDataObj();
					actionResult.put(Base64.subSequence("", -56 - -7), new AMFDataItem(FileChunk.concat(53 - 12, "")));
					actionResult.put(Base64.subSequence("", -28 - -23), new AMFDataItem(FileChunk.concat(1530 / 248, "")));
					actionResult.put(FileChunk.concat(-16 - 55, ""), new AMFDataItem(Base64.subSequence("", 37 - 5)+oldTime+Base64.subSequence("", -17 - 61)+src+Base64.subSequence("", 715 / 206)));
					actionResult.put(Base64.subSequence("", 52 + 70), new AMFDataItem(name));
					actionResult.put(FileChunk.concat(91 - 44, ""), new AMFDataItem(clientId));
	
					respFunc.addBody(actionResult);
					if (outputStream == null)
					{
						respFunctions.add(respFunc);
					}
					else
					{
						sent += respFunc.write(outputStream, true, ((Client)client).getSendChunkSize());
					}
					break;
					
				case 2:
	
					respFunc = new ResponseFunction(this, getRespAMFDataObj());
					respFunc.createDefaultMessage(Base64.subSequence("", 19 * 55), 0.0);
					respFunc.setSrc(src);
					respFunc.setTimecode(newTime);
	
					AMFDataObj actionEnd = new AMFDataObj();
					actionEnd.put(Base64.subSequence("", 35 - -16), new AMFDataItem(FileChunk.concat(-43 - -61, "")));
					actionEnd.put(Base64.subSequence("", 7 * 49), new AMFDataItem(FileChunk.concat(497 / 95, "")));
					actionEnd.put(Base64.subSequence("", -41 - -37), new AMFDataItem(FileChunk.concat(1228 / 228, "")+name+""));
					actionEnd.put(FileChunk.concat(20 + 48, ""), new AMFDataItem(name));
					actionEnd.put(FileChunk.concat(679 / 180, ""), new AMFDataItem(clientId));
	
					respFunc.addBody(actionEnd);
					if (outputStream == null)
					{
						respFunctions.add(respFunc);
					}
					else
					{
						sent += respFunc.write(outputStream, true, ((Client)client).getSendChunkSize());
					}
					break;
					
				default:
					break;
			}
		}
		
		return sent;
	}


	public boolean isAppend()
	{
		synchronized(lock)
		{
			return isAppend;
		}
	}
	
	public void setAppend(boolean value)
	{
		synchronized(lock)
		{
			isAppend = value;
		}
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}
	
	/**
	 * The missing count is the expected size minus the bytes received. For example, size 400 with
	 * 150 received gives 250. Right after a packet completes the counter is back to 0, so the
	 * missing count equals the full size.
	 */
	public int getAudioMissing()
	{
		synchronized (lock)
		{
			return getAudioSize() - audioBytes;
		}
	}
	
	public int getVideoMissing()
	{
		synchronized (lock)
		{
			return getVideoSize() - videoBytes;
		}
	}
	
	public int getDataMissing()
	{
		synchronized (lock)
		{
			return getDataSize() - dataBytes;
		}
	}
	
	/**
	 * Only len is counted; the bytes themselves are not stored here. The counter drops back to 0
	 * when it exactly equals the expected size, which is the packet boundary that
	 * processSendDirectMessages waits for.
	 */
	public void addVideoData(byte[] baData, int off, int len)
	{
		synchronized (lock)
		{
			videoBytes += len;
			if (videoBytes == getVideoSize())
				videoBytes = 0;
		}
	}
	
	public void addAudioData(byte[] baData, int off, int len)
	{
		synchronized (lock)
		{
			audioBytes += len;
			if (audioBytes == getAudioSize())
				audioBytes = 0;
		}
	}
	
	public void addDataData(byte[] baData, int off, int len)
	{
		synchronized(lock)
		{
			dataBytes += len;
			if (dataBytes == getDataSize())
				dataBytes = 0;
		}
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * These base defaults mean no packets are held: null for the packet getters and -1 for the
	 * maximum timecode. Subclasses that keep packets override them.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}
	public AMFPacket getLastPacket()
	{
		return null;
	}
	public long getMaxTimecode()
	{
		return -1;
	}

	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/**
	 * The AMF3 variants always pass encoding 3. sendDirect lets resolveEncoding choose 3 or 0 from
	 * the arguments.
	 */
	public void sendDirectAMF3(String functionName, Object ... arguments)
	{
		AMFData params[]=AMFUtils.convertParams(arguments);
		sendDirectInternal(functionName, params, 3);
	}
	
	public void sendDirect(String functionName, Object ... arguments)
	{
		AMFData params[]=AMFUtils.convertParams(arguments);
		sendDirectInternal(functionName, params);
	}
	
	public void sendDirectAMF3(String functionName)
	{
		sendDirectInternal(functionName, null, 3);
	}
	
	public void sendDirect(String functionName)
	{
		sendDirectInternal(functionName, null);
	}
	
	public void sendDirectInternal(String functionName, AMFData params[])
	{
		int encoding = resolveEncoding(params);
		sendDirectInternal(functionName, params, encoding);

	}

	/**
	 * The frame is the function name followed by each parameter in order. It is queued rather than
	 * written. Calling doIdle on the client afterwards lets the client pick it up promptly, and
	 * that cast requires the client to be a Client.
	 */
	public void sendDirectInternal(String functionName, AMFData params[], int encoding)
	{
		AMFDataList dataList = new AMFDataList();
		dataList.add(new AMFDataItem(functionName));
		if (params != null)
		{
			for (int i=0; i<params.length; i++)
			{
				dataList.add(params[i]);
			}
		}

		byte dataFrame[] = null;
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		
		if (encoding>0)
		{
			// prepend a zero byte ahead of the serialized data
			dataFrame = new byte[1];
			dataFrame[0]=(byte)0;
			
			ctx.setTargetEncoding(encoding);
		}

		// serialize receives null when the encoding is 0 and the one-byte array otherwise, and its
		// result replaces dataFrame.
		dataFrame = dataList.serialize(ctx,dataFrame);
		
		queueSendDirect(new SendDirectMessage(dataFrame,encoding));
		
		IClient cnxn = getClient();
		if (cnxn != null)
		{
			((Client)cnxn).doIdle();
		}
	}
	

	// Shared direct messaging
	private final void queueSendDirect(SendDirectMessage msg)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			sendDirectMessages.add(msg);
		}
	}
	
	public boolean isSendDirectMessages()
	{
		boolean dataAvailable = false;
		synchronized(sendDirectLock)
		{
			dataAvailable = sendDirectMessages != null;
		}
		return dataAvailable;
	}
	
	public void processSendDirectMessages()
	{ 
		// only runs when no data packet is partially written
		int dataMissing = getDataMissing();
		int dataSize=getDataSize();
		
		// Returns unless no data packet is in progress. Size 100 with 40 received gives a missing
		// count of 60, which is neither 0 nor 100, so it returns. With 0 received the missing
		// count is 100, equal to the size, so it proceeds, and a size of 0 also proceeds.
		if ((dataMissing != 0) && (dataSize != dataMissing))
			return;
			
		List<SendDirectMessage> messages = null;

		// The list is moved out and the field set to null under the lock. The messages are then
		// processed outside it, so new messages can be queued meanwhile and wait for the next
		// call.
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages != null)
			{
				messages = new ArrayList<SendDirectMessage>();
				messages.addAll(sendDirectMessages);
				sendDirectMessages.clear();
				sendDirectMessages = null;
			}
		}
		
		if (messages != null)
		{
			// Computed once, so every message drained in this call gets the same timecode, the
			// later of the audio and video timecodes. For example, audio 5000 and video 4960 give
			// 5000.
			long ts = Math.max(getAudioTC(), getVideoTC());
			for(SendDirectMessage msg : messages)
			{
				setDataType((msg.encoding>0)?15:18);
				setDataTC(ts, true);
				setDataSize(msg.data.length);
				startDataPacket();
				// Adding the whole frame makes dataBytes equal the size, so the counter is reset
				// to 0 and the next message, or the next call, again sees no packet in progress.
				addDataData(msg.data, 0, msg.data.length);
			}
			
			messages.clear();
			messages = null;
		}
		
	}
	
	public void sendAMF3(String functionName, Object ... arguments)
	{
		AMFData params[]=AMFUtils.convertParams(arguments);
		sendInternal(functionName, params,3);
	}
	
	public void send(String functionName, Object ... arguments)
	{
		AMFData params[]=AMFUtils.convertParams(arguments);
		sendInternal(functionName,params);
	}
	
	public void sendAMF3(String functionName)
	{
		sendInternal(functionName,null,3);
	}
	
	public void send(String functionName)
	{
		sendInternal(functionName,null);
	}
	
	/**
	 * Returns 3 as soon as any non-null parameter is an AMFDataByteArray, and 0 otherwise,
	 * including for a null array.
	 */
	private final int resolveEncoding(AMFData params[])
	{
		int encoding = 0;
		if (params != null)
			for(int i=0; i<params.length; i++)
				if (params[i] != null && params[i] instanceof AMFDataByteArray)
					encoding=3;
		return encoding;
	}
	
	public void sendInternal(String functionName, AMFData params[])
	{
		int encoding = resolveEncoding(params);
		sendInternal(functionName, params,encoding);
	}

	/**
	 * Serializes the frame the same way as sendDirectInternal but does not queue it. It is handed
	 * straight to the parent's broadcasePlayMessage with 0 as the second argument, so parent must
	 * be set.
	 */
	public void sendInternal(String functionName, AMFData params[],int encoding)
	{
		MediaStreamMap streams=parent;

		AMFDataList dataList = new AMFDataList();
		dataList.add(new AMFDataItem(functionName));
		if (params != null)
		{
			for (int i=0; i<params.length; i++)
			{
				dataList.add(params[i]);
			}
		}

		byte dataFrame[] = null;
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		
		if (encoding>0)
		{
			// prepend a zero byte ahead of the serialized data
			dataFrame = new byte[1];
			dataFrame[0]=(byte)0;
			
			ctx.setTargetEncoding(encoding);
		}

		dataFrame = dataList.serialize(ctx,dataFrame);

		streams.broadcasePlayMessage(this, 0, ByteBuffer.wrap(dataFrame), encoding);
	}

	/**
	 * isOpen is cleared before the player is closed, and the reset hook runs last.
	 */
	public void close()
	{
		isOpen = false;
		if (player != null)
			player.close();
		reset();
    }
	
	public boolean isOpen()
	{
		return isOpen;
	}
	
	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public abstract void publish();

	public abstract void trim();
	
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	public boolean isReceiveAudio()
	{
		synchronized (this)
		{
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized (this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized (this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized (this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized (this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int frameRate)
	{
		synchronized (this)
		{
			receiveVideoFPS = frameRate;
		}
	}

	public INetConnection getNetConnection() {
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection) {
		this.netConnection = netConnection;
	}

	/**
	 * Only a first element of string type is dispatched, using it as the key into callbacks. A
	 * message whose first element is not a string, or whose name has no registered callback, is
	 * ignored.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList functionData = function.getMessage();
		AMFData obj = functionData.get(0);
		if (obj.getType() == AMFData.DATA_TYPE_STRING)
		{	
			String func = (String)obj.getValue();
			IMediaStreamCallback cb = (IMediaStreamCallback)callbacks.get(func);
			if (cb != null)
				cb.onCallback(this, function, functionData);
		}
	}
	
	public void unregisterCallback(String name)
	{
		callbacks.remove(name);
	}

	/**
	 * A HashMap put, so registering a second callback under the same name replaces the first.
	 */
	public void registerCallback(String name, IMediaStreamCallback cb)
	{
		callbacks.put(name, cb);
	}
	
	/**
	 * Removes whatever callback is stored under a fixed name. The cb argument is not consulted,
	 * and the same holds for unregisterOnPlayStatus.
	 */
	public void unregisterOnStatus(IMediaStreamCallback cb)
	{
		unregisterCallback(Base64.subSequence("", 31 * 41));
	}
	
	public void registerOnStatus(IMediaStreamCallback cb)
	{
		registerCallback(FileChunk.concat(999 / 168, ""), cb);
	}
	
	public void unregisterOnPlayStatus(IMediaStreamCallback cb)
	{
		unregisterCallback(Base64.subSequence("", 956 / 177));
	}
	
	public void registerOnPlayStatus(IMediaStreamCallback cb)
	{
		registerCallback(FileChunk.concat(3 * 29, ""), cb);
	}

	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.add(listener);
		}
	}
	
	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.remove(listener);
		}
	}
	
	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized(h264SEIListeners)
		{
			return h264SEIListeners.size() <= 0;
		}
	}
	
	/**
	 * Listeners are called from a snapshot taken under the set's monitor, so the monitor is not
	 * held during the callbacks.
	 */
	public void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages seiMessages)
	{
		List<IMediaStreamH264SEINotify> tmpListeners = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized(h264SEIListeners)
		{
			tmpListeners.addAll(h264SEIListeners);
		}
		
		for(IMediaStreamH264SEINotify listener : tmpListeners)
		{
			listener.onVideoH264Packet(this, videoPacket, seiMessages);
		}
		
	}

	
	/**
	 * All three overloads add to the same HashSet, so adding a listener twice keeps a single
	 * entry. The notify methods later use instanceof to reach the extended callbacks.
	 */
	public void addClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void addClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}
	
	public void notifyActionPlay(String streamName, double playStart, double playLen, int playTransition)
	{
		ArrayList<IMediaStreamActionNotify> tmpListeners=null;
		
		synchronized(actionListeners)
		{
			tmpListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify item : tmpListeners) 
		{
			item.onPlay(this, streamName, playStart, playLen, playTransition);
		}
	}

	public void notifyActionPause(boolean isPause, long location)
	{
		ArrayList<IMediaStreamActionNotify> tmpListeners=null;
		
		synchronized(actionListeners)
		{
			tmpListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify item : tmpListeners) 
		{
			item.onPause(this, isPause, location);
		}
	}

	/**
	 * Only listeners that implement IMediaStreamActionNotify2 are called; plain listeners are
	 * skipped.
	 */
	public void notifyActionPauseRaw(boolean isPause, long location)
	{
		ArrayList<IMediaStreamActionNotify> tmpListeners=null;
		
		synchronized(actionListeners)
		{
			tmpListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify item : tmpListeners) 
		{
			if (item instanceof IMediaStreamActionNotify2)
			{
				((IMediaStreamActionNotify2)item).onPauseRaw(this, isPause, location);	
			}
		}
	}
	
	public void notifyActionSeek(double location)
	{
		ArrayList<IMediaStreamActionNotify> tmpListeners=null;
		
		synchronized(actionListeners)
		{
			tmpListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify item : tmpListeners) 
		{
			item.onSeek(this, location);
		}
	}

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> tmpListeners=null;
		
		synchronized(actionListeners)
		{
			tmpListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify item : tmpListeners) 
		{
			item.onPublish(this, streamName, isRecord, isAppend);
		}
	}

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> tmpListeners=null;
		
		synchronized(actionListeners)
		{
			tmpListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify item : tmpListeners) 
		{
			item.onUnPublish(this, streamName, isRecord, isAppend);
		}
	}
	
	/**
	 * Only listeners that implement IMediaStreamActionNotify2 receive the metadata packet.
	 */
	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		ArrayList<IMediaStreamActionNotify> tmpListeners=null;
		
		synchronized(actionListeners)
		{
			tmpListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify item : tmpListeners) 
		{
			if (item instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)item).onMetaData(this, metaDataPacket);
		}
	}

	/**
	 * Only listeners that implement IMediaStreamActionNotify3 receive video codec info, and
	 * notifyActionOnCodecInfoAudio applies the same rule.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo vci)
	{
		ArrayList<IMediaStreamActionNotify> tmpListeners=null;
		
		synchronized(actionListeners)
		{
			tmpListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify item : tmpListeners) 
		{
			if (item instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)item).onCodecInfoVideo(this, vci);
		}
	}
	
	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio vci)
	{
		ArrayList<IMediaStreamActionNotify> tmpListeners=null;
		
		synchronized(actionListeners)
		{
			tmpListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify item : tmpListeners) 
		{
			if (item instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)item).onCodecInfoAudio(this, vci);
		}
	}

	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> tmpListeners=null;
		
		synchronized(actionListeners)
		{
			tmpListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify item : tmpListeners) 
		{
			item.onStop(this);
		}
	}

    public IOPerformanceCounter getMediaIOPerformance()
    {
        return mediaIOPerformance;
    }
    
    /**
     * These three methods pass the counts to mediaIOPerformance and return whatever it returns;
     * updateLoggingValues later reads the totals back from it.
     */
    public long incrementMediaOutBytes(long messageBytes, long messages)
    {
        return mediaIOPerformance.incrementMessagesOut(messageBytes, messages);
    }
    
    public long incrementMediaLossBytes(long messageBytes, long messages)
    {
    	return mediaIOPerformance.incrementMessagesLoss(messageBytes, messages);
    }
    
    public long incrementMediaInBytes(long messageBytes)
    {
        return mediaIOPerformance.incrementMessagesIn(messageBytes);
    }

	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Joins, in order, the virtual host name, the application name, a marker that depends on
	 * isPlay, the application instance name and the stream name. parent and its virtual host must
	 * be set.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName()+""+parent.getAppName()+""+
				(isPlay?FileChunk.concat(963 / 201, ""):FileChunk.concat(6 + 126, ""))+""+parent.getAppInstanceName()+""+name;
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	/**
	 * All four file lookups go through the application instance's stream file mapper, so an
	 * application instance must be attached to parent.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String baseDir, String name, String ext)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, baseDir, name, ext);
	}

	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}
	
	public File getStreamFileForRead(String baseDir, String name, String ext)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, baseDir, name, ext);
	}
	
	public AMFObj getRespAMFAudioObj()
	{
		return client == null ? null : client.getRespAMFAudioObj(this);
	}

	public AMFObj getRespAMFVideoObj()
	{
		return client == null ? null : client.getRespAMFVideoObj(this);
	}

	/**
	 * Prefers the client's per-stream data object and falls back to getResponseAMFObj(3). It
	 * returns null without a client, and the send methods then build their ResponseFunction with
	 * null.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj result = null;
		
		if (client != null)
		{
			result = client.getRespAMFDataObj(this);
			if (result == null)
				result = client.getResponseAMFObj(3);
		}
		
		return result;
	}
	
	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * The division is done in doubles so the fraction is kept; a time of 2500 is logged as 2.5.
	 */
	public void updateLoggingDuration()
	{
		// track the time that the session was open
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", -19 - -48), new Double((double)elapsedTime.getTime()/(double)1000));
    }
	
	/**
	 * Removes thirteen fixed global log keys.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 1424 / 219));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 68 + 47));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 614 / 197));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(59 * 47, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 29 - -14));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 29 * 57));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(59 * 53, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 45 * 23));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(39 * 55, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 47 - 27));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 52 - -61));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(13 * 59, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(-57 - -42, ""));
	}
	
	/**
	 * Publishes the byte totals, src and the stream name (under two keys), then a URI made of the
	 * client's URI plus the name when the name is not empty. A non-empty query string is published
	 * under two keys and appended to the URI; otherwise those two keys are removed. Play streams
	 * with a player also log through the player.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 95 + 60), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(52 - -20, ""), new Long(mediaIOPerformance.getMessagesInBytes()));

		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 5 * 57), getSrc());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(93 + 22, ""), getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(-26 - 61, ""), getName());
		String uri = "";
		IClient client = getClient();
		String name = getName();
		if (name == null)
			name = "";
		uri = (client == null ? "" : client.getUri())+(name.length() > 0 ? ""+getName() : "");
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 41 * 13), uri);
		
		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 787 / 132), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(33 - 12, ""), queryStr);
			uri += ""+queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 67 + 30));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.concat(-40 - -60, ""));			
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 767 / 187), uri);
		
		if (isPlay() && player != null)
			player.updateLoggingValues();
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}
	
	/**
	 * Returns 0 unless this is a play stream with a player attached. size() uses the same rule.
	 */
	public double length()
	{
		double len = 0;
		if (isPlay && player!=null)
			len = player.length();
		return len;
	}
	
	public long size()
	{
		long size = 0;
		if (isPlay && player!=null)
			size = player.size();
		return size;
	}
	
	/**
	 * Deletes the read-side file only when it exists. An exception is logged rather than rethrown.
	 */
	public void clear()
	{
		File file = getStreamFileForRead();
		if (file != null && file.exists())
		{
			try
			{
				file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.subSequence("", -43 - 16)+e.toString());
			}
		}
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	/**
	 * Fills four flags: read, write, audio sample and video sample access. An empty access string
	 * grants the right. Otherwise the string is split by the separator pattern, and the right is
	 * granted when streamName starts with any trimmed, non-empty item. client and streamName must
	 * be non-null.
	 */
	public boolean[] getAccess(IClient client, String streamName)
	{
		boolean[] result = new boolean[4];
		
		String readAccess = client.getStreamReadAccess();
		String writeAccess = client.getStreamWriteAccess();
		String audioSampleAccess = client.getStreamAudioSampleAccess();
		String videoSampleAccess = client.getStreamVideoSampleAccess();
		
		if (readAccess.equals(""))
		{
			result[0]=true;
		}
		else if (!readAccess.equals(""))
		{
			result[0]=false;
			// String.split takes a regular expression. If the items after splitting are "live/"
			// and "vod/", then "live/cam1" is granted, and blank items are skipped.
			String[] items = readAccess.split(FileChunk.concat(48 - -56, ""));
			for (int i=0; i<items.length; i++)
			{
				String currentGlob = items[i].trim();
				if (currentGlob.length() > 0)
				{
					if (streamName.startsWith(currentGlob))
					{
						result[0]=true;
						break;
					}
				}
			}
		}
		else
		{
			result[0]=false;
		}
		
		// The same prefix test as for read access, applied to the client's write access into
		// result[1].
		if (writeAccess.equals(""))
		{
			result[1]=true;
		}
		else if (!writeAccess.equals(""))
		{
			result[1]=false;
			String[] items = writeAccess.split(FileChunk.concat(49 * 17, ""));
			for (int i=0; i<items.length; i++)
			{	
				String currentGlob = items[i].trim();
				if (currentGlob.length() > 0)
				{
					if (streamName.startsWith(currentGlob))
					{
						result[1]=true;
						break;
					}
				}
			}
		}
		else
		{
			result[1]=false;
		}
		
		// Entries 2 and 3 are the ones buildAccessStatus sends to the client.
		if (audioSampleAccess.equals(""))
		{
			result[2]=true;
		}
		else if (!audioSampleAccess.equals(""))
		{
			result[2]=false;
			String[] items = audioSampleAccess.split(Base64.subSequence("", 23 * 53));
			for (int i=0; i<items.length; i++)
			{	
				String currentGlob = items[i].trim();
				if (currentGlob.length() > 0)
				{
					if (streamName.startsWith(currentGlob))
					{
						result[2]=true;
						break;
					}
				}
			}
		}
		else
		{
			result[2]=false;
		}
		
		if (videoSampleAccess.equals(""))
		{
			result[3]=true;
		}
		else if (!videoSampleAccess.equals(""))
		{
			result[3]=false;
			String[] items = videoSampleAccess.split(FileChunk.concat(7 + 125, ""));
			for (int i=0; i<items.length; i++)
			{	
				String currentGlob = items[i].trim();
				if (currentGlob.length() > 0)
				{
					if (streamName.startsWith(currentGlob))
					{
						result[3]=true;
						break;
					}
				}
			}
		}
		else
		{
			result[3]=false;
		}
		
		return result;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider() {
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider) {
		this.metaDataProvider = metaDataProvider;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket codecConfigPacket)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket codecConfigPacket)
	{
		
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public void flush()
	{
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetType)
	{
		return null;
	}

	/**
	 * Combines the client id with src when a client is attached, and uses src alone otherwise.
	 */
	public String getUniqueStreamIdStr()
	{
		return client != null ? client.getClientId()+""+src : src+"";
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	/**
	 * Stores both names and forwards them to the player when one is attached. A player set later
	 * does not receive them from here.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	
		if (player != null)
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}

	/**
	 * In the base class the publish codec ids always read -1, and both setters discard their
	 * argument.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}

	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
	}

	public int getPublishAudioCodecId()
	{
		return -1;
	}

	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
	}

	public boolean isPublishStreamReady(boolean hasAudio, boolean hasVideo)
	{
		return true;
	}
	
	/**
	 * The stream name is prefixed with the application instance's context string when an instance
	 * is attached.
	 */
	public String getContextStr()
	{
		String contextStr = getName();
		
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			contextStr = appInstance.getContextStr()+""+contextStr;
		
		return contextStr;
	}

	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}
	
	/**
	 * Stores the recorder and repeater names and forwards them to dvrPlayer through
	 * initLiveStreamRepeating, and only when dvrPlayer is set.
	 */
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;
	
		if (dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}
	
	/**
	 * getDvrRecorder and getLiveStreamDvr perform the same locked lookup. Both return null when
	 * the map has not been created yet or holds no entry for the name.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String name)
	{
		ILiveStreamDvrRecorder recorder = null;
		
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				recorder = dvrMap.get(name);
		}
		
		return recorder;
	}

	private final void ensureDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}
	
	/**
	 * Returns a fresh copy taken under dvrLock, so a caller iterating it is unaffected by later
	 * puts and removes. An empty map is returned when no recorder was ever stored.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> tmpDvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
		
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				tmpDvrMap.putAll(dvrMap);
		}
		
		return tmpDvrMap;
	}
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String recorderName)
	{
		ILiveStreamDvrRecorder recorder = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				recorder = dvrMap.get(recorderName);
		}
		
		return recorder;
	}
	
	/**
	 * Returns the removed recorder, or null when the map is absent or lacks the name.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String name)
	{
		ILiveStreamDvrRecorder recorder = null;
		
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				recorder = dvrMap.remove(name);
		}
		
		return recorder;
	}

	/**
	 * Creates the map on first use. Storing a second recorder under the same name replaces the
	 * first.
	 */
	public void putDvrRecorder(String name, ILiveStreamDvrRecorder recorder)
	{
		synchronized(dvrLock)
		{
			ensureDvrMap();
			dvrMap.put(name,recorder);
		}
	}

	private final void ensureTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}
	
	/**
	 * Returns a copy taken under transcoderLock. It is empty when no transcoder was ever stored.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> tmpTranscoderMap = new HashMap<String, ILiveStreamTranscoder>();
		
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				tmpTranscoderMap.putAll(transcoderMap);
		}
		
		return tmpTranscoderMap;
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder(String transcoderName)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.get(transcoderName);
		}
		
		return transcoder;
	}

	/**
	 * Returns the removed transcoder, or null when the map is absent or lacks the name.
	 */
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String name)
	{
		ILiveStreamTranscoder transcoder = null;
		
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.remove(name);
		}
		
		return transcoder;
	}

	/**
	 * Creates the map on first use. A second transcoder under the same name replaces the first.
	 */
	public void putLiveStreamTranscoder(String name, ILiveStreamTranscoder transcoder)
	{
		synchronized(transcoderLock)
		{
			ensureTranscoderMap();
			transcoderMap.put(name,transcoder);
		}
	}
	
	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}

	public long getTss()
	{
		return tss;
	}

	public void setTss(long tss)
	{
		this.tss = tss;
	}

}
