/*
 * Compresses a table of fixed-length byte rows into a table of packed rows, and expands such a
 * table back. The packed form is an 8-byte header (magic bytes plus total size), then the
 * compressor's own head, then compressed data. compress writes a placeholder header and patches it
 * with the final size and mode at the end. decompress reads and verifies the header, then picks an
 * uncompressed copy or the decompressor from the mode byte. Private stream classes turn table rows
 * into a byte stream and back, with Compress doing the actual coding.
 */
package com.sap.mw.rfc.data;

import com.sap.mw.rfc.api.IRfcTable;
import com.sap.mw.rfc.engine.Compress;
import com.sap.mw.rfc.engine.RfcUtilities;

public abstract class ItStream {
  /**
   * Results of compress and decompress. Both can also return 1000 plus the absolute value of a
   * negative compressor status.
   */
  public static final int ITS_OK = 0;
  public static final int ITS_EOF = -1;
  public static final int ITS_ERROR = -2;
  public static final int ITSMODE_WRITE = 2;
  public static final int ITSMODE_FORMAT = 1;
  public static final int ITSMODE_READ = 4;

  public static final int ITS_CLOSED = 0;
  public static final int ITS_WRITE = 2;
  public static final int ITS_WRITE_FORMAT = 3;
  public static final int ITS_READ = 4;
  public static final int ITS_READ_FORMAT = 5;
  public static final int ITS_READ_WRITE = 6;
  /**
   * magic[0] and magic[3] are checked by LZHeader.verify. The ITS_MAGIC_1 values are the mode byte
   * that decompress switches on.
   */
  public static final int ITS_MAGIC_0 = 123;
  public static final int ITS_MAGIC_1_NOCONV = 0;
  public static final int ITS_MAGIC_1_LZ = 1;
  public static final int ITS_MAGIC_1_LZH = 2;
  public static final int ITS_MAGIC_3 = 234;

  public static final int CS_NORMAL_COMPRESS = 0;
  public static final int CS_INIT_COMPRESS = 1;
  public static final int CS_INIT_DECOMPRESS = 1;
  public static final int CS_LZH = 2;
  /**
   * Length of the compressor's own head: written right after the LZHeader by compress and read
   * back before initializing decompression.
   */
  public static final int CS_HEAD_SIZE = 8;

  /**
   * Compressor statuses: END_OUTBUFFER means the output buffer filled before the input was used
   * up, and END_OF_STREAM ends the loops.
   */
  public static final int CS_END_INBUFFER = 3;
  public static final int CS_END_OUTBUFFER = 2;
  public static final int CS_END_OF_STREAM = 1;

  public static final int CS_OK = 0;

  public static final int COMPRESS_SIZE_OUT = 2048;
  public static final int COMPRESS_SIZE_IN = 4096;

  public static final int DECOMPRESS_SIZE_IN = 2048;
  public static final int DECOMPRESS_SIZE_OUT = 4096;

  public static class StreamException extends Exception {

    public StreamException(String message)
    {
      super(message);
    }
  }

  /**
   * Cuts a byte stream into rows of remoteLength bytes appended to a table. The last partial row
   * is kept in buffer until flush.
   */
  private static class TableOutputStream
  {
    IRfcTable outputTable;
    byte[] buffer;
    int pos;
    int rowLength;
    /**
     * Size of every appended row. rowLength is kept only so the LZ subclass can compute its header
     * size.
     */
    int remoteLength;

    TableOutputStream(IRfcTable outputTable, int remote_leng)
    {

      this.outputTable = outputTable;
      this.remoteLength = remote_leng;
      this.rowLength = outputTable.getRowLength();
      this.buffer = new byte[this.remoteLength];
      this.pos = 0;
    }

