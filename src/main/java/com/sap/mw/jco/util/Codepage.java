package com.sap.mw.jco.util;

import java.util.HashMap;
import java.util.Locale;

/**
 * Codepage describes the code pages of the backend. A code page is looked up by its
 * four-digit number or by an ISO logon language, which gives the code page of that language.
 */
public class Codepage
{
  /**
   * Description of one code page.
   */
  public static class CPMap
  {
    /**
     * The four-digit code page number of the backend, e.g. "1100".
     **/
    public final String  codepage;
    /**
     * The Java name of the character encoding, e.g. "ISO8859_1".
     **/
    public final String  encoding;
    /**
     * The MIME (IANA) name of the character set, e.g. "ISO-8859-1".
     **/
    public final String  mimeCharset;
    /**
     * True if every character takes two bytes.
     **/
    public final boolean is2byte;

    CPMap(String codepage, String encoding, String mimeCharset, boolean is2byte)
    {
      this.codepage    = codepage;
      this.encoding    = encoding;
      this.mimeCharset = mimeCharset;
      this.is2byte     = is2byte;
    }
  }

  private static final HashMap maps = new HashMap();

  private static void add(String codepage, String encoding, String mimeCharset, boolean is2byte, String[] languages)
  {
    CPMap map = new CPMap(codepage, encoding, mimeCharset, is2byte);
    maps.put(codepage, map);
    for (int i = 0; i < languages.length; i++) maps.put(languages[i], map);
  }

  static
  {
    String[] none = new String[0];
    add("1100", "ISO8859_1",             "ISO-8859-1",   false,
        new String[] { "EN", "DE", "FR", "ES", "IT", "NL", "PT", "DA", "SV", "FI", "NO" });
    add("1160", "Cp1252",                "windows-1252", false, none);
    add("1401", "ISO8859_2",             "ISO-8859-2",   false,
        new String[] { "PL", "CS", "HU", "SK", "SL", "HR", "RO" });
    add("1500", "ISO8859_5",             "ISO-8859-5",   false, new String[] { "RU", "BG", "UK" });
    add("1610", "ISO8859_9",             "ISO-8859-9",   false, new String[] { "TR" });
    add("1700", "ISO8859_7",             "ISO-8859-7",   false, new String[] { "EL" });
    add("1800", "ISO8859_8",             "ISO-8859-8",   false, new String[] { "HE" });
    add("0100", "Cp273",                 "IBM273",       false, none);
    add("0120", "Cp500",                 "IBM500",       false, none);
    add("4102", "UnicodeBigUnmarked",    "UTF-16BE",     true,  none);
    add("4103", "UnicodeLittleUnmarked", "UTF-16LE",     true,  none);
    add("4110", "UTF8",                  "UTF-8",        false, none);
    add("8000", "SJIS",                  "Shift_JIS",    false, new String[] { "JA" });
    add("8300", "Big5",                  "Big5",         false, new String[] { "ZF" });
    add("8400", "GB2312",                "GB2312",       false, new String[] { "ZH" });
    add("8500", "EUC_KR",                "EUC-KR",       false, new String[] { "KO" });
    add("8600", "TIS620",                "TIS-620",      false, new String[] { "TH" });
  }

  /**
   * Returns the description of a code page.
   * @param key a four-digit code page number, or an ISO logon language (blanks around it are ignored)
   * @return the description, or null if the key is unknown
   */
  public static CPMap getCPMap(String key)
  {
    if (key == null) return null;
    return (CPMap)maps.get(key.trim().toUpperCase(Locale.ENGLISH));
  }
}
