package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

// the played streams that have media to send to a client in this response
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		// A stream is queued once however often it asks to send.
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return streams.size() > 0;
	}

	public synchronized int size()
	{
		return streams.size();
	}

	// each stream's player writes its packets to the output; returns the byte count written
	public synchronized int output(IFasterByteArrayOutputStream bos, Client client)
	{
		int size = 0;
		// The output itself may take the callbacks; any other output gets none.
		IMediaStreamOutputControl control = bos instanceof IMediaStreamOutputControl ? (IMediaStreamOutputControl) bos : null;
		if (control != null)
			control.startResponseStreams(client, this);
		for (IMediaStream stream : streams)
		{
			IMediaStreamPlay player = stream.getPlayer();
			if (control != null)
				control.startStreamPlay(stream);
			// A failing player is logged and skipped, so stopStreamPlay and the other streams
			// still run.
			try
			{
				// A stream without a player writes nothing but still gets its start and stop
				// callbacks.
				if (player != null)
					size += player.play(bos, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[8]);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ResponseStreams.class).error("ResponseStreams.output: " + e.toString());
			}
			if (control != null)
				control.stopStreamPlay(stream);
		}
		if (control != null)
			control.stopResponseStreams(client, this);
		// Each call sends the queued streams once; they must be queued again for the next
		// response.
		streams.clear();
		return size;
	}
}
