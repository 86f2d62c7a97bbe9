// Stand-in for the phone's loudspeaker on a machine without a sound device, where MicroEmulator's
// WAV/AU/MP3 player cannot get an audio line and fails. javax.microedition.media.Manager (stubs
// copy) returns this Player then: it decodes the stream as that player does (data it cannot
// decode is refused with a MediaException), and plays it silently, taking the sound's duration
// (STARTED, then END_OF_MEDIA). Starting it is noted on standard error.
package device;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.microemu.MIDletBridge;

/**
 * Plays no sound: each start only waits out the rest of the duration on a daemon thread, then
 * reports END_OF_MEDIA.
 */
public final class SpeakerPlayer implements Player {
    private final String contentType;
    private final long duration; // microseconds
    private final Vector listeners = new Vector();
    /**
     * Begins REALIZED, whereas a JSR-135 Player from Manager begins UNREALIZED.
     */
    private int state = REALIZED;
    private long position; // microseconds played before the last start
    private long startedAt; // System.currentTimeMillis() of the last start
    private Thread playing;

    public SpeakerPlayer(InputStream stream, String type) throws MediaException {
        contentType = type;
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(stream));
            duration = (long) (in.getFrameLength() * 1000000L / in.getFormat().getFrameRate());
        } catch (Exception e) {
            throw new MediaException("cannot play " + type + ": " + e);
        }
    }

    /**
     * Does nothing even when the player is closed, where JSR-135 throws IllegalStateException.
     */
    public void realize() {
    }

    public void prefetch() {
        if (state == CLOSED) throw new IllegalStateException("player is closed");
    }

    public void start() {
        synchronized (this) {
            prefetch();
            if (state == STARTED) return;
            state = STARTED;
            startedAt = System.currentTimeMillis();
            final Thread self = playing = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(Math.max(0, (duration - position) / 1000));
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (SpeakerPlayer.this) {
                        if (playing != this) return;
                        state = PREFETCHED;
                        position = 0;
                        playing = null;
                    }
                    fire(PlayerListener.END_OF_MEDIA, new Long(duration));
                }
            };
            self.setDaemon(true);
            self.start();
        }
        System.err.println("speaker: playing " + contentType + ", " + duration / 1000 + " ms, from " + position / 1000 + " ms (no sound device)");
        fire(PlayerListener.STARTED, new Long(position));
    }

    /**
     * Posts no STOPPED event, unlike JSR-135, whose stop() on a started player posts one.
     */
    public synchronized void stop() {
        if (state != STARTED) return;
        position = getMediaTime();
        state = PREFETCHED;
        playing.interrupt();
        playing = null;
    }

    public synchronized void deallocate() {
        stop();
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) return;
            stop();
            state = CLOSED;
        }
        MIDletBridge.removeMediaPlayer(this);
        fire(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) {
        position = Math.max(0, Math.min(now, duration));
        startedAt = System.currentTimeMillis();
        return position;
    }

    public synchronized long getMediaTime() {
        return state == STARTED ? Math.min(duration, position + (System.currentTimeMillis() - startedAt) * 1000) : position;
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * The count is ignored, so each start plays once; a JSR-135 Player repeats by the count.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null) listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    private void fire(String event, Object data) {
        Object[] targets;
        synchronized (listeners) {
            targets = new Object[listeners.size()];
            listeners.copyInto(targets);
        }
        for (int i = 0; i < targets.length; i++) {
            ((PlayerListener) targets[i]).playerUpdate(this, event, data);
        }
    }

    public Control getControl(String type) {
        return null;
    }

    public Control[] getControls() {
        return new Control[0];
    }
}
