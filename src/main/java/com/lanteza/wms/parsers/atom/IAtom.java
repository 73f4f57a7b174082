/*
 * Interface for a node in a tree of MP4-style atoms, each identified by a four-character type code
 * such as moov, moof, trak or mdat. A node carries its raw payload through getData and setData and
 * holds child atoms that can be listed, added, looked up or removed by type code. Atoms of the
 * uuid type share one code, so the lookup and removal overloads that take a uuid byte array tell
 * them apart by those bytes as well.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom {
	
	public final static String ATOM_ID_MOOF="moof";
	public final static String ATOM_ID_MOOV="moov";
	public final static String ATOM_ID_MVEX="mvex";
	public final static String ATOM_ID_TREX="trex";
	public final static String ATOM_ID_MDIA="mdia";
	public final static String ATOM_ID_MFHD="";
	public final static String ATOM_ID_MDHD="";
	public final static String ATOM_ID_VMHD="";
	public final static String ATOM_ID_SMHD="";
	public final static String ATOM_ID_TRAF="traf";
	public final static String ATOM_ID_TRAK="trak";
	public final static String ATOM_ID_TFHD="";
	public final static String ATOM_ID_TKHD="";
	public final static String ATOM_ID_MVHD="";
	public final static String ATOM_ID_TRUN="trun";
	public final static String ATOM_ID_SDTP="";
	public final static String ATOM_ID_TFDT="";
	public final static String ATOM_ID_UUID="uuid";
	public final static String ATOM_ID_MDAT="mdat";
	public final static String ATOM_ID_FTYP="ftyp";
	public final static String ATOM_ID_STBL="";
	public final static String ATOM_ID_STSD="";
	public final static String ATOM_ID_STYP="styp";
	public final static String ATOM_ID_SIDX="sidx";
	public final static String ATOM_ID_STTS="";
	public final static String ATOM_ID_STSC="";
	public final static String ATOM_ID_STSZ="";
	public final static String ATOM_ID_STCO="stco";
	public final static String ATOM_ID_HDLR="";
	public final static String ATOM_ID_MINF="minf";
	public final static String ATOM_ID_DINF="dinf";
	public final static String ATOM_ID_DREF="dref";
	/**
	 * The trailing space is part of the code, because type codes are exactly four characters, so
	 * this constant must not be trimmed.
	 */
	public final static String ATOM_ID_URL="url ";
	public final static String ATOM_ID_IODS="iods";
	
	
	public String getId();
	public byte[] getData();
	public int getDataLen();
	public int getAtomLength();
	public void setData(byte[] b);
	public List<IAtom> getAtoms();
	public void addAtom(IAtom atom);
	public IAtom getAtom(String atomId);
	/**
	 * Use this overload for uuid atoms: several children can share the id, and the uuid bytes
	 * choose among them.
	 */
	public IAtom getAtom(String atomId, byte[] uuid);
	public void removeAtom(String atomId, byte[] uuid);
	public void removeAtom(String atomId);
}
