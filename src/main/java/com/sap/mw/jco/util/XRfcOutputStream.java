package com.sap.mw.jco.util;

import com.sap.mw.rfc.engine.RfcIoOpenCntl;
import com.sap.mw.rfc.engine.RfcPut;
import com.sap.mw.rfc.exceptions.RfcIoException;

import java.io.OutputStream;

/**
 * This class provides an output stream that can be used to output bytes to an
 * RFC communication partner.  It hides the RFC-specific calls from the caller
 * and it buffers the data to prevent the unnecessary data copying in the
 * process.
 */
public class XRfcOutputStream extends OutputStream
{
   /**
    * Fixed buffer size; the buffer never grows, and larger writes go straight to RFC.
    */
   public static final int XML_BUFFER_CAPACITY = 16000;

   /**
    * Internal variable pointing to an internal RFC structure.
    * This is the connection specific data we have to pass to the RFC calls.
    * @see com.sap.mw.rfc.engine.RfcIoOpenCntl
    */
   RfcIoOpenCntl    act_cntl;

   byte[] buf; // buffer for write calls
   int pos;    // current buffer position
   /**
    * Counts only bytes already passed to RFC; bytes still in buf are not included.
    */
   int count;  // number of bytes already handed to RFC stream

   /**
    * Creates a new instance of XRfcOutputStream.
    *
    * @param act_cntl the communication partner to write to
    * @throws com.sap.mw.rfc.exceptions.RfcIoException if an error occurs in
    *  RFC
    * @see com.sap.mw.rfc.engine.RfcIoOpenCntl
    */
   public XRfcOutputStream(RfcIoOpenCntl act_cntl) throws RfcIoException
   {
      super();
      count = 0;
      buf = new byte[XML_BUFFER_CAPACITY];
      this.act_cntl = act_cntl;
      // Issued once before any data; close issues the same call again after the final flush.
      RfcPut.ab_rfcput(act_cntl, 15362, null, 0, 0);
      pos = 0;
   }

   /**
    * Flushes instead of growing, so a request larger than XML_BUFFER_CAPACITY still would not fit
    * after the flush; the three-argument write keeps len within the capacity before calling this.
    */
   public void ensureCapacity(int newsize) throws RfcIoException
   {
      if(XML_BUFFER_CAPACITY < newsize)
         flushBuffer();
   }

   /**
    * Write whatever is in the buffer to the communication partner.
    * @throws com.sap.mw.rfc.exceptions.RfcIoException if an error occurs in
    *  the RFC layer.
    */
   public void flush() throws RfcIoException
   {
      flushBuffer();
   }

   /**
    * Writes the buffered data and signals the end of the stream to the RFC layer.
    * @throws com.sap.mw.rfc.exceptions.RfcIoException if an error occurs in 
    *  the RFC layer.
    */
   public void close() throws RfcIoException
   {
      flushBuffer();
      RfcPut.ab_rfcput(act_cntl, 15362, null, 0, 0);
   }

   private final void flushBuffer() throws RfcIoException
   {
      if (pos > 0)
      {
         // Passes the filled length pos and an offset of 0, so only the written part of buf is
         // sent.
         RfcPut.ab_rfcput(act_cntl, 15365, buf, pos, 0);
         count += pos;
         pos = 0;
      }
   }

   /**
    * Writes one byte into the stream.
    * @param b the byte to write
    * @throws com.sap.mw.rfc.exceptions.RfcIoException if an error occurs in 
    *  the RFC layer.
    */
   public void write(byte b) throws RfcIoException
   {
      ensureCapacity(pos + 1);
      buf[pos] = b;
      pos++;
   }

   /** 
    * Writes a array of bytes into the stream.
    * @param b the bytes to write
    * @throws com.sap.mw.rfc.exceptions.RfcIoException if an error occurs in 
    *  the RFC layer.
    */
   public void write(byte[] b) throws RfcIoException
   {
      if (b != null)
         write(b, 0, b.length);
   }

   /** 
    * Writes <I>len</I> bytes of the array, starting at <I>offset</I>, into the
    * stream.
    * @param b the bytes to write
    * @param offset the offset into the byte array
    * @param len the number of bytes to read from the offset
    * @throws com.sap.mw.rfc.exceptions.RfcIoException if an error occurs in 
    *  the RFC layer.
    */
   public void write(byte[] b, int offset, int len) throws RfcIoException
   {
      if (b != null)
      {
         // Chunks larger than the buffer bypass it; flushing first keeps earlier buffered bytes
         // ahead of them in the stream.
         if (len > XML_BUFFER_CAPACITY)
         {
            flushBuffer();
            RfcPut.ab_rfcput(act_cntl, 15365, b, len, offset);
            count += len;
         }
         else
         {
            ensureCapacity(pos + len);
            System.arraycopy(b, offset, buf, pos, len);
            pos += len;
         }
      }
   }

   /** 
    * Writes one byte into the stream.
    * @param b the byte to write
    * @throws com.sap.mw.rfc.exceptions.RfcIoException if an error occurs in 
    *  the RFC layer.
    */
    public void write(int b) throws RfcIoException
    {
        // Only the low 8 bits of b are written, as OutputStream.write(int) specifies.
        write((byte)b);
    }
    
    /**
     * Gets the number of the written bytes. 
     * @return number of written bytes after flush().
     */
   public int getNumBytes()
   {
      // Excludes bytes still buffered, so call flush first to get the full total.
      return count;
   }      
}
