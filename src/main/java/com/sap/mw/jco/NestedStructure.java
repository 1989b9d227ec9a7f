package com.sap.mw.jco;

/**
 * A <code>NestedStructure</code> object represents a nested JCO.Structure (Nesting depth 1)
 * object as RFC flat field, e.g. a type CHAR field with an nested Structure object  as value.
 * It uses the underlying nested structure to decode itself
 * into an RFC byte array (flat field) and to encode itself from
 * the RFC server reply into the disconnected <code>Structure</code>
 * object.
 * <p>
 * <b>Note that <code>Parameter</code> objects are not connected to a
 * JCO.Structure. Thus changing a Java object / primitive type of a
 * <code>Parameter</code> object after it has been constructed has got no
 * effect on the structure.</b>
 *
 * @see Parameter
 * @see Table
 * @see Field
 *
 */
public class NestedStructure extends FlatStructure
{

  /**
   * Protected constructor.
   * A <code>NestedStructure</code> can only be created by
   * <code>Function</code>, <code>Table</code> or <code>Field</code>.
   *
   * @param structure JCO.Structure implementation of this field parameter
   * @param name       Name of the parameter
   * @param index      Index of this parameter in the owner's structure
   * @param flags      Byte array for the control flags of all fields in the
   *                   owner's structure
   *
   * @see Function
   * @see Table
   * @see Field
   */
  protected NestedStructure(JCO.Structure structure, String name, int index, byte[] flags)
  {
    this(structure, name, null, index, flags);
  }

	/**
	 * Protected constructor.
	 * A <code>NestedStructure</code> can only be created by
	 * <code>Function</code>, <code>Table</code> or <code>Field</code>.
	 *
	 * @param structure JCO.Structure implementation of this field parameter
	 * @param name      Name of the parameter
	 * @param conv      Converter to be used for decoding to and encoding from raw
	 *                  RFC (byte arrays)
	 * @param index     Index of this parameter in the owner's structure
	 * @param flags     Byte array for the control flags of all fields in the
	 *                  owner's structure
	 *
	 * @see  Function
	 * @see  Table
	 * @see  Field
	 *
	 */
	protected NestedStructure(JCO.Structure structure, String name, Converter conv, int index, byte[] flags)
	{
		super(structure, name, conv, index, flags);
	}

	/**
	 * Returns the RFC data as array of 8-bit unsigned bytes with big endian
	 * byte order.
	 *
	 * @return Array of 8-bit unsigned bytes with big endian byte order.
	 */
	public byte[] getBytes()
	{
     structure.type1_record.nested2Flat();
		byte[] ret = new byte[structure.tab_length];

		// Encode every field in the Structure into the byte arry.
		int i;
		for(i = 0; i < structure.type1_data.num_fields; i++)
		{
			switch(structure.type1_data.type[i])
			{
				// Character oriented fields
				case TYPE_CHAR :
				case TYPE_DATE :
				case TYPE_TIME :
				case TYPE_NUM :
				  converter.decodeNestedType1Char(structure, ret, i);
					break;
				// Byte oriented fields
				case TYPE_BCD :
				case TYPE_BYTE :
					converter.decodeNestedType1Binary(structure, ret, i);
					break;
				// Numeric fields
				case TYPE_FLOAT :
				case TYPE_INT :
				case TYPE_INT2 :
				case TYPE_INT1 :
				  converter.decodeNestedType1Number(structure, ret, i);
					break;
			}
		}

		// Pad char/num fields with blanks/zeros
		i--;

		int padOffset = structure.type1_data.offset[i] + structure.type1_data.length[i];

		if (padOffset < ret.length)
			switch(structure.type1_data.type[i]) {
				case TYPE_CHAR :
					converter.padSpaces(ret, padOffset);
					break;
				case TYPE_NUM :
					converter.padZeros(ret, padOffset);
					break;
			}

		return ret;
	}

	/**
	 * Sets the RFC data as array of 8-bit unsigned bytes with big endian
	 * byte order.
	 *
	 * <p>Any existing contents is overwritten.</p>
	 *
	 * @param rfcBytes RFC data as array of 8-bit unsigned bytes with big endian
	 *                 byte order.
	 */
	public void setBytes(byte [] rfcBytes)
	{

		// Allocate new char array for storage
		structure.type1_record.ensureBufferCapacity();

    // Compute the number of complete fields

    int type1_num_fields = structure.type1_data.computeFieldNumber(rfcBytes.length);

    // Decode definitely existing fields first
    int i;

		for(i = 0; i < type1_num_fields; i++)
		{

			switch(structure.type1_data.type[i])
			{
				// Character oriented fields
				case TYPE_CHAR :
				case TYPE_DATE :
				case TYPE_TIME :

					converter.encodeNestedType1Char(structure, rfcBytes, i);
					break;

				// Byte oriented fields
				case TYPE_BCD :
				case TYPE_BYTE :

					converter.encodeNestedType1Binary(structure, rfcBytes, i);
					break;

				// Numeric character fields with leading zeros
				case TYPE_NUM :
					converter.encodeNestedType1Numchar(structure, rfcBytes, i);
					break;

				// Numeric fields
				case TYPE_FLOAT :
				case TYPE_INT :
				case TYPE_INT2 :
				case TYPE_INT1 :

					converter.encodeNestedType1Number(structure, rfcBytes, i);
					break;
			}
		}

		// Handle field only partly existing...
		if((i < structure.type1_data.num_fields) && (structure.type1_data.offset[i] < rfcBytes.length))
		{
				switch(structure.type1_data.type[i])
				{
					// Character oriented fields
					case TYPE_CHAR :

						converter.encodeNestedType1Char(structure, rfcBytes, i);
						break;

					// Byte oriented fields
					case TYPE_BYTE :

						converter.encodeNestedType1Binary(structure, rfcBytes, i);
						break;

					// Special case: Numeric character field with leading zeros
					case TYPE_NUM :
						converter.encodeNestedType1Numchar(structure, rfcBytes, i);
						break;
				}
		}

		structure.type1_record.flat2Nested();
		// Take the structure control flags with us
		flags[index] &= ~8;
	}

}
