import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 10: a message through ChatSession reaches the other account; its answer arrives through dispatch and Contact.deliver. */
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
    }
}
