import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Test data (not a test): skins (.mxs) and emoticon packs (.mxe) in the tagged binary format that
 * BinaryReader reads (one-byte tag, BER length, content), and PNG images.
 */
public class MediaFiles {
    static byte[] tlv(int tag, byte[]... parts) {
        byte[] c = cat(parts);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(tag);
        if (c.length < 128) o.write(c.length);
        else { o.write(0x82); o.write(c.length >> 8); o.write(c.length); }
        o.write(c, 0, c.length);
        return o.toByteArray();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    /** A BER integer (big-endian two's complement, 4 bytes) under tag. */
    static byte[] num(int tag, int v) {
        return tlv(tag, new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v });
    }

    static byte[] str(int tag, String s) {
        return tlv(tag, s.getBytes());
    }

    /** A theme item: kind (tag 10), text colour (2), no font (empty 163). */
    static byte[] item(int kind, int color) {
        return tlv(99, num(10, kind), num(2, color), tlv(163));
    }

    /**
     * A skin: colour value 4 = value4, type 1 items of kinds 2 and 3, type 0 kind 2 (text colour
     * textColor, the default font: no 163), which stands in for type 3's, types 4 and 11 kind 5,
     * and a named entry "ChatBubble".
     */
    static byte[] skin(int value4, int textColor) {
        byte[] entries = cat(
            tlv(97, num(128, 1), tlv(163, item(2, 0x111111), item(3, 0x222222))),
            tlv(97, num(128, 0), tlv(163, tlv(99, num(10, 2), num(2, textColor)))),
            tlv(97, num(128, 4), tlv(163, item(5, 0x444444))),
            tlv(97, num(128, 11), tlv(163, item(5, 0x555555))),
            tlv(97, str(130, "ChatBubble"), tlv(163, item(6, 0x0000FF))));
        return cat("MXS\1".getBytes(), tlv(96, tlv(1, new byte[] { 1 }),
            tlv(165, tlv(98, num(10, 4), num(2, value4))), tlv(168, entries)), new byte[4]);
    }

    /** A pack "name" on a two-frame 16x16 sheet (.{red}, .{blue}) plus .{blink}, a three-frame animation of its own. */
    static byte[] pack(String name) throws Exception {
        byte[] frames = cat(tlv(111, str(12, "Red"), str(129, ".{red}")), tlv(111, str(12, "Blue"), str(129, ".{blue}")),
            tlv(111, str(12, "Blink"), str(129, ".{blink}"), tlv(130, png(48, 16)), num(131, 3), num(132, 1), num(133, 200)));
        return cat("MXE\1".getBytes(), tlv(108, num(10, 1), tlv(4, png(32, 16)), num(2, 2), num(2, 1),
            str(133, name), tlv(166, frames), num(135, 150)));
    }

    /** A w x h PNG with a colour per 16-pixel column. */
    static byte[] png(int w, int h) throws Exception {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) im.setRGB(x, y, 0xFF000000 | (x / 16) * 0x3F7F00 | 0xFF);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return o.toByteArray();
    }
}
