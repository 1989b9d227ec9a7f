/*
 * Opens an outgoing CPIC conversation through the SAP gateway. open first creates a new GUID and
 * fills the driver header. It then calls cox_cpic_init, which works out protocol, LU, TP, gateway
 * host and gateway service from the option type ('B' message server, 'A' application server, 'R'
 * registered, 'E' external). Last, it allocates the conversation with CMALLC. The deallocated flag
 * is true until allocation succeeds and turns true again on the first close or abort, so CMDEAL
 * runs at most once per opened conversation. Failures set a message built by getErrorInfo and
 * return 1.
 */
package com.sap.mw.rfc.driver;

import com.sap.mw.jco.util.FastStringBuffer;
import com.sap.mw.rfc.api.RfcAcceptInfo;
import com.sap.mw.rfc.api.RfcOptions;
import com.sap.mw.rfc.engine.GUID;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;
import com.sap.mw.rfc.engine.Trc;

import java.io.UnsupportedEncodingException;

/**
  CPIC wrapper.
*/
final public class RfcTypeDirectCpic extends CpicDriver
{
public RfcTypeDirectCpic(RfcIoOpenCntl iocntl) {
        super(iocntl);
}

  /**
   * The timeout argument is not passed on. listen differs from read only in the last argument
   * given to coxread: listen passes 1, read passes 0.
   */
  public synchronized int  listen
          ( byte[]     buffer, int                 bufsize,int[]    bytes_read, int timeout)
  {
        return coxread(buffer, bufsize, bytes_read,1);
  }

  public synchronized int    read
          (byte[]           buffer, int buffersize,int[]    bytes_read)
  {
      return coxread(buffer, buffersize, bytes_read,0);
  }

  /**
    create new connection to the other end.

    return 0: OK, else 1
  */
  public synchronized int open( RfcOptions option)
  {
      int rc = 0;

       //initialize UUID for this open connection
       act_cntl.rfc_uuid = GUID.Factory.createGUID();
       // Each open gets a new GUID, and the flag marks the control's rfc_uuid as valid.
       act_cntl.rfc_uuid_set = true;
       if (act_cntl.trace) {
         Trc.ab_rfctrc("UUID: ab_coxopen create uuid:");
         Trc.ab_rfctrc(GUID.toString(act_cntl.rfc_uuid));
         Trc.ab_rfctrc("\n");
       }

       // deallocated is set before any step that can fail. A failed open therefore leaves close
       // and abort as no-ops, and the flag becomes false only after CMALLC succeeds.
       deallocated = true;
       registered = false;
       server_mode = false;
       act_cntl.signon = true;

        // For 'E' and 'R' the buffer gets the one-byte trace header only when tracing is
        // requested, and otherwise nothing is filled. Every other type always fills the
        // communication header from get_com_head.
        switch (option.getType())   {
             case 'E':
             case 'R':
                  if (option.isTrace() > 0)   rc = ab_drvfill(traceHead);
                                         break;
             default:
                    rc = ab_drvfill(get_com_head(option.isTrace() > 0));
                    break;
        }

        // A failed header fill returns 1 without setting a message.
        if (rc != 0) {
          return(1);
        }

        // cox_cpic_init sets its own message before returning 1.
        if ( cox_cpic_init( option) != 0) return 1;

        // On failure the message holds the CPIC error text and the connection parameters, not just
        // the summary line.
        rc = CMALLC(conv_id);
        if (rc != 0) {
             setMessageTRC( getErrorInfo("Connect from SAP gateway to RFC server failed",option) );
             return(1);
	}

        info(act_cntl.conv_id);
        deallocated = false;
        return 0;
  }

  /**
   * abort and close behave the same: deallocate once if the conversation is live, then record the
   * time of the last I/O.
   */
  public synchronized void       abort ( )
  {
        if (deallocated == false)  {
                CMDEAL(conv_id);
                deallocated = true;
        }
        // The timestamp is updated even when nothing was deallocated.
        tOfLastIO = System.currentTimeMillis();
        return ;
  }

  public synchronized void      close ( )
  {
        if (deallocated == false)  {
                CMDEAL(conv_id);
                deallocated = true;
        }
	tOfLastIO = System.currentTimeMillis();
        return ;
  }

  /**
   * Not synchronized and sends nothing. It returns 1 once the conversation is deallocated or
   * marked broken, and 0 otherwise.
   */
  public int wflush()
  {
    if (deallocated || broken) {
        if (true == act_cntl.trace) {
                  Trc.ab_rfctrc("wflush :: Error : (deallocated or broken)");
        }
        return 1;
    }
    return 0;
  }

  /**
   * Incoming conversations are not accepted by this driver: the result is always 1.
   */
  public synchronized int accept( RfcAcceptInfo acceptInfo)
  {
        return 1;
  }

