/*
 * Holds process-wide values that describe the local system: integer byte order and float format
 * codes with their text names, fixed code page and release strings, protocol character arrays, and
 * the local host name and IP address, which are resolved once when the class loads.
 */
package com.sap.mw.rfc.engine;

import java.net.InetAddress;

public final class AbSysInfo {

    public static final byte SYSINT_BIG_ENDIAN    = 2;
    public static final byte SYSINT_LITTLE_ENDIAN = 1;

    public static final byte SYSFLOAT_IEEE        = 1;  /* IEEE 754 floating point */
    public static final byte SYSFLOAT_370         = 2;


    /**
     * These two defaults are mutable, unlike the constants around them; each code value indexes
     * the text arrays below, so intformat 2 selects intFormats[2], "BIG", and floatformat 1
     * selects "IEEE".
     */
    public static byte intformat = AbSysInfo.SYSINT_BIG_ENDIAN;
    public static byte floatformat = AbSysInfo.SYSFLOAT_IEEE;

    public static final String charset = "4102";
    public static final String pcs_charset = "1100";

    public static final String SapRelease = "702";

    public static final String IpAddress;
    public static final String host;

    public static final int sizeOfDouble = 8;

    public static final char[] proto = {'0','1','1'};
    public static final char[] rfcchartyp = charset.toCharArray();
    public static final char[] rfcinttype = {'B','I','G'};
    public static final char[] rfcflotyp = {'I','E','3'};

    //  Text values for the formats above
    static final String[] intFormats = {"???", "LIT", "BIG"};
    static final String[] floatFormats = {"????", "IEEE", "\\370"};
    static final String[] compressionFormats =
            { "", "SPACE", "LZ", "(SPACE)" , "(LZ)", "SPACE-U2", "SPACE-U4" };
    static final String[] conversionErrorBehavior = {"REJECT", "IGNORE"};

 static {
        InetAddress iaddr = null;
        String ip = null;
        String name = null;
        // If the local host cannot be resolved, the loopback name and address are used; assigning
        // in finally gives each final field exactly one value on either path.
        try {
            iaddr = InetAddress.getLocalHost();
            ip   = iaddr.getHostAddress();
            name = iaddr.getHostName();
        } catch (Exception ex) {
            name = "localhost";
            ip   = "127.0.0.1";
        }
        finally {
           IpAddress=ip;
           host=name;
        }
     }

}
