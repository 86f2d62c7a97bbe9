// Stand-in: MicroEmulator 2.0.4's javax.microedition.media.PlayerListener plus the JSR-135
// RECORD_STARTED event it lacks. This copy comes before the MicroEmulator jars on the classpath
// and shadows theirs; the other constants keep MicroEmulator's values.
package javax.microedition.media;

public interface PlayerListener {
    String STARTED = "started";
    String STOPPED = "stopped";
    String END_OF_MEDIA = "endOfMedia";
    String DURATION_UPDATED = "durationUpdated";
    String DEVICE_UNAVAILABLE = "deviceUnavailable";
    String DEVICE_AVAILABLE = "deviceAvailable";
    String VOLUME_CHANGED = "volumeChanged";
    String ERROR = "error";
    String CLOSED = "closed";
    /** Posted when a RecordControl has started recording; the event data is the media time. */
    String RECORD_STARTED = "recordStarted";

    void playerUpdate(Player player, String event, Object eventData);
}
