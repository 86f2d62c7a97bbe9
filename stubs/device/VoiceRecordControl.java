// Stand-in for the phone's microphone, which MicroEmulator 2.0.4 does not have: the JSR-135
// RecordControl of device.CapturePlayer for "capture://audio". It "hears" a 440 Hz tone and, on
// commit(), writes it to the record stream as a PCM WAV file (8 kHz, 8 bit, mono) as long as the
// time the recording ran (between startRecord and commit while the player was started), in whole
// 100 ms buffers; nothing at all when no buffer was filled.
package device;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

final class VoiceRecordControl implements RecordControl {
    private static final int SAMPLE_RATE = 8000;
    private static final double TONE_HZ = 440.0;
    private static final long BUFFER_MS = 100L;

    private final CapturePlayer player;
    private OutputStream stream;
    private boolean recording;
    private long segmentStart = -1L; // when the running part began; -1 while paused
    private long recordedMillis;

    VoiceRecordControl(CapturePlayer player) {
        this.player = player;
    }

    public synchronized void setRecordStream(OutputStream stream) {
        if (stream == null) throw new IllegalArgumentException("record stream is null");
        if (recording) throw new IllegalStateException("recording has started");
        this.stream = stream;
    }

    public void startRecord() {
        synchronized (this) {
            if (stream == null) throw new IllegalStateException("no record stream set");
            if (recording) return;
            recording = true;
            if (!player.isStarted()) return;
            segmentStart = System.currentTimeMillis();
        }
        player.fire(PlayerListener.RECORD_STARTED, Long.valueOf(0L));
    }

    /** Called by the player when it starts: a pending recording begins now. */
    void playerStarted() {
        synchronized (this) {
            if (!recording || segmentStart != -1L) return;
            segmentStart = System.currentTimeMillis();
        }
        player.fire(PlayerListener.RECORD_STARTED, Long.valueOf(recordedMillis * 1000L));
    }

    /** Called by the player when it stops or closes: the recording pauses. */
    synchronized void playerStopped() {
        if (segmentStart == -1L) return;
        recordedMillis += System.currentTimeMillis() - segmentStart;
        segmentStart = -1L;
    }

    public void commit() throws IOException {
        OutputStream out;
        long millis;
        synchronized (this) {
            if (stream == null) throw new IllegalStateException("no record stream set");
            playerStopped();
            out = stream;
            millis = recordedMillis;
            stream = null;
            recording = false;
            recordedMillis = 0L;
        }
        // the microphone hands its sound over in buffers of BUFFER_MS: a recording stopped before the
        // first buffer filled captured nothing, and nothing is written
        long captured = millis / BUFFER_MS * BUFFER_MS;
        if (captured > 0) writeWav(out, (int) (captured * SAMPLE_RATE / 1000L));
        out.flush();
    }

    private static void writeWav(OutputStream out, int samples) throws IOException {
        byte[] data = new byte[44 + samples];
        put(data, 0, "RIFF");
        putInt(data, 4, 36 + samples);
        put(data, 8, "WAVEfmt ");
        putInt(data, 16, 16);       // fmt chunk size
        putShort(data, 20, 1);      // PCM
        putShort(data, 22, 1);      // mono
        putInt(data, 24, SAMPLE_RATE);
        putInt(data, 28, SAMPLE_RATE); // bytes per second
        putShort(data, 32, 1);      // block align
        putShort(data, 34, 8);      // bits per sample
        put(data, 36, "data");
        putInt(data, 40, samples);
        for (int i = 0; i < samples; i++) {
            // 8-bit PCM is unsigned, centred on 128
            data[44 + i] = (byte) (128 + (int) Math.round(64.0 * Math.sin(2.0 * Math.PI * TONE_HZ * i / SAMPLE_RATE)));
        }
        out.write(data);
    }

    private static void put(byte[] b, int off, String ascii) {
        for (int i = 0; i < ascii.length(); i++) b[off + i] = (byte) ascii.charAt(i);
    }

    private static void putInt(byte[] b, int off, int v) {
        putShort(b, off, v);
        putShort(b, off + 2, v >>> 16);
    }

    private static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >>> 8);
    }
}
