// Stand-in: the body of an ID3v2 frame, from the jid3lib build the server was made for (see MP3File). Text (T...),
// comment (COMM/COM), URL (W...) and attached picture (APIC/PIC) bodies are decoded; others have no description.
package org.farng.mp3;

import java.util.HashMap;
import java.util.Map;

public class AbstractMP3FragmentBody
{
	private String description = null;
	private Map<String, Object> objects = new HashMap<String, Object>();

	public AbstractMP3FragmentBody(String identifier, byte[] body)
	{
		if (body.length == 0)
			return;
		int encoding = body[0] & 0xff;
		int[] pos = {1};
		if (identifier.startsWith("T") && !identifier.equals("TXXX") && !identifier.equals("TXX"))
		{
			objects.put("Text Encoding", new Long(encoding));
			description = text(body, pos, encoding, body.length);
			objects.put("Text", description);
		}
		else if (identifier.equals("COMM") || identifier.equals("COM"))
		{
			pos[0] = 4;
			objects.put("Text Encoding", new Long(encoding));
			objects.put("Description", text(body, pos, encoding, body.length));
			description = text(body, pos, encoding, body.length);
			objects.put("Text", description);
		}
		else if (identifier.startsWith("W") && !identifier.equals("WXXX") && !identifier.equals("WXX"))
		{
			pos[0] = 0;
			description = text(body, pos, 0, body.length);
			objects.put("URL", description);
		}
		else if (identifier.equals("APIC") || identifier.equals("PIC"))
		{
			objects.put("Text Encoding", new Long(encoding));
			String mimeType;
			if (identifier.equals("PIC"))
			{
				mimeType = "image/" + text(body, new int[]{1}, 0, Math.min(4, body.length)).toLowerCase();
				pos[0] = 4;
			}
			else
				mimeType = text(body, pos, 0, body.length);
			objects.put("MIME Type", mimeType);
			if (pos[0] < body.length)
				objects.put("Picture Type", new Long(body[pos[0]++] & 0xff));
			description = text(body, pos, encoding, body.length);
			objects.put("Description", description);
			byte[] picture = new byte[Math.max(0, body.length - pos[0])];
			System.arraycopy(body, Math.min(pos[0], body.length), picture, 0, picture.length);
			objects.put("Picture Data", picture);
		}
	}

	// reads a string of the given encoding up to its terminator (or end) and moves pos past it
	private static String text(byte[] b, int[] pos, int encoding, int end)
	{
		boolean wide = encoding == 1 || encoding == 2;
		int start = pos[0];
		int stop = start;
		while (stop < end && !(b[stop] == 0 && (!wide || (stop + 1 < end && b[stop + 1] == 0 && (stop - start) % 2 == 0))))
			stop++;
		pos[0] = Math.min(end, stop + (wide ? 2 : 1));
		String charset = encoding == 1 ? "UTF-16" : encoding == 2 ? "UTF-16BE" : encoding == 3 ? "UTF-8" : "ISO-8859-1";
		return new String(b, start, stop - start, java.nio.charset.Charset.forName(charset));
	}

	public String getBriefDescription()
	{
		return description;
	}

	public Object getObject(String identifier)
	{
		return objects.get(identifier);
	}
}
