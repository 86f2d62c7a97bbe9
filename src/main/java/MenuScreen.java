import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas-drawn list or form of FormItems: a title bar, the items below it, a focus bar and
 * vertical scrolling. Boxes come from the theme (ThemeData type = kind; key 0 title, 2 content,
 * 3 focus, 4 item); with empty theme tables it paints black text on white with a plain focus bar.
 */
public class MenuScreen extends BaseScreen {

	public static Font font, fontNormal, fontSmall, defaultFont, labelFont, headerFont, headerAltFont, highlightFont, accentFont;
	public static boolean fontsLoaded;
	public static int fontHeight, maxFontHeight, iconHeight, indent, shadowWidth;

	/** Screens on display; ThemeData walks it under its lock. */
	public static final Vector openScreens = new Vector();
	/** The menu painted last. */
	public static MenuScreen activeMenu;

	/** Bumped when fonts or the theme change, so every screen lays itself out again. */
	private static int themeVersion = 1;

	private static final int BACKGROUND = 0xFFFFFF;
	private static final int FOCUS_FILL = 0xB8D0F0;
	private static final int LINE = 0x808080;

	public Vector items = new Vector();
	public int left, top, width, height;
	public int kind;
	public int scrollY;
	public int selectedIndex = -1;
	public String title;

	private int layoutVersion;
	private int contentTop, contentHeight, totalHeight;
	private int lastPointerY;
	private LayoutBox titleBox, contentBox;
	/** Item and focus boxes, one per item height (theme boxes are built for one size). */
	private Hashtable itemBoxes = new Hashtable(), focusBoxes = new Hashtable();

	static {
		initFontSizes();
	}

	public MenuScreen(BaseScreen parent, int titleId, int slot) {
		this(parent, MXit.getString(titleId), 0, slot);
	}

	public MenuScreen(BaseScreen parent, int titleId, int kind, int slot) {
		this(parent, MXit.getString(titleId), kind, slot);
	}

	public MenuScreen(BaseScreen parent, String title, int kind, int slot) {
		super(slot);
		this.title = title;
		this.kind = kind;
		this.width = MainCanvas.width;
		this.height = MainCanvas.height;
		setParent(parent);
	}

	// ---------------------------------------------------------------- fonts and metrics

	/** Size of the plain text font (the text size setting). */
	public static int textSize = Font.SIZE_MEDIUM;

