/*
 * Buffers the output of several media streams separately while more than one response stream is
 * active, then writes it out one whole message per stream in turn. startResponseStreams switches
 * interleaving on and sizes the per-stream table. startStreamPlay adds a StreamInfo with its own
 * auto-expanding buffer, and from then on the write methods put bytes into the buffer of the
 * stream added last instead of the inherited byte array. stopResponseStreams parses each stream's
 * buffered chunk headers, copies whole messages to the inherited stream in round-robin order and
 * switches interleaving off. With one stream or none, every write goes straight to the superclass.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.IMediaStreamOutputControl;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class FasterByteArrayOutputStreamInterleave extends FasterByteArrayOutputStream implements IMediaStreamOutputControl
{
	
	/**
	 * True only from a startResponseStreams call with more than one stream until
	 * stopResponseStreams; each write method checks it to choose between buffering and direct
	 * writing.
	 */
	private boolean interleaving=false;

	/**
	 * Buffer of the most recently added stream; each addStream replaces it, so interleaved writes
	 * land in the stream added last.
	 */
	private ByteBuffer buffer=null;
	
	/**
	 * One entry per response stream, filled in order by addStream; nextStream is the next free
	 * slot.
	 */
	StreamInfo streamInfos[];
	int nextStream=0;

   /**
    * Inserts one skipByte before each run that starts on a skipCount boundary, counted on from
    * skipBytes, and returns the bytes written including markers; e.g. skipBytes 0, skipCount 128
    * and count 300 give runs of 128, 128 and 44 with two markers, returning 302. skipCount must be
    * nonzero or the modulo throws.
    */
   public int write(byte[] b, int pos, int count, int skipBytes, byte skipByte, int skipCount) {
        if(interleaving)
        {
	   		int offset=0,len=count;
        	int totalLen=0,writeLen=0;
	   		do {
		   		// Bytes left before the next boundary; it equals skipCount exactly when the
		   		// current position sits on a boundary.
		   		writeLen=skipCount-(skipBytes%skipCount);
		   		if(writeLen==skipCount)
		   		{
		   			// No marker at the very start (skipBytes 0), only after a boundary has been
		   			// crossed; each marker also advances the inherited count and currPos.
		   			if(skipBytes>0)
		   			{
		   				write(new byte[]{skipByte},0,1);
		   				this.count++;
		   				this.currPos++;
		   		    	totalLen++;
		   			}
		   		}
		   		if(writeLen>len)
		   			writeLen=len;
		   		write(b,pos+offset,writeLen);
		   		skipBytes+=writeLen;
		   		offset+=writeLen;
		   		len-=writeLen;
		   		totalLen+=writeLen;
	   		}while(len != 0);
	   		
	   		return totalLen;
        }
        else
        {
        	return super.write(b,pos,count,skipBytes,skipByte,skipCount);
        }
   }

   public void write(byte[] b, int off, int len) {
       if(interleaving)
       {
			// Held for the current stream until flushInterleaved replays it to the superclass.
			buffer.put(b,off,len);
       }
       else
       {
       		super.write(b,off,len);
       }
   }

   public void write(int b) {
	   write(new byte[]{(byte)b},0,1);
   }
   
   public void write(byte[] b) {
   		write(b,0,b.length);
   }
   
	public void startResponseStreams(IClient client, ResponseStreams responseStreams) {
		// A single stream needs no reordering, so its bytes keep going straight to the superclass.
		interleaving=(responseStreams.size() > 1);
		if(interleaving)
		{
			int streamCount=responseStreams.size();
			streamInfos = new StreamInfo[streamCount];
			nextStream=0;
			WMSLoggerFactory.getLogger(FasterByteArrayOutputStreamInterleave.class).debug(FileChunk.concat(68+122,"")+streamCount);
		}
	}
    public void stopResponseStreams(IClient client, ResponseStreams responseStreams) {
    	if(interleaving)
    	{
	    	// Has to run before interleaving is cleared, because buffered data reaches the output
	    	// only here.
	    	flushInterleaved();
    	}
    	interleaving=false;
    }
    
    public void startStreamPlay(IMediaStream stream) 
    {
    	if(interleaving)
    	{
    		addStream(stream);
    	}
    }
    public void stopStreamPlay(IMediaStream stream) 
    {
    	if(interleaving)
    	{
    		removeStream(stream);
    	}
    }
    
    // writes the buffered data of each stream through the superclass, one message per stream in turn
    private final void flushInterleaved()
    {
		int streamcount=streamInfos.length;
		StreamInfo streamInfo;

		// setup stream info
		for(int s=0;s<streamcount;s++)
		{
			streamInfo=streamInfos[s];
    		// flip puts the filled buffer into read mode so its limit marks the end of the written
    		// data; parsing then reads the backing array from index 0.
    		streamInfo.buffer.flip();
     		streamInfo.position=0;
     		streamInfo.limit=streamInfo.buffer.limit();
     		streamInfo.data=streamInfo.buffer.array();
		}

    	int objType;
    	int bodyLen;
    	int objRefId;
    	int timecode;
    	int i;
    	int bytesToNextMsg;
    	int chunkLen;
    	int chunkHeaderLen;
    	int packets;

    	AMFObj obj;
    	byte[] sdata;
		int sposition=0;
		int remaining;
    		
        int headerLen = 1;
        
		boolean write=false;
		
    	// Each pass writes at most one whole message per stream; the loop ends after a pass that
    	// leaves no stream with data remaining.
    	while(true)
    	{
    		write=false;
    		for(int s=0;s<streamcount;s++)
			{
    			streamInfo=streamInfos[s];
    			sdata=streamInfo.data;
    			sposition=streamInfo.position;
    			if(sposition==streamInfo.limit)
    				continue;
    			
    			objType=sdata[sposition] & 0xff;
     		
    			// basic header format decides how many header bytes follow
    			bytesToNextMsg=0;
    			switch(objType & 0xc0)
    			{
    	         case 0x00:
    					bytesToNextMsg=12;
    					break;
    	         case 0x40:
    					bytesToNextMsg=8;
    					break;
    	         case 0x80:
    					bytesToNextMsg=4;
    					break;
    	         case 0xc0:
    					bytesToNextMsg=1;
    					break;
    			}
    			// The low six bits are the chunk id; ids 0 and 1 mean one or two more bytes follow
    			// and the id becomes 64 plus their value, so a first byte with id 1 reads two
    			// extra bytes and headerLen becomes 3.
    			objRefId=sdata[sposition] & 0x3f;
    			sposition++;

    			headerLen=1;
    			if(objRefId<=1)
    			{
    				i=objRefId+1;
    				headerLen+=i;
    				objRefId=64+BufferUtils.byteArrayToInt(sdata, sposition, i, true);  
    				sposition+=i;
    			}

    			// State kept per chunk id holds the last size and timecode, so the 4-byte and
    			// 1-byte header forms reuse the size of the previous message on that id.
    			obj=(AMFObj)(streamInfo.objects.get(new Integer(objRefId)));
    			if(obj==null)
    			{
    				obj=new AMFObj(objRefId);
    				streamInfo.objects.put(new Integer(objRefId), obj);
    			}
    			
    			bodyLen=obj.getSize();
    			
    			timecode=-1;
    			if(bytesToNextMsg >= 4)
    			{
    				timecode =BufferUtils.byteArrayToInt(sdata, sposition, 3, false);  
        			// 0x00ffffff flags a 4-byte timecode after the header, read below.
        			if(timecode!=0x00ffffff)
        				obj.setTimecode(timecode);
    				sposition+=3;
    			}
    			if(bytesToNextMsg >= 8)
    			{
    				bodyLen = BufferUtils.byteArrayToInt(sdata, sposition, 3, false);  
    				sposition+=3;
    				obj.setSize(bodyLen);
    				obj.setType(sdata[sposition]&0xff);
    				sposition++;
    			}
    			if(bytesToNextMsg == 12)
    			{
    				obj.setSrc(BufferUtils.byteArrayToInt(sdata, sposition, 4, true));
    				sposition+=4;
    			}

    	 		chunkHeaderLen=0;
        		// The extended timecode adds 4 to this message's header length, and chunkHeaderLen
        		// adds 4 for each continuation chunk.
        		if(timecode==0x00ffffff)
        		{
        			chunkHeaderLen=4;
        			timecode = BufferUtils.byteArrayToInt(sdata, sposition, 4, false);  
        			sposition+=4;
        			obj.setTimecode(timecode);
        			bytesToNextMsg+=4;
        		}

    			chunkLen = streamInfo.chunkSize;
     		
        		// Counts continuation chunks: a 300-byte body at chunk size 128 gives 2, while 256
        		// gives 2 minus 1, because an exact multiple needs no extra chunk.
        		packets=(bodyLen/chunkLen);
        		if(bodyLen>0 && (bodyLen%chunkLen)==0)
        		{
        			packets--;
        		}

        		// Length of the whole message in the buffer; e.g. a 12-byte header, a 1-byte basic
        		// header, a 300-byte body, chunk size 128 and no extended timecode give
        		// 12+0+2+0+300=314.
        		remaining=bytesToNextMsg+(headerLen-1)+(packets*headerLen)+(packets*chunkHeaderLen)+bodyLen;
        		// super.write skips this class's buffering override, so the bytes reach the
        		// inherited stream.
        		super.write(sdata,streamInfo.position,remaining);

        		streamInfo.position+=remaining;
        		if(streamInfo.position<streamInfo.limit)
        			write=true;
 			}
    		
    		if(!write)
    			break;
    	}
 
    }
    
    /**
     * Snapshots the client's current audio, video and data chunk objects into a new StreamInfo;
     * the stream's client must be a Client for the cast.
     */
    private final void addStream(IMediaStream stream)
    {
    	Client client=(Client)stream.getClient();
    	AMFObj audioObj = client.getRespAMFAudioObj(stream);
    	AMFObj videoObj = client.getRespAMFVideoObj(stream);
    	AMFObj dataObj = client.getRespAMFDataObj(stream);

    	buffer=ByteBuffer.allocate(65536,false);
    	buffer.setAutoExpand(true);
    	
    	streamInfos[nextStream++]=new StreamInfo(buffer,audioObj,videoObj,dataObj,client);
    }
    
	private final void removeStream(IMediaStream stream)
    {
    }

    /**
     * Holds one stream's buffer, its parse cursor over the backing array and its per-chunk-id
     * state during the flush.
     */
    class StreamInfo {
    	
    	ByteBuffer buffer = null;

    	AMFObj audioObj;
    	AMFObj videoObj;
    	AMFObj dataObj;

    	Map objects=new HashMap();

    	byte[] data;
    	int position;
    	int limit;

    	int chunkSize=128;
    	
		public StreamInfo(ByteBuffer buffer,AMFObj audioObj,AMFObj videoObj,AMFObj dataObj, Client client) {
			
			this.buffer=buffer;
			
	    	// Fresh copies let header parsing update sizes and timecodes without touching the
	    	// client's objects; seeding them lets short headers find the size of earlier messages.
	    	this.audioObj = new AMFObj(audioObj.getId());
	    	this.audioObj.setSize(audioObj.getSize());
	    	this.audioObj.setTimecode(audioObj.getTimecode());
	    	objects.put(new Integer(audioObj.getId()),this.audioObj);

	    	this.videoObj = new AMFObj(videoObj.getId());
	    	this.videoObj.setSize(videoObj.getSize());
	    	this.videoObj.setTimecode(videoObj.getTimecode());
	    	objects.put(new Integer(videoObj.getId()),this.videoObj);

	    	this.dataObj = new AMFObj(dataObj.getId());
	    	this.dataObj.setSize(dataObj.getSize());
	    	this.dataObj.setTimecode(dataObj.getTimecode());
	    	objects.put(new Integer(dataObj.getId()),this.dataObj);
	    	
	    	// Sets the chunk size used to count continuation chunks, replacing the default of 128.
	    	this.chunkSize=client.getSendChunkSize();
		}
    	
    }
    
}
