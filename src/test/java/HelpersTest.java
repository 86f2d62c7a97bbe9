/*
 * Boots one client with user.home set to a fresh temp directory, so its record stores and emulated
 * file system start empty. It then runs separate checks against that client: settings written by
 * persistAll and read back by loadSettings, and FileBrowser reopening a saved start folder with
 * parent entries up to the roots. It also checks the layout of a queued name request,
 * BinaryReader.skipHeader, and the send-file command opening the browser screen. All tests share
 * the one client and its static state.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main class's settings survive a restart, and so does the folder My files opens at; the reader and the browser. */
public class HelpersTest {
    static java.nio.file.Path home;

    @BeforeClass
    public static void boot() throws Exception {
        home = java.nio.file.Files.createTempDirectory("phone"); // the phone's own record stores and file system
        System.setProperty("user.home", home.toString());
        ClientHarness.startClient();
    }

    @Test
    public void settingsSurviveRestart() throws Exception {
        MXit.setAccount("erin", "pw");
        MXit.selectedSkin = 3;
        MXit.preferredTransport = 1;
        MXit.statusMessage = "away";
        MXit.persistAll();
        // Clearing the fields first means the asserts can only pass if loadSettings restored each
        // value from storage.
        MXit.loginName = MXit.passwordHash = MXit.statusMessage = null;
        MXit.selectedSkin = MXit.preferredTransport = 0;
        MXit.loadSettings();
        assertEquals("erin", MXit.loginName);
        assertEquals(MXit.hashPassword("pw"), MXit.passwordHash);
        assertEquals(3, MXit.selectedSkin);
        assertEquals(1, MXit.preferredTransport);
        assertEquals("away", MXit.statusMessage);
    }

    @Test
    public void savedFolderReopensUnderItsParents() throws Exception {
        String root = (String) javax.microedition.io.file.FileSystemRegistry.listRoots().nextElement();
        java.nio.file.Files.createDirectories(home.resolve(".microemulator/filesystem/" + root + "sub"));
        MXit.startPath = "file:///" + root + "sub/";
        // Command 0 is given the top screen as handler before FileBrowser.enterMode is called with
        // mode 6.
        AppCommand files = new AppCommand((short) 0);
        files.handler = MainCanvas.getTopScreen();
        FileBrowser.enterMode(files, 6);
        FolderEntry sub = FolderEntry.current;
        assertEquals(MXit.startPath, sub.location);
        assertEquals("\"..\" opens the root", "file:///" + root, sub.parentEntry.location);
        assertNull("and then the roots", sub.parentEntry.parentEntry.location);
    }

    // a rename request names its media type
    @Test
    public void renameRequestCarriesItsMediaType() throws Exception {
        ChatSession.sendNameRequest(5L, 3, "a.png"); // not signed in: it stays queued
        Object[] q = ChatSession.getQueuedItems();
        // The packet must start with type byte 7. The media type 3 must sit at index 13, after
        // that byte, a four-byte field and the eight-byte id (5L).
        byte[] packet = ((Message) q[q.length - 1]).getFirstPayload();
        assertEquals(7, packet[0]);
        assertEquals(3, packet[1 + 4 + 8]);
    }

    @Test
    public void readerSkipsTheHeaderItIsGiven() {
        BinaryReader r = new BinaryReader(new byte[] { 1, 2, 3 });
        // Skipping two of the bytes {1, 2, 3} leaves the reader on the third, so peekTag must
        // return 3.
        r.skipHeader(2);
        assertEquals(3, r.peekTag());
    }

    @Test
    public void sendFileWithoutAScreenOpensTheBrowser() throws Exception {
        MainCanvas.instance.show(MainCanvas.rootScreen);
        // The root screen is shown first, and command 116 carries no handler; the screen that
        // results must be the browser, of type 48.
        FileBrowser.enterMode(new AppCommand((short) 116), 1);
        assertEquals(48, MainCanvas.getCurrentScreen().type);
    }
}
