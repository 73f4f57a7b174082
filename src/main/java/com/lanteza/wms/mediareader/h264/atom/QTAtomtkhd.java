/*
 * Holds the fields of one track header atom as set by a reader. The two time setters also convert
 * the raw seconds into java.util.Date values, and the flag accessors test single bits of the
 * stored flags.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	/**
	 * -1 shows that setTrackId has not been called.
	 */
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	/**
	 * Until setCreationTime or setModificationTime runs, both dates hold the time this object was
	 * built, not a value from the file.
	 */
	private Date creationDate = new Date();
	private Date modificationDate = new Date();

	public QTAtomtkhd(String parentName, long size, long position, long skip)
	{
		super(parentName, size, position, skip);
	}
	
	public QTAtomtkhd(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	@Override
	public String toString()
	{
		// These labels are joined with the header fields, in the order below, into one diagnostic
		// line.
		String label1 = FileChunk.concat(42,"[_Myabdzzw4nbnh| ");
		String label2 = Base64.subSequence(")&hnoynx7", 5);
		String label3 = FileChunk.concat(74,"fk?$4*j");

		String label4 = Base64.subSequence("%ruijaBh7", 5);
		String label5 = FileChunk.concat(1209,"9~nn|jv//x");
		String label6 = Base64.subSequence(">|rdcwmjhSado1", 30);
		String label7 = FileChunk.concat(4,"$hicaochmyg`~E{~q/");
		String label8 = FileChunk.concat(105,"i>9-.%\u001895&;n");
		String label9 = Base64.subSequence("3`gwtsQ\u007fr{uj%",435);
		return label1+super.type+label2+super.offset+label3+super.size+label4+trackId+label5+duration+label6+creationDate+label7+modificationDate+label8+trackWidth+label9+trackHeight+"}";
	}

	public long getTrackId()
	{
		return trackId;
	}
	
	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}
	
	public long getCreationTime()
	{
		return creationTime;
	}
	
	public Date getCreationTimeDate()
	{
		return creationDate;
	}
	
	public void setCreationTime(long creationTime)
	{
		// For example, a raw value of 2082844800 gives Date(0), and any smaller raw value gives
		// negative milliseconds. Only the Date is derived; the raw seconds are kept unchanged for
		// getCreationTime.
		this.creationTime = creationTime;
		// seconds since 1904-01-01 converted to milliseconds since 1970-01-01
		creationDate = new Date((creationTime-2082844800)*1000L);
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationDate;
	}
	
	public void setModificationTime(long modificationTime)
	{
		// The same offset applies here, so equal raw times always give equal dates.
		this.modificationTime = modificationTime;
		// seconds since 1904-01-01 converted to milliseconds since 1970-01-01
		modificationDate = new Date((modificationTime-2082844800)*1000L);
	}

	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}
	
	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}
	
	public void setVolume(int volume)
	{
		this.volume = volume;
	}
	
	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}
 
	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}
	
	public int getFlags()
	{
		return flags;
	}
	
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	/**
	 * Each check masks one bit and compares it with that bit's own value. For example, flags 0x03
	 * makes enabled and in-movie true, while in-preview and in-poster are false.
	 */
	public boolean isTrackEnabled()
	{
		return((flags & 0x01) == 1);
	}
	
	public boolean isTrackInMovie()
	{
		return((flags & 0x02) == 2);
	}

	public boolean isTrackInPreview()
	{
		return((flags & 0x04) == 4);
	}

	public boolean isTrackInPoster()
	{
		return((flags & 0x08) == 8);
	}
	
}
