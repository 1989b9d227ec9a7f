/*
 * Converts Java chars into bytes of a non-Unicode codepage using lookup tables held in the array
 * fields, which the protected set*Array methods fill by element type and version. The constructor
 * strips an "SAP" prefix from the encoding, runs native initialization, and then calls initialize
 * to classify the codepage as ASCII-compatible (type 1) or not (type 2). The convert methods walk
 * the input and try, in order, a surrogate pair, a 0xf8fc pair or a 0xf8fd escape with two
 * alphanumerics, and otherwise look up the single char. outLength repeats the same branch
 * decisions to count bytes without writing, and the allocating convert overloads size their result
 * with it.
 */
package com.sap.mw.jco.util;

import com.sap.bc.proj.jstartup.JStartupNatives;
import com.sap.mw.jco.JCO;
import com.sap.mw.rfc.engine.Trc;

/**
 * Converts characters to non-Unicode codepage bytes using conversion tables supplied by native code.
 * <P>
 * This class implements the <CODE>SAPCharToByteConverter</CODE> interface. The <CODE>SAPCharToByteConverter</CODE> interface provides the methods for the conversion of <CODE>char</CODE> arrays to <CODE>byte</CODE> arrays and the calculation of needed conversion lengths.
 * @see		com.sap.mw.jco.util.SAPCharToByteConverter
 * @see		com.sap.mw.jco.util.SAPCharToUCBEByteConverter
 */
public class SAPCharToNUCByteConverter extends BasicSAPConverter implements SAPCharToByteConverter {

	// the types of converter-arrays
	private static final byte TYPE_UNKNOWN = 0x00;
	/**
	 * Element type codes passed to the setters; each code selects one field, and only one Java
	 * array type is accepted for it.
	 */
	private static final byte TYPE_CHARLENGTH1TOBYTEOFFSET_ARRAY = 0x01;
	private static final byte TYPE_CHARLENGTH1TOBYTE_ARRAY = 0x02;
	private static final byte TYPE_CHARLENGTH1TOBYTELENGTH3_ARRAY = 0x03;
	private static final byte TYPE_CHARLENGTH2TOBYTEOFFSET1_ARRAY = 0x04;
	private static final byte TYPE_CHARLENGTH2TOBYTEOFFSET2_ARRAY = 0x05;
	private static final byte TYPE_CHARLENGTH2TOBYTEOFFSET3_ARRAY = 0x06;
	private static final byte TYPE_CHARLENGTH2TOBYTE_ARRAY = 0x07;
	private static final byte TYPE_CHARLENGTH2TOBYTELENGTH3_ARRAY = 0x08;

	// the converter-arrays
	private char[] charLength1ToByteOffset = null;
	/**
	 * Single-char lookup: charLength1ToByteOffset is indexed by the char's high byte, and the base
	 * it returns is ORed with the low byte; that index times 3 addresses a 3-byte entry in
	 * charLength1ToByte holding a length followed by two data bytes. The OR gives distinct entries
	 * only if every base has its low eight bits clear.
	 */
	private byte[] charLength1ToByte = null;
	private byte[] charLength1ToByteLength3 = null;
	/**
	 * Two-char lookup in three levels: offset1 is indexed by the first char's high byte, ORed with
	 * its low byte to index offset2, ORed with the second char's high byte to index offset3, then
	 * ORed with its low byte and scaled by 3 to index charLength2ToByte.
	 */
	private char[] charLength2ToByteOffset1 = null;
	private int[] charLength2ToByteOffset2 = null;
	private int[] charLength2ToByteOffset3 = null;
	private byte[] charLength2ToByte = null;
	private byte[] charLength2ToByteLength3 = null;
	
  
    static {
        // Register native methods when running under JStartup
        if(System.getProperty("jstartup.mode") != null) {
	        // Failures are only traced, so class loading goes on even if native registration or
	        // setup fails.
	        try {
	            JStartupNatives.registerNatives(SAPCharToNUCByteConverter.class);
	            SAPCharToNUCByteConverter.nativeInitializer();
	        }
			catch (Exception ex) {
				Trc.criticalTrace("Class initialization failed for " + SAPCharToNUCByteConverter.class.getName(), ex); 
			}
			catch (Error er) {
				Trc.criticalTrace("Class initialization failed for " + SAPCharToNUCByteConverter.class.getName(), er); 
			}
        }
    }
     
