/*
 * Keeps one roster entry per object, together with a static roster (contacts), and lookups,
 * sorting, removal and image upkeep over that roster; each static method that walks the roster
 * synchronizes on the contacts Vector. A contact's type, set through setType, ORs capability bits
 * into a private mask that the is/has/can predicates and buildMenu read. Messages go through
 * deliver into a lazily built TextLayout session while the contact is online; otherwise they wait
 * in a shared static queue. copyFrom replays that queue once an update marks the contact online.
 * Removal takes two steps: markType sets pendingRemoval flags, and purgeMarked later takes flagged
 * entries out and disposes of their sessions.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Contact {
    public String address;
    public String name;
    /**
     * Capability mask built only by OR in setType, so bits from an earlier type stay set after a
     * type change; the predicates near the end of the class and buildMenu's 0x100 test read single
     * bits of it.
     */
    private int bits;
    /**
     * normalize sets this near Long.MAX_VALUE, and copyFrom sets it to the current time;
     * refreshStale adds 60000 to it and compares the result with the clock.
     */
    public long lastUpdate;
    /**
     * Set by copyFrom when an update changes status; cleared by clearChanged, or by refreshStale
     * once it is over a minute old.
     */
    public boolean changed;
    public String nick;
    public int type;
    public int subtype;
    public int status;
    public String note;
    /**
     * Two slots of encoded image bytes; restoreImages decodes a slot into avatars and nulls the
     * bytes, and releaseImages and reset drop slot 1.
     */
    public byte[][] avatarData;
    public Image[] avatars;
    public boolean online;
    public String groupName;
    public String extra;
    public String alias;
    public boolean system;
    /**
     * getContactsByFlags copies this onto a self entry's copy only when the mask includes 0x8000;
     * other copies keep the default true.
     */
    public boolean expanded = true;
    public int mode;
    /**
     * Set by markType and consumed by purgeMarked, which removes every flagged entry in one pass.
     */
    public boolean pendingRemoval;
    /**
     * Null until getSession first runs; getSessionState, hasSessionObject and isSessionActive read
     * it without creating it.
     */
    private TextLayout session;
    /**
     * Shared by all contacts: deliver queues a message here while its target is offline, and
     * copyFrom replays the ones whose contact address matches once that contact comes online.
     */
    private static Vector pendingMessages = new Vector();
    public String detail;
    public String info;
    public String shortName;
    public String avatarUrl;
    public String groupKey;
    public int flags;
    /**
     * The live roster. The static methods below synchronize on this Vector and read its elements
     * in place, while getContactsByFlags and findFirstByType hand back copies.
     */
    public static Vector contacts = new Vector();
    public char grade;
    public String source;
    public int rank;
    /**
     * consumePending replaces this with null after its last key is taken, so any code that adds
     * entries has to recreate the table first.
     */
    public static Hashtable pendingReads = new Hashtable();
    public boolean dirty;
    public boolean hasPending;
    /**
     * Raised by insert when it appends without ordering, and by resort during its sort; only
     * resort lowers it again.
     */
    public static boolean rebuilding;
    public String unreadBadge;
    public boolean busy;
    public boolean visible;
    public int gender;
    public boolean hideNumber;
    public String fullName;
    public String birthDate;
    public String firstName;
    public String lastName;
    public String email;
    public String mobileNumber;
    public String presenceInfo;
    public Object loginInfo;
    public Object loginOptions;
    public int profileVersion;
    public boolean sentMessage;
    public Object listItem;
    
    // One row per descriptor; column 0 is the type code, column 1 a text id
    private static int[][] descriptors = {{0, 254, 241, 3, 16, 6, 256, 65538, 6, 272, 0, 0},
            {0, 257, 258, 0, 48, 1, 361, 65536, 32, 272, 0, 0}, {1, 259, 260, 1, 64, 1, 361, 65536, 32, 272, 0, 0},
            {1, 261, 262, 1, 64, 1, 361, 65536, 32, 272, 0}, {2, 263, 264, 1, 64, 3, 361, 65536, 32, 265, 0, 0},
            {4, 266, 267, 2, 9, 7, 361, 65536, 32, 272, 0, 0}, {5, 270, 271, 0, 64, 1, 361, 65536, 32, 272, 0, 0},
            {3, 268, 269, 0, 64, 1, 361, 65536, 32, 272, 0, 0}, {18, 76, 262, 0, 64, 1, 361, 65536, 32, 272, 0, 0}};
    
    /**
     * Every other constructor chains here, so each contact starts with two empty avatar slots,
     * mode 2, rank 0, visible and online.
     */
    public Contact() {
        super();
        this.avatarData = new byte[2][];
        this.avatars = new Image[2];
        this.mode = 2;
        this.rank = 0;
        this.visible = true;
        this.online = true;
    }
    
    /**
     * Builds a self entry (type 11) with an empty address and a nick that equals its name.
     * normalize is not run, so the address stays empty and the type is not adjusted.
     */
    public Contact(final int rank, final String name) {
        this();
        this.rank = rank;
        this.name = name;
        this.address = "";
        this.nick = name;
        this.status = 0;
        this.setType(11);
    }
    
    /**
     * Runs normalize last, so the stored address is lower case and an empty nick gets filled from
     * the address.
     */
    public Contact(final int rank, final String name, final String address, final String nick, final int status, final int type, final String extra) {
        this();
        this.rank = rank;
        this.name = name;
        this.address = address;
        this.nick = nick;
        this.status = status;
        this.setType(type);
        this.subtype = 0;
        this.extra = extra;
        this.normalize();
    }
    
    /**
     * Passes rank 0 and status -2, not the given rank and status, to the seven-argument
     * constructor. Status -2 makes isDisconnected true, so getContactsByFlags skips this entry
     * until copyFrom gives it a new status.
     */
    public Contact(final int rank, final String name, final String address, final String nick, final int status, final int type, final String extra, final String alias, final boolean system) {
        this(0, name, address, nick, -2, type, extra);
        this.alias = alias;
        this.system = system;
        this.grade = 'A';
    }
    
    /**
     * Fills in an empty nick and lowercases the address. MXit.split is used here to cut at '@'
     * and, for type 2, again at '%'.
     */
    public final void normalize() {
        try {
            final String[] parts;
            // An address without '@' keeps its nick; only the type -1 sentinel is turned into the
            // default type 0.
            if ((parts = MXit.split(this.address, '@')).length < 2) {
                if (this.type == -1) {
                    this.setType(0);
                }
            }
            else {
                // With address "abc@host" and an empty nick, nick becomes "abc"; a type 2 contact
                // takes only the text before '%' in that first piece.
                this.nick = (this.nick.equals("") ? ((this.type == 2) ? MXit.split(parts[0], '%')[0] : parts[0]) : this.nick);
            }
        }
        catch (Exception ex) {
            // Any exception, such as a null nick reaching equals, falls back to type 0 and uses
            // the raw address as the nick.
            this.setType(0);
            this.nick = this.address;
        }
        this.address = this.address.toLowerCase();
        // The constant plus the 60000 used by refreshStale stays below Long.MAX_VALUE, so the sum
        // cannot overflow, and it is larger than any current clock reading; a freshly normalized
        // contact is therefore not stale until copyFrom stamps real time.
        this.lastUpdate = 9223372036768375807L;
    }
    
    /**
     * Returns the session's addMessage result when online, or 0 when the message is queued. busy
     * is set in both cases.
     */
    public final int deliver(final ChatMessage chatMessage) {
        this.busy = true;
        if (this.online) {
            final int result = this.getSession().addMessage(this, chatMessage, 2);
            // The chat list is touched only when the feature is on and the list exists; the
            // session key marks an entry with unseen messages.
            if (MXit.chatListEnabled && MainCanvas.chatList != null) {
                final PagedList chatList = MainCanvas.chatList;
                final String key = this.getSession().getKey();
                // A session with non-zero state is added (or found) in the chat list. Its key is
                // marked unless it is the item under the cursor while the chat list is on screen,
                // and it is not added twice.
                if (this.hasSession()) {
                    final int index = chatList.addItem(this.getSession(), -1, false);
                    if (!chatList.markedNames.contains(key) && (index != chatList.cursorIdx || MainCanvas.currentScreen() != chatList)) {
                        chatList.markedNames.addElement(key);
                    }
                }
                else {
                    // A session whose state is 0 has its mark removed instead of being listed.
                    chatList.markedNames.removeElement(key);
                }
            }
            MainCanvas.refreshScreen();
            return result;
        }
        Contact.pendingMessages.addElement(chatMessage);
        return 0;
    }
    
    public final boolean isGroup() {
        // Bit 0x10 of flags alone; isMultiUser also accepts 0x20, so a contact with only 0x20 is
        // multi-user but not a group.
        return (this.flags & 0x10) != 0x0;
    }
    
    public final boolean isMultiUser() {
        return (this.flags & 0x30) != 0x0;
    }
    
    public final boolean isAvailable() {
        // True when bit 0x400000 is clear or when there is no groupKey; clearPendingFlag clears
        // that bit, which makes this return true.
        return (this.flags & 0x400000) == 0x0 || this.groupKey == null;
    }
    
    public final void clearPendingFlag() {
        // 0xFFBFFFFF is every bit except 0x400000, the one isAvailable tests.
        this.flags &= 0xFFBFFFFF;
    }
    
    /**
     * Returns the first match from getContactsByFlags, which is a fresh copy rather than the
     * roster object, or null when nothing matches.
     */
    public static final Contact findFirstByType(final int mask) {
        final Vector contactsByFlags;
        if (!(contactsByFlags = getContactsByFlags(mask)).isEmpty()) {
            return (Contact)contactsByFlags.firstElement();
        }
        return null;
    }
    
    public final int getSessionState() {
        // No session means state 0, so hasSession and getSessionState do not create one as a side
        // effect.
        if (this.session == null) {
            return 0;
        }
        return this.session.getState();
    }
    
    public final boolean hasSession() {
        return this.getSessionState() != 0;
    }
    
    public final boolean isSessionActive() {
        return this.session != null && this.session.isActive();
    }
    
    /**
     * Maps an option code to a command; codes other than 4 to 7 give null. Worked: option 5 with
     * rename unsupported but media enabled and bit 0x20 set falls into case 6 and yields settings.
     */
    public final AppCommand getMenuItem(final int option, final int priority) {
        AppCommand appCommand = null;
        switch (option) {
            case 4: {
                appCommand = AppCommand.close;
                break;
            }
            // An unavailable option falls through to the next one
            case 5: {
                if (MXit.renameSupported && this.canSendMedia()) {
                    appCommand = AppCommand.rename;
                    break;
                }
            }
            case 6: {
                if (MXit.mediaEnabled && this.canSendMedia()) {
                    appCommand = AppCommand.settings;
                    break;
                }
            }
            case 7: {
                if (MXit.gatewaySupported && this.canSendMedia()) {
                    appCommand = AppCommand.connect;
                }
                // Case 7 ends the fall-through chain; when it is unavailable too, the result stays
                // null.
                break;
            }
        }
        // priority of -1 returns the shared command itself; any other value wraps it.
        if (priority != -1 && appCommand != null) {
            return new AppCommand(appCommand, priority);
        }
        return appCommand;
    }
    
    /**
     * Needs session to be non-null; getSession assigns it before calling buildMenu, and only
     * buildMenu calls this. getMenuItem may return null here.
     */
    private void addMenuItemFor(final int option) {
        this.session.addCommand(this.getMenuItem(option, -1));
    }
    
    /**
     * Fills the session's command menu in a fixed order; called once from getSession right after
     * the session is created.
     */
    public final void buildMenu() {
        this.session.addCommand(AppCommand.close);
        this.addMenuItemFor(4);
        this.addMenuItemFor(5);
        this.addMenuItemFor(6);
        this.addMenuItemFor(7);
        // canSendMedia needs both the global media switch and bit 0x20, which setType gives to
        // types 0, 8, 9, 11, 12 and 13.
        if (this.canSendMedia()) {
            this.session.addCommand(AppCommand.search);
        }
        // Bit 0x100 comes only from the default type's mask in setType (6063 contains it), so
        // other types get this command only when the bit remains from an earlier type.
        if (MXit.signInSupported && (this.bits & 0x100) != 0x0) {
            this.session.addCommand(AppCommand.signIn);
        }
        this.session.addCommand(AppCommand.delete);
        // Invite entries (type 14) get extra commands; the first of them is added only while
        // hasPending is true.
        if (this.isInvite()) {
            if (this.hasPending) {
                this.session.addCommand(new AppCommand(606, 4, 5, (short)92));
            }
            this.session.addCommand(new AppCommand(608, 4, 4, (short)93));
            this.session.addCommand(new AppCommand(607, 4, 5, (short)94));
        }
    }
    
    /**
     * Creates the session on first use and returns the same object afterwards. The field is
     * assigned before buildMenu runs, because buildMenu adds commands through this.session.
     */
    public final TextLayout getSession() {
        if (this.session == null) {
            this.session = new TextLayout(MainCanvas.display, this.nick, 38, this);
            this.session.init();
            this.buildMenu();
        }
        return this.session;
    }
    
    public final boolean isChanged() {
        return this.changed;
    }
    
    public final boolean isSelfEntry() {
        return this.type == 11;
    }
    
    public final boolean isRealContact() {
        // A null name counts as real here, because "".equals(null) is false.
        return !this.isPseudo() && !this.isSelfEntry() && !"".equals(this.name);
    }
    
    public final void clearChanged(final boolean force) {
        // A self entry keeps its changed flag unless force is set.
        if (force || !this.isSelfEntry()) {
            this.changed = false;
        }
    }
    
    /**
     * Reads column 0, the type code, of the given row; row must be in range of the descriptor
     * table or the array access throws.
     */
    public static final int getTypeCode(final int row) {
        return Contact.descriptors[row][0];
    }
    
    /**
     * Finds the descriptor row for a contact type. Types 8, 9 and 12 share row 1; otherwise the
     * first row with a matching code wins, and unknown types fall back to row 0. Worked: type 1
     * gives row 2, type 3 gives row 7 and type 18 gives row 8.
     */
    public static final int typeToIndex(final int type) {
        switch (type) {
            case 8:
            case 9:
            case 12: {
                return 1;
            }
            default: {
                for (int i = 0; i < Contact.descriptors.length; ++i) {
                    if (Contact.descriptors[i][0] == type) {
                        return i;
                    }
                }
                return 0;
            }
        }
    }

    /**
     * Writes into the shared static table, so the change is seen by every later reader in the
     * process.
     */
    public static final void setDescriptor(int type, int index, int value) {
        descriptors[type][index] = value;
    }

    /**
     * Column 1 of the row holds the text id passed to MXit.getString.
     */
    public static final String getDescriptorName(int row) {
        return MXit.getString(descriptors[row][1]);
    }

    public static final int getDescriptorValue(int type, int index) {
        return descriptors[type][index];
    }

    /**
     * The same row as getDescriptorValue, one column further right; getDescriptorOffset reads two
     * columns further.
     */
    public static final int getDescriptorValueAt(int type, int index) {
        return descriptors[type][index + 1];
    }

    public static final int getDescriptorOffset(int type, int index) {
        return descriptors[type][index + 2];
    }

    public static final int getDescriptorFlag(int type, int index) {
        return descriptors[type][5];
    }
    
    /**
     * Rank used by compareByName among contacts with equal names, lower first: pseudo entries 0,
     * status -2 gives 1, statuses 1 to 5 give 2 and any other status 5.
     */
    private int getSortGroup() {
        if (this.isPseudo()) {
            return 0;
        }
        switch (this.status) {
            case -2: {
                return 1;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                return 2;
            }
            default: {
                return 5;
            }
        }
    }
    
    /**
     * Each service code pairs with a second code (4 with 19 up to 8 with 23), and both map to the
     * type bit that getContactsByFlags gives types 19 to 23. Worked: 5 or 20 selects mask 262144,
     * which matches type 20. Unknown codes give null.
     */
    public static Contact findByServiceType(final int serviceType) {
        Contact contact = null;
        switch (serviceType) {
            case 4:
            case 19: {
                contact = findFirstByType(131072);
                break;
            }
            case 5:
            case 20: {
                contact = findFirstByType(262144);
                break;
            }
            case 6:
            case 21: {
                contact = findFirstByType(524288);
                break;
            }
            case 7:
            case 22: {
                contact = findFirstByType(1048576);
                break;
            }
            case 8:
            case 23: {
                contact = findFirstByType(2097152);
                break;
            }
        }
        return contact;
    }
    
    /**
     * Returns the status of the matched service contact's copy, or 0 when no service contact
     * exists.
     */
    public static int getServiceLevel(final int serviceType) {
        final Contact service;
        if ((service = findByServiceType(serviceType)) == null) {
            return 0;
        }
        return service.status;
    }
    
    /**
     * Two steps: status is first reduced to a small state (0 to 3, or 18 for status 4 on types
     * that are neither protocol types nor type 1), then a per-type base is added. Worked: type 2
     * with status 4 gives 1 + 4 = 5; type 0 with status 4 gives 18; type 1 with status -2 gives 3
     * + 47 = 50.
     */
    public static final int getIconIndex(int type, int status) {
        switch (status) {
            case -2: {
                status = 3;
                break;
            }
            case 2:
            case 5: {
                status = 1;
                break;
            }
            case 4: {
                status = (isProtocolType(type) || type == 1) ? 1 : 18;
                break;
            }
            case 1:
            case 3: {
                status = 0;
                break;
            }
            default: {
                status = 2;
                break;
            }
        }
        switch (type) {
            case 18: {
                type = status + 43;
                break;
            }
            case 14: {
                type = 26;
                break;
            }
            case 2: {
                type = status + 4;
                break;
            }
            case 3: {
                type = status + 39;
                break;
            }
            case 4: {
                type = status + 8;
                break;
            }
            case 5: {
                type = status + 35;
                break;
            }
            case 1: {
                type = status + 47;
                break;
            }
            default: {
                type = status;
                break;
            }
        }
        return type;
    }
    
    /**
     * Returns the text shown for the address, which differs by type. Worked: "bob@host" gives
     * "bob"; for an address ending in "gateway", such as "bob@msn_gateway", the cut is at the last
     * '_', giving "bob@msn".
     */
    public final String getDisplayAddress() {
        if (this.system) {
            return MXit.getString(329);
        }
        if (this.type == 2) {
            // For type 2 the part before '@' holds a second address with '%' in place of '@', and
            // it is shown with '@' restored.
            return MXit.split(this.address, '@')[0].replace('%', '@');
        }
        if (this.type == 1) {
            return this.address;
        }
        final int index;
        if ((index = this.address.indexOf(64)) != -1) {
            if (this.address.endsWith("gateway")) {
                return this.address.substring(0, this.address.lastIndexOf(95));
            }
            return this.address.substring(0, index);
        }
        else {
            // Addresses without '@' show the nick instead.
            return this.nick;
        }
    }
    
    /**
     * Merges an update into this roster entry. nick and name change only when the new value is not
     * blank, and grade only when it is set.
     */
    public final void copyFrom(final Contact contact) {
        this.address = contact.address;
        this.info = contact.info;
        this.note = contact.note;
        if (!contact.nick.trim().equals("")) {
            this.nick = contact.nick;
        }
        if (!contact.name.trim().equals("")) {
            this.name = contact.name;
        }
        // Must be computed before status is overwritten on the next lines; lastUpdate is stamped
        // at the same moment so refreshStale clears the flag about a minute later.
        this.changed = (this.status != contact.status);
        this.lastUpdate = System.currentTimeMillis();
        this.status = contact.status;
        this.subtype = contact.subtype;
        if (contact.grade != '\0') {
            this.grade = contact.grade;
        }
        // The assignment copies the online state; only when it becomes true are the queued
        // messages for this address replayed.
        if ((this.online = contact.online)) {
            for (int i = 0; i < Contact.pendingMessages.size(); ++i) {
                final ChatMessage chatMessage;
                if (this.address.equals((chatMessage = (ChatMessage)Contact.pendingMessages.elementAt(i)).contact.address)) {
                    // deliver sees online as true at this point, so the message goes to the
                    // session and is not queued again. The i-- keeps the scan on the element that
                    // moves into the freed slot.
                    this.deliver(chatMessage);
                    Contact.pendingMessages.removeElementAt(i--);
                }
            }
        }
    }
    
    public final boolean isConnectedState() {
        return this.status == 1 || this.status == 2 || this.status == 4;
    }
    
    public final boolean isPending() {
        // Statuses 0 and 7 count as pending, except for self entries.
        return (this.status == 0 || this.status == 7) && !this.isSelfEntry();
    }
    
    /**
     * Statuses without a case keep text id 0.
     */
    public final String getStatusText() {
        int textId = 0;
        switch (this.status) {
            case 2: {
                textId = 366;
                break;
            }
            case 1:
            case 3: {
                textId = 365;
                break;
            }
            case 4: {
                textId = 368;
                break;
            }
            case 0:
            case 7: {
                textId = 369;
                break;
            }
        }
        return MXit.getString(textId).toLowerCase();
    }
    
    public final String getLevelText() {
        // Subtypes up to 10 map to text ids 901 upward; anything larger uses id 901, the same text
        // as subtype 0.
        if (this.subtype <= 10) {
            return MXit.getString(this.subtype + 901);
        }
        return MXit.getString(901);
    }
    
    /**
     * Order used for the roster. Names are compared without case; for equal names a self entry
     * comes first, then the lower sort group, then the nick. For different names a pseudo entry
     * comes first. Worked: two "bob" contacts with statuses 1 and 0 are in groups 2 and 5, so the
     * status 1 one sorts first.
     */
    private int compareByName(final Contact contact) {
        if (this.name.toLowerCase().equals(contact.name.toLowerCase())) {
            if (this.isSelfEntry()) {
                return -1;
            }
            if (contact.isSelfEntry()) {
                return 1;
            }
            if (this.getSortGroup() == contact.getSortGroup()) {
                return this.nick.toLowerCase().compareTo(contact.nick.toLowerCase());
            }
            if (this.getSortGroup() < contact.getSortGroup()) {
                return -1;
            }
            return 1;
        }
        else {
            if (this.isPseudo()) {
                return -1;
            }
            if (contact.isPseudo()) {
                return 1;
            }
            return this.name.toLowerCase().compareTo(contact.name.toLowerCase());
        }
    }
    
    /**
     * The rebuilding parameter hides the static field of the same name. When it is true, the
     * contact goes into sorted position; when false, it is appended and the static flag is raised
     * so that resort can restore the order.
     */
    public static void insert(final Contact contact, final boolean rebuilding) {
        if (contact != null) {
            synchronized (Contact.contacts) {
                if (rebuilding) {
                    final int size = Contact.contacts.size();
                    for (int i = 0; i < size; ++i) {
                        final Contact existing;
                        // Placed before the first entry it sorts ahead of.
                        if (contact.compareByName(existing = (Contact)Contact.contacts.elementAt(i)) < 0) {
                            Contact.contacts.insertElementAt(contact, i);
                            return;
                        }
                        // Second placement rule: a non-self contact with a name that exactly
                        // equals an entry's name, and whose next entry has a different name, is
                        // placed right after that entry, at the end of the run of same-named
                        // entries.
                        if (!contact.isSelfEntry() && !contact.name.equals("") && existing.name.equals(contact.name) && i + 1 < size && !((Contact)Contact.contacts.elementAt(i + 1)).name.equals(contact.name)) {
                            Contact.contacts.insertElementAt(contact, i + 1);
                            return;
                        }
                    }
                }
                else {
                    Contact.rebuilding = true;
                }
                // Reached when the list is not being kept sorted or when no earlier slot matched.
                // Only this append path restores a saved rank; the sorted inserts above return
                // before it.
                Contact.contacts.addElement(contact);
                // Saved ranks are keyed by nick for self entries and by address for all others.
                final String key = contact.isSelfEntry() ? contact.nick : contact.address;
                final Byte savedRank;
                if ((savedRank = (Byte)MXit.contactRanks.get(key)) != null) {
                    contact.rank = savedRank;
                }
            }
        }
    }
    
    /**
     * Removes the same object if it is in the list, otherwise the first entry with the same
     * address; the contact view gets repaint mode 4 either way.
     */
    public static void remove(final Contact contact) {
        synchronized (Contact.contacts) {
            Contact.contacts.removeElement(Contact.contacts.contains(contact) ? contact : findByAddress(contact.address));
            MainCanvas.contactView.repaintMode = 4;
        }
    }
    
    /**
     * Exact, case-sensitive match on the first such entry. Addresses that went through normalize
     * are lower case, so a mixed-case query does not find them.
     */
    public static Contact findByAddress(final String address) {
        synchronized (Contact.contacts) {
            for (int size = Contact.contacts.size(), i = 0; i < size; ++i) {
                final Contact contact;
                if ((contact = (Contact)Contact.contacts.elementAt(i)).address.equals(address)) {
                    return contact;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns new Contact copies, not roster entries, so changing a result does not touch the
     * roster. Disconnected entries (status -2) and the own contact are left out.
     */
    public static Vector getContactsByFlags(final int mask) {
        final Vector vector = new Vector();
        synchronized (Contact.contacts) {
            for (int size = Contact.contacts.size(), i = 0; i < size; ++i) {
                final Contact contact;
                if (!(contact = (Contact)Contact.contacts.elementAt(i)).isDisconnected() && contact != MXit.ownContact) {
                    int typeBit = 0;
                    switch (contact.type) {
                        case -1:
                        case 0: {
                            typeBit = 4;
                            break;
                        }
                        case 1: {
                            typeBit = 16384;
                            break;
                        }
                        case 2:
                        case 3:
                        case 4:
                        case 6: {
                            typeBit = 16;
                            break;
                        }
                        case 8: {
                            typeBit = 8;
                            break;
                        }
                        case 9: {
                            typeBit = 32;
                            break;
                        }
                        case 11: {
                            typeBit = 32768;
                            break;
                        }
                        case 12: {
                            typeBit = 8192;
                            break;
                        }
                        case 13: {
                            typeBit = 4096;
                            break;
                        }
                        case 19: {
                            typeBit = 131072;
                            break;
                        }
                        case 20: {
                            typeBit = 262144;
                            break;
                        }
                        case 21: {
                            typeBit = 524288;
                            break;
                        }
                        case 22: {
                            typeBit = 1048576;
                            break;
                        }
                        case 23: {
                            typeBit = 2097152;
                            break;
                        }
                    }
                    // Mask bit 0x40 selects every type, including types with no bit here (typeBit
                    // 0); otherwise the type's bit has to be in the mask. Worked: mask 4 selects
                    // types -1 and 0.
                    if ((mask & 0x40) == 0x0 && (typeBit & mask) == 0x0) {
                        continue;
                    }
                    // The copy goes through the seven-argument constructor, so it is normalized,
                    // has rank 0 and null extra, and a type -1 copy without '@' becomes type 0.
                    final Contact copy = new Contact(0, contact.name, contact.address, contact.nick, contact.status, contact.type, null);
                    if ((0x8000 & mask) > 0 && contact.isSelfEntry()) {
                        copy.expanded = contact.expanded;
                    }
                    vector.addElement(copy);
                }
            }
        }
        return vector;
    }
    
    /**
     * Finds the self entry (type 11) with exactly this name, the entry that purgeMarked removes
     * when the last contact of that name is gone.
     */
    public static Contact findSystemByName(final String name) {
        synchronized (Contact.contacts) {
            for (int size = Contact.contacts.size(), i = 0; i < size; ++i) {
                final Contact contact;
                if ((contact = (Contact)Contact.contacts.elementAt(i)).isSelfEntry() && contact.name.equals(name)) {
                    return contact;
                }
            }
        }
        return null;
    }
    
    /**
     * Collects every non-self entry with exactly this name, in roster order.
     */
    public static Vector getAllByName(final String name) {
        final Vector vector;
        synchronized (Contact.contacts) {
            vector = new Vector();
            for (int size = Contact.contacts.size(), i = 0; i < size; ++i) {
                final Contact contact;
                if ((contact = (Contact)Contact.contacts.elementAt(i)).name.equals(name) && !contact.isSelfEntry()) {
                    vector.addElement(contact);
                }
            }
        }
        return vector;
    }
    
    /**
     * Copies the rank onto every entry with the same name, self entries included.
     */
    public static void updateRank(final Contact contact) {
        synchronized (Contact.contacts) {
            for (int size = Contact.contacts.size(), i = 0; i < size; ++i) {
                final Contact member;
                if ((member = (Contact)Contact.contacts.elementAt(i)).name.equals(contact.name)) {
                    member.rank = contact.rank;
                }
            }
        }
    }
    
    /**
     * Reads a flag once: the key is removed, and the table itself is dropped when it becomes
     * empty. A missing key, or a dropped table, gives false.
     */
    public static boolean consumePending(final String key) {
        if (Contact.pendingReads != null) {
            final Boolean value;
            if ((value = (Boolean)Contact.pendingReads.get(key)) != null) {
                Contact.pendingReads.remove(key);
                if (Contact.pendingReads.isEmpty()) {
                    Contact.pendingReads = null;
                }
                return (boolean)value;
            }
        }
        return false;
    }
    
    public static Contact findByNick(final String nick) {
        synchronized (Contact.contacts) {
            for (int size = Contact.contacts.size(), i = 0; i < size; ++i) {
                final Contact contact;
                if ((contact = (Contact)Contact.contacts.elementAt(i)).nick.equals(nick)) {
                    return contact;
                }
            }
        }
        return null;
    }
    
    /**
     * Removes the entry and puts it back through the sorted insert path, which restores its place
     * after a name or status change. The saved-rank lookup does not run when a sorted slot is
     * found.
     */
    public static void reinsert(final Contact contact) {
        remove(contact);
        insert(contact, true);
    }
    
    /**
     * Flags every entry of the given type for purgeMarked. For types 2 to 5 it also flags the
     * first matching gateway service entry: 2 goes with 131072, 3 with 1048576, 4 with 262144 and
     * 5 with 524288.
     */
    public static void markType(final int type) {
        synchronized (Contact.contacts) {
            for (int i = 0; i < Contact.contacts.size(); ++i) {
                final Contact contact;
                if ((contact = (Contact)Contact.contacts.elementAt(i)).type == type) {
                    contact.pendingRemoval = true;
                }
            }
            if ((type >= 2 && type <= 5) || type == 18) {
                int mask = 2;
                switch (type) {
                    case 3: {
                        mask = 1048576;
                        break;
                    }
                    case 2: {
                        mask = 131072;
                        break;
                    }
                    case 5: {
                        mask = 524288;
                        break;
                    }
                    case 4: {
                        mask = 262144;
                        break;
                    }
                    default: {
                        // Type 18 passes the range test but has no service mapping, so it stops
                        // here once its own entries are flagged.
                        return;
                    }
                }
                // findFirstByType returns a copy: the stored entry of that address is the one purged
                final Contact service = findFirstByType(mask);
                if (service != null) {
                    findByAddress(service.address).pendingRemoval = true;
                }
            }
        }
    }
    
    /**
     * Removes every flagged entry and returns whether any were removed. The backward scan lets
     * removeElement run without skipping the next element.
     */
    public static boolean purgeMarked() {
        boolean removed = false;
        synchronized (Contact.contacts) {
            boolean complete = true;
            do {
                complete = true;
                for (int i = Contact.contacts.size() - 1; i >= 0; --i) {
                    final Contact contact;
                    if ((contact = (Contact)Contact.contacts.elementAt(i)).pendingRemoval) {
                        Contact.contacts.removeElement(contact);
                        removed = true;
                        if (contact.hasSessionObject()) {
                            // hasSessionObject was true, so getSession returns the existing
                            // session here instead of building a new one.
                            final TextLayout session = contact.getSession();
                            if (MXit.chatListEnabled) {
                                MainCanvas.chatList.removeItem(session);
                            }
                            session.dispose();
                        }
                        // Drop the group entry once its last member is gone, then rescan
                        if (contact.isRealContact() && getAllByName(contact.name).isEmpty()) {
                            Contact.contacts.removeElement(findSystemByName(contact.name));
                            // Taking out the group entry can shift entries that the scan has not
                            // reached yet, so the scan starts again from the end; it stops after a
                            // pass with no such removal.
                            complete = false;
                            break;
                        }
                    }
                }
            } while (!complete);
        }
        return removed;
    }
    
    /**
     * Clears changed on entries whose last update is more than 60000 ms old and stamps them with
     * the current time. Worked: lastUpdate 1000 and clock 62000 gives 61000 < 62000, so the flag
     * is cleared. Returns whether any flag was cleared.
     */
    public static boolean refreshStale() {
        boolean cleared = false;
        synchronized (Contact.contacts) {
            for (int size = Contact.contacts.size(), i = 0; i < size; ++i) {
                final Contact contact;
                boolean stale;
                if ((contact = (Contact)Contact.contacts.elementAt(i)).changed && contact.lastUpdate + 60000L < System.currentTimeMillis()) {
                    contact.lastUpdate = System.currentTimeMillis();
                    contact.changed = false;
                    stale = true;
                }
                else {
                    stale = false;
                }
                if (stale) {
                    cleared = true;
                }
            }
        }
        return cleared;
    }
    
    /**
     * Sorts array[low..high] in place by compareByName, using the middle element as pivot. The pivot's
     * slot is refilled from array[low], and slot low becomes a hole that walks right: each element
     * that sorts before the pivot fills the hole, and the element after the hole moves into its
     * place. The hole ends between the two halves, and the pivot is written there last.
     * Worked: [c, a, b] gives pivot a and [c, c, b]; nothing sorts before a, so hole stays 0;
     * recursion sorts indices 1..2 into [b, c], and a then lands at index 0.
     */
    private static void quickSort(final Contact[] array, final int low, final int high) {
        // Shift binds looser than minus, so this is low + ((high - low) >> 1); with low 2 and high
        // 7 it gives 4, without the overflow that low + high could cause.
        final int middle = low + (high - low >> 1);
        final Contact pivot = array[middle];
        array[middle] = array[low];
        int hole = low;
        for (int i = low + 1; i <= high; ++i) {
            // Only elements strictly after the pivot in order move left; elements equal to it stay
            // on the right side.
            if (pivot.compareByName(array[i]) > 0) {
                array[hole] = array[i];
                array[i] = array[++hole];
            }
        }
        // Recursion runs only on ranges of two or more. It runs before array[hole] is written, which
        // is fine because neither half includes hole.
        if (hole - low > 1) {
            quickSort(array, low, hole - 1);
        }
        if (high - hole > 1) {
            quickSort(array, hole + 1, high);
        }
        array[hole] = pivot;
    }
    
    /**
     * Sorts the Vector in place through an array copy; vectors of size 0 or 1 are left alone. Any
     * exception is caught and ignored.
     */
    public static void sortContacts(final Vector vector) {
        try {
            if (vector.size() > 1) {
                final Contact[] array = new Contact[vector.size()];
                vector.copyInto(array);
                quickSort(array, 0, vector.size() - 1);
                vector.removeAllElements();
                for (int length = array.length, i = 0; i < length; ++i) {
                    vector.addElement(array[i]);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * The static rebuilding flag stays up while the sort runs and goes down once the lock on the
     * roster is released.
     */
    public static void resort() {
        Contact.rebuilding = true;
        if (true) {
            synchronized (Contact.contacts) {
                sortContacts(Contact.contacts);
            }
            Contact.rebuilding = false;
        }
    }
    
    public final String toString() {
        return this.nick;
    }
    
    public final boolean hasSessionObject() {
        return this.session != null;
    }
    
    public final boolean isBroadcast() {
        return this.type == 9;
    }
    
    public final boolean isInvite() {
        return this.type == 14;
    }
    
    public final boolean isPseudo() {
        return this.type == 13;
    }
    
    public final boolean isTransport() {
        return this.type == 8;
    }
    
    public final boolean isDefault() {
        return this.type == 0;
    }
    
    public final boolean isTemporary() {
        return this.type == 12;
    }
    
    /**
     * Sets a transport or gateway entry to the gateway type 19 to 23 that its address implies, and
     * turns that gateway on through MXit.setGatewayActive with ids 4 to 8. Returns whether the
     * final type is a gateway type.
     */
    public final boolean resolveGateway() {
        int type = this.type;
        if (this.isTransport() || (type >= 19 && type <= 23)) {
            final String address;
            // "_gateway@" has to occur after index 0; when it does not, nothing changes and the
            // result only reports whether the type is already a gateway type.
            if ((address = this.address).indexOf("_gateway@") <= 0) {
                return type >= 19 && type <= 23;
            }
            // A prefix or an existing type picks the protocol, tested in the order msn, icq, aim,
            // yahoo, gtalk. Worked: a type 8 entry at "icq_gateway@host" becomes type 20 and turns
            // on id 5. An unknown prefix keeps type 8 and returns false.
            if (address.startsWith("msn") || type == 19) {
                MXit.setGatewayActive(4, true);
                type = 19;
            }
            else if (address.startsWith("icq") || type == 20) {
                MXit.setGatewayActive(5, true);
                type = 20;
            }
            else if (address.startsWith("aim") || type == 21) {
                MXit.setGatewayActive(6, true);
                type = 21;
            }
            else if (address.startsWith("yahoo") || type == 22) {
                MXit.setGatewayActive(7, true);
                type = 22;
            }
            else if (address.startsWith("gtalk") || type == 23) {
                MXit.setGatewayActive(8, true);
                type = 23;
            }
            this.setType(type);
        }
        return type >= 19 && type <= 23;
    }
    
    /**
     * Only addresses ending in "gateway" can be disabled. The protocol name has to occur after
     * index 0 and is tested in a fixed order, and an address with no known name counts as
     * disabled.
     */
    public static boolean isGatewayDisabled(final String address) {
        if (address.endsWith("gateway")) {
            int protocolId = -1;
            if (address.indexOf("msn") > 0) {
                protocolId = 4;
            }
            else if (address.indexOf("icq") > 0) {
                protocolId = 5;
            }
            else if (address.indexOf("aim") > 0) {
                protocolId = 6;
            }
            else if (address.indexOf("yahoo") > 0) {
                protocolId = 7;
            }
            else if (address.indexOf("gtalk") > 0) {
                protocolId = 8;
            }
            return protocolId == -1 || !MXit.isGatewayEnabled(protocolId);
        }
        return false;
    }
    
    /**
     * Inverse of the mapping in resolveGateway for types 19 to 22; every other type, gateway or
     * not, reports 8.
     */
    public final int getProtocolId() {
        switch (this.type) {
            case 19: {
                return 4;
            }
            case 20: {
                return 5;
            }
            case 21: {
                return 6;
            }
            case 22: {
                return 7;
            }
            default: {
                return 8;
            }
        }
    }
    
    /**
     * These are the types whose status 4 maps to icon state 1 in getIconIndex.
     */
    public static final boolean isProtocolType(final int type) {
        return type == 2 || type == 3 || type == 4 || type == 5 || type == 18;
    }
    
    // Adds the capability bits that belong to the contact type
    public final void setType(final int type) {
        this.type = type;
        // Labeled blocks stand in for if/else chains; break assignBits skips the remaining type
        // checks but still reaches the final OR below.
        assignBits: {
            if (this.isTransport()) {
                this.bits |= 55;
            }
            else if (this.isTemporary()) {
                this.bits |= 55;
            }
            else {
                boolean plain = false;
                checkPlain: {
                    if (this.type == 1) {
                        plain = true;
                        break checkPlain;
                    }
                    plain = false;
                }
                if (plain) {
                    this.bits |= 7;
                }
                else if (this.isPseudo()) {
                    this.bits |= 49;
                }
                else if (this.isSelfEntry()) {
                    this.bits |= 4131;
                }
                else if (this.isInvite()) {
                    this.bits |= 4103;
                }
                else if (this.isBroadcast()) {
                    this.bits |= 4119;
                }
                else {
                    if (!this.isDefault()) {
                        break assignBits;
                    }
                    // Default type 0 gets the widest mask; together with 2112 below its bits
                    // become 0x1FEF. Types with no branch here (for example 2 to 5, 18 and 19 to
                    // 23) get only 2112.
                    this.bits |= 6063;
                }
            }
        }
        // Applied to every type; 0x840 (2112) sets bits 0x40 and 0x800, which none of the
        // predicates below test.
        this.bits |= 2112;
    }

    public final boolean isBlocked() {
        return (this.bits & 0x01) != 0;
    }

    public final boolean isHidden() {
        return (this.bits & 0x02) != 0;
    }

    public final boolean isMuted() {
        return (this.bits & 0x04) != 0;
    }

    public final boolean isPinned() {
        return (this.bits & 0x08) != 0;
    }

    public final boolean hasAlert() {
        return (this.bits & 0x10) != 0;
    }

    /**
     * This and hasStatusIcon also need the global media switch, so they are false whenever media
     * is off, whatever the bits say.
     */
    public final boolean canSendMedia() {
        return MXit.mediaEnabled && (this.bits & 0x20) != 0;
    }

    public final boolean isAway() {
        return (this.bits & 0x80) != 0;
    }

    public final boolean isInvisible() {
        return (this.bits & 0x200) != 0;
    }

    public final boolean hasStatusIcon() {
        return MXit.mediaEnabled && (this.bits & 0x400) != 0;
    }

    public final boolean isLocked() {
        return (this.bits & 0x1000) != 0;
    }

    public final boolean hasGrade() {
        // The default char '\0' is neither, so only a grade set to 'A' (as by the nine-argument
        // constructor) or 'B', through the field or copyFrom, counts.
        return this.grade == 'B' || this.grade == 'A';
    }
    
    /**
     * Frees slot 1 images and bytes for at most 5 contacts per call, skipping the own contact,
     * then asks the runtime to collect garbage. Entries already cleared no longer match, so
     * repeated calls move on to the next ones. Returns whether anything was freed.
     */
    public static boolean releaseImages() {
        int remaining = 5;
        boolean released = false;
        synchronized (Contact.contacts) {
            final int size = Contact.contacts.size();
            int i = 0;
            while (i < size && remaining > 0) {
                final Contact contact;
                if ((contact = (Contact)Contact.contacts.elementAt(i)) != MXit.ownContact && (contact.avatars[1] != null || contact.avatarData[1] != null)) {
                    contact.avatars[1] = null;
                    contact.avatarData[1] = null;
                    --remaining;
                    released = true;
                }
                ++i;
            }
        }
        Runtime.getRuntime().gc();
        return released;
    }
    
    public final boolean isDisconnected() {
        return this.status == -2;
    }
    
    /**
     * Decodes any pending bytes in either slot into an Image and drops the bytes; a slot whose
     * bytes are null keeps its current image.
     */
    public static void restoreImages() {
        synchronized (Contact.contacts) {
            for (int size = Contact.contacts.size(), i = 0; i < size; ++i) {
                final Contact contact;
                if ((contact = (Contact)Contact.contacts.elementAt(i)).avatarData[0] != null) {
                    contact.avatars[0] = MXit.createImage(contact.avatarData[0]);
                    contact.avatarData[0] = null;
                }
                if (contact.avatarData[1] != null) {
                    contact.avatars[1] = MXit.createImage(contact.avatarData[1]);
                    contact.avatarData[1] = null;
                }
            }
        }
    }
    
    /**
     * Drops the note and both avatar slots, then sets dirty.
     */
    public final void reset() {
        this.note = null;
        this.avatars[0] = null;
        this.avatars[1] = null;
        this.avatarData[0] = null;
        this.avatarData[1] = null;
        this.dirty = true;
    }
}
