import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
	The application canvas: holds the current screen, paints canvas screens with a status line and
	the soft-key labels, turns keys and taps into the screen's handlers and commands, shows LCDUI
	screens and alerts through the Display, runs the periodic tick and is the central handler of
	the commands posted to it.
*/
public class MainCanvas extends Canvas implements EventHandler {

	public static MainCanvas instance;
	public static Display display;

	/** Canvas size; screenWidth/screenHeight are the same values (used to reset the clip). */
	public static int width, height, screenWidth, screenHeight;
	/** Bit 0: draw the extra chrome (tab strip, input-mode label). */
	public static int displayFlags = 1;
	/** Paint mode; CameraCanvas sets 27 before it paints through this canvas. */
	public static int renderMode;
	/** True while a frame is painted. */
	public static boolean busy;
	/** Application state; 4 = signed out and ending. */
	public static int state;
	/** Contact of the chat on screen. */
	public static Contact session;
	/** The contact list (root) screen under its several names. */
	public static BaseScreen rootScreen, defaultScreen;
	/** The open chat screen (its owner is the contact). */
	public static BaseScreen chatScreen;
	/** Strip of open chats. */
	public static PagedList chatList;
	/** Contact list view: repaintMode != 0 rebuilds the list on the next tick. */
	public static MainCanvas contactView;
	public int repaintMode;
	/** Target of showStatus/showStatusText: the status line of this canvas. */
	public static Object statusLine;
	/** Commands on the left soft key, the right soft key and the select key. */
	public static AppCommand leftCommand, rightCommand, selectCommand;
	public static int softKeyState;
	/** Avatar record (0x0E) type that fills a contact's first avatar slot (type 96 fills the second). */
	public static int avatarType = 95;
	/** Server time base (s) from the sign-in reply. */
	public static int elapsedBase;
	public static int notificationCount;
	public boolean[] loaded = new boolean[16];
	public int index;
	/** Progress of HTTP downloads is shown when set. */
	public boolean showProgress = true;

	private BaseScreen current;
	private MenuScreen popup;
	private MultiTapEditor pickerEditor;
	private BaseScreen pickerScreen;
	private BaseScreen returnScreen;
	private MenuScreen loginForm, inviteForm, statusForm, renameForm, smsForm, exportForm, pickForm, groupInviteForm;
	/** Group chat name to the contacts this phone put in it (new group chat, invitation) in this run, less those it removed. */
	private static Hashtable groupMembers = new Hashtable();
	private static String groupInvitee;
	private MediaResource pendingMedia;
	private ChatMessage pendingLocked;
	private Contact pickGroup;
	private AppCommand optionsCommand, signInCommand, addCommand, statusCommand;
	private AppCommand smsCommand, settingsCommand, profileCommand, ownProfileCommand, groupCommand, broadcastCommand, removeMembersCommand, groupInviteCommand;
	private static final short PICKED = 240, SKIN = 241, TEXT_SIZE = 242, PRESENCE = 243, MOOD = 244;
	private static String statusText, progressLabel;
	private static int progressValue = -1, progressTotal;
	private static boolean repaintPending, relayoutPending;
	private Timer uiTimer, netTimer;

	private static final int CONTACT_LIST = 32, SIGN_IN = 31, FORM = 33, PROMPT = 34, POPUP = 27, CHATS = 20;

	public MainCanvas() {
		setFullScreenMode(true);
		contactView = this;
		sizeChanged(getWidth(), getHeight());
	}

	/** Shows the first screen and starts the tick. */
	public void start() {
		if (BaseScreen.defaultListener == null) {
			BaseScreen.defaultListener = this;
		}
		MXit.active = true;
		state = 0;
		optionsCommand = new AppCommand(AppCommand.options);
		signInCommand = new AppCommand(46, 4, 1, (short) 100);
		addCommand = new AppCommand(2004, 1, 2, (short) 230);
		statusCommand = new AppCommand(2009, 1, 3, (short) 231);
		smsCommand = new AppCommand(1146, 1, 4, (short) 232);
		settingsCommand = new AppCommand(208, 1, 9, (short) 233);
		profileCommand = new AppCommand(2016, 1, 5, (short) 234);
		ownProfileCommand = new AppCommand(2017, 1, 6, (short) 235);
		groupCommand = new AppCommand(2020, 1, 7, (short) 236);
		broadcastCommand = new AppCommand(2021, 1, 8, (short) 237);
		removeMembersCommand = new AppCommand(2030, 1, 8, (short) 238);
		groupInviteCommand = new AppCommand(2032, 1, 7, (short) 245);
		if (rootScreen == null) {
			MenuScreen root = new MenuScreen(null, 2002, 0, CONTACT_LIST);
			root.setCommandListener(this);
			root.addCommand(addCommand);
			root.addCommand(statusCommand);
			root.addCommand(profileCommand);
			root.addCommand(ownProfileCommand);
			root.addCommand(AppCommand.settings);
			root.addCommand(AppCommand.receive);
			root.addCommand(groupCommand);
			root.addCommand(groupInviteCommand);
			root.addCommand(broadcastCommand);
			root.addCommand(smsCommand);
			root.addCommand(settingsCommand);
			root.addCommand(AppCommand.back);
			rootScreen = defaultScreen = root;
		}
		if (MXit.chatListEnabled && chatList == null) {
			chatList = new PagedList(rootScreen, 2003, CHATS);
			chatList.setCommandListener(this);
		}
		refreshContacts();
		if (MXit.hasAccount()) {
			show(rootScreen);
			signIn();
		}
		else {
			showLoginForm(null);
		}
		if (uiTimer == null) {
			uiTimer = new Timer();
			uiTimer.schedule(new TimerTask() { public void run() { tick(); } }, 40, 40);
			netTimer = new Timer();
			netTimer.schedule(new TimerTask() { public void run() { netTick(); } }, 1000, 1000);
		}
	}

	/** Stops the tick and closes the session. */
	public void stop() {
		if (uiTimer != null) {
			uiTimer.cancel();
			netTimer.cancel();
			uiTimer = netTimer = null;
		}
		ChatSession.shutdown();
	}

	private static void netTick() {
		try {
			ChatSession.checkTimeouts();
			ChatSession.checkIdle();
			ChatSession.recoverFromError();
			ChatSession.processPendingConnect();
			ChatSession.scheduleSync();
		} catch (Throwable t) { }
	}

	/** One UI tick: the screen's periodic hook, caret blink, pending layout and repaint. */
	public static void tick() {
		MainCanvas c = instance;
		if (c == null) return;
		try {
			BaseScreen s = c.current;
			if (c.repaintMode != 0) {
				c.repaintMode = 0;
				refreshContacts();
			}
			if (s != null && s.displayable == null) {
				if (relayoutPending && s instanceof MenuScreen) {
					relayoutPending = false;
					((MenuScreen) s).refresh();
				}
				s.onEnter();
				if (s instanceof MultiTapEditor) ((MultiTapEditor) s).tickBlink();
				if (s.onTimer(0, System.currentTimeMillis(), false)) repaintPending = true;
			}
			// the voice recorder's timer: seconds recorded of at most 60, then the recording stops
			AudioRecorderScreen recorder = AudioRecorderScreen.instance;
			if (recorder != null && recorder.startTime != -1L) {
				long sec = (System.currentTimeMillis() - recorder.startTime) / 1000;
				String time = "00:" + (sec < 10 ? "0" : "") + Math.min(sec, 60) + "/00:60";
				if (!time.equals(recorder.timeLabel.getText())) { recorder.timeLabel.setText(time); repaintPending = true; }
				if (sec >= 60) AppCommand.post(new AppCommand((short) 77), recorder);
			}
			if (repaintPending) {
				repaintPending = false;
				c.repaint();
			}
		} catch (Throwable t) { }
	}

	// ---------------------------------------------------------------- screens

	/** The canvas screen on display (under an LCDUI helper screen: the nearest canvas screen below it). */
	public static MenuScreen currentScreen() {
		BaseScreen s = instance == null ? null : instance.current;
		while (s != null && !(s instanceof MenuScreen)) s = s.parent;
		return s != null ? (MenuScreen) s : (MenuScreen) rootScreen;
	}

	public static BaseScreen getCurrentScreen() {
		return instance == null ? null : instance.current;
	}

	/** The current screen; for a popup or an inline editor, the screen below it. */
	public static BaseScreen getTopScreen() {
		BaseScreen s = getCurrentScreen();
		while (s != null && (s.type == POPUP || isInlineEditor(s)) && s.parent != null) {
			s = s.parent;
		}
		return s == null ? rootScreen : s;
	}

