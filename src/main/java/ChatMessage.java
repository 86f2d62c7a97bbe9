/*
 * Holds one chat entry (text or media attachment) with its contact, time, type, state and bit
 * flags. It turns that entry into layout lines through TextLayout, back into markup text, or into
 * a serialized history blob. Rendering remembers the first line object (startPos) and lineCount so
 * getLines, toText and evict can find the message's span again. A static Vector serves as a
 * bounded in-memory cache, which addToCache trims by evicting the earliest added entries from
 * their layouts. serialize writes a versioned record per message, optionally encrypted as a whole,
 * and deserialize reads length-prefixed or bare entries back into a layout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class ChatMessage {
    public Contact contact;
    public String text;
    public int timestamp;
    public int type;
    public int state;
    
    /**
     * Bit set read below: 0x10 and 0x20 mark the two encryption layers, 0x20000 and 0x40000 record
     * which layer was removed, 0x200 makes toText filter text, and serialize keeps only the 0x630
     * bits.
     */
    public int flags;
    
    /**
     * startPos and lineCount give the span this message occupies in its layout: startPos is the
     * first line object, found again with indexOf, and lineCount is how many consecutive lines
     * belong to it.
     */
    public int lineCount;
    public Object startPos;
    
    /**
     * Set for media messages (type -1) by the media constructor.
     */
    public MediaResource item;
    public String label;
    
    /**
     * Render shows the unlock link only while this bit is set and isDecoded is still false;
     * decrypt clears 0x10 and sets 0x40000 when it succeeds.
     */
    public final boolean isLocked()  { return (flags & 0x10) != 0; }
    public final boolean isDecoded() { return (flags & 0x40000) != 0; }
    
    /**
     * True while either encryption layer bit (0x10 or 0x20) is still present.
     */
    private boolean isEncrypted() {
        return (flags & 0x30) != 0;
    }
    /**
     * First copies this message's bits 0x40 and 0x80 into the contact's bits 0x10 and 0x20,
     * replacing what those contact bits held. Then it peels the layers in order: 0x20 with the
     * user key, then 0x10 with the password. Example: flags 0x30 with a password end as 0x60000
     * once both layers succeed.
     */
    public final void decrypt(Contact contact, String password) {
        if (contact != null) {
            contact.flags &= ~0x30;
            if ((flags & 0x40) != 0) {
                contact.flags |= 0x10;
            }
            if ((flags & 0x80) != 0) {
                contact.flags |= 0x20;
            }
        }
        if (!isEncrypted()) {
            return;
        }
        // This default is used when the text has no '/>' marker; otherwise everything up to and
        // including the first '/>' becomes the header and only the rest is decrypted.
        String header = "<mxitencrypted ver=\"5.2\"/>";
        
        int ofs = text.indexOf("/>");
        if (ofs >= 0) {
            header = text.substring(0, ofs + "/>".length());
            text = text.substring(ofs + "/>".length(), text.length());
        }
        if ((flags & 0x20) != 0) {
            try {
                text = MXit.cryptText(false, MXit.getUserKey(), text);
                flags &= ~0x20;
                flags |= 0x20000;
            } catch (Exception e) { 
                // On failure the header is put back in front, so the text returns to its stored
                // form and bit 0x20 stays set.
                text = header + text;
            }
        }
        // Without an explicit password, the contact's group key is used only when a contact is
        // given and it is not available; otherwise the 0x10 layer stays in place.
        if (password == null) {
            password = ((contact != null) && !contact.isAvailable())
                         ? contact.groupKey : password;
        }
        if ((flags & 0x10) != 0 && password != null) {
            text = MXit.cryptText(false, password, text);
            flags &= ~0x10;
            flags |= 0x40000;
        }
    }
    
    /**
     * Lets the cache-full notice in addToCache appear only once while this class is loaded.
     */
    private static boolean cacheWarned;
    
    /**
     * Plain text message with timestamp 0 and type 2.
     */
    public ChatMessage(Contact contact, String text) {
        this(contact, 0, 2, text);
    }
    /**
     * Media message of type -1. The timestamp is the item's modification time turned from
     * milliseconds into seconds, so 12345678 becomes 12345. The item's tag points back here so
     * findByItem can skip the cache scan.
     */
    public ChatMessage(MediaResource item) {
        this(item.parent, (int) (item.modified / 1000L), -1, "");
        this.item = item;
        item.tag = this;
    }
    public ChatMessage(Contact contact, int timestamp, int type, String text) {
        this.contact = contact;
        this.timestamp = timestamp;
        this.type = type;
        this.text = text;
    }
    
    /**
     * Finds the message's first line in the layout and collects the segments of its lineCount
     * lines into a new vector; appendSegments is told true only for the first line.
     */
    public final Vector getLines(TextLayout layout) {
        Vector lines = new Vector();
        
        int first = layout.lines.indexOf(startPos);
        
        for (int i = first; i < first + lineCount; i++) {
            char[][] line = (char[][]) layout.lines.elementAt(i);
            
            TextLayout.appendSegments(line, lines, i == first);
        }
        return lines;
    }
    /**
     * For broadcast or invite contacts, a text of the form '<heading>\n...' loses its first line:
     * the heading without brackets is returned and text keeps the rest. Example: '<News>\nHi'
     * returns 'News' and leaves 'Hi'. Otherwise the text is unchanged and null is returned.
     */
    public final String stripHeader(Contact c) {
        String heading = null;
        int end;
        
        if ((c.isBroadcast() || c.isInvite()) &&
             (end = text.indexOf(">\n")) > 0 && text.charAt(0) == '<') {
             
            heading = text.substring(1, end);
            text = text.substring(end + ">\n".length());
        }
        return heading;
    }
    /**
     * Rebuilds markup from the rendered lines copied from the contact's session by mapping each
     * token kind back to markup. Style marks become '*', '/' or '_', with the lowest set bit
     * winning. Size becomes '.+' or '.-', and a color becomes '#' plus six hex digits. A reset
     * becomes '#??????' only after a color was written.
     */
    public final String toText() {
        Vector lines = contact.getSession().copyLines(startPos, lineCount);
        StringBuffer text = new StringBuffer();
        
        boolean prefix = false;
        int  color = -1;
        
        for (int i = 0; i < lineCount; i++) {
            char[][] line = (char[][]) lines.elementAt(i);
            int offset = 0;
            
            // the first line starts with a header that ends at its height token
            if (!prefix) {
                while (line[offset++][0] != TextLayout.ENTRY);
                prefix = true;
            }
            for (int j = offset; j < line.length; j++) {
                char[] token = line[j];
                
                switch (token[0]) {
                    case TextLayout.MARK:
                        char style = token[1];
                        if (style != 0) {
                            if ((style & 1) == 1) {
                                text.append("*");
                            } else if ((style & 2) == 2) {
                                text.append("/");
                            } else if ((style & 4) == 4) {
                                text.append("_");
                            }
                        }
                    break;
                    case TextLayout.SIZE:
                        if (token[1] > 0) {
                            text.append(".+");
                        } else {
                            text.append(".-");
                        }
                    break;
                    case TextLayout.IMAGE:
                        // Only image tokens whose fifth char is zero are written back; the third
                        // char is passed to findImageAt.
                        if (token[4] == 0) {
                            RemoteImageSprite img = RemoteImageSprite.findImageAt(token[2]);
                            text.append(img.toMarkup());
                        }
                    break;
                    case TextLayout.COLOR:
                        // The color is read from the token starting at char 1 and zero-padded to
                        // six digits, so 0xff is written as '#0000ff'.
                        int rgb = MXit.charsToInt(token, 1);
                        text.append("#").append(MXit.padLeft(Integer.toHexString(rgb), 6, '0'));
                        color = rgb;
                    break;
                    case TextLayout.TEXT:
                        // Text tokens carry two header chars before the visible characters.
                        String s = new String(token, 2, token.length - 2);
                            
                        if ((flags & 0x200) != 0) {
                            s = MXit.filterText(s);
                        }
                        text.append(s);
                    break;
                    case TextLayout.BREAK:
                        text.append("\n");
                    break;
                    case TextLayout.LINK:
                        // Link tokens carry eight header chars, and only the text after them is
                        // kept.
                        text.append(new String(token, 8, token.length - 8));
                    break;
                    case TextLayout.RESET:
                        if (color != -1) {
                            text.append("#??????");
                            color = -1;
                        }
                    break;
                    case TextLayout.EMOTICON:
                        text.append(MXit.tokenToText(token));
                    break;
                }
            }
        }
        return text.toString();
    }
    
    /**
     * Returns 0 for the locked and media cases after appending their fixed lines; otherwise
     * returns whatever addMessage gives for the text.
     */
    public final int render(Contact c, Vector toLine) {
        // A message still locked renders a notice plus a link with action 72 carrying this
        // message, instead of its text.
        if (isLocked() && !isDecoded()) {
            TextLayout.addText(MXit.getString(1043), toLine);
            TextLayout.addLink(MXit.getString(27), (short) 72, this,
                               MenuScreen.font, toLine);
            return 0;
        }
        if (type == -1) {
            // media attachment: description followed by the available actions
            Font font = MenuScreen.font;
            TextLayout.addText(item.data != null ? MXit.getString(1041) : MXit.getString(1042), toLine);
            TextLayout.addText(item.fileName, toLine);
            
            // Before download the size is shown in KB with a minimum of 1, followed by links 67
            // and 68. Example: 3000 bytes >> 10 gives 2, while 500 bytes gives 0 and is shown as
            // 1.
            if (item.data == null) {
                TextLayout.addStyle(5, toLine);
                TextLayout.addText(" (" + Math.max(1, item.getSize() >> 10) + " KB) ", toLine);
                TextLayout.addStyle(0, toLine);
                TextLayout.addLink(MXit.getString(6), (short) 67, item, font, toLine);
                TextLayout.addText(" ", toLine);
                TextLayout.addLink(MXit.getString(5), (short) 68, item, font, toLine);
                MXit.setItemIcon(c.listItem, 0);
            } else {
                TextLayout.addText(" ", toLine);
                TextLayout.addLink(MXit.getString(19), (short) 69, item, font, toLine);
                
                // Extra links depend on item.style: 70 for any bit of 0x5c, 71 for any bit of
                // 0x1c01, and 179 for images when playback is supported.
                if ((item.style & 0x5c) != 0) {
                    TextLayout.addText(" ", toLine);
                    TextLayout.addLink(MXit.getString(20), (short) 70, item, font, toLine);
                }
                if ((item.style & 0x1c01) != 0) {
                    TextLayout.addText(" ", toLine);
                    TextLayout.addLink(MXit.getString(24), (short) 71, item, font, toLine);
                }
                if (MXit.playerSupported && item.getType() == MediaResource.TYPE_IMAGE) {
                    TextLayout.addText(" ", toLine);
                    TextLayout.addLink(MXit.getString(81), (short) 179, item, font, toLine);
                }
                MXit.setItemIcon(c.listItem, 3);
            }
            // Media messages get bit 0x200, which makes toText filter their text tokens.
            flags |= 0x200;
            return 0;
        }
        return TextLayout.addMessage(text, this, toLine);
    }
    
    // == Cache
    //    Support for limitation of amount of messages in memory
    
    private static final int MAX_MESSAGES = 700;
    private static final int MIN_MESSAGES = 10;
    /**
     * Ninety-five percent of the maximum: 700 * 19 / 20 = 665.
     */
    private static final int TRIM_TO_MESSAGES = ((MAX_MESSAGES * 19) / 20);

    /**
     * Messages in insertion order, earliest first; addToCache, findByItem, getRecent, evictFor and
     * evict lock on this vector.
     */
    private static Vector cache = new Vector();
    
    /**
     * Only messages with a contact are cached. An unencrypted message's text is set to null first,
     * so its text must later come from toText and the layout.
     */
    public final void addToCache() {
        if (contact != null) {
            if (!isEncrypted()) {
                text = null;
            }
            synchronized (cache) {
                // Fast path: the message is appended while there are fewer than 700 entries and
                // 70060 bytes are free or can be freed.
                if (cache.size() < MAX_MESSAGES && 
                    (Runtime.getRuntime().freeMemory() >= 70060L || 
                     MXit.ensureFreeMemory(70060))) {
                    cache.addElement(this);
                    return;
                }
                // Otherwise entries are evicted from the front in batches of a tenth of the cache,
                // at least one, with contact images released before each batch. This continues
                // while more than 10 remain and either the size exceeds 665 or memory is low.
                // Example: 700 entries lose 70 in one batch, leaving 630.
                while (cache.size() > MIN_MESSAGES &&
                      (cache.size() > TRIM_TO_MESSAGES ||
                       MXit.availableMemory() < 66557L)) {
                    
                    Contact.releaseImages();
                    int amount = Math.max(1, cache.size() / 10);
                    
                    for (int i = 0; i < amount && cache.size() > 0; i++) {
                        evict((ChatMessage) cache.firstElement(), true, true, true);
                    }
                }
                // The full-cache notice is shown once, and the message is then appended
                // regardless.
                if (!cacheWarned) {
                    cacheWarned = true;
                    MainCanvas.showMessage(1052, null, false);
                }
                cache.addElement(this);
            }
        }
    }
    /**
     * Uses the back reference from the media constructor first, then scans the cache by item
     * identity; returns null when neither finds it.
     */
    public static ChatMessage findByItem(MediaResource item) {
        if (item.tag instanceof ChatMessage) {
            return ((ChatMessage) item.tag);
        }
        synchronized (cache) {
            for (int i = 0; i < cache.size(); i++) {
                ChatMessage m = (ChatMessage) cache.elementAt(i);
                if (m.item == item) {
                    return m;
                }
            }
            return null;
        }
    }
    /**
     * Walks from the newest entry back, collecting up to limit messages of contact c whose state
     * is not 4, so the result is newest first.
     */
    public static Vector getRecent(int limit, Contact c) {
        Vector messages = new Vector();
        
        synchronized (cache) {
            for (int i = cache.size() - 1, count = 0;
                    i >= 0 && limit > count; --i) {
                    
                ChatMessage m = (ChatMessage) cache.elementAt(i);
                
                if (m.state != 4 && m.contact == c) {
                    messages.addElement(m);
                    count++;
                }
            }
        }
        return messages;
    }
    /**
     * Writes the first maximum items, capped at the vector size, in reverse index order. Each
     * entry is length-prefixed and holds timestamp, sender, receiver, markup text and flags masked
     * to 0x630. An empty password puts one magic before the version; otherwise the whole body is
     * encrypted behind a different magic. Any exception, including a null password, returns null.
     */
    public static byte[] serialize(Vector items, int maximum, String password) {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            
            maximum = Math.min(items.size(), maximum);
            
            if (password.equals("")) {
                out.writeInt(1297632514);
            }
            out.writeInt(4);
            out.writeInt(maximum);
            
            String nick = MXit.ownContact.nick;
            
            for (int i = maximum - 1; i >= 0; --i) {
                ByteArrayOutputStream entryBuf = new ByteArrayOutputStream();
                DataOutputStream entryOut = new DataOutputStream(entryBuf);

                ChatMessage m = (ChatMessage) items.elementAt(i);
                
                String username = m.contact.nick;
                
                entryOut.writeLong(m.timestamp);
                
                // For state 1 the own nick goes into the sender slot that deserialize reads as
                // from; otherwise the contact's nick does.
                if (m.state == 1) {
                    entryOut.writeUTF(nick);
                    entryOut.writeUTF(username);
                } else {
                    entryOut.writeUTF(username);
                    entryOut.writeUTF(nick);
                }
                entryOut.writeUTF(m.toText());
                entryOut.writeInt(m.flags & 0x630);
                        
                byte[] entry = entryBuf.toByteArray();
                
                out.writeInt(entry.length);
                out.write(entry);
            }
            byte[] data = buf.toByteArray();
            buf.close();
            
            if (!password.equals("")) {
                buf = new ByteArrayOutputStream();
                out = new DataOutputStream(buf);

                out.writeInt(1297632518);
                out.write(MXit.cryptBytes(true, password, data, 0, data.length));
                data = buf.toByteArray();
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * The index steps back after each removal because evict shifts later entries down.
     */
    public static void evictFor(TextLayout layout) {
        synchronized (cache) {
            for (int i = 0; i < cache.size(); i++) {
                ChatMessage m = (ChatMessage) cache.elementAt(i);
                
                if (m.contact.hasSessionObject() && m.contact.getSession() == layout) {
                    evict(m, true, true, true);
                    i--;
                }
            }
        }
    }
    /**
     * Removes the message's lines from its contact's session when one exists, passing the three
     * flags through, then drops it from the cache. Returns the offset from removeLines, or -1 when
     * msg is null or has no session.
     */
    public static int evict(ChatMessage msg, boolean both, boolean sender, boolean top) {
        int ofs = -1;
        
        if (msg != null) {
            synchronized (cache) {
                ofs = (msg.contact.hasSessionObject()) ? 
                            msg.contact.getSession().removeLines(msg.startPos, msg.lineCount, both, sender, top) : -1;
                cache.removeElement(msg);
            }
        }
        return ofs;
    }
    /**
     * An odd magic selects the bare format: a count and then entries without flags. Otherwise the
     * next int is the length of a block holding the count, and each entry comes in its own
     * length-prefixed block ending with a flags int.
     */
    public static void deserialize(byte[] data, TextLayout layout) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            DataInputStream entryIn = in;
            
            int magic = in.readInt();
            boolean oldMagic = (magic & 1) != 0;
            int count = 0;
            
            if (oldMagic) {
                count = in.readInt();
            } else {
                int len = in.readInt();
                
                byte[] buf = new byte[len];
                in.readFully(buf);
                entryIn = new DataInputStream(new ByteArrayInputStream(buf));
                
                count = entryIn.readInt();
            }
            String current = "";
            
            for (int i = 0; i < count; i++) {
                if (!oldMagic) {
                    int len = in.readInt();
                    byte[] buf = new byte[len];
                    
                    in.readFully(buf);
                    entryIn = new DataInputStream(new ByteArrayInputStream(buf));
                }
                long time  = entryIn.readLong();
                String    from  = entryIn.readUTF();
                String    to    = entryIn.readUTF();
                String    text  = null;
                int    flags = 0;
                
                if (i == 0) {
                    // current is the first entry's to name when it matches the own nick, otherwise
                    // its from name; entries from current get style 3, the rest style 4.
                    current = MXit.namesEqual(to, MXit.ownContact.nick) ? to : from;
                }
                text = entryIn.readUTF();
                
                if (!oldMagic) {
                    flags = entryIn.readInt();
                }
                
                int style = (from.equals(current)) ? 3 : 4;
                int otherStyle = (from.equals(current)) ? 4 : 3;
                
                Vector lines = new Vector();
                
                TextLayout.addEntry(style, otherStyle, from, to, (int) time, lines);
                
                // Each entry becomes a contact-less message rendered after its header entry and
                // inserted at the layout's base index.
                ChatMessage msg = new ChatMessage(null, text);
                msg.flags = flags;
                msg.render(layout.contact, lines);
                layout.insertMessage(msg, lines, layout.baseIndex, -1);
            }
            in.close();
        } catch (Throwable e) { 
            // Any failure reaches the caller unchanged, while entries already inserted stay in the
            // layout.
            throw rethrow(e);
        }
    }
    
    // rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    public static Vector getCache() {
        return cache;
    }
    /**
     * Tests membership without taking the cache lock.
     */
    public static boolean isCached(ChatMessage msg) {
        return cache.contains(msg);
    }
}
