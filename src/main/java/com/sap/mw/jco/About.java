package com.sap.mw.jco;

import com.sap.mw.jco.util.AboutDialog;

/**
 * Version information of the connector: the Java runtime section of AboutDialog, then the
 * middleware in use and where the connector classes were loaded from.
 * <p>
 * show(new String[]{"-stdout"}) prints it on the console, any other argument opens a window;
 * printTo(PrintWriter) writes the console text to a writer (the trace file). Started as a
 * program, it shows what its arguments ask for.
 */
public class About extends AboutDialog {

  /**
   * Middleware properties shown in the "Middleware" section, in this order.
   */
  private static final String[] MIDDLEWARE_KEYS = {
    "jco.middleware.name",
    "jco.middleware.version",
    "jco.middleware.native_layer_version",
  };

  public About() {
    super("Back end");

    Section connector = new Section("Middleware");
    // Reading the middleware initializes JCO; if that fails (e.g. no native library), the
    // failure is shown as the value instead of ending the display.
    try {
      IMiddleware middleware = JCO.getMiddlewareImplementation();
      for (int i = 0; i < MIDDLEWARE_KEYS.length; i++)
        connector.addEntry(MIDDLEWARE_KEYS[i], String.valueOf(middleware.getProperty(MIDDLEWARE_KEYS[i])));
    }
    catch (Throwable t) {
      connector.addEntry("jco.middleware", "not available: " + t);
    }
    connector.addEntry("Connector classes", String.valueOf(getFilePathToClass(About.class)));
    addSection(connector);
  }

  /**
   * Shows the version information: "-stdout" prints it, no argument opens the window.
   */
  public static void main(String[] args) {
    new About().show(args);
  }
}
