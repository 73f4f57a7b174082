package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	public final static String MINFTYPES_AUDIO[] = {FileChunk.concat(9 * 7, "")};
	public final static String MINFTYPES_VIDEO[] = {Base64.subSequence("skol", 969 / 187)};
	public final static String MINFTYPES_DATA[] = {Base64.subSequence("<><1", 14 + 68),FileChunk.concat(1019 / 207, "")};
	
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
    QTAtomudta udtaAtom = null;
	
    PlayReadyMediaInfo playReadyInfo = null;
    
	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}
	
	public QTAtommoov(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	public void putTrack(int id, QTAtomtrak atomtrak)
	{
		tracksById.put(new Integer(id), atomtrak);
	}
	
	public QTAtomtrak getTrackById(int id)
	{
		return tracksById.get(new Integer(id));
	}
	
	public void addTrak(QTAtomtrak track)
	{
		tracks.add(track);
	}

	public QTAtomtrak removeTrak(int index)
	{
		return tracks.remove(index);
	}

	public QTAtomtrak getTrak(int index)
	{
		if (index < tracks.size())
			return tracks.get(index);
		
		return null;
	}
	
	public int getTrakCount()
	{
		return tracks.size();
	}
	
	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

    /**
	 * Returns the track at the given index among the tracks whose minf type is one of the given
	 * types, or the last matching track if there are fewer matches.
	 */
	public QTAtomtrak getTrackByMinf(String minfTypes[], int index)
	{
		Set<String> minfTypesLookup = new HashSet<String>();
		
		for(int i=0; i<minfTypes.length; i++)
			minfTypesLookup.add(minfTypes[i]);
		
		int cnt = 0;
		QTAtomtrak rc = null;
		for(QTAtomtrak track : tracks)
		{
			if (track == null)
				continue;

			if (minfTypesLookup.contains(track.getMinfType()))
			{
				rc = track;
				if (index == cnt)
					break;
				cnt++;
			}
		}
		
		return rc;
	}

	/**
	 * Counts the tracks whose minf type is one of the given types.
	 */
	public int getTrackCountByMinf(String minfTypes[])
	{
		Set<String> minfTypesLookup = new HashSet<String>();
		
		for(int i=0; i<minfTypes.length; i++)
			minfTypesLookup.add(minfTypes[i]);
		
		int cnt = 0;
		for(QTAtomtrak track : tracks)
		{
			if (track == null)
				continue;

			if (minfTypesLookup.contains(track.getMinfType()))
				cnt ++;
		}
		
		return cnt;
	}
	
	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}
	
	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}
	
	public int getDataTrackCount()
	{
	    return getTrackCountByMinf(MINFTYPES_DATA);
	}

    public String getAudioTrackLanguage(int index)
    {
        QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, index);
        try
        {
            QTAtomstbl stblAtom = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
            // a track without a sample table is kept as found
            if (stblAtom != null && !stblAtom.isValidAudioFormat())
                track = null;
        }catch(Exception e){}

        return track==null ? "" : track.getLanguageStr();
    }
    
    public String getDataTrackLanguage(int index)
    {
        QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, index);
        try
        {
            QTAtomstbl stblAtom = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
            if (stblAtom != null && !stblAtom.isValidDataFormat())
                track = null;
        }catch(Exception e){}

        return track==null ? "" : track.getLanguageStr();
    }

	public QTAtomtrak getVideoTrack(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_VIDEO, index);
		
		try
		{
			QTAtomstbl stblAtom = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stblAtom != null && !stblAtom.isValidVideoFormat())
				track = null;
			
		}catch(Exception e){}

		return track;
	}
	
	public QTAtomtrak getAudioTrack(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, index);
		
		try
		{
			QTAtomstbl stblAtom = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stblAtom != null && !stblAtom.isValidAudioFormat())
				track = null;
			
		}catch(Exception e){}

		return track;
	}

	public QTAtomtrak getDataTrack(int index)
    {
        QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, index);
        
        try
        {
            QTAtomstbl stblAtom = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
            if (stblAtom != null && !stblAtom.isValidDataFormat())
                track = null;
            
        }catch(Exception e){}

        return track;
    }

	public PlayReadyMediaInfo getPlayReadyInfo() {
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo) {
		this.playReadyInfo = playReadyInfo;
	}

}
