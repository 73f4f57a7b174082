package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import java.io.OutputStream;
import java.util.List;

/**
 * A reader for one media file type; MediaReaderFactory sets its reader item and properties before
 * the application instance is told of it.
 */
public interface IMediaReader
{
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public void close();
	public long getDuration();
	public long getLength();
	public String getMediaExtension();
	public List getMetadata();
	public String getPath();
	public IMediaReaderStreamPosition getStreamPosition();
	public void init(IApplicationInstance appInstance, IMediaStream stream, String readerType, String basePath, String mediaName);
	public boolean isOpen();
	public void open(String path, String mediaName);
	public void rewind();
	/**
	 * The position found may differ from startTime; PlaylistSeekResult also gives the video key
	 * frame to start from.
	 */
	public PlaylistSeekResult seek(long startTime,int seekStyle);
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);
	public void startPlayback();
	/**
	 * pktCounts is passed as an array, so the callee can add to counts the caller reads
	 * afterwards.
	 */
	public int sendZeroLengthPacket(int chunkID,int timecode,boolean sendDataInfo,IMediaStream stream,OutputStream outStream,AMFObj secondary,PlaylistCursor cursor, PlaylistWriteControl control,PlaylistReaderWriteResults results, long[] pktCounts, boolean adjustTxTimecode);
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream,AMFObj audio,AMFObj video,AMFObj data,PlaylistCursor cursor, PlaylistWriteControl control,PlaylistReaderWriteResults results, long[] pktCounts, FastPlaySettings fastPlaySettings,boolean adjustTxTimecode);
	public int writePackets(IMediaStream stream, OutputStream outStream,AMFObj audio,AMFObj video,AMFObj data,PlaylistCursor cursor, PlaylistWriteControl control,PlaylistReaderWriteResults results, long[] pktCounts, FastPlaySettings fastPlaySettings,boolean adjustTxTimecode);
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl control,PlaylistReaderWriteResults results, long[] pktCounts, FastPlaySettings fastPlaySettings);

}
