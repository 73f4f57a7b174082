package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

/**
 * Packet handler of WebM live streaming. Nothing in this program starts WebM live streaming; the
 * class stands as the log category that WebMUtils writes its header messages under.
 */
public class WebMStreamingPacketHandler
{
}
