/*
 * Builds an interactive grid sprite from a parsed command message and drives it: open reads keyed
 * fields for the grid size, column widths, cell styles, action definitions and per-cell markup,
 * then loads the referenced images. It then wraps and measures cell text and sizes the columns,
 * reparsing itself from the stored message bytes when layoutColumns changes the widths. Each cell
 * holds layered frame ids whose shown set is swapped by select and place actions. paint, hitTest,
 * isHit and navigate share the selectedCol and selectedRow fields to draw a focus highlight and
 * move it between selectable cells. A static pending list pairs images with the tables using them,
 * so replaceImage can remap ids or rebuild a table once an image arrives. Chosen cells go back to
 * the host as a pipe-delimited message from submitSelection.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Overrides hasSprite to report whether every image referenced during the last parse had its
 * sprite, and isRemote to report whether any cell can take focus.
 */
public final class TableForm extends RemoteImageSprite {
	// image id reference flags
	private static final int ITEM_REF_CELL = 0x00010000;
	/**
	 * Reference flags sit in the high 16 bits of an id so they can be or'ed with an image start
	 * index in the low 16 bits; resolveRef later turns a CELL reference into -1 and a PREV
	 * reference into a frame of the last chosen cell.
	 */
	private static final int ITEM_REF_PREV = 0x00020000;
	
	/**
	 * Splits an id into its reference flag and its image index, e.g. ITEM_REF_PREV | 7 masks to
	 * 0x00020000 and 7.
	 */
	private static final int IMG_STORE_MASK = 0xffff0000;
	private static final int IMG_STORE_INDEX_MASK = 0x0000ffff;
	/**
	 * Frame selectors of a name.frame element that parseIds turns into the CELL or PREV flags
	 * instead of a numeric frame.
	 */
	private static final String IMG_STORE_CELL = "c";
	private static final String IMG_STORE_PREV = "s";
	
	/**
	 * Matched against the first comma field of each entry in styleKey to pick a cell's action.
	 */
	private static final String ACTION_SELECT = "sel";
	private static final String ACTION_PLACE = "place";
	private static final String ACTION_RESET = "reset";
	private static final String ACTION_SUBMIT = "submit";
	
	// cell action types
	private static final int BTN_NONE = 0;
	/**
	 * Stored in ItemLayout.action; a cell parsed with an action other than BTN_NONE becomes
	 * selectable.
	 */
	private static final int BTN_SELECT = 1;
	private static final int BTN_PLACE = 2;
	private static final int BTN_RESET = 3;
	private static final int BTN_SUBMIT = 4;
	
	/**
	 * Static tables free their rows and unregister on release; dynamic tables have markup stripped
	 * from cell text once in initCell.
	 */
	private static final int MODE_STATIC = 1;
	private static final int MODE_DYNAMIC = 2;
	
	// focus highlight styles
	private static final int LAYOUT_OUTLINE = 1;
	/**
	 * Fill paints the cell region inside its margin and border in the highlight colour; outline
	 * draws a clipped-corner frame around the largest image in the cell.
	 */
	private static final int LAYOUT_FILL = 2;
	
	// navigation keys
	private static final int KEY_UP = 1;
	/**
	 * Key codes handled by isHit; moveSelection changes the column for LEFT and RIGHT and the row
	 * for UP and DOWN.
	 */
	private static final int KEY_LEFT = 2;
	private static final int KEY_RIGHT = 5;
	private static final int KEY_DOWN = 6;
	
	// cell states
	private static final int STATE_NORMAL = 1;
	/**
	 * Held in ItemLayout.state; clearSelection returns every cell to STATE_NORMAL.
	 */
	private static final int STATE_SELECTED = 2;
	private static final int STATE_PLACED = 3;
	
	// table state
	private int mode = MODE_STATIC;
	/**
	 * Chosen by message key 51 and read by paint when the focused cell has no altIds.
	 */
	private int layoutStyle = LAYOUT_OUTLINE;
	/**
	 * Indexed [row][col]; rowCount and colCount come from this array, so columns and rowHeights
	 * must be sized to match it.
	 */
	private ItemLayout[][] cells;
	/**
	 * Filled from message key 47; a cell's s=n tag takes entry n, and out-of-range references
	 * leave the cell style unchanged.
	 */
	private PixelColor[] cellStyles;
	/**
	 * Style of the whole table box; its outer insets set offsetX, offsetY and the space left for
	 * columns.
	 */
	private PixelColor defaultStyle = PixelColor.DEFAULT;
	/**
	 * Live items found in cell text by initCell; advanceFrame casts each to AnimatedSprite, and
	 * open empties the list before reparsing.
	 */
	private Vector items = new Vector();
	/**
	 * -1 means no cell is focused; paint then seeds column 0, row -1 and navigates down so the
	 * search starts at row 0.
	 */
	private int selectedCol = -1;
	private int selectedRow = -1;
	public Column[] columns;
	/**
	 * True when any cell text yielded a live item; open copies it to the session.
	 */
	public boolean hasItems;
	/**
	 * Recreated on every parse and grown by parseIds to fit each image plus its cell's insets.
	 */
	public int[] rowHeights;
	/**
	 * Top-left corner from the last paint, used by hitTest and scrollToCell to place cells on
	 * screen.
	 */
	private int originX;
	private int originY;
	
	/**
	 * Set when message key 33 gives a positive width; displayWidth is then left alone when the
	 * table is measured.
	 */
	private boolean widthFixed;
	/**
	 * Set by layoutColumns after it changes widths; during the following parse the existing
	 * displayWidth is kept and percentage widths are taken from it.
	 */
	private boolean relayout;
	/**
	 * Recomputed on every parse: true once any cell is selectable; isRemote reports it and paint
	 * only highlights focus while it holds.
	 */
	private boolean active;
	/**
	 * Set by drawHighlight and cleared at the end of paint, so the focus highlight is drawn only
	 * on the paint that follows a request.
	 */
	private boolean repaintNeeded;
	
	/**
	 * Cells in the order they were chosen; lastPlaced reads the newest one, and submitSelection
	 * writes both lists as col.row pairs.
	 */
	private Vector selectedCells = new Vector();
	private Vector placedCells = new Vector();
	
	/**
	 * Contact whose session supplies layout, colours, scrolling and message sending.
	 */
	public Contact host;
	/**
	 * Message that holds the table; replaceImage refreshes it after a full rebuild.
	 */
	private ChatMessage screen;
	
	/**
	 * Semicolon-separated action definitions; a cell's a=n tag picks entry n.
	 */
	private String styleKey;
	
	// ids used for the first placed cell and for the focused cell
	private int[] headerIds;
	/**
	 * When set, these ids are layered over the focused cell's frames instead of drawing a
	 * highlight.
	 */
	private int[] altIds;

	/**
	 * Message bytes kept so openFrom can rebuild the table, for example after a missing image
	 * arrives or the column widths change.
	 */
	private byte[] source;
	/**
	 * Cleared by loadImage whenever an image lacks its sprite; reset to true at the start of each
	 * parse.
	 */
	private boolean allLoaded = true;
	/**
	 * Entries for images created from stored records during a parse; open sends the text once with
	 * type 17 and drops it.
	 */
	private StringBuffer log;
	