	public static boolean isCurrentScreen(int slot) {
		BaseScreen s = currentScreen();
		return s != null && s.type == slot;
	}

	public static boolean isActive(TextLayout t) {
		BaseScreen s = currentScreen();
		return t != null && (s == t || (s == chatList && chatList.getCurrent() == t));
	}

	public static boolean isOnline() {
		return MXit.online;
	}

	/** A chat is open. */
	public static boolean isReady() {
		return session != null;
	}

	/** The chat on screen, else the top screen. */
	public static BaseScreen activeScreen() {
		return session != null ? session.getSession() : getTopScreen();
	}

	private static boolean isInlineEditor(BaseScreen s) {
		return s instanceof MultiTapEditor && ((MultiTapEditor) s).isSpecialType();
	}

	public void showScreen(BaseScreen s) {
		show(s);
	}

	public void setScreen(BaseScreen s) {
		show(s);
	}

	/** Shows status text id with s; finish() ends that flow. */
	public void setScreen(int textId, BaseScreen s) {
		returnScreen = s;
		showStatus(textId, null);
		show(s);
	}

	public void finish() {
		statusText = null;
		show(returnScreen != null ? returnScreen : currentScreen());
		returnScreen = null;
	}

	public void pushScreen(BaseScreen s) {
		if (s != null && s.parent == null && s != current) s.setParent(getTopScreen());
		show(s);
	}

	/** Makes a screen current: LCDUI screens through the Display, canvas screens on this canvas. */
	public void show(BaseScreen s) {
		if (s == null) s = rootScreen;
		if (s == null) return;
		// a screen built with no listener (the image view of MediaResource) gets back and exit here
		if (s.commandListener == null) s.setCommandListener(this);
		BaseScreen old = current;
		if (s.type == 76 && old != null) {
			// the symbol picker inserts into the editor it was opened from (a chat's input, also in the strip)
			BaseScreen target = old instanceof PagedList ? ((PagedList) old).getCurrent() : old;
			if (target instanceof TextLayout && !(target instanceof MultiTapEditor)) target = ((TextLayout) target).input;
			if (target instanceof MultiTapEditor) { pickerEditor = (MultiTapEditor) target; pickerScreen = old; }
		}
		if (s != popup) popup = null;
		current = s;
		// a popup or an inline editor keeps the screen below it painted (and laid out)
		boolean over = isInlineEditor(s) || s.type == POPUP, back = old != null && old.parent == s && (isInlineEditor(old) || old.type == POPUP);
		if (old != null && old != s) {
			old.onHide();
			if (old.displayable == null && !(over && s.parent == old) && !back) old.onVisibilityChanged(false);
		}
		if (s instanceof TextLayout && ((TextLayout) s).contact != null) {
			session = ((TextLayout) s).contact;
			chatScreen = s;
		}
		else if (s == chatList && chatList.getCurrent() instanceof TextLayout) {
			// a chat in the strip has the strip as its owner
			session = ((TextLayout) chatList.getCurrent()).contact;
		}
		else if (s == rootScreen) {
			session = null;
			contactsChanged();
		}
		if (s.displayable instanceof Displayable) {
			s.onShow();
			setDisplayed((Displayable) s.displayable);
			return;
		}
		if (s instanceof MenuScreen && !isInlineEditor(s) && s.type != POPUP) {
			MenuScreen m = (MenuScreen) s;
			int top = statusHeight(), h = height - top - softKeyHeight();
			if (m.left != 0 || m.top != top || m.width != width || m.height != h) {
				m.setBounds(0, top, width, h);
			}
		}
		if (old != s) {
			if (!isInlineEditor(s) && !back) s.onVisibilityChanged(true);
			s.onShow();
			// an inline field opened over its form, or from the form's previous field, wraps the text it was given
			if (isInlineEditor(s) && s.parent != null && (old == s.parent || isInlineEditor(old) && old.parent == s.parent)) ((MultiTapEditor) s).updateModeLabel();
		}
		refreshCommands(s);
		// an inline editor opened by painting its form leaves an alert over that form up
		if (display != null && display.getCurrent() != this && !(isInlineEditor(s) && display.getCurrent() instanceof Alert)) {
			setDisplayed(this);
		}
		requestRepaint();
	}

	private static void setDisplayed(Displayable d) {
		display.setCurrent(d);
	}

	/** Goes back one screen. */
	public void back() {
		BaseScreen s = current;
		show(s == null ? rootScreen : s.parent);
	}

	/** Called on back before the target screen is shown: closes a popup. */
	public static void backToMain() {
		if (instance != null) instance.popup = null;
	}

	public static void showCanvas(Canvas c) {
		display.setCurrent(c);
	}

	// ---------------------------------------------------------------- repaint requests

	public static void requestRepaint() {
		repaintPending = true;
		if (instance != null) instance.repaint();
	}

	public static void refresh() {
		requestRepaint();
	}

	/** Re-lays out and repaints the given screen when it is on display. */
	public static void refresh(Object screen) {
		if (screen instanceof MenuScreen && (screen == currentScreen() || isActive(screen instanceof TextLayout ? (TextLayout) screen : null))) {
			((MenuScreen) screen).refresh();
		}
		requestRepaint();
	}

	public static void refreshScreen() {
		requestRepaint();
	}

	/** Re-reads the screen's soft-key commands and repaints. */
	public void refreshScreen(BaseScreen s) {
		refreshCommands(s);
		requestRepaint();
	}

	public static void dismissScreen() {
		requestRepaint();
	}

	public static void resetNavigation() {
		requestRepaint();
	}

	public static void relayout() {
		relayoutPending = true;
		requestRepaint();
	}

	public void updateScreen() {
		requestRepaint();
	}

	public void reloadSettings() {
		if (current != null) current.onUpdate();
		refreshContacts();
	}

	public static void updateContact(Contact c) {
		refreshContacts();
	}

	/** Soft-key commands: right = a back-type command (else exit/help), left = the only other one or the options menu. */
	public void refreshCommands(BaseScreen s) {
		// a change on any screen (such as a chat's input in the strip) re-reads the keys of the current one
		s = current;
		if (s == null || s == popup) return;
		Vector cmds = commandsOf(s);
		AppCommand delete = null;
		if (isInlineEditor(s) && s.parent != null && !s.parent.commands.isEmpty()) {
			// an inline editor offers its form's commands; its Delete (while it holds text) takes the right key
			if (s.commands.contains(AppCommand.signOut)) delete = AppCommand.signOut;
			cmds = s.parent.commands;
		}
		AppCommand right = null;
		for (int i = 0; i < cmds.size(); i++) {
			AppCommand c = (AppCommand) cmds.elementAt(i);
			int type = c.getCommandType();
			// Back/Exit before Cancel/Stop, then the lower priority
			if ((type == Command.BACK || type == Command.EXIT || type == Command.CANCEL || type == Command.STOP)
					&& (right == null || backRank(c) < backRank(right))) {
				right = c;
			}
		}
		// the screen's default Back (added by setParent) comes before Cancel/Stop types
		if (cmds.contains(AppCommand.exit) && (right == null || backRank(right) >= 1000)) right = AppCommand.exit;
		if (right == null && cmds.contains(AppCommand.help)) right = AppCommand.help;
		int rest = cmds.size() - (right == null ? 0 : 1);
		AppCommand left = null;
		if (rest == 1) {
			for (int i = 0; i < cmds.size(); i++) {
				if (cmds.elementAt(i) != right) left = (AppCommand) cmds.elementAt(i);
			}
		}
		else if (rest > 1) {
			left = optionsCommand;
		}
		leftCommand = left;
		rightCommand = delete != null ? delete : right;
		selectCommand = isInlineEditor(s) ? left : null;
		requestRepaint();
	}

	/** The strip of open chats offers the commands of its current chat (it hands them on to it). */
	private static Vector commandsOf(BaseScreen s) {
		return s instanceof PagedList && ((PagedList) s).getCurrent() != null ? ((PagedList) s).getCurrent().commands : s.commands;
	}

	private static int backRank(AppCommand c) {
		int type = c.getCommandType();
		return (type == Command.BACK || type == Command.EXIT ? 0 : 1000) + c.getPriority();
	}

	// ---------------------------------------------------------------- paint

	static int statusHeight() {
		return Font.getDefaultFont().getHeight() + 4;
	}

	private static int softKeyHeight() {
		return Font.getDefaultFont().getHeight() + 4;
	}

	protected void sizeChanged(int w, int h) {
		width = screenWidth = w;
		height = screenHeight = h;
		if (current instanceof MenuScreen) {
			relayoutPending = true;
			BaseScreen s = current;
			current = null;
			show(s);
		}
	}

