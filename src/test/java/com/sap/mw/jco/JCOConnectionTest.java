package com.sap.mw.jco;

import backend.stubs.Gateway;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Clients, servers and pools of JCO over the Java RFC middleware.
 */
class JCOConnectionTest
{
  /** Events of the servers with the program IDs a test watches, as text. */
  static final Vector events = new Vector();
  static final Vector watched = new Vector();

  static {
    JCO.addServerStateChangedListener(new JCO.ServerStateChangedListener() {
      public void serverStateChangeOccurred(JCO.Server server, int old_state, int new_state)
      {
        if (watched.contains(String.valueOf(server.getProgID())))
          events.addElement(old_state + ">" + new_state);
      }
    });
    JCO.addServerExceptionListener(new JCO.ServerExceptionListener() {
      public void serverExceptionOccurred(JCO.Server server, Exception ex)
      {
        if (watched.contains(String.valueOf(server.getProgID())))
          events.addElement(ex instanceof JCO.Exception ? "ex" + ((JCO.Exception) ex).getGroup() : ex.toString());
      }
    });
  }

  static JCO.Exception connectFails(Properties p)
  {
    return assertThrows(JCO.Exception.class, () -> JCO.createClient(p).connect());
  }

  @Test
  void connectionPropertiesAreFoundUnderFullShortAndUpperCaseKeys()
  {
    Properties p = new Properties();
    p.setProperty("ASHOST", "c");
    p.setProperty("ashost", "b");
    p.setProperty("jco.client.ashost", "a");
    assertEquals("a", IMiddleware.findProperty("jco.client.ashost", p));
    p.remove("jco.client.ashost");
    assertEquals("b", IMiddleware.findProperty("jco.client.ashost", p));
    p.remove("ashost");
    assertEquals("c", IMiddleware.findProperty("jco.client.ashost", p));
    p.setProperty("jco.client.ashost", "a");
    p.setProperty("ashost", "b");
    IMiddleware.removeProperty("jco.client.ashost", p);
    assertTrue(p.isEmpty());
    assertTrue(IMiddleware.toBoolean(" Yes") && IMiddleware.toBoolean("1") && !IMiddleware.toBoolean(null)
               && !IMiddleware.toBoolean("on"));

    // createClient passes short keys on, and connect reports the RFC layer's checks as group 101
    p = new Properties();
    p.setProperty("ASHOST", "127.0.0.1");
    JCO.Exception ex = connectFails(p);
    assertEquals(101, ex.getGroup());
    assertTrue(ex.getMessage().contains("'sysnr') is missing"), ex.getMessage());
    p.setProperty("sysnr", "123");
    ex = connectFails(p);
    assertTrue(ex.getMessage().contains("instead of '123'"), ex.getMessage());
    assertEquals(2, p.size(), "the caller's properties stay as they were");
  }

  @Test
  @Timeout(60)
  void stateChangesReachListenersAndFailedStartupIsReportedAndRetried() throws Exception
  {
    JCO.Server s = new JCO.Server(new String[] {"-aPROG", "-g127.0.0.1", "-x" + freePort()}, null);
    assertEquals("PROG", s.getProgID());
    assertEquals("127.0.0.1", s.getProperty("jco.server.gwhost"));
    JCO.Server c = (JCO.Server) s.clone();
    c.setProperty("jco.server.progid", null);
    assertNull(c.getProgID());
    assertEquals("PROG", s.getProgID(), "a clone has its own properties");

    watched.addElement("PROG");
    s.setState((byte) (2 | 8));
    s.setState((byte) (2 | 8));
    s.setState((byte) 1);
    assertEquals("[1>10, 10>1]", events.toString());
    events.clear();

    // nothing listens on the gateway port: the startup fails with 129 and is retried
    s.start();
    Thread t = s.getThread();
    assertNotNull(t);
    for (int i = 0; i < 50 && events.size() < 3; i++)
      Thread.sleep(100);
    s.stop();
    t.join(5000);
    assertFalse(t.isAlive());
    assertNull(s.getThread());
    assertEquals("1>2", events.elementAt(0));
    assertEquals("ex129", events.elementAt(1));
    assertEquals("ex129", events.elementAt(2), "retried after the startup delay");
    assertEquals("2>1", events.lastElement());
    watched.clear();
  }

  static int freePort() throws IOException
  {
    try (ServerSocket ss = new ServerSocket(0)) {
      return ss.getLocalPort();
    }
  }

