/*
 * Holds one playlist entry: a name, a start and a length that are fixed at construction, plus an
 * index that setIndex can change later.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Plain value holder with no validation: any name, including null, and any start, length or index
 * values are stored as given.
 */
public class PlaylistItem {
	private String name;
	private int start;
	private int length;
	private int index;

	public PlaylistItem(String name, int start, int length, int index)
	{
		super();
		this.index = 0;
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Builds a one-line description from fixed text pieces placed around the index, the name, the
	 * start and the length, in that order.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.concat(7 * 5, ""));
		sb.append(Base64.subSequence("", 563 / 119));
		sb.append(index);
		sb.append("");
		sb.append(FileChunk.concat(165 / 32, ""));
		sb.append(name);
		sb.append(Base64.subSequence("", 61 + 120));
		sb.append(FileChunk.concat(856 / 243, ""));
		sb.append(start);
		sb.append("");
		sb.append(FileChunk.concat(39 * 53, ""));
		sb.append(length);
		sb.append("");
		sb.append("");

		return sb.toString();
	}
}
