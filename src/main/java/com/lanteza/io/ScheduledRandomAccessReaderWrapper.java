/*
 * Wraps another reader and serves reads and writes from a local byte array, refilling it in the
 * background through the IOScheduler. A single FileChunk is the target of the one ioRequest. The
 * caller sets the chunk's position, makes it pendingChunk and submits. A worker fills it in
 * executeIORequest and publishes it as readyChunk. fillBuffer then swaps the chunk's array with
 * the local buffer. seekOrWait waits on ioRequest's monitor while a request is not idle, and
 * prefetch starts the next fill once the cursor passes readAheadTrigger in the current direction.
 * position is this wrapper's own cursor; only the worker moves the wrapped reader.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter 
{
	
	public static final int DEFAULT_BUFFERSIZE = 65536;
	public static final int DEFAULT_READAHEADTRIGGER = 32768;
	public static final int BUFFERPADDING = 0;
	
	private long position = 0; 
	/**
	 * Size of the chunk array and of the local buffer; the two arrays are swapped, so both keep
	 * this length.
	 */
	private int bufferSize = DEFAULT_BUFFERSIZE; 
	/**
	 * Offset into the buffer that decides prefetching: moving forward, reads past it request the
	 * next chunk; in reverse, reads before it request the previous one.
	 */
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER; 
	private int direction = 1; 
	
	private IRandomAccessReader reader = null;		// the wrapped reader that fills the chunks
	private IMediaStream stream = null;
	private long totalLength = 0;
	
	private IORequest ioRequest = null;
	
	private FileChunk chunk = null;

	private byte[] buffer = null;
	private int bufferLength = 0;
	/**
	 * -1 until the first chunk is installed; read and write then wait for the fill that open
	 * started.
	 */
	private long bufferStart = -1;
	/**
	 * Set once a prefetch has been requested for the current buffer, so read and write do not
	 * request again until fillBuffer installs a new chunk.
	 */
	private boolean needsRefresh = false;
	/**
	 * pendingChunk is what the worker fills next; readyChunk is the last chunk filled with at
	 * least one byte, and fillBuffer clears it after checking it.
	 */
	private FileChunk pendingChunk = null;
	private FileChunk readyChunk = null;

	private IOScheduler scheduler = null;
	
	private boolean opened = false;

	public ScheduledRandomAccessReaderWrapper( IMediaStream stream, IRandomAccessReader reader, int bufferSize, int readAheadTrigger)
	{
		this.reader = reader;
		this.stream = stream;
		// Read once; the bounds in read and write use this value for the wrapper's lifetime.
		this.totalLength = reader.length();

		this.ioRequest = new IORequest( this );
		
		if (stream != null)
		{
			this.scheduler = stream.getStreams().getVHost().getIOScheduler();
		}


		// starts empty 
		this.bufferSize = bufferSize;
		this.readAheadTrigger = readAheadTrigger;
		// The chunk's array and buffer are both bufferSize bytes, because fillBuffer exchanges
		// them.
		this.chunk = new FileChunk(0, this.bufferSize);
		this.chunk.allocate();
		buffer = new byte[this.bufferSize];

	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension) {
	}
	
	public void open() throws IOException
	{
		opened = true;
		
		// Waits for any request still running before the chunk is reused for the first fill.
		seekOrWait(-1);
		
		// The first fill starts at offset 0.
		this.chunk.setPos(0);
		this.pendingChunk = chunk;
		scheduler.execute(ioRequest);

	}
	
	public void close()
	{
		boolean isIOInProgress = false;
		
		synchronized( ioRequest )
		{
			// State 2 is treated as in process: in any other state, opened is cleared at once
			// under the lock, so a worker that has not yet run skips the fill.
			if (ioRequest.getState() != 2)	// not in process
			{
				opened = false;
				isIOInProgress = true;
			}
		}
		
		// When the request is in state 2, this waits for it before clearing opened.
		if (!isIOInProgress)
		{
			seekOrWait(-1);
			
			synchronized( ioRequest )
			{
				opened = false;
			}
		}
	}
	
	
	public void executeIORequest()
	{
		// Once opened is cleared, queued requests do nothing.
		if (!opened)
			return;
		
		if (reader == null)
			return;	// nothing to do
		
		FileChunk chunkToFill = pendingChunk;
		if (chunkToFill != null)
		{
			
	
			byte[] chunkBuffer = chunkToFill.getBuffer();
			// Asks for the whole chunk array; the wrapped reader may return fewer bytes near the
			// end of the file.
			int bytesToRead = chunkBuffer.length;
			int bytesRead = 0;
			
			try
			{
				long readPos = 0;
				readPos = chunkToFill.getPos();
				// The wrapped reader is seeked to the chunk position on every fill, since its
				// pointer may have moved since the last one.
				reader.seek(readPos);
				bytesRead = reader.read(chunkBuffer, 0, bytesToRead);
				chunkToFill.setLength(bytesRead);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.subSequence("", 5)+e.toString());
				e.printStackTrace();
			}
			
			
			// A result of zero or less, or an exception, leaves readyChunk as it was, so
			// fillBuffer can find no matching data and give up after its one request.
			if (bytesRead > 0)
			{
				readyChunk = chunkToFill;

			}

		}
	}
	
	private final boolean seekOrWait(long pos)
	{
		boolean seeked = false;

		// With pos >= 0 it first tries to move a request still queued (state 1) to the new
		// position, avoiding a second submission; only then does it return true.
		if (pos >= 0)
		{
			synchronized( ioRequest )
			{
				if (ioRequest.getState() == 1)	// pending
				{
					if (pendingChunk != null)
					{		
						pendingChunk.setPos( pos );
						seeked = true;
					}
				}
			}
		}
		
		if (!seeked)
		{
			try
			{
					synchronized( ioRequest )
					{
						// Otherwise it waits on ioRequest unless the request is idle (state 0);
						// the client is touched and its waiting-for-I/O count raised and lowered
						// around the wait.
						if (ioRequest.getState() != 0)
						{
						
							Client client = null;
							if (stream != null)
								client = (Client)stream.getClient();
							
							if (client != null)
							{
								client.touch();
								client.incWaitingForIOCount();				
							}
							
							ioRequest.wait();
							
							if (client != null)
							{
								client.touch();
								client.decWaitingForIOCount();	
							}
						}
					}
			}
			catch (Exception e)
			{
				// An InterruptedException from the wait also ends up here and is only logged.
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(FileChunk.concat(1075, "")+e.toString());
			}
		}

		return seeked;
	}
	
	/**
	 * Makes at most two passes: the first uses the ready chunk if it holds pos; if not, it
	 * requests a chunk and loops to wait for it; a second miss logs and returns false.
	 */
	private final boolean fillBuffer( long pos, int length )
	{
		boolean filled = true;
		boolean prerequested = false;
		
		do
		{
			seekOrWait(-1);
			
			FileChunk chunk = readyChunk;
			if (chunk != null)
			{
				long chunkPos = chunk.getPos();
				long chunkLength = chunk.getLength();

				// The chunk is used only if pos lies in [chunkPos, chunkPos + length); a chunk at
				// 65536 of length 65536 covers 65536 to 131071.
				if ((pos >= chunkPos) && (pos < (chunkPos + chunkLength)))
				{
					// found our data
				}
				else
				{
					chunk = null;
				}
				// Cleared on both paths, so the same chunk is not offered twice.
				readyChunk = null;

			}
			
			
			if (chunk != null)
			{
				bufferLength = chunk.getLength();
				bufferStart = chunk.getPos();
				// Swaps arrays instead of copying: the filled array becomes the local buffer, and
				// the old local array goes back into the chunk for the next fill.
				byte[] pbuf = buffer;
				buffer = chunk.getBuffer();
				chunk.setBuffer(pbuf);
				
				// A fresh buffer lets the next read or write consider a prefetch again.
				needsRefresh = false;
				
				filled = true;
				break;
			}
			else
			{
				if (prerequested)
				{
					
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.subSequence("", 54)+reader.getMediaName()+FileChunk.concat(5, "")+pos+""+length);
					filled = false;
					break;
				}
				else
				{
					// If pos is before the buffer, the chunk starts one buffer back, or at pos if
					// pos is further back; otherwise it starts one buffer forward, or at pos if
					// pos is at least two buffers past bufferStart. With bufferStart 0 and size
					// 65536, pos 70000 gives 65536 and pos 140000 gives 140000.
					long chunkStart = bufferStart;
					long desiredChunkStart = pos;
	
					if (pos < chunkStart)
					{
						chunkStart = chunkStart - bufferSize;
						if (pos < chunkStart)
						{
							desiredChunkStart = pos ;
						}
						else
						{
							desiredChunkStart = chunkStart ;
						}				
					}
					else
					{
						// is the desire pos > the current buffer? then just start the buffer at the requested pos and not any further back 
						// the buffer will be filled moving forward - incase we don't have the full buffer size left, the read should fill whatever it can.
						chunkStart = chunkStart + bufferSize;
						if (pos >= (chunkStart + bufferSize))
						{
							desiredChunkStart = pos ;
						}
						else
						{
							desiredChunkStart = chunkStart ;
						}				
					}
	
					
					if (desiredChunkStart < 0)
						desiredChunkStart = 0;
					
					// Pulled back so that the chunk ends at the end of the file: with totalLength
					// 100000, a start of 65536 becomes 34464.
					if ((desiredChunkStart + bufferSize) > totalLength)
					{
						desiredChunkStart = (totalLength - bufferSize);
					}
					

	
					this.chunk.setPos(desiredChunkStart);
					pendingChunk = this.chunk;
					// The next pass of the loop waits in seekOrWait for this fill.
					scheduler.execute(ioRequest);
					prerequested = true;
				}
	
				// Keeps the loop running; the breaks above end it on a hit or after the second
				// miss.
				filled = false;
			}
		}
		while( !filled );
		
		return filled;
	}
	
	public long getFilePointer()
	{
		return position;
	}
	
	private final void prefetch( long pos )
	{
		
		long desiredChunkStart = -1 ;
		
		if (direction == 1)
		{
			// Moving forward with bufferStart 0, readAheadTrigger 32768 and bufferSize 65536, pos
			// 40000 requests the chunk at 65536; in reverse, the previous chunk starts one buffer
			// earlier.
			if (pos > (bufferStart + readAheadTrigger))
			{
				desiredChunkStart = bufferStart + bufferSize - BUFFERPADDING;
			}
		}
		else
		{
			if (pos < (bufferStart + readAheadTrigger))
			{
				desiredChunkStart = bufferStart - bufferSize + BUFFERPADDING;
			}
		}
		
		if (desiredChunkStart != -1)
		{	
			if ( desiredChunkStart < 0 )
				desiredChunkStart = 0;
			
			if ((desiredChunkStart + bufferSize) > totalLength)
			{
				desiredChunkStart = (totalLength - bufferSize);
			}
			
			if ( desiredChunkStart < 0 )
				desiredChunkStart = 0;
			
			// Nothing is requested when clamping pins the target to the current buffer at either
			// end of the file; needsRefresh is still set, so the check is not repeated for this
			// buffer.
			if (desiredChunkStart != bufferStart)
			{
				// A request still queued is retargeted; otherwise this waits for any running fill
				// and submits a new one.
				if (!seekOrWait( desiredChunkStart ))
				{
					chunk.setPos(desiredChunkStart);
					pendingChunk = chunk;
					scheduler.execute(ioRequest);
				}
			}
			
			needsRefresh = true;
		}

	}
	
	public int getDirecton()
	{
		return direction;
	}
	
	public void setDirecton(int direction)
	{
		// A change of direction clears needsRefresh, so a prefetch in the new direction can start
		// at once from the current position.
		boolean changed = (this.direction != direction);
		this.direction = direction;
		if (changed)
		{
			this.needsRefresh = false;
		}

		
		if (!needsRefresh)
		{
			prefetch( position );
		}
	}
	
	public void seek(long position)
	{
		// Only moves the cursor; no I/O happens until read or write.
		this.position = position;
	}
	
	public int write(IFasterByteArrayOutputStream buffer, int bufferOffset, int byteCount, int pad, int align)
	{
		// Returns -1 at or past the end; a count that runs past the end is cut down, so position
		// 99000 with count 2000 and length 100000 writes 1000.
		if ((reader == null) || (totalLength <= 0) || (position >= totalLength))
			return -1;
		
		if (byteCount == 0)
			return 0;
		
		if (position+byteCount > totalLength)
			byteCount = (int)(totalLength - position);
		
		int totalWriteLen = 0;
		int writeBytes = 0;
		
		if (bufferStart < 0)
			seekOrWait(-1);
		
		while( true )
		{

			// Three cases: the whole range is in the buffer; only a prefix is, which is written
			// before looping for the rest; or none is, and the chunk holding position is loaded.
			if ((bufferStart >= 0) &&
				(position >= bufferStart) &&
				(position+byteCount <= bufferStart+bufferLength)
				)
			{
				// It is in this chunk
				
				writeBytes = buffer.write(
					this.buffer, 
					(int)(position - bufferStart),
					byteCount,
					bufferOffset,
					pad,
					align);

				totalWriteLen += writeBytes;

				position += byteCount;
				bufferOffset += byteCount;
				
				break;	// read done
			}
			else
			if ((position >= bufferStart) &&
				(position+1 <= bufferStart+bufferLength)
				)
			{
				// It is in this chunk, but we need more
				  
				writeBytes = bufferLength - (int)(position - bufferStart);
				
				totalWriteLen += buffer.write(
						this.buffer, 
						(int)(position - bufferStart),
						writeBytes,
						bufferOffset,
						pad,
						align
						);

				position += writeBytes;
				byteCount -= writeBytes;
				bufferOffset += writeBytes;
			}
			else
			{	
				// Not in this chunk; load a new one
				
				if (!fillBuffer( position, byteCount ))
				{
					// -1 only when nothing was transferred; otherwise the partial count is
					// returned.
					if (totalWriteLen==0)
						totalWriteLen = -1;
					break;
				}
			}
		
		}
		
		// After each call a prefetch is considered, unless one was already requested for this
		// buffer.
		if (!needsRefresh)
		{
			prefetch( position );
		}
		
		return totalWriteLen;
	}


	public int read(byte[] buffer, int bufferOffset, int byteCount)
	{
		if ((reader == null) || (totalLength <= 0) || (position >= totalLength))
			return -1;
		
		if (byteCount == 0)
			return 0;
		
		// Same trimming as write: position 99000 with count 2000 and length 100000 reads 1000
		// bytes.
		if (position+byteCount > totalLength)
			byteCount = (int)(totalLength - position);
		
		int readLen = byteCount;
		int totalReadLen = 0;
		
		if (bufferStart < 0)
			seekOrWait(-1);
		
		while( true )
		{

			if ((bufferStart >= 0) &&
				(position >= bufferStart) &&
				(position+byteCount <= bufferStart+bufferLength)
				)
			{
				// It is in this chunk
				  
				System.arraycopy(this.buffer, (int)(position - bufferStart), buffer, bufferOffset, byteCount);

				position += byteCount;
				totalReadLen+= byteCount;
				
				break;	// read done
			}
			else
			if ((position >= bufferStart) &&
				(position+1 <= bufferStart+bufferLength)
				)
			{
				// It is in this chunk, but we need more
				  
				int bcount = bufferLength - (int)(position - bufferStart);
				
				System.arraycopy(this.buffer, (int)(position - bufferStart), buffer, bufferOffset, bcount);

				position += bcount;
				totalReadLen+= bcount;

				byteCount -= bcount;
				bufferOffset += bcount;
			}
			else
			{	
				// Not in this chunk; load a new one
				
				if (!fillBuffer( position, byteCount ))
				{
					// A partial read returns its count; -1 only if no byte was copied.
					if (totalReadLen==0)
						totalReadLen = -1;
					break;
				}
			}
		
		}
		
		if (!needsRefresh)
		{
			prefetch( position );
		}
		
		return totalReadLen;
	}

	/**
	 * Metadata calls go straight to the wrapped reader and do not touch the buffer or the
	 * scheduler.
	 */
	public boolean exists()
	{
		return reader.exists();
	}
	
	public String getBasePath() 
	{
		return reader.getBasePath();
	}

	public String getMediaExtension() 
	{
		return reader.getMediaExtension();
	}

	public String getMediaName() 
	{
		return reader.getMediaName();
	}
	
	public String getPath() 
	{
		return reader.getPath();
	}
	
	public boolean isOpen() 
	{
		return reader.isOpen();
	}

	public long length() 
	{
		return reader.length();
	}

	public long lastModified() 
	{
		return reader.lastModified();
	}

	
}
