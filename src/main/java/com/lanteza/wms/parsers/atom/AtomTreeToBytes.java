package com.lanteza.wms.parsers.atom;

import java.io.ByteArrayOutputStream;

/**
 * Writes an atom tree back to bytes with the sizes worked out anew. A root atom (empty id) writes
 * only its children.
 */
public class AtomTreeToBytes
{
	/**
	 * A root atom (null or empty id) writes no header of its own, only its children in order.
	 */
	public byte[] toBytes(IAtom atom)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(atom.getAtomLength());
		if (atom.getId() == null || atom.getId().length() == 0)
		{
			for (IAtom child : atom.getAtoms())
				write(child, out);
		}
		else
			write(atom, out);
		return out.toByteArray();
	}

	private void write(IAtom atom, ByteArrayOutputStream out)
	{
		int len = atom.getAtomLength();
		out.write((len >> 24) & 0xff);
		out.write((len >> 16) & 0xff);
		out.write((len >> 8) & 0xff);
		out.write(len & 0xff);
		// Only the first four bytes of the id are written; an id shorter than four bytes throws.
		out.write(atom.getId().getBytes(), 0, 4);
		// Data wins over children: an atom with data never writes its children.
		if (atom.getData() != null)
			out.write(atom.getData(), 0, atom.getData().length);
		else
		{
			for (IAtom child : atom.getAtoms())
				write(child, out);
		}
	}
}
