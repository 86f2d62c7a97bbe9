import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Parses a theme into static tables. Building an instance loads the theme and the tables outlive
 * it, so clearTables must run before another theme is loaded.
 */
public final class ThemeData extends BinaryReader {

	private static Hashtable itemsByName = new Hashtable();
	private static Hashtable entriesById = new Hashtable();

	private static Hashtable valuesById = new Hashtable();

	public static Hashtable aliases = new Hashtable();
	public static Hashtable names = new Hashtable();
	public static Hashtable mappings = new Hashtable();

	private static Hashtable plainItems = new Hashtable();

	public ThemeData(byte[] data) {
		super(data);

		skipHeader(4);
		// end is where the outer block ends. Every section below is optional and read
		// only if its tag appears before that end.
		int end = expectTag(96);
		readBoolean(1);

		if (hasTagBefore(161, end)) {
			int sectionEnd = expectTag(161);
			while (position < sectionEnd) {
				int entryEnd = expectTag(109);
				if (aliases != null)
					aliases.put(readString(), readBytes());
				// Seeking to each block's end skips any fields not read here.
				seek(entryEnd);
			}
			seek(sectionEnd);
		}
		if (hasTagBefore(162, end)) {
			int sectionEnd = expectTag(162);
			while (position < sectionEnd) {
				int entryEnd = expectTag(110);

				String displayName = readString();
				// The second string is read only to move past it.
				readString();

				names.put(displayName, readBytes());
				mappings.put(displayName, readString());

				seek(entryEnd);
			}
			seek(sectionEnd);
		}
		if (hasTagBefore(163, end)) {
			int sectionEnd = expectTag(163);
			while (position < sectionEnd) {
				int entryEnd = expectTag(108);

				SnapshotHolder entry = new SnapshotHolder();
				entry.format = readEnumerated();
				entry.data = readBytes();
				entry.width = readInteger();
				entry.height = readInteger();

				seek(entryEnd);
				// Entries are keyed by their format value; a later entry with the same value
				// replaces the earlier one.
				entriesById.put(new Integer(entry.format), entry);
			}
			seek(sectionEnd);
		}
		if (hasTagBefore(164, end)) {
			int sectionEnd = expectTag(164);
			while (position < sectionEnd) {
				// These blocks are skipped unread.
				seek(expectTag(100));
			}
			seek(sectionEnd);
		}
		if (hasTagBefore(165, end)) {
			readIntMap(valuesById, 165);
		}
		if (hasTagBefore(134, end))
			skipElement();
		if (hasTagBefore(135, end))
			skipElement();
		if (hasTagBefore(168, end)) {
			int sectionEnd = expectTag(168);
			while (position < sectionEnd)
				readEntry();
			seek(sectionEnd);
		}

		seek(end);
	}

	public static final synchronized LayoutBox findItem(String id, int type) {
		Hashtable hash;

		if ((hash = (Hashtable) itemsByName.get(id)) != null) {
			return (LayoutBox) hash.get(new Integer(type));
		} else {
			return null;
		}
	}

