/*
 * Tracks RTP sequence numbers for one source and writes the body of a receiver report block from
 * them, following the sequence-validation scheme of RFC 3550. handleRTPPacket reads the sequence
 * number at header offset 2 and the SSRC at offset 8 and updates the shared state. fillInRTCP
 * turns that state into loss figures and advances the per-report snapshots. Both methods
 * synchronize on one private lock, so packet and report threads can call them concurrently.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPReceiverReportHandler
{
	/**
	 * max_seq is the highest accepted sequence, cycles is the wrap count already multiplied by
	 * 65536, and bad_seq is the value that would confirm a large jump; the two prior fields hold
	 * the totals at the last report.
	 */
	class RTCPInformation
	{
		public static final int RTP_SEQ_MOD = (1<<16);
		public static final int MAX_DROPOUT = 3000;
		public static final int MAX_MISORDER = 100;
		public static final int MIN_SEQUENTIAL = 2;

		long max_seq;
		long cycles;
		long base_seq;
		long bad_seq;
		long probation;
		long received;
		long expected_prior;
		long received_prior;
			
		public void init_seq(int seq)
		{
			base_seq = seq;
			max_seq = seq;
			bad_seq = RTP_SEQ_MOD + 1;	/* so seq == bad_seq is false */
			cycles = 0;
			received = 0;
			received_prior = 0;
			expected_prior = 0;
		}

		/**
		 * Returns 1 when the packet is counted and 0 while on probation or when a large jump is
		 * still unconfirmed.
		 */
		final int updateSeq(int seq)
		{
			
		    // Forward distance modulo 65536, e.g. max_seq 65535 and seq 2 give 3, which is in
		    // order; because seq is below max_seq, cycles grows by 65536.
		    long udelta = (seq - max_seq) & 0xffffL;

		    /*
		     * Source is not valid until MIN_SEQUENTIAL packets with
		     * sequential sequence numbers have been received.
		     */
		    
		    if (probation > 0) {
		    	
		        /* packet is in sequence */
		        if (seq == max_seq + 1) {
		            probation--;
		            max_seq = seq;
		            if (probation == 0) {
		                init_seq(seq);
		                received++;
		                return 1;
		            }
		        } else {
		            probation = MIN_SEQUENTIAL - 1;
		            max_seq = seq;
		        }
		        return 0;
		    }
		    else if (udelta < MAX_DROPOUT) {
		        /* in order, with permissible gap */
		        if (seq < max_seq) {
		            /*
		             * Sequence number wrapped - count another 64K cycle.
		             */
		            cycles += RTP_SEQ_MOD;
		        }
		        max_seq = seq;
		    }
		    else if (udelta <= RTP_SEQ_MOD - MAX_MISORDER) {
		        /* the sequence number made a very large jump */
		        if (seq == bad_seq) {
		            /*
		             * Two sequential packets -- assume that the other side
		             * restarted without telling us so just re-sync
		             * (i.e., pretend this was the first packet).
		             */
		            init_seq(seq);
		        }
		        else {
		            // A large jump is accepted only if the very next packet continues it; that
		            // packet then matches bad_seq and resynchronizes the state.
		            bad_seq = (seq + 1) & (RTP_SEQ_MOD-1);
		            return 0;
		        }
		    }
		    
		    // Also reached by packets up to MAX_MISORDER behind max_seq, which are counted without
		    // moving max_seq.
		    received++;
		    
		    return 1;
		}
		
	}

	private Object lock = new Object();
	private long ssrc = -1;
	private RTCPInformation rtcpInformation = null;

	public RTPReceiverReportHandler()
	{
		super();
	}
	
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int off, int len)
	{
		synchronized(lock)
		{
			int seq = BufferUtils.byteArrayToInt(data, off+2, 2);
			// max_seq is primed one below the first sequence (0xFFFF for 0), so that packet counts
			// as in sequence. Example: seq 100 sets probation to 1; seq 101 ends probation and
			// makes 101 the base with received 1.
			if(rtcpInformation == null)
			{
				rtcpInformation = new RTCPInformation();
				rtcpInformation.init_seq(seq);
				rtcpInformation.max_seq = (seq > 0)?(seq-1):0xFFFF;
				rtcpInformation.probation = RTCPInformation.MIN_SEQUENTIAL;
			}
			
			rtcpInformation.updateSeq(seq);
			
			// Overwritten on every packet, so the report carries the SSRC of the latest packet.
			ssrc = BufferUtils.byteArrayToLong(data, off+8, 4);
		}
		
	}
	
	/**
	 * Writes 24 bytes from offset: SSRC, fraction lost, cumulative lost, extended highest
	 * sequence, zero jitter, nowSec and zero delay. It returns false without writing while no
	 * packet has arrived or probation is still running. Each successful call moves the snapshots
	 * forward, so the fraction covers only the interval since the previous call.
	 */
	public boolean fillInRTCP(byte[] data, int offset, long nowSec)
	{
		boolean retval = false;
		synchronized(lock)
		{
			if(rtcpInformation != null && rtcpInformation.probation <= 0)
			{
			    long extended_max = rtcpInformation.cycles  +  rtcpInformation.max_seq;

			    /* Fractional lost */
			    long expected = extended_max - rtcpInformation.base_seq + 1;
			    long lost = expected - rtcpInformation.received;
			    long expected_interval = expected - rtcpInformation.expected_prior;
			    rtcpInformation.expected_prior = expected;
			    
			    long received_interval = rtcpInformation.received - rtcpInformation.received_prior;
			    rtcpInformation.received_prior = rtcpInformation.received;
			    
			    long lost_interval = (expected_interval - received_interval);
			    long fraction_lost = 0;
			    // Fraction is scaled to 1/256: 10 lost of 200 expected gives (10<<8)/200 = 12. It
			    // stays 0 when nothing was expected or at least as many packets arrived as were
			    // expected.
			    if (expected_interval != 0 && lost_interval > 0)
			    	fraction_lost = (lost_interval << 8) / expected_interval;

				int off = 0;
				BufferUtils.longToByteArray(ssrc, data, offset+off, 4);			// SSRC
				off+=4;
				
				BufferUtils.longToByteArray(fraction_lost, data, offset+off, 1);
				off++;
				
				BufferUtils.longToByteArray(lost, data, offset+off, 3);
				off+=3;
				
				BufferUtils.longToByteArray(extended_max, data, offset+off, 4);
				off+=4;
				
				BufferUtils.longToByteArray(0, data, offset+off, 4);			// jitter
				off+=4;
				
				if (nowSec < 0)
					nowSec = 0;
				BufferUtils.longToByteArray(nowSec, data, offset+off, 4);
				off+=4;
				
				BufferUtils.longToByteArray(0, data, offset+off, 4);			// delay since last rcv
				off+=4;
				
				retval = true;
			}
		}
		
		return retval;
	}
	
}
