package com.sap.mw.jco.util;

/**
 * Common base of the SAP code page converters.
 *
 * @see com.sap.mw.jco.util.SAPByteToCharConverter
 * @see com.sap.mw.jco.util.SAPCharToByteConverter
 */
public abstract class BasicSAPConverter
{
  /**
   * The name of the character encoding this converter was created for.
   **/
  protected String charEncoding;
  /**
   * The kind of code page: 0 unknown, 1 ASCII based, 2 other single or multi byte
   * code page (e.g. EBCDIC), 3 Unicode.
   **/
  protected int    codepageType = 0;

  /**
   * Creates a converter for the given character encoding name.
   * @param charEncoding the name of the character encoding
   */
  protected BasicSAPConverter(String charEncoding)
  {
    this.charEncoding = charEncoding;
  }
}