	/**
	 * Items missing from the theme are derived from others and stored back in itemsByName, so
	 * later lookups find them directly. Anything else falls back to the type 0 item of the same
	 * key, and what is still missing gets the plain box. While no skin is loaded, each type and key
	 * gets one plain box: no background, black text in the system font.
	 */
	public static final synchronized LayoutBox getItemFor(int type, int key) {
		LayoutBox item;

		// type 9 shares the items of type 3
		if (type == 9)
			type = 3;

		String id;
		if (itemsByName.isEmpty()) {
			return plainItem(type, key);
		}
		if ((item = findItem(id = Integer.toString(type), key)) == null) {
			// some missing items are derived from existing ones
			Hashtable hash;
			if ((type == 2) && (key == 0)) {
				if ((hash = (Hashtable) itemsByName.get(id)) == null) {
					hash = new Hashtable();
				}
				item = findItem(Integer.toString(0), key).copy();
				hash.put(new Integer(key), item);
				itemsByName.put(Integer.toString(2), hash);

			} else if ((type == 4) && (key == 2)) {
				item = getItemFor(1, 2).copy();
				item.offsetX = 5;
				item.extraWidth = -5;
				item.offsetY = 6;
				item.extraHeight = -6;
				item.kind = 2;
				item.font = MenuScreen.fontNormal;

				if ((hash = (Hashtable) itemsByName.get(id)) == null) {
					hash = new Hashtable();
				}
				hash.put(new Integer(2), item);
				itemsByName.put(Integer.toString(4), hash);

			} else if ((type == 10) && ((key == 2) || (key == 3))) {
				LayoutBox base = getItemFor(1, key);
				item = base.copy();
				item.kind = key;
				item.font = MenuScreen.fontSmall;

				if ((hash = (Hashtable) itemsByName.get(id)) == null) {
					hash = new Hashtable();
				}
				hash.put(new Integer(key), item);
				itemsByName.put(Integer.toString(10), hash);

			} else if ((type == 11) && (key == 2)) {
				item = getItemFor(3, 2).copy();

				if ((hash = (Hashtable) itemsByName.get(id)) == null) {
					hash = new Hashtable();
				}
				hash.put(new Integer(2), item);
				itemsByName.put(Integer.toString(11), hash);

			} else if (type != 0) {
				// fall back to the items of type 0
				item = findItem(Integer.toString(0), key);
			}
		}
		// an item that the skin lacks (and no type-0 one stands for) is painted plain
		return item != null ? item : plainItem(type, key);
	}

	private static LayoutBox plainItem(int type, int key) {
		LayoutBox item;
		String id;
		if ((item = (LayoutBox) plainItems.get(id = type + "," + key)) == null) {
			plainItems.put(id, item = new LayoutBox());
			item.kind = key;
			item.font = MenuScreen.defaultFont;
			if (type == 1 && key == 11) item.color = 0xC00000; // a marked (unread) tab of the open-chats strip
			if (key == 6) { // the editor's input-mode label: at the top right, under the status line
				item.width = MainCanvas.width / 6;
				item.setOriginX(MainCanvas.width - item.width);
				item.setOriginY(MainCanvas.statusHeight());
			}
		}
		return item;
	}

	public static final SnapshotHolder getEntry(int key) {
		return (SnapshotHolder) entriesById.get(new Integer(key));
	}

