package com.sap.mw.jco.util;

/**
 * Immutable description of one open RFC connection of this JVM, as taken from its control block
 * when the snapshot was made.
 */
public final class ConnectionInfo
{
  public final long   handle;
  public final char   role;
  public final String driverType;
  public final String connectionId;
  public final String conversationId;
  public final String destination;
  public final String partnerHost;
  public final String systemId;
  public final String systemNumber;
  public final String client;
  public final String user;
  public final String partnerType;
  public final String partnerRelease;

  public ConnectionInfo(long handle, char role, String driverType, String connectionId,
                        String conversationId, String destination, String partnerHost,
                        String systemId, String systemNumber, String client, String user,
                        String partnerType, String partnerRelease)
  {
    this.handle = handle;
    this.role = role;
    this.driverType = driverType;
    this.connectionId = connectionId;
    this.conversationId = conversationId;
    this.destination = destination;
    this.partnerHost = partnerHost;
    this.systemId = systemId;
    this.systemNumber = systemNumber;
    this.client = client;
    this.user = user;
    this.partnerType = partnerType;
    this.partnerRelease = partnerRelease;
  }
}
