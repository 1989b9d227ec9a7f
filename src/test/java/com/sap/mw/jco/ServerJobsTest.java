/*
 * Starts a Gateway in this JVM on the first free sapgwNN service, fills a repository with
 * hand-built metadata and registers two Srv servers under program ID SJT before any test runs.
 * Tests then open clients that reach those servers through the gateway and check calls,
 * transactions, system functions, sessions, passports, throughput and startup failures. Server
 * threads append to the static log and read tidMode, so a test clears log first and polls until
 * the entries it expects have arrived. A conversation ended by an abort is reopened through
 * reconnect, and the last test runs the library's server programs in child JVMs and reads their
 * output.
 */
package com.sap.mw.jco;

import static org.junit.jupiter.api.Assertions.*;

import backend.stubs.Gateway;
import com.sap.jdsr.writer.DsrFactory;
import com.sap.jdsr.writer.DsrIPassport;
import com.sap.mw.jco.util.Dsr;
import com.sap.mw.jco.webas.ClientPassportManager;
import com.sap.mw.jco.webas.ServerPassportManager;
import com.sap.mw.jco.webas.WebASContext;
import com.sap.mw.rfc.engine.RfcIoControl;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Servers registered at the gateway stand-in in this JVM, called by clients of this library. */
@Timeout(90)
class ServerJobsTest {
  /**
   * Set once Gateway.start succeeds; nr keeps the digits of its service name sapgwNN, which
   * clients, servers and the child programs all use.
   */
  static Gateway gw;
  static String nr;
  /**
   * Holds every function and structure definition; fn and struct add to it, and every server and
   * client call takes its templates from it.
   */
  static final JCO.BasicRepository rep = new JCO.BasicRepository("SJT");
  /**
   * Written by server threads and read by tests, hence synchronized; tests clear it before the
   * calls they check.
   */
  static final List<String> log = Collections.synchronizedList(new ArrayList<>());
  /**
   * Maps a TID to the mode the transaction callbacks act on: lock, skip, commit, or empty for the
   * normal path.
   */
  static final Map<String, String> tidMode = new ConcurrentHashMap<>();
  static final List<Srv> servers = new ArrayList<>();
  /**
   * Row length of each structure added by struct, so fn can tell a structure name from a CHAR
   * length in a parameter's third word.
   */
  static final Map<String, Integer> lengths = new HashMap<>();

  /** Adds a function: "I NAME len", "E NAME len", "T NAME structure", "E NAME structure", "X NAME". */
  static void fn(String name, String... params) {
    JCO.MetaData md = new JCO.MetaData(name);
    for (String p : params) {
      String[] s = p.split(" ");
      // The first word's place in IETX picks the kind: I 1, E 2, T 4, X 8. In "T ROWS LINE10" the
      // third word names a known structure, so ROWS becomes a table (type 99) of 10-byte rows; no
      // structure is named 40, so "E ECHO 40" gives a CHAR of 40; "X BAD" has no third word and
      // gets length 0.
      int kind = new int[] {1, 2, 4, 8}["IETX".indexOf(s[0])];
      Integer st = s.length < 3 ? null : lengths.get(s[2]);   // the length of a structure, else of a CHAR
      if (st != null)
        md.addInfo(s[1], kind == 4 ? 99 : 17, st, 0, 0, null, null, kind, s[2], null);
      else
        md.addInfo(s[1], 0, s.length < 3 ? 0 : Integer.parseInt(s[2]), 0, 0, null, null, kind, null, null);
    }
    rep.addFunctionInterfaceToCache(md);
  }

  /** Adds a structure of CHAR fields "NAME len ...". */
  static void struct(String name, String fields) {
    JCO.MetaData md = new JCO.MetaData(name);
    String[] f = fields.split(" ");
    // Offsets run on from field to field; the 19 RFCSI fields add up to 200 bytes, which becomes
    // both its row length and its entry in lengths.
    int off = 0;
    for (int i = 0; i < f.length; i += 2) {
      md.addInfo(f[i], 0, Integer.parseInt(f[i + 1]), off);
      off += Integer.parseInt(f[i + 1]);
    }
    md.setTabLength(off);
    lengths.put(name, off);
    rep.addStructureDefinitionToCache(md);
  }