    /**
     * Zero-pads the pending partial row and appends it. Nothing is appended when no bytes are
     * pending.
     */
    public void flush()
    {
      if (this.pos > 0) {
        for (int i = this.pos; i < this.buffer.length; i++)
        {
          this.buffer[i] = 0;
        }
        this.outputTable.appendRow(this.buffer);
      }
    }

    /**
     * Example with remoteLength 10, pos 7 and 25 bytes: 3 bytes fill the row and it is appended,
     * 10 more form a second row, another 10 a third, and the last 2 stay pending with pos 2.
     */
    public void write(byte[] value, int offset, int len)
    {
      int capacity = this.remoteLength - this.pos;
      if (value == null)
        return;
      if (len > capacity) {
        if (capacity > 0)
        {
          System.arraycopy(value, offset, this.buffer, this.pos, capacity);

          offset += capacity;
          len -= capacity;
        }
        this.outputTable.appendRow(this.buffer);
        this.pos = 0;
        // Uses '>' so a tail of exactly remoteLength bytes stays pending with pos equal to
        // remoteLength. The next write, seeing capacity 0, appends it.
        for (; len > this.remoteLength; len -= this.remoteLength)
        {
          System.arraycopy(value, offset, this.buffer, 0, this.remoteLength);

          offset += this.remoteLength;
          this.outputTable.appendRow(this.buffer);
        }
        if (len > 0)
        {
          System.arraycopy(value, offset, this.buffer, 0, len);

          this.pos = len;
        }
      }
      else {
        System.arraycopy(value, offset, this.buffer, this.pos, len);

        this.pos += len;
      }
    }
  }

  /**
   * Output side of the packed format. It reserves the first 8 bytes for the LZHeader, and flush
   * fills them in once the total size is known.
   */
  private static class LZTableOutputStream extends TableOutputStream
  {
    LZTableOutputStream(IRfcTable outputTable)
    {
      super(outputTable, outputTable.getRowLength());
      // Clears the target and writes a placeholder header (size 0, mode 0), so every later byte
      // lands after it.
      outputTable.clear();

      write(new LZHeader(0).getBytes(), 0, 8);
    }

    /**
     * Size counts every byte written, header included: appended rows times rowLength plus the
     * pending bytes.
     */
    public void flush(int mode)
    {
      LZHeader header = new LZHeader(this.outputTable.getNumRows() * this.rowLength + this.pos, (byte)mode);

      // If the size fits in one row, no row has been appended yet, so the header is patched in the
      // pending buffer. Otherwise it is patched into row 0 that is already in the table.
      if (header.size <= this.rowLength)
      {
        System.arraycopy(header.getBytes(), 0, this.buffer, 0, 8);
      } else {
        byte[] firstRow = this.outputTable.getBytes(0);
        System.arraycopy(header.getBytes(), 0, firstRow, 0, 8);
        this.outputTable.setBytes(0, firstRow);
      }

      super.flush();
    }

    public void flush()
    {
      flush(ITS_MAGIC_1_LZH);
    }
  }

  /**
   * Reads a table's rows as one continuous byte stream, loading one row at a time.
   */
  private static class TableInputStream
  {
    IRfcTable inputTable;
    byte[] buffer;
    int pos;
    int rowLength;
    int numRows;
    int nextRow;

    TableInputStream(IRfcTable inputTable)
    {
      this.inputTable = inputTable;
      this.rowLength = inputTable.getRowLength();
      this.numRows = inputTable.getNumRows();
      // Starting with pos equal to rowLength means capacity is 0, so the first read loads row 0.
      this.pos = this.rowLength;
      this.nextRow = 0;
    }

