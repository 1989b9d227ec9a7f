/*
 * End-to-end tests that launch the JCo support programs as separate JVMs and check what they print
 * and the files they leave in a scratch directory. Before any test runs, standIns picks the first
 * system number whose gateway service starts, then launches the backend JVM against it and waits
 * for its banner. That number, the gateway, the backend process and the directory are static state
 * shared by every test. Programs are launched through start, run, jrfcTest and serve, which supply
 * stdin and read the merged output files. The last tests drive JCO clients and servers inside this
 * JVM through the same gateway.
 */
package com.sap.mw.jco.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import backend.stubs.Gateway;
import com.sap.mw.jco.About;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.mw.rfc.api.IRfcFunction;
import com.sap.mw.rfc.api.IRfcParameter;
import com.sap.mw.rfc.api.RfcApi;
import com.sap.mw.rfc.data.RfcChars;
import com.sap.mw.rfc.engine.RfcGetName;
import com.sap.mw.rfc.engine.RfcIoControl;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;
import com.sap.mw.rfc.exceptions.RfcException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the programs as a user does: each in its own JVM, in a scratch directory, with its
 * arguments and console input, against the gateway stand-in (in this JVM) and the backend
 * stand-in (a JVM of its own), both on 127.0.0.1 with a free system number.
 */
class ProgramsTest {
  /**
   * One temporary directory serves the whole class, so fixed output names such as run.out are
   * overwritten by each later run.
   */
  @TempDir static Path dir;
  static Gateway gateway;
  /**
   * Two-digit system number that names both the gateway service sapgwNN and the sysnr used for
   * logons.
   */
  static String nn;
  static Process backend;

  @BeforeAll
  static void standIns() throws Exception {
    // Tries n = 0, 1, 2, … until a gateway starts; an IOException moves on to the next number.
    for (int n = 0; gateway == null; n++) {
      try {
        gateway = Gateway.start(String.format("sapgw%02d", n), null);
        nn = String.format("%02d", n);
      } catch (IOException e) {
        // Rethrowing at 99 caps the search at one hundred numbers, 00 to 99.
        if (n == 99) throw e;
      }
    }
    // The backend gets the loopback host, the gateway service and the system number, and no
    // console input.
    backend = start("backend.out", "", "backend.stubs.Backend", "127.0.0.1", "sapgw" + nn, nn);
    // Returns once the output holds at least eight occurrences of the banner, or fails after about
    // 30 seconds.
    await("backend.out", "Backend listening", 8);
  }

  @AfterAll
  static void stopStandIns() {
    // backend stays null if standIns failed before launching it.
    if (backend != null) backend.destroy();
    gateway.stop();
  }

  static Process start(String out, String stdin, String main, String... args) throws IOException {
    // The child uses this JVM's java binary, class path and native library path, so it loads the
    // same classes and libraries as the tests.
    List<String> cmd = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"), main));
    cmd.addAll(List.of(args));
    // Stderr is merged into stdout, and both go to the named file in dir, replacing any earlier
    // content.
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
        .redirectOutput(dir.resolve(out).toFile()).start();
    // Typed input is written with the platform charset and flushed but not closed, so the program
    // reads these lines without seeing end of input.
    p.getOutputStream().write(stdin.getBytes());
    p.getOutputStream().flush();
    return p;
  }

  static String read(String file) throws IOException {
    return new String(Files.readAllBytes(dir.resolve(file)));
  }

  /** Waits until file holds count occurrences of text, and returns its content. */
  static String await(String file, String text, int count) throws Exception {
    String s = "";
    // Polls up to 300 times, 100 ms apart, which is roughly 30 seconds.
    for (int i = 0; i < 300; i++, Thread.sleep(100)) {
      s = read(file);
      // Pattern.quote makes text literal, and limit -1 keeps trailing empty pieces. k occurrences
      // therefore yield k+1 pieces, and the test means at least count occurrences; for example,
      // "abcX" split on "X" gives ["abc", ""], length 2 > 1.
      if (s.split(java.util.regex.Pattern.quote(text), -1).length > count) return s;
    }
    // fail throws, so the following return only satisfies the compiler.
    fail(file + " never shows " + count + " x '" + text + "':\n" + s);
    return s;
  }

