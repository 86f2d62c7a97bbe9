import java.util.Vector;

import javax.microedition.lcdui.Command;

/** Command carrying an application code. Commands passed to post() are queued and handed to their listener on a background thread. */
public final class AppCommand extends Command implements Runnable {

  /** Screen associated with this command, if any. */
  public BaseScreen handler;
  /** Receives this command when it is dispatched from the queue. */
  public EventHandler listener;
  /** Item that owns this command, if any. */
  public FormItem owner;
  /** Optional index of this command within a menu. */
  public int slot = -1;
  /** Application code of this command. */
  public short code;
  /** Key codes bound to this command. */
  public int[] keys;
  /** Object data associated with this command. */
  public Object data;

  public static AppCommand back, select, exit, options, help, accept, cancel, home, open, close, delete, rename, refresh, next, previous, edit, copy, paste;
  public static AppCommand search, settings, about, send, receive, connect, disconnect, retry, menuKeys, pause, resume, confirm, decline, signIn, signOut;
  public static AppCommand recordStarted, defaultAction;
  public static AppCommand upload, download, share, dismiss, finish, play, stop, mute, volume, reload, filter, sort, zoom, pin, unpin, star, mark, archive;
  public static AppCommand restore, export, importData, yes, no, info, prev, forward, rotate, capture, blank, status, bookmark, notify;

  /**
   * Shared FIFO between post()/enqueue() callers and the dispatch thread. Every access holds this
   * Vector's own monitor.
   */
  private static Vector pendingQueue = new Vector();

  /** Creates the shared commands and starts the dispatch thread. */
  static void initCommands() {

    settings   = new AppCommand(  55, 3, 1, (short) 116);
    status     = new AppCommand(  13, 4, 4, (short) 115);
    // Has an empty label and code 999, unlike the other shared commands.
    blank      = new AppCommand(  "", 4, 1, (short) 999);
    capture    = new AppCommand( 145, 4, 1, (short) 186);
    yes        = new AppCommand( 134, (short) 165);
    no         = new AppCommand( 135, (short) 166);
    zoom       = new AppCommand(  15, 4, 2, (short) 164);
    paste      = new AppCommand(  16, 4, 2, (short)  22);
    new AppCommand(  26, 4, 3, (short) 167);
    new AppCommand( 213, 4, 3, (short) 168);
    forward    = new AppCommand(  37, 8, 4, (short)  86);
    prev       = new AppCommand(  36, 8, 5, (short)  85);
    home       = new AppCommand((short) 7);
    archive    = new AppCommand( 212, (short) 137);
    menuKeys   = new AppCommand( 206, (short)  66, new int[] {216, 163, 275, 162, 221, 156, 630, 145, 223, 19, 29});
    copy       = new AppCommand(  26, 4, 3, (short)  52);
    finish     = new AppCommand(  15, 4, 4, (short)  26);
    back       = new AppCommand(  10, 7, 1, (short)   1);
    new AppCommand( 438, 7, 1, (short) 1);
    select     = new AppCommand(   1, 2, 1, (short)   0);
    exit       = new AppCommand(   3, 4, 3, (short)   2);
    help       = new AppCommand(  23, 3, 2, (short)   3);
    accept     = new AppCommand(   4, 4, 2, (short)   4);
    // Shares code 4 with accept, so a listener that checks only code treats the two alike.
    options    = new AppCommand(  63, 4, 2, (short)   4);
    cancel     = new AppCommand(   2, 3, 2, (short)   5);
    close      = new AppCommand(  11, 4, 3, (short)   8);
    edit       = new AppCommand(  12, 4, 4, (short)   9);
    refresh    = new AppCommand(  13, 4, 2, (short)  11);
    bookmark   = new AppCommand( 446, 4, 9, (short) 112);
    next       = new AppCommand((short) 12);
    previous   = new AppCommand(   8, 4, 2, (short)  13);
    search     = new AppCommand(  18, 4, 3, (short)  23);
    open       = new AppCommand(   9, 4, 3, (short)  14);
    defaultAction = open;
    new AppCommand((short) 25);
    send       = new AppCommand(  28, 4, 3, (short)  28);
    new AppCommand((short) 40);
    new AppCommand((short) 88);
    new AppCommand(  11, 4, 3, (short) 125);
    new AppCommand(  11, 4, 3, (short) 126);
    new AppCommand(  11, 4, 3, (short) 128);
    new AppCommand((short) 101);
    restore    = new AppCommand(   4, 4, 4, (short) 161);
    export     = new AppCommand( 317, 4, 5, (short)  53);
    importData = new AppCommand(   4, 4, 2, (short) 159);

    // When this flag is off, rename stays null, and callers must check before use. The same holds
    // for the other flag-guarded fields below.
    if (MXit.renameSupported) {
      rename = new AppCommand(21, 4, 5, (short) 10);
      new AppCommand(21, 4, 5, (short) 20);
    }

    if (MXit.gatewaySupported) {
      connect    = new AppCommand(  35, 4, 6, (short) 29);
      new AppCommand( 408, (short) 76);
      disconnect = new AppCommand( 410, 1, 3, (short) 78);
      retry      = new AppCommand( 409, (short) 79);
      new AppCommand( 409, (short) 77);
      pause      = new AppCommand( 412, (short) 80);
      resume     = new AppCommand(  24, (short) 97);
      dismiss    = new AppCommand((short) 114);
    }

    sort     = new AppCommand(  31, 4, 8, (short)  46);
    reload   = new AppCommand(  24, 4, 4, (short)  50);
    new AppCommand((short) 44);
    unpin    = new AppCommand(  67, (short) 180);
    star     = new AppCommand(  67, (short) 191);
    receive  = new AppCommand(  67, 4, 7, (short)  63);
    about    = new AppCommand(  11, 4, 3, (short)  48);
    new AppCommand((short) 45);
    filter   = new AppCommand(  19, 4, 4, (short)  90);
    info     = new AppCommand(  13, 4, 4, (short) 127);
    share    = new AppCommand(  13, 4, 7, (short)  51);
    pin      = new AppCommand( 228, 2, 5, (short) 134);
    mark     = new AppCommand(  81, 4, 4, (short) 179);
    upload   = new AppCommand( 225, 4, 3, (short) 189);
    download = new AppCommand( 226, 4, 3, (short) 190);
    recordStarted = new AppCommand((short) 172);
    decline  = new AppCommand(  11, 4, 3, (short)  65);
    confirm  = new AppCommand(   4, 4, 4, (short)  95);
    delete   = new AppCommand(  45, 4, 4, (short)  99);

    if (MXit.signInSupported) {
      signIn = new AppCommand(46, 4, 5, (short) 100);
    }

    play     = new AppCommand(  32, 4,  6, (short)  74);
    stop     = new AppCommand( 428, 4,  7, (short)  82);
    mute     = new AppCommand(  29, 4,  8, (short)  54);
    new AppCommand(  29, 4, 8, (short) 129);
    volume   = new AppCommand(  47, 4, 10, (short) 105);
    signOut  = new AppCommand( 228, 2,  0, (short) 102);
    rotate   = new AppCommand(  87, 2,  4, (short) 181);
    new AppCommand(  62, 4, 3, (short) 124);

    if (MXit.notifySupported) {
      notify = new AppCommand( 639, 4, 10, (short) 213);
    }

    // Must follow the assignment of back. run() never uses its own instance, so this starts the
    // single thread that drains the queue.
    new Thread(back).start();
  }


