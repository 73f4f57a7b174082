package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;
import org.apache.log4j.Level;

public class DvrDebugUtils
{
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder)
	{
		if (holder == null)
			return;
		logger.log(level, prefix + holder);
		// A group logs each child on its own line, indented two spaces under the group line.
		if (holder.isGroup() && holder.getHolders() != null)
		{
			for (DvrPacketHolder child : holder.getHolders())
				logger.log(level, prefix + "  " + child);
		}
	}

	public static void logChunk(WMSLogger logger, Level level, String header, int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{
		// Summary line first, then each track's holder; null holders print nothing.
		logger.log(level, header + " video[duration:" + videoDuration + "] audio[duration:" + audioDuration + "] data[duration:" + dataDuration + "]");
		logPacketHolder(logger, level, header + " video: ", videoHolder);
		logPacketHolder(logger, level, header + " audio: ", audioHolder);
		logPacketHolder(logger, level, header + " data: ", dataHolder);
	}
}
