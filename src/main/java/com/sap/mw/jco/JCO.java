package com.sap.mw.jco;

import com.sap.mw.jco.util.XMLReaderBase;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Static entry point of the connector. It holds the data containers (metadata, records,
 * structures, tables, parameter lists and functions), the repository, the exceptions, the
 * listener interfaces, the trace and the connections.
 * <p>
 * Field type codes: 0 CHAR, 1 DATE, 2 BCD, 3 TIME, 4 BYTE, 6 NUM, 7 FLOAT, 8 INT, 9 INT2,
 * 10 INT1, 17 STRUCTURE, 29 STRING, 30 XSTRING, 42 XMLDATA, 99 TABLE.
 */
public class JCO
{
  /**
   * Line separator used in messages.
   */
  static final String CRLF = System.getProperty("line.separator");

  /**
   * The current trace level of the Java layer.
   */
  static int trace_level = 0;

  /**
   * Registered trace listeners. It may still be null while the class is being initialized,
   * since the middleware can trace from within its own static initializer.
   */
  private static Vector trace_listeners = new Vector();

  /**
   * Global properties of the connector.
   */
  private static Properties jco_properties = new Properties();

  /**
   * Returns the current trace level.
   */
  public static int getTraceLevel()
  {
    return trace_level;
  }

  /**
   * Sets the trace level of the Java layer.
   */
  public static void setTraceLevel(int level)
  {
    trace_level = level;
    if (middleware != null)
      middleware.setTraceLevel(level);
  }

  /**
   * Sets the directory of the trace file and starts writing the trace there.
   * Only the first call opens a trace file.
   */
  public static void setTracePath(String path)
  {
    com.sap.mw.jco.util.TraceWriter.start(path);
  }

  /**
   * Sends a trace message to every registered trace listener, when its level is at most the
   * trace level.
   */
  public static void fireTrace(int level, String message)
  {
    Vector listeners = trace_listeners;
    if (listeners == null || level > trace_level)
      return;
    Object[] list = listeners.toArray();
    for (int i = 0; i < list.length; i++)
      ((TraceListener) list[i]).trace(level, message);
  }

  /**
   * Registers a trace listener. A listener already registered is not added again.
   */
  public static void addTraceListener(TraceListener listener)
  {
    if (listener != null && !trace_listeners.contains(listener))
      trace_listeners.addElement(listener);
  }

  /**
   * Returns the global properties of the connector.
   */
  public static Properties getProperties()
  {
    return jco_properties;
  }

  /**
   * Sets a global property. A null value removes it. The value of jco.webas.jdsr ("1" or "0")
   * switches DSR on or off.
   */
  public static void setProperty(String key, String value)
  {
    if (key == null)
      return;
    if (key.equals("jco.webas.jdsr"))
      com.sap.mw.jco.util.Dsr.setState(value);
    if (value == null)
      jco_properties.remove(key);
    else
      jco_properties.setProperty(key, value);
  }

  /**
   * Receives the trace messages of the connector.
   */
  public interface TraceListener
  {
    public void trace(int level, String message);
  }

  /*******************************************************************************************
   * Exceptions
   *******************************************************************************************/

  /**
   * Exception of the connector. The group tells the kind of error:
   * 101 JCO_ERROR_PROGRAM, 102 JCO_ERROR_COMMUNICATION, 103 JCO_ERROR_LOGON_FAILURE,
   * 104 JCO_ERROR_SYSTEM_FAILURE, 106 JCO_ERROR_RESOURCE, 108 JCO_ERROR_INTERNAL,
   * 120 JCO_ERROR_EXTENSION, 121 JCO_ERROR_NULL_HANDLE, 122 JCO_ERROR_CONVERSION,
   * 123 JCO_ERROR_FUNCTION_NOT_FOUND, 129 JCO_ERROR_SERVER_STARTUP, 130 JCO_ERROR_XML_PARSER,
   * 131 JCO_ERROR_ILLEGAL_ARGUMENT, 133 JCO_ERROR_INVALID_HANDLE, 134 JCO_ERROR_INITIALIZATION,
   * 150 JCO_ERROR_DSR_LOAD_ERROR, 155 JCO_ERROR_JARM_LOAD_ERROR; 1 marks an ABAP exception.
   */
  public static class Exception extends RuntimeException
  {
    int group;
    String key;
    String msgClass;
    char msgType;
    String msgNumber;
    String[] msgParams;

    public Exception(int group, String key, String message)
    {
      this(group, key, message, null, ' ', null, null);
    }

    Exception(int group, String key, String message, String msgClass, char msgType, String msgNumber, String[] msgParams)
    {
      super(message);
      this.group = group;
      this.key = key;
      this.msgClass = msgClass;
      this.msgType = msgType;
      this.msgNumber = msgNumber;
      this.msgParams = msgParams;
    }

    public int getGroup()
    {
      return group;
    }

    public String getKey()
    {
      return key;
    }

    public String getMessageClass()
    {
      return msgClass;
    }

    public char getMessageType()
    {
      return msgType;
    }

    public String getMessageNumber()
    {
      return msgNumber;
    }

    public String[] getMessageParameters()
    {
      return msgParams;
    }

    public String toString()
    {
      return getClass().getName() + ": (" + group + ") " + key + ": " + getMessage();
    }
  }

  /**
   * An exception raised by an ABAP function module. Its key is the name of the ABAP exception,
   * which the partner sends as the message.
   */
  public static class AbapException extends Exception
  {
    AbapException(String message, String msgClass, char msgType, String msgNumber, String[] msgParams)
    {
      super(1, message, message, msgClass, msgType, msgNumber, msgParams);
    }
  }

  /**
   * Carries an ABAP exception out of an application running in the J2EE engine.
   */
  public static class J2EEAbapException extends Exception
  {
    AbapException abapException;

    public J2EEAbapException(AbapException abapException)
    {
      super(abapException.getGroup(), abapException.getKey(), abapException.getMessage());
      this.abapException = abapException;
    }

    public AbapException getAbapException()
    {
      return abapException;
    }
  }

  /**
   * Returns the conversion error for a value that does not fit field index of rec.
   */
  static Exception conversionError(MetaData rec, int index, Object value)
  {
    return new Exception(122, "JCO_ERROR_CONVERSION", "Cannot convert value '" + value + "' for field "
                         + rec.name[index] + " of type " + rec.type[index] + " in " + rec.mname);
  }

  /*******************************************************************************************
   * Metadata and records
   *******************************************************************************************/

  /**
   * The layout of a structure, a table row or a function interface. For each field it holds the
   * name, the type, the byte offset and length on the wire and the char offset and length in the
   * Java storage. A negative length marks a Unicode char field: -20 is 20 bytes and 10 chars.
   * Binary and numeric fields take two bytes per char of storage.
   */
  public static class MetaData implements IMetaData
  {
    String mname;
    int num_fields;
    String[] name;
    int[] type;
    int[] offset;
    int[] length;
    int[] boffset;
    int[] blength;
    int[] decimals;
    byte[] flags;
    String[] description;
    String[] tabName;
    MetaData[] tabMeta;
    /** Row length in bytes. */
    int tab_length;
    /** Number of storage chars of all fields. */
    int char_length;

    public MetaData(String name)
    {
      this(name, 8);
    }

    public MetaData(String name, int initialFieldCapacity)
    {
      mname = name;
      allocate(Math.max(1, Math.min(initialFieldCapacity, 64)));
    }

    private void allocate(int n)
    {
      name = new String[n];
      type = new int[n];
      offset = new int[n];
      length = new int[n];
      boffset = new int[n];
      blength = new int[n];
      decimals = new int[n];
      flags = new byte[n];
      description = new String[n];
      tabName = new String[n];
      tabMeta = new MetaData[n];
    }

    private void grow()
    {
      int n = name.length * 2;
      String[] s = new String[n]; System.arraycopy(name, 0, s, 0, num_fields); name = s;
      int[] a = new int[n]; System.arraycopy(type, 0, a, 0, num_fields); type = a;
      a = new int[n]; System.arraycopy(offset, 0, a, 0, num_fields); offset = a;
      a = new int[n]; System.arraycopy(length, 0, a, 0, num_fields); length = a;
      a = new int[n]; System.arraycopy(boffset, 0, a, 0, num_fields); boffset = a;
      a = new int[n]; System.arraycopy(blength, 0, a, 0, num_fields); blength = a;
      a = new int[n]; System.arraycopy(decimals, 0, a, 0, num_fields); decimals = a;
      byte[] b = new byte[n]; System.arraycopy(flags, 0, b, 0, num_fields); flags = b;
      s = new String[n]; System.arraycopy(description, 0, s, 0, num_fields); description = s;
      s = new String[n]; System.arraycopy(tabName, 0, s, 0, num_fields); tabName = s;
      MetaData[] m = new MetaData[n]; System.arraycopy(tabMeta, 0, m, 0, num_fields); tabMeta = m;
    }

    /**
     * Adds a field. A negative length marks a Unicode char field.
     */
    public void addInfo(String name, int type, int length, int offset)
    {
      addInfo(name, type, length, offset, 0, null, null, 0, null, null);
    }

    /**
     * Adds a field or a parameter.
     *
     * @param decimals     decimals of a BCD field
     * @param defaultValue default value (not used by this layer)
     * @param description  description text
     * @param flags        0 for a field; for a function interface the parameter kind:
     *                     1 import, 2 export, 3 changing, 4 table, 8 exception
     * @param tabName      name of the structure definition of a structure or table field
     * @param tabMetaData  layout of a structure or table field, if given directly
     */
    public void addInfo(String name, int type, int length, int offset, int decimals, String defaultValue,
                        String description, int flags, String tabName, IMetaData tabMetaData)
    {
      int blen = length < 0 ? -length : length;
      int clen;
      switch (type) {
        case 0 :
        case 1 :
        case 3 :
        case 6 :
          clen = length < 0 ? blen / 2 : blen;
          break;
        case 2 :
        case 4 :
        case 7 :
        case 8 :
        case 9 :
        case 10 :
          clen = (blen + 1) / 2;
          break;
        default :
          // kept as objects
          clen = 0;
      }
      addField(name, type, blen, clen, offset, decimals, description, (byte) flags, tabName, (MetaData) tabMetaData);
    }