  /** Runs a program to its end; it must exit with 0. */
  static String run(String stdin, String main, String... args) throws Exception {
    // Every run writes run.out, so runs must not overlap.
    Process p = start("run.out", stdin, main, args);
    // After 60 seconds the process is killed and awaited, so exitValue can then be read without an
    // IllegalThreadStateException.
    if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
    String out = read("run.out");
    assertEquals(0, p.exitValue(), out);
    return out;
  }

  /** Runs one test of JRfcTest's menu with jrfctest.props holding the logon at the backend and entries. */
  static String jrfcTest(String test, String... entries) throws Exception {
    // The console input is the menu choice followed by the fixed lines Y and n.
    return jrfcTestTyping(test + "\nY\nn\n", entries);
  }

  /** Runs JRfcTest with the console input typed, and jrfctest.props as jrfcTest writes it. */
  static String jrfcTestTyping(String typed, String... entries) throws Exception {
    Properties p = new Properties();
    p.setProperty("jco.client.type", "3");
    p.setProperty("jco.client.load_balancing", "N");
    p.setProperty("jco.client.iashost", "127.0.0.1");
    p.setProperty("jco.client.isysnr", nn);
    p.setProperty("jco.client.iuser", "U");
    // The password is written Base64-encoded, so "P" appears in the file only in encoded form.
    p.setProperty("jco.client.ipasswd", Base64.getEncoder().encodeToString("P".getBytes()));
    p.setProperty("jco.client.ilang", "EN");
    // entries are key/value pairs that override the defaults above; an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < entries.length; i += 2) p.setProperty(entries[i], entries[i + 1]);
    try (OutputStream o = Files.newOutputStream(dir.resolve("jrfctest.props"))) {
      p.store(o, null);
    }
    return run(typed, "com.sap.mw.jco.support.JRfcTest");
  }

  @Test
  void sapInfoHelp() throws Exception {
    String out = run("", "com.sap.mw.jco.support.SapInfo");
    // With no arguments SapInfo prints its syntax help.
    assertTrue(out.startsWith("Syntax:   sapinfo -v        displays "), out);
    assertTrue(out.contains("sapinfo type=E gwhost=... gwserv=... tpname=... tphost=..."), out);
  }

  @Test
  void sapInfoVersions() throws Exception {
    String out = run("", "com.sap.mw.jco.support.SapInfo", "-v");
    assertTrue(out.contains("Version Information") && out.contains(" jco.middleware.name:"), out);
    assertFalse(out.contains("Syntax:") || out.contains("SAP System Information"), out);
  }

  @Test
  void aboutStdoutIsTheTraceText() throws Exception {
    String out = run("", "com.sap.mw.jco.About", "-stdout");
    StringWriter text = new StringWriter();
    new About().printTo(new PrintWriter(text, true));
    // Platform line separators in the expected text become "\n" before comparing, so the child's
    // output must use "\n".
    assertEquals(text.toString().replace(System.lineSeparator(), "\n"), out);
    assertTrue(out.contains("Java Runtime:") && out.contains("Middleware:"), out);
  }

  @Test
  void sapInfoSystemInfo() throws Exception {
    String out = run("", "com.sap.mw.jco.support.SapInfo", "ashost=127.0.0.1", "sysnr=" + nn, "client=000", "user=U",
        "passwd=P", "lang=EN");
    assertTrue(out.contains("SAP System Information") && out.contains("RFC Protocol      \t011"), out);
  }

  @Test
  void jrfcTestSystemInfo() throws Exception {
    String out = jrfcTest("1");
    assertTrue(out.contains("SAP System Information") && out.contains("RFC Protocol      \t011"), out);
  }

  @Test
  void jrfcTestConnection() throws Exception {
    String out = jrfcTest("2");
    assertTrue(out.contains("Export Parameter ECHOTEXT: abcdefghijklmnopqrstuvwxyz ABCDEFGHIJKLMNOPQRSTUVWXYZ 1234567890"), out);
    assertTrue(out.contains("Logon Data: 000/U/"), out);
  }

  @Test
  void jrfcTestPerformance() throws Exception {
    // Each pair sets the line count of one export or import table, and the loop below checks each
    // count is reported as OK.
    String out = jrfcTest("3", "jco.perform.elength0332", "3", "jco.perform.elength1000", "2",
        "jco.perform.ilength0332", "4", "jco.perform.ilength1000", "1", "jco.perform.checktable", "Y");
    assertTrue(out.contains("Export Parameter EXITCODE: O"), out);
    for (String line : new String[] {"Export table (length 0332):  #Lines = 3", "Export table (length 1000):  #Lines = 2",
        "Import table (length 0332):  #Lines = 4", "Import table (length 1000):  #Lines = 1"})
      assertTrue(out.contains(line + ": OK,  Contents: OK"), out);
  }

