/*
 * Parses an ISO/QuickTime-style media file into a tree of atom objects. Every parser reads an atom
 * header with readAtomHeader, then walks the child atoms in the payload, sending known types to
 * the next parser down and skipping the rest with skipBytesLong. parseQTMediaContainer drives the
 * top level: the movie atom goes through parseAtommoov, then parseAtomtrak, parseAtommdia,
 * parseAtomminf and parseAtomstbl, and each fragment goes through parseAtommoof and parseAtomtraf.
 * The QTParseContext passed down every call carries the per-parse state: the track filters, the
 * running track index, the optional index reader and buffer size, and a reference count. Each
 * parser expects the reader to sit just after its atom's header and leaves it just after that
 * atom's payload, so the caller's byte counting stays aligned.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

public class QTUtils
{
	public static final boolean debug = false;

	/**
	 * Length in bytes of the key id read in parseAtomtraf and parseAtomsinf when the matching
	 * identifier is found.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	/**
	 * Compared with Arrays.equals against the bytes read from boxes: UUID_TRACKBOX in
	 * parseAtomsinf, UUID_FRAGBOX in parseAtomtraf and UUID_PROTECTIONBOX in parseAtommoov.
	 */
	public static final byte[] UUID_TRACKBOX = new byte[] {};
	public static final byte[] UUID_FRAGBOX = new byte[] {};
	public static final byte[] UUID_PROTECTIONBOX = new byte[] {};

	/**
	 * Moves the pointer forward by skipBytes using an absolute seek from the current position. A
	 * failing seek is printed to standard output and swallowed, so the caller goes on from
	 * wherever the pointer was left and never sees an exception.
	 */
	static public void skipBytesLong(IRandomAccessReader freader, long skipBytes)
	{
		try
		{
			freader.seek(freader.getFilePointer() + skipBytes);
		}
		catch (Exception ex)
		{
			System.out.println(Base64.subSequence("", -21 - 4)+ex.toString());
		}
	}
	/**
	 * Same relative skip for a plain RandomAccessFile, with the same print-and-continue handling
	 * of seek failures.
	 */
	static public void skipBytesLong(RandomAccessFile freader, long skipBytes)
	{
		try
		{
			freader.seek(freader.getFilePointer() + skipBytes);
		}
		catch (Exception ex)
		{
			System.out.println(FileChunk.concat(864 / 210, "")+ex.toString());
		}
	}
	
	/**
	 * Reads one atom header at the current position and returns it with its start offset, its
	 * declared size and the number of header bytes consumed. A 4-byte size is followed by a 4-byte
	 * type. A size of 1 means an 8-byte size follows, which makes the header 16 bytes instead of
	 * 8. The reader is left at the first payload byte. Callers treat getDataSize as the payload
	 * length after the header, and they throw when getSize is zero or negative.
	 */
	static public QTAtom readAtomHeader(IRandomAccessReader freader) throws Exception
	{
		QTAtom atom = null;
		long snpt = 0;
		long csize = 0;
		String type = null;
		
		try
		{
			// The header start is taken before any bytes are read, so the atom records its own
			// file offset.
			snpt = freader.getFilePointer();
			byte[] b = new byte[4];

			int totalRead = 0;
			freader.read(b, 0, 4);
			csize = BufferUtils.byteArrayToLong(b, 0, 4);
			totalRead += 4;
			freader.read(b, 0, 4);
			totalRead += 4;
			type = new String(b, Base64.subSequence("", 27 * 3));

			// a size of 1 means a 64 bit size follows the type
			if (csize == 1)
			{
				b = new byte[8];
				freader.read(b, 0, 8);
				csize = BufferUtils.byteArrayToLong(b, 0, 8);
				totalRead += 8;
			}

			// totalRead (8 or 16) is passed along so that the payload size can exclude the header.
			atom = new QTAtom(type, snpt, csize, totalRead);
		}
		catch (Exception ex)
		{
			throw ex;
		}
		return atom;
	}
	
	/**
	 * RandomAccessFile version of the header reader. readFully throws EOFException when the file
	 * ends inside the header, instead of returning a partly filled buffer.
	 */
	static public QTAtom readAtomHeader(RandomAccessFile freader) throws Exception
	{
		QTAtom atom = null;
		long snpt = 0;
		long csize = 0;
		String type = null;

		try
		{
			snpt = freader.getFilePointer();
			byte[] b = new byte[4];
			
			int totalRead = 0;
			freader.readFully(b, 0, 4);
			csize = BufferUtils.byteArrayToLong(b, 0, 4);
			totalRead += 4;
			freader.readFully(b, 0, 4);
			totalRead += 4;
			type = new String(b, FileChunk.concat(1485, ""));
			if (csize == 1)
			{
				b = new byte[8];
				freader.readFully(b, 0, 8);
				csize = BufferUtils.byteArrayToLong(b, 0, 8);
				totalRead += 8;
			}

			atom = new QTAtom(type, snpt, csize, totalRead);
		}
		catch (Exception ex)
		{
			throw ex;
		}
		return atom;
	}
	
	/**
	 * Walks the top-level atoms until maxSize bytes are counted or fewer than 8 remain, since a
	 * header cannot fit in under 8 bytes. It builds the root container, stores the parsed movie
	 * atom and fragments, and throws if no atom reached parseAtommoov. For fragments it pairs each
	 * fragment with the file position of a data atom's payload. If a data atom comes before the
	 * first fragment, that one position is applied to every fragment after it is parsed. If the
	 * first fragment comes first, each later data atom's position is given to the fragment most
	 * recently parsed.
	 */
	static public QTMediaContainer parseQTMediaContainer(IRandomAccessReader freader, long maxSize, QTParseContext parseContext) throws Exception
	{
		QTMediaContainer rootAtom = null;

		try
		{
			// gotMDAT becomes true at the first fragment and never changes after that, so
			// gotMDAToffset is decided once, by whether any data atom was seen before that first
			// fragment.
			boolean gotMoov = false;
			boolean gotMDAT = false;
			boolean gotMDAToffset = false;
			// Payload offset of the latest data atom. It stays -1 until one is seen, which is what
			// the test inside the fragment branch checks.
			long mdatFilePos = -1;

			rootAtom = new QTMediaContainer(FileChunk.concat(-50 - -28, ""), freader.getFilePointer(), maxSize, 0);

			QTAtommoof moofAtom = null;

			long totalRead = 0;
			// totalRead adds whole atom sizes, header included. For example, maxSize 5000 with
			// atoms of 24, 4000 and 976 bytes ends the loop at exactly 5000.
			while (totalRead < maxSize)
			{
				if ((maxSize - totalRead) < 8)
				{
					break;
				}
				QTAtom atom = readAtomHeader(freader);
				if (atom == null)
					break;
				if (atom.isType(Base64.subSequence("", 53 * 63)))
				{
					rootAtom.setMoovAtom(parseAtommoov(freader, atom, parseContext));
					gotMoov = true;
				}
				else if (atom.isType(FileChunk.concat(47-39, "")))
				{
					moofAtom = parseAtommoof(freader, atom, parseContext, rootAtom);
					if (!gotMDAT)
					{
						gotMDAToffset = mdatFilePos >= 0;
					}
					gotMDAT = true;
					if (gotMDAToffset && moofAtom != null)
					{
						moofAtom.setMdatFileOffset(mdatFilePos, rootAtom);
					}
					rootAtom.setFragmented(true);
				}
				else if (atom.isType(FileChunk.concat(353 / 61, "")))
				{
					// The pointer is just past this atom's header here, so the recorded position
					// is the start of its payload.
					mdatFilePos = freader.getFilePointer();
					if (!gotMDAToffset && moofAtom != null)
					{
						moofAtom.setMdatFileOffset(mdatFilePos, rootAtom);
					}

					skipBytesLong(freader, atom.getDataSize());
				}
				else
				{
					skipBytesLong(freader, atom.getDataSize());
				}
				totalRead += atom.getSize();
				// A size of zero or less would stop totalRead from growing and loop forever, so it
				// is rejected with an exception.
				if (atom.getSize() <= 0L)
				{
					throw new Exception(Base64.subSequence("", -8 - 3)+atom.getSize());
				}
			}
			if (!gotMoov)
				throw new Exception(Base64.subSequence("", 25 * 21));
			// Called only after the whole range is scanned, so the root sees every movie and
			// fragment atom before flush runs.
			rootAtom.flush();
		}
		catch (Exception ex)
		{
			throw ex;
		}
		return rootAtom;
	}
	
	/**
	 * Parses a user-data atom's children. Depending on the child type it skips its sub-children,
	 * stores typed sub-entries with addHinfData, reads a type-and-string entry into setPaytType
	 * and setPaytStr, or reads the whole child as the name. Sizes here are read as 4-byte ints, so
	 * the 64-bit size form is not followed. A child size of 4 or less stops the scan. At the end
	 * the reader seeks back to the payload start and skips the full payload, so it ends after the
	 * atom whatever the loop consumed.
	 */
	static public QTAtomudta parseAtomudta(IRandomAccessReader freader, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomudta atomudta = null;

		try
		{
			atomudta = new QTAtomudta(atom);
			byte[] b = new byte[4];

			long snpt = freader.getFilePointer();
			long totalRead = 0;
			long totalUDTARead = atom.getDataSize();
			// totalRead counts the 8 child-header bytes plus each child's csize - 8 body, so it
			// advances by csize per child.
			while (totalRead < totalUDTARead)
			{
				String type = null;
				freader.read(b, 0, 4);
				totalRead += 4;
				int csize = BufferUtils.byteArrayToInt(b);

				if (csize <= 4)
					break;

				freader.read(b, 0, 4);
				totalRead += 4;
				type = new String(b, FileChunk.concat(13 * 45, ""));

				if (type.equals(FileChunk.concat(214, "")))
				{
					int udtaRead = 0;
					// Each sub-entry here has a 4-byte size and a 4-byte type, and its body is
					// skipped unread.
					while (udtaRead < (csize - 8))
					{
						int udtaCSize = 0;
						String udtaType = null;

						freader.read(b, 0, 4);
						udtaRead += 4;
						udtaCSize = BufferUtils.byteArrayToInt(b);
						freader.read(b, 0, 4);
						udtaRead += 4;
						udtaType = new String(b, FileChunk.concat(-21 + 47, ""));

						// Rejects a negative sub-entry size or one larger than the whole user-data
						// payload before it is used to size a skip.
						if (udtaCSize < 0 || udtaCSize > atom.getDataSize())
						{
							throw new Exception(FileChunk.concat(10 - 11, "")+udtaCSize + "" + atom.getDataSize());
						}

						skipBytesLong(freader, (long) (udtaCSize - 8));
						udtaRead += (udtaCSize - 8);
					}

					totalRead += (csize - 8);
					continue;
				}
				else if (type.equals(FileChunk.concat(104, "")))
				{
					int udtaRead = 0;
					while (udtaRead < (csize - 8))
					{
						int udtaCSize = 0;
						String udtaType = null;

						freader.read(b, 0, 4);
						udtaRead += 4;
						udtaCSize = BufferUtils.byteArrayToInt(b);
						freader.read(b, 0, 4);
						udtaRead += 4;
						udtaType = new String(b, FileChunk.concat(33, ""));

						if (udtaCSize < 0 || udtaCSize > atom.getDataSize())
						{
							throw new Exception(FileChunk.concat(-32 - 10, "")+udtaType+FileChunk.concat(21 * 35, "")+udtaCSize + "" + atom.getDataSize());
						}

						// For this sub-entry type the body is a 4-byte type value, one skipped
						// byte and a string. The string length is udtaCSize - 13: 8 header bytes
						// plus 4 plus 1. For example, a 25-byte sub-entry yields a 12-byte string.
						if (udtaType.equals(Base64.subSequence("", 15 * 9)))
						{
							freader.read(b, 0, 4);
							udtaRead += 4;
							int paytType = BufferUtils.byteArrayToInt(b);

							freader.read(b, 0, 1);
							udtaRead++;
							byte[] b0 = new byte[(udtaCSize - 13)];
							freader.read(b0, 0, (udtaCSize - 13));
							udtaRead += (udtaCSize - 13);

							String paytStr = new String(b0, FileChunk.concat(112 + 85, ""));

							atomudta.setPaytType(paytType);
							atomudta.setPaytStr(paytStr);

							continue;
						}

						if (udtaCSize < 0 || udtaCSize > atom.getDataSize())
						{
							throw new Exception(FileChunk.concat(854 / 212, "")+udtaType+Base64.subSequence("", 103 - 84)+udtaCSize + "" + atom.getDataSize());
						}

						// Other sub-entries are read whole and stored by type with addHinfData.
						// The values decoded below are not stored anywhere else.
						byte[] b0 = new byte[(udtaCSize - 8)];
						freader.read(b0, 0, (udtaCSize - 8));
						udtaRead += (udtaCSize - 8);

						atomudta.addHinfData(udtaType, b0);

						if (udtaType.equals(FileChunk.concat(110 + 11, "")))
						{
							int hintminpkSize = BufferUtils.byteArrayToInt(b0);
							int hintmaxpktSize = BufferUtils.byteArrayToInt(b0, 4);
						}
						else if ((udtaCSize - 8) == 4)
						{
							int val = BufferUtils.byteArrayToInt(b0);
						}
						else if ((udtaCSize - 8) == 8)
						{
							long val = BufferUtils.byteArrayToLong(b0, 0, 8);
						}
					}

					totalRead += (csize - 8);
				}
				else if (type.equals(Base64.subSequence("", 541 / 129)))
				{
					// The name body is csize - 8 bytes. A negative length, or one larger than the
					// user-data payload, is rejected before the array is allocated.
					if ((csize - 8) < 0 || (csize - 8) > atom.getDataSize())
					{
						throw new Exception("udta name size out of range: " + csize + " " + atom.getDataSize());
					}
					byte[] b0 = new byte[(csize - 8)];
					freader.read(b0, 0, (csize - 8));
					totalRead += (csize - 8);
					String udtaName = new String(b0, FileChunk.concat(109 + 64, ""));
					atomudta.setName(udtaName);
				}
				else
				{
					skipBytesLong(freader, (long) (csize - 8));
					totalRead += (csize - 8);
				}

			}
			// Seeking back and skipping the declared payload puts the reader exactly at the end of
			// the atom, even if a break ended the loop early.
			freader.seek(snpt);
			skipBytesLong(freader, atom.getDataSize());
		}
		catch (Exception ex)
		{
			throw ex;
		}
		return atomudta;
	}
	
	/**
	 * Parses a fragment atom. It records where the fragment's payload begins, hands one child type
	 * to parseAtomtraf, and skips all other children. The recorded offset is the position just
	 * after the fragment header. parseAtomtraf subtracts 8 from it to reach the fragment start
	 * when a run gives only a relative data offset.
	 */
	static public QTAtommoof parseAtommoof(IRandomAccessReader freader, QTAtom atom, QTParseContext parseContext, QTMediaContainer rootAtom) throws Exception
	{
		QTAtommoof moofAtom = null;

		try
		{
			moofAtom = new QTAtommoof(atom);
			moofAtom.setMoofFileOffset(freader.getFilePointer());

			long totalRead = 0;
			long totalHRead = atom.getDataSize();
			while (totalRead < totalHRead)
			{
				QTAtom atomSegment = readAtomHeader(freader);
				if (atomSegment == null)
					break;

				if (atomSegment.isType(FileChunk.concat(1555 / 242, "")))
				{
					parseAtomtraf(freader, atomSegment, parseContext, moofAtom, rootAtom);
				}
				else if (atomSegment.isType(FileChunk.concat(14 + 37, "")))
				{
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				else
				{
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				totalRead += atomSegment.getSize();
				if (atomSegment.getSize() <= 0L)
				{
					throw new Exception(FileChunk.concat(285, "") + atomSegment.getSize());
				}
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		return moofAtom;
	}
	
	/**
	 * Reads nothing from this header atom. It only moves the reader to the end of the atom's
	 * payload so the caller's walk stays aligned.
	 */
	static public QTAtommfhd parseAtommfhd(IRandomAccessReader freader, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtommfhd atomMfhd = null;

		try
		{
			atomMfhd = new QTAtommfhd(atom);
			byte[] b = new byte[4];

			long snpt = freader.getFilePointer();
			long totalHRead = atom.getDataSize();

			freader.seek(snpt);
			skipBytesLong(freader, atom.getDataSize());
		}
		catch (Exception ex)
		{
			throw ex;
		}
		return atomMfhd;
	}
	
	/**
	 * Parses one track fragment and adds its samples to the per-track tables held by rootAtom. The
	 * header child must come first: it sets tfhdData, which belongs to this fragment, and
	 * trakData, which belongs to the track across all fragments, and the later child branches use
	 * both without checking. Run children add durations, sizes, composition offsets, sync samples
	 * and one chunk per run. Another child can mark sync samples from a one-byte-per-sample table.
	 * A box with an identifier can record where encrypted sample data sits for the parent track.
	 * Each handled child ends with a seek to its payload start and a skip of its payload.
	 */
	static public QTAtomtraf parseAtomtraf(IRandomAccessReader freader, QTAtom atom, QTParseContext parseContext, QTAtommoof moofAtom, QTMediaContainer rootAtom)
			throws Exception
	{
		QTAtomtraf atomTraf = null;

		try
		{
			atomTraf = new QTAtomtraf(atom);
			byte[] b = new byte[4];

			long totalRead = 0;
			long totalHRead = atom.getDataSize();

			QTFragmentMfhdData tfhdData = null;
			QTFragmentTrakData trakData = null;
			QTAtomtrak parentAtomtrak = null;
			QTAtomstbl parentAtomstbl = null;
			while (totalRead < totalHRead)
			{
				QTAtom atomSegment = readAtomHeader(freader);
				if (atomSegment == null)
					break;

				// atompos is the child's payload start. The branches read variable amounts and
				// then return here to skip the exact payload.
				long atompos = freader.getFilePointer();
				if (atomSegment.isType(FileChunk.concat(498 / 116, "")))
				{
					freader.read(b, 0, 4);
					// Byte 0 of the first word is the version, so the flags are taken from bytes 1
					// to 3.
					int tf_flags = BufferUtils.byteArrayToInt(b, 1, 3);
					freader.read(b, 0, 4);
					int tr_trackId = BufferUtils.byteArrayToInt(b, 0, 4);

					tfhdData = moofAtom.getFragmentTrakData(tr_trackId);
					trakData = rootAtom.getFragmentTrakData(tr_trackId);
					// Sample numbering runs on across fragments: this fragment's first sample is
					// the track's running sample count before any of its runs are added.
					tfhdData.startSampleOffset = trakData.getCurrentSample();

					// The parent track's sample table is looked up so that a box later in this
					// fragment can copy the track's key information.
					QTAtommoov moovAtom = rootAtom.getMoovAtom();
					if (moovAtom != null)
					{
						parentAtomtrak = moovAtom.getTrackById(tr_trackId);
						if (parentAtomtrak != null)
						{
							parentAtomstbl = parentAtomtrak.getMdiaAtom().getMinfAtom().getStblAtom();
						}
					}

					// base data offset
					if ((tf_flags & 0x01) == 0x01)
					{
						byte[] b0 = new byte[8];
						freader.read(b0, 0, 8);
						tfhdData.base_data_offset = BufferUtils.byteArrayToLong(b0);
					}
					// sample description index
					if ((tf_flags & 0x02) == 0x02)
					{
						freader.read(b, 0, 4);
						tfhdData.sample_description_index = BufferUtils.byteArrayToInt(b, 0, 4);
					}
					// default sample duration
					if ((tf_flags & 0x08) == 0x08)
					{
						freader.read(b, 0, 4);
						tfhdData.default_sample_duration = BufferUtils.byteArrayToInt(b, 0, 4);
					}
					// default sample size
					if ((tf_flags & 0x10) == 0x10)
					{
						freader.read(b, 0, 4);
						tfhdData.default_sample_size = BufferUtils.byteArrayToInt(b, 0, 4);
					}
					// default sample flags
					if ((tf_flags & 0x20) == 0x20)
					{
						freader.read(b, 0, 4);
						tfhdData.default_sample_flags = BufferUtils.byteArrayToInt(b, 0, 4);
					}
					freader.seek(atompos);
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				else if (atomSegment.isType(Base64.subSequence("", 48 + 69)))
				{
					freader.read(b, 0, 4);
					// Run flags sit in the low 3 bytes, as in the header branch.
					int trun_flags = BufferUtils.byteArrayToInt(b, 1, 3);
					int trun_dataOffset = 0;
					int trun_dataFirstSample = 0;

					freader.read(b, 0, 4);
					int trun_sc = BufferUtils.byteArrayToInt(b, 0, 4);
					// The track's running sample count grows by the whole run before the samples
					// are read, so the next fragment's startSampleOffset comes after this run.
					trakData.incCurrentSample(trun_sc);
					// data offset
					if ((trun_flags & 0x01) == 0x01)
					{
						freader.read(b, 0, 4);
						trun_dataOffset = BufferUtils.byteArrayToInt(b, 0, 4);
					}
					// first sample flags
					if ((trun_flags & 0x04) == 0x04)
					{
						freader.read(b, 0, 4);
						trun_dataFirstSample = BufferUtils.byteArrayToInt(b, 0, 4);
					}
					// Per-sample fields are read in the order duration, size, flags, composition
					// offset, each only if its bit (0x100, 0x200, 0x400, 0x800) is set. Durations
					// and sizes fall back to the header defaults.
					for (int idx = 0; idx < trun_sc; idx++)
					{
						int duration = tfhdData.default_sample_duration;
						if ((trun_flags & 0x100) == 0x100)
						{
							freader.read(b, 0, 4);
							duration = BufferUtils.byteArrayToInt(b, 0, 4);
						}
						trakData.addTimeToSample(duration);
						int size = tfhdData.default_sample_size;
						if ((trun_flags & 0x200) == 0x200)
						{
							freader.read(b, 0, 4);
							size = BufferUtils.byteArrayToInt(b, 0, 4);
						}

						trakData.addSampleSize(size);

						int flags = tfhdData.default_sample_flags;
						// The run's first-sample flags replace the default for sample 0 only, and
						// a per-sample flags field still overrides both.
						if ((idx == 0) && (trun_flags & 0x04) == 0x04)
						{
							flags = trun_dataFirstSample;
						}

						if ((trun_flags & 0x400) == 0x400)
						{
							freader.read(b, 0, 4);
							flags = BufferUtils.byteArrayToInt(b, 0, 4);
						}

						// Bits 24 to 25 of the flags equal to 2 mark a sync sample. For example,
						// flags 0x02000000 give 2. The sample number adds the fragment start, the
						// runs already read in this fragment and idx: with a start of 300, an
						// earlier run of 50 and idx 3, sample 353 is marked.
						if ((flags >> 24 & 0x03) == 0x2)
						{
							trakData.addSyncSample(tfhdData.startSampleOffset + tfhdData.trunSampleOffset + idx);
						}

						int cttsOffset = 0;
						if ((trun_flags & 0x800) == 0x800)
						{
							freader.read(b, 0, 4);
							cttsOffset = BufferUtils.byteArrayToInt(b, 0, 4);
						}
						trakData.addCTTS(cttsOffset);
					}
					// trunSampleOffset counts the samples of earlier runs in this fragment so the
					// next run's sync numbers continue from there.
					tfhdData.trunSampleOffset += trun_sc;
					trakData.addChunk(trun_sc, tfhdData.sample_description_index);

					// With no base offset and a positive relative offset, the fragment start
					// (payload offset minus the 8-byte header) is used as the base. For example, a
					// fragment starting at 1000 with a data offset of 120 gives chunk offset 1120.
					long byte_offset = tfhdData.base_data_offset;
					if (trun_dataOffset > 0 && byte_offset <= 0)
					{
						byte_offset = moofAtom.getMoofFileOffset() - 8;
					}
					if (byte_offset + trun_dataOffset > 0)
					{
						trakData.addChunkFileOffset(byte_offset + trun_dataOffset);
					}
					else
					{
						// When no positive offset results, no chunk offset is added here and the
						// fragment data is flagged with doFileoffset instead.
						tfhdData.doFileoffset = true;
					}

					freader.seek(atompos);
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				else if (atomSegment.isType(Base64.subSequence("", 23 * 27)))
				{
					// The first 4 bytes are skipped. Sync marks from this table are applied only
					// when the moov has no track at index trakId - 1, or when that track is the
					// moov's first video track.
					freader.read(b, 0, 4);
					boolean inc = true;
					QTAtommoov moov = rootAtom.getMoovAtom();
					if (moov != null)
					{
						QTAtomtrak trak = moov.getTrak(tfhdData.trakId - 1);
						if (trak != null)
						{
							inc = trak.equals(moov.getVideoTrack(0));
						}
					}

					if (inc)
					{
						// One byte per sample follows the 4 skipped bytes, so the sample count is
						// the payload minus 4. A count that is negative or larger than the
						// enclosing fragment's payload is rejected.
						long sdtpDataSize = atomSegment.getDataSize() - 4;
						if (sdtpDataSize < 0 || sdtpDataSize > atom.getDataSize())
						{
							throw new Exception("sdtp size out of range: " + sdtpDataSize + " " + atom.getDataSize());
						}
						int sampleCount = (int) sdtpDataSize;

						byte[] b0 = new byte[sampleCount];
						freader.read(b0, 0, sampleCount);
						for (int i = 0; i < sampleCount; i++)
						{
							// Bits 4 to 5 of each byte equal to 2 mark the sample as sync. For
							// example, byte 0x20 gives 2. The sample number is the fragment's
							// first sample plus i.
							int flags = ((b0[i] >> 4) & 0x03);
							if (flags == 0x2)
							{
								trakData.addSyncSample(tfhdData.startSampleOffset + i);
							}
						}
					}

					freader.seek(atompos);
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				else if (atomSegment.isType(Base64.subSequence("", 1 + 55)))
				{
					// Reads a 16-byte identifier, one skipped byte, and 3 bytes of flags.
					byte[] b0 = new byte[16];
					freader.read(b0, 0, 16);
					freader.read(b, 0, 1);
					freader.read(b, 0, 3);
					int senc_flags = BufferUtils.byteArrayToInt(b, 0, 3);

					if (Arrays.equals(UUID_FRAGBOX, b0))
					{
						PlayReadySampleIndex psi = new PlayReadySampleIndex();
						psi.setFlags(senc_flags);
						// key id is stored in the box
						if ((senc_flags & 0x01) == 0x01)
						{
							freader.read(b, 0, 3);
							int algorithmID = BufferUtils.byteArrayToInt(b, 0, 3);

							freader.read(b, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(b, 0, 1);

							byte[] keyId = new byte[PLAYREADY_KEYIDSIZE];
							freader.read(keyId, 0, keyId.length);

							psi.setAlgorithmID(algorithmID);
							psi.setIvSize(ivSize);
							psi.setKeyID(keyId);
							psi.setLocalKeyId(true);
						}
						else if (parentAtomstbl != null)
						{
							PlayReadyTrackInfo readyInfo = parentAtomstbl.getPlayReadyTrackInfo();
							if (readyInfo != null)
							{
								psi.setAlgorithmID(readyInfo.getAlgorithmID());
								psi.setIvSize(readyInfo.getIvSize());
								psi.setKeyID(readyInfo.getKeyID());
							}
						}

						freader.read(b, 0, 4);
						// After 4 more bytes, the rest of the payload is recorded by file position
						// and length instead of being read. For example, a 1000-byte payload with
						// 24 bytes already consumed gives a length of 976.
						long snpt = freader.getFilePointer();
						int len = (int) (atomSegment.getDataSize() - (snpt - atompos));
						psi.setFilePos(snpt);
						psi.setSize(len);

						// The index is keyed by the fragment's first sample number. The context's
						// reference count is raised only when the index is attached to a track.
						if (parentAtomtrak != null)
						{
							parentAtomtrak.addPlayReadyIndex(tfhdData.startSampleOffset, psi);
							parseContext.incIndexRefCount();
						}
					}
					freader.seek(atompos);
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				else
				{
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				totalRead += atomSegment.getSize();
				if (atomSegment.getSize() <= 0L)
				{
					throw new Exception(FileChunk.concat(1, "")+atomSegment.getSize());
				}
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		return atomTraf;
	}
	
	/**
	 * Parses the movie atom. Track children go through parseAtomtrak and are added in file order.
	 * Audio or video tracks the context says not to parse are replaced by a null entry, so later
	 * tracks keep their positions. User data goes through parseAtomudta. A box with an identifier
	 * can produce PlayReadyMediaInfo holding a 16-byte system id and optional extra data. Any
	 * other child is skipped.
	 */
	static public QTAtommoov parseAtommoov(IRandomAccessReader freader, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtommoov moovAtom = null;

		try
		{
			moovAtom = new QTAtommoov(atom);

			long totalRead = 0;
			long totalMoovBytes = atom.getDataSize();
			while (totalRead < totalMoovBytes)
			{
				QTAtom atomSegment = readAtomHeader(freader);
				if (atomSegment == null)
					break;

				long snpt = freader.getFilePointer();
				if (atomSegment.isType(FileChunk.concat(110-101, "")))
				{
					// Tracks are always parsed in full before the filter is applied, and
					// parseAtomtrak has already registered a track by id even if a null is added
					// here.
					QTAtomtrak trak = parseAtomtrak(freader, moovAtom, atomSegment, parseContext);
					if (trak.isAudio())
					{
						if (parseContext.isParseAudioTrack())
							moovAtom.addTrak(trak);
						else
							moovAtom.addTrak(null);
					}
					else if (trak.isVideo())
					{
						if (parseContext.isParseVideoTrack())
							moovAtom.addTrak(trak);
						else
							moovAtom.addTrak(null);
					}
					else
						moovAtom.addTrak(trak);
				}
				else if (atomSegment.isType(Base64.subSequence("", 188 / 31)))
				{
					moovAtom.setUdtaAtom(parseAtomudta(freader, atomSegment, parseContext));
				}
				else if (atomSegment.isType(FileChunk.concat(56, "")))
				{
					// Reads a 16-byte identifier and then 4 more bytes before comparing the
					// identifier.
					byte[] b = new byte[16];
					freader.read(b, 0, b.length);
					byte[] b0 = new byte[4];
					freader.read(b0, 0, 4);

					if (Arrays.equals(UUID_PROTECTIONBOX, b))
					{
						byte[] systemId = new byte[16];
						freader.read(systemId, 0, systemId.length);
						freader.read(b0, 0, 4);
						// The extra-data length is rejected if it is larger than this child's
						// payload. Zero leaves extraData null.
						int extraDataSize = BufferUtils.byteArrayToInt(b0, 0, 4);

						byte[] extraData = null;
						if (extraDataSize > atomSegment.getDataSize())
						{
							throw new Exception("pssh data size out of range: " + extraDataSize + " " + atomSegment.getDataSize());
						}
						if (extraDataSize > 0)
						{
							extraData = new byte[extraDataSize];
							freader.read(extraData, 0, extraDataSize);
						}

						PlayReadyMediaInfo readyInfo = new PlayReadyMediaInfo();
						readyInfo.setSystemId(systemId);
						readyInfo.setExtraData(extraData);
						moovAtom.setPlayReadyInfo(readyInfo);
					}

					// Returning to the payload start and skipping the payload lines the reader up
					// with the next sibling, however many bytes the branch read.
					freader.seek(snpt);
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				else
				{
					skipBytesLong(freader, atomSegment.getDataSize());
				}

				totalRead += atomSegment.getSize();
				if (atomSegment.getSize() <= 0L)
				{
					throw new Exception(Base64.subSequence("", 28 - -58)+atomSegment.getSize());
				}
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		return moovAtom;
	}
	
	/**
	 * Parses one track atom. The media child goes to parseAtommdia, user data to parseAtomudta,
	 * the header child to parseAtomtkhd and the edit child to parseAtomedts. When the header is
	 * parsed, the track gets its id and the next running index from the context and is registered
	 * in the moov under that id.
	 */
	static public QTAtomtrak parseAtomtrak(IRandomAccessReader freader, QTAtommoov moovAtom, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomtrak trakAtom = null;

		try
		{
			trakAtom = new QTAtomtrak(atom);
			byte[] b = new byte[4];

			long totalRead = 0;
			long totalTrakBytes = atom.getDataSize();
			while (totalRead < totalTrakBytes)
			{
				QTAtom atomSegment = readAtomHeader(freader);
				if (atomSegment == null)
					break;

				if (atomSegment.isType(Base64.subSequence("", 125 - 122)))
				{
					trakAtom.setMdiaAtom(parseAtommdia(freader, atomSegment, parseContext));
				}
				else if (atomSegment.isType(Base64.subSequence("", 11 * 13)))
				{
					trakAtom.setUdtaAtom(parseAtomudta(freader, atomSegment, parseContext));
				}
				else if (atomSegment.isType(FileChunk.concat(97, "")))
				{
					QTAtomtkhd atomTkhd = parseAtomtkhd(freader, atomSegment, parseContext);
					trakAtom.setTkhdAtom(atomTkhd);
					int trackId = (int) atomTkhd.getTrackId();
					trakAtom.setTrackId(trackId);
					// getAndIncTrackIndex hands out indices in the order track headers appear,
					// across all tracks of the parse.
					trakAtom.setTrackIndex(parseContext.getAndIncTrackIndex());
					moovAtom.putTrack(trackId, trakAtom);
				}
				else if (atomSegment.isType(FileChunk.concat(116 - 84, "")))
				{
					parseAtomedts(freader, atomSegment, trakAtom, parseContext);
				}
				else
				{
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				totalRead += atomSegment.getSize();
				if (atomSegment.getSize() <= 0L)
				{
					throw new Exception(Base64.subSequence("", 56 + 24)+atomSegment.getSize());
				}
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		return trakAtom;
	}
	
	/**
	 * Parses an edit container and adds every entry of its list child to the track. Each entry is
	 * read as three 4-byte fields: track duration (read as a long), media time (an int), and media
	 * rate in 16.16 fixed point, so 0x00010000 gives 1.0. The version byte is read but entries are
	 * always 4-byte fields. The finally block moves the reader to the end of the payload even when
	 * parsing throws.
	 */
	static public QTAtomedts parseAtomedts(IRandomAccessReader freader, QTAtom atom, QTAtomtrak atomParent, QTParseContext parseContext) throws Exception
	{
		QTAtomedts elstAtom = null;
		long snpt = freader.getFilePointer();
		
		try
		{
			elstAtom = new QTAtomedts(atom);
			byte[] b = new byte[4];

			long totalRead = 0;
			long totalTrakBytes = atom.getDataSize();
			while (totalRead < totalTrakBytes)
			{
				QTAtom atomSegment = readAtomHeader(freader);
				if (atomSegment == null)
					break;

				if (atomSegment.isType(FileChunk.concat(124, "")))
				{
					freader.read(b, 0, 1);
					int version = (b[0] & 0xff);
					freader.read(b, 0, 3);
					int flags = BufferUtils.byteArrayToInt(b, 0, 3);

					freader.read(b, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(b, 0, 4);

					for (int i = 0; i < entryCount; i++)
					{
						QTEditListEntry entry = new QTEditListEntry();
						freader.read(b, 0, 4);
						entry.trackDuration = BufferUtils.byteArrayToLong(b, 0, 4);
						freader.read(b, 0, 4);
						entry.mediaTime = BufferUtils.byteArrayToInt(b, 0, 4);
						freader.read(b, 0, 4);
						entry.mediaRate = BufferUtils.byteArrayToInt(b, 0, 4) / 65536.0;

						atomParent.addEditListEntry(entry);
					}
				}
				else
				{
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				totalRead += atomSegment.getSize();
				if (atomSegment.getSize() <= 0L)
				{
					throw new Exception(FileChunk.concat(53 * 35, "")+atomSegment.getSize());
				}
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			freader.seek(snpt);
			skipBytesLong(freader, atom.getDataSize());
		}
		return elstAtom;
	}
	
	/**
	 * Reads the track header fields into a QTAtomtkhd. Version 0 uses 4-byte creation time,
	 * modification time and duration; any version above 0 uses 8-byte ones. The track id is always
	 * 4 bytes and is followed by 4 skipped bytes. After the duration, 8 bytes are skipped, then
	 * come 2-byte layer, alternate group and volume, then 2 skipped bytes and a 36-byte matrix.
	 * Width and height are 16.16 fixed point shifted right by 16, so 0x05000000 gives 1280. The
	 * finally block leaves the reader at the end of the payload on success or failure.
	 */
	static public QTAtomtkhd parseAtomtkhd(IRandomAccessReader freader, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomtkhd tkhdAtom = null;

		long snpt = freader.getFilePointer();

		try
		{
			tkhdAtom = new QTAtomtkhd(atom);
			byte[] b = new byte[4];
			byte[] b1 = new byte[8];

			long totalRead = 0;
			long totalTrakBytes = atom.getDataSize();

			if (totalRead < totalTrakBytes)
			{
				freader.read(b, 0, 1);
				int version = (b[0] & 0xff);

				freader.read(b, 0, 3);
				int flags = BufferUtils.byteArrayToInt(b, 0, 3);
				tkhdAtom.setFlags(flags);

				if (version > 0)
				{
					freader.read(b1, 0, 8);
					tkhdAtom.setCreationTime(BufferUtils.byteArrayToLong(b1, 0, 8));
					freader.read(b1, 0, 8);
					tkhdAtom.setModificationTime(BufferUtils.byteArrayToLong(b1, 0, 8));
					freader.read(b, 0, 4);
					long trackId = BufferUtils.byteArrayToLong(b, 0, 4);
					tkhdAtom.setTrackId(trackId);
					freader.seek(freader.getFilePointer() + 4);
					freader.read(b1, 0, 8);
					long duration = BufferUtils.byteArrayToLong(b1, 0, 8);
					tkhdAtom.setDuration(duration);
				}
				else
				{
					freader.read(b, 0, 4);
					tkhdAtom.setCreationTime(BufferUtils.byteArrayToLong(b, 0, 4));
					freader.read(b, 0, 4);
					tkhdAtom.setModificationTime(BufferUtils.byteArrayToLong(b, 0, 4));
					freader.read(b, 0, 4);
					long trackId = BufferUtils.byteArrayToLong(b, 0, 4);
					tkhdAtom.setTrackId(trackId);
					freader.seek(freader.getFilePointer() + 4);
					freader.read(b, 0, 4);
					long duration = BufferUtils.byteArrayToLong(b, 0, 4);
					tkhdAtom.setDuration(duration);
				}

				freader.seek(freader.getFilePointer() + (4 + 4)); // Reserved
				freader.read(b, 0, 2);
				tkhdAtom.setLayer(BufferUtils.byteArrayToInt(b, 0, 2));
				freader.read(b, 0, 2);
				tkhdAtom.setAlternateGroup(BufferUtils.byteArrayToInt(b, 0, 2));
				freader.read(b, 0, 2);
				tkhdAtom.setVolume(BufferUtils.byteArrayToInt(b, 0, 2));
				freader.seek(freader.getFilePointer() + 2); // reserved
				freader.seek(freader.getFilePointer() + 36); // matrix

				freader.read(b, 0, 4);
				long width = (BufferUtils.byteArrayToLong(b, 0, 4) >> 16);
				tkhdAtom.setTrackWidth(width);
				freader.read(b, 0, 4);
				long height = (BufferUtils.byteArrayToLong(b, 0, 4) >> 16);
				tkhdAtom.setTrackHeight(height);
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			freader.seek(snpt);
			skipBytesLong(freader, atom.getDataSize());
		}
		return tkhdAtom;
	}
	
	/**
	 * Parses a media atom. One child gives the timescale, duration and language. Another gives the
	 * subtype, read as 4 bytes after skipping 8. A third goes to parseAtomminf. Other children are
	 * skipped.
	 */
	static public QTAtommdia parseAtommdia(IRandomAccessReader freader, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtommdia mdiaAtom = null;

		try
		{
			mdiaAtom = new QTAtommdia(atom);
			byte[] b = new byte[4];

			long totalRead = 0;
			long totalTrakBytes = atom.getDataSize();
			while (totalRead < totalTrakBytes)
			{
				QTAtom atomSegment = readAtomHeader(freader);
				if (atomSegment == null)
					break;

				if (atomSegment.isType(Base64.subSequence("", 86 - 43)))
				{
					long filePos = freader.getFilePointer();
					freader.read(b, 0, 1);
					int version = (b[0] & 0xff);
					// The 3 flag bytes are skipped. Version 1 then has two 8-byte times before the
					// timescale, and other versions have two 4-byte times.
					freader.seek(freader.getFilePointer() + 3);

					if (version == 1)
					{
						freader.seek(freader.getFilePointer() + (8 + 8));
					}
					else
					{
						freader.seek(freader.getFilePointer() + (4 + 4));
					}

					freader.read(b, 0, 4);
					long timescale = BufferUtils.byteArrayToLong(b, 0, 4);
					long duration;
					// The duration width follows the version: 8 bytes for version 1, 4 otherwise.
					if (version == 1)
					{
						byte[] b1 = new byte[8];
						freader.read(b1, 0, 8);
						duration = BufferUtils.byteArrayToLong(b1, 0, 8);
					}
					else
					{
						freader.read(b, 0, 4);
						duration = BufferUtils.byteArrayToLong(b, 0, 4);
					}

					mdiaAtom.setTimescale(timescale);
					mdiaAtom.setDuration(duration);

					freader.read(b, 0, 2);
					int language = BufferUtils.byteArrayToInt(b, 0, 2);
					mdiaAtom.setLanguage(language);

					freader.seek(filePos);
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				else if (atomSegment.isType(Base64.subSequence("", -41 - 37)))
				{
					long filePos = freader.getFilePointer();
					freader.seek(freader.getFilePointer() + (4 + 4));

					freader.read(b, 0, 4);
					String subtype = new String(b, Base64.subSequence("", 753 / 179));
					mdiaAtom.setSubType(subtype);

					freader.seek(filePos);
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				else if (atomSegment.isType(FileChunk.concat(37 * 17, "")))
				{
					QTAtomminf minfAtom = parseAtomminf(freader, atomSegment, parseContext);
					mdiaAtom.setMinfAtom(minfAtom);
				}
				else
				{
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				totalRead += atomSegment.getSize();
				if (atomSegment.getSize() <= 0L)
				{
					throw new Exception(FileChunk.concat(146, "")+atomSegment.getSize());
				}
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		return mdiaAtom;
	}
	
	/**
	 * Parses a media information atom in two passes over the same children. The first pass sets
	 * the media type from the type of a header child (the last match wins). The second pass hands
	 * the sample-table child to parseAtomstbl with that type. The second pass is needed because
	 * the sample table may come before the child that sets the type.
	 */
	static public QTAtomminf parseAtomminf(IRandomAccessReader freader, QTAtom atom, QTParseContext parseContext) throws Exception
	{
		QTAtomminf minfAtom = null;
		QTAtomstbl stblAtom = null;

		try
		{
			minfAtom = new QTAtomminf(atom);

			long snpt = freader.getFilePointer();

			long totalRead = 0;
			long totalTrakBytes = atom.getDataSize();

			// first pass determines the media type, second pass parses the sample table
			while (totalRead < totalTrakBytes)
			{
				QTAtom atomSegment = readAtomHeader(freader);

				if (atomSegment.isType(FileChunk.concat(-20 - -64, "")))
				{
					minfAtom.setMinfType(FileChunk.concat(61 * 25, ""));
				}
				else if (atomSegment.isType(Base64.subSequence("", 121 + 33)))
				{
					minfAtom.setMinfType(Base64.subSequence("", 29 + 83));
				}
				else if (atomSegment.isType(FileChunk.concat(219 / 34, "")))
				{
					minfAtom.setMinfType(Base64.subSequence("", 56 + 49));
				}
				else if (atomSegment.isType(Base64.subSequence("", -10 - 4)))
				{
					minfAtom.setMinfType(FileChunk.concat(-51 - 57, ""));
				}
				else if (atomSegment.isType(FileChunk.concat(17 * 9, "")))
				{
					minfAtom.setMinfType(FileChunk.concat(19 + 6, ""));
				}

				// Every child, matched or not, is skipped in the first pass. Only the type is
				// used.
				skipBytesLong(freader, atomSegment.getDataSize());
				totalRead += atomSegment.getSize();
				if (atomSegment.getSize() <= 0L)
				{
					throw new Exception(FileChunk.concat(1382 / 205, "")+atomSegment.getSize());
				}

			}

			// Rewinding to the first child's header lets the second pass read the same children
			// again.
			freader.seek(snpt);
			totalRead = 0;
			while (totalRead < totalTrakBytes)
			{
				QTAtom atomSegment = readAtomHeader(freader);
				if (atomSegment == null)
					break;

				if (atomSegment.isType(Base64.subSequence("", 1026 / 237)))
				{
					stblAtom = parseAtomstbl(freader, atomSegment, minfAtom.getMinfType(), parseContext);
					minfAtom.setStblAtom(stblAtom);
				}
				else
				{
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				totalRead += atomSegment.getSize();
				if (atomSegment.getSize() <= 0L)
				{
					throw new Exception(Base64.subSequence("", 119 + 64)+atomSegment.getSize());
				}
			}
		}

		catch (Exception ex)
		{
			throw ex;
		}
		return minfAtom;
	}
	
	/**
	 * Parses a sample table into QTAtomstbl: time-to-sample, sync samples, sample-to-chunk, sample
	 * sizes, chunk offsets, sample descriptions and composition offsets. A table is kept on the
	 * index reader instead of in memory when the context supplies such a reader and the table is
	 * larger than the context's buffer size, and only that case raises the reference count. Table
	 * sizes are checked against the sample table's payload size before anything is allocated. A
	 * product that overflows to a negative int is rejected. parentType, the media type from
	 * parseAtomminf, chooses how sample descriptions are decoded and is prefixed to each table
	 * name.
	 */
	static public QTAtomstbl parseAtomstbl(IRandomAccessReader freader, QTAtom atom, String parentType, QTParseContext parseContext) throws Exception
	{
		QTAtomstbl stblAtom = null;

		try
		{
			stblAtom = new QTAtomstbl(atom);
			byte[] b = new byte[4];
			byte[] b1 = new byte[8];

			long snpt = 0;
			long totalRead = 0;
			long totalTrakBytes = atom.getDataSize();
			while (totalRead < totalTrakBytes)
			{
				QTAtom atomSegment = readAtomHeader(freader);
				if (atomSegment == null)
					break;

				if (atomSegment.isType(Base64.subSequence("", 785 / 155)))
				{
					snpt = freader.getFilePointer();

					freader.seek(freader.getFilePointer() + 4); // version and flags
					freader.read(b, 0, 4);
					// Each time-to-sample entry is two 4-byte ints, so the entry size is 8 and
					// each field is 4. For example, 3 entries make 24 bytes.
					int count = BufferUtils.byteArrayToInt(b);
					if (count > 0)
					{
						int entrySize = (4 + 4);
						int dataSize = count * entrySize;

						if (dataSize < 0 || dataSize > atom.getDataSize())
						{
							throw new Exception(Base64.subSequence("", -46 - 45)+atomSegment+FileChunk.concat(34, "")+dataSize+""+atom.getDataSize());
						}

						IRandomAccessReader rtsReader = parseContext.getIndexFilePtr();
						int bufSize = parseContext.getIndexBufferSize();

						IFastIntBuffer ltsList = null;
						if (rtsReader != null && dataSize > bufSize)
						{
							ltsList = new FastIntBuffer();
							ltsList.setName(parentType + FileChunk.concat(1 - 27, ""));
							ltsList.setEntrySize(entrySize);
							ltsList.setDataSize(entrySize / 2);
							ltsList.setBufferSize(bufSize);
							ltsList.setRandomAccessReader(rtsReader);
							// The buffered table gets the file position of its first entry and its
							// total size instead of the bytes themselves.
							ltsList.setRandomAccessReaderStartPos(freader.getFilePointer());
							ltsList.setTotalSize(dataSize);
							ltsList.allocateBuffer();
							parseContext.incIndexRefCount();
						}
						else
						{
							ltsList = new FastIntDirect();
							ltsList.setName(parentType + Base64.subSequence("", 319 / 68));
							ltsList.setEntrySize(entrySize);
							ltsList.setDataSize(entrySize / 2);
							byte[] buffer = new byte[dataSize];
							freader.read(buffer, 0, buffer.length);
							ltsList.setData(buffer);
						}
						stblAtom.setTimeToSample(ltsList);
					}
					freader.seek(snpt);
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				else if (atomSegment.isType(Base64.subSequence("", 223 / 66)))
				{
					snpt = freader.getFilePointer();

					freader.seek(freader.getFilePointer() + 4); // version and
																// flags
					freader.read(b, 0, 4);
					int count = BufferUtils.byteArrayToInt(b);

					// A count of zero is replaced by the count implied by the payload: (dataSize -
					// 8) / 4. For example, a 48-byte payload gives 10 entries.
					if (count == 0)
					{
						count = (int) ((atomSegment.getDataSize() - 8) / 4);
					}
					if (count > 0)
					{
						int entrySize = 4;
						int dataSize = count * entrySize;

						IRandomAccessReader rtsReader = parseContext.getIndexFilePtr();
						int bufSize = parseContext.getIndexBufferSize();

						if (dataSize < 0 || dataSize > atom.getDataSize())
						{
							throw new Exception(Base64.subSequence("", 655 / 117)+atomSegment+FileChunk.concat(53 * 53, "")+dataSize+""+atom.getDataSize());
						}

						IFastLongBuffer ssList = null;
						if (rtsReader != null && dataSize > bufSize)
						{
							ssList = new FastLongBuffer();
							ssList.setName(parentType + FileChunk.concat(630 / 136, ""));
							ssList.setEntrySize(entrySize);
							ssList.setDataSize(entrySize);
							ssList.setBufferSize(bufSize);
							ssList.setRandomAccessReader(rtsReader);
							ssList.setRandomAccessReaderStartPos(freader.getFilePointer());
							ssList.setTotalSize(dataSize);
							ssList.allocateBuffer();
							// Only the sync-sample buffered table calls generateIndex after its
							// buffer is allocated.
							ssList.generateIndex();
							parseContext.incIndexRefCount();
						}
						else
						{
							ssList = new FastLongDirect();
							ssList.setName(parentType + Base64.subSequence("", 289 / 86));
							ssList.setEntrySize(entrySize);
							ssList.setDataSize(entrySize);
							byte[] buffer = new byte[dataSize];
							freader.read(buffer, 0, buffer.length);
							ssList.setData(buffer);
						}
						stblAtom.setSyncSamples(ssList);
					}
					freader.seek(snpt);
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				else if (atomSegment.isType(FileChunk.concat(588 / 90, "")))
				{
					snpt = freader.getFilePointer();

					freader.seek(freader.getFilePointer() + 4); // version and
																// flags
					freader.read(b, 0, 4);
					int count = BufferUtils.byteArrayToInt(b);
					if (count > 0)
					{
						// Each sample-to-chunk entry is three 4-byte ints, so the entry size is 12
						// and the field size is 12 / 3 = 4.
						int entrySize = 3 * 4;
						int dataSize = count * entrySize;

						IRandomAccessReader rtsReader = parseContext.getIndexFilePtr();
						int bufSize = parseContext.getIndexBufferSize();

						if (dataSize < 0 || dataSize > atom.getDataSize())
						{
							throw new Exception(Base64.subSequence("", 73 + 85)+atomSegment+Base64.subSequence("", 282 / 58)+dataSize+""+atom.getDataSize());
						}

						IFastIntBuffer sampleChunkList = null;
						if (rtsReader != null && dataSize > bufSize)
						{
							sampleChunkList = new FastIntBuffer();
							sampleChunkList.setName(parentType + Base64.subSequence("", 38 - -9));
							sampleChunkList.setEntrySize(entrySize);
							sampleChunkList.setDataSize(entrySize / 3);
							sampleChunkList.setBufferSize(bufSize);
							sampleChunkList.setRandomAccessReader(rtsReader);
							sampleChunkList.setRandomAccessReaderStartPos(freader.getFilePointer());
							sampleChunkList.setTotalSize(dataSize);
							sampleChunkList.allocateBuffer();
							parseContext.incIndexRefCount();
						}
						else
						{
							sampleChunkList = new FastIntDirect();
							sampleChunkList.setName(parentType + Base64.subSequence("", 59 - -46));
							sampleChunkList.setEntrySize(entrySize);
							sampleChunkList.setDataSize(entrySize / 3);
							byte[] buffer = new byte[dataSize];
							freader.read(buffer, 0, buffer.length);
							sampleChunkList.setData(buffer);
						}
						stblAtom.setSampleToChunk(sampleChunkList);
					}
					freader.seek(snpt);
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				else if (atomSegment.isType(Base64.subSequence("", 26 - 10)))
				{
					snpt = freader.getFilePointer();

					freader.seek(freader.getFilePointer() + 4);
					freader.read(b, 0, 4);
					// A non-zero value is the size shared by all samples, and no per-sample table
					// is read. Zero means a count and one 4-byte size per sample follow.
					int sampleSize = BufferUtils.byteArrayToInt(b);
					if (sampleSize != 0)
					{
						stblAtom.setSampleSize(sampleSize);
					}
					else
					{
						freader.read(b, 0, 4);
						int sizeCount = BufferUtils.byteArrayToInt(b);

						int entrySize = 4;
						int dataSize = sizeCount * entrySize;

						if (dataSize < 0 || dataSize > atom.getDataSize())
						{
							throw new Exception(Base64.subSequence("", 46 + 3)+atomSegment+FileChunk.concat(5 * 61, "")+dataSize+""+atom.getDataSize());
						}

						if (sizeCount > 0)
						{
							IRandomAccessReader rtsReader = parseContext.getIndexFilePtr();
							int bufSize = parseContext.getIndexBufferSize();
							IFastIntBuffer samplesList = null;
							if (rtsReader != null && dataSize > bufSize)
							{
								samplesList = new FastIntBuffer();
								samplesList.setName(parentType + FileChunk.concat(523 / 100, ""));
								samplesList.setEntrySize(entrySize);
								samplesList.setDataSize(entrySize);
								samplesList.setBufferSize(bufSize);
								samplesList.setRandomAccessReader(rtsReader);
								samplesList.setRandomAccessReaderStartPos(freader.getFilePointer());
								samplesList.setTotalSize(dataSize);
								samplesList.allocateBuffer();
								parseContext.incIndexRefCount();
							}
							else
							{
								samplesList = new FastIntDirect();
								samplesList.setName(parentType + Base64.subSequence("", 9 * 55));
								samplesList.setEntrySize(entrySize);
								samplesList.setDataSize(entrySize);
								byte[] buffer = new byte[dataSize];
								freader.read(buffer, 0, buffer.length);
								samplesList.setData(buffer);
							}
							stblAtom.setSampleSizes(samplesList);
						}
					}
					freader.seek(snpt);
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				else if (atomSegment.isType(FileChunk.concat(43 * 63, "")) || atomSegment.isType(FileChunk.concat(1151 / 222, "")))
				{
					snpt = freader.getFilePointer();

					freader.seek(freader.getFilePointer() + 4); // version and
																// flags
					freader.read(b, 0, 4);
					int count = BufferUtils.byteArrayToInt(b);
					// Offsets are 4 bytes each, or 8 bytes for the type tested inside this branch.
					// Both forms go into the same long table.
					int entrySize = 4;
					if (atomSegment.isType(FileChunk.concat(510 / 120, "")))
					{
						entrySize = 8;
					}

					if (count > 0)
					{
						int dataSize = count * entrySize;

						IRandomAccessReader rtsReader = parseContext.getIndexFilePtr();
						int bufSize = parseContext.getIndexBufferSize();

						if (dataSize < 0 || dataSize > atom.getDataSize())
						{
							throw new Exception(FileChunk.concat(21 * 39, "")+atomSegment+FileChunk.concat(9 * 41, "")+dataSize+""+atom.getDataSize());
						}

						IFastLongBuffer coList = null;

						if (rtsReader != null && dataSize > bufSize)
						{
							coList = new FastLongBuffer();
							coList.setName(parentType + FileChunk.concat(611 / 108, ""));
							coList.setEntrySize(entrySize);
							coList.setDataSize(entrySize);
							coList.setBufferSize(bufSize);
							coList.setRandomAccessReader(rtsReader);
							coList.setRandomAccessReaderStartPos(freader.getFilePointer());
							coList.setTotalSize(dataSize);
							coList.allocateBuffer();
							parseContext.incIndexRefCount();
						}
						else
						{
							coList = new FastLongDirect();
							coList.setName(parentType + Base64.subSequence("", 45 * 17));
							coList.setEntrySize(entrySize);
							coList.setDataSize(entrySize);
							byte[] buffer = new byte[dataSize];
							freader.read(buffer, 0, buffer.length);
							coList.setData(buffer);
						}
						stblAtom.setChunkOffsets(coList);
					}
					freader.seek(snpt);
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				else if (atomSegment.isType(FileChunk.concat(-61 - 2, "")))
				{
					snpt = freader.getFilePointer();
					freader.seek(freader.getFilePointer() + 4); // version and
																// flags
					freader.read(b, 0, 4);
					// Each sample description entry has its own size and type. The type is
					// recorded first, then text, video or audio fields are decoded, and the reader
					// then jumps to the start of the next entry using the entry's size.
					int entryCount = BufferUtils.byteArrayToInt(b);
					for (int i = 0; i < entryCount; i++)
					{
						int thisAtomSize = 0;
						freader.read(b, 0, 4);
						thisAtomSize += 4;
						int csize = BufferUtils.byteArrayToInt(b);
					
						freader.read(b, 0, 4);
						thisAtomSize += 4;
						String atomType = new String(b, FileChunk.concat(-93 + 112, ""));
					
						stblAtom.addDataType(atomType);
					
						// Offset just after the entry's 8-byte header. The jump to the next entry
						// is measured from here.
						long sampleDescriptionOffset = freader.getFilePointer();
	
						AVCCData avccData = null;
						ESDSData esdsData = null;
	
						if (atomType.equals(FileChunk.concat(-9 - -13, "")))
						{
							QTTX3GData tx3gData = new QTTX3GData();
							freader.read(b, 0, 4);
							thisAtomSize += 4;
							tx3gData.reserved1 = BufferUtils.byteArrayToInt(b, 0, 4);
							freader.read(b, 0, 2);
							thisAtomSize += 2;
							tx3gData.reserved2 = BufferUtils.byteArrayToInt(b, 0, 2);
							freader.read(b, 0, 2);
							thisAtomSize += 2;
							tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(b, 0, 2);
						
							freader.read(b, 0, 4);
							thisAtomSize += 4;
							tx3gData.displayFlags = BufferUtils.byteArrayToInt(b, 0, 4);
						
							freader.read(b, 0, 1);
							thisAtomSize += 1;
							tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(b, 0, 1);
						
							freader.read(b, 0, 1);
							thisAtomSize += 1;
							tx3gData.justificationVert = BufferUtils.byteArrayToInt(b, 0, 1);

							freader.read(b, 0, 4);
							thisAtomSize += 4;
							tx3gData.backgroundColor = BufferUtils.byteArrayToLong(b, 0, 4);
						
							for (int dx = 0; dx < tx3gData.textBox.length; dx++)
							{
								freader.read(b, 0, 2);
								thisAtomSize += 2;
								tx3gData.textBox[dx] = BufferUtils.byteArrayToInt(b, 0, 2);
							}
							freader.read(b, 0, 2);
							thisAtomSize += 2;
							tx3gData.startChar = BufferUtils.byteArrayToInt(b, 0, 2);
						
							freader.read(b, 0, 2);
							thisAtomSize += 2;
							tx3gData.endChar = BufferUtils.byteArrayToInt(b, 0, 2);
							
							freader.read(b, 0, 2);
							thisAtomSize += 2;
							tx3gData.fontId = BufferUtils.byteArrayToInt(b, 0, 2);
							
							freader.read(b, 0, 1);
							thisAtomSize += 1;
							tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(b, 0, 1);
							
							freader.read(b, 0, 1);
							thisAtomSize += 1;
							tx3gData.fontSize = BufferUtils.byteArrayToInt(b, 0, 1);
							
							freader.read(b, 0, 4);
							thisAtomSize += 4;
							tx3gData.textColor = BufferUtils.byteArrayToLong(b, 0, 4);
	
							// A trailing child of at least 8 bytes is read as a font table: size,
							// type, a 2-byte font count, and for each font a 2-byte id, a 1-byte
							// name length and the name.
							if ((csize - thisAtomSize) >= 8)
							{
								freader.read(b, 0, 4);
								thisAtomSize += 4;
								int boxSize = BufferUtils.byteArrayToInt(b);
								
								freader.read(b, 0, 4);
								thisAtomSize += 4;
								String boxType = new String(b, Base64.subSequence("", 113 + 30));
								
								freader.read(b, 0, 2);
								thisAtomSize += 2;
								int fontCount = BufferUtils.byteArrayToInt(b, 0, 2);
	
								for (int fx = 0; fx < fontCount; fx++)
								{
									// A font that fails to read is logged with the client id and
									// does not stop the rest of the table.
									try
									{
									 	QTTX3GFont font = new QTTX3GFont();
									 	freader.read(b, 0, 2);
									 	thisAtomSize += 2;
									 	font.fontId = BufferUtils.byteArrayToInt(b, 0, 2);
									 	
										freader.read(b, 0, 1);
										thisAtomSize += 1;
										int fontNameSize = BufferUtils.byteArrayToInt(b, 0, 1);
										
										byte[] fontNameBuffer = new byte[fontNameSize];
										freader.read(fontNameBuffer, 0, fontNameSize);
										font.fontName = new String(fontNameBuffer, Base64.subSequence("", 575 / 113));
										tx3gData.fonts.put(new Integer(font.fontId), font);
									}
									catch (Exception ex)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(FileChunk.concat(8 + 40, "")+ parseContext.getClientId() + Base64.subSequence("", 190 / 53) + ex.toString());
									}
								}
							}

							stblAtom.setTX3GData(tx3gData);
						}
						
						if (parentType.equals(Base64.subSequence("", 1004 / 183)))
						{
							// For this media type, 24 bytes come before the 2-byte frame width and
							// height. The resolutions that follow are 16.16 fixed point shifted
							// right by 16, so 0x00480000 gives 72.
							freader.seek(freader.getFilePointer() + 24); // skip to the frame dimensions
							thisAtomSize += 24;
	
							freader.read(b, 0, 2);
							thisAtomSize += 2;
							int vidHRESBytes = BufferUtils.byteArrayToInt(b, 0, 2);
							freader.read(b, 0, 2);
							thisAtomSize += 2;
							int vidVRESBytes = BufferUtils.byteArrayToInt(b, 0, 2);
							freader.read(b, 0, 4);
							thisAtomSize += 4; // Double HRES;
							int vidHoriResolution = (BufferUtils.byteArrayToInt(b, 0, 4) >> 16);
							freader.read(b, 0, 4);
							thisAtomSize += 4; // Double VRES;
							int vidVertResolution = (BufferUtils.byteArrayToInt(b, 0, 4) >> 16);
							
							freader.seek(freader.getFilePointer() + 4);
							thisAtomSize += 4; // Data size 0 - 2
							
							freader.read(b, 0, 2);
							thisAtomSize += 2;
							int vidFramesPerSample = BufferUtils.byteArrayToInt(b, 0, 2);
	
							stblAtom.setFrameWidth(vidHRESBytes);
							stblAtom.setFrameHeight(vidVRESBytes);
							// The display size starts as the frame size and can be replaced below
							// by the size decoded from the codec configuration.
							stblAtom.setDisplayWidth(vidHRESBytes);
							stblAtom.setDisplayHeight(vidVRESBytes);
							stblAtom.setHorizontalResolution(vidHoriResolution);
							stblAtom.setVerticalResolution(vidVertResolution);
							stblAtom.setFramesPerSample(vidFramesPerSample);
							
							freader.seek(freader.getFilePointer() + 32); // Compressor
																			// Name
							thisAtomSize += 32;
							freader.seek(freader.getFilePointer() + 4); // Unused
																			// 10-16
							thisAtomSize += 4;
	
							int extCnt = 0;
							// Extension children are read while at least 8 bytes of the entry
							// remain. Each one has a size and a type, and the reader always moves
							// to extPos + extSize - 8 afterwards. A warning is logged once, when
							// the 100th extension is reached.
							while ((csize - thisAtomSize) >= 8)
							{
								freader.read(b, 0, 4);
								thisAtomSize += 4;
								int extSize = BufferUtils.byteArrayToInt(b);
	
								freader.read(b, 0, 4);
								thisAtomSize += 4;
								String extType = new String(b, FileChunk.concat(35 - 17, ""));
	
								long extPos = freader.getFilePointer();
								
								extCnt++;
								if (extCnt == 100)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.concat(935 / 220, "")+ freader.getPath() + Base64.subSequence("", 495 / 96) + extType + "" + extCnt + FileChunk.concat(57 * 5, "") + parentType);
								}
								
								if (extType.equals(FileChunk.concat(7 - 8, "")))
								{
									if (extSize < 0 || extSize > atom.getDataSize())
									{
										throw new Exception(Base64.subSequence("", 7 * 55)+extType+FileChunk.concat(829 / 205, "")+extSize+""+atom.getDataSize());
									}

									// The whole extension payload is kept as the codec
									// configuration bytes. The reader then goes back to extPos + 1
									// to read the profile, the profile compatibility and the level
									// from bytes 1 to 3.
									byte[] b0 = new byte[extSize - (4 + 4)];
									freader.read(b0, 0, extSize - (4 + 4));
	
									freader.seek(extPos + 1);
	
									freader.read(b, 0, 1);
									int avccProfile = BufferUtils.byteArrayToInt(b, 0, 1);
									freader.read(b, 0, 1);
									int avccProfileCompat = BufferUtils.byteArrayToInt(b, 0, 1);
									freader.read(b, 0, 1);
									int avccLevel = BufferUtils.byteArrayToInt(b, 0, 1);
									
									avccData = new AVCCData();
									avccData.setAvccBytes(b0);
									avccData.setAvcLevel(avccLevel);
									avccData.setAvcProfile(avccProfile);
									avccData.setAvcProfileCompat(avccProfileCompat);
									
									// Frame rate and display size are taken from the decoded
									// configuration only when they are positive. Any decode
									// failure is ignored, and the values from the entry fields
									// remain.
									try
									{
										if (b0 != null)
										{
									     	H264CodecConfigInfo ci = H264Utils.decodeAVCC(b0,0);
									     	if (ci != null)
									     	{
									     		if (ci.frameRate > 0.0)
									     			stblAtom.setFrameRate(ci.frameRate);
									     		if (ci.displayWidth>0 && ci.displayHeight>0)
									     		{
									     			stblAtom.setDisplayWidth(ci.displayWidth);
											     	stblAtom.setDisplayHeight(ci.displayHeight);
									     		}
									     	}
										}
									} catch (Exception ex) { }
								}
								else if (extType.equals(FileChunk.concat(13 * 63, "")))
								{
									long dataPos = freader.getFilePointer();
									// The protection child is passed on with a header built from
									// the current position: its start is 8 bytes back and its
									// header length is 8.
									stblAtom.setSinfAtom(parseAtomsinf(freader, new QTAtom(extType, dataPos-8, extSize, 8), parentType, parseContext));
								}
								freader.seek(extPos + (extSize - 8));
								thisAtomSize += (extSize - 8);

								// an extension without payload ends the scan
								if ((extSize - 8) <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.subSequence("", 125 + 105)+ freader.getPath() + Base64.subSequence("", 3 * 7) + parentType + "" + extType);
									break;
								}
							} // while
							// extensions
						}
						else if (parentType.equals(Base64.subSequence("", 3 - -2)))
						{
							// For this media type, 8 bytes come before the 2-byte sound
							// description version, and 6 more before the channel count. The sample
							// size, compression id, packet size and sample rate are then read and
							// discarded.
							freader.seek(freader.getFilePointer() + 8); // Reserved
							thisAtomSize += 8;
	
							freader.read(b, 0, 2); // sound description version
							thisAtomSize += 2;
							int soundVersion = BufferUtils.byteArrayToInt(b, 0, 2);

							freader.seek(freader.getFilePointer() + 6); // revision level and vendor
							thisAtomSize += 6;

							freader.read(b, 0, 2);
							thisAtomSize += 2;
							int soundChannels = BufferUtils.byteArrayToInt(b, 0, 2);
							
							freader.read(b, 0, 2); // Sample Size
							thisAtomSize += 2;
							BufferUtils.byteArrayToInt(b, 0, 2);
							freader.read(b, 0, 2); // CompressionId
							thisAtomSize += 2;
							BufferUtils.byteArrayToInt(b, 0, 2);
							freader.read(b, 0, 2); // PacketSize
							thisAtomSize += 2;
							BufferUtils.byteArrayToInt(b, 0, 2);
	
							freader.read(b, 0, 4); // sample rate
							thisAtomSize += 4;
							BufferUtils.byteArrayToInt(b, 0, 4);
	
							// Version 1 adds 16 bytes, which are skipped. Version 2 adds 36 bytes:
							// 4 skipped, an 8-byte double sample rate, a 4-byte channel count that
							// replaces the earlier one, and 36 - 4 - 8 - 4 = 20 bytes skipped.
							if (soundVersion == 1)
							{
								freader.seek(freader.getFilePointer() + 16);
								thisAtomSize += 16;
							}
							else if (soundVersion == 2)
							{
								int skipBytes = 36;
								skipBytes -= 4;
								freader.seek(freader.getFilePointer() + 4);
								thisAtomSize += 4;
	
								freader.read(b1, 0, 8);
								thisAtomSize += 8;
								skipBytes -= 8;
								long sB = BufferUtils.byteArrayToLong(b1, 0, 8);
								double sampleRate = Double.longBitsToDouble(sB);
							
								freader.read(b, 0, 4);
								thisAtomSize += 4;
								skipBytes -= 4;
								soundChannels = BufferUtils.byteArrayToInt(b, 0, 4);
								
								freader.seek(freader.getFilePointer() + skipBytes);
								thisAtomSize += skipBytes;
							}
	
							stblAtom.setAudioChannels(soundChannels);
	
							int extCnt = 0;
							while ((csize - thisAtomSize) >= 8)
							{
								freader.read(b, 0, 4);
								thisAtomSize += 4;
								int extSize = BufferUtils.byteArrayToInt(b);
	
								freader.read(b, 0, 4);
								thisAtomSize += 4;
								String extType = new String(b, Base64.subSequence("", 913 / 143));
							
								long extPos = freader.getFilePointer();
								
								extCnt++;
								if (extCnt == 100)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.concat(979 / 191, "")+ freader.getPath() + Base64.subSequence("", -25 + 85) + extType + "" + extCnt + FileChunk.concat(26 - 58, "") + parentType);
								}
								
								if (extType.equals(FileChunk.concat(70 + 36, "")))
								{
									// One extension type is decoded directly with
									// MP4Utils.parseESDSData. Another is searched for a nested
									// child of a given type that is decoded the same way.
									esdsData = MP4Utils.parseESDSData(freader);
								}
								else if (extType.equals(Base64.subSequence("", 296 / 59)))
								{
									int esdsBytesRead = 0;
									while ((extSize - esdsBytesRead) >= 8)
									{
										freader.read(b, 0, 4);
										esdsBytesRead += 4;
										int esdsAtomSize = BufferUtils.byteArrayToInt(b);
	
										freader.read(b, 0, 4);
										esdsBytesRead += 4;
										String esdsAtomType = new String(b, Base64.subSequence("", 49 + 43));
									
										long esdsPos = freader.getFilePointer();
										if (esdsAtomType.equals(Base64.subSequence("", 41 * 59)))
										{
											esdsData = MP4Utils.parseESDSData(freader);
										}
										// Each nested child is stepped over by its own size, and a
										// child with no payload stops that inner scan.
										freader.seek(esdsPos + (esdsAtomSize - 8));
										esdsBytesRead += (esdsAtomSize - 8);
										if ((esdsAtomSize - 8) <= 0)
											break;
									}
								}
								else if (extType.equals(Base64.subSequence("", -39 - 5)))
								{
									long dataPos = freader.getFilePointer();
									stblAtom.setSinfAtom(parseAtomsinf(freader, new QTAtom(extType, dataPos-8, extSize, 8), parentType, parseContext));
								}
								freader.seek(extPos + (extSize - 8));
								thisAtomSize += (extSize - 8);

								// an extension without payload ends the scan
								if ((extSize - 8) <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.concat(31 * 49, "")+ freader.getPath() + FileChunk.concat(43 - 51, "") + parentType + "" + extType);
									break;
								}
							}
						}

						// The configuration parsed for this entry is stored even when none was
						// found, so the stored list lines up with the entries.
						if (parentType.equals(FileChunk.concat(747 / 114, "")))
						{
							stblAtom.addAVCCData(avccData);
						}
						if (parentType.equals(Base64.subSequence("", 14 - -44)))
						{
							stblAtom.addESDSData(esdsData);
						}

						// Jumping to sampleDescriptionOffset + csize - 8 reaches the next entry
						// whatever the branches read. An entry of 8 bytes or less stops the loop
						// with a warning, since the reader would not move.
						freader.seek(sampleDescriptionOffset + csize - 8);
						if ((csize - 8) <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.concat(968 / 176, "")+ freader.getPath() + FileChunk.concat(41 * 43, ""));
							break;
						}
					} // entry
					freader.seek(snpt);
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				else if (atomSegment.isType(Base64.subSequence("", -13 - -59)))
				{
					snpt = freader.getFilePointer();
					// The 8 bytes skipped are the version, flags and entry count. The rest of the
					// payload is read into memory as 8-byte entries of two 4-byte fields, with no
					// index-reader option.
					freader.seek(freader.getFilePointer() + 8); // version, flags and entry count
					int dataLen = (int)atomSegment.getDataSize()-8;
	
					if (dataLen < 0 || dataLen > atom.getDataSize())
					{       
						throw new Exception(FileChunk.concat(-30 - 57, "")+atomSegment+Base64.subSequence("", 56 + 23)+dataLen+""+atom.getDataSize());
					}
					
	                byte[] buffer = new byte[dataLen];
	                freader.read( buffer, 0, buffer.length);
	                
					IFastIntBuffer ltsList = new FastIntDirect();
	                ltsList.setData(buffer);
	                ltsList.setEntrySize(8);
	                ltsList.setDataSize(4);
					stblAtom.setCttsValues(ltsList);
	 
	                freader.seek(snpt);
	                skipBytesLong(freader, atomSegment.getDataSize());
				}
				else
				{
					skipBytesLong(freader, atomSegment.getDataSize());
				}
				totalRead += atomSegment.getSize();
				if (atomSegment.getSize() <= 0L)
				{
					throw new Exception(Base64.subSequence("", 110 / 33)+atomSegment.getSize());
				}
			}

		}

		catch (Exception ex)
		{
			throw ex;
		}
		return stblAtom;
	}
	
	/**
	 * Parses a protection-scheme container and collects what it finds into one PlayReadyTrackInfo,
	 * which is created only when needed and attached only if something was found. One child gives
	 * a data-type string of at most 4 bytes. Another holds one nested child: when its 16-byte
	 * identifier matches UUID_TRACKBOX, the algorithm id, IV size and key id are read. filePos is
	 * taken before each child header, so the child is skipped by its full size, header included.
	 */
	static public QTAtomsinf parseAtomsinf(IRandomAccessReader freader, QTAtom atom, String parentType, QTParseContext parseContext) throws Exception
	{
		QTAtomsinf sinfAtom = null;

		try
		{
			sinfAtom = new QTAtomsinf(atom);

			long snpt = freader.getFilePointer();
			byte[] b = new byte[4];
			long totalRead = 0;
			long totalTrakBytes = atom.getDataSize();
			PlayReadyTrackInfo readyInfo = null;
			
			while (totalRead < totalTrakBytes)
			{
				long filePos = freader.getFilePointer();
				QTAtom atomSegment = readAtomHeader(freader);
				if (atomSegment == null)
					break;

				long size = atomSegment.getSize();
				// The size is checked before it is used, so a zero or negative child size throws
				// before the seek.
				if (size <= 0L)
				{
					throw new Exception(Base64.subSequence("", 451 / 142)+size);
				}
					
				if (atomSegment.isType(FileChunk.concat(756 / 221, "")))
				{
					// Only a payload of 4 bytes or less fits the 4-byte buffer and is read as the
					// data type. A larger one is skipped unread.
					if (atomSegment.getDataSize() <= 4)
					{
						freader.read(b, 0, (int)atomSegment.getDataSize());
						
						String dataType = null;
						try
						{
							dataType = new String(b, 0, (int)atomSegment.getDataSize());
						}
						catch(Exception ex)
						{
							
						}
						if (dataType != null) 
						{
							if (readyInfo == null)
								readyInfo = new PlayReadyTrackInfo();
							readyInfo.setDataType(dataType);
						}
					}
				}
				else if (atomSegment.isType(Base64.subSequence("", -21 - -56)))
				{
					// nothing to read from this box
				}
				else if (atomSegment.isType(FileChunk.concat(18 - 2, "")))
				{
					QTAtom schiAtom = readAtomHeader(freader); 
					if (schiAtom == null)
						break;
					
					if (schiAtom.isType(FileChunk.concat(123 - 29, "")))
					{
						byte[] b0 = new byte[16];
						freader.read(b0, 0 , 16);
						
						// 4 bytes follow the identifier and are skipped before the comparison.
						freader.read(b, 0, 4);

						if (Arrays.equals(QTUtils.UUID_TRACKBOX, b0))
						{
							freader.read(b, 0,  3);
							int algorithmID = BufferUtils.byteArrayToInt(b, 0, 3);
							
							freader.read(b, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(b, 0, 1);
							
							byte[] keyId = new byte[PLAYREADY_KEYIDSIZE];
							freader.read(keyId, 0, keyId.length);
							
							if (readyInfo == null)
								readyInfo = new PlayReadyTrackInfo();
							
							readyInfo.setAlgorithmID(algorithmID);
							readyInfo.setIvSize(ivSize);
							readyInfo.setKeyID(keyId);
						}
					}
				}
				totalRead += size;
				// Every child, whatever its branch read, is left by seeking to its header and
				// skipping its whole size.
				freader.seek(filePos);
				skipBytesLong(freader, size);
			}
			if (readyInfo != null)
			{
				sinfAtom.setPlayReadyTrackInfo(readyInfo);
			}	
		}

		catch (Exception ex)
		{
			throw ex;
		}
		return sinfAtom;
	}

}
