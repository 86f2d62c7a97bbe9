/*
 * Checks both directions of the profile-picture path after the client signs in and befriends bob.
 * First, command 179 with a MediaResource goes through the open chat session and must become the
 * own contact's first avatar, and bob must be told of it. Second, a hand-built 27/13 frame from
 * bob must become the first avatar of bob's Contact. Pictures are compared by their decoded
 * pixels, not by their encoded bytes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A profile picture set with "Set as profile picture" (27/13) becomes the account's avatar that its contacts see. */
public class AvatarTest {
    /**
     * Reads the whole image as one ARGB int per pixel, row by row with the width as scan length,
     * so two arrays are equal exactly when the sizes and every pixel agree.
     */
    static int[] pixels(Image img) {
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return rgb;
    }

    @Test
    public void profilePictureReachesTheOwnProfileAndTheContacts() throws Exception {
        ClientHarness.signInClient("alice", "pw");
        ClientHarness.RawClient bob = new ClientHarness.RawClient("bob").signIn("pw");
        Contact bobContact = ClientHarness.befriend(bob);

        // alice: the chat line's "Set as profile picture" on a picture
        byte[] mine = MediaFiles.png(24, 12);
        AppCommand set = new AppCommand((short) 179);
        set.data = new MediaResource(mine, "me.png");
        MainCanvas.instance.openChat(bobContact);
        bobContact.getSession().handleCommand(set);
        // The avatar is set off the test thread, so this polls for up to 30 s before comparing.
        ClientHarness.waitUntil(30000, () -> MXit.ownContact.avatars[0] != null);
        assertArrayEquals(pixels(Image.createImage(mine, 0, mine.length)), pixels(MXit.ownContact.avatars[0]));
        // Bob waits for a cm 7 message that contains the own contact's note text.
        bob.await(7, MXit.ownContact.note, 30000);

        // bob sets his (the same 27/13 packet): alice's Contact of bob gets the picture
        byte[] his = MediaFiles.png(32, 16);
        // Payload layout: type byte 13, then a length covering 16 header bytes plus the picture, a
        // zero long, the picture length, a zero int and the picture. For an N-byte PNG the length
        // field reads 16 + N.
        java.io.ByteArrayOutputStream packet = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream d = new java.io.DataOutputStream(packet);
        d.writeByte(13);
        d.writeInt(16 + his.length);
        d.writeLong(0);
        d.writeInt(his.length);
        d.writeInt(0);
        d.write(his);
        byte[] body = MediaFiles.cat(("id=" + bob.sessionId + "\0cm=27\0ms=").getBytes("UTF-8"), packet.toByteArray());
        // Locking bob shares the lock that RawClient.send holds, so this raw write cannot
        // interleave with a frame sent from another thread.
        synchronized (bob) {
            bob.out.write(MediaFiles.cat(("ln=" + body.length + "\0").getBytes("US-ASCII"), body));
            bob.out.flush();
        }
        // The width of 32 tells bob's picture apart from any earlier avatar on that Contact.
        ClientHarness.waitUntil(30000, () -> bobContact.avatars[0] != null && bobContact.avatars[0].getWidth() == 32);
        assertArrayEquals(pixels(Image.createImage(his, 0, his.length)), pixels(bobContact.avatars[0]));
    }
}
