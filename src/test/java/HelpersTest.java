import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 4: the main class's settings survive a restart. */
public class HelpersTest {
    @BeforeClass
    public static void boot() throws Exception {
        ClientHarness.startClient();
    }

    @Test
    public void settingsSurviveRestart() throws Exception {
        MXit.setAccount("erin", "pw");
        MXit.selectedSkin = 3;
        MXit.preferredTransport = 1;
        MXit.statusMessage = "away";
        MXit.persistAll();
        MXit.loginName = MXit.passwordHash = MXit.statusMessage = null;
        MXit.selectedSkin = MXit.preferredTransport = 0;
        MXit.loadSettings();
        assertEquals("erin", MXit.loginName);
        assertEquals(MXit.hashPassword("pw"), MXit.passwordHash);
        assertEquals(3, MXit.selectedSkin);
        assertEquals(1, MXit.preferredTransport);
        assertEquals("away", MXit.statusMessage);
    }
}
