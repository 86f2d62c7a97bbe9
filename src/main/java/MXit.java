import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
	The MIDlet of the chat client. Starts the client, keeps its settings in the record store and
	holds the static helpers that the other classes share (strings, text and byte utilities, CRC,
	AES, pixel buffers, media playback, device and session data).
*/
public class MXit extends MIDlet {

	/** The running MIDlet, null before the host starts it. */
	static MXit midlet;

	private static boolean started;

	// ==== Lifecycle and display

	/** True while the MIDlet runs; the text editor is inert while false. */
	public static boolean active;
	/** Full-screen state; the camera forces it on while its viewfinder is up. */
	public static boolean fullScreen;
	/** Foreign canvases (the camera) use full-screen mode. */
	public static boolean useFullScreen = false;

	private static CommandListener router;

	// ==== Persisted settings

	private static final String SETTINGS_STORE = "cfg";
	private static final String CONTACTS_STORE = "contacts";
	private static final String SKIN_STORE = "skinstore";
	private static final String AVATAR_STORE = "avatars";

	private static boolean settingsDirty;

	/** Saved account: login name and the hash of its password (see hashPassword). */
	public static String loginName = "";
	public static String passwordHash = "";

	/** Last transport that connected (ChatSession.transport values). */
	public static int preferredTransport;
	/** Show the cost warning before an invite SMS. */
	public static boolean smsWarning = true;
	/** Record id of the selected skin in the skin store, 0 for none. */
	public static int selectedSkin;
	/** Groups of five: skin id, record id, modified time, "1" when an update is available, file name. */
	public static Vector skins = new Vector();
	/** Pairs: emoticon pack name, time stamp. */
	public static Vector packTimestamps = new Vector();
	/** Groups of three Strings; the first of each is sent in the cr= field of the status packet. */
	public static Vector crEntries = new Vector();
	/** Triples: avatar id, avatar group id, state ("0" image stored, "3" none). */
	public static Vector avatars = new Vector();
	public static int recordingCount;
	public static int uploadCount;
	public static String snapshotFormat = "";
	public static String snapshotSize = "";
	/** Folder the file browser listed last; startPath is the one it reopens at start. */
	public static String currentPath;
	public static String startPath;
	public static int storedTimeout;
	public static int storedTimeoutRepeats;
	/** Own status message, own previous status messages and profile time stamp. */
	public static String statusMessage;
	public static String previousStatusMessages;
	public static long profileModified;

	// ==== Feature flags (values that suit the MicroEmulator host)

	public static boolean avatarsEnabled = true;
	public static boolean chatListEnabled = true;
	public static boolean customInput = true;
	public static boolean fixedCommands = false;
	public static boolean localizedNames = true;
	public static boolean markEnabled = true;
	public static boolean mediaEnabled = true;
	public static boolean narrowMargin = false;
	public static boolean opaqueImagesOnly = false;
	public static boolean presenceEnabled = true;
	/** Background mode: no status texts or alerts. */
	public static boolean quietMode = false;
	public static boolean resourceListEnabled = true;
	public static boolean slowUpload = false;
	public static boolean smsEnabled = true;
	public static boolean useAltFonts = false;
	public static boolean useAltValues = false;
	public static boolean useInlineEditor = false;
	public static boolean useMultiTap = true;
	public static boolean userSettingsEnabled = true;
	public static boolean useSpecialEditor = false;
	/** Socket transport with a reader thread (3) rather than polling (2). */
	public static boolean useTcp = true;
	public static boolean uttpMode = false;

	public static boolean audioCaptureSupported = true;
	public static boolean fullKeyboard = false;
	public static boolean gatewaySupported = true;
	public static boolean hasCamera = true;
	public static boolean hashKeySpace = false;
	public static boolean hashKeySpaceAlt = false;
	public static boolean legacyDevice = false;
	public static boolean notifySupported = true;
	public static boolean playerSupported = true;
	public static boolean renameSupported = true;
	public static boolean signInSupported = false; // a contact's sign-in command (code 100) has no handler here
	public static boolean starKeySpace = false;
	public static boolean touchInput = false;
	/** Soft keys arrive as raw key codes that MainCanvas.toUicKey maps to 1000/1001. */
	public static boolean uicKeys = true;
	public static boolean windowApi = false;

	// ==== Session and network state

	/** Defaults for the JAD keys sl1/hl1 (this machine); sl2/hl2 fall back to sl1/hl1. */
	public static String defaultSocketUrl = "socket://localhost:9119";
	public static String defaultHttpUrl = "http://localhost:9080/";
	public static String backupSocketUrl = defaultSocketUrl;
	public static String backupHttpUrl = defaultHttpUrl;
	/** Server URL handed out by the server, "" while none. */
	public static String serverUrl = "";
	/** Token sent with HTTP requests other than status and login. */
	public static String entitlement = "";
	/** Session id from the server's login reply; getSessionId uses the login name while null. */
	public static String sessionId;
	public static String presenceFilter = "";
	/** Own presence status sent in login and status packets. */
	public static int status = 1;
	public static boolean online;
	public static boolean socketOpened;
	public static int errorCode;
	public static int failedConnectCount;
	public static long lastWriteTime;
	public static boolean hasDecryptionKey = false;
	public static boolean userSettingsPending;
	public static Vector userSettingsResources = new Vector();

	/** The user's own entry. */
	public static Contact ownContact = new Contact(0, "");
	/** Screen showing the own avatar, refreshed when it changes. */
	public static BaseScreen avatarView;
	/** Saved contact ranks: nick (self entries) or address to Byte. */
	public static Hashtable contactRanks = new Hashtable();
	private static int gateways;
	private static boolean lowMemory;
	private static int sequence;

	/** Player of the last playMedia. */
	public static Player mediaPlayer;

	// Lifecycle

	public MXit() {
		midlet = this;
	}

