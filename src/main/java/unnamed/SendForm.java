/*
 * A two-mode canvas for sending one text to a collected list of entries. In mode 1 the user picks
 * a group in groupSelector and steps through that group's names in messageInput with codes -1 and
 * -2. Chosen names are gathered into history, a newline-terminated list shown in historyField, and
 * a menu edits that list or switches mode. In mode 2 messageInput holds the text, and code -6
 * passes it with each history entry to app.sendMessage. switchMode swaps messageInput between
 * these uses and keeps the unsent text in savedMessage, while the shared symbolDialog and menuList
 * overlays take keys first and report back through onWidgetEvent.
 */
package unnamed;

import BradaNix.MobileChatMain;

public final class  SendForm extends ThemedCanvas {

    private BoxLayout headerBar;

    private ScrollingText groupLabel;
    private ArrowSelector groupSelector;
    private ScrollingText recipientLabel;

    public EditField messageInput;

    private ScrollingText leftLabel;
    private ScrollingText rightLabel;
    private ScrollingText titleLabel;

    private ScrollingText historyField;
    /**
     * 1 while the list is built and 2 while the text is written; every place that changes it calls
     * switchMode right after.
     */
    private byte mode = 1;
    /**
     * Position in buddyNames shown in messageInput; the -1 and -2 handlers keep it within
     * 0..length-1, and loading a new group resets it to 0.
     */
    private int buddyIndex = 0;
    /**
     * Names of the group chosen in groupSelector, filled only when a -3 or -4 key reaches
     * groupSelector (or by a caller, as the field is public); the -1, -2 and menu item 0 paths
     * need it filled.
     */
    public String[] buddyNames;
    /**
     * Entries each end in "\n", newest first; only addHistoryLine, removeHistoryLine and the clear
     * menu item change it.
     */
    private String history = "";
    /**
     * Message text parked while mode 1 is shown and put back when mode 2 returns.
     */
    private String savedMessage = "";

    /**
     * Widget that had focus before an overlay opened, so focus can be restored when the overlay
     * closes.
     */
    private Widget activeItem;

    public SendForm(MobileChatMain app) {
        super.app = app;
        buildLayout();
    }

    /**
     * A placeholder row keeps groupSelector from being empty when there are no receivers.
     */
    public final void setRecipients(ItemGroup[] receivers) {
        groupLabel.setText( super.app.arrSend[0]);
        recipientLabel.setText( super.app.arrSend[1]);
        int total = receivers.length;

        // Clearing first keeps repeated calls from appending to the previous group list.
        groupSelector.clear();
        for (int i = 0; i < total; i++) {
            groupSelector.addItem(receivers[i].name);
        }

        if (total == 0) {
            groupSelector.addItem(super.app.arrSend[2]);
        }

        groupSelector.setFocused(false);
        messageInput.setText("");
        messageInput.setFocused(true);
        activeItem = messageInput;
    }

    private void buildLayout() {
        headerBar = new BoxLayout(this, width, 23);
        headerBar.setMargins(0, 0, 8, 0);

        groupLabel = new ScrollingText(this);
        groupSelector = new ArrowSelector(this);
        recipientLabel = new ScrollingText(this);
        recipientLabel.setMargins(0, 0, 2, 0);

        messageInput = new EditField(this,  super.app.arrSend[1], null, 0, 0, (byte) 0, false, false);
        messageInput.inputMethod = 0;

        leftLabel = new ScrollingText(this, super.app.arrSend[3]);
        titleLabel = new ScrollingText(this, super.app.arrSend[4]);

        rightLabel = new ScrollingText(this, super.app.arrSend[5]);
        rightLabel.setAlignment((byte) 2);

        historyField = new  ScrollingText(this, "", 0, 0 );
        historyField.setMargins(2, 2, 2, 2);
        historyField.setFont(0, 1, 0 );
        historyField.setWrapped(true);
        historyField.setAlignment((byte) 1);

        headerBar.addChild(rightLabel, (byte) 1);
        headerBar.addChild(leftLabel, (byte) 4);

        addComponent(headerBar, (byte) 3);
        addComponent(messageInput, (byte) 3);
        addComponent(groupSelector, (byte) 3);
        addComponent(groupLabel, (byte) 3);
        addComponent(titleLabel, (byte) 2);
        addComponent(historyField, (byte) 4);

        addComponent( super.app.menuList, (byte) 5 );
        addComponent( super.app.symbolDialog, (byte) 5 );

        applyTheme();
    }

