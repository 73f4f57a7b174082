/*
 * Queues outgoing messages and flushes them in insertion order. add, clear and isPending lock the
 * shared Vector. output moves messages out under the lock, stopping after the first one with
 * doBreak set, then writes them outside the lock so that add is not held up by I/O.
 */
package com.lanteza.wms.response;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ResponseFunctions
{
	private Vector pending = new Vector();
	
	public ResponseFunctions()
	{
		
	}
		
	public void add(ResponseFunction results)
	{
		synchronized(pending)
		{
			pending.add(results);
		}
	}
		
	public void clear()
	{
		synchronized(pending)
		{
			pending.clear();
		}
	}
	
	public boolean isPending()
	{
		synchronized(pending)
		{
			return pending.size() > 0;
		}
	}
	
    public int output(OutputStream os, int chunkSize)
    {
    	List pendingResults = new ArrayList();
		
    	synchronized(pending)
    	{
    		while(pending.size() > 0)
    		{
    			ResponseFunction function = (ResponseFunction) pending.remove(0);
    			pendingResults.add(function);
    			
    			// Messages queued after a doBreak message stay in pending for the next output
    			// call.
    			if(function.doBreak)
    				break;
    		}
    	}
 
    	ResponseFunction function;
    	int totalBytes = 0;
        try
		{
	    	if(pendingResults.size() > 0)
	    	{
	    		for(Iterator it = pendingResults.iterator(); it.hasNext();)
	    		{
	    			function = (ResponseFunction) it.next();
	    			// write catches its own failures and returns a partial count, so one failed
	    			// message does not stop the rest from being written.
	    			totalBytes += function.write(os, chunkSize);
	    		}
	    	} 
		}
        catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(ResponseFunctions.class).error(Base64.subSequence("", 37 - -33) + e.toString());
		}
        return totalBytes;
    }
}
