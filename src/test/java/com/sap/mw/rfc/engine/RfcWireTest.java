/*
 * Drives the RFC item stream on both sides in one process. block builds a client or server control
 * block whose channel is a Pipe. The engine writes items into it, send moves the flushed messages
 * to the other side's Pipe, and the reader there parses them. feed injects raw bytes for the error
 * cases, and the Cpic subclass exposes the CPI-C driver's header building and its reading of
 * deallocation data. The tests cover a call with logon data in five codepages, replies,
 * exceptions, callbacks and aborts, an LZ-stored table, a transactional call that is shipped,
 * replayed and confirmed, and malformed input.
 */
package com.sap.mw.rfc.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.mw.rfc.api.IRfcParameter;
import com.sap.mw.rfc.api.IRfcTable;
import com.sap.mw.rfc.api.RfcAcceptInfo;
import com.sap.mw.rfc.api.RfcApi;
import com.sap.mw.rfc.api.RfcOptions;
import com.sap.mw.rfc.data.ARFCSDATA;
import com.sap.mw.rfc.data.ARFCSSTATE;
import com.sap.mw.rfc.data.ItStream;
import com.sap.mw.rfc.data.LZTable;
import com.sap.mw.rfc.data.RfcChars;
import com.sap.mw.rfc.driver.CpicDriver;
import com.sap.mw.rfc.driver.RfcDriver;
import com.sap.mw.rfc.exceptions.RfcException;
import com.sap.mw.rfc.exceptions.RfcGetException;
import com.sap.mw.rfc.exceptions.RfcIoException;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** The item stream: what one side writes, the other side reads, without a network. */
class RfcWireTest {

  /**
   * Keeps what is written and serves it in blocks of at most BLOCK bytes, so items straddle blocks.
   * Like a conversation, a read never goes past the end of a flushed message.
   */
  static final class Pipe extends RfcDriver {
    /**
     * devbuf reports 40 and block gives each control block a 40-byte buffer, so items longer than
     * that, or lying past that point, are split across reads.
     */
    static final int BLOCK = 40;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final LinkedList<byte[]> sent = new LinkedList<>(), in = new LinkedList<>();
    /**
     * When non-zero, wflush returns this code and moves no bytes, which models a partner that has
     * gone away.
     */
    int flushRc;
    Pipe(RfcIoOpenCntl c) { super(c); }
    public int open(RfcOptions o) { return 0; }
    public int accept(RfcAcceptInfo i) { return 0; }
    /**
     * Written bytes pile up in out until wflush turns them into one message in sent. The flag
     * argument is ignored.
     */
    public int write(byte[] b, int n, boolean f) { out.write(b, 0, n); return 0; }
    /**
     * Takes at most size bytes from the front message and puts any rest back in front, so one read
     * never mixes two messages. For example, a 100-byte message read with size 40 gives 40, 40 and
     * then 20 bytes. When nothing is queued, read returns 10.
     */
    public int read(byte[] b, int size, int[] r) {
      if (in.isEmpty()) return 10;
      byte[] m = in.removeFirst();
      r[0] = Math.min(size, m.length);
      System.arraycopy(m, 0, b, 0, r[0]);
      if (r[0] < m.length) in.addFirst(Arrays.copyOfRange(m, r[0], m.length));
      return 0;
    }
    public int rflush() { return 0; }
    public int wflush() { if (flushRc != 0) return flushRc; sent.add(out.toByteArray()); out.reset(); return 0; }
    public void close() { }
    public void wait(byte[] b, int s, int[] r) { r[0] = 0; }
    public void abort() { }
    public int devbuf() { return BLOCK; }
    /**
     * Listening ignores the timeout and behaves exactly like read.
     */
    public int listen(byte[] b, int s, int[] r, int t) { return read(b, s, r); }
    public void info(byte[] i) { }
    /**
     * Returns the requested protocol unchanged, so whatever the client offers is accepted.
     */
    public int proto(int sg, int p) { return p; }
  }

