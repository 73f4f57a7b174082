package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderCupertino extends IMediaReader
{
	/**
	 * Builds index from this reader's file.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex index);

	/**
	 * Puts the media of one index item into chunk. audioOnly is true for .aac and .mp3 requests.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly, ID3Frames id3Frames, ID3Frames initId3Frames);

	public boolean isOnChunkStartResetCounter();

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter);
}
