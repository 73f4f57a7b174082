package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;
import java.util.List;

public interface IMediaWriter
{
	public long getDuration();
	public void setMediaWriterItem(MediaWriterItem writerItem);
	public void setParent(IMediaStream stream);
	public void setVersionFile(boolean versionFile);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	/**
	 * The six lists pair up: each buffer list goes with the timecode list of the same media type.
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List packets, boolean streamStart, boolean streamsStop);
	public void putMetaData(String key, AMFData amfData);

}