    void addField(String fname, int ftype, int blen, int clen, int foffset, int fdecimals, String fdescription,
                  byte fflags, String ftabName, MetaData ftabMeta)
    {
      if (num_fields == name.length)
        grow();
      int i = num_fields;
      name[i] = fname == null ? "" : fname;
      type[i] = ftype;
      offset[i] = foffset;
      length[i] = blen;
      boffset[i] = char_length;
      blength[i] = clen;
      decimals[i] = fdecimals;
      flags[i] = fflags;
      description[i] = fdescription;
      tabName[i] = ftabName;
      tabMeta[i] = ftabMeta;
      char_length += clen;
      if (foffset + blen > tab_length)
        tab_length = foffset + blen;
      num_fields++;
      fieldAdded(i);
    }

    /**
     * Adds field i of md with the given flags and structure layout.
     */
    void addField(MetaData md, int i, byte fflags, MetaData ftabMeta)
    {
      addField(md.name[i], md.type[i], md.length[i], md.blength[i], md.offset[i], md.decimals[i],
               md.description[i], fflags, md.tabName[i], ftabMeta);
    }

    /**
     * Called after field i was added.
     */
    void fieldAdded(int i)
    {
    }

    /**
     * Sets the row length in bytes.
     */
    public void setTabLength(int tabLength)
    {
      tab_length = tabLength;
    }

    public int getTabLength()
    {
      return tab_length;
    }

    public String getName()
    {
      return mname;
    }

    public String getName(int index)
    {
      return name[index];
    }

    public int getType(int index)
    {
      return type[index];
    }

    public int getFieldCount()
    {
      return num_fields;
    }

    public int getNumFields()
    {
      return num_fields;
    }

    /**
     * Returns the index of the named field, or -1 if there is none.
     */
    public int indexOf(String fieldName)
    {
      for (int i = 0; i < num_fields; i++)
        if (name[i].equals(fieldName))
          return i;
      return -1;
    }

    /**
     * Returns the number of fields that lie completely within the first byteLength bytes.
     */
    int computeFieldNumber(int byteLength)
    {
      int i = 0;
      while (i < num_fields && offset[i] + length[i] <= byteLength)
        i++;
      return i;
    }

    /**
     * Tells whether this layout can be sent as one flat byte row, that is, whether it holds only
     * fixed length fields and structures of them.
     */
    boolean isFlat()
    {
      for (int i = 0; i < num_fields; i++) {
        switch (type[i]) {
          case 0 : case 1 : case 2 : case 3 : case 4 : case 6 : case 7 : case 8 : case 9 : case 10 :
            break;
          case 17 :
            if (tabMeta[i] == null || !tabMeta[i].isFlat())
              return false;
            break;
          default :
            return false;
        }
      }
      return true;
    }

    /**
     * Adds the leaf fields of this layout to flat, shifted by base bytes.
     */
    void flattenInto(MetaData flat, int base)
    {
      for (int i = 0; i < num_fields; i++) {
        if (type[i] == 17)
          tabMeta[i].flattenInto(flat, base + offset[i]);
        else
          flat.addField(name[i], type[i], length[i], blength[i], base + offset[i], decimals[i],
                        description[i], (byte) 0, null, null);
      }
    }
  }

  /**
   * The field of a record, as getField returns it.
   */
  public static class Field
  {
    Record record;
    int index;

    Field(Record record, int index)
    {
      this.record = record;
      this.index = index;
    }

    public Object getValue()
    {
      return record.getValue(index);
    }

    /**
     * Returns the declared length: chars for char-like fields, bytes for the others.
     */
    public int getLength()
    {
      switch (record.type[index]) {
        case 0 : case 1 : case 3 : case 6 :
          return record.blength[index];
        default :
          return record.length[index];
      }
    }
  }

  /**
   * Base of structures, tables and parameter lists. Fixed length fields live in a char array,
   * <code>data</code> for a structure or parameter list and <code>table_data_rows[row]</code>
   * for the current row of a table. Char fields take one char per character; binary and numeric
   * fields are packed two bytes per char, big endian. Structures, tables and strings are objects
   * in <code>odata[oindex[i]]</code> (per row for tables).
   */
  public static class Record extends MetaData
  {
    /** 1 structure, 2 parameter list, 4 table. */
    int rec_type;
    char[] data;
    char[][] table_data_rows;
    Object[][] table_odata_rows;
    int num_rows;
    int row;
    Object[] odata;
    int[] oindex;
    /** Flat layout of a nested structure, and the record holding it. */
    MetaData type1_data;
    Record type1_record;
    /** For a type1_record: the nested structure it is the flat copy of. */
    Record type1_owner;

    Record(MetaData md, int rec_type)
    {
      super(md == null ? "" : md.mname, 1);
      this.rec_type = rec_type;
      odata = new Object[0];
      oindex = new int[1];
      if ((rec_type & 4) == 0)
        data = new char[0];
      if (md != null) {
        for (int i = 0; i < md.num_fields; i++)
          addField(md, i, md.flags[i], md.tabMeta[i]);
        tab_length = md.tab_length;
      }
    }

    void fieldAdded(int i)
    {
      if (oindex.length < name.length) {
        int[] a = new int[name.length];
        System.arraycopy(oindex, 0, a, 0, i);
        oindex = a;
      }
      oindex[i] = -1;
      if (isObjectType(type[i])) {
        oindex[i] = odata.length;
        Object[] o = new Object[odata.length + 1];
        System.arraycopy(odata, 0, o, 0, odata.length);
        odata = o;
        if ((rec_type & 4) == 0)
          odata[oindex[i]] = newObject(i);
        // A flattenable nested structure is sent as NestedStructure.
        if (type[i] == 17 && odata[oindex[i]] != null && ((Record) odata[oindex[i]]).type1_data != null)
          flags[i] |= 0x80;
      }
      if ((rec_type & 4) != 0) {
        for (int r = 0; r < num_rows; r++) {
          table_data_rows[r] = growRow(table_data_rows[r], i);
          if (oindex[i] >= 0) {
            Object[] o = new Object[odata.length];
            System.arraycopy(table_odata_rows[r], 0, o, 0, table_odata_rows[r].length);
            o[oindex[i]] = newObject(i);
            table_odata_rows[r] = o;
          }
        }
      } else {
        data = growRow(data, i);
      }
    }

    private char[] growRow(char[] d, int i)
    {
      if (d.length < char_length) {
        char[] n = new char[char_length];
        System.arraycopy(d, 0, n, 0, d.length);
        d = n;
      }
      initField(d, i);
      return d;
    }

    static boolean isObjectType(int t)
    {
      return t == 17 || t == 99 || t == 29 || t == 30 || t == 42 || t == 5;
    }

    /**
     * Creates the initial object of object field i.
     */
    Object newObject(int i)
    {
      MetaData md = tabMeta[i];
      switch (type[i]) {
        case 17 :
          return new Structure(md == null ? new MetaData(tabName[i] == null ? name[i] : tabName[i]) : md);
        case 99 :
          return new Table(md == null ? new MetaData(tabName[i] == null ? name[i] : tabName[i]) : md);
        case 29 :
          return "";
        case 30 :
          return new byte[0];
        default :
          return md == null ? null : new Structure(md);
      }
    }

    /**
     * Sets field i of the storage d to its initial value.
     */
    final void initField(char[] d, int i)
    {
      int b = boffset[i];
      int e = b + blength[i];
      switch (type[i]) {
        case 0 :
          for (int k = b; k < e; k++) d[k] = ' ';
          break;
        case 1 :
        case 3 :
        case 6 :
          for (int k = b; k < e; k++) d[k] = '0';
          break;
        case 2 :
          for (int k = b; k < e; k++) d[k] = 0;
          // packed zero with a positive sign
          if (length[i] > 0) {
            int last = length[i] - 1;
            d[b + (last >> 1)] |= (char) (0x0C << ((1 - (last & 1)) << 3));
          }
          break;
        default :
          for (int k = b; k < e; k++) d[k] = 0;
      }
    }

    /**
     * Storage of the current row or of the record.
     */
    final char[] buf()
    {
      if ((rec_type & 4) == 0)
        return data;
      if (row < 0 || row >= num_rows)
        throw new Exception(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "No current row in table " + mname + " (row " + row + " of " + num_rows + ")");
      return table_data_rows[row];
    }

    final Object[] objs()
    {
      if ((rec_type & 4) == 0)
        return odata;
      buf();
      return table_odata_rows[row];
    }

    /**
     * Allocates the char storage for all fields.
     */
    void ensureBufferCapacity()
    {
      if ((rec_type & 4) == 0 && data.length < char_length) {
        char[] n = new char[char_length];
        System.arraycopy(data, 0, n, 0, data.length);
        data = n;
      }
    }

    /**
     * Sets all fields to their initial values; nested structures are cleared and nested tables
     * emptied.
     */
    public void clear()
    {
      for (int i = 0; i < num_fields; i++)
        setInitial(i);
    }

    /**
     * Copies the nested structure type1_owner into this flat record.
     */
    void nested2Flat()
    {
      copyLeaves(type1_owner, 0, true);
    }

    /**
     * Copies this flat record back into the nested structure type1_owner.
     */
    void flat2Nested()
    {
      copyLeaves(type1_owner, 0, false);
    }

    private int copyLeaves(Record rec, int leaf, boolean toFlat)
    {
      for (int i = 0; i < rec.num_fields; i++) {
        if (rec.type[i] == 17) {
          leaf = copyLeaves((Record) rec.odata[rec.oindex[i]], leaf, toFlat);
        } else {
          if (toFlat)
            System.arraycopy(rec.data, rec.boffset[i], data, boffset[leaf], rec.blength[i]);
          else
            System.arraycopy(data, boffset[leaf], rec.data, rec.boffset[i], rec.blength[i]);
          leaf++;
        }
      }
      return leaf;
    }

    /**
     * Fills this record from its XML form.
     */
    public void fromXML(String xml)
    {
      new XMLReader(this).parse(xml);
    }

