package com.lanteza.wms.mediareader.h264;

/**
 * Saved state of an H264Cursor: the sample and end flag of each track.
 */
public class H264CursorPosition
{
	/**
	 * The defaults mean no sample and every track at end.
	 */
	long videoSample = -1;
	long audioSample = -1;
	long dataSample = -1;
	boolean videoAtEnd = true;
	boolean audioAtEnd = true;
	boolean dataAtEnd = true;
}