	/**
	 * Only kind 2 items of types 0 (which stands in for the types a skin lacks), 3, 4, 8 and 11
	 * take the new font. Live TextLayout screens are then laid out again, walking the list
	 * backwards under its lock.
	 */
	public static final void setFont(Font font) {
		MenuScreen.initFontSizes();
		Enumeration enumeration = itemsByName.keys();
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			Hashtable hash = (Hashtable) itemsByName.get(key);
			Enumeration kinds = hash.keys();
			int type;
			try {
				type = Integer.parseInt(key);
			} catch (NumberFormatException e) {
				continue; // named entries (tags 130/161) are no numbered type
			}
			while (kinds.hasMoreElements()) {
				Object kind = kinds.nextElement();
				LayoutBox box = (LayoutBox) hash.get(kind);
				if ((box.kind == 2) && (
					(type == 0) || (type == 4) || (type == 3) ||
						(type == 11) ||
						(type == 8))) {
					box.font = font;
				}
			}
		}
		synchronized (MenuScreen.openScreens) {
			int i = MenuScreen.openScreens.size();
			while (i-- > 0) {
				MenuScreen screen;
				if (((screen = (MenuScreen) MenuScreen.openScreens.elementAt(i)) instanceof TextLayout) && (screen.isLive())) {
					((TextLayout) screen).refresh();
				}
			}
		}
	}

	/**
	 * Absent keys read as 0.
	 */
	public static final int getValue(int key) {
		Integer value;
		return ((value = (Integer) valuesById.get(new Integer(key))) == null) ? 0 : value.intValue();
	}

	// Private methods:

	private int[] readIntArray(int key) {
		// Reads two colors followed by a plain value.
		int end = expectTag(key);
		int[] values = new int[3];
		values[0] = readColor(106);
		values[1] = readColor(106);
		values[2] = readEnumerated();
		seek(end);
		return values;
	}

	/**
	 * When the 129 tag is present and useAltValues is off, its value replaces the short with the
	 * top byte forced to 0xFF, so 0x336699 becomes 0xFF336699.
	 */
	private int readColor(int key) {
		int end = expectTag(key);
		int rgb = readInteger();
		if (hasTagBefore(129, end)) {
			int altColor = readTaggedInt(129);
			if (!MXit.useAltValues) {
				rgb = 0xFF000000 | altColor;
			}
		}
		seek(end);
		return rgb;
	}

	/**
	 * The slot is key & 0x1F: 160 goes to 0, 163 to 3, 165 to 5. An absent tag leaves the slot
	 * null.
	 */
	private void readOptionalInt(Object[] slots, int key, int end) {
		Integer value = null;
		if (hasTagBefore(key, end)) {
			value = new Integer(readColor(key));
		}
		slots[key & 0x1F] = value;
	}

	private LayoutBox readItem(int key) {
		int end = expectTag(99);
		int width;
		int height;
		int format;
		LayoutBox item = new LayoutBox();
		item.kind = readEnumerated();
		item.color = readInteger();
		if (hasTagBefore(130, end))
			item.anchor = readTaggedInt(130);
		// A 163 element is skipped and the default font for key is not applied; otherwise
		// applyFont supplies it.
		if (hasTagBefore(163, end))
			skipElement();
		else
			item.applyFont(key);
		if (hasTagBefore(132, end))
			item.padding = LayoutBox.widthToPixels(readTaggedInt(132));

		if (position < end) {
			// At most one parameter block (165) or image layer list (166) follows; any other byte
			// is consumed and ignored.
			int tag = peekTag();
			switch (tag) {
			case 165: {
				int paramsEnd = expectTag(tag);
				Object[] params = new Object[8];
				readOptionalInt(params, 160, paramsEnd);
				if (hasTagBefore(161, paramsEnd))
					params[1] = readIntArray(161);
				if (hasTagBefore(130, paramsEnd))
					params[2] = new Integer(readTaggedInt(130));
				readOptionalInt(params, 163, paramsEnd);
				if (hasTagBefore(164, paramsEnd))
					params[4] = readIntArray(164);
				readOptionalInt(params, 165, paramsEnd);
				if (hasTagBefore(134, paramsEnd))
					params[6] = new Integer(readTaggedInt(134));
				if (hasTagBefore(135, paramsEnd))
					params[7] = new Integer(readTaggedInt(135));

				seek(paramsEnd);
				item.params = params;
				break;
			}
			case 166: {
				Vector layers = new Vector();
				int layersEnd = expectTag(tag);
				while (position < layersEnd) {
					int layerEnd = expectTag(104);
					SnapshotHolder layer = new SnapshotHolder();
					layer.data = readBytes();
					layer.encoding = readEnumerated();
					if (hasTagBefore(162, layerEnd))
						layer.quality = readColor(162);
					if (hasTagBefore(131, layerEnd))
						layer.selected = readBoolean(131);
					seek(layerEnd);
					layers.addElement(layer);
				}
				item.layers = new SnapshotHolder[layers.size()];
				layers.copyInto(item.layers);
				if ((BaseScreen.isValidType(key)) && (item.kind == 2)) {
					for (int i = 0; i < item.layers.length; i++) {
						Image img = MXit.createImage(item.layers[i].data);
						int[] rgb = new int[img.getWidth() * img.getHeight()];
						width = img.getWidth();
						height = img.getHeight();
						MXit.drawImageToBuffer(rgb, 0, width, img, 0, 0, 0, 0, width, height);
						// Overwritten for each layer, so the last layer decides.
						item.hasAlpha = MXit.hasTransparency(rgb);
					}
				}
				seek(layersEnd);
				break;
			}
			}
		}
		int originX = 0;
		int originY = 0;
		if (hasTagBefore(167, end)) {
			int sizeEnd = expectTag(167);
			format = readEnumerated();
			originX = LayoutBox.widthByUnit(readInteger(), format);
			originY = LayoutBox.heightByUnit(readInteger(), format);
			// The read value is added to the canvas size, so negative values measure back from the
			// right and bottom edges.
			item.width = MainCanvas.width + LayoutBox.widthByUnit(readInteger(), format);
			item.height = MainCanvas.height + LayoutBox.heightByUnit(readInteger(), format);

			seek(sizeEnd);
		}
		if (hasTagBefore(168, end)) {
			int insetsEnd = expectTag(168);
			format = readEnumerated();
			item.offsetX = LayoutBox.widthByUnit(readInteger(), format);
			item.offsetY = LayoutBox.heightByUnit(readInteger(), format);
			item.extraWidth = LayoutBox.widthByUnit(readInteger(), format);
			item.extraHeight = LayoutBox.heightByUnit(readInteger(), format);
			seek(insetsEnd);

			// items of kind 3 or 1 without vertical padding get a
			// default vertical inset
			if (((item.kind == 3) || (item.kind == 1)) &&
				(item.offsetY == 0) && (item.extraHeight == 0)) {
				item.offsetY = LayoutBox.heightToPixels(5);
				item.extraHeight = -LayoutBox.heightToPixels(5);

				if (item.kind == 1) {
					item.anchor = 3;
				}
			}
		}
		// The origin is set only after the offsets are read.
		item.setOriginX(originX);
		item.setOriginY(originY);

		if (hasTagBefore(169, end)) {
			if (item.cache == null) {
				item.cache = new Hashtable();
			}
			readIntMap(item.cache, 169);
		}

		seek(end);
		return item;
	}

	private void readEntry() {
		int end = expectTag(97);
		Vector keys = new Vector();
		int tag = peekTag();
		// Only a numeric key (tag 128) changes the key passed to readItem; other entries use 3.
		int key = 3;

		switch (tag) {
		case 128:
			keys.addElement(Integer.toString(key = readTaggedInt(tag)));
			break;
		case 130:
			keys.addElement(readTaggedString(tag).toLowerCase());
			break;
		case 161: {
			int listEnd = expectTag(tag);
			while (position < listEnd)
				keys.addElement(readString().toLowerCase());
			seek(listEnd);
			break;
		}
		default:
			skipElement();
			break;
		}

		Hashtable hash = new Hashtable();

		int listEnd = expectTag(163);
		while (position < listEnd) {
			LayoutBox item = readItem(key);
			// Items are keyed by kind, so a later item of the same kind replaces an earlier one.
			hash.put(new Integer(item.kind), item);
		}
		seek(listEnd);

		// register this set of items under each key
		int count = keys.size();

		for (int i = 0; i < count; i++) {
			Hashtable existing;
			// Keys seen for the first time all share one table, so a later merge into any of them
			// also changes the others.
			if ((existing = (Hashtable) itemsByName.get(keys.elementAt(i))) == null) {
				itemsByName.put(keys.elementAt(i), hash);
			} else {
				Enumeration enumeration = hash.keys();
				while (enumeration.hasMoreElements()) {
					Object kind = enumeration.nextElement();
					existing.put(kind, hash.get(kind));
				}
				itemsByName.put(keys.elementAt(i), existing);
			}
		}
		seek(end);
	}

	/**
	 * Values come from the short unless useAltValues is on and a 130 tag is present, the reverse
	 * of the choice in readColor.
	 */
	private Hashtable readIntMap(Hashtable hash, int key) {
		int end = expectTag(key);
		while (position < end) {
			int entryEnd = expectTag(98);
			int entryKey = readEnumerated();
			int value = readInteger();
			if (hasTagBefore(130, entryEnd)) {
				int altValue = readTaggedInt(130);
				if (MXit.useAltValues) {
					value = altValue;
				}
			}
			hash.put(new Integer(entryKey), new Integer(value));
			seek(entryEnd);
		}
		seek(end);
		return hash;
	}

    /**
     * Polls every 100 ms until the canvas is no longer busy, then clears the theme tables so the
     * next ThemeData starts empty. The lock is taken only to clear: a paint in progress needs it
     * for its theme lookups.
     */
    public static void clearTables() {
        while (MainCanvas.busy) {
            MXit.sleep(100L);
        }
        synchronized (ThemeData.class) {
        itemsByName.clear();
        entriesById.clear();
        valuesById.clear();
        if (ThemeData.aliases != null) {
            ThemeData.aliases.clear();
        }
        ThemeData.names.clear();
        ThemeData.mappings.clear();
        }
	}

}
