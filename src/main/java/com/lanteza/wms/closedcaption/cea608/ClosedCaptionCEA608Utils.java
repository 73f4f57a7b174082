/*
 * Supplies constants and parity helpers for building two-byte closed-caption codes: payload type
 * codes, a 128-entry odd-parity table, control-code pairs and format codes. The static block fills
 * ODDPARITY once when the class loads. Both calcParity overloads read that table, so a 7-bit value
 * or a pair of them gains its high parity bit in one lookup per byte. The control-code arrays hold
 * values without parity, while the FORMAT_* shorts and DONOTHING_SHORT already carry it.
 */
package com.lanteza.wms.closedcaption.cea608;

public class ClosedCaptionCEA608Utils
{
	public static final byte SEI_PAYLOADTYPE = 0x04;
	public static final byte SEI_USERDATATYPECODE = 0x03;
	public static final int MAX_CCCOUNT = 31;
	
	public static final byte[] SEI_STARTCODE = {};

	/**
	 * Drops the high bit of b before the lookup, so any byte, negative ones included, maps to an
	 * index from 0 to 127. For example, 0x41 has two set bits, so the result is 0xC1.
	 */
	public static byte calcParity(byte b)
	{
		return (byte) (ODDPARITY[b & 0x07F] & 0xFF);
	}

	/**
	 * Applies the table to each byte of s on its own. For 0x1420, the high byte 0x14 has two set
	 * bits and gives 0x94, and the low byte 0x20 has one and stays 0x20, so the result is 0x9420.
	 * The low lookup is masked with 0xFF so its sign extension cannot spill into the high byte.
	 */
	public static short calcParity(short s)
	{
		return (short) (ODDPARITY[((s >> 8) & 0x07F)] << 8 | (ODDPARITY[(s & 0x07F)] & 0xFF));
	}

	/**
	 * This table maps the 7-bit-data byte space into 8 bits by setting the high bit accordingly for ODD parity.
	 */
	public static final byte ODDPARITY[] = new byte[128];
	static
	{
		// Sets bit 7 only when i has an even number of one bits, so every entry ends up with an
		// odd total: 0 becomes 0x80, 1 stays 0x01, and 3 becomes 0x83.
		for (int i = 0; i < ODDPARITY.length; i++)
			ODDPARITY[i] = (byte) (Integer.bitCount(i) % 2 == 0 ? i | 0x80 : i);
	}

	// These are the basic color carrying control codes
	public static final int COL0_WHITE = 0x0;
	public static final int COL0_GREEN = 0x2;
	public static final int COL0_BLUE = 0x4;
	public static final int COL0_CYAN = 0x6;
	public static final int COL0_RED = 0x8;
	public static final int COL0_YELLOW = 0x0a;
	public static final int COL0_MAGENTA = 0x0c;
	
	public static final int CHANNEL1 = 0x0;
	public static final int CHANNEL2 = 0x1;
	
	public static final int FIELD1 = 0x0;
	public static final int FIELD2 = 0x1;

	/**
	 * Both bytes are 0x80, which is what calcParity((short) 0) returns: a zero pair with parity
	 * applied.
	 */
	public static final short DONOTHING_SHORT = (short) 0x8080;
	public static final short DONOTHING_BYTE = (short) 0x8080;

	/**
	 * Each control-code pair stores two values that differ by 0x08 in the first byte, and neither
	 * has parity bits; calcParity(short) turns 0x1420 into 0x9420.
	 */
	public final static short CONTROLCODES_RCL[] = {0x1420, 0x1C20};

	public final static short CONTROLCODES_BS[] = {0x1421, 0x1C21};

	public final static short CONTROLCODES_AOF[] = {0x1422, 0x1C22};

	public final static short CONTROLCODES_AON[] = {0x1423, 0x1C23};

	public final static short CONTROLCODES_DER[] = {0x1424, 0x1C24};

	public final static short CONTROLCODES_RU2[] = {0x1425, 0x1C25};

	public final static short CONTROLCODES_RU3[] = {0x1426, 0x1C26};

	public final static short CONTROLCODES_RU4[] = {0x1427, 0x1C27};

	public final static short CONTROLCODES_FON[] = {0x1428, 0x1C28};

