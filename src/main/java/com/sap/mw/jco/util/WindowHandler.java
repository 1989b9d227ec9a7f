/*
 * Ends the whole Java VM when the window it listens to is being closed.
 */
package com.sap.mw.jco.util;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowHandler extends WindowAdapter {

private final AboutDialog dialog;

WindowHandler(AboutDialog dialog) {
  this.dialog = dialog;
}

public void windowClosing(WindowEvent e) {
  System.exit(0);
}

}
