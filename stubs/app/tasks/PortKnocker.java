// Stands in for the VoIP engine's PortKnocker (missing engine core): sends UDP port-knock datagrams.
package app.tasks;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class PortKnocker {
    public int ipVersion;
    final AppConstants core;
    DatagramSocket socket;

    public PortKnocker(AppConstants core) { this.core = core; }

    // opens the local socket (0 = any port); returns the local port or -1
    public int open(int port) {
        try {
            socket = new DatagramSocket(port);
            return socket.getLocalPort();
        } catch (Exception e) {
            core.logException(3, "portknock open", e);
            return -1;
        }
    }

    public void knock(String ip, int port, String key) {
        try {
            if (socket == null) open(0);
            byte[] b = key.getBytes("UTF-8");
            socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(ip), port));
        } catch (Exception e) {
            core.logException(3, "portknock", e);
        }
    }

    public void close() {
        if (socket != null) socket.close();
        socket = null;
    }
}
