/*
 * Reads an XML document out of a char array with a single forward cursor and fills a JCO record
 * from it, handing every text value to the subclass's store(). parse() skips one leading "<?...?>"
 * prolog and reads the root tag, taking the namespace mode from its attributes, and then recurses
 * through the elements. nextStatement loops over sibling start tags, and nextElement matches each
 * tag either to a table-row item tag or to a record field by name. For structure and table fields
 * it recurses, and otherwise nextValue decodes the text. Tag names and values are rewritten in
 * place inside m_buffer, so the caller's array passed to parse(char[], int, int) is changed. A
 * reader built with a parent starts on the parent's buffer at the parent's cursor.
 */
package com.sap.mw.jco.util;

import com.sap.mw.jco.JCO;

import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;

/*****************************************************************
 * This abstract class is the base class of all XML parser of the Java Connector.
 * It provides utility methods. To create a concrete class an inheriting class has to implement
 * the abstract method store(), which defines what to do, if a value tag is found.
 ****************************************************************/
public abstract class XMLReaderBase {

    public static final String NAMESPACE_URN_SAP_RFC = "";
    protected static final int NAMESPACE_URN_SAP_RFC_MODE = 0;

    // xmlns "urn:sap-com:document:sap:soap:functions:uc-style";
    public static final String NAMESPACE_URN_SOAP_UC = "urn:sap-com:document:sap:soap:functions:uc-style";
    protected static final int NAMESPACE_URN_SOAP_UC_MODE = 1;

    private static final int TAG_START = 0;

    private static final int TAG_END   = 1;

    private static final String ITEM_UPPER = "ITEM";

    private static final String ITEM_LOWER = "item";

    /**
     * Upper-case hex digits used by escape() to write the two digits after "_--".
     */
    private static final char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7',
                                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Scratch space for escape(); it only ever grows, to five chars per input char, and is reused
     * across calls.
     */
    private char[] tagBuffer = new char[0];

    /**
     * Set only by the two-argument constructor, whose buffer and cursor this reader starts from.
     */
    protected XMLReaderBase m_parent;

    // The Record object, that has to be filled with the results of the parserun
    protected JCO.Record m_record;

    // the XML string, that is parsed re-presented by six fields:
    protected char[] m_buffer;

    /**
     * Read cursor into m_buffer; every scanning method advances it and leaves it on the next
     * unread char.
     */
    protected int    m_offset;

    /**
     * Exclusive end index of the usable data in m_buffer; every read checks the cursor against it.
     */
    protected int    m_length;

    /**
     * Index of the first char of the last tag's name, just past any "prefix:" part.
     */
    protected int    m_tag_start;

    /**
     * Inclusive index of the last char of the last tag's name; after unescaping it marks the end
     * of the shortened name.
     */
    protected int    m_tag_end;

    /**
     * Result of the last nextTag() call, TAG_START or TAG_END, kept for subclasses.
     */
    protected int    m_tag_typ;

    /**
     * Set only while the root tag is scanned, and only when that tag has attributes; otherwise the
     * value from the previous parse on this instance stays.
     */
    private int      m_namespace_mode = NAMESPACE_URN_SAP_RFC_MODE;

    /**
     * Size of the first read buffer in parse(Reader) and of each later growth step.
     */
    private final static int MAX_CHUNK_SIZE = 1024 * 10;

    /**
     * Marker stored in the local type of nextElement() when a tag is an item tag rather than a
     * field name; it is compared only there.
     */
    private final static int TYPE_ITEM      = 133;

    // entity handling stuff: the names amp, apos, lt, gt and quot, one after another, each
    // followed by ';' at the slot that holds its value. Slot 0 means no entity; on a mismatch the
    // search goes on at the slot entitySearchIdxs names (apos after the 'a' of amp).
    private static char[]   entitySearchChars = { ';', 'a', 'm', 'p', ';', 'p', 'o', 's', ';',
                                                  'l', 't', ';', 'g', 't', ';', 'q', 'u', 'o', 't', ';' };