	public final static short CONTROLCODES_RDC[] = {0x1429, 0x1C29};

	public final static short CONTROLCODES_TR[] = {0x142A, 0x1C2A};

	public final static short CONTROLCODES_RTD[] = {0x142B, 0x1C2B};

	public final static short CONTROLCODES_EDM[] = {0x142C, 0x1C2C};

	public final static short CONTROLCODES_CR[] = {0x142D, 0x1C2D};

	public final static short CONTROLCODES_ENM[] = {0x142E, 0x1C2E};

	public final static short CONTROLCODES_EOC[] = {0x142F, 0x1C2F};

	public final static short CONTROLCODES_TO1[] = {0x1721, 0x1F21};

	public final static short CONTROLCODES_TO2[] = {0x1722, 0x1F22};

	public final static short CONTROLCODES_TO3[] = {0x1723, 0x1F23};

	public final static short CONTROLCODES_BWO[] = {0x1020, 0x1820};

	public final static short CONTROLCODES_BWS[] = {0x1021, 0x1821};

	public final static short CONTROLCODES_BGO[] = {0x1022, 0x1822};

	public final static short CONTROLCODES_BGS[] = {0x1023, 0x1823};

	public final static short CONTROLCODES_BBO[] = {0x1024, 0x1824};

	public final static short CONTROLCODES_BBS[] = {0x1025, 0x1825};

	public final static short CONTROLCODES_BCO[] = {0x1026, 0x1826};

	public final static short CONTROLCODES_BCS[] = {0x1027, 0x1827};

	public final static short CONTROLCODES_BRO[] = {0x1028, 0x1828};

	public final static short CONTROLCODES_BRS[] = {0x1029, 0x1829};

	public final static short CONTROLCODES_BYO[] = {0x102A, 0x182A};

	public final static short CONTROLCODES_BYS[] = {0x102B, 0x182B};

	public final static short CONTROLCODES_BMO[] = {0x102C, 0x182C};

	public final static short CONTROLCODES_BMS[] = {0x102D, 0x182D};

	public final static short CONTROLCODES_BAO[] = {0x102E, 0x182E};

	public final static short CONTROLCODES_BAS[] = {0x102F, 0x182F};

	// transparent bg
	public final static short CONTROLCODES_BT[] = {0x172D, 0x1F2D};

	// semi transparent bg
	public final static short CONTROLCODES_FA[] = {0x172E, 0x1F2E};

	// solid 
	public final static short CONTROLCODES_FAU[] = {0x172F, 0x1F2F};
	
	// language codes
	public final static short LANG_ASCII[] = {0x1724, 0x1F24};
	public final static short LANG_ASCII_DBL[] = {0x1725, 0x1F25};
	public final static short LANG_PRIV1[] = {0x1726, 0x1F26};
	public final static short LANG_PRIV2[] = {0x1727, 0x1F27};
	public final static short LANG_GB231280[] = {0x1728, 0x1F28};
	public final static short LANG_KSC56011987[] = {0x1729, 0x1F29};
	public final static short LANG_REG1[] = {0x172A, 0x1F2A};
	
	
	public static final int COUNT_ROWS = 15;

	public static final int COUNT_COLS = 31;


	public static final short COL0_HIBYTE[][] = {};

	public static final short COL0_LOWBYTE[][] = {};

	public static final int COL_0 = 0;
	public static final int COL_4 = 2;
	public static final int COL_5 = 4;
	public static final int COL_12 = 6;
	public static final int COL_16 = 8;
	public static final int COL_20 = 10;
	public static final int COL_24 = 12;
	public static final int COL_28 = 14;

	public static final short COLN_LOWBYTE[][] = {};
	
	public static final short FORMAT_COLOR[] = {};	
	/**
	 * These format codes already include parity: 0x91AE is calcParity of 0x112E, 0x912F is
	 * calcParity of 0x112F, and 0x94A8 is calcParity of 0x1428, the first value of
	 * CONTROLCODES_FON.
	 */
	public static final short FORMAT_ITALICS = (short) 0x91AE;	
	public static final short FORMAT_ITALICS_UNDERLINE = (short) 0x912F;
	public static final short FORMAT_FLASH = (short) 0x94A8;
	
}
