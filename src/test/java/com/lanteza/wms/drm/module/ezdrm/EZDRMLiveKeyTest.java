package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.stubs.drm.DrmKeyServerStub;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// a live Smooth Streaming stream asks the EZDRM module for its PlayReady key: the module asks the key server (the
// stand-in) for a key at its start and again when a stream has none; the key request's HTTP method is a hidden string
// (EZDRMUtils.keyRequest), so no key comes back, and the stream is handed a fake key with the fail licence URL, as the
// module's ifFailFakeKey setting asks
public class EZDRMLiveKeyTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void liveKeyFallsBackToFakeKey() throws Exception
	{
		DrmKeyServerStub keyServer = new DrmKeyServerStub(0);
		keyServer.start();
		try
		{
			ApplicationInstance appInstance = new TestVHost(tmp.getRoot()).newAppInstance("live");
			// the module's constructor holds the licence check (MediaStreamBase.sinfo), which refuses without a licence: the
			// module begins behind it, made without running its constructor and given the field values that constructor sets
			ModuleDRMEZDRM module = TestVHost.withoutConstructor(ModuleDRMEZDRM.class);
			module.lock = new Object();
			module.lastKeyRequestTimecode = -1;
			module.retryTimeout = 5000;
			// the settings: the key server is the stand-in, a fake key when no key comes
			module.serviceUrl = "http://127.0.0.1:" + keyServer.getPort() + "/";
			module.username = "user";
			module.password = "password";
			module.requestTimeout = 2000;
			module.ifFailFakeKey = true;
			module.failLicenseURL = "http://127.0.0.1:" + keyServer.getPort() + "/license";

			module.onAppStart(appInstance);
			assertNull(module.playReadyKeyInfo);
			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
			module.onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, "s", keyInfo);

			assertEquals(16, keyInfo.getKeyId().length);
			assertNotNull(keyInfo.getContentKey());
			assertEquals(16, keyInfo.getContentKey().length);
			assertEquals(module.failLicenseURL, keyInfo.getLicenseURL());
		}
		finally
		{
			keyServer.stop();
		}
	}
}
