/*
 * Turns RTCP SDES items received for a track into an AMF data message and injects it into the
 * track's media stream as a data packet. It is registered as an RTCP event listener, and onSDES
 * does nothing unless the RTP stream has SDES events enabled. The packet is written only once the
 * stream has an audio or video timecode above zero, and the write happens under the stream lock.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider = null;
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> sdesMap)
	{
		try
		{
			if(track.getRTPStream().isSendSDESEvents())
			{
				AMFDataMixedArray sdesMixedArray = new AMFDataMixedArray();
				for(String key : sdesMap.keySet())
				{
					sdesMixedArray.put(key, new AMFDataItem(sdesMap.get(key)));
				}

				AMFDataList dataList = new AMFDataList();
				dataList.add(new AMFDataItem(Base64.subSequence("jhTLLY", 434 / 81)));
				dataList.add(sdesMixedArray);

				byte[] dataBuf = dataList.serialize();
				IMediaStream stream = track.getRTPStream().getStream();
				if(stream != null && dataBuf != null)
				{
					synchronized(track.getRTPStream().getStreamLock())
					{
						// Using the larger of the two timecodes places the data at the stream's
						// newest position; for example, audio 4000 and video 3960 gives 4000.
						long timecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
						if(timecode > 0)
						{
							stream.setDataType(IVHost.CONTENTTYPE_DATA);
							stream.setDataTC(timecode, true);
							stream.setDataSize(dataBuf.length);
							stream.startDataPacket();
							stream.addDataData(dataBuf, 0, dataBuf.length);
						}
					}
				}	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(Base64.subSequence("", 835 / 188)+e.toString());
			e.printStackTrace();
		}

	}
}
