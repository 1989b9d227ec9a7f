package com.sap.mw.rfc.engine;

import com.sap.mw.jco.util.FastStringBuffer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The RFC trace file and the error groups of the RFC library.
 * One trace file serves all connections of this process. It is opened on the first entry and
 * closed when a traced connection is freed. Critical entries are written while the file is open
 * or the general trace is on.
 */
public final class Trc
{
    /* Error groups. They are the error groups of the JCO exceptions built from them. */
    public static final int RFC_ERROR_PROGRAM               = 101;
    public static final int RFC_ERROR_COMMUNICATION         = 102;
    public static final int RFC_ERROR_LOGON_FAILURE         = 103;
    public static final int RFC_ERROR_SYSTEM_FAILURE        = 104;
    public static final int RFC_ERROR_APPLICATION_EXCEPTION = 105;
    public static final int RFC_ERROR_RESOURCE              = 106;
    public static final int RFC_ERROR_PROTOCOL              = 107;
    public static final int RFC_ERROR_INTERNAL              = 108;
    public static final int RFC_ERROR_CANCELLED             = 109;
    public static final int RFC_ERROR_BUSY                  = 110;

    public static final char[] HEX =
	{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private static FileWriter traceFile = null;
    private static String traceFileName = null;
    private static final Object lock = new Object();

    private Trc()
    {
    }

    /**
     * Returns the trace file, opened if needed. The file is RFC<pid>.trc in the current
     * directory; null if it cannot be opened.
     */
    public static FileWriter opentrace()
    {
	synchronized(lock)
	{
	    if(traceFile == null)
	    {
		try
		{
		    if(traceFileName == null)
		    {
			traceFileName = new File("RFC" + ProcessHandle.current().pid() + ".trc").getAbsolutePath();
		    }
		    traceFile = new FileWriter(traceFileName, true);
		    traceFile.write(new FastStringBuffer(128).append("\n**** Trace file opened at ")
				    .append(new SimpleDateFormat("yyyyMMdd HHmmss.SSS").format(new Date()))
				    .append(" ****\n").toString());
		    traceFile.flush();
		}
		catch(IOException ex)
		{
		    traceFile = null;
		}
	    }
	    return traceFile;
	}
    }

    public static void closeTrace()
    {
	synchronized(lock)
	{
	    if(traceFile != null)
	    {
		try
		{
		    traceFile.close();
		}
		catch(IOException ex)
		{
		}
		traceFile = null;
	    }
	}
    }

    /* Writes the text to the trace file; the caller adds its own line ends. */
    public static void ab_rfctrc(String text)
    {
	synchronized(lock)
	{
	    FileWriter w = opentrace();
	    if(w == null) return;
	    try
	    {
		w.write(text == null ? "null" : text);
		w.flush();
	    }
	    catch(IOException ex)
	    {
	    }
	}
    }

    /**
     * Writes len bytes of buf as a hex dump, 16 bytes a line with their printable characters,
     * each line indented by indent blanks.
     */
    public static void rfc_hexdump(FileWriter w, int indent, byte[] buf, int len)
    {
	if(w == null || buf == null || len <= 0) return;
	if(len > buf.length) len = buf.length;
	FastStringBuffer line = new FastStringBuffer(100);
	synchronized(lock)
	{
	    try
	    {
		for(int off = 0; off < len; off += 16)
		{
		    line.reset();
		    for(int i = 0; i < indent; i++) line.append(' ');
		    String pos = Integer.toHexString(off);
		    for(int i = pos.length(); i < 6; i++) line.append('0');
		    line.append(pos).append("  ");
		    for(int i = 0; i < 16; i++)
		    {
			if(off + i < len)
			{
			    int b = buf[off + i];
			    line.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]).append(' ');
			}
			else
			{
			    line.append("   ");
			}
		    }
		    line.append(" |");
		    for(int i = 0; i < 16 && off + i < len; i++)
		    {
			int b = buf[off + i] & 0xFF;
			line.append(b >= 0x20 && b < 0x7F ? (char)b : '.');
		    }
		    line.append("|\n");
		    w.write(line.toString());
		}
		w.flush();
	    }
	    catch(IOException ex)
	    {
	    }
	}
    }

    /* Name of a driver type for the trace. */
    public static String rfctype(int type)
    {
	switch(type)
	{
	    case RfcIoOpenCntl.RFC_TYPE_DIRECT_CPIC:
		return "DIRECT_CPIC";
	    case RfcIoOpenCntl.RFC_TYPE_PLAYBACK:
		return "PLAYBACK";
	    case RfcIoOpenCntl.RFC_TYPE_REGISTER_CPIC:
		return "REGISTER_CPIC";
	    default:
		return new FastStringBuffer(16).append("TYPE_").append(type).toString();
	}
    }

    /* Appends the conversation id, as the text it holds, to buf. */
    public static void printConversationID(byte[] conv_id, FastStringBuffer buf)
    {
	if(conv_id == null)
	{
	    buf.append("<null>");
	    return;
	}
	for(int i = 0; i < conv_id.length; i++)
	{
	    int b = conv_id[i] & 0xFF;
	    if(b == 0) break;
	    buf.append(b >= 0x20 && b < 0x7F ? (char)b : '?');
	}
    }

    public static void TCpicNativeBegin(String fn, long hrfc, byte[] conv_id)
    {
	FastStringBuffer buf = new FastStringBuffer(80);
	buf.append(">>> [").append(hrfc).append("] ").append(fn).append(" (");
	printConversationID(conv_id, buf);
	buf.append(")\n");
	ab_rfctrc(buf.toString());
    }

    public static void TCpicNativeEnd(String fn, long hrfc, byte[] conv_id, int rc)
    {
	FastStringBuffer buf = new FastStringBuffer(80);
	buf.append("<<< [").append(hrfc).append("] ").append(fn).append(" (");
	printConversationID(conv_id, buf);
	buf.append(") rc = ").append(rc).append('\n');
	ab_rfctrc(buf.toString());
    }

    private static boolean criticalOn()
    {
	synchronized(lock)
	{
	    return traceFile != null || RfcIoOpenCntl.isGeneralTraceOn();
	}
    }

    private static void critical(String head, String msg, Throwable t)
    {
	if(!criticalOn()) return;
	FastStringBuffer buf = new FastStringBuffer(256);
	buf.append("\n**** CRITICAL ").append(new SimpleDateFormat("yyyyMMdd HHmmss.SSS").format(new Date()))
	   .append(' ').append(head).append('\n').append(msg == null ? "" : msg).append('\n');
	if(t != null)
	{
	    java.io.StringWriter sw = new java.io.StringWriter();
	    t.printStackTrace(new java.io.PrintWriter(sw));
	    buf.append(sw.toString());
	}
	ab_rfctrc(buf.toString());
    }

    public static void criticalTrace(String msg, Throwable t)
    {
	critical("", msg, t);
    }

    public static void criticalTrace(long hrfc, String msg)
    {
	critical(new FastStringBuffer(24).append('[').append(hrfc).append(']').toString(), msg, null);
    }

    public static void criticalTrace(RfcIoOpenCntl cntl, String msg)
    {
	critical(cntl == null ? "" : new FastStringBuffer(24).append('[').append(cntl.hrfc).append(']').toString(), msg, null);
    }
}
