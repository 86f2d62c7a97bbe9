import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scrollable rich-text view: the chat screen of a contact (with the input editor at the bottom),
 * a read-only archive view, and the base of MultiTapEditor.
 *
 * Text is held as laid-out lines. A line is a char[][] of segments; the first char of a segment
 * is its type:
 * 1 colour "#RRGGBB" ([1],[2] = RGB high and low 16 bits), 2 text (chars from index 2),
 * 3 colour reset "#??????", 4 link ([1] = command code, text from index 8; its data object is kept
 * in linkData), 5 progress bar ([1],[2] = position, [3],[4] = total), 6 theme style ([1] = style),
 * 7 image ([2] = sprite index, [4] = 0), 8 state at the start of a continuation line,
 * '\t' style toggle ([1] = 1 bold, 2 italic, 4 underline), 11 end of an entry header,
 * '\f' line break, '\n' emoticon ([1] = sprite index, the code from index 2),
 * 15 size change ([1] = 1 larger, 0 smaller).
 * An entry (message, system line, progress line) is its first line plus the lines that follow it
 * and start with a state segment.
 */
public class TextLayout extends MenuScreen {
	static final char COLOR = '\u0001', TEXT = '\u0002', RESET = '\u0003', LINK = '\u0004', PROGRESS = '\u0005',
		STYLE = '\u0006', IMAGE = '\u0007', STATE = '\u0008', MARK = '\t', ENTRY = '\u000b', BREAK = '\f',
		EMOTICON = '\n', SIZE = '\u000f';

	private static final int MAX_INPUT = 1000;
	private static final int PROGRESS_WIDTH = 50;
	private static final int LINK_COLOR = 0x0000C0;
	private static final int FOCUS_FILL = 0xB8D0F0;

	public Vector lines = new Vector();
	public int rowHeight;
	public int scrollLine, firstVisibleLine;
	public int boxWidth, boxHeight;
	public int scrollIndicator;
	public boolean invalidated, hasLiveItems;
	public Contact contact;
	/** Line where an archive inserts its messages; -1 appends. */
	public int baseIndex = -1;
	public int displayMode;
	/** The chat input, null in a read-only view. */
	public MultiTapEditor input;

	private int state;
	private int notifications;
	private Object focus;
	private boolean follow = true;
	private int wrapWidth;
	private int maxTop, lastVisible;
	private Vector pending = new Vector();
	private Vector liveItems = new Vector();
	private int lastPointerY;

	/** Font of all text; set from the content box of the chat. */
	static Font textFont;
	private static Hashtable linkData = new Hashtable();
	private static Hashtable progressOwners = new Hashtable();
	/** While a chat message renders: commands to run once it is shown, else null. */
	private static Vector commandSink;
	private static ChatMessage renderOwner;
	private static String[] codes = new String[0];
	private static int codesSize = -1;

	/** Read-only view (archive) or, with a null parent and title, the base of MultiTapEditor. */
	public TextLayout(BaseScreen parent, String title, int kind, int slot) {
		super(parent, title, kind, slot);
		updateMetrics();
	}

	/** Chat screen of a contact. */
	public TextLayout(Display display, String title, int slot, Contact contact) {
		super(null, title, 3, slot);
		this.contact = contact;
		updateMetrics();
	}

	/** Makes the chat live: the input editor and the open state. */
	public void init() {
		if (input == null) {
			input = new MultiTapEditor(8, 7);
			input.parent = this;
			input.owner = contact;
			input.setMaxLength(MAX_INPUT);
			// the editor's clear command (added while it holds text) shows among the chat's soft keys
			input.commands = commands;
		}
		state = 1;
	}

	public int getState() {
		return state;
	}

	/** True while this chat is the screen on display, alone or as the current tab. */
	public boolean isActive() {
		BaseScreen cur = MainCanvas.currentScreen();
		return cur == this || (cur instanceof PagedList && ((PagedList) cur).getCurrent() == this);
	}

	/** The key of the chat in the tab strip's unread marks: its title, as the strip compares titles. */
	public String getKey() {
		return getTitle();
	}

	public int getNotificationCount() {
		return notifications;
	}

	/** Closes the chat: drops its messages from the cache and its lines. */
	public void dispose() {
		clear();
		state = 0;
		notifications = 0;
	}

	public void clear() {
		ChatMessage.evictFor(this);
		synchronized (lines) {
			releaseLines(lines, 0, lines.size(), true, true);
			lines.removeAllElements();
			firstVisibleLine = scrollLine = 0;
			focus = null;
			follow = true;
		}
		MainCanvas.requestRepaint();
	}

	public boolean hasQueued() {
		return !pending.isEmpty();
	}

	/** Shows the first message held back as the user's own. */
	public void dequeue() {
		if (!pending.isEmpty()) {
			ChatMessage m = (ChatMessage) pending.elementAt(0);
			pending.removeElementAt(0);
			addMessage(m.contact, m, 1);
		}
	}

	public boolean hasPending() {
		return hasQueued();
	}

	public void commitPending() {
		while (hasQueued()) {
			dequeue();
		}
	}

	public boolean isDiscarded(ChatMessage m) {
		return m.startPos == null || !lines.contains(m.startPos);
	}

	// ---------------------------------------------------------------- adding content

	/** Text of the user (kind 1), a contact (2) or the system (4) as a message of the chat. */
	public void addText(Contact c, String text, int kind) {
		ChatMessage m = new ChatMessage(c, text);
		m.flags |= 0x200;
		addMessage(c, m, kind);
	}

	public int addMessage(Contact c, ChatMessage msg, int kind) {
		return addMessage(c, msg, kind, -1);
	}

	/**
	 * Shows a message at line linePos (-1 appends): a header with the sender, then its body. An
	 * incoming message runs its server commands once it is shown. Returns its first line index.
	 */
	public int addMessage(Contact c, ChatMessage msg, int kind, int linePos) {
		Vector commands = new Vector();
		int pos = show(c, msg, kind, linePos, kind == 2 ? commands : null);
		if (msg.contact != null) {
			msg.addToCache();
		}
		if (state == 0) {
			state = 1;
		}
		if (kind == 2 && !isActive()) {
			notifications++;
		}
		for (int i = 0; i < commands.size(); i++) {
			((CommandMessage) commands.elementAt(i)).process(c);
		}
		return pos;
	}

