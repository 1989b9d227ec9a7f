package com.sap.mw.jco.util;

import static org.junit.jupiter.api.Assertions.*;

import backend.stubs.Gateway;
import com.sap.i18n.cpbase.LangUtil;
import com.sap.mw.jco.JCO;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Small utilities, the trace files and the monitoring hooks, as their callers use them.
 */
class UtilityJobsTest
{
  @TempDir Path dir;

  static final List<String> traces = new Vector<String>();
  static volatile boolean tracing;

  static {
    JCO.addTraceListener((level, message) -> { if (tracing) traces.add(message); });
  }

  @Test
  void limitedListSelfTestRuns()
  {
    LimitedList.main(new String[0]);
  }

  @Test
  void limitedListRingKeepsItsOrderThroughRemoveAndSetLimit()
  {
    LimitedList l = new LimitedList(4);
    for (String s : "a b c d".split(" "))
      assertNull(l.push(s));
    assertEquals("a", l.push("e"), "a full list gives up its oldest");
    assertEquals("d", l.remove(2));
    assertEquals("[c, b, e]", Arrays.toString(l.toArray()), "the first element fills the gap");
    assertEquals(1, l.lastIndexOf("b"));
    l.setLimit(3);                                   // as many as it holds: the list is full
    assertEquals("c", l.push("f"));
    assertEquals("[b, e, f]", Arrays.toString(l.toArray()));
    while (!l.isEmpty())
      l.remove(0);
    l.setLimit(1);                                   // emptied where the ring had wrapped
    assertNull(l.push("x"));
    assertEquals("x", l.get(0));
    LimitedList d = new LimitedList();
    d.setLimit(2);
    d.push("y");
    assertEquals(1, d.size());
  }

  @Test
  void objectListSearchesFromTheLastAccessAndGrows()
  {
    ObjectList l = new ObjectList(new Object[] {"x", "a", "x", "b", "x"});
    l.get(2);
    assertEquals(3, l.addAfter("x", "n"));
    l.get(3);
    assertEquals(2, l.addBefore("x", "m"), "backwards from the last access");
    assertEquals("n", l.getNext("x"));
    assertEquals("n", l.getPrevious("b"), "found after wrapping to the end");
    assertTrue(l.remove("x"));
    assertEquals("[x, a, m, x, n, b]", Arrays.toString(l.toArray()));
    assertEquals(3, l.lastIndexOf("x"));

    ObjectList g = new ObjectList(10, 4);
    for (int i = 0; i < 8; i++)
      g.add("" + i);
    g.addAll(new Object[] {"a", "b", "c", "d", "e", "f", "g"});
    assertEquals(18, g.capacity(), "whole increments");
    ObjectList z = new ObjectList(0);
    z.add("a");
    z.add(0, "b");
    z.add(1, "c");
    z.trimToSize();
    z.add(3, "d");
    assertEquals("[b, c, a, d]", Arrays.toString(z.toArray()));
  }

  @Test
  void everyTimeZoneIdIsKnownToJavaAndMapsBack()
  {
    for (Object id : TimeZoneUtil.sapToJavaMap.keySet()) {
      String java = TimeZoneUtil.getJavaTimeZoneID((String) id);
      assertEquals(java, TimeZoneUtil.getTimeZone((String) id).getID(), "unknown to Java: " + id);
      assertEquals(id, TimeZoneUtil.getSAPTimeZoneID(java));
    }
    assertEquals("CET", TimeZoneUtil.getSAPTimeZoneID(TimeZone.getTimeZone("Europe/Berlin")));
    assertEquals("UTC-5", TimeZoneUtil.getSAPTimeZoneID("EST"));
    assertEquals("NZST", TimeZoneUtil.getSAPTimeZoneID("NST"));
    assertEquals("CAT", TimeZoneUtil.getSAPTimeZoneID("CAT"));
    assertNull(TimeZoneUtil.getSAPTimeZoneID("europe/berlin"));
    assertNull(TimeZoneUtil.getTimeZone("NOWHERE"));
  }

