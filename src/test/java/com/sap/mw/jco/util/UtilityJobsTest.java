/*
 * Exercises utilities the way their callers use them: the bounded ring list, the list that
 * searches from its last access, the time-zone mapping, plain BigDecimal text, locale language
 * keys and the request monitor. The monitor logs through java.util.logging, and the test removes
 * its handler in finally so later tests see no extra handler on that logger. The trace test starts
 * a stub gateway and backend, then runs SapInfo twice in child JVMs. The helpers java and read
 * share the per-test temporary directory: java starts each child there, and read picks out the
 * single file whose name matches a pattern.
 */
package com.sap.mw.jco.util;

import static org.junit.jupiter.api.Assertions.*;

import backend.stubs.Gateway;
import com.sap.i18n.cpbase.LangUtil;
import com.sap.mw.jco.JCO;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Small utilities, the trace files and the monitoring hooks, as their callers use them.
 */
class UtilityJobsTest
{
  /**
   * JUnit injects a fresh directory for each test. The child JVMs use it as their working
   * directory, so the relative paths jco0 and jco, and the RFC and CPIC trace files, all land
   * inside it.
   */
  @TempDir Path dir;

  @Test
  void limitedListSelfTestRuns()
  {
    LimitedList.main(new String[0]);
  }

  @Test
  void limitedListRingKeepsItsOrderThroughRemoveAndSetLimit()
  {
    // With a limit of 4, push returns null until the list is full and then returns the oldest
    // element, which it evicts.
    LimitedList l = new LimitedList(4);
    for (String s : "a b c d".split(" "))
      assertNull(l.push(s));
    assertEquals("a", l.push("e"), "a full list gives up its oldest");
    assertEquals("d", l.remove(2));
    assertEquals("[c, b, e]", Arrays.toString(l.toArray()), "the first element fills the gap");
    // b now sits at index 1, because it moved from index 0 into the gap left by d.
    assertEquals(1, l.lastIndexOf("b"));
    l.setLimit(3);                                   // as many as it holds: the list is full
    // The limit now equals the size of 3, so this push evicts the element at index 0. That is c,
    // since the removal above put c at the head.
    assertEquals("c", l.push("f"));
    assertEquals("[b, e, f]", Arrays.toString(l.toArray()));
    while (!l.isEmpty())
      l.remove(0);
    l.setLimit(1);                                   // emptied where the ring had wrapped
    assertNull(l.push("x"));
    assertEquals("x", l.get(0));
    // The no-argument constructor gives an empty list whose limit can be set afterwards.
    LimitedList d = new LimitedList();
    assertTrue(d.isEmpty());
    d.setLimit(2);
    d.push("y");
    assertEquals(1, d.size());
  }

  @Test
  void objectListSearchesFromTheLastAccessAndGrows()
  {
    // x appears at indexes 0, 2 and 4, so which x addAfter and addBefore find depends on where the
    // last get left the search cursor.
    ObjectList l = new ObjectList(new Object[] {"x", "a", "x", "b", "x"});
    l.get(2);
    // get(2) left the cursor on the x at index 2, so n is inserted at index 3.
    assertEquals(3, l.addAfter("x", "n"));
    l.get(3);
    assertEquals(2, l.addBefore("x", "m"), "backwards from the last access");
    assertEquals("n", l.getNext("x"));
    assertEquals("n", l.getPrevious("b"), "found after wrapping to the end");
    // Of the three x, the one at the end is removed, as the array below shows.
    assertTrue(l.remove("x"));
    assertEquals("[x, a, m, x, n, b]", Arrays.toString(l.toArray()));
    assertEquals(3, l.lastIndexOf("x"));

    // With capacity 10 and increment 4, fifteen elements make the list grow twice, from 10 to 14
    // to 18, instead of growing to exactly 15.
    ObjectList g = new ObjectList(10, 4);
    for (int i = 0; i < 8; i++)
      g.add("" + i);
    g.addAll(new Object[] {"a", "b", "c", "d", "e", "f", "g"});
    assertEquals(18, g.capacity(), "whole increments");
    // Capacity 0 checks that add and indexed add work from an empty array. After trimToSize,
    // add(3, "d") appends at an index equal to the size.
    ObjectList z = new ObjectList(0);
    assertNull(z.getPrevious("a"), "nothing found in an empty list");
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
    // Each key must map to a Java ID that getTimeZone returns unchanged. Looking up that Java ID
    // must give the key back, so no two keys can share a Java ID.
    for (Object id : TimeZoneUtil.sapToJavaMap.keySet()) {
      String java = TimeZoneUtil.getJavaTimeZoneID((String) id);
      assertEquals(java, TimeZoneUtil.getTimeZone((String) id).getID(), "unknown to Java: " + id);
      assertEquals(id, TimeZoneUtil.getSAPTimeZoneID(java));
    }
    assertEquals("CET", TimeZoneUtil.getSAPTimeZoneID(TimeZone.getTimeZone("Europe/Berlin")));
    // The reverse lookup also takes short Java IDs such as EST and NST. Matching is
    // case-sensitive, so the lower-case europe/berlin is not found.
    assertEquals("UTC-5", TimeZoneUtil.getSAPTimeZoneID("EST"));
    assertEquals("NZST", TimeZoneUtil.getSAPTimeZoneID("NST"));
    assertEquals("CAT", TimeZoneUtil.getSAPTimeZoneID("CAT"));
    assertNull(TimeZoneUtil.getSAPTimeZoneID("europe/berlin"));
    assertNull(TimeZoneUtil.getTimeZone("NOWHERE"));
  }

