/*
 * Serializes an RFC call or reply into records written through RfcPut. A call goes through
 * ab_rfccxt2, which writes a header, the sender release, the function name and an optional UUID
 * and client id. A reply goes through ab_rfcbxt, which writes a shorter header and an optional
 * UUID. Both then write parameters and tables with rfc_extdata and finish with RfcPut.ab_rfcend.
 * Each table is sent as a size record followed by its rows, in one of three encodings chosen from
 * the low two bits of the connection protocol.
 */
package com.sap.mw.rfc.engine;

import com.sap.mw.rfc.api.IRfcComplexParameter;
import com.sap.mw.rfc.api.IRfcParameter;
import com.sap.mw.rfc.api.IRfcTable;
import com.sap.mw.rfc.data.ItStream;
import com.sap.mw.rfc.data.LZTable;
import com.sap.mw.rfc.exceptions.RfcIoException;

public abstract class RfcCall {

  /**
   * Tables whose row length times row count is at most this many bytes are not LZ-compressed; for
   * example 100 rows of 40 bytes give 4000 and fall back to another encoding.
   */
  private static long COMPRESSION_MINIMUM_TABLE_SIZE = 4096;
  public static final int MinSizeTableLZ = 8000;

  public static void ab_rfcbxt ( RfcIoOpenCntl act_cntl,
                                 IRfcParameter[] ddescr_imp,
                                 IRfcParameter[] ddescr_chn,
                                 IRfcTable[] tdescr                    )
         throws RfcIoException
  {
    // RfcBackNew must run first, because rfc_extdata writes through ctx.control, which RfcBackNew
    // sets.
    RfcCallContext context = new RfcCallContext ();
    RfcBackNew (act_cntl, context);
    rfc_extdata (context, ddescr_imp, ddescr_chn, tdescr);
    RfcBackEnd (context);
  }

  private static void RfcBackEnd (RfcCallContext ctx)
                                              throws RfcIoException
  {
      RfcPut.ab_rfcend (ctx.control);
  }

  private static void RfcBackNew (RfcIoOpenCntl act_cntl, RfcCallContext ctx)
                                          throws RfcIoException
  {
    /* Set control variable */
    ctx.control = act_cntl;

    RfcPut.ab_rfcput (act_cntl, 1280, null, 0, 0);
    /*
     * Send UUID to partner if set
     */
    if(act_cntl.rfc_uuid_set == true){
      RfcPut.ab_rfcput (act_cntl, 1300, 
                      act_cntl.rfc_uuid, act_cntl.rfc_uuid.length, 0);
      if( act_cntl.trace){
        Trc.ab_rfctrc("UUID:  RfcBackNew send the uuid to the partner:");
        Trc.ab_rfctrc(GUID.toString(act_cntl.rfc_uuid));
        Trc.ab_rfctrc("\n");
      }
    
    }
  }

  public static void rfc_table ( RfcIoOpenCntl act_cntl,
                                 IRfcTable				tabh )
         throws RfcIoException
  {
    int           rc;
    byte[]        tabinfo = new byte[8];
    int           i = 0;

    /* send  Table Info */
    byte[] tmp = RfcUtilities.STCM15(tabh.getRowLength());
    System.arraycopy(tmp, 0, tabinfo, 0, 4);
    tmp = RfcUtilities.STCM15(tabh.getNumRows());
    System.arraycopy(tmp, 0, tabinfo, 4, 4);

    RfcPut.ab_rfcput(act_cntl, 770,
                     tabinfo,  tabinfo.length, 0 );

    // Bit 2 requests LZ and bit 1 requests space compression. LZ is tried first, and if it
    // declines, its bit is cleared so the space path or the plain path is used instead. With
    // neither bit set, each row goes out whole as record 771.
    long compress = act_cntl.protocol & 3;

    if ( (compress & 2L) != 0L )
    {
      rc = send_table_lz( act_cntl, tabh );
      if (rc == 0)
        return;
      else
        compress &= ~2L;
    }

    if ( (compress & 1L) != 0L )
    {
      send_table_space( act_cntl, tabh );
      return;
    }

    send_table( act_cntl, tabh, 771 );
  }