    /**
     * Implemented natively; called only from the static block, and only when the jstartup.mode
     * property is set.
     */
    protected static native int nativeInitializer();

	/**
	 * Creates a new <CODE>SAPCharToNUCByteConverter</CODE> object for the given <CODE>charEncoding</CODE>.
	 * @param charEncoding The character encoding to convert characters to <CODE>byte[]</CODE> for.
	 */
	protected SAPCharToNUCByteConverter(String charEncoding) {
		super(charEncoding);

		// For example "SAP1100" is passed on to native code as "1100"; an encoding without the
		// prefix is used unchanged.
		if (charEncoding.startsWith("SAP"))
			charEncoding = charEncoding.substring(3);

		// Any nonzero native result is treated as failure and ends construction with error code
		// 134.
		if (nativeInitialize(charEncoding) != 0)
			throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPCharToByteConverter for codepage " + charEncoding + ".");

		// initialize reads the single-char tables, so it must run after native initialization; if
		// either table is still null, codepageType is left unchanged.
		initialize();
	}

	protected native int nativeInitialize(String codepage);

	protected void initialize() {
        /**
         * check if the printable ASCII characters map to themselves (type 1), otherwise type 2
         */
		if (charLength1ToByteOffset != null && charLength1ToByte != null) {
			// Printable ASCII chars have high byte 0, so their block base is always
			// charLength1ToByteOffset[0]; for 'A' the entry index is (base | 0x41) * 3, and it
			// must hold length 1 followed by byte 0x41.
			int offset1 = charLength1ToByteOffset[0];
			int i;
			for (i = 0x20; i < 0x7f; i++) {
				if (charLength1ToByte[(offset1 | i) * 3] != 0x01
					|| charLength1ToByte[(offset1 | i) * 3 + 1] != i)
					break;
			}

			// i reaches 0x7f only if no char from 0x20 to 0x7e broke the loop, that is, all of
			// them map to themselves.
			if (i == 0x7f)
				codepageType = 1;
			else
				codepageType = 2;
		}
	}

	protected void setByteArray(byte elementType, String version, byte[] byteArray) {
		// Only the four byte tables are stored here, and only for version "1.0"; the offset types
		// are rejected as wrong-typed, and TYPE_UNKNOWN or any other code matches no case and is
		// ignored.
		switch (elementType) {
			case TYPE_CHARLENGTH1TOBYTE_ARRAY:
				if (!"1.0".equals(version)) {
					throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPCharToByteConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");
				}
				charLength1ToByte = byteArray;
				break;
			case TYPE_CHARLENGTH1TOBYTELENGTH3_ARRAY:
				if (!"1.0".equals(version)) {
					throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPCharToByteConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");
				}
				charLength1ToByteLength3 = byteArray;
				break;
			case TYPE_CHARLENGTH2TOBYTE_ARRAY:
				if (!"1.0".equals(version)) {
					throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPCharToByteConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");
				}
				charLength2ToByte = byteArray;
				break;
			case TYPE_CHARLENGTH2TOBYTELENGTH3_ARRAY:
				if (!"1.0".equals(version)) {
					throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPCharToByteConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");
				}
				charLength2ToByteLength3 = byteArray;
				break;
			// These offset tables are held as char or int arrays, so receiving them as bytes fails
			// with the same error.
			case TYPE_CHARLENGTH1TOBYTEOFFSET_ARRAY:
			case TYPE_CHARLENGTH2TOBYTEOFFSET1_ARRAY:
			case TYPE_CHARLENGTH2TOBYTEOFFSET2_ARRAY:
			case TYPE_CHARLENGTH2TOBYTEOFFSET3_ARRAY:
				throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPCharToByteConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");
		}
	}