  @Test
  void bigDecimalsBecomePlainDigits()
  {
    // The values cover positive and negative exponents, trailing zeros and zero with a scale. Each
    // must print like toPlainString, with no exponent.
    for (String v : new String[] {"-0.0012345", "1E+3", "-7E+2", "-12345E-2", "0.12345", "-5E-1", "0.00", "0E-3", "123.4500"})
      assertEquals(new BigDecimal(v).toPlainString(), TypeConverter.toString(new BigDecimal(v)), v);
  }

  @Test
  void languageKeyOfALocale()
  {
    // the special cases of this copy are all blank: only the upper-case language code is left
    assertEquals("DE", LangUtil.convertLocaleToSAPLang(Locale.GERMANY));
    // Taiwan's locale gives ZH, the same as the language alone. A locale that has a country but no
    // language gives the empty string.
    assertEquals("ZH", LangUtil.convertLocaleToSAPLang(Locale.TAIWAN));
    assertEquals("", LangUtil.convertLocaleToSAPLang(new Locale("", "US")));
    assertFalse(LangUtil.isRTLDisplay("he"));
    assertTrue(LangUtil.isRTLDisplay(""));
  }

  @Test
  void jarmMonitorReportsTheComponentsOfARequestOnlyWhileSwitchedOn() throws Exception
  {
    List<String> logged = new Vector<String>();
    Logger log = Logger.getLogger("com.sap.util.monitor.jarm");
    Handler h = new Handler() {
      public void publish(LogRecord r) { logged.add(r.getMessage()); }
      public void flush() { }
      public void close() { }
    };
    // Logger.getLogger returns the same logger instance for this name, so the handler is removed
    // in finally. Otherwise a failing assertion would leave it attached for later tests.
    log.addHandler(h);
    try {
      // Setting "1" returns true, and setting "0" at the end returns false. After that
      // getRequestMonitor gives null, so monitors exist only while monitoring is on.
      assertTrue(Jarm.setState("1"));
      Jarm.Monitor m = Jarm.getRequestMonitor("U", "REQ");
      // The unnamed startComponent matches the REQ entry of the log line, with C1 and C2 opened
      // inside it. The three endComponent calls close C1, then C2, then that outer entry, and
      // endRequest then writes the single record.
      m.startComponent();
      m.startComponent("C1");
      m.compAction("C1", "read");
      // Sleeping 30 ms inside C1 sets a lower bound on its measured time, which is checked below.
      Thread.sleep(30);
      m.endComponent();
      m.startComponent("C2");
      m.endComponent();
      m.endComponent();
      m.endRequest();
    } finally {
      log.removeHandler(h);
    }
    assertEquals(1, logged.size(), logged.toString());
    assertTrue(logged.get(0).matches("request REQ user U, REQ (\\d+) ms, C1 (\\d+) ms, C2 \\d+ ms, actions C1:read"), logged.get(0));
    assertTrue(Integer.parseInt(logged.get(0).replaceAll(".*C1 (\\d+) ms.*", "$1")) >= 30, logged.get(0));
    assertFalse(Jarm.setState("0"));
    assertNull(Jarm.getRequestMonitor("U", "REQ"));
  }

