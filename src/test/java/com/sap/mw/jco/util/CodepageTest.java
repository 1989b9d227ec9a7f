package com.sap.mw.jco.util;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.i18n.cp.ConvertCToX;
import com.sap.i18n.cp.ConvertXToC;
import org.junit.jupiter.api.Test;

class CodepageTest
{
  private static byte[] bytes(int... v)
  {
    byte[] b = new byte[v.length];
    for (int i = 0; i < v.length; i++) b[i] = (byte)v[i];
    return b;
  }

  /** Encodes all of s into a buffer of exactly the given size; returns the bytes written. */
  private static byte[] encode(String cp, String s, int size)
  {
    byte[] out = new byte[size];
    int n = I18NConverters.getConvertCToX(cp).ConvertArr(s.toCharArray(), 0, s.length(), out, 0, size);
    byte[] r = new byte[n];
    System.arraycopy(out, 0, r, 0, n);
    return r;
  }

  private static String decode(String cp, byte[] in)
  {
    return new String(I18NConverters.getConvertXToC(cp).ConvertArr(in, 0, in.length));
  }

  @Test
  void singleByteCodepages()
  {
    // 1100: Latin-1, '#' for what it lacks; a surrogate pair is one '#'
    assertArrayEquals(bytes(0x41, 0xe9, 0x23, 0x23), encode("1100", "A\u00e9\u20ac\ud83d\ude00", 8));
    assertEquals("A\u00e9\u00ff", decode("1100", bytes(0x41, 0xe9, 0xff)));
    // 0100: German EBCDIC, replacement is 0x7B
    assertArrayEquals(bytes(0xc1, 0x4a, 0x7b, 0x40), encode("0100", "A\u00c4\u20ac ", 8));
    assertEquals("A\u00c4# ", decode("0100", bytes(0xc1, 0x4a, 0x7b, 0x40)));
  }

  @Test
  void unicodeCodepages()
  {
    // a lone surrogate is copied raw; a char that does not fit whole is not written
    assertArrayEquals(bytes(0x00, 0x41, 0xd8, 0x00), encode("4102", "A\ud800", 5));
    assertArrayEquals(bytes(0x41, 0x00, 0x00, 0xd8), encode("4103", "A\ud800", 5));
    // an odd trailing byte is dropped
    assertEquals("A\ud800", decode("4102", bytes(0x00, 0x41, 0xd8, 0x00, 0x01)));
    assertEquals("A\ud800", decode("4103", bytes(0x41, 0x00, 0x00, 0xd8, 0x01)));
    // 4110: a lone surrogate gives '#'; a pair needs all four bytes of room
    assertArrayEquals(bytes(0xc3, 0xa9, 0x23), encode("4110", "\u00e9\udc00", 8));
    assertArrayEquals(bytes(0x41), encode("4110", "A\ud83d\ude00", 4));
    // a bad run gives one '#'; a sequence cut off at the end is not converted
    assertEquals("#A\ud83d\ude00", decode("4110", bytes(0x80, 0x80, 0x41, 0xf0, 0x9f, 0x98, 0x80, 0xe2, 0x82)));
    // convert(byte[]) sizes its result by outLength, so both must count alike
    assertEquals("#A\ud83d\ude00", new String(SAPConverters.getSAPByteToCharConverter("4110")
        .convert(bytes(0x80, 0x80, 0x41, 0xf0, 0x9f, 0x98, 0x80, 0xe2, 0x82))));
  }

  @Test
  void utf8StreamKeepsACharThatDoesNotFitForTheNextFill()
  {
    Utf8ByteToCharConverter c = new Utf8ByteToCharConverter();
    char[] out = new char[2];
    assertEquals(1, c.convert(bytes(0x41, 0xf0, 0x9f, 0x98, 0x80, 0x42), 0, 5, out, 0, 1));
    assertEquals(5, c.getRemainingByteCount(), "the pair has no room: its four bytes and B wait");
  }

  @Test
  void shiftJis()
  {
    assertArrayEquals(bytes(0x41, 0x93, 0xfa, 0x23), encode("8000", "A\u65e5\u20ac", 8));
    assertEquals("A\u65e5#", decode("8000", bytes(0x41, 0x93, 0xfa, 0xa0)));
    // a two-byte char that does not fit is not written
    assertArrayEquals(bytes(0x41), encode("8000", "A\u65e5", 2));
  }

  @Test
  void rangesAndLookup()
  {
    // six-argument form: exclusive ends, count of chars written, nothing at or past outEnd
    char[] out = { '.', '.', '.', '.' };
    ConvertXToC x2c = I18NConverters.getConvertXToC("4102");
    assertEquals(2, x2c.ConvertArr(bytes(9, 0, 0x42, 0, 0x43, 0, 0x44), 1, 7, out, 1, 3));
    assertEquals(".BC.", new String(out));
    // three-argument form: (offset, length), exact result size
    assertEquals("BC", new String(I18NConverters.getConvertXToC("1100").ConvertArr(bytes(0x41, 0x42, 0x43, 0x44), 1, 2)));
    ConvertCToX c2x = I18NConverters.getConvertCToX("1100");
    byte[] buf = bytes(1, 2, 3, 4);
    assertEquals(2, c2x.ConvertArr("        ".toCharArray(), 0, 8, buf, 2, 4));
    assertArrayEquals(bytes(1, 2, 0x20, 0x20), buf);

    assertEquals("1100", Codepage.getCPMap("EN ").codepage);
    assertTrue(Codepage.getCPMap("4103").is2byte);
    assertNull(Codepage.getCPMap("9999"));
    assertNotNull(Codepage.getCPMap("4102"));
    assertThrows(IllegalArgumentException.class, () -> I18NConverters.getConvertXToC("EN"));
  }
}
