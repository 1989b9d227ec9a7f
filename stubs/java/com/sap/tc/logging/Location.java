/*
 * Stand-in for the host's (J2EE engine) logging API class Location. Only the members the library
 * calls are present. Outside a host it hands on to the JDK logger of the location's name: debug
 * messages are logged at FINE, info messages at INFO.
 */
package com.sap.tc.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Location
{
  private final Logger logger;

  private Location(String name)
  {
    logger = Logger.getLogger(name);
  }

  /**
   * Returns the location of the given name.
   */
  public static Location getLocation(String name)
  {
    return new Location(name);
  }

  public boolean beDebug()
  {
    return logger.isLoggable(Level.FINE);
  }

  public boolean beInfo()
  {
    return logger.isLoggable(Level.INFO);
  }

  public void debugT(String msg)
  {
    logger.fine(msg);
  }

  public void infoT(String msg)
  {
    logger.info(msg);
  }
}
