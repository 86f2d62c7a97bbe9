import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** Issue 8: sign-in through ChatSession against the stand-in server; dispatch sets MXit.online. */
public class SignInTest {
    @Test
    public void wrongPasswordShowsServerTextThenRightOneSignsIn() throws Exception {
        ClientHarness.startClient();
        new ClientHarness.RawClient("frank").signIn("right").close();
        MXit.setAccount("frank", "wrong");
        MainCanvas.instance.signIn();
        ClientHarness.waitUntil(30000, () -> MainCanvas.display.getCurrent() instanceof Alert
            && ((Alert) MainCanvas.display.getCurrent()).getString().contains("Wrong password"));
        assertFalse(MXit.online);

        ClientHarness.signInClient("frank", "right");
        assertTrue(MXit.online);
        ClientHarness.waitUntil(15000, () -> MainCanvas.getCurrentScreen() == MainCanvas.rootScreen);
    }
}
