package com.lanteza.wms.parsers.atom;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Parses MP4 atoms from bytes into a tree.
 */
public class AtomBytesToTree
{
	/**
	 * Only these ids are parsed into children. All others, uuid included, stay leaves holding
	 * their payload bytes.
	 */
	static final Set<String> CONTAINERS = new HashSet<String>(Arrays.asList("moov", "trak", "mdia", "minf", "stbl", "moof", "traf", "mvex", "dinf", "edts"));

	/**
	 * All atoms of the bytes, as children of a root atom with the empty id.
	 */
	public IAtom bytesToAtoms(byte[] bytes)
	{
		Atom root = new Atom("", null, true);
		parse(bytes, 0, bytes.length, root);
		return root;
	}

	/**
	 * The first atom of the bytes.
	 */
	public IAtom bytesToAtom(byte[] bytes)
	{
		Atom root = new Atom("", null, true);
		parse(bytes, 0, bytes.length, root);
		return root.getAtoms().size() > 0 ? root.getAtoms().get(0) : null;
	}

	private void parse(byte[] bytes, int offset, int end, Atom parent)
	{
		int pos = offset;
		while (pos + 8 <= end)
		{
			// 32-bit big-endian size. The first byte is widened to long, so sizes of 2^31 and
			// above stay positive.
			long size = ((long)(bytes[pos] & 0xff) << 24) | ((bytes[pos + 1] & 0xff) << 16) | ((bytes[pos + 2] & 0xff) << 8) | (bytes[pos + 3] & 0xff);
			// The id is decoded with the platform's default charset.
			String id = new String(bytes, pos + 4, 4);
			int headerSize = 8;
			// Size 1 means a 64-bit size follows the id. With fewer than 16 bytes left, size stays
			// 1 and the check below stops parsing.
			if (size == 1 && pos + 16 <= end)
			{
				size = 0;
				for (int i = 0; i < 8; i++)
					size = (size << 8) | (bytes[pos + 8 + i] & 0xff);
				headerSize = 16;
			}
			else if (size == 0)
				size = end - pos;
			// Parsing stops at the first atom that is too short or overruns the range. Earlier
			// atoms are kept and the rest of the range is dropped.
			if (size < headerSize || pos + size > end)
				break;
			int dataStart = pos + headerSize;
			int dataEnd = (int)(pos + size);
			Atom atom;
			if (CONTAINERS.contains(id))
			{
				atom = new Atom(id, null, true);
				parse(bytes, dataStart, dataEnd, atom);
			}
			else
				atom = new Atom(id, Arrays.copyOfRange(bytes, dataStart, dataEnd), false);
			parent.addAtom(atom);
			pos = dataEnd;
		}
	}
}