    private void applyTheme() {
        headerBar.setColor(colorSubtext);
        leftLabel.setColor(colorSubtext);
        rightLabel.setColor(colorSubtext);

        groupSelector.setColorScheme( super.app.nthemes );
    }

    /**
     * A visible symbolDialog gets the key first, then a visible menuList. Otherwise the negative
     * codes -5, -7, -1, -2 and -6 are handled in the switch and return, and every other code falls
     * through to whichever of groupSelector or messageInput has focus.
     */
    public final synchronized void  keyPressed(int keyCode) {
        if (super.app.symbolDialog.visible) {
            super.app.symbolDialog.handleKey(keyCode);
            return;
        }

        if (super.app.menuList.visible) {
            super.app.menuList.handleKey(keyCode);
            return;
        }

        if( keyCode < 0 )
        switch (keyCode) {

            case -5:
                // Mode 1 cycles focus from messageInput to the history to groupSelector and back
                // to messageInput; historyField.needsRefresh serves as the history's focus mark,
                // since historyField itself is never given setFocused.
                if (mode == 1) {
                    if (historyField.needsRefresh) {
                        historyField.needsRefresh = false;
                        invalidateAll();
                        groupSelector.setFocused(true);
                        activeItem = groupSelector;
                        messageInput.setFocused(false);
                    } else if (groupSelector.focused) {
                        historyField.needsRefresh = false;
                        groupSelector.setFocused(false);
                        messageInput.setFocused(true);
                        activeItem = messageInput;
                    } else if (messageInput.focused) {
                        historyField.needsRefresh = true;
                        activeItem = historyField;
                        groupSelector.setFocused(false);
                        messageInput.setFocused(false);
                    }
                }
                invalidateAll();
                return;

            case -7:
                // Mode 1 adds the current text to history and shows it; mode 2 returns to mode 1,
                // which parks the text in savedMessage.
                if (mode == 1) {
                    addHistoryLine(messageInput.getText());
                    historyField.setText(history);
                    showOverlay(historyField);
                } else if (mode == 2) {
                    mode = 1;
                    switchMode();
                    invalidateAll();
                }
                return;

            case -1:
                // Steps back through buddyNames and stops at the first name instead of wrapping;
                // when the history holds focus, the same code scrolls it instead.
                if (mode == 1 && messageInput.focused) {
                    buddyIndex--;
                    if (buddyIndex < 0) {
                        buddyIndex = 0;
                    }
                    messageInput.setText(buddyNames[buddyIndex]);
                    showOverlay(messageInput);
                }
                if (historyField.needsRefresh) {
                    if (historyField.scrollUp()) {
                        showOverlay(historyField);
                    }
                }
                return;

            case -2:
                if (mode == 1 && messageInput.focused) {
                    buddyIndex++;

                    // Stops at the last name, which relies on buddyNames holding at least one
                    // name.
                    if (buddyIndex > buddyNames.length - 1) {
                        buddyIndex = buddyNames.length - 1;
                    }

                    messageInput.setText(buddyNames[buddyIndex]);
                    showOverlay(groupSelector);
                }

                if (historyField.needsRefresh) {
                    if (historyField.scrollDown()) {
                        showOverlay(historyField);
                    }
                }

                return;

            case -6:
                // Mode 1 opens a six-item menu whose choices onWidgetEvent handles as codes 0 to
                // 5; mode 2 sends the text to every history entry.
                if (mode == 1) {
                    activeItem.setFocused(false);
                    super.app.menuList.layout(this, 6, true, height );
                    super.app.menuList.reset(true);
                    super.app.menuList.addItem(super.app.arrSend[6]);
                    super.app.menuList.addItem(super.app.arrSend[7]);
                    super.app.menuList.addItem(super.app.arrSend[8]);
                    super.app.menuList.addItem(super.app.arrSend[9]);
                    super.app.menuList.addItem(super.app.arrSend[10]);
                    super.app.menuList.addItem(super.app.arrSend[11]);
                    showOverlay(super.app.menuList);
                } else if (mode == 2) {
                    sendMessages(messageInput.getText());
                }
                return;
        }

        if (groupSelector.focused) {
            groupSelector.navigate(keyCode);

            // Only -3 and -4 change the chosen group, so only they reload the names; other keys
            // just move within the selector.
            if (keyCode != -3 && keyCode != -4) {
                return;
            }

            int n = groupSelector.selectedIndex;

            // Shows the group's first name, so namesInGroup must return at least one entry.
            buddyNames = super.app.buddiesForm.namesInGroup(n);
            messageInput.setText(buddyNames[0]);
            buddyIndex = 0;
        } else if (messageInput.focused) {
            messageInput.onKey(keyCode);
        }
    }

