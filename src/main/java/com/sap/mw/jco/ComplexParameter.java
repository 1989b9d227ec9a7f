package com.sap.mw.jco;

import com.sap.mw.jco.util.FastBufferedWriter;
import com.sap.mw.jco.util.XRfcOutputStream;
import com.sap.mw.rfc.api.IRfcComplexParameter;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;
import com.sap.mw.rfc.exceptions.RfcGetErrorCode;
import com.sap.mw.rfc.exceptions.RfcGetException;
import com.sap.mw.rfc.exceptions.RfcIoException;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * A <code>ComplexParameter</code> object represents a JCO.Record
 * that is an XML_DATA parameter in an RFC function or tRFC transaction.
 * It uses the underlying extended RFC XML format to decode itself
 * into an RFC stream
 * and to encode itself from the received RFC stream into the disconnected
 * JCO.Record object.
 * <p>
 * <b>Note that <code>Parameter</code> objects are not connected to a
 * JCO.Record. Thus changing a Java object / primitive type of a
 * <code>Parameter</code> object after it has been constructed has got no
 * effect on the record.</b>
 *
 * @see Parameter
 * @see Table
 * @see Field
 *
 */
public class ComplexParameter extends StructureParameter implements IRfcComplexParameter
{

	/**
	* JCO.Record implementation of this parameter
	*/
	JCO.Record complexParameter;

	/**
	* Specifies the number of bytes in the current stream (<code>getBytes</code>,
	* <code>setBytes</code>, <code>sendXmlDataStream</code> or
	* <code>setXmlBytes</code> operation)
	*/
	int numBytes;

	/**
	* Internal XML parser used during receiving of RFC data.
	*/
	XRfcParser parser;


	/**
	 * Protected constructor.
	 * A <code>ComplexParameter</code> can only be created by
	 * <code>Function</code>, <code>Table</code> or <code>Field</code>.
	 *
	 * @param cparam	The JCO.Record implementation of this XML-RFC parameter
	 * @param name       Name of the XML-RFC parameter
	 * @param index      Index of this parameter in the owner's record
	 * @param flags      Byte array for the control flags of all fields in the
	 *                   owner's record
	 *
	 * @see	Function
	 * @see	Table
	 * @see	Field
	 *
	 */
	protected ComplexParameter(JCO.Record cparam, String name, int index, byte[] flags)
	{
		super(name, index, flags);
		complexParameter = cparam;
		numBytes = 0;
	}

	public int getType()
	{
		return TYPE_XMLDATA;
	}



	/**
	 * Returns the RFC data as array of 8-bit unsigned bytes with big endian
	 * byte order.
	 *
	 * @return Array of 8-bit unsigned bytes with big endian byte order.
	 */
	public byte[] getBytes()
	{
        String xmlData  = JCO.Record.XMLWriter.createXMLDocument(complexParameter,name);
        try {
          byte[] xmlBytes = xmlData.getBytes("UTF8");
          numBytes = xmlBytes.length;
          return xmlBytes;
        }
        catch(java.io.UnsupportedEncodingException uee) {
          numBytes = 0;
          return new byte[0];
        }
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
		complexParameter.ensureBufferCapacity(); 

    try {
      String xmlData = new String(rfcBytes,"UTF8");
      complexParameter.fromXML(xmlData);
      // Clear control flags
      flags[index] &= ~8;
      numBytes = rfcBytes.length;
    }
    catch (java.io.UnsupportedEncodingException e)
    {
    }
	}

	/**
	 * Returns the number of RFC data bytes processed by the last
	 * stream operation.
	 *
	 * @return The number of currently available data in bytes.
	 */
	public int getNumBytes()
	{
 		return numBytes;
	}


	
    public void sendXmlDataStream(RfcIoOpenCntl act_cntl) throws RfcIoException
    {
    try {
        // Get a XRfcOutputStream writer
        XRfcOutputStream xrfcStream = new XRfcOutputStream(act_cntl);
        OutputStreamWriter osw = new OutputStreamWriter(xrfcStream,"UTF8");
        FastBufferedWriter buf = new FastBufferedWriter(osw,14336); // Buffersize of 14k
        JCO.Record.XMLWriter.writeXMLDocument(complexParameter,this.name,buf);
        buf.close(); // flush any remaining data
        numBytes = xrfcStream.getNumBytes();
    }
    catch (RfcIoException rioe) {
       throw rioe;
    }
    catch (IOException ioe) {
    }
    }
    
	public void receiveXmlDataFinished() throws RfcGetException 
	{
	try {
      // Call the parser to cleanup and check for wellformedness
       parser.setFinished();
    }
    catch (JCO.Exception je) {
       throw new RfcGetException(RfcGetErrorCode.RFCGET_ERROR_CONVERSION,je.toString());
    }
  }

	public void setXmlBytes(byte [] xmlBytes) throws RfcGetException 
	{
	try {
      // Feed the received bytes to the parser
       parser.setBytes(xmlBytes);
       parser.parse();
       numBytes += xmlBytes.length;
    }
    catch (JCO.Exception je) {
       throw new RfcGetException(RfcGetErrorCode.RFCGET_ERROR_CONVERSION,je.toString());
    }
  }
  
  public void receiveXmlDataStarted() 
  {
    // Instantiate the XML parser
    parser = new XRfcParser(complexParameter);
    numBytes = 0;
    // Clear control flags
    flags[index] &= ~8;
  }


}
