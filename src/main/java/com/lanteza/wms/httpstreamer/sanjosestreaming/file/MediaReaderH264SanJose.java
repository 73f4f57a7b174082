/*
 * Splits an H.264/MP4 file into a timeline of chunks and fills each chunk with RTMP-framed samples
 * read from the file. indexFile works out bitrate, frame size, AVC level and profile and a mime
 * type from the track atoms, then cuts the play range into chunks at video key frames, or into
 * fixed slices when there are no key frames. fillChunk sends a chunk either to fillChunkTranscode,
 * which gathers packets in a list, passes them to the transcoder session and then writes them, or
 * to fillChunkFromFile, which writes straight into the chunk. Every method here that reads the
 * file shares the inherited cursor under the inherited lock. The fill methods reposition the
 * cursor only when it is not already at the chunk's start, so chunks requested in order carry on
 * from where the last one stopped. Chunk-size properties are loaded once, on the first indexFile
 * call.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Members used below but not declared here (cursor, lock, container, videoFileStream, audioCodec,
 * duration, length, onMetadataSample, trackIndexAudio, trackIndexVideo) are inherited, so this
 * reader works on the state that its superclass opens and advances.
 */
public class MediaReaderH264SanJose extends MediaReaderH264 implements IMediaReaderSanJose {

    /**
     * Used only as the amount subtracted from chunkMaxMillis to get the key-frame split threshold.
     * With the defaults that threshold is 2000 - 150 = 1850 ms.
     */
    private int chunkMinMillis = 150;
    /**
     * Length of each fixed slice when the file has no key frames, and the upper term of the
     * key-frame split threshold. In the time-sliced fill paths, half of this value is also the
     * window in which the cursor is left where it is.
     */
    private int chunkMaxMillis = 2000;
    /**
     * How close, in milliseconds, the first key frame at or after the play start must be for the
     * first chunk to begin on it rather than on the key frame before it.
     */
    private int keyFrameToleranceMillis = 500;
    /**
     * Cleared after the first loadProperties call, even when there is no application context, so
     * later index runs keep whatever values were set first.
     */
    private boolean needsPropertyLoad = true;


    /**
     * Sets the cursor type before calling super.open, so the type is already in place when the
     * superclass opens the file.
     */
    @Override
    public void open(String fileName, String mediaType) {
        setCursorType(0);
        super.open(fileName, mediaType);
    }