  /**
   * Returns 1 for a small table or a failed compression, and the caller then sends the table
   * another way. On 0, the compressed rows have gone out as 773 records followed by an empty 774
   * record.
   */
  private static int send_table_lz( RfcIoOpenCntl act_cntl,
                                    IRfcTable tabh )
                throws RfcIoException
  {
    int tsize = 0;
    int LZtsize = 0;
    IRfcTable lzTable = null;
    int rc = 0;

    tsize = tabh.getNumRows() * tabh.getRowLength();

    if ( tsize <= COMPRESSION_MINIMUM_TABLE_SIZE )
      return 1;

    lzTable = new LZTable("*LZ*");
    if (lzTable == null)
      return 1;

    rc = ItStream.compress(lzTable, tabh);
    if (rc != 0)
      return 1;

    LZtsize = lzTable.getRowLength()  * 250;

    send_table( act_cntl, lzTable, 773 );
    RfcPut.ab_rfcput( act_cntl, 774, null, 0, 0 );
    return 0;
  }

  /**
   * Writes one record per row, in index order, under the given record id, each with the row's full
   * byte length.
   */
  private static void send_table( RfcIoOpenCntl act_cntl,
                                  IRfcTable tabh,
                                  int rfcid )
                          throws RfcIoException
  {
    int           i = 0;

    for (i = 0; i < tabh.getNumRows(); i++)
    {
      byte[] entry = tabh.getBytes(i);

      RfcPut.ab_rfcput (act_cntl, rfcid, entry, entry.length, 0);
    }
  }

  /**
   * Trims each row's trailing run of identical bytes, whatever their value, but keeps one byte of
   * that run.
   */
  private static void send_table_space( RfcIoOpenCntl act_cntl,
                                        IRfcTable tabh        )
                 throws RfcIoException
  {
    int leng = tabh.getRowLength();
    int fill = tabh.getNumRows();
    int         count = 0, j = 0, sendleng = 0;
    byte        last_byte = 0;
    byte[]      entry = null;

    for (count = 0; count < fill; count++)
    {
      entry = tabh.getBytes(count);

      // search last unequal byte
      sendleng = 0;
      // Scans from the end for the first byte that differs from its right neighbour. For "AB  " of
      // length 4 the scan stops at 'B' at index 1, so 3 bytes, "AB ", are sent; "ABCD" sends all
      // 4.
      j = leng-1;
      last_byte = entry[j];
      for ( ; j >= 0; j--)
      {
        if ( entry[j] != last_byte )
        {
          sendleng = j+2;
          break;
        }
        last_byte = entry[j];
      }
      // A row made of one repeated byte never breaks the scan, so only a single byte is sent.
      if ( sendleng == 0)
        sendleng = 1;

      RfcPut.ab_rfcput (act_cntl, 772, entry, sendleng, 0);
    }
  }
  public static void RfcCallEnd ( RfcIoOpenCntl act_cntl,
                                  RfcCallContext pCtx    )
                          throws RfcIoException
  {
      RfcPut.ab_rfcend (act_cntl);
  }

