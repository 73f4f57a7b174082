package com.lanteza.wms.stream;

/**
 * A reader's position in a media file, to return to after a seek.
 */
public interface IMediaReaderStreamPosition
{
	/**
	 * A position may not be valid; check before passing it to setStreamPosition.
	 */
	public boolean isValid();
}