	/** Renders a message under its header and inserts it; commands, if given, collects its server commands. */
	private int show(Contact c, ChatMessage msg, int kind, int linePos, Vector commands) {
		Vector segs = new Vector();
		if (kind == 1) {
			msg.state = 1;
			addEntry(1, 0, MXit.ownContact.nick, null, msg.timestamp, segs);
		} else if (kind == 4) {
			msg.state = 4;
			addEntry(4, 4, "", null, msg.timestamp, segs);
		} else {
			String heading = c != null ? msg.stripHeader(c) : null;
			String from = heading != null ? heading : (c != null ? c.nick : "");
			addEntry(2, 0, from, null, msg.timestamp, segs);
		}
		synchronized (TextLayout.class) {
			commandSink = commands;
			renderOwner = msg;
			try {
				msg.render(c, segs);
			} finally {
				commandSink = null;
				renderOwner = null;
			}
		}
		int pos = insertMessage(msg, segs, linePos, -1);
		RemoteImageSprite.startLoader();
		MainCanvas.requestRepaint();
		return pos;
	}

	/** Wraps the segments of a message and inserts them at line pos (-1 appends), first removing replace lines there. */
	public int insertMessage(ChatMessage msg, Vector segs, int pos, int replace) {
		Vector wrapped = wrapLines(segs, textWidth(), rowHeight);
		if (wrapped.isEmpty()) {
			wrapped.addElement(new char[][] { { ENTRY, 0 } });
		}
		synchronized (lines) {
			if (pos < 0 || pos > lines.size()) {
				pos = lines.size();
			}
			for (int i = 0; i < replace && pos < lines.size(); i++) {
				lines.removeElementAt(pos);
			}
			for (int i = 0; i < wrapped.size(); i++) {
				lines.insertElementAt(wrapped.elementAt(i), pos + i);
			}
			if (pos < firstVisibleLine) {
				firstVisibleLine += wrapped.size();
			}
			if (msg != null) {
				msg.startPos = wrapped.firstElement();
				msg.lineCount = wrapped.size();
			}
		}
		return pos;
	}

	/** A system line (grey, no sender) at line linePos (-1 appends). */
	public void addSystemMessage(String text, int linePos) {
		Vector segs = new Vector();
		addEntry(4, 4, "", null, 0, segs);
		addText(text, segs);
		insertMessage(null, segs, linePos, -1);
		MainCanvas.requestRepaint();
	}

	/** Appends text as a system line, used by archives. */
	public void setText(String text, int kind) {
		addSystemMessage(text, -1);
	}

	/** Lines of an entry, from startPos (its first line). */
	public Vector copyLines(Object startPos, int count) {
		Vector v = new Vector();
		synchronized (lines) {
			int i = lines.indexOf(startPos);
			for (int n = 0; i >= 0 && n < count && i < lines.size(); n++, i++) {
				v.addElement(lines.elementAt(i));
			}
		}
		return v;
	}

	/** Removes count lines from startPos; returns the index they stood at, or -1. */
	public int removeLines(Object startPos, int count, boolean both, boolean sender, boolean top) {
		int i;
		synchronized (lines) {
			if ((i = lines.indexOf(startPos)) < 0) {
				return -1;
			}
			count = Math.min(count, lines.size() - i);
			releaseLines(lines, i, count, true, true);
			for (int n = 0; n < count; n++) {
				if (focusIn((char[][]) lines.elementAt(i))) {
					focus = null;
				}
				lines.removeElementAt(i);
			}
			if (i < firstVisibleLine) {
				firstVisibleLine = Math.max(i, firstVisibleLine - count);
			}
		}
		MainCanvas.requestRepaint();
		return i;
	}

	private boolean focusIn(char[][] line) {
		for (int j = 0; j < line.length; j++) {
			if (line[j] == focus) {
				return true;
			}
		}
		return false;
	}

	/** Releases the images (and, with links, the link data) of count rows from from. */
	public void releaseLines(Vector rows, int from, int count, boolean images, boolean links) {
		for (int i = from; i < from + count && i < rows.size(); i++) {
			char[][] line = (char[][]) rows.elementAt(i);
			for (int j = 0; j < line.length; j++) {
				char[] seg = line[j];
				if (seg[0] == IMAGE && images) {
					RemoteImageSprite.releaseAt(seg[2]);
				} else if (seg[0] == LINK && links) {
					linkData.remove(seg);
				} else if (seg[0] == PROGRESS) {
					progressOwners.remove(seg);
				}
			}
		}
	}

	// ---------------------------------------------------------------- transfers

	/** A line "text name [bar]" at line linePos (-1 appends); returns its bar. */
	public char[] createProgress(int textId, String name, int pos, int total, int linePos) {
		Vector segs = new Vector();
		addEntry(4, 4, "", null, 0, segs);
		addText(MXit.getString(textId) + " " + name + " ", segs);
		char[] bar = newProgress(pos, total, segs);
		progressOwners.put(bar, this);
		insertMessage(null, segs, linePos, -1);
		if (state == 0) {
			state = 1;
		}
		MainCanvas.requestRepaint();
		return bar;
	}

	/** Removes the line that holds the bar. */
	public void removeProgress(char[] bar) {
		if (bar == null) {
			return;
		}
		Object first = entryOf(bar);
		if (first != null) {
			removeLines(first, entryLength(first), true, false, false);
		}
		progressOwners.remove(bar);
	}

	public static char[] newProgress(int pos, int total, Vector line) {
		char[] bar = { PROGRESS, (char) (pos >>> 16), (char) pos, (char) (total >>> 16), (char) total };
		line.addElement(bar);
		return bar;
	}

	public static void updateProgress(int pos, char[] bar) {
		if (bar != null) {
			bar[1] = (char) (pos >>> 16);
			bar[2] = (char) pos;
			MainCanvas.requestRepaint();
		}
	}

	/** A transfer ended: its progress lines, in every chat, become the line text. */
	public static void setStatus(MediaResource media, String text) {
		char[][] bars = (char[][]) media.progressLabels;
		if (bars == null) {
			return;
		}
		media.progressLabels = null;
		for (int i = 0; i < bars.length; i++) {
			TextLayout chat = (TextLayout) progressOwners.get(bars[i]);
			if (chat != null) {
				Object first = chat.entryOf(bars[i]);
				int pos = first == null ? -1 : chat.removeLines(first, chat.entryLength(first), true, false, false);
				progressOwners.remove(bars[i]);
				if (media.parent != null && text.endsWith(MXit.getString(330))) {
					// a sent file: its line offers to stop sharing it (code 134, MainCanvas)
					Vector segs = new Vector();
					addEntry(4, 4, "", null, 0, segs);
					addText(text + " ", segs);
					addLink(MXit.getString(228), (short) 134, media, MenuScreen.font, segs);
					chat.insertMessage(null, segs, pos, -1);
				} else {
					chat.addSystemMessage(text, pos);
				}
			}
		}
	}

	/** First line of the entry that holds seg, or null. */
	private Object entryOf(char[] seg) {
		synchronized (lines) {
			Object first = null;
			for (int i = 0; i < lines.size(); i++) {
				char[][] line = (char[][]) lines.elementAt(i);
				if (!isContinuation(line)) {
					first = line;
				}
				for (int j = 0; j < line.length; j++) {
					if (line[j] == seg) {
						return first;
					}
				}
			}
		}
		return null;
	}

