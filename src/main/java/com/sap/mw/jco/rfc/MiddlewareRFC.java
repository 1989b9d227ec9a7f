package com.sap.mw.jco.rfc;

import com.sap.mw.jco.JCO;

/**
 * The native middleware implementation. This build runs on the Java RFC middleware, so only the
 * type below is declared: the server's callback path, which MiddlewareJRfc.Server implements.
 */
public class MiddlewareRFC
{
    private MiddlewareRFC()
    {
    }

    /**
     * Server part of the native middleware.
     */
    public interface Server
    {
        /**
         * Calls the function back in the partner of the server's current request.
         */
        public void execute(JCO.Server server, JCO.Function function);
    }
}
