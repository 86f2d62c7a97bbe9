/*
 * Builds index-registered sprites for images from inline data, a session media key, a URL or the
 * persistent store, sharing one cache entry per location by reference count. fromDescriptor and
 * loadImage reuse an existing entry, copying its sprite or parking the waiting icon in
 * pendingLoads, or start a load: inline and stored bytes decode at once, session keys go out as an
 * ack request with the icon as handler, and URLs join loadQueue, which the thread startLoader
 * launches drains in order. decodeImage builds the Sprite and copies it into that entry's parked
 * clients; until then paint draws a label, an outline or a failure cross.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class RemoteImageSprite extends AnimatedSprite implements EventHandler, Runnable {
	public int align;
	public int flow;
	// image source type
	private static final int TYPE_SRC = 1;
	/**
	 * With TYPE_SRC these set sourceType, which picks what toMarkup writes and whether decodeImage
	 * expects a stored media resource (TYPE_LINK) or plain image bytes.
	 */
	private static final int TYPE_SID = 2;
	private static final int TYPE_DAT = 3;
	private static final int TYPE_LINK = 4; // persistent image
	private int sourceType;
	/**
	 * displayWidth and displayHeight are the laid-out box that paint outlines; offsetX and offsetY
	 * shift the image inside it, and zero display sizes are filled by applySize.
	 */
	public int displayWidth, displayHeight, offsetX, offsetY;
    /**
     * References held on this object as a cache entry; addToCache and attachToCache raise it,
     * release lowers it and drops the entry at zero.
     */
    private int refCount;
    private String title;
    private String location; // image location, also the cache key
    /**
     * Set when the icon is queued for download and cleared once run has fetched it.
     */
    private String requestUrl;
    private String label;
    private ChatMessage owner;
    /**
     * Inline image bytes, kept so toMarkup can write them back as dat=.
     */
    private byte[] data;
    /**
     * Whether session parameters are appended to the URL; also passed on to httpGet.
     */
    private boolean needsSuffix;
    /**
     * Set when decoding fails or no bytes arrive; paint then draws a cross and loadImage re-queues
     * the entry's request.
     */
    public boolean failed;
    // shared queues
    private static Vector pendingLoads = new Vector();
    /**
     * Icons with a requestUrl waiting for the loader thread; run only ever takes the head.
     */
    private static Vector loadQueue = new Vector();
	/**
	 * Checked and set under the class lock in startLoader, so only one loader thread is started
	 * there at a time.
	 */
	private static boolean threadRunning;
	/**
	 * Runnable the loader thread runs; built with the plain constructor, so it has no index range.
	 */
	private static RemoteImageSprite loader = new RemoteImageSprite();
    // image cache
    private static Hashtable cache = new Hashtable();

    /**
     * Leaves the object unregistered, unlike the byte constructor.
     */
    public RemoteImageSprite() {
    	flow = 1;
    }
    
    public final void setOwner(ChatMessage owner) {
    	this.owner = owner;
    }
    
    public final int getStartIndex() {
    	return startIndex;
    }
    
	/**
	 * The byte only selects this overload; register gives the icon a one-index range since it has
	 * no sprite yet.
	 */
	public RemoteImageSprite(byte dummy) {
		align = 0;
		flow = 1;
		register();
	}
	
	/**
	 * Synchronized on the class; a no-op while a loader runs or when nothing is queued.
	 */
	public static synchronized void startLoader() {
		if (threadRunning || loadQueue.isEmpty())
			return;
		threadRunning = true;
		new Thread(loader).start();
	}

	public void run() {
		// Stops when the queue empties or MainCanvas.state becomes 4; an error on one request is
		// swallowed and the loop moves on to the next.
		while (MainCanvas.state != 4 && !loadQueue.isEmpty())
			try {
				RemoteImageSprite request = (RemoteImageSprite) loadQueue.firstElement();
				// Waits until the head request's owner is cached; later requests wait behind it.
				// A request with no owner (or one of no contact, which is never cached, or one
				// dropped from its chat since) is ready at once.
				while (request.owner != null && request.owner.contact != null && !ChatMessage.isCached(request.owner)
						&& !request.owner.contact.getSession().isDiscarded(request.owner))
					MXit.sleep(100L);
				// The head is removed only after its wait, so requests leave in queue order.
				loadQueue.removeElementAt(0);
				if (request.requestUrl != null) {
					// httpGet returns an array whose element 1 is the response body.
					byte[] response = (byte[]) ChatSession.httpGet(request.requestUrl, request.needsSuffix)[1];
					request.requestUrl = null;
					// Link images are stored under their location before decoding, so later
					// loadImage calls find them through loadRecord.
					if (request.sourceType == TYPE_LINK)
						saveRecord(request.location, response);
					request.decodeImage(response);
					MainCanvas.resetNavigation();
					MainCanvas.currentScreen().refresh();
				}
			}
			catch (Throwable e) {
			}
		threadRunning = false;
		// A request queued while this loop was ending found the flag still set.
		if (MainCanvas.state != 4)
			startLoader();
	}

	/**
	 * Builds the request from the "r" property, the height of the entry at index 57 and the part
	 * of location from index 2 up to the first '}'; for "##ab}" that is "ab". Only queues the
	 * icon, so startLoader must still run.
	 */
	private void buildRequest(String location) {
		requestUrl = MXit.getProperty("r", "") + "?type=emo"
			+ "&mlh=" + AnimatedSprite.findByIndex(57).height
			+ "&sc=" + location.substring(2, location.indexOf('}'));
		loadQueue.addElement(this);
	}

	private synchronized void decodeImage(byte[] response) {
		try {
		synchronized (this) {
			Image image = null;
			// persistent link object
			if (sourceType == TYPE_LINK) {
				if (response == null) {
					failed = true;
				}
				else {
					// Link data must be a media resource of type 8 whose ImageEntry holds
					// thumb.width columns and thumb.height rows of frames; a 96 by 32 image with 3
					// columns and 1 row gives 32 by 32 frames and counts as animated.
					MediaResource mr = new MediaResource(response);
					if (mr.getType() != 8)
						throw new RuntimeException();
					BinaryReader reader = new BinaryReader(response);
					reader.skipHeader(4); // header size
					ImageEntry thumb = new ImageEntry(null);
					thumb.readFrom(reader);
					// initialize the sprite
					image = thumb.loadImage();
					width = image.getWidth() / thumb.width;
					displayWidth = width;
					height = image.getHeight() / thumb.height;
					displayHeight = height;
					animated = thumb.width * thumb.height > 1; // more than 1 frame?
					frameDelay = thumb.getFrameDelay(); // time between frames in ms
				}
			}
			else {
				if (response == null) {
					failed = true;
				}
				else {
					image = MXit.createImage(response);
					// Only a static image (frameDelay 0 or less) with a requested frame size
					// smaller than the image in both axes is downscaled, e.g. 80 by 60 to 40 by
					// 30; otherwise applySize fills just the sizes still unset.
					if (frameDelay <= 0 && width != 0 && height != 0 && width < image.getWidth() && height < image.getHeight()) {
						// resample to the requested frame size
						image = AnimatedSprite.resampleImage(image, width, height); // create final image
					}
					applySize(image.getWidth(), image.getHeight());
				}
			}
			// initialise the sprite
			if (!failed) {
				// A failed decode leaves sprite null, so hasSprite stays false and paint keeps
				// drawing the placeholder.
				sprite = new Sprite(image, width, height);
				initLastFrame();
			}
		}
		synchronized (pendingLoads) {
			Object[] pending;
			// update clients
			for (int i = 0; i < pendingLoads.size(); i++) {
				pending = (Object[]) pendingLoads.elementAt(i);
				if (this == (RemoteImageSprite) pending[0]) {
					RemoteImageSprite client = (RemoteImageSprite) pending[1];
					// On failure the client leaves the list without a sprite and keeps its own
					// placeholder.
					if (!failed)
						client.copyFrom(this);
					// A client whose message its session has discarded loses its owner reference.
					if (client.owner != null && client.owner.contact.getSession().isDiscarded(client.owner)) {
						client.owner = null;
					}
					pendingLoads.removeElementAt(i);
					// Steps back so the element that moved into slot i is not skipped.
					i--;
				}
			}
		}
		if (owner != null && owner.contact.getSession().isDiscarded(owner)) {
			owner = null;
		}
		}
		catch (Throwable failure) {
			// Any error, including a resource type other than 8, marks the icon failed.
			failed = true;
		}
	}

	/**
	 * A cached entry that already has a sprite is returned with its count raised. Otherwise a new
	 * registered icon first tries the persistent store and decodes a hit at once; without one it
	 * returns null unless popup is set, waits in pendingLoads on an existing unloaded entry
	 * (re-queuing that entry's request if it had failed), or queues its own request, which runs
	 * once startLoader is called.
	 */
	public static synchronized RemoteImageSprite loadImage(String location, boolean popup) {
		RemoteImageSprite hit;
    	if ((hit = findInCache(location)) == null || !hit.hasSprite()) {
			RemoteImageSprite icon = new RemoteImageSprite((byte) 0);
			icon.flow = 1;
			icon.label = location;
			icon.location = location;
			icon.sourceType = TYPE_LINK;
			// look for a cached copy
			byte[] data;
			if ((data = AnimatedSprite.loadRecord(location)) != null) {
				icon.decodeImage(data);
			}
			// load image from network
			else {
				if (!popup)
					return null;
				if (hit != null) {
					Object[] pending = new Object[] {hit, icon};
					pendingLoads.addElement(pending);
					// issue a request if previous load failed
					synchronized (icon) {
						if (hit.failed) {
							hit.failed = false;
							hit.buildRequest(location);
						}
					}
				}
				else {
					icon.buildRequest(location);
				}
			}
			hit = icon;
    	}
		// Raises the count on the location's cache entry; the returned icon becomes that entry
		// only when none exists yet.
		hit.addToCache();
		return hit;
	}

    /**
     * Reads the descriptor's numbered fields into a new registered icon. When several source
     * fields are present the later check wins location and sourceType, so field 30 other than "0"
     * overrides 29, 28 and 27. Any exception returns null; with no source field the null location
     * makes Hashtable.get throw, so that also gives null.
     */
    public static synchronized RemoteImageSprite fromDescriptor(ChatMessage owner, CommandMessage message) {
    	RemoteImageSprite icon = new RemoteImageSprite((byte) 0);
    	try {
	    	icon.setOwner(owner);
	    	icon.displayWidth = message.getInt(33, 0);
	    	icon.displayHeight = message.getInt(34, 0);
	    	icon.align = message.getInt(31, 0);
	    	icon.flow = message.getInt(32, 1);
	    	icon.offsetX = message.getInt(35, 0);
	    	icon.offsetY = message.getInt(36, 0);
	    	icon.frameDelay = message.getInt(39, 0);
	    	icon.title = message.get(15);
	        icon.width = message.getInt(37, 0);
	        icon.height = message.getInt(38, 0);
	        // get image data
	        byte[] data = null;
	        // get image from source URL
	        String source;
	        if ((source = message.get(27)) != null) {
	        	icon.location = source;
	        	icon.sourceType = TYPE_SRC;
	        	// Defaults to true when field 76 is absent; otherwise only "true" in any letter
	        	// case enables it.
	        	icon.needsSuffix = message.get(76) == null? true : message.get(76).toLowerCase().equals("true");
	        }
	        // get image from session cache
	        String sessionKey;
	        if ((sessionKey = message.get(28)) != null) {
	        	icon.location = sessionKey;
	        	icon.sourceType = TYPE_SID;
	        }
	        // get image from current message
	        String key;
	        if ((key = message.get(29)) != null) {
	        	data = MXit.decodeData(key);
	        	// Key is the data hash followed by the frame width and height in decimal, e.g.
	        	// hash 12345 with a 40 by 30 frame gives "123454030", so one image at two frame
	        	// sizes gets two entries.
	        	icon.location = Long.toString(MXit.hash(data)) + Integer.toString(icon.width) + Integer.toString(icon.height);
	        	icon.sourceType = TYPE_DAT;
	        	icon.data = data;
	        }
	        // get image from sender's cache
	        if ((key = message.get(30)) != null && !key.equals("0")) {
	        	icon.location = key + Integer.toString(icon.width) + Integer.toString(icon.height);
	        	icon.sourceType = TYPE_DAT;
	        }
	        // reuse original image data
	        if (attachToCache(icon) != null) {
	        	// The icon shares the existing entry and is not cached itself; attachToCache has
	        	// already raised the entry's count.
	        	return icon;
	        }
	        icon.addToCache();
	        // load the image
        	if (data != null) {
        		icon.decodeImage(data);
        	}
        	else {
        		// look for image in cache
	        	if (sessionKey != null) {
	        		MediaResource mr = new MediaResource();
	        		// setup fictive media resource
	        		mr.parent = owner.contact;
	        		mr.readOnly = false;
	        		try {
	        			// A key that does not parse as a long falls back to 0.
	        			mr.key = Long.parseLong(sessionKey);
	        		} catch (Exception e) {
	        			mr.key = 0;
	        		}
	        		// register and request ack media
	        		MediaResource.register(mr, mr.key);
	        		// The icon is passed as the event handler; handleEvent decodes the resource
	        		// data on command 84.
	        		ChatSession.sendAckRequest(mr.key, 0, 0, null, icon);
	        	}
	        	else {
	        		if (source == null) {
	        			// With only a sender-cache key nothing is fetched, so the icon stays
	        			// cached without a sprite.
	        			return icon;
	        		}
	        		// queue the download for the loader thread
	        		StringBuffer suffix = new StringBuffer();
	        		if (icon.needsSuffix)
	        			suffix.append((source.indexOf('?') == -1 ? '?' : '&') + MXit.sessionParameters(false, 2));
	        		icon.requestUrl = source + suffix.toString().replace(';', '&');
	        		// Only queued; the loader thread runs it once startLoader is called.
	        		loadQueue.addElement(icon);
	        	}
        	}
    	} catch (Exception e) {
            return null;
    	}
        return icon;
    }

    public String toMarkup() {
    	try {
    		String params = null;
    		// Link icons serialize as their bare location; the others give
    		// "::op=img|<source>|algn=..|flow=..|w=..|h=..|fw=..|fh=..|t=..:", and any exception
    		// yields "".
    		switch (sourceType) {
    		case TYPE_SRC:
    			params = "src=" + CommandMessage.encode(location, 0);
    			break;
    		case TYPE_SID:
    			params = "sid=" + location;
    			break;
    		case TYPE_DAT:
    			params = "dat=" + MXit.encodeData(data);
    			break;
    		case TYPE_LINK:
    			return location;
    		}
    		StringBuffer markup = new StringBuffer("::op=img");
    		markup.append('|');
    		markup.append(params);
    		markup.append("|algn=").append(align);
    		markup.append("|flow=").append(flow);
    		markup.append("|w=").append(displayWidth);
    		markup.append("|h=").append(displayHeight);
    		markup.append("|fw=").append(width);
    		markup.append("|fh=").append(height);
    		markup.append("|t=").append(frameDelay);
    		markup.append(':');
    		return markup.toString();
    	}
    	catch (Exception e) {
    	}
    	return "";
    }

	/**
	 * The first icon for a location becomes its entry with count 1; later ones only raise that
	 * entry's count.
	 */
	private void addToCache() {
		synchronized (cache) {
			RemoteImageSprite entry;
			if ((entry = findInCache(location)) == null) {
				refCount++;
				cache.put(location, this);
			}
			else
				entry.refCount++;
		}
	}

	protected void release() {
		// Each icon holds one reference on the cache entry of its location (itself or the entry it
		// attached to); at zero references the entry leaves the cache. The icon leaves the index
		// registry; one with no location is never removed.
		RemoteImageSprite entry;
		if (location != null) {
			if ((entry = findInCache(location)) != null && --entry.refCount <= 0)
				cache.remove(location);
			unregister(this);
		}
	}

	public static void releaseAt(int index) {
		// Lookup and count update run under the cache lock, the same one addToCache and
		// attachToCache take.
		synchronized (cache) {
			RemoteImageSprite icon;
			if ((icon = RemoteImageSprite.findImageAt(index)) != null)
				icon.release();
		}
	}

    public final String getTitle() {
    	return title;
    }
    
    public static RemoteImageSprite findImageAt(int index) {
    	try {
	        // Indices owned by other entry types, including the EMPTY sentinel, fail the cast and
	        // give null.
	        return (RemoteImageSprite) findByIndex(index);
    	}
    	catch (Exception invalidIndex) {
    	}
    	return null;
    }
    
    private static RemoteImageSprite findInCache(String location) {
    	RemoteImageSprite icon;
    	synchronized (cache) {
    		icon = (RemoteImageSprite) cache.get(location);
    	}
    	return icon;
    }
    
    private void applySize(int width, int height) {
    	// Only a positive frameDelay animates. Only zero sizes are filled, so descriptor sizes
    	// win; display size adds the offset on both sides, e.g. width 40 with offsetX 3 gives 46.
    	// Titled icons get 2 more offset and 4 more display size per axis, the margin
    	// drawHighlight draws in.
    	animated = frameDelay > 0;
    	if (this.width == 0)
    		this.width = width;
    	if (this.height == 0)
    		this.height = height;
    	if (this.displayWidth == 0)
    		this.displayWidth = this.width + (offsetX << 1);
    	if (this.displayHeight == 0)
    		this.displayHeight = this.height + (offsetY << 1);
    	if (isRemote()) {
    		offsetX += 2;
    		offsetY += 2;
    		displayWidth += 4;
    		displayHeight += 4;
    	}
    }
    
    private void copyFrom(RemoteImageSprite hit) {
    	// All clients share one Sprite object; AnimatedSprite.paint sets its frame and position
    	// before each draw.
    	sprite = hit.sprite; // share the sprite
    	failed = hit.failed;
    	applySize(hit.width, hit.height);
        initLastFrame();
    }

	private static RemoteImageSprite attachToCache(RemoteImageSprite icon) {
		synchronized (cache) {
			RemoteImageSprite hit;
			// Null means no entry exists, and the caller then makes the icon the entry itself.
			if ((hit = (RemoteImageSprite) cache.get(icon.location)) == null)
				return null;
			hit.refCount++;
			// copy shared data immediately if available
			if (hit.hasSprite())
				icon.copyFrom(hit);
			else
				// otherwise wait for shared remote image load
				pendingLoads.addElement(new Object[] {hit, icon});
			return hit;
		}
	}
	
	public void paint(Graphics g, int x, int y) {
		// paint loaded image
		if (hasSprite())
			super.paint(g, x + offsetX, y + offsetY);
		else {
			// Saved and restored so the placeholder leaves the drawing colour unchanged.
			int color = g.getColor();
			// display a text label
			if (sourceType == TYPE_LINK && label != null) {
				g.setColor(ThemeData.getValue(4));
				g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
			}
			else {
				// draw the bounds
				g.setColor(ThemeData.getValue(10));
				g.drawRect(x, y, displayWidth - 1, displayHeight - 1);
				// draw a cross if load failed
				if (failed) {
					x += displayWidth >> 1;
					y += displayHeight >> 1;
					// Cross arms reach min(screen width / 30, displayWidth / 4) from the centre,
					// e.g. a 240 wide screen and displayWidth 20 give min(8, 5) = 5.
					int len = Math.min(MainCanvas.width / 30, displayWidth >> 2);
					g.setColor(ThemeData.getValue(4));
					g.drawLine(x - len, y - len, x + len, y + len);
					g.drawLine(x - len, y + len, x + len, y - len);
				}
			}
			g.setColor(color);
		}
	}

	public void drawHighlight(int x, int y, int color, Graphics g) {
		if (!hasSprite())
			return;
		g.setColor(color);
		// The frame starts 2 pixels outside the image, in the margin applySize adds for titled
		// icons; the two rectangles offset by one pixel form a 2-pixel border with its corner
		// pixels left out.
		x += offsetX - 2;
		y += offsetY - 2;
		g.drawRect(x + 1, y + 0, width + 4 - 3, height + 4 - 1);
		g.drawRect(x + 0, y + 1, width + 4 - 1, height + 4 - 3);
	}

	public final void handleEvent(AppCommand command) {
		MediaResource mr;
		switch (command.code) {
		// Only command 84 with non-null media data is handled; its bytes go through decodeImage
		// like a download.
		case 84:
			if ((mr = (MediaResource) command.data) == null)
				break;
			decodeImage(mr.data);
			break;
		}
	}
	
    public boolean isRemote() {
    	// title comes from descriptor field 15, and a titled icon gets the extra highlight margin
    	// in applySize.
    	if (title != null)
    		return true;
    	return false;
    }

}
