/*
 * Shows a live camera preview inside the focus box of a capture menu, lets the user pick a
 * snapshot format and size, takes a snapshot and passes it to an upload or save screen. show() is
 * the entry point: it creates the one shared instance, builds the capture menu and calls
 * startPlayer. startPlayer tries capture locators in turn until one works, fits the video to the
 * box and starts it. Menu and key actions arrive in handleEvent, which reads the settings menu
 * built by buildSizeMenu and releases the player after a capture. The snapshot and parent screen
 * stay in fields until clearState empties them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

// Canvas for the camera viewfinder
public final class CameraCanvas extends Canvas implements EventHandler {

    /**
     * Created on the first show() and reused afterwards, so the settings menu and saved
     * preferences carry over between visits.
     */
    public static CameraCanvas instance;
    private AppCommand captureCommand = new AppCommand(22, 4, 4, (short) 35);
    private AppCommand settingsCommand = new AppCommand(208, (short) 37);
    private AppCommand sendCommand = new AppCommand(13, (short) 36);
    private AppCommand backCommand = new AppCommand(1, 2, 2, (short) 55);
    
    /**
     * Draws the main canvas in render mode 27, then outlines the video area one pixel outside its
     * bounds, clipped to the capture menu's focus box.
     */
    public final void paint(Graphics g) {
        MainCanvas.renderMode = 27;
        MainCanvas.instance.paint(g);
        if (captureMenu != null && videoControl != null) {
            LayoutBox focusLayout = captureMenu.getFocusLayout();
            g.setClip(focusLayout.contentX, focusLayout.contentY, focusLayout.contentWidth, focusLayout.scrollHeight);
            g.setColor(ThemeData.getValue(0));
            g.drawRect(videoControl.getDisplayX() - 1, videoControl.getDisplayY() - 1, videoControl.getDisplayWidth() + 1, videoControl.getDisplayHeight() + 1);
        }
    }
    
    /**
     * The last captured image, kept until it is sent, saved or cleared; handleEvent treats null as
     * nothing to send.
     */
    private MediaResource snapshot;
    /**
     * The screen that was on top when show() ran; back, cancel and error paths return to it.
     */
    private BaseScreen parentScreen;
    private MenuScreen captureMenu;
    /**
     * Built only once, by the first successful startPlayer, and never cleared by clearState.
     */
    private MenuScreen settingsMenu;
    
    private Player player;
    private VideoControl videoControl;
    /**
     * The global full-screen flag as it was before show() forced it on; the back command (case 55)
     * restores it.
     */
    private boolean wasFullScreen;

    public CameraCanvas() {
        if (MXit.useFullScreen) setFullScreenMode(true);
        setCommandListener(MXit.getCommandListener());
    }
    
    protected final void pointerPressed(int x, int y) {
        // Taps are handed to the capture menu, which owns the on-screen commands.
        captureMenu.handlePointer(x, y);
    }
    
    /**
     * Returns true once a preview is running. An existing player is only restarted. Otherwise each
     * locator in the list is tried in order, and the first one that realizes and yields a
     * VideoControl is used.
     */
    private boolean startPlayer() {
        if (player != null) return resumePlayer();
        final String[] fallbackCaptures = new String[] {"image", "camera", "video", "video?encoding=jpeg", "encoding=jpeg", "camera?encoding=jpeg", "image?encoding=jpeg"};
        for (int i = 0; i < fallbackCaptures.length; ) {
            try {
                // The index advances before createPlayer runs, so a failure on any step moves the
                // next attempt on to the next locator.
                player = Manager.createPlayer("capture://" + fallbackCaptures[i++]);
                player.realize();
                videoControl = (VideoControl) player.getControl("VideoControl");
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                int deviceWidth = 0, deviceHeight = 0;
                try {
                    // Measuring is best effort: if switching full-screen mode throws, both sizes
                    // stay 0 and the preview is treated as not rotated.
                    videoControl.setDisplayFullScreen(true);
                    // measure the full-screen size, then leave full-screen mode
                    if (MXit.useFullScreen) {
                        deviceWidth = videoControl.getDisplayWidth();
                        deviceHeight = videoControl.getDisplayHeight();
                    }
                    videoControl.setDisplayFullScreen(false);
                } catch (Throwable e) {
                }
                // Rotated means the full-screen preview is taller than it is wide; with
                // full-screen mode off this stays false, because both sizes remain 0.
                boolean cameraCanRotate = (deviceHeight > deviceWidth);
                int preferredWidth = videoControl.getDisplayWidth();
                int preferredHeight = videoControl.getDisplayHeight();
                LayoutBox previewControlBounds = MenuScreen.activeMenu.getFocusLayout();
                int bx = previewControlBounds.originX;
                int by = previewControlBounds.originY;
                int bw = previewControlBounds.width;
                int bh = previewControlBounds.height;
                // resize to max video size allowed by focus box
                final int[] videoSizes = new int[] { 120, 160, 240, 320, 480, 640 };
                boolean done = false;
                // The long side is chosen from the fixed list and the short side becomes three
                // quarters of it. The height is compared with the box when rotated, the width
                // otherwise.
                int sizeIndex = videoSizes.length - 1, size;
                if (cameraCanRotate) {
                    size = preferredHeight;
                } else {
                    size = preferredWidth;
                }
                int sizeToCompareTo;
                if (cameraCanRotate) {
                    sizeToCompareTo = bh;
                } else {
                    sizeToCompareTo = bw;
                }
                while (!done && sizeIndex >= 0) { // the smallest size stays when none fits
                    // sizeIndex is not reset between rounds, so each retry starts below the size just
                    // tried.
                    for ( ; sizeIndex >= 0; sizeIndex--) {
                        if (videoSizes[sizeIndex] <= sizeToCompareTo) { // simple 4:3 preserve
                            // Example, not rotated, box 240 by 150: the first round picks 240 and
                            // gives a height of 180, which is not below 150. The next round starts
                            // at 160 and gives a height of 120, so the loop stops at 160 by 120.
                            size = videoSizes[sizeIndex--];
                            break;
                        }
                    }
                    if (cameraCanRotate) {
                        preferredHeight = size;
                        // Integer division comes first: 240 / 4 * 3 = 180 and 160 / 4 * 3 = 120.
                        preferredWidth = size / 4 * 3;
                        if (preferredWidth < bw) done = true;
                    } else {
                        preferredWidth = size;
                        preferredHeight = size / 4 * 3;
                        if (preferredHeight < bh) done = true;
                    }
                }
                videoControl.setDisplaySize(preferredWidth, preferredHeight);
                // build the snapshot settings menu
                buildSizeMenu(videoControl.getDisplayWidth(), videoControl.getDisplayHeight());
                // center the video in the focus box
                videoControl.setDisplayLocation(bx + ((bw - preferredWidth) >> 1), by + ((bh - preferredHeight) >> 1));
                repaint();
                serviceRepaints();
                player.start();
                return true;
            } catch (Exception e) {
                // Clears the half-built player and control so that the next locator starts from
                // nothing.
                releasePlayer();
            }
        }
        // Reached only when every locator failed; show() then reports error 1104.
        return false;
    }

    public final void showNotify() {
        MainCanvas.refreshScreen();
    }
    
    /**
     * Drops only the per-capture state; the player, the settings menu and the commands stay as
     * they are, and the next show() builds a new capture menu.
     */
    public final void clearState() {
        snapshot = null;
        parentScreen = null;
        captureMenu = null;
    }
    
    /**
     * Closing comes first; if close or hiding the video throws, the exception is swallowed and any
     * fields not yet set to null keep their values.
     */
    void releasePlayer() {
        try {
            if (player != null) {
                player.close();
                player = null;
                videoControl.setVisible(false);
                videoControl = null;
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Does nothing without a camera. Otherwise it shows the canvas, blocks until the canvas is
     * visible and sets up the capture menu once per state cycle. On a failed start it shows error
     * 1104 over the parent screen.
     */
    public static void show() {
        if (!MXit.hasCamera) {
            // no camera available
            return;
        }
        BaseScreen parent = MainCanvas.getTopScreen();
        // create the camera canvas once
        if (instance == null) instance = new CameraCanvas();
        MainCanvas.display.setCurrent(instance);
        // wait a while until we are shown
        while (!instance.isShown());
        instance.serviceRepaints();
        MXit.sleep(100L);
        instance.parentScreen = parent;
        // In full-screen mode the capture, back and settings commands replace the menu's open and
        // exit commands. Otherwise they are added to the canvas itself.
        if (instance.captureMenu == null) {
            instance.captureMenu = new MenuScreen(parent, 21, 37);
            if (MXit.useFullScreen) {
                instance.captureMenu.removeCommand(AppCommand.open);
                instance.captureMenu.removeCommand(AppCommand.exit);
                instance.captureMenu.addCommand(instance.captureCommand);
                instance.captureMenu.addCommand(instance.backCommand);
                instance.captureMenu.addCommand(instance.settingsCommand);
            } else {
                instance.addCommand(instance.captureCommand);
                instance.addCommand(instance.settingsCommand);
                instance.addCommand(instance.backCommand);
            }
            instance.captureMenu.setCommandListener(instance);
        }
        instance.wasFullScreen = MXit.fullScreen;
        MXit.fullScreen = true;
        MainCanvas.instance.setScreen(instance.captureMenu);
        // The video is made visible only after the canvas is shown, because startPlayer has
        // already placed and sized it.
        boolean success = instance.startPlayer();
        if (success) {
            MainCanvas.showCanvas(instance);
            instance.videoControl.setVisible(true);
        }
        if (!success) {
            MainCanvas.showError(1104, parent, false);
        }
    }
    
    /**
     * A MediaException on restart discards the player and runs the full locator search again,
     * since releasePlayer leaves the player null. Any other error discards the player and gives
     * up.
     */
    private final boolean resumePlayer() {
        try {
            repaint();
            serviceRepaints();
            player.start();
            return true;
        } catch (MediaException e) {
            releasePlayer();
            return startPlayer();
        } catch (Exception e) {
            releasePlayer();
            return false;
        }
    }
    
    // restarts the running preview
    public static synchronized void restartPreview() {
        // Restarting the preview is best effort: if there is no shared instance or player nothing
        // happens, and errors from stop or start are ignored.
        if (instance != null && instance.player != null) {
            try {
                instance.player.stop();
                instance.player.start();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Builds the settings menu only the first time. Format choices come from the device's
     * snapshot-encodings property. Size choices come from the width and height pairs in that
     * property, or from three fixed JPEG sizes if none qualify. Each choice keeps its snapshot
     * parameters in owner for handleEvent.
     */
    private void buildSizeMenu(int width, int height) {
        if (settingsMenu == null) {
            // build the format and size menu from the device's snapshot encodings
            final String currentImageParameters = MXit.getProperty("video.snapshot.encodings", "");
            settingsMenu = new MenuScreen(null, 208, 45);
            settingsMenu.setCommandListener(CameraCanvas.this);
            settingsMenu.addCommand(new AppCommand(1, 2, 1, (short) 49));
            // image format 
            settingsMenu.addLabel(374);
            // png ?
            boolean pngAdded = false;
            if (currentImageParameters.indexOf("=png") != -1) {
                pngAdded = true;
                settingsMenu.addChoice(new StringBuffer().append("   ").append(MXit.getString(375)).toString()).owner = "png";
            }
            // jpg
            if (!pngAdded || currentImageParameters.indexOf("=jpeg") != -1) {
                settingsMenu.addChoice(new StringBuffer().append("   ").append(MXit.getString(376)).toString()).owner = "jpg";
            }
            FormItem item = settingsMenu.findItemByValue(MXit.snapshotFormat, 0);
            // When the saved format matches no choice, the last choice added is checked.
            if (item == null) item = settingsMenu.itemAt(settingsMenu.itemCount() - 1); // set to last item as default
            item.setChecked(true);
            // image size
            settingsMenu.addLabel(377);
            // extract sizes from capability 
            String[] encodings = MXit.split(currentImageParameters, ' ');
            int added = 0;
            final String measure = MXit.getString(319);
            // Encodings are walked from last to first. Entries without both a width and a height,
            // entries larger than 640 on either side and entries that fail to parse are skipped.
            for (int j = encodings.length - 1; j >= 0; j--) {
                try {
                    String wstr = MXit.getParameter("width", encodings[j], '&');
                    String hstr = MXit.getParameter("height", encodings[j], '&');
                    if (!"".equals(wstr) && !"".equals(hstr)) {
                        int w = MXit.parseInt(wstr, 0);
                        int h = MXit.parseInt(hstr, 0);
                        if (w <= 640 && h <= 640) {
                            added++;
                            settingsMenu.addChoice(new StringBuffer().append("   ").append(wstr).append(" x ").append(hstr).append(" ").append(measure).toString()).owner = encodings[j];
                        }
                    }
                } catch (Exception e) {
                }
            }   
            if (added == 0) {
                // Fallback sizes halve from 640 three times. A landscape preview gives 640x480,
                // 320x240 and 160x120, a portrait one 480x640, 240x320 and 120x160, where legacy
                // devices stop before the last, and a square one 480x480, 240x240 and 120x120.
                int dimension = 640;
                for (int i = 0; i < 3; i++) {
                    int w = width > height ? dimension : ((dimension / 4) * 3);
                    int h = height > width ? dimension : ((dimension / 4) * 3);
                    // skip 120x160 on legacy devices
                    if (MXit.legacyDevice && w == 120 && h == 160) break;
                    settingsMenu.addChoice(new StringBuffer().append("   ").append(w).append(" x ").append(h).append(" ").append(measure).toString()).owner = new StringBuffer().append("encoding=jpeg&width=").append(w).append("&height=").append(h).toString();
                    dimension /= 2;
                }
            }
            // The saved size preference is matched against the owner strings just set; when
            // nothing matches, the last size added is checked.
            item = settingsMenu.findItemByValue(MXit.snapshotSize, 0);
            if (item == null) item = settingsMenu.itemAt(settingsMenu.itemCount() - 1); // set to last item as default
            item.setChecked(true);
            settingsMenu.layout();
        }
    }

    /**
     * Dispatches on the command code. The codes checked here are 36 and 2 (send), 37 (open
     * settings), 35 (capture), 98 (save, then send), 179 (chunked upload), 3 (return), 5 (close),
     * 12 (store settings), 49 (back from settings) and 55 (back). Any other code is ignored.
     */
    public final void handleEvent(AppCommand command) {
        switch (command.code) {
            case 36:
                if (snapshot != null) {
                    String newName = command.handler.getFieldValue(413);
                    if (newName != null) snapshot.fileName = newName;
                    try {
                        // A key of -1 means the snapshot has not been uploaded yet. Any other key
                        // leads to a system message in the chat and a file remove request instead.
                        if (snapshot.key == -1L) {
                            try {
                                FormItem checkbox = ((MenuScreen) command.handler).findItemById(328);
                                if (checkbox != null) snapshot.dirty = checkbox.isChecked();
                                if (ChatSession.sendUploadRequest(snapshot)) {
                                    MXit.uploadCount++;
                                    MXit.saveSettings();
                                    MainCanvas.instance.setScreen(parentScreen);
                                }
                            } finally {
                                // State is cleared whether or not the upload request succeeds or
                                // throws.
                                if (instance != null) clearState();
                            }
                        } else {
                            TextLayout session = MainCanvas.session.getSession();
                            session.addSystemMessage(new StringBuffer().append(snapshot.fileName).append(MXit.getString(333)).append(snapshot.parent).toString(), -1);
                            ChatSession.sendFileRemoveRequest(snapshot, MainCanvas.session);
                            snapshot = null;
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            case 37:
                settingsMenu.setParent(command.handler);
                settingsMenu.removeCommand(AppCommand.exit);
                MainCanvas.instance.setScreen(settingsMenu);
                break;
            case 35:
                int code = 0;
                try {
                    String parameters = null;
                    // Capture parameters are taken from the checked size choice; if no size is
                    // checked they stay null, which means the device default.
                    FormItem item = settingsMenu.findCheckedChoice(377);
                    if (item != null) parameters = (String) item.owner;
                    item = settingsMenu.findCheckedChoice(374);
                    // png selected: request png encoding
                    if (item != null && item.owner != null && item.owner.equals("png")) {
                        if (parameters == null) {
                            parameters = "encoding=png";
                        } else {
                            // Example: "encoding=jpeg&width=320&height=240" becomes
                            // "encoding=png&width=320&height=240".
                            parameters = MXit.replace(parameters.toLowerCase(), "jpeg", "png");
                        }
                    }
                    byte[] imageData = null;
                    try {
                        imageData = videoControl.getSnapshot(parameters);
                    } catch (SecurityException ex) {
                        // permission denied
                        code = 1109;
                    } catch (Exception e) {
                        // retry with default parameters
                        imageData = videoControl.getSnapshot(null);
                    }
                    if (imageData != null) {
                        snapshot = new MediaResource(imageData);
                        snapshot.parent = MainCanvas.session;
                        // store the requested image size
                        snapshot.scale = MXit.parseInt(MXit.getParameter("width", parameters, '&'), 0); 
                        snapshot.offset = MXit.parseInt(MXit.getParameter("height", parameters, '&'), 0); 
                        snapshot.fileName = new StringBuffer().append(MXit.getString(355)).append(MXit.timestamp()).append(MediaResource.getExtensionByMime(snapshot.mimeType)).toString();
                        snapshot.style = 1025;
                        MediaResource selectedImage = snapshot;
                        MenuScreen mPhotoUpload = new MenuScreen(null, 353, 3);
                        mPhotoUpload.setCommandListener(CameraCanvas.this);
                        boolean isDirectedMessage = parentScreen.type == 102;
                        mPhotoUpload.addCommand(AppCommand.cancel);
                        mPhotoUpload.addCommand(new AppCommand(24, (short) 98)); // Save (case 98)
                        if (MXit.markEnabled && isDirectedMessage) mPhotoUpload.addCommand(AppCommand.mark);
                        mPhotoUpload.addTextItem(413, MXit.truncate(selectedImage.fileName, 32), 32, MXit.textConstraints());
                        int width = selectedImage.scale;
                        int height = selectedImage.offset;
                        int maxMemAmount = getWidth() * getHeight();
                        int fudgeFactor = 2; // double it twice for some safety
                        // The preview is skipped when the image has more than four times the
                        // canvas's pixels; on a 240 by 320 canvas the limit is 307200, so 640 by
                        // 480 is just allowed.
                        if (width * height > maxMemAmount << fudgeFactor) {
                            mPhotoUpload.addLabel(1117);
                        } else {
                            Image thumbnail = MXit.createImage(selectedImage.data);
                            if (width > MainCanvas.width) {
                                // scale down to fit the screen
                                int w = ((MainCanvas.width / 4) * 3);
                                int h = (w * thumbnail.getHeight()) / thumbnail.getWidth();
                                thumbnail = AnimatedSprite.resampleImage(thumbnail, w, h);
                            }
                            mPhotoUpload.addImage(thumbnail);
                            Contact shareContact = Contact.findFirstByType(8192);
                            if (shareContact != null) {
                                // The checkbox is added only when a contact of type 8192 exists
                                // and the snapshot's parent is not that contact, and is not the
                                // self entry carrying that contact's name.
                                if (!selectedImage.parent.isSelfEntry() || !shareContact.name.equals(selectedImage.parent.nick))
                                    if (selectedImage.parent != shareContact) {
                                        mPhotoUpload.addCheckbox(328).setChecked(false);
                                    }
                            }
                        }
                        mPhotoUpload.addLabel(356).setFlag(true, 16);
                        mPhotoUpload.addText(new StringBuffer().append(width).append(" x").append(height).append(" - ").append(selectedImage.getSize()).append(MXit.getString(357)).toString());
                        // Send is offered only outside directed messages (parent type 102).
                        if (!isDirectedMessage) mPhotoUpload.addCommand(sendCommand);
                        MainCanvas.instance.setScreen(mPhotoUpload);
                    }
                } catch (OutOfMemoryError e) {
                    snapshot = null;
                    code = 1112;
                } catch (Throwable e) {
                    snapshot = null;
                    code = 1110;
                }
                // The player is released after every capture attempt, whether it worked or not; a
                // later show() starts a new one.
                releasePlayer();
                // Without image data, this shows the error message when one was set, or else just
                // returns to the parent screen.
                if (snapshot == null || snapshot.data == null) {
                    if (code != 0) MainCanvas.showMessage(MXit.getString(code), parentScreen, false, null); else MainCanvas.instance.setScreen(parentScreen);
                    clearState();
                }
                break;
            // The edited file name and the snapshot go out with the save dispatch, then the upload
            // path below runs as well.
            case 98:
                String text = command.handler.getFieldValue(413);
                if (text != null) snapshot.fileName = text;
                command.data = snapshot;
                MenuScreen.dispatch(98, command);
                // falls through to the upload
            case 2:
                try {
                    if (snapshot.key == -1L) {
                        try {
                            if (ChatSession.sendUploadRequest(snapshot)) {
                                MainCanvas.instance.setScreen(parentScreen);
                            }
                        } finally { if (instance != null) clearState(); }
                    } else {
                        TextLayout session = MainCanvas.session.getSession();
                        session.addSystemMessage(new StringBuffer().append(snapshot.fileName).append(MXit.getString(333)).append(snapshot.parent).toString(), -1);
                        ChatSession.sendFileRemoveRequest(snapshot, MainCanvas.session);
                        snapshot = null;
                    }
                } catch (Exception e) {
                }
                break;
            case 179:
                MainCanvas.instance.setScreen(parentScreen);
                // The chunked upload starts from offset 0.
                ChatSession.sendChunkedUpload(snapshot, 0L);
                break;
            case 3:
                MainCanvas.instance.setScreen(parentScreen);
                break;
            case 5:
                releasePlayer();
                MainCanvas.instance.setScreen(parentScreen);
                clearState();
                break;
            case 12:
                // get snapshot encoding prefs
                FormItem item = settingsMenu.findCheckedChoice(374);
                // A checked choice with no owner is stored as an empty string. Settings are saved
                // after navigation is reset.
                if (item != null) MXit.snapshotFormat = item.owner != null ? (String) item.owner : "";
                // get snapshot size prefs
                item = settingsMenu.findCheckedChoice(377);
                if (item != null) MXit.snapshotSize = item.owner != null ? (String) item.owner : "";
                MainCanvas.resetNavigation();
                MXit.saveSettings();
                break;
            case 49:
                // Brings the capture menu back and shows the camera canvas again over it.
                MainCanvas.instance.setScreen(captureMenu);
                MainCanvas.showCanvas(CameraCanvas.this);
                break;
            case 55:
                releasePlayer();
                // The full-screen flag goes back to what it was before show() ran.
                MXit.fullScreen = wasFullScreen;
                MainCanvas.instance.setScreen(parentScreen);
                break;
            default:
                break;
        }
    }
    
    /**
     * Key 4 or game left runs the back command at once, and key 5 or fire posts the capture
     * command to the queue. Other mapped keys go to the main canvas; all exceptions are swallowed.
     */
    public final void keyPressed(int keyCode) {
        try {
            // key 4 or game-left: back
            if (keyCode == KEY_NUM4 || getGameAction(keyCode) == LEFT) handleEvent(backCommand);
            // key 5 or game-fire: take the snapshot
            else if (keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE) AppCommand.post(captureCommand, this);
            // trap control interaction
            else if (keyCode == KEY_NUM5 || MainCanvas.mapKey(keyCode) != 0 || getGameAction(keyCode) == FIRE) {
                MainCanvas.instance.keyPressed(keyCode);
            }
        } catch (Exception e) {
        }
    }
}
