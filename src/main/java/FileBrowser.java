/*
 * Browses the phone's file system through file connections in a single shared menu screen, and
 * opens, shows, deletes, uploads or saves media files from it. enterMode builds the screen on
 * first use, rebuilding the folder chain down to the stored start path, then stores the browse
 * mode in the screen's owner and pushes the screen. updateCommands picks menu commands from that
 * mode and the selected entry, and handleCommand acts on that entry. listDirectory keeps one
 * connection to the open folder in a static field, which saveFile writes into and close releases.
 * Setting browseRoot to null makes the next enterMode build the screen again.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileBrowser {
	/**
	 * The one browser screen; its owner holds the browse mode as an Integer, which updateCommands
	 * and handleCommand read.
	 */
	private static MenuScreen browseRoot;

	/**
	 * Entry reopened to refresh the listing after a delete; it stays set across rebuilds unless
	 * saveFile clears it.
	 */
	private static FolderEntry currentNode;

	/**
	 * Matched to mediaDirKeys by index; used as the default display name for each media folder.
	 */
	private static final String[] mediaDirNames = {
		"Photos", "Videos", "Graphics", "Tones", "Music", "Recordings", "Memorycard" };
	private static final String[] mediaDirKeys = {
		"fileconn.dir.photos", "fileconn.dir.videos", "fileconn.dir.graphics",
		"fileconn.dir.tones", "fileconn.dir.music", "fileconn.dir.recordings",
		"fileconn.dir.memorycard"
	};

	/**
	 * Prefix added to root-relative names such as "e:/" when a connection is opened.
	 */
	public static String rootUrl = "file:///";
	/**
	 * Connection to the folder being listed; null means the listing is at the root level.
	 */
	private static FileConnection currentConnection;

	public FileBrowser () {}

	public static void handleCommand (AppCommand cmd) {
		try {
			FolderEntry node;
			// Nothing is selected, so the command is ignored.
			if ((node = (FolderEntry) browseRoot.getSelectedItem()) == null) return;

			if (isDirectory(node.location)) {
				node.open();
				updateCommands();
			} else {
				// throws when no browse mode has been set
				((Integer) browseRoot.owner).intValue();
				// The whole file is read into memory before the switch, for every command code, so
				// a read failure stops any action, including delete.
				byte[] fileContent = readFile(node.location);
				MediaResource mediaResource = new MediaResource(fileContent, node.label);

				switch (cmd.code) {
					case 48: // the entry's own Open (FIRE) opens a file as Open (90) does
					case 90:
						MainCanvas.showRecord(mediaResource.loadResource(browseRoot), null, false);
						break;
					case 127:
						MenuScreen.showResource(browseRoot, mediaResource);
						break;
					case 134: {
						// Asks for confirmation; the prompt's command carries code 135, which
						// comes back here and runs the delete below.
						MainCanvas.showCommand(browseRoot,
							MainCanvas.getText(634, node.label),
							new AppCommand(343, 4, 3, (short) 135));
						break;
					}
					case 135: {
						FileConnection c = null;
						try {
							(c = openConnection(node.location, Connector.READ_WRITE)).delete();
						} finally {
							closeQuietly(c);
						}
						// Reopens the current entry so that the deleted file drops out of the
						// listing.
						currentNode.open();
						break;
					}
					case 179:
						ChatSession.sendChunkedUpload(mediaResource, 0L);
						return;
					default:
						return;
				}
			}
		} catch (OutOfMemoryError x_oome) {
			MainCanvas.showError(1112, cmd.handler, false);
		} catch (SecurityException x_sec) {
			// Security errors are shown on the handler's parent screen rather than on the handler.
			MainCanvas.showError(1114, cmd.handler.parent, false);
		} catch (Throwable t) {
			MainCanvas.showError(1111, cmd.handler, false);
		}
	}

	public static void saveFile(AppCommand cmd, boolean confirm) {
		FileConnection conn = null;
		DataOutputStream out = null;

		try {
			MediaResource mediaResource = (MediaResource) cmd.data;

			// The name is checked before any connection is opened, so an empty name or one holding
			// a path separator never reaches the file system.
			if (MXit.isEmpty(mediaResource.fileName) || !isPlainFileName(mediaResource.fileName)) {
				MainCanvas.showError(1136, cmd.handler, false);
				return;
			}

			// The file goes in the open folder. With none open, it goes to the folder the browser
			// opens at (startPath, else the phone's first root), where the browser is then built
			// anew to show it; openConnection adds rootUrl to a root's relative name.
			boolean open = currentConnection != null;
			String folder = open ? currentConnection.getURL() : MXit.startPath != null ? MXit.startPath
					: (String) FileSystemRegistry.listRoots().nextElement();
			conn = openConnection(folder + mediaResource.fileName, Connector.READ_WRITE);

			if (conn.exists()) {
				if (confirm) {
					// Closed before prompting. The prompt's command keeps the same MediaResource,
					// so it can be saved again once the user answers.
					conn.close();

					AppCommand promptCmd =
						new AppCommand(343,
								4,
								3,
								(short) 119);
					promptCmd.data = cmd.data;

					MainCanvas.showCommand(MainCanvas.currentScreen(),
							MXit.getString(1015) + mediaResource.fileName,
							promptCmd);
					return;
				} else {
					// Overwriting: the existing content is cut to zero bytes, so a shorter new
					// file leaves no old bytes behind.
					conn.truncate(0L);
				}
			} else {
				conn.create();
			}

			out = conn.openDataOutputStream();
			out.write(mediaResource.data);

			if (open) {
				FolderEntry.current.open();
			} else {
				// Remembers the folder and drops the screen and its nodes, so enterMode below
				// rebuilds the browser at that folder.
				MXit.startPath = folder;
				browseRoot = null;
				currentNode = null;
			}
			enterMode(cmd, 3);

		} catch (SecurityException x_sec) {
			MainCanvas.showError(1114, cmd.handler, false);
		} catch (Exception e) {
			MainCanvas.showError(1113, cmd.handler, false);
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception ignore) {}
			closeQuietly(conn);
		}
	}

	public static void enterMode (AppCommand cmd, int mode) {
		try {

			BaseScreen parent;
			// Modes 5 and 6 always use the handler, or the top screen when there is no handler;
			// the other modes do so only when the canvas is ready.
			if (mode == 5 || mode == 6 || MainCanvas.isReady() ) {
				parent = cmd.handler == null ? MainCanvas.getTopScreen() : cmd.handler;
			} else {
				parent = MainCanvas.activeScreen();
			}

			if (browseRoot == null) {
				browseRoot = new MenuScreen(null, "/", 0, 48);
				browseRoot.prepare();

				// Predef Media [Recordings, ...]
				if (currentNode == null) {
					// Top-level entry, labelled with string 67; its listing kind is 2 when the
					// phone reports no media folders and 1 otherwise.
					currentNode = new FolderEntry(MXit.getString(67), null, null,
							browseRoot, (getMediaRoots() == null ? 2 : 1));
					if (MXit.startPath != null) {
						String path = currentNode.resolvePath(MXit.startPath);
						Vector pathSet = new Vector();
						// Each result of resolvePath is inserted at the front, so the last one
						// returned comes first; startPath is appended last and becomes the deepest
						// node.
						while (path != null) {
							pathSet.insertElementAt(path, 0);
							path = currentNode.resolvePath(path);
						}
						pathSet.addElement(MXit.startPath);
						FolderEntry lastNode = currentNode;
						FolderEntry activeNode = null;
						for (int i = 0; i < pathSet.size(); i++) {
							path = (String) pathSet.elementAt(i);
							String location = path;
							// Label from the last path segment, e.g. "e:/Music/Rock/" becomes
							// "e:/Music/Rock", then "Rock".
							if (location.endsWith("/")) {
								location = location.substring(0, location.length() - 1);
							}
							int slash = location.lastIndexOf('/');
							if (slash != -1) {
								location = location.substring(slash + 1, location.length());
							}

							activeNode = new FolderEntry(
									toDisplayName(location), path, lastNode,
									browseRoot, 0);
							lastNode = activeNode;
						}
						if (activeNode != null) {
							currentNode = activeNode;
						}
					}
				}

				currentNode.open();
			} else {
				if (currentConnection != null) {
					// The result is discarded, but an exception from the connection still reaches
					// the catch blocks, which reset the screen.
					currentConnection.list();
				}
			}
			browseRoot.refresh();
			browseRoot.owner = new Integer(mode);

			switch (mode) {
				case 1:
					browseRoot.setParent(parent);
					// Mode 1 hands the caller's owner to the send command, then falls through to
					// take mode 2's commands.
					AppCommand.send.data = cmd.handler == null ? null : cmd.handler.owner;
					// fall through
				case 2:
					browseRoot.setParent(parent);
					browseRoot.addCommand(AppCommand.exit);
					updateCommands();
					break;

				case 3:
					// Mode 3 only adds Back, so its send, sort, pin, filter and mark commands are
					// left out until updateCommands runs.
					browseRoot.setParent(parent);
					browseRoot.addCommand(AppCommand.back);
					break;

				case 4:
				case 5:
				case 6:
					browseRoot.setParent(parent);
					browseRoot.addCommand(AppCommand.exit);
					updateCommands();
					break;

				default:
					break;
			}

			MainCanvas.instance.pushScreen(browseRoot);

		} catch (SecurityException x_sec) {
			// Dropping the half-built screen makes the next call start from scratch.
			browseRoot = null;
			MainCanvas.showError(1114, cmd.handler, false);
		} catch (Exception x) {
			browseRoot = null;
			MainCanvas.showError(mode == 1 ? 1113 : 1111,
					cmd.handler,
					false);
		}
	}

	public static void updateCommands () {
		/* clean last */
		final int dropdownID    = 50;
		// The index steps back after each removal, so the element that shifts into that slot is
		// still checked.
		for (int i = 0; browseRoot.commands != null && i < browseRoot.commands.size(); i++) {
			if (dropdownID == ((AppCommand) browseRoot.commands.elementAt(i)).code)
				browseRoot.commands.removeElementAt(i--);
		}

		browseRoot.removeCommand(AppCommand.sort);
		browseRoot.removeCommand(AppCommand.filter);
		browseRoot.removeCommand(AppCommand.pin);
		browseRoot.removeCommand(AppCommand.send);
		browseRoot.removeCommand(AppCommand.mark);

		/* add new */
		if (browseRoot == null || browseRoot.owner == null)
			return;

		FolderEntry node = (FolderEntry) browseRoot.getSelectedItem();

		int owner = ((Integer) browseRoot.owner).intValue();
		// Mode 1 offers Send only when the entry is at the top level or its parent is an ordinary
		// folder (listing kind neither 1 nor 2).
		if (owner == 1) {
			FolderEntry parent;
			if (node != null && ((parent = node.parentEntry) == null || ((parent.listingKind != 2) &&
					(parent.listingKind != 1)))) {
				browseRoot.addCommand(AppCommand.send);
			}
			MainCanvas.instance.refreshScreen(browseRoot);
			return;
		}

		if (node == null)
			return;

		browseRoot.removeCommand(AppCommand.about);

		// Modes 2 and 6 give ordinary files Sort (online only) and Pin, plus Filter for icons 21
		// and 23; folders and special entries get About.
		if ((owner == 2) || (owner == 6)) {
			if (!isDirectory(node.location) && (node.listingKind != 2 && node.listingKind != 1)) {
				if (MainCanvas.isOnline()) {
					browseRoot.addCommand(AppCommand.sort);
				}
				browseRoot.addCommand(AppCommand.pin);

				if (node.icon == 21 || node.icon == 23)
					browseRoot.addCommand(AppCommand.filter);
			} else {
				browseRoot.addCommand(AppCommand.about);
			}
		}

		// Modes 5 and 6 give ordinary files Mark when marking is enabled and the icon is 21. Mode
		// 6 runs both blocks, and modes 3 and 4 add nothing here.
		if ((owner == 5) || (owner == 6)) {
			if (!isDirectory(node.location) && (node.listingKind != 2 && node.listingKind != 1)) {
				if (MXit.markEnabled && node.icon == 21)
					browseRoot.addCommand(AppCommand.mark);
			} else {
				browseRoot.addCommand(AppCommand.about);
			}
		}

		MainCanvas.instance.refreshScreen(browseRoot);
	}

	public static String[][] getMediaRoots () {
		Hashtable media = new Hashtable();

		for (int i = 0; i < mediaDirKeys.length; i++) {
			String dir = MXit.getProperty(mediaDirKeys[i], (String) null);
			if (dir != null && !"".equals(dir.trim())) {
				// The key is the display name, either the last segment of the localized ".name"
				// property or the default name; the value is the folder URL. Equal names overwrite
				// each other.
				media.put(MXit.localizedNames ?
							lastSegment(MXit.getProperty(mediaDirKeys[i] + ".name",
								mediaDirNames[i])) : mediaDirNames[i], dir);
			}
		}
		if (media.isEmpty()) {
			// Fallback with "filconn" in place of "fileconn" in each property key, used only when
			// no standard key gave a folder.
			for (int i = 0; i < mediaDirKeys.length; i++) {
				String dir = MXit.getProperty(MXit.replace(mediaDirKeys[i], "fileconn", "filconn"), (String) null);
				if (dir != null && !"".equals(dir.trim())) {
					media.put(MXit.localizedNames ?
						lastSegment(MXit.getProperty(MXit.replace(mediaDirKeys[i], "fileconn", "filconn") + ".name",
								mediaDirNames[i])) : mediaDirNames[i], dir);
				}
			}
		}

		if (media.isEmpty()) {
			return null;
		} else {
			// Rows are {name, URL}, in the hashtable's enumeration order, which is not fixed.
			String[][] mediaList = new String[media.size()][2];
			int row = 0;
			String key;
			for (Enumeration en = media.keys(); en.hasMoreElements();) {
				mediaList[row][0] = key = (String) en.nextElement();
				mediaList[row++][1] = (String) media.get(key);
			}
			return mediaList;
		}
	}

	private static String lastSegment (String path) {
		if (path == null) {
			return path;
		} else {
			String p = path;
			if (p.endsWith("/")) {
				p = p.substring(0, p.length() - 1);
			}

			int slash;
			if ((slash = p.lastIndexOf('/')) >= 0) {
				p = p.substring(slash + 1, p.length());
				return p;
			} else {
				return p;
			}
		}
	}

	private static byte[] readFile(String fileName) throws IOException {
		FileConnection file = null;
		DataInputStream input = null;

		try {
			input = (file = FileBrowser.openConnection(fileName, Connector.READ)).openDataInputStream();

			// The buffer has the file's reported size, and readFully fails if fewer bytes arrive;
			// a very large file ends in OutOfMemoryError, which handleCommand reports.
			byte[] bytes = new byte[(int) file.fileSize()];
			input.readFully(bytes);

			return bytes;
		} finally {
			try {
				if (input != null) input.close();
			} catch (Throwable ignore) {}
			closeQuietly(file);
		}
	}

	public static boolean isDirectory (String loc) {
		// Null stands for the root level and ".." for the parent, and both are browsed like
		// folders.
		return (loc == null || loc.endsWith("/") || loc.equals(".."));
	}

	private static String toDisplayName (String dispName) {
		// Trims the folder slashes, e.g. "/Music/" becomes "Music" and "e:/" becomes "e:"; a lone
		// "/" stays as it is.
		if (FileBrowser.isDirectory(dispName) && dispName.length() > 1 && dispName.endsWith("/")) {
			dispName = dispName.substring((dispName.startsWith("/") ? 1 : 0), dispName.length() - 1);
		}
		// With localized names, "predefgallery" becomes "Gallery".
		if (MXit.localizedNames && dispName.startsWith("predef")) {
			StringBuffer sb = new StringBuffer(dispName.substring("predef".length(), dispName.length()));
			if (sb.length() > 0) {
				sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
			}
			dispName = sb.toString();
		}
		return dispName;
	}

	public static void close () {
		closeQuietly(currentConnection);
		currentConnection = null;
	}

	private static FileConnection openConnection (String location, int mode) throws IOException {
		FileConnection conn = null;
		try {
			conn = (FileConnection) Connector.open(location, mode, false);
		} catch (Throwable ignore) {
			// retry with the root prefix
			conn = (FileConnection) Connector.open(rootUrl + location, mode, false);
		}
		return conn;
	}

	/** Cuts the URL after its last '/' that lies past the root prefix.
	 *  @param  loc The file URL.
	 *  @return The URL up to and including that '/' (the parent folder), or null if there is none.
	 */
	public static String getParentPath(String loc) {
		int offs = 0;

		if (loc != null) {
			if (loc.startsWith(rootUrl)) offs = rootUrl.length();

			if (loc.endsWith("/")) loc = loc.substring(0, loc.length() - 1);

			int slash;
			if ((slash = loc.lastIndexOf('/')) >= offs) {
				loc = loc.substring(0, slash+1);
				return loc;
			}
		}
		return null;
	}

	public static String[][] listDirectory (String location) throws IOException {

		Enumeration listing = null;
		Vector listVector = new Vector();

		// ".." is turned into the parent of the open folder without the root prefix. The
		// connection is then closed, so a null parent lists the roots and any other parent
		// reopens.
		if (location != null && location.equals("..")) {
			String curr = null;
			if (currentConnection != null && (curr = currentConnection.getURL()).endsWith("/")) {
				int offs = 0;
				if (curr.startsWith(rootUrl)) offs = rootUrl.length();
				curr = curr.substring(offs, curr.length());
			} else {
				curr = null;
			}
			location = getParentPath(curr);

			close();
		}

		if ( location == null ) {
			if (currentConnection == null) {
				// Roots get no ".." entry, since there is nothing above them.
				listing = FileSystemRegistry.listRoots();
			} else {
				listVector.addElement("..");
				listing = currentConnection.list();
			}
		} else {

			listVector.addElement("..");

			if (currentConnection == null) {
				if ( !location.startsWith(rootUrl))
					location = rootUrl + location;

				currentConnection = (FileConnection)
					Connector.open(location, Connector.READ, false);
			} else {
				// The open connection is moved to the named entry, so location here is taken
				// relative to the open folder.
				currentConnection.setFileConnection(location);
			}

			listing = currentConnection.list();
		}

		while (listing.hasMoreElements()) {
			listVector.addElement(listing.nextElement());
		}

		int row = 0;
		String[][] dirs = new String[listVector.size()][2];
		String name;
		for (Enumeration en = listVector.elements(); en.hasMoreElements();) {
			name = (String) en.nextElement();
			// Each row is {display name, raw name}, e.g. {"Music", "Music/"}; the raw name keeps
			// the slash that marks a folder.
			dirs[row][0] = toDisplayName(name);
			dirs[row++][1] = name;
		}

		return dirs;
	}

	private static void closeQuietly(FileConnection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception ignore) {}
	}

	private static boolean isPlainFileName (String name) {
		// The name is trimmed before the checks, so " .. " and "a/b" are both rejected.
		String trimmed = name.trim();
		return trimmed.indexOf('/') < 0 && trimmed.indexOf('\\') < 0
				&& !trimmed.equals(".") && !trimmed.equals("..");
	}
}