    /**
     * Lines are prepended, so the newest comes first and every entry ends in "\n": adding "a" and
     * then "b" gives "b\na\n". An empty line, or one already listed as a whole entry, is not
     * added.
     */
    private void addHistoryLine(String line) {
        // Wrapping both sides in "\n" matches whole entries only: with history "ab\n", line "b"
        // searches for "\nb\n" in "\nab\n", finds nothing, and is added.
        if (line.length() > 0 && ("\n" + history).indexOf("\n" + line + "\n") == -1) {
            history = new StringBuffer().append(line).append("\n").append(history).toString();
        }
    }

    /**
     * Cuts the first whole-entry match together with the separator after it: removing "b" from
     * "b\na\n" leaves "a\n".
     */
    private void removeHistoryLine(String line) {
        int offset;

        // The leading "\n" shifts the search string by one, so offset is the entry's start in
        // history itself. Removing "b" from "a\nb\n" finds offset 2, keeps "a\n" and skips
        // line.length()+1 = 2 characters, leaving "a\n".
        if ((offset = ("\n" + history).indexOf("\n" + line + "\n")) != -1) {
            history = new StringBuffer().append(history.substring(0, offset)).append(history.substring(offset + line.length() + 1, history.length())).toString();
        }
    }

    /**
     * Runs after mode has already changed, so it acts on the new mode. Entering 1 parks the text
     * and restores the list-building labels; entering 2 refocuses messageInput, puts the parked
     * text back and sets the sending labels, so switching back and forth keeps an unsent text.
     */
    private void switchMode() {
        if (mode == 1) {
            savedMessage = messageInput.getText();
            messageInput.setText("");
            messageInput.setTitle( super.app.arrSend[1]);
            recipientLabel.setText( super.app.arrSend[1]);
            rightLabel.setText( super.app.arrSend[5]);
            leftLabel.setText( super.app.arrSend[3]);
            historyField.setText(history);
        } else if (mode == 2) {
            historyField.needsRefresh = false;
            groupSelector.setFocused(false);
            messageInput.setFocused(true);
            activeItem = messageInput;
            messageInput.setText(savedMessage);
            leftLabel.setText( super.app.arrSend[12]);
            messageInput.setTitle( super.app.arrSend[8]);
            rightLabel.setText( super.app.arrSend[11]);
        }
    }