    /**
     * Only slot 2 has a fallback: after "a", a char other than 'm' retries at slot 5, so "apos" is
     * found. A zero ends the search as a mismatch.
     */
    private static int[]    entitySearchIdxs  = { 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Value of the entity whose ';' sits at each slot; zero in any other slot, so a ';' reached
     * part way through a name such as "&am;" is not decoded.
     */
    private static char[]   entityValues      = { 0, 0, 0, 0, '&', 0, 0, 0, '\'', 0, 0, '<', 0, 0, '>',
                                                  0, 0, 0, 0, '"' };

    /**
     * Start slot in entitySearchChars for each possible first letter of an entity name; letters
     * left at zero start no named-entity search.
     */
    private static int[]    lookupFirstChar   = new int[127];

    static {
        lookupFirstChar['a'] = 1;
        lookupFirstChar['l'] = 9;
        lookupFirstChar['g'] = 12;
        lookupFirstChar['q'] = 15;
    }

    /**
     * Top-level reader with an empty buffer until parse() supplies one.
     */
    protected XMLReaderBase(JCO.Record record) {
        this(null, record);
    }

    /**
     * A child reader continues in the parent's buffer from the parent's cursor, so it can fill a
     * sub-record from the same document.
     */
    protected XMLReaderBase(XMLReaderBase parent, JCO.Record record) {
        super();
        this.m_parent = parent;
        this.m_record = record;

        if (this.m_parent == null) {
            // create a buffer for the XML string
            this.m_buffer = new char[0];
            this.m_offset = 0;
            this.m_length = 0;
        } else {
            // Reuse the buffer of the parent XML parser
            this.m_buffer = this.m_parent.m_buffer;
            this.m_offset = this.m_parent.m_offset;
            // The end bound is the full array length, not the parent's m_length.
            this.m_length = this.m_buffer.length;
        }
        // The target record is cleared here, before any parse call fills it.
        this.m_record.clear();
    }

    /**
     * Parses an XML string specified by the argument s.
     */
    public void parse(String s) {
        // Above trace level 9 the whole input is traced, with a newline inserted at every 80th
        // position of the growing buffer, so each traced line holds 79 input chars.
        if (JCO.getTraceLevel() > 9) {
            StringBuffer buf = new StringBuffer(s);
            for (int i = 0; i < buf.length(); i += 80) {
                buf.insert(i, "\n");
            }
            JCO.fireTrace(10, "[JAV-LAYER] XMLReaderBase.parse():\n"
                    + buf.toString());
        }
        // Parses a private copy, so the in-place rewriting of names and values never touches the
        // caller's string.
        char[] buffer = new char[s.length()];
        s.getChars(0, buffer.length, buffer, 0);
        this.parse(buffer, 0, buffer.length);
    }

    /**
     * Parses an XML string specified by the character atbuffer starting from
     * atbuffer[offset] of the given length
     */
    public void parse(char atbuffer[], int offset, int length) {
        // Any failure is caught so it can be traced with its stack at trace level 1 or more before
        // runtime exceptions and errors are thrown again unchanged.
        Throwable exception = null;
        try {
            this.m_buffer = atbuffer;
            this.m_offset = offset;
            this.m_length = length;

            this.nextProlog();
            // The root tag is read with unescaping and namespace scanning. A self-closing root
            // such as "<r/>" returns TAG_END (1) and fills nothing; otherwise its children fill
            // the record and its closing tag is consumed.
            if (nextTag(true, true) != 1) {
                nextStatement(this.m_record, false);
                nextTag(false);
            }
        } catch (Throwable thr) {
            exception = thr;
        }

        if (JCO.getTraceLevel() > 0 && exception != null) {
            StringWriter writer = new StringWriter();
            exception.printStackTrace(new PrintWriter(writer, true));
            JCO.fireTrace(1,
                    "[JAV-LAYER] XMLReaderBase.parse() throws exception \n"
                            + writer.toString());
        }
        if (exception != null) {
            if (exception instanceof RuntimeException)
                throw (RuntimeException) exception;
            if (exception instanceof Error)
                throw (Error) exception;
        }
    }

    /**
     * Parses an XML string specified by the reader.
     */
    public void parse(Reader reader) {
        // Reads the whole stream into memory before parsing; a read returning 0 or -1 ends input.
        int len = 0;
        char chunk[];
        try {
            chunk = new char[MAX_CHUNK_SIZE];
            int ret;
            while ((ret = reader.read(chunk, len,
                    chunk.length - len)) > 0) {
                len += ret;
                // a short read fills the chunk further; only the end of the input stops reading
                if (len < chunk.length)
                    continue;
                char buffer[] = chunk;
                // The buffer grows by MAX_CHUNK_SIZE each time it is full: for 25000 chars it goes
                // 10240, 20480, 30720, and the final len of 25000 is what gets parsed.
                chunk = new char[len + MAX_CHUNK_SIZE];
                System.arraycopy(buffer, 0, chunk, 0, buffer.length);
            }

        } catch (Exception ex) {
            // Any exception raised while reading, including IOException, is rethrown as a JCO
            // parser error carrying its message.
            throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER", ex.getMessage());
        }
        parse(chunk, 0, len);
    }

    /**
     * Advances past chars that Character.isWhitespace accepts; stops at the end bound.
     */
    private final void skipWhitespaces() {
        char c = this.m_offset < this.m_length ? this.m_buffer[this.m_offset]
                : 0;
        while (Character.isWhitespace(c) && this.m_offset < this.m_length) {
            this.m_offset++;
            c = this.m_offset < this.m_length ? this.m_buffer[this.m_offset]
                    : 0;
        }
    }

    /**
     * Skips leading whitespace and at most one "<?...?>" instruction. The cursor ends just past
     * its first '>', so in "<?xml version=\"1.0\"?><a>" it lands on "<a>".
     */
    private void nextProlog() {
        skipWhitespaces();

        char c = this.m_offset < this.m_length ? this.m_buffer[this.m_offset]
                : 0;
        char d = this.m_offset < this.m_length ? this.m_buffer[this.m_offset + 1]
                : 0;

        // Consumes chars up to and including the first '>'.
        if (c == '<' && d == '?') {
            c = this.m_offset < this.m_length ? this.m_buffer[this.m_offset++]
                    : 0;
            while ((this.m_offset < this.m_length) && (c != '>')) {
                c = this.m_offset < this.m_length ? this.m_buffer[this.m_offset++]
                        : 0;
            }
        }
    }

    /**
     * Calls nextElement for each sibling start tag until it finds "</", any non-tag char or the
     * end of input. With isStructure set, it first checks whether the first child is an item tag,
     * which means rows of a table nested in field 0.
     */
    private void nextStatement(JCO.Record record, boolean isStructure) {
        skipWhitespaces();

        char c = this.m_offset < this.m_length ? this.m_buffer[this.m_offset]
                : 0;
        char d = this.m_offset < this.m_length ? this.m_buffer[this.m_offset + 1]
                : 0;

        // The first child tag is peeked with nextTag(false), so its name is still escaped; that is
        // why the record name is compared through escape() here.
        if (isStructure && c == '<' && d != '/') {
            String itemName;
            String curElemName;

            // The cursor is restored after the peek so the loop below reads the same tag again.
            int savedOffset = this.m_offset;
            nextTag(false);

            // Table elements are represented by ITEM tags (or the escaped
            // record name) in the SOAP namespace,
            // lower-case item tags otherwise.
            if (m_namespace_mode == NAMESPACE_URN_SOAP_UC_MODE) {
                itemName = (record.getName() == null) ? ITEM_UPPER : escape(record.getName());
            } else {
                itemName = ITEM_LOWER;
            }

            curElemName = new String(this.m_buffer, this.m_tag_start, this.m_tag_end - this.m_tag_start + 1);

            this.m_offset = savedOffset;
            if (curElemName.equals(itemName)) {
                // An item tag directly under a table row switches the target to the table held in
                // field 0 of that row.
                if (record instanceof JCO.Table) {
                    record = ((JCO.Table) record).getTable(0);
                } else {
                    throw new JCO.Exception(
                            130,
                            "JCO_ERROR_XML_PARSER",
                            "XML represents a nested table in record "
                                    + record.getName()
                                    + ". Not fitting to real structure.");
                }
            }
        }

        // Each pass reads one complete child element, including its closing tag.
        while (c == '<' && d != '/') {
            nextElement(record);
            skipWhitespaces();

            c = this.m_offset < this.m_length ? this.m_buffer[this.m_offset]
                    : 0;
            d = this.m_offset < this.m_length ? this.m_buffer[this.m_offset + 1]
                    : 0;
        }
    }

    private int nextTag(boolean doUnescape) {
        return this.nextTag(doUnescape, false);
    }

    /**
     * Reads one tag and returns TAG_END for "</x>", "<x/>" or any '/' seen before '>', otherwise
     * TAG_START (0). The name bounds go to m_tag_start and m_tag_end, and the cursor ends just
     * past '>'.
     */
    private int nextTag(boolean doUnescape, boolean scanNamespace) {
        int     typ        = 0;
        boolean withUndsc = false;
        boolean isNamespace = false;

        skipWhitespaces();

        char c = this.m_offset < this.m_length ? this.m_buffer[this.m_offset] : 0;
        // The error text shows up to 10 chars on each side of the cursor.
        if (c != '<') {
            throw new JCO.Exception(
                    130,
                    "JCO_ERROR_XML_PARSER",
                    "Expecting a tag to begin with '<' instead of '"
                            + c
                            + ""
                            + new String(this.m_buffer, Math.max(0,
                                    this.m_offset - 10),
                                    Math.min(10, this.m_offset)
                                            + Math.min(this.m_length
                                                    - this.m_offset, 10))
                            + "\"");
        }

        ++this.m_offset;
        c = this.m_offset < this.m_length ? this.m_buffer[this.m_offset] : 0;
        // A '/' right after '<' marks a closing tag and is not part of the name.
        if (c == '/') {
            typ = TAG_END;
            ++this.m_offset;
        }
        this.m_tag_start = this.m_tag_end = this.m_offset;
        c = this.m_offset < this.m_length ? this.m_buffer[this.m_offset++] : 0;

        // The name ends at a space or '>' and only a single space is checked as the separator;
        // each consumed name char moves m_tag_end on by one.
        for (; this.m_offset < this.m_length && c != ' ' && c != '>'; c = this.m_offset < this.m_length
                ? this.m_buffer[this.m_offset++]
                : 0) {
            if (c == '/') {
                typ = TAG_END;
            } else {
                // An "_-" start makes the name a candidate for unescaping below.
                if ((c == '_')
                        && ((this.m_offset < this.m_length ? this.m_buffer[this.m_offset]
                                : 0) == '-')) {
                    withUndsc = true;
                    ++this.m_tag_end;
                } else if (c == ':' && !isNamespace) {
                    isNamespace = true;
                    this.m_tag_start = this.m_offset;
                    this.m_tag_end = this.m_offset;
                } else {
                    ++this.m_tag_end;
                }
            }
        }

        // The loop counts one position past the name; this makes m_tag_end inclusive: "<ab>" gives
        // the bounds of "a" and "b".
        --this.m_tag_end;
        // The rest of the tag, such as attributes, is skipped up to '>'; a '/' there marks a
        // self-closing tag.
        if (!scanNamespace) {
            while (this.m_offset < this.m_length && c != '>') {
                if (c == '/') {
                    typ = TAG_END;
                }
                c = this.m_buffer[this.m_offset++];
            }
        } else {
            int offset = this.m_offset;

            while (this.m_offset < this.m_length && c != '>') {
                if (c == '/') {
                    typ = TAG_END;
                }
                c = this.m_buffer[this.m_offset++];
            }
            // Only attribute text longer than one char is inspected; a tag ending right after its
            // name leaves the mode unchanged.
            if (this.m_offset - offset > 1) {
                String namespace = new String(this.m_buffer, offset, this.m_offset - offset - 1);

                // The mode depends only on whether the SOAP uc-style URN appears somewhere in the
                // attribute text.
                if (namespace.indexOf(NAMESPACE_URN_SOAP_UC) >= 0) {
                    m_namespace_mode = NAMESPACE_URN_SOAP_UC_MODE;
                } else {
                    m_namespace_mode = NAMESPACE_URN_SAP_RFC_MODE;
                }
            }
        }
        // Reaching the end of input without '>' is an error.
        if (c != '>') {
            throw new JCO.Exception(
                    130,
                    "JCO_ERROR_XML_PARSER",
                    "Expecting a tag to end with '>' instead of '"
                            + c
                            + ""
                            + new String(this.m_buffer, Math.max(0,
                                    this.m_offset - 10),
                                    Math.min(10, this.m_offset)
                                            + Math.min(this.m_length
                                                    - this.m_offset, 10))
                            + "\"");
        }

        // Replace all escape sequences _-- by the escaped character e.g.
        // _--2F by /
        if (doUnescape && withUndsc) {
            // Compacts the name in place, with j writing behind i. "_--XY" becomes the char with
            // hex code XY, "_-" followed by another char becomes '/', and a lone '_' is kept. For
            // example "a_--2Fb" becomes "a/b".
            int i = this.m_tag_start;
            int j = this.m_tag_start;

            while (i <= this.m_tag_end) {
                // Found an underscore, search for a dash
                if (this.m_buffer[i] == '_') {
                    // Each ++i consumes one char of the sequence, so for "_-x" the 'x' is left for
                    // the next pass to copy.
                    if (this.m_buffer[++i] == '-') { // escape sequence
                        if (this.m_buffer[++i] == '-') { // Found _--
                            ++i;
                            try {
                                // Get the two hex digits
                                this.m_buffer[j++] = (char) Integer.parseInt(
                                        new String(this.m_buffer, i, 2), 16);
                                i += 2;
                            } catch (NumberFormatException e) {
                                throw new JCO.Exception(
                                        130,
                                        "JCO_ERROR_XML_PARSER",
                                        "Illegal escape sequence _--" + new String(this.m_buffer, i, 2) + " encountered");
                            }
                        } else { // _-x --> replace _- by /
                            this.m_buffer[j++] = '/';
                        }
                    } else { // _x --> keep the underscore
                        this.m_buffer[j++] = '_';
                    }
                } else {
                    this.m_buffer[j++] = this.m_buffer[i++];
                }
            }
            // Chars between the new end and the old one stay in the buffer but lie outside the
            // name bounds.
            this.m_tag_end = j - 1;
        }
        this.m_tag_typ = typ;
        return typ;
    }

    /**
     * Reads the next TAG or value from the XML string and assigns a field or a
     * a row of a table to the corresponding element of the record object.
     */
    public void nextElement(JCO.Record record) {
        // A self-closing tag returns here, so its field gets no value and no closing tag is read.
        if (nextTag(true) == TAG_END) {
            return;
        }
        // A start tag must be followed by content or a closing tag.
        if (this.m_offset >= this.m_length) {
            throw new JCO.Exception(130, "JCO_ERROR_XML_PARSER",
                    "Unexpecting end of buffer after <"
                            + new String(this.m_buffer, this.m_tag_start,
                                    this.m_tag_end - this.m_tag_start + 1)
                            + ">");
        }

        int type = -1;

        String name = new String(this.m_buffer, this.m_tag_start, this.m_tag_end - this.m_tag_start + 1);
        int i = -1;

        // Table elements are usually specified by ITEM tags in the SAP Namespace
        // for structures the name of that tag represents the structure name in the
        // SAP Namespace. lowercased item tags otherwise.
        String item_tag = null;
        // Here the tag was read with unescaping, so the item name is compared with the plain
        // record name, unlike the escaped compare in nextStatement.
        if (m_namespace_mode == NAMESPACE_URN_SOAP_UC_MODE) {
            item_tag = (record.getName() == null) ? ITEM_UPPER : record.getName();
        } else {
            item_tag = ITEM_LOWER;
        }

        // The tag name is compared straight from the buffer, with no String built for the item
        // check.
        if (equals(this.m_buffer, this.m_tag_start, this.m_tag_end - this.m_tag_start + 1, item_tag)) {
            type = TYPE_ITEM;
        } else {
            // Any failure of the name lookup or the type query leaves i at -1, which marks the tag
            // as unknown.
            try {
                i = record.indexOf(new String(this.m_buffer, this.m_tag_start, this.m_tag_end - this.m_tag_start + 1));
                type = record.getType(i);
            } catch (Exception e) {
                i = -1;
            }
        }

        // Each item tag appends one row, and the new row becomes the target of the values that
        // follow.
        if (type == TYPE_ITEM && (record instanceof JCO.Table)) {
            JCO.Table table = (JCO.Table) record;
            table.appendRow();
            // A table whose only field is unnamed and plain holds the item text directly, as in
            // "<item>abc</item>", when no child tag starts at once.
            if ((table.getNumFields() == 1) && (table.getName(0).length() == 0)
                    && !table.isTable(0) && !table.isStructure(0)
                    && this.m_buffer[this.m_offset] != '<') {
                nextValue(record, 0, true);
            } else {
                nextStatement(record, true);
            }
        } else if (i >= 0) {
            // 17: structure, 99: table
            if (type == 17 || type == 99) {
                // The comment above gives these codes; the sub-record is filled by a nested
                // nextStatement, and a table field's item tags then append rows to it.
                nextStatement((JCO.Record) record.getValue(i), false);
            } else {
                nextValue(record, i, true);
            }
        } else {
            // Text of an unknown tag, or of an item tag under a non-table record, is read but not
            // stored.
            nextValue(record, i, false);
        }
        // Consumes the element's closing tag.
        nextTag(false);
    }

    /**
     * Parser for numeric escaped entities &#
     */
    private void unescapeValue() {
        int i = this.m_offset;
        int j = this.m_offset;
        int numvalue = 0;
        if (this.m_buffer[i++] == '&' && i < this.m_length) {
            if (this.m_buffer[i++] != '#' || i >= this.m_length)
                return;
            char c = this.m_buffer[i++];
            while (i < this.m_length && c >= '0' && c <= '9') {
                numvalue = numvalue * 10 + (c - '0');
                c = this.m_buffer[i++];
            }
            if (c != ';')
                return;
            this.m_offset = i;
            this.m_buffer[j++] = (char) numvalue;
            System.arraycopy(this.m_buffer, this.m_offset, this.m_buffer, j,
                    this.m_length - this.m_offset);
            this.m_length -= this.m_offset - j;
            this.m_offset = j - 1;
            return;
        }
    }

    /**
     * Reads the next value from the XML string and assigns a field to the
     * corresponding element of the record object.
     */
    private void nextValue(JCO.Record record, int index, boolean doStore) {
        // Reads text up to the next '<', decodes entities in place and passes the decoded span to
        // store() when doStore is set. For example "a&lt;b</x>" becomes "a<b" with length 3, and
        // the cursor is left on the '<' of "</x>".
        char c = this.m_offset < this.m_length ? this.m_buffer[this.m_offset]
                : 0;
        char d = this.m_offset + 1 < this.m_length ? this.m_buffer[this.m_offset + 1]
                : 0;

        // An empty element stores nothing, so store() is not called for it.
        if (c == '<' && d == '/') {
            return;
        }

        int valueStart = this.m_offset;
        int valueEnd = this.m_offset;
        int entityIndex, searchIndex;
        char ch;

        // Copy the value in place up to the next markup character,
        // translating entities like &gt; and &#62;
        while (this.m_offset < this.m_length) {
            // Decoded chars are written at valueEnd, which never passes the read cursor, so the
            // in-place copy stays behind the data still to be read.
            ch = this.m_buffer[this.m_offset++];
            if (ch == '<') { // Found the markup character for the next tag
                break;
            }
            if (ch == '&' && this.m_offset < this.m_length) { // Find &, check if we can find an entity
                // A decimal reference such as "&#65;" becomes 'A'. Without a closing ';' the
                // cursor returns to '#', so the '&' and the following chars are copied as plain
                // text.
                if (this.m_buffer[this.m_offset] == '#') { // last character was '&', search for numeric entity
                    entityIndex = this.m_offset;
                    int numvalue = 0;
                    this.m_offset++;
                    while (this.m_offset < this.m_length && (d = this.m_buffer[this.m_offset++]) >= '0' && d <= '9') {
                        numvalue = numvalue * 10 + (d - '0');
                    }
                    if (d == ';') {
                        ch = (char) numvalue;
                    } else {
                        this.m_offset = entityIndex;
                    }
                } else if (this.m_buffer[this.m_offset] < 127) { // lookup the next entity in the fast lookup tables
                    // Codes of 127 and above are excluded because lookupFirstChar has only 127
                    // entries.
                    entityIndex = this.m_offset;
                    // For "&apos;": slot 1 matches 'a', slot 2 'm' misses 'p' and falls back to
                    // slot 5, and "pos" then reaches slot 8 at the ';', giving '\''.
                    searchIndex = lookupFirstChar[this.m_buffer[entityIndex]];
                    while (entityIndex < this.m_length && this.m_buffer[entityIndex] != ';' && this.m_buffer[entityIndex] != '<' && searchIndex != 0) {
                        if (entitySearchChars[searchIndex] != this.m_buffer[entityIndex]) {
                            // A miss moves to the fallback slot without advancing in the buffer; a
                            // fallback of 0 ends the loop.
                            searchIndex = entitySearchIdxs[searchIndex];
                            continue;
                        }
                        entityIndex++;
                        searchIndex++;
                    }
                    char value;
                    // The entity is replaced only when the search stopped on ';' at a slot with a
                    // value; otherwise the '&' is kept and the following chars are copied as they
                    // are.
                    if (entityIndex <= this.m_length && this.m_buffer[entityIndex] == ';' && ((value = entityValues[searchIndex]) != 0)) {
                        ch = value;
                        this.m_offset = ++entityIndex;
                    }
                }
            }
            this.m_buffer[valueEnd++] = ch; // copy normal char and translated entity
        }
        // The loop consumed the '<' before stopping, so the cursor steps back to it for the next
        // nextTag() call.
        this.m_offset--; // Leave index on markup char of next markup found
        if (doStore)
            store(record, this.m_buffer, valueStart, valueEnd - valueStart, index);
    }

    /**
     * This method assigns a field to the corresponding element of the Record
     * object.
     */
    protected abstract void store(JCO.Record table, char[] buffer,
            int start_idx, int length, int index);

    /**
     * Compares a span of the buffer with a string char by char, checking the length first.
     */
    private boolean equals(char[] in, int start, int len, String str) {
        if (str.length() != len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (in[start + i] != str.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the escaped tag form of a record name, the reverse of the unescaping in nextTag().
     * Letters and '_' are kept, and so are digits and '.' except in first position. "/" becomes
     * "_-" and any other char becomes "_--" plus two hex digits, so "/A B" becomes "_-A_--20B".
     */
    private String escape(String in) {
        int j = 0;
        int len = in.length();
        // Five chars is the longest form of one input char, "_--" plus two digits.
        if (len * 5 > this.tagBuffer.length) {
            this.tagBuffer = new char[len * 5];
        }
        for (int i = 0; i < len; i++) {
            char ch = in.charAt(i);
            if (((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z'))
                    || (ch == '_')
                    || ((i > 0) && ((ch >= '0') && (ch <= '9') || (ch == '.')))) {
                this.tagBuffer[j++] = ch;
            } else if (ch == '/') {
                this.tagBuffer[j++] = '_';
                this.tagBuffer[j++] = '-';
            } else {
                this.tagBuffer[j++] = '_';
                this.tagBuffer[j++] = '-';
                this.tagBuffer[j++] = '-';
                // The high digit comes from bits 4 to 7 of the char and the low digit from bits 0
                // to 3.
                this.tagBuffer[j++] = hex[(ch >> 4) & 0x0F];
                this.tagBuffer[j++] = hex[(ch >> 0) & 0x0F];
            }
        }
        return new String(this.tagBuffer, 0, j);
    }

}