  /**
   * Computes the connection values for the option's type, starts the conversation with SAP_CMINIT3
   * and, when the LU is non-empty, sets the partner LU name with CMSPLN. It returns 0 on success
   * or 1 after setting a message.
   */
  protected  int cox_cpic_init( RfcOptions option) {

       String proto = null;
       String lu = null;
       String tp = null;
       String target = null;
       int rc = 0, len;
       String gwhost = null;
       String gwserv = null;
       int sncMode = option.getSnc_mode();
       String sncPartnerName = option.getSnc_partnername();
       String sapRouter = option.getSaprouter();
       String sysnr;

       switch (option.getType())    {
           // Load balancing: the message server supplies the application server address and a
           // port, and the system number comes from that port.
           case 'B':
           {
                    proto = CpicDriver.INT_SOCK_COMM;
                    String mshost = option.getMshost(); if (null == mshost) mshost="";
                    String msserv = option.getMsserv();

                    // An example of the router prefix: sapRouter "/H/r1" and mshost "ms1" give
                    // "/H/r1/H/ms1". A router string that already ends in "/H/" gets nothing
                    // added.
                    if ( sapRouter != null && sapRouter.length() > 0 ) {
                        // add '/H/' to saprouter, if not present
                        FastStringBuffer mshost_buf = new FastStringBuffer(sapRouter.length()+mshost.length()+3);
                        mshost_buf.append(sapRouter);
                        if( !sapRouter.endsWith("/H/") ) {
                            mshost_buf.append("/H/");
                        }
                        mshost_buf.append(mshost);
                        mshost = mshost_buf.toString();
                    }

                    // With no message server service given, the service is derived from the system
                    // name. No name gives "sapms". A name of four digits such as "3600" is used as
                    // the port itself. Any other name, such as "PRD", gives "sapmsPRD".
                    if (msserv == null) {
                        String r3name = option.getR3name();
                        if ( r3name == null )
                        {
                            msserv = "sapms";
                        }
                        else {
                           len = r3name.length();
                           // a four-digit system name is used as port number directly
                           if (len == 4) {
                             int i;
                             for (i = 0; i < 4; ++i) {
                                 char digit = r3name.charAt(i);
                                 if ((digit < '0') || (digit > '9')) break;
                             }
                             // i reaches 4 only when all four characters are digits, because the
                             // loop breaks at the first non-digit.
                             if (i == 4) {
                               msserv = r3name;
                             } else {
                               msserv = new FastStringBuffer(8).append("sapms").append(r3name).toString();
                             }
                           } else {
                             msserv = new FastStringBuffer(8).append("sapms").append(r3name).toString();
                           }
                        }
                      }

        {
                    // get_MS and get_MS_SNC fill this buffer with the host as NUL-terminated text
                    // and put the port in port[0].
                    byte[] ipAddress = new byte[100];
                    int[] port  = new int[1];
                    if (sncMode == 0) {
                      rc = get_MS(option.getGroup(), mshost, msserv, ipAddress, port);
                      if (rc != 0) {
                        setMessageTRC( getErrorInfo("Connect to message server host failed",option) );
                        return(1);
                      }
                      // The system number is the port modulo 100, so a port of 3201 gives 1,
                      // formatted by sysNrToString. With sysnr "01" the gateway service is
                      // "sapgw01" if symbolic, or "3301" if numeric.
                      sysnr = RfcOptions.sysNrToString( port[0] % 100 );
                      if (option.useSymbolicService()) {
                        gwserv = new FastStringBuffer(7).append("sapgw").append(sysnr).toString();
                      } else {
                        gwserv = new FastStringBuffer(4).append("33").append(sysnr).toString();
                      }
                    } else {
                      // With SNC, the SNC service name gets a trailing 's' or the numeric prefix
                      // 48. The partner name is replaced by the one the message server returns in
                      // sncNameApp.
                      byte[] sncNameApp = new byte[256];
                      rc = get_MS_SNC(option.getGroup(), mshost, msserv, sncPartnerName, sncNameApp, ipAddress, port);
                      if (rc != 0) {
                        setMessageTRC( getErrorInfo("Connect to message server host failed",option) );
                        return(1);
                      }
                      sysnr = RfcOptions.sysNrToString( port[0] % 100 );
                      if (option.useSymbolicService()) {
                        gwserv = new FastStringBuffer(8).append("sapgw").append(sysnr).append('s').toString();
                      } else {
                        gwserv = new FastStringBuffer(4).append("48").append(sysnr).toString();
                      }
                      // The catch is empty because UTF-8 is a charset every Java platform must
                      // support. The text is cut at the first NUL byte.
                      try {
                        sncPartnerName = new String(sncNameApp, "UTF-8");
                        int nullPos = sncPartnerName.indexOf(0);
                        if (nullPos >= 0) sncPartnerName = sncPartnerName.substring(0,nullPos);
                      } catch (UnsupportedEncodingException e) {;}
                    }

                    try {
                      target = new String(ipAddress, "UTF-8");
                      int nullPos = target.indexOf(0);
                      if (nullPos >= 0) target = target.substring(0,nullPos);
                    } catch (UnsupportedEncodingException e) {;}
                    // The decoded host serves as both the LU and the gateway host.
                    lu = target;
                    tp = new FastStringBuffer(7).append("sapdp").append(sysnr).toString();
                    gwhost = lu;

                    // Only the gateway host gets the router prefix. act_cntl.target below keeps
                    // the plain host.
                    if ( sapRouter != null && sapRouter.length() > 0 ) {
                        // add '/H/' to saprouter, if not present
                        FastStringBuffer gwhost_buf = new FastStringBuffer(sapRouter.length()+gwhost.length()+3);
                        gwhost_buf.append(sapRouter);
                        if( !sapRouter.endsWith("/H/") ) {
                            gwhost_buf.append("/H/");
                        }
                        gwhost_buf.append(gwhost);
                        gwhost = gwhost_buf.toString();
                    }

                    act_cntl.target = new FastStringBuffer(target.length()+3).append(target).append('/').append(sysnr).toString();
                    act_cntl.sysid = option.getR3name();
        }
                  break;
           }
           // Direct application server. A missing host or system number becomes "", and the
           // gateway host defaults to the application server host.
           case 'A':
           {
                    proto = CpicDriver.INT_SOCK_COMM;
                    target = option.getAshost(); if (null == target) target="";
                    sysnr  = option.getSysnr();  if (null == sysnr)  sysnr="";
                    lu = target;
                    tp = new FastStringBuffer(7).append("sapdp").append(sysnr).toString();
                    gwhost = option.getGwhost();
                    if ( null == gwhost ) {
                        gwhost = lu;
                    }
                    if ( sapRouter != null && sapRouter.length() > 0 ) {
                        // add '/H/' to saprouter, if not present
                        FastStringBuffer gwhost_buf = new FastStringBuffer(sapRouter.length()+gwhost.length()+3);
                        gwhost_buf.append(sapRouter);
                        if( !sapRouter.endsWith("/H/") ) {
                            gwhost_buf.append("/H/");
                        }
                        gwhost_buf.append(gwhost);
                        gwhost = gwhost_buf.toString();
                    }
                    // An explicit gateway service wins, and an empty sysnr gives "". Otherwise,
                    // with sysnr "00", the service is "sapgw00", "sapgw00s" with SNC, "3300" when
                    // not symbolic, or "4800" when not symbolic with SNC.
                    gwserv = option.getGwserv();
                    if (gwserv == null) {
                      if (sysnr.length() == 0) {
                        gwserv = "";
                      } else if (option.useSymbolicService()) {
                        if (sncMode == 0) {
                          gwserv = new FastStringBuffer(7).append("sapgw").append(sysnr).toString();
                        } else {
                          gwserv = new FastStringBuffer(8).append("sapgw").append(sysnr).append('s').toString();
                        }
                      } else {
                        if (sncMode == 0) {
                          gwserv = new FastStringBuffer(4).append("33").append(sysnr).toString();
                        } else {
                          gwserv = new FastStringBuffer(4).append("48").append(sysnr).toString();
                        }
                      }
                    }

                    act_cntl.target = new FastStringBuffer(target.length()+3).append(target).append('/').append(sysnr).toString();
                    act_cntl.sysid = "<empty>";
                    break;
           }
           // Registered server. The LU stays empty, so CMSPLN is skipped, and the TP is the
           // registration name. Unlike 'A', a missing sysnr is detected by null, not by an empty
           // string.
           case 'R':
           {
                    proto = CpicDriver.REG_SOCK_COMM;
                    lu = "";
                    tp = option.getReg_name();          if (null == tp) tp="";
                    gwhost = option.getGwhost(); if (gwhost == null) gwhost="";
                    target = gwhost;
                    if ( sapRouter != null && sapRouter.length() > 0 ) {
                        // add '/H/' to saprouter, if not present
                        FastStringBuffer gwhost_buf = new FastStringBuffer(sapRouter.length()+gwhost.length()+3);
                        gwhost_buf.append(sapRouter);
                        if( !sapRouter.endsWith("/H/") ) {
                            gwhost_buf.append("/H/");
                        }
                        gwhost_buf.append(gwhost);
                        gwhost = gwhost_buf.toString();
                    }
                    gwserv = option.getGwserv();
                    if (gwserv == null) {
                      sysnr  = option.getSysnr();
                      if (sysnr == null) {
                        gwserv = "";
                      } else if (option.useSymbolicService()) {
                        if (sncMode == 0) {
                          gwserv = new FastStringBuffer(7).append("sapgw").append(sysnr).toString();
                        } else {
                          gwserv = new FastStringBuffer(8).append("sapgw").append(sysnr).append('s').toString();
                        }
                      } else {
                        if (sncMode == 0) {
                          gwserv = new FastStringBuffer(4).append("33").append(sysnr).toString();
                        } else {
                          gwserv = new FastStringBuffer(4).append("48").append(sysnr).toString();
                        }
                      }
                    }
                    // The target is the gateway host before the router prefix, a slash, then the
                    // service, for example "gw1/sapgw00".
                    act_cntl.target = new FastStringBuffer(target.length()+5).append(target).append('/').append(gwserv).toString();
                    act_cntl.sysid = "<extern>";
                    break;
           }
           // External start. It works like 'R', but the LU is the registration host, so CMSPLN
           // runs whenever that host is given.
           case 'E':
           {
                    proto = CpicDriver.EXT_SOCK_COMM;
                    lu = option.getReg_host();     if (null == lu) lu="";
                    tp = option.getReg_name();     if (null == tp) tp="";
                    gwhost = option.getGwhost(); if (gwhost == null) gwhost="";
                    target = gwhost;
                    if ( sapRouter != null && sapRouter.length() > 0 ) {
                        // add '/H/' to saprouter, if not present
                        FastStringBuffer gwhost_buf = new FastStringBuffer(sapRouter.length()+gwhost.length()+3);
                        gwhost_buf.append(sapRouter);
                        if( !sapRouter.endsWith("/H/") ) {
                            gwhost_buf.append("/H/");
                        }
                        gwhost_buf.append(gwhost);
                        gwhost = gwhost_buf.toString();
                    }
                    gwserv = option.getGwserv();
                    if (gwserv == null) {
                      sysnr  = option.getSysnr();
                      if (sysnr == null) {
                        gwserv = "";
                      } else if (option.useSymbolicService()) {
                        if (sncMode == 0) {
                          gwserv = new FastStringBuffer(7).append("sapgw").append(sysnr).toString();
                        } else {
                          gwserv = new FastStringBuffer(8).append("sapgw").append(sysnr).append('s').toString();
                        }
                      } else {
                        if (sncMode == 0) {
                          gwserv = new FastStringBuffer(4).append("33").append(sysnr).toString();
                        } else {
                          gwserv = new FastStringBuffer(4).append("48").append(sysnr).toString();
                        }
                      }
                    }
                    act_cntl.target = new FastStringBuffer(target.length()+5).append(target).append('/').append(gwserv).toString();
                    act_cntl.sysid = "<extern>";
                    break;
          }
       }

        // rc is always 0 here, because every earlier nonzero result has already returned.
        rc = SAP_CMINIT3( conv_id, option.getDestination(), lu,  tp, gwhost, gwserv, proto, option.getCpicTrace(), sncMode, option.getSnc_qop(), option.getSnc_myname(), sncPartnerName, option.getSnc_lib(), rc);

        if (rc != 0) {
            if (true == act_cntl.trace) {
                      Trc.ab_rfctrc("cox_cpic_init :: Error : " + Integer.toString(rc));
            }
            // The error code was traced above, so this uses the plain setMessage.
            setMessage( getErrorInfo("Connect to SAP gateway failed",option) );
            return(1);
        }

        // CMSPLN runs for 'A' and 'B', whose LU is the target host, and for 'E' when a
        // registration host is set.
        if (lu.length() > 0 )  {
                rc = CMSPLN( conv_id,   lu);

                if (rc != 0) {
                  if (true == act_cntl.trace) {
                          Trc.ab_rfctrc("cox_cpic_init :: Error : " + Integer.toString(rc));
                  }
                  setMessage("Cannot set R/3 or external hostname");
                  return (1);
                }
        }
        return 0;
  }

  /**
   * Builds a three-part message: the given summary, the connection parameters from
   * option.toString(true), then the CPIC error text or a fixed note when that text is null or
   * empty.
   */
  private String getErrorInfo(String message, RfcOptions option)
  {
    FastStringBuffer buffer = new FastStringBuffer(512);
    String cpicMessage = CpicDriver.SAP_CMPERR();

    // specific error message
    buffer.append(message);

    // Connection parameters
    buffer.append("\nConnection parameters: ").append(option.toString(true)).append('\n');

    // error info from SAP_CMPERR()
    if(cpicMessage == null || cpicMessage.length() == 0) {
      buffer.append("No specific error info available");
    } else {
      buffer.append(cpicMessage);
    }

    return buffer.toString();
  }

  /**
   * The one-byte header that open writes for 'E' and 'R' connections when tracing is requested.
   */
  private static byte[] traceHead= {(byte)'T'};
}
