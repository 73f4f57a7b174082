/*
 * Extends IMediaReader with the two hooks that HTTPStreamerSanJoseIndexItem calls: indexFile when
 * the item is indexed, and fillChunk when getChunk builds the chunk for one index entry.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderSanJose extends IMediaReader
{
	public static final String MEDIAREADER_POSTFIX = "sanjose";

	public void indexFile(HTTPStreamerSanJoseIndexItem item);

	public void fillChunk(HTTPStreamerSanJoseIndexItem netStreamItem, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk);
}
