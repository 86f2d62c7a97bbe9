import static org.junit.Assert.*;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sprite index registry, stored images, and emoticons and inline images shared through the image cache. */
public class SpriteTest {
    @BeforeClass
    public static void boot() throws Exception {
        ClientHarness.startClient();
    }

    @Test
    public void registryPlacesFindsAndForgetsSprites() throws Exception {
        Image sheet = Image.createImage(32, 16); // two 16x16 frames
        assertTrue("a named animated sprite cycles", new AnimatedSprite(sheet, 16, 16, true, "t.a", 0, null).advanceFrame());

        AnimatedSprite a = new AnimatedSprite(sheet, 16, 16, false);
        a.register();
        assertSame(a, AnimatedSprite.findByIndex(a.endIndex));
        AnimatedSprite.unregister(a);
        assertNotSame("gone once unregistered", a, AnimatedSprite.findByIndex(a.endIndex));

        AnimatedSprite b = new AnimatedSprite(sheet, 16, 16, false);
        b.registerAt(a.endIndex + 20);
        assertEquals(a.endIndex + 20, b.startIndex);
        assertSame(b, AnimatedSprite.findByIndex(a.endIndex + 21));

        TableForm table = new TableForm(); // a cell whose id list has a zero (unparsable frame)
        table.columns = new Column[] { new Column() };
        table.rowHeights = new int[1];
        ItemLayout cell = new ItemLayout();
        cell.setIds(new int[] { 0, b.startIndex });
        cell.measure(table);
        assertEquals(16, table.columns[0].width);
        assertEquals(16, table.rowHeights[0]);
    }

    @Test
    public void storedImagesSurviveEvictionOfANonAsciiName() throws Exception {
        try { RecordStore.deleteRecordStore("q"); } catch (Exception e) { }
        AnimatedSprite.saveRecord("smile \uD83D\uDE00", new byte[60000]);
        AnimatedSprite.saveRecord("b", new byte[60000]); // over the limit: the oldest goes
        AnimatedSprite.saveRecord("c", new byte[] { 3 });
        assertNull(AnimatedSprite.loadRecord("smile \uD83D\uDE00"));
        assertEquals(60000, AnimatedSprite.loadRecord("b").length);
        assertEquals(3, AnimatedSprite.loadRecord("c")[0]);
    }

    @Test
    public void inlineImageSharedByTwoMessagesStaysCachedWhileOneShowsIt() throws Exception {
        CommandMessage cm = CommandMessage.parse("::op=img|dat=" + URLEncoder.encode(MXit.encodeData(MediaFiles.png(16, 16)), "UTF-8"));
        RemoteImageSprite first = RemoteImageSprite.fromDescriptor(null, cm);
        RemoteImageSprite second = RemoteImageSprite.fromDescriptor(null, cm);
        assertSame(first.sprite, second.sprite);
        RemoteImageSprite.releaseAt(second.startIndex); // its message leaves the chat
        assertSame(first.sprite, RemoteImageSprite.fromDescriptor(null, cm).sprite);
    }

    @Test
    public void emoticonWhoseFetchFailedAppearsWhenFetchedAgain() throws Exception {
        ChatServer.emoticons = Files.createTempDirectory("emo").toFile();
        String code = "late" + System.currentTimeMillis(); // not stored by an earlier run
        RemoteImageSprite first = RemoteImageSprite.loadImage(".{" + code + "}", true);
        RemoteImageSprite.startLoader();
        ClientHarness.waitUntil(15000, () -> first.failed); // not on the server yet
        Files.write(new File(ChatServer.emoticons, code + ".mxf").toPath(), mxf());
        RemoteImageSprite again = RemoteImageSprite.loadImage(".{" + code + "}", true);
        RemoteImageSprite.startLoader();
        ClientHarness.waitUntil(15000, () -> again.hasSprite() && first.hasSprite());
    }

    @Test
    public void imageOfAClearedMessageHoldsUpNoLaterEmoticon() throws Exception {
        ClientHarness.signInClient("alice", "pw");
        ClientHarness.RawClient bob = new ClientHarness.RawClient("bob").signIn("pw");
        ClientHarness.befriend(bob);
        ChatServer.emoticons = Files.createTempDirectory("emo").toFile();
        String code = "wink" + System.currentTimeMillis();
        Files.write(new File(ChatServer.emoticons, code + ".mxf").toPath(), mxf());
        bob.request(10, "alice\1::op=img|src=http%3A//127.0.0.1%3A" + ClientHarness.httpPort + "/none.png: ::op=cmd|type=clear:\1" + "1\1" + "512");
        bob.request(10, "alice\1.{" + code + "}\1" + "1\1" + "512");
        ClientHarness.waitUntil(15000, () -> AnimatedSprite.loadRecord(".{" + code + "}") != null);
    }

    /** A single two-frame emoticon (.mxf). */
    static byte[] mxf() throws Exception {
        return MediaFiles.cat("MXF\1".getBytes(), MediaFiles.tlv(111, MediaFiles.str(12, "Wink"), MediaFiles.tlv(130, MediaFiles.png(32, 16)),
            MediaFiles.num(131, 2), MediaFiles.num(132, 1), MediaFiles.num(133, 120)));
    }
}
