/*
 * Exercises the record model: metadata built by hand through JCO.MetaData.addInfo becomes
 * structures, tables and parameter lists, whose values are set and read field by field and then
 * passed through the wire wrappers FlatStructure, NestedStructure, Parameter, TableParameter and
 * ComplexParameter and read back. Each test gets fresh metadata from its own helper, so the tests
 * share no state. Conversion failures are checked by the group of the thrown JCO.Exception through
 * the group helper. The XML tests write one parameter list and feed those bytes to both the
 * streaming and the one-piece reader, which must yield the same values.
 */
package com.sap.mw.jco;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import com.sap.mw.rfc.exceptions.RfcGetException;

class JCODataTest {

    /** The RFCSI structure and RFC_SYSTEM_INFO interface, cached as SapInfo caches them. */
    private static JCO.BasicRepository systemInfoRepository() {
        // RFCSI is 3 + 32 + 12 CHAR bytes at offsets 0, 3 and 35, so one row is 47 bytes, the
        // length the wire check below asserts. RFCSI_EXPORT is declared with no metadata of its
        // own, only the name RFCSI, yet the Function built from the template has RFCPROTO and
        // RFCDEST in that structure.
        JCO.BasicRepository rep = new JCO.BasicRepository("R");
        JCO.MetaData rfcsi = new JCO.MetaData("RFCSI");
        rfcsi.addInfo("RFCPROTO", 0, 3, 0, 0, null, "RFC log version", 0, null, null);
        rfcsi.addInfo("RFCDEST", 0, 32, 3, 0, null, "Destination", 0, null, null);
        rfcsi.addInfo("RFCSI_RESV", 0, 12, 35, 0, null, "Reserve", 0, null, null);
        rep.addStructureDefinitionToCache(rfcsi);
        JCO.MetaData f = new JCO.MetaData("RFC_SYSTEM_INFO");
        f.addInfo("CURRENT_RESOURCES", 8, 4, 0, 0, null, "", 2, null, null);
        f.addInfo("RFCSI_EXPORT", 17, 12, 4, 0, null, "", 2, "RFCSI", null);
        rep.addFunctionInterfaceToCache(f);
        return rep;
    }

