// Stand-in for the phone's capture devices, which MicroEmulator 2.0.4 does not have: the Player
// that javax.microedition.media.Manager (stubs copy) returns for "capture://video" (a generated
// camera picture, CameraControl) and "capture://audio" (a generated tone recorded as PCM WAV,
// VoiceRecordControl). Other capture devices and audio encodings other than PCM/WAV are refused
// with a MediaException, as a phone without them does.
package device;

import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.microemu.MIDletBridge;

public final class CapturePlayer implements Player {
    public static final String PROTOCOL = "capture://";

    private final boolean video;
    private final String contentType;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private CameraControl camera;
    private VoiceRecordControl recorder;

    public CapturePlayer(String locator) throws MediaException {
        String device = locator.substring(PROTOCOL.length());
        String encoding = null;
        int q = device.indexOf('?');
        if (q >= 0) {
            encoding = parameter(device.substring(q + 1), "encoding");
            device = device.substring(0, q);
        }
        if (device.equals("video")) {
            video = true;
            contentType = "video/x-rgb";
        } else if (device.equals("audio")) {
            if (encoding != null && !encoding.equals("pcm") && !encoding.equals("audio/x-wav") && !encoding.equals("audio/wav")) {
                throw new MediaException("unsupported audio capture encoding: " + encoding);
            }
            video = false;
            contentType = "audio/x-wav";
        } else {
            throw new MediaException("no capture device: " + locator);
        }
    }

    /** The value of key in a "k=v&k=v" list, or null. */
    static String parameter(String list, String key) {
        int start = 0;
        while (start <= list.length()) {
            int end = list.indexOf('&', start);
            if (end < 0) end = list.length();
            String pair = list.substring(start, end);
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equalsIgnoreCase(key)) return pair.substring(eq + 1).trim();
            start = end + 1;
        }
        return null;
    }

    private void checkOpen() {
        if (state == CLOSED) throw new IllegalStateException("player is closed");
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state != UNREALIZED) return;
        if (video) {
            camera = new CameraControl(this);
        } else {
            recorder = new VoiceRecordControl(this);
        }
        state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) state = PREFETCHED;
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (state == STARTED) return;
            state = STARTED;
        }
        fire(PlayerListener.STARTED, Long.valueOf(getMediaTime()));
        if (recorder != null) recorder.playerStarted();
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state != STARTED) return;
        // No STOPPED event is sent to the listeners here, unlike the JSR-135 Player, whose stop
        // posts STOPPED with the media time when it stops a started player.
        state = PREFETCHED;
        if (recorder != null) recorder.playerStopped();
    }

    public synchronized void deallocate() {
        checkOpen();
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (state == PREFETCHED) state = REALIZED;
    }

    public synchronized void close() {
        if (state == CLOSED) return;
        if (state == STARTED && recorder != null) recorder.playerStopped();
        // No CLOSED event is sent to the listeners here, unlike the JSR-135 Player, which posts
        // CLOSED when it is closed.
        state = CLOSED;
        if (camera != null) camera.dispose();
        MIDletBridge.removeMediaPlayer(this);
    }

    public synchronized boolean isStarted() {
        return state == STARTED;
    }

    public long setMediaTime(long now) throws MediaException {
        checkOpen();
        throw new MediaException("a capture stream cannot be positioned");
    }

    public long getMediaTime() {
        checkOpen();
        return TIME_UNKNOWN;
    }

    public long getDuration() {
        checkOpen();
        return TIME_UNKNOWN;
    }

    public synchronized int getState() {
        return state;
    }

    public String getContentType() {
        checkOpen();
        return contentType;
    }

    public void setLoopCount(int count) {
        checkOpen();
        // The count is otherwise ignored, and a started player is accepted, unlike the JSR-135
        // Player, which throws IllegalStateException when setLoopCount is called on a started
        // player.
        if (count == 0) throw new IllegalArgumentException("loop count 0");
    }

    public void addPlayerListener(PlayerListener listener) {
        checkOpen();
        if (listener != null) listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        checkOpen();
        listeners.removeElement(listener);
    }

    /** Sends event to every listener, in the calling thread. */
    void fire(String event, Object data) {
        Object[] targets;
        synchronized (listeners) {
            targets = new Object[listeners.size()];
            listeners.copyInto(targets);
        }
        for (int i = 0; i < targets.length; i++) {
            ((PlayerListener) targets[i]).playerUpdate(this, event, data);
        }
    }

    public synchronized Control getControl(String type) {
        if (state == UNREALIZED || state == CLOSED) throw new IllegalStateException("player is not realized");
        if (type == null) throw new IllegalArgumentException("control type is null");
        String name = type.startsWith("javax.microedition.media.control.") ? type.substring(33) : type;
        if (camera != null && (name.equals("VideoControl") || name.equals("GUIControl"))) return camera;
        if (recorder != null && name.equals("RecordControl")) return recorder;
        return null;
    }

    public synchronized Control[] getControls() {
        if (state == UNREALIZED || state == CLOSED) throw new IllegalStateException("player is not realized");
        return new Control[] { camera != null ? (Control) camera : recorder };
    }
}
