/*
 * Runs the invite round both ways. Bob invites alice with cm 6 and a text, and the client must
 * list bob as an invite, accept him with sendContactAccept, and then see him as a contact whose
 * status reaches 1. The client then invites carol with sendContactInvite. Carol must get a cm 51
 * record from alice containing the text, after which carol appears in the client's list.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The invite/accept round through ChatSession, dispatch and Contact. */
public class ContactTest {
    @Test
    public void invitationArrivesIsAcceptedAndOwnInviteReachesOther() throws Exception {
        ClientHarness.signInClient("alice", "pw");
        ClientHarness.RawClient bob = new ClientHarness.RawClient("bob").signIn("pw");
        bob.request(6, "\1alice\1\1\1hi alice");
        Contact inv = ClientHarness.waitFor(30000, () -> ClientHarness.contact("bob"));
        assertTrue(inv.isInvite());
        ChatSession.sendContactAccept(inv);
        Contact c = ClientHarness.waitFor(30000, () -> { Contact x = ClientHarness.contact("bob"); return x != null && !x.isInvite() ? x : null; });
        ClientHarness.waitUntil(15000, () -> c.status == 1);

        ClientHarness.RawClient carol = new ClientHarness.RawClient("carol").signIn("pw");
        ChatSession.sendContactInvite(new Contact(0, "Work", "carol", "Carol", 0, 0, ""), "join me");
        assertTrue(carol.await(51, "join me", 30000).records[0].startsWith("alice\1"));
        ClientHarness.waitUntil(15000, () -> ClientHarness.contact("carol") != null);
    }
}
