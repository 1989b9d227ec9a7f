/*
 * Decodes the bytes of a non-Unicode codepage into Java characters using lookup tables stored
 * through the set...Array methods, which accept a table only when it is tagged with runtime
 * archive version "1.0". The constructor strips a leading "SAP" from the codepage name and calls
 * nativeInitialize. If that succeeds, it calls initialize(), which classifies the single-byte
 * table as ASCII-compatible or not, and that class later decides which escape form counts as an
 * icon. convert walks the input, finds each sequence's length through byteLengthOffset and
 * byteLength, and decodes 1-, 2- or 3-byte sequences or a 4-byte icon escape, stepping down to a
 * shorter length when a lookup fails. outLength repeats the same walk without writing, so the
 * allocating convert overloads can size their result exactly, and the two walks must stay in step.
 */
package com.sap.mw.jco.util;

import com.sap.bc.proj.jstartup.JStartupNatives;
import com.sap.mw.jco.JCO;
import com.sap.mw.rfc.engine.Trc;

/**
 * <p>Title: SAPNUCByteToCharConverter</p>
 * <p>Description: Converts the bytes of a non-Unicode SAP codepage to characters,
 * <p>				using conversion tables that are handed in during the native
 * <p>				initialization of the codepage.</p>
 */

public class SAPNUCByteToCharConverter extends BasicSAPConverter implements SAPByteToCharConverter
{
    /**
     * Category codes passed to the set...Array methods; 0 and any code not listed below reach the
     * default branch of every setter and are silently ignored.
     */
    private static final byte TYPE_UNKNOWN = 0;

    /**
     * Two-level length lookup: byteLengthOffset maps the first byte to a base, the second byte is
     * OR'ed into that base, and the result indexes byteLength to give the sequence length.
     */
    private static final byte TYPE_BYTELENGTHOFFSET_ARRAY         = 1;
    private static final byte TYPE_BYTELENGTH_ARRAY               = 2;

    /**
     * Direct mapping indexed by the unsigned value of a single byte.
     */
    private static final byte TYPE_BYTELENGTH1TOCHARLENGTH1_ARRAY = 3;

    /**
     * Two-byte lookup: the first byte picks a base from the offset table, the second byte is OR'ed
     * in, and the result is doubled to address a pair of chars in the target table.
     */
    private static final byte TYPE_BYTELENGTH2TOCHAROFFSET_ARRAY  = 4;
    private static final byte TYPE_BYTELENGTH2TOCHAR_ARRAY        = 5;

    /**
     * Three-byte lookup over three levels: first byte through OFFSET1, that value OR'ed with the
     * second byte through OFFSET2, then OR'ed with the third byte and doubled to address a char
     * pair.
     */
    private static final byte TYPE_BYTELENGTH3TOCHAROFFSET1_ARRAY = 6;
    private static final byte TYPE_BYTELENGTH3TOCHAROFFSET2_ARRAY = 7;
    private static final byte TYPE_BYTELENGTH3TOCHAR_ARRAY        = 8;

    /**
     * All tables stay null until a setter stores them; convert and outLength read byteLengthOffset
     * and byteLength whenever the range holds two or more bytes, so those two must be present
     * before such input is decoded.
     */
    private char[] byteLengthOffset = null;
    private byte[] byteLength       = null;

    /**
     * Besides single-byte decoding, initialize() reads this table to choose codepageType, and it
     * maps the icon bytes when codepageType is 2.
     */
    private char[] byteLength1ToCharLength1 = null;

    private char[] byteLength2ToCharOffset = null;
    private char[] byteLength2ToChar       = null;

    private char[] byteLength3ToCharOffset1 = null;
    /**
     * Second level of the three-byte lookup and the only table that setIntArray accepts.
     */
    private int[]  byteLength3ToCharOffset2 = null;
    private char[] byteLength3ToChar        = null;


