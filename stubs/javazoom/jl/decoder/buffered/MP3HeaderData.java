// Stand-in: the fields of an MPEG audio frame header, for the buffered MP3 header decoding that the served
// JLayer release does not hold; its tables come from JLayer's Header.
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

public class MP3HeaderData
{
	public int h_version = Header.MPEG1;
	public int h_layer = 0;
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	public int h_mode = 0;
	public int h_mode_extension = 0;

	// bits per second of this frame
	public int bitrate_instant()
	{
		return h_layer < 1 || h_layer > 3 ? 0 : Header.bitrates[h_version][h_layer - 1][h_bitrate_index];
	}
}
