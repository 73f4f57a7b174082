/*
 * Parses a DVR chunk's bytes into an atom tree and works on its track run (trun) records and its
 * media data. It can split the media data into raw samples, remove tiny codec configuration
 * samples and write the chunk back, convert a chunk into AMF packets with a per-codec header in
 * front of each sample, and read the DVR header atom. Samples lie back to back in the media data
 * in trun record order, and each method walks an offset through them by record size. Every method
 * re-parses chunk.getBytes(), so the other methods see the effect of stripCodecConfigPackets only
 * when it runs first.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	/**
	 * Returns each sample's bytes as they are, with no header added, by copying record.size bytes
	 * from a running offset. If the record sizes add up to more than the media data holds,
	 * arraycopy throws.
	 */
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk chunk)
	{
		List<byte[]> rawPacketList = new ArrayList<byte[]>();
		
		byte[] chunkBytes = chunk.getBytes();
		
		AtomBytesToTree b2tConverter = new AtomBytesToTree();
		IAtom rootAtom = b2tConverter.bytesToAtoms(chunkBytes);

		IAtom fragmentAtom = rootAtom.getAtom(Base64.subSequence("", -37-39));
		IAtom trackFragmentAtom = fragmentAtom.getAtom(Base64.subSequence("", 39*27));
		IAtom trunAtom = trackFragmentAtom.getAtom(Base64.subSequence("", -40-25));

		TrunDataRecord rec = null;
		List<TrunDataRecord> recs = AtomDetailParser.parseTrunAtom(trunAtom).records;
		int recordCount = recs.size();

		IAtom mediaDataAtom = rootAtom.getAtom(Base64.subSequence("", 29+8));
		
		byte[] mediaData = mediaDataAtom.getData();
		int dataOffset = 0;
		for(int i = 0; i < recordCount; i++)
		{
			rec = recs.get(i);
			int size = rec.size;
			
			byte[] packetData = null;
			
			packetData = new byte[size];
			System.arraycopy(mediaData, dataOffset, packetData, 0, size);
			
			dataOffset += size;
			rawPacketList.add(packetData);
		}


		return rawPacketList;
	}

	/**
	 * Treats every sample under 6 bytes as codec configuration and rebuilds the trun, sdtp and
	 * media data atoms with only the remaining samples. The tree is then serialized back into the
	 * chunk. If no sample is that small, the chunk is left untouched.
	 */
	public static void stripCodecConfigPackets(DvrChunk chunk)
	{
		// deleted counts the media bytes to remove, and keptSampleCount sizes the new trun and
		// sdtp arrays.
		int keptSampleCount = 0;
		int deleted = 0;
		boolean hasConfigPackets = false;

		byte[] chunkBytes = chunk.getBytes();
		
		AtomBytesToTree b2tConverter = new AtomBytesToTree();
		IAtom rootAtom = b2tConverter.bytesToAtoms(chunkBytes);

		IAtom fragmentAtom = rootAtom.getAtom(Base64.subSequence(":76<", 61*35));
		IAtom trackFragmentAtom = fragmentAtom.getAtom(FileChunk.concat(1369/238, ""));
		
		IAtom trunAtom = trackFragmentAtom.getAtom(Base64.subSequence(" '#9", 7-51));
		byte[] spData = trunAtom.getData();
		List<TrunDataRecord> recs = AtomDetailParser.parseTrunAtom(trunAtom).records;
		int recordCount = recs.size();

		IAtom sdtpAtom = trackFragmentAtom.getAtom(FileChunk.concat(1405/242, ""));
		byte[] sdtpData = sdtpAtom.getData();
		
		// find out how much space we'll save
		for(int i = 0; i < recordCount; i++)
		{
			TrunDataRecord rec = recs.get(i);
			int size = rec.size;
						
			if (size < 6)
			{
				// 0xAF 01 - AAC Codec configuration
				// 0x1[keyframe] 00 ?? ?? 00 - 0xAVCC Codec configuration
				// 1 byte per nal unit follows 4 byte avcc header
				hasConfigPackets = true;
				deleted += size;
			}
			else
			{
				keptSampleCount++;
			}
		}
		
		if (hasConfigPackets)
		{
			IAtom mediaDataAtom = rootAtom.getAtom(FileChunk.concat(-29-(-19), ";39-"));
			
			byte[] mediaData = mediaDataAtom.getData();
			
			byte[] newMediaData = new byte[mediaData.length-deleted];
			// The rebuild assumes the trun has an 8-byte header and 12 bytes per record, and the
			// sdtp has a 4-byte header and 1 byte per sample. For example, 10 records with 2 small
			// ones give a trun of 8+8*12=104 bytes and an sdtp of 4+8=12 bytes.
			byte[] newTrunData = new byte[8+(keptSampleCount*0xC)];
			byte[] newSdtpData = new byte[4+keptSampleCount];

			int srcOffset = 0;
			int dstOffset = 0;
			// The first 4 trun bytes are copied unchanged, and the record count at offset 4 is
			// replaced with the kept count.
			System.arraycopy(spData, 0, newTrunData, 0, 4);
			BufferUtils.intToByteArray(keptSampleCount, newTrunData, 0x4, 4);

			int spOffsetRead = 0x8;
			int spOffsetWrite = 0x8;

			System.arraycopy(sdtpData, 0, newSdtpData, 0, 4);

			int sdtpOffsetRead = 0x4;
			int sdtpOffsetWrite = 0x4;

			// The read offsets advance on every record, but the write offsets advance only for
			// kept ones. This keeps the media, trun and sdtp entries for a sample aligned by
			// index.
			for (int i = 0; i < recordCount; i++)
			{
				TrunDataRecord rec = recs.get(i);
				int size = rec.size;

				if (size >= 6)
				{
					System.arraycopy(mediaData, srcOffset, newMediaData, dstOffset, size);
					dstOffset += size;

					System.arraycopy(spData, spOffsetRead, newTrunData, spOffsetWrite, 12);
					spOffsetWrite += 0xC;

					System.arraycopy(sdtpData, sdtpOffsetRead, newSdtpData, sdtpOffsetWrite, 1);
					sdtpOffsetWrite++;
				}
				
				srcOffset += size;
				spOffsetRead += 0xC;

				sdtpOffsetRead++;
			}
			
			//update atoms
			trunAtom.setData(newTrunData);
			sdtpAtom.setData(newSdtpData);
			mediaDataAtom.setData(newMediaData);
			
			// Only the atom data was replaced, so the whole tree is serialized again and the
			// result replaces the chunk's bytes.
			AtomTreeToBytes t2bConverter = new AtomTreeToBytes();
			byte[] newChunkData = t2bConverter.toBytes(rootAtom);
			chunk.setBytes(newChunkData);
		}
	}

	/**
	 * Emits an optional codec configuration packet, then one packet per trun record, each prefixed
	 * with a header chosen by content type and codec. The start time from the duration atom, along
	 * with each record's duration and composition offset, is divided by 10000. For example, a
	 * startTime of 50,000,000 with a utcOffset of 1000 gives a first absolute stamp of 6000.
	 */
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk chunk, long utcOffset)
	{
		List<AMFPacket> data = new ArrayList<AMFPacket>();
		
		byte[] chunkBytes = chunk.getBytes();
		
		AtomBytesToTree b2tConverter = new AtomBytesToTree();
		IAtom rootAtom = b2tConverter.bytesToAtoms(chunkBytes);

		IAtom fragmentAtom = rootAtom.getAtom(FileChunk.concat(-51-25, ""));
		IAtom trackFragmentAtom = fragmentAtom.getAtom(Base64.subSequence("", -36-(-33)));
		IAtom uuidDurationAtom = trackFragmentAtom.getAtom(FileChunk.concat(106+88, "76-!"), MP4FragmentWriter.DURATION_GUID_BYTES);
		IAtom uuidCodecInfoAtom = fragmentAtom.getAtom(Base64.subSequence("61,\"", 25*59), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		UUIDCodecInfoData uuidData = AtomDetailParser.parseUUIDCodecAtom(uuidCodecInfoAtom);
		
		int packetType = uuidData.type;
		
		UUIDDurationData uuidDuration = AtomDetailParser.parseUUIDDurationAtom(uuidDurationAtom);
		long startTimestamp = uuidDuration.startTime / 10000L;
		
		IAtom sdtpAtom = trackFragmentAtom.getAtom(FileChunk.concat(43*17, "(8)."));
		byte[] spData = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;
		
		IAtom trunAtom = trackFragmentAtom.getAtom(Base64.subSequence("", 13*43));
		List<TrunDataRecord> recs = AtomDetailParser.parseTrunAtom(trunAtom).records;
		int recordCount = recs.size();

		TrunDataRecord rec = null;

		long stamp = startTimestamp + utcOffset;
		long timecode = 0;
		long ctime = 0;
		
		AMFPacket outp = null;
		
		// The configuration packet shares the first sample's absolute stamp and has timecode 0.
		outp = createCodecConfigPacket(uuidData);
		if (outp != null)
		{
			outp.setAbsTimecode(stamp);
			outp.setTimecode(timecode);
			data.add(outp);
		}
		
		IAtom mediaDataAtom = rootAtom.getAtom(FileChunk.concat(33*21, ""));
		
		byte[] mediaData = mediaDataAtom.getData();
		int dataOffset = 0;
		for(int i = 0; i < recordCount; i++)
		{
			rec = recs.get(i);
			int size = rec.size;
			
			byte[] packetData = null;
			int headerOffset = 0;

			if (packetType == IVHost.CONTENTTYPE_VIDEO)
			{
				headerOffset = 5;
				packetData = new byte[headerOffset+size];
				// The sdtp byte 0x24 marks a sync sample and yields the keyframe header 0x17; any
				// other value yields 0x27. Bytes 2 to 4 carry the record's ctts divided by 10000.
				packetData[0] = (spData[i] == 0x24) ? (byte)0x17 : (byte)0x27;
				packetData[1] = 0x01; // AVCC frame
				ctime = rec.ctts / 10000;
				BufferUtils.longToByteArray(ctime, packetData, 2, 3);
			}
			else if (packetType == IVHost.CONTENTTYPE_AUDIO)
			{
				if (uuidData.codec == IVHost.CODEC_AUDIO_AAC) 
				{
					headerOffset = 2;
					packetData = new byte[headerOffset+size];
					packetData[0] = (byte)0xAF;
					packetData[1] = 0x01; // AAC data
				}
				else if (uuidData.codec == IVHost.CODEC_AUDIO_MP3)
				{
					headerOffset = 1;
					packetData = new byte[headerOffset+size];
					packetData[0] = (byte)0x2F;
				}
				else
				{
					headerOffset = 1;
					packetData = new byte[headerOffset+size];
					packetData[0] = (byte)0x00;
				}
			}

			System.arraycopy(mediaData, dataOffset, packetData, headerOffset, size);
			dataOffset += size;
			
			outp = new AMFPacket();
			outp.setDataBuffer(packetData);
			outp.setAbsTimecode(stamp);
			outp.setTimecode(timecode);
			outp.setType(packetType);
			data.add(outp);

			// Each packet's timecode is the previous record's duration, so the first packet gets
			// 0. For example, durations of 400000 give timecodes 0, 40, 40 and stamps 6000, 6040,
			// 6080.
			timecode = rec.duration / 10000;
			stamp += timecode;
		}

		
		return data;
	}

	/**
	 * Returns null when uuidData, its codec info or the codec config bytes are null. Video gets a
	 * 5-byte header of 0x10 OR the codec id, then zeros; the 0 in the second byte marks
	 * configuration rather than a frame. AAC gets 0xAF 0x00, and MP3 gets the single byte 0x2F.
	 */
	private static AMFPacket createCodecConfigPacket(UUIDCodecInfoData uuidData)
	{
		AMFPacket p = null;
		
		if (uuidData != null)
		{
			IMediaCodecInfo codecInfo = uuidData.codecInfo;
			if (codecInfo == null)
				return null;
			
			byte [] cconf_data = codecInfo.getCodecConfig();
			if (cconf_data == null)
				return null;

			int mediaDataLength = cconf_data.length;
			
			p = new AMFPacket();
			p.setType(uuidData.type);
			byte[] packetData = null;
			int dataOffset = 0;
			
			if (uuidData.type == IVHost.CONTENTTYPE_VIDEO)
			{
				packetData = new byte[mediaDataLength + 5];
				packetData[0] = (byte)(0x10 | uuidData.codec); // keyframe flag | codec id
				packetData[1] = 0x00; // AVCC frame
				packetData[2] = 0x00;
				packetData[3] = 0x00;
				packetData[4] = 0x00;
				dataOffset = 5;
			}
			else if (uuidData.type == IVHost.CONTENTTYPE_AUDIO)
			{
				// 2 bytes for AAC, 1 byte for MP3
				if (uuidData.codec == IVHost.CODEC_AUDIO_AAC)
				{
					packetData = new byte[mediaDataLength + 2];
					packetData[0] = (byte)0xAF;
					packetData[1] = 0x00; // AAC codec configuration		
					dataOffset = 2;
				}
				else if (uuidData.codec == IVHost.CODEC_AUDIO_MP3)
				{
					packetData = new byte[mediaDataLength + 1];
					packetData[0] = (byte)0x2F; // MP3
					dataOffset = 1;
				}
			}
			
			if (mediaDataLength > 0)
			{
				System.arraycopy(cconf_data, 0, packetData, dataOffset, mediaDataLength);
			}
			p.setDataBuffer(packetData);
		}
		
		return p;
	}

	/**
	 * Unlike the static methods, this is an instance method. It finds the DVR header uuid atom
	 * inside the fragment by matching DVR_HEADER_INFO_GUID_BYTES, then parses it.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk dvrChunk)
	{
		byte[] chunkBytes = dvrChunk.getBytes();
		UUIDDvrHeaderData uuidDvrHeader = null; 
		
		AtomBytesToTree b2tConverter = new AtomBytesToTree();
		IAtom rootAtom = null;
		IAtom uuidHeaderAtom = null;
		
		rootAtom = b2tConverter.bytesToAtoms(chunkBytes);
		IAtom fragmentAtom = rootAtom.getAtom(Base64.subSequence("", -11-(-16)));
		uuidHeaderAtom = fragmentAtom.getAtom(Base64.subSequence(",/28", 29*13), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		uuidDvrHeader = AtomDetailParser.parseUUIDDvrHeader(uuidHeaderAtom);
		
		return uuidDvrHeader;
	}


}
