/*
 * Stand-in for the host's (J2EE engine) JStartupFramework, which gives the parameters of the
 * engine instance profile. Only the member the library calls is present.
 */
package com.sap.bc.proj.jstartup;

public class JStartupFramework
{
  /**
   * Returns a parameter of the instance profile. Outside a host there is no instance profile, so
   * every parameter, e.g. SAPSYSTEM or INSTANCE_NAME, is unknown.
   * @param name the parameter name
   * @return the value, or null if the parameter is not set
   */
  public static String getParam(String name)
  {
    return null;
  }
}