    /**
     * Returns the number of bytes copied, which is fewer than len when rows run out, or -1 for a
     * null target. Example with rowLength 10, two rows and len 25: row 0 gives 10 bytes, row 1
     * gives 10, rows run out, and 20 is returned.
     */
    public int read(byte[] value, int offset, int len)
    {
      int ret = -1;
      int initialOffset = offset;
      if (value == null) {
        return ret;
      }
      int capacity = this.rowLength - this.pos;
      if (len > capacity) {
        if (capacity > 0)
        {
          System.arraycopy(this.buffer, this.pos, value, offset, capacity);

          offset += capacity;
          len -= capacity;
          this.pos = this.rowLength;
        }
        if (this.nextRow < this.numRows)
        {
          this.buffer = this.inputTable.getBytes(this.nextRow);

          this.nextRow += 1;
          while (len > this.rowLength)
          {
            System.arraycopy(this.buffer, 0, value, offset, this.rowLength);

            offset += this.rowLength;
            len -= this.rowLength;
            // No rows left: report what was copied so far and stop.
            if (this.nextRow >= this.numRows)
            {
              ret = offset - initialOffset;

              break;
            }

            this.buffer = this.inputTable.getBytes(this.nextRow);

            this.nextRow += 1;
          }
          if ((ret < 0) && (len > 0))
          {
            System.arraycopy(this.buffer, 0, value, offset, len);

            offset += len;

            ret = offset - initialOffset;
            this.pos = len;
          }
        }
        else
        {
          // No more rows: only the leftover of the current row (possibly 0) is reported.
          ret = capacity;
        }
      }
      else
      {
        System.arraycopy(this.buffer, this.pos, value, offset, len);

        ret = len;
        this.pos += len;
      }
      return ret;
    }
  }

  /**
   * Reads and verifies the 8-byte LZHeader at construction, so later reads start at the payload.
   */
  private static class LZTableInputStream extends TableInputStream
  {
    LZHeader header;

    LZTableInputStream(IRfcTable inputTable)
      throws ItStream.StreamException
    {
      super(inputTable);
      byte[] headerBytes = new byte[8];
      int count = read(headerBytes, 0, 8);
      // Fewer than 8 bytes means the table is too small to hold a header.
      if ((count == -1) || (count < 8))
        throw new ItStream.StreamException("Could not read LZHeader from LZTable");
      this.header = new LZHeader(headerBytes);
      if (!this.header.verify())
      {
        throw new ItStream.StreamException("LZHeader from LZTable is incorrect");
      }
    }

    LZHeader getLZHeader() {
      return this.header;
    }

  }

  /**
   * Eight bytes: four magic bytes, then the size encoded by RfcUtilities.STCM15 and decoded by
   * ICM15. magic[2] stays 0 unless read from bytes.
   */
  private static class LZHeader
  {
    byte[] magic = new byte[4];
    int size;

    public LZHeader(int size, byte mode)
    {
      this.magic[0] = ITS_MAGIC_0;
      this.magic[1] = mode;
      this.magic[3] = -22;
      this.size = size;
    }

    public LZHeader(int size)
    {
      this(size, (byte)0);
    }

    public LZHeader(byte[] from)
    {
      setBytes(from);
    }

    /**
     * Only bytes 0 and 3 are checked. An unknown mode byte reaches decompress, whose default case
     * returns ITS_ERROR.
     */
    public boolean verify()
    {
      return (this.magic[0] == ITS_MAGIC_0) && (this.magic[3] == -22);
    }

    public byte[] getBytes()
    {
      byte[] res = new byte[8];
      byte[] buf = RfcUtilities.STCM15(this.size);
      res[0] = this.magic[0];
      res[1] = this.magic[1];
      res[2] = this.magic[2];
      res[3] = this.magic[3];
      res[4] = buf[0];
      res[5] = buf[1];
      res[6] = buf[2];
      res[7] = buf[3];
      return res;
    }

    public void setBytes(byte[] buffer)
    {
      this.magic[0] = buffer[0];
      this.magic[1] = buffer[1];
      this.magic[2] = buffer[2];
      this.magic[3] = buffer[3];
      this.size = RfcUtilities.ICM15(buffer, 4);
    }
  }

