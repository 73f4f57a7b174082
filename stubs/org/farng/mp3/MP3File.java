// Stand-in: the ID3 tag reading of the jid3lib build the server was made for (its MP3File reads through the
// server's IRandomAccessReader); no registry serves that library. It reads the ID3v1 tag at the end of the file
// and the frames of the ID3v2 tag (versions 2.2 to 2.4) at its start.
package org.farng.mp3;

import com.lanteza.io.IRandomAccessReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MP3File
{
	private AbstractID3v1 id3v1 = null;
	private List<AbstractID3v2Frame> id3v2 = null;

	public MP3File(IRandomAccessReader reader, boolean writable) throws IOException
	{
		long length = reader.length();
		if (length >= 128)
		{
			byte[] tag = new byte[128];
			reader.seek(length - 128);
			if (reader.read(tag, 0, 128) == 128 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
				id3v1 = new AbstractID3v1(tag);
		}

		byte[] header = new byte[10];
		reader.seek(0);
		if (reader.read(header, 0, 10) == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3')
		{
			int version = header[3];
			// Header flags in byte 5 are never read, so an extended header or an unsynchronised
			// tag is read as frames here, unlike jid3lib.
			byte[] data = new byte[syncsafe(header, 6)];
			int len = reader.read(data, 0, data.length);
			int idLen = version == 2 ? 3 : 4;
			int headerLen = version == 2 ? 6 : 10;
			id3v2 = new ArrayList<AbstractID3v2Frame>();
			int pos = 0;
			while (pos + headerLen <= len && data[pos] != 0)
			{
				String identifier = new String(data, pos, idLen, "ISO-8859-1");
				int size;
				if (version == 2)
					size = ((data[pos + 3] & 0xff) << 16) | ((data[pos + 4] & 0xff) << 8) | (data[pos + 5] & 0xff);
				else if (version == 3)
					size = ((data[pos + 4] & 0xff) << 24) | ((data[pos + 5] & 0xff) << 16) | ((data[pos + 6] & 0xff) << 8) | (data[pos + 7] & 0xff);
				else
					size = syncsafe(data, pos + 4);
				pos += headerLen;
				if (size < 0 || pos + size > len)
					break;
				byte[] body = new byte[size];
				System.arraycopy(data, pos, body, 0, size);
				id3v2.add(new AbstractID3v2Frame(identifier, new AbstractMP3FragmentBody(identifier, body)));
				pos += size;
			}
		}
	}

	private static int syncsafe(byte[] b, int offset)
	{
		return ((b[offset] & 0x7f) << 21) | ((b[offset + 1] & 0x7f) << 14) | ((b[offset + 2] & 0x7f) << 7) | (b[offset + 3] & 0x7f);
	}

	public boolean hasID3v1Tag()
	{
		return id3v1 != null;
	}

	public AbstractID3v1 getID3v1Tag()
	{
		return id3v1;
	}

	public boolean hasID3v2Tag()
	{
		return id3v2 != null;
	}

	// the frames of the ID3v2 tag
	public List<AbstractID3v2Frame> getID3v2Tag()
	{
		return id3v2;
	}
}
