// Stand-in for the phone's device set-up that MicroEmulator 2.0.4 lacks, registered in the start
// command with "--impl device.Devices". It makes Connector.open("sms://...") reach the emulated
// SMS sender (device.SmsConnection) and reports the emulated camera's snapshot encodings
// (device.CameraControl) in the system property a JSR-135 phone sets, unless it is set already.
package device;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;

public final class Devices implements ImplementationInitialization, ConnectorDelegate {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
        // the snapshot formats and sizes of the emulated camera, as a JSR-135 phone reports them
        if (System.getProperty("video.snapshot.encodings") == null) System.setProperty("video.snapshot.encodings", CameraControl.ENCODINGS);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name) throws IOException {
        return new SmsConnection(name);
    }

    public Connection open(String name, int mode) throws IOException {
        return open(name);
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return open(name);
    }

    public DataInputStream openDataInputStream(String name) throws IOException {
        throw new IllegalArgumentException("not a stream connection: " + name);
    }

    public DataOutputStream openDataOutputStream(String name) throws IOException {
        throw new IllegalArgumentException("not a stream connection: " + name);
    }

    public InputStream openInputStream(String name) throws IOException {
        throw new IllegalArgumentException("not a stream connection: " + name);
    }

    public OutputStream openOutputStream(String name) throws IOException {
        throw new IllegalArgumentException("not a stream connection: " + name);
    }
}
