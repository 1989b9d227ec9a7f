/*
 * Stand-in for the host's (J2EE engine) statistics record API interface DsrIRecordSet.
 * Only the members the library calls are present.
 */
package com.sap.jdsr.writer;

public interface DsrIRecordSet
{
  public DsrICertRecord getCertRecord();

  public DsrIMainRecord getMainRecord();

  public boolean write();

  public void clear();
}
