/*
 * Moves RFC data over a CPIC conversation by wrapping JNI natives, and keeps the conversation
 * state that the read, flush, write and close paths share. The key state is conv_id, the
 * deallocated, broken and all_received flags, and the cmData array that the native reads fill.
 * coxread returns one chunk per call and strips a login or trace prefix on the first read after an
 * accept. rflush drains input until the peer hands over the send right; write sends a buffer;
 * close and abort release the conversation. Most wrappers write begin and end trace entries around
 * their native call, and the static initializer must bind the natives before any native method can
 * run.
 */
package com.sap.mw.rfc.driver;

import com.sap.bc.proj.jstartup.JStartupNatives;
import com.sap.i18n.cp.ConvertXToC;
import com.sap.mw.jco.util.FastStringBuffer;
import com.sap.mw.jco.util.I18NConverters;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;
import com.sap.mw.rfc.engine.RfcUtilities;
import com.sap.mw.rfc.engine.Trc;

public abstract class CpicDriver extends RfcDriver {
  public final static int CM_INVALID_HDL=-1,CM_DONT_WAIT=-2;
  /**
   * Conversation id of SAP_CONV_ID_LN bytes; it is passed to most conversation natives and copied
   * out by info.
   */
  byte[] conv_id;
  /**
   * After every completed read, cm_data_received and cm_status_received hold the raw native value
   * plus one; rflush keeps this too, by incrementing status only after its loop or on an error
   * exit.
   */
  protected int cm_retcode,cm_data_received,cm_status_received,sysnr;
  /**
   * Wall-clock milliseconds of the last successful read, flush or write, or of the last close or
   * abort.
   */
  long tOfLastIO;
  /**
   * Once deallocated or broken is set, coxread returns 10, rflush returns 1 and write returns 5
   * without calling native code; accepted is consumed by the first coxread.
   */
  protected boolean all_received,broken,deallocated,accepted,server_mode 
    ,registered, tp_accepted;
  protected int reg_handle;
  /**
   * Out array for native reads: [0] data-received code, [1] status code, [2] received byte count;
   * coxread and rflush both overwrite it.
   */
  int[] cmData;
  /**
   * Cleared after a non-blocking read is traced, so repeated polls do not flood the trace.
   */
  private boolean trace_coxread = true;

  /**
   * The two 12-byte headers are returned by get_com_head and written by ab_drvfill; ebcdic_trace
   * is matched at offset 45 of a login block, and ebcdic_conncpic must begin the first message
   * after an accept.
   */
  protected static final byte[] 
  com_head= { (byte)(0xd9), (byte)(0xc6), (byte)(0xc3), (byte)(0xf0),    // EBCDIC "RFC000000000"
               (byte)0xf0, (byte)0xf0, (byte)0xf0, (byte)0xf0,
               (byte)0xf0, (byte)0xf0, (byte)0xf0, (byte)0xf0
  },
  trace_com_head= { (byte)(0xd9), (byte)(0xc6), (byte)(0xc3), (byte)(0xf0),    // EBCDIC "RFC00000000T"
               (byte)0xf0, (byte)0xf0, (byte)0xf0, (byte)0xf0,
               (byte)0xf0, (byte)0xf0, (byte)0xf0, (byte)0xe3
  },

  ebcdic_trace= { (byte) 0xe3, (byte) 0xd9, (byte) 0xc1, (byte) 0xc3,  (byte) 0xc5 }, //  "TRACE"
  ebcdic_conncpic={(byte)(0xc3), (byte)(0xd6), (byte)(0xd5), (byte)(0xd5), (byte)(0xc3), (byte)(0xd7), (byte)(0xc9), (byte)(0xc3)};  // CONNCPIC  
      
  /**
   * If a deallocation message starts with these bytes and is at least APCDUMMY_LN long, the first
   * APCDUMMY_LN bytes are skipped before the rest becomes the message text.
   */
  private static final byte[]
  appcfree  = { (byte) 0xc6, (byte) 0xd9, (byte) 0xc5, (byte) 0xc5 };  // EBCDIC "FREE"
  
  /**
   * Sets the conv_id size allocated in the constructor and the byte count that info copies.
   */
  public static int SAP_CONV_ID_LN = 8;          

  protected static final String
    INT_SOCK_COMM = "I",
    REG_SOCK_COMM = "R",
    EXT_SOCK_COMM = "E";
  protected static final int  APCDUMMY_LN = 12;
  public static final int  RFCOPT_RFCHOST_LN = 100;

