/*
 * Stand-in for the host's (J2EE engine) logging API class Location. Only the members the library
 * calls are present. Outside a host no log configuration exists, so every location is switched off
 * and writes nothing.
 */
package com.sap.tc.logging;

import java.util.HashMap;

public class Location
{
  private static final HashMap locations = new HashMap();

  private final String name;
  private final boolean debug;
  private final boolean info;

  private Location(String name)
  {
    this.name  = name;
    this.debug = false;
    this.info  = false;
  }

  /**
   * Returns the location of the given name, the same object for the same name.
   */
  public static synchronized Location getLocation(String name)
  {
    Location location = (Location)locations.get(name);
    if (location == null) {
      location = new Location(name);
      locations.put(name, location);
    }
    return location;
  }

  public boolean beDebug()
  {
    return debug;
  }

  public boolean beInfo()
  {
    return info;
  }

  public void debugT(String msg)
  {
    if (debug) System.err.println(name + " [debug] " + msg);
  }

  public void infoT(String msg)
  {
    if (info) System.err.println(name + " [info] " + msg);
  }
}
