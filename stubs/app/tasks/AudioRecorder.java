// Stands in for the VoIP engine's AudioRecorder (missing engine core): reads the microphone through AudioRecord,
// encodes G.711 and sends it to the peer as RTP, 20 ms per packet.
package app.tasks;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import java.net.DatagramPacket;

public class AudioRecorder extends Thread {
    final CallInfo call;
    AudioRecord rec;
    volatile boolean closed;

    public AudioRecorder(CallInfo call) {
        this.call = call;
        rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 3200);
        rec.startRecording();
        start();
    }

    public void run() {
        short[] pcm = new short[160];
        byte[] pkt = new byte[172];
        int seq = 0, ssrc = (int) (Math.random() * Integer.MAX_VALUE);
        long ts = 0, next = System.currentTimeMillis();
        try {
            while (!closed) {
                int n = rec.read(pcm, 0, pcm.length);
                if (n <= 0) { n = 160; java.util.Arrays.fill(pcm, (short) 0); }
                call.mixHeard(pcm, n);   // a conference: the joined calls' audio goes out too
                next += n / 8;   // 8 samples a millisecond: never faster than real time
                long wait = next - System.currentTimeMillis();
                if (wait > 0) Thread.sleep(wait);
                pkt[0] = (byte) 0x80; pkt[1] = (byte) call.payloadType;
                pkt[2] = (byte) (seq >> 8); pkt[3] = (byte) seq++;
                for (int i = 0; i < 4; i++) { pkt[4 + i] = (byte) (ts >> (24 - 8 * i)); pkt[8 + i] = (byte) (ssrc >> (24 - 8 * i)); }
                ts += n;
                call.record(true, pcm, n);
                for (int i = 0; i < n; i++) pkt[12 + i] = CallInfo.encode(pcm[i], call.payloadType == 8);
                call.rtp.send(new DatagramPacket(pkt, 12 + n, call.remote));
            }
        } catch (Exception e) {
            if (!closed) call.core.logException(4, "audio recorder", e);
        }
    }

    public void close() {
        closed = true;
        rec.stop();
        rec.release();
    }
}
