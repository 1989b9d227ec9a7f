package com.sap.mw.jco.util;

/**
 * <p>Title: SAPUCLEByteToCharConverter</p>
 * <p>Description: Converts little-endian Unicode bytes to characters, combining
 * <p>				two bytes into one Java character.</p>
 */

public class SAPUCLEByteToCharConverter extends BasicSAPConverter implements SAPByteToCharConverter
{
    protected SAPUCLEByteToCharConverter(String charEncoding)
    {
        super(charEncoding);
        // Type 3, distinct from the values 1 and 2 chosen in SAPNUCByteToCharConverter.initialize.
        codepageType = 3;
    }


    /**
     * Same range rules as the non-Unicode converter: inclusive ends, clamped to the arrays, and 0
     * for null or bad starts. Returns the number of chars written.
     */
    public int convert(byte[] in, int inBeginIndex, int inEndIndex, char[] out, int outBeginIndex, int outEndIndex)
    {
        if (in == null)
        {
            return 0;
        }

        if (inBeginIndex < 0)
        {
            return 0;
        }

        if (inBeginIndex >= in.length)
        {
            return 0;
        }

        if (inEndIndex >= in.length)
        {
            inEndIndex = in.length - 1;
        }

        if (inBeginIndex > inEndIndex)
        {
            return 0;
        }

        if (out == null)
        {
            return 0;
        }

        if (outBeginIndex < 0)
        {
            return 0;
        }

        if (outBeginIndex >= out.length)
        {
            return 0;
        }

        if (outEndIndex >= out.length)
        {
            outEndIndex = out.length - 1;
        }

        if (outBeginIndex > outEndIndex)
        {
            return 0;
        }

        int inIndex   = inBeginIndex;
        int outIndex  = outBeginIndex;

        // Each char needs a full byte pair, so an odd trailing byte in the range is left
        // unconverted.
        while (inIndex + 1 <= inEndIndex && outIndex <= outEndIndex)
        {
            // Low byte first; surrogates are copied unchecked.
            out[outIndex++] = (char)((in[inIndex] & 0xff) | ((in[inIndex + 1] & 0xff) << 8));
            inIndex += 2;
        }


        return (outIndex - outBeginIndex);
    }


    public char[] convert(byte[] in, int inBeginIndex, int inEndIndex)
    {
        if (in == null)
        {
            return new char[0];
        }

        if (inBeginIndex < 0)
        {
            return new char[0];
        }

        if (inBeginIndex >= in.length)
        {
            return new char[0];
        }

        if (inEndIndex >= in.length)
        {
            inEndIndex = in.length - 1;
        }

        if (inBeginIndex > inEndIndex)
        {
            return new char[0];
        }

        int  outLength = outLength(in, inBeginIndex, inEndIndex);
        char[] outChars = new char[outLength];

        convert(in, inBeginIndex, inEndIndex, outChars, 0, outLength - 1);

        return outChars;
    }


    public char[] convert(byte[] in)
    {
        if (in == null)
        {
            return new char[0];
        }

        int  outLength = outLength(in, 0, in.length - 1);
        char[] outChars = new char[outLength];

        convert(in, 0, in.length - 1, outChars, 0, outLength - 1);

        return outChars;
    }


    public int outLength(byte[] in, int inBeginIndex, int inEndIndex)
    {
        if (in == null)
        {
            return 0;
        }

        if (inBeginIndex < 0)
        {
            return 0;
        }

        if (inBeginIndex >= in.length)
        {
            return 0;
        }

        if (inEndIndex >= in.length)
        {
            inEndIndex = in.length - 1;
        }

        if (inBeginIndex > inEndIndex)
        {
            return 0;
        }

        // One char per full pair, with an odd byte dropped: 5 bytes give 2 chars.
        return (inEndIndex - inBeginIndex + 1) / 2;
    }


    public int outLength(byte[] in)
    {
        if (in == null)
        {
            return 0;
        }

        return outLength(in, 0, in.length - 1);
    }
}
