/*
 * Helpers for finding and describing MPEG audio frames in raw byte buffers, built on the JLayer
 * buffered decoder. decodeFirstChunkMP3 tries every byte position as a header, groups the hits
 * whose masked headers agree, and returns the start of the group that best forms back-to-back
 * frames. mp3FrameToWaveFormatEX turns one frame header into an 18-byte format block, and getLayer
 * and layerToObjectType read or map the layer number. All methods are static and keep no state
 * between calls.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils {

    /**
     * decodeFirstChunkMP3 discards any header whose computed frame size is above this bound.
     */
    public static final int LARGEST_FRAMESIZE = 2889;

    public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;
    public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;
    public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;

    public static final String CODECSTR_MPEG1_LAYER1 = "";
    public static final String CODECSTR_MPEG1_LAYER2 = "";
    public static final String CODECSTR_MPEG1_LAYER3 = "";

    /**
     * Layers 1, 2 and 3 map to their own object type; any other value, such as -1 from getLayer or
     * the 4 it gives for layer code 0, falls back to the layer 3 type.
     */
    public static int layerToObjectType(int layer) {
        int ret = OBJECTTYPE_MPEG1_LAYER3;
        switch (layer) {
            case 1:
                ret = OBJECTTYPE_MPEG1_LAYER1;
                break;
            case 2:
                ret = OBJECTTYPE_MPEG1_LAYER2;
                break;
            case 3:
                ret = OBJECTTYPE_MPEG1_LAYER3;
                break;
        }

        return ret;
    }

    /**
     * Returns a position relative to offset, not an absolute index into firstFrames, or -1 when no
     * group has a single back-to-back pair. frameCount is a byte count: positions 0 to
     * frameCount-5 are tried, so firstFrames needs offset + frameCount - 1 bytes.
     * totalPacketsReceived only reaches the debug log.
     */
    public static int decodeFirstChunkMP3(byte[] firstFrames, int offset, long frameCount, int totalPacketsReceived) {

        byte[] header = new byte[4];
        MP3HeaderData headerData = new MP3HeaderData();

        Map framesInfoIdx = new HashMap();

        // One group of hits sharing a masked header key. offsets and framesizes are parallel lists
        // of every hit, offsetMap lets the chaining pass look positions up, count is the number of
        // chained hits and offsetGood is the first of them.
        class _FrameInfo {
            public String info;
            public int count = 0;
            public int offset = 0;
            public int offsetGood = -1;
            public List offsets = new ArrayList();
            public Map offsetMap = new HashMap();
            public List framesizes = new ArrayList();

            public _FrameInfo(int offset) {
                this.offset = offset;
            }

            public void addFrame(int offset, int framesize) {
                Integer o = new Integer(offset);
                offsets.add(o);
                offsetMap.put(o, o);

                framesizes.add(new Integer(framesize));
            }
        }

        _FrameInfo fi = null;

        for (int i = 0; i < (frameCount - 4); i++) {

            System.arraycopy(firstFrames, offset + i, header, 0, 4);

            int headerbits = MP3BufferedDecoder.syncHeader((byte) 0, header, headerData);

            if (headerbits != 0) {
                MP3BufferedDecoder.decodeHeader(headerbits, 0, headerData);
                int frameSize = MP3BufferedDecoder.calculateFrameSize(headerData);
                int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(headerData);
                int bitrate = headerData.bitrate_instant();

                // Rejects headers that decode to impossible values, which drops most random bytes
                // that pass the sync test.
                if ((frameSize > 0) && (frameSize <= LARGEST_FRAMESIZE) && (bitrate > 0) && (samplesPerFrame > 0)) {
                    // Clearing bits 0-9 and 12-18 lets headers that differ only there share one
                    // key; bits 10-11 and 19 upward must match.
                    String hex = Integer.toHexString(headerbits & ~0x7f3ff);

                    _FrameInfo current = null;

                    if (framesInfoIdx.containsKey(hex) == true) {
                        current = (_FrameInfo) framesInfoIdx.get(hex);
                    } else {
                        // The group keeps the position and the size, samples and bitrate of the
                        // header that created it; later hits only add offsets.
                        current = new _FrameInfo(i);
                        current.info = Base64.subSequence("", 741 / 107) + frameSize + FileChunk.concat(11 + 59, "") + samplesPerFrame + FileChunk.concat(1199 / 185, "") + bitrate;

                        framesInfoIdx.put(hex, current);
                    }

                    if (current != null) {
                        current.addFrame(i, frameSize);
                    }
                }
            }

        }

        Iterator itk = framesInfoIdx.keySet().iterator();
        while (itk.hasNext()) {
            String k = (String) itk.next();
            _FrameInfo vfi = (_FrameInfo) framesInfoIdx.get(k);

            // A hit counts when another hit of the same group starts exactly at thisOffset +
            // thisFramesize + 4; for example a hit at 10 with size 417 counts only if a hit exists
            // at 431. The last hit of a group is never tested.
            for (int j = 0; j < (vfi.offsets.size() - 1); j++) {
                int thisOffset = (Integer) vfi.offsets.get(j);
                int thisFramesize = (Integer) vfi.framesizes.get(j);

                // look for evidence of logical proto frames
                Integer x = new Integer(thisOffset + thisFramesize + 4);
                if (vfi.offsetMap.containsValue(x)) {
                    vfi.count++;
                    // Hits are stored in increasing position order, so this keeps the earliest
                    // chained hit.
                    if (vfi.offsetGood == -1) {
                        vfi.offsetGood = thisOffset;
                    }
                }
            }
        }

        // pick the header group with the most detections
        _FrameInfo fiBest = fi;
        if (fiBest == null) {
            // Only a group with count above zero can win, so with no chained pair the method
            // returns -1; on ties the first group in HashMap order, which is unspecified, is kept.
            int bestCount = 0;
            itk = framesInfoIdx.keySet().iterator();
            while (itk.hasNext()) {
                String k = (String) itk.next();
                _FrameInfo vfi = (_FrameInfo) framesInfoIdx.get(k);
                if (vfi.count > bestCount) {
                    fiBest = vfi;
                    bestCount = fiBest.count;
                }
            }
        }

        int offsetGood = -1;

        if (fiBest != null) {
            offsetGood = (fiBest.offsetGood == -1) ? fiBest.offset : fiBest.offsetGood;
            WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(FileChunk.concat(29 * 43, "") + fiBest.info + Base64.subSequence("", 39 + 73) + totalPacketsReceived + FileChunk.concat(39 * 23, "") + offsetGood + FileChunk.concat(27 - -63, "") + fiBest.count + Base64.subSequence("", 51 * 49) + fi);
        }

        return offsetGood;
    }

    /**
     * Fills the 18 bytes in WAVEFORMATEX field order: format tag, channels, sample rate, average
     * bytes per second, block alignment, bits per sample, extra size. Returns null when syncHeader
     * finds no header; the average-rate, bits and extra-size fields are written as 0.
     */
    public static byte[] mp3FrameToWaveFormatEX(byte[] frameData) {

        byte[] wfx = null;
        MP3HeaderData headerData = new MP3HeaderData();

        int channelCount = 2;
        int samplesPerChannelPerFrame = 1152;
        int samplesPerSecond = 44100;
        int bitsPerSample = 0;
        int blockAlignment = 1;
        int formatTag = 80;
        int bitrateInBitsPerSecond = 0;

        int headerbits = MP3BufferedDecoder.syncHeader((byte) 0, frameData, headerData);

        if (headerbits != 0) {
            wfx = new byte[18];

            MP3BufferedDecoder.decodeHeader(headerbits, 0, headerData);

            int idx = 0;

            // Layers 1 and 2 get tag 0x50 and layer 3 gets 0x55, written low byte first.
            formatTag = (headerData.h_layer < 3) ? 0x50 : 0x55;

            wfx[idx++] = (byte) (formatTag & 0xff);
            wfx[idx++] = (byte) ((formatTag >> 8) & 0xff);

            samplesPerSecond = MP3BufferedDecoder.frequency(headerData);
            samplesPerChannelPerFrame = MP3BufferedDecoder.samples_per_frame(headerData);

            // Only mode 3 gives one channel; modes 0-2 and any other value keep two.
            switch (headerData.h_mode) {
                case 0: {
                    // stereo
                    channelCount = 2;
                    break;
                }
                case 1: {
                    // joint stereo
                    channelCount = 2;
                    break;
                }
                case 2: {
                    // dual channel
                    channelCount = 2;
                    break;
                }
                case 3: {
                    // single channel
                    channelCount = 1;
                    break;
                }
            }

            BufferUtils.intToByteArray(channelCount, wfx, idx, 2, true);
            idx += 2;

            BufferUtils.intToByteArray(samplesPerSecond, wfx, idx, 4, true);
            idx += 4;

            BufferUtils.intToByteArray(bitrateInBitsPerSecond, wfx, idx, 4, true);
            idx += 4;

            wfx[idx++] = (byte) (blockAlignment & 0xff);
            wfx[idx++] = (byte) ((blockAlignment >> 8) & 0xff);

            wfx[idx++] = (byte) (bitsPerSample & 0xff);
            wfx[idx++] = (byte) ((bitsPerSample >> 8) & 0xff);

            BufferUtils.intToByteArray(0, wfx, idx, 2, true);
            idx += 2;

        }

        return wfx;
    }

    /**
     * Maps the two layer bits of the second byte, codes 3, 2, 1, 0, to 1, 2, 3, 4; a second byte
     * of 0xFB gives ((0xFB >> 1) & 3) = 1, so layer 3. The mask makes sign extension harmless.
     * Returns -1 for fewer than two bytes.
     */
    public static int getLayer(byte[] frame, int offset, int frameLength) {
        int ret = -1;

        if (frameLength >= 2) {
            ret = 4 - ((frame[offset + 1] >> 1) & 3);
        }

        return ret;
    }

}
