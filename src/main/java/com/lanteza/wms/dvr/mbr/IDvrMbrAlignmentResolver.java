package com.lanteza.wms.dvr.mbr;

/**
 * The simple resolver's updateAlignment just calls createAlignment again.
 */
public interface IDvrMbrAlignmentResolver
{
	public void updateAlignment();
	public void createAlignment();
}
