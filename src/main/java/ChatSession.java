import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * Class responsible for chat session communications.
 */
public final class ChatSession implements Runnable {
    /** Unused flag. */
    private static boolean ready = false;

    /** Timestamp of the current connection. */
    private static long connectTime;

    /** Timestamp used for the connection timeout check. */
    private static long lastReadTime;

    /** Session connection state. */
    public static int state;

    /** Synchronisation state. */
    public static int syncState;

    /** Interval between synchronisation retries (milliseconds). */
    public static int retryDelay = 7000;

    /** Command packet waiting to be sent once the protocol is determined. */
    public static Message pendingCommand;

    /** Flag used to indicate that there is a pending connection request. */
    public static boolean connectRequested;

    /** Current URLs. */
    public static String defaultUrl = "";

    /** Flag set while the session is being recovered after a dropped connection. */
    public static boolean paused;

    /** Current alternative URL. */
    public static String altUrl;

    /** Number of pending messages. */
    public static int pendingCount;

    /** Flag used to indicate that synchronisation has commenced. */
    private static boolean syncStarted;

    /** Protocol switching fail flags. */
    private static int failFlags = 0;

    /** Transport indicator (TCP, UDP, HTTP). */
    public static int transport;

    /** Default URL for socket transports (read from the application properties). */
    private static String socketUrl;

    /** Default URL for http transports (read from the application properties). */
    private static String httpUrl;

    /** Byte counters. */
    public static int bytesRead, bytesWritten, packetsReceived, packetsSent;

    /** Current packet sequence number. */
    private static int sequenceNo;

    /** Current network timeout value. */
    public static int currentTimeout = 50000;

    /** Current user-specified timeout setting. */
    public static int timeoutSetting = 50000;

    /** Saved copy of the current network timeout. */
    public static int savedTimeout;

    /** Timestamp of the last network IO activity. */
    private static long lastIoTime = 0;

    /** Timestamp of the last status transmission. */
    private static long lastStatusTime = 0;

    /** Primary write thread reference. */
    private static Thread mainThread;

    /** Socket read thread reference. */
    private static Thread readerThread;

    /** Stop request flag, indicates that the thread should be stopped. */
    private static boolean stopRequested;

    /** Flag used to disable the session completely. */
    public static boolean enabled = true;

    /** Interval between polls for information (milliseconds). */
    private static final int pollInterval = 200;

    /** Flag used to indicate that the platform should be reset when the session has ended. */
    public static boolean needsReset;

    /** Current network connection. */
    private static StreamConnection connection;

    /** Current input stream. */
    private static InputStream input;

    /** Current output stream. */
    private static OutputStream output;

    /** Packet send queue. */
    private static Vector sendQueue = new Vector();

    /** Packets that have been sent, but responses are pending (should ideally never contain more than 2 elements). */
    private static Vector awaitingResponse = new Vector(2);

    /** The current time after which we assume a receive timed-out. */
    private static long responseTimeout;

    /**
     * Creates a new instance of ChatSession.
     */
    public ChatSession() {
        socketUrl = MXit.getJadProperty("sl1", MXit.defaultSocketUrl);
        httpUrl = MXit.getJadProperty("hl1", MXit.defaultHttpUrl);
    }

    /**
     * Determine if we have a server URL and protocol to use.
     * @param url url to check
     */

    private static void setServerUrl(String url) {
        if (!"".equals(url)) {
            if (url.startsWith("http")) {
                httpUrl = url;
            } else {
                socketUrl = url;
            }
        }
    }

    /**
     * Get the current URL for the chat session thread.
     * @return the url in use for the current transport protocol
     */
    public static final String getCurrentUrl() {
        return (transport == 1 ? httpUrl : socketUrl);
    }

    /**
     * Start the worker thread to initiate a connection.
     */
    public static void startWorker() {
        if (mainThread == null && MXit.canConnect() && enabled) { // one worker at a time: it ends by clearing mainThread
            if (transport == 0) {
                // the first connection: the transport that connected last time, else the socket
                transport = MXit.preferredTransport == 1 ? 1 : (MXit.useTcp ? 3 : 2);
            }
            stopRequested = false;
            mainThread = new Thread(new ChatSession());
            mainThread.start();
        }
    }

    /**
     * Schedule a synchronisation pass.
     */

    public static void scheduleSync() {
        if (MainCanvas.state != 4
                && MXit.online
            ) {

            if (!sendQueue.isEmpty()
                    || System.currentTimeMillis() - lastIoTime > (long) retryDelay
                ) {
                queuePacket(17, null, null);
                retryDelay = Math.min((retryDelay * 3) >> 1, 15 * 60 * 1000);
            } else if (sendQueue.isEmpty() && retryDelay > 21500
                    && (MXit.preferredTransport != 1 || MXit.failedConnectCount >= 10)
                ) {
                // send queue is empty and session probably coming to an end
                if (MXit.socketOpened || !syncStarted) {
                    syncStarted = true;
                    long start = System.currentTimeMillis();
                    sendKeepAlive();
                    syncState = 1;
                    while (syncState != 2
                            && start + 10000 >= System.currentTimeMillis()
                        ) {
                        // wait for sync to complete
                        MXit.sleep(1000);
                    }
                    syncState = 0;
                    stopRequested = true;
                    synchronized (awaitingResponse) {
                        awaitingResponse.notify(); // a socket worker may still wait for the keepalive's answer
                    }
                    synchronized (sendQueue) {
                        sendQueue.notify();
                    }
                    while (mainThread != null) {
                        // wait for thread to stop
                        MXit.sleep(100);
                    }

                    MXit.online = false;
                    transport = (MXit.useTcp ? 3 : 2);
                    resetTimeout();
                    sendStatus();
                }
                retryDelay = 7000;
            }
        }
    }

    /**
     * Retrieve a list of messages currently in the queue, including those that have been queued but not yet sent.
     * @return a list of message-type objects that are queued
     */
    public static final Object[] getQueuedItems() {
        Vector msgs = new Vector();
        Object[] items = null;

        synchronized (awaitingResponse) {
            if (!awaitingResponse.isEmpty()) {
                for (int i = 0; i < awaitingResponse.size(); i++) {
                    msgs.addElement(awaitingResponse.elementAt(i));
                }
            }
        }

        // add the ones yet to be sent
        synchronized (sendQueue) {
            if (!sendQueue.isEmpty()) {
                for (int i = 0; i < sendQueue.size(); i++) {
                    msgs.addElement(sendQueue.elementAt(i));
                }
            }
        }

        if (!msgs.isEmpty()) {
            items = new Object[msgs.size()];
            msgs.copyInto(items);
        }

        return items;
    }

