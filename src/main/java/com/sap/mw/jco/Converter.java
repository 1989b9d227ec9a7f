package com.sap.mw.jco;

import com.sap.i18n.cp.ConvertCToX;
import com.sap.i18n.cp.ConvertXToC;
import com.sap.mw.jco.util.I18NConverters;

/**
 * This class defines the RFC encoding/decoding methods for
 * byte arrays used by Parameter implementations.
 * It uses the send and receive code page keys to obtain converter
 * objects for encoding and decoding character data.
 *
 */
public class Converter
{

  ConvertXToC x2cConverter;
  ConvertCToX c2xConverter;
	/**
	 * Code page keys for this converter.
	 */
  String sendCodepage;
  String receiveCodepage;

	/**
	 * Flag that determines whether this class treats large numeric data
	 * as little or big endian.
	 */
	boolean littleEndian;

	/**
	 * Create a converter instance for big endian (network byte order) data.
	 *
	 */
	public Converter()
	{
		this("4102", "4102", false);
	}

	/**
	 * Create a converter instance for the specified code pages and byte order.
	 *
	 * @param littleEndian    If <code>true</code> then little endian otherwise big endian is used.
	 *
	 */
	public Converter(String receiveCodepage, String sendCodepage, boolean littleEndian)
	{
		init(receiveCodepage, sendCodepage, littleEndian);
	}

	/**
	 * Update data member using the given code pages and byte order.
	 */
	public void update(String receiveCodepage, String sendCodepage, boolean littleEndian)
	{
		init(receiveCodepage, sendCodepage, littleEndian);
	}

	/**
	 * Initialize data member using the given code pages and byte order.
	 */
	private void init(String receiveCodepage, String sendCodepage, boolean littleEndian)
	{
    x2cConverter = I18NConverters.getConvertXToC(receiveCodepage);
    c2xConverter = I18NConverters.getConvertCToX(sendCodepage);
    this.receiveCodepage = receiveCodepage;
		this.sendCodepage = sendCodepage;
		this.littleEndian = littleEndian;
	}

	public final String getSendCodepage() { return sendCodepage; }

	public final String getReceiveCodepage() { return receiveCodepage; }

	public final boolean isLittleEndian() { return littleEndian; }

	// Zeros copied over a numeric field before its bytes are or-ed in; 8 chars hold 16 bytes.
	private static char[] NULL_ARRAY = new char[8];

	private static char[] SPACE_ARRAY = new char[] {' ',' ',' ',' ',' ',' ',' ',' '};

	private static char[] ZERO_ARRAY = new char[] {'0','0','0','0','0','0','0','0'};

	/**
	 * Decodes a char field into a byte array.
	 */
  protected final void decodeChar(JCO.Record rec, byte[] buffer, int index, int offset, int ilength)
	{
		char[] temp_data = (rec.rec_type & 4) != 0? rec.table_data_rows[rec.row] : rec.data;
		int iboffset = rec.boffset[index];
		int iend = iboffset + rec.blength[index];

    c2xConverter.ConvertArr(temp_data,iboffset,iend,buffer,offset,offset+ilength);
   }

	/**
	 * Decodes a numeric char field into a byte array.
	 */
	protected final void decodeNumber(JCO.Record rec, byte[] buffer, int index, int offset, int ilength)
	{
		char[] temp_data = (rec.rec_type & 4) != 0? rec.table_data_rows[rec.row] : rec.data;
		int iboffset = rec.boffset[index];
		if (ilength > 2*rec.blength[index])
			ilength = 2*rec.blength[index];
		for(int k = 0; k < ilength; k++)
			buffer[offset+k] = (byte)((temp_data[iboffset + (k>>1)] >> ((1-(k&1))<<3)) & 0xff);
	}

	/**
	 * Decodes a binary char field into a byte array.
	 */
	protected final void decodeBinary(JCO.Record rec, byte[] buffer, int index, int offset, int ilength)
	{
		char[] temp_data = (rec.rec_type & 4) != 0? rec.table_data_rows[rec.row] : rec.data;
		int iboffset = rec.boffset[index];
		if (ilength > 2*rec.blength[index])
			ilength = 2*rec.blength[index];
		for(int k = 0; k < ilength; k++)
			buffer[offset+k] = (byte)((temp_data[iboffset + (k>>1)] >> ((1-(k&1))<<3)) & 0xff);
	}

