package com.sap.mw.rfc.api;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.mw.jco.util.FastStringBuffer;
import com.sap.mw.jco.util.Language;
import com.sap.mw.rfc.engine.Trc;
import com.sap.mw.rfc.exceptions.RfcException;
import com.sap.mw.rfc.exceptions.RfcRc;

import java.util.Locale;
import java.util.Properties;

/** Class used for parsing connection arguments given as properties.
 *
 *  This class reads the connection parameters from a Properties object
 *  and checks them for validity and consistency.
 */
public final class RfcOptions
{
	private static final boolean JCO_STANDALONE = false;

   /**
    * These fields hold the Properties object and prefix from the last setProperties call. Methods
    * that read properties directly need that call first.
    */
   private Properties properties;
   private String     propertyPrefix;
   
   public RfcOptions()
   {
      // This is the default until setAllocationType is called.
      allocationType = 3;
   }


   private String  destination           = null;
   private char	type                      = '?';
   private String  sysnr                 = null;
   private int	   trace;
   private int	   cpicTrace;
   private  boolean logonCheck           = true;
   private byte    allocationType;


   // Logon data - connection:

   private String     ashost                  = null;
   private String     gwhost                  = null;
   private String     gwserv                  = null;
   private String     saprouter               = null;

   private  boolean   useSymbolicService = false;

   // Logon data - authorization:

   private String     user                    = null;
   private String     alias_user              = null;
   private String     client                  = null;
   private String     language                = null;
   private String     password                = null;

   // Character size and debugging:

   private int	pcs                           = 1;
   private  int   useSAPGui             = 0;
   private  boolean abapDebug           = false;

   // Charset used for communication
   private String  communication_cp       = null;


   // Logon data - SSO 2:

   private boolean getsso2                 = false;
   private boolean containsMysapSSO2       = false;
   private boolean containsX509cert        = false;

   private String     extid_data              = null;
   private String     extid_type              = null;

   // Logon data - SNC:

   private static final int RFC_SNC_MODE_OFF = 0;
   private static final int RFC_SNC_MODE_ON  = 1;

   private int snc_mode                   = RFC_SNC_MODE_OFF;
   private int snc_qop                    = 8;
   private String snc_myname              = null;
   private String snc_partnername         = null;
   private String snc_lib                 = null;

   // Server data:

   private String r3name                   = null;
   private String group                    = null;
   private String mshost                   = null;
   private String msserv                   = null;
   private String reg_name                 = null;
   private String reg_host                 = null;



   /** Checks user entered client, language, user, and passwd. */
   private void checkLogonData()
      throws RfcException
{
      // For 'E' and 'R', any user, password and language from the properties are overwritten.
      // Client is not checked for these types.
      if ( (type == 'E') || (type == 'R') )
      {
	 // User, password and language are set when register is used.
	 user = "EXTERN";
	 password = "EXTERN";
	 language = "E";
	 return;
      }
      else if (type == 'V')
	 return;

      // Change parameter values if necessary.

      if (client == null)   {
	 throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
				"Parameter SAP client ('client') is missing",
				Trc.RFC_ERROR_PROGRAM, 0, true);
      }

