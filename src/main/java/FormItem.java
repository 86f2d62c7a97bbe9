/*
 * Models one entry of a menu or form: the low four bits of flags hold its type and higher bits
 * hold booleans (16 required, 32 dirty, 128 focusable, 256 enabled, 512 locked). Each constructor
 * picks a type and stores a payload in data, such as a screen to open, an AppCommand, an Image, or
 * for text input either a MultiTapEditor or a TextBox screen chosen by MXit.customInput. activate
 * dispatches on the type, walking parent links, which may pass through other FormItems, up to the
 * owning screen; paint draws the input frame of type 10 items.
 */
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextBox;

public class FormItem
  implements ItemStateListener
{
  public String text;
  public int formId;
  public int flags;
  public Object data;
  public int kind;
  public Object owner;
  public Object parent;
  int icon;
  public int checkIcon;
  public int left;
  public int top;
  public int width;
  public int height;
  public int cachedWidth = Integer.MAX_VALUE;

  public FormItem(int type, String text)
  {
    initItem(text, type);
  }

  public FormItem(String text, BaseScreen screen)
  {
    initItem(text, 1);
    this.data = screen;
  }

  public FormItem(DateField dateField)
  {
    initItem(MXit.formatDate(dateField.getDate(), 1, false), 11);
    Form form = new Form(null);
    form.append(dateField);
    BaseScreen screen = new BaseScreen(form, null, MainCanvas.instance, 124, 5);
    screen.addCommand(AppCommand.accept);
    this.data = screen;
  }

  /**
   * Type 10: with custom input the text lives in the editor, which getText then reads instead of
   * the text field.
   */
  public FormItem(String label, String value, int maxSize, int constraints)
  {
    if (value == null)
      value = "";
    initItem(value, 10);
    if (MXit.customInput)
    {
      MultiTapEditor editor = new MultiTapEditor(12, 107);
      editor.setMaxLength(maxSize);
      editor.setConstraints(constraints);
      editor.setText(value);
      editor.setLabel(label);
      this.data = editor;
      return;
    }
    initTextBox(label, value, maxSize, constraints);
  }

  private void initTextBox(String title, String value, int maxSize, int constraints)
  {
    BaseScreen screen = new BaseScreen(new TextBox(title, value, maxSize, constraints), null, MainCanvas.instance, 108, 5);
    screen.addCommand(AppCommand.accept);
    this.data = screen;
  }

  /**
   * Type 12: this item listens to the form to relabel the gauge. The accept copy carries a command
   * with code whose own data is this item.
   */
  public FormItem(Gauge gauge, short code)
  {
    initItem(gauge.getLabel(), 12);
    Form form = new Form(null);
    form.setItemStateListener(this);
    BaseScreen screen = new BaseScreen(form, null, MainCanvas.instance, 125, 5);
    screen.appendItem(gauge);
    AppCommand acceptCommand = AppCommand.accept.copy();
    AppCommand gaugeCommand = new AppCommand(code);
    gaugeCommand.data = this;
    acceptCommand.data = gaugeCommand;
    screen.addCommand(acceptCommand);
    this.data = screen;
  }

  public FormItem(Image image)
  {
    initItem("", 9);
    this.data = image;
  }

  public FormItem() {
      initItem("", 9);
  }

  public FormItem(String text, AppCommand command)
  {
    initItem(text, 2);
    this.data = command;
  }

  // The low four bits of the flags hold the item type.
  private void initItem(String text, int type)
  {
    // setText runs before any constructor assigns data, so its editor branch never fires here.
    setText(text);
    // type must be 0 to 15; a larger value would carry into the flag bits.
    this.flags &= 0xFFFFFFF0;
    this.flags += type;

    this.icon = -1;
    this.checkIcon = -1;

    setFlag(false, 64);
    setDirty(true);
    setEnabled(true);
    // Must follow setDirty(true), which also sets focusable; types 5, 7, 8 and 9 end unfocusable.
    setFocusable(!isSpecialInput() && !isPasswordField());
  }

  public void itemStateChanged(Item item)
  {
    if ((item instanceof Gauge))
    {
      Gauge gauge;
      (gauge = (Gauge)item).setLabel(MXit.labelWithValue(gauge.getLabel(), gauge.getValue()));
    }
  }

  public final boolean isPasswordField()
  {
    return (this.flags & 0xF) == 9;
  }

  public final boolean isSpecialInput()
  {
    int type;
    return ((type = this.flags & 0xF) == 5) || (type == 7) || (type == 8);
  }

  final boolean hasFlags(int mask)
  {
    return (this.flags & mask) == mask;
  }

  public final void setFlag(boolean on, int mask)
  {
    // mask ^ 0xFFFFFFFF is the complement, so clearing leaves every other bit intact.
    if (on)
      this.flags |= mask;
    else
      this.flags &= (mask ^ 0xFFFFFFFF);
  }

  public final boolean isRequired()
  {
    return hasFlags(16);
  }

  public final void setRequired(boolean required)
  {
    setFlag(required, 16);
  }

  public final void setLocked(boolean locked)
  {
    setFlag(locked, 512);
  }

  public final boolean isLocked()
  {
    return hasFlags(512);
  }

  public final boolean isChoice()
  {
    return (this.flags & 0xF) == 4;
  }

  public final boolean isDirty()
  {
    return hasFlags(32);
  }

  /**
   * Marking an item clean also makes it unfocusable.
   */
  public final void setDirty(boolean dirty)
  {
    setFlag(dirty, 32);
    setFocusable(dirty);
  }

  public final boolean isFocusable()
  {
    return hasFlags(128);
  }

  public final void setFocusable(boolean focusable)
  {
    setFlag(focusable, 128);
  }

  public final void setEnabled(boolean enabled)
  {
    setFlag(enabled, 256);
  }

  public final boolean hasParent()
  {
    return this.parent instanceof FormItem;
  }

  /**
   * Returns 0 without data, for a MultiTapEditor while custom input is off, or for other payloads;
   * the BaseScreen branch assumes a TextBox, as initTextBox builds.
   */
  final int getConstraints()
  {
    if (this.data != null)
      if ((this.data instanceof MultiTapEditor))
      {
          if (MXit.customInput && ((this.data instanceof MultiTapEditor)))
              return ((MultiTapEditor)this.data).getConstraints();
      }
      else if ((this.data instanceof BaseScreen))
      {
          return ((TextBox)((BaseScreen)this.data).displayable).getConstraints();
      }
    return 0;
  }

  public final int getType()
  {
    return this.flags & 0xF;
  }

  public final boolean isLink()
  {
    return (this.flags & 0xF) == 6;
  }

  public final void setIcon(int icon)
  {
    this.icon = icon;
  }

  /**
   * 12 means checked and 13 unchecked; -1 from clearCheck shows no check icon and reads as
   * unchecked.
   */
  public final void setChecked(boolean checked)
  {
    this.checkIcon = (checked ? 12 : 13);
  }

  public final void clearCheck()
  {
    this.checkIcon = -1;
  }

  public final int getIcon()
  {
    return this.icon;
  }

  public final boolean isChecked()
  {
    return this.checkIcon == 12;
  }

  public final String getText()
  {
    if ((MXit.customInput) && ((this.data instanceof MultiTapEditor)))
        return ((MultiTapEditor)this.data).getPlainText();
    return this.text == null ? "" : this.text;
  }

  public final void setLabelKey(int stringId)
  {
    setText(MXit.getString(stringId));
  }

  public final void setText(String text)
  {
    this.text = text;
    this.cachedWidth = Integer.MAX_VALUE;
    if ((this.data instanceof MultiTapEditor))
      ((MultiTapEditor)this.data).setText(text);
  }

  public final void setTitleKey(int stringId)
  {
    String title = MXit.getString(stringId);
    if ((MXit.customInput) && ((this.data instanceof MultiTapEditor)))
        ((MultiTapEditor)this.data).setLabel(title);
    else if ((this.data instanceof BaseScreen))
    {
        ((TextBox)((BaseScreen)this.data).displayable).setTitle(title);
    }
  }

  /**
   * The TextBox screen is rebuilt with the same title and maximum size but empty text, discarding
   * what was typed.
   */
  public final void setConstraints(int constraints)
  {
    if ((MXit.customInput) && ((this.data instanceof MultiTapEditor)))
      ((MultiTapEditor)this.data).setConstraints(constraints);
    else if ((this.data instanceof BaseScreen))
    {
      TextBox textBox = (TextBox)((BaseScreen)this.data).displayable;
      initTextBox(textBox.getTitle(), "", textBox.getMaxSize(), constraints);
    }
  }

  public final void clearText()
  {
    if ((MXit.customInput) && ((this.data instanceof MultiTapEditor)))
      ((MultiTapEditor)this.data).setText("");
    else if ((this.data instanceof BaseScreen))
    {
      ((TextBox)((BaseScreen)this.data).displayable).setString("");
    }
  }

  /**
   * Only type 10 items paint themselves; the frame is one pixel wider than the box and moves right
   * by MenuScreen.indent when nested under another item.
   */
  final void paint(Graphics g, MenuScreen menu, LayoutBox box)
  {
    if ((this.flags & 0xF) == 10)
    {
      g.setColor(ThemeData.getValue(5));
      int x = this.left - 1;
      int w = box.width + 1;
      if ((this.parent instanceof FormItem))
      {
        x += MenuScreen.indent;
        w -= MenuScreen.indent;
      }
      if ((!MXit.customInput) || (!(this.data instanceof MultiTapEditor)))
      {
        g.drawRect(x, box.originY - 1, w, this.height + 1);
      }
      else
      {
        MultiTapEditor editor = (MultiTapEditor)this.data;
        if (!MultiTapEditor.isLayoutMissing())
        {
          editor.setAnchorX(this.left);
          editor.setAnchorY(this.top - menu.scrollY);
          editor.setBoxHeight(this.height);
          editor.setBoxWidth(box.width);
        }
        // The tag keeps the row count of the last layout, so layout reruns only when rows change
        // or the caret leaves view; activate here attaches the editor without showing it.
        if ((editor.getTag() != editor.getRowCount()) || (editor.isCaretOutOfView()))
        {
          editor.setTag(editor.getRowCount());
          activate();
          editor.layout(this.left, this.top - menu.scrollY, box.width, this.height);
        }
        g.drawRect(x, box.originY - 1, w, MultiTapEditor.layoutItem.height + 1);
        MenuScreen current;
        // The editor is shown only when the current screen is this menu or its child and
        // isValidType rejects that screen's kind.
        if (((current = MainCanvas.currentScreen()) != editor) && (current == menu || current.parent == menu) && (!BaseScreen.isValidType(current.kind)))
            MainCanvas.instance.show(editor);
        // A multi-row editor is taller than the item, so the origin moves down by the difference
        // (layout height 40, item height 20: 20), and g stays translated for later painting.
        if (editor.getRowCount() > 1)
          g.translate(0, MultiTapEditor.layoutItem.height - this.height);
      }
    }
    else
    {
      box.paint(g);
    }
  }

  public final void activate()
  {
    int type = this.flags & 0xF;
    switch (type)
    {
    // Type 1 reuses the shared AppCommand.home, overwriting its fields each time, and enqueues it
    // rather than opening the screen directly.
    case 1:
        if (this.data != null)
        {
          BaseScreen screen = (BaseScreen)this.data;
          AppCommand.home.slot = screen.type;
          AppCommand.home.listener = screen.parent.commandListener;
          AppCommand.home.data = screen;
          AppCommand.enqueue(AppCommand.home);
          return;
        }
        break;
    case 3:
    case 6:
      // Unless the icon is 16 or 17, 13 flips to 12 and anything else, including -1, becomes 13.
      if ((this.icon != 16) && (this.icon != 17))
        this.checkIcon = (this.checkIcon == 13 ? 12 : 13);
      // falls through to dispatch the command
    case 2:
    {
      // Type 2 sends its own command, types 3 and 6 send AppCommand.open, and a null command falls
      // back to defaultAction; the owner is set before dispatch.
      AppCommand command = type == 2 ? (AppCommand)this.data : AppCommand.open;
      if (type == 3)
        command = AppCommand.open;
      if (command == null)
        command = AppCommand.defaultAction;
      command.owner = this;
      BaseScreen screen = null;
      // A type 27 screen passes the command to its parent, kind 629 first reparents the screen to
      // the root, and a nested item uses its parent item's parent.
      if ((this.parent instanceof BaseScreen))
      {
        if ((screen = (BaseScreen)this.parent).type == 27)
          screen = screen.parent;
        else if (this.kind == 629)
          screen.parent = MainCanvas.rootScreen;
      }
      else if ((this.parent instanceof FormItem))
        screen = (BaseScreen)((FormItem)this.parent).parent;
      if (screen != null)
        screen.handleCommand(command);
      break;
    }
    case 4:
    {
        // Nested choices find their MenuScreen one level further up.
        MenuScreen menu = this.parent instanceof FormItem ? (MenuScreen)((FormItem)this.parent).parent : (MenuScreen)this.parent;
        menu.selectChoice(this);
        menu.handleCommand(AppCommand.open);
        return;
    }
    case 10:
    case 11:
    case 12:
    {
      BaseScreen editor;
      editor = (BaseScreen)this.data;
      // Skips any chain of FormItem parents; a non-BaseScreen ancestor leaves the editor without a
      // parent.
      Object ancestor = this.parent;
      while ((ancestor != null) && ((ancestor instanceof FormItem)))
        ancestor = ((FormItem)ancestor).parent;
      editor.setParent(ancestor instanceof BaseScreen ? (BaseScreen)ancestor : null);
      editor.owner = this;
      // With custom input the editor is shown from paint instead.
      if ((MXit.customInput) && ((this.data instanceof MultiTapEditor)))
        break;
      MainCanvas.instance.show(editor);
      return;
    }
    default:
      break;
    }
  }

  public final boolean advanceIcons()
  {
    // && short-circuits, so the check sprite advances only when the main icon's advanceFrame
    // returns false; true means either one advanced.
    if (!AnimatedSprite.findByIndex(this.icon).advanceFrame() && !AnimatedSprite.findByIndex(this.checkIcon).advanceFrame())
      return false;
    return true;
  }
}
