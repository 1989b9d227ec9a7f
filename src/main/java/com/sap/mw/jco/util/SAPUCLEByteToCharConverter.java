package com.sap.mw.jco.util;

/**
 * <p>Title: SAPUCLEByteToCharConverter</p>
 * <p>Description: Converts little-endian Unicode bytes to characters, combining
 * <p>				two bytes into one Java character.</p>
 */

public class SAPUCLEByteToCharConverter extends SAPUCBEByteToCharConverter
{
    protected SAPUCLEByteToCharConverter(String charEncoding)
    {
        super(charEncoding);
    }


    /**
     * Same ranges and result as the big-endian converter, with the two bytes of each char
     * swapped: low byte first. Surrogates are copied unchecked.
     */
    public int convert(byte[] in, int inBeginIndex, int inEndIndex, char[] out, int outBeginIndex, int outEndIndex)
    {
        int count = super.convert(in, inBeginIndex, inEndIndex, out, outBeginIndex, outEndIndex);

        for (int outIndex = outBeginIndex; outIndex < outBeginIndex + count; outIndex++)
        {
            out[outIndex] = Character.reverseBytes(out[outIndex]);
        }

        return count;
    }
}
