import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** Sign-in through ChatSession against the stand-in server; dispatch sets MXit.online. */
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

    // a password typed by multi-tap keeps a 0 (taps " 0", or held) and backspace at its start deletes nothing
    @Test
    public void passwordFieldKeepsWhatMultiTapTyped() throws Exception {
        ClientHarness.startClient();
        MenuScreen form = new MenuScreen(null, 46, 0, 31);
        MultiTapEditor e = (MultiTapEditor) form.addTextItem(2001, "", 64, javax.microedition.lcdui.TextField.PASSWORD).data;
        MainCanvas.instance.show(form);
        MainCanvas.instance.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics()); // lays the field out
        for (char k : "2003".toCharArray()) e.handleKeyEvent(k, 0);
        e.handleKeyEvent('0', 0);
        Thread.sleep(600);
        e.handleKeyRepeat('0'); // held
        assertEquals("A0d0", e.getPlainText());
        for (int i = 0; i < 4; i++) e.handleKeyEvent(-3, 2);
        e.handleKeyEvent(8, 0);
        assertEquals("A0d0", e.getPlainText());
    }
}
