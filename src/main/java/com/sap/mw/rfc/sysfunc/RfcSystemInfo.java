/*
 * Serves and requests RFC_SYSTEM_INFO. On the server side, execute reads an empty call and fills
 * the RFCSI_EXPORT structure by field index. The values come from AbSysInfo, the JVM's os.name and
 * the local time zone, and the structure is then sent back. clientExecute makes the same call
 * through an open control block and returns the structure the partner filled.
 */
package com.sap.mw.rfc.sysfunc;

import com.sap.mw.jco.JCO;
import com.sap.mw.rfc.api.IRfcFunction;
import com.sap.mw.rfc.api.IRfcParameter;
import com.sap.mw.rfc.api.RfcApi;
import com.sap.mw.rfc.data.RFCSI;
import com.sap.mw.rfc.engine.AbSysInfo;
import com.sap.mw.rfc.engine.RfcIoControl;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;
import com.sap.mw.rfc.exceptions.RfcException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class RfcSystemInfo implements IRfcFunction {
    public String getName() {
        return "RFC_SYSTEM_INFO";
    }

    public void execute(long hrfc) throws RfcException {
	RfcIoOpenCntl act_cntl = RfcIoControl.ab_rfccntl(hrfc);

        RfcApi.RfcGetData(hrfc, null, null, null);

        IRfcParameter exp[] = new IRfcParameter [1];

	RFCSI rfcsi = new RFCSI(act_cntl, "RFCSI_EXPORT");
        exp[0] = rfcsi;

	JCO.Structure str = rfcsi.getStructure();

	// Fields are addressed by position, so the host goes into indexes 4, 5 and 17 and the release
	// into 10 and 16.
	str.setValue(AbSysInfo.proto	  , 0);
	str.setValue(AbSysInfo.charset    , 1);
	str.setValue(AbSysInfo.rfcinttype , 2);
	str.setValue(AbSysInfo.rfcflotyp  , 3);
	str.setValue(AbSysInfo.host       , 4);
	str.setValue(AbSysInfo.host       , 5);
	str.setValue(AbSysInfo.host       , 17);
	str.setValue(AbSysInfo.IpAddress  , 15);
	// Field 6 always holds the constant text "<extern>".
	str.setValue("<extern>"		  , 6);
	str.setValue(AbSysInfo.SapRelease , 10);
	str.setValue(AbSysInfo.SapRelease , 16);
	// report Windows 2000 as "Windows 2k"
	String sos = System.getProperty("os.name");
	if ( sos != null && sos.equals("Windows 2000") ) sos = "Windows 2k";
	str.setValue(sos                  , 12);
	GregorianCalendar cal = new GregorianCalendar();
	Date now = new Date();
	// ZONE_OFFSET is in milliseconds and excludes daylight saving, so UTC+1 gives 3600000/1000 =
	// 3600 seconds.
	str.setValue(cal.get(Calendar.ZONE_OFFSET)/1000, 13) ;
	// 'X' marks that the current moment falls in daylight saving time, and a space marks that it
	// does not.
	str.setValue(cal.getTimeZone().inDaylightTime(now)?'X':' ', 14);

        RfcApi.RfcSendData(hrfc, exp, null, null);

    }

    /**
     * Uses the hrfc of the given control block. No import data is passed, and the partner fills
     * the export structure that is returned.
     */
    public JCO.Structure clientExecute(RfcIoOpenCntl act_cntl) throws RfcException {

        IRfcParameter exp[] = new IRfcParameter [1];

	RFCSI rfcsi = new RFCSI(act_cntl, "RFCSI_EXPORT");
        exp[0] = rfcsi;

	RfcApi.RfcCallReceive(act_cntl.hrfc, "RFC_SYSTEM_INFO", null, exp, null, null);

	return rfcsi.getStructure();
    }


    private static final String[] documentation =
	new String [] { "Gives some information about the environment.",
			"",
			"EXPORTING",
			"  RFCSI_EXPORT   LIKE RFCSI"
	};
    
    public String[] getDocumentation() {
	return documentation;
    }

}
