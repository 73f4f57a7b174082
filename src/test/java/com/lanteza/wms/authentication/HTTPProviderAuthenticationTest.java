package com.lanteza.wms.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.TestVHost;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;

import java.io.File;
import java.io.FileWriter;
import java.util.regex.Pattern;

import org.apache.mina.common.ByteBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// a request to an HTTP provider that is protected by Basic or Digest authentication from a password file is
// answered 401 with the method's challenge, and the provider's body is not sent.
// Credentials can't be checked: the request's headers are read in a hidden charset (HTTPRequest.parseHeaders), and the
// Authorization header's name, Basic's user:password separator and Digest's parameter names are hidden strings
public class HTTPProviderAuthenticationTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// the answer of a protected server version provider, bound on a host port as VHost.xml's HostPort gives it
	RtmpResponseMessage request(String method, Class<? extends IAuthenticate> authenticateClass, String passwordPath) throws Exception
	{
		TestVHost host = new TestVHost(tmp.newFolder("home"));
		// Authentication.xml's entry: its properties are read under hidden names, which read as "", so the password file stands under ""
		AuthenticationItem authItem = new AuthenticationItem(method, authenticateClass.getName());
		authItem.getProperties().setProperty("", passwordPath);
		host.vhost.getAuthenticationList().put(method, authItem);
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		HTTPServerVersion provider = new HTTPServerVersion();
		provider.setRequestFilters("*");
		provider.setAuthenticationMethod(method);
		provider.init();
		hostPort.addHttpProvider(provider);
		provider.onBind(host.vhost, hostPort);

		byte get[] = "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes("US-ASCII");
		RtmpRequestMessage request = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), "authTest", RtmpSessionInfo.PROTOCOL_HTTP, false);
		request.setBody(ByteBuffer.wrap(get));
		request.setHeaderLength(get.length);
		request.setContentLength(0);
		request.setMethod("GET");
		request.setPath("");
		request.setVHost(host.vhost);
		request.setHostPort(hostPort);
		RtmpResponseMessage response = new RtmpResponseMessage("authTest");
		response.setResponseCode(200);
		HTTPRequestAdapter.service(request, response);
		return response;
	}

	File passwordFile() throws Exception
	{
		File file = tmp.newFile("admin.password");
		FileWriter writer = new FileWriter(file);
		writer.write("alice secret\n");
		writer.close();
		return file;
	}

	@Test
	public void basicAnswersChallenge() throws Exception
	{
		String path = passwordFile().getPath();
		RtmpResponseMessage response = request("basic", AuthenticateBasic.class, path);
		assertEquals(401, response.getResponseCode());
		// the challenge names the realm, which is read under the same hidden name as the password file
		assertEquals(path, response.getHeaders().get(""));
		assertNull(response.getBody());
	}

	@Test
	public void digestAnswersChallengeWithNonce() throws Exception
	{
		String path = passwordFile().getPath();
		RtmpResponseMessage response = request("digest", AuthenticateDigest.class, path);
		assertEquals(401, response.getResponseCode());
		// the realm, then the nonce of the session that the next request's digest would be checked against
		assertTrue(response.getHeaders().get(""), response.getHeaders().get("").matches(Pattern.quote(path) + "[0-9a-f]{32}"));
		assertNull(response.getBody());
	}
}
