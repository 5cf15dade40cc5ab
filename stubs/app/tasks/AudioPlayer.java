// Stands in for the VoIP engine's AudioPlayer (missing engine core): receives the call's RTP, decodes G.711 and
// plays it through an AudioTrack.
package app.tasks;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import java.net.DatagramPacket;

public class AudioPlayer extends Thread {
    final CallInfo call;
    AudioTrack track;
    volatile boolean closed;

    public AudioPlayer(CallInfo call) {
        this.call = call;
        track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 3200, AudioTrack.MODE_STREAM);
        track.play();
        start();
    }

    public void run() {
        byte[] buf = new byte[1500];
        try {
            while (!closed) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                call.rtp.receive(p);
                if (p.getLength() <= 12) continue;
                boolean alaw = (buf[1] & 0x7f) == 8;
                short[] pcm = new short[p.getLength() - 12];
                for (int i = 0; i < pcm.length; i++) pcm[i] = CallInfo.decode(buf[12 + i], alaw);
                call.record(false, pcm, pcm.length);
                for (CallInfo o : call.joined) o.hear(pcm, pcm.length);
                track.write(pcm, 0, pcm.length);
            }
        } catch (Exception e) {
            if (!closed) call.core.logException(4, "audio player", e);
        }
    }

    public void close() {
        closed = true;
        track.stop();
        track.release();
    }
}
