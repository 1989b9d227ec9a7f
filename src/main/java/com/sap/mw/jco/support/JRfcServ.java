/*
 * Runs a JCo RFC server that serves a few STFC test function modules. main turns command-line
 * switches into JCo properties, then either prompts for repository logon data or uses the logon
 * switches. startServer connects a client to fetch function metadata, registers one listener
 * instance for server state changes, exceptions and errors, and starts a JRfcServer. JRfcServer
 * looks up each called function in that repository and answers it in handleRequest, partly by
 * calling back into the calling system. The static startedServ flag, set only by -C, picks the
 * startServer overload and lets the state listener stop the server.
 */
package com.sap.mw.jco.support;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.mw.jco.rfc.MiddlewareRFC;

import java.util.Date;
import java.util.Properties;

public class JRfcServ extends RfcTest implements
    JCO.ServerStateChangedListener,
	JCO.ServerExceptionListener,
	JCO.ServerErrorListener
{
	/**
	 * Shared by main and the static helpers; switches seen later overwrite earlier values for the
	 * same key.
	 */
	private static Properties props       = new Properties();
	/**
	 * Set only by the -C switch; it is also read by serverStateChangeOccurred, so the auto-stop
	 * applies only in that mode.
	 */
	private static boolean    startedServ = false;
	private static IRepository repository;
	

public static void main(String[] args)
{
	// With no arguments only the syntax text is printed and nothing is started.
	if (args.length == 0)
		usage();
	else
	{
		try
		{
			for (int i = 0; i < args.length; i++)
			{
				if (args[i].startsWith("-t"))     // trc_level
				{
					props.setProperty("jco.server.trace", "true");
					// For "-t5" the level is 5; a non-numeric level throws NumberFormatException,
					// which the catch below turns into an exception report plus the usage text.
					int jco_trc_level = Integer.parseInt(args[i].substring(2));
					JCO.setTracePath(".");
					JCO.setTraceLevel(jco_trc_level);
				}
				else if (args[i].startsWith("-a"))  // serv.progid
				{
					props.setProperty("jco.server.progid", args[i].substring(2));
				}
				else if (args[i].startsWith("-g"))  // gwhost
				{
					props.setProperty("jco.server.gwhost", args[i].substring(2));
				}
				else if (args[i].startsWith("-x"))  // gwserv
				{
					props.setProperty("jco.server.gwserv", args[i].substring(2));
				}
				else if (args[i].startsWith("-F"))  // profile name
				{
					props.setProperty("jco.server.profile_name", args[i].substring(2));
				}
				else if (args[i].startsWith("-L"))  // snc lib
				{
					props.setProperty("jco.server.snc_lib", args[i].substring(2));
				}
				else if (args[i].startsWith("-S"))  // snc myname
				{
					props.setProperty("jco.server.snc_myname", args[i].substring(2));
				}
				else if (args[i].startsWith("-Q"))  // snc Quality of Protection
				{
					props.setProperty("jco.server.snc_qop", args[i].substring(2));
				}
				else if (args[i].startsWith("-u"))  // unicode
				{
					props.setProperty("jco.server.unicode", "true");
				}
				else if (args[i].startsWith("-C"))  // client
				{
					props.setProperty("jco.client.client", args[i].substring(2));
					startedServ = true;
				}
				else if (args[i].startsWith("-U"))
				{
					props.setProperty("jco.client.user", args[i].substring(2));
				}
				else if (args[i].startsWith("-P"))
				{
					props.setProperty("jco.client.passwd", args[i].substring(2));
				}
				else if (args[i].startsWith("-H"))
				{
					props.setProperty("jco.client.ashost", args[i].substring(2));
				}
				else if (args[i].startsWith("-N"))
				{
					props.setProperty("jco.client.sysnr", args[i].substring(2));
				}
			}
			// The array overload hands the raw arguments to the server, while the other overload
			// first asks for repository logon data interactively.
			if (startedServ)
				JRfcServ.startServer(args, props);
			else
				JRfcServ.startServer(props, JRfcServ.getClientProperties(props));
		}
		catch (Exception ex)
		{
			RfcTest.displayException(ex);
			usage();
		}
	}
}



private static Properties getClientProperties(Properties serverProps)
{
	// Starts from the values saved by the previous run, so each prompt offers the last answer as
	// its default.
	Properties props = RfcTest.loadProperties("jrfcserv.props");
	out.println("Please enter properties for repository connections: ");
	String answer = "n";
	// Repeats the whole prompt sequence until the confirmation answer starts with y or Y.
	while (!answer.startsWith("y") && !answer.startsWith("Y"))
	{
		props.setProperty("jco.client.client"   ,
				ask("client", props.getProperty("jco.client.client", "000")));
		props.setProperty("jco.client.user"     ,
				ask("user", props.getProperty("jco.client.user", "")));
		// The stored password is never offered as a default; the prompt always shows the fixed
		// placeholder.
		props.setProperty("jco.client.passwd"   ,
				ask("password", "XXXXXX"));
		props.setProperty("jco.client.ashost"   ,
				ask("application host", props.getProperty("jco.client.ashost", serverProps.getProperty("jco.server.gwhost", ""))));
		props.setProperty("jco.client.sysnr"    ,
				ask("system number", props.getProperty("jco.client.sysnr", serverProps.getProperty("jco.server.gwserv", "sapgw").substring(5))));
		answer = RfcTest.ask("start with properties (y/n)", "y");
	}
	// Saves the confirmed answers, including the password, for the next run's defaults.
	RfcTest.storeProperties(props, "jrfcserv.props", "client properties");
	return props;
}



private static void startServer(Properties serverP,Properties repositoryP)
{
	out.println("Start server");
	RfcTest.displayProperties(serverP);
	RfcTest.displayProperties(repositoryP);
	// One instance serves as the listener for all three event kinds.
	JRfcServ listener = new JRfcServ();
	JCO.addServerStateChangedListener(listener);
	JCO.addServerExceptionListener(listener);
	JCO.addServerErrorListener(listener);
	JCO.Client c = JCO.createClient(repositoryP);
	// connect and ping run before the server exists, so a bad logon fails here and no server is
	// started.
	c.connect();
	c.ping();
	JRfcServer server = new JRfcServer(serverP, JCO.createRepository("REP", c));
	server.start();
}

private static void startServer(String[] args,Properties repositoryP)
{
	out.println("Start server");
	JRfcServ listener = new JRfcServ();
	JCO.addServerStateChangedListener(listener);
	JCO.addServerExceptionListener(listener);
	JCO.addServerErrorListener(listener);
	JCO.Client c = JCO.createClient(repositoryP);
	c.connect();
	c.ping();
	
	// Skips the first five arguments and passes only the rest to the server. The count is fixed,
	// so it assumes those five are the client switches; with five or fewer arguments the new array
	// has length zero or a negative length, and a negative length throws.
	String[] serverS = new String[args.length - 5];
	for(int i = 0; i < serverS.length; i++)
		serverS[i] = args[i + 5];
	
	JRfcServer server = new JRfcServer(serverS, JCO.createRepository("REP", c));
	server.start();
}


public void serverStateChangeOccurred(JCO.Server server, int old_state, int new_state)
{
	// The callback may arrive when the server has no thread attached; then only the current
	// thread's name is printed.
	if (server.getThread() != null)
	{
		out.println(server.getThread().getName() + "[handle: " + server.getConnectionHandle() + "] changed state from " + stateToString(old_state) + " to " + stateToString(new_state));
		// stop the server once state flag 4 is dropped
		if (startedServ && ((old_state & 4) != 0)
			&& ((new_state & 4) == 0))
		{
			server.stop();
		}
	}
	else
		out.println(Thread.currentThread().getName() + " Server thread is null");
}

public void serverExceptionOccurred(JCO.Server server, Exception ex)
{
	out.println("Exception in server " + server.getProgID() + " [handle: " + server.getConnectionHandle() + "]");
	displayException(ex);
}

public void serverErrorOccurred(JCO.Server server, Error ex)
{
	out.println("Error in server " + server.getProgID() + " [handle: " + server.getConnectionHandle() + "]");
	displayException(ex);
}


private static void usage()
{
	out.println("\nSyntax for start and run in registered mode or via fastrfc:");
	out.println("        JRfcServ [options]");
	out.println();
	out.println("options = -a<program ID>                   e.g.  <own host name>.srfcserv");
	out.println("        = -g<SAP gateway host name>        e.g.  gwhost.example");
	out.println("        = -x<SAP gateway service>          e.g.  sapgw53");
	out.println("        = -F<profile name>                 e.g.  C:\\\\profile\\\\ABC_D00_apphost.example");
	out.println("        = -u                               only for unicode server");
	out.println("        = -t<Level>    RFC/JCo-Trace on    e.g.  5");
	out.println("        = -L<SNC library, optional>");
	out.println("        = -S<SNC myname, optional>");
	out.println("        = -Q<SNC quality of protection, optional>");
	out.println();
	out.println("Option L, S and Q can be set if working with SNC (Secure Network");
	out.println("Communication). In order to register a server at a gateway use");
	out.println("options a, g and x. For fastrfc apply the option profile_name.");
	out.println();
}

/**
 * Keeps its own reference to the repository so getFunction can build function objects from its
 * templates.
 */
protected static class JRfcServer extends JCO.Server
{
	IRepository rep;
	
	JRfcServer(Properties serverP, IRepository repository)
	{
		super(serverP, repository);
		rep = repository;
	}
	
	JRfcServer(String[] serverS , IRepository repository)
	{
		super(serverS, repository);
		rep = repository;
	}
	
	/**
	 * Returns null both when the repository has no template for the name and when the lookup
	 * throws; the exception is only printed.
	 */
	protected JCO.Function getFunction(String function_name)
	{
		try
		{
			IFunctionTemplate ft = null;
			ft = rep.getFunctionTemplate(function_name);
			return (ft != null) ? new JCO.Function(ft) : null;
		}
		catch (Exception ex)
		{
			displayException(ex);
			return null;
		}
	}
	
	/**
	 * Dispatches on the function name and fills the export and table parameters in place.
	 * Exceptions are printed and not passed on, and unknown names only produce a console message.
	 */
	protected void handleRequest(JCO.Function function)
	{
		try
		{
			JCO.ParameterList imp = function.getImportParameterList();
			JCO.ParameterList exp = function.getExportParameterList();
			JCO.ParameterList tab = function.getTableParameterList();
			JCO.Attributes    a   = getAttributes();
			
			out.println("Start function '" + function.getName() + "'");
			out.println("Attributes:\n" + a.toString());
			if (function.getName().equals("STFC_CONNECTION"))
			{
				exp.setValue(imp.getString("REQUTEXT"), "ECHOTEXT");
				exp.setValue("SAP R/3 Rel " + a.getRelease() +
					"    Sysid: " + a.getSystemID() +
					"    Date: " + new Date().toString() +
					"    Logon Data: " + a.getClient() + "/" + a.getUser().trim() + "/" + a.getLanguage(),
					"RESPTEXT");
			}
			else if (function.getName().equals("STFC_PERFORMANCE"))
			{
				String resultInfo = null;
				// "O" stays only if both table checks report OK; either failure switches it to
				// "E".
				String returnCode = "O";
				resultInfo = checkTable(tab.getTable("ITAB0332"), "0332", imp.getInt("LGIT0332"), imp.getString("CHECKTAB"));
				// checkTable's result ends in "OK" only on success. Every error text ends in a
				// digit or blank instead, so testing the last character is enough.
				if (!resultInfo.endsWith("K"))
					returnCode = "E";
				exp.setValue(resultInfo, "TEXT0332");
				resultInfo = checkTable(tab.getTable("ITAB1000"), "1000", imp.getInt("LGIT1000"), imp.getString("CHECKTAB"));
				if (!resultInfo.endsWith("K"))
					returnCode = "E";
				exp.setValue(resultInfo, "TEXT1000");
				exp.setValue(returnCode, "EXITCODE");
				// The export tables are filled only when both import tables passed.
				if (returnCode.equals("O"))
				{
					fillTable(tab.getTable("ETAB0332"), imp.getInt("LGET0332"));
					fillTable(tab.getTable("ETAB1000"), imp.getInt("LGET1000"));
				}
			}
			else if (function.getName().equals("STFC_STRUCTURE"))
			{
				JCO.Structure importStruct = imp.getStructure("IMPORTSTRUCT");
				JCO.Structure exportStruct = exp.getStructure("ECHOSTRUCT");
				exportStruct.setValue(importStruct.getDouble("RFCFLOAT") + 1.0, "RFCFLOAT");
				exportStruct.setValue('X', "RFCCHAR1");
				exportStruct.setValue(importStruct.getInt("RFCINT2") + 1, "RFCINT2");
				exportStruct.setValue(importStruct.getInt("RFCINT1") + 1, "RFCINT1");
				exportStruct.setValue(a.getSystemID(), "RFCCHAR4");
				exportStruct.setValue(importStruct.getInt("RFCINT4") + 1, "RFCINT4");
				exportStruct.setValue(new byte[] { -15, -14, -13 }, "RFCHEX3");
				exportStruct.setValue("YZ", "RFCCHAR2");
				exportStruct.setValue(new Date(), "RFCTIME");
				exportStruct.setValue(new Date(), "RFCDATE");
				exportStruct.setValue(importStruct.getString("RFCDATA1"), "RFCDATA1");
				exportStruct.setValue(importStruct.getString("RFCDATA2"), "RFCDATA2");
				JCO.Table rfcTable = tab.getTable("RFCTABLE");
				// RFCTABLE receives the export structure after the changes above, so it holds the
				// incremented numbers and the fixed values.
				rfcTable.copyFrom(exportStruct);
				exp.setValue(importStruct, "ECHOSTRUCT");
				exp.setValue("SAP R/3 Rel " + a.getRelease() +
							 "    Sysid: " + a.getSystemID() +
							 "    Date: " + new Date().toString() +
							 "    Logon Data: " + a.getClient() + "/" + a.getUser().trim() + "/" + a.getLanguage(),
					 "RESPTEXT");
			}
			else if (function.getName().equals("STFC_CONNECTION_BACK"))
			{
				int NRBACK = imp.getInt("NRBACK");
				// The function object is built once from the repository and reused for every
				// callback round.
				JCO.Function back_func = getFunction("STFC_CONNECTION");
				try
				{
				for (int i = 0; i < NRBACK; i++)
				{
					back_func.getImportParameterList().setValue(imp.getString("REQUTEXT"),"REQUTEXT");
					((MiddlewareRFC.Server)getMiddlewareImplementation()).execute(this, back_func);
					exp.setValue(back_func.getExportParameterList().getValue("RESPTEXT"), "RESPTEXT");
					exp.setValue(back_func.getExportParameterList().getValue("ECHOTEXT"), "ECHOTEXT");
					// Each round overwrites the exports, so after the loop NOBACK holds NRBACK-1
					// and ECHOTEXT the last echo. With NRBACK 0 the loop is skipped.
					exp.setValue(i,"NOBACK");
				}
				// Replaces the RESPTEXT copied from the last callback with this server's own
				// summary.
				exp.setValue("SAP R/3 Rel " + a.getRelease() + " Sysid " + a.getSystemID() + " Logon data " + a.getClient() + " " + a.getUser() + " " + (new Date().toString()), "RESPTEXT");
				}
				catch(Exception ex)
				{
					displayException(ex);
					// On failure RESPTEXT carries the exception message instead of the summary.
					exp.setValue(ex.getMessage(),"RESPTEXT");
				}
			}
			else if (function.getName().equals("STFC_STRING"))
			{
				if (imp.getString("QUESTION").equalsIgnoreCase("How are you"))
					exp.setValue("Fine thanks.", "MYANSWER");
				else
					exp.setValue("Sorry, I can not understand you.", "MYANSWER");
			}
			else
				out.println("Function '" + function.getName() + "' not supported.");
		}
		catch (Exception ex)
		{
			out.println("Exception in server " + getProgID() + " [handle: " + getConnectionHandle() + "]");
			displayException(ex);
		}
	}
	
	/**
	 * First compares the row count with len. Contents are checked only when checkTab is "Y" in any
	 * case. Each field must then repeat the digit pattern that fillTable writes.
	 */
	private String checkTable(JCO.Table tab, String type, int len, String checkTab)
	{
		int numberOfRows = tab.getNumRows();
		String returnMess = "Export table (length "  + type + "):";
		if (numberOfRows != len)
			returnMess += "  ERROR:  #Lines = " + numberOfRows + "  Expected: " + len;
		else
		{
			// Any value other than Y, N included, skips the content check but still reports OK.
			if (!checkTab.toUpperCase().equals("Y"))
				returnMess += "  #Lines = " + numberOfRows + ": OK,  Contents: NO CHECK";
			else
			{
				if (!tab.isEmpty())
				{
					String field = "";
					int pos        = 0;
					int    value;
					for (int i = 0; i < numberOfRows; i++)
					{
						tab.setRow(i);
						for (int j = 0; j < tab.getNumColumns(); j++)
						{
							 field = tab.getString(j);
							 // Column 0 starts with a 40-character header, so its digit check
							 // begins at position 40; other columns begin at 0.
							 if (j == 0)
								 pos      = 40;
							 else
								 pos = 0;
							 for (int k = pos; k < field.length(); k++)
							 {
								 // Position k must hold k%10, e.g. position 43 must be "3" and
								 // position 7 in a later column must be "7".
								 value = k % 10;
								 if (!field.substring(k, k + 1).equals(String.valueOf(value)))
									 return returnMess += (" ERROR at line " + (i + 1) + " position " + k + ":  " + field.substring(k, k + 1) + "/" + value);
							 }
							 // A field shorter than its declared column length, for example with
							 // trailing characters lost, is an error at the first missing
							 // position.
							 if (field.length() < tab.getField(j).getLength())
							 {
								 int currPos;
								 int expectValue;
								 // A first column shorter than its header is reported at position
								 // 40 expecting 0, since its digits would start there.
								 if (j == 0 && field.length() < 40)
								 {
									 currPos = 40;
									 expectValue = 0;
								 }
                                 else
								 {
									 currPos = field.length();
									 expectValue = field.length() % 10;
								 }
								 return (returnMess += (" ERROR at line " + (i + 1) + " position " + currPos + ":   /" + expectValue));
							 }
						}
					}
				}
				returnMess += "  #Lines = " + numberOfRows + ": OK,  Contents: OK";
			}
		}
		return returnMess;
	}
	
	/**
	 * A length below 1 returns before deleteAllRows, so the table keeps whatever rows it already
	 * had.
	 */
	private void fillTable(JCO.Table tab, int len)
	{   
		if (len < 1)
			return;
		tab.deleteAllRows();
		tab.appendRows(len);
		for (int i = 0; i < len; i++)
		{
			tab.setRow(i);
			// The row header is padded with blanks to 40 characters. checkTable skips exactly
			// these 40 positions in column 0.
			String field = "Line Length: " + tab.getTabLength() + " Line No.: " + (i + 1);
			for (int j = field.length(); j < 40; j++)
				field += " ";       
			int pos        = 0;
			for (int j = 0; j < tab.getNumColumns(); j++)
			{
			    if (j == 0)
			        pos      = 40;
			    else
			    {
			    	pos = 0;
				    field = "";
			    }
				// Appends the digit k%10 at each position up to the column length, e.g. a
				// 50-character first column ends with "0123456789". A header longer than 40
				// characters would push these digits out of line with their positions.
				for (int k = pos; k < tab.getField(j).getLength(); k++)
				    field += String.valueOf(k % 10);
				tab.setValue(field, j);
			}
		}
	}
}
}