  /** Echoes TEXT into ECHO and a row of ROWS; some texts choose other paths, see below. */
  static class Srv extends JCO.Server {
    /**
     * Raised only by the session text, so the replies show whether later calls stay on this same
     * server.
     */
    int calls;

    Srv(Properties p) {
      super(p, rep);
    }

    protected JCO.Function getFunction(String name) {
      // Returning null for Z_NOSUCH makes the library reply that it cannot find the function,
      // though the repository defines it.
      return name.equals("Z_NOSUCH") ? null : super.getFunction(name);
    }

    protected void handleRequest(JCO.Function f) {
      String text = f.getImportParameterList().getString("TEXT");
      log.add(f.getName() + " " + text);
      IMiddleware.IServer mw = getMiddlewareImplementation();
      // The special texts are tested in turn; a text matching none of them is echoed unchanged.
      if (text.equals("fail"))
        throw new RuntimeException("failed");
      if (text.equals("BAD"))   // names an exception of Z_CALL
        throw new RuntimeException("BAD");
      // Thrown as an ABAP exception with key BAD, message class ZCL, number 042 and one parameter,
      // which the client test reads back field by field.
      if (text.equals("abap"))
        throw new JCO.AbapException("BAD", "ZCL", 'E', "042", new String[] {"p1"});
      if (text.equals("back")) {   // calls the caller's RFC_SYSTEM_INFO
        JCO.Function b = getFunction("RFC_SYSTEM_INFO");
        // Calls RFC_SYSTEM_INFO back over the same conversation through the middleware; the caller
        // is this test's client, which answers with RFCSYSID <extern>.
        mw.execute(this, b.getName(), null, null, b.getExportParameterList(), null);
        text = b.getExportParameterList().getStructure("RFCSI_EXPORT").getString("RFCSYSID");
      }
      if (text.equals("handle"))
        text = String.valueOf(getConnectionHandle());
      if (text.equals("session")) {
        if (!String.valueOf(mw.getSessionId(this)).startsWith("S"))   // the client's session, named anew
          mw.setSessionId(this, "S" + servers.indexOf(this));
        // The reply is session ID, this server's index in servers and its call count, such as
        // S1/1/3, which the session test matches against S(\d)/\1/\d+.
        text = mw.getSessionId(this) + "/" + servers.indexOf(this) + "/" + ++calls;
      }
      // Z_TRFC declares only TEXT, so its export list is null here and nothing is echoed.
      if (f.getExportParameterList() != null) {
        f.getExportParameterList().setValue(text, "ECHO");
        f.getTableParameterList().getTable("ROWS").appendRow();
        f.getTableParameterList().getTable("ROWS").setValue(text, "LINE");
      }
    }

    /**
     * Throwing for lock makes the client call fail with Cannot lock transaction; returning false
     * for skip means the function is not run and only the confirm follows, as the transaction
     * cases expect.
     */
    protected boolean onCheckTID(String tid) {
      log.add("check");
      if ("lock".equals(tidMode.get(tid)))
        throw new RuntimeException("locked");
      return !"skip".equals(tidMode.get(tid));
    }

    /**
     * A throw here is followed by onRollback and reaches the client as Commit fault: disk full.
     */
    protected void onCommit(String tid) {
      log.add("commit");
      if ("commit".equals(tidMode.get(tid)))
        throw new RuntimeException("disk full");
    }

    protected void onRollback(String tid) {
      log.add("rollback");
    }

    /**
     * Logs the TID's mode, so the normal case logs confirm followed by the empty mode, the
     * trailing blank in the expected log.
     */
    protected void onConfirmTID(String tid) {
      log.add("confirm " + tidMode.get(tid));
    }
  }

  static Properties serverProps(String progid, String gwserv) {
    Properties p = new Properties();
    p.setProperty("jco.server.progid", progid);
    p.setProperty("jco.server.gwhost", "127.0.0.1");
    p.setProperty("jco.server.gwserv", gwserv);
    return p;
  }

