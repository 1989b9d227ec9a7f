package com.sap.mw.jco;

import com.sap.mw.rfc.api.IRfcParameter;

/**
 * A <code>Parameter</code> object represents one field of a
 * <code>JCO.ParameterList</code> that is sent as a single RFC parameter,
 * for example an INT or a CHAR field.
 * It uses the converter to decode the field into an RFC byte array and
 * to encode the RFC reply back into the field.
 * STRING values travel as UTF-8 bytes, XSTRING values as they are.
 *
 * @see FlatStructure
 * @see ComplexParameter
 */
public class Parameter implements IRfcParameter
{
  /**
   * The parameter list holding the field.
   */
  JCO.ParameterList list;

  /**
   * Index of the field in the parameter list.
   */
  int index;

  Converter converter;

  /**
   * Protected constructor.
   *
   * @param list      the parameter list holding the field
   * @param index     index of the field in the list
   * @param converter converter used for decoding to and encoding from raw RFC
   */
  protected Parameter(JCO.ParameterList list, int index, Converter converter)
  {
    this.list = list;
    this.index = index;
    this.converter = converter;
  }

  public String getName()
  {
    return list.name[index];
  }

  public int getType()
  {
    return list.type[index];
  }

  /**
   * Returns the RFC data of the field.
   */
  public byte[] getBytes()
  {
    int ilength = list.length[index];
    byte[] ret;
    switch (list.type[index])
    {
      // Character oriented fields
      case TYPE_CHAR :
      case TYPE_DATE :
      case TYPE_TIME :
      case TYPE_NUM :
        ret = new byte[ilength];
        converter.decodeChar(list, ret, index, 0, ilength);
        return ret;
      // Byte oriented fields
      case TYPE_BCD :
      case TYPE_BYTE :
        ret = new byte[ilength];
        converter.decodeBinary(list, ret, index, 0, ilength);
        return ret;
      // Numeric fields
      case TYPE_FLOAT :
      case TYPE_INT :
      case TYPE_INT2 :
      case TYPE_INT1 :
        ret = new byte[ilength];
        converter.decodeNumber(list, ret, index, 0, ilength);
        return ret;
      case TYPE_STRING :
        try {
          return list.getString(index).getBytes("UTF8");
        }
        catch (java.io.UnsupportedEncodingException uee) {
          return new byte[0];
        }
      case TYPE_XSTRING :
        return list.getByteArray(index);
      default :
        return new byte[0];
    }
  }

  /**
   * Sets the field from RFC data.
   */
  public void setBytes(byte[] rfcBytes)
  {
    int ilength = list.length[index];
    switch (list.type[index])
    {
      case TYPE_CHAR :
      case TYPE_DATE :
      case TYPE_TIME :
        converter.encodeChar(list, rfcBytes, index, 0, ilength);
        break;
      // Numeric character field with leading zeros
      case TYPE_NUM :
        converter.encodeNumchar(list, rfcBytes, index, 0, ilength);
        break;
      case TYPE_BCD :
      case TYPE_BYTE :
        converter.encodeBinary(list, rfcBytes, index, 0, ilength);
        break;
      case TYPE_FLOAT :
      case TYPE_INT :
      case TYPE_INT2 :
      case TYPE_INT1 :
        converter.encodeNumber(list, rfcBytes, index, 0, Math.min(ilength, rfcBytes.length));
        break;
      case TYPE_STRING :
        try {
          list.setValue(new String(rfcBytes, "UTF8"), index);
        }
        catch (java.io.UnsupportedEncodingException uee) {
        }
        break;
      case TYPE_XSTRING :
        list.setValue(rfcBytes, index);
        break;
    }
    // Clear control flags
    list.flags[index] &= ~8;
  }

  /**
   * Returns the number of RFC data bytes of the field.
   */
  public int getNumBytes()
  {
    switch (list.type[index])
    {
      case TYPE_STRING :
      case TYPE_XSTRING :
        return getBytes().length;
      default :
        return list.length[index];
    }
  }
}