	protected void startApp() {
		midlet = this;
		if (!started) {
			started = true;
			MainCanvas.display = Display.getDisplay(this);
			backupSocketUrl = getJadProperty("sl1", defaultSocketUrl);
			backupHttpUrl = getJadProperty("hl1", defaultHttpUrl);
			MainCanvas.instance = new MainCanvas();
			AppCommand.initCommands();
			BaseScreen.defaultListener = MainCanvas.instance;
			loadSettings();
			loadContacts();
			loadDefaultPack();
			Pack.loadAll();
			Vector queued = Message.loadMessages();
			for (int i = queued.size() - 1; i >= 0; i--) {
				ChatSession.requeue((Message) queued.elementAt(i));
			}
			Message.loadNotifications();
			loadSkin();
		}
		active = true;
		MainCanvas.instance.start();
	}

	protected void pauseApp() {
		persistAll();
		MainCanvas.instance.stop();
	}

	protected void destroyApp(boolean unconditional) {
		persistAll();
		active = false;
		if (MainCanvas.instance != null) {
			MainCanvas.instance.stop();
		}
		// code 214 ends the AppCommand dispatch thread
		AppCommand.enqueue(new AppCommand((short) 214));
	}

	/**
		Installs the built-in emoticon pack (resource /default.mxe, pack name "DefaultPack") as the
		first pack; Pack.loadAll adds the stored ones after it.
	*/
	private static void loadDefaultPack() {
		try {
			InputStream in = MXit.class.getResourceAsStream("/default.mxe");
			if (in != null) {
				new MediaResource(readAll(in)).loadResource(null);
			}
		} catch (Exception e) {
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int count;
		while ((count = in.read(buf)) > 0) {
			baos.write(buf, 0, count);
		}
		in.close();
		return baos.toByteArray();
	}

	/** Saves everything and ends the MIDlet (the exit command). */
	public static void exit() {
		if (midlet != null) {
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
	}

	/** Writes settings, contacts, queued messages and notifications. */
	static void persistAll() {
		saveSettings();
		saveContacts();
		try {
			Message.saveMessages();
			Message.saveNotifications();
		} catch (Throwable e) {
		}
	}

	/** Saves the state before the user is sent to a platform request after both transports failed. */
	public static void prepareRestart() {
		persistAll();
	}

	public static String getJadProperty(String key, String defaultValue) {
		String value = (midlet != null) ? midlet.getAppProperty(key) : null;
		return (value == null) ? defaultValue : value.trim();
	}

	/** System property, else JAD property, else def. */
	public static String getProperty(String key, String def) {
		String value = System.getProperty(key);
		if (value == null && midlet != null) {
			value = midlet.getAppProperty(key);
		}
		return (value == null) ? def : value;
	}

	/** The one CommandListener of lcdui screens and foreign canvases. */
	public static CommandListener getCommandListener() {
		if (router == null) {
			router = new CommandRouter();
		}
		return router;
	}

	/**
		Routes an lcdui command: a displayable that is an EventHandler (the camera) gets it posted,
		a Screen wrapped by a BaseScreen goes to that screen's handleCommand.
	*/
	static final class CommandRouter implements CommandListener {
		public void commandAction(Command c, Displayable d) {
			if (!(c instanceof AppCommand)) {
				return;
			}
			if (d instanceof EventHandler) {
				AppCommand.post((AppCommand) c, (EventHandler) d);
				return;
			}
			BaseScreen top = MainCanvas.getCurrentScreen();
			BaseScreen screen = top;
			for (int i = 0; screen != null && screen.displayable != d && i < 32; i++) {
				screen = screen.parent;
			}
			if (screen == null || screen.displayable != d) {
				screen = top;
			}
			if (screen != null) {
				screen.handleCommand((AppCommand) c);
			}
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// Settings

	public static synchronized void saveSettings() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			out.writeInt(1);
			writeString(out, loginName);
			writeString(out, passwordHash);
			out.writeInt(preferredTransport);
			out.writeBoolean(smsWarning);
			out.writeInt(selectedSkin);
			writeVector(out, skins);
			writeVector(out, packTimestamps);
			writeVector(out, crEntries);
			writeVector(out, avatars);
			out.writeInt(recordingCount);
			out.writeInt(uploadCount);
			writeString(out, snapshotFormat);
			writeString(out, snapshotSize);
			writeString(out, currentPath);
			out.writeInt(storedTimeout);
			out.writeInt(storedTimeoutRepeats);
			writeString(out, statusMessage);
			writeString(out, previousStatusMessages);
			out.writeLong(profileModified);
			saveRecord(SETTINGS_STORE, baos);
			settingsDirty = false;
		} catch (Exception e) {
		}
	}

	static synchronized void loadSettings() {
		try {
			DataInputStream in = openRecord(SETTINGS_STORE);
			in.readInt();
			loginName = readString(in);
			passwordHash = readString(in);
			preferredTransport = in.readInt();
			smsWarning = in.readBoolean();
			selectedSkin = in.readInt();
			readVector(in, skins);
			readVector(in, packTimestamps);
			readVector(in, crEntries);
			readVector(in, avatars);
			recordingCount = in.readInt();
			uploadCount = in.readInt();
			snapshotFormat = readString(in);
			snapshotSize = readString(in);
			currentPath = readString(in);
			startPath = currentPath;
			storedTimeout = in.readInt();
			storedTimeoutRepeats = in.readInt();
			statusMessage = readString(in);
			previousStatusMessages = readString(in);
			profileModified = in.readLong();
			in.close();
		} catch (Exception e) {
		}
		if (loginName == null) {
			loginName = "";
		}
		ownContact.name = ownContact.nick = getDefaultNickname();
		ownContact.info = statusMessage;
		ownContact.loginInfo = "";
		ownContact.loginOptions = "";
	}

	/** Settings changed; they are written by flushSettings or when the MIDlet pauses or ends. */
	public static void markSettingsDirty() {
		settingsDirty = true;
	}

	/** Writes the settings if markSettingsDirty was called since the last write. */
	public static void flushSettings() {
		if (settingsDirty) {
			saveSettings();
		}
	}

	/** Keeps the file browser's location (currentPath) for the next start. */
	public static void persistState() {
		saveSettings();
	}

	/** Whether an account has been saved (the sign-in form is skipped then). */
	public static boolean hasAccount() {
		return loginName != null && loginName.length() > 0 && passwordHash != null && passwordHash.length() > 0;
	}

	/** Saves the account the user signs in with. */
	public static void setAccount(String name, String password) {
		loginName = name.trim();
		passwordHash = hashPassword(password);
		sessionId = null;
		ownContact.name = ownContact.nick = getDefaultNickname();
		saveSettings();
	}

	/** Lower-case hex SHA-256 of the password's UTF-8 bytes: the hash field of the login packet. */
	public static String hashPassword(String password) {
		return toHex(sha256(toBytes(password)));
	}

	private static void writeString(DataOutputStream out, String value) throws IOException {
		out.writeBoolean(value != null);
		if (value != null) {
			out.writeUTF(value);
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	private static void writeVector(DataOutputStream out, Vector values) throws IOException {
		synchronized (values) {
			out.writeInt(values.size());
			for (int i = 0; i < values.size(); i++) {
				out.writeUTF(String.valueOf(values.elementAt(i)));
			}
		}
	}

	private static void readVector(DataInputStream in, Vector values) throws IOException {
		values.removeAllElements();
		for (int count = in.readInt(); count > 0; count--) {
			values.addElement(in.readUTF());
		}
	}

	// Record store helpers

	/** Reads the single record of a store written by saveRecord. */
	public static DataInputStream openRecord(String storeName) throws RecordStoreException, IOException {
		RecordStore store = RecordStore.openRecordStore(storeName, false);
		try {
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			if (!records.hasNextElement()) {
				throw new IOException(storeName);
			}
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(records.nextRecordId())));
		} finally {
			closeRecordStore(store);
		}
	}

	/** Writes the data as the single record of the store, creating or replacing it. */
	public static void saveRecord(String storeName, ByteArrayOutputStream data) throws RecordStoreException {
		byte[] bytes = data.toByteArray();
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try {
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			if (records.hasNextElement()) {
				store.setRecord(records.nextRecordId(), bytes, 0, bytes.length);
			} else {
				store.addRecord(bytes, 0, bytes.length);
			}
		} finally {
			closeRecordStore(store);
		}
	}

	public static void closeRecordStore(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public static void deleteRecordStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	/** Free bytes in the record store. */
	public static int getRecordSizeAvailable() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(SETTINGS_STORE, true);
			return store.getSizeAvailable();
		} catch (Exception e) {
			return 0;
		} finally {
			closeRecordStore(store);
		}
	}

	/**
		Stores a downloaded skin, registers it in skins and selects it. A skin with the same key
		replaces its earlier copy; one opened from a file (key 0) only the copy of the same file name.
	*/
	public static void storeSkin(String fileName, long key, byte[] data) throws RecordStoreException {
		String id = Long.toString(key);
		RecordStore store = RecordStore.openRecordStore(SKIN_STORE, true);
		try {
			synchronized (skins) {
				int index = -1;
				for (int i = 0; i + 4 < skins.size() && index < 0; i += 5) {
					if (id.equals(skins.elementAt(i)) && (key != 0 || fileName.equals(skins.elementAt(i + 4)))) {
						index = i;
					}
				}
				int recordId = (index >= 0) ? parseInt((String) skins.elementAt(index + 1), 0) : 0;
				if (recordId > 0) {
					store.setRecord(recordId, data, 0, data.length);
				} else {
					recordId = store.addRecord(data, 0, data.length);
					skins.addElement(id);
					skins.addElement(Integer.toString(recordId));
					skins.addElement("0");
					skins.addElement("0");
					skins.addElement(fileName);
					index = skins.size() - 5;
				}
				skins.setElementAt("0", index + 3);
				skins.setElementAt(fileName, index + 4);
				selectedSkin = recordId;
			}
		} finally {
			closeRecordStore(store);
		}
	}

	/** Applies the skin selectedSkin names (at start, or again after a damaged skin failed); 0 applies none. */
	static void loadSkin() {
		if (selectedSkin <= 0) {
			return;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(SKIN_STORE, false);
			byte[] data = store.getRecord(selectedSkin);
			int skin = selectedSkin;
			ThemeData.clearTables();
			MenuScreen.beforeThemeLoad(false);
			selectedSkin = skin;
			new ThemeData(data);
			MenuScreen.afterThemeLoad(false);
			MenuScreen.fontsLoaded = false;
		} catch (Throwable e) {
			selectedSkin = 0;
		} finally {
			closeRecordStore(store);
		}
	}

	// Contacts and avatars

	/** Writes the contact list (all entries but the own one). */
	public static void saveContacts() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			synchronized (Contact.contacts) {
				int count = 0;
				for (int i = 0; i < Contact.contacts.size(); i++) {
					if (Contact.contacts.elementAt(i) != ownContact) {
						count++;
					}
				}
				out.writeInt(count);
				for (int i = 0; i < Contact.contacts.size(); i++) {
					Contact c = (Contact) Contact.contacts.elementAt(i);
					if (c == ownContact) {
						continue;
					}
					writeString(out, c.address);
					writeString(out, c.name);
					writeString(out, c.nick);
					out.writeInt(c.status);
					out.writeInt(c.type);
					out.writeInt(c.subtype);
					out.writeInt(c.flags);
					writeString(out, c.extra);
					writeString(out, c.alias);
					out.writeBoolean(c.system);
					writeString(out, c.groupName);
					writeString(out, c.note);
					writeString(out, c.info);
					writeString(out, c.groupKey);
					out.writeChar(c.grade);
					out.writeInt(c.rank);
				}
			}
			saveRecord(CONTACTS_STORE, baos);
		} catch (Exception e) {
		}
	}

	/** Reads the contact list written by saveContacts. */
	static void loadContacts() {
		try {
			DataInputStream in = openRecord(CONTACTS_STORE);
			for (int count = in.readInt(); count > 0; count--) {
				String address = readString(in);
				String name = readString(in);
				String nick = readString(in);
				int contactStatus = in.readInt();
				int type = in.readInt();
				Contact c = new Contact(0, name == null ? "" : name, address == null ? "" : address,
						nick == null ? "" : nick, contactStatus, type, null);
				c.subtype = in.readInt();
				c.flags = in.readInt();
				c.extra = readString(in);
				c.alias = readString(in);
				c.system = in.readBoolean();
				c.groupName = readString(in);
				c.note = readString(in);
				c.info = readString(in);
				c.groupKey = readString(in);
				c.grade = in.readChar();
				int rank = in.readInt();
				contactRanks.put(c.isSelfEntry() ? c.nick : c.address, new Byte((byte) rank));
				c.avatarData[0] = loadAvatar(c.note);
				if (Contact.findByAddress(c.address) == null) {
					Contact.insert(c, false);
				}
			}
			in.close();
			Contact.resort();
			Contact.restoreImages();
		} catch (Exception e) {
		}
	}

	/** After an avatar record (0x0E): the pictures it brought are stored under their ids and shown. */
	public static void setContactsUpdated(boolean updated) {
		if (updated) {
			synchronized (Contact.contacts) {
				for (int i = 0; i < Contact.contacts.size(); i++) {
					Contact c = (Contact) Contact.contacts.elementAt(i);
					byte[] data = c.avatarData[0];
					if (data != null && c.note != null) {
						clearAvatar(c.note);
						saveAvatar(c.note, data);
					}
				}
			}
			saveContacts();
			MainCanvas.refreshContacts();
			MainCanvas.profileChanged();
		}
	}

	/** Stores avatar image bytes under the id and shows them on the contacts that use it. */
	public static void saveAvatar(String gid, byte[] data) {
		RecordStore store = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			out.writeUTF(gid);
			out.write(data);
			byte[] record = baos.toByteArray();
			store = RecordStore.openRecordStore(AVATAR_STORE, true);
			store.addRecord(record, 0, record.length);
		} catch (Exception e) {
		} finally {
			closeRecordStore(store);
		}
		synchronized (Contact.contacts) {
			for (int i = 0; i < Contact.contacts.size(); i++) {
				Contact c = (Contact) Contact.contacts.elementAt(i);
				if (gid.equalsIgnoreCase(c.note == null ? "" : c.note)) {
					showAvatar(c, data);
				}
			}
		}
		if (ownContact.note != null && gid.equalsIgnoreCase(ownContact.note)) {
			showAvatar(ownContact, data);
		}
	}

	/** Removes a stored avatar. */
	public static void clearAvatar(String gid) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(AVATAR_STORE, true);
			int id = findAvatar(store, gid);
			if (id > 0) {
				store.deleteRecord(id);
			}
		} catch (Exception e) {
		} finally {
			closeRecordStore(store);
		}
	}

	/** Writes the avatar index list (kept with the settings). */
	public static void saveAvatars() {
		saveSettings();
	}

	/**
		Gives the contact an avatar id (null clears it) and its stored image. Returns true when the
		id changed. With load false only the id is set.
	*/
	public static boolean setAvatar(Contact c, String avatarId, boolean load) {
		if (c == null) {
			return false;
		}
		boolean changed = (avatarId == null) ? c.note != null : !avatarId.equals(c.note);
		c.note = avatarId;
		if (changed && load) {
			showAvatar(c, loadAvatar(avatarId));
		}
		return changed;
	}

	private static void showAvatar(Contact c, byte[] data) {
		c.avatarData[0] = null;
		c.avatars[0] = null;
		if (data != null) {
			try {
				c.avatars[0] = createImage(data);
			} catch (Exception e) {
			}
		}
	}

	private static int findAvatar(RecordStore store, String gid) throws RecordStoreException, IOException {
		RecordEnumeration records = store.enumerateRecords(null, null, false);
		while (records.hasNextElement()) {
			int id = records.nextRecordId();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
			if (in.readUTF().equalsIgnoreCase(gid)) {
				return id;
			}
		}
		return 0;
	}

	private static byte[] loadAvatar(String gid) {
		if (gid == null) {
			return null;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(AVATAR_STORE, true);
			int id = findAvatar(store, gid);
			if (id > 0) {
				byte[] rec = store.getRecord(id);
				int skip = 2 + ((rec[0] & 0xff) << 8 | (rec[1] & 0xff));
				byte[] data = new byte[rec.length - skip];
				System.arraycopy(rec, skip, data, 0, data.length);
				return data;
			}
		} catch (Exception e) {
		} finally {
			closeRecordStore(store);
		}
		return null;
	}

	/** Marks a gateway (4 msn .. 8 gtalk) as present. */
	public static void setGatewayActive(int gateway, boolean on) {
		if (on) {
			gateways |= 1 << gateway;
		} else {
			gateways &= ~(1 << gateway);
		}
	}

	public static boolean isGatewayEnabled(int gateway) {
		return (gateways & (1 << gateway)) != 0;
	}

	// Session identity

	public static String getLoginName() {
		return loginName;
	}

	public static int getStatus() {
		return status;
	}

	public static String getSessionId() {
		return (sessionId != null && sessionId.length() > 0) ? sessionId : loginName;
	}

	/** The nickname used when the server sends none: the login name before any '@'. */
	public static String getDefaultNickname() {
		int at = loginName.indexOf('@');
		return (at > 0) ? loginName.substring(0, at) : loginName;
	}

	/** A connection may be opened while the MIDlet runs with an account. */
	public static boolean canConnect() {
		return active && hasAccount();
	}

	/** Next sequence number of HTTP GET requests. */
	public static synchronized int nextSequence() {
		return ++sequence;
	}

	/** Keeps the own status message (sent, or from the server) and redraws the screen. */
	public static void updateStatusMessage() {
		statusMessage = ownContact.info;
		markSettingsDirty();
		MainCanvas.refreshScreen();
	}

	/**
		Query parameters of image URLs, separated by ';' (the caller turns them into '&'): the
		session id and the screen size, with withStatus also the status.
	*/
	public static String sessionParameters(boolean withStatus, int n) {
		StringBuffer sb = new StringBuffer("id=");
		sb.append(escape(getSessionId(), 0, "&=?%;# "));
		sb.append(";w=").append(MainCanvas.width).append(";h=").append(MainCanvas.height);
		if (withStatus) {
			sb.append(";st=").append(status);
		}
		return sb.toString();
	}

	/** 1 for a web address (confirmed before a platform request), 2 for tel:/sms:, else 0. */
	public static int destinationType(String dest) {
		if (dest == null) {
			return 0;
		}
		String lower = dest.toLowerCase();
		if (lower.indexOf("://") > 0 || lower.startsWith("www.")) {
			return 1;
		}
		if (lower.startsWith("tel:") || lower.startsWith("sms:")) {
			return 2;
		}
		return 0;
	}

	// Device information

	private static String getPlatform() {
		String platform = System.getProperty("microedition.platform");
		return (platform == null || platform.length() == 0) ? "j2me" : platform;
	}

	/** The platform description; withSize adds the screen size, maxLength (> 0) limits the length. */
	public static String getDeviceInfo(boolean withSize, int maxLength) {
		String info = getPlatform();
		if (withSize && MainCanvas.instance != null) {
			info = info + ";" + MainCanvas.width + "x" + MainCanvas.height;
		}
		return (maxLength > 0) ? truncate(info, maxLength) : info;
	}

	/** Capability bits: 1 camera, 2 audio capture, 4 playback, 8 avatars, 16 media, 32 SMS. */
	public static String getDeviceFeatures() {
		int features = (hasCamera ? 1 : 0) | (audioCaptureSupported ? 2 : 0) | (playerSupported ? 4 : 0)
				| (avatarsEnabled ? 8 : 0) | (mediaEnabled ? 16 : 0) | (smsEnabled ? 32 : 0);
		return Integer.toString(features);
	}

	public static String getLanguage() {
		String locale = System.getProperty("microedition.locale");
		return (locale == null || locale.length() == 0) ? "en" : locale;
	}

	/** major.minor of MIDlet-Version. */
	public static String getClientVersion() {
		String[] parts = split(getJadProperty("MIDlet-Version", "1.0.0"), '.');
		return (parts.length > 1) ? parts[0] + "." + parts[1] : parts[0];
	}

	/** The third part of MIDlet-Version. */
	public static String getClientSubBuild() {
		String[] parts = split(getJadProperty("MIDlet-Version", "1.0.0"), '.');
		return (parts.length > 2) ? parts[2] : "0";
	}

	/** The platform name with everything but letters and digits turned into '_'. */
	public static String getPlatformId() {
		StringBuffer sb = new StringBuffer(getPlatform());
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
				sb.setCharAt(i, '_');
			}
		}
		return sb.toString();
	}

	// Memory

	public static long availableMemory() {
		return Runtime.getRuntime().freeMemory();
	}

	/** Collects garbage and tells whether that many bytes are free. */
	public static boolean ensureFreeMemory(int bytes) {
		if (Runtime.getRuntime().freeMemory() >= bytes) {
			lowMemory = false;
			return true;
		}
		if (lowMemory) {
			Contact.releaseImages();
		}
		System.gc();
		return Runtime.getRuntime().freeMemory() >= bytes;
	}

	public static boolean canAllocate(int bytes) {
		return ensureFreeMemory(bytes);
	}

	/** Records an out-of-memory condition; cached avatar images are released then. */
	public static void setLowMemory(boolean low) {
		lowMemory = low;
		if (low) {
			Contact.releaseImages();
		}
	}

	// Strings

	private static Hashtable strings;

	/** Text for the id from /strings.txt ("" when the id is not listed). */
	public static String getString(int id) {
		if (strings == null) {
			loadStrings();
		}
		String text = (String) strings.get(new Integer(id));
		return (text == null) ? "" : text;
	}

	private static synchronized void loadStrings() {
		if (strings != null) {
			return;
		}
		Hashtable table = new Hashtable();
		try {
			String[] lines = split(decodeUtf(readAll(MXit.class.getResourceAsStream("/strings.txt"))), '\n');
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}
				int eq = line.indexOf('=');
				if (line.startsWith("#") || eq <= 0) {
					continue;
				}
				int id = parseInt(line.substring(0, eq), -1);
				if (id >= 0) {
					table.put(new Integer(id), replace(line.substring(eq + 1), "\\n", "\n"));
				}
			}
		} catch (Exception e) {
		}
		strings = table;
	}

	// Text utilities

	/** Splits on every sep; empty fields are kept, so n separators give n + 1 fields. */
	public static String[] split(String text, char sep) {
		if (text == null) {
			return new String[0];
		}
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(sep, start)) >= 0) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static String replace(String text, String find, String repl) {
		if (text == null || find == null || find.length() == 0) {
			return text;
		}
		int i = text.indexOf(find);
		if (i < 0) {
			return text;
		}
		StringBuffer sb = new StringBuffer();
		int start = 0;
		while (i >= 0) {
			sb.append(text.substring(start, i)).append(repl);
			start = i + find.length();
			i = text.indexOf(find, start);
		}
		sb.append(text.substring(start));
		return sb.toString();
	}

	public static String truncate(String text, int maxLen) {
		return (text != null && text.length() > maxLen) ? text.substring(0, maxLen) : text;
	}

	public static String padLeft(String text, int width, char pad) {
		StringBuffer sb = new StringBuffer();
		for (int i = text.length(); i < width; i++) {
			sb.append(pad);
		}
		return sb.append(text).toString();
	}

	public static boolean isEmpty(String text) {
		return text == null || text.trim().length() == 0;
	}

	/** Case-insensitive comparison of two user names. */
	public static boolean namesEqual(String a, String b) {
		return a != null && b != null && a.toLowerCase().equals(b.toLowerCase());
	}

	/** Drops control characters other than newline and tab from exported text. */
	public static String filterText(String text) {
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= ' ' || c == '\n' || c == '\t') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Shortens text with ".." so that it fits maxWidth in the font. */
	public static String fitText(String text, Font font, int maxWidth) {
		if (text == null || font.stringWidth(text) <= maxWidth) {
			return text;
		}
		int len = text.length();
		while (len > 0 && font.stringWidth(text.substring(0, len) + "..") > maxWidth) {
			len--;
		}
		return text.substring(0, len) + "..";
	}

	/** Percent-encodes (%XX) every character of chars found in text from index from on. */
	public static String escape(String text, int from, String chars) {
		if (text == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(text.substring(0, from));
		for (int i = from; i < text.length(); i++) {
			char c = text.charAt(i);
			if (chars.indexOf(c) >= 0) {
				sb.append('%');
				if (c < 16) {
					sb.append('0');
				}
				sb.append(Integer.toHexString(c).toUpperCase());
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Value of name in a sep-separated name=value list, "" when absent. */
	public static String getParameter(String name, String params, char sep) {
		if (params != null) {
			String[] pairs = split(params, sep);
			for (int i = 0; i < pairs.length; i++) {
				if (pairs[i].startsWith(name + "=")) {
					return pairs[i].substring(name.length() + 1);
				}
			}
		}
		return "";
	}

	/** Gauge label with its value in brackets; an earlier value suffix is replaced. */
	public static String labelWithValue(String label, int value) {
		if (label == null) {
			label = "";
		}
		int i = label.lastIndexOf('[');
		if (i >= 0 && label.endsWith("]")) {
			label = label.substring(0, i).trim();
		}
		return label + " [" + value + "]";
	}

	/** Constraints of the file-name text items. */
	public static int textConstraints() {
		return TextField.ANY | TextField.NON_PREDICTIVE;
	}

	/**
		Date text of a DateField value in its input mode (1 date, 2 time, 3 both): "yyyy-MM-dd HH:mm"
		as the submitted value, "dd/MM/yyyy HH:mm" as a label. null gives "".
	*/
	public static String formatDate(Date date, int mode, boolean forValue) {
		if (date == null) {
			return "";
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		StringBuffer sb = new StringBuffer();
		if ((mode & 1) != 0) {
			String day = padLeft(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)), 2, '0');
			String month = padLeft(Integer.toString(cal.get(Calendar.MONTH) + 1), 2, '0');
			String year = Integer.toString(cal.get(Calendar.YEAR));
			sb.append(forValue ? year + "-" + month + "-" + day : day + "/" + month + "/" + year);
		}
		if ((mode & 2) != 0) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(padLeft(Integer.toString(cal.get(Calendar.HOUR_OF_DAY)), 2, '0')).append(':')
				.append(padLeft(Integer.toString(cal.get(Calendar.MINUTE)), 2, '0'));
		}
		return sb.toString();
	}

	/** Unique part of a snapshot file name: "yyyyMMdd-HHmmss." (the extension follows). */
	public static String timestamp() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		return Integer.toString(cal.get(Calendar.YEAR))
			+ padLeft(Integer.toString(cal.get(Calendar.MONTH) + 1), 2, '0')
			+ padLeft(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)), 2, '0') + "-"
			+ padLeft(Integer.toString(cal.get(Calendar.HOUR_OF_DAY)), 2, '0')
			+ padLeft(Integer.toString(cal.get(Calendar.MINUTE)), 2, '0')
			+ padLeft(Integer.toString(cal.get(Calendar.SECOND)), 2, '0') + ".";
	}

	/** Number part of a new recording's file name: "N." (the extension follows). */
	public static String recordingNumber() {
		return (recordingCount + 1) + ".";
	}

	/** The markup text of a layout control token ('\n'): its characters from index 2. */
	public static String tokenToText(char[] token) {
		return new String(token, 2, token.length - 2);
	}

	// Numbers

	public static int parseInt(String text, int def) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static long parseLong(String text, long def, int radix) {
		try {
			return Long.parseLong(text.trim(), radix);
		} catch (Exception e) {
			return def;
		}
	}

	/** a / b, 0 when b is 0. */
	public static int divide(int a, int b) {
		return (b == 0) ? 0 : a / b;
	}

	/** Int from two chars: chars[off] holds the high 16 bits, chars[off + 1] the low ones. */
	public static int charsToInt(char[] chars, int off) {
		return (chars[off] << 16) | chars[off + 1];
	}

	// UTF-8 and bytes

	public static byte[] toBytes(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (IOException e) {
			return text.getBytes();
		}
	}

	public static String decodeString(byte[] data, int off, int len) {
		try {
			return new String(data, off, len, "UTF-8");
		} catch (IOException e) {
			return new String(data, off, len);
		}
	}

	public static String decodeUtf(byte[] data) {
		return decodeString(data, 0, data.length);
	}

	/** Inverse of toBytes. */
	public static String toText(byte[] data) {
		return decodeString(data, 0, data.length);
	}

	/** Bytes DataOutputStream.writeUTF writes for text: 2 + its modified UTF-8 length. */
	public static int utfLength(String text) {
		int length = 2;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			length += (c >= 0x0001 && c <= 0x007F) ? 1 : (c <= 0x07FF) ? 2 : 3;
		}
		return length;
	}

	/** Decodes %XX escapes (UTF-8 bytes) in a status text from the server. */
	public static String decodeText(String text) {
		if (text == null || text.indexOf('%') < 0) {
			return text;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int v = -1;
			if (c == '%' && i + 2 < text.length()) {
				v = parseInt(text.substring(i + 1, i + 3), 16, -1);
			}
			if (v >= 0) {
				out.write(v);
				i += 2;
			} else {
				byte[] bytes = toBytes(String.valueOf(c));
				out.write(bytes, 0, bytes.length);
			}
		}
		return decodeUtf(out.toByteArray());
	}

	private static int parseInt(String text, int radix, int def) {
		try {
			return Integer.parseInt(text, radix);
		} catch (Exception e) {
			return def;
		}
	}

	// CRC-32 (IEEE 802.3, as java.util.zip.CRC32)

	private static int[] crcTable;
	private static int crc;

	private static int[] getCrcTable() {
		if (crcTable == null) {
			int[] table = new int[256];
			for (int i = 0; i < 256; i++) {
				int value = i;
				for (int k = 0; k < 8; k++) {
					value = ((value & 1) != 0) ? 0xEDB88320 ^ (value >>> 1) : value >>> 1;
				}
				table[i] = value;
			}
			crcTable = table;
		}
		return crcTable;
	}

	private static int crcUpdate(int value, byte[] data, int off, int len) {
		int[] table = getCrcTable();
		for (int i = off; i < off + len; i++) {
			value = table[(value ^ data[i]) & 0xff] ^ (value >>> 8);
		}
		return value;
	}

	public static synchronized void resetCrc() {
		crc = 0xFFFFFFFF;
	}

	public static synchronized void updateCrc(byte[] data) {
		crc = crcUpdate(crc, data, 0, data.length);
	}

	public static synchronized void updateCrcRange(byte[] data, int off, int len) {
		crc = crcUpdate(crc, data, off, len);
	}

	public static synchronized long getCrcValue() {
		return (~crc) & 0xFFFFFFFFL;
	}

	public static long computeCrc(byte[] data) {
		return checksum(data, 0, data.length);
	}

	/** CRC-32 of a range. */
	public static long checksum(byte[] data, int off, int len) {
		return (~crcUpdate(0xFFFFFFFF, data, off, len)) & 0xFFFFFFFFL;
	}

	/** Cache key of inline image data (its CRC-32). */
	public static long hash(byte[] data) {
		return computeCrc(data);
	}

	/** Command-message checksums cover the user key, the text, then the active value. */
	public static String checksumPrefix() {
		return getUserKey();
	}

	public static String checksumSuffix() {
		return getActiveValue();
	}

	// Keys and AES (bcprov lightweight API)

	/** Built-in key of the 0x20 message layer and of HTTP parameters. */
	private static final String USER_KEY = "ChatClient-Key-1";

	public static String getUserKey() {
		return USER_KEY;
	}

	/** The value that binds a downloaded skin to its user: the login name. */
	public static String getActiveValue() {
		return loginName;
	}

	private static byte[] sha256(byte[] data) {
		SHA256Digest digest = new SHA256Digest();
		digest.update(data, 0, data.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

	/**
		AES-128/ECB/PKCS7: the key is the first 16 bytes of SHA-256 over the key text's UTF-8 bytes.
		encrypt false decrypts.
	*/
	public static byte[] cryptBytes(boolean encrypt, String key, byte[] data, int off, int len) throws IOException {
		byte[] keyBytes = new byte[16];
		System.arraycopy(sha256(toBytes(key)), 0, keyBytes, 0, 16);
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new AESEngine());
		cipher.init(encrypt, new KeyParameter(keyBytes));
		byte[] out = new byte[cipher.getOutputSize(len)];
		try {
			int written = cipher.processBytes(data, off, len, out, 0);
			written += cipher.doFinal(out, written);
			if (written == out.length) {
				return out;
			}
			byte[] result = new byte[written];
			System.arraycopy(out, 0, result, 0, written);
			return result;
		} catch (InvalidCipherTextException e) {
			throw new IOException(e.getMessage());
		} catch (RuntimeException e) {
			throw new IOException(e.getMessage());
		}
	}

	/** Text form of cryptBytes: encrypting gives base64 of the UTF-8 bytes' cipher text. */
	public static String cryptText(boolean encrypt, String key, String text) {
		try {
			if (encrypt) {
				byte[] bytes = toBytes(text);
				return base64Encode(cryptBytes(true, key, bytes, 0, bytes.length));
			}
			byte[] bytes = base64Decode(text);
			return decodeUtf(cryptBytes(false, key, bytes, 0, bytes.length));
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
		Encrypts text from offset on for an HTTP parameter: lower-case hex of cryptBytes with the user
		key over the UTF-8 bytes.
	*/
	public static String encryptFrom(String text, int offset) {
		byte[] bytes = toBytes(text.substring(offset));
		try {
			return toHex(cryptBytes(true, getUserKey(), bytes, 0, bytes.length));
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	private static String toHex(byte[] data) {
		StringBuffer sb = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			sb.append("0123456789abcdef".charAt((data[i] >> 4) & 0xf));
			sb.append("0123456789abcdef".charAt(data[i] & 0xf));
		}
		return sb.toString();
	}

	// Base64

	private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/** Standard base64 with '=' padding. */
	public static String base64Encode(byte[] data) {
		StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			int v = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) {
				v |= (data[i + 1] & 0xff) << 8;
			}
			if (i + 2 < data.length) {
				v |= data[i + 2] & 0xff;
			}
			sb.append(BASE64.charAt((v >> 18) & 63));
			sb.append(BASE64.charAt((v >> 12) & 63));
			sb.append(i + 1 < data.length ? BASE64.charAt((v >> 6) & 63) : '=');
			sb.append(i + 2 < data.length ? BASE64.charAt(v & 63) : '=');
		}
		return sb.toString();
	}

	private static byte[] base64Decode(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int v = 0;
		int bits = 0;
		for (int i = 0; i < text.length(); i++) {
			int digit = BASE64.indexOf(text.charAt(i));
			if (digit < 0) {
				// padding and anything outside the alphabet are skipped
				continue;
			}
			v = (v << 6) | digit;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write((v >> bits) & 0xff);
			}
		}
		return out.toByteArray();
	}

	/** Inline image data of the "dat=" markup (base64). */
	public static String encodeData(byte[] data) {
		return base64Encode(data);
	}

	public static byte[] decodeData(String text) {
		return base64Decode(text);
	}

	// Images and ARGB buffers

	public static Image createImage(byte[] data) {
		return Image.createImage(data, 0, data.length);
	}

	/** True when a pixel is not fully opaque; null gives false. */
	public static boolean hasTransparency(int[] argb) {
		if (argb != null) {
			for (int i = 0; i < argb.length; i++) {
				if ((argb[i] >>> 24) != 0xFF) {
					return true;
				}
			}
		}
		return false;
	}

	/** Source-over blend of one pixel. */
	private static int blend(int dst, int src) {
		int sa = src >>> 24;
		if (sa == 0xFF) {
			return src;
		}
		if (sa == 0) {
			return dst;
		}
		int da = dst >>> 24;
		int oa = sa + (da * (255 - sa)) / 255;
		if (oa == 0) {
			return 0;
		}
		int result = oa << 24;
		for (int shift = 0; shift <= 16; shift += 8) {
			int sc = (src >> shift) & 0xff;
			int dc = (dst >> shift) & 0xff;
			int oc = (sc * sa + dc * da * (255 - sa) / 255) / oa;
			result |= (oc & 0xff) << shift;
		}
		return result;
	}

	private static void setPixel(int[] buf, int off, int scan, int x, int y, int color) {
		int rows = (buf.length - off) / scan;
		if (x >= 0 && x < scan && y >= 0 && y < rows) {
			buf[off + y * scan + x] = color;
		}
	}

	/**
		Draws img with its top-left at (x, y) into the buffer, limited to the clip rectangle,
		blending over the pixels there.
	*/
	public static void drawImageToBuffer(int[] dst, int dstOffset, int scanLength, Image img, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		int rows = (dst.length - dstOffset) / scanLength;
		int x0 = Math.max(Math.max(x, clipX), 0);
		int y0 = Math.max(Math.max(y, clipY), 0);
		int x1 = Math.min(Math.min(x + img.getWidth(), clipX + clipW), scanLength);
		int y1 = Math.min(Math.min(y + img.getHeight(), clipY + clipH), rows);
		int w = x1 - x0;
		if (w <= 0 || y1 <= y0) {
			return;
		}
		int[] row = new int[w];
		for (int j = y0; j < y1; j++) {
			img.getRGB(row, 0, w, x0 - x, j - y, w, 1);
			int p = dstOffset + j * scanLength + x0;
			for (int i = 0; i < w; i++, p++) {
				dst[p] = blend(dst[p], row[i]);
			}
		}
	}

	public static void fillRectToBuffer(int[] buf, int off, int scan, int color, int x, int y, int w, int h) {
		int rows = (buf.length - off) / scan;
		int x0 = Math.max(x, 0);
		int y0 = Math.max(y, 0);
		int x1 = Math.min(x + w, scan);
		int y1 = Math.min(y + h, rows);
		for (int j = y0; j < y1; j++) {
			for (int i = x0; i < x1; i++) {
				buf[off + j * scan + i] = color;
			}
		}
	}

	/** Line from (x1, y1) to (x2, y2), both ends included. */
	public static void drawLineToBuffer(int[] buf, int off, int scan, int color, int x1, int y1, int x2, int y2) {
		int dx = Math.abs(x2 - x1);
		int dy = -Math.abs(y2 - y1);
		int sx = (x1 < x2) ? 1 : -1;
		int sy = (y1 < y2) ? 1 : -1;
		int err = dx + dy;
		while (true) {
			setPixel(buf, off, scan, x1, y1, color);
			if (x1 == x2 && y1 == y2) {
				break;
			}
			int e2 = 2 * err;
			if (e2 >= dy) {
				err += dy;
				x1 += sx;
			}
			if (e2 <= dx) {
				err += dx;
				y1 += sy;
			}
		}
	}

	/** Rectangle outline: top and left edges in color1, bottom and right edges in color2. */
	public static void drawFrameToBuffer(int[] buf, int off, int scan, int color1, int color2, int x1, int y1, int x2, int y2) {
		drawLineToBuffer(buf, off, scan, color1, x1, y1, x2, y1);
		drawLineToBuffer(buf, off, scan, color1, x1, y1, x1, y2);
		drawLineToBuffer(buf, off, scan, color2, x1, y2, x2, y2);
		drawLineToBuffer(buf, off, scan, color2, x2, y1, x2, y2);
	}

	/** Gradient from colorFrom to colorTo, top to bottom, or left to right when horizontal. */
	public static void fillGradient(int[] buf, int scan, int colorFrom, int colorTo, int x, int y, int w, int h, boolean horizontal) {
		int steps = horizontal ? w : h;
		for (int step = 0; step < steps; step++) {
			int color = 0;
			for (int shift = 0; shift <= 24; shift += 8) {
				int fromChannel = (colorFrom >>> shift) & 0xff;
				int toChannel = (colorTo >>> shift) & 0xff;
				int channel = (steps > 1) ? fromChannel + (toChannel - fromChannel) * step / (steps - 1) : fromChannel;
				color |= (channel & 0xff) << shift;
			}
			if (horizontal) {
				fillRectToBuffer(buf, 0, scan, color, x + step, y, 1, h);
			} else {
				fillRectToBuffer(buf, 0, scan, color, x, y + step, w, 1);
			}
		}
	}

	/** Sets the icon of a contact's list row (0 media waiting, 3 media available). */
	public static void setItemIcon(Object listItem, int icon) {
		if (listItem instanceof FormItem) {
			((FormItem) listItem).setIcon(icon);
			MainCanvas.requestRepaint();
		}
	}

	// Media

	/** The content type the host's Manager accepts for a client MIME name. */
	private static String hostMimeType(String mime) {
		if ("audio/wav".equals(mime) || "audio/x-wav".equals(mime)) {
			return "audio/x-wav";
		}
		if ("audio/au".equals(mime) || "audio/basic".equals(mime)) {
			return "audio/basic";
		}
		if ("audio/mp3".equals(mime) || "audio/mpeg".equals(mime)) {
			return "audio/mpeg";
		}
		if ("audio/midi".equals(mime) || "audio/mid".equals(mime) || "audio/x-midi".equals(mime)) {
			return "audio/midi";
		}
		return mime;
	}

	/** Plays an audio resource, stopping the one before; false when it cannot be played. */
	public static boolean playMedia(MediaResource resource) {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.close();
			} catch (Exception e) {
			}
			mediaPlayer = null;
		}
		if (resource == null || resource.data == null) {
			return false;
		}
		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(resource.data), hostMimeType(resource.mimeType));
			player.realize();
			player.prefetch();
			player.start();
			mediaPlayer = player;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static VolumeControl volumeControl(Object player) {
		if (player instanceof Player) {
			try {
				return (VolumeControl) ((Player) player).getControl("VolumeControl");
			} catch (Exception e) {
			}
		}
		return null;
	}

	public static void setMuted(Object player, boolean mute) {
		VolumeControl vc = volumeControl(player);
		if (vc != null) {
			vc.setMute(mute);
		}
	}

	public static void setVolume(Object player, int level) {
		VolumeControl vc = volumeControl(player);
		if (vc != null) {
			vc.setLevel(level);
		}
	}
}
