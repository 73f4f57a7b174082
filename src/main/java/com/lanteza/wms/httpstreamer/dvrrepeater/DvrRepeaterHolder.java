/*
 * Carries one DVR repeater message and converts it to and from a length-prefixed byte frame. A
 * message has a type code, a sequence, a timecode, a versioned stream name and a payload that
 * depends on the type. serialize writes the common fields and then the payload chosen by
 * repeaterType, passes the bytes through encryptSerialized, and adds a 6-byte header: a 4-byte
 * length, version byte 1, and a flags byte whose low bit marks a non-empty key. deserialize reads
 * the same header, runs decryptSerialized on the payload and reads the fields in the same order,
 * so both sides must switch on the same type codes and use the same key.
 * addEntriesToRepeaterHolders splits long entry lists across several holders before they are
 * serialized.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{	
	private static final Class<DvrRepeaterHolder> holderClass = DvrRepeaterHolder.class;

	/**
	 * Type codes are written as the first payload byte, and serialize and deserialize each switch
	 * on them, so a new code needs a matching branch in both methods.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;								// initial manifest package
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;							// add updated manifest entries
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;						// remove manifest entries
	public static final int REPEATER_STATE_INFO = 7;									// streamstore state
	public static final int REPEATER_INITIAL_MANIFEST_END = 8;							// marks end of initial package
	public static final int REPEATER_MSG = 100;

	public static final String PING_MSG = "";

	/**
	 * Written by serialize, but no constructor or setter assigns it, so it stays 0 unless
	 * deserialize reads a value into it.
	 */
	private long timecode = 0;
	private long sequence = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	/**
	 * Only the payload field that matches repeaterType is serialized: manifest for
	 * INITIAL_MANIFEST, manifestEntries for ADD_MANIFEST_ENTRIES, entryRanges for
	 * REMOVE_MANIFEST_ENTRIES and state for STATE_INFO. The other payload fields are ignored.
	 */
	private IDvrManifest manifest = null;
	/**
	 * Written with writeUTF, so it must not be null when serializing; the no-argument constructor
	 * sets it to an empty string for that reason.
	 */
	private String versionedStreamName = "";
	
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;
	
	public DvrRepeaterHolder()
	{
		versionedStreamName = "";
	}

	/**
	 * Each typed constructor fills the common fields plus the one payload field that its argument
	 * type matches. The caller must pass a repeaterType whose serialize branch reads that field,
	 * or the payload is written as empty.
	 */
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName)
	{
	    this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
	    this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
    {
        this.repeaterType = repeaterType;
        this.sequence = sequence;
        this.versionedStreamName = versionedStreamName;
        this.manifestEntries = manifestEntries;
    }
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
	    this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}
		
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
	    this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}
	
	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}
	
	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}
	
	/**
	 * Tests the low bit of the flags byte at off+5, which comes after the 4-byte length and the
	 * version byte. This is the same bit serialize sets when a key is given, so a receiver can
	 * learn whether a key is needed before deserializing. Frames shorter than 6 bytes report
	 * false.
	 */
	public static boolean sniffForEncryption(byte[] data, int off, int ioLen)
	{
		boolean isEncrypted = false;

		try
        {
			if (ioLen >= 6)
			{
				isEncrypted = (data[off+5] & (byte)0x01) == 0x01;
			}
        }
        catch (Exception e)
        {
            // An offset past the end of the array throws here; the error is logged and the frame
            // is treated as unencrypted.
            WMSLoggerFactory.getLogger(holderClass).error(FileChunk.concat(47 - 5, "")+e.toString());
            e.printStackTrace();
            isEncrypted = false;
        }
        
        return(isEncrypted);
	}
	
	/**
	 * Has three outcomes, so callers must check for both null and type 0. A frame under 6 bytes,
	 * or one whose declared length exceeds the bytes after the length field, returns an empty
	 * holder with type 0. Any exception while reading returns null, including a short payload, a
	 * bad inner size or a decode failure. Otherwise it returns a filled holder.
	 */
	public static DvrRepeaterHolder deserialize(byte[] data, int off, int ioLen, String encryptionKey)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		int payloadLen = 0;		
		
        try
        {
        	if (ioLen < 6)
        	{
        		return(holder);
        	}
        	
        	int cnt = 0;
        	// The frame layout is a 4-byte payload length, a 1-byte version and a 1-byte flags
        	// field, followed by the payload.
        	payloadLen = BufferUtils.byteArrayToInt(data, off+cnt, 4);
        	cnt += 4;
        	
        	if (payloadLen > (ioLen - cnt))
        	{
        		WMSLoggerFactory.getLogger(holderClass).error(FileChunk.concat(20 + 41, "")+payloadLen+""+ioLen);
        		return(holder);
        	}
        	
        	int version = BufferUtils.byteArrayToInt(data, off+cnt, 1);
        	cnt += 1;
       	
        	byte flags = data[off+cnt];	
        	cnt += 1;	
        	boolean isEncrypted = ((flags & (byte)0x01) == 0x01);
        	
        	// decrypt data
        	byte[] data2 = new byte[payloadLen];
        	// Copies exactly payloadLen bytes starting after the 6-byte header. For example, a
        	// 46-byte frame that declares length 40 gives data2 its 40 payload bytes.
        	System.arraycopy(data, off+cnt, data2, 0, payloadLen);		
        	// With an empty key the payload bytes pass through unchanged.
        	byte[] data3 = DvrRepeaterHolder.decryptSerialized(data2, encryptionKey);
            
            ByteArrayInputStream fis = new ByteArrayInputStream(data3);
            DataInputStream dis = new DataInputStream(fis);
            
            // The read order must mirror serialize: type byte, timecode, sequence, then the stream
            // name as written by writeUTF.
            holder.repeaterType = dis.readByte();
            holder.timecode = dis.readLong();
            holder.sequence = dis.readLong();
            holder.versionedStreamName = dis.readUTF();

            // deserialize info sent to repeater client
     	    switch(holder.repeaterType)
            {
                case DvrRepeaterHolder.REPEATER_START:
                case DvrRepeaterHolder.REPEATER_END:
                	// no data is sent
                	break;
                case DvrRepeaterHolder.REPEATER_RESET:
                	break;
                case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
                	// marks end of initial package
                	break;
                case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
					int initialSize = dis.readInt();
					// A size of 0, which serialize writes for a null manifest, leaves manifest
					// null.
					if (initialSize > 0)
					{
						byte[] initialStreamManifestData = readSizedBytes(dis, initialSize);
						holder.manifest = new DvrInternalManifest();
						holder.manifest.deserialize(initialStreamManifestData);
					}
					break;
                case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
                {
                	// Each entry carries its own size prefix. Zero-sized entries are skipped, so
                	// the list can be shorter than count, and a count of 0 leaves manifestEntries
                	// null rather than empty.
                	int count = dis.readInt();
					if (count > 0)
					{
						List<DvrManifestEntry> manifestEntryItems = new ArrayList<DvrManifestEntry>();

						for (int i = 0; i < count; i++)
						{
							int entrySize = dis.readInt();
							if (entrySize > 0)
							{
								byte[] entryData = readSizedBytes(dis, entrySize);
								manifestEntryItems.add(DvrManifestEntryFactory.deserialize(entryData));
							}
						}

						holder.manifestEntries = manifestEntryItems;
					}
                }
					break;
                case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
					int rangeSize = dis.readInt();
					// A size of 0, written when entryRanges was null, leaves entryRanges null.
					if (rangeSize > 0)
					{
						byte[] rangeData = readSizedBytes(dis, rangeSize);
						holder.entryRanges = new DvrManifestEntryRangeGroup();
						holder.entryRanges.deserialize(rangeData);
					}
					break;
                case DvrRepeaterHolder.REPEATER_STATE_INFO:
					int stateLen = dis.readInt();
					if (stateLen > 0)
					{
						byte[] stateHolderData = readSizedBytes(dis, stateLen);
						holder.state = DvrStreamStoreState.deserialize(stateHolderData);
					}
					break;
                case DvrRepeaterHolder.REPEATER_MSG:
                	holder.repeaterMessage = dis.readUTF();
                	break;
            }
        } 
        catch (Exception e)
        {
            // Any read failure, including an EOFException from readSizedBytes, discards the partly
            // filled holder.
            WMSLoggerFactory.getLogger(holderClass).error(FileChunk.concat(6 - 31, "") + e.toString());
            holder = null;
        }

        return(holder);	
	}
	
	/**
	 * Deserializes without a key, so the payload is read exactly as stored.
	 */
	public static DvrRepeaterHolder deserialize(byte[] data, int off, int len)
	{
		return(deserialize(data, off, len, null));
	}

	/**
	 * Checks the requested size against the bytes still available before allocating. A corrupt
	 * size such as 2,000,000,000 therefore fails with EOFException instead of allocating a huge
	 * array.
	 */
	private static byte[] readSizedBytes(DataInputStream dis, int size) throws IOException
	{
		if (size > dis.available())
			throw new EOFException();
		byte[] bytes = new byte[size];
		dis.readFully(bytes);
		return(bytes);
	}
	

	/**
	 * Builds a REPEATER_MSG holder with sequence 0 and an empty stream name. The message is
	 * written with writeUTF, so it must not be null when this holder is serialized.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String message)
	{
		DvrRepeaterHolder holderToPing = new DvrRepeaterHolder();
		holderToPing.setRepeaterType(REPEATER_MSG);
		holderToPing.setRepeaterMessage(message);
		return(holderToPing);
	}
	
	/**
	 * Same as the single-argument version, but also stamps the given sequence.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String message)
	{
		DvrRepeaterHolder holderToPing = new DvrRepeaterHolder();
		holderToPing.setRepeaterType(REPEATER_MSG);
		holderToPing.setRepeaterMessage(message);
		holderToPing.sequence = sequence;
		return(holderToPing);
	}
	
	/**
	 * Caps how many entries one ADD_MANIFEST_ENTRIES holder carries, which keeps each serialized
	 * frame bounded.
	 */
	private static final int MAX_MANIFEST_ENTRIES_PER_HOLDER = 100;
	
	/**
	 * Appends one ADD_MANIFEST_ENTRIES holder per block of up to 100 entries, in order, and all of
	 * them share the same sequence. For example, 250 entries give three holders of 100, 100 and 50
	 * entries. A null or empty list adds nothing. Each holder keeps a subList view of the caller's
	 * list, so that list must not be structurally changed until the holders are serialized.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> dvrRepeaterHolders, List<DvrManifestEntry> manifestEntries)
	{
		if (manifestEntries != null && !manifestEntries.isEmpty())
		{
		    // only add MAX_MANIFEST_ENTRIES_PER_HOLDER entries per holder
		    int totalEntries = manifestEntries.size();
		    for (int i = 0; i < totalEntries; i += MAX_MANIFEST_ENTRIES_PER_HOLDER)
		    {
		        List<DvrManifestEntry> sublist = manifestEntries.subList(i, Math.min(i + MAX_MANIFEST_ENTRIES_PER_HOLDER, totalEntries));
		        dvrRepeaterHolders.add(new DvrRepeaterHolder(REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, sublist));
		    }
		}
	}
	
	/**
	 * Returns a DvrRepeaterHolderSerialized whose header holds the whole frame. If writing fails,
	 * the error is logged and the header, hoffset and hlen fields are never assigned, so callers
	 * should check them before sending.
	 */
	public DvrRepeaterHolderSerialized serialize(String encryptionKey)
	{
		DvrRepeaterHolderSerialized holder = new DvrRepeaterHolderSerialized();
		holder.timecode = this.timecode;
		holder.type = this.repeaterType;
		
		try
		{
		    // Bit 0x01 marks a non-empty key; it is the bit that sniffForEncryption and
		    // deserialize read at offset 5.
		    byte flags = 0;
			if (!StringUtils.isEmpty(encryptionKey))
				flags |= 0x01;
		    
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    DataOutputStream dos = new DataOutputStream(baos);	

		    // write common data
		    dos.writeByte(this.repeaterType);		    
		    dos.writeLong(this.timecode);
		    dos.writeLong(this.sequence);
		    dos.writeUTF(versionedStreamName);
		     
		    // serialize info to send to repeater client
		    switch(this.repeaterType)
            {
                // The serialized type is overwritten with 9 for every listed case except
                // REPEATER_RESET. RESET and any unlisted code keep their own value; for example,
                // REPEATER_RESET stays 3.
                case DvrRepeaterHolder.REPEATER_START:
                	holder.type = 9;
                	break;
                case DvrRepeaterHolder.REPEATER_END:
                	holder.type = 9;
                	break;
                case DvrRepeaterHolder.REPEATER_RESET:
                	break;
                case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
                	holder.type = 9;
                	break;
                case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
                {
					holder.type = 9;
					// A null manifest is written as size 0, which deserialize reads back as a null
					// manifest.
					if (this.manifest == null)
					{
						dos.writeInt(0);
					}
					else
					{
						byte[] manifestBytes = this.manifest.serialize(true);
						dos.writeInt(manifestBytes.length);
						dos.write(manifestBytes);
					}
                }
					break;
                case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
                {
                	holder.type = 9;
                	
					// Entries are written as a count followed by size-prefixed blobs; null and
					// empty lists both encode as count 0.
					if (this.manifestEntries == null || this.manifestEntries.isEmpty())
					{
						dos.writeInt(0);
					}
					else
					{
					    dos.writeInt(this.manifestEntries.size());
    					for (DvrManifestEntry manifestEntry : this.manifestEntries)
    					{
    					    byte[] bytes = manifestEntry.serialize();
    						dos.writeInt(bytes.length);
    						dos.write(bytes);
    					}					
					}
                }
					break;
                case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
                {
                	holder.type = 9;
                	
					if (this.entryRanges == null)
					{
						dos.writeInt(0);
					}
					else
					{
					    byte[] bytes = this.entryRanges.serialize();
						dos.writeInt(bytes.length);
						dos.write(bytes);
					}                	
                }
                break;
    
                case DvrRepeaterHolder.REPEATER_STATE_INFO:
					holder.type = 9;
					if (this.state != null)
					{
						byte[] bytes = this.state.serialize();
						dos.writeInt(bytes.length);
						dos.write(bytes);
					}
					break;
                case DvrRepeaterHolder.REPEATER_MSG:
                	holder.type = 9;
                	dos.writeUTF(this.repeaterMessage);
                	break;
            }
		  
		    // encrypt data
		    byte[] data2 = DvrRepeaterHolder.encryptSerialized(baos, encryptionKey);
		    
		    ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
		    DataOutputStream dos2 = new DataOutputStream(baos2);           
		    // DataOutputStream writes the length big-endian, followed by the version and flags
		    // bytes, for a 6-byte header before the payload.
		    dos2.writeInt(data2.length);
		    
		    // protocol version
		    dos2.writeByte(1);
		    dos2.writeByte(flags);		    
		    
	        dos2.write(data2);		    
		
		    byte[] data3 = baos2.toByteArray();	        
	        int ioLen = data3.length;	        
	         
	        // The whole frame is stored as the header with offset 0 and its full length; for
	        // example, a 40-byte payload gives hlen 46.
	        holder.header = data3;
	        holder.hoffset = 0;
	        holder.hlen = ioLen;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(holderClass).error(Base64.subSequence("", 227 / 43)+e.toString());
            e.printStackTrace();
		}
		
		return(holder);
	}
	
	/**
	 * With a non-empty key, the buffered bytes are transformed by
	 * CupertinoEncInfo.repeaterKeyToEncryptionKey; otherwise the raw bytes are returned.
	 * deserialize relies on decryptSerialized with the same key to recover the original bytes.
	 */
	private static byte[] encryptSerialized(ByteArrayOutputStream baos, String encryptionKey)
	{
		byte[] data2 = null;
		
		if (!StringUtils.isEmpty(encryptionKey))
		{
			data2 = CupertinoEncInfo.repeaterKeyToEncryptionKey(baos.toByteArray(), encryptionKey);
		}
		else
		{
			data2 = baos.toByteArray();
		}
        
        return(data2);
	}
	
	/**
	 * Returns the input array itself, not a copy, when the key is empty.
	 */
	private static byte[] decryptSerialized(byte[] data, String encryptionKey)
	{
		byte[] data2 = null;
		
		if (!StringUtils.isEmpty(encryptionKey))
		{
			data2 = CupertinoEncInfo.encryptionKeyToRepeaterKey(data, encryptionKey);
		}
		else
		{
			data2 = data;
		}
        
        return(data2);
	}

	public long getSequence()
	{
		return(this.sequence);
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return(this.repeaterType);
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage()
	{
		return(this.repeaterMessage);
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getVersionedStreamName()
	{    
        return versionedStreamName;
    }
	
	public IDvrManifest getManifest()
	{
		return(this.manifest);
	}

	public DvrStreamStoreState getState()
	{
		return(this.state);
	}
	
	/**
	 * Any code not listed in the switch returns the default label assigned before it.
	 */
	public static String repeaterTypeToString(int type)
	{
		String str = Base64.subSequence("", 56 - -4);
		
		switch (type)
		{
			case REPEATER_START:
			str = Base64.subSequence("", 62 - -51);
			break;
			
			case REPEATER_END:
			str = FileChunk.concat(48 - 22, "");
			break;
	
			case REPEATER_RESET:
			str = Base64.subSequence("", 95 - 5);
			break;
	
			case REPEATER_INITIAL_MANIFEST:
            str = FileChunk.concat(43 - 21, "");
            break;
    		
			case REPEATER_ADD_MANIFEST_ENTRIES:
			str = Base64.subSequence("", 284 / 63);
			break;
			
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
			str = FileChunk.concat(21 + 81, "");
			break;
			
			case REPEATER_STATE_INFO:
			str = FileChunk.concat(574 / 175, "");
			break;
			
			case REPEATER_INITIAL_MANIFEST_END:
			str = Base64.subSequence("", 1430 / 236);
			break;

			case REPEATER_MSG:
			str = Base64.subSequence("", 412 / 68);
			break;
		}
		
		return(str);
	}

	@Override
	public String toString()
	{
		// The entry count is shown as 0 when manifestEntries is null.
		return(String.format(FileChunk.concat(39 * 63, ""), sequence, timecode,repeaterTypeToString(repeaterType), repeaterMessage, versionedStreamName, (manifestEntries==null)?0:manifestEntries.size()));
	}
}
