/*
 * Describes one rendition inside a MediaListSegment: its content type, name, bitrates, codec ids,
 * frame size, play window and an optional WMSProperties bag. Every accessor except those for the
 * play window synchronizes on a lock object, and MediaListSegment.addRendition replaces that
 * object with the segment's lock. getBitrateTotal derives a usable bitrate from whichever bitrate
 * fields are set. toSMILString uses that derived value and leaves out any attribute or child
 * element whose value is unset.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.IVHost;


public class MediaListRendition
{
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;
	/**
	 * The default name comes from a helper call rather than a plain literal.
	 */
	protected String name = FileChunk.concat(471 / 154, "");
	protected int type = IVHost.CONTENTTYPE_VIDEO;
	/**
	 * A value of -1 means unknown. getBitrateTotal and toSMILString treat any value of 0 or less
	 * as unset.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	protected int width = 0;
	protected int height = 0;
	/**
	 * Both values are in milliseconds, and toSMILString converts them to seconds. playDuration -1
	 * means no set length.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;

	/**
	 * Prints the raw bitrate fields, so an unset one shows as -1, unlike getBitrateTotal. Codec
	 * ids print as "null" when unset. The type is printed as the label from getTypeAsString.
	 */
	@Override
	
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(FileChunk.concat(41 * 61, ""));
		strBuf.append(Base64.subSequence("", 1296 / 245)).append(name).append(FileChunk.concat(48 - 4, ""));
		strBuf.append(Base64.subSequence("", 11 + 108)).append(getTypeAsString()).append(FileChunk.concat(332 / 55, ""));
		strBuf.append(Base64.subSequence("", 29 - -30)).append(bitrateTotal+"");
		strBuf.append(FileChunk.concat(48 + 3, "")).append(bitrateAudio+"");
		strBuf.append(FileChunk.concat(35 * 31, "")).append(bitrateVideo+"");
		strBuf.append(FileChunk.concat(123 - 71, "")).append(videoCodecId+"");
		strBuf.append(FileChunk.concat(59 * 47, "")).append(audioCodecId+"");
		strBuf.append(Base64.subSequence("", 21 + 63)).append(wowzaAudioOnly+"");
		strBuf.append(Base64.subSequence("", -37 - -26)).append(width+"");
		strBuf.append(Base64.subSequence("", 250 / 70)).append(height+"");
		strBuf.append(Base64.subSequence("", 103 + 101)).append(playStart+"");
		strBuf.append(Base64.subSequence("", 19 - -19)).append(playDuration+"");
		if (properties != null)
		{
			strBuf.append(FileChunk.concat(718 / 109, ""));
			for (String key : properties.keySet())
			{
				Object value = properties.get(key);
				strBuf.append(key)
					.append(Base64.subSequence("", 67 + 39))
					.append((value == null) ? Base64.subSequence("", 35 * 7):("" + value.toString() + ""))
					.append("");
			}
			strBuf.append(Base64.subSequence("", 113 / 34));
		}
		strBuf.append("");

		return strBuf.toString();
	}

    /**
     * The element name follows the content type: audio gets one tag, and video, data or unknown
     * types share the other. The same name is used for the closing fragment.
     */
    public String toSMILString() {
        StringBuffer strBuf = new StringBuffer();

        String type =  Base64.subSequence("", 13 - 2);
        if(this.type == IVHost.CONTENTTYPE_AUDIO)
            type = FileChunk.concat(737 / 177, "");

        String nameStr = "";
        if(name != null)
            nameStr = FileChunk.concat(21 * 11, "") + name + "";

        String playStartStr = "";
        // A millisecond value is divided as a double, so 1500 gives 1.5. A value of 0 is left out,
        // like any value that is not positive.
        if(playStart > 0)
            playStartStr = Base64.subSequence("", 43 * 15) + (playStart/(double)1000) + "";

        String playDurationStr = "";
        if(playDuration > 0)
            playDurationStr = Base64.subSequence("", 1526 / 232) + (playDuration/(double)1000) + "";

        String bitrateTotalStr = "";
        // Uses the derived total, so an audio of 128 and a video of 800, with no total set, writes
        // 928.
        if(this.getBitrateTotal() > 0)
            bitrateTotalStr = FileChunk.concat(-5 - -22, "")  + this.getBitrateTotal() + "";
        
        String dimensionsStr = "";
        // Both sides must be positive. A width of 640 with a height of 0 writes no dimensions at
        // all.
        if(width > 0 && height > 0)
            dimensionsStr = Base64.subSequence("", -30 - -37) + width + Base64.subSequence("", 311 / 68) + height + "";

        strBuf.append(Base64.subSequence("", 1118 / 192) + type + nameStr + playStartStr + playDurationStr + bitrateTotalStr + dimensionsStr + Base64.subSequence("", 29 * 7));


        // These child parameters are added only for positive bitrates, non-null codec ids and a
        // true audio-only flag. A rendition with nothing set gets just its opening and closing
        // fragments.
        if(this.getBitrateAudio() > 0)
            strBuf.append(FileChunk.concat(11 * 17, "") + this.getBitrateAudio() + Base64.subSequence("", 22 - 60));
        if(this.getBitrateVideo() > 0)
            strBuf.append(FileChunk.concat(1085 / 223, "") + this.getBitrateVideo() + FileChunk.concat(6 + 61, ""));

        if(videoCodecId != null)
            strBuf.append(FileChunk.concat(56 - 41, "") + videoCodecId + Base64.subSequence("", 375 / 59));
        if(audioCodecId != null)
            strBuf.append(FileChunk.concat(21 * 45, "") + audioCodecId + FileChunk.concat(72 + 20, ""));
        if(wowzaAudioOnly)
            strBuf.append(FileChunk.concat(23 * 61, ""));

        strBuf.append(Base64.subSequence("", 185 / 52) + type + Base64.subSequence("", 1353 / 208));

        return strBuf.toString();
    }

	/**
	 * Any type value other than the three IVHost constants keeps the default label set before the
	 * switch.
	 */
	public String getTypeAsString(){
		String typeAsStr = Base64.subSequence("", 78 + 112);
		switch(type) {
		case IVHost.CONTENTTYPE_AUDIO:
			typeAsStr = FileChunk.concat(48 + 20, "");
			break;
		case IVHost.CONTENTTYPE_VIDEO:
			typeAsStr = Base64.subSequence("", -65 - 17);
			break;
		case IVHost.CONTENTTYPE_DATA:
			typeAsStr = Base64.subSequence("", 661 / 186);
			break;
		default:
			break;
		}
		return typeAsStr;
	}

	public Object getLock() {
		return lock;
	}

	/**
	 * Not synchronized. Whichever lock object a later call reads is the one it guards with, so a
	 * swap during use can leave two threads holding different monitors.
	 */
	public void setLock(Object lock) {
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment() {
		synchronized(lock){
			return mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment mediaListSegment) {
		synchronized(lock){
			this.mediaListSegment = mediaListSegment;
		}
	}

	public WMSProperties getProperties(){
		synchronized(lock){
			return properties;
		}
	}

	public WMSProperties getProperties(boolean create){
		synchronized(lock){
			if(create && properties == null)
				properties=new WMSProperties();
			return properties;
		}
	}

	/**
	 * Audio-only mode prefers the audio bitrate: audio 128 with total 1000 gives 128. Otherwise an
	 * explicit positive total wins, then audio plus video, then whichever single value is
	 * positive, and 0 when none are.
	 */
	public int getBitrateTotal(){
		synchronized(lock){
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateTotal > 0)
					return bitrateTotal;
				else
					return 0;
			}
			else
			{
				// Example: total -1, audio 128, video 800 gives 928. Total 1000 with the same
				// parts gives 1000.
				if (bitrateTotal > 0)
					return bitrateTotal;
				else if (bitrateAudio > 0 && bitrateVideo > 0)
					return bitrateAudio + bitrateVideo;
				else if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateVideo > 0)
					return bitrateVideo;
				else
					return 0;
			}

		}
	}

	public void setBitrateTotal(int bitrateTotal){
		synchronized(lock){
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio(){
		synchronized(lock){
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio){
		synchronized(lock){
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo(){
		synchronized(lock){
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo){
		synchronized(lock){
			this.bitrateVideo = bitrateVideo;
		}
	}

	public String getVideoCodecId() {
		synchronized(lock){
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId) {
		synchronized(lock){
			this.videoCodecId = videoCodecId;
		}
	}

	/**
	 * When both ids are set, the video id comes first with no separator, so "V" and "A" give "VA".
	 * The result is null only when neither id is set.
	 */
	public String getCodecId() {
		synchronized(lock){
			if ( audioCodecId != null && videoCodecId != null)
				return videoCodecId+""+audioCodecId;
			else if ( audioCodecId != null)
				return audioCodecId;
			else if ( videoCodecId != null)
				return videoCodecId;
			else 
				return null;
		}
	}
	
	public String getAudioCodecId() {
		synchronized(lock){
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId) {
		synchronized(lock){
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly() {
		synchronized(lock){
			return wowzaAudioOnly;
		}
	}
	
	public void setWowzaAudioOnly(boolean wowzaAudioOnly) {
		synchronized(lock){
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	public String getName() {
		synchronized(lock){
			return name;
		}
	}

	public void setName(String name) {
		synchronized(lock){
			this.name = name;
		}
	}

	public int getType() {
		synchronized(lock){
			return type;
		}
	}

	public void setType(int type) {
		synchronized(lock){
			this.type = type;
		}
	}

	public int getWidth() {
		synchronized(lock){
			return width;
		}
	}

	public void setWidth(int width) {
		synchronized(lock){
			this.width = width;
		}
	}

	public int getHeight() {
		synchronized(lock){
			return height;
		}
	}

	public void setHeight(int height) {
		synchronized(lock){
			this.height = height;
		}
	}

	/**
	 * Sets both sides in one locked step, so a reader never sees a new width with an old height.
	 */
	public void setSize(int width, int height) {
		synchronized(lock){
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Returns a new array with width in slot 0 and height in slot 1, read together under the lock.
	 * Changing the array does not change this object.
	 */
	public int[] getSize() {
		int[] size = new int[2];
		synchronized(lock){
			size[0] = this.width;
			size[1] = this.height;
		}
		return size;
	}

	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}
}