    /**
     * Stores the text value buf[offset, offset+len) into field index, converted to the field type.
     */
    void encodeGENERIC(char[] buf, int offset, int len, int index)
    {
      setValue(new String(buf, offset, len), index);
    }

    final int index(String fieldName)
    {
      int i = indexOf(fieldName);
      if (i < 0)
        throw new Exception(131, "JCO_ERROR_FIELD_NOT_FOUND", "Field " + fieldName + " not a member of " + mname);
      return i;
    }

    // ---------------------------------------------------------------- raw access

    private byte[] rawBytes(int i)
    {
      char[] d = buf();
      int b = boffset[i];
      int n = Math.min(length[i], 2 * blength[i]);
      byte[] r = new byte[n];
      for (int k = 0; k < n; k++)
        r[k] = (byte) ((d[b + (k >> 1)] >> ((1 - (k & 1)) << 3)) & 0xff);
      return r;
    }

    private void putBytes(int i, byte[] v)
    {
      char[] d = buf();
      int b = boffset[i];
      for (int k = b; k < b + blength[i]; k++)
        d[k] = 0;
      int n = Math.min(Math.min(length[i], 2 * blength[i]), v.length);
      for (int k = 0; k < n; k++)
        d[b + (k >> 1)] |= (char) ((v[k] & 0xff) << ((1 - (k & 1)) << 3));
    }

    private String rawChars(int i)
    {
      return new String(buf(), boffset[i], blength[i]);
    }

    /**
     * Writes s into char field i, cut to the field length and padded with pad, right aligned
     * when right is true.
     */
    private void putChars(int i, String s, char pad, boolean right)
    {
      char[] d = buf();
      int b = boffset[i];
      int n = blength[i];
      int l = Math.min(s.length(), n);
      int start = right ? n - l : 0;
      for (int k = 0; k < n; k++)
        d[b + k] = pad;
      s.getChars(0, l, d, b + start);
    }

    private long getNumber(int i)
    {
      byte[] r = rawBytes(i);
      switch (type[i]) {
        case 10 :
          return r[0] & 0xff;
        case 9 :
          return (short) (((r[0] & 0xff) << 8) | (r[1] & 0xff));
        default :
          return ((r[0] & 0xff) << 24) | ((r[1] & 0xff) << 16) | ((r[2] & 0xff) << 8) | (r[3] & 0xff);
      }
    }

    private void putNumber(int i, long v, Object value)
    {
      int n;
      switch (type[i]) {
        case 10 :
          if (v < 0 || v > 255) throw conversionError(this, i, value);
          n = 1;
          break;
        case 9 :
          if (v < Short.MIN_VALUE || v > Short.MAX_VALUE) throw conversionError(this, i, value);
          n = 2;
          break;
        default :
          if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) throw conversionError(this, i, value);
          n = 4;
      }
      byte[] r = new byte[n];
      for (int k = 0; k < n; k++)
        r[k] = (byte) (v >> ((n - 1 - k) << 3));
      putBytes(i, r);
    }

    private double getFloat(int i)
    {
      byte[] r = rawBytes(i);
      long bits = 0;
      for (int k = 0; k < 8; k++)
        bits = (bits << 8) | (k < r.length ? r[k] & 0xff : 0);
      return Double.longBitsToDouble(bits);
    }

    private void putFloat(int i, double v)
    {
      long bits = Double.doubleToLongBits(v);
      byte[] r = new byte[8];
      for (int k = 0; k < 8; k++)
        r[k] = (byte) (bits >> ((7 - k) << 3));
      putBytes(i, r);
    }

    /**
     * Reads the packed decimal in field i: two digits per byte, the last nibble is the sign
     * (0xD or 0xB negative).
     */
    private BigDecimal getBCD(int i)
    {
      byte[] r = rawBytes(i);
      StringBuffer digits = new StringBuffer(2 * r.length);
      int sign = 0x0C;
      for (int k = 0; k < r.length; k++) {
        int hi = (r[k] >> 4) & 0x0f;
        int lo = r[k] & 0x0f;
        if (hi > 9) throw conversionError(this, i, "BCD " + toHex(r));
        digits.append((char) ('0' + hi));
        if (k < r.length - 1) {
          if (lo > 9) throw conversionError(this, i, "BCD " + toHex(r));
          digits.append((char) ('0' + lo));
        } else {
          sign = lo;
        }
      }
      BigDecimal v = new BigDecimal(digits.length() == 0 ? BigInteger.ZERO : new BigInteger(digits.toString()), decimals[i]);
      return (sign == 0x0D || sign == 0x0B) ? v.negate() : v;
    }

    private void putBCD(int i, BigDecimal v, Object value)
    {
      BigDecimal s;
      try {
        s = v.setScale(decimals[i], RoundingMode.HALF_UP);
      } catch (ArithmeticException ex) {
        throw conversionError(this, i, value);
      }
      String digits = s.unscaledValue().abs().toString();
      int n = length[i];
      int max = 2 * n - 1;
      if (digits.length() > max)
        throw conversionError(this, i, value);
      StringBuffer sb = new StringBuffer(2 * n);
      for (int k = digits.length(); k < max; k++)
        sb.append('0');
      sb.append(digits);
      byte[] r = new byte[n];
      for (int k = 0; k < n; k++) {
        int hi = sb.charAt(2 * k) - '0';
        int lo = (k < n - 1) ? sb.charAt(2 * k + 1) - '0' : (s.signum() < 0 ? 0x0D : 0x0C);
        r[k] = (byte) ((hi << 4) | lo);
      }
      putBytes(i, r);
    }

    static String toHex(byte[] b)
    {
      char[] hex = "0123456789ABCDEF".toCharArray();
      char[] c = new char[2 * b.length];
      for (int k = 0; k < b.length; k++) {
        c[2 * k] = hex[(b[k] >> 4) & 0x0f];
        c[2 * k + 1] = hex[b[k] & 0x0f];
      }
      return new String(c);
    }

    private byte[] fromHex(int i, String s)
    {
      if ((s.length() & 1) != 0)
        throw conversionError(this, i, s);
      byte[] r = new byte[s.length() / 2];
      for (int k = 0; k < r.length; k++) {
        int hi = Character.digit(s.charAt(2 * k), 16);
        int lo = Character.digit(s.charAt(2 * k + 1), 16);
        if (hi < 0 || lo < 0)
          throw conversionError(this, i, s);
        r[k] = (byte) ((hi << 4) | lo);
      }
      return r;
    }

    /**
     * Checks that s holds n digits after removing the separator sep, and returns the digits.
     */
    private String digits(int i, String s, int n, char sep)
    {
      String t = s.trim();
      if (t.length() == 0)
        return null;
      StringBuffer sb = new StringBuffer(n);
      for (int k = 0; k < t.length(); k++) {
        char c = t.charAt(k);
        if (c == sep && sep != 0)
          continue;
        if (c < '0' || c > '9')
          throw conversionError(this, i, s);
        sb.append(c);
      }
      if (sb.length() != n)
        throw conversionError(this, i, s);
      return sb.toString();
    }

    // ---------------------------------------------------------------- getters

    /**
     * Returns the value of field index as a String. Char fields lose their trailing blanks;
     * DATE, TIME and NUM give their digits, BYTE and XSTRING give hex digits.
     */
    public String getString(int index)
    {
      switch (type[index]) {
        case 0 : {
          char[] d = buf();
          int b = boffset[index];
          int e = b + blength[index];
          while (e > b && d[e - 1] == ' ')
            e--;
          return new String(d, b, e - b);
        }
        case 1 :
        case 3 :
        case 6 :
          return rawChars(index);
        case 2 :
          return getBCD(index).toPlainString();
        case 4 :
          return toHex(rawBytes(index));
        case 7 :
          return Double.toString(getFloat(index));
        case 8 :
        case 9 :
        case 10 :
          return Long.toString(getNumber(index));
        case 29 :
          return (String) objs()[oindex[index]];
        case 30 :
          return toHex((byte[]) objs()[oindex[index]]);
        default :
          throw conversionError(this, index, "(record)");
      }
    }

    public int getInt(int index)
    {
      switch (type[index]) {
        case 8 :
        case 9 :
        case 10 :
          return (int) getNumber(index);
        case 7 :
          return (int) getFloat(index);
        case 2 :
          return getBCD(index).intValue();
        case 0 :
        case 1 :
        case 3 :
        case 6 :
        case 29 : {
          String s = getString(index).trim();
          if (s.length() == 0)
            return 0;
          try {
            return Integer.parseInt(s);
          } catch (NumberFormatException ex) {
            throw conversionError(this, index, s);
          }
        }
        default :
          throw conversionError(this, index, "(int)");
      }
    }

    public double getDouble(int index)
    {
      switch (type[index]) {
        case 7 :
          return getFloat(index);
        case 8 :
        case 9 :
        case 10 :
          return getNumber(index);
        case 2 :
          return getBCD(index).doubleValue();
        case 0 :
        case 1 :
        case 3 :
        case 6 :
        case 29 : {
          String s = getString(index).trim();
          if (s.length() == 0)
            return 0;
          try {
            return Double.parseDouble(s);
          } catch (NumberFormatException ex) {
            throw conversionError(this, index, s);
          }
        }
        default :
          throw conversionError(this, index, "(double)");
      }
    }

    public byte[] getByteArray(int index)
    {
      switch (type[index]) {
        case 2 :
        case 4 :
          return rawBytes(index);
        case 30 :
          return ((byte[]) objs()[oindex[index]]).clone();
        default :
          throw conversionError(this, index, "(byte[])");
      }
    }

