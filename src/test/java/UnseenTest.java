import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 23: an unseen message saved at exit (Message.saveNotifications) is shown again by the loader the client runs at start. */
public class UnseenTest {
    @Test
    public void unseenMessageShownAfterRestart() throws Exception {
        ClientHarness.signInClient("alice", "pw");
        ClientHarness.RawClient bob = new ClientHarness.RawClient("bob").signIn("pw");
        Contact c = ClientHarness.befriend(bob);
        bob.request(10, "alice\1unseen one\1" + "1\1" + "0");
        ClientHarness.waitUntil(30000, () -> c.hasSession() && c.getSession().getNotificationCount() == 1);
        Message.saveNotifications();
        c.getSession().dispose(); // the restarted phone holds no chat
        assertFalse(c.hasSession());

        Message.loadNotifications();
        Message.loadNotifications(); // the store was cleared: nothing is shown twice
        assertEquals(1, c.getSession().getNotificationCount());
        assertTrue(((ChatMessage) ChatMessage.getRecent(1, c).elementAt(0)).toText().contains("unseen one"));
    }
}
