/*
 * Wraps an optional LCDUI displayable (List, Form, TextBox, or none for canvas screens) and routes
 * commands, text editing and item lookups to whichever backend the screen uses. Commands flow
 * through handleCommand: canvas screens and back go to another screen, and other commands are
 * stamped with this screen and posted to commandListener. The text methods choose a backend from
 * global flags: the screen itself as a MultiTapEditor, the inline FormItem's MultiTapEditor, or
 * the TextBox. Commands are kept in the commands Vector and also put on the displayable when it is
 * a Screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
	Base of all screens. The displayable can be a List, a Form, a TextBox or none (canvas based screens).
*/
public class BaseScreen implements EventHandler {

	/**
	 * mode defaults to 0, which matches none of these, so isSpecial, isFormLike and isSpecialMode
	 * all return false until a mode is set.
	 */
	static final int MODE_DEF				= 1;
	static final int MODE_EDIT				= 3;
	static final int MODE_SPECIAL_MT		= 10;
	static final int MODE_SPECIAL_MT_FORM	= 11;
	static final int MODE_SPECIAL			= 12;
	
	/**
	 * A type of CANVAS makes handleCommand treat every command as a return to parent, and makes
	 * setParent add the options command instead of help or exit.
	 */
	public static final int CANVAS		= 59;
	
	public boolean visible;
	
	/**
	 * When the inline editor is on and mode is MODE_SPECIAL, the text methods cast this to
	 * FormItem, so it must be one in that case.
	 */
	public Object inlineItem;
	
	public BaseScreen parent;
	public Object owner;
	
	protected EventHandler commandListener;
	
	/** Either List, Form, or TextBox. */
	Object displayable;
	
	public int type;
	
	/**
	 * Read only by the constructors, so changing it later does not affect screens already built.
	 */
	static EventHandler defaultListener;
	
	/**
	 * Kept even when there is no Screen, because canvas screens have no command API of their own.
	 */
	public Vector commands;	
	
	public int mode = 0;
	
	public BaseScreen(int slot) {
		this.type = slot;
		commandListener = defaultListener;
		commands = new Vector();
	}
	
	/**
	 * this.parent is still null when setParent runs, so a non-null parent adds one default
	 * command; for example, a non-canvas screen in MODE_DEF gains help.
	 */
	public BaseScreen(Object displayable, BaseScreen parent, EventHandler listener, int type, int mode) {
		this(type);
		this.mode = mode;
		// The displayable must be set before setParent and setCommandListener, because both act
		// on it when it is a Screen.
		this.displayable = displayable;
		setParent(parent);
		setCommandListener(listener);
	}
	
    public void handleCommand(AppCommand event) {
		if (event != null) {
			
			// Branches are tested in order: canvas type first, then code 999 (dropped), then code
			// 0 (back), then everything else.
			if (this.type == CANVAS) {
				MainCanvas.instance.showScreen(this.parent);
			}
			
			// ignored command
			else if (event.code == 999) {
				;
			}
			
			// back
			else if (event.code == 0) {
				
				// event.data is cleared after use, so the event no longer holds the target screen.
				MainCanvas.backToMain();
				
				if (event.data instanceof BaseScreen) {
					MainCanvas.instance.showScreen((BaseScreen) event.data);
					
					event.data = null;
				}
				else {
					MainCanvas.instance.showScreen(this.parent);
				}
			}
			else {
				// The listener uses handler and slot to learn which screen sent the command.
				event.handler = this;
				
				event.slot = this.type;
				
				AppCommand.post(event, this.commandListener);
			}
		}
	}
	
    /**
     * Hooks for subclasses; the boolean ones return false, meaning the event was not handled.
     */
    public void onShow() {
    }
    
    public void onHide() {
	}
	public void onEnter() {
	}
	 public void onExit() {
	}
	 public void onSizeChanged(int w) {
	  }
	public boolean onPointer(int type, int x, int y) {
		return false;
	}
	public boolean onDrag(int x, int y) {
		return false;
	}
	public boolean onTimer(int type, long now, boolean b) {
		return false;
	}
	public void handleEvent(AppCommand ev) {
	}
    public void onUpdate() {
    }
	 public void onPointerUp(int x, int y){
	 }
	public void onVisibilityChanged(boolean shown) {
	}

	public void paint(Graphics g, int x, int y) {
		
	}
	
	public boolean isSpecial() {
		return (this.mode == MODE_SPECIAL);
	}
	/**
	 * Accepts only 1, 4 and 10.
	 */
	public static boolean isValidType(int type) {
		return (type == 1 || type == 4 || type == 10);
	}
	
