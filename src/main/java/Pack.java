/*
 * Parses pack records from the record store into Pack objects, keeps them in the static packs list
 * and turns their image data into registered AnimatedSprite objects. loadAll decodes every record
 * and syncs each pack's entry in MXit.packTimestamps, a flat list of name and timestamp-string
 * pairs. It then calls buildImages, which fills frameOffsets with a sprite frame index for each
 * frame url. applyCacheFlags and getFrameIndex read that table, and removeFromCache drops a pack's
 * keys from it. replaceRecord and clearAll rewrite or delete the store and keep the timestamp list
 * in step.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Pack {

	public static  Vector packs = new Vector();
    public long timeStamp;
    public int recordId;
    public byte[] imageData;
    private int cellWidth;
    private int cellHeight;
    public String name;
    public String title = "";
    private int frameDelay;
    private Vector frameList = new Vector();
    public ImageEntry[] frames = null;
    private BinaryReader reader;
    public AnimatedSprite image;
    public static boolean useCache = true;
    public static Hashtable frameOffsets = new Hashtable();
    
    public Pack(byte[] data) { 
    	this.reader = new BinaryReader(data);
        this.parse();
    }
    
    private void parse() {
    	 
        // Content starts after a 4-byte prefix, and the outer element's end bounds each optional
        // field below.
        this.reader.skipHeader(4);
        int end = this.reader.expectTag(108);
        this.reader.readEnumerated();
        this.imageData = this.reader.readBytes();
        // An empty byte string means no sheet, so buildImages creates no pack sprite.
        if (this.imageData.length == 0) {
            this.imageData = null;
        }

        this.cellWidth = this.reader.readInteger();
        this.cellHeight = this.reader.readInteger();
        if (this.reader.hasTagBefore(133, end)) {
            this.name = this.reader.readTaggedString(133);
        }

        if (this.reader.hasTagBefore(166, end)) {
            int listEnd = this.reader.expectTag(166);

            // Each readFrom advances the shared reader; seek then moves to listEnd past any unread
            // bytes and throws if the entries overran it.
            while (this.reader.position < listEnd) {
                ImageEntry entry;
                (entry = new ImageEntry(this)).readFrom(this.reader);
                this.frameList.addElement(entry);
            }

            this.reader.seek(listEnd);
        }

        if (this.reader.hasTagBefore(135, end)) {
            this.frameDelay = this.reader.readTaggedInt(135);
        }

        // The list is only needed while parsing; every later method uses the frames array.
        this.frames = new ImageEntry[this.frameList.size()];

        for (int i = 0; i < this.frames.length; ++i) {
            this.frames[i] = (ImageEntry) this.frameList.elementAt(i);
        }

        this.frameList.removeAllElements();
        this.frameList = null;
    }
    
    public final int getFrameDelay() {
        // A missing or non-positive delay falls back to 100.
        return this.frameDelay > 0 ? this.frameDelay : 100;
    }
    
    public final void removeFromCache() {
        for (int i = this.frames.length; i-- > 0; frameOffsets.remove(this.frames[i].url)) {
        }

    }
    
    public static Object findByName(String name) {
        for (int i = 0; i < packs.size(); i++) {
        	Pack pack;
        	if ((pack = (Pack) packs.elementAt(i)).name != null && pack.name.equals(name)) {
                return pack;
            }
        }

        return null;
    }
    
    public static Object findByTitle(String title) {
        for (int i = 0; i < packs.size(); i++) {
        	Pack pack;
            // The pack named DefaultPack is never returned by title.
            if (!"DefaultPack".equals((pack = (Pack) packs.elementAt(i)).name) && pack.title.equals(title)) {
                return pack;
            }
        }

        return null;
    }
    
    public static void loadAll() {
    	 RecordStore store = null;
    	 
    	  try {
    		  store = RecordStore.openRecordStore("cemostore", true);
    		  int numRecords = store.getNumRecords();

    		  for (int i = 0; i < numRecords; ++i) {
    			  Pack pack;
    			  (pack = new Pack(store.getRecord(i + 1))).recordId = i + 1;
    			  int index;
    			  // packTimestamps holds a name and then its timestamp, so index + 1 is this
    			  // pack's timestamp. An unknown name is appended with timeStamp still at its
    			  // default of 0.
    			  if ((index = MXit.packTimestamps.indexOf(pack.name)) >= 0) {
    				  pack.timeStamp = Long.parseLong((String) MXit.packTimestamps.elementAt(index + 1));
    			  } 
    			  else {
    				  MXit.packTimestamps.addElement(pack.name);
    				  MXit.packTimestamps.addElement(Long.toString(pack.timeStamp));
    			  }

    			  packs.addElement(pack);
    		  }

    		  buildImages();
    		  MXit.saveSettings();
    	  }

    	  catch (Exception e) {
    		  return;
    	  } 
    	  finally {
            MXit.closeRecordStore(store);
    	  }
    	
    	
    }
    
    public static void buildImages() {
    	Enumeration packEnum = packs.elements();
    	 
       
        while(packEnum.hasMoreElements()) {
        	Pack pack;
            // The sheet is decoded only once, and imageData is cleared so a later call skips it.
            if ((pack = (Pack) packEnum.nextElement()).imageData != null && pack.image == null) {
            	Image image = MXit.createImage(pack.imageData);
                pack.imageData = null;
                
                AnimatedSprite sprite;
                  (sprite = new AnimatedSprite(image, image.getWidth() / pack.cellWidth, image.getHeight() / pack.cellHeight, false)).register();
                  pack.image = sprite;
            }

            ImageEntry[] frames = pack.frames;
            // Frames sharing the pack sheet get consecutive offsets within this pack.
            int sharedIndex = 0;
            for(int i = 0; i < frames.length; i++) {  
            	// Frames that already have a thumbnail are skipped, so calling this again after
            	// adding packs builds only the new ones.
            	if(frames[i].thumbnail == null) {
            		if(frames[i].imageBytes != null) {
            			Image image = frames[i].loadImage();
            			AnimatedSprite sprite;
            			(sprite = new AnimatedSprite(image, image.getWidth() / frames[i].width, image.getHeight() / frames[i].height, true)).frameDelay = frames[i].getFrameDelay();
            			sprite.register();
            			frames[i].thumbnail = sprite;
            		} 
            		else {
            			frames[i].thumbnail = pack.image;
            	    }
            		
            		// A frame with hasImage set maps to its sprite's startIndex; the others add
            		// sharedIndex, so startIndex 40 gives 40, 41 and 42 for three such frames.
            		frameOffsets.put(frames[i].url, new Integer(frames[i].thumbnail.startIndex + (frames[i].hasImage ? 0 : sharedIndex++)));

            	}
            }
            }

        }
    
    /**
     * Changes only the first pack with oldId and returns newId, or 0 if none matched.
     */
    private static int updateRecordId(int oldId, int newId) {
    	  for (int i = 0; i < packs.size(); ++i) {
    		  Pack pack;
    		  if ((pack = (Pack) packs.elementAt(i)).recordId == oldId) {
    			  pack.recordId = newId;
    			  return newId;
    		  }
    	  }
    	  return 0;
    	}
    
    public static int applyCacheFlags(String text, int flags) {
        int close;
        int open = text.indexOf(".{", close = 0);
        int missing = 0;

        // Each key runs from .{ through the next }, braces included, as in .{smile}.
        while (open != -1 && (close = text.indexOf("}", open + ".{".length())) != -1) {
            if (frameOffsets.get(text.substring(open, close + "}".length())) != null) {
                flags |= 1024;
            } else {
                missing = 1;
            }

            open = text.indexOf(".{", close + 1);
        }

        // Bit 1024 ends set only if at least one key was found and all were known. Any unknown key
        // clears it, and text without keys leaves flags unchanged.
        if (missing != 0) {
            flags &= -1025;
        }

        return flags;
    }
    
    public static void replaceRecord(Pack pack) throws RecordStoreException {
    	RecordStore store = RecordStore.openRecordStore("cemostore", true);
        Hashtable remaining = new Hashtable();
        // Every record except the pack's own is copied into memory before the store is deleted.
        RecordEnumeration records = store.enumerateRecords(null, null, false);

        int recordId;
        while (records.hasNextElement()) {
            if ((recordId = records.nextRecordId()) != pack.recordId) {
                remaining.put(new Integer(recordId), store.getRecord(recordId));
            }
        }

        for (int i = 0; i < MXit.packTimestamps.size(); i += 2) {
            String entryName;
            if ((entryName = (String) MXit.packTimestamps.elementAt(i)).equals(pack.name)) {
                // Removing at i twice drops the name and then the timestamp that shifted into its
                // place.
                MXit.packTimestamps.removeElementAt(i);
                MXit.packTimestamps.removeElementAt(i);
                break;
            }
        }

        MXit.closeRecordStore(store);
        MXit.deleteRecordStore("cemostore");
        store = RecordStore.openRecordStore("cemostore", true);
        // Records go back in the order of their old ids, so that a new id (never above its old one)
        // matches no pack whose old id is still to come.
        for (int oldId = 1; !remaining.isEmpty(); oldId++) {
            byte[] record = (byte[]) remaining.remove(new Integer(oldId));
            // Gaps in the old ids yield null and are skipped; the loop ends once every saved
            // record is written back.
            if (record != null) {
                updateRecordId(oldId, store.addRecord(record, 0, record.length));
            }
        }

        MXit.closeRecordStore(store);
        MXit.saveSettings();
    }
    
    public static void clearAll() {
        MXit.deleteRecordStore("cemostore");
        // Only the first registered pack survives; firstElement throws if packs is empty.
        Object first = Pack.packs.firstElement();
        Pack.packs.removeAllElements();
        Pack.packs.addElement(first);
        frameOffsets.clear();
        MXit.packTimestamps.removeAllElements();
        MXit.saveSettings();
    }
    
    public static int getFrameIndex(String key) {
        Integer offset;
        // A result of -1 means the key has no frame offset.
        return (offset = (Integer) frameOffsets.get(key)) == null ? -1 : offset.intValue();
    }
    
    public final void setTimeStamp(long timestamp) {
        // Replaces only the timestamp string stored after this pack's name. The timeStamp field is
        // left as is, and nothing is saved here.
        for (int i = 0; i < MXit.packTimestamps.size(); i += 2) {
            String entryName = (String) MXit.packTimestamps.elementAt(i);
            if (entryName.equals(this.name)) {
                MXit.packTimestamps.removeElementAt(i + 1);
                MXit.packTimestamps.insertElementAt(Long.toString(timestamp), i + 1);
                return;
            }
        }

    }
    
  }
