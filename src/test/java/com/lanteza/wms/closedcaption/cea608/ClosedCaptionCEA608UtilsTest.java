package com.lanteza.wms.closedcaption.cea608;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClosedCaptionCEA608UtilsTest
{
	// a control code pair gets the odd parity bit on each byte: 0x14 and 0x21 both need it, 0x20 does not
	@Test
	public void parityIsSetOnEachByteOfACodePair()
	{
		assertEquals((byte) 0x94, ClosedCaptionCEA608Utils.calcParity((byte) 0x14));
		assertEquals((short) 0x9420, ClosedCaptionCEA608Utils.calcParity(ClosedCaptionCEA608Utils.CONTROLCODES_RCL[0]));
		assertEquals((short) 0x94A1, ClosedCaptionCEA608Utils.calcParity(ClosedCaptionCEA608Utils.CONTROLCODES_BS[0]));
	}
}