	/**
	 * Only the first-level offset tables are char arrays; every other known type is rejected, and
	 * unknown codes are ignored.
	 */
	protected void setCharArray(byte elementType, String version, char[] charArray) {
		switch (elementType) {
			case TYPE_CHARLENGTH1TOBYTEOFFSET_ARRAY:
				if (!"1.0".equals(version)) {
					throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPCharToByteConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");
				}
				charLength1ToByteOffset = charArray;
				break;
			case TYPE_CHARLENGTH2TOBYTEOFFSET1_ARRAY:
				if (!"1.0".equals(version)) {
					throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPCharToByteConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");
				}
				charLength2ToByteOffset1 = charArray;
				break;
			case TYPE_CHARLENGTH1TOBYTE_ARRAY:
			case TYPE_CHARLENGTH1TOBYTELENGTH3_ARRAY:
			case TYPE_CHARLENGTH2TOBYTEOFFSET2_ARRAY:
			case TYPE_CHARLENGTH2TOBYTEOFFSET3_ARRAY:
			case TYPE_CHARLENGTH2TOBYTE_ARRAY:
			case TYPE_CHARLENGTH2TOBYTELENGTH3_ARRAY:
				throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPCharToByteConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");
		}
	}

	/**
	 * The second- and third-level two-char offsets are int tables; the other known types are
	 * rejected.
	 */
	protected void setIntArray(byte elementType, String version, int[] intArray) {
		switch (elementType) {
			case TYPE_CHARLENGTH2TOBYTEOFFSET2_ARRAY:
				if (!"1.0".equals(version)) {
					throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPCharToByteConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");
				}
				charLength2ToByteOffset2 = intArray;
				break;
			case TYPE_CHARLENGTH2TOBYTEOFFSET3_ARRAY:
				if (!"1.0".equals(version)) {
					throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPCharToByteConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");
				}
				charLength2ToByteOffset3 = intArray;
				break;
			case TYPE_CHARLENGTH1TOBYTEOFFSET_ARRAY:
			case TYPE_CHARLENGTH1TOBYTE_ARRAY:
			case TYPE_CHARLENGTH1TOBYTELENGTH3_ARRAY:
			case TYPE_CHARLENGTH2TOBYTEOFFSET1_ARRAY:
			case TYPE_CHARLENGTH2TOBYTE_ARRAY:
			case TYPE_CHARLENGTH2TOBYTELENGTH3_ARRAY:
				throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPCharToByteConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");
		}
	}

	/**
	 * No table is held as long, so every known type is rejected here; only unknown codes pass
	 * silently.
	 */
	protected void setLongArray(byte elementType, String version, long[] longArray) {
		switch (elementType) {
			case TYPE_CHARLENGTH1TOBYTEOFFSET_ARRAY:
			case TYPE_CHARLENGTH1TOBYTE_ARRAY:
			case TYPE_CHARLENGTH1TOBYTELENGTH3_ARRAY:
			case TYPE_CHARLENGTH2TOBYTEOFFSET1_ARRAY:
			case TYPE_CHARLENGTH2TOBYTEOFFSET2_ARRAY:
			case TYPE_CHARLENGTH2TOBYTEOFFSET3_ARRAY:
			case TYPE_CHARLENGTH2TOBYTE_ARRAY:
			case TYPE_CHARLENGTH2TOBYTELENGTH3_ARRAY:
				throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPCharToByteConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");
		}
	}

	/**
	 * No table is held as short, so every known type is rejected here.
	 */
	protected void setShortArray(byte elementType, String version, short[] shortArray) {
		switch (elementType) {
			case TYPE_CHARLENGTH1TOBYTEOFFSET_ARRAY:
			case TYPE_CHARLENGTH1TOBYTE_ARRAY:
			case TYPE_CHARLENGTH1TOBYTELENGTH3_ARRAY:
			case TYPE_CHARLENGTH2TOBYTEOFFSET1_ARRAY:
			case TYPE_CHARLENGTH2TOBYTEOFFSET2_ARRAY:
			case TYPE_CHARLENGTH2TOBYTEOFFSET3_ARRAY:
			case TYPE_CHARLENGTH2TOBYTE_ARRAY:
			case TYPE_CHARLENGTH2TOBYTELENGTH3_ARRAY:
				throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPCharToByteConverter for codepage " + charEncoding + ". SAP Java Connector runtime archive version " + version + " is required.");
		}
	}

