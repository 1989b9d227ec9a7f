/*
 * Stand-in for the host's (J2EE engine) JStartupNatives, which registers the native methods of a
 * class with the engine's native layer. Only the member the library calls is present.
 */
package com.sap.bc.proj.jstartup;

public class JStartupNatives
{
  /**
   * Makes the native methods of the given class linkable. Outside a host the natives live in the
   * library's own native layer, so this loads it; a missing library throws UnsatisfiedLinkError,
   * which the callers trace.
   * @param nativeClass the class whose natives are registered
   */
  public static void registerNatives(Class nativeClass)
  {
    System.loadLibrary("backendrfc");
  }
}
