package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	public enum DvrTimeScale
	{
		/**
		 * DvrTimeMap reads dvrTime for any scale but PACKET_TIME and UTC_TIME.
		 */
		PACKET_TIME, DVR_TIME, UTC_TIME
	}
}
