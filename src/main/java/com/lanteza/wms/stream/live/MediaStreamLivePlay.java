package com.lanteza.wms.stream.live;

/**
 * Play class of live streams: plays the published stream of the same name through a LivePlayer.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
}
