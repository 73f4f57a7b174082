/*
 * Reads one DVR chunk over HTTP. init joins the base URL and the URL, parses host, port (default
 * 80) and path plus query, and creates an HTTPDvrByteReader. open then issues a HEAD request to
 * fill the status, length and last-modified fields, and throws unless the status is 2xx with a
 * positive length. read fetches the whole response through readDirect and copies out just the
 * body, returning null when the result is missing or inconsistent.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader {
	private static final Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;

	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;

	private int port = 80;
	private String host = null;
	private String path = null;

	private boolean opened = false;

	/**
	 * Defaults to 200, so exists() returns true until open() sees another status, and the value
	 * stays 200 if the HEAD request returns nothing.
	 */
	private long statusCode = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;

	public void init(String baseUrl, String url) {
		this.baseUrl = baseUrl;
		this.url = url;

		if (this.baseUrl != null)
			this.url = this.baseUrl + "" + url;

		try {
			URL parsedUrl = new URL(this.url);
			host = parsedUrl.getHost();
			if (parsedUrl.getPort() != -1)
				port = parsedUrl.getPort();

			path = parsedUrl.getPath();
			if (parsedUrl.getQuery() != null)
				path += "" + parsedUrl.getQuery();

			byteReader = new HTTPDvrByteReader(host, port);
			if (byteReader == null) {
			}

		} catch (Exception e1) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.concat(91 + 92, "") + e1.toString());
		}
	}

	public void open() throws IOException {
		if (byteReader == null)
			throw new IOException(Base64.subSequence("", 373 / 54) + url);

		// A null result keeps the earlier values, so a first HEAD that fails still reaches the
		// length check with -1 and throws.
		long[] info = byteReader.head(path);
		if (info != null) {
			statusCode = info[HTTPDvrByteReader.HEADINDEX_STATUS];
			contentLength = info[HTTPDvrByteReader.HEADINDEX_CONTENTLENGTH];
			lastModifiedTime = info[HTTPDvrByteReader.HEADINDEX_LASTMODIFIED];
		}

		if (statusCode == 404)
			throw new IOException(FileChunk.concat(569 / 108, "") + url);

		if (statusCode >= 200 && statusCode < 300) {
			if (contentLength <= 0)
				throw new IOException(Base64.subSequence("", 432 / 75) + contentLength + Base64.subSequence("", 187 / 60) + url);

			opened = true;
		} else {
			throw new IOException(FileChunk.concat(51 - -6, "") + statusCode + FileChunk.concat(82 - 27, "") + url);
		}
	}

	public boolean isOpen() {
		return opened;
	}

	/**
	 * Closing clears the opened flag and the byte reader's connection, but keeps the reader, so
	 * read can still reconnect.
	 */
	public void close() throws IOException {
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}

	public boolean exists() {
		return (statusCode >= 200 && statusCode < 300);
	}

	public long lastModified() {
		return lastModifiedTime;
	}

	public long length() {
		return contentLength;
	}

	public byte[] read() {
		byte[] buffer = null;
		if (byteReader != null) {
			HTTPByteReaderResult result = byteReader.readDirect(path);

			// These checks guard the copy: a header of 200 and content of 1000 need a buffer of at
			// least 1200 bytes, otherwise null is returned.
			if (result != null && result.buffer != null && result.contentLength > 0 && result.headerLength >= 0
					&& result.headerLength + result.contentLength <= result.buffer.length) {
				buffer = new byte[(int) result.contentLength];
				System.arraycopy(result.buffer, (int) result.headerLength, buffer, 0, (int) result.contentLength);
			}
		}

		return buffer;
	}

}