  private static void RfcCallNew ( RfcCallContext pCallCtx,
                                   RfcIoOpenCntl act_cntl,
                                   String functionName    )
                         throws RfcIoException
  {
	 final String saprel = AbSysInfo.SapRelease;

    int iorc = 0;

    // Marks the context as a call and records the connection that rfc_extdata writes through.
    pCallCtx.direction = RfcCallContext.DIRECTION_CALL;
    pCallCtx.control = act_cntl;

    /*
     * send function parameter part
     */
    RfcPut.ab_rfcput (act_cntl, 1282, null, 0, 0);
    // sender rel
    RfcPut.ab_rfcput_string (act_cntl, 11, saprel);

    //       send function name
    RfcPut.ab_rfcput_string (act_cntl,258,functionName);

    //       send parameter field part
    RfcPut.ab_rfcput (act_cntl,823,null,0,0);
    /*
     * Send UUID to partner if set
     */
    if(act_cntl.rfc_uuid_set == true){
      RfcPut.ab_rfcput (act_cntl, 1300, act_cntl.rfc_uuid, act_cntl.rfc_uuid.length, 0);
      if( act_cntl.trace){
        Trc.ab_rfctrc("UUID:  RfcCallNew send the uuid to the partner:");
        Trc.ab_rfctrc(GUID.toString(act_cntl.rfc_uuid));
        Trc.ab_rfctrc("\n");
      }
    }

    // The client id record 305 goes out only if a client id is set and act_cntl.accepted is false.
    if(act_cntl.th_client_id != null && !(act_cntl.accepted) ){
      /*
       * send the client id
       */
      RfcPut.ab_rfcput (act_cntl, 305, act_cntl.th_client_id, act_cntl.th_client_id.length, 0);
    }
  }

  public static int ab_rfccxt2 ( RfcIoOpenCntl act_cntl,
                           String function,
                           IRfcParameter[] ddescr_exp,
                           IRfcParameter[] ddescr_chn,
                           IRfcTable[] tdescr,
                           int rfcctx_mode )
         throws RfcIoException
  {
    int             iorc = 0;

    RfcCallContext context = new RfcCallContext ();

    // The header records from RfcCallNew must come before the parameter and table records, and
    // RfcCallEnd ends the stream. The result is 0 on completion, and failures arrive as
    // RfcIoException.
    RfcCallNew(context, act_cntl, function);

    rfc_extdata (context, ddescr_exp, ddescr_chn, tdescr);

    RfcCallEnd (act_cntl, context);
    return 0;
  }

  private static int rfc_extdata ( RfcCallContext pCtx,
                            IRfcParameter[] ddescr_exp,
                            IRfcParameter[] ddescr_chn,
                            IRfcTable[] tdescr              )
          throws RfcIoException
  {
    int i;
    byte[] tmp; 

    // Null arrays are skipped, so a call may carry none of a kind; TYPE_XMLDATA parameters stream their
    // own data in place of the 513/515 pair.
    if (ddescr_exp != null)
      for (i = 0; i < ddescr_exp.length ; i++) {
        //In case of XML serialized data, we will send the data instead of parameter meta data 
        if(ddescr_exp[i].getType() == IRfcParameter.TYPE_XMLDATA) {
          ((IRfcComplexParameter)ddescr_exp[i]).sendXmlDataStream(pCtx.control);
        } else {
          // Scalar parameters go out as a name record 513 followed by a 515 record holding the
          // parameter's bytes.
          RfcPut.ab_rfcput_string (pCtx.control, 513, ddescr_exp[i].getName());
           tmp = ddescr_exp[i].getBytes();
           RfcPut.ab_rfcput (pCtx.control,515,tmp,tmp.length,0);
        }
      }

    if (ddescr_chn != null)
      for (i = 0; i < ddescr_chn.length ; i++) {
        //In case of XML serialized data, we will send the data instead of parameter meta data 
        if(ddescr_chn[i].getType() == IRfcParameter.TYPE_XMLDATA) {
          ((IRfcComplexParameter)ddescr_chn[i]).sendXmlDataStream(pCtx.control);
        } else {
          RfcPut.ab_rfcput_string (pCtx.control,513,ddescr_chn[i].getName());
          tmp = ddescr_chn[i].getBytes();
          RfcPut.ab_rfcput (pCtx.control,515,tmp,tmp.length,0);
        }
      }

    if (tdescr != null) {
      for (i = 0; i < tdescr.length ; i++) {
        // Each table's name record 769 comes before the size record and rows that rfc_table
        // writes.
        RfcPut.ab_rfcput_string (pCtx.control,769,tdescr[i].getName());
        rfc_table (pCtx.control,tdescr[i]);
       }
    }
    return 0;
  }
}