    /**
     * Runs only when the jstartup.mode system property is set; any Exception or Error from
     * registering the natives or from nativeInitializer is traced and not rethrown, so class
     * initialization still completes.
     */
    static
    {
        // Register the native methods when running under JStartup.
        if (System.getProperty("jstartup.mode") != null)
        {
            try
            {
                JStartupNatives.registerNatives(SAPNUCByteToCharConverter.class);
                nativeInitializer();
            }
            catch (Exception e)
            {
                Trc.criticalTrace("Class initialization failed for " + SAPNUCByteToCharConverter.class.getName(), e);
            }
            catch (Error e)
            {
                Trc.criticalTrace("Class initialization failed for " + SAPNUCByteToCharConverter.class.getName(), e);
            }
        }
    }


    protected static native int nativeInitializer();


    /**
     * The superclass receives the full name, but nativeInitialize receives it without the "SAP"
     * prefix, e.g. "SAP1100" becomes "1100". A nonzero native result throws JCO.Exception with
     * code 134; initialize() runs only on success, so codepageType is derived from the tables
     * stored by then.
     */
    protected SAPNUCByteToCharConverter(String charEncoding)
    {
        super(charEncoding);

        if (charEncoding.startsWith("SAP"))
        {
            charEncoding = charEncoding.substring(3);
        }

        if (nativeInitialize(charEncoding) != 0)
        {
            throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding + ".");
        }

