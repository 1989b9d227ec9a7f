/*
 * Groups a connection, a byte buffer and a length as one input.
 */
package com.sap.mw.rfc.engine;

final class RfcGetData_Input {
   public RfcIoOpenCntl handle;
   public byte[] addr;
   public int senderLeng;
}
