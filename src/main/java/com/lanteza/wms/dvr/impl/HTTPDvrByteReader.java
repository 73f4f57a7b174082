/*
 * Fetches a whole HTTP response, header plus body, into one byte array. readDirect builds a GET
 * request into the inherited msgBuf and sends it over the shared socket, with up to maxRetries
 * attempts and a reconnect whenever the socket is closed. It wraps the first 2xx response that has
 * a buffer in an HTTPByteReaderResult. sendRequest reads until the header is parsed and the full
 * response has arrived, growing the buffer as needed. After maxUsesBeforeReconnect calls, the
 * connection is closed so the next call reconnects.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader {
	private static final Class<HTTPDvrByteReader> logClass = HTTPDvrByteReader.class;

	public HTTPDvrByteReader(String host, int port) {
		super(host, port);
	}

	protected void getGetCommand(String reqPath) {
		// Clears the shared buffer first, since each call rebuilds the whole request header block.
		msgBuf.setLength(0);
		msgBuf.append(Base64.subSequence("", 53 + 28) + getRequestPath(reqPath, host, port) + Base64.subSequence("", 1597 / 235) + FileChunk.concat(5 * 33, ""));
		msgBuf.append(FileChunk.concat(1145 / 175, "") + host + "" + port + FileChunk.concat(21 - -25, ""));
		if (userAgent != null)
			msgBuf.append(FileChunk.concat(944 / 149, "") + userAgent + Base64.subSequence("", 65 + 46));

		msgBuf.append(FileChunk.concat(-35 + 105, ""));
		msgBuf.append(FileChunk.concat(-35 - -27, ""));
		msgBuf.append(FileChunk.concat(591 / 168, ""));
	}

	public HTTPByteReaderResult readDirect(String reqPath) {

		HTTPByteReaderResult rbr = null;

		this.reqPath = reqPath;
		getGetCommand(reqPath);

		byte[] request = msgBuf.toString().getBytes();

		for (int uses = 0; uses < maxRetries; uses++) {
			debugPrefix = FileChunk.concat(-31 - 51, "") + uses + Base64.subSequence("", 371 / 115);

			if (!isOpen())
				reconnect();

			// If the reconnect failed, this attempt is skipped without sending anything.
			if (!isOpen())
				continue;

			SendResult srs = sendRequest(request, 0, false);
			if (srs != null) {
				if (srs.buffer != null && srs.status >= 200 && srs.status < 300) {
					rbr = new HTTPByteReaderResult();
					rbr.buffer = srs.buffer;
					rbr.contentLength = srs.contentLength;
					rbr.headerLength = srs.headerLength;
				}
			}
			// A null send result or a non-2xx status leaves rbr null, and the loop moves on to the
			// next attempt.
			if (rbr != null)
				break;
		}

		// The field this.uses counts calls across requests, unlike the loop variable of the same
		// name, which counts attempts within one call.
		this.uses++;
		if (this.uses >= maxUsesBeforeReconnect) {
			this.uses = 0;
			close();
		}

		return rbr;
	}

	public SendResult sendRequest(byte[] request, int offset, boolean isHeaderOnly) {
		if (socket == null)
			return null;

		InputStream is = null;
		OutputStream os = null;

		try {
			os = socket.getOutputStream();
			is = socket.getInputStream();
		} catch (Exception e) {
			return null;
		}

		if (os == null || is == null)
			return null;

		HTTPByteReader.SendResult srs = this.new SendResult();
		// The buffer starts 4096 bytes beyond the offset. In this method, offset is used only to
		// size that buffer.
		srs.buffer = new byte[4096 + offset];

		try {
			os.write(request);

			int readCount = 0;
			int totalReadCount = 0;
			int bufferLimit = Integer.MAX_VALUE;

			while (true) {
				int available = srs.buffer.length - totalReadCount;
				if (available <= 0) {
					// Growth adds the larger of 1024 and the current length, capped at
					// bufferLimit, so 4096 grows to 8192 and then 16384. Once the buffer already
					// equals the limit, it cannot grow, and the read is abandoned.
					int newLength = (int) Math.min((long) bufferLimit, srs.buffer.length + (long) Math.max(1024, srs.buffer.length));
					if (newLength <= srs.buffer.length) {
						srs = null;
						break;
					}
					byte[] buffer = new byte[newLength];
					System.arraycopy(srs.buffer, 0, buffer, 0, srs.buffer.length);
					srs.buffer = buffer;
					available = srs.buffer.length - totalReadCount;
				}

				readCount = is.read(srs.buffer, totalReadCount, available);
				// End of stream before the full response arrives counts as a failure, and the
				// socket is closed below.
				if (readCount == -1) {
					srs = null;
					break;
				}

				totalReadCount += readCount;

				if (!srs.gotHeader) {
					parseHeader(srs, srs.buffer, 0, totalReadCount, isHeaderOnly);
					if (srs.gotHeader) {
						// let the buffer grow as data arrives, up to the bytes read so far plus the body
						if (srs.contentLength < 0 || totalReadCount + srs.contentLength > Integer.MAX_VALUE)
							throw new IOException("Invalid Content-Length: " + srs.contentLength);
						// Example: 4096 bytes read with Content-Length 1000 gives a limit of 5096,
						// so the 4096-byte buffer can later grow only to 5096.
						bufferLimit = (int) (totalReadCount + srs.contentLength);
						if (srs.buffer.length > bufferLimit) {
							byte[] buffer = new byte[bufferLimit];
							System.arraycopy(srs.buffer, 0, buffer, 0, totalReadCount);
							srs.buffer = buffer;
						}
						available = srs.buffer.length - totalReadCount;
					}
				}

				// size() is compared against the total bytes read, header included. A header-only
				// request stops as soon as the header is parsed.
				if (srs.gotHeader && (totalReadCount >= srs.size() || isHeaderOnly))
					break;
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 47 * 11) + getConextPath() + Base64.subSequence("", 43 * 29) + e.toString());
			srs = null;
		}

		// Failed reads and responses without keep-alive both close the socket, so the next
		// readDirect attempt reconnects.
		if (srs == null)
			close();
		else if (!srs.keepAlive)
			close();

		return srs;
	}

}
