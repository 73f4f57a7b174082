/*
 * Stand-in for the BuyDRM, EZDRM and Verimatrix key servers (outside services that can't be had).
 * A small HTTP server on this machine that answers each key request with a key it generates:
 * the same request path and query (stream, resource or key id) always get the same key.
 * GET requests (Verimatrix key files, pings) get the raw 16 key bytes and a Location header;
 * POST requests (BuyDRM and EZDRM key requests) get an XML document with the key id and the key.
 * Point the modules' server settings at http://127.0.0.1:<port>/.
 */
package com.lanteza.stubs.drm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DrmKeyServerStub
{
	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, byte[]> keys = new HashMap<String, byte[]>();

	public DrmKeyServerStub(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/**
	 * Returns the key of a request id, generating it on first use.
	 */
	public synchronized byte[] getKey(String requestId)
	{
		byte[] key = keys.get(requestId);
		if (key == null)
		{
			key = new byte[16];
			random.nextBytes(key);
			keys.put(requestId, key);
		}
		return key;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		InputStream in = exchange.getRequestBody();
		while (in.read() >= 0)
			;
		String requestId = exchange.getRequestURI().toString();
		byte[] key = getKey(requestId);
		byte[] body;
		if ("POST".equalsIgnoreCase(exchange.getRequestMethod()))
		{
			String keyId = UUID.nameUUIDFromBytes(requestId.getBytes("UTF-8")).toString();
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<KeyResponse><KeyID>" + keyId + "</KeyID><ContentKey>"
					+ Base64.getEncoder().encodeToString(key) + "</ContentKey><LicenseURL>http://127.0.0.1:" + getPort() + "/license</LicenseURL></KeyResponse>";
			body = xml.getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		}
		else
		{
			body = key;
			exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
			exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + getPort() + "/key");
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException
	{
		DrmKeyServerStub stub = new DrmKeyServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		stub.start();
		System.out.println("DrmKeyServerStub listening on 127.0.0.1:" + stub.getPort());
	}
}