	/**
	 * Pairs of {image, table} meaning the table uses or waits on the image; every access holds the
	 * vector's own lock.
	 */
	private static Vector pending = new Vector();
	
	public TableForm() {
		super((byte) 0);
	}
	
	/**
	 * Removes every pair for img and returns their tables; the index steps back after each removal
	 * so the element that shifts into that slot is still checked.
	 */
	public static Vector takePending(AnimatedSprite img) {
		Vector list = new Vector();
		synchronized (pending) {
			for (int i = 0; i < pending.size(); i++) {
				Object[] pair = (Object[])pending.elementAt(i);
				if (img == pair[0]) {
					list.addElement(pair[1]);
					pending.removeElementAt(i);
					i--;
				}
			}
		}
		return list;
	}
	
	/**
	 * Tells whether the table still waits on any image; replaceImage refreshes the session only
	 * when this is false.
	 */
	private static boolean isPending(TableForm table) {
		synchronized (pending) {
			for (int i = 0; i < pending.size(); i++) {
				Object[] pair = (Object[])pending.elementAt(i);
				if (table == pair[1])
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Rejects a pair that is already present, so a table is listed at most once per image.
	 */
	private static void addPending(AnimatedSprite img, TableForm table) {
		synchronized (pending) {
			for (int i = 0; i < pending.size(); i++) {
				Object[] pair = (Object[])pending.elementAt(i);
				if (pair[0] == img && pair[1] == table)
					return;
			}

			pending.addElement(new Object[] { img, table });
		}
	}
	
	/**
	 * Handles every table paired with oldImg: if oldImg already had its sprite, all four id lists
	 * and the sprite array of each cell are remapped to newImg; otherwise the table is rebuilt
	 * from its message and its holding message is refreshed. A null oldImg does nothing.
	 */
	public static void replaceImage(AnimatedSprite oldImg, AnimatedSprite newImg) {			
		if (oldImg == null)
			return;
		
		// Taking the pairs removes them first, so a rebuild can queue the table again for images
		// that are still missing.
		Vector toReload = takePending(oldImg);
		for (int i = 0; i < toReload.size(); i++) {
			TableForm table = (TableForm)toReload.elementAt(i);

			// Without a sprite the image was skipped by parseIds, so the cells hold none of its
			// ids and sizes; only a full rebuild can add them.
			if (oldImg.hasSprite()) {
				for (int row = 0; row < table.rowCount(); row++)
					for (int col = 0; col < table.colCount(); col++) {
						ItemLayout cell = null;
						if ((cell = table.cells[row][col]) != null) {
							ItemLayout.remapIds(oldImg, newImg, cell.spriteIds);
							ItemLayout.remapIds(oldImg, newImg, cell.baseIds);
							ItemLayout.remapIds(oldImg, newImg, cell.selectIds);
							ItemLayout.remapIds(oldImg, newImg, cell.placeIds);
							if (cell.sprites != null)
								for (int k = 0; k < cell.sprites.length; k++)
									if (cell.sprites[k] == oldImg)
										cell.sprites[k] = newImg;
						}
					}
			}
			else {
				// full reload of table
				openFrom(table);

				// refresh the message holding the table
				table.host.getSession().refreshMessage(table.screen);
			}
			
			// The rebuild may have queued the table again for other images; the session is
			// refreshed only once nothing is pending for it.
			if (!isPending(table))
				table.host.getSession().refresh();	
		}
	}

	/**
	 * Looks up the image named host address + "." + imgKey, e.g. address a and key b give a.b. If
	 * nothing is registered it is built from a stored record, or becomes a spriteless placeholder
	 * when the record is missing or unreadable. New images are registered and logged. Returns null
	 * and queues the table for reload when the image has no sprite.
	 */
	private static AnimatedSprite loadImage(TableForm table, String imgKey) {
		String address = table.host.address + "." + imgKey;
		AnimatedSprite img = AnimatedSprite.findByName(address);
		if (img == null) {
			String alt = "";
			byte[] imgData = AnimatedSprite.loadRecord(address);
			if (imgData != null) {
				try {
					DataInputStream in = new DataInputStream(
							new ByteArrayInputStream(imgData));
					// Record layout: UTF alt text, width, height, level, then an int length
					// followed by that many encoded image bytes.
					alt = in.readUTF();
					int width = in.readInt();
					int height = in.readInt();
					int level = in.readInt();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);

					img = new AnimatedSprite(Image.createImage(data, 0, data.length), width, height, false, address, level, alt);
				} catch (Exception e) {
					// On a read or decode failure the log entry gets empty alt text and the image
					// falls back to the placeholder.
					alt = "";
				}
			}
			
			// The placeholder is registered too, so later lookups for the same name reuse it
			// rather than rereading the record.
			if (img == null)
				img = new AnimatedSprite(null, 0, 0, false, address, 0, null);
			
			img.register();
			
			table.allLoaded = table.allLoaded && img.hasSprite();

			if (table.log == null)
				table.log = new StringBuffer();

			AnimatedSprite.appendGisEntry(table.log, imgKey, alt);
			
			// remember the table as a user of the image
			if (img.hasSprite()) {
				addPending(img, table);
			}
		}
		
		// Covers both a new placeholder and an image registered earlier that still has no sprite.
		if (!img.hasSprite()) {
			table.allLoaded = false;
			
			// Pending session input is committed before the table is left incomplete.
			table.commitPending();
			
			// reload the table once the image arrives
			addPending(img, table);
			
			return null;
		}
		else
			return img;
	}
	
	/**
	 * Turns an underscore-separated list of name.frame elements into ids. name.c and name.s become
	 * flag-or'ed start indexes, and a frame n within the image's range becomes startIndex + n. For
	 * a cell, numeric frames also grow its column width and row height to the image size plus the
	 * cell insets. E.g. a.2_b.c, with a starting at 10 and b at 20, gives {12, ITEM_REF_CELL |
	 * 20}. An empty string returns null.
	 */
	private static int[] parseIds(TableForm table, ItemLayout cell, String idStr) {
		if (idStr.length() == 0)
			return null;

		// cell padding added to the image size
		int padWidth = 0, padHeight = 0;
		if (cell != null) {
			padWidth = cell.getWidth();
			padHeight = cell.getHeight();
		}
		
		// parse and cache all ids in string
		String[] idList = MXit.split(idStr, '_');
		
		boolean success = true;
		int[] ids = new int[idList.length];

		for (int i = 0; i < idList.length; i++) {
			String[] idElems = MXit.split(idList[i], '.');

			AnimatedSprite img = loadImage(table, idElems[0]);
			if (img != null) {
				if (idElems[1].equals(IMG_STORE_CELL))
					ids[i] = ITEM_REF_CELL | img.startIndex;
				else if (idElems[1].equals(IMG_STORE_PREV))
					ids[i] = ITEM_REF_PREV | img.startIndex;
				else {
					int frame;
					// Frames run from 0 to endIndex - startIndex inclusive, e.g. start 10 and end
					// 13 accept 0 to 3; a frame outside that range or not a number leaves the slot
					// at 0.
					if ((frame = MXit.parseInt(idElems[1], -1)) >= 0 && frame <= img.endIndex - img.startIndex)
						ids[i] = img.startIndex + frame;
				
					if (cell != null) {
						// Only numeric frames size the grid; c and s references add no width or
						// height.
						if (img.width + padWidth > table.columns[cell.columnIndex].width)
							table.columns[cell.columnIndex].width = img.width + padWidth;
						
						if (img.height + padHeight > table.rowHeights[cell.rowIndex])
							table.rowHeights[cell.rowIndex] = img.height + padHeight;
					}
				}
			}
			else
				success = false;
		}
		
		// Every element was still loaded after a failure, so the table gets queued on each missing
		// image; any failure returns null, leaving the cell without ids until the rebuild.
		if (!success)
			return null;
		
		return ids;
	}
	
	/**
	 * Turns a parsed id into a drawable frame id: CELL references give -1, PREV references give
	 * the frame the last selected or placed cell shows from the same image (or -1), and plain ids
	 * pass through.
	 */
	private int resolveRef(int ref, AnimatedSprite img) {
		switch (ref & IMG_STORE_MASK) {
		case ITEM_REF_CELL:
			return -1;
		case ITEM_REF_PREV:
			ItemLayout cell;
			if ((cell = lastPlaced()) != null)
				for (int i = 0; i < cell.sprites.length; i++)
					if (cell.sprites[i] == img)
						return cell.spriteIds[i];
			return -1;
		}
 		// Plain frame ids have no flag bits and are returned unchanged.
 		return ref;
	}
	
	/**
	 * Gives both the upper bound for the table's width and the base for percentage sizes when the
	 * width isn't fixed.
	 */
	private int availableWidth() {
		// dont allow table to exceed ideal canvas width
		int idealWidth = host.getSession().getLayoutItem().contentWidth;
		
		// leave extra room for the menu border unless in full screen
		if (host.getSession().kind != 11)
			idealWidth -= MenuScreen.shadowWidth;		
		
		return idealWidth;
	}

	/**
	 * Compares the measured column total with the inner display width. When they differ, it
	 * resizes the columns that have neither a set width nor the lock flag, sets relayout and
	 * returns false so open reparses with the new widths. Returns true when the widths already
	 * match or no column can be resized.
	 */
	private boolean layoutColumns(int width) {
		LayoutBox info = host.getSession().getLayoutItem();
		// The table style's horizontal insets are not part of the space shared by the columns.
		int padWidth = defaultStyle.horizontalSum((short) 3);
		int realWidth = displayWidth - padWidth;
		if (realWidth == width)
			return true;
		
		int available = realWidth;
		// The width of "ww" in the layout font is the smallest width a column is given or trimmed
		// to.
		int charW = info.font.stringWidth("ww");

		int count = 0;
		int total = 0;
		int[] free = new int[colCount()];
		
		// collect free columns sorted by width (ascending), subtract the others from the available space
		for (int i = 0; i < colCount(); i++) {
			Column col = columns[i];
			if (col.hasWidth() || col.locked) {
				available -= col.width;
				continue;
			}
			
			// Insertion sort by width, ascending: e.g. free widths [10, 30] and a new 20 give
			// insPos 1 and [10, 20, 30] after the arraycopy shifts the tail right.
			int insPos = 0;
			while (insPos < count && col.width > columns[free[insPos]].width)
				insPos++;
			System.arraycopy(free, insPos, free, insPos + 1, free.length - (insPos + 1));
			free[insPos] = i;
			count++;
			total += col.width;
		}
		
		// no free columns to resize
		if (count == 0 || total == 0)
			return true;
		
		// The widest free column, the last entry of the sorted list.
		Column col = columns[free[count - 1]];
		
		// first try to fix only the widest column when it is slightly too wide
		int offset;
		// Applies only when the columns are too wide, the excess is at most half the widest
		// column, and that column stays wider than charW. E.g. columns totalling 220 in 200 pixels
		// give offset 20, and a widest column of 80 becomes 60.
		if ((offset = width - (displayWidth - padWidth)) != 0 && !col.hasWidth() && col.width - offset > charW && col.width / offset >= 2) {
			col.width -= offset;
			col.adjusted = true;
		}
		else {
			// divide available space among free columns
			int factor = (available * 1000 / total);
			int freeCount = count;
			for (int i = 0; i < freeCount; i++) {
				col = columns[free[i]];
				int newWidth;
				// With at least charW per remaining column, widths are scaled up when the table is
				// narrower than the display, or capped at an equal share of what is left when it
				// is wider.
				if (available >= count * charW) {
					// When every column is free, the last one takes whatever remains so rounding
					// leaves no gap.
					if (i == free.length - 1)
						newWidth = available;
					else if (displayWidth - padWidth > width)
						newWidth = (col.width * factor) / 1000;
					else
						newWidth = Math.min(col.width, available / count);
				}
				else
					newWidth = charW;

				// Shrinking available and count together makes each later equal share come from
				// what earlier columns left.
				available -= newWidth;
				count--;

				col.width = newWidth;
				col.adjusted = true;
			}
		}
		
		relayout = true;
		return false;
	}
	
	/**
	 * Layers ids2 over ids1 by image level: an entry of equal level is replaced, a lower level
	 * goes before the first higher one, and a higher level is appended; ids2 entries pass through
	 * resolveRef. E.g. levels [1, 3] with a level 2 id give [1, 2, 3]. A null ids2 gives null, and
	 * a null ids1 returns ids2 unresolved.
	 */
	private int[] mergeIds(int[] ids1, int[] ids2) {
		if (ids2 == null)
			return null;
		
		if (ids1 == null)
			return ids2;

		// merge the second list into the first, ordered by image level
		int[] merged = new int[ids1.length + ids2.length];
		System.arraycopy(ids1, 0, merged, 0, ids1.length);
		int count = ids1.length;
		
		for (int i = 0; i < ids2.length; i++) {
			// find insertion point
			AnimatedSprite img1 = AnimatedSprite.findByIndex(ids2[i] & IMG_STORE_INDEX_MASK);
			int j;
			for (j = 0; j < count; j++) {
				AnimatedSprite img2 = AnimatedSprite.findByIndex(merged[j]);
				if (img1.level == img2.level) {
					merged[j] = resolveRef(ids2[i], img1);
					break;
				}
				else if (img1.level < img2.level) {
					System.arraycopy(merged, j, merged, j + 1, count - j);
					count++;
					merged[j] = resolveRef(ids2[i], img1);
					break;
				}
			}
			if (j == count)
				merged[count++] = resolveRef(ids2[i], img1);
		}

		int[] newMerged = new int[count];
		System.arraycopy(merged, 0, newMerged, 0, count);
		return newMerged;
	}
	
	/**
	 * Wraps a cell's text to its column, collects the live items in that text into the table's
	 * items, and makes the cell selectable with its first item as focus. Then it measures the
	 * cell. Any exception is swallowed, so one bad cell doesn't stop the rest of the grid.
	 */
	private static void initCell(TableForm table, ItemLayout item) {
		if (item == null)
			return;
		
		try {
			if (item.rows != null) {
				// strip out markup from a dynamic set once off
				if (table.mode == MODE_DYNAMIC)
					if (TextLayout.hasMarkup(item.rows)) {
						Vector formatted = new Vector();
						TextLayout.stripMarkup(item.rows, formatted);
						item.rows = formatted;
					}
				
				TextLayout session = table.screen.contact.getSession();
				
				// text layout should start with column width if specified (minus cell padding)
				Column col = table.columns[item.columnIndex];
				int padWidth = item.getWidth();

				int initialWidth = Integer.MAX_VALUE;
				if (col.hasWidth())
					initialWidth = col.width - padWidth;

				// With no set column width the text is wrapped against Integer.MAX_VALUE, so only
				// explicit breaks split lines.
				item.rows = session.wrapLines(item.rows, initialWidth, session.rowHeight);
				
				// attach first live item to the cell
				Vector rendered = new Vector();
				// Items are appended to table.items, the same list advanceFrame animates.
				session.collectItems(item.rows, 0, rendered, table.items);
				
				if (rendered.size() > 0) {
					item.selectable = true;
					item.focus = rendered.firstElement();
				}
			}
			
			// the table is active once any cell can be selected
			table.active = table.active || item.selectable;
			
			// Measuring runs last so the wrapped text counts toward the cell size.
			item.measure(table);
		} catch (Exception e) { }
	}
	
	/**
	 * Packs four sizes into one int, one byte each, the first value in the top byte; a 2-tuple
	 * repeats its size four times. E.g. pad,2 gives 0x02020202 and pad,1,2,3,4 gives 0x01020304;
	 * other lengths give 0.
	 */
	private static int parseInsets(String[] elem) {
		// 2-tuple
		if (elem.length == 2) {
			int val;
			return ((val = parseSize(elem[1], MainCanvas.width)) << 24) + (val << 16) + (val << 8) + val;
		}

		// 5-tuple
		if (elem.length == 5)
			return (parseSize(elem[1], MainCanvas.width) << 24) + (parseSize(elem[2], MainCanvas.width) << 16) + (parseSize(elem[3], MainCanvas.width) << 8) + parseSize(elem[4], MainCanvas.width);
		
		return 0;
	}
	
	/**
	 * Reads underscore-separated name,value entries: colours are hex, alignment decimal, and the
	 * insets go through parseInsets. Unknown names are skipped and unset fields keep the new
	 * instance's defaults. E.g. bg,ff0000_pad,2 sets background 0xff0000 and padding 0x02020202.
	 */
	private static PixelColor parseStyle(String cellStyle) {
		PixelColor cellProps = new PixelColor();
		
		String[] props = MXit.split(cellStyle, '_');
		for (int i = 0;i < props.length; i++) {
			String[] elem = MXit.split(props[i], ',');
		
			String val;
			if ((val = elem[0]).equals("marg"))
				cellProps.margin = parseInsets(elem);
			else if (val.equals("brd"))
				cellProps.border = parseInsets(elem);
			else if (val.equals("pad"))
				cellProps.padding = parseInsets(elem);
			else if (val.equals("bg"))
				cellProps.backgroundColor = (int)MXit.parseLong(elem[1], 0, 16);
			else if (val.equals("bdrcol"))
				cellProps.borderColor = (int)MXit.parseLong(elem[1], 0, 16);
			else if (val.equals("col"))
				cellProps.textColor = (int)MXit.parseLong(elem[1], 0, 16);
			else if (val.equals("algn"))
				cellProps.align = MXit.parseInt(elem[1], 0);
		}
		
		return cellProps;
	}
	
	/**
	 * Accepts n% of fullWidth, an n value with a p suffix that is divided by ten before
	 * pointsToPixels, or plain pixels. E.g. 50% of 240 gives 120, and unparsable numbers give 0.
	 */
	private static int parseSize(String size, int fullWidth) {
		int pixels;
		
		if (size.endsWith("%"))
			pixels = MXit.divide(fullWidth * MXit.parseInt(size.substring(0, size.length() - 1), 0), 100);
		else if (size.endsWith("p")) {
			int em = MXit.parseInt(size.substring(0, size.length() - 1), 0);
			pixels = LayoutBox.pointsToPixels(em / 10);
		}
		else
			pixels = MXit.parseInt(size, 0);
		
		return pixels;
	}
	
	/**
	 * Rebuilds the table from the message bytes kept by the last open, under the same class lock
	 * as open.
	 */
	public static synchronized RemoteImageSprite openFrom(TableForm table) {
		return open(table.screen, MXit.toText(table.source));
	}
	
	/**
	 * Parses the command, takes a registered table of the given name or a new one, and applies
	 * every keyed field: the name (22), mode (70), flow (32), table style (48), width (33),
	 * actions (46), cell styles (47), header and alt ids (49, 50), highlight (51), focus (44),
	 * counts (43, 41), column widths (42) and cells (45). Any throwable makes it return null.
	 */
	public static synchronized RemoteImageSprite open(ChatMessage screen, String fromMessage) {		
		try {
			// attempt to open sprite from the message
			CommandMessage msg = CommandMessage.parse(fromMessage);
			String name;
			
			TableForm table = (TableForm)AnimatedSprite.findByName(name = msg.get(22));
			if (table == null)
				table = new TableForm();
			
			// data used to recreate the table
			table.source = MXit.toBytes(fromMessage);
			// Live items are gathered again by initCell, so the old list is emptied first.
			table.items.removeAllElements();
			table.name = name;
			table.host = screen.contact;
			table.screen = screen;

			// mode defines static/dynamic table
			table.mode = msg.getInt(70, table.mode);

			// sprite flow mode
			table.flow = msg.getInt(32, table.flow);
			
			// property set to apply to all cells
			String val;
			if ((val = msg.get(48)) != null)
				table.defaultStyle = parseStyle(val);
			
			// alignment flags of the table style
			if ((table.defaultStyle.align & 1) != 0)
				table.align = 2;
			else if ((table.defaultStyle.align & 8) != 0)
				table.align = 4;
			PixelColor style = table.defaultStyle;
			
			// fixed table width
			if (!table.relayout && (val = msg.get(33)) != null && val.length() > 0) {
				table.displayWidth = parseSize(val, table.availableWidth());
				table.widthFixed = table.displayWidth > 0;
			}

			// style keys define cell actions
			if ((val = msg.get(46)) != null && !val.equals(table.styleKey))
				table.styleKey = val;
			
			// cell style requests
			if ((val = msg.get(47)) != null) {
				String[] styles = MXit.split(val, ';');
				table.cellStyles = new PixelColor[styles.length];
				for (int i = 0; i < styles.length; i++)
					table.cellStyles[i] = parseStyle(styles[i]);
			}
			
			// ids used for the first placed cell
			if ((val= msg.get(49)) != null)
				table.headerIds = parseIds(table, null, val);

			// ids merged into the focused cell
			if ((val= msg.get(50)) != null)
				table.altIds = parseIds(table, null, val);

			// style of the focus highlight
			table.layoutStyle = msg.getInt(51, table.layoutStyle);
			
			// focused cell
			if ((val = msg.get(44)) != null) {
				String[] pos = MXit.split(val, '.');
				table.selectedCol = MXit.parseInt(pos[0], 0);
				table.selectedRow = MXit.parseInt(pos[1], 0);
			}

			// table dimensions
			int rowCount = msg.getInt(43, table.rowCount());
			int colCount = msg.getInt(41, table.colCount());
			
			// reallocate cells list if needed
			if (table.cells == null || rowCount != table.rowCount() || colCount != table.colCount()) {
				table.cells = new ItemLayout[rowCount][colCount];
				table.columns = new Column[colCount];
				
				for (int i = 0; i < colCount; i++)
					table.columns[i] = new Column();
			}

			// set all undefined column widths to zero
			for (int i = 0; i < colCount; i++) {
				Column col = table.columns[i];
				if (!col.hasWidth())
					col.width = 0;
			}

			// create row height list
			table.rowHeights = new int[rowCount];
			
			// assign percentage/static column widths from message
			if ((val = msg.get(42)) != null) {
				String[] widths = MXit.split(val, ';');
				for (int i = 0; i < widths.length && i < table.columns.length; i++) {
					Column col = table.columns[i];
					// Columns that layoutColumns just resized keep that width instead of the
					// message value.
					if (!col.adjusted) {
						int colWidth;
						String[] widthElems = MXit.split(widths[i], ',');

						int fullWidth = 0;
						// Percentages use the available width on a first pass, or the display
						// width when it is fixed or a relayout is running, minus the table's
						// horizontal insets.
						if (!table.widthFixed && !table.relayout)
							fullWidth = table.availableWidth();
						else
							fullWidth = table.displayWidth;
						
						col.width = colWidth = parseSize(widthElems[0], fullWidth - table.defaultStyle.horizontalSum((short) 3));
						// Only a positive width marks the column fixed.
						col.fixed = colWidth > 0;
						
						// A c suffix locks the column so layoutColumns never resizes it.
						if (widthElems[0].endsWith("c"))
							col.locked = true;
					}
				}
			}

			// Reset before the cells parse, because loadImage clears it for each image still
			// missing.
			table.allLoaded = true;
			
			// parse the markup of each cell
			int prevId = -1;
			val = msg.get(45);
			table.active = false;
			if (val != null) {
				// Cells come in row-major order separated by '~': entry n goes to column n %
				// colCount and row n / colCount, so with 3 columns entry 4 is column 1, row 1.
				// Entries beyond the last row are ignored, and a zero column count throws, making
				// open return null.
				String[] cells = MXit.split(val, '~');
				for (int i = 0; i < cells.length; i++) {
					String cell = cells[i];

					int nextId = prevId + 1;
					int col = nextId % table.colCount();
					int row = nextId / table.colCount();

					// apply to predefined cell, cell may include img data or image refs
					if (row < table.rowCount()) {
						ItemLayout item;
						if ((item = table.cells[row][col]) == null)
							item = new ItemLayout();
						
						item.columnIndex = col;
						item.rowIndex = row;

						if (cell.length() > 0) {
							// Each cell holds tag=value elements separated by ';'; elements
							// without '=' are skipped.
							String[] elems = MXit.split(cell, ';');
							
							String[] actionKeys = null;
							if (table.styleKey != null)
								actionKeys = MXit.split(table.styleKey, ';');
							
							for (int j = 0; j < elems.length; j++) {
								int eqPos;
								if ((eqPos = elems[j].indexOf('=')) >= 0) {
									String tag = elems[j].substring(0, eqPos);
									String value = elems[j].substring(eqPos + 1, elems[j].length());

									if (tag.equals("s")) {
										// style reference into the table's cell styles
										int styleRef = MXit.parseInt(value, -1);
										if (table.cellStyles != null && styleRef >= 0 && styleRef < table.cellStyles.length)
											item.style = table.cellStyles[styleRef];
									}
									else if (tag.equals("a")) {
										// action reference resolved to style key string
										item.action = TableForm.BTN_NONE;
										if (value.length() > 0) {
											int actionRef = MXit.parseInt(value, -1);
											// An invalid reference continues with the next
											// element, so selectable is not recomputed for it.
											if (actionKeys == null || actionRef < 0 || actionRef >= actionKeys.length)
												continue;
											
											// A select entry reads
											// sel,selectIds[,threshold[,autoSubmit]] and a place
											// entry reads
											// place,selectIds,placeIds[,threshold[,autoSubmit]].
											// E.g. place,a.1,a.2,3,1 gives threshold 3 with
											// auto-submit.
											String[] action = MXit.split(actionKeys[actionRef], ',');
											if (action[0].equals(ACTION_SELECT))
												item.action = TableForm.BTN_SELECT;
											else if (action[0].equals(ACTION_PLACE)) {
												item.action = TableForm.BTN_PLACE;
											}
											else if (action[0].equals(ACTION_RESET)) {
												item.action = TableForm.BTN_RESET;
											}
											else if (action[0].equals(ACTION_SUBMIT)) {
												item.action = TableForm.BTN_SUBMIT;
											}
											
											if (item.action == TableForm.BTN_SELECT || item.action == TableForm.BTN_PLACE) {
												int pos = 0;
												// frame id's to swap when selected
												item.selectIds = parseIds(table, item, action[1]);
												
												if (item.action == TableForm.BTN_PLACE) {
													// id's set on top of other cells
													item.placeIds = parseIds(table, item, action[2]);
													pos++;
												}

												// cell count threshold and whether to submit when it is reached
												if (action.length > pos + 2) {
													item.threshold = MXit.parseInt(action[2 + pos], 0);
													item.autoSubmit = action.length > pos + 3 && action[3 + pos].equals("1");
												}
											}
											else if (item.action == TableForm.BTN_RESET || item.action == TableForm.BTN_SUBMIT) {
												// name of the table to reset or submit
												String dest;
												// An empty target makes the reset or submit act on
												// this table itself.
												if ((dest = action[1]).length() == 0)
													dest = table.name;
												item.target = dest;
											}
										}

										// cells with an action can be selected
										item.selectable = item.action != TableForm.BTN_NONE;
									}
									else if (tag.equals("i")) {
										// frame id's of the cell
										item.baseIds = parseIds(table, item, value);
										// The cell shows its base ids until a select or place
										// action layers more on top.
										item.setIds(item.baseIds);
									}
									else if (tag.equals("t")) {
										// text for the cell to attach
										Vector itemRows = new Vector();
										TextLayout.parseText(value, screen, itemRows);
										// The old rows are released before the new text replaces
										// them.
										item.releaseRows(table);
										
										item.rows = itemRows;
									}
								}
							}

							// Cells that show images but have no style of their own get the
							// secondary style.
							if ((item.baseIds != null && item.style == PixelColor.DEFAULT))
								item.style = PixelColor.SECONDARY;
						}
						
						// Stored even for an empty entry, so every listed position has a cell
						// object.
						table.cells[row][col] = item;
					}

					prevId = nextId;
				}
			}

			// wrap text and measure each cell
			for (int i = 0; i < table.rowCount(); i++)
				for (int j = 0; j < table.colCount(); j++)
					initCell(table, table.cells[i][j]);
			
			// calculate table dimensions
			int tableWidth = 0;
			for (int i = 0; i < table.columns.length; i++)
				tableWidth += table.columns[i].width;
			if (!table.widthFixed && !table.relayout)
				table.displayWidth = Math.min(tableWidth + style.horizontalSum((short) 3), table.availableWidth());
			table.displayHeight = 0;
			for (int i = 0; i < table.rowHeights.length; i++)
				table.displayHeight += table.rowHeights[i];
			table.offsetX = style.leftSum((short) 3);
			table.offsetY = style.topSum((short) 3);
			table.displayHeight += style.verticalSum((short) 3);

			// reopen with adjusted column widths if needed
			if (!table.layoutColumns(tableWidth))
				openFrom(table);
			
			// Cleared after the nested pass so the next message can set these widths again.
			for (int i = 0; i < table.columns.length; i++)
				table.columns[i].adjusted = false;
			
			table.relayout = false;
			
			// send event for client-created images
			if (table.log != null) {
				ChatSession.sendMessage(table.host, table.log.toString(), 17);
				table.log = null;
			}

			// does the table have live items?
			table.hasItems = table.items.size() > 0;
			table.host.getSession().hasLiveItems = table.hasItems;
			
			// Every cell returns to its base ids and both selection lists are emptied, so
			// reopening drops earlier choices.
			table.clearSelection();
			
			return table;
		} catch (Throwable t) { }
		
		return null;
	}
	
	private void commitPending() {
		TextLayout session;
		if ((session = host.getSession()).hasPending())
			session.commitPending();
	}
	
	/**
	 * Only static tables release their cell rows and unregister themselves.
	 */
	public final void release() {
		if (mode == MODE_STATIC) {
			for (int i = 0; i < rowCount(); i++)
				for (int j = 0; j < colCount(); j++) {
					ItemLayout item;
					if ((item = cells[i][j]) != null)
						item.releaseRows(this);
				}
			
			AnimatedSprite.unregister(this);
		}
	}


	public final boolean isRemote() {
		return active;
	}

	public final boolean hasSprite() {
		return allLoaded;
	}

	private int rowCount() {
		if (cells != null)
			return cells.length;
		return 0;
	}
	
	private int colCount() {
		if (cells != null && cells.length > 0)
			return cells[0].length;
		return 0;
	}
	
	/**
	 * Draws the background and border inside the margin, taken from the packed margin value. A
	 * colour of 0 is treated as unset, so nothing is drawn for it, and each border side is drawn
	 * inside the content box.
	 */
	private static void paintCellBox(Graphics g, int x, int y, int width, int height, PixelColor cellProps) {
		int x2 = x + width;
		int y2 = y + height;
		int border = cellProps.border;
		int contentX = x, contentY = y;
		int contentX2 = x2, contentY2 = y2;
		
		// graphic region offset
		if (cellProps.margin > 0) {
			contentX = x + cellProps.leftSum((short) 1);
			contentY = y + cellProps.topSum((short) 1);
			contentX2 = x2 - cellProps.rightSum((short) 1);
			contentY2 = y2 - cellProps.bottomSum((short) 1);
		}

		// background shading
		if (cellProps.backgroundColor != 0) {
			g.setColor(cellProps.backgroundColor);
			g.fillRect(contentX, contentY, contentX2 - contentX, contentY2 - contentY);
		}
		
		// border
		if (cellProps.border != 0 && cellProps.borderColor != 0)
		{
			// painting the border - top, left, bottom, then right
			g.setColor(cellProps.borderColor);
			int thickness;
			if ((thickness = PixelColor.topOf(border)) > 0)
				g.fillRect(contentX, contentY, contentX2 - contentX, thickness);
			if ((thickness = PixelColor.leftOf(border)) > 0)
				g.fillRect(contentX, contentY, thickness, contentY2 - contentY);
			if ((thickness = PixelColor.bottomOf(border)) > 0)
				g.fillRect(contentX, contentY2 - thickness, contentX2 - contentX, thickness);
			if ((thickness = PixelColor.rightOf(border)) > 0)
				g.fillRect(contentX2 - thickness, contentY, thickness, contentY2 - contentY);
		}
	}
	
	public final String toMarkup() {
		return "";
	}

	/**
	 * Records the origin, focuses the first selectable cell when none is focused, and draws the
	 * table box. Each cell then gets its box, frames, focus highlight and text, with x advancing
	 * by column width and y by row height.
	 */
	public final void paint(Graphics g, int contentX, int contentY) {
		originX = contentX;
		originY = contentY;
		
		if (active && currentCell() == null) {
			selectedCol = 0;
			selectedRow = -1;
			navigate(KEY_DOWN);
		}
		
		// The caller's colour is restored after the table box and again at the end.
		int currentColor = g.getColor();
		paintCellBox(g, contentX, contentY, displayWidth, displayHeight, defaultStyle);
		g.setColor(currentColor);
		
		int y = contentY + offsetY;
		for (int row = 0; row < rowCount(); row++) {
			int x = contentX + offsetX;
			int rowHeight = rowHeights[row];
			
			for (int col = 0; col < colCount(); col++) {
				int cellWidth = columns[col].width;
				ItemLayout item = cells[row][col];
				if (item != null) {
					PixelColor cellProps = item.style;
					int cellColor = g.getColor();

					int cellX = x;
					int cellY = y;
					int cellHeight = rowHeight;
					paintCellBox(g, cellX, cellY, cellWidth, cellHeight, item.style);
					
					// focus highlight requested for the selected cell
					boolean focused = active && repaintNeeded && item.columnIndex == selectedCol && item.rowIndex == selectedRow;
					
					if (focused)
						g.setColor(host.getSession().getColor(10, host.getSession().getLayoutItem()));
					
					// the item x and y relative to the cell padding within cell regions
					int posX = cellX + cellProps.leftSum((short) 3);
					int posY = cellY + cellProps.topSum((short) 3);
					int regionWidth = cellWidth - cellProps.horizontalSum((short) 3);
					int regionHeight = cellHeight - cellProps.verticalSum((short) 3);
					
					// Cells with images or an action draw frames and an outline; other cells draw
					// only their text.
					if (item.baseIds != null || item.action != BTN_NONE) {
						// paint frame items in cell
						int itemX = posX;
						int itemY = posY;
						int cursorX = 0;
						int cursorY = 0;

						int[] frames = item.spriteIds;
						AnimatedSprite[] imgs = item.sprites;
						
						// update frame ids if selected
						if (focused && altIds != null) {
							frames = mergeIds(item.spriteIds, altIds);
							imgs = new AnimatedSprite[frames.length];

							for (int i = 0; i < frames.length; i++)
								imgs[i] = AnimatedSprite.findByIndex(frames[i]);
						}
							
						if (frames != null) {
							for (int i = 0; i < frames.length; i++)
								if (imgs[i] != null) {
									// Frame ids are absolute, so the image's start index is
									// subtracted to get the frame within that image.
									imgs[i].setFrame(frames[i] - imgs[i].startIndex);

									int imgX = posX +
									MenuScreen.alignOffsetX(cellProps.align, regionWidth, imgs[i].width);
									int imgY = posY +
									MenuScreen.alignOffsetY(cellProps.align, regionHeight, imgs[i].height);

									imgs[i].paint(g, imgX, imgY);
									
									// Tracks the widest and tallest image so the outline surrounds
									// the largest frame.
									if (imgs[i].width > cursorX) {
										itemX = imgX;
										cursorX = imgs[i].width;    
									}
									if (imgs[i].height > cursorY) {
										itemY = imgY;
										cursorY = imgs[i].height;
									}
								}
						}
						else {
							// With no frames the outline covers the whole region inside the
							// insets.
							cursorX = regionWidth;
							cursorY = regionHeight;
						}
						
						// paint selected when the selected frame is not set
						if (focused && altIds == null) {
							if (layoutStyle == LAYOUT_FILL)
								g.fillRect(cellX + cellProps.leftSum((short) 2), cellY +
										cellProps.topSum((short) 2), cellWidth -
												cellProps.horizontalSum((short) 2), cellHeight -
														cellProps.verticalSum((short) 2));
							else {
								// One rectangle narrowed and one shortened by a pixel overlap into
								// an outline with clipped corners.
								g.drawRect(itemX + 1, itemY, cursorX - 3, cursorY - 1);
								g.drawRect(itemX, itemY + 1, cursorX - 1, cursorY - 3);
							}
							repaintNeeded = false;
						}
					}
					
					// paint text
					g.setColor(cellColor);
					if (item.rows != null) {
						// The wrapped rows are copied into an array for drawRows.
						char[][][] rows = new char[item.rows.size()][][];
						item.rows.copyInto(rows);
						
						// paint the text items on top of any frames
						TextLayout session = host.getSession();
						
						// Text colour comes from the cell style, then the table style, else the
						// current colour.
						if (cellProps.textColor != 0)
							g.setColor(cellProps.textColor);
						else if (defaultStyle.textColor != 0)
							g.setColor(defaultStyle.textColor);

						// Unfocused cells draw with no focus item so only the focused cell shows
						// its link highlight; the saved focus is restored afterwards.
						Object currentItem = item.focus;
						if (!focused)
							item.focus = null;
						else if (layoutStyle == LAYOUT_FILL)
							g.setColor(host.getSession().getColor(11, host.getSession().getLayoutItem()));
						
						session.drawRows(g, posX, posY, posY, regionWidth, cellProps.align, item.focus, rows);
						
						// restore selection state
						item.focus = currentItem;
					}

					g.setColor(cellColor);
				}
				x += cellWidth;
			}
			
			y += rowHeight;
		}
		
		g.setColor(currentColor);
		
		repaintNeeded = false;
	}
	
	/**
	 * Walks the cells from the last paint origin; a point inside a cell's box, less its margin,
	 * focuses and activates that cell. Missing cells can't be hit, and the method returns false
	 * when no cell is hit.
	 */
	public final boolean hitTest(int x, int y) {
		int cellY, cellX;

		cellY = originY + offsetY;
		for (int row = 0; row < rowCount(); row++) {
			cellX = originX + offsetX;
			int rowHeight = rowHeights[row];
			
			for (int col = 0; col < colCount(); col++) {
				int cellWidth = columns[col].width;
				
				// cells without markup cannot be hit
				PixelColor cellStyle = cells[row][col] != null ? cells[row][col].style : null;
				
				// check if within item bounds
				if (cellStyle != null && cellX + cellStyle.leftSum((short) 1) <= x && x < cellX + cellWidth -
				cellStyle.rightSum((short) 1) && cellY +
				cellStyle.topSum((short) 1) <= y && y < cellY + rowHeight -
				cellStyle.bottomSum((short) 1)) {
					// hit element's reference in array
					selectedCol = col;
					selectedRow = row;
					
					// activate the cell
					activateCell();
					
					MainCanvas.resetNavigation();
					return true;
				}

				cellX += cellWidth;
			}
			
			cellY += rowHeight;
		}

		return false;
	}
	
	/**
	 * Steps the focus one cell; returns false when the new position is off the grid, leaving it
	 * there for the caller to restore.
	 */
	private boolean moveSelection(int direction) {
		if (direction == KEY_LEFT)
			selectedCol--;
		else if (direction == KEY_RIGHT)
			selectedCol++;
		else if (direction == KEY_UP)
			selectedRow--;
		else if (direction == KEY_DOWN)
			selectedRow++;
		
        if (!(selectedCol >= 0 && selectedCol < colCount() && selectedRow >= 0 && selectedRow < rowCount()))
			return false;
        
        return true;
	}
	
	/**
	 * Finds the top of the focused row and scrolls the session by whole lines: down while that row
	 * lies in the last row height of the view or below, up while it is above the view.
	 */
	private void scrollToCell(ItemLayout sel, int direction) {
		if (sel == null)
			return;
		
		TextLayout session;
		LayoutBox info = (session = host.getSession()).getLayoutItem();
		
		// accumulate selected row
		int y = originY;
		y += offsetY;
		for (int i = 0; i < selectedRow; i++)
			y += rowHeights[i];
		
		// scroll up/down if off-screen
		int line = session.firstVisibleLine;
		int scrollY = 0;
		while (direction == KEY_DOWN && y >= info.contentY + info.scrollHeight + scrollY - session.rowHeight && line < session.lineCount()) {
			scrollY += session.rowHeight((char[][])session.lines.elementAt(line));
			line++;
		}
		while (direction == KEY_UP && y < info.contentY + scrollY && line > 0) {
			line--;
			scrollY -= session.rowHeight((char[][])session.lines.elementAt(line));
		}
		
		if (line != session.firstVisibleLine)
			session.scrollTo(line);
	}
	
	/**
	 * First walks straight in the key's direction to the next selectable cell. Failing that, it
	 * searches each row (for up and down) or each column (for left and right) in that direction
	 * for the selectable cell nearest the old position. E.g. moving down from column 2 with
	 * candidates at columns 0 and 4 picks 0, the first of two equal distances.
	 */
	private boolean navigate(int direction) {
		int prevSelectedCol = selectedCol;
		int prevSelectedRow = selectedRow;
		
		// moving up/down searches the columns of each row, left/right the rows of each column
		boolean prevCols = direction == KEY_UP || direction == KEY_DOWN;
		
		// search directly adjacent cells before jumping
		while (moveSelection(direction)) {
			ItemLayout checkItem;
			if ((checkItem = cells[selectedRow][selectedCol]) != null && checkItem.selectable) {
				scrollToCell(checkItem, direction);
				
				return true;
			}
		}
		
		// The straight walk left the position off the grid, so the search restarts from the
		// original cell.
		selectedCol = prevSelectedCol;
		selectedRow = prevSelectedRow;
		
		// search in each row/column for the selectable cell closest to the previous position
		while (moveSelection(direction)) {
			int bestDistance = Integer.MAX_VALUE;
			int bestMatch = -1;
			int subLen = prevCols ? colCount() : rowCount();
			int primPos = prevCols ? prevSelectedCol : prevSelectedRow;
			
			for (int i = 0; i < subLen; i++) {
				int distance = Math.abs(primPos - i);
				ItemLayout checkItem;
				if ((checkItem = prevCols ? cells[selectedRow][i] : cells[i][selectedCol]) != null && checkItem.selectable)
					if (distance < bestDistance) {
						bestDistance = distance;
						bestMatch = i;
					}
			}
			
			if (bestMatch != -1) {
				if (prevCols)
					selectedCol = bestMatch;
				else
					selectedRow = bestMatch;
				
				scrollToCell(cells[selectedRow][selectedCol], direction);

				return true;
			}
		}
		
		selectedCol = prevSelectedCol;
		selectedRow = prevSelectedRow;
		
		return false;
	}
	
	/**
	 * Lets the focused cell's text move its focus to the next link first, and only then moves
	 * focus to another cell. With no focused cell it reports true.
	 */
	public final boolean isHit(int key) {
		ItemLayout sel;
		
		if ((sel = currentCell()) == null)
			return true;
			
		boolean hasHit = false;
		
		if (sel.rows != null) {
			Vector rendered = new Vector();
			Vector info = new Vector();
			host.getSession().collectItems(sel.rows, 0, rendered, info);
			
			Object link;
			if ((link = TextLayout.nextLink(sel.focus, rendered, key)) != null) {
				sel.focus = link;
				hasHit = true;
			}
		}

		if (hasHit)
			return true;

		// else move selection to next cell
		switch (key) {
		case KEY_UP:
		case KEY_DOWN:
		case KEY_LEFT:
		case KEY_RIGHT:
			if (navigate(key))
				return true;
			break;
		}
		
		return false;
	}

	/**
	 * Advances every live item and returns true if any of them needs repainting.
	 */
	public final boolean advanceFrame() {
		boolean repaint = false;
		AnimatedSprite itemImg;
		
		// animate media elements
		for (int i = 0; i < items.size(); i++)
			if ((itemImg = (AnimatedSprite)items.elementAt(i)) != null)
				repaint |= itemImg.advanceFrame();
		
		return repaint;
	}

	/**
	 * Position, colour and graphics are ignored; the request only arms the highlight for the next
	 * paint.
	 */
	public final void drawHighlight(int x, int y, int color, Graphics g) {
		this.repaintNeeded = true;
	}

	public final void clearSelection() {		
		// reset each cell to its own frame ids
		for (int i = 0; i < rowCount(); i++)
			for (int j = 0; j < colCount(); j++) {
				ItemLayout item;
				if ((item = cells[i][j]) != null) {
					item.state = STATE_NORMAL;
					item.setIds(item.baseIds);
				}
			}
			
		// clear selected and placed cells
		selectedCells.removeAllElements();
		placedCells.removeAllElements();
	}
	
	/**
	 * Builds type=tbl|nm=<name>|res=sel,<col.row list>;place,<col.row list>|err=0 and sends it
	 * with type 7. E.g. selected cells at column 0 row 1 and column 2 row 0, with none placed,
	 * give res=sel,0.1,2.0;place,. Both lists are emptied afterwards, but the cells keep their
	 * states and frames.
	 */
	public final void submitSelection() {
		StringBuffer msgData = new StringBuffer("type=tbl|nm=");
		msgData.append(name);
		msgData.append("|res=");

		// append necessary flags
		msgData.append(ACTION_SELECT);
		msgData.append(",");

		for (int i = 0; i < selectedCells.size(); i++) {
			ItemLayout cell = (ItemLayout)selectedCells.elementAt(i);
			if (i > 0)
				msgData.append(",");
			
			msgData.append(cell.columnIndex);
			msgData.append(".");
			msgData.append(cell.rowIndex);
		}

		msgData.append(";");
		msgData.append(ACTION_PLACE);
		msgData.append(",");
		
		for (int i = 0; i < placedCells.size(); i++) {
			ItemLayout cell = (ItemLayout)placedCells.elementAt(i);
			if (i > 0)
				msgData.append(",");
			
			msgData.append(cell.columnIndex);
			msgData.append(".");
			msgData.append(cell.rowIndex);
		}
		
		msgData.append("|err=0");

		commitPending();
		
		ChatSession.sendMessage(host, msgData.toString(), 7);
		
		selectedCells.removeAllElements();
		placedCells.removeAllElements();
	}

	// retrieve last cell selected or placed on the table
	private ItemLayout lastPlaced() {
		if (placedCells.size() > 0)
			return (ItemLayout)placedCells.lastElement();
		else if (selectedCells.size() > 0)
			return (ItemLayout)selectedCells.lastElement();
		return null;
		
	}
	
	/**
	 * Null when the focus is off the grid or on a position with no cell.
	 */
	private ItemLayout currentCell() {
		ItemLayout sel = null;
		if (selectedCol >= 0 && selectedCol < colCount() && selectedRow >= 0 && selectedRow < rowCount())
			sel = cells[selectedRow][selectedCol];
		return sel;
	}
	
	/**
	 * Applies the focused cell's action. Select toggles the cell and layers its select ids, place
	 * adds a cell to the placement chain, and reset or submit act on the named table. Cells
	 * without an action run the command of their focused text item. Always returns true.
	 */
	public final boolean activateCell() {
		ItemLayout selectedCell;

		if ((selectedCell = currentCell()) != null)
			switch (selectedCell.action) {
			case BTN_SELECT:
				// Selecting after any placement starts over.
				if (placedCells.size() > 0)
					clearSelection();

				if (selectedCell.state == STATE_SELECTED) {
					// deselect cell
					selectedCell.state = STATE_NORMAL;
					selectedCell.setIds(selectedCell.baseIds);
					
					selectedCells.removeElement(selectedCell);
				}
				else {
					// Reaching the threshold clears earlier choices: with threshold 2, a third
					// select leaves only the new cell selected.
					if (selectedCells.size() >= selectedCell.threshold)
						clearSelection();

					selectedCell.state = STATE_SELECTED;
					
					selectedCells.addElement(selectedCell);
					
					// display selected id's
					selectedCell.setIds(mergeIds(selectedCell.baseIds, selectedCell.selectIds));
					
					// announce event
					if (selectedCells.size() >= selectedCell.threshold && selectedCell.autoSubmit)
						submitSelection();
				}
				break;
			case BTN_PLACE:
				// Placing the same cell twice does nothing.
				if (!placedCells.contains(selectedCell)) {
				// Reaching the threshold clears the chain instead of placing this cell.
				if (placedCells.size() >= selectedCell.threshold)
					clearSelection();
				else {
					ItemLayout lastCell;
					// The first placement needs header ids; later placements chain from the last
					// chosen cell.
					if ((lastCell = lastPlaced()) != null || headerIds != null) {
						// display placed id's
						selectedCell.setIds(mergeIds(selectedCell.spriteIds, selectedCell.placeIds));

						if (lastCell != null)
							lastCell.setIds(mergeIds(lastCell.spriteIds, selectedCell.selectIds));
						else
							selectedCell.setIds(mergeIds(selectedCell.spriteIds, headerIds));
						
						selectedCell.state = STATE_PLACED;
						
						placedCells.addElement(selectedCell);
					}
				}
				
				// announce event
				if (placedCells.size() >= selectedCell.threshold && selectedCell.autoSubmit)
					submitSelection();
				}
				break;
			case BTN_RESET:
			case BTN_SUBMIT:
				TableForm linkedTab;
				// A target name with no registered table is ignored.
				if ((linkedTab = (TableForm)AnimatedSprite.findByName(selectedCell.target)) != null) {
					// reset or submit selections in another table
					if (selectedCell.action == BTN_RESET)
						linkedTab.clearSelection();
					else
						linkedTab.submitSelection();
				}
				break;
			default:
				AppCommand cmd;
				// Cells without an action pass the command of their focused text item to the
				// session.
				cmd = TextLayout.commandFor(selectedCell.focus);
				host.getSession().execute(cmd);
				break;
			}

		return true;
	}
}
