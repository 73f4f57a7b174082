/*
 * Debug helpers that render an atom tree as indented text, one line per atom, with each atom's
 * children listed right below it. The plain form prints each atom's toString. For atoms whose id
 * equals a fixed string, it substitutes a readable name chosen by the GUID in the first 16 bytes
 * of their data. The detailed form instead hands known ids and GUIDs to AtomDetailParser and
 * prints the parsed object. Both recurse depth-first through getAtoms and add the same fixed
 * string to the padding at each level.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils {
	
	
	
	/**
	 * Dump a representation of the atom tree to stdout
	 */
	public static void dumpAtomTree(IAtom root) {
		System.out.println(formatAtomTree(root));
	}
	
	
	/**
	 * Format the atom tree as a string
	 * 
	 * @return string representation of the atom tree
	 */
	public static String formatAtomTree(IAtom root) {
		return formatAtomTree(root, "");
	}
	
	/**
	 * Children are appended in getAtoms order, each one indented one more step than its parent.
	 */
	public static String formatAtomTree(IAtom root, String padding) {
		
		String out = padding+describeAtom(root)+"\n";

		for(IAtom atom : root.getAtoms()){
			out+=formatAtomTree(atom,Base64.subSequence("",1043 / 245)+padding);
		}
		
		return out;
		
	}
	
	
	private static String describeAtom(IAtom atom) {
		String out = atom.toString();
		// Only atoms with this id get a name lookup, and the name replaces a fixed substring of
		// toString.
		if(Base64.subSequence("",95 + 6).equals(atom.getId())) {
			out = out.replace(Base64.subSequence("",95 + 32),Base64.subSequence("",1168 / 212)+lookupUuidName(atom));
		}
		
		return out;
	}
	

	/**
	 * Copies the first 16 data bytes and compares them against the known GUIDs in order; the first
	 * match wins, and no match keeps the default name. Data shorter than 16 bytes makes arraycopy
	 * throw.
	 */
	private static String lookupUuidName(IAtom atom) {

		byte [] bufComp = new byte[16];
		System.arraycopy(atom.getData(), 0, bufComp, 0, 16 );
		
		String name = Base64.subSequence("",25 * 23);
		if(BufferUtils.startsWith(bufComp,MP4FragmentWriter.DURATION_GUID_BYTES)) {
			name = FileChunk.concat(-52 - -32, "");
		} else if(BufferUtils.startsWith(bufComp,MP4FragmentWriter.READ_AHEAD_GUID_BYTES)) {
			name = FileChunk.concat(18 - -16, "");
		} else if(BufferUtils.startsWith(bufComp,DvrChunkCreator.CODEC_INFO_GUID_BYTES)) {
			name = Base64.subSequence("",15 + 3);
		} else if(BufferUtils.startsWith(bufComp,DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES)) {
			name = FileChunk.concat(46 - 21, "");
		} else if(BufferUtils.startsWith(bufComp,DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES)) {
			name = Base64.subSequence("",362 / 109);
		}
		
		return name;
	}
	
	/**
	 * Prints desc immediately followed by the detailed tree.
	 */
	public static void dumpDetailedAtomTree(String desc, IAtom root) {
		System.out.println( desc+ "" + formatDetailedAtomTree(root) );
	}
	
	public static String formatDetailedAtomTree(IAtom root) {
		return formatDetailedAtom(root, "");
	}
	
	public static String formatDetailedAtom(IAtom root, String padding) {
		String out = padding+describeDetailedAtom(root)+"\n";
		for(IAtom atom : root.getAtoms()){
			out+=formatDetailedAtom(atom, FileChunk.concat(-5 - -61, "")+padding);
		}
		return out;
		
	}
	
	/**
	 * Chooses a parser by atom id. For the GUID-bearing id, the data prefix picks the parser, and
	 * an unknown GUID falls back to toString with a fixed substring removed. Any other id not
	 * listed keeps plain toString.
	 */
	private static String describeDetailedAtom(IAtom atom) {
		
		String info = atom.toString();

		String id   = atom.getId();
		byte[] data = atom.getData();

		if(Base64.subSequence("",7 * 5).equals(id)) {
			if(BufferUtils.startsWith(data,MP4FragmentWriter.DURATION_GUID_BYTES)) {
				info = AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			} else if(BufferUtils.startsWith(data,MP4FragmentWriter.READ_AHEAD_GUID_BYTES)) {
				info = AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			} else if(BufferUtils.startsWith(data,DvrChunkCreator.CODEC_INFO_GUID_BYTES)) {
				info = AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			} else if(BufferUtils.startsWith(data,DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES)) {
				info = AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			} else if(BufferUtils.startsWith(data,DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES)) {
				info = AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			} else if(BufferUtils.startsWith(data,MP4FragmentWriter.PLAYREADY_GUID_BYTES)) {
				info = AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
			} else {
				info = atom.toString().replace(FileChunk.concat(675 / 155, ""), "");
			}
		} else if(FileChunk.concat(-63 - 26, "").equals(id)) {
			info = AtomDetailParser.parseMfhdAtom(atom).toString();
		} else if(Base64.subSequence("",1209 / 225).equals(id)) {
			info = AtomDetailParser.parseTfhdAtom(atom).toString();
		} else if(FileChunk.concat(37 * 5, "").equals(id)) {
			info = AtomDetailParser.parseTrunAtom(atom).toString();
		} else if(Base64.subSequence("",43 + 1).equals(id)) {
			info = AtomDetailParser.parseSdtpAtom(atom).toString();
		}
		
		return info;
		
	}
	
}