      // A three-character client must be all digits unless it is exactly "XXX".
      if (client.length() == 3) { // We have the right length of "client":

	 if ( ! (client.equals("XXX")) ) { // Not a required workaround.

	    // Check if it is a three digit string:
	    for (int i = 0; i < 3; i++)  {
	       char    c = client.charAt(i);
	       if ( (c < '0') || (c > '9') ) {
		  throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
					 "Parameter SAP client ('client') needs to be a three digit number string instead of '" +  client + "'",
					 Trc.RFC_ERROR_PROGRAM, 0, true);
	       }
	    }
	 }
      }
      else if (client.length() < 3) { // Try to convert in 3 digit string.
	 char  tensDigit, onesDigit;
 	 tensDigit = onesDigit = '0';
	 if (client.length() == 2) {
	    tensDigit = client.charAt(0);
	    onesDigit = client.charAt(1);
	 }
	 else if (client.length() == 1) {
	    onesDigit = client.charAt(0);
	 }

	 if ( (tensDigit < '0') || (tensDigit > '9') || (onesDigit < '0') || (onesDigit > '9') ) {
	    throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
			"Parameter SAP client ('client') needs to be a three digit number string instead of '" + client + "'",
				Trc.RFC_ERROR_PROGRAM, 0, true);
	 }

	 client = new FastStringBuffer(3).append('0').append(tensDigit).append(onesDigit).toString();

      } else { // client.length() > 3:
	 throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
			"Parameter SAP client ('client') needs to be a three digit number string instead of '" + client + "'",
				Trc.RFC_ERROR_PROGRAM, 0, true);
      }

      // With a user or alias, a password is required unless SNC is on. No further logon source is
      // checked in that case.
      if (user != null || alias_user != null)
      {
         if (password == null && snc_mode == RFC_SNC_MODE_OFF)
            throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
                           "Parameter password ('passwd') is missing",
                           Trc.RFC_ERROR_PROGRAM, 0, true);
         // all input was fine
         return;
      }
      // Order matters. SSO ticket or certificate comes first, then extid (both type and data are
      // needed), then SNC. Each one clears the password.
      if (containsMysapSSO2 || containsX509cert) {
         // user and password will be supplied by SSO.
         password = null;
         return;
      }
      if (extid_type != null && extid_data != null) {
         // user and password will be supplied by extid.
         password = null;
         return;
      }
      if (snc_mode != RFC_SNC_MODE_OFF) {
         // user and password will be supplied by SNC.
         password = null;
         return;
      }
      throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
         "Parameter containing a user ID is missing: neither user nor user alias nor external ID nor SSO ticket nor X.509 certificate is specified",
         Trc.RFC_ERROR_PROGRAM, 0, true);
   }


   /**
    *  Check if specified connection options are valid and consistent.
    *
    *  @throws RfcException  If any of the properties has an invalid value.
    */
   public void checkParameters()
      throws RfcException
   {
      switch (type) {
         // 'F' falls through into case 'A' on purpose, so the local-host destination gets the same
         // sysnr and gwserv checks. If SAPSYSTEM is unset, sysnr stays null and the check below
         // throws.
         case 'F':  // is mapped to 'A' on the local host
            ashost = "localhost";
            sysnr = System.getProperty("SAPSYSTEM");
            type = 'A';
         case 'A':
            if (ashost == null) {
               throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
                                      "Parameter backend host ('ashost') is missing",
                                      Trc.RFC_ERROR_PROGRAM, 0, true);
            }
            if (sysnr == null) {
	       throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
				      "Parameter backend system number ('sysnr') is missing",
				      Trc.RFC_ERROR_PROGRAM, 0, true);
            }

            // Check if it really is a two digit number.
            if (sysnr.length() == 2) {
               // "$$" is replaced by the SAPSYSTEM value. It requires INSTANCE_NAME to start with
               // 'D'. Other two-character values must be two digits.
               if (sysnr.equals("$$")) {
                  sysnr = System.getProperty("SAPSYSTEM");
                  if (sysnr == null) {
                     throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
                                            "'$$' as value for 'sysnr' requires SAPSYSTEM to be set in the environment",
                                            Trc.RFC_ERROR_PROGRAM, 0, true);
                  }
                  String instance_name = JStartupFramework.getParam("INSTANCE_NAME");
                  boolean isDualStack = (instance_name != null) && (instance_name.length() > 0) && (instance_name.charAt(0) == 'D');
                  if (!isDualStack) {
                     throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
                                            "'$$' as value for 'sysnr' is only valid in a dual stack environment",
                                            Trc.RFC_ERROR_PROGRAM, 0, true);
                  }
               }
               else if ( (sysnr.charAt(0) < '0') || (sysnr.charAt(0) > '9') || (sysnr.charAt(1) < '0') || (sysnr.charAt(1) > '9') ) {
                  throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
                                         "Parameter backend system number ('sysnr') needs to be a two digit number string instead of '" + sysnr + "'",
                                         Trc.RFC_ERROR_PROGRAM, 0, true);
               }
            }
            else if (sysnr.length() == 1) {
               char  c = sysnr.charAt(0);
               if ( (c < '0') || (c > '9') ) {
		  throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
					 "Parameter backend system number ('sysnr') needs to be a two digit number string instead of '" + sysnr + "'",
					 Trc.RFC_ERROR_PROGRAM, 0, true);
               }
               else {
                  // Try to convert in two digit string.
                  sysnr = new FastStringBuffer(2).append('0').append(c).toString();
               }
            }
            else {
               throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
				      "Parameter backend system number ('sysnr') needs to be a two digit number string instead of '" + sysnr + "'",
				      Trc.RFC_ERROR_PROGRAM, 0, true);
            }

            if (gwserv == null) {
               // nothing to check
            }
            else {
               boolean       throwException = false;
               int           len            = gwserv.length();
               char          c              = 0;
               // Accepted forms are four digits ("3300"), "sapgw" plus two digits with optional
               // 's' ("sapgw00", "sapgw00s"), and "sapgw$$" or "sapgw$$s".
               if (len == 4) {
                  // traditional notation
                  for (int i = 0; i < len; i++) {
                     c = gwserv.charAt(i);
                     if ( (c < '0') || (c > '9') ) {
                        throwException = true;
                        break;
                     }
                  }
               }
               else if (gwserv.startsWith("sapgw")) {
                  // new style notation
                  if ( (len > 6) && (gwserv.charAt(5) == '$') && (gwserv.charAt(6) == '$')
                       && ( (len == 7) || ( (len == 8) && (gwserv.charAt(7) == 's') ) ) ) {
                     // dual stack
                     String                sysnr = System.getProperty("SAPSYSTEM");
                     // This sysnr is a local copy of SAPSYSTEM that shadows the field. The field
                     // is not changed here. For example, SAPSYSTEM "01" turns "sapgw$$s" into
                     // "sapgw01s".
                     if (sysnr == null) {
                        throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
                                               "'" + gwserv + "' as value for 'gwserv' requires SAPSYSTEM to be set in the environment",
                                               Trc.RFC_ERROR_PROGRAM, 0, true);
                     }
                     String   instance_name = JStartupFramework.getParam("INSTANCE_NAME");
                     boolean  isDualStack = (instance_name != null) && (instance_name.length() > 0) && (instance_name.charAt(0) == 'D');
                     if ( ! isDualStack) {
                        throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
                                               "'" + gwserv + "' as value for 'gwserv' is only valid in a dual stack environment",
                                               Trc.RFC_ERROR_PROGRAM, 0, true);
                     }
                     // Change $$ into sysnr
                     if (len == 7) {
                        gwserv = new FastStringBuffer(7).append("sapgw").append(sysnr).toString();
                     }
                     else {
                        gwserv = new FastStringBuffer(8).append("sapgw").append(sysnr).append('s').toString();
                     }
                  }
                  else if ( (len >= 7) && (len <= 8) ) {
                     for (int i = 5; i < 7; i++) {
                        c = gwserv.charAt(i);
                        if ( (c < '0') || (c > '9') ) {
                           throwException = true;
                           break;
                        }
                     }
                     // An eight-character form must end in 's'.
                     if ( (len == 8) && (gwserv.charAt(7) != 's') ) {
                        throwException = true;
                     }
                  }
                  else {
                     throwException = true;
                  }
               }
               if (throwException) {
                  throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
                                         "Parameter gateway service ('gwserv') needs to be of format ####, sapgw## or sapgw##s (where # is a digit) instead of '"
                                         + gwserv + '\'',
                                         Trc.RFC_ERROR_PROGRAM, 0, true);
               }
            }
            break;

         case 'R':
         case 'E':
            // An 'E' destination without tphost but with both gwhost and gwserv is treated as
            // registered ('R'). It must then pass the tpname check for 'R'.
            if (type == 'E') {
               if (reg_host == null) {
                  if (gwhost!=null && gwserv!=null){
                    type = 'R';
                  }else{
                  throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
                                         "Parameter external server program host ('tphost') is missing",
                                         Trc.RFC_ERROR_PROGRAM, 0, true);
                  }
               }
               // type is tested again because the block above may have switched it to 'R'.
               if (type == 'E' && reg_name == null) {
                  throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
                                         "Parameter external server program path and name ('tpname') is missing",
                                         Trc.RFC_ERROR_PROGRAM, 0, true);
               }
            }
            if (type == 'R') {
               if (reg_name == null) {
                  throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
                                         "Parameter registered server program ID ('tpname') is missing",
                                         Trc.RFC_ERROR_PROGRAM, 0, true);
               }
            }
            break;

         case 'B':
            if (mshost == null) {
               throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
				      "Parameter message server host ('mshost') is missing",
				      Trc.RFC_ERROR_PROGRAM, 0, true);
            }
            if (r3name == null) {
               throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
				      "Parameter backend SID ('r3name') is missing",
				      Trc.RFC_ERROR_PROGRAM, 0, true);
            }
            // A missing group defaults to "PUBLIC".
            if (group == null) {
               group = "PUBLIC";
            }
            break;

         case 'V':
            // r3name  == null means broadcast to all known SID within mshost
            break;

         case '?':
            throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
				   "Parameter 'type' is missing",
				   Trc.RFC_ERROR_PROGRAM, 0, true);

         // '2' is rejected with its own "not supported" message, distinct from unknown values.
         case '2':
            throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
				   "Parameter 'type' value '" + type + "' is not supported",
				   Trc.RFC_ERROR_PROGRAM, 0, true);

         default:
            throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
				   "Parameter 'type' value '" + type + "' is invalid",
				   Trc.RFC_ERROR_PROGRAM, 0, true);
      }

      // This runs after the type switch so that it sees the final type. An 'E' without tphost may
      // have become 'R' above, and 'F' has become 'A'.
      checkLogonData();

      // SNC data
      switch (snc_mode)  {
         case RFC_SNC_MODE_OFF:
            // There are no restrictions...
            break;

         case RFC_SNC_MODE_ON:
            // Check if I got a correct value.
            if ( (snc_qop < 1) || (snc_qop > 9) ) {
               throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
				      "Parameter SNC quality of service ('snc_qop') value '" + snc_qop + "' is invalid",
				      Trc.RFC_ERROR_PROGRAM, 0, true);
            }

            // Check if I got a snc_partnername.
            if ( (snc_partnername == null) && (type != 'B') ) { // not required for message server logon
               throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
				      "Parameter SNC partner name ('snc_partnername') is missing",
				      Trc.RFC_ERROR_PROGRAM, 0, true);
            }

            // Change possible null values for Strings.
            if (snc_myname == null) {
               snc_myname = "";
            }
            if (snc_lib == null) {
               snc_lib = "";
            }
            break;

         // setProperties only produces 0 or 1. Any other value set elsewhere is forced to off.
         default:
            // Any other value switches SNC off.
            snc_mode = RFC_SNC_MODE_OFF;
            break;
      } // end of switch (snc_mode)


      // Charsize
      // Only two possibilities are supported.
      if ( (pcs < 1) ||       (pcs > 2) )  {
	 throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
				"Parameter partner's char size ('pcs') value '" + pcs + "' is invalid",
				Trc.RFC_ERROR_PROGRAM, 0, true);
      }

      if (communication_cp != null)    {
	 // Check if it really is a four digit number.
	 if (communication_cp.length() == 4) {
	    for (int i = 0; i < 4; i++)  {
	       char  c = communication_cp.charAt(i);
	       if ( (c < '0') || (c > '9') ) {
		  throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
					 "'Parameter logon codepage ('codepage') needs to be a 4 digit number string instead of '" + communication_cp + "'",
					 Trc.RFC_ERROR_PROGRAM, 0, true);
	       }
	    }
	 }
	 else {
	    throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
				   "Parameter logon codepage ('codepage') needs to be a 4 digit number string instead of '" + communication_cp + "'",
				   Trc.RFC_ERROR_PROGRAM, 0, true);
	 }
      }
   }   /* checkParameters() */


