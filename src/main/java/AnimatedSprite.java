/*
 * Keeps drawable images, either sprite sheets or a 48-colour swatch, in a static registry where
 * each entry owns a contiguous range of integer indices. register assigns the range, findByIndex
 * maps an index back to its entry, and drawAt uses the index offset from startIndex to pick the
 * frame or colour to draw. The range size depends on the kind, the animated flag and the sprite's
 * frame count, so these must be set before register runs. Also downscales images and caches image
 * bytes by name in a record store whose record 1 is an index: a version byte followed by name and
 * record id pairs, oldest first, with every store access holding lock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class AnimatedSprite {
	/**
	 * Index range length of a colour swatch entry, one index per colorTable value; it has to match
	 * the table's 48 values because drawAt indexes the table by the offset into the range.
	 */
	private static final int COLOR_COUNT = 48;
	/**
	 * RGB values with a zero alpha byte; drawAt picks entry index - startIndex, so a swatch
	 * registered at 200 draws colorTable[5] for index 205.
	 */
	public static final int[] colorTable = {
		0x00FF0000,
		0x00400000,
		0x00800000,
		0x00C00000,
		0x00FF4040,
		0x00FF8080,
		0x00FFC0C0,
		0x00000000,
		0x00FFFF00,
		0x00404000,
		0x00808000,
		0x00C0C000,
		0x00FFFF40,
		0x00FFFF80,
		0x00FFFFC0,
		0x00202020,
		0x0000FF00,
		0x00004000,
		0x00008000,
		0x0000C000,
		0x0040FF40,
		0x0080FF80,
		0x00C0FFC0,
		0x00404040,
		0x0000FFFF,
		0x00004040,
		0x00008080,
		0x0000C0C0,
		0x0040FFFF,
		0x0080FFFF,
		0x00C0FFFF,
		0x00808080,
		0x000000FF,
		0x00000040,
		0x00000080,
		0x000000C0,
		0x004040FF,
		0x008080FF,
		0x00C0C0FF,
		0x00C0C0C0,
		0x00FF00FF,
		0x00400040,
		0x00800080,
		0x00C000C0,
		0x00FF40FF,
		0x00FF80FF,
		0x00FFC0FF,
		0x00FFFFFF 
	};

    private int kind; // 0 = sprite, 1 = color rectangle
    Sprite sprite;
    public int width, height;
    private int frame;
    public int startIndex, endIndex;
    public boolean animated; // true if the frames cycle over time
    /**
     * advanceFrame adds 40 per call and resets it to 0 on each frame change.
     */
    private int elapsed = 0; // elapsed time since last frame change
    /**
     * Milliseconds an animated frame stays up; any value up to 40 changes the frame on every
     * advanceFrame call.
     */
    public int frameDelay;
    public String name;
    public int level;
    public String tag;
    
    /**
     * Registered entries in registration order; findByIndex scans them linearly and the first
     * whose range covers an index wins.
     */
    private static Vector entries = new Vector(5); 
    /**
     * First index the next register call hands out; it never decreases, so indices of unregistered
     * entries are not handed out again.
     */
    private static int nextIndex;
    /**
     * Returned by findByIndex for unowned indices instead of null; it is never added to entries,
     * and registerAt compares against it by reference.
     */
    private static final AnimatedSprite EMPTY = new AnimatedSprite();
    /**
     * Checked before the linear scan; unregister clears it so a removed entry is not returned from
     * here.
     */
    private static AnimatedSprite lastFound = null;	// last sprite found by index
    
    /**
     * Held by loadRecord and saveRecord so only one of them opens the record store at a time.
     */
    private static Object lock = new Object();
    /**
     * Written as the first byte of the index record; findRecordIndex and the eviction loop read
     * past it.
     */
    private static int formatVersion = 1;
    /**
     * saveRecord starts copying kept index pairs from this offset when nothing is evicted.
     */
    private static int dataOffset = 1; // length of first field in persistent image data
    private static int maxStoreSize = 100000; // max size of persistent image storage

    public AnimatedSprite() {
    }
    
    /**
     * Builds a colour swatch entry (kind 1) whose square side comes from the screen height; for
     * example a height of 320 with a shadow width of 4 gives (320 - 4 - 4 - 36) / 8 = 34.
     */
    public AnimatedSprite(int kind) {
    	this.kind = 1;
    	height = width = (MainCanvas.height - 4 - MenuScreen.shadowWidth - 2 * 18) / 8;
    }
    
    /**
     * imgs is cut into w by h frames by Sprite; with a null image sprite stays null and paint
     * draws nothing for this entry.
     */
    public AnimatedSprite(Image imgs, int w, int h, boolean animated) {
        if (imgs != null)
            sprite = new Sprite(imgs, w, h);
        width = w;
        height = h;
        this.animated = animated;
        initLastFrame();
    }
    
    public AnimatedSprite(Image imgs, int w, int h, boolean animated, String name, int level, String tag) {
    	this(imgs, w, h, animated);
    	this.name = name;
    	this.level = level;
    	this.tag = tag;
    }
    
    /**
     * Registers this entry starting at index at when no entry covers at, then keeps nextIndex at
     * the larger of its old value and the new end + 1: with nextIndex 100, a one-frame entry at 57
     * takes 57..57 and nextIndex stays 100. If at is already owned, the owner takes this entry's
     * sprite and size and this entry stays unregistered.
     */
    public final void registerAt(int at) {
		AnimatedSprite owner;
		if ((owner = findByIndex(at)) == EMPTY) {
			// Registers from at; nextIndex still never goes down.
			int next = nextIndex;
			nextIndex = at;
			register();
			nextIndex = Math.max(next, nextIndex);
		}
		else {
			owner.sprite = this.sprite;
			owner.width = this.width;
			owner.height = this.height;
		}
    }
    
    public final void register() {
        startIndex = nextIndex;
        // Range length is 48 for a swatch, 1 for an animated or sprite-less entry or any kind
        // other than 0 and 1, else the raw frame count: a static 6-frame sheet registered at
        // nextIndex 10 takes 10..15 and leaves nextIndex at 16.
        endIndex = startIndex + ((kind == 1)? COLOR_COUNT : ((kind != 0 || animated || sprite == null)? 1 : sprite.getRawFrameCount())) - 1;
        // No duplicate check; registering the same object twice adds it twice with two ranges.
        entries.addElement(this);
        nextIndex = endIndex + 1;
    }

    public static void unregister(AnimatedSprite ref) {
    	if (ref == null)
    		return;
    	// Only the first occurrence leaves entries, and nextIndex is not rolled back.
    	entries.removeElement(ref);
    	lastFound = null;
    }

    /**
     * Starting on the last frame makes the first frame change in advanceFrame wrap to frame 0; an
     * animated entry needs a non-null sprite here.
     */
    public final void initLastFrame() {
        if (animated) {
            frame = sprite.getRawFrameCount() - 1;
        }
    }

    /**
     * Checks the cached last hit, then scans entries in order and caches the match; gives EMPTY,
     * never null, when no range covers index.
     */
    public static AnimatedSprite findByIndex(int index) {
    	if (lastFound != null && lastFound.startIndex <= index && index <= lastFound.endIndex)
    		return lastFound;
    	AnimatedSprite sprite;
        for (int i = 0; i < entries.size(); i++) {
            if ((sprite = (AnimatedSprite) entries.elementAt(i)).startIndex <= index && index <= sprite.endIndex) {
            	lastFound = sprite;
            	return sprite;
            }
        }
        return EMPTY;
    }
    
    /**
     * Returns the first entry with an equal name, or null; name must be non-null, and entries
     * without a name never match.
     */
    public static AnimatedSprite findByName(String name) {
        for (int i = 0; i < entries.size(); i++) {
        	AnimatedSprite sprite = (AnimatedSprite) entries.elementAt(i);
        	if (name.equals(sprite.name))
        		return sprite;
        }
        return null;
    }
    
    /*
     * Draw the image with the given index
     * with top left corner at (x, y).
     */
    public final void drawAt(Graphics g, int x, int y, int index) {
    	// A swatch fills its box with the colour at index - startIndex and outlines it with theme
    	// colour 0, drawn at width - 1 and height - 1 so the outline stays inside the box.
    	if (kind == 1) {
    		g.setColor(colorTable[index - startIndex]);
    		g.fillRect(x, y, width, height);
    		g.setColor(ThemeData.getValue(0));
    		g.drawRect(x, y, width - 1, height - 1);
    	}
    	else {
	       	// Static entries pick the frame from the index; animated ones ignore index and draw
	       	// whatever frame advanceFrame reached.
	       	if (!animated)
	            frame = index - startIndex;
	       	paint(g, x, y);
    	}
    }

    public void paint(Graphics g, int x, int y) {
        if (sprite != null) {
            // A frame past the sheet, for example from setFrame or an index beyond the range,
            // falls back to frame 0 before reaching Sprite.setFrame.
            if (frame >= sprite.getRawFrameCount())
                frame = 0;
            sprite.setFrame(frame);
            sprite.setPosition(x, y);
            sprite.paint(g);
        }
    }
    
    public boolean advanceFrame() {
        if (animated && sprite != null) {
            int current = frame;
            // Each call counts as one 40 ms tick (1000 / 25); with frameDelay 100 the frame
            // changes on the third call, when elapsed reaches 120, and elapsed restarts at 0.
            elapsed += 1000 / 25;
            if (elapsed >= frameDelay) {
                frame = (frame + 1) % ((kind == 1)? COLOR_COUNT : sprite.getRawFrameCount());
                elapsed = 0;
            }
            // True only when the frame moved, so a caller can repaint just on change.
            if (current != frame)
                return true;
        }
        return false;
    }
    
    public boolean hitTest(int mx, int my) {
    	return false;
    }
    
    public boolean isHit(int state) {
    	return false;
    }

    public final void setFrame(int f) {
        frame = f;
    }
    
    public final boolean isAnimated() {
    	return animated;
    }

    /**
     * Synchronized on the instance, so a call waits while RemoteImageSprite.decodeImage, which
     * holds the same lock, is installing the sprite.
     */
    public synchronized boolean hasSprite() {
        if (sprite != null)
            return true;
        return false;
    }

    /**
     * RemoteImageSprite overrides this to answer true when it has a title.
     */
    public boolean isRemote() {
        return false;
    }

    /**
     * Nearest-neighbour downscale that carries integer remainders. For a width of 100 to 30, colStep
     * is 3 and colRemainder is 10, so source steps run 3, 3, 4 and each destination row spans exactly one
     * source row. rowSkip then skips srcHeight / destHeight - 1 further rows, and rowError adds one extra
     * row when the height remainders add up. Expects the destination to be no larger than the
     * source in each dimension.
     */
    public static Image resampleImage(Image src, int destWidth, int destHeight) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int[] srcRGB = new int[srcWidth * srcHeight];
        src.getRGB(srcRGB, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        int[] destRGB = new int[destWidth * destHeight]; 
        int rowSkip = (srcHeight / destHeight - 1) * srcWidth;
        int rowRemainder = srcHeight % destHeight;
        int colStep = srcWidth / destWidth;
        int colRemainder = srcWidth % destWidth;
        int srcOffset = 0;
        int destOffset = 0;
        int rowError = 0;
        int rowsLeft = destHeight;

        while (rowsLeft > 0) {
            int colError = 0;
            int colsLeft = destWidth;
            while (colsLeft > 0) {
                destRGB[destOffset++] = srcRGB[srcOffset];
                srcOffset += colStep;
                colError += colRemainder;
                if (colError >= destWidth) {
                    colError -= destWidth;
                    srcOffset++;
                }
                colsLeft--;
            }
            // After a row srcOffset has moved exactly srcWidth, colStep times destWidth plus
            // colRemainder single steps, so it sits at the start of the next source row and
            // rowSkip is counted from there.
            srcOffset += rowSkip;
            rowError += rowRemainder;
            if (rowError >= destHeight) {
                rowError -= destHeight;
                srcOffset += srcWidth;
            }
            rowsLeft--;
        }

        // processAlpha is false, so the copied pixels are drawn opaque.
        return Image.createRGBImage(destRGB, destWidth, destHeight, false);
    }

    /*
     * Locate the record index for a image with given name.
     */
    private static int findRecordIndex(RecordStore store, String name) throws Exception {
    	// Record 1 is the index; after the version byte it holds one name and record id pair per
    	// image record, so count - 1 pairs are read. Gives the record id for name or -1, and a
    	// shorter index throws EOFException to the caller.
    	DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    	dis.readByte();
    	int count = store.getNumRecords();
    	for (int i = 1; i < count; i++) {
    		String key = dis.readUTF();
    		int index = dis.readInt();
    		if (key.equals(name))
    			return index;
    	}
    	return -1;
    }

    /*
     * Load a persisted image.
     */
    public static byte[] loadRecord(String name) {
    	byte[] record = null;
    	synchronized (lock) {
        	RecordStore store = null;
        	try {
	        	// With createIfNecessary false a missing store throws; that and any other failure
	        	// leave the result null, as does an unknown name.
	        	store = RecordStore.openRecordStore("q", false);
	        	int index;
	        	if ((index = findRecordIndex(store, name)) != -1)
	        		record = store.getRecord(index);	        	
        	}
        	catch (Exception e) {
        	}
        	finally {
        		if (store != null)
        			MXit.closeRecordStore(store);
        	}
        }
        return record;
    }
    
    /*
     * Persist an image.
     */
    public static void saveRecord(String name, byte[] image) {
    	if (image == null)
    		return;
    	synchronized (lock) {
        	RecordStore store = null;
        	try {
        		boolean write = false;
	        	store = RecordStore.openRecordStore("q", true);
	        	// A fresh store gets the version byte first, so it becomes record 1, the index.
	        	if (store.getNumRecords() == 0) {
	        	    byte[] version = new byte[] {(byte) formatVersion};
	        	    store.addRecord(version, 0, version.length);
	        	}
	        	int recordId;
	            // A new name is appended as a record and gets an index pair; an existing name is
	            // overwritten in place and keeps its position in the index, so rewriting it does
	            // not make it newer.
	            if ((recordId = findRecordIndex(store, name)) == -1) {
	            	write = true;
	            	recordId = store.addRecord(image, 0, image.length);
	            }
	            else {
	            	store.setRecord(recordId, image, 0, image.length);
	            }
	            
            	// limit the storage size
                byte[] index = store.getRecord(1);
                // Offset in the old index from which kept pairs are copied; it stays at dataOffset
                // when nothing is evicted.
                int length = dataOffset; // length of the first field in the index
                // Evicts from the front of the index, oldest first, until under the limit, while
                // keeping the index and at least one image. length counts the evicted pair bytes:
                // 2-byte UTF length + modified UTF-8 name bytes + 4-byte id, e.g. "abc" adds 9.
                if (store.getSize() > maxStoreSize) {
                	DataInputStream dis = new DataInputStream(new ByteArrayInputStream(index));
                	dis.readByte();
                	int size = store.getSize();
                	// Requiring more than 2 records keeps the index and at least one image.
                	while (size > maxStoreSize && store.getNumRecords() > 2) {
                		String evictedName = dis.readUTF();
                		int record = dis.readInt();
                		length = index.length - dis.available();
                		size -= store.getRecordSize(record);
                		store.deleteRecord(record);
                	}
                }
                
                // persist index data
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeByte(formatVersion);
                // Copies only the pairs after the evicted ones, so the new index starts at the
                // oldest kept image.
                dos.write(index, length, index.length - length);
                // The new pair goes last, keeping the index ordered oldest first.
                if (write) {
                    dos.writeUTF(name);
                    dos.writeInt(recordId);
                }
                index = bos.toByteArray();
            	store.setRecord(1, index, 0, index.length);
        	}
        	catch (Exception e) {
        	}
        	finally {
        		MXit.closeRecordStore(store);
        	}
        }
    }
    
	/*
	 * Append format specifier for an image description.
	 */
	public static void appendGisEntry(StringBuffer dest, String label, String url) {
		// Entries are separated by a newline, each "type=gis|nm=<label>|res=<url>|err=0" with
		// label and url inserted as given.
		if (dest.length() > 0)
			dest.append("\n");
		dest.append("type=gis|nm=" + label);
		dest.append("|res=" + url);
		dest.append("|err=0");		
	}
}