	public final boolean isFormLike() {
		return (this.mode == MODE_EDIT || this.mode == MODE_SPECIAL_MT_FORM);
	}
	public final boolean isSpecialMode() {
		return (MXit.useSpecialEditor && this.mode == MODE_SPECIAL_MT);
	}
	
	/** Forwards navigation keys to the main canvas. */
	public void handleKey(int key) {
		// Only keys 3, 9, 4, 6 and the four directions are forwarded; on screen 20 a horizontal
		// key sends keyReleased(0) instead of a key press.
		int ga = MainCanvas.instance.getGameAction(key);

		 if (key == Canvas.KEY_NUM3 || key == Canvas.KEY_NUM9 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6 || ga == Canvas.UP || ga == Canvas.DOWN || ga == Canvas.LEFT || ga == Canvas.RIGHT) {
			if (MainCanvas.isCurrentScreen(20) && (ga == Canvas.LEFT || ga == Canvas.RIGHT || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6)) {
				MainCanvas.instance.keyReleased(0);
			}
			else {
				MainCanvas.instance.keyPressed(key);
			}
		}
	}
	
	/**
		@param text
	*/
	public void setText(String text) {
		// With multi-tap on, the screen itself must be a MultiTapEditor.
		if (MXit.useMultiTap) {
			((MultiTapEditor)this).setText(text);
		}
		
		// Inline Editor
		else if (MXit.useInlineEditor && this.isSpecial()) {
			// If the inline item holds no MultiTapEditor, the text is dropped.
			FormItem item = (FormItem) this.inlineItem;
			if (item.data != null && item.data instanceof MultiTapEditor) {
				((MultiTapEditor)item.data).setText(text);
			}
		}
		else {
			TextBox tb = (TextBox) this.displayable;
			tb.setString(null);
			tb.setString(text);
		}
	}
	
	/**
	 * Uses the same backend order as setText; the TextBox fallback needs displayable to be a
	 * TextBox.
	 */
	public final int getSize() {
		if (MXit.useMultiTap) {
			return ((MultiTapEditor)this).getTextLength();
		}
		FormItem item;
		// In inline special mode inlineItem must be a FormItem. If its item is not a MultiTapEditor,
		// the TextBox path is used.
		if (MXit.useInlineEditor && this.isSpecial() && (item = (FormItem) this.inlineItem).data != null && item.data instanceof MultiTapEditor) {
			return ((MultiTapEditor)item.data).getTextLength();
		}
		return ((TextBox)this.displayable).size();
	}
	/**
		@param text
	*/
	public final void copyChars(char[] text) {
		((TextBox)this.displayable).getChars(text);
	}
	
	
	/**
		@param text
		@param pos caret position
	*/
	public void insertText(String text, int pos) {
		// pos is a caret position in whichever backend is chosen, in the same order as setText.
		if (MXit.useMultiTap) {
		((MultiTapEditor)this).insertText(text, pos);
		}
		else if (MXit.useInlineEditor && this.isSpecial()) {
			FormItem item = (FormItem) this.inlineItem;
			if (item.data != null && item.data instanceof MultiTapEditor) {
				((MultiTapEditor)item.data).insertText(text, pos);
			}
		}
		else {
			((TextBox)this.displayable).insert(text, pos);
		}
	}
	
	
	/**
		@return
	*/
	public final int getCaretPosition() {
		// Returns the caret of the same backend that getSize and getText read.
		if (MXit.useMultiTap) {
			return ((MultiTapEditor)this).getCursorPos();
		}
		// Inline mode
		FormItem item;
		if (MXit.useInlineEditor && this.isSpecial() && (item = (FormItem) this.inlineItem).data != null && item.data instanceof MultiTapEditor) {
			return ((MultiTapEditor)item.data).getCursorPos();
		}
		return ((TextBox)this.displayable).getCaretPosition();
	}
	
	public final String getText() {
		// Unlike the other text methods, this checks instanceof, so with multi-tap on a screen
		// that is not a MultiTapEditor falls through to the inline or TextBox path.
		if (MXit.useMultiTap && (this instanceof MultiTapEditor)) {
			return ((MultiTapEditor)this).getPlainText();
		}
		FormItem item;
		if (MXit.useInlineEditor && this.isSpecial() && (item = (FormItem) this.inlineItem).data != null && item.data instanceof MultiTapEditor) {
			return ((MultiTapEditor)item.data).getPlainText();
		}
		return ((TextBox)this.displayable).getString();
	}
	
