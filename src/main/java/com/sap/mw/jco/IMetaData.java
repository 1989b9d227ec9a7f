package com.sap.mw.jco;

/**
 * Describes the layout of a structure, a table row or a function interface.
 * <code>JCO.MetaData</code> is the implementation used throughout.
 */
public interface IMetaData {
}
