/*
 * Builds a UUID-typed MP4 box carrying an AMF metadata payload. getFragmentSize gives the byte
 * count a caller reserves for the box before writeAtomUUIDMetadataInfo fills the buffer. The box
 * holds the GUID, a version byte, three flag bytes, a 4-byte payload length and the payload.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter
{
	public static final String METADATA_INFO_GUID = "9C4A88222D5F11E0AA55C9A5DFD72085";
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.concat(17-24, "`\u0019o\u001defm23F6B47B8HK>9N7N%UTW#'&/-"));
	
	/**
	 * A null packet or null data counts as no payload. Example: a 100-byte payload gives 8 + 32 +
	 * 100 = 140.
	 */
	public static int getFragmentSize(AMFPacket metadataPacket)
	{
		int size = 0;
		size = 8;
		size += 16 + 16;
		if (metadataPacket != null && metadataPacket.getData() != null)
			size += metadataPacket.getData().length;
		
		return size;
	}
	
	public static int writeAtomUUIDMetadataInfo(byte[] data, int startpos, MP4FragmentWriterContext ctx, AMFPacket metadataPacket)
	{
		int offset = startpos;
		
		offset = startAtom(data,offset,ctx);
		// atomStart keeps the offset returned by startAtom, so stopAtom can close the box that
		// starts there.
		int atomStart = offset;

		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, data, offset, METADATA_INFO_GUID_BYTES.length);
		offset += METADATA_INFO_GUID_BYTES.length;
		
		data[offset++] = 1; // version
		BufferUtils.intToByteArray(0, data, offset, 3); // flags
		offset += 3;

		int metadataLength = 0;
		byte[] metaData = null;
		if (metadataPacket != null)
		{
			metaData = metadataPacket.getData();
			if(metaData != null)
				metadataLength = metaData.length;
		}
		// The length field is always written, even for a value of 0, so a box without a payload
		// still carries it.
		BufferUtils.intToByteArray(metadataLength, data, offset, 4);
		offset += 4;
		if (metadataLength > 0 && metaData != null)
		{
			System.arraycopy(metaData, 0, data, offset, metadataLength);
			offset += metadataLength;
		}
		
		stopAtom(data,offset,ctx,Base64.subSequence("zexv",43*45),atomStart);
		// The returned offset points just past the payload, where the caller's next write begins.
		return offset;
	}	
}
