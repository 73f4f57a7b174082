package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

/**
 * The DVR repeater block used for Smooth Streaming. It adds no fields.
 */
public class SmoothStreamingRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
