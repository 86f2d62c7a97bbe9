/*
 * Drives alice (the MIDlet) and bob (a raw socket account) through shared media: a table answer, a
 * camera snapshot, a voice note, file offers with download, save and upload, a malformed offer
 * frame, and unseen offers kept across a save and load of notifications. The class setup points
 * user.home at a fresh temporary directory before the client boots, then signs alice in and
 * befriends bob once; every test reuses the static bob and bobContact. Tests reach screens through
 * helpers that walk the screen parent chain and look up items and commands by numeric id, and read
 * uploads straight from the in-process server's file table. offerFromBob writes a cm 27 frame
 * directly on bob's socket instead of going through RawClient.send.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Alice (the MIDlet) and bob (a raw account) share media and answer tables. */
public class ShareTest {
    /**
     * Set once by signIn and shared by all tests, so a test's messages stay in bob's chat for
     * later tests.
     */
    static ClientHarness.RawClient bob;
    static Contact bobContact;

    /**
     * The temporary user.home; the download test reads the saved file back from its
     * .microemulator/filesystem folder.
     */
    static java.nio.file.Path home;

    @BeforeClass
    public static void signIn() throws Exception {
        // Must be set before signInClient, because that call boots the client on its first use in
        // the JVM.
        home = java.nio.file.Files.createTempDirectory("phone"); // the phone's own record stores and file system
        System.setProperty("user.home", home.toString());
        ClientHarness.signInClient("alice", "pw");
        bob = new ClientHarness.RawClient("bob").signIn("pw");
        bobContact = ClientHarness.befriend(bob);
    }

    /** Shows bob's chat, as a user opens it from the contact list. */
    static TextLayout bobsChat() throws Exception {
        // Waits up to 15 s until MainCanvas reports the chat active, so callers act on the chat
        // that is actually shown.
        MainCanvas.instance.openChat(bobContact);
        TextLayout chat = bobContact.getSession();
        ClientHarness.waitUntil(15000, () -> MainCanvas.isActive(chat));
        return chat;
    }

    /** The file the server stored from alice under that name. */
    static ChatServer.StoredFile uploaded(String name) throws Exception {
        // Holds ChatServer.lock while scanning files, and matches both owner alice and the exact
        // name; it fails with an AssertionError after 30 s.
        return ClientHarness.waitFor(30000, () -> {
            synchronized (ChatServer.lock) {
                for (ChatServer.StoredFile f : ChatServer.files.values()) if (f.owner.equals("alice") && name.equals(f.name)) return f;
            }
            return null;
        });
    }

    /**
     * Walks from the current screen up through its parents and returns the first MenuScreen that
     * holds an item with that id.
     */
    static MenuScreen screenWith(int itemId) throws Exception {
        return ClientHarness.waitFor(5000, () -> {
            for (BaseScreen s = MainCanvas.getCurrentScreen(); s != null; s = s.parent)
                if (s instanceof MenuScreen && ((MenuScreen) s).findItemById(itemId) != null) return (MenuScreen) s;
            return null;
        });
    }

    /**
     * Takes the first command with that code in the screen's list, and fails the test when there
     * is none.
     */
    static AppCommand command(BaseScreen s, int code) {
        for (Object c : s.commands) if (((AppCommand) c).code == code) return (AppCommand) c;
        throw new AssertionError("no command " + code);
    }

    @Test
    public void tableSelectionIsSubmittedAsTheReply() throws Exception {
        bobsChat();
        // Two columns, two rows; the cells in d, split at ~, are A, B, C and Go, so A is 0.0, B is
        // right of A, and Go is below B.
        String table = "::op=tbl|nm=t1|col=2|row=2|sel=0.0|al=sel,;submit,|d=t=A;a=0~t=B;a=0~t=C;a=0~t=Go;a=1:";
        assertEquals("0", bob.request(10, "alice\1pick one " + table + "\1" + "1\1" + "512").status); // 512: markup
        // Polls until the chat has laid out the sprite named t1 from the markup.
        TableForm t = ClientHarness.waitFor(30000, () -> (TableForm) AnimatedSprite.findByName("t1"));
        synchronized (TableForm.class) { // the chat may still be laying the table out again (TableForm.open)
            assertTrue(t.activateCell()); // A (0.0) selected
            assertTrue(t.isHit(5)); // right to B
            assertTrue(t.isHit(6)); // down to Go
            t.activateCell(); // submit
        }
        // The answer carries the selected cell 0.0 and err=0, and its first record begins with
        // alice as the sender.
        assertTrue(bob.await(9, "type=tbl|nm=t1|res=sel,0.0;place,|err=0", 30000).records[0].startsWith("alice\1"));
    }

