// Stands in for the VoIP engine's DataChunk (missing engine core): one packet queued for a SockSenderThread.
package app.tasks;

public final class DataChunk {
    public int type;          // 5 = RTP, 98222 = sentinel
    public byte[] data;
    public int length;
    public long timestamp;

    public DataChunk(int type, byte[] data, int length) {
        this.type = type; this.data = data; this.length = length; this.timestamp = AppConstants.nowMillis();
    }
}