  /**
   * The block is allocated as PLAYBACK, but its channel is then replaced by a Pipe. pcs 2 marks a
   * two-byte codepage and also sets codepage. Setting m_bytes_free to the buffer length leaves the
   * whole 40 bytes free for the first write.
   */
  static RfcIoOpenCntl block(char role, String cp, int pcs) {
    RfcIoOpenCntl c = RfcIoControl.allocate(RfcIoOpenCntl.RFC_TYPE_PLAYBACK);
    c.rfc_role = role;
    c.own_type = "E";
    c.pcs = (byte) pcs;
    c.communication_cp = cp;
    if (pcs == 2) c.codepage = cp;
    c.channel = new Pipe(c);
    c.m_buffer = new byte[Pipe.BLOCK];
    c.m_buffer_length = c.m_bytes_free = Pipe.BLOCK;
    return c;
  }

  /** Hands the messages from wrote to the reader of to; returns the last one. */
  static byte[] send(RfcIoOpenCntl from, RfcIoOpenCntl to) throws Exception {
    // Unflushed output is flushed first so its bytes become a message. The flag is then reset so a
    // later send does not flush again. getLast throws if nothing has been flushed at all.
    if (from.output) { from.ab_rfcflush(); from.output = false; }
    Pipe p = (Pipe) from.channel, q = (Pipe) to.channel;
    byte[] last = p.sent.getLast();
    // All flushed messages move, in order, not only the last one.
    q.in.addAll(p.sent);
    p.sent.clear();
    return last;
  }

  static void feed(RfcIoOpenCntl to, int... bytes) {
    byte[] b = new byte[bytes.length];
    for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
    ((Pipe) to.channel).in.add(b);
  }

  static LZTable rows(int n) {
    LZTable t = new LZTable("ROWS");
    // The rows hold "row 0", "row 1" and so on, plus a 3-byte row of 7s, so rows differ in length
    // and the last one contains no text.
    for (int i = 0; i < n; i++) t.appendRow(("row " + i).getBytes());
    t.appendRow(new byte[] {7, 7, 7});
    return t;
  }

  static void assertSameRows(IRfcTable a, IRfcTable b) {
    assertEquals(a.getNumRows(), b.getNumRows());
    for (int i = 0; i < a.getNumRows(); i++) assertArrayEquals(a.getBytes(i), b.getBytes(i), "row " + i);
  }

  @Test
  void callWithLogonParametersAndTablesReadsBackInEachCodepage() throws Exception {
    // 1100 and 0100 use pcs 1, while 4102, 4103 and 4110 start with 41 and use pcs 2. The server
    // always starts as 1100 with pcs 1, and the asserts check that it takes both charset and pcs
    // from the client.
    for (String cp : new String[] {"1100", "0100", "4102", "4103", "4110"}) {
      int pcs = cp.startsWith("41") ? 2 : 1;
      RfcIoOpenCntl cl = block('C', cp, pcs), sv = block('S', "1100", 1);
      // Umlauts in the user, the function name and the parameter check that each codepage converts
      // non-ASCII text in both directions.
      cl.userid = "Müller";
      cl.auth = "geheim";
      cl.signon = true;
      cl.mandt = "001";
      cl.lang = "D";
      cl.rfc_uuid = GUID.Factory.createGUID();
      cl.rfc_uuid_set = true;
      cl.th_client_id = new byte[] {1, 2, 3};
      cl.protocol = cp.equals("1100") ? 1 : 0; // rows without their trailing run (772), else whole (771)
      RfcChars p = new RfcChars(cl, "TEXT", 10);
      p.setChars("Grüße".toCharArray());
      LZTable t = rows(3);
      Cpic head = new Cpic(cl);
      assertEquals(0, head.ab_drvfill(head.head()), "the header of a type A client");
      // The connection data is written before the call, and the server reads both with one
      // ab_RfcGetName. The asserts after that call check the logon fields before any parameter is
      // read.
      cl.ab_rfccon();
      RfcCall.ab_rfccxt2(cl, "Z_ÄTEST", new IRfcParameter[] {p}, null, new IRfcTable[] {t}, 0);
      send(cl, sv);

      assertEquals("Z_ÄTEST", RfcGetName.ab_RfcGetName(sv), cp);
      assertEquals(cp, sv.charset);
      assertEquals(pcs, sv.pcs);
      assertEquals("Müller", sv.userid, cp);
      assertEquals("geheim", sv.auth, cp);
      assertEquals("001", sv.mandt);
      assertEquals("D", sv.lang);
      assertEquals("E", sv.partner_type);
      assertArrayEquals(cl.rfc_uuid, sv.rfc_uuid);
      assertNotNull(sv.sessionId);
      RfcChars q = new RfcChars(sv, "TEXT", 10);
      // A parameter the server expects but the client never sent is left blank instead of raising
      // an error.
      RfcChars unknown = new RfcChars(sv, "OTHER", 10);
      LZTable u = new LZTable("ROWS");
      RfcGet.ab_rfcgetcall(sv, new IRfcParameter[] {unknown}, new IRfcParameter[] {q}, new IRfcTable[] {u});
      // The 10-char field is padded, hence the trim.
      assertEquals("Grüße", q.getChars().trim(), cp);
      assertEquals("", unknown.getChars().trim());
      assertArrayEquals(new byte[] {1, 2, 3}, sv.th_client_id);
      assertSameRows(t, u);
    }
  }

