// Stand-in: the frame reader of the JLayer build the server was made for, which reads MPEG audio frames through
// the server's IRandomAccessReader (the served JLayer's Bitstream reads an InputStream and keeps its frame private).
// readFrame() finds the next frame header from the reader's position and reads the frame's data into frame_bytes.
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;

public final class Bitstream
{
	// data of the current frame after its 4 header bytes, and its size (-1 when no frame is open)
	public byte[] frame_bytes = new byte[1732];
	public int framesize = -1;

	private IRandomAccessReader reader;
	private long headerPos = 0;
	private int tailSize = 0;
	private boolean first = true;

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
		byte[] b = new byte[10];
		reader.seek(0);
		if (reader.read(b, 0, 10) == 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3')
			headerPos = 10 + (((b[6] & 0x7f) << 21) | ((b[7] & 0x7f) << 14) | ((b[8] & 0x7f) << 7) | (b[9] & 0x7f)) + ((b[5] & 0x10) != 0 ? 10 : 0);
		long length = reader.length();
		if (length - 128 >= headerPos)
		{
			byte[] tag = new byte[3];
			reader.seek(length - 128);
			if (reader.read(tag, 0, 3) == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
				tailSize = 128;
		}
		reader.seek(headerPos);
	}

	// the size of the ID3v2 tag in front of the frames
	public long header_pos()
	{
		return headerPos;
	}

	// the size of the ID3v1 tag behind the frames
	public int tail_size()
	{
		return tailSize;
	}

	// the next frame from the reader's position, or null at the end of the frames
	public Header readFrame()
	{
		long end = reader.length() - tailSize;
		byte[] b = new byte[4];
		long pos = reader.getFilePointer();
		while (pos + 4 <= end)
		{
			reader.seek(pos);
			if (reader.read(b, 0, 4) < 4)
				break;
			int headerstring = MP3BufferedDecoder.syncHeader((byte)0, b, null);
			if (headerstring != 0)
			{
				Header header = new Header(headerstring);
				if (header.framesize > 0 && pos + 4 + header.framesize <= end)
				{
					if (frame_bytes.length < header.framesize)
						frame_bytes = new byte[header.framesize];
					if (reader.read(frame_bytes, 0, header.framesize) < header.framesize)
						break;
					if (first)
						header.parseVBR(frame_bytes);
					first = false;
					framesize = header.framesize;
					return header;
				}
			}
			pos++;
		}
		reader.seek(end);
		return null;
	}

	public void closeFrame()
	{
		framesize = -1;
	}

	// back to the first frame
	public void rewind()
	{
		reader.seek(headerPos);
		framesize = -1;
	}

	// the reader stays open: its owner closes it
	public void close()
	{
		closeFrame();
	}
}