  @BeforeAll
  static void start() throws Exception {
    // Tries sapgw40 upward until Gateway.start stops throwing IOException, rethrowing once sapgw99
    // also fails.
    for (int n = 40; gw == null; n++) {
      try {
        gw = Gateway.start("sapgw" + n, null);
        nr = String.valueOf(n);
      } catch (IOException e) {
        if (n == 99) throw e;
      }
    }
    struct("LINE10", "LINE 10");
    struct("DOCLINE", "LINE 80");
    struct("RFCSI", "RFCPROTO 3 RFCCHARTYP 4 RFCINTTYP 3 RFCFLOTYP 3 RFCDEST 32 RFCHOST 8 RFCSYSID 8 RFCDATABS 8"
        + " RFCDBHOST 32 RFCDBSYS 10 RFCSAPRL 4 RFCMACH 5 RFCOPSYS 10 RFCTZONE 6 RFCDAYST 1 RFCIPADDR 15"
        + " RFCKERNRL 4 RFCHOST2 32 RFCSI_RESV 12");
    fn("Z_CALL", "I TEXT 20", "E ECHO 40", "T ROWS LINE10", "X BAD");
    fn("Z_NOSUCH", "I TEXT 20");
    fn("Z_TRFC", "I TEXT 20");
    fn("RFC_SYSTEM_INFO", "E RFCSI_EXPORT RFCSI");
    fn("RFC_DOCU", "T DOCU DOCLINE");
    fn("RFC_SET_REG_SERVER_PROPERTY", "I EXCLUSIV 1");
    // Both servers register under the same program ID; the session replies carry which of them
    // answered.
    for (int i = 0; i < 2; i++) {
      Srv s = new Srv(serverProps("SJT", "sapgw" + nr));
      servers.add(s);
      s.start();
    }
  }

  @AfterAll
  static void stop() throws Exception {
    // The thread is fetched before stop, since a stopped server reports no thread, and joined for
    // up to 5 s so the gateway stops after the servers.
    for (Srv s : servers) {
      Thread t = s.getThread();
      s.stop();
      t.join(5000);
    }
    gw.stop();
  }

  static JCO.Client client() throws InterruptedException {
    Properties p = new Properties();
    // Type E clients reach the servers through the gateway, naming program ID SJT as tpname.
    String[] kv = {"type", "E", "gwhost", "127.0.0.1", "gwserv", "sapgw" + nr, "tpname", "SJT"};
    for (int i = 0; i < kv.length; i += 2) p.setProperty("jco.client." + kv[i], kv[i + 1]);
    JCO.Client c = JCO.createClient(p);
    reconnect(c);
    return c;
  }

  /** A registration its server aborts ends at the gateway a moment later; a logon relayed to it meanwhile fails. */
  static void reconnect(JCO.Client c) throws InterruptedException {
    // Up to 41 tries 50 ms apart, about 2 s; the sleep runs only after a failed try, and the 41st
    // failure is rethrown.
    for (int i = 0; ; i++, Thread.sleep(50))
      try {
        c.connect();
        return;
      } catch (JCO.Exception e) {
        if (i == 40) throw e;
      }
  }

  static JCO.Function call(JCO.Client c, String name, String text) {
    JCO.Function f = new JCO.Function(rep.getFunctionTemplate(name));
    // RFC_SET_REG_SERVER_PROPERTY takes its argument in EXCLUSIV; every other function used here
    // takes TEXT.
    if (text != null) f.getImportParameterList().setValue(text, name.startsWith("RFC") ? "EXCLUSIV" : "TEXT");
    c.execute(f);
    return f;
  }

  static String echo(JCO.Client c, String text) {
    JCO.Function f = call(c, "Z_CALL", text);
    // Every Z_CALL that returns normally must also have appended exactly one ROWS line.
    assertEquals(1, f.getTableParameterList().getTable("ROWS").getNumRows());
    return f.getExportParameterList().getString("ECHO");
  }

  @Test
  void callsAreDispatchedAndFailuresReachTheCaller() throws Exception {
    JCO.Client c = client();
    try {
      assertEquals("hello", echo(c, "hello"));
      JCO.AbapException ae = assertThrows(JCO.AbapException.class, () -> call(c, "Z_CALL", "abap"));
      assertEquals("BAD", ae.getKey());
      assertEquals("ZCL 042 p1", ae.getMessageClass() + " " + ae.getMessageNumber() + " " + ae.getMessageParameters()[0]);
      assertEquals("BAD", assertThrows(JCO.AbapException.class, () -> call(c, "Z_CALL", "BAD")).getKey(),
          "a failure whose message names an exception of the function raises it");
      assertEquals("again", echo(c, "again"), "a raised exception keeps the connection");

      // A missing server function and an abort both end the conversation, so the client reconnects
      // before its next call; the ABAP exceptions above did not need that.
      JCO.Exception nf = assertThrows(JCO.Exception.class, () -> call(c, "Z_NOSUCH", "x"));
      assertTrue(nf.getMessage().contains("could not find server function 'Z_NOSUCH'"), nf.toString());
      reconnect(c);
      // A plain RuntimeException reaches the client with its own message, failed.
      JCO.Exception ab = assertThrows(JCO.Exception.class, () -> call(c, "Z_CALL", "fail"));
      assertEquals("failed", ab.getMessage(), ab.toString());
      reconnect(c);
      assertEquals("after", echo(c, "after"), "the server serves on after an abort");
    } finally {
      c.disconnect();
    }
  }