  /**
   * CM_DEALLOCATED_NORMAL is the only nonzero read code that can still carry usable data or a
   * message; coxread and rflush treat any other nonzero code as an error.
   */
  public static final int CM_OK=0,CM_SAP_TIMEOUT_RETRY=10001,CM_SAP_PING_RECEIVED=10003;
  public static final int CM_SEND_RECEIVED=1,CM_DEALLOCATED_NORMAL=18,CM_PRODUCT_SPECIFIC_ERROR=20;
  public static final int CM_NO_DATA_RECEIVED=0;
  /**
   * Passed to cpic_coxread; only COXREAD_NOBLOCK changes how tracing behaves.
   */
  public static final int COXREAD_WAIT=0,COXREAD_NOBLOCK=1;


  /**
   * Returns a fixed size, whatever the connection.
   */
  public int devbuf(){
    return 16000;                    
  }
  /**
   * Reads nothing and only reports zero bytes in bytes_read[0].
   */
  public void wait(byte[] buffer,int bufsize,int[] bytes_read){
    bytes_read[0]=0;
  }
  //constructor
  protected CpicDriver(RfcIoOpenCntl cntl){
    // Both arrays are allocated here, so every native call sees a conv_id and cmData of the
    // expected sizes.
    super(cntl);
    conv_id = new byte[SAP_CONV_ID_LN];          
    cmData = new int[3];
  }

  /**
   * Reads the payload that came with a normal deallocation and returns 0 when it ends in the 0xff
   * end bytes, letting the caller keep the data; 1 when there is nothing, so the caller returns
   * 10; and 2 when text is left, stored as the message, so the caller returns 33.
   */
  protected int deallocated_normal_ext(int data_received,byte[] buffer,int received_leng){
    // Both flags are set before any check, so even a 0 return leaves the conversation closed for
    // later calls.
    deallocated=true;
    act_cntl.close_pending=true;
    if (data_received==CM_NO_DATA_RECEIVED){
      setMessageTRC("connection closed without message (CM_NO_DATA_RECEIVED)");
      return 1;
    }
    else{
      if (received_leng<=0){
        setMessageTRC("connection closed without message");
        return 1;
      }
    }    
    int l=received_leng,ptr=0;
    // Example: a 5-byte payload whose last two bytes are 0xff returns 0 at once, before the prefix
    // check.
    if (received_leng>=2&&buffer[received_leng-2 ]==((byte)0xff)&& buffer[ptr+received_leng-1 ]==((byte)0xff)){
      setMessage("connection closed without message");
      return 0;
    }
    else{
      if (received_leng==1&&buffer[ptr ]==((byte)0xff)){
        setMessage("connection closed without message");
        return 0;
      }
    }
    int ret=1;
    // Example: a 20-byte payload starting with the four bytes gives l=8 and ptr=12; with only 4
    // bytes the prefix stays in and is converted as text.
    if (received_leng>=appcfree.length && RfcUtilities.byteArraySequenceEquals(buffer,0,appcfree,0,appcfree.length)){       // pattern "appcfree''
      if (received_leng>=APCDUMMY_LN ){
        l-=APCDUMMY_LN;
        ptr+=APCDUMMY_LN;
      }
    }
    if (l>0){
      char[] buffer_ = null;
      // Converts the l bytes from ptr into chars with the converter looked up for "0100".
      ConvertXToC conv = I18NConverters.getConvertXToC("0100");
      buffer_ = conv.ConvertArr(buffer, ptr, l);

      if (buffer_!=null){
        String msg = new String(buffer_);
        setMessage(msg);
      }
      // Still returns 2 when conversion yields null, in which case the previous message is kept.
      ret= 2;   // warning
    }else{
      // Example: a payload of exactly APCDUMMY_LN bytes with the prefix leaves l=0, so the message
      // is cleared and 1 is returned.
      clearMessage();
    }
    return ret;
  }