	public void paint(Graphics g) {
		busy = true;
		try {
			g.setClip(0, 0, width, height);
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, width, height);
			BaseScreen s = current;
			if (s != null && s.displayable == null) {
				if ((isInlineEditor(s) || s == popup) && s.parent != null) {
					paintScreen(g, s.parent);
				}
				paintScreen(g, s);
			}
			g.setClip(0, 0, width, height);
			paintChrome(g);
		} catch (Throwable t) {
		} finally {
			renderMode = 0;
			busy = false;
		}
	}

	private static void paintScreen(Graphics g, BaseScreen s) {
		g.setClip(0, 0, width, height);
		if (s instanceof MenuScreen) {
			s.paint(g, ((MenuScreen) s).left, ((MenuScreen) s).top);
		}
		else {
			s.paint(g, 0, statusHeight());
		}
	}

	private void paintChrome(Graphics g) {
		Font f = Font.getDefaultFont();
		int sh = statusHeight(), kh = softKeyHeight();
		g.setFont(f);
		// status line
		g.setColor(0xE0E0E0);
		g.fillRect(0, 0, width, sh);
		g.setColor(0x808080);
		g.drawLine(0, sh - 1, width, sh - 1);
		g.setColor(MXit.online ? 0x00A000 : 0xA0A0A0);
		g.fillRect(3, (sh - 6) / 2, 6, 6);
		String text = progressLabel != null ? progressLabel : statusText;
		if (text == null) text = MXit.online ? MXit.getString(365) : "";
		g.setColor(0x000000);
		g.drawString(text, 13, 2, Graphics.TOP | Graphics.LEFT);
		if (progressValue >= 0) {
			int pw = width / 4, px = width - pw - 3, pct = progressTotal > 0 ? Math.min(100, progressValue * 100 / progressTotal) : progressValue;
			g.setColor(0xFFFFFF);
			g.fillRect(px, 3, pw, sh - 7);
			g.setColor(0x3060C0);
			g.fillRect(px, 3, pw * pct / 100, sh - 7);
			g.setColor(0x000000);
			g.drawRect(px, 3, pw, sh - 7);
		}
		// soft keys
		int y = height - kh;
		g.setColor(0xE0E0E0);
		g.fillRect(0, y, width, kh);
		g.setColor(0x808080);
		g.drawLine(0, y, width, y);
		g.setColor(0x000000);
		if (leftCommand != null) g.drawString(leftCommand.getLabel(), 3, y + 2, Graphics.TOP | Graphics.LEFT);
		if (rightCommand != null) g.drawString(rightCommand.getLabel(), width - 3, y + 2, Graphics.TOP | Graphics.RIGHT);
	}

	// ---------------------------------------------------------------- keys and pointer

	/** Maps the raw soft-key codes to 1000 (left) and 1001 (right); 0 otherwise. */
	public static int mapKey(int keyCode) {
		switch (keyCode) {
			case -6: case -21: case 21: case -202:
				return 1000;
			case -7: case -22: case 22: case -203:
				return 1001;
			default:
				return 0;
		}
	}

	public void keyPressed(int keyCode) {
		BaseScreen s = current;
		if (s == null || !MXit.active) return;
		int gameAction = 0;
		try { gameAction = getGameAction(keyCode); } catch (Exception e) { }
		int softKey = mapKey(keyCode);
		try {
			if (s == popup) {
				if (softKey == 1001 || keyCode == -8) {
					closePopup(null);
				}
				else if (softKey == 1000 || gameAction == FIRE) {
					closePopup(popup.getSelectedItem());
				}
				else {
					popup.isConsumed(keyCode, gameAction);
				}
			}
			else if (softKey != 0 && (!(s instanceof MultiTapEditor && MXit.uicKeys) || softKey == 1000 && leftCommand == optionsCommand)) {
				// (a form's inline editor hands its other keys to the editor; its Options open the form's menu here)
				runCommand(s, softKey == 1000 ? leftCommand : rightCommand);
			}
			else if (!s.isConsumed(keyCode, gameAction) && gameAction == FIRE && selectCommand != null) {
				runCommand(s, selectCommand);
			}
		} catch (Throwable t) { }
		requestRepaint();
	}

	public void keyRepeated(int keyCode) {
		BaseScreen s = current;
		if (s instanceof MenuScreen && mapKey(keyCode) == 0) {
			try { ((MenuScreen) s).handleKeyRepeat(keyCode); } catch (Throwable t) { }
			requestRepaint();
		}
	}

	public void keyReleased(int keyCode) {
		softKeyState = 0;
	}

	protected void pointerPressed(int x, int y) {
		BaseScreen s = current;
		if (s == null) return;
		if (y >= height - softKeyHeight()) {
			keyPressed(x < width / 2 ? -6 : -7);
			return;
		}
		s.onPointer(0, x, y);
		requestRepaint();
	}

	protected void pointerDragged(int x, int y) {
		if (current != null && current.onDrag(x, y)) requestRepaint();
	}

	protected void pointerReleased(int x, int y) {
		BaseScreen s = current;
		if (s == null) return;
		if (s == popup && y < height - softKeyHeight()) {
			closePopup(popup.getSelectedItem());
		}
		else {
			s.onPointerUp(x, y);
		}
		requestRepaint();
	}

	private void runCommand(BaseScreen s, AppCommand c) {
		if (c == null) return;
		if (c == optionsCommand) {
			openPopup(isInlineEditor(s) && s.parent != null ? s.parent : s);
		}
		else if (s instanceof MenuScreen) {
			((MenuScreen) s).onEventArgs(c, ((MenuScreen) s).getSelectedItem());
		}
		else {
			s.handleCommand(c);
		}
	}

	/** The options menu: every command of the screen except the one on the right soft key. */
	private void openPopup(BaseScreen s) {
		MenuScreen p = new MenuScreen(null, 63, 4, POPUP);
		Vector cmds = commandsOf(s);
		for (int i = 0; i < cmds.size(); i++) {
			AppCommand c = (AppCommand) cmds.elementAt(i);
			if (c != rightCommand) p.addItem(new FormItem(c.getLabel(), c));
		}
		p.parent = current;
		int count = p.items.size(), itemHeight = MenuScreen.fontHeight + 8;
		int h = Math.min(height - statusHeight() - softKeyHeight(), (count + 1) * itemHeight + 4);
		p.setBounds(0, height - softKeyHeight() - h, width, h);
		popup = p;
		current = p;
		p.onVisibilityChanged(true);
		leftCommand = AppCommand.open; // "Select": the left key picks the focused entry
		rightCommand = AppCommand.cancel;
		selectCommand = null;
		requestRepaint();
	}

	private void closePopup(FormItem item) {
		MenuScreen p = popup;
		popup = null;
		BaseScreen under = p.parent;
		current = null;
		show(under);
		if (under instanceof MenuScreen) ((MenuScreen) under).onPopupClosed(p);
		if (item != null && item.data instanceof AppCommand) {
			// a contact list command acts on the focused contact
			if (under == rootScreen) ((AppCommand) item.data).owner = ((MenuScreen) under).getSelectedItem();
			under.handleCommand((AppCommand) item.data);
		}
	}

	// ---------------------------------------------------------------- alerts, messages, prompts

	private static String text(int id) {
		return MXit.getString(id);
	}

	public static String formatText(int id, String arg) {
		String pattern = text(id);
		if (arg == null) arg = "";
		return pattern.indexOf("$N") >= 0 ? MXit.replace(pattern, "$N", arg) : pattern + " " + arg;
	}

	public static String getText(int id, String arg) {
		return formatText(id, arg);
	}

	/** Shows text in an alert, then the screen next (or the current one). */
	private static void alert(String text, Object next, AlertType type, boolean modal) {
		if (instance == null || text == null) return;
		BaseScreen back = next instanceof BaseScreen ? (BaseScreen) next : instance.current;
		if (back == null) back = rootScreen;
		if (back != instance.current) {
			instance.show(back);
		}
		final Alert a = new Alert(null, text, null, type);
		a.setTimeout(modal ? Alert.FOREVER : 3000);
		final Displayable d = back != null && back.displayable instanceof Displayable ? (Displayable) back.displayable : instance;
		// after any screen change still queued, which then hides the screen it replaces (a password box not hidden keeps the keys)
		display.callSerially(new Runnable() {
			public void run() {
				display.setCurrent(a, d);
			}
		});
	}

	private static String withContext(String text, Object ctx) {
		return ctx instanceof String && ((String) ctx).length() > 0
				? (text.indexOf("$N") >= 0 ? MXit.replace(text, "$N", (String) ctx) : text + " " + ctx) : text;
	}

	public static void showAlert(int id, Object ctx, boolean modal) {
		alert(withContext(text(id), ctx), ctx, AlertType.WARNING, modal);
	}

	public static void showAlert(String text, Object ctx, boolean modal) {
		alert(withContext(text, ctx), ctx, AlertType.WARNING, modal);
	}

	public static void showAlert(String text, Object ctx) {
		showAlert(text, ctx, false);
	}

	public static void showAlertText(String text, Object ctx, boolean modal) {
		showAlert(text, ctx, modal);
	}

	public static void showError(int id, BaseScreen parent, boolean modal) {
		alert(text(id), parent, AlertType.ERROR, modal);
	}

	public static void showError(String text, Object parent) {
		alert(text, parent, AlertType.ERROR, false);
	}

	/** id 0 means success and shows nothing. */
	public static void showMessage(int id, Object parent, boolean modal) {
		if (id != 0) alert(text(id), parent, AlertType.INFO, modal);
	}

	public static void showMessage(String text, Object parent) {
		alert(text, parent, AlertType.INFO, false);
	}

	public static void showMessage(String text, Object parent, boolean modal, Object x) {
		alert(text, parent, AlertType.INFO, modal);
	}

	/** Quiet-mode notice: a timed one is not modal. */
	public static void showMessage(String text, Object parent, boolean modal, Object x, boolean timed, int s) {
		alert(text, parent, AlertType.INFO, modal && !timed);
	}

	public static void showRecord(String msg, BaseScreen parent, boolean modal) {
		if (msg != null) showMessage(msg, parent);
	}

	public static void showInfo(int id, String arg) {
		statusText = formatText(id, arg);
		requestRepaint();
	}

	/** Yes/no question over parent; yes runs onConfirm through the parent screen. */
	public static void showCommand(BaseScreen parent, String text, AppCommand onConfirm) {
		if (parent == null) parent = getTopScreen();
		MenuScreen p = new MenuScreen(parent, 343, 0, PROMPT);
		p.setCommandListener(instance);
		p.addLabel(text);
		p.addItem(new FormItem(AppCommand.yes.getLabel(), onConfirm));
		p.addItem(new FormItem(AppCommand.no.getLabel(), AppCommand.cancel));
		p.owner = parent;
		instance.show(p);
	}

	public static void showPrompt(TextLayout over, String text, AppCommand onAccept) {
		showCommand(over, text, onAccept);
	}

	// ---------------------------------------------------------------- status and progress

	public void showStatus(int id, Object target) {
		showStatusText(MXit.getString(id), target);
	}

	public void showStatusText(String text, Object target) {
		statusText = text;
		requestRepaint();
	}

	public static void setActivity(int mode) {
		if (mode == 1) statusText = null;
		requestRepaint();
	}

	public void showProgress(int id, BaseScreen parent) {
		progressLabel = MXit.getString(id);
		progressValue = 0;
		progressTotal = 0;
		if (parent != null && parent != current) show(parent);
		requestRepaint();
	}

	public void startProgress(int total) {
		progressTotal = total;
		progressValue = 0;
		requestRepaint();
	}

	public void advanceProgress(int delta) {
		progressValue += delta;
		if (progressTotal > 0 && progressValue >= progressTotal) hideProgress();
		requestRepaint();
	}

	public void hideProgress() {
		progressLabel = null;
		progressValue = -1;
		progressTotal = 0;
		requestRepaint();
	}

	/** Server progress record: value is the percentage times 1000. */
	public void setProgress(String label, int value, int pid, int type) {
		progressLabel = label;
		progressTotal = 0;
		progressValue = value / 1000;
		if (progressValue >= 100) hideProgress();
		requestRepaint();
	}

	// ---------------------------------------------------------------- session

	public static String getContextName() {
		return session == null ? "" : session.nick;
	}

	/** The contacts checked on the pick list for file r ("Send to contact", forward), or null. */
	public static Contact[] getShareTargets(MediaResource r) {
		if (instance == null || instance.pickForm == null || instance.pickForm.owner != r) return null;
		Vector chosen = instance.checkedContacts();
		Contact[] cs = new Contact[chosen.size()];
		chosen.copyInto(cs);
		return cs;
	}

	/** Password prompt for encrypted media (archive): accept decrypts and opens it. */
	public void openMedia(BaseScreen parent, int id, MediaResource r) {
		pendingMedia = r;
		BaseScreen tb = new BaseScreen(new TextBox(MXit.getString(2001), "", 64, TextField.PASSWORD), null, this, id, 5);
		tb.setParent(parent);
		tb.addCommand(AppCommand.accept);
		show(tb);
	}

	private void showLoginForm(String error) {
		if (loginForm == null) {
			loginForm = new MenuScreen(null, 46, 0, SIGN_IN);
			loginForm.setCommandListener(this);
			loginForm.addTextItem(2000, MXit.getLoginName(), 64, TextField.ANY);
			loginForm.addTextItem(2001, "", 64, TextField.PASSWORD);
			loginForm.addCommand(signInCommand);
			loginForm.addCommand(AppCommand.back);
		}
		show(loginForm);
		if (error != null) showError(error, loginForm);
	}

	/** Sends the sign-in with the saved account. */
	public void signIn() {
		state = 0;
		ChatSession.sendLogin(11, MXit.passwordHash);
	}

	/** dispatch: the sign-in succeeded. */
	public void onSignedIn() {
		statusText = null;
		refreshContacts();
		BaseScreen top = getTopScreen();
		if (current == null || top == loginForm || top.type == SIGN_IN) {
			show(rootScreen);
		}
		requestRepaint();
	}

	/** dispatch: the sign-in failed with the server's text; the form stays. */
	public void onSignInFailed(String error) {
		statusText = null;
		ChatSession.enabled = false; // refused: no resume (cm=1) until the next sign-in
		showLoginForm(error);
	}

	/** The session ended after a sign-out (state 4). */
	public static void onLoggedOut() {
		MXit.exit();
	}

	private void exit() {
		state = 4;
		if (!MXit.online) onLoggedOut();
	}

	// ---------------------------------------------------------------- contact list

	/** Rebuilds the root screen from Contact.contacts: group headings, then contacts with icon and status. */
	public static void refreshContacts() {
		if (!(rootScreen instanceof MenuScreen)) return;
		MenuScreen root = (MenuScreen) rootScreen;
		FormItem sel = root.getSelectedItem();
		Object selOwner = sel == null ? null : sel.owner;
		int selIndex = -1;
		synchronized (Contact.contacts) {
			root.clearItems();
			boolean expanded = true;
			for (int i = 0; i < Contact.contacts.size(); i++) {
				Contact c = (Contact) Contact.contacts.elementAt(i);
				if (c.isSelfEntry()) {
					expanded = c.expanded;
					if (c.name != null && c.name.length() > 0) root.addLabel(c.name);
					continue;
				}
				if (!expanded || !c.visible) continue;
				String st = c.info != null && c.info.length() > 0 ? c.info : c.getStatusText();
				if (c.subtype > 0) st = st + " (" + c.getLevelText() + ")";
				// a chat with unread messages marks its contact
				int unread = c.hasSessionObject() ? c.getSession().getNotificationCount() : 0;
				String nick = unread > 0 ? c.nick + " (" + unread + ")" : c.nick;
				FormItem item = new FormItem(st.length() > 0 ? nick + " - " + st : nick, AppCommand.open.copy());
				item.owner = c;
				item.setIcon(Contact.getIconIndex(c.type, c.status));
				root.addItem(item);
				if (c == selOwner) selIndex = root.items.size() - 1;
			}
		}
		if (selIndex >= 0) root.ensureVisible(selIndex);
		if (root == currentScreen()) relayout();
	}

	/** Opens the chat of a contact (in the strip of open chats when it is on). */
	public void openChat(Contact c) {
		TextLayout chat = c.getSession();
		chat.setParent(rootScreen);
		chat.addCommand(AppCommand.export);
		if (c.type == 9) chat.addCommand(removeMembersCommand);
		session = c;
		chatScreen = chat;
		if (MXit.chatListEnabled) {
			if (chatList == null) {
				chatList = new PagedList(rootScreen, 2003, CHATS);
				chatList.setCommandListener(this);
			}
			chatList.addItem(chat, -1, true);
			current = null;
			show(chatList);
		}
		else {
			show(chat);
		}
	}

	private void closeChat(TextLayout chat) {
		if (chatList != null && chat != null) {
			chatList.removeItem(chat);
			if (chatList.getCurrent() != null && current == chatList) {
				current = null;
				show(chatList);
				return;
			}
		}
		show(rootScreen);
	}

	private MenuScreen form(MenuScreen f, int titleId, BaseScreen parent) {
		if (f == null) {
			f = new MenuScreen(parent, titleId, 0, FORM);
			f.setCommandListener(this);
		}
		f.clearItems();
		f.setParent(parent);
		return f;
	}

	private static Contact contactOf(AppCommand cmd) {
		if (cmd.owner != null && cmd.owner.owner instanceof Contact) return (Contact) cmd.owner.owner;
		if (cmd.handler != null && cmd.handler.owner instanceof Contact) return (Contact) cmd.handler.owner;
		if (cmd.handler instanceof TextLayout && ((TextLayout) cmd.handler).contact != null) return ((TextLayout) cmd.handler).contact;
		if (cmd.handler == chatList && chatList.getCurrent() instanceof TextLayout) return ((TextLayout) chatList.getCurrent()).contact;
		return session;
	}

	// ---------------------------------------------------------------- commands

	/**
	 * Handles one message of a server frame (Message.readMessages calls it once per message). The
	 * reply's command is m.subType; over HTTP m.type stays the request's. Records of command 27
	 * (file offers 0x06, data 0x08, replies 0x0A/0x0B, avatars, resources) are already applied by
	 * Message.parseRecords. Pushes of the server: 3 = the whole contact list, 7/200 = presence,
	 * mood and status message of contacts, 51 = invitations, 9 = a new message.
	 */
	public void dispatch(Message m) {
		int state = m.getState();
		try {
			if (state == 16) {
				// redirect: connect to the given server and send the request again
				Message again = new Message(m.subType, m.payload, m.target);
				again.replyHandler = m.replyHandler;
				if (m.subType == 27 && m.payload != null) {
					again.option = m.getFirstPayload()[0];
				}
				ChatSession.defaultUrl = m.getStateArg();
				ChatSession.altUrl = m.getStateArg();
				ChatSession.pendingCommand = again;
				ChatSession.connectRequested = true;
				return;
			}
			switch (m.subType) {
				case 1:
				case 11:
					if (state == 0) {
						signedIn(m);
					} else {
						instance.onSignInFailed(m.getStateArg());
					}
					return;
				case 2:
					if (ChatSession.syncState == 1) {
						ChatSession.syncState = 2;
					}
					return;
				case 17:
				case 1000:
					return;
				case 3:
					if (state == 0) {
						applyContacts(m.toContacts(), true);
					}
					return;
				case 7:
				case 200:
					applyPresence(m.toContacts());
					return;
				case 9:
					receive(m.parseRecord());
					return;
				case 51:
					applyInvitations(m.toItems());
					return;
				case 5:
					if (state == 0) {
						removeContact(m.getContact());
						return;
					}
					break;
				case 35:
					if (state == 0) {
						// the group chat of an invitation this phone sent: its member is the invitee recorded at the send, before any accept
						Vector made = m.toContacts();
						Contact invitee = groupInvitee == null ? null : Contact.findByAddress(groupInvitee);
						if (made.size() > 0 && invitee != null) membersOf(((Contact) made.elementAt(0)).nick).addElement(invitee);
						applyContacts(made, false);
						return;
					}
					break;
				case 6:
					statusText = null; // the reply ends the status that sendContactInvite showed
				case 8:
				case 29:
				case 30:
				case 33:
				case 52:
				case 55:
					if (state == 0) {
						applyContacts(m.toContacts(), false);
						return;
					}
					break;
				case 27:
					if (m.type == 27 && m.payload != null && m.getFirstPayload()[0] == 13) {
						statusText = null; // the reply ends the status that sendChunkedUpload showed
					}
					break;
				case 41:
				case 57:
					if (state == 0) {
						if (m.args != null && m.args.length > 1) {
							m.applySettings();
							profileChanged();
						}
						return;
					}
					break;
				default:
					break;
			}
			if (state != 0) {
				showAlertText(m.getStateArg(), currentScreen(), false);
			}
		} catch (Exception e) {
		}
	}

	/** State 0 of a sign-in (11) or status/resume (1) reply. */
	private void signedIn(Message m) {
		MXit.online = true;
		ChatSession.paused = false;
		ChatSession.resetTimeout();
		MXit.ownContact.nick = m.getNickname();
		m.getElapsedSeconds(); // keeps the server time in elapsedBase
		String token = m.getToken();
		if (token.length() > 0) {
			MXit.sessionId = token;
			MXit.entitlement = token;
		}
		instance.onSignedIn();
		if (m.subType == 11) {
			ChatSession.sendProfileRequest(MXit.ownContact);
			ChatSession.sendSettingsRequest(MXit.ownContact);
		}
	}

	/**
	 * Merges contact records (toContacts) into Contact.contacts, each under the group entry of its
	 * name; a whole list also drops the contacts it no longer holds.
	 */
	private static void applyContacts(Vector list, boolean whole) {
		synchronized (Contact.contacts) {
			if (whole) {
				for (int i = 0; i < Contact.contacts.size(); i++) {
					Contact c = (Contact) Contact.contacts.elementAt(i);
					c.pendingRemoval = c.isRealContact() && c != MXit.ownContact;
				}
			}
			for (int i = 0; i < list.size(); i++) {
				Contact c = (Contact) list.elementAt(i);
				Contact old = Contact.findByAddress(c.address);
				if (old != null && old.isInvite() && !c.isInvite()) {
					// the invitation became a contact
					old.pendingRemoval = true;
					old = null;
				}
				if (old == null) {
					Contact.insert(c, false);
				} else {
					c.note = old.note; // full records carry no avatar id (presence records do)
					old.copyFrom(c);
					old.pendingRemoval = false;
				}
				if (c.name.length() > 0 && Contact.findSystemByName(c.name) == null) {
					Contact.insert(new Contact(0, c.name), false);
				}
			}
			Contact.purgeMarked();
			dropEmptyGroups();
			Contact.resort();
		}
		MXit.saveContacts();
		contactsChanged();
	}

	/** Partial records (7/200): presence, mood, status message and avatar of known contacts. */
	private static void applyPresence(Vector list) {
		Vector asked = new Vector();
		for (int i = 0; i < list.size(); i++) {
			Contact c = (Contact) list.elementAt(i);
			Contact old = Contact.findByAddress(c.address);
			if (old != null) {
				String avatar = c.note;
				c.note = old.note;
				old.copyFrom(c);
				// a new avatar id shows the picture stored under it; one not stored is asked for
				if (MXit.avatarsEnabled) {
					MXit.setAvatar(old, avatar, true);
					if (old.note != null && old.avatars[0] == null && old.avatarData[0] == null) asked.addElement(old);
				}
			}
		}
		if (!asked.isEmpty()) requestAvatars(asked);
		Contact.resort();
		contactsChanged();
	}

	/** Asks for the pictures of the contacts' avatar ids (27/14); record 0x0E brings them. */
	private static void requestAvatars(Vector list) {
		String[] who = new String[list.size()], ids = new String[list.size()];
		int[][] types = new int[list.size()][];
		for (int i = 0; i < list.size(); i++) {
			Contact c = (Contact) list.elementAt(i);
			who[i] = c.address;
			ids[i] = c.note;
			types[i] = new int[] { avatarType };
		}
		ChatSession.sendImageUpload(who, ids, types);
	}

	/** Invitations and directory entries (toItems); a new invitation shows its message in its chat. */
	private static void applyInvitations(Vector list) {
		synchronized (Contact.contacts) {
			for (int i = 0; i < list.size(); i++) {
				Contact c = (Contact) list.elementAt(i);
				Contact old = Contact.findByAddress(c.address);
				// an invitation that the server still holds can be accepted (Contact.buildMenu)
				c.hasPending = c.isInvite();
				if (old != null) old.hasPending = old.isInvite();
				if (old == null) {
					Contact.insert(c, false);
					if (c.isInvite() && c.extra != null && c.extra.length() > 0) {
						c.deliver(new ChatMessage(c, c.extra));
					}
				} else if (old.isInvite()) {
					old.extra = c.extra;
				}
			}
			Contact.resort();
		}
		MXit.saveContacts();
		contactsChanged();
	}

	/** A blocked contact or refused invitation leaves the list, with its chat and empty group entry. */
	private static void removeContact(Contact target) {
		if (target != null) {
			synchronized (Contact.contacts) {
				Contact c = Contact.findByAddress(target.address);
				if (c != null) {
					c.pendingRemoval = true;
					Contact.purgeMarked();
				}
				dropEmptyGroups();
			}
			MXit.saveContacts();
			contactsChanged();
		}
	}

	/** Group entries (type 11, the own entry aside) that no contact stands under any more. */
	private static void dropEmptyGroups() {
		for (int i = Contact.contacts.size() - 1; i >= 0; i--) {
			Contact c = (Contact) Contact.contacts.elementAt(i);
			if (c.isSelfEntry() && c != MXit.ownContact && Contact.getAllByName(c.name).isEmpty()) {
				Contact.contacts.removeElementAt(i);
			}
		}
	}

	/** A new message (record 9) goes to its contact's chat, decrypted where it can be. */
	private static void receive(ChatMessage msg) {
		if (msg != null && msg.contact != null) {
			msg.decrypt(msg.contact, null);
			msg.contact.deliver(msg);
			notificationCount++;
			contactsChanged();
		}
	}

	/** The contact list screen is rebuilt on the next tick. */
	private static void contactsChanged() {
		if (contactView != null) {
			contactView.repaintMode = 4;
		}
		requestRepaint();
	}

	public void handleEvent(AppCommand cmd) {
		try {
			handle(cmd);
		} catch (Throwable t) { }
	}

	private void handle(AppCommand cmd) {
		BaseScreen h = cmd.handler;
		int slot = h == null ? cmd.slot : h.type;
		if (slot == PROMPT && h.owner instanceof BaseScreen) {
			// a choice of a yes/no question runs through the screen it was asked over
			BaseScreen over = (BaseScreen) h.owner;
			show(over);
			if (cmd.code != 5) over.handleCommand(cmd);
			return;
		}
		if (cmd == signInCommand || (cmd.code == 100 && h == loginForm)) {
			String name = loginForm.getFieldValue(2000);
			if (name.length() == 0) {
				showError(MXit.getString(2000), loginForm);
				return;
			}
			MXit.setAccount(name, loginForm.getFieldValue(2001));
			showStatus(101, statusLine);
			signIn();
			return;
		}
		if (cmd.code == 119) {
			FileBrowser.saveFile(cmd, false);
			return;
		}
		if (slot == 48 && cmd.code == 1) {
			show(h != null ? h.parent : null); // the browser's Exit (AppCommand.back) leaves the browser, not the application
			return;
		}
		if (slot == 48 && cmd.code != 2 && cmd.code != 5) {
			// the file browser's commands; send (mode 1) uploads the picked file to the contact
			if (cmd.code == 28 || cmd.code == 46) sendPicked(h, cmd.code == 46);
			else FileBrowser.handleCommand(cmd);
			return;
		}
		if (cmd == smsCommand) {
			smsForm = form(smsForm, 1146, rootScreen);
			smsForm.addTextItem(241, "", 20, TextField.ANY);
			smsForm.addTextItem(441, "", 160, TextField.ANY);
			smsForm.addCommand(AppCommand.send);
			show(smsForm);
			return;
		}
		if (cmd == settingsCommand) {
			showSettings();
			return;
		}
		if (cmd == profileCommand || cmd == ownProfileCommand) {
			Contact c = cmd == ownProfileCommand ? MXit.ownContact : contactOf(cmd);
			if (c != null) {
				showProfile(c);
				ChatSession.sendProfileRequest(c);
			}
			return;
		}
		if (cmd == groupCommand || cmd == broadcastCommand || cmd == removeMembersCommand) {
			pickContacts(cmd, h);
			return;
		}
		if (cmd == groupInviteCommand) {
			// the focused contact is invited to a new group chat with a greeting
			Contact c = contactOf(cmd);
			groupInviteForm = form(groupInviteForm, 2032, rootScreen);
			groupInviteForm.addTextItem(2005, c == null || !c.isRealContact() ? "" : c.address, 64, TextField.ANY);
			groupInviteForm.addTextItem(2008, "", 256, TextField.ANY);
			groupInviteForm.addCommand(AppCommand.send);
			show(groupInviteForm);
			return;
		}
		if (cmd.code == PICKED && h == pickForm) {
			picked();
			return;
		}
		if (cmd.code == SKIN || cmd.code == TEXT_SIZE || cmd.code == PRESENCE || cmd.code == MOOD) {
			choose(cmd);
			return;
		}
		if (cmd == addCommand) {
			inviteForm = form(inviteForm, 2004, rootScreen);
			inviteForm.addTextItem(2005, "", 64, TextField.ANY);
			inviteForm.addTextItem(2006, "", 64, TextField.ANY);
			inviteForm.addTextItem(2007, "", 64, TextField.ANY);
			inviteForm.addTextItem(2008, "", 256, TextField.ANY);
			inviteForm.addCommand(AppCommand.send);
			show(inviteForm);
			return;
		}
		if (cmd == statusCommand) {
			statusForm = form(statusForm, 2009, rootScreen);
			String now = MXit.ownContact.info == null ? "" : MXit.ownContact.info;
			statusForm.addTextItem(2009, now, 256, TextField.ANY);
			// the previous status messages of the profile are offered again
			String prev = MXit.previousStatusMessages;
			if (prev != null && prev.length() > 0) {
				statusForm.addLabel(2023);
				int from = 0;
				while (from <= prev.length()) {
					int to = prev.indexOf('\n', from);
					if (to < 0) to = prev.length();
					String message = prev.substring(from, to).trim();
					if (message.length() > 0) statusForm.addItem(chooser(message, (short) 239, message));
					from = to + 1;
				}
			}
			statusForm.addLabel(2019);
			int[] presence = { 1, 2, 4 };
			int[] labels = { 365, 366, 368 };
			for (int i = 0; i < presence.length; i++) {
				statusForm.addItem(chooser(text(labels[i]) + (MXit.status == presence[i] ? " *" : ""), PRESENCE, new Integer(presence[i])));
			}
			statusForm.addLabel(2018);
			int mood = MXit.ownContact.presenceInfo == null ? 0 : MXit.parseInt(MXit.ownContact.presenceInfo, 0);
			for (int i = 0; i <= 10; i++) {
				statusForm.addItem(chooser(text(901 + i) + (mood == i ? " *" : ""), MOOD, new Integer(i)));
			}
			statusForm.addCommand(AppCommand.send);
			show(statusForm);
			return;
		}
		if (cmd.code == 239 && h == statusForm && cmd.data instanceof String) {
			FormItem f = statusForm.findItemById(2009);
			if (f != null) f.setText((String) cmd.data);
			refresh(statusForm);
			return;
		}
		switch (cmd.code) {
			case 1:
				// exit (label 10); also the OK of a platform-request prompt
				exit();
				return;
			case 2:
			case 3:
			case 5:
				if (h != null && h.parent != null) {
					show(h.parent);
				}
				else if (cmd.code == 2 && h == rootScreen) {
					exit();
				}
				else {
					show(rootScreen);
				}
				return;
			case 7:
				if (cmd.data instanceof BaseScreen) show((BaseScreen) cmd.data);
				return;
			case 4:
				accept(cmd, h, slot);
				return;
			case 8:
				closeChat(h instanceof TextLayout ? (TextLayout) h : (chatList != null && h == chatList ? (TextLayout) chatList.getCurrent() : null));
				return;
			case 14:
				if (h == rootScreen && cmd.owner != null && cmd.owner.owner instanceof Contact) {
					openChat((Contact) cmd.owner.owner);
				}
				return;
			case 28:
				send(h);
				return;
			case 101:
				if (pickerEditor != null) {
					String sym = cmd.owner != null ? cmd.owner.text : cmd.getLabel();
					MultiTapEditor e = pickerEditor;
					pickerEditor = null;
					e.insertText(sym, e.getCursorPos());
					show(isInlineEditor(e) && e.parent != null ? e.parent : pickerScreen);
				}
				return;
			case 92: {
				Contact c = contactOf(cmd);
				if (c != null) ChatSession.sendContactAccept(c);
				show(rootScreen);
				return;
			}
			case 93:
			case 94:
			case 99: {
				Contact c = contactOf(cmd);
				if (c != null) {
					ChatSession.sendContactBlock(c);
					closeChat(c.hasSessionObject() ? c.getSession() : null);
				}
				return;
			}
			case 10:
			case 20:
				// "Take photo" in a chat
				if (contactOf(cmd) != null) CameraCanvas.show();
				return;
			case 23: {
				// "Contact details": asks the server for the contact's info; nick and group can be changed
				Contact c = contactOf(cmd);
				if (c == null) return;
				ChatSession.sendContactQuery(c);
				renameForm = form(renameForm, 18, current);
				renameForm.owner = c;
				renameForm.addTextItem(2005, c.address, 64, TextField.ANY);
				renameForm.addTextItem(2006, c.nick, 64, TextField.ANY);
				renameForm.addTextItem(2007, c.name, 64, TextField.ANY);
				renameForm.addCommand(AppCommand.send);
				show(renameForm);
				return;
			}
			case 116: {
				// "Send file": the file browser in mode 1 sends the picked file to the contact
				Contact c = contactOf(cmd);
				if (c == null) return;
				FileBrowser.enterMode(cmd, 1);
				AppCommand.send.data = c;
				return;
			}
			case 63:
				// "My files" (mode 6: its pictures can also be set as the profile picture)
				FileBrowser.enterMode(cmd, 6);
				return;
			case 29:
				// "Voice note" in a chat
				if (contactOf(cmd) != null) AudioRecorderScreen.openRecorder(cmd);
				return;
			case 172:
				AudioRecorderScreen.showRecorder();
				return;
			case 53:
				exportChat(cmd, h);
				return;
			case 57:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 179:
			case 72:
			case 134:
				chatLink(cmd, h);
				return;
			default:
				// commands of a chat reach the chat itself
				if (h instanceof TextLayout && h.commandListener != this && h.commandListener != null) {
					AppCommand.post(cmd, h.commandListener);
				}
				return;
		}
	}

	/** The send command of the forms this canvas builds. */
	private void send(BaseScreen h) {
		if (h == inviteForm) {
			String address = inviteForm.getFieldValue(2005);
			if (address.length() == 0) return;
			Contact c = new Contact(0, inviteForm.getFieldValue(2007), address, inviteForm.getFieldValue(2006), 0, 0, "");
			ChatSession.sendContactInvite(c, inviteForm.getFieldValue(2008));
			show(rootScreen);
		}
		else if (h == statusForm) {
			MXit.ownContact.info = statusForm.getFieldValue(2009);
			MXit.updateStatusMessage();
			ChatSession.sendStatusChange(MXit.ownContact.info);
			show(rootScreen);
		}
		else if (h == groupInviteForm) {
			groupInvitee = groupInviteForm.getFieldValue(2005);
			if (groupInvitee.length() == 0) return;
			ChatSession.sendGroupInvite(groupInvitee, groupInviteForm.getFieldValue(2008), 0);
			show(rootScreen);
		}
		else if (h == smsForm) {
			AppCommand c = new AppCommand(AppCommand.send);
			c.handler = smsForm;
			InviteSender.inviteContact(c);
		}
		else if (h == renameForm && renameForm.owner instanceof Contact) {
			Contact c = (Contact) renameForm.owner;
			String nick = renameForm.getFieldValue(2006);
			if (nick.length() > 0) c.nick = nick;
			if (c.hasSessionObject()) c.getSession().setTitle(c.nick); // an open chat heads with the new nick
			c.name = renameForm.getFieldValue(2007);
			ChatSession.sendContactUpdate(c);
			Contact.resort();
			refreshContacts();
			show(renameForm.parent);
		}
	}

	/** An item that runs code (with data) on its screen when chosen. */
	private static FormItem chooser(String label, short code, Object data) {
		AppCommand c = new AppCommand(code);
		c.data = data;
		return new FormItem(label, c);
	}

	/** Send in the file browser's mode 1: the picked file goes to the contact in AppCommand.send.data. */
	private void sendPicked(BaseScreen h, boolean pick) {
		FormItem sel = ((MenuScreen) h).getSelectedItem();
		if (!(sel instanceof FolderEntry) || !pick && !(AppCommand.send.data instanceof Contact)) return;
		FolderEntry node = (FolderEntry) sel;
		javax.microedition.io.file.FileConnection fc = null;
		try {
			fc = (javax.microedition.io.file.FileConnection) javax.microedition.io.Connector.open(node.location, javax.microedition.io.Connector.READ);
			java.io.DataInputStream in = fc.openDataInputStream();
			byte[] data = new byte[(int) fc.fileSize()];
			in.readFully(data);
			in.close();
			MediaResource r = new MediaResource(data, node.label);
			if (pick) {
				// "Send to contact" (mode 2): the file goes to the contacts checked on the list
				pickContacts(broadcastCommand, h);
				pickForm.owner = r;
				return;
			}
			r.parent = (Contact) AppCommand.send.data;
			if (ChatSession.sendUploadRequest(r)) show(h.parent);
		} catch (SecurityException e) {
			showError(1114, h, false);
		} catch (OutOfMemoryError e) {
			showError(1112, h, false);
		} catch (Exception e) {
			showError(1111, h, false);
		} finally {
			try { if (fc != null) fc.close(); } catch (Exception e) { }
		}
	}

	/** Settings: the installed skins and the text sizes. */
	private void showSettings() {
		MenuScreen m = new MenuScreen(rootScreen, 208, 0, FORM);
		m.setCommandListener(this);
		m.addLabel(2010);
		m.addItem(chooser(text(2012) + (MXit.selectedSkin <= 0 ? " *" : ""), SKIN, new Integer(0)));
		synchronized (MXit.skins) {
			for (int i = 0; i + 4 < MXit.skins.size(); i += 5) {
				int id = MXit.parseInt((String) MXit.skins.elementAt(i + 1), 0);
				m.addItem(chooser(MXit.skins.elementAt(i + 4) + (id == MXit.selectedSkin ? " *" : ""), SKIN, new Integer(id)));
			}
		}
		m.addLabel(2011);
		int[] sizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
		for (int i = 0; i < 3; i++) {
			m.addItem(chooser(text(2013 + i) + (MenuScreen.textSize == sizes[i] ? " *" : ""), TEXT_SIZE, new Integer(sizes[i])));
		}
		show(m);
	}

	/** A skin, text size, presence or mood chosen on the settings or status screen. */
	private void choose(AppCommand cmd) {
		int value = ((Integer) cmd.data).intValue();
		BaseScreen h = cmd.handler;
		if (cmd.code == SKIN) {
			MXit.selectedSkin = value;
			if (value > 0) {
				MXit.loadSkin();
			} else {
				ThemeData.clearTables();
				MenuScreen.beforeThemeLoad(false);
				MXit.selectedSkin = 0;
				MenuScreen.afterThemeLoad(false);
			}
			MXit.saveSettings();
			showSettings();
		} else if (cmd.code == TEXT_SIZE) {
			MenuScreen.textSize = value;
			ThemeData.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, value));
			relayout();
			showSettings();
		} else if (cmd.code == PRESENCE) {
			MXit.status = value;
			ChatSession.sendPresenceRequest(value, null);
			MXit.saveSettings();
			show(rootScreen);
		} else {
			MXit.ownContact.presenceInfo = Integer.toString(value);
			MXit.ownContact.subtype = value;
			ChatSession.sendPresenceRequest(MXit.status, null);
			show(rootScreen);
		}
		if (h != null) h.onUpdate();
	}

	/** The fields of a profile (applySettings fills them; the screen is built again when it arrives). */
	public void showProfile(Contact c) {
		BaseScreen top = getTopScreen();
		if (top.type == FORM && top.owner == c) top = top.parent; // built again: it replaces the one on display
		MenuScreen m = new MenuScreen(top, c == MXit.ownContact ? text(2017) : c.nick, 0, FORM);
		m.owner = c;
		m.setCommandListener(this);
		if (c.avatars[0] != null) m.addImage(c.avatars[0]);
		String[] values = { c.nick, c.fullName, c.firstName, c.lastName, c.info, c.getLevelText(), c.birthDate,
				c.gender == 0 ? null : Integer.toString(c.gender), c.email, c.mobileNumber };
		int[] ids = { 2006, 2024, 2025, 2026, 2009, 2018, 2027, 2028, 2029, 241 };
		for (int i = 0; i < ids.length; i++) {
			if (values[i] != null && values[i].length() > 0) {
				m.addLabel(ids[i]);
				m.addText(values[i]);
			}
		}
		show(m);
	}

	/** dispatch: a profile arrived; the profile screen of that contact on display shows it. */
	public static void profileChanged() {
		BaseScreen s = instance == null ? null : instance.current;
		if (s != null && s.type == FORM && s.owner instanceof Contact) instance.showProfile((Contact) s.owner);
	}

	private static Vector membersOf(String group) {
		Vector members = (Vector) groupMembers.get(group);
		if (members == null) groupMembers.put(group, members = new Vector());
		return members;
	}

	/** Contacts to check for a new group chat, a broadcast or the members to remove from a group. */
	private void pickContacts(AppCommand what, BaseScreen h) {
		Contact group = what == removeMembersCommand ? contactOf(what) : null;
		Vector members = group == null ? null : (Vector) groupMembers.get(group.nick); // unknown (a group joined, or after a restart): every contact
		pickForm = form(null, what == groupCommand ? 2020 : what == broadcastCommand ? 2021 : 2030, h);
		pickForm.owner = what;
		pickGroup = group;
		if (what != removeMembersCommand) pickForm.addTextItem(what == groupCommand ? 2007 : 2008, "", 256, TextField.ANY);
		pickForm.addLabel(2022);
		synchronized (Contact.contacts) {
			for (int i = 0; i < Contact.contacts.size(); i++) {
				Contact c = (Contact) Contact.contacts.elementAt(i);
				if (c.isRealContact() && c != MXit.ownContact && c.type != 9 && !c.isInvite() && (members == null || members.contains(c))) {
					FormItem f = pickForm.addCheckItem(0);
					f.setChecked(false);
					f.text = c.nick;
					f.owner = c;
				}
			}
		}
		pickForm.addCommand(new AppCommand(what.getLabel(), Command.SCREEN, 1, PICKED));
		show(pickForm);
	}

	private Vector checkedContacts() {
		Vector chosen = new Vector();
		for (int i = 0; i < pickForm.items.size(); i++) {
			FormItem f = (FormItem) pickForm.items.elementAt(i);
			if (f.owner instanceof Contact && f.isChecked()) chosen.addElement(f.owner);
		}
		return chosen;
	}

	private void picked() {
		Vector chosen = checkedContacts();
		if (chosen.isEmpty()) {
			showError(2031, pickForm, false);
			return;
		}
		Object what = pickForm.owner;
		if (what == groupCommand) {
			String name = pickForm.getFieldValue(2007);
			if (name.length() == 0) return;
			ChatSession.sendGroupAdd(null, name, chosen);
			Vector members = membersOf(name);
			for (int i = 0; i < chosen.size(); i++) {
				if (!members.contains(chosen.elementAt(i))) members.addElement(chosen.elementAt(i));
			}
		} else if (what == broadcastCommand) {
			String msg = pickForm.getFieldValue(2008);
			if (msg.length() == 0) return;
			ChatSession.sendMessageToList(false, msg, chosen, "");
		} else if (what instanceof MediaResource) {
			MediaResource r = (MediaResource) what;
			if (r.parent == null) r.parent = (Contact) chosen.elementAt(0); // the upload reply reports in its chat
			ChatSession.sendUploadRequest(r); // one upload to all of them (getShareTargets)
		} else if (pickGroup != null) {
			ChatSession.sendGroupRemove(pickGroup, false, chosen);
			Vector members = (Vector) groupMembers.get(pickGroup.nick);
			if (members != null) {
				for (int i = 0; i < chosen.size(); i++) members.removeElement(chosen.elementAt(i));
			}
		}
		show(pickForm.parent);
	}

	/** Export: file name and password, then the chat's messages go to a file (ChatMessage.serialize, FileBrowser.saveFile). */
	private void exportChat(AppCommand cmd, BaseScreen h) {
		if (h != exportForm) {
			Contact c = contactOf(cmd);
			if (c == null) return;
			exportForm = form(exportForm, 212, h);
			exportForm.owner = c;
			exportForm.addTextItem(413, c.nick + ".mxm", 64, TextField.ANY);
			exportForm.addTextItem(361, "", 64, TextField.PASSWORD);
			exportForm.addCommand(AppCommand.export);
			show(exportForm);
			return;
		}
		Contact c = (Contact) exportForm.owner;
		Vector messages = ChatMessage.getRecent(700, c);
		byte[] data = ChatMessage.serialize(messages, messages.size(), exportForm.getFieldValue(361));
		if (data == null) {
			showError(1113, exportForm, false);
			return;
		}
		AppCommand save = new AppCommand((short) 97);
		save.data = new MediaResource(data, exportForm.getFieldValue(413));
		save.handler = exportForm.parent;
		show(exportForm.parent);
		FileBrowser.saveFile(save, true);
	}

	private static ChatMessage messageOf(MediaResource r) {
		Vector cache = ChatMessage.getCache();
		synchronized (cache) {
			for (int i = 0; i < cache.size(); i++) {
				ChatMessage m = (ChatMessage) cache.elementAt(i);
				if (m.item == r) return m;
			}
		}
		return null;
	}

	/** The links of a chat line: file offers (download, reject), received files (open, forward, save, profile picture), locked messages. */
	private void chatLink(AppCommand cmd, BaseScreen h) {
		if (cmd.code == 72) {
			if (!(cmd.data instanceof ChatMessage)) return;
			pendingLocked = (ChatMessage) cmd.data;
			BaseScreen tb = new BaseScreen(new TextBox(text(27), "", 64, TextField.PASSWORD), null, this, 72, 5);
			tb.setParent(h);
			tb.addCommand(AppCommand.accept);
			show(tb);
			return;
		}
		if (!(cmd.data instanceof MediaResource)) return;
		MediaResource r = (MediaResource) cmd.data;
		try {
			switch (cmd.code) {
				case 57:
				case 67:
					r.streaming = true; // the data reply shows its progress in place of the offer line
					ChatSession.sendAckRequest(r.key, 0, 0, messageOf(r), null);
					break;
				case 68: {
					ChatSession.sendDeleteRequest(r.key, 0);
					ChatMessage m = messageOf(r);
					if (m != null) ChatMessage.evict(m, true, true, true);
					if (r.parent != null) r.parent.getSession().addSystemMessage(r.fileName + text(331), -1);
					break;
				}
				case 69:
					showRecord(r.loadResource(h), h, false);
					break;
				case 70:
					// forward: the file goes to the contacts checked on the list
					pickContacts(broadcastCommand, h);
					pickForm.owner = r;
					break;
				case 71:
					FileBrowser.saveFile(cmd, true);
					break;
				case 179:
					ChatSession.sendChunkedUpload(r, 0L);
					break;
				case 134:
					// the sender stops sharing a sent file (27/11); the receiver's chat is told
					r.parent.getSession().addSystemMessage(r.fileName + text(333) + r.parent.nick, -1);
					ChatSession.sendFileRemoveRequest(r, r.parent);
					break;
			}
		} catch (Exception e) {
			showError(1101, h, false);
		}
	}

	/** Accept from the text box, date and gauge screens writes the value back into the FormItem. */
	private void accept(AppCommand cmd, BaseScreen h, int slot) {
		if (h == null) return;
		BaseScreen parent = h.parent;
		if (slot == 108) {
			String value = ((TextBox) h.displayable).getString();
			if (h.owner instanceof FormItem) {
				((FormItem) h.owner).setText(value);
			}
			else if (parent instanceof MultiTapEditor) {
				((MultiTapEditor) parent).setText(value);
				if (isInlineEditor(parent) && parent.parent != null) parent = parent.parent;
			}
		}
		else if (slot == 124) {
			DateField df = (DateField) h.findItem(5);
			if (df != null && h.owner instanceof FormItem) {
				((FormItem) h.owner).setText(MXit.formatDate(df.getDate(), df.getInputMode(), false));
			}
		}
		else if (slot == 125) {
			Gauge gauge = (Gauge) h.findItem(1);
			AppCommand inner = cmd.data instanceof AppCommand ? (AppCommand) cmd.data : null;
			FormItem item = inner != null && inner.data instanceof FormItem ? (FormItem) inner.data : (h.owner instanceof FormItem ? (FormItem) h.owner : null);
			if (item != null && gauge != null) item.setText(gauge.getLabel());
			show(parent);
			if (inner != null && parent != null) {
				inner.owner = item;
				parent.handleCommand(inner);
			}
			return;
		}
		else if (slot == 72 && pendingLocked != null) {
			// unlock a locked message with the password typed
			ChatMessage m = pendingLocked;
			pendingLocked = null;
			show(parent);
			Contact c = m.contact != null ? m.contact : contactOf(cmd);
			if (c != null) {
				m.decrypt(c, ((TextBox) h.displayable).getString());
				c.getSession().refreshMessage(m);
			}
			return;
		}
		else if (slot == 63 && pendingMedia != null) {
			MediaResource r = pendingMedia;
			pendingMedia = null;
			show(parent);
			try {
				r.decrypt(((TextBox) h.displayable).getString());
				showRecord(r.loadResource(parent), parent, false);
			} catch (Exception e) {
				showError(1111, parent, false);
			}
			return;
		}
		else {
			return;
		}
		show(parent);
	}
}
