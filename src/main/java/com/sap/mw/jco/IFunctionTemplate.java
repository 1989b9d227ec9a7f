package com.sap.mw.jco;

/**
 * The interface of a function module as a repository delivers it.
 * A <code>JCO.Function</code> is created from it.
 */
public interface IFunctionTemplate {
}