  /**
   * Reads one chunk into buffer and leaves the payload at index 0 with its length in
   * bytes_read[0]. Returns 0 on success, -1 straight from the native call, 5 on a CPIC error, 8
   * when no payload or a short login block arrives, 10 when the conversation has ended, and 33
   * when it ended with a message.
   */
  protected int coxread(byte[]buffer,int bufsize,int[]bytes_read,int wait){
    int rc=0,cm_org_data_received=0,input_size=0,input_ptr=0,d_rc,received_leng=0;
    if (deallocated||broken){         //end of conversation
      if (act_cntl.trace) Trc.ab_rfctrc("coxread :: Error : "+Integer.toString(10));
      return 10;
    }      
    rc=cpic_coxread(conv_id,wait,buffer,cmData);                         // read header + R3_data
    // -1 returns before cmData is read, so the fields, flags and bytes_read keep their previous
    // values.
    if (rc == -1){
      return rc;
    }
    cm_data_received = cmData[0];
    cm_status_received = cmData[1];
    received_leng = cmData[2];
    // The raw value is kept because deallocated_normal_ext compares it with CM_NO_DATA_RECEIVED
    // after the fields have been incremented.
    cm_org_data_received=cm_data_received;
    all_received=(cm_status_received==CM_SEND_RECEIVED);
    cm_retcode=rc;
    cm_data_received++;
    cm_status_received++;
    // Any nonzero code, including a normal deallocation, sets deallocated, so the next coxread
    // returns 10 early.
    if (rc!=0) deallocated=true;
    if (rc!=0&&rc!=CM_DEALLOCATED_NORMAL){
      get_cpic_error("CMRCV");
      return 5;
    }
    // When deallocated_normal_ext returns 0, the data that came with the deallocation is handled
    // below like a normal chunk.
    if (rc==CM_DEALLOCATED_NORMAL){           //end of conversation
      d_rc=deallocated_normal_ext(cm_org_data_received,buffer,received_leng);
      if (d_rc!=0){
        if (act_cntl.trace) Trc.ab_rfctrc("coxread :: Error : "+Integer.toString(10));
        return ((d_rc==2)?33:10);
      }
    }
    // The length reported by the native call is capped at the buffer length.
    input_size=Math.min(buffer.length,received_leng);// at most one buffer per read

    input_ptr=0;
    // Only the first read after an accept checks for a login block or a trace flag; accepted is
    // cleared even when this read fails.
    if (accepted){
      accepted=false;
      // At most ebcdic_conncpic.length bytes are compared, so a 3-byte input matching the first 3
      // bytes enters this branch and then fails the 75-byte check with 8.
      if (RfcUtilities.byteArraySequenceEquals(buffer,0,ebcdic_conncpic,0,Math.min(ebcdic_conncpic.length,input_size)) ){                                                      // "CONNCPIC" expected
        // The login block takes the first 75 bytes, and its trace marker sits at offset 45.
        if (input_size<75) {
          broken=true;
          setMessageTRC("CPIC-CALL: 'CMRCV'\n no login data received\n");
          if (act_cntl.trace) Trc.ab_rfctrc("coxread :: Error : "+Integer.toString(8));
          return 8;
        }
        if (RfcUtilities.byteArraySequenceEquals(buffer,45,ebcdic_trace,0,ebcdic_trace.length)){
          act_cntl.trace=true;
        }
        input_size-=75;              // rest w.o. login data
        input_ptr +=75;
      }else{
        // Byte 0 is tested even when input_size is 0; a match then makes input_size -1, which
        // fails below with 8.
        if (buffer[input_ptr]=='T'||buffer[input_ptr]==((byte) 0xe3)){   // trace flag, ASCII or EBCDIC 'T'
          act_cntl.trace=true;
          input_size--;
          input_ptr++;
        }
      }
    }
    bytes_read[0]=input_size;
    // Example: exactly 75 bytes of login data leave input_size 0, so the conversation is marked
    // broken and 8 is returned.
    if (input_size<=0){                                      //end of communication
      broken=true;
      setMessage("CPIC-CALL: 'CMRCV'\n"+getMessage()+'\n');
      if (act_cntl.trace) Trc.ab_rfctrc("coxread :: Error : "+Integer.toString(8));
      return 8;
    }
    if (input_ptr>0){                     // delete login- or trace-info
      // Moves the payload over the stripped prefix, so callers always read from index 0.
      System.arraycopy(buffer,input_ptr,buffer,0,input_size); 
    }
    tOfLastIO = System.currentTimeMillis();
    return CM_OK;
  }

  // 1. close conversation from user
  @Override public synchronized void close(){                 // java-application wants to close connection 
    coxclose(conv_id,reg_handle,deallocated,registered);
    if (!deallocated){
      deallocated=true;
    }
    if (registered) {
      registered=false;
    }
    tOfLastIO = System.currentTimeMillis();
  }

  // 1. abort conversation from user
  public synchronized void abort(){                 // java-application wants to abort connection 
    coxabort(conv_id,reg_handle,deallocated,registered);
    if (!deallocated){
      deallocated=true;
    }
    if (registered) {
      registered=false;
    }
    tOfLastIO = System.currentTimeMillis();
  }

  /**
   * Returns the shared static arrays themselves, so writing into the result would change the
   * header for every driver.
   */
  protected byte[] get_com_head(boolean trace){
    if (trace)
      return trace_com_head;
    else
      return com_head;
  }

  /**
   * Only set_get 1 changes server_mode, from the RFCPROT_SERVER_MODE bit of proto; proto is
   * returned unchanged in both modes.
   */
  public synchronized int proto(int set_get,int proto){
    if (set_get==1) {   // set
      server_mode=false;
      if (0!=(proto&RfcIoOpenCntl.RFCPROT_SERVER_MODE)) server_mode=true;
    }
    return proto;
  }

