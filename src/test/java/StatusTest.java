import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 11: status messages travel through ChatSession and reach the contact through dispatch. */
public class StatusTest {
    @Test
    public void statusChangeReachesTheOtherSide() throws Exception {
        ClientHarness.signInClient("alice", "pw");
        ClientHarness.RawClient bob = new ClientHarness.RawClient("bob").signIn("pw");
        Contact c = ClientHarness.befriend(bob);
        ChatSession.sendStatusChange("at lunch");
        assertEquals("at lunch", MXit.ownContact.info); // what the status form offers when opened again
        assertTrue(bob.await(7, "at lunch", 30000).records[0].startsWith("alice\1"));

        bob.request(31, "in a meeting");
        ClientHarness.waitUntil(30000, () -> "in a meeting".equals(c.info));
    }
}
