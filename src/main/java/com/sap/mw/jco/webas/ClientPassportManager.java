package com.sap.mw.jco.webas;

import com.sap.jdsr.writer.DsrIPassport;

/**
 * Passport manager notified at the start and at the end of client calls.
 * It is registered with
 * {@link WebASContext#registerClientPassportManager registerClientPassportManager}.
 * @see WebASContext#registerClientPassportManager
 * @see WebASContext#removeClientPassportManager
 */

public interface ClientPassportManager {


    /**
     * Called when a client call starts.
     * @param jcoTaskId identification of the task
     * @param rfcFunction the RFC function name
     * @param rfcName the name of the RFC destination
     * @return the passport containing the changed passport data
     */
    public DsrIPassport callStarted(int jcoTaskId, String rfcFunction, String rfcName);


    /**
     * Called when a client call has finished.
     * @param jcoTaskId identification of the task
     * @param duration   Execution time of the call
     * @param status    Error status of the call
     */

    public void callFinished(int jcoTaskId, long duration, long status);

}
