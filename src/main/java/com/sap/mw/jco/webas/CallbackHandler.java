package com.sap.mw.jco.webas;

import com.sap.mw.jco.IMetaData;
import com.sap.mw.jco.JCO;

/**
 * The class implementing this interface can be used as callback handler for calls from ABAP.
 */
public interface CallbackHandler
{
   
   /**
    * Gets the callback function.
    * @param functionName the name of the callback function to be returned
    * @return the callback function
    */
   public JCO.Function getFunction(String functionName) throws JCO.Exception;

   /**
    * Obtains the structure definition required in the callback function in the format of
    * {@link com.sap.mw.jco.IMetaData IMetaData}.
    * @param structureName the name of the structure
    * @return the structure definition required in the callback function
    */
   public IMetaData getStructureDefinition(String structureName) throws JCO.Exception;
   
   /**
    * Executes the callback function.
    */
   public void execute(JCO.Function function) throws JCO.Exception;

}
