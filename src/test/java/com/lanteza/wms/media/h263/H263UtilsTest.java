package com.lanteza.wms.media.h263;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;

import org.junit.Test;

public class H263UtilsTest
{
	private static BitReader bits(int[] fields)
	{
		byte[] buffer = new byte[16];
		BitWriter bw = new BitWriter(buffer);
		for (int i = 0; i < fields.length; i += 2)
			bw.putInt(fields[i], fields[i + 1]);
		return new BitReader(buffer);
	}

	@Test
	public void sparkHeaderBecomesStandardSizedH263Header()
	{
		// Sorenson Spark QCIF disposable inter frame, quantizer 10
		BitReader spark = bits(new int[] {17, 1, 5, 0, 8, 7, 3, 3, 2, 2, 1, 1, 5, 10, 1, 0});
		byte[] buffer = new byte[16];
		H263Utils.encodeH263Header(new BitWriter(buffer), H263Utils.decodeSorensonSparkHeader(spark));

		H263Frame frame = H263Utils.decodeH263Header(new BitReader(buffer));
		assertEquals(176, frame.width);
		assertEquals(144, frame.height);
		assertEquals(1, frame.frameType);
		assertEquals(10, frame.qscale);
		BitReader pbFlag = new BitReader(buffer);
		pbFlag.skip(26);
		assertEquals(0, pbFlag.getInt(1));
	}

	@Test
	public void plusHeaderWithCustomFormatReadsAspectAndQuantizer()
	{
		// PSC tail, TR, PTYPE with extended type, UFEP 1, OPPTYPE custom format with unrestricted
		// vectors and slice structure, MPPTYPE, CPFMT 176x144 with CIF pixel aspect, UUI, SSS, PQUANT 10, PEI, MBA of 7 bits
		BitReader reader = bits(new int[] {6, 0x20, 8, 7, 5, 0x10, 3, 7, 3, 1, 3, 6, 7, 0x21, 8, 0x08,
				3, 1, 7, 2, 4, 2, 9, 43, 1, 1, 9, 36, 1, 1, 2, 0, 5, 10, 1, 0, 1, 1, 7, 0, 1, 1});

		H263Frame frame = H263Utils.decodeH263Header(reader);
		assertEquals(176, frame.width);
		assertEquals(144, frame.height);
		assertEquals(12, frame.aspect_ratio_num);
		assertEquals(11, frame.aspect_ratio_den);
		assertEquals(10, frame.qscale);
	}
}
