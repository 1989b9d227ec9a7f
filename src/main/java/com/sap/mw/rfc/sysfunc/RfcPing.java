/*
 * Implements RFC_PING as a connection test: it receives a call with no data and sends back an
 * empty reply.
 */
package com.sap.mw.rfc.sysfunc;

import com.sap.mw.rfc.api.IRfcFunction;
import com.sap.mw.rfc.api.IRfcParameter;
import com.sap.mw.rfc.api.IRfcTable;
import com.sap.mw.rfc.api.RfcApi;
import com.sap.mw.rfc.exceptions.RfcException;

public class RfcPing
  implements IRfcFunction {
  private static final String
    name = "RFC_PING";

  public String getName() {
    return name;
  }

  public void execute(long hrfc)
    throws RfcException {
    IRfcParameter []imp = null;
    IRfcParameter []exp = null;
    IRfcTable     []tab = null;

    // All parameter arrays are null, so only the call itself is read, and the reply carries
    // nothing.
    RfcApi.RfcGetData(hrfc, imp, exp, tab);

    // Send empty reply
    RfcApi.RfcSendData(hrfc, exp, null, tab);

  }

  private static final String[] documentation =
    new String [] { "Connection Test.",
    };

  public String[] getDocumentation() {
    return documentation;
  }

}
