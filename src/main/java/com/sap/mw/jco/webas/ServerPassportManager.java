package com.sap.mw.jco.webas;

import com.sap.jdsr.writer.DsrIPassport;

/**
 * Notified at the start and end of each server request; registered through
 * WebASContext.registerServerPassportManager.
 */
public interface ServerPassportManager
{

   /**
    * Called when a server request starts.
    *
    * @param    requestId   identifies the request
    * @param    passport    passport information
    * @param    name        the function name of the server
    */
   public void requestStarted(int requestId, DsrIPassport passport, String name);


   /**
    * Called when a server request has finished.
    *
    * @param    requestId   identifies the request
    * @param    duration    the duration of the request
    * @param    status      the status of the request
    */
   public void requestFinished(int requestId, long duration, long status);

}
