/*
 * Records and replays RFC data blocks through an ARFCSDATA table instead of a network. open
 * switches to recording: each write appends a row with the key's TID, destination, LUW counter and
 * block counter plus a copy of buffersize bytes, then advances the block counter. accept switches
 * to playback with the table from an RfcPlaybackInfo and rewinds linno, and each read copies the
 * next row's data, at most blocksize bytes. The other operations do nothing and report success.
 */
package com.sap.mw.rfc.driver;

import com.sap.mw.jco.JCO;
import com.sap.mw.rfc.api.RfcAcceptInfo;
import com.sap.mw.rfc.api.RfcOptions;
import com.sap.mw.rfc.data.ARFCSDATA;
import com.sap.mw.rfc.data.ARfcSDataHeader;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;
import com.sap.mw.rfc.engine.RfcPlaybackInfo;
import com.sap.mw.rfc.engine.Trc;

/**
 * playback wrapper.
 */
public class RfcTypePlayback extends RfcDriver
{


public synchronized int open( RfcOptions option)
{

     pr_mode = true;

     return 0;
}

   public synchronized int accept( RfcAcceptInfo acceptInfo)
   {
        RfcPlaybackInfo info = (RfcPlaybackInfo) acceptInfo;
        pr_mode = false;

        itab_h= info.itab_h;
        linno = 0;

        return 0;
    }

   public synchronized int    write
          (byte[] buffer,   int buffersize,  boolean send_immediately)
        {
        JCO.Table data = itab_h.getTable();
        // itab_h must be set even in playback mode, because its table is fetched before this
        // check. In playback mode, writes are dropped.
        if (pr_mode == false)  {
                return 0;
        }


        data.appendRow();
        data.setValue(key.getTID(),0);
        data.setValue(key.getDestination(),1);
        data.setValue(key.getLuwCounter(),2);
        data.setValue(key.getBlockCounter(),3);
        data.setValue(java.util.Arrays.copyOf(buffer, buffersize),4);


        key.incrementBlockCounter();
        return 0;
   }


   public synchronized int read   (byte[] buffer, int  buffersize , int[] bytes_read )
   {
        byte[] ptr=null;
        JCO.Table data = itab_h.getTable();
        if (pr_mode == true)  {
                return 0;
        }
        if ( (data.getNumRows()) <= linno) {
                if (true == act_cntl.trace) {
                  Trc.ab_rfctrc("read(RfcTypePlayback) :: Finished after " + Integer.toString(linno) + " rows\n");
                }
                // Returns 10 once every row has been read. For example, with 3 rows, the fourth
                // read returns 10.
                return 10;
        }

        data.setRow(linno);
        linno++;

        ptr = data.getByteArray(4);
        // copy at most one block from the current row
        System.arraycopy(ptr, 0, buffer, 0, Math.min(blocksize,ptr.length));

        bytes_read[0] = Math.min(blocksize,ptr.length);
        return ( 0 );
   }

  public int  rflush( )
  {
        return 0;
  }

  public int   wflush( )
  {
        return 0;
  }

  public void    close( )
  {
        return;
  }

  public void    wait(byte[]     buffer, int     bufsize,int[]       bytes_read)
  {
        bytes_read[0] = 0;
        return;
  }

  public void    abort ( )
  {
        return;
  }

   /**
    * The buffer size reported to callers is the fixed ARFCSDATA block size, the same limit that
    * read applies to each row.
    */
   public int devbuf()
   {
     return blocksize;
   }

   public int listen(byte[]     buffer, int     buffersize,int[]       bytes_read,int timeout)
   {
        return(0);
   }

 public void        info(byte[] info)
  { }

  public int    proto(int set_get, int proto)
  {
      return 0;
  }


 public ARFCSDATA itab_h;
 public ARfcSDataHeader key = new ARfcSDataHeader();
 public boolean pr_mode;
 public int linno;
 private static final int blocksize = ARFCSDATA.BLOCK_SIZE;

 public RfcTypePlayback(RfcIoOpenCntl iocntl) {
     super(iocntl);
 }

}
