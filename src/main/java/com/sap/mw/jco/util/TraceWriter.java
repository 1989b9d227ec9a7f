package com.sap.mw.jco.util;

import com.sap.mw.jco.About;
import com.sap.mw.jco.JCO;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *  Trace listener that writes the JCO trace messages to a trace file.
 *  <br>
 *  The listener registers itself via:
 *  <blockquote><pre>com.sap.mw.jco.JCO.addTraceListener(this)</pre></blockquote>
 *  <br>
 *  The trace writer object is a single static instance,
 *  and only <u>the first call</u> to the "start" method is effective.
 *  <br> 
 *  The trace files are rolled each 100 Mega bytes, the following files having the suffix .1, .2, etc.
*/
public class TraceWriter extends Object implements JCO.TraceListener {

  private static final String CRLF =
  				System.getProperty("line.separator");

  private File traceFile = null;
  private FileWriter traceWriter = null;
  private DateFormat fTime = null;

  private static TraceWriter self = null;
  private static String baseTraceFileName = null;
  private static int files_count = 0;
  private static final int MAX_TRACE_FILE_LENGTH = 100*1024*1024; // 100 mb


  /** 
   * Initializes the trace writer.
   */
  private TraceWriter(String dirName) {
	 	// A null or non-directory path falls back to the current directory.
	 	if (dirName == null || (new File(dirName)).isDirectory() == false) {
		  	dirName = ".";
	  }

     DateFormat fName = new SimpleDateFormat("'JCO'yyMMdd'_'HHmmssSSS");
     fTime  = new SimpleDateFormat("HH':'mm':'ss':'SSS");

	  StringBuffer traceFileName = new StringBuffer(dirName);
	  traceFileName.append(File.separator).append(fName.format(new Date()));
	  // The base name has no extension, so rolled files can add their own suffix to it.
	  baseTraceFileName = traceFileName.toString(); 
	  traceFileName.append(".trc");
	  traceFile = new File(traceFileName.toString());
	  
     try {
        traceFile.createNewFile();
        traceWriter = new FileWriter(traceFile);
     } catch (IOException ex) {
		  throw new RuntimeException("JCO-TraceWriter: cannot open trace file ["+traceFile.getAbsolutePath()+"]");
	  }
	  writeInfo();
     // Registration comes last, so JCO sends no messages before the file is open and the header is
     // written.
     JCO.addTraceListener(this); // Enable listeners
 }


  /** 
   * Creates the trace writer object.<pre>
   * Only the FIRST call to this "start" method is effective, sets and starts the trace mechanism. 
   * 
   * </pre>
   */	
	public static synchronized void start(final String dirName) {
		// Later calls are ignored, including their directory argument.
		if(self == null) {
			self = new TraceWriter(dirName);
		}
	}


  /**
    * Writes a trace message to the current trace file,
    * rolling over to a new file when the size limit is exceeded.
    */
  public void trace(final int message_level, final String message) {
		try{
			// Messages from concurrent threads do not interleave, and only one thread rolls the
			// file.
			synchronized(this) {
				// The size is checked before writing, so a file can exceed the limit by the last
				// message written to it.
				if (traceFile.length() > MAX_TRACE_FILE_LENGTH) {
					traceWriter.close();           
					// Rolled files are the base name plus ".1.trc", ".2.trc" and so on; the
					// counter is static and only grows.
					String traceFileName =
						new StringBuffer(baseTraceFileName) 
										 .append('.')
										 .append(++files_count)
										 .append(".trc")
										 .toString();

					try {
						traceFile = new File(traceFileName);
						traceFile.createNewFile();
						traceWriter = new FileWriter(traceFile);
					} catch (IOException ex) {
						throw new RuntimeException("JCO-TraceWriter: cannot open trace file ["+traceFile.getAbsolutePath()+"]");
					}
				}
				traceWriter.write(Thread.currentThread().getName());
				traceWriter.write(" [");
				traceWriter.write(fTime.format(new Date()));
				traceWriter.write("]");
				traceWriter.write(": ");
				traceWriter.write(message);
				traceWriter.write(CRLF);
				// Flushing every message keeps traceFile.length() in step with what was written,
				// so the size check above sees the real size.
				traceWriter.flush();
			}
		} catch(IOException ex) {
		  throw new RuntimeException("TraceWriter.trace(): "+ex.toString());
		}
  }

	
	/**
	 * Writes the JDK/JVM/JCO variables to the trace file.
	 */
	private void writeInfo() {
		if (traceWriter == null) return;
        new About().printTo(new PrintWriter(traceWriter));
		trace(0, "********************  " + new Date() +  "   ***************************");

	}
  
  
  /**
   * Closes the trace file.
   */
  protected void finalize() {
	if (traceWriter != null) {
	   try {
		   traceWriter.close();
	   } catch (Exception ex) {}
	}
  }
}
