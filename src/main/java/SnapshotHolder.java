/*
 * A plain holder for a snapshot image, its bytes, size and encoding settings.
 */
import javax.microedition.lcdui.Image;

public final class SnapshotHolder {

    public Image image;
    public int width;
    public int height;
    public byte[] data;
    public int format;
    public int encoding;
    public boolean selected;
    public int size;
    public int quality;

}
