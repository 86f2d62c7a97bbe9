/*
 * A screen rectangle that holds its position, text font, colour and anchor, and turns a background
 * description into something it can draw. build must run before paint. With params set, it renders
 * frames, gradients, a fill and rounded corners into an ARGB buffer, or it marks the box solid
 * when plain opaque colours suffice. With layers set, it composites SnapshotHolder images.
 * Otherwise it borrows a theme item's image. paint then draws whichever result exists, clipped to
 * the box, and restores the caller's clip; the text helpers place strings using font and anchor.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LayoutBox {
    public int offsetY;
    public Font font;
    public int color;

    /**
     * True only after a build call made with render true; build skips its main work while this
     * holds.
     */
    public final boolean isBuilt() {
        return this.built;
    }

    /**
     * Clearing the flag makes the next build call recompute the background; the current image
     * stays until then.
     */
    public final void reset() {
        this.built = false;
    }

    /**
     * The result of build; null for a solid box, for a kind-2 box drawn at paint time, or when
     * nothing was rendered.
     */
    public Image image;
    /**
     * Set when the only layer is unselected and has an opaque quality colour; paint then fills
     * that colour and places the image by the layer's encoding bits.
     */
    public boolean hasSingleLayer;
    /**
     * Computed only when drawLayersOnPaint holds, from the buffer before corners are rounded or
     * from the composited kind-3 buffer.
     */
    public boolean hasAlpha;
    private boolean built;

    /**
     * Single-layer boxes report the layer's cached quality colour, solid boxes report their fill,
     * and all others report 0.
     */
    public final int getBackgroundColor() {
        if (this.hasSingleLayer) {
            return this.layers[0].quality;
        }
        if (this.solid) {
            return this.fillColor;
        }
        return 0;
    }

    /**
     * Top-left and bottom-right frame colours, used by paint only when the box is solid.
     */
    private int borderColor1;
    private int borderColor2;

    /**
     * Set by every build call to width + extraWidth - offsetX, e.g. 100 + 0 - 8 = 92.
     */
    public int contentWidth;

    public int padding;
    private boolean solid;
    public int extraWidth;
    public int contentY;

    public int extraHeight;

    public int offsetX;
    /**
     * Set during layer compositing once any selected layer has encoding bit 2; build does not
     * clear it again.
     */
    private boolean hasAnchoredLayer;

    private int fillColor;

    public Hashtable cache;

    /**
     * Background pieces. Selected layers are tiled first; unselected ones are placed once over a
     * fill. Encoding bits choose the edge and the stretch axis.
     */
    public SnapshotHolder[] layers;
    /**
     * Read by index in build: 0 and 5 are frame colours, 1 and 4 are gradients whose first two
     * entries go to fillGradient and whose third, when 1, sets its flag, 2 is a per-mille split, 3
     * is the fill colour, 6 is the corner radius in per mille of screen width, and 7 holds the
     * corner bits.
     */
    public Object[] params;

    // Blend weights in percent for rounded corners, one square mask per radius.
    private static final byte[][] CORNER_MASKS = {{67, 0, 0, 0}, {23, 78, 0, 78, 44, 0, 0, 0, 0},
            {0, 22, 76, 0, 22, 93, 39, 0, 76, 39, 0, 0, 0, 0, 0, 0},
            {0, 0, 33, 70, 94, 0, 58, 87, 37, 6, 33, 87, 7, 0, 0, 81, 34, 0, 0, 0, 94, 6, 0, 0, 0},
            {0, 0, 0, 11, 53, 83, 0, 0, 31, 91, 61, 15, 0, 33, 92, 25, 0, 0, 11, 91, 25, 0, 0, 0, 53, 61, 0, 0, 0, 0,
            83, 15, 0, 0, 0, 0}};

    /**
     * Keeps contentY equal to the origin plus offsetY.
     */
    public final void setOriginY(int newY) {
        this.originY = newY;
        this.contentY = newY + this.offsetY;
    }

    /**
     * Keeps contentX equal to the origin plus offsetX; origin 10 with offsetX 4 gives 14.
     */
    public final void setOriginX(int newX) {
        this.originX = newX;
        this.contentX = newX + this.offsetX;
    }

    public int originY;

    public int originX;

    /**
     * Value is in thousandths of the screen width: with a width of 240, 500 gives 120000 / 1000 =
     * 120 pixels.
     */
    public static final int widthToPixels(int value) {
        return MXit.divide(value * MainCanvas.width, 1000);
    }

    /**
     * Unit 2 means per mille of the screen; any other unit passes the value through as pixels.
     */
    public static final int widthByUnit(int value, int unit) {
        return unit == 2 ? LayoutBox.widthToPixels(value) : value;
    }

    /**
     * Same as widthToPixels but against screen height: with 320, 250 gives 80.
     */
    public static final int heightToPixels(int value) {
        return MXit.divide(value * MainCanvas.height, 1000);
    }

    public static final int heightByUnit(int value, int unit) {
        return unit == 2 ? LayoutBox.heightToPixels(value) : value;
    }

    // A point is taken as one pixel.
    public static final int pointsToPixels(int value) {
        return value;
    }

    /**
     * Selects the font in applyFont and several build paths: 2 draws layers at paint time, 0 and 1
     * may resize to the layers, and 3 composites into a pixel buffer.
     */
    public int kind;
    /**
     * 6 is Graphics.VCENTER | Graphics.LEFT, so text is vertically centred by default.
     */
    public int anchor = 6;

    /**
     * Anchor bit 16 puts the text top at the box top, and bit 32 aligns it to the bottom. Bit 2
     * centres it; otherwise its baseline sits on the box bottom.
     */
    public final int alignText(int areaHeight) {
        // The result is a y offset with the ascent subtracted. Example: area 30, line height 14,
        // ascent 11, centred gives ((30 - 14) >> 1) - 11 = -3.
        int ascent = MenuScreen.ascent(this.font);
        if ((this.anchor & Graphics.TOP) == Graphics.TOP) {
            return -ascent;
        }
        if ((this.anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            return areaHeight - MenuScreen.lineHeight(this.font) - ascent;
        }
        // The shift binds looser than the subtraction, so the gap (areaHeight - lineHeight) is
        // halved, not just the line height.
        return (this.anchor & Graphics.VCENTER) == Graphics.VCENTER ? (areaHeight - MenuScreen.lineHeight(this.font) >> 1) - ascent : areaHeight - MenuScreen.baseline(this.font) - ascent;
    }

    /**
     * scrollHeight is the height + extraHeight - offsetY set by build, so this is only meaningful
     * after build.
     */
    public final int alignedTextY() {
        return this.alignText(this.scrollHeight);
    }

    /**
     * The anchor field plays no part here; y is used as the top edge of the string.
     */
    public final void drawText(Graphics g, String text, int x, int y) {
        g.setFont(this.font);
        g.setColor(this.color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawLayer(Graphics g, int[] data, SnapshotHolder holder, int offsetX, int offsetY, int leftMargin, int topMargin, int middleWidth, int middleHeight) {
        Image img = holder.image;
        // pw and ph are the image size clipped to the box and serve as the tiling step below.
        int pw = Math.min(this.width, img.getWidth());
        int ph = Math.min(this.height, img.getHeight());
        int w = pw;
        int h = ph;
        int startX = 0;
        int startY = 0;
        // Bit 32 pins the layer to the bottom edge and bit 8 to the right edge.
        if ((holder.encoding & 32) == 32) {
            startY = this.height - ph;
        }
        if ((holder.encoding & 8) == 8) {
            startX = this.width - pw;
        }
        // Bits 2 and 1 stretch the layer across the middle band left between the edge pieces
        // measured in drawLayers.
        if ((holder.encoding & 2) == 2) {
            h = middleHeight;
            startY = topMargin;
        }
        if ((holder.encoding & 1) == 1) {
            w = middleWidth;
            startX = leftMargin;
        }
        // An unselected stretched layer is drawn once, centred in its band, rather than tiled.
        if (!holder.selected && (holder.encoding & 1 | holder.encoding & 2) != 0) {
            int imgX = startX;
            int imgY = startY;
            if ((holder.encoding & 1) == 1) {
                // Centring: a band 100 wide with an image 40 wide puts the image 30 pixels in.
                imgX += w - img.getWidth() >> 1;
            } else if ((holder.encoding & 8) == 8) {
                imgX = imgX + w - img.getWidth();
            }
            if ((holder.encoding & 2) == 2) {
                imgY += h - img.getHeight() >> 1;
            } else if ((holder.encoding & 32) == 32) {
                imgY = imgY + h - img.getHeight();
            }
            // Buffer drawing skips the background fill and only copies the image.
            if (g == null) {
                MXit.drawImageToBuffer(data, 0, this.width, img, imgX + offsetX, imgY + offsetY, startX, startY, w, h);
                return;
            }
            // A quality of 0 means not yet measured; the average ARGB of the first row is computed
            // and stored in the holder, so later calls reuse it. Two pixels 0xFF000000 and
            // 0xFF0000FE average to 0xFF00007F.
            if (holder.quality == 0) {
                // Average colour of the image's first row.
                int[] col = new int[img.getWidth()];
                img.getRGB(col, 0, img.getWidth(), 0, 0, img.getWidth(), 1);
                int aSum = 0;
                int rSum = 0;
                int gSum = 0;
                int bSum = 0;
                int len = img.getWidth();
                for (int j = 0; j < len; j++) {
                    aSum += (col[j] & 0xFF000000) >>> 24;
                    rSum += col[j] >>> 16 & 255;
                    gSum += col[j] >> 8 & 255;
                    bSum += col[j] & 255;
                }
                holder.quality = (aSum / img.getWidth() << 24) + (rSum / img.getWidth() << 16) + (gSum / img.getWidth() << 8) + bSum / img.getWidth();
            }
            // An opaque average is filled directly; a translucent one goes through fillStripe.
            if (LayoutBox.isOpaqueColor(holder.quality)) {
                g.setColor(holder.quality);
                g.fillRect(startX + offsetX, startY + offsetY, w, h);
            } else {
                MenuScreen.fillStripe(g, holder.quality, startX + offsetX, startY + offsetY, w, h);
            }
            g.drawImage(img, imgX + offsetX, imgY + offsetY, Graphics.TOP | Graphics.LEFT);
        } else {
            // Tiles start at the band origin in steps of the clipped image size; the last tile may
            // run past endX or endY.
            int endX = startX + w;
            int endY = startY + h;
            for (int x = startX; x < endX; x += pw) {
                for (int y = startY; y < endY; y += ph) {
                    if (g != null) {
                        g.drawImage(img, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
                    } else if (data != null) {
                        MXit.drawImageToBuffer(data, 0, this.width, img, x + offsetX, y + offsetY, startX, startY, w, h);
                    }
                }
            }
        }
    }

    private static boolean isOpaqueColor(int color) {
        // The int is widened to long with sign extension, so 0xFF123456 masks to 0xFF000000 and
        // matches; any alpha below 0xFF fails.
        return (color & 0xFF000000L) == 4278190080L;
    }

    public final void paint(Graphics g) {
        int ox = this.originX;
        int oy = this.originY;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // setClip replaces the caller's clip with the box bounds; the saved values are restored at
        // the end.
        g.setClip(this.originX, this.originY, this.width, this.height);
        if (this.solid) {
            // The frame is one pixel wide, so the fill is inset by one and shrunk by two on each
            // axis.
            MenuScreen.drawFrame(g, ox, oy, this.width - 1, this.height - 1, this.borderColor1, this.borderColor2);
            g.setColor(this.fillColor);
            g.fillRect(ox + 1, oy + 1, this.width - 2, this.height - 2);
        } else if (this.image != null) {
            if (this.hasSingleLayer) {
                g.setColor(this.layers[0].quality);
                g.fillRect(ox, oy, this.width, this.height);
                int enc = this.layers[0].encoding;
                // Bit 8 right-aligns and bit 1 centres the image horizontally; bits 32 and 2 do
                // the same vertically, after the box is filled with the layer's colour.
                if ((enc & 8) == 8) {
                    ox += this.width - this.image.getWidth();
                } else if ((enc & 1) == 1) {
                    ox += this.width - this.image.getWidth() >> 1;
                }
                if ((enc & 32) == 32) {
                    oy += this.height - this.image.getHeight();
                } else if ((enc & 2) == 2) {
                    oy += this.height - this.image.getHeight() >> 1;
                }
            }
            g.drawImage(this.image, ox, oy, Graphics.TOP | Graphics.LEFT);
        } else if (this.drawLayersOnPaint) {
            this.drawLayers(g, null, ox, oy);
        }
        g.setClip(cx, cy, cw, ch);
    }

    private void drawLayers(Graphics g, int[] buf, int ox, int oy) {
        int leftMargin = 0;
        int topMargin = 0;
        int middleWidth = this.width;
        int middleHeight = this.height;
        // Encoding 6 sets the left margin and falls through to shrink the middle width; 10 only
        // shrinks it. 17 and 33 do the same vertically. Width 100 with pieces 10 and 12 gives
        // leftMargin 10 and middleWidth 78.
        for (int i = 0; i < this.layers.length; i++) {
            int w = Math.min(this.width, this.layers[i].image.getWidth());
            int h = Math.min(this.height, this.layers[i].image.getHeight());
            switch (this.layers[i].encoding) {
                case 6:
                    leftMargin = w;
                case 10:
                    middleWidth -= w;
                    break;
                case 17:
                    topMargin = h;
                case 33:
                    middleHeight -= h;
            }
        }
        // Selected, tiled layers go first so the placed layers end up on top of them.
        for (int i = 0; i < this.layers.length; i++) {
            if (this.layers[i].selected) {
                this.drawLayer(g, buf, this.layers[i], ox, oy, leftMargin, topMargin, middleWidth, middleHeight);
            }
        }
        for (int i = 0; i < this.layers.length; i++) {
            if (!this.layers[i].selected) {
                this.drawLayer(g, buf, this.layers[i], ox, oy, leftMargin, topMargin, middleWidth, middleHeight);
            }
        }
    }

    public final void applyFont(int key) {
        switch (this.kind) {
            case 0:
            case 9: {
                // The large bold font is used only if its line height fits maxFontHeight;
                // otherwise the medium size replaces it.
                Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                this.font = MenuScreen.lineHeight(f) <= MenuScreen.maxFontHeight ? f : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                break;
            }
            case 1: {
                this.font = MXit.useAltFonts ? MenuScreen.headerAltFont : MenuScreen.headerFont;
                break;
            }
            case 5: {
                // For kind 5, key 8 picks the highlight font and any other key the default font.
                if (key == 8) {
                    this.font = MenuScreen.highlightFont;
                    break;
                }
                this.font = MenuScreen.defaultFont;
                break;
            }
            case 6:
            case 8:
            case 10:
            case 11: {
                this.font = MenuScreen.labelFont;
                break;
            }
            default: {
                this.font = MenuScreen.defaultFont;
                // For remaining kinds, keys 3 and 11 give the highlight font, key 1 the accent
                // font, and others the default font.
                if (key != 3 && key != 11) {
                    if (key != 1) break;
                    this.font = MenuScreen.accentFont;
                    break;
                }
                this.font = MenuScreen.highlightFont;
            }
        }
    }

    public int height;
    public int contentX;

    /**
     * Height of the bottom gradient band, or 0 when none is drawn.
     */
    public int remainingHeight;

    /**
     * Chosen at each unbuilt build: true for kind 2 with a valid type, making paint call
     * drawLayers.
     */
    private boolean drawLayersOnPaint;
    public int scrollHeight;
    public int width;

    public final void build(int type, boolean render) {
        if (!this.built) {
            // Everything inside this block runs only while the box is unbuilt; the two lines after
            // it run on every call.
            this.drawLayersOnPaint = BaseScreen.isValidType(type) && this.kind == 2;
            if (this.params != null) {
                int w = this.width;
                int h = this.height;
                boolean build = render;
                // Zero sizes become 1 so the buffer and the gradient sizes are never empty.
                if (w == 0) {
                    w = 1;
                }
                if (h == 0) {
                    h = 1;
                }
                Integer frameTopLeft = (Integer) this.params[0];
                int[] topGradient = (int[]) this.params[1];
                Integer fillRatio = (Integer) this.params[2];
                Integer fillColor = (Integer) this.params[3];
                int[] bottomGradient = (int[]) this.params[4];
                Integer frameBottomRight = this.params == null ? null : (Integer) this.params[5];
                int cornerRadius = 0;
                int cornerBits = 0;
                if (this.params[6] != null) {
                    cornerRadius = LayoutBox.widthToPixels((Integer) this.params[6]);
                }
                if (this.params[7] != null) {
                    cornerBits = (Integer) this.params[7];
                }
                int dx = 0;
                int dy = 0;
                int pw = w;
                int ph = h;
                int topLeft = 0;
                int bottomRight = 0;
                // A top-left frame shifts the paint area by one and shrinks it; a bottom-right
                // frame shrinks it again, e.g. width 50 with both frames gives dx 1 and pw 48.
                if (frameTopLeft != null) {
                    ++dx;
                    ++dy;
                    --pw;
                    --ph;
                    topLeft = frameTopLeft;
                }
                if (frameBottomRight != null) {
                    --pw;
                    --ph;
                    bottomRight = frameBottomRight;
                }
                int[] pixels = null;
                // With render false no pixels are drawn, but the band sizes such as
                // remainingHeight are still worked out.
                if (build) {
                    // When every colour is opaque and there is no rounding, gradient or divider, no
                    // pixel buffer is made. paint draws a frame and fill instead, and image stays
                    // null.
                    if (LayoutBox.isOpaqueColor(topLeft) && LayoutBox.isOpaqueColor(bottomRight) && fillColor != null && LayoutBox.isOpaqueColor(fillColor) && cornerRadius == 0 && topGradient == null && bottomGradient == null) {
                        this.solid = true;
                        this.borderColor1 = topLeft;
                        this.borderColor2 = bottomRight;
                        this.fillColor = fillColor;
                        build = false;
                    } else {
                        pixels = new int[w * h];
                        if (frameTopLeft != null || frameBottomRight != null) {
                            MXit.drawFrameToBuffer(pixels, 0, w, topLeft, bottomRight, 0, 0, w - 1, h - 1);
                        }
                    }
                }
                this.remainingHeight = 0;
                int y = dy;
                if (topGradient != null) {
                    // Without a bottom gradient the top gradient takes the whole height except one
                    // line kept for the fill divider. With one, the split is the per-mille ratio,
                    // default 500: ph 40 gives 20.
                    int topHeight = ph - (fillColor != null ? 1 : 0);
                    if (bottomGradient != null) {
                        int ratio = fillRatio != null ? fillRatio : 500;
                        topHeight = MXit.divide(ratio * ph, 1000);
                    }
                    if (build) {
                        MXit.fillGradient(pixels, w, topGradient[0], topGradient[1], dx, y, pw, topHeight, topGradient[2] == 1);
                    }
                    y += topHeight;
                }
                if (fillColor != null && y < h) {
                    int color = fillColor;
                    // With no gradient the fill covers the whole inner area; between gradients it
                    // is a one-pixel divider line.
                    if (topGradient == null && bottomGradient == null) {
                        if (build) {
                            MXit.fillRectToBuffer(pixels, 0, w, color, dx, y, pw, ph);
                        }
                    } else {
                        if (build) {
                            MXit.drawLineToBuffer(pixels, 0, w, color, dx, y, dx + pw - 1, y);
                        }
                        ++y;
                    }
                }
                if (bottomGradient != null && y < ph) {
                    // The bottom gradient takes what is left: ph 40, dy 1, top 20 and the divider
                    // put y at 22, leaving 40 - 21 = 19.
                    this.remainingHeight = ph - (y - dy);
                    if (build) {
                        MXit.fillGradient(pixels, w, bottomGradient[0], bottomGradient[1], dx, y, pw, this.remainingHeight, bottomGradient[2] == 1);
                    }
                }
                if (this.drawLayersOnPaint) {
                    this.hasAlpha = MXit.hasTransparency(pixels);
                }
                if (cornerRadius > 0 && h >= 2) {
                    if (pixels != null) {
                        // The radius is clamped to 1..3, so the mask used has (radius+1)^2 entries,
                        // matching the square that roundCorner walks.
                        int radius = Math.max(Math.min(cornerRadius, 3), 1);
                        byte[] mask = CORNER_MASKS[radius - 1];
                        if ((cornerBits & 1) != 0) {
                            LayoutBox.roundCorner(radius, 20, mask, pixels, 0, w, 0, 0, w, h);
                        }
                        if ((cornerBits & 2) != 0) {
                            LayoutBox.roundCorner(radius, 24, mask, pixels, 0, w, 0, 0, w, h);
                        }
                        if ((cornerBits & 4) != 0) {
                            LayoutBox.roundCorner(radius, 36, mask, pixels, 0, w, 0, 0, w, h);
                        }
                        if ((cornerBits & 8) != 0) {
                            LayoutBox.roundCorner(radius, 40, mask, pixels, 0, w, 0, 0, w, h);
                        }
                    }
                }
                // The buffer becomes an image with alpha kept so cleared corners stay transparent.
                this.image = build ? MenuScreen.createImage(pixels, w, h, true) : null;
            } else if (this.layers != null) {
                Image img;
                // With render false an existing composite is reused as is.
                if (!render && this.image != null) {
                    img = this.image;
                } else {
                    Image background = null;
                    int maxHeight = 0;
                    for (int i = 0; i < this.layers.length; ++i) {
                        SnapshotHolder layer = this.layers[i];
                        // Raw layer data is decoded on each compositing pass where it is still
                        // present.
                        if (layer.data != null) {
                            layer.image = MXit.createImage(layer.data);
                        }
                        maxHeight = Math.max(maxHeight, layer.image.getHeight());
                        if ((layer.encoding & 2) == 0 || !layer.selected) continue;
                        this.hasAnchoredLayer = true;
                    }
                    // Except for kind 2, the box grows to the tallest layer; kinds 0 and 1 also
                    // match it exactly when no layer is anchored.
                    if (this.kind != 2 && (maxHeight > this.height || !this.hasAnchoredLayer && maxHeight != this.height && (this.kind == 0 || this.kind == 1))) {
                        int delta = maxHeight - this.height;
                        this.height = maxHeight;
                        if (this.kind == 1) {
                            // Kind 1 moves up by the change to keep its bottom edge fixed: height
                            // 20 to 26 moves originY from 100 to 94.
                            this.setOriginY(this.originY - delta);
                        }
                        this.scrollHeight += delta;
                    }
                    // One unselected opaque layer needs no compositing: paint draws its image over
                    // its colour, and the raw data is dropped.
                    if (this.layers.length == 1 && !this.layers[0].selected && LayoutBox.isOpaqueColor(this.layers[0].quality)) {
                        this.hasSingleLayer = true;
                        background = this.layers[0].image;
                        this.layers[0].data = null;
                    } else if (render && (!BaseScreen.isValidType(type) || this.kind != 2)) {
                        Graphics g = null;
                        int[] dest = null;
                        if (this.kind == 3) {
                            // Kind 3 composites onto a black mutable image when only opaque images
                            // are allowed, and into an ARGB buffer otherwise.
                            if (MXit.opaqueImagesOnly) {
                                background = Image.createImage(this.width, this.height);
                                g = background.getGraphics();
                                g.setColor(0);
                                g.fillRect(0, 0, this.width, this.height);
                            } else {
                                dest = new int[this.width * this.height];
                            }
                        } else {
                            background = Image.createImage(this.width, this.height);
                            g = background.getGraphics();
                        }
                        this.drawLayers(g, dest, 0, 0);
                        if (background == null) {
                            background = Image.createRGBImage(dest, this.width, this.height, true);
                            if (this.drawLayersOnPaint) {
                                this.hasAlpha = MXit.hasTransparency(dest);
                            }
                        }
                        // Decoded layer images are released once they are baked into the
                        // composite.
                        for (int i = 0; i < this.layers.length; ++i) {
                            this.layers[i].image = null;
                        }
                    }
                    img = background;
                }
                this.image = img;
            } else {
                // Without params or layers, the theme item of the same kind lends its image, and
                // its layers too when it is single-layer.
                LayoutBox bg = ThemeData.getItemFor(0, this.kind);
                if (bg != null) {
                    this.image = bg.image;
                    if (bg.hasSingleLayer) {
                        this.hasSingleLayer = bg.hasSingleLayer;
                        this.layers = bg.layers;
                    }
                }
            }
        }
        this.contentWidth = this.width + this.extraWidth - this.offsetX;
        this.scrollHeight = this.height + this.extraHeight - this.offsetY;
        // A call with render false leaves the box unbuilt, so a later call still does the real work.
        this.built = render;
    }

    public final LayoutBox copy() {
        // The duplicate shares the params and layers arrays but starts unbuilt, with no image and
        // zero size and origin, so it must be sized and built before paint.
        LayoutBox dup = new LayoutBox();
        dup.kind = this.kind;
        dup.color = this.color;
        dup.anchor = this.anchor;
        dup.padding = this.padding;
        dup.params = this.params;
        dup.layers = this.layers;
        dup.offsetX = this.offsetX;
        dup.extraWidth = this.extraWidth;
        dup.offsetY = this.offsetY;
        dup.extraHeight = this.extraHeight;
        dup.extraHeight = this.extraHeight;
        dup.contentY = this.contentY;
        dup.contentX = this.contentX;
        dup.font = this.font;
        return dup;
    }

    // Clears one corner of an ARGB buffer and blends its rounded edge using the mask weights.
    private static void roundCorner(int radius, int corner, byte[] mask, int[] pixels, int offset, int stride, int x, int y, int width, int height) {
        // base is the top-left of the (radius + 1)-square in the chosen corner; bits 8 and 0x20
        // move it to the right and bottom edges.
        int base = offset + x + y * stride;
        int refOffset = 0;
        int size = radius + 1;
        if ((corner & 8) != 0) {
            base += width - size;
            refOffset = 0 + (size - 1);
        }
        if ((corner & 0x20) != 0) {
            base += stride * (height - size);
            refOffset += (size - 1) * stride;
        }
        // The reference is the box's own outermost corner pixel, read before the clearing pass
        // overwrites it.
        int ref = pixels[base + refOffset];
        // Clears a triangle of pixels next to the corner, mirrored per code; radius 2 clears three
        // pixels.
        for (int row = 0; row < radius; row++) {
            for (int col = 0; col < radius - row; col++) {
                if (corner == 20) {
                    pixels[base + row * stride + col] = 0;
                } else if (corner == 24) {
                    pixels[base + row * stride + radius - col] = 0;
                } else if (corner == 36) {
                    pixels[base + (radius - row) * stride + col] = 0;
                } else if (corner == 40) {
                    pixels[base + (radius - row) * stride + radius - col] = 0;
                }
            }
        }
        int refR = ref >> 16 & 0xff;
        int refG = ref >> 8 & 0xff;
        int refB = ref & 0xff;
        int pos = base;
        // The mask index is mirrored per corner so one table serves all four corners.
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                byte weight = 0;
                if (corner == 20) {
                    weight = mask[row * size + col];
                } else if (corner == 24) {
                    weight = mask[row * size + size - col - 1];
                } else if (corner == 36) {
                    weight = mask[(size - row - 1) * size + col];
                } else if (corner == 40) {
                    weight = mask[(size - row - 1) * size + size - col - 1];
                }
                if (weight != 0) {
                    int pixel;
                    // A pixel that is set and unlike the reference is blended toward it and made
                    // opaque: weight 50 with red 200 and reference red 100 gives 150.
                    if ((pixel = pixels[pos]) != 0 && pixel != ref) {
                        pixels[pos] = -16777216 + ((((100 - weight) * (pixel >> 16 & 0xff) + weight * refR) / 100 & 0xff) << 16)
                                + ((((100 - weight) * (pixel >> 8 & 0xff) + weight * refG) / 100 & 0xff) << 8)
                                + (((100 - weight) * (pixel & 0xff) + weight * refB) / 100 & 0xff);
                    } else {
                        // Cleared or reference-coloured pixels take the reference colour with
                        // alpha weight * 255 / 100, so 50 gives 127.
                        pixels[pos] = (weight * 255 / 100 << 24) + (ref & 0xffffff);
                    }
                }
                pos++;
            }
            // Skips the rest of the buffer row to reach the start of the square's next row.
            pos += stride - size;
        }
    }

}