  /**
   * Copies the header to index 0 of act_cntl.m_buffer, then advances m_buffer_ptr and lowers
   * m_bytes_free by its length, which is 12 for either header. Returns 1 and leaves the buffer
   * alone when there is no control or fewer free bytes than that.
   */
  public int ab_drvfill(byte[] com_head){
    int bufsize=com_head.length;
    if (act_cntl==null){
      return 1;
    }
    if(act_cntl!=null && act_cntl.m_bytes_free>=bufsize){
      System.arraycopy(com_head,0,act_cntl.m_buffer,0,bufsize);
      act_cntl.m_buffer_ptr  +=bufsize;
      act_cntl.m_bytes_free  -=bufsize;
      return CM_OK;
    }else{
      return 1;
    }
  }

  /**
   * Discards unread input in 1000-byte chunks until the raw status equals CM_SEND_RECEIVED. A
   * normal deallocation that deallocated_normal_ext scores 0 keeps the loop going; other outcomes
   * return 5, 10 or 33, as in coxread.
   */
  public synchronized int rflush(){               // flush pending input
    byte[] buffer=new byte[1000];
    int req_leng=0,rc=0,received_leng=0;
    if (deallocated||broken){                          //end of conversation
      if (act_cntl.trace) Trc.ab_rfctrc("rflush :: Error : (deallocated or broken)");
      return 1;
    }
    if (!all_received){
      do{
        int cm_org_data_received=0;
        req_leng=buffer.length;
        rc=rflushCMRCV(conv_id,buffer,req_leng,cmData);
        cm_data_received = cmData[0];
        cm_status_received = cmData[1];
        received_leng = cmData[2];
        cm_org_data_received=cm_data_received;
        cm_data_received++;
        // The CPIC error text is stored even for a normal deallocation, and deallocated_normal_ext
        // may then replace it.
        if (rc!=0) {deallocated=true; get_cpic_error("CMRCV (Flush)");}
        if (rc!=0&&rc!=CM_DEALLOCATED_NORMAL){
          cm_status_received++;
          get_cpic_error("CMRCV");
          return 5;
        }
        if (rc==CM_DEALLOCATED_NORMAL){           //end of conversation
          int d_rc=deallocated_normal_ext(cm_org_data_received,buffer,received_leng);
          if (d_rc!=0){
            cm_status_received++;
            tOfLastIO = System.currentTimeMillis();
            if (act_cntl.trace) Trc.ab_rfctrc("rflush :: Error : "+Integer.toString(d_rc));
            return ((d_rc==2)?33:10);
          }
        }
      }while(cm_status_received!=CM_SEND_RECEIVED);
      // Restores the raw-plus-one form of the status field after the loop compared raw values.
      cm_status_received++;
      all_received=true;
    }
    tOfLastIO = System.currentTimeMillis();
    return CM_OK;                                   // all desired data are received
  }

  /**
   * Sends buffersize bytes of buffer in one CMSEND; any nonzero result sets deallocated, so later
   * writes return 5 without native calls.
   */
  public  synchronized int write(byte[]buffer,int buffersize,boolean last){
    int rc=0;
    if (deallocated||broken){                          //end of conversation
      act_cntl.ab_rfcmsgset("CPIC-CALL: 'CMSEND'\n; connection closed\n");
      return 5;
    }
    rc=CMSEND(conv_id,buffer,buffersize);       // for rfc call
    if (rc!=CM_OK){
          deallocated=true;
          get_cpic_error("CMSEND");
          return 5;
        }
    tOfLastIO = System.currentTimeMillis();
    return CM_OK;
  }

  //get info of conn 
  public synchronized void info(byte[] info){
    System.arraycopy(conv_id,0,info,0,SAP_CONV_ID_LN);
  }


  /**
   * Builds the text from the call name, the conversation id and the native detail or a fixed
   * fallback, then stores it as the driver message and returns it. act_cntl is checked for null
   * only before tracing.
   */
  protected String get_cpic_error(String cpic_call){
    String ptr=SAP_CMPERR(),msg=null;
    FastStringBuffer msgBuf = new FastStringBuffer(100);
    msgBuf.append("CPIC-CALL: ").append(cpic_call).append(" on convId: ");
    Trc.printConversationID(conv_id, msgBuf);
    msgBuf.append('\n');

    if (ptr!=null) msgBuf.append(ptr);   
    else msgBuf.append("No specific info available");
    
    msg = msgBuf.toString();
     
    if ((null != act_cntl) && act_cntl.trace) Trc.ab_rfctrc("get_cpic_error :: Error : "+msg);
    //Save the error message in the driver
    setMessage(msg); 

    return msg;
  }

