/*
 * Builds, when the class loads, lookup tables of native transcoder parameter definitions and
 * resolves caller-supplied name/value maps against them. The static initializer turns three
 * four-column string tables into TranscoderNativeParameterHolder objects, gives each a setting
 * index from a per-table offset, and parses the type column into an integer code plus an optional
 * array length. The results are stored in two static maps: the outer key is an implementation
 * prefix and the inner key is the lowercased parameter name. The lookup methods split an incoming
 * name at a separator into a prefix and a bare name, then choose inner maps from that prefix, from
 * an engine index or from fixed keys. The resolve methods walk an input map, log names with no
 * definition, and collect the converted values. All state is static and is filled only by the
 * static block, which the JVM runs before any static method here can be called.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static tables, maps and helpers, with no instance state; callers use the static
 * methods directly.
 */
public class TranscoderNativeParameterInfo
{
	// Name, data type, native type, description
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";
	
	/**
	 * Read row by row by the static initializer: column 0 becomes the variable name, column 1 the
	 * data type with an optional array-length suffix, column 2 the native type and column 3 the
	 * description. A row's position j sets its setting index to 10000 + j, so inserting or
	 * reordering rows shifts the indices of every later row in this table.
	 */
	public static final String MAINCONCEPT_VIDEOENCODING_PARAMETERS[][] = { 
		{
			Base64.subSequence("", -9),
			FileChunk.concat(-29, ""),
			FileChunk.concat(15, ""),
			FileChunk.concat(47, "")
		},
		{
			Base64.subSequence("", 1053),
			FileChunk.concat(3477, ""),
			Base64.subSequence("", 4),
			Base64.subSequence("", 154)
		},
		{
			Base64.subSequence("", 68),
			FileChunk.concat(34, ""),
			FileChunk.concat(-18, ""),
			Base64.subSequence("", 1475)
		},
		{
			FileChunk.concat(1155, ""),
			Base64.subSequence("", 24),
			Base64.subSequence("", 1219),
			FileChunk.concat(83, "")
		},
		{
			Base64.subSequence("", 1539),
			FileChunk.concat(1189, ""),
			Base64.subSequence("", 6),
			FileChunk.concat(135, "")
		},
		{
			FileChunk.concat(-32, ""),
			Base64.subSequence("", 23),
			Base64.subSequence("", 111),
			FileChunk.concat(413, "")
		},
		{
			Base64.subSequence("", 25),
			Base64.subSequence("", 5),
			Base64.subSequence("", 130),
			Base64.subSequence("", -28)
		},
		{
			FileChunk.concat(5, ""),
			Base64.subSequence("", -16),
			FileChunk.concat(62, ""),
			FileChunk.concat(-7, "")
		},
		{
			Base64.subSequence("", 219),
			Base64.subSequence("", 48),
			Base64.subSequence("", 1225),
			Base64.subSequence("", 451)
		},
		{
			FileChunk.concat(120, ""),
			FileChunk.concat(4, ""),
			FileChunk.concat(357, ""),
			Base64.subSequence("", 133)
		},
		{
			FileChunk.concat(57, ""),
			Base64.subSequence("", -60),
			Base64.subSequence("", 4),
			FileChunk.concat(5, "")
		},
		{
			Base64.subSequence("", 5),
			FileChunk.concat(6, ""),
			FileChunk.concat(2365, ""),
			FileChunk.concat(1225, "")
		},
		{
			Base64.subSequence("", 189),
			Base64.subSequence("", 58),
			Base64.subSequence("", 5),
			Base64.subSequence("", 611)
		},
		{
			Base64.subSequence("", -16),
			FileChunk.concat(-38, ""),
			FileChunk.concat(667, ""),
			Base64.subSequence("", 139)
		},
		{
			Base64.subSequence("", 38),
			FileChunk.concat(-34, ""),
			Base64.subSequence("", 945),
			FileChunk.concat(105, "")
		},
		{
			FileChunk.concat(2805, ""),
			FileChunk.concat(130, ""),
			FileChunk.concat(5, ""),
			Base64.subSequence("", 59)
		},
		{
			FileChunk.concat(6, ""),
			Base64.subSequence("", 125),
			FileChunk.concat(19, ""),
			FileChunk.concat(3245, "")
		},
		{
			Base64.subSequence("", 3),
			FileChunk.concat(3, ""),
			Base64.subSequence("", -90),
			FileChunk.concat(1083, "")
		},
		{
			FileChunk.concat(57, ""),
			FileChunk.concat(203, ""),
			Base64.subSequence("", 3),
			Base64.subSequence("", 2451)
		},
		{
			FileChunk.concat(171, ""),
			FileChunk.concat(2709, ""),
			FileChunk.concat(427, ""),
			FileChunk.concat(112, "")
		},
		{
			FileChunk.concat(127, ""),
			Base64.subSequence("", 102),
			FileChunk.concat(5, ""),
			Base64.subSequence("", 319)
		},
		{
			FileChunk.concat(6, ""),
			FileChunk.concat(198, ""),
			Base64.subSequence("", 855),
			Base64.subSequence("", 84)
		},
		{
			FileChunk.concat(-32, ""),
			FileChunk.concat(5, ""),
			FileChunk.concat(3, ""),
			Base64.subSequence("", 3127)
		},
		{
			FileChunk.concat(-18, ""),
			Base64.subSequence("", 6),
			Base64.subSequence("", 5),
			Base64.subSequence("", 79)
		},
		{
			Base64.subSequence("", 53),
			Base64.subSequence("", 495),
			Base64.subSequence("", 855),
			FileChunk.concat(-61, "")
		},
		{
			Base64.subSequence("", 2255),
			Base64.subSequence("", 1085),
			Base64.subSequence("", 18),
			Base64.subSequence("", 3)
		},
		{
			FileChunk.concat(153, ""),
			FileChunk.concat(-70, ""),
			Base64.subSequence("", 190),
			Base64.subSequence("", -17)
		},
		{
			Base64.subSequence("", -87),
			Base64.subSequence("", -22),
			Base64.subSequence("", 1827),
			Base64.subSequence("", -9)
		},
		{
			Base64.subSequence("", -32),
			FileChunk.concat(47, ""),
			FileChunk.concat(-26, ""),
			FileChunk.concat(3, "")
		},
		{
			FileChunk.concat(1887, ""),
			FileChunk.concat(2891, ""),
			Base64.subSequence("", 645),
			Base64.subSequence("", 2597)
		},
		{
			FileChunk.concat(5, ""),
			Base64.subSequence("", 6),
			Base64.subSequence("", 1311),
			FileChunk.concat(4, "")
		},
		{
			FileChunk.concat(5, ""),
			FileChunk.concat(4, ""),
			FileChunk.concat(627, ""),
			Base64.subSequence("", 495)
		},
		{
			Base64.subSequence("", 6),
			FileChunk.concat(141, ""),
			Base64.subSequence("", 481),
			FileChunk.concat(91, "")
		},
		{
			FileChunk.concat(-18, ""),
			FileChunk.concat(200, ""),
			Base64.subSequence("", 5),
			FileChunk.concat(1519, "")
		},
		{
			FileChunk.concat(146, ""),
			FileChunk.concat(531, ""),
			Base64.subSequence("", 2709),
			Base64.subSequence("", 3)
		},
		{
			FileChunk.concat(225, ""),
			FileChunk.concat(665, ""),
			FileChunk.concat(200, ""),
			Base64.subSequence("", 116)
		},
		{
			Base64.subSequence("", 4),
			FileChunk.concat(6, ""),
			FileChunk.concat(4, ""),
			FileChunk.concat(6, "")
		},
		{
			Base64.subSequence("", 4),
			FileChunk.concat(64, ""),
			Base64.subSequence("", 23),
			FileChunk.concat(14, "")
		},
		{
			Base64.subSequence("", -10),
			Base64.subSequence("", 1295),
			Base64.subSequence("", 123),
			Base64.subSequence("", 1813)
		},
		{
			Base64.subSequence("", 4),
			FileChunk.concat(1209, ""),
			FileChunk.concat(72, ""),
			FileChunk.concat(3, "")
		},
		{
			Base64.subSequence("", 6),
			FileChunk.concat(6, ""),
			Base64.subSequence("", 159),
			FileChunk.concat(18, "")
		},
		{
			FileChunk.concat(507, ""),
			Base64.subSequence("", -57),
			FileChunk.concat(5, ""),
			FileChunk.concat(14, "")
		},
		{
			FileChunk.concat(165, ""),
			FileChunk.concat(-106, ""),
			FileChunk.concat(851, ""),
			FileChunk.concat(49, "")
		},
		{
			Base64.subSequence("", 194),
			FileChunk.concat(1575, ""),
			FileChunk.concat(1323, ""),
			Base64.subSequence("", 4)
		},
		{
			Base64.subSequence("", 2),
			Base64.subSequence("", 5),
			Base64.subSequence("", 4),
			Base64.subSequence("", 6)
		},
		{
			FileChunk.concat(23, ""),
			Base64.subSequence("", -81),
			Base64.subSequence("", 5),
			Base64.subSequence("", 64)
		},
		{
			FileChunk.concat(38, ""),
			Base64.subSequence("", 158),
			Base64.subSequence("", 989),
			Base64.subSequence("", 195)
		},
		{
			FileChunk.concat(93, ""),
			FileChunk.concat(154, ""),
			Base64.subSequence("", 210),
			FileChunk.concat(5, "")
		},
		{
			Base64.subSequence("", 116),
			FileChunk.concat(1125, ""),
			FileChunk.concat(-5, ""),
			Base64.subSequence("", 96)
		},
		{
			Base64.subSequence("", -32),
			FileChunk.concat(4, ""),
			Base64.subSequence("", 132),
			Base64.subSequence("", 6)
		},
		{
			FileChunk.concat(112, ""),
			FileChunk.concat(795, ""),
			Base64.subSequence("", 158),
			Base64.subSequence("", -24)
		},
		{
			Base64.subSequence("", 5),
			FileChunk.concat(1457, ""),
			FileChunk.concat(-20, ""),
			Base64.subSequence("", 55)
		},
		{
			Base64.subSequence("", 407),
			FileChunk.concat(5, ""),
			FileChunk.concat(125, ""),
			Base64.subSequence("", 42)
		},
		{
			Base64.subSequence("", 231),
			Base64.subSequence("", -10),
			FileChunk.concat(58, ""),
			FileChunk.concat(-74, "")
		},
		{
			Base64.subSequence("", -83),
			FileChunk.concat(425, ""),
			FileChunk.concat(4, ""),
			FileChunk.concat(5, "")
		},
		{
			Base64.subSequence("", 58),
			FileChunk.concat(64, ""),
			FileChunk.concat(1827, ""),
			FileChunk.concat(76, "")
		},
		{
			Base64.subSequence("", 45),
			FileChunk.concat(5, ""),
			FileChunk.concat(1647, ""),
			Base64.subSequence("", -85)
		},
		{
			Base64.subSequence("", 83),
			Base64.subSequence("", 2145),
			Base64.subSequence("", 39),
			Base64.subSequence("", -24)
		},
		{
			Base64.subSequence("", 1653),
			Base64.subSequence("", 5),
			Base64.subSequence("", 68),
			FileChunk.concat(80, "")
		},
		{
			Base64.subSequence("", -26),
			Base64.subSequence("", 20),
			FileChunk.concat(97, ""),
			FileChunk.concat(103, "")
		},
		{
			Base64.subSequence("", 150),
			FileChunk.concat(12, ""),
			Base64.subSequence("", 29),
			Base64.subSequence("", 3)
		},
		{
			Base64.subSequence("", 217),
			Base64.subSequence("", 3),
			FileChunk.concat(124, ""),
			Base64.subSequence("", 207)
		},
		{
			Base64.subSequence("", 315),
			Base64.subSequence("", 196),
			FileChunk.concat(10, ""),
			FileChunk.concat(86, "")
		},
		{
			Base64.subSequence("", 533),
			Base64.subSequence("", 969),
			Base64.subSequence("", 2397),
			Base64.subSequence("", 77)
		},
		{
			FileChunk.concat(160, ""),
			Base64.subSequence("", 52),
			FileChunk.concat(4, ""),
			FileChunk.concat(146, "")
		},
		{
			Base64.subSequence("", 6),
			FileChunk.concat(6, ""),
			FileChunk.concat(102, ""),
			FileChunk.concat(247, "")
		},
		{
			Base64.subSequence("", 215),
			Base64.subSequence("", 4),
			Base64.subSequence("", -110),
			Base64.subSequence("", 4)
		},
		{
			FileChunk.concat(5, ""),
			Base64.subSequence("", -65),
			FileChunk.concat(1363, ""),
			Base64.subSequence("", 361)
		},
		{
			FileChunk.concat(183, ""),
			Base64.subSequence("", 4),
			Base64.subSequence("", 191),
			FileChunk.concat(-62, "")
		},
		{
			Base64.subSequence("", 3),
			Base64.subSequence("", 216),
			FileChunk.concat(215, ""),
			Base64.subSequence("", 39)
		},
		{
			FileChunk.concat(3, ""),
			Base64.subSequence("", 225),
			FileChunk.concat(65, ""),
			FileChunk.concat(46, "")
		},
		{
			Base64.subSequence("", 83),
			Base64.subSequence("", -36),
			FileChunk.concat(103, ""),
			Base64.subSequence("", 1357)
		},
		{
			Base64.subSequence("", -75),
			FileChunk.concat(765, ""),
			Base64.subSequence("", 103),
			Base64.subSequence("", -6)
		},
		{
			Base64.subSequence("", 6),
			FileChunk.concat(-68, ""),
			FileChunk.concat(6, ""),
			FileChunk.concat(-62, "")
		},
		{
			FileChunk.concat(1829, ""),
			Base64.subSequence("", 6),
			FileChunk.concat(1131, ""),
			Base64.subSequence("", 119)
		},
		{
			FileChunk.concat(72, ""),
			Base64.subSequence("", 1443),
			Base64.subSequence("", 6),
			Base64.subSequence("", 5)
		},
		{
			FileChunk.concat(5, ""),
			FileChunk.concat(3, ""),
			FileChunk.concat(54, ""),
			Base64.subSequence("", 3)
		},
		{
			Base64.subSequence("", 33),
			FileChunk.concat(-64, ""),
			FileChunk.concat(3, ""),
			Base64.subSequence("", 3)
		},
		{
			FileChunk.concat(6, ""),
			Base64.subSequence("", 4),
			Base64.subSequence("", 120),
			FileChunk.concat(1363, "")
		},
		{
			Base64.subSequence("", 95),
			Base64.subSequence("", 8),
			FileChunk.concat(777, ""),
			FileChunk.concat(459, "")
		},
		{
			FileChunk.concat(51, ""),
			Base64.subSequence("", 18),
			Base64.subSequence("", -25),
			FileChunk.concat(441, "")
		},
		{
			Base64.subSequence("", 72),
			FileChunk.concat(-29, ""),
			Base64.subSequence("", 46),
			FileChunk.concat(799, "")
		},
		{
			FileChunk.concat(59, ""),
			Base64.subSequence("", 2773),
			FileChunk.concat(6, ""),
			Base64.subSequence("", 35)
		},
		{
			Base64.subSequence("", 28),
			Base64.subSequence("", 4),
			FileChunk.concat(4, ""),
			FileChunk.concat(109, "")
		},
		{
			FileChunk.concat(142, ""),
			Base64.subSequence("", 4),
			Base64.subSequence("", 21),
			Base64.subSequence("", 4)
		},
		{
			FileChunk.concat(12, ""),
			FileChunk.concat(969, ""),
			Base64.subSequence("", 4),
			FileChunk.concat(20, "")
		},
		{
			Base64.subSequence("", 150),
			Base64.subSequence("", 19),
			Base64.subSequence("", 61),
			FileChunk.concat(206, "")
		},
		{
			FileChunk.concat(167, ""),
			Base64.subSequence("", 4),
			Base64.subSequence("", 4),
			Base64.subSequence("", 169)
		},
		{
			FileChunk.concat(2601, ""),
			FileChunk.concat(50, ""),
			Base64.subSequence("", 64),
			Base64.subSequence("", 153)
		},
		{
			FileChunk.concat(-57, ""),
			Base64.subSequence("", -69),
			Base64.subSequence("", 16),
			Base64.subSequence("", 156)
		},
		{
			FileChunk.concat(111, ""),
			Base64.subSequence("", 899),
			FileChunk.concat(3, ""),
			FileChunk.concat(215, "")
		},
		{
			Base64.subSequence("", -4),
			Base64.subSequence("", 105),
			Base64.subSequence("", 5),
			FileChunk.concat(46, "")
		},
		{
			Base64.subSequence("", 6),
			Base64.subSequence("", 23),
			FileChunk.concat(179, ""),
			FileChunk.concat(68, "")
		},
		{
			Base64.subSequence("", 3),
			Base64.subSequence("", -82),
			Base64.subSequence("", 13),
			FileChunk.concat(88, "")
		},
		{
			Base64.subSequence("", 4),
			FileChunk.concat(5, ""),
			FileChunk.concat(1173, ""),
			FileChunk.concat(5, "")
		},
		{
			FileChunk.concat(1131, ""),
			FileChunk.concat(48, ""),
			FileChunk.concat(-98, ""),
			FileChunk.concat(3, "")
		},
		{
			FileChunk.concat(29, ""),
			Base64.subSequence("", 99),
			FileChunk.concat(3, ""),
			Base64.subSequence("", 531)
		},
		{
			Base64.subSequence("", -18),
			Base64.subSequence("", -23),
			FileChunk.concat(-36, ""),
			FileChunk.concat(539, "")
		},
		{
			Base64.subSequence("", -60),
			Base64.subSequence("", -38),
			FileChunk.concat(66, ""),
			FileChunk.concat(158, "")
		},
		{
			FileChunk.concat(2623, ""),
			Base64.subSequence("", 29),
			Base64.subSequence("", 85),
			FileChunk.concat(59, "")
		},
		{
			Base64.subSequence("", 897),
			FileChunk.concat(-12, ""),
			FileChunk.concat(45, ""),
			FileChunk.concat(2655, "")
		},
		{
			FileChunk.concat(-61, ""),
			Base64.subSequence("", 152),
			FileChunk.concat(53, ""),
			FileChunk.concat(529, "")
		},
		{
			Base64.subSequence("", 1705),
			FileChunk.concat(583, ""),
			Base64.subSequence("", 5),
			Base64.subSequence("", 6)
		},
		{
			FileChunk.concat(-1, ""),
			Base64.subSequence("", 551),
			FileChunk.concat(17, ""),
			Base64.subSequence("", 70)
		},
		{
			FileChunk.concat(2, ""),
			FileChunk.concat(80, ""),
			Base64.subSequence("", 13),
			FileChunk.concat(3, "")
		},
		{
			FileChunk.concat(98, ""),
			Base64.subSequence("", -26),
			Base64.subSequence("", 184),
			Base64.subSequence("", 7)
		},
		{
			Base64.subSequence("", 3),
			FileChunk.concat(3363, ""),
			Base64.subSequence("", 5),
			Base64.subSequence("", 1715)
		},
		{
			FileChunk.concat(1833, ""),
			FileChunk.concat(5, ""),
			FileChunk.concat(275, ""),
			FileChunk.concat(4, "")
		},
		{
			FileChunk.concat(765, ""),
			FileChunk.concat(151, ""),
			Base64.subSequence("", 49),
			Base64.subSequence("", 4)
		},
		{
			FileChunk.concat(132, ""),
			FileChunk.concat(39, ""),
			Base64.subSequence("", 154),
			FileChunk.concat(1085, "")
		},
		{
			FileChunk.concat(4, ""),
			FileChunk.concat(3355, ""),
			Base64.subSequence("", 1701),
			Base64.subSequence("", 39)
		},
		{
			Base64.subSequence("", 5),
			FileChunk.concat(5, ""),
			FileChunk.concat(69, ""),
			FileChunk.concat(-41, "")
		},
		{
			FileChunk.concat(44, ""),
			FileChunk.concat(65, ""),
			FileChunk.concat(109, ""),
			Base64.subSequence("", 4)
		},
		{
			FileChunk.concat(5, ""),
			Base64.subSequence("", 4),
			FileChunk.concat(124, ""),
			FileChunk.concat(20, "")
		},
		{
			Base64.subSequence("", 159),
			Base64.subSequence("", 18),
			Base64.subSequence("", 2835),
			Base64.subSequence("", 10)
		},
		{
			Base64.subSequence("", 93),
			Base64.subSequence("", 18),
			FileChunk.concat(3, ""),
			FileChunk.concat(181, "")
		},
		{
			FileChunk.concat(65, ""),
			FileChunk.concat(2067, ""),
			Base64.subSequence("", 4),
			Base64.subSequence("", -29)
		},
		{
			Base64.subSequence("", -60),
			FileChunk.concat(182, ""),
			FileChunk.concat(6, ""),
			FileChunk.concat(43, "")
		},
		{
			Base64.subSequence("", 99),
			FileChunk.concat(-90, ""),
			Base64.subSequence("", 493),
			FileChunk.concat(6, "")
		},
		{
			FileChunk.concat(567, ""),
			Base64.subSequence("", 1395),
			FileChunk.concat(5, ""),
			FileChunk.concat(5, "")
		},
		{
			FileChunk.concat(3, ""),
			Base64.subSequence("", 197),
			Base64.subSequence("", 741),
			Base64.subSequence("", 145)
		},
		{
			Base64.subSequence("", 86),
			Base64.subSequence("", 6),
			Base64.subSequence("", 165),
			FileChunk.concat(74, "")
		},
		{
			FileChunk.concat(-14, ""),
			FileChunk.concat(6, ""),
			Base64.subSequence("", 1581),
			FileChunk.concat(120, "")
		},
		{
			Base64.subSequence("", 3),
			Base64.subSequence("", 4),
			FileChunk.concat(-82, ""),
			Base64.subSequence("", 5)
		},
		{
			Base64.subSequence("", 4),
			Base64.subSequence("", 4),
			FileChunk.concat(31, ""),
			FileChunk.concat(81, "")
		},
		{
			Base64.subSequence("", -84),
			FileChunk.concat(45, ""),
			Base64.subSequence("", 1947),
			Base64.subSequence("", 4)
		},
		{
			Base64.subSequence("", 1643),
			FileChunk.concat(3233, ""),
			Base64.subSequence("", 299),
			Base64.subSequence("", 64)
		},
		{
			FileChunk.concat(185, ""),
			FileChunk.concat(185, ""),
			FileChunk.concat(6, ""),
			FileChunk.concat(129, "")
		},
		{
			FileChunk.concat(20, ""),
			FileChunk.concat(-68, ""),
			Base64.subSequence("", 3),
			Base64.subSequence("", 17)
		},
		{
			FileChunk.concat(4, ""),
			FileChunk.concat(6, ""),
			Base64.subSequence("", 90),
			FileChunk.concat(112, "")
		},
		{
			FileChunk.concat(38, ""),
			FileChunk.concat(-23, ""),
			FileChunk.concat(2115, ""),
			FileChunk.concat(4, "")
		},
		{
			Base64.subSequence("", 4),
			Base64.subSequence("", 6),
			FileChunk.concat(78, ""),
			FileChunk.concat(147, "")
		},
		{
			FileChunk.concat(6, ""),
			FileChunk.concat(-34, ""),
			Base64.subSequence("", 2205),
			Base64.subSequence("", 399)
		},
		{
			FileChunk.concat(-52, ""),
			FileChunk.concat(5, ""),
			Base64.subSequence("", 5),
			FileChunk.concat(5, "")
		},
		{
			Base64.subSequence("", 6),
			FileChunk.concat(6, ""),
			FileChunk.concat(637, ""),
			FileChunk.concat(5, "")
		},
		{
			FileChunk.concat(5, ""),
			Base64.subSequence("", 4),
			Base64.subSequence("", 5),
			FileChunk.concat(113, "")
		},
		{
			FileChunk.concat(-85, ""),
			FileChunk.concat(4, ""),
			Base64.subSequence("", 82),
			Base64.subSequence("", 26)
		},
		{
			Base64.subSequence("", 58),
			FileChunk.concat(80, ""),
			Base64.subSequence("", 45),
			Base64.subSequence("", 32)
		},
		{
			FileChunk.concat(2025, ""),
			FileChunk.concat(107, ""),
			FileChunk.concat(45, ""),
			Base64.subSequence("", 90)
		},
		{
			FileChunk.concat(95, ""),
			Base64.subSequence("", -82),
			FileChunk.concat(6, ""),
			Base64.subSequence("", -62)
		},
		{
			FileChunk.concat(891, ""),
			Base64.subSequence("", 109),
			Base64.subSequence("", 9),
			Base64.subSequence("", 399)
		}
	};

