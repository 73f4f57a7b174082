/*
 * Holds one outgoing HTTP-style response: status code, protocol string, a lazily built header map
 * and a lazily built body stream, plus flags that tell RtmpResponseEncoder whether to write the
 * head, the body and a forced length. Three init paths each fill the header map only while it is
 * null, so whichever runs first fixes the default headers. The body stream comes from the named
 * virtual host when one exists, otherwise from a new 10240-byte local stream. Registered listeners
 * are called at write start and stop from a snapshot of the list.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayDynamicStreaming;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";

	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;

	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream bodyStream = null;
	private int responseCode = HTTP_STATUS_SUCCESS;
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vhostName = "";
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;
	private String protocolStr = Base64.subSequence("", 15 - 24);
	private boolean addCRLF = false;
	private long forcedContentLength = -1;
	private boolean sendHeader = true;

	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}

	/**
	 * Predicts the head size by adding string lengths and separators, e.g. the status line is
	 * protocol, space, code digits, space, reason and CRLF; it counts characters, so it matches
	 * bytes only for single-byte charsets.
	 */
	public int getHeaderSize()
	{
		int size = 0;

		// FIRST LINE
		size += protocolStr.length() + 1 + String.valueOf(responseCode).length() + 1 + HTTPUtils.statusCodeToStr(responseCode).length() + 2;

		// OTHER HEADERS
		if (headers != null)
		{
			// Entries with a null key add nothing, and a null value adds only the key part.
			for (String key : headers.keySet())
			{
				if (key == null)
					continue;

				size += (key.length() + 2);

				String value = headers.get(key);

				if (value == null)
					continue;
				size += (value.length() + 2);
			}
		}

		// CONTENT-LENGTH
		if (sendBody && bodyStream != null)
			size += FileChunk.concat(59 - -55, "").length() + String.valueOf(bodyStream.size()).length() + 2;

		// FINAL NEWLINE
		size += 4;

		return size;
	}

	public void addResponseListener(IResponseListener responseListener)
	{
		synchronized (responseListeners)
		{
			responseListeners.add(responseListener);
		}
	}

	public void removeResponseListener(IResponseListener responseListener)
	{
		synchronized (responseListeners)
		{
			responseListeners.remove(responseListener);
		}
	}

	/**
	 * Listeners are copied under the lock and called outside it, so a callback may add or remove
	 * listeners without changing the current pass or blocking on the list.
	 */
	public void notifyResponseStart()
	{
		Object responseListener[] = null;
		synchronized (responseListeners)
		{
			responseListener = responseListeners.toArray();
		}

		for (int i = 0; i < responseListener.length; i++)
			((IResponseListener) responseListener[i]).onResponseWriteStart(this);
	}

	public void notifyResponseStop()
	{
		Object[] responseListener = null;
		synchronized (responseListeners)
		{
			responseListener = responseListeners.toArray();
		}

		for (int i = 0; i < responseListener.length; i++)
			((IResponseListener) responseListener[i]).onResponseWriteStop(this);
	}

	/**
	 * Default headers are written only when no map exists yet, so they never overwrite values a
	 * caller already set.
	 */
	private final void ensureHeaders()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(FileChunk.concat(59 * 35, ""), "no-cache");
			headers.put(Base64.subSequence("", 759 / 186), "Keep-Alive");
			headers.put(FileChunk.concat(592 / 174, ""), "FlashCom/3.5.7");
			headers.put(FileChunk.concat(309 / 47, ""), "application/x-fcs");
		}
	}

	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(FileChunk.concat(750 / 207, ""), "no-cache");
			headers.put(Base64.subSequence("", -52 - 44), "Keep-Alive");
			headers.put(Base64.subSequence("", -48 - 19), "FlashCom/3.5.7");
			headers.put(Base64.subSequence("", 45 * 43), "text/html");
		}
	}

	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.subSequence("\f%34&6", 21 * 35), "FlashCom/3.5.7");
		}
	}

	/**
	 * Looks up the virtual host by vhostName on first use; later calls return the same stream
	 * until clearBody drops it.
	 */
	private final IFasterByteArrayOutputStream ensureBodyStream()
	{
		if (bodyStream == null)
		{
			VHost vHost = ((VHost) VHostSingleton.getInstance(vhostName));
			if (vHost == null)
				bodyStream = new FasterByteArrayOutputStream(10240);
			else
				bodyStream = vHost.getOutputStream();
		}
		return bodyStream;
	}

	public void setHeader(String key, String value)
	{
		ensureHeaders();
		headers.put(key, value);
	}

	public void removeHeader(String key)
	{
		ensureHeaders();
		headers.remove(key);
	}

	public Map<String, String> getHeaders()
	{
		ensureHeaders();
		return headers;
	}

	public void setContentType(String contentType)
	{
		ensureHeaders();
		headers.put(FileChunk.concat(47 - -23, ""), contentType);
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		responseCodeSet = true;
	}

	public int getResponseCode()
	{
		return this.responseCode;
	}

	/**
	 * A null array throws inside the try and is only printed, so nothing is appended.
	 */
	public void appendBody(byte[] body)
	{
		try
		{
			ensureBodyStream();
			bodyStream.write(body, 0, body.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public OutputStream getOutputStream()
	{
		return ensureBodyStream();
	}

	public void appendBody(String body)
	{
		try
		{
			ensureBodyStream();
			// getBytes uses the platform default charset, the same one the encoder uses for the
			// head.
			byte[] barr = body.getBytes();
			bodyStream.write(barr, 0, barr.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when nothing was appended, unlike getBodyList, so callers must check for null.
	 */
	public ByteBuffer getBody()
	{
		if (bodyStream == null)
			return null;
		return bodyStream.toByteBuffer();
	}
	
	public List<ByteBuffer> getBodyList()
	{
		// A fresh empty list is returned when there is no stream, so changes to it do not reach
		// the response.
		if (bodyStream == null)
			return new ArrayList<ByteBuffer>();
		return bodyStream.getBuffers();
	}
	
	public List<ByteBuffer> getBeforeBlocks()
	{
		// Only streams that implement the dynamic streaming interface have these blocks; every
		// other case gives null.
		if (bodyStream != null && bodyStream instanceof IFasterByteArrayDynamicStreaming)
			return ((IFasterByteArrayDynamicStreaming)bodyStream).getBeforeBlocks();
		return null;
	}

	public List<ByteBuffer> getAfterBlocks()
	{
		if (bodyStream != null && bodyStream instanceof IFasterByteArrayDynamicStreaming)
			return ((IFasterByteArrayDynamicStreaming)bodyStream).getAfterBlocks();
		return null;
	}
	
	/**
	 * After this the next append or getOutputStream call creates a stream again through
	 * ensureBodyStream.
	 */
	public void clearBody()
	{
		if (bodyStream != null)
			bodyStream.reset();
		bodyStream = null;
	}

	public int getBodyLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getContentLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}

	/**
	 * Valid once a body stream exists or a code was set explicitly, even if that code equals the
	 * default 200.
	 */
	public boolean isResponseValid()
	{
		return bodyStream != null || responseCodeSet;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	/**
	 * On a mismatch it logs both lengths as an error and then the body bytes at info level.
	 */
	public void checkContentLength()
	{
		if (getContentLength() != getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(Base64.subSequence("", 42 - 8) + getContentLength() + ":" + getBodyLength());
			if (bodyStream != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(Base64.subSequence("", 1032 / 198) + DebugUtils.formatBytes(bodyStream.toByteArray()));
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10()
	{
		// A null protocol string counts as not HTTP/1.0.
		return protocolStr == null ? false : protocolStr.equals(Base64.subSequence("", 1705 / 246));
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	/**
	 * A negative value, as initially, means no forced length; outputHeader then uses the body
	 * length.
	 */
	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	/**
	 * When false, outputHeader writes nothing and encode sends only the body buffers.
	 */
	public boolean isSendHeader()
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}
}
