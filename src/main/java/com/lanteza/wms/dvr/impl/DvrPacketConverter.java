/*
 * Turns buffered DVR packet holders into stored DVR chunks. Each create method converts the
 * holder's AMF packets into Smooth Streaming media packets and fills the chunk's timing, codec,
 * bitrate and encryption fields. It then builds an MP4 fragment header and appends the packets'
 * payload fragments after it. Audio, video and data chunks take the same path and differ only in
 * which codec field is set, while onMetadata chunks get a header-only fragment built from one AMF
 * packet. Packet timecodes are scaled by 10000 throughout, and no state is kept between calls.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, so calls share nothing through the instance.
 */
public class DvrPacketConverter implements IDvrPacketConverter {

	/**
	 * Builds an audio chunk. The packet list built here is reused for both the bitrate and the
	 * chunk body, while createFragmentHeader builds its own list from the same holder for the
	 * header tables.
	 */
	@Override
	public DvrChunk createDvrAudioChunk(long dvrStartSeconds, int sequenceNumber, int duration, DvrPacketHolder packetHolder) {
		DvrChunk dvrChunk = new DvrChunk();
		
		List<DvrMediaPacket> videoMediaPackets = toMediaPackets(packetHolder);
		long timecode = packetHolder.getPacketTimecode();
		long timecode90 = packetHolder.getPacketTimecode90();
		long utcTimecode = packetHolder.getUtcTimecode();

		dvrChunk.setDvrStart(dvrStartSeconds);
		dvrChunk.setDuration(duration);
		dvrChunk.setUtcStart(utcTimecode);
		dvrChunk.setPacketStart(timecode);
		dvrChunk.setPacketStart90(timecode90);
		// The codec info is cast to the audio type, so a holder carrying any other codec info type
		// makes this throw ClassCastException.
		dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio)packetHolder.getCodecInfo());
		
		int bitrate = calculateBitrate(duration, videoMediaPackets);
		dvrChunk.setBitrate(bitrate);
		
		// The chunk always receives its own holder. It stays empty when the packet holder has no
		// encryptions or an empty list; otherwise each entry is copied across in order.
		DvrEncryptionInfoHolder encryptionInfoHolder =  new DvrEncryptionInfoHolder();        
		DvrEncryptionInfoHolder v = packetHolder.getEncryptions();
		if(v!=null && !CollectionUtils.isEmpty(v.getEncrypts())) {
			for (IDvrEncryptionInfo e : v.getEncrypts()) {
				encryptionInfoHolder.addEncryption(e);
			}
		}
		dvrChunk.setEncrypts(encryptionInfoHolder);       
        
		// The header ends with the mdat box header, so the payload fragments that toChunkBytes
		// appends after it become the mdat content.
		DvrChunkHeader chunkHeader = createFragmentHeader(dvrStartSeconds, sequenceNumber, duration, bitrate, packetHolder);
		byte[] bytes = toChunkBytes(videoMediaPackets, chunkHeader);
		dvrChunk.setBytes(bytes);
		
		return dvrChunk;
	}
	
	/**
	 * Concatenates the header fragment and then every payload fragment of every packet, in list
	 * order, into one array.
	 */
	private final byte[] toChunkBytes(List<DvrMediaPacket> mediaPackets, DvrChunkHeader chunkHeader) {
		PacketFragmentList packetFragmentList = new PacketFragmentList();
		packetFragmentList.addPacketFragment(chunkHeader.getHeaderData());
		
		
		for(DvrMediaPacket dvrMediaPacket:mediaPackets) {
			SmoothStreamingMediaPacket packetInfo = dvrMediaPacket.getSmoothMediaPacket();
			PacketFragmentList fragmentList = packetInfo.getFragmentList();
	    	List<IPacketFragment> fragments = fragmentList.getFragments();
	    	for(IPacketFragment f:fragments) {
	    		packetFragmentList.addPacketFragment(f);
	    	}
		}
    	
    	return packetFragmentList.toByteArray();
	}
	
	/**
	 * Follows the same steps as createDvrAudioChunk but stores the codec info as video, so the
	 * holder must carry a MediaCodecInfoVideo or the cast throws.
	 */
	@Override
	public DvrChunk createDvrVideoChunk(long dvrStartSeconds, int sequenceNumber, int duration, DvrPacketHolder packetHolder) {
		
		List<DvrMediaPacket> videoMediaPackets = toMediaPackets(packetHolder);
	
		DvrChunk dvrChunk = new DvrChunk();	
		
		long timecode = packetHolder.getPacketTimecode();
		long timecode90 = packetHolder.getPacketTimecode90();
		long utcTimecode = packetHolder.getUtcTimecode();
		
		dvrChunk.setDvrStart(dvrStartSeconds);
		dvrChunk.setDuration(duration);
		dvrChunk.setUtcStart(utcTimecode);
		dvrChunk.setPacketStart(timecode);
		dvrChunk.setPacketStart90(timecode90);
		dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo)packetHolder.getCodecInfo());
		
		int bitrate = calculateBitrate(duration, videoMediaPackets);
		dvrChunk.setBitrate(bitrate);
		
        DvrEncryptionInfoHolder encryptionInfoHolder =  new DvrEncryptionInfoHolder();        
		DvrEncryptionInfoHolder v = packetHolder.getEncryptions();
		if(v!=null && !CollectionUtils.isEmpty(v.getEncrypts())) {
			for (IDvrEncryptionInfo e : v.getEncrypts()) {
				encryptionInfoHolder.addEncryption(e);
			}
		}
		dvrChunk.setEncrypts(encryptionInfoHolder);                
        
        
		DvrChunkHeader chunkHeader = createFragmentHeader(dvrStartSeconds, sequenceNumber, duration, bitrate, packetHolder);
		byte[] bytes = toChunkBytes(videoMediaPackets, chunkHeader);
		dvrChunk.setBytes(bytes);
		return dvrChunk;
	}
	
	/**
	 * Builds the moof and mdat header for one chunk into a buffer sized in advance by
	 * DvrChunkCreator.getFragmentSize. Any exception is logged and null is returned.
	 */
	private final DvrChunkHeader createFragmentHeader(long lCurTime, int sequenceNumber, int duration, int bitrate, DvrPacketHolder fragmentHolder) {
		DvrChunkHeader dvrChunkHeader = null;
		
		try {
			List<DvrMediaPacket> mediaPackets = toMediaPackets(fragmentHolder);
			ArrayList<IMP4MediaPacket> packetList = new ArrayList<IMP4MediaPacket>(mediaPackets.size());
			for (DvrMediaPacket dvrMediaPacket : mediaPackets) {
				packetList.add(dvrMediaPacket.getSmoothMediaPacket());
			}
			
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			 media.packets = packetList;
			 // The timing fields are scaled by 10000, the same factor toSmoothPacket applies to
			 // packet timecodes: a duration of 2000 gives 20,000,000, and the last timecode is the
			 // first packet's timecode plus that span. With no packets, get(0) throws and the
			 // method returns null through the catch.
			 media.lastTimecode = packetList.get(0).getTimecode() +  duration * 10000;
			 media.timescaleAdjust = 1;
	         media.sequenceNumber = sequenceNumber;
	         media.startTimecode = lCurTime * 10000L;
	         media.duration = duration * 10000;
	         IMediaCodecInfo mediaInfo = fragmentHolder.getCodecInfo();

			 int headerSize = DvrChunkCreator.getFragmentSize(media, fragmentHolder, false);
			 int mediaSize = DvrChunkCreator.getMediaSize(media);
			 byte[] headerBuffer = new byte[headerSize];

			 // Each writer returns the next free position in headerBuffer. The start and stop
			 // calls for moof, traf and mdat share the context and must stay nested in this order.
			 int pos = DvrChunkCreator.writeStartMOOF(headerBuffer, 0, context);
	         
	         // The holder's codec value is what gets passed as the encryption type to the
	         // codec-info atom.
	         int encryptionType = fragmentHolder.getCodec();
	         
	         //put in all the encoder and encryption params
	         pos = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(headerBuffer, pos, context, fragmentHolder, lCurTime, duration, bitrate);
	         pos = DvrChunkCreator.writeAtomUUIDCodecInfo(headerBuffer, pos, context, mediaInfo,fragmentHolder.getType(),encryptionType);
	         pos = DvrChunkCreator.writeAtomMFHD(headerBuffer, pos, context, media);
	         pos = DvrChunkCreator.writeStartTRAF(headerBuffer, pos, context);
	         pos = DvrChunkCreator.writeAtomTFHD(headerBuffer, pos, context, media);
	         pos = DvrChunkCreator.writeAtomTRUN(headerBuffer, pos, context, media);
	         pos = DvrChunkCreator.writeAtomSDTP(headerBuffer, pos, context, media);            
	         pos = DvrChunkCreator.writeAtomUUID(headerBuffer, pos, context, media);            
	         pos = DvrChunkCreator.writeStopTRAF(headerBuffer, pos, context);
	         pos = DvrChunkCreator.writeStopMOOF(headerBuffer, pos, context);
	         pos = DvrChunkCreator.writeStartMDAT(headerBuffer, pos, context);
	         // mediaSize is passed when closing mdat because the sample bytes are not written into
	         // this buffer; toChunkBytes appends them afterwards.
	         pos = DvrChunkCreator.writeStopMDAT(headerBuffer, pos, context, mediaSize);

	         dvrChunkHeader = new DvrChunkHeader();
	         dvrChunkHeader.setHeaderData(new PacketFragment(headerBuffer, 0, headerSize));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(FileChunk.concat(59 * 29, "")+e.toString()); 
			e.printStackTrace();
		}
				
		return dvrChunkHeader;
	}
		
	/**
	 * Builds a header-only fragment for an onMetadata packet: a moof box holding one metadata UUID
	 * atom, sized by DvrOnMetadataChunkWriter.getFragmentSize. On an exception the error is logged
	 * and null is returned.
	 */
	private final DvrChunkHeader createMetadataHeader(long lCurTime, long timecode, AMFPacket packet) {
		DvrChunkHeader dvrWriteFragmentData = null;
		
		try {
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			
			int size = DvrOnMetadataChunkWriter.getFragmentSize(packet);
			byte[] fragmentBufData = new byte[size];
			
			int pos = DvrOnMetadataChunkWriter.writeStartMOOF(fragmentBufData, 0, context);
			pos = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(fragmentBufData, pos, context, packet);
			pos = DvrOnMetadataChunkWriter.writeStopMOOF(fragmentBufData, pos, context);

			dvrWriteFragmentData = new DvrChunkHeader();
			dvrWriteFragmentData.setHeaderData(new PacketFragment(fragmentBufData, 0, size));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.subSequence("", -66 - -42)+e.toString()); 
			e.printStackTrace();
		}

		return dvrWriteFragmentData;
	}
	
	/**
	 * Flattens a holder into media packets. A group yields one entry per child holder, or none for
	 * a null or empty child list, and a single holder yields exactly one entry. An entry is null
	 * when toMediaPacket cannot convert its holder.
	 */
	private final List<DvrMediaPacket> toMediaPackets(final DvrPacketHolder fragmentHolder) {
		List<DvrMediaPacket> mediaPackets = new ArrayList<DvrMediaPacket>();

		if (fragmentHolder.isGroup()) {
			List<DvrPacketHolder> holders = fragmentHolder.getHolders();	
			if (holders != null && !holders.isEmpty()) {
				for (DvrPacketHolder dvrPacketHolder : holders) {
					mediaPackets.add(toMediaPacket(dvrPacketHolder));
				}
			}
		} else {
			mediaPackets.add(toMediaPacket(fragmentHolder));
		}
		
		return mediaPackets;
	}

	/**
	 * Returns null for a group holder or for a packet type toSmoothPacket does not handle.
	 * Otherwise it wraps the converted packet and keeps the holder's timecode90 value with it.
	 */
	private final DvrMediaPacket toMediaPacket(final DvrPacketHolder packetHolder) {
		DvrMediaPacket dvrMediaPacket = null;
		if (!packetHolder.isGroup()) {
			AMFPacket packet = packetHolder.getPacket();
			SmoothStreamingMediaPacket sampleInfo = toSmoothPacket(packet);
			long timecode90 = packetHolder.getPacketTimecode90();
			if (sampleInfo != null) {
				dvrMediaPacket = new DvrMediaPacket(sampleInfo);
				dvrMediaPacket.setTimecode90(timecode90);
			}
		}
		
		return dvrMediaPacket;
	}

	/**
	 * Skips the FLV tag header bytes and wraps the rest of the data as the packet's only fragment,
	 * with the absolute timecode times 10000 (1500 becomes 15,000,000). Types other than video,
	 * audio and data give null.
	 */
	private final SmoothStreamingMediaPacket toSmoothPacket(final AMFPacket packet) {
		SmoothStreamingMediaPacket smoothPacket = null;
		int packetType = packet.getType();
		int len = packet.getSize();
		long timecode = packet.getAbsTimecode() * 10000L;
		byte[] data = packet.getData();
		int offset = 0;
		
		int firstByte = ((int)data[0]) & 0xff;
		
		if (packetType == IVHost.CONTENTTYPE_VIDEO) {
			int videoFrameType = FLVUtils.getFrameType(firstByte);
			int videoCodec = FLVUtils.getVideoCodec(firstByte);
			int timecodeOffset = 0;
			// Video payload starts after 5 bytes of the FLV video tag: the frame type/codec byte,
			// the AVC packet type byte and the 3-byte composition time offset. For H.264 that
			// offset is read and scaled by 10000 into CTTS; other codecs keep 0.
			offset = 5;
			if (videoCodec == IVHost.CODEC_VIDEO_H264 && len >= offset) {
				timecodeOffset = FLVUtils.getVideoTimecodeOffset(data) * 10000;
			}
			
			int frameType = videoFrameType;
			DvrMediaPacket dvrMediaPacket = null;
			PacketFragment mediaData = null;
			
			PacketFragmentList fragmentList = new PacketFragmentList();
			mediaData = new PacketFragment(data, offset, len - offset);
			fragmentList.addPacketFragment(mediaData);		
			
			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(IVHost.CONTENTTYPE_VIDEO);
			smoothPacket.getFragmentList().addPacketFragments(fragmentList);
			smoothPacket.setTimecode(timecode);
			smoothPacket.setCTTS(timecodeOffset);
			smoothPacket.setFrameType(frameType);

		} else if (IVHost.CONTENTTYPE_AUDIO == packetType) {
			// Skips the sound-format byte, and for AAC also the AAC packet type byte, so a
			// 100-byte AAC packet contributes 98 payload bytes.
			offset = 1;
			int audioCodec = FLVUtils.getAudioCodec(firstByte);
			if (audioCodec == IVHost.CODEC_AUDIO_AAC)
				offset = 2;
			
			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(IVHost.CONTENTTYPE_AUDIO);
			smoothPacket.setTimecode(timecode);
			PacketFragment fragment = new PacketFragment(data, offset, len - offset);
			smoothPacket.getFragmentList().addPacketFragment(fragment);
		} else if (IVHost.CONTENTTYPE_DATA == packetType) {
			smoothPacket = new SmoothStreamingMediaPacket();
			smoothPacket.setType(IVHost.CONTENTTYPE_DATA);
			smoothPacket.setTimecode(timecode);
			PacketFragment fragment = new PacketFragment(data, 0, len);
			smoothPacket.getFragmentList().addPacketFragment(fragment);
		}
		
		return smoothPacket;
	}
	
	/**
	 * Builds a data chunk along the same path as the audio and video methods but stores no codec
	 * info; the duration is still used for the bitrate.
	 */
	@Override
	public DvrChunk createDvrDataChunk(long dvrStartSeconds, int sequenceNumber, int duration, DvrPacketHolder packetHolder) {
		long timecode = packetHolder.getPacketTimecode();
		long timecode90 = packetHolder.getPacketTimecode90();
		long utcTimecode = packetHolder.getUtcTimecode();
	
		List<DvrMediaPacket> videoMediaPackets = toMediaPackets(packetHolder);
		
		DvrChunk dvrChunk = new DvrChunk();
		dvrChunk.setDvrStart(dvrStartSeconds); 
		dvrChunk.setDuration(duration); 		// for type 18
		dvrChunk.setUtcStart(utcTimecode);
		dvrChunk.setPacketStart(timecode);
		dvrChunk.setPacketStart90(timecode90);
		
		int bitrate = calculateBitrate(duration, videoMediaPackets);
		dvrChunk.setBitrate(bitrate);
		
		
		DvrEncryptionInfoHolder encryptionInfoHolder =  new DvrEncryptionInfoHolder();        
		DvrEncryptionInfoHolder v = packetHolder.getEncryptions();
		if(v!=null && !CollectionUtils.isEmpty(v.getEncrypts())) {
			for (IDvrEncryptionInfo e : v.getEncrypts()) {
				encryptionInfoHolder.addEncryption(e);
			}
		}
		
		dvrChunk.setEncrypts(encryptionInfoHolder);
        
		DvrChunkHeader chunkHeader = createFragmentHeader(dvrStartSeconds, sequenceNumber, duration, bitrate, packetHolder);
		byte[] bytes = toChunkBytes(videoMediaPackets, chunkHeader);
		dvrChunk.setBytes(bytes);
		
		return dvrChunk;
	}
	
	/**
	 * Builds a zero-duration chunk whose bytes are only the metadata moof. The second start value
	 * is timecode times 90, so 1000 becomes 90,000; no UTC start, bitrate or encryption holder is
	 * set.
	 */
	@Override
	public DvrChunk createDvrOnMetadataChunk(long dvrStartSeconds, long timecode, AMFPacket amfPacket) {
		DvrChunk dvrChunk = new DvrChunk();	
		dvrChunk.setPacketStart(timecode);
		dvrChunk.setPacketStart90(timecode * 90);
		dvrChunk.setDvrStart(dvrStartSeconds);
		dvrChunk.setDuration(0); // for type 18

		DvrChunkHeader chunkHeader = createMetadataHeader(dvrStartSeconds, timecode, amfPacket);
		byte[] bytes = chunkHeader.getHeaderData().getBuffer();
		dvrChunk.setBytes(bytes);
		
		return dvrChunk;
	}
	
	/**
	 * Sums all packet payload sizes and converts them to bits per second, treating duration as
	 * milliseconds: 250,000 bytes over 2000 gives 250,000 × 8 × 1000 / 2000 = 1,000,000. A zero or
	 * negative duration yields 0 instead of dividing.
	 */
	private final int calculateBitrate(long duration, List<DvrMediaPacket> packets) {
		long size = 0;
		for (DvrMediaPacket dvrMediaPacket : packets) {
			SmoothStreamingMediaPacket sampleInfo = dvrMediaPacket.getSmoothMediaPacket();
			size += sampleInfo.getSize();
		}
		
		int bitrate = 0;
		if(duration > 0) {
			bitrate = (int)(size * 8l * 1000 / duration );
		}
		
		return bitrate;
	}

}
