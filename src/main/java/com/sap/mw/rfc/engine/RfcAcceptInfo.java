/*
 * Declares an empty abstract class, usable only through concrete subclasses.
 */
package com.sap.mw.rfc.engine;

abstract public class RfcAcceptInfo {
}
