package com.lanteza.wms.stream;

/**
 * An index that a media reader built for a file, kept together with the checksum of the file it was built from.
 */
public interface IMediaIndexItem
{
	/**
	 * Public clone typed as the interface, so callers need no cast.
	 */
	public IMediaIndexItem clone();
}
