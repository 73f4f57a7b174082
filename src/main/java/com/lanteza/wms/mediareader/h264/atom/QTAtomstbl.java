/*
 * Holds the media details and sample tables for one track, as filled in by a separate reader. The
 * reader calls addDataType for each format string, and the matches set the audio, video and data
 * validity flags. Setters store the codec configuration entries, the table buffers and, for
 * protected tracks, a sinf atom. setSinfAtom can replace the recorded format with the one from the
 * protection info, so it is meant to be called after the addDataType calls. Nothing here parses
 * bytes; every value arrives through a setter or an add method.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * All state is set by callers; the class adds only classification, lookup fallback and the
 * protection checks.
 */
public class QTAtomstbl extends QTAtom
{
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;

	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;

	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
	
	public static final int CTTS_COUNT = 0;
	public static final int CTTS_DURATION = 1;
	
	/**
	 * Keeps every string passed to addDataType, in call order and with duplicates; setSinfAtom may
	 * reduce it to one entry.
	 */
	List<String> dataTypes = new ArrayList<String>();
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;

	int framesPerSample = 0;

	int audioChannels = 0;
	
	double frameRate = 0.0;
		
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	
	QTAtomsinf sinfAtom = null;
	
	/**
	 * Starts at 2 and stays there unless setAacAOT is called.
	 */
	int aacAOT = 2;
	
	/**
	 * These flags only ever turn true here, through addDataType or setSinfAtom, and are never
	 * reset.
	 */
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	
	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;		
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;

	/**
	 * A single size value, held apart from the per-sample sampleSizes buffer; it starts at zero.
	 */
	long sampleSize=0;
	
	/**
	 * Stays DATATRACKTYPE_UNKNOWN unless a data-type string also matches the AMF or text test.
	 */
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	
	QTTX3GData tx3gData = null;
	
	public QTAtomstbl(String parentName, long size, long position, long skip)
	{
		super(parentName, size, position, skip);
	}

