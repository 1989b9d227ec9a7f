/*
 * Runs a full round trip through the RFC engine over the native CPI-C layer. One stub gateway,
 * shared by the class, is started on the first free port from 3300 to 3399. A registered server
 * accepts on it, and a client calls STFC_ECHO with a large table that must arrive intact and come
 * back LZ-compressed. open runs the client's RfcOpen on another thread, because its logon needs
 * the server to be serving built-in calls in the test thread at the same time.
 */
package com.sap.mw.rfc.driver;

import static org.junit.jupiter.api.Assertions.*;

import backend.stubs.Gateway;
import com.sap.mw.rfc.api.IRfcTable;
import com.sap.mw.rfc.api.RfcApi;
import com.sap.mw.rfc.api.RfcOptions;
import com.sap.mw.rfc.api.RfcRegisterInfo;
import com.sap.mw.rfc.data.LZTable;
import com.sap.mw.rfc.engine.RfcIoControl;
import com.sap.mw.rfc.engine.RfcIoOpenCntl;
import com.sap.mw.rfc.exceptions.RfcException;
import com.sap.mw.rfc.exceptions.RfcRc;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Client and registered server of the RFC engine, through the native CPI-C layer and the
 * gateway stand-in.
 */
class CpicDriverTest
{
  /**
   * Static so that one gateway serves the whole class. It is set by the BeforeAll loop and stopped
   * in AfterAll.
   */
  static Gateway gateway;

  @BeforeAll
  static void startGateway()
  {
    // gwserv must be 4 digits
    for (int nr = 0; nr < 100 && gateway == null; nr++) {
      try {
        // The service string is the port number itself, 3300 plus nr, so register passes getPort
        // back as gwserv.
        gateway = Gateway.start(String.valueOf(3300 + nr), null);
      } catch (IOException e) {
        // taken, try the next system number
      }
    }
    assertNotNull(gateway, "no free port 3300-3399");
  }

  @AfterAll
  static void stopGateway()
  {
    gateway.stop();
  }

  static long register(String program) throws RfcException
  {
    RfcRegisterInfo info = new RfcRegisterInfo();
    info.tpname = program;
    info.gwhost = "localhost";
    info.gwserv = String.valueOf(gateway.getPort());
    // Registers tpname with the gateway and returns the server handle. Calls addressed to that
    // program reach it only after this.
    return RfcApi.RfcAccept(info);
  }

  static Properties logon(String... pairs)
  {
    Properties p = new Properties();
    p.setProperty("client", "000");
    p.setProperty("user", "U");
    p.setProperty("passwd", "P");
    p.setProperty("lang", "EN");
    for (int i = 0; i < pairs.length; i += 2)
      p.setProperty(pairs[i], pairs[i + 1]);
    return p;
  }

  static CompletableFuture<Long> open(Properties p)
  {
    return CompletableFuture.supplyAsync(() -> {
      try {
        RfcOptions options = new RfcOptions();
        // RfcException is checked and cannot leave a Supplier, so it is rethrown as a
        // RuntimeException that keeps its message and cause. get then reports it wrapped in an
        // ExecutionException.
        options.setProperties(p, "jco.client.");
        options.checkParameters();
        return RfcApi.RfcOpen(options);
      } catch (RfcException e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    });
  }

  /** Listens until a call arrives (built-ins like the logon's RFC_PING are served on the way). */
  static String nextCall(long h) throws RfcException
  {
    // Up to 60 listens, each with a timeout argument of 1. Any result other than RFC_OK, such as
    // RFC_RETRY after a timeout, just loops.
    for (int i = 0; i < 60; i++)
      if (RfcApi.RfcListen(h, 1) == RfcRc.RFC_OK)
        return RfcApi.RfcGetName(h);
    return fail("no call arrived");
  }

  static LZTable table(int rows, int seed)
  {
    LZTable t = new LZTable("DATA");
    byte[] row = new byte[LZTable.TABLE_LZ_SIZE];
    for (int r = 0; r < rows; r++) {
      for (int i = 0; i < row.length; i++)
        row[i] = (byte)(i % 7 == 0 ? seed + r : 'a' + (i + r) % 26);
      t.appendRow(row);
    }
    return t;
  }

  static void assertRows(IRfcTable expected, IRfcTable actual)
  {
    assertEquals(expected.getNumRows(), actual.getNumRows());
    for (int r = 0; r < expected.getNumRows(); r++)
      assertArrayEquals(expected.getBytes(r), actual.getBytes(r), "row " + r);
  }

  @Test
  void callWithLargeTableAndReplyThroughRegisteredServer() throws Exception
  {
    long server = register("JUNIT_ECHO");
    // nobody calls yet: both kinds of listening time out and ask to be retried
    assertEquals(RfcRc.RFC_RETRY, RfcApi.RfcListen(server, 1));
    assertEquals(RfcRc.RFC_RETRY, RfcApi.RfcWaitForCpicRequest(1));

    LZTable sent = table(40, 1);   // 40 rows of 250 bytes: above the 4096 bytes of compression
    // A second, equal table is needed because RfcCallReceive overwrites data with the reply, while
    // sent stays as the reference for what the server must read.
    LZTable data = table(40, 1);
    CompletableFuture<Long> client = open(logon("jco.client.type", "R", "jco.client.gwhost", "localhost",
        "jco.client.gwserv", String.valueOf(gateway.getPort()), "jco.client.tpname", "JUNIT_ECHO"));
    CompletableFuture<Long> call = client.thenApply(h -> {
      try {
        RfcApi.RfcCallReceive(h, "STFC_ECHO", null, null, null, new IRfcTable[] { data });
        return h;
      } catch (RfcException e) {
        throw new RuntimeException(e.getMessage(), e);
      }
    });

    // The server learns of the call through RfcWaitForCpicRequest, which names its handle as the
    // next listener. Only then does nextCall read the function name.
    assertEquals(RfcRc.RFC_CALL, RfcApi.RfcWaitForCpicRequest(10));
    assertEquals(server, RfcApi.RfcGetNextListener().hrfc);
    assertEquals("STFC_ECHO", nextCall(server));
    LZTable got = new LZTable("DATA");
    RfcApi.RfcGetData(server, null, null, new IRfcTable[] { got });
    assertRows(sent, got);

    // the client offered LZ in its protocol value, so the reply goes back LZ-compressed
    RfcIoOpenCntl cntl = RfcIoControl.ab_rfccntl(server);
    assertEquals(RfcIoOpenCntl.RFCPROT_LZ_COMPRESSION, cntl.protocol & RfcIoOpenCntl.RFCPROT_LZ_COMPRESSION);
    LZTable reply = table(30, 5);
    RfcApi.RfcSendData(server, null, null, new IRfcTable[] { reply });
    long h = call.get(20, TimeUnit.SECONDS);
    // The client's table now holds the 30 reply rows instead of the 40 rows it sent.
    assertRows(reply, data);

    RfcApi.RfcClose(h);
    // Once the client has closed, the server's next listen reports RFC_CLOSED rather than
    // RFC_RETRY.
    assertEquals(RfcRc.RFC_CLOSED, RfcApi.RfcListen(server, 1));
    RfcApi.RfcClose(server);
  }
}