  /**
   * Feeds the input rows to Compress in chunks of up to COMPRESS_SIZE_IN bytes and collects output
   * of up to COMPRESS_SIZE_OUT bytes. Full output is written to lzTable before the rest of the
   * same input chunk is fed again. Returns ITS_OK, ITS_ERROR if initialization fails, or 1000 plus
   * the error status.
   */
  public static int compress(IRfcTable lzTable, IRfcTable inputTable)
  {
    byte[] outbuffer = new byte[2080];
    byte[] buffer = new byte[4128];

    ItStream.TableInputStream tableInputStream = new ItStream.TableInputStream(inputTable);

    ItStream.LZTableOutputStream lzOutputStream = new ItStream.LZTableOutputStream(lzTable);

    int csHandle = 0;
    // Total input length, passed on every compressor call.
    int orglen = inputTable.getNumRows() * inputTable.getRowLength();
    int option = CS_INIT_COMPRESS;
    int bytes_read = 0;
    int bytes_compressed = 0;
    int lenout = COMPRESS_SIZE_OUT;
    int sumout = 0;
    int rc = 0;
    int csrc = 0;
    int pout = 0;
    int p = 0;
    int len = 0;

    csHandle = Compress.CsRGetHandle();

    csrc = Compress.CsRInitCompress(csHandle, outbuffer, orglen, 2);

    if (csrc != CS_OK)
    {
      Compress.CsRCloseHandle(csHandle);

      return ITS_ERROR;
    }

    // The compressor head goes right after the placeholder LZHeader, matching the order decompress
    // reads it in.
    lzOutputStream.write(outbuffer, 0, CS_HEAD_SIZE);

    csrc = 0;
    option = CS_NORMAL_COMPRESS;
    while (true) {
      // Output was full last time: flush it, advance p past the consumed input, and call again on
      // the remainder without reading new rows.
      if (csrc == CS_END_OUTBUFFER)
      {
        len -= bytes_read;
        p += bytes_read;

        if (sumout != 0)
        {
          lzOutputStream.write(outbuffer, 0, sumout);
        }
        sumout = 0;
        lenout = COMPRESS_SIZE_OUT;
        pout = 0;
      }
      else
      {
        // Returns -1 or a short count once the rows run out.
        len = tableInputStream.read(buffer, 0, COMPRESS_SIZE_IN);

        p = 0;
        pout += bytes_compressed;
        lenout -= bytes_compressed;
      }

      int[] comp_res = new int[3];

      // A -1 from the read becomes length 0, so the compressor sees the input as ended rather than
      // a negative length.
      rc = Compress.CsRCompress(csHandle, orglen, buffer, p, Math.max(len, 0), outbuffer, pout, lenout, option, comp_res);

      bytes_read = comp_res[0];
      bytes_compressed = comp_res[1];
      csrc = comp_res[2];

      // Example: a status of -3 returns 1003. The handle is closed on every exit after it is
      // obtained.
      if (csrc < 0)
      {
        int errcode = -csrc + 1000;

        Compress.CsRCloseHandle(csHandle);

        return errcode;
      }

      sumout += bytes_compressed;

      // At end of stream, the header is patched with the total size and mode ITS_MAGIC_1_LZH,
      // which decompress maps to the decompressor.
      if (csrc == CS_END_OF_STREAM)
      {
        if (sumout > 0)
        {
          lzOutputStream.write(outbuffer, 0, sumout);
        }
        lzOutputStream.flush(ITS_MAGIC_1_LZH);
        Compress.CsRCloseHandle(csHandle);
        return ITS_OK;
      }

      option = CS_NORMAL_COMPRESS;
    }
  }

