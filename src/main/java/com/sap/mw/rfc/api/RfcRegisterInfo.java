/*
 * Holds and checks the settings a program uses to register at a gateway: program ID, gateway host
 * and service, router and SNC options. checkParameters must run before the values are relied on.
 * It rejects missing required values and badly formed services, and may replace a "$$" placeholder
 * in gwserv with the system number. errMsgConnectParams renders the current values for error
 * texts, and toString renders them as command-line style options.
 */
package com.sap.mw.rfc.api;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.mw.jco.util.FastStringBuffer;
import com.sap.mw.rfc.engine.Trc;
import com.sap.mw.rfc.exceptions.RfcException;
import com.sap.mw.rfc.exceptions.RfcRc;

public final class RfcRegisterInfo extends RfcAcceptInfo {
  /**
   * Required by checkParameters: tpname, gwhost and gwserv. The other fields may stay null.
   */
  public String tpname;
  public String gwhost;
  public String gwserv;
  public String saprouter;
  public boolean snc_mode = false;
  /**
   * Left unset, this is 0 (RFC_SNC_QOP_INVALID). The value -1 makes both string builders leave the
   * quality out.
   */
  public byte snc_qop;
  public String snc_myname;
  public String snc_lib;
  /**
   * Returns a new String with the program ID's characters.
   */
  public String getDestination() { return new String(this.tpname); }
  public String groupKey;
  /**
   * The first problem found throws RFC_INVALID_PARAMETER, with the current connection parameters
   * appended to the message. Missing values are checked in the order program ID, host, service.
   */
  public void checkParameters() throws RfcException {
    String errMsg;
    boolean found_error = false;
    if (this.tpname == null) {
      errMsg = "Required parameter program ID ('progid') is missing" + errMsgConnectParams();
      throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, errMsg, Trc.RFC_ERROR_PROGRAM, 0L, true);
    }
    if (this.gwhost == null) {
      errMsg = "Required parameter gateway host ('gwhost') is missing" + errMsgConnectParams();
      throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, errMsg, Trc.RFC_ERROR_PROGRAM, 0L, true);
    } 
    if (this.gwserv == null) {
      errMsg = "Required parameter gateway service ('gwserv') is missing" + errMsgConnectParams();
      throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, errMsg, Trc.RFC_ERROR_PROGRAM, 0L, true);
    } 
    // A four-character gwserv must be all digits. One starting with "sapgw" must be "sapgw##",
    // "sapgw##s" or a "$$" placeholder form. Any other value passes without a format check.
    int gwservLen = this.gwserv.length();
    char actCh = Character.MIN_VALUE;
    if (gwservLen == 4) {
      int len = gwservLen;
      for (int i = 0; i < len; i++) {
        actCh = this.gwserv.charAt(i);
        if (actCh >= '0' && actCh <= '9')
          continue; 
        found_error = true;
        break;
      } 
    } else if (this.gwserv.startsWith("sapgw")) {
      // "sapgw$$" and "sapgw$$s" (exactly 7 or 8 characters) are placeholders for the local system
      // number.
      if ((gwservLen > 6) && (this.gwserv.charAt(5) == '$') && (this.gwserv.charAt(6) == '$') && ((gwservLen == 7) || ((gwservLen == 8) && (this.gwserv.charAt(7) == 's')))) {

        // Read from the JVM system properties, not from the process environment.
        String sysnrProfile = System.getProperty("SAPSYSTEM");
        if (sysnrProfile == null) {
          errMsg = "'" + this.gwserv + "'" + " as value for 'gwserv' requires SAPSYSTEM to be set in the environment" + errMsgConnectParams();

          throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, errMsg, Trc.RFC_ERROR_PROGRAM, 0L, true);
        } 
        
        String instanceName = JStartupFramework.getParam("INSTANCE_NAME");
        // Treated as dual stack only when the startup framework's INSTANCE_NAME is non-empty and
        // begins with 'D'.
        boolean isDualStack = (instanceName != null) && (instanceName.length() > 0) && (instanceName.charAt(0) == 'D');

        
        if (!isDualStack) {
          errMsg = "'" + this.gwserv + "'" + " as value for 'gwserv' is only valid in a dual stack environment" + errMsgConnectParams();

          
          throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, errMsg, Trc.RFC_ERROR_PROGRAM, 0L, true);
        } 
        
        // With SAPSYSTEM "00", "sapgw$$" becomes "sapgw00" and "sapgw$$s" becomes "sapgw00s".
        // gwserv is overwritten, so a later call checks the rewritten value through the digit
        // path.
        if (gwservLen == 7) {
          this.gwserv = new FastStringBuffer(7).append("sapgw").append(sysnrProfile).toString();
        }
        else {
          this.gwserv = new FastStringBuffer(8).append("sapgw").append(sysnrProfile).append('s').toString();
        } 
      }
      else if ((gwservLen < 7) || (gwservLen > 8)) {
        found_error = true;
      } else {
        // Only positions 5 and 6 must be digits. For example, "sapgw3a" fails here, and "sapgw33x"
        // fails the trailing 's' check below.
        for (int i = 5; i < 7; i++) { 
          actCh = this.gwserv.charAt(i);
          if (actCh >= '0' && actCh <= '9')
            continue; 
          found_error = true;
          break;
        } 
        if ((gwservLen == 8) && (this.gwserv.charAt(7) != 's'))
          found_error = true; 
      } 
    }
    if (found_error) {
      errMsg = "Parameter gateway service ('gwserv') needs to be of format ####, sapgw## or sapgw##s (where # is a digit)" + errMsgConnectParams();

      throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, errMsg, Trc.RFC_ERROR_PROGRAM, 0L, true);
    } 
  }

  /**
   * Lists only the parameters that are set. The SNC name, and the quality unless it is -1, appear
   * only when SNC mode is on.
   */
  public String errMsgConnectParams() {
    FastStringBuffer buf = new FastStringBuffer(128);
    buf.append("\n    Connection parameters:");
    if (this.tpname != null)
      buf.append(" TPNAME=").append(this.tpname); 
    if (this.gwhost != null)
      buf.append(" GWHOST=").append(this.gwhost); 
    if (this.gwserv != null)
      buf.append(" GWSERV=").append(this.gwserv); 
    if (this.saprouter != null)
      buf.append(" SAPROUTER='").append(this.saprouter).append('\''); 
    if (this.snc_mode) {
      buf.append(" SNC_MODE=1 SNC_MYNAME='").append(this.snc_myname).append('\'');

      if (this.snc_qop != -1)
        buf.append(" SNC_QOP=").append(this.snc_qop); 
    } 
    return buf.toString();
  }

  /**
   * Always emits gateway host, service and program ID. It adds router, SNC name, library, quality
   * and trace flags only when set.
   */
  public String toString() {
    FastStringBuffer buf = new FastStringBuffer(128);
    buf.append(" -g\"").append(this.gwhost);
    buf.append("\" -x\"").append(this.gwserv);
    buf.append("\" -a\"").append(this.tpname).append('"');
    if (this.saprouter != null)
      buf.append(" -r\"").append(this.saprouter).append('"'); 
    if (this.snc_mode) {
      buf.append(" -S\"").append(this.snc_myname).append('"');
      if (this.snc_lib != null)
        buf.append(" -L\"").append(this.snc_lib).append('"'); 
      if (this.snc_qop != -1)
        buf.append(" -Q\"").append(Byte.toString(this.snc_qop)).append('"'); 
    } 
    if (this.rfc_trace)
      buf.append(" -t"); 
    return buf.toString();
  }

  public String getSAPRouter() { return this.saprouter; }

  public String getGatewayHost() { return this.gwhost; }

  public String getGatewayService() { return this.gwserv; }

  public String getProgramID() { return this.tpname; }

  public boolean usesSNC() { return this.snc_mode; }

  public String getSNCLibrary() { return this.snc_lib; }

  public String getSNCMyName() { return this.snc_myname; }

  public byte getSNCQuality() { return this.snc_qop; }

  public int getConnectionType() { return 12; }
  public char getOwnType() { return 'R'; } 
  public String getGroupKey() { return this.groupKey; } 

  /**
   * Quality-of-protection codes for snc_qop; the string builders treat -1 separately from these.
   */
  public static final byte RFC_SNC_QOP_INVALID = 0;
  public static final byte RFC_SNC_QOP_OPEN = 1;
  public static final byte RFC_SNC_QOP_INTEGRITY = 2;
  public static final byte RFC_SNC_QOP_PRIVACY = 3;
  public static final byte RFC_SNC_QOP_DEFAULT = 8;
  public static final byte RFC_SNC_QOP_MAX = 9;

  private static final boolean JCO_STANDALONE = false;
}
