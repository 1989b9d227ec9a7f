/*
 * Contract for a named callable function with documentation lines.
 */
package com.sap.mw.rfc.api;

import com.sap.mw.rfc.exceptions.RfcException;

public interface IRfcFunction {
    String getName();

    void execute(long value) throws RfcException;

    String[] getDocumentation();
}