  @Test
  void transactionalUnitsAreCheckedCommittedRolledBackAndConfirmed() throws Exception {
    JCO.Client c = client();
    try {
      // Each case is the TEXT, the TID mode, the expected log and the expected exception message,
      // which is empty when execute and confirmTID succeed.
      String[][] cases = {
        {"ok", "", "check, Z_TRFC ok, commit, confirm ", ""},
        {"skip", "skip", "check, confirm skip", ""},
        {"fail", "", "check, Z_TRFC fail, rollback", "failed"},
        {"ok", "commit", "check, Z_TRFC ok, commit, rollback", "Commit fault: disk full"},
        {"ok", "lock", "check", "COMMUNICATION_FAILURE Cannot lock transaction"},
      };
      for (String[] k : cases) {
        log.clear();
        String tid = c.createTID();
        tidMode.put(tid, k[1]);
        JCO.Function f = new JCO.Function(rep.getFunctionTemplate("Z_TRFC"));
        f.getImportParameterList().setValue(k[0], "TEXT");
        String outcome = "";
        try {
          c.execute(f, tid);
          c.confirmTID(tid);
        } catch (JCO.Exception e) {
          outcome = e.getMessage();
          // A failed unit leaves the connection closed, so the next case needs it reopened.
          reconnect(c);
        }
        // Waits up to 1 s until the log holds one entry more than the expected text has commas,
        // since the callbacks run on a server thread and can lag behind the client.
        for (int i = 0; i < 50 && log.size() < k[2].split(",").length; i++) Thread.sleep(20);
        assertEquals("[" + k[2] + "]", log.toString(), k[0] + " " + k[1]);
        assertEquals(k[3], outcome);
      }
      // a queued unit takes the same steps
      log.clear();
      String tid = c.createTID();
      tidMode.put(tid, "");
      JCO.Function f = new JCO.Function(rep.getFunctionTemplate("Z_TRFC"));
      f.getImportParameterList().setValue("queued", "TEXT");
      // The unit goes out queued under QUEUE1 and must take the same four steps.
      c.execute(f, tid, "QUEUE1");
      c.confirmTID(tid);
      for (int i = 0; i < 50 && log.size() < 4; i++) Thread.sleep(20);
      assertEquals("[check, Z_TRFC queued, commit, confirm ]", log.toString());
    } finally {
      c.disconnect();
    }
  }

  @Test
  void systemFunctionsAreAnsweredWithoutTheApplication() throws Exception {
    JCO.Client c = client();
    try {
      log.clear();
      // ping, RFC_SYSTEM_INFO and RFC_DOCU are answered by the library: the final log check shows
      // only the two Z_CALL requests reached handleRequest.
      c.ping();
      JCO.Structure s = call(c, "RFC_SYSTEM_INFO", null).getExportParameterList().getStructure("RFCSI_EXPORT");
      assertEquals("011 <extern>", s.getString("RFCPROTO") + " " + s.getString("RFCSYSID"));
      JCO.Table docu = call(c, "RFC_DOCU", null).getTableParameterList().getTable("DOCU");
      StringBuilder text = new StringBuilder("|");
      // Rows are joined with | between them, so each search string requires whole consecutive
      // lines: RFC_PING, an empty line, then Connection Test.
      for (int i = 0; i < docu.getNumRows(); i++, text.append('|')) {
        docu.setRow(i);
        text.append(docu.getString("LINE"));
      }
      assertTrue(text.indexOf("|RFC_PING|| Connection Test.|") >= 0 && text.indexOf("|RFC_SET_REG_SERVER_PROPERTY|") >= 0, text.toString());

      // 'E' ends the conversation and closes its registration; the group registers anew
      long h = Long.parseLong(echo(c, "handle"));
      // EXCLUSIV = E ends the conversation: the next call on c fails with group 102, and the
      // handle read just before is polled for up to 1 s until RfcIoControl.ab_rfccntl returns null
      // for it.
      call(c, "RFC_SET_REG_SERVER_PROPERTY", "E");
      assertEquals(102, assertThrows(JCO.Exception.class, () -> echo(c, "x")).getGroup());
      for (int i = 0; i < 50 && RfcIoControl.ab_rfccntl(h) != null; i++) Thread.sleep(20);
      assertNull(RfcIoControl.ab_rfccntl(h));
      // A new client is served, so the server group registered again after losing that
      // registration.
      JCO.Client d = client();
      assertEquals("y", echo(d, "y"));
      d.disconnect();
      assertEquals("[Z_CALL handle, Z_CALL y]", log.toString(), "the application sees no system function");
    } finally {
      c.disconnect();
    }
  }

