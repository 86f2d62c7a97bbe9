import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** The SMS invite form of the contact list, sent through the SMS stand-in. */
public class InviteTest {
    static File sms;

    @BeforeClass
    public static void boot() throws Exception {
        // The one file serves both tests, so its contents accumulate, and each test checks only
        // for its own text.
        sms = File.createTempFile("sms-out", ".txt");
        System.setProperty("sms.out", sms.getPath());
        ClientHarness.startClient();
    }

    static String sent() throws Exception {
        return new String(Files.readAllBytes(sms.toPath()), "UTF-8");
    }

    /** The contact list's SMS invite command opens its form (number 241, text 441); filled in and sent. */
    static void invite(String number, String text) throws Exception {
        MainCanvas.instance.showScreen(MainCanvas.rootScreen);
        MainCanvas.rootScreen.handleCommand(ShareTest.command(MainCanvas.rootScreen, 232));
        MenuScreen form = ShareTest.screenWith(441);
        form.findItemById(241).setText(number);
        form.findItemById(441).setText(text);
        form.handleCommand(AppCommand.send);
    }

    @Test
    public void inviteSendsSmsWithTextAndLinkWithSessionId() throws Exception {
        MXit.smsWarning = false;
        MXit.sessionId = "s-42"; // as the sign-in reply sets it
        invite("+27821234567", "Join me");
        // The SMS is written after the send command returns, so the file is polled until the
        // expected prefix appears.
        ClientHarness.waitUntil(15000, () -> sent().contains("SMS to +27821234567: Join me "));
        String line = sent().trim();
        // The expected tail is built from the number and from MXit.getSessionId(), so it follows
        // whatever the session id getter returns after "s-42" was set.
        assertTrue(line, line.endsWith("/?r=+27821234567&s=" + MXit.getSessionId() + "&mid=2"));
    }

    @Test
    public void shortNumberIsRefusedAndTheWarningComesFirstUntilTurnedOff() throws Exception {
        MXit.smsWarning = true;
        invite("123", "too short");
        // This is checked right after sending, so a three-digit number must be refused without
        // anything being written.
        assertFalse(sent().contains("too short"));

        invite("+27820000001", "after warning");
        // The warning screen is recognised by its type, 154, and the send must still be held back
        // while it is open.
        BaseScreen warning = ClientHarness.waitFor(5000, () -> MainCanvas.getCurrentScreen().type == 154 ? MainCanvas.getCurrentScreen() : null);
        assertFalse(sent().contains("after warning"));
        ((ChoiceGroup) ((Form) warning.displayable).get(1)).setSelectedIndex(0, true); // do not show again
        warning.handleCommand(AppCommand.yes);
        ClientHarness.waitUntil(15000, () -> sent().contains("after warning"));
        assertFalse(MXit.smsWarning);
    }
}
