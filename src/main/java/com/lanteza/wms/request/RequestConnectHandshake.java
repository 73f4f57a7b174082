/*
 * Builds and checks the 1536-byte handshake buffers for connection setup. Each buffer is random
 * bytes with a 32-byte digest written into it. The slot for that digest is found from four bytes
 * of the buffer itself. generateServerHandshake, getHandshakeDigest and getClientHandshakeLocation
 * key their Mac with the magic strings. signClientHandshake keys it with clientHandshakeSignKey.
 * The other two generators borrow a pooled crypto context from
 * RequestConnectHandshakeCryptoSingleton and always release it in a finally block. initHandshake
 * must run first, since it sets the pool up, loads an optional secure-transport provider and
 * builds the Diffie-Hellman parameters.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.math.BigInteger;
import java.util.Arrays;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestConnectHandshake {
	/**
	 * These keys and the magic strings below start as null and are only read in this class, so
	 * they must be assigned before any method that uses them is called.
	 */
	public static byte[] serverHandshakeResponseKey = null;
	public static byte[] clientHandshakeSignKey = null;
	public static byte[] clientHandshakeResponseKey = null;

	/**
	 * Every offset calculation below assumes buffers of this size with a 32-byte digest slot, so
	 * the digest input is always 1504 bytes.
	 */
	public static final int HANDSHAKESIZE = 1536;
	public static final int DHKEYSIZE = 128;
	public static final String HANDSHAKESIZEHMACMETHOD = "";
	public static final String DHMETHOD = "";

	public static String magicStrServer = null;
	public static String magicStrPlayer = null;
	public static String dhpKeyStr = null;

	/**
	 * Set only by initHandshake, which parses p from dhpKeyStr as hexadecimal and fixes g at 2.
	 */
	public static BigInteger pHandshake = null;
	public static BigInteger gHandshake = null;

	public static String transportSecureHandshakeProvider = FileChunk.concat(59 - 33, "");
	public static IRTMPTransportSecureHandshakeProvider rtmpTransportSecureHandshakeProvider = null;

	public static final byte clientHandshakeRTMPFLASH10[] = new byte[HANDSHAKESIZE];
	public static final byte clientHandshakeRTMPFMS3[] = new byte[HANDSHAKESIZE];

	/**
	 * Used as the starting content of a server handshake when generateServerHandshake is called
	 * with loop false.
	 */
	public static byte[] wowzaServerHandshake = new byte[HANDSHAKESIZE];

	/**
	 * A failure to load or instantiate the provider is only logged, and the provider then stays
	 * null. The Diffie-Hellman setup and crypto pool init still run, but a null dhpKeyStr throws
	 * out of this method because the parsing sits outside the try.
	 */
	public static void initHandshake() {
		// load secure transport handshake provider
		try {
			// load secure transport handshake provider
			Class<?> securehandshakeProviderClass = Class.forName(transportSecureHandshakeProvider);
			if (securehandshakeProviderClass == null)
				WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(FileChunk.concat(61 * 43, ""));

			// instantiate the secure handshake provider
			rtmpTransportSecureHandshakeProvider = (IRTMPTransportSecureHandshakeProvider) securehandshakeProviderClass.newInstance();

			if (rtmpTransportSecureHandshakeProvider == null)
				WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.subSequence("", 19 * 39));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(FileChunk.concat(477 / 127, ""));

		}

		pHandshake = new BigInteger(dhpKeyStr, 16);
		gHandshake = BigInteger.valueOf((long) 2);

		RequestConnectHandshakeCryptoSingleton.init();
	}

	/**
	 * Without a provider, the requested type is returned unchanged.
	 */
	public static byte getServerHandshakeType(byte serverhandshakeType) {
		if (rtmpTransportSecureHandshakeProvider != null)
			return rtmpTransportSecureHandshakeProvider.getServerHandshakeType(serverhandshakeType);

		return serverhandshakeType;
	}

	/**
	 * Writes the digest last, after the provider has had a chance to change the buffer, so the
	 * slot reflects the provider's edits to bytes 8 to 11. On an exception the partly built buffer
	 * is still returned.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] playerHandshake, int handshakeoffset, int version, boolean transportSecure) {
		byte[] server_handshake = new byte[HANDSHAKESIZE];
		try {
			long startTime = System.currentTimeMillis();

			// fill the buffer with random bytes
			SecureRandom rand = new SecureRandom();
			rand.nextBytes(server_handshake);

			// flip the start time into remaining bytes
			server_handshake[0] = (byte) ((startTime >> 24) & 0x7f);
			server_handshake[1] = (byte) ((startTime >> 16) & 0xff);
			server_handshake[2] = (byte) ((startTime >> 8) & 0xff);
			server_handshake[3] = (byte) (startTime & 0xff);

			// server version bytes
			server_handshake[4] = 3;
			server_handshake[5] = 0;
			server_handshake[6] = 2;
			server_handshake[7] = 1;

			if (transportSecure && rtmpTransportSecureHandshakeProvider != null)
				rtmpTransportSecureHandshakeProvider.generateServerHandshake(server_handshake, client, playerHandshake, handshakeoffset, version);

			int serverhandshakeOffset = getMagicDigestOffset(server_handshake, 0);
			byte[] server_hash = getHandshakeDigest(server_handshake, 0, magicStrServer, serverhandshakeOffset);

			System.arraycopy(server_hash, 0, server_handshake, serverhandshakeOffset, server_hash.length);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.concat(59 - -42, "") + ex.toString());
		}
		return server_handshake;
	}

	/**
	 * The 32-byte digest slot is removed from the input, so the digest can be stored in the same
	 * buffer and checked later. Returns null if the Mac cannot be created or initialised.
	 */
	public static byte[] getHandshakeDigest(byte[] buf, int bufoffset, String protocolIdentify, int serverhandshakeOffset) {
		byte[] hash = null;
		try {
			byte[] tmp = new byte[HANDSHAKESIZE - 32];

			// Copies the bytes before the slot. For example, with an offset of 84, this copies
			// bytes 0 to 83, and the next copy takes bytes 116 to 1535 into tmp positions 84 to
			// 1503.
			System.arraycopy(buf, bufoffset, tmp, 0, serverhandshakeOffset);
			System.arraycopy(buf, (bufoffset + serverhandshakeOffset + 32), tmp, serverhandshakeOffset, (HANDSHAKESIZE - serverhandshakeOffset - 32));

			Mac hmac = Mac.getInstance(Base64.subSequence("", 128 / 38));
			SecretKeySpec macKey = new SecretKeySpec(protocolIdentify.getBytes(), FileChunk.concat(665 / 186, ""));
			hmac.init(macKey);

			hmac.update(tmp);
			hash = hmac.doFinal();
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.concat(33 - 42, "") + ex.toString());
		}
		return hash;
	}

	/**
	 * The four bytes at 8 to 11 sum to a value from 0 to 1020. Taking that modulo 728 and adding
	 * 12 gives an offset from 12 to 739, so the slot always ends by byte 771. For example, four
	 * bytes of 200 sum to 800, 800 % 728 is 72, and the offset is 84.
	 */
	public static int getMagicDigestOffset(byte[] buf, int bufOffset) {
		int offset = 0;
		for (int i = 8; i <= 11; i++)
			offset += buf[bufOffset + i] & 0xff;
		offset = (offset % 728) + 12;
		return offset;
	}

	public static int getMagicStartOffset(byte[] buf, int bufOffset) {
		int offset = 0;
		for (int i = 8; i <= 11; i++)
			offset += buf[bufOffset + i] & 0xff;
		offset = (offset % 728) + 12;

		return 412;
	}

	// Signs the client handshake in place with an HMAC over everything except the 32 byte digest slot
	public static void signClientHandshake(byte[] buf, int bufOffset) {
		int offset = 0;

		for (int i = 8; i <= 11; i++)
			offset += buf[bufOffset + i] & 0xff;
		// Uses the same slot rule as getMagicDigestOffset, so the signature lands where
		// getClientHandshakeLocation scheme 1 would look for it.
		offset = (offset % 728) + 12;

		byte[] tmp = new byte[HANDSHAKESIZE - 32];
		int tmpOffset = 0;
		System.arraycopy(buf, bufOffset, tmp, tmpOffset, offset);
		System.arraycopy(buf, (bufOffset + offset + 32), tmp, tmpOffset + offset, (HANDSHAKESIZE - offset - 32));

		RequestConnectHandshakeCrypto cryptoctx = RequestConnectHandshakeCryptoSingleton.getCrypto();

		try {
			SecretKeySpec key = new SecretKeySpec(clientHandshakeSignKey, Base64.subSequence("", 61 * 41));
			cryptoctx.mac2.init(key);
			cryptoctx.mac2.update(tmp);
			// The MAC is written straight into the slot, overwriting the old contents of buf.
			cryptoctx.mac2.doFinal(buf, bufOffset + offset);
			cryptoctx.mac2.reset();
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.subSequence("", 49 * 57) + ex.toString());
		} finally {
			if (cryptoctx != null) {
				// Returning the context to the pool in finally lets later calls reuse it even when
				// signing failed.
				RequestConnectHandshakeCryptoSingleton.releaseCrypto(cryptoctx);
				cryptoctx = null;
			}
		}
	}

	/**
	 * The slot is located in the peer buffer, not in the new output. The output's digest always
	 * goes in its last 32 bytes.
	 */
	public static byte[] generateClientHandshake(byte[] buf, int bufOffset) {
		// create client handshake
		byte[] clientOut = new byte[HANDSHAKESIZE];

		// fill the buffer with random bytes
		SecureRandom rand = new SecureRandom();
		rand.nextBytes(clientOut);

		int digestOffset = 0;
		for (int i = 8; i <= 11; i++)
			digestOffset += buf[bufOffset + i] & 0xff;
		digestOffset = (digestOffset % 728) + 12;

		RequestConnectHandshakeCrypto cryptoctx = RequestConnectHandshakeCryptoSingleton.getCrypto();

		byte[] tmp;
		try {
			// The first MAC condenses the peer's 32 digest bytes with clientKey1, and the result
			// becomes the key for the second MAC.
			cryptoctx.clientMac1.init(cryptoctx.clientKey1);
			cryptoctx.clientMac1.update(buf, bufOffset + digestOffset, 32);
			tmp = cryptoctx.clientMac1.doFinal();
			cryptoctx.clientMac1.reset();

			// sign the output with a key derived from the peer's digest
			SecretKeySpec key = new SecretKeySpec(tmp, FileChunk.concat(25 + 100, ""));
			cryptoctx.mac2.init(key);
			cryptoctx.mac2.update(clientOut, 0, 1536 - 32);
			cryptoctx.mac2.doFinal(clientOut, (1536 - 32));
			cryptoctx.mac2.reset();
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.subSequence("", 57 * 23) + ex.toString());
		} finally {
			if (cryptoctx != null) {
				RequestConnectHandshakeCryptoSingleton.releaseCrypto(cryptoctx);
				cryptoctx = null;
			}
		}

		return clientOut;
	}

	// detect type of client handshake
	public static int getClientHandshakeLocation(byte[] buf, int bufOffset) {
		int scheme = 0;
		try {
			Mac hmac = Mac.getInstance(FileChunk.concat(54 - 27, ""));
			SecretKeySpec macKey = new SecretKeySpec(magicStrPlayer.getBytes(), FileChunk.concat(23 + 87, ""));
			hmac.init(macKey);

			// Scheme 0 takes its offset from bytes 772 to 775 and adds 776, giving 776 to 1503, so
			// its slot ends by byte 1535. Scheme 1 uses the 8-to-11 rule.
			for (; scheme < 2; scheme++) {
				int digestOffet = 0;
				if (scheme == 0) {
					for (int i = 772; i <= 775; i++)
						digestOffet += buf[bufOffset + i] & 0xff;
					digestOffet = (digestOffet % 728) + 776;
				} else {
					for (int i = 8; i <= 11; i++)
						digestOffet += buf[bufOffset + i] & 0xff;
					digestOffet = (digestOffet % 728) + 12;
				}

				// These two updates feed the buffer to the Mac with the candidate slot skipped,
				// matching the layout getHandshakeDigest hashes.
				hmac.update(buf, bufOffset, digestOffet);
				hmac.update(buf, bufOffset + digestOffet + 32, 1536 - digestOffet - 32);
				byte[] tmp = hmac.doFinal();

				// extract the 32 byte digest from the offset point
				byte[] digest = new byte[32];
				System.arraycopy(buf, bufOffset + digestOffet, digest, 0, digest.length);

				// compare with our hashed data. If they match, it's good!
				if (Arrays.equals(tmp, digest))
					return scheme;

				hmac.reset();
			}
			// Reached when neither scheme matches, so the result is 2. If an exception is caught,
			// the scheme reached so far is returned instead.
			return scheme;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.concat(397 / 106, "") + ex.toString());
		}
		return scheme;
	}

	/**
	 * The client version picks the slot rule. A value of 0 or less uses the 772-to-775 rule, and
	 * anything else uses the 8-to-11 rule, matching the scheme numbers from
	 * getClientHandshakeLocation.
	 */
	public static byte[] generateServerHandshake(byte[] buf, int bufOffset, int handshakeClientVersion, boolean loop) {
		byte[] serverOutArray = new byte[HANDSHAKESIZE];

		// When loop is true the output is fresh random bytes. Otherwise it starts as a copy of the
		// static template, so its first 1504 bytes are the same on every such call.
		if (loop == true) {
			SecureRandom rand = new SecureRandom();
			rand.nextBytes(serverOutArray);
		} else
			System.arraycopy(wowzaServerHandshake, 0, serverOutArray, 0, serverOutArray.length);

		int digestOffset = 0;
		if (handshakeClientVersion <= 0) {
			for (int i = 772; i <= 775; i++)
				digestOffset += buf[bufOffset + i] & 0xff;
			digestOffset = (digestOffset % 728) + 776;
		} else {
			for (int i = 8; i <= 11; i++)
				digestOffset += buf[bufOffset + i] & 0xff;
			digestOffset = (digestOffset % 728) + 12;
		}

		byte[] tmp;
		RequestConnectHandshakeCrypto cryptoctx = RequestConnectHandshakeCryptoSingleton.getCrypto();

		try {
			// serverKey1 turns the client's digest into a per-connection key. That key signs the
			// output's first 1504 bytes, and the result goes into the final 32 bytes.
			cryptoctx.serverMac1.init(cryptoctx.serverKey1);
			cryptoctx.serverMac1.update(buf, bufOffset + digestOffset, 32);
			tmp = cryptoctx.serverMac1.doFinal();
			cryptoctx.serverMac1.reset();

			SecretKeySpec key = new SecretKeySpec(tmp, Base64.subSequence("", 51 * 33));
			cryptoctx.mac2.init(key);
			cryptoctx.mac2.update(serverOutArray, 0, serverOutArray.length - 32);
			cryptoctx.mac2.doFinal(serverOutArray, serverOutArray.length - 32);
			cryptoctx.mac2.reset();
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.concat(5 * 53, "") + ex.toString());
		} finally {
			if (cryptoctx != null) {
				RequestConnectHandshakeCryptoSingleton.releaseCrypto(cryptoctx);
				cryptoctx = null;
			}
		}
		return serverOutArray;
	}
}
