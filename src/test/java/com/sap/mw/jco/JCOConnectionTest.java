package com.sap.mw.jco;

import org.junit.jupiter.api.Test;

import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Client pools of JCO over the Java RFC middleware.
 */
class JCOConnectionTest
{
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
}
