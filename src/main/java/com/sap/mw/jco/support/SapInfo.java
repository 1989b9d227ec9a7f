/*
 * Connects to an SAP system, calls the RFC_SYSTEM_INFO function and prints part of the structure
 * it returns. A static initializer builds the metadata for the RFCSI structure and the
 * RFC_SYSTEM_INFO interface once and caches both in a local repository, so the function template
 * never has to be fetched from the server. The constructor parses the ID=value arguments into
 * Properties with lower-case keys. displayInfo then shows the version, the help text or the system
 * information. The system information path creates a client from all properties, applies trace and
 * debug options, connects, executes, prints and disconnects, in that order.
 */
package com.sap.mw.jco.support;

import com.sap.mw.jco.About;
import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Command line tool that connects to an SAP system, calls RFC_SYSTEM_INFO
 * and prints the returned system information to System.out.
 * <p>
 * The arguments are given as ID=value pairs; the IDs are case-insensitive.
 * Run it without arguments to get the help text, or with -v to display
 * the JCo versions.
 * <p>
 * Besides the RFC connection parameters the following IDs are handled:
 * jco_trace_level, jco_trace_path, rfc_trace_level, abap_debug and use_sapgui.
 */
public class SapInfo {
	/**
	 * Raw command line arguments, kept only so loadProperties can parse them.
	 */
	String[] connAttrList;
	/**
	 * Parsed arguments with lower-cased keys plus lcheck=0; the whole set is passed to
	 * JCO.createClient, and the special IDs are read from it as well.
	 */
	Properties connAttr;

	/**
	 * Filled once by the static initializer; getSystemInfo reads the RFC_SYSTEM_INFO template from
	 * it.
	 */
	static IRepository myRepos;
	static String REPOS_NAME = "SYSTEM_INFO_REPOS";
	static PrintStream out = System.out;

	/**
	 * Gives JCO.BasicRepository a public constructor taking the repository name.
	 */
	public static class MyRepository extends JCO.BasicRepository implements IRepository {
		public MyRepository(String name) {
			super(name);
		}
	}

	static {

		myRepos = new MyRepository("REPOS_NAME");
		// Every field length below is multiplied by this factor, but the offsets are literals that
		// assume a factor of 1; changing it would leave the offsets inconsistent with the lengths.
		int length_factor = 1;
		//create the RFCSI (RFC_SYSTEM_INFO structure).
		JCO.MetaData mdRFCSI = new JCO.MetaData("RFCSI");

		// type 0: character field
		mdRFCSI.addInfo("RFCPROTO", 0, 3 * length_factor,  0,  0, null, "RFC log version",                      0, null, null);
		// Each offset is the previous offset plus the previous length, for example RFCPROTO at 0
		// with length 3 puts RFCCHARTYP at 3, and 3+4 puts RFCINTTYP at 7; the last field ends at
		// 188+12=200.
		mdRFCSI.addInfo("RFCCHARTYP", 0, 4 * length_factor,  3,  0, null, "Character set (SAP name)",         0, null, null);
		mdRFCSI.addInfo("RFCINTTYP", 0, 3 * length_factor,  7,  0, null, "Integer format (1 / 2 = little / big endian)",      0, null, null);
		mdRFCSI.addInfo("RFCFLOTYP", 0, 3 * length_factor, 10,  0, null, "Floating point format (1=IEEE, 2=IBM/370 format)",      0, null, null);
		mdRFCSI.addInfo("RFCDEST", 0, 32 * length_factor, 13,  0, null, "Logical destination (specified in function call)",       0, null, null);
		mdRFCSI.addInfo("RFCHOST", 0, 8 * length_factor, 45,  0, null, "Character field of length 8",        0, null, null);
		mdRFCSI.addInfo("RFCSYSID", 0, 8 * length_factor, 53,  0, null, "R/3 System, name of R/3 System",    0, null, null);
		mdRFCSI.addInfo("RFCDATABS", 0, 8 * length_factor, 61,  0, null, "R/3 System, name of R/3 System",    0, null, null);
		mdRFCSI.addInfo("RFCDBHOST", 0, 32 * length_factor, 69,  0, null, "Database host name",              0, null, null);
		mdRFCSI.addInfo("RFCDBSYS", 0, 10 * length_factor, 101, 0, null, "R/3 System, name of central database system", 0, null, null);
		mdRFCSI.addInfo("RFCSAPRL", 0, 4 * length_factor, 111, 0, null, "R/3 System, system release",   0, null, null);
		mdRFCSI.addInfo("RFCMACH", 0, 5 * length_factor, 115, 0, null, "RFC: SAP machine ID",            0, null, null);
		mdRFCSI.addInfo("RFCOPSYS", 0, 10 * length_factor, 120, 0, null, "R/3 System, operating system of application server", 0, null, null);
		mdRFCSI.addInfo("RFCTZONE", 0, 6 * length_factor, 130, 0, null, "Time zone (difference from UTC in seconds)",  0, null, null);
		mdRFCSI.addInfo("RFCDAYST", 0, 1 * length_factor, 136, 0, null, "Date and time, Daylight savings time flag", 0, null, null);
		mdRFCSI.addInfo("RFCIPADDR", 0, 15 * length_factor, 137, 0, null, "IP address",                        0, null, null);
		mdRFCSI.addInfo("RFCKERNRL", 0, 4 * length_factor, 152, 0, null, "Kernel Release",                    0, null, null);
		mdRFCSI.addInfo("RFCHOST2", 0, 32 * length_factor, 156, 0, null, "R/3 System, Name of application server",   0, null, null);
		mdRFCSI.addInfo("RFCSI_RESV", 0, 12 * length_factor, 188, 0, null, "Reserve field in RFCSI",                0, null, null);

		// Add the RFCSI metadata to the Repository
		myRepos.addStructureDefinitionToCache(mdRFCSI);

		// Create the RFC_SYSTEM_INFO metadata.
		// type 8: integer, type 17: structure; parameter kind 2
		JCO.MetaData mdRFC_SYSTEM_INFO =
			new JCO.MetaData("RFC_SYSTEM_INFO");
		// The three integer parameters take 4 bytes each at offsets 0, 4 and 8, so the structure
		// parameter starts at 12.
		mdRFC_SYSTEM_INFO.addInfo("CURRENT_RESOURCES",
									8,
									4 * length_factor,
									0,
									0,
									null,
									"See structure RFCSI",
									2,
									null,
									null);
		mdRFC_SYSTEM_INFO.addInfo("MAXIMAL_RESOURCES",
									8,
									4 * length_factor,
									4,
									0,
									null,
									"See structure RFCSI",
									2,
									null,
									null);
		mdRFC_SYSTEM_INFO.addInfo("RECOMMENDED_DELAY",
									8,
									4 * length_factor,
									8,
									0,
									null,
									"See structure RFCSI",
									2,
									null,
									null);
		// Length 200 equals the total RFCSI length, and the name "RFCSI" refers to the structure
		// definition, which is cached above before this interface is added.
		mdRFC_SYSTEM_INFO.addInfo("RFCSI_EXPORT",
									17,
									200 * length_factor,
									12,
									0,
									null,
									"See structure RFCSI",
									2,
									"RFCSI",
									null);
		/* We add the metadata describing the RFC_SYSTEM_INFO to the
		repository */

		myRepos.addFunctionInterfaceToCache(mdRFC_SYSTEM_INFO);
	}

