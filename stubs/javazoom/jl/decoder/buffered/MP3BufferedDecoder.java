// Stand-in: decodes MPEG audio frame headers from a byte buffer, which the served JLayer release does only
// from a Bitstream; it uses JLayer's Header tables.
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

public class MP3BufferedDecoder
{
	// the four header bytes as an int when they hold a valid frame header (sync word, version, layer,
	// bitrate and sample rate), else 0
	public static int syncHeader(byte syncmode, byte[] bytes, MP3HeaderData header)
	{
		int headerstring = ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
		if ((headerstring & 0xffe00000) != 0xffe00000)
			return 0;
		if (((headerstring >>> 19) & 3) == 1 || ((headerstring >>> 17) & 3) == 0)
			return 0;
		if (((headerstring >>> 12) & 0xf) == 0xf || ((headerstring >>> 10) & 3) == 3)
			return 0;
		return headerstring;
	}

	public static void decodeHeader(int headerstring, int syncmode, MP3HeaderData header)
	{
		header.h_version = (headerstring >>> 19) & 1;
		if (((headerstring >>> 20) & 1) == 0)
			header.h_version = Header.MPEG25_LSF;
		header.h_layer = 4 - ((headerstring >>> 17) & 3);
		header.h_protection_bit = (headerstring >>> 16) & 1;
		header.h_bitrate_index = (headerstring >>> 12) & 0xf;
		header.h_sample_frequency = (headerstring >>> 10) & 3;
		header.h_padding_bit = (headerstring >>> 9) & 1;
		header.h_mode = (headerstring >>> 6) & 3;
		header.h_mode_extension = (headerstring >>> 4) & 3;
	}

	public static int frequency(MP3HeaderData header)
	{
		return Header.frequencies[header.h_version][header.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData header)
	{
		if (header.h_layer == 1)
			return 384;
		if (header.h_layer == 3 && header.h_version != Header.MPEG1)
			return 576;
		return 1152;
	}

	// the frame's size in bytes after its 4 header bytes
	public static int calculateFrameSize(MP3HeaderData header)
	{
		int bitrate = header.bitrate_instant();
		int frequency = frequency(header);
		if (frequency <= 0)
			return 0;
		int framesize;
		if (header.h_layer == 1)
			framesize = ((12 * bitrate / frequency) + header.h_padding_bit) * 4;
		else if (header.h_layer == 3 && header.h_version != Header.MPEG1)
			framesize = 72 * bitrate / frequency + header.h_padding_bit;
		else
			framesize = 144 * bitrate / frequency + header.h_padding_bit;
		return framesize - 4;
	}
}