	/**
	 * Handled by the same loop as the other tables, with offset 20000. The fifth row (j = 4) gets
	 * setting index 20004, so row order fixes the indices here too.
	 */
	public static final String QUICKSYNC_VIDEOENCODING_PARAMETERS[][] = { 
		{
			FileChunk.concat(1271, ""),
			FileChunk.concat(3, ""),
			FileChunk.concat(6, ""),
			Base64.subSequence("", 70)
		},
		{
			Base64.subSequence("", 126),
			FileChunk.concat(29, ""),
			Base64.subSequence("", 2585),
			Base64.subSequence("", 2457)
		},
		{
			FileChunk.concat(62, ""),
			Base64.subSequence("", 1035),
			Base64.subSequence("", 63),
			Base64.subSequence("", 693)
		},
		{
			Base64.subSequence("", 4),
			FileChunk.concat(451, ""),
			Base64.subSequence("", 841),
			FileChunk.concat(5, "")
		},
		{
			FileChunk.concat(105, ""),
			FileChunk.concat(67, ""),
			FileChunk.concat(1833, ""),
			Base64.subSequence("", 1479)
		},
		{
			Base64.subSequence("", 24),
			Base64.subSequence("", 64),
			Base64.subSequence("", 4),
			FileChunk.concat(171, "")
		},
		{
			Base64.subSequence("", 8),
			FileChunk.concat(68, ""),
			Base64.subSequence("", 5),
			FileChunk.concat(187, "")
		},
		{
			Base64.subSequence("", -85),
			FileChunk.concat(177, ""),
			Base64.subSequence("", 93),
			Base64.subSequence("", 735)
		},
		{
			Base64.subSequence("", 116),
			FileChunk.concat(4, ""),
			FileChunk.concat(5, ""),
			FileChunk.concat(148, "")
		},
		{
			Base64.subSequence("", 111),
			FileChunk.concat(4, ""),
			FileChunk.concat(40, ""),
			Base64.subSequence("", -9)
		},
		{
			FileChunk.concat(125, ""),
			Base64.subSequence("", 1989),
			FileChunk.concat(52, ""),
			FileChunk.concat(-54, "")
		},
		{
			Base64.subSequence("", 139),
			Base64.subSequence("", 29),
			FileChunk.concat(5, ""),
			FileChunk.concat(6, "")
		},
		{
			Base64.subSequence("", 135),
			FileChunk.concat(27, ""),
			FileChunk.concat(81, ""),
			Base64.subSequence("", 4)
		},
		{
			Base64.subSequence("", 6),
			FileChunk.concat(4, ""),
			Base64.subSequence("", 86),
			FileChunk.concat(5, "")
		},
		{
			FileChunk.concat(825, ""),
			FileChunk.concat(2, ""),
			Base64.subSequence("", 6),
			FileChunk.concat(-34, "")
		},
		{
			Base64.subSequence("", 5),
			FileChunk.concat(3, ""),
			Base64.subSequence("", 297),
			Base64.subSequence("", 3)
		},
		{
			FileChunk.concat(1029, ""),
			FileChunk.concat(113, ""),
			FileChunk.concat(140, ""),
			FileChunk.concat(3, "")
		},
		{
			Base64.subSequence("", 945),
			FileChunk.concat(3, ""),
			Base64.subSequence("", -63),
			FileChunk.concat(12, "")
		},
		{
			Base64.subSequence("", 2597),
			Base64.subSequence("", 1281),
			FileChunk.concat(7, ""),
			Base64.subSequence("", 4)
		},
		{
			FileChunk.concat(117, ""),
			FileChunk.concat(71, ""),
			FileChunk.concat(629, ""),
			Base64.subSequence("", 6)
		}
	};
	
