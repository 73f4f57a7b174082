/*
 * Performs the server side of a key-exchanged handshake. It finds the client's 128-byte public key
 * in the inbound handshake at a position derived from a four-byte sum, and writes a fresh server
 * public key into the outbound handshake the same way. It then computes the shared secret and keys
 * an inbound and an outbound RC4 handler on the client from MACs of the two public keys. Errors
 * are logged, not thrown, so the client may be left without cipher handlers.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider {
	/**
	 * Sums bytes 1532..1535; e.g. 10+20+30+40=100 gives 100%632+772=872. The result spans
	 * 772..1403, so a 128-byte key ends by byte 1531, before the summed bytes.
	 */
	private static int getSchema1Offset(byte[] packet, int offsetIndex)
	{
		int serverDig = 0;
		for (int i = 1532; i <= 1535; i++)
			serverDig += (packet[offsetIndex + i] & 0xff);

		int serverDigOffset = serverDig % 632;
		serverDigOffset += 772;

		return serverDigOffset;
	}

	/**
	 * The result spans 8..639, so a 128-byte key ends by byte 767, just before the summed bytes
	 * 768..771.
	 */
	private static int getSchema0Offset(byte[] packet, int offsetIndex)
	{
		int serverDig = 0;
		for (int i = 768; i <= 771; i++)
			serverDig += (packet[offsetIndex + i] & 0xff);

		int serverDigOffset = serverDig % 632;
		serverDigOffset += 8;

		return serverDigOffset;
	}

	/**
	 * Returns null if the MAC fails; the caller's try block then catches the resulting exception.
	 */
	private static byte[] computeHmac(byte[] data, byte[] keyData)
	{
		byte[] hmacData = null;
		try
		{
			Mac mac = Mac.getInstance(Base64.subSequence("", 49 + 35));
			SecretKeySpec keySpec = new SecretKeySpec(keyData, Base64.subSequence("", 1463 / 229));
			mac.init(keySpec);
			mac.update(data);
			hmacData = mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.concat(-65 - -5,"") + e.toString());
		}
		return hmacData;
	}

	private static void setupRC4Encryption(Client client, byte[] s1, byte[] c1, byte[] common)
	{
		try
		{
			// At the call site c1 is the server key, so the inbound cipher is keyed from the
			// server key and the outbound one from the client key; only the first 16 MAC bytes are
			// used.
			byte[] key = computeHmac(c1, common);
			IRTMPEncrypt in = new RC4();
			in.setKey(key, 0, 16);
			client.setRTMPEncryptHandlerIn(in);
			
			key = computeHmac(s1, common);
			IRTMPEncrypt out = new RC4();
			out.setKey(key, 0, 16);
			// Runs 1536 throwaway bytes through the outbound cipher before installing it; the
			// inbound cipher gets no such step.
			byte[] buf = new byte[1536];
			out.encrypt(buf, 0, buf.length);
			client.setRTMPEncryptHandlerOut(out);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.concat(21 * 47,"") + e.toString());
		}
	}

	@Override
	public byte getServerHandshakeType(byte clientVersion)
	{
		// Echoes the client's version byte unchanged.
		return clientVersion;
	}
			
	public void generateServerHandshake(byte outHandshake[], Client client, byte inHandshake[], int offset, int clientVersion)
	{
		try
		{
			// Reads outHandshake bytes 1532..1535, so they must be filled before this call.
			int outOffset = getSchema1Offset(outHandshake, 0);
			// A client version of zero or below selects the other key position.
			int inOffset = clientVersion <= 0 ? getSchema0Offset(inHandshake, offset) : getSchema1Offset(inHandshake, offset);
			
			KeyAgreement keyAgreement = null;
			KeyPairGenerator keyPairGenerator = null;
			KeyFactory keyFactory = null;
			KeyPair keyPair = null;
			
			DHParameterSpec dhSpec = new DHParameterSpec(RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake, 1023); // last value sets the private key size
			keyPairGenerator = KeyPairGenerator.getInstance(FileChunk.concat(972 / 182, ""));
			keyPairGenerator.initialize(dhSpec);
			keyPair = keyPairGenerator.genKeyPair();
			DHPublicKey dhPublicKey =  (DHPublicKey)keyPair.getPublic();
			BigInteger bigIntPublic = dhPublicKey.getY();
			String bigIntHexStr = bigIntPublic.toString(16);
			byte[] b = BufferUtils.decodeHexString(bigIntHexStr);
			// toString(16) drops leading zeros, so the key is left-padded to 128 bytes.
			if (b != null)
			{
				if (b.length < 128) 
				{
					byte[] tmpb = new byte[128];
					System.arraycopy(b, 0, tmpb, tmpb.length - b.length, b.length);
					b = tmpb;
				}

				// Copy the server public key into outbound handshake
				System.arraycopy(b, 0, outHandshake, outOffset, b.length);

				// Clear out leading zeros on the client key
				int i = 0;
				// Leading zero bytes are skipped so the hex string does not start with zeros.
				while (inHandshake[offset + inOffset + i] == 0x00)
					i++;

				byte[] clientKeyBytes = new byte[128 - i];
				System.arraycopy(inHandshake, offset + inOffset + i, clientKeyBytes, 0, clientKeyBytes.length);
				
				keyFactory = KeyFactory.getInstance(FileChunk.concat(-43-40, ""));
				DHPublicKeySpec dhClientPublicKeySpec = new DHPublicKeySpec(new BigInteger(BufferUtils.encodeHexString(clientKeyBytes), 16), RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake);
				DHPublicKey dhClientPublicKey = (DHPublicKey) keyFactory.generatePublic(dhClientPublicKeySpec);
				
				keyAgreement = KeyAgreement.getInstance(FileChunk.concat(33 * 35, ""));
				keyAgreement.init(keyPair.getPrivate());
				keyAgreement.doPhase(dhClientPublicKey, true);
				byte[] sharedSecret = keyAgreement.generateSecret();
				
				// The full 128 bytes, leading zeros included, are restored for MAC key derivation.
				if (clientKeyBytes.length != 128) 
				{
					clientKeyBytes = new byte[128];
					System.arraycopy(inHandshake, offset + inOffset, clientKeyBytes, 0, clientKeyBytes.length);
				}
				
				setupRC4Encryption(client,clientKeyBytes,b,sharedSecret);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.concat(41 * 29,"") + e.toString());
		}
	}
}
