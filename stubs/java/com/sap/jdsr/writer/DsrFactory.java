/*
 * Stand-in for the host's (J2EE engine) statistics record API class DsrFactory, with plain
 * implementations of its passport and record interfaces. Only the members the library calls are
 * present. Outside a host there is no statistics store: a main record keeps only its start time
 * and action, and write() only reports whether both are set.
 * The stand-in reads a net passport as ASCII text: component name, a 0 byte, transaction id.
 */
package com.sap.jdsr.writer;

import java.nio.charset.StandardCharsets;

public class DsrFactory
{
  public static DsrIPassport makeDsrPassport()
  {
    return new Passport();
  }

  public static DsrIRecordSet makeDsrRecordSet(String compName)
  {
    return new RecordSet();
  }

  private static final class Passport implements DsrIPassport, DsrICertRecord
  {
    private String compName;
    private String transId;

    public void setByNetPassport(byte[] netPassport)
    {
      String text = new String(netPassport, StandardCharsets.US_ASCII);
      int sep = text.indexOf('\0');
      compName = sep < 0 ? text : text.substring(0, sep);
      transId  = sep < 0 ? null : text.substring(sep + 1);
    }

    public String getCompName()
    {
      return compName;
    }

    public String getTransId()
    {
      return transId;
    }

    public void clear()
    {
      compName = null;
      transId  = null;
    }
  }

  private static final class MainRecord implements DsrIMainRecord
  {
    long   startTime;
    String action;

    public void setStartTime(long startTime) { this.startTime = startTime; }
    public void setAction(String action) { this.action = action; }
    public void setActionType(int actionType) { }
    public void setRespTime(int respTime) { }
    public void setCpuTime(int cpuTime) { }
    public void setWaitTime(int waitTime) { }
    public void setAddInfo(String addInfo) { }
    public void setGenTime(int genTime) { }
    public void setLoadTime(int loadTime) { }
    public void setMaxMem(int maxMem) { }
    public void setNetTime(int netTime) { }
    public void setService(int service) { }
    public void setTransId(String transId) { }

    public void clear()
    {
      startTime = 0;
      action = null;
    }
  }

  private static final class RecordSet implements DsrIRecordSet
  {
    private final Passport   certRecord = new Passport();
    private final MainRecord mainRecord = new MainRecord();

    public DsrICertRecord getCertRecord()
    {
      return certRecord;
    }

    public DsrIMainRecord getMainRecord()
    {
      return mainRecord;
    }

    public boolean write()
    {
      return mainRecord.action != null && mainRecord.startTime != 0;
    }

    public void clear()
    {
      certRecord.clear();
      mainRecord.clear();
    }
  }
}
