/*
 * Maps a character encoding name to a byte-to-char or a char-to-byte converter and keeps one
 * instance per name in two static tables. Each lookup first reads its table without holding the
 * table lock. On a miss it locks that table, checks again, then matches the lowercased name
 * against SAP code page numbers, UTF and Unicode spellings, and ASCII or EBCDIC aliases. Any name
 * that matches none of these gets a non-Unicode converter under the name as given. For the plain
 * UTF-16 or Unicode names, the byte order comes from JVM system properties. The two getters repeat
 * the same matching, but each builds converters of its own direction.
 */
package com.sap.mw.jco.util;

import com.sap.bc.proj.jstartup.JStartupNatives;
import com.sap.mw.jco.JCO;
import com.sap.mw.rfc.engine.Trc;

import java.util.Hashtable;

/**
 <code>SAPConverters</code> hands out cached byte-to-char and char-to-byte
 converters keyed by character encoding name.

 This class recognizes the following charEncoding names (case-insensitive):
 <ul>
 <li>4102, SAP4102: Unicode big endian</li>
 <li>4103, SAP4103: Unicode little endian</li>
 <li>4110, SAP4110: UTF-8</li>
 <li>UTF-8, UTF8: UTF-8</li>
 <li>UTF-16, UTF16, Unicode: Unicode in the platform endianess as per
     System Property "sun.cpu.endian" (or "sun.io.unicode.encoding")</li>
 <li>UTF-16BE, UTF16BE, UTF-16 BigEndian, UnicodeBig, UnicodeBigUnmarked: Unicode big endian</li>
 <li>UTF-16LE, UTF16LE, UTF-16 LittleEndian, UnicodeLittle, UnicodeLittleUnmarked: Unicode little endian</li>
 <li>ASCII, 6100, SAP6100: SAP1100</li>
 <li>EBCDIC: SAP0120</li>
 <li>Otherwise a non-Unicode converter for the given name is used</li>
 </ul>

 @see JCO
 @see Trc
 */
public abstract class SAPConverters {

   /* Hashtable that holds references to all the SAPByteToCharConverters.  */   
   private static Hashtable m_SAPByteToCharConverters = new Hashtable(11);

   /* Hashtable that holds references to all the SAPCharToByteConverters. */  
   private static Hashtable m_SAPCharToByteConverters = new Hashtable(11);

   static {
      // This call is made before any converter is handed out and before the native setup below
      // runs.
      JCO.getProperties();
      // Native setup runs only when the jstartup.mode property is present. Any Exception or Error
      // it throws is only traced, so loading the class still succeeds and the getters stay usable.
      if (System.getProperty("jstartup.mode") != null)
         try {
            JStartupNatives.registerNatives(SAPConverters.class);
              nativeInitialize();
         } catch (Exception ex) {
            Trc.criticalTrace("Class initialization failed for " +
                              SAPConverters.class.getName(), ex);
         } catch (Error e) {
            Trc.criticalTrace("Class initialization failed for " +
                              SAPConverters.class.getName(), e);
         }
   }
  
   /**
    * Bound through registerNatives in the static block, which calls it and ignores the int it
    * returns.
    */
   public static native int nativeInitialize();