	public QTAtomstbl(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	/**
	 * Each test lowercases its input and looks for a substring, so case and surrounding characters
	 * do not affect a match.
	 */
	private final boolean isAudioType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(FileChunk.concat(80,"=!a")) >= 0
				|| dataType.toLowerCase().indexOf(Base64.subSequence("rp5c", 67-36)) >= 0);	
	}

	private final boolean isVideoType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(FileChunk.concat(478/82,"dpd9")) >= 0);
	}
	
	private final boolean isDataType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(FileChunk.concat(80,"1<4c")) >= 0
				|| dataType.toLowerCase().indexOf(Base64.subSequence("dka;", 1255/213)) >= 0
				|| dataType.toLowerCase().indexOf(Base64.subSequence("=2x+", 2025))>=0);
	}
	
	private final boolean isAmfType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(Base64.subSequence("|syp", 2109))>=0
				|| dataType.toLowerCase().indexOf(FileChunk.concat(437/143,"bic5"))>=0);
	}

	private final boolean isTextType(String dataType)
	{
		return (dataType.toLowerCase().indexOf(FileChunk.concat(3,"w|6a"))>=0);
	}
	
	
	
	/**
	 * One string can match several tests; for example, a string that matches both the audio and
	 * the video test sets both flags.
	 */
	public void addDataType(String dataType)
	{
		if(isAudioType(dataType))
			validAudioFormat = true;

		if(isVideoType(dataType))
			validVideoFormat = true;

		// AMF is tested before text, and dataTrackType keeps the result of the latest matching
		// data string.
		if(isDataType(dataType)) {
			validDataFormat  = true;
			if(isAmfType(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if(isTextType(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}
			
		// The string is stored even when it matches no test, so containsDataType still finds it.
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}
	
	/**
	 * Uses exact, case-sensitive equals, unlike the lowercased substring tests used to set the
	 * flags.
	 */
	public boolean containsDataType(String dataType)
	{
		return dataTypes.contains(dataType);
	}
	
	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}
	
	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}
		
	public int getAudioChannels()
	{
		return audioChannels;
	}
	
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}
	
	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}
	
	public long getSampleSize()
	{
		return sampleSize;
	}
	
	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}
	
	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	@Override
	public String toString()
	{
		// Uses the first recorded data type, or a fixed placeholder when the list is empty.
		return Base64.subSequence("?;\u0011%=>t.\".(<`", -50)+super.type+FileChunk.concat(123,"w|289sdv9")+super.offset+Base64.subSequence("an<9+7i", -19)+super.size+FileChunk.concat(-108,"85peyt\u007fLuyjw:") +frameWidth+ FileChunk.concat(32,",!dqehcOm`mcx7") +frameHeight+ FileChunk.concat(945,"=2uft{rkI\u007fiO|so,$x") +framesPerSample+ FileChunk.concat(3,"/$vse|pzn6") +(dataTypes.size()>0?dataTypes.get(0):FileChunk.concat(-76,"a{}y"))+"}";
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}
	
	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}
	
	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}
	
	public void addAVCCData(AVCCData avccData)
	{
		avccDataList.add(avccData);
	}
	
	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}	

	/**
	 * Walks down from index towards 0 and returns the first existing non-null entry. For example,
	 * with two entries and index 5, positions 5 to 2 are skipped and entry 1 is returned, or entry
	 * 0 if entry 1 is null. It returns null for a negative index, an empty list or a list of
	 * nulls.
	 */
	public AVCCData getAVCCData(int index)
	{
		AVCCData avccData = null;
		for(int i=index;i>=0;i--)
		{
			if(i<avccDataList.size())
			{
				avccData = avccDataList.get(i);
				if(avccData != null)
					break;
			}
		}
		return avccData;
	}	

	public void addESDSData(ESDSData esdsData)
	{
		esdsDataList.add(esdsData);
	}

	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}	

	/**
	 * Uses the same downward fallback as getAVCCData(int), applied to the ESDS list.
	 */
	public ESDSData getESDSData(int index)
	{
		ESDSData esdsData = null;
		for(int i=index;i>=0;i--)
		{
			if(i<esdsDataList.size())
			{
				esdsData = esdsDataList.get(i);
				if(esdsData != null)
					break;
			}
		}
		return esdsData;
	}

	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}

	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}
	
	/**
	 * Counts whichever list holds more entries, so mixing both kinds in one track would not add
	 * them together.
	 */
	public long getSampleDescriptionCount()
	{
		return Math.max(avccDataList.size(),esdsDataList.size());
	}
	
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo = null;
    	// A missing sinf atom means no protection info, and then isPlayReadyProtected returns
    	// false.
    	if(sinfAtom != null)
    	{
    		playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
    	}
    	return playReadyTrackInfo;
	}
	
	public boolean isPlayReadyProtected()
	{
		return (getPlayReadyTrackInfo() != null);
	}
	
	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}
	
	/**
	 * Passing null just clears the atom and leaves the flags and data types unchanged.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		if(sinfAtom != null)
		{
	    	PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
	    	if(playReadyTrackInfo != null)
	    	{
	    		String dataType = playReadyTrackInfo.getDataType();
	    		boolean updateDataType = false;

	    		// Audio is checked first, so a string matching both tests marks only audio here.
	    		// Unlike addDataType, this path never touches validDataFormat or dataTrackType.
	    		if(isAudioType(dataType)) {
	    			updateDataType=true;
	    			validAudioFormat = true;
	    		}
	    		else if(isVideoType(dataType)) {
	    			updateDataType=true;
					validVideoFormat = true;
				}
	    		
	    		// Replaces every earlier data type with the one from the protection info. A later
	    		// addDataType call would append after it.
	    		if(updateDataType) {
	    			dataTypes.clear();
	    			dataTypes.add(dataType);
	    		}
	    	}
		}
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}
	
	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getDataTrackType()
	{
		return dataTrackType;
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData =  tx3gData;	
	}
}
