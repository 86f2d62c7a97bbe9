import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Parses a theme into static tables. Building an instance loads the theme and the tables outlive
 * it, so readLength must run before another theme is loaded.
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
		// requiredFeatures is the end of the outer block. Every section below is optional and read
		// only if its tag appears before that end.
		int requiredFeatures = expectTag(96);
		readBoolean(1);

		if (hasTagBefore(161, requiredFeatures)) {
			int i_len = expectTag(161);
			while (position < i_len) {
				int j_len = expectTag(109);
				if (aliases != null)
					aliases.put(readString(), readBytes());
				// Seeking to each block's end skips any fields not read here.
				seek(j_len);
			}
			seek(i_len);
		}
		if (hasTagBefore(162, requiredFeatures)) {
			int i_len = expectTag(162);
			while (position < i_len) {
				int j_len = expectTag(110);

				String displayName = readString();
				// The second string is read only to move past it.
				readString();

				names.put(displayName, readBytes());
				mappings.put(displayName, readString());

				seek(j_len);
			}
			seek(i_len);
		}
		if (hasTagBefore(163, requiredFeatures)) {
			int i_len = expectTag(163);
			while (position < i_len) {
				int j_len = expectTag(108);

				SnapshotHolder entry = new SnapshotHolder();
				entry.format = readLong();
				entry.data = readBytes();
				entry.width = readShort();
				entry.height = readShort();

				seek(j_len);
				// Entries are keyed by their format value; a later entry with the same value
				// replaces the earlier one.
				entriesById.put(new Integer(entry.format), entry);
			}
			seek(i_len);
		}
		if (hasTagBefore(164, requiredFeatures)) {
			int i_len = expectTag(164);
			while (position < i_len) {
				// These blocks are skipped unread.
				seek(expectTag(100));
			}
			seek(i_len);
		}
		if (hasTagBefore(165, requiredFeatures)) {
			readIntMap(valuesById, 165);
		}
		if (hasTagBefore(134, requiredFeatures))
			skipElement();
		if (hasTagBefore(135, requiredFeatures))
			skipElement();
		if (hasTagBefore(168, requiredFeatures)) {
			int i_len = expectTag(168);
			while (position < i_len)
				readEntry();
			seek(i_len);
		}

		seek(requiredFeatures);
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
	public static final synchronized LayoutBox getItemFor(int i_type, int key) {
		LayoutBox item;

		// type 9 shares the items of type 3
		if (i_type == 9)
			i_type = 3;

		String id;
		if (itemsByName.isEmpty()) {
			return plainItem(i_type, key);
		}
		if ((item = findItem(id = Integer.toString(i_type), key)) == null) {
			// some missing items are derived from existing ones
			Hashtable hash;
			if ((i_type == 2) && (key == 0)) {
				if ((hash = (Hashtable) itemsByName.get(id)) == null) {
					hash = new Hashtable();
				}
				item = findItem(Integer.toString(0), key).copy();
				hash.put(new Integer(key), item);
				itemsByName.put(Integer.toString(2), hash);

			} else if ((i_type == 4) && (key == 2)) {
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

			} else if ((i_type == 10) && ((key == 2) || (key == 3))) {
				LayoutBox base = getItemFor(1, key);
				item = base.copy();
				item.kind = key;
				item.font = MenuScreen.fontSmall;

				if ((hash = (Hashtable) itemsByName.get(id)) == null) {
					hash = new Hashtable();
				}
				hash.put(new Integer(key), item);
				itemsByName.put(Integer.toString(10), hash);

			} else if ((i_type == 11) && (key == 2)) {
				item = getItemFor(3, 2).copy();

				if ((hash = (Hashtable) itemsByName.get(id)) == null) {
					hash = new Hashtable();
				}
				hash.put(new Integer(2), item);
				itemsByName.put(Integer.toString(11), hash);

			} else if (i_type != 0) {
				// fall back to the items of type 0
				item = findItem(Integer.toString(0), key);
			}
		}
		// an item that the skin lacks (and no type-0 one stands for) is painted plain
		return item != null ? item : plainItem(i_type, key);
	}

	private static LayoutBox plainItem(int i_type, int key) {
		LayoutBox item;
		String id;
		if ((item = (LayoutBox) plainItems.get(id = i_type + "," + key)) == null) {
			plainItems.put(id, item = new LayoutBox());
			item.kind = key;
			item.font = MenuScreen.defaultFont;
			if (i_type == 1 && key == 11) item.color = 0xC00000; // a marked (unread) tab of the open-chats strip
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
			Enumeration enum2 = hash.keys();
			int keyInt;
			try {
				keyInt = Integer.parseInt(key);
			} catch (NumberFormatException e) {
				continue; // named entries (tags 130/161) are no numbered type
			}
			while (enum2.hasMoreElements()) {
				Object key2 = enum2.nextElement();
				LayoutBox box = (LayoutBox) hash.get(key2);
				if ((box.kind == 2) && (
					(keyInt == 0) || (keyInt == 4) || (keyInt == 3) ||
						(keyInt == 11) ||
						(keyInt == 8))) {
					box.font = font;
				}
			}
		}
		synchronized (MenuScreen.openScreens) {
			int i = MenuScreen.openScreens.size();
			while (i-- > 0) {
				MenuScreen item;
				if (((item = (MenuScreen) MenuScreen.openScreens.elementAt(i)) instanceof TextLayout) && (item.isLive())) {
					((TextLayout) item).refresh();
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
		int k_len = expectTag(key);
		int[] a_int = new int[3];
		a_int[0] = readColor(106);
		a_int[1] = readColor(106);
		a_int[2] = readLong();
		seek(k_len);
		return a_int;
	}

	/**
	 * When the 129 tag is present and useAltValues is off, its value replaces the short with the
	 * top byte forced to 0xFF, so 0x336699 becomes 0xFF336699.
	 */
	private int readColor(int key) {
		int a_len = expectTag(key);
		int rgb = readShort();
		if (hasTagBefore(129, a_len)) {
			int alpha = readTaggedInt(129);
			if (!MXit.useAltValues) {
				rgb = 0xFF000000 | alpha;
			}
		}
		seek(a_len);
		return rgb;
	}

	/**
	 * The slot is key & 0x1F: 160 goes to 0, 163 to 3, 165 to 5. An absent tag leaves the slot
	 * null.
	 */
	private void readOptionalInt(Object[] b_obj, int key, int b_len) {
		Integer value = null;
		if (hasTagBefore(key, b_len)) {
			value = new Integer(readColor(key));
		}
		b_obj[key & 0x1F] = value;
	}

	private LayoutBox readItem(int key) {
		int c_len = expectTag(99);
		int width;
		int height;
		int format;
		LayoutBox item = new LayoutBox();
		item.kind = readLong();
		item.color = readShort();
		if (hasTagBefore(130, c_len))
			item.anchor = readTaggedInt(130);
		// A 163 element is skipped and the default font for key is not applied; otherwise
		// applyFont supplies it.
		if (hasTagBefore(163, c_len))
			skipElement();
		else
			item.applyFont(key);
		if (hasTagBefore(132, c_len))
			item.padding = LayoutBox.heightToPixels(readTaggedInt(132));

		if (position < c_len) {
			// At most one parameter block (165) or image layer list (166) follows; any other byte
			// is consumed and ignored.
			int d_tag = readUnsignedByte();
			switch (d_tag) {
			case 165: {
				int d_len = expectTag(d_tag);
				Object[] b_obj = new Object[8];
				readOptionalInt(b_obj, 160, d_len);
				if (hasTagBefore(161, d_len))
					b_obj[1] = readIntArray(161);
				if (hasTagBefore(130, d_len))
					b_obj[2] = new Integer(readTaggedInt(130));
				readOptionalInt(b_obj, 163, d_len);
				if (hasTagBefore(164, d_len))
					b_obj[4] = readIntArray(164);
				readOptionalInt(b_obj, 165, d_len);
				if (hasTagBefore(134, d_len))
					b_obj[6] = new Integer(readTaggedInt(134));
				if (hasTagBefore(135, d_len))
					b_obj[7] = new Integer(readTaggedInt(135));

				seek(d_len);
				item.params = b_obj;
				break;
			}
			case 166: {
				Vector v_vct = new Vector();
				int j_len = expectTag(d_tag);
				while (position < j_len) {
					int e_len = expectTag(104);
					SnapshotHolder layer = new SnapshotHolder();
					layer.data = readBytes();
					layer.encoding = readLong();
					if (hasTagBefore(162, e_len))
						layer.quality = readColor(162);
					if (hasTagBefore(131, e_len))
						layer.selected = readBoolean(131);
					seek(e_len);
					v_vct.addElement(layer);
				}
				item.layers = new SnapshotHolder[v_vct.size()];
				v_vct.copyInto(item.layers);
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
				seek(j_len);
				break;
			}
			}
		}
		int f_x = 0;
		int f_y = 0;
		if (hasTagBefore(167, c_len)) {
			int h_len = expectTag(167);
			format = readLong();
			f_x = LayoutBox.heightByUnit(readShort(), format);
			f_y = LayoutBox.widthByUnit(readShort(), format);
			// The read value is added to the canvas size, so negative values measure back from the
			// right and bottom edges.
			item.width = MainCanvas.width + LayoutBox.heightByUnit(readShort(), format);
			item.height = MainCanvas.height + LayoutBox.widthByUnit(readShort(), format);

			seek(h_len);
		}
		if (hasTagBefore(168, c_len)) {
			int k_len = expectTag(168);
			format = readLong();
			item.offsetX = LayoutBox.heightByUnit(readShort(), format);
			item.offsetY = LayoutBox.widthByUnit(readShort(), format);
			item.extraWidth = LayoutBox.heightByUnit(readShort(), format);
			item.extraHeight = LayoutBox.widthByUnit(readShort(), format);
			seek(k_len);

			// items of kind 3 or 1 without vertical padding get a
			// default vertical inset
			if (((item.kind == 3) || (item.kind == 1)) &&
				(item.offsetY == 0) && (item.extraHeight == 0)) {
				item.offsetY = LayoutBox.widthToPixels(5);
				item.extraHeight = -LayoutBox.widthToPixels(5);

				if (item.kind == 1) {
					item.anchor = 3;
				}
			}
		}
		// The origin is set only after the offsets are read.
		item.setOriginX(f_x);
		item.setOriginY(f_y);

		if (hasTagBefore(169, c_len)) {
			if (item.cache == null) {
				item.cache = new Hashtable();
			}
			readIntMap(item.cache, 169);
		}

		seek(c_len);
		return item;
	}

	private void readEntry() {
		int b_len = expectTag(97);
		Vector keys = new Vector();
		int tag = readUnsignedByte();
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
			int c_len = expectTag(tag);
			while (position < c_len)
				keys.addElement(readString().toLowerCase());
			seek(c_len);
			break;
		}
		default:
			skipElement();
			break;
		}

		Hashtable hash = new Hashtable();

		int c_len = expectTag(163);
		while (position < c_len) {
			LayoutBox item = readItem(key);
			// Items are keyed by kind, so a later item of the same kind replaces an earlier one.
			hash.put(new Integer(item.kind), item);
		}
		seek(c_len);

		// register this set of items under each key
		int i_len = keys.size();

		for (int c = 0; c < i_len; c++) {
			Hashtable temp;
			// Keys seen for the first time all share one table, so a later merge into any of them
			// also changes the others.
			if ((temp = (Hashtable) itemsByName.get(keys.elementAt(c))) == null) {
				itemsByName.put(keys.elementAt(c), hash);
			} else {
				Enumeration enumeration = hash.keys();
				while (enumeration.hasMoreElements()) {
					Object key_o = enumeration.nextElement();
					temp.put(key_o, hash.get(key_o));
				}
				itemsByName.put(keys.elementAt(c), temp);
			}
		}
		seek(b_len);
	}

	/**
	 * Values come from the short unless useAltValues is on and a 130 tag is present, the reverse
	 * of the choice in readColor.
	 */
	private Hashtable readIntMap(Hashtable hash, int key) {
		int e_len = expectTag(key);
		while (position < e_len) {
			int f_len = expectTag(98);
			int g_key = readLong();
			int g_value = readShort();
			if (hasTagBefore(130, f_len)) {
				int g_tmp = readTaggedInt(130);
				if (MXit.useAltValues) {
					g_value = g_tmp;
				}
			}
			hash.put(new Integer(g_key), new Integer(g_value));
			seek(f_len);
		}
		seek(e_len);
		return hash;
	}

    /**
     * Polls every 100 ms until the canvas is no longer busy, then clears the theme tables so the
     * next ThemeData starts empty. The lock is taken only to clear: a paint in progress needs it
     * for its theme lookups.
     */
    public static void readLength() {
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
