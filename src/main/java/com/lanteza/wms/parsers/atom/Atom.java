package com.lanteza.wms.parsers.atom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * An MP4 atom: a leaf holds its payload bytes, a container holds child atoms.
 */
public class Atom implements IAtom
{
	private String id = null;
	private byte[] data = null;
	private List<IAtom> atoms = null;

	/**
	 * Once an atom has children, getDataLen ignores data.
	 */
	public Atom(String id, byte[] data, boolean container)
	{
		this.id = id;
		this.data = data;
		if (container)
			this.atoms = new ArrayList<IAtom>();
	}

	public String getId()
	{
		return id;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] b)
	{
		this.data = b;
	}

	/**
	 * A container's length is the sum of its children's full lengths, recursively. Children of 4
	 * and 10 payload bytes give 12 + 18 = 30.
	 */
	public int getDataLen()
	{
		if (atoms == null)
			return data == null ? 0 : data.length;
		int len = 0;
		for (IAtom atom : atoms)
			len += atom.getAtomLength();
		return len;
	}

	public int getAtomLength()
	{
		// Always counts an 8 byte header, even for atoms read with a 16 byte one.
		return 8 + getDataLen();
	}

	public List<IAtom> getAtoms()
	{
		// A leaf returns a new empty list, so adding to it has no effect. Use addAtom instead.
		return atoms == null ? new ArrayList<IAtom>() : atoms;
	}

	/**
	 * Adding to a leaf turns it into a container.
	 */
	public void addAtom(IAtom atom)
	{
		if (atoms == null)
			atoms = new ArrayList<IAtom>();
		atoms.add(atom);
	}

	public IAtom getAtom(String atomId)
	{
		return getAtom(atomId, null);
	}

	private static boolean matches(IAtom atom, String atomId, byte[] uuid)
	{
		if (!atom.getId().equals(atomId))
			return false;
		if (uuid == null)
			return true;
		byte[] b = atom.getData();
		// With a uuid, the payload must start with those bytes.
		return b != null && b.length >= uuid.length && Arrays.equals(Arrays.copyOf(b, uuid.length), uuid);
	}

	/**
	 * Searches direct children only and returns the first match.
	 */
	public IAtom getAtom(String atomId, byte[] uuid)
	{
		for (IAtom atom : getAtoms())
		{
			if (matches(atom, atomId, uuid))
				return atom;
		}
		return null;
	}

	/**
	 * Removes every matching child, not just the first.
	 */
	public void removeAtom(String atomId, byte[] uuid)
	{
		Iterator<IAtom> iter = getAtoms().iterator();
		while (iter.hasNext())
		{
			if (matches(iter.next(), atomId, uuid))
				iter.remove();
		}
	}

	public void removeAtom(String atomId)
	{
		removeAtom(atomId, null);
	}

	@Override
	public String toString()
	{
		return "{Atom: " + id + " length:" + getAtomLength() + "}";
	}
}