    @Test
    void functionFromCachedMetadataCarriesExportsAndRfcsi() {
        IRepository rep = systemInfoRepository();
        JCO.ParameterList exp = new JCO.Function(rep.getFunctionTemplate("RFC_SYSTEM_INFO")).getExportParameterList();
        JCO.Structure rfcsi = exp.getStructure("RFCSI_EXPORT");
        rfcsi.setValue("011", "RFCPROTO");
        rfcsi.setValue("  DEST  ", "RFCDEST");

        // The structure goes to the wire as one row and comes back from it unchanged.
        Converter conv = new Converter("1100", "1100", false);
        // FlatStructure lays the fields out in order: "011" fills RFCPROTO's 3 bytes and "  DEST"
        // the first 6 of RFCDEST's 32, so the first 9 bytes read "011  DEST" and the whole row is
        // 47 bytes.
        byte[] row = new FlatStructure(rfcsi, "RFCSI_EXPORT", conv, 1, exp.flags).getBytes();
        assertEquals(47, row.length);
        assertEquals("011  DEST", new String(row, 0, 9, StandardCharsets.ISO_8859_1));
        JCO.Structure back = new JCO.Structure(rfcsi);
        // Entry 1 is RFCSI_EXPORT's place in the export list; setting it to 8 lets the check after
        // setBytes show that reading a row resets the entry to 0.
        exp.flags[1] = 8;
        new FlatStructure(back, "RFCSI_EXPORT", conv, 1, exp.flags).setBytes(row);
        // The leading blanks of "  DEST" come back, while the rest of the 32-byte field after it
        // is not part of the returned string.
        assertEquals("  DEST", back.getString("RFCDEST"));
        assertEquals(0, exp.flags[1]);

        // A structure holding a flat structure is marked 0x80 and sent through its flat copy.
        JCO.MetaData inner = new JCO.MetaData("INNER");
        // INNER is a 4-byte int N and a 2-byte T, 6 bytes in all, so IN takes OUTER's offsets 3 to
        // 8 and Z sits at 9, 10 bytes for OUTER.
        inner.addInfo("N", 8, 4, 0);
        inner.addInfo("T", 0, 2, 4);
        JCO.MetaData outer = new JCO.MetaData("OUTER");
        outer.addInfo("A", 0, 3, 0);
        outer.addInfo("IN", 17, 6, 3, 0, null, null, 0, "INNER", inner);
        outer.addInfo("Z", 0, 1, 9);
        JCO.MetaData pm = new JCO.MetaData("PL");
        pm.addInfo("O", 17, 10, 0, 0, null, null, 0, "OUTER", outer);
        JCO.ParameterList pl = new JCO.ParameterList(pm);
        // flags is indexed by parameter position, as entry 1 was for RFCSI_EXPORT above; & 0xff
        // reads entry 0 as unsigned so it can equal 0x80.
        assertEquals(0x80, pl.flags[0] & 0xff);
        JCO.Structure o = pl.getStructure("O");
        o.setValue("abc", "A");
        o.getStructure("IN").setValue(258, "N");
        o.getStructure("IN").setValue("xy", "T");
        o.setValue("z", "Z");
        // The nested fields land in one flat run of OUTER's 10 bytes: "abc", then N = 258 as 0, 0,
        // 1, 2 big endian, then "xy", then "z".
        byte[] flat = new NestedStructure(o, "O", conv, 0, pl.flags).getBytes();
        assertArrayEquals(new byte[] {'a', 'b', 'c', 0, 0, 1, 2, 'x', 'y', 'z'}, flat);
        JCO.ParameterList pl2 = new JCO.ParameterList(pm);
        // A fresh list from the same metadata is filled from those bytes, so N and T must come
        // back from offsets 3 and 7 into the inner structure.
        new NestedStructure(pl2.getStructure("O"), "O", conv, 0, pl2.flags).setBytes(flat);
        assertEquals(258, pl2.getStructure("O").getStructure("IN").getInt("N"));
        assertEquals("xy", pl2.getStructure("O").getStructure("IN").getString("T"));
        assertEquals("z", pl2.getStructure("O").getString("Z"));
    }

    private static JCO.Structure allTypes() {
        // One field per kind the next test converts, at running offsets: C 5 bytes at 0, D 8 at 5,
        // P 3 at 13 with 2 decimals, and so on up to B, 1 byte at 43, for 44 fixed bytes. STR,
        // XSTR and U come after at 44 with length 0 or -6; once U is set, the test reads its
        // length as 3.
        JCO.MetaData md = new JCO.MetaData("ALLTYPES");
        md.addInfo("C", 0, 5, 0);
        md.addInfo("D", 1, 8, 5);
        md.addInfo("P", 2, 3, 13, 2, null, null, 0, null, null);
        md.addInfo("T", 3, 6, 16);
        md.addInfo("X", 4, 3, 22);
        md.addInfo("N", 6, 4, 25);
        md.addInfo("F", 7, 8, 29);
        md.addInfo("I", 8, 4, 37);
        md.addInfo("S", 9, 2, 41);
        md.addInfo("B", 10, 1, 43);
        md.addInfo("STR", 29, 0, 44);
        md.addInfo("XSTR", 30, 0, 44);
        md.addInfo("U", 0, -6, 44);
        return new JCO.Structure(md);
    }

    /**
     * Runs r, requires a JCO.Exception and returns its group, so each check reads as the expected
     * group next to the call.
     */
    private static int group(Runnable r) {
        return assertThrows(JCO.Exception.class, r::run).getGroup();
    }

