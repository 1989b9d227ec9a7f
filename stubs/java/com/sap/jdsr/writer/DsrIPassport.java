/*
 * Stand-in for the host's (J2EE engine) statistics record API interface DsrIPassport.
 * Only the members the library calls are present.
 */
package com.sap.jdsr.writer;

public interface DsrIPassport
{
  public void setByNetPassport(byte[] netPassport);

  public byte[] getNetPassport();

  public String getCompName();

  public String getTransId();

  public void clear();
}
