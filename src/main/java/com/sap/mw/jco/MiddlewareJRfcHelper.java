/*
 * Declares a package-private class with no members, so only code in this package can reference it.
 */
package com.sap.mw.jco;

class MiddlewareJRfcHelper {
}
