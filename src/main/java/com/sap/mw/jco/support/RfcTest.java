/*
 * Shared console and file helpers for the RFC test programs that extend this class: prompting with
 * defaults, loading and saving property files with Base64-encoded passwords, printing properties,
 * exceptions and server state bits, and keeping a text file of transaction IDs. TidManager scans
 * and rewrites that file one line at a time, and TidEntry turns each line into a fixed 60-byte
 * record and back. The static out and in streams are shared by every subclass for all console I/O.
 */
package com.sap.mw.jco.support;

import com.sap.mw.jco.JCO;
import com.sap.mw.jco.util.Codecs;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

public class RfcTest {
        protected static PrintStream        out         = System.out;
        protected static BufferedReader     in          = new BufferedReader(new InputStreamReader(System.in));


        /**
         * A missing or unreadable file is not reported; the outer catch swallows it and the caller
         * gets an empty Properties.
         */
        protected static Properties loadProperties(String file_name) {
                Properties props = new Properties();
                try {
                        FileInputStream fis = null;
                        try { props.load(fis=new FileInputStream(file_name)); }
                        finally { fis.close(); }
                }
                catch (Exception ex) {}

                // Password entries that a file holds are Base64 encoded, so they are decoded to
                // clear text here.
                if (props.containsKey("jco.client.passwd"))  {
                        String passwd = props.getProperty("jco.client.passwd");
                        // Only the two password keys are decoded; every other value is returned
                        // exactly as the file holds it.
                        props.setProperty("jco.client.passwd", Codec.decode(passwd));
                }

                if (props.containsKey("jco.client.ipasswd"))  {
                        String ipasswd = props.getProperty("jco.client.ipasswd");
                        props.setProperty("jco.client.ipasswd", Codec.decode(ipasswd));
                }
                return props;
        }

        /**
         * Passwords are left out of the file and restored afterwards, so the caller's map still
         * holds them. Write errors are silently ignored.
         */
        protected static void storeProperties(Properties props, String file_name, String description) {
                // The passwords are removed before store so they never reach the file, and they
                // are put back afterwards.
                String passwd  = (String) props.remove("jco.client.passwd");
                String ipasswd = (String) props.remove("jco.client.ipasswd");
          try {
              FileOutputStream fos = null;
              try { props.store(fos=new FileOutputStream(file_name), description); }
              finally { fos.close(); }
          }
          catch(Exception ex) {}

                if (passwd != null) props.setProperty("jco.client.passwd", passwd);
                if (ipasswd != null) props.setProperty("jco.client.ipasswd", ipasswd);
        }

        /**
         * A blank answer or a read error returns def_answer unchanged, which may be null. The
         * default is shown in brackets only when it has non-blank text.
         */
        protected static String ask(String question, String def_answer) {
                if ((def_answer != null) && (def_answer.trim().length()>0))
                        out.print(question+" ["+def_answer+"] :");
                else
                        out.print(question+" :");
                String answer;
                try {
                        answer = in.readLine().trim();
                }
                catch (IOException ex) {
                        answer = "";
                }
                if (answer.length()==0) {
                        return def_answer;
                }
                else {
                        return answer;
                }
        }

        /**
         * Works like ask, but the prompt shows one asterisk per character of the trimmed default,
         * e.g. a default of "secret" is shown as [******].
         */
        protected static String askSecure(String question, String def_answer) {
                String maskedAnswer = "?";
                if ((def_answer != null) && (def_answer.trim().length()>0)) {
                        char[] maskedChars = new char[def_answer.trim().length()];
                        Arrays.fill(maskedChars, '*');
                        maskedAnswer = new String(maskedChars);
                        out.print(question+" ["+maskedAnswer+"] :");
                }
                else
                        out.print(question+" :");

                String answer;
                try {
                        answer = in.readLine().trim();
                }
                catch (IOException ex) {
                        answer = "";
                }
                if (answer.length()==0) {
                        return def_answer;
                }
                else {
                        return answer;
                }
        }

