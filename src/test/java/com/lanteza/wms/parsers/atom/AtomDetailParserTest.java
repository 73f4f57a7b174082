package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

import org.junit.Test;

public class AtomDetailParserTest
{
	@Test
	public void dvrMetadataFragmentReadsBackItsPacket()
	{
		AMFPacket packet = new AMFPacket(18, 0, 6);
		byte[] data = packet.getData();
		// The bytes run 1, 2, 3 and so on, so a shifted or reordered copy fails the comparison.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i + 1);

		byte[] chunk = new byte[DvrOnMetadataChunkWriter.getFragmentSize(packet)];
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		int pos = DvrOnMetadataChunkWriter.writeStartMOOF(chunk, 0, context);
		pos = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(chunk, pos, context, packet);
		pos = DvrOnMetadataChunkWriter.writeStopMOOF(chunk, pos, context);
		// The three writers fill exactly getFragmentSize bytes, so the size and the writers must
		// change together.
		assertEquals(chunk.length, pos);

		IAtom moof = new AtomBytesToTree().bytesToAtoms(chunk).getAtom("moof");
		assertEquals(1, moof.getAtoms().size());
		assertArrayEquals(data, AtomDetailParser.parseUUIDMetadataAtom(moof.getAtoms().get(0)).data);
		// Parsing and writing back must reproduce the chunk byte for byte.
		assertArrayEquals(chunk, new AtomTreeToBytes().toBytes(new AtomBytesToTree().bytesToAtoms(chunk)));
	}
}
