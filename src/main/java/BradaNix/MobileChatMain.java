/*
 * Runs a mobile instant-messaging client as a MIDlet. The constructor loads saved host, account,
 * option, effect and custom-status data from record stores, and startApp then builds the screens
 * and either signs in at once or shows the login form. Screen changes go through the switch
 * methods, which set lastForm and curView and call changeForm to drop the previous short-lived
 * dialog and build the next one. Sign-in runs on its own thread against a Session that is given
 * this instance as its listener, and the handler methods pass incoming messages, contact changes
 * and requests to the chat and buddy screens. A timer-driven idle check reports inactivity to the
 * server and restores the status on the next activity.
 */
package BradaNix;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.AbbreviationForm;
import unnamed.AboutForm;
import unnamed.AppException;
import unnamed.BuddyListForm;
import unnamed.CharacterGrid;
import unnamed.ChatScreen;
import unnamed.ConfirmDialog;
import unnamed.ContactDialog;
import unnamed.ContactRequest;
import unnamed.EmoticonPicker;
import unnamed.HelpScreen;
import unnamed.LoginForm;
import unnamed.MailItem;
import unnamed.MainScreen;
import unnamed.Message;
import unnamed.MidiPlayer;
import unnamed.ModeItem;
import unnamed.ObjectWrapper;
import unnamed.OptionsForm;
import unnamed.OptionsForm2;
import unnamed.SelectionList;
import unnamed.SendForm;
import unnamed.ServiceError;
import unnamed.SettingsScreen;
import unnamed.Session;
import unnamed.StatusForm;
import unnamed.ThemedCanvas;
import unnamed.TypedItem;

