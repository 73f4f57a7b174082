/*
 * Reads an MP3 file for a media stream. init builds a random-access reader and a read-ahead
 * wrapper; open then decodes the first frame to derive frequency, frame count, duration and a
 * one-byte audio packet header, and can also gather ID3 tags and attached pictures into
 * AMF-serialized metadata buffers. Playback pulls frames through one shared Bitstream and either
 * writes them as chunked messages to an output stream or wraps them as AMFPacket objects. seek
 * maps a time to a byte offset by proportion and then looks for the next frame start.
 * currentSample and the cursor's last audio timecode carry the play position across calls, and
 * setProperties and setMediaReaderItem must run before init, and init before open.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader {

	/**
	 * Number of bytes read at an estimated seek position when searching for the next frame start;
	 * near the end of the file the block is shortened to what remains.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	/**
	 * Underlying file reader; playback reads go through fileReader, which wraps this one, while
	 * tag decoding, seek probing and getDuration open separate readers of their own.
	 */
	protected IRandomAccessReader fileStream = null;
	/**
	 * Read-ahead wrapper built in init with readAheadSize and readAheadTrigger; the Bitstream
	 * decodes from it, so its file pointer marks the playback position saved by getStreamPosition.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	/**
	 * Set after the first logged failure so that later failures during the same open are not
	 * logged again; open clears it.
	 */
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Monitor for open, close, rewind and each frame written; init replaces it with the stream
	 * object when one is given.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = FileChunk.concat(564 / 96, "");
	protected String mediaReaderExt = Base64.subSequence("", 536 / 79);

	/**
	 * Scratch buffers reused for every frame: syncHeader receives the four header bytes of the
	 * current frame, packetHeader holds the single byte that precedes them in each audio message,
	 * and workBuffer holds up to twelve chunk-header bytes.
	 */
	protected byte[] syncHeader = null;
	protected byte[] packetHeader = null;
	protected byte[] workBuffer = null;

	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;
	
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;

	
	/**
	 * Byte count of audio between headerOffset and the trailing tailOffset bytes; seek maps time
	 * onto this range in proportion.
	 */
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * Milliseconds, or -1 while not yet computed; close returns it to -1 so getDuration measures
	 * again, and 0 marks a file whose frequency could not be read.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	
	/**
	 * List of ByteBuffers, each an AMF-serialized list of a name and an object: the tag properties
	 * come first when any were extracted, then the duration entry.
	 */
	protected List metaData = null;

	/**
	 * When set, writePackets reports the end at once, so only metadata is produced.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = FileChunk.concat(16 + 121, "");

	/**
	 * Samples already delivered; each written frame adds samplesPerFrame, and sample2TC turns this
	 * running total into the millisecond timecode.
	 */
	protected long currentSample = 0;
	
	protected boolean bitrateErrorSent = false;

	/**
	 * Read-ahead tuning passed to the wrapper at init; the trigger defaults to half the size.
	 */
	protected int readAheadSize = 1024 * 16;
	protected int readAheadTrigger = readAheadSize / 2;
	
	protected String randomAccessReaderClass = Base64.subSequence("", 55 * 13);
	protected IApplicationInstance appInstance = null;

	/**
	 * When enabled for non-VBR files, frame count and duration are recomputed from the measured
	 * average distance between up to calculateMoreAccurateFrameWindow consecutive frames, not from
	 * the first header alone.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	
	protected Header currentHeader = null;

	/**
	 * Pictures from ID3v2 tags keyed by picture type, so a later picture of the same type replaces
	 * an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	
	/**
	 * The packet header starts at 0x2F; readMetadata recomputes it from the decoded channel count
	 * and frequency.
	 */
	public MediaReaderMP3()
	{
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];
		packetHeader[0] = (byte)0x2F;
	}
	
	/**
	 * Reads an override for each tunable and falls back to the current field value, except
	 * justID3Tags, which falls back to false. Call this before init, because init consumes the
	 * reader class and the read-ahead sizes, and later changes do not reach the wrapper already
	 * built.
	 */
	public void setProperties(WMSProperties properties)
	{
		// only extract ID3 tags, send no audio packets
		this.justID3Tags = properties.getPropertyBoolean(Base64.subSequence("", -37 - 41), false);
		this.readID3Tags = properties.getPropertyBoolean(FileChunk.concat(36 - -54, ""), readID3Tags);
		this.readAttachedPictures = properties.getPropertyBoolean(FileChunk.concat(579 / 119, ""), readAttachedPictures);
		this.readAheadSize = properties.getPropertyInt(FileChunk.concat(308 / 64, ""), readAheadSize);
		// Resetting the trigger to half the new size before the lookup makes the default follow
		// the configured size; for example, a size of 32768 gives a default trigger of 16384.
		this.readAheadTrigger = this.readAheadSize / 2;
		this.readAheadTrigger = properties.getPropertyInt(Base64.subSequence("", 24 + 2), this.readAheadTrigger);
		
		// className of RandomAccessReader if not default
		this.randomAccessReaderClass = properties.getPropertyStr(FileChunk.concat(93 - 70, ""), this.randomAccessReaderClass);
		
		this.calculateMoreAccurateFrameSize = properties.getPropertyBoolean(Base64.subSequence("", 30 + 72), calculateMoreAccurateFrameSize);
		this.calculateMoreAccurateFrameWindow = properties.getPropertyInt(Base64.subSequence("", 45 * 39), calculateMoreAccurateFrameWindow);
		
		// The debug check avoids building these strings when debug logging is off.
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled()) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence("", 788 / 227)+this.readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.concat(5 * 47, "")+this.readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.concat(-36 - 20, "")+this.justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence("", 450 / 91)+this.readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence("", 45 * 5)+this.readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.concat(974 / 249, "")+this.randomAccessReaderClass);
		}
		
	}
	
	/**
	 * Must be called before init, which reads the file extension from this item.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	

	/**
	 * Stores the paths and creates the file reader and its read-ahead wrapper without opening
	 * them; open does that. Using the stream as the lock means every synchronized block here
	 * shares one monitor with that stream object.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		
		this.stream = stream;

		this.lock = stream == null ? this.lock : stream;
		
		// The type is lower-cased and copied into mediaReaderExt, so both hold the same value
		// after init.
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;

		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = this.mediaReaderItem.getFileExtension();
		
		this.fileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		this.fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);

		appInstance.notifyMediaReaderInit(this, stream);
	}
	
	/**
	 * Reopening closes the current file first, which also clears the derived fields. Any failure,
	 * including the exception readMetadata throws for a file with no usable duration, is logged
	 * once and not rethrown, so writePackets later sees duration at or below 0 and reports the end
	 * at once.
	 */
	public void open(String streamName, String mediaExt)
	{
		synchronized(lock)
		{
			if (fileStream.isOpen())
			{
				close();
			}
			
			try
			{
				fileStream.open();
				fileReader.open();
				
				// A new Bitstream is built on each open so that decoding starts from the freshly
				// opened wrapper.
				this.bitstream = new Bitstream(fileReader);
				this.errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);

				// readMetadata consumes frames to measure the file and rewinds the Bitstream
				// before it returns, so playback begins at the first frame.
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch(Exception e)
			{
				if (errorReported == false)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 27 + 81) + e.toString());
				}
				
				errorReported = true;
			}
			
		}
	}
	
	/**
	 * Each resource is closed in its own try, so a failure closing one still lets the other close
	 * and the fields reset. channels, layers and isVBR are not reset here.
	 */
	public void close()
	{
		try {
			synchronized(lock)
			{
				if (bitstream != null)
				{
					bitstream.close();
				}
				
				bitstream = null;
				
				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 45 * 45));
						fileReader.close();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 5 * 43) + e.toString());
				}
				
				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(-24 - -44, ""));
						fileStream.close();
					}					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 41 * 37) + e.toString());
				}
				
				this.frequency = 0;
				this.samplesPerFrame = 0;

				
				this.streamSize = 0;
				this.maxFrames = 0;
				this.headerOffset = 0;
				this.tailOffset = 0;
				// Back to -1 so that getDuration treats the value as unknown and measures the file
				// again.
				this.duration = -1;
				this.length = 0;
				
				this.bitrate = 0;
			}

			// The notification runs outside the lock.
			appInstance.notifyMediaReaderClose(this, stream);
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.concat(713 / 178, "") + e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * False before init, since fileStream is only created there.
	 */
	public boolean isOpen()
	{
		if (fileStream != null)
		{
			return fileStream.isOpen();
		}
		
		return false;
	}
	
	/**
	 * The order matters: the first frame header gives frequency, bitrate and samples per frame,
	 * the Bitstream supplies the offsets around the audio, and the tag pass runs before
	 * closeFrame. Each stage catches its own errors, so a later stage still runs after an earlier
	 * one fails. Only a duration of 0 or less ends in the exception thrown at the end.
	 */
	protected void readMetadata()
	throws Exception
	{
		try
		{
			this.length = this.fileStream.length();
			Header header = this.bitstream.readFrame();
			if (header != null)
			{
				this.frequency = header.frequency();
				this.bitrate = header.bitrate();
				this.samplesPerFrame = header.samples_per_frame();
				
				this.headerOffset = bitstream.header_pos();
				this.tailOffset = bitstream.tail_size();
				// Example: a 4,181,128-byte file with 1,000 bytes before the first frame and a
				// 128-byte tail gives 4,180,000 bytes of audio.
				this.streamSize = this.length - this.headerOffset - this.tailOffset;
				this.isVBR = header.vbr();
				// The header estimates the frame count from the audio byte size; the int cast
				// limits this to audio parts whose size fits in an int.
				this.maxFrames = header.max_number_of_frames((int)this.streamSize);
				if (this.frequency > 0)
				{
					// Duration in ms is samples per frame times frames divided by frequency: 1152
					// samples and 10,000 frames at 44,100 Hz give 1000.0*1152*10000/44100 =
					// 261224.49, rounded to 261,224 ms.
					this.duration = Math.round(1000.0 * this.samplesPerFrame * this.maxFrames / this.frequency);
				}
				else
				{
					this.duration = 0;
				}
				
				// Mode values 0 to 2 all carry two channels and 3 carries one; any other value
				// keeps the previous channel count.
				switch (header.mode())
				{
					case 0: // stereo
						this.channels = 2;
						break;
					case 1: // joint stereo
						this.channels = 2;
						break;
					case 2: // dual channel
						this.channels = 2;
						break;
					case 3: // single channel
						this.channels = 1;
						break;
					default:
						break;
				}

				this.layers = header.layer();
				
				
				if (this.readID3Tags)
				{
					// Tag decoding resets metaData, so it must run before the duration entry below
					// is appended; in the other order that entry would be discarded.
					decodeID3V2Tags();
				}
				bitstream.closeFrame();
			}
		}
		catch(Exception e)
		{
			if (errorReported == false)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 636 / 113) + e.toString());
			}
			
			errorReported = true;
		}
		
		// make calculation more accurate
		if (calculateMoreAccurateFrameSize && !this.isVBR)
		{
			try
			{
				// Rewinding restarts the count from the first frame, since the header read above
				// already consumed it.
				bitstream.rewind();
				
				long lastPos = -1;
				int totalSize = 0;
				int totalFrames = 0;
				
				do
				{
					// The first pass only records the starting pointer; each later pass adds the
					// distance from the previous frame start, so totalFrames counts the gaps
					// between frames. Reading stops after calculateMoreAccurateFrameWindow+1 gaps
					// or at the end of the file.
					if (lastPos > 0)
					{
						totalSize += (int)(fileReader.getFilePointer() - lastPos);
						totalFrames++;
						if (totalFrames > calculateMoreAccurateFrameWindow)
							break;
					}
					
					lastPos = fileReader.getFilePointer();
					if (bitstream.readFrame() == null)
					{
						break;
					}
					bitstream.closeFrame();
				} while(true);
				
				if (totalFrames > 0)
				{
					double avgFrameSize = (double)(totalSize) / totalFrames;
					if (avgFrameSize > 0)
					{
						// Example: 101 gaps totalling 42,218 bytes average 418 bytes, so 4,180,000
						// bytes of audio give 10,000 frames; the duration is then recomputed with
						// the same formula as above.
						this.maxFrames = (int)Math.round((double)streamSize / avgFrameSize);
						if (frequency > 0)
						{
							this.duration = Math.round(1000.0 * this.samplesPerFrame * this.maxFrames / this.frequency);
						}
					}
				}				
			}
			catch(Exception e)
			{
				if (errorReported == false)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.concat(915 / 139, "") + e.toString());
				}
				
				errorReported = true;
			}			
		}
		
		
		// Only a positive duration produces the duration entry; the list is created here when tag
		// decoding left it null.
		if (this.duration > 0)
		{
			if (this.metaData == null)
			{
				this.metaData = new ArrayList();
			}
			
			AMFDataObj metaObj = new AMFDataObj();
			// The duration is stored in seconds as a double; for example, 261224 ms becomes
			// 261.224.
			metaObj.put(FileChunk.concat(16 + 20, ""), new AMFDataItem((double)this.duration / 1000));
			metaObj.put(Base64.subSequence("", 51 * 11), new AMFDataItem(Base64.subSequence("", 1 - 9)));
			if (this.frequency > 0)
			{
				metaObj.put(FileChunk.concat(1037 / 185, ""), new AMFDataItem(frequency));
			}
			if (this.streamSize > 0 && this.duration > 0)
			{
				// Bytes per second divided by 1024, in integer arithmetic: 4,180,000*1000 /
				// (261,224*1024) = 15.
				metaObj.put(Base64.subSequence("", 72 + 13), new AMFDataItem((this.streamSize * 1000) / (this.duration * 1024)));
			}

			AMFDataList amfList = new AMFDataList();
			amfList.add(new AMFDataItem(Base64.subSequence("", 7 + 33)));
			amfList.add(metaObj);
			
			// Each entry is serialized once here and kept as a ByteBuffer for getMetadata.
			byte[] metaDataBuffer = amfList.serialize();
			this.metaData.add(ByteBuffer.wrap(metaDataBuffer));
		}

		
		try
		{
			// Leaves the Bitstream at the first frame for playback after all the frames read
			// above.
			bitstream.rewind();		
			
			// The byte starts at 0x22 and gains channels minus one in its low bit. It then gets
			// bits 2 and 3 set by frequency band: 32000 Hz and up adds 0x0C, 22050 Hz and up adds
			// 0x08, 11025 Hz and up adds 0x04, and lower rates add nothing. Stereo at 44,100 Hz
			// gives 0x22+1 = 0x23, OR 0x0C = 0x2F.
			this.packetHeader[0] = (byte)0x22;
			this.packetHeader[0] += (byte)(this.channels-1);
			
			
			if (this.frequency >= 32000)
			{
				this.packetHeader[0] |= (byte)(0x03<<2);
			}
			else if (this.frequency >= 22050)
			{
				this.packetHeader[0] |= (byte)(0x02<<2);
			}
			else if (this.frequency >= 11025)
			{
				this.packetHeader[0] |= (byte)(0x01<<2);
			}
			
			if (isConfigDecodeCapable(stream))
			{
				// When isConfigDecodeCapable passes, the byte is replaced by 0x2E, with the low
				// bit set for two or more channels, and the frequency bits computed above are
				// dropped.
				this.packetHeader[0] = (byte)0x2E;
				if (this.channels >= 2)
				{
					this.packetHeader[0] |= (byte)0x01;
				}
			}
		}
		catch(Exception e)
		{
			if (errorReported == false)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.concat(-39 - -63, "") + e.toString());
			}
			
			errorReported = true;
		}

		// A file whose duration could not be computed is rejected here; open catches the exception
		// and logs it.
		if(this.duration <= 0)
		{
			throw(new Exception(Base64.subSequence("", 9 * 39)+this.mediaName));
		}
		
	}
	
	/**
	 * True only when the stream has a client and that client's testFlashVersion call with an empty
	 * array returns zero or more; with no stream or no client the answer is false.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				return client.testFlashVersion(new int[] { }) >= 0;
			}
		}
		return false;
	}
	
	/**
	 * Uses a reader separate from fileStream, so parsing the tags does not move the playback
	 * position. ID3v2 frames are read first and ID3v1 fields second, and both go into one AMF
	 * object. Each property name comes from the virtual host's tag map when it has an entry for
	 * the frame or field, and from the raw identifier otherwise. Pictures are collected into
	 * attachedPictures along the way.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader tagsFileStream = null;

		try 
		{
			tagsFileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			tagsFileStream.open();
			
			MP3File mp3file = null;
			boolean lEnableProp = false;
			int itemsExtracted = 0;
			
			AMFDataObj propObj = new AMFDataObj();
			mp3file = new MP3File(tagsFileStream, lEnableProp);
			
			if (mp3file != null)
			{
				String mp3ID = null;
				Map thisID = null;

				// Without a stream there is no virtual host, so an empty map is used and every tag
				// keeps its own identifier.
				Map mp3TagMap = this.stream != null ? this.stream.getStreams().getVHost().getMp3TagMap(): new HashMap<String, Object>();
				
				if (mp3file.hasID3v2Tag())
				{
					Iterator iter = mp3file.getID3v2Tag().iterator();
					// Each frame has its own try, so a frame that fails to decode is logged and
					// the loop moves on to the next one.
					while(iter.hasNext())
					{
						String tagValue = FileChunk.concat(48 - 4, "");
						String tagName = FileChunk.concat(17 * 47, "");
						try
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame)iter.next();
							AbstractMP3FragmentBody bdy = frame.getBody();
							if (bdy != null)
							{
								tagName = frame.getIdentifier();
								
								// get ID3V2 frame ID
								String frameID = tagName;
								// Identifiers longer than four characters are cut to four before
								// the frame-ID comparison and the tag-map lookup; the full
								// identifier is still used as the fallback property name.
								if (frameID.length() > 4)
								{
									frameID =  frameID.substring(0,4);
								}
								
								// get brief description
								String briefDes = bdy.getBriefDescription();
								// Frames without a brief description are skipped entirely,
								// including picture extraction and the item count.
								if (briefDes != null)
								{
									tagValue = briefDes;
									
									// get object
									Object obj = null;
									
									if (this.readAttachedPictures)
									{
										if (frameID.equals(FileChunk.concat(59 * 11, "")))
										{
											// Defaults used when the frame body lacks these
											// fields; pictureType falls back to 0x10.
											int textEncoding = 0x00;
											int pictureType = 0x10;
											String mimeType = null;
											String description = null;
											byte[] pictureData = null;
											
											try
											{
												obj = bdy.getObject(Base64.subSequence("", 53 - -13));
												if (obj != null)
												{
													// Numeric fields come back as Long and are narrowed
													// to int.
													textEncoding = ((Long)obj).intValue();
												}

												obj = bdy.getObject(FileChunk.concat(1205 / 193, ""));
												if (obj != null)
												{
													pictureType = ((Long)obj).intValue();
												}

												obj = bdy.getObject(Base64.subSequence("", 45 * 33));
												mimeType = (String)obj;
												obj = bdy.getObject(Base64.subSequence("", 16 + 7));
												description = (String)obj;
												obj = bdy.getObject(Base64.subSequence("", 45 * 29));
												if (obj instanceof byte[])
												{
													pictureData = (byte[])obj;
												}
											}
											catch(Exception e){}

											// A failure reading any field is swallowed above. The
											// picture is stored only if its data bytes were
											// obtained, with whatever fields were read before the
											// failure.
											if (pictureData != null)
											{
												ID3V2FrameAttachedPicture picture = new ID3V2FrameAttachedPicture();
												picture.setTextEncoding(textEncoding);
												picture.setPictureType(pictureType);
												picture.setPictureData(pictureData);
												if (mimeType != null)
													picture.setMimeType(mimeType);
												if (description != null)
													picture.setDescription(description);													
												
												this.attachedPictures.put(new Integer(pictureType), picture);
											}												
										}
									}									
									
									// A tag-map entry for the frame ID supplies the property name
									// through one of its keys. If the entry exists but gives no
									// name, or there is no entry, the full identifier is used. A
									// name seen twice is put twice, and itemsExtracted counts both
									// puts.
									thisID = (Map)mp3TagMap.get(frameID);
									if (thisID != null)
									{
										mp3ID = (String)thisID.get(Base64.subSequence("", 175 / 46));
										if (mp3ID != null)
										{
											propObj.put(mp3ID, new AMFDataItem(tagValue));
										}
										else
										{
											propObj.put(tagName, new AMFDataItem(tagValue));
										}
									}
									else
									{
										propObj.put(tagName, new AMFDataItem(tagValue));
									}

									// Counts puts, not distinct keys; the debug loop and the
									// decision to publish below both rely on this count.
									itemsExtracted++;
								}
							}
						}
						catch(UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.concat(31 * 63, "") + tagName + Base64.subSequence("", 52 - -5) + tagValue + Base64.subSequence("", 18 + 103) + e.toString());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 86 + 61) + tagName + Base64.subSequence("", 99 + 83) + tagValue + FileChunk.concat(3 * 55, "") + e.toString());
						}
					}
				}
				
				// Each ID3v1 field is handled in its own block with its own try, so one failing
				// field does not stop the others; null and empty fields are skipped.
				if (mp3file.hasID3v1Tag())
				{
					{
						AbstractID3v1 id3v1 = mp3file.getID3v1Tag();
						try
						{
							String tagName, tagValue;
							if (id3v1.getSongTitle() != null 
								&& id3v1.getSongTitle().length() > 0)
							{
								tagName = FileChunk.concat(-32 - -22, "");
								tagValue = id3v1.getSongTitle();
								thisID = (Map)mp3TagMap.get(tagName);
																
								if (thisID != null)
								{
									mp3ID = (String)thisID.get(Base64.subSequence("", 619 / 92));
									propObj.put(mp3ID, new AMFDataItem(tagValue));
								}
								else
								{
									propObj.put(tagName, new AMFDataItem(tagValue));
								}
								itemsExtracted++;
							}
						}
						catch(UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.concat(31 + 50, "") + e.toString());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.concat(51 * 49, "") + e.toString());
						}
					}
					{
						// Same pattern for the lead artist, with its own tag-map lookup under the
						// name held in tagName.
						AbstractID3v1 id3v1 = mp3file.getID3v1Tag();
						try
						{
							String tagName, tagValue;
							if (id3v1.getLeadArtist() != null 
								&& id3v1.getLeadArtist().length() > 0)
							{
								tagName = Base64.subSequence("", 35 - 38);
								tagValue = id3v1.getLeadArtist();
								thisID = (Map)mp3TagMap.get(tagName);
								if (thisID != null)
								{
									mp3ID = (String)thisID.get(Base64.subSequence("", 96 + 22));
									propObj.put(mp3ID, new AMFDataItem(tagValue));
								}
								else
								{
									propObj.put(tagName, new AMFDataItem(tagValue));
								}
								itemsExtracted++;
							}
						}
						catch(UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence("", 15 * 17) + e.toString());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.concat(-81 + 122, "") + e.toString());
						}
					}
					{
						// Same pattern for the album title.
						AbstractID3v1 id3v1 = mp3file.getID3v1Tag();
						try
						{
							String tagName, tagValue;
							if (id3v1.getAlbumTitle() != null 
								&& id3v1.getAlbumTitle().length() > 0)
							{
								tagName = FileChunk.concat(41 - 42, "");
								tagValue = id3v1.getAlbumTitle();
								thisID = (Map)mp3TagMap.get(tagName);
								if (thisID != null)
								{
									mp3ID = (String)thisID.get(FileChunk.concat(19 * 47, ""));
									propObj.put(mp3ID, new AMFDataItem(tagValue));
								}
								else
								{
									propObj.put(tagName, new AMFDataItem(tagValue));
								}
								itemsExtracted++;
							}
						}
						catch(UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence("", -53 - -48) + e.toString());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.concat(434 / 103, "") + e.toString());
						}
					}
					{
						// Same pattern for the release year, which ID3v1 gives as a string.
						AbstractID3v1 id3v1 = mp3file.getID3v1Tag();
						try
						{
							String tagName, tagValue;
							if (id3v1.getYearReleased() != null 
								&& id3v1.getYearReleased().length() > 0)
							{
								tagName = FileChunk.concat(11 * 61, "");
								tagValue = id3v1.getYearReleased();
								thisID = (Map)mp3TagMap.get(tagName);
								if (thisID != null)
								{
									mp3ID = (String)thisID.get(FileChunk.concat(51 - -24, ""));
									propObj.put(mp3ID, new AMFDataItem(tagValue));
								}
								else
								{
									propObj.put(tagName, new AMFDataItem(tagValue));
								}
								itemsExtracted++;
							}
						}
						catch(UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence("", 34 + 126) + e.toString());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 31 + 37) + e.toString());
						}
					}
					{
						// Same pattern for the comment field.
						AbstractID3v1 id3v1 = mp3file.getID3v1Tag();
						try
						{
							String tagName, tagValue;
							if (id3v1.getSongComment() != null 
								&& id3v1.getSongComment().length() > 0)
							{
								tagName = Base64.subSequence("", 479 / 114);
								tagValue = id3v1.getSongComment();
								thisID = (Map)mp3TagMap.get(tagName);
								if (thisID != null)
								{
									mp3ID = (String)thisID.get(Base64.subSequence("", 11 * 39));
									propObj.put(mp3ID, new AMFDataItem(tagValue));
								}
								else
								{
									propObj.put(tagName, new AMFDataItem(tagValue));
								}
								itemsExtracted++;
							}
						}
						catch(UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.concat(-16 - -28, "") + e.toString());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.concat(-25 - -21, "") + e.toString());
						}
					}
					{
						// Same pattern for the genre.
						AbstractID3v1 id3v1 = mp3file.getID3v1Tag();
						try
						{
							String tagName, tagValue;
							if (id3v1.getSongGenre() != null 
								&& id3v1.getSongGenre().length() > 0)
							{
								tagName = FileChunk.concat(29 - 9, "");
								tagValue = id3v1.getSongGenre();
								thisID = (Map)mp3TagMap.get(tagName);
								if (thisID != null)
								{
									mp3ID = (String)thisID.get(FileChunk.concat(45 * 55, ""));
									propObj.put(mp3ID, new AMFDataItem(tagValue));
								}
								else
								{
									propObj.put(tagName, new AMFDataItem(tagValue));
								}
								itemsExtracted++;
							}
						}
						catch(UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.concat(27 - 17, "") + e.toString());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.concat(987 / 226, "") + e.toString());
						}
					}
					{
						// Same pattern for the track number.
						AbstractID3v1 id3v1 = mp3file.getID3v1Tag();
						try
						{
							String tagName, tagValue;
							if (id3v1.getTrackNumberOnAlbum() != null 
								&& id3v1.getTrackNumberOnAlbum().length() > 0)
							{
								tagName = FileChunk.concat(-62 - -58, "");
								tagValue = id3v1.getTrackNumberOnAlbum();
								thisID = (Map)mp3TagMap.get(tagName);
								if (thisID != null)
								{
									mp3ID = (String)thisID.get(Base64.subSequence("", 78 + 49));
									propObj.put(mp3ID, new AMFDataItem(tagValue));
								}
								else
								{
									propObj.put(tagName, new AMFDataItem(tagValue));
								}
								itemsExtracted++;
							}
						}
						catch(UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence("", 3 * 33) + e.toString());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 631 / 114) + e.toString());
						}
					}
				}
				
			    // Holding null when debug is off lets the loop below skip formatting every
			    // property.
			    WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			    if (!logger.isDebugEnabled()) logger = null;
			    
				// Any earlier list is dropped here, so each tag pass rebuilds metaData from
				// scratch with the tags first.
				this.metaData = null;
				if (itemsExtracted > 0)
				{
					if (this.metaData == null)
					{
						this.metaData = new ArrayList();
					}
					
				    if (logger != null)
					{
						String ln = null;
						String lv = null;
						AMFDataItem item = null;
						// Walks the keys by index up to itemsExtracted to log each property name
						// and value.
						for(int i = 0; i < itemsExtracted; i++)
						{
							ln = propObj.getKey(i);
							item = (AMFDataItem)propObj.get(ln);
							lv = item.toString();
							logger.debug(Base64.subSequence("", 57 * 21)+ln+""+lv);
						}
					}
					
					// The list pairs a name with the property object and is serialized once, as
					// with the duration entry.
					AMFDataList amfList = new AMFDataList();
					amfList.add(new AMFDataItem(FileChunk.concat(15 * 25, "")));
					amfList.add(propObj);
					
					byte[] propBuffer = amfList.serialize();
					this.metaData.add(ByteBuffer.wrap(propBuffer));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.concat(-40 - 32, "") + e.toString());
			e.printStackTrace();
		}
		
		// The tag reader is closed even when parsing failed, since the try above catches
		// everything.
		try
		{
			if (tagsFileStream != null)
			{
				tagsFileStream.close();
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", -31 - 6) + e.toString());
		}
		
	}
	
	/**
	 * Returns the list itself, or null when neither tags nor a duration produced an entry.
	 */
	public List getMetadata()
	{
		return this.metaData;
	}
	
	/**
	 * A reader that was never opened, or has been closed, has no Bitstream, so this does nothing.
	 */
	public void rewind()
	{
		if (bitstream == null)
			return;
		
		synchronized(lock)
		{
			bitstream.rewind();
		}
	}
	
	/**
	 * Integer division truncates: sample 1152 at 44,100 Hz is 1152000/44100 = 26 ms. The frequency
	 * must be non-zero; every caller reaches this only after duration > 0, which readMetadata sets
	 * only when frequency > 0.
	 */
	protected long sample2TC(long sample)
	{
		return ((sample*1000)/(long)this.frequency);
	}

	/**
	 * Inverse of sample2TC, also truncating: 1000 ms at 44,100 Hz is 44,100 samples.
	 */
	protected long tc2Sample(long tc)
	{
		return ((tc*(long)this.frequency)/1000);
	}
	
	/**
	 * Touches the stream's client if there is one; seek calls it around each blocking read and
	 * decode.
	 */
	public void touchClient()
	{
		if(this.stream != null)
		{
			IClient c = this.stream.getClient();
			if(c != null)
			{
				c.touch();
			}
		}
	}
	
	
	/**
	 * Times are clamped to 0..duration and then turned into a byte offset in proportion to the
	 * audio size. A separate reader scans a block from that offset for the next frame, so the
	 * result lands on a frame boundary. The returned position pairs that byte offset with a sample
	 * count, and its timecode is that sample count in ms. Returns null only when the file is
	 * missing; other failures fall back to the first frame at time 0.
	 */
	public PlaylistSeekResult seek(long seekTime, int seekDir)
	{
		PlaylistSeekResult result = null;
		
		if (seekTime <= 0)
		{
			seekTime = 0;
		}
		
		if (!this.fileStream.exists())
			return null;
		
		if (this.duration > 0)
		{
			long seekPos = -1;
			long seekVideoPos = 0;
			IRandomAccessReader rar = null;

			if (seekTime > this.duration)
				seekTime = this.duration;
	
			if (seekTime <= 0)
			{
				seekPos = this.headerOffset;
				seekVideoPos = 0;
			}
			else
			{
				// Example: 4,180,000 audio bytes lasting 261,224 ms, seeking to 60,000 ms, gives
				// 4,180,000*60,000/261,224 = 960,095; adding a 1,000-byte header offset gives byte
				// 961,095.
				long filePos = this.headerOffset + (this.streamSize * seekTime) / this.duration;
				
				// Seeking to the very end needs no scan: the position is just past the audio, and
				// the sample count covers the whole file.
				if (filePos >= this.headerOffset + this.streamSize)
				{
					seekPos = this.headerOffset + this.streamSize;
					seekVideoPos = this.maxFrames * this.samplesPerFrame;
				}
				else
				{
					try
					{
						rar = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
						rar.open();
						
						long blockSize = SYNCBLOCKSIZE;
		
						// When a full block would run past the end, the start moves back one
						// average frame (256 bytes if the frame count is 0), as long as that stays
						// above byte 0, so a frame start can still be found; the block then
						// shrinks to the bytes left.
						if (filePos + blockSize > rar.length())
						{
							// use the average frame size
							long avgFrameSize = this.maxFrames > 0 ? this.streamSize / this.maxFrames : 256;
							if (avgFrameSize > 0 && avgFrameSize < filePos)
							{
								filePos -= avgFrameSize;
							}
							blockSize = rar.length() - filePos;
						}
						
						rar.seek(filePos);
						byte[] seekBuffer = new byte[(int)blockSize];
						
						touchClient();
						rar.read(seekBuffer, 0, seekBuffer.length);
						touchClient();
		
						// A non-negative result is used as an offset into the block; a negative
						// one means no frame start was found.
						int dcResult = MP3Utils.decodeFirstChunkMP3(seekBuffer, 0, seekBuffer.length, this.bitrate);
	
						touchClient();
						if (dcResult >=0 )
						{
							seekPos = filePos + dcResult;
							// The sample count is in proportion to time: 10,000 frames * 1,152
							// samples * 60,000 / 261,224 = 2,645,965, which sample2TC maps back to
							// 59,999 ms.
							seekVideoPos = this.maxFrames * this.samplesPerFrame * seekTime / this.duration;
						}
						else
						{
							// When no frame is found past 95% of the duration, the seek jumps to
							// the end; below that, seekPos stays -1 and the first-frame fallback
							// is returned.
							double seekPct = (seekTime*100.0) / this.duration;
							if (seekPct > 95)
							{
								seekPos = this.headerOffset + this.streamSize;
								seekVideoPos = this.maxFrames * this.samplesPerFrame;								
							}
							
						}
					} catch (Exception e) {
						
					}
				}				
			}
			
			// The probe reader is closed whether or not the scan succeeded; an exception in the
			// scan leaves seekPos at -1.
			try
			{
				if (rar != null)
					rar.close();
			}
			catch(Exception e1){}

			if (seekPos >= 0)
			{
				result = new PlaylistSeekResult(0L);
				result.setResults(new MP3StreamPosition(seekPos, seekVideoPos), sample2TC(seekVideoPos), 8, 0);
				result.setVideoStreamPos(null);
			}
			
		}
		
		// Reached when the duration is unknown, when no frame was found below 95%, or when the
		// scan threw: the result points at the first audio byte with time 0.
		if (result == null)
		{
			long seekPos = this.headerOffset;
			long seekVideoPos = 0;
			
			result = new PlaylistSeekResult(0L);
			result.setResults(new MP3StreamPosition(seekPos, seekVideoPos), 0, 8, 0);
			result.setVideoStreamPos(null);
		}
		
		return result;
	}
	
	/**
	 * Captures the sample count and the wrapper's file pointer so that setStreamPosition can later
	 * resume from the same frame.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		// save the current position
		MP3StreamPosition pos = new MP3StreamPosition();
		
		try
		{
			pos.setSample(this.currentSample);
			if (this.fileStream != null)
			{
				pos.setFilePos(this.fileReader.getFilePointer());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 35 * 17) + e.toString());
		}
		
		return pos;
	}
	
	public void setStreamPosition(IMediaReaderStreamPosition pos)
	{
		// The cast happens outside the try, so a position from another reader type throws
		// ClassCastException to the caller instead of being logged.
		MP3StreamPosition mp3Pos = (MP3StreamPosition)pos;

		try
		{
			if (fileReader != null)
				fileReader.seek(mp3Pos.getFilePos());
			this.currentSample = mp3Pos.getSample();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.concat(62 + 46, "") + e.toString());
		}
	}

	public int rewriteLastPacket(int dir, long startTC, boolean seek, IMediaStream stream,
			OutputStream stdStream, AMFObj amfObj, PlaylistCursor cursor, long[] totalCounters, FastPlaySettings settings)
	{
		// not implemented
		return 0;
	}
	
	public void startPlayback()
	{
		// not implemented
	}

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream output, AMFObj lastPacket, 
			AMFObj lastAudioPacket, AMFObj lastVideoPacket, PlaylistCursor cursor, 
			PlaylistWriteControl control, PlaylistReaderWriteResults result, 
			long[] totalCounters, FastPlaySettings settings, boolean sendZeroLengthPacket)
	{
		// not implemented
		return 0;
	}
	
	/**
	 * Reads frames from the shared Bitstream and writes each one as an audio message in chunked
	 * form. Each message is a basic header, a message header and an optional extended timestamp,
	 * then the packet-header byte, the four sync bytes and the frame body, split at the write
	 * control's chunk size. Writing stops after one frame when the maximum timecode is 0, once the
	 * last timecode reaches that maximum, at end of file, at a frame with no size, or when the
	 * cursor asks to break. Returns the bytes written, which are also added to totalCounters[0];
	 * totalCounters[1] counts frames.
	 */
	public int writePackets(IMediaStream stream, OutputStream stdStream, AMFObj amfObj, 
			AMFObj amfAudioObj, AMFObj amfVideoObj, PlaylistCursor cursor, PlaylistWriteControl control, 
			PlaylistReaderWriteResults result, long[] totalCounters, FastPlaySettings settings, boolean sendZeroLengthPacket)
	{
		int size = 0;
		
		// Each early exit reports the end of the media with nothing written: tags-only mode, an
		// unknown duration, or a closed reader.
		if (this.justID3Tags)
		{
			result.setHitEnd(true);
			return size;
		}
		
		if (this.duration <= 0)
		{
			result.setHitEnd(true);
			return size;
		}

		synchronized(lock)
		{
			if (this.bitstream == null)
			{
				result.setHitEnd(true);
				return size;
			}
		}
			
		Header header = null;
		int totalAudioFrames = 0;
		long lastDuration = control.getMaxTC();
		long lastTC = cursor.getLastAudioTC();
		// Works on a local copy of the sample count and stores it back after each frame, so the
		// field matches the last frame sent.
		long curSample = this.currentSample;
		
		try
		{
			while((header = bitstream.readFrame()) != null)
			{
				synchronized(lock)
				{
					if (cursor.isBreakLoop())
						break;

					// Captured before the flag is cleared below, so an absolute timecode also
					// forces a full header.
					boolean newHeader = cursor.isSendAbsAudioTC();
					
					// A frame without a size cannot be written; the error is logged once per
					// reader, and writing stops for this call.
					if (header.framesize <= 0)
					{
						if (!this.bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 123 - 28)+header.framesize+Base64.subSequence("", -34 - 11));
							this.bitrateErrorSent = true;
						}
						break;
					}

					int stream_id = amfObj.getId();
					int src = this.stream.getSrc();
					// The payload is one packet-header byte, four sync-header bytes and the frame
					// body.
					int dataSize = header.framesize+4+1;
					int type = IVHost.CONTENTTYPE_AUDIO;

					boolean ftchanged = amfObj.isNew() | newHeader;
					amfObj.setNew(false);

					// The timecode is a delta from the last one sent, derived from the absolute
					// sample position so that rounding does not drift. At 44,100 Hz with
					// 1,152-sample frames, deltas are 26 ms until positions 208 and 235 ms give
					// 27. With the absolute flag set, len is instead the full timecode shifted by
					// the cursor's start offset, and a negative result drops the frame without
					// advancing the sample count.
					long len = sample2TC(curSample) - lastTC;
					if (cursor.isSendAbsAudioTC())
					{
						cursor.setSendAbsAudioTC(false);
						len = sample2TC(curSample) + cursor.getStartTCOffset(); 
						
						// skip frames with a negative timecode
						if (len < 0)
						{
							bitstream.closeFrame();
							continue;
						}
					}
					
					// keep the audio timecode
					lastTC = lastTC + len;
					curSample = curSample + (long)this.samplesPerFrame;
					cursor.setLastAudioTC(lastTC);
					cursor.incAudioPacketCount();
					
					cursor.setLastTC(lastTC);
					this.currentSample = curSample;
					
					result.setLastTC(lastTC);
					result.incAudioPackets();

					totalAudioFrames++;
					
					int curPos = 1;
					boolean extendTS = false;

					// A zero-length-packet request still advances the timecodes but writes a delta
					// of 0 into the header.
					if (sendZeroLengthPacket)
					{
						len = 0;
					}
					
					// workBuffer layout: byte 0 holds the basic header, bytes 1 to 3 the
					// timestamp, 4 to 6 the message length, 7 the type, and 8 to 11 the source id
					// in little-endian order. curPos ends at 8 without a new source and at 12 with
					// one.
					workBuffer[0] = (byte)(stream_id & 0xFF);
					
					// The four source-id bytes are sent when the header is new or when the source
					// differs from the last message on this object.
					if (ftchanged != false || amfObj.getSrc() != src)
					{
						// stream id
						workBuffer[8] = (byte)(src & 0xFF);
						workBuffer[9] = (byte)((src >> 8) & 0xFF);
						workBuffer[10] = (byte)((src >> 16) & 0xFF);
						workBuffer[11] = (byte)((src >> 24) & 0xFF);
						amfObj.setSrc(src);
						curPos += 4;
						ftchanged = true;
					}
					
					if (ftchanged != false || amfObj.getSize() != dataSize)
					{
						ftchanged = true;
					}
					
					// message length and type
					workBuffer[4] = (byte)((dataSize >> 16) & 0xFF);
					workBuffer[5] = (byte)((dataSize >> 8) & 0xFF);
					workBuffer[6] = (byte)(dataSize & 0xFF);

					workBuffer[7] = (byte)type;
					amfObj.setSize(dataSize);
					amfObj.setType(type);

					curPos += 4;
					
					// timecode
					if (len >= 16777215)
					{
						// extended ts
						workBuffer[1] = (byte)(0xFF);
						workBuffer[2] = (byte)(0xFF);
						workBuffer[3] = (byte)(0xFF);
						extendTS = true;
					}
					else
					{
						// Values below 16,777,215 fit the three timestamp bytes. Larger ones write
						// 0xFFFFFF there and put the full 32-bit value after the header, and again
						// after every continuation chunk header.
						workBuffer[1] = (byte)((len >> 16) & 0xFF);
						workBuffer[2] = (byte)((len >> 8) & 0xFF);
						workBuffer[3] = (byte)(len & 0xFF);
					}
					amfObj.setTimecode(len);
					curPos += 3;
					
					if (AMFObj.AMFDEBUGHEADERSIZE) {
						String debugStr = FileChunk.concat(907 / 179, "") + curPos; 
						if (curPos <= 4) {
							WMSLoggerFactory.getLogger(null).error(debugStr);
						}
						else {
							WMSLoggerFactory.getLogger(null).info(debugStr);
						}
					}
						
					// Source ids of 64 and up need a two-byte basic header: the format bits in the
					// first byte and the id minus 64 in the second, followed by workBuffer from
					// byte 1. Example: id 70 with an 8-byte header writes 0x40, then 6, then seven
					// more bytes, adding 9 to size.
					if (stream_id >= 64)
					{
						byte[] channelHeader = new byte[2];
						
						switch(curPos)
						{
							case 1: channelHeader[0] = (byte)(0xC0); break; // 1 byte header
							case 4: channelHeader[0] = (byte)(0x80); break; // 4 byte header
							case 8: channelHeader[0] = (byte)(0x40); break; // 8 byte header
							case 12: channelHeader[0] = (byte)(0x00); break; // 12 byte header
						}
						channelHeader[1] = (byte)((stream_id - 64) & 0xFF);
					
						stdStream.write(channelHeader, 0, channelHeader.length);
						stdStream.write(workBuffer, 1, curPos-1);
						
						size += curPos+1;
					}
					else
					{
						// For ids below 64 the format bits are ORed into byte 0; a 12-byte header
						// leaves them at 0.
						switch(curPos)
						{
							case 1: workBuffer[0] |= (byte)(0xC0); break; // 1 byte header
							case 4: workBuffer[0] |= (byte)(0x80); break; // 4 byte header
							case 8: workBuffer[0] |= (byte)(0x40); break; // 8 byte header
						}
						
						stdStream.write(workBuffer, 0, curPos);
						size += curPos;
					}
					
					if (extendTS)
					{
						// extended ts
						workBuffer[0] = (byte)((len >> 24) & 0xFF);
						workBuffer[1] = (byte)((len >> 16) & 0xFF);
						workBuffer[2] = (byte)((len >> 8) & 0xFF);
						workBuffer[3] = (byte)((len) & 0xFF);
						stdStream.write(workBuffer, 0, 4);
						size += 4;
					}			
					
					// The first chunk carries the packet-header byte and the sync header ahead of
					// the frame body.
					header.getSyncHeader(syncHeader);
					stdStream.write(packetHeader, 0, 1); size += 1;
					stdStream.write(syncHeader, 0, 4); size +=4;
					totalCounters[1] += 1;
					
					// write audio packet
					if (dataSize > 0)
					{
						int writeLen = header.framesize;
						int writePos = 0;
						// The first chunk already holds those five bytes, so it takes five fewer
						// frame bytes. Example: a chunk size of 128 and a 417-byte frame give
						// pieces of 123, 128, 128 and 38 bytes, each after the first preceded by a
						// one-byte or two-byte continuation header.
						int firstWriteLen = 5;
						
						do
						{
							if (firstWriteLen == 0)
							{
								if (stream_id >= 64)
								{
									workBuffer[0] = (byte)(0xC0);
									workBuffer[1] = (byte)((stream_id-64) & 0xFF);
									stdStream.write(workBuffer, 0, 2);
									size += 2;
								}
								else
								{
									workBuffer[0] = (byte)((0xC0 | (stream_id & 0xFF)) & 0xFF);
									stdStream.write(workBuffer, 0, 1);
									size += 1;
								}
								
								if (extendTS)
								{
									// extended ts
									workBuffer[0] = (byte)((len >> 24) & 0xFF);
									workBuffer[1] = (byte)((len >> 16) & 0xFF);
									workBuffer[2] = (byte)((len >> 8) & 0xFF);
									workBuffer[3] = (byte)((len) & 0xFF);
									stdStream.write(workBuffer, 0, 4);
									size += 4;
								}							
							}
							
							int writeChunkSize = cursor.getWriteControl().getChunkSize() - firstWriteLen;
							if (writeChunkSize > writeLen - writePos)
							{
								writeChunkSize = writeLen - writePos;
							}
	
							// A failed write is logged and the position still advances, so the
							// loop always finishes the frame.
							try {
								stdStream.write(bitstream.frame_bytes, writePos, writeChunkSize);
								size += writeChunkSize;
							} catch (Exception e) {
								WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.concat(39 + 51, "")+writePos+""+writeChunkSize+FileChunk.concat(39 * 51, "")+e.toString());
							}
							
							writePos += writeChunkSize;
							firstWriteLen = 0;
							
						} while(writePos != writeLen);
	
					}
					
					// Releases the current frame before the next readFrame.
					bitstream.closeFrame();
	
					// A maximum timecode of 0 means one frame per call.
					if (lastDuration == 0)
					{
						if (totalAudioFrames > 0)
							break;
					}
					else if (lastTC >= lastDuration)
					{
						break;
					}
				}
			}

			// A null header means the loop ended at end of file rather than at a break.
			if (header == null)
			{
				// end of file
				result.setHitEnd(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.concat(61 * 37, "") + e.toString());
			e.printStackTrace();
		}
		
		// The total is reported even when an exception cut writing short.
		result.setTotalSize(size);
		totalCounters[0] += size;
		
		return size;
	}

	
	// returns the total duration in milliseconds
	public long getDuration() 
	{
		// A cached value, including 0, is returned as is. Only -1 (not yet computed, or after
		// close) starts a new measurement through a separate reader and Bitstream, which leaves
		// playback untouched. The measurement repeats readMetadata's estimate and, for non-VBR
		// files with calculateMoreAccurateFrameSize set, its averaged refinement; on failure the
		// last value computed, or 0, is returned.
		if (this.duration >= 0)
		{
			return this.duration;
		}
		
		long retDuration = 0;
		long lDuration = 0;
		int lFrequency = 0;
		int lSamplesPerFrame = 0;
		boolean lIsVbr = false;

		long lStreamSize = 0;
		
		IRandomAccessReader rar = null;
		Bitstream bitstream = null;

		try 
		{
			rar = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			rar.open();
					
			bitstream = new Bitstream(rar);
			Header header = bitstream.readFrame();
			if (header != null)
			{
				lFrequency = header.frequency();
				lSamplesPerFrame = header.samples_per_frame();
				
				long lHeaderOffset = bitstream.header_pos();
				long lTailOffset = bitstream.tail_size();
				lStreamSize = rar.length() - lHeaderOffset - lTailOffset;
				lIsVbr = header.vbr();
				// Same estimate as in readMetadata; see the worked numbers there.
				int maxFrames = header.max_number_of_frames((int)lStreamSize);
				if (lFrequency > 0)
				{
					lDuration = Math.round(1000.0 * lSamplesPerFrame * maxFrames / lFrequency);
				}
				else
				{
					lDuration = 0;
				}
				bitstream.closeFrame();
			}
			bitstream.close();
			rar.close();
			retDuration = lDuration;
			
		} catch (Exception e) {
			
		}
		
		// Refinement pass; an exception here keeps the first estimate in retDuration.
		if (this.calculateMoreAccurateFrameSize && !lIsVbr)
		{
			try {
				bitstream.rewind();
				
				long lastPos = -1;
				int totalSize = 0;
				int totalFrames = 0;
				
				do
				{
					if (lastPos > 0)
					{
						totalSize += (int)(rar.getFilePointer() - lastPos);
						totalFrames++;
						if (totalFrames > calculateMoreAccurateFrameWindow)
							break;
					}
					
					lastPos = rar.getFilePointer();
					if (bitstream.readFrame() == null)
					{
						break;
					}
					bitstream.closeFrame();
				} while(true);
				
				if (totalFrames > 0)
				{
					double avgFrameSize = (double)(totalSize) / totalFrames;
					if (avgFrameSize > 0)
					{
						int maxFrames = (int)Math.round((double)lStreamSize / avgFrameSize);
						if (lFrequency > 0)
						{
							lDuration = Math.round(1000.0 * lSamplesPerFrame * maxFrames / lFrequency);
						}
						retDuration = lDuration;
					}
				}				
			}
			catch(Exception e)
			{
			}			
		}

		// Errors while closing are ignored.
		try
		{
			if (rar != null)
			{
				rar.close();
			}			
		}
		catch(Exception e)
		{}
		
		return retDuration;
	}
	
	/**
	 * Returns 0 before init; otherwise the current file length from the reader.
	 */
	public long getLength() 
	{
		long length = 0;
		if(this.fileStream != null)
		{
			length = fileStream.length();
		}
		return length;
	}

	/**
	 * Requires init to have created fileStream.
	 */
	public String getPath() 
	{
		return fileStream.getPath();
	}
	
	public String getMediaExtension()
	{
		return this.mediaExtension;
	}
	
    public int sendZeroLengthPacket(int dir, int startTC, boolean seek, IMediaStream stream, 
    		OutputStream stdStream, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl control, 
    		PlaylistReaderWriteResults cursorResults, long[] out, boolean seekTC)
    {
    	return 0;
    }	
	/**
	 * Same frame loop and timecode rules as the stream-writing writePackets, but each frame
	 * becomes an AMFPacket appended to pktList with its absolute timecode, and size sums the
	 * packet sizes.
	 */
	public int writePackets(List<AMFPacket> pktList, PlaylistCursor cursor, 
			PlaylistWriteControl control, PlaylistReaderWriteResults result,
			long[] totalCounters, FastPlaySettings settings)
	{
		int size = 0;
		
		if (this.justID3Tags)
		{
			result.setHitEnd(true);
			return size;
		}
		
		if (this.duration <= 0)
		{
			result.setHitEnd(true);
			return size;
		}
		
		synchronized(lock)
		{
			if (this.bitstream == null)
			{
				result.setHitEnd(true);
				return size;
			}
		}
			
		Header header = null;
		int totalAudioFrames = 0;
		long lastDuration = control.getMaxTC();
		long lastTC = cursor.getLastAudioTC();
		long curSample = this.currentSample;
		
		try
		{
			AMFPacket pkt = null;
			
			while((header = bitstream.readFrame()) != null)
			{
				synchronized(lock)
				{
					if (cursor.isBreakLoop())
						break;
					
					if (header.framesize > 0)
					{
						// Delta timecode as in the other writePackets; only lastTC, the running
						// absolute value, is stored on the packet.
						long len = sample2TC(curSample) - lastTC;
						
						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
							len = sample2TC(curSample) + cursor.getStartTCOffset(); 							
							// skip frames with a negative timecode
							if (len < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						
						// keep the audio timecode
						lastTC = lastTC + len;
						curSample = curSample + (long)this.samplesPerFrame;
						cursor.setLastAudioTC(lastTC);
						cursor.incAudioPacketCount();
						
						cursor.setLastTC(lastTC);
						this.currentSample = curSample;
						
						result.setLastTC(lastTC);
						result.incAudioPackets();
						totalAudioFrames++;					
						
						// add the frame
						pkt = createPacket(header);
						pkt.setAbsTimecode(lastTC);
						pktList.add(pkt);
						
						int packetSize = pkt.getSize();
						size += packetSize;
						totalCounters[1] += 1;
						
						bitstream.closeFrame();
						
						if (lastDuration == 0)
						{
							if (totalAudioFrames > 0)
								break;
						}
						else if (lastTC >= lastDuration)
						{
							break;
						}	
					}
					else
					{
						if (!this.bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 28 - 33)+header.framesize+FileChunk.concat(686 / 115, ""));
							this.bitrateErrorSent = true;
						}
						break;						
					}
				}
			}
			
			if (header == null)
			{
				// end of file
				result.setHitEnd(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.concat(1111 / 234, "") + e.toString());
			e.printStackTrace();
		}
		
		result.setTotalSize(size);
		totalCounters[0] += size;
		
		return size;
	}
	
	/**
	 * Packet layout: byte 0 is the packet-header byte from readMetadata, bytes 1 to 4 are the sync
	 * header, and the frame body follows from the Bitstream's frame bytes. Callers invoke this
	 * before closeFrame, while those bytes belong to the current frame.
	 */
	protected AMFPacket createPacket(Header header)
	{
		// create a packet
		AMFPacket pkt = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, header.framesize+4+1);
    	
		try
		{
			byte[] pktBuf = pkt.getData();
			pktBuf[0] = this.packetHeader[0];
		    
			header.getSyncHeader(syncHeader);
			pkt.addDataEx(syncHeader, 0, 1, 4);
			pkt.addDataEx(bitstream.frame_bytes, 0, 5, header.framesize);
		}
		catch(Exception e)
		{
			// A failure is logged, and the partly filled packet is still returned.
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.concat(59 * 25, "") + e.toString());
			e.printStackTrace();
		}
		return pkt;
	}	
}
