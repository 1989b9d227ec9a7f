/*
 * Declares native entry points for compression and decompression that work on integer handles, and
 * binds them when the class is first loaded. If the jstartup.mode system property is set, the
 * natives are registered through JStartupNatives; otherwise the backendrfc library is loaded.
 * Binding failures are only traced, so the class still loads, and any native method that was not
 * bound throws UnsatisfiedLinkError when it is called.
 */
package com.sap.mw.rfc.engine;

import com.sap.bc.proj.jstartup.JStartupNatives;

public abstract class Compress {
   /**
    * Handle allocation and release are synchronized on the class, so they never run at the same
    * time as each other; the compress and decompress natives are not synchronized.
    */
   public static synchronized native int    CsRGetHandle();

   public static native int    CsRInitCompress(int conv_handle, byte[] cdc, 
                                         int param, int dictDesc);

   public static synchronized native void   CsRCloseHandle(int conv_handle);

   public static native int    CsRCompress(int conv_handle,int cdc, byte[] sink, 
                                      int sleng, int dleng,byte[] source, 
                                      int dcdc, int flushMode, int option,
                                      int[] destAddr);
   public static native int    CsRInitDecompress(int conv_handle, byte[] dictBuffer);
   public static native int    CsRDecompress(int conv_handle, byte[] outb, int ooffs, 
                                   int olen, byte[] inb, int ioffs, int ilen, int[] ret);
                                   
   // Static initializer block
   //
   static {
      // When running under JStartup, register the native methods explicitly.
      //
      if (System.getProperty ("jstartup.mode") != null) {
         try {
            JStartupNatives.registerNatives (Compress.class);
         } catch (Exception ex) {
            Trc.criticalTrace ("Class initialization failed for " +
                               Compress.class.getName()
                               , ex);
         } catch (Error e) {
            Trc.criticalTrace ("Class initialization failed for " +
                               Compress.class.getName()
                               , e);
         }
      } else {
         // Outside JStartup the natives come from the library of this engine.
         try {
            System.loadLibrary ("backendrfc");
         } catch (UnsatisfiedLinkError e) {
            Trc.criticalTrace ("Loading of native library backendrfc failed", e);
         }
      }
   }
}
