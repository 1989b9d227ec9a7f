/*
 * Shared base for accept-side connection settings. Subclasses supply the connection type, the
 * own-type letter and validation.
 */
package com.sap.mw.rfc.api;

import com.sap.mw.rfc.exceptions.RfcException;

public abstract class RfcAcceptInfo {
  /**
   * Public and mutable; the getters return these values as they are.
   */
  public boolean rfc_trace = false;
  public byte allocationType = 3;

  public boolean isTraceOn() { return this.rfc_trace; } 
  public byte getAllocationType() { return this.allocationType; } 
  public String getDestination() { return ""; }
  public String toString() { return ""; }
  public abstract int getConnectionType();
  public abstract char getOwnType();
  public abstract void checkParameters() throws RfcException;
}
