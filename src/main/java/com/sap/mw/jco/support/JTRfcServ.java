package com.sap.mw.jco.support;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;

import java.util.Date;
import java.util.Properties;

/**
 * JTRfcServ is a test program to register
 * a JCO.Server instance on a gateway and handle requests from
 * a SAP System (SAP Backend).
 * JTRfcServ supports the following remote function calls:
 * <table>
 *  <tr><td><code>STFC_CONNECTION</code></td>
 *      <td>returns some connection information</td></tr>
 *  <tr><td><code>STFC_WRITE_TO_TCPIC</code></td>
 *      <td>only logs the call to <B>standard output</B> (console)</td></tr>
 * </table>
 **/
public class JTRfcServ extends RfcTest implements JCO.ServerStateChangedListener,
                                                  JCO.ServerExceptionListener,
                                                  JCO.ServerErrorListener {
        /**
         * Shared by main and the listener callbacks; options are matched by prefix, so a repeated
         * option overwrites the earlier value and unknown options are ignored.
         */
        private static Properties props = new Properties();
        /**
         * Set only by -C. When true, the server takes its settings from the raw argument list and
         * stops itself after its first finished request.
         */
        private static boolean startedServ = false;
        private static IRepository repository;

        /**
         * The main method of JTRfcServ.
         * Parses the command line options and registers a JCO.Server on the
         * gateway given there. If the client option -C is present, the
         * repository connection is taken from the command line and the server
         * is stopped after its first request; otherwise the repository
         * connection properties are asked for on the console.
         **/
        public static void main(String[] args) {
                // With no arguments only the syntax is printed and nothing is started.
                if (args.length==0) {
                        usage();
                } else {
                    try {
                        for (int i=0; i<args.length; i++) {
                                if (args[i].startsWith("-t")) {
                                        props.setProperty("jco.server.trace", "true");
                                        // The level is everything after "-t", so a bare "-t" or a
                                        // non-numeric level throws NumberFormatException, which
                                        // ends in the catch below.
                                        int jco_trc_level = Integer.parseInt(args[i].substring(2));
                                        JCO.setTracePath(".");
                                        JCO.setTraceLevel(jco_trc_level);
                                }
                                else if (args[i].startsWith("-a")) props.setProperty("jco.server.progid" , args[i].substring(2));
                                else if (args[i].startsWith("-g")) props.setProperty("jco.server.gwhost" , args[i].substring(2));
                                else if (args[i].startsWith("-x")) props.setProperty("jco.server.gwserv" , args[i].substring(2));

                                else if (args[i].startsWith("-F")) props.setProperty("jco.server.profile_name" , args[i].substring(2));

                                else if (args[i].startsWith("-L")) props.setProperty("jco.server.snc_lib"      , args[i].substring(2));
                                else if (args[i].startsWith("-S")) props.setProperty("jco.server.snc_myname"   , args[i].substring(2));
                                else if (args[i].startsWith("-Q")) props.setProperty("jco.server.snc_qop"      , args[i].substring(2));
                                else if (args[i].startsWith("-u")) props.setProperty("jco.server.unicode"      , "true");

                                else if (args[i].startsWith("-C")) {
                                       props.setProperty("jco.client.client", args[i].substring(2));
                                       startedServ = true;
                                }
                                else if (args[i].startsWith("-U")) props.setProperty("jco.client.user", args[i].substring(2));
                                else if (args[i].startsWith("-P")) props.setProperty("jco.client.passwd", args[i].substring(2));
                                else if (args[i].startsWith("-H")) props.setProperty("jco.client.ashost", args[i].substring(2));
                                else if (args[i].startsWith("-N")) props.setProperty("jco.client.sysnr", args[i].substring(2));
                        }

                        // In -C mode the props map is passed only as the repository connection,
                        // and the jco.server.* entries gathered above are not handed to the
                        // server.
                        if (startedServ) {
                                startServer(args, props);
                        }
                        else {
                                startServer(props, getClientProperties(props));
                        }

                    } catch (Exception ex) { displayException(ex); usage(); }
                }
        }

    private static Properties getClientProperties(Properties serverProps) {
        Properties props = loadProperties("jrfcserv.props");
        out.println("Please enter properties for repository connections: ");
        // The loop starts with "n" so the questions are asked at least once, and repeats until the
        // answer begins with y or Y.
        for (String answer="n"; !(answer.startsWith("y")||answer.startsWith("Y")); answer = ask("start with properties (y/n)",  "y")) {
            props.setProperty("jco.client.client",  ask("client"    , props.getProperty("jco.client.client", "000")));
            props.setProperty("jco.client.user",    ask("user"      , props.getProperty("jco.client.user", "")));
            // The default here is the literal mask text, so pressing enter stores "XXXXXX" as the
            // password.
            props.setProperty("jco.client.passwd",  ask("password", "XXXXXX"));
            props.setProperty("jco.client.ashost",  ask("application host", props.getProperty("jco.client.ashost", serverProps.getProperty("jco.server.gwhost", ""))));
            // The default system number drops "sapgw" from the gateway service, e.g. "53" for
            // sapgw53. Without -x the fallback "sapgw" gives an empty string, and a service shorter
            // than five characters throws StringIndexOutOfBoundsException.
            props.setProperty("jco.client.sysnr",   ask("system number",    props.getProperty("jco.client.sysnr", serverProps.getProperty("jco.server.gwserv", "sapgw").substring(5))));
        }
        // The answers are saved for the next run, without the password, which storeProperties
        // leaves out.
        storeProperties(props, "jrfcserv.props", "client properties");
        return props;
    }

        private static void startServer(Properties serverP, Properties repositoryP) {
                out.println("Start server");
                displayProperties(serverP);
                displayProperties(repositoryP);
                // One instance serves as all three listeners. It is registered before the server
                // exists so that the state changes caused by start() are reported.
                JTRfcServ listener = new JTRfcServ();
                JCO.addServerStateChangedListener(listener);
                JCO.addServerExceptionListener(listener);
                JCO.addServerErrorListener(listener);
                JCO.Client client = JCO.createClient(repositoryP);
                // Connecting and pinging first makes a bad repository logon fail here, before any
                // server is registered on the gateway.
                client.connect();
                client.ping();

                JTRfcServer server = new JTRfcServer(serverP,
                                                  JCO.createRepository("REP", client));
                server.start();
        }
        /**
         * Used in -C mode; the server is configured from the argument list instead of from
         * properties.
         */
        private static void startServer(String[] args, Properties repositoryP) {
                out.println("Start server");
                JTRfcServ listener = new JTRfcServ();
                JCO.addServerStateChangedListener(listener);
                JCO.addServerExceptionListener(listener);
                JCO.addServerErrorListener(listener);
		JCO.Client client = JCO.createClient(repositoryP);
                client.connect();
                client.ping();

                // the server gets the command line arguments without the first five
                String[] serverS = new String[args.length-5];
                for(int i=0;i<serverS.length;i++)
                   serverS[i] = args[i+5];
                
                JTRfcServer server = new JTRfcServer(serverS,
                                                  JCO.createRepository("REP", client));
                server.start();
        }
        // =========================================================================
        // EventListener
        // =========================================================================

        /** Event handler - called when a server changed its state.
          * @param server  The server which changed its state.
          * @param old_state The former state of the server.
          * @param new_state The new state of the server.
          **/
        public void serverStateChangeOccurred(JCO.Server server, int old_state, int new_state) {
                // If the server has no thread, only a note is printed and the stop check below is
                // skipped.
                if (server.getThread()!=null) {
                        out.println(server.getThread().getName()+"[handle: "+server.getConnectionHandle()+"]"+
                                                " changed state from "+stateToString(old_state)+" to "+stateToString(new_state));
                        // state bit 4 is BUSY: stop after the first finished request
                        if (startedServ && ((old_state & 4)!=0) && ((new_state & 4)==0))
                                server.stop();
                }
                else {
                        out.println(Thread.currentThread().getName()+" Server thread is null");
                }
        }

        /** Event handler - called when an exception occured in a server.
          * @param server  The server in which the exception occured.
          * @param ex      The exception which occured in the server.
          **/
        public void serverExceptionOccurred(JCO.Server server, Exception ex) {
                out.println("Exception in server "+server.getProgID()+" [handle: "+server.getConnectionHandle()+"]");
                displayException(ex);
        }

        /** Event handler - called when an error occured in a server.
          * @param server  The server in which the error occured.
          * @param ex      The error which occured in the server.
          **/
        public void serverErrorOccurred(JCO.Server server, Error ex) {
                out.println("Error in server "+server.getProgID()+" [handle: "+server.getConnectionHandle()+"]");
                displayException(ex);
        }

        // =========================================================================
        //                         Helper methods
        // =========================================================================

        private static void usage() {
                out.println("\nSyntax for start and run in registered mode or via fastrfc:");
                out.println("        JRfcServ [options]");
                out.println();
                out.println("options = -a<program ID>                   e.g.  <own host name>.srfcserv");
                out.println("        = -g<SAP gateway host name>        e.g.  gwhost.example");
                out.println("        = -x<SAP gateway service>          e.g.  sapgw53");
                out.println("        = -F<profile name>                 e.g.  C:\\\\profile\\\\XYZ_D00_apphost.example");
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

        // =========================================================================
        //                             inner classes
        // =========================================================================

        /** An inner class which handles remote function calls from a SAP system. It extends JCO.Server (the
          * base class for all SAP JCO Server implementations) by overwriting some of its methods.
          * JTRfcServ supports the following remote function calls:
          * <table>
          *  <tr><td><code>STFC_CONNECTION</code></td>
          *      <td>returns some connection information</td></tr>
          *  <tr><td><code>STFC_WRITE_TO_TCPIC</code></td>
          *      <td>only logs the call to standard output</td></tr>
          * </table>
          **/
        protected static class JTRfcServer extends JCO.Server {
                IRepository rep;
                RfcTest.TidManager tidManager;

        /**
         * Both constructors keep the repository for getFunction and share one TID file in the
         * working directory.
         */
        JTRfcServer(Properties serverP, IRepository repository) {
            super(serverP, repository);
            rep = repository;
            tidManager = new TidManager("trfcserv.tid");
        }
        JTRfcServer(String[] serverS, IRepository repository) {
            super(serverS, repository);
            rep = repository;
            tidManager = new TidManager("trfcserv.tid");
        }


                @Override
        protected boolean onCheckTID(String tid) {
            tidManager.update_TID(tid, TidManager.CHECKED);
            System.out.println("onCheckTID("+tid+") returns true");
            return true;
        }

                @Override
        protected void onConfirmTID(String tid) {
            tidManager.update_TID(tid, TidManager.CONFIRMED);
            System.out.println("onConfirmTID("+tid+") ");
        }

                @Override
        protected void onCommit(String tid) {
            tidManager.update_TID(tid, TidManager.COMMITED);
            System.out.println("onCommit("+tid+") ");
        }

                @Override
        protected void onRollback(String tid) {
            tidManager.update_TID(tid, TidManager.ROLLBACKED);
            System.out.println("onRollbac("+tid+") ");
        }

                @Override
                protected JCO.Function getFunction(String function_name) {
                try {
                        IFunctionTemplate ft = null;
                        ft = rep.getFunctionTemplate(function_name);
                        return (ft!=null) ? new JCO.Function(ft) : null;
                    }
                        catch(Exception ex) { displayException(ex); }
                        return null;
                }

                @Override
                protected void handleRequest(JCO.Function function) {
                    try {
                        JCO.ParameterList   imp         = function.getImportParameterList();
                        JCO.ParameterList   exp         = function.getExportParameterList();
                        function.getTableParameterList();

                        JCO.Attributes      attributes  = getAttributes();

                        out.println("Start function '"+function.getName()+"'");
                        out.println("Attributes:\n"+attributes.toString());
                        if (function.getName().equals("STFC_CONNECTION")) {
                                // STFC_CONNECTION echoes REQUTEXT back in ECHOTEXT and builds
                                // RESPTEXT from the caller's logon attributes and the local time.
                                exp.setValue ( imp.getString("REQUTEXT"),        "ECHOTEXT");
                                exp.setValue ("SAP R/3 Rel "+attributes.getRelease()+
                                              "    Sysid: "+attributes.getSystemID()+
                                              "    Date: "+new Date().toString()+
                                              "    Logon Data: "+attributes.getClient()+
                                              "/"+attributes.getUser().trim()+
                                              "/"+attributes.getLanguage(),      "RESPTEXT");
                         }
                         else if (function.getName().equals("STFC_WRITE_TO_TCPIC")) {
                             System.out.println("handle 'STFC_WRITE_TO_TCPIC'");
                          }
                          else {
                              out.println("Function '"+function.getName()+"' not supported.");
                          }
                      }
                      catch(Exception ex) {
                              out.println("Exception in server "+getProgID()+" [handle: "+getConnectionHandle()+"]");
                              displayException(ex);
                      }
                }
        }
}
