/*
 * Keeps one playlist alignment for each distinct set of stores in a static map, building it on the
 * first request and returning the same object afterwards. The key comes from determineId. An
 * application property chooses between the simple and the full alignment and resolver pair.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class DvrMbrAlignmentManager {
	
	/**
	 * Guarded by the class lock, since both getters are static synchronized; entries are added
	 * here and none are removed in this class.
	 */
	private static final HashMap<String, IDvrMbrPlaylistAlignment> alignmentCache = new HashMap<String, IDvrMbrPlaylistAlignment>();

	public static synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String alignmentId)
	{
		// Only looks up, and returns null when no alignment was built for that id.
		IDvrMbrPlaylistAlignment alignment = alignmentCache.get(alignmentId);
		return alignment;
	}

	/**
	 * Returns the cached alignment for the given stores, creating it on first request.
	 */
	public static synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appContext, List<Long> playlistIndexes, List<IDvrStreamStore> storeList)
	{
		if (CollectionUtils.isEmpty(storeList))
			return null;
		
		String alignmentId = determineId(storeList);
		// appContext and playlistIndexes are used only when the alignment is first built; a later
		// call with the same stores gets the cached one whatever they hold.
		if (alignmentCache.containsKey(alignmentId) == false)
		{
			IDvrMbrPlaylistAlignment alignment = createAlignment(appContext,alignmentId, playlistIndexes, storeList);
			alignmentCache.put(alignmentId, alignment);
			return alignment;
		}
		return alignmentCache.get(alignmentId);
	}
	
	private static IDvrMbrPlaylistAlignment createAlignment(
			IHTTPStreamerApplicationContext appContext,
			String alignmentId,
			List<Long> playlistIndexes, 
			List<IDvrStreamStore> storeList) 
	{

		IDvrMbrPlaylistAlignment alignment =null;
		IDvrMbrAlignmentResolver resolver = null;
		
		// The flag defaults to false and stays false when appContext is null, so the full
		// alignment and resolver are used.
		boolean useSimpleOffsetResolver = false;
		if (appContext!=null)
			useSimpleOffsetResolver = appContext.getProperties().getPropertyBoolean(FileChunk.concat(40 - 11, ""), useSimpleOffsetResolver);
		
		if (useSimpleOffsetResolver)
		{
			DvrMbrSimplePlaylistAlignment playlistAlignment = new DvrMbrSimplePlaylistAlignment(playlistIndexes,storeList);
			alignment = playlistAlignment;
			resolver = new DvrMbrSimpleAlignmentResolver(playlistAlignment);
		}
		else
		{
			DvrMbrPlaylistAlignment playlistAlignment = new DvrMbrPlaylistAlignment(playlistIndexes,storeList);
			alignment = playlistAlignment;
			resolver = new DvrMbrAlignmentResolver(playlistAlignment);
		}

		// The resolver holds the alignment it was built with, so this fills that same object
		// before it is cached.
		resolver.createAlignment();
		return alignment;
	}


	public static String determineId(Collection<IDvrStreamStore> storeList) 
	{
		// A sorted set makes the id independent of store order and drops repeated context strings,
		// so contexts b, a and b give the id ab.
		TreeSet<String> tree = new TreeSet<String>();
		for (IDvrStreamStore store : storeList)
		{
			tree.add(store.getContextStr());
		}
		String id = "";
		for (String str : tree)
		{
			id += str + "";
		}
		return id;
	}
}
