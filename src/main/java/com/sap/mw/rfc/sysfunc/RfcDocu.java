/*
 * Implements the RFC_DOCU system function. It receives a call that carries no parameters, then
 * builds a one-column DOCU table and sends it back. For each function returned by
 * RfcGetName.getInstalledFunctions, the table holds the function's name, a blank row and that
 * function's documentation lines. The table is bound to the connection's control block taken from
 * the handle.
 */
package com.sap.mw.rfc.sysfunc;

import com.sap.mw.jco.JCO;
import com.sap.mw.rfc.api.IRfcFunction;
import com.sap.mw.rfc.api.IRfcTable;
import com.sap.mw.rfc.api.RfcApi;
import com.sap.mw.rfc.data.DocuTable;
import com.sap.mw.rfc.engine.RfcGetName;
import com.sap.mw.rfc.engine.RfcIoControl;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;
import com.sap.mw.rfc.exceptions.RfcException;

public class RfcDocu
  implements IRfcFunction {
  private static final String
    name = "RFC_DOCU";

  public String getName() {
    return name;
  }

  public void execute(long hrfc)
    throws RfcException {
    RfcIoOpenCntl    act_cntl = RfcIoControl.ab_rfccntl(hrfc);
    IRfcTable     []tab = new IRfcTable [1];

    // Reads the incoming call, which has no parameters, before the reply table is built.
    RfcApi.RfcGetData(hrfc, null, null, null);

    tab[0] = new DocuTable(act_cntl, "DOCU");
    JCO.Table docuTable = ((DocuTable)tab[0]).getTable();

    IRfcFunction  [] documentedFunctions = RfcGetName.getInstalledFunctions();

    // reserve room for roughly ten lines per function
    docuTable.ensureBufferCapacity(documentedFunctions.length*10);

    // insert Docu into table
    for ( int i=0; i<documentedFunctions.length; i++) {
	// Every row written here fills only column 0: first the function name, then an empty separator
	// row.
	docuTable.appendRow();
	docuTable.setValue(documentedFunctions[i].getName(),0);
	docuTable.appendRow();
	docuTable.setValue("",0);

	String [] lines = documentedFunctions[i].getDocumentation();
	// A function with null documentation gets only its name and blank row, with no trailing empty
	// rows.
	if ( lines != null) {
	    for ( int j=0; j<lines.length; j++ ) {
		docuTable.appendRow();
		// Each line is indented by one space, so a function with three lines yields 7 rows: name,
		// blank, three lines and two empty rows.
		docuTable.setValue(" "+lines[j],0);
	    }
	    docuTable.appendRow();
	    docuTable.appendRow();
	}
    }
    
    // Send Table
    RfcApi.RfcSendData(hrfc, null, null, tab);

  }


  private static final String[] documentation =
    new String [] { "Returns the list of implemented functions with "
		    + "their documentation.",
		    "",
		    "TABLES",
		    "  DOCU           C(80)",
		    "    contains documentation text."
    };

  public String[] getDocumentation() {
    return documentation;
  }
}
