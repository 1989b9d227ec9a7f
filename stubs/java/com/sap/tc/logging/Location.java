/*
 * Stand-in for the host's (J2EE engine) logging API class Location. Only the members the library
 * calls are present. Outside a host no log configuration exists, so every location is switched off
 * and writes nothing.
 */
package com.sap.tc.logging;

public class Location
{
  /**
   * Returns the location of the given name.
   */
  public static Location getLocation(String name)
  {
    return new Location();
  }

  public boolean beDebug()
  {
    return false;
  }

  public boolean beInfo()
  {
    return false;
  }

  public void debugT(String msg)
  {
  }

  public void infoT(String msg)
  {
  }
}