    /**
     * Returns the value of field index as an object: String for CHAR, NUM and STRING, Date for
     * DATE and TIME (null when initial), BigDecimal for BCD, byte[] for BYTE and XSTRING,
     * Double for FLOAT, Integer for the integer types and the record for the others.
     */
    public Object getValue(int index)
    {
      switch (type[index]) {
        case 0 :
        case 6 :
          return getString(index);
        case 1 :
        case 3 : {
          String s = rawChars(index);
          if (s.trim().length() == 0 || (type[index] == 1 && s.equals("00000000")))
            return null;
          try {
            SimpleDateFormat f = new SimpleDateFormat(type[index] == 1 ? "yyyyMMdd" : "HHmmss");
            f.setLenient(false);
            return f.parse(s);
          } catch (java.text.ParseException ex) {
            throw conversionError(this, index, s);
          }
        }
        case 2 :
          return getBCD(index);
        case 4 :
        case 30 :
          return getByteArray(index);
        case 7 :
          return Double.valueOf(getFloat(index));
        case 8 :
        case 9 :
        case 10 :
          return Integer.valueOf((int) getNumber(index));
        default :
          return objs()[oindex[index]];
      }
    }

    public Structure getStructure(int index)
    {
      Object o = type[index] == 17 ? objs()[oindex[index]] : null;
      if (!(o instanceof Structure))
        throw conversionError(this, index, "(structure)");
      return (Structure) o;
    }

    public Table getTable(int index)
    {
      Object o = type[index] == 99 ? objs()[oindex[index]] : null;
      if (!(o instanceof Table))
        throw conversionError(this, index, "(table)");
      return (Table) o;
    }

    public Field getField(int index)
    {
      if (index < 0 || index >= num_fields)
        throw new Exception(131, "JCO_ERROR_FIELD_NOT_FOUND", "No field " + index + " in " + mname);
      return new Field(this, index);
    }

    public String getString(String fieldName)      { return getString(index(fieldName)); }
    public int getInt(String fieldName)            { return getInt(index(fieldName)); }
    public double getDouble(String fieldName)      { return getDouble(index(fieldName)); }
    public Object getValue(String fieldName)       { return getValue(index(fieldName)); }
    public Structure getStructure(String fieldName){ return getStructure(index(fieldName)); }
    public Table getTable(String fieldName)        { return getTable(index(fieldName)); }
    public Field getField(String fieldName)        { return getField(index(fieldName)); }

    public boolean isStructure(int index)
    {
      return type[index] == 17;
    }

    public boolean isTable(int index)
    {
      return type[index] == 99;
    }

    // ---------------------------------------------------------------- setters

    /**
     * Sets field index from a String, converted to the field type. A null value sets the
     * initial value.
     */
    public void setValue(String value, int index)
    {
      if (value == null) {
        setInitial(index);
        return;
      }
      switch (type[index]) {
        case 0 :
          putChars(index, value, ' ', false);
          break;
        case 1 : {
          String d = digits(index, value, 8, '-');
          putChars(index, d == null ? "00000000" : d, '0', false);
          break;
        }
        case 3 : {
          String d = digits(index, value, 6, ':');
          putChars(index, d == null ? "000000" : d, '0', false);
          break;
        }
        case 6 : {
          String t = value.trim();
          for (int k = 0; k < t.length(); k++)
            if (t.charAt(k) < '0' || t.charAt(k) > '9')
              throw conversionError(this, index, value);
          if (t.length() > blength[index])
            throw conversionError(this, index, value);
          putChars(index, t, '0', true);
          break;
        }
        case 2 : {
          String t = value.trim();
          try {
            putBCD(index, t.length() == 0 ? BigDecimal.valueOf(0) : new BigDecimal(t), value);
          } catch (NumberFormatException ex) {
            throw conversionError(this, index, value);
          }
          break;
        }
        case 4 :
          putBytes(index, fromHex(index, value.trim()));
          break;
        case 7 : {
          String t = value.trim();
          try {
            putFloat(index, t.length() == 0 ? 0 : Double.parseDouble(t));
          } catch (NumberFormatException ex) {
            throw conversionError(this, index, value);
          }
          break;
        }
        case 8 :
        case 9 :
        case 10 : {
          String t = value.trim();
          try {
            putNumber(index, t.length() == 0 ? 0 : Long.parseLong(t), value);
          } catch (NumberFormatException ex) {
            throw conversionError(this, index, value);
          }
          break;
        }
        case 29 :
          objs()[oindex[index]] = value;
          break;
        case 30 :
          objs()[oindex[index]] = fromHex(index, value.trim());
          break;
        default :
          throw conversionError(this, index, value);
      }
    }

    private void setInitial(int index)
    {
      if (oindex[index] >= 0) {
        Object o = objs()[oindex[index]];
        if (o instanceof Record)
          ((Record) o).clear();
        else
          objs()[oindex[index]] = newObject(index);
      } else {
        initField(buf(), index);
      }
    }

    private void setLong(long value, int index)
    {
      switch (type[index]) {
        case 8 :
        case 9 :
        case 10 :
          putNumber(index, value, Long.valueOf(value));
          break;
        case 7 :
          putFloat(index, value);
          break;
        case 2 :
          putBCD(index, BigDecimal.valueOf(value), Long.valueOf(value));
          break;
        case 4 :
        case 30 :
        case 17 :
        case 99 :
          throw conversionError(this, index, Long.valueOf(value));
        default :
          setValue(Long.toString(value), index);
      }
    }

    public void setValue(int value, int index)
    {
      setLong(value, index);
    }

    public void setValue(double value, int index)
    {
      switch (type[index]) {
        case 7 :
          putFloat(index, value);
          break;
        case 8 :
        case 9 :
        case 10 :
          if (Double.isNaN(value) || Double.isInfinite(value))
            throw conversionError(this, index, Double.valueOf(value));
          putNumber(index, Math.round(value), Double.valueOf(value));
          break;
        case 2 :
          if (Double.isNaN(value) || Double.isInfinite(value))
            throw conversionError(this, index, Double.valueOf(value));
          putBCD(index, new BigDecimal(Double.toString(value)), Double.valueOf(value));
          break;
        case 4 :
        case 30 :
        case 17 :
        case 99 :
          throw conversionError(this, index, Double.valueOf(value));
        default :
          setValue(Double.toString(value), index);
      }
    }

    public void setValue(char value, int index)
    {
      setValue(String.valueOf(value), index);
    }

    public void setValue(char[] value, int index)
    {
      setValue(value == null ? null : new String(value), index);
    }

    public void setValue(byte[] value, int index)
    {
      if (value == null) {
        setInitial(index);
        return;
      }
      switch (type[index]) {
        case 2 :
        case 4 :
          putBytes(index, value);
          break;
        case 30 :
          objs()[oindex[index]] = value.clone();
          break;
        default :
          throw conversionError(this, index, "byte[" + value.length + "]");
      }
    }

    /**
     * Sets a DATE field to the day or a TIME field to the time of day of value.
     */
    public void setValue(Date value, int index)
    {
      if (value == null) {
        setInitial(index);
        return;
      }
      switch (type[index]) {
        case 1 :
          putChars(index, new SimpleDateFormat("yyyyMMdd").format(value), '0', false);
          break;
        case 3 :
          putChars(index, new SimpleDateFormat("HHmmss").format(value), '0', false);
          break;
        default :
          throw conversionError(this, index, value);
      }
    }

    /**
     * Sets field index from an object of any supported class. A structure or table replaces the
     * object held in a structure or table field.
     */
    public void setValue(Object value, int index)
    {
      if (value == null)
        setInitial(index);
      else if (value instanceof String)
        setValue((String) value, index);
      else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
        setLong(((Number) value).longValue(), index);
      else if (value instanceof Double || value instanceof Float)
        setValue(((Number) value).doubleValue(), index);
      else if (value instanceof BigDecimal || value instanceof BigInteger) {
        BigDecimal v = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal((BigInteger) value);
        switch (type[index]) {
          case 2 :
            putBCD(index, v, value);
            break;
          case 7 :
            putFloat(index, v.doubleValue());
            break;
          default :
            setValue(com.sap.mw.jco.util.TypeConverter.toString(v), index);
        }
      }
      else if (value instanceof Character)
        setValue(((Character) value).charValue(), index);
      else if (value instanceof char[])
        setValue((char[]) value, index);
      else if (value instanceof byte[])
        setValue((byte[]) value, index);
      else if (value instanceof Date)
        setValue((Date) value, index);
      else if (value instanceof Record) {
        if ((type[index] == 17 && value instanceof Structure) || (type[index] == 99 && value instanceof Table)
            || ((type[index] == 42 || type[index] == 5) && oindex[index] >= 0))
          objs()[oindex[index]] = value;
        else
          throw conversionError(this, index, ((Record) value).mname);
      }
      else
        setValue(value.toString(), index);
    }

    public void setValue(String value, String fieldName)  { setValue(value, index(fieldName)); }
    public void setValue(int value, String fieldName)     { setValue(value, index(fieldName)); }
    public void setValue(double value, String fieldName)  { setValue(value, index(fieldName)); }
    public void setValue(char value, String fieldName)    { setValue(value, index(fieldName)); }
    public void setValue(byte[] value, String fieldName)  { setValue(value, index(fieldName)); }
    public void setValue(Date value, String fieldName)    { setValue(value, index(fieldName)); }
    public void setValue(Object value, String fieldName)  { setValue(value, index(fieldName)); }

    /**
     * Writes records as XML: the root tag is the given name, child tags are field names, table
     * rows are <code>item</code> tags, and the row tag of a table with one unnamed field holds
     * that field itself. Tag names keep letters and '_' (digits and '.' after the first char),
     * '/' becomes "_-" and any other char "_--" plus two hex digits. In values, '&lt;', '&amp;',
     * '&gt;' and control chars become two-digit references such as "&amp;#60;".
     */
    public static class XMLWriter
    {
      public static String createXMLDocument(Record rec, String rootName)
      {
        StringWriter out = new StringWriter();
        try {
          writeXMLDocument(rec, rootName, out);
        } catch (IOException ex) {
          // a StringWriter does not fail
        }
        return out.toString();
      }

      public static void writeXMLDocument(Record rec, String rootName, Writer out) throws IOException
      {
        String tag = escapeTag(rootName == null ? rec.mname : rootName);
        out.write('<');
        out.write(tag);
        out.write('>');
        writeContent(rec, out);
        out.write("</");
        out.write(tag);
        out.write('>');
      }

