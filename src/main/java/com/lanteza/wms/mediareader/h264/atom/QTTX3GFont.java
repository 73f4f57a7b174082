/*
 * Holds one text-track font entry: a numeric id and its name.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class QTTX3GFont
{
	public int fontId = 0;
	public String fontName = "";
	
}
