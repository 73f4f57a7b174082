/*
 * Session type for DVR chunk streaming. The constructor sets its connection type, session protocol
 * code and a 20-second timeout, and updateLoggingValues adds one global log value on top of the
 * base class's values.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
    private static final Class<HTTPStreamerSessionDvrChunk> holderClass = HTTPStreamerSessionDvrChunk.class;

	public HTTPStreamerSessionDvrChunk()
	{
		super();
		connectionHolder.setConnectionType(7);
		setSessionProtocol(5);
		// set the timeout to 20 sec
        setSessionTimeout(20000);
	}
	
	@Override
	public void shutdown()
	{
		super.shutdown();
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Runs after super.updateLoggingValues, so this entry is set last.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(-34 + 91, ""), "");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
}