        /**
         * Values of the two password keys are shown as XXXXXX. Keys come out in hash-table order,
         * not in the order the file lists them.
         */
        protected static void displayProperties(Properties props) {
                Enumeration keys = props.keys();
                while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        if (! key.equals("jco.client.passwd") && ! key.equals("jco.client.ipasswd")) {
                                out.println("   "+key+" : "+ props.getProperty(key));
                        } else {
                                out.println("   "+key+" : "+ "XXXXXX");
                        }
                }
        }

        /**
         * A JCO.Exception also prints its group and key; any other Throwable prints only its class
         * name and message.
         */
        protected static void displayException(Throwable ex) {
                if (ex instanceof JCO.Exception) {
                        out.println("JCO.Exception occured:");
                        out.println("   Group:"+((JCO.Exception)ex).getGroup());
                        out.println("   Key:"+((JCO.Exception)ex).getKey());
                        out.println("   Message:"+((JCO.Exception)ex).getMessage());
                }
                else {
                        out.println(ex.getClass().getName()+" occured:");
                        out.println("   Message:"+ex.getMessage());
                }
        }

        /**
         * Each set bit adds a padded name, so a state can show several names at once, e.g. 6 (2|4)
         * gives " STARTED  BUSY ". BUSY is appended last, after bits tested later, and a state
         * with none of these bits gives an empty string.
         */
        protected static String stateToString(int state) {
                StringBuffer sb = new StringBuffer();
                if ((state & 1)    != 0) sb.append(" STOPPED ");
                if ((state & 2)    != 0) sb.append(" STARTED ");
                if ((state & 8)    != 0) sb.append(" LISTENING ");
                if ((state & 0x20) != 0) sb.append(" TRANSACTION ");
                if ((state & 4)    != 0) sb.append(" BUSY ");
                return sb.toString();
        }

static class TidManager {
    private String fileName = null;
    private File file;

    public static final String CHECKED = "CHECKED";
    public static final String CONFIRMED = "CONFIRMED";
    public static final String COMMITED = "COMMITED";
    public static final String ROLLBACKED = "ROLLBACKED";
    public static final String CREATED = "CREATED";

    /**
     * The header line is written only when the file does not exist yet; an existing file and its
     * entries are left untouched.
     */
    TidManager(String fileName) {
        this.fileName = fileName;
        file = new File(fileName);
        RandomAccessFile ras = null;

        try {
            if (!file.exists()) {
                try {
                    ras = new RandomAccessFile(file, "rw");
                    ras.write("***   TID-MANAGEMENT FOR TRANSACTIONAL RFC (Server Program)   ***\n".getBytes("UTF8"));
                } catch (IOException ex) {
                    System.out.println("Error during file operation: "+ex.toString());
                }
            }
        } finally {
            try {
                if (ras!=null) ras.close();
            } catch (IOException ex) {
                System.out.println("Error during file operation: "+ex.toString());
            }
        }
    }

