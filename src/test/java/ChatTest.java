import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A message through ChatSession reaches the other account; its answer arrives through dispatch and Contact.deliver.
 * That answer, left unseen and saved at exit (Message.saveNotifications), is shown again by the loader run at start.
 * Once, however often it was saved, and not at all once it was read.
 */
public class ChatTest {
    @Test
    public void messagesBothWays() throws Exception {
        ClientHarness.signInClient("alice", "pw");
        ClientHarness.RawClient bob = new ClientHarness.RawClient("bob").signIn("pw");
        Contact c = ClientHarness.befriend(bob);
        ChatSession.sendMessage(c, "hello bob", 1);
        assertTrue(bob.await(9, "hello bob", 30000).records[0].startsWith("alice\1"));

        assertEquals("0", bob.request(10, "alice\1hi alice\1" + "1\1" + "0").status);
        ClientHarness.waitUntil(30000, () -> {
            for (Object m : ChatMessage.getRecent(10, c)) if (((ChatMessage) m).toText().contains("hi alice")) return true;
            return false;
        });

        ClientHarness.waitUntil(30000, () -> c.hasSession() && c.getSession().getNotificationCount() == 1);
        Message.saveNotifications();
        Message.saveNotifications(); // a second save in the run (pause, then exit)
        c.getSession().dispose(); // the restarted phone holds no chat
        Message.loadNotifications();
        Message.loadNotifications(); // the store was cleared: nothing is shown twice
        assertEquals(1, c.getSession().getNotificationCount());
        assertTrue(((ChatMessage) ChatMessage.getRecent(1, c).elementAt(0)).toText().contains("hi alice"));

        c.getSession().onVisibilityChanged(true); // read, then saved: nothing comes back unseen
        Message.saveNotifications();
        c.getSession().dispose();
        Message.loadNotifications();
        assertEquals(0, c.getSession().getNotificationCount());

        // bob asks for the domain key (0x40), which this phone lacks: the reply is not sent in the clear
        bob.request(10, "alice\1lock it\1" + "1\1" + "64");
        ClientHarness.waitUntil(30000, () -> (c.flags & 0x10) != 0);
        ChatSession.sendMessage(c, "in the clear", 1);
        bob.request(10, "alice\1unlocked\1" + "1\1" + "0");
        ClientHarness.waitUntil(30000, () -> (c.flags & 0x10) == 0);
        ChatSession.sendMessage(c, "after it", 1);
        bob.await(9, "after it", 30000);
        synchronized (bob.received) {
            assertTrue(bob.received.stream().noneMatch(r -> r.toString().contains("in the clear")));
        }
    }

    // the text an export writes keeps the style marks as sent, with no size mark after each
    @Test
    public void exportedTextKeepsStyleMarks() throws Exception {
        ClientHarness.signInClient("alice", "pw");
        ClientHarness.RawClient dave = new ClientHarness.RawClient("dave").signIn("pw");
        Contact c = ClientHarness.befriend(dave);
        assertEquals("0", dave.request(10, "alice\1*bold* and _under_ .+big\1" + "1\1" + "512").status); // 512: markup
        String text = ClientHarness.waitFor(30000, () -> {
            for (Object m : ChatMessage.getRecent(10, c)) if (((ChatMessage) m).toText().contains("big")) return ((ChatMessage) m).toText();
            return null;
        });
        assertEquals("*bold* and _under_ .+big", text);
    }
}
