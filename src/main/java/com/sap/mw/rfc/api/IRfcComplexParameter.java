/*
 * Contract for a parameter that carries XML data. It can stream that data out through an open
 * connection control, be told when receiving starts and finishes, and take raw XML bytes.
 */
package com.sap.mw.rfc.api;

import com.sap.mw.rfc.engine.RfcIoOpenCntl;
import com.sap.mw.rfc.exceptions.RfcGetException;
import com.sap.mw.rfc.exceptions.RfcIoException;

public interface IRfcComplexParameter extends IRfcParameter {
    void sendXmlDataStream(RfcIoOpenCntl ioCntl) throws RfcIoException;

    void receiveXmlDataStarted();

    void receiveXmlDataFinished() throws RfcGetException;

    void setXmlBytes(byte[] bytes) throws RfcGetException;
}
