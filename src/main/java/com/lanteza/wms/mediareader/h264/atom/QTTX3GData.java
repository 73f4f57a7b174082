package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the values of a tx3g text sample description as plain public fields; none are checked or
 * range-limited here.
 */
public class QTTX3GData
{
	/*
	 * TX3G Stuff
	 */

	// indices into textBox

	public static final int BOX_TOP = 0;
	/**
	 * These are positions in textBox, not coordinates; textBox is created with exactly these four
	 * slots.
	 */
	public static final int BOX_LEFT = 1;
	public static final int BOX_BOTTOM = 2;
	public static final int BOX_RIGHT = 3;

	public int reserved1 = 0;
	public int reserved2 = 0;

	/*
	 * Tx3g Specific Data.
	 */

	// 16 bit data reference key

	public int dataRefIndex = 0;

	// 3 byte display flags (text flow direction, automatic scroll, pop-in, roll out, anti-alias text, key text layer)

	public int displayFlags = 0;

	// Horizontal Justification (1=left justified, 0=centered-justified, -1 right-justified)

	public int justificationHoriz = 0;

	// Vertical Justification (1=top justified, 0=centered-justified, -1 bottom-justified)

	public int justificationVert = 0;

	// 4 byte background color

	public long backgroundColor = 0L;

	// four 16 bit values that define the bounding box

	public int[] textBox = new int[4];

	public int startChar = 0;
	public int endChar = 0;

	// default font ID

	public int fontId = 0;

	// 1 byte face-style flags (bold, italic, underline, outline, shadow, extend, condense)

	public int faceStyleFlags = 0;

	// 1 byte font-size

	public int fontSize = 0;
	
	// Text Color

	public long textColor = 0L;
	
	
	/**
	 * Fonts by Integer key; a new instance starts with an empty map, not null.
	 */
	public Map<Integer, QTTX3GFont> fonts = new HashMap<Integer, QTTX3GFont>();	
	
}