  @Test
  void bigDecimalsBecomePlainDigits()
  {
    for (String v : new String[] {"-0.0012345", "1E+3", "-7E+2", "-12345E-2", "0.12345", "-5E-1", "0.00", "0E-3", "123.4500"})
      assertEquals(new BigDecimal(v).toPlainString(), TypeConverter.toString(new BigDecimal(v)), v);
  }

  @Test
  void languageKeyOfALocale()
  {
    // the special cases of this copy are all blank: only the upper-case language code is left
    assertEquals("DE", LangUtil.convertLocaleToSAPLang(Locale.GERMANY));
    assertEquals("ZH", LangUtil.convertLocaleToSAPLang(Locale.TAIWAN));
    assertEquals("", LangUtil.convertLocaleToSAPLang(new Locale("", "US")));
    assertFalse(LangUtil.isRTLDisplay("he"));
    assertTrue(LangUtil.isRTLDisplay(""));
  }

  @Test
  void standaloneOutsideAHost()
  {
    assertTrue(Environment.inStandalone());
    assertFalse(Environment.inSAPJ2EE() || Environment.inSAPVM() || Environment.inJTS() || Environment.inEclipsePlugin());
  }

  @Test
  void jarmMonitorOnlyWhileSwitchedOn()
  {
    assertTrue(Jarm.setState("1"));
    Jarm.Monitor m = Jarm.getRequestMonitor("U", "REQ");
    m.startComponent("C");
    m.compAction("read");
    m.endComponent();
    m.endRequest();
    assertFalse(Jarm.setState("0"));
    assertNull(Jarm.getRequestMonitor("U", "REQ"));
  }

  static Gateway gateway() throws IOException
  {
    for (int n = 10; ; n++) {
      try {
        return Gateway.start("sapgw" + n, null);
      } catch (IOException e) {
        if (n == 99) throw e;
      }
    }
  }

