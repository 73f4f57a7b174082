// Stand-in: the MPEG audio frame header of the JLayer build the server was made for. The served JLayer's Header
// has no samples_per_frame() nor getSyncHeader(byte[]) and cannot be built from outside its Bitstream, so this
// class takes its place (with the standard MPEG audio tables under JLayer's names).
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public final class Header
{
	public static final int MPEG2_LSF = 0;
	public static final int MPEG1 = 1;
	public static final int MPEG25_LSF = 2;

	// [version][sample frequency index]
	public static final int[][] frequencies = {{22050, 24000, 16000, 1}, {44100, 48000, 32000, 1}, {11025, 12000, 8000, 1}};

	private static final int[] LSF_L1 = {0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000, 0};
	private static final int[] LSF_L23 = {0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0};

	// [version][layer - 1][bitrate index], in bits per second
	public static final int[][][] bitrates = {
		{LSF_L1, LSF_L23, LSF_L23},
		{{0, 32000, 64000, 96000, 128000, 160000, 192000, 224000, 256000, 288000, 320000, 352000, 384000, 416000, 448000, 0},
		 {0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 384000, 0},
		 {0, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 0}},
		{LSF_L1, LSF_L23, LSF_L23}};

	// bytes of the frame after its 4 header bytes
	public int framesize;

	private int headerstring;
	private MP3HeaderData data = new MP3HeaderData();
	private boolean vbr = false;
	private int vbrFrames = 0;
	private int vbrBytes = 0;

	Header(int headerstring)
	{
		this.headerstring = headerstring;
		MP3BufferedDecoder.decodeHeader(headerstring, 0, data);
		framesize = MP3BufferedDecoder.calculateFrameSize(data);
	}

	// reads a Xing VBR header (frame and byte counts) from the frame's data
	void parseVBR(byte[] frame)
	{
		int offset = (data.h_version == MPEG1 ? (data.h_mode == 3 ? 17 : 32) : (data.h_mode == 3 ? 9 : 17)) + (data.h_protection_bit == 0 ? 2 : 0);
		if (offset + 16 > framesize || frame[offset] != 'X' || frame[offset + 1] != 'i' || frame[offset + 2] != 'n' || frame[offset + 3] != 'g')
			return;
		vbr = true;
		int flags = frame[offset + 7];
		int pos = offset + 8;
		if ((flags & 1) != 0)
		{
			vbrFrames = readInt(frame, pos);
			pos += 4;
		}
		if ((flags & 2) != 0)
			vbrBytes = readInt(frame, pos);
	}

	private static int readInt(byte[] b, int pos)
	{
		return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
	}

	public int layer()
	{
		return data.h_layer;
	}

	public int mode()
	{
		return data.h_mode;
	}

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(data);
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(data);
	}

	public boolean vbr()
	{
		return vbr;
	}

	// bits per second: the average of a VBR stream, else the frame's
	public int bitrate()
	{
		if (vbr && vbrFrames > 0 && vbrBytes > 0)
			return (int)(vbrBytes * 8L * frequency() / ((long)vbrFrames * samples_per_frame()));
		return data.bitrate_instant();
	}

	// the frame count of a VBR stream, else the stream size over the frame size
	public int max_number_of_frames(int streamsize)
	{
		if (vbr && vbrFrames > 0)
			return vbrFrames;
		int size = framesize + 4 - data.h_padding_bit;
		return size <= 0 ? 0 : streamsize / size;
	}

	// the 4 header bytes
	public void getSyncHeader(byte[] syncHeader)
	{
		syncHeader[0] = (byte)(headerstring >>> 24);
		syncHeader[1] = (byte)(headerstring >>> 16);
		syncHeader[2] = (byte)(headerstring >>> 8);
		syncHeader[3] = (byte)headerstring;
	}
}