    /**
     * Takes the first packet from the queue and returns it. If the queue is empty, this method waits.
     * @return the next packet to send from the queue (or null if none)
     * @throws InterruptedException if an interrupt occurs while we're waiting
     */
    private static Message takeNextPacket() throws InterruptedException {
        Message msg = null;

        synchronized (sendQueue) {
            // get the next packet to send
            if (sendQueue.isEmpty() && (transport != 2)) {
                sendQueue.wait();
            }

            if (!sendQueue.isEmpty()) {
                msg = (Message) sendQueue.firstElement();

                if (msg.option == 14 && !MXit.presenceEnabled) {
                    // no point sending presence requests if presence is disabled
                    sendQueue.removeElementAt(0);
                    return null;
                } else if (msg.isCommandType()) {
                    if (!MXit.quietMode) {
                        MainCanvas.instance.showStatusText(
                                (msg.type == 1 ? MXit.getString(104) : MXit.getString(102)),
                                MainCanvas.statusLine);
                        if (msg.type == 1) {
                            MXit.lastWriteTime = System.currentTimeMillis();
                        }
                    }
                    responseTimeout = 60000; // 60 seconds
                } else {
                    responseTimeout = 120000; // 120 seconds
                }

                if (paused) {
                    responseTimeout = MXit.quietMode ? 120000 : 60000;
                }
                sendQueue.removeElementAt(0);
            }
        }

        // force packet to be delayed a little
        long sendTime = lastIoTime;
        while (msg != null && System.currentTimeMillis() < sendTime + 500) {
            Thread.sleep(250);
        }

        if (msg != null) {
            lastIoTime = System.currentTimeMillis();
        }

        return msg;
    }

    /**
     * Request that the session be shut down.
     */
    public static void shutdown() {
        stopRequested = true;
        MXit.online = false;
        MainCanvas.setActivity(1);
        synchronized (awaitingResponse) {
            awaitingResponse.notify();
        }
        synchronized (sendQueue) {
            sendQueue.notify();
        }
        int count = 10;
        while (count-- > 0) {
            // make sure the thread has stopped properly
            MXit.sleep(300);
            MainCanvas.tick();
            closeStreams();
        }
    }

    /**
     * Request that the session should be stopped as soon as possible by setting the stop flag.
     */
    public static void requestStop() {
        stopRequested = true;
    }

    /**
     * Attempts to open a connection.
     * @return true if the connection was opened successfully, false otherwise.
     */

