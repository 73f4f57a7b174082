package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the video, audio and data tracks of an MP4 file together in time order. The current
 * sample is the one with the lowest time among the tracks that are not at their end; its type is
 * 9 (video), 8 (audio) or 18 (data).
 */
public class H264Cursor
{
	private static final int TYPE_VIDEO = 9;
	private static final int TYPE_AUDIO = 8;
	private static final int TYPE_DATA = 18;

	private QTMediaCursor video = null;
	private QTMediaCursor audio = null;
	private QTMediaCursor data = null;
	/**
	 * Tracks without a cursor start at end, so they never become current.
	 */
	private boolean videoAtEnd = true;
	private boolean audioAtEnd = true;
	private boolean dataAtEnd = true;
	private int currentType = 0;
	private QTMediaCursor current = null;
	/**
	 * Set by the last move and read by updateCurrent. After movePrevSample, reset and set calls
	 * also pick the latest track.
	 */
	private boolean reverse = false;

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack)
	{
		this(videoTrack, audioTrack, dataTrack, QTMediaCursor.TYPE_FULL);
	}

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack, int cursorType)
	{
		video = createCursor(videoTrack, cursorType);
		audio = createCursor(audioTrack, cursorType);
		data = createCursor(dataTrack, cursorType);
		videoAtEnd = video == null;
		audioAtEnd = audio == null;
		dataAtEnd = data == null;
		updateCurrent();
	}

	private static QTMediaCursor createCursor(QTAtomtrak track, int cursorType)
	{
		if (track == null)
			return null;
		QTMediaCursor cursor = new QTMediaCursor(track);
		// A track with no samples is treated as absent, so containsX gives false and its counts
		// give 0.
		if (cursor.getSampleCount() <= 0)
			return null;
		cursor.setCursorType(cursorType);
		cursor.moveToSample(0);
		return cursor;
	}

	private static long timeMillis(QTMediaCursor cursor)
	{
		return cursor.timecodeToTimeMillis(cursor.sampleToTimecode(cursor.getSample()));
	}

	/**
	 * Picks the track with the lowest time, or with the highest time while stepping backwards.
	 */
	private void updateCurrent()
	{
		current = null;
		currentType = 0;
		// The order decides ties: the strict comparison keeps the first match, so data beats video
		// and video beats audio. For example, video and audio both at 40 ms make video current.
		QTMediaCursor[] cursors = {data, video, audio};
		boolean[] atEnd = {dataAtEnd, videoAtEnd, audioAtEnd};
		int[] types = {TYPE_DATA, TYPE_VIDEO, TYPE_AUDIO};
		// Only read after a current track is set, so the starting 0 is never compared.
		long best = 0;
		for (int i = 0; i < cursors.length; i++)
		{
			if (atEnd[i])
				continue;
			long time = timeMillis(cursors[i]);
			if (current == null || (reverse ? time > best : time < best))
			{
				best = time;
				current = cursors[i];
				currentType = types[i];
			}
		}
	}

	/**
	 * Any cursor that is neither video nor audio counts as data.
	 */
	private void setAtEnd(QTMediaCursor cursor)
	{
		if (cursor == video)
			videoAtEnd = true;
		else if (cursor == audio)
			audioAtEnd = true;
		else
			dataAtEnd = true;
	}

	public boolean moveNextSample()
	{
		reverse = false;
		if (current == null)
			return false;
		// A track whose move fails is marked at end and stays out until reset or set again.
		if (!current.moveNextSample())
			setAtEnd(current);
		updateCurrent();
		// False once every track is at end.
		return !isAtEnd();
	}

	/**
	 * Steps backwards: the current track moves to its previous sample, and the track with the
	 * latest time becomes current.
	 */
	public boolean movePrevSample()
	{
		reverse = true;
		if (current == null)
			return false;
		// Only the current track moves back. The others keep their position, and the one with the
		// highest time becomes current.
		if (!current.movePrevSample())
			setAtEnd(current);
		updateCurrent();
		return !isAtEnd();
	}

	public boolean isAtEnd()
	{
		return current == null;
	}

	public boolean isAtVideoEnd()
	{
		return videoAtEnd;
	}

	public boolean isAtAudioEnd()
	{
		return audioAtEnd;
	}

	public boolean isAtDataEnd()
	{
		return dataAtEnd;
	}

	/**
	 * Brings the track back unless it has no cursor. Its cursor stays where it stopped.
	 */
	public void resetVideoAtEnd()
	{
		videoAtEnd = video == null;
		updateCurrent();
	}

	public void resetAudioAtEnd()
	{
		audioAtEnd = audio == null;
		updateCurrent();
	}

	public void resetDataAtEnd()
	{
		dataAtEnd = data == null;
		updateCurrent();
	}

	public void setDataAtEnd()
	{
		dataAtEnd = true;
		updateCurrent();
	}

	public int getCurrentType()
	{
		return currentType;
	}

	/**
	 * The getters below return -1 or 0 when every track is at end.
	 */
	public long getSample()
	{
		return current == null ? -1 : current.getSample();
	}

	public long getFileLoc()
	{
		return current == null ? -1 : current.getFileLoc();
	}

	public long getSize()
	{
		return current == null ? 0 : current.getSize();
	}

	public long getSampleDesc()
	{
		return current == null ? 0 : current.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		return current != null && current.isKeyFrame();
	}

	public int getCTTSMillis()
	{
		return current == null ? 0 : current.getCTTSMillis();
	}

	public long getTimeMillis()
	{
		return current == null ? 0 : timeMillis(current);
	}

	public long getTimeScaled(int scale)
	{
		if (current == null)
			return 0;
		// Rounded timecode * scale / timescale. For example, timecode 90000 at timescale 90000
		// with scale 1000 gives 1000.
		return Math.round((double)current.sampleToTimecode(current.getSample()) * scale / current.getTimescale());
	}

	/**
	 * Absent tracks are saved as sample -1.
	 */
	public H264CursorPosition getCurrentPosition()
	{
		H264CursorPosition position = new H264CursorPosition();
		position.videoSample = getVideoSample();
		position.audioSample = getAudioSample();
		position.dataSample = getDataSample();
		position.videoAtEnd = videoAtEnd;
		position.audioAtEnd = audioAtEnd;
		position.dataAtEnd = dataAtEnd;
		return position;
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		if (position == null)
			return;
		// A negative sample leaves that cursor where it is. The end flags are always taken from
		// the position and forced true for absent tracks.
		if (video != null && position.videoSample >= 0)
			video.moveToSample(position.videoSample);
		if (audio != null && position.audioSample >= 0)
			audio.moveToSample(position.audioSample);
		if (data != null && position.dataSample >= 0)
			data.moveToSample(position.dataSample);
		videoAtEnd = position.videoAtEnd || video == null;
		audioAtEnd = position.audioAtEnd || audio == null;
		dataAtEnd = position.dataAtEnd || data == null;
		updateCurrent();
	}

	/**
	 * After close every query returns its empty value and moves return false.
	 */
	public void close()
	{
		if (video != null)
			video.close();
		if (audio != null)
			audio.close();
		if (data != null)
			data.close();
		video = null;
		audio = null;
		data = null;
		videoAtEnd = audioAtEnd = dataAtEnd = true;
		current = null;
	}

	private boolean setSample(QTMediaCursor cursor, long sample)
	{
		// An absent track or a failed move marks the track at end.
		return cursor != null && cursor.moveToSample(sample);
	}

	public void setVideoSample(long sample)
	{
		videoAtEnd = !setSample(video, sample);
		updateCurrent();
	}

	public void setAudioSample(long sample)
	{
		audioAtEnd = !setSample(audio, sample);
		updateCurrent();
	}

	public void setDataSample(long sample)
	{
		dataAtEnd = !setSample(data, sample);
		updateCurrent();
	}

	public boolean containsVideo()
	{
		return video != null;
	}

	public boolean containsAudio()
	{
		return audio != null;
	}

	public boolean containsData()
	{
		return data != null;
	}

	/**
	 * The per-track queries below return -1 or 0 when that track has no cursor.
	 */
	public long getVideoSample()
	{
		return video == null ? -1 : video.getSample();
	}

	public long getAudioSample()
	{
		return audio == null ? -1 : audio.getSample();
	}

	public long getDataSample()
	{
		return data == null ? -1 : data.getSample();
	}

	public long getVideoSampleCount()
	{
		return video == null ? 0 : video.getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return audio == null ? 0 : audio.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return data == null ? 0 : data.getSampleCount();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return audio != null && audio.isSampleValid(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return data != null && data.isSampleValid(sample);
	}

	public long getAudioTimescale()
	{
		return audio == null ? 0 : audio.getTimescale();
	}

	public long videoGetTotalTrackSize()
	{
		return video == null ? 0 : video.getTotalTrackSize();
	}

	public long audioGetTotalTrackSize()
	{
		return audio == null ? 0 : audio.getTotalTrackSize();
	}

	public int getVideoKeyFrameCount()
	{
		return video == null ? 0 : video.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int keyFrame)
	{
		return video == null ? -1 : video.getKeyFrameSample(keyFrame);
	}

	public long videoFindKeySample(long sample, int direction)
	{
		return video == null ? -1 : video.findKeySample(sample, direction);
	}

	public long videoSampleToTimecode(long sample)
	{
		return video == null ? -1 : video.sampleToTimecode(sample);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return video == null ? -1 : video.timecodeToSample(timecode);
	}

	public long videoTimeMillisToTimecode(long millis)
	{
		return video == null ? -1 : video.timeMillisToTimecode(millis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return video == null ? -1 : video.timecodeToTimeMillis(timecode);
	}

	public long videoTimecodeToTimeSL(long timecode)
	{
		return video == null ? -1 : video.timecodeToTimeSL(timecode);
	}

	public long audioSampleToTimecode(long sample)
	{
		return audio == null ? -1 : audio.sampleToTimecode(sample);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return audio == null ? -1 : audio.timecodeToSample(timecode);
	}

	public long audioTimeMillisToTimecode(long millis)
	{
		return audio == null ? -1 : audio.timeMillisToTimecode(millis);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return audio == null ? -1 : audio.timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		return audio == null ? -1 : audio.timecodeToTimeSL(timecode);
	}

	public long dataSampleToTimecode(long sample)
	{
		return data == null ? -1 : data.sampleToTimecode(sample);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return data == null ? -1 : data.timecodeToSample(timecode);
	}

	public long dataTimeMillisToTimecode(long millis)
	{
		return data == null ? -1 : data.timeMillisToTimecode(millis);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return data == null ? -1 : data.timecodeToTimeMillis(timecode);
	}
}
