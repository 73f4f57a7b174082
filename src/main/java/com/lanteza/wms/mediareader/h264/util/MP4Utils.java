/*
 * Reads the body of an MPEG-4 elementary stream descriptor box from a random-access reader into an
 * ESDSData object. parseESDSData skips four bytes, reads an outer descriptor and skips past its
 * fixed fields, then reads the config descriptor's fixed fields and finally copies a nested spec
 * descriptor's payload. readDescriptor and readDescriptorLength share the caller's four-byte
 * scratch buffer, so each read overwrites its leading bytes. Exceptions are printed and swallowed,
 * so callers may get a partly filled result.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{

    /**
     * Tag values compared against the first byte of each descriptor read by readDescriptor.
     */
    public final static int MP4_TAG_ESDS_DESCRIPTOR = 3;
    public final static int MP4_TAG_CONFIG_DESCRIPTOR = 4;
    public final static int MP4_TAG_SPEC_DESCRIPTOR = 5;

    /**
     * A descriptor header: the tag byte and the decoded payload length that follows it.
     */
    static class MP4Descriptor
    {
        public int tag = 0;
        public int len = 0;

        public MP4Descriptor(int tag, int len)
        {
            this.tag = tag;
            this.len = len;
        }
    }

    /**
     * Builds the length seven bits per byte, most significant first, while the high bit signals
     * another byte follows; for example 0x81 then 0x10 gives (1 << 7) | 0x10 = 144.
     */
    static int readDescriptorLength(IRandomAccessReader reader, byte[] buf)
    {
        int tlen = 0;
        try
        {
            int c;
            int numBytes = 4;
        
            do
            {
                // Reads at most four length bytes, even if the fourth still has its high bit set.
                if (numBytes-- == 0) 
                	break; 
                reader.read(buf, 0, 1);
                c = BufferUtils.byteArrayToInt(buf, 0, 1);          
                tlen = (tlen << 7) | (c & 0x7F);
                
            }while((c & 0x80)!=0x00);
            
        }catch(Exception e)
        {
            System.out.println(FileChunk.concat(296 / 65, "") + e.toString());
        }
        return tlen;
    }
    
    /**
     * Reads one tag byte and then the variable-length size, leaving the reader at the start of the
     * payload; returns null if a read throws.
     */
    static MP4Descriptor readDescriptor(IRandomAccessReader reader, byte[] buf)
    {
        MP4Descriptor desc = null;
        try
        {
            reader.read(buf, 0, 1);
            int tag = BufferUtils.byteArrayToInt(buf, 0, 1);
            int tlen = readDescriptorLength(reader, buf);
            desc = new MP4Descriptor(tag, tlen);
        }catch(Exception e)
        {
            System.out.println(FileChunk.concat(33 * 25, "") + e.toString());
        }
        return desc;
    }

    static ESDSData parseESDSData(IRandomAccessReader reader)
    {
        ESDSData esdsData = new ESDSData();
        
        byte buf[] = new byte[4];

        try
        {
            // Skips the four bytes that come before the first descriptor.
            reader.seek(reader.getFilePointer()+4);

            // read the first descriptor
            MP4Descriptor desc = readDescriptor(reader, buf);
            // How many bytes follow the first descriptor header depends on whether it carried the
            // ES tag.
            if (desc.tag == MP4_TAG_ESDS_DESCRIPTOR)
                reader.seek(reader.getFilePointer() + 3); // skip 3 bytes
            else
                reader.seek(reader.getFilePointer() + 2); // skip 2 bytes

            desc = readDescriptor(reader, buf);
            if (desc.tag == MP4_TAG_CONFIG_DESCRIPTOR)
            {
                // Taken right after the header, so configEnd marks where the config payload ends;
                // with len 30 it lies 30 bytes on.
                long configEnd = reader.getFilePointer() + (long)desc.len;
                reader.read(buf, 0, 1);
                esdsData.objecType = BufferUtils.byteArrayToInt(buf, 0, 1);  // 1 byte object type
                reader.read(buf, 0, 1);
                esdsData.streamType = BufferUtils.byteArrayToInt(buf, 0, 1);  // 1 byte stream type & flags
                reader.read(buf, 0, 3);
                esdsData.bufferSize = BufferUtils.byteArrayToInt(buf, 0, 3);  // 3 byte buffer size
                reader.read(buf, 0, 4);
                // The whole four-byte buffer is converted here, unlike the one- and three-byte
                // reads above.
                esdsData.maxBitRate = BufferUtils.byteArrayToInt(buf);   // 4 byte max bit rate
                reader.read(buf, 0, 4);
                esdsData.avgBitRate = BufferUtils.byteArrayToInt(buf);   // 4 byte average bit rate

                desc = readDescriptor(reader, buf);
                // What is left of the config payload after 13 fixed bytes and the spec header;
                // with len 30 and a two-byte header, 15 bytes remain.
                long configRemaining = configEnd - reader.getFilePointer();
                // The spec payload is copied only if it is non-empty and fits inside the config
                // payload, so a larger length is never allocated or read.
                if (desc.tag == MP4_TAG_SPEC_DESCRIPTOR && desc.len > 0 && desc.len <= configRemaining)
                {
                    esdsData.specData = new byte[desc.len];
                    reader.read(esdsData.specData, 0, desc.len);
                }
            }
        }catch(Exception e)
        {
            System.out.println(Base64.subSequence("", 53 + 34) + e.toString());
        }
        
        return esdsData;
    }

}
