/*
 * Rebuilds one encryption entry from bytes written by an entry's own serialize. A version byte is
 * skipped, and a type byte selects the layout. Type 1 yields a CupertinoEncInfo from three
 * short-length-prefixed fields; type 2 yields a PlayReadyKeyInfo from two ints and five
 * short-length-prefixed fields. Unknown types and read failures return null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private final static Class<DvrEncryptionInfoFactory> logClass = DvrEncryptionInfoFactory.class;

	public static IDvrEncryptionInfo deserialize(byte[] bytes)
	{
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		return deserialize(bb);
	}

	
	public static IDvrEncryptionInfo deserialize(ByteBuffer bb)
	{
		IDvrEncryptionInfo encryptInfo = null;
		
		try
		{
			// version
			bb.get();
			// type
			int type = bb.get();
			// Other type values match no case, so no more bytes are read and null is returned.
			switch(type)
			{
				case 1:
				{
					short size = 0;
					
					String fileExt = null, interchange = null;
					byte[] iv = null;

					// Lengths are signed shorts, and a zero or negative length leaves the field
					// null without reading anything. Strings are decoded with the platform default
					// charset.
					size = bb.getShort();
					if (size > 0)
					{
						byte[] strBytes = new byte[size];
						bb.get(strBytes, 0, size);
						fileExt = new String(strBytes);
					}

					size = bb.getShort();
					if (size > 0)
					{
						byte[] strBytes = new byte[size];
						bb.get(strBytes, 0, size);
						interchange = new String(strBytes);
					}

					size = bb.getShort();
					if (size > 0)
					{
						iv = new byte[size];
						bb.get(iv, 0, size);
					}
					

					encryptInfo = new CupertinoEncInfo(fileExt, iv, interchange);
				}
				break;
				case 2:
				{
					short size = 0;

					int algorithmId = bb.getInt();
					
					int ivLen = bb.getInt();
					
					byte[] keyId = null;
					size = bb.getShort();
					if (size > 0)
					{
						keyId = new byte[size];
						bb.get(keyId, 0, size);
					}

					byte[] seed = null;
					size = bb.getShort();
					if (size > 0)
					{
						seed = new byte[size];
						bb.get(seed, 0, size);
					}

					byte[] contentKey = null;
					size = bb.getShort();
					if (size > 0)
					{
						contentKey = new byte[size];
						bb.get(contentKey, 0, size);
					}

					byte[] checksum = null;
					size = bb.getShort();
					if (size > 0)
					{
						checksum = new byte[size];
						bb.get(checksum, 0, size);
					}
					
					String licenseURL = null;
					size = bb.getShort();
					if (size > 0)
					{
						byte[] strBytes = new byte[size];
						bb.get(strBytes, 0, size);
						licenseURL = new String(strBytes);
					}
					
					PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
					keyInfo.setAlgorithmId(algorithmId);
					keyInfo.setIvLen(ivLen);
					keyInfo.setKeyId(keyId);
					keyInfo.setSeed(seed);
					keyInfo.setContentKey(contentKey);
					keyInfo.setChecksum(checksum);
					keyInfo.setLicenseURL(licenseURL);
					
					encryptInfo = keyInfo;
				}
				break;
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.concat(288 / 62, "") + e.toString());
			e.printStackTrace();
		}
		
		return encryptInfo;		
	}
	
}