	/**
	 * Constructs an SapInfo object and loads the properties
	 *
	 * @param connAttrs connection properties
	 */
	public SapInfo(String[] connAttrs) {
		connAttrList = connAttrs;
		// Must run before displayInfo, which relies on connAttr being filled.
		loadProperties();
	}

	protected void displayInfo() {
		// An argument "-v" is loaded by Properties as key "-v" with an empty value, so only the
		// key is tested.
		if (connAttr.containsKey("-v")) {
			String [] args = new String[1];
			args[0] = "-stdout";
			new About().show(args);
		}

		// connAttr always holds lcheck, so a size below 2 means no user argument was given; with
		// only -v the size is 2, and after removing -v it drops to 1, so just the version is
		// shown.
		if (!connAttr.containsKey("-v") && connAttr.size() < 2) {
			displayHelp();
		} else {
			connAttr.remove("-v");
			if (connAttr.size() > 1) {
				getSystemInfo();
			}
		}

	}

	private void getSystemInfo() {
		JCO.Client client = null;
		JCO.Function function = null;

		// create client
		try {
			// On failure the method returns before any tracing or connection is attempted.
			client = JCO.createClient(connAttr);
		} catch (Throwable thr) {
			out.println(
				"Cannot create client, error message: \n" + thr);
			return;
		}

		// set tracing and debugging flags
		turnOnTracingAndDebugging(client);

		// open connection to R/3
		try {
			// Each later failure disconnects the client before returning, so the connection is not
			// left open.
			client.connect();
		} catch (Throwable thr) {
			out.println("Cannot open connection, error message: \n" + thr);
			if (client != null) {
				client.disconnect();
			}
			return;
		}

		// call RFC_SYSTEM_INFO's interface
		try {
			// The template comes from the local repository built in the static initializer, not
			// from the connected system.
			IFunctionTemplate ftemplate = myRepos.getFunctionTemplate("RFC_SYSTEM_INFO");
			function = new JCO.Function(ftemplate);
			client.execute(function);
		} catch (Throwable thr) {
			out.println("Cannot call RFC_SYSTEM_INFO, error message: \n"+ thr);
			if (client != null) {
				client.disconnect();
			}
			return;
		}

		// print result
		displaySystemInfo(function
				.getExportParameterList()
				.getStructure("RFCSI_EXPORT"));

		// finally disconnect client
		try {
			// A failure while disconnecting is only reported; the information has already been
			// printed.
			client.disconnect();
		} catch (Throwable thr) {
			out.println("Cannot disconnect client, error message: \n" + thr);
		}

	}

