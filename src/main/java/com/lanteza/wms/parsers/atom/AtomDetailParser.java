package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the fields of fragment atoms (payload without the 8 byte header). UUID atoms start with
 * their 16 byte id, then version and flags.
 */
public class AtomDetailParser
{
	/**
	 * A 16 byte uuid, then 4 bytes of version and flags. The version is d[16] and the flags are
	 * d[17..19].
	 */
	private static final int UUID_BODY = 16 + 4;

	private static long get(byte[] d, int pos, int len)
	{
		return BufferUtils.byteArrayToLong(d, pos, len);
	}

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		// Skips version and flags; the sequence number is bytes 4 to 7.
		return new MfhdData((int)get(atom.getData(), 4, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// Byte 0 is the version and bytes 1 to 3 are the flags. The track id is bytes 4 to 7, and
		// optional fields start at 8.
		int flags = (int)get(d, 1, 3);
		int pos = 8;
		long baseDataOffset = -1;
		int[] values = {-1, -1, -1, -1};
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = get(d, pos, 8);
			pos += 8;
		}
		// Optional 4 byte fields come in flag order: 0x02, 0x08, 0x10, 0x20, and absent ones are
		// -1. Flags 0x18 put one field at 8 and the next at 12. With 0x01 they move 8 bytes later.
		int[] bits = {0x02, 0x08, 0x10, 0x20};
		for (int i = 0; i < bits.length; i++)
		{
			if ((flags & bits[i]) != 0)
			{
				values[i] = (int)get(d, pos, 4);
				pos += 4;
			}
		}
		return new TfhdData(d[0] & 0xff, flags, (int)get(d, 4, 4), baseDataOffset, values[0], values[1], values[2], values[3]);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int flags = (int)get(d, 1, 3);
		// The sample count is bytes 4 to 7. The data offset (0x01) and first sample flags (0x04)
		// follow in that order when present.
		int count = (int)get(d, 4, 4);
		int pos = 8;
		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & 0x01) != 0)
		{
			dataOffset = (int)get(d, pos, 4);
			pos += 4;
		}
		if ((flags & 0x04) != 0)
		{
			firstSampleFlags = (int)get(d, pos, 4);
			pos += 4;
		}
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		for (int i = 0; i < count; i++)
		{
			// Per-sample fields come in flag order: 0x100, 0x200, 0x400, 0x800. Absent ones are
			// -1, except the last, which is 0. Flags 0x301 make each record 8 bytes long, starting
			// at 12.
			int[] values = {-1, -1, -1, 0};
			int[] bits = {0x100, 0x200, 0x400, 0x800};
			for (int j = 0; j < bits.length; j++)
			{
				if ((flags & bits[j]) != 0)
				{
					values[j] = (int)get(d, pos, 4);
					pos += 4;
				}
			}
			records.add(new TrunDataRecord(values[0], values[1], values[2], values[3]));
		}
		return new TrunData(d[0] & 0xff, flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// Everything after the 4 bytes of version and flags is copied, one byte per sample.
		byte[] data = new byte[d.length - 4];
		System.arraycopy(d, 4, data, 0, data.length);
		return new SdtpData(d[0] & 0xff, data);
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// Version 1 uses 8 byte fields and any other version 4. The value at UUID_BODY + len is
		// passed first and the one at UUID_BODY second.
		int len = d[16] == 1 ? 8 : 4;
		return new UUIDDurationData(get(d, UUID_BODY + len, len), get(d, UUID_BODY, len));
	}

	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int len = d[16] == 1 ? 8 : 4;
		// The count is one byte, so there are at most 255 entries. Each entry is a start time then
		// a duration. With version 0, a count of 2 ends at byte 37.
		int count = d[UUID_BODY] & 0xff;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		int pos = UUID_BODY + 1;
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = get(d, pos, len);
			durations[i] = get(d, pos + len, len);
			pos += 2 * len;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	/**
	 * Codec info atom: track type (2 bytes), codec (4 bytes), then the serialized codec info.
	 */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int type = (int)get(d, UUID_BODY, 2);
		int codec = (int)get(d, UUID_BODY + 2, 4);
		// Two size bytes sit at 26, and the info starts at 28. Size 0 leaves codecInfo null.
		int size = (int)get(d, UUID_BODY + 6, 2);
		int pos = UUID_BODY + 8;
		MediaCodecInfoBase codecInfo = null;
		if (size > 0)
		{
			// The info type is read one byte into the info. Anything other than video is treated
			// as audio.
			int infoType = (int)get(d, pos + 1, 4);
			codecInfo = infoType == IVHost.CONTENTTYPE_VIDEO ? new MediaCodecInfoVideo() : new MediaCodecInfoAudio();
			codecInfo.deserialize(d, pos, size);
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	/**
	 * DVR header atom: start, UTC, packet and 90kHz packet times (8 bytes each), duration and
	 * bitrate (4 bytes each), then the serialized encryption infos.
	 */
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] d = atom.getData();
		// The fields lie at 20, 28, 36 and 44, with duration at 52, bitrate at 56 and the
		// encryption size at 60. Encryption bytes start at 64.
		int pos = UUID_BODY;
		long dvrStart = get(d, pos, 8);
		long realStart = get(d, pos + 8, 8);
		long packetStart = get(d, pos + 16, 8);
		long packetStart90 = get(d, pos + 24, 8);
		int duration = (int)get(d, pos + 32, 4);
		int bitrate = (int)get(d, pos + 36, 4);
		int encryptSize = (int)get(d, pos + 40, 4);
		DvrEncryptionInfoHolder encrypts = null;
		// An encryption size of zero or less leaves encrypts null.
		if (encryptSize > 0)
		{
			byte[] b = new byte[encryptSize];
			System.arraycopy(d, pos + 44, b, 0, encryptSize);
			encrypts = new DvrEncryptionInfoHolder();
			encrypts.deserialize(b);
		}
		return new UUIDDvrHeaderData(d[16] & 0xff, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// A 4 byte length at 20, with the data starting at 24.
		int len = (int)get(d, UUID_BODY, 4);
		byte[] data = new byte[len];
		System.arraycopy(d, UUID_BODY + 4, data, 0, len);
		return new UUIDMetadataData(data);
	}

	/**
	 * Sample encryption atom: with flag 0x01 the algorithm, IV size and key id follow the flags;
	 * then the sample count and the per-sample entries.
	 */
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// Flags come from the uuid's version and flags word. With 0x01, a 3 byte algorithm, a 1
		// byte IV size and a 16 byte key id come before the count. The key id is skipped.
		int flags = (int)get(d, 17, 3);
		int pos = UUID_BODY;
		int algorithmId = 0;
		int ivSize = 0;
		if ((flags & 0x01) != 0)
		{
			algorithmId = (int)get(d, pos, 3);
			ivSize = d[pos + 3] & 0xff;
			pos += 4 + 16;
		}
		int count = (int)get(d, pos, 4);
		// Everything after the count is passed on unparsed. Without flag 0x01 it starts at 24, and
		// with it at 44.
		byte[] data = new byte[d.length - pos - 4];
		System.arraycopy(d, pos + 4, data, 0, data.length);
		return new UUIDPlayReadyData(d[16] & 0xff, ivSize, count, flags, algorithmId, data);
	}
}
