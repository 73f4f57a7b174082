/*
 * Identifies a key request by resource id, position and source, and holds the key, its locations
 * and lastAccess once fetched. equals and both getPositionId forms use those three fields.
 */
package com.lanteza.wms.drm.module.verimatrix;

import java.util.Objects;

public class VerimatrixResource
{	
	long id = -1;
	long position = 0;
	String source = null;
	byte[] key = null;
	String location = null;
	String locationBase = null;
	long lastAccess = -1;
	
	public VerimatrixResource()
	{
	}
	
	public VerimatrixResource(long id, long position, String source)
	{
		this.id = id;
		this.position = position;
		this.source = source;
	}
	
	public boolean equals(Object obj)
	{
		if (!(obj instanceof VerimatrixResource))
			return false;
		
		VerimatrixResource item = (VerimatrixResource)obj;
		
		return (id == item.id && position == item.position && Objects.equals(source, item.source));			
	}
	
	public static String getPositionId(long resourceId, long position, String sFrag)
	{
	    // Source comes first, then id and position: source "a", id 5, position 3 gives "a:5:3".
	    return sFrag + ":" + resourceId + ":" + position;
	}
	
	public String getPositionId()
	{
	    return source+":" +id+":"+position;
	}
}