    private void sendMessages(String recipient) {
        // Nothing is sent when either the text or the list is empty.
        if (recipient.equals("") || history.equals("")) {
            return;
        }

        String[] sendList =  super.app.splitString(history, "\n");

        // Each split piece goes to app.sendMessage with the text as second argument; the loop
        // leaves out the last element of the split result.
        for (int i = 0; i < sendList.length - 1; i++) {
            super.app.sendMessage(sendList[i], recipient);
        }

        // Afterwards the history view shows the text wrapped in arrSend[13] and arrSend[14] above
        // the list, and the text field is emptied.
        historyField.setText( new StringBuffer().append( super.app.arrSend[13]).append(messageInput.getText()).append( super.app.arrSend[14]).append("\n").append(history).toString());
        messageInput.setText("");
        showOverlay(historyField);
    }

    public final void onWidgetEvent(Widget w, int eventCode, boolean needsUpdate) {
        // Opening the symbol dialog takes focus from the active widget; on return, focus goes back
        // to messageInput, and a non-negative eventCode is inserted there as a character.
        if (w == messageInput) {
            activeItem.setFocused(false);
            super.app.symbolDialog.setHost(this);
            showOverlay(super.app.symbolDialog);
        } else if (w ==  super.app.symbolDialog) {
            super.app.symbolDialog.visible = false;
            activeItem.setFocused(true);
            messageInput.setFocused(true);
            activeItem = messageInput;

            if (eventCode >= 0) {
                messageInput.insertChar((char) eventCode);
            }
            if (needsUpdate) {
                invalidateAll();
            }
        } else if (w ==  super.app.menuList) {
            activeItem.setFocused(true);
            super.app.menuList.visible = false;

            if (mode == 1) {
                switch (eventCode) {

                    case 0:
                        // Adds every name of the current group; names already listed are skipped
                        // by addHistoryLine.
                        for (int i = 0; i < buddyNames.length; i++) {
                            addHistoryLine(buddyNames[i]);
                        }

                        historyField.setText(history);
                        showOverlay(historyField);
                        break;

                    case 1:
                        // Removes the entry equal to the text now in messageInput; an empty field
                        // removes nothing.
                        if (!messageInput.getText().equals("")) {
                            removeHistoryLine(messageInput.getText());
                        }
                        historyField.setText(history);
                        showOverlay(historyField);
                        break;

                    case 2:
                        mode = 2;
                        switchMode();
                        break;

                    case 3:
                        history = "";
                        historyField.setText("");
                        showOverlay(historyField);
                        break;

                    case 4:
                        super.app.switchInforForm(4);
                        break;

                    case 5:
                        super.app.switchCurrentForm();
                        break;

                    case -1:
                        if (needsUpdate) {
                            invalidateAll();
                        }
                        break;
                }
            }
        }

        if (needsUpdate) {
            invalidateAll();
        }
    }

    /**
     * Releases reach messageInput only when it has focus and neither overlay is open.
     */
    public final synchronized void keyReleased( int code ){

        if( !super.app.symbolDialog.visible && !super.app.menuList.visible && messageInput.focused ){
            messageInput.onKeyUp( code );
        }
    }

    public final synchronized void keyRepeated( int keycode ){
        // With messageInput focused, holding -8 with the caret at the end empties the whole field,
        // -3 and -4 call resetCursor and updateView, and other negative codes go to onKeyDown.
        // Without that focus, negative repeats replay keyPressed.
        if( keycode < 0 ){
            if( messageInput.focused ){
                if( keycode == -8 ){
                    if( messageInput.isCaretAtEnd()){
                        messageInput.setText("");
                    } else {
                        keyPressed( keycode );
                    }
                } else if( keycode ==  -3 ){
                    messageInput.resetCursor();
                } else if( keycode == -4 ) {
                    messageInput.updateView();
                } else {
                   messageInput.onKeyDown(keycode);
                }
            } else{
                keyPressed( keycode );
            }
        } else {
            // Positive repeats go to messageInput only when no overlay is open.
            if( !super.app.symbolDialog.visible && !super.app.menuList.visible && messageInput.focused ){
                messageInput.onKeyDown( keycode );
            }
        }
    }
}
