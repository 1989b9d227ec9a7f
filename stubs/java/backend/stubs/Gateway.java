/*
 * Stand-in for the backend's gateway and message server, the partner of the stand-in native
 * CPI-C layer (stubs/native). It listens on 127.0.0.1 and speaks that layer's frames: 1 type
 * byte, 4-byte big-endian payload length, payload (the types are listed in stubs/native/cpic.c).
 *  - A program registers a TP name (program ID); each registration serves one conversation at a
 *    time, and idle registrations are pinged every second.
 *  - A conversation names a TP (and LU) and is relayed to the free registration of that TP that
 *    has waited longest, both ways, until either side ends it. With none free it is refused with a message.
 *  - The message-server part answers a logon group with this host and the gateway's port, whose
 *    last two digits are the system number.
 * Services: digits = that port, sapgwNN = 33NN, sapgwNNs = 48NN.
 *
 * Start: java -cp target/classes backend.stubs.Gateway <gateway service> [<message server service>]
 */
package backend.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Gateway {

  static final String HOST = "127.0.0.1";

  private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
  private final List<Link> links = new ArrayList<Link>();
  /** Registrations; guarded by this gateway, like every relay assignment. */
  private final List<Registration> registrations = new ArrayList<Registration>();
  private volatile boolean stopped;
  private int port, msPort;

  /** One TCP connection of the native layer, with framed reads and writes. */
  static final class Link {
    final Socket socket;
    final DataInputStream in;
    final OutputStream out;
    int type;

    Link(Socket socket) throws IOException {
      this.socket = socket;
      socket.setTcpNoDelay(true);
      in = new DataInputStream(socket.getInputStream());
      out = socket.getOutputStream();
    }

    /** Reads one frame: its type goes to type, the payload is returned; null at the end. */
    byte[] read() {
      try {
        type = in.read();
        if (type < 0) return null;
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
      } catch (IOException e) {
        return null;
      }
    }

    synchronized boolean send(char type, byte[] data) {
      try {
        byte[] frame = new byte[data.length + 5];
        frame[0] = (byte) type;
        frame[1] = (byte) (data.length >> 24);
        frame[2] = (byte) (data.length >> 16);
        frame[3] = (byte) (data.length >> 8);
        frame[4] = (byte) data.length;
        System.arraycopy(data, 0, frame, 5, data.length);
        out.write(frame);
        return true;
      } catch (IOException e) {
        return false;
      }
    }

    boolean send(char type, String text) {
      return send(type, text.getBytes(StandardCharsets.UTF_8));
    }

    void close() {
      try {
        socket.close();
      } catch (IOException e) {
      }
    }
  }

  static final class Registration {
    final Link link;
    final String tp, sncName;
    Relay relay;

    Registration(Link link, String tp, String sncName) {
      this.link = link;
      this.tp = tp;
      this.sncName = sncName;
    }
  }

  /** A conversation of a client with a registration. */
  static final class Relay {
    final Link client;
    final Registration reg;
    boolean clientEnded;

    Relay(Link client, Registration reg) {
      this.client = client;
      this.reg = reg;
    }
  }

  /**
   * Port of a service: digits are the port, sapgwNN is 33NN and sapgwNNs is 48NN.
   */
  static int port(String service) {
    if (service.matches("[0-9]+")) return Integer.parseInt(service);
    if (service.matches("sapgw[0-9][0-9]s?"))
      return (service.length() == 8 ? 4800 : 3300) + Integer.parseInt(service.substring(5, 7));
    throw new IllegalArgumentException("unknown service " + service);
  }

  /**
   * Starts a gateway on the gateway service and, if msService is not null, its message-server
   * part on that service. Port 0 takes a free port.
   */
  public static Gateway start(String gwService, String msService) throws IOException {
    Gateway gw = new Gateway();
    try {
      gw.port = gw.listen(port(gwService));
      gw.msPort = msService == null ? 0 : gw.listen(port(msService));
    } catch (IOException e) {
      gw.stop();
      throw e;
    }
    Thread pinger = new Thread(gw::ping, "gateway ping");
    pinger.setDaemon(true);
    pinger.start();
    return gw;
  }

  public int getPort() {
    return port;
  }

  public int getMsPort() {
    return msPort;
  }

  public void stop() {
    stopped = true;
    synchronized (this) {
      for (ServerSocket s : listeners) {
        try {
          s.close();
        } catch (IOException e) {
        }
      }
      for (Link l : links) l.close();
    }
  }

  private int listen(int port) throws IOException {
    ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(HOST));
    synchronized (this) {
      listeners.add(server);
    }
    Thread t = new Thread(() -> {
      while (!stopped) {
        try {
          Socket s = server.accept();
          Link link = new Link(s);
          synchronized (this) {
            if (stopped) link.close();
            links.add(link);
          }
          Thread c = new Thread(() -> serve(link), "gateway connection");
          c.setDaemon(true);
          c.start();
        } catch (IOException e) {
          // closed by stop
        }
      }
    }, "gateway " + server.getLocalPort());
    t.setDaemon(true);
    t.start();
    return server.getLocalPort();
  }

  private void ping() {
    while (!stopped) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        return;
      }
      synchronized (this) {
        for (Registration r : registrations)
          if (r.relay == null) r.link.send('P', new byte[0]);
      }
    }
  }

  private void serve(Link link) {
    byte[] data = link.read();
    if (data != null) {
      String[] fields = new String(data, StandardCharsets.UTF_8).split("\0", -1);
      if (link.type == 'R') register(link, fields);
      else if (link.type == 'A') allocate(link, fields);
      else if (link.type == 'M') logonGroup(link, fields[0]);
    }
    link.close();
    synchronized (this) {
      links.remove(link);
    }
  }

  private void register(Link link, String[] fields) {
    Registration reg = new Registration(link, fields[0], fields.length > 1 ? fields[1] : "");
    if (reg.tp.length() == 0) {
      link.send('E', "no program ID given");
      return;
    }
    synchronized (this) {
      registrations.add(reg);
    }
    link.send('O', new byte[0]);
    byte[] data;
    while ((data = link.read()) != null) {
      Relay r;
      synchronized (this) {
        r = reg.relay;
        if (link.type == 'X' && r != null) {      // the end of a conversation, or the confirmation of one
          reg.relay = null;
          // last in line: a program that unregisters after a conversation must not get the next one meanwhile
          registrations.remove(reg);
          registrations.add(reg);
        }
      }
      if (r == null || r.clientEnded) continue;
      if (link.type == 'X') {
        r.client.send('X', data);
        r.client.close();
      } else if (link.type == 'D' || link.type == 'T') {
        r.client.send((char) link.type, data);
      }
    }
    Relay r;
    synchronized (this) {
      registrations.remove(reg);
      r = reg.relay;
      reg.relay = null;
    }
    if (r != null && !r.clientEnded) {
      r.client.send('K', "connection of program " + reg.tp + " to the gateway ended");
      r.client.close();
    }
  }

  private void allocate(Link link, String[] fields) {
    String tp = fields[0];
    Relay relay = null;
    boolean known = false;
    synchronized (this) {
      for (Registration reg : registrations) {
        if (!reg.tp.equals(tp)) continue;
        known = true;
        if (reg.relay == null) {
          relay = new Relay(link, reg);
          reg.relay = relay;
          reg.link.send('C', fields.length > 3 ? fields[3] : "");
          break;
        }
      }
    }
    if (relay == null) {
      link.send('E', known
          ? "all registrations of program " + tp + " at gateway " + HOST + ":" + port + " are busy"
          : "program " + tp + " is not registered at gateway " + HOST + ":" + port);
      return;
    }
    link.send('O', new byte[0]);
    byte[] data;
    while ((data = link.read()) != null && (link.type == 'D' || link.type == 'T')) {
      synchronized (this) {
        if (relay.reg.relay != relay) return;
      }
      relay.reg.link.send((char) link.type, data);
    }
    boolean forward;
    synchronized (this) {
      forward = relay.reg.relay == relay && !relay.clientEnded;
      relay.clientEnded = true;
    }
    if (!forward) return;
    if (data != null && link.type == 'X') relay.reg.link.send('X', new byte[0]);
    else relay.reg.link.send('K', "partner of program " + tp + " ended the connection");
  }

  private void logonGroup(Link link, String group) {
    if (group.length() == 0) {
      link.send('E', "no logon group given");
      return;
    }
    String snc = "";
    synchronized (this) {
      String tp = String.format("sapdp%02d", port % 100);
      for (Registration r : registrations)
        if (r.tp.equals(tp)) snc = r.sncName;
    }
    link.send('O', HOST + "\0" + port + "\0" + snc);
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 1 || args.length > 2) {
      System.err.println("usage: Gateway <gateway service> [<message server service>]");
      System.exit(2);
    }
    Gateway gw = start(args[0], args.length > 1 ? args[1] : null);
    System.out.println("gateway on " + HOST + ":" + gw.getPort()
        + (args.length > 1 ? ", message server on " + HOST + ":" + gw.getMsPort() : ""));
    while (true) {
      try {
        Thread.sleep(Long.MAX_VALUE);
      } catch (InterruptedException e) {
        return;
      }
    }
  }
}