  @Test
  void jrfcTestStructure() throws Exception {
    String out = jrfcTest("4");
    // Only the part from ECHOSTRUCT on is checked, so earlier output cannot satisfy the asserts;
    // if the marker is missing, substring throws.
    String echo = out.substring(out.indexOf("Export Parameter ECHOSTRUCT"));
    assertTrue(echo.contains("RFCCHAR4: EXT.") && echo.contains("RFCINT4: 100000"), out);
    assertTrue(echo.contains("Line No.: 2"), out);
  }

  @Test
  void jrfcTestTransactional() throws Exception {
    String out = jrfcTest("15");
    assertTrue(out.contains(" TEST - TRANSACTIONAL RFC"), out);
    // JRfcTest writes trfctest.tid into the working directory dir.
    assertTrue(read("trfctest.tid").contains("CONFIRMED"));
    // The transactional data must also reach the backend, whose output receives the written line.
    await("backend.out", "Line No 9 ASYN-Test - 0 :  12345678901234567890123456789012", 1);
  }

  @Test
  void jrfcTestTakesTypedAnswersAndStoresNoPassword() throws Exception {
    // The typed lines answer the server's repository-logon prompts: client 000, user U, password
    // P, two empty answers, then y.
    Process server = start("typed.out", "000\nU\nP\n\n\ny\n", "com.sap.mw.jco.support.JRfcServ", "-ajrfctyped", "-g127.0.0.1",
        "-xsapgw" + nn);
    try {
      await("typed.out", "LISTENING", 1);
      // test 2 as type "e", each other answer taken from jrfctest.props
      String out = jrfcTestTyping("2\nN\ne\n" + "\n".repeat(14) + "Y\nn\n", "jco.client.tpid", "jrfctyped", "jco.client.igwhost",
          "127.0.0.1", "jco.client.igwserv", "sapgw" + nn);
      // The server's reply reaches JRfcTest through the gateway.
      assertTrue(out.contains("Export Parameter RESPTEXT: SAP R/3 Rel"), out);
      // The type typed at the prompt, e, is stored back as E.
      assertTrue(read("jrfctest.props").contains("jco.client.type=E"), read("jrfctest.props"));
      // Neither props file may hold a password entry after the run.
      assertFalse(read("jrfctest.props").contains("passwd") || read("jrfcserv.props").contains("passwd"));
    } finally {
      server.destroy();
    }
  }

  @Test
  void jrfcTestKeepsTheStoredPasswordWhenReturnIsPressed() throws Exception {
    // propValues and display are private static members, reached by reflection and called with a
    // null receiver.
    Field values = JRfcTest.class.getDeclaredField("propValues");
    values.setAccessible(true);
    Method display = JRfcTest.class.getDeclaredMethod("display", String.class, int.class);
    display.setAccessible(true);
    // One empty line stands for pressing Return at the prompt.
    RfcTest.in = new BufferedReader(new StringReader("\n"));
    ((Properties) values.get(null)).setProperty("jco.client.ipasswd", "secret");
    display.invoke(null, "jco.client.ipasswd", 1);
    assertEquals("secret", ((Properties) values.get(null)).getProperty("jco.client.ipasswd"));
  }

  /** Starts a server program with the repository logon typed at its prompts, then calls it with JRfcTest type E. */
  String serve(String main, String progid, String test) throws Exception {
    Process server = start(progid + ".out", "000\nU\nP\n\n\ny\n", main, "-a" + progid, "-g127.0.0.1", "-xsapgw" + nn);
    try {
      await(progid + ".out", "LISTENING", 1);
      // registprog Y with tpid progid makes JRfcTest call the registered server through the
      // gateway rather than the backend.
      jrfcTest(test, "jco.client.type", "E", "jco.client.registprog", "Y", "jco.client.tpid", progid,
          "jco.client.igwhost", "127.0.0.1", "jco.client.igwserv", "sapgw" + nn);
      // Returns the server's output; JRfcTest's own output stays in run.out.
      return read(progid + ".out");
    } finally {
      server.destroy();
    }
  }

