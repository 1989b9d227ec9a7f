/*
 * Runs JCO client jobs end to end against a gateway with message server started in this JVM and a
 * backend in a separate JVM that registers at that gateway. standIns picks the first free sapgwNN
 * from 70 on, starts the backend with the same number and waits for it, so every test relies on
 * the shared static gw, nn and backend. Tests build logon properties through props and check
 * parameter validation, direct, balanced, ticket and external logons, attributes and reset, queued
 * calls, language fallback of pools, logging and middleware settings. stopStandIns ends the
 * backend and the gateway after all tests.
 */
package com.sap.mw.jco;

import static org.junit.jupiter.api.Assertions.*;

import backend.stubs.Gateway;
import com.sap.mw.jco.util.ConnectionInfo;
import com.sap.mw.jco.webas.WebASTrace;
import com.sap.mw.jco.webas.WebDynproExtension;
import com.sap.mw.rfc.engine.RfcIoControl;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Client jobs of JCO over the Java RFC middleware, against the gateway and message-server
 * stand-in (in this JVM) and the backend stand-in (a JVM of its own).
 */
@Timeout(120)
class ClientJobsTest {
  /**
   * One directory for the whole class; the backend runs in it and writes backend.out there.
   */
  @TempDir static Path dir;
  static Gateway gw;
  /**
   * Two-digit instance number of the gateway, e.g. "70" for sapgw70; clients use it as sysnr and
   * inside gwserv.
   */
  static String nn;
  static Process backend;

