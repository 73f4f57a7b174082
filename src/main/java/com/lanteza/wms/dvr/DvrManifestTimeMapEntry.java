package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry> loggerClass = DvrManifestTimeMapEntry.class;

	private TimeMapRecord timeMapRecord = null;
	private int chunkIndex = 0;
	
	public DvrManifestTimeMapEntry(int suffix, int chunkIndex, long dvrStart, long packetArrivalTime, long packetUtcTime, TimeMapRecord timeMapRecord)
	{
		super(998, suffix, dvrStart, dvrStart, packetArrivalTime, packetUtcTime);

		this.chunkIndex = chunkIndex;
		this.timeMapRecord = timeMapRecord;
	}

	public TimeMapRecord getTimeMapping()
	{
		return timeMapRecord;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}

	@Override
	public String getManifestRepresentation()
	{
		String durationString = String.format(Base64.subSequence("#!v;%-m(+,-+|-37w656",547/165), FileChunk.concat(18-55, "84(04\t/&&<"), chunkIndex, Base64.subSequence("apu\\`gn", 799/154), timeMapRecord.dvrTime);
		String nameString = "";
		if (!StringUtils.isEmpty(timeMapRecord.name))
			nameString = String.format(FileChunk.concat(103+86,"=;l}cg0f"), Base64.subSequence("em`k", 76+95), timeMapRecord.name);

		StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(getCommonInitialTextRepString());
      stringBuilder.append(durationString);
      stringBuilder.append(nameString);
      stringBuilder.append(Base64.subSequence("aq",64+14));
		return stringBuilder.toString();
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			out.writeByte(2);
			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(dvrStart);
			out.writeInt(chunkIndex);
			out.writeLong(packetTime);
			out.writeLong(utcTime);

			if (timeMapRecord == null)
			{
				out.writeInt(0);
			}
			else
			{
				int serializeSize = timeMapRecord.getSerializeSize();
				byte[] timeMapData = new byte[serializeSize];
				timeMapRecord.serialize(timeMapData, 0);
				out.writeInt(serializeSize);
				out.write(timeMapData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence("ApuEhdbjh}{Dx\u007fvYtfRvmhb2n{mi`nj~`<'",975/192) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.subSequence("i6g5bn\"<~;uszz8{g'd62&:=pn?m-'%?9\u001a:13/b|>{(43:\r 2ya6;",38+12), FileChunk.concat(11*51,"UdaYtx~~|ioHtsz\r 2\u0006*14>"), type, index, dvrStart, chunkIndex, timeMapRecord);
	}
}
