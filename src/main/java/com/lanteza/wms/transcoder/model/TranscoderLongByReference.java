package com.lanteza.wms.transcoder.model;

/**
 * A long that the native transcoder fills in.
 */
public class TranscoderLongByReference
{
	public long value = 0;
}
