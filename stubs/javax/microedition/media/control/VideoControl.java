// Stand-in: the JSR-135 VideoControl interface, which MicroEmulator 2.0.4 lacks (members the
// client calls only). Implemented by the emulated camera, device.CameraControl.
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
    /** Mode of initDisplayMode: the video is drawn directly on the given Canvas. */
    int USE_DIRECT_VIDEO = 1;

    void setDisplayLocation(int x, int y);

    int getDisplayX();

    int getDisplayY();

    void setVisible(boolean visible);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreen) throws MediaException;

    int getDisplayWidth();

    int getDisplayHeight();

    /** Returns a still image in the form imageType names ("encoding=..&width=..&height=.."), null for the default. */
    byte[] getSnapshot(String imageType) throws MediaException;
}