  @Test
  void serverCallsBackIntoItsCallerAndKeepsSessions() throws Exception {
    JCO.Client c = client(), d = null;
    try {
      // back makes the server call RFC_SYSTEM_INFO on this client, which answers with RFCSYSID
      // <extern>.
      assertEquals("<extern>", echo(c, "back"), "RFC_SYSTEM_INFO of the calling client");
      String first = echo(c, "session");
      // The \1 ties the session number to the index of the answering server, both set in
      // handleRequest.
      assertTrue(first.matches("S(\\d)/\\1/\\d+"), first);
      // prefix is everything up to the last slash, so the next three calls may differ only in a
      // count that rises by one each time.
      String prefix = first.substring(0, first.lastIndexOf('/') + 1);
      int n = Integer.parseInt(first.substring(prefix.length()));
      for (int i = 1; i < 4; i++)
        assertEquals(prefix + (n + i), echo(c, "session"), "the session stays on its listener");
      c.disconnect();
      d = client();
      assertEquals("next", echo(d, "next"), "a closed session frees its listener");
    } finally {
      c.disconnect();
      if (d != null) d.disconnect();
    }
  }

  @Test
  void failedRegistrationsBackOffOrStopTheServer() throws Exception {
    List<String> seen = Collections.synchronizedList(new ArrayList<>());
    // Keeps only messages for SJTBAD servers, so the other servers' failures never land in seen.
    JCO.addServerExceptionListener((server, ex) -> {
      if (String.valueOf(server.getProgID()).startsWith("SJTBAD")) seen.add(ex.getMessage());
    });
    Srv bad = new Srv(serverProps("SJTBAD1", "sapgwXY"));   // group 101
    bad.start();
    // Bad settings stop the server inside start: no thread is left, and its state reads 1.
    assertNull(bad.getThread());
    assertEquals(1, bad.getState());
    assertTrue(seen.get(0).contains("erroneous server settings. Server will be stopped."), seen.toString());

    seen.clear();
    // A free port with no gateway behind it makes every registration fail; the messages must show
    // the wait before the next try doubling, 1, 2, then 4 s, and the test waits up to 10 s for
    // three.
    Srv down = new Srv(serverProps("SJTBAD2", String.valueOf(freePort())));
    down.start();
    Thread t = down.getThread();
    for (int i = 0; i < 100 && seen.size() < 3; i++) Thread.sleep(100);
    down.stop();
    t.join(5000);
    assertNull(down.getThread(), "a stopped server's thread ends");
    for (int i = 0; i < 3; i++)
      assertTrue(seen.get(i).contains("Will try next startup in " + (1 << i) + " seconds."), seen.toString());

    // a start that fails leaves no thread, so a start after the mend registers
    String port = String.valueOf(freePort());
    Srv again = new Srv(serverProps("SJTAGAIN", port));
    // A max_startup_delay that is not a number makes start throw group 122 and leaves no thread,
    // so the later start with 60 begins afresh.
    again.setProperty("jco.server.max_startup_delay", "abc");
    assertEquals(122, assertThrows(JCO.Exception.class, again::start).getGroup());
    assertNull(again.getThread());
    again.setProperty("jco.server.max_startup_delay", "60");
    // A Gateway on the chosen port now lets registration succeed; state bit 8 is polled for up to
    // 5 s.
    Gateway up = Gateway.start(port, null);
    try {
      again.start();
      for (int i = 0; i < 50 && (again.getState() & 8) == 0; i++) Thread.sleep(100);
      assertEquals(8, again.getState() & 8, "registered");
    } finally {
      again.stop();
      up.stop();
    }
  }

