import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MultiTapEditor extends TextLayout implements EventHandler {
  private static final String[] modeLabels = { "Abc", "ABC", "abc", "123" };

  /** five characters per digit key, cycled by repeated presses */
  private static char[] multiTapChars = {
      ' ', '0', '*', '/', '_', // 0
      '.', ',', '?', '!', '1', // 1
      'a', 'b', 'c', '2', ':', // 2
      'd', 'e', 'f', '3', ')', // 3
      'g', 'h', 'i', '4', '{', // 4
      'j', 'k', 'l', '5', '}', // 5
      'm', 'n', 'o', '6', '-', // 6
      'p', 'q', 'r', 's', '7', // 7
      't', 'u', 'v', '8', ';', // 8
      'w', 'x', 'y', 'z', '9', // 9
  };

  private boolean useStarKey;
  private boolean useHashKey;

  private static short[][] modeLabelBounds = new short[modeLabels.length][2];

  private int maxLength;

  public int visibleLines;

  private int rowCount = 1;

  private boolean cursorVisible;

  private long lastBlinkTime;

  private static int blinkDivider = 3;

  private int blinkCounter;

  private StringBuffer text = new StringBuffer("");

  private StringBuffer plainText = new StringBuffer(" ");

  private ChatMessage textItem = new ChatMessage(MainCanvas.session, "");

  private Vector wrappedLines = new Vector();

  private int cursorLine;

  private int cursorOffset;

  private int cursorPos = text.length();

  private int inputMode = 0;

  private long keyPressTime = -1L;

  private int lastKey = -1;

  private static int multiTapIndex = -1;

  private boolean repaintNeeded;

  private boolean needsRefresh = true;

  private long lastEventTime;

  public boolean textChanged;

  private static LayoutBox modeLabelItem;

  public static LayoutBox layoutItem;

  public static int lineHeight;

  private int anchorX;

  private int anchorY;

  private boolean editorMode;

  private boolean passwordMode = false;

  private int constraints;

  private int blinkTicks;

  private int tag = 0;

  private String label;

  private static int modeNone = 0;

  private static int modeCapitalize = 1;

  private static int modeLowercase = 2;

  private static int modeNumeric = 3;

  public MultiTapEditor(int kind) {
    this(kind, 7);
  }

  public MultiTapEditor(int kind, int slot) {
    super(null, null, kind, slot);
    lines.removeAllElements();
    blinkCounter = 0;

    visibleLines = Math.min(MainCanvas.height / 61, 4);

    if (MXit.starKeySpace) {
      useStarKey = true;
    } else if (MXit.hashKeySpace || MXit.hashKeySpaceAlt) {
      useHashKey = true;
      multiTapChars[7] = '!';
      multiTapChars[8] = '?';
    }

    if (useHashKey || useStarKey) {
      multiTapChars[0] = '+'; // key 0 starts with '+' instead of a space
    }

    if (kind == 12) {
      editorMode = true;
      if (editorMode) {
        textItem.flags &= 0xdff;
      }
    } else {
      textItem.flags |= 0x200;
    }

    setCommandListener(this);
  }

  public final void paint(Graphics g, int x, int y) {
    if (MXit.active) {
      if ((MainCanvas.displayFlags & 1) == 1) {
        modeLabelItem.paint(g);
        g.translate(modeLabelItem.contentX, modeLabelItem.contentY);
        modeLabelItem.drawText(g, modeLabels[inputMode], -modeLabelBounds[inputMode][1], modeLabelItem.alignText(modeLabelItem.scrollHeight));
        g.translate(-modeLabelItem.contentX, -modeLabelItem.contentY);
      }

      super.paint(g, x, y);
    }
  }

  public final boolean isSpecialType() {
    if (kind == 12) {
      return true;
    }
    return false;
  }

  public final void setBoxHeight(int height) {
    boxHeight = height;
  }

  public final void setBoxWidth(int width) {
    boxWidth = width;
  }

  public final void setAnchorX(int x) {
    anchorX = x;
  }

  public final void setAnchorY(int y) {
    anchorY = y;
  }

  public final boolean isCaretOutOfView() {
    if (layoutItem != null && (layoutItem.originX != anchorX - (layoutItem.offsetX + layoutItem.extraWidth) || layoutItem.originY != anchorY + boxHeight)) {
      return true;
    }
    return false;
  }

  public final void paintCaret(Graphics g, int x, int y) {
    if (MXit.active) {
      int color = getColor(0, layoutItem);

      int caretHeight = rowHeight + 2;
      y += (lineHeight - caretHeight) / 2;

      if (cursorVisible && keyPressTime == -1L || repaintNeeded) {
        g.setColor(color);
        g.drawLine(x, y, x, y + caretHeight - 1);
        repaintNeeded = false;
      } else if (keyPressTime > 0L && keyPressTime + 700L < System.currentTimeMillis()) // timeout multi-tap input
      {
        g.setColor(color);
        g.drawLine(x, y, x, y + caretHeight - 1);
        resetMultiTap();
      }
    }
  }

  public final void handleKeyRepeat(int keyCode) {
    if (MXit.fullKeyboard && MXit.touchInput) {
      handleCharKey(keyCode);
      if (lineCount() > 0) {
        MainCanvas.resetNavigation();
      }
      return;
    }

    if (MXit.uicKeys && MainCanvas.mapKey(keyCode) == 1001 && MainCanvas.rightCommand == AppCommand.signOut || Math.abs(keyCode) == 8) {
      backspace();
      MainCanvas.resetNavigation();
      return;
    }

    switch (Math.abs(keyCode)) {
      case '#' :
      case '*' :
      case '0' :
      case '1' :
      case '2' :
      case '3' :
      case '4' :
      case '5' :
      case '6' :
      case '7' :
      case '8' :
      case '9' :
        handleDigitKey(keyCode);
        return;
      default :
        int gameAction;
        switch (gameAction = MainCanvas.instance.getGameAction(keyCode)) {
          case Canvas.UP :
            super.handleKeyEvent(0, gameAction);
          break;
          case Canvas.LEFT :
            moveCursor(-1);
          break;
          case Canvas.RIGHT :
            moveCursor(1);
          break;
          default :
            MainCanvas.softKeyState = 0;
            return;
        }
        repaintNeeded = true;
        lastKey = gameAction;
        MainCanvas.resetNavigation();
        return;
    }
  }

  /**
   * a long press on a digit replaces the multi-tap character with the digit
   */
  public final void handleDigitKey(int keyCode) {
    if (MXit.fullKeyboard) {
      return;
    }

    if (keyPressTime != -1L && System.currentTimeMillis() > keyPressTime + 500L) {
      switch (Math.abs(keyCode)) {
        case '#' :
          if (useHashKey) {
            removeCharBeforeCursor();
            showSymbolPicker();
            return;
          }
        break;
        case '*' :
          if (useStarKey) {
            removeCharBeforeCursor();
            showSymbolPicker();
            return;
          }
        break;
        case '0' :
        case '1' :
        case '2' :
        case '3' :
        case '4' :
        case '5' :
        case '6' :
        case '7' :
        case '8' :
        case '9' :
          if (!passwordMode || inputMode == modeNumeric || multiTapChars[(keyCode - '0') * 5 + multiTapIndex] != ' ')
            removeCharBeforeCursor();
          insertDigit(cursorPos++, keyCode - '0');
          relayout();
          resetMultiTap();
          MainCanvas.softKeyState = 0;
          repaintNeeded = true;
        break;
      }
    }
  }

  private void handleCharKey(int keyCode) {
    int errorCode = 0;

    if (keyCode == ' ') {
      insertSpaceAt(' ', cursorPos);
    } else if ((keyCode >= '!' && keyCode <= '~' || keyCode == 163) && ((TextField.NUMERIC & constraints) != TextField.NUMERIC || keyCode >= '0' && keyCode <= '9')) {
      multiTapIndex = 0;
      if (text.length() < maxLength) {
        insertKey(0, (char) keyCode);
      } else {
        errorCode = 1145;
      }

      lastKey = keyCode;
    } else {

      switch (keyCode) {
        case -50 :
          cycleInputMode();
          keyPressTime = lastEventTime;
          lastKey = 0;
        break;
        case -8 :
        case 8 :
          backspace();
        break;
        case 10 :
          handleCommand(AppCommand.refresh);
        break;
        case Canvas.KEY_NUM2 :
          super.handleKeyEvent(keyCode, Canvas.UP);
        break;
        case Canvas.KEY_NUM4 :
          if (text.length() == 0) {
            handleCommand(AppCommand.exit);
          } else {
            moveCursor(-1);
          }
        break;
        case Canvas.KEY_NUM6 :
          moveCursor(1);
        break;
        case Canvas.KEY_NUM8 :
          super.handleKeyEvent(keyCode, Canvas.DOWN);
        break;
        default :
          int gameAction = MainCanvas.instance.getGameAction(keyCode);
          switch (gameAction) {
            case Canvas.UP :
            case Canvas.DOWN :
              if (editorMode) {
                handleGameKey(keyCode, gameAction);
                return;
              }
              super.handleKeyEvent(keyCode, gameAction);
            break;
            case Canvas.LEFT :
              if (text.length() == 0) {
                handleCommand(AppCommand.exit);
              } else {
                moveCursor(-1);
              }
            break;
            case Canvas.RIGHT :
              moveCursor(1);
            break;
            case Canvas.FIRE :
              if (editorMode) {
                if (MXit.uicKeys && MainCanvas.selectCommand != null) {
                  handleCommand(MainCanvas.selectCommand);
                }
              } else {
                handleCommand(AppCommand.refresh);
                lines.removeAllElements();
                relayout();
              }
            break;
          }
      }
    }

    if (errorCode != 0) {
      MainCanvas.showAlert(MXit.getString(errorCode), parent);
    }
  }

  public final boolean handleKeyEvent(int keyCode, int gameAction) {
    if (MXit.active) {
      int uicKey = 0;
      int errorCode = 0;

      uicKey = MainCanvas.mapKey(keyCode);

      if (needsRefresh || !MXit.windowApi || MXit.fullKeyboard) {
        lastEventTime = System.currentTimeMillis();

        if (MXit.uicKeys && uicKey == 1000) {
          handleCommand(MainCanvas.leftCommand);
          return true;
        } else if (MXit.uicKeys && uicKey == 1001) {
          if (MainCanvas.rightCommand != AppCommand.signOut) {
            if (kind == 8 && MainCanvas.rightCommand == AppCommand.exit) {
              MainCanvas.instance.show(parent);
              return true;
            } else {
              handleCommand(MainCanvas.rightCommand);
              return true;
            }
          } else // backspace
          {
            backspace();
          }
        } else if (MXit.fullKeyboard) {
          handleCharKey(keyCode);
        } else {

          switch (Math.abs(keyCode)) {
            case 8 :
              backspace();
            break;
            case 9 :
            case '*' :
              if (useHashKey) {
                cycleInputMode();
              } else if (useStarKey) {
                if (text.length() < maxLength) {
                  insertSpaceAt(' ', cursorPos);
                } else {
                  errorCode = 1145;
                }
              } else {
                showSymbolPicker();
              }
              keyPressTime = lastEventTime;
              lastKey = 0;
            break;
            case 10 :
            case 11 :
            case 12 :
              // do nothing
            break;
            case '#' :
              if (useHashKey) {
                if (text.length() < maxLength) {
                  insertSpaceAt(' ', cursorPos);
                } else {
                  errorCode = 1145;
                }
              } else {
                cycleInputMode();
              }
              keyPressTime = lastEventTime;
              lastKey = 0;
            break;
            case '0' :
            case '1' :
            case '2' :
            case '3' :
            case '4' :
            case '5' :
            case '6' :
            case '7' :
            case '8' :
            case '9' :
              if (keyCode == lastKey && lastEventTime < keyPressTime + 700L // 700ms
                  && inputMode != modeNumeric) {
                // choose next character
                multiTapIndex = ++multiTapIndex % 5;

                // remove previous char, so it can be replaced (a password field typed no space)
                if (!passwordMode || multiTapChars[(keyCode - '0') * 5 + (multiTapIndex + 4) % 5] != ' ')
                  removeCharBeforeCursor();

                // then replace with next for multi-tap sequence
                insertKey(keyCode, '\0');
              } else {
                multiTapIndex = 0;

                if (text.length() < maxLength) {
                  insertKey(keyCode, '\0');
                } else {
                  errorCode = 1145;
                }
              }
              lastKey = keyCode;
            break;
            default :
              switch (gameAction) {
                case Canvas.UP :
                case Canvas.DOWN :
                  if (editorMode) {
                    handleGameKey(keyCode, gameAction);
                    return true;
                  }
                  super.handleKeyEvent(keyCode, gameAction);
                break;
                case Canvas.LEFT :
                  if (text.length() == 0) {
                    handleCommand(AppCommand.exit);
                    return true;
                  }
                  moveCursor(-1);
                break;
                case Canvas.RIGHT :
                  if (lastEventTime < keyPressTime + 700L) {
                    multiTapIndex = 0;
                    lastKey = keyCode;
                  } else {
                    moveCursor(1);
                  }
                break;
                case Canvas.FIRE :
                  if (editorMode) {
                    if (MXit.uicKeys && MainCanvas.selectCommand != null) {
                      handleCommand(MainCanvas.selectCommand);
                    }
                  } else {
                    handleCommand(AppCommand.refresh);
                    lines.removeAllElements();
                    relayout();
                    return true;
                  }
                break;
                default :
                  return true;
              }
              lastKey = gameAction;
          }
        }

        repaintNeeded = true;

        if (errorCode != 0) {
          MainCanvas.showAlert(MXit.getString(errorCode), parent);
        }

        MainCanvas.resetNavigation();
        return true;
      }
    }
    return false;
  }

  private void moveCursor(int direction) {
    if (MXit.active) {
      if ((direction == 1 && cursorPos == text.length()) || (text.length() == 0)) {
        cursorPos = cursorLine = cursorOffset = firstVisibleLine = scrollLine = 0;
        return;
      }

      /** determine target position */
      int target = (direction == -1 && cursorPos == 0) ? text.length() : cursorPos + direction;

      /** pos = cursor position in string, offset = cursor offset within the line */
      int pos = 0, offset = 0, found = 0, doneDown = 0;
      int lineIndex;

      /** find the correct line to place the cursor on */
      for (lineIndex = 0; lineIndex < lineCount(); lineIndex++) {
        char[][] line = (char[][]) lines.elementAt(lineIndex);

        offset = 0; // track pos offset of line relative to indent position

        for (int i = 0; i < line.length && found == 0; i++) {
          char[] segment = line[i];

          /** first char of a segment is its type */
          char flag = segment[0];

          if (flag == '\u0002') {
            /** plain text, content starts at index 2 */
            for (int j = 2; j < segment.length; j++) {
              if (pos == target) {
                if (cursorOffset == 1 && direction == -1) {
                  offset = 0;
                  lineIndex = cursorLine;
                }

                if (cursorOffset == 0 && direction == -1 && cursorPos > 0) {
                  target++;
                  pos = target;
                  offset = target;
                }

                found = 1;
                break;
              }

              pos++;
              offset++;

              if (pos == target) {
                if (cursorOffset == 1 && direction == -1) {
                  offset = 0;
                  lineIndex = cursorLine;
                }

                if (cursorOffset == 0 && direction == -1 && cursorPos > 0) {
                  target++;
                  pos = target;
                  offset = Math.min(target, offset);
                }
                found = 1;
                break;
              }
            }
          } else {
            if (flag == '\u000f') {
              if (target < 2 && direction == -1) {
                target = text.length();
              } else {
                pos += 2;
                offset += 2;
              }

              if (direction != 0 && pos > target) {
                target += direction * 2;
              }

              if (pos == target) {
                target += direction * 2;
                if (direction > 0 && i + 1 == line.length) {
                  doneDown = 1;
                }
              }
            } else if (flag == '\t') {
              if (pos + 1 == text.length() && direction == 1) {
                direction = -1;
                target = 0;
              } else if (pos + 1 == text.length() && direction == 0) {
                direction = -1;
                target = pos;
                pos--;
              } else {
                pos++;
                offset++;
              }

              if (pos == target) {
                target += direction * 1;
                if (direction == -1) {
                  pos = Math.max(0, pos + direction * 1);
                  offset = Math.max(0, offset + direction * 1);
                }
                if (direction > 0 && i + 1 == line.length) {
                  doneDown = 1;
                }
              }
            } else if (flag != '\u0003' && flag != '\u0001') {
              if (flag == '\n') {
                String ctrlSeq = MXit.tokenToText(segment);

                /** treat the control sequence as a single character */
                if (target < pos + ctrlSeq.length() && direction == -1) {
                  target = Math.max(0, target - ctrlSeq.length());
                } else {
                  pos += ctrlSeq.length();
                  offset += ctrlSeq.length();
                }
                if (direction != 0 && pos > target) {
                  target += ctrlSeq.length() * direction - direction;
                }
              }
            } else {
              /** seven-character code */
              if (pos + 7 == text.length() && direction == 1) {
                direction = -1;
                target = 0;
              } else if (pos + 7 == text.length() && direction == 0) {
                direction = -1;
                target = pos;
                pos--;
              } else {
                pos += 7;
                offset += 7;
              }

              if (pos > target && direction == 1) {
                target += 7;
              }

              if (pos > target && direction == -1) {
                target = pos = Math.max(0, pos - 7 * 2);
                lineIndex--;
                break;
              }

              if (pos == target && direction != -1) {
                target += direction * 7;
              }
            }

            if (direction == -1) {
              if (target <= pos) // result of moving backward
              {
                found = 1;
                break;
              }
            } else if (direction == 1 && target == pos) // result of moving forward
            {
              found = 1;
              break;
            }
          }
        } // end of line, advance to target line

        if (pos + 1 == target && lineIndex == cursorLine && direction > 0) {
          lineIndex++;
          offset = 0;
          found = 1;
          if (doneDown == 1) {
            pos++;
            offset++;
          }
        }
        doneDown = 0;

        if (found == 1) {
          break;
        }
      }

      /** assign final values for this move */
      if (found == 1) {
        cursorPos = pos;
        cursorLine = lineIndex;
      } else {
        cursorPos = target;
        cursorLine = lineIndex - 1;
      }
      cursorOffset = offset;

      while (cursorLine - scrollLine >= visibleLines) {
        ++scrollLine;
      }

      while (cursorLine < scrollLine) {
        --scrollLine;
      }

      firstVisibleLine = scrollLine;
    }
  }

  private void backspace() {
    if (MXit.active) {
      removeCharBeforeCursor();

      if (!isSpecialType()) {
        /** removes a whole seven-character '#' code around the cursor */
        if (text.length() > 0 && text.charAt(Math.min(cursorPos, text.length() - 1)) == '#' && cursorPos + 1 < text.length() - 1
            && text.charAt(cursorPos + 1) == '?') {
          if (cursorPos > "#??????".length()) {
            if (text.charAt(cursorPos - "#??????".length()) == '#') {
              text.delete(cursorPos - "#??????".length(), cursorPos + "#??????".length());
              cursorPos -= "#??????".length();
              textChanged = true;
            }
          }
        }
      }

      relayout();
      resetMultiTap();
      repaintNeeded = true;
    }
  }

  private void relayout() {
    if (MXit.active) {
      wrappedLines.removeAllElements();
      textItem.text = text.toString();
      TextLayout.parseText(textItem.text, textItem, wrappedLines);
      lines = wrapLines(wrappedLines, layoutItem.contentWidth - indent, rowHeight);

      if (!isSpecialType() && lineCount() == 0 && text.length() > 1) {
        text.delete(0, text.length());
        textChanged = true;
      }

      moveCursor(0);

      if (!MXit.fixedCommands) {
        boolean updated = false;
        boolean added = commands.contains(AppCommand.signOut);

        if (text.length() == 0 && added) {
          removeCommand(AppCommand.signOut);
          updated = true;
        } else if (text.length() > 0 && !added) {
          addCommand(AppCommand.signOut);
          updated = true;
        }

        if (updated) {
          MainCanvas.instance.refreshScreen(this);
          MainCanvas.refreshScreen();
        }
      }

      int count;
      if ((count = lineCount()) > rowCount) {
        if (count >= visibleLines) {
          rowCount = visibleLines;
        } else {
          rowCount++;
        }

        if (!isSpecialType()) {
          layoutEditText(true);
        } else {
          if (isCaretOutOfView()) {
            layout(anchorX, anchorY, boxWidth, boxHeight);
          }
        }

        if (isOwnerFocused() || !isSpecialType()) {
          MainCanvas.refreshScreen();
        }
      } else if (count < rowCount) {
        rowCount = Math.max(1, lineCount());

        if (!isSpecialType()) {
          layoutEditText(true);
        } else {
          if (isCaretOutOfView()) {
            layout(anchorX, anchorY, boxWidth, boxHeight);
          }
        }

        if (isOwnerFocused() && !isSpecialType()) {
          MainCanvas.refreshScreen();
        }
      }

      scrollIndicator = (rowCount > 1) ? 0 : 1; // toggle scrolling indicator

      blinkTicks = 0;
    }
  }

  public final void showSymbolPicker() {
    if (!isSpecialType() || inputMode != modeNumeric) {
      MainCanvas.softKeyState = 0;
      needsRefresh = true;
      resetMultiTap();

      MenuScreen dialog;

      if (editorMode) {
        dialog = new MenuScreen(parent, 128, 7, 76);
      } else {
        dialog = new MenuScreen(MainCanvas.rootScreen, 128, 7, 76);
      }

      dialog.clearItems();

      for (int i = 0; i <= 40; i++) {
        dialog.addItem(i + 700, (short) 101).handler = this;
      }

      MainCanvas.instance.show(dialog);
    }
  }

  public final void openTextBoxEditor() {
    MainCanvas.softKeyState = 0;
    needsRefresh = true;
    resetMultiTap();

    BaseScreen textBoxScreen = new BaseScreen(new TextBox(label, getPlainText(), maxLength, constraints), this,
        MainCanvas.instance, 108, 5);

    textBoxScreen.addCommand(AppCommand.exit);
    textBoxScreen.addCommand(AppCommand.accept);
    MainCanvas.instance.show(textBoxScreen);
  }

  private void cycleInputMode() {
    if (MXit.active) {
      MainCanvas.softKeyState = 0;

      if ((TextField.NUMERIC & constraints) == TextField.NUMERIC || (TextField.PHONENUMBER & constraints) == TextField.PHONENUMBER || (TextField.DECIMAL & constraints) == TextField.DECIMAL) {
        return;
      }

      inputMode = (++inputMode) % modeLabels.length;

      if (MXit.fullKeyboard && MXit.touchInput && inputMode == modeNumeric) {
        inputMode = modeNone;
      }

      resetMultiTap();
      MainCanvas.dismissScreen();
    }
  }

  private void removeCharBeforeCursor() {
    if (MXit.active) {
      if (text.length() > 0 && cursorPos > 0) {
        text = text.deleteCharAt(--cursorPos);
        textChanged = true;
      }

      if (passwordMode && plainText.length() > text.length()) {
        plainText.deleteCharAt(cursorPos);
        textChanged = true;
      }
    }
  }

  private void resetMultiTap() {
    multiTapIndex = -1;
    keyPressTime = -1L;
  }

  private void insertKey(int keyCode, char key) {
    if (MXit.active) {
      boolean numeric;
      if (numeric = (key == '\0')) {
        keyCode -= Canvas.KEY_NUM0;
      }

      blinkCounter = 0;
      keyPressTime = lastEventTime;

      String prevPunctuation = null;

      if (cursorPos > 1) {
        prevPunctuation = text.toString().substring(cursorPos - 2, cursorPos);
      }

      if (inputMode == modeCapitalize || (inputMode == modeNone && ((cursorPos > 1 && (prevPunctuation.equals(". ") || prevPunctuation.equals("? ") || prevPunctuation.equals("! "))) || (cursorPos > 0 && text.toString().substring(0, cursorPos).trim().equals("")) || text.length() == 0))) {
        char ch;
        if (numeric) {
          ch = multiTapChars[keyCode * 5 + multiTapIndex];
        } else {
          ch = key;
        }
        insertCharAt(cursorPos, Character.toUpperCase(ch));
      } else if (inputMode == modeLowercase || inputMode == modeNone) {
        if (numeric) {
          key = multiTapChars[keyCode * 5 + multiTapIndex];
        }
        insertCharAt(cursorPos, key);
      } else {
        if (numeric) {
          insertDigit(cursorPos++, keyCode);
        } else {
          insertCharAt(cursorPos++, key);

        }
      }
      relayout();
    }
  }

  public final String getContent() {
    return text.toString();
  }

  public final String getPlainText() {
    if (passwordMode) {
      return plainText.toString();
    }

    return text.toString();
  }

  public final void setText(String value) {
    if (MXit.active) {
      if (value == null) {
        value = "";
      }

      if (passwordMode) {
        this.plainText = new StringBuffer("");
        this.plainText.append(value);

        this.text = new StringBuffer("");
        for (int i = 0; i < value.length(); i++) {
          text.append('*');
        }
      } else {
        this.text = new StringBuffer(value);
      }

      cursorPos = text.length();

      if (isOwnerFocused()) {
        relayout();
      }

      textChanged = true;
    }
  }

  public final int getCursorPos() {
    return cursorPos;
  }

  public final int getCursorOffset() {
    return cursorOffset;
  }

  public final int getCursorLine() {
    return cursorLine;
  }

  public final int getTextLength() {
    return text.length();
  }

  private void insertCharAt(int pos, char key) {
    if (passwordMode) {
      if (key != ' ') {
        plainText.insert(pos, key);
        if (text.length() > 0 && pos > 0) {
          text.deleteCharAt(pos - 1);
          text.insert(pos - 1, '*');
          text.insert(pos, key);
        } else {
          text.insert(pos, key);
        }
        cursorPos = pos + 1;
        textChanged = true;
      }
    } else {
      if (inputMode <= modeLowercase || key != ' ') {
        text.insert(pos, key);
        cursorPos = pos + 1;
        textChanged = true;
      }
    }
  }

  private void insertDigit(int pos, int digit) {
    if (passwordMode) {
      if (digit != ' ') {
        plainText.insert(pos, digit);
        if (text.length() > 0 && pos > 0) {
          text.deleteCharAt(pos - 1);
          text.insert(pos - 1, '*');
          text.insert(pos, digit);
        } else {
          text.insert(pos, digit);
        }
        textChanged = true;
      }
    } else {
      text.insert(pos, digit);
      textChanged = true;
    }
  }

  private void insertSpaceAt(char key, int pos) {
    if (MXit.active) {
      insertCharAt(pos, ' ');
      resetMultiTap();
      relayout();
    }
  }

  public final void insertText(String value, int pos) {
    if (MXit.active) {
      if (!passwordMode) {
        this.text.insert(pos, value);
        this.cursorPos = pos + value.length();
        textChanged = true;
      }

      resetMultiTap();
      relayout();
    }
  }

  public final int getRowCount() {
    return rowCount;
  }

  public final void setMaxLength(int maxLength) {
    if (MXit.active) {
      this.maxLength = maxLength;
    }
  }

  public final void handleCommand(AppCommand command) {
    if (isSpecialType()) {
      if (command.code == 0) {
        MainCanvas.instance.show(parent.parent);
        return;
      } else {
        command.handler = parent; // route the command through the parent
        command.slot = parent.type;
      }
    }

    super.handleCommand(command);
  }

  public final void onPopupClosed(BaseScreen popup) {
    super.onPopupClosed(popup);

    if (editorMode) {
      Vector popupCommands = popup.commands;

      removeCommand(AppCommand.exit);
      for (int i = 0; i < popupCommands.size(); i++) {
        addCommand((AppCommand) popupCommands.elementAt(i)); // copy over the popup's commands
      }
      addCommand(AppCommand.notify);

      removeCommand(AppCommand.open);
    }
  }

  public final void handleEvent(AppCommand command) {
    if (MXit.active) {
      if (command.code == 213) {
        openTextBoxEditor();
      } else if (command.code == 102) {
        backspace();
        MainCanvas.resetNavigation();
      } else {
        parent.handleCommand(command);
      }
    }
  }

  public final LayoutBox getLayoutItem() {
    LayoutBox box = ThemeData.getItemFor(kind, 5);

    if (isSpecialType()) {
      box = layoutItem;
    }

    return box;
  }

  public final void layout(int screenX, int screenY, int screenWidth, int screenHeight) {
    Font oldFont = (layoutItem = ThemeData.getItemFor(kind, 5)).font;

    layoutItem.applyFont(kind);

    if (oldFont != layoutItem.font || rowHeight == 0) {
      updateMetrics();
    }

    layoutItem.setOriginX(screenX + (layoutItem.offsetX + layoutItem.extraWidth));
    layoutItem.setOriginY(screenY + screenHeight);

    layoutItem.width = (layoutItem.contentWidth = screenWidth - (layoutItem.offsetX + layoutItem.extraWidth));

    lineHeight = (screenHeight - (layoutItem.offsetY - layoutItem.extraHeight));
    layoutItem.height = lineHeight * rowCount + (layoutItem.offsetY - layoutItem.extraHeight);

    layoutItem.reset();
    layoutItem.build(kind, true);

    if (modeLabelItem == null) {
      layoutModeLabel(true);
    }
  }

  public final void updateLayout(boolean reset) {
    if (!isSpecialType()) {
      layoutEditText(reset);
      layoutModeLabel(reset);
    }
  }

  private void layoutEditText(boolean reset) {
    layoutItem = ThemeData.getItemFor(kind, 5);
    LayoutBox screenItem = super.getLayoutItem();

    layoutItem.setOriginX(screenItem.originX);
    layoutItem.applyFont(kind);

    layoutItem.width = (screenItem.contentWidth - (layoutItem.offsetX + layoutItem.extraWidth));
    layoutItem.contentWidth = screenItem.width - (layoutItem.offsetX + layoutItem.extraWidth);

    lineHeight = rowHeight + (rowCount > 1 ? 1 /* row gap */: 0);

    layoutItem.height = (layoutItem.scrollHeight = lineHeight * rowCount + layoutItem.offsetY - layoutItem.extraHeight);
    layoutItem.setOriginY(screenItem.height + screenItem.originY - layoutItem.height);

    layoutItem.reset();
    layoutItem.build(kind, reset);

    boxWidth = layoutItem.width;
    boxHeight = layoutItem.height;
  }

  private void layoutModeLabel(boolean reset) {
    modeLabelItem = ThemeData.getItemFor(kind, 6);

    for (int i = 0; i < modeLabelBounds.length; i++) {
      modeLabelBounds[i][0] = (short) stringWidth(modeLabelItem.font, modeLabels[i]);
      modeLabelBounds[i][1] = (short) stringOffset(modeLabelItem.font, modeLabels[i]);

      if (modeLabelBounds[i][0] > modeLabelItem.width) {
        modeLabelItem.width = modeLabelBounds[i][0] + modeLabelItem.offsetX - modeLabelItem.extraWidth;
      }
    }
    modeLabelItem.height = (fontHeight(modeLabelItem.font) + (modeLabelItem.offsetY - modeLabelItem.extraHeight));

    modeLabelItem.build(kind, reset);
  }

  public final void updateModeLabel() {
    layoutModeLabel(false); // this editor's own label box: the static one may still be the chat input's
    LayoutBox listItem = ((MenuScreen) parent).getFocusedBox();
    if (parent != null && listItem != null) {
      modeLabelItem.setOriginY(listItem.originY + ((listItem.height - modeLabelItem.height) >> 1));
      modeLabelItem.setOriginX(MainCanvas.width - modeLabelItem.width - (MXit.narrowMargin ? 1 : 15));
      modeLabelItem.build(kind, false);
    }

    resetMultiTap();
    repaintNeeded = true;
    invalidated = true;
    MainCanvas.softKeyState = 0;

    relayout();
  }

  private void maskLastChar() {
    if (text.length() > 0 && text.charAt(text.length() - 1) != '*') {
      text.deleteCharAt(text.length() - 1);
      text.append('*');
      relayout();
      textChanged = true;
    }
  }

  public final void tickBlink() {
    long time;
    if ((time = System.currentTimeMillis()) > lastBlinkTime + 300L) {
      lastBlinkTime = time + 300L;
      cursorVisible = !cursorVisible;
      MainCanvas.resetNavigation();
      blinkTicks++;
      blinkCounter++;

      /** password input mask */
      if (blinkCounter % blinkDivider == 0) {
        blinkCounter = 0;
        if (passwordMode) {
          maskLastChar();
        }
      }
    }
  }

  public final void requestRefresh() {
    needsRefresh = true;
  }

  public final void setConstraints(int constraintFlags) {
    constraints = constraintFlags;
    int oldInputMode = inputMode;

    if ((TextField.NUMERIC & constraints) == TextField.NUMERIC || (TextField.PHONENUMBER & constraints) == TextField.PHONENUMBER) {
      inputMode = modeNumeric;
    } else if ((TextField.DECIMAL & constraints) == TextField.DECIMAL) {
      inputMode = modeNumeric;
    } else {
      inputMode = modeNone;
    }

    if ((TextField.PASSWORD & constraints) == TextField.PASSWORD) {
      passwordMode = true;
    }

    if (oldInputMode != inputMode) {
      build(inputMode, kind, true);
    }
  }

  private void build(int labelIndex, int displayType, boolean reset) {
    if (modeLabelItem == null) {
      modeLabelItem = ThemeData.getItemFor(displayType, 6);

      for (int i = 0; i < modeLabelBounds.length; i++) {
        modeLabelBounds[i][0] = (short) stringWidth(modeLabelItem.font, modeLabels[i]);
        modeLabelBounds[i][1] = (short) stringOffset(modeLabelItem.font, modeLabels[i]);
      }

      modeLabelItem.height = (fontHeight(modeLabelItem.font) + (modeLabelItem.offsetY - modeLabelItem.extraHeight));
    }

    modeLabelItem.width = modeLabelBounds[labelIndex][0] + modeLabelItem.offsetX - modeLabelItem.extraWidth;
    modeLabelItem.build(displayType, reset);
  }

  public final int getConstraints() {
    return constraints;
  }

  public final void setTag(int tag) {
    this.tag = tag;
  }

  public final int getTag() {
    return tag;
  }

  private boolean isOwnerFocused() {
    if (MainCanvas.currentScreen() == this) {
      return true;
    }
    return false;
  }

  public static boolean isLayoutMissing() {
    if (layoutItem == null) {
      return true;
    }
    return false;
  }

  public final void setLabel(String label) {
    this.label = label;
  }

  public final void maskIfPassword() {
    if (passwordMode) {
      maskLastChar();
    }
  }

  public final void onEditRequested() {
    openTextBoxEditor();
  }

  private void handleGameKey(int keyCode, int gameAction) {
    if (passwordMode) {
      maskLastChar();
    }

    MenuScreen menu = (MenuScreen) parent;
    FormItem oldItem = menu.getSelectedItem();
    menu.handleKeyEvent(keyCode, gameAction);
    FormItem newItem = menu.getSelectedItem();

    if (oldItem != newItem) // selection changed
    {
      maskIfPassword();

      if (newItem != null && newItem.data instanceof MultiTapEditor) // on next editor
      {
        MainCanvas.refreshScreen();
      } else {
        MainCanvas.instance.show(parent);
      }
    }
  }
}