  /** A CPI-C driver, for its reading of the data that comes with a deallocation. */
  static final class Cpic extends CpicDriver {
    Cpic(RfcIoOpenCntl c) { super(c); }
    /**
     * open, accept, read and listen all return 1, so this driver cannot carry a connection. Only
     * closing and head are used.
     */
    public int open(RfcOptions o) { return 1; }
    public int accept(RfcAcceptInfo i) { return 1; }
    public int read(byte[] b, int s, int[] r) { return 1; }
    public int listen(byte[] b, int s, int[] r, int t) { return 1; }
    public int wflush() { return 0; }
    /**
     * Reads the data that arrives with a normal deallocation. The tests expect 0 for reply data
     * and 2 for an abort text, whose text getMessage then returns.
     */
    int closing(byte[] b) { return deallocated_normal_ext(1, b, b.length); }
    byte[] head() { return get_com_head(false); }
  }

  @Test
  void replyExceptionCallbackAndAbortReachTheCaller() throws Exception {
    RfcIoOpenCntl cl = block('C', "1100", 1), sv = block('S', "1100", 1);
    RfcChars out = new RfcChars(sv, "OUT", 10);
    out.setChars("done".toCharArray());
    // A callback of a built-in function, then the reply: RfcReceive serves the one and reads the other.
    RfcCall.ab_rfccxt2(sv, "RFC_PING", null, null, null, 0);
    // The callback is flushed as a message of its own before the reply is written, so the client
    // receives two messages.
    sv.ab_rfcflush();
    RfcCall.ab_rfcbxt(sv, new IRfcParameter[] {out}, null, null);
    send(sv, cl);
    RfcChars in = new RfcChars(cl, "OUT", 10);
    RfcApi.RfcReceive(cl.hrfc, new IRfcParameter[] {in}, null, null);
    assertEquals("done", in.getChars().trim());
    // The client's answer to the callback is now on its pipe, and the server reads it as an empty
    // reply.
    send(cl, sv);
    assertNull(RfcGet.ab_rfcgetreply(sv, null, null, null), "the callback's reply");

    RfcPut.ab_rfcraise(sv, "NOT_FOUND", "no such entry", "SR", 'E', "001", new String[] {"a", "b"});
    send(sv, cl);
    RfcGetException ge = assertThrows(RfcGetException.class, () -> RfcGet.ab_rfcgetreply(cl, null, null, null));
    // RfcGetException carries the parsed fields. Wrapping it with the handle gives the caller's
    // view: rc 2, the key as message, and the class, type, number and parameters of the message.
    RfcException re = new RfcException(ge, cl.hrfc);
    assertEquals(2, re.getRc());
    assertEquals("NOT_FOUND", re.getMessage());
    assertEquals("SR", re.getMessageClass());
    assertEquals('E', re.getMessageType());
    assertEquals("001", re.getMessageNumber());
    assertEquals("b", re.getMessageParameters()[1]);

    RfcCall.ab_rfcbxt(sv, null, null, null);
    Cpic reader = new Cpic(cl);
    assertEquals(0, reader.closing(send(sv, cl)), "a reply ends in FF FF: data, not a closing text");
    assertNull(RfcGet.ab_rfcgetreply(cl, null, null, null));
    // The abort closes the server block, and its bytes are still in the pipe's out buffer, where
    // the test collects them.
    RfcIoControl.ab_rfcabort(sv, "Kein Speicher");
    assertTrue(sv.closed);
    byte[] abort = ((Pipe) sv.channel).out.toByteArray();
    assertEquals(2, reader.closing(abort), "the abort text comes with the deallocation");
    assertEquals("Kein Speicher", reader.getMessage());
    ((Pipe) cl.channel).in.add(abort);                  // or as data before it
    RfcGetException down = assertThrows(RfcGetException.class, () -> RfcGet.ab_rfcgetreply(cl, null, null, null));
    // Read as data, the abort gives error group 104 with the abort text as the exception message.
    assertEquals(104, new RfcException(down, cl.hrfc).getErrorGroup());
    assertEquals("Kein Speicher", down.getMessage());

    RfcIoOpenCntl gone = block('S', "1100", 1);
    gone.accepted = true;
    ((Pipe) gone.channel).flushRc = 5;                  // the partner is gone: every flush fails
    RfcCall.ab_rfcbxt(gone, null, null, null);
    // The failed flush throws RfcIoException and marks the block closed.
    assertThrows(RfcIoException.class, gone::ab_rfcflush);
    assertTrue(gone.closed);
  }

