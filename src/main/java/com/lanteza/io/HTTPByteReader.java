/*
 * Fetches byte ranges and header metadata from an HTTP server over one raw socket that stays open
 * across calls. The socket dials either the server itself or a configured proxy. head and
 * readDirect (readDirect is reached through read) each write request text into the shared msgBuf,
 * then try up to maxRetries times: they reconnect if the socket is closed and call sendRequest,
 * which sends the bytes and reads the reply while parseHeader fills a SendResult. A failed or
 * cut-off read closes the socket, so the next try reconnects. After each call a use counter rises,
 * and the socket is closed once the counter reaches maxUsesBeforeReconnect.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader {
	private static final Class<HTTPByteReader> logClass = HTTPByteReader.class;
	/**
	 * MAXHEADERSIZE is the room reserved for the reply header in a new receive buffer, and
	 * BUFFERINCSIZE is the step by which a full buffer grows; both are in bytes.
	 */
	public static final int MAXHEADERSIZE = 4096;
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Used as the default for both the read timeout and the connect timeout, in milliseconds.
	 */
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;

	public static final String CRLF = "\r\n";

	/**
	 * These are the slots of the array returned by head, whose length is HEADINDEX_SIZE (3).
	 */
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;

	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;

	/**
	 * connect always dials proxyHost/proxyPort; host and port only appear inside the request text
	 * and in log context.
	 */
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected FastDateFormat dateFormat = null;
	protected Socket socket = null;
	/**
	 * Holds the request text, which getHeadCommand and getGetCommand rebuild on every call.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;

	/**
	 * When non-null, parseHeader appends each header line to this list, prefixed with debugPrefix;
	 * readDirect prints the list on failure and then clears it.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	protected boolean requestFullURL = false;

	protected String[] parseDateFormats = null;

	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;

	protected String userAgent = null;
	
	public HTTPByteReader(String host, int port) {
		this.host = host;
		this.port = port;

		// The proxy address defaults to the target, so the connection goes directly to the server
		// unless setProxyAddress is called.
		proxyHost = host;
		proxyPort = port;

		dateFormat = FastDateFormat.getInstance(Base64.subSequence("", -13 - -29), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		parseDateFormats = new String[1];
		// This single pattern is the only one tried by DateUtils.parseDate when parsing
		// lastModified.
		parseDateFormats[0] = Base64.subSequence("", 44 - -7);
	}

	public void setProxyAddress(String proxyHost, int proxyPort) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	public void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
		}

		// The socket is nulled even if close throws, so isOpen reports false and the next retry
		// reconnects.
		socket = null;
	}

	public void connect() {
		if (socket != null) {
			close();
		}

		try {
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
		} catch (Exception e) {
			// A failed connect leaves socket null; callers detect this through isOpen rather than
			// through an exception.
			close();
		}
	}

	protected void reconnect() {
		connect();
	}

	public boolean isOpen() {
		return (socket != null);
	}

	protected void parseHeader(SendResult result, byte[] buffer, int offset, int length, boolean parseOnly) {
		try {
			for (int i = 0; i < length; i++) {
				// This looks for the first CR LF CR LF sequence; i + 3 < length keeps all four
				// bytes inside the data read so far.
				if (buffer[i + offset] == 13 && (((i + 3) < length) && (buffer[i + offset] == '\r' && buffer[i + offset + 1] == '\n') && (buffer[i + offset + 2] == '\r' && buffer[i + offset + 3] == '\n'))) {

					List<String> headerLines = null;
					result.gotHeader = true;
					// headerLength includes the four terminator bytes, so the body starts there.
					// For example, a terminator found at i = 120 gives a headerLength of 124.
					result.headerLength = i + 4;

					String headerData = new String(buffer, offset, (int) result.headerLength);
					// Leading CR/LF characters are stripped so that the status line lands at index
					// 0 after the split.
					do {
						String endChar = headerData.substring(0, 1);
						if (endChar.equals("\n") || endChar.equals("\r")) {
							headerData = headerData.substring(1);
							if (headerData.length() == 0)
								break;
						} else
							break;
					} while (true);

					String headerLinesBuf[] = headerData.replace(Base64.subSequence("", 49 * 47), "\n").replace("\r", "\n").split("\n");

					for (int j = 0; j < headerLinesBuf.length; j++) {

						// Empty lines are skipped but still use up an index, so only the true
						// first line can be taken as the status.
						if (headerLinesBuf[j].length() == 0)
							continue;

						if (debugInfo != null) {
							headerLines = debugInfo;
							String debugMsg = debugPrefix + headerLinesBuf[j];
							headerLines.add(debugMsg);
						}

						if (j == HTTPByteReader.HEADINDEX_STATUS) {
							// The status is the second space-separated token, e.g. "HTTP/1.1 206
							// Partial" gives 206. If parsing fails, status keeps its default of
							// 500.
							String statusFields[] = headerLinesBuf[j].split(" ");

							if (statusFields.length > 1) {
								try {
									result.status = Integer.parseInt(statusFields[1]);
								} catch (Exception e) {
								}
							}

						} else {
							int off = headerLinesBuf[j].indexOf("");
							if (off >= 0) {
								String name = headerLinesBuf[j].substring(0, off).trim();
								String val = headerLinesBuf[j].substring(off + 1).trim();
								if (name.equalsIgnoreCase(FileChunk.concat(-31 - 38, ""))) {
									try {
										// If this value is unparsable, contentLength stays 0,
										// which makes readDirect's length check fail and retry.
										result.contentLength = Long.parseLong(val);
									} catch (Exception e) {
									}
									;
								} else if (name.equalsIgnoreCase(Base64.subSequence("", 99 + 55))) {
									try {
										// If this fails to parse, lastModified stays null, and
										// head reports it as 0.
										result.lastModified = DateUtils.parseDate(val, parseDateFormats);
									} catch (Exception e) {
									}
									;
								} else if (name.equalsIgnoreCase(FileChunk.concat(45 * 33, ""))) {
									// An optional prefix is stripped, the value is cut at one
									// separator and split at another into start and stop.
									// contentRangeFound is set only if both numbers parse.
									val = val.trim();
									if (val.startsWith(Base64.subSequence("", 46 + 101)))
										val = val.substring(FileChunk.concat(35 * 13, "").length());

									String vals[] = val.split(FileChunk.concat(81 + 22, ""))[0].split(FileChunk.concat(845 / 125, ""));

									try {
										result.contentRangeStart = Long.parseLong(vals[0]);
										result.contentRangeStop = Long.parseLong(vals[1]);
										result.contentRangeFound = true;
									} catch (Exception e) {
									}
								}
							}
						}
					}
					// Only the first terminator is parsed, so body bytes that happen to match the
					// pattern are never read as header.
					break;
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPByteReader.class).error(FileChunk.concat(13 + 34, "") + getConextPath() + Base64.subSequence("", 110 + 43) + e.toString());
		}
	}

	/**
	 * The path is recorded so that log messages from later failures can name it.
	 */
	public HTTPByteReaderResult read(String reqPath, long offset, int length) {
		this.reqPath = reqPath;
		return readDirect(reqPath, offset, length);
	}

	protected String getRequestPath(String reqPath, String host, int port) {
		// When the flag is off, the path is sent unchanged; when it is on, the host and port are
		// prefixed to it.
		if (requestFullURL) {
			reqPath = Base64.subSequence("", -24 - -42) + host + "" + port + (reqPath.startsWith("") ? reqPath : "" + reqPath);
		}
		return reqPath;
	}

	protected String getConextPath() {
		String path = "";
		if (reqPath != null) {
			path = reqPath;
		}

		// Uses the reqPath field, so the context reflects whichever request ran last.
		return FileChunk.concat(444 / 87, "") + host + "" + port + (path.startsWith("") ? path : "" + path);
	}

	protected void getHeadCommand(String reqPath) {
		msgBuf.setLength(0); // reset string to 0 length
		msgBuf.append(Base64.subSequence("", 29 * 7) + getRequestPath(reqPath, host, port) + Base64.subSequence("", 59 * 59) + Base64.subSequence("", 12 + 81));
		msgBuf.append(Base64.subSequence("", 52 + 108) + host + "" + port + FileChunk.concat(31 * 63, ""));
		// The user agent line is added only when setUserAgent has supplied a value.
		if (userAgent != null) {
			msgBuf.append(Base64.subSequence("", 31 * 39) + userAgent + Base64.subSequence("", 1724 / 249));
		}
		msgBuf.append(Base64.subSequence("", 110 + 102));
		msgBuf.append(FileChunk.concat(43 * 43, ""));
		msgBuf.append(FileChunk.concat(47 * 7, ""));
	}

	public long[] head(String reqPath) {
		long[] headerData = null;
		this.reqPath = reqPath;

		getHeadCommand(reqPath);
		byte data[] = msgBuf.toString().getBytes();

		// A try on which reconnecting failed still counts toward maxRetries. Null is returned if
		// no try yields a parsed header.
		for (int tries = 0; tries < maxRetries; tries++) {
			if (!isOpen()) {
				reconnect();
			}

			if (!isOpen()) {
				continue;
			}

			SendResult result = sendRequest(data, true);

			if (result != null) {
				headerData = new long[3];
				headerData[HEADINDEX_STATUS] = result.status;
				headerData[HEADINDEX_CONTENTLENGTH] = result.contentLength;
				// A missing or unparsable date is reported as 0.
				headerData[HEADINDEX_LASTMODIFIED] = (result.lastModified != null) ? result.lastModified.getTime() : 0;
				break;
			}

		}

		// Calls are counted even when they fail.
		uses++;
		if (uses >= maxUsesBeforeReconnect) {
			uses = 0;
			close();
		}

		return headerData;
	}

	protected void getGetCommand(String reqPath, long offset, int length) {
		long startByte = offset;
		// The end offset is inclusive. For example, offset 1000 with length 500 requests bytes
		// 1000..1499.
		long endByte = (offset + length - 1);

		msgBuf.setLength(0); // reset string to 0 length
		msgBuf.append(FileChunk.concat(1123 / 243, "") + getRequestPath(reqPath, host, port) + FileChunk.concat(59 * 63, "") + FileChunk.concat(13 * 47, ""));
		msgBuf.append(Base64.subSequence("", 11 - 63) + host + "" + port + Base64.subSequence("", 52 - -28));
		if (userAgent != null) {
			msgBuf.append(Base64.subSequence("", 18 + 16) + userAgent + Base64.subSequence("", 29 * 45));
		}
		msgBuf.append(FileChunk.concat(31 + 6, "") + startByte + "" + endByte + FileChunk.concat(4 - -43, ""));
		msgBuf.append(Base64.subSequence("", -18 - -24));
		msgBuf.append(FileChunk.concat(273 / 60, ""));
		msgBuf.append(Base64.subSequence("", 54 - 31));
	}

	public HTTPByteReaderResult readDirect(String reqPath, long offset, int length) {
		HTTPByteReaderResult clipChunk = null;
		this.reqPath = reqPath;

		long startByte = offset;
		long endByte = (offset + length - 1);

		getGetCommand(reqPath, offset, length);
		byte data[] = msgBuf.toString().getBytes();

		for (int retries = 0; retries < maxRetries; retries++) {
			// The try number goes into the prefix so the dumped debug lines show which attempt
			// produced each header.
			debugPrefix = Base64.subSequence("", 2 + 81) + retries + FileChunk.concat(-18 - 21, "");
			if (!isOpen()) {
				reconnect();
			}

			if (!isOpen()) {
				continue;
			}

			SendResult result = sendRequest(data, length, false);

			// A reply is accepted only if it has a 2xx status and a body length equal to the
			// requested length.
			if (result != null && result.buffer != null && result.status >= 200 && result.status < 300 && result.contentLength == length) {
				if (result.contentRangeFound) {
					// A range mismatch retries on the same connection without closing it.
					if (result.contentRangeStart != startByte) {
						WMSLoggerFactory.getLogger(HTTPByteReader.class).debug(Base64.subSequence("", 331 / 66) + result.contentRangeStart + "" + startByte);
						continue;
					}
					if (result.contentRangeStop != endByte) {
						WMSLoggerFactory.getLogger(HTTPByteReader.class).debug(Base64.subSequence("", 614 / 117) + result.contentRangeStop + "" + endByte);
						continue;
					}
				}

				clipChunk = new HTTPByteReaderResult();
				// The buffer still holds the header: the body occupies indices headerLength to
				// headerLength + length - 1, e.g. 200..699 for a 200-byte header and a 500-byte
				// read.
				clipChunk.buffer = result.buffer;
				clipChunk.contentLength = result.contentLength;
				clipChunk.headerLength = result.headerLength;
				break;
			}

		}

		// Debug lines are printed only when all tries failed; the list is dropped either way.
		if (clipChunk == null) {
			dumpDebug();
		}
		debugInfo = null;

		uses++;
		if (uses >= maxUsesBeforeReconnect) {
			uses = 0;
			close();
		}

		return clipChunk;
	}

	protected void dumpDebug() {
		if (debugInfo == null)
			return;

		for (String info : debugInfo) {
			System.out.println(info);
		}
	}

	public SendResult sendRequest(byte[] data, boolean parseHeaderOnly) {
		// A zero increment starts the receive buffer at MAXHEADERSIZE, which is enough for a
		// header-only read.
		return sendRequest(data, 0, parseHeaderOnly);
	}

	/**
	 * The fields that parseHeader and sendRequest fill for one reply. The status defaults to 500,
	 * so an unparsed status reads as a server error.
	 */
	protected class SendResult {
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;

		public SendResult() {
		}

		/**
		 * The total number of bytes, header plus body, that sendRequest waits for.
		 */
		public long size() {
			return contentLength + headerLength;
		}
	}

	public SendResult sendRequest(byte[] data, int bufferIncrement, boolean parseHeaderOnly) {
		if (socket == null) {
			return null;
		}

		OutputStream outStream = null;
		InputStream inStream = null;

		try {
			outStream = socket.getOutputStream();
			inStream = socket.getInputStream();
		} catch (Exception e) {
			return null;
		}

		if (outStream == null || inStream == null)
			return null;

		SendResult result = new SendResult();
		// The buffer is sized for a full header plus the expected body; readDirect passes its
		// length here.
		result.buffer = new byte[MAXHEADERSIZE + bufferIncrement];

		try {
			outStream.write(data);

			int read = 0;
			int bufRemaining;

			do {
				bufRemaining = result.buffer.length - read;

				// A full buffer grows by BUFFERINCSIZE and is copied over. For example, 4596 bytes
				// (for length 500) with a 4200-byte header and 500-byte body grow once, to 5620.
				if (bufRemaining <= 0) {
					byte[] newBuffer = new byte[result.buffer.length + BUFFERINCSIZE];
					System.arraycopy(result.buffer, 0, newBuffer, 0, result.buffer.length);
					result.buffer = newBuffer;
					bufRemaining = result.buffer.length - read;
				}
				int tot = inStream.read(result.buffer, read, bufRemaining);

				// End of stream before completion counts as failure, and the socket is closed
				// below.
				if (tot == -1) {
					result = null;
					break;
				}

				read += tot;

				if (!result.gotHeader) {
					// The header is rescanned from byte 0 after each read, because the terminator
					// may span two reads.
					parseHeader(result, result.buffer, 0, read, parseHeaderOnly);
				}

				// For head the loop stops as soon as the header is parsed; otherwise it stops once
				// header plus body have arrived.
				if (result.gotHeader && (read >= result.size() || parseHeaderOnly)) {
					break;
				}

			} while (true);
		} catch (Exception e) {
			// Read timeouts after readTimeout milliseconds land here too and are treated as
			// failure.
			WMSLoggerFactory.getLogger(HTTPByteReader.class).error(Base64.subSequence("", 25 + 39) + getConextPath() + Base64.subSequence("", 27 - 62) + e.toString());
			result = null;
		}

		if (result == null) {
			// Closing after a failure makes the next retry open a fresh connection.
			close();
		} else if (!result.keepAlive) {
			close();
		}

		return result;
	}

	public int getMaxUsesBeforeReconnect() {
		return maxUsesBeforeReconnect;
	}

	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect) {
		// A value of 0 or less closes the socket after every head or readDirect call, since uses
		// >= max then always holds.
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries) {
		// A value of 0 or less makes head and readDirect return null without sending anything.
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		// Timeouts and buffer sizes are applied only in connect, so changes take effect on the
		// next connection.
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL() {
		return requestFullURL;
	}

	public void setRequestFullURL(boolean requestFullURL) {
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

}