  Process java(String out, String... args) throws IOException
  {
    List<String> cmd = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path")));
    cmd.addAll(List.of(args));
    return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve(out).toFile()).start();
  }

  String read(String regex, Path in) throws IOException
  {
    File[] f = in.toFile().listFiles((d, name) -> name.matches(regex));
    assertEquals(1, f.length, regex);
    return Files.readString(f[0].toPath());
  }

  @Test
  @Timeout(90)
  void infoProgramWritesJcoRfcAndCpicTraces() throws Exception
  {
    Gateway gw = gateway();
    String nn = String.valueOf(gw.getPort()).substring(2);
    Process backend = java("backend.out", "backend.stubs.Backend", "127.0.0.1", "sapgw" + nn, nn);
    Process p;
    try {
      for (int i = 0; i < 100 && !Files.readString(dir.resolve("backend.out")).contains("Backend listening"); i++)
        Thread.sleep(100);
      Files.createDirectory(dir.resolve("jco"));
      p = java("run.out", "-Dcpic.trace=1", "com.sap.mw.jco.support.SapInfo", "ashost=127.0.0.1", "sysnr=" + nn,
          "client=000", "user=U", "passwd=P", "lang=EN", "jco_trace_level=5", "jco_trace_path=jco", "rfc_trace_level=1");
      assertTrue(p.waitFor(60, TimeUnit.SECONDS));
      assertEquals(0, p.exitValue(), Files.readString(dir.resolve("run.out")));
    } finally {
      backend.destroy();
      gw.stop();
    }
    String jco = read("JCO\\d{6}_\\d{9}\\.trc", dir.resolve("jco"));
    assertTrue(jco.contains("Version Information") && jco.contains("Middleware:"), jco);
    assertTrue(jco.matches("(?s).*\\Rmain \\[\\d\\d:\\d\\d:\\d\\d:\\d{3}\\]: \\*{20}  .*"), jco);
    assertTrue(jco.contains("Connect before RfcOpen(") && jco.contains(" TRACE=1 "), jco);
    String rfc = read("RFC" + p.pid() + "\\.trc", dir);
    assertTrue(rfc.matches("(?s).*\\n>>>> \\[1\\] \\S+ \\S+ <ac: \\d+> >>> WRITE \\(\\d+\\)\\n000000  [0-9A-F]{2} .*"), rfc);
    assertTrue(rfc.contains(" >>> CLOSE "), rfc);
    String cpic = read("CPIC\\d{6}_\\d{9}\\.trc", dir);
    assertTrue(cpic.contains("SAP_CMINIT3") && cpic.contains("CMSEND"), cpic);
  }

  static Field connection(String name) throws Exception
  {
    Field f = JCO.Connection.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  @Test
  @Timeout(60)
  void serverCallsWriteDsrRecordsOnceDsrIsSwitchedOn() throws Exception
  {
    JCO.setMiddlewareProperty("jco.middleware.monitoring", "0");
    assertEquals(131, assertThrows(JCO.Exception.class, () -> JCO.setMiddlewareProperty("jco.middleware.monitoring", "2")).getGroup());
    assertEquals(122, assertThrows(JCO.Exception.class, () -> JCO.setMiddlewareProperty("jco.middleware.monitoring", "on")).getGroup());

    Gateway gw = gateway();
    String nr = String.valueOf(gw.getPort()).substring(2);
    JCO.BasicRepository rep = new JCO.BasicRepository("T");
    JCO.MetaData md = new JCO.MetaData("STFC_CONNECTION");
    md.addInfo("REQUTEXT", 0, 255, 0, 0, null, null, 1, null, null);
    md.addInfo("ECHOTEXT", 0, 255, 0, 0, null, null, 2, null, null);
    rep.addFunctionInterfaceToCache(md);
    Properties sp = new Properties();
    sp.setProperty("jco.server.progid", "sapdp" + nr);
    sp.setProperty("jco.server.gwhost", "127.0.0.1");
    sp.setProperty("jco.server.gwserv", "sapgw" + nr);
    JCO.Server s = new JCO.Server(sp, rep) {
      protected void handleRequest(JCO.Function f)
      {
        f.getExportParameterList().setValue(f.getImportParameterList().getString("REQUTEXT"), "ECHOTEXT");
      }
    };
    Properties cp = new Properties();
    cp.setProperty("ashost", "127.0.0.1");
    cp.setProperty("sysnr", nr);
    cp.setProperty("client", "100");
    cp.setProperty("user", "me");
    cp.setProperty("passwd", "pw");
    JCO.Client c = JCO.createClient(cp);
    int level = JCO.getTraceLevel();
    JCO.setProperty("jco.webas.jdsr", "1");
    s.start();
    try {
      c.connect();
      JCO.setTraceLevel(5);
      tracing = true;
      JCO.Function f = new JCO.Function(rep.getFunctionTemplate("STFC_CONNECTION"));
      f.getImportParameterList().setValue("hello", "REQUTEXT");
      c.execute(f);
      assertTrue((Long) connection("num_sent_bytes").get(c) > 0, "monitoring data of the client call");
      awaitTrace("Dsr Recordset cannot be written.");
      assertTrue(traces.contains("[JAV-LAYER] openDsrRecord(): passport isn't set"), traces.toString());

      traces.clear();
      connection("passport_bytes").set(c, "APP\0T1".getBytes());
      c.execute(f);
      assertEquals("hello", f.getExportParameterList().getString("ECHOTEXT"));
      awaitTrace("returns true");
    } finally {
      tracing = false;
      traces.clear();
      JCO.setTraceLevel(level);
      JCO.setProperty("jco.webas.jdsr", "0");
      JCO.setMiddlewareProperty("jco.middleware.monitoring", "0");
      c.disconnect();
      Thread t = s.getThread();
      s.stop();
      if (t != null)
        t.join(5000);
      gw.stop();
    }
  }

  static void awaitTrace(String end) throws InterruptedException
  {
    for (int i = 0; i < 50; i++, Thread.sleep(100))
      for (Object m : traces.toArray())
        if (((String) m).endsWith(end))
          return;
    fail("no trace ending in '" + end + "': " + traces);
  }
}
