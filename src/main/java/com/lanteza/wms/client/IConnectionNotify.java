package com.lanteza.wms.client;

import java.util.Date;

/**
 * Told when a counter accepts, rejects or ends a connection; each event carries its time both as a
 * Date and as a long.
 */
public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date date, long time);

	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int rejected, Date date, long time);

	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean rejected, Date date, long time);
}
