/*
 * Records audio from a capture player into an in-memory byte buffer. The constructor creates and
 * realizes the player and looks up its RecordControl. startRecording swaps in a fresh buffer
 * before recording and playback start. The listener callback posts the recordStarted command to
 * the main canvas once the player reports that it has started.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

// Records captured audio into memory
public final class AudioRecorder implements PlayerListener {
    
    public Player player;
    RecordControl recordControl;
    ByteArrayOutputStream recordStream;

    public AudioRecorder(String audioLocator) throws IOException, MediaException {
        boolean captureFailed = false;
        try {
            player = Manager.createPlayer(audioLocator);
            player.addPlayerListener(this);
        } catch (Exception e) {
            captureFailed = true;
        }
        if (captureFailed && !audioLocator.equals("capture://audio")) {
            player = Manager.createPlayer("capture://audio");
            player.addPlayerListener(this);
        }
        player.realize();
        recordControl = (RecordControl) player.getControl("RecordControl");
    }
    
    public final void startRecording() throws MediaException {
        // cleanup first
        if (recordStream != null) {
            // Any earlier recording is dropped here, so the buffer only ever holds the current
            // recording; errors while closing are ignored.
            try {
                recordStream.reset();
                recordStream.close();
            } catch (Throwable e) {
            }
        }
        recordStream = new ByteArrayOutputStream();
        // The stream has to be attached before startRecord; prefetch and start then begin the
        // actual capture.
        recordControl.setRecordStream(recordStream);
        recordControl.startRecord();
        player.prefetch();
        player.start();
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Event names are compared by reference with the PlayerListener constants, so either the
        // record-started or the player-started event posts the command.
        if (event == PlayerListener.RECORD_STARTED || event == PlayerListener.STARTED) {
            AppCommand.post(AppCommand.recordStarted, MainCanvas.instance);
        }

    }
}
