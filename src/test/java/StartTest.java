import static org.junit.Assert.*;

import org.junit.Test;

/** The host starts the MIDlet from the JAD and its first screen is current. */
public class StartTest {
    @Test
    public void hostStartsMidletWithSignInFormCurrent() throws Exception {
        ClientHarness.startClient();
        assertTrue(MXit.midlet != null && MXit.active);
        BaseScreen first = MainCanvas.getCurrentScreen();
        assertNotNull(first);
        // no saved account: the sign-in form (slot 31), or the inline editor of its first field
        assertTrue(first.type == 31 || first.parent != null && first.parent.type == 31);
        ClientHarness.waitUntil(15000, () -> MainCanvas.display.getCurrent() == MainCanvas.instance);
    }
}