   public static SAPByteToCharConverter getSAPByteToCharConverter(String charEncoding) {
      // The first read takes no lock on the table. Only a miss pays for the synchronized block,
      // and the second get inside it stops two threads from both building and caching a converter
      // for the same name.
      SAPByteToCharConverter converter = (SAPByteToCharConverter)m_SAPByteToCharConverters.get(charEncoding);
      if (converter == null) {
         synchronized(m_SAPByteToCharConverters) {
            converter = (SAPByteToCharConverter)m_SAPByteToCharConverters.get(charEncoding);
            if (converter == null) {
               if (charEncoding != null) {
                  String lowerCharEncoding = charEncoding.toLowerCase();
                  // Only names containing "41" are tested against the three SAP Unicode code pages
                  // here. Any other such name, for example "sap4101", matches nothing and falls
                  // through to the non-Unicode fallback below.
                  if (lowerCharEncoding.indexOf("41") >= 0) {
                     if ("4102".equals(lowerCharEncoding) || "sap4102".equals(lowerCharEncoding))
                        converter = new SAPUCBEByteToCharConverter("SAP4102");
                     else if ("4103".equals(lowerCharEncoding) || "sap4103".equals(lowerCharEncoding))
                        converter = new SAPUCLEByteToCharConverter("SAP4103");
                     else if ("4110".equals(lowerCharEncoding) || "sap4110".equals(lowerCharEncoding))
                        converter = new SAPUTF8ByteToCharConverter("SAP4110");
                  }
                  else if (lowerCharEncoding.startsWith("utf")) {
                     // Among the names starting with "utf", only the spellings listed here are
                     // matched. Others, such as "utf-32", leave converter null and get the
                     // non-Unicode fallback.
                     if ("utf-8".equals(lowerCharEncoding) || "utf8".equals(lowerCharEncoding))
                        converter = new SAPUTF8ByteToCharConverter("UTF-8");
                     else if ("utf-16".equals(lowerCharEncoding) || "utf16".equals(lowerCharEncoding)) {
                        // The properties are read in a privileged block, so the converter's own
                        // permissions decide access rather than the caller's. The "null" default
                        // keeps the value non-null for toLowerCase.
                        String endian = (String)java.security.AccessController.doPrivileged(new java.security.PrivilegedAction() {
                           public Object run() {
                              String prop = System.getProperty("sun.cpu.endian");
                              if (prop == null)
                                 prop = System.getProperty("sun.io.unicode.encoding", "null");
                              return prop;
                           }
                        });
                        endian = endian.toLowerCase();
                        // A value containing "little" selects little endian. Any other value,
                        // including the "null" default used when neither property is set, selects
                        // big endian. For example, sun.cpu.endian "little" yields a UTF-16LE
                        // converter.
                        if (endian.indexOf("little") >= 0)
                           converter = new SAPUCLEByteToCharConverter("UTF-16LE");
                        else
                           converter = new SAPUCBEByteToCharConverter("UTF-16BE");                  
                     }
                     else if ("utf-16be".equals(lowerCharEncoding) || "utf16be".equals(lowerCharEncoding) || "utf-16 bigendian".equals(lowerCharEncoding))
                        converter = new SAPUCBEByteToCharConverter("UTF-16BE");
                     else if ("utf-16le".equals(lowerCharEncoding) || "utf16le".equals(lowerCharEncoding) || "utf-16 littleendian".equals(lowerCharEncoding))
                        converter = new SAPUCLEByteToCharConverter("UTF-16LE");
                  }
                  else if (lowerCharEncoding.startsWith("unicode")) {
                     // The bare name "unicode" follows the platform byte order in the same way as
                     // "utf-16", but the converter carries the name UnicodeLittle or UnicodeBig.
                     if ("unicode".equals(lowerCharEncoding)) {
                        String endian = (String)java.security.AccessController.doPrivileged(new java.security.PrivilegedAction() {
                           public Object run() {
                              String prop = System.getProperty("sun.cpu.endian");
                              if (prop == null)
                                 prop = System.getProperty("sun.io.unicode.encoding", "null");
                              return prop;
                           }
                        });
                        endian = endian.toLowerCase();
                        if (endian.indexOf("little") >= 0)
                           converter =  new SAPUCLEByteToCharConverter("UnicodeLittle");
                        else
                           converter = new SAPUCBEByteToCharConverter("UnicodeBig");                  
                     }
                     else if ("unicodebig".equals(lowerCharEncoding) || "unicodebigunmarked".equals(lowerCharEncoding))
                        converter = new SAPUCBEByteToCharConverter("UnicodeBig");
                     else if ("unicodelittle".equals(lowerCharEncoding) || "unicodelittleunmarked".equals(lowerCharEncoding))
                        converter =  new SAPUCLEByteToCharConverter("UnicodeLittle");
                  }
                  else if ("ascii".equals(lowerCharEncoding) || "6100".equals(lowerCharEncoding) || "sap6100".equals(lowerCharEncoding))
                     converter = new SAPNUCByteToCharConverter("SAP1100");
                  else if ("ebcdic".equals(lowerCharEncoding))
                     converter = new SAPNUCByteToCharConverter("SAP0120");
               }
               // This catches every name that no branch matched, and the original spelling is
               // passed on unchanged.
               if (converter == null)
	              converter = new SAPNUCByteToCharConverter(charEncoding);
               // The converter is cached under the caller's spelling, not the lowercased one. So
               // "UTF-8" and "utf-8" each get their own entry and their own converter instance.
               m_SAPByteToCharConverters.put(charEncoding, converter);
            }
         }
      }
      // Repeated calls with the same name get the same cached instance.
      return converter;
   }

