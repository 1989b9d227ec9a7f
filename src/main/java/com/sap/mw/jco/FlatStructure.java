package com.sap.mw.jco;

/**
 * A <code>FlatStructure</code> object represents a JCO.Structure
 * object as RFC flat field, for example a field structure
 * or a type CHAR field with an Structure object as value.
 * It uses the underlying structure to decode itself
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
public class FlatStructure extends StructureParameter
{

  /**
   * JCO.Structure implementation of this parameter
   */
  JCO.Structure structure;
  Converter converter;

  /**
   * Protected constructor.
   * A <code>FlatStructure</code> can only be created by
   * <code>Function</code>, <code>Table</code> or <code>Field</code>.
   *
   * @param structure JCO.Structure implementation of this field parameter
   * @param name       Name of the parameter
   *
   * @see Function
   * @see Table
   * @see Field
   */
  protected FlatStructure(JCO.Structure structure, String name)
  {
  	this(structure, name, 0, new byte[1]);
  }

  /**
   * Protected constructor.
   * A <code>FlatStructure</code> can only be created by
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
  protected FlatStructure(JCO.Structure structure, String name, int index, byte[] flags)
  {
    this(structure, name, null, index, flags);
  }

	/**
	 * Protected constructor.
	 * A <code>FlatStructure</code> can only be created by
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
	protected FlatStructure(JCO.Structure structure, String name, Converter conv, int index, byte[] flags)
	{
		super(name, index, flags);
		this.structure = structure;
		converter = conv;
	}

	public void setConverter(Converter conv)
	{
		converter = conv;
	}


	public int getType()
	{
		return TYPE_STRUCTURE;
	}


	/**
	 * Returns the RFC data as array of 8-bit unsigned bytes with big endian
	 * byte order.
	 *
	 * @return Array of 8-bit unsigned bytes with big endian byte order.
	 */
	public byte[] getBytes()
	{
		byte[] ret = new byte[structure.tab_length];

		// Encode every field in the Structure into the byte arry.
		int i;
		for(i = 0; i < structure.num_fields; i++)
		{
			switch(structure.type[i])
			{
				// Character oriented fields
				case TYPE_CHAR :
				case TYPE_DATE :
				case TYPE_TIME :
				case TYPE_NUM :
				  converter.decodeChar(structure, ret, i, structure.offset[i], structure.length[i]);
					break;
				// Byte oriented fields
				case TYPE_BCD :
				case TYPE_BYTE :
					converter.decodeBinary(structure, ret, i, structure.offset[i], structure.length[i]);
					break;
				// Numeric fields
				case TYPE_FLOAT :
				case TYPE_INT :
				case TYPE_INT2 :
				case TYPE_INT1 :
					converter.decodeNumber(structure, ret, i, structure.offset[i], structure.length[i]);
					break;
			}
		}

		// Pad char/num fields with blanks/zeros
		i--;
		int padOffset = structure.offset[i] + structure.length[i];
		if (padOffset < ret.length)
			switch(structure.type[i]) {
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
		structure.ensureBufferCapacity();
    // Compute the number of complete fields
    int num_fields = structure.computeFieldNumber(rfcBytes.length);

		// Decode definitely existing fields first
    int i;
		for(i = 0; i < num_fields; i++)
		{
			switch(structure.type[i])
			{
				// Character oriented fields
				case TYPE_CHAR :
				case TYPE_DATE :
				case TYPE_TIME :

					converter.encodeChar(structure, rfcBytes, i, structure.offset[i], structure.length[i]);
					break;

				// Byte oriented fields
				case TYPE_BCD :
				case TYPE_BYTE :

					converter.encodeBinary(structure, rfcBytes, i, structure.offset[i], structure.length[i]);
					break;

				// Numeric character fields with leading zeros
				case TYPE_NUM :
					converter.encodeNumchar(structure, rfcBytes, i, structure.offset[i], structure.length[i]);
					break;

				// Numeric fields
				case TYPE_FLOAT :
				case TYPE_INT :
				case TYPE_INT2 :
				case TYPE_INT1 :

					converter.encodeNumber(structure, rfcBytes, i, structure.offset[i], structure.length[i]);
					break;
			}

			// Clear control flags
			structure.flags[i] &= ~8;
		}

		// Handle field only partly existing...
		if(i < structure.num_fields)
		{
			int offset = structure.offset[i];
			if(offset < rfcBytes.length)
			{
				switch(structure.type[i])
				{
					// Character oriented fields
					case TYPE_CHAR :

						converter.encodeChar(structure, rfcBytes, i, offset, structure.length[i]);
						break;

					// Byte oriented fields
					case TYPE_BYTE :

						converter.encodeBinary(structure, rfcBytes, i, offset, structure.length[i]);
						break;

					// Special case: Numeric character field with leading zeros
					case TYPE_NUM :
						converter.encodeNumchar(structure, rfcBytes, i, offset, structure.length[i]);
						break;
					default:
						break;
				}
				// Clear control flags
				structure.flags[i] &= ~8;
			}
		}
		// Take the structure control flags with us
		flags[index] &= ~8;
	}

	/**
	 * Returns the number of currently available RFC data in bytes.
	 *
	 * @return The number of currently available data in bytes,
	 *         which is the total length of the structure.
	 */
	public int getNumBytes()
	{
		return structure.tab_length;
	}

	/**
	 * Returns the reference to the Structure object.
	 */
	public JCO.Structure getStructure()
	{
		return structure;
	}


}