  /** Creates a copy of the given command with another priority. */
  public AppCommand(AppCommand source, int priority) {
    // Only label, type and code are copied. The new command starts with no listener, keys, data,
    // owner or handler, and slot is -1.
    super(source.getLabel(), source.getCommandType(), priority);
    code = source.code;
  }

  /** Creates a copy of the given command. */
  public AppCommand(AppCommand source) {
    this(source, source.getPriority());
  }

  /** Creates an unlabelled command with the given code. */
  public AppCommand(short code) {
    super("", Command.SCREEN, 4);
    this.code = code;
  }

  /** Creates a command given the label, type, priority and code. */
  public AppCommand(String label, int type, int priority, short code) {
    super(label, type, priority);
    this.code = code;
  }

  private AppCommand(String label, short code) {
    super(label, Command.SCREEN, 4);
    this.code = code;
  }

  /** Creates a command whose label is looked up by the given text id. */
  public AppCommand(int labelId, int type, int priority, short code) {
    this(MXit.getString(labelId), type, priority, code);
  }

  /** Creates a key binding command; its code is always 66. */
  public AppCommand(int labelId, short code, int[] keys) {
    // The code argument is never read. Even menuKeys, which passes 66, gets its 66 from here.
    this(MXit.getString(labelId), (short) 66);

    this.keys = keys;
  }

  public AppCommand(int labelId, short code) {
    this(MXit.getString(labelId), code);
  }

  /** Returns a copy of this command carrying the same data. */
  public final AppCommand copy() {
    AppCommand duplicate;
    (duplicate = new AppCommand(getLabel(), getCommandType(), getPriority(), code)).data = data;
    return duplicate;
  }

  /** Queues the command for dispatch to the given listener. */
  public static void post(AppCommand command, EventHandler listener) {
    // The listener is stored on the command object itself. If a shared command is posted twice
    // with listeners A and then B before dispatch, both queued entries go to B.
    command.listener = listener;
    enqueue(command);
  }

  /** Adds the command to the dispatch queue and wakes the dispatch thread. */
  public static void enqueue(AppCommand command) {
    synchronized (pendingQueue) {
      // Duplicates are not filtered, so enqueuing one command twice dispatches it twice.
      pendingQueue.addElement(command);
      pendingQueue.notifyAll();
    }
  }

  /** Dispatch loop; a command with code 214 stops it. */
  public final void run() {
    // Any Throwable from a handler or the wait is swallowed, so the loop keeps running and the
    // failing command is dropped.
    while (true) try {
      AppCommand command;
      synchronized (pendingQueue) {
        // Rechecked after every wake-up, because notifyAll may wake the thread while the queue is
        // still empty.
        while (pendingQueue.isEmpty()) {
          pendingQueue.wait();
        }
        command = (AppCommand) (pendingQueue.firstElement());
        pendingQueue.removeElementAt(0);
      }
      // Ends the thread, and any commands queued after this one are never dispatched.
      if (command.code == 214) {
        return;
      }
      // A command with no listener is removed and dropped without any effect.
      if (command.listener != null) {
        // Runs on the dispatch thread, so a slow handler delays every later command.
        command.listener.handleEvent(command);
      }
    } catch (Throwable e) { }
  }
}