	/**
	 * Handled by the same loop with offset 30000, so its first row gets setting index 30000 and
	 * its row order fixes the indices.
	 */
	public static final String CUDA_VIDEOENCODING_PARAMETERS[][] = {
		{
			FileChunk.concat(18, ""),
			FileChunk.concat(3, ""),
			Base64.subSequence("", 80),
			FileChunk.concat(118, "")
		},
		{
			FileChunk.concat(851, ""),
			FileChunk.concat(75, ""),
			FileChunk.concat(95, ""),
			FileChunk.concat(3233, "")
		},
		{
			FileChunk.concat(24, ""),
			FileChunk.concat(495, ""),
			FileChunk.concat(143, ""),
			FileChunk.concat(3, "")
		},
		{
			Base64.subSequence("", -2),
			FileChunk.concat(35, ""),
			Base64.subSequence("", 3),
			FileChunk.concat(3, "")
		},
		{
			Base64.subSequence("", 15),
			FileChunk.concat(6, ""),
			Base64.subSequence("", 3),
			Base64.subSequence("", 1215)
		},
		{
			FileChunk.concat(68, ""),
			Base64.subSequence("", 49),
			Base64.subSequence("", 2695),
			FileChunk.concat(-122, "")
		},
		{
			Base64.subSequence("", 247),
			FileChunk.concat(-75, ""),
			Base64.subSequence("", 371),
			FileChunk.concat(28, "")
		},
		{
			FileChunk.concat(211, ""),
			FileChunk.concat(3, ""),
			FileChunk.concat(215, ""),
			FileChunk.concat(1431, "")
		},
		{
			FileChunk.concat(-68, ""),
			Base64.subSequence("", 6),
			FileChunk.concat(5, ""),
			FileChunk.concat(129, "")
		},
		{
			FileChunk.concat(66, ""),
			Base64.subSequence("", 4),
			Base64.subSequence("", 2067),
			FileChunk.concat(167, "")
		},
		{
			FileChunk.concat(171, ""),
			Base64.subSequence("", 68),
			FileChunk.concat(1073, ""),
			FileChunk.concat(42, "")
		},
		{
			FileChunk.concat(203, ""),
			FileChunk.concat(-10, ""),
			Base64.subSequence("", 1989),
			FileChunk.concat(143, "")
		},
		{
			Base64.subSequence("", 115),
			Base64.subSequence("", 2475),
			Base64.subSequence("", 137),
			Base64.subSequence("", 71)
		},
		{
			FileChunk.concat(40, ""),
			Base64.subSequence("", 161),
			FileChunk.concat(5, ""),
			Base64.subSequence("", 99)
		},
		{
			Base64.subSequence("", 116),
			Base64.subSequence("", 25),
			Base64.subSequence("", 3),
			FileChunk.concat(63, "")
		},
		{
			FileChunk.concat(6, ""),
			FileChunk.concat(112, ""),
			Base64.subSequence("", 4),
			Base64.subSequence("", 441)
		},
		{
			Base64.subSequence("", 71),
			Base64.subSequence("", 83),
			FileChunk.concat(132, ""),
			Base64.subSequence("", 4)
		},
		{
			FileChunk.concat(6, ""),
			Base64.subSequence("", 31),
			FileChunk.concat(-82, ""),
			FileChunk.concat(89, "")
		},
		{
			FileChunk.concat(6, ""),
			FileChunk.concat(4, ""),
			Base64.subSequence("", 459),
			Base64.subSequence("", 45)
		},
		{
			FileChunk.concat(205, ""),
			Base64.subSequence("", 3),
			Base64.subSequence("", -100),
			FileChunk.concat(234, "")
		},
		{
			Base64.subSequence("", 83),
			FileChunk.concat(75, ""),
			Base64.subSequence("", 11),
			Base64.subSequence("", 186)
		},
		{
			Base64.subSequence("", 253),
			Base64.subSequence("", 163),
			Base64.subSequence("", 11),
			FileChunk.concat(-23, "")
		},
		{
			Base64.subSequence("", 6),
			FileChunk.concat(175, ""),
			FileChunk.concat(36, ""),
			Base64.subSequence("", 52)
		},
		{
			Base64.subSequence("", 1375),
			Base64.subSequence("", 47),
			FileChunk.concat(177, ""),
			FileChunk.concat(1591, "")
		},
		{
			Base64.subSequence("", 168),
			Base64.subSequence("", 1431),
			Base64.subSequence("", 901),
			FileChunk.concat(-31, "")
		},
		{
			FileChunk.concat(297, ""),
			Base64.subSequence("", 3),
			FileChunk.concat(195, ""),
			FileChunk.concat(-24, "")
		},
		{
			Base64.subSequence("", 5),
			Base64.subSequence("", 85),
			FileChunk.concat(170, ""),
			FileChunk.concat(24, "")
		},
		{
			Base64.subSequence("", 49),
			FileChunk.concat(6, ""),
			Base64.subSequence("", -60),
			Base64.subSequence("", 3)
		},
		{
			FileChunk.concat(27, ""),
			Base64.subSequence("", -78),
			Base64.subSequence("", 217),
			Base64.subSequence("", 95)
		},
		{
			Base64.subSequence("", 48),
			Base64.subSequence("", 4),
			FileChunk.concat(273, ""),
			Base64.subSequence("", 59)
		},
		{
			FileChunk.concat(52, ""),
			Base64.subSequence("", 6),
			FileChunk.concat(583, ""),
			Base64.subSequence("", 3)
		},
		{
			Base64.subSequence("", 42),
			FileChunk.concat(59, ""),
			FileChunk.concat(68, ""),
			FileChunk.concat(65, "")
		},
		{
			Base64.subSequence("", 34),
			Base64.subSequence("", 205),
			Base64.subSequence("", 18),
			FileChunk.concat(27, "")
		},
		{
			Base64.subSequence("", 5),
			FileChunk.concat(3, ""),
			Base64.subSequence("", 131),
			FileChunk.concat(4, "")
		},
		{
			Base64.subSequence("", 4),
			Base64.subSequence("", 144),
			Base64.subSequence("", 3),
			Base64.subSequence("", 6)
		},
		{
			Base64.subSequence("", 92),
			Base64.subSequence("", 615),
			Base64.subSequence("", 4),
			FileChunk.concat(-28, "")
		},
		{
			FileChunk.concat(4, ""),
			Base64.subSequence("", 65),
			Base64.subSequence("", 32),
			Base64.subSequence("", 1015)
		},
		{
			FileChunk.concat(5, ""),
			Base64.subSequence("", 84),
			FileChunk.concat(69, ""),
			Base64.subSequence("", 319)
		},
		{
			Base64.subSequence("", 38),
			Base64.subSequence("", 225),
			Base64.subSequence("", 243),
			FileChunk.concat(105, "")
		},
		{
			Base64.subSequence("", 162),
			FileChunk.concat(2915, ""),
			FileChunk.concat(5, ""),
			Base64.subSequence("", 1323)
		},
		{
			Base64.subSequence("", 38),
			Base64.subSequence("", 867),
			Base64.subSequence("", 6),
			Base64.subSequence("", 50)
		}
	};

