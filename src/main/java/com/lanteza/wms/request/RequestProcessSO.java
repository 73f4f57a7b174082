/*
 * Parses a binary shared-object message and replays each event in it as a call on
 * SharedObjectActions. The body starts with a header naming the shared object and its persistence
 * flag, followed by a run of events. Each event is a command byte, a four-byte length and a
 * command-specific body. All events in one message share the same name, persistence flag and
 * deserialization context, and parsing stops when the bytes run out.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

public class RequestProcessSO
{
	public static void execute(IVHost vhost, IClient client, RequestFunction function)
	{
		byte[] data = function.getData();
    	ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
		
        try
		{
        	// Any type other than CONTENTTYPE_SHAREDOBJECTS carries one extra leading byte, which
        	// is skipped before the header.
        	if(function.getType() != IVHost.CONTENTTYPE_SHAREDOBJECTS) dis.read();
			
	        String name = dis.readUTF();
	        dis.readInt();
	        int persist = dis.readInt();
	        dis.readInt();
	        // Only a persistence value of exactly 2 marks the object persistent; the two ints
	        // around it are read and discarded so the reads that follow stay aligned.
	        boolean isPersistent = (persist == 2);

			AMFDataContextDeserialize context = AMFData.createContextDeserialize();
	        
	        // The loop has no exit condition: running out of input raises EOFException, which is
	        // caught below as the normal end of the message.
	        while(true)
	        {
		        byte cmd = dis.readByte();
		        int len = dis.readInt();
		        switch(cmd)
		        {
		        case 1: // connect
		        	SharedObjectActions.connect(client, name, isPersistent, context);
		        	break;
		        case 2: // disconnect
		        	SharedObjectActions.disconnect(client, name, isPersistent, context);
		        	break;
		        case 3: // set value
		        {
		        	String key = dis.readUTF();
		        	byte[] valBytes = null;
		        	// The value length is the event length minus the key's two-byte length prefix
		        	// and its characters, capped at the bytes left; for len 10 and key "ab",
		        	// valLen is 10 - 4 = 6. A result of zero or less leaves valBytes null.
		        	int valLen = Math.min(len - (2+key.length()), bais.available());
		        	if(valLen > 0)
		        	{
		        		valBytes = new byte[valLen];
		        		dis.read(valBytes);
		        	}
		        	SharedObjectActions.setValue(client, name, isPersistent, key, valBytes, context);
		        	break;
		        }
		        case 6: // send message
		        {
		        	// Send-message events carry one extra byte ahead of the key, which is why 3
		        	// rather than 2 is subtracted below.
		        	dis.readByte();
		        	String key = dis.readUTF();
		        	
		        	byte[] valBytes = null;
		        	int valLen = Math.min(len - (3+key.length()), bais.available());
		        	if(valLen > 0)
		        	{
		        		valBytes = new byte[valLen];
		        		dis.read(valBytes);
		        	}
		        	
		        	SharedObjectActions.send(client, name, isPersistent, key, valBytes, context);
		        	break;
		        }
		        case 10: // delete value
		        {
		        	String key = dis.readUTF();
		        	SharedObjectActions.delete(client, name, isPersistent, key, context);
		        	break;
		        }
		        default:
		        	WMSLoggerFactory.getLogger(RequestProcessSO.class).error(Base64.subSequence("", 3 * 51) + cmd);
		        }
	        }
		}
        catch (EOFException eof)
        {
        	// done processing... returning
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RequestProcessSO.class).error(Base64.subSequence("", 712 / 225)+e.getMessage());
        }
	}
}
