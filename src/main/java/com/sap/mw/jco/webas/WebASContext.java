package com.sap.mw.jco.webas;

import com.sap.mw.jco.JCO;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
*
* Class to register (install) the passport managers for client and
* server calls.
*
*/
public class WebASContext
{

   /**
    * Only static members; the class is never instantiated.
    */
   private WebASContext(){}

   /**
    * One manager of each kind for the whole JVM, held in static fields.
    */
   private static ClientPassportManager clientPassportManager = null;
   private static ServerPassportManager serverPassportManager = null;

  /**
   * Registers the implementation of this interface as a passport
   * manager for method calls.
   * @param PassportManager The implementation of this class has to be written by the application
   * @throws JCO.Exception if there already was a passport manager installed.
   * In order to change the passport manager first
   * {@link #removeClientPassportManager(ClientPassportManager)
   * removeClientPassportManager(<i>oldManager</i>)} and then
   * {@link #registerClientPassportManager(ClientPassportManager)
   * registerClientPassportManager(<i>newManager</i>) } must be called.
   */
   public static void registerClientPassportManager(ClientPassportManager PassportManager) throws JCO.Exception {
   // The stack trace is captured only when tracing is on, so the trace shows which caller
   // registered the manager.
   if (JCO.getTraceLevel() > 0)
   {
      Throwable t = new Throwable();
      t.fillInStackTrace();
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      sw.flush();
      JCO.fireTrace(1,
                    (new StringBuffer("Info: JCO.registerClientPassportManager(")).append(PassportManager.toString()).append(") stack: ").append(sw.getBuffer().toString()).toString());
   }
      // Registering again while a manager is installed fails; the old manager must be removed
      // first.
      if (clientPassportManager != null)
      {
         throw new JCO.Exception(106, "JCO_ERROR_RESOURCE",  "An other ClientPassportManager already installed. " +
               			       "Check JCo trace for details.");
      }
      clientPassportManager = PassportManager;
      // This property is also written by the server methods; a remove turns it off only when
      // no manager of the other kind is registered.
      JCO.setProperty("jco.webas.jdsr","1");
   }

   /**
   * Get currently registered passport manager
   * @return passport manager or null if no one was registered
   */
   public static ClientPassportManager getClientPassportManager() {
      return clientPassportManager;
   }

  /**
   * Checks if the current passport manager is the implementation of this interface
   * and then removes it.
   * @param PassportManager The implementation of this class has to be written by the application
   * @throws JCO.Exception occurs when the implementation of this interface is not the current
   * passport manager. The current passport manager can be found out by calling
   * {@link #getClientPassportManager() getClientPassportManager}.
   */
   public static void removeClientPassportManager(ClientPassportManager PassportManager) throws JCO.Exception {
   if (JCO.getTraceLevel() > 0)
   {
      Throwable t = new Throwable();
      t.fillInStackTrace();
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      sw.flush();
      JCO.fireTrace(1,
        (new StringBuffer("Info: JCO.removeClientPassportManager(")).append(PassportManager.toString()).append(") stack: ").append(sw.getBuffer().toString()).toString());
   }
      // The check uses identity, not equals, so only the exact registered instance can be removed.
      if (clientPassportManager != PassportManager)
      {
         throw new JCO.Exception(106, "JCO_ERROR_RESOURCE",  "This ClientPassportManager was not registered. " +
               			       "Check JCo trace for details.");
      }
      clientPassportManager = null;
      if (serverPassportManager == null)
         JCO.setProperty("jco.webas.jdsr","0");
   }

  /**
   * Registers the implementation of this interface as a passport
   * manager for server calls.
   * @param PassportManager The implementation of this class has to be written by the application
   * @throws JCO.Exception if there already was a passport manager installed.
   * In order to change the passport manager first
   * {@link #removeServerPassportManager(ServerPassportManager)
   * removeServerPassportManager(<i>oldManager</i>)} and then
   * {@link #registerServerPassportManager(ServerPassportManager)
   * registerServerPassportManager(<i>newManager</i>) } must be called.
   */
   public static void registerServerPassportManager(ServerPassportManager PassportManager) throws JCO.Exception {
   if (JCO.getTraceLevel() > 0)
   {
      Throwable t = new Throwable();
      t.fillInStackTrace();
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      sw.flush();
      JCO.fireTrace(1,
       (new StringBuffer("Info: JCO.registerServerPassportManager(")).append(PassportManager.toString()).append(") stack: ").append(sw.getBuffer().toString()).toString());
   }
      // Same single-registration rule as for the client manager.
      if (serverPassportManager != null)
      {
         throw new JCO.Exception(106, "JCO_ERROR_RESOURCE",  "An other ServerPassportManager already installed. " +
               			       "Check JCo trace for details.");
      }
      serverPassportManager = PassportManager;
      JCO.setProperty("jco.webas.jdsr","1");
   }

   /**
   * Get currently registered passport manager for server calls
   * @return passport manager or null if no one was registered
   */
   public static ServerPassportManager getServerPassportManager() {
      return serverPassportManager;
   }

  /**
   * Checks if the current passport manager is the implementation of this interface
   * and then removes it.
   * @param PassportManager The implementation of this class has to be written by the application
   * @throws JCO.Exception occurs when the implementation of this interface is not the current
   * passport manager. The current passport manager can be found out by calling
   * {@link #getServerPassportManager() getServerPassportManager}.
   */
   public static void removeServerPassportManager(ServerPassportManager PassportManager) throws JCO.Exception {
   if (JCO.getTraceLevel() > 0)
   {
      Throwable t = new Throwable();
      t.fillInStackTrace();
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      sw.flush();
      JCO.fireTrace(1,
        (new StringBuffer("Info: JCO.removeServerPassportManager(")).append(PassportManager.toString()).append(") stack: ").append(sw.getBuffer().toString()).toString());
   }
      // The check uses identity, so only the exact registered instance can be removed.
      if (serverPassportManager != PassportManager)
      {
         throw new JCO.Exception(106, "JCO_ERROR_RESOURCE",  "This ServerPassportManager was not registered. " +
               			       "Check JCo trace for details.");
      }
      serverPassportManager = null;
      if (clientPassportManager == null)
         JCO.setProperty("jco.webas.jdsr","0");
   }
}