  @BeforeAll
  static void standIns() throws Exception {
    // Tries sapgw70 upward until a start succeeds; an IOException moves on to the next number, and
    // the one at 99 is rethrown. nn is set only after a successful start.
    for (int n = 70; gw == null; n++) {
      try {
        gw = Gateway.start(String.format("sapgw%02d", n), "0");
        nn = String.format("%02d", n);
      } catch (IOException e) {
        if (n == 99) throw e;
      }
    }
    // Starts the backend with this JVM's java binary, class path and library path, passing host,
    // gateway service and instance number; stdout and stderr both go to backend.out.
    backend = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
        System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
        "backend.stubs.Backend", "127.0.0.1", "sapgw" + nn, nn).directory(dir.toFile()).redirectErrorStream(true)
        .redirectOutput(dir.resolve("backend.out").toFile()).start();
    // Polls up to 300 × 100 ms = 30 s until "Backend listening" shows up 8 times: split yields one
    // piece more than occurrences when text follows the last one, so length 9 means 8. If it never
    // does, the tests start anyway.
    for (int i = 0; i < 300 && backendOut().split("Backend listening").length < 9; i++) Thread.sleep(100);
  }

  @AfterAll
  static void stopStandIns() {
    // backend stays null if the process could not be started.
    if (backend != null) backend.destroy();
    gw.stop();
  }

  /**
   * Reads the whole file on each call; callers poll it while waiting for backend output.
   */
  static String backendOut() throws IOException {
    return new String(Files.readAllBytes(dir.resolve("backend.out")));
  }

  /**
   * Base logon is client 100, user me, password pw, language EN; kv then holds key/value pairs put
   * under the jco.client. prefix, and a null value removes the key, so props("passwd", null) drops
   * the password.
   */
  static Properties props(String... kv) {
    Properties p = new Properties();
    p.setProperty("jco.client.client", "100");
    p.setProperty("jco.client.user", "me");
    p.setProperty("jco.client.passwd", "pw");
    p.setProperty("jco.client.lang", "EN");
    for (int i = 0; i < kv.length; i += 2)
      if (kv[i + 1] == null) p.remove("jco.client." + kv[i]); else p.setProperty("jco.client." + kv[i], kv[i + 1]);
    return p;
  }

  /**
   * Calls STFC_CONNECTION with REQUTEXT and returns "ECHOTEXT|RESPTEXT"; the template is looked up
   * through a new repository named R on the same client.
   */
  static String echo(JCO.Client c, String text) {
    JCO.Function f = new JCO.Function(JCO.createRepository("R", c).getFunctionTemplate("STFC_CONNECTION"));
    f.getImportParameterList().setValue(text, "REQUTEXT");
    c.execute(f);
    return f.getExportParameterList().getString("ECHOTEXT") + "|" + f.getExportParameterList().getString("RESPTEXT");
  }

  /**
   * Returns the JCO.Exception that r throws and fails the test if r throws none or an exception of
   * another type.
   */
  static JCO.Exception fails(Runnable r) {
    return assertThrows(JCO.Exception.class, r::run);
  }

  @Test
  void parametersAreCheckedAndPreparedBeforeConnecting() {
    // Each row is a part of the expected message, then key/value pairs added to or replacing the
    // base ashost=h, sysnr=00.
    String[][] bad = {{"'2' is not supported", "type", "2"}, {"'Q' is invalid", "type", "Q"},
        {"('mshost') is missing", "r3name", "S"}, {"('r3name') is missing", "type", "B", "mshost", "h"},
        {"('tphost') is missing", "type", "E", "tpname", "p", "gwhost", "h"}, {"('tpname') is missing", "type", "E", "tphost", "h"},
        {"('gwserv') needs", "gwserv", "sapgw0x"}, {"('client') needs", "client", "1000"}, {"('passwd') is missing", "passwd", null},
        {"neither user nor", "user", null, "passwd", null}, {"('snc_qop') value '0'", "snc_mode", "1", "snc_qop", "0"},
        {"('snc_partnername') is missing", "snc_mode", "1"}, {"('pcs') value '3'", "pcs", "3"}, {"('codepage') needs", "codepage", "41"}};
    for (String[] b : bad) {
      // Slots 0 to 3 hold ashost h sysnr 00 and the row's pairs follow from slot 4; the length
      // b.length + 3 is 4 + (b.length - 1). For {"'2' is not supported", "type", "2"} this gives
      // ashost h sysnr 00 type 2.
      String[] kv = Arrays.copyOf(new String[] {"ashost", "h", "sysnr", "00"}, b.length + 3);
      System.arraycopy(b, 1, kv, 4, b.length - 1);
      JCO.Exception ex = fails(() -> JCO.createClient(props(kv)).connect());
      // Every row must fail with group 101, the value of Trc.RFC_ERROR_PROGRAM.
      assertTrue(ex.getGroup() == 101 && ex.getMessage().contains(b[0]), b[0] + " <> " + ex);
    }
    // short and upper-case keys count as well, and the caller's properties stay as they were
    Properties s = new Properties();
    // A key without prefix and in upper case counts as ashost, so only sysnr is reported missing.
    s.setProperty("ASHOST", "h");
    assertTrue(fails(() -> JCO.createClient(s).connect()).getMessage().contains("('sysnr') is missing"));
    // A three-digit sysnr is refused, and the message quotes the value given.
    s.setProperty("sysnr", "123");
    assertTrue(fails(() -> JCO.createClient(s).connect()).getMessage().contains("instead of '123'"));
    // s still holds exactly its two keys, so nothing was written into it.
    assertEquals(2, s.size());
    // accepted sets: the prepared parameters tell what the logon will use
    JCO.Client c = JCO.createClient(null);
    // The ashost is a router string, and the password has trailing blanks.
    Properties p = props("ashost", "/H/rt/H/app", "sysnr", "7", "client", "5", "passwd", "pw  ");
    // initialize writes the derived values back into p and builds c.conn_params.
    c.mw.initialize(c, p);
    assertEquals("A app /H/rt", p.getProperty("jco.client.type") + " " + p.getProperty("jco.client.ashost") + " " + p.getProperty("jco.client.saprouter"));
    // The connection string pads client to 005 and sysnr to 07, upper-cases the user, masks the
    // password and keeps only the last hop of the router string as ASHOST.
    assertTrue(c.conn_params.startsWith("TYPE=A DEST=<Java Rfc client> CLIENT=005 USER=\"ME\" PASSWD=********** LANG=EN ASHOST=app SYSNR=07"),
        c.conn_params);
    // A message-server logon with SNC and neither user nor password; the check below expects type
    // B, snc_qop 8 and snc_lib SECUDE.dll to be filled in.
    p = props("r3name", "BCK", "mshost", "m", "user", null, "passwd", null, "snc_mode", "1", "snc_myname", "p:me");
    c.mw.initialize(c, p);
    assertEquals("B 8 SECUDE.dll", p.getProperty("jco.client.type") + " " + p.getProperty("jco.client.snc_qop") + " " + p.getProperty("jco.client.snc_lib"));
  }

  /**
   * Entry for handle h in the middleware's connection list, or null once the handle is no longer
   * listed.
   */
  static ConnectionInfo info(long h) {
    return Arrays.stream(MiddlewareJRfc.getConnectionsInfo()).filter(ci -> ci.handle == h).findAny().orElse(null);
  }

  @Test
  void clientsReachTheServerDirectlyOrThroughTheMessageServer() {
    // a logs on directly and asks for an SSO ticket, b goes through the message-server port of the
    // gateway, and t logs on with user $MYSAPSSO2$ and a ticket in place of a password.
    JCO.Client a = JCO.createClient(props("ashost", "127.0.0.1", "sysnr", nn, "getsso2", "1"));
    JCO.Client b = JCO.createClient(props("r3name", "BCK", "mshost", "127.0.0.1", "msserv", "" + gw.getMsPort()));
    JCO.Client t = JCO.createClient(props("ashost", "127.0.0.1", "sysnr", nn, "user", "$MYSAPSSO2$", "passwd", "TICKET"));
    try {
      a.connect();
      // asking for a ticket reads the attributes at logon; this backend issues none
      assertNull(a.attributes.sso_ticket);
      // The backend echoes the text and reports client/user/language in RESPTEXT; the user arrives
      // upper-cased as ME.
      assertTrue(echo(a, "direct").matches("direct\\|Backend stand-in .*Logon Data: 100/ME/E"));
      t.connect();
      // With a ticket the connection string shows it only as <used>, and the backend reports an
      // empty user.
      assertTrue(t.conn_params.contains(" MYSAPSSO2=\"<used>\"") && echo(t, "sso").endsWith("Logon Data: 100//E"), t.conn_params);
      b.connect();
      assertTrue(echo(b, "balanced").startsWith("balanced|"));
      JCO.Attributes at = b.getAttributesInternal();
      // Attributes of the balanced logon: system id BCK, the partner as host/instance number, and
      // client, user and languages from the logon.
      assertEquals("BCK 127.0.0.1/" + nn + " 100/ME/E/EN/C", at.getSystemID() + " " + at.partner_host + " " + at.getClient() + "/"
          + at.getUser() + "/" + at.getLanguage() + "/" + at.ISO_language.trim() + "/" + at.rfc_role);
      long h = b.rfc_handle;
      // The direct logon has no system id and is listed as <empty>, while the balanced one lists
      // BCK.
      assertEquals("<empty>/" + nn + " BCK", info(a.rfc_handle).systemId + "/" + info(a.rfc_handle).systemNumber + " " + info(h).systemId);
      b.disconnect();
      assertNull(info(h), "a closed connection is no longer listed");
    } finally {
      // b is already disconnected here; the test relies on a second disconnect not throwing.
      a.disconnect();
      b.disconnect();
      t.disconnect();
    }
    // the message server or the registered program is missing
    JCO.Exception ex = fails(() -> JCO.createClient(props("r3name", "BCK", "mshost", "127.0.0.1", "msserv", "1")).connect());
    // msserv 1 names a port without message server; the failure is a communication error, group
    // 102.
    assertTrue(ex.getGroup() == 102 && ex.getMessage().startsWith("Connect to message server host failed"), ex.toString());
    // Type E without tphost asks the gateway for a registered program that nobody registered.
    ex = fails(() -> JCO.createClient(props("type", "E", "gwhost", "127.0.0.1", "gwserv", "sapgw" + nn, "tpname", "NOBODY")).connect());
    assertTrue(ex.getGroup() == 102 && ex.getMessage().contains("program NOBODY is not registered"), ex.toString());
  }

  /** Answers STFC_CONNECTION with the caller's passport. */
  static class PassportServer extends JCO.Server {
    PassportServer(String[] args, IRepository r) {
      super(args, r);
    }

    /**
     * Echoes REQUTEXT and returns the passport bytes as text in RESPTEXT, or "none" when the call
     * carried no passport.
     */
    protected void handleRequest(JCO.Function f) {
      f.getExportParameterList().setValue(f.getImportParameterList().getString("REQUTEXT"), "ECHOTEXT");
      f.getExportParameterList().setValue(passport_bytes == null ? "none" : new String(passport_bytes), "RESPTEXT");
    }
  }

  @Test
  void externalProgramsAreReachedRegisteredOrOnTheirHost() throws Exception {
    // Builds STFC_CONNECTION locally, so the servers need no repository connection; the code below
    // reads REQUTEXT from the import list and the other two fields from the export list.
    JCO.BasicRepository rep = new JCO.BasicRepository("P");
    JCO.MetaData md = new JCO.MetaData("STFC_CONNECTION");
    md.addInfo("REQUTEXT", 0, 64, 0, 0, null, null, 1, null, null);
    md.addInfo("ECHOTEXT", 0, 64, 0, 0, null, null, 2, null, null);
    md.addInfo("RESPTEXT", 0, 64, 64, 0, null, null, 2, null, null);
    rep.addFunctionInterfaceToCache(md);
    String[] args = {"-aCLIJOBS", "-g127.0.0.1", "-xsapgw" + nn};
    // Both servers get the same arguments, so program id CLIJOBS is served twice at the gateway.
    PassportServer s = new PassportServer(args, rep), s2 = new PassportServer(args, rep);
    s.start();
    s2.start();
    List<JCO.Client> clients = new ArrayList<JCO.Client>();
    try {
      // Waits up to 50 × 100 ms = 5 s; the loop ends early only when bit 8 is set in the state of
      // both servers.
      for (int i = 0; i < 50 && (s.state & s2.state & 8) == 0; i++) Thread.sleep(100);
      // A null tphost removes the key, and the connection string then reads TYPE=R; with a host it
      // reads TYPE=E.
      for (String tphost : new String[] {null, "127.0.0.1"}) {
        JCO.Client c = JCO.createClient(props("type", "E", "gwhost", "127.0.0.1", "gwserv", "sapgw" + nn, "tpname", "CLIJOBS",
            "tphost", tphost));
        clients.add(c);
        c.connect();
        assertEquals((tphost == null ? "R " : "E ") + "127.0.0.1/sapgw" + nn, c.conn_params.substring(5, 7) + c.getAttributesInternal().partner_host);
        JCO.Function f = new JCO.Function(rep.getFunctionTemplate("STFC_CONNECTION"));
        f.getImportParameterList().setValue("ext", "REQUTEXT");
        c.execute(f);
        // getString(1) reads RESPTEXT by its index in the export list; "none" means no passport
        // reached the server.
        assertEquals("ext/none", f.getExportParameterList().getString("ECHOTEXT") + "/" + f.getExportParameterList().getString(1));
      }
    } finally {
      for (JCO.Client c : clients) c.disconnect();
      for (PassportServer x : new PassportServer[] {s, s2}) {
        // The thread is fetched before stop, and a null thread is not joined; each join waits at
        // most 5 s.
        Thread t = x.getThread();
        x.stop();
        if (t != null) t.join(5000);
      }
    }
  }

  @Test
  void attributesAndResetFollowWhatThePartnerIs() {
    JCO.Client a = JCO.createClient(props("ashost", "127.0.0.1", "sysnr", nn));
    try {
      a.connect();
      // The backend announces code page 1100.
      assertEquals("1100", a.getAttributesInternal().partner_codepage);
      // The control block of the handle, changed below to alter what the engine holds about the
      // partner.
      RfcIoOpenCntl cntl = RfcIoControl.ab_rfccntl(a.rfc_handle);
      // an SAP system of unknown release is asked with RFC_SYSTEM_INFO: 702, no database, so external
      cntl.partner_type = "3";
      // With no release known, getAttributes has to ask the partner.
      cntl.partner_rel = cntl.kernel_rel = null;
      a.mw.getAttributes(a);
      assertEquals("702/702/E", a.attributes.getRelease() + "/" + a.attributes.kernel_rel + "/" + a.attributes.partner_type);
      // an external partner whose codepage changed gives the client the received one; an SAP system's is only traced
      a.attributes.partner_codepage = "4110";
      a.mw.getAttributes(a);
      // remove returns the code page written into the client's properties, which proves the
      // received 1100 was taken over; removing it also restores the client.
      assertEquals("1100", a.properties.remove("jco.client.codepage"));
      // Control block and attributes now both say '3', so the changed code page leaves the
      // properties alone.
      cntl.partner_type = "3";
      a.attributes.partner_type = '3';
      a.attributes.partner_codepage = "4110";
      a.mw.getAttributes(a);
      assertNull(a.properties.getProperty("jco.client.codepage"));
      // an SAP system from kernel release 463 on resets its own session and keeps the handle
      long h = a.rfc_handle;
      a.attributes.kernel_rel = "463";
      a.mw.reset(a);
      assertEquals(h, a.rfc_handle);
      assertTrue(echo(a, "kept").startsWith("kept|"));
      // an older one or another partner is logged on anew
      a.attributes.kernel_rel = "462";
      // 462 is below 463, so reset logs on anew and the handle changes.
      a.mw.reset(a);
      assertNotEquals(h, a.rfc_handle);
      h = a.rfc_handle;
      // A second reset also yields a new handle.
      a.mw.reset(a);
      assertNotEquals(h, a.rfc_handle);
      assertTrue(echo(a, "renewed").startsWith("renewed|"));
      // a pending close is completed; a stale handle is only dropped
      RfcIoControl.ab_rfccntl(a.rfc_handle).close_pending = true;
      a.mw.reset(a);
      // A handle of 0 means the client holds no connection.
      assertEquals(0, a.rfc_handle);
      a.connect();
      h = a.rfc_handle;
      // A handle with no control block behind it; reset only zeroes the field.
      a.rfc_handle = 987654321;
      a.mw.reset(a);
      assertEquals(0, a.rfc_handle);
      // a closed connection is not alive and is released
      a.rfc_handle = h;
      // Marking the control block closed makes isAlive false, zero the handle and free the block.
      RfcIoControl.ab_rfccntl(h).closed = true;
      assertFalse(a.isAlive());
      assertEquals(0, a.rfc_handle);
      assertNull(RfcIoControl.ab_rfccntl(h));
      a.connect();
      a.mw.abort(a, "bye");
      assertEquals(0, a.rfc_handle);
      assertFalse(a.isAlive());
      // A second abort with handle 0 does not throw, but a ping afterwards fails with group 121.
      a.mw.abort(a, "again");
      assertEquals(121, fails(() -> a.ping()).getGroup());
    } finally {
      a.disconnect();
    }
  }

  @Test
  void queuedCallsAreShippedUnderTheirTidAndCheckedBefore() throws Exception {
    JCO.Client a = JCO.createClient(props("ashost", "127.0.0.1", "sysnr", nn));
    try {
      a.connect();
      // One row in TCPICDAT; the backend logs each row as "TCPIC <tid>: <line>".
      JCO.Function f = new JCO.Function(JCO.createRepository("R", a).getFunctionTemplate("STFC_WRITE_TO_TCPIC"));
      JCO.Table t = f.getTableParameterList().getTable("TCPICDAT");
      t.appendRow();
      t.setValue("queued line", 0);
      String tid = a.createTID();
      // The call is sent under tid into queue CLIENTQ, and confirmTID follows it.
      a.execute(f, tid, "CLIENTQ");
      a.confirmTID(tid);
      // The row may reach the backend later, so its output is polled for up to 5 s.
      for (int i = 0; i < 50 && !backendOut().contains("TCPIC " + tid + ": queued line"); i++) Thread.sleep(100);
      assertTrue(backendOut().contains("TCPIC " + tid + ": queued line"), backendOut());
      // A missing TID, a queue name of 25 characters and a TID one character too long are each
      // refused with group 108, Trc.RFC_ERROR_INTERNAL, and the listed message.
      String[][] bad = {{null, "Q", "Missing TID in queued transaction processing"},
                        {tid, "Q123456789012345678901234", "Incorrect size of queue name encountered"},
                        {tid + "X", "Q", "Incorrect size of TID encountered"}};
      for (String[] b : bad) {
        JCO.Exception ex = fails(() -> a.execute(f, b[0], b[1]));
        assertEquals(108 + ": " + b[2], ex.getGroup() + ": " + ex.getMessage());
      }
    } finally {
      a.disconnect();
    }
  }

  /** Fails the logon with group 103 for languages it does not know, and records each try. */
  static class LanguagePools extends JCO.PoolManager {
    /**
     * Languages in the order getClient saw them, repeats included.
     */
    final List<String> tried = new ArrayList<String>();
    final String known;
    final int group;  // of the failures after the first

    LanguagePools(String known, int group) {
      super("LP");
      this.known = known;
      this.group = group;
    }

    /**
     * Only the first failure carries 103; the fourth case below shows a 102 after it ending the
     * tries.
     */
    public JCO.Client getClient(String name) {
      String lang = getPool(name).properties.getProperty("jco.client.lang", "");
      tried.add(lang);
      if (!lang.equals(known)) throw new JCO.Exception(tried.size() > 1 ? group : 103, "K", "no " + lang);
      return super.getClient(name);
    }
  }

  @Test
  void webDynproPoolsFallBackToOtherLanguages() {
    Properties p = props("ashost", "127.0.0.1", "sysnr", nn, "lang", "DE");
    // Without a pool manager argument the pool lands in the global client pool manager; it is
    // removed again so the cases below can reuse the name WD.
    JCO.Pool pool = WebDynproExtension.addClientPool("WD", 2, p, new String[] {"EN"});
    assertSame(JCO.getClientPoolManager().getPool("WD"), pool);
    JCO.removeClientPool("WD");
    // the pool's language, then the fallbacks in order, then "" once
    Properties q = props("ashost", "127.0.0.1", "sysnr", nn, "lang", "XX");
    // Each case lists the language that succeeds, the group of later failures, the fallbacks, the
    // expected tries and the expected message, null for success. In the second case XX, YY, "" and
    // ZZ all fail, and the message names the pool's own language XX.
    Object[][] cases = {
        {"EN", 103, new String[] {"YY", "EN"}, "[XX, YY, EN]", null},
        {"EN", 103, new String[] {"YY", "", "ZZ"}, "[XX, YY, , ZZ]", "no XX"},
        {"", 103, null, "[XX, ]", null},
        {"EN", 102, new String[] {"YY", "EN"}, "[XX, YY]", "no YY"},
    };
    for (Object[] k : cases) {
      LanguagePools pm = new LanguagePools((String) k[0], (Integer) k[1]);
      String[] fallbacks = (String[]) k[2];
      if (k[4] == null) {
        assertEquals("WD", WebDynproExtension.addClientPool(pm, "WD", 1, q, fallbacks).getName());
        // On success the pool keeps the language that worked.
        assertEquals(k[0], pm.getPool("WD").properties.getProperty("jco.client.lang"));
        pm.removeClientPool("WD");
      } else {
        assertEquals(k[4], fails(() -> WebDynproExtension.addClientPool(pm, "WD", 1, q, fallbacks)).getMessage());
        assertNull(pm.getPool("WD"), "a failed try removes the pool");
      }
      assertEquals(k[3], pm.tried.toString());
      // The tries work on copies, so q keeps XX.
      assertEquals("XX", q.getProperty("jco.client.lang"), "the caller's properties stay as they were");
    }
    // a pool without language does not try "" twice
    q.remove("jco.client.lang");
    LanguagePools pm = new LanguagePools("EN", 103);
    fails(() -> WebDynproExtension.addClientPool(pm, "WD", 1, q, new String[] {"YY"}));
    assertEquals("[, YY]", pm.tried.toString());
  }

  @Test
  void webAsTraceAndPoolMessagesReachTheJdkLoggerOfTheirLocation() {
    // The logger com.sap.mw.jco; with parent handlers off, only the handler added here receives
    // its records.
    Logger log = Logger.getLogger("com.sap.mw.jco");
    List<String> seen = new Vector<String>();
    Handler h = new Handler() {
      public void publish(LogRecord r) { seen.add(r.getLevel() + " " + r.getMessage()); }
      public void flush() { }
      public void close() { }
    };
    log.addHandler(h);
    log.setUseParentHandlers(false);
    try {
      // At FINE both the debug line and the INFO line of the pool attempt are published; at OFF
      // none is.
      for (Level level : new Level[] {Level.FINE, Level.OFF}) {
        log.setLevel(level);
        seen.clear();
        WebASTrace.debug("debug message");
        // getClient of LanguagePools throws for XX before super.getClient is reached, so these
        // properties need no host.
        fails(() -> WebDynproExtension.addClientPool(new LanguagePools("EN", 103), "WD", 1, props("lang", "XX"), null));
        if (level == Level.OFF)
          assertEquals("[]", seen.toString());
        else
          assertTrue(seen.get(0).equals("FINE debug message")
              && seen.get(1).equals("INFO [WD JCO API] WebDynproExtension.addClientPool(LP, WD) with lang 'XX' and languages vector null"), seen.toString());
      }
    } finally {
      log.removeHandler(h);
      log.setUseParentHandlers(true);
      // A null level makes the logger take its level from its parent again.
      log.setLevel(null);
    }
  }

  @Test
  void middlewareSettingsAreCheckedAndPublished() {
    MiddlewareJRfc mw = (MiddlewareJRfc) JCO.getMiddlewareImplementation();
    assertEquals("JavaRfc/1.2.2.15/SECUDE.dll", mw.getProperty("jco.middleware.name") + "/"
        + mw.getProperty("jco.middleware.version") + "/" + mw.getProperty("jco.middleware.snc_lib"));
    try {
      // Out-of-range values are clamped: wait time -5 gives 2, startup delay 30 gives 60 and -1
      // gives 3600, connect timeout 7200 gives 3600 and 0 gives 1.
      JCO.setMiddlewareProperty("jco.middleware.wait_for_request_time", "7");
      assertEquals(7, MiddlewareJRfc.wait_for_request_time);
      JCO.setMiddlewareProperty("jco.middleware.wait_for_request_time", "-5");
      assertEquals(2, MiddlewareJRfc.wait_for_request_time);
      JCO.setMiddlewareProperty("jco.middleware.max_startup_delay", "30");
      assertEquals(60, mw.getMaxStartupDelay());
      JCO.setMiddlewareProperty("jco.middleware.max_startup_delay", "-1");
      assertEquals(3600, mw.getMaxStartupDelay());
      JCO.setMiddlewareProperty("jrfc.client_connect_timeout", "7200");
      assertEquals("3600/3600", mw.getProperty("jrfc.client_connect_timeout") + "/" + RfcIoOpenCntl.getClientConnectTimeout());
      JCO.setMiddlewareProperty("jrfc.client_connect_timeout", "0");
      assertEquals(1, RfcIoOpenCntl.getClientConnectTimeout());
      // Each integer property refuses "x" with group 122 and the same message pattern.
      for (String key : new String[] {"jco.middleware.wait_for_request_time", "jco.middleware.max_startup_delay",
          "jrfc.trace", "jrfc.client_connect_timeout", "cpic.trace"}) {
        JCO.Exception ex = fails(() -> JCO.setMiddlewareProperty(key, "x"));
        assertEquals(122 + " Value of property " + key + " is not an integer.", ex.getGroup() + " " + ex.getMessage());
      }
    } finally {
      // Sets fixed values 2, 3600 and 60 whatever they were before the test.
      JCO.setMiddlewareProperty("jco.middleware.wait_for_request_time", "2");
      JCO.setMiddlewareProperty("jco.middleware.max_startup_delay", "3600");
      JCO.setMiddlewareProperty("jrfc.client_connect_timeout", "60");
    }
  }
}
