// Stand-in: the JSR-135 GUIControl interface, which MicroEmulator 2.0.4 lacks (members the client
// calls only). Implemented by the emulated camera, device.CameraControl.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
    /** Sets how the control is shown; returns the GUI object for the mode, or null. */
    Object initDisplayMode(int mode, Object arg);
}
