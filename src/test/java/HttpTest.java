import static org.junit.Assert.*;

import org.junit.Test;

/** With the socket port refusing connections the client falls back to HTTP; sign-in, a message out and one fetched by polling go through the HTTP port. */
public class HttpTest {
    @Test
    public void signInAndMessagesOverHttp() throws Exception {
        ClientHarness.startServer();
        int socketPort = ClientHarness.socketPort;
        ClientHarness.socketPort = ClientHarness.freePort(); // nothing listens there: the client's socket connect fails
        ClientHarness.startClient();
        ClientHarness.socketPort = socketPort;
        MXit.setAccount("hal", "pw");
        MainCanvas.instance.signIn();
        ClientHarness.waitUntil(60000, () -> MXit.online);
        assertEquals(1, ChatSession.transport);
        ClientHarness.RawClient bob = new ClientHarness.RawClient("bob").signIn("pw");
        Contact c = ClientHarness.befriend(bob);
        ChatSession.sendMessage(c, "over http", 1);
        bob.await(9, "over http", 30000);
        assertEquals("0", bob.request(10, "hal\1back to you\1" + "1\1" + "0").status);
        ClientHarness.waitUntil(30000, () -> {
            for (Object m : ChatMessage.getRecent(10, c)) if (((ChatMessage) m).toText().contains("back to you")) return true;
            return false;
        });

        // a picture request dropped while presence is off leaves the HTTP worker sending
        MXit.presenceEnabled = false;
        ChatSession.sendImageUpload(new String[] { "bob" }, new String[] { "" }, new int[][] { { 1 } });
        ChatSession.sendMessage(c, "after the drop", 1);
        bob.await(9, "after the drop", 30000);
    }
}