	/**
	 * The Screen gets the global listener from MXit rather than the given one; the given listener
	 * only receives commands later posted by handleCommand.
	 */
	public final void setCommandListener(EventHandler listener) {
		this.commandListener = listener;
		
		// as Canvas has no CommandListener
		if (this.displayable instanceof Screen) {
			((Screen)this.displayable).setCommandListener(
					MXit.getCommandListener());
		}
	}
	
	/**
		@param title
	*/
	public void setTitle(String title) {
		if (this.displayable instanceof Screen) {
			((Screen)this.displayable).setTitle(title);
		}
	}
	
	/**
	 * Gaining a first parent adds options, help or exit; losing the parent removes exit; moving
	 * between two non-null parents changes no commands.
	 */
	public void setParent(BaseScreen parent) {
		
		if (this.parent != parent) {
			if (this.parent == null) {
				addCommand(
					this.type == CANVAS ? AppCommand.options :
					(this.mode == MODE_DEF) ? AppCommand.help : AppCommand.exit
				);
			}
			else if (parent == null) {
				removeCommand(AppCommand.exit);
			}
		}
		this.parent = parent;
	}
	
	public final void addCommand(AppCommand command) {

		// Null and already present commands are ignored; contains compares with equals.
		if (command == null || (this.commands.contains(command))) { return; }
		
		// as Canvas has no CommandListener
		if (this.displayable instanceof Screen) {
			((Screen)this.displayable).addCommand(command);
		}
		// Archive goes two places before the end and needs at least two commands present; with
		// three, it is inserted at index 1.
		if (command == AppCommand.archive) {
			this.commands.insertElementAt(command, this.commands.size()-2);
		}
		else {
			this.commands.addElement(command);
		}
	}
	
	public final void removeCommand(AppCommand command) {
		// The Screen is only touched when the command is present; otherwise the Vector removal
		// does nothing for an absent command.
		if ((this.displayable instanceof Screen) && (command != null) && this.commands.contains(command)) {
			((Screen)this.displayable).removeCommand(command);
			this.commands.removeElement(command);
		}
		else {
			this.commands.removeElement(command);
		}
	}
	
	/**
	 * Removes from the front one at a time, so the Screen and the Vector drop each command
	 * together.
	 */
	public final void clearCommands() {
		if (this.displayable instanceof Screen) {
			while (!this.commands.isEmpty()) {
				((Screen)this.displayable).removeCommand(
						(AppCommand) this.commands.elementAt(0));
				this.commands.removeElementAt(0);
			}
		}
		else {
			this.commands.removeAllElements();
		}
	}
	
	/**
	 * Forms take the item directly; a MenuScreen gets a translated entry; any other case ignores
	 * the item.
	 */
	public final void appendItem(Item item) {
		
		if (this.displayable instanceof Form) {
			((Form)this.displayable).append(item);
			return;
		}
		
		if (this instanceof MenuScreen) {
			MenuScreen menu = (MenuScreen)this;
			
			if (item instanceof ImageItem) {
				menu.addImage(((ImageItem)item).getImage());
			}
			else if (item instanceof StringItem) {
				StringItem strItem;
				// A labelled StringItem becomes two menu labels, the label first and then its
				// text.
				if ((strItem = (StringItem)item).getLabel() != null) {
					menu.addLabel(strItem.getLabel());
				}
				// text
				menu.addLabel(strItem.getText());
			}
			else if (item instanceof DateField) {
				// not shown in lists
			}
			else if (item instanceof Gauge) {
				menu.addGauge((Gauge) item, (short) 999);
			}
		}
	}
	
	public final void appendText(String text) {
		if (this.displayable instanceof Form) {
			((Form)this.displayable).append(text);
		}
		else if (this.displayable instanceof List) {
			((List)this.displayable).append(text, null);
		}
		else if (this instanceof MenuScreen) {
			MenuScreen menu = (MenuScreen)this;
			menu.addLabel(text);
		}
	}
	
	public String getTitle() {
		// Non-Screen displayables give ""; a Screen with no title gives null.
		String title = "";
		if (this.displayable instanceof Screen) {
			title = ((Screen)this.displayable).getTitle();
		}
		return title;
	}
	