	/**
	 * Maps an encoder implementation prefix to a map of definitions keyed by lowercased variable
	 * name. It is filled in the static block and read by the encode lookup, list and resolve
	 * methods; the inner maps are shared by reference, so a change made through one outer key
	 * shows up under any other key mapped to the same inner map.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Decode counterpart of the encode map. Its inner map is built by hand in the static block
	 * rather than from a table.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	/**
	 * Builds the decode entries first, then registers the three empty encode maps, then fills
	 * them. Filling after registration works because the outer map holds references to the inner
	 * maps, not copies.
	 */
	static
	{
		// Holds the single hand-built decode definition. The same map instance is later registered
		// under two outer keys.
		Map<String, TranscoderNativeParameterHolder> decodeParamHolderList = new HashMap<String, TranscoderNativeParameterHolder>();
		// Unlike the table-driven encode holders, this holder's fields are set directly: type code
		// 1, no array length and setting index 0, which is outside the 10000-plus encode ranges.
		TranscoderNativeParameterHolder paramHolder = new TranscoderNativeParameterHolder();
		paramHolder.variableName = Base64.subSequence("", 14);
		paramHolder.groupName = Base64.subSequence("", 101);
		paramHolder.description = FileChunk.concat(39, "");
		paramHolder.nativeType = FileChunk.concat(1325, "");
		paramHolder.dataType = 1;
		paramHolder.dataArrLength = 0;
		paramHolder.settingIndex = 0;
		// Keyed by its own literal rather than by variableName.toLowerCase(), so decode lookups
		// must match this key, which is compared against the lowercased incoming name.
		decodeParamHolderList.put(Base64.subSequence("", 178), paramHolder);

		// Both outer keys point to the same inner map, so a definition added under one key is also
		// found under the other.
		paramaterMapVideoDecode.put(FileChunk.concat(21, ""), decodeParamHolderList);
		paramaterMapVideoDecode.put(FileChunk.concat(79, ""), decodeParamHolderList);

		// One inner map per implementation table. The loop below fills them, and the encode map
		// exposes them under their prefixes.
		Map<String, TranscoderNativeParameterHolder> paramHolderListMainconcept = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramHolderListCuda = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramHolderListQuickSync = new HashMap<String, TranscoderNativeParameterHolder>();
		
		// The MainConcept map is put under two outer keys in turn, so more than one prefix can
		// reach the same definitions. A later put with a key equal to an earlier one replaces that
		// mapping.
		paramaterMapVideoEncode.put(FileChunk.concat(6, ""), paramHolderListMainconcept);
		paramaterMapVideoEncode.put(Base64.subSequence("", -10), paramHolderListMainconcept);
		paramaterMapVideoEncode.put(FileChunk.concat(6, ""), paramHolderListCuda);
		paramaterMapVideoEncode.put(FileChunk.concat(3, ""), paramHolderListQuickSync);
		
		// Iterates once per table. The switch must supply a table, a target map, a group name and
		// an offset for every value of i. Raising the bound without adding a case would leave the
		// table null and throw a NullPointerException at the length check, which would fail class
		// initialization.
		for (int i = 0; i < 3; i++)
		{
			String[][] videoEncodingParameterList = null;
			Map<String, TranscoderNativeParameterHolder> paramHolderList = null;
			String groupName = null;
			// Added to the row index so that setting indices from different tables do not collide,
			// provided that no table grows to 10000 rows or more.
			int settingIndexOffset = 0;
			
			switch(i)
			{
			case 0:
				videoEncodingParameterList = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
				paramHolderList = paramHolderListMainconcept;
				groupName = FileChunk.concat(22, "");
				// MainConcept rows take indices 10000 and up, so row 3 becomes 10003.
				settingIndexOffset = 10000;
				break;
			case 1:
				videoEncodingParameterList = QUICKSYNC_VIDEOENCODING_PARAMETERS;
				paramHolderList = paramHolderListQuickSync;
				groupName = FileChunk.concat(243, "");
				// QuickSync rows take indices 20000 and up; the QuickSync table is handled second
				// even though it is declared after the MainConcept table.
				settingIndexOffset = 20000;
				break;
			case 2:
				videoEncodingParameterList = CUDA_VIDEOENCODING_PARAMETERS;
				paramHolderList = paramHolderListCuda;
				groupName = Base64.subSequence("", 5);
				// CUDA rows take indices 30000 and up.
				settingIndexOffset = 30000;
				break;
			}

			// Runs over every row of the chosen table, creating one holder per row and writing it
			// into the chosen inner map.
			for (int j = 0; j < videoEncodingParameterList.length; j++)
			{
				TranscoderNativeParameterHolder encodeParamHolder = new TranscoderNativeParameterHolder();
				// The native type comes from column 2 and the description from column 3, so the
				// column order in the tables must stay name, type, native type, description.
				encodeParamHolder.variableName = videoEncodingParameterList[j][0];
				encodeParamHolder.groupName = groupName;
				// Every holder built from the same table shares the group name chosen in the
				// switch, not a value from the row.
				encodeParamHolder.description = videoEncodingParameterList[j][3];
				encodeParamHolder.nativeType = videoEncodingParameterList[j][2];
				// For example, row 7 of the CUDA table gets 30000 + 7 = 30007.
				encodeParamHolder.settingIndex = settingIndexOffset + j;

				// Stays 0 when the type column has no separator, meaning a scalar value.
				int dataArrLength = 0;
				String dataType = videoEncodingParameterList[j][1];
				// When a separator is present, the text after it is parsed as the array length and
				// the text before it becomes the base type. For a type column of length 9 with the
				// separator at position 5, characters 6 to 8 are parsed as the length and
				// characters 0 to 4 are kept as the type.
				int arrlenPos = dataType.indexOf("");
				if (arrlenPos >= 0)
				{
					// A non-numeric suffix throws NumberFormatException inside the static block.
					// That surfaces as an ExceptionInInitializerError, and later uses of the class
					// then fail with NoClassDefFoundError.
					dataArrLength = Integer.parseInt(dataType.substring(arrlenPos + 1));
					dataType = dataType.substring(0, arrlenPos);
				}

				// Compares the base type case-insensitively against four names and assigns codes 1
				// to 4 in order. A type that matches none keeps code 0.
				int dataTypeInt = 0;
				if (dataType.equalsIgnoreCase(FileChunk.concat(63, "")))
					dataTypeInt = 1;
				else if (dataType.equalsIgnoreCase(FileChunk.concat(5, "")))
					dataTypeInt = 2;
				else if (dataType.equalsIgnoreCase(FileChunk.concat(33, "")))
					dataTypeInt = 3;
				else if (dataType.equalsIgnoreCase(Base64.subSequence("", 4)))
					dataTypeInt = 4;

				// The holder stores the numeric code, not the type text, so the text is discarded
				// after this comparison.
				encodeParamHolder.dataType = dataTypeInt;
				encodeParamHolder.dataArrLength = dataArrLength;

				// Keyed by the lowercased variable name so that lookups, which also lowercase, are
				// case-insensitive. If two rows in one table share a name ignoring case, the later
				// row replaces the earlier one, along with its setting index.
				paramHolderList.put(encodeParamHolder.variableName.toLowerCase(), encodeParamHolder);
			}
		}
	}

