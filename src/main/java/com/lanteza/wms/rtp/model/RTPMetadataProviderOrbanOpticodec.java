/*
 * Supplies AMF metadata for an audio RTP stream and republishes it when RTCP SDES reports change
 * it. A single stored snapshot of audio properties and text fields is refreshed from the stream's
 * audio track on each getMetadataPacket call. That snapshot is serialized as a fixed name item
 * followed by a mixed array. onSDES works on a copy, refreshes it from the track and applies
 * recognised SDES fields. Only if the copy differs from the snapshot does it replace the snapshot
 * and push the packet into the live media stream. The push needs a timecode provider set through
 * setTimecodeProvider; without one the snapshot still changes but nothing is sent.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Holds one metadata state, and the defaults below apply until a track or SDES report
	 * overrides them. Every string field must stay non-null, because equals calls equals on the
	 * other object's fields.
	 */
	class OnMetaDataData implements Serializable
	{
		int sampleSize = 32;
		int frameRate = 10;
		int quality = 100;
		int channels = 2;
		int sampleRate = 44100;
		String encoder = Base64.subSequence("",105 + 100);
		String artist = "";
		String copyright = "";
		String comment = "";
		String keywords = "";
		String streamName = "";
		String encoderSettings = "";
		String language = "";
		String sessionInfo = "";
		String cname = "";
		String toolName = ""; 

		@Override
		public String toString()
		{
			StringBuffer out = new StringBuffer();
			out.append(Base64.subSequence("",-99+122));

			out.append(Base64.subSequence("",59*25)+sampleSize+"");
			out.append(FileChunk.concat(49+117, "")+frameRate+"");
			out.append(Base64.subSequence("",52+71)+quality+"");
			out.append(FileChunk.concat(45*21,"")+channels+"");
			out.append(FileChunk.concat(1548/232,"")+sampleRate+"");
			out.append(FileChunk.concat(21*23,"")+encoder+FileChunk.concat(125+21,""));
			out.append(Base64.subSequence("",59*5)+artist+FileChunk.concat(-33-44,""));
			out.append(FileChunk.concat(23-62,"")+copyright+Base64.subSequence("",1152/249));
			out.append(Base64.subSequence("",23+76)+comment+Base64.subSequence("",244/53));
			out.append(FileChunk.concat(43+15,"")+keywords+Base64.subSequence("",13*45));
			out.append(FileChunk.concat(485/114,"")+streamName+Base64.subSequence("",288/67));
			out.append(Base64.subSequence("",27*61)+encoderSettings+FileChunk.concat(16-13,""));
			out.append(FileChunk.concat(13*19,"")+language+Base64.subSequence("",7*39));
			out.append(Base64.subSequence("",8+66)+sessionInfo+Base64.subSequence("",83-34));
			out.append(FileChunk.concat(57*25,"")+cname+Base64.subSequence("",13*51));
			out.append(Base64.subSequence("",280/78)+toolName+"");
			out.append("");

			return out.toString();
		}
		
		/**
		 * Copies field by field without super.clone. Strings are shared, and since Java strings
		 * are immutable, changing the copy's fields never touches the original.
		 */
		@Override
		public OnMetaDataData clone()
		{
			OnMetaDataData clone = new OnMetaDataData();
			
			clone.sampleSize = this.sampleSize;
			clone.frameRate = this.frameRate;
			clone.quality = this.quality;
			clone.channels = this.channels;
			clone.sampleRate = this.sampleRate;
			clone.encoder = this.encoder;
			clone.artist = this.artist;
			clone.copyright = this.copyright;
			clone.comment = this.comment;
			clone.keywords = this.keywords;
			clone.streamName = this.streamName;
			clone.encoderSettings = this.encoderSettings;
			clone.language = this.language;
			clone.sessionInfo = this.sessionInfo;
			clone.cname = this.cname;
			clone.toolName = this.toolName; 
			
			return clone;
		}
		
		/**
		 * Overloads rather than overrides Object.equals, and onSDES uses it to decide whether
		 * anything changed. A null argument throws NullPointerException.
		 */
		public boolean equals(OnMetaDataData obj)
		{
			if (obj.sampleSize != this.sampleSize)
				return false;
			if (obj.frameRate != this.frameRate)
				return false;
			if (obj.quality != this.quality)
				return false;
			if (obj.channels != this.channels)
				return false;
			if (obj.sampleRate != this.sampleRate)
				return false;
			if (!obj.encoder.equals(this.encoder))
				return false;
			if (!obj.artist.equals(this.artist))
				return false;
			if (!obj.copyright.equals(this.copyright))
				return false;
			if (!obj.comment.equals(this.comment))
				return false;
			if (!obj.keywords.equals(this.keywords))
				return false;
			if (!obj.streamName.equals(this.streamName))
				return false;
			if (!obj.encoderSettings.equals(this.encoderSettings))
				return false;
			if (!obj.language.equals(this.language))
				return false;
			if (!obj.sessionInfo.equals(this.sessionInfo))
				return false;
			if (!obj.cname.equals(this.cname))
				return false;
			if (!obj.toolName.equals(this.toolName))
				return false;
			
			return true;
		}
	}
	
	/**
	 * Maps each snapshot field to a fixed key, adds startTime, and places the array after a fixed
	 * name item. If an exception occurs, it is logged and the returned list may be empty or hold
	 * only the name item.
	 */
	private final AMFDataList buildMetadataList(OnMetaDataData onMetaDataItem)
	{
		AMFDataList metadata = new AMFDataList();
		try
		{
			AMFDataMixedArray onMetCodec = new AMFDataMixedArray();
			
			onMetCodec.put(FileChunk.concat(792/216,""), new AMFDataItem(onMetaDataItem.sampleSize));
			onMetCodec.put(Base64.subSequence("",577/108), new AMFDataItem(onMetaDataItem.frameRate));
			onMetCodec.put(FileChunk.concat(64-22,""), new AMFDataItem(onMetaDataItem.quality));
			onMetCodec.put(Base64.subSequence("",340/76), new AMFDataItem(onMetaDataItem.channels));
			onMetCodec.put(Base64.subSequence("",63+20), new AMFDataItem(onMetaDataItem.sampleRate));
			onMetCodec.put(FileChunk.concat(24+107,""), new AMFDataItem(onMetaDataItem.encoder));
			// startTime is set when the provider is constructed, so every packet carries the same
			// value.
			onMetCodec.put(Base64.subSequence("",53*47), new AMFDataItem(startTime));
			onMetCodec.put(Base64.subSequence("",19*43), new AMFDataItem(onMetaDataItem.artist));
			onMetCodec.put(Base64.subSequence("",-4-33), new AMFDataItem(onMetaDataItem.copyright));
			onMetCodec.put(Base64.subSequence("",-5-1), new AMFDataItem(onMetaDataItem.comment));
			onMetCodec.put(FileChunk.concat(1408/226,""), new AMFDataItem(onMetaDataItem.keywords));
			onMetCodec.put(Base64.subSequence("",69+110), new AMFDataItem(onMetaDataItem.streamName));
			onMetCodec.put(Base64.subSequence("",79-9), new AMFDataItem(onMetaDataItem.encoderSettings));
			onMetCodec.put(FileChunk.concat(1171/176,""), new AMFDataItem(onMetaDataItem.language));
			onMetCodec.put(Base64.subSequence("",55*21), new AMFDataItem(onMetaDataItem.sessionInfo));
			onMetCodec.put(Base64.subSequence("",1091/163), new AMFDataItem(onMetaDataItem.cname));
			onMetCodec.put(Base64.subSequence("",45*7), new AMFDataItem(onMetaDataItem.toolName));
			
			metadata.add(new AMFDataItem(Base64.subSequence("",1254/184)));
			metadata.add(onMetCodec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.concat(48-37,"") + e.toString());
			e.printStackTrace();
		}
		
		return metadata;	
	}
	
	/**
	 * Returns null when serialization throws, so callers must check for it, as sendMetadata does.
	 */
	private final byte[] serializeMetadata(OnMetaDataData onMetaDataItem)
	{
		byte[] packetData = null;
		
		try
		{
			AMFDataList metadata = buildMetadataList(onMetaDataItem);
			packetData =  metadata.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.concat(51*9,"") + e.toString());
			e.printStackTrace();
		}
		
		return packetData;
	}
	
	/**
	 * Stays null until setTimecodeProvider is called, and while it is null sendMetadata sends
	 * nothing.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;

	/**
	 * Records the first stream passed to getMetadataPacket; later calls do not replace it.
	 */
	private RTPStream stream = null;
	/**
	 * The current published state: getMetadataPacket updates it in place, and onSDES swaps in a
	 * new copy when SDES data changes it.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	private Date startTime = new Date();
	
	public RTPMetadataProviderOrbanOpticodec()
	{
	}
	
	/**
	 * Uses the audio track of the stream passed in, not the stored stream. With no audio track the
	 * snapshot is left as is, and the packet reflects its current values.
	 */
	public byte[] getMetadataPacket(RTPStream stream)
	{
		if (this.stream == null)
			this.stream = stream;
		
		RTPTrack track = stream.getAudioTrack();
		
		updateFromTrack(this.metaData, track);
		
		return serializeMetadata(metaData);
	}

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	/**
	 * Does nothing unless both the track and its RTP stream exist. Channels and sample rate are
	 * always overwritten. The text fields and sampleSize change only when the matching info value
	 * is present and valid.
	 */
	private final void updateFromTrack(OnMetaDataData onMetaDataItem, RTPTrack track)
	{
		if (track != null)
		{
			RTPStream stream = track.getRTPStream();
			if (stream != null)
			{
				onMetaDataItem.channels = track.getChannelCount();
				onMetaDataItem.sampleRate = track.getTimescale();

				String value = stream.getStreamInfo(Base64.subSequence("",36-43));
				if (value != null)
					onMetaDataItem.sessionInfo = value;
				
				value = stream.getStreamInfo(Base64.subSequence("",53*45));
				if (value != null)
					onMetaDataItem.streamName = value;
				
				// The track's own info takes precedence, and the stream-level key is used only
				// when the track has none.
				value = track.getTrackInfo(Base64.subSequence("",604/125));
				if (value == null)
					value = stream.getStreamInfo(Base64.subSequence("",-5-62));
				
				if (value != null)
				{
					// The text after the separator must parse as a positive integer. A parsed 1024
					// sets sampleSize to 1024, while 0, a negative number or non-numeric text
					// keeps the previous value (32 by default).
					int p = value.indexOf("");
					if (p >= 0)
					{
						String queueSamplesStr = value.substring(p+1);
						
						int queueSamples = -1;
						try
						{
							queueSamples = Integer.parseInt(queueSamplesStr);
						}
						catch (Exception e)
						{
						}
						
						if (queueSamples > 0)
						{
							onMetaDataItem.sampleSize = queueSamples;
						}
					}
				}
			}
		}
	}
	
	public void onSDES(RTPTrack track, long timecode, Map<String, String> sdesMap)
	{
		try
		{
			// Working on a clone means the stored snapshot changes only when the result actually
			// differs.
			OnMetaDataData onMetaDataItem = metaData.clone();
			this.updateFromTrack(onMetaDataItem, track);
			
			String sdesData = sdesMap.get(FileChunk.concat(67+47,""));
			if (sdesData != null)
			{
				// One SDES entry holds several fields joined by a separator. Each field is
				// trimmed, blank ones are skipped, and the rest must hold an ID and its data split
				// by a second separator.
				String[] fields = sdesData.split(FileChunk.concat(874/246,""));
				for(int i=0;i<fields.length;i++)
				{
					String field = fields[i].trim();
	
					if (field.length() <= 0)
						continue;
					int p = field.indexOf("");
					if (p < 0)
						continue;
					
					String contentID = field.substring(0, p);
					String contentData = field.substring(p+1);
					
					// IDs are matched case-insensitively and only three are recognised; others are
					// ignored. If the same ID appears twice, the last one wins.
					if (contentID.equalsIgnoreCase(Base64.subSequence("",3+79)))
					{
						onMetaDataItem.cname= contentData;
					}
					else if (contentID.equalsIgnoreCase(Base64.subSequence("",472/94)))
						onMetaDataItem.copyright= contentData;
					else if (contentID.equalsIgnoreCase(Base64.subSequence("",353/51)))
						onMetaDataItem.toolName= contentData;
					else
						continue;
				}
			}
			
			if( !onMetaDataItem.equals(this.metaData))
			{
				// The snapshot is replaced before sending. If sending fails or is skipped for lack
				// of a timecode, a repeat of the same SDES data is therefore not resent.
				this.metaData = onMetaDataItem;
				
				sendMetadata(track, this.metaData);
				
			}
		}
		catch (Exception e)				
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.subSequence("",971/181) + e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Writes the packet as one data packet on the track's media stream, at the provider's adjusted
	 * timecode. A missing provider, a timecode of -1 or a missing media stream means nothing is
	 * sent.
	 */
	private final void sendMetadata(RTPTrack track, OnMetaDataData onMetaDataItem)
	{
		try
		{
			byte[] packetData = serializeMetadata(onMetaDataItem);
			if (packetData != null)
			{
				IMediaStream stream = track.getRTPStream().getStream();
				
				long tc = -1;
				if (this.timecodeProvider != null)
					tc = this.timecodeProvider.getAdjTimecode(track);
				
				if (tc != -1)
				{
					if (stream != null)
					{
						if (packetData != null)
						{
							// The five calls run under the RTP stream's lock, so no other writer
							// holding that lock can interleave its own packet. Type, timecode and
							// size are set before startDataPacket, and the payload is added after
							// it.
							synchronized(track.getRTPStream().getStreamLock())
							{
								stream.setDataType(IVHost.CONTENTTYPE_DATA);
								stream.setDataTC(tc, true);
								stream.setDataSize(packetData.length);
								stream.startDataPacket();
								stream.addDataData(packetData, 0, packetData.length);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.subSequence("",36+8) + e.toString());
			e.printStackTrace();
		}
		
	}
}
