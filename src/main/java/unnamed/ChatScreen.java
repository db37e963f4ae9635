/*
 * Runs the chat screen of a J2ME chat client on a themed lcdui canvas. It keeps a Vector of
 * Conversation records that stays index-aligned with the items of chatList, shows the selected one
 * in messageView, and appends incoming, sent, buzz and status lines to each record's history. Key
 * events go first to whichever shared app overlay is visible, then to the focused widget. The
 * focused widget cycles through input field, chat list, message view and button row. Widget
 * callbacks arrive through onWidgetEvent. receiveMessage starts a 300 ms timer thread that drains
 * pendingMessages into messageView, so that queue is shared between the timer thread and the event
 * thread.
 */
package unnamed;

import BradaNix.MobileChatMain;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ChatScreen extends ThemedCanvas
{

    /** One open conversation: buddy name, accumulated text, last status and unread flag. */
    private static final class Conversation
    {
        /**
         * Compared with the name passed to findChat by exact equals, so the first conversation
         * with a matching name wins.
         */
        public String name = "";
        public String history = "";
        /**
         * Starts at 1, so a first setMessageStatus report of status 1 adds no line; only a change
         * from the stored value is logged.
         */
        public int status = 1;
        /**
         * A new conversation starts unread, so showChat must visit it once before it counts as
         * read.
         */
        public boolean unread = true;
    }

    public ChatScreen(MobileChatMain app)
    {
        // app is assigned before initComponents because that method reads app options, dialogs and
        // the menu list.
        super.app = app;
        initComponents();
    }

    private void initComponents()
    {
        // Replaces the null left by the instance initializer (which runs before this constructor
        // body), so currentChat is a blank placeholder while currentIndex is still -1.
        currentChat = new Conversation();
        chats = new Vector();
        statusImage = null;
        try
        {
            statusImage = Image.createImage("/Image/MStatus.png");
            statusImage = ImageEffects.makeTransparent(statusImage, true);
        }
        catch(IOException ignored) { }
        // The status strip is cut into six 16x16 icons laid side by side at x = 0, 16, 32, 48, 64
        // and 80.
        onlineIcon = Image.createImage(statusImage, 0, 0, 16, 16, 0);
        awayIcon = Image.createImage(statusImage, 16, 0, 16, 16, 0);
        busyIcon = Image.createImage(statusImage, 32, 0, 16, 16, 0);
        offlineIcon = Image.createImage(statusImage, 48, 0, 16, 16, 0);
        dndIcon = Image.createImage(statusImage, 64, 0, 16, 16, 0);
        invisibleIcon = Image.createImage(statusImage, 80, 0, 16, 16, 0);
        sendButton = new Button(this, "Send");
        inputField = new TextInputItem(this, "", 0, 0, (byte)0, true);
        inputField.setFocused(true);
        // The input row is as tall as the send button's font plus 6 pixels.
        inputLayout = new BoxLayout(this, super.width, sendButton.font.getHeight() + 6);
        inputLayout.addChild(sendButton, (byte)0);
        inputLayout.addChild(inputField, (byte)4);
        onlineButton = new Button(this, onlineIcon, false);
        awayButton = new Button(this, awayIcon, false);
        busyButton = new Button(this, busyIcon, false);
        // Reuses the online icon and stays hidden until showUnreadIndicator runs while unreadCount
        // is positive.
        unreadIndicator = new Button(this, onlineIcon, false);
        unreadIndicator.setMargins(0, 0, 3, 2);
        unreadIndicator.visible = false;
        bottomBar = new BoxLayout(this, super.width, onlineIcon.getHeight() + 2);
        bottomBar.addChild(busyButton, (byte)1);
        bottomBar.addChild(awayButton, (byte)1);
        bottomBar.addChild(onlineButton, (byte)1);
        messageView = new SmileyTextBox(this);
        chatList = new ArrowSelector(this, 0, 0, super.width - 50, 0);
        chatList.setMargins(25, 25, 1, 1);
        mainLayout = new BoxLayout(this, super.width, onlineIcon.getHeight() + 8);
        mainLayout.addChild(chatList, (byte)0);
        mainLayout.addChild(unreadIndicator, (byte)1);
        setShowNames(super.app.getShowNick());
        setShowTimestamp(super.app.getOptionTimestamp());
        super.app.smileyDialog.layout(this, super.width, super.height);
        // The screen's own widgets are added first and the shared symbol dialog, smiley dialog and
        // menu list last, all at layer 5.
        addComponent(mainLayout, (byte)2);
        addComponent(inputLayout, (byte)3);
        addComponent(bottomBar, (byte)3);
        addComponent(messageView, (byte)4);
        addComponent(super.app.symbolDialog, (byte)5);
        addComponent(super.app.smileyDialog, (byte)5);
        addComponent(super.app.menuList, (byte)5);
        // Focus starts in the input field, so typed keys go there until the user moves focus.
        focusedItem = inputField;
        focusedItem.setFocused(true);
        applyColors();
    }

    public final void applyColors()
    {
        sendButton.setColor(ThemedCanvas.colorSubtext);
        bottomBar.setColor(ThemedCanvas.colorSubtext);
        mainLayout.setColor(ThemedCanvas.colorSubtext);
        chatList.setColorScheme(super.app.nthemes);
    }

    /**
     * Labels the local side of messageView with the session username; it must be called again
     * after the session changes.
     */
    public final void updateSession()
    {
        messageView.setLeftName(super.app.session.username);
    }

    public final synchronized void keyPressed(int keyCode)
    {
        // Any key either stops idle mode (when the app is invisible) or restarts the idle
        // countdown, before the key itself is routed.
        if(super.app._invisible)
            super.app.StopIdle();
        else
            super.app.resetIdle();
        // Overlays are checked in a fixed order (symbol dialog, smiley dialog, menu), and the
        // first visible one consumes the key.
        if(super.app.symbolDialog.visible)
        {
            super.app.symbolDialog.handleKey(keyCode);
            return;
        }
        if(super.app.smileyDialog.visible)
        {
            super.app.smileyDialog.handleKey(keyCode);
            return;
        }
        if(super.app.menuList.visible)
        {
            super.app.menuList.handleKey(keyCode);
            return;
        }
        if(keyCode == -6)
        {
            focusedItem.setFocused(false);
            // The menu is rebuilt on each -6 press with seven items. Item 1 shows arrChat[2] or
            // arrChat[3] depending on the abbreviation option, matching the toggle in
            // onWidgetEvent case 1. Item positions 0 to 6 are the action numbers onWidgetEvent
            // dispatches on.
            super.app.menuList.layout(this, 7, true, super.height);
            super.app.menuList.reset(true);
            super.app.menuList.addItem(super.app.arrChat[1]);
            if(super.app.getAbb())
                super.app.menuList.addItem(super.app.arrChat[2]);
            else
                super.app.menuList.addItem(super.app.arrChat[3]);
            super.app.menuList.addItem(super.app.arrChat[4]);
            super.app.menuList.addItem(super.app.arrChat[5]);
            super.app.menuList.addItem(super.app.arrChat[6]);
            super.app.menuList.addItem(super.app.arrChat[7]);
            super.app.menuList.addItem(super.app.arrChat[8]);
            showOverlay(super.app.menuList);
            return;
        }
        if(keyCode == -7)
        {
            // Publishes the current conversation names to the app before leaving for the buddy
            // list.
            updateActiveChats();
            openBuddies();
            return;
        }else if(inputField.focused)
        {
            // Vertical focus forms a cycle. With -2 it runs input → chatList → messageView →
            // button row → input; -1 walks it backwards.
            switch(keyCode)
            {
            case -1: 
                inputField.setFocused(false);
                onlineButton.setFocused(true);
                focusedItem = onlineButton;
                break;

            case -2: 
                inputField.setFocused(false);
                chatList.setFocused(true);
                focusedItem = chatList;
                // The list's slot is marked dirty so its focus highlight is repainted.
                markDirty(chatList.slot);
                break;

            case -5: 
                sendCurrent();
                break;
            }
        } else
        if(chatList.focused)
        {
            switch(keyCode)
            {
            case -1: 
                chatList.setFocused(false);
                markDirty(chatList.slot);
                inputField.setFocused(true);
                focusedItem = inputField;
                break;

            case -2: 
                chatList.setFocused(false);
                markDirty(chatList.slot);
                messageView.setFocused(true);
                focusedItem = messageView;
                break;

            // Navigating may change the selected conversation, so both the list and the message
            // view are repainted.
            case -3: 
                chatList.navigate(keyCode);
                markDirty(chatList.slot);
                markDirty(messageView.slot);
                break;

            case -4: 
                chatList.navigate(keyCode);
                markDirty(chatList.slot);
                markDirty(messageView.slot);
                break;
            }
        } else
        if(messageView.focused)
        {
            switch(keyCode)
            {
            case -1: 
                // Inside the text, -1 scrolls. Only at the top does it fall into the -3 case and
                // hand focus to the chat list.
                if(!messageView.isAtTop())
                {
                    messageView.scroll(keyCode);
                    break;
                }
                // at the top: fall through and move focus to the chat list

            case -3: 
                chatList.setFocused(true);
                markDirty(chatList.slot);
                messageView.setFocused(false);
                focusedItem = chatList;
                break;

            case -2: 
                // -2 leaves the message view only when there is nothing more to scroll down to.
                if(messageView.fitsWithoutScroll() || messageView.isScrolledToEnd())
                {
                    onlineButton.setFocused(true);
                    messageView.setFocused(false);
                    focusedItem = onlineButton;
                } else
                {
                    messageView.scroll(keyCode);
                }
                break;

            case -4: 
                onlineButton.setFocused(true);
                messageView.setFocused(false);
                focusedItem = onlineButton;
                break;
            }
        } else
        {
            switch(keyCode)
            {
            default:
                break;

            case -5: // '\uFFFB'
                if(awayButton.focused)
                {
                    try
                    {
                        // Any exception from sending is swallowed, so the BUZZ line is still
                        // logged and shown locally.
                        super.app.session.sendBuzz(currentChat.name);
                    }
                    catch(Exception ignored) { }
                    // Each kind of history line starts with its own marker character. A sent buzz
                    // uses this one, while received buzzes, incoming text, own text and status
                    // lines each use a different one.
                    String buzz = (new StringBuffer("\275BUZZ")).append(SmileyTextBox.lineEndChar).toString();
                    currentChat.history = (new StringBuffer(String.valueOf(currentChat.history))).append(buzz).toString();
                    setChat(currentChat, currentIndex);
                    showInfo(buzz);
                    if(super.app.getOptionVibrate())
                        MobileChatMain.display.vibrate(100);
                    break;
                }
                if(onlineButton.focused)
                {
                    focusedItem.setFocused(false);
                    super.app.smileyDialog.attach(this);
                    showOverlay(super.app.smileyDialog);
                }
                break;

            case -4: // '\uFFFC'
            case -3: // '\uFFFD'
                // -3 and -4 swap focus between onlineButton and awayButton. For example, with
                // online focused (true, false), both flags flip and focusedItem becomes awayButton
                // because oldAway was false. busyButton is never reached this way.
                boolean oldOnline = onlineButton.focused;
                boolean oldAway = awayButton.focused;
                if(oldOnline != oldAway)
                {
                    awayButton.setFocused(!oldAway);
                    onlineButton.setFocused(!oldOnline);
                }
                focusedItem = oldAway ? onlineButton : awayButton;
                break;

            case -2: // '\uFFFE'
                if(onlineButton.focused)
                    onlineButton.setFocused(false);
                else
                    awayButton.setFocused(false);
                inputField.setFocused(true);
                focusedItem = inputField;
                break;

            case -1: // '\uFFFF'
                if(onlineButton.focused)
                    onlineButton.setFocused(false);
                else
                    awayButton.setFocused(false);
                messageView.setFocused(true);
                focusedItem = messageView;
                break;
            }
        }
        // Runs after every branch above that did not return. The key is also always passed to the
        // input field's repeat handling, whichever widget has focus.
        if(keyCode == -4)
            expandAbbreviations();
        inputField.onKeyRepeat(keyCode);
    }

    private void expandAbbreviations()
    {
        if(super.app.getAbb())
        {
            String tempString = inputField.getText();
            if(!tempString.equals(""))
            {
                // _standFor holds ten pairs: the abbreviation at even index i*2 and its expansion
                // at i*2+1. A null abbreviation skips its pair.
                for(int i = 0; i < 10; i++)
                    if(super.app._standFor[i * 2] != null && tempString.length() >= super.app._standFor[i * 2].length())
                    {
                        // Only a match at the end of the text is replaced. With a pair ("brb", "be
                        // right back"), "ok brb" becomes "ok be right back". Later pairs are
                        // tested against the already expanded text.
                        String tempExtractedString = tempString.substring(tempString.length() - super.app._standFor[i * 2].length());
                        if(super.app._standFor[i * 2].equals(tempExtractedString))
                        {
                            String tempReformString = tempString.substring(0, tempString.length() - super.app._standFor[i * 2].length());
                            tempString = (new StringBuffer(String.valueOf(tempReformString))).append(super.app._standFor[i * 2 + 1]).toString();
                            inputField.setText(tempString);
                        }
                    }

            }
        }
    }

    public final synchronized void keyReleased(int keyCode)
    {
        if(inputField.focused)
            inputField.onKeyReleased(keyCode);
    }

    /**
     * Holding a key is routed like a press: the visible overlay, in the same priority order, gets
     * it first.
     */
    public final synchronized void keyRepeated(int keyCode)
    {
        if(super.app.symbolDialog.visible)
        {
            super.app.symbolDialog.handleKey(keyCode);
            return;
        }
        if(super.app.smileyDialog.visible)
        {
            super.app.smileyDialog.handleKey(keyCode);
            return;
        }
        if(super.app.menuList.visible)
        {
            super.app.menuList.handleKey(keyCode);
            return;
        }
        // Held negative key codes are handled specially. Positive codes are typed characters and
        // go to the input field or to messageView.
        if(keyCode < 0)
        {
            if(inputField.focused)
            {
                // Holding -8 with the caret at the end wipes the whole field; elsewhere it acts as
                // one ordinary -8 press.
                if(keyCode == -8)
                {
                    if(inputField.isCaretAtEnd())
                        inputField.setText("");
                    else
                        keyPressed(keyCode);
                    return;
                }
                if(keyCode == -3)
                {
                    if(inputField.isCaretAtStart())
                        recallRecentInput(-1);
                    else
                        inputField.resetCaret();
                    return;
                }
                if(keyCode == -4)
                {
                    if(inputField.isCaretAtEnd())
                        recallRecentInput(1);
                    else
                        inputField.reflow();
                    return;
                }
                inputField.onKeyPressed(keyCode);
            }
            return;
        }
        // Positive codes are typed characters and go to the focused text target: the input field,
        // or otherwise messageView.
        if(!super.app.menuList.visible && !super.app.symbolDialog.visible)
            if(inputField.focused)
                inputField.onKeyPressed(keyCode);
            else
                messageView.onKey(keyCode);
    }

    public final void addMessage(String user, String body)
    {
        // Any incoming message pulls focus back to the input field first.
        if(focusedItem != inputField)
        {
            focusedItem.setFocused(false);
            focusedItem = inputField;
            inputField.setFocused(true);
        }
        if(!body.equals(""))
            body = (new StringBuffer("\274")).append(body).append(SmileyTextBox.lineEndChar).toString();
        // An existing conversation is only brought to the front; body is stored only when a new
        // conversation is created.
        int index = findChat(user);
        if(index >= 0)
        {
            showChat(index);
        } else
        {
            // The new chat starts unread, so this increment is undone by showChat's decrement
            // right below, leaving the count unchanged.
            unreadCount++;
            currentIndex = createChat(user, body);
            showChat(currentIndex);
        }
    }

    private void showChat(int index)
    {
        Conversation chat = getChat(index);
        if(chat != null)
        {
            currentIndex = index;
            currentChat = chat;
            // Lines queued for the previously open chat are dropped so the timer does not show
            // them in this one.
            pendingMessages.removeAllElements();
            messageView.setRightName(chat.name);
            if(chat.unread)
            {
                // The count never goes below zero. Reaching zero hides the indicator and stops the
                // alert sound.
                unreadCount -= unreadCount <= 0 ? 0 : 1;
                if(unreadCount <= 0)
                {
                    hideUnreadIndicator();
                    MobileChatMain.audio.stop();
                }
            }
            chatList.setSelectedIndex(index, false);
            if(chat.unread)
            {
                chat.unread = false;
                setChat(chat, currentIndex);
            }
            // The whole stored history is handed to the view, so it reflects everything appended
            // while the chat was not open.
            messageView.addMessage(chat.history);
            if(unreadCount > 0)
                showUnreadIndicator();
        }
    }

    public final void loadMessages(Vector messages)
    {
        Conversation chat = null;
        for(int i = 0; i < messages.size(); i++)
        {
            MessageRecord current = (MessageRecord)messages.elementAt(i);
            String sender = current.sender;
            String timeStr = formatTime(current.sentAt, true);
            String body = current.body;
            // Stored messages carry date and time (formatTime with needDate), unlike live
            // messages, which carry only the time.
            String fullMsg = (new StringBuffer("\276(")).append(timeStr).append("): ").append(body).append(SmileyTextBox.lineEndChar).toString();
            int index = findChat(sender);
            if(index >= 0)
            {
                chat = getChat(index);
                chat.history = (new StringBuffer(String.valueOf(chat.history))).append(fullMsg).toString();
                setChat(chat, index);
            } else
            {
                createChat(sender, fullMsg);
            }
        }

        // With no chat open, the first conversation is shown. If the list is empty, getChat
        // returns null and showChat does nothing.
        if(currentIndex < 0)
            currentIndex = 0;
        showChat(currentIndex);
        invalidateAll();
    }

    private void removeChat(int index)
    {
        Conversation chat = getChat(index);
        if(chat != null)
        {
            // Removing from chats and chatList at the same index keeps the two aligned; later
            // indexes shift down by one in both.
            chats.removeElementAt(index);
            chatList.removeItem(index);
        }
    }

    public final void clearChats()
    {
        // -1 marks "no conversation open", the value getChat treats as out of range.
        currentIndex = -1;
        chats.removeAllElements();
        chatList.clear();
        updateActiveChats();
    }

    public final void showInfo(String info)
    {
        // messageView.addText gets false while the menu or symbol dialog is visible and true
        // otherwise.
        if(super.app.menuList.visible || super.app.symbolDialog.visible)
        {
            messageView.addText(info, false);
        } else
        {
            messageView.addText(info, true);
        }
    }

    private void appendText(String body, int index, boolean flash)
    {
        try
        {
            Conversation chat = (Conversation)chats.elementAt(index);
            chat.history = (new StringBuffer(String.valueOf(chat.history))).append(body).toString();
            // flash becomes the unread flag: false for the open chat, true for a chat in the
            // background.
            chat.unread = flash;
            setChat(chat, index);
        }
        catch(ArrayIndexOutOfBoundsException ignored) { }
        return;
    }

    /**
     * If currentIndex is -1, setChat throws and the catch absorbs it before messageView.clear is
     * reached; only the placeholder's history is emptied.
     */
    private void clearCurrentChat()
    {
        try
        {
            currentChat.history = "";
            setChat(currentChat, currentIndex);
            messageView.clear();
        }
        catch(ArrayIndexOutOfBoundsException ignored) { }
        return;
    }

    /**
     * Returns null for any index outside the Vector, including -1, so callers test for null
     * instead of catching.
     */
    private Conversation getChat(int index)
    {
        Conversation chat = null;
        try
        {
            chat = (Conversation)chats.elementAt(index);
        }
        catch(ArrayIndexOutOfBoundsException ignored) { }
        return chat;
    }

    /**
     * Linear search that returns the first exact name match or -1. name must not be null, since
     * equals is called on it.
     */
    private int findChat(String name)
    {
        for(int i = 0; i < chats.size(); i++)
        {
            Conversation chat = (Conversation)chats.elementAt(i);
            if(chat != null && name.equals(chat.name))
                return i;
        }

        return -1;
    }

    private int createChat(String user, String body)
    {
        Conversation newChat = new Conversation();
        newChat.name = user;
        newChat.history = body;
        int index = addChat(newChat);
        return index;
    }

    /**
     * Appending to both chats and chatList makes the new index, chats.size() - 1, valid in both.
     */
    private int addChat(Conversation newChat)
    {
        chats.addElement(newChat);
        chatList.addItem(newChat.name);
        return chats.size() - 1;
    }

    /**
     * Stores the same object back. Vector.setElementAt throws ArrayIndexOutOfBoundsException for
     * an invalid index such as -1.
     */
    private void setChat(Conversation chat, int index)
    {
        chats.setElementAt(chat, index);
    }

    private void startRefreshTimer()
    {
        // Created at most once, and only stopRefreshTimer clears the field, so repeated calls from
        // receiveMessage do not start more timers.
        if(refreshTimer == null)
        {
            lastCleanupTime = System.currentTimeMillis();
            refreshTimer = new Timer();
            // Every 300 ms: show one queued message for the open chat, and run the GC once a minute.
            refreshTimer.schedule(new TimerTask() {

                public final void run()
                {
                    // One queued line is shown per tick, and only while SmileyTextBox is not
                    // updating. A tick that shows a line returns early and skips the cleanup
                    // check.
                    if(getPendingMessages(screen).size() != 0 && !SmileyTextBox.updating)
                    {
                        String msg = (String)getPendingMessages(screen).elementAt(0);
                        getPendingMessages(screen).removeElementAt(0);
                        screen.showInfo(msg);
                        return;
                    }
                    // The 60000 ms check uses the time of the previous collection, so System.gc
                    // runs at most about once a minute.
                    if(System.currentTimeMillis() - getLastCleanupTime(screen) >= 60000L)
                    {
                        setLastCleanupTime(screen, System.currentTimeMillis());
                        System.gc();
                    }
                }

                private final ChatScreen screen;

                {
                    // The enclosing screen is captured here so the task can reach its private
                    // state through the static accessors.
                    screen = ChatScreen.this;
                }
            }
, 0L, 300L);
        }
    }

    public final void stopRefreshTimer()
    {
        if(refreshTimer != null)
        {
            // Cancelling and nulling the field lets a later receiveMessage start a fresh timer.
            refreshTimer.cancel();
            refreshTimer = null;
            System.gc();
        }
    }

    private void sendCurrent()
    {
        String s = inputField.getText();
        // null or empty input is ignored, so nothing is saved, logged or sent.
        if(s == null || s.equals(""))
            return;
        pushRecentInput(s);
        String timeString = formatTime(null, false);
        String line = (new StringBuffer("\261(")).append(timeString).append("): ").append(s).append(SmileyTextBox.lineEndChar).toString();
        // The line is added to history and shown before app.sendMessage is called, so it appears
        // locally whatever the send does.
        currentChat.history = (new StringBuffer(String.valueOf(currentChat.history))).append(line).toString();
        setChat(currentChat, currentIndex);
        showInfo(line);
        inputField.setText("");
        super.app.sendMessage(currentChat.name, s);
        return;
    }

    private void openBuddies()
    {
        // The view is cleared so it can be refilled from history when a chat is shown again.
        messageView.clear();
        super.app.switchBuddiesForm();
    }

    private void updateActiveChats()
    {
        // Names are collected in chats order, which is also chatList order.
        Vector activeChats = new Vector();
        for(int i = 0; i < chats.size(); i++)
        {
            Conversation chat = (Conversation)chats.elementAt(i);
            activeChats.addElement(chat.name);
        }

        super.app.processSwitchActiveChat(activeChats);
    }

    public final void receiveMessage(String sender, String message)
    {
        boolean temp = false;
        // Starts the timer that drains pendingMessages.
        startRefreshTimer();
        String timeString = null;
        String fullBody = null;
        timeString = formatTime(null, false);
        fullBody = (new StringBuffer("\276(")).append(timeString).append("): ").append(message).append(SmileyTextBox.lineEndChar).toString();
        int index = findChat(sender);
        // A message from an unknown sender creates an unread conversation, republishes the name
        // list and counts as a new unread chat.
        if(index < 0)
        {
            createChat(sender, fullBody);
            updateActiveChats();
            temp = true;
        } else
        if(currentChat != null && currentIndex != -1)
            if(sender.equals(currentChat.name))
            {
                // For the open chat the line is queued for the timer to display and stored with
                // unread false, so it does not add to unreadCount.
                pendingMessages.addElement(fullBody);
                appendText(fullBody, currentIndex, false);
            } else
            {
                Conversation chat = getChat(index);
                // Counts a chat only on its change from read to unread. Two messages in a row from
                // the same background buddy raise unreadCount once, from 0 to 1.
                if(!chat.unread)
                    temp = true;
                appendText(fullBody, index, true);
            }
        else
        {
            // With no chat open, a read chat that gets a message counts as unread again too.
            if(!getChat(index).unread)
                temp = true;
            appendText(fullBody, index, true);
        }
        if(temp)
        {
            unreadCount++;
            markDirty(chatList.slot);
            showUnreadIndicator();
            // The sound plays only while the chatting form is the app's current view and the sound
            // option is on.
            if(super.app.curView == MobileChatMain.CChattingForm && super.app.getOptionSound())
                MobileChatMain.audio.play();
        }
    }

    public final void onWidgetEvent(Widget widget, int action, boolean isUserAction)
    {
        if(widget == inputField && action == -1)
            expandAbbreviations();
        else
        if(widget == chatList)
        {
            // A negative action from chatList leaves the chat screen entirely. It drops the open
            // chat, stops the timer, clears the queue and returns to the buddy list. Non-negative
            // actions open that chat only when the user caused them.
            if(action < 0)
            {
                currentChat = null;
                currentIndex = -1;
                stopRefreshTimer();
                pendingMessages.removeAllElements();
                updateActiveChats();
                openBuddies();
            } else
            if(isUserAction)
                showChat(action);
        } else
        if(widget == super.app.menuList)
        {
            focusedItem.setFocused(true);
            super.app.menuList.visible = false;
            // Action numbers are positions in the menu built in keyPressed: 0 clears the chat, 1
            // toggles abbreviations, 2 removes the open chat, 3 switches active chat, 4 opens
            // buddies, 5 shows an info form and 6 logs out.
            switch(action)
            {
            case 0: // '\0'
                clearCurrentChat();
                break;

            case 2: // '\002'
                removeChat(currentIndex);
                break;

            case 3: // '\003'
                updateActiveChats();
                super.app.switchActiveChat();
                break;

            case 4: // '\004'
                updateActiveChats();
                openBuddies();
                break;

            case 1: // '\001'
                super.app.setAbb(!super.app.getAbb());
                if(super.app.getAbb())
                    super.app.menuList.replaceItem(1, super.app.arrChat[2]);
                else
                    super.app.menuList.replaceItem(1, super.app.arrChat[3]);
                super.app.updateSt4Word();
                break;

            // Cases 5 and 6 return early and skip the invalidateAll at the end, because the app
            // leaves this screen.
            case 5: // '\005'
                super.app.switchInforForm(5);
                return;

            case 6: // '\006'
                super.app.ProcessLogout();
                return;

            case -1:
                if(isUserAction)
                    invalidateAll();
                break;
            }
        } else
        if(widget == inputField)
        {
            focusedItem.setFocused(false);
            super.app.symbolDialog.setHost(this);
            showOverlay(super.app.symbolDialog);
            return;
        } else
        if(widget == super.app.symbolDialog)
        {
            focusedItem.setFocused(true);
            super.app.symbolDialog.visible = false;
            // A non-negative action is the character to insert at the input field's caret.
            if(action >= 0)
                inputField.insertChar((char)action);
        } else
        if(widget == super.app.smileyDialog)
        {
            focusedItem = inputField;
            focusedItem.setFocused(true);
            super.app.smileyDialog.visible = false;
            if(action >= 0)
                inputField.setText((new StringBuffer(String.valueOf(inputField.getText()))).append(smileyCodes[action]).toString());
        }
        invalidateAll();
    }

    private void showUnreadIndicator()
    {
        unreadIndicator.visible = true;
        markDirty(unreadIndicator.slot);
    }

    private void hideUnreadIndicator()
    {
        unreadIndicator.visible = false;
        markDirty(unreadIndicator.slot);
    }

    public final void setMessageStatus(String user, int status)
    {
        String statusPrefix = super.app.arrChat[9];
        String statusText = null;
        // Status 0 uses arrChat[10]; every other value uses arrChat[11]. Both are prefixed by
        // arrChat[9].
        if(status == 0)
            statusText = (new StringBuffer(String.valueOf(statusPrefix))).append(super.app.arrChat[10]).toString();
        else
            statusText = (new StringBuffer(String.valueOf(statusPrefix))).append(super.app.arrChat[11]).toString();
        int index = findChat(user);
        if(index >= 0)
        {
            String fullBody = (new StringBuffer("\277")).append(user).append(statusText).append(SmileyTextBox.lineEndChar).toString();
            Conversation chat = null;
            try
            {
                chat = (Conversation)chats.elementAt(index);
                if(chat == null)
                    return;
                // Repeated reports of the same status add nothing. A change is logged to history
                // and shown live only for the open chat.
                if(chat.status != status)
                {
                    chat.history = (new StringBuffer(String.valueOf(chat.history))).append(fullBody).toString();
                    chat.status = status;
                    setChat(chat, index);
                    if(currentChat != null && user.equals(currentChat.name))
                    {
                        // addSelfMessage gets false while the menu or symbol dialog is visible and
                        // true otherwise, as in showInfo.
                        if(super.app.menuList.visible || super.app.symbolDialog.visible)
                            messageView.addSelfMessage(statusText, false);
                        else
                            messageView.addSelfMessage(statusText, true);
                    }
                }
            }
            catch(ArrayIndexOutOfBoundsException ignored) { }
        }
    }

    public final void onAction(int id)
    {
        // Ids 0 to 3 set busyButton's icon to busy, offline, dnd or invisible. Any other id leaves
        // it unchanged.
        if(id == 0)
        {
            busyButton.setIcon(busyIcon);
            return;
        }
        if(id == 1)
        {
            busyButton.setIcon(offlineIcon);
            return;
        }
        if(id == 2)
        {
            busyButton.setIcon(dndIcon);
            return;
        }
        if(id == 3)
            busyButton.setIcon(invisibleIcon);
    }

    /**
     * These static accessors exist for the anonymous TimerTask, which reaches the screen's private
     * fields through them.
     */
    public static Vector getPendingMessages(ChatScreen screen)
    {
        return screen.pendingMessages;
    }

    public static long getLastCleanupTime(ChatScreen screen)
    {
        return screen.lastCleanupTime;
    }

    public static long setLastCleanupTime(ChatScreen screen, long time)
    {
        return screen.lastCleanupTime = time;
    }

    private static String formatTime(Date date, boolean needDate)
    {
        String dateLine = "";
        // The Calendar uses a fixed GMT+7 zone, not the device's default zone.
        Calendar nowDate = Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
        if(date == null)
            nowDate.setTime(new Date(System.currentTimeMillis()));
        else
            nowDate.setTime(date);
        if(needDate)
        {
            // Calendar fields 5, 2 and 1 are day of month, zero-based month (hence + 1) and year,
            // giving an unpadded "d/m/yyyy " prefix.
            dateLine = (new StringBuffer(String.valueOf(dateLine))).append(String.valueOf(nowDate.get(5))).append("/").toString();
            dateLine = (new StringBuffer(String.valueOf(dateLine))).append(String.valueOf(nowDate.get(2) + 1)).append("/").toString();
            dateLine = (new StringBuffer(String.valueOf(dateLine))).append(String.valueOf(nowDate.get(1))).append(" ").toString();
        }
        // Field 10 is the 0-11 hour and field 9 is AM_PM, so 12 is added after noon. For example,
        // 3:05 PM gives 3 + 12 = 15 and formats as "15:05".
        int pmamHour = nowDate.get(9) != 0 ? 12 : 0;
        int hourValue = nowDate.get(10) + pmamHour;
        int minuteValue = nowDate.get(12);
        if(hourValue < 10)
            dateLine = (new StringBuffer(String.valueOf(dateLine))).append("0").append(String.valueOf(hourValue)).append(":").toString();
        else
            dateLine = (new StringBuffer(String.valueOf(dateLine))).append(String.valueOf(hourValue)).append(":").toString();
        if(minuteValue < 10)
            dateLine = (new StringBuffer(String.valueOf(dateLine))).append("0").append(String.valueOf(minuteValue)).toString();
        else
            dateLine = (new StringBuffer(String.valueOf(dateLine))).append(String.valueOf(minuteValue)).toString();
        return dateLine;
    }

    private void pushRecentInput(String newInput)
    {
        // Shifts entries one place right and puts the newest at index 0; the oldest, at index 4,
        // is dropped.
        for(int i = recentInputs.length - 1; i > 0; i--)
            recentInputs[i] = recentInputs[i - 1];

        recentInputs[0] = newInput;
    }

    public final void setShowNames(boolean showNames)
    {
        messageView.showNames = showNames;
    }

    public final void setShowTimestamp(boolean showTimestamp)
    {
        messageView.showTimestamp = showTimestamp;
    }

    private void recallRecentInput(int direction)
    {
        String temp = "";
        // Direction 1 rotates left. With ["a","b","","",""] it shows "a" and leaves
        // ["b","","","","a"]. Direction -1 moves index 4 to the front via pushRecentInput. An
        // empty recalled entry still rotates the array but leaves the text unchanged.
        if(direction == 1)
        {
            temp = recentInputs[0];
            for(int i = 0; i < recentInputs.length - 1; i++)
                recentInputs[i] = recentInputs[i + 1];

            // Index 4 is the last slot of the five-entry recentInputs array.
            recentInputs[4] = temp;
        } else
        if(direction == -1)
        {
            temp = recentInputs[4];
            pushRecentInput(temp);
        }
        if(!temp.equals(""))
            inputField.setText(temp);
    }

    public final void receiveBuzz(String username)
    {
        if(super.app.getOptionVibrate())
            MobileChatMain.display.vibrate(100);
        String event = (new StringBuffer("\274BUZZ")).append(SmileyTextBox.lineEndChar).toString();
        int i = findChat(username);
        if(i != -1)
        {
            Conversation chat = getChat(i);
            chat.history = (new StringBuffer(String.valueOf(chat.history))).append(event).toString();
            // The history object is modified in place. The open chat shows the line at once;
            // others only get the object stored back, without setting the unread flag.
            if(chat == currentChat)
                showInfo(event);
            else
                setChat(chat, i);
        }
    }



    private TextInputItem inputField;
    public Button sendButton;
    private Button onlineButton;
    private Button awayButton;
    private Button busyButton;
    private Button unreadIndicator;
    public ArrowSelector chatList;
    private BoxLayout bottomBar;
    private BoxLayout mainLayout;
    private BoxLayout inputLayout;
    /**
     * The widget currently holding focus. Every focus move calls setFocused on the old and new
     * widgets and updates this field.
     */
    Widget focusedItem;
    /**
     * Counts conversations marked unread, raised once per chat in receiveMessage and lowered in
     * showChat, never below zero.
     */
    private int unreadCount = 0;
    public SmileyTextBox messageView;
    private Timer refreshTimer;
    /**
     * Lines for the open chat awaiting display by the timer thread. showChat and onWidgetEvent
     * empty it.
     */
    private Vector pendingMessages;
    private long lastCleanupTime;
    /**
     * The five most recent sent inputs, newest first. Empty strings mark unused slots.
     */
    private String recentInputs[] = {
        "", "", "", "", ""
    };
    public Image statusImage;
    public Image onlineIcon;
    public Image awayIcon;
    public Image busyIcon;
    public Image offlineIcon;
    public Image dndIcon;
    public Image invisibleIcon;
    private final String smileyCodes[] = {
        ":)", ":-/", ":-O", ">:)", "O:-)", ":-&", "(:|", "@-)", ":)]", ":(", 
        ":x", "X-(", ":((", ":-B", ":-$", "=P~", ":^O", ":-c", ";)", ":\">", 
        ":->", ":))", "=;", "[-(", ":-?", ":-w", "~x(", ":D", ":-P", "B-)", 
        ":|", "I-)", ":o)", "#-o", ":-<", ":-h", ";;)", ":-*", ":-S", "/:)", 
        "8-|", "8-}", "=D>", ">:P", ":-t", ">:D<", "=((", "#:-S", "=))", 
        "L-)", "<:-P", ":-SS", "<):)", "8->"
    };
    private Vector chats;
    private int currentIndex;
    private Conversation currentChat;

    {
        // Runs before the constructor body. initComponents later replaces the null currentChat,
        // while currentIndex stays -1 until a chat is shown.
        statusImage = null;
        onlineIcon = null;
        awayIcon = null;
        busyIcon = null;
        offlineIcon = null;
        dndIcon = null;
        invisibleIcon = null;
        pendingMessages = new Vector();
        currentIndex = -1;
        currentChat = null;
    }
}
