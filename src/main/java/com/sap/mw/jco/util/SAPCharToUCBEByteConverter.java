package com.sap.mw.jco.util;

/**
 * Converts characters to UTF16 in big-endian <CODE>byte[]</CODE>.
 * <P>
 * This class implements the <CODE>SAPCharToByteConverter</CODE> interface. The <CODE>SAPCharToByteConverter</CODE> interface provides the methods for the conversion of <CODE>char</CODE> arrays to <CODE>byte</CODE> arrays and the calculation of needed conversion lengths.
 * @see		com.sap.mw.jco.util.SAPCharToByteConverter
 * @see		com.sap.mw.jco.util.SAPCharToNUCByteConverter
 */
public class SAPCharToUCBEByteConverter extends BasicSAPConverter implements SAPCharToByteConverter {

	/**
	 * Creates a new <CODE>SAPCharToUCBEByteConverter</CODE> object for the given <CODE>charEncoding</CODE>.
	 * @param charEncoding The character encoding to convert characters to <CODE>byte[]</CODE> for.
	 */
	protected SAPCharToUCBEByteConverter(String charEncoding) {
		super(charEncoding);

		// Type 3 marks Unicode output, apart from the 1 and 2 set by the non-Unicode converter.
		codepageType = 3;
	}

	/**
	 * Converts the given characters in the <CODE>in</CODE> array to big endian unicode in <CODE>byte[]</CODE> in the <CODE>out</CODE> array.
	 */
	public int convert(char[] in, int inBegin, int inEnd, byte[] out, int outBegin, int outEnd) {
		// inEnd and outEnd are inclusive and clamped to the last index. A bad start or an empty
		// range returns 0.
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

		int i = inBegin;
		int j = outBegin;

		// Each char needs two free bytes. With one byte left the loop stops, and that byte is not
		// written.
		while (i <= inEnd && j <= outEnd - 1) {
			// High byte first, so 'A' (0x0041) becomes 0x00 0x41. Surrogates are written as two
			// separate code units, with no pairing check.
			out[j++] = (byte)(in[i] >>> 8);
			out[j++] = (byte)(in[i++] & 0xFF);
		}

		// Always even, and less than outLength when the output range is short.
		return j - outBegin;
	}

	/**
	 * Converts the given characters in the given array to big endian unicode in <CODE>byte[]</CODE>. Returns the <CODE>byte[]</CODE> representation of the specified <CODE>char</CODE> array, beginning at index <CODE>inBegin</CODE> and extending up to and including the <CODE>char</CODE> at index <CODE>inEnd</CODE>.
	 */
	public byte[] convert(char[] in, int inBegin, int inEnd) {
		if (in == null) return new byte[0];
		if (inBegin < 0) return new byte[0];
		if (inBegin >= in.length) return new byte[0];
		if (inEnd >= in.length) inEnd = in.length - 1;
		if (inBegin > inEnd) return new byte[0];

		byte[] result = new byte[outLength(in, inBegin, inEnd)];
		convert(in, inBegin, inEnd, result, 0, result.length - 1);
		return result;
	}

	/**
	 * Converts the given characters in the array to big endian unicode in <CODE>byte[]</CODE>. Returns the <CODE>byte[]</CODE> representation of the specified <CODE>char</CODE> array.
	 */
	public byte[] convert(char[] in) {
		if (in == null) return new byte[0];

		byte[] result = new byte[outLength(in, 0, in.length - 1)];
		convert(in, 0, in.length - 1, result, 0, result.length - 1);
		return result;
	}

	/**
	 * Calculates the length of the byte array required to store the converted characters in the given character array.
	 */
	public int outLength(char[] in, int inBegin, int inEnd) {
		if (in == null) return 0;
		if (inBegin < 0) return 0;
		if (inBegin >= in.length) return 0;
		if (inEnd >= in.length) inEnd = in.length - 1;
		if (inBegin > inEnd) return 0;

		// Two bytes per char whatever its value. For example, inBegin 2 and inEnd 4 give 3 chars
		// and 6 bytes.
		return ((inEnd - inBegin + 1) * 2);
	}

	/**
	 * Calculates the length of the byte array required to store the converted characters in the given character array.
	 */
	public int outLength(char[] in) {
		if (in == null) return 0;
		return outLength(in, 0, in.length - 1);
	}
}