  @Test
  void storedTableIsExpandedToItsLastRowAndACutOneFails() throws Exception {
    LZTable stored = new LZTable("*LZ*"), cut = new LZTable("*LZ*"), out = new LZTable("ROWS");
    stored.appendRow(new byte[] {123, 0, 0, -22, 0, 0, 0, 18, 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j'});
    assertEquals(0, ItStream.decompress(out, stored, 4));
    assertEquals(3, out.getNumRows());
    // The ten letters a to j in rows of length 4 give abcd, efgh and ij. So row 2 holds j at index
    // 1, which shows the last, shorter row is kept.
    assertEquals('j', out.getBytes(2)[1]);
    cut.appendRow(new byte[] {123, 0, 0, -22, 0, 0, 1, 0});  // 256 bytes said, 250 there
    // The timeout makes a decoder that loops on missing bytes fail the test instead of hanging it.
    // The cut table must give -2.
    assertEquals(-2, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> ItStream.decompress(out, cut, 4)));
  }

  @Test
  void transactionalCallIsShippedReplayedAndConfirmed() throws Exception {
    RfcIoOpenCntl cl = block('C', "1100", 1), sv = block('S', "1100", 1);
    cl.userid = "TRFCUSER";
    Set<String> tids = new HashSet<>();
    // 1000 IDs from one handle must all differ, and each is 24 upper-case hex digits.
    for (int i = 0; i < 1000; i++) tids.add(RfcApi.RfcCreateTransID(cl.hrfc));
    assertEquals(1000, tids.size());
    String tid = tids.iterator().next();
    assertTrue(tid.matches("[0-9A-F]{24}"), tid);

    RfcChars p = new RfcChars(cl, "TEXT", 10);
    p.setChars("abc".toCharArray());
    LZTable t = rows(20);
    // RfcQueueInsert reads the partner's answer from the same pipe, and with nothing queued the
    // Pipe's read would return 10.
    RfcCall.ab_rfcbxt(sv, null, null, null);   // the partner's reply, ready before the call
    send(sv, cl);
    RfcApi.RfcQueueInsert(cl.hrfc, "Z_TRFC", new IRfcParameter[] {p}, new IRfcTable[] {t}, null, 0, tid);
    send(cl, sv);
    // The server side reads ARFC_DEST_SHIP as the middleware does.
    assertEquals("ARFC_DEST_SHIP", RfcGetName.ab_RfcGetName(sv));
    ARFCSDATA data = new ARFCSDATA(sv, "DATA");
    ARFCSSTATE state = new ARFCSSTATE(sv, "STATE");
    RfcChars comment = new RfcChars(sv, "COMMENT", 72);
    RfcGet.ab_rfcgetcall(sv, new IRfcParameter[] {comment}, null, new IRfcTable[] {data, state});
    assertTrue(state.isActive() && data.isActive());
    state.getTable().firstRow();
    // The state row carries the TID in its field 0 and the client's user in field 8.
    assertEquals(tid, state.getTable().getString(0));
    assertEquals("TRFCUSER", state.getTable().getString(8));
    assertTrue(data.getNumRows() >= 3, "one row per block of " + ARFCSDATA.BLOCK_SIZE + " bytes");
    data.getTable().setRow(data.getNumRows() - 1);
    String last = new String(data.getTable().getByteArray(4), StandardCharsets.ISO_8859_1);
    // Trailing NULs are stripped first, because the last block is filled with zeros after the
    // call's closing FF FF.
    assertTrue(last.replaceAll("\0+$", "").endsWith("\u00ff\u00ff"), "the last block holds the call's end, then nothing");

    RfcPlaybackInfo info = new RfcPlaybackInfo();
    info.itab_h = data;
    // A playback connection reads the recorded ARFCSDATA rows instead of a network, so Z_TRFC is
    // dispatched as if it had just arrived.
    long h = RfcIoControl.ab_rfcaccept(RfcIoOpenCntl.RFC_TYPE_PLAYBACK, info);
    RfcIoOpenCntl pb = RfcIoControl.ab_rfccntl(h);
    assertEquals("Z_TRFC", RfcGetName.ab_RfcDispatchLoc(pb));
    RfcChars q = new RfcChars(pb, "TEXT", 10);
    LZTable u = new LZTable("ROWS");
    RfcApi.RfcGetData(h, new IRfcParameter[] {q}, null, new IRfcTable[] {u});
    assertEquals("abc", q.getChars().trim());
    assertSameRows(t, u);
    RfcApi.RfcSendData(h, null, null, null);
    // Once the reply has been sent, no recorded rows are left, so the next dispatch fails with rc
    // 6.
    RfcException end = assertThrows(RfcException.class, () -> RfcGetName.ab_RfcDispatchLoc(pb));
    assertEquals(6, end.getRc(), "the end of the recorded rows closes the replay");
    RfcApi.RfcClose(h);
    // After RfcClose the handle no longer resolves to a control block.
    assertNull(RfcIoControl.ab_rfccntl(h));

    // As before the ship, the partner's reply is queued first, this time for the confirm call.
    RfcCall.ab_rfcbxt(sv, null, null, null);
    send(sv, cl);
    RfcApi.RfcConfirmTransId(cl.hrfc, tid);
    send(cl, sv);
    assertEquals("ARFC_DEST_CONFIRM", RfcGetName.ab_RfcGetName(sv));
    RfcChars confirmed = new RfcChars(sv, "TID", 24);
    // CALLID and TID are both 24 chars. TID comes second and must hold the ID that was just
    // confirmed.
    RfcGet.ab_rfcgetcall(sv, new IRfcParameter[] {new RfcChars(sv, "CALLID", 24), confirmed}, null, null);
    assertEquals(tid, confirmed.getChars());
  }

  @Test
  void malformedItemsRaiseTheEnginesOwnErrors() throws Exception {
    int[][] bad = {
      {0x01, 0x01, 0, 0, 0, 8, 9, 2, 1, 1, 1, 1, 0, 0},   // RFC header of an unknown version
      {0x12, 0x34, 0, 0, 0, 0},                           // unknown item
      {0x01, 0x03, 0x80, 0, 0, 0},                        // negative length
      {0x05, 0x02, 0, 0, 0, 0, 0x01, 0x02, 0, 0, 0, 0},   // empty function name
      {0x05, 0x02, 0, 0, 0, 0, 0xFF, 0xFF},               // end before the name
    };
    // Each bad input gets a fresh block, so one failed parse cannot affect the next.
    for (int[] b : bad) {
      RfcIoOpenCntl sv = block('S', "1100", 1);
      feed(sv, b);
      assertEquals(22, assertThrows(RfcException.class, () -> RfcGetName.ab_RfcGetName(sv)).getRc(),
                   Arrays.toString(b));
    }
    RfcIoOpenCntl sv = block('S', "1100", 1);
    feed(sv, 0x01, 0x03, 0, 0, 0, 4, 0);                    // stream ends inside an item
    // Input that ends inside an item reports 6, the same code as the end of a replay, not the 22
    // of a malformed item.
    assertEquals(6, assertThrows(RfcException.class, () -> RfcGetName.ab_RfcGetName(sv)).getRc());
    RfcIoOpenCntl dt = block('S', "1100", 1);
    feed(dt, 0x03, 0x03, 0, 0, 0, 1, 0x41, 0xFF, 0xFF);     // table row without table
    RfcException e = assertThrows(RfcException.class, () -> RfcApi.RfcGetData(dt.hrfc, null, null, null));
    // A row that comes before any table is caught while reading data. RfcGetData's exception has
    // an RfcGetException with rc 19 as its cause.
    assertEquals(19, ((RfcGetException) e.getCause()).getRc());
  }
}
