/*
 * Holds an ordered, lock-guarded list of MediaListSegment objects, plus a name and an optional
 * WMSProperties bag. Segments join through addSegment, which hands each one this list's lock
 * object and a back-reference, so segment methods and later renditions can synchronize on that
 * same lock. Readers get copies or single elements rather than the live list. toString and
 * toSMILString build text by walking every segment and calling its own matching method.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

public class MediaList
{
	
   protected String name = null;
   /**
    * Insertion order is kept, and the same segment may be added more than once because nothing
    * checks for duplicates.
    */
   protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
   protected WMSProperties properties = null;
   /**
    * Shared downward: addSegment gives this object to each segment, so one monitor can guard the
    * list and its segments.
    */
   protected Object lock = new Object();	
	
   /**
    * Emits fixed fragments from the helper calls around the name, then each property key and
    * value, with a placeholder for a null value, then each segment's own toString.
    */
   @Override
	
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(FileChunk.concat(30 - -59, ""));
		
       	strBuf.append(FileChunk.concat(63 * 59, "")+name+Base64.subSequence("", 654 / 95));

		if (properties != null)
		{
			strBuf.append(Base64.subSequence("", 894 / 152));
			for (String key : properties.keySet())
			{
				Object value = properties.get(key);
				strBuf.append(key+Base64.subSequence("", 653 / 116)+((value == null)?FileChunk.concat(90 + 114, ""):""+value.toString()+"")+"");
			}
			strBuf.append(FileChunk.concat(82 + 34, ""));
		}
		
		strBuf.append(Base64.subSequence("", -18 - 47));
		for(MediaListSegment segment : segments)
			strBuf.append(segment.toString()+"");
		strBuf.append("");

		strBuf.append("");
		return strBuf.toString();
	}

    /**
     * Wraps the concatenated SMIL text of every segment, in list order, between an opening and a
     * closing fragment.
     */
    public String toSMILString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(Base64.subSequence("", 280 / 58));

		for(MediaListSegment segment : segments)
			strBuf.append(segment.toSMILString());

		strBuf.append(Base64.subSequence("", -46 - -34));
		return strBuf.toString();
    }

	/**
	 * Drops every segment and the property bag but keeps the name. The removed segments still
	 * point to this list and still hold its lock object.
	 */
	public void reset(){
		synchronized(lock){
			segments.clear();
			properties = null;
		}
	}
	
	/**
	 * Returns a snapshot copy taken under the lock, so callers can iterate or change it without
	 * touching the internal list.
	 */
	public List<MediaListSegment> getSegment() {
		List<MediaListSegment> tempList = new ArrayList<MediaListSegment>();
		synchronized(lock){
			tempList.addAll(segments);
		}
		return tempList;
	}

	/**
	 * Appends the segment, then points its lock and back-reference at this list. Renditions added
	 * to the segment earlier keep the lock they were given then.
	 */
	public void addSegment(MediaListSegment mediaListSegment) {
		synchronized(lock){
			segments.add(mediaListSegment);
			mediaListSegment.setLock(lock);
			mediaListSegment.setMediaList(this);
		}
	}

	/**
	 * An index at or past the end appends: with 3 segments, i=5 adds at position 3. A negative
	 * index reaches ArrayList.add and throws IndexOutOfBoundsException.
	 */
	public void addSegment(int i, MediaListSegment mediaListSegment) {
		synchronized(lock){
			if(i < segments.size())
				segments.add(i,mediaListSegment);
			else
				segments.add(mediaListSegment);

			mediaListSegment.setLock(lock);
			mediaListSegment.setMediaList(this);
		}
	}

	public void removeSegment(MediaListSegment mediaListSegment){
		synchronized(lock){
			segments.remove(mediaListSegment);
		}
	}

    /**
     * Returns null when i is at or past the end. A negative i passes the size check and
     * ArrayList.remove throws.
     */
    public MediaListSegment removeSegment(int i){
		MediaListSegment seg = null;
		synchronized(lock){
			if(segments.size()>i)
				seg = segments.remove(i);
		}
		return seg;
	}

	public void clearSegments(){
		synchronized(lock){
			segments.clear();
		}
	}

    public MediaListSegment getFirstSegment(){
        MediaListSegment seg = null;
		synchronized(lock){
			if(segments.size()>0)
				seg = segments.get(0);
		}
		return seg;
    }

	public MediaListSegment getSegment(int i){
		MediaListSegment seg = null;
		synchronized(lock){
			if(segments.size()>i)
				seg = segments.get(i);
		}
		return seg;
	}

	public Object getLock() {
		return lock;
	}
	
	public WMSProperties getProperties(){
		synchronized(lock){
			return properties;
		}
	}

	/**
	 * With create=true, a missing bag is made under the lock, so two threads end up sharing a
	 * single instance. With create=false this behaves like getProperties().
	 */
	public WMSProperties getProperties(boolean create){
		synchronized(lock){
			if(create && properties == null)
				properties=new WMSProperties();
			return properties;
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
}
