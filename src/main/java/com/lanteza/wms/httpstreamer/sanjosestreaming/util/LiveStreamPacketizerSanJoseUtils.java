package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.Map;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * The fragment number at the end of a fragment name such as Seg1-Frag12 (the part before any extension).
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		String name = filename;
		// Only the last dot counts, so Seg1-Frag12.f4f becomes Seg1-Frag12.
		int dot = name.lastIndexOf('.');
		if (dot >= 0)
			name = name.substring(0, dot);
		int start = name.length();
		while(start > 0 && Character.isDigit(name.charAt(start - 1)))
			start--;
		// A name with no trailing digits gives -1.
		if (start == name.length())
			return -1;
		try
		{
			// Digits too many for an int also give -1.
			return Integer.parseInt(name.substring(start));
		}
		catch(NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * Reads the key file [streamKeyPath]/[streamName].key: a line sanjosestreaming-url: [key URL]
	 * and a line sanjosestreaming-key: [32 hex digits].
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String rootStreamName)
	{
		// rootStreamName goes into the path as it is.
		File keyFile = new File(appInstance.getStreamKeyPath() + "/" + rootStreamName + ".key");
		if (!keyFile.exists())
			return null;
		Map<String, String> encLines = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
		String encUrl = encLines.get("sanjosestreaming-url");
		String encKey = encLines.get("sanjosestreaming-key");
		// A missing file or either missing line gives null.
		if (encUrl == null || encKey == null)
			return null;
		// Only the length is checked here. A key of any other length is logged and refused.
		if (encKey.length() != 32)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJoseUtils.class).warn("LiveStreamPacketizerSanJoseUtils.getEncInfo: key must be 32 hex digits: " + keyFile);
			return null;
		}
		return new SanJoseEncInfo(encKey, BufferUtils.decodeHexString(encKey), encUrl);
	}
}
