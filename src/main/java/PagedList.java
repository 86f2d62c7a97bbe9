/*
 * Shows child MenuScreens as a row of tabs above the current one, kept in parallel vectors with
 * their icons, and forwards keys, commands and events to the screen under the cursor. Items are
 * matched by title, so a screen whose title is present is not added again. cursorIdx, topIdx and
 * botIdx describe the cursor and visible window; paint sets botIdx, which hasMarked and the arrows
 * read afterwards. Titles in markedNames get their own cell style and make side arrows blink while
 * out of view.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PagedList extends MenuScreen implements EventHandler {
  public boolean readOnly = false;
  /**
   * Parallel vectors sharing indexes; an icon of -1 means the cell shows its title text.
   */
  Vector items; private Vector itemIcons;
  Vector markedNames;

  int cursorIdx;
  int topIdx;
  /**
   * Last visible index as of the latest paint; -1 before any paint or after the list empties,
   * which makes hasMarked report nothing.
   */
  private int botIdx = -1;

  private int cellHeight;
  private int headPad;

  public int contentX;
  public int cellWidth; private int controlWidth;

  private int leftArrowState = 24;
  private int rightArrowState = 24;
  private int tick;

  private static int arrowSize;
  private LayoutBox cachedLayout, cachedView;

  public PagedList(BaseScreen parent, int titleId, int slot) {
    super(parent, titleId, 6, slot);  this.items = new Vector();
    this.itemIcons = new Vector();
    this.markedNames = new Vector();
    this.cellWidth = ThemeData.getItemFor(1, 10).font.stringWidth("Www..");
    this.controlWidth = this.width * 95 / 100;
    // Centres the visible cells and needs controlWidth from the line above. With width 240 and
    // cellWidth 40: controlWidth 228, 228 / 41 gives 5 cells, and (240 - 205) >> 1 gives contentX
    // 17.
    this.contentX = this.width - (this.cellWidth + 1) * getVisibleCount() >> 1;
    this.visible = true;
  }

  public final LayoutBox getHeader() {
    return ThemeData.getItemFor(1, 9);
  }

  public final LayoutBox buildView(LayoutBox view) {
    // A new box of the chat (a theme or text size change) lays the strip out again, as showing it does.
    if (this.cachedView != view) {
      this.cachedView = view; onVisibilityChanged(true);
    }
    if (this.cachedLayout == null) {
      // The cached box covers the area under the strip row and its header, less the title height.
      this.cachedLayout = view.copy(); this.cachedLayout.reset();
      this.cachedLayout.originX = this.left;
      LayoutBox header = ThemeData.getItemFor(1, 9);
      this.cachedLayout.setOriginY(this.top + this.cellHeight + header.height);
      this.cachedLayout.width = this.width; this.cachedLayout.height = this.height - this.cellHeight - getTitleLayout().height - header.height;
      this.cachedLayout.build(this.kind, true);
    }

    getCurrent();

    return this.cachedLayout;
  }

  public final void onEnter() {
    boolean hasMarks = false;
// every 12th tick, blink the arrows that point at marked items scrolled out of view
if (this.tick++ % 12 == 0) {
  if (hasMarked(true)) {
    hasMarks = true;
    // From 24 the state runs 25, -1, 25, -1, so the arrow alternates between colour key 25 and
    // hidden; ensureVisible resets it to 24 once that side has no marked item.
    this.leftArrowState = this.leftArrowState != 24 && this.leftArrowState != -1 ? -1 : 25; }
  if (hasMarked(false)) {
    hasMarks = true;
    this.rightArrowState = this.rightArrowState != 24 && this.rightArrowState != -1 ? -1 : 25; }
  if (hasMarks)
    MainCanvas.dismissScreen();
}
    if (this.items.size() > 0)
      getCurrent().onEnter();
  }

  public final void onExit() {
    if (this.items.size() > 0)
      getCurrent().onExit();
  }

  public final void selectInParent() {
    MenuScreen current = getCurrent();
    if (this.parent instanceof MenuScreen)
      if (current instanceof TextLayout) {
        ((MenuScreen)this.parent).ensureVisible(((MenuScreen)this.parent).findItemByLabel(current.getTitle())); return;  }
  }

  private void movePrevious() {
    if (this.cursorIdx > 0) {
      ensureVisible(--this.cursorIdx); selectInParent(); refreshTop();
    }
  }

  public final void ensureVisible(int item) {
    this.cursorIdx = item;
    // The window shifts just enough to hold the cursor: with 5 visible, topIdx 0 and cursor 6, 6 -
    // 4 = 2 exceeds 0, so topIdx becomes 2 and cells 2 to 6 show.
    if (this.cursorIdx - (getVisibleCount() - 1) > this.topIdx) this.topIdx = this.cursorIdx - getVisibleCount() + 1;
    if (this.cursorIdx < this.topIdx) this.topIdx = this.cursorIdx;
    this.markedNames.removeElement(getCurrent().getTitle());
    if (!hasMarked(true)) this.leftArrowState = 24;
    if (!hasMarked(false)) this.rightArrowState = 24;
    MainCanvas.relayout();
  }

  public final boolean isConsumed(int key, int gameAction) {
    MenuScreen item;
    // The current screen sees the key first; either way the result is true, so no key passes
    // beyond the strip.
    if ((item = getCurrent()) != null && item.isConsumed(key, gameAction)) return true;
    if (gameAction == Canvas.LEFT) {
      this.cachedLayout = null; movePrevious();
    } else if (gameAction == Canvas.RIGHT) {
      this.cachedLayout = null;
      if (this.cursorIdx < this.items.size() - 1) {
        ensureVisible(++this.cursorIdx);
        selectInParent();
        refreshTop();
      }
    }
    return true;
  }

  public final void refreshTop() {
    MenuScreen top;
    if ((top = getCurrent()) instanceof TextLayout && MainCanvas.getCurrentScreen() == top)
      MainCanvas.instance.refresh(top);
    MainCanvas.requestRepaint();
  }

  public final void onVisibilityChanged(boolean isVisible) {
    this.cachedLayout = null;
    // Cell height is 10/7 of the font height but never less than sprite 29 plus 4: font 14 gives
    // 20, raised to 22 for an 18-pixel sprite, with headPad 2.
    this.cellHeight = MenuScreen.fontHeight * 10 / 7;  AnimatedSprite sprite;
    if ((sprite = AnimatedSprite.findByIndex(29)).height + 4 > this.cellHeight)
      this.cellHeight = sprite.height + 4;
    this.headPad = this.cellHeight / 10;
    LayoutBox box;
    (box = ThemeData.getItemFor(1, 7)).originX = this.left;
    box.setOriginY(this.top);  box.height = this.cellHeight;  box.width = this.width;
    box.build(this.kind, true);
    (box = getHeader()).originX = this.left;
    box.setOriginY(this.top + this.cellHeight); layoutItems(isVisible, box);
  }

  public final int getVisibleCount() {
    return this.controlWidth / (this.cellWidth + 1);
  }

  public final void paint(Graphics g, int x, int yOffset) {
    MenuScreen current = getCurrent();
    if (current == null) return;

    // The strip is drawn only while display flag bit 1 is set and the current screen is not of
    // kind 11.
    if ((MainCanvas.displayFlags & 1) == 1 && current.kind != 11) {
      LayoutBox box; (box = ThemeData.getItemFor(1, 7)).paint(g);
      int height = this.cellHeight - this.headPad;
      int posX = x + this.contentX;  int posY = yOffset + this.headPad;  this.botIdx = -1;
      int i;
      for (i = this.topIdx; i - this.topIdx < getVisibleCount() && i < this.items.size(); i++) {
        // The cursor cell is skipped here and drawn afterwards in the selection box, 4 wider, 2
        // taller and starting 2 to the left, so it sits over its neighbours.
        if (i == this.cursorIdx) {
          posX += this.cellWidth + 1; continue;
        }  int icon = ((Integer)this.itemIcons.elementAt(i)).intValue();  String label = ((MenuScreen)this.items.elementAt(i)).getTitle();
        if (this.markedNames.contains(label)) {
          (box = ThemeData.getItemFor(1, 11)).originX = posX;
        } else {
          (box = ThemeData.getItemFor(1, 8)).originX = posX;
        }box.setOriginY(posY);
        box.width = this.cellWidth;  box.height = height;
        box.build(this.kind, true);
        box.paint(g);
        if (icon == -1) {
          label = MXit.fitText(label, box.font, box.contentWidth);
          int labelWidth = box.font.stringWidth(label);
          box.drawText(g, label, box.originX + box.contentX + (box.contentWidth - labelWidth >> 1), box.contentY + box.alignedTextY());
        } else {
          AnimatedSprite sprite = AnimatedSprite.findByIndex(icon);
          sprite.drawAt(g, box.originX + (box.width - sprite.width >> 1) + 1, box.originY + (height - sprite.height >> 1), icon);
        }
        posX += this.cellWidth + 1;
      }
      // i ends one past the last drawn index, so adding it to -1 leaves botIdx on that index:
      // topIdx 2 with 5 visible of 10 items gives i 7 and botIdx 6.
      this.botIdx += i;
      int selX = x + this.contentX + (this.cursorIdx - this.topIdx) * (this.cellWidth + 1) - 2;
      (box = ThemeData.getItemFor(1, 10)).setOriginX(selX);
      box.setOriginY(yOffset);
      box.width = this.cellWidth + 4;
      box.height = this.cellHeight + 2;
      box.build(this.kind, true);
      box.paint(g);
      int selIcon = ((Integer)this.itemIcons.elementAt(this.cursorIdx)).intValue();
      if (selIcon == -1) selIcon = 29;
      if (selIcon != -1) {
        AnimatedSprite sprite = AnimatedSprite.findByIndex(selIcon);
        sprite.drawAt(g, selX + (box.width - sprite.width >> 1) + 1, yOffset + (this.cellHeight - sprite.height >> 1), selIcon);
      }
    }
    current.paint(g, x, yOffset);
    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    // Arrows appear only when not all items fit, the left one if items precede topIdx and the
    // right one if items follow botIdx, unless hidden by the blink.
    if (current.kind != 11 && getVisibleCount() < this.items.size()) {
      LayoutBox header = getHeader();
      int arrowY; arrowY = header.contentY - MenuScreen.ascent(header.font);
      if (this.topIdx > 0 && this.leftArrowState != -1)
        drawArrow(g, header.contentX + 5, arrowY, ThemeData.getValue(this.leftArrowState), 1);
      if (this.botIdx < this.items.size() - 1 && this.rightArrowState != -1)
        drawArrow(g, header.contentWidth - 5, arrowY, ThemeData.getValue(this.rightArrowState), -1);
    }
  }

  private boolean hasMarked(boolean before) {
    if (this.botIdx != -1)
      for (int i = before ? 0 : this.botIdx + 1; i < (before ? this.topIdx : this.items.size()); i++) {
        if (this.markedNames.contains(((MenuScreen)this.items.elementAt(i)).getTitle()))
          return true;
      }
    return false;
  }

  public final void onUpdate() {
    this.cachedLayout = null;
  }

  public final int addItem(MenuScreen item, int icon, boolean makeCurrent) {
    int idx;
    // A title already present returns its index without adding; the share command is removed
    // before adding so it never appears twice.
    if ((idx = indexOf(item)) == -1) {
      this.items.addElement(item);
      this.itemIcons.addElement(new Integer(icon));
      if (!this.readOnly) {
        item.removeCommand(AppCommand.share); item.addCommand(AppCommand.share);
      }
      item.owner = this; idx = this.items.size() - 1;
    }
    if (makeCurrent) ensureVisible(idx);
    return idx;
  }

  public final void removeItem(MenuScreen item) {
    int idx;
    if ((idx = indexOf(item)) >= 0) {
      this.items.removeElementAt(idx);
      this.itemIcons.removeElementAt(idx);
      if (!this.readOnly) item.removeCommand(AppCommand.share);
      item.owner = null;
      // The cursor steps back one and topIdx is taken from the last painted botIdx minus the
      // visible count, floored at 0: botIdx 6 with 5 visible gives topIdx 1.
      if (this.items.size() > 0) {
        movePrevious();
        int newTop = this.botIdx - getVisibleCount();
        this.topIdx = newTop >= 0 ? newTop : 0;
        refreshTop();
      } else {
        this.cursorIdx = 0;
        this.topIdx = 0;
        this.botIdx = -1;
        // An empty strip on display gives way to the screen it belongs to.
        if (MainCanvas.getTopScreen() == this) MainCanvas.instance.show(this.parent);
      }
      MainCanvas.requestRepaint();
    }
  }

  private int indexOf(MenuScreen testItem) {
    for (int idx = 0, ct = this.items.size(); idx < ct; idx++) {
      if (((MenuScreen)this.items.elementAt(idx)).getTitle().equals(testItem.getTitle()))
        return idx;
    }
    return -1;
  }

  public final MenuScreen getCurrent() {
    if (this.items.isEmpty()) return null;
    return (MenuScreen)this.items.elementAt(this.cursorIdx);
  }

  public final void handleCommand(AppCommand command) {
    getCurrent().handleCommand(command);
  }

  public final void activateSelected() {
    getCurrent().activateSelected();
  }

  protected final void onEventArgs(AppCommand command, FormItem item) {
    getCurrent().onEventArgs(command, item);
  }

  public final void handleEvent(AppCommand command) {}

  // draws a filled triangle pointing left (dir 1) or right (dir -1)
  private void drawArrow(Graphics g, int x, int y, int color, int dir) {
if (PagedList.arrowSize == 0) {
  // Computed once from the header font's text height and forced odd so the triangle ends in a
  // single-pixel tip.
  if ((PagedList.arrowSize = MenuScreen.textHeight(ThemeData.getItemFor(1, 9).font)) % 2 == 0) PagedList.arrowSize++;
}
g.setColor(color);  int sy = y + MenuScreen.baseline(ThemeData.getItemFor(1, 9).font);
// With size 7, columns i 0 to 3 run from sy - i - 1 up to sy - 7 + i: seven pixels at the base,
// one at sy - 4 for the tip, each column one pixel further against dir.
for (int i = 0; i < (PagedList.arrowSize >> 1) + 1; i++)
{ int lineX = x - i * dir;
g.drawLine(lineX, sy - i - 1, lineX, sy - PagedList.arrowSize + i); }
  }

  public final boolean onDrag(int x, int y) {
    // Touches between y 20 and 35 scroll the window by one cell, the left half back and the right
    // half forward, pulling the cursor along when it sits at the edge leaving view; other touches
    // go to MenuScreen.
    if (y > 20 && y < 35) {
      if (x <= this.width / 2) {
        if (this.topIdx > 0) {
          if (this.cursorIdx == this.botIdx) { this.cursorIdx--; this.botIdx--; }
          this.topIdx--;
        }
      } else if (x > this.width / 2 && this.botIdx < this.items.size() - 1) {
        if (this.cursorIdx == this.topIdx) this.cursorIdx++;
        this.botIdx++; this.topIdx++;
      }
      MainCanvas.requestRepaint();
      return true; }
    return super.onDrag(x, y);
  }
}
