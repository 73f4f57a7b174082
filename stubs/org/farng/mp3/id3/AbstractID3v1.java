// Stand-in: the ID3v1 (and v1.1) tag of an MP3 file, from the jid3lib build the server was made for
// (see org.farng.mp3.MP3File). The genre is given as its number.
package org.farng.mp3.id3;

public class AbstractID3v1
{
	private byte[] tag;

	// the 128 bytes that start with TAG
	public AbstractID3v1(byte[] tag)
	{
		this.tag = tag;
	}

	private String field(int offset, int len)
	{
		int end = offset;
		while (end < offset + len && tag[end] != 0)
			end++;
		return new String(tag, offset, end - offset, java.nio.charset.StandardCharsets.ISO_8859_1).trim();
	}

	// ID3v1.1 keeps the track number in the comment's last byte, after a zero
	private boolean hasTrack()
	{
		return tag[125] == 0 && tag[126] != 0;
	}

	public String getSongTitle()
	{
		return field(3, 30);
	}

	public String getLeadArtist()
	{
		return field(33, 30);
	}

	public String getAlbumTitle()
	{
		return field(63, 30);
	}

	public String getYearReleased()
	{
		return field(93, 4);
	}

	public String getSongComment()
	{
		return field(97, hasTrack() ? 28 : 30);
	}

	public String getTrackNumberOnAlbum()
	{
		return hasTrack() ? Integer.toString(tag[126] & 0xff) : "";
	}

	public String getSongGenre()
	{
		return (tag[127] & 0xff) == 0xff ? "" : Integer.toString(tag[127] & 0xff);
	}
}