  /**
   * Binding port 0 lets the system choose a free port; the socket is closed and only the number
   * returned.
   */
  static int freePort() throws IOException {
    try (ServerSocket ss = new ServerSocket(0)) {
      return ss.getLocalPort();
    }
  }

  /**
   * Do-nothing managers for both roles, used to register and remove single instances.
   */
  static class Passports implements ClientPassportManager, ServerPassportManager {
    public DsrIPassport callStarted(int id, String f, String n) { return null; }
    public void callFinished(int id, long d, long s) { }
    public void requestStarted(int id, DsrIPassport p, String n) { }
    public void requestFinished(int id, long d, long s) { }
  }

  @Test
  void passportManagersAreInstalledOnceAndSwitchDsr() {
    Passports a = new Passports(), b = new Passports();
    WebASContext.registerClientPassportManager(a);
    try {
      // Registering the client manager sets jco.webas.jdsr to 1 and makes Dsr.createMonitor return
      // a monitor.
      assertEquals("1", JCO.getProperties().getProperty("jco.webas.jdsr"));
      assertNotNull(Dsr.createMonitor());
      // A second client manager is refused with group 106, and removing a manager that is not
      // registered throws.
      assertEquals(106, assertThrows(JCO.Exception.class, () -> WebASContext.registerClientPassportManager(b)).getGroup());
      assertThrows(JCO.Exception.class, () -> WebASContext.removeClientPassportManager(b));
      assertSame(a, WebASContext.getClientPassportManager());
      WebASContext.registerServerPassportManager(b);
      assertThrows(JCO.Exception.class, () -> WebASContext.removeServerPassportManager(a));
      WebASContext.removeServerPassportManager(b);
      assertNotNull(Dsr.createMonitor(), "DSR stays on while the client manager is registered");
    } finally {
      WebASContext.removeClientPassportManager(a);
      JCO.setMiddlewareProperty("jco.middleware.monitoring", "0");   // DSR switched it on
    }
    // After removal jdsr reads 0 and no monitor is created.
    assertNull(WebASContext.getClientPassportManager());
    assertEquals("0", JCO.getProperties().getProperty("jco.webas.jdsr"));
    assertNull(Dsr.createMonitor());
  }

  @Test
  void passportsGoFromClientToServerAndCallsWriteDsrRecords() throws Exception {
    List<String> client = new Vector<>(), server = new Vector<>(), records = new Vector<>();
    Passports m = new Passports() {
      public DsrIPassport callStarted(int id, String f, String n) {
        client.add("start " + f);
        // The first call gets no passport, so the server's first request sees null; later calls
        // send a passport made from the net bytes APP\0T1, which the server reads as component APP
        // and transaction T1.
        if (client.size() == 1) return null;
        DsrIPassport p = DsrFactory.makeDsrPassport();
        p.setByNetPassport("APP\0T1".getBytes());
        return p;
      }
      // s is 0 for the two echoes and 1 for the call ending in an ABAP exception, as the expected
      // lists show.
      public void callFinished(int id, long d, long s) { client.add("end " + s); }
      public void requestStarted(int id, DsrIPassport p, String n) {
        server.add(n + " " + (p == null ? null : p.getCompName() + "/" + p.getTransId()));
      }
      public void requestFinished(int id, long d, long s) { server.add("end " + s); }
    };
    // DSR records are logged through java.util.logging under com.sap.jdsr.writer, so a handler on
    // that logger collects their messages.
    Logger dsrLog = Logger.getLogger("com.sap.jdsr.writer");
    Handler h = new Handler() {
      public void publish(LogRecord r) { records.add(r.getMessage()); }
      public void flush() { }
      public void close() { }
    };
    dsrLog.addHandler(h);
    JCO.Client c = client();
    WebASContext.registerClientPassportManager(m);   // switches DSR on
    WebASContext.registerServerPassportManager(m);
    try {
      assertEquals("plain", echo(c, "plain"));
      assertEquals("hi", echo(c, "hi"));
      assertThrows(JCO.AbapException.class, () -> call(c, "Z_CALL", "abap"));
      // Waits up to 1 s for six server entries and four records, which can arrive after the calls
      // have returned.
      for (int i = 0; i < 50 && (server.size() < 6 || records.size() < 4); i++) Thread.sleep(20);
      assertEquals("[start Z_CALL, end 0, start Z_CALL, end 0, start Z_CALL, end 1]", client.toString());
      assertEquals("[Z_CALL null, end 0, Z_CALL APP/T1, end 0, Z_CALL APP/T1, end 1]", server.toString());
      assertEquals(4, records.size(), "a record for each side of the calls with a passport: " + records);
      // Each action's records must name passport APP/T1, transaction T1, Z_CALL and byte counts;
      // the pattern checks their shape, not the numbers.
      for (String action : new String[] {"JCO.Client.execute", "JCO.Server.dispatchRequest"})
        assertEquals(2, records.stream().filter(r -> r.matches("\\S.* passport APP/T1 action " + action
            + " \\(\\d\\) start \\d+ resp \\d+ ms .* trans T1: Calling rfc module Z_CALL \\[bytes received \\d+, bytes sent \\d+\\]")).count(),
            action + ": " + records);
    } finally {
      dsrLog.removeHandler(h);
      WebASContext.removeServerPassportManager(m);
      WebASContext.removeClientPassportManager(m);
      JCO.setMiddlewareProperty("jco.middleware.monitoring", "0");
      c.disconnect();
    }
  }

