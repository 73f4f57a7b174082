package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanteza.stubs.drm.DrmKeyServerStub;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

import java.util.HashMap;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// a live Smooth Streaming stream asks the BuyDRM module for its PlayReady key: the module maps the stream to its key
// ids and looks them up in its key cache, which would ask the key server (the stand-in); the ids' alias format and the
// media id's variable marker are hidden strings (BuyDRMKeyCache.parseAlias, lookupKey), so the media id is refused
// before any request, and the stream is handed a fake key with the fail licence URL, as ifFailFakeKey asks
public class BuyDRMLiveKeyTest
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
			ModuleDRMBuyDRM module = TestVHost.withoutConstructor(ModuleDRMBuyDRM.class);
			TestVHost.setField(module, ModuleDRMBuyDRM.class, "lock", new Object());
			TestVHost.setField(module, ModuleDRMBuyDRM.class, "envMap", new HashMap<String, String>());
			TestVHost.setField(module, ModuleDRMBuyDRM.class, "actionNotifiers", new HashSet<IBuyDRMStreamActionNotify>());
			module.setServerKey("");
			module.setPathDelimiter("");
			module.setNameDelimiter("");
			module.setWorkInterval(250);
			module.setCacheTimeout(60 * 30 * 1000);
			// the settings: the key server is the stand-in, a fake key when no key comes, and the stream's key ids as a
			// name-to-key-info plug-in gives them
			module.setServiceUrl("http://127.0.0.1:" + keyServer.getPort() + "/");
			module.setUserKey("user");
			module.setRequestTimeout(2000);
			module.setIfFailFakeKey(true);
			module.setFailLicenseURL("http://127.0.0.1:" + keyServer.getPort() + "/license");
			module.setStreamNameToKeyInfo(new IBuyDRMStreamNameToKeyInfo()
			{
				public void init(IApplicationInstance appInstance)
				{
				}

				public BuyDRMKeyInfo streamNameToKeyInfo(String entryName, IApplicationInstance appInstance, String streamName, HTTPStreamerSessionSmoothStreamer httpSession)
				{
					return new BuyDRMKeyInfo("kid-" + streamName, "cid-" + streamName, "mid-" + streamName);
				}
			});

			module.onAppStart(appInstance);
			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
			module.onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, "s", keyInfo);
			module.onAppStop(appInstance);

			assertEquals(16, keyInfo.getKeyId().length);
			assertNotNull(keyInfo.getContentKey());
			assertEquals(16, keyInfo.getContentKey().length);
			assertEquals(module.getFailLicenseURL(), keyInfo.getLicenseURL());
		}
		finally
		{
			keyServer.stop();
		}
	}
}
