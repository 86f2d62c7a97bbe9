import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 4: the rules the main class's helpers carry. */
public class HelpersTest {
    @BeforeClass
    public static void boot() throws Exception {
        ClientHarness.startClient();
    }

    @Test
    public void splitKeepsEmptyFieldsAndUtfLengthMatchesWriteUTF() throws Exception {
        assertArrayEquals(new String[] { "", "a", "", "" }, MXit.split("\1a\1\1", '\1'));
        String s = "a\0\u00e9\u20ac\ud83d\ude00";
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeUTF(s);
        assertEquals(b.size(), MXit.utfLength(s));
    }

    @Test
    public void crc32OfKnownValueAndArchiveAesRoundTrip() throws Exception {
        byte[] nine = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0xCBF43926L, MXit.computeCrc(nine));
        MXit.resetCrc();
        MXit.updateCrcRange(nine, 0, 4);
        MXit.updateCrcRange(nine, 4, 5);
        assertEquals(0xCBF43926L, MXit.getCrcValue());

        // a chat's archive (the export) encrypted with a password opens again with it
        Contact c = new Contact(0, "Friends", "dora", "Dora", 1, 0, "");
        c.online = true;
        c.deliver(new ChatMessage(c, "secret plans"));
        Vector v = ChatMessage.getRecent(10, c);
        byte[] plain = ChatMessage.serialize(v, v.size(), "");
        byte[] locked = ChatMessage.serialize(v, v.size(), "pw1");
        assertFalse(new String(locked, StandardCharsets.ISO_8859_1).contains("secret plans"));
        MediaResource mr = new MediaResource(locked, "dora.mxm");
        mr.decrypt("pw1");
        assertArrayEquals(plain, mr.data);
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
