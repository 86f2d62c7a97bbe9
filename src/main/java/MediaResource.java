/*
 * Wraps a byte payload whose mime type is sniffed from its leading bytes, with the file extension
 * as tie-breaker or fallback, and maps that mime type to a TYPE_ code through getType.
 * loadResource switches on that code to show an image, apply a skin through ThemeData, lay out a
 * message archive, play audio, or install an emoticon pack. It returns a message for the user, or
 * null when nothing needs reporting. checkChecksum and decrypt work on the same bytes and depend
 * on getType as well. A static registry maps long keys to instances.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class MediaResource {

	/**
	 * Codes returned by getType. loadResource chooses its branch by them.
	 */
	public static final int TYPE_UNKNOWN	=  0;
	public static final int TYPE_MSGS		=  1;
	public static final int TYPE_SKIN		=  2;
	public static final int TYPE_IMAGE		=  3;
	public static final int TYPE_AUDIO		=  4;
	public static final int TYPE_PACK		=  5;
	public static final int TYPE_FONT		=  8;

	private static final byte[] PNG_SIGNATURE	= new byte[] { (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A };
	private static final byte[] JPEG_SIGNATURE	= new byte[] { (byte) 0xFF, (byte) 0xD8 };
	private static final byte[] MXM_SIGNATURE	= new byte[] { 'M', 'X', 'M' };
	private static final byte[] MXE_SIGNATURE	= new byte[] { 'M', 'X', 'E', 0x01 };
	private static final byte[] MXF_SIGNATURE	= new byte[] { 'M', 'X', 'F', 0x01 };
	private static final byte[] MXS_SIGNATURE	= new byte[] { 'M', 'X', 'S', 0x01 };
	private static final byte[] MIDI_SIGNATURE	= new byte[] { 'M', 'T', 'h', 'd' };
	private static final byte[] WAV_SIGNATURE	= new byte[] { 'R', 'I', 'F', 'F' };
	private static final byte[] AAC_MPEG4_SIGNATURE	= new byte[] { (byte) 0xFF, (byte) 0xF1 };
	private static final byte[] AAC_MPEG2_SIGNATURE	= new byte[] { (byte) 0xFF, (byte) 0xF9 };
	/**
	 * A single 0xFF byte also begins JPEG and AAC data, so the MP3 row must stay after those rows
	 * or it would claim their data first.
	 */
	private static final byte[] MP3_SIGNATURE	= new byte[] { (byte) 0xFF };
	private static final byte[] AMR_SIGNATURE	= new byte[] { '#', '!', 'A', 'M', 'R', '\n' };
	private static final byte[] AWB_SIGNATURE	= new byte[] { '#', '!', 'A', 'M', 'R', '-', 'W', 'B' };

	private static final byte[] MP4_SIGNATURE	= new byte[] { 0, 0, 0 };
	private static final byte[] AU_SIGNATURE	= new byte[] { '.', 's', 'n', 'd' };

	/**
	 * Each row holds one or more signatures, then the mime type, then the extension. Code reads
	 * the last two by position, so the AAC row can carry two signatures. Rows are tried in order
	 * and the first full match usually wins.
	 */
	private static final Object[][] FORMAT_TABLE = new Object[][] {
		{ PNG_SIGNATURE, "image/png", "png" },
		{ JPEG_SIGNATURE, "image/jpeg", "jpg" },
		{ JPEG_SIGNATURE, "image/jpeg", "jpeg" },
		{ MXM_SIGNATURE, "application/mxit-msgs", "mxm" },
		{ MXE_SIGNATURE, "application/mxit-emo", "mxe" },
		{ MXF_SIGNATURE, "application/mxit-emof", "mxf" },
		{ MXS_SIGNATURE, "application/mxit-skin", "mxs" },
		{ MIDI_SIGNATURE, "audio/midi", "mid" },
		{ WAV_SIGNATURE, "audio/wav", "wav" },
		{ AAC_MPEG4_SIGNATURE, AAC_MPEG2_SIGNATURE, "audio/aac", "aac" },
		{ MP3_SIGNATURE, "audio/mp3", "mp3" },
		{ AMR_SIGNATURE, "audio/amr", "amr" },
		{ AWB_SIGNATURE, "audio/amr-wb", "awb" },
		{ MP4_SIGNATURE, "audio/mp4", "mp4" },
		{ AU_SIGNATURE, "audio/au", "au" },
	};

	/**
	 * Set to -1 by the data-only constructor. loadResource passes it to storeSkin and uses it as a
	 * pack's timestamp.
	 */
	public long key;
	public byte[] data;
	/**
	 * getSize reports this only while data is null.
	 */
	public int storedSize;
	public String fileName;
	public String mimeType;
	public int scale;
	public int offset;
	/**
	 * Text that loadResource places on the message layout before the deserialized messages. An
	 * empty string means none.
	 */
	public String text = "";
	public int style;

	public Object tag;
	public long modified;
    public Contact alternate;
    public Contact parent;
	public boolean dirty;
	public boolean readOnly;
	public int flags;
	public int sourceType;
	public String slaveId;
	public boolean streaming;
	public Object progressLabels;

    /**
     * fileName is assigned before setData so the extension can take part in sniffing.
     */
    public MediaResource(byte[] data, String fileName) {
        this.fileName = fileName;
        setData(data);
    }

	/**
	 * No file name is known here, so only the signature decides the mime type.
	 */
	public MediaResource(byte[] data) {
		key = -1;
		readOnly = true;
        setData(data);
	}

    /**
     * A null payload leaves the type as application/octet-stream.
     */
    public MediaResource() {
        this(null);
    }

    public final void setData(byte[] data) {
		this.data = data;
		String mime = "application/octet-stream";
		boolean matched = false;
		// A signature longer than the data is skipped instead of being compared past the end.
		if (data != null) for (int c = 0; c < FORMAT_TABLE.length; c++) {
			Object[] type = FORMAT_TABLE[c];
			for (int i = 0; i < type.length - 2; i++) {
				byte[] signature = (byte[]) type[i];
				if (data.length < signature.length)
					continue;
				int j;
				for (j = 0; j < signature.length; j++)
					if (data[j] != signature[j])
						break;
				if (j == signature.length) {
					String ext = (String) type[type.length - 1];
					String rowMime = (String) type[type.length - 2];
					// A matched signature with a file extension other than every such row's gives
					// application/octet-stream. The extension fallback below is then skipped
					// because matched is set.
					if (fileName != null) {
						String[] nameParts = MXit.split(fileName.toLowerCase(), '.');
						if (nameParts.length > 1)
							mime = ext.equals(nameParts[nameParts.length - 1]) ? rowMime : "application/octet-stream";
						else
							mime = rowMime;
					} else
						mime = rowMime;
					matched = true;
					// A match of the extension ends the outer loop as well; else a later row
					// with the same signature may list it ("jpeg").
					if (mime.equals(rowMime))
						c = FORMAT_TABLE.length;
					break;
				}
			}
		}
		// if no signature matched, check the extension in the
		// filename, as a second-last resort..
		if ((data != null) && !matched && (fileName != null)) {
			String[] nameParts = MXit.split(fileName.toLowerCase(), '.');
			if (nameParts.length > 1) for (int c = 0; c < FORMAT_TABLE.length; c++) {
				Object[] type = FORMAT_TABLE[c];
				String ext = (String) type[type.length - 1];
				if (ext.equals(nameParts[nameParts.length - 1])) {
					mime = (String) type[type.length - 2];
					break;
				}
			}
		}

		// An existing type is replaced only by a different, specific one. A sniffed octet-stream
		// never overwrites it, so "audio/amr" set earlier survives unrecognised data.
		if ((mimeType == null) || mimeType.equals("") || (
			(!mimeType.equals(mime)) && (!mime.equals("application/octet-stream")))) {
			mimeType = mime;
		}
	}

	public final int getSize() {
		return (data != null) ? data.length : storedSize;
	}

	public final int getType() {
		// Audio matches on the bare "audio" prefix, image on "image/". Anything else not listed is
		// TYPE_UNKNOWN.
		return mimeType.startsWith("image/") ? TYPE_IMAGE : mimeType.startsWith("audio") ? TYPE_AUDIO :
			mimeType.equals("application/mxit-msgs") ? TYPE_MSGS :
			mimeType.equals("application/mxit-skin") ? TYPE_SKIN :
			mimeType.equals("application/mxit-emo") ? TYPE_PACK :
			mimeType.equals("application/mxit-emof") ? TYPE_FONT : TYPE_UNKNOWN;
	}

	public final boolean checkChecksum(int checksum) {
        // For skins the argument is ignored. The CRC runs over the user key, the data minus its
        // last four bytes, and the active value, and must equal those four bytes read big-endian.
        if (getType() == TYPE_SKIN) try {
			MXit.resetCrc();
			MXit.updateCrc(MXit.getUserKey().getBytes());
			MXit.updateCrcRange(data, 0, data.length - 4);
			MXit.updateCrc(MXit.getActiveValue().getBytes());
            DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(data, data.length - 4, 4));
            if (in.readInt() == (int) MXit.getCrcValue())
				return true;
        } catch (Exception ex) {
        } else {
			// A checksum of zero accepts any data for non-skin types.
			if ((checksum == 0) || (checksum == (int) MXit.computeCrc(data)))
				return true;
		}
		return false;
	}

	private boolean isEncrypted() {
		// Bit 0x04 of the fourth byte, the one after the three-byte MXM signature, marks the body
		// as encrypted.
		return ((getType() == TYPE_MSGS) && (data.length > 3) && ((data[3] & 0x04) != 0));
	}

    // Decrypt data after the header
    public final void decrypt(String password) throws IOException {
        if (isEncrypted()) {
			// The header is rebuilt as the MXM signature plus the old flag byte with bit 0x04
			// cleared. isEncrypted is then false, so a second call does nothing.
			byte oldFlags = data[3];
			byte[] decrypted = MXit.cryptBytes(false, password, data, 4, data.length - 4);
			data = null;

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
			dos.write(MXM_SIGNATURE);
			dos.write(oldFlags & ~0x04);
            dos.write(decrypted);
			data = out.toByteArray();
		}
	}

	public final String loadResource(BaseScreen parent) {
		// This default is returned whenever an exception escapes the switch, because the outer
		// catch keeps msg as it is.
		String msg = MXit.getString(1111);
		try {
			switch (getType()) {
			case TYPE_IMAGE: {
				try {
					Form form = new Form(fileName);
					Image img = MXit.createImage(data);
					ImageItem imgItem = new ImageItem(null, img, ImageItem.LAYOUT_CENTER, null);
					imgItem.setPreferredSize(img.getWidth(), img.getHeight());
					form.append(imgItem);
					MainCanvas.instance.showScreen(new BaseScreen(form, parent, null, 13, 5));
					msg = null;
                } catch (OutOfMemoryError ome) {
                    msg = MXit.getString(1117);
				} catch (Throwable t) {
                    msg = MXit.getString(1118);
                }
				break;
			}
			case TYPE_SKIN: {
				boolean oomErr = false;
				// The skin is applied only when the record store has more free room than the
				// payload. Otherwise string 1124 is returned.
				if (MXit.getRecordSizeAvailable() > getSize()) {
					// Saved so the catch-all handler can reapply the skin selected before.
					int previous = MXit.selectedSkin;
					MainCanvas.instance.showProgress(124, parent);
					MainCanvas.instance.serviceRepaints();
					try {
						MXit.markSettingsDirty();
						// reading the theme needs about twice the
						// size of the data in memory
						if (MXit.canAllocate(data.length << 1)) {
	                        ThemeData.clearTables();
	                        MenuScreen.beforeThemeLoad(false);
	                        new ThemeData(data);
							// stored (and selected) once it parsed, so a damaged skin keeps the stored one
							MXit.storeSkin(fileName, key, data);
	                        MenuScreen.afterThemeLoad(false);
							MenuScreen.fontsLoaded = false;
						} else {
							MXit.storeSkin(fileName, key, data);
							oomErr = true;
						}
						msg = null;
					} catch (RecordStoreFullException rsfe) {
						msg = MXit.getString(1115);
					} catch (OutOfMemoryError ome) {
	                    msg = MXit.getString(1119);
	                } catch (Throwable t) {
						// a damaged skin: the one selected before is applied again (none: the plain default)
						ThemeData.clearTables();
						MXit.selectedSkin = previous;
						MXit.loadSkin();
						MenuScreen.afterThemeLoad(false);
	                }
					MainCanvas.instance.hideProgress();
					// When memory was short the skin was stored but not applied, and this notice
					// says so.
					if (oomErr) {
						MainCanvas.showMessage(fileName + MXit.getString(1040), parent);
					}
					break;
				}
				msg = MXit.getString(1124);
				break;
			}
			case TYPE_MSGS: {
				// An encrypted archive is handed to openMedia with this resource instead of being
				// shown.
				if (isEncrypted()) {
					MainCanvas.instance.openMedia(MainCanvas.currentScreen(), 63, this);
				} else {
					TextLayout tl = new TextLayout(parent, fileName, 9, 47);
					if (!text.equals("")) {
						tl.setText(text, 0);
					}
					ChatMessage.deserialize(data, tl);
					tl.displayMode = 2;
					MainCanvas.instance.showScreen(tl);
				}
				msg = null;
				break;
			}
			case TYPE_AUDIO: {
				msg = null;
				if (!MXit.playMedia(this)) {
					msg = MXit.getString(1116);
				}
				break;
			}
			case TYPE_PACK: {
				String name = null;
				String noRoomMsg = null;
				try {
					Pack pack;
					name = (pack = new Pack(data)).name;
					// The pack named "DefaultPack" is not written to the record store. It keeps
					// recordId 0 and gets translated frame titles.
					boolean fromFactory = "DefaultPack".equals(name);
					// A pack whose name is already known is not added again, yet msg becomes null
					// and the installed message still appears.
					if (Pack.findByName(name) == null) {
						RecordStore store = null;
						int recordId = 0;
						if (fromFactory) {
							MenuScreen.iconHeight = MXit.createImage(
								pack.imageData).getHeight();
							// get the translated names for the default pack
							Hashtable names = new Hashtable();
							// Each string 500..532 is a title followed by a key. Example: "Big
							// smile :D" maps ":D" to "Big smile". Lines without a space are
							// skipped.
							for (int c = 500; c <= 532; c++) {
								String line = MXit.getString(c);
								String[] split = MXit.split(line, ' ');
								if (split.length > 1)
								names.put(split[split.length - 1],
									line.substring(0, line.lastIndexOf(' ')));
							}
							ImageEntry[] frames = pack.frames;
							for (int i = 0; i < pack.frames.length; i++) {
								String translated = (String) names.get(frames[i].url);
								if (translated != null)
									frames[i].title = translated;
							}
						} else {
							// Without room the pack is still added to Pack.packs for this session,
							// but not persisted, and string 1124 is returned.
							if (MXit.getRecordSizeAvailable() > getSize()) {
								MainCanvas.instance.showProgress(125, parent);
								try {
									recordId = (store = RecordStore.openRecordStore("cemostore", true))
										.addRecord(data, 0, data.length);
									// packTimestamps grows by one name and key pair per stored pack.
									MXit.packTimestamps.addElement(pack.name);
									MXit.packTimestamps.addElement(Long.toString(key));
									MXit.markSettingsDirty();
								} catch (Exception e) {
									throw e;
								} finally {
									// Runs on success and on failure, so the store is closed and
									// the progress screen hidden either way.
									MXit.closeRecordStore(store);
									MainCanvas.instance.hideProgress();
								}
							} else {
								// if not enough room, don't save it
								noRoomMsg = MXit.getString(1124);
							}
						}
						pack.recordId = recordId;
						pack.timeStamp = key;
						Pack.packs.addElement(pack);
						if (!fromFactory)
							Pack.buildImages();
					}
					msg = noRoomMsg;
				} catch (RecordStoreFullException rsfe) {
					msg = MXit.getString(1115);
				} catch (Throwable t) {
				}
				// report the installed pack
				if ((msg == null) && (parent != null)) {
					MainCanvas.showMessage(name + MXit.getString(1049), parent);
				}
				break;
			}
			default:
				msg = MXit.getString(1116);
			}
		} catch (Throwable t) {
		}
		return msg;
	}

	/**
	 * The data-only constructor makes the copy read-only. fileName is assigned only afterwards, so
	 * its mime type comes from the signature alone. Fields such as tag, flags and alternate are
	 * not carried over.
	 */
	public final MediaResource copy() {
		MediaResource mr = new MediaResource(data);
		mr.key = key;
		mr.parent = parent;
		mr.storedSize = storedSize;
		mr.fileName = fileName;
		mr.modified = modified;
		mr.text = text;
		mr.style = style;

		return mr;
	}

	/**
	 * The result is 1 for mxm, 2 for mxs, 3 for images, 4 for audio, 5 for au, and 0 when nothing
	 * matches or there is no dot. Example: "photo.JPG" lowercases to "jpg", found in the third
	 * group, giving 3.
	 */
	public static final int getTypeIndexForExtension(String extension) {
		String[] lists = MXit.split("mxm,mxs,png;jpg;jpeg;bmp;gif," +
			"mid;wav;mp3;amr;awb;aac;wma;mmf;mp4;m4a;dcf,au,".toLowerCase(), ',');
		String[] split = MXit.split(extension.toLowerCase(), '.');
		int index = 0;
		if (split.length > 1) for (int i = 0; i < lists.length; i++) {
			// Only the part after the first dot is checked, and matching is by substring within a
			// group.
			if (lists[i].indexOf(split[1]) >= 0) {
				index = i + 1;
				break;
			}
		}
		return index;
	}

	public static final String getExtensionByMime(String mimeType) {
		// The first row with that mime type wins, so "image/jpeg" gives "jpg". An unknown type
		// gives "".
		for (int c = 0; c < FORMAT_TABLE.length; c++)
			if (FORMAT_TABLE[c][FORMAT_TABLE[c].length - 2].equals(mimeType))
				return (String) FORMAT_TABLE[c][FORMAT_TABLE[c].length-1];
		return "";
	}

	private static Hashtable registry = new Hashtable();

	public static void register(MediaResource instance, long key) {
		// A later registration under the same key replaces the earlier instance.
		registry.put(new Long(key), instance);
	}

	public static void unregister(long key) {
		registry.remove(new Long(key));
	}

	public static final MediaResource find(long key) {
		// Returns null for a key that was never registered or has been unregistered.
		return (MediaResource) registry.get(new Long(key));
	}

}
