import java.util.Hashtable;

public final class CommandMessage extends BaseScreen
  implements EventHandler
{
  private Hashtable params;
  private int mode;
  public int kind2;
  private static String[] keys;
  private Contact owner2;

  static
  {
    String[] arrayOfString1 = new String[78];
    arrayOfString1[0] = "cmd";
    arrayOfString1[1] = "clear";
    arrayOfString1[2] = "reply";
    arrayOfString1[3] = "platreq";
    arrayOfString1[4] = "initialsend";
    arrayOfString1[5] = "selc";
    arrayOfString1[6] = "clearmsgscreen";
    arrayOfString1[7] = "auto";
    arrayOfString1[8] = "noshow";
    arrayOfString1[9] = "err";
    arrayOfString1[10] = "dest";
    arrayOfString1[11] = "msg";
    arrayOfString1[12] = "id";
    arrayOfString1[13] = "enabled";
    arrayOfString1[14] = "selmsg";
    arrayOfString1[15] = "replymsg";
    arrayOfString1[16] = "hdng";
    arrayOfString1[17] = "filt";
    arrayOfString1[18] = "true";
    arrayOfString1[19] = "false";
    arrayOfString1[20] = "sendsms";
    arrayOfString1[21] = "op";
    arrayOfString1[22] = "nm";
    arrayOfString1[23] = "type";
    arrayOfString1[24] = "displaymsg";
    arrayOfString1[25] = "res";
    arrayOfString1[26] = "ct";
    arrayOfString1[27] = "src";
    arrayOfString1[28] = "sid";
    arrayOfString1[29] = "dat";
    arrayOfString1[30] = "crc";
    arrayOfString1[31] = "algn";
    arrayOfString1[32] = "flow";
    arrayOfString1[33] = "w";
    arrayOfString1[34] = "h";
    arrayOfString1[35] = "xo";
    arrayOfString1[36] = "yo";
    arrayOfString1[37] = "fw";
    arrayOfString1[38] = "fh";
    arrayOfString1[39] = "t";
    arrayOfString1[40] = "layer";
    arrayOfString1[41] = "col";
    arrayOfString1[42] = "colp";
    arrayOfString1[43] = "row";
    arrayOfString1[44] = "sel";
    arrayOfString1[45] = "d";
    arrayOfString1[46] = "al";
    arrayOfString1[47] = "sl";
    arrayOfString1[48] = "s";
    arrayOfString1[49] = "ds";
    arrayOfString1[50] = "seli";
    arrayOfString1[51] = "selm";
    arrayOfString1[52] = "v";
    arrayOfString1[53] = "bhvr";
    arrayOfString1[54] = "menu";
    arrayOfString1[55] = "alert";
    arrayOfString1[56] = "text";
    arrayOfString1[57] = "string";
    arrayOfString1[58] = "choice";
    arrayOfString1[59] = "date";
    arrayOfString1[60] = "gauge";
    arrayOfString1[61] = "list";
    arrayOfString1[62] = "state";
    arrayOfString1[63] = "form";
    arrayOfString1[64] = "popup";
    arrayOfString1[65] = "lbl";
    arrayOfString1[66] = "txt";
    arrayOfString1[67] = "max";
    arrayOfString1[68] = "constr";
    arrayOfString1[69] = "elem";
    arrayOfString1[70] = "mode";
    arrayOfString1[71] = "init";
    arrayOfString1[72] = "help";
    arrayOfString1[73] = "url";
    arrayOfString1[74] = "urlres";
    arrayOfString1[75] = "pw";
    arrayOfString1[76] = "cap";
    arrayOfString1[77] = "autoshow";
    keys = arrayOfString1;
  }

  private CommandMessage(int paramInt)
  {
    super(2);
    setCommandListener2(this);
    this.mode = paramInt;
  }

  public CommandMessage(int paramInt, String paramString)
  {
    this(0);
    this.kind2 = keyIndex(paramString);
    put(23, paramString);
  }

  private static int keyIndex(String paramString)
  {
    for (int i = 0; i < keys.length; i++)
      if (keys[i].equals(paramString))
        return i;

    return 0;
  }

  public static CommandMessage parse(String paramString)
  {
    CommandMessage localObject1;
    try
    {
      String[] arrayOfString1 = MXit.split(paramString, '|');
      String str1 = splitPair(arrayOfString1[0])[1];
      int i = keyIndex(str1);
      localObject1 = new CommandMessage(i);
      if (i == 0)
      {
        String[] localObject2 = arrayOfString1; CommandMessage localCommandMessage = localObject1;
        for (int j = 1; j < localObject2.length; j++)
        {
          String[] arrayOfString2 = splitPair(localObject2[j]);
          int k = keyIndex(arrayOfString2[0]);
          if (k == 23)
            localCommandMessage.kind2 = keyIndex(arrayOfString2[1]);
          if (k != 0)
            localCommandMessage.put(k, urlDecode(arrayOfString2[1]));
        }
      }
    }
    catch (Exception localException)
    {
      localObject1 = null;
    }
    return localObject1;
  }

  // The checksum covers everything before the "id=" field.
  public final boolean verifyChecksum(String paramString)
  {
    int i = paramString.indexOf("id=");
    if (i - 1 >= 0)
      try
      {
        String str = MXit.checksumPrefix() + paramString.substring(0, i - 1) + MXit.checksumSuffix();
        byte[] arrayOfByte;
        return MXit.checksum(arrayOfByte = str.getBytes(), 0, arrayOfByte.length) == Long.parseLong(get2(12));
      }
      catch (Exception localException)
      {
        return false;
      }
    return false;
  }

  public final void setStatus(int paramInt)
  {
    put(9, Integer.toString(paramInt));
  }

  public final boolean hasStatus()
  {
    return MXit.parseInt(get2(9), 0) != 0;
  }

  public final boolean process(Contact paramContact)
  {
    boolean bool = false;
    TextLayout localTextLayout;
    if (this.mode == 0)
    {
      if (paramContact != null)
        this.owner2 = paramContact;
      localTextLayout = this.owner2 == null ? null : this.owner2.getSession();
      if (!hasStatus())
        switch (this.kind2)
        {
        case 3:
          try
          {
            if ((MXit.destinationType(get2(10)) == 1) && (!ChatSession.needsReset))
            {
              AppCommand localAppCommand = new AppCommand(343, 4, 3, (short)1);
              MainCanvas.showPrompt(localTextLayout, MXit.getString(1045), localAppCommand);
              bool = true;
            }
            else
            {
              MainCanvas.display.setCurrent(null);
            }
          }
          catch (Exception localException)
          {
            setStatus(6);
          }
          if (ChatSession.needsReset)
            return bool;
          break;
        case 1:
          localTextLayout.clear(); break;
        case 2:
        case 5:
          break;
        case 20:
          if (MXit.smsEnabled)
          {
            int i = 0;
            try
            {
              InviteSender.sendSms(get2(10), get2(11));
              MainCanvas.instance.refresh();
              if (get2(24) == null)
                put(24, "SMS sent successfully");
            }
            catch (SecurityException localSecurityException)
            {
              i = 2;
            }
            catch (Exception localException1)
            {
              i = 1;
            }
            if (i != 0)
              MainCanvas.showAlert(MXit.getString(1106), null, false);
            setStatus(i);
          }
          else
          {
            setStatus(8);
          }
          break;
        default:
          setStatus(8);
        }
      if (!hasName())
        if (isTrue(7))
          return false;
      String str;
      if (this.owner2.getSession().hasQueued())
        this.owner2.getSession().dequeue();
      else if ((str = get2(15)) != null)
        localTextLayout.addText(this.owner2, str, 1);
      if ((str = get2(24)) != null)
        localTextLayout.addMessage(this.owner2, new ChatMessage(this.owner2, str), 4);
      Contact localContact = this.owner2;
      CommandMessage localCommandMessage = this;
      StringBuffer localStringBuffer = new StringBuffer();
      if (localCommandMessage.mode == 0)
      {
        if (localCommandMessage.kind2 == 2)
          localCommandMessage.put(25, localCommandMessage.get2(15));
        if (!localCommandMessage.hasName())
        {
          String str1;
          if ((str1 = localCommandMessage.get2(15)) != null)
            localStringBuffer.append(str1);
        }
        else
        {
          if (localCommandMessage.get2(9) == null)
            localCommandMessage.setStatus(0);
          localCommandMessage.appendField(localStringBuffer, "type", localCommandMessage.get2(23));
          localCommandMessage.appendField(localStringBuffer, "nm", localCommandMessage.get2(22));
          localCommandMessage.appendField(localStringBuffer, "res", localCommandMessage.get2(25));
          localCommandMessage.appendField(localStringBuffer, "err", localCommandMessage.get2(9));
        }
      }
      ChatSession.sendMessage(localContact, localStringBuffer.toString(), hasName() ? 7 : 1);
    }
    return bool;
  }

  public final void put(int paramInt, String paramString)
  {
    if (this.params == null)
      this.params = new Hashtable();
    if (paramString != null)
      this.params.put(new Integer(paramInt), paramString);
  }

  public final String get2(int paramInt)
  {
    if (this.params != null)
      return (String)this.params.get(new Integer(paramInt));
    return null;
  }

  public final boolean isTrue(int paramInt)
  {
    String str = get2(paramInt);
    if (str != null)
      return str.equals("true");
    return false;
  }

  public final int getInt(int paramInt1, int paramInt2)
  {
    return MXit.parseInt(get2(paramInt1), paramInt2);
  }

  private static final String[] splitPair(String paramString)
  {
    int i;
    if ((i = paramString.indexOf('=')) >= 0)
      return new String[] { paramString.substring(0, i), paramString.substring(i + 1) };
    return new String[] { paramString };
  }

  // Decodes %XX escapes; a malformed escape keeps its '%'.
  private static String urlDecode(String paramString)
  {
    try
    {
      if (paramString == null) {
          return paramString;
      }
      int k = paramString.indexOf('%');
      if (k == -1)
          return paramString;
        int j = 0;
      StringBuffer localStringBuffer = new StringBuffer();
      for (; k != -1; k = paramString.indexOf("%", j))
      {
        if (k > j)
          localStringBuffer.append(paramString.substring(j, k));
        try
        {
          localStringBuffer.append((char)Integer.parseInt(paramString.substring(k + 1, k + 3), 16));
          j = k + 3;
        }
        catch (Exception localException)
        {
          localStringBuffer.append('%');
          j = k + 1;
        }
      }
      if (j < paramString.length())
        localStringBuffer.append(paramString.substring(j));
      return localStringBuffer.toString();
    }
    catch (Exception localException)
    {
      paramString = null;
    }
    return paramString;
  }

  // Named fields are written as key=value separated by '|', otherwise values are separated by spaces.
  private void appendField(StringBuffer paramStringBuffer, String paramString1, String paramString2)
  {
    if (paramString2 != null)
    {
      boolean bool = (hasName()) || (this.mode == 0);
      if (paramStringBuffer.length() != 0)
      {
        if (paramStringBuffer.charAt(paramStringBuffer.length() - 1) != '\n')
          paramStringBuffer.append(bool ? '|' : ' ');
      }
      if (bool)
      {
        Object localObject = new StringBuffer().append(paramString1).append('=').toString();
        paramStringBuffer.append((String)localObject);
      }
      paramStringBuffer.append(MXit.escape(paramString2, 0, "\n|=;%,"));
    }
  }

  public static String encode(String paramString, int paramInt)
  {
    return MXit.escape(paramString, 0, "\n|=;%,");
  }

  public final boolean hasName()
  {
    return get2(22) != null;
  }

  public final void handleEvent(AppCommand paramAppCommand)
  {
    switch (paramAppCommand.code)
    {
    case 31:
      process(null);
      break;
    case 42:
      if (this.kind2 == 3)
        MainCanvas.instance.back();
      break;
    case 4:
    case 8:
    case 12:
    }
  }

  public final void setOwner(Contact paramContact)
  {
    this.owner2 = paramContact;
  }
}
