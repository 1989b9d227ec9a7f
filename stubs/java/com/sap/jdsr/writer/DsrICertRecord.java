/*
 * Stand-in for the host's (J2EE engine) statistics record API: the certificate record of a
 * record set. Only the member the library calls is present.
 */
package com.sap.jdsr.writer;

public interface DsrICertRecord
{
  public void setByNetPassport(byte[] netPassport);
}
