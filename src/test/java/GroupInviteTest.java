/*
 * Has the client invite bob into a new group chat, and takes the first type 9 Contact that appears
 * as that group. Bob's cm 51 invitation must name the group's address and carry "14" as its third
 * field. Bob then answers with cm 8 on that address. Messages must flow both ways: alice's
 * "welcome" reaches bob under the group's address, and bob's cm 10 reply shows up among the
 * group's recent messages on the client.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A contact invited to a new group chat (ChatSession.sendGroupInvite, cm 35) accepts; the inviter's reply brings the group, where both write. */
public class GroupInviteTest {
    @Test
    public void invitedContactJoinsNewGroupChat() throws Exception {
        ClientHarness.signInClient("alice", "pw");
        ClientHarness.RawClient bob = new ClientHarness.RawClient("bob").signIn("pw");
        ClientHarness.befriend(bob);
        ChatSession.sendGroupInvite("bob", "join us", 0);
        Contact group = ClientHarness.waitFor(30000, () -> {
            // Holds the lock on Contact.contacts while iterating, since the client's own threads
            // may add contacts at the same time.
            synchronized (Contact.contacts) {
                for (Object o : Contact.contacts) if (((Contact) o).type == 9) return (Contact) o;
            }
            return null;
        });
        // The first record is split at \1: field 0 must be the group's address and field 2 the
        // string "14".
        String[] invitation = bob.await(51, "join us", 30000).records[0].split("\1");
        assertEquals(group.address, invitation[0]);
        assertEquals("14", invitation[2]);

        assertEquals("0", bob.request(8, group.address).status);
        ChatSession.sendMessage(group, "welcome", 1);
        assertTrue(bob.await(9, "welcome", 30000).records[0].startsWith(group.address + "\1"));
        bob.request(10, group.address + "\1thanks\1" + "1\1" + "0");
        ClientHarness.waitUntil(30000, () -> {
            for (Object m : ChatMessage.getRecent(10, group)) if (((ChatMessage) m).toText().contains("thanks")) return true;
            return false;
        });
    }
}
