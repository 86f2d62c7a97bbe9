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
  int cursor;
  public int pending;
  public int left;
  public int top;
  public int width;
  public int height;
  public int cachedWidth = 2147483647;

  public FormItem(int paramInt, String paramString)
  {
    initItem(paramString, paramInt);
  }

  public FormItem(String paramString, BaseScreen paramBaseScreen)
  {
    initItem(paramString, 1);
    this.data = paramBaseScreen;
  }

  public FormItem(DateField paramDateField)
  {
    initItem(MXit.formatDate(paramDateField.getDate(), 1, false), 11);
    Form localForm = new Form(null);
    localForm.append(paramDateField);
    BaseScreen localBaseScreen = new BaseScreen(localForm, null, MainCanvas.instance, 124, 5);
    localBaseScreen.addCommand2(AppCommand.accept);
    this.data = localBaseScreen;
  }

  public FormItem(String paramString1, String paramString2, int paramInt1, int paramInt2)
  {
    if (paramString2 == null)
      paramString2 = "";
    initItem(paramString2, 10);
    if (MXit.customInput)
    {
      MultiTapEditor localMultiTapEditor = new MultiTapEditor(12, 107);
      localMultiTapEditor.setMaxLength(paramInt1);
      localMultiTapEditor.setConstraints(paramInt2);
      localMultiTapEditor.setText(paramString2);
      localMultiTapEditor.setLabel(paramString1);
      this.data = localMultiTapEditor;
      return;
    }
    initTextBox(paramString1, paramString2, paramInt1, paramInt2);
  }

  private void initTextBox(String paramString1, String paramString2, int paramInt1, int paramInt2)
  {
    BaseScreen localBaseScreen = new BaseScreen(new TextBox(paramString1, paramString2, paramInt1, paramInt2), null, MainCanvas.instance, 108, 5);
    localBaseScreen.addCommand2(AppCommand.accept);
    this.data = localBaseScreen;
  }

  public FormItem(Gauge paramGauge, short paramShort)
  {
    initItem(paramGauge.getLabel(), 12);
    Form localForm = new Form(null);
    localForm.setItemStateListener(this);
    BaseScreen localBaseScreen = new BaseScreen(localForm, null, MainCanvas.instance, 125, 5);
    localBaseScreen.appendItem(paramGauge);
    AppCommand localAppCommand1 = AppCommand.accept.copy();
    AppCommand localAppCommand2 = new AppCommand(paramShort);
    localAppCommand2.data = this;
    localAppCommand1.data = localAppCommand2;
    localBaseScreen.addCommand2(localAppCommand1);
    this.data = localBaseScreen;
  }

  public FormItem(Image paramImage)
  {
    initItem("", 9);
    this.data = paramImage;
  }

  public FormItem() {
      initItem("", 9);
  }

  public FormItem(String paramString, AppCommand paramAppCommand)
  {
    initItem(paramString, 2);
    this.data = paramAppCommand;
  }

  // The low four bits of the flags hold the item type.
  private void initItem(String paramString, int paramInt)
  {
    setText(paramString);
    this.flags &= 0xFFFFFFF0;
    this.flags += paramInt;

    this.cursor = -1;
    this.pending = -1;

    setFlag(false, 64);
    setDirty(true);
    setEnabled(true);
    setFocusable(!isSpecialInput() && !isPasswordField());
  }

  public void itemStateChanged(Item paramItem)
  {
    if ((paramItem instanceof Gauge))
    {
      Gauge localGauge;
      (localGauge = (Gauge)paramItem).setLabel(MXit.labelWithValue(localGauge.getLabel(), localGauge.getValue()));
    }
  }

  public final boolean isPasswordField()
  {
    return (this.flags & 0xF) == 9;
  }

  public final boolean isSpecialInput()
  {
    int i;
    return ((i = this.flags & 0xF) == 5) || (i == 7) || (i == 8);
  }

  final boolean hasFlags(int paramInt)
  {
    return (this.flags & paramInt) == paramInt;
  }

  public final void setFlag(boolean paramBoolean, int paramInt)
  {
    if (paramBoolean)
      this.flags |= paramInt;
    else
      this.flags &= (paramInt ^ 0xFFFFFFFF);
  }

  public final boolean isRequired()
  {
    return hasFlags(16);
  }

  public final void setRequired(boolean paramBoolean)
  {
    setFlag(paramBoolean, 16);
  }

  public final void setLocked(boolean paramBoolean)
  {
    setFlag(paramBoolean, 512);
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

  public final void setDirty(boolean paramBoolean)
  {
    setFlag(paramBoolean, 32);
    setFocusable(paramBoolean);
  }

  public final boolean isFocusable()
  {
    return hasFlags(128);
  }

  public final void setFocusable(boolean paramBoolean)
  {
    setFlag(paramBoolean, 128);
  }

  public final void setEnabled(boolean paramBoolean)
  {
    setFlag(paramBoolean, 256);
  }

  public final boolean hasParent()
  {
    return this.parent instanceof FormItem;
  }

  final int getConstraints2()
  {
    if (this.data != null)
      if ((this.data instanceof MultiTapEditor))
      {
          if (MXit.customInput && ((this.data instanceof MultiTapEditor)))
              return ((MultiTapEditor)(MultiTapEditor)this.data).getConstraints();
      }
      else if ((this.data instanceof BaseScreen))
      {
          BaseScreen localBaseScreen;
          return ((TextBox)(localBaseScreen = (BaseScreen)this.data).displayable).getConstraints();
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

  public final void setCursor(int paramInt)
  {
    this.cursor = paramInt;
  }

  public final void setPending(boolean paramBoolean)
  {
    this.pending = (paramBoolean ? 12 : 13);
  }

  public final void clearPending()
  {
    this.pending = -1;
  }

  public final int getCursor()
  {
    return this.cursor;
  }

  public final boolean isPending()
  {
    return this.pending == 12;
  }

  public final String getText()
  {
    if ((MXit.customInput) && ((this.data instanceof MultiTapEditor)))
        return ((MultiTapEditor)(MultiTapEditor)this.data).getDisplayText();
    return this.text == null ? "" : this.text;
  }

  public final void setLabelKey(int paramInt)
  {
    setText(MXit.getString(paramInt));
  }

  public final void setText(String paramString)
  {
    this.text = paramString;
    this.cachedWidth = 2147483647;
    if ((this.data instanceof MultiTapEditor))
      ((MultiTapEditor)(MultiTapEditor)this.data).setText(paramString);
  }

  public final void setTitleKey(int paramInt)
  {
    String str = MXit.getString(paramInt);
    if ((MXit.customInput) && ((this.data instanceof MultiTapEditor)))
        ((MultiTapEditor)this.data).setLabel(str);
    else if ((this.data instanceof BaseScreen))
    {
        BaseScreen localBaseScreen;
        ((TextBox)(localBaseScreen = (BaseScreen)this.data).displayable).setTitle(str);
    }
  }

  public final void setMaxSize(int paramInt)
  {
    if ((MXit.customInput) && ((this.data instanceof MultiTapEditor)))
      ((MultiTapEditor)(MultiTapEditor)this.data).setConstraints(paramInt);
    else if ((this.data instanceof BaseScreen))
    {
      BaseScreen localBaseScreen;
      TextBox localTextBox = (TextBox)(localBaseScreen = (BaseScreen)this.data).displayable;
      initTextBox(localTextBox.getTitle(), "", localTextBox.getMaxSize(), paramInt);
    }
  }

  public final void clearText()
  {
    if ((MXit.customInput) && ((this.data instanceof MultiTapEditor)))
      ((MultiTapEditor)(MultiTapEditor)this.data).setText("");
    else if ((this.data instanceof BaseScreen))
    {
      BaseScreen localBaseScreen;
      ((TextBox)(localBaseScreen = (BaseScreen)this.data).displayable).setString("");
    }
  }

  final void paint(Graphics paramGraphics, MenuScreen paramMenuScreen, LayoutBox paramLayoutBox)
  {
    if ((this.flags & 0xF) == 10)
    {
      paramGraphics.setColor(ThemeData.getValue(5));
      int i = this.left - 1;
      int j = paramLayoutBox.width + 1;
      if ((this.parent instanceof FormItem))
      {
        i += MenuScreen.indent;
        j -= MenuScreen.indent;
      }
      if ((!MXit.customInput) || (!(this.data instanceof MultiTapEditor)))
      {
        paramGraphics.drawRect(i, paramLayoutBox.originY - 1, j, this.height + 1);
      }
      else
      {
        MultiTapEditor localMultiTapEditor = (MultiTapEditor)this.data;
        if (!MultiTapEditor.isLayoutMissing())
        {
          localMultiTapEditor.setAnchorX(this.left);
          localMultiTapEditor.setAnchorY(this.top - paramMenuScreen.scrollY);
          localMultiTapEditor.setBoxHeight(this.height);
          localMultiTapEditor.setBoxWidth(paramLayoutBox.width);
        }
        if ((localMultiTapEditor.getTag() != localMultiTapEditor.getRowCount()) || (localMultiTapEditor.isCaretOutOfView()))
        {
          localMultiTapEditor.setTag(localMultiTapEditor.getRowCount());
          activate();
          localMultiTapEditor.layout(this.left, this.top - paramMenuScreen.scrollY, paramLayoutBox.width, this.height);
        }
        paramGraphics.drawRect(i, paramLayoutBox.originY - 1, j, MultiTapEditor.layoutItem.height + 1);
        MenuScreen localBaseScreen;
        if (((localBaseScreen = MainCanvas.currentScreen()) != localMultiTapEditor) && (localBaseScreen == paramMenuScreen || localBaseScreen.parent == paramMenuScreen) && (!BaseScreen.isValidType(localBaseScreen.kind)))
            MainCanvas.instance.show(localMultiTapEditor);
        if (localMultiTapEditor.getRowCount() > 1)
          paramGraphics.translate(0, MultiTapEditor.layoutItem.height - this.height);
      }
    }
    else
    {
      paramLayoutBox.paint(paramGraphics);
    }
  }

  public final void activate()
  {
    int i = this.flags & 0xF;
    switch (i)
    {
    case 1:
        if (this.data != null)
        {
          BaseScreen localBaseScreen2 = (BaseScreen)this.data;
          AppCommand.home.slot = localBaseScreen2.type;
          AppCommand.home.listener = localBaseScreen2.parent.commandListener;
          AppCommand.home.data = localBaseScreen2;
          AppCommand.enqueue(AppCommand.home);
          return;
        }
        break;
    case 3:
    case 6:
      if ((this.cursor != 16) && (this.cursor != 17))
        this.pending = (this.pending == 13 ? 12 : 13);
      // falls through to dispatch the command
    case 2:
    {
      AppCommand localAppCommand = i == 2 ? (AppCommand)this.data : AppCommand.open;
      if (i == 3)
        localAppCommand = AppCommand.open;
      if (localAppCommand == null)
        localAppCommand = AppCommand.defaultAction;
      localAppCommand.owner = this;
      BaseScreen localBaseScreen2 = null;
      if ((this.parent instanceof BaseScreen))
      {
        if ((localBaseScreen2 = (BaseScreen)this.parent).type == 27)
          localBaseScreen2 = localBaseScreen2.parent;
        else if (this.kind == 629)
          localBaseScreen2.parent = MainCanvas.rootScreen;
      }
      else if ((this.parent instanceof FormItem))
        localBaseScreen2 = (BaseScreen)((FormItem)this.parent).parent;
      if (localBaseScreen2 != null)
        localBaseScreen2.handleCommand(localAppCommand);
      break;
    }
    case 4:
    {
        MenuScreen localObject2 = this.parent instanceof FormItem ? (MenuScreen)((FormItem)this.parent).parent : (MenuScreen)this.parent;
        localObject2.moveItemUp(this);
        localObject2.handleCommand(AppCommand.open);
        return;
    }
    case 10:
    case 11:
    case 12:
    {
      BaseScreen localBaseScreen1;
      localBaseScreen1 = (BaseScreen)this.data;
      Object localObject3 = this.parent;
      while ((localObject3 != null) && ((localObject3 instanceof FormItem)))
        localObject3 = ((FormItem)localObject3).parent;
      localBaseScreen1.setParent(localObject3 instanceof BaseScreen ? (BaseScreen)localObject3 : null);
      localBaseScreen1.owner = this;
      if ((MXit.customInput) && ((this.data instanceof MultiTapEditor)))
        break;
      MainCanvas.instance.show(localBaseScreen1);
      return;
    }
    default:
      break;
    }
  }

  public final boolean isFitting()
  {
    if (!AnimatedSprite.findByIndex(this.cursor).advanceFrame() && !AnimatedSprite.findByIndex(this.pending).advanceFrame())
      return false;
    return true;
  }
}
