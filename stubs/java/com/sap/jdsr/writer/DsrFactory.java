/*
 * Stand-in for the host's (J2EE engine) statistics record API class DsrFactory, with plain
 * implementations of its passport and record interfaces. Only the members the library calls are
 * present. Outside a host there is no statistics store: a main record keeps what is set on it, and
 * write() logs it, one line a record, through the JDK logger com.sap.jdsr.writer.
 * The stand-in's net passport is ASCII text: component name, a 0 byte, transaction id.
 */
package com.sap.jdsr.writer;

import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

public class DsrFactory
{
  private static final Logger logger = Logger.getLogger("com.sap.jdsr.writer");

  public static DsrIPassport makeDsrPassport()
  {
    return new Passport();
  }

  public static DsrIRecordSet makeDsrRecordSet(String compName)
  {
    return new RecordSet(compName);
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

    public byte[] getNetPassport()
    {
      return (compName + (transId == null ? "" : '\0' + transId)).getBytes(StandardCharsets.US_ASCII);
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
    int    actionType, respTime, cpuTime, waitTime, genTime, loadTime, maxMem, netTime, service;
    String addInfo, transId;

    public void setStartTime(long startTime) { this.startTime = startTime; }
    public void setAction(String action) { this.action = action; }
    public void setActionType(int actionType) { this.actionType = actionType; }
    public void setRespTime(int respTime) { this.respTime = respTime; }
    public void setCpuTime(int cpuTime) { this.cpuTime = cpuTime; }
    public void setWaitTime(int waitTime) { this.waitTime = waitTime; }
    public void setAddInfo(String addInfo) { this.addInfo = addInfo; }
    public void setGenTime(int genTime) { this.genTime = genTime; }
    public void setLoadTime(int loadTime) { this.loadTime = loadTime; }
    public void setMaxMem(int maxMem) { this.maxMem = maxMem; }
    public void setNetTime(int netTime) { this.netTime = netTime; }
    public void setService(int service) { this.service = service; }
    public void setTransId(String transId) { this.transId = transId; }

    public void clear()
    {
      startTime = 0;
      action = addInfo = transId = null;
      actionType = respTime = cpuTime = waitTime = genTime = loadTime = maxMem = netTime = service = 0;
    }
  }

  private static final class RecordSet implements DsrIRecordSet
  {
    private final Passport   certRecord = new Passport();
    private final MainRecord mainRecord = new MainRecord();
    private final String     compName;

    RecordSet(String compName)
    {
      this.compName = compName;
    }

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
      MainRecord r = mainRecord;
      if (r.action == null || r.startTime == 0)
        return false;
      logger.info(compName + " passport " + certRecord.compName + "/" + certRecord.transId
                  + " action " + r.action + " (" + r.actionType + ") start " + r.startTime
                  + " resp " + r.respTime + " ms cpu " + r.cpuTime + " ms wait " + r.waitTime
                  + " ms gen " + r.genTime + " load " + r.loadTime + " net " + r.netTime
                  + " mem " + r.maxMem + " service " + r.service + " trans " + r.transId + ": " + r.addInfo);
      return true;
    }

    public void clear()
    {
      certRecord.clear();
      mainRecord.clear();
    }
  }
}