  public static native String getTraceFileName();

  //RFC Server JNI function 
  public static synchronized native int INIT();

  /**
   * Writes most parameters to the trace before the native call, leaving out cpic_trace and
   * return_code. act_cntl must be non-null because its trace flag is read.
   */
  protected   int SAP_CMINIT3(byte[] conv_id,String sym_dest_name,String lu,String tp,
                                  String gw_host,String gw_serv,String prot,int cpic_trace,int snc_mode,
                                  int snc_qop,String snc_myname,String snc_partnername,String snc_lib,
                                  int return_code)  {     // Aufbau Datenverbindung SPI/RFC
    int rc = 0;
    if (act_cntl.trace) {
      StringBuffer text = new StringBuffer(256);
      Trc.TCpicNativeBegin("SAP_CMINIT3", act_cntl.hrfc, conv_id);
      text.append("    sym_dest_name: ").append(sym_dest_name).append("\n");
      text.append("    lu: ").append(lu).append("\n");
      text.append("    tp: ").append(tp).append("\n");
      text.append("    gw_host: ").append(gw_host).append("\n");
      text.append("    gw_serv: ").append(gw_serv).append("\n");
      text.append("    prot: ").append(prot).append("\n");
      text.append("    snc_mode: ").append(snc_mode).append("\n");
      text.append("    snc_qop: ").append(snc_qop).append("\n");
      text.append("    snc_myname: ").append(snc_myname).append("\n");
      text.append("    snc_partnername: ").append(snc_partnername).append("\n");
      text.append("    snc_lib: ").append(snc_lib).append("\n");
      Trc.ab_rfctrc(text.toString());
    }

    rc=nativeSAP_CMINIT3( conv_id,sym_dest_name,lu,tp,
                                  gw_host,gw_serv,prot,cpic_trace,snc_mode,
                                  snc_qop,snc_myname,snc_partnername,snc_lib,
                                  return_code);

    if (act_cntl.trace) Trc.TCpicNativeEnd("SAP_CMINIT3", act_cntl.hrfc, conv_id, rc);
    return rc;
  }

  private static native int nativeSAP_CMINIT3(byte[] conv_id, String sym_dest_name, String lu, String tp,
                                              String gw_host, String gw_serv, String prot, int cpic_trace, int snc_mode,
                                              int snc_qop, String snc_myname, String snc_partnername, String snc_lib,
                                              int return_code);

  /**
   * The ipadr and port arrays go straight to the native call; with tracing on, rc is logged both
   * as text and in the end entry.
   */
  protected  int get_MS(String group,String mshost,String msserv,byte[] ipadr,
              int[] port) {
    int rc = 0;
    if (act_cntl.trace) {
      StringBuffer text = new StringBuffer(256);
      Trc.TCpicNativeBegin("get_MS", act_cntl.hrfc, null);
      text.append("    group: ").append(group).append("\n");
      text.append("    mshost: ").append(mshost).append("\n");
      text.append("    msserv: ").append(msserv).append("\n");
      Trc.ab_rfctrc(text.toString());
    }

    rc=nativeGet_MS( group, mshost, msserv, ipadr, port);

    if (act_cntl.trace) {
      Trc.ab_rfctrc("    rc : "+rc+"\n");
      Trc.TCpicNativeEnd("get_MS", act_cntl.hrfc, null, rc);
    }
    return rc;
  }

  /**
   * Being static synchronized, calls are serialized on the class lock across all driver instances.
   */
  private synchronized static native int nativeGet_MS(String group,String mshost,String msserv,byte[] ipadr,
              int[] port);

  /**
   * Unlike get_MS, it writes the parameter text before the begin trace entry.
   */
  protected  int get_MS_SNC(String group,String mshost,String msserv,String sncname_msg,byte[] sncname_app,byte[] ipadr,
              int[] port) {
    int rc = 0;
    if (act_cntl.trace) {
      StringBuffer text = new StringBuffer(256);
      text.append("    group: ").append(group).append("\n");
      text.append("    mshost: ").append(mshost).append("\n");
      text.append("    msserv: ").append(msserv).append("\n");
      text.append("    sncname_msg: ").append(sncname_msg).append("\n");
      Trc.ab_rfctrc(text.toString());
      Trc.TCpicNativeBegin("get_MS_SNC", act_cntl.hrfc, null);
    }

    rc=nativeGet_MS_SNC(group, mshost, msserv, sncname_msg, sncname_app, ipadr, port);

    if (act_cntl.trace) {
      Trc.ab_rfctrc("    rc : "+rc+"\n");
      Trc.TCpicNativeEnd("get_MS_SNC", act_cntl.hrfc, null, rc);
    }
    return rc;
  }

