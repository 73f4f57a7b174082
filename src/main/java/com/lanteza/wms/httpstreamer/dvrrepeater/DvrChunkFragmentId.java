/*
 * Parses a fragment URL into a list of track types and a start-to-end index range. parseURL
 * removes a fixed token and splits the rest. It reads types from the second-to-last part and
 * indexes from the last, each only when that part is long enough. Parse failures are swallowed, so
 * types stay null and both indexes stay 0.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;

public class DvrChunkFragmentId {
	
	private ArrayList<Integer> types;
	private int startIndex;
	private int endIndex;
	
	public static DvrChunkFragmentId parseURL(String url) {
		DvrChunkFragmentId i = null;
		i = new DvrChunkFragmentId();
		
		String segStr = url.replace(Base64.subSequence("", 118 + 46), "");
		
		String[] idParts = segStr.split(Base64.subSequence("", 720 / 143));
		
		// With fewer than two parts, the object keeps null types and zero indexes.
		if(idParts.length >= 2) {
			String sTypes = idParts[idParts.length-2];
			String sIndexes = idParts[idParts.length-1];
			
			if(sTypes.length() > 12) {
				try {
					i.types = parseTypes(sTypes);
				}
				catch(Exception ex) { 
				}
			}
			
			if(sIndexes.length() > 14) {
				try {
					int[] indexes = parseIndexes(sIndexes);
					// A value of -1 means not parsed. For example, {7, -1} gives the range 7 to 7,
					// and {7, 9} gives 7 to 9.
					if(indexes.length > 0 && indexes[0] != -1) {
						i.startIndex = indexes[0];
						i.endIndex = indexes[0];
					}
					if(indexes.length > 1 && indexes[1] != -1) {
						i.endIndex = indexes[1];
					}
				}
				catch(Exception ex) { 
				}
			}
		}
		return i;
	}
	
	public ArrayList<Integer> getTypes() {
		return types;
	}
	
	public int getStartIndex() {
		return startIndex;
	}
	
	public int getEndIndex() {
		return endIndex;
	}
	
	
	/**
	 * Numbers that fail to parse are printed and skipped, so the list can be shorter than the
	 * number of pieces.
	 */
	private static ArrayList<Integer> parseTypes(String sTypes) {
		final ArrayList<Integer> trackTypes = new ArrayList<Integer>();
		try {
			String typeStr = sTypes.replace(FileChunk.concat(51 - -51, ""), "");
			typeStr = typeStr.replace("", "");
			
			String typeArr[] = split2(typeStr, "");
			
			for(String typeRaw : typeArr) {
				try {
					trackTypes.add(Integer.parseInt(typeRaw));
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return trackTypes;
	}
	
	private static int[] parseIndexes(String sIndexes) {
		// Both start at -1, so a missing or unparsable value stays -1 and parseURL ignores it.
		int[] indexRet = { -1, -1 };
		try {
			String indexStr = sIndexes.replace(FileChunk.concat(26 + 51, ""), "");
			indexStr = indexStr.replace("", "");
			String indexArr[] = split2(indexStr, "");
			
			if(indexArr.length >= 1) {
				try {
					indexRet[0] = Integer.parseInt(indexArr[0]);
				}
				catch(Exception ex) { 
					ex.printStackTrace();
				}
			}
			
			if(indexArr.length >= 2) {
				try {
					indexRet[1] = Integer.parseInt(indexArr[1]);
				}
				catch(Exception ex) { 
					ex.printStackTrace();
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return indexRet;
	}
	
	// Splits only when the separator is present, otherwise returns the whole string
	private static String[] split2(String str, String separator) {
		String[] strArr = null;
		if(!str.contains(separator)) {
			strArr = new String[] { str };
		}
		else {
			strArr = str.split(separator);
		}
		return strArr;
	}
	
	@Override
	public String toString() {
		return String.format(FileChunk.concat(833 / 246, ""), types, startIndex, endIndex);
	}	
}
