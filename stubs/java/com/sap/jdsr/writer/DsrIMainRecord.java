/*
 * Stand-in for the host's (J2EE engine) statistics record API interface DsrIMainRecord.
 * Only the members the library calls are present.
 */
package com.sap.jdsr.writer;

public interface DsrIMainRecord
{
  public void setStartTime(long startTime);

  public void setAction(String action);

  public void setActionType(int actionType);

  public void setRespTime(int respTime);

  public void setCpuTime(int cpuTime);

  public void setWaitTime(int waitTime);

  public void setAddInfo(String addInfo);

  public void setGenTime(int genTime);

  public void setLoadTime(int loadTime);

  public void setMaxMem(int maxMem);

  public void setNetTime(int netTime);

  public void setService(int service);

  public void setTransId(String transId);

  public void clear();
}