  private synchronized static native int nativeGet_MS_SNC(String group,String mshost,String msserv,String sncnameMsg,byte[] sncnameApp,byte[] ipadr,
              int[] port);

  /**
   * Like most wrappers below, writes begin and end trace entries only when act_cntl.trace is set
   * and returns the native code unchanged.
   */
  protected int CMSPLN(byte[] conv_id,String lu_buf) {
    int rc = 0;
    if (act_cntl.trace) Trc.TCpicNativeBegin("CMSPLN", act_cntl.hrfc, conv_id);

    rc=nativeCMSPLN(conv_id, lu_buf);

    if (act_cntl.trace) Trc.TCpicNativeEnd("CMSPLN", act_cntl.hrfc, conv_id, rc);
    return rc;
  }

  private native static int nativeCMSPLN(byte[] conv_id, String lu_buf);

  protected  int CMALLC(byte[] conv_id) {
    int rc = 0;
    if (act_cntl.trace) Trc.TCpicNativeBegin("CMALLC", act_cntl.hrfc, conv_id);

    rc=nativeCMALLC(conv_id);

    if (act_cntl.trace) Trc.TCpicNativeEnd("CMALLC", act_cntl.hrfc, conv_id, rc);
    return rc;
  }

  private static native int nativeCMALLC(byte[] conv_id);


  // 2-nd close conversation from user
  protected void coxclose(byte[] conv_id,int reg_handle,boolean deallocated,boolean registered){
    if (act_cntl.trace) Trc.TCpicNativeBegin("coxclose", act_cntl.hrfc, conv_id);

    nativeCoxclose(conv_id, reg_handle, deallocated, registered);

    if (act_cntl.trace) Trc.TCpicNativeEnd("coxclose", act_cntl.hrfc, conv_id, 0);
  }

  private native static void nativeCoxclose(byte[] conv_id, int reg_handle, boolean deallocated, boolean registered);

  protected int CMSEND(byte[] conv_id, byte[] buffer,int buffersize) {
    int rc = 0;
    if (act_cntl.trace) Trc.TCpicNativeBegin("CMSEND", act_cntl.hrfc, conv_id);

    rc=nativeCMSEND(conv_id, buffer, buffersize);

    if (act_cntl.trace) Trc.TCpicNativeEnd("CMSEND", act_cntl.hrfc, conv_id, rc);
    return rc;
  }

  private native static int nativeCMSEND(byte[] conv_id, byte[] buffer,int buffersize);

  /**
   * Example: polls with COXREAD_NOBLOCK that keep returning -1 trace only the first begin and no
   * end. The first result other than -1 traces an end and re-enables tracing; any other wait mode
   * always traces its begin.
   */
  protected int cpic_coxread(byte[] conv_id,int wait,byte[] cpic_buffer,int[] cm_data) {
    int rc = 0;
    if (act_cntl.trace) {
      if (wait!=COXREAD_NOBLOCK) trace_coxread = true;  //non-blocking reads are traced only once
      if (trace_coxread) Trc.TCpicNativeBegin("cpic_coxread", act_cntl.hrfc, conv_id);
      if (wait==COXREAD_NOBLOCK) trace_coxread = false;
    }

    rc=nativeCpic_coxread(conv_id, wait, cpic_buffer, cm_data);

    if (act_cntl.trace) {
      if (rc!=-1) trace_coxread=true;   //trace the end once the read returns a result
      if (trace_coxread) Trc.TCpicNativeEnd("cpic_coxread", act_cntl.hrfc, conv_id, rc);
    }
    return rc;
  }

  private native static int nativeCpic_coxread(byte[] conv_id,int wait,byte[] cpic_buffer,int[] cm_data);

  protected native static String SAP_CMPERR();

  /**
   * Calls SAP_CMREGTP2.
   * @param tpname String, transaction program name
   * @param gwhost String, gateway host name
   * @param gwserv String, gateway service name
   * @param reg_handle int[idx0]: registration handle
   * @param myname String, name of the server as it should be know to SNC
   * @param lib String, name of the wrapper library
   * @param qop byte, quality of protection
   * @param snc_mode_on boolean, signals if SNC should be applied
   * @return int, CPIC return code
   */
  protected int SAP_CMREGTP2(String tpname,String gwhost,String gwserv,int[] reg_handle
    ,String myname,String lib,byte qop,boolean snc_mode_on) {
    int rc = 0;
    if (act_cntl.trace) Trc.TCpicNativeBegin("SAP_CMREGTP2", act_cntl.hrfc, null);

    rc=nativeSAP_CMREGTP2(tpname, gwhost, gwserv, reg_handle, myname, lib, qop, snc_mode_on);

    if (act_cntl.trace) Trc.TCpicNativeEnd("SAP_CMREGTP2", act_cntl.hrfc, null, rc);
    return rc;
  }