  /**
   * Reads the packed header, then either copies the payload unchanged or runs the decompressor,
   * appending rows of remote_leng bytes to outputTable. Returns ITS_OK, ITS_ERROR (bad header,
   * init failure, short data or unknown mode) or 1000 plus the error status.
   */
  public static int decompress(IRfcTable outputTable, IRfcTable lzTable, int remote_leng)
  {
    int rc = 0;
    int csrc = 0;
    int total = 0;
    int readBytes = 0;
    int option = 0;
    int p = 0;
    int bytes_read = 0;
    int bytes_dec = 0;
    int len = 0;
    int[] rc_read = new int[3];

    byte[] bufferd = new byte[2080];
    byte[] outbufferd = new byte[4128];

    ItStream.LZTableInputStream lzInputStream = null;
    try
    {
      lzInputStream = new ItStream.LZTableInputStream(lzTable);
    }
    catch (ItStream.StreamException se)
    {
      return ITS_ERROR;
    }

    // Rows are remote_leng bytes long, which may differ from outputTable's own row length.
    ItStream.TableOutputStream tableOutputStream = new ItStream.TableOutputStream(outputTable, remote_leng);

    ItStream.LZHeader header = lzInputStream.getLZHeader();
    total = header.size;
    // The header's size includes its own 8 bytes. For example, a size of 1000 leaves 992 payload
    // bytes.
    total -= 8;
    int to_read;
    switch (header.magic[1])
    {
    // Uncompressed payload: copied through in chunks of at most DECOMPRESS_SIZE_OUT bytes until
    // the header's size is consumed.
    case ITS_MAGIC_1_NOCONV:
      to_read = 0;
      while (total > 0)
      {
        to_read = Math.min(total, DECOMPRESS_SIZE_OUT);

        readBytes = lzInputStream.read(outbufferd, 0, to_read);

        // The rows ran out before the size in the header.
        if (readBytes <= 0)
          return ITS_ERROR;
        tableOutputStream.write(outbufferd, 0, readBytes);

        total -= readBytes;
      }

      tableOutputStream.flush();
      return ITS_OK;
    case ITS_MAGIC_1_LZ:
    case ITS_MAGIC_1_LZH:
      option = CS_INIT_DECOMPRESS;
      bytes_read = 0;
      bytes_dec = 0;
      rc = 0;
      csrc = 0;
      p = 0;
      len = 0;

      // The compressor head stored after the LZHeader initializes the decompressor.
      readBytes = lzInputStream.read(bufferd, 0, CS_HEAD_SIZE);

      int csHandle = Compress.CsRGetHandle();

      csrc = Compress.CsRInitDecompress(csHandle, bufferd);

      if (csrc != CS_OK) {
        Compress.CsRCloseHandle(csHandle);
        return ITS_ERROR;
      }

      option = CS_NORMAL_COMPRESS;
      csrc = 0;
      while (true) {
        // Output was full: feed the unconsumed rest of the same input chunk instead of reading
        // more.
        if (csrc == CS_END_OUTBUFFER) {
          p += bytes_read;
          len -= bytes_read;
        }
        else
        {
          readBytes = lzInputStream.read(bufferd, 0, DECOMPRESS_SIZE_IN);

          len = readBytes;
          p = 0;
        }

        rc = Compress.CsRDecompress(csHandle, bufferd, p, len, outbufferd, DECOMPRESS_SIZE_OUT, option, rc_read);

        bytes_read = rc_read[0];
        bytes_dec = rc_read[1];
        csrc = rc_read[2];
        // Example: a status of -5 returns 1005, after closing the handle.
        if (csrc < 0) {
          int errcode = 1000 + -csrc;

          Compress.CsRCloseHandle(csHandle);

          return errcode;
        }

        if (bytes_dec > 0)
          tableOutputStream.write(outbufferd, 0, bytes_dec);
        // The final partial row is zero-padded by flush.
        if (csrc == CS_END_OF_STREAM) {
          tableOutputStream.flush();
          Compress.CsRCloseHandle(csHandle);

          return ITS_OK;
        }

        option = CS_NORMAL_COMPRESS;
      }
    // Any other mode byte is rejected.
    default:
      return ITS_ERROR;
    }
  }
}