  @Test
  void jrfcServServesConnection() throws Exception {
    String out = serve("com.sap.mw.jco.support.JRfcServ", "jrfcserv", "2");
    assertTrue(out.contains("Start function 'STFC_CONNECTION'"), out);
    assertTrue(read("run.out").contains("Export Parameter RESPTEXT: SAP R/3 Rel"), read("run.out"));
  }

  @Test
  void jrfcServStartedWithLogonStopsAfterOneRequest() throws Exception {
    // The logon comes from arguments instead of prompts, so no console input is given.
    Process server = start("once.out", "", "com.sap.mw.jco.support.JRfcServ", "-C000", "-UU", "-PP", "-H127.0.0.1",
        "-N" + nn, "-ajrfcone", "-g127.0.0.1", "-xsapgw" + nn);
    await("once.out", "LISTENING", 1);
    jrfcTest("2", "jco.client.type", "E", "jco.client.registprog", "Y", "jco.client.tpid", "jrfcone",
        "jco.client.igwhost", "127.0.0.1", "jco.client.igwserv", "sapgw" + nn);
    // If the server has not exited within 30 seconds, destroyForcibly returns a non-null Process,
    // so the assertion fails and shows once.out.
    assertTrue(server.waitFor(30, TimeUnit.SECONDS) || server.destroyForcibly() == null, read("once.out"));
    assertTrue(read("once.out").contains("to  STOPPED"), read("once.out"));
  }

  @Test
  void jtrfcServServesTransaction() throws Exception {
    String out = serve("com.sap.mw.jco.support.JTRfcServ", "jtrfcserv", "15");
    assertTrue(out.contains("handle 'STFC_WRITE_TO_TCPIC'") && out.contains("onConfirmTID("), out);
    assertTrue(read("trfcserv.tid").contains("CONFIRMED"));
  }

  static Properties props(String... kv) {
    Properties p = new Properties();
    for (int i = 0; i < kv.length; i += 2) p.setProperty("jco.client." + kv[i], kv[i + 1]);
    return p;
  }

  static JCO.Client backendClient() {
    // A direct logon to the backend, used to fetch function metadata for repositories.
    JCO.Client c = JCO.createClient(props("ashost", "127.0.0.1", "sysnr", nn, "client", "000", "user", "U", "passwd", "P", "lang", "EN"));
    c.connect();
    return c;
  }

  /** Connects, while the program's registration that ended a moment ago is not yet renewed. */
  static JCO.Client connect(JCO.Client c) throws InterruptedException {
    // Makes up to 51 attempts 100 ms apart, about five seconds, and rethrows the last failure.
    for (int i = 0; ; i++, Thread.sleep(100))
      try {
        c.connect();
        return c;
      } catch (JCO.Exception e) {
        if (i == 50) throw e;
      }
  }

  /** STFC_CONNECTION in this JVM's RFC engine, installed as RFC_PING is: echoes REQUTEXT. */
  static class StfcConnection implements IRfcFunction {
    public String getName() {
      return "STFC_CONNECTION";
    }

    public String[] getDocumentation() {
      return new String[0];
    }

    public void execute(long hrfc) throws RfcException {
      // All three parameters are 255-character fields on the handle's control.
      RfcIoOpenCntl c = RfcIoControl.ab_rfccntl(hrfc);
      RfcChars req = new RfcChars(c, "REQUTEXT", 255), echo = new RfcChars(c, "ECHOTEXT", 255), resp = new RfcChars(c, "RESPTEXT", 255);
      // Reads REQUTEXT, then sends ECHOTEXT holding the same text and RESPTEXT holding "caller".
      RfcApi.RfcGetData(hrfc, new IRfcParameter[] {req}, null, null);
      echo.setChars(req.getChars().toCharArray());
      resp.setChars("caller".toCharArray());
      RfcApi.RfcSendData(hrfc, new IRfcParameter[] {echo, resp}, null, null);
    }
  }

