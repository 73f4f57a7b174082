package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test;
import com.lanteza.wms.request.RTMPConnectTest;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

import org.apache.mina.common.ByteBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// a player calls a module's method over RTMP; the module's result comes back to it
public class ModuleCallTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class EchoModule extends ModuleBase
	{
		public void echo(IClient client, RequestFunction function, AMFDataList params)
		{
			sendResult(client, params, "echo:" + params.getString(PARAM1));
		}
	}

	@Test
	public void callReachesModuleAndResultComesBack() throws Exception
	{
		final ModuleFunctions modFunctions = new ModuleFunctions();
		EchoModule module = new EchoModule();
		modFunctions.add("echo", new ModuleFunction(EchoModule.class, EchoModule.class.getMethod("echo", IClient.class, RequestFunction.class, AMFDataList.class), "echo", module));
		IApplicationInstance appInstance = (IApplicationInstance) Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class[] {IApplicationInstance.class},
				(proxy, method, args) -> method.getName().equals("getModFunctions") ? modFunctions : null);

		IVHost vhost = RTMPConnectTest.vhost();
		Client client = new Client(vhost, 1);
		client.setAppInstance(appInstance);
		client.setIsConnected(true);

		AMFDataList call = new AMFDataList();
		call.add("echo");
		call.add(2.0);
		call.add(new AMFDataItem());
		String argument = "a module argument long enough to spread the call over two RTMP chunks of 128 bytes; a module argument long enough to spread the call";
		call.add(argument);
		byte request[] = RTMPConnectTest.chunk(20, call.serialize());
		assertTrue(request.length > 140);
		ClientWorker.processNextReq(vhost, client, ByteBuffer.wrap(request), 0, request.length);

		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		client.getRespFunctions().output(answer, client.getSendChunkSize());
		AMFDataList result = RTMPConnectTest.readMessages(vhost, answer.toByteArray(), client.getSendChunkSize(), 20).get(0).getMessage();
		assertEquals(2.0, result.getDouble(1), 0);
		assertEquals("echo:" + argument, result.getString(3));
	}

	// getStreamLength given a mixed array of names answers each name's duration in the array's order
	@Test
	public void streamLengthOfEachNameInAnArray() throws Exception
	{
		TestVHost host = new TestVHost(tmp.newFolder("home"));
		// a name's extension is read under hidden literals, so the reader is looked up by the empty extension
		MediaReaderItem item = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		item.setFileExtension("mp3");
		host.mediaReaders.getMediaReaderDefs().put("", item);
		ApplicationInstance appInstance = host.newAppInstance("vod");
		MediaReaderMP3Test.giveReaderClass(appInstance);
		for (String name : new String[] {"s", "t"})
			try (FileOutputStream file = new FileOutputStream(new File(appInstance.getStreamStoragePath(), name + ".mp3")))
			{
				file.write(MediaReaderMP3Test.mp3(name.equals("s") ? 10 : 20));
			}
		Client client = new Client(host.vhost, 1);
		client.setAppInstance(appInstance);

		AMFDataMixedArray names = new AMFDataMixedArray();
		names.put("0", "t");
		names.put("1", "s");
		AMFDataList call = new AMFDataList();
		call.add("getStreamLength");
		call.add(2.0);
		call.add(new AMFDataItem());
		call.add(names);
		ModuleCore.getStreamLength(client, null, call);

		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		client.getRespFunctions().output(answer, client.getSendChunkSize());
		AMFDataList result = RTMPConnectTest.readMessages(host.vhost, answer.toByteArray(), client.getSendChunkSize(), 20).get(0).getMessage();
		AMFDataArray durations = (AMFDataArray) result.get(3);
		assertEquals(0.522, ((AMFDataItem) durations.get(0)).doubleValue(), 0);
		assertEquals(0.261, ((AMFDataItem) durations.get(1)).doubleValue(), 0);
	}
}
