package com.sap.mw.jco.webas;

import com.sap.mw.jco.JCO;

/**
 * This interface is implemented by a class whose processFunction method is 
 * invoked when the function provided by that class is executed. This function 
 * allows to do some callback processing - that is, to execute some client 
 * code from the function. The handler is passed in the parameter handler
 * of the processFunction method.
 */
public interface CallbackEnabled
{

   /**
    * The handler passed in lets the implementation run client calls while the function executes.
    */
   void processFunction(JCO.Function function, CallbackHandler handler) 
   throws JCO.J2EEAbapException;

}