  @Test
  void poolsRejectDuplicateAndUnknownNamesAndFreeFailedLogons()
  {
    JCO.PoolManager pm = JCO.getClientPoolManager();
    Properties p = new Properties();
    p.setProperty("jco.client.type", "3");
    JCO.addClientPool("T1", 1, p);
    assertEquals(106, assertThrows(JCO.Exception.class, () -> JCO.addClientPool("T1", 2, p)).getGroup());
    assertEquals(106, assertThrows(JCO.Exception.class, () -> pm.getClient("T2")).getGroup());
    assertEquals(106, assertThrows(JCO.Exception.class,
                 () -> JCO.createRepository("R", "T2").getFunctionTemplate("F")).getGroup());
    assertEquals(131, assertThrows(JCO.Exception.class, () -> pm.releaseClient(JCO.createClient(p))).getGroup());
    // a failed logon gives its place back, so the next try fails the same way, not with 106
    assertEquals(101, assertThrows(JCO.Exception.class, () -> pm.getClient("T1")).getGroup());
    assertEquals(101, assertThrows(JCO.Exception.class, () -> pm.getClient("T1")).getGroup());
    assertEquals("T1", pm.getPool("T1").getName());
    JCO.removeClientPool("T1");
    assertNull(pm.getPool("T1"));
    JCO.addClientPool("T1", 1, p);
    JCO.removeClientPool("T1");
  }

  /** Serves STFC_CONNECTION; "fail" raises its exception BAD. */
  static class EchoServer extends JCO.Server
  {
    EchoServer(Properties p, IRepository r)
    {
      super(p, r);
    }

    protected void handleRequest(JCO.Function f)
    {
      String text = f.getImportParameterList().getString("REQUTEXT");
      if (text.equals("fail"))
        throw new RuntimeException("BAD");
      f.getExportParameterList().setValue(text, "ECHOTEXT");
      f.getExportParameterList().setValue(getAttributes().getClient() + "/" + getAttributes().getUser(), "RESPTEXT");
    }
  }

  @Test
  @Timeout(60)
  void clientCallsRegisteredServerThroughGateway() throws Exception
  {
    Gateway gw = null;
    for (int nr = 10; nr < 100 && gw == null; nr++) {
      try {
        gw = Gateway.start(String.valueOf(3300 + nr), null);
      } catch (IOException e) {
        // taken
      }
    }
    assertNotNull(gw);
    String nr = String.valueOf(gw.getPort()).substring(2);
    JCO.BasicRepository rep = new JCO.BasicRepository("T");
    JCO.MetaData md = new JCO.MetaData("STFC_CONNECTION");
    md.addInfo("REQUTEXT", 0, 255, 0, 0, null, null, 1, null, null);
    md.addInfo("ECHOTEXT", 0, 255, 0, 0, null, null, 2, null, null);
    md.addInfo("RESPTEXT", 0, 255, 255, 0, null, null, 2, null, null);
    md.addInfo("BAD", 0, 0, 0, 0, null, null, 8, null, null);
    rep.addFunctionInterfaceToCache(md);

    Properties sp = new Properties();
    sp.setProperty("jco.server.progid", "sapdp" + nr);
    sp.setProperty("jco.server.gwhost", "127.0.0.1");
    sp.setProperty("jco.server.gwserv", "sapgw" + nr);
    EchoServer s1 = new EchoServer(sp, rep), s2 = new EchoServer(sp, rep);
    watched.addElement("sapdp" + nr);
    s1.start();
    s2.start();
    JCO.Client c = null;
    try {
      assertTrue(events.contains("2>10"), events.toString());
      Properties cp = new Properties();
      cp.setProperty("ashost", "127.0.0.1");
      cp.setProperty("sysnr", nr);
      cp.setProperty("client", "100");
      cp.setProperty("user", "me");
      cp.setProperty("passwd", "pw");
      c = JCO.createClient(cp);
      c.connect();
      c.ping();
      for (int i = 0; i < 3; i++) {
        JCO.Function f = new JCO.Function(rep.getFunctionTemplate("STFC_CONNECTION"));
        f.getImportParameterList().setValue("hi " + i, "REQUTEXT");
        c.execute(f);
        assertEquals("hi " + i, f.getExportParameterList().getString("ECHOTEXT"));
        assertEquals("100/ME", f.getExportParameterList().getString("RESPTEXT"));
      }
      JCO.Function f = new JCO.Function(rep.getFunctionTemplate("STFC_CONNECTION"));
      f.getImportParameterList().setValue("fail", "REQUTEXT");
      final JCO.Client cc = c;
      assertEquals("BAD", assertThrows(JCO.AbapException.class, () -> cc.execute(f)).getKey());
    }
    finally {
      if (c != null)
        c.disconnect();
      Thread t1 = s1.getThread(), t2 = s2.getThread();
      s1.stop();
      s2.stop();
      t1.join(5000);
      t2.join(5000);
      gw.stop();
      watched.clear();
      events.clear();
    }
    assertFalse(s1.getThread() != null || s2.getThread() != null);
  }
}