    private boolean openConnection() {
        int count = 0;
        while (count++ < 4) {
            try {
                MXit.errorCode = -8;

                if (count > 2) {
                    // if unable to connect, try different server
                    if (!socketUrl.equals(MXit.serverUrl)) {
                        if (!socketUrl.equals(defaultUrl)) {
                            if (!socketUrl.equals(altUrl)) {
                                socketUrl = MXit.getJadProperty("sl2", MXit.backupSocketUrl);
                            }
                        }
                    }
                }

                connectTime = lastReadTime = System.currentTimeMillis();
                state = 1;

                if (!MXit.quietMode) {
                    MainCanvas.instance.showStatus(101,
                            MainCanvas.statusLine);
                }

                connection = (StreamConnection) Connector.open(HandlerUI.connectionUrl(socketUrl),
                        Connector.READ_WRITE, true);
                MXit.socketOpened = true;
                MXit.failedConnectCount = 0;

                if (connectTime + 30000
                        - 2000 < System.currentTimeMillis()) {
                    return false;
                }
                state = 3;
                output = connection.openOutputStream();
                input = connection.openInputStream();

                if (transport == 3) {
                    readerThread = new Thread(this);
                    readerThread.start();
                }

                return true; // connection has been opened successfully
            } catch (SecurityException e) {
                MXit.errorCode = -800;
                MainCanvas.showAlert(1135, null, true);
                return false;
            } catch (Exception e) {
                MXit.errorCode = -800; // continue trying
                if (connectTime + 30000 < System.currentTimeMillis()) {
                    return false;
                }
                if (count < 4) {
                    MXit.sleep(1000);
                }
                if (count == 4) {
                    lastReadTime -= 29999;
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Determine whether a communications timeout has occurred.
     * @return true if a timeout has occurred, false otherwise
     */
    public static boolean isTimedOut() {
        if (state == 1
                && lastReadTime + 30000 < System.currentTimeMillis()
            ) {
            state = 0;
            if (!MXit.socketOpened && !paused && !MXit.quietMode) {
                MXit.failedConnectCount++;
            }
            return true;
        }
        return false;
    }

    /**
     * Called when a transaction has successfully completed, therefore the timeout period needs to be reset.
     */
    public static void resetTimeout() {
        if (state == 1) {
            connectTime = lastReadTime = System.currentTimeMillis();
        }
    }

    /**
     * Notifies the user that there is a problem with the current transport.
     */

    private static void sendPlatformRequest() {
        MXit.prepareRestart();
        stopRequested = true;
        needsReset = true;
        MainCanvas.showAlertText(MXit.replace(MXit.getString(1102), "$N",
                MXit.replace("::op=cmd|type=platreq|selmsg=" + MXit.getString(78)
                + "|dest=http%3a//www.portal.example/wap/" + "$N" + "|id=1:",
                "$N",
                MXit.getPlatformId())),
                null, true);
    }

    /**
     * Reads a response into the message provided (will wait until a complete message is read).
     * @return the type of message read
     * @throws IOException if an I/O error occurs
     */

    private int readResponse() throws IOException {
        if (transport == 2 && input.available() <= 4) {
            return 0;
        }

        int c;
        int size = -1;
        String text = null;
        StringBuffer sb;

        Message awaited = null;
        Message msg = new Message(0, null, MainCanvas.instance);

        sb = new StringBuffer();

        while ((c = input.read()) != -1 && c != '\0') {
            sb.append((char) c);
            bytesRead++;
        }

        text = sb.toString();
        if (text.startsWith("ln=")) {
            size = Integer.parseInt(text.substring("ln=".length()));
        } else {
            size = -1;
            state = 5;
        }

        if (size == -1) {
            throw new IOException();
        }
        lastIoTime = System.currentTimeMillis();

        synchronized (awaitingResponse) {
            if (!awaitingResponse.isEmpty()) {
                awaited = (Message) awaitingResponse.firstElement();
            }
        }

        // stream in the rest of the message
        if (msg.readMessages(input, size, awaited)) {
            if (transport == 2) {
                awaitingResponse.removeElementAt(0);
            } else {
                synchronized (awaitingResponse) {
                    awaitingResponse.notify();
                }
            }
        }

        bytesRead += size;
        packetsReceived++;
        return msg.type;
    }

    /**
     * Utility method that closes all the network streams.
     */
    private static void closeStreams() {
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        input = null;
        output = null;
        connection = null;
    }

    /**
     * The primary networking thread. All network reads and writes occur in this thread whenever possible. There is also a separate thread responsible for
     * reading incoming packets when using TCP/IP.
     */
    public final void run() {
        setServerUrl(MXit.serverUrl);
        setServerUrl(defaultUrl);
        
        if (transport == 1) { //http transport
            runHttpLoop();
            return;
        } else { //socket transport
            if (paused) { //setup alternate host url if required
                setServerUrl(altUrl == null ? socketUrl : altUrl);
            }

            if (!(Thread.currentThread() != mainThread || openConnection()
                    // connect to host via socket
                 )) {

                if ((failFlags |= 1) == 1) {
                    transport = 1; // socket fail flag: HTTP has not failed, so the next try uses it
                }

                // failed to establish connection
                if (!MXit.quietMode && failFlags == 3) {
                    // both protocols failed
                    sendPlatformRequest();
                }
                mainThread = null;
                return;
            }

            MXit.preferredTransport = transport;
            MXit.saveSettings(); // force storing of updated value
            MXit.errorCode = -8000;
        }

        try {
            String request;
            while (true) {
                if (stopRequested) {
                    break;
                }
                MXit.sleep(50);

                if (Thread.currentThread() == mainThread) {
                    // get the next packet to send
                    Message msg = takeNextPacket();
                    if (stopRequested) {
                        requeue(msg); // taken as the session stopped: the next worker sends it
                    }

                    if (!stopRequested && msg != null) {
                        synchronized (awaitingResponse) {
                            // send message to server
                            int type = msg.type;
                            Vector payload = msg.payload;
                            request = buildRequestString(type, payload, false, '\0');

                            StringBuffer packetBuffer = new StringBuffer("ln=");
                            
                            if (type == 27) {
                                packetBuffer.append(
                                        request.length() + ((byte[]) payload.elementAt(0)).length + ((byte[]) payload.elementAt(1)).length);
                            } else {
                                packetBuffer.append(MXit.toBytes(request).length);
                            }
                            
                            packetBuffer.append('\0');
                            packetBuffer.append(request);
                            request = packetBuffer.toString();
                            awaitingResponse.addElement(msg);

                            bytesWritten += request.length();
                            packetsSent++;
                            output.write(MXit.toBytes(request));
                            if (msg.type == 27) {
                                writePacket(msg);
                            }
                            output.flush();
                            lastIoTime = System.currentTimeMillis();

                            if (transport == 3) {
                                // wait for the reader thread to handle the response
                                awaitingResponse.wait();
                                if (awaitingResponse.size() > 0) {
                                    awaitingResponse.removeElementAt(0);
                                }
                            }
                        }
                    }
                }

                if (Thread.currentThread() == readerThread || transport == 2) {
                    // read the server's response
                    MXit.sleep(pollInterval);
                    readResponse();
                    MXit.sleep(pollInterval);
                }
            }
        } catch (Exception e) {
            MXit.errorCode = -80000;
            stopRequested = true;
            if (Thread.currentThread() == mainThread
                    && transport == 3) {
                // alert the reader thread using close
                try {
                    input.close();
                } catch (Exception e2) {
                }
                try {
                    readerThread.join();
                } catch (Exception e2) {
                }
            } else {

                // notify waiting threads
                synchronized (awaitingResponse) {
                    awaitingResponse.notify();
                }
                synchronized (sendQueue) {
                    sendQueue.notify();
                }
            }

            if (!paused) {
                state = 5;
            }
        }
        if (Thread.currentThread() == mainThread) {
            mainThread = null; // scheduleSync waits for the socket worker to end
        }
    }

    /**
     * Build the request string.
     * @param type request type
     * @param params parameter vector
     * @param http whether we're building for http (true) or a socket (false)
     * @param separator character to use to separate parameters
     * @return the string containing the snippet of message
     */

    private static String buildRequestString(int type, Vector params,
            boolean http, char separator) {
        String param;
        StringBuffer buf = new StringBuffer("id=" + MXit.getSessionId());

        if (transport == 1) {
            // sequence number
            buf.append(separator + "s=");

            if (type != 1
                    && type != 11
                    && transport == 1) {
                buf.append(MXit.entitlement);
                buf.append((http ? "%01" : String.valueOf('\u0001')));
            }

            buf.append(sequenceNo);
        }

        // build original elements
        buf.append(separator + "cm=" + type);

        if (params != null) {
            // add the vector elements
            if (type == 27) {
                // encrypt if httpSession
                buf.append(separator + "ms=");
                if (transport == 1 && http) {
                    buf.append(MXit.encryptFrom(new String(
                            (byte[]) params.elementAt(0)), 0));
                    byte[] data;
                    if ((data = (byte[]) params.elementAt(1)).length > 0) {
                        buf.append(MXit.encryptFrom(new String(data), 0));
                    }
                }
            } else {
                Enumeration e = params.elements();
                while (e.hasMoreElements()) {
                    buf.append(separator);
                    param = (String) e.nextElement();

                    // encrypt this part if httpSession
                    if (transport == 1 && http) {
                        int valueStart = param.indexOf('=') + 1;
                        param = param.substring(0, valueStart) + MXit.encryptFrom(param, valueStart);
                    }

                    // append the parameter
                    buf.append(param);
                }
            }
        }

        return buf.toString();
    }

    /**
     * Adds a packet to the send queue. The queue is sorted so that packets of a higher priority are sent before other packets.
     * @param message the message to queue
     */
    public static synchronized void enqueue(Message message) {
        synchronized (sendQueue) {
            if (message.payload != null) {
                boolean insert = false;

                if (message.isCommandType() || message.type == 2) {
                    // insert commands in front of text messages
                    if (!sendQueue.isEmpty()) {
                        Message first = (Message) sendQueue.firstElement();
                        insert = (message.isCommandType() && !first.isCommandType());
                        if (message.type == 2 && first.type != 10) {
                            insert = true;
                        }
                    }
                }

                if (insert) {
                    sendQueue.insertElementAt(message, 0);
                } else {
                    sendQueue.addElement(message);
                }

                if (message.isCommandType() && !MXit.online) {
                    // commands are sometimes sent even when not connected
                    startWorker();
                }
                sendQueue.notify();
            }
        }
    }

    /**
     * Adds a packet to the send queue. The queue is sorted so that packets of a higher priority are sent before packets of lower priority.
     * @param type request type
     * @param data optional data string (may be null)
     * @param extra any additional data
     */
    private static void queuePacket(int type, String data, Object extra) {
        Vector payload = new Vector(3);

        if (data != null) {
            payload.addElement("ms=" + data);
        }

        enqueue(new Message(type, payload, extra));
    }

    /**
     * Send the current status to the server.
     */

    public static void sendStatus() {
        if (MainCanvas.state != 4 && enabled) {
            Vector payload = new Vector(3);
            int i, size;
            payload.addElement("ms="
                    + MXit.getLoginName()
                    + '\u0001'
                    + MXit.getStatus()
                    + '\u0001'
                    + (!MXit.quietMode ? "1" : "0")
                    + '\u0001'
                    + MXit.getDeviceInfo(false, 0)
                    + '\u0001'
                    + MXit.getDeviceFeatures()
                    + '\u0001'
                    + MXit.getLanguage()
                    + '\u0001'
                    + MXit.getClientVersion()
                    + '\u0001'
                    + MXit.getClientSubBuild()
                    );

            if ((size = MXit.crEntries.size()) > 0) {
                StringBuffer sb = new StringBuffer("cr=");
                for (i = 0; i < size; i += 3) {
                    sb.append((String) MXit.crEntries.elementAt(i));
                    if (i < MXit.crEntries.size() - 3) {
                        sb.append('\u0001');
                    }
                }
                payload.addElement(sb.toString());
            }

            sequenceNo = 1;
            enqueue(new Message(1, payload, null));
        }
    }

    /**
     * Send a keep-alive packet to the server.
     */
    public static void sendKeepAlive() {
        lastStatusTime = System.currentTimeMillis();
        queuePacket(2, "0", null);
    }

    /**
     * Request that the server update the given contact (When adding a new contact for example).
     * @param contact the contact containing the update settings
     */
    public static void sendContactUpdate(Contact contact) {
        queuePacket(52, contact.address + '\u0001' + contact.name
                + '\u0001' + contact.nick, contact);
    }

    /**
     * Send a request to the server for information on the given contact.
     * @param contact the contact to query
     */
    public static void sendContactQuery(Contact contact) {
        if (contact != null) {
            queuePacket(55, contact.address,
                    contact);
        }
    }

    /**
     * Block the given contact.
     * @param contact the contact to block
     */
    public static void sendContactBlock(Contact contact) {
        queuePacket(5, contact.name + '\u0001' + contact.address + '\u0001' + contact.nick, contact);
    }

    /**
     * Send the given contact an invite.
     * @param contact the contact to invite
     * @param message the invite message
     */
    public static void sendContactInvite(Contact contact, String message) {
        MainCanvas.instance.showStatus(77, MainCanvas.statusLine);
        queuePacket(6,
                contact.name + '\u0001'
                + contact.address + '\u0001'
                + contact.nick + '\u0001'
                + contact.type + '\u0001'
                + message,
                contact);
    }

    /**
     * Accept the given contact into our contact list.
     * @param contact the contact to accept
     */
    public static void sendContactAccept(Contact contact) {
        queuePacket(8, contact.address, contact);
    }

    /**
     * Encrypts the given message with digital signature if required.
     * @param msg the message to encrypt
     * @param domainKey the key used to encrypt the message
     * @param flags preference flags
     * @return the encrypted string, or null if it could not be encrypted
     */
    private static String encodePayload(String msg, String domainKey, int flags) {
        try {
            if ((flags & 0x10) != 0) {
                msg = MXit.cryptText(true, domainKey, msg);
            }
            if ((flags & 0x20) != 0) {
                msg = MXit.cryptText(true, MXit.getUserKey(), msg);
            }
            if ((flags & 0x30) != 0) {
                msg = "<mxitencrypted ver=\"5.2\"/>" + msg;
            }
        } catch (Exception e) {
            MainCanvas.showAlert(1121, MainCanvas.getContextName(), false);
            return null;
        }
        return msg;
    }

    /**
     * Send a chat message to the given contact.
     * @param contact the contact to send to
     * @param message the message text
     * @param flags various flags
     */
    public static void sendMessage(Contact contact, String message, int flags) {
        sendMessageEncrypted(contact, message, flags, contact.groupKey, contact.flags);
    }

    /**
     * Send an encrypted message to the given contact.
     * @param contact the contact to send the message to
     * @param message the message to send, will be encrypted before sending
     * @param flags various flags
     * @param domain the domain the message was send in
     * @param keyFlags encryption flags
     */
    public static void sendMessageEncrypted(Contact contact, String message,
            int flags, String domain, int keyFlags) {
        contact.sentMessage = true;
        if (MXit.hasDecryptionKey) {
            if ((keyFlags & 0x10) != 0) {
                // also send a copy encrypted with the user key instead of the domain key
                sendMessageEncrypted(contact, message, flags, domain, keyFlags & ~0x10 | 0x120);
            }
        }
        String text = encodePayload(message, domain, keyFlags);
        if (text == null) {
            return; // not sent in the clear
        }
        queuePacket(10, contact.address
                + '\u0001' + text + '\u0001'
                + flags + '\u0001' + "" + (keyFlags + 512)
                + "", message);
    }

    /**
     * Keep the channel open by sending a minimal request.
     */
    public static void sendPing() {
        queuePacket(17, null, null);
    }

    /**
     * Send a login request.
     * @param command packet command type
     * @param hash the login hash
     */
    public static void sendLogin(int command, String hash) {
        sequenceNo = 1;
        enabled = true; // a refused sign-in disabled the session (MainCanvas.onSignInFailed)
        queuePacket(11, MXit.getLoginName()
                + '\u0001'
                + MXit.getStatus()
                + '\u0001'
                + 150000
                + '\u0001'
                + hash
                + (new StringBuffer(30)).append('\u0001').append(
                MXit.ownContact.loginInfo).append('\u0001').append(
                MXit.ownContact.loginOptions).append('\u0001').toString()
                + '\u0001'
                + MXit.getDeviceInfo(false, 0)
                + '\u0001'
                + MXit.getDeviceFeatures()
                + '\u0001'
                + MXit.getLanguage()
                + '\u0001'
                + MXit.getClientVersion()
                + '\u0001'
                + MXit.getClientSubBuild(),
                null);
    }

    /**
     * Helper method for sending file information.
     * @param fileId file id
     * @param mime mime type
     * @param name file name
     * @param size file size
     * @param pub flag indicating publicity of the file
     */
    public static void sendFileInfo(String fileId, String mime, String name, int size, int pub) {
        queuePacket(54, fileId + '\u0001' + mime + '\u0001' + name + '\u0001' + size, new Integer(pub));
    }

    /**
     * Send a file request to the server.
     * @param guid file guid
     * @param fileType file type
     * @param fileId file id
     */
    public static void sendFileRequest(String guid, int fileType, int fileId) {
        queuePacket(56, guid + '\u0001' + fileType, new Integer(fileId));
    }

    /**
     * Send a server request.
     * @param reqType request type
     * @param requestParams request parameters
     * @param extra extra
     */
    public static void sendRequest(int reqType, String requestParams, Object extra) {
        queuePacket(58, MXit.getLoginName() + '\u0001' + reqType + '\u0001' + requestParams,
                extra);
    }

    /**
     * Send an empty chunked upload request.
     */
    public static void sendEmptyRequest() {
        sendChunkedUpload(new MediaResource(), 0L);
    }

    /**
     * Send a request to the server for the client settings.
     * @param contact the contact to request for
     */
    public static void sendSettingsRequest(Contact contact) {
        queuePacket(57, contact.address
                + '\u0001' + ""
                + 1 + '\u0001' + "/client/settings", null);
    }

    /**
     * Send a request to the server for the given contact's profile information.
     * @param contact the contact to request for
     */
    public static void sendProfileRequest(Contact contact) {
        queuePacket(57, contact.address + '\u0001' + ""
                + (contact == MXit.ownContact ? 13
                : 12)
                + ""
                + '\u0001' + "fullname" + '\u0001' + "birthdate" + '\u0001'
                + "hidenumber" + '\u0001' + "gender" + '\u0001' + "statusmsg"
                + '\u0001'
                + (contact == MXit.ownContact ? "prevstatusmsgs\u0001" : "")
                + "avatarid" + '\u0001' + "title" + '\u0001' + "firstname"
                + '\u0001' + "lastname" + '\u0001' + "lastmodified" + '\u0001'
                + "email" + '\u0001' + "mobilenumber", null);
    }

    /**
     * Write the header and data of the given upload message to the current output stream.
     * @param message the upload message to transfer
     * @throws IOException on i/o error
     * @throws InterruptedException on thread interruption
     */

    private static void writePacket(Message message) throws IOException,
            InterruptedException {
        byte[] bytes = message.getFirstPayload();
        output.write(bytes);
        bytesWritten += bytes.length;

        // write the data
        if ((bytes = message.getSecondPayload()).length > 0) {
            bytesWritten += bytes.length;

            int len = bytes.length;
            int pos = 0, percentDone = 0;
            int retries = 0;
            
            if (transport != 1) {
                try {
                    SocketConnection socket;
                    if ((socket = (SocketConnection) connection).getSocketOption(SocketConnection.SNDBUF) < 4 * 1024) {
                        socket.setSocketOption(SocketConnection.SNDBUF, 4 * 1024);
                    }
                } catch (Throwable e) {
                }
            }

            // get target progress labels
            MediaResource mr = (MediaResource) message.target;
            char[][] labels = (char[][]) mr.progressLabels;

            // send data in blocks
            output.flush(); // flush header
            while (pos < len && !stopRequested) {
                if (!stopRequested) {
                    int chunk = Math.min(len - pos,
                            MXit.slowUpload
                            ? 100 : 1000);

                    lastIoTime = System.currentTimeMillis();
                    try {
                        output.write(bytes, pos, chunk);
                        output.flush();
                        if (MXit.slowUpload) {
                            // force a delay
                            MXit.sleep(100);
                        }
                        pos += chunk;

                        // update % done
                        if (MXit.divide(pos * 100, bytes.length) > percentDone) {
                            for (int i = 0; i < labels.length; i++) {
                                TextLayout.updateProgress(pos,
                                        labels[i]);
                            }
                            percentDone = MXit.divide(
                                    pos * 100, bytes.length);
                            MainCanvas.refresh();
                        }
                        retries = 0; // reset
                    } catch (IOException e) {
                        // buffer full - wait for it to clear
                        Thread.sleep(2000 + retries * 25);
                        if (retries++ > 20) {
                            throw new RuntimeException();
                        }
                        output.flush();
                    }
                }
            }
        }
    }

    /**
     * Takes the given message and queues it for sending.
     * @param buf1 message header
     * @param buf2 message data
     * @param target target object
     * @param eventHandler event handler
     */

    private static void enqueueBytes(byte[] buf1, byte[] buf2,
            Object target, EventHandler eventHandler) {
        Vector payload = new Vector(3);
        payload.addElement(buf1);
        payload.addElement(buf2 != null ? buf2 : new byte[0]);

        Message message = new Message(27, payload, target);
        message.option = buf1[0];
        message.replyHandler = eventHandler;
        enqueue(message);
    }

    /**
     * Send a media download acknowledgement to the server.
     * @param audience audience id
     * @param mediaType media type
     * @param mediaKey media key
     * @param target target object
     * @param eventHandler event handler
     * @throws IOException if an I/O error occurs
     */
    public static void sendAckRequest(long audience, int mediaType,
            int mediaKey, Object target, EventHandler eventHandler) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeByte(8);
        dos.writeInt(8 + 4 + 4); // total packet size

        dos.writeLong(audience);
        dos.writeInt(0);
        dos.writeInt(mediaKey);

        enqueueBytes(baos.toByteArray(), null, target,
                eventHandler);
    }

    /**
     * Helper method to send a media delete request.
     * @param audienceId the audience id of the media to be removed
     * @param mediaType type of media to be removed
     * @throws IOException if an I/O error occurs
     */
    public static void sendDeleteRequest(long audienceId, int mediaType) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeByte(9);
        dos.writeInt(8 + 1); // total packet size
        dos.writeLong(audienceId);
        dos.writeByte(mediaType);

        enqueueBytes(baos.toByteArray(), null, null, null);
    }

    /**
     * Helper method to send a server request to change the media name.
     * @param audience audience id
     * @param mediaType media type
     * @param fileName file name
     * @throws IOException if an I/O error occurs
     */
    public static void sendNameRequest(long audience, int mediaType, String fileName) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        dos.writeByte(7);
        dos.writeInt(8 + 1 + MXit.utfLength(fileName)); // total packet size

        dos.writeLong(audience);
        dos.writeByte(mediaType);
        dos.writeUTF(fileName);

        enqueueBytes(baos.toByteArray(), null, null, null);
    }

    /**
     * Send a media upload request to the server.
     * @param mr media resource to send
     * @return true if queued or no data, false if too big or the request could not be built
     */

    public static boolean sendUploadRequest(MediaResource mr) {
        if (isUploadSizeValid(mr)) {
            try {
                // first check if sharing media with groupchats
                Contact[] targets = MainCanvas.getShareTargets(mr);

                if (mr.dirty && targets == null) {
                    targets = new Contact[] { mr.parent, Contact.findFirstByType(8192) };
                }

                // send data
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                // send media upload request
                dos.writeByte(10);

                // size of packet content
                int len = 0;
                if (targets != null) {
                    for (int i = 0; i < targets.length; i++) {
                        len += MXit.utfLength(targets[i].address);
                    }
                } else {
                    len = MXit.utfLength(mr.parent.address);
                }
                dos.writeInt(len
                        + 2 + 4 + MXit.utfLength(mr.fileName)
                        + MXit.utfLength(mr.mimeType)
                        + MXit.utfLength(mr.text)
                        + 4 + mr.getSize());

                dos.writeInt(mr.getSize());

                // send contact list (or single contact if none specified)
                if (targets == null) {
                    dos.writeShort(1);
                    dos.writeUTF(mr.parent.address);
                } else {
                    dos.writeShort(targets.length);
                    for (int i = 0; i < targets.length; i++) {
                        dos.writeUTF(targets[i].address);
                    }
                }

                dos.writeUTF(mr.fileName);
                dos.writeUTF(mr.mimeType);
                dos.writeUTF(mr.text);
                dos.writeInt(0);

                // one progress label per receiving chat (writePacket advances them)
                Contact[] to = (targets != null ? targets : new Contact[] { mr.parent });
                char[][] labels = new char[to.length][];
                for (int i = 0; i < to.length; i++) {
                    labels[i] = to[i].getSession().createProgress(110, mr.fileName, 0, mr.getSize(), -1);
                }
                mr.progressLabels = labels;

                enqueueBytes(baos.toByteArray(), (mr.data != null ? mr.data
                : null), mr, null);
            } catch (Exception e) {
                return false; // not queued
            }
            return true;
        }

        return false;
    }

    /**
     * Determines if the upload is of a valid size.
     * @param mr media resource to evaluate
     * @return true if the upload is of a valid size
     */
    private static boolean isUploadSizeValid(MediaResource mr) {
        if (mr.data != null) { // stuff to send
            int size;

            if ((size = mr.data.length) > 150000) {
                MainCanvas.showAlertText(MainCanvas.formatText(1070,
                        Integer.toString(150000)),
                        null, false); // file too large
                return false;
            }

            if (MXit.uttpMode && size > 64000) {
                MainCanvas.showAlert(1064, MainCanvas.getContextName(),
                        false); // file too large for uttp
                return false;
            }
        }
        return true;
    }

    /**
     * Helper method for sending file removal requests.
     * @param mr media resource to remove
     * @param contact the contact to remove it from
     */

    public static void sendFileRemoveRequest(MediaResource mr, Contact contact) {
    	try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeByte(11);
            dos.writeInt(8 + 2 + MXit.utfLength(contact.address)); // total packet size

            dos.writeLong(mr.key); // file key
            dos.writeShort(1);
            dos.writeUTF(contact.address);

            enqueueBytes(baos.toByteArray(), null, mr, null);
    	} catch (Exception e) {
    	}
    }

