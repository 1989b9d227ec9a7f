/*
 * Implements RFC_SET_REG_SERVER_PROPERTY. It reads a one-character EXCLUSIV import and records the
 * result in flags on the connection's control block, then sends an empty reply.
 */
package com.sap.mw.rfc.sysfunc;

import com.sap.mw.rfc.api.IRfcFunction;
import com.sap.mw.rfc.api.IRfcParameter;
import com.sap.mw.rfc.api.RfcApi;
import com.sap.mw.rfc.data.RfcChar;
import com.sap.mw.rfc.engine.RfcIoControl;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;
import com.sap.mw.rfc.exceptions.RfcException;

public final class RfcSetRegServerProperty implements IRfcFunction {

    private static final String name = "RFC_SET_REG_SERVER_PROPERTY";

    public String getName() {
	return name;
    }
    public void execute(long hrfc)
	throws RfcException {

	RfcIoOpenCntl act_cntl = RfcIoControl.ab_rfccntl(hrfc);

	IRfcParameter []imp = new IRfcParameter [1];
	RfcChar exclusiv = new RfcChar(act_cntl, "EXCLUSIV");
	// The field is preset to 'N' before the call data is read into it.
	exclusiv.setValue("N");
	imp[0] = exclusiv;

	RfcApi.RfcGetData(hrfc, imp, null, null);

	// Only the first character is examined, and a value other than Y, N or E leaves both flags as
	// they were.
	char kex = exclusiv.toString().charAt(0);
	if ( kex == 'Y' )
	    act_cntl.reg_exclusiv = true;
	else if ( kex == 'N' )
	    act_cntl.reg_exclusiv = false;
	else if ( kex == 'E' ) {
	    // 'E' ends exclusive use and also sets close_pending on the shared control block.
	    act_cntl.reg_exclusiv = false;
	    act_cntl.close_pending = true;	    
	}
	RfcApi.RfcSendData(hrfc, null, null, null);
    }


    private static final String[] documentation =
    new String [] {"Set different properties for an registered server",
		   "",
		   "IMPORTING",
		   "  EXCLUSIV(1): 'Y': Start exclusiv use of this reg. server",
		   "               'N': Stop  exclusiv use of this reg. server",
		   "               'E': Disconnect",
		   };

    public String[] getDocumentation() {
	return documentation;
    }
}