	/**
	 * Encodes a byte array into a char field padded with blanks.
	 */
  protected final void encodeChar(JCO.Record rec, byte[] value, int index, int offset, int ilength)
	{
		char[] temp_data = (rec.rec_type & 4) != 0? rec.table_data_rows[rec.row] : rec.data;
		int iboffset = rec.boffset[index];
		int iend = iboffset + rec.blength[index];

		int field_end = Math.min(offset + ilength, value.length);
		int filledChars = x2cConverter.ConvertArr(value,offset,field_end,temp_data,iboffset,iend);
		for (int i = iboffset + filledChars; i < iend; i++)
      temp_data[i] = ' ';
  }

  /**
	 * Encodes a byte array into a char field padded with zeros.
	 */
  protected final void encodeNumchar(JCO.Record rec, byte[] value, int index, int offset, int ilength)
	{
		char[] temp_data = (rec.rec_type & 4) != 0? rec.table_data_rows[rec.row] : rec.data;
		int iboffset = rec.boffset[index];
		int iend = iboffset + rec.blength[index];

		int field_end = Math.min(offset + ilength, value.length);
		int filledChars = x2cConverter.ConvertArr(value,offset,field_end,temp_data,iboffset,iend);
		for (int i = iboffset + filledChars; i < iend; i++)
			temp_data[i] = '0';
	}

	/**
	 * Encodes byte array into a numeric char field.
	 */
	protected final void encodeNumber(JCO.Record rec, byte[] value, int index, int offset, int ilength)
	{
		char[] temp_data = (rec.rec_type & 4) != 0? rec.table_data_rows[rec.row] : rec.data;
		int iboffset = rec.boffset[index];

		int end = offset+ilength-1;
		System.arraycopy(NULL_ARRAY, 0, temp_data, iboffset, rec.blength[index]);

		if (ilength > 2 * rec.blength[index]) {
			ilength = 2 * rec.blength[index];
    }

		if(littleEndian)
		{
			for(int k = 0; k < ilength; k++)
				temp_data[iboffset + (k>>1)] |= (char)((value[end-k] & 0xff) << ((1-(k&1))<<3));
		} else
		{
			for(int k = 0; k < ilength; k++)
				temp_data[iboffset + (k>>1)] |= (char)((value[offset+k] & 0xff) << ((1-(k&1))<<3));
		}
	}

	/**
	 * Encodes a byte array into a binary char field.
	 */
	protected final void encodeBinary(JCO.Record rec, byte[] value, int index, int offset, int ilength)
	{
		char[] temp_data = (rec.rec_type & 4) != 0? rec.table_data_rows[rec.row] : rec.data;
		int iboffset = rec.boffset[index];
		int iend = iboffset + rec.blength[index];

		for (int i = iboffset; i < iend; i++)
			temp_data[i] = 0;

		if (ilength > value.length - offset)
			ilength = value.length - offset;
		if (ilength > 2 * rec.blength[index])
			ilength = 2 * rec.blength[index];
		for(int k = 0; k < ilength; k++) {
			temp_data[iboffset + (k>>1)] |= (char)((value[offset+k] & 0xff) << ((1-(k&1))<<3));
    }
	}

  /**
	 * Decodes a nested char field into a byte array.
	 */
  protected final void decodeNestedType1Char(JCO.Record rec, byte[] buffer, int index)
	{
		int offset  = rec.type1_data.offset[index];
		int iboffset = rec.type1_data.boffset[index];
		int iend = iboffset + rec.type1_data.blength[index];

    c2xConverter.ConvertArr(rec.type1_record.data,iboffset,iend,buffer,offset,offset+rec.type1_data.length[index]);
  }

	/**
	 * Decodes a nested numeric char field into a byte array.
	 */
	protected final void decodeNestedType1Number(JCO.Record rec, byte[] buffer, int index)
	{
		int offset = rec.type1_data.offset[index];
    int ilength = rec.type1_data.length[index];
		int iboffset   = rec.type1_data.boffset[index];

		if (ilength > 2*rec.type1_data.blength[index])
			ilength = 2*rec.type1_data.blength[index];
		for(int k = 0; k < ilength; k++)
			buffer[offset+k] = (byte)((rec.type1_record.data[iboffset + (k>>1)] >> ((1-(k&1))<<3)) & 0xff);
	}

