/*
 * Interactive console driver that lets a user pick one of several remote function tests, review or
 * edit the connection and test settings, and run the chosen call one or more times through the JCo
 * client library. All settings live in the shared propValues map. Defaults are set first and
 * overlaid from a properties file at class load, then edited through prompts. correctProperties
 * turns them into the keys the client library reads, and after each test they are written back
 * without those derived keys. Each test loops over the accepted number of calls: initCall opens
 * the connection, client pool and repository on the first pass (or on every pass when connections
 * are closed after each call) and builds the function object, and finalizeCall tears connection
 * and pool down on the matching pass. Any failure prints the exception and ends the process with
 * status 1.
 */
package com.sap.mw.jco.support;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;

import java.util.Enumeration;
import java.util.Properties;

/******************************************************************************************************************************
 *
 * Class: 		JRfcTest
 *
 * description: 
 *
 *  Call of various RFC-Functions for testing using several connection types
 *
 *****************************************************************************************************************************/
public class JRfcTest extends RfcTest {    
    /* static labels */
    private static String RFC_SYSTEM_INFO = "RFC SYSTEM INFO";    
    private static String CONNECTION_TEST = "CONNECTION TEST";
    private static String PERFORMANCE_TEST = "PERFORMANCE TEST";
	private static String RFC_WITH_SAPGUI = "RFC with SAPGUI";
	private static String STRUCTURE_TEST = "INHOMOGENEOUS STRUCTURE/TABLE";
	private static String TRANSACTIONAL_RFC = "TRANSACTIONAL RFC";
    
    /*  dynamic labels */    
    private static String CONNECTION_PARAM = "CONNECTION PARAMETERS:";
    /**
     * These section names double as selectors: defineParameters compares each requested name with
     * these strings to choose which display method runs, so a requested name must match one of
     * them exactly or only its heading is printed.
     */
    private static String RFC_SPECIFIC_PARAM = "RFC-SPECIFIC PARAMETERS:";
    private static String SAP_LOGON_PARAM = "SAP LOGON DATA:";
    private static String PERFORMANCE_PARAM = "PERFORMANCE TEST DATA:";
    private static String SAPGUI_PARAM = "RFC WITH SAPGUI TEST DATA:";
    
    /* possible answers */
    private static String NUMBER_ANSWER = "number_answer";
    /**
     * Answer kinds passed to the three-argument display; each kind selects the set of replies its
     * prompt loop accepts before the value is stored.
     */
    private static String SERVER_TYPE_ANSWER = "server_type_answer";
    private static String YN_ANSWER = "yn_answer";
    private static String FT_ANSWER = "ft_answer";
    
    /**
     * Left margins: space1 indents parameter labels and menu items, space2 indents prompts,
     * section headings and the header box.
     */
    private static String space1 = "                 ";
    private static String space2 = "               ";
    /**
     * rhomb1 frames the start banner and rhomb2 the end banner of each test run.
     */
    private static String rhomb1 = ">>>>>>>>>>>>>>>>";
    private static String rhomb2 = "<<<<<<<<<<<<<<<<";
    
    /* name of the properties file */
    private static String properties_filename = "jrfctest.props";
    
    /* runtime properties */
    private static Properties propLabels = new Properties();
    /**
     * Most prompted jco.client keys carry an i prefix, such as iashost; correctProperties copies
     * them to the unprefixed keys the client library reads, and storeProperties drops those
     * unprefixed copies again before saving.
     */
    private static Properties propValues = new Properties();
    private static Properties propReposValues = new Properties(); // logon data of the repository pool for external servers
    private static int numberOfCalls = 1;	// iterations
    private static int numberOfCall = 0;	// current iteration number
    
    /**
     * Shared call state: initCall sets client, the repository and the function object, the run
     * methods fill and execute the function, and finalizeCall disconnects the client; all of it is
     * reused across passes when the connection stays open.
     */
    private static JCO.Client        client = null;
    /**
     * Name of the client pool the repository draws its metadata connections from; initCall adds a
     * pool under this name and finalizeCall removes it, so additions and removals have to stay
     * paired across passes.
     */
    private static String            REPOS_CLIENTS = "REPOS_CLIENTS";
    private static IFunctionTemplate ftemplate = null;
    private static JCO.Function      function = null;
    private static IRepository       myRepos = null;
    
    public JRfcTest() {
	}

    /**
     * Runs the menu loop until the user chooses 99 or answers n to the continue prompt, saving the
     * settings to the properties file after every round, including the last one.
     */
    public static void main(String args[]) {
        Object inputObject = null;
       // select starts at -1 so that a null or non-numeric reply leaves it outside the accepted
       // range and the choice is asked again.
       int select = -1;
		
        do {
            usage();

			/* repeat loop if there is a wrong input */
			do {
            	/* read testcase from input */
            	inputObject = RfcTest.ask(space2 + "Your Choice.......", null);

                try {
                    // A null reply skips parseInt and leaves select as it was, which is -1 at the
                    // start of every menu round.
                    if (inputObject != null) 
                        select = Integer.parseInt((String) inputObject);
                } catch (NumberFormatException n) {}
			} while (!(((select > 0) && (select < 20)) || (select == 99)));

			/* run testcase */
            switch (select) {
				// Numbers from 1 to 19 pass the input check, but only 1, 2, 3, 4 and 15 have a
				// case; any other accepted number runs no test and goes straight on to the
				// continue prompt, while 99 runs nothing and skips that prompt.
				case 1: // System Info
					header(RFC_SYSTEM_INFO, "Get system info of a RFC Server");
					// Each case shows only the parameter sections its test reads; defineParameters
					// also sets numberOfCalls from the accepted value before the run method starts
					// its loop.
					defineParameters(new String[]{CONNECTION_PARAM, RFC_SPECIFIC_PARAM, SAP_LOGON_PARAM});
					runRfcSystemInfoTest();
					break;

				case 2: // Connection
					header(CONNECTION_TEST, "Send message and wait for ECHO/INFO");
					defineParameters(new String[]{CONNECTION_PARAM, RFC_SPECIFIC_PARAM, SAP_LOGON_PARAM});
					runConnectionTest();
					break;
					
				case 3: // Performance
					header(PERFORMANCE_TEST, "Send/Receive internal tables");
					// The performance test adds the table line counts and the check and display
					// flags that runPerformanceTest reads from propValues.
					defineParameters(new String[]{CONNECTION_PARAM, RFC_SPECIFIC_PARAM, SAP_LOGON_PARAM, PERFORMANCE_PARAM});
					runPerformanceTest();
					break;
					
				case 4: // Structure
					header(STRUCTURE_TEST, "Send/Receive inhomogeneous structure/table");
					defineParameters(new String[]{CONNECTION_PARAM, RFC_SPECIFIC_PARAM, SAP_LOGON_PARAM});
					runStructureTest();
					break;
													    
 				case 15: // Transactional RFC
					header(TRANSACTIONAL_RFC, "Test for transactional RFC call");
					defineParameters(new String[]{CONNECTION_PARAM, RFC_SPECIFIC_PARAM, SAP_LOGON_PARAM});
					runTranRfcTest();
					break;
           	}

			// After a test, select is reset so the next menu round starts from an invalid value;
			// the y/n answer then decides whether the outer loop repeats, with n turned into 99 to
			// end it.
			if (select != 99) {
				out.println("\n\n");
				// reset select
				select = -1;
				/* repeat loop if there is a wrong input */
				do {
					/* read testcase from input */
					inputObject = RfcTest.ask(space2 + "Continue (y/n)..................", null);

					// A null reply is replaced with a placeholder so equalsIgnoreCase has a string
					// to test; the placeholder fails the check and the question is repeated.
					if (inputObject == null) {
						inputObject = "temp";
					}
				} while (!(((String) inputObject).equalsIgnoreCase("y") || ((String) inputObject).equalsIgnoreCase("n")));

				if (((String) inputObject).equalsIgnoreCase("n"))
					select = 99;
			}
			
			/* store runtime parameters in a property file */
			storeProperties();
                
        } while (select != 99);
    }    
    