	/**
	 * Finds a definition for a name that may carry a source prefix before a separator. With a
	 * separator, the lowercased prefix selects the inner map and the remainder is the name;
	 * without one, a fixed source key is used and the whole name is looked up. Returns null when
	 * no inner map exists for the source or the name is not in it. A null inName throws
	 * NullPointerException.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String inName)
	{
		// Used as is, without lowercasing, so it must equal a stored outer key exactly.
		String sourceName = Base64.subSequence("", 3249);
		int spos = inName.indexOf("");
		if (spos >= 0)
		{
			sourceName = inName.substring(0, spos).toLowerCase();
			// Only the text after the first separator is kept as the name. Later separators stay
			// part of the name and must match the stored key.
			inName = inName.substring(spos + 1);
		}
		Map<String, TranscoderNativeParameterHolder> paramHolderList = paramaterMapVideoEncode.get(sourceName);
		TranscoderNativeParameterHolder parameterHolder = null;
		// An unknown source prefix yields no inner map, and the method returns null instead of
		// searching elsewhere.
		if (paramHolderList != null)
			parameterHolder = paramHolderList.get(inName.toLowerCase());
		return parameterHolder;
	}

	/**
	 * Resolves a name for a specific encoder engine. The engine's map is searched first; if the
	 * name also carries a prefix, that prefix's map is searched second. For example, with engine
	 * index 2 and a name "p<sep>rate", "rate" is looked up in the map for the prefix of cases 2
	 * and 5, and then in the map for "p" if it was not found there.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String inName, int videoEncoderEngineIndex)
	{
		// Engine indices without a mapping, such as 3, give null here and fall back to the fixed
		// prefix on the next line.
		String prefix = videoEncodeImplementationToPrefix(videoEncoderEngineIndex);
		if (prefix == null)
			prefix = FileChunk.concat(130, "");
		// Lowercased before lookup, so the stored outer keys must be lowercase to be found through
		// this path.
		Map<String, TranscoderNativeParameterHolder> paramHolderList = paramaterMapVideoEncode.get(prefix.toLowerCase());
		Map<String, TranscoderNativeParameterHolder> defaultParamHolderList = null;
		int spos = inName.indexOf("");
		if (spos >= 0)
		{
			// The prefix in the name only adds a second map to search; it does not replace the
			// engine's map.
			String defaultPrefix = inName.substring(0, spos).toLowerCase();
			inName = inName.substring(spos + 1);
			defaultParamHolderList = paramaterMapVideoEncode.get(defaultPrefix);
		}

		TranscoderNativeParameterHolder parameterHolder = null;
		// The engine's map takes precedence, so a name defined there shadows the same name in the
		// prefix's map.
		if (parameterHolder == null && paramHolderList != null)
			parameterHolder = paramHolderList.get(inName.toLowerCase());
		// Reached only when the engine's map lacks the name or is missing. Returns null if neither
		// map has it.
		if (parameterHolder == null && defaultParamHolderList != null)
			parameterHolder = defaultParamHolderList.get(inName.toLowerCase());
		return parameterHolder;
	}

	/**
	 * Resolves a decode parameter name by searching a fixed default map first and then, if the
	 * name carries a prefix before a separator, the map for that lowercased prefix. The name is
	 * lowercased for both searches. A null inName throws NullPointerException.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String inName, int videoDecoderEngineIndex)
	{
		Map<String, TranscoderNativeParameterHolder> defaultElements = paramaterMapVideoDecode.get(Base64.subSequence("", 102));
		Map<String, TranscoderNativeParameterHolder> defaultParamHolderList = null;

		int spos = inName.indexOf("");
		if (spos >= 0)
		{
			String defaultPrefix = inName.substring(0, spos).toLowerCase();
			// The prefix is removed before either search, so a prefixed name is matched against
			// the default map by its bare part as well.
			inName = inName.substring(spos + 1);
			defaultParamHolderList = paramaterMapVideoDecode.get(defaultPrefix);
		}

		TranscoderNativeParameterHolder parameterHolder = null;
		// The fixed map wins, so a bare name found there is returned even when the prefix names
		// another map that also defines it.
		if (parameterHolder == null && defaultElements != null)
			parameterHolder = defaultElements.get(inName.toLowerCase());
		if (parameterHolder == null && defaultParamHolderList != null)
			parameterHolder = defaultParamHolderList.get(inName.toLowerCase());
		return parameterHolder;
	}

	/**
	 * Maps an encoder engine index to the outer key of its inner map. Indices 2 and 5 share one
	 * prefix, 1 and 4 share another, 0 has its own, and every other index, including 3 and
	 * negative values, returns null.
	 */
	public static String videoEncodeImplementationToPrefix(int videoEncoderEngineIndex)
	{
		String prefix = null;
		switch (videoEncoderEngineIndex)
		{
		case 0:
			prefix = Base64.subSequence("", 4);
			break;
		case 2:
		case 5:
			prefix = Base64.subSequence("", 39);
			break;
		case 1:
		case 4:
			prefix = FileChunk.concat(5, "");
			break;
		}
		// Callers must handle null. The two-argument encode lookup substitutes a fixed prefix, and
		// the list method returns an empty list.
		return prefix;
	}