  private native static int nativeSAP_CMREGTP2(String tpname, String gwhost, String gwserv, int[] reg_handle
    , String myname, String lib, byte qop, boolean snc_mode_on);

    /**
         * Calls  SAP_CMREGTP3 to register a new transaction program.
         * @param tpname TP of interest for resuming
         * @param gwhost gateway host name
         * @param gwserv gateway service name
         * @param reg_handle output parameter; will contain the reg handle to be used
         * for the next CMLISTEN call
         * @param myname name of the server as it should be know to SNC
         * @param lib path to SNC wrapper library
         * @param qop Quality of Protection to be used
         * @param snc_mode_on whether to use SNC or not
         * @return error code of SAP_CMREGTP3
         */
        protected int SAP_CMREGTP3(String tpname,String gwhost,String gwserv,
            int[] reg_handle,String myname,String lib,byte qop,boolean snc_mode_on){
          int rc = 0;
          if (act_cntl.trace) Trc.TCpicNativeBegin("SAP_CMREGTP3", act_cntl.hrfc, null);

          rc=nativeSAP_CMREGTP3(tpname, gwhost, gwserv, reg_handle, myname, lib, qop, snc_mode_on);

          if (act_cntl.trace) Trc.TCpicNativeEnd("SAP_CMREGTP3", act_cntl.hrfc, null, rc);
          return rc;
        }

  private native static int nativeSAP_CMREGTP3(String tpname, String gwhost, String gwserv,
        int[] reg_handle, String myname, String lib, byte qop, boolean snc_mode_on);

  /**
         * Unregister as transaction program to get no further notifications from CPIC.
         * @param reg_handle registration handle of the TP to be unregistered
         * @return CPIC error code of SAP_CMUNREGTP3
         */
        protected int SAP_CMUNREGTP3(int reg_handle){
          int rc = 0;
          if (act_cntl.trace) Trc.TCpicNativeBegin("SAP_CMUNREGTP3", act_cntl.hrfc, null);

          rc=nativeSAP_CMUNREGTP3(reg_handle);

          if (act_cntl.trace) Trc.TCpicNativeEnd("SAP_CMUNREGTP3", act_cntl.hrfc, null, rc);
          return rc;
        }

  private native static int nativeSAP_CMUNREGTP3(int reg_handle);

  /**
   * @param timeout time to wait
   * @return int, CPIC return code
   */
  public static int SAP_CMLISTEN(int timeout) {
    int rc = 0;
    boolean trace = RfcIoOpenCntl.isGeneralTraceOn();
    if (trace) Trc.TCpicNativeBegin("SAP_CMLISTEN", 0L, null);

    rc=nativeSAP_CMLISTEN(timeout);

    if (trace) Trc.TCpicNativeEnd("SAP_CMLISTEN", 0L, null, rc);
    return rc;
  }

  private native static int nativeSAP_CMLISTEN(int timeout);

  protected int SAP_CMLISTEN3(byte[] conv_id) {
    int rc = 0;
    if (act_cntl.trace) Trc.TCpicNativeBegin("SAP_CMLISTEN3", act_cntl.hrfc, conv_id);

    rc=nativeSAP_CMLISTEN3(conv_id);

    if (act_cntl.trace) Trc.TCpicNativeEnd("SAP_CMLISTEN3", act_cntl.hrfc, conv_id, rc);
    return rc;
  }

  private native static int nativeSAP_CMLISTEN3(byte[] conv_id);

  /**
   * Traces with a null conversation id, although conv_id is passed to the native call.
   */
  protected int SAP_CMACCPTP3(byte[] conv_id,int reg_handle,int wtime_cpic) {
    int rc = 0;
    if (act_cntl.trace) Trc.TCpicNativeBegin("SAP_CMACCPTP3", act_cntl.hrfc, null);

    rc=nativeSAP_CMACCPTP3(conv_id, reg_handle, wtime_cpic);

    if (act_cntl.trace) Trc.TCpicNativeEnd("SAP_CMACCPTP3", act_cntl.hrfc, null, rc);
    return rc;
  }

  private native static int nativeSAP_CMACCPTP3(byte[] conv_id,int reg_handle,int wtime_cpic);

