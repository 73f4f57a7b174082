/*
 * Builds time values and sender report bytes for RTP tracks. toNtpTime converts milliseconds into
 * a 64-bit value with whole seconds in the upper 32 bits and the fraction of a second in the lower
 * 32. createSenderReport copies the SR_PACKET template and writes the track SSRC, that time value,
 * the RTP timestamp and the packet and octet counts at consecutive offsets starting at byte 4.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils {

   protected final static long msb0baseTime = 2085978496000L;
   protected final static long msb1baseTime = -2208988800000L;

   public final static byte[] SR_PACKET = new byte[] {};

   /**
    * Example: timeMS 1500 is below msb0baseTime, so ntpTime is 1500 + 2208988800000 =
    * 2208988801500, seconds is 2208988801, and the fraction is 500 * 2^32 / 1000 = 0x80000000. The
    * result is (2208988801 << 32) | 0x80000000.
    */
   public static long toNtpTime(long timeMS) {
      boolean msb0 = timeMS < msb0baseTime;
      long ntpTime = timeMS - (msb0 ? msb1baseTime : msb0baseTime);
      long seconds = ntpTime / 1000L;
      // Multiplying before dividing keeps the sub-second precision; at most 999 * 2^32 this stays
      // well within a long.
      long fraction = ((ntpTime % 1000L) * 0x100000000L) / 1000L;
      if (msb0) {
         // times before msb0baseTime count from msb1baseTime and carry the high bit
         seconds |= 0x80000000L;
      }
      return (seconds << 32) | fraction;
   }

   public static byte[] createSenderReport(RTPTrack rtpTrack, long ntpTime, long rtpTimestamp, long packetCount, long octetCount) {
      byte[] data = null;
      try {
         data = new byte[SR_PACKET.length];
         java.lang.System.arraycopy(SR_PACKET, 0, data, 0, data.length);
         // Field offsets: SSRC at 4 (4 bytes), time value at 8 (8 bytes), RTP timestamp at 16,
         // packet count at 20 and octet count at 24, each 4 bytes.
         int n = 4;
         BufferUtils.longToByteArray(rtpTrack.getSSRC(), data, n, 4);
         n += 4;
         BufferUtils.longToByteArray(ntpTime, data, n, 8);
         n += 8;
         BufferUtils.longToByteArray(rtpTimestamp, data, n, 4);
         n += 4;
         BufferUtils.longToByteArray(packetCount, data, n, 4);
         n += 4;
         BufferUtils.longToByteArray(octetCount, data, n, 4);
      } catch (Exception e) {
         // Exceptions are logged and printed, and whatever data holds at that point is still
         // returned.
         WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.subSequence("", 33 * 13) + e.toString());
         e.printStackTrace();
      }
      return data;
   }
}
