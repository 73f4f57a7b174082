/*
 * Reads a file made of QuickTime-style atoms (moov, trak, mdia, minf, stbl) and turns its samples
 * into streamed audio, video and data messages. The usual call order is setProperties and
 * setMediaReaderItem, then init, then open, then seek and the write methods, then close. open
 * parses the index into a QTMediaContainer, builds an H264Cursor that interleaves the chosen
 * video, audio and data tracks, and has readMetadata build a serialized AMF metadata list. Each
 * write loop holds a shared lock per sample and pulls sample bytes through read-ahead requests
 * that run on the host I/O scheduler. It then either frames them as chunked messages on an
 * OutputStream or wraps them as AMFPacket objects, while seeking maps milliseconds to per-track
 * sample numbers aligned on video key frames.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Implements both the media reader contract and the data-to-AMF conversion, so it can hand itself
 * to read-ahead requests as the converter for data-track samples.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF
{
	/**
	 * Must be set through setMediaReaderItem before init, because init reads the file extension
	 * from it with no null check.
	 */
	protected MediaReaderItem mediaReaderItem = null;
	
    protected IMediaStream stream = null;
    /**
     * Monitor held by open and by each pass of the packet-writing loops; init replaces it with the
     * stream object when a stream is given, so these sections exclude any other code that
     * synchronises on that same stream.
     */
    protected Object lock = new Object();
	protected String mediaReaderType = FileChunk.concat(3 * 61, "");
	protected String mediaReaderExt = Base64.subSequence("", 258 / 38);
	protected String basePath = "";
    protected String mediaName = "";
    protected String mediaExtension = FileChunk.concat(5 * 11, "");
    protected QTMediaContainer container = null;
    /**
     * Main playback cursor, rebuilt by each successful open and nulled by close; every write loop
     * advances it one sample at a time, and the seek and position methods read or move it.
     */
    protected H264Cursor cursor = null;
    /**
     * Cursor mode passed to the H264Cursor constructor in open, so setCursorType only takes effect
     * on the next open.
     */
    protected int cursorType = 2;
    /**
     * Second cursor used to walk ahead of playback and collect sample locations for read-ahead
     * requests; it is created on the first request and then reused, repositioned for every new
     * request.
     */
    protected H264Cursor cursorReadAhead = null;
    /**
     * Request whose buffered samples are being consumed now; nextReadAhead is the one started in
     * the background once playback passes the current request's trigger point.
     */
    protected H264ReadAheadRequest currReadAhead = null;
    protected H264ReadAheadRequest nextReadAhead = null;
    /**
     * When true, requests that no longer hold the wanted sample go into readAheadCache and are
     * cleared and reused instead of allocating new ones.
     */
    protected boolean cacheReadAhead = false;
    protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
    /**
     * Default of 64*64*16 = 65536 bytes of sample data per read-ahead request; the trigger
     * defaults to half of it, 32768 bytes.
     */
    protected int readAheadSize = 64 * 64 * 16;
    protected int readAheadTrigger = readAheadSize / 2;
	/**
	 * Default of 16*64*16 = 16384 bytes, given to the parse context and, when bufferSeekIO is on,
	 * to the index read wrapper as its size with half of it as its second argument.
	 */
	protected int indexBufferSize = 16 * 64 * 16;
	protected boolean useDisplaySize = true;
    /**
     * Two readers on the same file: metaFileStream serves index parsing and may be closed at the
     * end of open, while videoFileStream feeds the read-ahead requests and the metadata scan.
     */
    protected IRandomAccessReader videoFileStream = null;
    protected IRandomAccessReader metaFileStream = null;
    /**
     * Holds one ByteBuffer with the serialized metadata list after readMetadata; null before open
     * and after close.
     */
    protected List metaData = null;
	/**
	 * Media length in milliseconds set by readMetadata; -1 means unknown, which makes getDuration
	 * parse the file separately.
	 */
	protected long duration = -1;
    protected long length = 0;
    protected long videoSampleCount = -1;
    protected long audioSampleCount = -1;
    protected long dataSampleCount = -1;
    /**
     * Scratch buffer for chunk headers and the first-byte prefix, grown by checkWorkBuffer to the
     * current chunk size and shared by every write method.
     */
    protected byte[] chunkWorkBuffer = null;
	/**
	 * Shared header slots: [0] content type, [1] payload size, [2] timecode in milliseconds, [3]
	 * first payload byte. The write loops refill slots 0, 2 and 3 for each sample, and
	 * directOutput sets slot 1.
	 */
	protected int[] chunkHeaderValues = null;
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	/**
	 * Set by startPlayback and consumed by writeGeneratedKeyFrame, which clears it at once, so the
	 * enhanced-seek control messages go out only on the first generated key frame after playback
	 * starts.
	 */
	protected boolean doSendEnhanceSeek = false;
	/**
	 * Keeps repeated failed opens from logging the same warning again; cleared when both readers
	 * open.
	 */
	protected boolean errorReported = false;
	/**
	 * audioType is the first byte placed before each audio sample and audioExtraSize is the length
	 * of that prefix; readMetadata changes them to 47 and 1 for MP3 audio.
	 */
	protected int audioType = 175;
	protected int audioExtraSize = 2;
	/**
	 * Reader implementation name given to RandomAccessReaderFactory for every reader this class
	 * creates; setProperties may override it.
	 */
	protected String randomAccessReaderClass = Base64.subSequence("", 25 + 23);
	
	protected IApplicationInstance appInstance = null;
    protected int videoCodec = IVHost.CODEC_VIDEO_H264;
    protected int audioCodec = IVHost.CODEC_AUDIO_AAC;

    /**
     * Passed to the parse context so the index parser knows whether to parse the audio and video
     * tracks at all.
     */
    protected boolean openAudioTrack = true;
    protected boolean openVideoTrack = true;
    /**
     * Zero-based indexes that choose which video, audio and data track the cursor and metadata
     * use; set them before open.
     */
    protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = 0;
	/**
	 * Charset used by dataDataToAMF to decode text samples; if decoding throws, for example on an
	 * unknown name, the text is left empty.
	 */
	protected String trackDataCharSet = FileChunk.concat(29 * 9, ""); 
	/**
	 * Sample number of the data sample whose fields readMetadata merged into the metadata object;
	 * every write loop skips that sample so its contents are not sent twice. -1 when none was
	 * found.
	 */
	protected long onMetadataSample = -1;
	/**
	 * When true, open parses the index through a ScheduledRandomAccessReaderWrapper instead of
	 * reading metaFileStream directly.
	 */
	protected boolean bufferSeekIO = false;
	
	/**
	 * Converter handed to newly built read-ahead requests for data-track samples; it defaults to
	 * this reader's own dataDataToAMF.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	static long unsetSample = -1L;

    /**
     * Allocates the five-slot header array that all the write loops share.
     */
    public MediaReaderH264()
	{
		chunkHeaderValues = new int[5];
	}
	
    /**
     * Overrides defaults from application properties. The trigger is first reset to half the new
     * read-ahead size and then read from its own property, so an explicit trigger wins and
     * otherwise it follows the size. bufferSeekIO is read from two properties in turn, and the
     * second one wins when present. Call it before open, since these values are copied into the
     * parse context and the read-ahead requests there.
     */
    public void setProperties(WMSProperties prop)
    {
		readAheadSize = prop.getPropertyInt(Base64.subSequence("", 197 / 50),readAheadSize);
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = prop.getPropertyInt(Base64.subSequence("", -20 - 32),readAheadTrigger);
		
		indexBufferSize = prop.getPropertyInt(Base64.subSequence("", 1248 / 214),indexBufferSize);
		
		cacheReadAhead = prop.getPropertyBoolean(Base64.subSequence("", 75 - 9),cacheReadAhead);
		
		randomAccessReaderClass = prop.getPropertyStr(Base64.subSequence("", 398 / 60),randomAccessReaderClass);
		useDisplaySize = prop.getPropertyBoolean(Base64.subSequence("", 5 - -14),useDisplaySize);
		bufferSeekIO = prop.getPropertyBoolean(FileChunk.concat(-27 - 48, ""), bufferSeekIO);
		bufferSeekIO = prop.getPropertyBoolean(Base64.subSequence("", 44 + 37), bufferSeekIO);
		
		// At debug level the resulting sizes and reader class are logged.
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.concat(2 - -50, "")+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.subSequence("", 28 + 3)+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.concat(21 * 55, "")+indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.concat(56 + 118, "")+randomAccessReaderClass);
		}    	
    }
    
    public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
    {
    	this.mediaReaderItem = mediaReaderItem;
    }
    
    /**
     * Binds the reader to its application and stream and creates both readers for basePath,
     * mediaName and the item's extension; the file is not opened until open. setMediaReaderItem
     * must have run first.
     */
    public void init(IApplicationInstance appInstance, IMediaStream stream, String readerType, String basePath, String mediaName)
	{
    	this.appInstance = appInstance;
    	this.stream = stream;
    	// With no stream the reader keeps its private lock object.
    	this.lock = stream==null?this.lock:stream;
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
    	this.mediaExtension = mediaReaderItem.getFileExtension();
		
    	this.metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance,this.randomAccessReaderClass, basePath, mediaName, this.mediaExtension, stream);
    	this.videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance,this.randomAccessReaderClass, basePath, mediaName, this.mediaExtension, stream);
    	appInstance.notifyMediaReaderInit(this, this.stream);
	}

    /**
     * Opens both readers and, under the lock, parses the index and prepares the cursor and
     * metadata. Failures are logged at most once until a successful open and leave container null,
     * which isOpen and the other methods test. The path and mediaName arguments are not read; the
     * file location comes from init.
     */
    public void open(String path, String mediaName)
    {
        synchronized(this.lock)
        {
        	// Reopening first closes the current state, which also fires the close notification.
        	if (this.metaFileStream.isOpen())
        		close();
			try
			{
	        	this.metaFileStream.open();
	    		this.videoFileStream.open();
	    		errorReported = false;
			}
			catch(Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderH264.class)
						.log(Level.WARN, Base64.subSequence("", -13 - -5) + e.toString(), null, FileChunk.concat(11 * 47, ""), "", 404, this.mediaName);
				errorReported = true;
			}
    		// Parsing runs only when the index reader actually opened.
    		if (this.metaFileStream != null && this.metaFileStream.isOpen())
        	{
    			try
    			{
	            	// The file length is read from the index reader before parsing.
	            	this.length = this.metaFileStream.length();
	        		
					QTParseContext qtParseContext = new QTParseContext();
					qtParseContext.setClientId(stream.getClientId());
					qtParseContext.setIndexBufferSize(indexBufferSize);
					qtParseContext.setParseAudioTrack(openAudioTrack);
					qtParseContext.setParseVideoTrack(openVideoTrack);
					qtParseContext.setIndexFilePtr(this.metaFileStream);
					
					IRandomAccessReader metaFileStreamToUse = this.metaFileStream;
					// The wrapper is opened for the parse and closed right after it, while
					// metaFileStream itself stays open.
					if (bufferSeekIO) {
						metaFileStreamToUse = new ScheduledRandomAccessReaderWrapper(stream, this.metaFileStream, indexBufferSize, indexBufferSize / 2);
						metaFileStreamToUse.open();
					}
					// Parsing reads through metaFileStreamToUse, while the context still names
					// metaFileStream as the index file for its own reads.
					container = QTUtils.parseQTMediaContainer(metaFileStreamToUse, metaFileStreamToUse.length(), qtParseContext);
					if (bufferSeekIO) {
						metaFileStreamToUse.close();
						metaFileStreamToUse = null;
					}
					
					if (container != null)
					{
						appInstance.notifyMediaReaderOpen(this, this.stream);
						
						QTAtomtrak vTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak aTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak dvTrack = container.getMoovAtom().getDataTrack(trackIndexData);
						// The cursor interleaves the three chosen tracks, any of which may be null
						// when the file lacks that track. The sample counts it reports are kept
						// for later checks such as the last-video-sample case in writePackets.
						this.cursor = new H264Cursor(vTrack, aTrack, dvTrack,cursorType);
						if (this.cursor != null)
						{
							videoSampleCount = this.cursor.getVideoSampleCount();
							audioSampleCount = this.cursor.getAudioSampleCount();
							dataSampleCount = this.cursor.getDataSampleCount();
						}

						readMetadata();
						
						// Listeners are notified after metaData is built, so getMetadata already
						// returns the new list.
						appInstance.notifyMediaReaderExtractMetaData(this, this.stream);
						
						// When the parse left no index references, metaFileStream is closed and
						// dropped here; otherwise it stays open for later index reads.
						if (qtParseContext.getIndexRefCount() <= 0) {
							this.metaFileStream.close();
							this.metaFileStream = null;
						}
					}
					
					if (container == null)
					{
						if (!errorReported)
							WMSLoggerFactory.getLogger(MediaReaderH264.class)
								.log(Level.WARN, FileChunk.concat(308 / 70, ""), null, FileChunk.concat(371 / 68, ""), "", 500, this.mediaName);
						errorReported = true;
					}
    			}
    			catch(Exception e)
    			{
    				if (!errorReported)
    					WMSLoggerFactory.getLogger(MediaReaderH264.class)
    						.log(Level.WARN, FileChunk.concat(25 * 59, "") + e.toString(), null, Base64.subSequence("", 103 - 28), "", 404, this.mediaName);
    				errorReported = true;
    				// Any exception during parsing leaves container null, so the reader reports
    				// itself as not open.
    				container = null;
    			}
        	}
        }
    }
    
    /**
     * Open means a container was parsed; the readers themselves may already be closed.
     */
    public boolean isOpen()
    {
        return (container != null);
    }
    
    /**
     * Drops the container first so isOpen turns false, closes both readers and the cursor, and
     * logs any close error instead of throwing it. It then resets the cached metadata, duration,
     * sample counts, length and metadata sample so a later open starts clean, and notifies the
     * application last.
     */
    public void close()
    {
		container = null;
		try
		{
			if (this.videoFileStream != null)
			{
				this.videoFileStream.close();
			}

			if (this.metaFileStream != null)
			{
				this.metaFileStream.close();
			}
			
			if (this.cursor != null)
				this.cursor.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.subSequence("", 66 + 37)+e.toString());
		}
		this.metaData = null;
		this.duration = -1;
		this.videoSampleCount= -1;
	    this.dataSampleCount = -1;
	    this.audioSampleCount = -1;
	    this.cursor = null;
        this.length = 0;
        this.onMetadataSample = -1;
    	appInstance.notifyMediaReaderClose(this, this.stream);
    }

    /**
     * Builds the metadata list for the open container. It merges fields from an embedded data
     * sample near the start, adds per-track info, codec, size and duration fields, and serializes
     * everything as a two-item AMF list. It also sets duration and onMetadataSample and may switch
     * the audio settings to MP3.
     */
    protected void readMetadata()
	{
		if (container == null)
		{
			metaData = null;
			return;
		}

		metaData = new ArrayList();
    	AMFDataMixedArray onMetaDataObject = new AMFDataMixedArray();
		
    	QTAtommoov moov = container.getMoovAtom();
    	
    	QTAtomtrak vTrak = moov.getVideoTrack(trackIndexVideo);
    	QTAtomstbl vStbl = vTrak==null?null:vTrak.getMdiaAtom().getMinfAtom().getStblAtom();
    	QTAtomtrak aTrak = moov.getAudioTrack(trackIndexAudio);
    	QTAtomstbl aStbl = aTrak==null?null:aTrak.getMdiaAtom().getMinfAtom().getStblAtom();
    	
		// Scans at most ten samples from the cursor's current place and stops at the first sample
		// whose time is above zero, at the end of the file, or once a metadata sample is found.
		// The position is saved first and restored afterwards, so the scan leaves playback where
		// it was.
		if (this.cursor != null && this.cursor.getDataSampleCount()>0)
		{
			IMediaReaderStreamPosition saveStreamPos = this.getStreamPosition();
			for (int i=0;i<10;i++)
			{
				int currentType = this.cursor.getCurrentType();

				if (this.cursor.getTimeMillis()>0)
					break;

				if (currentType == IVHost.CONTENTTYPE_DATA || currentType == IVHost.CONTENTTYPE_DATA3)
				{
					try
					{
						// The sample is read straight from videoFileStream while holding that
						// reader's monitor, so the seek and read pair stays together; a short read
						// skips the sample.
						long filePos = this.cursor.getFileLoc();
						long pktSize = this.cursor.getSize();
						if (pktSize>0)
						{
							byte[] pktBuf = new byte[(int)pktSize];
							int bytesRead = 0;
							synchronized(this.videoFileStream)
							{
								this.videoFileStream.seek(filePos);
								bytesRead = this.videoFileStream.read(pktBuf, 0, (int)pktSize);
							}
		
							if (bytesRead == pktSize)
							{
								AMFDataList amfDataList = new AMFDataList(pktBuf);
								// A leading string equal to one name is removed first. The list
								// must then start with a second name, compared without case,
								// followed by an object or mixed array whose keys are copied into
								// the metadata object. Any parse exception is swallowed and the
								// scan moves on.
								if (amfDataList != null && amfDataList.size()>1 && amfDataList.get(0).getType() == AMFData.DATA_TYPE_STRING)
								{
									if (amfDataList.getString(0).equals(Base64.subSequence("", 35 * 43)))
										amfDataList.remove(0);
									if (amfDataList.size()>1 && amfDataList.get(0).getType() == AMFData.DATA_TYPE_STRING && amfDataList.getString(0).equalsIgnoreCase(Base64.subSequence("", 57 - -35)))
									{
										int dataType = amfDataList.get(1).getType();
										if (dataType == AMFData.DATA_TYPE_OBJECT || dataType == AMFData.DATA_TYPE_MIXED_ARRAY)
										{
											if (dataType == AMFData.DATA_TYPE_OBJECT)
											{
												AMFDataObj metaDataObj = (AMFDataObj)amfDataList.get(1);
												Iterator<String> e = metaDataObj.getKeys().iterator();
												while (e.hasNext())
												{
													String key = e.next();
													onMetaDataObject.put(key,metaDataObj.get(key));
												}
											}
											else if (dataType == AMFData.DATA_TYPE_MIXED_ARRAY)
											{
												AMFDataMixedArray metaDataObj = (AMFDataMixedArray)amfDataList.get(1);
												Iterator<String> e = metaDataObj.getKeys().iterator();
												while (e.hasNext())
												{
													String key = e.next();
													onMetaDataObject.put(key,metaDataObj.get(key));
												}
											}
											// Recording the sample ends the scan and makes the
											// write loops skip this sample later.
											onMetadataSample = this.cursor.getSample();
										}
									}
								}
							}
						}
					}
					catch(Exception e) {}
				}
				
				if (onMetadataSample>=0)
					break;

				this.cursor.moveNextSample();
				// Hitting the end of the file also ends the scan before ten samples.
				if (this.cursor.isAtEnd())
					break;
			}
			this.setStreamPosition(saveStreamPos);		// reset state
		}
		
		// One info object per track in the moov, in track order, including tracks that are not
		// chosen for playback. It holds the timescale, the duration, the language (a fixed default
		// when the track has none) and one entry per sample description type.
		AMFDataArray trackInfoArray = new AMFDataArray();

        int trackCount = moov.getTrakCount();
        for (int ti=0;ti<trackCount;ti++)
        {
        	QTAtomtrak trak = moov.getTrak(ti);
        	
        	if (trak != null)
        	{
				AMFDataObj trackInfo = new AMFDataObj();
        		trackInfo.put(Base64.subSequence("", 90 - 10), new AMFDataItem(trak.getMdiaAtom().getTimescale()));
        		trackInfo.put(Base64.subSequence("", -34 - -43), new AMFDataItem(trak.getMdiaAtom().getDuration()));
        		String trackLang = trak.getLanguageStr();
        		if (trackLang.length()<=0)
        			trackLang = FileChunk.concat(47 * 21, "");
        		trackInfo.put(FileChunk.concat(935 / 182, ""), new AMFDataItem(trackLang));

        		AMFDataArray extraArray = new AMFDataArray();
        		Iterator<String> typeKeys = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes().iterator();
        		while (typeKeys.hasNext())
        		{
        			AMFDataObj dataInfo = new AMFDataObj();
        			String typeName = typeKeys.next();
        			dataInfo.put(FileChunk.concat(103 - 14, ""), new AMFDataItem(typeName));
        			
        			// For one particular data type, timed-text styling from the tx3g description
        			// is added: a style object, a box object filled from textBox entries 0, 3, 1
        			// and 2, display and justification flags, the background colour and, when
        			// fonts exist, a font table.
        			if (typeName.equals(FileChunk.concat(49 * 53, "")))
        			{
        				QTTX3GData tx3g = trak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
        				if (tx3g != null)
        				{
        					AMFDataObj tx3gStyleObj = new AMFDataObj();
        					dataInfo.put(FileChunk.concat(59 * 9, ""), tx3gStyleObj);
        					AMFDataObj tx3gBoxObj = new AMFDataObj();
        					dataInfo.put(Base64.subSequence("", 35 - -55), tx3gBoxObj);

        					dataInfo.put(Base64.subSequence("", 31 + 88),new AMFDataItem(tx3g.displayFlags));
        					dataInfo.put(Base64.subSequence("", 57 * 63),new AMFDataItem(tx3g.justificationHoriz));
        					dataInfo.put(Base64.subSequence("", 117 - 31),new AMFDataItem(tx3g.justificationVert));
        					dataInfo.put(FileChunk.concat(18 + 17, ""),new AMFDataItem(tx3g.backgroundColor));


        					tx3gBoxObj.put(Base64.subSequence("", 33 * 59), new AMFDataItem(tx3g.textBox[0]));
        					tx3gBoxObj.put(FileChunk.concat(15 * 51, ""), new AMFDataItem(tx3g.textBox[3]));
        					tx3gBoxObj.put(FileChunk.concat(108 + 73, ""), new AMFDataItem(tx3g.textBox[1]));
        					tx3gBoxObj.put(FileChunk.concat(-82 + 108, ""), new AMFDataItem(tx3g.textBox[2]));

        					tx3gStyleObj.put(FileChunk.concat(61 * 11, ""),new AMFDataItem(tx3g.startChar));
        					tx3gStyleObj.put(Base64.subSequence("", 24 + 78),new AMFDataItem(tx3g.endChar));
        					tx3gStyleObj.put(Base64.subSequence("", 90 - 32),new AMFDataItem(tx3g.fontId));
        					tx3gStyleObj.put(FileChunk.concat(94 - 29, ""),new AMFDataItem(tx3g.faceStyleFlags));
        					tx3gStyleObj.put(FileChunk.concat(11 * 57, ""),new AMFDataItem(tx3g.fontSize));
        					tx3gStyleObj.put(FileChunk.concat(44 - 50, ""),new AMFDataItem(tx3g.textColor));
        					
        					if (tx3g.fonts.size()>0)
        					{
        	    				AMFDataObj tx2gFontTable = new AMFDataObj();
        						dataInfo.put(Base64.subSequence("", 1140 / 176), tx2gFontTable);
        						Iterator<Integer> ts= tx3g.fonts.keySet().iterator();
        						while (ts.hasNext())
        						{
        							Integer fId = ts.next();
        							QTTX3GFont font = tx3g.fonts.get(fId);
        							// Font ids are turned into strings to serve as object keys,
        							// each mapping to its font name.
        							tx2gFontTable.put(font.fontId+"",new AMFDataItem(font.fontName));
        						}
        					}
        				}
        			}
        			
        			extraArray.add(dataInfo);
        		}
        		trackInfo.put(Base64.subSequence("", 94 - 53), extraArray);
        			
        		trackInfoArray.add(trackInfo);
        	}
        }
        onMetaDataObject.put(Base64.subSequence("", 1274 / 228), trackInfoArray);
        
        // The channel count and audio timescale are added only when an audio track exists.
        if (aStbl != null)
        {
        	onMetaDataObject.put(FileChunk.concat(424 / 96, ""), new AMFDataItem(aStbl.getAudioChannels()));
        	onMetaDataObject.put(FileChunk.concat(1070 / 190, ""), new AMFDataItem(aTrak.getMdiaAtom().getTimescale()));
        }

        if (vStbl != null)
        {
        	long vScale = vTrak.getMdiaAtom().getTimescale();
        	double frameRate = 0;
        	// Frame rate is the video timescale divided by the time-to-sample value at (0, 1): a
        	// timescale of 30000 over 1001 gives about 29.97. A missing table gives 0.
        	frameRate = vStbl.getTimeToSample()==null?0:((double)vScale / (long)vStbl.getTimeToSample().get(0, 1));
        	onMetaDataObject.put(Base64.subSequence("", 99 + 61), new AMFDataItem(frameRate));
        }
        
        onMetaDataObject.put(Base64.subSequence("", 500 / 112), new AMFDataItem(2.0));
        if (vStbl != null)
        {
        	// AVC level and profile are added only when the video track has avcC data.
        	AVCCData avccdata = vStbl.getAVCCData();
        	if (avccdata != null)
        	{
        		onMetaDataObject.put(Base64.subSequence("", 104 + 71), new AMFDataItem(avccdata.getAvcLevel()));
        		onMetaDataObject.put(Base64.subSequence("", 236 / 59), new AMFDataItem(avccdata.getAvcProfile()));
        	}
        }

        // The first sample description type of each chosen track is published.
        if (aStbl != null)
        	onMetaDataObject.put(FileChunk.concat(17 * 3, ""), new AMFDataItem(aStbl.getDataTypes().get(0)));
        if (vStbl != null)
        	onMetaDataObject.put(Base64.subSequence("", 571 / 83), new AMFDataItem(vStbl.getDataTypes().get(0)));
        
        if (vStbl != null)
        {
        	// useDisplaySize decides whether one pair of size fields carries the display or the
        	// frame dimensions; the frame and display pairs are also added under their own keys.
        	if (useDisplaySize)
        	{
                onMetaDataObject.put(FileChunk.concat(47 + 89, ""), new AMFDataItem(vStbl.getDisplayWidth()));
                onMetaDataObject.put(Base64.subSequence("", 659 / 158), new AMFDataItem(vStbl.getDisplayHeight()));
        	}
        	else
        	{
                onMetaDataObject.put(FileChunk.concat(42 + 99, ""), new AMFDataItem(vStbl.getFrameWidth()));
                onMetaDataObject.put(Base64.subSequence("", 303 / 53), new AMFDataItem(vStbl.getFrameHeight()));
        	}
        	onMetaDataObject.put(Base64.subSequence("", 24 + 47), new AMFDataItem(vStbl.getFrameWidth()));
            onMetaDataObject.put(Base64.subSequence("", 537 / 98), new AMFDataItem(vStbl.getFrameHeight()));
            onMetaDataObject.put(Base64.subSequence("", 19 * 59), new AMFDataItem(vStbl.getDisplayWidth()));
            onMetaDataObject.put(FileChunk.concat(47 - -51, ""), new AMFDataItem(vStbl.getDisplayHeight()));
            // The table's own frame rate is added only when positive, alongside the value derived
            // from the time-to-sample table above.
            double frameRate = vStbl.getFrameRate();
            if (frameRate>0)
            	onMetaDataObject.put(FileChunk.concat(467 / 144, ""), new AMFDataItem(frameRate));
        }
        
       	// Publishes the moov atom's offset plus 8.
       	onMetaDataObject.put(Base64.subSequence("", 43 * 13), new AMFDataItem(container.getMoovAtom().getOffset()+8));
        
        String durationTrack = "";
        double aLength = 0;
        if (aTrak != null)
        {
        	long scale = aTrak.getMdiaAtom().getTimescale();
        	long duration  = aTrak.getMdiaAtom().getDuration();
        	aLength = (double)duration / scale;
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.subSequence("", 1091 / 217) + aLength + durationTrack + scale + durationTrack + duration);
        }
        
        double vLength = 0;
        if (vTrak != null)
        {
        	long scale = vTrak.getMdiaAtom().getTimescale();
        	long duration  = vTrak.getMdiaAtom().getDuration();
        	vLength = (double)duration / scale;
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.subSequence("", 3 * 57) + vLength + durationTrack + scale + durationTrack + duration);
        }
        
        WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.subSequence("", -36 - -56) + Math.max(aLength,vLength));

        // The longer of the audio and video lengths, in seconds, is the media length. Audio
        // 441000/44100 = 10.0 s and video 300300/30000 = 10.01 s give 10.01 s, stored in duration
        // as 10010 ms.
        double sLength = Math.max(aLength,vLength);
        duration = Math.round(sLength * 1000);
        
        onMetaDataObject.put(Base64.subSequence("", 1320 / 228), new AMFDataItem(sLength));
       	
        AMFDataList onMetaData = new AMFDataList();
        onMetaData.add(new AMFDataItem(FileChunk.concat(112 - 80, "")));
        onMetaData.add(onMetaDataObject);

        // Serialized once and wrapped as a ByteBuffer, so getMetadata returns the bytes without
        // rebuilding them.
        byte[] metaDataBuffer = onMetaData.serialize();
        metaData.add(ByteBuffer.wrap(metaDataBuffer));

        // Audio switches to MP3 settings when the track lists one type, or lists another type but
        // has no codec configuration for description 0. The switch changes the first byte, cuts
        // the prefix to one byte and stops the AMFPacket writer from sending AAC config packets.
        if (aStbl != null)
        {
        	List dataTypes = aStbl.getDataTypes();
        	byte[] mp4aData = this.getAudioCodecConfig(0);
        	if (dataTypes.contains(FileChunk.concat(109 - 60, "")) || (dataTypes.contains(FileChunk.concat(94 - 56, "")) &&  mp4aData == null))
        	{
        		audioType = 47;
        		audioExtraSize = 1;
        		audioCodec = IVHost.CODEC_AUDIO_MP3;
        	}
        }
	}

    /**
     * Returns the cached duration once readMetadata has run. Otherwise it creates and opens a
     * separate reader, parses the index only for the audio and video durations and closes it,
     * without touching this reader's state. Any failure gives 0; the result is rounded
     * milliseconds, so 10.0104 s becomes 10010.
     */
    public long getDuration()
    {
    	if (duration>=0)
    		return duration;
    	
    	QTMediaContainer tmpContainer = null;
    	IRandomAccessReader metaStream = null;
    	double sLength = 0;
        String durationTrack = "";
    	try
    	{
    		metaStream = RandomAccessReaderFactory.createInstance(this.appInstance,this.randomAccessReaderClass, basePath, mediaName, this.mediaExtension, this.stream);
    		metaStream.open();
    		
			QTParseContext qtParseContext = new QTParseContext();
			qtParseContext.setClientId(stream.getClientId());
			qtParseContext.setIndexFilePtr(metaStream);
    		tmpContainer = QTUtils.parseQTMediaContainer(metaStream, metaStream.length(), qtParseContext);
    		
        	QTAtomtrak vTrak = tmpContainer.getMoovAtom().getVideoTrack(trackIndexVideo);
        	QTAtomtrak aTrak = tmpContainer.getMoovAtom().getAudioTrack(trackIndexAudio);
        	
            double aLength = 0;
            if (aTrak != null)
            {
            	long scale = aTrak.getMdiaAtom().getTimescale();
            	long aduration  = aTrak.getMdiaAtom().getDuration();
            	aLength = (double)aduration / scale;
                WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.concat(-10 - 9, "") + aLength + durationTrack + scale + durationTrack + aduration);
            }
            
            double vLength = 0;
            if (vTrak != null)
            {
            	long scale = vTrak.getMdiaAtom().getTimescale();
            	long vduration  = vTrak.getMdiaAtom().getDuration();
            	vLength = (double)vduration / scale;
                WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.subSequence("", 69 - 63) + vLength + durationTrack + scale + durationTrack + vduration);
            }
            
            sLength = Math.max(aLength,vLength);
            
    	}
    	catch(Exception e)
    	{
    		sLength = 0;
    	}
        
        if (metaStream != null)
			try {metaStream.close();}catch(Exception e){}
			
		tmpContainer = null;
		metaStream = null;
    	
        return Math.round(sLength * 1000);
    }

    /**
     * Snapshots the cursor's audio, video and data sample numbers; the data number is -1 when the
     * data track is at its end, and a closed reader returns a default position.
     */
    public IMediaReaderStreamPosition getStreamPosition()
	{
    	if (container == null)
    		return new H264StreamPosition();
		return new H264StreamPosition(this.cursor.getAudioSample(),this.cursor.getVideoSample(),this.cursor.isAtDataEnd() ? -1 : this.cursor.getDataSample());
	}

    /**
     * Applies a snapshot from getStreamPosition. A negative audio or video number leaves that
     * track where it is, while a negative data number parks the data track at its end, matching
     * how the snapshot encodes it. Ignored when nothing is open.
     */
    public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
    {
    	if (container == null)
    		return;
    	H264StreamPosition streamPos = (H264StreamPosition)streamPosition;
        long audioSample = streamPos.getAudioSample();
        long videoSample = streamPos.getVideoSample();
        long dataSample = streamPos.getDataSample();

        if (audioSample >= 0)
        	this.cursor.setAudioSample(audioSample);

        if (videoSample >= 0)
        	this.cursor.setVideoSample(videoSample);
        
        if (dataSample >= 0)
        	this.cursor.setDataSample(dataSample);
        else
        	this.cursor.setDataAtEnd();
    }

    /**
     * Length of the sample reader's file, or 0 when no reader was created.
     */
    public long getLength()
    {
        return (this.videoFileStream != null)?this.videoFileStream.length():0;
    }

    public String getMediaExtension()
	{
    	return this.mediaExtension;
	}

	public List getMetadata()
    {
    	return this.metaData;
    }
    
	public String getPath()
	{
		return this.basePath;
	}
    
    /**
     * Moves all three tracks back to sample 0; ignored when nothing is open.
     */
    public void rewind()
    {
    	if (container == null)
    		return;
    	this.cursor.setAudioSample(0);
        this.cursor.setVideoSample(0);
        this.cursor.setDataSample(0);
    }

    /**
     * Negative start times are clamped to 0 before seeking.
     */
    public PlaylistSeekResult seek(long startTime,int seekStyle)
    {
		if (startTime<=0)
			startTime = 0;
		return internalSeek(startTime,seekStyle);
    }

    /**
     * Converts a time in milliseconds to per-track sample numbers and returns them in the result
     * instead of applying them. The exact matches form the main position and timecode; a key-frame
     * search, chosen by seekStyle, gives a second aligned position stored as the video stream
     * position. Along the way it resets the at-end flags of the tracks that were found.
     */
    protected PlaylistSeekResult internalSeek(long playlistTime,int seekStyle)
	{
		PlaylistSeekResult result = new PlaylistSeekResult(playlistTime);
    	if (container == null)
    		return result;
    	
        long firstAudioSample = -1;
        long keyVideoSample = -1;
        long foundVideoSample = -1;
        long foundDataSample = -1;
        
        // firstAudioSample stays -1 without an audio track, which later picks video-only
        // timecodes.
        if (this.cursor.containsAudio())
        {
			long firstAudioTc = this.cursor.audioTimeMillisToTimecode(playlistTime);
			firstAudioSample = this.cursor.audioTimecodeToSample(firstAudioTc);
        }

        // The data sample found by time may start before the requested time, so the loop below
        // steps forward up to ten samples.
        if (this.cursor.containsData())
        {
			long firstDataTc = this.cursor.dataTimeMillisToTimecode(playlistTime);
			foundDataSample = this.cursor.dataTimecodeToSample(firstDataTc);
			if (foundDataSample >= 0)
			{
				// step forward to the first data sample at or after the requested time
				for (int i=0;i<10;i++)
				{
					long foundDataTc = this.cursor.dataSampleToTimecode(foundDataSample);
					if (this.cursor.dataTimecodeToTimeMillis(foundDataTc) >= playlistTime)
						break;
					// Running past the last data sample gives -1; after ten steps the loop stops
					// and keeps the sample it reached even if it is still early.
					if (!this.cursor.getDataSampleValid(foundDataSample + 1))
					{
						foundDataSample = -1;
						break;
					}
					foundDataSample++;
				}
			}
        }
		
        if (this.cursor.containsVideo())
        {
			long firstVideoTc = this.cursor.videoTimeMillisToTimecode(playlistTime);
			foundVideoSample = this.cursor.videoTimecodeToSample(firstVideoTc);
			// Styles 1, 2 and 3 search up, down and for the closest key frame; any other style
			// leaves keyVideoSample at -1, so the video stream position below becomes -1 for all
			// three tracks.
			switch(seekStyle)
			{
				case 1:
					keyVideoSample = this.cursor.videoFindKeySample(foundVideoSample,QTMediaCursor.KEY_UP);
					break;
				case 2:
					keyVideoSample = this.cursor.videoFindKeySample(foundVideoSample,QTMediaCursor.KEY_DOWN);
					break;
				case 3:
					keyVideoSample = this.cursor.videoFindKeySample(foundVideoSample,QTMediaCursor.KEY_CLOSESTS);
					break;
				default:
					break;
			}
        }

        // Audio and data are realigned to the key frame's time in their own timescales. Audio that
        // starts before the key frame is moved forward once by one sample when that sample exists,
        // so a key frame at 4000 ms with audio starting at 3990 ms uses the next audio sample.
        if (keyVideoSample>=0)
        {
        	long keyVideoTc = this.cursor.videoSampleToTimecode(keyVideoSample);
			long keyVideoTcMillis = this.cursor.videoTimecodeToTimeMillis(keyVideoTc);
			long keyAudioTc = this.cursor.audioTimeMillisToTimecode(keyVideoTcMillis);
			long keyAudioSample = this.cursor.audioTimecodeToSample(keyAudioTc);
			long keyDataTc = this.cursor.dataTimeMillisToTimecode(keyVideoTcMillis);
			long keyDataSample = this.cursor.dataTimecodeToSample(keyDataTc);
			if (keyDataSample >= 0)
			{
				for (int i=0;i<10;i++)
				{
					long foundDataTc = this.cursor.dataSampleToTimecode(keyDataSample);
					if (this.cursor.dataTimecodeToTimeMillis(foundDataTc) >= keyVideoTcMillis)
						break;
					if (!this.cursor.getDataSampleValid(keyDataSample + 1))
					{
						keyDataSample = -1;
						break;
					}
					keyDataSample++;
				}
			}
			keyAudioTc = this.cursor.audioSampleToTimecode(keyAudioSample);
			if (this.cursor.audioTimecodeToTimeMillis(keyAudioTc)<keyVideoTcMillis && this.cursor.getAudioSampleValid(keyAudioSample + 1))
			{
				keyAudioSample++;
				keyAudioTc = this.cursor.audioSampleToTimecode(keyAudioSample);
			}
			result.setVideoStreamPos(new H264StreamPosition(keyAudioSample,keyVideoSample,keyDataSample));
			// With audio present, the reported time is the earlier of the aligned audio start and
			// the key frame, e.g. min(4010, 4000) = 4000.
			if (firstAudioSample >= 0)
				result.setResultVideoTimecode(Math.min(this.cursor.audioTimecodeToTimeMillis(keyAudioTc),keyVideoTcMillis));
			else
				result.setResultVideoTimecode(keyVideoTcMillis);
			this.cursor.resetVideoAtEnd();
        }
		else
		{
			result.setVideoStreamPos(new H264StreamPosition(-1,-1,-1));
		}
        // The main time is the earlier of the exact audio and video matches when both exist,
        // otherwise whichever exists, otherwise 0; audio at 5012 ms and video at 5005 ms give
        // 5005.
        long foundTc = 0;
		if (firstAudioSample >= 0 && foundVideoSample >= 0)
		{
			long firstAudioTc = this.cursor.audioSampleToTimecode(firstAudioSample);
			long firstAudioTcMillis = this.cursor.audioTimecodeToTimeMillis(firstAudioTc);
			long firstVideoTc = this.cursor.videoSampleToTimecode(foundVideoSample);
			foundTc = Math.min(firstAudioTcMillis,this.cursor.videoTimecodeToTimeMillis(firstVideoTc));
			this.cursor.resetAudioAtEnd();
			this.cursor.resetVideoAtEnd();
		}
		else if (foundVideoSample >= 0)
		{
			long firstVideoTc = this.cursor.videoSampleToTimecode(foundVideoSample);
			foundTc = this.cursor.videoTimecodeToTimeMillis(firstVideoTc);
			this.cursor.resetVideoAtEnd();
		}
		else if (firstAudioSample >= 0)
		{
			long firstAudioTc = this.cursor.audioSampleToTimecode(firstAudioSample);
			foundTc = this.cursor.audioTimecodeToTimeMillis(firstAudioTc);
			this.cursor.resetAudioAtEnd();
		}
		if (foundDataSample >= 0)
			this.cursor.resetDataAtEnd();
		result.setResults(new H264StreamPosition(firstAudioSample,foundVideoSample,foundDataSample),foundTc,8,1);
		result.setResultTimecode(foundTc);
		result.setSearchTimecode(playlistTime);

		return result;
	}
    
    /**
     * Grows the shared work buffer to at least chunkSize and never shrinks it, so a later smaller
     * chunk size keeps the larger buffer.
     */
    protected void checkWorkBuffer(int chunkSize)
	{
		boolean newBuffer = false;
		if (this.chunkWorkBuffer == null)
			newBuffer = true;
		else if (this.chunkWorkBuffer.length < chunkSize)
			newBuffer = true;
		if (newBuffer)
			this.chunkWorkBuffer = new byte[chunkSize];
	}
    
	/**
	 * Arms the one-shot flags for a new playback session; writeGeneratedKeyFrame consumes the
	 * enhanced-seek flag.
	 */
	public void startPlayback()
	{
		this.doSendVideoTrakInfo = true;
		this.doSendAudioTrakInfo = true;
		this.doSendEnhanceSeek = true;
	}

	/**
	 * True only when the stream has a client and that client's testFlashVersion call with an empty
	 * version array returns a non-negative value.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}
	
	/**
	 * Prefers the sample description stored in the read-ahead packet for this sample, which may
	 * start or wait for read-ahead I/O, and falls back to the cursor's own value when no packet is
	 * found.
	 */
	protected long getSampleDesc(H264Cursor cursor,long sample,int currType)
	{
		long sampleDesc = 0;
		H264ReadAheadPacket pkt = getReadAheadPacket(currType,sample);
		if (pkt != null)
			sampleDesc = pkt.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();
		return sampleDesc;
	}
	
	
	/**
	 * Sends the video frames needed to show a picture after a seek; audio and data samples are
	 * passed over. Unless the seek target is 4 it stops after the first video packet; with target
	 * 4 it keeps going until the main cursor's video sample reaches the saved seek sample. When
	 * enhanced seek applies, the frames are bracketed by two control messages, and the bytes
	 * written are returned and stored in results.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream,AMFObj audio,AMFObj video,AMFObj data,PlaylistCursor cursor, PlaylistWriteControl control,PlaylistReaderWriteResults results, long[] pktCounts, FastPlaySettings fastPlaySettings,boolean adjustTxTimecode)
	{
    	if (container == null)
    		return 0;
		int totalSize = 0;
		int videoPackets = 0;
		
		boolean doSendEnhanced = this.doSendEnhanceSeek;
		this.doSendEnhanceSeek = false;

		// -1 when the playlist cursor has no saved seek position.
		long seekSample = cursor.getSeekStartStreamPos()==null?-1:((H264StreamPosition)cursor.getSeekStartStreamPos()).getVideoSample();
    	int seekTarget = cursor.getSeekTarget();
    	long forceVideoTC = cursor.getForceVideoTC();
    	// The forced video timecode is read once and cleared on the playlist cursor, so later
    	// writes do not apply it again.
    	cursor.setForceVideoTC(-1);
		
		boolean isEnhancedSeek = isEnhancedSeekCapable(stream);
		
		int chunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		
		// Reads go forward here; fast play may have left the reader set to reverse.
		videoFileStream.setDirecton(1);
		boolean firstVideo = true;
		
		while(true)
		{
    		synchronized(lock)
    		{
	    		if (cursor.isBreakLoop())
					break;

	    		if(this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				// The cast keeps the low 32 bits of the cursor time, and currTimecode reads them
				// back as unsigned.
				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = this.getFirstByte(this.cursor);
				
				long currSample = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor,currSample,chunkHeaderValues[0]);
				long currTimecode =  chunkHeaderValues[2] & 0xFFFFFFFFL;
				
				switch(chunkHeaderValues[0])
				{
					case IVHost.CONTENTTYPE_VIDEO:
					{
						if (!stream.isReceiveVideo())
							break;
						
						// Only the first frame after an absolute-timecode request carries
						// forceVideoTC plus the start offset; every other frame is sent with
						// timecode 0. For example, forceVideoTC 12000 and offset 500 give 12500 on
						// that frame.
						boolean doSendVideoTrakInfoCurr = cursor.isSendAbsVideoTC();
						if (doSendVideoTrakInfoCurr)
						{
							chunkHeaderValues[2] = (int)(forceVideoTC + cursor.getStartTCOffset());
							currTimecode = forceVideoTC;
							cursor.setSendAbsVideoTC(false);
						}
						else
							chunkHeaderValues[2] = 0;
						
						cursor.setLastVideoTC(forceVideoTC);
						cursor.incVideoPacketCount();
						
						if (adjustTxTimecode)
							chunkHeaderValues[2] = 0;
						
						if (firstVideo)
						{
							if (isEnhancedSeek && doSendEnhanced)
								totalSize += this.writeEnhancedCmd(87,0,chunkHeaderValues[2],doSendVideoTrakInfoCurr,stream,outStream,video,pktCounts,chunkSize);
							firstVideo = false;
						}
						
						// When the sample description changes, the matching AVC configuration is
						// sent first unless the cursor already holds identical bytes. If config
						// bytes went out, the frame follows with timecode 0 and without forcing a
						// full header; the description is stored either way, so this runs once per
						// change.
						if (sampleDesc != cursor.getVideoSampleDesc())
						{
							byte[] codecConfig = getVideoCodecConfig(sampleDesc);
							if (!cursor.compareAndSetVideoCodecConfig(codecConfig) && sendVideoTrakData(chunkHeaderValues[2],doSendVideoTrakInfoCurr,stream,outStream,video,cursor,control,results,pktCounts,adjustTxTimecode,codecConfig) > 0)
							{
								doSendVideoTrakInfoCurr = false;
								chunkHeaderValues[2]=0;
							}
							cursor.setVideoSampleDesc(sampleDesc);										
						}
						
						// With no read-ahead packet the frame message carries only its header and
						// five-byte prefix.
						int chunkSizeVal = directOutput(chunkHeaderValues,currSample,doSendVideoTrakInfoCurr,stream.getSrc(),outStream,video,chunkWorkBuffer,chunkSize,this.cursor,false);								
						totalSize += chunkSizeVal;
						
						results.incVideoPackets();
						results.setLastTC(forceVideoTC);
						pktCounts[2] += chunkSizeVal;
						pktCounts[3]++;
						videoPackets++;
						break;
					}
					default:
						break;
				}

				this.cursor.moveNextSample();
				
				if (seekTarget != 4)
				{
					if (videoPackets>0)
						break;
				}
				// if we haven't found the start video frame then keep looking for it
				else if (this.cursor.getVideoSample() >= seekSample)
					break;
    		}
		}	    		
		
		// The closing control message is sent only when an opening one could have gone out, that
		// is after a video sample was reached.
		if (!firstVideo && isEnhancedSeek && doSendEnhanced)
		{
			totalSize += this.writeEnhancedCmd(87,1,0,false,stream,outStream,video,pktCounts,chunkSize);
		}
		
		results.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * First payload byte for the cursor's current sample: audioType for audio, 23 for a video key
	 * frame and 39 for other video frames, and 0 for data or unknown types.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		byte firstByte = 0;
		switch(cursor.getCurrentType())
		{
    		case IVHost.CONTENTTYPE_AUDIO:
       			firstByte = (byte)this.audioType;
    			break;
    		case IVHost.CONTENTTYPE_VIDEO:
    			firstByte = (byte)(cursor.isKeyFrame()?23:39);
    			break;
    		case IVHost.CONTENTTYPE_DATA3:
    		case IVHost.CONTENTTYPE_DATA:
    			firstByte = 0;
    			break;
    		default:
    			break;
		}
		return firstByte;
	}
	
	/**
	 * Writes a two-byte video-typed message holding controlType and the low byte of controlVal, at
	 * the given timecode, on the channel object passed in. When the output supports it, the
	 * message is bracketed by writeControl start and end calls using mode 1 for controlVal 0 and 2
	 * otherwise. Nothing is written without a client, and errors are logged while the bytes
	 * counted so far are returned.
	 */
	protected int writeEnhancedCmd(int controlType,int controlVal,int timecode,boolean sendDataInfo,IMediaStream stream,OutputStream outStream,AMFObj audio,long[] pktCounts,int chunkSize)
    {
		int totalSize = 0;
    	if (stream.getClient()==null)
    		return 0;
    	IFasterByteArrayWriteControl fasterWriteStream = null;
    	if (outStream instanceof IFasterByteArrayWriteControl)
    		fasterWriteStream = (IFasterByteArrayWriteControl) outStream;
    	try
    	{
			if (fasterWriteStream != null)
				fasterWriteStream.writeControl(stream.getSrc(),true,controlVal==0?1:2,null);
    		// A local header array leaves the shared one, which a write loop may be using,
    		// untouched.
    		int[] chunkHeaderValues = new int[5];
    		chunkHeaderValues[1]=0;
    		chunkHeaderValues[2]=timecode;
    		chunkHeaderValues[0]=IVHost.CONTENTTYPE_VIDEO;
    		byte[] chunkBodyBuffer = new byte[2];
    		chunkBodyBuffer[0]=(byte)controlType;
    		chunkBodyBuffer[1]=(byte)(0xFF & controlVal);
    		chunkHeaderValues[1]=chunkBodyBuffer.length;
    		int chunkSizeVal = directOutputBuf(chunkHeaderValues,sendDataInfo,stream.getSrc(),outStream,audio,this.chunkWorkBuffer,chunkSize,chunkBodyBuffer);
    		totalSize += chunkSizeVal;
    		pktCounts[2] += chunkSizeVal;
    		pktCounts[3]++;
			if (fasterWriteStream != null)
				fasterWriteStream.writeControl(stream.getSrc(),false,controlVal==0?1:2,null);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaReaderH264.class)
    			.error(Base64.subSequence("", 23 - 19)+e.toString());
    	}
    	return totalSize;
    }

	/**
	 * For the video chunk type, writes a video message with a five-byte body and no frame data:
	 * the same first byte getFirstByte uses for key frames, 1 in byte 1 and a zero composition
	 * offset. Other chunk types write nothing and return 0. Requires an open container.
	 */
	public int sendZeroLengthPacket(int chunkID,int timecode,boolean sendDataInfo,IMediaStream stream,OutputStream outStream,AMFObj secondary,PlaylistCursor cursor, PlaylistWriteControl control,PlaylistReaderWriteResults results, long[] pktCounts, boolean adjustTxTimecode)
	{
		int totalSize = 0;

		switch(chunkID)
		{
			case IVHost.CONTENTTYPE_VIDEO:
			{
				byte audioVideoData[] = null;
				QTAtommoov moov = container.getMoovAtom();
				if (moov != null)
				{
			    	QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
			    	if (videoTrak != null)
			    	{
			        	QTAtommdia mdia = videoTrak.getMdiaAtom();
			        	if (mdia != null)
			        	{
			        		QTAtomminf minf = mdia.getMinfAtom();
			        		if (minf != null)
			        		{
			        			QTAtomstbl stbl = minf.getStblAtom();
			        			if (stbl != null)
			        			{
			        				long sampleDesc = cursor.getVideoSampleDesc();
			        				if (sampleDesc < 0)
			        					sampleDesc = 0;
			        				AVCCData avccData = stbl.getAVCCData((int)sampleDesc);
			        				if (avccData != null)
			        					audioVideoData = avccData.getAvccBytes();
			        			}
			        		}
			        	}
			    	}			
				}

				int chunkSize = cursor.getWriteControl().getChunkSize();
				checkWorkBuffer(chunkSize);
				byte[] chunkBodyBuffer = new byte[5];
				int[] chunkHeaderValues = new int[5];
				chunkHeaderValues[1]=0;
				chunkHeaderValues[2]=timecode;
				chunkHeaderValues[0]=IVHost.CONTENTTYPE_VIDEO;
				chunkBodyBuffer[0] = 23;
				chunkBodyBuffer[1] = 1;
				chunkBodyBuffer[2] = 0;
				chunkBodyBuffer[3] = 0;
				chunkBodyBuffer[4] = 0;
				chunkHeaderValues[1] = chunkBodyBuffer.length;
				
				int chunkSizeVal = directOutputBuf(chunkHeaderValues,sendDataInfo,stream.getSrc(),outStream,secondary,this.chunkWorkBuffer,chunkSize,chunkBodyBuffer);
				totalSize += chunkSizeVal;
				pktCounts[2] += chunkSizeVal;
				pktCounts[3]++;
				break;
			}
			default:
				break;
		}
	
		return totalSize;
	}

	/**
	 * Walks moov, trak, mdia, minf and stbl of the chosen video track and returns the avcC bytes
	 * for the given sample description, or null when any level or the avcC is missing. Requires an
	 * open container.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte audioVideoData[] = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
	    	QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
	    	if (videoTrak != null)
	    	{
	        	QTAtommdia mdia = videoTrak.getMdiaAtom();
	        	if (mdia != null)
	        	{
	        		QTAtomminf minf = mdia.getMinfAtom();
	        		if (minf != null)
	        		{
	        			QTAtomstbl stbl = minf.getStblAtom();
	        			if (stbl != null)
	        			{
	        				AVCCData avccData = stbl.getAVCCData((int)sampleDesc);
	        				if (avccData != null)
	        					audioVideoData = avccData.getAvccBytes();
	        			}
	        		}
	        	}
	    	}			
		}
		
		return audioVideoData;
	}
	
	/**
	 * Sends the given AVC configuration as one video message: a five-byte prefix with the
	 * key-frame first byte and 0 in byte 1, where frame messages carry 1, followed by the config
	 * bytes, so 40 config bytes make a 45-byte body. The timecode is overridden with 0 and a full
	 * header is not forced. Null config writes nothing and returns 0, which callers read as
	 * nothing sent.
	 */
	public int sendVideoTrakData(int timecode, boolean sendDataInfo,IMediaStream stream,OutputStream outStream,AMFObj video,PlaylistCursor cursor, PlaylistWriteControl control,PlaylistReaderWriteResults results, long[] pktCounts, boolean adjustTxTimecode,byte[] audioVideoData)
	{
		int totalSize = 0;
		boolean dupePacket = false;
		int chunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		byte[] chunkBodyBuffer = new byte[(audioVideoData==null?0:audioVideoData.length)+5];
		int[] chunkHeaderValues = new int[5];
		chunkHeaderValues[1]=0;
		chunkHeaderValues[2]=timecode;
		chunkHeaderValues[0]=IVHost.CONTENTTYPE_VIDEO;
		if (audioVideoData != null)
		{
			chunkBodyBuffer[0] = 23;
			chunkBodyBuffer[1] = 0;
			chunkBodyBuffer[2] = 0;
			chunkBodyBuffer[3] = 0;
			chunkBodyBuffer[4] = 0;
			System.arraycopy(audioVideoData, 0, chunkBodyBuffer, 5, audioVideoData.length);
			chunkHeaderValues[1] = audioVideoData.length + 5;
			chunkHeaderValues[2]=0;
			
			boolean clearHeaderInfo = false;
			for (int i=0;i<(dupePacket?2:1);i++)
			{
				int chunkSizeVal = directOutputBuf(chunkHeaderValues,clearHeaderInfo,stream.getSrc(),outStream,video,this.chunkWorkBuffer,chunkSize,chunkBodyBuffer);
				totalSize += chunkSizeVal;
				pktCounts[2] += chunkSizeVal;
				pktCounts[3]++;
			}
		}
		
		return totalSize;		
	}
	
	/**
	 * Same walk as for video but on the chosen audio track, returning the esds codec-specific
	 * bytes for the sample description, or null.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte audioData[] = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
	    	QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
	    	if (audioTrak != null)
	    	{
	        	QTAtommdia mdia = audioTrak.getMdiaAtom();
	        	if (mdia != null)
	        	{
	        		QTAtomminf minf = mdia.getMinfAtom();
	        		if (minf != null)
	        		{
	        			QTAtomstbl stbl = minf.getStblAtom();
	        			if (stbl != null)
	        			{
	        				ESDSData esdsData = stbl.getESDSData((int)sampleDesc);
	        				if (esdsData != null)
	        					audioData = esdsData.specData;
	        			}
	        		}
	        	}
	    	}			
		}
		
		return audioData;
	}
	
	/**
	 * Prefixes the audio config with the two bytes 0xAF and 0 and sends it as one audio message
	 * counted in the audio slots, so a 2-byte config becomes a 4-byte body. Null config writes
	 * nothing and returns 0.
	 */
	public int sendAudioTrakData(int timecode, boolean sendDataInfo,IMediaStream stream,OutputStream outStream,AMFObj audio,PlaylistCursor cursor, PlaylistWriteControl control,PlaylistReaderWriteResults results, long[] pktCounts, boolean adjustTxTimecode,byte[] audioCodecData)
	{
		int totalSize = 0;
		if (audioCodecData != null)
		{
			int chunkSize = cursor.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkSize);
			byte[] chunkBodyBuffer = audioCodecData;
			int[] chunkHeaderValues = new int[5];
			chunkHeaderValues[1]=0;
			chunkHeaderValues[2]=timecode;
			chunkHeaderValues[0]=IVHost.CONTENTTYPE_AUDIO;
			
			byte[] chunkBodyBuffer2 = new byte[chunkBodyBuffer.length + 2];
			chunkBodyBuffer2[0] = (byte)0xAF;
			chunkBodyBuffer2[1] = 0;

			System.arraycopy(chunkBodyBuffer, 0, chunkBodyBuffer2, 2, chunkBodyBuffer.length);
			chunkBodyBuffer = chunkBodyBuffer2;
			chunkHeaderValues[1] = chunkBodyBuffer.length;

			int chunkSizeVal = directOutputBuf(chunkHeaderValues,sendDataInfo,stream.getSrc(),outStream,audio,this.chunkWorkBuffer,chunkSize,chunkBodyBuffer);
			totalSize += chunkSizeVal;

			pktCounts[0] += chunkSizeVal;
			pktCounts[1]++;
		}
		
		return totalSize;		
	}
	
	/**
	 * Uses the fast-play loop when fast-play settings are given and the normal loop otherwise; an
	 * unopened reader writes nothing.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream,AMFObj audio,AMFObj video,AMFObj data,PlaylistCursor cursor, PlaylistWriteControl control,PlaylistReaderWriteResults results, long[] pktCounts, FastPlaySettings fastPlaySettings,boolean adjustTxTimecode)
	{
		if (container == null)
    		return 0;
		
		if (fastPlaySettings != null)
		{
			return writePacketsFastPlay(stream, outStream,audio,video,data, cursor, control, results, pktCounts, fastPlaySettings,adjustTxTimecode);
		}

		return writePackets(stream, outStream,audio,video,data, cursor, control, results, pktCounts, adjustTxTimecode);
	}
	
	/**
	 * Normal-speed writer that sends samples in cursor order until the playlist cursor asks to
	 * stop, the end is reached or the time limit is hit. pktCounts slots 0 and 1 hold audio bytes
	 * and count, 2 and 3 video, 4 and 5 data, and 6 and 7 the video frames the write control
	 * rejected. The total bytes are returned and stored in results.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream,AMFObj audio,AMFObj video,AMFObj data,PlaylistCursor cursor, PlaylistWriteControl control,PlaylistReaderWriteResults results, long[] pktCounts,boolean adjustTxTimecode)
	{
		int totalSize = 0;
		
		boolean lastWasVideo = false;
		int packetCount = 0;

		long maxTC = control.getMaxTC();
		
		videoFileStream.setDirecton(1);
		int chunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		
		while(true)
		{
    		// The lock is taken per sample, so other holders of the lock can run between samples.
    		synchronized(lock)
    		{
	    		if (cursor.isBreakLoop())
					break;

	    		if (this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = this.getFirstByte(this.cursor);
				
				long currSample = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor,currSample,chunkHeaderValues[0]);
				// From here timecodes are treated as unsigned 32-bit milliseconds.
				long currTimecode =  chunkHeaderValues[2] & 0xFFFFFFFFL;
				// A sample at or past maxTC ends the loop before it is sent and stays under the
				// cursor for the next call.
				if (maxTC > 0 && currTimecode >= maxTC)
					break;
				
				switch(chunkHeaderValues[0])
				{
					case IVHost.CONTENTTYPE_AUDIO:
					{
						if (!stream.isReceiveAudio() || control.isSkipAudio() || control.isAudioFilter())
							break;

						// if this is a new set of chunk headers then send the audio track on the first packet
						boolean doSendAudioTrakInfoCurr = cursor.isSendAbsAudioTC();
						// The first audio sample after a reset gets its time shifted by the start
						// offset; if that is negative the sample is skipped without clearing the
						// flag, so the next audio sample tries again. Later samples carry the
						// 32-bit delta from the last audio timecode, e.g. 1040 after 1017 gives
						// 23.
						if (cursor.isSendAbsAudioTC())
						{
							chunkHeaderValues[2] += cursor.getStartTCOffset();
							if (chunkHeaderValues[2]<0)
								break;
							cursor.setSendAbsAudioTC(false);
						}
						else
							chunkHeaderValues[2] = (int)(currTimecode - cursor.getLastAudioTC() & 0xFFFFFFFFL);
						
						if (chunkHeaderValues[2]>=0)
						{
							if (adjustTxTimecode)
								chunkHeaderValues[2] = 0;
							
							// Config is resent on a description change unless identical bytes were
							// already sent; a sent config sets the sample's timecode to 0 and
							// stops it forcing a full header.
							if (sampleDesc != cursor.getAudioSampleDesc())
							{
								byte[] codecConfig = getAudioCodecConfig(sampleDesc);
								if (!cursor.compareAndSetAudioCodecConfig(codecConfig) && sendAudioTrakData(chunkHeaderValues[2],doSendAudioTrakInfoCurr,stream,outStream,audio,cursor,control,results,pktCounts,adjustTxTimecode,codecConfig) > 0)
								{
									doSendAudioTrakInfoCurr = false;
									chunkHeaderValues[2]=0;
								}
								cursor.setAudioSampleDesc(sampleDesc);										
							}
							
							cursor.setLastAudioTC(currTimecode);
							cursor.incAudioPacketCount();

							int chunkSizeVal = directOutput(chunkHeaderValues,currSample,doSendAudioTrakInfoCurr,stream.getSrc(),outStream,audio,chunkWorkBuffer,chunkSize,this.cursor,false);
							totalSize += chunkSizeVal;
							results.incAudioPackets();
							pktCounts[0] += chunkSizeVal;
							pktCounts[1]++;
						}
						break;
					}
					case IVHost.CONTENTTYPE_VIDEO:
					{
						// Video is passed over only when the stream does not take video and the
						// codec is not H.264; for H.264 such frames still go out without their
						// sample bytes through skipPacketData below.
						if (!stream.isReceiveVideo() && videoCodec != IVHost.CODEC_VIDEO_H264)
							break;
						
						// check for skipping quickly to key frame for faster video sync
						if (cursor.isWaitForKeyFrame())
						{
							// Non-key frames are dropped until a key frame arrives, which clears
							// the wait.
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != FLVUtils.FLV_KFRAME)
								break;
							cursor.setWaitForKeyFrame(false);
						}
						
						boolean doSendVideoTrakInfoCurr = cursor.isSendAbsVideoTC();
						// A pending forced timecode replaces the sample's own time on the first
						// frame: 8000 with a 200 offset sends 8200 and makes 8000 the reference
						// for later deltas.
						if (cursor.isSendAbsVideoTC())
						{
							long video_seek = cursor.getForceVideoTC();
							if (video_seek >= 0)
							{
								chunkHeaderValues[2] = (int)(video_seek + cursor.getStartTCOffset());
								currTimecode = video_seek;
							}
							else
								chunkHeaderValues[2] += cursor.getStartTCOffset();

							if (chunkHeaderValues[2]<0)
								break;
							cursor.setForceVideoTC(-1);
							cursor.setSendAbsVideoTC(false);
						}
						else
							chunkHeaderValues[2] = (int)(currTimecode - cursor.getLastVideoTC() & 0xFFFFFFFFL);

						// check for a frame the client has declared it can receive 
						boolean testFrame = control.testVideoFrame(chunkHeaderValues[3]);
						// Frames are sent only when the delta is non-negative and the write
						// control accepts the frame's first byte; rejected frames are tallied in
						// slots 6 and 7.
						if (chunkHeaderValues[2]>=0 && testFrame)
						{
							if (adjustTxTimecode)
								chunkHeaderValues[2] = 0;
							
							if (sampleDesc != cursor.getVideoSampleDesc())
							{
								byte[] codecConfig = getVideoCodecConfig(sampleDesc);
								if (!cursor.compareAndSetVideoCodecConfig(codecConfig))
								{
									int codecConfigSize = sendVideoTrakData(chunkHeaderValues[2],doSendVideoTrakInfoCurr,stream,outStream,video,cursor,control,results,pktCounts,adjustTxTimecode,codecConfig);
									if (codecConfigSize>0)
									{
										doSendVideoTrakInfoCurr = false;
										chunkHeaderValues[2]=0;
									}
									totalSize += codecConfigSize;
								}
								cursor.setVideoSampleDesc(sampleDesc);										
							}
							
							cursor.setLastVideoTC(currTimecode);
							cursor.incVideoPacketCount();
							
							boolean skipPacketData = !stream.isReceiveVideo() && videoCodec == IVHost.CODEC_VIDEO_H264;
							int chunkSizeVal = directOutput(chunkHeaderValues,currSample,doSendVideoTrakInfoCurr,stream.getSrc(),outStream,video,chunkWorkBuffer,chunkSize,this.cursor,skipPacketData);								
							totalSize += chunkSizeVal;
							results.incVideoPackets();
							
							// After the file's last video sample, a second message with the same
							// header values goes out with skipPacketData set, carrying only the
							// five-byte prefix.
							if (videoSampleCount>0 && currSample == (videoSampleCount-1))
							{
								totalSize += directOutput(chunkHeaderValues,currSample,doSendVideoTrakInfoCurr,stream.getSrc(),outStream,video,chunkWorkBuffer,chunkSize,this.cursor,true);
								results.incVideoPackets();
							}
							
							lastWasVideo = true;
							pktCounts[2] += chunkSizeVal;
							pktCounts[3]++;
							break;
						}
						if (!testFrame)
						{
							pktCounts[6] += chunkHeaderValues[1];
							pktCounts[7]++;
						}
						break;
					}
					case IVHost.CONTENTTYPE_DATA3:
					case IVHost.CONTENTTYPE_DATA:
					{
						// The sample already merged into the metadata is not sent again.
						if (this.onMetadataSample >=0 && currSample == this.onMetadataSample)
							break;
						
						// Data uses the same absolute-then-delta timecode scheme as audio, tracked
						// with the broadcast timecode.
						boolean doSendDataCurr = cursor.isSendAbsBroadcastTC();
						if (cursor.isSendAbsBroadcastTC())
						{
							chunkHeaderValues[2] += cursor.getStartTCOffset();
							if (chunkHeaderValues[2]<0)
								break;
							cursor.setSendAbsBroadcastTC(false);
						}
						else
							chunkHeaderValues[2] = (int)(currTimecode - cursor.getLastBroadcastTC() & 0xFFFFFFFFL);

						cursor.setLastBroadcastTC(currTimecode);
						cursor.incDataPacketCount();

						if (adjustTxTimecode)
							chunkHeaderValues[2] = 0;

						int metaDataSize = directOutput(chunkHeaderValues,currSample,doSendDataCurr,stream.getSrc(),outStream,data,chunkWorkBuffer,chunkSize,this.cursor,false);
						totalSize += metaDataSize;
						pktCounts[4] += metaDataSize;
						pktCounts[5]++;
						break;
					}
					default:
						break;
				}

				results.setLastTC(currTimecode);
				packetCount++;

				this.cursor.moveNextSample();
				
				// packetCount counts every sample visited, sent or not, so without maxTC the loop
				// covers at most 21 samples per call.
				if (maxTC == 0)
				{
					// keep servicing audio until we find some video
					if (lastWasVideo || packetCount>20)
						break;									
				}
				else if (currTimecode >= maxTC)
					break;
    		}
		}	    		
		
		results.setTotalSize(totalSize);
		return totalSize;
	}
	
	/**
	 * Trick-play writer: audio samples are passed over and data samples are sent with adjusted
	 * timecodes. After the first frame only key frames go out, with timecodes compressed by the
	 * multiplier. A negative direction walks the file backwards and turns off the cursor's P- and
	 * D-frame flags, and the loop runs until video is sent and either maxTC is 0 or the adjusted
	 * time reaches maxTC, or until a stop or end condition.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream outStream,AMFObj audio,AMFObj video,AMFObj data,PlaylistCursor cursor, PlaylistWriteControl control,PlaylistReaderWriteResults results, long[] pktCounts, FastPlaySettings fastPlaySettings,boolean adjustTxTimecode)
	{
		int totalSize = 0;
		boolean videoSent = false;

		double multiplier = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		double fpsTarget = fastPlaySettings.getFps();
		long fastPlayDelay = Math.round(1000/fpsTarget);
		long startOffset = fastPlaySettings.getStartTC();
		
		// The file reader is told which way the samples will be walked.
		videoFileStream.setDirecton(direction);
		if (direction<0)
		{
			cursor.setVideoCanDFrame(false);
			cursor.setVideoCanPFrame(false);
		}
		
		int chunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		long maxTC = control.getMaxTC();

		while(true)
		{
    		synchronized(lock)
    		{
	    		if (cursor.isBreakLoop())
					break;

	    		if(this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = this.getFirstByte(this.cursor);
				
				long currSample = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor,currSample,chunkHeaderValues[0]);
				long currTimecode =  chunkHeaderValues[2] & 0xFFFFFFFFL;
				if (maxTC > 0 && currTimecode >= maxTC)
					break;

				switch(chunkHeaderValues[0])
				{
					case IVHost.CONTENTTYPE_VIDEO:
					{
						// The frame type comes from the sample's first byte.
						int frameTypeEx = FLVUtils.getFrameType(chunkHeaderValues[3]);
						
						// check for skipping quickly to key frame for faster video sync
						if (cursor.isWaitForKeyFrame())
						{
							if (frameTypeEx != FLVUtils.FLV_KFRAME)
								break;
							cursor.setWaitForKeyFrame(false);
						}

						boolean includeFrame = true;
						boolean isIFrame = frameTypeEx == FLVUtils.FLV_KFRAME;

						boolean doSendAbsVideoTC = cursor.isSendAbsVideoTC();
						boolean doSendVideoTrakInfoCurr = cursor.isSendAbsVideoTC();
						if (doSendAbsVideoTC)
						{
							long video_seek = cursor.getForceVideoTC();
							if (video_seek >= 0)
							{
								chunkHeaderValues[2] = (int)(video_seek + cursor.getStartTCOffset());
								currTimecode = video_seek;
							}
							else
								chunkHeaderValues[2] += cursor.getStartTCOffset();

							if (chunkHeaderValues[2]<0)
								break;
							cursor.setForceVideoTC(-1);
							cursor.setSendAbsVideoTC(false);
							cursor.setLastVideoFastTC(currTimecode);
						}
						else
						{
							// Scaled delta for a key frame: distance from the start time divided
							// by the multiplier, minus the time already emitted. Start 0,
							// multiplier 4, a frame at 8000 and a last fast timecode of 1000 give
							// round(2000) - 1000 = 1000, which is sent and added to the running
							// fast timecode.
							long deltaTimecodeAdj = cursor.getLastVideoFastTC() - startOffset;
							long deltaTimecode = Math.round(Math.abs(startOffset-currTimecode)/multiplier)-deltaTimecodeAdj;
							// Once the first frame has gone out with an absolute time, only key
							// frames are included.
							includeFrame = isIFrame;
							if (includeFrame)
							{
								chunkHeaderValues[2] = (int)(deltaTimecode & 0xFFFFFFFFL);
								cursor.incLastVideoFastTC(deltaTimecode);
							}
						}
						
						if (includeFrame)
						{
							if (adjustTxTimecode)
								chunkHeaderValues[2] = 0;
							
							if (sampleDesc != cursor.getVideoSampleDesc())
							{
								byte[] codecConfig = getVideoCodecConfig(sampleDesc);
								if (!cursor.compareAndSetVideoCodecConfig(codecConfig) && sendVideoTrakData(chunkHeaderValues[2],doSendVideoTrakInfoCurr,stream,outStream,video,cursor,control,results,pktCounts,adjustTxTimecode,codecConfig) > 0)
								{
									doSendVideoTrakInfoCurr = false;
									chunkHeaderValues[2]=0;
								}
								cursor.setVideoSampleDesc(sampleDesc);										
							}
							
							cursor.setLastVideoTC(currTimecode);
							cursor.incVideoPacketCount();
							
							int chunkSizeVal = directOutput(chunkHeaderValues,currSample,doSendVideoTrakInfoCurr,stream.getSrc(),outStream,video,chunkWorkBuffer,chunkSize,this.cursor,false);
							totalSize += chunkSizeVal;
							videoSent = true;
							
		    	    		pktCounts[2] += chunkSizeVal;
		    	    		pktCounts[3]++;
		    	    		results.incVideoPackets();
		    	    		
							// In forward play, P frames are allowed again after any sent frame and
							// D frames after a sent key frame; a skipped frame turns off the
							// matching flags the same way.
							if (direction>0)
							{
								cursor.setVideoCanPFrame(true);
								if (isIFrame)
									cursor.setVideoCanDFrame(true);
							}
							break;
						}

						if (direction>0)
						{
							cursor.setVideoCanPFrame(false);
							if (isIFrame)
								cursor.setVideoCanDFrame(false);
						}
						break;
					}
					case IVHost.CONTENTTYPE_DATA3:
					case IVHost.CONTENTTYPE_DATA:
					{
						if (this.onMetadataSample >=0 && currSample == this.onMetadataSample)
							break;
						
						boolean doSendDataCurr = true;
						
						// Every data sample carries a full header and its absolute time plus
						// offset, mapped through calcTCAdj; samples that land before zero are
						// skipped.
						long dataTimecode = (chunkHeaderValues[2] & 0xFFFFFFFFL) + cursor.getStartTCOffset();
						if (dataTimecode<0)
							break;
						
						chunkHeaderValues[2] = (int)(cursor.calcTCAdj(dataTimecode) & 0xFFFFFFFFL);

						if (adjustTxTimecode)
							chunkHeaderValues[2] = 0;

						int chunkSizeVal = directOutput(chunkHeaderValues,currSample,doSendDataCurr,stream.getSrc(),outStream,data,chunkWorkBuffer,chunkSize,this.cursor,false);
						totalSize += chunkSizeVal;
					
						cursor.setLastBroadcastTC(currTimecode);
						cursor.incDataPacketCount();
						
	    	    		pktCounts[4] += chunkSizeVal;
	    	    		pktCounts[5]++;
						break;
					}
					default:
						break;
				}
				
				results.setLastTC(currTimecode);
				
				// In reverse play the cursor steps back one sample.
				if (direction<0)
					this.cursor.movePrevSample();
				else
					this.cursor.moveNextSample();
				
				// keep servicing data until we find some video
				if (videoSent)
				{
					// maxTC is compared with the adjusted time here but with the raw sample time
					// at the top of the loop.
					if (maxTC == 0)
						break;
					if (cursor.calcTCAdj(currTimecode) >= maxTC)
						break;
				}
    		}
		}	    		
		
		results.setTotalSize(totalSize);
		return totalSize;
	}
	
	/**
	 * Writes one sample as a chunked message: a full header for the first chunk, continuation
	 * headers before later chunks, then the first-byte prefix and the sample bytes from
	 * read-ahead. messageVersion keeps the last source, size, type and timecode sent on its chunk
	 * id. Errors are logged and the bytes counted so far are returned.
	 */
	protected int directOutput(int[] headerValues,long currSample,boolean clearHeaderInfo,int src,OutputStream outStream,AMFObj messageVersion,byte[] chunkBuf,int chunkSize,H264Cursor cursor, boolean skipPacketData)
	{
		int nBytes = 0;
		try
		{
			// The header timecode is slot 2 read as an unsigned 32-bit value.
			long timeLong = headerValues[2] & 0xFFFFFFFFL;
			int headerType = headerValues[0];
		
			byte[] dataBuffer = null;
			int dataBufferOffset = 0;
    		int size = 0;
    		
    		// With no read-ahead packet the size stays 0 and only headers and the prefix are
    		// written.
    		H264ReadAheadPacket pkt = getReadAheadPacket(headerType,currSample);
    		if (pkt != null)
    		{
    			dataBuffer = pkt.getBuffer();
    			dataBufferOffset = pkt.getBufferOffet();
    			size = (int)pkt.getSize();
    			
    			// A data sample whose first byte is 0 is sent with the DATA3 type.
    			if (size>0 && (headerType == IVHost.CONTENTTYPE_DATA || headerType == IVHost.CONTENTTYPE_DATA3) && dataBuffer[dataBufferOffset] == 0)
    				headerType = IVHost.CONTENTTYPE_DATA3;
    		}

    		// skipPacketData keeps the prefix but drops the sample bytes, and the size slot is set
    		// to match.
    		if (skipPacketData)
    			size = 0;

    		headerValues[1] = size;
 
    		// Prefix length is audioExtraSize for audio, 5 for video and 0 otherwise, and the
    		// message size includes it: a 1000-byte video frame makes a 1005-byte message.
    		int firstByteSize = 0;
    		if (headerType == IVHost.CONTENTTYPE_AUDIO)
    			firstByteSize = this.audioExtraSize;
    		else if (headerType == IVHost.CONTENTTYPE_VIDEO)
    			firstByteSize = 5;

			int chunkSizeVal = size + firstByteSize; 
			
			final int chunkId = messageVersion.getId();
    		
    		// The source is written, forcing a full header, for the first message on a channel,
    		// when the caller asks, or when the source changed.
    		boolean sendNelly = messageVersion.isNew() | clearHeaderInfo;
    		messageVersion.setNew(false);
    		int headerOffset = 1;

    		// setup the header information
    		chunkBuf[0]=(byte)((0xFF & (chunkId)));
    		if (sendNelly || messageVersion.getSrc() != src)
    		{
    			chunkBuf[8] = (byte)(0xFF & src);
    			chunkBuf[9] = (byte)(0xFF & (src >> 8));
    			chunkBuf[10] = (byte)(0xFF & (src >> 16));
    			chunkBuf[11] = (byte)(0xFF & (src >> 24));
    			messageVersion.setSrc(src);
    			headerOffset += 4;
    			sendNelly = true;
    		}

    		if (!sendNelly && (messageVersion.getSize()!=chunkSizeVal || messageVersion.getType() != headerType))
    		{
    			sendNelly = true;
    		}
        	// Buffer layout: byte 0 id, 1-3 timestamp, 4-6 big-endian size, 7 type, 8-11
        	// little-endian source. headerOffset therefore ends at 12 with the source or 8 without
        	// it.
        	chunkBuf[4] = (byte)(0xFF & (chunkSizeVal >> 16));
        	chunkBuf[5] = (byte)(0xFF & (chunkSizeVal >> 8));
        	chunkBuf[6] = (byte)(0xFF & chunkSizeVal);
    		chunkBuf[7]=(byte)headerType;
			messageVersion.setSize(chunkSizeVal);
			messageVersion.setType(headerType);
    		headerOffset += 4;
    		
			// timecodes that do not fit in three bytes are sent as an extended timestamp
			boolean eheader = timeLong >= 0xFFFFFF; 
			if (!eheader)
			{
				chunkBuf[1] = (byte)((0xFF & (timeLong>>16)));
				chunkBuf[2] = (byte)((0xFF & (timeLong>>8)));
				chunkBuf[3] = (byte)((0xFF & (timeLong)));
			}
			else
			{
				// Three 0xFF bytes mark that the real time follows in four bytes after the header,
				// as for 0x01000000 ms.
				chunkBuf[1] = (byte)((0xFF));
				chunkBuf[2] = (byte)((0xFF));
				chunkBuf[3] = (byte)((0xFF));
			}
			// messageVersion keeps the real timecode even when the header carried the marker.
			messageVersion.setTimecode(timeLong);
			headerOffset += 3;
    		
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String msg = FileChunk.concat(23 * 31, "")+headerOffset;
				if (headerOffset <= 4)
					WMSLoggerFactory.getLogger(null).error(msg);
				else
					WMSLoggerFactory.getLogger(null).info(msg);
    		}

			// Chunk ids of 64 and up use a two-byte basic header, or three bytes when id-64
			// exceeds 255, with the low and then high byte of id-64, and the first byte's top bits
			// give the header kind. For id 320, id-64 is 256, so the bytes after the first are 0
			// and 1.
			if (chunkId >= 64)
			{
				int chunkAdj = chunkId - 64;
				int len = 2;
				if (chunkAdj > 255)
					len++;
				byte header[] = new byte[len];
				switch(headerOffset)
				{
					case 1:
						header[0] = (byte)(192 + (len-2));
						break;
					case 4:
						header[0] = (byte)(128 + (len-2));
						break;
					case 8:
						header[0] = (byte)(64 + (len-2));
						break;
					case 12:
						header[0] = (byte)(0 + (len-2));
						break;
					default:
						break;
				}
				header[1] = (byte)(0xFF & chunkAdj);
				if (len == 3)
					header[2] = (byte)(0xFF & (chunkAdj>>8));
				outStream.write(header,0,len);
				outStream.write(chunkBuf,1,headerOffset-1);
				nBytes+=headerOffset+1;
			}
			else
			{
				// Small ids share one byte with the header kind in its top two bits; a 12-byte
				// header leaves those bits 0.
				switch(headerOffset)
				{
					case 1:
						chunkBuf[0] |= 0xC0;
						break;
					case 4:
						chunkBuf[0] |= 0x80;
						break;
					case 8:
						chunkBuf[0] |= 0x40;
						break;
					default:
						break;
				}
				outStream.write(chunkBuf,0,headerOffset);
				nBytes+=headerOffset;
			}
			if (eheader)
			{
				chunkBuf[0] = (byte)((0xFF & (timeLong>>24)));
				chunkBuf[1] = (byte)((0xFF & (timeLong>>16)));
				chunkBuf[2] = (byte)((0xFF & (timeLong>>8)));
				chunkBuf[3] = (byte)((0xFF & (timeLong)));
				outStream.write(chunkBuf,0,4);
				nBytes+=4;
			}
			
    		if (chunkSizeVal > 0)
			{
    			int currLen = 0;
    			boolean firstChunk = true;
    			do
    			{
    				// every chunk after the first gets a type 3 continuation header
	    			if (currLen > 0)
	    			{
	    				if (chunkId >= 64)
	    				{
    						int chunkAdj = chunkId - 64;
    						int len = 2;
    						if (chunkAdj > 255)
    							len++;
	
    						chunkBuf[0] = (byte)(192 + (len-2));
    						chunkBuf[1] = (byte)(0xFF & chunkAdj);
    						if (len == 3)
    						{
    							chunkBuf[2] = (byte)(0xFF & (chunkAdj>>8));
    						}

    						outStream.write(chunkBuf,0,len);
    						nBytes += len;
	    				}
	    				else
	    				{
	    					chunkBuf[0] = (byte)(0xFF & (chunkId | 0xC0));
	    					outStream.write(chunkBuf,0,1);
	    					nBytes+= 1;
	    				}

						// Each continuation repeats the four-byte extended time when the message
						// uses one.
						if (eheader)
						{
							chunkBuf[0] = (byte)((0xFF & (timeLong>>24)));
							chunkBuf[1] = (byte)((0xFF & (timeLong>>16)));
							chunkBuf[2] = (byte)((0xFF & (timeLong>>8)));
							chunkBuf[3] = (byte)((0xFF & (timeLong)));
							outStream.write(chunkBuf,0,4);
							nBytes+=4;
						}
	    			}

					// Each chunk holds at most chunkSize bytes of the message: 300 bytes with
					// chunkSize 128 go out as 128, 128 and 44, with a continuation header before
					// the second and third.
					int bytesUsed = chunkSize;
					if (bytesUsed > chunkSizeVal-currLen)
						bytesUsed = chunkSizeVal-currLen;
					
					try
					{
						// The prefix goes only into the first chunk, which then carries bytesUsed
						// minus the prefix length of sample bytes; for video, bytes 2-4 hold the
						// cursor's composition offset in milliseconds, big-endian.
						if (firstByteSize>0 && firstChunk)
						{
							chunkBuf[0] = this.getFirstByte(cursor);
							chunkBuf[1] = 1;

							if (firstByteSize >= 5 && cursor.getCurrentType() == IVHost.CONTENTTYPE_VIDEO)
							{
								int timeMillis = cursor.getCTTSMillis();
								chunkBuf[2] = (byte)(timeMillis>>16 & 0xFF);
								chunkBuf[3] = (byte)(timeMillis>>8 & 0xFF);
								chunkBuf[4] = (byte)(timeMillis & 0xFF);
							}
							
							outStream.write(chunkBuf, 0, firstByteSize);
						}
						
						if (dataBuffer != null)
						{
							int sizeToWrite = firstChunk ? bytesUsed-firstByteSize : bytesUsed;
							outStream.write(dataBuffer, dataBufferOffset, sizeToWrite);
							dataBufferOffset += sizeToWrite;
						}
						firstChunk = false;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.concat(1268 / 246, "")+e.toString());
						e.printStackTrace();
					}
					// The counters advance by the full chunk even if a write inside threw, so the
					// loop still reaches the message size and ends.
					nBytes+=bytesUsed;
					currLen+=bytesUsed;
        		} while (currLen != chunkSizeVal);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.subSequence("", -45 - -58)+e.toString());
			e.printStackTrace();
		}
		return nBytes;
	}

	/**
	 * Same chunking as directOutput but for a ready-made body: the size comes from slot 1 and
	 * dataBuffer is sent as is, with no prefix added here.
	 */
	protected int directOutputBuf(int[] headerValues,boolean clearHeaderInfo,int src,OutputStream outStream,AMFObj messageVersion,byte[] chunkBuf,int chunkSize,byte[] dataBuffer)
	{
		int nBytes = 0;
		try
		{
			long timeLong = headerValues[2] & 0xFFFFFFFFL;
			int size = headerValues[1];
			int headerType = headerValues[0];
		
			final int chunkId = messageVersion.getId();
    		
    		boolean sendNelly = messageVersion.isNew() | clearHeaderInfo;
    		messageVersion.setNew(false);
    		int headerOffset = 1;

    		// setup the header information
    		chunkBuf[0]=(byte)((0xFF & (chunkId)));
    		if (sendNelly || messageVersion.getSrc() != src)
    		{
    			chunkBuf[8] = (byte)(0xFF & src);
    			chunkBuf[9] = (byte)(0xFF & (src >> 8));
    			chunkBuf[10] = (byte)(0xFF & (src >> 16));
    			chunkBuf[11] = (byte)(0xFF & (src >> 24));
    			messageVersion.setSrc(src);
    			headerOffset += 4;
    			sendNelly = true;
    		}

    		if (!sendNelly && (messageVersion.getSize()!=size || messageVersion.getType() != headerType))
    		{
    			sendNelly = true;
    		}
    		
        	chunkBuf[4] = (byte)(0xFF & (size >> 16));
        	chunkBuf[5] = (byte)(0xFF & (size >> 8));
        	chunkBuf[6] = (byte)(0xFF & size);
    		chunkBuf[7]=(byte)headerType;
			messageVersion.setSize(size);
			messageVersion.setType(headerType);
    		headerOffset += 4;

			// Extended timestamps follow the same rule as in directOutput.
			boolean eheader = timeLong >= 0xFFFFFF; 
			if (!eheader)
			{
				chunkBuf[1] = (byte)((0xFF & (timeLong>>16)));
				chunkBuf[2] = (byte)((0xFF & (timeLong>>8)));
				chunkBuf[3] = (byte)((0xFF & (timeLong)));
			}
			else
			{
				chunkBuf[1] = (byte)((0xFF));
				chunkBuf[2] = (byte)((0xFF));
				chunkBuf[3] = (byte)((0xFF));
			}
			messageVersion.setTimecode(timeLong);
			headerOffset += 3;
    		
			if (AMFObj.AMFDEBUGHEADERSIZE)
			{
				String msg = FileChunk.concat(51 + 100, "")+headerOffset;
				if (headerOffset <= 4)
					WMSLoggerFactory.getLogger(null).error(msg);
				else
					WMSLoggerFactory.getLogger(null).info(msg);
    		}

			if (chunkId >= 64)
			{
				int chunkAdj = chunkId - 64;
				int len = 2;
				if (chunkAdj > 255)
					len++;
				byte header[] = new byte[len];
				switch(headerOffset)
				{
					case 1:
						header[0] = (byte)(192 + (len-2));
						break;
					case 4:
						header[0] = (byte)(128 + (len-2));
						break;
					case 8:
						header[0] = (byte)(64 + (len-2));
						break;
					case 12:
						header[0] = (byte)(0 + (len-2));
						break;
					default:
						break;
				}
				header[1] = (byte)(0xFF & chunkAdj);
				if (len == 3)
					header[2] = (byte)(0xFF & (chunkAdj>>8));
				outStream.write(header,0,len);
				outStream.write(chunkBuf,1,headerOffset-1);
				nBytes+=headerOffset+1;
			}
			else
			{
				switch(headerOffset)
				{
					case 1:
						chunkBuf[0] |= 0xC0;
						break;
					case 4:
						chunkBuf[0] |= 0x80;
						break;
					case 8:
						chunkBuf[0] |= 0x40;
						break;
					default:
						break;
				}
				outStream.write(chunkBuf,0,headerOffset);
				nBytes+=headerOffset;
			}
			if (eheader)
			{
				chunkBuf[0] = (byte)((0xFF & (timeLong>>24)));
				chunkBuf[1] = (byte)((0xFF & (timeLong>>16)));
				chunkBuf[2] = (byte)((0xFF & (timeLong>>8)));
				chunkBuf[3] = (byte)((0xFF & (timeLong)));
				outStream.write(chunkBuf,0,4);
				nBytes+=4;
			}
			
    		// The body is split into chunkSize pieces with continuation headers between them, and
    		// the counters advance even when a write fails.
    		if (size > 0)
			{
    			int offset = 0;
    			
    			do
    			{
    				// every chunk after the first gets a type 3 continuation header
	    			if (offset > 0)
	    			{
	    				if (chunkId >= 64)
	    				{
    						int chunkAdj = chunkId - 64;
    						int len = 2;
    						if (chunkAdj > 255)
    							len++;
	
    						chunkBuf[0] = (byte)(192 + (len-2));
    						chunkBuf[1] = (byte)(0xFF & chunkAdj);
    						if (len == 3)
    						{
    							chunkBuf[2] = (byte)(0xFF & (chunkAdj>>8));
    						}

    						outStream.write(chunkBuf,0,len);
    						nBytes += len;
	    				}
	    				else
	    				{
	    					chunkBuf[0] = (byte)(0xFF & (chunkId | 0xC0));
	    					outStream.write(chunkBuf,0,1);
	    					nBytes+= 1;
	    				}

						if (eheader)
						{
							chunkBuf[0] = (byte)((0xFF & (timeLong>>24)));
							chunkBuf[1] = (byte)((0xFF & (timeLong>>16)));
							chunkBuf[2] = (byte)((0xFF & (timeLong>>8)));
							chunkBuf[3] = (byte)((0xFF & (timeLong)));
							outStream.write(chunkBuf,0,4);
							nBytes+=4;
						}
	    			}
					
					int bytesUsed = chunkSize;
					if (bytesUsed > size-offset)
						bytesUsed = size-offset;
					
					try
					{
						outStream.write(dataBuffer,offset,bytesUsed);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.subSequence("", 39 * 59)+e.toString());
					}
					nBytes+=bytesUsed;
					offset+=bytesUsed;
				} while (offset != size);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.concat(222 / 57, "")+e.toString());
			e.printStackTrace();
		}
		return nBytes;
	}

	/**
	 * Diagnostic walk over every sample with a fresh cursor of type 1, leaving the playback cursor
	 * alone. It logs each sample whose size is 0 or less or at least sizeLimit, then the number of
	 * samples visited. Requires an open container.
	 */
	public void debugPackets(int sizeLimit)
    {
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
    	QTAtomtrak vTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
    	QTAtomtrak aTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
    	QTAtomtrak dTrack = container.getMoovAtom().getDataTrack(trackIndexData);
    	H264Cursor cursor = new H264Cursor(vTrack,aTrack,dTrack,1);
    	int sampleCount = 0;
    	
    	while(true)
    	{
    		int size = (int)cursor.getSize();
    		long timecode = cursor.getTimeMillis();
    		if (size<=0 || size>=sizeLimit)
    			logger.info(Base64.subSequence("", -64 - 48)+size+""+sizeLimit);
    		cursor.moveNextSample();
    		if (cursor.isAtEnd())
    			break;
    		sampleCount++;
    	}
    	logger.info(Base64.subSequence("", 19 * 63)+sampleCount);
    }
	
	/**
	 * Fills a read-ahead request starting after findPkt's request, or at the main cursor when
	 * findPkt is null. Sample locations are collected until their sizes sum past readAheadSize, so
	 * at least one sample is taken and the last may overshoot: with 65536 and 30000-byte samples
	 * it takes three, 90000 bytes. The request is queued on the host I/O scheduler when a stream
	 * exists; null when the read-ahead cursor is at the end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest findPkt)
	{
		H264ReadAheadRequest readAheadRequest = null;
    	QTAtomtrak vTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
    	QTAtomtrak aTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
    	QTAtomtrak dTrack = container.getMoovAtom().getDataTrack(trackIndexData);
		if (cursorReadAhead == null)
			cursorReadAhead = new H264Cursor(vTrack,aTrack,dTrack);
		if (findPkt != null)
			cursorReadAhead.setCurrentPosition(findPkt.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
		
		if (!cursorReadAhead.isAtEnd())
		{
			// A reused request keeps the data track and converter it was built with; only its
			// packet contents are cleared.
			if (readAheadCache.size()>0)
			{
				readAheadRequest = readAheadCache.remove(0);
				readAheadRequest.clear();
			}
			else
			{
				readAheadRequest = new H264ReadAheadRequest();
				readAheadRequest.setDataTrack(dTrack);
				readAheadRequest.setDataDataToAMFHandler(this.dataDataToAMFHandler);
			}
			readAheadRequest.setFileStream(this.videoFileStream);
			readAheadRequest.setReadAheadTrigger(readAheadTrigger);	
			
			long readTotal = 0;
			do
			{
				long sz = cursorReadAhead.getSize(); 
				int type = cursorReadAhead.getCurrentType();
				long sample = cursorReadAhead.getSample();
				long sampleDesc = cursorReadAhead.getSampleDesc();
				readAheadRequest.addPacket(type,sample,cursorReadAhead.getFileLoc(),sz,sampleDesc);
				readTotal += sz;
				cursorReadAhead.moveNextSample();
			} while (readTotal <= readAheadSize && !cursorReadAhead.isAtEnd());
			if (readAheadRequest != null)
			{
				readAheadRequest.setCursorPosition(cursorReadAhead.getCurrentPosition());
				if (this.stream != null)
				{
					this.stream.getStreams().getVHost().getIOScheduler().executeRaw(readAheadRequest); 
				}
			}
		}
		return readAheadRequest;
	}

	/**
	 * Finds the buffered bytes for a sample by trying the current request, then the queued next
	 * one, then a new request started at the main cursor, waiting for each in turn. Requests that
	 * do not hold the sample are dropped or recycled. When the packet found lies past its
	 * request's trigger and nothing is queued, the next request is started in the background.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int type,long sampleOffset)
	{
		H264ReadAheadPacket pkt = null;
		if (currReadAhead != null)
		{
			// The request must finish its read before its packets are looked up.
			currReadAhead.waitForComplete();
			pkt = currReadAhead.getReadAheadPacket(type,sampleOffset);
			if (pkt == null)
			{
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);
				currReadAhead = null;
			}
			else
				return pkt;
		}
		currReadAhead = nextReadAhead;
		nextReadAhead = null;
		if (currReadAhead != null)
		{
			currReadAhead.waitForComplete();
			pkt = currReadAhead.getReadAheadPacket(type,sampleOffset);
			if (pkt == null)
			{
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);
				currReadAhead = null;
			}
			else
				return pkt;
		}
		currReadAhead = tiggerNextReadAhead(null);
		if (currReadAhead != null)
		{
			currReadAhead.waitForComplete();
			pkt = currReadAhead.getReadAheadPacket(type,sampleOffset);
			if (pkt == null)
			{
				if (cacheReadAhead)
					readAheadCache.add(currReadAhead);
				currReadAhead = null;
			}
		}
		if (pkt != null && nextReadAhead == null)
		{
			if (pkt.isAfterTrigger)
			{
				nextReadAhead = tiggerNextReadAhead(currReadAhead);
			}					
		}
		return pkt;
	}
	
	/**
	 * Variant that appends AMFPacket objects to the list instead of writing chunks, each with its
	 * absolute timecode set. Config packets go out on description changes for video and, only for
	 * AAC, for audio, and the description is recorded only when a packet was built. It stops like
	 * writePackets: at maxTC, or without maxTC after a video frame or 21 samples.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl control,PlaylistReaderWriteResults results, long[] pktCounts, FastPlaySettings fastPlaySettings)
	{
		int totalSize = 0;
		
		boolean lastWasVideo = false;
		int packetCount = 0;

		long maxTC = control.getMaxTC();
		
		videoFileStream.setDirecton(1);
		
		while(true)
		{
    		synchronized(lock)
    		{
	    		// this.cursor is null after close, so the loop ends instead of failing.
	    		if (cursor.isBreakLoop() || this.cursor == null)
					break;

	    		if (this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = this.getFirstByte(this.cursor);
				
				long currSample = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor,currSample,chunkHeaderValues[0]);
				long currTimecode =  chunkHeaderValues[2] & 0xFFFFFFFFL;
				if (maxTC > 0 && currTimecode >= maxTC)
					break;
				
				AMFPacket amfPkt = null;

				switch(chunkHeaderValues[0])
				{
					case IVHost.CONTENTTYPE_AUDIO:
					{
						if (!stream.isReceiveAudio())
							break;

						if (control.isSkipAudio() || control.isAudioFilter())
							break;

						cursor.setLastAudioTC(currTimecode);
						cursor.incAudioPacketCount();

						// Audio config packets are built only for AAC.
						if (this.audioCodec == IVHost.CODEC_AUDIO_AAC && sampleDesc != cursor.getAudioSampleDesc())
						{
							byte[] codecConfig = getAudioCodecConfig(sampleDesc);
							if (!cursor.compareAndSetAudioCodecConfig(codecConfig))
							{
								amfPkt = buildAudioConfigPacket(chunkHeaderValues[2],codecConfig);
								if (amfPkt != null)
								{
									amfPkt.setAbsTimecode(currTimecode);
									packets.add(amfPkt);
									packetCount++;

									totalSize+=amfPkt.getSize();
									pktCounts[0] += amfPkt.getSize();
									pktCounts[1]++;
									
									cursor.setAudioSampleDesc(sampleDesc);
								}
							}										
						}
						
						amfPkt = getFramePacket(chunkHeaderValues,currSample);
						if (amfPkt != null)
						{
							amfPkt.setAbsTimecode(currTimecode);
							packets.add(amfPkt);
							packetCount++;
							
							totalSize+=amfPkt.getSize();
							results.incAudioPackets();
							
							lastWasVideo = false;
							pktCounts[0] += amfPkt.getSize();
							pktCounts[1]++;
						}
						break;
					}
					case IVHost.CONTENTTYPE_VIDEO:
					{
						if (!stream.isReceiveVideo())
							break;
						
						// check for skipping quickly to key frame for faster video sync
						if (cursor.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != FLVUtils.FLV_KFRAME)
								break;
							cursor.setWaitForKeyFrame(false);
						}
						
						// Frames the write control rejects are counted before any config is
						// considered.
						boolean testFrame = control.testVideoFrame(chunkHeaderValues[3]);
						if (!testFrame)
						{
							pktCounts[6] += chunkHeaderValues[1];
							pktCounts[7]++;
							break;
						}
						
						if (sampleDesc != cursor.getVideoSampleDesc())
						{
							byte[] codecConfig = getVideoCodecConfig(sampleDesc);
							if (!cursor.compareAndSetVideoCodecConfig(codecConfig))
							{
								amfPkt = buildVideoConfigPacket(chunkHeaderValues[2],codecConfig);
								if (amfPkt != null)
								{
									amfPkt.setAbsTimecode(currTimecode);
									packets.add(amfPkt);
									packetCount++;

									totalSize+=amfPkt.getSize();
									results.incVideoPackets();
									pktCounts[2] += amfPkt.getSize();
									pktCounts[3]++;
									
									cursor.setVideoSampleDesc(sampleDesc);
								}
							}										
						}
						
						cursor.setLastVideoTC(currTimecode);
						cursor.incVideoPacketCount();
						
						amfPkt = getFramePacket(chunkHeaderValues,currSample);
						if (amfPkt != null)
						{
							amfPkt.setAbsTimecode(currTimecode);
							packets.add(amfPkt);
							packetCount++;
							
							totalSize+=amfPkt.getSize();
							results.incVideoPackets();

							pktCounts[2] += amfPkt.getSize();
							pktCounts[3]++;
							
							lastWasVideo = true;
						}
						break;
					}
					case IVHost.CONTENTTYPE_DATA3:
					case IVHost.CONTENTTYPE_DATA:
					{
						if (this.onMetadataSample >=0 && currSample == this.onMetadataSample)
							break;

						cursor.incDataPacketCount();

						amfPkt = getFramePacket(chunkHeaderValues,currSample);
						if (amfPkt != null)
						{
							amfPkt.setAbsTimecode(currTimecode);
							packets.add(amfPkt);
							packetCount++;

							totalSize+=amfPkt.getSize();
							results.incDataPackets();
							lastWasVideo = false;
							pktCounts[4] += amfPkt.getSize();
							pktCounts[5]++;
						}
						break;
					}
					default:
						break;
				}

				results.setLastTC(currTimecode);

				this.cursor.moveNextSample();
				
				if (maxTC == 0)
				{
					// keep servicing audio until we find some video
					if (lastWasVideo || packetCount>20)
						break;
				}
				else if (currTimecode >= maxTC)
					break;
    		}
		}	    		
		
		results.setTotalSize(totalSize);
		return totalSize;
	}
	
	/**
	 * Builds the AVC config packet: a five-byte prefix with 23 first and 0 in byte 1, then the
	 * config bytes; null config gives null.
	 */
	private final AMFPacket buildVideoConfigPacket(int timecode,byte[] packetData)
	{
		AMFPacket pkt = null;
		if (packetData != null)
		{
			pkt = new AMFPacket(IVHost.CONTENTTYPE_VIDEO,0,packetData.length+5);
			byte[] data = pkt.getData();
			data[0] = 23;
			data[1] = 0;
			data[2] = 0;
			data[3] = 0;
			data[4] = 0;
			pkt.addDataEx(packetData, 0, 5, packetData.length);
		}
		
		return pkt;		
	}

	/**
	 * Builds the audio config packet with the prefix 0xAF, 0 before the config bytes; null config
	 * gives null.
	 */
	private final AMFPacket buildAudioConfigPacket(int timecode,byte[] packetData)
	{
		AMFPacket pkt = null;
		if (packetData != null)
		{
			pkt = new AMFPacket(IVHost.CONTENTTYPE_AUDIO,0,packetData.length+2);
			byte[] data = pkt.getData();
			data[0] = (byte)(0xAF);
			data[1] = 0;
			pkt.addDataEx(packetData, 0, 2, packetData.length);
		}
		
		return pkt;		
	}
	
	/**
	 * Wraps one sample's read-ahead bytes in an AMFPacket with a prefix of audioExtraSize for
	 * audio, none for data and 5 bytes for any other type. A missing or empty packet gives null,
	 * so callers skip the sample. The first byte comes from the shared header array the write loop
	 * just filled, and the composition offset from the main cursor.
	 */
	protected AMFPacket getFramePacket(int[] headerValues,long currSample)
	{
		AMFPacket amfPkt = null;
		try
		{
			int headerType = headerValues[0];

    		int size = 0;
    		
    		H264ReadAheadPacket pkt = getReadAheadPacket(headerType,currSample);
    		if (pkt != null)
    		{
    			size = (int)pkt.getSize();
    		}
    		
			if (size>0)
			{
        		int firstByteSize = 5;
        		if (headerType == IVHost.CONTENTTYPE_AUDIO)
        			firstByteSize = this.audioExtraSize;
        		else if (headerType == IVHost.CONTENTTYPE_DATA || headerType == IVHost.CONTENTTYPE_DATA3)
        			firstByteSize = 0;
				
    			amfPkt = new AMFPacket(headerValues[0],0,size+firstByteSize);
    			byte[] data = amfPkt.getData();
    			
        		data[0] = (byte)this.chunkHeaderValues[3];
    			if (firstByteSize > 1)
    				data[1] = 1;
    			
    			if (firstByteSize == 5)
    			{
	    			int timeMillis = cursor.getCTTSMillis();
					data[2] = (byte)(timeMillis>>16 & 0xFF);
					data[3] = (byte)(timeMillis>>8 & 0xFF);
					data[4] = (byte)(timeMillis & 0xFF);
    			}
    			byte[] buffer = null;
    			int boffset = 0;
    			if (pkt != null)
    			{
    				buffer = pkt.getBuffer();
    				boffset = pkt.boffset;
    			}
    			amfPkt.addDataEx(buffer, boffset, firstByteSize, size);
			}						
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.concat(1397 / 252, "")+e.toString());
			e.printStackTrace();
		}
		return amfPkt;
	}

	
	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndexVideo)
	{
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio)
	{
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData()
	{
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData)
	{
		this.trackIndexData = trackIndexData;
	}
	
	/**
	 * Track counts are 0 while no container is open.
	 */
	public int getTrackCountVideo()
	{
		int trackCount = 0;
		if (container != null)
			trackCount = container.getMoovAtom().getVideoTrackCount();
		return trackCount;
	}

	public int getTrackCountAudio()
	{
		int trackCount = 0;
		if (container != null)
			trackCount = container.getMoovAtom().getAudioTrackCount();
		return trackCount;
	}

	public int getTrackCountData()
	{
		int trackCount = 0;
		if (container != null)
			trackCount = container.getMoovAtom().getDataTrackCount();
		return trackCount;
	}
	
	/**
	 * Languages are empty strings while no container is open.
	 */
	public String getTrackLanguageAudio(int index)
	{
		String lang = "";
		if (container != null)
			lang = container.getMoovAtom().getAudioTrackLanguage(index);
		return lang;
	}

	public String getTrackLanguageData(int index)
	{
		String lang = "";
		if (container != null)
			lang = container.getMoovAtom().getDataTrackLanguage(index);
		return lang;
	}

	/**
	 * Track id from the tkhd atom of the index-th data track, or -1 when closed or missing.
	 */
	public long getTrackDataTrackId(int index)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA,index);
			if (track != null)
				trackId = track.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	public long getTrackAudioTrackId(int index)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO,index);
			if (track != null)
				trackId = track.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	/**
	 * Track atoms are looked up by minf type and index, null when closed or missing.
	 */
	public QTAtomtrak getTrackDataAtom(int index)
	{
		QTAtomtrak track = null;
		if (container != null)
			track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA,index);
		return track;
	}
	
	public QTAtomtrak getTrackAudioAtom(int index)
	{
		QTAtomtrak track = null;
		if (container != null)
			track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO,index);
		return track;
	}

	public QTAtomtrak getTrackVideoAtom(int index)
	{
		QTAtomtrak track = null;
		if (container != null)
			track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,index);
		return track;
	}

	public long getTrackVideoTrackId(int index)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,index);
			if (track != null)
				trackId = track.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	/**
	 * Width and height come from the tkhd atom of the index-th video track, -1 when closed or
	 * missing.
	 */
	public long getTrackVideoWidth(int index)
	{
		long trackWidth = -1;
		if (container != null)
		{
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,index);
			if (track != null)
				trackWidth = track.getTkhdAtom().getTrackWidth();
		}
		return trackWidth;
	}

	public long getTrackVideoHeight(int index)
	{
		long trackHeight = -1;
		if (container != null)
		{
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO,index);
			if (track != null)
				trackHeight = track.getTkhdAtom().getTrackHeight();
		}
		return trackHeight;
	}
	
	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String trackDataCharSet)
	{
		this.trackDataCharSet = trackDataCharSet;
	}
	
	/**
	 * Turns a timed-text sample into a serialized AMF list: a fixed name string and an object with
	 * an empty field, the track index, the language and, when it fits, the text. Other track types
	 * or a null track give null. A 7-byte sample starting 0x00 0x05 yields 5 bytes of text decoded
	 * with trackDataCharSet, while a length of 6 would exceed the 5 bytes left and leave the text
	 * out.
	 */
	public byte[] dataDataToAMF(QTAtomtrak dataTrack,byte[] sampleBuffer, int startOffset, int length)
	{
		byte[] resultsData = null;
		AMFDataList packet = null;
		
		QTAtomstbl stbl = dataTrack==null?null:dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stbl != null && stbl.getDataTrackType() == QTAtomstbl.DATATRACKTYPE_TEXT)
		{
			packet = new AMFDataList();
            AMFDataObj metaObj = new AMFDataObj();
            packet.add(new AMFDataItem(Base64.subSequence("", 290 / 72)));
            packet.add(metaObj);
            
            String lang = dataTrack.getLanguageStr();
            
            metaObj.put(Base64.subSequence("", 100 + 22), new AMFDataItem(""));
            metaObj.put(Base64.subSequence("", -40 - 26), new AMFDataItem(dataTrack.getTrackIndex()));
            metaObj.put(FileChunk.concat(68 + 50, ""), new AMFDataItem(lang));

            if (length >= 2)
            {
            	// the sample starts with a two byte text length
            	int srcOffset = 0;
	            int textLen = BufferUtils.byteArrayToInt(sampleBuffer, startOffset, 2);
            	srcOffset += 2;
	            if (textLen > 0 && textLen <= (length-srcOffset))
	            {
	            	String nameStr = "";
	            	try {nameStr = new String(sampleBuffer, startOffset + srcOffset, textLen, trackDataCharSet);} catch(Exception e){}
	            	metaObj.put(FileChunk.concat(57 * 39, ""), new AMFDataItem(nameStr));
	            }
			}
		}
        
        if (packet != null)
        	resultsData = packet.serialize(0);
		
        return resultsData;
	}

	/**
	 * Read by open, so a change affects only the next open.
	 */
	public int getCursorType()
	{
		return cursorType;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}
	
}
