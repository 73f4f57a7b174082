package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RTMPConnectTest;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

// a client sets a slot of a shared object: the other client gets the new value, the writer gets the change confirmed
public class SharedObjectUpdateTest
{
	// the events of the shared object message the client was sent: "type:slot=value" for each slot event
	static String events(IVHost vhost, Client client) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, client.getSendChunkSize());
		byte data[] = RTMPConnectTest.readMessages(vhost, out.toByteArray(), client.getSendChunkSize(), 19).get(0).getData();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		in.readUTF();
		in.readInt();
		in.readInt();
		in.readInt();
		StringBuffer events = new StringBuffer();
		while (in.available() > 0)
		{
			int type = in.readByte();
			int len = in.readInt();
			if (type != 4 && type != 5)
			{
				in.skipBytes(len);
				continue;
			}
			String slot = in.readUTF();
			byte value[] = new byte[len - 2 - slot.length()];
			in.readFully(value);
			events.append(type + ":" + slot + (value.length > 0 ? "=" + AMFData.deserializeInnerObject(ByteBuffer.wrap(value), AMFData.createContextDeserialize()) : "") + " ");
		}
		return events.toString().trim();
	}

	@Test
	public void slotUpdateReachesClients() throws Exception
	{
		IVHost vhost = RTMPConnectTest.vhost();
		Client writer = new Client(vhost, 1);
		Client reader = new Client(vhost, 2);
		SharedObject so = new SharedObject("chat");
		so.addClient(writer);
		so.addClient(reader);

		AMFDataList value = new AMFDataList();
		value.add("hello");
		so.setSlotValue(writer, "msg", value.serialize());
		so.getClientUpdates(writer);
		so.getClientUpdates(reader);

		assertEquals("5:msg", events(vhost, writer));
		assertEquals("4:msg=hello", events(vhost, reader));
	}

	// a shared object made with all its settings and no parent yet takes clients as the one made by name does
	@Test
	public void objectWithoutParentTakesClients() throws Exception
	{
		Client client = new Client(RTMPConnectTest.vhost(), 1);
		SharedObject so = new SharedObject("chat", false, null);
		so.addClient(client);

		assertTrue(so.isClient(client));
		assertEquals(1, so.getClients().size());
	}
}