public
class MobileChatMain
  extends MIDlet
  implements CommandListener
{
  /**
   * Set once in the constructor; every switch method shows its screen through this shared Display.
   */
  public static Display display;

  /**
   * Null before sign-in and again after logout or connectionClosed, so methods that call it
   * without a null check expect a signed-in state.
   */
  public Session session = null;
 
  // Contans all forms in application
  public static final byte CLoginForm = 0;
  public static final byte CSettingsForm = 1;
  public static final byte CLoginFlash = 2;
  public static final byte CBuddiesListForm = 3;
  public static final byte CChattingForm = 4;
  public static final byte CAddContactForm = 5;
  public static final byte CRenameGroupForm = 6;
  public static final byte CChangeStatusForm = 7;
  public static final byte CDisplayStatusForm = 8;
  public static final byte COptionForm = 9;
  public static final byte CAboutForm = 10;
  /**
   * CStand4Form is the abbreviation editor held in macroForm and CProcessSendGroup the group send
   * form; changeForm also uses these values as formIndex.
   */
  public static final byte CStand4Form=11;
  public static final byte CProcessSendGroup=12;
  // Forms(Screens)
  private LoginForm loginForm = null;
  /**
   * loginForm, settingsForm, buddiesForm and chattingForm are built once in initForms, while the
   * others are created and released by changeForm and may be null when their form is not current.
   */
  private SettingsScreen settingsForm = null;
  private AboutForm aboutForm = null;
  private MainScreen loginFlashForm = null;
  public BuddyListForm buddiesForm = null;
  public ChatScreen chattingForm = null;
  private HelpScreen infoForm=null;
  public ContactDialog processContactForm = null;
  public SendForm processSendGroup = null;
  private StatusForm changeStatusForm = null;
  private OptionsForm2 displayStatusForm = null;
  private OptionsForm optionForm = null;

  /**
   * Built once in initForms and kept for the life of the MIDlet.
   */
  public ConfirmDialog confirmDialog = null;

  public EmoticonPicker smileyDialog = null;
  public CharacterGrid symbolDialog = null;

  /**
   * initForms gives it five placeholder items, so that CharSets can replace items 0 to 4 by index.
   */
  public SelectionList menuList = null;

  /**
   * switchCurrentForm returns to the chat screen when this is CChattingForm and to the buddy list
   * otherwise.
   */
  public byte curView = -1; //current form
  /**
   * Read by switchLastForm to reopen a screen; switchInforForm, switchLoginFlash and
   * switchDisplayStatusForm leave it unchanged.
   */
  public byte lastForm = -1;

  /**
   * Names the form whose short-lived instance changeForm built last; the next changeForm call
   * nulls that instance before building a new one.
   */
  private byte formIndex = -1;

  /**
   * Cleared by logout and connectionClosed; dropping the reference does not stop a thread that is
   * still running.
   */
  private Thread loginThread;
  private Runnable loginTask;
  /**
   * Marks the next sign-in as a reconnect: a successful login sets it from reconnect, logout
   * clears it, and connectionClosed signs in again only while it is set.
   */
  public boolean fAutoConnect = false;
  /**
   * Set only when login reaches session state 2; logout sends a logout request only while it is
   * set.
   */
  private boolean connected = false;
  
  /**
   * Both stay null until saveHostInfo or readHostInfo sets them, and login uses the built-in
   * server unless both are set.
   */
  private String host = null;
  private String port = null;
  /**
   * These four flags are decoded from the first account's saved status bits by getIdInfor.
   */
  private boolean autoSignIn = false;
  private boolean saveYahooId = false;
  private boolean reconnect = false;
  private boolean invisible = false;
  public boolean isEffect = true;
  private boolean abbrev = true;
  /**
   * Set when offline messages open the chat screen during a manual sign-in, so the login task does
   * not cover that screen with the buddy list.
   */
  private boolean offlineReceived = false;
  private boolean optionSound = true;
  private boolean optionVibrate = true;
  private boolean optionTimestamp = true;
  /**
   * Whole minutes as text, parsed each time the idle timer is armed; "0" turns idle reporting off.
   */
  private String  idleMinutes = "5";

  /**
   * idleStart is when the current idle period began and lastActivity is the time resetIdle last
   * stamped; UpdateIdle compares the two to decide whether the user has been away.
   */
  private Timer idleTimer;
  private long idleStart;
  private long lastActivity;
  private long idleInterval;
  /**
   * True after an idle status was sent, until resetIdle restores the previous status.
   */
  private boolean idleNotified = false;

  // 99 marks a custom status message
  private long statusCode;
  /**
   * Last text given to changeCustomStatus; it is sent again on reconnect and on return from idle
   * while statusCode is 99.
   */
  private String pendingCustomStatus = null;

  /**
   * Last custom message other than CDefaultStatus, first loaded from the CustomStatusMessageExt
   * record store.
   */
  public String curCustom = null;
  public static final String CDefaultStatus = "I\'m on mobile by M-Messenger";

  private boolean showNick = false;
  
  public String name = "";

  /**
   * Reads the record stores before startApp runs, so lang, nthemes and the sign-in flags are ready
   * when initForms builds and labels the screens.
   */
  public MobileChatMain()
  {
    display = Display.getDisplay(this);
    readHostInfo();
    readLoginInfo();
    readOptionInfo();
    readisEffect();
    readCustomStatusMessage();
  }

  /**
   * The order matters: label files must be read before CharSets, and every long-lived form must
   * exist before CharSets writes labels into it.
   */
  private void initForms()
  {
    queue = new Queue();
    // Twenty slots hold ten abbreviation/expansion pairs, with keys at even indexes; readSt4Word
    // may replace the array with the stored list.
    _standFor = new String[20];
    readSt4Word();
    ThemedCanvas.applyTheme(nthemes);
    confirmDialog = new ConfirmDialog();
    symbolDialog = new CharacterGrid();
    smileyDialog = new EmoticonPicker();
    menuList = new SelectionList();
    menuList.addItem("");
    menuList.addItem("");
    menuList.addItem("");
    menuList.addItem("");
    menuList.addItem("");
    menuList.setTitle("");
    menuList.setSubtitle("");
    // Both label files are loaded up front, and initAllLabel picks one by lang.
    Lbl_Eng = readUnicodeFile("English.txt");
    Lbl_Vie = readUnicodeFile("VietNam.txt");
    loginForm = new LoginForm(this);
    aboutForm = new AboutForm(this);
    infoForm=new HelpScreen(this);
    buddiesForm = new BuddyListForm(this);
    chattingForm = new ChatScreen(this);
    settingsForm = new SettingsScreen(this);
    audio = new MidiPlayer();
    CharSets();
    // Auto sign-in needs a saved password for the first account, since that account is the one
    // loadAccounts moves to the front; with an empty password the login form is shown instead.
    if (autoSignIn)
    {
      if(!_password[0].equals(""))
      {
        System.out.println("user:"+_username[0]);
        login(_username[0], _password[0]);
        return;
      }
      switchLoginForm();
      return;
    }
    else {
      switchLoginForm();
    }
  }

  public void startApp()
  {
    initForms();
  }

  public void pauseApp()
  {
  }

  /**
   * Logs out first so the server is told while the session is open, then clears chats and stops
   * the refresh and idle timers; exitApp and the login task when session.state is 0 both end here.
   */
  public void destroyApp(boolean unconditional)
  {
    logout();
    chattingForm.clearChats();
    chattingForm.stopRefreshTimer();
    StopIdle();
    System.out.println("destroyApp");
  }

  /**
   * Left empty, so commands from screens that name this class as their listener have no effect
   * here.
   */
  public void commandAction(Command c, Displayable d)
  {
  }
  
  /**
   * Add-contact and rename-group both reopen through the no-argument switchProcessContactForm,
   * which reuses the dialog already built; a lastForm value with no case, such as CLoginFlash,
   * does nothing.
   */
  public void switchLastForm()
  {
    switch (lastForm)
    {
      case CLoginForm:
        switchLoginForm();
      break;
      case CBuddiesListForm:
        switchBuddiesForm();
      break;
      case CChattingForm:
        switchChattingForm();
      break;
      case CChangeStatusForm:
        switchChangeStatusForm();
      break;
      case COptionForm:
        switchOptionForm();
      break;
      case CAddContactForm:
      case CRenameGroupForm:
        switchProcessContactForm();
      break;
      case CAboutForm:
        switchAboutForm();
      break;
      case CSettingsForm:
        switchSettingsForm();
      break;
      case CStand4Form:
        switchStand4Form();
      break;
      case CProcessSendGroup:
        switchSendGroup();
      break;
    }
  }

  public void switchLoginForm()
  {
    lastForm = CLoginForm;
    // Rebuilt from _username on every visit, skipping empty slots, so the list follows the saved
    // account order with the most recent or auto-sign-in account first.
    loginForm.accountList.clear();
    for (int i = 0; i < _username.length; ++i)
    {
      if (!_username[i].equals(""))
      {
        loginForm.accountList.addItem(_username[i]);
      }
    }
    // CLoginForm builds nothing in changeForm, but the call still releases whichever short-lived
    // form was current.
    changeForm(CLoginForm);
    audio.stop();
    loginForm.invalidateAll();
    display.setCurrent(loginForm);
  }

  /**
   * settingsForm is long-lived, so no changeForm call is needed; loadSettings refreshes its fields
   * before it is shown.
   */
  public void switchSettingsForm()
  {
    lastForm = CSettingsForm;
    settingsForm.loadSettings();
    settingsForm.invalidateAll();
    display.setCurrent(settingsForm);
  }
  
  /**
   * Leaves lastForm as it was, so switchLastForm later returns to the screen shown before help.
   */
  public void switchInforForm(int ezAbout)
  {
    
    infoForm.showHelp(ezAbout);
    infoForm.titleLabel.setText(arrMacro[7]);
    infoForm.backButton.setText(arrMacro[4]);
    infoForm.contentField.startTimer();
    infoForm.invalidateAll();
    display.setCurrent(infoForm);
  }

  public void switchAboutForm()
  {
    lastForm = CAboutForm;
    // changeForm builds a fresh AboutForm on every visit, so the labels must be set again each
    // time.
    changeForm(CAboutForm);
    aboutForm.backButton.setText(arrMacro[4]);
    aboutForm.infoLabel.startTimer();
    aboutForm.invalidateAll();
    display.setCurrent(aboutForm);
  }

  public void switchLoginFlash()
  {
    // Builds a new progress screen for each sign-in; login calls this before starting its thread
    // so that the task can take this instance.
    changeForm(CLoginFlash);
    loginFlashForm.cancelButton.setText(arrMacro[13]);
    loginFlashForm.setMessage(arrChat[18]);
    loginFlashForm.invalidateAll();
    display.setCurrent(loginFlashForm);
  }

  public void switchBuddiesForm()
  {
    lastForm = CBuddiesListForm;
    // Takes a snapshot of the open chat names into buddyList before anything else.
    getListBuddy();
    // While a contact request prompt is up, only lastForm and the snapshot change, so the prompt
    // stays on screen.
    if (requestPromptShown != true)
    {
      curView = CBuddiesListForm;
      changeForm(CBuddiesListForm);
      buddiesForm.hideNewMessage();
      buddiesForm.invalidateAll();
      display.setCurrent(buddiesForm);
    }
  }

  public void switchChattingForm()
  {
    lastForm = CChattingForm;
    curView = CChattingForm;
    changeForm(CChattingForm);
    chattingForm.invalidateAll();
    display.setCurrent(chattingForm);
  }

  /**
   * mode is CAddContactForm or CRenameGroupForm and both build a ContactDialog, yet lastForm is
   * always CAddContactForm, so a later switchLastForm goes through the no-argument form.
   */
  public void switchProcessContactForm(int currentGroup, byte mode)
  {
    lastForm = CAddContactForm;
    curView = CBuddiesListForm;
    changeForm(mode);
    audio.stop();
    processContactForm.loadGroups(mode, session.groups);
    processContactForm.onItemChanged(currentGroup);
    processContactForm.invalidateAll();
    display.setCurrent(processContactForm);
  }

  /**
   * Needs processContactForm from an earlier changeForm call, because this variant builds nothing.
   */
  public void switchProcessContactForm()
  {
    lastForm = CAddContactForm;
    processContactForm.invalidateAll();
    display.setCurrent(processContactForm);
  }

  public void switchChangeStatusForm()
  {
    lastForm = CChangeStatusForm;
    curView = CBuddiesListForm;
    changeForm(CChangeStatusForm);
    audio.stop();
    changeStatusForm.invalidateAll();
    display.setCurrent(changeStatusForm);
  }

  /**
   * Leaves lastForm alone, so this status view is not reopened by switchLastForm.
   */
  public void switchDisplayStatusForm(String contactName, String statusName)
  {
    curView = CBuddiesListForm;
    changeForm(CDisplayStatusForm);
    displayStatusForm.setValues(contactName, statusName);
    displayStatusForm.invalidateAll();
    display.setCurrent(displayStatusForm);
  }

  public void switchOptionForm()
  {
    lastForm = COptionForm;
    curView = CBuddiesListForm;
    changeForm(COptionForm);
    optionForm.loadOptions();
    optionForm.invalidateAll();
    display.setCurrent(optionForm);
  }

  public void switchCurrentForm()
  {
    if (curView == CChattingForm)
    {
      switchChattingForm();
    }
    else
    {
      switchBuddiesForm();
    }
  }
  public void switchStand4Form()
  {
    lastForm = CStand4Form;
    // changeForm must build macroForm before setLabel, which fills labels only when macroForm is
    // not null.
    changeForm(CStand4Form);
    setLabel ();
    macroForm.invalidateAll();
    display.setCurrent(macroForm);
  }

  public void switchSendGroup(){
    lastForm=CProcessSendGroup;
    curView=CBuddiesListForm;
    changeForm(CProcessSendGroup);
    // Group 0's names are loaded, and the first name is put in the message field as the starting
    // text.
    processSendGroup.buddyNames= buddiesForm.namesInGroup(0);
    processSendGroup.messageInput.setText(processSendGroup.buddyNames[0]);
    processSendGroup.setRecipients(session.groups);
    processSendGroup.invalidateAll();
    display.setCurrent(processSendGroup);
  }
  /**
   * Reads the whole resource as UTF-8 one char at a time; any exception, including a missing
   * resource, is caught here and nothing is appended.
   */
  public String readUnicodeFile(String resourcePath) {
        InputStreamReader reader = null;
        InputStream inputStream = null;
        StringBuffer strRet = null;
        try {
            Class class1 = this.getClass();
            inputStream = class1.getResourceAsStream (resourcePath);
            if (inputStream == null) {
throw new Exception ("File Does Not Exist");
            }
            reader = new InputStreamReader (inputStream, "UTF-8");
            // skip the first character (byte order mark)
            reader.skip (1);
            int ch;
            strRet = new StringBuffer();
            while ( (ch = reader.read()) > -1) {
strRet.append ((char) ch);
            }
            reader.close();
         }
         catch (Exception ex) {}
         return strRet.toString();
     }

  /**
   * Keeps at most one short-lived form alive: the instance named by the old formIndex is nulled, a
   * collection is requested, and then only the form for the new index is built.
   */
  private void changeForm(byte index)
  {
    switch (formIndex)
    {
      case CLoginFlash:
        loginFlashForm = null;
        break;
      case CAddContactForm:
        processContactForm = null;
        break;
      case CRenameGroupForm:
        processContactForm = null;
        break;
      case CChangeStatusForm:
        changeStatusForm = null;
        break;
      case CDisplayStatusForm:
        displayStatusForm = null;
        break;
      case COptionForm:
        optionForm = null;
        break;
      case CAboutForm:
        aboutForm = null;
        break;
      case CStand4Form:
        macroForm = null;
        break;
      case CProcessSendGroup:
        processSendGroup = null;
        break;
    }

    formIndex = index;
    // Runs between releasing the old form and building the new one, so memory from the old form
    // can be reused on small devices.
    System.gc();
    switch (formIndex)
    {
      case CLoginFlash:
        loginFlashForm = new MainScreen(this);
        break;
      case CAddContactForm:
        processContactForm = new ContactDialog(this);
        break;
      case CRenameGroupForm:
        processContactForm = new ContactDialog(this);
        break;
      case CChangeStatusForm:
        changeStatusForm = new StatusForm(this);
        break;
      case CDisplayStatusForm:
        displayStatusForm = new OptionsForm2(this);
        break;
      case COptionForm:
        optionForm = new OptionsForm(this);
        break;
      case CAboutForm:
        aboutForm = new AboutForm(this);
        break;
      case CStand4Form:
            macroForm = new AbbreviationForm (this) ;
        break;
      case CProcessSendGroup:
            processSendGroup=new SendForm(this);
        break;
    }
  }

  public void login(final String user, final String pass)
  {
    // Must come first, because the task below takes loginFlashForm when the Runnable is created.
    switchLoginFlash();

    // Both operands of the non-short-circuit & are evaluated; the saved server is used only when
    // both host and port were stored.
    if (host != null & port != null)
    {
      session = new Session(host, port);

    }
    else
    {
      session = new Session("scs.msg.yahoo.com", "5050");
    }
    // Registered before the login thread starts, so handler calls made during sign-in reach this
    // instance.
    session.setListener(this);

    loginTask = new Runnable()
    {
      public String username = user;
      public String password = pass;
      // Its own progress screen: one shown at sign-in (offline messages, a request) replaces the form's.
      public MainScreen loginFlashForm = MobileChatMain.this.loginFlashForm;

      public final void run()
      {
        try
        {
          // The starting status is set before login, so an invisible account signs in with code 12
          // and any other with 0.
          if (invisible)
          {
            session.setStatus(12L);
          }
          else
          {
            session.setStatus(0L);
          }
          session.login(username, password);
          // State 1 shows arrChat[14] and then, since it is not 2, also falls into the failure
          // branch below.
          if (session.state == 1)
          {
            loginFlashForm.submitText(arrChat[14]);
          }
          // signed in
          if (session.state == 2)
          {
            connected = true;
            if (!invisible)
            {
              // A manual sign-in announces CDefaultStatus, while a reconnect sends again the
              // custom text or the status code that was in use before the link dropped.
              if (!fAutoConnect)
              {
                changeCustomStatus(CDefaultStatus, false);
              }
              else
              {
                if (statusCode == 99L)
                {
                  changeCustomStatus(pendingCustomStatus, false);
                }
                else
                {
                  changeStatus(statusCode);
                }
              }
            }
            loginFlashForm.submitText(arrChat[15]);
            // The pauses keep each progress text on screen long enough to read before the next one
            // replaces it.
            Thread.sleep(400);
            loginFlashForm.submitText(arrChat[16]);
            Thread.sleep(600);
            loginFlashForm.stopProgress();
            // A reconnect returns to the chat or buddy screen the user was on; a manual sign-in
            // reloads the buddy list and starts the idle timer, the only call to StartIdle in this
            // class.
            if (fAutoConnect)
            {
              switchCurrentForm();
            }
            else
            {
              buddiesForm.reload(false);
              if (!offlineReceived)
              {
                switchBuddiesForm();
                if (!invisible)
                {
                   StartIdle();
                }
              }
            }
            // From here on, connectionClosed signs in again only if the user chose reconnect.
            fAutoConnect = reconnect;
            offlineReceived = false;
          }
          else
          {
            loginFlashForm.submitText(arrChat[17]);
            loginFlashForm.stopProgress();
            // Only state 0 ends the MIDlet; other failures leave the progress screen up with
            // arrChat[17].
            if (session.state == 0)
            {
              destroyApp(true);
              MobileChatMain.this.notifyDestroyed();
            }
          }
        }
        catch (Exception ex)
        {
          loginFlashForm.submitText(arrChat[17]);
          loginFlashForm.stopProgress();

        }
      }
    };
    //Create a thread to run
    loginThread = new Thread(loginTask);
    loginThread.start();

  }

  /**
   * Runs destroyApp itself before notifyDestroyed, because the platform does not call destroyApp
   * after notifyDestroyed.
   */
  public void exitApp()
  {
    destroyApp(true);
    MobileChatMain.this.notifyDestroyed();
  }

  public void logout()
  {
    if (connected)
    {
      chattingForm.clearChats();
      StopIdle();
    }
    // Cleared before the session is closed, so a later connectionClosed goes to the login form
    // instead of signing in again.
    fAutoConnect = false;
    // Any IOException from close is dropped; session, connected and the thread references are
    // reset regardless.
    try
    {
      loginThread = null;
      loginTask = null;
      if (session != null)
      {
        if (connected)
        {
          // A logout that fails on a broken link still closes the connection below.
          try
          {
            session.logout();
          }
          catch (java.io.IOException ex) {}
        }
        if (session != null)
        {
          session.close();
        }
        session = null;
      }
    }
    catch (java.io.IOException ex)
    {}
    connected = false;
    System.gc();
  }
  /**
   * Record 1 holds the host and record 2 the port; on first save they are added in that order, so
   * their record ids come out as 1 and 2.
   */
  public void saveHostInfo(String _host, String _port)
  {
    host = _host;
    port = _port;
    try
    {
      RecordStore _info = RecordStore.openRecordStore("hostinfoExt", true);
      if (_info.getNumRecords() == 0)
      {
        _info.addRecord(_host.getBytes(), 0, _host.getBytes().length);
        _info.addRecord(_port.getBytes(), 0, _port.getBytes().length);
      }
      else
      {
        _info.setRecord(1, _host.getBytes(), 0, _host.getBytes().length);
        _info.setRecord(2, _port.getBytes(), 0, _port.getBytes().length);
      }
      _info.closeRecordStore();
    }
    catch (RecordStoreException ex)
    {}
  }

  /**
   * Reads records 1 and 2 only when the store already has records; a new store leaves host and
   * port null.
   */
  public void readHostInfo()
  {
    try
    {
      RecordStore _info = RecordStore.openRecordStore("hostinfoExt", true);
      if (_info.getNumRecords() != 0)
      {
        if (_info.getRecord(1) != null)
        host = new String(_info.getRecord(1));
        if (_info.getRecord(2) != null)
        port = new String(_info.getRecord(2));

      }
      _info.closeRecordStore();
    }
    catch (RecordStoreException ex)
    {}
  }

  // Used for saving accounts list
  private int indexOfUser(String name)
  {
    // Returns the slot of an exact username match, or -1; _password and _username both have ten
    // slots.
    for (int i = 0; i < _password.length; ++i)
    {
      if (_username[i].equals(name))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Moves the password, username and status of two slots together, so the three arrays stay
   * aligned.
   */
  private void swapAccounts(int i, int i0)
  {
    if (i != i0)
    {
      String s = _password[i];
      _password[i] = _password[i0];
      _password[i0] = s;
      String p = _username[i];
      _username[i] = _username[i0];
      _username[i0] = p;
      int q = _status[i];
      _status[i] = _status[i0];
      _status[i0] = q;
    }
  }

  /**
   * Returns the serialized list for updateLoginInfo to store, after updating the ten account slots
   * in memory.
   */
  private String saveAccount(String username, String password, int autoSignIn)
  {
    // Bit 8 marks auto sign-in, and status values run 0 to 15, so ">7" means that bit is set. If
    // the new account has it, the bit is cleared from every other slot; for example 13 (8+4+1)
    // becomes 5.
    if (autoSignIn > 7)
    {
      for (int i = 0; i < _status.length; ++i)
      {
        if (_status[i] > 7)
        {
          _status[i] -= 8;
        }
      }
    }
    // A known account gets its new password and flags and is moved to slot 0 by adjacent swaps, so
    // the others keep their order.
    if (indexOfUser(username) != -1)
    {
      _password[indexOfUser(username)] = password;
      _status[indexOfUser(username)] = autoSignIn;
      for (int i = indexOfUser(username); i > 0; --i)
      {
        swapAccounts(i, i - 1);
      }
    }
    else
    {
      // A new account is put in slot 0 after every entry moves down one slot, which drops the
      // tenth slot.
      for (int i = _password.length - 1; i > 0; --i)
      {
        _username[i] = _username[i - 1];
        _password[i] = _password[i - 1];
        _status[i] = _status[i - 1];
      }
      _username[0] = username;
      _password[0] = password;
      _status[0] = autoSignIn;
    }

    // Writes username|password|status for each slot, with | between them; ten slots give 30
    // fields, and empty slots still write their empty fields.
    String _record = "";
    for (int j = 0; j < _username.length; ++j)
    {
      _record += _username[j] + "|" + _password[j] + "|" + _status[j];
      if (j < _username.length - 1)
      {
        _record += "|";
      }

    }
    return _record;
  }

  /**
   * Expects at least 30 fields in username, password, status order, with an integer in each status
   * field; Integer.parseInt throws on any other text.
   */
  private void loadAccounts(String _record)
  {
    String[] accounts = splitString(_record, "|");

    for (int i = 0; i < _username.length; ++i)
    {
      _username[i] = accounts[i * 3];
      _password[i] = accounts[i * 3 + 1];
      _status[i] = Integer.parseInt(accounts[i * 3 + 2]);

    }
    // The first account with the auto-sign-in bit is moved to slot 0 by adjacent swaps, so
    // readLoginInfo decodes its flags and initForms signs it in.
    for (int i = 0; i < _status.length; ++i)
    {
      if (_status[i] > 7)
      {
        for (int j = i; j > 0; --j)
        {
          swapAccounts(j, j - 1);
        }
        break;
      }
    }
  }

  /**
   * Sets the four flags in memory at once, then packs them with getNumofStatus and saves the
   * account list to loginrestoreExt as a single record.
   */
  public void updateLoginInfo(String username, String password,
                              boolean _autoSignIn, boolean _saveYahooId,
                              boolean _reconnect, boolean _invisible)
  {
    RecordStore _info;
    autoSignIn = _autoSignIn;
    saveYahooId = _saveYahooId;
    reconnect = _reconnect;
    invisible = _invisible;
    int _status = getNumofStatus(autoSignIn, saveYahooId, _reconnect, _invisible);
    try
    {
      String accounts;
      // Without saveYahooId an empty password is stored, which also stops auto sign-in at startup.
      if (_saveYahooId)
      {
        accounts =saveAccount(username, password, _status);
      }
      else
      {
        accounts =saveAccount(username, "", _status);
      }

      _info = RecordStore.openRecordStore("loginrestoreExt", true);
      if (_info.getNumRecords() == 0)
      {
        _info.addRecord(accounts.getBytes(), 0, accounts.getBytes().length);
      }
      else
      {
        _info.setRecord(1, accounts.getBytes(), 0, accounts.getBytes().length);
      }
      _info.closeRecordStore();
    }
    catch (RecordStoreException ex)
    {
      System.out.println("Loi luu RMS");
    }
  }

  /**
   * The flags are decoded from slot 0 even when the store is empty, in which case all its slots
   * keep status 0 and every flag turns false.
   */
  public void readLoginInfo()
  {
    RecordStore _info;
    try
    {
      _info = RecordStore.openRecordStore("loginrestoreExt", true);
      if (_info.getNumRecords() != 0)
      {
        if (_info.getRecord(1) != null)
        {
           loadAccounts(new String(_info.getRecord(1)));
        }
      }
      _info.closeRecordStore();
    }
    catch (RecordStoreException ex)
    {
      System.out.println("loi doc RMS");
    }
    // Decode the saved flags of the first account
    getIdInfor(_status[0]);
    _invisible=invisible;
  }

  /**
   * Record 1 is four 0/1 bytes: sound, vibrate, show nick and timestamp; record 2 is the idle
   * minutes as text.
   */
  public void readOptionInfo()
  {
    RecordStore _optioninfo;
    byte[] _record = null;
    try
    {
      _optioninfo = RecordStore.openRecordStore("optioninfo_Ext", true);
      if (_optioninfo.getNumRecords() != 0)
      {
        if (_optioninfo.getRecord(1) != null)
        {
          _record = _optioninfo.getRecord(1);
          optionSound = (_record[0] == 1);
          optionVibrate = (_record[1] == 1);
          showNick = (_record[2] == 1);
          optionTimestamp = (_record[3] == 1);
        }
        if (_optioninfo.getRecord(2) != null)
        {
          idleMinutes = new String(_optioninfo.getRecord(2));
        }

      }
      _optioninfo.closeRecordStore();
    }
    catch (RecordStoreException ex)
    {}
  }

  /**
   * Updates the in-memory options first, so they take effect even if the store write fails.
   */
  public void updateOptionInfo(boolean Sound, boolean Vibrate, boolean showNames, boolean showTimestamp,
                               String idle)
  {
    RecordStore _optioninfo;
    byte[] _options = null;
    optionSound = Sound;
    optionVibrate = Vibrate;
    showNick = showNames;
    optionTimestamp = showTimestamp;
    idleMinutes = idle;
    try
    {
      _options = new byte[] {(byte) (Sound ? 1 : 0),
                              (byte) (Vibrate ? 1 : 0),
                              (byte) (showNames ? 1 : 0),
                              (byte) (showTimestamp ? 1 : 0)};
      _optioninfo = RecordStore.openRecordStore("optioninfo_Ext", true);
      if (_optioninfo.getNumRecords() == 0)
      {
        _optioninfo.addRecord(_options, 0, _options.length);
        _optioninfo.addRecord(idle.getBytes(), 0, idle.getBytes().length);
      }
      else
      {
        _optioninfo.setRecord(1, _options, 0, _options.length);
        _optioninfo.setRecord(2, idle.getBytes(), 0, idle.getBytes().length);
      }
      _optioninfo.closeRecordStore();
    }
    catch (RecordStoreException ex)
    {}
  }

  /**
   * With no records curCustom stays null; a stored empty record gives "".
   */
  public void readCustomStatusMessage()
  {
    RecordStore _customStatus;
    try
    {
      _customStatus = RecordStore.openRecordStore("CustomStatusMessageExt", true);
      if (_customStatus.getNumRecords() != 0)
      {
        if (_customStatus.getRecord(1) != null)
        {
          curCustom = new String(_customStatus.getRecord(1));
        }
        else {
          curCustom = "";
        }
      }
      _customStatus.closeRecordStore();
    }
    catch (RecordStoreException ex)
    {}
  }

  public void updateCustomStatusMessage(String message)
  {
    RecordStore _customStatus;
    try
    {
      _customStatus = RecordStore.openRecordStore("CustomStatusMessageExt", true);
      if (_customStatus.getNumRecords() == 0)
      {
        _customStatus.addRecord(message.getBytes(), 0, message.getBytes().length);
      }
      else
      {
        _customStatus.setRecord(1, message.getBytes(), 0, message.getBytes().length);
      }
      _customStatus.closeRecordStore();
    }
    catch (RecordStoreException ex)
    {}
  }

  /**
   * The single record is three bytes: effect flag, language index and theme index. The
   * background-image setting is passed on even when nothing was stored.
   */
  public void readisEffect()
  {
    RecordStore _info;
    byte[] _record = null;
    try
    {
      _info = RecordStore.openRecordStore("Effect_Ext", true);
      if (_info.getNumRecords() != 0 && _info.getRecord(1) != null)
      {
        _record = _info.getRecord(1);
        isEffect = (_record[0] == 1);
        lang = _record[1];
        nthemes = _record[2];
      }
      _info.closeRecordStore();
    }
    catch (RecordStoreException ex)
    {}
    ThemedCanvas.setUseBackgroundImage(isEffect);

  }

  /**
   * A theme of -1 stores the current nthemes; nthemes itself is not changed here, so the new theme
   * is read back on the next start.
   */
  public void updateisEffect(boolean on_off, int _lang, int themes)
  {
    isEffect = on_off;
    lang = _lang;
    if (themes == -1)
    {
      themes = nthemes;
    }
    try
    {
      RecordStore _info = RecordStore.openRecordStore("Effect_Ext", true);
      byte[] _record = new byte[] {(byte) (isEffect ? 1 : 0),
                                   (byte) _lang,
                                   (byte) themes};
      if (_info.getNumRecords() == 0)
      {
        _info.addRecord(_record, 0, _record.length);
      }
      else
      {
        _info.setRecord(1, _record, 0, _record.length);
      }
      _info.closeRecordStore();
    }
    catch (RecordStoreException ex)
    {}

  }

  /**
   * Record 1 is the abbreviation slots joined with |, and the text "null" turns back into an empty
   * slot; record 2 is one 0/1 byte for abbrev.
   */
  public void readSt4Word()
  {
    RecordStore _st4w;
    String word = null;
    try
    {
      _st4w = RecordStore.openRecordStore("St4WExt", true);
      if (_st4w.getNumRecords() != 0)
      {
        if (_st4w.getRecord(1) != null)
        {
          word = new String(_st4w.getRecord(1));
          _standFor = splitString(word, "|");
          for (int i = 0; i < _standFor.length; ++i)
          {
            if (_standFor[i].equals("null"))
            {
              _standFor[i] = null;
            }

          }
        }
        abbrev = (_st4w.getRecord(2)[0] == 1);
      }
      else {
        _standFor = new String[20];
      }
      _st4w.closeRecordStore();

    }
    catch (RecordStoreException ex)
    {

    }
  }

  /**
   * Writes the first 20 slots; concatenating a null slot produces the text "null", which
   * readSt4Word turns back into null.
   */
  public void updateSt4Word()
  {
    RecordStore _st4w;
    String _record = "";
    for (int i = 0; i < 20; ++i)
    {
      _record += _standFor[i];
      if (i < _standFor.length - 1)
      {
        _record += "|";
      }
    }
    try
    {
      byte[] _ab = new byte[] {(byte) (abbrev ? 1 : 0)};
      _st4w = RecordStore.openRecordStore("St4WExt", true);
      if (_st4w.getNumRecords() == 0)
      {
        _st4w.addRecord(_record.getBytes(), 0, _record.getBytes().length);
        _st4w.addRecord(_ab, 0, _ab.length);
      }
      else
      {
        _st4w.setRecord(1, _record.getBytes(), 0, _record.getBytes().length);
        _st4w.setRecord(2, _ab, 0, _ab.length);
      }
      _st4w.closeRecordStore();

    }
    catch (RecordStoreException ex)
    {
      System.out.println("loi lio loi");
    }
  }

  public String getHost() { return host; }
  public String getPort() { return port; }

  /**
   * Slot 0 holds the most recently saved account, or the auto-sign-in one after loadAccounts.
   */
  public String getUsername() { return _username[0]; }

  public String getPassword() { return _password[0]; }

  public boolean getAutoSignIn() { return autoSignIn; }

  public boolean getSaveYahooID() { return saveYahooId; }

  public boolean getReconnect() { return reconnect; }

  public boolean getInvisible() { return invisible; }
  
  public boolean getAbb() {return abbrev;}

  public void setAbb(boolean abb)
  {
    this.abbrev=abb;
  }
  public boolean getOptionSound() { return optionSound; }

  public boolean getOptionVibrate() { return optionVibrate; }

  public boolean getOptionTimestamp() { return optionTimestamp; }

  public boolean getShowNick() { return showNick; }

  public String getIdle() { return idleMinutes; }

  /**
   * A null message sends a plain idle status; otherwise the custom text goes with it. An
   * IOException is dropped.
   */
  public void setIdle(String message)
  {
    try
    {
      if (message == null)
      {
        session.sendIdle();
      }
      else
      {
        session.sendIdleMessage(message);
      }
    }
    catch (IOException ex) {}
  }

  public void sendMessage(String recipient, String message)
  {
    try
    {
      session.sendMessage(recipient, message);
    }
    catch (java.io.IOException ex)
    {}
  }

  public void ProcessLogout()
  {
    logout();
    switchLoginForm();

  }

  public void ProcessNewChatting(String buddyname)
  {
    // Adding an empty message is enough to open a chat entry for the buddy before the chat screen
    // is shown.
    chattingForm.addMessage(buddyname, "");
    switchChattingForm();

  }

  /**
   * Maps a menu index 0 to 6 onto a server status code, for example 1 to 2 and 6 to 12; an index
   * with no case sends the previous statusCode again. Does nothing while signed out.
   */
  public void changeStatus(int status)
  {
    if (session==null) {
        return;
    }
    switch (status)
    {
      case 0:
        statusCode = 0L;
        break;
      case 1:
        statusCode = 2L;
        break;
      case 2:
        statusCode = 9L;
        break;
      case 3:
        statusCode = 1L;
        break;
      case 4:
        statusCode = 4L;
        break;
      case 5:
        statusCode = 6L;
        break;
      case 6:
        statusCode = 12L;
        break;
    }
    changeStatus(statusCode);
  }

  /**
   * Code 12 alone is taken as invisible, and the idle timer is stopped then, so no idle status is
   * sent while hidden.
   */
  public void changeStatus(long code)
  {
    if (code == 12L) {
        invisible = true;
    }
    else
        {
        invisible = false;
        }
    if (invisible) {
        StopIdle();
    }

    try
    {
      session.setStatus(code);
    }
    catch (java.io.IOException ex)
    {}
  }

  public void changeCustomStatus(String yourmessage, boolean idle)
  {
    // Stores 99 and the text so that reconnect and resetIdle can send this custom status again.
    statusCode = 99L;
    pendingCustomStatus = yourmessage;
    try
    {
      // The default text is not kept as curCustom, so the user's last own message survives a
      // sign-in.
      if (!yourmessage.equals(CDefaultStatus)) {
          curCustom = yourmessage;
      }
      session.setCustomStatus(yourmessage, idle);
    }
    catch (java.io.IOException ex) {}
  }


  public void addContact(String userid, String groupname)
  {
    try
    {
      session.addFriend(userid, groupname);
    }
    catch (java.io.IOException ex) {}
  }

  public void removeContact(String userid, String groupname)
  {
    try
    {
      session.removeFriend(userid, groupname);
    }
    catch (java.io.IOException ex) {}
  }

  public void renameGroup(String oldname, String newname)
  {
    try
    {
      session.renameGroup(oldname, newname);
    }
    catch (java.io.IOException ex) {}
  }

  public void listReceived(Message receiveMsg)
  {
    // The vibrate marks arrival of the list, and the chat screen then takes the updated session
    // data.
    display.vibrate(100);
    // A list that arrives after the buddy list is shown has no progress screen to report to.
    if (loginFlashForm != null)
    {
      loginFlashForm.submitText(arrChat[13]);
    }
    chattingForm.updateSession();
  }

  public void notifyReceived(ModeItem info) {}

  /**
   * Passes the message to the chat screen and raises the new-message marker on the buddy list.
   */
  public void messageReceived(Message receiveMsg)
  {
    String from = receiveMsg.getFrom();
    String receivedMsg = receiveMsg.body;
    chattingForm.receiveMessage(from, receivedMsg);
    buddiesForm.showNewMessage();
  }

  public void notifyChangeStatus(String iwantquit, int count)
  {
    chattingForm.setMessageStatus(iwantquit, count);
  }

  public void friendsUpdateReceived(ContactRequest fl)
  {
    buddiesForm.onStatusChanged(fl);
  }

  public void friendAddedReceived(ContactRequest addRequest)
  {
    buddiesForm.onBuddyAdded(addRequest);
  }

  public void friendRemovedReceived(ContactRequest removeRequest)
  {
    buddiesForm.onBuddyUpdated(removeRequest);
  }

  public void groupRenameReceived(ObjectWrapper grename)
  {
    buddiesForm.refreshKeepSelection();
  }

  /**
   * Joins the chat list entries with |, for example "ann" and "bob" give "ann|bob"; an empty list
   * gives "".
   */
  public void getListBuddy()
  {
    buddyList = "";
    int max = chattingForm.chatList.getCount();
    String item = "";
    for (int i = 0; i < max; i++)
    {
      item = chattingForm.chatList.getItem(i);
      buddyList += item;
      if (i < max - 1)
      {
        buddyList += "|";
      }
    }
  }

  /**
   * Splitting "" gives one empty piece, and empty pieces are skipped, so none of them is added
   * back to chatList.
   */
  public void reloadBuddy()
  {
    if (buddyList.equals(""))
    {
      String[] data = splitString(buddyList, "|");
      chattingForm.chatList.clear();
      for (int i = 0; i < data.length; ++i)
      {
        if (!data[i].equals(""))
        {
          chattingForm.chatList.addItem(data[i]);
        }
      }
    }
  }

  public void connectionClosed(Message msg)
  {
    // The open chat names are captured before the session is torn down, so reloadBuddy can restore
    // them.
    getListBuddy();

    try
    {
      loginThread = null;
      loginTask = null;
      if (session != null)
      {
        if (connected)
        {
          // A logout that fails on a broken link still closes the connection below.
          try
          {
            session.logout();
          }
          catch (java.io.IOException ex) {}
        }
        if (session != null)
        {
          session.close();
        }
        session = null;
      }
    }
    catch (java.io.IOException ex)
    {}
    reloadBuddy();
    System.gc();
    // Reconnects with the first saved account only while fAutoConnect is set, which depends on the
    // reconnect option and is cleared by logout.
    if (fAutoConnect)
    {
      login(_username[0], _password[0]);
      return;
    }
    // Go back to login form
    switchLoginForm();
  }

  public void pingReceived(TypedItem receivedMsg) {}

  public void buzzReceived(Message buzzMsg)
  {
    chattingForm.receiveBuzz(buzzMsg.getFrom());
  }

  public void offlineMessageReceived(Message receiveMsg)
  {
    // During a reconnect the messages are only loaded, and the screen is left to the login task.
    if (fAutoConnect)
    {
      chattingForm.loadMessages(receiveMsg.comments);
      return;
    }
    offlineReceived = true;
    chattingForm.loadMessages(receiveMsg.comments);
    switchChattingForm();
    chattingForm.messageView.activate();
    chattingForm.invalidateAll();
  }

  public void processSwitchActiveChat(Vector chatList)
  {
    buddiesForm.setActiveChats(chatList);
  }

  public void switchActiveChat()
  {
    switchBuddiesForm();
    buddiesForm.resetSearch();
  }

  public void errorPacketReceived(ServiceError receiveMsg) {}

  public void inputExceptionThrown(AppException userException) {}

  public void newMailReceived(MailItem inItem) {}

  /**
   * Shows one request at a time: while requestPromptShown is set, later requests wait in queue. A
   * request with no sender is ignored.
   */
  public void contactRequestReceived(Message receiveMsg)
  {
    if (receiveMsg.getFrom() != null)
    {
      if (!requestPromptShown)
      {
        requestPromptShown = true;
        switchProcessContactForm(0, CAddContactForm);
        String message = null;
        if (!receiveMsg.body.equals(""))
        {
          // With a note the text is sender + arrContact[8], a line break, then arrContact[9] +
          // note; without one only the first part is shown.
          message = receiveMsg.getFrom() + arrContact[8] + "\n" + arrContact[9] +
              receiveMsg.body;
        }
        else
        {
          message = receiveMsg.getFrom() + arrContact[8];
        }

        processContactForm.messageLabel.visible = true;
        processContactForm.messageLabel.needsRefresh = true;
        processContactForm.messageLabel.setColor(0xFFFFFF);
        processContactForm.messageLabel.setText(message);
        processContactForm.nameField.setText(receiveMsg.getFrom());
        processContactForm.groupSelector.setFocused(true);
        processContactForm.nameField.setFocused(false);
        processContactForm.rightLabel.setText(arrContact[13]);
        processContactForm.invalidateAll();
        processContactForm.currentRequest = receiveMsg;
      }
      else
      {
        queue.add(receiveMsg);
      }
    }
  }

  /**
   * Uses the same single-prompt rule and queue as contactRequestReceived, but preselects the group
   * the sender is in.
   */
  public void contactRejectionReceived(Message receiveMsg)
  {
    if (!requestPromptShown)
    {
      requestPromptShown = true;
      switchProcessContactForm(0, CAddContactForm);
      processContactForm.showingRequest = true;
      processContactForm.focusMessageLabel();
      String message = null;
      if (!receiveMsg.body.equals(""))
      {
        message = "*" + receiveMsg.getFrom() + arrContact[10] + "\n" +
            arrContact[9] + receiveMsg.body + "\n \n" +
            arrContact[11] + receiveMsg.getFrom() + arrContact[12];
      }
      else
      {
        message = "*" + receiveMsg.getFrom() + arrContact[10] + "\n \n " +
            arrContact[11] + receiveMsg.getFrom() + arrContact[12];
      }
      processContactForm.messageLabel.visible = true;
      processContactForm.messageLabel.needsRefresh = true;
      processContactForm.messageLabel.setColor(0xFFFFFF);
      processContactForm.messageLabel.setText(message);
      processContactForm.nameField.setText(receiveMsg.getFrom());
      processContactForm.groupSelector.select(buddiesForm.groupIndexOf(receiveMsg.getFrom()));
      processContactForm.rightLabel.setText(arrContact[13]);
      processContactForm.invalidateAll();
      processContactForm.currentRequest = receiveMsg;

    }
    else
    {
      queue.add(receiveMsg);
    }
  }

  public void sendRejectcontact(String name, String msg)
  {
    try
    {
      session.rejectContact(name, msg);
    }
    catch (java.io.IOException ex) {}
  }
  public static MidiPlayer audio=null;
  /**
   * Safe to call with no timer running; the field is nulled so StartIdle and UpdateIdle can build
   * a new Timer.
   */
  public void StopIdle()
  {
    if (idleTimer != null)
    {
      idleTimer.cancel();
      idleTimer = null;
    }
  }
  public void StartIdle()
  {
    idleNotified = false;
    // Both marks start equal, which UpdateIdle reads as no activity since this point.
    idleStart = (lastActivity = Calendar.getInstance().getTime().getTime());

    if (idleMinutes.equals("0")) {
        return;
    }

    // Minutes become milliseconds, so "5" gives 300000 ms between checks.
    idleInterval = Integer.parseInt(idleMinutes) * 60 * 1000;
    StopIdle();
    idleTimer = new Timer();
    idleTimer.schedule(new TimerTask()
    {
      public final void run()
      {
        UpdateIdle();
      }
    }, idleInterval, idleInterval);
  }
  /**
   * If an idle status was sent, the previous custom text or status code is restored first; the
   * activity time is then stamped so the next UpdateIdle sees activity.
   */
  public void resetIdle()
  {
    if (idleNotified) {
      try
      {
          if (statusCode == 99L) {
              changeCustomStatus(pendingCustomStatus, false);
          }
          else {
              session.setStatus(statusCode);
          }
      }
      catch (java.io.IOException ex) {}
      idleNotified = false;
    }

    lastActivity = Calendar.getInstance().getTime().getTime();
  }
  /**
   * Each round replaces the timer with a fresh one. With no activity since idleStart, idle is sent
   * once and checks repeat every full interval. Otherwise the next check waits as long as the gap
   * from idleStart to the last activity; for example, activity 120000 ms after idleStart gives a
   * 120000 ms delay.
   */
  public void UpdateIdle()
  {
    long newInterval;
    StopIdle();
    idleTimer = new Timer();
    if (lastActivity == (long) idleStart)
    {
      newInterval = Integer.parseInt(idleMinutes) * 60 * 1000;
      if (!idleNotified)
      {
        if (statusCode == 99L)
        {
          setIdle(pendingCustomStatus);
        }
        else {
          setIdle(null);
        }
        idleNotified = true;
      }
      idleTimer.schedule(new TimerTask()
      {
        public final void run()
        {
          UpdateIdle();
        }
      }, newInterval, newInterval);
    }
    else {
      newInterval = lastActivity - (long) idleStart;
      idleTimer.schedule(new TimerTask()
      {
        public final void run()
        {
          UpdateIdle();
        }
      }, newInterval, newInterval);
    }
    // Both marks are reset to now, starting a new period that resetIdle can mark as active.
    lastActivity = idleStart = Calendar.getInstance().getTime().getTime();
  }
  /**
   * Splits on the exact separator text and keeps empty pieces; the array grows by one copy for
   * each piece found.
   */
  public String[] splitString(String text, String sep)
  {
    String _string = text;
    String _separator = sep;
    String[] _output = null;
    String[] _copy = null;
    int slen = _separator.length();
    boolean last_blank = false;

    int i;
    int count = 0;
    if (_string.endsWith(_separator))
    {
      last_blank = true;
    }
    while ((i = _string.indexOf(_separator)) >= 0)
    {
      if (count > 0)
      {
        _copy = _output;
      }
      _output = new String[++count];
      if (count > 1)
      {
        for (int j = 0; j < _copy.length; ++j)
        {
          _output[j] = _copy[j];
        }
      }
      _output[count - 1] = _string.substring(0, i);
      _string = _string.substring(i + slen);
    }
    // Always true, so the remainder is always added as the last piece: "a|b|" gives ["a","b",""]
    // and "" gives [""].
    if (_string.length() >= 0 || last_blank)
    {
      if (count > 0)
      {
        _copy = _output;
      }
      _output = new String[++count];
      if (count > 1)
      {
        for (int j = 0; j < _copy.length; ++j)
        {
          _output[j] = _copy[j];
        }
      }
      _output[count - 1] = _string;
    }
    return _output;
  }

  //Form for editing/viewing abbreviations
  private AbbreviationForm macroForm;

  // Pending contact requests, first in first out
  public class Queue
  {
    /**
     * head stays 0 and tail counts the waiting items, so the queue is empty exactly when tail is
     * 0.
     */
    public int head = 0;
    public int tail = 0;
    public Message[] items = new Message[3];

    public final boolean isEmpty()
    {
      if (head == tail)
      {
        return true;
      }
      return false;
    }

    /**
     * A full array grows by three slots, so a fourth add moves capacity from 3 to 6.
     */
    public final void add(Message msg)
    {
      if (tail >= items.length)
      {
        int length;
        Message[] copy = new Message[length = items.length];
        for (int i = 0; i < copy.length; i++)
        {
          copy[i] = items[i];
        }
        items = new Message[length + 3];
        for (int i = 0; i < copy.length; i++)
        {
          items[i] = copy[i];
        }
      }
      items[tail] = msg;
      tail++;
    }

    /**
     * Returns the oldest item and moves every later slot down one; returns null when empty.
     */
    public final Message poll()
    {
      if (!isEmpty())
      {
        Message first = items[0];
        for (int i = 0; i < items.length - 1; i++)
        {
          items[i] = items[i + 1];
        }
        tail--;
        items[tail] = null;
        return first;
      }
      return null;
    }
  }

  public Queue queue;
  public boolean requestPromptShown = false;
  public boolean addfriend = false;

  /**
   * Returns the slot of an existing key, -1 when the last pair is taken, or -2 after inserting the
   * new pair at the front. For example, with 20 slots a new key is rejected only while slot 18 is
   * filled.
   */
  public int addAbbre(String abbre, String str)
  {
    for (int i = 0; i < _standFor.length / 2; i++)
    {
      if (_standFor[2 * i] != null && _standFor[2 * i].equals(abbre))
      {
        return 2 * i;
      }
    }
    // not found: insert at the front if the last slot is still free
    if (_standFor[_standFor.length - 2] != null)
    {
      return -1;
    }
    // Every pair moves up two slots, which overwrites the last pair; the check above ensures that
    // pair was empty.
    for (int i = _standFor.length - 1; i > 1; i--)
    {
      _standFor[i] = _standFor[i - 2];
    }
    _standFor[0] = abbre;
    _standFor[1] = str;
    return -2;
  }

  /**
   * Frees the last pair so addAbbre can accept a new key.
   */
  public void clearLastPos()
  {
    _standFor[_standFor.length - 2] = null;
    _standFor[_standFor.length - 1] = null;
  }

  public void clearAll()
  {
    for (int i = 0; i < _standFor.length; i++)
    { _standFor[i] = null;
    }
  }

  /**
   * ret is the key index from addAbbre, so the expansion sits at ret + 1.
   */
  public void replace(int ret, String st4)
  {
    _standFor[ret + 1] = st4;
  }

  /**
   * ret must be an even key index; later pairs move down two slots and the freed last pair is
   * cleared.
   */
  public void delete1(int ret)
  {

    for (int i = ret; i < _standFor.length - 2; i++)
    {
      _standFor[i] = _standFor[i + 2];
    }
    _standFor[_standFor.length - 1] = null;
    _standFor[_standFor.length - 2] = null;
  }

  public String[] _username = {"", "", "", "", "", "", "", "", "", ""}; //max 10 accounts
  public String[] _password = {"", "", "", "", "", "", "", "", "", ""};
  public int[] _status = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; //0000 : BI8 autosignin, BI4:saveyahoo ID, BI2:RECONNECT, BI1:invisible
  public String[] _standFor;
  public boolean isReplace = false;


  /**
   * Bits: 1 invisible, 2 reconnect, 4 save ID, 8 auto sign-in; for example 14 gives reconnect,
   * save ID and auto sign-in.
   */
  public void getIdInfor(int status)
  {
    if ((0x01 & status) != 0)
    {
      invisible = true;
    }
    else {
      invisible = false;
    }
    if ((0x02 & status) != 0)
    {
      reconnect = true;
    }
    else {
      reconnect = false;
    }
    if ((0x04 & status) != 0)
   {
      saveYahooId = true;
    }
    else {
      saveYahooId = false;
    }
    if ((0x08 & status) != 0)
    {
      autoSignIn = true;
    }
    else {
      autoSignIn = false;
    }
  }

  /**
   * The inverse of getIdInfor: auto sign-in, save ID and reconnect give 8 + 4 + 2 = 14.
   */
  public int getNumofStatus(boolean autoSignIn, boolean saveID, boolean reconnet,
                            boolean invisible)
  {
    int status = 0x00;
    if (invisible)
    {
      status = 0x01;
    }
    if (reconnet)
    {
      status += 0x02;
    }
    if (saveID)
    {
      status += 0x04;
    }
    if (autoSignIn)
    {
      status += 0x08;
    }

    return status;
  }
  public boolean _invisible=false;
  public boolean logincall = false;
  public void test()
  {
  }

  public int nthemes = 0;
  
  public int lang = 0;

  /**
   * Applies the theme to the shared canvas first, then recolors the long-lived screens.
   */
  public void refreshThemes()
  {
    ThemedCanvas.applyTheme(nthemes);
    refreshThemes(nthemes);
  }

  public void refreshThemes(int themes)
  {
    menuList.setColorScheme(themes);
    loginForm.applyColors();
    buddiesForm.applyColors();
    chattingForm.applyColors();
  }
  private String buddyList ="";
  public String[] ArrlblAll;
  public String Lbl_Eng, Lbl_Vie;
  /**
   * A label file has sections split by # and entries split by |. Sections 0 and 2 to 8 fill the
   * label arrays, and section 1 is not read here.
   */
  public void initAllLabel()
  {
    if (lang == 0)
    {
      ArrlblAll = splitString(Lbl_Eng, "#");
    }
    else
    {
      ArrlblAll = splitString(Lbl_Vie, "#");
    }
    arrLogin = splitString(ArrlblAll[0], "|");
    arrMacro = splitString(ArrlblAll[2], "|");
    arrBuddy = splitString(ArrlblAll[3], "|");
    arrContact = splitString(ArrlblAll[4], "|");
    arrSend = splitString(ArrlblAll[5], "|");
    arrStatus = splitString(ArrlblAll[6], "|");
    arrOption = splitString(ArrlblAll[7], "|");
    arrChat = splitString(ArrlblAll[8], "|");

  }

  public String[] arrLogin;
  public String[] arrMacro;
  public String[] arrBuddy;
  public String[] arrContact;
  public String[] arrSend;
  public String[] arrStatus;
  public String[] arrOption;
  public String[] arrChat;
  /**
   * Does nothing unless the abbreviation form is currently built.
   */
  public void setLabel ()
  {
      if(macroForm!=null)
      {
            macroForm.replaceField.setTitle(arrMacro[0]);
            macroForm.withField.setTitle(arrMacro[1]);
            macroForm.menuButton.setText (arrMacro[2]);
            macroForm.saveButton.setText (arrMacro[3]);
      }
  }
  /**
   * Needs initAllLabel first and every long-lived form built, since labels are written straight
   * into their fields; it is called once from initForms.
   */
  public void CharSets()
  {
    initAllLabel ();

    //LoginForm
    loginForm.usernameLabel.text = arrLogin[0];
    loginForm.passwordLabel.text = arrLogin[1];
    //LoginForm option combo box
    loginForm.optionList.replaceItem(0, arrLogin[2]);
    loginForm.optionList.replaceItem(1, arrLogin[3]);
    loginForm.optionList.replaceItem(2, arrLogin[4]);
    loginForm.optionList.replaceItem(3, arrLogin[5]);
    loginForm.optionList.setTitle(arrLogin[6]);
    loginForm.optionList.setSubtitle(arrLogin[7]);
    //menuList
    menuList.replaceItem(0, arrLogin[8]);
    menuList.replaceItem(1, arrLogin[9]);
    menuList.replaceItem(2, arrLogin[10]);
    menuList.replaceItem(3, arrLogin[11]);
    menuList.replaceItem(4, arrLogin[12]);
    menuList.setTitle(arrLogin[13]);
    menuList.setSubtitle(arrLogin[14]);
    loginForm.invalidateAll();

    //SettingsScreen
    settingsForm.applyLanguage(lang);

    //macroForm
    setLabel ();

    //BuddiesForm
    buddiesForm.buddyList.setTitle(arrBuddy[0]);
    buddiesForm.buddyList.setSubtitle(arrBuddy[1]);

    //chatting Form
    chattingForm.sendButton.setText (arrChat[0]);

  }
}
