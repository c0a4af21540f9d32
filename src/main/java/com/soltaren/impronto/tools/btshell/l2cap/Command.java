/*
 * Provides shell commands for tuning L2CAP MTUs and for measuring round-trip throughput with an
 * echo server and client. The MTU values are static, so every Command shares them, and a server
 * reads them only when its thread builds its URL. Server and client find each other through a
 * fixed service class UUID for the search and a per-run service ID written into service record
 * attribute 3. The server accepts connections forever, echoing each on its own thread; the client
 * runs on the caller's thread, discovers devices, searches each for the service, then times ITER
 * send and receive rounds.
 */
package com.soltaren.impronto.tools.btshell.l2cap;

import com.soltaren.impronto.util.UUIDUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public class Command {
    /**
     * Default for both MTUs; set_receivemtu and set_transmitmtu overwrite these for all later
     * servers, with no range check here.
     */
    static int receivemtu = 672;
    static int transmitmtu = 672;
    static UUID ECHO_SERVER_SERVICE_CLASS_ID = new UUID(0x7C3434CCL);
    /**
     * Number of packet exchanges per connection; both sides run ITER rounds of one send and one
     * receive, so they stay in step.
     */
    static int ITER = 500;

    String getServerString(UUID serviceClassID) {
        return "btl2cap://localhost:" + serviceClassID + ";ReceiveMTU=" + receivemtu
                + ";" + "TransmitMTU=" + transmitmtu;
    }

    public String set_receivemtu_help() {
        return "sets the default receive MTU for L2CAP connections";
    }

    public String set_receivemtu(int mtu) {
        receivemtu = mtu;
        return "ok";
    }

    public String show_receivemtu() {
        return "" + receivemtu;
    }

    public String set_transmitmtu_help() {
        return "sets the default remote MTU for L2CAP connections";
    }

    public String set_transmitmtu(int mtu) {
        transmitmtu = mtu;
        return "ok";
    }

    public String show_transmitmtu() {
        return "" + transmitmtu;
    }

    public String echo_server_help() {
        return "usage: echo-server [service-id]";
    }

    public String echo_server() {
        return echo_server(UUIDUtil.generateUUID());
    }

    public String echo_server(UUID uuid) {
        // The server runs on its own thread, so this returns at once even though the server never
        // stops accepting.
        L2CAPEchoServer server = new L2CAPEchoServer(this, uuid);
        server.start();
        return "started l2cap echo server [service-id=" + uuid.toString() + "]";
    }

    static class L2CAPEchoServer extends Thread {
        private final Command command;
        UUID serviceID;

        static class L2CAPEchoServerConnection extends Thread {
            private final L2CAPEchoServer server;
            L2CAPConnection conn;

            public L2CAPEchoServerConnection(L2CAPEchoServer server, L2CAPConnection conn) {
                this.server = server;
                this.conn = conn;
            }

            public void run() {
                try {
                    // Sized to the negotiated receive MTU so one receive call can hold any packet
                    // the peer sends.
                    byte[] inbuf = new byte[conn.getReceiveMTU()];
                    int total = 0;
                    status("new connection");
                    long start = System.currentTimeMillis();

                    for (int i = 0; i < ITER; i++) {
                        int sz = conn.receive(inbuf);
                        // A packet larger than the transmit MTU is cut to that MTU before echoing,
                        // so total can count more bytes in than out.
                        byte[] outbuf = new byte[Math.min(conn.getTransmitMTU(), sz)];
                        System.arraycopy(inbuf, 0, outbuf, 0, outbuf.length);
                        conn.send(outbuf);
                        total += sz;
                        total += outbuf.length;
                    }

                    long end = System.currentTimeMillis();
                    // Bytes in both directions over elapsed seconds, in units of 1024*1024 bytes
                    // per second: for example 672000 bytes in 2000 ms gives 336000 bytes per
                    // second, about 0.32.
                    double bw = (((double) total / ((double) (end - start) / 1000.0)) / 1024.0 / 1024.0);
                    status("done: transferred " + total + " byte(s) (" + bw
                            + " MB/s)");
                } catch (IOException ex) {
                    ex.printStackTrace(System.err);
                } finally {
                    try {
                        conn.close();
                    } catch (IOException ex) {
                        ex.printStackTrace(System.err);
                    }
                }

            }

            public void status(String msg) {
                System.err.println("echo server [" + server.getServiceID()
                        + "]: " + msg);
            }

        }

        public L2CAPEchoServer(Command command, UUID serviceID) {
            this.command = command;
            this.serviceID = serviceID;
        }

        public UUID getServiceID() {
            return serviceID;
        }

        public void run() {
            // The URL registers the fixed class ID, not this server's own service ID, so clients
            // search on the shared class and tell servers apart by attribute 3.
            String url = command.getServerString(ECHO_SERVER_SERVICE_CLASS_ID);

            L2CAPConnectionNotifier notifier = null;
            try {
                LocalDevice.getLocalDevice(); // starts the device, and with it the Bluetooth URLs
                notifier = (L2CAPConnectionNotifier) Connector.open(url);
                ServiceRecord record = LocalDevice.getLocalDevice().getRecord(
                        notifier);
                // attribute 0x0003 is the ServiceID
                record.setAttributeValue(
                        3, new DataElement(DataElement.UUID,
                                this.getServiceID()));

                // Loops until acceptAndOpen throws; each connection gets its own thread, so
                // several clients can be echoed at once.
                while (true) {
                    L2CAPConnection conn = notifier.acceptAndOpen();

                    L2CAPEchoServerConnection esconn = new L2CAPEchoServerConnection(
                            this, conn);
                    esconn.start();
                }
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
            } finally {
                if (notifier != null) {
                    try {
                        notifier.close();
                    } catch (IOException ex) {
                        ex.printStackTrace(System.err);
                    }
                }
            }
        }
    }

    public String echo_client_help() {
        return "usage: echo-client <service-id> <packet-size>";
    }

    /**
     * Waits on its own monitor until the inquiry and every service search it starts have finished;
     * busy counts those outstanding operations and the callback that brings it to zero wakes run.
     */
    class L2CAPEchoClient implements DiscoveryListener {
        UUID serviceID;
        int pktSize;
        ServiceRecord record;
        int busy;

        L2CAPEchoClient(UUID serviceID, int pktSize) {
            if (serviceID == null) {
                throw new NullPointerException();
            }

            if (pktSize < 0) {
                // A negative size is rejected; zero is accepted and gives an empty send buffer.
                throw new NullPointerException("invalid packet size");
            }

            this.serviceID = serviceID;
            this.pktSize = pktSize;
        }

        synchronized int incBusy() {
            return ++busy;
        }

        synchronized int decBusy() {
            return --busy;
        }

        /**
         * Holding this object's lock until wait() means the synchronized callbacks cannot run, and
         * so cannot notify, before run is waiting.
         */
        synchronized void run() throws IOException {
            System.err.println("searching for echo server service [service-id=" + this.getServiceID() + ",access code=GIAC]");

            // Stored before startInquiry because deviceDiscovered uses agent to start service
            // searches.
            this.agent = LocalDevice.getLocalDevice().getDiscoveryAgent();

            // This count stands for the inquiry itself and is released in inquiryCompleted.
            incBusy();
            this.agent.startInquiry(DiscoveryAgent.GIAC, this);

            try {
                wait();
            } catch (InterruptedException ex) {
                throw new InterruptedIOException();
            }

            if (this.record == null) {
                System.err.println("service not found");
                return;
            }

            // Without a matching record run has already returned; otherwise it connects with no
            // authentication or encryption and without requiring master role.
            L2CAPConnection conn = (L2CAPConnection) Connector.open(this.record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));

            // The send size is capped by the transmit MTU: asking for 1000 bytes with an MTU of
            // 672 sends 672-byte packets.
            byte[] sbuf = new byte[Math.min(pktSize, conn.getTransmitMTU())];
            byte[] rbuf = new byte[conn.getReceiveMTU()];

            int total = 0;

            for (int i = 0; i < sbuf.length; i++) {
                // Fills the packet with a counting pattern that wraps every 256 bytes because of
                // the byte cast.
                sbuf[i] = (byte) i;
            }

            try {
                long start = System.currentTimeMillis();
                for (int i = 0; i < ITER; i++) {
                    conn.send(sbuf);
                    int sz = conn.receive(rbuf);
                    total += sbuf.length;
                    total += sz;
                }

                long end = System.currentTimeMillis();
                double bw = (((double) total / ((double) (end - start) / 1000.0)) / 1024.0 / 1024.0);
                System.err.println("done: transferred " + total + " byte(s) ("
                        + bw + " MB/s)");
            } finally {
                conn.close();
            }
        }

        public synchronized void deviceDiscovered(RemoteDevice device,
                DeviceClass deviceClass) {
            // Counted before the search starts; if searchServices throws, decBusy undoes it so run
            // is not left waiting for a search that never began.
            incBusy();

            try {
                int id = this.agent.searchServices(null, new UUID[]{ECHO_SERVER_SERVICE_CLASS_ID}, device, this);
                System.err.println("device discovered [addr=" + device.getBluetoothAddress() + "], starting service search [id=" + id + "]");
                // Each started search ID is kept so a later match can cancel all of them.
                searches.add(new Integer(id));
            } catch (BluetoothStateException ex) {
                System.err.println("failed to start service search: "
                        + ex.getMessage());
                decBusy();
            }
        }

        public synchronized void servicesDiscovered(int id,
                ServiceRecord[] records) {
            System.err.println("services discovered [id=" + id + "]");

            for (int i = 0; i < records.length; i++) {
                // attribute 0x0003 is the ServiceID
                DataElement de = records[i].getAttributeValue(3);

                // Records without a UUID in attribute 3 cannot be compared and are skipped.
                if (de == null || de.getDataType() != DataElement.UUID) {
                    System.err.println("unknown SERVICE_ID!");
                    continue;
                }

                if (de.getValue().equals(this.getServiceID())) {
                    System.err.println("found record with matching ServiceID");
                    this.record = records[i];
                    // Cancelling the inquiry and searches makes them complete with terminated
                    // codes, whose callbacks bring busy down to zero and wake run sooner.
                    this.agent.cancelInquiry(this);

                    Iterator it = searches.iterator();
                    while (it.hasNext()) {
                        this.agent.cancelServiceSearch(((Integer) it.next()).intValue());
                    }
                    return;
                }
            }
            System.err.println("no records with matching ServiceID found");
        }

        public synchronized void serviceSearchCompleted(int id, int why) {
            StringBuffer sb = new StringBuffer();
            sb.append("service search complete [id=");
            sb.append(id);
            sb.append(",");
            switch (why) {
                case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
                    sb.append("cancelled");
                    break;

                case DiscoveryListener.SERVICE_SEARCH_ERROR:
                    sb.append("error");
                    break;

                case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
                    sb.append("complete");
                    break;

                case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
                    sb.append("no records");
                    break;
            }
            sb.append("]");
            System.err.println(sb.toString());

            if (decBusy() == 0) {
                this.notify();
            }
        }

        public synchronized void inquiryCompleted(int why) {
            // Any code other than INQUIRY_COMPLETED, including an error, is reported as cancelled
            // below.
            if (decBusy() == 0) {
                this.notify();
            }
            System.err.println("inquiry complete ["
                    + (why == DiscoveryListener.INQUIRY_COMPLETED ? "complete" : "cancelled") + "]");
        }

        private UUID getServiceID() {
            return serviceID;
        }

        ArrayList searches = new ArrayList();
        DiscoveryAgent agent;
    }

    /**
     * Blocks the calling shell thread until discovery and the timed exchange finish.
     */
    public void echo_client(UUID uuid, int pktsz) throws IOException {
        L2CAPEchoClient client = new L2CAPEchoClient(uuid, pktsz);
        client.run();
    }
}