    /**
     * Helper method for sending chunked uploads.
     * @param mr media resource to send
     * @return true if the media resource is valid
     */

    public static boolean sendChunkedUpload(MediaResource mr, long time) {
        if (isUploadSizeValid(mr)) {
            try {
                MainCanvas.showInfo(1072, MainCanvas.getContextName());

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                dos.writeByte(13);

                int dataSize = (mr.data == null ? 0 : mr.data.length);
                dos.writeInt(8 + 4 + 4 + dataSize);

                dos.writeLong(0); // guid
                dos.writeInt(dataSize);
                dos.writeInt(0);

                if(dataSize > 0){
                    dos.write(mr.data);
                }
                
                enqueueBytes(baos.toByteArray(), null, mr, null);
            } catch (Exception e) {
            }
            return true;
        }
        return false;
    }

    /**
     * Send image upload information to the server.
     * @param fileName array of image file names
     * @param contentType array of content types
     * @param pieceInfo integer values written for each image
     */

    public static void sendImageUpload(String[] fileName, String[] contentType, int[][] pieceInfo) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeByte(14);

            int packetSize = 4;
            for (int i = 0; i < fileName.length; i++) {
                packetSize += MXit.utfLength(fileName[i]);
                packetSize += MXit.utfLength(contentType[i]);
                packetSize += MXit.utfLength("PNG") + 1 + 2 + (4 * pieceInfo[i].length);
            }

