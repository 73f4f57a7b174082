/*
 * Keeps a named set of transcoder output members and publishes them as one name group in the
 * application's stream map, backed by a media list whose single segment holds each member's
 * rendition. The expected order is: init expands the name, prunes members and sets ACTIVE;
 * checkRediness lets members fill in their renditions; send checks codecs and registers the group
 * once; shutdown unregisters it if it was sent. One lock guards members, name, lifecycle, isSent
 * and nameGroup, and addMember hands that same lock to each member. Stream-map calls,
 * notifications and logging run outside the lock on copied member lists.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	/**
	 * Lifecycle values: PREINIT until init finishes, ACTIVE after it, SHUTDOWN once shutdown runs;
	 * send does nothing unless ACTIVE.
	 */
	public final static int STATE_PREINIT = 1;
	public final static int STATE_ACTIVE = 2;
	public final static int STATE_SHUTDOWN = 3;

	/**
	 * Members keep the object they were given in addMember, so a later setLock does not reach
	 * members added earlier.
	 */
	protected Object lock = new Object();

	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	protected MediaList mediaList = new MediaList();
	
	protected MediaStreamMapGroup nameGroup = null;
	/**
	 * The one segment of mediaList; addMember and removeMember add and drop renditions here so the
	 * segment tracks the members list.
	 */
	protected MediaListSegment mediaListSegment = new MediaListSegment();

	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;
	
	/**
	 * True only while the group is registered in the stream map; it blocks repeat sends and
	 * further readiness checks, and shutdown clears it.
	 */
	protected boolean isSent = false;
	
	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}
		
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			if (isSent || lifecycle != STATE_ACTIVE)
				return;
		}

		// Codec checks may drop members, so emptiness is tested only after this call.
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());
	
		// if members left, register the stream name group
		boolean isEmpty = false;
		boolean isShutdown = false;
		synchronized(lock)
		{
			isEmpty = members.size()<=0;
		}
		if (!isEmpty)
		{
			addInternal(liveStreamTranscoder);
			
			// Shutdown may have run while addInternal was working; it saw isSent false and skipped
			// removal, so this thread removes the registration itself.
			synchronized(lock)
			{
				if (lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					isShutdown = true;
			}
			
			if (isShutdown)
				removeInternal(liveStreamTranscoder);
		}
		else
		{
			// No member survived, so nothing is registered and isSent stays false; a later send
			// runs validation again.
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.concat(-24 - 43, "")+liveStreamTranscoder.getContextStr()+Base64.subSequence("", -9 - 43)+getName());
		}
	}

	/**
	 * Builds a fresh stream-map group from a snapshot of member names and the shared media list,
	 * registers it, then keeps it in nameGroup so removeInternal can find it.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setName(name);
		nameGroup.setMediaList(mediaList);

		List<TranscoderStreamNameGroupMember> memberList = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			memberList.addAll(members);
		}

		for (TranscoderStreamNameGroupMember member : memberList)
			nameGroup.add(member.getName());

		streamMap.addNameGroup(nameGroup);
		
		synchronized(lock)
		{
			this.nameGroup = nameGroup;
		}
		
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);

		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.concat(37 - 56, "") + liveStreamTranscoder.getContextStr() + FileChunk.concat(22 - -28, "") + nameGroup.getName());
	}

	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streamMap = liveStreamTranscoder.getAppInstance().getStreams();
		
		// Remove the name group
		MediaStreamMapGroup removeNameGroup = null;
		synchronized(lock)
		{
			// Taking and clearing the group under the lock means only one caller removes it; a
			// second call sees null and does nothing.
			removeNameGroup = nameGroup;
			nameGroup = null;
		}

		if (removeNameGroup != null)
		{
			streamMap.removeNameGroup(removeNameGroup);
			
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);

			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.concat(-52 - 31, "") + liveStreamTranscoder.getContextStr() + FileChunk.concat(19 * 41, "") + removeNameGroup.getName());
		}
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		
		Map<String, String> variableMap = new HashMap<String, String>();
		// A one-entry variable map ties a placeholder key to the source stream name, so
		// expandEnvironmentVariables can fill it into the group name.
		variableMap.put(Base64.subSequence("", 57 * 39), liveStreamTranscoder.getStreamName());

		name = SystemUtils.expandEnvironmentVariables(name, variableMap);
		
		// Members are pruned before the state becomes ACTIVE, so send cannot act on an unvalidated
		// list.
		validateMembers(liveStreamTranscoder, transcodingStream);
		
		synchronized(lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean isRemove = false;
		synchronized(lock)
		{
			// The state changes before isSent is read, so a send that is still registering sees a
			// non-ACTIVE state and removes its own registration.
			lifecycle = STATE_SHUTDOWN;
			if (isSent)
			{
				isSent = false;
				isRemove = true;
			}
		}
		
		if (isRemove)
			removeInternal(liveStreamTranscoder);
	}

	public void checkRediness(TranscoderStreamNameGroupRediness nameGroupRediness)
	{
		List<TranscoderStreamNameGroupMember> memberList = null;
		synchronized (lock)
		{
			// Once the group is sent, member renditions are no longer refreshed.
			if (isSent)
				return;
			
			memberList = new ArrayList<TranscoderStreamNameGroupMember>();

			memberList.addAll(members);
		}
		
		if (memberList != null && memberList.size() > 0)
		{
			for (TranscoderStreamNameGroupMember member : memberList)
				member.checkRediness(nameGroupRediness, liveStreamTranscoder, transcodingStream);
		}	
	}


	/**
	 * Drops members whose output cannot go in the group: audio must resolve to AAC or MP3, MP3
	 * also needs a specific rendition codec id, and video must resolve to H.264. A member whose
	 * audio destination or config is missing resolves to -1 and is dropped with a warning.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> memberList = new ArrayList<TranscoderStreamNameGroupMember>();

		synchronized (lock)
		{
			// Iterating a copy lets removeMember change the real list inside the loop.
			memberList.addAll(members);
		}

		for (TranscoderStreamNameGroupMember member : memberList)
		{
			boolean isError = false;
			if (member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcoderStream);
				String codecID = member.getMediaListRendition().getAudioCodecId();
				// A missing codec id is replaced with a fixed string for the warning and the MP3
				// comparison.
				if (codecID == null)
					codecID = FileChunk.concat(38 + 112, "");

				if (audioCodec != IVHost.CODEC_AUDIO_AAC && audioCodec != IVHost.CODEC_AUDIO_MP3)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(
							Base64.subSequence("", 15 * 45) + liveStreamTranscoder.getContextStr() + Base64.subSequence("", 5 * 33)
							+ member.getName() + Base64.subSequence("", 15 - 63) + FLVUtils.audioCodecToString(audioCodec) + Base64.subSequence("", 731 / 211)+codecID);
					isError = true;
				}

				if (audioCodec == IVHost.CODEC_AUDIO_MP3)
				{
					if (!FileChunk.concat(28 - -24, "").equals(codecID))
					{
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(
								FileChunk.concat(-33 - 29, "") + liveStreamTranscoder.getContextStr() + Base64.subSequence("", -48 - -60)
								+ member.getName() + FileChunk.concat(18 - -32, "") + FLVUtils.audioCodecToString(audioCodec) + FileChunk.concat(63 * 41, "")+codecID);
						isError = true;
					}
					
				}
			
			}


			if (member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcoderStream);
				String codecID = member.getMediaListRendition().getVideoCodecId();
				if (codecID == null)
					codecID = FileChunk.concat(45 * 9, "");
				
				if (videoCodec != IVHost.CODEC_VIDEO_H264)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(
							FileChunk.concat(46 - 54, "") + liveStreamTranscoder.getContextStr() + Base64.subSequence("", 465 / 87)
							+ member.getName() + FileChunk.concat(41 - 45, "") + FLVUtils.videoCodecToString(videoCodec)
							+ FileChunk.concat(75 - 11, "")+codecID);
					isError = true;
				}
			
			}
			// A member that fails both audio and video is still removed only once.
			if (isError)
				removeMember(member);
		}
	}
	/**
	 * Drops disabled destinations silently and drops, with a warning, destinations missing from
	 * either the stream or the session. Survivors lose their audio or video flag when that track
	 * is disabled.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> memberList = new ArrayList<TranscoderStreamNameGroupMember>();

		synchronized (lock)
		{
			memberList.addAll(members);
		}

		for (TranscoderStreamNameGroupMember member : memberList)
		{
			String destName = member.getName();
			
			TranscoderStreamDestination streamDest = transcoderStream.getDestination(destName);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination sessionDest = transcodingSession.getSessionDestination(destName);

			if (streamDest != null && !streamDest.isEnable())
			{
				removeMember(member);
				continue;
			}
			
			if (streamDest == null || sessionDest == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.concat(-60 - 25, "") + liveStreamTranscoder.getContextStr() + FileChunk.concat(23 + 37, "") +destName);
				removeMember(member);
				continue;
			}
			
			synchronized (lock)
			{
				// Written under the group lock, which members share after addMember.
				if (streamDest.isAudioDisable())
					member.isAudio = false;
				if (streamDest.isVideoDisable())
					member.isVideo = false;
			}
		}
		
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public int getMemberCount()
	{
		synchronized (lock)
		{
			return members.size();
		}
	}

	/**
	 * Swaps a fixed token in the group name for suffix.
	 */
	public String getName(String suffix)
	{
		String name = getName();
		if (name == null)
			name = FileChunk.concat(18 + 13, "") + this.name;

		return name.replace(FileChunk.concat(497 / 120, ""), suffix);
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized (lock)
		{
			// The member gets the group lock and its rendition goes into the segment, so later
			// rendition updates show up in the published media list.
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}
	
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember result = null;
		synchronized (lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return result;
	}

	/**
	 * Returns a copy, so callers can iterate while members change.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> memberList = new ArrayList<TranscoderStreamNameGroupMember>();
		
		synchronized (lock)
		{
			memberList.addAll(members);
		}
		
		return memberList;
	}

}