	/** System fonts for every text role, and the metrics derived from them. */
	public static void initFontSizes() {
		defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, textSize);
		font = fontNormal = defaultFont;
		fontSmall = labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		headerFont = highlightFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		headerAltFont = accentFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fontHeight = lineHeight(defaultFont);
		maxFontHeight = Math.max(fontHeight + 4, MainCanvas.height / 12);
		if (iconHeight == 0) {
			iconHeight = fontHeight;
		}
		indent = fontHeight;
		shadowWidth = 2;
		fontsLoaded = true;
		themeVersion++;
	}

	/** Blank rows above the glyphs; system fonts report none. */
	public static int ascent(Font f) {
		return 0;
	}

	/** Distance from the text top to the baseline. */
	public static int baseline(Font f) {
		return f.getBaselinePosition();
	}

	/** Full line height of the font. */
	public static int lineHeight(Font f) {
		return f.getHeight();
	}

	/** Height of the glyphs above the baseline. */
	public static int textHeight(Font f) {
		return f.getBaselinePosition() - (f.getHeight() - f.getBaselinePosition());
	}

	// ---------------------------------------------------------------- drawing helpers

	/** Fills a rectangle with a translucent ARGB colour. */
	public static void fillStripe(Graphics g, int argb, int x, int y, int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		for (int j = 0; j < h; j++) {
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}

	/** Frame of w x h (inclusive end points): c1 on the top and left edges, c2 on the bottom and right. */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int c1, int c2) {
		g.setColor(c1);
		g.drawLine(x, y, x + w, y);
		g.drawLine(x, y, x, y + h);
		g.setColor(c2);
		g.drawLine(x, y + h, x + w, y + h);
		g.drawLine(x + w, y, x + w, y + h);
	}

	public static Image createImage(int[] argb, int w, int h, boolean alpha) {
		return Image.createRGBImage(argb, w, h, alpha);
	}

	/** X offset of size in region for the alignment flags: 8 right, 1 centre, else left. */
	public static int alignOffsetX(int flags, int region, int size) {
		if ((flags & Graphics.RIGHT) != 0) {
			return region - size;
		}
		return (flags & Graphics.HCENTER) != 0 ? region - size >> 1 : 0;
	}

	/** Y offset of size in region for the alignment flags: 32 bottom, 2 centre, else top. */
	public static int alignOffsetY(int flags, int region, int size) {
		if ((flags & Graphics.BOTTOM) != 0) {
			return region - size;
		}
		return (flags & Graphics.VCENTER) != 0 ? region - size >> 1 : 0;
	}

	// ---------------------------------------------------------------- theme hooks

	/** The theme tables were just cleared; the parser reads the fonts through LayoutBox.applyFont. */
	public static void beforeThemeLoad(boolean initial) {
		if (!fontsLoaded) {
			initFontSizes();
		}
		themeVersion++;
	}

	/** The new theme is in the tables: every screen lays itself out again. */
	public static void afterThemeLoad(boolean initial) {
		themeVersion++;
		synchronized (openScreens) {
			for (int i = openScreens.size(); i-- > 0;) {
				((MenuScreen) openScreens.elementAt(i)).onUpdate();
			}
		}
		MainCanvas.requestRepaint();
	}

	/** Theme item, or null while the tables hold neither it nor the type 0 fallback. */
	private static LayoutBox themeItem(int type, int key) {
		if (ThemeData.findItem("0", key) == null && ThemeData.findItem(Integer.toString(type == 9 ? 3 : type), key) == null) {
			return null;
		}
		return ThemeData.getItemFor(type, key);
	}

	/** Own copy of a theme box, or a plain one that only carries the font and black text. */
	private LayoutBox newBox(int key, Font plainFont) {
		LayoutBox theme = themeItem(this.kind, key);
		LayoutBox box;
		if (theme != null) {
			box = theme.copy();
			if (box.font == null) {
				box.font = plainFont;
			}
		} else {
			box = new LayoutBox();
			box.kind = key;
			box.font = plainFont;
		}
		return box;
	}

	private boolean isThemed(int key) {
		return themeItem(this.kind, key) != null;
	}

	/** Theme colour idx: the box's own table first, then the theme values (0, black, when absent). */
	public int getColor(int idx, LayoutBox box) {
		Object value;
		if (box != null && box.cache != null && (value = box.cache.get(new Integer(idx))) != null) {
			return ((Integer) value).intValue();
		}
		return ThemeData.getValue(idx);
	}

	// ---------------------------------------------------------------- layout

	public void setBounds(int x, int y, int w, int h) {
		this.left = x;
		this.top = y;
		this.width = w;
		this.height = h;
		this.layoutVersion = 0;
	}

	public LayoutBox getTitleLayout() {
		if (this.titleBox == null || this.layoutVersion != themeVersion) {
			LayoutBox box = newBox(0, headerFont);
			box.setOriginX(this.left);
			box.setOriginY(this.top);
			box.width = this.width;
			box.height = (this.title == null || this.title.length() == 0) ? 0 : lineHeight(box.font) + 4 + box.offsetY - box.extraHeight;
			box.build(this.kind, true);
			this.titleBox = box;
		}
		return this.titleBox;
	}

	/** Content box under the title; laid out on demand. */
	public LayoutBox getLayoutItem() {
		ensureLayout();
		return this.contentBox;
	}

	private void ensureLayout() {
		if (!fontsLoaded) {
			initFontSizes();
		}
		if (this.layoutVersion != themeVersion || this.contentBox == null) {
			layoutItems(this.visible, getTitleLayout());
		}
	}

	/** Places the content box below titleBox and every item in it; keeps the focus in view. */
	public void layoutItems(boolean shown, LayoutBox titleBox) {
		this.titleBox = titleBox;
		this.layoutVersion = themeVersion;
		this.itemBoxes.clear();
		this.focusBoxes.clear();
		this.contentTop = titleBox.originY + titleBox.height;
		this.contentHeight = this.top + this.height - this.contentTop;
		LayoutBox box = newBox(2, defaultFont);
		box.setOriginX(this.left);
		box.setOriginY(this.contentTop);
		box.width = this.width;
		box.height = Math.max(this.contentHeight, 1);
		box.build(this.kind, true);
		if (box.layers == null) {
			// no art: a solid box (a popup's content) paints no layers
			box.layers = new SnapshotHolder[0];
		}
		this.contentBox = box;

		int x = this.left + 2;
		int w = this.width - 7;
		int y = this.contentTop + 1;
		Font f = itemFont();
		for (int i = 0; i < this.items.size(); i++) {
			FormItem item = (FormItem) this.items.elementAt(i);
			int ix = x;
			int iw = w;
			if (item.parent instanceof FormItem) {
				ix += indent;
				iw -= indent;
			}
			item.left = ix;
			item.top = y;
			item.width = iw;
			item.height = measure(item, f, iw);
			y += item.height + 1;
		}
		this.totalHeight = y - this.contentTop;
		if (this.selectedIndex < 0 || this.selectedIndex >= this.items.size() || !((FormItem) this.items.elementAt(this.selectedIndex)).isFocusable()) {
			this.selectedIndex = nextFocusable(-1, 1);
		}
		clampScroll();
		if (this.selectedIndex >= 0) {
			scrollIntoView((FormItem) this.items.elementAt(this.selectedIndex));
		}
	}

	private Font itemFont() {
		LayoutBox theme = themeItem(this.kind, 4);
		return theme != null && theme.font != null ? theme.font : defaultFont;
	}

	private int measure(FormItem item, Font f, int w) {
		int type = item.getType();
		if (type == 9) {
			return item.data instanceof Image ? ((Image) item.data).getHeight() + 2 : 0;
		}
		int row = Math.max(lineHeight(f), Math.max(iconOf(item.getIcon()), iconOf(item.checkIcon))) + 4;
		if (avatarOf(item) != null) {
			row = Math.max(row, avatarOf(item).getHeight() + 4);
		}
		if (type == 5 || type == 7 || type == 8) {
			int lines = wrap(item.getText(), fontOf(item, f), w - textX(item, 0)).size();
			return Math.max(1, lines) * lineHeight(fontOf(item, f)) + 2;
		}
		return row;
	}

	/** The avatar of the contact an item stands for (contact list and pick-list rows), drawn after its icon. */
	private static Image avatarOf(FormItem item) {
		return item.owner instanceof Contact ? ((Contact) item.owner).avatars[0] : null;
	}

	private static int iconOf(int index) {
		return index < 0 ? 0 : AnimatedSprite.findByIndex(index).height;
	}

	private static Font fontOf(FormItem item, Font f) {
		return item.isRequired() ? highlightFont : f;
	}

	/** Text offset from the item's left edge, after its icon and check mark. */
	private static int textX(FormItem item, int boxHeight) {
		int x = 2;
		if (item.getIcon() >= 0) {
			x += AnimatedSprite.findByIndex(item.getIcon()).width + 2;
		}
		if (avatarOf(item) != null) {
			x += avatarOf(item).getWidth() + 2;
		}
		if (item.checkIcon >= 0) {
			int w = AnimatedSprite.findByIndex(item.checkIcon).width;
			x += (w > 0 ? w : fontHeight * 2 / 3) + 4;
		}
		return x;
	}

	/** Splits text into lines no wider than w, at spaces where possible and at every '\n'. */
	private static Vector wrap(String text, Font f, int w) {
		Vector lines = new Vector();
		if (text == null) {
			return lines;
		}
		int start = 0;
		int len = text.length();
		while (start < len) {
			int nl = text.indexOf('\n', start);
			int end = nl < 0 ? len : nl;
			int lineEnd = end;
			while (lineEnd > start + 1 && f.substringWidth(text, start, lineEnd - start) > w) {
				int space = text.lastIndexOf(' ', lineEnd - 1);
				lineEnd = space > start ? space : lineEnd - 1;
			}
			lines.addElement(text.substring(start, lineEnd));
			start = lineEnd;
			if (start == end && nl >= 0) {
				start++;
			}
			while (start < len && start < end && text.charAt(start) == ' ') {
				start++;
			}
		}
		return lines;
	}

	private void clampScroll() {
		int max = Math.max(0, this.totalHeight - this.contentHeight);
		// a focused inline editor of several rows pushes the items below it down (FormItem.paint)
		FormItem selected = getSelectedItem();
		if (selected != null && selected.data instanceof MultiTapEditor && ((MultiTapEditor) selected.data).getRowCount() > 1 && MultiTapEditor.layoutItem != null) {
			max += Math.max(0, MultiTapEditor.layoutItem.height - selected.height);
		}
		if (this.scrollY > max) {
			this.scrollY = max;
		}
		if (this.scrollY < 0) {
			this.scrollY = 0;
		}
	}

	private void scrollIntoView(FormItem item) {
		int y = item.top - this.contentTop;
		if (y < this.scrollY) {
			this.scrollY = y;
		} else if (y + item.height + 2 > this.scrollY + this.contentHeight) {
			this.scrollY = y + item.height + 2 - this.contentHeight;
		}
		clampScroll();
	}

	public void layout() {
		this.layoutVersion = 0;
		ensureLayout();
	}

	public void prepare() {
		layout();
	}

	public void refresh() {
		layout();
		MainCanvas.requestRepaint();
	}

	/** Focus back on the first item, scrolled to the top. */
	public void reset() {
		this.selectedIndex = -1;
		this.scrollY = 0;
		this.layoutVersion = 0;
	}

	public void onUpdate() {
		this.layoutVersion = 0;
	}

	public void onVisibilityChanged(boolean shown) {
		this.visible = shown;
		synchronized (openScreens) {
			openScreens.removeElement(this);
			if (shown) {
				openScreens.addElement(this);
			}
		}
		if (shown) {
			activeMenu = this;
			layoutItems(true, getTitleLayout());
		}
	}

	public boolean isLive() {
		return this.visible;
	}

	public void onPopupClosed(BaseScreen popup) {
	}

	/** Periodic tick: advances animated item icons. */
	public void onEnter() {
		boolean changed = false;
		for (int i = 0; i < this.items.size(); i++) {
			FormItem item = (FormItem) this.items.elementAt(i);
			if ((item.getIcon() >= 0 || item.checkIcon >= 0) && item.advanceIcons()) {
				changed = true;
			}
		}
		if (changed) {
			MainCanvas.requestRepaint();
		}
	}

	// ---------------------------------------------------------------- painting

	public void paint(Graphics g, int x, int y) {
		activeMenu = this;
		ensureLayout();
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		g.setColor(BACKGROUND);
		g.fillRect(this.left, this.top, this.width, this.height);
		this.contentBox.paint(g);

		LayoutBox tb = this.titleBox;
		if (tb.height > 0 && this.title != null && this.title.length() > 0) {
			tb.paint(g);
			String text = MXit.fitText(this.title, tb.font, tb.width - 4);
			tb.drawText(g, text, tb.originX + (tb.width - tb.font.stringWidth(text) >> 1), tb.contentY + tb.alignedTextY());
			if (!isThemed(0)) {
				g.setColor(LINE);
				g.drawLine(this.left, tb.originY + tb.height - 1, this.left + this.width - 1, tb.originY + tb.height - 1);
			}
		}

		g.clipRect(this.left, this.contentTop, this.width, this.contentHeight);
		int ty = g.getTranslateY();
		Font f = itemFont();
		for (int i = 0; i < this.items.size(); i++) {
			FormItem item = (FormItem) this.items.elementAt(i);
			int iy = item.top - this.scrollY;
			if (iy + item.height < this.contentTop || iy > this.contentTop + this.contentHeight) {
				continue;
			}
			paintItem(g, item, i == this.selectedIndex, iy, f);
		}
		// an inline editor of several rows pushes the items below it down (FormItem.paint translates)
		g.translate(0, ty - g.getTranslateY());
		g.setClip(cx, cy, cw, ch);

		if (this.totalHeight > this.contentHeight && this.contentHeight > 0) {
			int barH = Math.max(4, this.contentHeight * this.contentHeight / this.totalHeight);
			int barY = this.contentTop + (this.contentHeight - barH) * this.scrollY / (this.totalHeight - this.contentHeight);
			g.setColor(LINE);
			g.fillRect(this.left + this.width - 3, barY, 2, barH);
		}
	}

	private LayoutBox boxFor(FormItem item, boolean focused, int y) {
		Hashtable cache = focused ? this.focusBoxes : this.itemBoxes;
		Integer key = new Integer(item.width << 12 | item.height);
		LayoutBox box = (LayoutBox) cache.get(key);
		if (box == null) {
			box = newBox(focused ? 3 : 4, defaultFont);
			box.width = item.width;
			box.height = item.height;
			box.build(this.kind, true);
			cache.put(key, box);
		}
		box.setOriginX(item.left);
		box.setOriginY(y);
		return box;
	}

	private void paintItem(Graphics g, FormItem item, boolean focused, int y, Font f) {
		int type = item.getType();
		if (type == 9) {
			if (item.data instanceof Image) {
				Image img = (Image) item.data;
				g.drawImage(img, item.left + (item.width - img.getWidth() >> 1), y + 1, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		LayoutBox box = boxFor(item, focused, y);
		if (focused && !isThemed(3)) {
			g.setColor(FOCUS_FILL);
			g.fillRect(item.left, y, item.width, item.height);
		}
		if (focused || type != 10 || !(item.data instanceof MultiTapEditor)) {
			// an inline editor is opened by painting its field, so only the focused one is painted so
			item.paint(g, this, box);
		} else {
			g.setColor(LINE);
			g.drawRect(item.left - 1, y - 1, item.width + 1, item.height + 1);
		}

		int x = item.left + 2;
		int h = item.height;
		if (item.getIcon() >= 0) {
			AnimatedSprite icon = AnimatedSprite.findByIndex(item.getIcon());
			icon.drawAt(g, x, y + (h - icon.height >> 1), item.getIcon());
			x += icon.width + 2;
		}
		Image avatar = avatarOf(item);
		if (avatar != null) {
			g.drawImage(avatar, x, y + (h - avatar.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
			x += avatar.getWidth() + 2;
		}
		if (item.checkIcon >= 0) {
			AnimatedSprite check = AnimatedSprite.findByIndex(item.checkIcon);
			if (check.width > 0) {
				check.drawAt(g, x, y + (h - check.height >> 1), item.checkIcon);
				x += check.width + 4;
			} else {
				int size = fontHeight * 2 / 3;
				int sy = y + (h - size >> 1);
				g.setColor(0);
				if (type == 4) {
					g.drawArc(x, sy, size, size, 0, 360);
					if (item.isChecked()) {
						g.fillArc(x + 3, sy + 3, size - 5, size - 5, 0, 360);
					}
				} else {
					g.drawRect(x, sy, size, size);
					if (item.isChecked()) {
						g.drawLine(x + 2, sy + size / 2, x + size / 2, sy + size - 2);
						g.drawLine(x + size / 2, sy + size - 2, x + size - 2, sy + 2);
					}
				}
				x += size + 4;
			}
		}

		Font tf = fontOf(item, box.font != null ? box.font : f);
		g.setFont(tf);
		g.setColor(box.color);
		if (type == 5 || type == 7 || type == 8) {
			Vector lines = wrap(item.getText(), tf, item.left + item.width - x);
			int ly = y + 1;
			for (int i = 0; i < lines.size(); i++) {
				g.drawString((String) lines.elementAt(i), x, ly, Graphics.TOP | Graphics.LEFT);
				ly += lineHeight(tf);
			}
			return;
		}
		if (item.data == MainCanvas.getCurrentScreen()) {
			return; // the field's inline editor, on display, paints its text
		}
		// a password field shows its editor's masked text, not the password
		boolean masked = item.data instanceof MultiTapEditor && (((MultiTapEditor) item.data).getConstraints() & javax.microedition.lcdui.TextField.PASSWORD) != 0;
		String text = MXit.fitText(masked ? ((MultiTapEditor) item.data).getContent() : item.getText(), tf, item.left + item.width - x - 2);
		g.drawString(text, x, y + (h - lineHeight(tf) >> 1), Graphics.TOP | Graphics.LEFT);
		if (type == 1) {
			int size = lineHeight(tf) / 3;
			int ax = item.left + item.width - size - 3;
			int ay = y + (h >> 1);
			for (int i = 0; i <= size; i++) {
				g.drawLine(ax + i, ay - size + i, ax + i, ay + size - i);
			}
		}
	}

	// ---------------------------------------------------------------- keys and pointer

	/** Key entry point of BaseScreen: the screen's own handling. */
	public boolean isConsumed(int keyCode, int gameAction) {
		return handleKeyEvent(keyCode, gameAction);
	}

	/** UP/DOWN move the focus (or scroll text), FIRE activates the focused item. */
	public boolean handleKeyEvent(int keyCode, int gameAction) {
		ensureLayout();
		switch (gameAction) {
		case Canvas.UP:
			moveFocus(-1);
			return true;
		case Canvas.DOWN:
			moveFocus(1);
			return true;
		case Canvas.FIRE:
			activateSelected();
			return true;
		default:
			return false;
		}
	}

	public void handleKeyRepeat(int keyCode) {
		int gameAction = MainCanvas.instance.getGameAction(keyCode);
		if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
			handleKeyEvent(keyCode, gameAction);
		}
	}

	private int nextFocusable(int from, int dir) {
		for (int i = from + dir; i >= 0 && i < this.items.size(); i += dir) {
			if (((FormItem) this.items.elementAt(i)).isFocusable()) {
				return i;
			}
		}
		return -1;
	}

	/** Moves to the next focusable item; text that lies between is scrolled through a line at a time. */
	private void moveFocus(int dir) {
		int next = nextFocusable(this.selectedIndex, dir);
		int line = lineHeight(itemFont()) + 4;
		if (next >= 0) {
			FormItem target = (FormItem) this.items.elementAt(next);
			int ty = target.top - this.contentTop;
			boolean tooFar = dir > 0 ? ty + target.height > this.scrollY + this.contentHeight + line
				: ty < this.scrollY - line;
			if (!tooFar || target.height > this.contentHeight) {
				select(next);
				return;
			}
		}
		int old = this.scrollY;
		this.scrollY += dir * line;
		clampScroll();
		if (old != this.scrollY) {
			MainCanvas.requestRepaint();
		}
	}

	private void select(int index) {
		FormItem old = getSelectedItem();
		this.selectedIndex = index;
		FormItem item = getSelectedItem();
		if (item != null) {
			scrollIntoView(item);
		}
		if (old != item) {
			// Inline editors are told when the focus leaves or enters them, once they are laid out
			// in this form.
			if (old != null && old.data instanceof MultiTapEditor && ((MultiTapEditor) old.data).parent == this && !MultiTapEditor.isLayoutMissing()) {
				((MultiTapEditor) old.data).maskIfPassword();
			}
			if (item != null && item.data instanceof MultiTapEditor && ((MultiTapEditor) item.data).parent == this && !MultiTapEditor.isLayoutMissing()) {
				((MultiTapEditor) item.data).updateModeLabel();
			}
			if (this.type == 48) {
				FileBrowser.updateCommands(); // the file browser's commands follow its selection
			}
		}
		MainCanvas.requestRepaint();
	}

	public void activateSelected() {
		FormItem item = getSelectedItem();
		if (item != null) {
			item.activate();
			MainCanvas.requestRepaint();
		}
	}

	/** A soft command chosen on this screen, with the focused item. Exit returns to the parent. */
	protected void onEventArgs(AppCommand command, FormItem item) {
		if (command.code == 2 && this.parent != null && this.type != CANVAS) {
			MainCanvas.instance.show(this.parent);
			return;
		}
		if (item != null) {
			command.owner = item;
		}
		handleCommand(command);
	}

	public boolean onPointer(int type, int x, int y) {
		return type == 0 && handlePointer(x, y);
	}

	/** A tap focuses the item under it; a tap on the focused item activates it. */
	public boolean handlePointer(int x, int y) {
		ensureLayout();
		this.lastPointerY = y;
		if (y < this.contentTop || y >= this.contentTop + this.contentHeight) {
			return false;
		}
		int cy = y + this.scrollY;
		for (int i = 0; i < this.items.size(); i++) {
			FormItem item = (FormItem) this.items.elementAt(i);
			if (cy >= item.top && cy < item.top + item.height) {
				if (!item.isFocusable()) {
					return false;
				}
				if (i == this.selectedIndex) {
					activateSelected();
				} else {
					select(i);
				}
				return true;
			}
		}
		return false;
	}

	public boolean onDrag(int x, int y) {
		int old = this.scrollY;
		this.scrollY += this.lastPointerY - y;
		this.lastPointerY = y;
		clampScroll();
		if (old != this.scrollY) {
			MainCanvas.requestRepaint();
			return true;
		}
		return false;
	}

	// ---------------------------------------------------------------- items

	public void addItem(FormItem item) {
		if (item.parent == null) {
			item.parent = this;
		}
		this.items.addElement(item);
		this.layoutVersion = 0;
	}

	/** Button labelled with string labelId; returns its command. */
	public AppCommand addItem(int labelId, short code) {
		AppCommand command = new AppCommand(labelId, code);
		addItem(new FormItem(MXit.getString(labelId), command));
		return command;
	}

	private FormItem add(FormItem item, int id) {
		item.formId = id;
		addItem(item);
		return item;
	}

	public FormItem addLabel(String text) {
		return add(new FormItem(5, text), 0);
	}

	public FormItem addLabel(int id) {
		return add(new FormItem(5, MXit.getString(id)), id);
	}

	public FormItem addField(int id) {
		return add(new FormItem(7, MXit.getString(id)), id);
	}

	public FormItem addText(String text) {
		return add(new FormItem(7, text), 0);
	}

	public FormItem addButton(int id, short code) {
		return add(new FormItem(MXit.getString(id), new AppCommand(id, code)), id);
	}

	/** Label labelId followed by a text field (id labelId) holding text. */
	public FormItem addTextItem(int labelId, String text, int maxSize, int constraints) {
		String label = MXit.getString(labelId);
		addLabel(label);
		return add(new FormItem(label, text, maxSize, constraints), labelId);
	}

	public FormItem addCheckItem(int id) {
		return add(new FormItem(3, MXit.getString(id)), id);
	}

	public FormItem addCheckbox(int id) {
		return addCheckItem(id);
	}

	public FormItem addChoice(String text) {
		return add(new FormItem(4, text), 0);
	}

	public FormItem addImage(Image image) {
		return add(new FormItem(image), 0);
	}

	public FormItem addGauge(Gauge gauge, short code) {
		return add(new FormItem(gauge, code), 0);
	}

	public void clearItems() {
		super.clearItems();
		this.items.removeAllElements();
		this.selectedIndex = -1;
		this.scrollY = 0;
		this.layoutVersion = 0;
	}

	/** Checks the choice and unchecks the other choices of its group. */
	public void selectChoice(FormItem item) {
		int i = this.items.indexOf(item);
		if (i < 0) {
			return;
		}
		int from = i;
		while (from > 0 && ((FormItem) this.items.elementAt(from - 1)).isChoice()) {
			from--;
		}
		for (int j = from; j < this.items.size() && (j == i || ((FormItem) this.items.elementAt(j)).isChoice()); j++) {
			((FormItem) this.items.elementAt(j)).setChecked(false);
		}
		item.setChecked(true);
	}

	public String getTitle() {
		return this.title == null ? "" : this.title;
	}

	public void setTitle(String title) {
		this.title = title;
		this.titleBox = null;
		this.layoutVersion = 0;
	}

	// ---------------------------------------------------------------- finders

	public FormItem getSelectedItem() {
		return this.selectedIndex >= 0 && this.selectedIndex < this.items.size() ? (FormItem) this.items.elementAt(this.selectedIndex) : null;
	}

	public FormItem itemAt(int index) {
		return (FormItem) this.items.elementAt(index);
	}

	public int itemCount() {
		return this.items.size();
	}

	public FormItem findItemById(int id) {
		for (int i = 0; i < this.items.size(); i++) {
			FormItem item = (FormItem) this.items.elementAt(i);
			if (item.formId == id) {
				return item;
			}
		}
		return null;
	}

	/** Text of the item with that id (the typed value of a text item), or "". */
	public String getItemLabel(int id) {
		FormItem item = findItemById(id);
		return item == null ? "" : item.getText();
	}

	/** Index of the item showing that text, or -1. */
	public int findItemByLabel(String label) {
		for (int i = 0; i < this.items.size(); i++) {
			if (((FormItem) this.items.elementAt(i)).getText().equals(label)) {
				return i;
			}
		}
		return -1;
	}

	/** First item from index from on whose owner equals value. */
	public FormItem findItemByValue(String value, int from) {
		for (int i = from; i < this.items.size(); i++) {
			FormItem item = (FormItem) this.items.elementAt(i);
			if (item.owner != null && item.owner.equals(value)) {
				return item;
			}
		}
		return null;
	}

	/** The checked choice in the group under the label with that id, or null. */
	public FormItem findCheckedChoice(int labelId) {
		FormItem label = findItemById(labelId);
		if (label == null) {
			return null;
		}
		for (int i = this.items.indexOf(label) + 1; i < this.items.size(); i++) {
			FormItem item = (FormItem) this.items.elementAt(i);
			if (!item.isChoice()) {
				break;
			}
			if (item.isChecked()) {
				return item;
			}
		}
		return null;
	}

	/** Box of the focused item, or the content box when nothing is focused. */
	public LayoutBox getFocusedBox() {
		ensureLayout();
		FormItem item = getSelectedItem();
		return item == null ? this.contentBox : boxFor(item, true, item.top - this.scrollY);
	}

	public LayoutBox getFocusLayout() {
		return getFocusedBox();
	}

	/** Focuses item index (when focusable) and scrolls it into view. */
	public void ensureVisible(int index) {
		ensureLayout();
		if (index < 0 || index >= this.items.size()) {
			return;
		}
		FormItem item = (FormItem) this.items.elementAt(index);
		if (item.isFocusable()) {
			select(index);
		} else {
			scrollIntoView(item);
		}
	}

	public void scrollToIndex(int index) {
		ensureVisible(index);
	}

	public void showItem(FormItem item) {
		ensureVisible(this.items.indexOf(item));
	}

	// ---------------------------------------------------------------- screens by id

	/** Properties of a file: its name, type and size. */
	public static void showResource(BaseScreen parent, MediaResource resource) {
		MenuScreen info = new MenuScreen(parent, resource.fileName, 0, CANVAS);
		info.addText(resource.mimeType);
		info.addText(new StringBuffer().append(resource.getSize()).append(MXit.getString(357)).toString());
		MainCanvas.instance.show(info);
	}

	/**
	 * Actions by id: 97 and 98 save the recording or snapshot in cmd.data to a file, 154 shows the
	 * SMS cost warning before an invite is sent from the form cmd.handler.
	 */
	public static void dispatch(int id, AppCommand cmd) {
		switch (id) {
		case 97:
		case 98:
			FileBrowser.saveFile(cmd, true);
			break;
		case 154: {
			Form form = new Form(MXit.getString(1146));
			form.append(MXit.getString(1147));
			form.append(new ChoiceGroup(null, Choice.MULTIPLE, new String[] { MXit.getString(1148) }, null));
			BaseScreen warning = new BaseScreen(form, cmd.handler, new EventHandler() {
				public void handleEvent(AppCommand c) {
					if (c.code == AppCommand.yes.code) {
						InviteSender.applyWarningToggle((ChoiceGroup) c.handler.findItem(3));
						InviteSender.sendInvite(c.handler.parent, true);
					} else {
						MainCanvas.instance.show(c.handler.parent);
					}
				}
			}, 154, 5);
			warning.addCommand(AppCommand.yes);
			warning.addCommand(AppCommand.no);
			MainCanvas.instance.show(warning);
			break;
		}
		default:
			break;
		}
	}
}