    /**
     * For each chunk setting, reads the HTTP streamer application context properties first and
     * then the application instance's HTTP streamer properties. The second read overrides the
     * first, and each read falls back to the current value, so the field default survives when
     * neither set has the key.
     */
    private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem) {
        if (needsPropertyLoad) {
            IHTTPStreamerApplicationContext httpAppCtx = indexItem.getIndex().getApplicationContext();
            if (httpAppCtx != null) {
                WMSProperties httpAppProps = httpAppCtx.getProperties();
                WMSProperties appProps = httpAppCtx.getAppInstance().getHTTPStreamerProperties();
                // Each getPropertyInt call returns its second argument when the key is absent,
                // which lets the next line keep or override this value.
                chunkMinMillis = httpAppProps.getPropertyInt(Base64.subSequence("", 967 / 154), chunkMinMillis);
                chunkMinMillis = appProps.getPropertyInt(FileChunk.concat(651 / 129, ""), chunkMinMillis);
                // The key-frame tolerance is read only from the application instance properties,
                // not from the context properties.
                keyFrameToleranceMillis = appProps.getPropertyInt(Base64.subSequence("", 33 - 29), keyFrameToleranceMillis);
                // The same two-level lookup as for chunkMinMillis: the context value first, then
                // the application instance value if one is present.
                chunkMaxMillis = httpAppProps.getPropertyInt(Base64.subSequence("", 440 / 69), chunkMaxMillis);
                chunkMaxMillis = appProps.getPropertyInt(Base64.subSequence("", 36 + 13), chunkMaxMillis);
            }

            needsPropertyLoad = false;
        }
    }

    /**
     * Fills the given index item with stream facts and a list of per-chunk index items that the
     * fill methods later consume in order. The properties are loaded first, outside the lock,
     * because the chunk thresholds below depend on them.
     */
    public void indexFile(HTTPStreamerSanJoseIndexItem indexItem) {
        loadProperties(indexItem);
        // Holds the same lock as both fill methods, so the cursor is never stepped through the key
        // frames while a chunk is being filled from it.
        synchronized (lock) {
            try {
                QTAtommoov moov = container.getMoovAtom();

                QTAtomtrak atomAudioTrack = moov.getAudioTrack(trackIndexAudio);
                QTAtomtrak atomVideoTrack = moov.getVideoTrack(trackIndexVideo);

                int audioBitsPerSecond = 0;
                int videoBitsPerSecond = 0;
                int videoWidth = -1;
                int videoHeight = -1;
                int videoDisplayWidth = -1;
                int videoDisplayHeight = -1;
                int videoAVCLevel = -1;
                int videoAVCProfile = -1;

                // Default mime type, kept whenever a video track exists. Only an audio-only file
                // replaces it below, and the choice there depends on audioCodec.
                String mimeType = Base64.subSequence("", 110 - 83);
                if (atomAudioTrack != null) {
                    double seconds = 0.0;
                    long timeScale = atomAudioTrack.getMdiaAtom().getTimescale();
                    // Track length in seconds is the media duration divided by the timescale. For
                    // example, 2,646,000 units at a timescale of 44,100 gives 60.0 s.
                    seconds = (double) atomAudioTrack.getMdiaAtom().getDuration() / (double) timeScale;

                    long audioByteSize = cursor.audioGetTotalTrackSize();
                    if (seconds >= 0)
                        audioBitsPerSecond = (int) Math.round(audioByteSize * 8 / seconds);
                }

                if (atomVideoTrack != null) {
                    QTAtomstbl atomstbl = atomVideoTrack != null ? atomVideoTrack.getMdiaAtom().getMinfAtom().getStblAtom() : null;
                    double seconds = 0.0;
                    long timeScale = atomVideoTrack.getMdiaAtom().getTimescale();
                    seconds = (double) atomVideoTrack.getMdiaAtom().getDuration() / (double) timeScale;

                    // Video bitrate is computed the same way as audio. The two are summed into the
                    // calculated bitrate below, and a missing track contributes 0.
                    long videoByteSize = cursor.videoGetTotalTrackSize();
                    if (seconds >= 0)
                        videoBitsPerSecond = (int) Math.round(videoByteSize * 8 / seconds);

                    // The -1 sentinels stay in place when the sample table or the AVCC data is
                    // missing. Only positive values are copied to the index item further down, so
                    // the item keeps its own defaults for anything not found.
                    if (atomstbl != null) {
                        videoWidth = atomstbl.getFrameWidth();
                        videoHeight = atomstbl.getFrameHeight();
                        videoDisplayWidth = atomstbl.getDisplayWidth();
                        videoDisplayHeight = atomstbl.getDisplayHeight();
                        AVCCData avccAtom = atomstbl.getAVCCData();
                        if (avccAtom != null) {
                            videoAVCLevel = avccAtom.getAvcLevel();
                            videoAVCProfile = avccAtom.getAvcProfile();
                        }
                    }
                } else {
                    // No video track: the mime type is picked from the audio codec value alone.
                    if (audioCodec == 2)
                        mimeType = FileChunk.concat(54 - 51, "");
                    else
                        mimeType = Base64.subSequence("", 51 * 31);
                }

                // A null metadata string leaves the item's metadata untouched.
                String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
                if (metaData != null)
                    indexItem.setMetaData(metaData);

                // duration is in milliseconds; it is divided by 1000.0 for the file info at the
                // end of this method.
                indexItem.setDuration(duration);
                indexItem.setCalculatedBitrate(audioBitsPerSecond + videoBitsPerSecond);
                if (videoWidth > 0)
                    indexItem.setWidth(videoWidth);
                if (videoHeight > 0)
                    indexItem.setHeight(videoHeight);
                if (videoDisplayWidth > 0)
                    indexItem.setDisplayWidth(videoDisplayWidth);
                if (videoDisplayHeight > 0)
                    indexItem.setDisplayHeight(videoDisplayHeight);
                if (videoAVCLevel > 0)
                    indexItem.setAvcLevel(videoAVCLevel);
                if (videoAVCProfile > 0)
                    indexItem.setAvcProfile(videoAVCProfile);
                indexItem.setMimeType(mimeType);

                // A play start of zero or less means the file is played from the beginning. A play
                // length of zero or less means it is played to the end.
                long startMillis = indexItem.getPlayStart();
                long playLengthMillis = indexItem.getPlayDuration();

                // With key frames, chunks start and stop on key frames and carry their sample
                // numbers. Without them, fixed time slices carry -1 samples, which sends the fill
                // methods to their time-based path.
                int totalKeyFrames = cursor.getVideoKeyFrameCount();
                if (totalKeyFrames > 0) {
                    long chunkStartTimecode = 0;
                    // With no play start, the first chunk begins at 0 ms and sample 0, whatever
                    // the time of the first key frame. Despite their names, the four chunk-start
                    // timecode variables hold milliseconds.
                    long chunkStartSample = 0;
                    long lastChunkStartTimecode = 0;
                    long lastChunkStartSample = 0;
                    boolean buildLastChunk = true;
                    // true until the first chunk start at or after the play start has been chosen
                    boolean findStartFrame = true;
                    int idx = 0;
                    for (int i = 0; i < totalKeyFrames; i++) {
                        long videoSample = cursor.getVideoKeyFrameSample(i);
                        // A key frame reported with a negative sample number is skipped entirely:
                        // it is neither a boundary nor a fallback start.
                        if (videoSample >= 0) {
                            long videoTimecode = cursor.videoSampleToTimecode(videoSample);
                            long videoTimeMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);

                            // Once the start has been found, or when there is no play start, every
                            // later key frame only goes through the end and size checks below.
                            if (!findStartFrame || startMillis <= 0) {
                                findStartFrame = false;
                            } else {
                                // Key frames before the play start are remembered as a fallback
                                // start, and the end and size checks are skipped for them.
                                if (videoTimeMillis < startMillis) {
                                    lastChunkStartTimecode = videoTimeMillis;
                                    lastChunkStartSample = videoSample;
                                    continue;
                                }
                                int tolerance = keyFrameToleranceMillis;
                                // Worked example with play start 10,000 ms and tolerance 500. Key
                                // frames at 8,000 and 10,300: 300 < 500, so the chunk starts at
                                // 10,300. Key frames at 8,000 and 12,000: 2,000 is not below 500,
                                // so the chunk starts at 8,000 and the start time is not skipped.
                                // With no earlier key frame, the fallback is 0 ms, sample 0.
                                if (Math.abs(videoTimeMillis - startMillis) < tolerance) {
                                    chunkStartTimecode = videoTimeMillis;
                                    chunkStartSample = videoSample;
                                } else {
                                    chunkStartTimecode = lastChunkStartTimecode;
                                    chunkStartSample = lastChunkStartSample;
                                }
                                findStartFrame = false;
                            }

                            // The first key frame at or past the end of the play range closes the
                            // final chunk and stops the scan. For example, start 10,000, length
                            // 30,000 and duration 60,000 give a stop of 40,000; the stop is
                            // clipped to the duration if it would run past it.
                            if (playLengthMillis > 0 && videoTimeMillis >= startMillis + playLengthMillis) {
                                HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
                                idx++;
                                item.setIndex(idx);
                                item.setStartTimecode(chunkStartTimecode);
                                item.setStopTimecode(Math.min(startMillis + playLengthMillis, duration));
                                item.setStartVideoSample(chunkStartSample);
                                item.setLastVideoSample(-2); //play until the stop timecode
                                indexItem.addIndexItem(item);
                                // Clearing this flag stops a second, open-ended tail chunk from
                                // being added after the loop.
                                buildLastChunk = false;
                                break;
                            }

                            // Splits happen only on key frames, once the time since the chunk
                            // start reaches chunkMaxMillis - chunkMinMillis. With the defaults and
                            // key frames every 1,000 ms: at 1,000 the span is 1,000 < 1,850, so
                            // nothing happens; at 2,000 it is 2,000 ≥ 1,850, so a 0–2,000 chunk is
                            // emitted. With key frames every 4,000 ms, each chunk spans 4,000 ms,
                            // so chunks can be longer than chunkMaxMillis.
                            long chunkSize = videoTimeMillis - chunkStartTimecode;
                            if (chunkSize >= chunkMaxMillis - chunkMinMillis) {
                                HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
                                idx++;
                                item.setIndex(idx);
                                item.setStartTimecode(chunkStartTimecode);
                                item.setStopTimecode(videoTimeMillis);
                                item.setStartVideoSample(chunkStartSample);
                                // The closing key frame is recorded as the last video sample. The
                                // file fill path stops when the next video sample reaches it, so
                                // that frame is read as the first sample of the following chunk.
                                item.setLastVideoSample(videoSample);
                                indexItem.addIndexItem(item);

                                // The next chunk starts on the same key frame that closed this
                                // one, so consecutive chunks share their boundary and leave no
                                // gap.
                                chunkStartTimecode = videoTimeMillis;
                                chunkStartSample = videoSample;
                            }
                        }
                    }

                    // Adds the tail chunk from the last boundary to the end of the range or file.
                    // This runs whenever the loop ended without reaching the play-range end,
                    // including the case where no start frame was ever chosen.
                    if (buildLastChunk && totalKeyFrames > 0) {
                        HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
                        idx++;
                        item.setIndex(idx);
                        item.setStartTimecode(chunkStartTimecode);
                        if (playLengthMillis > 0)
                            item.setStopTimecode(Math.min(startMillis + playLengthMillis, duration));
                        else
                            item.setStopTimecode(duration);
                        item.setStartVideoSample(chunkStartSample);
                        item.setLastVideoSample(-1); //play to the end of the file
                        indexItem.addIndexItem(item);
                    }
                } else {
                    // Time-sliced path for files without key frames. Worked example with duration
                    // 5,000, start 0, no length and a chunkMaxMillis of 2,000: the slices are
                    // 0–2,000, 2,000–4,000 and 4,000–5,000, the last one shortened to the stop.
                    long startTimecode = 0;
                    if (startMillis > 0)
                        startTimecode = startMillis;

                    int idx = 0;
                    long stopTimecode = duration;
                    if (playLengthMillis > 0) {
                        stopTimecode = Math.min(duration, startMillis + playLengthMillis);
                    }
                    do {
                        long chunkSize = chunkMaxMillis;
                        if (startTimecode + chunkSize > stopTimecode)
                            chunkSize = stopTimecode - startTimecode;

                        // When the start is at or past the stop, the size is zero or negative and
                        // no slice is added, so the item gets no chunks.
                        if (chunkSize <= 0)
                            break;

                        HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
                        idx++;
                        item.setIndex(idx);
                        item.setStartTimecode(startTimecode);
                        item.setStopTimecode(startTimecode + chunkSize);
                        // The -1 start sample makes both fill methods take their audio-and-data,
                        // time-based branch.
                        item.setStartVideoSample(-1);
                        item.setLastVideoSample(-1);
                        indexItem.addIndexItem(item);

                        startTimecode += chunkSize;
                    } while (startTimecode < stopTimecode);
                }

                // Records the file's byte length and its duration in seconds with the session
                // under the stream name. This is skipped when there is no session.
                IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
                if (httpSession != null) {
                    HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration / 1000.0);
                    httpSession.putFileInfo(indexItem.getStreamName(), fileInfo);
                }
            } catch (Exception e) {
                // Any exception is logged with its text and then swallowed, so the index item may
                // keep whatever chunks were added before the failure.
                WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.concat(75 - 62, "") + e.toString());
            }
        }
    }

    /**
     * Stamps the session with the current wall-clock time. Both fill paths call this once per
     * sample they visit; a null session is ignored.
     */
    private final void touchSession(IHTTPStreamerSession httpSession) {
        if (httpSession != null)
            httpSession.touch(System.currentTimeMillis());
    }

    /**
     * Chooses the transcoding path only when the stream's index exists and has a transcoder
     * session. Otherwise the chunk is filled straight from the file.
     */
    public void fillChunk(HTTPStreamerSanJoseIndexItem streamItem, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk) {
        TranscoderVODSession transcoderSession = null;
        IHTTPStreamerSanJoseIndex index = streamItem.getIndex();
        if (index != null)
            transcoderSession = index.getTranscoderSession();

        if (transcoderSession != null) {
            fillChunkTranscode(streamItem, indexItem, chunk);
        } else {
            fillChunkFromFile(streamItem, indexItem, chunk);
        }
    }

    /**
     * Reads the chunk's samples into a list of AMF packets, hands that list to the transcoder
     * session, then writes the list into the chunk. Each of the three stages has its own try
     * block, so a failure in one is logged and the later stages still run with whatever packets
     * were collected.
     */
    public void fillChunkTranscode(HTTPStreamerSanJoseIndexItem streamItem, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk) {
        IHTTPStreamerSession httpSession = null;
        IHTTPStreamerSanJoseIndex index = streamItem.getIndex();
        if (index != null)
            httpSession = index.getHttpStreamerSession();

        synchronized (lock) {
            List<AMFPacket> rtmpPackets = new ArrayList<AMFPacket>();
            try {
                long startTimecode = indexItem.getStartTimecode();
                long stopTimecode = indexItem.getStopTimecode();
                // The index item must be the H.264 item type that indexFile creates. Any other
                // type throws here; the exception is caught below and the chunk is left with only
                // its start and duration.
                long startVideoSample = ((HTTPStreamerSanJoseIndexItemH264) indexItem).getStartVideoSample();
                long lastVideoSample = ((HTTPStreamerSanJoseIndexItemH264) indexItem).getLastVideoSample();

                chunk.setStartTimecode(startTimecode);
                // Chunk duration is stop minus start. For example, a 2,000–4,000 item gives 2,000.
                chunk.setDuration(stopTimecode - startTimecode);

                if (startVideoSample >= 0) {
                    // When chunks are filled in order, the previous fill stopped on the key frame
                    // that starts this chunk, so no repositioning is needed. Any other request,
                    // such as a seek or a repeat, moves all tracks to this chunk's key frame.
                    if (cursor.getVideoSample() != startVideoSample) {
                        long videoTimecode = cursor.videoSampleToTimecode(startVideoSample);
                        long videoTimeMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);

                        // Audio is located at the key frame's time. The timecode is then re-read
                        // from the chosen sample so that it reflects where that sample actually
                        // begins.
                        long audioTimecode = cursor.audioTimeMillisToTimecode(videoTimeMillis);
                        long audioSample = cursor.audioTimecodeToSample(audioTimecode);
                        audioTimecode = cursor.audioSampleToTimecode(audioSample);

                        long dataTimecode = cursor.dataTimeMillisToTimecode(videoTimeMillis);
                        long dataSample = cursor.dataTimecodeToSample(dataTimecode);

                        // Scans at most 10 data samples forward for the first one at or after the
                        // key frame time. If the next sample is invalid, the data track gets -1;
                        // if 10 steps pass without reaching the time, the last sample examined is
                        // kept.
                        if (dataSample >= 0) {
                            int max = 10;
                            for (int i = 0; i < max; i++) {
                                dataTimecode = cursor.dataSampleToTimecode(dataSample);
                                long dataTimeMillis = cursor.dataTimecodeToTimeMillis(dataTimecode);
                                if (dataTimeMillis >= videoTimeMillis)
                                    break;
                                if (cursor.getDataSampleValid(dataSample + 1))
                                    dataSample++;
                                else {
                                    dataSample = -1;
                                    break;
                                }
                            }
                        }

                        long audioTimeMillis = cursor.audioTimecodeToTimeMillis(audioTimecode);

                        // An audio sample that begins before the key frame is replaced by the next
                        // one, when a next one exists.
                        if (audioTimeMillis < videoTimeMillis && cursor.getAudioSampleValid(audioSample + 1)) {
                            audioSample += 1;
                            audioTimecode = cursor.audioSampleToTimecode(audioSample);
                        }

                        // All three track positions are set together. The at-end flags are then
                        // cleared so that a cursor which had already run off the end can read
                        // again.
                        H264StreamPosition sp = new H264StreamPosition(audioSample, startVideoSample, dataSample);
                        setStreamPosition(sp);
                        cursor.resetVideoAtEnd();
                        cursor.resetAudioAtEnd();
                    }

                    byte[] audioCfgChunk = null;
                    byte[] videoCfgChunk = null;

                    // Starting at -1 makes the first audio sample and the first video sample of
                    // every chunk emit their codec config when one exists, and a config is emitted
                    // again whenever the sample description changes within the chunk.
                    long lastAudioDesc = -1;
                    long lastVideoDesc = -1;
                    do {
                        int type = cursor.getCurrentType();
                        long timecode = cursor.getTimeMillis();
                        long sample = cursor.getSample();
                        boolean addSample = true;
                        byte[] packetHeader = null;
                        long videoDesc = 0;
                        long audioDesc = 0;
                        long sampleDesc = cursor.getSampleDesc();

                        touchSession(httpSession);

                        // Every sample gets one header byte from getFirstByte. AAC audio adds one
                        // byte, and video adds four: a marker byte and a three-byte composition
                        // offset.
                        int headerSize = 1;
                        int videoCTTS = 0;
                        switch (type) {
                            case IVHost.CONTENTTYPE_AUDIO: { // audio
                                audioDesc = sampleDesc;
                                if (lastAudioDesc != audioDesc) {
                                    audioCfgChunk = getAudioCodecConfig(audioDesc);
                                    if (audioCfgChunk != null) {
                                        // Config packets put 0 in their second byte, while media
                                        // samples put 1 there (see the sample header built below).
                                        packetHeader = new byte[2];
                                        packetHeader[0] = getFirstByte(cursor);
                                        packetHeader[1] = (byte) 0;

                                        // Packets are built in the list rather than written to the
                                        // chunk, so that the transcoder can receive them before
                                        // anything reaches the chunk.
                                        AMFPacket amfPacket = new AMFPacket(type, 1, packetHeader.length + audioCfgChunk.length);
                                        amfPacket.addData(packetHeader, 0, packetHeader.length);
                                        amfPacket.addData(audioCfgChunk, 0, audioCfgChunk.length);
                                        amfPacket.setAbsTimecode(timecode);
                                        rtmpPackets.add(amfPacket);
                                    }

                                    lastAudioDesc = audioDesc;
                                }

                                if (audioCodec == 10)
                                    headerSize++; //AAC RAW
                                break;
                            }

                            case IVHost.CONTENTTYPE_VIDEO: { // video
                                videoDesc = sampleDesc;
                                if (lastVideoDesc != videoDesc) {
                                    videoCfgChunk = getVideoCodecConfig(videoDesc);
                                    if (videoCfgChunk != null) {
                                        packetHeader = new byte[5];
                                        // Five-byte config header: a fixed first byte, a 0 type
                                        // byte and a zero three-byte composition offset.
                                        packetHeader[0] = (byte) 23;
                                        packetHeader[1] = (byte) 0; //AVC Sequence Header
                                        packetHeader[2] = 0;
                                        packetHeader[3] = 0;
                                        packetHeader[4] = 0;

                                        AMFPacket amfPacket = new AMFPacket(type, 1, packetHeader.length + videoCfgChunk.length);
                                        amfPacket.addData(packetHeader, 0, packetHeader.length);
                                        amfPacket.addData(videoCfgChunk, 0, videoCfgChunk.length);
                                        amfPacket.setAbsTimecode(timecode);
                                        rtmpPackets.add(amfPacket);
                                    }

                                    lastVideoDesc = videoDesc;
                                }

                                headerSize += 4; //AVC NALU plus composition time offset
                                // The composition offset in milliseconds is written below as 24
                                // bits, high byte first. For example, 66 ms gives 0x00, 0x00,
                                // 0x42; only the low 24 bits of the value are kept.
                                videoCTTS = cursor.getCTTSMillis();
                                break;
                            }

                            case IVHost.CONTENTTYPE_DATA3:
                            case IVHost.CONTENTTYPE_DATA: { // data; the onMetaData sample is not resent
                                // Data samples are added unless they are the sample recorded in
                                // onMetadataSample; a negative onMetadataSample lets all of them
                                // through.
                                if (onMetadataSample >= 0 && sample == onMetadataSample) {
                                    addSample = false;
                                }
                                break;
                            }
                        }

                        if (addSample) {
                            long sampleOffset = cursor.getFileLoc();
                            int chunkSize = (int) cursor.getSize();

                            if (chunkSize > 0) {
                                // Resulting headers: [first] for non-AAC audio and data, [first,
                                // 1] for AAC audio, and [first, 1, offset high, middle, low] for
                                // video.
                                byte[] data = new byte[headerSize];

                                int idx = 0;
                                data[idx++] = getFirstByte(cursor);
                                if (headerSize > 1)
                                    data[idx++] = (byte) 1;
                                if (headerSize > 2) {
                                    data[idx++] = (byte) ((videoCTTS >> 16) & 0xFF);
                                    data[idx++] = (byte) ((videoCTTS >> 8) & 0xFF);
                                    data[idx++] = (byte) ((videoCTTS) & 0xFF);
                                }

                                byte media[] = new byte[chunkSize];
                                int bytesRead = 0;
                                // Holding the stream's monitor keeps the seek and the read
                                // together, so another thread that also locks this stream cannot
                                // move the position between them.
                                synchronized (videoFileStream) {
                                    videoFileStream.seek(sampleOffset);
                                    bytesRead = videoFileStream.read(media, 0, chunkSize);
                                }

                                // A short read drops the sample without any error, and the loop
                                // carries on with the next one.
                                if (chunkSize == bytesRead) {
                                    AMFPacket amfPacket = new AMFPacket(type, 1, chunkSize + data.length);
                                    amfPacket.addData(data, 0, data.length);
                                    amfPacket.addData(media, 0, chunkSize);
                                    amfPacket.setAbsTimecode(timecode);
                                    rtmpPackets.add(amfPacket);
                                }
                            }
                        }

                        // After advancing, the loop stops at the end of the file, or as
                        // lastVideoSample directs: -2 stops by time, 0 or more stops at the
                        // boundary key frame, and -1 runs to the end of the file.
                        cursor.moveNextSample();

                        if (cursor.isAtEnd())
                            break;

                        long videoNextSample = cursor.getVideoSample();
                        // For -2 the chunk takes every sample up to and including the stop time. A
                        // sample exactly at the stop is still read.
                        if (lastVideoSample == -2) {
                            timecode = cursor.getTimeMillis();
                            if (timecode > stopTimecode)
                                break;
                        } else if (lastVideoSample >= 0 && videoNextSample >= lastVideoSample) {
                            break;
                        }
                    } while (true);

                } else {
                    // No start sample means an item from the time-sliced index. Only audio and
                    // data are sent here, and the stream mode is set from audioCodec.
                    chunk.setStreamMode(audioCodec == 2 ? 2 : 3);

                    // A cursor at the end counts as time 0, which falls below any positive chunk
                    // start and forces the reposition below.
                    long timecode = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();

                    // only reposition when the cursor is not already near the chunk start
                    if (timecode < startTimecode || timecode >= startTimecode + chunkMaxMillis / 2) {
                        // The audio track is moved to the sample at the chunk start, and the data
                        // track is then aligned to that audio time.
                        long audioTimecode = cursor.audioTimeMillisToTimecode(startTimecode);
                        long audioSample = cursor.audioTimecodeToSample(audioTimecode);
                        long audioTimeMillis = cursor.audioTimecodeToTimeMillis(audioSample);
                        cursor.setAudioSample(audioSample);

                        long dataTimecode = cursor.dataTimeMillisToTimecode(audioTimeMillis);
                        long dataSample = cursor.dataTimecodeToSample(dataTimecode);

                        if (dataSample >= 0) {
                            int max = 10;
                            for (int i = 0; i < max; i++) {
                                dataTimecode = cursor.dataSampleToTimecode(dataSample);
                                long dataTimeMillis = cursor.dataTimecodeToTimeMillis(dataTimecode);
                                if (dataTimeMillis >= audioTimeMillis)
                                    break;
                                if (cursor.getDataSampleValid(dataSample + 1))
                                    dataSample++;
                                else {
                                    dataSample = -1;
                                    break;
                                }
                            }
                        }

                        // With no data sample at or after the audio time, the data track is marked
                        // at its end, so this chunk sends no data samples.
                        if (dataSample >= 0)
                            cursor.setDataSample(dataSample);
                        else
                            cursor.setDataAtEnd();
                    }


                    // Reset for each chunk, so every chunk opens with an audio config packet when
                    // one exists.
                    long lastAudioDesc = -1;
                    do {
                        int type = cursor.getCurrentType();
                        timecode = cursor.getTimeMillis();
                        cursor.getTimeScaled(90000);
                        long sample = cursor.getSample();
                        boolean addSample = true;
                        byte[] packetHeader = null;

                        // The description is looked up from the sample number and type, unlike the
                        // key-frame path, which asks the cursor directly.
                        long audioDesc = getSampleDesc(cursor, sample, type);

                        touchSession(httpSession);

                        int headerSize = 1;
                        int videoCTTS = 0;
                        switch (type) {
                            case IVHost.CONTENTTYPE_AUDIO: { // audio
                                if (lastAudioDesc != audioDesc) {
                                    byte[] audioCfg = getAudioCodecConfig(audioDesc);
                                    if (audioCfg != null) {
                                        packetHeader = new byte[2];
                                        packetHeader[0] = getFirstByte(cursor);
                                        packetHeader[1] = (byte) 0;

                                        AMFPacket amfPacket = new AMFPacket(type, 1, packetHeader.length + audioCfg.length);
                                        amfPacket.addData(packetHeader, 0, packetHeader.length);
                                        amfPacket.addData(audioCfg, 0, audioCfg.length);
                                        amfPacket.setAbsTimecode(timecode);
                                        rtmpPackets.add(amfPacket);
                                    }
                                    lastAudioDesc = audioDesc;
                                }

                                if (audioCodec == 10)
                                    headerSize++; //AAC RAW
                                break;
                            }

                            case IVHost.CONTENTTYPE_DATA3:
                            case IVHost.CONTENTTYPE_DATA: { // data; the onMetaData sample is not resent
                                if (onMetadataSample >= 0 && sample == onMetadataSample) {
                                    addSample = false;
                                }
                                break;
                            }

                            // Every type other than audio or data, video included, is skipped in
                            // this path.
                            default:
                                addSample = false;
                        }

                        if (addSample) {
                            long sampleOffset = cursor.getFileLoc();
                            int chunkSize = (int) cursor.getSize();

                            if (chunkSize > 0) {
                                byte[] data = new byte[headerSize];

                                int idx = 0;
                                data[idx++] = getFirstByte(cursor);
                                if (headerSize > 1)
                                    data[idx++] = (byte) 1;
                                if (headerSize > 2) {
                                    data[idx++] = (byte) ((videoCTTS >> 16) & 0xFF);
                                    data[idx++] = (byte) ((videoCTTS >> 8) & 0xFF);
                                    data[idx++] = (byte) ((videoCTTS) & 0xFF);
                                }

                                byte media[] = new byte[chunkSize];
                                int bytesRead = 0;
                                synchronized (videoFileStream) {
                                    videoFileStream.seek(sampleOffset);
                                    bytesRead = videoFileStream.read(media, 0, chunkSize);
                                }

                                if (chunkSize == bytesRead) {
                                    AMFPacket amfPacket = new AMFPacket(type, 1, chunkSize + data.length);
                                    amfPacket.addData(data, 0, data.length);
                                    amfPacket.addData(media, 0, chunkSize);
                                    amfPacket.setAbsTimecode(timecode);
                                    rtmpPackets.add(amfPacket);
                                }

                            }
                        }

                        cursor.moveNextSample();

                        if (cursor.isAtEnd())
                            break;

                        // A sample at exactly the stop time belongs to the next chunk. For a
                        // 0–2,000 chunk, a sample at 1,984 is sent and one at 2,007 is not.
                        if (cursor.getTimeMillis() >= stopTimecode)
                            break;

                    } while (true);
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.concat(59 * 45, "") + e.toString());
                e.printStackTrace();
            }

            try {
                // The transcoder receives every collected packet in one call, keyed by the
                // stream's bitrate turned into a string.
                IHTTPStreamerSanJoseIndex smil = streamItem.getIndex();
                if (smil != null) {
                    TranscoderVODSession transcoderSession = smil.getTranscoderSession();
                    if (transcoderSession != null) {
                        transcoderSession.transcode(streamItem.getBitrate() + "", rtmpPackets);
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.concat(-59 - -3, "") + e.toString());
                e.printStackTrace();
            }


            try {
                // Each packet is framed with an RTMP header carrying its type, size and absolute
                // timecode, then its data, then a footer of the same size, in the order the
                // packets were read.
                Iterator<AMFPacket> itr = rtmpPackets.iterator();
                while (itr.hasNext()) {
                    AMFPacket amfPacket = itr.next();

                    int size = amfPacket.getSize();
                    chunk.addRTMPHeader(amfPacket.getType(), size, amfPacket.getAbsTimecode());
                    chunk.addBlock(amfPacket.getData(), 0, size);
                    chunk.addRTMPFooter(size);
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.subSequence("", -10 - -60) + e.toString());
                e.printStackTrace();
            }


        }

    }

    /**
     * Uses the same cursor positioning and sample selection as fillChunkTranscode, but writes each
     * config and media packet straight into the chunk as it is read, so nothing is buffered.
     */
    public void fillChunkFromFile(HTTPStreamerSanJoseIndexItem streamItem, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk) {
        IHTTPStreamerSession httpSession = null;
        IHTTPStreamerSanJoseIndex index = streamItem.getIndex();
        if (index != null)
            httpSession = index.getHttpStreamerSession();

        synchronized (lock) {
            try {
                long startTimecode = indexItem.getStartTimecode();
                long stopTimecode = indexItem.getStopTimecode();
                // The cast needs the H.264 index item that indexFile creates; a failure is logged
                // by the catch below.
                long startVideoSample = ((HTTPStreamerSanJoseIndexItemH264) indexItem).getStartVideoSample();
                long lastVideoSample = ((HTTPStreamerSanJoseIndexItemH264) indexItem).getLastVideoSample();

                chunk.setStartTimecode(startTimecode);
                chunk.setDuration(stopTimecode - startTimecode);

                if (startVideoSample >= 0) {
                    // No seek is needed when the cursor already sits on the chunk's start key
                    // frame, which is the case after the previous chunk in order has been filled.
                    if (cursor.getVideoSample() != startVideoSample) {
                        long videoTimecode = cursor.videoSampleToTimecode(startVideoSample);
                        long videoTimeMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);

                        long audioTimecode = cursor.audioTimeMillisToTimecode(videoTimeMillis);
                        long audioSample = cursor.audioTimecodeToSample(audioTimecode);
                        audioTimecode = cursor.audioSampleToTimecode(audioSample);

                        long dataTimecode = cursor.dataTimeMillisToTimecode(videoTimeMillis);
                        long dataSample = cursor.dataTimecodeToSample(dataTimecode);

                        // At most 10 data samples are scanned for the first at or after the key
                        // frame time, as in fillChunkTranscode.
                        if (dataSample >= 0) {
                            int max = 10;
                            for (int i = 0; i < max; i++) {
                                dataTimecode = cursor.dataSampleToTimecode(dataSample);
                                long dataTimeMillis = cursor.dataTimecodeToTimeMillis(dataTimecode);
                                if (dataTimeMillis >= videoTimeMillis)
                                    break;
                                if (cursor.getDataSampleValid(dataSample + 1))
                                    dataSample++;
                                else {
                                    dataSample = -1;
                                    break;
                                }
                            }
                        }

                        long beginAudioTimeMillis = cursor.audioTimecodeToTimeMillis(audioTimecode);

                        // An audio sample starting at or before the key frame time is replaced by
                        // the next one, when a next one exists.
                        if (beginAudioTimeMillis <= videoTimeMillis && cursor.getAudioSampleValid(audioSample + 1)) {
                            audioSample += 1;
                            audioTimecode = cursor.audioSampleToTimecode(audioSample);
                        }

                        // Moving all three tracks at once and then clearing the at-end flags lets
                        // a cursor that had run off the end read again.
                        H264StreamPosition sp = new H264StreamPosition(audioSample, startVideoSample, dataSample);
                        setStreamPosition(sp);
                        cursor.resetVideoAtEnd();
                        cursor.resetAudioAtEnd();
                    }

                    byte[] audioCfgChunk = null;
                    byte[] videoCfgChunk = null;

                    // Starting at -1 makes each chunk open with audio and video config packets
                    // when they exist, so each chunk can be played on its own.
                    long lastAudioDesc = -1;
                    long lastVideoDesc = -1;
                    do {
                        int type = cursor.getCurrentType();
                        long timecode = cursor.getTimeMillis();
                        long sample = cursor.getSample();
                        boolean addSample = true;
                        byte[] packetHeader = null;
                        long videoDesc = 0;
                        long audioDesc = 0;
                        long sampleDesc = cursor.getSampleDesc();

                        touchSession(httpSession);

                        int headerSize = 1;
                        int videoCTTS = 0;
                        switch (type) {
                            case IVHost.CONTENTTYPE_AUDIO: { // audio
                                audioDesc = sampleDesc;
                                if (lastAudioDesc != audioDesc) {
                                    audioCfgChunk = getAudioCodecConfig(audioDesc);
                                    if (audioCfgChunk != null) {
                                        packetHeader = new byte[2];
                                        packetHeader[0] = getFirstByte(cursor);
                                        packetHeader[1] = (byte) 0;

                                        // The same length is given to the header and the footer,
                                        // and it must equal the bytes of the two blocks added
                                        // between them.
                                        chunk.addRTMPHeader(type, packetHeader.length + audioCfgChunk.length, timecode);
                                        chunk.addBlock(packetHeader, 0, packetHeader.length);
                                        chunk.addBlock(audioCfgChunk, 0, audioCfgChunk.length);
                                        chunk.addRTMPFooter(packetHeader.length + audioCfgChunk.length);
                                    }

                                    lastAudioDesc = audioDesc;
                                }

                                if (audioCodec == 10)
                                    headerSize++; //AAC RAW
                                break;
                            }

                            case IVHost.CONTENTTYPE_VIDEO: { // video
                                videoDesc = sampleDesc;
                                if (lastVideoDesc != videoDesc) {
                                    videoCfgChunk = getVideoCodecConfig(videoDesc);
                                    if (videoCfgChunk != null) {
                                        // Five-byte config header: a fixed first byte, a 0 type
                                        // byte and a zero three-byte composition offset.
                                        packetHeader = new byte[5];
                                        packetHeader[0] = (byte) 23;
                                        packetHeader[1] = (byte) 0; //AVC Sequence Header
                                        packetHeader[2] = 0;
                                        packetHeader[3] = 0;
                                        packetHeader[4] = 0;

                                        chunk.addRTMPHeader(type, packetHeader.length + videoCfgChunk.length, timecode);
                                        chunk.addBlock(packetHeader, 0, packetHeader.length);
                                        chunk.addBlock(videoCfgChunk, 0, videoCfgChunk.length);
                                        chunk.addRTMPFooter(packetHeader.length + videoCfgChunk.length);
                                    }

                                    lastVideoDesc = videoDesc;
                                }

                                headerSize += 4; //AVC NALU plus composition time offset
                                // The composition offset is stored as its low 24 bits, high byte
                                // first, in the sample header below.
                                videoCTTS = cursor.getCTTSMillis();
                                break;
                            }

                            case IVHost.CONTENTTYPE_DATA3:
                            case IVHost.CONTENTTYPE_DATA: { // data; the onMetaData sample is not resent
                                // The onMetaData sample is skipped only when onMetadataSample is 0
                                // or more.
                                if (onMetadataSample >= 0 && sample == onMetadataSample) {
                                    addSample = false;
                                }
                                break;
                            }
                        }

                        if (addSample) {
                            long sampleOffset = cursor.getFileLoc();
                            int chunkSize = (int) cursor.getSize();

                            if (chunkSize > 0) {
                                // The headers match fillChunkTranscode: one byte, two for AAC,
                                // five for video with the composition offset in the last three.
                                byte[] data = new byte[headerSize];

                                int idx = 0;
                                data[idx++] = getFirstByte(cursor);
                                if (headerSize > 1)
                                    data[idx++] = (byte) 1;
                                if (headerSize > 2) {
                                    data[idx++] = (byte) ((videoCTTS >> 16) & 0xFF);
                                    data[idx++] = (byte) ((videoCTTS >> 8) & 0xFF);
                                    data[idx++] = (byte) ((videoCTTS) & 0xFF);
                                }

                                byte media[] = new byte[chunkSize];
                                int bytesRead = 0;
                                // The seek and the read happen under the stream's monitor, so no
                                // other thread that locks the stream can move its position between
                                // them.
                                synchronized (videoFileStream) {
                                    videoFileStream.seek(sampleOffset);
                                    bytesRead = videoFileStream.read(media, 0, chunkSize);
                                }

                                // A sample whose read comes back short is left out of the chunk.
                                if (chunkSize == bytesRead) {
                                    chunk.addRTMPHeader(type, chunkSize + data.length, timecode);
                                    chunk.addBlock(data, 0, data.length);
                                    chunk.addBlock(media, 0, chunkSize);
                                    chunk.addRTMPFooter(chunkSize + data.length);
                                }
                            }
                        }

                        cursor.moveNextSample();

                        if (cursor.isAtEnd())
                            break;

                        // the chunk ends at the next video sample lastVideoSample, not at stopTimecode
                        long videoNextSample = cursor.getVideoSample();
                        // Only a video sample can end the chunk, so audio and data samples that
                        // come before the boundary key frame are still sent.
                        int nextType = cursor.getCurrentType();
                        // For -2, samples keep coming until one passes the stop time.
                        if (lastVideoSample == -2) {
                            timecode = cursor.getTimeMillis();
                            if (timecode > stopTimecode)
                                break;
                        } else if (lastVideoSample >= 0 && nextType == IVHost.CONTENTTYPE_VIDEO && videoNextSample >= lastVideoSample) {
                            break;
                        }
                    } while (true);

                } else {
                    // This is the time-sliced, audio-and-data path for items that carry no start
                    // sample.
                    chunk.setStreamMode(audioCodec == 2 ? 2 : 3);

                    // At the end of the file the time is treated as 0, so the cursor is
                    // repositioned for any positive chunk start.
                    long timecode = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();

                    // only reposition when the cursor is not already near the chunk start
                    if (timecode < startTimecode || timecode >= startTimecode + chunkMaxMillis / 2) {
                        // Audio is moved to the chunk start, and data is then aligned to the
                        // resulting audio time.
                        long audioTimecode = cursor.audioTimeMillisToTimecode(startTimecode);
                        long audioSample = cursor.audioTimecodeToSample(audioTimecode);
                        long audioTimeMillis = cursor.audioTimecodeToTimeMillis(audioSample);
                        cursor.setAudioSample(audioSample);

                        long dataTimecode = cursor.dataTimeMillisToTimecode(audioTimeMillis);
                        long dataSample = cursor.dataTimecodeToSample(dataTimecode);

                        if (dataSample >= 0) {
                            int max = 10;
                            for (int i = 0; i < max; i++) {
                                dataTimecode = cursor.dataSampleToTimecode(dataSample);
                                long dataTimeMillis = cursor.dataTimecodeToTimeMillis(dataTimecode);
                                if (dataTimeMillis >= audioTimeMillis)
                                    break;
                                if (cursor.getDataSampleValid(dataSample + 1))
                                    dataSample++;
                                else {
                                    dataSample = -1;
                                    break;
                                }
                            }
                        }

                        // If no data sample is found, the data track is parked at its end so that
                        // no data is sent for this chunk.
                        if (dataSample >= 0)
                            cursor.setDataSample(dataSample);
                        else
                            cursor.setDataAtEnd();
                    }


                    // Reset for each chunk, so the first audio sample brings its config again.
                    long lastAudioDesc = -1;
                    do {
                        int type = cursor.getCurrentType();
                        timecode = cursor.getTimeMillis();
                        cursor.getTimeScaled(90000);
                        long sample = cursor.getSample();
                        boolean addSample = true;
                        byte[] packetHeader = null;

                        // The description is found from the sample number and type, as in the
                        // transcode path.
                        long audioDesc = getSampleDesc(cursor, sample, type);

                        touchSession(httpSession);

                        int headerSize = 1;
                        int videoCTTS = 0;
                        switch (type) {
                            case IVHost.CONTENTTYPE_AUDIO: { // audio
                                if (lastAudioDesc != audioDesc) {
                                    byte[] audioCfg = getAudioCodecConfig(audioDesc);
                                    if (audioCfg != null) {
                                        packetHeader = new byte[2];
                                        packetHeader[0] = getFirstByte(cursor);
                                        packetHeader[1] = (byte) 0;

                                        chunk.addRTMPHeader(type, packetHeader.length + audioCfg.length, timecode);
                                        chunk.addBlock(packetHeader, 0, packetHeader.length);
                                        chunk.addBlock(audioCfg, 0, audioCfg.length);
                                        chunk.addRTMPFooter(packetHeader.length + audioCfg.length);
                                    }
                                    lastAudioDesc = audioDesc;
                                }

                                if (audioCodec == 10)
                                    headerSize++; //AAC RAW
                                break;
                            }

                            case IVHost.CONTENTTYPE_DATA3:
                            case IVHost.CONTENTTYPE_DATA: { // data; the onMetaData sample is not resent
                                if (onMetadataSample >= 0 && sample == onMetadataSample) {
                                    addSample = false;
                                }
                                break;
                            }

                            // Video and any other types are not written in this path.
                            default:
                                addSample = false;
                        }

                        if (addSample) {
                            long sampleOffset = cursor.getFileLoc();
                            int chunkSize = (int) cursor.getSize();

                            if (chunkSize > 0) {
                                byte[] data = new byte[headerSize];

                                int idx = 0;
                                data[idx++] = getFirstByte(cursor);
                                if (headerSize > 1)
                                    data[idx++] = (byte) 1;
                                if (headerSize > 2) {
                                    data[idx++] = (byte) ((videoCTTS >> 16) & 0xFF);
                                    data[idx++] = (byte) ((videoCTTS >> 8) & 0xFF);
                                    data[idx++] = (byte) ((videoCTTS) & 0xFF);
                                }

                                byte media[] = new byte[chunkSize];
                                int bytesRead = 0;
                                synchronized (videoFileStream) {
                                    videoFileStream.seek(sampleOffset);
                                    bytesRead = videoFileStream.read(media, 0, chunkSize);
                                }

                                if (chunkSize == bytesRead) {
                                    chunk.addRTMPHeader(type, chunkSize + data.length, timecode);
                                    chunk.addBlock(data, 0, data.length);
                                    chunk.addBlock(media, 0, chunkSize);
                                    chunk.addRTMPFooter(chunkSize + data.length);
                                }
                            }
                        }

                        cursor.moveNextSample();

                        if (cursor.isAtEnd())
                            break;

                        // A sample at or past the stop time is left for the next chunk, which
                        // begins at that time.
                        if (cursor.getTimeMillis() >= stopTimecode)
                            break;

                    } while (true);
                }
            } catch (Exception e) {
                // The failure is logged along with its stack trace; whatever was already written
                // to the chunk stays there.
                WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.concat(26 + 44, "") + e.toString());
                e.printStackTrace();
            }
        }

    }

}