	/**
	 * Converts the given characters in the <CODE>in</CODE> array to codepage bytes in the <CODE>out</CODE> array.
	 */
	public int convert(char[] in, int inBegin, int inEnd, byte[] out, int outBegin, int outEnd) {
		// inEnd and outEnd are inclusive indexes and are clamped to the last element; invalid
		// begins or empty ranges return 0 instead of throwing.
		if (in == null) return 0;
		if (inBegin < 0) return 0;
		if (inBegin >= in.length) return 0;
		if (inEnd >= in.length) inEnd = in.length - 1;
		if (inBegin > inEnd) return 0;
		if (out == null) return 0;
		if (outBegin < 0) return 0;
		if (outBegin >= out.length) return 0;
		if (outEnd >= out.length) outEnd = out.length - 1;
		if (outBegin > outEnd) return 0;

		int tabIndex1 = 0;
		int tabIndex2 = 0;
		int i = inBegin;
		int j = outBegin;

		int byteLength = 0;

		// Stops when input is used up or output is full; only the byte count is returned, so a
		// caller cannot tell from the result how many chars were consumed.
		while (i <= inEnd && j <= outEnd) {

			// A high surrogate counts as a pair only with a following low surrogate inside the
			// range; an unpaired one falls through to the single-char lookup below.
			if (in[i] >= 0xd800 && in[i] <= 0xdbff) {
				if (i < inEnd && in[i + 1] >= 0xdc00 && in[i + 1] <= 0xdfff) {
					tabIndex1 = ((charLength2ToByteOffset3[charLength2ToByteOffset2[charLength2ToByteOffset1[in[i] >> 8] | (in[i] & 0xff)] | (in[i + 1] >> 8)]) | (in[i + 1] & 0xff)) * 3;
					byteLength = charLength2ToByte[tabIndex1];
					// A multi-byte result is never split: with j = 9, outEnd = 10 and byteLength
					// 3, 11 > 10 stops the loop before writing. For length 0 or other values the
					// check is j - 1 > outEnd, which never stops the loop, and one replacement
					// byte follows.
					if (j + byteLength - 1 > outEnd) break;
					if (byteLength == 1) {
						out[j++] = charLength2ToByte[++tabIndex1];
						i += 2;
						continue;
					} else if (byteLength == 2) {
						out[j++] = charLength2ToByte[++tabIndex1];
						out[j++] = charLength2ToByte[++tabIndex1];
						i += 2;
						continue;
					} else if (byteLength == 3) {
						// For length 3 the entry's two data bytes form a big-endian index into
						// charLength2ToByteLength3, scaled by 3; data bytes 0x01 and 0x02 give
						// 0x0102 * 3 = 774.
						tabIndex2 = ((((charLength2ToByte[tabIndex1 + 1] & 0xff) << 8) | (charLength2ToByte[tabIndex1 + 2] & 0xff)) * 3);
						out[j++] = charLength2ToByteLength3[tabIndex2++];
						out[j++] = charLength2ToByteLength3[tabIndex2++];
						out[j++] = charLength2ToByteLength3[tabIndex2];
						i += 2;
						continue;
					} else {
						// not convertible: write the replacement character '#' of the codepage
						if (codepageType == 2) {
							// Type 2 codepages write 0x7b as replacement and all others 0x23; a
							// whole surrogate pair yields one byte, matching the single byte
							// outLength counts.
							out[j++] = 0x7b;
						} else {
							out[j++] = 0x23;
						}
						i += 2;
						continue;
					}
				}
			} else if (in[i] == 0xf8fc) {
				// 0xf8fc is looked up together with the next char in the two-char table; if that
				// gives no usable mapping, the code falls through and 0xf8fc is converted alone,
				// with the next char handled in the next iteration.
				if (i < inEnd) {
					tabIndex1 = ((charLength2ToByteOffset3[charLength2ToByteOffset2[charLength2ToByteOffset1[in[i] >> 8] | (in[i] & 0xff)] | (in[i + 1] >> 8)]) | (in[i + 1] & 0xff)) * 3;
					byteLength = charLength2ToByte[tabIndex1];
					if (j + byteLength - 1 > outEnd) break;
					if (byteLength == 1) {
						// a mapping to '#' means not convertible; the single character is converted instead
						if (charLength2ToByte[++tabIndex1] != 0x23) {
							out[j++] = charLength2ToByte[tabIndex1];
							i += 2;
							continue;
						}
					} else if (byteLength == 2) {
						out[j++] = charLength2ToByte[++tabIndex1];
						out[j++] = charLength2ToByte[++tabIndex1];
						i += 2;
						continue;
					} else if (byteLength == 3) {
						tabIndex2 = ((((charLength2ToByte[tabIndex1 + 1] & 0xff) << 8) | (charLength2ToByte[tabIndex1 + 2] & 0xff)) * 3);
						out[j++] = charLength2ToByteLength3[tabIndex2++];
						out[j++] = charLength2ToByteLength3[tabIndex2++];
						out[j++] = charLength2ToByteLength3[tabIndex2];
						i += 2;
						continue;
					}
				}
			} else if (in[i] == 0xf8fd) {
				// 0xf8fd followed by two chars from 0-9, A-Z or a-z becomes a 4-byte escape: 0x1b,
				// a marker byte, then the two chars.
				if (i + 2 <= inEnd) {
					char icon1 = in[i + 1];
					char icon2 = in[i + 2];
					if (((icon1 >= 0x30 && icon1 <= 0x39) || (icon1 >= 0x41 && icon1 <= 0x5a) || (icon1 >= 0x61 && icon1 <= 0x7a)) &&
						((icon2 >= 0x30 && icon2 <= 0x39) || (icon2 >= 0x41 && icon2 <= 0x5a) || (icon2 >= 0x61 && icon2 <= 0x7a))) {
						// The four bytes occupy j to j + 3, so with j = 7 and outEnd = 9 the
						// escape does not fit and conversion stops.
						if (j + 3 > outEnd)
							break;
						else if (codepageType == 1) {
							// ASCII compatible codepage: icon code bytes are written unchanged
							out[j++] = 0x1b;
							out[j++] = 0x2c;
							out[j++] = (byte)icon1;
							out[j++] = (byte)icon2;
							i += 3;
							continue;
						} else if (codepageType == 2) {
							// other codepage: icon code characters are converted by the table
							out[j++] = 0x1b;
							out[j++] = 0x6b;
							// The icon chars are below 0x100, so the block base at index 0
							// applies, and the first data byte of each entry is written.
							out[j++] = charLength1ToByte[(charLength1ToByteOffset[0] | icon1) * 3 + 1];
							out[j++] = charLength1ToByte[(charLength1ToByteOffset[0] | icon2) * 3 + 1];
							i += 3;
							continue;
						}
					}
				}
			}

			// Every char not consumed above, including unpaired surrogates and unmatched 0xf8fc or
			// 0xf8fd, is converted through the single-char table.
			tabIndex1 = (charLength1ToByteOffset[in[i] >> 8] | (in[i] & 0xff)) * 3;
			byteLength = charLength1ToByte[tabIndex1];
			// Same fit rule as for pairs: a length of 1 to 3 must end at or before outEnd,
			// otherwise nothing is written for this char.
			if (j + byteLength - 1 > outEnd) break;
			if (byteLength == 1) {
				out[j++] = charLength1ToByte[++tabIndex1];
			} else if (byteLength == 2) {
				out[j++] = charLength1ToByte[++tabIndex1];
				out[j++] = charLength1ToByte[++tabIndex1];
			} else if (byteLength == 3) {
				tabIndex2 = ((((charLength1ToByte[tabIndex1 + 1] & 0xff) << 8) | (charLength1ToByte[tabIndex1 + 2] & 0xff)) * 3);
				out[j++] = charLength1ToByteLength3[tabIndex2++];
				out[j++] = charLength1ToByteLength3[tabIndex2++];
				out[j++] = charLength1ToByteLength3[tabIndex2];
			} else {
				// Lengths other than 1 to 3 mean no mapping, and one replacement byte is written,
				// as in the pair case.
				if (codepageType == 2) {
					out[j++] = 0x7b;
				} else {
					out[j++] = 0x23;
				}
			}
			++i;
		}

		// The number of bytes written, counted from outBegin.
		return j - outBegin;
	}

