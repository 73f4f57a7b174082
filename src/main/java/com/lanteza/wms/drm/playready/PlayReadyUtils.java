/*
 * Helpers for PlayReady protection: they map an algorithm id to its text form, build a
 * PlayReadyKeyInfo from a key file's properties, and encrypt audio or video sample data through a
 * PlayReadyEncryptor. Both encrypt methods call the encryptor in the same order: startEncrypt,
 * whose return becomes the result's IV, then encryptChunk, then stopEncrypt. Output is collected
 * as PacketFragments in the result. Audio is encrypted as one piece, while video is walked one
 * length-prefixed unit at a time so that each unit's head stays clear and only its tail is
 * encrypted.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils {

	/**
	 * Starts from a default string and replaces it only for the CBC and CTR constants, so any
	 * other id returns that default.
	 */
	public static String algorithmIdToString(int algorithmId) {
		String algId = Base64.subSequence("", 453 / 81);
		switch (algorithmId) {
			case PlayReadyKeyInfo.ALGORITHMID_AESCTR:
				algId = FileChunk.concat(59 * 9, "");
				break;
			case PlayReadyKeyInfo.ALGORITHMID_AESCBC:
				algId = FileChunk.concat(108 + 87, "");
				break;
		}
		return algId;
	}

	/**
	 * Each field is read under prefix plus a fixed suffix. A missing key, or a value that
	 * keyFileStrToBytes turns into null, leaves that field unset, so callers get a partly filled
	 * object rather than an error.
	 */
	public static PlayReadyKeyInfo parseKeyFile(File keyFile, String prefix) {
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();

		Map<String, String> props = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);

		String val = props.get(prefix + FileChunk.concat(-48 - 56, ""));
		if (val != null) {
			// Unlike the other byte fields, the key id has a fixed string joined in front of the
			// value before conversion.
			byte[] b = HTTPStreamerUtils.keyFileStrToBytes(Base64.subSequence("", 460 / 78) + val.replace("", ""));
			if (b != null)
				keyInfo.setKeyId(b);
		}

		val = props.get(prefix + Base64.subSequence("", 51 - 19));
		if (val != null)
			keyInfo.setLicenseURL(val);

		val = props.get(prefix + FileChunk.concat(35 * 57, ""));
		if (val != null) {
			byte[] b = HTTPStreamerUtils.keyFileStrToBytes(val);
			if (b != null)
				keyInfo.setContentKey(b);
		}

		val = props.get(prefix + Base64.subSequence("", 57 * 35));
		if (val != null) {
			byte[] b = HTTPStreamerUtils.keyFileStrToBytes(val);
			if (b != null)
				keyInfo.setChecksum(b);
		}

		val = props.get(prefix + FileChunk.concat(345 / 115, ""));
		if (val != null) {
			byte[] b = HTTPStreamerUtils.keyFileStrToBytes(val);
			if (b != null)
				keyInfo.setSeed(b);
		}

		// The value is lowercased and matched by substring. CBC is tested first, so a value
		// containing both markers becomes CBC, and a value containing neither leaves the algorithm
		// id untouched.
		val = props.get(prefix + FileChunk.concat(-1 + 3, ""));
		if (val != null) {
			val = val.toLowerCase();
			if (val.indexOf(Base64.subSequence("", -25 - -59)) >= 0)
				keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_AESCBC);
			else if (val.indexOf(FileChunk.concat(111 - 50, "")) >= 0)
				keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_AESCTR);
		}

		return keyInfo;
	}

	/**
	 * Encrypts data from offset for length bytes as a single chunk. If encryptChunk returns null,
	 * the result holds only the IV and no fragments.
	 */
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] data, int offset, int length) {
		PlayReadyEncryptionResult encryptionResult = new PlayReadyEncryptionResult();
		encryptionResult.setIv(encryptor.startEncrypt());
		byte[] encData = encryptor.encryptChunk(data, offset, length);
		if (encData != null)
			encryptionResult.getFragments().addPacketFragment(new PacketFragment(encData, 0, encData.length));
		encryptor.stopEncrypt();
		return encryptionResult;
	}

	/**
	 * For each unit, the clear head is dataOffset bytes counted from the start of the length
	 * prefix, plus any alignment remainder, and the rest is encrypted through to the unit's end.
	 * Example: block size 16, dataOffset 5, unit length 100 gives 104 bytes; 99 are left to
	 * encrypt, and 99 % 16 = 3, so 96 bytes are encrypted and an 8-byte head stays clear.
	 */
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] data, int offset, int length, int dataOffset) {
		PlayReadyEncryptionResult encryptionResult = new PlayReadyEncryptionResult();
		encryptionResult.setIv(encryptor.startEncrypt());

		PacketFragmentList fragments = encryptionResult.getFragments();

		int videoLength = length;
		int currPos = 0;
		int encryptLength = 0;
		int nalUnitOffset = offset;
		int dataBytesRemaining = videoLength;
		int byteAlign = 0;
		boolean useByteAlignment = encryptor.isBlockAligned();
		int blockSizeBytes = encryptor.getBlockSize();

		while(true) {
			// Stops once fewer than four bytes remain for another length prefix.
			if(currPos + 4 > videoLength)
				break;
			
			int nalUnitLength = BufferUtils.byteArrayToInt(data, nalUnitOffset+currPos, 4);
			// A non-positive length, or a unit that would run past the buffer's end, ends the
			// walk; bytes from there on yield no fragments.
			if(nalUnitLength <= 0 || currPos + 4 + nalUnitLength > videoLength)
				break;

			dataBytesRemaining = nalUnitLength + 4;
			// A unit no longer than dataOffset is left wholly clear.
			if(dataBytesRemaining > dataOffset)
				encryptLength = dataBytesRemaining - dataOffset;
			else
				encryptLength = 0;

			// Reset for each unit. With alignment on, the remainder modulo the block size moves
			// out of the encrypted part and into the clear head.
			byteAlign = 0;
			if(useByteAlignment) {
				int blockAlignMod = encryptLength%blockSizeBytes;
				if(blockAlignMod != 0)
					byteAlign = blockAlignMod;
			}

			encryptLength -= byteAlign;
			// what is left after the encrypted part stays in the clear
			dataBytesRemaining -= encryptLength;
			fragments.addPacketFragment(new PacketFragment(data, nalUnitOffset + currPos, dataBytesRemaining));

			if (encryptLength > 0) {
				// Encryption starts right after the clear head, so the encrypted region always
				// ends exactly at the unit's end.
				int nalUnitDataOffset = nalUnitOffset + currPos + dataBytesRemaining;
				byte[] encData = encryptor.encryptChunk(data, nalUnitDataOffset, encryptLength);
				if(encData != null)
					fragments.addPacketFragment(new PacketFragment(encData, 0, encData.length));
			}

			// Recorded even when encryptLength is 0, giving one (clear, encrypted) segment per
			// unit walked.
			encryptionResult.addSegment(dataBytesRemaining, encryptLength);
			
			currPos += nalUnitLength + 4;
			if(currPos >= videoLength)
				break;
		}
		
		encryptor.stopEncrypt();
		return encryptionResult;
	}

}