  @Test
  void throughputCountsTheCallsOfAClient() throws Exception {
    JCO.Client c = client();
    // The Throughput attached to c counts its calls: two echoes give num_calls 2, with positive
    // byte counts and a total time no smaller than the middleware time.
    JCO.Throughput t = new JCO.Throughput();
    c.setThroughput(t);
    try {
      echo(c, "one");
      echo(c, "two");
      assertEquals(2, t.num_calls);
      assertTrue(t.num_sent_bytes > 0 && t.num_received_bytes > 0 && t.time_total >= t.time_middleware, t.num_sent_bytes + " " + t.num_received_bytes);
    } finally {
      c.disconnect();
    }
  }

  @TempDir Path dir;

  String run(String main, String... args) throws Exception {
    // The child JVM gets this JVM's java, class path and library path and runs main in the temp
    // dir, with stdout and stderr merged into the file out.
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"), main));
    cmd.addAll(List.of(args));
    Path out = dir.resolve("out");
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
    // Polls for up to 30 s until the output shows Exception in server or the process ends, then
    // destroys it in either case before reading the file.
    for (int i = 0; i < 300 && !Files.readString(out).contains("Exception in server") && p.isAlive(); i++)
      Thread.sleep(100);
    p.destroy();
    p.waitFor();
    return Files.readString(out);
  }

  @Test
  void serverProgramsPrintUsageAndTheirListenersReport() throws Exception {
    String usage = "Syntax for start and run in registered mode or via fastrfc:";
    // Without arguments JRfcServ prints its usage; JTRfcServ given -t and no number reports a
    // NumberFormatException and then the usage.
    assertTrue(run("com.sap.mw.jco.support.JRfcServ").contains(usage));
    String out = run("com.sap.mw.jco.support.JTRfcServ", "-t");
    assertTrue(out.contains("java.lang.NumberFormatException occured:") && out.contains(usage), out);
    // the repository logon goes to this test's servers (RFC_PING); the registration fails
    Srv backend = new Srv(serverProps("sapdp" + nr, "sapgw" + nr));
    backend.start();
    try {
      // The output must show the registration at the free port passed with -x failing with group
      // 129, key JCO_ERROR_SERVER_STARTUP, and the server reporting its state change with handle
      // 0.
      out = run("com.sap.mw.jco.support.JRfcServ", "-C000", "-UU", "-PP", "-H127.0.0.1", "-N" + nr, "-aSJTPROG",
          "-g127.0.0.1", "-x" + freePort());
    } finally {
      backend.stop();
    }
    assertTrue(out.contains("Exception in server SJTPROG [handle: ") && out.contains("JCO.Exception occured:")
        && out.contains("Group:129") && out.contains("Key:JCO_ERROR_SERVER_STARTUP"), out);
    assertTrue(out.contains("JCO.Server-SJTPROG[handle: 0] changed state from "), out);
  }
}