      private static void writeContent(Record rec, Writer out) throws IOException
      {
        if (rec == null)
          return;
        if ((rec.rec_type & 4) == 0) {
          writeFields(rec, out);
          return;
        }
        int saved = rec.row;
        try {
          boolean list = rec.num_fields == 1 && rec.name[0].length() == 0;
          for (int r = 0; r < rec.num_rows; r++) {
            rec.row = r;
            out.write("<item>");
            if (!list)
              writeFields(rec, out);
            else if (rec.type[0] == 17)
              writeFields((Record) rec.getValue(0), out);
            else if (rec.type[0] == 99)
              writeContent((Record) rec.getValue(0), out);
            else
              writeValue(rec.getString(0), out);
            out.write("</item>");
          }
        } finally {
          rec.row = saved;
        }
      }

      private static void writeFields(Record rec, Writer out) throws IOException
      {
        for (int i = 0; i < rec.num_fields; i++) {
          String tag = escapeTag(rec.name[i]);
          out.write('<');
          out.write(tag);
          out.write('>');
          switch (rec.type[i]) {
            case 17 :
            case 99 :
            case 42 :
            case 5 :
              writeContent((Record) rec.getValue(i), out);
              break;
            default :
              writeValue(rec.getString(i), out);
          }
          out.write("</");
          out.write(tag);
          out.write('>');
        }
      }

      private static void writeValue(String s, Writer out) throws IOException
      {
        for (int k = 0; k < s.length(); k++) {
          char c = s.charAt(k);
          if (c == '<' || c == '&' || c == '>' || c < 32) {
            out.write("&#");
            out.write((char) ('0' + c / 10));
            out.write((char) ('0' + c % 10));
            out.write(';');
          } else {
            out.write(c);
          }
        }
      }