	/**
	 * Decodes a nested binary char field into a byte array.
	 */
	protected final void decodeNestedType1Binary(JCO.Record rec, byte[] buffer, int index)
	{
		int offset  = rec.type1_data.offset[index];
    int ilength = rec.type1_data.length[index];
		int iboffset = rec.type1_data.boffset[index];

		if (ilength > 2*rec.type1_data.blength[index])
			ilength = 2*rec.type1_data.blength[index];
		for(int k = 0; k < ilength; k++)
			buffer[offset+k] = (byte)((rec.type1_record.data[iboffset + (k>>1)] >> ((1-(k&1))<<3)) & 0xff);
	}

	/**
	 * Encodes a byte array into a nested char field padded with blanks.
	 */
  protected final void encodeNestedType1Char(JCO.Record rec, byte[] value, int index)
	{
		int offset = rec.type1_data.offset[index];
		int iboffset = rec.type1_data.boffset[index];
		int iend = iboffset + rec.type1_data.blength[index];

		int field_end = Math.min(offset + rec.type1_data.length[index], value.length);
		int filledChars = x2cConverter.ConvertArr(value,offset,field_end,rec.type1_record.data,iboffset,iend);
      for (int i = iboffset + filledChars; i < iend; i++)
       rec.type1_record.data[i] = ' ';
    }

  /**
	 * Encodes a byte array into a nested char field padded with zeros.
	 */
  protected final void encodeNestedType1Numchar(JCO.Record rec, byte[] value, int index)
	{
		int offset = rec.type1_data.offset[index];
		int iboffset = rec.type1_data.boffset[index];
		int iend = iboffset + rec.type1_data.blength[index];
		int field_end = Math.min(offset + rec.type1_data.length[index], value.length);
		int filledChars = x2cConverter.ConvertArr(value,offset,field_end,rec.type1_record.data,iboffset,iend);
	  for (int i = iboffset + filledChars; i < iend; i++)
        rec.type1_record.data[i] = '0';
	}

	/**
	 * Encodes byte array into a nested numeric char field.
	 */
	protected final void encodeNestedType1Number(JCO.Record rec, byte[] value, int index)
	{
		int offset   = rec.type1_data.offset[index];
		int ilength  = rec.type1_data.length[index];
    int iboffset   = rec.type1_data.boffset[index];
		int end = offset+ilength-1;
		System.arraycopy(NULL_ARRAY, 0, rec.type1_record.data, iboffset, rec.type1_data.blength[index]);

		if (ilength > 2 * rec.type1_data.blength[index])
			ilength = 2 * rec.type1_data.blength[index];

		if(littleEndian)
		{
			for(int k = 0; k < ilength; k++)
				rec.type1_record.data[iboffset + (k>>1)] |= (char)((value[end-k] & 0xff) << ((1-(k&1))<<3));
		} else
		{
			for(int k = 0; k < ilength; k++)
				rec.type1_record.data[iboffset + (k>>1)] |= (char)((value[offset+k] & 0xff) << ((1-(k&1))<<3));
		}
	}

	/**
	 * Encodes a byte array into a nested binary char field.
	 */
  protected final void encodeNestedType1Binary(JCO.Record rec, byte[] value, int index)
	{

  	int offset   = rec.type1_data.offset[index];
    int ilength  = rec.type1_data.length[index];
    int iboffset   = rec.type1_data.boffset[index];
    int iend = iboffset + rec.type1_data.blength[index];
                                                   
		for (int i = iboffset; i < iend; i++)
			rec.type1_record.data[i] = 0;

		if (ilength > value.length - offset)
			ilength = value.length - offset;

		if (ilength > 2 * rec.type1_data.blength[index])
			ilength = 2 * rec.type1_data.blength[index];

		for(int k = 0; k < ilength; k++)
			rec.type1_record.data[iboffset + (k>>1)] |= (char)((value[offset+k] & 0xff) << ((1-(k&1))<<3));
	}




	/**
	 * Pad the array with blanks from the given start position.
	 */
	protected final void padSpaces(byte[] buffer, int offset)
	{
		c2xConverter.ConvertArr(SPACE_ARRAY,0,SPACE_ARRAY.length,buffer,offset,buffer.length);
	}

	/**
	 * Pad the array with zeros from the given start position.
	 */
	protected final void padZeros(byte[] buffer, int offset)
	{
		c2xConverter.ConvertArr(ZERO_ARRAY,0,ZERO_ARRAY.length,buffer,offset,buffer.length);
	}


 


}
