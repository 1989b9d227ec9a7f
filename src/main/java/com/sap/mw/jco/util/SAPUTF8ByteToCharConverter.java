package com.sap.mw.jco.util;

/**
 * <p>Title: SAPUTF8ByteToCharConverter</p>
 * <p>Description: Converts UTF-8 bytes to characters. Sequences of one to four bytes
 * <p>				give one char, or a surrogate pair for code points from 0x10000.</p>
 * <p>A bad lead or continuation byte gives one '#' and the continuation bytes that follow it
 * are skipped. Five and six byte forms and code points from 0x110000 give '#'. A sequence cut
 * off by the end of the range is not converted. The converter keeps no state between calls.</p>
 */

public class SAPUTF8ByteToCharConverter extends BasicSAPConverter implements SAPByteToCharConverter
{
    protected SAPUTF8ByteToCharConverter(String charEncoding)
    {
        super(charEncoding);
        // Type 1 like the UTF-8 encoder SAPCharToUTF8ByteConverter.
        codepageType = 1;
    }


    /**
     * Decodes in[inIndex..inEndIndex] into out[outIndex..outEndIndex], all ends inclusive.
     * With a null out only counts, so that outLength and convert always agree.
     */
    private static int decode(byte[] in, int inIndex, int inEndIndex, char[] out, int outIndex, int outEndIndex)
    {
        int outBeginIndex = outIndex;

        while (inIndex <= inEndIndex && outIndex <= outEndIndex)
        {
            int lead = in[inIndex] & 0xff;
            if (lead < 0x80)
            {
                if (out != null)
                    out[outIndex] = (char)lead;
                outIndex++;
                inIndex++;
                continue;
            }

            int charlen;
            int charid;
            if (lead < 0xc0)      { charlen = 0; charid = 0; }           // continuation byte without lead
            else if (lead < 0xe0) { charlen = 2; charid = lead & 0x1f; }
            else if (lead < 0xf0) { charlen = 3; charid = lead & 0x0f; }
            else if (lead < 0xf8) { charlen = 4; charid = lead & 0x07; }
            else if (lead < 0xfc) { charlen = 5; charid = lead & 0x03; }
            else if (lead < 0xfe) { charlen = 6; charid = lead & 0x01; }
            else                  { charlen = 0; charid = 0; }           // 0xfe, 0xff

            if (charlen > 0)
            {
                int k = 1;
                while (k < charlen && inIndex + k <= inEndIndex && (in[inIndex + k] & 0xc0) == 0x80)
                {
                    charid = (charid << 6) | (in[inIndex + k] & 0x3f);
                    k++;
                }
                if (k == charlen)
                {
                    if (charid < 0x10000)
                    {
                        if (out != null)
                            out[outIndex] = (char)charid;
                        outIndex++;
                    }
                    else if (charid < 0x110000)
                    {
                        // A surrogate pair needs two free slots.
                        if (outIndex == outEndIndex)
                            break;
                        if (out != null)
                        {
                            charid -= 0x10000;
                            out[outIndex]     = (char)(((charid >> 10) & 0x3ff) | 0xd800);
                            out[outIndex + 1] = (char)((charid & 0x3ff) | 0xdc00);
                        }
                        outIndex += 2;
                    }
                    else
                    {
                        if (out != null)
                            out[outIndex] = '#';
                        outIndex++;
                    }
                    inIndex += charlen;
                    continue;
                }
                // All bytes up to the end of the range fit the sequence, which is cut off there.
                if (inIndex + k > inEndIndex)
                    break;
            }

            // An illegal sequence: this byte and all following continuation bytes give one '#'.
            if (out != null)
                out[outIndex] = '#';
            outIndex++;
            inIndex++;
            while (inIndex <= inEndIndex && (in[inIndex] & 0xc0) == 0x80)
                inIndex++;
        }

        return (outIndex - outBeginIndex);
    }


    /**
     * Same range rules as the other converters: inclusive ends, clamped to the arrays, and 0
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

        return decode(in, inBeginIndex, inEndIndex, out, outBeginIndex, outEndIndex);
    }


    public char[] convert(byte[] in, int inBeginIndex, int inEndIndex)
    {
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

        return convert(in, 0, in.length - 1);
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

        // Counts with the same loop that convert runs, so the two always agree.
        return decode(in, inBeginIndex, inEndIndex, null, 0, Integer.MAX_VALUE - 1);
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
