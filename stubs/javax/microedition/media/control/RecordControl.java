// Stand-in: the JSR-135 RecordControl interface, which MicroEmulator 2.0.4 lacks (members the
// client calls only). Implemented by the emulated microphone, device.VoiceRecordControl.
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    /** Ends the recording and writes the finished file to the record stream. */
    void commit() throws IOException;
}
