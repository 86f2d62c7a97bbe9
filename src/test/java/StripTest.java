import static org.junit.Assert.*;

import org.junit.Test;

/** An open chat whose contact leaves the list (refused invitation: a full list without it) gives way to the contact list. */
public class StripTest {
    @Test
    public void stripLosingItsLastChatShowsTheContactList() throws Exception {
        ClientHarness.signInClient("alice", "pw");
        ClientHarness.RawClient bob = new ClientHarness.RawClient("bob").signIn("pw");
        ChatSession.sendContactInvite(new Contact(0, "", "bob", "Bob", 0, 0, ""), "hi bob");
        MainCanvas.instance.openChat(ClientHarness.waitFor(30000, () -> ClientHarness.contact("bob")));
        assertSame(MainCanvas.chatList, MainCanvas.getCurrentScreen());
        bob.request(5, "\1alice\1");
        ClientHarness.waitUntil(30000, () -> ClientHarness.contact("bob") == null);
        ClientHarness.waitUntil(5000, () -> MainCanvas.getCurrentScreen() == MainCanvas.rootScreen);
    }

    // the strip with no chat in it (none opened yet, or the last one closed) paints
    @Test
    public void emptyStripPaints() throws Exception {
        ClientHarness.startClient();
        assertNull(MainCanvas.chatList.getCurrent());
        MainCanvas.chatList.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics(), 0, 0);
    }
}
