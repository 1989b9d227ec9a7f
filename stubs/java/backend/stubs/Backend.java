/*
 * Stand-in for the backend (R/3) application server that the programs of this library talk to.
 * It registers at the gateway stand-in under the TP name a type-A client of system number NN asks
 * for ("sapdpNN") and serves, through the library's own JCO.Server:
 *  - the repository's metadata functions RFC_GET_FUNCTION_INTERFACE and
 *    RFC_GET_STRUCTURE_DEFINITION, answered from the metadata table below;
 *  - STFC_CONNECTION, STFC_PERFORMANCE, STFC_STRUCTURE, STFC_WRITE_TO_TCPIC (transactional) and
 *    SYSTEM_RESET_RFC_SERVER.
 * RFC_PING and RFC_SYSTEM_INFO are answered by the RFC engine itself. Logon data are accepted as
 * they come, as the plain stand-in of a sign-in service.
 *
 * Start: java -cp target/classes -Djava.library.path=target/native backend.stubs.Backend
 *        <gateway host> <gateway service> <system number>
 */
package backend.stubs;

import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Backend extends JCO.Server {

  /** Registrations opened at the gateway; each serves one connection at a time. */
  static final int LISTENERS = 8;

  /**
   * Structures: name, then one "FIELD EXID LENGTH" entry per field. Offsets follow
   * from the lengths, aligned for the integer and float types.
   */
  static final String[][] STRUCTURES = {
    {"RFCSI", "RFCPROTO C 3", "RFCCHARTYP C 4", "RFCINTTYP C 3", "RFCFLOTYP C 3", "RFCDEST C 32",
      "RFCHOST C 8", "RFCSYSID C 8", "RFCDATABS C 8", "RFCDBHOST C 32", "RFCDBSYS C 10",
      "RFCSAPRL C 4", "RFCMACH C 5", "RFCOPSYS C 10", "RFCTZONE C 6", "RFCDAYST C 1",
      "RFCIPADDR C 15", "RFCKERNRL C 4", "RFCHOST2 C 32", "RFCSI_RESV C 12"},
    {"RFCTEST", "RFCFLOAT F 8", "RFCCHAR1 C 1", "RFCINT2 s 2", "RFCINT1 b 1", "RFCCHAR4 C 4",
      "RFCINT4 I 4", "RFCHEX3 X 3", "RFCCHAR2 C 2", "RFCTIME T 6", "RFCDATE D 8",
      "RFCDATA1 C 50", "RFCDATA2 C 50"},
    {"PERF0332", "LINE C 332"},
    {"PERF1000", "LINE C 1000"},
    {"TCPIC", "LINE C 72"},
    {"FUNCPARAM", "PARAMCLASS C 1", "PARAMETER C 30", "TABNAME C 30", "FIELDNAME C 30", "EXID C 1",
      "POSITION I 4", "OFFSET I 4", "INTLENGTH I 4", "DECIMALS I 4", "DEFAULT C 21",
      "PARAMTEXT C 79", "OPTIONAL C 1"},
    {"STRUCFIELD", "TABNAME C 30", "FIELDNAME C 30", "POSITION I 4", "OFFSET I 4", "INTLENGTH I 4",
      "DECIMALS I 4", "EXID C 1"},
  };

  /**
   * Function interfaces: name, then one "CLASS NAME EXID LENGTH [STRUCTURE]" entry per parameter.
   * CLASS is I import, E export, C changing, T table, X exception (NAME only). A structure or
   * table parameter takes its length from its structure.
   */
  static final String[][] FUNCTIONS = {
    {"RFC_GET_FUNCTION_INTERFACE", "I FUNCNAME C 30", "T PARAMS h 0 FUNCPARAM", "X FU_NOT_FOUND"},
    {"RFC_GET_STRUCTURE_DEFINITION", "I TABNAME C 30", "E TABLENGTH I 4",
      "T FIELDS h 0 STRUCFIELD", "X NOT_FOUND"},
    {"RFC_PING"},
    {"RFC_SYSTEM_INFO", "E CURRENT_RESOURCES I 4", "E MAXIMAL_RESOURCES I 4",
      "E RECOMMENDED_DELAY I 4", "E RFCSI_EXPORT u 0 RFCSI"},
    {"STFC_CONNECTION", "I REQUTEXT C 255", "E ECHOTEXT C 255", "E RESPTEXT C 255"},
    {"STFC_CONNECTION_BACK", "I NRBACK I 4", "I REQUTEXT C 255", "E ECHOTEXT C 255",
      "E RESPTEXT C 255", "E NOBACK I 4"},
    {"STFC_STRING", "I QUESTION g 0", "E MYANSWER g 0"},
    {"STFC_PERFORMANCE", "I CHECKTAB C 1", "I LGET0332 I 4", "I LGET1000 I 4", "I LGIT0332 I 4",
      "I LGIT1000 I 4", "E EXITCODE C 1", "E TEXT0332 C 72", "E TEXT1000 C 72",
      "T ETAB0332 h 0 PERF0332", "T ETAB1000 h 0 PERF1000", "T ITAB0332 h 0 PERF0332",
      "T ITAB1000 h 0 PERF1000"},
    {"STFC_STRUCTURE", "I IMPORTSTRUCT u 0 RFCTEST", "E ECHOSTRUCT u 0 RFCTEST",
      "E RESPTEXT C 255", "T RFCTABLE h 0 RFCTEST"},
    {"STFC_WRITE_TO_TCPIC", "T TCPICDAT h 0 TCPIC"},
    {"SYSTEM_RESET_RFC_SERVER"},
  };

  static final String EXIDS = "CDPTXNFIsbuhgy";
  static final int[]  TYPES = {0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 17, 99, 29, 30};

  /** Transaction IDs and what became of them: CHECKED, COMMITTED, ROLLED BACK. */
  static final Map<String, String> tids = new HashMap<String, String>();

  final List<String> unit = new ArrayList<String>();

  Backend(Properties props, IRepository repository) {
    super(props, repository);
  }

  public static void main(String[] args) {
    if (args.length < 3) {
      System.out.println("usage: Backend <gateway host> <gateway service> <system number>");
      System.exit(2);
    }
    String sysnr = args[2].length() == 1 ? "0" + args[2] : args[2];
    Properties props = new Properties();
    props.setProperty("jco.server.progid", "sapdp" + sysnr);
    props.setProperty("jco.server.gwhost", args[0]);
    props.setProperty("jco.server.gwserv", args[1]);
    IRepository repository = metadata();
    // One line per registration that reaches LISTENING (state bit 8), so a caller can wait for them.
    JCO.addServerStateChangedListener(new JCO.ServerStateChangedListener() {
      public void serverStateChangeOccurred(JCO.Server server, int old_state, int new_state) {
        if ((new_state & 8) != 0 && (old_state & 8) == 0)
          System.out.println("Backend listening as " + server.getProgID() + " at " + args[0] + "/" + args[1]);
      }
    });
    for (int i = 0; i < LISTENERS; i++)
      new Backend(props, repository).start();
  }

  // ---------------------------------------------------------------------------------------
  // metadata
  // ---------------------------------------------------------------------------------------

  static String[] find(String[][] list, String name) {
    for (int i = 0; i < list.length; i++)
      if (list[i][0].equals(name)) return list[i];
    return null;
  }

  /** JCO type code of an EXID letter; an exception has none and gets 0. */
  static int type(String exid) {
    return exid.length() == 0 ? 0 : TYPES[EXIDS.indexOf(exid.charAt(0))];
  }

  /** Byte boundary a field of this kind starts on. */
  static int align(char exid, int length) {
    return exid == 'I' || exid == 's' || exid == 'F' ? length : 1;
  }

  /** Byte offset of each field of structure s (entry s[j] at j - 1), then the row length. */
  static int[] layout(String[] s) {
    int[] off = new int[s.length];
    int end = 0, max = 1;
    for (int j = 1; j < s.length; j++) {
      String[] f = s[j].split(" ");
      int len = Integer.parseInt(f[2]), a = align(f[1].charAt(0), len);
      off[j - 1] = end = (end + a - 1) / a * a;
      end += len;
      max = Math.max(max, a);
    }
    off[s.length - 1] = (end + max - 1) / max * max;
    return off;
  }

  static int tabLength(String name) {
    String[] s = find(STRUCTURES, name);
    return layout(s)[s.length - 1];
  }

  /** One row per parameter, in the layout of RFC_GET_FUNCTION_INTERFACE's PARAMS. */
  static List<Object[]> parameters(String[] function) {
    List<Object[]> rows = new ArrayList<Object[]>();
    Map<String, Integer> offsets = new HashMap<String, Integer>();
    for (int i = 1; i < function.length; i++) {
      String[] p = function[i].split(" ");
      if (p[0].equals("X")) {
        rows.add(new Object[] {"X", p[1], "", "", "", 0, 0, 0, 0});
        continue;
      }
      char exid = p[2].charAt(0);
      String tab = p.length > 4 ? p[4] : "";
      int len = tab.length() > 0 ? tabLength(tab) : Integer.parseInt(p[3]);
      int off = offsets.containsKey(p[0]) ? offsets.get(p[0]) : 0;
      offsets.put(p[0], off + len);
      rows.add(new Object[] {p[0], p[1], tab, "", p[2], i, off, len, 0});
    }
    return rows;
  }

  static IRepository metadata() {
    IRepository repository = new JCO.BasicRepository("BACKEND");
    for (int i = 0; i < STRUCTURES.length; i++) {
      String[] s = STRUCTURES[i];
      JCO.MetaData md = new JCO.MetaData(s[0]);
      int[] off = layout(s);
      for (int j = 1; j < s.length; j++) {
        String[] f = s[j].split(" ");
        md.addInfo(f[0], type(f[1]), Integer.parseInt(f[2]), off[j - 1], 0, null, null, 0, null, null);
      }
      md.setTabLength(off[s.length - 1]);
      repository.addStructureDefinitionToCache(md);
    }
    for (int i = 0; i < FUNCTIONS.length; i++) {
      JCO.MetaData md = new JCO.MetaData(FUNCTIONS[i][0]);
      for (Object[] r : parameters(FUNCTIONS[i])) {
        // kinds 1 import, 2 export, 3 changing, 4 table, 8 exception
        int kind = r[0].equals("X") ? 8 : "IECT".indexOf((String) r[0]) + 1;
        md.addInfo((String) r[1], type((String) r[4]), (Integer) r[7], (Integer) r[6],
            0, null, null, kind, ((String) r[2]).length() > 0 ? (String) r[2] : null, null);
      }
      repository.addFunctionInterfaceToCache(md);
    }
    return repository;
  }

  // ---------------------------------------------------------------------------------------
  // requests
  // ---------------------------------------------------------------------------------------

  protected void handleRequest(JCO.Function function) {
    String name = function.getName();
    JCO.ParameterList imp = function.getImportParameterList();
    JCO.ParameterList exp = function.getExportParameterList();
    JCO.ParameterList tab = function.getTableParameterList();
    if (name.equals("RFC_GET_FUNCTION_INTERFACE")) {
      String[] f = find(FUNCTIONS, imp.getString("FUNCNAME"));
      if (f == null) throw new RuntimeException("FU_NOT_FOUND");
      JCO.Table params = tab.getTable("PARAMS");
      for (Object[] r : parameters(f)) {
        params.appendRow();
        params.setValue((String) r[0], "PARAMCLASS");
        params.setValue((String) r[1], "PARAMETER");
        params.setValue((String) r[2], "TABNAME");
        params.setValue((String) r[4], "EXID");
        params.setValue((Integer) r[5], "POSITION");
        params.setValue((Integer) r[6], "OFFSET");
        params.setValue((Integer) r[7], "INTLENGTH");
        params.setValue(0, "DECIMALS");
      }
    }
    else if (name.equals("RFC_GET_STRUCTURE_DEFINITION")) {
      String[] s = find(STRUCTURES, imp.getString("TABNAME"));
      if (s == null) throw new RuntimeException("NOT_FOUND");
      JCO.Table fields = tab.getTable("FIELDS");
      int[] off = layout(s);
      for (int j = 1; j < s.length; j++) {
        String[] f = s[j].split(" ");
        fields.appendRow();
        fields.setValue(s[0], "TABNAME");
        fields.setValue(f[0], "FIELDNAME");
        fields.setValue(j, "POSITION");
        fields.setValue(off[j - 1], "OFFSET");
        fields.setValue(Integer.parseInt(f[2]), "INTLENGTH");
        fields.setValue(0, "DECIMALS");
        fields.setValue(f[1], "EXID");
      }
      exp.setValue(off[s.length - 1], "TABLENGTH");
    }
    else if (name.equals("STFC_CONNECTION")) {
      exp.setValue(imp.getString("REQUTEXT"), "ECHOTEXT");
      exp.setValue(logon(), "RESPTEXT");
    }
    else if (name.equals("STFC_PERFORMANCE")) {
      String check = imp.getString("CHECKTAB");
      String t0332 = check(tab.getTable("ITAB0332"), "0332", imp.getInt("LGIT0332"), check);
      String t1000 = check(tab.getTable("ITAB1000"), "1000", imp.getInt("LGIT1000"), check);
      boolean ok = t0332.endsWith("K") && t1000.endsWith("K");
      exp.setValue(t0332, "TEXT0332");
      exp.setValue(t1000, "TEXT1000");
      exp.setValue(ok ? "O" : "E", "EXITCODE");
      if (ok) {
        fill(tab.getTable("ETAB0332"), imp.getInt("LGET0332"));
        fill(tab.getTable("ETAB1000"), imp.getInt("LGET1000"));
      }
    }
    else if (name.equals("STFC_STRUCTURE")) {
      JCO.Structure in = imp.getStructure("IMPORTSTRUCT");
      exp.setValue(in, "ECHOSTRUCT");
      JCO.Table rows = tab.getTable("RFCTABLE");
      rows.copyFrom(in);
      exp.setValue(logon(), "RESPTEXT");
    }
    else if (name.equals("STFC_WRITE_TO_TCPIC")) {
      JCO.Table lines = tab.getTable("TCPICDAT");
      for (int i = 0; i < lines.getNumRows(); i++) {
        lines.setRow(i);
        unit.add(lines.getString("LINE"));
      }
    }
    else if (name.equals("SYSTEM_RESET_RFC_SERVER")) {
      unit.clear();
    }
    else
      throw new RuntimeException("Function " + name + " is not served by this backend");
  }

  String logon() {
    JCO.Attributes a = getAttributes();
    return "Backend stand-in    Date: " + new Date() + "    Logon Data: " + a.getClient() + "/"
        + a.getUser().trim() + "/" + a.getLanguage();
  }

  /** Rows must number len; with check Y, character k of every field is digit k % 10 (column 0 from 40). */
  static String check(JCO.Table t, String type, int len, String check) {
    String text = "Import table (length " + type + "):";
    if (t.getNumRows() != len)
      return text + "  ERROR:  #Lines = " + t.getNumRows() + "  Expected: " + len;
    if (check.equalsIgnoreCase("Y")) {
      for (int i = 0; i < len; i++) {
        t.setRow(i);
        for (int j = 0; j < t.getNumColumns(); j++) {
          String field = t.getString(j);
          for (int k = j == 0 ? 40 : 0; k < t.getField(j).getLength(); k++)
            if (k >= field.length() || field.charAt(k) != (char) ('0' + k % 10))
              return text + " ERROR at line " + (i + 1) + " position " + k;
        }
      }
    }
    return text + "  #Lines = " + len + ": OK,  Contents: " + (check.equalsIgnoreCase("Y") ? "OK" : "NO CHECK");
  }

  /** len rows: "Line Length: n Line No.: i" padded to 40, then digit k % 10 at every position k. */
  static void fill(JCO.Table t, int len) {
    t.deleteAllRows();
    for (int i = 0; i < len; i++) {
      t.appendRow();
      for (int j = 0; j < t.getNumColumns(); j++) {
        StringBuffer field = new StringBuffer();
        if (j == 0) {
          field.append("Line Length: " + t.getTabLength() + " Line No.: " + (i + 1));
          while (field.length() < 40) field.append(' ');
        }
        for (int k = field.length(); k < t.getField(j).getLength(); k++) field.append((char) ('0' + k % 10));
        t.setValue(field.toString(), j);
      }
    }
  }

  // ---------------------------------------------------------------------------------------
  // transactional RFC: a unit is kept until commit, and a committed TID is not run again
  // ---------------------------------------------------------------------------------------

  protected boolean onCheckTID(String tid) {
    synchronized (tids) {
      if ("COMMITTED".equals(tids.get(tid))) return false;
      tids.put(tid, "CHECKED");
    }
    unit.clear();
    return true;
  }

  protected void onCommit(String tid) {
    for (String line : unit) System.out.println("TCPIC " + tid + ": " + line);
    unit.clear();
    synchronized (tids) { tids.put(tid, "COMMITTED"); }
  }

  protected void onRollback(String tid) {
    unit.clear();
    synchronized (tids) { tids.put(tid, "ROLLED BACK"); }
  }

  protected void onConfirmTID(String tid) {
    synchronized (tids) { tids.remove(tid); }
  }
}
