package com.lanteza.wms.mediacaster.wowza;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.vhost.VHost;

import org.junit.Test;

// the live repeater's receiver as its reconnector thread runs
public class LiveMediaStreamReceiverTest
{
	@Test
	public void aReconnectorThatFailsLetsTheNextReconnectStart() throws Exception
	{
		LiveMediaStreamReceiver receiver = new LiveMediaStreamReceiver();
		TestVHost.setField(receiver, MediaCaster.class, "appInstance", new Application("live", new VHost("test")).getAppInstance("_definst_"));
		// a reconnector started, then a disconnect cleared the URL list before it ran
		receiver.isReconnectorRunning = true;
		receiver.new Reconnector(receiver).run();
		assertFalse(receiver.isReconnectorRunning());
	}
}