	/**
	 * Returns a new list holding the engine's definitions, so changing the list does not change
	 * the map, though the holder objects themselves are shared. The order follows HashMap
	 * iteration and is unspecified. An unmapped index gives an empty list, never null.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int videoEncoderEngineIndex, boolean includeUnknown)
	{
		List<TranscoderNativeParameterHolder> paramHolderList = new ArrayList<TranscoderNativeParameterHolder>();
		String prefix = videoEncodeImplementationToPrefix(videoEncoderEngineIndex);

		Map<String, TranscoderNativeParameterHolder> paramHolderListDefault = null;
		// Uses the prefix without lowercasing, unlike the two-argument lookup, so it must match
		// the stored key's case exactly.
		if (prefix != null)
			paramHolderListDefault = paramaterMapVideoEncode.get(prefix);
		if (paramHolderListDefault != null)
			paramHolderList.addAll(paramHolderListDefault.values());

		return paramHolderList;
	}

	/**
	 * Returns a new list of the definitions stored under a fixed decode key, in HashMap iteration
	 * order, or an empty list if that key has no map.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int videoDecoderEngineIndex, boolean includeUnknown)
	{
		List<TranscoderNativeParameterHolder> paramHolderList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramHolderListDefault = paramaterMapVideoDecode.get(Base64.subSequence("", 1));

		if (paramHolderListDefault != null)
			paramHolderList.addAll(paramHolderListDefault.values());

		return paramHolderList;
	}

	/**
	 * Converts a map of raw decode settings into typed values. Each key is resolved through the
	 * decode lookup, unknown keys are logged and skipped, and known keys are converted by their
	 * definition. Returns null, not an empty list, when nothing survives, including when the input
	 * is empty, so callers must null-check. The output order follows the input map's key
	 * iteration, and a null input map throws NullPointerException.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> inputParameters, int videoDecoderEngineIndex)
	{
		// Stays null until the first value is kept, which is why an input that yields nothing
		// returns null.
		List<TranscoderNativeParameterValue> ffmpegParametersList = null;

		if (inputParameters.size() >= 0)
		{
			for (String inputParameterKey : inputParameters.keySet())
			{
				String inputParameterValue = inputParameters.get(inputParameterKey);
				// Passes the original key, prefix included, because the lookup does its own
				// splitting and lowercasing.
				TranscoderNativeParameterHolder paramDef = lookupVideoDecodeParameter(inputParameterKey, videoDecoderEngineIndex);
				if (paramDef == null)
				{
					// Logs at warn level and continues, so one unknown key does not stop the
					// others from resolving.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.subSequence("", 44) + inputParameterKey + FileChunk.concat(4, "") + inputParameterKey);
				}
				else
				{
					// Conversion of the raw text is left to the definition. A null result, or one
					// with data type 0, is treated as unconvertible and dropped without a log
					// entry.
					TranscoderNativeParameterValue paramValue = paramDef.toParamValue(inputParameterValue);
					if (paramValue != null && paramValue.dataType != 0)
					{
						// Created lazily on the first kept value. Creating it up front would
						// change the return for an input with no usable entries from null to an
						// empty list.
						if (ffmpegParametersList == null)
							ffmpegParametersList = new ArrayList<TranscoderNativeParameterValue>();
						ffmpegParametersList.add(paramValue);
					}
				}
			}
		}

		// Null when no entry was kept; otherwise the converted values in input iteration order.
		return ffmpegParametersList;
	}

	/**
	 * Encode counterpart of the decode resolver. Each key goes through the engine-aware lookup, so
	 * the engine's own map is searched before any map named by a prefix in the key. Like the
	 * decode version, it returns null when no value is kept and throws NullPointerException on a
	 * null input map.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> inputParameters, int videoEncoderEngineIndex)
	{

		List<TranscoderNativeParameterValue> ffmpegParametersList = null;
		if (inputParameters.size() >= 0)
		{
			for (String inputParameterKey : inputParameters.keySet())
			{
				String inputParameterValue = inputParameters.get(inputParameterKey);
				// An engine index with no prefix mapping still resolves names, against the fixed
				// fallback prefix chosen in the lookup.
				TranscoderNativeParameterHolder paramDef = lookupVideoEncodeParameter(inputParameterKey, videoEncoderEngineIndex);
				if (paramDef == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.subSequence("", -78) + inputParameterKey + Base64.subSequence("", 18) + inputParameterKey);
				}
				else
				{
					// Values that fail to convert, or that come back with type 0, are skipped
					// without a warning, unlike unknown names, which are logged.
					TranscoderNativeParameterValue paramValue = paramDef.toParamValue(inputParameterValue);
					if (paramValue != null && paramValue.dataType != 0)
					{
						// Lazily created, as in the decode version, so the null-when-empty
						// contract holds here too.
						if (ffmpegParametersList == null)
							ffmpegParametersList = new ArrayList<TranscoderNativeParameterValue>();
						ffmpegParametersList.add(paramValue);
					}
				}
			}
		}

		// Callers must treat null as no applicable encode parameters rather than as an error.
		return ffmpegParametersList;
	}
}
