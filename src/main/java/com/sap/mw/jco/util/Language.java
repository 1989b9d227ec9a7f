package com.sap.mw.jco.util;

import java.util.HashMap;
import java.util.Locale;

/**
 * Language maps the one-character language keys of the backend to the
 * two-letter ISO 639 language codes and back.
 */
public class Language
{
  /**
   * Pairs of backend key and ISO code.
   **/
  private static final String[][] LANGUAGES = {
    { "E", "EN" }, { "D", "DE" }, { "F", "FR" }, { "S", "ES" }, { "I", "IT" },
    { "P", "PT" }, { "N", "NL" }, { "J", "JA" }, { "1", "ZH" }, { "M", "ZF" },
    { "3", "KO" }, { "R", "RU" }, { "L", "PL" }, { "C", "CS" }, { "H", "HU" },
    { "T", "TR" }, { "G", "EL" }, { "B", "HE" }, { "2", "TH" }, { "K", "DA" },
    { "V", "SV" }, { "U", "FI" }, { "O", "NO" }, { "Q", "SK" }, { "4", "RO" },
    { "5", "SL" }, { "6", "HR" }, { "W", "BG" }, { "A", "AR" }, { "8", "UK" }
  };

  private static final HashMap sapToIso = new HashMap();
  private static final HashMap isoToSap = new HashMap();

  static
  {
    for (int i = 0; i < LANGUAGES.length; i++) {
      sapToIso.put(LANGUAGES[i][0], LANGUAGES[i][1]);
      isoToSap.put(LANGUAGES[i][1], LANGUAGES[i][0]);
    }
  }

  /**
   * Returns the backend key of a language given as backend key or as ISO code.
   * @param lang the language, e.g. "E" or "EN" (either case)
   * @return the one-character backend key, or null if the language is unknown
   */
  public static String getSAPLanguage(String lang)
  {
    if (lang == null) return null;
    String key = lang.trim().toUpperCase(Locale.ENGLISH);
    if (key.length() == 1) return sapToIso.containsKey(key) ? key : null;
    return (String)isoToSap.get(key);
  }

  /**
   * Returns the ISO code of a backend language key.
   * @param sapLang the one-character backend key
   * @return the two-letter ISO code, or null if the key is unknown
   */
  public static String getISOLanguage(String sapLang)
  {
    if (sapLang == null) return null;
    return (String)sapToIso.get(sapLang.trim().toUpperCase(Locale.ENGLISH));
  }
}