	/**
	 * A value that is not a number in any of these options prints a message and ends the process
	 * with exit status 1.
	 */
	private void turnOnTracingAndDebugging(JCO.Client client) {
		int traceLevel = 0;
		if (connAttr.containsKey("jco_trace_level")) {
			try {
				traceLevel =
					Integer.parseInt(connAttr.getProperty("jco_trace_level"));
			} catch (NumberFormatException ex) {
				out.println("JCo trace level must be a number.");
				System.exit(1);
			}
		}
		// Called even without the option, so the global JCo trace level is set to 0 by default.
		JCO.setTraceLevel(traceLevel);
		if (connAttr.containsKey("jco_trace_path")) {
			JCO.setTracePath(connAttr.getProperty("jco_trace_path"));
		} else if (traceLevel > 0) {
			// Without an explicit path, a positive level writes traces to the current directory.
			JCO.setTracePath(".");
		}
		if (connAttr.containsKey("rfc_trace_level")) {
			try {
				// Any number greater than zero turns tracing on, for example "1" gives true, while
				// "0" or "-1" gives false.
				client.setTrace(
					Integer.parseInt(connAttr.getProperty("rfc_trace_level"))
						> 0);
			} catch (NumberFormatException ex) {
				out.println("Rfc trace level must be a number.");
				System.exit(1);
			}
		}
		if (connAttr.containsKey("abap_debug")) {
			try {
				// Same rule as the RFC trace: only values greater than zero enable ABAP debugging.
				client.setAbapDebug(
					Integer.parseInt(connAttr.getProperty("abap_debug"))
						> 0);
			} catch (NumberFormatException ex) {
				out.println("Abap debug option must be a number.");
				System.exit(1);
			}
		}
		if (connAttr.containsKey("use_sapgui")) {
			try {
				// Unlike the two flags above, the parsed number is passed through unchanged, for
				// example "2" stays 2.
				client.setSapGui(
					Integer.parseInt(connAttr.getProperty("use_sapgui")));
			} catch (NumberFormatException ex) {
				out.println("Sapgui option must be a number.");
				System.exit(1);
			}
		}
	}

	/**
	 * Builds one string and prints it with a single println; blank lines group the fields, and
	 * only a subset of the RFCSI fields is shown.
	 */
	private void displaySystemInfo(JCO.Structure sysInfo) {
		String systemInfo =
			"\nSAP System Information:"
				+ "\n"
				+ "-----------------------------------------------------"
				+ "\n";
		systemInfo +=
			"Destination       \t"
				+ sysInfo.getField("RFCDEST").getValue()
				+ "\n\n";
		systemInfo +=
			"Host              \t"
				+ sysInfo.getField("RFCHOST").getValue()
				+ "\n";
		systemInfo +=
			"System ID         \t"
				+ sysInfo.getField("RFCSYSID").getValue()
				+ "\n";
		systemInfo +=
			"Database          \t"
				+ sysInfo.getField("RFCDATABS").getValue()
				+ "\n";
		systemInfo +=
			"DB Host           \t"
				+ sysInfo.getField("RFCDBHOST").getValue()
				+ "\n";
		systemInfo +=
			"DB System         \t"
				+ sysInfo.getField("RFCDBSYS").getValue()
				+ "\n\n";
		systemInfo +=
			"SAP Release       \t"
				+ sysInfo.getField("RFCSAPRL").getValue()
				+ "\n";
		systemInfo +=
			"SAP Kernel Release\t"
				+ sysInfo.getField("RFCKERNRL").getValue()
				+ "\n\n";
		systemInfo +=
			"RFC Protocol      \t"
				+ sysInfo.getField("RFCPROTO").getValue()
				+ "\n";
		systemInfo +=
			"Characters        \t"
				+ sysInfo.getField("RFCCHARTYP").getValue()
				+ "\n";
		systemInfo +=
			"Integers          \t"
				+ sysInfo.getField("RFCINTTYP").getValue()
				+ "\n";
		systemInfo +=
			"Floating P.       \t"
				+ sysInfo.getField("RFCFLOTYP").getValue()
				+ "\n";
		systemInfo +=
			"SAP Computer Id   \t"
				+ sysInfo.getField("RFCMACH").getValue()
				+ "\n\n";
		systemInfo +=
			"Timezone          \t"
				+ sysInfo.getField("RFCTZONE").getValue()
				+ "\n";
		out.println(systemInfo);
	}