	/**
	 * Converts the given characters in the given array to codepage bytes. Returns the <CODE>byte[]</CODE> representation of the specified <CODE>char</CODE> array, beginning at index <CODE>inBegin</CODE> and extending up to and including the <CODE>char</CODE> at index <CODE>inEnd</CODE>.
	 */
	public byte[] convert(char[] in, int inBegin, int inEnd) {
		if (in == null) return new byte[0];
		if (inBegin < 0) return new byte[0];
		if (inBegin >= in.length) return new byte[0];
		if (inEnd >= in.length) inEnd = in.length - 1;
		if (inBegin > inEnd) return new byte[0];

		// outLength follows the same branches as convert, so a buffer of exactly that size takes
		// the whole range without truncation.
		byte[] result = new byte[outLength(in, inBegin, inEnd)];
		convert(in, inBegin, inEnd, result, 0, result.length - 1);
		return result;
	}

	/**
	 * Converts the given characters in the array to codepage bytes. Returns the <CODE>byte[]</CODE> representation of the specified <CODE>char</CODE> array.
	 */
	public byte[] convert(char[] in) {
		if (in == null) return new byte[0];

		// For an empty array in.length - 1 is -1, outLength returns 0, and a zero-length array is
		// returned.
		byte[] result = new byte[outLength(in, 0, in.length - 1)];
		convert(in, 0, in.length - 1, result, 0, result.length - 1);
		return result;
	}

