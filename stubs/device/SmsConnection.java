// Stand-in for the phone's SMS sending, which MicroEmulator 2.0.4 does not have (its "sms"
// connection is null): the MessageConnection that Connector.open("sms://<number>") returns once
// device.Devices is registered. send() delivers a text message where a person can read it: it
// prints "SMS to <number>: <text>" and appends that line to the file named by the system property
// "sms.out" (default sms-out.txt in the working directory).
package device;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Sends nothing over a network: send() prints the line and appends it to a file.
 */
final class SmsConnection implements MessageConnection {
    static final String OUT_PROPERTY = "sms.out";
    private static final String SCHEME = "sms://";

    private final String address;
    private boolean closed;

    SmsConnection(String address) {
        this.address = address;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        // Only text messages can be made here; a JSR-120 MessageConnection also creates binary
        // ones, which this stub refuses with IllegalArgumentException.
        if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException("only text messages can be sent: " + type);
        Text message = new Text();
        message.address = address;
        return message;
    }

    public int numberOfSegments(Message message) {
        String text = ((Text) message).text;
        // Counts 160 characters per segment whatever the characters are, so 161 to 320 give 2; a
        // phone fits fewer characters per segment for Unicode text and for joined parts.
        return text == null || text.length() == 0 ? 1 : (text.length() + 159) / 160;
    }

    public Message receive() throws IOException {
        throw new IOException("receiving SMS is not emulated");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("receiving SMS is not emulated");
    }

    public void send(Message message) throws IOException {
        if (closed) throw new IOException("connection is closed");
        if (!(message instanceof Text)) throw new IllegalArgumentException("not a text message of this connection");
        Text text = (Text) message;
        if (text.address == null) throw new IllegalArgumentException("message has no address");
        String number = text.address.startsWith(SCHEME) ? text.address.substring(SCHEME.length()) : text.address;
        String line = "SMS to " + number + ": " + (text.text == null ? "" : text.text);
        System.out.println(line);
        synchronized (SmsConnection.class) {
            Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty(OUT_PROPERTY, "sms-out.txt"), true), "UTF-8");
            try {
                out.write(line + "\n");
            } finally {
                out.close();
            }
        }
        text.timestamp = new Date();
    }

    public void close() throws IOException {
        closed = true;
    }

    static final class Text implements TextMessage {
        String address;
        String text;
        Date timestamp;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