	private int entryLength(Object first) {
		synchronized (lines) {
			int i = lines.indexOf(first);
			int count = 1;
			while (i >= 0 && i + count < lines.size() && isContinuation((char[][]) lines.elementAt(i + count))) {
				count++;
			}
			return count;
		}
	}

	private static boolean isContinuation(char[][] line) {
		return line.length > 0 && line[0][0] == STATE;
	}

	// ---------------------------------------------------------------- segment builders

	public static void addText(String text, Vector out) {
		if (text == null) {
			return;
		}
		int start = 0;
		int nl;
		while ((nl = text.indexOf('\n', start)) >= 0) {
			addPlain(text.substring(start, nl), out);
			out.addElement(new char[] { BREAK });
			start = nl + 1;
		}
		addPlain(text.substring(start), out);
	}

	private static void addPlain(String s, Vector out) {
		if (s.length() > 0) {
			char[] seg = new char[s.length() + 2];
			seg[0] = TEXT;
			s.getChars(0, s.length(), seg, 2);
			out.addElement(seg);
		}
	}

	/** A link: activating it runs a command of code with data. */
	public static void addLink(String text, short code, Object data, Font font, Vector out) {
		char[] seg = new char[text.length() + 8];
		seg[0] = LINK;
		seg[1] = (char) code;
		text.getChars(0, text.length(), seg, 8);
		if (data != null) {
			linkData.put(seg, data);
		}
		out.addElement(seg);
	}

	/** Theme style of the text that follows: 0 text, 1 own name, 2 contact name, 4 system, 5 secondary. */
	public static void addStyle(int style, Vector out) {
		out.addElement(new char[] { STYLE, (char) style });
	}

	/** Header of an entry: the sender name in its style, ended by the header mark. */
	public static void addEntry(int style, int otherStyle, String from, String to, int time, Vector out) {
		if (from != null && from.length() > 0) {
			addStyle(style, out);
			addPlain(from + ": ", out);
		}
		addStyle(otherStyle, out);
		out.addElement(new char[] { ENTRY, 0 });
	}

	public static int addMessage(String text, ChatMessage msg, Vector out) {
		int before = out.size();
		parseText(text, msg, out);
		return out.size() - before;
	}

	/** Adds the segments of a laid-out line to out, leaving out its line-start state. */
	public static void appendSegments(char[][] line, Vector out, boolean first) {
		for (int i = 0; i < line.length; i++) {
			if (line[i][0] != STATE) {
				out.addElement(line[i]);
			}
		}
	}

	// ---------------------------------------------------------------- markup

	/**
	 * Turns message text into segments. With markup (no message, or message flag 0x200): *bold*,
	 * /italic/, _underline_, .+ and .- sizes, #RRGGBB and #?????? colours, emoticon codes (".{code}"
	 * and the codes of the packs), and "::op=img|...:", "::op=tbl|...:", "::op=cmd|...:" descriptors.
	 */
	public static void parseText(String text, ChatMessage msg, Vector out) {
		if (text == null) {
			return;
		}
		if (msg != null && (msg.flags & 0x200) == 0) {
			addText(text, out);
			return;
		}
		loadCodes();
		StringBuffer buf = new StringBuffer();
		int styles = 0;
		int len = text.length();
		int i = 0;
		while (i < len) {
			char c = text.charAt(i);
			char next = i + 1 < len ? text.charAt(i + 1) : 0;
			int end;
			if (c == '\n') {
				flush(buf, out);
				out.addElement(new char[] { BREAK });
				i++;
			} else if (c == ':' && text.startsWith("::op=", i) && (end = descriptorEnd(text, i + 2)) > 0) {
				flush(buf, out);
				descriptor(text.substring(i, end), msg, out);
				i = end + 1;
			} else if (c == '.' && next == '{' && (end = text.indexOf('}', i + 2)) > 0 && end - i < 40 && emoticon(text.substring(i, end + 1), msg, buf, out)) {
				i = end + 1;
			} else if (c == '.' && (next == '+' || next == '-')) {
				flush(buf, out);
				out.addElement(new char[] { SIZE, (char) (next == '+' ? 1 : 0) });
				i += 2;
			} else if (c == '#' && i + 7 <= len && colour(text.substring(i + 1, i + 7), buf, out)) {
				i += 7;
			} else if ((c == '*' || c == '/' || c == '_') && isToggle(text, i, styles)) {
				flush(buf, out);
				int bit = c == '*' ? 1 : c == '/' ? 2 : 4;
				styles ^= bit;
				out.addElement(new char[] { MARK, (char) bit });
				i++;
			} else {
				String code = codeAt(text, i);
				if (code != null && emoticon(code, msg, buf, out)) {
					i += code.length();
				} else {
					buf.append(c);
					i++;
				}
			}
		}
		flush(buf, out);
	}

	private static void flush(StringBuffer buf, Vector out) {
		if (buf.length() > 0) {
			addPlain(buf.toString(), out);
			buf.setLength(0);
		}
	}

	/** A marker toggles a style when it closes one, or when it opens one that closes later; "://" stays text. */
	private static boolean isToggle(String text, int i, int styles) {
		char c = text.charAt(i);
		int bit = c == '*' ? 1 : c == '/' ? 2 : 4;
		if (c == '/' && ((i > 0 && (text.charAt(i - 1) == ':' || text.charAt(i - 1) == '/')) || (i + 1 < text.length() && text.charAt(i + 1) == '/'))) {
			return false;
		}
		return (styles & bit) != 0 || text.indexOf(c, i + 1) > i + 1;
	}

