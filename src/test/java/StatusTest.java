import static org.junit.Assert.*;

import org.junit.Test;

/** Status messages travel through ChatSession and reach the contact through dispatch. */
public class StatusTest {
    @Test
    public void statusChangeReachesTheOtherSide() throws Exception {
        ClientHarness.signInClient("alice", "pw");
        ClientHarness.RawClient bob = new ClientHarness.RawClient("bob").signIn("pw");
        Contact c = ClientHarness.befriend(bob);
        MainCanvas.rootScreen.handleCommand(ShareTest.command(MainCanvas.rootScreen, 231));
        MenuScreen form = ShareTest.screenWith(2009);
        form.findItemById(2009).setText("at lunch");
        form.handleCommand(AppCommand.send);
        assertTrue(bob.await(7, "at lunch", 30000).records[0].startsWith("alice\1"));
        assertEquals("at lunch", MXit.ownContact.info); // what the status form offers when opened again

        bob.request(31, "in a meeting");
        ClientHarness.waitUntil(30000, () -> "in a meeting".equals(c.info));
    }
}