	/** Finds the first Form item of the given kind: 1 gauge, 3 choice group, 5 date field.
		@param kind
		@return
	*/
	public final Item findItem(final int kind) {
		
   	 // Returns the first match in Form order; any other kind, or a non-Form displayable, gives
   	 // null.
   	 if (this.displayable instanceof Form) {
   		 for (int i = 0; i < ((Form)this.displayable).size(); i++) {
				
				Item item = ((Form)this.displayable).get(i);
				
				if (kind == 1) {
					if (item instanceof Gauge) {
						return (Gauge)item;
					}
				}
				else if (kind == 3) {
					if (item instanceof ChoiceGroup) {
						return (ChoiceGroup)item;
					}
				}
				else if (kind == 5 && item instanceof DateField) {
					return (DateField)item;
				}
   		 }
   	 }
   	 
   	 return null;
	}
	
	/** Returns the trimmed value of the field whose label belongs to the given slot.
       @param fieldSlot
       @return
	*/
	public final String getFieldValue(int fieldSlot) {
		
		// The field is matched by this localized label text, not by the slot number.
		String lbl = MXit.getString(fieldSlot);
		
		String value = "";
		
		// For non-choice Form items the loop keeps going, so the last matching item sets value;
		// with no match the result is "".
		if (this.displayable instanceof Form) {
			for (int i = 0; i < ((Form)this.displayable).size(); i++) {
				Item item = ((Form)this.displayable).get(i);
				String name = item.getLabel();
				
				if (item instanceof ChoiceGroup) {
					ChoiceGroup group;
					// multiple choice: look for a checked element named like the label
					if ((group = (ChoiceGroup)item).getSelectedIndex() == -1) {
						boolean[] selected = new boolean[group.size()];
						group.getSelectedFlags(selected);
						
						for (int j = 0; j < selected.length; j++) {
							if (group.getString(j).equals(lbl) && selected[j]) {
								return "true";
							}
						}
					}
					int selectedIndex;
                    // A single-choice group labelled like the field yields the text of its
                    // selected element.
                    if (name != null && name.equals(lbl) && (selectedIndex = group.getSelectedIndex()) != -1) {
                        return group.getString(selectedIndex).trim();
                    }
				}
				else if ((name != null) && name.equals(lbl)) {
					
					if (item instanceof TextField) {
						value = ((TextField)item).getString();
					}
					else if (item instanceof StringItem) {
						value = ((StringItem)item).getText();
					}
					else if (item instanceof Gauge) {
						value = Integer.toString(  ((Gauge)item).getValue() );	
					}
					else if (item instanceof DateField) {
						DateField dateField = (DateField)item;
						value = MXit.formatDate(dateField.getDate(), dateField.getInputMode(), true);
					}
				}
			}
		}
		
		else if (this.displayable instanceof TextBox) {
			// A TextBox gives its whole content, whatever the label.
			value = ((TextBox)this.displayable).getString();
		}
		
		else if (this instanceof MenuScreen) {
			Vector items = ((MenuScreen)this).items;
			
			for (int i = 0; i < items.size(); i++) {
				FormItem item = (FormItem)items.elementAt(i);
				if (item == null) {
					continue;
				}
				String searchName = item.text;
				
				// label is a prefix: the value is the next item of type 10
				if (lbl.startsWith(searchName) && !(searchName.equals(lbl)) && searchName.length() > 0) {
					for (++i; i < items.size(); ++i) {
						item = (FormItem)items.elementAt(i);
						if (item != null && (item.flags & 0xf) == 10) {
							return item.getText().trim();
						}
					}
				}
				if (searchName.equals(lbl)) {
					// option group: the value is the text of the first selected following item
					if (item.hasFlags(1024)) {
						for (++i; i < items.size(); ++i) {
							if (((FormItem)items.elementAt(i)).isChecked()) {
								return ((FormItem)items.elementAt(i)).text.trim();
							}
						}
						continue;
					}
					// A choice item reports its own checked state; any other item takes the text
					// of the next item, so a following item must exist.
					if (item.isChoice() || (item.flags & 0xf) == 3) {
						value = ((FormItem)items.elementAt(i)).isChecked() ? "true" : "false";
					}
					else {
						value = ((FormItem)items.elementAt(i + 1)).getText();
					}
					return value.trim();
				}
			}
		}
		
		return value.trim();
	}
	
    public boolean isConsumed(int x, int y) {
		return false;
	}
	/**
	 * Only Form and List contents are cleared; TextBox and menu screens are left as they are.
	 */
	public void clearItems() {
		if (this.displayable instanceof Form) {
			((Form)this.displayable).deleteAll();
		}
		else if (this.displayable instanceof List) {
			((List)this.displayable).deleteAll();
		}
	}

}