	private static boolean colour(String hex, StringBuffer buf, Vector out) {
		if (hex.equals("??????")) {
			flush(buf, out);
			out.addElement(new char[] { RESET });
			return true;
		}
		try {
			if (hex.charAt(0) == '-' || hex.charAt(0) == '+') {
				return false;
			}
			int rgb = Integer.parseInt(hex, 16);
			flush(buf, out);
			out.addElement(new char[] { COLOR, (char) (rgb >>> 16), (char) rgb });
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** An emoticon of a pack, else (".{code}" in a chat message) one fetched from the server. */
	private static boolean emoticon(String code, ChatMessage msg, StringBuffer buf, Vector out) {
		int index = Pack.getFrameIndex(code);
		if (index < 0 && code.startsWith(".{") && msg != null && renderOwner == msg && msg.contact != null) {
			RemoteImageSprite icon = RemoteImageSprite.loadImage(code, true);
			if (icon != null) {
				icon.setOwner(msg);
				index = icon.getStartIndex();
			}
		}
		if (index < 0) {
			return false;
		}
		flush(buf, out);
		char[] seg = new char[code.length() + 2];
		seg[0] = EMOTICON;
		seg[1] = (char) index;
		code.getChars(0, code.length(), seg, 2);
		out.addElement(seg);
		return true;
	}

	/** The longest pack code (other than ".{..}") at i, or null. */
	private static String codeAt(String text, int i) {
		String[] list = codes;
		for (int k = 0; k < list.length; k++) {
			if (text.startsWith(list[k], i)) {
				return list[k];
			}
		}
		return null;
	}

	private static void loadCodes() {
		Hashtable offsets = Pack.frameOffsets;
		if (offsets.size() == codesSize) {
			return;
		}
		Vector sorted = new Vector();
		for (java.util.Enumeration e = offsets.keys(); e.hasMoreElements();) {
			String code = (String) e.nextElement();
			if (code.length() == 0 || code.startsWith(".{")) {
				continue;
			}
			int k = 0;
			while (k < sorted.size() && ((String) sorted.elementAt(k)).length() >= code.length()) {
				k++;
			}
			sorted.insertElementAt(code, k);
		}
		String[] list = new String[sorted.size()];
		sorted.copyInto(list);
		codes = list;
		codesSize = offsets.size();
	}

	/** Index of the ':' that ends a descriptor: one followed by the end, a space or another ':', not by '/'. */
	private static int descriptorEnd(String text, int from) {
		int len = text.length();
		for (int i = text.indexOf(':', from); i >= 0; i = text.indexOf(':', i + 1)) {
			char next = i + 1 < len ? text.charAt(i + 1) : ' ';
			if (next == ' ' || next == '\n' || next == ':' || next == '\r') {
				return i;
			}
		}
		return -1;
	}

	/** An inline image, a table, or a command: a link when it has a selection text, else run once shown. */
	private static void descriptor(String desc, ChatMessage msg, Vector out) {
		CommandMessage command = CommandMessage.parse(desc);
		if (command == null) {
			return;
		}
		AnimatedSprite sprite = null;
		boolean shown = msg != null && (renderOwner == msg || msg.contact == null);
		if (desc.startsWith("::op=img")) {
			sprite = shown ? RemoteImageSprite.fromDescriptor(msg, command) : null;
		} else if (desc.startsWith("::op=tbl")) {
			sprite = shown && msg.contact != null ? TableForm.open(msg, desc) : null;
		} else if (desc.startsWith("::op=cmd")) {
			if (msg == null || msg.contact == null) {
				return;
			}
			command.setOwner(msg.contact);
			String sel = command.get(14);
			if (sel != null) {
				addLink(sel, (short) 31, command, MenuScreen.font, out);
			} else if (commandSink != null && renderOwner == msg) {
				commandSink.addElement(command);
			}
			return;
		}
		if (sprite != null) {
			out.addElement(new char[] { IMAGE, 0, (char) sprite.startIndex, 0, 0 });
		}
	}

	public static boolean hasMarkup(Vector rows) {
		for (int i = 0; i < rows.size(); i++) {
			Object row = rows.elementAt(i);
			char[][] line = row instanceof char[][] ? (char[][]) row : new char[][] { (char[]) row };
			for (int j = 0; j < line.length; j++) {
				char type = line[j][0];
				if (type != TEXT && type != BREAK && type != STATE && type != ENTRY) {
					return true;
				}
			}
		}
		return false;
	}

	/** Copies the text and line breaks of rows (lines or segments) into out as segments. */
	public static void stripMarkup(Vector rows, Vector out) {
		for (int i = 0; i < rows.size(); i++) {
			Object row = rows.elementAt(i);
			char[][] line = row instanceof char[][] ? (char[][]) row : new char[][] { (char[]) row };
			for (int j = 0; j < line.length; j++) {
				char type = line[j][0];
				if (type == TEXT || type == BREAK) {
					out.addElement(line[j]);
				} else if (type == LINK) {
					addPlain(new String(line[j], 8, line[j].length - 8), out);
				}
			}
		}
	}

	// ---------------------------------------------------------------- fonts and measuring

	static Font baseFont() {
		if (textFont != null) {
			return textFont;
		}
		return defaultFont != null ? defaultFont : Font.getDefaultFont();
	}

	/** Font for style bits (1 bold, 2 italic, 4 underline, as Font styles) and size step. */
	private static Font fontFor(int style, int size) {
		Font base = baseFont();
		int fontSize = size > 0 ? Font.SIZE_LARGE : size < 0 ? Font.SIZE_SMALL : base.getSize();
		return Font.getFont(base.getFace(), base.getStyle() | style, fontSize);
	}

	public static int stringWidth(Font f, String s) {
		return f.stringWidth(s);
	}

	/** Left bearing of the text; system fonts have none. */
	public static int stringOffset(Font f, String s) {
		return 0;
	}

	public static int fontHeight(Font f) {
		return f.getHeight();
	}

	public void updateMetrics() {
		rowHeight = baseFont().getHeight();
	}

	public int lineCount() {
		return lines.size();
	}

	/** Style bits, size step, colour mode (0 default, 1 rgb, 2 theme style) and colour, tracked through a line. */
	private static final class Pen {
		int style, size, mode, color;

		void load(char[] seg) {
			style = seg[1];
			size = seg[2] - 8;
			mode = seg[3];
			color = seg[4] << 16 | seg[5];
		}

		char[] save() {
			return new char[] { STATE, (char) style, (char) (size + 8), (char) mode, (char) (color >>> 16), (char) color };
		}

		/** Applies a zero-width segment; false if seg is not one. */
		boolean apply(char[] seg) {
			switch (seg[0]) {
			case STATE:
				load(seg);
				return true;
			case MARK:
				style ^= seg[1];
				return true;
			case SIZE:
				size = Math.max(-1, Math.min(1, size + (seg[1] > 0 ? 1 : -1)));
				return true;
			case COLOR:
				mode = 1;
				color = seg[1] << 16 | seg[2];
				return true;
			case RESET:
				mode = 0;
				return true;
			case STYLE:
				mode = seg[1] == 0 ? 0 : 2;
				color = seg[1];
				return true;
			case ENTRY:
			case BREAK:
				return true;
			}
			return false;
		}

		Font font() {
			return fontFor(style, size);
		}
	}

	/** Width of a segment that is not zero-width; the font is the pen's. */
	private static int segWidth(char[] seg, Font f) {
		switch (seg[0]) {
		case TEXT:
			return f.charsWidth(seg, 2, seg.length - 2);
		case LINK:
			return f.charsWidth(seg, 8, seg.length - 8);
		case PROGRESS:
			return PROGRESS_WIDTH + 2;
		case EMOTICON: {
			AnimatedSprite sprite = AnimatedSprite.findByIndex(seg[1]);
			if (sprite instanceof RemoteImageSprite && !sprite.hasSprite()) {
				return f.charsWidth(seg, 2, seg.length - 2);
			}
			return sprite.width + 1;
		}
		case IMAGE: {
			RemoteImageSprite remote = RemoteImageSprite.findImageAt(seg[2]);
			if (remote == null) {
				return AnimatedSprite.findByIndex(seg[2]).width;
			}
			return Math.max(remote.displayWidth, remote.width) + 1;
		}
		}
		return 0;
	}

	private static int segHeight(char[] seg, Font f) {
		switch (seg[0]) {
		case EMOTICON:
			return AnimatedSprite.findByIndex(seg[1]).height;
		case IMAGE: {
			RemoteImageSprite remote = RemoteImageSprite.findImageAt(seg[2]);
			if (remote == null) {
				return AnimatedSprite.findByIndex(seg[2]).height;
			}
			return Math.max(remote.displayHeight, remote.height);
		}
		}
		return f.getHeight();
	}

	public static int measureWidth(char[][] line) {
		Pen pen = new Pen();
		int w = 0;
		for (int i = 0; i < line.length; i++) {
			if (!pen.apply(line[i])) {
				w += segWidth(line[i], pen.font());
			}
		}
		return w;
	}

	/** Pixel height of a line: its tallest text or image, plus a gap above an entry's first line. */
	public int rowHeight(char[][] line) {
		Pen pen = new Pen();
		int h = baseFont().getHeight();
		int gap = 0;
		for (int i = 0; i < line.length; i++) {
			if (line[i][0] == ENTRY) {
				gap = 2;
			}
			if (!pen.apply(line[i])) {
				h = Math.max(h, segHeight(line[i], pen.font()));
			}
		}
		return h + gap;
	}

	// ---------------------------------------------------------------- wrapping

	/** Wraps segments into lines no wider than width, at spaces where possible and at every line break. */
	public Vector wrapLines(Vector segs, int width, int lineH) {
		Vector out = new Vector();
		Vector cur = new Vector();
		Pen pen = new Pen();
		int x = 0;
		boolean broken = false;
		if (width <= 0) {
			width = Integer.MAX_VALUE;
		}
		for (int i = 0; i < segs.size(); i++) {
			char[] seg = (char[]) segs.elementAt(i);
			if (seg[0] == STATE) {
				continue;
			}
			if (broken) {
				flushLine(out, cur, pen);
				cur.addElement(pen.save());
				x = 0;
				broken = false;
			}
			if (pen.apply(seg)) {
				cur.addElement(seg);
				broken = seg[0] == BREAK;
				continue;
			}
			Font f = pen.font();
			if (seg[0] != TEXT) {
				int w = segWidth(seg, f);
				if (x > 0 && x + w > width) {
					flushLine(out, cur, pen);
					cur.addElement(pen.save());
					x = 0;
				}
				cur.addElement(seg);
				x += w;
				continue;
			}
			int start = 2;
			int end = seg.length;
			while (start < end) {
				int w = f.charsWidth(seg, start, end - start);
				if (x + w <= width) {
					cur.addElement(start == 2 ? seg : piece(seg, start, end));
					x += w;
					break;
				}
				int fit = start;
				while (fit < end && x + f.charsWidth(seg, start, fit + 1 - start) <= width) {
					fit++;
				}
				int cut = fit;
				while (cut > start && seg[cut - 1] != ' ') {
					cut--;
				}
				if (cut == start) {
					if (x > 0) {
						flushLine(out, cur, pen);
						cur.addElement(pen.save());
						x = 0;
						continue;
					}
					cut = Math.max(fit, start + 1);
				}
				cur.addElement(piece(seg, start, cut));
				flushLine(out, cur, pen);
				cur.addElement(pen.save());
				x = 0;
				start = cut;
			}
		}
		if (cur.size() > 0 && !(cur.size() == 1 && ((char[]) cur.elementAt(0))[0] == STATE)) {
			flushLine(out, cur, pen);
		}
		return out;
	}

	private static char[] piece(char[] seg, int start, int end) {
		char[] p = new char[end - start + 2];
		p[0] = TEXT;
		System.arraycopy(seg, start, p, 2, end - start);
		return p;
	}

	private static void flushLine(Vector out, Vector cur, Pen pen) {
		char[][] line = new char[cur.size()][];
		cur.copyInto(line);
		out.addElement(line);
		cur.removeAllElements();
	}

	private int textWidth() {
		if (this instanceof MultiTapEditor) {
			return wrapWidth > 0 ? wrapWidth : width - indent;
		}
		LayoutBox box = getLayoutItem();
		int w = (box != null && box.contentWidth > 0 ? box.contentWidth : width) - 7;
		return w > 0 ? w : width;
	}

	/** Wraps every entry again for the current width and font (theme or size change). */
	public void rewrap() {
		if (this instanceof MultiTapEditor) {
			return;
		}
		updateMetrics();
		int w = textWidth();
		Hashtable moved = new Hashtable();
		synchronized (lines) {
			Vector out = new Vector();
			int i = 0;
			while (i < lines.size()) {
				char[][] first = (char[][]) lines.elementAt(i);
				Vector segs = new Vector();
				appendSegments(first, segs, true);
				int count = 1;
				while (i + count < lines.size() && isContinuation((char[][]) lines.elementAt(i + count))) {
					appendSegments((char[][]) lines.elementAt(i + count), segs, false);
					count++;
				}
				Vector wrapped = wrapLines(segs, w, rowHeight);
				if (wrapped.isEmpty()) {
					wrapped.addElement(first);
				}
				if (i <= firstVisibleLine && firstVisibleLine < i + count) {
					firstVisibleLine = out.size();
				}
				moved.put(first, new Object[] { wrapped.firstElement(), new Integer(wrapped.size()) });
				for (int k = 0; k < wrapped.size(); k++) {
					out.addElement(wrapped.elementAt(k));
				}
				i += count;
			}
			lines.removeAllElements();
			for (int k = 0; k < out.size(); k++) {
				lines.addElement(out.elementAt(k));
			}
			wrapWidth = w;
		}
		Vector cache = ChatMessage.getCache();
		synchronized (cache) {
			for (int i = 0; i < cache.size(); i++) {
				ChatMessage m = (ChatMessage) cache.elementAt(i);
				Object[] to;
				if (m.startPos != null && (to = (Object[]) moved.get(m.startPos)) != null) {
					m.startPos = to[0];
					m.lineCount = ((Integer) to[1]).intValue();
				}
			}
		}
		invalidated = false;
		MainCanvas.requestRepaint();
	}

	public void refresh() {
		super.refresh();
		rewrap();
	}

	/** Renders a message again (after it was unlocked); one whose text is gone is only wrapped again. */
	public void refreshMessage(ChatMessage msg) {
		int pos;
		if (msg.text == null || (pos = removeLines(msg.startPos, msg.lineCount, true, false, false)) < 0) {
			rewrap();
			return;
		}
		show(msg.contact, msg, msg.state == 1 || msg.state == 4 ? msg.state : 2, pos, null);
	}

	public void onUpdate() {
		super.onUpdate();
		invalidated = true;
	}

	public void scrollTo(int topLine) {
		firstVisibleLine = Math.max(0, Math.min(topLine, lines.size() - 1));
		follow = firstVisibleLine >= maxTop;
		MainCanvas.requestRepaint();
	}

	// ---------------------------------------------------------------- links and live items

	/** Adds the links and focusable images of rows from from to links, and their animated sprites to live. */
	public void collectItems(Vector rows, int from, Vector links, Vector live) {
		for (int i = from; i < rows.size(); i++) {
			char[][] line = (char[][]) rows.elementAt(i);
			collectLine(line, links, live);
		}
	}

	private static void collectLine(char[][] line, Vector links, Vector live) {
		for (int j = 0; j < line.length; j++) {
			char[] seg = line[j];
			AnimatedSprite sprite = null;
			if (seg[0] == LINK) {
				links.addElement(seg);
			} else if (seg[0] == EMOTICON) {
				sprite = AnimatedSprite.findByIndex(seg[1]);
			} else if (seg[0] == IMAGE) {
				sprite = AnimatedSprite.findByIndex(seg[2]);
				if (sprite.isRemote()) {
					links.addElement(seg);
				}
			}
			if (sprite != null && live != null && !live.contains(sprite) && (sprite.isAnimated() || sprite instanceof TableForm)) {
				live.addElement(sprite);
			}
		}
	}

	/** The link after (DOWN, RIGHT) or before (UP, LEFT) focus in links, or null at the end. */
	public static Object nextLink(Object focus, Vector links, int gameAction) {
		int i = links.indexOf(focus);
		if (gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT) {
			i++;
		} else if (gameAction == Canvas.UP || gameAction == Canvas.LEFT) {
			i = i < 0 ? links.size() - 1 : i - 1;
		} else {
			return null;
		}
		return i >= 0 && i < links.size() ? links.elementAt(i) : null;
	}

	/** The command a link runs: its code, with its data. Null for anything else. */
	public static AppCommand commandFor(Object link) {
		if (!(link instanceof char[]) || ((char[]) link)[0] != LINK) {
			return null;
		}
		char[] seg = (char[]) link;
		AppCommand cmd = new AppCommand((short) seg[1]);
		cmd.data = linkData.get(seg);
		return cmd;
	}

	/** Runs a link command: a command message (code 31) handles it, else it goes to this screen's listener. */
	public void execute(AppCommand cmd) {
		if (cmd == null) {
			return;
		}
		if (cmd.data instanceof BaseScreen) {
			((BaseScreen) cmd.data).handleCommand(cmd);
		} else {
			handleCommand(cmd);
		}
	}

	private static TableForm tableOf(Object item) {
		if (item instanceof char[] && ((char[]) item)[0] == IMAGE) {
			AnimatedSprite sprite = AnimatedSprite.findByIndex(((char[]) item)[2]);
			if (sprite instanceof TableForm) {
				return (TableForm) sprite;
			}
		}
		return null;
	}

	private void activate(Object item) {
		TableForm table = tableOf(item);
		if (table != null) {
			table.activateCell();
		} else {
			execute(commandFor(item));
		}
		MainCanvas.requestRepaint();
	}

	// ---------------------------------------------------------------- commands and sending

	/**
	 * Send (the editor's code 11, code 28, or the chat menu's 51) sends the input; clear (102) and
	 * edit (213) go to the input; other commands go the usual way.
	 */
	public void handleCommand(AppCommand cmd) {
		if (cmd != null && input != null && (cmd.code == 11 || cmd.code == 28 || cmd.code == 51)) {
			sendInput();
			return;
		}
		if (cmd != null && input != null && (cmd.code == 102 || cmd.code == 213)) {
			input.handleEvent(cmd);
			return;
		}
		super.handleCommand(cmd);
	}

	/** Sends the typed text to the contact and shows it as the user's message. */
	public void sendInput() {
		String text = input.getContent();
		if (contact == null || text.trim().length() == 0) {
			return;
		}
		input.setText("");
		// setText re-wraps only while the editor is the current screen; in a chat the chat is
		input.insertText("", 0);
		ChatSession.sendMessage(contact, text, 1);
		ChatMessage m = new ChatMessage(contact, text);
		m.flags |= 0x200;
		follow = true;
		addMessage(contact, m, 1);
	}

	// ---------------------------------------------------------------- keys and pointer

	public boolean handleKeyEvent(int keyCode, int gameAction) {
		if (this instanceof MultiTapEditor) {
			int rows = ((MultiTapEditor) this).getRowCount();
			if (gameAction == Canvas.UP && firstVisibleLine > 0) {
				firstVisibleLine--;
			} else if (gameAction == Canvas.DOWN && firstVisibleLine + rows < lineCount()) {
				firstVisibleLine++;
			}
			return true;
		}
		if (input != null && (keyCode > 0 || keyCode == -8)) {
			return input.handleKeyEvent(keyCode, gameAction);
		}
		Object focused = focus;
		TableForm table = tableOf(focused);
		if (table != null && gameAction != Canvas.FIRE && table.isHit(gameAction)) {
			MainCanvas.requestRepaint();
			return true;
		}
		switch (gameAction) {
		case Canvas.UP:
		case Canvas.DOWN:
			moveFocus(gameAction);
			return true;
		case Canvas.FIRE:
			if (focused != null) {
				activate(focused);
				return true;
			}
			if (input != null) {
				sendInput();
				return true;
			}
			return false;
		case Canvas.LEFT:
		case Canvas.RIGHT:
			if (input != null && input.getTextLength() > 0) {
				return input.handleKeyEvent(keyCode, gameAction);
			}
			return false;
		}
		return false;
	}

	public void handleKeyRepeat(int keyCode) {
		int gameAction = MainCanvas.instance.getGameAction(keyCode);
		if (input != null && keyCode > 0) {
			input.handleKeyRepeat(keyCode);
		} else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
			handleKeyEvent(keyCode, gameAction);
		}
	}

	/** Moves the focus to the next link in view, or scrolls a line when there is none. */
	private void moveFocus(int gameAction) {
		Vector links = new Vector();
		synchronized (lines) {
			for (int i = firstVisibleLine; i <= lastVisible && i < lines.size(); i++) {
				collectLine((char[][]) lines.elementAt(i), links, null);
			}
		}
		Object current = links.contains(focus) ? focus : null;
		Object next = nextLink(current, links, gameAction);
		if (next != null && (current != null || gameAction == Canvas.DOWN)) {
			focus = next;
		} else {
			int old = firstVisibleLine;
			firstVisibleLine = Math.max(0, Math.min(maxTop, firstVisibleLine + (gameAction == Canvas.DOWN ? 1 : -1)));
			follow = firstVisibleLine >= maxTop;
			if (old == firstVisibleLine && gameAction == Canvas.UP) {
				focus = null;
			}
		}
		MainCanvas.requestRepaint();
	}

	public boolean onPointer(int type, int x, int y) {
		lastPointerY = y;
		if (type != 0 || this instanceof MultiTapEditor) {
			return false;
		}
		if (input != null && y >= input.top && MultiTapEditor.layoutItem != null && y >= MultiTapEditor.layoutItem.originY) {
			input.onEditRequested();
			return true;
		}
		synchronized (lines) {
			LayoutBox box = getLayoutItem();
			int ly = box.contentY;
			for (int i = firstVisibleLine; i <= lastVisible && i < lines.size(); i++) {
				char[][] line = (char[][]) lines.elementAt(i);
				int h = rowHeight(line);
				if (y >= ly && y < ly + h) {
					Object hit = hitSegment(line, x - box.contentX - 2);
					if (hit == null) {
						return false;
					}
					TableForm table = tableOf(hit);
					if (table != null) {
						focus = hit;
						return table.hitTest(x, y);
					}
					focus = hit;
					activate(hit);
					return true;
				}
				ly += h;
			}
		}
		return false;
	}

	private static Object hitSegment(char[][] line, int x) {
		Pen pen = new Pen();
		int sx = 0;
		for (int j = 0; j < line.length; j++) {
			if (pen.apply(line[j])) {
				continue;
			}
			int w = segWidth(line[j], pen.font());
			if (x >= sx && x < sx + w && (line[j][0] == LINK || tableOf(line[j]) != null)) {
				return line[j];
			}
			sx += w;
		}
		return null;
	}

	public boolean onDrag(int x, int y) {
		int step = Math.max(1, rowHeight);
		int delta = (lastPointerY - y) / step;
		if (delta != 0 && !(this instanceof MultiTapEditor)) {
			lastPointerY = y;
			scrollTo(firstVisibleLine + delta);
			return true;
		}
		return false;
	}

	/** Periodic tick: animates the emoticons and tables in view and blinks the input caret. */
	public void onEnter() {
		boolean changed = false;
		for (int i = 0; i < liveItems.size(); i++) {
			changed |= ((AnimatedSprite) liveItems.elementAt(i)).advanceFrame();
		}
		if (input != null) {
			input.tickBlink();
		}
		if (changed) {
			MainCanvas.requestRepaint();
		}
	}

	public void onVisibilityChanged(boolean shown) {
		super.onVisibilityChanged(shown);
		if (shown) {
			notifications = 0;
			if (input != null) {
				MainCanvas.chatScreen = input;
			}
		}
	}

	// ---------------------------------------------------------------- painting

	private int styleColor(int style, int textColor) {
		switch (style) {
		case 1:
		case 3:
			return 0x0000A0;
		case 2:
			return 0xA00000;
		case 4:
		case 5:
			return 0x707070;
		}
		return textColor;
	}

	/** Draws one line with its top at y, the items sitting on its bottom. */
	private void drawLine(Graphics g, char[][] line, int x, int y, int h, Object focused, int textColor, LayoutBox box) {
		Pen pen = new Pen();
		for (int j = 0; j < line.length; j++) {
			char[] seg = line[j];
			if (pen.apply(seg)) {
				continue;
			}
			Font f = pen.font();
			int w = segWidth(seg, f);
			int color = pen.mode == 1 ? pen.color : pen.mode == 2 ? styleColor(pen.color, textColor) : textColor;
			switch (seg[0]) {
			case TEXT:
				g.setFont(f);
				g.setColor(color);
				g.drawChars(seg, 2, seg.length - 2, x, y + h - f.getHeight(), Graphics.TOP | Graphics.LEFT);
				break;
			case LINK: {
				Font linkFont = Font.getFont(f.getFace(), f.getStyle() | Font.STYLE_UNDERLINED, f.getSize());
				int textY = y + h - f.getHeight();
				if (seg == focused) {
					int fill = getColor(10, box);
					g.setColor(fill != 0 ? fill : FOCUS_FILL);
					g.fillRect(x - 1, textY, w + 1, f.getHeight());
					int focusText = getColor(11, box);
					g.setColor(focusText != 0 ? focusText : textColor);
				} else {
					g.setColor(pen.mode == 0 ? LINK_COLOR : color);
				}
				g.setFont(linkFont);
				g.drawChars(seg, 8, seg.length - 8, x, textY, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case PROGRESS: {
				int pos = seg[1] << 16 | seg[2];
				int total = seg[3] << 16 | seg[4];
				int barH = Math.max(4, f.getHeight() - 6);
				int barY = y + h - barH - 2;
				g.setColor(textColor);
				g.drawRect(x, barY, PROGRESS_WIDTH, barH);
				g.setColor(LINK_COLOR);
				g.fillRect(x + 1, barY + 1, total > 0 ? (int) ((long) (PROGRESS_WIDTH - 1) * Math.min(pos, total) / total) : 0, barH - 1);
				break;
			}
			case EMOTICON: {
				AnimatedSprite sprite = AnimatedSprite.findByIndex(seg[1]);
				if (sprite instanceof RemoteImageSprite && !sprite.hasSprite()) {
					g.setFont(f);
					g.setColor(color);
					g.drawChars(seg, 2, seg.length - 2, x, y + h - f.getHeight(), Graphics.TOP | Graphics.LEFT);
				} else {
					sprite.drawAt(g, x, y + h - sprite.height, seg[1]);
				}
				break;
			}
			case IMAGE: {
				AnimatedSprite sprite = AnimatedSprite.findByIndex(seg[2]);
				int imageY = y + h - segHeight(seg, f);
				int focusColor = getColor(10, box);
				// a table draws its focused cell on the paint after drawHighlight, an image its frame after painting
				if (seg == focused && sprite instanceof TableForm) {
					((TableForm) sprite).drawHighlight(x, imageY, focusColor, g);
				}
				g.setColor(textColor);
				sprite.paint(g, x, imageY);
				if (seg == focused && sprite instanceof RemoteImageSprite && !(sprite instanceof TableForm)) {
					((RemoteImageSprite) sprite).drawHighlight(x, imageY, focusColor != 0 ? focusColor : LINK_COLOR, g);
				}
				break;
			}
			}
			x += w;
		}
	}

	/** Paints rows (a table cell's text) from y, aligned in width; the colour in effect is the text colour. */
	public void drawRows(Graphics g, int x, int y, int clipY, int width, int align, Object focus, char[][][] rows) {
		int textColor = g.getColor();
		LayoutBox box = getLayoutItem();
		for (int i = 0; i < rows.length; i++) {
			int h = rowHeight(rows[i]);
			if (y + h >= clipY) {
				int ox = alignOffsetX(align, width, measureWidth(rows[i]));
				drawLine(g, rows[i], x + ox, y, h, focus, textColor, box);
			}
			y += h;
		}
		g.setColor(textColor);
	}

	public void paint(Graphics g, int x, int y) {
		if (this instanceof MultiTapEditor) {
			paintEditor(g, x, y);
			return;
		}
		LayoutBox area = getLayoutItem();
		boolean strip = owner instanceof PagedList && (MainCanvas.displayFlags & 1) == 1 && kind != 11;
		if (strip) {
			// the strip drops its cached view when another thread updates it
			LayoutBox view = ((PagedList) owner).buildView(area);
			if (view != null) area = view;
			g.setColor(0xFFFFFF);
			g.fillRect(area.originX, area.originY, area.width, area.height);
			area.paint(g);
		} else {
			super.paint(g, x, y);
		}
		if (area.font != null && area.font != textFont) {
			textFont = area.font;
			invalidated = true;
		}
		int left = area.contentX + 2;
		int top = area.contentY;
		int bottom = area.originY + area.height;
		if (strip && area.font != null && getTitle().length() > 0) {
			// the strip shows the current chat as an icon: its name heads the view
			g.setFont(area.font);
			g.setColor(area.color);
			g.drawString(MXit.fitText(getTitle(), area.font, area.width - 4), area.originX + area.width / 2, top, Graphics.TOP | Graphics.HCENTER);
			top += area.font.getHeight();
		}
		if (input != null) {
			if (input.left != area.originX || input.width != area.width || input.top != area.originY || input.height != area.height) {
				input.setBounds(area.originX, area.originY, area.width, area.height);
			}
			try {
				input.updateMetrics();
				input.updateLayout(true);
				if (MultiTapEditor.layoutItem != null) {
					bottom = Math.min(bottom, MultiTapEditor.layoutItem.originY);
				}
			} catch (RuntimeException e) {
				// no editor box before a theme gives one
			}
		}
		if (invalidated || wrapWidth != textWidth()) {
			rewrap();
		}
		notifications = 0;
		if (input != null) {
			MainCanvas.chatScreen = input;
		}
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(area.originX, top, area.width, bottom - top);
		int textColor = area.color;
		Vector live = new Vector();
		synchronized (lines) {
			int count = lines.size();
			int room = bottom - top;
			int used = 0;
			int topLine = count;
			while (topLine > 0 && used + rowHeight((char[][]) lines.elementAt(topLine - 1)) <= room) {
				used += rowHeight((char[][]) lines.elementAt(--topLine));
			}
			maxTop = topLine;
			if (follow || firstVisibleLine > maxTop) {
				firstVisibleLine = maxTop;
			}
			scrollLine = firstVisibleLine;
			int ly = top;
			lastVisible = firstVisibleLine - 1;
			for (int i = firstVisibleLine; i < count && ly < bottom; i++) {
				char[][] line = (char[][]) lines.elementAt(i);
				int h = rowHeight(line);
				drawLine(g, line, left, ly, h, focus, textColor, area);
				collectLine(line, new Vector(), live);
				if (ly + h <= bottom) {
					lastVisible = i;
				}
				ly += h;
			}
			if (maxTop > 0) {
				int barH = Math.max(4, room * Math.max(1, lastVisible - firstVisibleLine + 1) / count);
				int barY = top + (room - barH) * Math.min(firstVisibleLine, maxTop) / maxTop;
				g.setColor(0x808080);
				g.fillRect(area.originX + area.width - 3, barY, 2, barH);
			}
		}
		liveItems = live;
		g.setClip(cx, cy, cw, ch);
		if (input != null && MultiTapEditor.layoutItem != null) {
			input.paint(g, x, y);
		}
	}

	/** The editor box with its visible rows and the caret. */
	private void paintEditor(Graphics g, int x, int y) {
		MultiTapEditor ed = (MultiTapEditor) this;
		LayoutBox box = ed.getLayoutItem();
		if (box == null) {
			return;
		}
		// an inline field's box is laid out below the field (at its anchor + field height): paint it over the field
		int dy = ed.isSpecialType() && MultiTapEditor.lineHeight > 0 ? MultiTapEditor.lineHeight + box.offsetY - box.extraHeight : 0;
		g.translate(0, -dy);
		if (box.image != null || box.layers != null || box.getBackgroundColor() != 0) {
			box.paint(g);
		} else if (!ed.isSpecialType()) {
			// a plain inline field is not filled over its form's field: the mode label is painted before this box
			g.setColor(0xFFFFFF);
			g.fillRect(box.originX, box.originY, box.width, box.height);
			g.setColor(0x808080);
			g.drawRect(box.originX, box.originY, box.width - 1, box.height - 1);
		}
		int lh = MultiTapEditor.lineHeight > 0 ? MultiTapEditor.lineHeight : rowHeight;
		int lx = box.contentX;
		int ly = box.contentY;
		int rows = Math.max(1, ed.getRowCount());
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(box.originX, box.originY, box.width, box.height);
		synchronized (lines) {
			for (int i = firstVisibleLine; i < lines.size() && i < firstVisibleLine + rows; i++) {
				drawLine(g, (char[][]) lines.elementAt(i), lx, ly + (i - firstVisibleLine) * lh, lh, null, box.color, box);
			}
			int cursorLine = ed.getCursorLine();
			if (cursorLine >= firstVisibleLine && cursorLine < firstVisibleLine + rows) {
				int caretX = cursorLine < lines.size() ? caretOffset((char[][]) lines.elementAt(cursorLine), ed.getCursorOffset()) : 0;
				ed.paintCaret(g, lx + caretX, ly + (cursorLine - firstVisibleLine) * lh);
			}
		}
		g.setClip(cx, cy, cw, ch);
		g.translate(0, dy);
	}

	/** Pixel x of the caret after offset characters of a line, counted as the editor counts them. */
	private static int caretOffset(char[][] line, int offset) {
		Pen pen = new Pen();
		int x = 0;
		for (int j = 0; j < line.length && offset > 0; j++) {
			char[] seg = line[j];
			switch (seg[0]) {
			case TEXT: {
				int chars = Math.min(offset, seg.length - 2);
				x += pen.font().charsWidth(seg, 2, chars);
				offset -= chars;
				break;
			}
			case COLOR:
			case RESET:
				offset -= 7;
				break;
			case SIZE:
				offset -= 2;
				break;
			case MARK:
				offset -= 1;
				break;
			case EMOTICON:
				offset -= seg.length - 2;
				x += segWidth(seg, pen.font());
				break;
			}
			pen.apply(seg);
		}
		return x;
	}
}
