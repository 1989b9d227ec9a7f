package com.sap.i18n.cpbase;

import java.util.Locale;

/**
 * Contains some util functions.
 */
public class LangUtil
{
  /**
   * Converts a Java <code>Locale</code> to a SAP language string.
   * A few language/country combinations are mapped to special SAP
   * language strings, otherwise the upper-case language code is returned.
   *
   * @param oLocale  Locale to be translated.
   * @return SAP language string resembling the given Java locale.
   */
  public static String convertLocaleToSAPLang(Locale oLocale)
  {
    return convertLocaleToSAPLangInner(oLocale.getLanguage(), oLocale.getCountry());
  }

  private static String convertLocaleToSAPLangInner(String sLang, String sCountry)
  {
    String sLangUpper = sLang.toUpperCase();

    if(sLangUpper.equals(""))
    {
      return "";
    }      
    else if(sLangUpper.equals(""))
    {
      return "";
    }      
    else if(sLangUpper.equals("")
        && sCountry.equalsIgnoreCase(""))
    {
      return "";
    }
    else if(sLangUpper.equals("")
         && sCountry.equalsIgnoreCase(""))
    {
      return "";
    }      
    return sLangUpper;      
  }

  /**
   * Returns whether the language is a right-to-left language.
   *
   * @param sLang SAP language string.
   * @return  true if the display of this language is right-to-left,
   *          false otherwise.
   */
  public static boolean isRTLDisplay(String sLang)
  {
    String sLangUpper = sLang.toUpperCase(Locale.ENGLISH);
    if(sLangUpper.equals("") ||
       sLangUpper.equals("") ||
       sLangUpper.equals("") ||
       sLangUpper.equals("") ||
       sLangUpper.equals("") ||
       sLangUpper.equals(""))
    {
      return true;
    }
    return false;
  }

}