  @Test
  void jrfcServCallsBackIntoItsCaller() throws Exception {
    Process server = start("back.out", "000\nU\nP\n\n\ny\n", "com.sap.mw.jco.support.JRfcServ", "-ajrfcback", "-g127.0.0.1",
        "-xsapgw" + nn);
    JCO.Client repo = backendClient();
    JCO.Client c = JCO.createClient(props("type", "E", "gwhost", "127.0.0.1", "gwserv", "sapgw" + nn, "tpname", "jrfcback"));
    // The install table is opened by reflection so the finally block can remove STFC_CONNECTION,
    // so the handler does not stay installed for later tests in this JVM.
    Field installed = RfcGetName.class.getDeclaredField("m_installedFunctions");
    installed.setAccessible(true);
    try {
      await("back.out", "LISTENING", 1);
      JCO.Function f = new JCO.Function(JCO.createRepository("B", repo).getFunctionTemplate("STFC_CONNECTION_BACK"));
      // setValue takes the value first and the parameter name second.
      f.getImportParameterList().setValue(2, "NRBACK");
      f.getImportParameterList().setValue("hello", "REQUTEXT");
      // a caller that serves no STFC_CONNECTION tells JRfcServ, which goes on serving
      connect(c);
      // Nothing in this JVM serves STFC_CONNECTION yet, so the server's callback fails and the
      // error reaches this call.
      JCO.Exception ex = assertThrows(JCO.Exception.class, () -> c.execute(f));
      assertTrue(ex.getMessage().contains("Callback of STFC_CONNECTION is not supported"), ex.toString());
      await("back.out", "Callback of STFC_CONNECTION is not supported", 1);
      // Reconnecting after the install lets the next call run with the local handler in place.
      c.disconnect();
      RfcGetName.installFunction(new StfcConnection());
      connect(c).execute(f);
      JCO.ParameterList exp = f.getExportParameterList();
      // Both values are joined so that a single assertion checks them.
      assertEquals("1 hello", exp.getInt("NOBACK") + " " + exp.getString("ECHOTEXT"));
      assertTrue(exp.getString("RESPTEXT").startsWith("SAP R/3 Rel "), exp.getString("RESPTEXT"));
    } finally {
      ((Map<?, ?>) installed.get(null)).remove("STFC_CONNECTION");
      c.disconnect();
      repo.disconnect();
      server.destroy();
    }
  }

  /** An application's server that refuses one SNC partner and echoes for the others. */
  static class GuardedServer extends JCO.Server {
    GuardedServer(Properties p, IRepository r) {
      super(p, r);
    }

    /**
     * Refuses only the SNC partner p:EVE; every other partner name, including null, is allowed.
     */
    protected boolean checkAuthorization(String function, int mode, String sncPartnerName, byte[] aclKey) {
      return !"p:EVE".equals(sncPartnerName);
    }

    protected void handleRequest(JCO.Function f) {
      // Copies REQUTEXT into ECHOTEXT so each caller can check that its own partner name came
      // back.
      f.getExportParameterList().setValue(f.getImportParameterList().getString("REQUTEXT"), "ECHOTEXT");
    }
  }

  @Test
  void serverAsksTheApplicationWhetherAnSncPartnerMayCall() throws Exception {
    JCO.Client repo = backendClient();
    Properties p = new Properties();
    p.setProperty("jco.server.progid", "guarded");
    p.setProperty("jco.server.gwhost", "127.0.0.1");
    p.setProperty("jco.server.gwserv", "sapgw" + nn);
    // Clients name this SNC identity as their snc_partnername.
    p.setProperty("jco.server.snc_myname", "p:SRV");
    IRepository rep = JCO.createRepository("G", repo);
    GuardedServer server = new GuardedServer(p, rep);
    server.start();
    try {
      for (String partner : new String[] {"p:EVE", "p:ALICE"}) {
        // Each partner gets its own client with snc_mode 1, connected through the retrying
        // connect.
        JCO.Client c = connect(JCO.createClient(props("type", "E", "gwhost", "127.0.0.1", "gwserv", "sapgw" + nn, "tpname", "guarded",
            "snc_mode", "1", "snc_partnername", "p:SRV", "snc_myname", partner)));
        JCO.Function f = new JCO.Function(rep.getFunctionTemplate("STFC_CONNECTION"));
        f.getImportParameterList().setValue(partner, "REQUTEXT");
        try {
          // p:EVE must be refused with the server's authorization message; any other partner must
          // get its own name echoed.
          if (partner.equals("p:EVE"))
            assertEquals("Not authorized to execute STFC_CONNECTION", assertThrows(JCO.Exception.class, () -> c.execute(f)).getMessage());
          else {
            c.execute(f);
            assertEquals(partner, f.getExportParameterList().getString("ECHOTEXT"));
          }
        } finally {
          // Disconnecting on each pass keeps a failed partner's connection from carrying over to
          // the next one.
          c.disconnect();
        }
      }
    } finally {
      // Stopping the server and the repository logon in finally runs even after a failed
      // assertion.
      server.stop();
      repo.disconnect();
    }
  }
}
