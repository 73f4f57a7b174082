/*
 * Keeps a named set of stream name groups for one transcoder stream and starts each group once its
 * readiness check passes. Callers register groups with addNameGroup before init. init then
 * initialises every group and sends those that are already ready. Groups that are not yet ready
 * are handed to a daemon DelayStart thread, which polls them until they are ready, a timeout runs
 * out, or shutdown clears its running flag. The map is read and written only under lock, and that
 * same lock object is given to each added group. Iteration always works on a copy of the values.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups {

	/**
	 * Guards members, and is also handed to every added group through setLock, so groups and this
	 * registry share one monitor.
	 */
	protected Object lock = new Object();
	protected Map<String,TranscoderStreamNameGroup> members = new HashMap<String,TranscoderStreamNameGroup>();
	protected DelayStart delayStart = null;
	
	public TranscoderStreamNameGroups() {
	}
	
	/**
	 * Copies the members under the lock and then works outside it, so that group init and send
	 * never run while the registry is locked.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream) {
		List<TranscoderStreamNameGroup> memberList = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock) {
			memberList.addAll(members.values());
		}
		
		List<TranscoderStreamNameGroup> pending = new ArrayList<TranscoderStreamNameGroup>();
		for (TranscoderStreamNameGroup member : memberList) {
			member.init(liveStreamTranscoder, transcoderStream);
			
			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			member.checkRediness(rediness);
			// A group with zero members is initialised but is neither sent nor queued.
			if (member.getMemberCount() > 0) {
				if (rediness.isComplete() == true) {
					member.send(liveStreamTranscoder);
				}
				else
					pending.add(member);
			}
		}
		
		// The thread is created only when at least one group is still waiting. Its name is built
		// from the transcoder's context string.
		if (pending.size() > 0) {
			delayStart = new DelayStart();
			delayStart.setName(Base64.subSequence("", 321 / 86)+liveStreamTranscoder.getContextStr()+"");
			delayStart.setDaemon(true);
			delayStart.pending = pending;
			delayStart.timeout = liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = liveStreamTranscoder;
			delayStart.start();
		}
	}
	
	/**
	 * Clearing running makes the polling thread stop at its next check. It is not joined, so a
	 * send already in progress can still finish after this returns.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder) {
		if (delayStart != null)
			delayStart.running = false;
		delayStart = null;

		List<TranscoderStreamNameGroup> memberList = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock) {
			memberList.addAll(members.values());
		}

		for (TranscoderStreamNameGroup member : memberList) {
			member.shutdown(liveStreamTranscoder);
		}
	}
	
	
	/**
	 * A group with the same name as an existing one replaces it in the map.
	 */
	public void addNameGroup(TranscoderStreamNameGroup member) {
		synchronized (lock) {
			members.put(member.getName(), member);
			member.setLock(lock);
		}
	}

	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup member) {
		TranscoderStreamNameGroup removedMember = null;
		synchronized (lock) {
			removedMember = members.remove(member.getName());
		}
		return removedMember;
	}

	public TranscoderStreamNameGroup removeNameGroup(String memberName) {
		TranscoderStreamNameGroup removedMember = null;
		synchronized (lock) {
			removedMember = members.remove(memberName);
		}
		return removedMember;
	}

	public TranscoderStreamNameGroup getNameGroup(String memberName) {
		TranscoderStreamNameGroup member = null;
		synchronized (lock) {
			member = members.get(memberName);
		}
		return member;
	}

	public Set<String> getNameGroupNames() {
		Set<String> keys = new HashSet<String>();
		synchronized (lock) {
			keys.addAll(members.keySet());
		}
		return keys;
	}

	public List<TranscoderStreamNameGroup> getNameGroups() {
		List<TranscoderStreamNameGroup> tsngs = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock) {
			tsngs.addAll(members.values());
		}
		return tsngs;
	}
	
	
	/**
	 * Polls the pending groups every sleepInterval milliseconds and sends each group that becomes
	 * ready. The timeout only starts counting once the transcoding session has processed enough
	 * media.
	 */
	class DelayStart extends Thread {
		List<TranscoderStreamNameGroup> pending = null;
		int sleepInterval =  75;
		long timeout = 5000;
		LiveStreamTranscoder transcoder = null;
		boolean running = true;
		public void run() {
			long start = -1;
			do {
				long now = System.currentTimeMillis();
				// start stays negative until the session exists and has processed more than 2
				// audio and 2 video packets, or more than 15 of either kind. So a video-only input
				// starts the clock at its 16th video packet.
				if (start < 0) {
					TranscoderSession transcoderSession = transcoder.getTranscodingSession();
					if (transcoderSession != null) {
						if (transcoderSession.getMediaPacketsAudioProcessed() > 2L && transcoderSession.getMediaPacketsVideoProcessed() > 2L)
							start = now;
						else if (transcoderSession.getMediaPacketsAudioProcessed() > 15L || transcoderSession.getMediaPacketsVideoProcessed() > 15L)
							start = now;
					}
				}
				
				List<TranscoderStreamNameGroup> tmpPending = new ArrayList<TranscoderStreamNameGroup>();
				tmpPending.addAll(pending);
				for (TranscoderStreamNameGroup tmpMember : tmpPending) {
					TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
					tmpMember.checkRediness(rediness);
					// A group is sent as soon as it is complete. Once the timeout has passed, a
					// group whose bitrate part alone is complete is also sent. For example, with
					// start at 1000 and timeout at 5000, that relaxed rule applies from now =
					// 6001.
					if (rediness.isComplete() == true || ((start >= 0 && now-start > timeout) && rediness.isBitrateComplete() == true)) {
						tmpMember.send(transcoder);
						pending.remove(tmpMember);
					}
					if (running == false)
						break;
				}
				// When the timeout has passed, every group still pending gets a warning that
				// includes its readiness state, and the thread ends without sending them.
				if (start >= 0 && now-start > timeout) {
					for (TranscoderStreamNameGroup tmpMember : pending) {
						TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
						tmpMember.checkRediness(rediness);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.concat(39 * 35, "")+transcoder.getContextStr()+FileChunk.concat(47 * 11, "")+tmpMember.getName()+Base64.subSequence("", 885 / 132)+rediness+"");
					}
					break;
				}
				if (pending.size() <= 0 || running == false)
					break;
				
				try {
					Thread.currentThread().sleep(sleepInterval);
				}
				catch(Exception e) {}
			} while (running);
			// Clears the outer reference when the loop ends, whether it finished normally, timed
			// out or was stopped.
			delayStart = null;
		}
	}
}
