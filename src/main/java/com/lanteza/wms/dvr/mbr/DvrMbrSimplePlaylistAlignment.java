package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

/**
 * Playlist alignment that lines the stores up by a single offset each.
 */
public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase
{
	public DvrMbrSimplePlaylistAlignment(List<Long> playlistIndexes, List<IDvrStreamStore> storeList)
	{
		super(playlistIndexes, storeList);
	}

	@Override
	public void recalculateAlignment()
	{
		// A fresh resolver each time; it holds only this alignment, so no resolver state carries
		// over.
		new DvrMbrSimpleAlignmentResolver(this).updateAlignment();
	}
}
