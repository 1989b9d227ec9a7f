package com.sap.mw.jco.util;

import java.math.BigDecimal;
import java.math.BigInteger;

//======================================================================
// com.sap.mw.jco.util.TypeConverter
//======================================================================
/**
 * Conversion helpers for the java.math types.
 */
public class TypeConverter
{

	/**
	 * Converts an instance of java.math.BigDecimal into a String representing its numeric value.
	 * @param bd the BigDecimal to be converted
	 * @return a String representing the numeric value of this BigDecimal
	 */
	public static String toString(BigDecimal bd)
	{
		// Produces plain digits without exponent notation and keeps trailing zeros; for example,
		// 100 with scale 2 gives "1.00". A null argument throws NullPointerException.
		if (bd.scale() < 0)
		{
			// Raising the scale never needs rounding, so this cannot throw. For example, unscaled
			// 12 with scale -3 becomes 12000 with scale 0.
			bd = bd.setScale(0); // normalizes a negative scale to zero, see BigDecimal.setScale
		}
		String str = null;
		BigInteger uValue = bd.unscaledValue();
		int scale = bd.scale();
		if (scale == 0) 
		{ 
			// Pure integers are a special case of BigDecimals.
			str = uValue.toString();
		} 
		else 
		{
			int sign = uValue.signum();
			// The sign is removed so that the digit count, and with it the insertion point, is not
			// shifted by a '-'.
			uValue = uValue.abs();
			str = uValue.toString();
			StringBuffer sbuf = null;
			// Worked examples with digits "12345": scale 2 gives insPt 3 and "123.45"; scale 5
			// gives insPt 0 and "0.12345"; scale 7 gives insPt -2 and "0.0012345".
			int insPt = str.length() - scale; // calculate insertion point
			if (insPt == 0) 
			{ 
				// Values in the range -1 < n < 1, for example, -0.12345.
				sbuf = new StringBuffer(str.length() + 3); // workspace
				sbuf.append(sign < 0 ? "-0." : "0.").append(str);
			} 
			else if (insPt <= 0)
			{
				// Number of leading zeroes to insert (example, -0.0012345).
				insPt = -insPt;
				sbuf = new StringBuffer(3 + insPt + str.length());
				sbuf.append(sign < 0 ? "-0." : "0.");
				for (int i = 0; i < insPt; i++)
				{
					sbuf.append('0');
				}
				sbuf.append(str);
			} 
			else  // Insertion point is somewhere in the middle of the string.
			{
				// Allocate necessary storage in StringBuffer to hold the fully
				// formatted string. Note that we needed to correct for a
				// negative number by adding 1 to insert point.
				sbuf = new StringBuffer(str.length() + 3);
				if (sign < 0)
				{
					sbuf.append('-');
					// The prepended '-' moves every digit one place right. For example, -12345
					// with scale 2 puts the point at index 4, giving "-123.45".
					insPt++;
				}
				sbuf.append(str);
				sbuf.insert(insPt, '.');
			}
			str = sbuf.toString();
		}
		return str;
	}
  
}
