// Stands in for the VoIP engine's TunnelSession (missing engine core): a UDP tunnel session that owns a SockSenderThread.
package app.tasks;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class TunnelSession {
    public AppConstants core;
    public String remoteHost;
    public int remotePort;
    DatagramSocket socket;

    public TunnelSession(AppConstants core, String remoteHost, int remotePort) {
        this.core = core; this.remoteHost = remoteHost; this.remotePort = remotePort;
    }

    public String getRemoteHost() { return remoteHost; }

    public int getRemotePort() { return remotePort; }

    public boolean sendData(String host, int port, byte[] data, int len, int type) {
        try {
            if (socket == null) socket = new DatagramSocket();
            socket.send(new DatagramPacket(data, len, InetAddress.getByName(host), port));
            return true;
        } catch (Exception e) {
            core.logException(3, "tunnel send", e);
            return false;
        }
    }
}