    /**
     * Scans the file line by line, remembering where each line starts. A line whose TID matches is
     * overwritten in place with a new 60-byte record; since a record read back from this file has
     * that same length, the following lines keep their positions. Every matching line is
     * rewritten, and if there is none the new record is appended.
     */
    void update_TID(String tid, String tid_state) {
        RandomAccessFile ras = null;
        boolean eof = false;
        long    file_offset;
        int     idx = 0;
        byte    by;
        byte[] line = new byte[60];
        boolean found = false;

        try {
            ras = new RandomAccessFile(file, "rw");
            file_offset = ras.getFilePointer();
            while (!eof) {
                // Padding with spaces lets a short line parse cleanly, because the trailing blanks
                // are trimmed away by TidEntry.parse.
                Arrays.fill(line, (byte)' ');
                idx = 0;
                try {
                    file_offset = ras.getFilePointer();
                    // Bytes after the sixtieth are still read up to the newline but are dropped
                    // from the buffer.
                    while ((by=ras.readByte()) != '\n') {
                       if (idx<line.length) line[idx++] = by;
                    }
                } catch (EOFException ex) {eof = true;}
                TidEntry entry = TidEntry.parse(line);
                if (entry!=null) {
                    if (entry.TID.equals(tid)) {
                        found = true;
                        entry.state = tid_state;
                        // After the write the file pointer sits at the start of the next line, so
                        // the scan continues from there.
                        ras.seek(file_offset);
                        ras.write(new TidEntry(tid, tid_state).getBytes());
                    }
                }
            }
            // The scan stops only at end of file, so this write appends the record after the last
            // line.
            if (!found) ras.write(new TidEntry(tid, tid_state).getBytes());
        } catch (IOException ex) {
            System.out.println("Error during file operation: "+ex.toString());
        } finally {
            try {
                if (ras!=null) ras.close();
             } catch (IOException ex) {
                System.out.println("Error during file closing: "+ex.toString());
             }
        }
    }
}

/**
 * One line of the TID file: the TID in columns 0 to 31, two blanks, the state in columns 34 to 58
 * and a newline at column 59.
 */
static class TidEntry {
    String TID;
    String state;

    private static final int tid_offset     = 0;
    private static final int tid_length     = 32;
    private static final int state_offset   = 34;
    private static final int state_length   = 25;

    TidEntry(String tid, String state) {
        this.TID = tid;
        this.state = state;
    }

    byte[] getBytes() {
        try {
           // 32 + 2 + 25 + 1 = 60 bytes, the same size as the line buffer in update_TID.
           byte[] result = new byte[tid_length+2+state_length+1];
           Arrays.fill(result, (byte)' ');
           // The copy uses the string length as the byte count, so it assumes one byte per
           // character and a TID of at most 32 characters; the state must fit in 25.
           System.arraycopy(this.TID.getBytes("UTF8"), 0, result, tid_offset, this.TID.length());
           System.arraycopy(this.state.getBytes("UTF8"), 0, result, state_offset, this.state.length());
           result[tid_length+2+state_length] = '\n';
           return result;
        } catch (UnsupportedEncodingException ex) {ex.printStackTrace();}
        return null;
    }

    static TidEntry parse(byte[] line) {
        // Lines starting with '*', such as the header written by TidManager, are not entries.
        if (line[0]=='*') return null;
        // The bytes are decoded with the platform default charset, and trimming removes the
        // padding spaces.
        TidEntry entry = new TidEntry(new String(line, tid_offset, tid_length).trim(), new String(line, state_offset, state_length).trim());
        // A line with an empty TID or an empty state gives null, so blank lines are skipped.
        if ((entry.TID.length()>0) && (entry.state.length()>0)) return entry;
        else return null;
    }
}

        // =========================================================================
        // Encodes and decodes passwords stored in config files
        // (Base64 encoding only, no encryption)
        // =========================================================================
        protected static class Codec {
                protected static String encode(String in) {
                        if (in == null) {
                                // A null input becomes the literal text "null", which decode turns
                                // back into null.
                                return "null";
                        } else {
                                try {
                                        byte[] bytes = in.getBytes("UTF8");
                                        char[] chars = Codecs.Base64.encode(bytes);
                                        return new String(chars);
                                }
                                catch (UnsupportedEncodingException ex) {
                                        return null;
                                }
                        }
                }

                protected static String decode(String in) {
                        // Only the exact text "null" maps back to null; any other value is treated
                        // as Base64 and decoded to UTF-8 text.
                        if (in.equals("null")) {
                                return null;
                        } else {
                                try {
                                        byte[] bytes = Codecs.Base64.decode(in);
                                        return new String(bytes, "UTF8");
                                }
                                catch (UnsupportedEncodingException ex) {
                                        return null;
                                }
                        }
                }
        }
}