  static Gateway gateway() throws IOException
  {
    // Tries the services sapgw10 to sapgw99 until one starts, and rethrows the IOException from
    // sapgw99 if none does.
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
    // The child uses the same java binary, class path and native library path as the test JVM, so
    // it finds the stubs and the native layer.
    List<String> cmd = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path")));
    cmd.addAll(List.of(args));
    return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve(out).toFile()).start();
  }

  String read(String regex, Path in) throws IOException
  {
    // Exactly one file may match, so a second trace file with a matching name also fails the test.
    File[] f = in.toFile().listFiles((d, name) -> name.matches(regex));
    assertEquals(1, f.length, regex);
    return Files.readString(f[0].toPath());
  }

  @Test
  @Timeout(90)
  void infoProgramWritesJcoRfcAndCpicTraces() throws Exception
  {
    Gateway gw = gateway();
    // The system number is the port's digits after the first two, so a port such as 3312 gives
    // "12". The backend and SapInfo both get it so that they reach this gateway.
    String nn = String.valueOf(gw.getPort()).substring(2);
    Process backend = java("backend.out", "backend.stubs.Backend", "127.0.0.1", "sapgw" + nn, nn);
    Process p;
    try {
      // Polls the backend output up to 100 times at 100 ms each, about 10 seconds, for the ready
      // line. If the line never appears, the loop simply ends and the SapInfo run that follows
      // fails instead.
      for (int i = 0; i < 100 && !Files.readString(dir.resolve("backend.out")).contains("Backend listening"); i++)
        Thread.sleep(100);
      // The trace directory must exist before each run. The first run traces at level 0; the
      // second traces at level 5 and also turns on the RFC and CPI-C traces.
      Files.createDirectory(dir.resolve("jco0"));
      p = java("run.out", "com.sap.mw.jco.support.SapInfo", "ashost=127.0.0.1", "sysnr=" + nn,
          "client=000", "user=U", "passwd=P", "lang=EN", "jco_trace_level=0", "jco_trace_path=jco0");
      assertTrue(p.waitFor(60, TimeUnit.SECONDS));
      assertEquals(0, p.exitValue(), Files.readString(dir.resolve("run.out")));
      Files.createDirectory(dir.resolve("jco"));
      p = java("run.out", "-Dcpic.trace=1", "com.sap.mw.jco.support.SapInfo", "ashost=127.0.0.1", "sysnr=" + nn,
          "client=000", "user=U", "passwd=P", "lang=EN", "jco_trace_level=5", "jco_trace_path=jco", "rfc_trace_level=1");
      assertTrue(p.waitFor(60, TimeUnit.SECONDS));
      assertEquals(0, p.exitValue(), Files.readString(dir.resolve("run.out")));
    } finally {
      backend.destroy();
      gw.stop();
    }
    // The JCo trace file name is JCO, six digits, an underscore, nine digits and .trc. At level 0
    // the file must end right after the star-framed header line.
    String header = read("JCO\\d{6}_\\d{9}\\.trc", dir.resolve("jco0"));
    assertTrue(header.matches("(?s).*Version Information.*\\*{20}  [^\\n]*\\*{20}\\R"), "level 0: the header alone\n" + header);
    String jco = read("JCO\\d{6}_\\d{9}\\.trc", dir.resolve("jco"));
    assertTrue(jco.contains("Version Information") && jco.contains("Middleware:"), jco);
    assertTrue(jco.matches("(?s).*\\Rmain \\[\\d\\d:\\d\\d:\\d\\d:\\d{3}\\]: \\*{20}  .*"), jco);
    assertTrue(jco.contains("Connect before RfcOpen(") && jco.contains(" TRACE=1 "), jco);
    // The RFC trace file is named after the pid of the second SapInfo run, which p still holds,
    // and it lies in the working directory rather than in jco.
    String rfc = read("RFC" + p.pid() + "\\.trc", dir);
    assertTrue(rfc.matches("(?s).*\\n>>>> \\[1\\] \\S+ \\S+ <ac: \\d+> >>> WRITE \\(\\d+\\)\\n000000  [0-9A-F]{2} .*"), rfc);
    assertTrue(rfc.contains(" >>> CLOSE "), rfc);
    read("CPIC\\d{6}_\\d{9}\\.trc", dir);   // the name is the library's, the text the native layer's
  }

  @Test
  void monitoringIsSwitchedByZeroOrOneOnly()
  {
    // Only 0 and 1 are accepted: another number is refused with group 131, and a non-number with
    // group 122.
    JCO.setMiddlewareProperty("jco.middleware.monitoring", "0");
    assertEquals(131, assertThrows(JCO.Exception.class, () -> JCO.setMiddlewareProperty("jco.middleware.monitoring", "2")).getGroup());
    assertEquals(122, assertThrows(JCO.Exception.class, () -> JCO.setMiddlewareProperty("jco.middleware.monitoring", "on")).getGroup());
  }
}
