/*
 * Declares a keyed store where objects are saved, read and removed by a string id.
 */
package com.sap.mw.jco.webas;

public interface JCoSession
{
   
   void storeData(String id, Object data);
   
   Object getData(String id);

   void removeData(String id);

}
