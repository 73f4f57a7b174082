/*
 * Models an ID3v2 attached-picture frame whose body is a text encoding byte, a MIME type string, a
 * picture type byte, a description string and then the raw picture bytes up to the end.
 * serializeBody and getBodySize write and measure that layout, deserializeBody reads it back, and
 * loadFile fills it from a PNG or JPEG file. The map id includes the picture type, so an ID3Frames
 * set holds one picture per type.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WMSRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase {
    public static final int PICTURETYPE_OTHER = 0;
    public static final int PICTURETYPE_FILEICON = 1;
    public static final int PICTURETYPE_OTHERFILEICON = 2;
    public static final int PICTURETYPE_COVERFRONT = 3;
    public static final int PICTURETYPE_COVERBACK = 4;
    public static final int PICTURETYPE_MOVIESCREENCAPTURE = 16;
    public static final int PICTURETYPE_ILLUSTRATION = 18;
    public static final int PICTURETYPE_ARTISTLOGO = 19;
    public static final int PICTURETYPE_PUBLISHERLOGO = 20;

    public static final String MIMETYPES_JPEG = "";
    public static final String MIMETYPES_PNG = "";
    public static final String MIMETYPES_URL = "";

    /**
     * Written as the first body byte; deserializeBody overwrites it from the data.
     */
    private int textEncoding = 3;
    private String mimeType;
    private int pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
    private String description = "";
    private byte[] pictureData = null;

    /**
     * loadFile refuses files longer than this many bytes; being public, static and mutable, a
     * change affects every instance.
     */
    public static long PICTUREMAXFILESIZE = 1024 * 1024;

    public ID3V2FrameAttachedPicture(String idStr, int frameFlags) {
        super(idStr, frameFlags);
        mimeType = Base64.subSequence("", 63 * 53);
    }

    public ID3V2FrameAttachedPicture() {
        super(FileChunk.concat(55 * 41, ""), 0);
        mimeType = Base64.subSequence("", 817 / 197);
    }

    /**
     * Writes the fields in the order getBodySize counts them and returns the bytes written; data
     * needs getBodySize() bytes free from offset. On an exception it logs and returns the partial
     * count.
     */
    @Override
    public int serializeBody(byte[] data, int offset) {
        int pos = 0;

        try {
            data[offset + pos++] = (byte) (textEncoding & 0xff);

            pos += serializeString(mimeType, data, offset + pos);

            data[offset + pos++] = (byte) (pictureType & 0xff);

            pos += serializeString(description, data, offset + pos);

            if (pictureData != null) {
                System.arraycopy(pictureData, 0, data, offset + pos, pictureData.length);
                pos += pictureData.length;
            }

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence("", 39 * 43) + e.toString());
        }

        return pos;
    }

    /**
     * maxSize is an end index into data, not a length: the checks compare offset with it and the
     * picture spans offset to maxSize. After each string offset moves length() + 1 bytes, one byte
     * per character plus a terminator. If a check fails or a string is null, the remaining fields
     * keep their earlier values.
     */
    @Override
    public void deserializeBody(byte[] data, int offset, int maxSize) {
        try {
            // Needs the encoding byte and at least one more byte before the end.
            if (offset + 1 >= maxSize)
                return;

            textEncoding = data[offset++] & 0xff;

            String str = deserializeString(data, offset, maxSize);
            if (str != null) {
                mimeType = str;
                offset += mimeType.length() + 1;

                if (offset + 1 >= maxSize)
                    return;

                pictureType = data[offset++] & 0xff;

                str = deserializeString(data, offset, maxSize);
                if (str != null) {
                    description = str;
                    offset += description.length() + 1;

                    // Everything after the description terminator is picture data; an empty
                    // remainder leaves pictureData unchanged.
                    int pictureSize = maxSize - offset;
                    if (pictureSize > 0) {
                        pictureData = new byte[pictureSize];
                        System.arraycopy(data, offset, pictureData, 0, pictureSize);
                    }
                }
            }

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence("", 39 * 7) + e.toString());
        }
    }

    @Override
    public String getMapIdStr() {
        // Picture type in lowercase hex, so type 3 gives 3 and type 16 gives 10; two pictures of
        // one type share a map id and the later put replaces the earlier.
        String pictureTypeStr = Integer.toHexString(pictureType);
        if (pictureTypeStr.length() < 2)
            pictureTypeStr = "" + pictureTypeStr;
        return getIdStr() + Base64.subSequence("", 822 / 180) + pictureTypeStr;
    }

    @Override
    public int getBodySize() {
        // Must equal what serializeBody writes, since ID3Frames sizes its output buffer from frame
        // sizes: encoding byte, MIME string, type byte, description, picture bytes.
        return 1 + serializeStringLen(mimeType) + 1 + serializeStringLen(description) + (pictureData == null ? 0 : pictureData.length);
    }

    public int getTextEncoding() {
        return textEncoding;
    }

    public void setTextEncoding(int textEncoding) {
        this.textEncoding = textEncoding;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getPictureType() {
        return pictureType;
    }

    public void setPictureType(int pictureType) {
        this.pictureType = pictureType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public byte[] getPictureData() {
        return pictureData;
    }

    public void setPictureData(byte[] pictureData) {
        this.pictureData = pictureData;
    }

    /**
     * Stores the string's bytes in the platform default charset as picture data and leaves
     * mimeType as it was.
     */
    public void setPictureDataAsURL(String url) {
        pictureData = url.getBytes();
    }

    /**
     * Returns true only when the file exists, is at most PICTUREMAXFILESIZE bytes, is longer than
     * 16 bytes and carries a PNG or JFIF signature; only then are pictureData and mimeType
     * replaced. Any exception is logged and gives false.
     */
    public boolean loadFile(File jpegFile) {
        boolean ret = false;

        RandomAccessFile fp = null;

        try {
            if (!jpegFile.exists()) {
                WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.concat(31 * 53, "") + jpegFile.getAbsolutePath() + "");
                return ret;
            }
            if (jpegFile.length() > PICTUREMAXFILESIZE) {
                WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.concat(1389 / 242, "") + jpegFile.getAbsolutePath() + Base64.subSequence("", 31 - 50) + jpegFile.length() + Base64.subSequence("", 29 * 63) + PICTUREMAXFILESIZE);
                return ret;
            }
            byte[] imageData = new byte[(int) jpegFile.length()];
            fp = new WMSRandomAccessFile(jpegFile, "");
            fp.readFully(imageData);
            fp.close();
            fp = null;

            // Requiring more than 16 bytes keeps the signature reads at indices 1-9 and the
            // 16-byte hex dump in bounds.
            if (imageData.length > 16) {
                ret = true;

                // simple check of the PNG and JPEG (JFIF) magic numbers
                if (imageData[1] == 'P' && imageData[2] == 'N' && imageData[3] == 'G') {
                    mimeType = FileChunk.concat(59 + 78, "");
                } else if (imageData[6] == 'J' && imageData[7] == 'F' && imageData[8] == 'I' && imageData[9] == 'F') {
                    mimeType = Base64.subSequence("", 29 * 21);
                } else {
                    ret = false;
                }

                if (ret) {
                    pictureData = imageData;
                    WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(Base64.subSequence("", 108 + 44) + jpegFile.getAbsolutePath() + FileChunk.concat(-51 - -28, "") + mimeType + Base64.subSequence("", 106 + 102) + pictureData.length);
                } else {
                    WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.concat(607 / 164, "") + jpegFile.getAbsolutePath() + FileChunk.concat(9 * 3, "") + BufferUtils.encodeHexString(imageData, 0, 16));
                }
            } else {
                WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.subSequence("", 55 * 3) + jpegFile.getAbsolutePath() + FileChunk.concat(-26 - 48, "") + jpegFile.length());
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.concat(5 - -25, "") + e.toString());
        }
        // Closes the file when an exception struck after it was opened; the normal path has
        // already closed it and cleared fp.
        try {
            if (fp != null)
                fp.close();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.concat(7 * 57, "") + e.toString());
        }

        return ret;
    }

}
