/*
 * Parses '|'-separated key=value command text into a table keyed by positions in a fixed name
 * list, carries out the command named by its "type" field on a contact's chat session, and sends a
 * reply through ChatSession. parse fills the table through put, process reads it back by the same
 * indices, may record an error code under "err", and serialises the reply with appendField. The
 * contact comes from process, setOwner or a previous call, since handleEvent calls process(null);
 * process dereferences the stored contact, so one must be set first.
 */
import java.util.Hashtable;

public final class CommandMessage extends BaseScreen
  implements EventHandler
{
  private Hashtable params;
  private int mode;
  public int kind;
  /**
   * A name's position here is its integer key in put, get and keyIndex (9 is "err", 22 "nm", 23
   * "type"), so reordering entries changes every numeric key used in this class.
   */
  private static String[] keys;
  private Contact contact;

  static
  {
    String[] names = new String[78];
    names[0] = "cmd";
    names[1] = "clear";
    names[2] = "reply";
    names[3] = "platreq";
    names[4] = "initialsend";
    names[5] = "selc";
    names[6] = "clearmsgscreen";
    names[7] = "auto";
    names[8] = "noshow";
    names[9] = "err";
    names[10] = "dest";
    names[11] = "msg";
    names[12] = "id";
    names[13] = "enabled";
    names[14] = "selmsg";
    names[15] = "replymsg";
    names[16] = "hdng";
    names[17] = "filt";
    names[18] = "true";
    names[19] = "false";
    names[20] = "sendsms";
    names[21] = "op";
    names[22] = "nm";
    names[23] = "type";
    names[24] = "displaymsg";
    names[25] = "res";
    names[26] = "ct";
    names[27] = "src";
    names[28] = "sid";
    names[29] = "dat";
    names[30] = "crc";
    names[31] = "algn";
    names[32] = "flow";
    names[33] = "w";
    names[34] = "h";
    names[35] = "xo";
    names[36] = "yo";
    names[37] = "fw";
    names[38] = "fh";
    names[39] = "t";
    names[40] = "layer";
    names[41] = "col";
    names[42] = "colp";
    names[43] = "row";
    names[44] = "sel";
    names[45] = "d";
    names[46] = "al";
    names[47] = "sl";
    names[48] = "s";
    names[49] = "ds";
    names[50] = "seli";
    names[51] = "selm";
    names[52] = "v";
    names[53] = "bhvr";
    names[54] = "menu";
    names[55] = "alert";
    names[56] = "text";
    names[57] = "string";
    names[58] = "choice";
    names[59] = "date";
    names[60] = "gauge";
    names[61] = "list";
    names[62] = "state";
    names[63] = "form";
    names[64] = "popup";
    names[65] = "lbl";
    names[66] = "txt";
    names[67] = "max";
    names[68] = "constr";
    names[69] = "elem";
    names[70] = "mode";
    names[71] = "init";
    names[72] = "help";
    names[73] = "url";
    names[74] = "urlres";
    names[75] = "pw";
    names[76] = "cap";
    names[77] = "autoshow";
    keys = names;
  }

  /**
   * Registers itself as command listener so handleEvent receives its commands; process acts only
   * in mode 0.
   */
  private CommandMessage(int mode)
  {
    super(2);
    setCommandListener(this);
    this.mode = mode;
  }

  /**
   * kind becomes the index of type in keys, or 0 if unknown, and the name is stored under "type".
   */
  public CommandMessage(int unused, String type)
  {
    this(0);
    this.kind = keyIndex(type);
    put(23, type);
  }

  /**
   * An unknown name also returns 0, the index of "cmd", so callers treat 0 as not a field.
   */
  private static int keyIndex(String name)
  {
    for (int i = 0; i < keys.length; i++)
      if (keys[i].equals(name))
        return i;

    return 0;
  }

  /**
   * Only the value of the first field is read, e.g. "op=cmd|type=reply|msg=hi%21" gives mode 0,
   * kind 2 and msg "hi!". Any exception, such as a field without '=', makes the result null.
   */
  public static CommandMessage parse(String text)
  {
    CommandMessage msg;
    try
    {
      String[] fields = MXit.split(text, '|');
      String op = splitPair(fields[0])[1];
      int mode = keyIndex(op);
      msg = new CommandMessage(mode);
      if (mode == 0)
      {
        // kind uses the raw value while the stored copy is decoded; unknown names map to 0 and are
        // dropped, and a repeated key keeps its last value.
        for (int j = 1; j < fields.length; j++)
        {
          String[] pair = splitPair(fields[j]);
          int key = keyIndex(pair[0]);
          if (key == 23)
            msg.kind = keyIndex(pair[1]);
          if (key != 0)
            msg.put(key, urlDecode(pair[1]));
        }
      }
    }
    catch (Exception e)
    {
      msg = null;
    }
    return msg;
  }

  // The checksum covers everything before the "id=" field.
  public final boolean verifyChecksum(String text)
  {
    // The separator just before "id=" is excluded too; with "id=" at the start, missing, or with a
    // non-numeric id, the result is false.
    int idPos = text.indexOf("id=");
    if (idPos - 1 >= 0)
      try
      {
        String signed = MXit.checksumPrefix() + text.substring(0, idPos - 1) + MXit.checksumSuffix();
        byte[] bytes;
        return MXit.checksum(bytes = signed.getBytes(), 0, bytes.length) == Long.parseLong(get(12));
      }
      catch (Exception e)
      {
        return false;
      }
    return false;
  }

  public final void setStatus(int status)
  {
    put(9, Integer.toString(status));
  }

  public final boolean hasStatus()
  {
    return MXit.parseInt(get(9), 0) != 0;
  }

  /**
   * Returns whether a prompt was shown. The switch runs only while no error status is set, and
   * failures record codes in "err": 6 if the platform request throws, 2 or 1 if sending the SMS
   * fails, 8 if SMS is off or the kind is unhandled.
   */
  public final boolean process(Contact contact)
  {
    boolean prompted = false;
    TextLayout session;
    if (this.mode == 0)
    {
      if (contact != null)
        this.contact = contact;
      session = this.contact == null ? null : this.contact.getSession();
      if (!hasStatus())
        switch (this.kind)
        {
        // When a reset is pending the prompt is skipped and the method returns after the switch
        // without replying.
        case 3:
          try
          {
            if ((MXit.destinationType(get(10)) == 1) && (!ChatSession.needsReset))
            {
              AppCommand command = new AppCommand(343, 4, 3, (short)1);
              MainCanvas.showPrompt(session, MXit.getString(1045), command);
              prompted = true;
            }
            else
            {
              MainCanvas.display.setCurrent(null);
            }
          }
          catch (Exception e)
          {
            setStatus(6);
          }
          if (ChatSession.needsReset)
            return prompted;
          break;
        case 1:
          session.clear(); break;
        case 2:
        case 5:
          break;
        // On success a default "displaymsg" is added only if the command carried none, and status
        // 0 is recorded.
        case 20:
          if (MXit.smsEnabled)
          {
            int status = 0;
            try
            {
              InviteSender.sendSms(get(10), get(11));
              MainCanvas.instance.refresh();
              if (get(24) == null)
                put(24, "SMS sent successfully");
            }
            catch (SecurityException e)
            {
              status = 2;
            }
            catch (Exception e)
            {
              status = 1;
            }
            if (status != 0)
              MainCanvas.showAlert(MXit.getString(1106), null, false);
            setStatus(status);
          }
          else
          {
            setStatus(8);
          }
          break;
        default:
          setStatus(8);
        }
      // Without "nm", an "auto" value of "true" ends processing with no display text or reply.
      if (!hasName())
        if (isTrue(7))
          return false;
      String text;
      // A queued session item takes the place of "replymsg".
      if (this.contact.getSession().hasQueued())
        this.contact.getSession().dequeue();
      else if ((text = get(15)) != null)
        session.addText(this.contact, text, 1);
      if ((text = get(24)) != null)
        session.addMessage(this.contact, new ChatMessage(this.contact, text), 4);
      // With "nm" the reply is key=value fields, e.g. "type=reply|nm=x|res=hi|err=0", where a
      // reply copies "replymsg" into "res" and a missing "err" becomes 0; without "nm" it is the
      // bare "replymsg" text.
      StringBuffer reply = new StringBuffer();
      if (this.mode == 0)
      {
        if (this.kind == 2)
          put(25, get(15));
        if (!hasName())
        {
          String replyMsg;
          if ((replyMsg = get(15)) != null)
            reply.append(replyMsg);
        }
        else
        {
          if (get(9) == null)
            setStatus(0);
          appendField(reply, "type", get(23));
          appendField(reply, "nm", get(22));
          appendField(reply, "res", get(25));
          appendField(reply, "err", get(9));
        }
      }
      ChatSession.sendMessage(this.contact, reply.toString(), hasName() ? 7 : 1);
    }
    return prompted;
  }

  /**
   * A null value is ignored, so put can never remove an entry.
   */
  public final void put(int key, String value)
  {
    if (this.params == null)
      this.params = new Hashtable();
    if (value != null)
      this.params.put(new Integer(key), value);
  }

  public final String get(int key)
  {
    if (this.params != null)
      return (String)this.params.get(new Integer(key));
    return null;
  }

  public final boolean isTrue(int key)
  {
    String value = get(key);
    if (value != null)
      return value.equals("true");
    return false;
  }

  public final int getInt(int key, int defaultValue)
  {
    return MXit.parseInt(get(key), defaultValue);
  }

  /**
   * Splits at the first '=', so "url=a=b" yields "url" and "a=b"; without '=' the array has one
   * element.
   */
  private static final String[] splitPair(String field)
  {
    int pos;
    if ((pos = field.indexOf('=')) >= 0)
      return new String[] { field.substring(0, pos), field.substring(pos + 1) };
    return new String[] { field };
  }

  // Decodes %XX escapes; a malformed escape keeps its '%'.
  private static String urlDecode(String text)
  {
    try
    {
      if (text == null) {
          return text;
      }
      // Each escape reads two hex digits, e.g. "a%41b" becomes "aAb"; for "50%" or "%zz" the parse
      // throws, so the '%' is kept and scanning resumes after it.
      int k = text.indexOf('%');
      if (k == -1)
          return text;
        int j = 0;
      StringBuffer buf = new StringBuffer();
      for (; k != -1; k = text.indexOf("%", j))
      {
        if (k > j)
          buf.append(text.substring(j, k));
        try
        {
          buf.append((char)Integer.parseInt(text.substring(k + 1, k + 3), 16));
          j = k + 3;
        }
        catch (Exception e)
        {
          buf.append('%');
          j = k + 1;
        }
      }
      if (j < text.length())
        buf.append(text.substring(j));
      return buf.toString();
    }
    catch (Exception e)
    {
      // Any other failure yields null, which put ignores.
      text = null;
    }
    return text;
  }

  // Named fields are written as key=value separated by '|', otherwise values are separated by spaces.
  private void appendField(StringBuffer buf, String name, String value)
  {
    if (value != null)
    {
      // process only runs with mode 0, so its fields are always named.
      boolean named = (hasName()) || (this.mode == 0);
      if (buf.length() != 0)
      {
        if (buf.charAt(buf.length() - 1) != '\n')
          buf.append(named ? '|' : ' ');
      }
      if (named)
      {
        Object prefix = new StringBuffer().append(name).append('=').toString();
        buf.append((String)prefix);
      }
      // This character set, shared with encode, includes the '|' and '=' delimiters of the reply.
      buf.append(MXit.escape(value, 0, "\n|=;%,"));
    }
  }

  public static String encode(String text, int unused)
  {
    return MXit.escape(text, 0, "\n|=;%,");
  }

  public final boolean hasName()
  {
    return get(22) != null;
  }

  /**
   * 31 reruns process with the stored contact; 42 goes back only for platreq commands; all other
   * codes are ignored.
   */
  public final void handleEvent(AppCommand command)
  {
    switch (command.code)
    {
    case 31:
      process(null);
      break;
    case 42:
      if (this.kind == 3)
        MainCanvas.instance.back();
      break;
    case 4:
    case 8:
    case 12:
    }
  }

  public final void setOwner(Contact contact)
  {
    this.contact = contact;
  }
}
