// Stands in for the VoIP engine's Endpoint (missing engine core): one call line with its SIP dialog, SDP and media.
package app.tasks;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.message.Request;

public class Endpoint {
    public int line;
    public String callId = "", peer = "", peerName = "", remoteVideoParams = "", localVideoParams = "";
    public int rtpPort, rtcpPort, transport = 0, direction; // direction 1 out, 2 in
    public int state;        // 0 setup, 1 ringing, 2 connected, 3 finished
    public boolean onHold, video, sameVendor;
    public long startTime = System.currentTimeMillis(), connectTime;
    public Sdp sdp = new Sdp("");
    public int payloadType = -1;   // the audio codec offer and answer agreed on
    public Dialog dialog;
    public Request invite;
    public ClientTransaction clientTx;
    public ServerTransaction serverTx;
    public CallInfo media;

    public Endpoint(int line) { this.line = line; }

    public int getTransport() { return transport; }

    public boolean isSameVendor() { return sameVendor; }

    public String getVideoSendAddress() { return sdp.host + ":" + sdp.videoPort; }

    public String getVideoReceiveAddress() { return "127.0.0.1:" + (rtpPort + 2); }

    /** The remote SDP: connection host, audio/video ports and payload names. */
    public static class Sdp {
        public String text, host = "", mediaInfo = "", formats = "";
        public int audioPort, videoPort, payloadType = -1;

        public Sdp(String text) {
            this.text = text;
            for (String l : text.split("\r?\n")) {
                if (l.startsWith("c=")) host = l.substring(l.lastIndexOf(' ') + 1).trim();
                else if (l.startsWith("m=audio ") || l.startsWith("m=video ")) {
                    String[] f = l.split(" ");
                    if (l.startsWith("m=audio")) {
                        audioPort = AppConstants.parseIntDefault(f[1], 0);
                        if (f.length > 3) payloadType = AppConstants.parseIntDefault(f[3], -1);
                        if (f.length > 3) formats = String.join(" ", java.util.Arrays.copyOfRange(f, 3, f.length));
                    } else videoPort = AppConstants.parseIntDefault(f[1], 0);
                    mediaInfo = mediaInfo + (mediaInfo.length() > 0 ? " " : "") + f[0].substring(2);
                }
            }
        }

        public String getEncodingName(int payloadType) {
            for (String l : text.split("\r?\n"))
                if (l.startsWith("a=rtpmap:" + payloadType + " ")) return l.substring(l.indexOf(' ') + 1).split("/")[0];
            return payloadType == 0 ? "PCMU" : payloadType == 8 ? "PCMA" : "";
        }
    }
}
