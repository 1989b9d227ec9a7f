/*
 * Stand-in for the host's (J2EE engine) request monitoring interface IMonitor. Only the members
 * the library calls are present.
 */
package com.sap.util.monitor.jarm;

public interface IMonitor
{
  public void setUser(String user);

  public void startComponent(String name);

  public void compAction(String compName, String action);

  public void endComponent(String name);

  public void endRequest(String reqName);
}