/**
 * Set connection properties.
 *
 * @param prop     Connection properties
 * @param prefix   Prefix to be prepended to property names.
 *
 * @throws RfcException   If any of the properties has an invalid value.
 */
   public void setProperties(Properties prop, String prefix)
      throws RfcException
   {

      // The caller's Properties object is kept by reference, not copied. The logon ticket, the
      // certificate and the default destination are written into it below, and getMysapsso2 and
      // getX509cert read from it later.
      properties = prop;
      propertyPrefix = prefix;

      String s;
      // Only the first character of the trimmed value is used, so "Bx" is read as 'B'. A blank
      // value leaves type at '?'.
      s = getTrimmedProperty(prop, prefix, "type");
      if(s!=null) type = s.charAt(0);
      sysnr = getTrimmedProperty(prop, prefix, "sysnr");
      s = getTrimmedProperty(prop, prefix, "trace");
      // Only the exact string "1" enables trace. "true" or "yes" leave it at 0.
      if ("1".equals(s))
         trace = 1;
      else
         trace = 0;
      // -1 means not set. An unparsable cpic_trace is ignored and stays -1, which toString then
      // omits.
      cpicTrace = -1;
      if ((s= getTrimmedProperty(prop, prefix, "cpic_trace")) != null) {
         try {
            cpicTrace = Integer.parseInt(s);
         } catch (NumberFormatException nfe) {
            // ignore
         }
      }
      s = getTrimmedProperty(prop, prefix, "lcheck");
      // The logon check defaults to on when lcheck is absent.
      logonCheck = (s == null || toBoolean(s));

      ashost = getTrimmedProperty(prop, prefix, "ashost");

      gwhost = getTrimmedProperty(prop, prefix, "gwhost");
      gwserv = getTrimmedProperty(prop, prefix, "gwserv");
      useSymbolicService = toBoolean(getTrimmedProperty(prop, prefix, "use_symbolic_service"));
      saprouter = getTrimmedProperty(prop, prefix, "saprouter");
      containsMysapSSO2 = containsProperty(prop, prefix, "mysapsso2");
      containsX509cert = containsProperty(prop, prefix, "x509cert");

      // Logon data - authorization

      alias_user = getTrimmedProperty(prop, prefix, "alias_user");

      // User and password are only right-trimmed, so leading spaces are kept.
      password = getRightTrimmedProperty(prop, prefix, "passwd");
      user = getRightTrimmedProperty(prop, prefix, "user");

      // The special user values $MYSAPSSO2$ and $X509CERT$ take the ticket or
      // certificate from the password; any other user is converted to upper case.
      if ( user != null)  {
	 // The ticket is moved from passwd into prefix+"mysapsso2", replacing any value stored under
	 // that prefixed key. If no passwd is given, a mysapsso2 property must already exist under one
	 // of the three lookup keys.
	 if (user.equalsIgnoreCase("$MYSAPSSO2$")) {
	    user = null;
	    // The password carries the logon ticket.
	    if (password != null) {
	       properties.setProperty(prefix+"mysapsso2", password);
	       containsMysapSSO2 = true;
	       password = null;
	    }
	    if (!containsMysapSSO2) {
	       throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
				      "Parameter SAP logon ticket ('mysapsso2') is missing",
				      Trc.RFC_ERROR_PROGRAM, 0, true);
	    }
	 }
	 else if (user.equalsIgnoreCase("$X509CERT$")) {
	    user = null;
	    if (password != null) {
	       properties.setProperty(prefix+"x509cert", password);
	       containsX509cert = true;
	       password = null;
	    }
	    if (!containsX509cert) {
	       throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
				      "Parameter X.509 certificate ('x509cert') is missing",
				      Trc.RFC_ERROR_PROGRAM, 0, true);
	    }
	 }
	 else {
	    // Each character is upper-cased on its own with Character.toUpperCase, independent of the
	    // default locale.
	    int strlen = user.length();
	    FastStringBuffer strBuf = new FastStringBuffer(strlen);
	    for (int i = 0; i < strlen; i++) {
               strBuf.append(Character.toUpperCase(user.charAt(i)));
	    }
	    user = strBuf.toString();
	 }
      }

      client = getTrimmedProperty(prop, prefix, "client");

      // An empty 'client' property is mapped to "XXX".
      if (client == null)  {
         // A client key that is present but blank becomes "XXX". checkLogonData accepts "XXX"
         // without the digit check.
         if (containsProperty(prop, prefix, "client")) {
            client = "XXX";
         }
      }

      s = getTrimmedProperty(prop, prefix, "lang");

      if (s != null) {
         // An unknown language code throws here, before checkParameters is called.
         language = Language.getSAPLanguage(s);
         if (language == null) {
            throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
                               "Parameter logon language ('lang') code '"+ s+"' is invalid",
                               Trc.RFC_ERROR_PROGRAM, 0, true);
         }
         // pcs is set here from lang, overwritten by codepage below if that is given, and finally
         // by an explicit pcs. The last one present wins.
         if (language.charAt(0) > 0xac00) {
            // likely some double-byte charset
            pcs = 2;
         } else {
            pcs = 1;
         }
      } else {
         language = null;
         pcs = 1;
      }

      communication_cp = getTrimmedProperty(prop, prefix, "codepage");
      if (communication_cp != null) {
          // Only four-character codepages starting with "410" give pcs 2. For example "4103" gives
          // 2 and "1100" gives 1.
          if ((communication_cp.length() == 4)
             && (communication_cp.charAt(0)=='4')
             && (communication_cp.charAt(1)=='1')
             && (communication_cp.charAt(2)=='0')) {
             // codepages 410x are two byte codepages
             pcs = 2;
          } else {
             pcs = 1;
          }
      }
      // An explicit pcs overrides the values derived above. It is only parsed here. The 1 to 2
      // range is enforced later in checkParameters.
      s = getTrimmedProperty(prop, prefix, "pcs");
      if (s!=null) {
         try {
            pcs = Integer.parseInt(s);
         } catch(NumberFormatException nfe) {
            throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
                               "Parameter partner's character size ('pcs') value '" + s + "' is invalid",
                               Trc.RFC_ERROR_PROGRAM, 0, true);
         }
      }

      s = getTrimmedProperty(prop, prefix, "getsso2");
      getsso2 = toBoolean(s);
      extid_data = getTrimmedProperty(prop, prefix, "extid_data");
      extid_type = getTrimmedProperty(prop, prefix, "extid_type");

      s = getTrimmedProperty(prop, prefix, "snc_mode");
      // snc_mode on requires "1", "true" or "yes". Anything else, including "2", means off.
      snc_mode = toBoolean(s) ? RFC_SNC_MODE_ON : RFC_SNC_MODE_OFF;
      s = getTrimmedProperty(prop, prefix, "snc_qop");
      if (s !=null) {
        try {
          snc_qop = Integer.parseInt(s);
        } catch(NumberFormatException nfe) {
           throw new RfcException(RfcRc.RFC_INVALID_PARAMETER,
                            "Parameter SNC quality of protection ('snc_qop') value '" + s + "' is invalid",
                            Trc.RFC_ERROR_PROGRAM, 0, true);
        }
      } else {
        snc_qop = 8; // privacy protection
      }
      snc_myname = getTrimmedProperty(prop, prefix, "snc_myname");
      snc_partnername = getTrimmedProperty(prop, prefix, "snc_partnername");
      snc_lib = getTrimmedProperty(prop, prefix, "snc_lib");

      r3name = getTrimmedProperty(prop, prefix, "r3name");
      group = getTrimmedProperty(prop, prefix, "group");
      mshost = getTrimmedProperty(prop, prefix, "mshost");
      msserv = getTrimmedProperty(prop, prefix, "msserv");

      reg_name = getTrimmedProperty(prop, prefix, "tpname");
      reg_host = getTrimmedProperty(prop, prefix, "tphost");

      // Get the destination
      destination = getTrimmedProperty(prop, prefix, "destination");

      // if no destination was supplied, we use a default.
      if (destination == null)
      {
        // The default destination is also written back into the caller's properties.
        destination = "<Java Rfc client>";
        properties.setProperty(prefix+"destination", destination);
      }
   }

   
   public String toString()
   {
      return toString(false);
   }


   public String toString(boolean onlyConnectionInfo)
   {
      FastStringBuffer buf = new FastStringBuffer(256);

      buf.append("TYPE=").append(type);
      if (destination != null)
         buf.append(" DEST=").append(destination);

      if (!onlyConnectionInfo)
      {
         buf.append(" CLIENT=").append(client);

         if (user != null)
            buf.append(" USER=\"").append(user).append('"');

         if (alias_user != null)
            buf.append(" ALIAS_USER=\"").append(alias_user).append('"');

         // The password value is never printed, only a fixed mask.
         if (password != null)
            buf.append(" PASSWD=**********");

         if (language != null)
            buf.append(" LANG=").append(Language.getISOLanguage(language));
      }

      switch (type)
      {
         case 'B':
            buf.append(" MSHOST=").append(mshost);
            if (msserv != null)
               buf.append(" MSSERV=").append(msserv);
            buf.append(" R3NAME=").append(r3name);
            buf.append(" GROUP=").append(group);
            break;

         case 'A':
            buf.append(" ASHOST=").append(ashost);
            buf.append(" SYSNR=").append(sysnr);
            if (gwhost != null)
               buf.append(" GWHOST=").append(gwhost);
            if (gwserv != null)
               buf.append(" GWSERV=").append(gwserv);
            break;

         // 'E' falls through into 'R', so it prints TPHOST plus the program id and gateway data.
         case 'E':
            buf.append(" TPHOST=").append(reg_host);
         case 'R':
            buf.append(" PROGID=").append(reg_name);
            if (gwhost != null)
               buf.append(" GWHOST=").append(gwhost);
            if (gwserv != null)
               buf.append(" GWSERV=").append(gwserv);
      }

      if (saprouter != null)
         buf.append(" SAPROUTER=").append(saprouter);

      if (snc_mode == RFC_SNC_MODE_ON)
      {
         buf.append(" SNC_MODE=1").append(" SNC_QOP=").append(Integer.toString(snc_qop));
         if (snc_myname != null)
            buf.append(" SNC_MYNAME=\"").append(snc_myname).append('"');
         if (snc_partnername != null)
            buf.append(" SNC_PARTNERNAME=\"").append(snc_partnername).append('"');
      }

      if (!onlyConnectionInfo)
      {
         if (trace != 0)
            buf.append(" TRACE=").append(isTrace());

         if (cpicTrace != -1)
            buf.append(" CPIC_TRACE=").append(cpicTrace);

         if (getsso2)
            buf.append(" GETSSO2=1");

         if (containsMysapSSO2)
            buf.append(" MYSAPSSO2=\"<used>\"");

         if (containsX509cert)
            buf.append(" X509CERT=\"<used>\"");

         if (extid_type != null)
            buf.append(" EXTIDTYPE=").append(extid_type);

         if (extid_data != null)
         {
            buf.append(" EXTIDDATA=\"");
            // External ID data longer than 40 characters is replaced by "<used>".
            if (extid_data.length() <= 40)
               buf.append(extid_data).append('"');
            else
               buf.append("<used>\"");
         }
      }

      buf.append(" PCS=").append(pcs);

      if (communication_cp != null) {
         buf.append(" CODEPAGE=").append(communication_cp);
      }

      if (abapDebug)
         buf.append(" ABAP_DEBUG=1");
      if (useSAPGui > 0)
         buf.append(" USE_SAPGUI=").append(useSAPGui);

      return buf.toString();
   }


   public String getDestination()
   {
      return destination;
   }


   /**
    * Expects 0 to 99. 7 gives "07" and 42 gives "42".
    */
   public static String sysNrToString(int sysnrInt)
   {
      return new FastStringBuffer(2)
         .append((char) ('0'+sysnrInt/10)).append((char) ('0'+sysnrInt%10)).toString();
   }


   /** Gets the system number.
    *
    *  @return The system number used in the connection.
    */
   public String getSysnr()         { return sysnr; }

   /** Gets the application server host name.
    *
    *  @return The application server host name used in the connection.
    */
   public String getAshost()        { return ashost; }

   /** Gets the trace flag.
    *
    *  @return Value of logon parameter 'trace'.
    */
   public int  isTrace()            { return trace; }

   /** Gets the CPIC trace level.
    *
    *  @return Value of logon parameter 'cpic_trace'.
    */
   public int  getCpicTrace()       { return cpicTrace; }


   /** Gets the gateway host name.
    *
    *  @return Value of logon parameter 'gwhost'.
    */
   public String getGwhost()        { return gwhost; }


   /** Gets the gateway service.
    *
    *  @return Value of logon parameter 'gwserv'.
    */
   public String getGwserv()        { return gwserv; }

   /** Tells whether option "use_symbolic_service" was specified or not.
    *
    *  @return true  iff "use_symbolic_service" was set to "1", "true" or "yes".
    */
   public boolean useSymbolicService() { return useSymbolicService; }

   /** Gets the router string.
    *
    *  @return Value of logon parameter 'saprouter'.
    */
   public String getSaprouter()        { return saprouter; }


    /** Gets the logon user name.
     *
     *  @return Value of logon parameter 'user'.
     */
   public String getUser()          { return user; }

    /** Gets whether a SSO2 ticket should be generated on logon and returned.
     *
     *  @return Value of logon parameter 'getsso2'.
     */
   public boolean isGetsso2()       { return getsso2; }

    /** Gets the external id data.
     *
     *  @return Value of logon parameter 'extid_data'.
     */
   public String getExtid_data()    { return extid_data; }

    /** Gets the external id type.
     *
     *  @return Value of logon parameter 'extid_type'.
     */
   public String getExtid_type()    { return extid_type; }

    /** Gets the X509 certificate.
     *
     *  @return Value of logon parameter 'x509cert'.
     */
   public String getX509cert()      { return getTrimmedProperty(properties, propertyPrefix, "x509cert"); }

    /** Gets the secure network communication mode.
     *
     *  @return Value of logon parameter 'snc_mode'.
     */
   public int getSnc_mode()         { return snc_mode; }

    /** Gets the secure network communication own name.
     *
     *  @return Value of logon parameter 'snc_myname'.
     */
   public String getSnc_myname()    { return snc_myname; }

    /** Gets the secure network communication quality of protection.
     *
     *  @return Value of logon parameter 'snc_qop'.
     */
   public int getSnc_qop()          { return snc_qop; }

    /** Gets the secure network communication partner name.
     *
     *  @return Value of logon parameter 'snc_partnername'.
     */
   public String getSnc_partnername() { return snc_partnername; }

    /** Gets the secure network communication library path and name.
     *
     *  @return Value of logon parameter 'snc_lib'.
     */
   public String getSnc_lib()       { return snc_lib; }

    /** Gets the backend name.
     *
     *  @return Value of logon parameter 'r3name'.
     */
   public String getR3name()        { return r3name; }

    /** Gets the group name of backends for message server destinations.
     *
     *  @return Value of logon parameter 'group'.
     */
   public String getGroup()         { return group; }

    /** Gets the message server name or IP address.
     *
     *  @return Value of logon parameter 'mshost'.
     */
   public String getMshost()        { return mshost; }

    /** Gets the message server service name or port number.
     *
     *  @return Value of logon parameter 'msserv'.
     */
   public String getMsserv()        { return msserv; }

    /** Gets the name of registered server.
     *
     *  @return Value of logon parameter 'tpname'.
     */
   public String getReg_name()      { return reg_name; }

   /** Gets the external server program host name or IP address.
    *
    *  @return Value of logon parameter 'tphost'.
    */
   public String getReg_host() { return reg_host; }


   /** Gets type of the connection.
    *
    * R means registered server connection.
    * E means external server program connection.
    * B means message server connection. (r3name used)
    * A means application server connection. (ashost used)
    * V means message server connection with P destination. (r3name not used)
    *
    * @return Value of logon parameter 'type'.
    */
   public char getType()            { return type; }

   /** Gets the SAP logon ticket.
    *
    *  @return Value of logon parameter 'mysapsso2'.
    */
   public String getMysapsso2()     { return getTrimmedProperty(properties, propertyPrefix, "mysapsso2"); }

   /** Gets the SAP client (for RfcOpenConn).
    *
    *  @return Logon client that is used.
    */
   public String getClient()             { return client; }

   /** Gets the SAP language code (for RfcOpenConn).
    *
    *  @return SAP language.
    */
   public String getLanguage()              { return language; }

   /** Gets the SAP password (for RfcOpenConn).
    *
    *  @return Logon password.
    */
   public String getPassword()           { return password; }


   /** Gets the size of characters used by client.
    *  1 means one byte character.
    *  2 means double byte character.
    *
    *  @return Partner's (client) character size
    */
   public int     getPcs()               { return pcs; }

   /** Gets the number of concurrent SAPGUIs to run.
    *
    *  @return  SAP GUI number.
    */
   public int getUseSAPGui()        { return useSAPGui; }

   /** Get Abap Debug.
    *
    * @return     true if user wants to run Abap Debugger for the connection.
    */
   public boolean usesAbapDebug() { return abapDebug; }


   /** Tells whether the default logon check will be executed.
    *
    * @return Whether default logon check will be performed.
    */
   public boolean executeLogonCheck()
   {
      return logonCheck;
   }


   /** Returns allocation type.
    *
    * @return Allocation type.
    */
   public byte getAllocationType()   {
      return allocationType;
   }


   /** Set allocation type. */
   public void      setAllocationType( byte b)    { allocationType = b; }


   ///////////////////////////////////////////////////////////////////////////////

   public String getAlias() { return alias_user; }

   /**
    * Lookup order is prefix+key, then key, then the upper-case key, the last without prefix. The
    * prefix is concatenated as is, so pass "" for no prefix.
    */
   private String findProperty(Properties props, String prefix, String key)
   {
      String s;
      // finds out if prefix+key is set. If it's not, it checks if the
      // unprefixed key itself is set, and then the upper case key.
      // If none of them is set, it returns null.
      s = props.getProperty(prefix+key);
      if (s == null)
      {
        // if prefix+key is not there,
        // we are now looking for the unprefixed key itself.
        s = props.getProperty(key);
        if (s == null)
        {
          // if even key is not there, then we'll look for it in upper case!
          key = key.toUpperCase(Locale.ENGLISH);
          s = props.getProperty(key);
          // we're not using any prefix here to avoid too many wild combinations!
        }
      }
      return s;
   }


   // checks if the key itself, its upper case form or one with the additional prefix is in the property set.
   private boolean containsProperty(Properties props, String prefix, String key)
   {
      // This checks the same three keys as findProperty, but only for presence. A blank value
      // counts as present.
      return(props.containsKey(prefix+key) || props.containsKey(key) || props.containsKey(key.toUpperCase(Locale.ENGLISH)));
   }


   /**
    * A null or any unrecognized value yields false.
    */
   protected boolean toBoolean(String arg)
   /*
    * Return true if arg is "1", "true" or "yes" (ignoring case).
    * Otherwise false.
    */
   {
      if (arg == null)
         return false;

      arg = arg.trim().toLowerCase(Locale.ENGLISH);

      return arg.equals("1") || arg.equals("true") || arg.equals("yes");
   }


   /**
    * Trailing whitespace is removed and leading whitespace kept. An all-blank value becomes null.
    */
   protected String getRightTrimmedProperty(Properties props, String prefix, String key) {
      String s = findProperty(props, prefix, key);
      if (s != null) {
         s = rightTrim(s);
	 if (s.length() == 0)
            s = null;
      }
      return s;
   }


   protected String getTrimmedProperty(Properties props, String prefix, String key) {
      String s = findProperty(props, prefix, key);
      if (s != null) {
         s = s.trim();
	 if (s.length() == 0)
            s = null;
      }
      return s;
   }


   /**
    * Trailing characters up to ' ' are stripped, including control characters. "abc \t" becomes
    * "abc", and an all-blank string becomes "".
    */
   protected String rightTrim(String s) {
      if (s != null) {
	 int pos = s.length() - 1;
	 while ( (pos >= 0) && (s.charAt(pos) <= ' ') )
	    pos--;
	 if (pos < (s.length() - 1) )
	    s = s.substring(0, pos+1);
      }
      return s;
   }

   public String getCommunication_cp() { return communication_cp; }
}