        initialize();
    }


    protected native int nativeInitialize(String charEncoding);


    /**
     * Tests whether every byte from 0x20 to 0x7E maps to the char with the same value. If 0x41
     * maps to 'A' and so on through 0x7E, the loop ends with i == 0x7f and codepageType becomes 1;
     * the first mismatch breaks early and gives 2. Without a single-byte table, codepageType keeps
     * the value the superclass gave it.
     */
    protected void initialize()
    {
        if (byteLength1ToCharLength1 != null)
        {
            int i = 0x20;
            while (i < 0x7f)
            {
                if (byteLength1ToCharLength1[i] != i)
                    break;
                i++;
            }

            // 1: printable ASCII range maps to itself, 2: any other single byte codepage
            if (i == 0x7f)
                codepageType = 1;
            else
                codepageType = 2;
        }
    }


    /**
     * Stores a byte table only for the byte-length category and only under version "1.0"; another
     * version, or a known category that is not a byte table, throws JCO.Exception 134.
     */
    protected void setByteArray(byte arrayCategory, String runtimeArchiveVersion, byte[] array)
    {
        switch (arrayCategory)
        {
            case TYPE_BYTELENGTHOFFSET_ARRAY:
            case TYPE_BYTELENGTH1TOCHARLENGTH1_ARRAY:
            case TYPE_BYTELENGTH2TOCHAROFFSET_ARRAY:
            case TYPE_BYTELENGTH2TOCHAR_ARRAY:
            case TYPE_BYTELENGTH3TOCHAROFFSET1_ARRAY:
            case TYPE_BYTELENGTH3TOCHAROFFSET2_ARRAY:
            case TYPE_BYTELENGTH3TOCHAR_ARRAY:
                throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding
                                                                    + ". SAP Java Connector runtime archive version " + runtimeArchiveVersion + " is required.");

            case TYPE_BYTELENGTH_ARRAY:
                if ("1.0".equals(runtimeArchiveVersion))
                    byteLength = array;
                else
                    throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding
                                                                    + ". SAP Java Connector runtime archive version " + runtimeArchiveVersion + " is required.");
                break;

            default:
                break;
        }
    }


    /**
     * Accepts six of the eight categories as char tables, each under the same "1.0" rule; the
     * byte-length table and the OFFSET2 table are rejected here because they are stored only
     * through setByteArray and setIntArray.
     */
    protected void setCharArray(byte arrayCategory, String runtimeArchiveVersion, char[] array)
    {
        switch (arrayCategory)
        {
            case TYPE_BYTELENGTH1TOCHARLENGTH1_ARRAY:
                if ("1.0".equals(runtimeArchiveVersion))
                    byteLength1ToCharLength1 = array;
                else
                    throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding
                                                                    + ". SAP Java Connector runtime archive version " + runtimeArchiveVersion + " is required.");
                break;

            case TYPE_BYTELENGTH2TOCHAROFFSET_ARRAY:
                if ("1.0".equals(runtimeArchiveVersion))
                    byteLength2ToCharOffset = array;
                else
                    throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding
                                                                    + ". SAP Java Connector runtime archive version " + runtimeArchiveVersion + " is required.");
                break;

            case TYPE_BYTELENGTH2TOCHAR_ARRAY:
                if ("1.0".equals(runtimeArchiveVersion))
                    byteLength2ToChar = array;
                else
                    throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding
                                                                    + ". SAP Java Connector runtime archive version " + runtimeArchiveVersion + " is required.");
                break;

            case TYPE_BYTELENGTH3TOCHAROFFSET1_ARRAY:
                if ("1.0".equals(runtimeArchiveVersion))
                    byteLength3ToCharOffset1 = array;
                else
                    throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding
                                                                    + ". SAP Java Connector runtime archive version " + runtimeArchiveVersion + " is required.");
                break;

            case TYPE_BYTELENGTH3TOCHAR_ARRAY:
                if ("1.0".equals(runtimeArchiveVersion))
                    byteLength3ToChar = array;
                else
                    throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding
                                                                    + ". SAP Java Connector runtime archive version " + runtimeArchiveVersion + " is required.");
                break;

            case TYPE_BYTELENGTHOFFSET_ARRAY:
                if ("1.0".equals(runtimeArchiveVersion))
                    byteLengthOffset = array;
                else
                    throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding
                                                                    + ". SAP Java Connector runtime archive version " + runtimeArchiveVersion + " is required.");
                break;

            case TYPE_BYTELENGTH_ARRAY:
            case TYPE_BYTELENGTH3TOCHAROFFSET2_ARRAY:
                throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding
                                                                    + ". SAP Java Connector runtime archive version " + runtimeArchiveVersion + " is required.");

            default:
                break;
        }

    }


    /**
     * Only the second-level three-byte offset table is stored from an int array; every other known
     * category throws.
     */
    protected void setIntArray(byte arrayCategory, String runtimeArchiveVersion, int[] array)
    {
        switch (arrayCategory)
        {
            case TYPE_BYTELENGTHOFFSET_ARRAY:
            case TYPE_BYTELENGTH_ARRAY:
            case TYPE_BYTELENGTH1TOCHARLENGTH1_ARRAY:
            case TYPE_BYTELENGTH2TOCHAROFFSET_ARRAY:
            case TYPE_BYTELENGTH2TOCHAR_ARRAY:
            case TYPE_BYTELENGTH3TOCHAROFFSET1_ARRAY:
            case TYPE_BYTELENGTH3TOCHAR_ARRAY:
                throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding
                                                                    + ". SAP Java Connector runtime archive version " + runtimeArchiveVersion + " is required.");

            case TYPE_BYTELENGTH3TOCHAROFFSET2_ARRAY:
                if ("1.0".equals(runtimeArchiveVersion))
                    byteLength3ToCharOffset2 = array;
                else
                    throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding
                                                                    + ". SAP Java Connector runtime archive version " + runtimeArchiveVersion + " is required.");
                break;

            default:
                break;
        }
    }


    /**
     * No category is stored as a long array, so every known category throws and unknown ones are
     * ignored.
     */
    protected void setLongArray(byte arrayCategory, String runtimeArchiveVersion, long[] array)
    {
        switch (arrayCategory)
        {
            case TYPE_BYTELENGTHOFFSET_ARRAY:
            case TYPE_BYTELENGTH_ARRAY:
            case TYPE_BYTELENGTH1TOCHARLENGTH1_ARRAY:
            case TYPE_BYTELENGTH2TOCHAROFFSET_ARRAY:
            case TYPE_BYTELENGTH2TOCHAR_ARRAY:
            case TYPE_BYTELENGTH3TOCHAROFFSET1_ARRAY:
            case TYPE_BYTELENGTH3TOCHAROFFSET2_ARRAY:
            case TYPE_BYTELENGTH3TOCHAR_ARRAY:
                throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding
                                                                    + ". SAP Java Connector runtime archive version " + runtimeArchiveVersion + " is required.");

            default:
                break;
        }
    }


    /**
     * As with setLongArray, no category is stored as a short array.
     */
    protected void setShortArray(byte arrayCategory, String runtimeArchiveVersion, short[] array)
    {
        switch (arrayCategory)
        {
            case TYPE_BYTELENGTHOFFSET_ARRAY:
            case TYPE_BYTELENGTH_ARRAY:
            case TYPE_BYTELENGTH1TOCHARLENGTH1_ARRAY:
            case TYPE_BYTELENGTH2TOCHAROFFSET_ARRAY:
            case TYPE_BYTELENGTH2TOCHAR_ARRAY:
            case TYPE_BYTELENGTH3TOCHAROFFSET1_ARRAY:
            case TYPE_BYTELENGTH3TOCHAROFFSET2_ARRAY:
            case TYPE_BYTELENGTH3TOCHAR_ARRAY:
                throw new JCO.Exception(134, "JCO_ERROR_INITIALIZATION", "Could not initialize SAPByteToCharConverter for codepage " + charEncoding
                                                                    + ". SAP Java Connector runtime archive version " + runtimeArchiveVersion + " is required.");

            default:
                break;
        }

    }


    /**
     * Decodes in[inBeginIndex..inEndIndex] into out[outBeginIndex..outEndIndex], both ends
     * inclusive, and returns the number of chars written. End indices past the arrays are clamped;
     * a null array, a negative or too large begin index, or a begin after the end gives 0.
     * Conversion stops when either range runs out, so a full output can leave input unconverted,
     * and the result does not say how many bytes were used.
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

        // numBytes is the length of the sequence at inIndex and is recomputed after each decoded
        // sequence.
        int  inIndex     = inBeginIndex;
        int  outIndex    = outBeginIndex;
        byte numBytes    = 1;
        int  tabIndex    = 0;
        char outChar;

        // Only a range of at least two bytes can hold a multi-byte sequence; with one byte
        // numBytes stays 1. A length running past the end is cut to the bytes left: inIndex 8,
        // inEndIndex 9 and length 3 give 8+3-1 = 10 > 9, so numBytes becomes 2.
        if (inIndex < inEndIndex)
        {
            numBytes = byteLength[byteLengthOffset[in[inIndex] & 0xff] | in[inIndex + 1] & 0xff];
            if (inIndex + numBytes - 1 > inEndIndex)
                numBytes = (byte)(inEndIndex - inIndex + 1);
        }

        while (inIndex <= inEndIndex && outIndex <= outEndIndex)
        {
            // A case that cannot decode the current length lowers numBytes and continues,
            // re-entering the switch at the same inIndex without consuming input: a failed icon
            // check goes from 4 to 3, and a '#' result goes from 3 to 2 and from 2 to 1.
            switch (numBytes)
            {
                // Single bytes are always decoded by direct lookup, with no fallback.
                case 1: out[outIndex++] = byteLength1ToCharLength1[in[inIndex] & 0xff];
                        inIndex += 1;
                        break;

                // Entries come in char pairs, hence the shift by one: a lookup value of 0x105
                // reads byteLength2ToChar[0x20A] and, when needed, [0x20B].
                case 2: tabIndex = (byteLength2ToCharOffset[in[inIndex] & 0xff] | in[inIndex + 1] & 0xff) << 1;
                        outChar  = byteLength2ToChar[tabIndex];
                        // UTF-16 surrogate: the table holds two Java characters
                        if (outChar >= 0xD800 && outChar <= 0xDFFF)
                        {
                            // A surrogate pair needs two output slots; with only the last one
                            // left, pushing inIndex past the end ends the loop without writing
                            // half a pair.
                            if (outIndex >= outEndIndex)        //  no separate output
                            {
                                inIndex = inEndIndex + 1;       // stop input
                                break;
                            }
                            out[outIndex++] = outChar;          // write this surrogate
                            outChar = byteLength2ToChar[tabIndex + 1];
                        }
                        else
                        // Unmapped sequence: convert a single byte instead
                        if (outChar == 0x0023)
                        {
                            // Retries the same position as a single byte; only the first byte is
                            // consumed, and the next byte gets its own length lookup afterwards.
                            numBytes = 1;
                            continue;
                        }
                        else
                        // Marker 0xF8FC with a second table entry: write both characters
                        if (outChar == 0xF8FC)
                        {
                            // A zero second entry means the marker alone is the result, so only
                            // 0xF8FC is written.
                            if (byteLength2ToChar[tabIndex + 1] != 0x0)
                            {
                                if (outIndex >= outEndIndex)        //  no separate output
                                {
                                    inIndex = inEndIndex + 1;       // stop input
                                    break;
                                }
                                out[outIndex++] = outChar;
                                outChar = byteLength2ToChar[tabIndex + 1];
                            }
                        }

                        // Common exit for two-byte results; in the surrogate and marker cases this
                        // writes the second char of the pair.
                        out[outIndex++] = outChar;
                        inIndex += 2;
                        break;

                // The first byte's OFFSET1 base, OR'ed with the second byte, indexes OFFSET2; that
                // value, OR'ed with the third byte and doubled, addresses a char pair in
                // byteLength3ToChar.
                case 3: tabIndex = (byteLength3ToCharOffset2[byteLength3ToCharOffset1[in[inIndex] & 0xff] | in[inIndex + 1] & 0xff] | in[inIndex + 2] & 0xff) << 1;
                        outChar  = byteLength3ToChar[tabIndex];
                        // UTF-16 surrogate: the table holds two Java characters
                        if (outChar >= 0xD800 && outChar <= 0xDFFF)
                        {
                            if (outIndex >= outEndIndex)        //  no separate output
                            {
                                inIndex = inEndIndex + 1;       // stop input
                                break;
                            }
                            out[outIndex++] = outChar;          // write this surrogate
                            outChar = byteLength3ToChar[tabIndex + 1];
                        }
                        else
                        // Unmapped sequence: convert 2 bytes instead
                        if (outChar == 0x0023)
                        {
                            // Retries the same position as a two-byte sequence, which can itself
                            // fall back to one byte on a '#' result.
                            numBytes = 2;
                            continue;
                        }
                        else
                        // Marker 0xF8FC with a second table entry: write both characters
                        if (outChar == 0xF8FC)
                        {
                            if (byteLength3ToChar[tabIndex + 1] != 0x0)
                            {
                                if (outIndex >= outEndIndex)        //  no separate output
                                {
                                    inIndex = inEndIndex + 1;       // stop input
                                    break;
                                }
                                out[outIndex++] = outChar;
                                outChar = byteLength3ToChar[tabIndex + 1];
                            }
                        }

                        // Common exit for three-byte results, consuming all three bytes.
                        out[outIndex++] = outChar;
                        inIndex += 3;
                        break;

                // Both icon chars start at 0, so the check below fails unless one of the two
                // escape forms matched.
                case 4: char sapIconChar1 = 0;
                        char sapIconChar2 = 0;

                        // SAP escaped icon: ESC followed by a marker byte and two icon bytes
                        if (in[inIndex] == 0x1B)
                        {
                            // ASCII-based codepage: ESC ',' and the icon bytes taken as they are
                            if (codepageType == 1 && in[inIndex + 1] == 0x2C)
                            {
                                // Raw byte values serve as chars here because type 1 means
                                // printable ASCII maps to itself.
                                sapIconChar1 = (char)(in[inIndex + 2] & 0xff);
                                sapIconChar2 = (char)(in[inIndex + 3] & 0xff);
                            }
                            else
                            // Other codepages: ESC 'k' and the icon bytes converted by the single byte table
                            if (codepageType == 2 && in[inIndex + 1] == 0x6B)
                            {
                                // On codepages of type 2, the icon bytes only become ASCII letters
                                // or digits after mapping.
                                sapIconChar1 = byteLength1ToCharLength1[in[inIndex + 2] & 0xff];
                                sapIconChar2 = byteLength1ToCharLength1[in[inIndex + 3] & 0xff];
                            }
                        }

                        // Both icon chars must be ASCII letters or digits: ESC ',' '1' 'A' on a
                        // type 1 codepage passes, while ESC ',' '1' '!' fails and is retried as a
                        // three-byte sequence.
                        if (sapIconChar1 != 0 &&
                            (sapIconChar1 >= '0' && sapIconChar1 <= '9' ||
                             sapIconChar1 >= 'A' && sapIconChar1 <= 'Z' ||
                             sapIconChar1 >= 'a' && sapIconChar1 <= 'z') &&
                            (sapIconChar2 >= '0' && sapIconChar2 <= '9' ||
                             sapIconChar2 >= 'A' && sapIconChar2 <= 'Z' ||
                             sapIconChar2 >= 'a' && sapIconChar2 <= 'z'))
                        {
                            // An icon writes three chars, so it needs outIndex+2 <= outEndIndex;
                            // with fewer slots the input is cut off, as in the surrogate case.
                            if (outIndex + 1 >= outEndIndex)        //  no separate output
                            {
                                inIndex = inEndIndex + 1;           // stop input
                                break;
                            }

                            // Icon output form: the marker 0xF8FD followed by the two icon chars.
                            out[outIndex++] = 0xf8fd;
                            out[outIndex++] = sapIconChar1;
                            out[outIndex++] = sapIconChar2;
                            inIndex += 4;
                            break;
                        }

                        // Not an icon: retries the same start as a three-byte sequence.
                        numBytes = 3;
                        continue;

                // Any length the table reports outside 1 to 4 is first tried as an icon escape.
                default:numBytes = 4;
                        continue;
            }


            // Looks up the next length as at the start; at the last byte numBytes is reset to 1 so
            // that a stale longer length is not reused.
            if (inIndex < inEndIndex)
            {
                numBytes = byteLength[byteLengthOffset[in[inIndex] & 0xff] | in[inIndex + 1] & 0xff];
                if (inIndex + numBytes - 1 > inEndIndex)
                    numBytes = (byte)(inEndIndex - inIndex + 1);
            }
            else
                numBytes = 1;
        }

        // The count covers every char written, including both halves of pairs and all three icon
        // chars.
        return (outIndex - outBeginIndex);
    }


    /**
     * Allocates exactly outLength chars for the clamped range and fills them all. This relies on
     * outLength counting the same chars convert writes, so that convert's room checks never cut
     * the input short here.
     */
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

        // The end index passed is outLength - 1 because convert treats both ends as inclusive.
        convert(in, inBeginIndex, inEndIndex, outChars, 0, outLength - 1);

        return outChars;
    }


    /**
     * An empty array gives outLength 0 and an empty result, since both inner calls reject begin 0
     * on a zero-length array.
     */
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


    /**
     * Repeats convert's length lookups and fallbacks but only counts chars: one per single char,
     * two for a surrogate pair or for a marker with a second entry, and three for an icon. There
     * is no output bound, so the whole clamped range is counted.
     */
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

        int  outLength  = 0;
        int  inIndex    = inBeginIndex;
        byte numBytes   = 1;
        int  tabIndex   = 0;
        char outChar;

        if (inIndex < inEndIndex)
        {
            numBytes = byteLength[byteLengthOffset[in[inIndex] & 0xff] | in[inIndex + 1] & 0xff];
            if (inIndex + numBytes - 1 > inEndIndex)
                numBytes = (byte)(inEndIndex - inIndex + 1);
        }

        while (inIndex <= inEndIndex)
        {
            switch (numBytes)
            {
                case 1: outLength++;
                        inIndex += 1;
                        break;

                // Same two-byte lookup as in convert; the chosen branch decides whether one or two
                // chars are counted.
                case 2: tabIndex = (byteLength2ToCharOffset[in[inIndex] & 0xff] | in[inIndex + 1] & 0xff) << 1;
                        outChar  = byteLength2ToChar[tabIndex];
                        // UTF-16 surrogate: the table holds two Java characters
                        if (outChar >= 0xD800 && outChar <= 0xDFFF)
                        {
                            // Counts the first half of the pair; the shared increment below counts
                            // the second.
                            outLength++;
                        }
                        else
                        // Unmapped sequence: convert a single byte instead
                        if (outChar == 0x0023)
                        {
                            // Same fallback as in convert, so the counted chars match those
                            // convert writes.
                            numBytes = 1;
                            continue;
                        }
                        else
                        if (outChar == 0xF8FC)
                        {
                            if (byteLength2ToChar[tabIndex + 1] != 0x0)
                                outLength++;
                        }

                        outLength++;
                        inIndex += 2;
                        break;

                // Same three-level lookup as in convert.
                case 3: tabIndex = (byteLength3ToCharOffset2[byteLength3ToCharOffset1[in[inIndex] & 0xff] | in[inIndex + 1] & 0xff] | in[inIndex + 2] & 0xff) << 1;
                        outChar  = byteLength3ToChar[tabIndex];
                        // UTF-16 surrogate: the table holds two Java characters
                        if (outChar >= 0xD800 && outChar <= 0xDFFF)
                        {
                            outLength++;
                        }
                        else
                        // Unmapped sequence: convert 2 bytes instead
                        if (outChar == 0x0023)
                        {
                            // Falls back to two bytes at the same position, as convert does.
                            numBytes = 2;
                            continue;
                        }
                        else
                        if (outChar == 0xF8FC)
                        {
                            if (byteLength3ToChar[tabIndex + 1] != 0x0)
                                outLength++;
                        }

                        outLength++;
                        inIndex += 3;
                        break;

                case 4: char sapIconChar1 = 0;
                        char sapIconChar2 = 0;

                        // SAP escaped icon: ESC followed by a marker byte and two icon bytes
                        if (in[inIndex] == 0x1B)
                        {
                            // ASCII-based codepage: ESC ',' and the icon bytes taken as they are
                            if (codepageType == 1 && in[inIndex + 1] == 0x2C)
                            {
                                sapIconChar1 = (char)(in[inIndex + 2] & 0xff);
                                sapIconChar2 = (char)(in[inIndex + 3] & 0xff);
                            }
                            else
                            // Other codepages: ESC 'k' and the icon bytes converted by the single byte table
                            if (codepageType == 2 && in[inIndex + 1] == 0x6B)
                            {
                                sapIconChar1 = byteLength1ToCharLength1[in[inIndex + 2] & 0xff];
                                sapIconChar2 = byteLength1ToCharLength1[in[inIndex + 3] & 0xff];
                            }
                        }

                        if (sapIconChar1 != 0 &&
                            (sapIconChar1 >= '0' && sapIconChar1 <= '9' ||
                             sapIconChar1 >= 'A' && sapIconChar1 <= 'Z' ||
                             sapIconChar1 >= 'a' && sapIconChar1 <= 'z') &&
                            (sapIconChar2 >= '0' && sapIconChar2 <= '9' ||
                             sapIconChar2 >= 'A' && sapIconChar2 <= 'Z' ||
                             sapIconChar2 >= 'a' && sapIconChar2 <= 'z'))
                        {
                            // One marker char plus the two icon chars.
                            outLength += 3;
                            inIndex   += 4;
                            break;
                        }

                        numBytes = 3;
                        continue;

                default:numBytes = 4;
                        continue;
            }


            // Same length lookup as in convert, so both walks split the input at the same points.
            if (inIndex < inEndIndex)
            {
                numBytes = byteLength[byteLengthOffset[in[inIndex] & 0xff] | in[inIndex + 1] & 0xff];
                if (inIndex + numBytes - 1 > inEndIndex)
                    numBytes = (byte)(inEndIndex - inIndex + 1);
            }
            else
                numBytes = 1;
        }

        return outLength;
    }


    /**
     * A null array gives 0; otherwise the whole array is measured.
     */
    public int outLength(byte[] in)
    {
        if (in == null)
        {
            return 0;
        }

        return outLength(in, 0, in.length - 1);
    }
}
