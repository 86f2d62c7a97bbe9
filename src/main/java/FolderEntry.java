import java.io.IOException;

/** List entry for a file, a folder or a media root. Opening it lists the folder's contents into the menu. */
public final class FolderEntry extends FormItem {

  /** Menu this instance was added to. */
  private MenuScreen view;

  /** Last opened folder entry. */
  static FolderEntry current;
  /** Listing kind: 2 lists the top directory, 1 the media roots, otherwise the entry's own location. */
  public int listingKind;
  /** Entry from whose listing this entry was created. */
  FolderEntry parentEntry;
  /** Label shown for this entry. */
  String label;
  /** Path of this entry. */
  String location;

  public FolderEntry(String itemLabel, String itemLocn, FolderEntry itemParent, MenuScreen itemView, int itemKind) {
    // AppCommand.initCommands() must have run first, or the entry is built with a null command.
    super(itemLabel, AppCommand.about);
    listingKind = itemKind;
    parentEntry = itemParent;
    label   = itemLabel;
    location = itemLocn;
    view    = itemView;

    // Icon is chosen from the location: parent link, folder, or by file type
    int icon = 20;

    if (location != null) {
      if (location.equals("..")) {
        icon = 24;
      } else if (FileBrowser.isDirectory(location)) {
        icon = 22;
      } else {
        int mediaType = MediaResource.getTypeIndexForExtension(location);
        if (mediaType == MediaResource.TYPE_IMAGE) {
          icon = 21;
        } else if (mediaType == MediaResource.TYPE_AUDIO) {
          icon = 23;
        }
      }
    }
    super.icon = icon;
  }

  /** Lists the contents of this entry into the menu and shows it; ".." opens the grandparent listing. */
  public final void open() throws IOException {
    FileBrowser.close();
    // A ".." entry's parent is the listing that holds it, and that listing's parent is one level
    // up. Without a grandparent, the code falls through and lists the entry's own location.
    if ("..".equals(label) && parentEntry != null && parentEntry.parentEntry != null) {
      parentEntry.parentEntry.open();
      return;
    }
    current = this;
    view.clearItems();

    String entries [] [];
    if (listingKind == 2) {
      FileBrowser.close();
      entries = FileBrowser.listDirectory(null);
    } else if (listingKind == 1) {
      entries = FileBrowser.getMediaRoots();
    } else {
      entries = FileBrowser.listDirectory(location);
    }
    // For kinds 1 and 2 this may store a null location.
    MXit.currentPath = location;
    MXit.persistState();

    String title = label == null ? MXit.getString(615) : label;

    view.setTitle(title);

    for (int i = 0; i < (entries.length); ++i) {
      String childLocation;
      // Relative names are prefixed with this entry's location
      if (!(childLocation = entries [i] [1]).startsWith("file") && location != null && !"..".equals(childLocation)) {
        childLocation = location.startsWith("file") ? location + childLocation : FileBrowser.rootUrl + location + childLocation;
      }

      // Child entries get kind 0, so opening them lists their own location.
      FolderEntry entry = new FolderEntry(entries [i] [0], childLocation, this, view, 0);
      view.addItem(entry);
    }

    view.scrollToIndex(0);
    MainCanvas.instance.show(view);
  }

  /** Returns the parent of the given path, or null when the path is one of the media roots. */
  public final String resolvePath(String path) {
    if (listingKind == 1) {
      String roots [][];
      if ((roots = FileBrowser.getMediaRoots()) == null) {
        return FileBrowser.getParentPath(path);
      }
      if (path.startsWith(FileBrowser.rootUrl)) {
        // Stripping 8 characters assumes that rootUrl is exactly 8 characters long.
        path = path.substring(8, path.length());
      }
      int length = roots.length;
      for (int i = 0; i < length; ++i) {
        if (roots[i][1].startsWith(FileBrowser.rootUrl)) {
          roots [i][1] = roots[i][1].substring(8, roots[i][1].length());
        }
        if (roots[i][1].equals(path)) {
          // Null tells the caller that the path is itself a media root and has no parent to move
          // to.
          return null;
        }
      }
    }
    return FileBrowser.getParentPath(path);
  }
}
