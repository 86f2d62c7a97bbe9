// Stand-in for the phone's camera, which MicroEmulator 2.0.4 does not have: the JSR-135
// VideoControl of device.CapturePlayer for "capture://video". The camera "sees" a generated
// picture (colour bars, a ball that moves with time and the current time stamp). getSnapshot
// encodes that picture as a real JPEG or PNG of the requested size. The viewfinder is drawn onto
// the Canvas given to initDisplayMode after each of its paints, through a wrapper around
// MicroEmulator's DisplayAccess, and is refreshed five times a second while the player runs.
package device;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

final class CameraControl implements VideoControl {
    /** Size of the camera's picture, also the default snapshot size. */
    static final int SOURCE_WIDTH = 640;
    static final int SOURCE_HEIGHT = 480;
    /** The snapshot encodings the camera offers, in the form of the "video.snapshot.encodings" property. */
    static final String ENCODINGS = "encoding=jpeg&width=640&height=480 encoding=jpeg&width=320&height=240 encoding=jpeg&width=160&height=120 encoding=png";
    private static final int MAX_SNAPSHOT_SIDE = 2048;
    private static final Color[] BARS = { Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.DARK_GRAY };

    private final CapturePlayer player;
    private Canvas canvas;
    private int x, y;
    private int width = SOURCE_WIDTH, height = SOURCE_HEIGHT;
    private boolean fullScreen;
    private volatile boolean visible;
    private volatile boolean disposed;
    private MIDletAccess access;
    private DisplayAccess display;
    private DisplayAccess hook;
    private Timer refresh;
    private long shownTime = System.currentTimeMillis(); // time of the picture the viewfinder shows

    CameraControl(CapturePlayer player) {
        this.player = player;
    }

    public synchronized Object initDisplayMode(int mode, Object arg) {
        if (canvas != null) throw new IllegalStateException("display mode already set");
        if (mode != USE_DIRECT_VIDEO) throw new IllegalArgumentException("only USE_DIRECT_VIDEO is supported");
        if (!(arg instanceof Canvas)) throw new IllegalArgumentException("USE_DIRECT_VIDEO needs a Canvas");
        canvas = (Canvas) arg;
        installViewfinder();
        return null;
    }

    private void checkMode() {
        if (canvas == null) throw new IllegalStateException("initDisplayMode has not been called");
    }

    public synchronized void setDisplayLocation(int x, int y) {
        checkMode();
        this.x = x;
        this.y = y;
        canvas.repaint();
    }

    public synchronized int getDisplayX() {
        return fullScreen ? 0 : x;
    }

    public synchronized int getDisplayY() {
        return fullScreen ? 0 : y;
    }

    public synchronized int getDisplayWidth() {
        return fullScreen ? canvas.getWidth() : width;
    }

    public synchronized int getDisplayHeight() {
        return fullScreen ? canvas.getHeight() : height;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (canvas != null) canvas.repaint();
    }

    /** Sets the viewfinder's size; it leaves full-screen mode. */
    public synchronized void setDisplaySize(int width, int height) throws MediaException {
        checkMode();
        if (width < 1 || height < 1) throw new IllegalArgumentException("bad display size " + width + "x" + height);
        this.width = width;
        this.height = height;
        fullScreen = false;
        canvas.repaint();
    }

    public synchronized void setDisplayFullScreen(boolean fullScreen) throws MediaException {
        checkMode();
        this.fullScreen = fullScreen;
        canvas.repaint();
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        if (disposed) throw new IllegalStateException("player is closed");
        String encoding = "jpeg";
        int w = SOURCE_WIDTH, h = SOURCE_HEIGHT;
        if (imageType != null) {
            String value = CapturePlayer.parameter(imageType, "encoding");
            if (value != null) encoding = value.toLowerCase();
            w = size(CapturePlayer.parameter(imageType, "width"), w);
            h = size(CapturePlayer.parameter(imageType, "height"), h);
        }
        String format;
        if (encoding.equals("jpeg") || encoding.equals("jpg") || encoding.equals("image/jpeg")) {
            format = "jpeg";
        } else if (encoding.equals("png") || encoding.equals("image/png")) {
            format = "png";
        } else {
            throw new MediaException("unsupported snapshot encoding: " + encoding);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(frame(w, h, System.currentTimeMillis()), format, out);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }

    private static int size(String value, int otherwise) throws MediaException {
        if (value == null) return otherwise;
        int n;
        try {
            n = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new MediaException("bad snapshot size: " + value);
        }
        if (n < 1 || n > MAX_SNAPSHOT_SIDE) throw new MediaException("unsupported snapshot size: " + value);
        return n;
    }

    /** The camera's picture at time, w x h pixels. */
    static BufferedImage frame(int w, int h, long time) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < BARS.length; i++) {
            g.setColor(BARS[i]);
            g.fillRect(i * w / BARS.length, 0, (i + 1) * w / BARS.length - i * w / BARS.length, h);
        }
        // a ball that crosses the picture every four seconds
        int d = Math.max(4, Math.min(w, h) / 4);
        g.setColor(Color.BLACK);
        g.fillOval((int) (time % 4000L * (w - d) / 4000L), (h - d) / 2, d, d);
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, Math.max(8, Math.min(h / 10, w / 16))));
        FontMetrics fm = g.getFontMetrics();
        g.fillRect(0, h - fm.getHeight() - 2, w, fm.getHeight() + 2);
        g.setColor(Color.WHITE);
        g.drawString(stamp, Math.max(1, (w - fm.stringWidth(stamp)) / 2), h - fm.getDescent() - 1);
        g.dispose();
        return image;
    }

    /** Wraps the MIDlet's DisplayAccess so that the viewfinder is drawn after each paint. */
    private void installViewfinder() {
        // the running MIDlet's access, as the emulator's painter finds it
        access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        display = access == null ? null : access.getDisplayAccess();
        if (display == null) return; // no display: nothing to draw on
        hook = (DisplayAccess) Proxy.newProxyInstance(DisplayAccess.class.getClassLoader(), new Class[] { DisplayAccess.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                Object result;
                try {
                    result = method.invoke(display, args);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                if (method.getName().equals("paint")) paintViewfinder((Graphics) args[0]);
                return result;
            }
        });
        access.setDisplayAccess(hook);
        refresh = new Timer(true);
        refresh.schedule(new TimerTask() {
            public void run() {
                if (visible && player.isStarted()) canvas.repaint();
            }
        }, 200L, 200L);
    }

    private void paintViewfinder(Graphics g) {
        if (!visible || disposed || display.getCurrent() != canvas) return;
        int vx, vy, w, h;
        synchronized (this) {
            vx = getDisplayX();
            vy = getDisplayY();
            w = getDisplayWidth();
            h = getDisplayHeight();
        }
        if (w < 1 || h < 1) return;
        // a stopped player keeps showing its last picture
        if (player.isStarted()) shownTime = System.currentTimeMillis();
        int[] rgb = frame(w, h, shownTime).getRGB(0, 0, w, h, null, 0, w);
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        g.drawRGB(rgb, 0, w, vx, vy, w, h, false);
    }

    /** Called when the player closes: removes the viewfinder. */
    synchronized void dispose() {
        disposed = true;
        visible = false;
        if (refresh != null) refresh.cancel();
        if (hook != null && access.getDisplayAccess() == hook) access.setDisplayAccess(display);
        if (canvas != null) canvas.repaint();
    }
}