    /* initialize properties */
    static {    
		// Static field initializers above run first in textual order, so propValues and the file
		// name already exist when initProperties sets defaults and overlays the saved file.
		initProperties();

    	// Labels use the same keys as propValues so display can print label and value side by
    	// side; the letter after each choice list, such as the Y in (Y/N)Y, matches the value
    	// initProperties sets for that key.
    	propLabels.setProperty("jco.client.type", space1 + "Server is R/2, R/3 or External (2/3/F/E):");
    	propLabels.setProperty("jco.client.load_balancing", space1 + "Use load balancing (Y/N)Y...............:");    	
    	propLabels.setProperty("jco.client.iashost", space1 + "Host name of an application server......:");    	
    	propLabels.setProperty("jco.client.isysnr", space1 + "System number...........................:");    	
    	propLabels.setProperty("jco.client.ir3name", space1 + "R/3 system name.........................:"); 
    	propLabels.setProperty("jco.client.imshost", space1 + "Message server..........................:");    	   	
    	propLabels.setProperty("jco.client.igroup", space1 + "Selected group..........................:");    		    	
    	propLabels.setProperty("jco.client.isnc_mode", space1 + "Working with SNC (Y/N)N.................:");
    	propLabels.setProperty("jco.client.idest", space1 + "DEST in 'sideinfo' for the SAP gateway..:");    	
    	propLabels.setProperty("jco.client.igwhost", space1 + "Host name of the SAP gateway............:");    	
		propLabels.setProperty("jco.client.igwserv", space1 + "Service of the specified gateway........:");
    	propLabels.setProperty("jco.client.registprog", space1 + "Using registering feature (Y/N)Y........:");
    	propLabels.setProperty("jco.client.tpid", space1 + "Program ID of registered partner program:");    	
    	propLabels.setProperty("jco.client.itpname", space1 + "Fully qualified name of partner program.:");    	
    	propLabels.setProperty("jco.client.itphost", space1 + "Host name of the partner program........:");
    	propLabels.setProperty("jco.client.iprofile_name", space1 + "Profile file name (profil_gen.txt)......:");
    	propLabels.setProperty("jco.client.isnc_lib", space1 + "SNC Library Name........................:");
    	propLabels.setProperty("jco.client.isnc_partnername", space1 + "SNC name of partner program.............:");
    	propLabels.setProperty("jco.client.iclient", space1 + "Client..................................:");
    	propLabels.setProperty("jco.client.iuser", space1 + "UserID..................................:");
    	propLabels.setProperty("jco.client.ipasswd", space1 + "Password................................:");
    	propLabels.setProperty("jco.client.ilang", space1 + "Language (E)............................:");
    	propLabels.setProperty("jco.client.iabap_debug", space1 + "Working with ABAP debugger (Y/N)N.......:");
    	propLabels.setProperty("jco.client.iuse_sapgui", space1 + "Use SAPGUI (Y/N)N.......................:");
    	propLabels.setProperty("jco.client.sapgui_invisible", space1 + "Automatically invisible SAPGUI (Y/N)N...:");
    	propLabels.setProperty("jco.client.itrace", space1 + "RFC trace (Y/N)N........................:");
    	propLabels.setProperty("jco.client.jco_trace_level", space1 + "JCo trace level (0-10)..................:");
    	propLabels.setProperty("jco.gui.test_type", space1 + "Start transaction or function (T/F)F....:");
		propLabels.setProperty("jco.gui.fm_name", space1 + "Name of function module in R/3..........:");
		propLabels.setProperty("jco.gui.transaction_name", space1 + "Name of transaction (SE38)..............:");
		propLabels.setProperty("jco.perform.elength0332", space1 + "#Lines in export table (length 0332)....:");
		propLabels.setProperty("jco.perform.elength1000", space1 + "#Lines in export table (length 1000)....:");
		propLabels.setProperty("jco.perform.ilength0332", space1 + "#Lines in import table (length 0332)....:");
		propLabels.setProperty("jco.perform.ilength1000", space1 + "#Lines in import table (length 1000)....:");
		propLabels.setProperty("jco.perform.checktable", space1 + "Check contents of tables (Y/N)N.........:");
		propLabels.setProperty("jco.perform.display_tab", space1 + "Output tables on screen (Y/N)N..........:");
    	propLabels.setProperty("jco.run.number_of_calls", space2 + "#Calls of this JCo Test...................:");
		propLabels.setProperty("jco.run.close_connect", space2 + "Close connection after each call (Y/N)N...:");
    }

	/*
	 * method initProperties
 	 */
	private static void initProperties() {
		// Defaults for every prompted key are written before loadProperties runs, so any key
		// present in the saved file replaces its default while keys missing from the file keep it.
		propValues.setProperty("jco.client.type", "3");
		propValues.setProperty("jco.client.load_balancing", "Y");
		propValues.setProperty("jco.client.iashost", "sapserver.example");
		propValues.setProperty("jco.client.isysnr", "53");
		propValues.setProperty("jco.client.ir3name", "BIN");
		propValues.setProperty("jco.client.imshost", "sapserver.example");
		propValues.setProperty("jco.client.igroup", "PUBLIC");
		propValues.setProperty("jco.client.isnc_mode", "N");
		// snc_mode is a derived key: correctProperties sets or removes it before any connection is
		// made, and storeProperties drops it before saving.
		propValues.setProperty("jco.client.snc_mode", "0");
		propValues.setProperty("jco.client.idest", "K50");
		propValues.setProperty("jco.client.igwhost", "gateway.example");
		propValues.setProperty("jco.client.igwserv", "sapgw00");
		propValues.setProperty("jco.client.registprog", "Y");
		propValues.setProperty("jco.client.tpid", "jrfcserv");
		propValues.setProperty("jco.client.itpname", "/bas/BIN/gen/dbg/nintel/srfcserv");
		propValues.setProperty("jco.client.itphost", "sapserver.example");
		propValues.setProperty("jco.client.iprofile_name", "profil_gen.txt");
		propValues.setProperty("jco.client.isnc_lib", "C:\\Program Files\\SECUDE\\SECUDE for R3\\secude.dll");
		propValues.setProperty("jco.client.isnc_partnername", "s:sample@snchost.example");
		propValues.setProperty("jco.client.iabap_debug", "N");
		propValues.setProperty("jco.client.iuse_sapgui", "N");
		propValues.setProperty("jco.client.sapgui_invisible", "N");
		propValues.setProperty("jco.client.itrace", "N");
		propValues.setProperty("jco.client.jco_trace_level", "0");
		propValues.setProperty("jco.client.iclient", "000");
		propValues.setProperty("jco.client.iuser", "SAPCPIC");
		propValues.setProperty("jco.client.ipasswd", "XXXXXX");
		propValues.setProperty("jco.client.ilang", "E");
		propValues.setProperty("jco.gui.test_type", "F");
		propValues.setProperty("jco.gui.fm_name", "STFC_SAPGUI");
		propValues.setProperty("jco.gui.transaction_name", "SE38");
		propValues.setProperty("jco.perform.elength0332", "0");
		propValues.setProperty("jco.perform.elength1000", "0");
		propValues.setProperty("jco.perform.ilength0332", "0");
		propValues.setProperty("jco.perform.ilength1000", "0");
		propValues.setProperty("jco.perform.checktable", "N");
		propValues.setProperty("jco.perform.display_tab", "N");
		// defineParameters and correctProperties read this key with Integer.parseInt, so it must
		// hold a decimal integer or the program stops with a NumberFormatException.
		propValues.setProperty("jco.run.number_of_calls", "1");
		propValues.setProperty("jco.run.close_connect", "N");

		// Loading runs last so saved answers from an earlier session win over the defaults above.
		loadProperties();
	}

