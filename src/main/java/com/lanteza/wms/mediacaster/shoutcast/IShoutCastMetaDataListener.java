package com.lanteza.wms.mediacaster.shoutcast;

/**
 * A ShoutCast source whose header and stream metadata IShoutCastMetaDataNotify listeners can follow.
 */
public interface IShoutCastMetaDataListener
{
}
