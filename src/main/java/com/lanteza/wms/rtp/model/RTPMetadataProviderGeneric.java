/*
 * Builds one serialized AMF metadata packet describing an RTP stream. Every track adds an entry to
 * a track list, and audio and video tracks also write stream-wide values into a shared mixed
 * array: channel count, sample rate, display and frame dimensions, and bitrate. The stream's info
 * and attribute maps are copied in as a nested object, and the array is serialized after a fixed
 * name item. Any exception is logged and the method returns null instead of a packet.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Iterator;
import java.util.Map;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	public byte[] getMetadataPacket(RTPStream stream)
	{
		byte[] metadataPacket = null;
		
		try
		{
			AMFDataMixedArray metadata = new AMFDataMixedArray();
			
			Iterator<String> it = null;
			
			// Holds one entry per track, audio or video alike, in the order getTrackNames yields
			// them. Each entry carries the timescale, a fixed value and a one-element codec list
			// holding the sample type.
			AMFDataArray videoTrackList = new AMFDataArray();
			for(it = stream.getTrackNames().iterator();it.hasNext();)
			{
				RTPTrack track = stream.getTrack(it.next());
				
				AMFDataObj trackItem = new AMFDataObj();
				trackItem.put(FileChunk.concat(1494/247,""),new AMFDataItem(track.getTimescale()));
				trackItem.put(FileChunk.concat(66+26,""),new AMFDataItem(Base64.subSequence("",-28-49)));
				
				AMFDataArray codecList = new AMFDataArray();
				AMFDataObj codecItem = new AMFDataObj();
				codecItem.put(FileChunk.concat(35*61,""),new AMFDataItem(track.getSampleType()));
				codecList.add(codecItem);	
				
				int bitrate = track.getBitrate();
				
				trackItem.put(Base64.subSequence("",13*17), codecList);				
				
				// Every audio track writes the same keys of the shared array, so these values are
				// not kept per track.
				if (track.isAudio())
				{
					metadata.put(Base64.subSequence("",32+69),new AMFDataItem(track.getChannelCount()));									
					metadata.put(FileChunk.concat(33-11,""),new AMFDataItem(track.getTimescale()));
					metadata.put(Base64.subSequence("",-39-(-47)), new AMFDataItem(FileChunk.concat(107+6,"")));
					
					// Bitrate is stored in units of 1024 using integer division, so 131072 becomes
					// 128. A zero or negative bitrate adds no key.
					if (bitrate > 0)
						metadata.put(Base64.subSequence("",59-(-55)),new AMFDataItem(bitrate/1024));
				}
				
				if (track.isVideo())
				{
					metadata.put(Base64.subSequence("",599/184),new AMFDataItem(track.getDisplayWidth()));
					metadata.put(FileChunk.concat(29*3,""),new AMFDataItem(track.getDisplayHeight()));
					// Display width and height go in under two different key pairs, next to the
					// frame dimensions.
					metadata.put(Base64.subSequence("",25-19),new AMFDataItem(track.getDisplayWidth()));
					metadata.put(FileChunk.concat(824/161,""),new AMFDataItem(track.getDisplayHeight()));
					metadata.put(Base64.subSequence("",594/127),new AMFDataItem(track.getFrameWidth()));
					metadata.put(FileChunk.concat(647/123,""),new AMFDataItem(track.getFrameHeight()));
					metadata.put(FileChunk.concat(19*17,""), new AMFDataItem(FileChunk.concat(992/213,"")));
					
					if (bitrate > 0)
						metadata.put(Base64.subSequence("",58-22),new AMFDataItem(bitrate/1024));
				}

				videoTrackList.add(trackItem);
			}
			metadata.put(Base64.subSequence("",33*47), videoTrackList);
			
			AMFDataObj rtpinfo = new AMFDataObj();
			Map<String, String> streamInfo = stream.getStreamInfo();

			it = streamInfo.keySet().iterator();
			while (it.hasNext())
			{
				String name = it.next();
				String value = streamInfo.get(name);
				// Null values are skipped, so a name whose value is null gets no entry.
				if (value != null)
					rtpinfo.put(name, new AMFDataItem(value));
			}
			
			AMFDataObj headersChild = new AMFDataObj();
			Map<String, String> streamAttributes = stream.getStreamAttributes();
			
			it = streamAttributes.keySet().iterator();
			while (it.hasNext())
			{
				String name = it.next();
				String value = streamAttributes.get(name);
				if (value != null)
					headersChild.put(name, new AMFDataItem(value));
			}
			// Attributes nest under a fixed key inside the stream-info object, not beside it.
			rtpinfo.put(FileChunk.concat(17-30,""), headersChild);
			
			metadata.put(FileChunk.concat(560/144,""), rtpinfo);
			
			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(FileChunk.concat(824/180,"")));
			list.add(metadata);
			
			metadataPacket =  list.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("",1229/217) + e.toString());
			e.printStackTrace();
		}
		return metadataPacket;
	}

}