            dos.writeInt(packetSize);

            dos.writeInt(fileName.length);

            for (int i = 0; i < fileName.length; i++) {
                dos.writeUTF(fileName[i]);
                dos.writeUTF(contentType[i]);
                dos.writeUTF("png");
                dos.write(8); // format bpp
                dos.writeShort(pieceInfo[i].length);
                for (int j = 0; j < pieceInfo[i].length; j++) {
                    dos.writeInt(pieceInfo[i][j]);
                }
            }

            enqueueBytes(baos.toByteArray(), null, null, null);
        } catch (Exception e) {
        }
    }

    /**
     * Send a file list to the server.
     * @param fileName array of file names
     * @param contentType array of file content types
     */

    public static void sendFileList(String[] fileName, String[] contentType) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeByte(15);

            int packetSize = 4;
            for (int i = 0; i < fileName.length; i++) {
                packetSize += MXit.utfLength(fileName[i]);
                packetSize += MXit.utfLength(contentType[i]);
            }

            dos.writeInt(packetSize);

            dos.writeInt(fileName.length);
            for (int i = 0; i < fileName.length; i++) {
                dos.writeUTF(fileName[i]);
                dos.writeUTF(contentType[i]);
            }

            enqueueBytes(baos.toByteArray(), null, null, null);
        } catch (Exception e) {
        }
    }

    /**
     * Utility method to convert a list of contacts into a concatenated string.
     * @param sendList list of contacts
     * @param nick include nicknames or not
     * @return string of contacts or empty list
     */

    private static String buildContactList(Vector sendList, boolean nick) {
        StringBuffer list = new StringBuffer();
        list.append(sendList.size());
        if (!sendList.isEmpty()) {
            list.append('\u0001');
            for (int i = 0; i < sendList.size(); i++) {
                Contact contact = (Contact) sendList.elementAt(i);
                list.append(contact.address);
                if (nick) {
                    list.append('\u0001' + contact.nick);
                }
                if (i < sendList.size() - 1) {
                    list.append('\u0001');
                }
            }
        }
        return list.toString();
    }

    /**
     * Create/add contacts to a group contact.
     * @param group the target group
     * @param name the name to assign to the group
     * @param contacts list of contacts to add to the group
     */
    public static void sendGroupAdd(Contact group, String name, Vector contacts) {
        queuePacket(29, name + '\u0001' + buildContactList(contacts, true), group);
    }

    /**
     * Remove contacts from a group contact.
     * @param group the target group
     * @param closing unused
     * @param sendList list of the contacts to delete
     */
    public static void sendGroupRemove(Contact group, boolean closing, Vector sendList) {
        queuePacket(30, "0" + '\u0001'
                + buildContactList(sendList, true), group);
    }

    /**
     * Send an updated status to the server.
     * @param status the new status
     */
    public static void sendStatusChange(String status) {
        queuePacket(31, status, null);
    }

    /**
     * Send a request for the given presence type.
     * @param type the presence type to request
     * @param extra extra parameters (usually a string)
     */
    public static void sendPresenceRequest(int type, Object extra) {
        queuePacket(32,
                Integer.toString(type)
                + '\u0001'
                + (MXit.ownContact.presenceInfo == null ? "" : MXit.ownContact.presenceInfo)
                + '\u0001' + MXit.presenceFilter, extra);
    }

    /**
     * Send an updated presence to the server.
     * @param contact the contact concerned
     */
    public static void sendPresenceUpdate(Contact contact) {
        queuePacket(33, contact.address, contact);
    }

    /**
     * Sends a broadcast.
     * @param groupContact the group contact
     * @param contacts vector of contacts
     * @param message message to send
     * @param msid message unique id
     * @param domainKey encryption key
     * @param flags encryption flags
     */
    public static void sendBroadcast(Contact groupContact,
            Vector contacts, String message, int msid, String domainKey,
            int flags) {
        if (MXit.hasDecryptionKey) {
            if ((flags & 0x10) != 0) {
                // also send a copy encrypted with the user key instead of the domain key
                sendBroadcast(groupContact, contacts, message, msid, domainKey, flags & ~0x10 | 0x120);
            }
        }
        message = encodePayload(message, domainKey, flags);
        if (message == null) {
            return; // not sent in the clear
        }
        queuePacket(34, groupContact.name + '\u0001' + buildContactList(contacts, false) + '\u0001' + message
                + '\u0001' + msid + "\u0001" + flags, null);
    }

    /**
     * Invite a contact to create a new gc with you.
     * @param address the contact's address
     * @param greets greetings text (may be null)
     * @param cbid contact id if available
     *
     */
    public static void sendGroupInvite(String address, String greets, int cbid) {
        queuePacket(35, address + '\u0001' + greets + '\u0001' + cbid, null);
    }

    /**
     * Send a profile refresh request for the own contact.
     */

    public static void sendProfileRefresh() {
        queuePacket(41, ""
                + MXit.ownContact.profileVersion,
                new Integer(MXit.ownContact.profileVersion));
    }

    /**
     * If there are no pending ims, checks how idle we have been and if necessary, sends a keepalive.
     */
    public static void checkIdle() {
        long currentTime = System.currentTimeMillis();

        if (MXit.online
                && sendQueue.isEmpty()
                && !paused
                && awaitingResponse.isEmpty()
                && currentTime - lastIoTime > Math.max(50000, currentTimeout)
                ) {
            queuePacket(1000, null, null);
        }
    }

    /**
     * Processes a pending connect request.
     */
    public static void processPendingConnect() {
        if (connectRequested) {
            connectRequested = false;
            shutdown();

            if (defaultUrl.startsWith("http")
                    && transport != 1) {
                transport = 1;
            } else if (defaultUrl.startsWith("socket")
                    && transport == 1) {
                transport = (MXit.useTcp ? 3 : 2);
            }

            enqueue(pendingCommand);
        }
    }

    /**
     * Check for timed-out transactions and notify the main thread.
     */

    public static void checkTimeouts() {
        long currentTime = System.currentTimeMillis();

        if (MainCanvas.state == 4 && currentTime - lastStatusTime > 2000) {
            MainCanvas.onLoggedOut();
            return;
        }

        if (currentTime - lastIoTime > responseTimeout) {
            if (!paused && !awaitingResponse.isEmpty()) {
                handleDisconnect();
            }
        }
        if (isTimedOut()) {
            // the connect failed or hung (openConnection backdates lastReadTime): connect again
            handleDisconnect();
        }
    }
        
    /**
     * Recovers the session after an error occurs.
     */
    public static void recoverFromError() {
        if (state == 5) {
            state = 0;
            handleDisconnect();
        }
    }

    /**
     * Handles a dropped connection.
     */
    public static void handleDisconnect() {
        Message msgToResend = null;

        synchronized (awaitingResponse) {
            // connection dropped or timed out while we were waiting for a response
            if (!awaitingResponse.isEmpty()) {
                msgToResend = (Message) awaitingResponse.firstElement();
            }
            awaitingResponse.removeAllElements();
        }

        paused = true;
        shutdown();

        if (currentTimeout != timeoutSetting) {
            currentTimeout = timeoutSetting;

            if (timeoutSetting == MXit.storedTimeout) {
                MXit.storedTimeoutRepeats++;
            } else {
                MXit.storedTimeoutRepeats = 0;
            }
            MXit.storedTimeout = timeoutSetting;
            savedTimeout = MXit.storedTimeout;
            MXit.saveSettings();
        }

        // requeue the packet that was waiting if any
        if (msgToResend != null) {
            synchronized (sendQueue) {
                if (msgToResend.type == 27 && msgToResend.option
                        == 10 && msgToResend.target instanceof MediaResource) {
                    // abort the file transfer

                    MediaResource mr;
                    TextLayout.setStatus((mr = (MediaResource) msgToResend.target), mr.fileName
                            + MXit.getString(439));
                } else if (!sendQueue.contains(msgToResend)) {
                    sendQueue.insertElementAt(msgToResend, 0);
                }
            }
        }

        MXit.sleep(
                3000 + Math.abs(new Random(
                System.currentTimeMillis()).nextInt() % 2000));

        sendStatus();
    }

    /**
     * Returns the local address and port of the current socket connection.
     * @return the address as a string
     */

    public static final String getLocalAddress() {
        try {
            return "" + ((SocketConnection) connection).getLocalAddress()
                    + ":" + ((SocketConnection) connection).getLocalPort();
        } catch (Exception e) {
        }
        return "0";
    }

    /**
     * Make the given HTTP get request to prefetch content.
     * @param path URL path to retrieve from (local or remote)
     * @param seq whether to add sequence numbers to the url or not
     * @return filename (or null if undefined) + response data
     */
    public static Object[] httpGet(String path, boolean seq) {
        Object[] result = new Object[3];
        byte[] payload = null;
        int count = 0, code = -7, redirect = 0;

        DataInputStream is = null;
        HttpConnection hc = null;

        while (count++ < 3) {
            try {
                bytesWritten += path.length();
                packetsSent++;

                hc = (HttpConnection) Connector.open(HandlerUI.connectionUrl(
                        path + (seq ? "&seq=" + MXit.nextSequence()
                        + "&clientid="
                        + "JM"
                        + "&ts="
                        + System.currentTimeMillis() : "")),
                        Connector.READ_WRITE, true);

                HandlerUI.setRequestHeaders(hc);
                if ((code = hc.getResponseCode()) == HttpConnection.HTTP_OK) {
                    result[0] = hc.getHeaderField("content-disposition");
                    is = hc.openDataInputStream();
                    int avail = is.available();
                    int size = (int) hc.getLength();
                    if (size > 0) {
                        ByteArrayOutputStream received = new ByteArrayOutputStream();
                        code = 0;

                        // grab the file data
                        if (avail != 0 && avail != size) {
                            if (MainCanvas.instance.showProgress) {
                                MainCanvas.instance.startProgress(size);
                            }

                            int offset = 0;

                            while (offset < size) {
                                int len = Math.min(1000, size - offset);
                                readInto(is, received, len);
                                offset += len;

                                if (MainCanvas.instance.showProgress) {
                                    MainCanvas.instance.advanceProgress(len);
                                    MainCanvas.refresh();
                                }
                            }

                            MainCanvas.instance.serviceRepaints();
                        } else {
                            readInto(is, received, size);
                        }
                        payload = received.toByteArray();

                        bytesRead += size;
                        packetsReceived++;
                    }

                    count = 4;
                } else {
                    if (code == HttpConnection.HTTP_MOVED_TEMP) {
                        if (++redirect > 3) {
                            count = 4;
                            continue;
                        }

                        String location = hc.getHeaderField("Location"); // Get redirection address
                        if (location == null) {
                            count = 4;
                        } else {
                            path = location;
                            seq = false;
                        }
                    }
                }
            } catch (SecurityException e) {
                count = 4;
            } catch (Exception e) {
                payload = null;
                if (count < 4) {
                    MXit.sleep(1000);
                }
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (hc != null) {
                        hc.close();
                    }
                } catch (Exception e) {
                    count = 4;
                }
            }
        }

        result[1] = payload;
        result[2] = Integer.toString(code);

        return result;
    }

    /**
     * Make the given HTTP post request to prefetch content.
     * @param path URL path to retrieve from (local or remote)
     * @param body body of post
     * @param user basic authentication user (can be left null to avoid basic)
     * @param password basic authentication password (can be left null to avoid basic)
     * @return Array containing the filename and data requested
     */
    public static Object[] httpPost(String path, String body, String user, String password) {
        Object[] result = new Object[3];
        byte[] payload = null;
        int count = 0, code = -7, redirect = 0;

        DataInputStream is = null;
        OutputStream os = null;
        HttpConnection hc = null;

        while (count++ < 3) {
            try {
                bytesWritten += path.length();
                packetsSent++;

                hc = (HttpConnection) Connector.open(HandlerUI.connectionUrl(path),
                        Connector.READ_WRITE, true);

                hc.setRequestMethod(HttpConnection.POST);
                
                if (user != null && password != null) {
                    String loginStr = user + ":" + password;
                    hc.setRequestProperty("Authorization", 
                        "Basic " + MXit.base64Encode(loginStr.getBytes()) );
                }

                hc.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                hc.setRequestProperty("Content-Length",
                    ""+body.length());
                
                HandlerUI.setRequestHeaders(hc);
                os = hc.openOutputStream();

                // write the post request
                os.write(body.getBytes());
                
                if ((code = hc.getResponseCode()) == HttpConnection.HTTP_OK) {
                    result[0] = hc.getHeaderField("content-disposition");
                    is = hc.openDataInputStream();
                    int avail = is.available();
                    int size = (int) hc.getLength();
                    if (size > 0) {
                        ByteArrayOutputStream received = new ByteArrayOutputStream();
                        code = 0;

                        // grab the file data
                        if (avail != 0 && avail != size) {
                            if (MainCanvas.instance.showProgress) {
                                MainCanvas.instance.startProgress(size);
                            }

                            int offset = 0;

                            while (offset < size) {
                                int len = Math.min(1000, size - offset);
                                readInto(is, received, len);
                                offset += len;

                                if (MainCanvas.instance.showProgress) {
                                    MainCanvas.instance.advanceProgress(len);
                                    MainCanvas.refresh();
                                }
                            }

                            MainCanvas.instance.serviceRepaints();
                        } else {
                            readInto(is, received, size);
                        }
                        payload = received.toByteArray();

                        bytesRead += size;
                        packetsReceived++;
                    }

                    count = 4;
                } else if (code == HttpConnection.HTTP_MOVED_TEMP) {
                        if (++redirect > 3) {
                            count = 4;
                            continue;
                        }

                        String location = hc.getHeaderField("Location"); // Get redirection address
                        if (location == null) {
                            count = 4;
                        } else {
                            path = location;
                        }
                }
            } catch (SecurityException e) {
                count = 4;
            } catch (Exception e) {
                payload = null;
                if (count < 4) {
                    MXit.sleep(1000);
                }
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (hc != null) {
                        hc.close();
                    }
                } catch (Exception e) {
                    count = 4;
                }
            }
        }

        result[1] = payload;
        result[2] = Integer.toString(code);

        return result;
    }

    /**
     * Reads exactly len bytes from the stream into the given buffer, growing it as data arrives.
     * @param is stream to read from
     * @param out buffer receiving the data
     * @param len number of bytes to read
     * @throws IOException if the stream ends early or an I/O error occurs
     */
    private static void readInto(DataInputStream is, ByteArrayOutputStream out, int len) throws IOException {
        byte[] buf = new byte[Math.min(len, 1000)];
        while (len > 0) {
            int count = is.read(buf, 0, Math.min(len, buf.length));
            if (count < 0) {
                throw new IOException();
            }
            out.write(buf, 0, count);
            len -= count;
        }
    }

    /**
     * Main communication loop for HTTP protocol sessions.
     */
    private void runHttpLoop() {
        try {
            MXit.errorCode = -9;
            String request;
            int count;

            while (true) {
                if (stopRequested) {
                    break;
                }
                Message msg = takeNextPacket();

                if (stopRequested) {
                    requeue(msg); // taken as the session stopped: the next worker sends it
                    break;
                }
                if (msg == null) {
                    continue; // dropped by takeNextPacket: nothing to send
                }

                // send message to server
                count = 0;
                while (count++ < 4) {
                    try {
                        if (count > 2) {
                            // if unable to connect, try different server
                            if (!httpUrl.equals(MXit.serverUrl)
                                    && !httpUrl.equals(defaultUrl)) {
                                httpUrl = MXit.getJadProperty("hl2", MXit.backupHttpUrl);
                            }
                        }

                        if (altUrl != null && altUrl.startsWith("http")) {
                            httpUrl = altUrl;
                        }

                        StringBuffer urlBuffer = new StringBuffer(httpUrl + "?");
                        request = buildRequestString(msg.type,
                                (msg.type != 27 ? msg.payload : null),
                                true, '&');
                        urlBuffer.append(request);
                        request = urlBuffer.toString();

                        if (!MXit.quietMode) {
                            MainCanvas.instance.showStatus(119,
                                    MainCanvas.statusLine);
                        }

                        HttpConnection con;

                        if (msg.type == 27) {
                            // upload files to the server after establishing connection
                            con = (HttpConnection) Connector.open(HandlerUI.connectionUrl(request),
                                    Connector.READ_WRITE, true);
                            con.setRequestMethod(HttpConnection.POST);
                            con.setRequestProperty("Content-Type", "application/octet-stream");
                            HandlerUI.setRequestHeaders(con);

                            output = con.openOutputStream();
                            writePacket(msg); // perform the write

                            bytesWritten += request.length() + msg.getFirstPayload().length + msg.getSecondPayload().length;
                        } else {
                            bytesWritten += request.length();
                            con = (HttpConnection) Connector.open(HandlerUI.connectionUrl(request),
                                    Connector.READ_WRITE, true);
                            HandlerUI.setRequestHeaders(con);
                        }

                        connection = con;
                        packetsSent++;

                        // check HTTP response code
                        int responseCode;

                        if ((responseCode = con.getResponseCode()) != HttpConnection.HTTP_OK) {
                            MXit.errorCode = -9000 - responseCode;

                            if (count == 4) {
                                // pass back an error state
                                msg.setStateCode(-2);
                            }
                            lastIoTime = System.currentTimeMillis();
                            continue;
                        }
                        if (!MXit.quietMode) {
                            MainCanvas.instance.showStatusText(null, MainCanvas.statusLine); // answered: the online text again
                        }

                        // get size
                        int length = (int) con.getLength();
                        input = con.openInputStream();
                        msg.readMessages(input, length, null);
                        bytesRead += length;
                        packetsReceived++;
                    } catch (SecurityException e) {
                        MXit.errorCode = -90;
                        count = 4;
                        continue;
                    } catch (Exception e) {
                        MXit.errorCode = -900;
                        MXit.sleep(1000);
                        continue;
                    }
                    break;
                }

                sequenceNo++;

                if (msg.target instanceof MediaResource) {
                    MediaResource mr;
                    TextLayout.setStatus((mr = (MediaResource) msg.target), mr.fileName
                            + MXit.getString(439));
                    MainCanvas.refresh();
                } else if (MXit.quietMode) {
                    MainCanvas.instance.updateScreen();
                }

                closeStreams();

                if (count <= 4) {
                    continue;
                }

                // failed to communicate through the specified transport
                if (!MXit.quietMode) {
                    // try switching protocol
                    if ((failFlags |= 2) == 3) {
                        // both protocols failed
                        sendPlatformRequest();
                        continue;
                    } else {
                        transport = (MXit.useTcp ? 3 : 2);
                        mainThread = null; // the socket worker that handleDisconnect starts takes over
                        handleDisconnect();
                        return;
                    }
                } else if (paused) {
                    shutdown();
                    paused = false;

                    if (!MXit.quietMode) {
                        needsReset = true;
                    }
                    if (MXit.quietMode) {
                        MainCanvas.instance.showMessage(MXit.getString(1123), null, false,
                                null, true, 5);
                    } else {
                        MainCanvas.showAlert(1102, null, true);
                    }
                }
            }
        } catch (InterruptedException e) {
        }

        mainThread = null;
    }

    /**
     * Re-queues a message to be sent at the top of the queue.
     * @param message the message to queue
     */
    public static void requeue(Message message) {
        if (message != null) {
            sendQueue.insertElementAt(message, 0);
        }
    }

    /**
     * Queue a message for a list of contacts.
     * @param sms selects the request type to send
     * @param msg the message to send to the contacts
     * @param contacts list of contacts to send the message to
     * @param type optional extra parameter appended when not empty
     */
    public static void sendMessageToList(boolean sms, String msg, Vector contacts, String type) {
        String errors = null;
        StringBuffer out = new StringBuffer();

        if (contacts != null && !contacts.isEmpty()) {
            errors = "";
        }

        out.append(msg
                + '\u0001'
                + contacts.size());

        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) (contacts.elementAt(i));
            out.append('\u0001' + contact.address);
            errors += contact;
            if (i < contacts.size() - 1) {
                errors += ", ";
            }
        }

        if (!"".equals(type)) {
            out.append('\u0001' + type);
        }

        queuePacket(sms ? 44
                : 45, out.toString(), errors);
    }
}