      private static String escapeTag(String s)
      {
        StringBuffer sb = new StringBuffer(s.length() + 8);
        for (int k = 0; k < s.length(); k++) {
          char c = s.charAt(k);
          if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_'
              || (k > 0 && ((c >= '0' && c <= '9') || c == '.')))
            sb.append(c);
          else if (c == '/')
            sb.append("_-");
          else
            sb.append("_--").append("0123456789ABCDEF".charAt((c >> 4) & 0x0f)).append("0123456789ABCDEF".charAt(c & 0x0f));
        }
        return sb.toString();
      }
    }

    /**
     * Reads the XML form written by XMLWriter into a record.
     */
    static final class XMLReader extends XMLReaderBase
    {
      XMLReader(Record record)
      {
        super(record);
      }

      protected void store(Record record, char[] buffer, int start_idx, int length, int index)
      {
        record.encodeGENERIC(buffer, start_idx, length, index);
      }
    }
  }

  /**
   * A structure: one row of fields.
   */
  public static class Structure extends Record
  {
    public Structure(MetaData metaData)
    {
      super(metaData, 1);
      // A structure holding only fixed length fields and flat structures also gets a flat copy
      // of itself, through which it is sent as one byte row.
      if (odata.length > 0 && isFlat()) {
        type1_data = new MetaData(mname, num_fields);
        flattenInto(type1_data, 0);
        type1_data.tab_length = tab_length;
        type1_record = new Structure(type1_data);
        type1_record.type1_owner = this;
      }
    }
  }

  /**
   * A table: rows of the same fields, with a current row.
   */
  public static class Table extends Record
  {
    public Table(MetaData metaData)
    {
      super(metaData, 4);
      table_data_rows = new char[1][];
      table_odata_rows = new Object[1][];
    }

    /**
     * Reserves room for rows rows.
     */
    public void ensureBufferCapacity(int rows)
    {
      if (rows > table_data_rows.length) {
        char[][] d = new char[rows][];
        System.arraycopy(table_data_rows, 0, d, 0, num_rows);
        table_data_rows = d;
        Object[][] o = new Object[rows][];
        System.arraycopy(table_odata_rows, 0, o, 0, num_rows);
        table_odata_rows = o;
      }
    }

    /**
     * Appends an initialized row and makes it the current row.
     */
    public void appendRow()
    {
      if (num_rows == table_data_rows.length)
        ensureBufferCapacity(num_rows * 2 + 1);
      char[] d = new char[char_length];
      for (int i = 0; i < num_fields; i++)
        if (oindex[i] < 0)
          initField(d, i);
      Object[] o = new Object[odata.length];
      for (int i = 0; i < num_fields; i++)
        if (oindex[i] >= 0)
          o[oindex[i]] = newObject(i);
      table_data_rows[num_rows] = d;
      table_odata_rows[num_rows] = o;
      row = num_rows;
      num_rows++;
    }

    /**
     * Appends n rows; the last of them becomes the current row.
     */
    public void appendRows(int n)
    {
      ensureBufferCapacity(num_rows + n);
      for (int k = 0; k < n; k++)
        appendRow();
    }

    public void deleteAllRows()
    {
      for (int r = 0; r < num_rows; r++) {
        table_data_rows[r] = null;
        table_odata_rows[r] = null;
      }
      num_rows = 0;
      row = 0;
    }

    /**
     * Removes all rows.
     */
    public void clear()
    {
      deleteAllRows();
    }

    public int getNumRows()
    {
      return num_rows;
    }

    public int getNumColumns()
    {
      return num_fields;
    }

    public boolean isEmpty()
    {
      return num_rows == 0;
    }

    public void setRow(int pos)
    {
      if (pos < 0 || pos >= num_rows)
        throw new Exception(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Row " + pos + " out of range [0-" + (num_rows - 1) + "] in table " + mname);
      row = pos;
    }

    public void firstRow()
    {
      row = 0;
    }

    /**
     * Moves to the next row; returns false, staying put, at the last row.
     */
    public boolean nextRow()
    {
      if (row + 1 < num_rows) {
        row++;
        return true;
      }
      return false;
    }

    /**
     * Appends a row holding the values of the fields of struct that have the same names.
     */
    public void copyFrom(Structure struct)
    {
      appendRow();
      char[] d = table_data_rows[row];
      for (int j = 0; j < struct.num_fields; j++) {
        int i = indexOf(struct.name[j]);
        if (i < 0)
          continue;
        if (oindex[i] < 0 && struct.oindex[j] < 0 && type[i] == struct.type[j] && blength[i] == struct.blength[j])
          System.arraycopy(struct.data, struct.boffset[j], d, boffset[i], blength[i]);
        else
          setValue(struct.getValue(j), i);
      }
    }
  }

  /**
   * The import, export or table parameters of a function.
   */
  public static class ParameterList extends Record
  {
    ParameterList(MetaData metaData)
    {
      super(metaData, 2);
    }
  }

  /**
   * A function module with its parameter lists, created from a template of a repository.
   */
  public static class Function
  {
    FunctionTemplate template;
    ParameterList imports;
    ParameterList exports;
    ParameterList tables;

    public Function(IFunctionTemplate template)
    {
      if (!(template instanceof FunctionTemplate))
        throw new Exception(123, "JCO_ERROR_FUNCTION_NOT_FOUND", "No function template given");
      this.template = (FunctionTemplate) template;
      if (this.template.imports.num_fields > 0)
        imports = new ParameterList(this.template.imports);
      if (this.template.exports.num_fields > 0)
        exports = new ParameterList(this.template.exports);
      if (this.template.tables.num_fields > 0)
        tables = new ParameterList(this.template.tables);
    }

    public String getName()
    {
      return template.name;
    }

    /** Returns the import parameters, or null if there are none. */
    public ParameterList getImportParameterList()
    {
      return imports;
    }

    /** Returns the export parameters, or null if there are none. */
    public ParameterList getExportParameterList()
    {
      return exports;
    }

    /** Returns the table parameters, or null if there are none. */
    public ParameterList getTableParameterList()
    {
      return tables;
    }

    /**
     * Returns the name of the declared exception key, or null if the function declares no such
     * exception.
     */
    public Object getException(String key)
    {
      for (int i = 0; key != null && i < template.exceptions.size(); i++)
        if (key.equals(template.exceptions.elementAt(i)))
          return template.exceptions.elementAt(i);
      return null;
    }
  }

  /**
   * The interface of a function: the layouts of its three parameter lists and its exceptions.
   * A changing parameter is in the import list with flag 2 and in the export list with flag 1.
   */
  static class FunctionTemplate implements IFunctionTemplate
  {
    String name;
    MetaData imports;
    MetaData exports;
    MetaData tables;
    Vector exceptions = new Vector();

    FunctionTemplate(MetaData function, Hashtable structures)
    {
      name = function.mname;
      imports = new MetaData(name);
      exports = new MetaData(name);
      tables = new MetaData(name);
      for (int i = 0; i < function.num_fields; i++) {
        int kind = function.flags[i];
        MetaData md = resolve(function.type[i], function.tabName[i], function.tabMeta[i], structures);
        if ((kind & 8) != 0) {
          exceptions.addElement(function.name[i]);
        } else if ((kind & 4) != 0 || function.type[i] == 99) {
          tables.addField(function, i, (byte) 0, md);
        } else {
          if ((kind & 2) == 0 || (kind & 1) != 0)
            imports.addField(function, i, (byte) ((kind & 3) == 3 ? 2 : 0), md);
          if ((kind & 2) != 0)
            exports.addField(function, i, (byte) ((kind & 3) == 3 ? 1 : 0), md);
        }
      }
    }

    /**
     * Returns the layout of a structure or table field, looking up tabName among the cached
     * structures, and resolving nested fields the same way.
     */
    static MetaData resolve(int type, String tabName, MetaData md, Hashtable structures)
    {
      if (!Record.isObjectType(type) || type == 29 || type == 30)
        return md;
      if (md == null && tabName != null)
        md = (MetaData) structures.get(tabName);
      if (md == null)
        return null;
      MetaData copy = new MetaData(md.mname, md.num_fields);
      for (int i = 0; i < md.num_fields; i++)
        copy.addField(md, i, md.flags[i], resolve(md.type[i], md.tabName[i], md.tabMeta[i], structures));
      copy.tab_length = md.tab_length;
      return copy;
    }
  }

  /**
   * A repository that answers from the metadata added to its cache.
   */
  public static class BasicRepository implements IRepository
  {
    /** Structure definitions by name. */
    Hashtable structures = new Hashtable();
    /** Function interfaces by name. */
    Hashtable functions = new Hashtable();

    /**
     * The name only labels the repository for its creator; it is not kept.
     */
    public BasicRepository(String name)
    {
    }

    public void addStructureDefinitionToCache(IMetaData structure)
    {
      MetaData md = (MetaData) structure;
      structures.put(md.mname, md);
    }

    public void addFunctionInterfaceToCache(IMetaData function)
    {
      MetaData md = (MetaData) function;
      functions.put(md.mname, md);
    }

    public IFunctionTemplate getFunctionTemplate(String name)
    {
      MetaData md = name == null ? null : (MetaData) functions.get(name);
      if (md == null)
        return null;
      return new FunctionTemplate(md, structures);
    }
  }

  /*******************************************************************************************
   * Middleware, connections, pools and repositories
   *******************************************************************************************/

  /** Registered server listeners. */
  private static Vector state_listeners = new Vector();
  private static Vector exception_listeners = new Vector();
  private static Vector error_listeners = new Vector();

  /** The global client pool manager. */
  private static PoolManager pool_manager = new PoolManager("JCO.PoolManager");

  /**
   * The active middleware. It is created last, since it may trace from its static initializer.
   */
  static IMiddleware middleware = new MiddlewareJRfc();

  /**
   * Returns the active middleware.
   */
  static IMiddleware getMiddlewareImplementation()
  {
    return middleware;
  }

  /**
   * Sets a property of the middleware.
   */
  public static void setMiddlewareProperty(String key, String value)
  {
    middleware.setProperty(key, value);
  }

  /**
   * Creates a client. The properties are copied as they are, so short keys such as
   * <code>ashost</code> or <code>ASHOST</code> reach the middleware, which reads them like
   * <code>jco.client.ashost</code>.
   */
  public static Client createClient(Properties properties)
  {
    return new Client(properties);
  }

  /**
   * Creates a repository that reads the metadata it does not hold yet through the client, which
   * stays connected for this.
   */
  public static IRepository createRepository(String name, Client client)
  {
    return new Repository(name, client, null);
  }

  /**
   * Creates a repository that reads the metadata it does not hold yet through a client of the
   * named pool of the global pool manager.
   */
  public static IRepository createRepository(String name, String poolName)
  {
    return new Repository(name, null, poolName);
  }

  public static PoolManager getClientPoolManager()
  {
    return pool_manager;
  }

  /**
   * Adds a pool of at most maxConnections clients to the global pool manager.
   */
  public static void addClientPool(String name, int maxConnections, Properties properties)
  {
    pool_manager.addClientPool(name, maxConnections, properties);
  }

  public static void removeClientPool(String name)
  {
    pool_manager.removeClientPool(name);
  }

  public static void addServerStateChangedListener(ServerStateChangedListener listener)
  {
    if (listener != null && !state_listeners.contains(listener))
      state_listeners.addElement(listener);
  }

  public static void addServerExceptionListener(ServerExceptionListener listener)
  {
    if (listener != null && !exception_listeners.contains(listener))
      exception_listeners.addElement(listener);
  }

  public static void addServerErrorListener(ServerErrorListener listener)
  {
    if (listener != null && !error_listeners.contains(listener))
      error_listeners.addElement(listener);
  }

  static void fireServerExceptionOccurred(Server server, java.lang.Exception ex)
  {
    Object[] list = exception_listeners.toArray();
    for (int i = 0; i < list.length; i++)
      ((ServerExceptionListener) list[i]).serverExceptionOccurred(server, ex);
  }

  static void fireServerErrorOccurred(Server server, Error err)
  {
    Object[] list = error_listeners.toArray();
    for (int i = 0; i < list.length; i++)
      ((ServerErrorListener) list[i]).serverErrorOccurred(server, err);
  }

  /**
   * Is told of every change of the state of a server. The state is a bit set: 1 STOPPED,
   * 2 STARTED, 4 BUSY, 8 LISTENING, 0x20 TRANSACTION.
   */
  public interface ServerStateChangedListener
  {
    public void serverStateChangeOccurred(Server server, int old_state, int new_state);
  }

  /**
   * Is told of the exceptions a server meets outside the application's own handling.
   */
  public interface ServerExceptionListener
  {
    public void serverExceptionOccurred(Server server, java.lang.Exception ex);
  }

  /**
   * Is told of the errors a server meets.
   */
  public interface ServerErrorListener
  {
    public void serverErrorOccurred(Server server, Error err);
  }

  /**
   * Times and byte counts of the calls of a connection. The middleware adds to it under its lock.
   */
  public static class Throughput
  {
    public long num_calls;
    public long time_marshall;
    public long time_middleware;
    public long time_unmarshall;
    public long time_handle_request;
    public long time_total;
    public long num_sent_bytes;
    public long num_received_bytes;
  }

  /**
   * The part common to clients and servers: the handle of the RFC connection (0 for none), the
   * connection properties and the attributes of the connection.
   */
  public static abstract class Connection
  {
    long rfc_handle;
    Throughput throughput;
    Attributes attributes;
    Properties properties;
    /** The connection parameters as the middleware prepared them. */
    String conn_params;
    /** The passport sent with each call. */
    byte[] passport_bytes;
    /** Monitoring data of the last call. */
    long time_middleware, time_total, num_sent_bytes, num_received_bytes;

    Connection(Properties properties)
    {
      this.properties = new Properties();
      for (java.util.Enumeration e = properties == null ? null : properties.propertyNames(); e != null && e.hasMoreElements(); ) {
        String key = (String) e.nextElement();
        this.properties.setProperty(key, properties.getProperty(key));
      }
    }

    String getProperty(String key)
    {
      return properties.getProperty(key);
    }

    /**
     * Attaches the object the middleware adds each call's counts, times and bytes to; null detaches it.
     */
    public void setThroughput(Throughput throughput)
    {
      this.throughput = throughput;
    }
  }

  /**
   * A client connection to a partner system.
   */
  public static class Client extends Connection
  {
    IMiddleware.IClient mw;
    /** The pool the client belongs to, or null. */
    Pool pool;

    Client(Properties properties)
    {
      super(properties);
      mw = middleware.getClientInterface();
    }

    boolean isPooled()
    {
      return pool != null;
    }

    /**
     * Returns the attributes of the connection, reading them when they are missing.
     */
    Attributes getAttributesInternal()
    {
      if (attributes == null)
        mw.getAttributes(this);
      return attributes;
    }

    /**
     * Logs on with the client's properties. A client that is connected stays as it is.
     */
    public void connect()
    {
      if (rfc_handle != 0 && mw.isAlive(this))
        return;
      mw.initialize(this, properties);
      mw.connect(this);
    }

    public void disconnect()
    {
      mw.disconnect(this);
    }

    public boolean isAlive()
    {
      return mw.isAlive(this);
    }

    /**
     * Calls RFC_PING, which the partner's RFC layer answers itself.
     */
    public void ping()
    {
      mw.execute(this, "RFC_PING", null, null, null, null, null, null, 0);
    }

    /**
     * Runs the function in the partner. The tables are sent and received back into the same
     * objects.
     */
    public void execute(Function function)
    {
      execute(function, function.getExportParameterList(), null, null);
    }

    /**
     * Sends the function as a transactional call under tid; nothing is received back.
     */
    public void execute(Function function, String tid)
    {
      execute(function, null, tid, null);
    }

    /**
     * Sends the function as a transactional call under tid, queued in the named queue.
     */
    public void execute(Function function, String tid, String queueName)
    {
      execute(function, null, tid, queueName);
    }

    /**
     * Runs the call. A registered ClientPassportManager is told of its start and end (status 0
     * when it succeeded, else 1), and with DSR on a record of the call's monitoring data is
     * written. The passport callStarted returns is sent with the call.
     */
    private void execute(Function function, ParameterList exp, String tid, String queueName)
    {
      com.sap.mw.jco.webas.ClientPassportManager pm = com.sap.mw.jco.webas.WebASContext.getClientPassportManager();
      com.sap.mw.jco.util.Dsr dsr = com.sap.mw.jco.util.Dsr.createMonitor();
      long start = System.currentTimeMillis(), status = 1;
      com.sap.jdsr.writer.DsrIPassport passport = pm == null ? null : pm.callStarted(hashCode(), function.getName(), pool == null ? null : pool.getName());
      passport_bytes = passport == null ? null : passport.getNetPassport();
      if (dsr != null)
        dsr.openDsrRecord(rfc_handle, com.sap.mw.jco.util.Dsr.DSR_ACTION_CLIENT_EXECUTE, passport_bytes, start);
      try {
        mw.execute(this, function.getName(), function.getImportParameterList(), function.getTableParameterList(),
                   exp, null, tid, queueName, 0);
        status = 0;
      } finally {
        if (dsr != null)
          dsr.closeDsrRecord(rfc_handle, com.sap.mw.jco.util.Dsr.DSR_ACTION_CLIENT_EXECUTE, function.getName(), time_total,
                             time_middleware, 0, num_sent_bytes, num_received_bytes);
        if (pm != null)
          pm.callFinished(hashCode(), System.currentTimeMillis() - start, status);
      }
    }

    public String createTID()
    {
      return mw.createTID(this);
    }

    public void confirmTID(String tid)
    {
      mw.confirmTID(this, tid);
    }

    /**
     * Turns the RFC trace on or off from the next logon on.
     */
    public void setTrace(boolean trace)
    {
      properties.setProperty("jco.client.trace", trace ? "1" : "0");
    }

    public void setAbapDebug(boolean debug)
    {
      properties.setProperty("jco.client.abap_debug", debug ? "1" : "0");
    }

    /**
     * 0 without SAPGUI, 1 for a visible and 2 for an invisible one.
     */
    public void setSapGui(int use_sapgui)
    {
      properties.setProperty("jco.client.use_sapgui", String.valueOf(use_sapgui));
    }
  }

  /**
   * A server registered at a gateway under a program ID. Servers with the same registration
   * form a group (see RequestListenerGroup); each server of the group opens one registration and
   * runs one thread that serves the requests the RequestDispatcher queues for the group.
   * Applications subclass it and override getFunction, handleRequest and the tRFC hooks.
   */
  public static class Server extends Connection implements Cloneable
  {
    IMiddleware.IServer mw;
    IRepository repository;
    /** 1 STOPPED, 2 STARTED, 4 BUSY, 8 LISTENING, 0x20 TRANSACTION. */
    byte state = 1;
    RequestListenerGroup group;
    Thread thread;
    volatile boolean running;
    /** Data of the current call, for monitoring. */
    String rfm_name;
    long start_time;
    long time_handle_request;
    com.sap.mw.jco.util.Dsr dsr;
    com.sap.mw.jco.webas.ServerPassportManager passport_manager;
    /** 0 when the application handled the current call, else 1. */
    long call_status;

    public Server(Properties properties, IRepository repository)
    {
      super(properties);
      this.repository = repository;
      mw = middleware.getServerInterface();
    }

    /**
     * Takes the registration from command line options: -a program ID, -g gateway host,
     * -x gateway service, -t RFC trace, -L SNC library, -S SNC name, -Q SNC protection level.
     */
    public Server(String[] argv, IRepository repository)
    {
      this((Properties) null, repository);
      String[] keys = {"a", "progid", "g", "gwhost", "x", "gwserv", "t", "trace", "L", "snc_lib",
                       "S", "snc_myname", "Q", "snc_qop"};
      for (int i = 0; argv != null && i < argv.length; i++)
        for (int k = 0; k < keys.length; k += 2)
          if (argv[i].startsWith("-" + keys[k]))
            properties.setProperty("jco.server." + keys[k + 1], keys[k].equals("t") ? "1" : argv[i].substring(2));
    }

    /**
     * Copies the server with its own properties and middleware part, and without its thread.
     */
    protected Object clone()
    {
      try {
        Server s = (Server) super.clone();
        s.properties = (Properties) properties.clone();
        s.mw = middleware.getServerInterface();
        s.thread = null;
        s.running = false;
        return s;
      }
      catch (CloneNotSupportedException ex) {
        throw new Exception(108, "JCO_ERROR_INTERNAL", ex.toString());
      }
    }

    void setProperty(String key, String value)
    {
      if (value == null)
        properties.remove(key);
      else
        properties.setProperty(key, value);
    }

    /**
     * Sets the state and tells the state listeners when it changed.
     */
    void setState(byte new_state)
    {
      int old_state = state;
      state = new_state;
      if (old_state != new_state) {
        Object[] list = state_listeners.toArray();
        for (int i = 0; i < list.length; i++)
          ((ServerStateChangedListener) list[i]).serverStateChangeOccurred(this, old_state, new_state);
      }
    }

    int getState()
    {
      return state;
    }

    public Thread getThread()
    {
      return thread;
    }

    /**
     * Returns the handle of the request being served; 0 or -1 when there is none.
     */
    public long getConnectionHandle()
    {
      return rfc_handle;
    }

    public String getProgID()
    {
      return getProperty("jco.server.progid");
    }

    /**
     * Returns the attributes of the current request's connection.
     */
    public Attributes getAttributes()
    {
      if (attributes == null && rfc_handle > 0)
        mw.getAttributes(this);
      return attributes;
    }

    public IMiddleware.IServer getMiddlewareImplementation()
    {
      return mw;
    }

    void accept(RequestListenerGroup group)
    {
      mw.accept(group, this);
    }

    void abort(String message)
    {
      mw.abort(this, message);
    }

    void disconnect()
    {
      mw.disconnect(this);
    }

    /**
     * Joins the server's group, which registers it at the gateway, and starts its thread. A
     * failed registration is reported to the exception listeners and retried by the group.
     */
    public synchronized void start()
    {
      if (thread != null)
        return;
      mw.initialize(this, properties);
      running = true;
      while (true) {
        final RequestListenerGroup g = RequestDispatcher.getListenerGroup(this);
        // under the queue's lock the dispatcher cannot release the group before it has a listener
        synchronized (g.getRequestQueue()) {
          if (!RequestDispatcher.isListenerGroup(g))
            continue;
          group = g;
          thread = new Thread(new Runnable() {
            public void run()
            {
              serve(g);
            }
          }, "JCO.Server-" + getProgID());
          try {
            g.addListener(this);
          }
          catch (RuntimeException ex) {
            stop();
            thread = null;
            throw ex;
          }
          break;
        }
      }
      if (running)
        thread.start();
      else
        thread = null;
    }

    /**
     * Leaves the group and ends the thread once the current request is served. The group closes
     * the registration the server no longer needs.
     */
    public void stop()
    {
      RequestListenerGroup g;
      synchronized (this) {
        if (!running)
          return;
        running = false;
        g = group;
      }
      if (g != null) {
        g.removeListener(this);
        g.stopListener(this);
      }
      setState((byte) 1);
    }

    /**
     * The server thread: takes the requests queued for the group and serves each on its handle,
     * as long as the conversation stays open on it.
     */
    void serve(RequestListenerGroup g)
    {
      g.releaseListener(this);
      while (running) {
        long handle = g.getRequestQueue().getRequest();
        if (handle <= 0) {
          g.adjustConnectionCount();
          continue;
        }
        if (!running) {
          g.dispatch(handle);
          break;
        }
        rfc_handle = handle;
        try {
          do
            mw.listen(this, conn_params);
          while (running && rfc_handle == handle && RequestDispatcher.keepsConversation(handle));
        }
        catch (java.lang.Exception ex) {
          fireServerExceptionOccurred(this, ex);
          // the registration is unusable; the group opens a new one
          if (rfc_handle == handle)
            disconnect();
        }
        catch (Error err) {
          fireServerErrorOccurred(this, err);
          if (rfc_handle == handle)
            disconnect();
        }
        boolean closed = rfc_handle != handle;
        g.releaseListener(this);
        if (closed)
          g.adjustConnectionCount();
      }
      g.adjustConnectionCount();
      synchronized (this) {
        if (thread == Thread.currentThread())
          thread = null;
      }
    }

    /**
     * Returns the function object for a request, or null if the repository does not know it.
     */
    protected Function getFunction(String name)
    {
      IFunctionTemplate ft = repository == null ? null : repository.getFunctionTemplate(name);
      return ft == null ? null : new Function(ft);
    }

    /**
     * Serves a call. Applications override it; this one refuses the function.
     */
    protected void handleRequest(Function function)
    {
      throw new Exception(123, "JCO_ERROR_FUNCTION_NOT_FOUND", "No handler for function " + function.getName());
    }

    void dispatchRequest(Function function)
    {
      call_status = 1;
      handleRequest(function);
      call_status = 0;
    }

    /**
     * Tells whether the transaction tid is to be run; false skips it as already done.
     */
    protected boolean onCheckTID(String tid)
    {
      return true;
    }

    protected void onCommit(String tid)
    {
    }

    protected void onRollback(String tid)
    {
    }

    protected void onConfirmTID(String tid)
    {
    }

    /**
     * The connection of the current request is being closed.
     */
    void sessionClosingInternal(String message, boolean error)
    {
      if (trace_level > 1)
        fireTrace(2, "[JAV-LAYER] JCO.Server session closing on " + rfc_handle + (error ? " with error: " : ": ") + message);
    }

    /**
     * Removes the handle of the current request from the group's handles, before it is closed.
     */
    void removeConnectionHandle()
    {
      RequestListenerGroup g = group;
      if (g != null)
        g.removeHandle(rfc_handle);
    }

    /**
     * Tells whether an SNC partner may run the function; every partner may.
     */
    protected boolean checkAuthorization(String function, int mode, String sncPartnerName, byte[] aclKey)
    {
      return true;
    }

    /**
     * Tells a registered ServerPassportManager that the current call starts, with the caller's
     * passport if it sent one, and opens the DSR record of the call, when DSR is on.
     */
    void beginCall()
    {
      passport_manager = com.sap.mw.jco.webas.WebASContext.getServerPassportManager();
      if (passport_manager != null) {
        com.sap.jdsr.writer.DsrIPassport passport = null;
        if (passport_bytes != null) {
          passport = com.sap.jdsr.writer.DsrFactory.makeDsrPassport();
          passport.setByNetPassport(passport_bytes);
        }
        passport_manager.requestStarted(hashCode(), passport, rfm_name);
      }
      dsr = com.sap.mw.jco.util.Dsr.createMonitor();
      if (dsr != null)
        dsr.openDsrRecord(rfc_handle, com.sap.mw.jco.util.Dsr.DSR_ACTION_SERVER_DISPATCH, passport_bytes, start_time);
    }

    /**
     * Closes the DSR record of the current call with its monitoring data and tells the passport
     * manager beginCall told that the call has finished.
     */
    void endCall()
    {
      if (dsr != null)
        dsr.closeDsrRecord(rfc_handle, com.sap.mw.jco.util.Dsr.DSR_ACTION_SERVER_DISPATCH, rfm_name, time_total,
                           time_middleware, time_handle_request, num_sent_bytes, num_received_bytes);
      dsr = null;
      if (passport_manager != null)
        passport_manager.requestFinished(hashCode(), System.currentTimeMillis() - start_time, call_status);
      passport_manager = null;
    }
  }

  /**
   * Attributes of a connection and its partner.
   */
  public static class Attributes
  {
    String sso_ticket, dest, own_host, partner_host, systnr, sysid, client, user, language, ISO_language;
    String own_rel, partner_rel, kernel_rel, own_codepage, partner_codepage, CPIC_convid;
    String own_charset, own_encoding, partner_charset, partner_encoding;
    char partner_type, trace, rfc_role, own_type;
    byte own_bytes_per_char, partner_bytes_per_char;
    byte[] connectionID;

    Attributes()
    {
    }

    /** Release of the partner system. */
    public String getRelease()
    {
      return partner_rel;
    }

    public String getSystemID()
    {
      return sysid;
    }

    public String getClient()
    {
      return client;
    }

    public String getUser()
    {
      return user;
    }

    public String getLanguage()
    {
      return language;
    }

    /**
     * The partner's kernel release as a number, e.g. 640; 0 when it is unknown.
     */
    int getKernelReleaseNumber()
    {
      try {
        return Integer.parseInt(kernel_rel.trim());
      }
      catch (java.lang.Exception ex) {
        return 0;
      }
    }

    public String toString()
    {
      return "dest: " + dest + CRLF + "own_host: " + own_host + CRLF + "partner_host: " + partner_host + CRLF
        + "systnr: " + systnr + CRLF + "sysid: " + sysid + CRLF + "client: " + client + CRLF + "user: " + user + CRLF
        + "language: " + language + CRLF + "ISO_language: " + ISO_language + CRLF + "own_codepage: " + own_codepage + CRLF
        + "partner_codepage: " + partner_codepage + CRLF + "own_type: " + own_type + CRLF + "partner_type: " + partner_type + CRLF
        + "own_rel: " + own_rel + CRLF + "partner_rel: " + partner_rel + CRLF + "kernel_rel: " + kernel_rel + CRLF
        + "trace: " + trace + CRLF + "rfc_role: " + rfc_role + CRLF + "CPIC_convid: " + CPIC_convid + CRLF;
    }
  }

  /**
   * A pool of clients with the same properties. Idle clients stay connected.
   */
  public static class Pool
  {
    String name;
    int maxConnections;
    Properties properties;
    /** The first client the pool connected. */
    Client master;
    Vector idle = new Vector();
    /** Number of clients handed out. */
    int used;

    Pool(String name, int maxConnections, Properties properties)
    {
      this.name = name;
      this.maxConnections = maxConnections;
      this.properties = properties;
    }

    public String getName()
    {
      return name;
    }
  }

  /**
   * Manages named client pools.
   */
  public static class PoolManager
  {
    String name;
    Hashtable pools = new Hashtable();

    PoolManager(String name)
    {
      this.name = name;
    }

    public String getName()
    {
      return name;
    }

    /**
     * Adds a pool. A pool of the same name must not exist.
     */
    public synchronized void addClientPool(String poolName, int maxConnections, Properties properties)
    {
      if (pools.containsKey(poolName))
        throw new Exception(106, "JCO_ERROR_RESOURCE", "Pool " + poolName + " already exists");
      pools.put(poolName, new Pool(poolName, maxConnections, properties));
    }

    /**
     * Removes the pool and disconnects its idle clients; clients in use are disconnected when
     * they are released.
     */
    public void removeClientPool(String poolName)
    {
      Pool pool;
      synchronized (this) {
        pool = (Pool) pools.remove(poolName);
      }
      if (pool == null)
        return;
      Object[] list;
      synchronized (pool) {
        list = pool.idle.toArray();
        pool.idle.removeAllElements();
      }
      for (int i = 0; i < list.length; i++)
        ((Client) list[i]).disconnect();
    }

    public synchronized Pool getPool(String poolName)
    {
      return (Pool) pools.get(poolName);
    }

    /**
     * Returns a connected client of the pool.
     */
    public Client getClient(String poolName)
    {
      Pool pool = getPool(poolName);
      if (pool == null)
        throw new Exception(106, "JCO_ERROR_RESOURCE", "Pool " + poolName + " does not exist");
      Client client = null;
      synchronized (pool) {
        if (pool.idle.size() > 0) {
          client = (Client) pool.idle.remove(pool.idle.size() - 1);
        }
        else if (pool.used >= pool.maxConnections) {
          throw new Exception(106, "JCO_ERROR_RESOURCE", "Maximum pool size " + pool.maxConnections + " of pool " + poolName + " reached");
        }
        else {
          client = new Client(pool.properties);
          client.pool = pool;
        }
        pool.used++;
      }
      try {
        client.connect();
      }
      catch (RuntimeException ex) {
        synchronized (pool) {
          pool.used--;
        }
        client.disconnect();
        throw ex;
      }
      synchronized (pool) {
        if (pool.master == null)
          pool.master = client;
      }
      return client;
    }

    /**
     * Gives a client back to its pool, reset to a clean state.
     */
    public void releaseClient(Client client)
    {
      if (client == null)
        return;
      Pool pool = client.pool;
      if (pool == null)
        throw new Exception(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The client is not pooled");
      synchronized (pool) {
        pool.used--;
      }
      if (getPool(pool.name) != pool) {
        client.disconnect();
        return;
      }
      try {
        client.mw.reset(client);
      }
      catch (RuntimeException ex) {
        client.disconnect();
        throw ex;
      }
      synchronized (pool) {
        pool.idle.addElement(client);
      }
    }
  }

  /**
   * A repository that reads the metadata it lacks from the partner, with the function modules
   * RFC_GET_FUNCTION_INTERFACE and RFC_GET_STRUCTURE_DEFINITION, through its client or a client of
   * its pool.
   */
  static class Repository extends BasicRepository
  {
    /** The type code of each EXID letter. */
    static final String EXIDS = "CDPTXNFIsbuhgy";
    static final int[] TYPES = {0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 17, 99, 29, 30};

    static final FunctionTemplate GET_FUNCTION = template("RFC_GET_FUNCTION_INTERFACE", "FUNCNAME", "PARAMS",
      "PARAMCLASS C 1 PARAMETER C 30 TABNAME C 30 FIELDNAME C 30 EXID C 1 POSITION I 4 OFFSET I 4 INTLENGTH I 4"
      + " DECIMALS I 4 DEFAULT C 21 PARAMTEXT C 79 OPTIONAL C 1", null, "FU_NOT_FOUND");
    static final FunctionTemplate GET_STRUCTURE = template("RFC_GET_STRUCTURE_DEFINITION", "TABNAME", "FIELDS",
      "TABNAME C 30 FIELDNAME C 30 POSITION I 4 OFFSET I 4 INTLENGTH I 4 DECIMALS I 4 EXID C 1", "TABLENGTH", "NOT_FOUND");

    Client client;
    String poolName;

    Repository(String name, Client client, String poolName)
    {
      super(name);
      this.client = client;
      this.poolName = poolName;
    }

    /**
     * The interface of a metadata function: a CHAR 30 import, an INT 4 export if given, a table
     * whose fields are name, EXID letter and length triples (integers aligned to 4) and an
     * exception.
     */
    static FunctionTemplate template(String name, String imp, String table, String fields, String exp, String exc)
    {
      String[] f = fields.split(" ");
      MetaData row = new MetaData(table, f.length / 3);
      int off = 0;
      for (int i = 0; i < f.length; i += 3) {
        int len = Integer.parseInt(f[i + 2]);
        if (f[i + 1].equals("I"))
          off = (off + 3) & ~3;
        row.addInfo(f[i], type(f[i + 1]), len, off);
        off += len;
      }
      row.setTabLength((off + 3) & ~3);
      MetaData md = new MetaData(name);
      md.addInfo(imp, 0, 30, 0, 0, null, null, 1, null, null);
      if (exp != null)
        md.addInfo(exp, 8, 4, 0, 0, null, null, 2, null, null);
      md.addInfo(table, 99, row.tab_length, 0, 0, null, null, 4, null, row);
      md.addInfo(exc, 0, 0, 0, 0, null, null, 8, null, null);
      return new FunctionTemplate(md, new Hashtable());
    }

    static int type(String exid)
    {
      int i = exid.length() == 0 ? -1 : EXIDS.indexOf(exid.charAt(0));
      return i < 0 ? 0 : TYPES[i];
    }

    public IFunctionTemplate getFunctionTemplate(String fname)
    {
      if (fname == null || functions.containsKey(fname))
        return super.getFunctionTemplate(fname);
      Client c = client != null ? client : pool_manager.getClient(poolName);
      try {
        synchronized (c) {
          MetaData md = readFunction(c, fname);
          if (md == null)
            return null;
          addFunctionInterfaceToCache(md);
        }
      }
      finally {
        if (client == null)
          pool_manager.releaseClient(c);
      }
      return super.getFunctionTemplate(fname);
    }

    /**
     * Reads a function interface and the structures of its structure and table parameters;
     * null for a function the partner does not know.
     */
    MetaData readFunction(Client c, String fname)
    {
      Function f = new Function(GET_FUNCTION);
      f.getImportParameterList().setValue(fname, "FUNCNAME");
      try {
        c.execute(f);
      }
      catch (AbapException ex) {
        return null;
      }
      Table t = f.getTableParameterList().getTable("PARAMS");
      MetaData md = new MetaData(fname, t.getNumRows() + 1);
      for (int i = 0; i < t.getNumRows(); i++) {
        t.setRow(i);
        String pclass = t.getString("PARAMCLASS");
        int kind = pclass.equals("X") ? 8 : "IECT".indexOf(pclass) + 1;
        int type = kind == 4 ? 99 : type(t.getString("EXID"));
        String tab = t.getString("TABNAME");
        if ((type == 17 || type == 99) && tab.length() > 0 && !structures.containsKey(tab)) {
          MetaData s = readStructure(c, tab);
          if (s != null)
            addStructureDefinitionToCache(s);
        }
        md.addInfo(t.getString("PARAMETER"), type, t.getInt("INTLENGTH"), t.getInt("OFFSET"), t.getInt("DECIMALS"),
                   t.getString("DEFAULT"), t.getString("PARAMTEXT"), kind, tab.length() > 0 ? tab : null, null);
      }
      return md;
    }

    MetaData readStructure(Client c, String tab)
    {
      Function f = new Function(GET_STRUCTURE);
      f.getImportParameterList().setValue(tab, "TABNAME");
      try {
        c.execute(f);
      }
      catch (AbapException ex) {
        return null;
      }
      Table t = f.getTableParameterList().getTable("FIELDS");
      MetaData md = new MetaData(tab, t.getNumRows() + 1);
      for (int i = 0; i < t.getNumRows(); i++) {
        t.setRow(i);
        md.addInfo(t.getString("FIELDNAME"), type(t.getString("EXID")), t.getInt("INTLENGTH"), t.getInt("OFFSET"),
                   t.getInt("DECIMALS"), null, null, 0, null, null);
      }
      md.setTabLength(f.getExportParameterList().getInt("TABLENGTH"));
      return md;
    }
  }
}