   /**
    * This mirrors the byte-to-char lookup, with its own table and lock, so the two directions are
    * built and cached independently.
    */
   public static SAPCharToByteConverter getSAPCharToByteConverter(String charEncoding) {
      SAPCharToByteConverter converter = (SAPCharToByteConverter)m_SAPCharToByteConverters.get(charEncoding);
      if (converter == null) {
         synchronized(m_SAPCharToByteConverters) {
            converter = (SAPCharToByteConverter)m_SAPCharToByteConverters.get(charEncoding);
            if (converter == null) {
               if (charEncoding != null) {
                  String lowerCharEncoding = charEncoding.toLowerCase();
                  // The same "41" prefilter applies here. Unmatched names containing "41" get a
                  // non-Unicode char-to-byte converter.
                  if (lowerCharEncoding.indexOf("41") >= 0) {
                     if ("4102".equals(lowerCharEncoding) || "sap4102".equals(lowerCharEncoding))
                        converter = new SAPCharToUCBEByteConverter("SAP4102");
                     else if ("4103".equals(lowerCharEncoding) || "sap4103".equals(lowerCharEncoding))
                        converter = new SAPCharToUCLEByteConverter("SAP4103");
                     else if ("4110".equals(lowerCharEncoding) || "sap4110".equals(lowerCharEncoding))
                        converter = new SAPCharToUTF8ByteConverter("SAP4110");
                  }
                  else if (lowerCharEncoding.startsWith("utf")) {
                     if ("utf-8".equals(lowerCharEncoding) || "utf8".equals(lowerCharEncoding))
                        converter = new SAPCharToUTF8ByteConverter("UTF-8");
                     else if ("utf-16".equals(lowerCharEncoding) || "utf16".equals(lowerCharEncoding)) {
                        // Byte order is chosen from the same properties and by the same rule as
                        // for byte-to-char, so both directions agree for "utf-16" on a given JVM.
                        String endian = (String)java.security.AccessController.doPrivileged(new java.security.PrivilegedAction() {
                           public Object run() {
                              String prop = System.getProperty("sun.cpu.endian");
                              if (prop == null)
                                 prop = System.getProperty("sun.io.unicode.encoding", "null");
                              return prop;
                           }
                        });
                        endian = endian.toLowerCase();
                        if (endian.indexOf("little") >= 0)
                           converter = new SAPCharToUCLEByteConverter("UTF-16LE");
                        else
                           converter = new SAPCharToUCBEByteConverter("UTF-16BE");                  
                     }
                     else if ("utf-16be".equals(lowerCharEncoding) || "utf16be".equals(lowerCharEncoding) || "utf-16 bigendian".equals(lowerCharEncoding))
                        converter = new SAPCharToUCBEByteConverter("UTF-16BE");
                     else if ("utf-16le".equals(lowerCharEncoding) || "utf16le".equals(lowerCharEncoding) || "utf-16 littleendian".equals(lowerCharEncoding))
                        converter = new SAPCharToUCLEByteConverter("UTF-16LE");
                  }
                  else if (lowerCharEncoding.startsWith("unicode")) {
                     // As for byte-to-char, "unicode" resolves to UnicodeLittle or UnicodeBig
                     // according to the platform byte order.
                     if ("unicode".equals(lowerCharEncoding)) {
                        String endian = (String)java.security.AccessController.doPrivileged(new java.security.PrivilegedAction() {
                           public Object run() {
                              String prop = System.getProperty("sun.cpu.endian");
                              if (prop == null)
                                 prop = System.getProperty("sun.io.unicode.encoding", "null");
                              return prop;
                           }
                        });
                        endian = endian.toLowerCase();
                        if (endian.indexOf("little") >= 0)
                           converter = new SAPCharToUCLEByteConverter("UnicodeLittle");
                        else
                           converter = new SAPCharToUCBEByteConverter("UnicodeBig");                  
                     }
                     else if ("unicodebig".equals(lowerCharEncoding) || "unicodebigunmarked".equals(lowerCharEncoding))
                        converter = new SAPCharToUCBEByteConverter("UnicodeBig");
                     else if ("unicodelittle".equals(lowerCharEncoding) || "unicodelittleunmarked".equals(lowerCharEncoding))
                        converter =  new SAPCharToUCLEByteConverter("UnicodeLittle");
                  }
                  else if ("ascii".equals(lowerCharEncoding) || "6100".equals(lowerCharEncoding) || "sap6100".equals(lowerCharEncoding))
                     converter = new SAPCharToNUCByteConverter("SAP1100");
                  else if ("ebcdic".equals(lowerCharEncoding))
                     converter = new SAPCharToNUCByteConverter("SAP0120");
               }
               // Every unmatched name, including unknown spellings within the utf and unicode
               // groups, gets a non-Unicode converter under the original name.
               if (converter == null)
                  converter = new SAPCharToNUCByteConverter(charEncoding);
               // Stored under the exact name passed in, so the next lookup with this spelling
               // returns this instance from the first get.
               m_SAPCharToByteConverters.put(charEncoding, converter);
            }
         }
      }
      // The result is a converter chosen by the name above or the non-Unicode fallback, and
      // repeated calls with the same spelling return the same instance.
      return converter;
   }
}
