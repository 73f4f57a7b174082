/*
 * Holds the parsed fields of a track fragment header for debug printing. Version, flags and track
 * id are always present, while the other five fields are optional and use -1 to mean absent.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TfhdData
{
	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	/**
	 * These five optional fields keep -1 when the header did not carry them, and toString leaves
	 * them out of its output.
	 */
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;
	
	public TfhdData(int version, int flags, int trackId, long baseDataOffset, int default_sample_description_index, int default_sample_duration, int default_sample_size, int default_sample_flags)
	{
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		// The constructor's default_sample_description_index parameter is stored in
		// sampleDescriptionIndex.
		this.sampleDescriptionIndex = default_sample_description_index;
		this.defaultSampleDuration = default_sample_duration;
		this.defaultSampleSize = default_sample_size;
		this.defaultSampleFlags = default_sample_flags;
	}

	@Override
	public String toString()
	{
		// The format always gets eight arguments. Each optional field gives either an empty string
		// or a labelled value followed by a space. For example, if only defaultSampleSize is 512,
		// the other four arguments are empty and only the size part appears. The sample flags part
		// is built by a nested String.format rather than by concatenation.
		return String.format(FileChunk.concat(15 * 41, ""),
				version, flags, trackId, 
				baseDataOffset==-1?"":Base64.subSequence("", 362 / 103)+baseDataOffset+" ",
				sampleDescriptionIndex==-1?"":Base64.subSequence("", 98 + 23)+sampleDescriptionIndex+" ",
				defaultSampleDuration==-1?"":FileChunk.concat(88 + 16, "")+defaultSampleDuration+" ",
				defaultSampleSize==-1?"":FileChunk.concat(900 / 149, "")+defaultSampleSize+" ",
				defaultSampleFlags==-1?"":String.format(FileChunk.concat(1235 / 184, ""), defaultSampleFlags));
		
	}
}
