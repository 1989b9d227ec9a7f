package com.sap.mw.jco.util;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.mw.jco.JCO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The non-Unicode converters with the tables of the native layer. */
class NucConverterTest
{
  @BeforeAll
  static void loadNativeLayer()
  {
    // the converters do not load it themselves; the driver classes of the RFC engine do
    System.loadLibrary("backendrfc");
  }

  private static byte[] bytes(int... v)
  {
    byte[] b = new byte[v.length];
    for (int i = 0; i < v.length; i++) b[i] = (byte)v[i];
    return b;
  }

  @Test
  void singleByteTablesIconsAndUnknownCodepage()
  {
    // 1100: Latin-1, '#' for a char it lacks and one '#' for a surrogate pair; icons as ESC ','
    String text = "A\u00e4\u20ac\ud83d\ude00\uf8fdB7";
    byte[] latin1 = bytes(0x41, 0xe4, 0x23, 0x23, 0x1b, 0x2c, 0x42, 0x37);
    assertArrayEquals(latin1, SAPConverters.getSAPCharToByteConverter("SAP1100").convert(text.toCharArray()));
    assertEquals("A\u00e4##\uf8fdB7", new String(SAPConverters.getSAPByteToCharConverter("SAP1100").convert(latin1)));

    // 0100: German EBCDIC (IBM273), replacement 0x7B, icons as ESC 'k' with converted icon bytes
    byte[] ebcdic = bytes(0xc1, 0xc0, 0x7b, 0x7b, 0x1b, 0x6b, 0xc2, 0xf7, 0x25);
    assertArrayEquals(ebcdic, SAPConverters.getSAPCharToByteConverter("SAP0100").convert((text + "\n").toCharArray()));
    assertEquals("A\u00e4##\uf8fdB7\n", new String(SAPConverters.getSAPByteToCharConverter("SAP0100").convert(ebcdic)));
    // ESC 'k' without icon chars falls back to single bytes
    assertEquals("\u008f,  ", new String(SAPConverters.getSAPByteToCharConverter("SAP0100").convert(bytes(0x1b, 0x6b, 0x40, 0x40))));

    // ebcdic: 0120, EBCDIC International (IBM500), with '[' at 0x4A where IBM273 has an umlaut
    byte[] intl = bytes(0xc1, 0x4a, 0xf7, 0x25, 0x7b);
    assertArrayEquals(intl, SAPConverters.getSAPCharToByteConverter("ebcdic").convert("A[7\n\u20ac".toCharArray()));
    assertEquals("A[7\n#", new String(SAPConverters.getSAPByteToCharConverter("ebcdic").convert(intl)));

    JCO.Exception e = assertThrows(JCO.Exception.class, () -> SAPConverters.getSAPByteToCharConverter("SAP0500"));
    assertEquals(134, e.getGroup());
  }
}
