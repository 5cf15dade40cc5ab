// Stands in for the VoIP engine's CallInfo (missing engine core): the media of one call, G.711 (PCMU 0 / PCMA 8)
// over RTP on UDP, with the microphone and speaker through AudioRecorder / AudioPlayer.
package app.tasks;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class CallInfo {
    public final AppConstants core;
    public DatagramSocket rtp;
    public InetSocketAddress remote;
    public int payloadType;
    public AudioPlayer player;
    public AudioRecorder recorder;
    /** Call recording: the received and the sent audio (16-bit PCM, little-endian) while on, then the WAV file. */
    public java.io.ByteArrayOutputStream recIn, recOut;
    public String recordFile = "";
    /** Conference: the calls that hear this call's received audio, and that audio waiting to go out with the microphone's. */
    final java.util.List<CallInfo> joined = new java.util.concurrent.CopyOnWriteArrayList<CallInfo>();
    final short[] heard = new short[8000];
    int heardStart, heardCount;

    public CallInfo(AppConstants core) throws java.net.SocketException {
        this.core = core;
        rtp = new DatagramSocket(0);
    }

    public int localPort() { return rtp.getLocalPort(); }

    // starts sending and receiving media (payloadType as negotiated) to "host:port"; returns 1 when started
    public int startMedia(int mode, String hostPort) {
        try {
            int i = hostPort.lastIndexOf(':');
            remote = new InetSocketAddress(hostPort.substring(0, i), Integer.parseInt(hostPort.substring(i + 1)));
            player = new AudioPlayer(this);
            recorder = new AudioRecorder(this);
            return 1;
        } catch (Throwable e) {
            core.logException(2, "startmedia", e);
            return 0;
        }
    }

    /** Joins the two calls' audio: each call's peer hears the other's. */
    void join(CallInfo other) {
        if (!joined.contains(other)) joined.add(other);
        if (!other.joined.contains(this)) other.joined.add(this);
    }

    /** Audio received on a joined call, kept to go out with this call's next packets (the newest second at most). */
    synchronized void hear(short[] pcm, int n) {
        for (int i = 0; i < n && heardCount < heard.length; i++) heard[(heardStart + heardCount++) % heard.length] = pcm[i];
    }

    /** Adds the audio heard from the joined calls to the n samples about to be sent. */
    synchronized void mixHeard(short[] pcm, int n) {
        for (int i = 0; i < n && heardCount > 0; i++, heardCount--, heardStart = (heardStart + 1) % heard.length)
            pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, pcm[i] + heard[heardStart]));
    }

    public void stopMedia() {
        for (CallInfo o : joined) o.joined.remove(this);
        if (player != null) new AsyncTaskWorker(core, 15, player, "");
        if (recorder != null) new AsyncTaskWorker(core, 16, recorder, "");
        player = null;
        recorder = null;
        rtp.close();
    }

    synchronized void record(boolean sent, short[] pcm, int n) {
        java.io.ByteArrayOutputStream b = sent ? recOut : recIn;
        for (int i = 0; b != null && i < n; i++) { b.write(pcm[i]); b.write(pcm[i] >> 8); }
    }

    /** Stops recording and writes both directions mixed into a WAV file (8 kHz, 16-bit, mono). */
    synchronized void saveRecording(java.io.File f) throws java.io.IOException {
        if (recIn == null) return;
        byte[] a = recIn.toByteArray(), b = recOut.toByteArray();
        recIn = recOut = null;
        java.nio.ByteBuffer w = java.nio.ByteBuffer.allocate(44 + Math.max(a.length, b.length)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        w.put("RIFF".getBytes()).putInt(w.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(w.capacity() - 44);
        for (int i = 0; i + 1 < w.capacity() - 44; i += 2) {
            int s = (i + 1 < a.length ? (short) ((a[i] & 0xff) | a[i + 1] << 8) : 0) + (i + 1 < b.length ? (short) ((b[i] & 0xff) | b[i + 1] << 8) : 0);
            w.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s)));
        }
        java.nio.file.Files.write(f.toPath(), w.array());
        recordFile = f.getAbsolutePath();
    }

    static byte encode(short pcm, boolean alaw) {
        int sign = (pcm >> 8) & 0x80, v = sign != 0 ? -pcm : pcm;
        if (alaw) {
            if (v > 32635) v = 32635;
            int exp = 7, m = 0x4000;
            while (exp > 0 && (v & m) == 0) { exp--; m >>= 1; }
            int mant = (v >> (exp == 0 ? 4 : exp + 3)) & 0x0f;
            return (byte) ((sign | (exp << 4) | mant) ^ 0xd5);
        }
        if (v > 32635) v = 32635;
        v += 0x84;
        int exp = 7, m = 0x4000;
        while (exp > 0 && (v & m) == 0) { exp--; m >>= 1; }
        int mant = (v >> (exp + 3)) & 0x0f;
        return (byte) ~(sign | (exp << 4) | mant);
    }

    static short decode(byte b, boolean alaw) {
        if (alaw) {
            int a = (b ^ 0x55) & 0xff, exp = (a & 0x70) >> 4, v = (a & 0x0f) << 4;
            v = exp == 0 ? v + 8 : (v + 0x108) << (exp - 1);
            return (short) ((a & 0x80) != 0 ? v : -v);
        }
        int u = ~b & 0xff, exp = (u >> 4) & 7, v = (((u & 0x0f) << 3) + 0x84) << exp;
        return (short) ((u & 0x80) != 0 ? 0x84 - v : v - 0x84);
    }
}