  /**
   * @param reg_handle to receive the handle of the request socket
   */
  public static int  SAP_CMGETNEXTHDL(int[] reg_handle) {
    int rc = 0;
    boolean trace = RfcIoOpenCntl.isGeneralTraceOn();
    if (trace) Trc.TCpicNativeBegin("SAP_CMGETNEXTHDL", 0L, null);

    rc = nativeSAP_CMGETNEXTHDL(reg_handle);

    if (trace) Trc.TCpicNativeEnd("SAP_CMGETNEXTHDL", 0L, null, rc);
    return rc;
  }

  private native static int nativeSAP_CMGETNEXTHDL(int[] reg_handle);

  /**
   * Calls the native directly, without trace entries.
   */
  public static int setCpicTrace(int th, String trcFile) {
    return nativeSetCpicTrace(th,trcFile);
  }

  private native static int nativeSetCpicTrace(int th, String trcFile);

  public static int getCpicTrace() {
    return nativeGetCpicTrace();
  }

  private native static int nativeGetCpicTrace();

  // 2-nd abort conversation from user
  protected void coxabort(byte[] conv_id,int reg_handle,boolean deallocated,boolean registered){
    if (act_cntl.trace) Trc.TCpicNativeBegin("coxabort", act_cntl.hrfc, conv_id);

    nativeCoxabort(conv_id,reg_handle,deallocated,registered);

    if (act_cntl.trace) Trc.TCpicNativeEnd("coxabort", act_cntl.hrfc, conv_id, 0);
  }

  private native static void nativeCoxabort(byte[] conv_id,int reg_handle,boolean deallocated,boolean registered);


  /**
   * Unlike SAP_CMACCPTP3, writes no trace entries.
   */
  protected int SAP_CMACCPTP(byte[] conv_id,int reg_handle,int wtime_cpic) {
    return nativeSAP_CMACCPTP(conv_id, reg_handle, wtime_cpic);
  }

  private native static int nativeSAP_CMACCPTP(byte[] conv_id,int reg_handle,int wtime_cpic);



  protected int rflushCMRCV(byte[] conv_id, byte[] buffer,
                            int req_leng, int[] rc_arr) {
    int rc = 0;
    if (act_cntl.trace) Trc.TCpicNativeBegin("rflushCMRCV", act_cntl.hrfc, conv_id);

    rc=nativeRflushCMRCV(conv_id, buffer, req_leng, rc_arr);

    if (act_cntl.trace) Trc.TCpicNativeEnd("rflushCMRCV", act_cntl.hrfc, conv_id, rc);
    return rc;
  }

  private native static int nativeRflushCMRCV(byte[] conv_id, byte[] buffer,
                                              int req_leng, int[] rc_arr);

  protected int CMDEAL(byte[] conv_id) {
    int rc = 0;
    if (act_cntl.trace) Trc.TCpicNativeBegin("CMDEAL", act_cntl.hrfc, conv_id);

    rc=nativeCMDEAL(conv_id);

    if (act_cntl.trace) Trc.TCpicNativeEnd("CMDEAL", act_cntl.hrfc, conv_id, rc);
    return rc;
  }

  private native static int nativeCMDEAL(byte[] conv_id);

  public native static int nativeSncMode(byte[] conv_id);

  public native static String nativeSncPartnerName(byte[] conv_id);

  public native static int nativeSncPartnerAclKey(byte[] conv_id, byte[] snc_aclkey);

  /**
   * Ignores the native return code and joins the two ints with a dot; if the native leaves the
   * array alone, the result is "0.0".
   */
  public static String CpicGetVersion(){
	  int versionParts[] = new int[2];
	  nativeCpicGetVersion(versionParts);
	  return versionParts[0] + "." + versionParts[1];
  }
  
  public static native int nativeCpicGetVersion(int[] versionParts);

  //////////////////////////////////
  // LOADING CLASS
  ////////////////////////////////
  static {
	  // When the jstartup.mode property is set, natives are registered through JStartupNatives,
	  // otherwise the backendrfc library is loaded. Failures are only traced, so the class still
	  // loads, and a later native call throws UnsatisfiedLinkError.
	  if(System.getProperty("jstartup.mode") != null){
		  try {
			  JStartupNatives.registerNatives(CpicDriver.class);
		  }
		  catch (Exception e) {
			  Trc.criticalTrace("Class initialization failed for "
					  + CpicDriver.class.getName(), e);
		  }
		  catch (Error er) {
			  Trc.criticalTrace("Class initialization failed for "
					  + CpicDriver.class.getName(), er);
		  }
	  } else {
		  // Outside JStartup the natives come from the library of this engine.
		  try {
			  System.loadLibrary("backendrfc");
		  }
		  catch (UnsatisfiedLinkError e) {
			  Trc.criticalTrace("Loading of native library backendrfc failed", e);
		  }
	  }
  }

}
