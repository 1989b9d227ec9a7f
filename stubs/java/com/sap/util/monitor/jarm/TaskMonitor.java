/*
 * Stand-in for the host's (J2EE engine) request monitoring entry point TaskMonitor. Only the
 * member the library calls is present. Outside a host nothing collects the measurements: the
 * monitor it returns keeps the components and actions of its request and, at endRequest, logs the
 * request with each component's duration through the JDK logger com.sap.util.monitor.jarm.
 */
package com.sap.util.monitor.jarm;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public class TaskMonitor
{
  private static final Logger logger = Logger.getLogger("com.sap.util.monitor.jarm");

  /**
   * Returns a new monitor for one request.
   * @param user the user performing the request
   * @param reqName the request name
   */
  public static IMonitor getRequestMonitor(String user, String reqName)
  {
    return new Monitor(user);
  }

  private static final class Monitor implements IMonitor
  {
    private String user;
    /** Start time, then duration in ms, of each component, in the order they started. */
    private final Map<String, long[]> components = new LinkedHashMap<String, long[]>();
    private final StringBuilder actions = new StringBuilder();

    Monitor(String user)
    {
      this.user = user;
    }

    public synchronized void setUser(String user)
    {
      this.user = user;
    }

    public synchronized void startComponent(String name)
    {
      components.put(name, new long[] { System.currentTimeMillis(), -1 });
    }

    public synchronized void compAction(String compName, String action)
    {
      actions.append(' ').append(compName).append(':').append(action);
    }

    public synchronized void endComponent(String name)
    {
      long[] times = components.get(name);
      if (times != null && times[1] < 0)
        times[1] = System.currentTimeMillis() - times[0];
    }

    public synchronized void endRequest(String reqName)
    {
      StringBuilder line = new StringBuilder("request ").append(reqName).append(" user ").append(user);
      for (Map.Entry<String, long[]> e : components.entrySet())
        line.append(", ").append(e.getKey()).append(' ').append(e.getValue()[1]).append(" ms");
      if (actions.length() > 0)
        line.append(", actions").append(actions);
      logger.info(line.toString());
    }
  }
}