    @Test
    public void snapshotAtTheChosenSizeIsUploaded() throws Exception {
        bobsChat();
        CameraCanvas.show();
        CameraCanvas cam = CameraCanvas.instance;
        // Command 37, handled by the screen the camera showed, opens the settings menu that
        // screenWith finds by item 377.
        AppCommand settingsCmd = new AppCommand((short) 37);
        settingsCmd.handler = MainCanvas.getCurrentScreen();
        cam.handleEvent(settingsCmd);
        MenuScreen settings = screenWith(377);
        // Picks the size item whose owner text contains width=160; the snapshot is expected to
        // come out at 160 x 120.
        for (int i = 0; i < settings.items.size(); i++)
            if (String.valueOf(((FormItem) settings.items.elementAt(i)).owner).contains("width=160")) settings.selectedIndex = i;
        settings.activateSelected();
        cam.handleEvent(new AppCommand((short) 49));

        // Key 5 takes the picture; the preview then holds item 413, which carries the file name
        // for the upload.
        cam.keyPressed(Canvas.KEY_NUM5);
        MenuScreen preview = screenWith(413);
        preview.findItemById(413).setText("me.jpg");
        preview.handleCommand(command(preview, 36));
        // Decodes the bytes the server stored, so the size checks apply to the image as uploaded
        // and not as captured.
        byte[] sent = uploaded("me.jpg").data;
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(sent));
        assertEquals(160, img.getWidth());
        assertEquals(120, img.getHeight());
        bob.await(27, "me.jpg", 30000);
    }

    @Test
    public void voiceNoteIsRecordedPlayedAndUploaded() throws Exception {
        TextLayout chat = bobsChat();
        AppCommand rec = new AppCommand((short) 0);
        rec.handler = chat;
        AudioRecorderScreen.openRecorder(rec);
        // About one second of recording before the stop command.
        Thread.sleep(1000);
        AudioRecorderScreen.instance.handleEvent(new AppCommand((short) 77)); // stop
        MenuScreen form = screenWith(413);
        form.findItemById(413).setText("note.wav");
        form.handleCommand(AppCommand.disconnect); // play
        Thread.sleep(300);
        form.handleCommand(AppCommand.pause); // send
        // Checks that the server stored it, then that bob is told of it by a cm 27 frame naming
        // the file.
        uploaded("note.wav");
        bob.await(27, "note.wav", 30000);
    }

    @Test
    public void fileReceivedIsDownloadedWithItsBytesAndOneSentReachesTheServer() throws Exception {
        TextLayout chat = bobsChat();
        byte[] png = MediaFiles.png(32, 16);
        offerFromBob("pic.png", "image/png", png);
        // Scans the last 20 messages of bob's chat for the one whose media item is pic.png.
        MediaResource offered = ClientHarness.waitFor(30000, () -> {
            for (Object m : ChatMessage.getRecent(20, bobContact)) {
                MediaResource r = ((ChatMessage) m).item;
                if (r != null && "pic.png".equals(r.fileName)) return r;
            }
            return null;
        });
        assertEquals("the offer's size", png.length, offered.getSize());
        AppCommand download = new AppCommand((short) 67); // the offer line's Download link
        download.data = offered;
        chat.handleCommand(download);
        // The download is done once the registered resource of that key holds exactly the offered
        // bytes.
        ClientHarness.waitUntil(30000, () -> java.util.Arrays.equals(png, MediaResource.find(offered.key).data));

        AppCommand save = new AppCommand((short) 71); // its Save link, before any browsing
        save.data = MediaResource.find(offered.key);
        chat.handleCommand(save);
        // Every item of the browser shown after the save is cast to FolderEntry.
        FolderEntry listed = ClientHarness.waitFor(15000, () -> { // the browser shown after the save
            for (Object i : ((MenuScreen) MainCanvas.getCurrentScreen()).items)
                if ("pic.png".equals(((FolderEntry) i).label)) return (FolderEntry) i;
            return null;
        });
        // The file must be listed under the first root and written to the matching folder of the
        // emulated file system in the temporary home.
        String root = (String) javax.microedition.io.file.FileSystemRegistry.listRoots().nextElement();
        assertEquals("in the phone's first root", "file:///" + root + "pic.png", listed.location);
        assertArrayEquals(png, java.nio.file.Files.readAllBytes(home.resolve(".microemulator/filesystem/" + root + "pic.png")));

        MediaResource back = new MediaResource(png, "back.png");
        back.parent = bobContact;
        assertTrue(ChatSession.sendUploadRequest(back));
        assertArrayEquals(png, uploaded("back.png").data);
        bob.await(27, "back.png", 30000);

        // 150001 bytes, one byte past 150000, makes sendUploadRequest return false.
        MediaResource big = new MediaResource(new byte[150001], "big.bin");
        big.parent = bobContact;
        assertFalse("over the size limit", ChatSession.sendUploadRequest(big));
    }

    /**
     * The timeout fails the test if the reader blocks on the truncated field instead of returning.
     */
    @Test(timeout = 30000)
    public void recordsPlacedNowhereEndNeitherTheFrameNorTheReader() throws Exception {
        MediaResource orphan = new MediaResource(); // a resource of no contact
        // Key 39 is registered with no parent contact; the record 8 below starts with the long 39,
        // so its data targets this resource.
        orphan.key = 39;
        MediaResource.register(orphan, orphan.key);
        byte[] frame = MediaFiles.cat(("27\0" + "0\0").getBytes("UTF-8"),
            ChatServer.record(8, java.nio.ByteBuffer.allocate(20).putLong(39).array()), // its data: refused
            ChatServer.record(6, offer("nobody", "x.txt")), ChatServer.record(6, offer("bob", "y.txt")), // nobody is no contact
            new byte[] { 5, 0, 0, 0, 9, 0 }); // a field of 9 bytes cut short by the end of the frame
        Message m = new Message();
        // Reading must end with state 0, and the offer from bob, placed after the unplaceable
        // records, must still reach bob's chat.
        m.readMessages(new ByteArrayInputStream(frame), frame.length, null);
        assertEquals(0, m.getState());
        for (Object c : ChatMessage.getRecent(20, bobContact)) if (((ChatMessage) c).item != null && "y.txt".equals(((ChatMessage) c).item.fileName)) return;
        fail("bob's offer after them");
    }

    @Test
    public void unseenOfferIsSavedWithTheMessageBeforeIt() throws Exception {
        TextLayout chat = bobsChat();
        // Leaving the chat makes the message and the offer that follow count as unseen.
        MainCanvas.instance.show(MainCanvas.rootScreen); // what arrives now is unseen
        ClientHarness.waitUntil(15000, () -> !chat.isActive());
        assertEquals("0", bob.request(10, "alice\1before the file\1" + "1\1" + "0").status);
        offerFromBob("later.bin", "application/octet-stream", new byte[10]); // not downloaded
        // Two unseen entries: the text message and the offer.
        ClientHarness.waitUntil(30000, () -> chat.getNotificationCount() == 2);
        Message.saveNotifications();
        chat.dispose(); // the restarted phone holds no chat
        Message.loadNotifications();
        assertEquals("both again, on bob's entry", 2, chat.getNotificationCount());
    }

    /**
     * A one-byte text/plain file serialised by ChatServer.offerRecord, as the server would offer
     * it.
     */
    static byte[] offer(String from, String name) throws Exception {
        ChatServer.StoredFile f = new ChatServer.StoredFile();
        f.from = from;
        f.name = name;
        f.mime = "text/plain";
        f.data = new byte[1];
        return ChatServer.offerRecord(f);
    }

    /** bob's upload to alice (27/10): [10][int length][int size][short 1][UTF alice][UTF name][UTF mime][UTF ""][int 0][data]. */
    static void offerFromBob(String name, String mime, byte[] data) throws Exception {
        // For 10 bytes named later.bin with mime application/octet-stream, head is 4+2+7+11+26+2+4
        // = 56 bytes, so the length after tag 10 is 66.
        java.io.ByteArrayOutputStream head = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream d = new java.io.DataOutputStream(head);
        d.writeInt(data.length);
        d.writeShort(1);
        d.writeUTF("alice");
        d.writeUTF(name);
        d.writeUTF(mime);
        d.writeUTF("");
        d.writeInt(0);
        java.io.ByteArrayOutputStream packet = new java.io.ByteArrayOutputStream();
        new java.io.DataOutputStream(packet).writeByte(10);
        new java.io.DataOutputStream(packet).writeInt(head.size() + data.length);
        packet.write(head.toByteArray());
        packet.write(data);
        // The text prefix and the binary packet form one body; the ln value counts its bytes,
        // binary included.
        byte[] body = MediaFiles.cat(("id=" + bob.sessionId + "\0cm=27\0ms=").getBytes("UTF-8"), packet.toByteArray());
        // RawClient.send is synchronized on the client, so locking bob keeps this frame from
        // interleaving with a concurrent send.
        synchronized (bob) {
            bob.out.write(MediaFiles.cat(("ln=" + body.length + "\0").getBytes("US-ASCII"), body));
            bob.out.flush();
        }
    }
}
