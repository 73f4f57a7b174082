/*
 * Holds five boolean flags for a DVR stream store and converts them to and from a two-byte form: a
 * version byte of 1 followed by a flag byte. serialize and deserialize must agree on the bit
 * layout: recording 1, paused 2, live 4, can-record 8, can-play 16. Both directions catch
 * exceptions, log them and print the stack trace; serialize then keeps whatever was written, and
 * deserialize returns null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private static final Class<DvrStreamStoreState> logClass = DvrStreamStoreState.class;
	
	private boolean recording = false;
	private boolean recordingPaused = false;
	private boolean live = false;
	/**
	 * Each of these two flags has two getters (isCanRecord and canRecord, isCanPlay and canPlay)
	 * that return the same field.
	 */
	private boolean canRecordFlag = false;
	private boolean canPlayFlag = false;
	
	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.canRecordFlag = canRecord;
		this.canPlayFlag = canPlay;
	}
	public boolean isCanRecord() {return canRecordFlag;}
	public void setCanRecord(boolean canRecord) {this.canRecordFlag = canRecord;}
	public boolean isCanPlay() {return canPlayFlag;}
	public void setCanPlay(boolean canPlay) {this.canPlayFlag = canPlay;}

	public void setRecording(boolean recording) {this.recording = recording;}
	public void setRecordingPaused(boolean recordingPaused) {this.recordingPaused = recordingPaused;}
	public void setLive(boolean live) {this.live = live;}
	
	public boolean isRecording() {return recording;}
	public boolean isRecordingPaused() {return recordingPaused;}
	public boolean isLive() {return live;}
	public boolean canRecord() {return canRecordFlag;}
	public boolean canPlay() {return canPlayFlag;}
	
	/**
	 * Writes into an in-memory stream, so the result is two bytes; if an exception occurs, the
	 * array holds only what was written before it.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos);
		return baos.toByteArray();
	}
	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			byte version = 1;
			dos.writeByte(version);
		
			// The flags are distinct powers of two, so their sum equals a bitwise OR; for example,
			// recording, live and canPlay give 1 + 4 + 16 = 21.
			int flags = (recording ? 1 : 0) + (recordingPaused ? 2 : 0) + (live ? 4 : 0) + (canRecordFlag ? 8 : 0) + (canPlayFlag ? 16 : 0);
			dos.writeByte((byte)flags);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.concat(-25 - -12, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * ByteBuffer.wrap reads the given array directly, starting at index 0.
	 */
	public static DvrStreamStoreState deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}

	/**
	 * Reads from the buffer's current position and advances it by two bytes. A buffer with fewer
	 * than two bytes remaining throws BufferUnderflowException, which is caught and turned into a
	 * null result.
	 */
	public static DvrStreamStoreState deserialize(ByteBuffer bb)
	{
		try
		{
			byte version = bb.get();
			// The byte is sign-extended, but only the low five bits are tested, so that has no
			// effect; for example, 21 decodes to recording, live and canPlay.
			int flags = bb.get();
			boolean recording = (flags & 1) != 0;
			boolean recordingPaused = (flags & 2) != 0;
			boolean live = (flags & 4) != 0;
			boolean canRecord = (flags & 8) != 0;
			boolean canPlay = (flags & 0x10) != 0;
			return new DvrStreamStoreState(recording, recordingPaused, live, canRecord, canPlay);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.concat(277 / 46, "") + e.toString());
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence("", 49 * 19), recording, recordingPaused, live, canRecordFlag, canPlayFlag);
	}
}