	/* 
	 * method loadProperties
	 */	
	private static void loadProperties() {
		// Keys are copied one by one into the existing propValues instead of replacing the map, so
		// defaults for keys the file lacks survive the load.
		Properties propTemp = RfcTest.loadProperties(properties_filename);
				
		Enumeration keys = propTemp.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			propValues.setProperty(key, propTemp.getProperty(key));
		}
	}

	/* 
	 * method storeProperties
	 */
	private static void storeProperties() {
		/* The derived connection parameters are deleted before storing. */
		propValues.remove("jco.client.r3name");
		propValues.remove("jco.client.mshost");
		propValues.remove("jco.client.group");
		propValues.remove("jco.client.ashost");
		propValues.remove("jco.client.sysnr");
		propValues.remove("jco.client.tpname");
		propValues.remove("jco.client.tphost");
		propValues.remove("jco.client.gwhost");
		propValues.remove("jco.client.gwserv");
		propValues.remove("jco.client.dest");
		propValues.remove("jco.client.profile_name");
		propValues.remove("jco.client.snc_mode");
		propValues.remove("jco.client.snc_lib");
		propValues.remove("jco.client.snc_partnername");
		propValues.remove("jco.client.abap_debug");
		propValues.remove("jco.client.use_sapgui");
		propValues.remove("jco.client.trace");
		propValues.remove("jco.client.client");
		propValues.remove("jco.client.user");
		propValues.remove("jco.client.passwd");
		propValues.remove("jco.client.lang");
		// propReposValues holds only logon values copied for external servers; clearing it here is
		// harmless because correctProperties rebuilds it on the first call of the next test.
		propReposValues.clear();

		// Only prompted answers and run settings remain at this point, so the saved file reloads
		// as plain answers from which correctProperties can derive the connection keys again.
		RfcTest.storeProperties(propValues, properties_filename, "client properties of JRfcTest");		
	}
    
	/*
     * method defineParameters
	 */
	private static void defineParameters(String parameters[]) {
		
		/* output parameters on screen */
		for (int i=0; i < parameters.length; i++) {
			// The first pass shows the requested sections read-only (method 0); a section name
			// matching none of the known labels prints only its heading.
			out.println("\n" + space2 + parameters[i]);
			
			if (parameters[i].equals(CONNECTION_PARAM))
				displayConnectionParam(0);	    
			else if (parameters[i].equals(RFC_SPECIFIC_PARAM))
				displayRfcSpecificParam(0);	    
			else if (parameters[i].equals(SAP_LOGON_PARAM))
				displaySapLogonParam(0);	    
			else if (parameters[i].equals(PERFORMANCE_PARAM))
				displayPerformanceParam(0);	    
			else if (parameters[i].equals(SAPGUI_PARAM))
				displaySapGuiParam(0);	    
		}
		
		// The call count is shown after every section list because every test loop reads it.
		displayNumberOfCalls(0);
						
        Object inputObject = null;
		do {
            // Replies other than y or n, in either case, repeat the question; a null reply becomes
            // a placeholder that fails the check.
            inputObject = RfcTest.ask(space2 + "Do You Want To Test With These Parameters (Y/N)..", null);
			if (inputObject == null) {
				inputObject = "temp";
			}
		} while (!(((String) inputObject).equalsIgnoreCase("Y") || ((String) inputObject).equalsIgnoreCase("N")));
		
		// On N, every shown section is asked again field by field (method 1) and the same
		// confirmation follows; this edit round repeats until the user accepts with Y.
		if (((String) inputObject).equalsIgnoreCase("N")) {
			do {				
				/* ask parameters */
				for (int i=0; i < parameters.length; i++) {
					out.println("\n" + space2 + parameters[i]);
			
					if (parameters[i].equals(CONNECTION_PARAM))
						displayConnectionParam(1);	    
					else if (parameters[i].equals(RFC_SPECIFIC_PARAM))
						displayRfcSpecificParam(1);	    
					else if (parameters[i].equals(SAP_LOGON_PARAM))
						displaySapLogonParam(1);	    
					else if (parameters[i].equals(PERFORMANCE_PARAM))
						displayPerformanceParam(1);	    
					else if (parameters[i].equals(SAPGUI_PARAM))
						displaySapGuiParam(1);	    
				}
				
				displayNumberOfCalls(1);
																							
				do {
					inputObject = RfcTest.ask(space2 + "Do You Want To Test With These Parameters (Y/N)..", null);
					if (inputObject == null) {
						inputObject = "temp";
					}
				} while (!(((String) inputObject).equalsIgnoreCase("Y") || ((String) inputObject).equalsIgnoreCase("N")));
			
			} while (!((String) inputObject).equalsIgnoreCase("Y"));
		}
		// The test's loop runs for the number of calls just accepted.
		numberOfCalls = Integer.parseInt(propValues.getProperty("jco.run.number_of_calls"));
	}
	   
    /*
     * method usage
     */
   private static void usage() {       
       // Menu numbers listed here must match the cases in main's switch; main's input check also
       // admits numbers from 1 to 19 that have no case.
       out.println("\n\n\n");
       out.println(space2 + "**********************************************");
       out.println(space2 + "*                                            *");
	   out.println(space2 + "*            SAP JCo Client Test             *");
       out.println(space2 + "*                                            *");
       out.println(space2 + "*                                            *");
       out.println(space2 + "**********************************************");
       out.println();
       out.println(space1 + "Possible SAP JCo-Tests");
       out.println();
       out.println(space1 + " 1. RFC_SYSTEM_INFO");
       out.println(space1 + " 2. CONNECTION");
       out.println(space1 + " 3. PERFORMANCE");
	   out.println(space1 + " 4. INHOMOGENEOUS STRUCTURE/TABLE");
       out.println(space1 + "15. TRANSACTIONAL RFC ");
       out.println(space1 + "99. Exit");
       out.println();
	}

    /*
     * method header
     */	
	private static void header(String title, String text) {
       // Printed once per test before its parameters are shown; the test's own start banner comes
       // later from its run method.
       out.println("\n\n\n");
       out.println(space2 + "**********************************************");
       out.println();
	   out.println(space2 + "       SAP JCo TEST - " + title);
       out.println(space2 + "       " + text);       
       out.println();
       out.println(space2 + "**********************************************");		
	}    

	/*
	 * method display parameters
	 */

	private static void displayConnectionParam(int method) {
		/*
		 * CLIENT PARAMETERS
		 */
		display("jco.client.type", method, SERVER_TYPE_ANSWER);
		
		/* R/3 Parameters */
		if (propValues.getProperty("jco.client.type").equals("3")) {
			// Each branch rereads propValues after display may have stored a new value, so the
			// fields shown depend on answers given earlier in the same pass; for example,
			// answering N to load balancing leads straight to the host and system number prompts.
			display("jco.client.load_balancing", method, YN_ANSWER);
			if (propValues.getProperty("jco.client.load_balancing").equalsIgnoreCase("N")) {
				display("jco.client.iashost", method);
				display("jco.client.isysnr", method);
			}
			else {
				display("jco.client.ir3name", method);				
				display("jco.client.imshost", method);
				display("jco.client.igroup", method);
			}
			
			// SNC details are asked only when SNC is turned on; the external branch below repeats
			// the same pair.
			display("jco.client.isnc_mode", method, YN_ANSWER);
			if (propValues.getProperty("jco.client.isnc_mode").equalsIgnoreCase("Y")) {
				display("jco.client.isnc_lib", method);
				display("jco.client.isnc_partnername", method);	    	    		    
			}
		}
		/* R/2 Parameters */
		else if (propValues.getProperty("jco.client.type").equals("2")) {
			// For type 2 only the destination and the gateway host and service are needed.
			display("jco.client.idest", method);
			display("jco.client.igwhost", method);
			display("jco.client.igwserv", method);
		}
		/* Registered External Parameters */
		else if (propValues.getProperty("jco.client.type").equalsIgnoreCase("E")) {
			// For type E the gateway is always asked, then either the program ID when registering
			// or the partner host and program name when not.
			display("jco.client.registprog", method, YN_ANSWER);
			display("jco.client.igwhost", method);
			display("jco.client.igwserv", method);
			if (propValues.getProperty("jco.client.registprog").equalsIgnoreCase("Y")) {
				display("jco.client.tpid", method);
			}
			else {
				display("jco.client.itphost", method);
				display("jco.client.itpname", method);
			}
			display("jco.client.isnc_mode", method, YN_ANSWER);
			if (propValues.getProperty("jco.client.isnc_mode").equalsIgnoreCase("Y")) {
				display("jco.client.isnc_lib", method);
				display("jco.client.isnc_partnername", method);	    	    		    
			}
		}
		else if (propValues.getProperty("jco.client.type").equalsIgnoreCase("F")) {
			// Type F needs only the profile file name.
			display("jco.client.iprofile_name", method);
		}
		else {
			// A type outside 2, 3, E and F can only come from the saved file, since the type
			// prompt rejects other replies; the process then ends with status 1.
			out.println("Server or Connection Type '" + propValues.getProperty("jco.client.type") + "' is not supported.");
			out.println("Adapt method displayConnectionParam!");
			System.exit(1);
		}

	}
	
	/**
	 * Debugger and SAPGUI options are offered only for type 3, while the two trace options are
	 * shown for every type.
	 */
	private static void displayRfcSpecificParam(int method){
		if (propValues.getProperty("jco.client.type").equalsIgnoreCase("3")) {
			display("jco.client.iabap_debug", method, YN_ANSWER);

			if (propValues.getProperty("jco.client.iabap_debug").equalsIgnoreCase("y")) {
				// Debugging forces a visible SAPGUI: both values are set and then only shown
				// (method 0), so they cannot be changed in this pass. For example, debugger Y
				// yields use_sapgui Y and invisible N, which correctProperties maps to use_sapgui
				// 1.
				propValues.setProperty("jco.client.iuse_sapgui", "Y");
				propValues.setProperty("jco.client.sapgui_invisible", "N");

				display("jco.client.iuse_sapgui", 0, YN_ANSWER);
				display("jco.client.sapgui_invisible", 0, YN_ANSWER);
			}
			else {			
				display("jco.client.iuse_sapgui", method, YN_ANSWER);
				// The invisible option matters only when SAPGUI is used, so it is asked only then.
				if (propValues.getProperty("jco.client.iuse_sapgui").equalsIgnoreCase("y")) {
					display("jco.client.sapgui_invisible", method, YN_ANSWER);
				}
			}
		}
		
		display("jco.client.itrace", method, YN_ANSWER);
		// The trace level must parse as an integer because correctProperties passes it to
		// JCO.setTraceLevel.
		display("jco.client.jco_trace_level", method, NUMBER_ANSWER);
	}
	
	/**
	 * For type E these logon values go to the repository pool in correctProperties, so the
	 * application server and system number the repository connects to are asked here as well.
	 */
	private static void displaySapLogonParam(int method) {
		display("jco.client.iclient", method, NUMBER_ANSWER);
		display("jco.client.iuser", method);
		display("jco.client.ipasswd", method);    
		display("jco.client.ilang", method);

		if (propValues.getProperty("jco.client.type").equalsIgnoreCase("E")) {
			display("jco.client.iashost", method);
			display("jco.client.isysnr", method);
		}
	}

	/**
	 * Collects the SAPGUI test choice, F or T, then the function module and transaction names.
	 */
	private static void displaySapGuiParam(int method) {
		display("jco.gui.test_type", method, FT_ANSWER);
		display("jco.gui.fm_name", method);
		display("jco.gui.transaction_name", method);
	}
	
	/**
	 * Line counts for the four tables of the performance test must parse as integers because
	 * runPerformanceTest reads them back with getInt.
	 */
	private static void displayPerformanceParam(int method) {
		display("jco.perform.elength0332", method, NUMBER_ANSWER);
		display("jco.perform.elength1000", method, NUMBER_ANSWER);
		display("jco.perform.ilength0332", method, NUMBER_ANSWER);
		display("jco.perform.ilength1000", method, NUMBER_ANSWER);
		display("jco.perform.checktable", method, YN_ANSWER);
		display("jco.perform.display_tab", method, YN_ANSWER);
	}

	/**
	 * Closing after each call is asked only for more than one call, because with a single call
	 * finalizeCall disconnects anyway: with 1 call, numberOfCall + 1 equals numberOfCalls on the
	 * first pass.
	 */
	private static void displayNumberOfCalls(int method) {
		out.println();
		display("jco.run.number_of_calls", method, NUMBER_ANSWER);
		if (Integer.parseInt(propValues.getProperty("jco.run.number_of_calls")) > 1)
			display("jco.run.close_connect", method, YN_ANSWER);
		out.println();
	}
	
	/**
	 * Prints the label and current value when method is 0; otherwise prompts with the current
	 * value offered and stores the reply.
	 */
	private static void display(String label, int method) {
		String value = null;
		String oldPwd = "XXXXXX";
		String ifield = null;
		
		/* the password is shown masked */
		if (label.equals("jco.client.ipasswd")) {
			// The stored password is never printed; the fixed mask is shown instead, and the
			// prompt offers the stored password masked.
			value = oldPwd;
			propValues.getProperty(label);    		
		}
		else
			value = propValues.getProperty(label);
		
		if (method == 0) {
			out.println(propLabels.getProperty(label) + " " + value);	    
		}
		else {
			if (label.equals("jco.client.ipasswd"))
				ifield = RfcTest.askSecure(propLabels.getProperty(label), propValues.getProperty(label));
			else
				ifield = RfcTest.ask(propLabels.getProperty(label), value);
			
			// The reply replaces the stored value without validation; typed answers go through the
			// three-argument overload instead.
			propValues.setProperty(label, ifield);
		}	
	}
	
	/**
	 * Validated prompt that repeats until the reply fits the answer kind, then stores it; method 0
	 * or a null kind falls back to the plain display.
	 */
	private static void display(String label, int method, String answer) {	
		if ((answer == null) || (method == 0)) {
			display(label, method);
			return;
		}
		
		String ifield = null;
		String oldPwd = "XXXXXX";
		String value = null;
		if (label.equals("jco.client.ipasswd"))
			value = oldPwd;
		else
			value = propValues.getProperty(label);
		
		if (answer.equals(YN_ANSWER)) {
			do {									    		    
				// Replies are upper-cased before checking and storing, so a reply of y is saved as
				// Y.
				ifield = RfcTest.ask(propLabels.getProperty(label), value).toUpperCase();
			} while (!(ifield.equals("Y") || ifield.equals("N")));	
		}
		else if (answer.equals(FT_ANSWER)) {
			do {									    		    
				ifield = RfcTest.ask(propLabels.getProperty(label), value).toUpperCase();
			} while (!(ifield.equals("F") || ifield.equals("T")));	
		}
		else if (answer.equals(SERVER_TYPE_ANSWER)) {
			// Accepts 3, 2, F or E; letters arrive upper-cased, so a reply of e is saved as E and
			// matches the case-sensitive checks in correctProperties.
			do {									    		    
				ifield = RfcTest.ask(propLabels.getProperty(label), value).toUpperCase();
			} while ((!ifield.equals("3")) && (!ifield.equals("2")) && (!ifield.equalsIgnoreCase("F")) && (!ifield.equalsIgnoreCase("E")));	
		}
		else if (answer.equals(NUMBER_ANSWER)) {
			// Any text Integer.parseInt accepts passes, including zero and negatives, and the text
			// is stored as typed; a call count of 0 makes the test loop run no passes and open no
			// connection.
			boolean number = true;

			do {	
				number = true;								    		    			    
				ifield = RfcTest.ask(propLabels.getProperty(label), value);

				try {
					Integer.parseInt(ifield);	
				}
				catch (NumberFormatException n) {
					number = false;
				}

			} while (!number);
		}
									
		propValues.setProperty(label, ifield);		
	}

	/*
	 * method runRfcSystemInfo
	 */	
	private static void runRfcSystemInfoTest() {
		// Start banner; the loop below runs RFC_SYSTEM_INFO once per accepted call and prints the
		// returned RFCSI_EXPORT structure each time.
		out.println("\n\n" + rhomb1 + " SAP JCo TEST - " + RFC_SYSTEM_INFO + " " + rhomb1 + "\n\n");
		
		// numberOfCall is shared with initCall and finalizeCall, which read it to spot the first
		// and last pass, so it must be reset before each loop.
		numberOfCall = 0;
		// numberOfCalls holds the count accepted in defineParameters; initCall reloads the same
		// value on the first pass.
		while (numberOfCall < numberOfCalls) {
			initCall("RFC_SYSTEM_INFO");
			
			/* call function */
			try {
				client.execute(function);
			} catch (Throwable ex) {
				out.println("RFC_SYSTEM_INFO call failed, error message: \n");
				RfcTest.displayException(ex);
				System.exit(1);
				return;
			}			

			// Fields are read by name from the export structure only after execute has filled it.
			JCO.Structure rfcsi = function.getExportParameterList().getStructure("RFCSI_EXPORT");

			/* output result */    
			String system_info =  "\n" + space2 + "SAP System Information:\n"
							+ space2 + "-----------------------------------------------------\n";
			system_info = system_info + space2 + "Destination       \t" + rfcsi.getField("RFCDEST").getValue() + "\n\n";
			system_info = system_info + space2 + "Host              \t" + rfcsi.getField("RFCHOST").getValue() + "\n";
			system_info = system_info + space2 + "System ID         \t" + rfcsi.getField("RFCSYSID").getValue() + "\n";
			system_info = system_info + space2 + "Database          \t" + rfcsi.getField("RFCDATABS").getValue() +
										"\n";
			system_info = system_info + space2 + "DB Host           \t" + rfcsi.getField("RFCDBHOST").getValue() + "\n";
			system_info = system_info + space2 + "DB System         \t" + rfcsi.getField("RFCDBSYS").getValue() + "\n\n";
			system_info = system_info + space2 + "SAP Release       \t" + rfcsi.getField("RFCSAPRL").getValue() + "\n";
			system_info = system_info + space2 + "SAP Kernel Release\t";
			/* in case of direct r/2-connection kernel-release is not defined */		
			if (!propValues.getProperty("jco.client.type").equals("2"))
				system_info = system_info + rfcsi.getField("RFCKERNRL").getValue();

			system_info = system_info + "\n\n";
			system_info = system_info + space2 + "RFC Protocol      \t" + rfcsi.getField("RFCPROTO").getValue() + "\n";
			system_info = system_info + space2 + "Characters        \t" + rfcsi.getField("RFCCHARTYP").getValue() + "\n";
			system_info = system_info + space2 + "Integers          \t" + rfcsi.getField("RFCINTTYP").getValue() + "\n";
			system_info = system_info + space2 + "Floating P.       \t" + rfcsi.getField("RFCFLOTYP").getValue() + "\n";
			system_info = system_info + space2 + "SAP Machine Id    \t" + rfcsi.getField("RFCMACH").getValue() + "\n\n";
			system_info = system_info + space2 + "Timezone          \t" + rfcsi.getField("RFCTZONE").getValue() + "\n";
			out.println(system_info);
			
			// finalizeCall runs before numberOfCall is incremented, so it sees the zero-based
			// index of the call just made.
			finalizeCall();

			// The pause appears only between calls, not after the last: with 3 calls it is shown
			// after the first and the second.
			if (numberOfCalls > (numberOfCall+1)) {                
				RfcTest.ask("\n\n\nHit return key for next RFC call", null);
				out.println("\n\n");
			}

			numberOfCall = numberOfCall + 1;
		}

		out.println("\n\n" + rhomb2 + " SAP JCo TEST - " + RFC_SYSTEM_INFO + " " + rhomb2 + "\n\n");		
	}
	
	/*
	 * method runConnectionTest
	 */	

	private static void runConnectionTest() {
		out.println("\n\n" + rhomb1 + " SAP JCo TEST - " + CONNECTION_TEST + " " + rhomb1 + "\n\n");
		
		numberOfCall = 0;
		while (numberOfCall < numberOfCalls) {

			// Each pass builds a fresh function object, so the import value is set again every
			// time.
			initCall("STFC_CONNECTION");
		
			JCO.ParameterList ip = function.getImportParameterList();
			String import_string = "abcdefghijklmnopqrstuvwxyz ABCDEFGHIJKLMNOPQRSTUVWXYZ 1234567890";
			// A fixed text is sent; the printout shows it beside the echo and response texts
			// returned.
			ip.setValue(import_string, "REQUTEXT");
	    
			/* call function */		    
			try {	
				client.execute(function);    	    
			}
			catch (Throwable ex) {
				out.println("STFC_CONNECTION call failed, error message: \n");
				RfcTest.displayException(ex);
				System.exit(1);
				return;
			}
			
			JCO.ParameterList ep = function.getExportParameterList();
			out.println("Import Parameter REQUTEXT: " + ip.getValue("REQUTEXT"));
            out.println("\nExport Parameter ECHOTEXT: " + ep.getValue("ECHOTEXT"));
            out.println("Export Parameter RESPTEXT: " + ep.getValue("RESPTEXT"));
			
			finalizeCall();
			
			if (numberOfCalls > (numberOfCall+1)) {                
				RfcTest.ask("\n\n\nHit return key for next RFC call", null);
				out.println("\n\n");
			}
	    
			numberOfCall = numberOfCall + 1;
		}

		out.println("\n\n" + rhomb2 + " SAP JCo TEST - " + CONNECTION_TEST + " " + rhomb2 + "\n\n");		
	}	
            
	/*
	 * method runPerformanceTest
	 */	
	private static void runPerformanceTest() {
		out.println("\n\n" + rhomb1 + " SAP JCo TEST - " + PERFORMANCE_TEST + " " + rhomb1 + "\n\n");

		numberOfCall = 0;		
		while (numberOfCall < numberOfCalls) {

			initCall("STFC_PERFORMANCE");

			JCO.ParameterList ip = function.getImportParameterList();
			
			// The strings from propValues are set as parameters, and getInt below reads the same
			// parameters back as numbers for the table fills and checks.
			ip.setValue(propValues.getProperty("jco.perform.elength0332"), "LGET0332");
			ip.setValue(propValues.getProperty("jco.perform.elength1000"), "LGET1000");
			ip.setValue(propValues.getProperty("jco.perform.ilength0332"), "LGIT0332");
			ip.setValue(propValues.getProperty("jco.perform.ilength1000"), "LGIT1000");
			ip.setValue(propValues.getProperty("jco.perform.checktable"), "CHECKTAB");
	    
			
			JCO.ParameterList tp = function.getTableParameterList();
            JCO.Table t1 = tp.getTable("ITAB0332");
            // Import tables are filled with the requested number of patterned lines before the
            // call; a count below 1 leaves the table as it is.
            fillTable(t1, ip.getInt("LGIT0332"));
			JCO.Table t2 = tp.getTable("ITAB1000");
            fillTable(t2, ip.getInt("LGIT1000"));
	    
			/* call function */
			try {                
				client.execute(function);    			    
			}
			catch (Throwable ex) {
				out.println("STFC_PERFORMANCE call failed, error message: \n");
				RfcTest.displayException(ex);
				System.exit(1);
				return;
			}
	    
			JCO.ParameterList ep = function.getExportParameterList();
			
			out.println("Import Parameter CHECKTAB: " + ip.getValue("CHECKTAB"));
			out.println("Import Parameter LGIT0332: " + ip.getValue("LGIT0332"));
			out.println("Import Parameter LGIT1000: " + ip.getValue("LGIT1000"));
			out.println("Import Parameter LGET0332: " + ip.getValue("LGET0332"));
			out.println("Import Parameter LGET1000: " + ip.getValue("LGET1000"));
			out.println("\nExport Parameter EXITCODE: " + ep.getValue("EXITCODE"));  
			out.println("Export Parameter TEXT0332: '" + ep.getValue("TEXT0332") + "'");
			out.println("Export Parameter TEXT1000: '" + ep.getValue("TEXT1000") + "'");

			out.println();
		
			String result = "";

			//check export tables
            JCO.Table etab0332 = tp.getTable("ETAB0332");
			// Each of the four tables is checked against its requested line count; the import
			// tables are those filled above, and the export tables are those returned by the call.
			result = checkTable("Export", etab0332, "0332", ip.getInt("LGET0332"), ip.getString("CHECKTAB"));
			out.println(result);
			
            JCO.Table etab1000 = tp.getTable("ETAB1000");
			result = checkTable("Export", etab1000, "1000", ip.getInt("LGET1000"), ip.getString("CHECKTAB"));
			out.println(result);
			
			//check import tables
            JCO.Table itab0332 = tp.getTable("ITAB0332");
			result = checkTable("Import", itab0332, "0332", ip.getInt("LGIT0332"), ip.getString("CHECKTAB"));
			out.println(result);

            JCO.Table itab1000 = tp.getTable("ITAB1000");
			result = checkTable("Import", itab1000, "1000", ip.getInt("LGIT1000"), ip.getString("CHECKTAB"));
			out.println(result);
			
			/* display tables on screen */
			if (propValues.getProperty("jco.perform.display_tab").equalsIgnoreCase("Y")) {		
				// Prints every table parameter without field names, one value per line, row by
				// row.
				RfcTest.ask("\n\nHit return key to display internal tables on screen", null);
								
				for (int i = 0; i < tp.getFieldCount(); i++) {
					out.println("\n\nTable: " + tp.getName(i));
					displayParameters(tp, i, false);
				}
			}
			
			finalizeCall();
			
			if (numberOfCalls > (numberOfCall+1)) {                
				RfcTest.ask("\n\n\nHit return key for next RFC call", null);
				out.println("\n\n");
			}

			numberOfCall = numberOfCall + 1;
		}

		out.println("\n\n" + rhomb2 + " SAP JCo TEST - " + PERFORMANCE_TEST + " " + rhomb2 + "\n\n");
	}
			
	/*
	 * method runSapguiTest
	 */	
	private static void runSapguiTest() {
		out.println("\n\n" + rhomb1 + " SAP JCo TEST - " + RFC_WITH_SAPGUI + " " + rhomb1 + "\n\n");
		
		numberOfCall = 0;		
		while (numberOfCall < numberOfCalls) {
			out.println("Not implemented, yet.");

			if (numberOfCalls > (numberOfCall+1)) {                
				RfcTest.ask("\n\n\nHit return key for next RFC call", null);
				out.println("\n\n");
			}

			numberOfCall = numberOfCall + 1;
		}

		out.println("\n\n" + rhomb2 + " SAP JCo TEST - " + RFC_WITH_SAPGUI + " " + rhomb2 + "\n\n");
	}		

	/*
	 * method runStructureTest
	 */	
	private static void runStructureTest() {
		out.println("\n\n" + rhomb1 + " SAP JCo TEST - " + STRUCTURE_TEST + " " + rhomb1 + "\n\n");
		
		JCO.Structure s;
		
		numberOfCall = 0;		
		while (numberOfCall < numberOfCalls) {

			// Each pass builds a new function object, so the structure and table below start from
			// fresh parameter lists.
			initCall("STFC_STRUCTURE");
		
			JCO.ParameterList ip = function.getImportParameterList();
			// The import structure gets one value per field, each of a different type, and is then
			// copied into RFCTABLE so the call receives the same values as a structure and as a
			// table.
			s = ip.getStructure("IMPORTSTRUCT");
		
			// The cast picks the double overload for RFCFLOAT.
			s.setValue((double) 1000000,           "RFCFLOAT");
			s.setValue("A",                        "RFCCHAR1");
			s.setValue(1000,                       "RFCINT2");
			s.setValue(10,                         "RFCINT1");
			s.setValue("EXT.",                     "RFCCHAR4");
			s.setValue(100000,                     "RFCINT4");
			s.setValue(new byte[] {49,50,51},"RFCHEX3");
			s.setValue("BC",                       "RFCCHAR2");
			s.setValue("124500",                   "RFCTIME");
			s.setValue("19960924",                 "RFCDATE");
			s.setValue("01234567890123456789012345678901234567890123456789",  
												   "RFCDATA1");
			s.setValue("01234567890123456789012345678901234567890123456789",
												   "RFCDATA2");
    
			JCO.ParameterList tp = function.getTableParameterList();
			JCO.Table tab = tp.getTable("RFCTABLE");
			tab.copyFrom(s);
	    
			/* call function */
			try {             	    
				client.execute(function);
			}
			catch (Throwable ex) {
				out.println("STFC_STRUCTURE call failed, error message: \n");
				RfcTest.displayException(ex);
				System.exit(1);
				return;
			}
	    

			out.println("Import Parameter IMPORTSTRUCT:\n");
			// Only field 0 of each list is printed, with names; displayParameters recurses into
			// structures and tables down to simple fields.
			displayParameters(function.getImportParameterList(), 0, true);
	
			out.println("\nExport Parameter ECHOSTRUCT:\n");			
			displayParameters(function.getExportParameterList(), 0, true);

			out.println("\nInternal Table RFCTABLE:");
			displayParameters(function.getTableParameterList(), 0, true);

			finalizeCall();
			
			if (numberOfCalls > (numberOfCall+1)) {                
				RfcTest.ask("\n\n\nHit return key for next RFC call", null);
				out.println("\n\n");
			}

			numberOfCall = numberOfCall + 1;
		}

		out.println("\n\n" + rhomb2 + " SAP JCo TEST - " + STRUCTURE_TEST + " " + rhomb2 + "\n\n");
	}			

	/*
	 * method runTranRfcTest
	 */	
	private static void runTranRfcTest() {
		// TID states are tracked in the file trfctest.tid through TidManager; each call records
		// CREATED before executing and CONFIRMED after confirmTID.
		TidManager tidMan = new TidManager("trfctest.tid");
		
		out.println("\n\n" + rhomb1 + " SAP JCo TEST - " + TRANSACTIONAL_RFC + " " + rhomb1 + "\n\n");
		
		JCO.Table         itab;
		
		numberOfCall = 0;
		while (numberOfCall < numberOfCalls) {

			initCall("STFC_WRITE_TO_TCPIC");
		
			JCO.ParameterList tp = function.getTableParameterList();
			itab = tp.getTable("TCPICDAT");
		
			// Ten rows are added per call, each tagged with its row index and the call index; the
			// third row of the second call, for example, carries Line No 2 and - 1.
			for (int i = 0; i < 10; i++) {
				itab.appendRow();
				itab.setValue("Line No " + i + " ASYN-Test - " + numberOfCall + " :  12345678901234567890123456789012", "LINE");
			}
	    
			/* create transaction ID */
			String tid = null; 
			try { 
				// The transaction ID is created and recorded before the function runs, so the same
				// ID is passed to execute and later to confirmTID.
				tid = client.createTID(); 
				tidMan.update_TID(tid, TidManager.CREATED);
			} 
			catch (Throwable ex) { 
				out.println("createTID call failed, error message: \n");
				RfcTest.displayException(ex);
				System.exit(1);
				return;
			} 
	    
			/* call function */
			try {                
				client.execute(function, tid);    			    
			}
			catch (Throwable ex) {
				out.println("STFC_WRITE_TO_TCPIC call failed, error message: \n");
				RfcTest.displayException(ex);
				System.exit(1);
				return;
			}
  	
			/* Reestablish connection */
			if (!client.isAlive()) {
				// If the connection dropped after the transactional call, a new client is built
				// straight from propValues rather than the pool so the ID can still be confirmed;
				// finalizeCall later disconnects this new client.
				try {
					client = JCO.createClient(propValues);
					client.connect();
				}   
				catch (Throwable ex) {
					out.println("Cannot create client, error message: \n");
					RfcTest.displayException(ex);
					System.exit(1);
					return;                
				}            
			}
	    
			/* confirm transaction ID */
			try { 
				// Confirmation comes only after a successful execute; if execute fails the process
				// exits and the ID stays recorded as CREATED.
				client.confirmTID(tid);
				tidMan.update_TID(tid, TidManager.CONFIRMED);
			} catch (Throwable ex) { 
				out.println("confirmTID call failed, error message: \n");
				RfcTest.displayException(ex);
				System.exit(1);
				return;
			}    

			finalizeCall();
			
			if (numberOfCalls > (numberOfCall+1)) {                
				RfcTest.ask("\n\n\nHit return key for next RFC call", null);
				out.println("\n\n");
			}

			numberOfCall = numberOfCall + 1;
		}
	
		out.println("\n\n" + rhomb2 + " SAP JCo TEST - " + TRANSACTIONAL_RFC + " " + rhomb2 + "\n\n");
	}

	/*
	 * method correctProperties
	 */	
	private static void correctProperties() {

		/* number of calls of this testcase */
		numberOfCalls = Integer.parseInt(propValues.getProperty("jco.run.number_of_calls"));

		/*
		 * CLIENT PARAMETERS
		 */
		if (propValues.getProperty("jco.client.type").equals("3"))
		{
			/* R/3 Parameters */
			if (propValues.getProperty("jco.client.load_balancing").equalsIgnoreCase("N"))	
			{		
				// Without load balancing the direct server keys are set and the message server
				// keys removed; with it, the reverse, so only one set of addressing keys stays in
				// propValues.
				propValues.setProperty("jco.client.ashost", propValues.getProperty("jco.client.iashost"));
				propValues.setProperty("jco.client.sysnr", propValues.getProperty("jco.client.isysnr"));
				propValues.remove("jco.client.r3name");
				propValues.remove("jco.client.mshost");
				propValues.remove("jco.client.group");
			}
			else
			{
				propValues.setProperty("jco.client.r3name", propValues.getProperty("jco.client.ir3name"));
				propValues.setProperty("jco.client.mshost", propValues.getProperty("jco.client.imshost"));
				propValues.setProperty("jco.client.group", propValues.getProperty("jco.client.igroup"));
				propValues.remove("jco.client.ashost");
				propValues.remove("jco.client.sysnr");
			}
		}

		// For type 2 the destination and gateway keys are derived and tpname is removed; every
		// other type drops dest.
		if (propValues.getProperty("jco.client.type").equals("2")) {
			/* R/2 Parameters */
			propValues.setProperty("jco.client.dest", propValues.getProperty("jco.client.idest"));
			propValues.setProperty("jco.client.gwhost", propValues.getProperty("jco.client.igwhost"));
			propValues.setProperty("jco.client.gwserv", propValues.getProperty("jco.client.igwserv"));
			propValues.remove("jco.client.tpname");
		}
		else {
			propValues.remove("jco.client.dest");
		}
		
		if (propValues.getProperty("jco.client.type").equals("E"))
		{
			/* Registered External Parameters */
			if (propValues.getProperty("jco.client.registprog").equalsIgnoreCase("y")) {
				// A registered program's ID goes into tpname; otherwise tpname takes the program
				// name and tphost the partner host, and the gateway keys are set in both cases.
				propValues.setProperty("jco.client.tpname", propValues.getProperty("jco.client.tpid"));
			}
			else
			{
				propValues.setProperty("jco.client.tpname", propValues.getProperty("jco.client.itpname"));
				propValues.setProperty("jco.client.tphost", propValues.getProperty("jco.client.itphost"));
			}
			propValues.setProperty("jco.client.gwhost", propValues.getProperty("jco.client.igwhost"));
			propValues.setProperty("jco.client.gwserv", propValues.getProperty("jco.client.igwserv"));
		}

		/*
		 * SAP INTERNAL PARAMETERS 
		 */
		if (propValues.getProperty("jco.client.type").equals("F"))
			propValues.setProperty("jco.client.profile_name", propValues.getProperty("jco.client.iprofile_name"));
		
		// SNC on sets snc_mode to 1 and copies library and partner name; SNC off removes all three
		// so values left from an earlier test are not passed on.
		if (propValues.getProperty("jco.client.isnc_mode").equalsIgnoreCase("Y")) {
			propValues.setProperty("jco.client.snc_mode", "1");
			propValues.setProperty("jco.client.snc_lib", propValues.getProperty("jco.client.isnc_lib"));
			propValues.setProperty("jco.client.snc_partnername", propValues.getProperty("jco.client.isnc_partnername"));
		}
		else {
			propValues.remove("jco.client.snc_mode");
			propValues.remove("jco.client.snc_lib");
			propValues.remove("jco.client.snc_partnername");
		}

		// Y/N answers become 1 or 0 for abap_debug here and for trace below.
		if (propValues.getProperty("jco.client.iabap_debug").equalsIgnoreCase("Y")) {
			propValues.setProperty("jco.client.abap_debug", "1");
		}
		else {
			propValues.setProperty("jco.client.abap_debug", "0");
		}
		
		// use_sapgui takes three values: N gives 0, Y with a visible GUI gives 1, and Y with
		// invisible Y gives 2.
		if (propValues.getProperty("jco.client.iuse_sapgui").equalsIgnoreCase("N")) {
			propValues.setProperty("jco.client.use_sapgui", "0");
		}
		else if (propValues.getProperty("jco.client.sapgui_invisible").equalsIgnoreCase("N")) {
			propValues.setProperty("jco.client.use_sapgui", "1");
		}
		else {
			propValues.setProperty("jco.client.use_sapgui", "2");
		}

		if (propValues.getProperty("jco.client.itrace").equalsIgnoreCase("Y")) {
			propValues.setProperty("jco.client.trace", "1");
		}
		else {
			propValues.setProperty("jco.client.trace", "0");
		}

		// The trace level is set for the whole library; a level above 0 also sends trace output to
		// the working directory.
		int Level = Integer.parseInt(propValues.getProperty("jco.client.jco_trace_level"));
		JCO.setTraceLevel(Level);

		if (Level > 0) {
			JCO.setTracePath(".");    
		}
		
		/*
		 * LOGON PARAMETERS 
		 */
		if (propValues.getProperty("jco.client.type").equals("E")) {
			/* For a Registered External Server the repository uses a separate R/3 connection. */
			propReposValues.setProperty("jco.client.client", propValues.getProperty("jco.client.iclient"));
			propReposValues.setProperty("jco.client.user", propValues.getProperty("jco.client.iuser"));
			propReposValues.setProperty("jco.client.passwd", propValues.getProperty("jco.client.ipasswd"));
			propReposValues.setProperty("jco.client.lang", propValues.getProperty("jco.client.ilang"));
			propReposValues.setProperty("jco.client.ashost", propValues.getProperty("jco.client.iashost"));
			propReposValues.setProperty("jco.client.sysnr", propValues.getProperty("jco.client.isysnr"));	    
		}
		else {
			// For other types the logon values go straight into propValues, which both the client
			// and the repository pool use.
			propValues.setProperty("jco.client.client", propValues.getProperty("jco.client.iclient"));
			propValues.setProperty("jco.client.user", propValues.getProperty("jco.client.iuser"));
			propValues.setProperty("jco.client.passwd", propValues.getProperty("jco.client.ipasswd"));
			propValues.setProperty("jco.client.lang", propValues.getProperty("jco.client.ilang"));
		}
	}

    /*
     * method initCall
     */
	private static void initCall(String fname) {
		// Information of connections is only needed once...
		if (numberOfCall == 0)
			correctProperties();
		
	    /* create the connection */
	    if ( (propValues.getProperty("jco.run.close_connect").equalsIgnoreCase("y")) ||
			  (numberOfCall == 0) ) {
			// A new client is opened on the first call, or on every call when closing after each
			// call is Y; finalizeCall closes on the matching condition, so each open meets one
			// close.
			try {
				client = JCO.createClient(propValues);
				client.connect();
			} catch (Throwable ex) {
				out.println("Cannot create client, error message: \n");	        
				RfcTest.displayException(ex);
				System.exit(1);
		        return;	        
			}        
				    
			if (propValues.getProperty("jco.client.type").equals("E")) {
	    		// The repository pool holds up to 10 connections; for type E it logs on with the
	    		// separate repository values, otherwise with the client's own settings.
	    		JCO.addClientPool(REPOS_CLIENTS, 10, propReposValues);
	    	}
	    	else {	    		
	    		JCO.addClientPool(REPOS_CLIENTS, 10, propValues);	    		
	    	}	

			/* create a repository which knows the RFC metadata */
			myRepos = JCO.createRepository("MYRepository", REPOS_CLIENTS);
		}
		
		/* make a function object from the RFC metadata */
		try {
			// When the connection stays open, the repository created on the first pass is reused
			// here for every later lookup.
			ftemplate = myRepos.getFunctionTemplate(fname);	        
			// A null template is turned into an exception so the shared handler reports it,
			// disconnects and exits.
			if (ftemplate == null) 
				throw new RuntimeException("No meta data are available for " + fname);
			function = new JCO.Function(ftemplate);
		}
		catch (Throwable ex) {
			out.println("Cannot get function object of " + fname + ", error message: \n");
			RfcTest.displayException(ex);
			if (client != null) 
				client.disconnect();
			System.exit(1);
			return;
		}

	}
            
    /*
     * method displayParameters
     */
	protected static void displayParameters(JCO.Record record,
										    int field,
										    boolean label) {

		// Recurses: a structure prints each of its fields and a table each column of each row, so
		// nested structures and tables print down to simple fields.
		switch (record.getType(field)) {
			case -1: // invalid type
				out.println("Parameter " + record.getName(field) + " has invalid type " + record.getType(field));
				break;

			case 17: // structure
				JCO.Structure s = record.getStructure(field);
					
				for (int i=0; i < s.getFieldCount(); i++)
					displayParameters(s, i, label);	
					break;			

			/* for tables we need an extra labeling of every single field */ 	
			case 99: // table
				JCO.Table tab = record.getTable(field);
			
				// Empty tables print nothing; otherwise the cursor starts at the first row and
				// nextRow advances it once per printed row.
				if (tab.isEmpty() == false) {
					tab.firstRow();
			
					for (int i=0; i < tab.getNumRows(); i++) {
						if (label) {
							// Line numbers are 1-based and shown only when labels are on.
							out.println("\nLine No.: " + (i+1));
						}
					
						for (int k=0; k < tab.getNumColumns(); k++)
							displayParameters(tab, k, label);
					
						tab.nextRow();
					}	
				}
					break;
			
			default:
				if (label) {	
					out.println(record.getName(field) + ": " +
								  record.getString(field));
					}
					else {
						out.println(record.getString(field));
					}
					break;
		
		}
	}
    
    /*
     * method finalizeCall
     */
	private static void finalizeCall() {
		/* terminate the client */
		if ( (propValues.getProperty("jco.run.close_connect").equalsIgnoreCase("y")) ||
			  (numberOfCall + 1 == numberOfCalls)) {
			  
			// Closes the client and removes the repository pool when closing after each call or
			// after the last call; with 3 calls and close N this happens only when numberOfCall is
			// 2. A failure here also ends the process.
			try {
				client.disconnect();
				JCO.removeClientPool(REPOS_CLIENTS);
			}
			catch (Throwable ex) {
				out.println("Cannot disconnect clients, error message: \n");
				RfcTest.displayException(ex);
				System.exit(1);
			}
		}
	}
    
    /**
    * Gets the count of lines of the specified JCO table and 
    * checks the contents of the table if checkdata = Y.
    * 
    * @param txt    The text to display
    * @param tab    The table to check
    * @param length The length of one of the table lines
    * @param len    Expected line number
    * @param checkdata Flag whether check contents of table or not
    * 
    * @return Some message indicating success or failure of the check
    */
    private static String checkTable(String txt, JCO.Table tab, String length, int len, String checkdata) {

		// The line count is checked first; contents are checked only when the count matches and
		// checkdata is y in either case.
		int numberOfRows = tab.getNumRows();
		String result = txt + " table (length " + length + "):";
	
		if (numberOfRows != len) {
			result = result + "  ERROR:  #Lines = " + numberOfRows + "  Expected: " + len;
		}
		else {
			/* check data only if requested */
			if (checkdata.toUpperCase().equals("Y")) {

				if (tab.isEmpty() == false) {
					String line = "";					
				
					int charindex = 0;
					int ix = 0;

					for (int i=0; i < numberOfRows; i++) {
						// Every row and column is compared with the pattern fillTable writes: the
						// character at index c must be the digit c % 10, and column 0 skips its
						// first 40 characters of line text.
						tab.setRow(i);
						
						for (int k=0; k < tab.getNumColumns(); k++) {
		
						    line = tab.getString(k);

						    /* for first field strip string of first 40 bytes */
						    if (k==0) { ix = 40; }
						    else { ix = 0;}

						    for (charindex = ix; charindex < line.length(); charindex++) {
							    if (!(line.substring(charindex , charindex+1).equals(String.valueOf(charindex % 10)))) {
								    result = result +
											 " ERROR at line " + (i+1) + " position " + charindex + ":  " +
											 line.substring(charindex, charindex+1) + "/" + (charindex % 10);
									return result;
							    }
						    }

							// A value shorter than its field length counts as truncated. In column
							// 0 a value under 40 characters reports position 40 and digit 0;
							// otherwise the position is the value's length and the digit its
							// length modulo 10, so length 57 reports position 57 and /7.
							if (line.length() < tab.getField(k).getLength()) {
							    /* abnormally truncated */
								int errlen = 0;
								int errmod = 0;
								if ((k == 0) && (line.length() < 40)) {	errlen = 40; errmod = 0; }
						    	else { errlen = line.length(); errmod = line.length() % 10; }
								
								result = result +
										 " ERROR at line " + (i+1) + " position " + errlen + ":   /" + errmod;
								
								return result;
							}					    

					    }
					}
				}

			}

			// Reached when the count matches and no content error returned early; the suffix tells
			// whether contents were checked.
			result = result + "  #Lines = " + numberOfRows + ": OK";

			if (checkdata.toUpperCase().equals("Y")) {
				result = result +  ",  Contents: OK";
			}
			else {
				result = result +  ",  Contents: NO CHECK";
			}
		}

		return result;
	 }
   	/**
 	* Fill table with Number of Rows and pattern of digits in columns
 	* 
 	* @param tab		The table to fill
 	* @param rows		Number of total rows to fill
	*/
   private static void 	fillTable(JCO.Table tab, int rows) {
	   // Counts below 1 return at once, leaving any rows the table already has.
	   if (rows < 1)
		   return;
   	
       // clear existing rows
       tab.deleteAllRows();
       // Rows are appended in one step after clearing, then visited by index with setRow.
       tab.appendRows(rows);	   
       for (int i=0; i<rows; i++) 
       {
		   //get each row
           tab.setRow(i);

    	   //insert string for every cell in row      
           String strRow = "Line Length: " + tab.getTabLength() + " Line No.: " + (i + 1);

		   // pad string up to 40 bytes with " "
		   for(int j=strRow.length(); j < 40; j++) {
			 strRow = strRow + " ";
		   }
		   
		   // Only column 0 keeps the 40-character row header, which checkTable skips; strRow is
		   // reset for every later column.
		   int len = 0;      
		   // fill rest of line with a repeating digit pattern 
      	   for(int j=0; j < tab.getNumColumns(); j++) 
           {
              len = 0;

			  // for first field keep the 40 byte line info, then pattern
			  if (j==0) { len = 40; }
			  else { strRow = ""; len = 0;}
			  
			  // Digits follow their position in the field, so column 0 continues at index 40 with
			  // 0: a field of length 50 gets the header followed by 0123456789, while later
			  // columns start at index 0.
			  for (int k=len; k < tab.getField(j).getLength(); k++) {
				  strRow = strRow + String.valueOf(k % 10);
			  } 
	            
    	      	// Each column is written once, with a string as long as its field length.
    	      	tab.setValue(strRow, j);
    	   }
       }
   }
}
