/*
 * Accept settings for replaying recorded calls: the connection type is playback, the own type 'E',
 * and checkParameters refuses to go on while itab_h is null.
 */
package com.sap.mw.rfc.engine;

import com.sap.mw.rfc.data.ARFCSDATA;
import com.sap.mw.rfc.exceptions.RfcException;
import com.sap.mw.rfc.exceptions.RfcRc;

/**
 * Accept settings of a playback block: the table of recorded calls to replay.
 */
public class RfcPlaybackInfo extends com.sap.mw.rfc.api.RfcAcceptInfo
{
    public ARFCSDATA itab_h;

    public RfcPlaybackInfo()
    {
    }

    public int getConnectionType()
    {
	return RfcIoOpenCntl.RFC_TYPE_PLAYBACK;
    }

    public char getOwnType()
    {
	return 'E';
    }

    public void checkParameters()
	throws RfcException
    {
	// Only null is rejected here; an empty table of calls passes this check.
	if(itab_h == null)
	    throw new RfcException(RfcRc.RFC_INVALID_PARAMETER, "No table of recorded calls to replay",
				   Trc.RFC_ERROR_PROGRAM, 0, true);
    }
}
