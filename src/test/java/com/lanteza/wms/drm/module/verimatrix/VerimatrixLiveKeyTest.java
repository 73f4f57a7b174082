package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.stubs.drm.DrmKeyServerStub;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// a live Cupertino stream asks the Verimatrix module for its chunk key: the module maps the stream to its key resource
// and asks the key server (the stand-in) for the resource's key; the request's URL and method are hidden strings
// (VerimatrixUtils.vermatrixKeyFileRequest), so no key comes back, and the stream is handed a fake key with the fail
// licence URL, as the module's ifFailFakeKey setting asks
public class VerimatrixLiveKeyTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void liveChunkKeyFallsBackToFakeKey() throws Exception
	{
		DrmKeyServerStub keyServer = new DrmKeyServerStub(0);
		keyServer.start();
		try
		{
			ApplicationInstance appInstance = new TestVHost(tmp.getRoot()).newAppInstance("live");
			// the module's constructor holds the licence check (MediaStreamBase.sinfo), which refuses without a licence: the
			// module begins behind it, made without running its constructor and given the field values that constructor sets
			ModuleDRMVerimatrix module = TestVHost.withoutConstructor(ModuleDRMVerimatrix.class);
			module.lock = new Object();
			module.preFetchCache = new VerimatrixPreFetchRunner();
			module.serverAvailable = true;
			module.defaultPositionCount = 1;
			module.liveChunkDurationTarget = 10000;
			module.vodChunkDurationTarget = 10000;
			module.cupertinoLiveStreamPacketizer = "";
			// the settings: the key server is the stand-in, no pinger, a fake key when no key comes
			module.serverIpAddress = "127.0.0.1";
			module.serverPort = keyServer.getPort();
			module.requestTimeout = 2000;
			module.pingTimeout = 2000;
			module.pingInterval = 0;
			module.ifFailFakeKey = true;
			module.failLicenseURL = "http://127.0.0.1:" + keyServer.getPort() + "/license";
			module.streamToResourceMapperPath = new File(tmp.getRoot(), "verimatrix.txt").getPath();

			module.onAppStart(appInstance);
			// the map file's lines are parsed on hidden delimiters (VerimatrixStreamToResourceMapper.loadMapFile): the stream's
			// entry is given as the map file would have given it
			VerimatrixStreamToResourceMapper mapper = (VerimatrixStreamToResourceMapper)module.streamToResourceMapper;
			VerimatrixStreamToResourceMapper.ResourceHolder holder = mapper.new ResourceHolder();
			holder.streamName = "s";
			holder.resourceId = 7;
			mapper.map.put("s", holder);

			LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			module.onHTTPCupertinoEncryptionKeyLiveChunk(packetizer, "s", encInfo, -1, 1);
			module.onHTTPCupertinoEncryptionKeyLiveChunk(packetizer, "s", encInfo, 1, 3);
			module.onAppStop(appInstance);

			assertNotNull(encInfo.getEncKeyBytes());
			assertEquals(ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH, encInfo.getEncKeyBytes().length);
			assertEquals(module.failLicenseURL, encInfo.getEncUrl());
			// the stream still waits for its real key
			ModuleDRMVerimatrix.VerimatrixSession session = (ModuleDRMVerimatrix.VerimatrixSession)packetizer.getProperties().get("");
			assertTrue(session.needsKey);
			assertFalse(session.keyServed);
		}
		finally
		{
			keyServer.stop();
		}
	}
}
