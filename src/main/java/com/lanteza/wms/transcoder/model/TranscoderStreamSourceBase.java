package com.lanteza.wms.transcoder.model;

/**
 * State common to the audio, video and data sources of a transcoder stream.
 */
public abstract class TranscoderStreamSourceBase
{
	protected TranscoderStream transcoderStream = null;
	protected boolean logStop = false;

	/**
	 * getTranscoderStream returns null until this has been called.
	 */
	public void init(TranscoderStream transcoderStream)
	{
		this.transcoderStream = transcoderStream;
	}

	public TranscoderStream getTranscoderStream()
	{
		return transcoderStream;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
