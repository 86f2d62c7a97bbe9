/*
 * Alice befriends bob and carol and creates a group named "team" with both through sendGroupAdd,
 * with null as the first argument. The group is found by its nick and must be of type 9. Carol
 * then sends a cm 10 message to the group's address. The test waits until that text is among the
 * messages getRecent(10, team) returns on the client.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** A group made through ChatSession; a member's message is relayed to the others through dispatch. */
public class GroupTest {
    @Test
    public void groupCreatedAndMemberMessageRelayed() throws Exception {
        ClientHarness.signInClient("alice", "pw");
        ClientHarness.RawClient bob = new ClientHarness.RawClient("bob").signIn("pw");
        ClientHarness.RawClient carol = new ClientHarness.RawClient("carol").signIn("pw");
        Vector members = new Vector();
        members.addElement(ClientHarness.befriend(bob));
        members.addElement(ClientHarness.befriend(carol));
        // The befriend results are the Contacts passed as members, so both must already be
        // accepted contacts before the group is made.
        ChatSession.sendGroupAdd(null, "team", members);
        Contact team = ClientHarness.waitFor(30000, () -> {
            synchronized (Contact.contacts) {
                for (Object o : Contact.contacts) if ("team".equals(((Contact) o).nick)) return (Contact) o;
            }
            return null;
        });
        assertEquals(9, team.type);

        carol.request(10, team.address + "\1hello team\1" + "1\1" + "0");
        ClientHarness.waitUntil(30000, () -> {
            for (Object m : ChatMessage.getRecent(10, team)) if (((ChatMessage) m).toText().contains("hello team")) return true;
            return false;
        });
    }
}
