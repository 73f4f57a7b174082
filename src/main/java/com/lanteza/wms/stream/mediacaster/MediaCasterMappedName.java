package com.lanteza.wms.stream.mediacaster;

/**
 * The play arguments of a stream once its name has been mapped to a media caster stream name.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = -1;
	public int playTransition = 0;
}
