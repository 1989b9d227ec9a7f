package com.sap.mw.jco.webas;

/**
 * Optional interface for server objects if several functions of 
 * this server are to be executed within a user session context.
 */
public interface StatefulEnabled {

   /**
    * Signals that a user session is ended with an <b>implicit</b> Logout. The server
    * can then execute functions like: closing connections and files, free locks,
    * reset variables etc.
    */
   public void cleanup();

   /**
    * Signals that a user session is ended with an <b>explicit</b> Logout. On Logout the
    * server can clean up (close connections and files, free locks, reset variables etc.).
    *
    * @param reason an informative text like timeout, logout, exit or shutdown
    *
    */

   public void abort(String reason);

}
