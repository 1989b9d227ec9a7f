/*
 * Unit tests for the package's small helpers: the Base64 and hex codecs, the language-key lookups,
 * the growing char buffer and two collections. Each test builds its own objects, so no state is
 * shared and the tests can run in any order. Each test pairs a round trip with the edge cases that
 * callers depend on, such as a bad digit, an absent key, a null append or a removal from either
 * end.
 */
package com.sap.mw.jco.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UtilTest
{
  @Test
  void base64AndHexBothWaysAndBadDigit()
  {
    byte[] data = { 0, (byte)0xff, 'p', 'w' };
    char[] b64 = Codecs.Base64.encode(data);
    // Four bytes are one full three-byte group plus one leftover byte. The group gives four chars,
    // and the leftover gives two chars plus two '=' pads, so the result has eight chars.
    assertEquals("AP9wdw==", new String(b64));
    assertArrayEquals(data, Codecs.Base64.decode(new String(b64)));
    assertThrows(IllegalArgumentException.class, () -> Codecs.Base64.decode("AP9*dw=="));

    assertEquals("0F", Codecs.Hex.encode((byte)0x0f));
    assertEquals("FE", Codecs.Hex.encode((byte)0xfe));
    // Decoding accepts either letter case, so 'f' and 'E' give 0xFE. Encoding always writes upper
    // case and keeps the leading zero, as 0x0f gives "0F".
    assertEquals(0xfe, Codecs.Hex.decode('f', 'E'));
    assertThrows(IllegalArgumentException.class, () -> Codecs.Hex.decode('4', 'g'));
  }

  @Test
  void languageKeys()
  {
    assertEquals("E", Language.getSAPLanguage("en"));
    assertEquals("D", Language.getSAPLanguage("D"));
    assertEquals("EN", Language.getISOLanguage("E"));
    assertNull(Language.getSAPLanguage("XY"));
    assertNull(Language.getSAPLanguage("?"));
    assertNull(Language.getISOLanguage(" "));
  }

  @Test
  void fastStringBufferGrowsAndResetKeepsArray()
  {
    FastStringBuffer buf = new FastStringBuffer(2);
    // The starting capacity of 2 is far below the 22 chars appended, so the buffer must grow
    // several times. A null String is appended as the four letters "null".
    buf.append("sapms").append((String)null).append('-').append(12).append(3000000000L);
    assertEquals("sapmsnull-123000000000", buf.toString());

    // getBufferReference hands out the live array, and assertSame below checks that reset and the
    // later append keep that same array.
    char[] array = buf.getBufferReference();
    int len = buf.length();
    buf.reset();
    assertEquals(0, buf.length());
    // The content read through the live array after reset can be written back in place.
    buf.append(array, 0, 5);
    assertSame(array, buf.getBufferReference());
    assertEquals("sapms", buf.toString());
    assertTrue(len > 5);
  }

  @Test
  void longListRemoveAndIndexOf()
  {
    LongList list = new LongList();
    // The list holds 0, 10, ..., 240, so each value's index is value/10 until the first removal
    // shifts every index down by one.
    for (long v = 0; v < 25; v++) list.add(v * 10);
    assertEquals(25, list.size());
    assertEquals(70, list.get(7));
    assertEquals(0, list.remove(0));
    assertEquals(10, list.get(0));
    assertEquals(240, list.remove(list.size() - 1));
    assertEquals(23, list.size());
    assertEquals(-1, list.indexOf(5));
    // remove(indexOf(absent)) changes nothing
    list.remove(list.indexOf(5));
    assertEquals(23, list.size());
    // After the head was removed, 50 moved from index 5 to index 4.
    assertEquals(4, list.indexOf(50));
  }

  @Test
  void intHashTableGrowsAndRemoves()
  {
    // Forty keys in a table that starts with capacity 3 force it to grow. The keys run from -140
    // to 133 in steps of 7, so negative keys and zero are stored too.
    IntHashTable table = new IntHashTable(3, 1);
    for (int i = -20; i < 20; i++) table.put(i * 7, "v" + i);
    assertEquals("v-20", table.get(-140));
    assertEquals("v19", table.remove(133));
    assertNull(table.get(133));
    assertNull(table.remove(133));
    assertEquals("v0", table.get(0));
  }
}