	/**
	 * Calculates the length of the byte array required to store the converted characters in the given character array. For surrogate pairs the number of needed bytes is calculated.
	 */
	public int outLength(char[] in, int inBegin, int inEnd) {
		// Same range rules as convert, without output bounds; each branch counts exactly what
		// convert writes for the same input.
		if (in == null) return 0;
		if (inBegin < 0) return 0;
		if (inBegin >= in.length) return 0;
		if (inEnd >= in.length) inEnd = in.length - 1;
		if (inBegin > inEnd) return 0;

		int tabIndex1 = 0;
		int byteLength = 0;
		int length = 0;

		int i = inBegin;
		while (i <= inEnd) {
			if (in[i] >= 0xd800 && in[i] <= 0xdbff) {
				if (i < inEnd && in[i + 1] >= 0xdc00 && in[i + 1] <= 0xdfff) {
					tabIndex1 = ((charLength2ToByteOffset3[charLength2ToByteOffset2[charLength2ToByteOffset1[in[i] >> 8] | (in[i] & 0xff)] | (in[i + 1] >> 8)]) | (in[i + 1] & 0xff)) * 3;
					byteLength = charLength2ToByte[tabIndex1];
					// A length outside 1 to 3 counts as one replacement byte, the same as convert.
					if (byteLength > 0 && byteLength < 4) {
						length += byteLength;
					} else {
						++length;
					}
					i += 2;
					continue;
				}
			} else if (in[i] == 0xf8fc) {
				if (i < inEnd) {
					tabIndex1 = ((charLength2ToByteOffset3[charLength2ToByteOffset2[charLength2ToByteOffset1[in[i] >> 8] | (in[i] & 0xff)] | (in[i + 1] >> 8)]) | (in[i + 1] & 0xff)) * 3;
					byteLength = charLength2ToByte[tabIndex1];
					// Mirrors convert: a single-byte mapping to 0x23 counts as unconvertible, so
					// 0xf8fc falls through and is counted alone by the single-char lookup.
					if (byteLength == 1 && charLength2ToByte[tabIndex1 + 1] != 0x23) {
						++length;
						i += 2;
						continue;
					} else if (byteLength > 1 && byteLength < 4) {
						length += byteLength;
						i += 2;
						continue;
					}
				}
			} else if (in[i] == 0xf8fd) {
				if (i + 2 <= inEnd) {
					char icon1 = in[i + 1];
					char icon2 = in[i + 2];
					if (((icon1 >= 0x30 && icon1 <= 0x39) || (icon1 >= 0x41 && icon1 <= 0x5a) || (icon1 >= 0x61 && icon1 <= 0x7a)) &&
						((icon2 >= 0x30 && icon2 <= 0x39) || (icon2 >= 0x41 && icon2 <= 0x5a) || (icon2 >= 0x61 && icon2 <= 0x7a))) {
						// The escape always takes 4 bytes: 0x1b, the marker, and the two icon
						// chars.
						length += 4;
						i += 3;
						continue;
					}
				}
			}

			tabIndex1 = (charLength1ToByteOffset[in[i] >> 8] | (in[i] & 0xff)) * 3;
			byteLength = charLength1ToByte[tabIndex1];
			// Counts the single-char result: its length if 1 to 3, otherwise one replacement byte.
			if (byteLength > 0 && byteLength < 4) {
				length += byteLength;
			} else {
				++length;
			}
			++i;
		}

		return length;
	}

	/**
	 * Calculates the length of the byte array required to store the converted characters in the given character array.
	 */
	public int outLength(char[] in) {
		if (in == null) return 0;
		// Covers the whole array; an empty array gives 0 because inBegin 0 is not below length 0.
		return outLength(in, 0, in.length - 1);
	}
}
