/*
 * Keeps a name-keyed registry of functions that run locally instead of being handed back to the
 * caller, and reads incoming function names from a connection. The static initializer fills the
 * registry with four system functions, and installFunction can add more or replace them.
 * ab_RfcDispatchLoc reads the next function name; if a function is registered under that name, it
 * executes it on the connection's handle and returns null, and otherwise it returns the name.
 * Every registry access synchronizes on the same Hashtable.
 */
package com.sap.mw.rfc.engine;

import com.sap.i18n.cp.ConvertXToC;
import com.sap.mw.jco.util.I18NConverters;
import com.sap.mw.rfc.api.IRfcFunction;
import com.sap.mw.rfc.exceptions.RfcException;
import com.sap.mw.rfc.exceptions.RfcGetErrorCode;
import com.sap.mw.rfc.exceptions.RfcGetException;
import com.sap.mw.rfc.exceptions.RfcRc;
import com.sap.mw.rfc.sysfunc.RfcDocu;
import com.sap.mw.rfc.sysfunc.RfcPing;
import com.sap.mw.rfc.sysfunc.RfcSetRegServerProperty;
import com.sap.mw.rfc.sysfunc.RfcSystemInfo;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class RfcGetName {
  private static Hashtable m_installedFunctions = new Hashtable( 17 );

  // Static initializers
  //
  static {
    // Failures are traced, not thrown, so the class still loads with whatever functions were
    // installed before the failure.
    try {
      install_system_functions();
    } catch (Exception ex) {
      Trc.criticalTrace("Installation of system functions failed", ex);
    } catch (Error e) {
      Trc.criticalTrace("Installation of system functions failed", e);
    }
  }

  public static void installFunction( IRfcFunction function ) {
     String name = function.getName();

     synchronized ( m_installedFunctions ) {
       IRfcFunction func = (IRfcFunction)m_installedFunctions.get( name );
       func = (IRfcFunction)m_installedFunctions.get( name );

       // A later registration under an existing name replaces the earlier one, so the function
       // installed last wins.
       if ( func != null )
       {
          m_installedFunctions.remove( name );
       }
       m_installedFunctions.put( name, function );
     } // end-sync
  }

  public static IRfcFunction[] getInstalledFunctions() {
    // Copies the values while holding the lock, so the array size and its contents match one
    // consistent state; the order follows the Hashtable enumeration, not the installation order.
    synchronized( m_installedFunctions ) {
      Enumeration functionEnum = m_installedFunctions.elements();
      IRfcFunction[] functions = new IRfcFunction[m_installedFunctions.size()];

      int i = 0;
      while( functionEnum.hasMoreElements() ){
        functions[i] = ( IRfcFunction )functionEnum.nextElement();
        i++;
      } // end-while
      return functions;
    }
  }

  public static IRfcFunction search_function( String name ) {
    IRfcFunction func = null;

    synchronized( m_installedFunctions ){
      func = (IRfcFunction)m_installedFunctions.get( name );
    }
    return func;
  }

public static String ab_RfcDispatchLoc ( RfcIoOpenCntl act_cntl )
    throws RfcException
  {
    String funcName = null;
    IRfcFunction funcPtr = null;

    funcName = ab_RfcGetName (act_cntl);

    funcPtr = search_function (funcName);
    // A name with no registered function is returned so the caller can dispatch it, while a null
    // return tells the caller the call was already handled here.
    if (funcPtr == null) {
      return funcName;
    }

    else { // Found a function Pointer
      if (act_cntl.trace) {
          Trc.ab_rfctrc(">>>> [" + act_cntl.hrfc + "] Dispatching call to builtin system function: " + funcName + "\n");
      }

      funcPtr.execute (act_cntl.hrfc);
      return null;
    }
  }

  private static char[] ab_rfcxfname( RfcIoOpenCntl act_cntl)
      throws RfcGetException
  {

    // The name is read into a 64-byte scalar buffer described by val_info; RfcGet fills it and
    // sets imp_leng, and only the first imp_leng bytes are converted with the connection's
    // charset.
    RfcGetInfo rfcget_info = new RfcGetInfo();
    RfcValInfo val_info = new RfcValInfo();

    int initstate = 0;
    byte[] fname = new byte[64];
    char[] result = null;
    rfcget_info.fbInfo = val_info;
    val_info.RfcSetValInfoScalar( fname, fname.length);

    RfcGet.ab_rfcget( act_cntl, initstate, rfcget_info);

    try{
      ConvertXToC conv = I18NConverters.getConvertXToC( act_cntl.charset );
      result = conv.ConvertArr(fname, 0, val_info.imp_leng);
    }
    catch( Exception ex ){
        // Any converter failure is rethrown as a conversion error, which ab_RfcGetName maps to
        // RFC_CONVERSION.
        throw new RfcGetException(RfcGetErrorCode.RFCGET_ERROR_CONVERSION, "  Error> ab_rfcxfname[" + act_cntl.hrfc + "]: " + ex.getMessage() );
    }

    return result;
  }
  
  public static String ab_RfcGetName (RfcIoOpenCntl act_cntl)
      throws  RfcException
  {

    char[] fname = new char[64];
    String result = null;
    int strLen = 0;

    try{
      fname = ab_rfcxfname(act_cntl);
    }
    catch( RfcGetException getEx ){
      String msg = "ab_RfcGetName failed: " + getEx.getMessage();

      // Maps each get error code to an RfcException code: closed to RFC_CLOSED, conversion to
      // RFC_CONVERSION, invalid protocol to RFC_INVALID_PROTOCOL, and anything else to
      // RFC_FAILURE. The error group and key are carried over.
      switch( getEx.getRc() ){
          case RfcGetErrorCode.RFCGET_CLOSED:

              if( act_cntl.trace ){
                  Trc.ab_rfctrc( "ab_rfcGetName [" + act_cntl.hrfc  +  "] connection closed \n");
              }

              throw new RfcException( RfcRc.RFC_CLOSED, msg, getEx.getErrorGroup(), getEx.getKey(), 0l, false);

          case RfcGetErrorCode.RFCGET_ERROR_CONVERSION:
              if( act_cntl.trace ){
                  Trc.ab_rfctrc( "   ERROR: ab_rfcGetName [" + act_cntl.hrfc  + "]\n");
                  Trc.ab_rfctrc( "   Conversion error occured\n");
              }

              throw new RfcException( RfcRc.RFC_CONVERSION, msg, getEx.getErrorGroup(), getEx.getKey(), 0l, false);

          case RfcGetErrorCode.RFCGET_INVALID_PROTOCOL:
              if( act_cntl.trace ){
                  Trc.ab_rfctrc( "   ERROR: ab_rfcGetName [" + act_cntl.hrfc  + "]\n");
                  Trc.ab_rfctrc( "   Invalid protocol version detected\n");
              }

              throw new RfcException( RfcRc.RFC_INVALID_PROTOCOL, msg, getEx.getErrorGroup(), getEx.getKey(), 0l, false );

          default:
              if( act_cntl.trace ){
                  Trc.ab_rfctrc( "   ERROR: ab_rfcGetName [" + act_cntl.hrfc  + "]\n");
                  Trc.ab_rfctrc( "   an error occured. get_rc: " + getEx.getRc() + "\n");
              }

              throw new RfcException( RfcRc.RFC_FAILURE, msg, getEx.getErrorGroup(), getEx.getKey(), 0l , false);
      } // end-switch
    }// end-catch

    // Strips trailing blanks from the converted name; for "PING  " the index moves from 5 down to
    // 3, which gives "PING".
    strLen = fname.length - 1;

    while( fname[strLen] == ' '){
      strLen--;
    }

    result = new String( fname, 0, strLen + 1);

  return result;

  }

  private synchronized static void install_system_functions(){
    RfcPing ping = new RfcPing();
    RfcSystemInfo info = new RfcSystemInfo();
    RfcSetRegServerProperty rs = new RfcSetRegServerProperty ();
    RfcDocu docu = new RfcDocu ();

    installFunction (ping);
    installFunction (info);
    installFunction (rs);
    installFunction (docu);
  }
}