    @Test
    void eachFieldTypeConvertsOnSetAndGet() {
        JCO.Structure s = allTypes();
        // Before any set, D reads as null, P as zero at scale 2 and N as zeros filling its 4
        // digits.
        assertNull(s.getValue("D"));
        assertEquals(new BigDecimal("0.00"), s.getValue("P"));
        assertEquals("0000", s.getString("N"));

        // Text longer than C's 5 bytes keeps only its first 5 characters; a char is stored as a
        // one-character string.
        s.setValue("abcdefg", "C");
        assertEquals("abcde", s.getString("C"));
        s.setValue('x', "C");
        assertEquals("x", s.getString("C"));
        // D takes yyyy-MM-dd text and holds it as yyyyMMdd; read as an object it is a Date, which
        // the Calendar checks take apart.
        s.setValue("1996-09-24", "D");
        assertEquals("19960924", s.getString("D"));
        Calendar c = new GregorianCalendar();
        c.setTime((Date) s.getValue("D"));
        assertEquals(1996, c.get(Calendar.YEAR));
        assertEquals(Calendar.SEPTEMBER, c.get(Calendar.MONTH));
        // From one Date, T keeps only the time of day (124507) and D only the date (20010304).
        c.set(2001, Calendar.MARCH, 4, 12, 45, 7);
        s.setValue(c.getTime(), "T");
        assertEquals("124507", s.getString("T"));
        s.setValue(c.getTime(), "D");
        assertEquals("20010304", s.getString("D"));
        // P keeps 2 decimals, so -123.456 becomes -123.46, and getInt drops the fraction to give
        // -123.
        s.setValue("-123.456", "P");
        assertEquals(new BigDecimal("-123.46"), s.getValue("P"));
        assertEquals(-123, s.getInt("P"));
        // X is 3 bytes, so the 2-byte array gains a zero byte; its string form is hexadecimal, two
        // digits per byte.
        s.setValue(new byte[] {1, -2}, "X");
        assertArrayEquals(new byte[] {1, -2, 0}, s.getByteArray(s.indexOf("X")));
        assertEquals("01FE00", s.getString("X"));
        // N is zero-filled on the left to its 4 digits: 42 reads as 0042.
        s.setValue(42, "N");
        assertEquals("0042", s.getString("N"));
        s.setValue(1.5, "F");
        assertEquals(1.5, s.getDouble("F"));
        s.setValue("100000", "I");
        assertEquals(100000, s.getInt("I"));
        s.setValue(-300, "S");
        assertEquals(-300, s.getInt("S"));
        s.setValue(255, "B");
        assertEquals(Integer.valueOf(255), s.getValue("B"));
        s.setValue("text ", "STR");
        assertEquals("text ", s.getString("STR"));
        s.setValue(new byte[] {9}, "XSTR");
        assertEquals("09", s.getString("XSTR"));
        s.setValue("\u00e4bc", "U");
        assertEquals("\u00e4bc", s.getString("U"));
        assertEquals(3, s.getField("U").getLength());

        // Values that do not fit their field are conversion errors and leave it unchanged.
        assertEquals(122, group(() -> s.setValue("abc", "I")));
        assertEquals(100000, s.getInt("I"));
        // Each refused value lies just past one the field took earlier: S took -300 but refuses
        // 40000, B took 255 but refuses -1, and N took 42 but refuses the five digits of 12345.
        assertEquals(122, group(() -> s.setValue(40000, "S")));
        assertEquals(122, group(() -> s.setValue(-1, "B")));
        assertEquals(122, group(() -> s.setValue("12345", "N")));
        // A date needs a two-digit month and day; P refuses 99999 though it took -123.46; X
        // refuses the non-hex G; a Date cannot go into C, and C's text cannot be read as an int.
        assertEquals(122, group(() -> s.setValue("1996-9-24", "D")));
        assertEquals(122, group(() -> s.setValue("99999", "P")));
        assertEquals(122, group(() -> s.setValue("0G", "X")));
        assertEquals(122, group(() -> s.setValue(new Date(), "C")));
        assertEquals(122, group(() -> s.getInt("C")));
        assertEquals(131, group(() -> s.setValue("x", "NO_SUCH_FIELD")));   // a field that is not there

        // BigDecimals go into text and NUM fields as plain digits
        s.setValue(new BigDecimal("1E+3"), "C");
        // 1E+3 is written out as 1000, not in exponent form, and 1.20 keeps its trailing zero, so
        // the BigDecimal's scale decides the digits; in N, 1.2E+2 becomes 120, zero-filled to
        // 0120.
        assertEquals("1000", s.getString("C"));
        s.setValue(new BigDecimal("1.20"), "C");
        assertEquals("1.20", s.getString("C"));
        s.setValue(new BigDecimal("1.2E+2"), "N");
        assertEquals("0120", s.getString("N"));

        // Numbers go to the wire big endian, and a little endian partner's bytes are swapped.
        JCO.MetaData pm = new JCO.MetaData("P");
        pm.addInfo("I", 8, 4, 0);
        JCO.ParameterList pl = new JCO.ParameterList(pm);
        pl.setValue(0x01020304, 0);
        // With true as the Converter's last argument, the int 0x01020304 is sent as 1, 2, 3, 4,
        // and the received bytes 4, 3, 2, 1 are read back as the same value.
        Parameter p = new Parameter(pl, 0, new Converter("1100", "1100", true));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, p.getBytes());
        p.setBytes(new byte[] {4, 3, 2, 1});
        assertEquals(0x01020304, pl.getInt(0));
    }

    private static JCO.Table lines() {
        // Rows are 12 bytes: a 4-byte int NO, 6 bytes of TEXT and 2 of END, the layout the raw
        // rows fed to TableParameter below follow.
        JCO.MetaData md = new JCO.MetaData("LINES");
        md.addInfo("NO", 8, 4, 0);
        md.addInfo("TEXT", 0, 6, 4);
        md.addInfo("END", 0, 2, 10);
        return new JCO.Table(md);
    }

    @Test
    void tableRowsAreAppendedWalkedAndDeleted() {
        JCO.Table t = lines();
        assertTrue(t.isEmpty());
        // An empty table has no current row, so reading a field fails with group 131.
        assertEquals(131, group(() -> t.getString(1)));
        for (int i = 0; i < 3; i++) {
            t.appendRow();
            t.setValue(i, "NO");
            t.setValue("row" + i, "TEXT");
        }
        // appendRows leaves the cursor on the last appended row, index 4, whose NO reads 0 because
        // nothing was set there.
        t.appendRows(2);
        assertEquals(5, t.getNumRows());
        assertEquals(4, t.row);
        assertEquals(0, t.getInt("NO"));
        t.firstRow();
        StringBuilder seen = new StringBuilder();
        // The do-while reads the first row before nextRow is asked and stops when nextRow returns
        // false after the fifth, so five entries are seen, the two blank rows giving empty TEXT.
        do {
            seen.append(t.getString("TEXT")).append(';');
        } while (t.nextRow());
        assertEquals("row0;row1;row2;;;", seen.toString());
        t.setRow(1);
        assertEquals(1, t.getInt(0));
        // With 5 rows the valid indexes are 0 to 4, so 5 is refused with group 131.
        assertEquals(131, group(() -> t.setRow(5)));

        // A Structure made from the table has its row layout; copyFrom appends it as a sixth row
        // and leaves the cursor there, which is why TEXT reads copied at once.
        JCO.Structure s = new JCO.Structure(t);
        s.setValue(9, "NO");
        s.setValue("copied", "TEXT");
        t.copyFrom(s);
        assertEquals(6, t.getNumRows());
        assertEquals("copied", t.getString("TEXT"));

        // Rows go to the wire and come back through TableParameter.
        JCO.Table back = lines();
        // src hands out each row of t as bytes and dst appends them to back, so back ends with the
        // same 6 rows, row 5 being the copied one.
        TableParameter src = new TableParameter(t, "LINES", new Converter("1100", "1100", false));
        TableParameter dst = new TableParameter(back, "LINES", new Converter("1100", "1100", false));
        for (int r = 0; r < src.getNumRows(); r++)
            dst.appendRow(src.getBytes(r));
        back.setRow(5);
        assertEquals(9, back.getInt("NO"));
        assertEquals("copied", back.getString("TEXT"));
        // A short row before a full one does not cut the full one.
        TableParameter part = new TableParameter(lines(), "LINES", new Converter("1100", "1100", false));
        // The first row is only NO's 4 bytes; the second is a full 12 bytes, NO = 1, TEXT "text  "
        // and END "ok". END reading ok shows the full row is not cut to the short row's length.
        part.appendRow(new byte[] {0, 0, 0, 9});
        part.appendRow("\0\0\0\1text  ok".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("ok", part.getTable().getString("END"));

        t.deleteAllRows();
        assertEquals(0, t.getNumRows());
        assertTrue(t.isEmpty());
    }

    /** A parameter list with a structure holding a nested table, and a list table. */
    private static JCO.ParameterList nested() {
        // ROW's field name /NS/K contains slashes, which the XML writer turns into _-NS_-K; LIST
        // has one unnamed 3-byte field, so its rows are written as bare item values.
        JCO.MetaData row = new JCO.MetaData("ROW");
        row.addInfo("/NS/K", 0, 4, 0);
        row.addInfo("V", 8, 4, 4);
        JCO.MetaData st = new JCO.MetaData("ST");
        st.addInfo("NAME", 0, 10, 0);
        st.addInfo("DAY", 1, 8, 10);
        st.addInfo("ROWS", 99, 0, 18, 0, null, null, 0, "ROW", row);
        JCO.MetaData list = new JCO.MetaData("LIST");
        list.addInfo("", 0, 3, 0);
        JCO.MetaData pl = new JCO.MetaData("PL");
        pl.addInfo("S", 17, 0, 0, 0, null, null, 0, "ST", st);
        pl.addInfo("L", 99, 0, 0, 0, null, null, 0, "LIST", list);
        return new JCO.ParameterList(pl);
    }

    @Test
    void xmlReaderTakesNamedEntitiesFromAReaderOfShortReads() {
        // This reader hands out at most 8 characters a read, as stream readers may.
        java.io.Reader in = new java.io.StringReader("<PL><S><NAME>a&amp;b&lt;&apos;&ap;</NAME><DAY>20240229</DAY></S></PL>") {
            // At most 8 characters per call, so entities such as &amp; and the tags are split
            // across reads.
            public int read(char[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 8));
            }
        };
        JCO.ParameterList p = nested();
        new JCO.Record.XMLReader(p).parse(in);
        // Known entities are decoded, while the unknown &ap; is kept exactly as written.
        assertEquals("a&b<'&ap;", p.getStructure("S").getString("NAME"));
        assertEquals("20240229", p.getStructure("S").getString("DAY"));
    }

    @Test
    void xmlWrittenByXmlWriterIsReadBackByBothReaders() throws Exception {
        JCO.ParameterList pl = nested();
        JCO.Structure s = pl.getStructure("S");
        s.setValue("a<b&c>\td", "NAME");
        s.setValue("20240229", "DAY");
        JCO.Table rows = s.getTable("ROWS");
        rows.appendRow();
        rows.setValue("k1", "/NS/K");
        rows.setValue(-5, "V");
        rows.appendRow();
        rows.setValue("k2", "/NS/K");
        JCO.Table l = pl.getTable("L");
        l.appendRow();
        l.setValue("x", 0);
        l.appendRow();
        l.setValue("y", 0);

        // ComplexParameter sends the list as XML and receives it streamed and in one piece.
        ComplexParameter sent = new ComplexParameter(pl, "P 1", 0, new byte[1]);
        byte[] bytes = sent.getBytes();
        String xml = new String(bytes, StandardCharsets.UTF_8);
        assertTrue(xml.startsWith("<P_--201><S><NAME>a&#60;b&#38;c&#62;&#09;d</NAME>"), xml);
        assertTrue(xml.contains("<item><_-NS_-K>k1</_-NS_-K><V>-5</V></item>"), xml);
        assertTrue(xml.endsWith("<L><item>x</item><item>y</item></L></P_--201>"), xml);

        // The stream parser is fed after the root tag in small pieces, so that tags and values
        // span fills.
        JCO.ParameterList p1 = nested();
        p1.getStructure("S").setValue("old", "NAME");
        // The flag entry starts at 8, and receiveXmlDataFinished must leave it 0, as checked after
        // the loop.
        byte[] flags = {8};
        ComplexParameter streamed = new ComplexParameter(p1, "P 1", 0, flags);
        streamed.receiveXmlDataStarted();
        // The first piece is 12 bytes and each later one 7, so tags, entities and values are cut
        // at many points; NAME was set to old first so the parse must overwrite it.
        for (int i = 0, n = 12; i < bytes.length; i += n, n = 7)
            streamed.setXmlBytes(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + n)));
        streamed.receiveXmlDataFinished();
        assertEquals(0, flags[0]);
        // The DOM-less reader behind fromXML.
        JCO.ParameterList p2 = nested();
        new ComplexParameter(p2, "P 1", 0, new byte[1]).setBytes(bytes);

        for (JCO.ParameterList p : new JCO.ParameterList[] {p1, p2}) {
            JCO.Structure ps = p.getStructure("S");
            assertEquals("a<b&c>\td", ps.getString("NAME"));
            assertEquals("20240229", ps.getString("DAY"));
            JCO.Table pr = ps.getTable("ROWS");
            assertEquals(2, pr.getNumRows());
            pr.setRow(0);
            assertEquals("k1", pr.getString("/NS/K"));
            assertEquals(-5, pr.getInt("V"));
            pr.setRow(1);
            assertEquals("k2", pr.getString("/NS/K"));
            JCO.Table pl2 = p.getTable("L");
            assertEquals(2, pl2.getNumRows());
            pl2.setRow(1);
            assertEquals("y", pl2.getString(0));
        }

        // A document that ends inside the parameter, and text where a tag must begin.
        ComplexParameter broken = new ComplexParameter(nested(), "P", 0, new byte[1]);
        // The document stops after NAME without closing S or P, so finishing the stream throws an
        // RfcGetException whose message carries error 130.
        broken.receiveXmlDataStarted();
        broken.setXmlBytes("<P><S><NAME>x</NAME>".getBytes(StandardCharsets.UTF_8));
        RfcGetException ex = assertThrows(RfcGetException.class, broken::receiveXmlDataFinished);
        assertTrue(ex.getMessage().contains("(130) JCO_ERROR_XML_PARSER: XRFC document incomplete"), ex.getMessage());
        XRfcParser text = new XRfcParser(nested());
        // The text oops stands where a tag must begin, and parse fails with group 130.
        text.setBytes("<P><S>oops<".getBytes(StandardCharsets.UTF_8));
        assertEquals(130, group(text::parse));
    }

    @Test
    void streamedXmlIsReadWhereverItsPiecesEnd() throws Exception {
        JCO.ParameterList pl = nested();
        JCO.Table l = pl.getTable("L");
        for (int i = 0; i < 5000; i++) {
            l.appendRow();
            l.setValue("x" + i % 10, 0);
        }
        // Each list row is written as <item>xN</item>, 15 bytes, so 5000 rows give over 75000
        // bytes and the cuts at 20000 and 20100 fall inside the document.
        byte[] bytes = new ComplexParameter(pl, "P", 0, new byte[1]).getBytes();
        // The root tag is split; then a piece leaves bytes beyond one fill, a small one takes them
        // all, and the last leaves more than the first left.
        JCO.ParameterList p = nested();
        ComplexParameter streamed = new ComplexParameter(p, "P", 0, new byte[1]);
        streamed.receiveXmlDataStarted();
        int[] ends = {2, 20000, 20100, bytes.length};
        for (int i = 0, from = 0; i < ends.length; from = ends[i++])
            streamed.setXmlBytes(Arrays.copyOfRange(bytes, from, ends[i]));
        streamed.receiveXmlDataFinished();
        assertEquals(5000, p.getTable("L").getNumRows());
        p.getTable("L").setRow(4999);
        // Row 4999 was set from 4999 % 10 = 9, so it must read x9.
        assertEquals("x9", p.getTable("L").getString(0));
    }
}