	/**
	 * Static so loadProperties can show it on a parse error while the object is still being built.
	 */
	private static void displayHelp() {
		String help =
			"Syntax:   sapinfo -v        displays JCo versions"
				+ "\n"
				+ "         or"
				+ "\n"
				+ "          sapinfo <options>"
				+ "\n"
				+ "\n"
				+ "Options must have the following structure:"
				+ "\n"
				+ "      ID=value ID=value ... ID=value "
				+ "\n"
				+ "Some of them are directly used as RFC connection parameters."
				+ "\n"
				+ "Values are case-sensitive but ID's are not. Values which include blanks "
				+ "\n"
				+ "must be set between quotation marks. Following options are possible:"
				+ "\n"
				+ "\n"
				+ " ID's FOR SAP LOGON:"
				+ "\n"
				+ "   client=... user=... passwd=... lang=..."
				+ "\n"
				+ "\n"
				+ " SPECIAL ID's"
				+ "\n"
				+ "   "
				+ "jco_trace_level"
				+ "=[0,1,..,10] "
				+ "jco_trace_path"
				+ "=<directory> "
				+ "\n"
				+ "   rfc_trace_level=[0,1] "
				+ "abap_debug"
				+ "=[0,1] "
				+ "sap_gui"
				+ "=[0,1,2]"
				+ "\n"
				+ "\n"
				+ " CONNECT TO R/3"
				+ "\n"
				+ "   + LOAD BALANCING "
				+ "\n"
				+ "      sapinfo r3name=BIN mshost=msghost.example [group=...]"
				+ "\n"
				+ "     or"
				+ "\n"
				+ "      sapinfo r3name=BIN mshost=/H/gateway.example/S/3297/H/msghost.example"
				+ "\n"
				+ "\n"
				+ "   + SPECIFIC APPLICATION SERVER"
				+ "\n"
				+ "      sapinfo ashost=appserver.example sysnr=53"
				+ "\n"
				+ "     or"
				+ "\n"
				+ "      sapinfo ashost=/H/gateway.example/S/3297/H/appserver.example sysnr=53"
				+ "\n"
				+ "\n"
				+ "   + CONNECT VIA FASTRFC"
				+ "\n"
				+ "     sapinfo type=F profile_name=C:\\\\profile\\\\SID_D00_PROFILE"
				+ "\n"
				+ "\n"
				+ " CONNECT TO R/2"
				+ "\n"
				+ "   sapinfo type=2 dest=K50 gwhost=... gwserv=..."
				+ "\n"
				+ "\n"
				+ " CONNECT TO EXTERNAL PROGRAM"
				+ "\n"
				+ "   + RFC SERVER IS ALREADY REGISTERED AT SAP GATEWAY"
				+ "\n"
				+ "     sapinfo type=E gwhost=... gwserv=... tpname=..."
				+ "\n"
				+ "\n"
				+ "   + RFC SERVER WILL BE STARTED BY SAP GATEWAY"
				+ "\n"
				+ "     sapinfo type=E gwhost=... gwserv=... tpname=... tphost=..."
				+ "\n";
		// Printed both when no arguments are given and after an argument fails to parse.
		out.println(help);
	}

	/**
	 * Loads the properties given as connection attributes and
	 * stores them with lower case keys.
	 *
	 */
	protected void loadProperties() {
		// Collects all arguments with their keys in their original case; they are lower-cased in a
		// second pass below.
		Properties connAttrTmp = new Properties();

		// Each argument is parsed as a separate properties text, so "ASHOST=host" gives key ASHOST
		// with value host; a later argument with the same key replaces an earlier one.
		for (int i = 0; i < connAttrList.length; i++) {
			try {
				// load attributes into a properties object
				connAttrTmp.load(
					new ByteArrayInputStream(connAttrList[i].getBytes()));
			} catch (IOException ex) {
				// After the message and help the loop continues with the next argument instead of
				// stopping.
				out.println(
					"Call has incorrect syntax: "
						+ ex
						+ "\nHave a look at the help:");
				displayHelp();
			}
		}
		// transform properties to lower case key words
		connAttr = new Properties();
		// If two keys differ only in case, the one enumerated last overwrites the other under the
		// same lower-case key.
		Enumeration propKeys = connAttrTmp.propertyNames();
		while (propKeys.hasMoreElements()) {
			String key = (String) propKeys.nextElement();
			connAttr.put(key.toLowerCase(), connAttrTmp.getProperty(key));
		}

		// disable the logon check
		connAttr.setProperty("lcheck", "0");
	}

	/**
	 * Entry point: reads the arguments and displays the requested information.
	 */
	public static void main(String[] argv) {
		
		// Parsing happens in the constructor; displayInfo then picks version, help or system
		// information.
		SapInfo sapInfo = new SapInfo(argv);
		sapInfo.displayInfo();
		
	}

}
