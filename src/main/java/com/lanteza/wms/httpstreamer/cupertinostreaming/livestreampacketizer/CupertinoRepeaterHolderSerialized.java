package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

/**
 * Adds no fields or behaviour; it only gives Cupertino repeater holders a type of their own.
 */
public class CupertinoRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
