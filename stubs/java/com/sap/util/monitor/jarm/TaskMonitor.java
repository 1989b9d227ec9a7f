/*
 * Stand-in for the host's (J2EE engine) request monitoring entry point TaskMonitor. Only the
 * member the library calls is present. Outside a host nothing collects the measurements, so the
 * monitor it returns records nothing.
 */
package com.sap.util.monitor.jarm;

public class TaskMonitor
{
  /**
   * Returns a new monitor for one request.
   * @param user the user performing the request
   * @param reqName the request name
   */
  public static IMonitor getRequestMonitor(String user, String reqName)
  {
    return new IMonitor() {
      public void setUser(String user) {}
      public void startComponent(String name) {}
      public void compAction(String compName, String action) {}
      public void endComponent(String name) {}
      public void endRequest(String reqName) {}
    };
  }
}
