import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test harness (not a test): the stand-in server on free ports in this JVM, the client MIDlet booted
 * headless in MicroEmulator as the host does, and raw protocol clients for other accounts.
 * One client per JVM (surefire forks a fresh JVM per test class).
 */
public class ClientHarness {
    public static int socketPort, httpPort;
    public static File jad;
    private static boolean serverUp, clientUp;

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** Starts ChatServer.main in a daemon thread on two free ports and waits until it accepts. */
    public static synchronized void startServer() throws Exception {
        if (serverUp) return;
        socketPort = freePort();
        httpPort = freePort();
        File data = File.createTempFile("chatserver", ".dat"); // a fresh data file: no accounts of other runs
        data.delete();
        data.deleteOnExit();
        Thread t = new Thread(() -> {
            try { ChatServer.main(new String[] { "" + socketPort, "" + httpPort, data.getPath() }); } catch (Exception e) { e.printStackTrace(); }
        }, "chat-server");
        t.setDaemon(true);
        t.start();
        waitUntil(30000, () -> { try (Socket s = new Socket("127.0.0.1", socketPort)) { return true; } catch (IOException e) { return false; } });
        serverUp = true;
    }

    /** target/test-client.jad: client.jad with sl1/sl2/hl1/hl2 and r (emoticon fetch) at the test server's ports. */
    public static File writeJad() throws IOException {
        File f = new File("target/test-client.jad").getAbsoluteFile();
        StringBuilder sb = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("client.jad"), StandardCharsets.UTF_8)) {
            if (line.matches("^([sh]l[12]|r):.*")) continue;
            sb.append(line).append('\n');
        }
        sb.append("sl1: socket://127.0.0.1:").append(socketPort).append('\n');
        sb.append("sl2: socket://127.0.0.1:").append(socketPort).append('\n');
        sb.append("hl1: http://127.0.0.1:").append(httpPort).append("/\n");
        sb.append("hl2: http://127.0.0.1:").append(httpPort).append("/\n");
        sb.append("r: http://127.0.0.1:").append(httpPort).append("/\n");
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) { w.write(sb.toString()); }
        return f;
    }

    /** Server, JAD, then MicroEmulator's Headless host with the MIDlet; waits for MainCanvas.instance and its first screen. */
    public static synchronized void startClient() throws Exception {
        if (clientUp) return;
        System.setProperty("java.awt.headless", "true");
        startServer();
        jad = writeJad();
        org.microemu.app.Headless.main(new String[] { "--propertiesjad", jad.getPath(),
            "--impl", "device.Devices", "--appclassloader", "system", "MXit" });
        waitUntil(20000, () -> MainCanvas.instance != null && MainCanvas.getCurrentScreen() != null);
        clientUp = true;
    }

    /** Signs the client in through its own sign-in path (MXit.setAccount + MainCanvas.signIn) and waits for MXit.online. */
    public static void signInClient(String login, String password) throws Exception {
        startClient();
        MXit.setAccount(login, password);
        MainCanvas.instance.signIn();
        waitUntil(15000, () -> MXit.online);
    }

    /** Makes the signed-in client and raw a pair of contacts: raw invites (cm 6), the client accepts with ChatSession.sendContactAccept. */
    public static Contact befriend(RawClient raw) throws Exception {
        raw.request(6, "\1" + MXit.getLoginName() + "\1\1\1");
        Contact inv = waitFor(30000, () -> { Contact c = contact(raw.login); return c != null && c.isInvite() ? c : null; });
        ChatSession.sendContactAccept(inv);
        return waitFor(30000, () -> { Contact c = contact(raw.login); return c != null && !c.isInvite() && c.status > 0 ? c : null; });
    }

    public interface Check { boolean ok() throws Exception; }

    /** Polls check every 50 ms until it holds; fails (AssertionError) after timeoutMs. */
    public static void waitUntil(long timeoutMs, Check check) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try { if (check.ok()) return; } catch (RuntimeException e) { }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            Thread.sleep(50);
        }
    }

    /** Like waitUntil, but returns the first non-null value of get. */
    public static <T> T waitFor(long timeoutMs, Callable<T> get) throws Exception {
        final Object[] box = new Object[1];
        waitUntil(timeoutMs, () -> (box[0] = get.call()) != null);
        @SuppressWarnings("unchecked") T t = (T) box[0];
        return t;
    }

    /** The Contact of that address in Contact.contacts, or null. */
    public static Contact contact(String address) {
        synchronized (Contact.contacts) {
            for (int i = 0; i < Contact.contacts.size(); i++) {
                Contact c = (Contact) Contact.contacts.elementAt(i);
                if (address.equals(c.address)) return c;
            }
        }
        return null;
    }

    /** One message of a server frame: cm, status line, records (text split at \0; binary ones kept raw). */
    public static class Reply {
        public int cm;
        public String status;
        public String[] records;
        public byte[] raw;
        public String toString() { return cm + ":" + status + ":" + String.join("|", records).replace('\1', ','); }
    }

    /** A second account speaking the wire protocol over the socket port ("ln=N\0" + frame both ways). */
    public static class RawClient implements AutoCloseable {
        public final String login;
        public String sessionId;
        final Socket socket;
        final OutputStream out;
        public final List<Reply> received = new ArrayList<Reply>();

        public RawClient(String login) throws Exception {
            startServer();
            this.login = login;
            sessionId = login;
            socket = new Socket("127.0.0.1", socketPort);
            out = socket.getOutputStream();
            Thread t = new Thread(this::readLoop, "raw-" + login);
            t.setDaemon(true);
            t.start();
        }

        /** Signs in (cm 11: login|presence|150000|password hash as MXit.hashPassword makes it) and waits for the reply. */
        public RawClient signIn(String password) throws Exception {
            Reply r = request(11, login + "\1" + 1 + "\1" + 150000 + "\1" + MXit.hashPassword(password));
            if (!r.status.equals("0")) throw new AssertionError("sign-in of " + login + " failed: " + r);
            sessionId = r.records[1].split("\1")[0];
            return this;
        }

        /** Sends one request (fields of ms joined with \1 by the caller). */
        public synchronized void send(int cm, String ms) throws IOException {
            byte[] body = ("id=" + sessionId + "\0cm=" + cm + "\0ms=" + ms).getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(("ln=" + body.length + "\0").getBytes(StandardCharsets.US_ASCII));
            b.write(body);
            out.write(b.toByteArray());
            out.flush();
        }

        /** Sends and waits for the reply of that cm. */
        public Reply request(int cm, String ms) throws Exception {
            int from;
            synchronized (received) { from = received.size(); }
            send(cm, ms);
            return await(cm, null, from, 30000);
        }

        /** Waits for a received message of that cm whose text contains `contains` (null = any). */
        public Reply await(int cm, String contains, long timeoutMs) throws Exception {
            return await(cm, contains, 0, timeoutMs);
        }

        Reply await(int cm, String contains, int from, long timeoutMs) throws Exception {
            return waitFor(timeoutMs, () -> {
                synchronized (received) {
                    for (int i = from; i < received.size(); i++) {
                        Reply r = received.get(i);
                        if (r.cm == cm && (contains == null || new String(r.raw, StandardCharsets.UTF_8).contains(contains))) return r;
                    }
                }
                return null;
            });
        }

        void readLoop() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    StringBuilder head = new StringBuilder();
                    int c;
                    while ((c = in.read()) != -1 && c != 0) head.append((char) c);
                    if (c == -1) return;
                    byte[] frame = new byte[Integer.parseInt(head.substring(3).trim())];
                    in.readFully(frame);
                    int start = 0;
                    for (int i = 0; i <= frame.length; i++) {
                        if (i == frame.length || (frame[i] == 2 && !startsBinary(frame, start))) {
                            add(java.util.Arrays.copyOfRange(frame, start, i));
                            start = i + 1;
                            if (i < frame.length && startsBinary(frame, start)) { add(java.util.Arrays.copyOfRange(frame, start, frame.length)); break; }
                        }
                    }
                }
            } catch (IOException e) {
            }
        }

        static boolean startsBinary(byte[] f, int at) {
            return f.length - at >= 3 && f[at] == '2' && f[at + 1] == '7' && f[at + 2] == 0;
        }

        void add(byte[] m) {
            if (m.length == 0) return;
            String s = new String(m, StandardCharsets.UTF_8);
            Reply r = new Reply();
            r.raw = m;
            String[] parts = s.split("\0", -1);
            r.cm = Integer.parseInt(parts[0].trim());
            r.status = parts.length > 1 ? parts[1] : "";
            r.records = parts.length > 2 ? java.util.Arrays.copyOfRange(parts, 2, parts.length) : new String[0];
            synchronized (received) { received.add(r); }
        }

        public void close() throws IOException { socket.close(); }
    }
}
