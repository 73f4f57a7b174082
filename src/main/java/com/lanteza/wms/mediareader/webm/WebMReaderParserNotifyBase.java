package com.lanteza.wms.mediareader.webm;

/**
 * Listener of the WebM parser; each event does nothing unless overridden.
 */
public class WebMReaderParserNotifyBase
{
	/**
	 * For one entry, onTrack always comes before onTrackVideo and onTrackAudio. onTrackAudio
	 * carries no track number, so a listener ties it to the preceding onTrack.
	 */
	public void onTrack(long trackNumber, long trackUid, byte[] type, long defaultDuration, String name, String codecId, byte[] codecPrivate)
	{
	}

	public void onTrackVideo(long trackNumber, long trackUid, long videoWidth, long videoHeight, long[] aspectRatio, double framerate, boolean defaulted)
	{
	}

	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
